/*
 * Computes and adjusts an NPC's favorability toward a target on a saturating ±1,000,000 scale.
 * Starting values come from how the two moralities compare, spread within a small range by a
 * generator seeded from both UUIDs. Attack penalties shrink positive favorability by a percentage
 * and push non-positive favorability down by a flat amount.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Favorability helpers for wandering NPCs: morality-based defaults, clamping
 * and attack penalties.
 */
public final class NpcFavorabilityHelper {
    /**
     * Also the upper bound of the opposed-morality starting range and the value given to evil
     * targets by generated sect cultivators.
     */
    public static final int PERSONAL_HOSTILITY_THRESHOLD = -10;
    public static final int MIN_VALUE = -1_000_000;
    public static final int MAX_VALUE = 1_000_000;
    public static final int PACIFIST_THRESHOLD = 100;
    public static final int DIRECT_ATTACK_PERCENT = 20;
    public static final int DIRECT_ATTACK_FLAT = 10;
    public static final int MENTOR_ATTACK_PERCENT = 50;
    public static final int MENTOR_ATTACK_FLAT = 20;

    private NpcFavorabilityHelper() {
    }

    public static int clamp(int value) {
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }

    /**
     * The percent is clamped to 0 through 100 and the flat amount to at least 0. Positive
     * favorability is scaled down but always drops by at least 1. Example: 5 at 20% gives 4, and 3
     * at 0% still gives 2. Zero or negative favorability instead loses the flat amount, saturating
     * at MIN_VALUE.
     */
    public static int applyAttackPenalty(int current, int percent, int flatPenalty) {
        int safePercent = Math.max(0, Math.min(100, percent));
        int safeFlat = Math.max(0, flatPenalty);
        if (current > 0) {
            int reduced = (int) ((long) current * (100 - safePercent) / 100L);
            return clamp(Math.min(reduced, current - 1));
        }
        return add(current, -safeFlat);
    }

    /**
     * Long arithmetic lets large deltas saturate at the bounds instead of overflowing.
     */
    public static int add(int current, int delta) {
        long next = (long) current + delta;
        if (next < MIN_VALUE) return MIN_VALUE;
        if (next > MAX_VALUE) return MAX_VALUE;
        return (int) next;
    }

    /** Uses morality as a stable starting tilt while preserving a small individual spread. */
    public static int defaultFavorability(WanderingCultivatorEntity npc, LivingEntity target) {
        if (npc == null || target == null) {
            return 0;
        }
        MoralityHelper.Path npcPath = MoralityHelper.pathFor(npc.getMorality());
        MoralityHelper.Path targetPath = moralityPath(target);
        // Opposed moralities start hostile, between -20 and -10. Two non-neutral, non-opposed
        // paths must share a side and start between 10 and 20. Any neutral party, including
        // non-cultivator targets read as 0, starts between 0 and 10.
        if (MoralityHelper.areOpposed(npc.getMorality(), moralityOf(target))) {
            return deterministicRange(npc.m_20148_(), target.m_20148_(), -20, PERSONAL_HOSTILITY_THRESHOLD);
        }
        if (npcPath != MoralityHelper.Path.NEUTRAL && targetPath != MoralityHelper.Path.NEUTRAL) {
            return deterministicRange(npc.m_20148_(), target.m_20148_(), 10, 20);
        }
        return deterministicRange(npc.m_20148_(), target.m_20148_(), 0, 10);
    }

    /** Sect-generated cultivators use one shared personal-disposition tilt. */
    public static int defaultGeneratedSectFavorability(LivingEntity target) {
        // The target's path alone decides the result, so every sect-generated cultivator gives the
        // same value to a given target: -10 for evil, 0 for neutral and 10 for righteous. A null
        // target reads as morality 0 and gets 0.
        MoralityHelper.Path targetPath = moralityPath(target);
        if (targetPath == MoralityHelper.Path.EVIL) {
            return PERSONAL_HOSTILITY_THRESHOLD;
        }
        if (targetPath == MoralityHelper.Path.NEUTRAL) {
            return 0;
        }
        return 10;
    }

    public static int moralityOf(LivingEntity entity) {
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.getMorality();
        }
        if (entity instanceof Player player) {
            return MoralityHelper.playerMorality(player);
        }
        return 0;
    }

    public static MoralityHelper.Path moralityPath(LivingEntity entity) {
        return MoralityHelper.pathFor(moralityOf(entity));
    }

    /**
     * Checks both directions, so the result is true if either entity is a wandering cultivator
     * personally hostile to the other.
     */
    public static boolean hasPersonalHostilityBetween(Entity first, Entity second) {
        if (first instanceof WanderingCultivatorEntity npc
                && second instanceof LivingEntity target) {
            if (npc.isPersonallyHostileTo(target)) {
                return true;
            }
        }
        return second instanceof WanderingCultivatorEntity npc
                && first instanceof LivingEntity target
                && npc.isPersonallyHostileTo(target);
    }

    private static int deterministicRange(UUID npcId, UUID targetId,
                                          int minInclusive, int maxInclusive) {
        int span = maxInclusive - minInclusive + 1;
        // Equal or reversed bounds return the minimum without drawing.
        if (span <= 1) return minInclusive;
        // The seed depends only on this constant and the two UUIDs, so the same pair always feeds
        // the same seed. The different rotations make the seed depend on the order of the two IDs,
        // so A toward B can differ from B toward A. A null ID simply skips its mixing.
        long seed = 7863049703770243555L;
        if (npcId != null) {
            seed ^= npcId.getMostSignificantBits();
            seed ^= Long.rotateLeft(npcId.getLeastSignificantBits(), 17);
        }
        if (targetId != null) {
            seed ^= Long.rotateLeft(targetId.getMostSignificantBits(), 31);
            seed ^= Long.rotateLeft(targetId.getLeastSignificantBits(), 47);
        }
        return minInclusive + RandomSource.m_216335_(seed).m_188503_(span);
    }
}
