/*
 * Runs server-side gift and trade transactions between a player and a wandering cultivator NPC
 * whose menu that player has open. gift checks the menu context, the slot and the stack
 * fingerprint, takes a diminishing-gain quote from NpcGiftDiminishingSavedData, and writes
 * favorability. It then moves one unit into the NPC and records the gift in the ledger, undoing
 * earlier steps when a later one fails; quoteGift runs the same checks without changing anything.
 * Trades flow from trade or tradeBatch through lookupOffer, tradeValidatedOffer and
 * preflightAndCommit into commitTrade. Those steps simulate both inventories, write favorability,
 * then apply the snapshots, restoring everything on a RuntimeException. Shared state is the NPC's
 * favorability toward the player plus the menu's offer revision and viewer favorability.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.inventory.InventoryInsertionPlan;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Static-only service; every public operation starts with isAuthorized, either directly or through
 * lookupOffer.
 */
public final class CultivatorInteractionService {
    /**
     * Upper bound on the trade count in tradeBatch; requestedTrades is clamped into 1..64, so 200
     * becomes 64 and 0 or a negative value becomes 1.
     */
    public static final int MAX_BATCH_TRADES = 64;

    private CultivatorInteractionService() {
    }

    /**
     * Outcomes shared by gift, quoteGift and the gift batch; only SUCCESS counts as succeeded.
     */
    public enum GiftStatus {
        SUCCESS,
        INVALID_CONTEXT,
        CREATIVE_DISABLED,
        EMPTY,
        STALE,
        AT_MAX,
        NPC_INVENTORY_FULL,
        PERSISTENCE_FAILED
    }

    /**
     * Outcomes of trade lookup, preflight and commit; STALE covers every mismatch between the
     * client's view and the server state.
     */
    public enum TradeStatus {
        SUCCESS,
        INVALID_CONTEXT,
        STALE,
        SOLD_OUT,
        NO_ITEMS,
        NO_FAVORABILITY,
        INVENTORY_FULL,
        NPC_INVENTORY_FULL,
        PERSISTENCE_FAILED
    }

    /**
     * before and after are favorability values; on every non-success path built here after equals
     * before and gain is 0, while baseGain and the quote fields still describe what was offered.
     */
    public record GiftResult(
            GiftStatus status,
            int before,
            int after,
            int gain,
            int baseGain,
            int multiplierPercent,
            int windowOrdinal
    ) {
        public boolean succeeded() {
            return this.status == GiftStatus.SUCCESS;
        }
    }

    /**
     * Preview of a gift; gain is the amount add would actually apply, and validUntilGameTime comes
     * from the ledger quote (Long.MAX_VALUE on early failures).
     */
    public record GiftQuoteResult(
            GiftStatus status,
            int gain,
            int baseGain,
            int multiplierPercent,
            int windowOrdinal,
            long validUntilGameTime,
            boolean capacityFallback
    ) {
        public boolean succeeded() {
            return this.status == GiftStatus.SUCCESS;
        }
    }

    /**
     * favorabilityCost is reported for both payment modes, even though only the FAVORABILITY mode
     * subtracts it.
     */
    public record TradeResult(TradeStatus status, int favorabilityCost, int before, int after) {
        public boolean succeeded() {
            return this.status == TradeStatus.SUCCESS;
        }
    }

    /**
     * favorabilityCost is the per-trade cost of the first trade; before comes from the first trade
     * and after from the last successful one, so the total spent is before - after.
     */
    public record TradeBatchResult(
            TradeStatus status,
            int favorabilityCost,
            int before,
            int after,
            int tradedCount
    ) {
        /**
         * A SUCCESS status with zero trades still counts as not succeeded.
         */
        public boolean succeeded() {
            return this.status == TradeStatus.SUCCESS && this.tradedCount > 0;
        }
    }

    /**
     * totalGain sums each applied gain and giftedCount includes the first gift passed to
     * continueGiftBatch.
     */
    public record GiftBatchResult(GiftStatus status, int before, int after, int totalGain, int giftedCount) {
        public boolean succeeded() {
            return this.status == GiftStatus.SUCCESS && this.giftedCount > 0;
        }
    }

    /**
     * Extends an already performed first gift with up to additionalUnits further calls to gift on
     * the same slot, summing the results. Example: first gain 5, then two more gifts gaining 4 and
     * 3 gives totalGain 12, giftedCount 3, before from the first gift and after from the third.
     * Any stop condition keeps the totals gathered so far and still reports SUCCESS.
     */
    public static GiftBatchResult continueGiftBatch(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int inventorySlot,
            GiftResult first,
            int additionalUnits
    ) {
        int before = first.before();
        int after = first.after();
        // gifted starts at 1 because first is already counted.
        int gain = first.gain(), gifted = 1;
        // The same 0..35 slot range that gift accepts; outside it, or with no extra units, only
        // the first gift's totals are returned.
        if (additionalUnits > 0 && inventorySlot >= 0 && inventorySlot < 36) {
            Inventory inventory = player.m_150109_();
            for (int index = 0; index < additionalUnits; index++) {
                ItemStack current = inventory.m_8020_(inventorySlot);
                if (current.m_41619_()) {
                    break;
                }
                // The fingerprint is recomputed from the slot's current stack on each pass,
                // because the previous gift changed the slot and its old fingerprint would now
                // fail gift's STALE check.
                GiftResult next = gift(
                        player,
                        menu,
                        npc,
                        inventorySlot,
                        NpcFavorabilityEconomy.stackFingerprint(current)
                );
                // Any failure (AT_MAX, NPC full, a stale slot) ends the batch without undoing the
                // gifts already made.
                if (!next.succeeded()) {
                    break;
                }
                after = next.after();
                gain += next.gain();
                gifted++;
            }
            return new GiftBatchResult(GiftStatus.SUCCESS, before, after, gain, gifted);
        }
        return new GiftBatchResult(GiftStatus.SUCCESS, before, after, gain, gifted);
    }

