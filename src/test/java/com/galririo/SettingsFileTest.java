/*
 * Decrypts the bundled /st/st_cf resource with a DES3 cipher keyed from a MIDlet name and version,
 * then parses its CRLF-separated "key: value" lines into a Hashtable. One test expects the known
 * settings under name MobileApplication and version 1.0.0; the other expects version 1.0.1 to
 * yield no pairs at all.
 */
package com.galririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galririo.common.CipherUtil;
import com.galririo.common.TextUtils;
import com.galririo.crypto.BlockCipher;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The shipped /st/st_cf decrypts, as loadEncryptedSettings reads it, only with its own key. */
public class SettingsFileTest {

    private static byte[] settingsFile() throws Exception {
        InputStream in = SettingsFileTest.class.getResourceAsStream("/st/st_cf");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the resource one byte at a time until read returns -1, so the whole encrypted
        // file is in memory before decryption starts.
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    private static Hashtable read(String name, String version) throws Exception {
        byte[] data = settingsFile();
        BlockCipher cipher = BlockCipher.forName("DES3");
        cipher.init(CipherUtil.buildKey(name, version));
        Vector lines = TextUtils.split(new String(cipher.decrypt(data)), "\r\n");
        Hashtable settings = new Hashtable();
        for (int i = 0; i < lines.size(); i++) {
            // A line is kept only if it splits into exactly two parts around ": "; a line without
            // the separator, or with it twice, is dropped, so text decrypted with the wrong key
            // leaves the table empty.
            Vector pair = TextUtils.split(((String) lines.elementAt(i)).trim(), ": ");
            if (pair.size() == 2) {
                settings.put(pair.elementAt(0), pair.elementAt(1));
            }
        }
        return settings;
    }

    @Test
    public void settingsDecryptWithTheMidletNameAndVersion() throws Exception {
        // DES3 works on 8-byte blocks, so the encrypted file's length must be a multiple of 8.
        assertEquals(0, settingsFile().length % 8);
        Hashtable settings = read("MobileApplication", "1.0.0");
        assertTrue(((String) settings.get("JmServiceUrl")).endsWith("/"));
        assertEquals("GR-SOFT-1", settings.get("JmSoftwareId"));
        assertEquals("APP-1", settings.get("JmAppId"));
    }

    @Test
    public void anotherVersionReadsNoSettings() throws Exception {
        assertEquals(0, read("MobileApplication", "1.0.1").size());
    }
}
