// Stand-in for Minecraft's ParticleTypes: the vanilla particle types (SRG field names as the mod uses them).
package net.minecraft.core.particles;

public class ParticleTypes {
    /** SMOKE */
    public static final SimpleParticleType f_123777_ = new SimpleParticleType(false);
    /** CLOUD */
    public static final SimpleParticleType f_123796_ = new SimpleParticleType(false);

    /** BLOCK: block-break fragments of a block state. */
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>(false) {
    };

    public static final SimpleParticleType f_175821_ = new SimpleParticleType(false);

    public static final SimpleParticleType f_123810_ = new SimpleParticleType(false);

    public static final SimpleParticleType f_123759_ = new SimpleParticleType(false);

    public static final SimpleParticleType f_123769_ = new SimpleParticleType(false);

    /** a glowing spark particle (MossSeedClientEffects' sprout sparkle) */
    public static final SimpleParticleType f_123748_ = new SimpleParticleType(false);
    /** an electric spark particle (lightning arcs) */
    public static final SimpleParticleType f_175830_ = new SimpleParticleType(false);

    /** an ambient particle (InnerWorldAmbientHandler's drifting motes) */
    public static final SimpleParticleType f_123789_ = new SimpleParticleType(false);

    /** a plain particle the mod shows at lightning-struck wood and around binding vines */
    public static final SimpleParticleType f_123762_ = new SimpleParticleType(false);
}
