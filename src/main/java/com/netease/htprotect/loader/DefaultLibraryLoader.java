/*
 * Loads a native library whose name is XOR-decoded at runtime, delegating the actual loading to
 * NativeLibManager.
 */
package com.netease.htprotect.loader;

import android.content.Context;

public class DefaultLibraryLoader implements LibraryLoader {
    @Override
    public final int tryLoad(Context context) {
        // Returns 0 for a null context and 1 otherwise, even when loading failed.
        if (context == null) {
            return 0;
        }
        loadNative(context);
        return 1;
    }

    /**
     * XORs each input char with the key char at the same index modulo the key length; an empty key
     * throws ArithmeticException.
     */
    public String xorDecrypt(String input, String key) {
        char[] charArray = key.toCharArray();
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < input.length(); i++) {
            stringBuffer.append((char) (input.charAt(i) ^ charArray[i % charArray.length]));
        }
        return stringBuffer.toString();
    }

    @Override
    public final void loadNative(Context context) {
        try {
            NativeLibManager.loadLibrary(context, xorDecrypt("\u007fZ4Yeo2~EZ#e", "1?@\u0011"));
        } catch (UnsatisfiedLinkError unused) {
        }
    }
}
