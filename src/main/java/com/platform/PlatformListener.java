/*
 * Callbacks through which the platform SDK wrapper reports a successful login or payment.
 */
package com.platform;

public interface PlatformListener {
	public void onLoginSuccess(int platform, String id, String token);
	public void onPaySuccess();
}
