/*
 * Loads lanlerex-lib on class initialization and declares three native entry points.
 */
package com.lanlerex;

public class LanleRex {
    static {
        System.loadLibrary("lanlerex-lib");
    }

    public native int Start(String appConfig);
    public native int Stop();
    public native String GetLocalIp();
}
