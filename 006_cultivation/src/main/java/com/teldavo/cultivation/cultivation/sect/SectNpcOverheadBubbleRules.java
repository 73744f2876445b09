/*
 * Picks which overhead speech line a sect NPC shows, and decides when and how that line is drawn,
 * using only pure functions with no stored state. `select` takes one seed and turns it into a
 * category roll, a line and a duration. `cycleSeed` builds that seed from the NPC's UUID and the
 * start time, so the same inputs always give the same bubble. Line ids fall in numbered bands, one
 * per category, and `translationKey`, `categoryForLineId` and the `lineMatches` checks read those
 * bands back. `isWindowActive`, `fadeAlpha` and `isWithinDisplayDistance` then gate and shade the
 * bubble while it is shown.
 */
package com.teldavo.cultivation.cultivation.sect;

import java.util.Locale;
import java.util.UUID;

/** Pure selection and display rules for SECT NPC overhead bubbles. */
public final class SectNpcOverheadBubbleRules {
    /**
     * Duration is in game ticks, and both bounds are inclusive; `isValidDuration`,
     * `isWindowActive` and `fadeAlpha` reject anything outside 200..600.
     */
    public static final int MIN_DURATION_TICKS = 200;
    public static final int MAX_DURATION_TICKS = 600;
    /** Bubble rotation cadence: one line every 10..30 seconds, the same bounds as the durations. */
    public static final int MIN_CADENCE_TICKS = MIN_DURATION_TICKS;
    public static final int MAX_CADENCE_TICKS = MAX_DURATION_TICKS;
    /**
     * Length of each fade ramp. With a window of at least 200 ticks, the 10-tick fade-in and
     * fade-out never overlap.
     */
    public static final int FADE_TICKS = 10;
    public static final double DISPLAY_DISTANCE = 8.0D;
    /**
     * Squared, so callers can compare squared distances without taking a square root: 8 blocks
     * gives 64.
     */
    public static final double DISPLAY_DISTANCE_SQ = DISPLAY_DISTANCE * DISPLAY_DISTANCE;

    /**
     * Cumulative thresholds on a 0..99 roll: below 60 is action, 60..89 is mood, and 90..99 is
     * quote.
     */
    private static final int ACTION_WEIGHT_END = 60;
    private static final int MOOD_WEIGHT_END = 90;

    /**
     * One row per Activity, in the order `actionPool` maps them. Every row has two lines except
     * the last, which has three.
     */
    private static final int[][] ACTION_LINE_IDS = {
            {1, 2}, {3, 4}, {5, 6}, {7, 8}, {9, 10}, {11, 12}, {13, 14},
            {15, 16}, {17, 18}, {19, 20}, {21, 22}, {23, 24}, {25, 26}, {27, 28},
            {29, 30}, {31, 32}, {33, 34}, {35, 36}, {37, 38}, {39, 40}, {41, 42}, {43, 44, 45}
    };
    /**
     * One two-line row per Mood, in the order `moodPool` maps them.
     */
    private static final int[][] MOOD_LINE_IDS = {
            {101, 102}, {103, 104}, {105, 106}, {107, 108}, {109, 110}
    };
    private static final int[] QUOTE_LINE_IDS = {
            201, 202, 203, 204, 205, 206, 207, 208, 209, 210
    };
    /**
     * Rows are indexed by `Context.ordinal()`, so this row order must follow the Context enum
     * declaration. Reordering Context would change which lines each context gets.
     */
    private static final int[][] CONTEXT_LINE_IDS = {
            {301, 302, 303}, {304, 305, 306}, {307, 308, 309}, {310, 311, 312},
            {313, 314, 315}, {316, 317, 318}, {319, 320, 321}, {322, 323, 324},
            {325, 326, 327}
    };

    private SectNpcOverheadBubbleRules() {
    }

    public enum Category { ACTION, MOOD, QUOTE, CONTEXT }

