/*
 * Keeps a journal of NPC death receipts that record where a dead cultivator's items go, either to
 * a player's corpse or to a sect warehouse, and how far that hand-off has progressed. The prepare
 * methods check capacity, build a PREPARED receipt, store it, write it to disk and reread the file
 * to confirm the exact record; if that fails they remove it and throw. State changes all go
 * through updateState, which swaps in a rebuilt receipt and, when flushing, restores the previous
 * one if the write cannot be confirmed. Lookups hand out copies, so callers never hold the stored
 * receipts' item lists. GameTest servers get a one-time wipe of loaded receipts and a one-shot
 * externalization failure switch.
 */
package com.teldavo.cultivation.entity.npc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Durable journal for canonical NPC death side effects.
 *
 * <p>Receipt creation and flushed state changes write the backing file and verify the written
 * record before returning. The caller may only treat a receipt as prepared or terminal
 * after the matching API has returned successfully.</p>
 */
public final class NpcDeathReceiptSavedData extends SavedData {
    /**
     * Used both as the saved-data key and as the file name data/<DATA_NAME>.dat that verification
     * rereads, so the two must stay in step.
     */
    private static final String DATA_NAME = "teldavo_cultivation_npc_death_receipts";
    private static final String NBT_RECEIPTS = "Receipts";
    /**
     * Written as SchemaVersion beside the receipt list on every save.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * Limit on receipts still PREPARED or APPLIED; once this many are open, requirePrepareCapacity
     * refuses new ones, while EXTERNALIZED, SECT_COMMITTED and CONFLICT receipts do not count.
     */
    private static final int MAX_OPEN_RECEIPTS = 16_384;

    public enum Kind { CORPSE, SECT_WAREHOUSE }
    /**
     * Receipts start PREPARED; updateState refuses any change once a receipt is CONFLICT, and the
     * snapshot-based lookups skip CONFLICT receipts.
     */
    public enum State { PREPARED, APPLIED, EXTERNALIZED, SECT_COMMITTED, CONFLICT }

    /**
     * ownershipSnapshot is what lookups match against, lootSnapshot is the loot captured at
     * preparation, and remainingLoot is what is still owed; each list is filtered and copied on
     * the way in.
     */
    public record Receipt(
            UUID receiptId,
            UUID ownerUuid,
            Kind kind,
            State state,
            String destinationDimension,
            UUID destinationUuid,
            double x,
            double y,
            double z,
            float yaw,
            String ownerName,
            int skinVariant,
            boolean difuReaper,
            int surnameIdx,
            int givenIdx,
            String sectId,
            String sectDeathKind,
            long deathGameTime,
            List<ItemStack> ownershipSnapshot,
            List<ItemStack> lootSnapshot,
            List<ItemStack> remainingLoot
    ) {
        /**
         * Deep-copies all three stack lists so a caller editing a returned receipt cannot reach
         * the journal's stored stacks.
         */
        private Receipt copy() {
            return new Receipt(this.receiptId, this.ownerUuid, this.kind, this.state,
                    this.destinationDimension, this.destinationUuid, this.x, this.y, this.z, this.yaw,
                    this.ownerName, this.skinVariant, this.difuReaper, this.surnameIdx, this.givenIdx,
                    this.sectId, this.sectDeathKind, this.deathGameTime,
                    copyStacks(this.ownershipSnapshot), copyStacks(this.lootSnapshot),
                    copyStacks(this.remainingLoot));
        }

        /**
         * updateState uses this only when the next state is PREPARED and no remainder is given.
         */
        Receipt withState(State nextState) {
            return new Receipt(this.receiptId, this.ownerUuid, this.kind, nextState, this.destinationDimension,
                    this.destinationUuid, this.x, this.y, this.z, this.yaw, this.ownerName,
                    this.skinVariant, this.difuReaper, this.surnameIdx, this.givenIdx, this.sectId,
                    this.sectDeathKind, this.deathGameTime, copyStacks(this.ownershipSnapshot),
                    copyStacks(this.lootSnapshot), copyStacks(this.remainingLoot));
        }

        /**
         * Like withState but replaces remainingLoot; updateState reaches it only for a PREPARED
         * target with a remainder.
         */
        Receipt withRemaining(State nextState, List<ItemStack> nextRemaining) {
            return new Receipt(this.receiptId, this.ownerUuid, this.kind, nextState, this.destinationDimension,
                    this.destinationUuid, this.x, this.y, this.z, this.yaw, this.ownerName,
                    this.skinVariant, this.difuReaper, this.surnameIdx, this.givenIdx, this.sectId,
                    this.sectDeathKind, this.deathGameTime, copyStacks(this.ownershipSnapshot),
                    copyStacks(this.lootSnapshot), copyStacks(nextRemaining));
        }

        /**
         * Builds the record for APPLIED, EXTERNALIZED, SECT_COMMITTED and CONFLICT; lootSnapshot
         * is always emptied, and remainingLoot is either kept or replaced by the given list.
         * Example: a corpse receipt with loot [A, B] and remainder [A, B] externalized with [B]
         * ends with loot [] and remainder [B]; a sect receipt committed ends with both empty.
         */
        Receipt terminal(State nextState, @Nullable List<ItemStack> nextRemaining) {
            List<ItemStack> committedRemainder = nextRemaining == null
                    ? copyStacks(this.remainingLoot) : copyStacks(nextRemaining);
            if (nextState == State.SECT_COMMITTED) {
                // A committed sect receipt keeps no external remainder; corpse receipts keep theirs.
                committedRemainder = List.of();
            }
            return new Receipt(this.receiptId, this.ownerUuid, this.kind, nextState,
                    this.destinationDimension, this.destinationUuid, this.x, this.y, this.z,
                    this.yaw, this.ownerName, this.skinVariant, this.difuReaper, this.surnameIdx,
                    this.givenIdx, this.sectId, this.sectDeathKind, this.deathGameTime,
                    copyStacks(this.ownershipSnapshot), List.of(), committedRemainder);
        }
    }

