/* Stand-in for ZXing's ErrorCorrectionLevel (obfuscated name): hands on to com.google.zxing 3.5.4. */
package com.google.zxing.qrcode.decoder;

public final class f {

    public static final f a = new f(ErrorCorrectionLevel.L);

    public final ErrorCorrectionLevel level;

    private f(ErrorCorrectionLevel level) {
        this.level = level;
    }
}
