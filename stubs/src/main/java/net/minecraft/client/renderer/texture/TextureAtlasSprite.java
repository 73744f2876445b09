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
}
