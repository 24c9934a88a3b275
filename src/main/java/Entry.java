/*
 * Holds one record whose field layout depends on kind, which the chosen constructor sets to 1, 2
 * or 3, or to -1 by default. readFrom fills the fields from a DataInput stream for that kind and
 * returns a position value. kind() maps the kind to another code, and rank() gives the value used
 * for ordering: length for kind 3 and offset for kind 2.
 */
import java.io.DataInput;
import java.io.IOException;

public final class Entry extends SortableEntry {
    public int kind;

    public int length;
    public byte mode;
    public int offset;
    public int[] offsets;
    public boolean flagLow;
    public boolean flagHigh;
    public int size;
    public byte group;

    public byte[] data;

    /**
     * Maps kind 3 to 2, 2 to 1 and 1 to 4; any other kind, including the default -1, gives 0.
     */
    public final byte kind() {
        switch (kind) {
            case 3:
                return 2;
            case 2:
                return 1;
            case 1:
                return 4;
        }
        return 0;
    }

    /**
     * Kinds other than 2 and 3 rank as -1.
     */
    public final int rank() {
        switch (kind) {
            case 3:
                return length;
            case 2:
                return offset;
        }
        return -1;
    }

    public Entry() {
        kind = -1;
        offset = -1;
    }

    public Entry(int offset) {
        kind = 1;
        group = 0;
        mode = 0;
    }

    public Entry(int offset, int size) {
        kind = 2;
        this.offset = -1;
        this.size = -1;
        length = -1;
    }

    public Entry(int offset, int len, int flags) {
        kind = 3;
        length = -1;
        mode = 0;
        group = 0;
    }

    public Entry(int offset, byte event, boolean flagHigh, byte mode, int resId) {
        kind = 3;
        this.length = offset;
        this.group = event;
        this.flagHigh = flagHigh;
        this.mode = mode;
        size = resId;
    }

    /**
     * Reads the body for the current kind and adds baseOffset to the first stored position, so
     * positions read from the stream become absolute.
     */
    public final int readFrom(DataInput in, int baseOffset) throws IOException {
        switch(kind) {
            case 3:
                // Kind 3 reads an int position, a flags byte and an int size. For example, flags
                // 0x25 give group 5, flagHigh true because bit 3 is clear, and mode 2.
                length = in.readInt() + baseOffset;
                int flags = in.readUnsignedByte();
                group = (byte)(flags & 7);
                flagHigh = (flags & 8) == 0;
                mode = (byte)((flags & 112) >> 4);
                size = in.readInt();
                return length;
            case 2:
                offset = in.readInt() + baseOffset;
                size = in.readUnsignedShort();
                length = in.readUnsignedShort();
                // The buffer takes the larger of the two shorts, so size 10 with length 16 reads
                // 16 bytes.
                data = new byte[ size > length ? size : length];
                in.readFully(data);
                return offset;
            case 1:
                // As with kind 3, a clear flag bit yields true.
                int bits = in.readUnsignedByte();
                mode = (byte)(bits & 7);
                flagLow = (bits & 8) == 0;
                group = (byte)((bits & 112) >> 4);
                flagHigh = (bits & 128) == 0;
                offset = in.readInt();
                // Offsets are delta coded: the first is relative to baseOffset and each later one
                // to its predecessor, so base 100 with deltas 5 and 3 gives 105 and 108. The count
                // must be at least one, because offsets[0] is always stored.
                int count = in.readShort();
                offsets = new int[count];
                offsets[0] = in.readInt() + baseOffset;
                for (int i = 1; i < offsets.length; i++) {
                    offsets[i] = in.readInt() + offsets[i - 1];
                }
                return offsets[0];
            default:
                // Any other kind reads an int offset and four raw bytes and returns 0.
                offset = in.readInt();
                data = new byte[4];
                in.readFully(data);
                return 0;
        }
    }
}
