/*
 * Inflates a gzip stream one byte per read call by keeping all decoder state in fields, so each
 * call resumes where the last one stopped. read first drains a pending back-reference copy, then a
 * stored block, then decodes symbols from the open Huffman block. Only when all three are empty
 * does it read the next block header, with the gzip header before the first. Every output byte
 * passes through put, which records it in the window that later copies read from. Input comes
 * through bits and needByte, which count limit down.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads gzip data (RFC 1952, deflate of RFC 1951) from another stream and gives the inflated
 * bytes. It takes at most limit bytes from the stream below, so a compressed part can be read
 * out of a longer stream; the stream ends after the last deflate block (the 8 trailer bytes are
 * left unread).
 */
public final class ByteReader extends InputStream {
    // How many more bytes may be taken from the stream below.
    public int limit = Integer.MAX_VALUE;
    private final InputStream in;

    /**
     * Indexed by length symbol minus 257: symbol 265 gives index 8, which is base 11 plus one
     * extra bit, so a length of 11 or 12.
     */
    private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * Indexed by distance symbol: symbol 4 gives base 5 plus one extra bit, so a distance of 5 or
     * 6.
     */
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * The order in which a dynamic block lists the 3-bit lengths of its code-length code.
     */
    private static final int[] CODE_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    // The last 32 KB of output, for back references.
    private final byte[] window = new byte[32768];
    /**
     * Counts every byte put out. Masking with 32767 keeps the slot in range even once the count
     * wraps past the int range.
     */
    private int windowPos = 0;
    /**
     * Holds input bits not yet used, lowest first as deflate packs them. bitCount says how many
     * are valid, and between calls it stays below 8.
     */
    private int bitBuffer = 0;
    private int bitCount = 0;
    /**
     * These flags and counters let read return after each byte and continue the same block on the
     * next call.
     */
    private boolean started = false;
    private boolean lastBlock = false;
    private boolean finished = false;
    private boolean inBlock = false;
    private int storedLeft = 0;
    private int copyLength = 0;
    private int copyDistance = 0;
    // Canonical Huffman tables: code counts per length (index 0-15), then symbols by code.
    private final short[] literalCounts = new short[16];
    private final short[] literalSymbols = new short[288];
    private final short[] distanceCounts = new short[16];
    private final short[] distanceSymbols = new short[30];

    public ByteReader(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        while (true) {
            if (this.copyLength > 0) {
                this.copyLength--;
                // The source slot is read before put writes the new byte, so a distance shorter
                // than the length repeats recent output. With distance 1 and length 4, the last
                // byte comes out four more times.
                return this.put(this.window[this.windowPos - this.copyDistance & 32767] & 0xff);
            }
            if (this.storedLeft > 0) {
                this.storedLeft--;
                return this.put(this.needByte());
            }
            if (this.inBlock) {
                int symbol = this.decode(this.literalCounts, this.literalSymbols);
                if (symbol < 256) {
                    return this.put(symbol);
                }
                if (symbol == 256) {
                    this.inBlock = false;
                    continue;
                }
                symbol -= 257;
                this.copyLength = LENGTH_BASE[symbol] + this.bits(LENGTH_EXTRA[symbol]);
                symbol = this.decode(this.distanceCounts, this.distanceSymbols);
                this.copyDistance = DIST_BASE[symbol] + this.bits(DIST_EXTRA[symbol]);
                continue;
            }
            // This is reached only with no copy, no stored bytes and no open block left, so after
            // the final block every later call returns -1.
            if (this.lastBlock || this.finished) {
                this.finished = true;
                return -1;
            }
            if (!this.started) {
                this.readHeader();
                this.started = true;
            }
            this.lastBlock = this.bits(1) == 1;
            switch (this.bits(2)) {
                case 0:
                    // Stored blocks start on a byte boundary. Since bitCount is below 8 here,
                    // dropping the buffer discards only the padding bits of the current byte.
                    this.bitBuffer = this.bitCount = 0;
                    // LEN is little-endian; the two bytes after it, its complement, are skipped.
                    this.storedLeft = this.needByte() | this.needByte() << 8;
                    this.needByte();
                    this.needByte();
                    break;
                case 1:
                    this.fixedTables();
                    this.inBlock = true;
                    break;
                case 2:
                    this.dynamicTables();
                    this.inBlock = true;
                    break;
                default:
                    throw new IOException("bad deflate block");
            }
        }
    }

    public void close() throws IOException {
        this.in.close();
    }

    private int put(int b) {
        this.window[this.windowPos++ & 32767] = (byte) b;
        return b;
    }

    private int needByte() throws IOException {
        int b;
        // Failing on an exhausted limit as well as at end of stream keeps the decoder inside its
        // own part of a longer stream.
        if (this.limit <= 0 || (b = this.in.read()) < 0) {
            throw new EOFException();
        }
        this.limit--;
        return b;
    }

