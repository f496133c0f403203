/*
 * Wraps an input stream and runs each byte read from it through StreamCipher.transform, one byte
 * per read call, so the caller receives the data transformed in stream order. Mark and reset are
 * refused, and available reports the source's count unchanged.
 */
import java.io.IOException;
import java.io.InputStream;

public final class CipherInputStream extends InputStream {

    private InputStream source;
    private StreamCipher decoder;

    public CipherInputStream(InputStream source, StreamCipher decoder) {
        this.source = source;
        this.decoder = decoder;
    }

    public final int read() throws IOException {
        int b = source.read();
        if (b == -1) {
            return -1;
        }
        // Masking with 255 returns the transformed byte as 0 to 255, so a result byte of -1 is not
        // mistaken for end of stream.
        return decoder.transform((byte) b) & 255;
    }

    /**
     * Skips by reading, so every skipped byte still passes through decoder.transform in order.
     */
    public final long skip(long count) throws IOException {
        long skipped = 0L;
        while (skipped < count) {
            if (read() == -1) {
                return skipped;
            }
            skipped++;
        }
        return count;
    }

    public final void reset() throws IOException {
        throw new IOException("Mark not supported");
    }

    public final boolean markSupported() {
        return false;
    }

    public final int available() throws IOException {
        return source.available();
    }
}
