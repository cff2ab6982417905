/*
 * Tests Md5Util's hex MD5 and CipherUtil.decrypt. Encrypted files are built here in the layout
 * decrypt reads: a payload, here zlib data, shifted per byte and then XXTEA-encrypted. A missing
 * file, a null file or a payload that is not zlib must all decrypt to empty text.
 */
package org.cocos2dx.md5;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xxtea.XXTEA;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

public class Md5CipherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(byte[] bytes) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** The format CipherUtil reads: one leading byte, the rest shifted by 0x5f, XXTEA-encrypted. */
    private File encrypted(byte[] payload) throws Exception {
        byte[] shifted = new byte[payload.length + 1];
        // shifted[0] stays 0 and payload byte i goes to i + 1 plus 0x5f, wrapping on overflow:
        // 0xa1 becomes 0x00.
        for (int i = 0; i < payload.length; i++) {
            shifted[i + 1] = (byte) (payload[i] + 0x5f);
        }
        return write(XXTEA.encrypt(shifted, "XXTEA_KEY_PLACEHOLDER".getBytes()));
    }

    @Test
    public void fileMd5IsLowercaseHex() throws Exception {
        // The expected value is the well-known MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.getFlieMd5(write("abc".getBytes())));
    }

    @Test
    public void decryptsAndDecompresses() throws Exception {
        // Non-ASCII characters check that the inflated bytes are decoded as UTF-8.
        String text = "{\"level\":3,\"name\":\"大战\"}";
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zlib)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(text, CipherUtil.decrypt(encrypted(zlib.toByteArray())));
    }

    @Test
    public void noFileOrDataThatIsNotZlibGivesEmptyText() throws Exception {
        assertEquals("", CipherUtil.decrypt(null));
        assertEquals("", CipherUtil.decrypt(new File(tmp.getRoot(), "missing")));
        assertEquals("", CipherUtil.decrypt(encrypted("not zlib".getBytes())));
    }
}
