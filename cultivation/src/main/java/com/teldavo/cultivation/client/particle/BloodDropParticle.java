/*
 * Defines a dark red drop particle and the provider that creates it from a shared sprite set. The
 * constructor keeps the spawn motion exactly and sets full gravity, light drag and a life of 20 to
 * 29 ticks. Each tick, after the parent moves and ages the drop, alpha stays full for three
 * quarters of its life, then ramps to zero, and the sprite is re-picked by age.
 */
package com.teldavo.cultivation.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A drop of blood from bleeding: dark red, it falls under gravity and fades at the end of its life.
 */
public class BloodDropParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float startSize;

    protected BloodDropParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                 SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        // Overwrites the motion set by the parent constructor, so the drop starts with exactly the
        // spawn velocity.
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.sprites = sprites;
        this.f_107226_ = 1.0F;
        this.f_172258_ = 0.98F;
        this.f_107663_ = 0.06F;
        // nextFloat is in [0, 1), so the cast adds 0 to 9 ticks.
        this.f_107225_ = 20 + (int) (f_107223_.m_188501_() * 10);
        this.f_107227_ = 0.55F;
        this.f_107228_ = 0.02F;
        this.f_107229_ = 0.04F;
        this.startSize = f_107663_;
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Stops once the parent tick has removed the particle, so no alpha or sprite is set after
        // its life ends.
        if (!m_107276_()) return;
        float life = (float) f_107224_ / f_107225_;
        // At life 0.75 both branches give 1.0, so the fade has no jump; at 0.9 the alpha is 0.4.
        f_107230_ = life < 0.75F ? 1.0F : (1.0F - life) * 4.0F;
        m_108339_(sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xd, double yd, double zd) {
            return new BloodDropParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
