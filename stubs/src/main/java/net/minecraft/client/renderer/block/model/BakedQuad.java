// Stand-in for Minecraft's BakedQuad: one baked face of a block model (packed vertex data, face, sprite).
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    private final int[] vertices;
    private final int tintIndex;
    private final Direction direction;
    private final TextureAtlasSprite sprite;
    private final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
    }

    /** getVertices: packed vertex data, four vertices */
    public int[] m_111303_() {
        return vertices;
    }

    /** getDirection: the face */
    public Direction m_111306_() {
        return direction;
    }

    /** getSprite */
    public TextureAtlasSprite m_173410_() {
        return sprite;
    }

    /** the same face, sprite, tint and shading with other vertex data */
    public BakedQuad withVertices(int[] vertices) {
        return new BakedQuad(vertices, tintIndex, direction, sprite, shade);
    }
}
