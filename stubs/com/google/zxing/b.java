/* Stand-in for ZXing's WriterException (obfuscated name used by QrReaderScreen). */
package com.google.zxing;

public final class b extends Exception {

    public b(Throwable cause) {
        super(cause.getMessage());
    }
}
