// Stand-in for Touhou Little Maid's TaskDataRegister: collects the per-maid data keys extensions register.
package com.github.tartaricacid.touhoulittlemaid.entity.data;

import com.github.tartaricacid.touhoulittlemaid.api.entity.data.TaskDataKey;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class TaskDataRegister {
    private final Map<ResourceLocation, TaskDataKey<?>> keys = new LinkedHashMap<>();

    public <T> TaskDataKey<T> register(TaskDataKey<T> key) {
        keys.put(key.getKey(), key);
        return key;
    }

    public Map<ResourceLocation, TaskDataKey<?>> getKeys() {
        return keys;
    }
}
