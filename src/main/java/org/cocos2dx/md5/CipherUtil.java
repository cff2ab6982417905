package org.cocos2dx.md5;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.xxtea.XXTEA;

public class CipherUtil {

    // Reads the whole file, XXTEA-decrypts it, shifts each byte after the first back by 0x5f and decompresses the result.
    public static String decrypt(File file) {
        // Returned unchanged when the file is null, missing, decrypts to nothing or an IOException occurs.
        String ret = "";
        try {
            if (file != null && file.exists()) {
                BufferedInputStream bufferin = new BufferedInputStream(new FileInputStream(file));
                // The buffer size comes from available() and a single read() call, which may
                // return fewer bytes than requested; any unread bytes stay zero.
                int len = bufferin.available();
                byte[] bytes = new byte[len];
                bufferin.read(bytes, 0, len);
                bufferin.close();
                System.out.println("bytes length = " + bytes.length);

                byte[] datas = XXTEA.decrypt(bytes, "XXTEA_KEY_PLACEHOLDER".getBytes());
                if (datas == null || datas.length == 0) {
                    return ret;
                }
                System.out.println("datas length = " + datas.length);

                // The first decrypted byte is dropped and every later byte is shifted by 0x5f.
                byte[] pdatas = new byte[datas.length - 1];
                for (int i = 1; i < datas.length; i++) {
                    pdatas[i - 1] = (byte) (datas[i] - 0x5f);
                }

                byte[] ddatas = FileUtil.decompress(pdatas);
                System.out.println("ddatas length = " + ddatas.length);
                ret = new String(ddatas, Charset.forName("UTF-8"));
                System.out.println("data = " + ret);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
