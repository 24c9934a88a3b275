/*
 * Checks InflateStream in four uses: reading a resource-table entry up to its limit, inflating raw
 * deflate data from a byte array, decoding variable-length numbers from an InputStream, and
 * reading bytes a Host serves until inputEnded. The deflate data comes from java.util.zip.Deflater
 * in raw mode plus one hand-built dynamic block, so each decoding path is compared against known
 * plain bytes.
 */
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
        // The emulator must be running because opening an entry goes through Host's record store
        // and jar resources.
        Emulator.start();
        InflateStream entry = InflateStream.open(0x8001);
        assertEquals(5, entry.read());
        byte[] rest = new byte[8];
        assertEquals(2, entry.read(rest, 0, 8));
        assertArrayEquals(new byte[] { 6, 7 }, Arrays.copyOf(rest, 2));
        // Once the limit is reached, single-byte, int and limited-byte reads all report -1 rather
        // than throwing.
        assertEquals(-1, entry.read());
        assertEquals(-1, entry.readInt());
        assertEquals(-1, entry.readLimitedByte());

        InflateStream skipped = InflateStream.open(0);
        assertEquals(2, skipped.skipInput(2));
        assertEquals(2, skipped.read(rest, 0, 8));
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
        // This call gives no new input; the new level takes effect here, before the 60-byte piece
        // is added.
        size += deflater.deflate(packed, size, packed.length - size, Deflater.SYNC_FLUSH);
        deflater.setInput(plain, 300, 60);
        size += deflater.deflate(packed, size, packed.length - size, Deflater.SYNC_FLUSH);
        deflater.setInput(plain, 360, plain.length - 360);
        deflater.finish();
        size += deflater.deflate(packed, size, packed.length - size);

        InflateStream stream = inflating(packed, size);
        byte[] out = new byte[plain.length];
        // read may return fewer bytes than asked, so the loop keeps reading until the buffer is
        // full and fails on any count that isn't positive.
        for (int n = 0; n < out.length;) {
            int read = stream.read(out, n, out.length - n);
            assertTrue(read > 0);
            n += read;
        }
        assertArrayEquals(plain, out);
        assertEquals(-1, stream.read(out, 0, 1));

        // a final stored block read up to its last byte
        Deflater stored = new Deflater(Deflater.NO_COMPRESSION, true);
        stored.setInput(plain, 0, 100);
        stored.finish();
        // packed is reused here; deflate returns the number of bytes it wrote into it.
        stream = inflating(packed, stored.deflate(packed));
        assertEquals(100, stream.read(out, 0, 100));
        assertEquals(-1, stream.read(out, 0, 1));

        // a dynamic block for "AAA" as (value, bit count) pairs, low bit first: header, the
        // code-length code (18: 0, 1: 10, 17: 11), 65 zeros, 1 for 'A', 190 zeros, 1 for the end,
        // then 17 for three zeros that run from code 257 into both distance codes; then "AAA" and
        // the end, all four in the last byte, read one at a time
        int[] bits = { 1, 1, 2, 2, 1, 5, 1, 5, 14, 4, 0, 3, 2, 3, 1, 3, 0, 42, 2, 3,
                0, 1, 54, 7, 1, 2, 0, 1, 127, 7, 0, 1, 41, 7, 1, 2, 3, 2, 0, 3, 0, 3, 1, 1 };
        Arrays.fill(packed, (byte) 0);
        // Each pair writes the low bits of its value, as many as its count says. Bit n goes into
        // byte n>>3 at position n&7, the low-first order that deflate uses.
        for (int i = 0, n = 0; i < bits.length; i += 2) {
            for (int b = 0; b < bits[i + 1]; b++, n++) {
                packed[n >> 3] |= ((bits[i] >> b) & 1) << (n & 7);
            }
        }
        // Only the 14 bytes that hold those bits are handed in.
        stream = inflating(packed, 14);
        for (int i = 0; i < 3; i++) {
            assertEquals('A', stream.read());
        }
        assertEquals(-1, stream.read());
    }

    private static InflateStream inflating(byte[] packed, int size) {
        // Each stream gets a fresh Host made with the two-int constructor, which sets no screen;
        // its input is the given array.
        InflateStream stream = new InflateStream(0);
        stream.host = new Host(0, 0);
        stream.setInput(packed, 0, size);
        return stream;
    }

    @Test
    public void readsVarIntsOverAStream() throws IOException {
        InflateStream in = new InflateStream(new ByteArrayInputStream(
                new byte[] { (byte) 0x81, 0x05, 0x7f, 0x41, 1, (byte) 0x9f, 0x7f }));
        // The expected values fit seven-bit groups, high group first, where a set high bit means
        // more bytes follow. 0x81 then 0x05 gives 1 * 128 + 5 = 133, and 0x9f then 0x7f gives 31 *
        // 128 + 127 = 0xfff.
        assertEquals(133, in.readInt());
        assertEquals(127, in.readShort());
        assertEquals('A', in.readChar());
        assertTrue(in.readBoolean());
        assertEquals(0xfff, in.readUnsignedShort());
        try {
            // All seven bytes have been consumed, so one more read must end in EOFException.
            in.readByte();
            fail();
        } catch (java.io.EOFException e) {
        }
    }

    @Test
    public void hostFilledStreamIsServedToItsEnd() throws IOException {
        InflateStream stream = new InflateStream(0, 0);
        stream.host = new Host(0, 0);
        stream.host.written.write(new byte[] { 1, 2, 3, 4, 5 });
        stream.host.inputEnded = true;
        // Host.serve copies at most the requested count out of written and shifts the rest down.
        // With written empty and inputEnded set, it marks the stream at its end, so the third read
        // returns -1.
        assertEquals(1, stream.read());
        byte[] buf = new byte[10];
        assertEquals(4, stream.read(buf, 2, 10));
        // The four bytes land from index 2 onward, and the two bytes before them stay zero.
        assertArrayEquals(new byte[] { 0, 0, 2, 3, 4, 5 }, Arrays.copyOf(buf, 6));
        assertEquals(-1, stream.read(buf, 0, 10));

        InflateStream closed = new InflateStream(0, 0);
        closed.host = new Host(0, 0);
        // A stream finished before any read rejects reads with IOException instead of returning
        // -1.
        closed.finish(false);
        try {
            closed.read();
            fail();
        } catch (IOException e) {
        }
    }
}