    /**
     * Gives one unit from a player slot to the NPC. Order matters: all checks and the capacity
     * test run before any change, and favorability is written before the item moves. The slot is
     * re-read after that write, and the item is taken from the player before the NPC accepts it.
     * Each failure after the write restores the slot and the old favorability. The ledger is
     * updated only after a full commit, so failed attempts never count toward diminishing returns.
     */
    public static GiftResult gift(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int inventorySlot,
            long expectedStackFingerprint
    ) {
        if (!isAuthorized(player, menu, npc)) {
            return giftFailure(GiftStatus.INVALID_CONTEXT);
        }
        // Either of these two player checks blocks gifting; quoteGift uses the same test.
        if (player.m_7500_() || player.m_5833_()) {
            return giftFailure(GiftStatus.CREATIVE_DISABLED);
        }

        Inventory inventory = player.m_150109_();
        // Only slots 0..35 can be gifted from; anything else is treated as a stale client request.
        if (inventorySlot < 0 || inventorySlot >= 36) {
            return giftFailure(GiftStatus.STALE);
        }
        ItemStack current = inventory.m_8020_(inventorySlot);
        if (current.m_41619_()) {
            return giftFailure(GiftStatus.EMPTY);
        }
        // The client must name the exact stack it saw; a fingerprint mismatch means the slot
        // changed since then.
        if (NpcFavorabilityEconomy.stackFingerprint(current) != expectedStackFingerprint) {
            return giftFailure(GiftStatus.STALE);
        }
        ItemStack transferred = current.m_41777_();
        transferred.m_41764_(1);
        // The equipment route is chosen once from transferred and reused for the capacity test and
        // for the final accept, so both use the same NPC storage.
        boolean equipmentGift = NpcEquipmentRules.isAutoEquipCandidate(transferred);

        int before = npc.getFavorabilityToward(player);
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(current.m_41720_());
        if (itemId == null || player.m_20194_() == null) {
            return giftFailure(GiftStatus.STALE);
        }
        // baseGain is derived from the slot's stack before diminishing; the quote scales it by
        // player, NPC and item id at the current game time.
        int baseGain = NpcFavorabilityEconomy.giftFavorability(current);
        long now = player.m_284548_().m_46467_();
        NpcGiftDiminishingSavedData ledger = NpcGiftDiminishingSavedData.get(player.m_20194_());
        NpcGiftDiminishingSavedData.GiftQuote quote = ledger.quote(
                player.m_20148_(),
                npc.m_20148_(),
                itemId,
                baseGain,
                now
        );
        // after comes from NpcFavorabilityHelper.add, and the reported gain is after - before, not
        // quote.scaledGain(), so the result shows what add actually applied.
        int after = NpcFavorabilityHelper.add(before, quote.scaledGain());
        // At or above 1000000 a gift with positive base gain is refused; a zero-gain gift still
        // passes this check.
        if (baseGain > 0 && before >= 1000000) {
            return new GiftResult(
                    GiftStatus.AT_MAX,
                    before,
                    before,
                    0,
                    baseGain,
                    quote.multiplierPercent(),
                    quote.windowOrdinal()
            );
        }

        // Capacity is tested before any mutation so that a full NPC needs no rollback.
        boolean npcCanReceive = equipmentGift ? npc.canAcceptEquipmentGift(transferred) : npc.canAcceptInventoryGift(transferred);
        if (!npcCanReceive) {
            return new GiftResult(
                    GiftStatus.NPC_INVENTORY_FULL,
                    before,
                    before,
                    0,
                    baseGain,
                    quote.multiplierPercent(),
                    quote.windowOrdinal()
            );
        }

        // The write is skipped when add produced no change; a failed read-back returns early, and
        // nothing else has changed yet.
        if (after != before && !writeFavorability(npc, player, after)) {
            return new GiftResult(
                    GiftStatus.PERSISTENCE_FAILED,
                    before,
                    before,
                    0,
                    baseGain,
                    quote.multiplierPercent(),
                    quote.windowOrdinal()
            );
        }

        // The slot is re-read after the favorability write; if its fingerprint changed, the write
        // is undone and the gift is reported STALE.
        if (NpcFavorabilityEconomy.stackFingerprint(inventory.m_8020_(inventorySlot)) != expectedStackFingerprint) {
            rollbackFavorability(npc, player, before, after);
            return new GiftResult(
                    GiftStatus.STALE,
                    before,
                    before,
                    0,
                    baseGain,
                    quote.multiplierPercent(),
                    quote.windowOrdinal()
            );
        }

        // inventoryBefore is kept as the rollback image, and the slot is set to inventoryAfter
        // before the NPC accepts the unit.
        ItemStack inventoryBefore = inventory.m_8020_(inventorySlot).m_41777_();
        ItemStack inventoryAfter = inventoryBefore.m_41777_();
        inventoryAfter.m_41774_(1);
        inventory.m_6836_(inventorySlot, inventoryAfter);
        inventory.m_6596_();

        try {
            boolean accepted = equipmentGift ? npc.acceptEquipmentGift(transferred) : npc.acceptInventoryGift(transferred);
            // A refusal at commit time puts the player's slot back and restores the old
            // favorability, so neither side changes.
            if (!accepted) {
                inventory.m_6836_(inventorySlot, inventoryBefore);
                inventory.m_6596_();
                rollbackFavorability(npc, player, before, after);
                return new GiftResult(
                        GiftStatus.NPC_INVENTORY_FULL,
                        before,
                        before,
                        0,
                        baseGain,
                        quote.multiplierPercent(),
                        quote.windowOrdinal()
                );
            }
        } catch (RuntimeException exception) {
            // A RuntimeException from the accept path gets the same restoration as a refusal, is
            // logged and is reported as PERSISTENCE_FAILED.
            inventory.m_6836_(inventorySlot, inventoryBefore);
            inventory.m_6596_();
            rollbackFavorability(npc, player, before, after);
            TeldavoCultivationMod.LOGGER.error("Cultivator gift commit failed", exception);
            return new GiftResult(
                    GiftStatus.PERSISTENCE_FAILED,
                    before,
                    before,
                    0,
                    baseGain,
                    quote.multiplierPercent(),
                    quote.windowOrdinal()
            );
        }
        // Recording only after a successful commit keeps failed attempts out of the
        // diminishing-returns window; capacityFallback is passed on from the quote.
        ledger.recordSuccessfulGift(
                player.m_20148_(),
                npc.m_20148_(),
                itemId,
                now,
                quote.capacityFallback()
        );
        menu.setViewerFavorability(after);
        return new GiftResult(
                GiftStatus.SUCCESS,
                before,
                after,
                after - before,
                baseGain,
                quote.multiplierPercent(),
                quote.windowOrdinal()
        );
    }

