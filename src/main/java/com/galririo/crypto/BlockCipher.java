package com.galririo.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher working on whole blocks: callers pad their own data to the block size.
 * "DES3" is triple DES in ECB mode with a 24-byte key (a longer key is cut).
 */
public final class BlockCipher {

    private SecretKeySpec key;

    public static BlockCipher forName(String name) throws Exception {
        if (!"DES3".equals(name)) {
            throw new Exception("Unsupported cipher " + name);
        }
        return new BlockCipher();
    }

    public static BlockCipher getInstance(String name) throws Exception {
        return forName(name);
    }

    public final void init(byte[] keyBytes) {
        this.key = new SecretKeySpec(keyBytes, 0, 24, "DESede");
    }

    public final byte[] encrypt(byte[] data) throws Exception {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    public final byte[] decrypt(byte[] data) throws Exception {
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }
}