    public enum Activity {
        COMBAT, JOURNEY_GATHER, JOURNEY_HUNT, JOURNEY_RECRUIT, JOURNEY_RETURN,
        SLEEPING, MEDITATING, WORKING, GUARDING, TRADING, CULTIVATING, IDLE,
        ALCHEMY_WORK, REFINING_WORK, MORNING_ASSEMBLY, GREETING,
        CONVERSATION, SPARRING, WATCHING_SPARRING, REVENGE, JOURNEY_MINE, PICK_UPGRADE
    }

    public enum Mood { VIGOROUS, WEARY, FOCUSED, TRAVELLING, CALM }

    public enum Context { MINING_HALL, HERBAL_HALL, TREASURE_HALL, GATEHOUSE_GUARD, SECT_SHOP, CRISIS, COMBAT, VOID_TRAVEL, COMPANION_DEATH }
    public enum CombatCue {
        /**
         * Each cue names one fixed line from the COMBAT context row, 319..321.
         */
        CHARGE(319), DODGE(320), PURSUIT(321), REINFORCEMENT(321);
        private final int lineId;
        CombatCue(int lineId) { this.lineId = lineId; }
        public int lineId() { return lineId; }
    }

    public record Selection(int lineId, int durationTicks) {
    }

    /**
     * The category roll is weighted 60/30/10 between action, mood and quote lines;
     * the line within the chosen pool avoids repeating the previous line where possible.
     */
    public static Selection select(long seed, Activity activity, Mood mood, int previousLineId) {
        // Example: seed 157 gives `bounded` 57, which is below 60, so ACTION.
        Category category = categoryForRoll(bounded(seed, 100));
        // The seed is XORed with a different constant and remixed for the line and for the
        // duration, so those choices do not reuse the same bits as the category roll.
        long lineSeed = mix64(seed ^ 0x6A09E667F3BCC909L);
        int lineId = selectLineId(category, activity, mood, lineSeed, previousLineId);
        // A bound of 401 gives an offset of 0..400, so durations run from 200 to 600 inclusive.
        int duration = MIN_DURATION_TICKS + bounded(mix64(seed ^ 0xBB67AE8584CAA73BL), MAX_DURATION_TICKS - MIN_DURATION_TICKS + 1);
        return new Selection(lineId, duration);
    }

    public static int selectLineId(Category category, Activity activity, Mood mood, long seed, int previousLineId) {
        // A null category falls back to ACTION. A null activity or mood falls back to IDLE or
        // CALM.
        Category safeCategory = category == null ? Category.ACTION : category;
        return switch (safeCategory) {
            case ACTION -> selectPair(actionPool(safeActivity(activity)), seed, previousLineId);
            case MOOD -> selectPair(moodPool(safeMood(mood)), seed, previousLineId);
            case QUOTE -> selectFromPool(QUOTE_LINE_IDS, seed, previousLineId);
            // No context is passed here, so CONTEXT always draws from the COMBAT row;
            // `selectContextLine` picks the row by context instead.
            case CONTEXT -> selectFromPool(CONTEXT_LINE_IDS[Context.COMBAT.ordinal()], seed, previousLineId);
        };
    }


    public static int selectContextLine(Context context, long seed, int previousLineId) {
        Context safe = context == null ? Context.COMBAT : context;
        return selectFromPool(CONTEXT_LINE_IDS[safe.ordinal()], seed, previousLineId);
    }

    public static int lineForCombatCue(CombatCue cue) { return (cue == null ? CombatCue.PURSUIT : cue).lineId(); }

    public static long cycleSeed(UUID npcUuid, long startedGameTime) {
        if (npcUuid == null) {
            return mix64(startedGameTime);
        }
        // The rotations by 23 and 41 place the UUID halves and the time at different bit offsets
        // before the XOR, so a change in any one of them alters the seed. Without a UUID only the
        // start time is mixed, so such NPCs starting on the same tick share a seed.
        return mix64(npcUuid.getMostSignificantBits()
                ^ Long.rotateLeft(npcUuid.getLeastSignificantBits(), 23)
                ^ Long.rotateLeft(startedGameTime, 41));
    }

