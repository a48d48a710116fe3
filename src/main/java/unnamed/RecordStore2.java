/*
 * Appends byte records to an in-memory buffer through a DataOutputStream, each as a two-byte
 * length followed by its bytes. offsets maps each index returned by add to its record's start.
 * getString reads from data when that is non-empty, and otherwise from the buffer.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

public final class RecordStore2 {
    public ThresholdOutputStream buffer;
    int[] offsets;
    public int size = 0;
    public DataOutputStream output;
    short count;
    private int capacity = 16;
    byte[] data;

    public RecordStore2(int initialCapacity) {
        this.capacity = initialCapacity;
        // Gives one slot per 16 bytes of capacity, so 16 gives one slot and anything under 16
        // gives none. In both cases the first addOffset call grows the array.
        this.offsets = new int[this.capacity >> 4];
        clear();
    }

    public RecordStore2() {
        this(16);
    }

    /**
     * Replaces only the buffer and its stream; offsets, count and size are not reset here.
     */
    public final void clear() {
        this.buffer = new ThresholdOutputStream(this.capacity);
        this.output = new DataOutputStream(this.buffer);
    }

    /**
     * Null or empty input returns -1 and writes nothing. For example, adding 5 bytes to an empty
     * store writes 7 bytes at offset 0, returns index 0 and sets size to 5, so the next record
     * starts at 7.
     */
    public final int add(byte[] data) {
        short recordIndex;
        int dataLength = 0;
        recordIndex = -1;
        if (data != null) {
            dataLength = data.length;
        }
        if (dataLength > 0) {
            int position = writeRecord(data);
            // A failed write still uses up an index, stored as -1, and getString returns null for
            // it. size counts payload bytes only, without the prefixes.
            recordIndex = addOffset(position);
            if (position >= 0) {
                this.size += dataLength;
            }
        }
        return recordIndex;
    }

    private synchronized short addOffset(int position) {
        // Grows by 64 as soon as count reaches length-1, so one slot is always free. count is a
        // short, so indexes past 32767 wrap negative.
        if (this.count >= this.offsets.length - 1) {
            this.offsets = StringUtil.growInts(this.offsets, this.offsets.length + 64, -1);
        }
        this.offsets[this.count] = position;
        this.count = (short) (this.count + 1);
        return (short) (this.count - 1);
    }

    // Writes a length-prefixed record; returns its start offset, or -1 on failure
    private int writeRecord(byte[] data) {
        int result = this.buffer.size();
        try {
            this.output.writeShort(data.length);
            this.output.write(data);
        } catch (IOException e) {
            result = -1;
        }
        return result;
    }

    public final String getString(int recordIndex) {
        byte[] data;
        String result = null;
        // The upper bound is the array's length, not count.
        if (recordIndex >= 0 && this.offsets != null && recordIndex <= this.offsets.length - 1) {
            int index;
            index = this.offsets[recordIndex];
            if (index >= 0) {
                if (this.data != null && this.data.length > 0) {
                    data = this.data;
                    result = StringUtil.readString(data, index);
                } else if (this.buffer != null && this.buffer.size() > 0) {
                    data = this.buffer.getBuffer();
                    result = StringUtil.readString(data, index);
                }
            }
        }
        return result;
    }
}
