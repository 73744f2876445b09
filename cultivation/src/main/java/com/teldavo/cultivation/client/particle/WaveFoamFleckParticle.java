/*
 * Defines a near-white foam fleck particle and its provider. The constructor keeps the spawn
 * motion exactly and applies 0.6 gravity and light drag. It picks a random size of 0.05 to 0.10
 * and a life of 12 to 21 ticks. Each tick, after the parent moves and ages the fleck, alpha falls
 * linearly from 1 to 0 over that life and the sprite is re-picked by age.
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
 * A fleck of foam thrown off a wave: white, it arcs out under gravity and fades as it falls.
 */
public class WaveFoamFleckParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float startSize;

    protected WaveFoamFleckParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                 SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        // Overwrites the motion set by the parent constructor, so the fleck leaves with exactly
        // the spawn velocity.
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.sprites = sprites;
        // Gravity of 0.6 is lighter than the blood drop's 1.0, so a fleck falls more slowly for
        // the same launch.
        this.f_107226_ = 0.6F;
        this.f_172258_ = 0.98F;
        this.f_107663_ = 0.05F + f_107223_.m_188501_() * 0.05F;
        // nextFloat is in [0, 1), so the cast adds 0 to 9 ticks to the base of 12.
        this.f_107225_ = 12 + (int) (f_107223_.m_188501_() * 10);
        this.f_107227_ = 0.95F;
        this.f_107228_ = 0.98F;
        this.f_107229_ = 1.0F;
        this.startSize = f_107663_;
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Skips the fade once the parent tick has removed the fleck.
        if (!m_107276_()) return;
        float life = (float) f_107224_ / f_107225_;
        // A straight fade, so alpha is 0.5 at half life and 0.25 at three quarters.
        f_107230_ = 1.0F - life;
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
            return new WaveFoamFleckParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
