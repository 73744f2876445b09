// Stand-in for Minecraft's CubeListBuilder: collects box definitions (origin, size, texture offset, mirror) as plain data.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

public class CubeListBuilder {
    /** One box as given: origin, size, growth, texture offset and mirror flag. */
    static final class CubeDef {
        final float x, y, z, width, height, depth;
        final CubeDeformation grow;
        final int texU, texV;
        final boolean mirror;
        final float uScale, vScale;

        CubeDef(float x, float y, float z, float width, float height, float depth, CubeDeformation grow,
                int texU, int texV, boolean mirror, float uScale, float vScale) {
            this.uScale = uScale;
            this.vScale = vScale;
            this.x = x;
            this.y = y;
            this.z = z;
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.grow = grow;
            this.texU = texU;
            this.texV = texV;
            this.mirror = mirror;
        }
    }

    final List<CubeDef> cubes = new ArrayList<>();
    private int texU;
    private int texV;
    private boolean mirror;

    /** create: an empty builder. */
    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    /** texOffs: texture offset for the boxes added after it. */
    public CubeListBuilder m_171514_(int u, int v) {
        this.texU = u;
        this.texV = v;
        return this;
    }

    /** mirror: whether the boxes added after it mirror their texture. */
    public CubeListBuilder m_171555_(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    /** addBox: origin and size. */
    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        return m_171488_(x, y, z, width, height, depth, new CubeDeformation(0.0F));
    }

    /** addBox: origin, size and growth. */
    public CubeListBuilder m_171488_(float x, float y, float z, float width, float height, float depth,
                                     CubeDeformation grow) {
        return m_171496_(x, y, z, width, height, depth, grow, 1.0F, 1.0F);
    }

    /** addBox: origin, size, growth and texture scale (the texture is treated as size * scale, so its texels are finer or coarser). */
    public CubeListBuilder m_171496_(float x, float y, float z, float width, float height, float depth,
                                     CubeDeformation grow, float uScale, float vScale) {
        cubes.add(new CubeDef(x, y, z, width, height, depth, grow, texU, texV, mirror, uScale, vScale));
        return this;
    }
}
