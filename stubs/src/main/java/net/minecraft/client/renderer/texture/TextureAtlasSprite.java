// Stand-in for Minecraft's TextureAtlasSprite: a named sprite in an atlas, covering the whole sheet here (uv 0..1).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name) {
        this.atlasLocation = atlasLocation;
        this.name = name;
    }

    /** getU0 */
    public float m_118409_() {
        return 0.0F;
    }

    /** getU1 */
    public float m_118410_() {
        return 1.0F;
    }

    /** getV0 */
    public float m_118411_() {
        return 0.0F;
    }

    /** getV1 */
    public float m_118412_() {
        return 1.0F;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{name='" + name + "'}";
    }

    /** getU(offset): u at an offset of 0..16 across the sprite */
    public float m_118367_(double offset) {
        return m_118409_() + (m_118410_() - m_118409_()) * (float) offset / 16.0F;
    }

    /** getV(offset): v at an offset of 0..16 down the sprite */
    public float m_118393_(double offset) {
        return m_118411_() + (m_118412_() - m_118411_()) * (float) offset / 16.0F;
    }

    /** wrap: a consumer for this sprite's uvs (the stand-in passes uvs through) */
    public com.mojang.blaze3d.vertex.VertexConsumer m_118381_(com.mojang.blaze3d.vertex.VertexConsumer consumer) {
        return consumer;
    }

    private final SpriteContents contents = new SpriteContents(16, 16);

    /** contents: the sprite's pixels */
    public SpriteContents m_245424_() {
        return contents;
    }
}
