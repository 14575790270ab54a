package com.platform;

/**
 * Static SDK identifiers read by initApp() and ucSdkPay(); they must be set before init().
 */
public class UCSdkConfig {
    // CP ID
    public static int cpId = 0;

    // 游戏ID
    public static int gameId = 0;

    //服务器ID
    public static int serverId = 2682;
}
