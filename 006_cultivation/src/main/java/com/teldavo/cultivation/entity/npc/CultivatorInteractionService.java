/*
 * Resolves, on the server, the gifts and trades a player makes from an open wandering cultivator
 * menu. Each request is checked against the live inventory, the menu and the NPC before any state
 * changes. Gifts move one unit at a time from a player slot into the NPC's equipment or inventory,
 * with a gain quoted per player, NPC and item from a diminishing ledger. Trades find an offer by
 * index, revision and fingerprint, then simulate both inventories on snapshots before committing.
 * Favorability is written first and rolled back on any later rejection, and the offer use is
 * counted last. Batch variants repeat the single-unit paths and stop at the first failed unit.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.city.CityTrades;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.companion.CompanionGifts;
import com.teldavo.cultivation.cultivation.companion.CompanionIntimacy;
import com.teldavo.cultivation.inventory.InventoryInsertionPlan;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.registry.ModItems;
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

/** Server-side gift and trade resolver for the cultivator menu. */
public final class CultivatorInteractionService {
    /**
     * Upper bound for one tradeBatch request. tradeBatch clamps the requested count into 1 to 64,
     * so 0 becomes 1 and 500 becomes 64.
     */
    public static final int MAX_BATCH_TRADES = 64;

    private CultivatorInteractionService() {
    }

    /**
     * Outcomes shared by gift and quoteGift, so a quote predicts the status gift would return for
     * the same slot at that moment.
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
     * Trade outcomes. NO_ITEMS and NO_FAVORABILITY depend on the chosen payment mode.
     * INVENTORY_FULL concerns the player's side, and NPC_INVENTORY_FULL the NPC's plan or its
     * received-stones counter.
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
     * Outcome of one gift. before and after are the favorability toward the player, and gain is
     * after minus before. baseGain, multiplierPercent and windowOrdinal echo the ledger quote,
     * while failures raised before any quote carry 100 and 1.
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
            return status == GiftStatus.SUCCESS;
        }
    }

    /**
     * Side-effect-free preview of a gift. validUntilGameTime is the game time the quoted
     * multiplier is reported to hold until, and failed quotes put Long.MAX_VALUE there.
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
            return status == GiftStatus.SUCCESS;
        }
    }

    /**
     * favorabilityCost is reported even for item payment. before equals after on every failure and
     * on an item-paid success.
     */
    public record TradeResult(TradeStatus status, int favorabilityCost, int before, int after) {
        public boolean succeeded() {
            return status == TradeStatus.SUCCESS;
        }
    }

    /**
     * Batch summary. favorabilityCost and before come from the first unit, after from the last
     * successful unit, and tradedCount counts the successful units.
     */
    public record TradeBatchResult(TradeStatus status, int favorabilityCost, int before, int after, int tradedCount) {
        public boolean succeeded() {
            return status == TradeStatus.SUCCESS && tradedCount > 0;
        }
    }

    /**
     * Batch gift summary. The short constructor sets intimacy to NONE, and callers attach the real
     * outlook later with withIntimacy.
     */
    public record GiftBatchResult(GiftStatus status, int before, int after, int totalGain, int giftedCount,
            CompanionIntimacy.Outlook intimacy) {
        public GiftBatchResult(GiftStatus status, int before, int after, int totalGain, int giftedCount) {
            this(status, before, after, totalGain, giftedCount, CompanionIntimacy.Outlook.NONE);
        }

        /**
         * Builds a new record instead of changing this one, and maps a null outlook to NONE so the
         * field never holds null.
         */
        public GiftBatchResult withIntimacy(CompanionIntimacy.Outlook outlook) {
            return new GiftBatchResult(status, before, after, totalGain, giftedCount,
                    outlook == null ? CompanionIntimacy.Outlook.NONE : outlook);
        }

        public boolean succeeded() {
            return status == GiftStatus.SUCCESS && giftedCount > 0;
        }
    }

    /** Gifts up to {@code remainingUnits} more from the same inventory slot after an initial success. */
    public static GiftBatchResult continueGiftBatch(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int inventoryIndex,
            GiftResult first,
            int remainingUnits
    ) {
        // The first gift has already succeeded, so its before, after and gain seed the totals and
        // gifted starts at 1.
        int before = first.before();
        int after = first.after();
        int totalGain = first.gain();
        int gifted = 1;
        // If no further units are asked for, or the index lies outside the 0 to 35 range that gift
        // accepts, only the first gift is reported.
        if (remainingUnits <= 0 || inventoryIndex < 0 || inventoryIndex >= 36) {
            return new GiftBatchResult(GiftStatus.SUCCESS, before, after, totalGain, gifted);
        }
        Inventory inv = player.m_150109_();
        for (int unit = 0; unit < remainingUnits; unit++) {
            ItemStack stack = inv.m_8020_(inventoryIndex);
            if (stack.m_41619_()) {
                break;
            }
            // The fingerprint is recomputed from the slot's current stack on each pass. Every unit
            // therefore goes through gift's full validation against the live slot, not against the
            // first request's fingerprint.
            long fingerprint = NpcFavorabilityEconomy.stackFingerprint(stack);
            GiftResult next = gift(player, menu, npc, inventoryIndex, fingerprint);
            // The loop stops at an empty slot or at the first failed unit, and the status stays
            // SUCCESS because the first unit already landed. Example: remainingUnits is 3 and two
            // units are left, so two more are gifted, the loop breaks on the empty slot, and
            // gifted is 3.
            if (!next.succeeded()) {
                break;
            }
            after = next.after();
            totalGain += next.gain();
            gifted++;
        }
        return new GiftBatchResult(GiftStatus.SUCCESS, before, after, totalGain, gifted);
    }

