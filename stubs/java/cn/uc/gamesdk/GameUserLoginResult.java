/*
 * Stand-in for the UC game SDK (cn.uc.gamesdk), a sign-in and billing service that is not
 * rebuilt here: only the members PlatformUC calls.
 */
package cn.uc.gamesdk;

/** The stand-in's login reads none of these, so it keeps none. */
public class GameUserLoginResult {
	public void setLoginResult(int loginResult) {
	}

	public void setSid(String sid) {
	}
}
