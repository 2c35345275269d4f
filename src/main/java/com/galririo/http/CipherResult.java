package com.galririo.http;

public final class CipherResult {
    /** Field data */
    private byte[] data;

    /** Field length */
    private int length;

    /**
     * Constructor CipherResult
     *
     * @param pData
     * @param pLength
     */
    public CipherResult(byte[] pData, int pLength) {
        this.data = pData;
        this.length = pLength;
    }

    /**
     * Method getData
     *
     * @return byte[]
     */
    public final byte[] getData() {
        return data;
    }

    /**
     * Method getLength
     *
     * @return int
     */
    public final int getLength() {
        return length;
    }
}
