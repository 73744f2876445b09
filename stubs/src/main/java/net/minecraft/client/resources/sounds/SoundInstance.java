// Stand-in for Minecraft's SoundInstance: one playing sound as the client's sound engine sees it.
package net.minecraft.client.resources.sounds;

import net.minecraft.util.RandomSource;

public interface SoundInstance {
    /** How the sound fades with distance. */
    enum Attenuation {
        NONE,
        LINEAR
    }

    /** createUnseededRandom: a random source for a sound's variations */
    static RandomSource m_235150_() {
        return RandomSource.m_216327_();
    }
}
