// Stand-in for Minecraft's NbtAccounter: a byte budget for reading NBT (only the limit is kept).
package net.minecraft.nbt;

public class NbtAccounter {
    /** UNLIMITED */
    public static final NbtAccounter f_128917_ = new NbtAccounter(Long.MAX_VALUE);
    private final long quota;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    long quota() {
        return quota;
    }
}
