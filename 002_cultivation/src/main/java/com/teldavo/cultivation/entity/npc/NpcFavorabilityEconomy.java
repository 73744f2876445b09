/*
 * Turns an item stack into one favorability unit value, derives gift rewards and trade costs from
 * it, and hashes stacks and merchant offers into fingerprints. baseUnitValue appraises one unit by
 * trying the talisman rules, then fruit age, then the largest of the sect shop, sundry and tier
 * prices. giftFavorability and tradeFavorabilityCost only scale that value. The fingerprints chain
 * FNV-style hashing over serialized NBT and the offer counters.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectShopPricing;
import com.teldavo.cultivation.item.CultivationFruitItem;
import com.teldavo.cultivation.item.armor.LegacySetArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Pure formulas for favorability exchanges. Gift values and trade costs use one shared unit value, so different
 * stacks of the same good stay proportional.
 */
public final class NpcFavorabilityEconomy {
    /**
     * Gift rate in percent and the cutoff below which a gift is worth nothing: 9 gives 0, 10 gives
     * 6, 100 gives 60.
     */
    public static final int GIFT_PERCENT = 60;
    public static final int MIN_GIFT_VALUE = 10;
    private static final long FNV_OFFSET = 0xCBF29CE484222325L;
    private static final long FNV_PRIME = 0x100000001B3L;

    private NpcFavorabilityEconomy() {}

    /** Returns one item's favorability unit value from existing economies; never mutates the supplied stack. */
    public static int baseUnitValue(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        // Appraises a single unit, so the per-unit price does not depend on stack size.
        ItemStack unit = stack.m_41777_();
        unit.m_41764_(1);
        if (NpcTalismanRules.isTalisman(unit)) {
            int talismanValue = NpcTalismanRules.tradeFavorabilityValue(unit);
            // A talisman that values to 0 or less falls through to the generic pricing below.
            if (talismanValue > 0) return talismanValue;
        }
        if (unit.m_41720_() instanceof CultivationFruitItem) {
            long years = CultivationFruitItem.getYears(unit);
            // Fruit is worth twice its years, at least 40: 15 years gives 40 and 100 years gives
            // 200, capped at 1,000,000.
            long fruitValue = Math.max(40L, years * 2L);
            return (int) Math.min(1_000_000L, fruitValue);
        }
        int sectValue = SectShopPricing.quote(unit).buyContribution();
        int sundryValue = sundryContribution(unit);
        int tierValue = equipmentTierContribution(unit.m_41720_());
        // Takes the highest of the three sources, then clamps to 1..1,000,000, so any non-empty
        // stack is worth at least 1. For example, a LOW accessory with no shop or sundry price is
        // worth 200.
        return Math.min(1_000_000, Math.max(1, Math.max(sectValue, Math.max(sundryValue, tierValue))));
    }

    /** Applies the shared sixty-percent gift exchange rate; values below the minimum gift value give nothing. */
    public static int giftFavorability(ItemStack stack) {
        int value = baseUnitValue(stack);
        // Integer division rounds down: 15 * 60 / 100 = 9.
        return value < MIN_GIFT_VALUE ? 0 : value * GIFT_PERCENT / 100;
    }

    /** Formal trade shares the gift appraisal, multiplied by the result count. */
    public static int tradeFavorabilityCost(ItemStack result) {
        // A result of 3 items valued at 200 costs 600, and the product saturates at
        // Integer.MAX_VALUE.
        return result == null || result.m_41619_() ? 0 : saturatedMultiply(baseUnitValue(result), result.m_41613_());
    }

    public static int tradeFavorabilityCost(MerchantOffer offer) {
        // The cost depends only on the offer's m_45368_ stack; a null offer costs 0.
        return offer == null ? 0 : tradeFavorabilityCost(offer.m_45368_());
    }

    /** Stable fingerprint of a stack's serialized contents, independent of object identity. */
    public static long stackFingerprint(ItemStack stack) {
        // Null and empty stacks share one fixed hash. Otherwise the serialized tag text is hashed
        // and the tag's hashCode mixed in, so equal contents give equal fingerprints across stack
        // instances.
        if (stack == null || stack.m_41619_()) return hashText(FNV_OFFSET, "empty");
        CompoundTag serialized = stack.serializeNBT();
        return mix(hashText(FNV_OFFSET, serialized.toString()), serialized.hashCode());
    }

    /** Fingerprints an offer's costs, result, maximum uses and current uses. */
    public static long offerFingerprint(MerchantOffer offer) {
        if (offer == null) return hashText(FNV_OFFSET, "missing");
        // Parts are mixed in a fixed order (m_45358_, m_45364_, m_45368_, then the two counters as
        // decimal text), so swapping two stacks changes the fingerprint. A null offer hashes the
        // text "missing".
        long hash = mix(FNV_OFFSET, stackFingerprint(offer.m_45358_()));
        hash = mix(hash, stackFingerprint(offer.m_45364_()));
        hash = mix(hash, stackFingerprint(offer.m_45368_()));
        hash = hashText(hash, Integer.toString(offer.m_45371_()));
        return hashText(hash, Integer.toString(offer.m_45373_()));
    }

    private static int sundryContribution(ItemStack unit) {
        ItemStack price = SundryPricing.priceFor(unit);
        if (price.m_41619_()) return 0;
        // The price is the spirit-stone value of the price item times its count; no price gives 0.
        return saturatedMultiply(SectShopPricing.spiritStoneValue(price.m_41720_()), price.m_41613_());
    }

    private static int equipmentTierContribution(Item item) {
        // The checks run in this order and the first match wins. Armor reads tier() here, while
        // NpcEquipmentRules reads equipmentTier(). Block items count only for formation flags and
        // spirit fields, and untiered items give 0.
        ItemTier tier = null;
        if (item instanceof TreasureEquipment treasure) tier = treasure.equipmentTier();
        else if (item instanceof AccessoryEquipment accessory) tier = accessory.equipmentTier();
        else if (item instanceof SetArmorItem armor) tier = armor.tier();
        else if (item instanceof LegacySetArmorItem armor) tier = armor.tier();
        else if (item instanceof TalismanBrushItem brush) tier = brush.tier();
        else if (item instanceof BlockItem blockItem) {
            if (blockItem.m_40614_() instanceof FormationFlagBlock flag) tier = flag.flagTier();
            else if (blockItem.m_40614_() instanceof SpiritFieldBlock field) tier = field.tier();
        }
        if (tier == null) return 0;
        return switch (tier) {
            case LOW -> 200;
            case MID -> 1000;
            case HIGH -> 5000;
            case SUPREME -> 40000;
            case IMMORTAL -> 160000;
        };
    }

    private static int saturatedMultiply(int value, int count) {
        // Negative inputs count as 0 and the product is taken in long, so 1,000,000 * 3,000
        // returns Integer.MAX_VALUE instead of wrapping.
        long result = (long) Math.max(0, value) * Math.max(0, count);
        return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    private static long hashText(long hash, String value) {
        long result = hash;
        for (int index = 0; index < value.length(); index++) {
            // FNV-1a-style step for each UTF-16 char: XOR, then multiply by the prime.
            result ^= value.charAt(index);
            result *= FNV_PRIME;
        }
        return result;
    }

    private static long mix(long hash, long value) {
        long result = hash;
        // Feeds the eight bytes of value, lowest first, through the same XOR-multiply step.
        for (int shift = 0; shift < Long.SIZE; shift += Byte.SIZE) {
            result ^= (value >>> shift) & 0xFFL;
            result *= FNV_PRIME;
        }
        return result;
    }
}
