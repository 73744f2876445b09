// Stand-in for Touhou Little Maid's MaidConfig: the maid settings the project reads.
package com.github.tartaricacid.touhoulittlemaid.config.subconfig;

import net.minecraftforge.common.ForgeConfigSpec;

public final class MaidConfig {
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /** Whether owners may change their maid's model. */
    public static final ForgeConfigSpec.BooleanValue MAID_CHANGE_MODEL = BUILDER.define("maid_change_model", true);

    private MaidConfig() {
    }
}