    /**
     * Mirrors gift's checks without writing anything, so a client can preview the gain. The gain
     * uses the same add-then-subtract as gift, so with unchanged state the preview equals what
     * gift would apply.
     */
    public static GiftQuoteResult quoteGift(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int inventorySlot,
            long expectedStackFingerprint
    ) {
        if (!isAuthorized(player, menu, npc)) {
            return quoteFailure(GiftStatus.INVALID_CONTEXT);
        }
        if (player.m_7500_() || player.m_5833_()) {
            return quoteFailure(GiftStatus.CREATIVE_DISABLED);
        }
        Inventory inventory = player.m_150109_();
        if (inventorySlot < 0 || inventorySlot >= 36) {
            return quoteFailure(GiftStatus.STALE);
        }
        ItemStack current = inventory.m_8020_(inventorySlot);
        if (current.m_41619_()) {
            return quoteFailure(GiftStatus.EMPTY);
        }
        // The missing-server case is folded into STALE here, whereas gift checks it together with
        // the item id.
        if (NpcFavorabilityEconomy.stackFingerprint(current) != expectedStackFingerprint || player.m_20194_() == null) {
            return quoteFailure(GiftStatus.STALE);
        }
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(current.m_41720_());
        if (itemId == null) {
            return quoteFailure(GiftStatus.STALE);
        }
        int baseGain = NpcFavorabilityEconomy.giftFavorability(current);
        NpcGiftDiminishingSavedData.GiftQuote quote = NpcGiftDiminishingSavedData.get(player.m_20194_()).quote(
                player.m_20148_(),
                npc.m_20148_(),
                itemId,
                baseGain,
                player.m_284548_().m_46467_()
        );
        int before = npc.getFavorabilityToward(player);
        // Same cap rule as gift: with a positive base gain and favorability at or above 1000000,
        // the preview gain is 0.
        if (baseGain > 0 && before >= 1000000) {
            return new GiftQuoteResult(
                    GiftStatus.AT_MAX,
                    0,
                    baseGain,
                    quote.multiplierPercent(),
                    quote.windowOrdinal(),
                    quote.validUntilGameTime(),
                    quote.capacityFallback()
            );
        }
        ItemStack transferred = current.m_41777_();
        transferred.m_41764_(1);
        boolean equipmentGift = NpcEquipmentRules.isAutoEquipCandidate(transferred);
        // The NPC capacity test is the same one gift runs, so a preview can report
        // NPC_INVENTORY_FULL in advance.
        boolean accepted = equipmentGift ? npc.canAcceptEquipmentGift(transferred) : npc.canAcceptInventoryGift(transferred);
        if (!accepted) {
            return new GiftQuoteResult(
                    GiftStatus.NPC_INVENTORY_FULL,
                    0,
                    baseGain,
                    quote.multiplierPercent(),
                    quote.windowOrdinal(),
                    quote.validUntilGameTime(),
                    quote.capacityFallback()
            );
        }
        // Example: before 10 and scaledGain 7 give add(10, 7) - 10, which is 7 unless add limits
        // the sum.
        int scaled = NpcFavorabilityHelper.add(before, quote.scaledGain()) - before;
        return new GiftQuoteResult(
                GiftStatus.SUCCESS,
                scaled,
                baseGain,
                quote.multiplierPercent(),
                quote.windowOrdinal(),
                quote.validUntilGameTime(),
                quote.capacityFallback()
        );
    }

    /**
     * Single trade; refreshOffers is true, so on success the offers regenerate and the menu
     * revision moves on, which invalidates any other pending client request.
     */
    public static TradeResult trade(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int offerIndex,
            @Nullable CultivatorTradePaymentMode paymentMode,
            int expectedOfferRevision,
            long expectedOfferFingerprint
    ) {
        OfferLookup lookup = lookupOffer(
                player,
                menu,
                npc,
                offerIndex,
                paymentMode,
                expectedOfferRevision,
                expectedOfferFingerprint
        );
        if (lookup.offer() == null) {
            return tradeFailure(lookup.failure());
        }
        return tradeValidatedOffer(player, menu, npc, lookup.offer(), paymentMode, true);
    }

