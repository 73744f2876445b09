/*
 * Rebuilds a merchant's offer list so that every trade is quoted in supreme spirit stones plus a
 * favor cost. configure first adds fixed staff and fate plate offers, then rewrites each offer
 * through quotedOffer, which stores the stone and favor price in an NBT tag on the cost stack. The
 * accessors costA, costB and favorCost read that tag back through priceTag, and fall back to
 * NpcRefinedPrice or NpcFavorabilityEconomy when the tag is absent or invalid. A per-NPC
 * persistent counter records the stones an NPC has received.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectShopPricing;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;

public final class MengPoTradeRules {
    public static final int STAFF_STONES = 320, FATE_PLATE_HIGH_STONES = 4, STAFF_FAVOR = 900000;
    /**
     * NBT key for the price compound; the accessors read it back only while its Version is 1.
     */
    private static final String PRICE = "MengPoPrice025";

    private MengPoTradeRules() {}

    public static void configure(MerchantOffers offers) {
        // Old staff and fate plate offers are removed first, so calling configure again does not
        // duplicate them.
        offers.removeIf(o -> o.m_45368_().m_150930_(ModItems.MENG_PO_STAFF.get()) || o.m_45368_().m_150930_(ModItems.REINCARNATION_FATE_PLATE.get()));
        // These are placeholders with an empty cost and unlimited uses; the loop below replaces
        // them with priced quotes.
        offers.add(new MerchantOffer(ItemStack.f_41583_, new ItemStack((ItemLike) ModItems.MENG_PO_STAFF.get()), Integer.MAX_VALUE, 0, 0f));
        offers.add(new MerchantOffer(ItemStack.f_41583_, new ItemStack((ItemLike) ModItems.REINCARNATION_FATE_PLATE.get()), Integer.MAX_VALUE, 0, 0f));
        for (int i = 0; i < offers.size(); i++) {
            MerchantOffer old = offers.get(i);
            int stones = price(old);
            // Favor is 4000 per stone, capped at STAFF_FAVOR, but never below the economy's own
            // cost; for example 32 stones gives 128000.
            int favor = Math.max(NpcFavorabilityEconomy.tradeFavorabilityCost(old.m_45368_()),
                    (int) Math.min(STAFF_FAVOR, stones * 4_000L));
            // The staff would otherwise get min(900000, 320 × 4000), which is the same value, so
            // it is pinned explicitly.
            if (old.m_45368_().m_150930_(ModItems.MENG_PO_STAFF.get())) favor = STAFF_FAVOR;
            offers.set(i, quotedOffer(old, ModItems.SUPREME_SPIRIT_STONE.get(), stones, favor));
        }
    }

    // The quoted price is stored in the tag of the currency stack used as the offer's cost.
    static MerchantOffer quotedOffer(MerchantOffer old, Item currency, int count, int favor) {
        ItemStack encoded = new ItemStack(currency);
        CompoundTag tag = encoded.m_41698_(PRICE);
        tag.m_128405_("Version", 1); tag.m_128405_("Stones", count); tag.m_128405_("Favor", favor);
        // The tagged currency stack becomes cost A with a count of 1 and the price multiplier is
        // zeroed; the real count is applied later by costA. The result is copied, and uses, max
        // uses and xp carry over.
        return new MerchantOffer(encoded, ItemStack.f_41583_, old.m_45368_().m_41777_(), old.m_45371_(), old.m_45373_(), old.m_45379_(), 0f);
    }

    /**
     * Fixed items are checked first, then technique books, spell books and formal equipment tiers;
     * an earlier valid tag comes next, and the scaled cost value is the last resort.
     */
    private static int price(MerchantOffer offer) {
        var result = offer.m_45368_();
        if (result.m_150930_(ModItems.MENG_PO_STAFF.get())) return STAFF_STONES;
        if (result.m_150930_(ModItems.REINCARNATION_FATE_PLATE.get())) return 64;
        if (result.m_41720_() instanceof TechniqueBookItem book)
            return book.technique() == Technique.EIGHT_NINE_MYSTERIOUS_ART
                    ? STAFF_STONES : tierPrice(book.technique().tier());
        if (result.m_41720_() instanceof SpellBookItem book) return tierPrice(book.spell().tier());
        var tier = NpcEquipmentRules.formalTradeTier(result);
        if (tier != null) return tierPrice(tier);
        var existing = priceTag(offer);
        if (existing != null) return existing.m_128451_("Stones");
        // Fallback: original cost value scaled by 4/10000, rounded up, at least 4.
        long original = stoneValue(offer.m_45358_()) + stoneValue(offer.m_45364_());
        // For example, a cost worth 26000 gives (104000 + 9999) / 10000 = 11 stones.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(4L, (original * 4L + 9_999L) / 10_000L));
    }
    private static long stoneValue(ItemStack stack) {
        // Any item with a non-positive stone value still counts as 1 per item, so a non-empty cost
        // never adds nothing.
        return stack.m_41619_() ? 0L : (long) Math.max(1, SectShopPricing.spiritStoneValue(stack.m_41720_())) * stack.m_41613_();
    }

    private static int tierPrice(ItemTier tier) {
        return switch (tier) { case LOW -> 8; case MID -> 16; case HIGH -> 32; case SUPREME -> 64; case IMMORTAL -> 128; };
    }
    private static CompoundTag priceTag(MerchantOffer offer) {
        // The cost item must have a non-zero stone value, so a tag on a worthless stack is
        // ignored.
        if (offer == null || SectShopPricing.spiritStoneValue(offer.m_45352_().m_41720_()) == 0) return null;
        CompoundTag tag = offer.m_45352_().m_41737_(PRICE);
        // Tags with a wrong version, stones of 0 or less, or favor outside 1 to 1,000,000 are
        // rejected as if absent.
        return tag == null || tag.m_128451_("Version") != 1 || tag.m_128451_("Stones") <= 0
                || tag.m_128451_("Favor") <= 0 || tag.m_128451_("Favor") > 1_000_000 ? null : tag;
    }
    public static boolean hasPrice(MerchantOffer offer) { return priceTag(offer) != null; }
    public static ItemStack costA(MerchantOffer offer) {
        CompoundTag tag = priceTag(offer);
        // A tagged fate plate overrides its stored price with 4 high spirit stones.
        if (tag != null && offer.m_45368_().m_150930_(ModItems.REINCARNATION_FATE_PLATE.get()))
            return new ItemStack((ItemLike) ModItems.HIGH_SPIRIT_STONE.get(), FATE_PLATE_HIGH_STONES);
        return tag == null ? NpcRefinedPrice.costA(offer) : new ItemStack(offer.m_45352_().m_41720_(), tag.m_128451_("Stones"));
    }
    /**
     * A tagged quote has no second cost item.
     */
    public static ItemStack costB(MerchantOffer offer) { return hasPrice(offer) ? ItemStack.f_41583_ : NpcRefinedPrice.costB(offer); }
    public static int favorCost(MerchantOffer offer) {
        CompoundTag tag = priceTag(offer);
        return tag == null ? NpcFavorabilityEconomy.tradeFavorabilityCost(offer.m_45368_()) : tag.m_128451_("Favor");
    }
    private static String treasuryKey(WanderingCultivatorEntity npc) {
        // Moyuan and every other NPC keep separate counters under different keys.
        return npc instanceof MoyuanEntity ? "teldavo_cultivation:MoyuanReceivedStones"
                : "teldavo_cultivation:MengPoReceivedStones";
    }
    public static long receivedStones(WanderingCultivatorEntity npc) {
        // Negative stored values read as 0, and setReceivedStones also clamps on write.
        return Math.max(0L, npc.getPersistentData().m_128454_(treasuryKey(npc)));
    }
    public static void setReceivedStones(WanderingCultivatorEntity npc, long value) {
        npc.getPersistentData().m_128356_(treasuryKey(npc), Math.max(0L, value));
    }
}
