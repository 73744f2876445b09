// Stand-in for Touhou Little Maid's TaskDataRegister: collects the per-maid data keys extensions register.
package com.github.tartaricacid.touhoulittlemaid.entity.data;

import com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TaskDataRegister {
    private final Map<ResourceLocation, TaskDataKey<?>> keys = new LinkedHashMap<>();

    /** Every key registered, by its id: a maid's saved data is read back through these. */
    private static final Map<ResourceLocation, TaskDataKey<?>> REGISTERED = new LinkedHashMap<>();

    public <T> TaskDataKey<T> register(TaskDataKey<T> key) {
        keys.put(key.getKey(), key);
        REGISTERED.put(key.getKey(), key);
        return key;
    }

    /** The key registered under the id, or null. */
    public static TaskDataKey<?> byKey(ResourceLocation id) {
        return REGISTERED.get(id);
    }

    public Map<ResourceLocation, TaskDataKey<?>> getKeys() {
        return keys;
    }
}
