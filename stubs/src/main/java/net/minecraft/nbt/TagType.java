// Stand-in for Minecraft's TagType: reads (or skips) the payload of one NBT tag type.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

public interface TagType<T extends Tag> {
    /** load: reads one payload of this type */
    T m_7300_(DataInput in, int depth, NbtAccounter accounter) throws IOException;

    /** skip: reads past one payload of this type */
    void m_196159_(DataInput in) throws IOException;
}