    public static Category categoryForRoll(int roll) {
        // `floorMod` keeps negative rolls in 0..99: -1 becomes 99, which maps to QUOTE.
        int bounded = Math.floorMod(roll, 100);
        if (bounded < ACTION_WEIGHT_END) {
            return Category.ACTION;
        }
        if (bounded < MOOD_WEIGHT_END) {
            return Category.MOOD;
        }
        return Category.QUOTE;
    }

    public static Mood moodFor(Activity activity, double healthRatio, double qiRatio) {
        Activity safeActivity = safeActivity(activity);
        // Low health or low qi outranks every activity: a health ratio of 0.4 gives WEARY even in
        // combat. Non-finite ratios count as 0, so NaN also gives WEARY.
        if (finiteRatio(healthRatio) < 0.50D || finiteRatio(qiRatio) < 0.20D) {
            return Mood.WEARY;
        }
        if (safeActivity == Activity.COMBAT || safeActivity == Activity.REVENGE) {
            return Mood.FOCUSED;
        }
        if (safeActivity == Activity.JOURNEY_GATHER || safeActivity == Activity.JOURNEY_HUNT
                || safeActivity == Activity.JOURNEY_RECRUIT || safeActivity == Activity.JOURNEY_MINE
                || safeActivity == Activity.JOURNEY_RETURN) {
            return Mood.TRAVELLING;
        }
        if (safeActivity == Activity.MEDITATING || safeActivity == Activity.CULTIVATING
                || safeActivity == Activity.WORKING || safeActivity == Activity.ALCHEMY_WORK
                || safeActivity == Activity.REFINING_WORK || safeActivity == Activity.MORNING_ASSEMBLY
                || safeActivity == Activity.SPARRING) {
            return Mood.FOCUSED;
        }
        // Only the activities not listed above reach this point. Both ratios must be high: health
        // 0.9 with qi 0.6 gives CALM.
        return finiteRatio(healthRatio) >= 0.85D && finiteRatio(qiRatio) >= 0.65D
                ? Mood.VIGOROUS : Mood.CALM;
    }

    public static Activity activityForJourneyPurpose(String purpose) {
        if (purpose == null) {
            return Activity.IDLE;
        }
        // Matching is exact and case-sensitive. A null or unrecognised purpose gives IDLE.
        return switch (purpose) {
            case "gather" -> Activity.JOURNEY_GATHER;
            case "hunt" -> Activity.JOURNEY_HUNT;
            case "recruit" -> Activity.JOURNEY_RECRUIT;
            case "return" -> Activity.JOURNEY_RETURN;
            case "mine" -> Activity.JOURNEY_MINE;
            default -> Activity.IDLE;
        };
    }

    public static boolean isWithinDisplayDistance(double distanceSquared) {
        // NaN, infinite and negative squared distances are all rejected.
        return Double.isFinite(distanceSquared)
                && distanceSquared >= 0.0D
                && distanceSquared <= DISPLAY_DISTANCE_SQ;
    }

    public static boolean isWindowActive(long gameTime, long startedGameTime, int durationTicks) {
        // The window is half-open, [start, start + duration). A time before the start, or a
        // duration outside 200..600, gives false.
        if (!isValidDuration(durationTicks) || gameTime < startedGameTime) {
            return false;
        }
        long elapsed = gameTime - startedGameTime;
        return elapsed >= 0L && elapsed < durationTicks;
    }

