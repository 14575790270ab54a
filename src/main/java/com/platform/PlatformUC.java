/*
 * Wraps the UC game SDK: initialises it with the ids in UCSdkConfig, runs its login, logout, exit
 * and payment flows, manages its floating button, and reports login and payment success to a
 * PlatformListener. init starts SDK initialisation, whose result arrives later in a callback;
 * login goes ahead only after that callback has reported code 0 and while no user is logged in,
 * otherwise it sets mShouldLogin so the callback can start it. SDK UI work is mostly posted to the
 * activity's UI thread with runOnUiThread. The listener, supplied by PlatformManager, receives
 * successful logins and payments.
 */
package com.platform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.uc.gamesdk.GameUserLoginResult;
import cn.uc.gamesdk.IGameUserLogin;
import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCFloatButtonCreateException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.UCLogLevel;
import cn.uc.gamesdk.UCLoginFaceType;
import cn.uc.gamesdk.UCOrientation;
import cn.uc.gamesdk.info.FeatureSwitch;
import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class PlatformUC {
	/**
	 * SDK singleton; null before init and after destroy, and most public methods return without
	 * action while it is null.
	 */
	private UCGameSDK mPlatform = null;
	private Activity mContext = null;
	private PlatformListener mListener = null;
	private boolean mShouldLogout = false;
	/**
	 * Set by a status-0 login callback and cleared by logout; while it is true, login only sets
	 * mShouldLogin.
	 */
	private boolean mIsLogined = false;
	/**
	 * Set whenever login is refused, so the init callback can start the login once it reports code
	 * 0.
	 */
	private boolean mShouldLogin = false;
	/**
	 * Starts false, so a login asked for before the init callback arrives waits for it; code 0
	 * sets it and code -100 clears it.
	 */
	private boolean mInitializedOk = false;
	/**
	 * Success means status 0 with a non-null order: the order id, amount and pay way are logged
	 * and the listener is told; other statuses are ignored.
	 */
	private UCCallbackListener<OrderInfo> payResultListener=new UCCallbackListener<OrderInfo>(){
       @Override
       public void callback(int statuscode,OrderInfo orderInfo){
           if(statuscode==0 && orderInfo!=null){
                String orderId=orderInfo.getOrderId();
                float orderAmount=orderInfo.getOrderAmount();
                int payWay=orderInfo.getPayWay();
                String payWayName=orderInfo.getPayWayName();
                System.out.print(orderId+","+orderAmount+","+payWay+","+payWayName);
                Log.d("PlatformUC", orderId+","+orderAmount+","+payWay+","+payWayName);
                onPaySuccess();
           }
       }
   };
	
	/**
	 * Guarded by mPlatform, so repeated calls keep the first activity and listener; the SDK's
	 * readiness arrives later through the initSDK callback.
	 */
	public void init(Activity activity, PlatformListener listener) {
		if (mPlatform == null) {
			mContext = activity;
			mListener = listener;
			mPlatform = UCGameSDK.defaultSDK();
			initApp();
			mShouldLogout = true;
		}
	}

	private void initApp() {
		try {
			GameParamInfo gpi = new GameParamInfo();
			gpi.setCpId(UCSdkConfig.cpId);
			gpi.setGameId(UCSdkConfig.gameId);
			gpi.setServerId(UCSdkConfig.serverId);
			gpi.setFeatureSwitch(new FeatureSwitch(true,false));
			mPlatform.setOrientation(UCOrientation.PORTRAIT);
            try {
                mPlatform.setLogoutNotifyListener(new UCCallbackListener<String>() {
                        public void callback(int statuscode, String msg) {
                            String s = "退出：" + msg + statuscode;
                            Log.e("UCGameSDK", s);
                        }
                    });
            } catch (UCCallbackListenerNullException e1) {}
            mPlatform.setLoginUISwitch(UCLoginFaceType.USE_WIDGET);
            // initSDK answers asynchronously: code 0 marks the SDK ready, -100 marks it not ready,
            // and other codes leave the flag as it was.
            mPlatform.initSDK(mContext, UCLogLevel.DEBUG, false, gpi, new UCCallbackListener<String>() {
                    public void callback(int code, String msg) {
                        Log.d("PlatformUC Init", "code=" + code + ",msg=" + msg);
                        switch (code) {
                        case -100:
                        	mInitializedOk = false;
                        	break;
                        case 0:
                        	mInitializedOk = true;
                        	// Replays a login requested before initialisation finished; login
                        	// re-checks all its conditions itself.
                        	if (mShouldLogin) {
                        		login(mContext);
                        	}
                        	
                        default:
                        	break;
                        }
                    }
                });
		} catch (UCCallbackListenerNullException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void pause() {
	}
	
	public void resume(Activity activity) {
		if (mPlatform != null) {
			if (mShouldLogout) {
				mShouldLogout = false;
			}
		}
	}
	
	/**
	 * Logs out before dropping mPlatform and mContext, because logout reads both; a later init
	 * then starts afresh.
	 */
	public void destroy() {
		if (mPlatform != null) {
			logout(mContext);
			mPlatform = null;
			mContext = null;
		}
	}
	
	public void exit() {
		if (mPlatform != null) {
			// The SDK exit flow is started on the UI thread; code -702 finishes the activity and
			// ends the process with System.exit(0), while -703 takes no action.
			mContext.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					mPlatform.exitSDK( mContext, new UCCallbackListener<String>() {
						@Override
						public void callback(int code, String msg) {
							if ( -703 == code ) {
								/*exit sdk*/
							} else if ( -702 == code ) {
								Log.e("UCGameSDK", "退出SDK");
								mContext.finish();
								/*when exit sdk  handle exit game here*/
								System.exit(0); 
							}
						}
					});
				}
			});
		}
	}
	
	public void login(final Context context) {
		// All three must hold: SDK present, no user logged in, init reported code 0. Otherwise the
		// request is remembered in mShouldLogin for the init callback.
		if (mPlatform != null && !mIsLogined && mInitializedOk) {
			mContext.runOnUiThread(new Runnable() {	
				@Override
				public void run() {
					final boolean gameAccountEnable = false;
					try{
						/*!
	                      包含游戏账号登录体系，输入用户名、密码即可登录成功，弹出窗口为页面内某个“登录”按钮；将false修改为true即可开放自有账号功能
	                     */
	                    String gameAccountTitle = "登陆";//当gameAccountEnable为false时，以下字段无效
	                    /**gameAccountTitle 游戏账号登录窗口标题**/
					
						
						final UCCallbackListener<String> loginCallbackListener=new UCCallbackListener<String>() {
							@Override
							public void callback(int statuscode, String msg) {
								Log.d("PlatformUC", "code=" + statuscode + ",msg="
										+ msg);
								if (statuscode == 0) {// 登录成功
									
									// Both helpers post to the UI thread and posts run in order,
									// so the button is created before it is shown.
									ucSdkCreateFloatButton();
									ucSdkShowFloatButton();
									
									// The SDK session id is the id and the literal "null" the
									// token, so PlatformManager posts "5_" + sid + "_null".
									onLoginSuccess(mPlatform.getSid(), "null");
									mIsLogined = true;
								}
							}
						};
						
						if(gameAccountEnable){
                            IGameUserLogin gameUserLoginHook = new IGameUserLogin(){
                                @Override
                                public GameUserLoginResult process(String userName, String passWord){
                                    GameUserLoginResult galr = new GameUserLoginResult();
                                    //此处增加自有账号密码验证代码，最后将验证成功返回的sid赋值到变量sid
                                    String sid = verifyGameUser(userName,passWord);
                                    if(sid!=null&&sid!=""&&sid.length()>0){
                                        galr.setLoginResult(0);
                                        galr.setSid(sid);
                                    }else{
                                        galr.setLoginResult(-201);
                                        galr.setSid("");
                                    }
                                    return galr;
                                }
                            };
                            mPlatform.login(mContext, loginCallbackListener, gameUserLoginHook,gameAccountTitle);
                        }else{
                          mPlatform.login(mContext,loginCallbackListener);
                        }
					}catch (UCCallbackListenerNullException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			mShouldLogin = true;
		}
	}
	
	private String verifyGameUser(String username,String password){
        String sid = "";
        if(username.equals(password)){
            sid = "SESSION_ID_PLACEHOLDER";
        }
        return sid;
    }
	
    /**
     * 创建悬浮按钮
     */
    private void ucSdkCreateFloatButton() {
    	// Runs on the UI thread; creation errors from the SDK are only printed.
    	mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mPlatform.createFloatButton(mContext, new UCCallbackListener<String>() {
			            @Override
			            public void callback(int statuscode, String data) {
			                Log.d("SelectServerActivity`floatButton Callback", "statusCode == " + statuscode + "  data == " + data);
			            }
			        });
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				} catch (UCFloatButtonCreateException e) {
					e.printStackTrace();
				}
			}
		});
    }

    /**
     * 显示悬浮按钮
     */
    private void ucSdkShowFloatButton() {
    	mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
	                mPlatform.showFloatButton(mContext, 100, 50, true);
	                Log.d("PlatformUC", "ucSdkShowFloatButton");
				} catch (UCCallbackListenerNullException e) {
					e.printStackTrace();
				}
			}
		});
    }
    
    /**
     * 删除悬浮按钮
     */
    private void ucSdkDestoryFloatButton() {
    	// Posted rather than run at once, so removal happens after the caller has moved on.
    	mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	mPlatform.destoryFloatButton(mContext);
			}
		});
    }
	
	/**
	 * Button removal is posted to the UI thread, while logout and exitSDK run at once on the
	 * calling thread; mIsLogined stays true if either of those throws.
	 */
	public void logout(final Context context){
		if (mPlatform != null) {
			ucSdkDestoryFloatButton();
			
			try {
				mPlatform.logout();
				mPlatform.exitSDK();
				mIsLogined = false;
			} catch (UCCallbackListenerNullException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only the amount and an order string built from the username, registCID and serverID reach
	 * the SDK.
	 */
	public void performPay(String username, float money, int yuanbao, String registCID, int serverID) {
		if (mPlatform != null) {
			ucSdkPay(money, getOutTradeNumber(username, registCID, serverID));
		}
	}
	
    /**
     * Role id, role name, grade and notify address are fixed; only the amount and the order string
     * change per call, and the outcome arrives in payResultListener.
     */
    private void ucSdkPay(float money, String order) {
        PaymentInfo pInfo = new PaymentInfo();
        // CP订单号
        pInfo.setCustomInfo(order);
        pInfo.setServerId(UCSdkConfig.serverId);

        // 角色ID
        pInfo.setRoleId("102");
        // 角色昵称
        pInfo.setRoleName("三国志2014");

        pInfo.setGrade("12");

        pInfo.setNotifyUrl("http://game.example/action/jiuyou/rechargeNotify");

        // 支付金额
        pInfo.setAmount(money);

        try {
            mPlatform.pay(mContext, pInfo, payResultListener);
        } catch (UCCallbackListenerNullException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds registCID_serverID_ followed by the username with the current epoch milliseconds
     * appended, e.g. "c1", 3, "bob" at 1000 ms gives "c1_3_bob1000".
     */
    private String getOutTradeNumber(String username, String registCID, int serverID) {
    	StringBuffer strKey = new StringBuffer();
		long time = Calendar.getInstance().getTimeInMillis();
		String orderId = username + time;
		strKey.append(registCID);
		strKey.append("_");
		strKey.append(serverID);
		strKey.append("_");
		strKey.append(orderId);
		
		return strKey.toString();
	}
	
	/**
	 * Role and server details come from the native game side and are sent as loginGameRole
	 * extended data; any exception, a null mPlatform included, is caught and dropped.
	 */
	public void showPlatformEnter(Context context) {
		try {
            JSONObject jsonExData = new JSONObject();
            // 角色id
            jsonExData.put("roleId", Cocos2dxHelper.nativeGetRoleId());
            // 角色名
            jsonExData.put("roleName", Cocos2dxHelper.nativeGetRoleName());
            // 角色等级
            jsonExData.put("roleLevel", Cocos2dxHelper.nativeGetRoleLevel());
            //角色所在服务器id，角色所在服务器name
            jsonExData.put("zoneId", Cocos2dxHelper.nativeGetServerId());
            jsonExData.put("zoneName", Cocos2dxHelper.nativeGetServerName());
            mPlatform.submitExtendData("loginGameRole", jsonExData);
            Log.e("UCGameSDK", "提交游戏扩展数据功能调用成功");
            
 
		} catch (Exception e) {
		}
	}
	
	private void onLoginSuccess(String id, String token) {
		if (mListener != null) {
			// Always reports PLATFORM_JIUYOU as the platform; without a listener the login result
			// is lost.
			mListener.onLoginSuccess(PlatformManager.PLATFORM_JIUYOU, id, token);
			Log.d("PlatformUC", "onLoginSuccess");
		}
	}
	
	/**
	 * Called from payResultListener; without a listener nothing happens.
	 */
	private void onPaySuccess() {
		if (mListener != null) {
			mListener.onPaySuccess();
		}
	}
	
}
