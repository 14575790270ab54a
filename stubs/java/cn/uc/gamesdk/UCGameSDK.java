/*
 * Stand-in for the UC game SDK (cn.uc.gamesdk), a sign-in and billing service that is not
 * rebuilt here: only the members PlatformUC calls.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

import org.json.JSONObject;

/**
 * Init answers 0. Login answers cancelled, pay unpaid and exit -703 (keep playing) unless a test's
 * own call has set loginSid, paidOrder or exitCode. Every call is logged under the tag "UCGameSDK".
 */
public class UCGameSDK {

	public static final int LOGIN_CANCELLED = -600;
	public static final int PAY_UNPAID = -500;
	private static final String TAG = "UCGameSDK";
	private static final UCGameSDK sdk = new UCGameSDK();

	public String loginSid = null;
	public OrderInfo paidOrder = null;
	public int exitCode = -703;
	private String sid = null;

	public static UCGameSDK defaultSDK() {
		return sdk;
	}

	public void setOrientation(UCOrientation orientation) {
		Log.d(TAG, "setOrientation " + orientation);
	}

	public void setLogoutNotifyListener(UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException {
		check(listener);
	}

	public void setLoginUISwitch(UCLoginFaceType type) {
		Log.d(TAG, "setLoginUISwitch " + type);
	}

	public void initSDK(Context context, UCLogLevel level, boolean debug, GameParamInfo info,
			UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		check(listener);
		Log.d(TAG, "initSDK");
		listener.callback(0, "init ok");
	}

	public void login(Context context, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException {
		check(listener);
		// Unlike the real SDK, no sign-in screen is shown: getSid returns whatever loginSid held
		// at this call until logout or the next login.
		sid = loginSid;
		Log.d(TAG, "login " + sid);
		if (sid == null) {
			listener.callback(LOGIN_CANCELLED, "login cancelled");
		} else {
			listener.callback(0, "login ok");
		}
	}

	public void login(Context context, UCCallbackListener<String> listener, IGameUserLogin hook,
			String title) throws UCCallbackListenerNullException {
		login(context, listener);
	}

	public String getSid() {
		return sid;
	}

	public void createFloatButton(Activity activity, UCCallbackListener<String> listener)
			throws UCCallbackListenerNullException, UCFloatButtonCreateException {
		check(listener);
		Log.d(TAG, "createFloatButton");
	}

	public void showFloatButton(Activity activity, double x, double y, boolean visible)
			throws UCCallbackListenerNullException {
		Log.d(TAG, "showFloatButton " + visible);
	}

	public void destoryFloatButton(Activity activity) {
		Log.d(TAG, "destoryFloatButton");
	}

	public void logout() throws UCCallbackListenerNullException {
		sid = null;
		Log.d(TAG, "logout");
	}

	public void exitSDK() {
		Log.d(TAG, "exitSDK");
	}

	public void exitSDK(Activity activity, UCCallbackListener<String> listener) {
		Log.d(TAG, "exitSDK " + exitCode);
		listener.callback(exitCode, "exit");
	}

	public void pay(Context context, PaymentInfo info, UCCallbackListener<OrderInfo> listener)
			throws UCCallbackListenerNullException {
		check(listener);
		Log.d(TAG, "pay " + info);
		// Unlike the real SDK, nothing is charged and no payment screen is shown; every pay
		// returns the same paidOrder object until it is reset.
		if (paidOrder == null) {
			listener.callback(PAY_UNPAID, null);
		} else {
			listener.callback(0, paidOrder);
		}
	}

	public void submitExtendData(String name, JSONObject data) {
		Log.d(TAG, "submitExtendData " + name + " " + data);
	}

	private static void check(Object listener) throws UCCallbackListenerNullException {
		if (listener == null) {
			throw new UCCallbackListenerNullException();
		}
	}
}