    private int bits(int count) throws IOException {
        while (this.bitCount < count) {
            this.bitBuffer |= this.needByte() << this.bitCount;
            this.bitCount += 8;
        }
        // With 5 bits buffered, bits(3) returns the low 3 bits, shifts them out and leaves 2.
        int value = this.bitBuffer & (1 << count) - 1;
        this.bitBuffer >>>= count;
        this.bitCount -= count;
        return value;
    }

    // The gzip header: magic, method 8, flags, time, extra flags, OS, then the optional fields.
    private void readHeader() throws IOException {
        // The magic bytes come first, then compression method 8 (deflate). The six bytes skipped
        // next are the modification time, extra flags and OS.
        if (this.needByte() != 0x1f || this.needByte() != 0x8b || this.needByte() != 8) {
            throw new IOException("not gzip");
        }
        int flags = this.needByte();
        for (int i = 0; i < 6; i++) {
            this.needByte();
        }
        // The optional parts follow in gzip order: the extra field (flag 4, little-endian length),
        // then the name (8) and comment (16) as zero-terminated strings, then a header CRC (2).
        if ((flags & 4) != 0) {
            int length = this.needByte() | this.needByte() << 8;
            while (length-- > 0) {
                this.needByte();
            }
        }
        if ((flags & 8) != 0) {
            while (this.needByte() != 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (this.needByte() != 0) {
            }
        }
        if ((flags & 2) != 0) {
            this.needByte();
            this.needByte();
        }
    }

    /**
     * Canonical codes are read most significant bit first, so one bit is appended per step. first
     * is the lowest code of the current length and index is the position of its first symbol, so a
     * code matches when it lies below first plus count. If nothing matches within 15 bits, an
     * error is raised.
     */
    private int decode(short[] counts, short[] symbols) throws IOException {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int length = 1; length < 16; length++) {
            code |= this.bits(1);
            int count = counts[length];
            if (code - first < count) {
                return symbols[index + code - first];
            }
            index += count;
            first = first + count << 1;
            code <<= 1;
        }
        throw new IOException("bad deflate code");
    }

    /**
     * Sorts symbols by code length, then by symbol value, which is the canonical order decode
     * relies on. Length 0 marks an unused symbol and is left out. next[i] is where the symbols of
     * length i start.
     */
    private static void build(short[] counts, short[] symbols, int[] lengths, int offset, int n) {
        for (int i = 0; i < 16; i++) {
            counts[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            counts[lengths[offset + i]]++;
        }
        counts[0] = 0;
        int[] next = new int[16];
        for (int i = 1; i < 16; i++) {
            next[i] = next[i - 1] + counts[i - 1];
        }
        for (int i = 0; i < n; i++) {
            if (lengths[offset + i] != 0) {
                symbols[next[lengths[offset + i]]++] = (short) i;
            }
        }
    }

    private void fixedTables() {
        int[] lengths = new int[320];
        for (int i = 0; i < 288; i++) {
            // Fixed code lengths: literals 0-143 take 8 bits, 144-255 take 9, 256-279 take 7 and
            // 280-287 take 8; all 30 distance codes take 5.
            lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
        }
        for (int i = 288; i < 320; i++) {
            lengths[i] = 5;
        }
        build(this.literalCounts, this.literalSymbols, lengths, 0, 288);
        build(this.distanceCounts, this.distanceSymbols, lengths, 288, 30);
    }

    private void dynamicTables() throws IOException {
        // The header counts give 257-288 literal/length codes, 1-32 distance codes and 4-19
        // code-length codes.
        int literals = this.bits(5) + 257;
        int distances = this.bits(5) + 1;
        int codes = this.bits(4) + 4;
        int[] lengths = new int[320];
        for (int i = 0; i < codes; i++) {
            lengths[CODE_ORDER[i]] = this.bits(3);
        }
        short[] counts = new short[16];
        short[] symbols = new short[19];
        build(counts, symbols, lengths, 0, 19);
        int[] all = new int[320];
        int index = 0;
        // Both length lists are decoded as one run into all, so a repeat may cross from literal
        // lengths into distance lengths. The 320 entries hold the largest 288 plus 32.
        while (index < literals + distances) {
            int symbol = this.decode(counts, symbols);
            if (symbol < 16) {
                all[index++] = symbol;
                continue;
            }
            int value = 0;
            int repeat;
            if (symbol == 16) {
                // Code 16 repeats the previous length 3 to 6 times, 17 writes 3 to 10 zeros and 18
                // writes 11 to 138 zeros.
                value = all[index - 1];
                repeat = 3 + this.bits(2);
            } else if (symbol == 17) {
                repeat = 3 + this.bits(3);
            } else {
                repeat = 11 + this.bits(7);
            }
            while (repeat-- > 0) {
                all[index++] = value;
            }
        }
        build(this.literalCounts, this.literalSymbols, all, 0, literals);
        build(this.distanceCounts, this.distanceSymbols, all, literals, distances);
    }
}
