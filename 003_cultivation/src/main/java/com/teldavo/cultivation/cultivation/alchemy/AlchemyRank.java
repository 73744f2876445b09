/*
 * Defines the ordered ladder of alchemy ranks, each with a display colour, an experience threshold
 * and a six-entry percent row covering failure and the pill tiers. rollPillResult draws one pill
 * from that row, next walks the ladder up to IMMORTAL, and the static xp methods price each
 * outcome for AlchemyBatchResult. byId maps stored ids back to ranks.
 */
package com.teldavo.cultivation.cultivation.alchemy;

import java.util.Arrays;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

/**
 * 炼丹等级：每级给出失败及五个丹药品阶的百分比概率（合计 100）。
 */
public enum AlchemyRank {
    APPRENTICE("apprentice", ChatFormatting.GRAY, 400, new int[] {88, 11, 1, 0, 0, 0}),
    RANK_1("rank_1", ChatFormatting.WHITE, 1000, new int[] {75, 22, 3, 0, 0, 0}),
    RANK_2("rank_2", ChatFormatting.WHITE, 2000, new int[] {62, 29, 8, 1, 0, 0}),
    RANK_3("rank_3", ChatFormatting.AQUA, 4000, new int[] {50, 34, 14, 2, 0, 0}),
    RANK_4("rank_4", ChatFormatting.AQUA, 8000, new int[] {38, 35, 22, 5, 0, 0}),
    RANK_5("rank_5", ChatFormatting.GREEN, 16000, new int[] {30, 30, 28, 11, 1, 0}),
    RANK_6("rank_6", ChatFormatting.GREEN, 32000, new int[] {22, 25, 31, 19, 3, 0}),
    RANK_7("rank_7", ChatFormatting.LIGHT_PURPLE, 64000, new int[] {16, 19, 29, 29, 7, 0}),
    RANK_8("rank_8", ChatFormatting.LIGHT_PURPLE, 128000, new int[] {11, 13, 22, 36, 17, 1}),
    RANK_9("rank_9", ChatFormatting.GOLD, 256000, new int[] {8, 10, 16, 40, 24, 2}),
    /**
     * IMMORTAL is last, so next() returns it unchanged, and its Integer.MAX_VALUE threshold leaves
     * no further rank to reach.
     */
    IMMORTAL("immortal", ChatFormatting.RED, Integer.MAX_VALUE, new int[] {5, 7, 14, 44, 26, 4});

    private final String id;
    private final ChatFormatting color;
    private final int xpToNext;
    private final int[] probabilities;

    AlchemyRank(String id, ChatFormatting color, int xpToNext, int[] probabilities) {
        // A bad row throws while the enum initialises, so the class cannot load with a row that is
        // negative or does not sum to 100.
        if (probabilities.length != 6
                || Arrays.stream(probabilities).anyMatch(value -> value < 0)
                || Arrays.stream(probabilities).sum() != 100) {
            throw new IllegalArgumentException("Alchemy probability rows must contain six non-negative values summing to 100");
        }
        this.id = id;
        this.color = color;
        this.xpToNext = xpToNext;
        // The row is cloned here and again in probabilities(), so no caller can change a rank's
        // odds.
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

    public int[] probabilities() {
        return probabilities.clone();
    }

    public Component displayName() {
        return Component.m_237115_("alchemy_rank.teldavo_cultivation." + id);
    }

    public boolean isMax() {
        return this == IMMORTAL;
    }

    public AlchemyRank next() {
        AlchemyRank[] vals = AlchemyRank.values();
        int idx = this.ordinal();
        return idx + 1 < vals.length ? vals[idx + 1] : this;
    }

    /** 返回 null 表示失败（概率行的第一项）。 */
    public PillTier rollPillResult(RandomSource rng) {
        int roll = rng.m_188503_(100);
        int cum = 0;
        // Walks running totals against a roll drawn with bound 100: for RANK_2 {62, 29, 8, 1, 0,
        // 0}, a roll of 70 passes 62, falls under 91 at slot 1 and returns the first PillTier,
        // while rolls 0 to 61 fail.
        for (int i = 0; i < probabilities.length; i++) {
            cum += probabilities[i];
            if (roll < cum) {
                if (i == 0) return null;
                return PillTier.values()[i - 1];
            }
        }
        // Fallback for a roll that is not below the row total; it counts as a failure.
        return null;
    }

    public static int xpGainFor(PillTier tier) {
        // The switch covers every PillTier without a default, so adding a tier requires a case
        // here.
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

    public static AlchemyRank byId(String id) {
        for (AlchemyRank r : AlchemyRank.values()) {
            if (r.id.equals(id)) return r;
        }
        // Unknown ids fall back to APPRENTICE, and so does null, because equals then returns
        // false.
        return APPRENTICE;
    }
}