    /** Gifts one validated unit from an exact player inventory slot, or atomically rejects it. */
    public static GiftResult gift(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int inventoryIndex,
            long sourceFingerprint
    ) {
        // Every check up to the favorability write returns before anything is changed. The
        // authorization and CREATIVE_DISABLED checks come first, so a rejected caller causes no
        // ledger or inventory work.
        if (!isAuthorized(player, menu, npc)) {
            return giftFailure(GiftStatus.INVALID_CONTEXT);
        }
        if (player.m_7500_() || player.m_5833_()) {
            return giftFailure(GiftStatus.CREATIVE_DISABLED);
        }

        Inventory inventory = player.m_150109_();
        // Only indices 0 to 35 are accepted. Any other index is reported as STALE, not as a
        // separate error.
        if (inventoryIndex < 0 || inventoryIndex >= 36) {
            return giftFailure(GiftStatus.STALE);
        }
        ItemStack selected = inventory.m_8020_(inventoryIndex);
        if (selected.m_41619_()) {
            return giftFailure(GiftStatus.EMPTY);
        }
        // The fingerprint ties the request to the exact stack the client saw, so a slot that was
        // swapped or changed since then is STALE.
        if (NpcFavorabilityEconomy.stackFingerprint(selected) != sourceFingerprint) {
            return giftFailure(GiftStatus.STALE);
        }
        // Special companion gifts bypass the economy and the ledger. Favorability is reported
        // unchanged, with gain 0, multiplier 100 and window 1, and a false result from giveKnot
        // surfaces as INVALID_CONTEXT.
        if (CompanionGifts.special(player, npc, selected)) {
            int oldFavor = npc.getFavorabilityToward(player);
            boolean ok = CompanionGifts.giveKnot(player, npc, selected);
            return new GiftResult(ok ? GiftStatus.SUCCESS : GiftStatus.INVALID_CONTEXT, oldFavor, oldFavor, 0, 0, 100, 1);
        }

        // The NPC is checked against, and receives, a one-unit preview, so the choice between
        // equipment and inventory destination is made for that single unit, not for the whole
        // stack.
        ItemStack preview = selected.m_41777_();
        preview.m_41764_(1);
        boolean mengPoFixedEquipmentGift = NpcEquipmentRules.isAutoEquipCandidate(preview);
        int before = npc.getFavorabilityToward(player);
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(selected.m_41720_());
        if (itemId == null || player.m_20194_() == null) {
            return giftFailure(GiftStatus.STALE);
        }
        // The ledger quote scales baseGain for this player, NPC, item and game time. It is only
        // read here, and the gift is recorded in the ledger after the commit.
        int baseGain = NpcFavorabilityEconomy.giftFavorability(selected);
        long gameTime = player.m_284548_().m_46467_();
        NpcGiftDiminishingSavedData ledger = NpcGiftDiminishingSavedData.get(player.m_20194_());
        var quote = ledger.quote(player.m_20148_(), npc.m_20148_(), itemId, baseGain, gameTime);
        int after = NpcFavorabilityHelper.add(before, quote.scaledGain());
        // At 1000000 or more favorability, a positive gift is refused as AT_MAX. A gift whose base
        // gain is zero or negative still goes through at that level.
        if (baseGain > 0 && before >= 1000000) {
            return new GiftResult(GiftStatus.AT_MAX, before, before, 0, baseGain, quote.multiplierPercent(), quote.windowOrdinal());
        }
        // NPC capacity is checked before favorability is touched, so a full NPC costs the player
        // nothing.
        boolean destinationAvailable = mengPoFixedEquipmentGift
                ? npc.canAcceptEquipmentGift(preview)
                : npc.canAcceptInventoryGift(preview);
        if (!destinationAvailable) {
            return new GiftResult(GiftStatus.NPC_INVENTORY_FULL, before, before, 0, baseGain, quote.multiplierPercent(), quote.windowOrdinal());
        }

        // Favorability is written before the item moves. The write is skipped when the scaled gain
        // leaves the value unchanged, and a value that reads back differently aborts as
        // PERSISTENCE_FAILED.
        if (after != before && !writeFavorability(npc, player, after)) {
            return new GiftResult(GiftStatus.PERSISTENCE_FAILED, before, before, 0, baseGain, quote.multiplierPercent(), quote.windowOrdinal());
        }
        // The slot is read again after the write. If its fingerprint changed in between, the
        // favorability change is undone and the gift is STALE.
        ItemStack currentSelected = inventory.m_8020_(inventoryIndex);
        if (NpcFavorabilityEconomy.stackFingerprint(currentSelected) != sourceFingerprint) {
            rollbackFavorability(npc, player, before, after);
            return new GiftResult(GiftStatus.STALE, before, before, 0, baseGain, quote.multiplierPercent(), quote.windowOrdinal());
        }

        // An untouched copy of the stack is kept so the slot can be put back exactly if the NPC
        // rejects the unit or throws.
        ItemStack originalSelected = currentSelected.m_41777_();
        ItemStack reducedSelected = originalSelected.m_41777_();
        // The slot is given a reduced copy instead of being shrunk in place, which leaves
        // originalSelected intact for rollback.
        reducedSelected.m_41774_(1);
        inventory.m_6836_(inventoryIndex, reducedSelected);
        inventory.m_6596_();
        try {
            // A rejection and an exception both restore the slot and then the favorability. Only
            // the exception is logged, and it is reported as PERSISTENCE_FAILED, not
            // NPC_INVENTORY_FULL.
            boolean accepted = mengPoFixedEquipmentGift
                    ? npc.acceptEquipmentGift(preview)
                    : npc.acceptInventoryGift(preview);
            if (!accepted) {
                inventory.m_6836_(inventoryIndex, originalSelected);
                inventory.m_6596_();
                rollbackFavorability(npc, player, before, after);
                return new GiftResult(GiftStatus.NPC_INVENTORY_FULL, before, before, 0, baseGain, quote.multiplierPercent(), quote.windowOrdinal());
            }
        } catch (RuntimeException exception) {
            inventory.m_6836_(inventoryIndex, originalSelected);
            inventory.m_6596_();
            rollbackFavorability(npc, player, before, after);
            TeldavoCultivationMod.LOGGER.error("Cultivator gift commit failed", exception);
            return new GiftResult(GiftStatus.PERSISTENCE_FAILED, before, before, 0, baseGain, quote.multiplierPercent(), quote.windowOrdinal());
        }
        // The gift is recorded only after the NPC accepted the unit, so the ledger that drives
        // later multipliers sees accepted gifts only.
        ledger.recordSuccessfulGift(player.m_20148_(), npc.m_20148_(), itemId, gameTime, quote.capacityFallback());
        // Gain is reported as after minus before, so it matches what was stored even if the helper
        // limited the sum.
        menu.setViewerFavorability(after);
        return new GiftResult(GiftStatus.SUCCESS, before, after, after - before, baseGain, quote.multiplierPercent(), quote.windowOrdinal());
    }


