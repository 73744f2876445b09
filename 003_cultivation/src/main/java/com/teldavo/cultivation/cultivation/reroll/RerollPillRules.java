/*
 * Holds the numbers and pure helpers behind the reroll pills. They cover a weighted chest-loot
 * draw over five pills, health costs floored at 1, a pulse schedule for the rebirth countdown, and
 * random replacement picks for human physiques and beast bloodlines. Each pick builds a pool that
 * excludes the current value and returns null when that pool is empty.
 */
package com.teldavo.cultivation.cultivation.reroll;

import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

public final class RerollPillRules {
    public static final int USE_TICKS = 32;
    public static final int REBIRTH_TICKS = 100;
    public static final int REBIRTH_PULSE_TICKS = 20;
    public static final double REBIRTH_PULSE_FRACTION = 0.10D;
    public static final int WASH_SESSION_TTL_TICKS = 1200;

    public static final double VERY_RARE_CHANCE = 0.004D;
    public static final double RARE_CHANCE = 0.012D;
    /**
     * This is the five per-pill chances summed (3 × 0.004 + 2 × 0.012 = 0.036), with the rounding
     * of that floating-point sum.
     */
    public static final double CHEST_PILL_TOTAL_CHANCE = 0.036000000000000004D;
    public static final int VERY_RARE_PRICE_SUPREME_STONES = 12;
    public static final int RARE_PRICE_SUPREME_STONES = 6;

    private RerollPillRules() {}

    /**
     * Walks cumulative edges in chestPillItems order, so the chances array must stay index-aligned
     * with that list. A roll of 0.010 meets edges 0.004, 0.008 and 0.012 and returns the third
     * pill, BLOOD_CHANGING_PILL; any roll of 0.036 or more returns null.
     */
    public static Item rollChestPill(double roll) {
        double edge = 0.0D;
        var pills = chestPillItems().toArray(Item[]::new);
        double[] chances = {
                VERY_RARE_CHANCE, VERY_RARE_CHANCE, VERY_RARE_CHANCE,
                RARE_CHANCE, RARE_CHANCE
        };
        for (int i = 0; i < pills.length; i++) {
            edge += chances[i];
            if (roll < edge) {
                return pills[i];
            }
        }
        return null;
    }

    public static List<Item> chestPillItems() {
        return List.of(
                ModItems.SPIRIT_ROOT_CLEANSING_PILL.get(),
                ModItems.HEAVEN_MENDING_PILL.get(),
                ModItems.BLOOD_CHANGING_PILL.get(),
                ModItems.BONE_CHANGING_PILL.get(),
                ModItems.REBIRTH_BONE_PILL.get()
        );
    }

    /**
     * The health helpers never return below 1: halfHealth(1.5) and backlash(1.2) both give 1.
     */
    public static float halfHealth(float health) {
        return Math.max(1.0F, health / 2.0F);
    }

    public static float backlash(float health) {
        return Math.max(1.0F, health - 1.0F);
    }

    /**
     * Drains a tenth of max health, at least 1: a max of 20 takes 2 (20 to 18), while a max of 5
     * takes 1 rather than 0.5.
     */
    public static float rebirthDrain(float health, float maxHealth) {
        float drain = Math.max(1.0F, (float) (maxHealth * REBIRTH_PULSE_FRACTION));
        return Math.max(1.0F, health - drain);
    }

    /**
     * For a countdown starting at REBIRTH_TICKS = 100, pulses fall at 80, 60, 40, 20 and 0, five
     * in all; negative values never pulse.
     */
    public static boolean isRebirthPulse(int remainingAfterDecrement) {
        return remainingAfterDecrement >= 0 && remainingAfterDecrement % REBIRTH_PULSE_TICKS == 0;
    }

    private static boolean eligibleHumanPhysique(Physique physique) {
        return physique != null && !physique.isHalfDemon();
    }

    @Nullable
    public static Physique changeBone(@Nullable Physique current, RandomSource random) {
        // Draws from the human weighted pool minus the current physique and half-demon ones; any
        // repeated entries keep their extra odds.
        List<Physique> pool = new ArrayList<>();
        for (Physique physique : Physique.weightedPoolFor(Race.HUMAN)) {
            if (physique != current && eligibleHumanPhysique(physique)) {
                pool.add(physique);
            }
        }
        return pool.isEmpty() ? null : pool.get(random.m_188503_(pool.size()));
    }

    /**
     * Null and LOW both step to MID, and SUPREME and above all land on IMMORTAL, so the ladder
     * tops out there.
     */
    public static Physique.Rarity nextRarity(@Nullable Physique.Rarity rarity) {
        if (rarity == null) {
            return Physique.Rarity.MID;
        }
        return switch (rarity) {
            case LOW -> Physique.Rarity.MID;
            case MID -> Physique.Rarity.HIGH;
            case HIGH -> Physique.Rarity.SUPREME;
            case SUPREME, IMMORTAL, SPECIAL -> Physique.Rarity.IMMORTAL;
        };
    }

    @Nullable
    public static Physique rebirth(@Nullable Physique current, RandomSource random) {
        // A missing physique counts as LOW and targets MID; an IMMORTAL physique targets IMMORTAL
        // again but cannot redraw itself.
        Physique.Rarity target = nextRarity(current == null ? Physique.Rarity.LOW : current.rarity());
        List<Physique> pool = rebirthCandidates(current, target);
        return pool.isEmpty() ? null : pool.get(random.m_188503_(pool.size()));
    }

    public static List<Physique> rebirthCandidates(@Nullable Physique current, Physique.Rarity target) {
        List<Physique> pool = new ArrayList<>();
        for (Physique physique : Physique.selectableValues(Race.HUMAN)) {
            if (physique != current
                    && physique.rarity() == target
                    && eligibleHumanPhysique(physique)) {
                pool.add(physique);
            }
        }
        return List.copyOf(pool);
    }

    @Nullable
    public static BeastLineage changeBlood(@Nullable BeastLineage current, RandomSource random) {
        // Every lineage except the current one qualifies, so a null current allows all of them.
        List<BeastLineage> pool = new ArrayList<>();
        for (BeastLineage lineage : BeastLineage.values()) {
            if (lineage != current) {
                pool.add(lineage);
            }
        }
        return pool.isEmpty() ? null : pool.get(random.m_188503_(pool.size()));
    }
}
