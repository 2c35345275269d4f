/*
 * Accepts records whose first bytes equal a prefix encoded as UTF-8, or in the default encoding if
 * that throws, and can also require the record to be exactly as long as the prefix.
 */
package com.galririo.db;

import javax.microedition.rms.RecordFilter;

public final class KeyRecordFilter implements RecordFilter{

    private byte[] prefix = null;
    private boolean exactLength = false;

    // The prefix length is unlimited
    public KeyRecordFilter(String prefix) {
        try {
            this.prefix = prefix.getBytes("UTF-8");
        } catch (Exception ex) {
            this.prefix = prefix.getBytes();
        }
        exactLength = false;
    }

    public KeyRecordFilter(String prefix, boolean exactLength) {
        try {
            this.prefix = prefix.getBytes("UTF-8");
        } catch (Exception ex) {
            this.prefix = prefix.getBytes();
        }
        this.exactLength = exactLength;
    }

    
    /**
     * For example, prefix bytes 1,2 match record 1,2,3, unless exactLength is set.
     */
    public final boolean matches(byte[] record) {
        // Check if the start of record matches the prefix value.
        // This comparison is always case sensitive.
        if (record.length < prefix.length) {
            return false;
        }
        // The shorter-record check above has already run, so this only rejects longer records.
        if (exactLength && (record.length != prefix.length)) {
            return false;
        }
        int i = 0;
        while (i < prefix.length) {
            if (record[i] != prefix[i]) {
                return false;
            }
            i++;
        }
        return true;
    }

}
