/*
 * Defines four cultivation difficulties. Each has a string id, a flat chance offset and incoming
 * multipliers for ordinary and tribulation cases. BreakthroughChance reads its bonus step, offset
 * and cap.
 */
package com.teldavo.cultivation.cultivation;

import net.minecraft.network.chat.Component;

public enum CultivationDifficulty {
    EASY("easy", 0, 0.50F, 0.25F),
    NORMAL("normal", 15, 1.0F, 0.5F),
    HARD("hard", 0, 1.0F, 1.0F),
    INFERNO("inferno", -15, 1.0F, 1.5F);

    private final String id;
    /**
     * Added to the raw chance before clamping: +15 on NORMAL and -15 on INFERNO.
     */
    private final int chanceOffset;
    private final float incomingMultiplier;
    private final float tribulationMultiplier;

    CultivationDifficulty(String id, int chanceOffset, float incomingMultiplier,
                          float tribulationMultiplier) {
        this.id = id;
        this.chanceOffset = chanceOffset;
        this.incomingMultiplier = incomingMultiplier;
        this.tribulationMultiplier = tribulationMultiplier;
    }

    public String id() { return id; }
    public Component label() {
        return Component.m_237115_("difficulty.teldavo_cultivation." + id);
    }
    public Component description() {
        return Component.m_237115_("difficulty.teldavo_cultivation." + id + ".description");
    }
    /**
     * Points added per pill or per failure: 10 on NORMAL, 5 on HARD, 1 on INFERNO and 0 on EASY.
     */
    public int bonusPerStep() {
        return this == NORMAL ? 10 : this == INFERNO ? 1 : this == EASY ? 0 : 5;
    }
    public int chanceCap() { return this == EASY ? 100 : 95; }
    /**
     * EASY ignores raw. Others add the offset and clamp to the range 0 to 95, so raw 10 on INFERNO
     * gives -5, which clamps to 0.
     */
    public double chance(double raw) {
        return this == EASY ? 100.0 : Math.max(0.0, Math.min(95.0, raw + chanceOffset));
    }
    public float incomingMultiplier(boolean tribulation) {
        return tribulation ? tribulationMultiplier : incomingMultiplier;
    }
    /**
     * Unknown ids, null included, fall back to HARD; valid tells a real match apart.
     */
    public static CultivationDifficulty byId(String id) {
        for (CultivationDifficulty difficulty : values()) if (difficulty.id.equals(id)) return difficulty;
        return HARD;
    }
    public static boolean valid(String id) {
        for (CultivationDifficulty difficulty : values()) if (difficulty.id.equals(id)) return true;
        return false;
    }
}