    /**
     * Runs the same checks and ledger quote as gift, but writes no favorability, moves no items
     * and records nothing in the ledger.
     */
    public static GiftQuoteResult quoteGift(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int inventoryIndex,
            long sourceFingerprint
    ) {
        if (!isAuthorized(player, menu, npc)) {
            return quoteFailure(GiftStatus.INVALID_CONTEXT);
        }
        if (player.m_7500_() || player.m_5833_()) {
            return quoteFailure(GiftStatus.CREATIVE_DISABLED);
        }
        Inventory inventory = player.m_150109_();
        if (inventoryIndex < 0 || inventoryIndex >= 36) {
            return quoteFailure(GiftStatus.STALE);
        }
        ItemStack selected = inventory.m_8020_(inventoryIndex);
        if (selected.m_41619_()) {
            return quoteFailure(GiftStatus.EMPTY);
        }
        // Unlike gift, a missing server is folded into this STALE check, and it is tested before
        // the item id lookup.
        if (NpcFavorabilityEconomy.stackFingerprint(selected) != sourceFingerprint || player.m_20194_() == null) {
            return quoteFailure(GiftStatus.STALE);
        }
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(selected.m_41720_());
        if (itemId == null) {
            return quoteFailure(GiftStatus.STALE);
        }
        // For special companion gifts, a non-empty refusal reason from issue is passed to refuse
        // and the quote fails as INVALID_CONTEXT. Otherwise the quote has no gain and is valid
        // until the next multiple of 200: at game time 450 that is (450 / 200 + 1) * 200 = 600.
        if (CompanionGifts.special(player, npc, selected)) {
            String refusal = CompanionGifts.issue(player, npc, selected);
            if (!refusal.isEmpty()) {
                CompanionGifts.refuse(player, npc, refusal);
                return quoteFailure(GiftStatus.INVALID_CONTEXT);
            }
            return new GiftQuoteResult(GiftStatus.SUCCESS, 0, 0, 100, 1,
                    (player.m_284548_().m_46467_() / 200L + 1L) * 200L, false);
        }
        int baseGain = NpcFavorabilityEconomy.giftFavorability(selected);
        var quote = NpcGiftDiminishingSavedData.get(player.m_20194_()).quote(player.m_20148_(), npc.m_20148_(),
                itemId, baseGain, player.m_284548_().m_46467_());
        int before = npc.getFavorabilityToward(player);
        // Mirrors gift's AT_MAX rule. Gain is 0 here, while baseGain still carries the unscaled
        // value.
        if (baseGain > 0 && before >= 1000000) {
            return new GiftQuoteResult(GiftStatus.AT_MAX, 0, baseGain, quote.multiplierPercent(),
                    quote.windowOrdinal(), quote.validUntilGameTime(), quote.capacityFallback());
        }
        ItemStack preview = selected.m_41777_();
        preview.m_41764_(1);
        boolean fixedEquipment = NpcEquipmentRules.isAutoEquipCandidate(preview);
        boolean canAccept = fixedEquipment ? npc.canAcceptEquipmentGift(preview)
                : npc.canAcceptInventoryGift(preview);
        if (!canAccept) {
            return new GiftQuoteResult(GiftStatus.NPC_INVENTORY_FULL, 0, baseGain,
                    quote.multiplierPercent(), quote.windowOrdinal(), quote.validUntilGameTime(),
                    quote.capacityFallback());
        }
        // Gain goes through the same helper as in gift, so any limiting it applies near the top of
        // the range shows up in the quote.
        int after = NpcFavorabilityHelper.add(before, quote.scaledGain());
        return new GiftQuoteResult(GiftStatus.SUCCESS, after - before, baseGain,
                quote.multiplierPercent(), quote.windowOrdinal(), quote.validUntilGameTime(),
                quote.capacityFallback());
    }

    /**
     * Resolves the offer from the client's index, mode, revision and fingerprint, then executes
     * one unit with refreshOffers true. After a success, offers regenerate and the menu revision
     * is bumped.
     */
    public static TradeResult trade(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int tradeIndex,
            CultivatorTradePaymentMode requestedMode,
            int menuRevision,
            long offerFingerprint
    ) {
        OfferLookup lookup = lookupOffer(player, menu, npc, tradeIndex, requestedMode, menuRevision, offerFingerprint);
        if (lookup.offer() == null) {
            return tradeFailure(lookup.failure());
        }
        TradeResult result = tradeValidatedOffer(player, menu, npc, lookup.offer(), requestedMode, true);
        // Companion intimacy is credited only for a successful trade, and only while the menu
        // still has a cultivator.
        if (result.succeeded() && menu.getCultivator() != null) {
            CompanionIntimacy.trade(player, menu.getCultivator().asEntity());
        }
        return result;
    }

    /**
     * Repeats one validated offer up to the clamped request. It reuses the same MerchantOffer
     * object, so each unit sees the uses counted by the units before it.
     */
    public static TradeBatchResult tradeBatch(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int tradeIndex,
            CultivatorTradePaymentMode requestedMode,
            int menuRevision,
            long offerFingerprint,
            int requestedCount
    ) {
        OfferLookup lookup = lookupOffer(player, menu, npc, tradeIndex, requestedMode, menuRevision, offerFingerprint);
        if (lookup.offer() == null) {
            return new TradeBatchResult(lookup.failure(), 0, 0, 0, 0);
        }
        MerchantOffer offer = lookup.offer();
        // Units run with refreshOffers false, so the offer list is not regenerated in the middle
        // of the batch. If the first unit fails, it is returned with tradedCount 0 and nothing is
        // regenerated.
        TradeResult first = tradeValidatedOffer(player, menu, npc, offer, requestedMode, false);
        if (!first.succeeded()) {
            return new TradeBatchResult(first.status(), first.favorabilityCost(), first.before(), first.after(), 0);
        }
        int requested = Math.max(1, Math.min(MAX_BATCH_TRADES, requestedCount));
        int traded = 1;
        int after = first.after();
        // A later failure only ends the loop, and the batch still reports SUCCESS. For example,
        // requesting 10 with payment for only 3 gives tradedCount 3.
        for (; traded < requested; traded++) {
            TradeResult next = tradeValidatedOffer(player, menu, npc, offer, requestedMode, false);
            if (!next.succeeded()) {
                break;
            }
            after = next.after();
        }
        // Offers are regenerated and the revision is bumped once, after the loop, so any client
        // request built on the old list becomes STALE.
        npc.regenerateOffers();
        menu.bumpOfferRevision();
        if (menu.getCultivator() != null) {
            CompanionIntimacy.trade(player, menu.getCultivator().asEntity());
        }
        return new TradeBatchResult(TradeStatus.SUCCESS, first.favorabilityCost(), first.before(), after, traded);
    }

