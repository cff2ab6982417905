/*
 * Declares a direct native load and a load attempt that returns a status.
 */
package com.netease.htprotect.loader;

import android.content.Context;

public interface LibraryLoader {
    void loadNative(Context context);

    int tryLoad(Context context);
}
