/*
 * Lookup tables for animation ids 0–24: each id indexes the parallel name, tick-length and looping
 * arrays.
 */
package com.teldavo.cultivation.cultivation.beast;

/** Contiguous animation ids with their names, lengths in ticks and looping flags. */
public final class MaoyaoAnimations {
    /**
     * The constants are indices into NAMES, for example 5 is claw_swipe and 8 is spirit_cast.
     */
    public static final int MELEE = 5;
    public static final int POUNCE = 6;
    public static final int CAST = 8;
    public static final int HURT = 9;
    public static final int DEATH = 10;

    private static final String[] NAMES = {
            "idle","walk","run","swim","reveal",
            "claw_swipe","pounce","tail_sweep","spirit_cast","hurt","death",
            "bite","claw_swipe_right","sniff","alert","head_tilt","paw_groom","stretch","sit_enter","sit_hold","sit_exit","sleep_enter","sleep","sleep_exit","land"
    };
    private static final int[] TICKS = {80,24,13,28,36,18,36,24,44,11,32,16,18,48,32,48,64,52,40,80,24,52,80,48,12};
    /**
     * Looping ids are 0–3, 19 (sit_hold) and 22 (sleep).
     */
    private static final boolean[] LOOPS = {true,true,true,true,false,false,false,false,false,false,false,false,false,false,false,false,false,false,false,true,false,false,true,false,false};

    /**
     * The NAMES length guards all three arrays, so they must stay the same length. An out-of-range
     * id falls back to 0, so duration(99) returns 80.
     */
    private static int valid(int id) { return id >= 0 && id < NAMES.length ? id : 0; }
    public static String name(int id) { return NAMES[valid(id)]; }
    public static int duration(int id) { return TICKS[valid(id)]; }
    public static boolean looping(int id) { return LOOPS[valid(id)]; }
}
