// Stand-in for Minecraft's SavedData: world data kept by DimensionDataStorage, written to a file when dirty.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    /** save: writes this data's contents into tag and returns it. */
    public abstract CompoundTag m_7176_(CompoundTag tag);

    /** setDirty: marks the data changed so the next save writes it. */
    public void m_77762_() {
        m_77760_(true);
    }

    /** setDirty (readable name) */
    public void setDirty() {
        m_77762_();
    }

    /** setDirty(boolean) */
    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }

    /** isDirty */
    public boolean m_77764_() {
        return dirty;
    }

    /** save(File): writes {"data": save(...)} to the file when dirty, then clears dirty. */
    public void m_77757_(File file) {
        if (!m_77764_()) {
            return;
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        try {
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException("Could not save data " + file, e);
        }
        m_77760_(false);
    }
}
