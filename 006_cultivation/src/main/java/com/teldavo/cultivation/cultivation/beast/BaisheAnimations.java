/*
 * Maps Baishe animation ids to clip names and tick lengths held in two parallel arrays. Ids 0 to
 * 16 have named constants. Ids after DEATH belong to art clips and are reached only through spell,
 * which matches an art's clip name. Out-of-range ids fall back to IDLE, and ids IDLE through SWIM
 * loop.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.spell.Spell;

public final class BaisheAnimations {
    public static final int IDLE = 0;
    public static final int WALK = 1;
    public static final int RUN = 2;
    public static final int SWIM = 3;
    public static final int COIL_ENTER = 4;
    public static final int COIL_EXIT = 5;
    public static final int ALERT = 6;
    public static final int BITE = 7;
    public static final int MOVING_BITE = 8;
    public static final int AIR_SNATCH = 9;
    public static final int CONSTRICT_ENTER = 10;
    public static final int CONSTRICT_HOLD = 11;
    public static final int CONSTRICT_BITE = 12;
    public static final int RELEASE = 13;
    public static final int CAST = 14;
    public static final int HURT = 15;
    public static final int DEATH = 16;
    /**
     * Must stay in step with the id constants and with TICKS, entry for entry. Clip strings are
     * compared against these names, not the constant names, so WALK is "slither".
     */
    private static final String[] NAMES = {"idle", "slither", "fast_slither", "swim",
            "coil_enter", "coil_exit", "alert", "bite", "move_bite", "air_snatch", "constrict_enter",
            "constrict_hold", "constrict_bite", "constrict_release", "spirit_cast", "hurt",
            "death", "aqua_burst", "tidal_surge", "vortex_orb", "homing_rain", "waterspout",
            "tempest", "frost_prison", "frost_tide", "frostfall", "ice_lance", "frost_ward"};
    private static final int[] TICKS = {80, 40, 24, 48, 40, 40, 48, 28, 24, 62, 96, 96,
            26, 68, 60, 14, 56, 80, 80, 80, 160, 240, 1280, 240, 240, 320, 160, 240};

    private BaisheAnimations() {}

    public static String name(int id) { return NAMES[valid(id)]; }

    public static int duration(int id) { return TICKS[valid(id)]; }

    public static boolean looping(int id) { return id >= IDLE && id <= SWIM; }

    /**
     * Clamps instead of throwing: duration(99) returns IDLE's 80 ticks.
     */
    private static int valid(int id) { return id >= 0 && id < NAMES.length ? id : IDLE; }

    /**
     * The switch expression has no default, so a new FormTrack constant fails to compile until it
     * is mapped here.
     */
    public static int track(BeastFormAnimationRules.FormTrack track) {
        return switch (track) {
            case IDLE -> IDLE;
            case WALK -> WALK;
            case RUN -> RUN;
            case SWIM -> SWIM;
            case REVEAL -> ALERT;
            case MELEE -> BITE;
            case POUNCE -> AIR_SNATCH;
            case HEAVY -> CONSTRICT_ENTER;
        };
    }

    /**
     * Returns -1 for spells that are not Baishe arts, and throws when an art names a clip missing
     * after DEATH. For tempest the search finds id 22, whose duration is 1280 ticks.
     */
    public static int spell(Spell spell) {
        var art = BaisheArts.of(spell);
        if (art == null) return -1;
        for (int i = DEATH + 1; i < NAMES.length; i++) if (NAMES[i].equals(art.clip())) return i;
        throw new IllegalStateException("Missing Baishe animation: " + art.clip());
    }
}
