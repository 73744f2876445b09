/*
 * Queues terrain damage from siege impacts and carries it out a little at a time on the server.
 * enqueue turns an impact point and radius into an ordered queue of blocks to break. For arcing
 * kinds it also adds columns of candidate fire spots, and it stores both with the level and the
 * actor's UUID. The end-of-tick handler works on the oldest job first: it breaks every queued
 * block before trying any fire spot, and re-checks the actor and its permissions for each cell.
 * Server shutdown empties the queue.
 */
package com.teldavo.cultivation.siege;

import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayDeque;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SiegeTerrain {
    /**
     * One pending impact. The actor is kept as a UUID and looked up again for every cell, so an
     * actor that is gone, or in another level, turns the remaining cells into no-ops.
     */
    private record Job(ServerLevel level, ArrayDeque<BlockPos> cells, ArrayDeque<BlockPos> fire, UUID actor) {
    }

    private static final ArrayDeque<Job> JOBS = new ArrayDeque<>();

    public static void enqueue(ServerLevel level, Vec3 point, float radius, Entity actor) {
        enqueue(level, point, radius, actor, SiegeKind.SPIRIT_CANNON);
    }

    public static void enqueue(ServerLevel level, Vec3 point, float radius, Entity actor, SiegeKind kind) {
        enqueue(level, point, radius, actor, kind, true);
    }

    public static void enqueue(ServerLevel level, Vec3 point, float radius, Entity actor, SiegeKind kind, boolean terrainDamage) {
        // A rejected impact queues nothing, and at most 32 jobs can wait at once. Impacts beyond
        // that are dropped, not delayed.
        if (!terrainDamage || actor == null || JOBS.size() >= 32 || !allowed(level, actor)) return;
        var cells = new ArrayDeque<BlockPos>();
        int span = (int) Math.ceil(radius);
        var fire = new ArrayDeque<BlockPos>();
        // depth shapes only the bowl of arcing kinds, which start one block above the center.
        // Non-arcing kinds use span both above and below.
        int depth = kind == SiegeKind.TREBUCHET ? 2 : kind == SiegeKind.CANNON ? 7 : span; int top = kind.arcing() ? 1 : span;
        BlockPos center = BlockPos.containing(point);
        for (int x = -span; x <= span; x++)
            for (int z = -span; z <= span; z++) {
                // Each column's edge is jittered by a hash of its position, with a factor from
                // 0.84 to 0.84 + 255/1600 (about 0.999). So radius 4 gives an edge between 3.36
                // and about 4.0, and a ragged rim.
                double edge = radius * (0.84 + (center.offset(x, 0, z).asLong() * 31L & 255L) / 1600.0);
                double q = (x * x + z * z) / (edge * edge);
                if (q > 1) continue;
                // Arcing kinds dig a bowl. With depth 2, the center column (q = 0) goes down to y
                // = -2, and every column inside the rim goes at least one block down.
                int bottom = kind.arcing() ? Math.max(1, (int) Math.round(depth * Math.sqrt(1 - q))) : span;
                for (int y = top; y >= -bottom; y--) {
                    BlockPos p = center.offset(x, y, z);
                    if (terrainDamage && (kind.arcing() || Vec3.atCenterOf(p).distanceTo(point) < edge))
                        cells.add(p);
                }
                // About one column in four, picked by this bit pattern, gets fire candidates,
                // starting one block higher than the dug cells.
                if (kind.arcing() && ((x * 13 + z * 7) & 3) == 0)
                    for (int y = top + 1; y >= -bottom; y--) {
                        fire.add(center.offset(x, y, z));
                    }
            }
        JOBS.add(new Job(level, cells, fire, actor.getUUID()));
    }

    private static boolean allowed(ServerLevel level, Entity actor) {
        return SpellTerrainDestructionHelper.canModifyBlocks(level, actor)
                && (actor instanceof Player || level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        int budget = 256;
        long end = System.nanoTime() + 2_000_000L;
        // Each tick handles at most 256 cells or about 2 ms, whichever comes first; leftover cells
        // continue on the next tick.
        while (budget-- > 0 && !JOBS.isEmpty() && System.nanoTime() < end) {
            Job job = JOBS.peek();
            Entity actor = job.level.getEntity(job.actor);
            boolean burning = job.cells.isEmpty();
            BlockPos cell = burning ? job.fire.poll() : job.cells.poll();
            // The cell is consumed even when the actor is missing or no longer allowed, so such a
            // job still drains and is removed.
            if (actor != null && cell != null && allowed(job.level, actor)) {
                if (!burning && SpellTerrainDestructionHelper.canBreakTerrainBlock(job.level, cell)) SpellTerrainDestructionHelper.destroyBlock(job.level, cell, false, actor);
                if (burning && job.level.getGameRules().getBoolean(GameRules.RULE_DOFIRETICK)
                        && ChunkResidency.isHaloResident(job.level, cell, 2)
                        && job.level.getBlockState(cell).isAir()
                        && job.level.getBlockState(cell.below()).isFaceSturdy(job.level, cell.below(), Direction.UP)) {
                    BlockState state = Blocks.FIRE.defaultBlockState();
                    if (state.canSurvive(job.level, cell)) SpellTerrainDestructionHelper.setBlock(job.level, cell, state, 3, actor);
                }
            }
            if (job.cells.isEmpty() && job.fire.isEmpty()) JOBS.remove();
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Pending jobs hold level references, so they are dropped once the server stops.
        JOBS.clear();
    }
}
