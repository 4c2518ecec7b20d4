// Stand-in for the 360 game-centre SDK's screen (the SDK is not here): a bare Activity.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
