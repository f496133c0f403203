/*
 * The connection's byte cipher: AES with the 32-byte session key in CFB mode with 8-bit feedback and
 * the 16-byte IV, one byte out per byte in. One instance per direction (true = encrypt, the sending side).
 */
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public final class StreamCipher {
    private final org.bouncycastle.crypto.StreamCipher cfb;

    public StreamCipher(boolean encrypt, byte[] key, byte[] iv) {
        cfb = CFBBlockCipher.newInstance(AESEngine.newInstance(), 8);
        cfb.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
    }

    public byte transform(byte b) {
        return cfb.returnByte(b);
    }
}
