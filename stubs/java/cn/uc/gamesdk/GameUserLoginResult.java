/*
 * Stand-in for the UC game SDK (cn.uc.gamesdk), a sign-in and billing service that is not
 * rebuilt here: only the members PlatformUC calls.
 */
package cn.uc.gamesdk;

public class GameUserLoginResult {
	private int loginResult;
	private String sid;

	public void setLoginResult(int loginResult) {
		this.loginResult = loginResult;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
}
