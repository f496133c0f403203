/*
 * Checks StreamCipher and KeyDeriver against the JDK's own implementations. Fed one byte at a
 * time, the stream cipher must give the same ciphertext as AES/CFB8/NoPadding, and a second
 * instance must turn it back into the plaintext. The two derived 16-byte key halves must equal
 * HMAC-MD5 of each nonce, keyed with the MD5 of the password.
 */
import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The connection's cipher and key derivation agree with the JDK's AES/CFB8, MD5 and HMAC-MD5. */
public class CipherTest {
    /**
     * Fills n bytes counting up from the given start, so bytes(40, 16) gives 40 through 55; the
     * values only need to be distinct and repeatable.
     */
    private static byte[] bytes(int from, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (from + i);
        }
        return b;
    }

    @Test
    public void streamCipherIsAesCfb8BothWays() throws Exception {
        byte[] key = bytes(1, 32), iv = bytes(40, 16), plain = "FA password and a ping".getBytes("US-ASCII");
        Cipher jdk = Cipher.getInstance("AES/CFB8/NoPadding");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] expected = jdk.doFinal(plain);

        // Encryption and decryption use separate instances with the same key and IV: CFB8 feeds
        // each ciphertext byte back into its register, so both sides must transform the same bytes
        // in the same order.
        StreamCipher encrypt = new StreamCipher(true, key, iv), decrypt = new StreamCipher(false, key, iv);
        byte[] sent = new byte[plain.length], back = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            sent[i] = encrypt.transform(plain[i]);
            back[i] = decrypt.transform(sent[i]);
        }
        assertArrayEquals(expected, sent);
        assertArrayEquals(plain, back);
    }

    @Test
    public void keyDerivationIsMd5ThenHmacMd5OfBothNonces() throws Exception {
        byte[] password = "secret".getBytes("US-ASCII"), clientNonce = bytes(0, 16), serverNonce = bytes(16, 16);
        KeyDeriver deriver = new KeyDeriver();
        byte[] keyHash = new byte[32], key = new byte[32];
        deriver.digest(password, keyHash, 0);
        deriver.deriveBlock(keyHash, clientNonce, key, 0);
        // The second block is written at offset 16, so the 32-byte key is the client-nonce HMAC
        // followed by the server-nonce HMAC.
        deriver.deriveBlock(keyHash, serverNonce, key, 16);

        byte[] md5 = MessageDigest.getInstance("MD5").digest(password);
        Mac hmac = Mac.getInstance("HmacMD5");
        hmac.init(new SecretKeySpec(md5, "HmacMD5"));
        byte[] expected = new byte[32];
        System.arraycopy(hmac.doFinal(clientNonce), 0, expected, 0, 16);
        System.arraycopy(hmac.doFinal(serverNonce), 0, expected, 16, 16);
        // Only the first 16 bytes of keyHash are compared, because MD5 yields 16 bytes and the
        // rest of the 32-byte buffer is not checked.
        assertArrayEquals(md5, java.util.Arrays.copyOf(keyHash, 16));
        assertArrayEquals(expected, key);
    }
}
