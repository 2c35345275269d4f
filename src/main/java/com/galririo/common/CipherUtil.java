package com.galririo.common;

import com.galririo.keygen.KeyDeriver;

public final class CipherUtil {

   public static byte[] buildKey(String userName, String password) {
        return deriveKey("jm_" + userName + "_" + password + "_2009");
    }
    
    /**
     * Returns the derivation of seed's bytes followed by a derivation of that result. getBytes uses
     * the platform default charset.
     */
    public static byte[] deriveKey(String seed) {
        KeyDeriver deriver = new KeyDeriver();
        byte[] first = deriver.derive(seed.getBytes());
        byte[] second = deriver.derive(first);
        byte[] key = new byte[first.length + second.length];
        System.arraycopy(first, 0, key, 0, first.length);
        System.arraycopy(second, 0, key, first.length, second.length);
        return key;
    }
}
