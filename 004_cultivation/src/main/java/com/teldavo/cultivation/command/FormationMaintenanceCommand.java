/*
 * Registers an operator command that queues one purge job per player, keyed by UUID, and a
 * server-tick handler advances each job a fixed number of chunks per tick over the square of
 * chunks around where the caller stood, nearest first. For each chunk it can get, it scans the
 * sections for barrier blocks, keeps those owned by a live dome or a personal shield, and hands
 * the rest to the maintenance journal. Without force, only cells the journal already tracks are
 * handed over. A finished job is removed and reported to its player if that player is still
 * online. Stopping the server drops all pending jobs, and a GameTest helper runs the same job
 * synchronously.
 */
package com.teldavo.cultivation.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationShellMaintenanceSavedData;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.LegacyClientText;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Operator command: {@code /xxformation purge [radius [force]]} scans the resident chunks around the
 * caller, a few per server tick, and hands orphaned sect protection barrier blocks to
 * {@link FormationShellMaintenanceSavedData#enqueueRemoval} for removal.
 *
 * <p>Barriers owned by a live sect dome ({@link SectProtectionDomeHandler#domeOwningBarrier}) or by a
 * personal spirit shield ({@link PersonalSpiritShieldHandler#isPersonalShieldBlock}) are never touched.
 * By default only cells the journal tracks are enqueued; {@code force} skips that check. Unloaded
 * chunks are not loaded.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FormationMaintenanceCommand {
    /**
     * Radius is in blocks and extends that far along X and Z on each side of the caller, so the
     * scanned area is a square, not a circle.
     */
    public static final int DEFAULT_RADIUS = 96;
    public static final int MIN_RADIUS = 16;
    public static final int MAX_RADIUS = 256;

    /** Chunks examined per server tick. */
    public static final int CHUNKS_PER_TICK = 8;

    /**
     * Prefix of the translation keys; the suffixes used are player_only, busy, started, none and
     * done.
     */
    private static final String KEY = "commands.teldavo_cultivation.formation.purge.";

    /**
     * Static state shared by the command and the tick handler. Keying by player UUID allows at
     * most one job per player, and the linked map advances jobs in the order they were started.
     */
    private static final Map<UUID, PurgeJob> PENDING = new LinkedHashMap<>();

    private FormationMaintenanceCommand() {
    }

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        // The bare purge uses DEFAULT_RADIUS without force. Brigadier rejects radii outside
        // MIN_RADIUS..MAX_RADIUS before purge runs, and force can only be given after an explicit
        // radius.
        event.getDispatcher().register(Commands.m_82127_("xxformation")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("purge")
                        .executes(context -> purge(context, DEFAULT_RADIUS, false))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(MIN_RADIUS, MAX_RADIUS))
                                .executes(context -> purge(context, IntegerArgumentType.getInteger(context, "radius"), false))
                                .then(Commands.m_82127_("force")
                                        .executes(context -> purge(context,
                                                IntegerArgumentType.getInteger(context, "radius"), true))))));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is static, so clearing it here keeps jobs from one server run from surviving
        // into the next in the same JVM.
        PENDING.clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Jobs advance once per tick, at END; an empty map costs nothing.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        var iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            PurgeJob job = entry.getValue();
            ServerLevel level = server.m_129880_(job.dimension);
            // A dimension the server no longer returns counts as finished, so the job is dropped
            // instead of retried forever; with a null level no report is sent.
            boolean done = level == null || job.step(level, CHUNKS_PER_TICK);
            if (!done) {
                continue;
            }
            iterator.remove();
            // The player is looked up only when the job completes. If they logged out, the result
            // is discarded without the log line that report would write.
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            if (player != null && level != null) {
                job.report(player, level);
            }
        }
    }

    /**
     * Returns 1 when a job is queued and 0 on refusal: a non-player source, or a job already
     * pending for this player's UUID.
     */
    private static int purge(CommandContext<CommandSourceStack> context, int radius, boolean force) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.m_230896_();
        if (player == null) {
            source.m_81352_(LegacyClientText.translatable(KEY + "player_only"));
            return 0;
        }
        if (PENDING.containsKey(player.m_20148_())) {
            source.m_81352_(LegacyClientText.translatable(KEY + "busy"));
            return 0;
        }
        // The dimension and position are captured now, so the scan area stays fixed even if the
        // player moves while the job runs.
        PurgeJob job = new PurgeJob(player.m_284548_().m_46472_(), player.m_20183_(), radius, force);
        PENDING.put(player.m_20148_(), job);
        // The chunk count in the start message comes from the list the constructor has already
        // built.
        source.m_288197_(() -> LegacyClientText.translatable(KEY + "started", radius, job.chunks.size()), false);
        return 1;
    }

    /** Jobs still in flight. */
    public static int pendingJobsForGameTest() {
        // Counts jobs still in the map, whether finished or not yet reported.
        return PENDING.size();
    }

    /**
     * Scanner: which barrier cells in {@code chunk} must be removed. Everything a live sect dome owns and
     * everything a personal shield owns is kept (counted as owned/personal); tracked (or, with
     * {@code force}, all remaining) cells are the orphans. Returns counts in {@code stats}:
     * owned, personal, untracked (skipped because the journal does not track them).
     */
    public static List<Long> orphanBarriersInChunk(ServerLevel level, LevelChunk chunk, boolean force, int[] stats) {
        Block barrier = ModBlocks.SECT_PROTECTION_BARRIER.get();
        FormationShellMaintenanceSavedData journal = FormationShellMaintenanceSavedData.get(level);
        List<Long> orphans = new ArrayList<>();
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int si = 0; si < sections.length; si++) {
            LevelChunkSection section = sections[si];
            // The predicate test on the section's states gates the 4096-cell loop below, so
            // sections that fail it are never walked cell by cell.
            if (section == null || section.m_188008_() || !section.m_63002_(state -> state.m_60713_(barrier))) {
                continue;
            }
            // The section value for index si is shifted left by 4 to give block Y, e.g. -4 becomes
            // -64; X and Z bases come from the chunk position.
            int baseY = chunk.m_151568_(si) << 4;
            int baseX = chunk.m_7697_().m_45604_();
            int baseZ = chunk.m_7697_().m_45605_();
            for (int dy = 0; dy < 16; dy++) {
                for (int dz = 0; dz < 16; dz++) {
                    for (int dx = 0; dx < 16; dx++) {
                        BlockState state = section.m_62982_(dx, dy, dz);
                        if (!state.m_60713_(barrier)) {
                            continue;
                        }
                        BlockPos pos = new BlockPos(baseX + dx, baseY + dy, baseZ + dz);
                        // Order decides the bucket: a cell owned by a dome is counted as owned
                        // even if it is also a shield block, and it is counted once only.
                        if (SectProtectionDomeHandler.domeOwningBarrier(level, pos) != null) {
                            stats[0]++;
                            continue;
                        }
                        if (PersonalSpiritShieldHandler.isPersonalShieldBlock(level, pos)) {
                            stats[1]++;
                            continue;
                        }
                        // The packed long is the form that both tracksPosition and enqueueRemoval
                        // take.
                        long packed = pos.m_121878_();
                        // With force the journal check is skipped, so any barrier neither owned
                        // nor personal becomes an orphan.
                        if (!force && !journal.tracksPosition(packed)) {
                            stats[2]++;
                            continue;
                        }
                        orphans.add(packed);
                    }
                }
            }
        }
        return orphans;
    }

    /**
     * Holds the sorted chunk list, a cursor into it, and counters that accumulate across ticks
     * until report.
     */
    private static final class PurgeJob {
        private final ResourceKey<Level> dimension;
        private final List<ChunkPos> chunks = new ArrayList<>();
        private final net.minecraft.core.BlockPos origin;
        private final int radius;
        private final boolean force;
        /**
         * Cursor into chunks. It advances even past chunks that could not be scanned, so those are
         * never retried within this job.
         */
        private int index;
        private int scanned;
        private int unresident;
        private int owned;
        private int personal;
        private int untracked;
        private int enqueued;
        /**
         * Sum of enqueueRemoval's return values; report logs enqueued minus inserted as the
         * re-armed count.
         */
        private int inserted;

        private PurgeJob(ResourceKey<Level> dimension, net.minecraft.core.BlockPos origin, int radius, boolean force) {
            this.dimension = dimension;
            this.origin = origin.m_7949_();
            this.radius = radius;
            this.force = force;
            // The shift binds looser than + and -, so this is (x - radius) >> 4, which floors
            // negative values. With x = 0 and radius 96 the range is -6..6, giving 13 x 13 = 169
            // chunks, which takes 22 ticks at 8 per tick.
            int minChunkX = origin.m_123341_() - radius >> 4;
            int maxChunkX = origin.m_123341_() + radius >> 4;
            int minChunkZ = origin.m_123343_() - radius >> 4;
            int maxChunkZ = origin.m_123343_() + radius >> 4;
            for (int cx = minChunkX; cx <= maxChunkX; cx++) {
                for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                    chunks.add(new ChunkPos(cx, cz));
                }
            }
            // Nearest chunks first.
            ChunkPos center = new ChunkPos(origin);
            // Chebyshev ring distance from the centre chunk. List.sort is stable, so chunks in the
            // same ring keep their X-then-Z build order.
            chunks.sort(java.util.Comparator.comparingInt(cp -> Math.max(
                    Math.abs(cp.f_45578_ - center.f_45578_), Math.abs(cp.f_45579_ - center.f_45579_))));
        }

        /** @return true once every chunk has been examined. */
        private boolean step(ServerLevel level, int budget) {
            int done = 0;
            // The budget counts every chunk taken from the list, including unresident ones, so one
            // tick's work is bounded by chunk count, not by blocks scanned.
            while (index < chunks.size() && done < budget) {
                ChunkPos chunkPos = chunks.get(index++);
                done++;
                if (!ChunkResidency.isResident(level, chunkPos.f_45578_, chunkPos.f_45579_)) {
                    unresident++;
                    continue;
                }
                LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
                // A chunk that passed the residency check can still come back null here, and it is
                // counted as unresident as well.
                if (chunk == null) {
                    unresident++;
                    continue;
                }
                scanned++;
                // Fresh per chunk; the indexes are 0 for owned, 1 for personal and 2 for
                // untracked, matching orphanBarriersInChunk.
                int[] stats = new int[3];
                List<Long> orphans = orphanBarriersInChunk(level, chunk, force, stats);
                owned += stats[0];
                personal += stats[1];
                untracked += stats[2];
                if (!orphans.isEmpty()) {
                    inserted += FormationShellMaintenanceSavedData.get(level).enqueueRemoval(orphans, Map.of());
                    enqueued += orphans.size();
                }
            }
            // True once the cursor has passed the end. The min..max range always includes at least
            // the origin's chunk, so the list is never empty.
            return index >= chunks.size();
        }

        private void report(ServerPlayer player, ServerLevel level) {
            TeldavoCultivationMod.LOGGER.info(
                    "[formation] purge by {} at {} radius {} force={}: {} orphan barrier cells handed to the journal ({} new rows, {} re-armed; {} chunks scanned, {} unresident, {} owned by live domes, {} personal shields, {} untracked skipped)",
                    player.m_36316_().getName(), origin.m_123344_(), radius, force, enqueued, inserted,
                    enqueued - inserted, scanned, unresident, owned, personal, untracked);
            // When nothing was handed over, a grey message is sent with one fewer argument. The
            // personal shield count appears only in the log.
            if (enqueued == 0) {
                player.m_213846_(LegacyClientText.translatable(KEY + "none",
                        scanned, unresident, owned, untracked).m_130940_(ChatFormatting.GRAY));
                return;
            }
            player.m_213846_(LegacyClientText.translatable(KEY + "done",
                    enqueued, scanned, unresident, owned, untracked).m_130940_(ChatFormatting.GREEN));
        }
    }

    /** GameTest seam: runs the scanner synchronously over a radius and returns orphans enqueued. */
    public static int purgeForGameTest(ServerLevel level, net.minecraft.core.BlockPos origin, int radius, boolean force) {
        // Throws unless running on a GameTest server.
        if (!net.minecraftforge.gametest.ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("purgeForGameTest is a GameTest seam");
        }
        PurgeJob job = new PurgeJob(level.m_46472_(), origin, radius, force);
        // With an unbounded budget a single step finishes the list. The result is the number of
        // orphans handed over, not the new journal rows.
        while (!job.step(level, Integer.MAX_VALUE)) {
        }
        return job.enqueued;
    }
}
