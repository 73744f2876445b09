// Stand-in for Touhou Little Maid's TaskDataKey: a key for extra per-maid data, with how it is saved and synced.
package com.github.tartaricacid.touhoulittlemaid.api.entity.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public interface TaskDataKey<T> {
    ResourceLocation getKey();

    CompoundTag writeSaveData(T data);

    T readSaveData(CompoundTag tag);

    /** What goes to clients; the saved form unless a key says otherwise. */
    default CompoundTag writeSyncData(T data) {
        return writeSaveData(data);
    }

    default T readSyncData(CompoundTag tag) {
        return readSaveData(tag);
    }
}
