/*
 * Maps a species index from 0 to 7 and an action code to an animation clip name, and gives each
 * clip's length in ticks. Codes 1 to 4 read the per-species arrays, while codes 5 to 8 branch on
 * species. Codes 20 to 42, 98 and 99 name fixed clips, and any other code yields idle. duration
 * first resolves the name through clip and then looks it up in a per-species table, so a shared
 * clip name can have a different length for each species.
 */
package com.teldavo.cultivation.cultivation.beast;

public final class JiangshiSpecies {
    /**
     * The order here fixes the species index used by every array and switch below, and each array
     * holds exactly eight entries in that order.
     */
    public static final String[] IDS = { "zi_jiangshi", "bai_jiangshi", "qing_jiangshi", "mao_jiangshi",
        "fei_jiangshi", "you_shi", "fu_shi", "bu_hua_gu" };

    public static final String[] WALK = { "shamble", "shamble", "hop", "prowl", "prowl", "prowl", "prowl", "prowl" };
    public static final String[] RUN = { "shamble", "shamble", "hop_fast", "agile_bound", "fly", "fly", "fly", "fly" };
    public static final String[] ATTACK = { "awaken", "slow_claw", "claw_attack", "claw_combo", "claw_combo",
        "claw_combo", "claw_combo", "claw_combo" };
    public static final String[] BITE = { "slow_bite", "slow_bite", "bite", "grab_bite", "grab_bite", "grab_bite",
        "grab_bite", "grab_bite" };

    /**
     * Codes 1 to 4 index the arrays, so a species outside 0..7 throws
     * ArrayIndexOutOfBoundsException. Codes 5 and 6 read an array only for species below 4.
     */
    public static String clip(int species, int action) {
        return switch (action) {
            case 1 -> WALK[species];
            case 2 -> RUN[species];
            case 3 -> ATTACK[species];
            case 4 -> BITE[species];
            // Species 4 and above hold a drain, and lower species reuse their bite clip.
            case 5 -> species >= 4 ? "drain_hold" : BITE[species];
            // Species 4 and above dive, 3 roof-leaps and 2 pounces, while 0 and 1 fall back to
            // their walk clip, which is shamble.
            case 6 -> species >= 4 ? "dive_strike" : species == 3 ? "roof_leap"
                : species == 2 ? "aerial_pounce" : WALK[species];
            // Species 7 guards, 6 condenses, and all others idle.
            case 7 -> species == 7 ? "iron_guard" : species >= 6 ? "yin_condense" : "idle";
            case 8 -> "seal_react";
            case 20 -> "takeoff";
            case 21 -> "land";
            case 22 -> "dodge_left";
            case 23 -> "dodge_right";
            case 24 -> "hover";
            case 25 -> "glide";
            case 26 -> "bank_left";
            case 27 -> "bank_right";
            case 28 -> "drain_start";
            case 29 -> "drain_end";
            case 30 -> "essence_drain";
            case 31 -> "air_hurt";
            case 32 -> "air_death";
            case 33 -> "dormant";
            case 34 -> "enter_dormancy";
            case 35 -> "awaken";
            case 36 -> "bone_strike";
            case 37 -> "bone_resolve";
            case 38 -> "wall_vault";
            case 39 -> "aerial_pounce";
            case 40 -> "fear_enter";
            case 41 -> "fear_idle";
            case 42 -> "fear_exit";
            case 98 -> "hurt";
            case 99 -> "death";
            // Unlisted codes such as 0 or 50 give idle.
            default -> "idle";
        };
    }

