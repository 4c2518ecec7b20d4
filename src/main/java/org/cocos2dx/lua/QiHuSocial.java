/*
 * Connects the Cocos2d-x Lua game to the game-center SDK for login, quit, forum, anti-addiction
 * query, real-name registration and payment, each launched as an Intent to the SDK's
 * ContainerActivity with a numeric function code. Results arrive in IDispatcherCallback objects,
 * which parse the returned JSON and report to Lua by posting Cocos2dxLuaJavaBridge global calls
 * onto the GL thread. A login must complete first: it stores the access token, and a follow-up
 * user-info request fills mQihooUserInfo, which the other actions check before doing anything. Two
 * static flags carry token validity from payment results into later payment attempts.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfo;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfoListener;
import com.qihoo.gamecenter.sdk.demosp.utils.QihooUserInfoTask;
import com.qihoo.gamecenter.sdk.demosp.utils.Utils;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.skyisland.BWEMobile.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QiHuSocial {

	/**
	 * Must be a Cocos2dxActivity, because every callback casts it to post work to the GL thread,
	 * and the quit callback also casts it to Activity to finish it.
	 */
	private Context mContext = null;
    protected String mAccessToken = null;
    protected QihooUserInfo mQihooUserInfo = null;

    private boolean mIsInOffline = false;
    /**
     * Static, so they are shared by every instance; payment error codes set them false, and a new
     * login or a payment result of 0 or -2 sets them true again.
     */
    private static boolean isQTValid = true;
    private static boolean isAccessTokenValid = true;

   
    public QiHuSocial(Context context)
    {
    	mContext = context;
    }

    /**
     * Login result handler: a cancel reports "globleSigninError" to Lua, otherwise it takes the
     * token and user info from the returned JSON.
     */
    private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
    	@Override
        public void onFinished(String data) {
        	if (isCancelLogin(data)) {
				((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("globleSigninError", "error");	
					}
				});
			} else {
				mIsInOffline = false;
				// Both parsers read the same string separately, and each returns null on its own
				// if its path is missing.
				QihooUserInfo info  =parseUserInfoFromLoginResult(data);
				mAccessToken = parseAccessTokenFromLoginResult(data);
				if (!TextUtils.isEmpty(mAccessToken)) {
					((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("getTokenResult", mAccessToken);
						}
					});
				}
				
				// Without a token the user-info request is skipped, so mQihooUserInfo keeps its
				// old value and the gated actions stay blocked.
				if (!TextUtils.isEmpty(mAccessToken)) {
	                getUserInfo(info);
	            } else {
	                Toast.makeText(mContext, "get access_token failed!", Toast.LENGTH_LONG).show();
	            }
			}
            
        }
    };
    
    /**
     * Walks data.user_login_res.data.accessinfo.user_me; if any level is missing or not an object,
     * getJSONObject throws, the exception is caught and null is returned.
     */
    private QihooUserInfo parseUserInfoFromLoginResult(String loginRes) {
        QihooUserInfo info = null;
        try {
            JSONObject joRes = new JSONObject(loginRes);
            JSONObject joData = joRes.getJSONObject("data");
            JSONObject joUserLoginRes = joData
                    .getJSONObject("user_login_res");
            JSONObject joDataInfo = joUserLoginRes
                    .getJSONObject("data");
            JSONObject joAccessInfo = joDataInfo
                    .getJSONObject("accessinfo");
            JSONObject joUserMe = joAccessInfo.getJSONObject("user_me");
            info = QihooUserInfo.parseUserInfo(joUserMe);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return info;
    }
    
    /**
     * getString throws when data.access_token is absent, which leaves the result null.
     */
    private String parseAccessTokenFromLoginResult(String loginRes) {
        String accessToken = null;
        try {
            JSONObject joRes = new JSONObject(loginRes);
            JSONObject joData = joRes.getJSONObject("data");
            accessToken = joData
                    .getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return accessToken;
    }
   
    /**
     * The passed-in info is not used: a fresh request is made with the stored token and the app
     * key, and the answer arrives later, asynchronously. Until it does, and whenever the answer is
     * null or invalid, mQihooUserInfo is not replaced.
     */
    private void getUserInfo(QihooUserInfo info) {
        // A new login counts as a fresh token, so earlier payment failures no longer block paying.
        isAccessTokenValid = true;
        isQTValid = true;
        
            QihooUserInfoTask userInfoTask = QihooUserInfoTask.newInstance();
            userInfoTask.doRequest(mContext, mAccessToken, Matrix.getAppKey(mContext),
                    new QihooUserInfoListener() {
                        @Override
                        public void onGotUserInfo(QihooUserInfo userInfo) {
                             
                            if (userInfo != null && userInfo.isValid()) {
                                mQihooUserInfo = userInfo;
                            }
                        }
                    });
        
    }
 
   
    private Intent getLoginIntent() {
        Intent intent = new Intent(mContext, ContainerActivity.class);
        
        intent.putExtra("screen_orientation", false);                                //屏幕横竖屏设置
        intent.putExtra("function_code", 257);
        intent.putExtra("login_show_close_icon", false);                             //是否显示关闭按钮

            intent.putExtra("support_offline", false);

            intent.putExtra("show_autologin_switch", true);                           //是否显示自动登录的开关

        	intent.putExtra("hide_wellcom", false);                                    //是否隐藏登录界面首次登录欢迎语

        	intent.putExtra("autologin_noui", false);                           //自动登录时是否不显示登录窗口

        	intent.putExtra("show_dlg_on_failed_autologin", true);             //自动登录失败之后是否提示对话框
        
        return intent;
    }
    
    /**
     * Opens the SDK login screen; the outcome is delivered only through mLoginCallback.
     */
    public void doSdkLogin() {

    	mIsInOffline = false;
    	
    	Intent intent = getLoginIntent();
        Matrix.execute(mContext, intent, mLoginCallback);
    }
    
    /**
     * Function code 2050 opens the SDK exit screen; what happens next depends on the "which" value
     * handled in mQuitCallback.
     */
    public void doSdkQuit() {

		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", false);
		bundle.putInt("function_code", 2050);
		bundle.putString("ui_background_pictrue", "");

		Intent intent = new Intent(mContext, ContainerActivity.class);
		intent.putExtras(bundle);

		Matrix.invokeActivity(mContext, intent, mQuitCallback);
    }
    
    private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
        	try {
				JSONObject json = new JSONObject(data);
                // A missing "which" yields -1, which falls into the default branch and exits the
                // game; only 0 keeps it running.
                int which = json.optInt("which", -1);
                switch (which) {
                case 0:
                    break;

                default:
                    // 退出游戏：关闭界面并结束进程
                    ((Activity) mContext).finish();
                    // Finishing the activity alone would leave the process alive, so the process
                    // is killed as well, and System.exit follows.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                    break;
                }
            
            } catch (Exception e) {
                // If the result is not valid JSON nothing exits and the game keeps running.
                e.printStackTrace();
            }
        }
    };
    
    /**
     * A missing errno reads as -1 and counts as a cancel, as does an explicit -1; any other errno,
     * or a string that is not JSON, counts as a real login. Example: {"errno":0} gives false, {}
     * gives true.
     */
    private boolean isCancelLogin(String data) {
        try {
            JSONObject json = new JSONObject(data);
            int errno = json.optInt("errno", -1);
            if (-1 == errno) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

	/**
	 * No shown code sets mIsInOffline to true, so in practice this requires user info that is
	 * non-null and valid.
	 */
	private boolean checkLoginInfo(QihooUserInfo info) {
        return mIsInOffline || (info != null && info.isValid());
    }
    
	
	
	
	private Intent getBBSIntent(boolean isLandScape) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", isLandScape);
        bundle.putInt("function_code", 2049);

        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);

        return intent;
    }
	
	/**
	 * Does nothing at all when not logged in; with no network it shows a toast instead of opening
	 * the forum screen.
	 */
	public void doSdkBBS() {
        if (checkLoginInfo(mQihooUserInfo)) {
            if (!Utils.isNetAvailable(mContext)) {
                Toast.makeText(mContext, "网络不可用", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = getBBSIntent(false);
            Matrix.invokeActivity(mContext, intent, null);
        }
    }
	
	private Intent getAntiAddictionIntent(String token, String qid) {
        Bundle bundle = new Bundle();
        bundle.putString("access_token", token);
        bundle.putString("qihoo_user_id", qid);
        bundle.putInt("function_code", 2052);

        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);

        return intent;
    }
	
	public void doSdkAntiAddictionQuery() {
        if (checkLoginInfo(mQihooUserInfo)) {
            // The null check covers the offline case, in which checkLoginInfo passes without user
            // info.
            String qid = (mQihooUserInfo != null ? mQihooUserInfo.getId() : null);
            Intent intent = getAntiAddictionIntent(mAccessToken, qid);
            // The query sends both the access token and the user id, so it needs a completed login
            // and user-info request.
            Matrix.execute(mContext, intent, new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {
                    // An empty result is ignored: no toast and no Lua call.
                    if (!TextUtils.isEmpty(data)) {
                        try {
							JSONObject resultJson = new JSONObject(data);
							// A missing error_code reads as 0, so only an explicit non-zero code
							// shows the error_msg toast.
							int errorCode = resultJson.optInt("error_code");
							if (errorCode != 0) {
                                Toast.makeText(mContext, resultJson.optString("error_msg"), Toast.LENGTH_SHORT).show();
                                return;
                            }
							
							// getJSONObject and getJSONArray throw when the key is missing, so the
							// null checks only pass through; a missing content or ret jumps to the
							// catch and then to the exception toast.
							JSONObject contentData = resultJson.getJSONObject("content");
							if (null != contentData) {
								JSONArray retData = contentData.getJSONArray("ret");
								if (null != retData && retData.length() > 0) {
									// Only the first entry of ret is read; status 0, 1 and 2 each
									// call a different Lua global, and any other value ends with
									// no call.
									int status = retData.getJSONObject(0).optInt("status");
									switch (status) {
									case 0:
										((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
											@Override
											public void run() {
												Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("antiAddictionQueryNeed", "ok");
											}
										});
										break;
                                    case 1:
                                    	((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
											@Override
											public void run() {
												Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("antiAddictionQueryError", "ok");
											}
										});
                                        break;
                                    case 2:
                                    	((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
											@Override
											public void run() {
												Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("antiAddictionQuerySuccess", "ok");		
											}
										});
                                        break;
                                    default:
                                        break;
									}
									// Returning here skips the exception toast once any status was
									// read, including unknown ones.
									return;
								}
							}
                        } catch (JSONException e) {
							e.printStackTrace();
						}
                        // Reached when parsing failed or ret was empty.
                        Toast.makeText(mContext, mContext.getString(R.string.anti_addiction_query_exception), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });
        }
    }
	
	private Intent getRealNameRegisterIntent(String qihooUserId) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("screen_orientation", false);
        bundle.putString("qihoo_user_id", qihooUserId);
        bundle.putString("ui_background_pictrue", "");
        bundle.putInt("function_code", 260);

        Intent intent = new Intent(mContext, ContainerActivity.class);
        intent.putExtras(bundle);

        return intent;
    }
	
	public void doSdkRealNameRegister() {
        if (checkLoginInfo(mQihooUserInfo)) {
            String qid = (mQihooUserInfo != null ? mQihooUserInfo.getId() : null);
            Intent intent = getRealNameRegisterIntent(qid);
            // The result of registration is ignored; the empty callback only satisfies
            // invokeActivity.
            IDispatcherCallback realNameRegisterCallback = new IDispatcherCallback() {
                @Override
                public void onFinished(String data) {
                }
            };
            Matrix.invokeActivity(mContext, intent, realNameRegisterCallback);
        }
    }
	
	
	
	/**
	 * Maps the payment error_code to a Lua global and updates the shared token flags. A missing
	 * error_code reads as 0 and takes the success branch.
	 */
	protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {

        @Override
        public void onFinished(String data) {
            boolean isCallbackParseOk = false;
            if (!TextUtils.isEmpty(data)) {
                // error_code: 支付处理结果码
                try {
                    JSONObject jsonRes = new JSONObject(data);
                    int errorCode = jsonRes.optInt("error_code");
                    // Set right after the JSON parses, so the format-error toast appears only for
                    // data that is not valid JSON, never for an unknown code.
                    isCallbackParseOk = true;
                    switch (errorCode) {
                    case 0:
                        isAccessTokenValid = true;
                        isQTValid = true;
                        ((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
                			@Override
                			public void run() {
                				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("paySuccess", "ok");
                			}
                		});
                        break;
                    case 1:
                          ((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
                			@Override
                			public void run() {
                				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("payFail", "ok");
                			}
                		});
                        break;
                    case -1:
                        ((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
                			@Override
                			public void run() {
                				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("payCancel", "ok");
                			}
                		});
                        break;
                    // -2 is reported as "beingPaid" and, like success, marks both tokens valid
                    // again.
                    case -2:
                        isAccessTokenValid = true;
                        isQTValid = true;
                        ((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
                			@Override
                			public void run() {
                				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("beingPaid", "ok");
                			}
                		});
                        break;
                    case 4010201:
                    	// access token失效，需要重新登录
                    	isAccessTokenValid = false;
                    	((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
                			@Override
                			public void run() {
                				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("needResignin", "ok");
                			}
                		});
                        break;
                    case 4009911:
                    	// QT失效，需要重新登录
                    	isQTValid = false;
                    	((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
                			@Override
                			public void run() {
                				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("needResignin", "ok");
                			}
                		});
                        break;
                    // Unknown codes send nothing to Lua and show no toast.
                    default:
                        break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (!isCallbackParseOk) {
                    Toast.makeText(mContext, mContext.getString(R.string.data_format_error), Toast.LENGTH_LONG).show();
                }
            }
        }
    };
    
    /**
     * Launches payment only after the login check and both token flags pass; any failed flag sends
     * "needResignin" to Lua instead, and no payment screen opens. Price and all other values go
     * into the Intent unchanged as strings.
     */
    protected void doSdkPay(
    		String orderNumber,
    		String productId,
    		String productName,
    		String productPrice,
    		String userId,
    		String userName,
    		String expandInfo1,
    		String expandInfo2) {
    	

        if (checkLoginInfo(mQihooUserInfo)) {

            // A flag set false by an earlier payment result blocks this attempt until a new login
            // or a successful payment sets it true again.
            if (!isAccessTokenValid) {
            	((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
        			@Override
        			public void run() {
        				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("needResignin", "ok");
        			}
        		});
                return;
            }
            
            if (!isQTValid) {
            	((Cocos2dxActivity) mContext).runOnGLThread(new Runnable() {
        			@Override
        			public void run() {
        				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("needResignin", "ok");
        			}
        		});
                return;
            }
            
            Bundle bundle = new Bundle();
            bundle.putBoolean("screen_orientation", false);
            // Again null in the offline case, since checkLoginInfo then passes without user info.
            bundle.putString("qihoo_user_id", mQihooUserInfo != null ? mQihooUserInfo.getId() : null);	
            bundle.putString("amount", productPrice);                     //支付金额
            bundle.putString("product_name", productName);
            bundle.putString("product_id", productId);                            //商品ID
            // The callback address is built from AppActivity.basicUrl plus the "/oc" path.
            bundle.putString("notify_uri", AppActivity.basicUrl + "/oc");                              //服务器回调地址
            bundle.putString("app_name", "战斗无止境2");
            bundle.putString("app_user_name", userName);
            bundle.putString("app_user_id", userId);
            bundle.putString("app_ext_1", expandInfo1);
            bundle.putString("app_ext_2", expandInfo2);

            bundle.putString("app_order_id", orderNumber);

            bundle.putInt("function_code", 1025);

            Intent intent = new Intent(mContext, ContainerActivity.class);
            intent.putExtras(bundle);

            // Writes the same key and value already placed in the bundle by putExtras, so the
            // Intent carries 1025 either way.
            intent.putExtra("function_code", 1025);//调用支付模块

            Matrix.invokeActivity(mContext, intent, mPayCallback);
        }
    }

}
