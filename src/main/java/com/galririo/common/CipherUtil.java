package com.galririo.common;

import com.galririo.keygen.KeyDeriver;

public final class CipherUtil {

   public static byte[] buildKey(String userName, String password) {
        String k = "jm_" + userName + "_" + password + "_2009";
        byte[] b = encrypt(k);
        return b;
    }
    
    /**
     * Returns the derivation of k's bytes followed by a derivation of that result. getBytes uses
     * the platform default charset.
     */
    public static byte[] encrypt(String k) {
        KeyDeriver keygen = new KeyDeriver();
        byte[] b = keygen.derive(k.getBytes());
        byte[] b2 = keygen.derive(b);
        byte[] b3 = new byte[b.length + b2.length];
        System.arraycopy(b, 0, b3, 0, b.length);
        System.arraycopy(b2, 0, b3, b.length, b2.length);
        return b3;
    }
}
