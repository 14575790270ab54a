/*
 * Hosts the Cocos2d-x game as the Android activity and exposes static entry points that native
 * game code calls through JNI. onCreate loads the native libraries once per process, sets resource
 * paths, and stores the singleton instance and a main-thread Handler. It also sets up the WeChat,
 * Weibo and platform helpers. The static methods rely on that instance and handler, so they work
 * only after onCreate has run. Lifecycle events are forwarded to PlatformManager, and Weibo OAuth
 * results go back to native code as JSON notifications.
 */
package com.fenlaria.gameclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.fenlaria.sns.AccessTokenKeeper;
import com.fenlaria.sns.SinaWBApi;
import com.fenlaria.sns.WechatApi;
import com.fenlaria.yksg.uc.R;
import com.talletra.ChannelLoginLogService;
import com.login.AlertService;
import com.login.Logger;
import com.login.LoginActivity;
import com.login.LoginConnect;
import com.platform.PlatformManager;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends Cocos2dxActivity {

    /**
     * Native callbacks into the game library, selected by loginLogByType; they may only be called
     * once libgame has been loaded in onCreate.
     */
    private static native void nativeLoginIn();

    private static native void nativeLoginPause();

    private static native void nativeLoginExit();

    private PowerManager.WakeLock mWakeLock;

    /**
     * Process-wide flag so the native libraries are loaded at most once; it is reset to false just
     * before the process is terminated on the way back to the login screen.
     */
    public static Boolean libLoaded = false;
    /**
     * Set in onCreate and read by the static JNI entry points, which dereference it without a null
     * check.
     */
    private static GameActivity instance;
    /**
     * Main-thread handler created in onCreate; JNI calls arrive on the game thread, so dialogs,
     * toasts and Weibo authorisation are posted through it.
     */
    private static Handler mUiHandler;
    private WechatApi mWechatApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// The channel check runs before anything below reads LoginConnect's static settings such
    	// as GAMEPATH_ASSETS and USE_SDCARD.
    	LoginConnect.checkGameChannel(this);
    	Cocos2dxHelper.setResourcePath(LoginConnect.GAMEPATH_ASSETS);
        if (!GameActivity.libLoaded) {
            // With USE_SDCARD the libraries are loaded by absolute path from the app's private
            // libs directory, otherwise by name from the packaged native libraries; libcocos2d is
            // loaded before libgame in both branches.
            if (LoginConnect.USE_SDCARD) {
                System.load("/data/data/" + this.getPackageName() + "/libs/libcocos2d.so");
                System.load("/data/data/" + this.getPackageName() + "/libs/libgame.so");
            } else {
                System.loadLibrary("cocos2d");
                System.loadLibrary("game");
            }
    	      
            GameActivity.libLoaded = true;
        }

        // super.onCreate runs only after the native libraries are loaded, and the resource paths
        // are applied again after it.
        super.onCreate(savedInstanceState);
        
        Cocos2dxHelper.setResourcePath(LoginConnect.GAMEPATH_ASSETS);
        if (LoginConnect.USE_SDCARD) {
        	Cocos2dxHelper.setNativeResourcePath(LoginConnect.GAMEPATH_ASSETS);
        }
        
        // Passes the resource version code to native code as a decimal string.
        Cocos2dxHelper.nativeSetVertionStr(String.valueOf(LoginConnect.getInstance(this).getResVersionCode()));
        mUiHandler = new Handler();
        GameActivity.instance = this;
        
        mWechatApi = WechatApi.getApi(this, getIntent());
        mSinaWBApi = SinaWBApi.getApi(this);
        
        // Get an instance of the PowerManager
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Create a bright wake lock
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");

        // Starts the download service for the download list; single files are queued later through
        // addFileToDownload.
        DownloadService.startServiceToDownloadList(this);

        PlatformManager.getInstance().init(this);
    }
    
    public static String getLoginingStr() {
    	return loginStr;
	}

    @Override
    protected void onPause() {
        super.onPause();
        
        // The lock is released on every pause and acquired again in onResume, so the screen is
        // held bright only while the activity is in the foreground.
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        
        PlatformManager.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 恢复后点亮屏幕
        mWakeLock.acquire();
        PlatformManager.getInstance().resume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PlatformManager.getInstance().destroy();
    }

    /**
     * Maps a LoginLogService constant to a native call: LOGIN_LOG_TYPE_1 (4533) calls
     * nativeLoginIn, LOGIN_LOG_TYPE_2 (4534) calls nativeLoginPause, and any other value,
     * including LOGIN_LOG_TYPE_3 passed by onGameExit, calls nativeLoginExit.
     */
    public static void loginLogByType(int type) {
        if (type == LoginLogService.LOGIN_LOG_TYPE_1) {
            nativeLoginIn();
        } else if (type == LoginLogService.LOGIN_LOG_TYPE_2) {
            nativeLoginPause();
        } else {
            nativeLoginExit();
        }
    }

    public static void loginLogByUrl(String url) {
        // Null or empty URLs are ignored; otherwise the URL is handed to ChannelLoginLogService as
        // an extra, so the request is made by that service rather than by the caller.
        if (url != null && url.length() > 0) {
            Intent intent = new Intent(
                    GameActivity.getContext(),
                    ChannelLoginLogService.class);
            intent.putExtra(ChannelLoginLogService.LOGIN_LOG_TYPE_STR, url);
            getContext().startService(intent);
        }
    }

    public static void showExitDialog() {
        PlatformManager.getInstance().exit();
    }

    /**
     * Reports the exit to native code, then, if push is enabled (true when the key is absent),
     * schedules a notification for each stored countdown longer than one minute.
     */
    public static void onGameExit() {
        loginLogByType(LoginLogService.LOGIN_LOG_TYPE_3);

        Logger.d("onGameExit");

        Logger.d("qili:" + Cocos2dxHelper.getIntegerForKey("time_qili", 0));
        Logger.d("power:" + Cocos2dxHelper.getIntegerForKey("time_power", 0));

        boolean isPush = Cocos2dxHelper.getBoolForKey("key_push", true);
        if (isPush) {
            // Stored values are seconds, converted to milliseconds in long arithmetic and required
            // to exceed 60000. For example, time_qili = 90 gives 90000 ms and schedules an energy
            // alert, while 60 gives exactly 60000 and is skipped.
            long qiliInterval = Cocos2dxHelper.getIntegerForKey("time_qili", 0);
            if ((qiliInterval * 1000) > (1 * 60000)) {
                LoginConnect.getInstance(getContext()).alertByNotification(
                        AlertService.MODE_ENERGY,
                        qiliInterval * 1000);
            }

            long powerInterval = Cocos2dxHelper.getIntegerForKey("time_power",
                    0);
            if ((powerInterval * 1000) > (1 * 60000)) {
                LoginConnect.getInstance(getContext()).alertByNotification(
                        AlertService.MODE_POWER,
                        powerInterval * 1000);
            }
            
            long zhengjiangInterval = Cocos2dxHelper.getIntegerForKey("time_zhengjiang",
                    0);
            if ((zhengjiangInterval * 1000) > (1 * 60000)) {
                LoginConnect.getInstance(getContext()).alertByNotification(
                		AlertService.MODE_MARKET,
                		zhengjiangInterval * 1000);
            }

            // PlatformManager is destroyed here only when push is enabled; with push disabled this
            // method does not call it.
            PlatformManager.getInstance().destroy();
        }
    }

    /**
     * Shows a non-cancelable dialog on the UI thread. Its only button opens LoginActivity with
     * backToLogin set, clears libLoaded and terminates the process, so the native libraries are
     * loaded again on the next start.
     */
    public static void onKick() {
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        GameActivity.getContext());
                builder.setCancelable(false);
                builder.setTitle("提示");
                builder.setMessage("账号在别的设备登陆，请退出重新登陆？");
                builder.setPositiveButton("重新登陆", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface paramDialogInterface,
                            int paramInt) {
                        if (null != GameActivity.getContext()) {
                            Intent intent = new Intent(GameActivity
                                    .getContext(), LoginActivity.class);
                            intent.putExtra("backToLogin", true);
                            GameActivity.getContext().startActivity(intent);
                            GameActivity.libLoaded = false;
                            Cocos2dxHelper.terminateProcess();
                        }
                    }
                });
                builder.show();
            }

        });
    }
    
    /**
     * Same return-to-login sequence as the kick dialog but without asking; does nothing when no
     * context is available.
     */
    public static void backToLoginActivity() {
        if (null != GameActivity.getContext()) {
            Intent intent = new Intent(GameActivity.getContext(),
                    LoginActivity.class);
            intent.putExtra("backToLogin", true);
            GameActivity.getContext().startActivity(intent);
            libLoaded = false;
            Cocos2dxHelper.terminateProcess();
        }
    }

    /**
     * Logs the package and both version codes, prints a Java stack trace to mark the crash point,
     * then opens the CrashHandler activity.
     */
    public static void onNativeCrashed() {
        if (null != GameActivity.getContext()) {
            Log.e("Game", "pkg:" + GameActivity.getContext().getPackageName());
            Log.e("Game", "apk ver:"
                    + LoginConnect.getInstance(GameActivity.getContext())
                            .getApkVersion());
            Log.e("Game", "res ver:"
                    + LoginConnect.getInstance(GameActivity.getContext())
                            .getResVersionCode());
            new RuntimeException(
                    "crashed here (native trace should follow after the Java trace)")
                    .printStackTrace();
            GameActivity.getContext().startActivity(
                    new Intent(GameActivity.getContext(), CrashHandler.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results carrying a pay_result extra are kept from the Weibo SDK; results with no Intent,
        // or without that extra, are passed on to it.
        if (mSinaWBApi != null && (null == data || data.getStringExtra("pay_result") == null)) {
            mSinaWBApi.onActivityResult(requestCode, resultCode, data);
        }
    }

    // sina api
    private static final int SNS_SINA = 0x01;
    private static final int SNS_QQ = 0x02;

    /**
     * Posts the toast through the UI handler so it can be called from the game thread.
     */
    public void showToast(final int resId) {
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(GameActivity.this, resId, Toast.LENGTH_SHORT)
                        .show();
            }

        });
    }

    private SinaWBApi mSinaWBApi;

    private static final String REDIRECT_URL = "http://open.weibo.com/apps/YOUR_WEIBO_APP_KEY/info/advanced";
    /**
     * Scope 是 OAuth2.0 授权机制中 authorize 接口的一个参数。
     * 目前 Scope 支持传入多个 Scope 权限，用逗号分隔。
     */
    private static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";

    /**
     * Oauth2AccessToken 主要用于方便地获取、保存和更新有关 Token。
     */
    private static Oauth2AccessToken mAccessToken;
    /**
     * AppKey 是应用通过微博开放平台 来是现实微博功能的身份证明和基本标识
     */
    private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
    /**
     * Created lazily on the first loginWeibo call and reused for later logins.
     */
    private static WeiboAuth mWeiboAuth;

    /**
     * Reads the stored token for the current instance and reports whether its session is still
     * valid; instance must already be set by onCreate.
     */
    public static boolean isSinaWeboLoginedJNI() {
        Oauth2AccessToken accessToken = AccessTokenKeeper
                .readAccessToken(instance);

        return accessToken.isSessionValid();
    }

    /**
     * Receives Weibo OAuth results and reports them to native code under the sina_weibo_loginback
     * notification: a JSON object for a valid token, or the string login_failed on cancel or
     * error.
     */
    class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            Logger.d("login_success");
            showToast(R.string.login_success);
            String code = values.getString("code");
            String item = "登陆失败";
            // A valid token is persisted and forwarded to native code; an invalid one only
            // produces a long toast, with the returned code appended when present, and sends no
            // notification.
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                AccessTokenKeeper.writeAccessToken(instance, mAccessToken);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", SNS_SINA);
                    jsonObject.put("access_token",
                            values.getString("access_token"));

                    // expires_in carries the absolute expiry time from the parsed token as a
                    // string, not the raw value from the bundle.
                    jsonObject.put("expires_in",
                            String.valueOf(mAccessToken.getExpiresTime()));

                    jsonObject.put("remind_in", values.getString("remind_in"));

                    jsonObject.put("uid", values.getString("uid"));
                    jsonObject.put("name", "unkown");

                    Cocos2dxHelper.nativePostNotification("sina_weibo_loginback",
                            jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (!TextUtils.isEmpty(code)) {
                    item += "\nObtained the code: " + code;
                }
                Toast.makeText(instance, item, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {
            Logger.d("login_failed");
            showToast(R.string.login_failed);
            Cocos2dxHelper.nativePostNotification("sina_weibo_loginback", "login_failed");
        }

        @Override
        public void onWeiboException(WeiboException e) {
            e.printStackTrace();
            Logger.d("login_failed");
            showToast(R.string.login_failed);
            Cocos2dxHelper.nativePostNotification("sina_weibo_loginback", "login_failed");
        }
    }

    /**
     * Must run on the UI thread; loginSinaWeboJNI posts it there.
     */
    public void loginWeibo() {
        if (mWeiboAuth == null) {
            mWeiboAuth = new WeiboAuth(this, CONSUMER_KEY, REDIRECT_URL, SCOPE);
        }

        mWeiboAuth.anthorize(new AuthListener());
    }

    /**
     * JNI entry point that moves to the UI thread before starting authorisation.
     */
    public static void loginSinaWeboJNI() {
        mUiHandler.post(new Runnable() {

            @Override
            public void run() {
                instance.loginWeibo();
            }

        });
    }

    public static void loginOutSinaWeboJNI() {
        // Clears the stored token, so isSinaWeboLoginedJNI reads a fresh token from the keeper
        // afterwards.
        AccessTokenKeeper.clear(instance);
    }

    public static void setWeiboInfoJNI(String info) {
    }

    public static String loginStr;

    /**
     * The WeChat helper is checked before posting; when it is absent, the call is only logged.
     */
    public static void sendWechatJNI(final String info, final String imgFile) {
        if (instance.mWechatApi != null) {
            mUiHandler.post(new Runnable() {

                @Override
                public void run() {
                    instance.sendWechat(info, imgFile);
                }
            });
        } else {
            Logger.d("sendWechatJNI error");
        }
    }

    public void sendWechat(String info, String imgFile) {
        // Uses the singleton's helper, not this object's, matching how sendWechatJNI dispatches.
        instance.mWechatApi.send(info, imgFile);
    }

    public static void performPay(String u, int money, int gold,
            int registServerID, int userServerID) {
    }
    
    public static void performPlatformPay(String u, int money, 
    		int yuanbao, int serverID) {
        // The channel string from LoginConnect is passed to PlatformManager as the channel id.
        final String cid = LoginConnect.CHANNEL_STRING;
        final Context context = GameActivity.getContext(); 
        PlatformManager.getInstance().performPay(context, u, money, yuanbao, cid, serverID);
    }

    public static void performPay(String u, int money, int gold,
            int registServerID, int userServerID, String cardNo,
            String cardPass, int cardType, int cardMoney) {
    }

    /**
     * Queues a single file for DownloadService.
     */
    public static void addFileToDownload(String file) {
        DownloadService.startServiceToDownloadFile(
                Cocos2dxActivity.getContext(), file);
    }

    /**
     * Returns the device id from TelephonyManager, or a fixed fallback string when the context,
     * the manager or the id is unavailable, so callers never receive null.
     */
    public static String getIMEI() {
        Context context = Cocos2dxActivity.getContext();
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String imei = tm.getDeviceId();
                if (imei != null)
                    return imei;
            }
        }

        return "1111111111";
    }

    public static String getCID() {
        return LoginConnect.CHANNEL_STRING;
    }

    public static void showLogin() {
        Context context = Cocos2dxActivity.getContext();
        PlatformManager.getInstance().showLogin(context);
    }
    
    public static void logout() {
        Context context = Cocos2dxActivity.getContext();
        PlatformManager.getInstance().logout(context);
    }
    
    public static void showPlatformEnter() {
    	 Context context = getContext();
    	 PlatformManager.getInstance().showPlatformEnter(context);
	}
}