    /**
     * Returns the offer a request refers to with SUCCESS, or a null offer together with the
     * failure status.
     */
    private static OfferLookup lookupOffer(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            int tradeIndex,
            CultivatorTradePaymentMode requestedMode,
            int menuRevision,
            long offerFingerprint
    ) {
        if (!isAuthorized(player, menu, npc)) {
            return new OfferLookup(null, TradeStatus.INVALID_CONTEXT);
        }
        // Mortal city residents take item payment only. This test runs before the null-mode test,
        // so a null mode sent to them gives INVALID_CONTEXT, not STALE.
        if (npc.cityRole().isMortalResident() && requestedMode != CultivatorTradePaymentMode.ITEM) {
            return new OfferLookup(null, TradeStatus.INVALID_CONTEXT);
        }
        // The menu revision must equal the one the client built its request from. Any regeneration
        // since then makes the request STALE.
        if (requestedMode == null || menuRevision != menu.getOfferRevision()) {
            return new OfferLookup(null, TradeStatus.STALE);
        }
        MerchantOffers offers = npc.m_6616_();
        if (offers == null || tradeIndex < 0 || tradeIndex >= offers.size()) {
            return new OfferLookup(null, TradeStatus.STALE);
        }
        MerchantOffer offer = offers.get(tradeIndex);
        // The fingerprint must match the offer currently at that index, so a list that changed
        // under the same revision is still caught.
        if (NpcFavorabilityEconomy.offerFingerprint(offer) != offerFingerprint) {
            return new OfferLookup(null, TradeStatus.STALE);
        }
        return new OfferLookup(offer, TradeStatus.SUCCESS);
    }

    /**
     * Checks that the NPC can actually supply one unit and classifies where the goods come from,
     * then hands off to preflightAndCommit. It runs once per unit in a batch, so every unit is
     * checked again.
     */
    private static TradeResult tradeValidatedOffer(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            MerchantOffer offer,
            CultivatorTradePaymentMode requestedMode,
            boolean refreshOffers
    ) {
        if (npc.cityRole().isMortalResident() && requestedMode != CultivatorTradePaymentMode.ITEM) {
            return tradeFailure(TradeStatus.INVALID_CONTEXT);
        }
        // This check reports SOLD_OUT. Later batch units reach it through the uses that earlier
        // units counted on the shared offer.
        if (offer.m_45380_()) {
            return tradeFailure(TradeStatus.SOLD_OUT);
        }

        ItemStack result = offer.m_45368_().m_41777_();
        // An empty result is never allowed. A forbidden natural-loot result passes only for a
        // mortal resident's offer whose m_45373_ is below 2147482647, or for MengPo selling
        // REINCARNATION_FATE_PLATE through a priced offer whose m_45373_ equals Integer.MAX_VALUE.
        // Any other case reads as SOLD_OUT.
        boolean resultAllowed = !result.m_41619_()
                && (!CultivationRandomPools.isForbiddenNaturalLootStack(result)
                || (npc.cityRole().isMortalResident() && offer.m_45373_() < 2147482647)
                || (npc instanceof MengPoEntity
                && MengPoTradeRules.hasPrice(offer)
                && offer.m_45373_() == Integer.MAX_VALUE
                && result.m_150930_(ModItems.REINCARNATION_FATE_PLATE.get())));
        if (!resultAllowed) {
            return tradeFailure(TradeStatus.SOLD_OUT);
        }
        // An m_45373_ value of at least 2147482647 marks the offer as a technique offer for the
        // rest of the flow.
        boolean offeredTechnique = offer.m_45373_() >= 2147482647;
        // Mortal residents may sell a technique only as a beginner technique book for a technique
        // they have equipped.
        if (npc.cityRole().isMortalResident() && offeredTechnique) {
            if (!(result.m_41720_() instanceof TechniqueBookItem book)
                    || !CityTrades.isBeginnerTechnique(book.technique())
                    || !npc.getEquippedTechniqueSlots().contains(book.technique().id())) {
                return tradeFailure(TradeStatus.SOLD_OUT);
            }
        }
        // A held-sword sale needs a non-mortal NPC and a held stack whose count equals the result
        // count exactly.
        boolean offeredWeapon = !npc.cityRole().isMortalResident()
                && !offeredTechnique && npc.isHeldSwordTradeResult(result)
                && npc.m_21205_().m_41613_() == result.m_41613_();
        // Only ordinary offers search the NPC's equipment, because weapon and technique offers
        // have their own source.
        EquipmentTradeTarget equipmentTradeTarget = offeredWeapon || offeredTechnique
                ? null : EquipmentTradeTarget.find(npc, result);
        // Ordinary stock with no matching equipment must be fully present in the NPC inventory,
        // summed over all slots that hold the same item and tags.
        if (!offeredTechnique && !offeredWeapon && equipmentTradeTarget == null
                && !npcInventoryHasEnough(npc, result)) {
            return tradeFailure(TradeStatus.SOLD_OUT);
        }
        return preflightAndCommit(player, menu, npc, offer, requestedMode, result, offeredTechnique, offeredWeapon,
                equipmentTradeTarget, refreshOffers);
    }

