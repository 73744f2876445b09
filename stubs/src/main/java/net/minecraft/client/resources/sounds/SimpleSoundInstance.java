// Stand-in for Minecraft's SimpleSoundInstance: a one-shot or looping sound with fixed volume, pitch and place.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch,
            RandomSource random, boolean looping, int delay, SoundInstance.Attenuation attenuation, double x, double y,
            double z, boolean relative) {
        super(location, source, random);
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119575_ = x;
        this.f_119576_ = y;
        this.f_119577_ = z;
        this.f_119578_ = looping;
        this.f_119579_ = delay;
        this.f_119580_ = attenuation;
        this.f_119582_ = relative;
    }

    /** forUI(sound, pitch): a user-interface sound, heard the same everywhere */
    public static SimpleSoundInstance m_263171_(net.minecraft.sounds.SoundEvent sound, float pitch) {
        return m_119752_(sound, pitch);
    }

    /** forUI(sound, pitch): at full volume */
    public static SimpleSoundInstance m_119752_(net.minecraft.sounds.SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound.m_11660_(), SoundSource.MASTER, 1.0F, pitch,
                RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0.0D, 0.0D, 0.0D, true);
    }
}
