/*
 * Byte array output stream that exposes its backing array and lets callers set the count of valid
 * bytes directly.
 */
import java.io.ByteArrayOutputStream;

public final class BufferStream extends ByteArrayOutputStream {

    public BufferStream() {
    }

    public BufferStream(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return buf;
    }

    public final void setCount(int count) {
        this.count = count;
    }
}