    /** Smoothstep fade-in and fade-out over FADE_TICKS at each end of the window. */
    public static float fadeAlpha(double gameTime, long startedGameTime, int durationTicks) {
        // `gameTime` is a double, so alpha can change between whole ticks. It returns 0 outside
        // the window and for invalid input.
        if (!Double.isFinite(gameTime) || !isValidDuration(durationTicks)) {
            return 0.0F;
        }
        double elapsed = gameTime - startedGameTime;
        if (elapsed < 0.0D || elapsed >= durationTicks) {
            return 0.0F;
        }
        // Example: duration 200 and elapsed 5 give fadeIn 0.5 and fadeOut 1, so linear is 0.5 and
        // alpha is 0.25 × 2 = 0.5. Elapsed 2.5 gives linear 0.25 and alpha 0.15625.
        double fadeIn = Math.min(1.0D, elapsed / FADE_TICKS);
        double fadeOut = Math.min(1.0D, (durationTicks - elapsed) / FADE_TICKS);
        double linear = Math.max(0.0D, Math.min(fadeIn, fadeOut));
        // Smoothstep, 3x² − 2x³, has zero slope at both ends, so the fade starts and stops gently.
        return (float) (linear * linear * (3.0D - 2.0D * linear));
    }

    public static boolean isValidLineId(int lineId) {
        // These bands are the same ranges that `categoryForLineId` tests.
        return lineId >= 1 && lineId <= 50
                || lineId >= 101 && lineId <= 110
                || lineId >= 201 && lineId <= 210
                || lineId >= 301 && lineId <= 329;
    }

    public static boolean isValidDuration(int durationTicks) {
        return durationTicks >= MIN_DURATION_TICKS && durationTicks <= MAX_DURATION_TICKS;
    }

    public static Category categoryForLineId(int lineId) {
        if (lineId >= 1 && lineId <= 50) return Category.ACTION;
        if (lineId >= 101 && lineId <= 110) return Category.MOOD;
        if (lineId >= 201 && lineId <= 210) return Category.QUOTE;
        if (lineId >= 301 && lineId <= 329) return Category.CONTEXT;
        // Any id outside every band throws here, so `translationKey` throws for it as well.
        throw new IllegalArgumentException("Unknown SECT-B bubble line id: " + lineId);
    }

    public static boolean lineMatchesActivity(int lineId, Activity activity) {
        return contains(actionPool(safeActivity(activity)), lineId);
    }

    public static boolean lineMatchesMood(int lineId, Mood mood) {
        return contains(moodPool(safeMood(mood)), lineId);
    }

    /**
     * Example: 203 falls in QUOTE with suffix 3, giving
     * "hud.teldavo_cultivation.npc_overhead.bubble.quote.3". ACTION ids keep their raw value.
     */
    public static String translationKey(int lineId) {
        Category category = categoryForLineId(lineId);
        String suffix = switch (category) {
            case ACTION -> Integer.toString(lineId);
            case MOOD -> Integer.toString(lineId - 100);
            case QUOTE -> Integer.toString(lineId - 200);
            case CONTEXT -> Integer.toString(lineId - 300);
        };
        return "hud.teldavo_cultivation.npc_overhead.bubble."
                + category.name().toLowerCase(Locale.ROOT) + "." + suffix;
    }

    public static int lineCount(Category category) {
        if (category == null) return 0;
        return switch (category) {
            // ACTION sums the real row lengths: 21 rows of two plus one of three gives 45. MOOD
            // and CONTEXT multiply the row count by fixed widths of 2 and 3.
            case ACTION -> {
                int count = 0;
                for (int[] pool : ACTION_LINE_IDS) {
                    count += pool.length;
                }
                yield count;
            }
            case MOOD -> MOOD_LINE_IDS.length * 2;
            case QUOTE -> QUOTE_LINE_IDS.length;
            case CONTEXT -> CONTEXT_LINE_IDS.length * 3;
        };
    }

    public static boolean lineMatchesContext(int lineId, Context context) {
        // A null context falls back to COMBAT, the same as in `selectContextLine`.
        Context safe = context == null ? Context.COMBAT : context;
        return contains(CONTEXT_LINE_IDS[safe.ordinal()], lineId);
    }

