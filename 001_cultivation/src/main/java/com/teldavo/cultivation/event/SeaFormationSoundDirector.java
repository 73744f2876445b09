/*
 * Plays the sound layers for each Sea Formation cue at a position in a server level, and counts
 * the cues so game tests can confirm that sounds went through this class. Each cue maps to one to
 * three vanilla sounds with fixed volume and pitch, all on the SOURCE category. The counter is one
 * static AtomicInteger shared by every level, so a test should reset it before the actions it
 * measures.
 */
package com.teldavo.cultivation.event;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/** Central audit point for Sea Formation sound cues. */
public final class SeaFormationSoundDirector {
    /**
     * Every cue plays on this category, so the player's volume setting for it controls all of
     * these sounds together.
     */
    public static final SoundSource SOURCE = SoundSource.RECORDS;
    private static final AtomicInteger AUDITED_CUES = new AtomicInteger();

    private SeaFormationSoundDirector() {
    }

    public static void play(ServerLevel level, Vec3 position, Cue cue) {
        // A call with any null argument returns before counting and plays nothing.
        if (level == null || position == null || cue == null) {
            return;
        }
        // The count goes up once per call, not once per sound layer, so a cue with three layers
        // still adds one.
        AUDITED_CUES.incrementAndGet();
        // Large formation events use volume 5 or 6, while glyph cues use 1.0 to 1.8.
        switch (cue) {
            case DEPLOY -> {
                sound(level, position, SoundEvents.f_12326_, 6.0F, 1.0F);
                sound(level, position, SoundEvents.f_215750_, 6.0F, 0.5F);
            }
            case RISE -> sound(level, position, SoundEvents.f_11736_, 6.0F, 0.7F);
            case RISE_CROWN -> {
                sound(level, position, SoundEvents.f_12090_, 6.0F, 0.8F);
                sound(level, position, SoundEvents.f_11700_, 6.0F, 0.5F);
            }
            case HEARTBEAT -> sound(level, position, SoundEvents.f_215762_, 5.0F, 0.75F);
            case GLYPH_WRITE -> sound(level, position, SoundEvents.f_144181_, 1.5F, 0.6F);
            case GLYPH_HIT -> {
                sound(level, position, SoundEvents.f_215740_, 1.8F, 0.55F);
                sound(level, position, SoundEvents.f_12313_, 1.8F, 0.6F);
            }
            case AMBIENT_GLYPH_LAND -> sound(level, position, SoundEvents.f_144243_, 1.0F, 0.45F);
            case TERMINAL -> {
                sound(level, position, SoundEvents.f_12377_.m_203334_(), 6.0F, 1.0F);
                sound(level, position, SoundEvents.f_11983_, 6.0F, 0.5F);
                sound(level, position, SoundEvents.f_215750_, 6.0F, 0.4F);
            }
            default -> {
            }
        }
    }

    private static void sound(ServerLevel level, Vec3 position, SoundEvent event, float volume, float pitch) {
        // null is passed as the first argument with the SOURCE category for every layer.
        level.m_6263_(null, position.f_82479_, position.f_82480_, position.f_82481_,
            event, SOURCE, volume, pitch);
    }

    /**
     * Tests call this before triggering cues and read auditedCueCountForGameTest afterwards.
     */
    public static void resetAuditForGameTest() {
        AUDITED_CUES.set(0);
    }

    public static int auditedCueCountForGameTest() {
        return AUDITED_CUES.get();
    }

    public enum Cue {
        DEPLOY,
        RISE,
        RISE_CROWN,
        HEARTBEAT,
        GLYPH_WRITE,
        GLYPH_HIT,
        AMBIENT_GLYPH_LAND,
        TERMINAL
    }
}
