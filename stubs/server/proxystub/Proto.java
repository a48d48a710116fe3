/*
 * Reads protobuf wire-format bytes into a map from field number to its values in arrival order,
 * and writes a message field by field into one growing buffer.
 */
package proxystub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The protobuf wire format as the client's PageLoader.readMessage/writeMessage use it: a parsed
 * message is field number → values (Long for varint and fixed, byte[] for length-delimited); a
 * message is written field by field with the put* methods.
 */
final class Proto {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    static Map<Integer, List<Object>> parse(byte[] data) {
        Map<Integer, List<Object>> fields = new LinkedHashMap<>();
        int[] pos = {0};
        while (pos[0] < data.length) {
            long tag = varint(data, pos);
            int number = (int) (tag >>> 3);
            Object value;
            switch ((int) (tag & 7)) {
                case 0:
                    value = varint(data, pos);
                    break;
                case 1:
                    value = fixed(data, pos, 8);
                    break;
                case 2: {
                    int length = (int) varint(data, pos);
                    byte[] bytes = new byte[length];
                    System.arraycopy(data, pos[0], bytes, 0, length);
                    pos[0] += length;
                    value = bytes;
                    break;
                }
                case 5:
                    value = fixed(data, pos, 4);
                    break;
                // The group wire types 3 and 4 throw here, whereas standard protobuf parsers
                // accept them.
                default:
                    throw new IllegalArgumentException("wire type " + (tag & 7));
            }
            fields.computeIfAbsent(number, k -> new ArrayList<>()).add(value);
        }
        return fields;
    }

    static String string(Map<Integer, List<Object>> fields, int number) {
        List<Object> values = fields.get(number);
        return values == null ? null : new String((byte[]) values.get(0), StandardCharsets.UTF_8);
    }

    static long number(Map<Integer, List<Object>> fields, int number, long fallback) {
        List<Object> values = fields.get(number);
        return values == null ? fallback : (Long) values.get(0);
    }

    private static long varint(byte[] data, int[] pos) {
        long result = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = data[pos[0]++];
            result |= (long) (b & 0x7f) << shift;
            if (b >= 0) {
                return result;
            }
        }
    }

    private static long fixed(byte[] data, int[] pos, int size) {
        long result = 0;
        for (int i = 0; i < size; i++) {
            result |= (long) (data[pos[0]++] & 0xff) << (8 * i);
        }
        return result;
    }

    private void writeVarint(long value) {
        while ((value & ~0x7fL) != 0) {
            out.write((int) (value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    Proto putInt(int number, long value) {
        writeVarint((long) number << 3);
        // A negative value keeps only its low 32 bits and goes out as a 5-byte varint, unlike
        // protobuf's int32, which sign-extends it to 64 bits and takes 10 bytes.
        writeVarint(value < 0 ? value & 0xffffffffL : value);
        return this;
    }

    Proto putBytes(int number, byte[] value) {
        if (value != null) {
            writeVarint((long) number << 3 | 2);
            writeVarint(value.length);
            out.write(value, 0, value.length);
        }
        return this;
    }

    Proto putString(int number, String value) {
        return value == null ? this : putBytes(number, value.getBytes(StandardCharsets.UTF_8));
    }

    Proto putMessage(int number, Proto message) {
        return putBytes(number, message.toByteArray());
    }

    byte[] toByteArray() {
        return out.toByteArray();
    }
}
