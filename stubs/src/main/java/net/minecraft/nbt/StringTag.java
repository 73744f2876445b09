// Stand-in for Minecraft's StringTag: one string value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    /** TYPE: the tag type of StringTag. */
    public static final TagType<StringTag> f_129288_ = TagTypes.typed(Tag.TAG_STRING);

    private final String value;

    private StringTag(String value) {
        this.value = value;
    }

    /** valueOf */
    public static StringTag m_129297_(String value) {
        return new StringTag(value == null ? "" : value);
    }

    @Override
    public byte m_7060_() {
        return TAG_STRING;
    }

    @Override
    public StringTag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        return value;
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    /** sizeInBytes: the two-byte length and the modified UTF-8 bytes, counted (a string past writeUTF's limit has a size too). */
    @Override
    public int m_263179_() {
        int bytes = 2;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            bytes += c >= 1 && c <= 0x7F ? 1 : c <= 0x7FF ? 2 : 3;
        }
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag s && s.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
