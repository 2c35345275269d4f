/* Stand-in for ZXing's QRCode result holder (obfuscated name): hands on to com.google.zxing 3.5.4. */
package com.google.zxing.qrcode.encoder;

import com.google.zxing.common.a;

public final class c {

    QRCode code;

    public a h() {
        return code == null ? null : new a(code.getMatrix());
    }
}
