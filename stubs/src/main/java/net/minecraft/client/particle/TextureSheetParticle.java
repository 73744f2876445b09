// Stand-in for Minecraft's TextureSheetParticle: a sprite particle with position, motion, age, colour and size; a tick ages and moves it.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public abstract class TextureSheetParticle extends Particle {
    /** x, y, z */
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    /** xd, yd, zd: motion per tick */
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    /** random */
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    /** age in ticks */
    protected int f_107224_;
    /** lifetime in ticks */
    protected int f_107225_;
    /** gravity: downward pull per tick (0.04 of a block per unit) */
    protected float f_107226_;
    /** rCol, gCol, bCol, alpha */
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    /** friction: motion kept each tick */
    protected float f_172258_ = 0.98F;
    /** quadSize */
    protected float f_107663_ = 0.1F;
    /** sprite */
    protected TextureAtlasSprite f_108321_;
    private boolean removed;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
        super(level, x, y, z);
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_107225_ = 20;
    }

    /** getRenderType */
    public abstract ParticleRenderType m_7556_();

    /** tick: ages the particle (removed at its lifetime), pulls it down by gravity, moves it and slows it */
    public void m_5989_() {
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        f_107216_ -= 0.04D * f_107226_;
        m_6257_(f_107215_, f_107216_, f_107217_);
        f_107215_ *= f_172258_;
        f_107216_ *= f_172258_;
        f_107217_ *= f_172258_;
    }

    /** move */
    public void m_6257_(double dx, double dy, double dz) {
        f_107212_ += dx;
        f_107213_ += dy;
        f_107214_ += dz;
    }

    /** remove */
    public void m_107274_() {
        removed = true;
    }

    /** isAlive */
    public boolean m_107276_() {
        return !removed;
    }

    /** setSpriteFromAge */
    public void m_108339_(SpriteSet sprites) {
        if (m_107276_()) {
            f_108321_ = sprites.m_5819_(f_107224_, f_107225_);
        }
    }

}
