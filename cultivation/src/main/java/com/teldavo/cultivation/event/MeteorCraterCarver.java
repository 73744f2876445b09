package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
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
        /** How deep the bowl reaches below its centre. */
        final int depth;
        /** The entity whose terrain permission the carving uses (null: the server's setting). */
        final Entity owner;
        int cursor;

        Task(ResourceKey<Level> dimension, Vec3 center, int radius) {
            this(dimension, center, radius, radius, null);
        }

        Task(ResourceKey<Level> dimension, Vec3 center, int radius, int depth, Entity owner) {
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
            this.depth = depth;
            this.owner = owner;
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

    /** Game tests: schedules a bowl of the radius and depth, carved with the owner's terrain permission. */
    public static synchronized void scheduleForGameTest(ServerLevel level, Vec3 center, int radius, int depth, Entity owner) {
        TASKS.add(new Task(level.m_46472_(), center, Math.max(1, radius), Math.max(1, depth), owner));
    }

    /** Game tests: how many crater tasks of the level are still queued within radius of the point. */
    public static synchronized int taskCountInAreaForGameTest(ServerLevel level, Vec3 center, double radius) {
        int count = 0;
        for (Task task : TASKS) {
            if (task.dimension.equals(level.m_46472_()) && task.center.m_82557_(center) <= radius * radius) count++;
        }
        return count;
    }

    @SubscribeEvent
    public static synchronized void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        TASKS.removeIf(task -> task.dimension.equals(level.m_46472_()) && carve(level, task));
    }

    /** Carves the next cells of the bowl (lower half-sphere); true when the task is done. */
    private static boolean carve(ServerLevel level, Task task) {
        int side = task.radius * 2 + 1;
        int total = side * side * (task.depth + 1);
        BlockPos origin = new BlockPos((int) Math.floor(task.center.f_82479_), (int) Math.floor(task.center.f_82480_),
                (int) Math.floor(task.center.f_82481_));
        for (int n = 0; n < BLOCKS_PER_TICK && task.cursor < total; n++, task.cursor++) {
            int dx = task.cursor % side - task.radius;
            int dz = task.cursor / side % side - task.radius;
            int dy = -(task.cursor / (side * side));
            double r2 = (double) task.radius * task.radius;
            if ((dx * dx + dz * dz) / r2 + (double) (dy * dy) / ((double) task.depth * task.depth) > 1.0D) continue;
            BlockPos pos = origin.m_7918_(dx, dy, dz);
            // A cell beside an unloaded chunk is skipped, so carving never loads one.
            if (!SpellTerrainDestructionHelper.isWriteNeighbourhoodResident(level, pos)) continue;
            if (!level.m_8055_(pos).m_60795_() && !SpellTerrainDestructionHelper.isPhysicalBarrier(level.m_8055_(pos))) {
                SpellTerrainDestructionHelper.setBlock(level, pos, Blocks.f_50016_.m_49966_(), 3, task.owner);
            }
        }
        return task.cursor >= total;
    }
}
