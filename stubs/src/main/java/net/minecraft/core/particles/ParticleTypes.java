// Stand-in for Minecraft's ParticleTypes: the vanilla particle types (SRG field names as the mod uses them).
package net.minecraft.core.particles;

public class ParticleTypes {
    /** SMOKE */
    public static final SimpleParticleType f_123777_ = new SimpleParticleType(false);
    /** CLOUD */
    public static final SimpleParticleType f_123796_ = new SimpleParticleType(false);
}
