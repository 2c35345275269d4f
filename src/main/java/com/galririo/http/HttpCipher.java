/*
 * Encrypts outgoing request bodies and payloads, and decrypts server responses, with a "DES3"
 * BlockCipher keyed by a key that the ServerConfig looks up by index. Outgoing data gets a CRC-32
 * of the payload in front, is padded to a multiple of 8 bytes and is then encrypted. The length
 * before padding and the key index go out with it, either in headers or in a CipherResult.
 * Decryption needs that same key index and length to cut off the padding and check the CRC. All
 * methods share one Crc32Checksum and reset it before each use, so one instance must not be used
 * from several threads at once.
 */
package com.galririo.http;

import com.galririo.common.ServerConfig;
import com.galririo.crypto.BlockCipher;
import java.util.Hashtable;
import java.util.Random;

public final class HttpCipher {
    private Crc32Checksum checksum;

    private ServerConfig keyProvider;
    private String cipherName;
    private String userId;
    private String appVersion;

    public HttpCipher(ServerConfig keyProvider, String userId, String appVersion) {
        this.keyProvider = keyProvider;
        this.userId = userId;
        this.appVersion = appVersion;
        // Every call passes this name to BlockCipher.getInstance, so encryption and decryption use
        // the same algorithm.
        cipherName = "DES3";
        checksum = new Crc32Checksum();
    }

    public final byte[] encryptRequest(byte[] data, Hashtable headers) throws CipherException {
        try {
            // The chosen index is sent in the X-GalriRio-Ki header so the receiver can pick the
            // same key.
            int keyIndex = pickKeyIndex();
            byte[] key = keyProvider.getBinary(keyIndex);
            byte[] withChecksum = prependChecksum(data);
            byte[] padded = padToBlock(withChecksum);
            BlockCipher cipher = BlockCipher.getInstance(cipherName);
            cipher.init(key);
            byte[] encrypted = cipher.encrypt(padded);
            // The length sent is the checksum-plus-data length before padding, which
            // decryptResponse expects as dataLength when it strips the padding.
            headers.put("X-GalriRio-Len", Integer.toString(withChecksum.length));

            // Null identity values are replaced by empty strings because Hashtable rejects null
            // values.
            if (userId != null) {
                headers.put("X-GalriRio-Id", userId);
            } else {
                headers.put("X-GalriRio-Id", "");
            }

            if (appVersion != null) {
                headers.put("X-GalriRio-Version", appVersion);
            } else {
                headers.put("X-GalriRio-Version", "");
            }

            headers.put("X-GalriRio-Ki", Integer.toString(keyIndex));

            return encrypted;
        } catch (Exception e) {
            // Any failure here, including a missing key or a null headers table, ends in one
            // generic CipherException that does not carry the cause.
            throw new CipherException("Fail to encrypt http request");
        }
    }

    public final CipherResult encryptPayload(byte[] data, int keyIndex) throws CipherException {
        try {
            // Null or empty input returns null instead of an encryption of a checksum alone.
            if (data == null || data.length == 0) {
                return null;
            }

            byte[] key = keyProvider.getBinary(keyIndex);
            byte[] dataWithChecksum = prependChecksum(data);
            byte[] encryptedData;
            // The returned length is taken before padding: for example, 10 data bytes give 14 here
            // and 16 encrypted bytes.
            int length = dataWithChecksum.length;
            byte[] paddedData;

            BlockCipher cipher = BlockCipher.getInstance(cipherName);
            cipher.init(key);

            paddedData = padToBlock(dataWithChecksum);
            encryptedData = cipher.encrypt(paddedData);

            return new CipherResult(encryptedData, length);
        } catch (Exception e) {
            throw new CipherException("Fail to encrypt http request");
        }
    }

