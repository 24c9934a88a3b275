import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

public class InflateStreamTest {
    @Test
    public void openReadsAnEntryOfTheResourceTableUpToItsLimit() throws Exception {
        Emulator.start();
        InflateStream entry = InflateStream.open(0x8001);
        assertEquals(5, entry.read());
        byte[] rest = new byte[8];
        assertEquals(2, entry.read(rest, 0, 8));
        assertArrayEquals(new byte[] { 6, 7 }, Arrays.copyOf(rest, 2));
        assertEquals(-1, entry.read());
        assertEquals(-1, entry.readInt());
        assertEquals(-1, entry.readLimitedByte());
    }

    @Test
    public void inflatesStoredFixedAndDynamicBlocks() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            text.append("line ").append(i % 37).append(i % 2 == 0 ? " even\n" : " odd\n");
        }
        byte[] plain = text.toString().getBytes("UTF-8");
        // a stored block, a short piece at a high level (fixed codes), then the rest (dynamic codes)
        Deflater deflater = new Deflater(Deflater.NO_COMPRESSION, true);
        byte[] packed = new byte[plain.length + 1024];
        deflater.setInput(plain, 0, 300);
        int size = deflater.deflate(packed, 0, packed.length, Deflater.SYNC_FLUSH);
        deflater.setLevel(Deflater.BEST_COMPRESSION);
        size += deflater.deflate(packed, size, packed.length - size, Deflater.SYNC_FLUSH);
        deflater.setInput(plain, 300, 60);
        size += deflater.deflate(packed, size, packed.length - size, Deflater.SYNC_FLUSH);
        deflater.setInput(plain, 360, plain.length - 360);
        deflater.finish();
        size += deflater.deflate(packed, size, packed.length - size);

        InflateStream stream = new InflateStream(0);
        stream.host = new B(0, 0);
        stream.setInput(packed, 0, size);
        byte[] out = new byte[plain.length];
        for (int n = 0; n < out.length;) {
            int read = stream.read(out, n, out.length - n);
            assertTrue(read > 0);
            n += read;
        }
        assertArrayEquals(plain, out);
    }

    @Test
    public void readsVarIntsOverAStream() throws IOException {
        InflateStream in = new InflateStream(new ByteArrayInputStream(
                new byte[] { (byte) 0x81, 0x05, 0x7f, 0x41, 1, (byte) 0x9f, 0x7f }));
        assertEquals(133, in.readInt());
        assertEquals(127, in.readShort());
        assertEquals('A', in.readChar());
        assertTrue(in.readBoolean());
        assertEquals(0xfff, in.readUnsignedShort());
        try {
            in.readByte();
            fail();
        } catch (java.io.EOFException e) {
        }
    }

    @Test
    public void hostFilledStreamIsServedToItsEnd() throws IOException {
        InflateStream stream = new InflateStream(0, 0);
        stream.host = new B(0, 0);
        stream.host.written.write(new byte[] { 1, 2, 3, 4, 5 });
        stream.host.inputEnded = true;
        assertEquals(1, stream.read());
        byte[] buf = new byte[10];
        assertEquals(4, stream.read(buf, 2, 10));
        assertArrayEquals(new byte[] { 0, 0, 2, 3, 4, 5 }, Arrays.copyOf(buf, 6));
        assertEquals(-1, stream.read(buf, 0, 10));

        InflateStream closed = new InflateStream(0, 0);
        closed.host = new B(0, 0);
        closed.finish(false);
        try {
            closed.read();
            fail();
        } catch (IOException e) {
        }
    }
}