    /**
     * Validates the payment and simulates both inventories on copies before writing anything.
     * Favorability is deducted last here, and the actual item moves happen in commitTrade.
     */
    private static TradeResult preflightAndCommit(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            MerchantOffer offer,
            CultivatorTradePaymentMode paymentMode,
            ItemStack result,
            boolean offeredTechnique,
            boolean offeredWeapon,
            EquipmentTradeTarget equipmentTradeTarget,
            boolean refreshOffers
    ) {
        // Both cost stacks are merged by item and tags, so a costA of 10 and a costB of 5 of the
        // same item ask the player for 15 in total.
        List<ItemStack> playerPayment = itemCosts(offer);
        int favorabilityCost = NpcFavorabilityEconomy.tradeFavorabilityCost(offer);
        int before = npc.getFavorabilityToward(player);
        if (paymentMode == CultivatorTradePaymentMode.ITEM && !playerHasItems(player.m_150109_(), playerPayment)) {
            return new TradeResult(TradeStatus.NO_ITEMS, favorabilityCost, before, before);
        }
        // Favorability payment needs at least the full cost. With before 40 and cost 50, the trade
        // fails as NO_FAVORABILITY.
        if (paymentMode == CultivatorTradePaymentMode.FAVORABILITY && before < favorabilityCost) {
            return new TradeResult(TradeStatus.NO_FAVORABILITY, favorabilityCost, before, before);
        }
        // For MengPo or Moyuan item trades priced in SUPREME_SPIRIT_STONE, the costA count goes to
        // the received-stones counter instead of the NPC inventory. Every other trade has a delta
        // of 0.
        long treasuryDelta = paymentMode == CultivatorTradePaymentMode.ITEM
                && (npc instanceof MengPoEntity || npc instanceof MoyuanEntity)
                && MengPoTradeRules.hasPrice(offer)
                && MengPoTradeRules.costA(offer).m_150930_(ModItems.SUPREME_SPIRIT_STONE.get())
                ? MengPoTradeRules.costA(offer).m_41613_()
                : 0L;
        // Refuses the trade as NPC_INVENTORY_FULL when adding the delta to the counter would pass
        // Long.MAX_VALUE.
        if (treasuryDelta > Long.MAX_VALUE - MengPoTradeRules.receivedStones(npc)) {
            return new TradeResult(TradeStatus.NPC_INVENTORY_FULL, favorabilityCost, before, before);
        }

        // The NPC plan removes the sold stock unless it is a technique or comes from equipment. It
        // adds the player's payment only for item trades that do not feed the counter.
        NpcInventoryPlan npcPlan = NpcInventoryPlan.simulate(
                npc.m_35311_(),
                result,
                offeredTechnique,
                offeredWeapon || equipmentTradeTarget != null,
                paymentMode == CultivatorTradePaymentMode.ITEM && treasuryDelta == 0L ? playerPayment : List.of()
        );
        // A null plan means the NPC lacks the stock or cannot store the payment. Favorability
        // trades carry no payment, so for them it reads as SOLD_OUT.
        if (npcPlan == null) {
            TradeStatus status = paymentMode == CultivatorTradePaymentMode.ITEM
                    ? TradeStatus.NPC_INVENTORY_FULL
                    : TradeStatus.SOLD_OUT;
            return new TradeResult(status, favorabilityCost, before, before);
        }

        // The player side is simulated as giving up the payment (nothing for favorability trades)
        // and receiving the result. A null plan, or one already out of date, is INVENTORY_FULL.
        InventoryInsertionPlan exchange = InventoryInsertionPlan.simulateExchange(
                player.m_150109_(),
                paymentMode == CultivatorTradePaymentMode.ITEM ? playerPayment : List.of(),
                List.of(result)
        );
        if (exchange == null || !exchange.stillMatches(player.m_150109_())) {
            return new TradeResult(TradeStatus.INVENTORY_FULL, favorabilityCost, before, before);
        }

        // Only favorability trades deduct. Item trades keep after equal to before, so no write
        // happens for them.
        int after = paymentMode == CultivatorTradePaymentMode.FAVORABILITY
                ? before - favorabilityCost
                : before;
        // The deduction is stored before commitTrade, which rolls it back if any later step fails
        // or turns out to be stale.
        if (after != before && !writeFavorability(npc, player, after)) {
            return new TradeResult(TradeStatus.PERSISTENCE_FAILED, favorabilityCost, before, before);
        }
        return commitTrade(player, menu, npc, offer, result, offeredWeapon, equipmentTradeTarget,
                exchange, npcPlan, favorabilityCost, before, after, refreshOffers, treasuryDelta);
    }

