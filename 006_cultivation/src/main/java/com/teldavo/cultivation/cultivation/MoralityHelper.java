package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.sect.SectAlignment;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Moral value helpers.
 *
 * <p>Values above the neutral band are righteous, values below it are evil, and values
 * from -50 to +50 are neutral. Human-facing player moralities are clamped to {@code ±1,000,000}.</p>
 */
public final class MoralityHelper {
    /** Inclusive lower bound for the neutral band. */
    public static final int NEUTRAL_MIN = -50;

    /** Inclusive upper bound for the neutral band. */
    public static final int NEUTRAL_MAX = 50;

    /** Human-facing player morality lower bound. */
    public static final int MIN_VALUE = -1_000_000;

    /** Human-facing player morality upper bound. */
    public static final int MAX_VALUE = 1_000_000;

    /** Display colour used for mowu labels in UI text helpers. */
    public static final int MOWU_TEXT = -7513171;

    /** Morality path represented by a signed value. */
    public enum Path {
        RIGHTEOUS("morality.teldavo_cultivation.path.righteous"),
        NEUTRAL("morality.teldavo_cultivation.path.neutral"),
        EVIL("morality.teldavo_cultivation.path.evil");

        private final String translationKey;

        Path(String translationKey) {
            this.translationKey = translationKey;
        }

        /** Translatable path label key. */
        public String translationKey() {
            return translationKey;
        }

        /** Localized path label. */
        public Component displayName() {
            return Component.m_237115_(translationKey);
        }
    }

    private MoralityHelper() {}

    /** Clamps a signed morality into the player-facing range. */
    public static int clamp(int value) {
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }

    /** Adds a delta and saturates at the player-facing range. */
    public static int add(int current, int delta) {
        // Widened to long so that two large ints cannot wrap before saturating. For example,
        // 900000 + 900000 gives 1800000, which clamps to 1000000 instead of overflowing.
        long result = (long) current + (long) delta;
        if (result < MIN_VALUE) {
            return MIN_VALUE;
        }
        if (result > MAX_VALUE) {
            return MAX_VALUE;
        }
        return (int) result;
    }

    /** Returns the path represented by a signed morality value. */
    public static Path pathFor(int value) {
        // Both comparisons are strict, so the band edges -50 and 50 stay neutral, while 51 and -51
        // are the first righteous and evil values.
        if (value > NEUTRAL_MAX) {
            return Path.RIGHTEOUS;
        }
        if (value < NEUTRAL_MIN) {
            return Path.EVIL;
        }
        return Path.NEUTRAL;
    }

    /** Returns whether a value lies on the righteous path. */
    public static boolean isRighteous(int value) {
        return pathFor(value) == Path.RIGHTEOUS;
    }

    /** Returns whether a value lies on the evil path. */
    public static boolean isEvil(int value) {
        return pathFor(value) == Path.EVIL;
    }

    /** Returns whether two values fall on opposite paths. */
    public static boolean areOpposed(int first, int second) {
        Path firstPath = pathFor(first);
        Path secondPath = pathFor(second);
        // Only a righteous-evil pair counts as opposed. Neutral is never opposed to anything, and
        // two values on the same path are never opposed.
        return (firstPath == Path.RIGHTEOUS && secondPath == Path.EVIL)
                || (firstPath == Path.EVIL && secondPath == Path.RIGHTEOUS);
    }

    /** Localized mowu label. */
    public static Component mowuLabel() {
        return Component.m_237115_("morality.teldavo_cultivation.mowu");
    }
    /** Localized "path value" line. */
    public static Component valueComponent(int value) {
        return Component.m_237110_(
                "screen.teldavo_cultivation.morality.value",
                pathFor(value).displayName(),
                value);
    }

    /** Localized "path line" line. */
    public static Component fullLineComponent(int value) {
        return Component.m_237110_(
                "screen.teldavo_cultivation.morality.line",
                pathFor(value).displayName(),
                value);
    }

    /**
     * Returns tribulation damage scaling. Non-negative morality has no bonus; negative
     * morality strengthens by 0.1% per point, capped at ten times the base damage.
     */
    public static float tribulationDamageMultiplier(int morality) {
        if (morality >= 0) {
            return 1f;
        }
        // Negated as a long so that Integer.MIN_VALUE does not overflow. For example, -500 gives
        // 1.5, and anything at -9000 or below hits the 10.0 cap.
        long evil = -(long) morality;
        double bonus = evil * 0.001D;
        return (float) Math.min(10.0D, 1.0D + bonus);
    }

    /** Applies evil-aura scaling to tribulation damage. */
    public static float applyTribulationDamageMultiplier(int morality, float baseDamage) {
        return baseDamage * tribulationDamageMultiplier(morality);
    }

    /**
     * Reads a player's persistent morality, defaulting to neutral when cultivation
     * data is unavailable.
     */
    public static int playerMorality(Player player) {
        // A null player reads as 0, which is neutral and so never opposed.
        if (player == null) {
            return 0;
        }
        return CultivationCapability.get(player)
                .map(CultivationData::getMorality)
                .orElse(0);
    }

    /**
     * Cultivation NPCs are combat opponents only for opposite morality paths.
     * Mowu are opponents of any non-neutral NPC; other targets are never opponents.
     */
    public static boolean areOpposedCultivators(WanderingCultivatorEntity npc,
                                                LivingEntity target) {
        if (npc == null || target == null) {
            return false;
        }
        int npcMorality = npc.getMorality();
        // This check runs before the type checks, so any target it applies to is judged only by
        // whether the NPC itself is neutral.
        if (MowuRules.applies(target)) {
            return pathFor(npcMorality) != Path.NEUTRAL;
        }
        if (target instanceof WanderingCultivatorEntity other) {
            return areOpposed(npcMorality, other.getMorality());
        }
        if (target instanceof Player player) {
            return areOpposed(npcMorality, playerMorality(player));
        }
        return false;
    }

    /** Generates a sect NPC morality using the righteous sect alignment. */
    public static int randomSectNpcMorality(RandomSource random) {
        return randomSectNpcMorality(SectAlignment.RIGHTEOUS, random);
    }

    /** Generates sect-morality data from an explicit sect alignment. */
    public static int randomSectNpcMorality(SectAlignment alignment, RandomSource random) {
        // A null alignment falls back to righteous, the same as the one-argument overload.
        SectAlignment safeAlignment = alignment == null ? SectAlignment.RIGHTEOUS : alignment;
        return safeAlignment.randomMorality(random);
    }

    /**
     * Generates wandering cultivator morality. Righteous NPCs get 51 to 500, evil NPCs
     * get -51 to -500, and neutral NPCs stay between -50 and +50.
     */
    public static int randomWanderingNpcMorality(RandomSource random) {
        // A null source is replaced with a fresh generator instead of failing.
        RandomSource generator = random == null ? RandomSource.m_216327_() : random;
        // The three paths are equally likely: 0 is righteous, 1 is neutral and 2 is evil.
        int path = generator.m_188503_(3);
        if (path == 0) {
            // The bound 450 yields 0 to 449, so the result is 51 to 500.
            return NEUTRAL_MAX + 1 + generator.m_188503_(450);
        }
        if (path == 1) {
            // The bound is 101, so the result covers -50 to 50 inclusive.
            return NEUTRAL_MIN + generator.m_188503_(NEUTRAL_MAX - NEUTRAL_MIN + 1);
        }
        // The result runs from -51 down to -500.
        return NEUTRAL_MIN - 1 - generator.m_188503_(450);
    }
}
