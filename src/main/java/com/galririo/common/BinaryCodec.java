package com.galririo.common;

import java.util.Base64;

/**
 * Binary data sent as text by the server (cipher keys, the start-up workflow): Base64.
 */
public final class BinaryCodec {

    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text.trim());
    }
}
