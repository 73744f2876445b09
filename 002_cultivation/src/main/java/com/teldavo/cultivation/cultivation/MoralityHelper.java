/*
 * Keeps morality as an int saturated at ±1,000,000 and sorts it into righteous, neutral or evil
 * bands around the inclusive -50 to 50 neutral range. Those bands drive opposition checks, display
 * components and tribulation damage scaling. Morality is read from player capability data or from
 * wandering cultivator entities. Starting values come from sect alignment, or from a three-way
 * random split for wanderers.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.sect.SectAlignment;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MoralityHelper {
    public static final int NEUTRAL_MIN = -50;
    public static final int NEUTRAL_MAX = 50;
    public static final int MIN_VALUE = -1_000_000;
    public static final int MAX_VALUE = 1_000_000;

    private MoralityHelper() {
    }

    public static int clamp(int value) {
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }

    /**
     * The sum is done in long so that adding near the int limits saturates at the bounds instead
     * of wrapping.
     */
    public static int add(int current, int delta) {
        long next = (long) current + delta;
        if (next < MIN_VALUE) return MIN_VALUE;
        if (next > MAX_VALUE) return MAX_VALUE;
        return (int) next;
    }

    /**
     * Both band edges are neutral: 50 and -50 give NEUTRAL, 51 gives RIGHTEOUS and -51 gives EVIL.
     */
    public static Path pathFor(int value) {
        if (value > NEUTRAL_MAX) return Path.RIGHTEOUS;
        if (value < NEUTRAL_MIN) return Path.EVIL;
        return Path.NEUTRAL;
    }

    public static boolean isRighteous(int value) {
        return pathFor(value) == Path.RIGHTEOUS;
    }

    public static boolean isEvil(int value) {
        return pathFor(value) == Path.EVIL;
    }

    /**
     * Only RIGHTEOUS against EVIL is opposed; neutral is opposed to nothing.
     */
    public static boolean areOpposed(int first, int second) {
        Path firstPath = pathFor(first);
        Path secondPath = pathFor(second);
        return (firstPath == Path.RIGHTEOUS && secondPath == Path.EVIL)
                || (firstPath == Path.EVIL && secondPath == Path.RIGHTEOUS);
    }

    /**
     * Passes the path's display name and the raw value into the value translation key.
     */
    public static Component valueComponent(int value) {
        return Component.m_237110_("screen.teldavo_cultivation.morality.value",
                pathFor(value).displayName(), value);
    }

    public static Component fullLineComponent(int value) {
        return Component.m_237110_("screen.teldavo_cultivation.morality.line",
                pathFor(value).displayName(), value);
    }

    /** Negative morality raises Tribulation damage by 0.1% per point, capped at 10x; non-negative morality keeps 1x. */
    public static float tribulationDamageMultiplier(int morality) {
        // Example: -500 gives 1 + 500 × 0.001 = 1.5. Any morality at or below -9000 reaches the
        // 10× cap.
        if (morality >= 0) return 1.0F;
        // Negating in long keeps Integer.MIN_VALUE from overflowing back to a negative number.
        long penalty = -(long) morality;
        double multiplier = 1.0D + penalty * 0.001D;
        return (float) Math.min(10.0D, multiplier);
    }

    public static float applyTribulationDamageMultiplier(int morality, float baseDamage) {
        return baseDamage * tribulationDamageMultiplier(morality);
    }

    public static int playerMorality(Player player) {
        if (player == null) return 0;
        // A null player or a player without capability data both count as morality 0, which is
        // neutral.
        return CultivationCapability.get(player).map(CultivationData::getMorality).orElse(0);
    }

    /**
     * Targets that are neither a wandering cultivator nor a player are never opposed.
     */
    public static boolean areOpposedCultivators(WanderingCultivatorEntity npc, LivingEntity target) {
        if (npc == null || target == null) return false;
        int npcMorality = npc.getMorality();
        if (target instanceof WanderingCultivatorEntity other) {
            return areOpposed(npcMorality, other.getMorality());
        }
        if (target instanceof Player player) {
            return areOpposed(npcMorality, playerMorality(player));
        }
        return false;
    }

    public static int randomSectNpcMorality(RandomSource random) {
        return randomSectNpcMorality(SectAlignment.RIGHTEOUS, random);
    }

    /**
     * A null alignment defaults to RIGHTEOUS, just as the one-argument overload does.
     */
    public static int randomSectNpcMorality(SectAlignment alignment, RandomSource random) {
        SectAlignment safeAlignment = alignment == null ? SectAlignment.RIGHTEOUS : alignment;
        return safeAlignment.randomMorality(random);
    }

    /**
     * A null random source is replaced by a fresh one. The first draw picks one of three branches.
     * Branch 0 starts just above NEUTRAL_MAX, branch 1 starts at NEUTRAL_MIN with a bound equal to
     * the 101-value neutral band width, and the last branch counts down from just below
     * NEUTRAL_MIN.
     */
    public static int randomWanderingNpcMorality(RandomSource random) {
        RandomSource safeRandom = random == null ? RandomSource.m_216327_() : random;
        int path = safeRandom.m_188503_(3);
        if (path == 0) return NEUTRAL_MAX + 1 + safeRandom.m_188503_(450);
        if (path == 1) return NEUTRAL_MIN + safeRandom.m_188503_(NEUTRAL_MAX - NEUTRAL_MIN + 1);
        return NEUTRAL_MIN - 1 - safeRandom.m_188503_(450);
    }

    public enum Path {
        RIGHTEOUS("morality.teldavo_cultivation.path.righteous"),
        NEUTRAL("morality.teldavo_cultivation.path.neutral"),
        EVIL("morality.teldavo_cultivation.path.evil");

        private final String translationKey;

        Path(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }

        public Component displayName() {
            return Component.m_237115_(translationKey);
        }
    }
}
