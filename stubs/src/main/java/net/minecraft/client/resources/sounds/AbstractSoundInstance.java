// Stand-in for Minecraft's AbstractSoundInstance: a sound's event, category, position, volume, pitch and looping flags.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected final RandomSource random;
    /** volume */
    protected float f_119573_ = 1.0F;
    /** pitch */
    protected float f_119574_ = 1.0F;
    /** x */
    protected double f_119575_;
    /** y */
    protected double f_119576_;
    /** z */
    protected double f_119577_;
    /** looping */
    protected boolean f_119578_;
    /** delay: ticks between loops */
    protected int f_119579_;
    /** relative: positioned relative to the listener */
    protected boolean f_119582_;
    /** attenuation */
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** the sound's id */
    protected final net.minecraft.resources.ResourceLocation location;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.random = random;
        this.location = sound == null ? null : sound.m_11660_();
    }

    /** a sound known by its id */
    protected AbstractSoundInstance(net.minecraft.resources.ResourceLocation location, SoundSource source, RandomSource random) {
        this.sound = null;
        this.source = source;
        this.random = random;
        this.location = location;
    }
}
