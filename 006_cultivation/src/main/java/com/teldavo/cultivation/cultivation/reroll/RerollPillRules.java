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

/** Pure, Minecraft-runtime-free rules for reroll pills. */
public final class RerollPillRules {
    /** Pill item use takes this long, so the player can cancel. */
    public static final int USE_TICKS = 32;
    /** Non-cancellable rebirth: full animation window. */
    public static final int REBIRTH_TICKS = 100;
    /** Rebirth drains health once per pulse. */
    public static final int REBIRTH_PULSE_TICKS = 20;
    /**
     * Each pulse removes this share of max health; see rebirthDrain.
     */
    public static final double REBIRTH_PULSE_FRACTION = 0.1;
    /** Wash session lifetime, in ticks. */
    public static final int WASH_SESSION_TTL_TICKS = 20 * 60;
    /** Chest chance of each very rare pill. */
    public static final double VERY_RARE_CHANCE = 0.004;
    /** Chest chance of each rare pill. */
    public static final double RARE_CHANCE = 0.012;
    /** Total chance that a chest roll yields any pill. */
    public static final double CHEST_PILL_TOTAL_CHANCE = 0.036000000000000004;
    /** Shop prices in supreme spirit stones. */
    public static final int VERY_RARE_PRICE_SUPREME_STONES = 12;
    public static final int RARE_PRICE_SUPREME_STONES = 6;

    private RerollPillRules() {
    }

    /**
     * Maps a roll in [0, 1) to a chest pill by walking the cumulative chances in
     * {@link #chestPillItems()} order; returns {@code null} when no pill is hit.
     */
    public static Item rollChestPill(double roll) {
        double edge = 0.0;
        Item[] pills = chestPillItems().toArray(Item[]::new);
        // Three very rare chances at 0.004 and two rare ones at 0.012 match the VERY_RARE_CHANCE
        // and RARE_CHANCE constants. They sum to 0.036, which is CHEST_PILL_TOTAL_CHANCE. The
        // array must have exactly as many entries as chestPillItems().
        double[] chances = {VERY_RARE_CHANCE, VERY_RARE_CHANCE, VERY_RARE_CHANCE, RARE_CHANCE, RARE_CHANCE};
        for (int i = 0; i < pills.length; i++) {
            // The cumulative edges are 0.004, 0.008, 0.012, 0.024 and 0.036. For example, a roll
            // of 0.010 lands on the third pill.
            edge += chances[i];
            if (roll < edge) {
                return pills[i];
            }
        }
        // Any roll of 0.036 or more yields no pill.
        return null;
    }

    /** Pills a treasure chest may roll, in the order {@link #rollChestPill} walks them. */
    public static List<Item> chestPillItems() {
        // Order matters: the item at index i pairs with chances[i] in rollChestPill.
        return List.of(
                ModItems.SPIRIT_ROOT_CLEANSING_PILL.get(),
                ModItems.HEAVEN_MENDING_PILL.get(),
                ModItems.BLOOD_CHANGING_PILL.get(),
                ModItems.BONE_CHANGING_PILL.get(),
                ModItems.REBIRTH_BONE_PILL.get());
    }

    /** Health left after losing half, never below one. */
    public static float halfHealth(float health) {
        // Example: 7 gives 3.5, and 1.5 gives 1 rather than 0.75.
        return Math.max(1.0F, health / 2.0F);
    }

    /** Health left after a backlash: one point less, never below one. */
    public static float backlash(float health) {
        // Example: 1.5 gives 1, not 0.5.
        return Math.max(1.0F, health - 1.0F);
    }

    /** One rebirth pulse: drains a fraction of max health, never below one. */
    public static float rebirthDrain(float currentHealth, float maxHealth) {
        // Example: a max of 20 gives a pulse of 2. A max of 5 gives 0.5, which is raised to 1. The
        // result never drops below 1, so a pulse cannot kill.
        float pulse = Math.max(1.0F, (float) (maxHealth * REBIRTH_PULSE_FRACTION));
        return Math.max(1.0F, currentHealth - pulse);
    }

    /** Which rebirth ticks (ticks remaining AFTER this tick's decrement) drain health. */
    public static boolean isRebirthPulse(int ticksRemainingAfterTick) {
        // Over a countdown from 100, the remaining counts 80, 60, 40, 20 and 0 qualify, giving
        // five pulses.
        return ticksRemainingAfterTick >= 0 && ticksRemainingAfterTick % REBIRTH_PULSE_TICKS == 0;
    }

    private static boolean eligibleHumanPhysique(Physique physique) {
        return physique != null && !physique.isHalfDemon();
    }

    /**
     * Rolls a fresh human physique from the weighted pool, never the current one.
     * Returns null when nothing else is available.
     */
    @Nullable
    public static Physique changeBone(@Nullable Physique current, RandomSource random) {
        List<Physique> pool = new ArrayList<>();
        // Every copy of the current physique is dropped. Any repeated entries in the weighted pool
        // stay, so the uniform index pick keeps their weight.
        for (Physique candidate : Physique.weightedPoolFor(Race.HUMAN)) {
            if (candidate != current && eligibleHumanPhysique(candidate)) {
                pool.add(candidate);
            }
        }
        if (pool.isEmpty()) return null;
        return pool.get(random.m_188503_(pool.size()));
    }

    /** The rarity a rebirth targets: one step better than current; the top stays immortal. */
    public static Physique.Rarity nextRarity(@Nullable Physique.Rarity current) {
        // A null rarity targets MID.
        if (current == null) return Physique.Rarity.MID;
        return switch (current) {
            case LOW -> Physique.Rarity.MID;
            case MID -> Physique.Rarity.HIGH;
            case HIGH -> Physique.Rarity.SUPREME;
            // IMMORTAL and SPECIAL also target IMMORTAL, so a top physique rerolls within its own
            // rarity.
            case SUPREME, IMMORTAL, SPECIAL -> Physique.Rarity.IMMORTAL;
        };
    }

    /** Rolls a physique of the next rarity (see {@link #nextRarity}). */
    @Nullable
    public static Physique rebirth(@Nullable Physique current, RandomSource random) {
        // A null physique is treated as LOW, so it targets MID.
        Physique.Rarity target = nextRarity(current == null ? Physique.Rarity.LOW : current.rarity());
        List<Physique> pool = rebirthCandidates(current, target);
        // Returns null when the target rarity holds no other eligible physique.
        if (pool.isEmpty()) return null;
        return pool.get(random.m_188503_(pool.size()));
    }

    /**
     * Every selectable human physique of {@code targetRarity} other than the current one.
     */
    public static List<Physique> rebirthCandidates(@Nullable Physique current, Physique.Rarity targetRarity) {
        List<Physique> pool = new ArrayList<>();
        // This pool is unweighted, unlike the one in changeBone.
        for (Physique candidate : Physique.selectableValues(Race.HUMAN)) {
            if (candidate != current
                    && candidate.rarity() == targetRarity
                    && eligibleHumanPhysique(candidate)) {
                pool.add(candidate);
            }
        }
        return List.copyOf(pool);
    }

    /** A fresh initial bloodline, never the current lineage. */
    @Nullable
    public static BeastLineage changeBlood(@Nullable BeastLineage current, RandomSource random) {
        List<BeastLineage> pool = new ArrayList<>();
        for (BeastLineage candidate : BeastLineage.initialValues()) {
            // A null current excludes nothing, so every initial lineage is eligible.
            if (candidate != current) pool.add(candidate);
        }
        if (pool.isEmpty()) return null;
        return pool.get(random.m_188503_(pool.size()));
    }
}
