package com.teldavo.cultivation.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * A mote of ambient qi: it drifts slowly with the spawn motion and a little upward, fades in over
 * its first quarter and out over its last, and animates through its sprites. Each qi variant is
 * the same particle in its own tint (the provider's colour).
 */
public class AmbientQiParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float peakAlpha;

    protected AmbientQiParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                SpriteSet sprites, float r, float g, float b) {
        super(level, x, y, z, xd, yd, zd);
        this.sprites = sprites;
        this.f_107215_ = xd * 0.2;
        this.f_107216_ = yd * 0.2 + 0.01;
        this.f_107217_ = zd * 0.2;
        this.f_107227_ = r;
        this.f_107228_ = g;
        this.f_107229_ = b;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 0.96F;
        this.f_107663_ = 0.06F + f_107223_.m_188501_() * 0.06F;
        this.f_107225_ = 40 + (int) (f_107223_.m_188501_() * 40);
        this.peakAlpha = 0.8F;
        this.f_107230_ = 0.0F;
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        if (!m_107276_()) return;
        float life = (float) f_107224_ / f_107225_;
        f_107230_ = peakAlpha * Math.min(1.0F, Math.min(life * 4.0F, (1.0F - life) * 4.0F));
        m_108339_(sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    /** Makes ambient qi motes in one tint. */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        private final float r;
        private final float g;
        private final float b;

        public Provider(SpriteSet sprites, float r, float g, float b) {
            this.sprites = sprites;
            this.r = r;
            this.g = g;
            this.b = b;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xd, double yd, double zd) {
            return new AmbientQiParticle(level, x, y, z, xd, yd, zd, sprites, r, g, b);
        }
    }
}