    /**
     * Applies the preflighted plans in a fixed order. On any runtime failure it restores the
     * counter, both inventories, the equipment and the favorability, and reports
     * PERSISTENCE_FAILED.
     */
    private static TradeResult commitTrade(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc,
            MerchantOffer offer,
            ItemStack result,
            boolean offeredWeapon,
            EquipmentTradeTarget equipmentTradeTarget,
            InventoryInsertionPlan exchange,
            NpcInventoryPlan npcPlan,
            int favorabilityCost,
            int before,
            int after,
            boolean refreshOffers,
            long treasuryDelta
    ) {
        // Each plan is rechecked against live state. Any change since preflight undoes the
        // favorability deduction and returns STALE without touching items.
        if (!exchange.stillMatches(player.m_150109_())
                || !npcPlan.stillMatches(npc.m_35311_())
                || (equipmentTradeTarget != null && !equipmentTradeTarget.stillMatches(npc))) {
            rollbackFavorability(npc, player, before, after);
            return new TradeResult(TradeStatus.STALE, favorabilityCost, before, before);
        }
        // Equipment and the counter are captured before any change so that the catch block can put
        // them back.
        NpcEquipmentSnapshot equipmentBefore = NpcEquipmentSnapshot.capture(npc);
        long treasuryBefore = MengPoTradeRules.receivedStones(npc);
        try {
            exchange.apply(player.m_150109_());
            npcPlan.apply(npc.m_35311_());
            if (treasuryDelta > 0L) {
                MengPoTradeRules.setReceivedStones(npc, treasuryBefore + treasuryDelta);
            }
            // A failed weapon or equipment removal throws, which sends it through the same
            // rollback as an exception from the plans.
            if (offeredWeapon) {
                if (!npc.removeHeldSwordIfSold(result)) {
                    throw new IllegalStateException("Cultivator held trade stock changed after preflight");
                }
            } else if (equipmentTradeTarget != null) {
                equipmentTradeTarget.clear(npc);
            }
            // Equipment is reconciled from the updated inventory, and mortal residents also resync
            // their city trade equipment, all before offers regenerate.
            npc.reconcileEquipmentFromInventory(false);
            if (npc.cityRole().isMortalResident()) {
                npc.syncCityTradeEquipment();
            }
            if (refreshOffers) {
                npc.regenerateOffers();
                menu.bumpOfferRevision();
            }
            menu.setViewerFavorability(after);
            // The offer use is counted only after all other state changes succeed.
            offer.m_45374_();
        } catch (RuntimeException exception) {
            // The counter is reset first, then items and favorability. The state refresh has its
            // own try, so a failure there is logged and attached as suppressed without skipping
            // the remaining steps.
            if (treasuryDelta > 0L) {
                MengPoTradeRules.setReceivedStones(npc, treasuryBefore);
            }
            restoreInventoryState(player, npc, exchange, npcPlan, equipmentBefore);
            rollbackFavorability(npc, player, before, after);
            try {
                npc.refreshEquipmentTransactionStateAfterRollback();
            } catch (RuntimeException refreshException) {
                exception.addSuppressed(refreshException);
                TeldavoCultivationMod.LOGGER.error(
                        "Failed to refresh cultivator state after trade rollback", refreshException);
            }
            // The revision bump invalidates requests built on the pre-failure offer list, and the
            // viewer favorability goes back to before.
            menu.bumpOfferRevision();
            menu.setViewerFavorability(before);
            TeldavoCultivationMod.LOGGER.error("Cultivator trade inventory commit failed", exception);
            return new TradeResult(TradeStatus.PERSISTENCE_FAILED, favorabilityCost, before, before);
        }
        return new TradeResult(TradeStatus.SUCCESS, favorabilityCost, before, after);
    }

    /**
     * Restores equipment, the NPC inventory and the player inventory in that order. Each restore
     * has its own try, so a failure in one is logged and the others still run.
     */
    private static void restoreInventoryState(
            ServerPlayer player,
            WanderingCultivatorEntity npc,
            InventoryInsertionPlan exchange,
            NpcInventoryPlan npcPlan,
            NpcEquipmentSnapshot equipmentBefore
    ) {
        try {
            equipmentBefore.restore(npc);
        } catch (RuntimeException exception) {
            TeldavoCultivationMod.LOGGER.error("Failed to roll back cultivator equipment stock", exception);
        }
        try {
            npcPlan.restoreBefore(npc.m_35311_());
        } catch (RuntimeException exception) {
            TeldavoCultivationMod.LOGGER.error("Failed to roll back cultivator inventory", exception);
        }
        try {
            exchange.restoreBefore(player.m_150109_());
        } catch (RuntimeException exception) {
            TeldavoCultivationMod.LOGGER.error("Failed to roll back player trade inventory", exception);
        }
    }

    /**
     * The null checks come first, so short-circuiting never dereferences a missing argument. The
     * rest ties the three objects together: the menu's trading NPC must be this NPC with a
     * matching entity id, the menu must have a cultivator, and the NPC must support trade and not
     * be in soul state, a heart-demon trial, a pending death-receipt reconcile or hostility to the
     * player.
     */
    public static boolean isAuthorized(
            ServerPlayer player,
            WanderingCultivatorMenu menu,
            WanderingCultivatorEntity npc
    ) {
        return player != null
                && menu != null
                && npc != null
                && player.m_6084_()
                && !player.m_5833_()
                && npc.m_6084_()
                && !npc.m_213877_()
                && !npc.isAwaitingDeathReceiptReconcile()
                && player.f_36096_ == menu
                && menu.getTradingNpc() == npc
                && menu.getEntityId() == npc.m_19879_()
                && npc.m_7962_() == player
                && menu.m_6875_(player)
                && menu.getCultivator() != null
                && menu.getCultivator().asEntity().m_6084_()
                && npc.supportsTrade()
                && !npc.isNpcSoulState()
                && !npc.isHeartDemonTrial()
                && npc.m_5448_() != player
                && !npc.isHostileToPlayer();
    }

    /**
     * Failure factories use neutral values: zero favorability, multiplier 100 and window 1,
     * matching the special-gift path, and a failed quote reports Long.MAX_VALUE as its validity
     * limit.
     */
    private static GiftResult giftFailure(GiftStatus status) {
        return new GiftResult(status, 0, 0, 0, 0, 100, 1);
    }

    private static GiftQuoteResult quoteFailure(GiftStatus status) {
        return new GiftQuoteResult(status, 0, 0, 100, 1, Long.MAX_VALUE, false);
    }

    /**
     * Every number is 0, so a caller cannot read before and after from this result as real
     * favorability.
     */
    private static TradeResult tradeFailure(TradeStatus status) {
        return new TradeResult(status, 0, 0, 0);
    }

    /**
     * Writes the value and reads it back. Any stored value other than the requested one counts as
     * failure, which callers report as PERSISTENCE_FAILED.
     */
    private static boolean writeFavorability(
            WanderingCultivatorEntity npc,
            ServerPlayer player,
            int favorability
    ) {
        npc.setFavorabilityToward(player, favorability);
        return npc.getFavorabilityToward(player) == favorability;
    }

    /**
     * Undoes a write only if one happened. A restore that does not read back correctly is logged,
     * not thrown, so rollback paths keep going.
     */
    private static void rollbackFavorability(
            WanderingCultivatorEntity npc,
            ServerPlayer player,
            int before,
            int changedTo
    ) {
        if (before == changedTo) {
            return;
        }
        npc.setFavorabilityToward(player, before);
        if (npc.getFavorabilityToward(player) != before) {
            TeldavoCultivationMod.LOGGER.error(
                    "Failed to roll back cultivator favorability for NPC {} and player {}",
                    npc.m_20148_(), player.m_20148_());
        }
    }