    // Clip length in ticks for the given species and action; unknown clips fall back to 40.
    public static int duration(int species, int action) {
        // The species selects the table and the resolved clip name selects the entry. duration(2,
        // 6) resolves to aerial_pounce and gives 52, while duration(3, 39) resolves to the same
        // name and gives 45.
        return switch (species) {
            // Species 0's attack resolves to awaken and gets 108, while its slow_bite has no entry
            // and gets 40.
            case 0 -> switch (clip(species, action)) {
                case "idle" -> 128; case "shamble" -> 48; case "awaken" -> 108;
                case "fear_enter" -> 64; case "fear_idle" -> 96; case "fear_exit" -> 60;
                case "hurt" -> 36; case "death" -> 72;
                default -> 40;
            };
            // Species 1 lists slow_claw and slow_bite, which species 0 leaves at the fallback
            // length.
            case 1 -> switch (clip(species, action)) {
                case "idle" -> 96; case "shamble" -> 32; case "slow_claw" -> 60; case "slow_bite" -> 72; case "awaken" -> 72;
                case "fear_enter" -> 48; case "fear_idle" -> 64; case "fear_exit" -> 40; case "seal_react" -> 44;
                case "hurt" -> 20; case "death" -> 48;
                default -> 40;
            };
            // The hop_fast entry of 40 is the same as the fallback.
            case 2 -> switch (clip(species, action)) {
                case "idle" -> 56; case "hop" -> 36; case "hop_fast" -> 40; case "claw_attack" -> 18; case "bite" -> 36;
                case "aerial_pounce" -> 52; case "awaken" -> 40; case "seal_react" -> 28;
                case "hurt" -> 10; case "death" -> 36;
                default -> 40;
            };
            // Only species 3 lists roof_leap and wall_vault, matching its case 6 clip and code 38.
            case 3 -> switch (clip(species, action)) {
                case "idle" -> 48; case "prowl" -> 13; case "agile_bound" -> 22; case "roof_leap" -> 36; case "wall_vault" -> 32;
                case "claw_combo" -> 16; case "grab_bite" -> 30; case "aerial_pounce" -> 45; case "awaken" -> 32;
                case "seal_react" -> 26; case "hurt" -> 9; case "death" -> 36;
                default -> 40;
            };
            // Species 4 adds the flight and drain clips, and its action 7 resolves to idle at 48.
            case 4 -> switch (clip(species, action)) {
                case "idle" -> 48; case "prowl" -> 13; case "claw_combo" -> 16; case "grab_bite" -> 30; case "awaken" -> 32;
                case "seal_react" -> 26; case "hurt" -> 9; case "death" -> 36;
                case "takeoff" -> 28; case "hover" -> 48; case "fly" -> 24; case "glide" -> 36;
                case "bank_left", "bank_right" -> 28; case "dodge_left", "dodge_right" -> 14; case "land" -> 30;
                case "drain_start" -> 20; case "drain_hold" -> 32; case "drain_end" -> 14; case "essence_drain" -> 68;
                case "dive_strike" -> 34; case "air_hurt" -> 12; case "air_death" -> 36;
                default -> 40;
            };
            // The same as species 4 except that hover lasts 72 instead of 48.
            case 5 -> switch (clip(species, action)) {
                case "idle" -> 48; case "prowl" -> 13; case "claw_combo" -> 16; case "grab_bite" -> 30; case "awaken" -> 32;
                case "seal_react" -> 26; case "hurt" -> 9; case "death" -> 36;
                case "takeoff" -> 28; case "hover" -> 72; case "fly" -> 24; case "glide" -> 36;
                case "bank_left", "bank_right" -> 28; case "dodge_left", "dodge_right" -> 14; case "land" -> 30;
                case "drain_start" -> 20; case "drain_hold" -> 32; case "drain_end" -> 14; case "essence_drain" -> 68;
                case "dive_strike" -> 34; case "air_hurt" -> 12; case "air_death" -> 36;
                default -> 40;
            };
            // Species 6 adds the dormancy clips and yin_condense, which is what its action 7
            // resolves to.
            case 6 -> switch (clip(species, action)) {
                case "dormant" -> 120; case "awaken" -> 96; case "idle" -> 80; case "enter_dormancy" -> 72; case "yin_condense" -> 88;
                case "prowl" -> 13; case "claw_combo" -> 16; case "grab_bite" -> 30;
                case "seal_react" -> 26; case "hurt" -> 9; case "death" -> 36;
                case "takeoff" -> 28; case "hover" -> 72; case "fly" -> 24; case "glide" -> 36;
                case "bank_left", "bank_right" -> 28; case "dodge_left", "dodge_right" -> 14; case "land" -> 30;
                case "drain_start" -> 20; case "drain_hold" -> 32; case "drain_end" -> 14; case "essence_drain" -> 68;
                case "dive_strike" -> 34; case "air_hurt" -> 12; case "air_death" -> 36;
                default -> 40;
            };
            // Species 7's claw_combo runs 54 instead of 16, and its action 7 resolves to
            // iron_guard at 75.
            case 7 -> switch (clip(species, action)) {
                case "idle" -> 80; case "iron_guard" -> 75; case "bone_strike" -> 42; case "bone_resolve" -> 23;
                case "dormant" -> 120; case "awaken" -> 96; case "enter_dormancy" -> 72; case "yin_condense" -> 88;
                case "prowl" -> 13; case "claw_combo" -> 54; case "grab_bite" -> 30;
                case "seal_react" -> 26; case "hurt" -> 9; case "death" -> 36;
                case "takeoff" -> 28; case "hover" -> 72; case "fly" -> 24; case "glide" -> 36;
                case "bank_left", "bank_right" -> 28; case "dodge_left", "dodge_right" -> 14; case "land" -> 30;
                case "drain_start" -> 20; case "drain_hold" -> 32; case "drain_end" -> 14; case "essence_drain" -> 68;
                case "dive_strike" -> 34; case "air_hurt" -> 12; case "air_death" -> 36;
                default -> 40;
            };
            // Species outside 0..7 get 40 without calling clip, so duration never throws on an
            // unknown species.
            default -> 40;
        };
    }
}
