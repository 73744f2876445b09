// Stand-in for Minecraft's SpriteSet: the frames of a particle's texture animation.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    /** get(age, lifetime): the frame for that point of the particle's life */
    TextureAtlasSprite m_5819_(int age, int lifetime);

    /** get(random): any one frame */
    TextureAtlasSprite m_213979_(RandomSource random);
}
