package com.teldavo.cultivation.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Matches a placed block against a structure's expected block, letting weathered and waxed
 * variants stand in for each other: "waxed_", "exposed_", "weathered_" and "oxidized_" prefixes
 * of the registry path are ignored, so an oxidized or waxed cut copper block fills a cut copper
 * cell, and a weathered or waxed copper block fills a copper block cell. Other blocks must match
 * exactly.
 */
public final class BlockVariantMatcher {
    private static final String[] VARIANT_PREFIXES = {"waxed_", "exposed_", "weathered_", "oxidized_"};

    private BlockVariantMatcher() {
    }

    public static boolean matches(BlockState state, Block expected) {
        if (state == null || expected == null) return false;
        Block placed = state.m_60734_();
        if (placed == expected) return true;
        ResourceLocation placedId = ForgeRegistries.BLOCKS.getKey(placed);
        ResourceLocation expectedId = ForgeRegistries.BLOCKS.getKey(expected);
        if (placedId == null || expectedId == null) return false;
        return placedId.m_135827_().equals(expectedId.m_135827_())
                && base(placedId.m_135815_()).equals(base(expectedId.m_135815_()));
    }

    /**
     * The registry path with its weathering and wax prefixes removed; "copper_block" reads as
     * "copper", the name its weathered forms share.
     */
    static String base(String path) {
        String out = path;
        boolean stripped = true;
        while (stripped) {
            stripped = false;
            for (String prefix : VARIANT_PREFIXES) {
                if (out.startsWith(prefix)) {
                    out = out.substring(prefix.length());
                    stripped = true;
                }
            }
        }
        return out.equals("copper_block") ? "copper" : out;
    }
}
