/*
 * Reacts to lightning bolts joining a server level, skipping controlled lightning. It searches a
 * box around the strike for the closest resident block in tag BlockTags.f_13106_, then flood-fills
 * through face-adjacent resident tagged blocks. While traversing it only records replacements, and
 * it writes them all afterward. Peach logs become thunderstruck peach logs, thunderstruck logs are
 * left alone, and every other tagged block becomes a thunderstruck log. The game-test entry runs
 * the same conversion without sound or particles and returns how many blocks changed.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.ControlledLightningHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns the logs connected to the nearest loaded log near an ordinary lightning strike into
 * thunderstruck logs. Controlled lightning is skipped.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class LightningWoodHandler {
    /**
     * The search box is 9 by 9 across and 16 layers tall (3 up, the strike layer, 12 down), which
     * is 1296 candidate positions.
     */
    private static final int SEARCH_HORIZONTAL_RADIUS = 4;
    private static final int SEARCH_UP = 3;
    private static final int SEARCH_DOWN = 12;
    /**
     * Caps how many tagged blocks one strike's flood fill counts, which bounds the work on huge
     * connected structures.
     */
    private static final int MAX_CONNECTED_LOGS = 2_048;

    private LightningWoodHandler() {}

    /**
     * Lowest priority runs this after handlers registered at higher priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLightningJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LightningBolt bolt)
                || ControlledLightningHelper.isControlled(bolt)) return;

        BlockPos start = findNearestLoadedLog(level, bolt.m_20183_());
        if (start != null) transformConnectedLogs(level, start);
    }

    private static BlockPos findNearestLoadedLog(ServerLevel level, BlockPos strikePos) {
        BlockPos nearest = null;
        long nearestDistanceSquared = Long.MAX_VALUE;

        // The scan order does not affect the result, because equal distances are settled by packed
        // position.
        for (int dy = SEARCH_UP; dy >= -SEARCH_DOWN; dy--) {
            for (int dx = -SEARCH_HORIZONTAL_RADIUS; dx <= SEARCH_HORIZONTAL_RADIUS; dx++) {
                for (int dz = -SEARCH_HORIZONTAL_RADIUS; dz <= SEARCH_HORIZONTAL_RADIUS; dz++) {
                    BlockPos candidate = strikePos.m_7918_(dx, dy, dz);
                    if (!ChunkResidency.isResident(level, candidate)
                            || !level.m_8055_(candidate).m_204336_(BlockTags.f_13106_)) continue;

                    // For example, dx=1, dy=-2, dz=0 gives 1+4+0 = 5. The long casts keep the
                    // products in long arithmetic.
                    long distanceSquared = (long) dx * dx + (long) dy * dy + (long) dz * dz;
                    // Ties are broken by the packed position so the choice is deterministic.
                    if (distanceSquared < nearestDistanceSquared
                            || distanceSquared == nearestDistanceSquared
                                    && (nearest == null || candidate.m_121878_() < nearest.m_121878_())) {
                        nearest = candidate.m_7949_();
                        nearestDistanceSquared = distanceSquared;
                    }
                }
            }
        }
        return nearest;
    }

    private static int transformConnectedLogs(ServerLevel level, BlockPos start) {
        return transformConnectedLogs(level, start, true);
    }

    public static int transformConnectedLogsForGameTest(ServerLevel level, BlockPos start) {
        return transformConnectedLogs(level, start, false);
    }

    private static int transformConnectedLogs(ServerLevel level, BlockPos start, boolean feedback) {
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        List<LogTransform> transforms = new ArrayList<>();
        int connectedLogs = 0;
        open.add(start);

        // Once 2048 tagged blocks have been counted, the fill stops and any still-queued positions
        // are dropped.
        while (!open.isEmpty() && connectedLogs < MAX_CONNECTED_LOGS) {
            BlockPos pos = open.removeFirst();
            // A position can be queued by two neighbours before it is visited. visited.add rejects
            // the second copy, and unloaded chunks are never read.
            if (!visited.add(pos) || !ChunkResidency.isResident(level, pos)) continue;

            BlockState source = level.m_8055_(pos);
            // Untagged positions stay visited but are not counted and do not spread the fill.
            if (!source.m_204336_(BlockTags.f_13106_)) continue;

            connectedLogs++;
            Block replacement = replacementFor(source);
            // Already-converted blocks are still counted and expanded, so thunderstruck sections
            // still link the untouched logs beyond them.
            if (replacement != null && source.m_60734_() != replacement) {
                transforms.add(new LogTransform(pos, source, replacement));
            }

            for (Direction direction : Direction.values()) {
                BlockPos adjacent = pos.m_121945_(direction);
                if (!visited.contains(adjacent)
                        && ChunkResidency.isResident(level, adjacent)) open.addLast(adjacent.m_7949_());
            }
        }

        // Writing only after traversal means the search always reads the original, unmodified
        // states.
        for (LogTransform transform : transforms) {
            BlockState replacement = transform.replacement().m_49966_();
            // When the source has the RotatedPillarBlock.f_55923_ property, its value carries over
            // to the replacement.
            if (transform.source().m_61138_(RotatedPillarBlock.f_55923_)) {
                replacement = replacement.m_61124_(RotatedPillarBlock.f_55923_,
                        transform.source().m_61143_(RotatedPillarBlock.f_55923_));
            }
            level.m_7731_(transform.pos(), replacement, 3);
        }
        if (feedback && !transforms.isEmpty()) emitTransformationFeedback(level, start, transforms);
        return transforms.size();
    }

    private static void emitTransformationFeedback(ServerLevel level, BlockPos origin, List<LogTransform> transforms) {
        level.m_5594_(null, origin, SoundEvents.f_12089_, SoundSource.BLOCKS, 1.0F, 1.15F);

        // Sample evenly so the particle cost stays bounded for large connected trees.
        int samples = Math.min(24, transforms.size());
        for (int sample = 0; sample < samples; sample++) {
            // Spreads the samples evenly across the list. With 100 transforms, sample 1 maps to
            // index 4 and sample 23 to index 95. The index always stays below the list size.
            int index = (int) ((long) sample * transforms.size() / samples);
            BlockPos pos = transforms.get(index).pos();
            double x = pos.m_123341_() + 0.5;
            double y = pos.m_123342_() + 0.5;
            double z = pos.m_123343_() + 0.5;
            level.m_8767_(ParticleTypes.f_175830_, x, y, z, 3, 0.35, 0.35, 0.35, 0.05);
            // The second particle type appears on every third sample (0, 3, 6, …), so at most 8
            // times.
            if (sample % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123762_, x, y, z, 1, 0.2, 0.25, 0.2, 0.01);
            }
        }
    }

    /**
     * Returning null marks blocks that are already thunderstruck, and the caller leaves those
     * unchanged.
     */
    private static Block replacementFor(BlockState source) {
        if (source.m_60713_(ModBlocks.PEACH_LOG.get())) return ModBlocks.THUNDERSTRUCK_PEACH_LOG.get();
        if (source.m_60713_(ModBlocks.THUNDERSTRUCK_LOG.get())
                || source.m_60713_(ModBlocks.THUNDERSTRUCK_PEACH_LOG.get())) {
            return null;
        }
        return ModBlocks.THUNDERSTRUCK_LOG.get();
    }

    private record LogTransform(BlockPos pos, BlockState source, Block replacement) {}
}
