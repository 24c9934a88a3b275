/*
 * Checks that a stored resource patch becomes the resource table Host serves, that
 * InflateStream.open(0) reads its payload, and that dropping it restores the shipped table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PatchStreamTest {
    private static void store(int value) throws Exception {
        PatchStream patch = PatchStream.create(10, "resource.patch");
        patch.writeShort(0);
        patch.writeShort(1);
        patch.writeInt(1);
        patch.writeByte(value);
        patch.close();
    }

    @Test
    public void storedResourcePatchIsServedUntilDropped() throws Exception {
        Emulator.start();
        byte[] shipped = Host.getResourceTable();
        store(8);
        // The second store replaces the first, so the table ends in 9, not 8.
        store(9);
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 0, 1, 9 }, Host.getResourceTable());
        assertEquals(9, InflateStream.open(0).read());
        Host.dropResourcePatch();
        assertArrayEquals(shipped, Host.getResourceTable());
    }
}
