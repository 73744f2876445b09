/*
 * Maps Shiyuan animation names to ids and durations through two parallel 23-entry arrays, and
 * picks a Shiyuan clip for each generic beast-form track.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;

public final class ShiyuanAnimations {
    private ShiyuanAnimations() {}
    public static final String[] NAMES = {"dormant","awaken","alert","strike","grasp","drag","devour","retract","hunt","resettle","lash","hurt","death","abyss_charge","abyss_fire","abyss_recover","tentacle_whip","burrow_breach_leap","burrow_enter","burrow_swim","burrow_breach_bite","burrow_breach_cast","burrow_dive"};
    /**
     * Durations share NAMES' indexing, so both arrays must keep the same length and order.
     */
    private static final int[] LENGTHS = {160,120,120,23,13,280,60,50,866,120,60,24,120,160,60,100,128,160,80,120,100,80,80};
    public static String name(int id) { return NAMES[Math.max(0, Math.min(NAMES.length-1, id))]; }
    /**
     * Unknown names fall back to id 0, the dormant clip.
     */
    public static int id(String name) { for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(name)) return i; return 0; }
    public static int duration(int id) { return LENGTHS[Math.max(0, Math.min(LENGTHS.length-1, id))]; }
    /**
     * Tracks not listed fall back to alert.
     */
    public static int form(BeastFormAnimationRules.FormTrack track) { return id(switch (track) { case REVEAL -> "awaken"; case MELEE, HEAVY -> "tentacle_whip"; case POUNCE -> "burrow_breach_bite"; case WALK, RUN, SWIM -> "burrow_swim"; default -> "alert"; }); }
}