    /**
     * Builds at most two entries, skipping empty costs. When costA and costB are the same item
     * with the same tags, they become one entry with the summed count.
     */
    private static List<ItemStack> itemCosts(MerchantOffer offer) {
        List<ItemStack> costs = new ArrayList<>(2);
        mergeCost(costs, MengPoTradeRules.costA(offer));
        mergeCost(costs, MengPoTradeRules.costB(offer));
        return costs;
    }

    private static void mergeCost(List<ItemStack> costs, ItemStack incoming) {
        if (incoming.m_41619_()) {
            return;
        }
        for (ItemStack existing : costs) {
            if (ItemStack.m_150942_(existing, incoming)) {
                existing.m_41769_(incoming.m_41613_());
                return;
            }
        }
        costs.add(incoming.m_41777_());
    }

    /**
     * For each merged requirement, sums matching stacks over every inventory slot and stops once
     * enough is found. Any requirement left short fails the whole check, and an empty list passes.
     */
    private static boolean playerHasItems(Inventory inventory, List<ItemStack> required) {
        for (ItemStack item : required) {
            int remaining = item.m_41613_();
            for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                if (ItemStack.m_150942_(stack, item)) {
                    remaining -= stack.m_41613_();
                }
            }
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same summation over the NPC container for the sold result, used for ordinary stock that
     * has no equipment source.
     */
    private static boolean npcInventoryHasEnough(WanderingCultivatorEntity npc, ItemStack required) {
        int remaining = required.m_41613_();
        SimpleContainer inventory = npc.m_35311_();
        for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (ItemStack.m_150942_(stack, required)) {
                remaining -= stack.m_41613_();
            }
        }
        return remaining <= 0;
    }

    /**
     * Takes up to the required count from matching slots in order, emptying drained slots, and
     * returns how many were taken. simulate compares that number to the result count. Example:
     * slots of 3 and 5 with 6 required give up 3 and then 3, returning 6.
     */
    private static int removeExact(SimpleContainer inventory, ItemStack required) {
        int remaining = required.m_41613_();
        for (int slot = 0; slot < inventory.m_6643_() && remaining > 0; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (ItemStack.m_150942_(stack, required)) {
                int removed = Math.min(stack.m_41613_(), remaining);
                stack.m_41774_(removed);
                if (stack.m_41619_()) {
                    inventory.m_6836_(slot, ItemStack.f_41583_);
                }
                remaining -= removed;
            }
        }
        inventory.m_6596_();
        return required.m_41613_() - remaining;
    }

    /**
     * Carries either the resolved offer with SUCCESS, or null with the reason.
     */
    private record OfferLookup(@Nullable MerchantOffer offer, TradeStatus failure) {
    }

    /** Exact NPC equipment stock selected during preflight and cleared when the trade commits. */
    private record EquipmentTradeTarget(EquipmentSlot armorSlot, int loadoutSlot, ItemStack expected, int consumed) {
        /**
         * expected is re-taken through m_41777_ on construction, so the baseline that stillMatches
         * compares against is held apart from the live slot stack.
         */
        private EquipmentTradeTarget {
            expected = expected.m_41777_();
        }

