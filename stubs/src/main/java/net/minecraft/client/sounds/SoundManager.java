// Stand-in for Minecraft's SoundManager: the sounds playing on the client, kept in a list (no audio).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /** play */
    public void m_120367_(SoundInstance sound) {
        playing.add(sound);
    }

    /** stop */
    public void m_120399_(SoundInstance sound) {
        playing.remove(sound);
    }

    /** isActive: the sound is playing */
    public boolean m_120403_(SoundInstance sound) {
        return playing.contains(sound);
    }
}
