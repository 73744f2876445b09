/*
 * Computes and adjusts the favorability an NPC holds toward another entity, always within
 * ±1,000,000. defaultFavorability seeds a starting value from both sides' morality and a pick
 * derived from their UUIDs. applyAttackPenalty and add then move that value through clamped
 * arithmetic. hasPersonalHostilityBetween checks hostility in either direction. The class holds no
 * state.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.UUID;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * NPC favorability rules: clamped values, attack penalties, and deterministic starting values.
 */
public final class NpcFavorabilityHelper {
    /** Favorability threshold for personal hostility. */
    public static final int PERSONAL_HOSTILITY_THRESHOLD = -10;
    public static final int MIN_VALUE = -1_000_000;
    public static final int MAX_VALUE = 1_000_000;
    public static final int PACIFIST_THRESHOLD = 100;
    public static final int DIRECT_ATTACK_PERCENT = 20;
    public static final int DIRECT_ATTACK_FLAT = 10;
    public static final int MENTOR_ATTACK_PERCENT = 50;
    public static final int MENTOR_ATTACK_FLAT = 20;
    public static final int CAVE_OPEN_PENALTY = 2;
    public static final int CAVE_TAKE_ITEM_PENALTY = 1;
    public static final int CAVE_CONTAINER_BREAK_PENALTY = 5;
    public static final int CAVE_FLAG_BREAK_PENALTY = 15;
    public static final int CAVE_SPIRIT_CORE_BREAK_PENALTY = 25;
    public static final int CAVE_PLATE_BREAK_PENALTY = 40;
    public static final long CAVE_OPEN_COOLDOWN_TICKS = 6_000L;
    private NpcFavorabilityHelper() {
    }

    public static int clamp(int value) {
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }

    /**
     * Positive favorability loses the given percentage; zero or negative favorability loses the flat
     * penalty.
     */
    public static int applyAttackPenalty(int current, int percent, int flatPenalty) {
        // Percent is forced into 0..100 and the flat penalty to at least 0, so a negative argument
        // can never raise favorability.
        int safePercent = Math.max(0, Math.min(100, percent));
        int safeFlat = Math.max(0, flatPenalty);
        if (current > 0) {
            // Always drop at least one point so rounding cannot leave small values unchanged.
            int reduced = (int) ((long) current * (100 - safePercent) / 100L);
            return clamp(Math.min(reduced, current - 1));
        }
        // Zero and negative values fall by the flat amount, bottoming out at MIN_VALUE; for
        // example, -5 with flat 10 gives -15.
        return add(current, -safeFlat);
    }

    /** Add a signed delta while preventing Integer overflow and respecting both caps. */
    public static int add(int current, int delta) {
        // Summing in long lets MAX_VALUE plus a large delta be capped instead of wrapping.
        long next = (long) current + delta;
        if (next < MIN_VALUE) {
            return MIN_VALUE;
        }
        if (next > MAX_VALUE) {
            return MAX_VALUE;
        }
        return (int) next;
    }

    /**
     * Deterministic per-pair starting favorability, chosen from a range that depends on the morality
     * paths of both sides.
     */
    public static int defaultFavorability(WanderingCultivatorEntity npc, LivingEntity target) {
        if (npc == null || target == null) {
            return 0;
        }
        MoralityHelper.Path npcPath = MoralityHelper.pathFor(npc.getMorality());
        MoralityHelper.Path targetPath = moralityPath(target);
        if (MoralityHelper.areOpposed(npc.getMorality(), moralityOf(target))) {
            if (target instanceof Player) {
                // A player across the morality divide is treated as suspicious, not already
                // an open enemy.
                return deterministicRange(npc.m_20148_(), target.m_20148_(), 0, 10);
            }
            // Opposed non-players start between -20 and -10, at or below the hostility threshold.
            return deterministicRange(npc.m_20148_(), target.m_20148_(), -20,
                    PERSONAL_HOSTILITY_THRESHOLD);
        }
        // When both sides are on a non-neutral path and not opposed, they start warmer, at 10..20.
        // Every other case falls to 0..10.
        if (npcPath != MoralityHelper.Path.NEUTRAL && targetPath != MoralityHelper.Path.NEUTRAL) {
            return deterministicRange(npc.m_20148_(), target.m_20148_(), 10, 20);
        }
        return deterministicRange(npc.m_20148_(), target.m_20148_(), 0, 10);
    }

    /**
     * Only the target's path matters here: EVIL gets -10, NEUTRAL 0, and any other path 10.
     */
    public static int defaultGeneratedSectFavorability(LivingEntity target) {
        MoralityHelper.Path targetPath = moralityPath(target);
        if (targetPath == MoralityHelper.Path.EVIL) return PERSONAL_HOSTILITY_THRESHOLD;
        if (targetPath == MoralityHelper.Path.NEUTRAL) return 0;
        return 10;
    }

    /**
     * Entities that are neither cultivator NPCs nor players count as morality 0.
     */
    public static int moralityOf(LivingEntity entity) {
        if (entity instanceof WanderingCultivatorEntity npc) return npc.getMorality();
        if (entity instanceof Player player) return MoralityHelper.playerMorality(player);
        return 0;
    }

    public static MoralityHelper.Path moralityPath(LivingEntity entity) {
        return MoralityHelper.pathFor(moralityOf(entity));
    }

    /** True when either entity is an NPC personally hostile toward the other. */
    public static boolean hasPersonalHostilityBetween(Entity first, Entity second) {
        // The NPC side is checked first, then the roles are swapped, so hostility in either
        // direction counts.
        if (first instanceof WanderingCultivatorEntity npc
                && second instanceof LivingEntity target && npc.isPersonallyHostileTo(target)) {
            return true;
        }
        return second instanceof WanderingCultivatorEntity npc
                && first instanceof LivingEntity target && npc.isPersonallyHostileTo(target);
    }

    private static int deterministicRange(UUID npcId, UUID targetId,
                                          int minInclusive, int maxInclusive) {
        // The span counts both ends, so -20..-10 is 11 values. A span of 1 or less, including a
        // maximum below the minimum, returns the minimum without drawing.
        int span = maxInclusive - minInclusive + 1;
        if (span <= 1) {
            return minInclusive;
        }
        // Each UUID half is XORed in with a different rotation, so swapping NPC and target changes
        // the seed. A null UUID leaves its bits out.
        long seed = 7863049703770243555L;
        if (npcId != null) {
            seed ^= npcId.getMostSignificantBits();
            seed ^= Long.rotateLeft(npcId.getLeastSignificantBits(), 17);
        }
        if (targetId != null) {
            seed ^= Long.rotateLeft(targetId.getMostSignificantBits(), 31);
            seed ^= Long.rotateLeft(targetId.getLeastSignificantBits(), 47);
        }
        // The seed depends only on the two UUIDs, so a given pair gets the same starting value on
        // every call.
        return minInclusive + RandomSource.m_216335_(seed).m_188503_(span);
    }
}
