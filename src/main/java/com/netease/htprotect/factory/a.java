package com.netease.htprotect.factory;

import android.content.Context;

/**
 * Receives each touch that TouchMonitor reports; whoever installs the listeners hands it in.
 */
public interface a {
    void a(Context context, String time, int action, int orientation, int toolType, int width, int height, float x, float y);
}
