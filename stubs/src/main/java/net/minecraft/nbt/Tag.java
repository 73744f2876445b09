// Stand-in for Minecraft's NBT Tag: a typed value with its numeric type id, copy and text form.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    int TAG_END = 0;
    int TAG_BYTE = 1;
    int TAG_SHORT = 2;
    int TAG_INT = 3;
    int TAG_LONG = 4;
    int TAG_FLOAT = 5;
    int TAG_DOUBLE = 6;
    int TAG_BYTE_ARRAY = 7;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;
    int TAG_LONG_ARRAY = 12;
    /** Matches any of the number types (byte..double) in contains(key, type). */
    int TAG_ANY_NUMERIC = 99;

    /** getId: the type id (TAG_*). */
    byte m_7060_();

    /** copy: a deep copy. */
    Tag m_6426_();

    /** getAsString: the value as text (the string itself for a string tag). */
    String m_7916_();

    /** Writes this tag's payload (no id, no name) in the binary NBT layout. */
    void writePayload(DataOutput out) throws IOException;

    /** sizeInBytes: the size of this tag's payload in the binary NBT layout. */
    default int m_263179_() {
        int[] count = {0};
        java.io.OutputStream counter = new java.io.OutputStream() {
            @Override
            public void write(int b) {
                count[0]++;
            }

            @Override
            public void write(byte[] b, int off, int len) {
                count[0] += len;
            }
        };
        try {
            writePayload(new java.io.DataOutputStream(counter));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return count[0];
    }

    /** copy (readable name of m_6426_) */
    default Tag copy() {
        return m_6426_();
    }
}
