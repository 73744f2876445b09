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

    /** Host use: the render type of each block that has one set. */
    public static Map<Block, RenderType> renderLayers() {
        return TYPES;
    }
}
