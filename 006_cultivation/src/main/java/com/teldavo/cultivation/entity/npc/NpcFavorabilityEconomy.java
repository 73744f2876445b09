/*
 * Prices item stacks in favorability points for NPC gifts and trades, and hashes stacks and
 * merchant offers into long fingerprints. baseUnitValue values a single unit. It uses a talisman
 * or fruit rule when one applies. Otherwise it takes the larger of the sect-shop quote and a
 * refinement-adjusted price of the best sundry, equipment-tier, grade or copper-coin value, capped
 * at 1,000,000. giftFavorability pays a share of that unit value, and tradeFavorabilityCost
 * charges it once per item in the stack. Both fingerprint methods share the FNV-1a style helpers
 * hashText and mix.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.grade.ItemGradeResolver;
import com.teldavo.cultivation.cultivation.sect.SectShopPricing;
import com.teldavo.cultivation.item.CultivationFruitItem;
import com.teldavo.cultivation.item.SpiritStoneItem;
import com.teldavo.cultivation.item.armor.LegacySetArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;
import com.teldavo.cultivation.loot.LifespanPillLootRules;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraftforge.registries.ForgeRegistries;

/** Gift payout (60% of real-item value) and trade debit (full real-item value). */
public final class NpcFavorabilityEconomy {
    /**
     * Gift share in percent: a unit worth 300 yields 300 * 60 / 100 = 180 favorability.
     */
    public static final int GIFT_PERCENT = 60;
    /**
     * Units valued below this give no favorability at all when gifted.
     */
    public static final int MIN_GIFT_VALUE = 10;
    public static final int UNGRADED_MOD_VALUE = 20;

    /**
     * Indexed by rank + 1, so rank -1 reads 20 and rank 0 reads 60; every rank of 8 or more reads
     * 640,000.
     */
    private static final int[] ITEM_GRADE_VALUES = {20, 60, 300, 1_500, 8_000,
            40_000, 80_000, 160_000, 320_000, 640_000};
    /**
     * Indexed by rank + 1 for ranks -1 to 9; ranks 10 and up are computed in gradeValue. Entries 1
     * to 5 equal the equipment tier values from LOW to IMMORTAL.
     */
    private static final int[] ARTIFACT_GRADE_VALUES = {20, 200, 1_000, 5_000,
            40_000, 160_000, 200_000, 260_000, 340_000, 440_000, 560_000};

    private NpcFavorabilityEconomy() {
    }

