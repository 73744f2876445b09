package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A meteor's crater is carved over several ticks: each task clears a bowl of the given radius
 * around its centre a few blocks per tick. Tasks can be dropped for an area so a crater never
 * reshapes a place that was reset.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class MeteorCraterCarver {
    private MeteorCraterCarver() {}

    /** Blocks cleared per task per tick. */
    static final int BLOCKS_PER_TICK = 64;

    private static final class Task {
        final ResourceKey<Level> dimension;
        final Vec3 center;
        final int radius;
        int cursor;

        Task(ResourceKey<Level> dimension, Vec3 center, int radius) {
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
        }
    }

    private static final List<Task> TASKS = new ArrayList<>();

    public static synchronized void schedule(ServerLevel level, Vec3 center, int radius) {
        TASKS.add(new Task(level.m_46472_(), center, Math.max(1, radius)));
    }

    public static synchronized int clearTasksInArea(ServerLevel level, Vec3 center, double radius) {
        int before = TASKS.size();
        TASKS.removeIf(t -> t.dimension.equals(level.m_46472_()) && t.center.m_82557_(center) <= radius * radius);
        return before - TASKS.size();
    }

    public static synchronized int taskCount() {
        return TASKS.size();
    }

    @SubscribeEvent
    public static synchronized void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        TASKS.removeIf(task -> task.dimension.equals(level.m_46472_()) && carve(level, task));
    }

    /** Carves the next cells of the bowl (lower half-sphere); true when the task is done. */
    private static boolean carve(ServerLevel level, Task task) {
        int side = task.radius * 2 + 1;
        int total = side * side * (task.radius + 1);
        BlockPos origin = new BlockPos((int) Math.floor(task.center.f_82479_), (int) Math.floor(task.center.f_82480_),
                (int) Math.floor(task.center.f_82481_));
        for (int n = 0; n < BLOCKS_PER_TICK && task.cursor < total; n++, task.cursor++) {
            int dx = task.cursor % side - task.radius;
            int dz = task.cursor / side % side - task.radius;
            int dy = -(task.cursor / (side * side));
            if (dx * dx + dy * dy + dz * dz > task.radius * task.radius) continue;
            BlockPos pos = origin.m_7918_(dx, dy, dz);
            if (!level.m_8055_(pos).m_60795_()) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        return task.cursor >= total;
    }
}
