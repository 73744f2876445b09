// Stand-in for Minecraft's CubeDeformation: how far a cube grows past its box on each axis.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    /** NONE: no growth. */
    public static final CubeDeformation f_171458_ = new CubeDeformation(0.0F);

    final float growX;
    final float growY;
    final float growZ;

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }

    public CubeDeformation(float growX, float growY, float growZ) {
        this.growX = growX;
        this.growY = growY;
        this.growZ = growZ;
    }

    /** extend: this deformation grown by the amount on every axis. */
    public CubeDeformation m_171469_(float grow) {
        return new CubeDeformation(growX + grow, growY + grow, growZ + grow);
    }
}