    public static int baseUnitValue(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return 0;
        }
        // The stack is duplicated and its count set to 1, so the stack's count never changes the
        // per-unit price.
        ItemStack unit = stack.m_41777_();
        unit.m_41764_(1);
        if (NpcTalismanRules.isTalisman(unit)) {
            int talismanValue = NpcTalismanRules.tradeFavorabilityValue(unit);
            if (talismanValue > 0) {
                return talismanValue;
            }
        }
        if (unit.m_41720_() instanceof CultivationFruitItem) {
            long years = CultivationFruitItem.getYears(unit);
            // Two points per year with a floor of 40: 100 years gives 200 and 10 years gives 40,
            // then capped at 1,000,000.
            long fruitValue = Math.max(40L, years * 2L);
            return (int) Math.min(1_000_000L, fruitValue);
        }
        int sectValue = SectShopPricing.quote(unit).buyContribution();
        int sundryValue = sundryContribution(unit);
        int tierValue = equipmentTierContribution(unit.m_41720_());
        // Grade and copper-coin values act as a floor; for currency items gradeContribution is 0,
        // so only the coin face value counts.
        int floorValue = Math.max(gradeContribution(unit),
                currencyContribution(unit.m_41720_()));
        int itemValue = Math.max(Math.max(sundryValue, tierValue), floorValue);
        // The refinement rule gets the caller's stack rather than the one-item unit, and a value
        // of at least 1 even when every contribution is 0; the sect-shop quote can only raise the
        // result.
        return Math.min(1_000_000, Math.max(sectValue,
                NpcRefinementRules.price(Math.max(1, itemValue), stack)));
    }

    public static int giftFavorability(ItemStack stack) {
        // Null or empty stacks skip the payout lookup and reach value 0, which returns 0 before
        // the stack is dereferenced below.
        int payout = stack == null || stack.m_41619_() ? -1
                : LifespanPillLootRules.payoutValue(stack.m_41720_());
        // A positive lifespan-pill payout caps the value, so such a gift never pays more than the
        // payout's share.
        int value = payout > 0 ? Math.min(payout, baseUnitValue(stack))
                : baseUnitValue(stack);
        if (value < MIN_GIFT_VALUE) {
            return 0;
        }
        int gift = value * GIFT_PERCENT / 100;
        // Non-currency mod items are kept strictly below the cheapest spirit-stone listing: a gift
        // of 180 against a listing of 150 returns 149, and a listing of 0 leaves the gift
        // unchanged.
        if (isModItem(stack.m_41720_()) && !isCurrency(stack.m_41720_())) {
            int listing = CultivatorTrades.cheapestStoneListingValue(stack);
            return listing > 0 && gift >= listing ? listing - 1 : gift;
        }
        return gift;
    }

    /**
     * Returns 0 for empty, non-mod or currency items, 20 when the grade is unresolved or rejected
     * as malformed, and the table value otherwise.
     */
    public static int gradeContribution(ItemStack unit) {
        if (unit == null || unit.m_41619_() || !isModItem(unit.m_41720_())
                || isCurrency(unit.m_41720_())) {
            return 0;
        }
        ItemGradeResolver.Entry entry;
        try {
            entry = ItemGradeResolver.resolve(unit);
        } catch (IllegalArgumentException malformed) {
            entry = null;
        }
        return entry == null ? UNGRADED_MOD_VALUE : gradeValue(entry);
    }

    public static int gradeValue(ItemGradeResolver.Entry entry) {
        // Ranks below -1 are clamped so the tables are never read below index 0.
        int rank = Math.max(-1, entry.rank());
        long value;
        if (entry.domain() == CultivationGrade.Domain.ARTIFACT) {
            // Past the table, artifacts gain 50,000 per rank from 700,000: rank 12 gives 800,000,
            // and rank 16 onward hits the 1,000,000 cap.
            value = rank >= 10 ? 700_000L + 50_000L * (rank - 10)
                    : ARTIFACT_GRADE_VALUES[rank + 1];
        } else {
            // Non-artifact ranks are clamped to 8 before the +1, so the last entry covers every
            // higher rank.
            value = ITEM_GRADE_VALUES[Math.min(
                    ITEM_GRADE_VALUES.length - 2, rank) + 1];
        }
        return (int) Math.min(1_000_000L, value);
    }

    public static boolean isModItem(Item item) {
        // Membership is by registry namespace, so unregistered items and items of other mods are
        // excluded.
        ResourceLocation id = item == null ? null : ForgeRegistries.ITEMS.getKey(item);
        return id != null && "teldavo_cultivation".equals(id.m_135827_());
    }

    public static boolean isCurrency(Item item) {
        return item instanceof SpiritStoneItem || copperFaceValue(item) > 0;
    }

    private static int currencyContribution(Item item) {
        return copperFaceValue(item);
    }

    /**
     * Face values in copper coins: a string is worth 9 coins and a guan 81, each step nine times
     * the last; spirit stones get 0 here.
     */
    private static int copperFaceValue(Item item) {
        if (item == null) {
            return 0;
        }
        if (item == ModItems.COPPER_COIN.get()) {
            return 1;
        }
        if (item == ModItems.COIN_STRING.get()) {
            return 9;
        }
        if (item == ModItems.COIN_GUAN.get()) {
            return 81;
        }
        return 0;
    }

    /** Trade debit is the full unit value times the stack count. */
    public static int tradeFavorabilityCost(ItemStack result) {
        if (result == null || result.m_41619_()) {
            return 0;
        }
        // The count is applied after unit pricing, so the 1,000,000 per-unit cap does not bound
        // the total; products at or above Integer.MAX_VALUE saturate there.
        return saturatedMultiply(baseUnitValue(result), result.m_41613_());
    }

    public static int tradeFavorabilityCost(MerchantOffer offer) {
        return offer == null ? 0 : MengPoTradeRules.favorCost(offer);
    }

    /**
     * Hashes the full serialized tag text with FNV-1a, then folds in the tag's hashCode; null and
     * empty stacks share one fixed fingerprint.
     */
    public static long stackFingerprint(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return hashText(FNV_OFFSET, "empty");
        }
        CompoundTag serialized = stack.serializeNBT();
        return mix(hashText(FNV_OFFSET, serialized.toString()),
                serialized.hashCode());
    }

    public static long offerFingerprint(MerchantOffer offer) {
        if (offer == null) {
            return hashText(FNV_OFFSET, "missing");
        }
        // Three stacks and then two integer fields are folded in a fixed order, so swapping two
        // stacks changes the result.
        long hash = mix(FNV_OFFSET, stackFingerprint(offer.m_45358_()));
        hash = mix(hash, stackFingerprint(offer.m_45364_()));
        hash = mix(hash, stackFingerprint(offer.m_45368_()));
        hash = hashText(hash, Integer.toString(offer.m_45371_()));
        return hashText(hash, Integer.toString(offer.m_45373_()));
    }

    private static int sundryContribution(ItemStack unit) {
        // The sundry price is a stack whose worth is its item's spirit-stone value times its
        // count; an empty price means no sundry value.
        ItemStack price = SundryPricing.priceFor(unit);
        if (price.m_41619_()) {
            return 0;
        }
        return saturatedMultiply(SectShopPricing.spiritStoneValue(price.m_41720_()),
                price.m_41613_());
    }

    private static int equipmentTierContribution(Item item) {
        // The first matching item kind supplies the tier; block items count only when their block
        // is a formation flag or a spirit field.
        ItemTier tier = null;
        if (item instanceof TreasureEquipment treasure) {
            tier = treasure.equipmentTier();
        } else if (item instanceof AccessoryEquipment accessory) {
            tier = accessory.equipmentTier();
        } else if (item instanceof SetArmorItem armor) {
            tier = armor.tier();
        } else if (item instanceof LegacySetArmorItem legacyArmor) {
            tier = legacyArmor.tier();
        } else if (item instanceof TalismanBrushItem brush) {
            tier = brush.tier();
        } else if (item instanceof BlockItem blockItem) {
            if (blockItem.m_40614_() instanceof FormationFlagBlock flag) {
                tier = flag.flagTier();
            } else if (blockItem.m_40614_() instanceof SpiritFieldBlock field) {
                tier = field.tier();
            }
        }
        return tier == null ? 0 : switch (tier) {
            case LOW -> 200;
            case MID -> 1_000;
            case HIGH -> 5_000;
            case SUPREME -> 40_000;
            case IMMORTAL -> 160_000;
        };
    }

    private static int saturatedMultiply(int value, int count) {
        // Negative inputs clamp to 0, and the product is taken in long so the saturation check
        // sees the true value.
        long result = (long) Math.max(0, value) * Math.max(0, count);
        return result >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * Standard 64-bit FNV offset basis and prime, written as signed longs.
     */
    private static final long FNV_OFFSET = -3750763034362895579L;
    private static final long FNV_PRIME = 1099511628211L;

    private static long hashText(long hash, String value) {
        long result = hash;
        for (int index = 0; index < value.length(); index++) {
            // Each UTF-16 char, not each byte, is XORed in before multiplying.
            result ^= value.charAt(index);
            result *= FNV_PRIME;
        }
        return result;
    }

    private static long mix(long hash, long value) {
        long result = hash;
        for (int shift = 0; shift < 64; shift += 8) {
            // Feeds the value's eight bytes lowest first, so all 64 bits affect the hash; an int
            // argument arrives sign-extended.
            result ^= (value >>> shift) & 0xFFL;
            result *= FNV_PRIME;
        }
        return result;
    }
}
