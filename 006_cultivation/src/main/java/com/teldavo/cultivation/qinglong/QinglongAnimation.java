/*
 * Lists the dragon's animation clips with each clip's length in ticks, whether it loops, and a
 * lower-case key matching the action names QinglongActions uses. Clips can be looked up by
 * ordinal, by beast-form track or by spell, with GROUND_IDLE as the fallback.
 */
package com.teldavo.cultivation.qinglong;

import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.spell.Spell;

import java.util.Locale;

public enum QinglongAnimation {
    GROUND_IDLE(112, true), WALK(20, true), RUN(20, true), SWIM(64, true),
    SWIM_FAST(44, true), IDLE(112, true), FLY(64, true), GLIDE(96, true),
    REST(64, true), TAKEOFF(36, false), LAND(36, false),
    BITE(30, false), CLAW_STRIKE(22, false),
    CLAW_STRIKE_RIGHT(22, false), CLAW_COMBO(44, false), TAIL_SWEEP(48, false),
    TIDAL_BREATH(96, false), OCEAN_VORTEX(140, false), ROAR(52, false),
    HURT(14, false), DEATH(56, false), WIND_IDLE(128, true);

    /**
     * Cached once, since values() returns a new array on every call.
     */
    private static final QinglongAnimation[] clips = values();

    public final int ticks;
    public final boolean loops;
    public final String key;

    QinglongAnimation(int ticks, boolean loops) {
        this.ticks = ticks;
        this.loops = loops;
        this.key = name().toLowerCase(Locale.ROOT);
    }

    /**
     * Out-of-range ordinals, including -1 from spellTrack, give GROUND_IDLE.
     */
    public static QinglongAnimation byId(int value) {
        return value >= 0 && value < clips.length ? clips[value] : GROUND_IDLE;
    }

    public static QinglongAnimation from(BeastFormAnimationRules.FormTrack track) {
        return switch (track) {
            case IDLE -> GROUND_IDLE;
            case WALK -> WALK;
            case RUN -> RUN;
            case SWIM -> SWIM;
            case REVEAL -> ROAR;
            case MELEE -> CLAW_STRIKE;
            case HEAVY -> TAIL_SWEEP;
            case POUNCE -> BITE;
        };
    }

    /** Animation ordinal for a spell's action track, or -1 when the spell has none. */
    public static int spellTrack(Spell art) {
        return switch (art) {
            case QINGLONG_WATER_BREATH -> TIDAL_BREATH.ordinal();
            case QINGLONG_WATER_DRAGONS -> OCEAN_VORTEX.ordinal();
            case BAISHE_TEMPEST -> ROAR.ordinal();
            default -> -1;
        };
    }
}
