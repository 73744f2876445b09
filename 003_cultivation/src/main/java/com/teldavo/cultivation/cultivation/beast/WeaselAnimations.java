/*
 * Holds weasel animation ids, clip names and durations in parallel arrays indexed by id, with
 * clamped lookups and a looping check.
 */
package com.teldavo.cultivation.cultivation.beast;

/**
 * Weasel animation names and clip lengths in ticks.
 */
public final class WeaselAnimations {
    public static final int BITE=5, DEATH=9, PETITION=11, LEAP=12;

    private static final String[] NAMES={
            "idle","walk","run","sniff","rear_up","bite","spirit_cast",
            "tail_whip","hurt","death","sleep","petition","leap"
    };
    private static final int[] TICKS={80,23,14,64,72,19,68,33,14,52,100,60,28};

    private WeaselAnimations() {
    }

    public static String name(int id) { return NAMES[Math.max(0,Math.min(NAMES.length-1,id))]; }
    public static int duration(int id) { return TICKS[Math.max(0,Math.min(TICKS.length-1,id))]; }

    /**
     * Loops ids 0–2 (idle, walk, run), 10 (sleep) and 11 (petition); all others play once.
     */
    public static boolean looping(int id) { return id<=2 || id==10 || id==11; }
}
