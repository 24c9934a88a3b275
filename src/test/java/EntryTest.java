/*
 * Reads four Entry objects, each built with a different constructor, one after another from a
 * single byte stream. It then checks the fields each one read, the value each readFrom returns for
 * a base of 100, and the order compareTo puts them in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EntryTest {
    private final Entry resource = new Entry(0, 0, 0), block = new Entry(0, 0), table = new Entry(0), plain = new Entry();

    /**
     * The parts are laid out back to back, so each readFrom has to consume exactly its own bytes
     * or the next entry reads from the wrong place.
     */
    private void readAll() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(10);
        out.writeByte(0x5b);
        out.writeInt(7);
        out.writeInt(20);
        out.writeShort(2);
        out.writeShort(3);
        out.write(new byte[] { 1, 2, 3 });
        out.writeByte(0x9a);
        out.writeInt(99);
        out.writeShort(3);
        out.writeInt(5);
        out.writeInt(2);
        out.writeInt(4);
        out.writeInt(42);
        out.write(new byte[] { 4, 3, 2, 1 });
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(110, resource.readFrom(in, 100));
        assertEquals(120, block.readFrom(in, 100));
        assertEquals(105, table.readFrom(in, 100));
        // Unlike the other three entries, the plain entry returns 0 for the same base.
        assertEquals(0, plain.readFrom(in, 100));
    }

    @Test
    public void readsEachKind() throws IOException {
        readAll();
        assertEquals(3, resource.group);
        assertFalse(resource.flagHigh);
        assertEquals(5, resource.mode);
        assertEquals(7, resource.size);
        assertEquals(2, block.size);
        assertArrayEquals(new byte[] { 1, 2, 3 }, block.data);
        assertEquals(2, table.mode);
        assertEquals(1, table.group);
        assertEquals(99, table.offset);
        // The expected offsets start at 105, the value table.readFrom returned, and then step by 2
        // and by 4.
        assertArrayEquals(new int[] { 105, 107, 111 }, table.offsets);
        assertEquals(42, plain.offset);
        assertArrayEquals(new byte[] { 4, 3, 2, 1 }, plain.data);
    }

    @Test
    public void sortsByRankThenKind() throws IOException {
        readAll();
        List<Entry> entries = new ArrayList<Entry>(List.of(block, resource, table, plain));
        // compareTo is the only ordering used; the expected list puts the plain entry first and
        // the block entry last.
        entries.sort((a, b) -> a.compareTo(b));
        assertEquals(List.of(plain, table, resource, block), entries);
    }
}
