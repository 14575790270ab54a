/*
 * Android service that sends one login-log HTTP request on a background thread and then stops
 * itself. onStart takes a URL from the LOGIN_LOG_TYPE_STR extra and starts a thread that calls
 * Tools.connectToURL. When the request returns, the thread sends LOG_END to a handler, which calls
 * stopSelf. The public LOGIN_LOG_TYPE_1 to _3 values are consecutive integers that GameActivity
 * uses to select native login callbacks.
 */
package com.fenlaria.gameclient;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.login.LoginConnect;
import com.login.Tools;

import org.apache.http.HttpEntity;

public class LoginLogService extends Service {

    public static String LOGIN_LOG_TYPE = "login_log_type";

    public static String LOGIN_LOG_TYPE_STR = "login_log_type_str";

    /**
     * Base value for the type constants: TYPE_1 is 4533, TYPE_2 is 4534 and TYPE_3 is 4535.
     */
    private static int LOGIN_LOG_TYPE_0 = 4532;

    public static int LOGIN_LOG_TYPE_1 = LOGIN_LOG_TYPE_0 + 1;

    public static int LOGIN_LOG_TYPE_2 = LOGIN_LOG_TYPE_1 + 1;

    public static int LOGIN_LOG_TYPE_3 = LOGIN_LOG_TYPE_2 + 1;

    /**
     * Message code that tells myHandler to stop the service.
     */
    public static final int LOG_END = 345;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("555", "LoginLogService end -------");
    }

    /**
     * Status-code variant that builds the URL from BASE_HOST and the type; it stops the service
     * only when the request returns a non-null entity.
     */
    private void startLog(final int type) {
        new Thread(new Runnable() {

            @Override
            public void run() {

                String url = LoginConnect.BASE_HOST
                        + "/aciton/player/updateStatus?status=" + type;

                HttpEntity r = Tools.connectToURL(getApplicationContext(), url);
                if (null != r) {
                    myHandler.sendEmptyMessage(LOG_END);
                }
            }
        }).start();

    }

    /**
     * Created when the service is constructed, so it handles messages on that thread's looper and
     * stopSelf runs there rather than on the worker thread.
     */
    Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LOG_END:
                stopSelf();
                break;
            default:
                break;
            }
        }

    };

    private void startLog(final String url) {
        Log.e("555", "url=" + url);
        // The request runs on its own thread, as onStart is called on the main thread. The
        // service then stops whether or not the request succeeded.
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpEntity r = Tools.connectToURL(getApplicationContext(), url);
                if (r == null) {
                    Log.e("555", "login log: entity = null");
                } else {
                    Log.e("555", "login log: entity != null");
                }
                // LOG_END is sent whatever the result, unlike the status-code variant.
                myHandler.sendEmptyMessage(LOG_END);
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent or an empty URL starts no request, so no LOG_END is sent for that start.
        if (intent != null) {
            String url = intent.getStringExtra(LOGIN_LOG_TYPE_STR);
            if (url != null && url.length() > 0) {
                startLog(url);

            }

        }

    }
}
