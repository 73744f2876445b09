/*
 * Tracks, for each player and NPC pair and each gifted item, the game times of recent successful
 * gifts and turns the count into a falling gain multiplier: within one window the first four gifts
 * earn full rate, up to the sixteenth earn half, and later ones earn the low rate. Callers use
 * quote to price a gift, then recordSuccessfulGift once it lands, passing back whether the quote
 * was a capacity fallback. Both calls prune first, so expired times and deadlines never count.
 * Full ledgers with live state, and stored data that fails validation, set penalty deadlines that
 * force the low-rate fallback until they lapse. State is written by m_7176_ and rebuilt by load.
 */
package com.teldavo.cultivation.entity.npc;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

public final class NpcGiftDiminishingSavedData extends SavedData {
    /**
     * A timestamp counts while now minus it is below this. It is also the length of every penalty
     * set when recording, and prune caps every deadline at now plus this.
     */
    public static final long WINDOW_TICKS = 24_000L;
    public static final int FULL_RATE_GIFT_LIMIT = 4;
    public static final int HALF_RATE_GIFT_LIMIT = 16;
    public static final int FULL_RATE_PERCENT = 100;
    public static final int HALF_RATE_PERCENT = 50;
    public static final int LOW_RATE_PERCENT = 10;

    /**
     * A new pair gets in beyond this many only by evicting a pair with no active state.
     */
    static final int MAX_PAIR_KEYS = 1_024;
    static final int MAX_ITEM_KEYS_PER_PAIR = 32;
    /**
     * Seventeen slots, one past the half-rate limit. That is enough to tell a seventeenth gift
     * from a sixteenth, and ordinals are clamped here.
     */
    static final int MAX_RETAINED_TIMESTAMPS = HALF_RATE_GIFT_LIMIT + 1;

    /**
     * An item with no in-window timestamps still stays in its pair's ledger until two windows
     * after its last gift.
     */
    private static final long RETENTION_TICKS = WINDOW_TICKS * 2L;
    private static final String DATA_NAME = "teldavo_cultivation_npc_gift_diminishing";
    private static final int SCHEMA_VERSION = 1;
    private static final String NBT_PAIRS = "Pairs";
    private static final String NBT_ITEMS = "Items";
    private static final String NBT_TIMESTAMPS = "Timestamps";
    /**
     * load parses at most this many raw rows or values; anything past them marks corruption
     * instead of being read.
     */
    private static final int MAX_RAW_PAIR_ROWS = MAX_PAIR_KEYS * 4;
    private static final int MAX_RAW_ITEM_ROWS = MAX_ITEM_KEYS_PER_PAIR * 4;
    private static final int MAX_RAW_TIMESTAMP_VALUES = MAX_RETAINED_TIMESTAMPS * 16;

    /**
     * Insertion-ordered map from each pair to its item ledger; the order only matters for eviction
     * ties.
     */
    private final Map<PairKey, PairHistory> histories = new LinkedHashMap<>();
    /**
     * Set when a new pair could not be admitted. Until it lapses, any pair not in the map gets a
     * fallback quote; 0 means none.
     */
    private long pairOverflowPenaltyUntil;
    /**
     * Global deadline during which every quote is a fallback. load sets it to Long.MAX_VALUE on
     * bad data, and prune later cuts that to one window from the current time.
     */
    private long corruptionPenaltyUntil;

    NpcGiftDiminishingSavedData() {
    }

