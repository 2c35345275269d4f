package com.galririo.keygen;

import java.security.MessageDigest;

/**
 * Derives key material from bytes: the MD5 digest (16 bytes) of the input.
 */
public final class KeyDeriver {

    public final byte[] derive(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }
}