    /**
     * Prepend the checksum to the front of the data
     *
     * @param data
     *            original data
     *
     * @return the input data prepended with an integer checksum value
     */
    private byte[] prependChecksum(byte[] data) {
        // The four leading bytes receive the checksum written by BigEndianUtil, and the payload is
        // copied in after them.
        byte[] newData = new byte[data.length + 4]; // plus a 32-bit integer

        checksum.reset();
        checksum.update(data);

        BigEndianUtil.writeLong(checksum.getValue(), newData, 0);

        System.arraycopy(data, 0, newData, 4, data.length);

        return newData;
    }

    /**
     * Verify the data and return the correct payload
     *
     * @param data
     *            decrypted data
     *
     * @return null if incorrect, otherwise the real payload
     */
    private byte[] verifyChecksum(byte[] data) {
        checksum.reset();
        // The CRC is computed over everything after the four-byte prefix and compared with the
        // stored value read from the front.
        checksum.update(data, 4, data.length - 4);
        long newCrc = checksum.getValue();
        long oldCrc = BigEndianUtil.readLong(data, 0);

        if (oldCrc != newCrc) {
            return null;
        } else {
            byte[] realData = new byte[data.length - 4];
            System.arraycopy(data, 4, realData, 0, (data.length - 4));

            return realData;
        }
    }

    public final byte[] decryptResponse(byte[] data, int keyIndex, int dataLength)
            throws CipherException {
        try {
            if (data == null || data.length == 0) {
                return data;
            }

            // dataLength cannot exceed the ciphertext length, because it is the unpadded length of
            // what was encrypted.
            if (dataLength > data.length) {
                throw new CipherException("Data length mismatch " + dataLength);
            } else if (dataLength < 0) {
                throw new CipherException("Invalid data length " + dataLength);
            }

            byte[] key = keyProvider.getBinary(keyIndex);

            if (key == null) {
                throw new CipherException("Invalid key index " + keyIndex);
            }

            BlockCipher cipher = BlockCipher.getInstance(cipherName);

            cipher.init(key);

            byte[] decryptedData = cipher.decrypt(data);

            // Trimming to dataLength removes the block padding: 16 decrypted bytes with dataLength
            // 14 keep 14, and verifyChecksum then returns the 10-byte payload.
            if (decryptedData.length > dataLength) {
                byte[] correctLengthData = new byte[dataLength];

                System.arraycopy(decryptedData, 0, correctLengthData, 0, dataLength);

                decryptedData = correctLengthData;
            }

            /**
             * Verify checksum and extract the payload
             */
            final byte[] response = verifyChecksum(decryptedData);

            if (response == null) {
                throw new CipherException("Invalid checksum");
            }

            return response;
        } catch (CipherException ce) {
            throw ce;
        } catch (Exception e) {
            throw new CipherException("Fail to decrypt response");
        }
    }

    /**
     * Randomly pick an index of the keys for server
     *
     * @return an integer presents the key index to retrieve from secret key
     *         provider, or -1 if there are no keys
     */
    public final int pickKeyIndex() {
        long seed = System.currentTimeMillis();
        int total = keyProvider.size();

        if (total > 0) {
            // A Random seeded from the current time returns an index from 0 to total minus 1.
            return new Random(seed).nextInt(total);
        } else {
            return -1;
        }
    }

    private static byte[] padToBlock(byte[] origin) {
        // offset is always between 1 and 8, so a length that is already a multiple of 8 still gets
        // a full block of padding: 12 bytes become 16 padded with 4, and 16 bytes become 24 padded
        // with 8.
        int offset = 8 - (origin.length % 8);
        int len = (origin.length + offset);
        byte[] padded = new byte[len];

        // copy original data into the new array
        System.arraycopy(origin, 0, padded, 0, origin.length);

        // padding following bytes as the same as the offset
        for (int i = origin.length; i < padded.length; i++) {
            // Each padding byte holds the pad count, in PKCS#5 style; decryptResponse does not
            // read these bytes and relies on dataLength instead.
            padded[i] = (byte) (offset & 0xFF);
        }

        return padded;
    }
}
