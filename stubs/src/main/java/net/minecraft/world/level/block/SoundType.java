// Stand-in for Minecraft's SoundType: the sounds a block makes (break, place) with their volume and pitch.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * Minecraft's sound type also holds step, hit and fall sounds; this stub keeps only break and
 * place.
 */
public class SoundType {
    /** STONE */
    public static final SoundType f_56742_ = of("stone");
    /** GRASS */
    public static final SoundType f_56740_ = of("grass");

    private final float volume;
    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent placeSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent placeSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.placeSound = placeSound;
    }

    private static SoundType of(String name) {
        return new SoundType(1.0F, 1.0F,
                SoundEvent.m_262856_(new ResourceLocation("minecraft", "block." + name + ".break"), 16.0F),
                SoundEvent.m_262856_(new ResourceLocation("minecraft", "block." + name + ".place"), 16.0F));
    }

    /** getVolume */
    public float m_56773_() {
        return volume;
    }

    /** getPitch */
    public float m_56774_() {
        return pitch;
    }

    /** getBreakSound */
    public SoundEvent m_56775_() {
        return breakSound;
    }

    /** getPlaceSound */
    public SoundEvent m_56777_() {
        return placeSound;
    }
}
