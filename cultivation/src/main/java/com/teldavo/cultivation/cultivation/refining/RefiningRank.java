package com.teldavo.cultivation.cultivation.refining;

import com.teldavo.cultivation.cultivation.ItemTier;
import java.util.Arrays;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * Refining (artifact forging) rank. Each rank gives the percentage chances of failure and of the
 * five {@link ItemTier}s (columns: failure, LOW, MID, HIGH, SUPREME, IMMORTAL; each row sums to
 * 100), like the alchemy rank does for pills. Apprentice to rank 2 keep the original rows, the
 * higher ranks never exceed the original top-tier odds (rank 9 6% immortal, immortal rank 30%).
 * Each rank needs four times the original XP (400 up to 256,000). The ordinal is what
 * CultivationData stores.
 */
public enum RefiningRank {
    APPRENTICE("apprentice", ChatFormatting.GRAY, 400, new int[] {80, 10, 4, 3, 2, 1}),
    RANK_1("rank_1", ChatFormatting.WHITE, 1000, new int[] {60, 25, 8, 4, 2, 1}),
    RANK_2("rank_2", ChatFormatting.WHITE, 2000, new int[] {45, 35, 12, 5, 2, 1}),
    RANK_3("rank_3", ChatFormatting.AQUA, 4000, new int[] {30, 40, 18, 8, 3, 1}),
    RANK_4("rank_4", ChatFormatting.AQUA, 8000, new int[] {20, 35, 28, 12, 4, 1}),
    RANK_5("rank_5", ChatFormatting.GREEN, 16000, new int[] {12, 25, 35, 20, 6, 2}),
    RANK_6("rank_6", ChatFormatting.GREEN, 32000, new int[] {8, 15, 35, 30, 10, 2}),
    RANK_7("rank_7", ChatFormatting.LIGHT_PURPLE, 64000, new int[] {5, 8, 25, 40, 18, 4}),
    RANK_8("rank_8", ChatFormatting.LIGHT_PURPLE, 128000, new int[] {3, 5, 15, 40, 30, 7}),
    /** Rebalanced: the immortal-item chance is held at 6%. */
    RANK_9("rank_9", ChatFormatting.GOLD, 256000, new int[] {2, 3, 8, 36, 45, 6}),
    /** The last rank: its XP goal is never reached and next() returns itself; 30% immortal items. */
    IMMORTAL("immortal", ChatFormatting.RED, Integer.MAX_VALUE, new int[] {1, 2, 3, 4, 60, 30});

    private final String id;
    private final ChatFormatting color;
    private final int xpToNext;
    private final int[] probabilities;

    RefiningRank(String id, ChatFormatting color, int xpToNext, int[] probabilities) {
        if (probabilities.length != ItemTier.values().length + 1
                || Arrays.stream(probabilities).anyMatch(value -> value < 0)
                || Arrays.stream(probabilities).sum() != 100) {
            throw new IllegalArgumentException("Refining probability rows must hold failure plus one value per tier, summing to 100");
        }
        this.id = id;
        this.color = color;
        this.xpToNext = xpToNext;
        this.probabilities = probabilities.clone();
    }

    public String id() {
        return id;
    }

    public ChatFormatting color() {
        return color;
    }

    public int xpToNext() {
        return xpToNext;
    }

    /** Percentages: index 0 failure, index ordinal + 1 for each ItemTier. A copy. */
    public int[] probabilities() {
        return probabilities.clone();
    }

    /** The highest tier this rank can make from a capped recipe: one tier up every second rank (rank 2 MID ... rank 8 IMMORTAL; chosen). */
    public ItemTier maxResultTier() {
        return ItemTier.values()[Math.min(ItemTier.values().length - 1, ordinal() / 2)];
    }

    public Component displayName() {
        return Component.m_237115_("refining_rank.teldavo_cultivation." + id);
    }

    public boolean isMax() {
        return this == IMMORTAL;
    }

    public RefiningRank next() {
        RefiningRank[] vals = values();
        return ordinal() + 1 < vals.length ? vals[ordinal() + 1] : this;
    }

    /** Rolls this rank's row; null means failure. */
    public ItemTier rollItemResult(RandomSource rng) {
        int roll = rng.m_188503_(100);
        int cum = 0;
        for (int i = 0; i < probabilities.length; i++) {
            cum += probabilities[i];
            if (roll < cum) {
                return i == 0 ? null : ItemTier.values()[i - 1];
            }
        }
        return null;
    }

    /**
     * Rolls this rank's row, then raises a successful result one tier with {@code tierUpChance}
     * (clamped to 0..1; NaN or infinite counts as 0). Null means failure.
     */
    public ItemTier rollItemResult(RandomSource rng, double tierUpChance) {
        ItemTier raw = rollItemResult(rng);
        double chance = Double.isFinite(tierUpChance) ? Math.max(0.0D, Math.min(1.0D, tierUpChance)) : 0.0D;
        if (raw != null && chance > 0.0D && rng.m_188500_() < chance) {
            return upgradeItemTier(raw);
        }
        return raw;
    }

    /** Rolls this rank's row for the player: its own random, raised a tier with its techniques' refining tier-up chance. Null means failure. */
    public ItemTier rollItemResult(net.minecraft.server.level.ServerPlayer player) {
        return rollItemResult(player.m_217043_(), com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper.refiningTierUpChance(player));
    }

    /** The next tier up; IMMORTAL stays IMMORTAL and a failure (null) stays a failure. */
    public static ItemTier upgradeItemTier(ItemTier tier) {
        if (tier == null) return null;
        ItemTier[] all = ItemTier.values();
        return tier.ordinal() + 1 < all.length ? all[tier.ordinal() + 1] : tier;
    }

    public static int xpGainFor(ItemTier tier) {
        return switch (tier) {
            case LOW -> 5;
            case MID -> 15;
            case HIGH -> 50;
            case SUPREME -> 150;
            case IMMORTAL -> 500;
        };
    }

    public static int xpGainForFailure() {
        return 2;
    }

    /** The rank with this id; APPRENTICE for null or unknown ids. */
    public static RefiningRank byId(String id) {
        for (RefiningRank r : values()) {
            if (r.id.equals(id)) return r;
        }
        return APPRENTICE;
    }
}
