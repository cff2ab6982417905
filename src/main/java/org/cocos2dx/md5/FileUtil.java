/*
 * Inflates a whole zlib byte array in memory: an InflaterInputStream over the input is read in
 * 4096-byte chunks into a growing buffer whose bytes are returned.
 */
package org.cocos2dx.md5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public class FileUtil {

    /**
     * Inflates zlib data; data that is not zlib throws an IOException.
     */
    public static byte[] decompress(byte[] data) throws IOException {
        InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        try {
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Closing in finally releases the inflater even when a read throws partway through bad
            // data.
            in.close();
        }
        return out.toByteArray();
    }
}
