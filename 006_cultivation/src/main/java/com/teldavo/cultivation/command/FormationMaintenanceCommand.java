/*
 * Registers two maintenance commands and provides a chunk scan for barrier blocks. "xxmem shells"
 * prints DomeShellScheduler statistics for each server level. "xxformation purge", with an
 * optional radius from 1 to 512 and an optional trailing "force", hands the source's level,
 * position and radius to DomeShellScheduler.auditNear. orphanBarriersInChunk walks a chunk's
 * sections and splits barrier blocks into those ActiveDomeIndex places on a dome surface, which
 * are only counted, and the rest, which are returned.
 */
package com.teldavo.cultivation.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.teldavo.cultivation.block.formation.ActiveDomeIndex;
import com.teldavo.cultivation.block.formation.DomeShellScheduler;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FormationMaintenanceCommand {
    private FormationMaintenanceCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("xxmem")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("shells").executes(ctx -> {
                    // One line is sent per level; the global tick time is the same figure in every
                    // line.
                    for (ServerLevel level : ctx.getSource().m_81377_().m_129785_()) {
                        var stats = DomeShellScheduler.statistics(level);
                        ctx.getSource().m_288197_(() -> Component.m_237113_(String.format(
                                Locale.ROOT,
                                "%s shells: loaded=%d active=%d tick=%.3f ms global=%.3f/1.000 ms cleared=%d queued=%d",
                                level.m_46472_().m_135782_(), stats.loadedBarriers(), stats.domes(),
                                stats.lastTickNanos() / 1_000_000.0,
                                DomeShellScheduler.lastTickNanos() / 1_000_000.0,
                                stats.cleared(), stats.queuedChunks())), false);
                    }
                    return 1;
                })));
        event.getDispatcher().register(Commands.m_82127_("xxformation")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("purge")
                        .executes(ctx -> purge(ctx.getSource(), 64))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 512))
                                .executes(ctx -> purge(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "radius")))
                                .then(Commands.m_82127_("force")
                                        .executes(ctx -> purge(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "radius")))))));
    }

    /**
     * Only queues an audit near the source position; the reply is sent at once and carries no
     * results. Returns 1 as the command's result.
     */
    private static int purge(CommandSourceStack source, int radius) {
        DomeShellScheduler.auditNear(source.m_81372_(), BlockPos.m_274446_(source.m_81371_()), radius);
        source.m_288197_(() -> Component.m_237113_(
                "Shell audit queued for loaded chunks; active geometry is always preserved."), false);
        return 1;
    }

    /**
     * Lets tests read how many scheduler jobs are still waiting.
     */
    public static int pendingJobsForGameTest() {
        return DomeShellScheduler.pendingJobs();
    }

    /**
     * ignoredForce is never read. counters must have at least one element; counters[0] is raised
     * for each barrier found on an active dome surface, and every other barrier's position is
     * returned in packed long form.
     */
    public static List<Long> orphanBarriersInChunk(
            ServerLevel level, LevelChunk chunk, boolean ignoredForce, int[] counters) {
        List<Long> result = new ArrayList<>();
        var index = ActiveDomeIndex.get(level);
        for (int si = 0; si < chunk.m_151559_(); ++si) {
            LevelChunkSection section = chunk.m_183278_(si);
            // Sections holding no barrier block are skipped before the 4096-block loop.
            if (!section.m_63002_(s -> s.m_60734_() instanceof SectProtectionBarrierBlock)) {
                continue;
            }
            for (int y = 0; y < 16; ++y) {
                for (int z = 0; z < 16; ++z) {
                    for (int x = 0; x < 16; ++x) {
                        if (!(section.m_62982_(x, y, z).m_60734_()
                                instanceof SectProtectionBarrierBlock)) {
                            continue;
                        }
                        // The world position combines chunk-level offsets with the in-section x, y
                        // and z; y is the section's index value times 16 plus the local y.
                        BlockPos pos = new BlockPos(
                                chunk.m_7697_().m_45604_() + x,
                                chunk.m_151568_(si) * 16 + y,
                                chunk.m_7697_().m_45605_() + z);
                        if (index.onSurface(pos, 1) != null) {
                            counters[0]++;
                        } else {
                            result.add(pos.m_121878_());
                        }
                    }
                }
            }
        }
        return result;
    }
}
