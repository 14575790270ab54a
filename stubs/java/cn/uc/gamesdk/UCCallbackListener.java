/*
 * Stand-in for the UC game SDK (cn.uc.gamesdk), a sign-in and billing service that is not
 * rebuilt here: only the members PlatformUC calls.
 */
package cn.uc.gamesdk;

public interface UCCallbackListener<T> {
	public void callback(int code, T data);
}
