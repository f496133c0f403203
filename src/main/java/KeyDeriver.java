/**
 * Computes MD5 digests and an HMAC built on them. digest pads the message into little-endian
 * 32-bit words, runs 64 mixing steps over each 16-word block into hashState, and writes 16 bytes
 * into the caller's array. deriveBlock calls digest twice: first over the padded key followed by
 * the message, then over the padded key followed by that first digest. No fields are ever written,
 * so calls do not affect each other.
 */
public final class KeyDeriver {

    /**
     * Added into the step computation at each of the 64 steps of a block, indexed by the running
     * step counter.
     */
    private static final int[] roundKeys = { -680876936, -389564586, 606105819, -1044525330, -176418897, 1200080426, -1473231341,
            -45705983, 1770035416, -1958414417, -42063, -1990404162, 1804603682, -40341101, -1502002290, 1236535329,
            -165796510, -1069501632, 643717713, -373897302, -701558691, 38016083, -660478335, -405537848, 568446438, -1019803690,
            -187363961, 1163531501, -1444681467, -51403784, 1735328473, -1926607734, -378558, -2022574463, 1839030562, -35309556,
            -1530992060, 1272893353, -155497632, -1094730640, 681279174, -358537222, -722521979, 76029189, -640364487, -421815835,
            530742520, -995338651, -198630844, 1126891415, -1416354905, -57434055, 1700485571, -1894986606, -1051523,
            -2054922799, 1873313359, -30611744, -1560198380, 1309151649, -145523070, -1120210379, 718787259, -343485551 };
    /**
     * For each of the 64 steps, the index of the block word that step adds in; each group of 16
     * entries names every word from 0 to 15 exactly once.
     */
    private static final byte[] messageIndex = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 1, 6, 11, 0, 5, 10, 15, 4, 9,
            14, 3, 8, 13, 2, 7, 12, 5, 8, 11, 14, 1, 4, 7, 10, 13, 0, 3, 6, 9, 12, 15, 2, 0, 7, 14, 5, 12, 3, 10, 1, 8, 15, 6,
            13, 4, 11, 2, 9 };

    /**
     * auxF to auxI are the bitwise mixing functions of the four rounds in order; auxF takes each
     * bit from y where x has a 1 and from z where x has a 0.
     */
    private int auxF(int x, int y, int z) {
        return x & y | ~x & z;
    }

    private int auxG(int x, int y, int z) {
        return x & z | y & ~z;
    }

    private int auxH(int x, int y, int z) {
        return x ^ y ^ z;
    }

    private int auxI(int x, int y, int z) {
        return y ^ (x | ~z);
    }

    private int rotateLeft(int x, int n) {
        return x << n | x >>> 32 - n;
    }

    // MD5 of message; the 16 result bytes are written to out starting at outOffset
    public final void digest(byte[] message, byte[] out, int outOffset) {
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        int[] currentBlock = new int[16];
        int[] hashState = { 1732584193, -271733879, -1732584194, 271733878 };
        int originalLength = message.length;
        int[] words;
        // Rounds the padded size up to whole 64-byte blocks, leaving room for the marker byte and
        // the 8-byte length: a 3-byte message gives (3 + 72) / 64 = 1 block, 16 words and 64
        // bytes, and a 56-byte message needs 2 blocks.
        byte[] paddedBytes = new byte[(words = new int[16 * ((originalLength + 72) / 64)]).length * 4];
        int i;
        for (i = 0; i < originalLength; i++) {
            paddedBytes[i] = message[i];
        }

        paddedBytes[i] = -128;
        int wordCount = words.length;
        // Packs bytes into words least significant byte first, after the 0x80 marker was placed
        // right behind the message; it stops before the last two words, which hold the length.
        for (int j = 0; j < wordCount - 2; j++) {
            words[j] = paddedBytes[j * 4] & 255 | (paddedBytes[j * 4 + 1] & 255) << 8 | (paddedBytes[j * 4 + 2] & 255) << 16
                    | (paddedBytes[j * 4 + 3] & 255) << 24;
        }

        // Length in bits, e.g. 24 for a 3-byte message; the last word stays 0 from allocation.
        words[wordCount - 2] = originalLength * 8;
        int blockIndex = 0;
        while (blockIndex < words.length) {
            a = hashState[0];
            b = hashState[1];
            c = hashState[2];
            d = hashState[3];
            for (int k = 0; k < 16; k++) {
                currentBlock[k] = words[k + blockIndex];
            }

            // step counts from 0 to 63 through the four rounds, each round running its four
            // statements four times, and selects both the block word and the constant for every
            // step.
            int step = 0;
            for (int k = 0; k < 4; k++) {
                a = b + rotateLeft(a + auxF(b, c, d) + currentBlock[messageIndex[step]] + roundKeys[step++], 7);
                d = a + rotateLeft(d + auxF(a, b, c) + currentBlock[messageIndex[step]] + roundKeys[step++], 12);
                c = d + rotateLeft(c + auxF(d, a, b) + currentBlock[messageIndex[step]] + roundKeys[step++], 17);
                b = c + rotateLeft(b + auxF(c, d, a) + currentBlock[messageIndex[step]] + roundKeys[step++], 22);
            }

            for (int k = 0; k < 4; k++) {
                a = b + rotateLeft(a + auxG(b, c, d) + currentBlock[messageIndex[step]] + roundKeys[step++], 5);
                d = a + rotateLeft(d + auxG(a, b, c) + currentBlock[messageIndex[step]] + roundKeys[step++], 9);
                c = d + rotateLeft(c + auxG(d, a, b) + currentBlock[messageIndex[step]] + roundKeys[step++], 14);
                b = c + rotateLeft(b + auxG(c, d, a) + currentBlock[messageIndex[step]] + roundKeys[step++], 20);
            }

            for (int k = 0; k < 4; k++) {
                a = b + rotateLeft(a + auxH(b, c, d) + currentBlock[messageIndex[step]] + roundKeys[step++], 4);
                d = a + rotateLeft(d + auxH(a, b, c) + currentBlock[messageIndex[step]] + roundKeys[step++], 11);
                c = d + rotateLeft(c + auxH(d, a, b) + currentBlock[messageIndex[step]] + roundKeys[step++], 16);
                b = c + rotateLeft(b + auxH(c, d, a) + currentBlock[messageIndex[step]] + roundKeys[step++], 23);
            }

            for (int k = 0; k < 4; k++) {
                a = b + rotateLeft(a + auxI(b, c, d) + currentBlock[messageIndex[step]] + roundKeys[step++], 6);
                d = a + rotateLeft(d + auxI(a, b, c) + currentBlock[messageIndex[step]] + roundKeys[step++], 10);
                c = d + rotateLeft(c + auxI(d, a, b) + currentBlock[messageIndex[step]] + roundKeys[step++], 15);
                b = c + rotateLeft(b + auxI(c, d, a) + currentBlock[messageIndex[step]] + roundKeys[step++], 21);
            }

            // Adding the block result back into hashState chains the blocks, so each block's
            // output depends on all earlier ones.
            hashState[0] += a;
            hashState[1] += b;
            hashState[2] += c;
            hashState[3] += d;
            blockIndex += 16;
        }

        // Writes the four state words least significant byte first, 16 bytes in all, so out needs
        // room from outOffset to outOffset + 15.
        for (int k = 0; k < 4; k++) {
            int word = hashState[k];
            for (int l = 0; l < 4; l++) {
                out[outOffset++] = (byte) (word & 255);
                word >>>= 8;
            }
        }
    }

    // HMAC over MD5 with a key of at most 64 bytes
    public final void deriveBlock(byte[] key, byte[] message, byte[] out, int outOffset) {
        // The first 64 bytes hold the key, zero-filled past its length, and the message follows
        // from byte 64.
        byte[] innerBuf = new byte[64 + message.length];
        byte[] outerBuf = new byte[80];
        System.arraycopy(key, 0, innerBuf, 0, key.length);
        for (int i = 0; i < 64; i++)
            innerBuf[i] = (byte) (innerBuf[i] ^ 54);

        System.arraycopy(message, 0, innerBuf, 64, message.length);
        digest(innerBuf, outerBuf, 64);
        // outerBuf is 80 bytes, with the inner digest at offset 64, so a key longer than 64 bytes
        // would overwrite that digest here; this is why keys are limited to 64 bytes.
        System.arraycopy(key, 0, outerBuf, 0, key.length);
        for (int i = 0; i < 64; i++)
            outerBuf[i] = (byte) (outerBuf[i] ^ 92);

        digest(outerBuf, out, outOffset);
    }
}
