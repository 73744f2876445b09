/*
 * Holds the shared frostfall numbers: the cast length and hit interval in ticks, the target cap
 * and range, and the fall curve for cone tips.
 */
package com.teldavo.cultivation.cultivation.beast;

/** Shared timing and target rules for the Bai She frostfall. */
public final class BaisheFrostfallRules {
    public static final int DURATION = 320, MAX_TARGETS = 32, HIT_INTERVAL = 16;
    public static final double RANGE = 36;
    private BaisheFrostfallRules(){}

    /**
     * x is progress through the window [e[8], e[9]], clamped; squaring makes the fall accelerate,
     * so halfway gives 0.25.
     */
    public static double fall(double[] e,double t){double x=Math.max(0,Math.min(1,(t-e[8])/(e[9]-e[8])));return x*x;}
    /**
     * The tip moves from its offset start at height e[4] down to (e[0], 0, e[1]).
     */
    public static double[] tip(double[]e,double t){double g=fall(e,t);return new double[]{e[0]+e[2]*(1-g),e[4]*(1-g),e[1]+e[3]*(1-g)};}
    public static double radius(boolean main){return main?2.7:1.8;}
    public static float damage(boolean main){return main?18f:7f;}
    /**
     * After a hit at tick 24, tick 40 passes and tick 39 does not.
     */
    public static boolean ready(int tick,int last){return tick>=0&&tick<DURATION&&tick-last>=HIT_INTERVAL;}
    public static boolean inRange(double horizontal,double vertical){return Double.isFinite(horizontal+vertical)&&horizontal>=0&&horizontal<=RANGE&&vertical>=-1&&vertical<=32;}
}
