/*
 * Defines the alchemy skill ranks in order, each with a display colour, the experience needed to
 * advance and a six-column percentage row. Column 0 is the chance of a failed brew and columns 1
 * to 5 are the chances of each pill tier. rollPillResult draws a roll against the row, and the
 * static helpers give the experience a brew earns.
 */
package com.teldavo.cultivation.cultivation.alchemy;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

public enum AlchemyRank {
    APPRENTICE("apprentice", ChatFormatting.GRAY,     100,    new int[]{88, 11, 1, 0, 0, 0}),
    RANK_1("rank_1",         ChatFormatting.WHITE,     250,    new int[]{75, 22, 3, 0, 0, 0}),
    RANK_2("rank_2",         ChatFormatting.WHITE,     500,    new int[]{62, 29, 8, 1, 0, 0}),
    RANK_3("rank_3",         ChatFormatting.AQUA,    1_000,    new int[]{48, 34, 15, 3, 0, 0}),
    RANK_4("rank_4",         ChatFormatting.AQUA,    2_000,    new int[]{36, 34, 23, 6, 1, 0}),
    RANK_5("rank_5",         ChatFormatting.GREEN,   4_000,    new int[]{27, 29, 29, 13, 2, 0}),
    RANK_6("rank_6",         ChatFormatting.GREEN,   8_000,    new int[]{19, 22, 31, 23, 5, 0}),
    RANK_7("rank_7",         ChatFormatting.LIGHT_PURPLE, 16_000, new int[]{13, 15, 27, 34, 10, 1}),
    RANK_8("rank_8",         ChatFormatting.LIGHT_PURPLE, 32_000, new int[]{8, 9, 18, 39, 23, 3}),
    RANK_9("rank_9",         ChatFormatting.GOLD,     64_000,    new int[]{5, 6, 12, 42, 30, 5}),
    /**
     * The last rank uses Integer.MAX_VALUE as its threshold, and next() returns IMMORTAL itself.
     */
    IMMORTAL("immortal",      ChatFormatting.RED,    Integer.MAX_VALUE, new int[]{2, 3, 10, 47, 25,  13});

    private final String id;
    private final ChatFormatting color;
    private final int xpToNext;
    private final int[] probabilities;

    AlchemyRank(String id, ChatFormatting color, int xpToNext, int[] probabilities) {
        // Runs while the enum initialises, so any bad row fails class loading instead of skewing
        // rolls later.
        if (probabilities.length != 6 || Arrays.stream(probabilities).anyMatch(value -> value < 0) || Arrays.stream(probabilities).sum() != 100) {
            throw new IllegalArgumentException("Alchemy probability rows must contain six non-negative values summing to 100");
        }
        this.id = id;
        this.color = color;
        this.xpToNext = xpToNext;
        this.probabilities = probabilities.clone();
    }

    public String id() { return id; }
    public ChatFormatting color() { return color; }
    public int xpToNext() { return xpToNext; }
    /**
     * Returns a copy, so callers cannot change the shared table.
     */
    public int[] probabilities() { return probabilities.clone(); }

    public Component displayName() {
        return Component.m_237115_("alchemy_rank.teldavo_cultivation." + id);
    }

    public boolean isMax() {
        return this == IMMORTAL;
    }

    public AlchemyRank next() {
        AlchemyRank[] vals = values();
        int idx = ordinal();
        // The last rank maps to itself rather than wrapping or throwing.
        return idx + 1 < vals.length ? vals[idx + 1] : this;
    }

    public PillTier rollPillResult(RandomSource rng) {
        int roll = rng.m_188503_(100);
        // Walks the running totals, and the first column whose total exceeds the roll wins. For
        // APPRENTICE, a roll of 88 gives 88 (not above it), then 99, so column 1, the first
        // PillTier.
        int cum = 0;
        for (int i = 0; i < probabilities.length; i++) {
            cum += probabilities[i];
            if (roll < cum) {
                // The first column is the chance of a failed brew
                if (i == 0) {
                    return null;
                }
                return PillTier.values()[i - 1];
            }
        }

        // This is reached only when the roll is not below the row total of 100, and it counts as a
        // failure.
        return null;
    }

    public static int xpGainFor(PillTier tier) {
        // A failed brew yields a null tier, which this switch would reject with a
        // NullPointerException, so failures use xpGainForFailure instead.
        return switch (tier) {
            case LOW      -> 5;
            case MID      -> 15;
            case HIGH     -> 50;
            case SUPREME  -> 150;
            case IMMORTAL -> 500;
        };
    }

    public static int xpGainForFailure() {
        return 2;
    }

    public static AlchemyRank byId(String id) {
        for (AlchemyRank r : values()) {
            if (r.id.equals(id)) return r;
        }

        // An unknown or null id falls back to the lowest rank.
        return APPRENTICE;
    }
}
