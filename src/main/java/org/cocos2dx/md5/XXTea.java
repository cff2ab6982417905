package org.cocos2dx.md5;

import org.xxtea.XXTEA;

public class XXTea {

    public static byte[] decrypt(byte[] data, byte[] key) {
        return XXTEA.decrypt(data, key);
    }
}
