// Stand-in for Minecraft's NbtUtils: converts UUIDs, positions and the like to and from tags.
package net.minecraft.nbt;

import java.util.UUID;
import net.minecraft.core.BlockPos;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** createUUID: an int array tag of the four 32-bit words, most significant first. */
    public static IntArrayTag m_129226_(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** loadUUID: reads a four-int array tag back into a UUID. */
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag array) || array.values().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray with 4 entries, but found " + tag);
        }
        int[] v = array.values();
        return new UUID(((long) v[0] << 32) | (v[1] & 0xFFFFFFFFL), ((long) v[2] << 32) | (v[3] & 0xFFFFFFFFL));
    }

    /** writeBlockPos: a compound with X, Y and Z. */
    public static CompoundTag m_129224_(BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("X", pos.m_123341_());
        tag.m_128405_("Y", pos.m_123342_());
        tag.m_128405_("Z", pos.m_123343_());
        return tag;
    }

    /** readBlockPos: the X, Y and Z of a compound. */
    public static BlockPos m_129239_(CompoundTag tag) {
        return new BlockPos(tag.m_128451_("X"), tag.m_128451_("Y"), tag.m_128451_("Z"));
    }
}
