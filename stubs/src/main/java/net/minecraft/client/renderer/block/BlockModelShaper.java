// Stand-in for Minecraft's BlockModelShaper: the model and particle sprite of each block state; no models are loaded, so every state gets the missing sprite.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    private final TextureAtlasSprite missing =
            new TextureAtlasSprite(TextureAtlas.f_118259_, new ResourceLocation("minecraft", "missingno"));

    /** getParticleIcon(state) */
    public TextureAtlasSprite m_110882_(BlockState state) {
        return missing;
    }
}