    private static Activity safeActivity(Activity activity) {
        return activity == null ? Activity.IDLE : activity;
    }

    private static Mood safeMood(Mood mood) {
        return mood == null ? Mood.CALM : mood;
    }

    private static int[] actionPool(Activity activity) {
        // This exhaustive enum switch has no default, so a new Activity constant will not compile
        // until it is mapped here. Callers pass the activity through `safeActivity` so it is never
        // null.
        return switch (activity) {
            case COMBAT -> ACTION_LINE_IDS[0];
            case JOURNEY_GATHER -> ACTION_LINE_IDS[1];
            case JOURNEY_HUNT -> ACTION_LINE_IDS[2];
            case JOURNEY_RECRUIT -> ACTION_LINE_IDS[3];
            case JOURNEY_RETURN -> ACTION_LINE_IDS[4];
            case SLEEPING -> ACTION_LINE_IDS[5];
            case MEDITATING -> ACTION_LINE_IDS[6];
            case WORKING -> ACTION_LINE_IDS[7];
            case GUARDING -> ACTION_LINE_IDS[8];
            case TRADING -> ACTION_LINE_IDS[9];
            case CULTIVATING -> ACTION_LINE_IDS[10];
            case IDLE -> ACTION_LINE_IDS[11];
            case ALCHEMY_WORK -> ACTION_LINE_IDS[12];
            case REFINING_WORK -> ACTION_LINE_IDS[13];
            case MORNING_ASSEMBLY -> ACTION_LINE_IDS[14];
            case GREETING -> ACTION_LINE_IDS[15];
            case CONVERSATION -> ACTION_LINE_IDS[16];
            case SPARRING -> ACTION_LINE_IDS[17];
            case WATCHING_SPARRING -> ACTION_LINE_IDS[18];
            case REVENGE -> ACTION_LINE_IDS[19];
            case JOURNEY_MINE -> ACTION_LINE_IDS[20];
            case PICK_UPGRADE -> ACTION_LINE_IDS[21];
        };
    }

    private static int[] moodPool(Mood mood) {
        return switch (mood) {
            case VIGOROUS -> MOOD_LINE_IDS[0];
            case WEARY -> MOOD_LINE_IDS[1];
            case FOCUSED -> MOOD_LINE_IDS[2];
            case TRAVELLING -> MOOD_LINE_IDS[3];
            case CALM -> MOOD_LINE_IDS[4];
        };
    }

    private static double finiteRatio(double ratio) {
        // Clamps the ratio to [0, 1]. NaN and infinities become 0.
        return Double.isFinite(ratio) ? Math.max(0.0D, Math.min(1.0D, ratio)) : 0.0D;
    }

    private static int selectPair(int[] pair, long seed, int previousLineId) {
        return selectFromPool(pair, seed, previousLineId);
    }

    private static int selectFromPool(int[] pool, long seed, int previousLineId) {
        // Example: pool {1, 2}, the seed picks index 0, and the previous line was 1, so it steps
        // to index 1 and returns 2. It only steps once, and a one-line pool can repeat.
        int index = bounded(seed, pool.length);
        if (pool.length > 1 && pool[index] == previousLineId) {
            index = (index + 1) % pool.length;
        }
        return pool[index];
    }

    private static boolean contains(int[] pool, int lineId) {
        for (int candidate : pool) {
            if (candidate == lineId) {
                return true;
            }
        }
        return false;
    }

    private static int bounded(long value, int bound) {
        // Done in long arithmetic, so negative seeds still map to 0..bound−1. A bound of zero or
        // less is treated as 1 and yields 0.
        return (int) Math.floorMod(value, (long) Math.max(1, bound));
    }

    private static long mix64(long value) {
        // Each xor-shift step is invertible, and so is each multiply by an odd constant, so
        // distinct inputs give distinct outputs while nearby inputs scatter widely.
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return value;
    }
}
