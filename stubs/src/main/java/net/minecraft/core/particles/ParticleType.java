// Stand-in for Minecraft's ParticleType: one registered kind of particle.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    private final boolean overrideLimiter;

    protected ParticleType(boolean overrideLimiter) {
        this.overrideLimiter = overrideLimiter;
    }

    /** Whether the particles are always shown, even past the client's particle limit. */
    public boolean overridesLimiter() {
        return overrideLimiter;
    }
}
