/*
 * Buffers written bytes in memory through a DataOutputStream. On close, the whole buffer is stored
 * as one record in Host.records, with the store and record names derived from type and name.
 * Instances come only from create, and nothing is written to storage before close.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class PatchStream extends OutputStream {
    private int type;
    private String name;
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;

    public void flush() throws IOException {
        out.flush();
    }

    public void writeShort(int v) throws IOException {
        out.writeShort(v);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void write(byte[] b) throws IOException {
        out.write(b);
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    public void writeByte(int v) throws IOException {
        out.writeByte(v);
    }

    public void writeInt(int v) throws IOException {
        out.writeInt(v);
    }

    public void writeLong(long v) throws IOException {
        out.writeLong(v);
    }

    /**
     * Releases the streams and clears the fields whether or not the record write succeeded, so an
     * instance cannot be reused after close.
     */
    public void close() throws IOException {
        try {
            String rms = Host.storeName(type);
            name = Host.recordName(type, name);
            byte[] data = buffer.toByteArray();
            Host.records.writeRecord(rms, name, data, 0, data.length);
        } finally {
            out.close();
            buffer.close();
            out = null;
            buffer = null;
            name = null;
            type = 0;
        }
    }

    private PatchStream() {}

    /**
     * type selects the record store and, together with name, the record name used at close.
     */
    public static PatchStream create(int type, String name) throws IOException {
        PatchStream instance = new PatchStream();
        instance.buffer = new ByteArrayOutputStream();
        instance.out = new DataOutputStream(instance.buffer);
        instance.name = name;
        instance.type = type;
        return instance;
    }
}
