/*
 * Fixed template-local positions of the cavern's key blocks, turned into world positions through
 * the placement transform.
 */
package com.teldavo.cultivation.worldgen.rogue;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Template-local coordinates inside xuanyuan_cavern_v2.
 */
public final class XuanyuanLayout {
    public static final BlockPos PLATE = new BlockPos(32, 6, 29);
    /**
     * The four flags sit six blocks from the plate along ±Z and ±X, all at the plate's height.
     */
    public static final List<BlockPos> FLAGS = List.of(
            new BlockPos(32, 6, 23), new BlockPos(32, 6, 35),
            new BlockPos(26, 6, 29), new BlockPos(38, 6, 29));
    public static final BlockPos SPIRIT_VEIN_CORE = new BlockPos(35, 6, 25);
    public static final BlockPos CUSHION = new BlockPos(34, 5, 43);

    private XuanyuanLayout() {
    }
}
