// Stand-in for Touhou Little Maid's TaskManager: the registry of maid tasks by id; the idle task is always there.
package com.github.tartaricacid.touhoulittlemaid.entity.task;

import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public final class TaskManager {
    private static final TaskIdle IDLE = new TaskIdle();
    private static final Map<ResourceLocation, IMaidTask> TASKS = new LinkedHashMap<>();

    static {
        TASKS.put(IDLE.getUid(), IDLE);
    }

    /** Registers a task under its uid (extensions get a manager to add to). */
    public void add(IMaidTask task) {
        TASKS.put(task.getUid(), task);
    }

    public static IMaidTask getIdleTask() {
        return IDLE;
    }

    public static Optional<IMaidTask> findTask(ResourceLocation uid) {
        return Optional.ofNullable(TASKS.get(uid));
    }

    public static Map<ResourceLocation, IMaidTask> getTaskIndex() {
        return TASKS;
    }
}