    /**
     * Repeats one validated offer up to the clamped target. All trades run with refreshOffers
     * false so the offer list stays stable during the loop, then it is refreshed once at the end.
     * If the first trade fails its status is returned with tradedCount 0. A later failure only
     * stops the loop, and the trades already made stand.
     */
    public static TradeBatchResult tradeBatch(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int offerIndex,
            @Nullable CultivatorTradePaymentMode paymentMode,
            int expectedOfferRevision,
            long expectedOfferFingerprint,
            int requestedTrades
    ) {
        OfferLookup lookup = lookupOffer(
                player,
                menu,
                npc,
                offerIndex,
                paymentMode,
                expectedOfferRevision,
                expectedOfferFingerprint
        );
        if (lookup.offer() == null) {
            return new TradeBatchResult(lookup.failure(), 0, 0, 0, 0);
        }
        MerchantOffer offer = lookup.offer();
        // Passing false keeps the offer index and revision valid for the repeated calls that
        // follow.
        TradeResult first = tradeValidatedOffer(player, menu, npc, offer, paymentMode, false);
        if (!first.succeeded()) {
            return new TradeBatchResult(
                    first.status(),
                    first.favorabilityCost(),
                    first.before(),
                    first.after(),
                    0
            );
        }

        // Example: requestedTrades 10 gives target 10, of which one trade is already done.
        int target = Math.max(1, Math.min(MAX_BATCH_TRADES, requestedTrades));
        int traded = 1;
        int after = first.after();
        while (traded < target) {
            // tradeValidatedOffer re-checks sold-out state, stock and payment on every pass, so
            // the loop ends as soon as any of them runs out.
            TradeResult next = tradeValidatedOffer(player, menu, npc, offer, paymentMode, false);
            if (!next.succeeded()) {
                break;
            }
            traded++;
            after = next.after();
        }
        // Refresh the visible offers once after the batch and invalidate any stale client request.
        npc.regenerateOffers();
        menu.bumpOfferRevision();
        return new TradeBatchResult(
                TradeStatus.SUCCESS,
                first.favorabilityCost(),
                first.before(),
                after,
                traded
        );
    }

    /**
     * Resolves the client's offer reference in order: authorization, payment mode and revision,
     * index bounds, then fingerprint. A null payment mode is treated as STALE. Only a full match
     * returns the offer, with SUCCESS as the failure field.
     */
    private static OfferLookup lookupOffer(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int offerIndex,
            @Nullable CultivatorTradePaymentMode paymentMode,
            int expectedOfferRevision,
            long expectedOfferFingerprint
    ) {
        if (!isAuthorized(player, menu, npc)) {
            return new OfferLookup(null, TradeStatus.INVALID_CONTEXT);
        }
        // The revision must equal the menu's current value, which bumpOfferRevision moves on after
        // every refresh or rolled-back commit.
        if (paymentMode == null || expectedOfferRevision != menu.getOfferRevision()) {
            return new OfferLookup(null, TradeStatus.STALE);
        }
        MerchantOffers offers = npc.m_6616_();
        if (offers == null || offerIndex < 0 || offerIndex >= offers.size()) {
            return new OfferLookup(null, TradeStatus.STALE);
        }
        MerchantOffer offer = offers.get(offerIndex);
        // Even with the right revision and index, a fingerprint mismatch means the offer at that
        // index is not the one the client saw.
        if (NpcFavorabilityEconomy.offerFingerprint(offer) != expectedOfferFingerprint) {
            return new OfferLookup(null, TradeStatus.STALE);
        }
        return new OfferLookup(offer, TradeStatus.SUCCESS);
    }

    /**
     * Sorts the offer by where its stock comes from: a skill trade, the NPC's held sword, a worn
     * formal equipment slot, or the NPC's own inventory. The first three skip the inventory stock
     * check, and only the last must be fully present in the NPC inventory.
     */
    private static TradeResult tradeValidatedOffer(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            MerchantOffer offer,
            @Nullable CultivatorTradePaymentMode paymentMode,
            boolean refreshOffers
    ) {
        if (offer.m_45380_()) {
            return tradeFailure(TradeStatus.SOLD_OUT);
        }
        ItemStack result = offer.m_45368_().m_41777_();
        // An empty result or a forbidden natural-loot stack is reported as SOLD_OUT rather than
        // being traded.
        if (result.m_41619_() || CultivationRandomPools.isForbiddenNaturalLootStack(result)) {
            return tradeFailure(TradeStatus.SOLD_OUT);
        }
        // Any offer whose m_45373_() value is at least Integer.MAX_VALUE - 1000 (2147482647) is
        // handled as a skill trade.
        boolean skillTrade = offer.m_45373_() >= Integer.MAX_VALUE - 1000;
        // The held weapon counts as the stock only when its count equals the result's count
        // exactly.
        boolean heldEquipmentTrade = !skillTrade
                && npc.isHeldSwordTradeResult(result)
                && npc.m_21205_().m_41613_() == result.m_41613_();
        // Worn equipment is searched only when neither of the other two sources applies.
        EquipmentTradeTarget equipmentTarget = skillTrade || heldEquipmentTrade ? null : EquipmentTradeTarget.find(npc, result);
        // 普通库存必须来自 NPC 背包；已穿戴的正式装备购买后会从 NPC 身上移除。
        if (!skillTrade && !heldEquipmentTrade && equipmentTarget == null && !npcInventoryHasEnough(npc, result)) {
            return tradeFailure(TradeStatus.SOLD_OUT);
        }
        return preflightAndCommit(
                player,
                menu,
                npc,
                offer,
                paymentMode,
                result,
                skillTrade,
                heldEquipmentTrade,
                equipmentTarget,
                refreshOffers
        );
    }

