/*
 * Keeps a per-server, per-level index of the block positions that mechanism-trigger talisman
 * attachments are anchored to, and tells those attachments when the sampled signal power at that
 * position changes. Attachments enter through register and leave through unregister.
 * Neighbour-notify events and reconcileLoaded sample power through sampleLoadedPower, which reads
 * only chunks that are already loaded and reports unknown instead of loading more. changedSnapshot
 * compares each sample with the stored last observation under the class lock, and
 * dispatchIfChanged then calls observeMechanismPower on the matching entities outside that lock.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.entity.talisman.TalismanAttachmentEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class TalismanMechanismTriggerRuntime {
    /**
     * Each server is a weak key, so its index can be collected once nothing else holds the server.
     * Every static synchronized method here locks the class monitor before reading or changing
     * this map.
     */
    private static final Map<MinecraftServer, ServerIndex> SERVERS = new WeakHashMap<>();

    private TalismanMechanismTriggerRuntime() {
    }

    /**
     * Only attachments with m_213877_ false, in a server level, flagged as mechanism triggers and
     * anchored to a block are indexed. The attachment's UUID is filed under the anchor position's
     * long key.
     */
    public static synchronized void register(TalismanAttachmentEntity attachment) {
        if (attachment == null
                || attachment.m_213877_()
                || !(attachment.m_9236_() instanceof ServerLevel level)
                || !attachment.isMechanismTrigger()
                || attachment.anchorKind() != TalismanAttachmentEntity.AnchorKind.BLOCK) {
            return;
        }
        SupportIndex support = levelIndex(level)
                .computeIfAbsent(attachment.anchorBlockPos().m_121878_(), ignored -> new SupportIndex());
        support.attachmentIds.add(attachment.m_20148_());
        // The power is seeded only for a support seen for the first time. If the sample is
        // unknown, the field stays null, so the first definite sample later always counts as a
        // change.
        if (support.lastObservedPower == null) {
            sampleLoadedPower(level, attachment.anchorBlockPos())
                    .ifPresent(powered -> support.lastObservedPower = powered);
        }
    }

    /**
     * The attachment is not re-checked here, so anything that was indexed can be removed. Empty
     * containers are pruned from the bottom up: support, then level, then server.
     */
    public static synchronized void unregister(TalismanAttachmentEntity attachment) {
        if (attachment == null || !(attachment.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerIndex serverIndex = SERVERS.get(level.m_7654_());
        if (serverIndex == null) {
            return;
        }
        Map<Long, SupportIndex> levelIndex = serverIndex.levels.get(level.m_46472_());
        if (levelIndex == null) {
            return;
        }
        SupportIndex support = levelIndex.get(attachment.anchorBlockPos().m_121878_());
        if (support == null) {
            return;
        }
        support.attachmentIds.remove(attachment.m_20148_());
        if (support.attachmentIds.isEmpty()) {
            levelIndex.remove(attachment.anchorBlockPos().m_121878_());
        }
        if (levelIndex.isEmpty()) {
            serverIndex.levels.remove(level.m_46472_());
        }
        if (serverIndex.levels.isEmpty()) {
            SERVERS.remove(level.m_7654_());
        }
    }

    /**
     * Reports a freshly sampled power to one attachment. An unknown sample does nothing, which
     * keeps the previous observation.
     */
    public static void reconcileLoaded(TalismanAttachmentEntity attachment) {
        if (attachment == null
                || attachment.m_213877_()
                || !(attachment.m_9236_() instanceof ServerLevel level)
                || !attachment.isMechanismTrigger()) {
            return;
        }
        sampleLoadedPower(level, attachment.anchorBlockPos())
                .ifPresent(powered -> reconcileKnownPower(attachment, powered));
    }

    /**
     * Returns three states: empty when the answer depends on an unloaded chunk, true when powered,
     * and false only when every contributor is loaded and gives zero.
     */
    public static Optional<Boolean> sampleLoadedPower(ServerLevel level, BlockPos supportPos) {
        if (level == null || supportPos == null) {
            return Optional.empty();
        }
        // The coordinates are shifted right by four before the lookup, for example 37 becomes 2
        // and -1 stays -1. A null chunk means not loaded, and nothing here forces a load.
        LevelChunk supportChunk = level.m_7726_().m_7131_(
                supportPos.m_123341_() >> 4,
                supportPos.m_123343_() >> 4);
        if (supportChunk == null) {
            return Optional.empty();
        }

        BlockState support = supportChunk.m_8055_(supportPos);
        // When m_60795_ holds for the support state, it is reported unpowered without looking at
        // neighbours.
        if (support.m_60795_()) {
            return Optional.of(false);
        }
        if (declaresIntrinsicPower(support, level, supportPos)) {
            return Optional.of(true);
        }

        boolean unknownContributor = false;
        // A positive signal from any loaded neighbour wins at once, even if other neighbours are
        // unknown. For example, five loaded neighbours giving 0 plus one unloaded gives empty, but
        // one neighbour giving 3 gives true.
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = supportPos.m_121945_(direction);
            OptionalInt signal = loadedVanillaSignal(level, neighbourPos, direction);
            if (signal.isEmpty()) {
                unknownContributor = true;
            } else if (signal.getAsInt() > 0) {
                return Optional.of(true);
            }
        }
        return unknownContributor ? Optional.empty() : Optional.of(false);
    }

    /**
     * Runs after every other handler and also for cancelled events, so the index still sees the
     * block change. The notified position and each position next to it are checked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onNeighbourNotify(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // A cheap early exit for levels with no indexed supports, which skips the per-direction
        // sampling.
        if (!hasAnyIndexedSupport(level)) {
            return;
        }
        notifyIndexedSupport(level, event.getPos());
        for (Direction direction : Direction.values()) {
            notifyIndexedSupport(level, event.getPos().m_121945_(direction));
        }
    }

    @SubscribeEvent
    public static synchronized void onServerStopped(ServerStoppedEvent event) {
        if (event.getServer() != null) {
            SERVERS.remove(event.getServer());
        }
    }

    /**
     * A read-only probe of whether a given attachment UUID is filed under a support position in
     * this level.
     */
    public static synchronized boolean isIndexedForGameTest(
            ServerLevel level, BlockPos supportPos, UUID attachmentId) {
        if (level == null || supportPos == null || attachmentId == null) {
            return false;
        }
        ServerIndex serverIndex = SERVERS.get(level.m_7654_());
        if (serverIndex == null) {
            return false;
        }
        Map<Long, SupportIndex> levelIndex = serverIndex.levels.get(level.m_46472_());
        SupportIndex support = levelIndex == null ? null : levelIndex.get(supportPos.m_121878_());
        return support != null && support.attachmentIds.contains(attachmentId);
    }

    private static void notifyIndexedSupport(ServerLevel level, BlockPos supportPos) {
        if (!hasIndexedSupport(level, supportPos)) {
            return;
        }
        Optional<Boolean> powered = sampleLoadedPower(level, supportPos);
        if (powered.isEmpty()) {
            // Power cannot be determined while a relevant chunk is not loaded; keep the last observation.
            return;
        }
        dispatchIfChanged(level, supportPos, powered.get(), null);
    }

    /**
     * The attachment must itself be indexed under its anchor for the dispatch to happen.
     * observeMechanismPower is still called afterwards, whether or not anything changed, so this
     * attachment always receives the sample.
     */
    private static void reconcileKnownPower(TalismanAttachmentEntity attachment, boolean powered) {
        if (!(attachment.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        dispatchIfChanged(level, attachment.anchorBlockPos(), powered, attachment.m_20148_());
        attachment.observeMechanismPower(powered);
    }

    private static void dispatchIfChanged(
            ServerLevel level,
            BlockPos supportPos,
            boolean powered,
            UUID requiredAttachmentId) {
        // The snapshot is taken and the stored power updated under the lock. The loop below runs
        // on this copy, so register or unregister calls made meanwhile cannot disturb it.
        List<UUID> snapshot = changedSnapshot(level, supportPos, powered, requiredAttachmentId);
        if (snapshot.isEmpty()) {
            return;
        }
        for (UUID attachmentId : snapshot) {
            Entity entity = level.m_8791_(attachmentId);
            // Entities are looked up again by UUID and re-checked, so an id whose entity is gone,
            // is no longer a trigger, or has moved to another anchor gets no notice.
            if (entity instanceof TalismanAttachmentEntity attachment
                    && attachment.isMechanismTrigger()
                    && attachment.anchorBlockPos().equals(supportPos)) {
                attachment.observeMechanismPower(powered);
            }
        }
    }

    private static synchronized boolean hasIndexedSupport(ServerLevel level, BlockPos supportPos) {
        ServerIndex serverIndex = SERVERS.get(level.m_7654_());
        if (serverIndex == null) {
            return false;
        }
        Map<Long, SupportIndex> levelIndex = serverIndex.levels.get(level.m_46472_());
        SupportIndex support = levelIndex == null ? null : levelIndex.get(supportPos.m_121878_());
        return support != null && !support.attachmentIds.isEmpty();
    }

    private static synchronized boolean hasAnyIndexedSupport(ServerLevel level) {
        ServerIndex serverIndex = SERVERS.get(level.m_7654_());
        if (serverIndex == null) {
            return false;
        }
        Map<Long, SupportIndex> levelIndex = serverIndex.levels.get(level.m_46472_());
        return levelIndex != null && !levelIndex.isEmpty();
    }

    /**
     * Returns the ids to notify, or an empty list when there is no index entry, the required id is
     * not filed, or the power equals the last observation. A null last observation always counts
     * as a change.
     */
    private static synchronized List<UUID> changedSnapshot(
            ServerLevel level,
            BlockPos supportPos,
            boolean powered,
            UUID requiredAttachmentId) {
        ServerIndex serverIndex = SERVERS.get(level.m_7654_());
        if (serverIndex == null) {
            return List.of();
        }
        Map<Long, SupportIndex> levelIndex = serverIndex.levels.get(level.m_46472_());
        if (levelIndex == null) {
            return List.of();
        }
        SupportIndex support = levelIndex.get(supportPos.m_121878_());
        if (support == null
                || support.attachmentIds.isEmpty()
                || requiredAttachmentId != null && !support.attachmentIds.contains(requiredAttachmentId)) {
            return List.of();
        }
        if (support.lastObservedPower != null && support.lastObservedPower == powered) {
            return List.of();
        }
        // The new power is recorded before returning, so a second identical sample yields an empty
        // list and no repeated notice.
        support.lastObservedPower = powered;
        return new ArrayList<>(support.attachmentIds);
    }

    /**
     * True when the boolean property f_61448_ is set, when the integer property f_61426_ is above
     * zero, or when m_60746_ or m_60775_ is positive toward any direction.
     */
    private static boolean declaresIntrinsicPower(
            BlockState state, ServerLevel level, BlockPos pos) {
        if (state.m_61138_(BlockStateProperties.f_61448_)
                && state.m_61143_(BlockStateProperties.f_61448_)) {
            return true;
        }
        if (state.m_61138_(BlockStateProperties.f_61426_)
                && state.m_61143_(BlockStateProperties.f_61426_) > 0) {
            return true;
        }
        for (Direction direction : Direction.values()) {
            if (state.m_60746_(level, pos, direction) > 0
                    || state.m_60775_(level, pos, direction) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty means the source's chunk, or one of the chunks it depends on, is not loaded.
     */
    private static OptionalInt loadedVanillaSignal(
            ServerLevel level, BlockPos sourcePos, Direction direction) {
        LevelChunk sourceChunk = level.m_7726_().m_7131_(
                sourcePos.m_123341_() >> 4,
                sourcePos.m_123343_() >> 4);
        if (sourceChunk == null) {
            return OptionalInt.empty();
        }
        BlockState source = sourceChunk.m_8055_(sourcePos);
        int weakSignal = source.m_60746_(level, sourcePos, direction);
        // A positive weak signal is enough. When shouldCheckWeakPower is false, the weak value is
        // final even if it is zero, and the source's own neighbours are not consulted.
        if (weakSignal > 0 || !source.shouldCheckWeakPower(level, sourcePos, direction)) {
            return OptionalInt.of(weakSignal);
        }
        OptionalInt directSignal = loadedDirectSignalTo(level, sourcePos);
        if (directSignal.isEmpty()) {
            return OptionalInt.empty();
        }
        // Only reached when weakSignal was not positive, so in practice this returns the direct
        // signal into the source.
        return OptionalInt.of(Math.max(weakSignal, directSignal.getAsInt()));
    }

    /**
     * Takes the strongest m_60775_ value that the receiver's neighbours send toward it and stops
     * at the first positive value. An unloaded neighbour only matters when every loaded neighbour
     * gives zero.
     */
    private static OptionalInt loadedDirectSignalTo(ServerLevel level, BlockPos receiverPos) {
        int strongest = 0;
        boolean unknownContributor = false;
        for (Direction direction : Direction.values()) {
            BlockPos contributorPos = receiverPos.m_121945_(direction);
            LevelChunk contributorChunk = level.m_7726_().m_7131_(
                    contributorPos.m_123341_() >> 4,
                    contributorPos.m_123343_() >> 4);
            if (contributorChunk == null) {
                unknownContributor = true;
                continue;
            }
            BlockState contributor = contributorChunk.m_8055_(contributorPos);
            strongest = Math.max(strongest,
                    contributor.m_60775_(level, contributorPos, direction));
            if (strongest > 0) {
                return OptionalInt.of(strongest);
            }
        }
        return unknownContributor ? OptionalInt.empty() : OptionalInt.of(strongest);
    }

    /**
     * Creates the server and level entries on demand. It is called only from register, which holds
     * the class lock.
     */
    private static Map<Long, SupportIndex> levelIndex(ServerLevel level) {
        ServerIndex serverIndex = SERVERS.computeIfAbsent(level.m_7654_(), ignored -> new ServerIndex());
        return serverIndex.levels.computeIfAbsent(level.m_46472_(), ignored -> new HashMap<>());
    }

    private static final class ServerIndex {
        /**
         * Keyed by level, then by the support position's long key.
         */
        private final Map<ResourceKey<Level>, Map<Long, SupportIndex>> levels = new HashMap<>();
    }

    private static final class SupportIndex {
        /**
         * A sorted set, so dispatch order is the same each time for the same UUIDs, and the same
         * attachment cannot be filed twice.
         */
        private final NavigableSet<UUID> attachmentIds = new TreeSet<>();
        /**
         * Null means no definite sample has been recorded yet.
         */
        private Boolean lastObservedPower;
    }
}
