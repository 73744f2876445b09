/*
 * Maps an integer morality score onto three paths, righteous, neutral and evil, and derives from
 * that path whether two parties are opposed, what text to show, how much tribulation damage is
 * scaled, and random starting scores for NPCs. Scores stay within ±1,000,000 through clamp and
 * add. Every path test goes through pathFor, so moving the neutral bounds changes classification,
 * opposition and the wandering NPC ranges together. A player's score is read from the cultivation
 * capability and falls back to 0, which counts as neutral.
 */
package com.teldavo.cultivation.cultivation;

import com.teldavo.cultivation.cultivation.sect.SectAlignment;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MoralityHelper {
    /**
     * Scores from -50 to 50 inclusive are neutral, 51 and above are righteous, and -51 and below
     * are evil.
     */
    public static final int NEUTRAL_MAX = 50;
    public static final int NEUTRAL_MIN = -50;
    public static final int MAX_VALUE = 1000000;
    public static final int MIN_VALUE = -1000000;

    private MoralityHelper() {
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
            return Component.m_237115_(this.translationKey);
        }
    }

    public static int clamp(int value) {
        return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value));
    }

    /**
     * The sum is taken as a long so two large ints cannot wrap before clamping; add(999990, 50)
     * computes 1000040 and returns 1000000.
     */
    public static int add(int current, int delta) {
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
     * Both bounds are exclusive: 50 gives NEUTRAL, 51 gives RIGHTEOUS, -50 gives NEUTRAL and -51
     * gives EVIL.
     */
    public static Path pathFor(int value) {
        if (value > NEUTRAL_MAX) {
            return Path.RIGHTEOUS;
        }
        if (value < NEUTRAL_MIN) {
            return Path.EVIL;
        }
        return Path.NEUTRAL;
    }

    public static boolean isRighteous(int value) {
        return pathFor(value) == Path.RIGHTEOUS;
    }

    public static boolean isEvil(int value) {
        return pathFor(value) == Path.EVIL;
    }

    /**
     * Only righteous against evil counts. A neutral score on either side, or two scores on the
     * same path, is never opposed.
     */
    public static boolean areOpposed(int first, int second) {
        Path firstPath = pathFor(first);
        Path secondPath = pathFor(second);
        return (firstPath == Path.RIGHTEOUS && secondPath == Path.EVIL)
                || (firstPath == Path.EVIL && secondPath == Path.RIGHTEOUS);
    }

    /**
     * The path name and the raw value are passed as arguments in the same order as
     * fullLineComponent; only the key differs.
     */
    public static Component valueComponent(int value) {
        return Component.m_237110_("screen.teldavo_cultivation.morality.value",
                pathFor(value).displayName(), value);
    }

    public static Component fullLineComponent(int value) {
        return Component.m_237110_("screen.teldavo_cultivation.morality.line",
                pathFor(value).displayName(), value);
    }

    /**
     * 天劫伤害倍率：道德值非负时为 1.0，每点负值使倍率增加 0.001，最高 1000 倍。
     */
    public static float tribulationDamageMultiplier(int morality) {
        if (morality >= 0) {
            return 1F;
        }
        // Negating as a long keeps Integer.MIN_VALUE from staying negative. For example, -500
        // gives 1 + 500 × 0.001 = 1.5, and the cap of 1000 is reached at -999000.
        long penalty = -(long) morality;
        double multiplier = 1D + (double) penalty * 0.001D;
        return (float) Math.min(1000D, multiplier);
    }

    public static float applyTribulationDamageMultiplier(int morality, float baseDamage) {
        return baseDamage * tribulationDamageMultiplier(morality);
    }

    /**
     * A null player and a player without the capability both give 0, which pathFor treats as
     * neutral.
     */
    public static int playerMorality(Player player) {
        if (player == null) {
            return 0;
        }
        return CultivationCapability.get(player)
                .map(CultivationData::getMorality)
                .orElse(0);
    }

    /**
     * Targets that are neither cultivators nor players are never opposed.
     */
    public static boolean areOpposedCultivators(WanderingCultivatorEntity npc, LivingEntity target) {
        if (npc == null || target == null) {
            return false;
        }
        int npcMorality = npc.getMorality();
        if (target instanceof WanderingCultivatorEntity cultivator) {
            return areOpposed(npcMorality, cultivator.getMorality());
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
     * A null alignment falls back to righteous, which the one-argument overload also uses; the
     * actual range comes from the alignment itself.
     */
    public static int randomSectNpcMorality(SectAlignment alignment, RandomSource random) {
        SectAlignment safeAlignment = alignment == null ? SectAlignment.RIGHTEOUS : alignment;
        return safeAlignment.randomMorality(random);
    }

    /**
     * A null random is replaced by a fresh source. The first draw picks one of three branches. If
     * each draw lies below its bound, righteous gives 51 to 500, neutral gives -50 to 50 (a span
     * of 101), and evil gives -51 to -500. The ±1 offsets keep the outer ranges just past the
     * neutral bounds.
     */
    public static int randomWanderingNpcMorality(RandomSource random) {
        RandomSource safeRandom = random == null ? RandomSource.m_216327_() : random;
        int path = safeRandom.m_188503_(3);
        if (path == 0) {
            return NEUTRAL_MAX + 1 + safeRandom.m_188503_(450);
        }
        if (path == 1) {
            return NEUTRAL_MIN + safeRandom.m_188503_((NEUTRAL_MAX - NEUTRAL_MIN) + 1);
        }
        return NEUTRAL_MIN - 1 - safeRandom.m_188503_(450);
    }
}
