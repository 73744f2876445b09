// Stand-in for Minecraft's SoundEvent: a sound id with its range.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;

    private SoundEvent(ResourceLocation location, float range) {
        this.location = location;
        this.range = range;
    }

    /** createFixedRangeEvent */
    public static SoundEvent m_262856_(ResourceLocation location, float range) {
        return new SoundEvent(location, range);
    }

    /** getLocation */
    public ResourceLocation m_11660_() {
        return location;
    }

    /** value(): the sound itself (some sound constants are held as references to the sound). */
    public SoundEvent m_203334_() {
        return this;
    }

    /** createVariableRangeEvent: a sound heard as far as its volume carries (16 blocks at full volume) */
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location, 16.0F);
    }

    /** getRange: how far the sound is heard at the volume (the stand-in keeps one range per sound) */
    public float m_215668_(float volume) {
        return range;
    }
}
