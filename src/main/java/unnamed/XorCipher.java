/*
 * Builds and checks a framed byte format: a four-byte header, four seed bytes drawn from a
 * clock-seeded Random, the payload XORed with a running eight-byte key, and two checksum bytes.
 * verifyWithKey decodes a frame only with the same 16 key values that built it. encrypt and verify
 * use the separate encodeKey and decodeKey arrays.
 */
package unnamed;

import java.util.Random;

public final class XorCipher {
    // 16 values each: the first 8 are the starting key, the last 8 the per-block step
    private static final int[] encodeKey = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] key;
    public static final int[] keyAlias;
    private static final int[] decodeKey = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    static {
        int[] shared = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // key and keyAlias both name one array, so a write through either one is seen through the
        // other.
        keyAlias = key = shared;
    }

    public static final byte[] encrypt(byte[] data) {
        return XorCipher.encryptCore(data, XorCipher.encodeKey);
    }

    /**
     * The key needs at least 16 entries, or the copies in encryptCore throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final byte[] encryptWithKey(byte[] data, int[] key) {
        return XorCipher.encryptCore(data, key);
    }

    // Output: 4-byte header, 4 seed bytes, the XORed payload, then 2 checksum bytes
    private static byte[] encryptCore(byte[] data, int[] encKey) {
        int[] k = encKey;
        int[] workKey = new int[8];
        System.arraycopy(k, 0, workKey, 0, 8);
        int[] encKeyLen = new int[8];
        System.arraycopy(k, 8, encKeyLen, 0, 8);
        byte[] seed = new byte[8];
        Random rnd = new Random(System.currentTimeMillis());
        int seed3 = rnd.nextInt();
        seed[0] = (byte) (seed3 >> 24);
        seed[1] = (byte) (seed3 >> 16);
        seed[2] = (byte) (seed3 >> 8);
        seed[3] = (byte) seed3;
        // Only seed[0..3] are written into the frame, and verifyWithKey rebuilds seed[4..7] the
        // same way. The bytes are signed and the cast keeps the low 8 bits, so seed[0] = -10 gives
        // 77.
        seed[4] = (byte) ((seed[0] + 87) % 256);
        seed[5] = (byte) ((seed[1] + 29) % 256);
        seed[6] = (byte) ((seed[2] + 171) % 256);
        seed[7] = (byte) ((seed[3] + 148) % 256);
        int dataLen = data.length;
        // Empty input yields a 10-byte frame whose two trailing bytes are the low 8 bits of the
        // starting key's first two entries.
        byte[] result = new byte[dataLen + 8 + 2];
        result[0] = 109;
        result[1] = 57;
        result[2] = 48;
        result[3] = 1;
        result[4] = seed[0];
        result[5] = seed[1];
        result[6] = seed[2];
        result[7] = seed[3];
        int checksum = 0;
        int i = 0;
        while (i < dataLen) {
            // The key steps before the first byte and then before every eighth. A negative seed
            // byte can make a sum negative, but only the low 8 bits of each XOR are kept.
            if (i % 8 == 0) {
                workKey[0] = (workKey[0] + encKeyLen[0] + seed[0]) % 256;
                workKey[1] = (workKey[1] + encKeyLen[1] + seed[1]) % 256;
                workKey[2] = (workKey[2] + encKeyLen[2] + seed[2]) % 256;
                workKey[3] = (workKey[3] + encKeyLen[3] + seed[3]) % 256;
                workKey[4] = (workKey[4] + encKeyLen[4] + seed[4]) % 256;
                workKey[5] = (workKey[5] + encKeyLen[5] + seed[5]) % 256;
                workKey[6] = (workKey[6] + encKeyLen[6] + seed[6]) % 256;
                workKey[7] = (workKey[7] + encKeyLen[7] + seed[7]) % 256;
            }
            int unsignedByte = data[i] & 255;
            result[i + 8] = (byte) (unsignedByte ^ workKey[i % 8]);
            // The checksum is the XOR of all plaintext bytes; the trailer stores it XORed with the
            // final workKey[0] and workKey[1].
            checksum ^= unsignedByte;
            i++;
        }
        result[dataLen + 8] = (byte) (255 & (checksum ^ workKey[0]));
        result[dataLen + 8 + 1] = (byte) (255 & (checksum ^ workKey[1]));
        return result;
    }

    public static final int verify(byte[] data) {
        return XorCipher.verifyWithKey(data, XorCipher.decodeKey);
    }

    // Decrypts the payload in place; returns 0 on a matching checksum, -1 for null, -2 for a bad header, -3 for a bad checksum
    public static final int verifyWithKey(byte[] data, int[] encKey) {
        int[] k = encKey;
        int dataLen;
        if (data == null) {
            return -1;
        }
        dataLen = data.length;
        // Ten bytes is the smallest frame: header, seed and checksum with no payload.
        if (dataLen < 10 || data[0] != 109 || data[1] != 57 || data[2] != 48) {
            return -2;
        }
        int[] workKey = new int[8];
        System.arraycopy(k, 0, workKey, 0, 8);
        int[] encKeyLen = new int[8];
        System.arraycopy(k, 8, encKeyLen, 0, 8);
        byte[] seed = new byte[8];
        seed[0] = data[4];
        seed[1] = data[5];
        seed[2] = data[6];
        seed[3] = data[7];
        seed[4] = (byte) ((seed[0] + 87) % 256);
        seed[5] = (byte) ((seed[1] + 29) % 256);
        seed[6] = (byte) ((seed[2] + 171) % 256);
        seed[7] = (byte) ((seed[3] + 148) % 256);
        int checksum = 0;
        // The payload starts at 8, so frame index i uses slot i % 8 and steps at multiples of 8,
        // matching encryptCore's payload index i - 8. For example, frame byte 8 was XORed with the
        // key stepped at payload byte 0.
        int i = 8;
        while (i < dataLen - 2) {
            if (i % 8 == 0) {
                workKey[0] = (workKey[0] + encKeyLen[0] + seed[0]) % 256;
                workKey[1] = (workKey[1] + encKeyLen[1] + seed[1]) % 256;
                workKey[2] = (workKey[2] + encKeyLen[2] + seed[2]) % 256;
                workKey[3] = (workKey[3] + encKeyLen[3] + seed[3]) % 256;
                workKey[4] = (workKey[4] + encKeyLen[4] + seed[4]) % 256;
                workKey[5] = (workKey[5] + encKeyLen[5] + seed[5]) % 256;
                workKey[6] = (workKey[6] + encKeyLen[6] + seed[6]) % 256;
                workKey[7] = (workKey[7] + encKeyLen[7] + seed[7]) % 256;
            }
            // data[i] is sign-extended, so val and checksum may carry high bits, but only their
            // low 8 bits are stored and compared.
            int val = data[i] ^ workKey[i % 8];
            data[i] = (byte) val;
            checksum ^= val;
            i++;
        }
        // The payload has already been overwritten even when this fails and -3 is returned.
        if (data[dataLen - 2] == ((byte) (255 & (checksum ^ workKey[0]))) && data[dataLen - 1] == ((byte) (255 & (checksum ^ workKey[1])))) {
            return 0;
        }
        return -3;
    }
}
