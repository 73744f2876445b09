/*
 * Defines a small heart particle and its provider. The constructor ignores the spawn motion and
 * always starts the heart rising at 0.05 per tick, with no gravity and a fixed 24-tick life. Drag
 * of 0.92 per tick slows the rise. Each tick, after the parent moves and ages the heart, alpha
 * stays full for the first half of its life, then falls linearly to zero.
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
 * A small heart: it floats straight up, slowing, and fades out over its last half.
 */
public class SmallHeartParticle extends TextureSheetParticle {
    private final SpriteSet sprites;
    private final float startSize;

    protected SmallHeartParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                 SpriteSet sprites) {
        super(level, x, y, z, xd, yd, zd);
        this.sprites = sprites;
        // The spawn motion arguments are discarded here, and only the position is used.
        this.f_107215_ = 0.0;
        this.f_107216_ = 0.05;
        this.f_107217_ = 0.0;
        this.f_107226_ = 0.0F;
        // After 24 ticks the speed is about 0.05 × 0.92^24 ≈ 0.007, so most of the rise happens
        // early.
        this.f_172258_ = 0.92F;
        this.f_107663_ = 0.12F;
        this.f_107225_ = 24;
        this.startSize = f_107663_;
        m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Skips the fade once the parent tick has removed the heart.
        if (!m_107276_()) return;
        float life = (float) f_107224_ / f_107225_;
        // At half life both branches give 1.0, so the fade has no jump; at 0.75 the alpha is 0.5.
        f_107230_ = life < 0.5F ? 1.0F : (1.0F - life) * 2.0F;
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
            return new SmallHeartParticle(level, x, y, z, xd, yd, zd, sprites);
        }
    }
}
