/*
 * Serves as a DataInput and InputStream whose behaviour depends on the constructor's mode. Mode 2
 * reads 7-bit variable-length integers from a wrapped stream. Mode 0 reads one entry of the host's
 * resource table, with pos counting consumed bytes against the entry length in state. Mode -1
 * inflates DEFLATE data supplied through setInput into a circular window, waiting on the host when
 * input runs out. Mode 1 passes each read to the host and polls until the host clears codeLens.
 * Fields such as pos, state and codeLens mean different things in each mode.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class InflateStream extends InputStream implements DataInput {
	private static final int MAX_BUF_SIZE = 32768;
	public static int[] lengthBase = new int[29];
	public static int[] distBase = new int[30];

	public Host host;
	public InputStream source;
	public DataInputStream dataIn;

	public byte[] inBuf;
	public int inPos;
	public int inEnd;
	public int bytesRead;
	public int bitBuf;
	public int bitCount;

	public byte[] window;
	public int pos;
	public int outPos;
	public int outEnd;
	public int matchPos;
	public int copyLen;

	public int state;
	public int lastBlock;
	public boolean flagOne;

	public short[] litLenTree;
	public short[] distTree;
	public byte[] codeLens;
	// 2: wraps source, 1: filled by the host, -1: inflates into window, 0: reads dataIn
	public int mode;
	public boolean flagTwo;
	public boolean eof;
	public boolean closed;

	/**
	 * Big-endian groups of 7 bits, where a set high bit means another byte follows; bytes 0x81
	 * 0x05 give (1 << 7) | 5 = 133.
	 */
	private int readVarInt() throws IOException {
		int result = 0;
		int b;
		do {
			b = readOrThrow();
			result = (result << 7) | (b & 127);
		} while ((b & 128) != 0);
		return result;
	}

	public final boolean readBoolean() throws IOException {
		return readOrThrow() != 0;
	}

	public final char readChar() throws IOException {
		return (char) readVarInt();
	}

	/**
	 * Returns -1 instead of reading when fewer than two bytes remain in the entry.
	 */
	public final int readLimitedShort() throws IOException {
		if (pos + 2 > state)
			return -1;
		pos += 2;
		return dataIn.readShort();
	}

	public final int readLimitedByte() throws IOException {
		if (pos == state)
			return -1;
		pos++;
		return dataIn.readByte();
	}

	private int readOrThrow() throws IOException {
		int i;
		if ((i = source.read()) == -1)
			throw new EOFException();
		else
			return i;
	}

	/**
	 * A single read call must deliver all len bytes, otherwise EOFException is thrown.
	 */
	public final void readFully(byte[] buf, int off, int len)
			throws IOException {
		if (source.read(buf, off, len) < len)
			throw new EOFException();
	}

	public final int readInt() throws IOException {
		if (mode != 2) {
			if (pos + 4 > state)
				return -1;
			pos += 4;
			return dataIn.readInt();
		} else
			return readVarInt();
	}

	public final long readLong() {
		if (mode != 2) {
			if (pos + 8 > state)
				return -1L;
			else {
				pos += 8;
				try {
					return dataIn.readLong();
				} catch (IOException e) {
					throw InflateStream.<RuntimeException>sneakyThrow(e);
				}
			}
		} else
			return -1L;
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}

	public final String readUTF() {
		return null;
	}

	public final String readLine() {
		return null;
	}

	public final float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public final double readDouble() {
		return Double.longBitsToDouble(readLong());
	}

	public final int skipBytes(int n) throws IOException {
		return (int) skip(n);
	}

	public final void readFully(byte[] buf) throws IOException {
		if (source.read(buf) < buf.length)
			throw new EOFException();
	}

	public final int readUnsignedByte() throws IOException {
		return readOrThrow();
	}

	public final int readUnsignedShort() throws IOException {
		return readVarInt();
	}

	public final short readShort() throws IOException {
		return (short) readVarInt();
	}

	public final byte readByte() throws IOException {
		return (byte) readOrThrow();
	}

	/**
	 * Clamps n to the bytes left in the entry, so the skip never crosses into the next entry's
	 * data.
	 */
	public final int skipInput(int n) throws IOException {
		n = Math.min(n, state - pos);
		Host.skipFully(dataIn, n);
		pos += n;
		return n;
	}

	/**
	 * Skips the table header, then reads the entry count c and a run of c size ints, each counted
	 * with its own 4 bytes. With c = 3, descriptor = 1 and a first size of 10, dataStart = 8 + 6 =
	 * 14, which covers the one unread size int and the 10 bytes of entry 0.
	 */
	public static InflateStream open(int descriptor) throws IOException {
		InflateStream stream = new InflateStream();
		descriptor &= 0x7fff;
		stream.dataIn = new DataInputStream(new ByteArrayInputStream(
				Host.getResourceTable()));
		Host.skipFully(stream.dataIn, stream.dataIn.readShort());
		int dataStart = (stream.dataIn.readShort() << 2) - 4;
		for (int i = 0; i < descriptor; i++)
			dataStart += stream.dataIn.readInt() - 4;
		stream.state = stream.dataIn.readInt();
		Host.skipFully(stream.dataIn, dataStart);
		return stream;
	}

	public InflateStream() {
	}

	/**
	 * State 6 matches no case in read, so the first read call goes straight to parsing a block
	 * header. pos holds the window size, where matches and output wrap. The shared length and
	 * distance tables are filled once, detected by distBase[0] still being 0.
	 */
	public InflateStream(byte[] buf) {
		mode = -1;
		state = 6;
		litLenTree = new short[574];
		distTree = new short[62];
		codeLens = new byte[288];
		window = buf;
		pos = buf.length;
		if (distBase[0] == 0) {
			distBase[0] = 1;
			distBase[1] = 2;
			for (int i = 1; i < 29; i++)
				distBase[i + 1] = (1 << (i >> 1)) + (1 << (i - 1 >> 1)) + 1;

			for (int j = 3, k = 0; k < 28; k++) {
				lengthBase[k] = j;
				// Lengths rise by 1 for the first eight codes, then by 2, 4 and so on every four
				// codes; lengthBase[8] = 11.
				j += (k < 8) ? 1 : 1 << (k - 4 >> 2);
			}
			lengthBase[28] = 258;
		}
	}

	public InflateStream(InputStream in) {
		mode = 2;
		source = in;
	}

	/**
	 * Both arguments are ignored, and the one-byte inBuf serves single-byte read calls.
	 */
	public InflateStream(int n, int flags) {
		mode = 1;
		inBuf = new byte[1];
	}

	/**
	 * size is ignored; the 32 KB window matches the largest DEFLATE match distance.
	 */
	public InflateStream(int size) {
		this(new byte[MAX_BUF_SIZE]);
	}

	/**
	 * Bits come least-significant first from each byte, as DEFLATE requires.
	 */
	private int readBits(int nbits) throws IOException {
		int result = 0;
		for (int i = 0; i < nbits; i++) {
			if (bitCount == 0) {
				bitBuf = nextInputByte();
				bitCount = 8;
			}
			result |= (bitBuf & 1) << i;
			bitBuf >>>= 1;
			bitCount--;
		}
		return result;
	}

	/**
	 * Blocks in host.waitForInput until setInput provides bytes. bytesRead counts bytes consumed
	 * during the current read call.
	 */
	private int nextInputByte() throws IOException {
		while (inPos >= inEnd)
			host.waitForInput(true);
		bytesRead++;
		return inBuf[inPos++] & 0xff;
	}

	/**
	 * Entries of the tree come in pairs of child slots. A non-negative entry indexes the next
	 * pair, and a leaf has its high bit set, which makes the short negative and ends the loop.
	 */
	private int decodeSymbol(short[] tree) throws IOException {
		int idx = 0;
		while (idx >= 0) {
			if (bitCount == 0) {
				bitBuf = nextInputByte();
				bitCount = 8;
			}
			idx = tree[idx + (bitBuf & 1)];
			bitBuf >>>= 1;
			bitCount--;
		}
		return idx & 0xFFF;
	}

	/**
	 * Canonical Huffman: codes go out by increasing length and then by symbol order, and the code
	 * shifts left once per length. Slots 0 and 1 hold the root's children, and new pairs are
	 * allocated from 2 onward. Symbols with length 0 get no code.
	 */
	private static void buildTree(byte[] codeLengths, int numCodes,
			short[] outTree) {
		for (int i = 0; i < outTree.length; i++)
			outTree[i] = 0;

		short next = 2;
		int code = 0;
		for (int bits = 1; bits <= 16; bits++) {
			for (short sym = 0; sym < numCodes; sym++) {
				if (codeLengths[sym] != bits)
					continue;
				int node = 0;
				for (int bit = bits - 1; bit >= 0; bit--) {
					// A set bit selects the second slot of the pair.
					if ((code & (1 << bit)) != 0)
						node++;
					if (bit == 0) {
						outTree[node] = (short) (sym | 0x8000);
						break;
					}
					if (outTree[node] == 0) {
						outTree[node] = next;
						node = next;
						next += 2;
					} else {
						node = outTree[node];
					}
				}
				code++;
			}
			code <<= 1;
		}
	}

	/**
	 * Symbol 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros, and 18 writes
	 * 11 to 138 zeros. For example, 18 with extra bits 5 writes 16 zeros.
	 */
	private byte[] readCodeLengths(short[] decoder, int count)
			throws IOException {
		byte[] out = new byte[count];
		int pos = 0;
		while (pos < count) {
			int sym;
			if ((sym = decodeSymbol(decoder)) < 16) {
				out[pos++] = (byte) sym;
			} else {
				int repeatExtra = sym == 18 ? 7 : sym - 14;
				int repeatCount = readBits(repeatExtra) + 3;
				if (sym == 18)
					repeatCount += 8;
				byte prev = sym > 16 ? 0 : out[pos - 1];
				while (repeatCount-- > 0)
					out[pos++] = prev;
			}
		}
		return out;
	}

	/**
	 * Copies byte by byte so a match longer than its distance repeats fresh output. Returns true
	 * once the requested range is full, leaving the rest of copyLen for the next call.
	 */
	private boolean copyMatch() {
		while (copyLen-- > 0) {
			window[outPos++] = window[matchPos++];
			if (matchPos == pos)
				matchPos = 0;
			if (outEnd == outPos)
				return true;
		}
		return false;
	}

	/**
	 * Finishes a pending match first. Returns true when output is full and false at end-of-block
	 * symbol 256.
	 */
	private boolean decodeBlock() throws IOException {
		if (copyLen > 0 && copyMatch())
			return true;
		int sym;
		while ((sym = decodeSymbol(litLenTree)) != 0x100) {
			if (sym > 0x100) {
				int idx = sym - 257;
				copyLen = lengthBase[idx];
				// Length codes from index 8 carry extra bits, and index 28 is a fixed 258; index 8
				// reads 1 bit, giving 11 or 12.
				if (idx > 7 && idx != 28)
					copyLen += readBits((idx >> 2) - 1);
				int distSym = decodeSymbol(distTree);
				int dist = distBase[distSym];
				// distSym 5 reads 1 extra bit on base 7, giving distance 7 or 8.
				if (distSym > 3)
					dist += readBits((distSym >> 1) - 1);
				matchPos = outPos - dist;
				// Negative positions wrap to the end of the circular window.
				if (matchPos < 0)
					matchPos += pos;
				if (copyMatch())
					return true;
			} else {
				window[outPos++] = (byte) sym;
			}
			if (outEnd == outPos)
				return true;
		}
		return false;
	}

	public final boolean isHostReady() {
		return host.engineReady;
	}

	public final void setInput(byte[] inputBuffer, int offset, int limit) {
		inBuf = inputBuffer;
		inPos = offset;
		inEnd = offset + limit;
	}

	public final void finish(boolean flushFirst) throws IOException {
		closed = true;
		if (flushFirst)
			close();
	}

	public final int read() throws IOException {
		if (mode != 2) {
			if (mode != 1) {
				if (mode != -1) {
					int res;
					if ((res = dataIn.read()) == -1)
						return -1;
					else {
						pos++;
						return res;
					}
				}
				return read(null, 0, 1) < 1 ? -1 : window[outPos - 1] & 0xff;
			} else {
				return read(inBuf, 0, 1) == -1 ? -1 : inBuf[0] & 0xff;
			}
		} else
			return source.read();
	}

	public final int read(byte[] buf, int off, int len)
			throws IOException {
		if (mode != 2) {
			if (mode != 1) {
				if (mode != -1) {
					if (pos == state && len > 0)
						return -1;
					int nread = dataIn.read(buf, off, Math.min(len, state
							- pos));
					pos += nread;
					return nread;
				}
				// Output is written straight into the window at outPos and limited to the space
				// before its end, so one call never wraps; it is copied to buf afterwards.
				bytesRead = 0;
				if (outPos == pos)
					outPos = 0;
				int available = pos - outPos;
				int maxToWrite = len < available ? len : available;
				outEnd = outPos + maxToWrite;
				int startPos = outPos;
				inflate: do {
					// Stopping on empty input with no buffered bits avoids blocking; any state
					// that is partly decoded resumes on the next call.
					if (outEnd == outPos || inPos >= inEnd && bitCount == 0)
						break;
					switch (state) {
					default:
						break;

					// Stored block: drops leftover bits to reach a byte boundary, then reads
					// little-endian LEN and discards NLEN.
					case 0:
						bitCount = 0;
						copyLen = readBits(16);
						readBits(16);
						state = 3;
						// fall through

					case 3:
						while (copyLen > 0) {
							copyLen--;
							window[outPos++] = (byte) nextInputByte();
							if (outEnd == outPos) {
								if (copyLen == 0 && lastBlock == 1)
									state = 7;
								break inflate;
							}
						}
						break;

					// Fixed-code lengths are 8, 9, 7 and 8 for literal and length symbols, and 5
					// for every distance code.
					case 1:
						int k;
						for (k = 0; k < 144; k++)
							codeLens[k] = 8;

						for (; k < 256; k++)
							codeLens[k] = 9;

						for (; k < 280; k++)
							codeLens[k] = 7;

						for (; k < 288; k++)
							codeLens[k] = 8;

						buildTree(codeLens, 288, litLenTree);
						for (k = 0; k < 32; k++)
							codeLens[k] = 5;

						buildTree(codeLens, 32, distTree);
						state = 4;
						// fall through

					case 4:
						if (decodeBlock())
							break inflate;
						break;

					// Reads HLIT, HDIST and HCLEN. The index mapping yields the order 16, 17, 18,
					// 0, 8, 7, 9, 6 and so on, and lengths not sent stay 0.
					case 2:
						int nlit = readBits(5) + 257;
						int ndist = readBits(5) + 1;
						int ncode = readBits(4) + 4;
						for (k = 0; k < 19; k++) {
							int idx;
							if (k < 3)
								idx = k + 16;
							else if (k == 3)
								idx = 0;
							else if ((k & 1) == 1)
								idx = 7 - (k - 5 >>> 1);
							else
								idx = 8 + (k - 4 >>> 1);
							codeLens[idx] = k < ncode ? (byte) readBits(3)
									: (byte) 0;
						}

						short[] treeCode = new short[36];
						buildTree(codeLens, 19, treeCode);
						byte[] lens = readCodeLengths(treeCode, nlit + ndist);
						buildTree(lens, nlit, litLenTree);
						// Distance lengths follow the literal lengths and are moved to the front
						// so buildTree indexes them from 0.
						System.arraycopy(lens, nlit, lens, 0, ndist);
						buildTree(lens, ndist, distTree);
						state = 5;
						// fall through

					case 5:
						if (decodeBlock())
							break inflate;
						break;

					case 7:
						return -1;
					}
					// After the final block, state 7 makes every later call return -1.
					if (lastBlock == 1) {
						state = 7;
						break;
					}
					// Reads the 3-bit header BFINAL then BTYPE, which becomes the next state.
					lastBlock = readBits(1);
					state = readBits(2);
				} while (true);
				if (buf != null)
					System.arraycopy(window, startPos, buf, off, outPos
							- startPos);
				// -1 is returned only after the end and only when this call produced nothing.
				return state == 7 && outPos == startPos ? -1 : outPos - startPos;
			}
			// Posts the request through the fields: the offset in inEnd, the length in inPos and
			// the buffer in codeLens. After service, inPos is returned as the byte count, and a
			// count of 0 starts a new request.
			inEnd = off;
			inPos = len;
			codeLens = buf;
			Host.request(this);
			// the host clears codeLens once it has served the request
			while (true) {
				// Closing while a request is still pending makes the read fail.
				if (closed && codeLens != null)
					throw new IOException();
				if (codeLens == null) {
					if (eof) {
						host.notifyEvent(bitCount, 7);
						return -1;
					}
					if (inPos == 0)
						return read(buf, off, len);
					return inPos;
				}
				host.serve(this);
				Host.waitOn(this, 1000);
			}
		} else
			return super.read(buf, off, len);
	}

	public final void resetHost() {
		host.clearInput();
	}

	public final void close() throws IOException {
		if (mode != 2) {
			if (mode != 1) {
				if (mode != -1) {
					dataIn.close();
					dataIn = null;
				} else {
					super.close();
				}
			} else {
				// Mode 1 close sends event 6 to the host with bitCount.
				host.notifyEvent(bitCount, 6);
			}
		} else
			super.close();
	}

	public final void dispose() throws IOException {
		close();
		// Sets a value that getFlags includes in its result.
		bitBuf = 32;
		Host.disposed(true);
	}

	public final int getFlags() {
		int flags = 0;
		// bitBuf's bits are passed through, with 0x10 added when Host.f_3 is set.
		flags |= bitBuf;
		if (Host.f_3)
			flags |= 0x10;
		return flags;
	}
}