    /**
     * Throws when server.m_18695_() is false, naming the calling thread. Otherwise it passes load,
     * the constructor and DATA_NAME to m_164861_ to obtain the shared instance.
     */
    public static NpcGiftDiminishingSavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "NPC gift diminishing history requires a server");
        if (!server.m_18695_()) {
            throw new IllegalStateException("NPC gift diminishing history must run on the Minecraft server thread; got "
                    + Thread.currentThread().getName());
        }
        return server.m_129783_().m_8895_().m_164861_(
                NpcGiftDiminishingSavedData::load,
                NpcGiftDiminishingSavedData::new,
                DATA_NAME);
    }

    /**
     * Checks run from the broadest penalty to the narrowest: global corruption, then an unknown
     * pair (overflow penalty or full ledger), then pair corruption, then an unknown item, then the
     * item's forced penalty. An unknown pair or item that could be admitted is quoted as a first
     * gift.
     */
    public synchronized GiftQuote quote(UUID playerId, UUID npcId, ResourceLocation itemId, int baseGain, long gameTime) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(npcId, "npcId");
        Objects.requireNonNull(itemId, "itemId");
        // Negative times clamp to 0, so stored timestamps stay non-negative, which load requires.
        long now = Math.max(0L, gameTime);
        prune(now);
        if (now < corruptionPenaltyUntil) {
            return fallbackQuote(baseGain, corruptionPenaltyUntil);
        }

        PairHistory pair = histories.get(new PairKey(playerId, npcId));
        if (pair == null) {
            if (now < pairOverflowPenaltyUntil) {
                return fallbackQuote(baseGain, pairOverflowPenaltyUntil);
            }
            if (!canAdmitPair()) {
                return fallbackQuote(baseGain, earliestPairAdmissionTime());
            }
            return normalQuote(baseGain, null);
        }
        if (now < pair.corruptionPenaltyUntil) {
            return fallbackQuote(baseGain, pair.corruptionPenaltyUntil);
        }

        ItemHistory item = pair.items.get(itemId);
        if (item == null) {
            if (now < pair.itemOverflowPenaltyUntil) {
                return fallbackQuote(baseGain, pair.itemOverflowPenaltyUntil);
            }
            if (!pair.canAdmitItem()) {
                return fallbackQuote(baseGain, pair.fullItemLedgerReleaseTime());
            }
            return normalQuote(baseGain, null);
        }
        if (now < item.forcedPenaltyUntil) {
            return fallbackQuote(baseGain, item.forcedPenaltyUntil);
        }
        return normalQuote(baseGain, item);
    }

    /**
     * If a cap refuses the pair or the item, no timestamp is stored. Instead an overflow penalty
     * of one window is set at the refusing level, so later quotes for new pairs or new items fall
     * back. Math.max keeps any longer deadline already in place.
     */
    public synchronized void recordSuccessfulGift(
            UUID playerId,
            UUID npcId,
            ResourceLocation itemId,
            long gameTime,
            boolean capacityFallbackApplied) {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(npcId, "npcId");
        Objects.requireNonNull(itemId, "itemId");
        long now = Math.max(0L, gameTime);
        prune(now);
        // safeAdd saturates instead of wrapping when now is near Long.MAX_VALUE.
        long penaltyUntil = safeAdd(now, WINDOW_TICKS);

        PairKey pairKey = new PairKey(playerId, npcId);
        PairHistory pair = histories.get(pairKey);
        if (pair == null) {
            pair = admitPair(pairKey);
            if (pair == null) {
                pairOverflowPenaltyUntil = Math.max(pairOverflowPenaltyUntil, penaltyUntil);
                m_77762_();
                return;
            }
        }

        ItemHistory item = pair.items.get(itemId);
        if (item == null) {
            item = pair.admitItem(itemId);
            if (item == null) {
                pair.itemOverflowPenaltyUntil = Math.max(pair.itemOverflowPenaltyUntil, penaltyUntil);
                m_77762_();
                return;
            }
        }
        // A gift priced by a fallback quote also forces its item to the fallback for a window,
        // even though the item now has a ledger entry.
        if (capacityFallbackApplied) {
            item.forcedPenaltyUntil = Math.max(item.forcedPenaltyUntil, penaltyUntil);
        }
        // prune just dropped any timestamp later than now, so appending now keeps the array
        // ascending.
        item.add(now);
        m_77762_();
    }

    /**
     * Null ids are ignored, and m_77762_ is called only when an entry was actually removed.
     */
    synchronized void removeForGameTest(UUID playerId, UUID npcId) {
        if (playerId != null && npcId != null && histories.remove(new PairKey(playerId, npcId)) != null) {
            m_77762_();
        }
    }

    /**
     * The ordinal is the place the next gift would take. For example, four in-window gifts give
     * ordinal 5, the half rate, so a baseGain of 30 scales to 15. The quote holds until the oldest
     * timestamp leaves the window and the count drops; with no history it never expires.
     */
    private GiftQuote normalQuote(int baseGain, ItemHistory item) {
        int count = item == null ? 0 : item.size;
        int ordinal = Math.min(MAX_RETAINED_TIMESTAMPS, count + 1);
        int multiplier = multiplierForOrdinal(ordinal);
        long validUntil = item == null || item.size == 0
                ? Long.MAX_VALUE
                : safeAdd(item.timestamps[0], WINDOW_TICKS);
        return new GiftQuote(scale(baseGain, multiplier), multiplier, ordinal, count, validUntil, false);
    }

    /**
     * Reports ordinal and count as the retained maximum whatever the real history is. The true
     * flag is what the caller passes back as capacityFallbackApplied.
     */
    private static GiftQuote fallbackQuote(int baseGain, long validUntil) {
        return new GiftQuote(
                scale(baseGain, LOW_RATE_PERCENT),
                LOW_RATE_PERCENT,
                MAX_RETAINED_TIMESTAMPS,
                MAX_RETAINED_TIMESTAMPS,
                validUntil,
                true);
    }

    /**
     * The limits are inclusive: ordinals 1 to 4 give 100, 5 to 16 give 50, and 17 gives 10.
     */
    private static int multiplierForOrdinal(int ordinal) {
        if (ordinal <= FULL_RATE_GIFT_LIMIT) {
            return FULL_RATE_PERCENT;
        }
        if (ordinal <= HALF_RATE_GIFT_LIMIT) {
            return HALF_RATE_PERCENT;
        }
        return LOW_RATE_PERCENT;
    }

    /**
     * A negative base counts as 0. Widening to long stops the product from overflowing, and the
     * division truncates, so 7 at 50 percent gives 3.
     */
    private static int scale(int baseGain, int multiplier) {
        return (int) ((long) Math.max(0, baseGain) * multiplier / 100L);
    }

    /**
     * At the cap, evicts the pair with no active state and the smallest lastGiftTime; pairs
     * without items report -1 and so go first. Returns null when every pair is active.
     */
    private PairHistory admitPair(PairKey key) {
        if (histories.size() >= MAX_PAIR_KEYS) {
            PairKey evictable = histories.entrySet().stream()
                    .filter(entry -> entry.getValue().hasNoActiveState())
                    .min(Comparator.comparingLong(entry -> entry.getValue().lastGiftTime()))
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (evictable == null) {
                return null;
            }
            histories.remove(evictable);
        }
        PairHistory created = new PairHistory();
        histories.put(key, created);
        return created;
    }

    /**
     * Applies admitPair's test without changing anything, so quote predicts whether recording
     * would be refused.
     */
    private boolean canAdmitPair() {
        return histories.size() < MAX_PAIR_KEYS
                || histories.values().stream().anyMatch(PairHistory::hasNoActiveState);
    }

    /**
     * Soonest time at which any pair's timestamps and penalties have all lapsed, skipping pairs
     * reporting 0; Long.MAX_VALUE when none qualify.
     */
    private long earliestPairAdmissionTime() {
        return histories.values().stream()
                .mapToLong(PairHistory::inactiveAt)
                .filter(expiry -> expiry > 0L)
                .min()
                .orElse(Long.MAX_VALUE);
    }

    /**
     * Deadlines are capped at one window ahead before the expiry checks, so load's Long.MAX_VALUE
     * markers become one-window penalties on first use. m_77762_ is called only if something
     * changed.
     */
    private void prune(long now) {
        boolean changed = false;
        long maximumPenaltyUntil = safeAdd(now, WINDOW_TICKS);
        if (pairOverflowPenaltyUntil > maximumPenaltyUntil) {
            pairOverflowPenaltyUntil = maximumPenaltyUntil;
            changed = true;
        }
        if (corruptionPenaltyUntil > maximumPenaltyUntil) {
            corruptionPenaltyUntil = maximumPenaltyUntil;
            changed = true;
        }
        Iterator<Map.Entry<PairKey, PairHistory>> iterator = histories.entrySet().iterator();
        while (iterator.hasNext()) {
            PairHistory pair = iterator.next().getValue();
            changed |= pair.prune(now, maximumPenaltyUntil);
            // Checked after pair.prune, so a pair whose last items were just removed goes in the
            // same pass.
            if (pair.items.isEmpty()
                    && now >= pair.itemOverflowPenaltyUntil
                    && now >= pair.corruptionPenaltyUntil) {
                iterator.remove();
                changed = true;
            }
        }
        if (pairOverflowPenaltyUntil != 0L && now >= pairOverflowPenaltyUntil) {
            pairOverflowPenaltyUntil = 0L;
            changed = true;
        }
        if (corruptionPenaltyUntil != 0L && now >= corruptionPenaltyUntil) {
            corruptionPenaltyUntil = 0L;
            changed = true;
        }
        if (changed) {
            m_77762_();
        }
    }

    /**
     * Each validation failure sets a Long.MAX_VALUE deadline at the narrowest level it affects:
     * global corruption, pair corruption, pair or item overflow, or an item's forced penalty.
     * Valid rows around it are still loaded. A missing or different schema version discards all
     * data.
     */
    static NpcGiftDiminishingSavedData load(CompoundTag tag) {
        NpcGiftDiminishingSavedData data = new NpcGiftDiminishingSavedData();
        if (!tag.m_128425_("SchemaVersion", 3) || tag.m_128451_("SchemaVersion") != SCHEMA_VERSION) {
            data.corruptionPenaltyUntil = Long.MAX_VALUE;
            return data;
        }
        // A root deadline that fails the tag check or is negative marks corruption, but values
        // that pass are still read, clamped to at least 0.
        boolean corruptRootFields = !tag.m_128425_("PairOverflowPenaltyUntil", 4)
                || tag.m_128454_("PairOverflowPenaltyUntil") < 0L
                || !tag.m_128425_("CorruptionPenaltyUntil", 4)
                || tag.m_128454_("CorruptionPenaltyUntil") < 0L;
        data.pairOverflowPenaltyUntil = tag.m_128425_("PairOverflowPenaltyUntil", 4)
                ? Math.max(0L, tag.m_128454_("PairOverflowPenaltyUntil"))
                : 0L;
        data.corruptionPenaltyUntil = tag.m_128425_("CorruptionPenaltyUntil", 4)
                ? Math.max(0L, tag.m_128454_("CorruptionPenaltyUntil"))
                : 0L;
        // A Pairs entry that compoundList rejects is read as an empty list and marks corruption.
        ListTag pairs = compoundList(tag, NBT_PAIRS);
        if (pairs == null) {
            pairs = new ListTag();
            corruptRootFields = true;
        }
        if (corruptRootFields) {
            data.corruptionPenaltyUntil = Long.MAX_VALUE;
        }
        int rawPairLimit = Math.min(pairs.size(), MAX_RAW_PAIR_ROWS);
        for (int pairIndex = 0; pairIndex < rawPairLimit; pairIndex++) {
            CompoundTag pairTag = pairs.m_128728_(pairIndex);
            // Rows failing the m_128403_ check for either id are skipped and mark global
            // corruption.
            if (!pairTag.m_128403_("Player") || !pairTag.m_128403_("Npc")) {
                data.corruptionPenaltyUntil = Long.MAX_VALUE;
                continue;
            }
            PairKey key = new PairKey(pairTag.m_128342_("Player"), pairTag.m_128342_("Npc"));
            PairHistory pair = data.histories.get(key);
            // A repeated pair merges into the entry already loaded and gets a pair corruption
            // penalty; it is not put again.
            boolean duplicatePair = pair != null;
            if (pair == null) {
                // Once the pair cap is reached, further new rows are skipped and set the pair
                // overflow penalty.
                if (data.histories.size() >= MAX_PAIR_KEYS) {
                    data.pairOverflowPenaltyUntil = Long.MAX_VALUE;
                    continue;
                }
                pair = new PairHistory();
            } else {
                pair.corruptionPenaltyUntil = Long.MAX_VALUE;
            }
            boolean corruptPairFields = !pairTag.m_128425_("ItemOverflowPenaltyUntil", 4)
                    || pairTag.m_128454_("ItemOverflowPenaltyUntil") < 0L
                    || !pairTag.m_128425_("CorruptionPenaltyUntil", 4)
                    || pairTag.m_128454_("CorruptionPenaltyUntil") < 0L;
            // Math.max merges with the value from an earlier duplicate row; for a new pair the
            // starting value is 0.
            if (pairTag.m_128425_("ItemOverflowPenaltyUntil", 4)) {
                pair.itemOverflowPenaltyUntil = Math.max(
                        pair.itemOverflowPenaltyUntil,
                        Math.max(0L, pairTag.m_128454_("ItemOverflowPenaltyUntil")));
            }
            if (pairTag.m_128425_("CorruptionPenaltyUntil", 4)) {
                pair.corruptionPenaltyUntil = Math.max(
                        pair.corruptionPenaltyUntil,
                        Math.max(0L, pairTag.m_128454_("CorruptionPenaltyUntil")));
            }
            if (corruptPairFields) {
                pair.corruptionPenaltyUntil = Long.MAX_VALUE;
            }
            if (duplicatePair) {
                pair.corruptionPenaltyUntil = Long.MAX_VALUE;
            }
            loadItems(pair, pairTag);
            // A new pair with no items and no penalties carries nothing, so it is not stored.
            if (!duplicatePair && (!pair.items.isEmpty()
                    || pair.itemOverflowPenaltyUntil > 0L
                    || pair.corruptionPenaltyUntil > 0L)) {
                data.histories.put(key, pair);
            }
        }
        // Rows past the raw limit were never read, which counts as corruption.
        if (pairs.size() > rawPairLimit) {
            data.corruptionPenaltyUntil = Long.MAX_VALUE;
        }
        return data;
    }

    /**
     * Failures here mark only this pair or its items. A repeated item id forces the penalty on the
     * first entry and discards the repeat.
     */
    private static void loadItems(PairHistory pair, CompoundTag pairTag) {
        ListTag items = compoundList(pairTag, NBT_ITEMS);
        if (items == null) {
            pair.corruptionPenaltyUntil = Long.MAX_VALUE;
            return;
        }
        int rawItemLimit = Math.min(items.size(), MAX_RAW_ITEM_ROWS);
        for (int itemIndex = 0; itemIndex < rawItemLimit; itemIndex++) {
            CompoundTag itemTag = items.m_128728_(itemIndex);
            ResourceLocation itemId = itemTag.m_128425_("Id", 8)
                    ? ResourceLocation.m_135820_(itemTag.m_128461_("Id"))
                    : null;
            // An Id that fails the tag check or yields null marks pair corruption.
            if (itemId == null) {
                pair.corruptionPenaltyUntil = Long.MAX_VALUE;
            } else if (pair.items.containsKey(itemId)) {
                pair.items.get(itemId).forcedPenaltyUntil = Long.MAX_VALUE;
            } else {
                ItemHistory item = ItemHistory.load(itemTag);
                if (item == null) {
                    pair.corruptionPenaltyUntil = Long.MAX_VALUE;
                } else if (pair.items.size() >= MAX_ITEM_KEYS_PER_PAIR) {
                    pair.itemOverflowPenaltyUntil = Long.MAX_VALUE;
                } else {
                    pair.items.put(itemId, item);
                }
            }
        }
        if (items.size() > rawItemLimit) {
            pair.corruptionPenaltyUntil = Long.MAX_VALUE;
        }
    }

    /**
     * Returns null unless the value is a ListTag that is either empty or passes the m_7264_ check;
     * an empty list is accepted whatever its element type.
     */
    private static ListTag compoundList(CompoundTag tag, String key) {
        Tag raw = tag.m_128423_(key);
        if (!(raw instanceof ListTag list) || !(list.isEmpty() || list.m_7264_() == 10)) {
            return null;
        }
        return list;
    }

    /**
     * Pairs are written sorted by player then NPC UUID, and items by id string, so output does not
     * depend on map order. The keys match the ones load reads.
     */
    @Override
    @NotNull
    public synchronized CompoundTag m_7176_(@NotNull CompoundTag tag) {
        tag.m_128405_("SchemaVersion", SCHEMA_VERSION);
        tag.m_128356_("PairOverflowPenaltyUntil", pairOverflowPenaltyUntil);
        tag.m_128356_("CorruptionPenaltyUntil", corruptionPenaltyUntil);
        ListTag pairs = new ListTag();
        histories.entrySet().stream()
                .sorted(Comparator.comparing((Map.Entry<PairKey, PairHistory> entry) -> entry.getKey().playerId())
                        .thenComparing(entry -> entry.getKey().npcId()))
                .forEach(entry -> {
                    CompoundTag pairTag = new CompoundTag();
                    pairTag.m_128362_("Player", entry.getKey().playerId());
                    pairTag.m_128362_("Npc", entry.getKey().npcId());
                    pairTag.m_128356_("ItemOverflowPenaltyUntil", entry.getValue().itemOverflowPenaltyUntil);
                    pairTag.m_128356_("CorruptionPenaltyUntil", entry.getValue().corruptionPenaltyUntil);
                    ListTag items = new ListTag();
                    entry.getValue().items.entrySet().stream()
                            .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                            .forEach(itemEntry -> items.add(itemEntry.getValue().save(itemEntry.getKey())));
                    pairTag.m_128365_(NBT_ITEMS, items);
                    pairs.add(pairTag);
                });
        tag.m_128365_(NBT_PAIRS, pairs);
        return tag;
    }

    /**
     * Saturates at Long.MAX_VALUE; every caller passes a positive WINDOW_TICKS. For example,
     * Long.MAX_VALUE minus 10 plus 24000 gives Long.MAX_VALUE.
     */
    private static long safeAdd(long value, long delta) {
        return value > Long.MAX_VALUE - delta ? Long.MAX_VALUE : value + delta;
    }

    /**
     * validUntilGameTime is when the quote may stop holding. capacityFallback marks low-rate
     * quotes caused by a penalty or a full ledger, not by gift count.
     */
    public record GiftQuote(
            int scaledGain,
            int multiplierPercent,
            int windowOrdinal,
            int recentGiftCount,
            long validUntilGameTime,
            boolean capacityFallback) {
    }

    private record PairKey(UUID playerId, UUID npcId) {
    }

    /**
     * One pair's item ledger plus two pair-level deadlines, where 0 means no penalty.
     */
    private static final class PairHistory {
        private final Map<ResourceLocation, ItemHistory> items = new LinkedHashMap<>();
        private long itemOverflowPenaltyUntil;
        private long corruptionPenaltyUntil;

        /**
         * Stricter than admitPair: a full ledger refuses outright while any item still has
         * timestamps or a forced penalty. Otherwise it evicts the idle item with the earliest
         * lastGiftTime.
         */
        private ItemHistory admitItem(ResourceLocation itemId) {
            if (items.size() >= MAX_ITEM_KEYS_PER_PAIR) {
                if (hasActiveItemState()) {
                    return null;
                }
                ResourceLocation evictable = items.entrySet().stream()
                        .filter(entry -> entry.getValue().size == 0 && entry.getValue().forcedPenaltyUntil == 0L)
                        .min(Comparator.comparingLong(entry -> entry.getValue().lastGiftTime))
                        .map(Map.Entry::getKey)
                        .orElse(null);
                if (evictable == null) {
                    return null;
                }
                items.remove(evictable);
            }
            ItemHistory created = new ItemHistory();
            items.put(itemId, created);
            return created;
        }

        private boolean canAdmitItem() {
            return items.size() < MAX_ITEM_KEYS_PER_PAIR || !hasActiveItemState();
        }

        private boolean hasActiveItemState() {
            return items.values().stream()
                    .anyMatch(item -> item.size > 0 || item.forcedPenaltyUntil > 0L);
        }

        /**
         * True for a pair with zero pair deadlines whose items all have no timestamps and no
         * forced penalty; a pair with no items also qualifies.
         */
        private boolean hasNoActiveState() {
            return itemOverflowPenaltyUntil == 0L
                    && corruptionPenaltyUntil == 0L
                    && items.values().stream().allMatch(item -> item.size == 0
                    && item.forcedPenaltyUntil == 0L);
        }

        /**
         * Returns -1 for a pair with no items, so admitPair evicts it before any pair that has
         * given gifts.
         */
        private long lastGiftTime() {
            return items.values().stream()
                    .mapToLong(item -> item.lastGiftTime)
                    .max()
                    .orElse(-1L);
        }

        /**
         * Latest deadline among the pair penalties and its items; 0 when nothing is active.
         */
        private long inactiveAt() {
            long inactiveAt = itemOverflowPenaltyUntil;
            inactiveAt = Math.max(inactiveAt, corruptionPenaltyUntil);
            for (ItemHistory item : items.values()) {
                inactiveAt = Math.max(inactiveAt, item.inactiveAt());
            }
            return inactiveAt;
        }

        /**
         * Uses the maximum because canAdmitItem needs every item idle, so a full ledger frees only
         * when its last active item lapses. Returns Long.MAX_VALUE if no item reports a deadline.
         */
        private long fullItemLedgerReleaseTime() {
            return items.values().stream()
                    .mapToLong(ItemHistory::inactiveAt)
                    .filter(expiry -> expiry > 0L)
                    .max()
                    .orElse(Long.MAX_VALUE);
        }

        /**
         * Same clamp-then-expire order as the outer prune. It also removes items that fail the
         * retention rule, so the outer prune can drop empty pairs.
         */
        private boolean prune(long now, long maximumPenaltyUntil) {
            boolean changed = false;
            if (itemOverflowPenaltyUntil > maximumPenaltyUntil) {
                itemOverflowPenaltyUntil = maximumPenaltyUntil;
                changed = true;
            }
            if (corruptionPenaltyUntil > maximumPenaltyUntil) {
                corruptionPenaltyUntil = maximumPenaltyUntil;
                changed = true;
            }
            Iterator<Map.Entry<ResourceLocation, ItemHistory>> iterator = items.entrySet().iterator();
            while (iterator.hasNext()) {
                ItemHistory item = iterator.next().getValue();
                changed |= item.prune(now, maximumPenaltyUntil);
                // For example, with lastGiftTime 1000 the item is kept at now 48999 but removed at
                // now 49000. A lastGiftTime in the future never counts.
                boolean retained = item.size > 0
                        || now < item.forcedPenaltyUntil
                        || item.lastGiftTime >= 0L
                        && item.lastGiftTime <= now
                        && now - item.lastGiftTime < RETENTION_TICKS;
                if (!retained) {
                    iterator.remove();
                    changed = true;
                }
            }
            if (itemOverflowPenaltyUntil != 0L && now >= itemOverflowPenaltyUntil) {
                itemOverflowPenaltyUntil = 0L;
                changed = true;
            }
            if (corruptionPenaltyUntil != 0L && now >= corruptionPenaltyUntil) {
                corruptionPenaltyUntil = 0L;
                changed = true;
            }
            return changed;
        }
    }

    /**
     * timestamps[0..size) holds in-window gift times in ascending order with the oldest first.
     * lastGiftTime is -1 before any gift, and forcedPenaltyUntil is 0 when there is no penalty.
     */
    private static final class ItemHistory {
        private final long[] timestamps = new long[MAX_RETAINED_TIMESTAMPS];
        private int size;
        private long lastGiftTime = -1L;
        private long forcedPenaltyUntil;

        /**
         * When all slots are full, the oldest time is shifted out, so only the latest seventeen
         * are kept.
         */
        private void add(long gameTime) {
            if (size == MAX_RETAINED_TIMESTAMPS) {
                System.arraycopy(timestamps, 1, timestamps, 0, size - 1);
                size--;
            }
            timestamps[size++] = gameTime;
            lastGiftTime = gameTime;
        }

        /**
         * Compacts in place and keeps order. A time later than now is dropped and triggers a
         * penalty; a time is also dropped once now minus it reaches a window. For example, at now
         * 30000, 6000 is dropped and 6001 is kept.
         */
        private boolean prune(long now, long maximumPenaltyUntil) {
            int write = 0;
            boolean discardedFutureTimestamp = false;
            for (int index = 0; index < size; index++) {
                long timestamp = timestamps[index];
                if (timestamp > now) {
                    discardedFutureTimestamp = true;
                } else if (timestamp >= 0L && now - timestamp < WINDOW_TICKS) {
                    timestamps[write++] = timestamp;
                }
            }
            boolean changed = write != size;
            // Zeroes the freed tail so stale values do not linger in the slots.
            Arrays.fill(timestamps, write, size, 0L);
            size = write;
            if (forcedPenaltyUntil > maximumPenaltyUntil) {
                forcedPenaltyUntil = maximumPenaltyUntil;
                changed = true;
            }
            if (forcedPenaltyUntil != 0L && now >= forcedPenaltyUntil) {
                forcedPenaltyUntil = 0L;
                changed = true;
            }
            // Keeps lastGiftTime equal to the newest retained time. If nothing is retained but
            // lastGiftTime lies in the future, it resets to now and imposes a penalty of one
            // window.
            if (size > 0 && lastGiftTime != timestamps[size - 1]) {
                lastGiftTime = timestamps[size - 1];
                changed = true;
            } else if (size == 0 && lastGiftTime > now) {
                lastGiftTime = now;
                forcedPenaltyUntil = maximumPenaltyUntil;
                changed = true;
            }
            if (discardedFutureTimestamp && forcedPenaltyUntil != maximumPenaltyUntil) {
                forcedPenaltyUntil = maximumPenaltyUntil;
                changed = true;
            }
            return changed;
        }

        /**
         * Later of the newest timestamp plus one window and the forced penalty; 0 when both are
         * absent.
         */
        private long inactiveAt() {
            long timestampExpiry = size == 0 ? 0L : safeAdd(timestamps[size - 1], WINDOW_TICKS);
            return Math.max(timestampExpiry, forcedPenaltyUntil);
        }

        /**
         * Writes only the first size slots, so unused zero slots are not saved.
         */
        private CompoundTag save(ResourceLocation itemId) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Id", itemId.toString());
            tag.m_128356_("LastGiftTime", lastGiftTime);
            tag.m_128356_("ForcedPenaltyUntil", forcedPenaltyUntil);
            tag.m_128388_(NBT_TIMESTAMPS, Arrays.copyOf(timestamps, size));
            return tag;
        }

        /**
         * Negative timestamps are skipped, and when more than seventeen are stored the largest
         * ones are kept. Sorting then restores ascending order, and lastGiftTime becomes the
         * newest kept time. Returns null only if lastGiftTime is still negative, which loadItems
         * treats as pair corruption.
         */
        private static ItemHistory load(CompoundTag tag) {
            ItemHistory item = new ItemHistory();
            boolean corruptFields = !tag.m_128425_("LastGiftTime", 4)
                    || tag.m_128454_("LastGiftTime") < 0L
                    || !tag.m_128425_("ForcedPenaltyUntil", 4)
                    || tag.m_128454_("ForcedPenaltyUntil") < 0L
                    || !tag.m_128425_(NBT_TIMESTAMPS, 12);
            item.lastGiftTime = tag.m_128425_("LastGiftTime", 4) ? tag.m_128454_("LastGiftTime") : -1L;
            item.forcedPenaltyUntil = tag.m_128425_("ForcedPenaltyUntil", 4)
                    ? Math.max(0L, tag.m_128454_("ForcedPenaltyUntil"))
                    : 0L;
            if (tag.m_128425_(NBT_TIMESTAMPS, 12)) {
                long[] loaded = tag.m_128467_(NBT_TIMESTAMPS);
                int rawLimit = Math.min(loaded.length, MAX_RAW_TIMESTAMP_VALUES);
                boolean invalidTimestamp = false;
                for (int index = 0; index < rawLimit; index++) {
                    if (loaded[index] < 0L) {
                        invalidTimestamp = true;
                        continue;
                    }
                    item.retainLatestTimestamp(loaded[index]);
                }
                Arrays.sort(item.timestamps, 0, item.size);
                if (item.size > 0) {
                    item.lastGiftTime = item.timestamps[item.size - 1];
                }
                // Too many raw values, or invalid values with none kept, forces the penalty.
                if (loaded.length > rawLimit || invalidTimestamp && item.size == 0) {
                    item.forcedPenaltyUntil = Long.MAX_VALUE;
                }
            }
            if (corruptFields) {
                item.forcedPenaltyUntil = Long.MAX_VALUE;
            }
            return item.lastGiftTime < 0L ? null : item;
        }

        /**
         * Appends until all slots are full, then replaces the smallest slot when the new value is
         * larger. After every value is seen the slots hold the largest ones, unsorted, which is
         * why load sorts them afterwards.
         */
        private void retainLatestTimestamp(long timestamp) {
            if (size < MAX_RETAINED_TIMESTAMPS) {
                timestamps[size++] = timestamp;
                return;
            }
            int oldest = 0;
            for (int index = 1; index < size; index++) {
                if (timestamps[index] < timestamps[oldest]) {
                    oldest = index;
                }
            }
            if (timestamp > timestamps[oldest]) {
                timestamps[oldest] = timestamp;
            }
        }
    }
}
