/*
 * Keeps a durable ledger of NPC death receipts, each a full snapshot of a dead cultivator plus the
 * state of its loot, used to find, check and advance corpse and sect warehouse handoffs. The
 * prepare methods create PREPARED receipts and the mark methods move them through updateState.
 * Every change is first put in the in-memory map and then made durable by durablyRecord, which
 * appends the whole encoded row to a write-ahead sidecar under a rising sequence number or, when
 * no sidecar can be used, rewrites and re-reads the .dat base image; if that fails the map is
 * rolled back. On each get the base image is loaded or created, checked for unreadability and then
 * overlaid once with the sidecar rows newer than its recorded WalSeq. Compaction freezes the
 * encoded rows with the current sequence in captureSaveSnapshot, writes them as the new base
 * image, and finishCompaction empties the sidecar only if no newer row arrived meanwhile.
 */
package com.teldavo.cultivation.entity.npc;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.inventory.GrowingNpcInventory;
import com.teldavo.cultivation.util.AsyncSavedData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Registered on the mod event bus for its one static handler, closeWalOnServerStopped, which
 * closes whatever sidecar is still open.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class NpcDeathReceiptSavedData extends AsyncSavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Key of the WAL sequence already folded into the {@code .dat} base image. It is recorded with
     * every compaction: recovery ignores any sidecar row up to this sequence.
     */
    private static final String NBT_WAL_SEQ = "WalSeq";
    /** Warn — without ever refusing a write — when a sidecar this large has not been compacted. */
    private static final long SIDECAR_WARN_BYTES = 64L * 1024 * 1024;
    /**
     * Names both the .dat file under the world's data folder, as built by receiptDataFile, and the
     * key used for the storage lookup in get.
     */
    private static final String DATA_NAME = "teldavo_cultivation_npc_death_receipts";
    private static final String NBT_RECEIPTS = "Receipts";
    /**
     * Written into every base image by both save paths; the load path shown does not read it back.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * Only PREPARED and APPLIED receipts count toward this cap, so finished receipts never block
     * new prepares.
     */
    private static final int MAX_OPEN_RECEIPTS = 16384;
    public enum Kind { CORPSE, SECT_WAREHOUSE }
    /**
     * PREPARED and APPLIED are the open states counted by requirePrepareCapacity; in updateState
     * CONFLICT refuses every later transition and REANIMATED accepts only a repeated reanimation.
     */
    public enum State { PREPARED, APPLIED, EXTERNALIZED, SECT_COMMITTED, CONFLICT, REANIMATED }

    /**
     * lootSnapshot is the loot captured at death and remainingLoot what is still owed; the prepare
     * methods start them as separate copies of the same list, and terminal later empties
     * lootSnapshot.
     */
    public record Receipt(UUID receiptId, UUID ownerUuid, Kind kind, State state,
                          String destinationDimension, UUID destinationUuid, double x, double y, double z, float yaw,
                          String ownerName, int skinVariant, boolean difuReaper, int surnameIdx, int givenIdx,
                          String beastAppearance, boolean demonRemains, boolean immortalRemains,
                          String sectId, String sectDeathKind, long deathGameTime,
                          List<ItemStack> ownershipSnapshot, List<ItemStack> lootSnapshot, List<ItemStack> remainingLoot,
                          CorpseAptitudeSnapshot aptitude) {
        /**
         * A null aptitude becomes UNKNOWN, so every reader gets a non-null snapshot, and
         * saveReceipt then writes no Aptitude tag unless it is known.
         */
        public Receipt {
            aptitude = aptitude == null ? CorpseAptitudeSnapshot.UNKNOWN : aptitude;
        }

        /**
         * Deep copy handed out by every lookup and prepare method, so a caller editing the
         * returned stacks cannot change the stored receipt or leave it out of step with its cached
         * encoded row.
         */
        private Receipt copy() {
            return new Receipt(receiptId, ownerUuid, kind, state, destinationDimension, destinationUuid,
                    x, y, z, yaw, ownerName, skinVariant, difuReaper, surnameIdx, givenIdx, beastAppearance,
                    demonRemains, immortalRemains, sectId, sectDeathKind, deathGameTime,
                    copyStacks(ownershipSnapshot), copyStacks(lootSnapshot), copyStacks(remainingLoot),
                    aptitude);
        }
        /**
         * Reached from updateState only for a target state outside the five terminal ones; the
         * mark methods never pass such a state.
         */
        Receipt withState(State next) {
            return new Receipt(receiptId, ownerUuid, kind, next, destinationDimension, destinationUuid,
                    x, y, z, yaw, ownerName, skinVariant, difuReaper, surnameIdx, givenIdx, beastAppearance,
                    demonRemains, immortalRemains, sectId, sectDeathKind, deathGameTime,
                    copyStacks(ownershipSnapshot), copyStacks(lootSnapshot), copyStacks(remainingLoot), aptitude);
        }
        /**
         * Like withState but also replaces remainingLoot, leaving lootSnapshot as it was.
         */
        Receipt withRemaining(State next, List<ItemStack> remaining) {
            return new Receipt(receiptId, ownerUuid, kind, next, destinationDimension, destinationUuid,
                    x, y, z, yaw, ownerName, skinVariant, difuReaper, surnameIdx, givenIdx, beastAppearance,
                    demonRemains, immortalRemains, sectId, sectDeathKind, deathGameTime,
                    copyStacks(ownershipSnapshot), copyStacks(lootSnapshot), copyStacks(remaining), aptitude);
        }

        /** A receipt that can never be recovered has no reachable remainder to retain. */
        Receipt terminal(State next, @Nullable List<ItemStack> remaining) {
            // A null remainder keeps the current one (markApplied, markSectCommitted and
            // markConflict pass null); for example EXTERNALIZED with two remaining stacks yields
            // an empty lootSnapshot and copies of those two stacks as remainingLoot.
            List<ItemStack> retainedRemainder = remaining == null
                    ? copyStacks(remainingLoot)
                    : copyStacks(remaining);
            // These two states drop even a supplied remainder, so a sect commit and a reanimation
            // both end with no loot snapshot and no remainder, while the ownership snapshot is
            // kept.
            if (next == State.SECT_COMMITTED || next == State.REANIMATED) {
                retainedRemainder = List.of();
            }
            return new Receipt(receiptId, ownerUuid, kind, next, destinationDimension, destinationUuid,
                    x, y, z, yaw, ownerName, skinVariant, difuReaper, surnameIdx, givenIdx, beastAppearance,
                    demonRemains, immortalRemains, sectId, sectDeathKind, deathGameTime,
                    copyStacks(ownershipSnapshot), List.of(), retainedRemainder, aptitude);
        }
    }

    /**
     * In-memory view keyed by receipt id. Insertion order matters: the destination lookup returns
     * the first match, the ownership lookups return the last, and replacing a value keeps its
     * original position.
     */
    private final Map<UUID, Receipt> receipts = new LinkedHashMap<>();

    /**
     * Encoded rows of the committed receipts. A cached row is reused only while it was encoded
     * from the identical receipt instance, so a newer receipt is never paired with an older row.
     */
    private final Map<UUID, SerializedReceipt> serializedReceipts = new LinkedHashMap<>();

    /** Set once the GameTest clear has run for this instance. */
    private boolean persistedDataClearedForGameTest;
    /**
     * Armed only by failNextExternalizationForGameTest on a GameTest server and cleared by the
     * next markExternalized, which then returns false without touching any receipt.
     */
    private boolean failNextExternalizationForGameTest;

    /** End-to-end sequence of the last transition handed to the journal (never reset by compaction). */
    private long walSequence;

    /** WAL sequence already folded into the {@code .dat} base image. Rows at or below it are skipped. */
    private long compactedWalSequence;

    /**
     * Opened lazily by wal(server) and set to null by closeWal after a failed append or a failed
     * reopen after quarantine.
     */
    @Nullable
    private NpcDeathReceiptWal wal;

    /**
     * Set at the start of ensureWalReplayed, before the sidecar is opened, so replay is tried at
     * most once per instance even when opening fails; once set, detectUnreadableBaseImage no
     * longer checks anything.
     */
    private boolean walReplayed;

    /**
     * True only when the sidecar was replayed to its end. A truncated replay means some rows were
     * never applied, so compacting would write a base image — and then empty the sidecar — that
     * lacks those transitions.
     */
    private boolean walReplayComplete;

    /**
     * True when a non-empty {@code .dat} base image existed but yielded no receipts and no WAL
     * sequence. Compaction is then disabled so the damaged file is kept for recovery.
     */
    private boolean baseImageUnreadable;

    /**
     * Counts successful receipt appends only; removal rows and whole-file fallback writes do not
     * add to it.
     */
    private long walAppends;
    /**
     * Wall-clock millis of the last size warning; zero means none has been logged yet.
     */
    private long lastSidecarSizeWarningMillis;
    /**
     * Never cleared once set, so wal(server) stops trying to open a sidecar and every later
     * durablyRecord goes straight to the whole-file write.
     */
    private boolean walUnavailable;

    /** The sidecar currently open, {@code null} otherwise, so server shutdown can close it. */
    @Nullable
    private static volatile NpcDeathReceiptWal activeWal;

    /**
     * The level's data storage returns its cached instance or builds one with load or the
     * no-argument constructor. Each of the three calls below guards itself, so repeated get calls
     * add little work. detectUnreadableBaseImage must run before replay: it checks nothing once
     * walReplayed is set or replayed rows have filled the map.
     */
    public static NpcDeathReceiptSavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "NPC death receipts require a server");
        NpcDeathReceiptSavedData data = server.m_129783_().m_8895_()
                .m_164861_(NpcDeathReceiptSavedData::load, NpcDeathReceiptSavedData::new, DATA_NAME);
        data.detectUnreadableBaseImage(server);
        // Recovery runs before the GameTest clear below, so the clear discards the replayed rows too.
        data.ensureWalReplayed(server);
        data.clearPersistedDataForGameTest();
        return data;
    }

    /**
     * Runs once per instance on GameTest servers so each run starts from an empty journal. A
     * failed reset is ignored and leaves the old rows on disk.
     */
    private void clearPersistedDataForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer() || persistedDataClearedForGameTest) {
            return;
        }
        persistedDataClearedForGameTest = true;
        // The data is only marked changed when there was something to discard.
        if (!this.receipts.isEmpty()) {
            receipts.clear();
            serializedReceipts.clear();
            m_77762_();
        }
        NpcDeathReceiptWal sidecar = wal;
        if (sidecar == null) {
            return;
        }
        try {
            sidecar.reset();
            // With the sidecar empty there is nothing left to fold in.
            compactedWalSequence = walSequence;
        } catch (IOException | RuntimeException ignored) {
        }
    }

    public synchronized Receipt prepareCorpse(
            MinecraftServer server,
            WanderingCultivatorEntity source,
            UUID destinationUuid,
            String destinationDimension,
            List<ItemStack> ownership,
            List<ItemStack> loot) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(destinationUuid, "destinationUuid");
        // The capacity check and canonicalCorpseLoot both run before any state changes, so a full
        // journal or loot that does not fit the staging container throws with nothing to undo.
        requirePrepareCapacity();
        List<ItemStack> canonicalLoot = canonicalCorpseLoot(loot);
        UUID receiptId = UUID.randomUUID();
        Receipt receipt = new Receipt(
                receiptId,
                source.m_20148_(),
                Kind.CORPSE,
                State.PREPARED,
                safeString(destinationDimension),
                destinationUuid,
                source.m_20185_(),
                source.m_20186_(),
                source.m_20189_(),
                source.m_146908_(),
                source.getCultivatorNameStorage(),
                source.getSkinVariant(),
                source.isDifuReaper(),
                source.getSurnameIdx(),
                source.getGivenIdx(),
                BeastCorpseAppearance.fromNpc(source),
                source.race() == Race.DEMON,
                BloodEssenceRules.rank(source.getRealm()) == 2,
                "",
                "",
                0L,
                copyStacks(ownership),
                copyStacks(canonicalLoot),
                copyStacks(canonicalLoot),
                CorpseAptitudeSnapshot.ofNpc(source));
        // The receipt must be in the map before durablyRecord because the whole-file fallback
        // writes the map's contents and then reads this receipt back from the written file.
        receipts.put(receiptId, receipt);
        m_77762_();
        // If recording fails the receipt is removed again and the caller gets an
        // IllegalStateException instead of a receipt.
        if (!durablyRecord(server, receipt)) {
            receipts.remove(receiptId);
            m_77762_();
            throw new IllegalStateException("Unable to durably prepare NPC death receipt " + receiptId);
        }
        return receipt.copy();
    }

    public synchronized Receipt prepareSect(
            MinecraftServer server,
            WanderingCultivatorEntity source,
            String sectId,
            List<ItemStack> ownership) {
        // The ownership list doubles as the loot list, the death kind is "DEATH" and the death
        // time is read from the source's level.
        return prepareSect(server, source, sectId, ownership, ownership,
                "DEATH", source.m_9236_().m_46467_());
    }

    /**
     * Snapshot a sect-bound NPC, keeping its ownership manifest and its relics as separate lists.
     */
    public synchronized Receipt prepareSect(
            MinecraftServer server,
            WanderingCultivatorEntity source,
            String sectId,
            List<ItemStack> ownership,
            List<ItemStack> loot,
            String deathKind,
            long deathGameTime) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(source, "source");
        // Unlike the corpse path, the loot is not canonicalised or checked against a container;
        // copyStacks only drops null and empty stacks.
        requirePrepareCapacity();
        UUID receiptId = UUID.randomUUID();
        Receipt receipt = new Receipt(
                receiptId,
                source.m_20148_(),
                Kind.SECT_WAREHOUSE,
                State.PREPARED,
                "",
                new UUID(0L, 0L),
                source.m_20185_(),
                source.m_20186_(),
                source.m_20189_(),
                source.m_146908_(),
                source.getCultivatorNameStorage(),
                source.getSkinVariant(),
                source.isDifuReaper(),
                source.getSurnameIdx(),
                source.getGivenIdx(),
                BeastCorpseAppearance.fromNpc(source),
                source.race() == Race.DEMON,
                BloodEssenceRules.rank(source.getRealm()) == 2,
                safeString(sectId),
                safeString(deathKind),
                deathGameTime,
                copyStacks(ownership),
                copyStacks(loot),
                copyStacks(loot),
                CorpseAptitudeSnapshot.ofNpc(source));
        // Same ordering as prepareCorpse: store, then record, then roll back and throw on failure.
        receipts.put(receiptId, receipt);
        m_77762_();
        if (!durablyRecord(server, receipt)) {
            receipts.remove(receiptId);
            m_77762_();
            throw new IllegalStateException("Unable to durably prepare sect death receipt " + receiptId);
        }
        return receipt.copy();
    }

    /**
     * Move a receipt's recorded position in memory only; the change is not journalled.
     */
    public synchronized boolean relocateReceiptDestinationForGameTest(
            UUID receiptId, double x, double y, double z) {
        // Unknown ids return false with no change.
        Receipt current = receipts.get(receiptId);
        if (current == null) {
            return false;
        }
        // The new instance reuses the current stack lists without copying; because it is a
        // different instance, the cached encoded row no longer matches by identity and the next
        // compaction re-encodes it.
        receipts.put(receiptId, new Receipt(
                current.receiptId(),
                current.ownerUuid(),
                current.kind(),
                current.state(),
                current.destinationDimension(),
                current.destinationUuid(),
                x,
                y,
                z,
                current.yaw(),
                current.ownerName(),
                current.skinVariant(),
                current.difuReaper(),
                current.surnameIdx(),
                current.givenIdx(),
                current.beastAppearance(),
                current.demonRemains(),
                current.immortalRemains(),
                current.sectId(),
                current.sectDeathKind(),
                current.deathGameTime(),
                current.ownershipSnapshot(),
                current.lootSnapshot(),
                current.remainingLoot(),
                current.aptitude()));
        m_77762_();
        return true;
    }

    @Nullable
    public synchronized Receipt find(UUID receiptId) {
        // A null id returns null without touching the map.
        Receipt receipt = receiptId == null ? null : receipts.get(receiptId);
        return receipt == null ? null : receipt.copy();
    }

    /**
     * Succeeds only when the caller's view of the corpse matches the recorded remainder, then
     * records the new remainder through markExternalized, so an armed GameTest fault also makes
     * this return false. Unknown ids, another owner, sect receipts, CONFLICT and REANIMATED are
     * all rejected.
     */
    public synchronized boolean commitRemains(MinecraftServer server, UUID id, UUID owner,
                                              List<ItemStack> expectedSlots, List<ItemStack> nextSlots) {
        Receipt current = receipts.get(id);
        if (current == null || !current.ownerUuid.equals(owner) || current.kind != Kind.CORPSE
                || current.state == State.CONFLICT || current.state == State.REANIMATED) return false;
        // Empty expected slots are skipped and the rest must match remainingLoot in order: slots
        // [A, empty, B] against remainder [A, B] match with index ending at 2, while [A] alone
        // fails the size check below.
        int index = 0;
        for (ItemStack stack : expectedSlots) {
            if (stack.m_41619_()) continue;
            if (index >= current.remainingLoot.size()
                    || !ItemStack.m_41728_(stack, current.remainingLoot.get(index++))) return false;
        }
        // A remainder entry that no expected slot reached fails the comparison here.
        if (index != current.remainingLoot.size()) return false;
        List<ItemStack> next = new java.util.ArrayList<>();
        // Empty slots are dropped; the stacks themselves are copied later when terminal rebuilds
        // the remainder.
        for (ItemStack stack : nextSlots) if (!stack.m_41619_()) next.add(stack);
        return markExternalized(server, id, next);
    }

    @Nullable
    public synchronized Receipt findCorpseReceipt(UUID ownerUuid, UUID destinationUuid) {
        // Returns the first receipt in insertion order with this owner and destination, in any
        // state, CONFLICT and REANIMATED included.
        if (ownerUuid == null || destinationUuid == null) {
            return null;
        }
        for (Receipt receipt : receipts.values()) {
            if (receipt.kind == Kind.CORPSE
                    && ownerUuid.equals(receipt.ownerUuid)
                    && destinationUuid.equals(receipt.destinationUuid)) {
                return receipt.copy();
            }
        }
        return null;
    }

    @Nullable
    public synchronized Receipt findCorpseReceipt(UUID ownerUuid, List<ItemStack> ownershipSnapshot) {
        if (ownerUuid == null || ownershipSnapshot == null) {
            return null;
        }
        // Unlike the destination lookup, the last matching receipt in insertion order wins, and
        // the comparison is the ordered one in sameOrderedStacks, which ignores empty stacks.
        Receipt match = null;
        for (Receipt receipt : receipts.values()) {
            if (receipt.kind != Kind.CORPSE
                    || !ownerUuid.equals(receipt.ownerUuid)
                    || receipt.state == State.CONFLICT
                    || receipt.state == State.REANIMATED) {
                continue;
            }
            if (sameOrderedStacks(receipt.ownershipSnapshot, ownershipSnapshot)) {
                match = receipt;
            }
        }
        return match == null ? null : match.copy();
    }

    /**
     * Find the last non-conflict, non-reanimated warehouse receipt of the owner whose ownership
     * snapshot matches the given one.
     */
    @Nullable
    public synchronized Receipt findSectReceipt(UUID ownerUuid, List<ItemStack> ownershipSnapshot) {
        if (ownerUuid == null || ownershipSnapshot == null) {
            return null;
        }
        // Same scan as the corpse ownership lookup, restricted to SECT_WAREHOUSE receipts.
        Receipt match = null;
        for (Receipt receipt : receipts.values()) {
            if (receipt.kind != Kind.SECT_WAREHOUSE
                    || !ownerUuid.equals(receipt.ownerUuid)
                    || receipt.state == State.CONFLICT
                    || receipt.state == State.REANIMATED) {
                continue;
            }
            if (sameOrderedStacks(receipt.ownershipSnapshot, ownershipSnapshot)) {
                match = receipt;
            }
        }
        return match == null ? null : match.copy();
    }

    public synchronized boolean markReanimated(MinecraftServer server, UUID receiptId) {
        // A receipt already REANIMATED returns true here without a new journal row, so repeating
        // the call is harmless.
        return updateState(server, receiptId, State.REANIMATED, List.of(), true);
    }

    public synchronized void markApplied(MinecraftServer server, UUID receiptId) {
        // The result is discarded; a null remainder keeps the current one while terminal empties
        // the loot snapshot.
        updateState(server, receiptId, State.APPLIED, null, true);
    }

    public synchronized boolean markExternalized(
            MinecraftServer server,
            UUID receiptId,
            List<ItemStack> remaining) {
        // The fault is checked before updateState, so an armed fault is spent even when the id is
        // unknown.
        if (failNextExternalizationForGameTest) {
            failNextExternalizationForGameTest = false;
            return false;
        }
        return updateState(server, receiptId, State.EXTERNALIZED, remaining, true);
    }

    /** GameTest-only fault seam. It is armed explicitly and consumed by one externalization. */
    public synchronized void failNextExternalizationForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("NPC death receipt failure injection is GameTest-only");
        }
        this.failNextExternalizationForGameTest = true;
    }

    public synchronized boolean markSectCommitted(MinecraftServer server, UUID receiptId) {
        // No kind check applies here, and terminal discards any remainder for this state.
        return updateState(server, receiptId, State.SECT_COMMITTED, null, true);
    }

    public synchronized void markConflict(MinecraftServer server, UUID receiptId) {
        // After this succeeds, every later mark call on the receipt fails, including a second
        // markConflict.
        updateState(server, receiptId, State.CONFLICT, null, true);
    }

    private boolean updateState(MinecraftServer server, UUID receiptId, State state,
                                @Nullable List<ItemStack> remaining, boolean flush) {
        // Order of work: reject impossible transitions, build the next receipt, store it, journal
        // it, and restore the old receipt if journaling fails.
        Receipt current = receipts.get(receiptId);
        if (current == null) return false;
        // A reanimated receipt only accepts a repeated reanimation.
        if (current.state == State.REANIMATED) {
            // A repeated reanimation reports success without writing anything.
            return state == State.REANIMATED;
        }
        // CONFLICT is terminal; only corpse receipts can be externalized.
        if (current.state == State.CONFLICT
                || (state == State.EXTERNALIZED && current.kind != Kind.CORPSE)) {
            return false;
        }
        // Every state the mark methods pass goes through terminal; only another target, such as
        // PREPARED, would reach withState or withRemaining.
        Receipt next = state == State.APPLIED
                || state == State.EXTERNALIZED
                || state == State.SECT_COMMITTED
                || state == State.CONFLICT
                || state == State.REANIMATED
                ? current.terminal(state, remaining)
                : remaining == null
                ? current.withState(state)
                : current.withRemaining(state, remaining);
        // The new receipt is stored before journaling because the whole-file fallback writes and
        // verifies the map's contents.
        receipts.put(receiptId, next);
        m_77762_();
        // Every caller shown passes true, so this early return is never taken by them.
        if (!flush) {
            return true;
        }
        if (durablyRecord(server, next)) {
            return true;
        }
        // The transition could not be made durable; restore the previous receipt.
        receipts.put(receiptId, current);
        m_77762_();
        return false;
    }

    /**
     * Null or unknown ids do nothing, so no removal row is written for them.
     */
    public synchronized void removeForGameTest(UUID receiptId) {
        if (receiptId == null) {
            return;
        }
        if (this.receipts.remove(receiptId) == null) {
            return;
        }
        this.m_77762_();
        this.journalRemoval(receiptId);
    }

    /** Journal a test-only discard so it survives recovery exactly like any other committed entry. */
    private void journalRemoval(UUID receiptId) {
        // Only an already open sidecar is used; with none, the removal reaches disk only when the
        // base image is next written.
        NpcDeathReceiptWal sidecar = this.wal;
        if (sidecar == null) {
            return;
        }
        CompoundTag row = new CompoundTag();
        row.m_128362_("ReceiptId", receiptId);
        row.m_128379_("Removed", true);
        try {
            // The sequence is claimed before the append and handed back on failure, so the next
            // row reuses it: walSequence 7, row written as 8, failure returns it to 7.
            sidecar.append(++this.walSequence, row);
        } catch (IOException | RuntimeException failure) {
            --this.walSequence;
            LOGGER.warn("Could not journal the removal of test receipt {}", receiptId, failure);
        }
    }

    /**
     * Record the receipt's complete candidate state in the write-ahead sidecar, or in the whole
     * base image when no sidecar is available.
     */
    private boolean durablyRecord(MinecraftServer server, Receipt expected) {
        // Journal writes are confined to the server thread.
        if (!server.m_18695_()) {
            throw new IllegalStateException("The NPC death receipt journal must be written on the Minecraft server thread; got "
                    + Thread.currentThread().getName());
        }
        // Encoding comes first so a receipt that cannot be encoded fails before any disk write;
        // callers then roll back.
        CompoundTag row;
        try {
            row = saveReceipt(expected);
            // The cache entry holds the same instance the map holds, so captureSaveSnapshot can
            // reuse this row unless the receipt changes again.
            this.serializedReceipts.put(expected.receiptId(), new SerializedReceipt(expected, row));
        } catch (RuntimeException malformed) {
            LOGGER.error("Failed to serialize NPC death receipt {}", expected.receiptId, malformed);
            return false;
        }
        NpcDeathReceiptWal sidecar = this.wal(server);
        if (sidecar == null) {
            // Without a sidecar the whole base image must be written and verified.
            return this.legacyFlushAndVerify(server, expected);
        }
        try {
            // Each row carries the whole receipt, so replay only needs to overwrite by id; a
            // failed append hands back its sequence as in journalRemoval.
            sidecar.append(++this.walSequence, row);
            ++this.walAppends;
            this.warnIfSidecarIsUnreasonablyLarge(sidecar);
            return true;
        } catch (IOException | RuntimeException failure) {
            --this.walSequence;
            LOGGER.error("Failed to append NPC death receipt {} to {}; falling back to the whole-file journal write",
                    expected.receiptId, sidecar.path(), failure);
            // After one failed append the sidecar is abandoned for this instance's lifetime and
            // the transition is retried as a whole-file write.
            this.walUnavailable = true;
            this.closeWal();
            return this.legacyFlushAndVerify(server, expected);
        }
    }

    /**
     * Both steps must succeed: the base image is written, then read back to confirm it holds
     * exactly this receipt's encoding. Any runtime exception counts as a failed write.
     */
    private boolean legacyFlushAndVerify(MinecraftServer server, Receipt expected) {
        try {
            File dataFile = receiptDataFile(server);
            return flushSavedData(dataFile) && verifyPersistedReceipt(server, expected);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Open the sidecar on first use, or {@code null} when this world cannot host one. */
    @Nullable
    private NpcDeathReceiptWal wal(MinecraftServer server) {
        if (this.walUnavailable) {
            return null;
        }
        if (this.wal != null) {
            return this.wal;
        }
        // A level path that cannot host a sidecar turns the sidecar off for good, like a failed
        // open.
        Path sidecar = NpcDeathReceiptWal.sidecarPathOrNull(receiptDataFile(server).toPath());
        if (sidecar == null) {
            this.walUnavailable = true;
            return null;
        }
        try {
            this.wal = NpcDeathReceiptWal.open(sidecar);
            // Published in the static field so the server-stopped handler can close it even
            // without a reference to this instance.
            activeWal = this.wal;
            return this.wal;
        } catch (IOException | RuntimeException failure) {
            // Stop retrying the open; later transitions use the whole-file write.
            this.walUnavailable = true;
            LOGGER.error("Could not open the NPC death receipt sidecar at {}; every transition will use the slow whole-file journal write instead",
                    sidecar, failure);
            return null;
        }
    }

    /**
     * Replay the sidecar into the in-memory view exactly once, after the {@code .dat} is loaded,
     * so that a compaction can never fold a stale in-memory view over rows the sidecar still holds.
     */
    private synchronized void ensureWalReplayed(MinecraftServer server) {
        if (this.walReplayed) {
            return;
        }
        // Set before opening the sidecar so neither a failed open nor a failed replay is retried.
        this.walReplayed = true;
        NpcDeathReceiptWal sidecar = this.wal(server);
        if (sidecar == null) {
            return;
        }
        try {
            int restored = 0;
            NpcDeathReceiptWal.ReplayResult replayed = sidecar.replay();
            for (NpcDeathReceiptWal.Record record : replayed.records()) {
                // The sequence rises past every row, skipped ones included, so new appends never
                // reuse a number: base WalSeq 10 and sidecar rows 8 to 13 apply rows 11 to 13, and
                // the next append gets 14.
                this.walSequence = Math.max(this.walSequence, record.sequence());
                // Rows the base image already holds are skipped.
                if (record.sequence() <= this.compactedWalSequence) {
                    continue;
                }
                CompoundTag row = record.row();
                // A removal row counts as restored only if it actually removed a receipt.
                if (row.m_128471_("Removed")) {
                    if (row.m_128403_("ReceiptId") && this.receipts.remove(row.m_128342_("ReceiptId")) != null) {
                        restored++;
                    }
                    continue;
                }
                // Rows that do not decode into a receipt are skipped without counting.
                Receipt receipt = loadReceipt(row);
                if (receipt == null) {
                    continue;
                }
                this.receipts.put(receipt.receiptId, receipt);
                restored++;
            }
            // Reached whether or not the sidecar was whole; only an exception from replay leaves
            // this false, which then blocks compaction in canSaveSnapshot.
            this.walReplayComplete = true;
            if (!replayed.complete()) {
                // Recover from a corrupted journal without hiding it or destroying the damaged bytes.
                LOGGER.error("The NPC death receipt sidecar at {} is damaged ({} unreadable byte(s)). It has been moved aside as {} and a fresh one opened; {} transition(s) before the damage were recovered.",
                        sidecar.path(), replayed.damagedBytes(), sidecar.quarantinePathHint(), restored);
                try {
                    // The quarantined file keeps the damaged bytes and the fresh sidecar takes its
                    // place in both fields.
                    this.wal = sidecar.quarantineAndReopen();
                    activeWal = this.wal;
                } catch (IOException | RuntimeException unrecoverable) {
                    LOGGER.error("Could not reopen the NPC death receipt sidecar after quarantine; falling back to the whole-file journal write",
                            unrecoverable);
                    this.walUnavailable = true;
                    this.closeWal();
                }
                // Persist the recovered state into the base image.
                this.m_77762_();
            }
            // Restored rows are not yet in the base image, so the data is marked changed for the
            // next save.
            if (restored > 0) {
                this.m_77762_();
                LOGGER.info("Replayed {} NPC death receipt transition(s) written after the last journal compaction",
                        restored);
            }
        } catch (IOException | RuntimeException failure) {
            LOGGER.error("Failed to replay the NPC death receipt sidecar at {}; it will be kept intact and no compaction will empty it",
                    sidecar.path(), failure);
        }
    }

    @Override
    protected boolean canSaveSnapshot() {
        // A damaged base image blocks compaction for this instance; with no sidecar open,
        // compaction has nothing to truncate and is allowed.
        if (this.baseImageUnreadable) {
            return false;
        }
        // Compacting truncates the sidecar. If replay stopped before its end, some transitions were
        // never applied to the in-memory view, and the base image would silently lose them.
        if (this.wal != null && !this.walReplayComplete) {
            LOGGER.warn("Refusing to compact the NPC death receipt journal: its sidecar was not replayed in full, so the base image would be written without those rows");
            return false;
        }
        return true;
    }

    @Override
    protected synchronized Snapshot captureSaveSnapshot() {
        // The sequence and the rows are read under the same lock, so the base image records
        // exactly which rows it already holds.
        long compactingThrough = this.walSequence;
        List<CompoundTag> frozen = new ArrayList<>(this.receipts.size());
        // Cached rows for receipts no longer in the map are dropped here.
        this.serializedReceipts.keySet().retainAll(this.receipts.keySet());
        for (Receipt receipt : this.receipts.values()) {
            SerializedReceipt cached = this.serializedReceipts.get(receipt.receiptId());
            // Rows are reused only for the identical instance; any receipt replaced since it was
            // encoded is encoded again.
            if (cached == null || cached.receipt() != receipt) {
                cached = new SerializedReceipt(receipt, saveReceipt(receipt));
                this.serializedReceipts.put(receipt.receiptId(), cached);
            }
            frozen.add(cached.row());
        }
        // The first callback builds the base image tag from the frozen rows; the second passes the
        // same sequence to finishCompaction.
        return new Snapshot(
                () -> saveSerializedSnapshot(frozen, compactingThrough),
                () -> finishCompaction(compactingThrough));
    }

    /**
     * Same layout as saveReceiptSnapshot, but from rows already encoded.
     */
    private static CompoundTag saveSerializedSnapshot(List<CompoundTag> frozen, long sequence) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("SchemaVersion", SCHEMA_VERSION);
        tag.m_128356_(NBT_WAL_SEQ, sequence);
        ListTag rows = new ListTag();
        rows.addAll(frozen);
        tag.m_128365_(NBT_RECEIPTS, rows);
        return tag;
    }

    private record SerializedReceipt(Receipt receipt, CompoundTag row) {
    }

    /**
     * Truncate the sidecar only when no newer sequence was allocated while the base image for
     * {@code compactingThrough} was being written.
     */
    private void finishCompaction(long compactingThrough) {
        // Set even when the sidecar is kept, so recovery skips rows at or below it: compacting
        // through 10 while row 11 is appended keeps the sidecar, and a restart replays only row
        // 11.
        this.compactedWalSequence = compactingThrough;
        NpcDeathReceiptWal sidecar = this.wal;
        if (sidecar == null || this.walSequence != compactingThrough) {
            return;
        }
        try {
            sidecar.reset();
        } catch (IOException | RuntimeException failure) {
            // The sidecar still holds rows the base image now also holds. Recovery skips them by
            // sequence, so nothing is lost.
            LOGGER.warn("Could not truncate the NPC death receipt sidecar after compaction", failure);
        }
    }

    /** Close the open sidecar when the server stops. */
    @SubscribeEvent
    public static void closeWalOnServerStopped(ServerStoppedEvent event) {
        // The static field is swapped to null before closing, so the handler closes a given
        // sidecar at most once.
        NpcDeathReceiptWal sidecar = activeWal;
        activeWal = null;
        if (sidecar == null) {
            return;
        }
        try {
            sidecar.close();
        } catch (IOException | RuntimeException ignored) {
            // Shutdown must not be held up by a sidecar that cannot be closed.
        }
    }

    private void closeWal() {
        NpcDeathReceiptWal sidecar = this.wal;
        this.wal = null;
        // The static field is cleared only if it still points at this instance's sidecar.
        if (activeWal == sidecar) {
            activeWal = null;
        }
        if (sidecar == null) {
            return;
        }
        try {
            sidecar.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private synchronized void detectUnreadableBaseImage(MinecraftServer server) {
        // Checks only a fresh, unreplayed instance whose load produced no receipts and no WAL
        // sequence.
        if (this.baseImageUnreadable || this.walReplayed || !this.receipts.isEmpty() || this.walSequence != 0L) {
            return;
        }
        File base = receiptDataFile(server);
        // A missing or zero-length file counts as a new world; anything larger means the base
        // image could not be read.
        if (base.isFile() && base.length() > 0L) {
            this.baseImageUnreadable = true;
            LOGGER.error("The NPC death receipt base image at {} exists ({} bytes) but produced an empty journal, so it is unreadable. Compaction is disabled to preserve the damaged file for recovery; new transitions still go to the sidecar.",
                    base, base.length());
        }
    }

    /**
     * The threshold is 64 MiB, 67,108,864 bytes; smaller sidecars return at once.
     */
    private void warnIfSidecarIsUnreasonablyLarge(NpcDeathReceiptWal sidecar) {
        long size = sidecar.sizeBytes();
        if (size < SIDECAR_WARN_BYTES) {
            return;
        }
        // Warn, never refuse: the transition has already been recorded. At most one warning a minute.
        long now = System.currentTimeMillis();
        // Warnings are at least 60,000 ms apart: after one at 100,000 ms, one at 130,000 ms is
        // suppressed and one at 160,000 ms is logged; a clock that went backwards also allows a
        // warning.
        if (this.lastSidecarSizeWarningMillis > 0L
                && now >= this.lastSidecarSizeWarningMillis
                && now - this.lastSidecarSizeWarningMillis < 60_000L) {
            return;
        }
        this.lastSidecarSizeWarningMillis = now;
        LOGGER.warn("The NPC death receipt sidecar at {} has reached {} bytes without being compacted; autosave should empty it every 6000 ticks",
                sidecar.path(), size);
    }

    /**
     * The receipt ids a fresh process would load: the {@code .dat} base image overlaid with every
     * sidecar transition the base image does not already hold.
     */
    public static Set<UUID> persistedReceiptIdsForGameTest(MinecraftServer server) {
        // Rebuilds the id set from disk alone, ignoring the in-memory view; an unreadable base
        // image leaves the set empty and the base sequence 0, so every sidecar row counts.
        LinkedHashMap<UUID, Boolean> present = new LinkedHashMap<>();
        File base = receiptDataFile(server);
        long baseSequence = 0L;
        if (base.isFile()) {
            try {
                // The receipt payload sits under the "data" compound of the file, the same place
                // verifyPersistedReceipt reads it from.
                CompoundTag payload = NbtIo.m_128937_(base).m_128469_("data");
                baseSequence = payload.m_128454_(NBT_WAL_SEQ);
                ListTag rows = payload.m_128437_(NBT_RECEIPTS, 10);
                for (int index = 0; index < rows.size(); index++) {
                    CompoundTag row = rows.m_128728_(index);
                    if (row.m_128403_("ReceiptId")) {
                        present.put(row.m_128342_("ReceiptId"), Boolean.TRUE);
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            }
        }
        Path sidecar = NpcDeathReceiptWal.sidecarPathOrNull(base.toPath());
        if (sidecar != null) {
            for (NpcDeathReceiptWal.Record record : NpcDeathReceiptWal.readAllQuietly(sidecar)) {
                if (record.sequence() <= baseSequence) {
                    continue;
                }
                CompoundTag row = record.row();
                if (!row.m_128403_("ReceiptId")) {
                    continue;
                }
                if (row.m_128471_("Removed")) {
                    present.remove(row.m_128342_("ReceiptId"));
                } else {
                    present.put(row.m_128342_("ReceiptId"), Boolean.TRUE);
                }
            }
        }
        // The key set keeps insertion order: base image rows first, then rows added from the
        // sidecar.
        return present.keySet();
    }

    /**
     * Locate the sidecar for a durability assertion, or {@code null} for a level that cannot host one.
     */
    @Nullable
    public static Path sidecarPathForGameTest(MinecraftServer server) {
        return NpcDeathReceiptWal.sidecarPathOrNull(receiptDataFile(server).toPath());
    }

    /** Fold every committed transition into the base image. */
    public void compactForGameTest(MinecraftServer server) {
        this.flushSavedData(receiptDataFile(server));
    }

    /** Request a compaction through the normal save path. GameTest-only. */
    public void queueCompactionForGameTest(MinecraftServer server) {
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("Receipt compaction seam is GameTest-only");
        }
        this.m_77757_(receiptDataFile(server));
    }

    public synchronized long walAppendsForGameTest() {
        return this.walAppends;
    }

    public synchronized long walSizeForGameTest() {
        NpcDeathReceiptWal sidecar = this.wal;
        // Returns -1 when no sidecar is open for this instance.
        return sidecar == null ? -1L : sidecar.sizeBytes();
    }

    /**
     * Any missing file, missing row, read error or mismatch returns false; the first row with the
     * id decides.
     */
    private boolean verifyPersistedReceipt(MinecraftServer server, Receipt expected) {
        try {
            File dataFile = receiptDataFile(server);
            if (!dataFile.isFile()) {
                return false;
            }
            CompoundTag root = NbtIo.m_128937_(dataFile);
            CompoundTag payload = root.m_128469_("data");
            ListTag rows = payload.m_128437_(NBT_RECEIPTS, 10);
            for (int index = 0; index < rows.size(); index++) {
                CompoundTag row = rows.m_128728_(index);
                if (row.m_128403_("ReceiptId") && expected.receiptId.equals(row.m_128342_("ReceiptId"))) {
                    // The row must equal a fresh encoding exactly, so any field written
                    // differently fails the check.
                    return saveReceipt(expected).equals(row);
                }
            }
            return false;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * The file lives in the data folder under the server's level resource root.
     */
    private static File receiptDataFile(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_)
                .resolve("data")
                .resolve(DATA_NAME + ".dat")
                .toFile();
    }

    /**
     * compactedWalSequence starts at the stored sequence, so replay skips every sidecar row the
     * base image already holds.
     */
    private static NpcDeathReceiptSavedData load(CompoundTag tag) {
        NpcDeathReceiptSavedData data = new NpcDeathReceiptSavedData();
        data.walSequence = tag.m_128454_(NBT_WAL_SEQ);
        data.compactedWalSequence = data.walSequence;
        ListTag rows = tag.m_128437_(NBT_RECEIPTS, 10);
        for (int index = 0; index < rows.size(); index++) {
            Receipt receipt = loadReceipt(rows.m_128728_(index));
            if (receipt != null) {
                data.receipts.put(receipt.receiptId, receipt);
                // Loaded rows are cached against the loaded instances, so an unchanged receipt is
                // not re-encoded at the next compaction.
                data.serializedReceipts.put(receipt.receiptId,
                        new SerializedReceipt(receipt, saveReceipt(receipt)));
            }
        }
        return data;
    }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        // Encodes every receipt afresh with the current walSequence; unlike captureSaveSnapshot it
        // uses no cached rows and does not call finishCompaction.
        return tag.m_128391_(saveReceiptSnapshot(new ArrayList<>(this.receipts.values()), this.walSequence));
    }

    private static CompoundTag saveReceiptSnapshot(List<Receipt> frozen, long sequence) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("SchemaVersion", SCHEMA_VERSION);
        tag.m_128356_(NBT_WAL_SEQ, sequence);
        ListTag rows = new ListTag();
        for (Receipt receipt : frozen) {
            rows.add(saveReceipt(receipt));
        }
        tag.m_128365_(NBT_RECEIPTS, rows);
        return tag;
    }

    public static CompoundTag saveReceiptRowForGameTest(Receipt receipt) {
        return saveReceipt(receipt);
    }

    @Nullable
    public static Receipt loadReceiptRowForGameTest(CompoundTag row) {
        return loadReceipt(row);
    }

    /**
     * Writes every field under a fixed key; stack lists lose null and empty stacks, and Aptitude
     * is written only when known.
     */
    private static CompoundTag saveReceipt(Receipt receipt) {
        CompoundTag row = new CompoundTag();
        row.m_128362_("ReceiptId", receipt.receiptId);
        row.m_128362_("OwnerUuid", receipt.ownerUuid);
        row.m_128359_("Kind", receipt.kind.name());
        row.m_128359_("State", receipt.state.name());
        row.m_128359_("DestinationDimension", receipt.destinationDimension);
        row.m_128362_("DestinationUuid", receipt.destinationUuid);
        row.m_128347_("X", receipt.x);
        row.m_128347_("Y", receipt.y);
        row.m_128347_("Z", receipt.z);
        row.m_128350_("Yaw", receipt.yaw);
        row.m_128359_("OwnerName", receipt.ownerName);
        row.m_128405_("SkinVariant", receipt.skinVariant);
        row.m_128379_("DifuReaper", receipt.difuReaper);
        row.m_128405_("SurnameIdx", receipt.surnameIdx);
        row.m_128405_("GivenIdx", receipt.givenIdx);
        row.m_128359_("BeastAppearance", receipt.beastAppearance);
        row.m_128379_("DemonRemains", receipt.demonRemains);
        row.m_128379_("ImmortalRemains", receipt.immortalRemains);
        row.m_128359_("SectId", receipt.sectId);
        row.m_128359_("SectDeathKind", receipt.sectDeathKind);
        row.m_128356_("DeathGameTime", receipt.deathGameTime);
        row.m_128365_("Ownership", saveStacks(receipt.ownershipSnapshot));
        row.m_128365_("Loot", saveStacks(receipt.lootSnapshot));
        row.m_128365_("RemainingLoot", saveStacks(receipt.remainingLoot));
        if (receipt.aptitude != null && receipt.aptitude.known()) {
            row.m_128365_("Aptitude", receipt.aptitude.toNbt());
        }
        return row;
    }

    @Nullable
    private static Receipt loadReceipt(CompoundTag row) {
        // Rows missing any of the three UUIDs return null and every caller skips them.
        if (!row.m_128403_("ReceiptId") || !row.m_128403_("OwnerUuid") || !row.m_128403_("DestinationUuid")) {
            return null;
        }
        final Kind kind;
        final State state;
        try {
            // A Kind or State name that is not a constant of the enum also makes the row return
            // null.
            kind = Kind.valueOf(row.m_128461_("Kind"));
            state = State.valueOf(row.m_128461_("State"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        return new Receipt(
                row.m_128342_("ReceiptId"),
                row.m_128342_("OwnerUuid"),
                kind,
                state,
                row.m_128461_("DestinationDimension"),
                row.m_128342_("DestinationUuid"),
                row.m_128459_("X"),
                row.m_128459_("Y"),
                row.m_128459_("Z"),
                row.m_128457_("Yaw"),
                row.m_128461_("OwnerName"),
                row.m_128451_("SkinVariant"),
                row.m_128471_("DifuReaper"),
                row.m_128451_("SurnameIdx"),
                row.m_128451_("GivenIdx"),
                row.m_128461_("BeastAppearance"),
                row.m_128471_("DemonRemains"),
                row.m_128471_("ImmortalRemains"),
                row.m_128461_("SectId"),
                row.m_128461_("SectDeathKind"),
                row.m_128454_("DeathGameTime"),
                loadStacks(row.m_128437_("Ownership", 10)),
                loadStacks(row.m_128437_("Loot", 10)),
                loadStacks(row.m_128437_("RemainingLoot", 10)),
                CorpseAptitudeSnapshot.fromNbt(row.m_128469_("Aptitude")));
    }

    private static ListTag saveStacks(List<ItemStack> stacks) {
        ListTag rows = new ListTag();
        // A null list saves as an empty list tag.
        if (stacks == null) {
            return rows;
        }
        for (ItemStack stack : stacks) {
            if (stack != null && !stack.m_41619_()) {
                rows.add(stack.m_41739_(new CompoundTag()));
            }
        }
        return rows;
    }

    private static List<ItemStack> loadStacks(ListTag rows) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int index = 0; index < rows.size(); index++) {
            // Stacks that decode as empty are dropped and the rest are added as copies.
            ItemStack stack = ItemStack.m_41712_(rows.m_128728_(index));
            if (!stack.m_41619_()) {
                stacks.add(stack.m_41777_());
            }
        }
        return stacks;
    }

    /**
     * Always returns a new mutable list; a null input gives an empty one, and null or empty
     * entries are left out.
     */
    public static List<ItemStack> copyStacks(List<ItemStack> stacks) {
        List<ItemStack> copies = new ArrayList<>();
        if (stacks == null) {
            return copies;
        }
        for (ItemStack stack : stacks) {
            if (stack != null && !stack.m_41619_()) {
                copies.add(stack.m_41777_());
            }
        }
        return copies;
    }

    /**
     * Empty and null stacks are dropped first, so [A x2, empty, B] equals [A x2, B]; then each
     * position must agree on count and on the item-and-tag comparison.
     */
    public static boolean sameOrderedStacks(List<ItemStack> first, List<ItemStack> second) {
        List<ItemStack> left = copyStacks(first);
        List<ItemStack> right = copyStacks(second);
        if (left.size() != right.size()) {
            return false;
        }
        for (int index = 0; index < left.size(); index++) {
            ItemStack leftStack = left.get(index);
            ItemStack rightStack = right.get(index);
            if (leftStack.m_41613_() != rightStack.m_41613_()
                    || !ItemStack.m_150942_(leftStack, rightStack)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the legal copies into a 54-slot staging container and reads its slots back in order, so
     * the result follows the container's slot layout rather than the input order.
     */
    private static List<ItemStack> canonicalCorpseLoot(List<ItemStack> stacks) {
        SimpleContainer staged = new GrowingNpcInventory(54, false);
        List<ItemStack> legal = new ArrayList<>();
        if (stacks != null) {
            for (ItemStack stack : stacks) {
                NpcCultivationLoadout.addLegalStackCopies(legal, stack);
            }
        }
        for (ItemStack stack : legal) {
            // Any stack the container cannot fully take aborts the whole prepare, before a receipt
            // exists.
            if (!staged.m_19173_(stack.m_41777_()).m_41619_()) {
                throw new IllegalStateException("NPC corpse receipt exceeds destination capacity");
            }
        }
        List<ItemStack> canonical = new ArrayList<>();
        for (int slot = 0; slot < staged.m_6643_(); slot++) {
            ItemStack stack = staged.m_8020_(slot);
            if (!stack.m_41619_()) {
                canonical.add(stack.m_41777_());
            }
        }
        return canonical;
    }

    private static String safeString(@Nullable String value) {
        return value == null ? "" : value;
    }

    /**
     * Open receipts are counted on each call: with 16,383 open a prepare passes, and once 16,384
     * are open the next one throws.
     */
    private void requirePrepareCapacity() {
        long openReceipts = this.receipts.values().stream()
                .filter(receipt -> receipt.state == State.PREPARED || receipt.state == State.APPLIED)
                .count();
        if (openReceipts >= MAX_OPEN_RECEIPTS) {
            throw new IllegalStateException("NPC death receipt journal reached its fail-closed open-recovery limit");
        }
    }
}
