/*
 * Defines a pale cyan particle that travels to a point, and its provider. The spawn motion is read
 * as the whole offset to cover and is split over a fixed 16-tick life. There is no drag or
 * gravity, so the particle moves in a straight line at constant speed. Each tick, after the parent
 * moves and ages it, its size shrinks linearly to 30% of the start and its alpha falls from 1 to
 * 0.5.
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
 * Qi being drawn in: the spawn motion is the whole way to the absorber, covered evenly over the
 * particle's 16-tick life; it shrinks as it arrives.
 */
public class QiAbsorbParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float startSize;

    protected QiAbsorbParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                 SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        this.sprites = sprites;
        // Must be set before the next three lines, which divide by it.
        this.f_107225_ = 16;
        // For example, a spawn motion of 3.2 along x gives 0.2 per tick, which covers 3.2 blocks
        // over the 16 ticks.
        this.f_107215_ = xd / f_107225_;
        this.f_107216_ = yd / f_107225_;
        this.f_107217_ = zd / f_107225_;
        // Friction of 1.0 and zero gravity leave the per-tick step unchanged, so the total
        // distance equals the spawn motion.
        this.f_172258_ = 1.0F;
        this.f_107226_ = 0.0F;
        this.f_107227_ = 0.75F;
        this.f_107228_ = 0.95F;
        this.f_107229_ = 1.0F;
        this.f_107663_ = 0.12F;
        this.startSize = f_107663_;
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (!m_107276_()) return;
        float life = (float) f_107224_ / f_107225_;
        // At the end of its life the size is 0.12 × 0.3 = 0.036.
        f_107663_ = startSize * (1.0F - 0.7F * life);
        f_107230_ = 0.5F + 0.5F * (1.0F - life);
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
            return new QiAbsorbParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
