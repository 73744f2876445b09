// Stand-in for Forge's PlayLevelSoundEvent: a level is about to play a sound; handlers may look at it or cancel it.
package net.minecraftforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public abstract class PlayLevelSoundEvent extends Event {
    private final Level level;
    private final Holder<SoundEvent> sound;
    private final float originalVolume;

    protected PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, float originalVolume) {
        this.level = level;
        this.sound = sound;
        this.originalVolume = originalVolume;
    }

    public Level getLevel() {
        return level;
    }

    /** The sound to play (null when a handler left none). */
    public Holder<SoundEvent> getSound() {
        return sound;
    }

    /** The volume the sound was asked to play at. */
    public float getOriginalVolume() {
        return originalVolume;
    }

    /** A sound played at a point of the level. */
    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, float originalVolume) {
            super(level, sound, originalVolume);
            this.position = position;
        }

        public Vec3 getPosition() {
            return position;
        }
    }
}
