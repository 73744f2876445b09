/*
 * Reprices Meng Po's merchant offers so each one costs a single supreme spirit stone whose NBT
 * carries the real price: a stone count and a favorability cost. configure rebuilds the offer
 * list, price picks the stone count, and priceTag reads the stored numbers back. hasPrice, costA,
 * costB and favorCost answer from that tag, and fall back to NpcRefinedPrice and
 * NpcFavorabilityEconomy for offers without a valid one. A separate long counter of stones
 * received is kept in the NPC's persistent data.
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
    /**
     * Stone price of the staff and of the Eight-Nine Mysterious Art technique book.
     */
    public static final int STAFF_STONES = 320;
    /**
     * The staff's fixed favor cost, and also the cap on the stones-derived part of every other
     * offer's favor.
     */
    public static final int STAFF_FAVOR = 900_000;

    /**
     * NBT element name on the encoded stone where Version, Stones and Favor are stored; priceTag
     * only reads it from a supreme spirit stone cost.
     */
    private static final String PRICE = "MengPoPrice025";
    /**
     * Persistent-data key of the received-stones counter.
     */
    private static final String TREASURY = "teldavo_cultivation:MengPoReceivedStones";

    private MengPoTradeRules() {
    }

    public static void configure(MerchantOffers offers) {
        // Staff and fate plate offers are removed and re-added below, so repeated calls leave
        // exactly one of each, with an empty cost and unlimited uses, before repricing.
        offers.removeIf(offer -> offer.m_45368_().m_150930_((Item) ModItems.MENG_PO_STAFF.get())
                || offer.m_45368_().m_150930_((Item) ModItems.REINCARNATION_FATE_PLATE.get()));
        offers.add(new MerchantOffer(ItemStack.f_41583_, new ItemStack((ItemLike) ModItems.MENG_PO_STAFF.get()),
                Integer.MAX_VALUE, 0, 0.0F));
        offers.add(new MerchantOffer(ItemStack.f_41583_,
                new ItemStack((ItemLike) ModItems.REINCARNATION_FATE_PLATE.get()), Integer.MAX_VALUE, 0, 0.0F));
        // Every offer, including the two just added, is replaced in place: the first cost becomes
        // one supreme spirit stone whose tag holds the price, the second cost is empty, and the
        // price multiplier is 0.
        for (int i = 0; i < offers.size(); i++) {
            MerchantOffer old = offers.get(i);
            int stones = price(old);
            // Favor is the larger of the item's normal favorability cost and 4,000 per stone, with
            // the latter capped at STAFF_FAVOR; e.g. a LOW tier item at 8 stones needs at least
            // 32,000, and the 64-stone fate plate at least 256,000.
            int favor = Math.max(NpcFavorabilityEconomy.tradeFavorabilityCost(old.m_45368_()),
                    (int) Math.min((long) STAFF_FAVOR, stones * 4_000L));
            // The staff's 320 stones would give 1,280,000 before the cap, so its favor is set to
            // the flat STAFF_FAVOR, overriding whatever the max produced.
            if (old.m_45368_().m_150930_((Item) ModItems.MENG_PO_STAFF.get())) {
                favor = STAFF_FAVOR;
            }
            ItemStack encoded = new ItemStack((ItemLike) ModItems.SUPREME_SPIRIT_STONE.get());
            CompoundTag tag = encoded.m_41698_(PRICE);
            tag.m_128405_("Version", 1);
            tag.m_128405_("Stones", stones);
            tag.m_128405_("Favor", favor);
            // The result is copied and the three numeric values read from the old offer are passed
            // through unchanged.
            offers.set(i, new MerchantOffer(encoded, ItemStack.f_41583_, old.m_45368_().m_41777_(),
                    old.m_45371_(), old.m_45373_(), old.m_45379_(), 0.0F));
        }
    }

    /**
     * Checks run in order: fixed prices for the staff and fate plate, tier prices for technique
     * books, spell books and formally tiered equipment, then a price already stored on the offer,
     * and finally a value derived from the offer's cost stacks.
     */
    private static int price(MerchantOffer offer) {
        ItemStack result = offer.m_45368_();
        if (result.m_150930_((Item) ModItems.MENG_PO_STAFF.get())) {
            return STAFF_STONES;
        }
        if (result.m_150930_((Item) ModItems.REINCARNATION_FATE_PLATE.get())) {
            return 64;
        }
        if (result.m_41720_() instanceof TechniqueBookItem techniqueBook) {
            return techniqueBook.technique() == Technique.EIGHT_NINE_MYSTERIOUS_ART
                    ? STAFF_STONES : tierPrice(techniqueBook.technique().tier());
        }
        if (result.m_41720_() instanceof SpellBookItem spellBook) {
            return tierPrice(spellBook.spell().tier());
        }
        ItemTier tier = NpcEquipmentRules.formalTradeTier(result);
        if (tier != null) {
            return tierPrice(tier);
        }
        // On a second configure pass the first cost is already the encoded stone, so untiered
        // items keep the stored stone count instead of being recomputed from that one stone.
        CompoundTag existing = priceTag(offer);
        if (existing != null) {
            return existing.m_128451_("Stones");
        }
        long original = stoneValue(offer.m_45358_()) + stoneValue(offer.m_45364_());
        // Rounds 4/10,000 of the original value up, with a floor of 4 stones and a clamp to int
        // range; e.g. 30,000 gives (120,000 + 9,999) / 10,000 = 12, and anything up to 10,000,
        // including 0, gives 4.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(4L, (original * 4L + 9_999L) / 10_000L));
    }

    /**
     * Empty stacks are worth 0; otherwise each item counts for at least 1, so an item without a
     * shop value still adds its count.
     */
    private static long stoneValue(ItemStack stack) {
        return stack.m_41619_() ? 0L : (long) Math.max(1, SectShopPricing.spiritStoneValue(stack.m_41720_()))
                * stack.m_41613_();
    }

    private static int tierPrice(ItemTier tier) {
        // The price doubles per tier, from 8 stones at LOW to 128 at IMMORTAL.
        return switch (tier) {
            case LOW -> 8;
            case MID -> 16;
            case HIGH -> 32;
            case SUPREME -> 64;
            case IMMORTAL -> 128;
        };
    }

    /**
     * Returns the price element only when the first cost is a supreme spirit stone with Version 1,
     * positive Stones, and Favor from 1 to 1,000,000; a null offer or any other offer counts as
     * unpriced.
     */
    private static CompoundTag priceTag(MerchantOffer offer) {
        if (offer == null || !offer.m_45352_().m_150930_((Item) ModItems.SUPREME_SPIRIT_STONE.get())) {
            return null;
        }
        CompoundTag tag = offer.m_45352_().m_41737_(PRICE);
        return tag == null || tag.m_128451_("Version") != 1
                || tag.m_128451_("Stones") <= 0 || tag.m_128451_("Favor") <= 0
                || tag.m_128451_("Favor") > 1_000_000 ? null
                : tag;
    }

    public static boolean hasPrice(MerchantOffer offer) {
        return priceTag(offer) != null;
    }

    /**
     * The tag's stone count becomes the stack size, e.g. 320 for the staff.
     */
    public static ItemStack costA(MerchantOffer offer) {
        CompoundTag tag = priceTag(offer);
        return tag == null ? NpcRefinedPrice.costA(offer)
                : new ItemStack((ItemLike) ModItems.SUPREME_SPIRIT_STONE.get(), tag.m_128451_("Stones"));
    }

    /**
     * A priced offer needs nothing in the second cost slot.
     */
    public static ItemStack costB(MerchantOffer offer) {
        return hasPrice(offer) ? ItemStack.f_41583_ : NpcRefinedPrice.costB(offer);
    }

    public static int favorCost(MerchantOffer offer) {
        CompoundTag tag = priceTag(offer);
        return tag == null ? NpcFavorabilityEconomy.tradeFavorabilityCost(offer.m_45368_()) : tag.m_128451_("Favor");
    }

    /** 孟婆已收到的灵石数量，保存在实体的持久数据中。 */
    public static long receivedStones(WanderingCultivatorEntity npc) {
        // A missing key reads as 0, and a negative stored value also reads as 0.
        return Math.max(0L, npc.getPersistentData().m_128454_(TREASURY));
    }

    public static void setReceivedStones(WanderingCultivatorEntity npc, long value) {
        // Negative values are stored as 0, so the counter never goes below zero.
        npc.getPersistentData().m_128356_(TREASURY, Math.max(0L, value));
    }
}
