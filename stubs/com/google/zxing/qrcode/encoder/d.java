/* Stand-in for ZXing's QR Encoder (obfuscated name): hands on to com.google.zxing 3.5.4. */
package com.google.zxing.qrcode.encoder;

import com.google.zxing.WriterException;
import com.google.zxing.b;
import com.google.zxing.qrcode.decoder.f;

public final class d {

    public static void a(String content, f level, c result) throws b {
        try {
            result.code = Encoder.encode(content, level.level);
        } catch (WriterException ex) {
            throw new b(ex);
        }
    }
}
