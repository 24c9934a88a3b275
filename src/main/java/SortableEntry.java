/*
 * Orders entries by rank, then by kind when ranks tie, using subtraction; subclasses supply both
 * keys and read themselves from DataInput.
 */
import java.io.DataInput;
import java.io.IOException;

public abstract class SortableEntry {
	public abstract byte kind();

	public abstract int rank();

	public final int compareTo(Object obj) {
		int rankDiff;
		if ((rankDiff = rank() - ((SortableEntry) obj).rank()) == 0)
			return kind() - ((SortableEntry) obj).kind();
		else
			return rankDiff;
	}

	public abstract int readFrom(DataInput in, int length) throws IOException;
}
