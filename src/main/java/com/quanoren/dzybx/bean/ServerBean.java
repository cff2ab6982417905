/*
 * Server response whose Data lists candidate download URLs, which nextUrl draws from without
 * replacement.
 */
package com.quanoren.dzybx.bean;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.List;

public class ServerBean implements Serializable {

    public boolean Success;
    public String Msg;
    public int ErrorCode;

    public List<UrlBean> Data;

    @Expose(deserialize = false,serialize = false)
    private String mDownlaodUrl;


    /**
     * Picks a random remaining entry, stores its url and removes it, so each entry is tried at
     * most once. Returns false when the list is empty or the picked url is empty. Data must be
     * non-null.
     */
    public boolean nextUrl(){

        boolean result = true;
        if (Data.size() <= 0) {
            mDownlaodUrl = "";
            result = false;
        } else {
            int i = (int) (Math.random() * Data.size());
            mDownlaodUrl = Data.get(i).url;
            Data.remove(i);
            result = !TextUtils.isEmpty(mDownlaodUrl);
        }

        return result;
    }


    public String getDownloadUrl() {
        return mDownlaodUrl;
    }

    public static class UrlBean implements Serializable {

        public String url;
    }

}
