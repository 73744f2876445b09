/*
 * Queues artifact stacks in per-server saved data and turns each one into a dropped item entity at
 * its origin. enqueueAndAttempt adds a row under a fresh UUID, marks the data dirty and tries the
 * drop at once. onServerTick then retries up to 64 rows at the end of each tick, moving each tried
 * row to the back of the insertion-ordered map so that a long backlog is visited in turn. attempt
 * removes a row only when its stack check fails or the spawn call returns true. load and m_7176_
 * convert the map to and from a "Pending" list of row tags.
 */
package com.teldavo.cultivation.block.refining;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

/**
 * Persisted queue of escrowed artifact stacks that should be dropped as item entities.
 * If the ItemEntity spawn is denied, the row stays queued and is retried every server tick
 * until the drop succeeds; work per tick is bounded by {@link #MAX_ATTEMPTS_PER_TICK}.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RefiningArtifactRecoverySavedData extends SavedData {

    /**
     * get looks the data up under this key, so renaming it leaves rows saved under the old name
     * unread.
     */
    private static final String DATA_NAME = "teldavo_cultivation_refining_artifact_recovery";
    private static final String NBT_PENDING = "Pending";

    /** Maximum {@link #attempt} calls per server tick. */
    private static final int MAX_ATTEMPTS_PER_TICK = 64;

    /**
     * Insertion order matters here: onServerTick removes a key and puts it back, which moves it to
     * the end of a LinkedHashMap.
     */
    private final Map<UUID, PendingArtifact> pending = new LinkedHashMap<>();

    /**
     * Instances come only from get, through load or this constructor.
     */
    private RefiningArtifactRecoverySavedData() {
    }

    /**
     * Loads the queue from the storage of server.m_129783_() under DATA_NAME, or creates an empty
     * one with the constructor when nothing is saved yet.
     */
    private static RefiningArtifactRecoverySavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "Refining artifact recovery requires a server");
        return server.m_129783_()
            .m_8895_()
            .m_164861_(RefiningArtifactRecoverySavedData::load, RefiningArtifactRecoverySavedData::new, DATA_NAME);
    }

    public static void enqueueAndAttempt(ServerLevel level, BlockPos origin, ItemStack stack) {
        // Null arguments and stacks that fail the m_41619_ check return before anything is stored.
        if (level == null || origin == null || stack == null || stack.m_41619_()) return;
        MinecraftServer server = level.m_7654_();
        // Without m_129783_ there is no storage for get to use, so the stack is not queued at all.
        if (server == null || server.m_129783_() == null) {
            return;
        }
        RefiningArtifactRecoverySavedData data = get(server);
        UUID id = UUID.randomUUID();
        // Retrying the UUID keeps keys unique, so the put below never overwrites a row that is
        // already waiting.
        while (data.pending.containsKey(id)) {
            id = UUID.randomUUID();
        }
        // The dimension is kept as its id string because attempt parses it back into a level key
        // and m_7176_ saves it as text.
        data.pending.put(id, new PendingArtifact(level.m_46472_().m_135782_().toString(), origin.m_7949_(), stack.m_41777_()));
        // The row is marked dirty before the attempt, so it is saved even if the spawn is denied.
        data.m_77762_();
        // On success attempt removes the row again in this same call, so a drop that works at once
        // leaves the queue unchanged.
        data.attempt(server, id);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Filtering to END makes each server tick run one batch instead of two.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null || server.m_129783_() == null) {
            return;
        }
        RefiningArtifactRecoverySavedData data = get(server);
        if (data.pending.isEmpty()) {
            return;
        }
        // Keys are copied into scheduled first because the loop below removes and re-puts entries,
        // which would break iteration over keySet. Example: with 150 rows, the first tick tries
        // rows 1–64 and moves them to the back. The next tick tries rows 65–128. The third tick
        // tries rows 129–150 and then 42 rows from the first batch.
        int pendingBefore = data.pending.size();
        List<UUID> scheduled = new ArrayList<>();
        for (UUID id : data.pending.keySet()) {
            if (scheduled.size() >= MAX_ATTEMPTS_PER_TICK) {
                break;
            }
            scheduled.add(id);
        }
        int scanned = 0;
        for (UUID id : scheduled) {
            scanned++;
            PendingArtifact row = data.pending.remove(id);
            if (row == null) {
                continue;
            }
            // Re-insert at the end so the next tick continues with the rows not visited yet.
            data.pending.put(id, row);
            // A successful attempt removes the row that was just re-inserted, so only denied rows
            // stay rotated.
            data.attempt(server, id);
        }
        // Rotating a backlog larger than one batch changes the queue order; persist it.
        if (scanned > 0 && pendingBefore > scheduled.size()) {
            data.m_77762_();
        }
    }

    /**
     * Returns without changes when the dimension id does not parse, the level is not loaded or the
     * m_46805_ check on the origin fails. In each of these cases the row waits for the next tick.
     */
    private void attempt(MinecraftServer server, UUID id) {
        PendingArtifact record = pending.get(id);
        if (record == null || record.stack().m_41619_()) {
            pending.remove(id);
            m_77762_();
            return;
        }
        // A null parse result keeps the row queued, and it is checked again on every tick.
        ResourceLocation dimensionId = ResourceLocation.m_135820_(record.dimension());
        if (dimensionId == null) {
            return;
        }
        ResourceKey<Level> dimension = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
        ServerLevel level = server.m_129880_(dimension);
        if (level == null || !level.m_46805_(record.origin())) {
            return;
        }
        // The entity is centred on the block column one block above the origin: origin (10, 64,
        // -3) spawns at (10.5, 65.0, -2.5).
        ItemEntity entity = new ItemEntity(level,
            record.origin().m_123341_() + 0.5, record.origin().m_123342_() + 1.0, record.origin().m_123343_() + 0.5, record.stack().m_41777_());
        // Only a small upward velocity of 0.2 is set, with no sideways motion.
        entity.m_20334_(0.0, 0.2, 0.0);
        // Removal depends on the return value of m_7967_, so a denied spawn leaves the row for
        // onServerTick.
        if (level.m_7967_(entity)) {
            pending.remove(id);
            m_77762_();
        }
    }

    /**
     * Rows without an Id or a Stack compound are skipped. Rows whose Dimension fails to parse or
     * whose stack fails m_41619_ are left out of the map, so the next save drops them. A repeated
     * saved Id gets a new random UUID instead of overwriting the earlier row.
     */
    public static RefiningArtifactRecoverySavedData load(CompoundTag root) {
        RefiningArtifactRecoverySavedData data = new RefiningArtifactRecoverySavedData();
        ListTag rows = root.m_128437_(NBT_PENDING, 10);
        for (int index = 0; index < rows.size(); index++) {
            CompoundTag row = rows.m_128728_(index);
            if (!row.m_128403_("Id") || !row.m_128425_("Stack", 10)) {
                continue;
            }
            ResourceLocation dimension = ResourceLocation.m_135820_(row.m_128461_("Dimension"));
            ItemStack stack = ItemStack.m_41712_(row.m_128469_("Stack"));
            if (dimension != null && !stack.m_41619_()) {
                UUID id = row.m_128342_("Id");
                while (data.pending.containsKey(id)) {
                    id = UUID.randomUUID();
                }
                data.pending.put(id, new PendingArtifact(
                    dimension.toString(), BlockPos.m_122022_(row.m_128454_("Origin")), stack));
            }
        }
        return data;
    }

    /**
     * Writes each row with the same Id, Dimension, Origin (packed long) and Stack keys that load
     * reads, and skips stacks that fail m_41619_.
     */
    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag root) {
        ListTag rows = new ListTag();
        pending.forEach((id, record) -> {
            if (record.stack().m_41619_()) return;
            CompoundTag row = new CompoundTag();
            row.m_128362_("Id", id);
            row.m_128359_("Dimension", record.dimension());
            row.m_128356_("Origin", record.origin().m_121878_());
            row.m_128365_("Stack", record.stack().m_41739_(new CompoundTag()));
            rows.add(row);
        });
        root.m_128365_(NBT_PENDING, rows);
        return root;
    }

    /**
     * The compact constructor replaces the stack with its m_41777_ result, so a null stack throws
     * here.
     */
    private record PendingArtifact(String dimension, BlockPos origin, ItemStack stack) {
        private PendingArtifact {
            stack = stack.m_41777_();
        }
    }
}