    /**
     * Checks that the player can pay, simulates the NPC and player inventories without touching
     * them, and only then writes favorability. commitTrade takes over the responsibility for
     * undoing that write on later failures.
     */
    private static TradeResult preflightAndCommit(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            MerchantOffer offer,
            @Nullable CultivatorTradePaymentMode mode,
            ItemStack result,
            boolean skillTrade,
            boolean heldEquipmentTrade,
            @Nullable EquipmentTradeTarget equipmentTarget,
            boolean refreshOffers
    ) {
        List<ItemStack> costs = itemCosts(offer);
        int cost = NpcFavorabilityEconomy.tradeFavorabilityCost(result);
        int before = npc.getFavorabilityToward(player);
        // ITEM mode requires the merged cost stacks in the player's inventory.
        if (mode == CultivatorTradePaymentMode.ITEM && !playerHasItems(player.m_150109_(), costs)) {
            return new TradeResult(TradeStatus.NO_ITEMS, cost, before, before);
        }
        // Example: before 40 and cost 50 gives NO_FAVORABILITY, with nothing changed.
        if (mode == CultivatorTradePaymentMode.FAVORABILITY && before < cost) {
            return new TradeResult(TradeStatus.NO_FAVORABILITY, cost, before, before);
        }
        // The NPC receives the payment items only in ITEM mode, and loses stock only when the
        // trade draws on its inventory.
        NpcInventoryPlan npcPlan = NpcInventoryPlan.simulate(
                npc.m_35311_(),
                result,
                skillTrade,
                heldEquipmentTrade || equipmentTarget != null,
                mode == CultivatorTradePaymentMode.ITEM ? costs : List.of()
        );
        // A null plan means the payment did not fit (ITEM mode) or the stock was missing
        // (otherwise).
        if (npcPlan == null) {
            TradeStatus status = mode == CultivatorTradePaymentMode.ITEM
                    ? TradeStatus.NPC_INVENTORY_FULL
                    : TradeStatus.SOLD_OUT;
            return new TradeResult(status, cost, before, before);
        }
        // The player loses the costs only in ITEM mode and always gains the result; a null plan
        // means the result cannot be placed.
        InventoryInsertionPlan plan = InventoryInsertionPlan.simulateExchange(
                player.m_150109_(),
                mode == CultivatorTradePaymentMode.ITEM ? costs : List.of(),
                List.of(result)
        );
        if (plan == null || !plan.stillMatches(player.m_150109_())) {
            return new TradeResult(TradeStatus.INVENTORY_FULL, cost, before, before);
        }
        // Only FAVORABILITY mode spends, e.g. before 120 and cost 50 give after 70; in ITEM mode
        // after equals before and no write happens.
        int after = mode == CultivatorTradePaymentMode.FAVORABILITY ? before - cost : before;
        if (after != before && !writeFavorability(npc, player, after)) {
            return new TradeResult(TradeStatus.PERSISTENCE_FAILED, cost, before, before);
        }
        return commitTrade(
                player,
                menu,
                npc,
                offer,
                result,
                heldEquipmentTrade,
                equipmentTarget,
                plan,
                npcPlan,
                cost,
                before,
                after,
                refreshOffers
        );
    }

    /**
     * Applies a fully preflighted trade. It first re-checks the player plan, the NPC plan and any
     * worn-equipment target against live state, undoing the favorability write if any differs. The
     * two plans are applied, the stock equipment removed and the offer updated inside one try
     * block. offer.m_45374_() is the last step, so it runs only after everything else succeeded.
     */
    private static TradeResult commitTrade(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            MerchantOffer offer,
            ItemStack result,
            boolean heldEquipmentTrade,
            @Nullable EquipmentTradeTarget equipmentTarget,
            InventoryInsertionPlan plan,
            NpcInventoryPlan npcPlan,
            int cost,
            int before,
            int after,
            boolean refreshOffers
    ) {
        // Anything that changed between preflight and commit makes the trade STALE, and the
        // favorability written in preflight is restored.
        if (!plan.stillMatches(player.m_150109_())
                || !npcPlan.stillMatches(npc.m_35311_())
                || (equipmentTarget != null && !equipmentTarget.stillMatches(npc))) {
            rollbackFavorability(npc, player, before, after);
            return new TradeResult(TradeStatus.STALE, cost, before, before);
        }
        // Captured before any mutation so that main hand, armor and loadout can all be put back if
        // the commit throws.
        NpcEquipmentSnapshot equipmentBefore = NpcEquipmentSnapshot.capture(npc);
        try {
            plan.apply(player.m_150109_());
            npcPlan.apply(npc.m_35311_());
            if (heldEquipmentTrade) {
                // The held weapon must leave the NPC together with the rest of the trade;
                // otherwise the whole commit is rolled back below.
                if (!npc.removeHeldSwordIfSold(result)) {
                    throw new IllegalStateException("Cultivator held trade stock changed after preflight");
                }
            } else if (equipmentTarget != null) {
                // clear throws if the slot no longer holds the expected stack, which sends the
                // commit to the rollback below.
                equipmentTarget.clear(npc);
            }
            npc.reconcileEquipmentFromInventory(false);
            // Batch trades pass false here and refresh once after the loop instead.
            if (refreshOffers) {
                npc.regenerateOffers();
                menu.bumpOfferRevision();
            }
            menu.setViewerFavorability(after);
            offer.m_45374_();
        } catch (RuntimeException exception) {
            // Rollback order: inventories and equipment first, then favorability, then the NPC's
            // transaction state; each step runs even if an earlier restore logged a failure.
            restoreInventoryState(player, npc, plan, npcPlan, equipmentBefore);
            rollbackFavorability(npc, player, before, after);
            // A refresh failure is attached to the original exception as suppressed and logged, so
            // the commit error stays the one that is reported.
            try {
                npc.refreshEquipmentTransactionStateAfterRollback();
            } catch (RuntimeException refreshFailure) {
                exception.addSuppressed(refreshFailure);
                TeldavoCultivationMod.LOGGER.error(
                        "Failed to refresh cultivator state after trade rollback",
                        refreshFailure
                );
            }
            // Bumping the revision makes lookupOffer reject any request built on the offers the
            // client saw before the failed commit; the viewer favorability shown is reset to
            // before.
            menu.bumpOfferRevision();
            menu.setViewerFavorability(before);
            TeldavoCultivationMod.LOGGER.error("Cultivator trade inventory commit failed", exception);
            return new TradeResult(TradeStatus.PERSISTENCE_FAILED, cost, before, before);
        }
        return new TradeResult(TradeStatus.SUCCESS, cost, before, after);
    }

