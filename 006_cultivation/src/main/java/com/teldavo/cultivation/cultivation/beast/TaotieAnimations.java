/*
 * Out-of-range state numbers fall back to state 0, idle, for both name and duration.
 */
package com.teldavo.cultivation.cultivation.beast;

/** Indices, clip names and tick lengths of Taotie's animation states. */
public final class TaotieAnimations {

    public static final int MELEE=4, POUNCE=5, CAST=6, HURT=8, DEATH=9;

    private static final String[] NAMES={"idle","walk","run","alert","bite","pounce","roar","feed","hurt","death"};
    private static final int[] TICKS={80,28,14,40,16,41,48,60,10,36};
    private static int valid(int n){return n>=0&&n<NAMES.length?n:0;}
    public static String name(int n){return NAMES[valid(n)];}
    public static int duration(int n){return TICKS[valid(n)];}
    /**
     * States 0 to 2 loop; without a range check, negative numbers count as looping too.
     */
    public static boolean looping(int n){return n<3;}
}
