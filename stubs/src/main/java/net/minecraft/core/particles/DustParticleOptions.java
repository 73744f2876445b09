// Stand-in for Minecraft's DustParticleOptions: a coloured dust particle (RGB 0..1 and a size).
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false) {
    };

    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> m_6012_() {
        return DUST;
    }

    /** getColor: red, green and blue in 0..1 */
    public Vector3f m_252837_() {
        return color;
    }

    /** getScale */
    public float m_175813_() {
        return scale;
    }
}