    /**
     * Each restore is in its own try, so a failure in one is logged and the remaining restores
     * still run.
     */
    private static void restoreInventoryState(
            ServerPlayer player,
            WanderingCultivatorEntity npc,
            InventoryInsertionPlan playerPlan,
            NpcInventoryPlan npcPlan,
            NpcEquipmentSnapshot equipmentBefore
    ) {
        try {
            equipmentBefore.restore(npc);
        } catch (RuntimeException equipmentFailure) {
            TeldavoCultivationMod.LOGGER.error("Failed to roll back cultivator equipment stock", equipmentFailure);
        }
        try {
            npcPlan.restoreBefore(npc.m_35311_());
        } catch (RuntimeException npcFailure) {
            TeldavoCultivationMod.LOGGER.error("Failed to roll back cultivator inventory", npcFailure);
        }
        try {
            playerPlan.restoreBefore(player.m_150109_());
        } catch (RuntimeException playerFailure) {
            TeldavoCultivationMod.LOGGER.error("Failed to roll back player trade inventory", playerFailure);
        }
    }

    /**
     * Returns false on any null argument or failed condition. player.f_36096_ must be this exact
     * menu instance, and both the menu's cultivator and its entity id must match npc.
     * npc.m_7962_() must be the player, and the NPC must support trade and be neither in soul
     * state, nor in a heart demon trial, nor targeting or hostile to the player.
     */
    public static boolean isAuthorized(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc
    ) {
        if (player == null
                || menu == null
                || npc == null
                || !player.m_6084_()
                || player.m_5833_()
                || !npc.m_6084_()
                || npc.m_213877_()
                || player.f_36096_ != menu
                || menu.getCultivator() != npc
                || menu.getEntityId() != npc.m_19879_()
                || npc.m_7962_() != player
                || !npc.supportsTrade()
                || npc.isNpcSoulState()
                || npc.isHeartDemonTrial()
                || npc.m_5448_() == player
                || npc.isHostileToPlayer()) {
            return false;
        }
        return true;
    }

    /**
     * Neutral values for early failures: zero favorability figures, multiplier 100 percent and
     * window 1.
     */
    private static GiftResult giftFailure(GiftStatus status) {
        return new GiftResult(status, 0, 0, 0, 0, 100, 1);
    }

    /**
     * Long.MAX_VALUE as validUntilGameTime means the failure quote has no expiry.
     */
    private static GiftQuoteResult quoteFailure(GiftStatus status) {
        return new GiftQuoteResult(status, 0, 0, 100, 1, Long.MAX_VALUE, false);
    }

    private static TradeResult tradeFailure(TradeStatus status) {
        return new TradeResult(status, 0, 0, 0);
    }

    /**
     * Success is judged by reading the value back, so a setter that stores a different number
     * makes this return false.
     */
    private static boolean writeFavorability(
            WanderingCultivatorEntity npc,
            ServerPlayer player,
            int after
    ) {
        npc.setFavorabilityToward(player, after);
        return npc.getFavorabilityToward(player) == after;
    }

    /**
     * Does nothing when no change was written; a read-back mismatch is only logged, never thrown,
     * so callers still return their failure result.
     */
    private static void rollbackFavorability(
            WanderingCultivatorEntity npc,
            ServerPlayer player,
            int before,
            int after
    ) {
        if (before == after) {
            return;
        }
        npc.setFavorabilityToward(player, before);
        if (npc.getFavorabilityToward(player) != before) {
            TeldavoCultivationMod.LOGGER.error(
                    "Failed to roll back cultivator favorability for NPC {} and player {}",
                    npc.m_20148_(),
                    player.m_20148_()
            );
        }
    }

    /**
     * Builds the item price from both offer cost stacks; two stacks that match under m_150942_
     * become one entry that absorbs the second's count, so playerHasItems checks the combined
     * need.
     */
    private static List<ItemStack> itemCosts(MerchantOffer offer) {
        List<ItemStack> costs = new ArrayList<>(2);
        mergeCost(costs, offer.m_45358_());
        mergeCost(costs, offer.m_45364_());
        return costs;
    }

    /**
     * New entries are stored as m_41777_() results rather than the offer's own stacks, and later
     * merging grows only the stored entry.
     */
    private static void mergeCost(List<ItemStack> costs, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        for (ItemStack existing : costs) {
            if (ItemStack.m_150942_(existing, stack)) {
                existing.m_41769_(stack.m_41613_());
                return;
            }
        }
        costs.add(stack.m_41777_());
    }

