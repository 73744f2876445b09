/*
 * Declares the task-board bounty config: a success chance from 0 to 1, and minimum and maximum
 * away times in ticks, each from 20 to 2,400,000.
 */
package com.teldavo.cultivation.cultivation.sect;

import net.minecraftforge.common.ForgeConfigSpec;

/** Tunable task-board bounty settings. */
public final class SectTaskBoardRules {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.DoubleValue SUCCESS;
    public static final ForgeConfigSpec.IntValue MIN_TICKS;
    public static final ForgeConfigSpec.IntValue MAX_TICKS;
    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        SUCCESS = b.comment("Success probability for a task-board bounty expedition; rolled and saved once at departure.")
                .defineInRange("successChance", 0.65, 0.0, 1.0);
        MIN_TICKS = b.comment("Minimum away duration in server ticks (12000 = half a Minecraft day).")
                .defineInRange("minimumAwayTicks", 12000, 20, 2_400_000);
        MAX_TICKS = b.comment("Maximum away duration; clamped to at least minimumAwayTicks.")
                .defineInRange("maximumAwayTicks", 24000, 20, 2_400_000);
        // Built after every define call, so all three values belong to SPEC.
        SPEC = b.build();
    }
    private SectTaskBoardRules() {}
}
