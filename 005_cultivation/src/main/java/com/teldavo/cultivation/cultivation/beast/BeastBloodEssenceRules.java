/*
 * Decides whether a killed beast yields a blood essence item, and applies the effects of drinking
 * one. The killer's realm maps through a rank to a tier, and the tier selects the item. The DEMON
 * race gate and a single random roll then decide whether one stack comes back. Drinking spends one
 * of five doses per canonical tier and adds body, bone and lifespan bonuses from per-ordinal
 * tables. On first use it also folds legacy dose slots together under a progression credit flag,
 * which remainingDoses reads as well.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Beast blood essence drop and consumption rules. A corpse rolls at most one drop, whose tier
 * follows the killer's realm. The demon race is the only race with a nonzero drop chance.
 */
public final class BeastBloodEssenceRules {
    public static final int MAX_DROPS_PER_CORPSE = 1;
    /**
     * Indexed by ItemTier ordinal, so a tier with ordinal 2 adds 3 points to both body and bone.
     */
    private static final int[] ATTRIBUTE_POINTS = {1, 2, 3, 4, 5};
    /**
     * Indexed like ATTRIBUTE_POINTS, so a tier with ordinal 3 adds 50 years.
     */
    private static final int[] LIFESPAN_YEARS = {1, 5, 10, 50, 100};

    private BeastBloodEssenceRules() {
    }

    /**
     * Rank 0 gives LOW, 1 gives HIGH and 2 gives IMMORTAL, so only those three tiers come from a
     * realm. A null realm gives no tier and therefore no drop.
     */
    public static @Nullable ItemTier tierFor(@Nullable Realm killerRealm) {
        if (killerRealm == null) return null;
        return new ItemTier[]{ItemTier.LOW, ItemTier.HIGH, ItemTier.IMMORTAL}[
                BloodEssenceRules.rank(killerRealm)];
    }

    public static double beastChance(@Nullable ItemTier tier) {
        return tier == null ? 0 : 1.0;
    }

    /**
     * Only DEMON gets a chance, and it equals the tier's beast chance: 1.0 for any tier and 0 for
     * none.
     */
    public static double raceChance(@Nullable ItemTier tier, @Nullable Race race) {
        if (tier == null || race == null || race != Race.DEMON) return 0;
        return beastChance(tier);
    }

    public static double raceChanceForRealm(@Nullable Realm killerRealm, @Nullable Race race) {
        return raceChance(tierFor(killerRealm), race);
    }

    public static @Nullable Item essenceItem(@Nullable ItemTier tier) {
        return tier == null ? null : ModItems.beastBloodEssenceItem(tier);
    }

    /** Success produces at most one actual essence item. */
    public static List<ItemStack> rollEssence(@Nullable Realm killerRealm, double raceChance,
                                              @Nullable RandomSource random) {
        // Every failure path returns this empty list, never null.
        List<ItemStack> result = new ArrayList<>();
        if (random == null) return result;
        ItemTier tier = tierFor(killerRealm);
        double roll = random.m_188500_();
        // A roll succeeds only when it is below raceChance, so a chance of 1.0 passes every roll
        // below 1.
        if (tier == null || raceChance <= 0 || roll >= raceChance) return result;
        Item item = essenceItem(tier);
        if (item == null) return result;
        result.add(new ItemStack(item));
        return result;
    }

    public static int attributePoints(@Nullable ItemTier tier) {
        return tier == null ? 0 : ATTRIBUTE_POINTS[tier.ordinal()];
    }

    public static int lifespanYears(@Nullable ItemTier tier) {
        return tier == null ? 0 : LIFESPAN_YEARS[tier.ordinal()];
    }

    public static int remainingDoses(@Nullable CultivationData data, @Nullable ItemTier tier) {
        if (data == null || tier == null) return 0;
        // Doses are counted per canonical tier, so tiers that canonicalize alike share one budget
        // of five.
        int index = BloodEssenceRules.canonicalTier(tier).ordinal();
        int used = data.getEssenceDoses(index);
        // Until the migration flag is set, the next slot still holds legacy doses for this tier,
        // so they count too. For example, 2 here plus 1 there leaves 5 - 3 = 2.
        if (index < 4
                && data.progression().credit("essence_six_migrated") == 0L) {
            used += data.getEssenceDoses(index + 1);
        }
        // Clamped so that an overfilled slot reports 0 rather than a negative.
        return Math.max(0, 5 - used);
    }

    public static boolean canConsume(@Nullable CultivationData data, @Nullable ItemTier tier) {
        // The tier only has to be non-null. The five-dose limit is not checked here, so consume
        // can return true with all doses used.
        return tier != null && BloodEssenceRules.canConsume(data, false);
    }

    public static boolean consume(@Nullable CultivationData data, @Nullable ItemTier tier) {
        if (data == null || tier == null || !canConsume(data, tier)) return false;
        // Rank comes from the tier as passed in, before canonicalization, and it drives the
        // unlock, credit and chance grants below.
        int rank = BloodEssenceRules.rank(tier);
        tier = BloodEssenceRules.canonicalTier(tier);
        int index = tier.ordinal();
        // One-time merge of the legacy dose slots 1 and 3 into the LOW and HIGH slots.
        if (data.progression().credit("essence_six_migrated") == 0L) {
            data.setEssenceDoses(ItemTier.LOW.ordinal(),
                    Math.min(5,
                            data.getEssenceDoses(0)
                                    + data.getEssenceDoses(1)));
            data.setEssenceDoses(ItemTier.HIGH.ordinal(),
                    Math.min(5,
                            data.getEssenceDoses(2)
                                    + data.getEssenceDoses(3)));
            data.setEssenceDoses(1, 0);
            data.setEssenceDoses(3, 0);
            data.progression().addCredit("essence_six_migrated", 1L);
        }
        int used = data.getEssenceDoses(index);
        // At five doses the bonuses stop, but the unlock, credit and chance grants below still run
        // and the call still returns true.
        if (used < 5) {
            data.setEssenceDoses(index, used + 1);
            int points = attributePoints(tier);
            data.setEssenceBodyBonus(data.getEssenceBodyBonus() + points);
            data.setEssenceBoneBonus(data.getEssenceBoneBonus() + points);
            data.setEssenceLifespanBonus(data.getEssenceLifespanBonus() + lifespanYears(tier));
        }
        data.raiseEssenceUnlockTier(BloodEssenceRules.unlockTier(rank).ordinal());
        data.progression().addCredit("beast_essence_" + rank, 1L);
        BloodEssenceRules.grantChance(data, rank);
        return true;
    }
}