    /**
     * Each requirement is counted across every slot until its count is covered; all must be
     * covered, and an empty list returns true.
     */
    private static boolean playerHasItems(Inventory inventory, List<ItemStack> requirements) {
        for (ItemStack requirement : requirements) {
            int missing = requirement.m_41613_();
            for (int slot = 0; slot < inventory.m_6643_() && missing > 0; slot++) {
                ItemStack current = inventory.m_8020_(slot);
                if (ItemStack.m_150942_(current, requirement)) {
                    missing -= current.m_41613_();
                }
            }
            if (missing > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums matching stacks across the NPC container, stopping once the result's count is covered.
     */
    private static boolean npcInventoryHasEnough(WanderingCultivatorEntity npc, ItemStack result) {
        int missing = result.m_41613_();
        SimpleContainer inventory = npc.m_35311_();
        for (int slot = 0; slot < inventory.m_6643_() && missing > 0; slot++) {
            ItemStack current = inventory.m_8020_(slot);
            if (ItemStack.m_150942_(current, result)) {
                missing -= current.m_41613_();
            }
        }
        return missing <= 0;
    }

    /**
     * Takes up to exemplar's count from matching slots in order and returns how many were taken.
     * Example: exemplar 5 with matching slots of 3 and 4 removes 3, then 2, and returns 5; a
     * shortfall returns less than requested.
     */
    private static int removeExact(SimpleContainer inventory, ItemStack exemplar) {
        int remaining = exemplar.m_41613_();
        for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
            ItemStack current = inventory.m_8020_(slot);
            if (!ItemStack.m_150942_(current, exemplar)) {
                continue;
            }
            int removed = Math.min(current.m_41613_(), remaining);
            current.m_41774_(removed);
            if (current.m_41619_()) {
                inventory.m_6836_(slot, ItemStack.f_41583_);
            }
            remaining -= removed;
        }
        inventory.m_6596_();
        return exemplar.m_41613_() - remaining;
    }

    /**
     * A null offer means failure holds the reason; on success failure is SUCCESS.
     */
    private record OfferLookup(@Nullable MerchantOffer offer, TradeStatus failure) {
    }

    /**
     * Either armorSlot is set with loadoutSlot -1, or armorSlot is null and loadoutSlot is 0..3
     * for treasure or 4..7 for accessory slots; expected is stored via m_41777_().
     */
    private record EquipmentTradeTarget(@Nullable EquipmentSlot armorSlot, int loadoutSlot, ItemStack expected) {
        private EquipmentTradeTarget {
            expected = expected.m_41777_();
        }

        @Nullable
        private static EquipmentTradeTarget find(WanderingCultivatorEntity npc, ItemStack result) {
            if (npc == null || result == null || result.m_41619_()) {
                return null;
            }
            for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
                ItemStack equipped = npc.m_6844_(slot);
                if (isExactFormalMatch(equipped, result)) {
                    return new EquipmentTradeTarget(slot, -1, equipped);
                }
            }
            for (int slot = 0; slot < 4; slot++) {
                ItemStack equipped = npc.getCultivationTreasureSlot(slot);
                if (isExactFormalMatch(equipped, result)) {
                    return new EquipmentTradeTarget(null, slot, equipped);
                }
            }
            for (int slot = 0; slot < 4; slot++) {
                ItemStack equipped = npc.getCultivationAccessorySlot(slot);
                if (isExactFormalMatch(equipped, result)) {
                    return new EquipmentTradeTarget(null, 4 + slot, equipped);
                }
            }
            return null;
        }

        private boolean stillMatches(WanderingCultivatorEntity npc) {
            ItemStack current = current(npc);
            return current.m_41613_() == expected.m_41613_() && ItemStack.m_150942_(current, expected);
        }

        /**
         * Re-checks the slot before clearing, and throws when the loadout setter refuses, so
         * commitTrade rolls back.
         */
        private void clear(WanderingCultivatorEntity npc) {
            if (!stillMatches(npc)) {
                throw new IllegalStateException("Cultivator equipment stock changed after preflight");
            }
            if (armorSlot != null) {
                npc.m_8061_(armorSlot, ItemStack.f_41583_);
            } else if (!npc.trySetCultivationEquipmentSlot(loadoutSlot, ItemStack.f_41583_)) {
                throw new IllegalStateException("Cultivator loadout slot rejected an exact clear");
            }
        }

        private ItemStack current(WanderingCultivatorEntity npc) {
            if (armorSlot != null) {
                return npc.m_6844_(armorSlot);
            }
            // Loadout indexes 0..3 map to treasure slots and 4..7 to accessory slots 0..3.
            return loadoutSlot < 4
                    ? npc.getCultivationTreasureSlot(loadoutSlot)
                    : npc.getCultivationAccessorySlot(loadoutSlot - 4);
        }

        private static boolean isExactFormalMatch(ItemStack equipped, ItemStack result) {
            // A worn item qualifies only if formalTradeTier recognises it and its count and
            // m_150942_ match equal the result's.
            return NpcEquipmentRules.formalTradeTier(equipped) != null
                    && equipped.m_41613_() == result.m_41613_()
                    && ItemStack.m_150942_(equipped, result);
        }
    }

    /**
     * The loadout list uses the same 0..7 order (treasure then accessory) that restore passes to
     * trySetCultivationEquipmentSlot.
     */
    private record NpcEquipmentSnapshot(
            ItemStack mainHand,
            List<ItemStack> armor,
            List<ItemStack> loadout
    ) {
        private static NpcEquipmentSnapshot capture(WanderingCultivatorEntity npc) {
            List<ItemStack> armor = new ArrayList<>(4);
            for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
                armor.add(npc.m_6844_(slot).m_41777_());
            }
            List<ItemStack> loadout = new ArrayList<>(8);
            for (int slot = 0; slot < 4; slot++) {
                loadout.add(npc.getCultivationTreasureSlot(slot).m_41777_());
            }
            for (int slot = 0; slot < 4; slot++) {
                loadout.add(npc.getCultivationAccessorySlot(slot).m_41777_());
            }
            return new NpcEquipmentSnapshot(npc.m_21205_().m_41777_(), armor, loadout);
        }

        private void restore(WanderingCultivatorEntity npc) {
            // The main hand is set before the size check, so a size mismatch still puts the hand
            // back before it throws.
            npc.m_8061_(EquipmentSlot.MAINHAND, mainHand.m_41777_());
            List<EquipmentSlot> order = NpcEquipmentRules.armorOrder();
            if (armor.size() != order.size() || loadout.size() != 8) {
                throw new IllegalStateException("Cultivator equipment snapshot size mismatch");
            }
            for (int index = 0; index < order.size(); index++) {
                npc.m_8061_(order.get(index), armor.get(index).m_41777_());
            }
            for (int index = 0; index < loadout.size(); index++) {
                // A rejected slot throws, which restoreInventoryState catches and logs; slots
                // already set stay restored.
                if (!npc.trySetCultivationEquipmentSlot(index, loadout.get(index).m_41777_())) {
                    throw new IllegalStateException("Cultivator loadout rejected rollback slot " + index);
                }
            }
        }
    }

