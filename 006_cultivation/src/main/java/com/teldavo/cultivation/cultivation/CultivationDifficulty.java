/*
 * Defines the four difficulty settings, each with an id used for lookup and translation keys, a
 * chance offset and two float multipliers, and applies them to breakthrough chances.
 */
package com.teldavo.cultivation.cultivation;

import net.minecraft.network.chat.Component;

public enum CultivationDifficulty {
    EASY("easy", 0, 0.5F, 0.25F),
    NORMAL("normal", 15, 1.0F, 0.5F),
    HARD("hard", 0, 1.0F, 1.0F),
    INFERNO("inferno", -15, 1.0F, 1.5F);

    private final String id;
    private final int chanceOffset;
    private final float incomingMultiplier;
    private final float tribulationMultiplier;

    CultivationDifficulty(String id, int chanceOffset, float incomingMultiplier, float tribulationMultiplier) {
        this.id = id;
        this.chanceOffset = chanceOffset;
        this.incomingMultiplier = incomingMultiplier;
        this.tribulationMultiplier = tribulationMultiplier;
    }

    public String id() { return id; }
    public Component label() { return Component.m_237115_("difficulty.teldavo_cultivation." + id); }
    public Component description() {
        return Component.m_237115_("difficulty.teldavo_cultivation." + id + ".description");
    }
    /**
     * Points per pill or failure: NORMAL 10, HARD 5, INFERNO 1, EASY 0.
     */
    public int bonusPerStep() { return this == NORMAL ? 10 : this == INFERNO ? 1 : this == EASY ? 0 : 5; }
    public int chanceCap() { return this == EASY ? 100 : 95; }

    /** Normal mode receives a 15-point advantage and Inferno a 15-point disadvantage. */
    public double chance(double raw) {
        return Math.max(0, displayChance(raw));
    }

    public double displayChance(double raw) {
        // EASY ignores raw. The others add the offset and cap at 95, so NORMAL with raw 85 shows
        // 95, and INFERNO with raw 10 shows -5, which chance() turns into 0.
        return this == EASY ? 100 : Math.min(95, raw + chanceOffset);
    }

    /**
     * True selects the fourth constructor argument, false the third.
     */
    public float incomingMultiplier(boolean tribulation) {
        return tribulation ? tribulationMultiplier : incomingMultiplier;
    }

    public static CultivationDifficulty byId(String id) {
        for (var difficulty : values()) if (difficulty.id.equals(id)) return difficulty;
        // Unknown ids fall back to HARD; valid() lets callers tell them apart.
        return HARD;
    }

    public static boolean valid(String id) {
        for (var difficulty : values()) if (difficulty.id.equals(id)) return true;
        return false;
    }
}
