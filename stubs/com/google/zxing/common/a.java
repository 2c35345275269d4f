/* Stand-in for ZXing's ByteMatrix (obfuscated name): hands on to com.google.zxing 3.5.4. */
package com.google.zxing.common;

import com.google.zxing.qrcode.encoder.ByteMatrix;

public final class a {

    private final ByteMatrix matrix;

    public a(ByteMatrix matrix) {
        this.matrix = matrix;
    }

    /** Height (rows). */
    public int a() {
        return matrix.getHeight();
    }

    /** Width (columns). */
    public int b() {
        return matrix.getWidth();
    }

    /** Module at row r, column c: 1 dark, 0 light. */
    public int a(int r, int c) {
        return matrix.get(c, r);
    }
}