    /**
     * before and after are full per-slot images of the NPC container; apply writes after only
     * while the live container still equals before.
     */
    private record NpcInventoryPlan(
            List<ItemStack> before,
            List<ItemStack> after
    ) {
        @Nullable
        private static NpcInventoryPlan simulate(
                SimpleContainer inventory,
                ItemStack result,
                boolean skillTrade,
                boolean externalStock,
                List<ItemStack> payment
        ) {
            if (inventory == null || result == null || result.m_41619_() || payment == null) {
                return null;
            }
            List<ItemStack> before = snapshot(inventory);
            SimpleContainer simulated = new SimpleContainer(inventory.m_6643_());
            applySnapshot(simulated, before);
            // Inventory-sourced trades must remove exactly the result's count; a partial removal
            // fails the plan.
            if (!skillTrade && !externalStock && removeExact(simulated, result) != result.m_41613_()) {
                return null;
            }
            for (ItemStack cost : payment) {
                if (cost == null || cost.m_41619_()
                        || CultivationRandomPools.isForbiddenNaturalLootStack(cost)) {
                    // Empty and forbidden natural-loot payments are skipped, so the NPC never
                    // receives them.
                    continue;
                }
                int remaining = cost.m_41613_();
                // Math.max(1, ...) keeps the chunk size positive, so the loop always advances even
                // when m_41741_() reports 0.
                int maxCount = Math.max(1, cost.m_41741_());
                while (remaining > 0) {
                    int count = Math.min(remaining, maxCount);
                    ItemStack exemplar = cost.m_41777_();
                    exemplar.m_41764_(count);
                    ItemStack insertCopy = exemplar.m_41777_();
                    ItemStack identity = exemplar.m_41777_();
                    int countBefore = exactCount(simulated, identity);
                    ItemStack insertionRemainder = simulated.m_19173_(insertCopy);
                    int countAfter = exactCount(simulated, identity);
                    // Both the leftover and the counted increase are checked, so an insert that
                    // merged into an unexpected stack or left a remainder rejects the plan.
                    if (!insertionRemainder.m_41619_() || countAfter - countBefore != count) {
                        return null;
                    }
                    remaining -= count;
                }
            }
            return new NpcInventoryPlan(before, snapshot(simulated));
        }

        private boolean stillMatches(SimpleContainer inventory) {
            return sameSnapshot(inventory, before);
        }

        private void apply(SimpleContainer inventory) {
            if (!stillMatches(inventory)) {
                throw new IllegalStateException("Cultivator inventory changed after exchange preflight");
            }
            applySnapshot(inventory, after);
            inventory.m_6596_();
        }

        /**
         * Unlike apply, this writes before without comparing live state, because it runs during
         * rollback.
         */
        private void restoreBefore(SimpleContainer inventory) {
            applySnapshot(inventory, before);
            inventory.m_6596_();
        }

        /**
         * Each slot is stored as m_41777_(), so later changes to the container do not touch the
         * snapshot entries.
         */
        private static List<ItemStack> snapshot(SimpleContainer inventory) {
            List<ItemStack> result = new ArrayList<>(inventory.m_6643_());
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                result.add(inventory.m_8020_(slot).m_41777_());
            }
            return result;
        }

        private static int exactCount(SimpleContainer inventory, ItemStack identity) {
            int total = 0;
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                if (ItemStack.m_150942_(stack, identity)) {
                    total += stack.m_41613_();
                }
            }
            return total;
        }

        /**
         * Slot-by-slot comparison of count and m_150942_ match; a different slot count is a
         * mismatch.
         */
        private static boolean sameSnapshot(SimpleContainer inventory, List<ItemStack> snapshot) {
            if (inventory.m_6643_() != snapshot.size()) {
                return false;
            }
            for (int slot = 0; slot < snapshot.size(); slot++) {
                ItemStack current = inventory.m_8020_(slot);
                ItemStack expected = snapshot.get(slot);
                if (current.m_41613_() != expected.m_41613_()
                        || !ItemStack.m_150942_(current, expected)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Writes m_41777_() of each entry so the snapshot lists stay reusable for a later restore;
         * a size mismatch throws instead of writing part of it.
         */
        private static void applySnapshot(SimpleContainer inventory, List<ItemStack> snapshot) {
            if (inventory.m_6643_() != snapshot.size()) {
                throw new IllegalArgumentException("Cultivator inventory snapshot size mismatch");
            }
            for (int slot = 0; slot < snapshot.size(); slot++) {
                inventory.m_6836_(slot, snapshot.get(slot).m_41777_());
            }
        }
    }
}
