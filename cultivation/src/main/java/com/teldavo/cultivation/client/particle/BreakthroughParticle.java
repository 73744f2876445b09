/*
 * Defines a golden spark particle and its provider. The constructor takes the spawn motion as
 * given, with strong drag, a size of 0.15 and a life of 20 to 31 ticks. Each tick, after the
 * parent moves and ages the spark, its size falls linearly to zero and its alpha falls as one
 * minus the squared life fraction. The sprite is then re-picked by age.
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
 * A spark of a breakthrough: golden, it flies out with the spawn motion, slows quickly and
 * shrinks away while it fades.
 */
public class BreakthroughParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float startSize;

    protected BreakthroughParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                 SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.sprites = sprites;
        this.f_107227_ = 1.0F;
        this.f_107228_ = 0.85F;
        this.f_107229_ = 0.35F;
        // Velocity is multiplied by 0.90 each tick, so after 10 ticks only about 35% of the launch
        // speed is left.
        this.f_172258_ = 0.90F;
        this.f_107663_ = 0.15F;
        this.f_107225_ = 20 + (int) (f_107223_.m_188501_() * 12);
        // Kept so the shrink is measured from the initial 0.15 each tick, not from the already
        // shrunken size.
        this.startSize = f_107663_;
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Skips the size and alpha updates once the parent tick has removed the spark.
        if (!m_107276_()) return;
        float life = (float) f_107224_ / f_107225_;
        f_107663_ = startSize * (1.0F - life);
        // Fades slowly at first, then faster: alpha is 0.75 at half life and 0.19 at 90%.
        f_107230_ = 1.0F - life * life;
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
            return new BreakthroughParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
