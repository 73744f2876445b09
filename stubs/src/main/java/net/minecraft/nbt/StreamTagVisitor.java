// Stand-in for Minecraft's StreamTagVisitor: something a stored tag is read through (chunk scans hand it the saved root).
package net.minecraft.nbt;

public interface StreamTagVisitor {
    /** Visits one saved root compound (the stand-in's whole-tag form of a streamed read). */
    void visitRoot(CompoundTag root);
}