    /**
     * Insertion order matters: the snapshot lookups return the last match, and saves write rows in
     * this order; put on an existing key keeps its original position.
     */
    private final Map<UUID, Receipt> receipts = new LinkedHashMap<>();
    /**
     * Set on the first get call, so a GameTest server wipes loaded receipts once and not receipts
     * created later in the run.
     */
    private boolean persistedDataClearedForGameTest;
    /**
     * One-shot switch read and cleared by consumeExternalizationFailureForGameTest.
     */
    private boolean failNextExternalizationForGameTest;

    /**
     * Loads the server receipt journal, discarding previously persisted receipts once only in a
     * GameTest server.
     */
    public static NpcDeathReceiptSavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "NPC death receipts require a server");
        // Fetches the journal from the level's saved-data storage, either loading it from the
        // stored tag or building an empty one.
        NpcDeathReceiptSavedData data = server.m_129783_().m_8895_().m_164861_(
                NpcDeathReceiptSavedData::load, NpcDeathReceiptSavedData::new, DATA_NAME);
        // Runs on every call; the guard flag inside makes it act at most once per instance.
        data.clearPersistedDataForGameTest();
        return data;
    }

    @SuppressWarnings("deprecation")
    private void clearPersistedDataForGameTest() {
        if (!ForgeGameTestHooks.isGametestServer() || this.persistedDataClearedForGameTest) {
            return;
        }
        this.persistedDataClearedForGameTest = true;
        // Only flags a change when something was actually removed.
        if (!this.receipts.isEmpty()) {
            this.receipts.clear();
            this.m_77762_();
        }
    }

    /**
     * Steps in order: check capacity, canonicalize the loot, store the receipt, flush and verify,
     * and roll back on failure. Loot and remainder start as the same canonical list; the returned
     * value is a copy.
     */
    public synchronized Receipt prepareCorpse(MinecraftServer server, WanderingCultivatorEntity source,
                                              UUID destinationPlayerUuid, String destinationDimension,
                                              List<ItemStack> ownershipSnapshot,
                                              List<ItemStack> corpseLootSnapshot) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(destinationPlayerUuid, "destinationUuid");
        // Checked before anything is stored, so a full journal throws without changing state.
        requirePrepareCapacity();
        // Throws before any put if the loot does not fit, leaving the journal unchanged.
        List<ItemStack> canonicalLoot = canonicalCorpseLoot(corpseLootSnapshot);
        UUID id = UUID.randomUUID();
        Receipt receipt = new Receipt(id, source.m_20148_(), Kind.CORPSE, State.PREPARED,
                safeString(destinationDimension), destinationPlayerUuid,
                source.m_20185_(), source.m_20186_(), source.m_20189_(), source.m_146908_(),
                source.getCultivatorNameStorage(), source.getSkinVariant(), source.isDifuReaper(),
                source.getSurnameIdx(), source.getGivenIdx(), "", "", 0L,
                copyStacks(ownershipSnapshot), copyStacks(canonicalLoot),
                copyStacks(canonicalLoot));
        // The receipt must be in the map before flushing, because verification looks for its row
        // in the written file.
        this.receipts.put(id, receipt);
        this.m_77762_();
        if (!flushAndVerify(server, receipt)) {
            // Removed so a caller never receives a receipt whose record could not be confirmed in
            // the file.
            this.receipts.remove(id);
            this.m_77762_();
            throw new IllegalStateException("Unable to durably prepare NPC death receipt " + id);
        }
        return receipt.copy();
    }

    public synchronized Receipt prepareSect(MinecraftServer server, WanderingCultivatorEntity source,
                                            String sectId, List<ItemStack> ownershipSnapshot) {
        // Short form: the ownership snapshot also serves as the loot, the death kind is "DEATH",
        // and the time is read through the source's level.
        return prepareSect(server, source, sectId, ownershipSnapshot, ownershipSnapshot,
                "DEATH", source.m_9236_().m_46467_());
    }

    public synchronized Receipt prepareSect(MinecraftServer server, WanderingCultivatorEntity source,
                                            String sectId, List<ItemStack> ownershipSnapshot,
                                            List<ItemStack> vowRelicSnapshot, String deathKind,
                                            long deathGameTime) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(source, "source");
        requirePrepareCapacity();
        UUID id = UUID.randomUUID();
        // Sect receipts carry an empty dimension and the sect id instead of a destination player;
        // unlike corpse receipts, their loot is not fitted into a container.
        Receipt receipt = new Receipt(id, source.m_20148_(), Kind.SECT_WAREHOUSE, State.PREPARED,
                "", new UUID(0L, 0L), source.m_20185_(), source.m_20186_(), source.m_20189_(),
                source.m_146908_(), source.getCultivatorNameStorage(), source.getSkinVariant(),
                source.isDifuReaper(), source.getSurnameIdx(), source.getGivenIdx(),
                safeString(sectId), safeString(deathKind), deathGameTime,
                copyStacks(ownershipSnapshot), copyStacks(vowRelicSnapshot),
                copyStacks(vowRelicSnapshot));
        this.receipts.put(id, receipt);
        this.m_77762_();
        if (!flushAndVerify(server, receipt)) {
            this.receipts.remove(id);
            this.m_77762_();
            throw new IllegalStateException("Unable to durably prepare sect death receipt " + id);
        }
        return receipt.copy();
    }

    @Nullable
    public synchronized Receipt find(UUID receiptId) {
        // A null id returns null rather than looking it up.
        Receipt receipt = receiptId == null ? null : this.receipts.get(receiptId);
        return receipt == null ? null : receipt.copy();
    }

    @Nullable
    public synchronized Receipt findCorpseReceipt(UUID ownerUuid, UUID destinationUuid) {
        if (ownerUuid == null || destinationUuid == null) {
            return null;
        }
        for (Receipt receipt : this.receipts.values()) {
            if (receipt.kind == Kind.CORPSE && ownerUuid.equals(receipt.ownerUuid)
                    && destinationUuid.equals(receipt.destinationUuid)) {
                return receipt.copy();
            }
        }
        return null;
    }

    /** Finds the latest non-conflicting corpse receipt matching the ownership snapshot. */
    @Nullable
    public synchronized Receipt findCorpseReceipt(UUID playerUuid, List<ItemStack> ownershipSnapshot) {
        if (playerUuid == null || ownershipSnapshot == null) {
            return null;
        }
        // Each match overwrites the previous one, so the last matching receipt in insertion order
        // wins; with matches R1 then R2, R2 is returned.
        Receipt strongest = null;
        for (Receipt receipt : this.receipts.values()) {
            if (receipt.kind != Kind.CORPSE || !playerUuid.equals(receipt.ownerUuid)
                    || receipt.state == State.CONFLICT
                    || !sameOrderedStacks(receipt.ownershipSnapshot, ownershipSnapshot)) {
                continue;
            }
            strongest = receipt;
        }
        return strongest == null ? null : strongest.copy();
    }

    /** Finds the latest non-conflicting sect receipt matching the ownership snapshot. */
    @Nullable
    public synchronized Receipt findSectReceipt(UUID npcUuid, List<ItemStack> ownershipSnapshot) {
        if (npcUuid == null || ownershipSnapshot == null) {
            return null;
        }
        Receipt strongest = null;
        // Same last-match rule as the corpse lookup, limited to SECT_WAREHOUSE receipts.
        for (Receipt receipt : this.receipts.values()) {
            if (receipt.kind != Kind.SECT_WAREHOUSE || !npcUuid.equals(receipt.ownerUuid)
                    || receipt.state == State.CONFLICT
                    || !sameOrderedStacks(receipt.ownershipSnapshot, ownershipSnapshot)) {
                continue;
            }
            strongest = receipt;
        }
        return strongest == null ? null : strongest.copy();
    }

    /**
     * Does not flush, so the change stays in memory until the journal is next saved; a missing or
     * CONFLICT receipt is ignored silently. Through terminal, lootSnapshot is emptied and
     * remainingLoot is kept.
     */
    public synchronized void markApplied(MinecraftServer server, UUID receiptId) {
        updateState(server, receiptId, State.APPLIED, null, false);
    }

    public synchronized boolean markExternalized(MinecraftServer server, UUID receiptId,
                                                 List<ItemStack> remainingLoot) {
        // An injected failure returns false before the receipt is touched and uses up the switch.
        if (consumeExternalizationFailureForGameTest()) {
            return false;
        }
        // Returns false for a missing, CONFLICT or sect receipt, or when the write cannot be
        // confirmed; on success, remainingLoot becomes the given list.
        return updateState(server, receiptId, State.EXTERNALIZED, remainingLoot, true);
    }

    /** GameTest-only fault hook that makes the next externalization fail. */
    public synchronized void failNextExternalizationForGameTest() {
        // Throws outside GameTest servers so production code cannot arm the failure.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("NPC death receipt failure injection is GameTest-only");
        }
        this.failNextExternalizationForGameTest = true;
    }

    /**
     * Terminally claims a sect receipt and durably writes the claim before returning.
     */
    public synchronized boolean markSectCommitted(MinecraftServer server, UUID receiptId) {
        // Checks only that the receipt exists and is not CONFLICT; loot and remainder both end
        // empty.
        return updateState(server, receiptId, State.SECT_COMMITTED, null, true);
    }

    public synchronized void markConflict(MinecraftServer server, UUID receiptId) {
        // Flushes, but the result is dropped; once the receipt is CONFLICT, every later update
        // returns false.
        updateState(server, receiptId, State.CONFLICT, null, true);
    }

    /**
     * Apart from CONFLICT and the corpse-only rule for EXTERNALIZED, no transition is restricted;
     * for example APPLIED may move to EXTERNALIZED. Returns true without flushing when flush is
     * false.
     */
    private boolean updateState(MinecraftServer server, UUID receiptId, State nextState,
                                @Nullable List<ItemStack> remainingLoot, boolean flush) {
        Receipt current = this.receipts.get(receiptId);
        if (current == null || current.state == State.CONFLICT) {
            return false;
        }
        if (nextState == State.EXTERNALIZED && current.kind != Kind.CORPSE) {
            return false;
        }
        Receipt updated;
        // These four targets go through terminal; only PREPARED uses the non-terminal builders.
        if (nextState == State.APPLIED || nextState == State.EXTERNALIZED
                || nextState == State.SECT_COMMITTED || nextState == State.CONFLICT) {
            updated = current.terminal(nextState, remainingLoot);
        } else {
            updated = remainingLoot == null
                    ? current.withState(nextState)
                    : current.withRemaining(nextState, remainingLoot);
        }
        this.receipts.put(receiptId, updated);
        this.m_77762_();
        if (!flush) {
            return true;
        }
        // Persist only this journal's file; roll back the in-memory change if that fails.
        if (flushAndVerifyReceiptOnly(server, updated)) {
            return true;
        }
        // Restores the receipt held before the call and reports false, so the caller can retry
        // from the prior state.
        this.receipts.put(receiptId, current);
        this.m_77762_();
        return false;
    }

    public synchronized void removeForGameTest(UUID receiptId) {
        if (receiptId != null && this.receipts.remove(receiptId) != null) {
            this.m_77762_();
        }
    }

    /**
     * Returns true once per arming and clears the flag, so only the next externalization fails.
     */
    private boolean consumeExternalizationFailureForGameTest() {
        if (!this.failNextExternalizationForGameTest) {
            return false;
        }
        this.failNextExternalizationForGameTest = false;
        return true;
    }

    /**
     * Used by the prepare methods: flushes through the level's data storage, then rereads the
     * journal file. Any runtime exception counts as failure.
     */
    private boolean flushAndVerify(MinecraftServer server, Receipt expected) {
        try {
            server.m_129783_().m_8895_().m_78151_();
            return verifyPersistedReceipt(server, expected);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private boolean flushAndVerifyReceiptOnly(MinecraftServer server, Receipt expected) {
        try {
            // Same path that verifyPersistedReceipt reads back.
            File data = receiptDataFile(server);
            // Write only this journal's file instead of every saved data of the level.
            this.m_77757_(data);
            return verifyPersistedReceipt(server, expected);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Reads the journal file back and finds the row whose ReceiptId matches, returning false for a
     * missing file, no matching row or a read error. The row sits under the "data" compound, with
     * the Receipts list as written by the save method.
     */
    private boolean verifyPersistedReceipt(MinecraftServer server, Receipt expected) {
        try {
            File data = receiptDataFile(server);
            if (!data.isFile()) {
                return false;
            }
            CompoundTag root = NbtIo.m_128937_(data);
            CompoundTag saved = root.m_128469_("data");
            ListTag list = saved.m_128437_(NBT_RECEIPTS, Tag.TAG_COMPOUND);
            for (int index = 0; index < list.size(); index++) {
                CompoundTag row = list.m_128728_(index);
                // Rows without a ReceiptId are skipped rather than failing the check.
                if (row.m_128403_("ReceiptId")
                        && expected.receiptId.equals(row.m_128342_("ReceiptId"))) {
                    // Compare the complete persisted record, not just its identity and state.
                    return saveReceipt(expected).equals(row);
                }
            }
            return false;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static File receiptDataFile(MinecraftServer server) {
        // Resolves data/<DATA_NAME>.dat under the folder named by that level resource.
        return server.m_129843_(LevelResource.f_78182_).resolve("data")
                .resolve(DATA_NAME + ".dat").toFile();
    }

    /**
     * Rows that loadReceipt rejects are dropped; the rest keep file order, so last-match lookups
     * behave the same after a restart.
     */
    private static NpcDeathReceiptSavedData load(CompoundTag tag) {
        NpcDeathReceiptSavedData data = new NpcDeathReceiptSavedData();
        ListTag list = tag.m_128437_(NBT_RECEIPTS, Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++) {
            Receipt receipt = loadReceipt(list.m_128728_(index));
            if (receipt != null) {
                data.receipts.put(receipt.receiptId, receipt);
            }
        }
        return data;
    }

    @Override
    public @NotNull CompoundTag m_7176_(@NotNull CompoundTag tag) {
        tag.m_128405_("SchemaVersion", SCHEMA_VERSION);
        ListTag list = new ListTag();
        for (Receipt receipt : this.receipts.values()) {
            list.add(saveReceipt(receipt));
        }
        tag.m_128365_(NBT_RECEIPTS, list);
        return tag;
    }

    /**
     * Every key here must match the one loadReceipt reads; any field added to Receipt must be
     * written here too, or verification still passes while the value is lost.
     */
    private static CompoundTag saveReceipt(Receipt r) {
        CompoundTag row = new CompoundTag();
        row.m_128362_("ReceiptId", r.receiptId);
        row.m_128362_("OwnerUuid", r.ownerUuid);
        row.m_128359_("Kind", r.kind.name());
        row.m_128359_("State", r.state.name());
        row.m_128359_("DestinationDimension", r.destinationDimension);
        row.m_128362_("DestinationUuid", r.destinationUuid);
        row.m_128347_("X", r.x);
        row.m_128347_("Y", r.y);
        row.m_128347_("Z", r.z);
        row.m_128350_("Yaw", r.yaw);
        row.m_128359_("OwnerName", r.ownerName);
        row.m_128405_("SkinVariant", r.skinVariant);
        row.m_128379_("DifuReaper", r.difuReaper);
        row.m_128405_("SurnameIdx", r.surnameIdx);
        row.m_128405_("GivenIdx", r.givenIdx);
        row.m_128359_("SectId", r.sectId);
        row.m_128359_("SectDeathKind", r.sectDeathKind);
        row.m_128356_("DeathGameTime", r.deathGameTime);
        row.m_128365_("Ownership", saveStacks(r.ownershipSnapshot));
        row.m_128365_("Loot", saveStacks(r.lootSnapshot));
        row.m_128365_("RemainingLoot", saveStacks(r.remainingLoot));
        return row;
    }

    @Nullable
    private static Receipt loadReceipt(CompoundTag row) {
        if (!row.m_128403_("ReceiptId") || !row.m_128403_("OwnerUuid")
                || !row.m_128403_("DestinationUuid")) {
            return null;
        }
        Kind kind;
        State state;
        try {
            kind = Kind.valueOf(row.m_128461_("Kind"));
            state = State.valueOf(row.m_128461_("State"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        return new Receipt(row.m_128342_("ReceiptId"), row.m_128342_("OwnerUuid"), kind, state,
                row.m_128461_("DestinationDimension"), row.m_128342_("DestinationUuid"),
                row.m_128459_("X"), row.m_128459_("Y"), row.m_128459_("Z"), row.m_128457_("Yaw"),
                row.m_128461_("OwnerName"), row.m_128451_("SkinVariant"),
                row.m_128471_("DifuReaper"), row.m_128451_("SurnameIdx"),
                row.m_128451_("GivenIdx"), row.m_128461_("SectId"),
                row.m_128461_("SectDeathKind"), row.m_128454_("DeathGameTime"),
                loadStacks(row.m_128437_("Ownership", Tag.TAG_COMPOUND)),
                loadStacks(row.m_128437_("Loot", Tag.TAG_COMPOUND)),
                loadStacks(row.m_128437_("RemainingLoot", Tag.TAG_COMPOUND)));
    }

    /**
     * A null list gives an empty tag list, and null or empty stacks are left out.
     */
    private static ListTag saveStacks(List<ItemStack> stacks) {
        ListTag list = new ListTag();
        if (stacks == null) {
            return list;
        }
        for (ItemStack stack : stacks) {
            if (stack != null && !stack.m_41619_()) {
                list.add(stack.m_41739_(new CompoundTag()));
            }
        }
        return list;
    }

    /**
     * Stacks that come back empty are skipped, so loaded lists hold no empty entries.
     */
    private static List<ItemStack> loadStacks(ListTag list) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int index = 0; index < list.size(); index++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(index));
            if (!stack.m_41619_()) {
                stacks.add(stack.m_41777_());
            }
        }
        return stacks;
    }

    /**
     * Always returns a new mutable list; null input gives an empty list, and null or empty stacks
     * are dropped.
     */
    public static List<ItemStack> copyStacks(List<ItemStack> source) {
        List<ItemStack> copies = new ArrayList<>();
        if (source == null) {
            return copies;
        }
        for (ItemStack stack : source) {
            if (stack != null && !stack.m_41619_()) {
                copies.add(stack.m_41777_());
            }
        }
        return copies;
    }

    /**
     * Both sides are filtered first, so [A, empty, B] matches [A, B]; order counts, so [A×2, B]
     * does not match [B, A×2].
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
     * Fits the loot into a 54-slot container and returns the occupied slots in slot order, so the
     * result follows the container's placement rather than the input order.
     */
    private static List<ItemStack> canonicalCorpseLoot(List<ItemStack> source) {
        SimpleContainer staged = new SimpleContainer(54);
        List<ItemStack> legalStacks = new ArrayList<>();
        if (source != null) {
            for (ItemStack stack : source) {
                // legalStacks holds only what this helper appends for each source stack.
                NpcCultivationLoadout.addLegalStackCopies(legalStacks, stack);
            }
        }
        for (ItemStack stack : legalStacks) {
            // A non-empty remainder means the loot does not fit in 54 slots, and the whole prepare
            // is refused.
            if (!staged.m_19173_(stack.m_41777_()).m_41619_()) {
                throw new IllegalStateException(
                        "NPC corpse receipt exceeds destination capacity");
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
        // Keeps null out of the string fields that saveReceipt writes.
        return value == null ? "" : value;
    }

    private void requirePrepareCapacity() {
        // A linear scan on every prepare. Example: with 16,384 PREPARED or APPLIED receipts the
        // next prepare throws; moving one to EXTERNALIZED frees a place.
        long open = this.receipts.values().stream()
                .filter(receipt -> receipt.state == State.PREPARED || receipt.state == State.APPLIED)
                .count();
        if (open >= MAX_OPEN_RECEIPTS) {
            throw new IllegalStateException(
                    "NPC death receipt journal reached its fail-closed open-recovery limit");
        }
    }
}
