/*
 * Maps fox animation track ids to clip names and tick lengths that depend on tail count. Tracks
 * are ids 0–13 that index NAMES and the columns of TICKS, and the tail count picks the TICKS row.
 * Both lookups clamp out-of-range input to the nearest valid entry instead of throwing.
 */
package com.teldavo.cultivation.cultivation.beast;

public final class QingqiuFoxAnimations {
    /**
     * Each id equals its position in NAMES and its column in every TICKS row, so the three must
     * stay in the same order.
     */
    public static final int IDLE = 0, WALK = 1, RUN = 2, BITE = 3, TAIL_SWEEP = 4,
            CHANNEL = 5, HURT = 6, DEATH = 7, POUNCE = 8, DEFENSE_ENTER = 9,
            DEFENSE_HOLD = 10, DEFENSE_EXIT = 11, FOX_FIRE_RAIN = 12,
            REGAL_SIT = 13;

    private static final String[] NAMES = {"idle","walk","run","bite","tail_sweep",
            "channel","hurt","death","pounce","defense_enter","defense_hold",
            "defense_exit","fox_fire_rain","regal_sit"};

    // Clip lengths in ticks, indexed by tails - 1 and then by track.
    private static final int[][] TICKS = {
            {96,28,15,25,56,80,16,50,40,42,64,46,0,0},
            {96,28,15,25,56,80,16,50,42,43,64,47,0,0},
            {96,28,15,25,56,80,16,50,44,44,64,48,0,0},
            {96,28,15,25,56,80,16,50,46,45,64,49,0,0},
            {96,28,15,25,56,80,16,50,48,46,64,50,0,0},
            {96,28,15,25,56,80,16,50,50,46,64,50,0,0},
            {96,28,15,25,56,80,16,50,52,47,64,51,272,0},
            {96,28,15,25,56,80,16,50,53,48,64,52,288,0},
            {96,28,15,25,56,80,16,50,56,48,64,52,310,64}
    };

    private QingqiuFoxAnimations() {
    }

    public static String name(int track) {
        return NAMES[Math.max(0, Math.min(NAMES.length - 1, track))];
    }

    /**
     * Tails are clamped to 1–9 and the track to 0–13. fox_fire_rain has 0 ticks below seven tails
     * (272 at seven), and regal_sit is 0 below nine tails (64 at nine).
     */
    public static int duration(int tails, int track) {
        return TICKS[Math.max(1, Math.min(9, tails)) - 1]
                [Math.max(0, Math.min(NAMES.length - 1, track))];
    }
}