        /**
         * Searches in a fixed order and returns the first hit: for mortal residents, any equipment
         * slot holding at least the offered count; then formal-tier armor in armorOrder with an
         * exact count; then loadout slots 0 to 13 with an exact count. consumed is always the
         * result count.
         */
        private static EquipmentTradeTarget find(WanderingCultivatorEntity npc, ItemStack result) {
            if (npc == null || result == null || result.m_41619_()) return null;
            // Mortal residents may sell from any equipment slot holding at least the offered count.
            if (npc.cityRole().isMortalResident()) {
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack current = npc.m_6844_(slot);
                    if (current.m_41613_() >= result.m_41613_() && ItemStack.m_150942_(current, result)) {
                        return new EquipmentTradeTarget(slot, -1, current, result.m_41613_());
                    }
                }
            }
            for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
                ItemStack current = npc.m_6844_(slot);
                if (isExactFormalMatch(current, result)) {
                    return new EquipmentTradeTarget(slot, -1, current, result.m_41613_());
                }
            }
            // A loadout hit leaves armorSlot null, and current and clear use that to take the
            // loadout path.
            for (int slot = 0; slot < 14; slot++) {
                ItemStack current = npc.getCultivationEquipmentSlot(slot);
                if (!current.m_41619_() && current.m_41613_() == result.m_41613_()
                        && ItemStack.m_150942_(current, result)) {
                    return new EquipmentTradeTarget(null, slot, current, result.m_41613_());
                }
            }
            return null;
        }

        private boolean stillMatches(WanderingCultivatorEntity npc) {
            ItemStack current = current(npc);
            return current.m_41613_() == expected.m_41613_() && ItemStack.m_150942_(current, expected);
        }

        /**
         * Leaves expected minus consumed in the slot: a mortal slot of 16 selling 4 keeps 12,
         * while an exact-count match is left empty. Throws if the slot changed or the loadout
         * refuses the write, which triggers commitTrade's rollback.
         */
        private void clear(WanderingCultivatorEntity npc) {
            if (!stillMatches(npc)) {
                throw new IllegalStateException("Cultivator equipment stock changed after preflight");
            }
            ItemStack remainder = expected.m_41777_();
            remainder.m_41774_(consumed);
            if (armorSlot != null) {
                npc.m_8061_(armorSlot, remainder);
            } else if (!npc.trySetCultivationEquipmentSlot(loadoutSlot, remainder)) {
                throw new IllegalStateException("Cultivator loadout slot rejected an exact clear");
            }
        }

        private ItemStack current(WanderingCultivatorEntity npc) {
            return armorSlot != null ? npc.m_6844_(armorSlot)
                    : npc.getCultivationEquipmentSlot(loadoutSlot);
        }

        /**
         * A formal match needs a non-null formal trade tier and an identical count, so partial
         * stacks are not sold from armor slots.
         */
        private static boolean isExactFormalMatch(ItemStack current, ItemStack result) {
            return NpcEquipmentRules.formalTradeTier(current) != null
                    && current.m_41613_() == result.m_41613_()
                    && ItemStack.m_150942_(current, result);
        }
    }

    /**
     * Records both hands, the armorOrder slots and all 14 loadout slots so commitTrade can undo
     * equipment changes from weapon or equipment sales.
     */
    private record NpcEquipmentSnapshot(ItemStack mainHand, ItemStack offHand,
            List<ItemStack> armor, List<ItemStack> loadout) {
        private static NpcEquipmentSnapshot capture(WanderingCultivatorEntity npc) {
            List<ItemStack> armor = new ArrayList<>(4);
            for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
                armor.add(npc.m_6844_(slot).m_41777_());
            }
            List<ItemStack> loadout = new ArrayList<>(14);
            for (int slot = 0; slot < 14; slot++) {
                loadout.add(npc.getCultivationEquipmentSlot(slot).m_41777_());
            }
            return new NpcEquipmentSnapshot(npc.m_21205_().m_41777_(),
                    npc.m_21206_().m_41777_(), armor, loadout);
        }

        /**
         * Hands are written before the size check, so a mismatched snapshot still restores them
         * before it throws. A loadout slot that refuses its value also throws, and
         * restoreInventoryState catches and logs that.
         */
        private void restore(WanderingCultivatorEntity npc) {
            npc.m_8061_(EquipmentSlot.MAINHAND, mainHand.m_41777_());
            npc.m_8061_(EquipmentSlot.OFFHAND, offHand.m_41777_());
            List<EquipmentSlot> armorSlots = NpcEquipmentRules.armorOrder();
            if (armor.size() != armorSlots.size()
                    || loadout.size() != 14) {
                throw new IllegalStateException("Cultivator equipment snapshot size mismatch");
            }
            for (int slot = 0; slot < armorSlots.size(); slot++) {
                npc.m_8061_(armorSlots.get(slot), armor.get(slot).m_41777_());
            }
            for (int slot = 0; slot < loadout.size(); slot++) {
                if (!npc.trySetCultivationEquipmentSlot(slot, loadout.get(slot).m_41777_())) {
                    throw new IllegalStateException(
                            "Cultivator loadout rejected rollback slot " + slot);
                }
            }
        }
    }

    /**
     * Precomputed before and after contents of the NPC container. A plan is usable only while the
     * container still equals before.
     */
    private record NpcInventoryPlan(List<ItemStack> before, List<ItemStack> after) {
        private static NpcInventoryPlan simulate(
                SimpleContainer inventory,
                ItemStack result,
                boolean offeredTechnique,
                boolean externalSourceAuthorized,
                List<ItemStack> payment
        ) {
            // Simulation works on a scratch container of the same size, filled from the snapshot,
            // so the real NPC inventory is not touched.
            if (inventory == null || result == null || result.m_41619_() || payment == null) {
                return null;
            }
            List<ItemStack> before = snapshot(inventory);
            SimpleContainer working = new SimpleContainer(inventory.m_6643_());
            applySnapshot(working, before);
            // Stock is removed only when it is neither a technique nor sourced from equipment, and
            // any shortfall makes the plan null.
            if (!offeredTechnique && !externalSourceAuthorized
                    && CultivatorInteractionService.removeExact(working, result) != result.m_41613_()) {
                return null;
            }
            // Empty payments and forbidden natural-loot payments are skipped and never stored. The
            // rest goes in chunks no larger than maxStack, so 100 with a limit of 64 is inserted
            // as 64 and then 36.
            for (ItemStack cost : payment) {
                if (cost == null || cost.m_41619_()
                        || CultivationRandomPools.isForbiddenNaturalLootStack(cost)) continue;
                int remaining = cost.m_41613_();
                int maxStack = Math.max(1, cost.m_41741_());
                while (remaining > 0) {
                    int chunkCount = Math.min(remaining, maxStack);
                    ItemStack chunk = cost.m_41777_();
                    chunk.m_41764_(chunkCount);
                    // Verify the exact inserted count, not only an empty leftover.
                    ItemStack exactChunk = chunk.m_41777_();
                    int countBefore = exactCount(working, exactChunk);
                    ItemStack remainder = working.m_19173_(chunk);
                    int stored = exactCount(working, exactChunk) - countBefore;
                    // Any leftover, or a stored count different from the chunk, fails the whole
                    // plan with null.
                    if (!remainder.m_41619_() || stored != chunkCount) return null;
                    remaining -= chunkCount;
                }
            }
            return new NpcInventoryPlan(before, snapshot(working));
        }

        private boolean stillMatches(SimpleContainer inventory) {
            return sameSnapshot(inventory, before);
        }

        /**
         * Refuses to apply over changed contents by throwing, which makes commitTrade roll back.
         * Otherwise every slot is overwritten from the after snapshot.
         */
        private void apply(SimpleContainer inventory) {
            if (!stillMatches(inventory)) {
                throw new IllegalStateException("Cultivator inventory changed after exchange preflight");
            }
            applySnapshot(inventory, after);
            inventory.m_6596_();
        }

        /**
         * Unlike apply, this restores without checking, because it runs after a commit that may
         * have been partly applied.
         */
        private void restoreBefore(SimpleContainer inventory) {
            applySnapshot(inventory, before);
            inventory.m_6596_();
        }

        private static List<ItemStack> snapshot(SimpleContainer inventory) {
            List<ItemStack> snapshot = new ArrayList<>(inventory.m_6643_());
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                snapshot.add(inventory.m_8020_(slot).m_41777_());
            }
            return snapshot;
        }

        private static int exactCount(SimpleContainer inventory, ItemStack candidate) {
            int count = 0;
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                if (ItemStack.m_150942_(stack, candidate)) count += stack.m_41613_();
            }
            return count;
        }

        /**
         * Slots must match one for one in count and in item with tags. A container of a different
         * size never matches.
         */
        private static boolean sameSnapshot(SimpleContainer inventory, List<ItemStack> expected) {
            if (inventory.m_6643_() != expected.size()) {
                return false;
            }
            for (int slot = 0; slot < expected.size(); slot++) {
                ItemStack current = inventory.m_8020_(slot);
                ItemStack snapshot = expected.get(slot);
                if (current.m_41613_() != snapshot.m_41613_()
                        || !ItemStack.m_150942_(current, snapshot)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Each slot receives its own m_41777_ of the snapshot entry, so the plan's lists stay
         * apart from live slots. A size mismatch throws.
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
