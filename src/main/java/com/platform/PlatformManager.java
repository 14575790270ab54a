/*
 * Singleton that passes the game's platform calls (init, lifecycle, login, logout, pay, platform
 * entry) to a single PlatformUC and relays its login and payment results to the Cocos2d-x native
 * side. init must run before the others; until then, and after destroy, the null-checked calls do
 * nothing. Payment arguments are stored in static fields and handed over through a Handler
 * message, so the SDK pay call runs on the handler's thread. Results reach the native engine on
 * the GL thread as named notifications.
 */
package com.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fenlaria.gameclient.GameActivity;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PlatformManager implements PlatformListener{

	public static final int PLATFORM_XIAOMI = 2;
	public static final int PLATFORM_360 = 6;
	public static final int PLATFORM_ANZHI = 4;
	public static final int PLATFORM_BAIDU = 3;
	public static final int PLATFORM_DANGLE = 1;
	public static final int PLATFORM_WANDOUJIA = 10;
	public static final int PLATFORM_YINGYONGBAO = 9;
	public static final int PLATFORM_YINGYONGHUI = 11;
	public static final int PLATFORM_91 = 8;
	public static final int PLATFORM_JIUYOU = 5;
	public static final int PLATFORM_LENOVO = 7;


	/**
	 * Message codes for mMainThreadHandler; only ACTION_PAY is sent anywhere in this class.
	 */
	private static final int ACTION_PAY = 100;
	private static final int ACTION_LOGIN_SUCCESS = 200;
	private static final int ACTION_PAY_SUCCESS = 300;
	
	private static final String TAG = PlatformManager.class.getSimpleName();
	
	private static PlatformManager mPlatformManager = null;
	
	/**
	 * Pending payment arguments: written by performPay, read by _performPay when the message is
	 * handled.
	 */
	private static String sUsername;
	private static float sMoney;
	private static int sYuanbao;
	private static String sRegistCID;
	private static int sServerID;
	
	private static int sPlatform;
	private static String sId;
	private static String sToken;

	/**
	 * A Handler made with no Looper argument binds to the Looper of the thread that constructs it,
	 * here the first caller of getInstance.
	 */
	private Handler mMainThreadHandler = null;
	private PlatformUC mPlatform = null;
	
	private PlatformManager(){
		initMainThreadHandler();
	}
	
	/**
	 * The first call must come from a thread with a Looper, since the constructor creates the
	 * Handler.
	 */
	public static PlatformManager getInstance() {
		if (mPlatformManager == null) {
			mPlatformManager = new PlatformManager();
		}
		return mPlatformManager;
	}
	
	/**
	 * Only the first call creates and initialises the delegate; later calls are ignored until
	 * destroy clears it, after which the next call builds a new one.
	 */
	public void init(Activity activity) {
		if (mPlatform == null) {
			mPlatform = new PlatformUC();
			mPlatform.init(activity, this);
		}
	}
	
	public void pause() {
		if (mPlatform != null) {
			mPlatform.pause();
		}
	}
	
	public void resume(Activity activity) {
		if (mPlatform != null) {
			mPlatform.resume(activity);
		}
	}
	
	public void destroy() {
		if (mPlatform != null) {
			mPlatform.destroy();
			mPlatform = null;
		}
	}
	
	public void exit() {
		if (mPlatform != null) {
			mPlatform.exit();
		}
	}
	
	public void showLogin(Context context) {
		if (mPlatform != null) {
			mPlatform.login(context);
		}
	}
	
	public void logout(Context context) {
		if (mPlatform != null) {
			mPlatform.logout(context);
		}
	}
	
	/**
	 * The values travel through the statics, not the Message, so _performPay uses whatever they
	 * hold when the message is handled.
	 */
	public void performPay(Context context, String username, float money, int yuanbao, String registCID, int serverID) {
		sUsername = username;
		sMoney = money;
		sYuanbao = yuanbao;
		sRegistCID = registCID;
		sServerID = serverID;
		mMainThreadHandler.sendEmptyMessage(ACTION_PAY);
	}
	
	public void showPlatformEnter(Context context) {
		mPlatform.showPlatformEnter(context);
	}
	
	@Override
	public void onLoginSuccess(final int platform, final String id, final String token) {
		// GameActivity.getContext() must return the running GameActivity; the payload joins the
		// values with underscores, e.g. 5, "abc", "null" becomes "5_abc_null".
		GameActivity activity = (GameActivity)GameActivity.getContext();
		activity.runOnGLThread(new Runnable(){  
            @Override  
            public void run() {
            	Cocos2dxHelper.nativePostNotification("platform_login_success", platform + "_" + id + "_" + token);
            }  
        });
	}
	
	@Override
	public void onPaySuccess() {
		// Same route as onLoginSuccess, with a fixed payload string.
		GameActivity activity = (GameActivity)GameActivity.getContext();
		activity.runOnGLThread(new Runnable(){  
            @Override  
            public void run() {
            	Cocos2dxHelper.nativePostNotification("iap_done_callback", "fakemsg");
            }  
        });
	}
	
	/**
	 * ACTION_LOGIN_SUCCESS and ACTION_PAY_SUCCESS read sPlatform/sId/sToken, which nothing
	 * ever assigns; the listener methods above post directly instead.
	 */
	private void initMainThreadHandler() {
		mMainThreadHandler = new Handler() {
			@Override
            public void handleMessage(Message msg) {
                switch(msg.what)
                {
                    // _performPay uses mPlatform without a check, so a pay request needs init to
                    // have run.
                    case ACTION_PAY:
                        _performPay();
                        break;
                    case ACTION_LOGIN_SUCCESS:
                    	_onLoginSuccess();
                    	break;
                    case ACTION_PAY_SUCCESS:
                    	_onPaySuccess();
                    	break;
                    default:
                        break;
                }
                
                super.handleMessage(msg);
            }
		};
	}
	
	private void _performPay() {
		mPlatform.performPay(sUsername, sMoney, sYuanbao, sRegistCID, sServerID);
	}
	
	private void _onLoginSuccess() {
		Cocos2dxHelper.nativePostNotification("platform_login_success", sPlatform + "_" + sId + "_" + sToken);
	}
	
	private void _onPaySuccess() {
		Cocos2dxHelper.nativePostNotification("iap_done_callback", "fakemsg");
	}
	
}
