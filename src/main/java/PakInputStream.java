/*
 * Exposes one named entry of a PAK archive as an InputStream limited to that entry's bytes. The
 * constructor checks for version 1 and reads every directory record: a UTF name, then an offset
 * and a size as longs. It keeps the first record whose name matches and skips forward to the
 * entry. The read, skip and available methods clamp to the bytes remaining; mark and reset are not
 * supported.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PakInputStream extends InputStream
{
    private DataInputStream source;
    private long entryOffset;
    private long remaining;
    
    public PakInputStream(final InputStream inputStream, final String entryName) throws IOException {
        this.source = new DataInputStream(inputStream);
        final int version;
        if ((version = this.source.readInt()) != 1) {
            throw new IOException("Invalid PAK version");
        }
        final int entryCount = this.source.readInt();
        int i = 0;
        boolean found = false;
        // The whole directory is read even after a match, so the offset counts from the byte just
        // after the directory, not from the file start.
        while (i < entryCount) {
            final String name = this.source.readUTF();
            final long offset = this.source.readLong();
            final long size = this.source.readLong();
            boolean nowFound = found;
            if (!found) {
                nowFound = found;
                if (name.equals(entryName)) {
                    this.entryOffset = offset;
                    this.remaining = size;
                    nowFound = true;
                }
            }
            ++i;
            found = nowFound;
        }
        if (!found) {
            throw new IOException(new StringBuffer().append("Entry '").append(entryName).append("' not found in PAK file").toString());
        }
        long left = this.entryOffset;
        // skip may return zero before the end, so one byte is read instead to keep making
        // progress; at end of stream readByte throws EOFException.
        while (left > 0L) {
            final long skipped = this.source.skip(left);
            if (skipped > 0L) {
                left -= skipped;
            }
            else {
                this.source.readByte();
                --left;
            }
        }
    }
    
    public final int read() throws IOException {
        if (this.remaining == 0L) {
            return -1;
        }
        --this.remaining;
        return this.source.read();
    }
    
    @Override
    public final int read(final byte[] array) throws IOException {
        return this.read(array, 0, array.length);
    }
    
    @Override
    public final int read(final byte[] array, final int offset, final int length) throws IOException {
        if (this.remaining == 0L && length > 0) {
            return -1;
        }
        // A request larger than what is left is cut to remaining; with 10 left and a 64-byte
        // array, at most 10 bytes are read.
        final int minimum = (int)Math.min(length, this.remaining);
        final int read = this.source.read(array, offset, minimum);
        if (read != -1) {
            this.remaining -= read;
        }
        return read;
    }
    
    public final long skip(final long count) throws IOException {
        final long skipped = this.source.skip(Math.min(count, this.remaining));
        this.remaining -= skipped;
        return skipped;
    }
    
    /**
     * Reports the smaller of what the source has available and what the entry still holds.
     */
    public final int available() throws IOException {
        final long available = this.source.available();
        if (available > this.remaining) {
            return (int)this.remaining;
        }
        return (int)available;
    }
    
    public final void close() throws IOException {
        this.source.close();
    }
    
    public final void mark(final int readLimit) {
    }
    
    public final void reset() throws IOException {
        throw new IOException("Mark not supported");
    }
    
    public final boolean markSupported() {
        return false;
    }
}
