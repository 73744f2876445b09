// Stand-in for Minecraft's LevelRenderer: the world renderer; its light helper returns packed light.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

public class LevelRenderer {
    /** getLightColor: packed block/sky light at a position (full light here: no lighting engine) */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.m_109885_(15, 15);
    }
}
