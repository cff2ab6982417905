/*
 * Update descriptor with version info, APK and so download URLs, the so MD5 and total sizes.
 */
package com.quanoren.dzybx.bean;

import java.io.Serializable;

public class UpdateBean implements Serializable{
    public int versionCode;
    public String versionName;
    public String description;
    public String apkUrl;
    public String soUrl;
    public String soMd5;
    public int apkTotalSize;
    public int soTotalSize;
}
