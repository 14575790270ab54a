/*
 * Stand-in for the UC game SDK (cn.uc.gamesdk), a sign-in and billing service that is not
 * rebuilt here: only the members PlatformUC calls.
 */
package cn.uc.gamesdk.info;

/** The stand-in's init reads none of these, so it keeps none. */
public class GameParamInfo {
	public void setCpId(int cpId) {
	}

	public void setGameId(int gameId) {
	}

	public void setServerId(int serverId) {
	}

	public void setFeatureSwitch(FeatureSwitch featureSwitch) {
	}
}
