/*
 * Static species table for ten beast kinds, indexed 0 to 9 in every array, plus a lookup from a
 * numeric action code to an animation clip name and its length in ticks. clip turns the code into
 * a name, then duration maps that name through a per-kind table. Nothing is stored between calls;
 * both methods read only the constant arrays.
 */
package com.teldavo.cultivation.cultivation.beast;

public final class MowuSpecies {
    /**
     * Every array below shares this index order, so the entry at index k in WALK, RUN, WIDTH,
     * HEIGHT, LENGTH, REACH or ATTACKS belongs to the species at IDS[k]; adding a species means
     * adding an entry at the same position in each array.
     */
    public static final String[] IDS = {"nie_nang_rushou","jie_liezhua","yanyi_liaomo","fue_jitai","shixue_huanchong","yuanhai_jumo","xuguan_yanmu","mingzhong_fuhai","lieji_fuyue","chuilu_chaoyan"};
    public static final String[] WALK = {"walk","walk","hover","walk","walk","walk","walk","drift","walk","walk"};
    public static final String[] RUN = {"scuttle","sprint","fly","run","run","run","run","surge","run","run"};
    public static final float[] WIDTH = {1.137236F,1.223974F,4.887692F,3.422802F,2.732706F,6.556530F,12.460658F,17.877228F,24.918970F,40.442448F};
    public static final float[] HEIGHT = {1.206736F,2.037225F,2.094797F,3.397786F,4.663266F,6.444745F,9.680243F,15.361244F,14.855444F,52.615063F};
    public static final float[] LENGTH = {1.664469F,2.467077F,2.416135F,2.459589F,11.615653F,4.193592F,10.520932F,15.286340F,32.631260F,55.382835F};
    public static final float[] REACH = {1F,1.5F,2F,3F,4F,5F,8F,10F,14F,22F};
    /**
     * Each inner array lists that kind's attacks in action-code order: code 3 is the first entry,
     * code 4 the second and so on, so kind 8 accepts codes 3 through 6, with 6 giving spine_wave.
     */
    public static final String[][] ATTACKS = {{"bite"},{"slash_l","slash_r","bite","pounce"},{"bite","dive","shriek"},{"bite","slam","cast"},{"bite","suction"},{"bite","slam","sweep","quake","cast"},{"bite","spit","leap"},{"sweep","crush","gravity","roar"},{"sweep","charge","capture_ground","spine_wave"},{"shear","stomp","brood"}};

    /** Animation length in ticks of the clip for the given species and action. */
    public static int duration(int kind, int action) {
        // The length depends only on the resolved name, so codes that fall back to idle get the
        // idle length; for example kind 0 with action 20 is not a flyer, has only one attack,
        // resolves to idle and returns 48.
        String c = clip(kind, action);
        // Names missing from a kind's table, and kinds outside 0 to 9, fall back to 40 ticks; kind
        // 1 with action 4 resolves to slash_r and returns 16.
        return switch (kind) {
            case 0 -> switch (c) { case "idle" -> 48; case "walk" -> 24; case "scuttle" -> 13; case "bite" -> 20; case "hurt" -> 10; case "death" -> 40; default -> 40; };
            case 1 -> switch (c) { case "idle" -> 48; case "walk" -> 20; case "sprint" -> 8; case "slash_l" -> 16; case "slash_r" -> 16; case "bite" -> 18; case "high_jump" -> 46; case "long_jump" -> 37; case "pounce" -> 30; case "hurt" -> 9; case "death" -> 44; default -> 40; };
            case 2 -> switch (c) { case "idle" -> 48; case "hover" -> 16; case "fly" -> 13; case "glide" -> 40; case "takeoff" -> 24; case "land" -> 24; case "dive" -> 36; case "bite" -> 18; case "shriek" -> 32; case "hurt" -> 10; case "fall" -> 16; case "death" -> 22; default -> 40; };
            case 3 -> switch (c) { case "idle" -> 80; case "walk" -> 32; case "run" -> 18; case "bite" -> 28; case "slam" -> 40; case "cast" -> 76; case "hurt" -> 10; case "death" -> 64; default -> 40; };
            case 4 -> switch (c) { case "idle" -> 72; case "walk" -> 60; case "run" -> 36; case "bite" -> 26; case "suction" -> 72; case "burrow" -> 44; case "tunnel" -> 66; case "emerge" -> 48; case "guard" -> 56; case "hurt" -> 13; case "death" -> 68; default -> 40; };
            case 5 -> switch (c) { case "idle" -> 96; case "walk" -> 48; case "run" -> 30; case "bite" -> 35; case "slam" -> 54; case "sweep" -> 44; case "quake" -> 66; case "hurt" -> 14; case "death" -> 64; case "cast" -> 100; default -> 40; };
            case 6 -> switch (c) { case "idle" -> 72; case "walk" -> 64; case "run" -> 44; case "spit" -> 84; case "bite" -> 72; case "leap" -> 124; case "hurt" -> 16; case "death" -> 84; default -> 40; };
            case 7 -> switch (c) { case "idle" -> 80; case "drift" -> 64; case "surge" -> 48; case "dormant" -> 80; case "takeoff" -> 64; case "land" -> 64; case "sweep" -> 76; case "crush" -> 96; case "gravity" -> 120; case "roar" -> 72; case "hurt" -> 20; case "death" -> 88; default -> 40; };
            case 8 -> switch (c) { case "idle" -> 80; case "walk" -> 84; case "run" -> 40; case "rest" -> 80; case "rest_enter" -> 64; case "rest_exit" -> 64; case "sweep" -> 90; case "charge" -> 84; case "capture_ground" -> 132; case "capture_air" -> 132; case "capture_combo" -> 208; case "capture_miss" -> 90; case "turn_left" -> 72; case "turn_right" -> 72; case "spine_wave" -> 120; case "roar" -> 76; case "hurt" -> 24; case "death" -> 96; default -> 40; };
            case 9 -> switch (c) { case "idle" -> 80; case "walk" -> 96; case "run" -> 60; case "turn_left" -> 80; case "turn_right" -> 80; case "shear" -> 92; case "stomp" -> 100; case "brood" -> 120; case "roar" -> 70; case "hurt" -> 28; case "rest_enter" -> 60; case "rest" -> 80; case "rest_exit" -> 60; case "death" -> 100; default -> 40; };
            default -> 40;
        };
    }

    /** Action codes: 1 walk, 2 run, 3+ attacks, 20/21 takeoff/land for flyers, 98 hurt, 99 death. */
    public static String clip(int kind, int action) {
        // Takeoff and land exist only for kinds 2 and 7; for any other kind, codes 20 and 21 reach
        // the attack range check and end at idle, since no kind has enough attacks to reach code
        // 20.
        if ((kind == 2 || kind == 7) && action == 20) return "takeoff";
        if ((kind == 2 || kind == 7) && action == 21) return "land";
        // Walk, run and attack codes index the arrays by kind, so kind must be 0 to 9 for them or
        // an ArrayIndexOutOfBoundsException is thrown; hurt and death never touch the arrays, and
        // code 0 or codes past the kind's last attack give idle.
        return switch (action) {
            case 1 -> WALK[kind];
            case 2 -> RUN[kind];
            case 98 -> "hurt";
            case 99 -> "death";
            default -> action >= 3 && action < 3 + ATTACKS[kind].length ? ATTACKS[kind][action - 3] : "idle";
        };
    }
}
