package com.galririo.http;

public final class Crc32Checksum {
    private int crc = 0;
    private static int[] crcTable = buildCrcTable();

    /**
     * Builds the CRC-32 lookup table (reflected polynomial 0xEDB88320).
     *
     * @return new crc table
     */
    private static int[] buildCrcTable() {
        int c;
        int[] table = new int[256];

        for (int n = 0; n < 256; n++) {
            c = n;
            for (int k = 8; --k >= 0; ) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            table[n] = c;
        }

        return table;
    }

    /**
     * Method getValue
     *
     * @return crc value
     */
    public final long getValue() {
        return ((long) crc & 0xffffffffL);
    }

    /**
     * Method reset
     */
    public final void reset() {
        crc = 0;
    }

    /**
     * Method update
     *
     * @param buf
     *
     * @param off
     *
     * @param len
     */
    public final void update(byte[] buf, int off, int len) {
        int c = ~crc;

        while (--len >= 0) {
            c = crcTable[(c ^ buf[off++]) & 0xff] ^ (c >>> 8);
        }

        crc = ~c;
    }

    /**
     * Method update
     *
     * @param buf
     */
    public final void update(byte[] buf) {
        update(buf, 0, buf.length);
    }
}
