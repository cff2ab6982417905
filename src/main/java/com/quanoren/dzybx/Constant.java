/*
 * Holds app-wide settings: payment and analytics event codes, a KKD switch with its key, and debug
 * flags.
 */
package com.quanoren.dzybx;

public class Constant {

    public static final String WX_APPID = "YOUR_WX_APPID";

    public static final String ALI_APPID = "";

    /**
     * Values 1 and 2 match the codes PayBean.payType uses.
     */
    public static int PAY_TYPE_WX = 1;
    public static int PAY_TYPE_ALI = 2;

    public static int UMENG_EVENT_REGISTER= 1;//注册
    public static int UMENG_EVENT_ACTIVATION= 2;//激活
    public static int UMENG_EVENT_RECHARGE = 3;//充值

    public static boolean useKKD = true;

    public static final String KKD_KEY = "YOUR_KKD_KEY";

    /**
     * Follows BuildConfig.DEBUG, so it is false in this release build.
     */
    public static boolean IsDebug = BuildConfig.DEBUG;
    public static boolean IsDebugServer = false;
}
