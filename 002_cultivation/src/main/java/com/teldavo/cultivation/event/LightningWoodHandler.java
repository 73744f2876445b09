/*
 * Converts logs struck by uncontrolled lightning. When a bolt joins a server level, the handler
 * finds the nearest log in a box around the strike. It then flood-fills the logs joined to it face
 * to face and swaps each one for a thunderstruck variant that keeps the pillar axis. All changes
 * are collected first and written afterwards, followed by one sound and a capped set of particles.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.registry.ModBlocks;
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class LightningWoodHandler {
    /**
     * Together with SEARCH_UP and SEARCH_DOWN this limits the strike scan to 9 by 9 columns over
     * 16 layers, which is 1296 positions.
     */
    private static final int SEARCH_HORIZONTAL_RADIUS = 4;
    private static final int SEARCH_UP = 3;
    private static final int SEARCH_DOWN = 12;
    /**
     * Caps how many logs one strike counts, and logs that are already thunderstruck count too.
     */
    private static final int MAX_CONNECTED_LOGS = 2_048;

    private LightningWoodHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLightningJoin(EntityJoinLevelEvent event) {
        // Runs at the lowest priority and ignores client levels and bolts marked by
        // ControlledLightningHelper.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LightningBolt bolt)
                || ControlledLightningHelper.isControlled(bolt)) {
            return;
        }

        BlockPos start = findNearestLoadedLog(level, bolt.m_20183_());
        if (start != null) {
            transformConnectedLogs(level, start);
        }
    }

    private static BlockPos findNearestLoadedLog(ServerLevel level, BlockPos strikePos) {
        BlockPos nearest = null;
        long nearestDistanceSquared = Long.MAX_VALUE;
        for (int dy = SEARCH_UP; dy >= -SEARCH_DOWN; dy--) {
            for (int dx = -SEARCH_HORIZONTAL_RADIUS; dx <= SEARCH_HORIZONTAL_RADIUS; dx++) {
                for (int dz = -SEARCH_HORIZONTAL_RADIUS; dz <= SEARCH_HORIZONTAL_RADIUS; dz++) {
                    BlockPos candidate = strikePos.m_7918_(dx, dy, dz);
                    if (!level.m_46805_(candidate) || !level.m_8055_(candidate).m_204336_(BlockTags.f_13106_)) {
                        continue;
                    }
                    long distanceSquared = dx * dx + dy * dy + dz * dz;
                    // Ties on squared distance go to the smaller m_121878_() value, so offsets
                    // such as (1,0,0) and (0,0,1), both at distance 1, resolve the same way
                    // whatever the scan order.
                    if (distanceSquared < nearestDistanceSquared
                            || (distanceSquared == nearestDistanceSquared
                            && (nearest == null || candidate.m_121878_() < nearest.m_121878_()))) {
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

    /**
     * 给 GameTest 复用的入口。这里不触发音效和粒子，
     * 连通范围和方块状态转换与真实闪电事件相同。
     */
    public static int transformConnectedLogsForGameTest(ServerLevel level, BlockPos start) {
        return transformConnectedLogs(level, start, false);
    }

    private static int transformConnectedLogs(ServerLevel level, BlockPos start, boolean feedback) {
        // Breadth-first fill. The visited set stops a position from being handled twice even when
        // several neighbours queued it.
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        List<LogTransform> transforms = new ArrayList<>();
        int connectedLogs = 0;

        open.add(start);
        // The cap is checked against counted logs, not dequeued positions, so non-log neighbours
        // do not use it up.
        while (!open.isEmpty() && connectedLogs < MAX_CONNECTED_LOGS) {
            BlockPos pos = open.removeFirst();
            if (!visited.add(pos) || !level.m_46805_(pos)) {
                continue;
            }
            BlockState source = level.m_8055_(pos);
            if (!source.m_204336_(BlockTags.f_13106_)) {
                continue;
            }
            connectedLogs++;

            // Logs with a null replacement still count and still spread the fill, so a strike
            // reaches past logs that are already converted.
            Block replacement = replacementFor(source);
            if (replacement != null && source.m_60734_() != replacement) {
                transforms.add(new LogTransform(pos, source, replacement));
            }

            for (Direction direction : Direction.values()) {
                BlockPos adjacent = pos.m_121945_(direction);
                if (!visited.contains(adjacent) && level.m_46805_(adjacent)) {
                    open.addLast(adjacent.m_7949_());
                }
            }
        }

        // Blocks are written only after the fill ends, so the search reads each block as it stood
        // when the strike arrived.
        for (LogTransform transform : transforms) {
            BlockState replacement = transform.replacement().m_49966_();
            if (transform.source().m_61138_(RotatedPillarBlock.f_55923_)) {
                replacement = replacement.m_61124_(
                        RotatedPillarBlock.f_55923_,
                        (Direction.Axis) transform.source().m_61143_(RotatedPillarBlock.f_55923_)
                );
            }
            level.m_7731_(transform.pos(), replacement, 3);
        }
        if (feedback && !transforms.isEmpty()) {
            emitTransformationFeedback(level, start, transforms);
        }
        // Returns the number of blocks changed, which is 0 when every log reached was already
        // converted.
        return transforms.size();
    }

    private static void emitTransformationFeedback(
            ServerLevel level,
            BlockPos origin,
            List<LogTransform> transforms
    ) {
        level.m_5594_(null, origin, SoundEvents.f_12089_, SoundSource.BLOCKS, 1.0f, 1.15f);
        // At most 24 positions get particles. index = sample * size / samples spreads them along
        // the list: with 100 transforms, samples 5 and 6 map to 20 and 25.
        int samples = Math.min(24, transforms.size());
        for (int sample = 0; sample < samples; sample++) {
            int index = (int) ((long) sample * transforms.size() / samples);
            BlockPos pos = transforms.get(index).pos();
            double x = pos.m_123341_() + 0.5;
            double y = pos.m_123342_() + 0.5;
            double z = pos.m_123343_() + 0.5;
            level.m_8767_(ParticleTypes.f_175830_, x, y, z, 3, 0.35D, 0.35D, 0.35D, 0.05D);
            // Every third sample (0, 3, 6, and so on) adds one extra particle.
            if (sample % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123762_, x, y, z, 1, 0.2D, 0.25D, 0.2D, 0.01D);
            }
        }
    }

    /**
     * Peach logs get their own thunderstruck form. Both thunderstruck blocks map to null and are
     * left alone, and any other log becomes the plain thunderstruck log.
     */
    private static Block replacementFor(BlockState source) {
        if (source.m_60713_(ModBlocks.PEACH_LOG.get())) {
            return ModBlocks.THUNDERSTRUCK_PEACH_LOG.get();
        }
        if (source.m_60713_(ModBlocks.THUNDERSTRUCK_LOG.get())
                || source.m_60713_(ModBlocks.THUNDERSTRUCK_PEACH_LOG.get())) {
            return null;
        }
        return ModBlocks.THUNDERSTRUCK_LOG.get();
    }

    private record LogTransform(BlockPos pos, BlockState source, Block replacement) {}
}
