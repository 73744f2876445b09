// Stand-in for Minecraft's DimensionDataStorage: one SavedData instance per name, loaded from and saved to a folder.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    /** cache: the loaded instances by name. */
    private final Map<String, SavedData> f_78144_ = new LinkedHashMap<>();
    private final Supplier<File> dataFolder;

    /** A storage with no folder: data lives in memory only. */
    public DimensionDataStorage() {
        this((File) null);
    }

    public DimensionDataStorage(File dataFolder) {
        this(() -> dataFolder);
    }

    /** Host use: a storage whose folder is found when it is first needed. */
    public DimensionDataStorage(Supplier<File> dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File file(String name) {
        File folder = dataFolder.get();
        return folder == null ? null : new File(folder, name + ".dat");
    }

    /** computeIfAbsent: the instance named name, loaded from its file or created. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        T data = m_164858_(load, name);
        if (data != null) {
            return data;
        }
        T created = create.get();
        m_164855_(name, created);
        return created;
    }

    /** get: the instance named name, loaded from its file when not cached; null when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData cached = f_78144_.get(name);
        if (cached != null) {
            return (T) cached;
        }
        File file = file(name);
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            T loaded = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
            if (loaded != null) {
                f_78144_.put(name, loaded);
            }
            return loaded;
        } catch (IOException e) {
            return null;
        }
    }

    /** set: registers data under name. */
    public void m_164855_(String name, SavedData data) {
        f_78144_.put(name, data);
    }

    /** save: writes every dirty instance to its file (when this storage has a folder). */
    public void m_78151_() {
        for (Map.Entry<String, SavedData> e : f_78144_.entrySet()) {
            File file = file(e.getKey());
            if (file != null && e.getValue() != null) {
                e.getValue().m_77757_(file);
            }
        }
    }

    /** Host: forgets every loaded instance, as a new world starts with none. */
    public void clearForNewWorld() {
        f_78144_.clear();
        File folder = dataFolder.get();
        File[] saved = folder == null ? null : folder.listFiles((dir, name) -> name.endsWith(".dat"));
        for (File file : saved == null ? new File[0] : saved) {
            file.delete();
        }
    }

    /** set (readable name of m_164855_) */
    public void set(String name, SavedData data) {
        m_164855_(name, data);
    }
}
