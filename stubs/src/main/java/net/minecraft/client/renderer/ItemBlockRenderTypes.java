// Stand-in for Minecraft's ItemBlockRenderTypes: which render type each block is drawn in.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;

public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> TYPES = new HashMap<>();

    /** Forge setRenderLayer(block, type) */
    public static void setRenderLayer(Block block, RenderType type) {
        TYPES.put(block, type);
    }
}
