/*
 * Picks the overhead speech-bubble line and display window for sect NPCs using only deterministic
 * arithmetic on seeds, so equal inputs give equal results. cycleSeed mixes an NPC UUID and a start
 * time into a seed. activityForJourneyPurpose and moodFor turn NPC state into Activity and Mood
 * labels. select rolls a category, picks a line id from the matching pool and draws a 200–600 tick
 * duration. isWithinDisplayDistance, isWindowActive and fadeAlpha gate and ease drawing. Line ids
 * sit in disjoint numeric bands per category, which categoryForLineId and translationKey map back
 * to categories and language keys.
 */
package com.teldavo.cultivation.cultivation.sect;

import java.util.Locale;
import java.util.UUID;

/**
 * 宗门门人"头顶文字冒泡"(SECT-B) 的布局无关纯规则。
 *
 * <p>
 * 本类刻意不依赖 Minecraft / Forge / 世界渲染：确定性轮换选择、分类选择、
 * 距离门槛与渐显判定都是纯函数，可直接用 JUnit 断言；渲染侧通过
 * {@link #selectLineId}、{@link #fadeAlpha}、{@link #isWithinDisplayDistance} 取得数值。
 *
 * <p>
 * 门人外出目的经 {@link #activityForJourneyPurpose(String)} 映射为 {@link Activity} 标签。
 */
public final class SectNpcOverheadBubbleRules {

    /** 显示时长(tick)：10 秒 ~ 30 秒。 @see #isValidDuration */
    public static final int MIN_DURATION_TICKS = 200;
    /**
     * Inclusive upper bound: select draws from 401 values, so both 200 and 600 can occur, and
     * isValidDuration accepts both ends.
     */
    public static final int MAX_DURATION_TICKS = 600;

    /** 淡入/淡出时长(tick)。 @see #fadeAlpha */
    public static final int FADE_TICKS = 10;

    /** 距离门槛(格)：只为 ≤8 格的少量门人显示头顶文字。 @see #isWithinDisplayDistance */
    public static final double DISPLAY_DISTANCE = 8.0D;
    /**
     * The squared threshold of 64.0 lets callers compare against squared distance without taking a
     * square root.
     */
    public static final double DISPLAY_DISTANCE_SQ = DISPLAY_DISTANCE * DISPLAY_DISTANCE;

    /** 分类 roll 的累积边界(roll 取值 0-99)： */
    private static final int ACTION_WEIGHT_END = 60; // 0-59：ACTION
    /**
     * Both bounds are exclusive ends: a normalized roll of 59 is ACTION, 60 and 89 are MOOD, and
     * 90 is QUOTE, giving 60/30/10 odds over a uniform roll.
     */
    private static final int MOOD_WEIGHT_END = 90;  // 60-89：MOOD
    // 90-99：QUOTE
    // CONTEXT 不参与 roll，只经 selectContextLine / lineForCombatCue 取得

    private static final int[][] ACTION_LINE_IDS = {
            {1, 2},
            {3, 4},
            {5, 6},
            {7, 8},
            {9, 10},
            {11, 12},
            {13, 14},
            {15, 16},
            {17, 18},
            {19, 20},
            {21, 22},
            {23, 24},
            {25, 26},
            {27, 28},
            {29, 30},
            {31, 32},
            {33, 34},
            {35, 36},
            {37, 38},
            {39, 40},
            {41, 42},
            {43, 44, 45}
    };
    /**
     * The row is chosen by moodPool's explicit switch, not by the Mood ordinal; every row holds
     * exactly two ids, which lineCount relies on when it multiplies by 2.
     */
    private static final int[][] MOOD_LINE_IDS = {
            {101, 102},
            {103, 104},
            {105, 106},
            {107, 108},
            {109, 110}
    };
    /**
     * One flat pool shared by every NPC, whatever its activity or mood.
     */
    private static final int[] QUOTE_LINE_IDS = {
            201, 202, 203, 204, 205, 206, 207, 208, 209, 210
    };
    /**
     * Rows are indexed by Context.ordinal(), so row order must match the Context declaration
     * order; each row holds three ids, which lineCount assumes when it multiplies by 3.
     */
    private static final int[][] CONTEXT_LINE_IDS = {
            {301, 302, 303}, // MINING_HALL
            {304, 305, 306}, // HERBAL_HALL
            {307, 308, 309}, // TREASURE_HALL
            {310, 311, 312}, // GATEHOUSE_GUARD
            {313, 314, 315}, // SECT_SHOP
            {316, 317, 318}, // CRISIS
            {319, 320, 321}, // COMBAT
            {322, 323, 324}, // VOID_TRAVEL
            {325, 326, 327} // COMPANION_DEATH
    };

    private SectNpcOverheadBubbleRules() {
    }

    // ------------------------------------------------------------------
    // 分类与标签
    // ------------------------------------------------------------------

    /** 台词分类；roll 只产出 ACTION/MOOD/QUOTE。 @see #categoryForRoll */
    public enum Category {
        /**
         * categoryForRoll never yields CONTEXT; it appears only when a caller passes it in or when
         * categoryForLineId maps the 301–327 band.
         */
        ACTION, MOOD, QUOTE, CONTEXT
    }

    /** 门人当前活动标签，决定 ACTION 台词池。 @see #activityForJourneyPurpose */
    public enum Activity {
        /**
         * Every constant needs a case in actionPool, because that switch has no default and must
         * be exhaustive to compile.
         */
        COMBAT, JOURNEY_GATHER, JOURNEY_HUNT, JOURNEY_RECRUIT, JOURNEY_RETURN,
        SLEEPING, MEDITATING, WORKING, GUARDING, TRADING, CULTIVATING, IDLE,
        ALCHEMY_WORK, REFINING_WORK, MORNING_ASSEMBLY, GREETING, CONVERSATION,
        SPARRING, WATCHING_SPARRING,
        REVENGE,
        JOURNEY_MINE,
        PICK_UPGRADE
    }

    /** 门人情绪标签(由活动与健康/灵气比例推导)，决定 MOOD 台词池。
     *  @see #moodFor(Activity, double, double) */
    public enum Mood {
        /**
         * Each constant maps to one MOOD_LINE_IDS row in moodPool, so adding one needs both a new
         * row and a new case.
         */
        VIGOROUS, WEARY, FOCUSED, TRAVELLING, CALM
    }

    /** 语境标签，决定 CONTEXT 台词池；null 视为 COMBAT。 @see #selectContextLine */
    public enum Context {
        /**
         * Declaration order doubles as the CONTEXT_LINE_IDS row index, so reordering constants
         * changes which lines each context shows.
         */
        MINING_HALL, HERBAL_HALL, TREASURE_HALL, GATEHOUSE_GUARD, SECT_SHOP, CRISIS,
        COMBAT, VOID_TRAVEL, COMPANION_DEATH
    }

    /** 战斗提示对应的固定 COMBAT 语境台词。 */
    public enum CombatCue {
        /**
         * All four ids lie in the COMBAT context row 319–321, and PURSUIT and REINFORCEMENT share
         * 321.
         */
        CHARGE(319),
        DODGE(320),
        PURSUIT(321),
        REINFORCEMENT(321);

        private final int lineId;

        CombatCue(int lineId) {
            this.lineId = lineId;
        }

        public int lineId() {
            return lineId;
        }
    }

    /** 一次冒泡选择结果：锁定该 cycle 的台词 + 显示时长。 @see #select */
    public record Selection(int lineId, int durationTicks) {
    }

    // ------------------------------------------------------------------
    // 选择
    // ------------------------------------------------------------------

    /**
     * 由种子先 roll 分类，再在对应池中选台词，并得出 200~600 tick 的显示时长；
     * previousLineId 用于避免与上一句重复。
     */
    public static Selection select(long nameSeed, Activity activity, Mood mood, int previousLineId) {
        // The raw seed taken mod 100 drives the category roll. The line pick and the duration each
        // xor the seed with a different constant and mix it, so the three draws do not track each
        // other.
        Category category = categoryForRoll(bounded(nameSeed, 100));
        int lineId = selectLineId(
                category,
                activity,
                mood,
                mix64(nameSeed ^ 0x6A09E667F3BCC909L),
                previousLineId);
        // floorMod by 401 gives 0–400, so the duration spans 200–600 inclusive. For example, a
        // mixed value of 1000 gives 1000 mod 401 = 198, a duration of 398 ticks.
        int duration = MIN_DURATION_TICKS + bounded(mix64(nameSeed ^ 0xBB67AE8584CAA73BL), MAX_DURATION_TICKS - MIN_DURATION_TICKS + 1);
        return new Selection(lineId, duration);
    }

    /**
     * 把 roll 归一到 [0,100) 后映射分类：&lt;60 ACTION，&lt;90 MOOD，其余 QUOTE。
     */
    public static Category categoryForRoll(int roll) {
        // floorMod keeps any int in range: a roll of -1 becomes 99 (QUOTE), and 175 becomes 75
        // (MOOD).
        int normalized = Math.floorMod(roll, 100);
        if (normalized < ACTION_WEIGHT_END) {
            return Category.ACTION;
        }
        if (normalized < MOOD_WEIGHT_END) {
            return Category.MOOD;
        }
        return Category.QUOTE;
    }

    /**
     * 在分类对应的台词池中选台词；null 分类视为 ACTION，CONTEXT 分类固定使用 COMBAT 语境池。
     */
    public static int selectLineId(Category category, Activity activity, Mood mood, long nameSeed, int previousLineId) {
        // A null category falls back to ACTION; a null activity or mood is replaced by IDLE or
        // CALM in the branches below.
        Category safeCategory = category == null ? Category.ACTION : category;
        return switch (safeCategory) {
            case ACTION -> selectPair(actionPool(safeActivity(activity)), nameSeed, previousLineId);
            case MOOD -> selectPair(moodPool(safeMood(mood)), nameSeed, previousLineId);
            case QUOTE -> selectFromPool(QUOTE_LINE_IDS, nameSeed, previousLineId);
            // This path has no context argument, so it always draws from the COMBAT row 319–321;
            // other contexts are reached only through selectContextLine.
            case CONTEXT -> selectFromPool(CONTEXT_LINE_IDS[Context.COMBAT.ordinal()], nameSeed, previousLineId);
        };
    }

    /**
     * 从给定语境的台词池中选台词；null 语境视为 COMBAT。
     */
    public static int selectContextLine(Context context, long cycleSeed, int previousLineId) {
        Context safeContext = context == null ? Context.COMBAT : context;
        return selectFromPool(
                CONTEXT_LINE_IDS[safeContext.ordinal()],
                cycleSeed,
                previousLineId);
    }

    public static int lineForCombatCue(CombatCue cue) {
        return (cue == null ? CombatCue.PURSUIT : cue).lineId();
    }

    /** 由 NPC UUID 与开始时刻混合出本轮种子；无 UUID 时只用开始时刻。 */
    public static long cycleSeed(UUID npcUuid, long startedGameTime) {
        // Without a UUID, every NPC started on the same tick gets the same seed.
        if (npcUuid == null) {
            return mix64(startedGameTime);
        }
        // The rotations put the low UUID half and the start time at different bit offsets before
        // the xor. mix64 is reversible, so a different start time always gives this NPC a
        // different seed.
        return mix64(npcUuid.getMostSignificantBits()
                ^ Long.rotateLeft(npcUuid.getLeastSignificantBits(), 23)
                ^ Long.rotateLeft(startedGameTime, 41));
    }

    // ------------------------------------------------------------------
    // 情绪与活动映射
    // ------------------------------------------------------------------

    /**
     * 情绪映射：健康 &lt;50% 或灵气 &lt;20% → WEARY；战斗/复仇 → FOCUSED；外出 → TRAVELLING；
     * 专注类活动 → FOCUSED；否则健康 ≥85% 且灵气 ≥65% → VIGOROUS，其余 CALM。
     */
    public static Mood moodFor(Activity activity, double healthRatio, double qiRatio) {
        Activity safeActivity = safeActivity(activity);
        // Stress is checked first, so a stressed NPC reads WEARY even in combat or on a journey;
        // non-finite ratios clamp to 0 and count as stressed. For example, health 0.9 and qi 0.1
        // in COMBAT give WEARY.
        boolean stressed = finiteRatio(healthRatio) < 0.5D
                || finiteRatio(qiRatio) < 0.2D;
        if (stressed) {
            return Mood.WEARY;
        }
        if (safeActivity == Activity.COMBAT
                || safeActivity == Activity.REVENGE) {
            return Mood.FOCUSED;
        }
        if (safeActivity == Activity.JOURNEY_GATHER
                || safeActivity == Activity.JOURNEY_HUNT
                || safeActivity == Activity.JOURNEY_RECRUIT
                || safeActivity == Activity.JOURNEY_MINE
                || safeActivity == Activity.JOURNEY_RETURN) {
            return Mood.TRAVELLING;
        }
        boolean focused = safeActivity == Activity.MEDITATING
                || safeActivity == Activity.CULTIVATING
                || safeActivity == Activity.WORKING
                || safeActivity == Activity.ALCHEMY_WORK
                || safeActivity == Activity.REFINING_WORK
                || safeActivity == Activity.MORNING_ASSEMBLY
                || safeActivity == Activity.SPARRING;
        if (focused) {
            return Mood.FOCUSED;
        }
        // Reached only by IDLE, SLEEPING, GUARDING, TRADING, GREETING, CONVERSATION,
        // WATCHING_SPARRING and PICK_UPGRADE. For example, health 0.9 with qi 0.7 gives VIGOROUS,
        // while qi 0.6 gives CALM.
        if (finiteRatio(healthRatio) >= 0.85D && finiteRatio(qiRatio) >= 0.65D) {
            return Mood.VIGOROUS;
        }
        return Mood.CALM;
    }

    /** 外出目的 → 活动标签；null 或未知 purpose → IDLE。 */
    public static Activity activityForJourneyPurpose(String purpose) {
        if (purpose == null) {
            return Activity.IDLE;
        }
        // Matching is exact and case-sensitive, so "Gather" maps to IDLE.
        return switch (purpose) {
            case "gather" -> Activity.JOURNEY_GATHER;
            case "hunt" -> Activity.JOURNEY_HUNT;
            case "recruit" -> Activity.JOURNEY_RECRUIT;
            case "mine" -> Activity.JOURNEY_MINE;
            case "return" -> Activity.JOURNEY_RETURN;
            default -> Activity.IDLE;
        };
    }

    // ------------------------------------------------------------------
    // 范围门槛 + 渐显
    // ------------------------------------------------------------------

    /** 门槛 ≤8 格(按平方距离比较)。 */
    public static boolean isWithinDisplayDistance(double distanceSq) {
        // NaN, infinite and negative inputs are rejected, while exactly 64.0 (8 blocks) still
        // counts as inside.
        return Double.isFinite(distanceSq) && distanceSq >= 0.0D && distanceSq <= DISPLAY_DISTANCE_SQ;
    }

    /** 仅在锁定的 cycle 时长窗口内活跃。 @see #isValidDuration */
    public static boolean isWindowActive(long gameTime, long startedGameTime, int durationTicks) {
        // An invalid duration or a start in the future both report inactive. For example, start
        // 1000 with duration 200 is active for game times 1000 through 1199.
        if (!isValidDuration(durationTicks) || gameTime < startedGameTime) {
            return false;
        }
        long age = gameTime - startedGameTime;
        return age >= 0L && age < durationTicks;
    }

    /**
     * 渐显 0→1→0：取 min(elapsed/FADE_TICKS, (T-elapsed)/FADE_TICKS) 再 smoothstep，首尾各 10 tick。
     */
    public static float fadeAlpha(double elapsedTicks, long startedGameTime, int durationTicks) {
        if (!Double.isFinite(elapsedTicks) || !isValidDuration(durationTicks)) {
            return 0.0F;
        }
        // elapsedTicks is treated as a point in game time: subtracting startedGameTime gives the
        // age within the window, and fractional values are allowed.
        double elapsed = elapsedTicks - startedGameTime;
        if (elapsed < 0.0D || elapsed >= durationTicks) {
            return 0.0F;
        }
        double fadeIn = Math.min(1.0D, elapsed / FADE_TICKS);
        double fadeOut = Math.min(1.0D, (durationTicks - elapsed) / FADE_TICKS);
        double eased = Math.max(0.0D, Math.min(fadeIn, fadeOut));
        // Applies smoothstep to min(fadeIn, fadeOut). With duration 200: age 5 gives 0.5 and then
        // 0.5·0.5·2 = 0.5; age 100 gives 1; age 195 gives 0.5; age 199.9 gives about 0.0003.
        return (float) (eased * eased * (3.0D - 2.0D * eased));
    }

    /** 冒泡窗口时长是否在 10 ~ 30 秒内。 */
    public static boolean isValidDuration(int durationTicks) {
        return durationTicks >= MIN_DURATION_TICKS && durationTicks <= MAX_DURATION_TICKS;
    }

    // ------------------------------------------------------------------
    // 台词 key 反查
    // ------------------------------------------------------------------

    /** lineId 是否落在四个分类的 id 区间内。 */
    public static boolean isValidLineId(int lineId) {
        // The bands match the ranges categoryForLineId accepts, so a true result means
        // translationKey will not throw.
        return (lineId >= 1 && lineId <= 50)
                || (lineId >= 101 && lineId <= 110)
                || (lineId >= 201 && lineId <= 210)
                || (lineId >= 301 && lineId <= 327);
    }

    /**
     * lineId 反查分类；越界抛 IllegalArgumentException。
     */
    public static Category categoryForLineId(int lineId) {
        if (lineId >= 1 && lineId <= 50) {
            return Category.ACTION;
        }
        if (lineId >= 101 && lineId <= 110) {
            return Category.MOOD;
        }
        if (lineId >= 201 && lineId <= 210) {
            return Category.QUOTE;
        }
        if (lineId >= 301 && lineId <= 327) {
            return Category.CONTEXT;
        }
        // Ids between bands, such as 0 or 60, throw here, and translationKey passes the exception
        // on.
        throw new IllegalArgumentException("Unknown SECT-B bubble line id: " + lineId);
    }

    /**
     * 台词是否在给定活动的 ACTION 台词池里；null 活动视为 IDLE。
     */
    public static boolean lineMatchesActivity(int lineId, Activity activity) {
        // Only the activity's action pool is searched, so a MOOD, QUOTE or CONTEXT id always
        // returns false.
        return contains(actionPool(safeActivity(activity)), lineId);
    }

    /**
     * 台词是否在给定情绪的 MOOD 台词池里；null 情绪视为 CALM。
     */
    public static boolean lineMatchesMood(int lineId, Mood mood) {
        return contains(moodPool(safeMood(mood)), lineId);
    }

    /**
     * 语言 key：分类名小写 + "." + 分类内序号(ACTION 为 lineId，其余减去 100/200/300)。
     */
    public static String translationKey(int lineId) {
        Category category = categoryForLineId(lineId);
        String suffix = switch (category) {
            case ACTION -> Integer.toString(lineId);
            case MOOD -> Integer.toString(lineId - 100);
            case QUOTE -> Integer.toString(lineId - 200);
            case CONTEXT -> Integer.toString(lineId - 300);
        };
        // Locale.ROOT keeps the lower-cased name independent of the default locale. For example,
        // lineId 103 yields "hud.teldavo_cultivation.npc_overhead.bubble.mood.3", and 45 yields
        // "...bubble.action.45".
        return "hud.teldavo_cultivation.npc_overhead.bubble." + category.name().toLowerCase(java.util.Locale.ROOT) + "." + suffix;
    }

    /**
     * 各分类台词条数；null 分类为 0。
     */
    public static int lineCount(Category category) {
        if (category == null) {
            return 0;
        }
        return switch (category) {
            // Row lengths are summed because the last ACTION row has three ids: 21·2 + 3 = 45.
            case ACTION -> {
                int count = 0;
                for (int[] actionRow : ACTION_LINE_IDS) {
                    count += actionRow.length;
                }
                yield count;
            }
            case MOOD -> MOOD_LINE_IDS.length * 2;
            case QUOTE -> QUOTE_LINE_IDS.length;
            case CONTEXT -> CONTEXT_LINE_IDS.length * 3;
        };
    }

    /**
     * 台词是否在给定语境的 CONTEXT 台词池里；null 语境视为 COMBAT。
     */
    public static boolean lineMatchesContext(int lineId, Context context) {
        Context safeContext = context == null ? Context.COMBAT : context;
        return contains(CONTEXT_LINE_IDS[safeContext.ordinal()], lineId);
    }

    private static Activity safeActivity(Activity activity) {
        return activity == null ? Activity.IDLE : activity;
    }

    private static Mood safeMood(Mood mood) {
        return mood == null ? Mood.CALM : mood;
    }

    /**
     * Rows are mapped by explicit case, not by ordinal. The switch has no default, so adding an
     * Activity constant without a case stops compilation. PICK_UPGRADE's row holds three ids;
     * every other row holds two.
     */
    private static int[] actionPool(Activity activity) {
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

    /**
     * Non-finite values become 0, and others are clamped to [0,1]: a ratio of 1.5 is treated as 1,
     * and NaN as fully drained.
     */
    private static double finiteRatio(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    private static int selectPair(int[] pair, long nameSeed, int previousLineId) {
        return selectFromPool(pair, nameSeed, previousLineId);
    }

    private static int selectFromPool(int[] pool, long nameSeed, int previousLineId) {
        int index = bounded(nameSeed, pool.length);
        int lineId = pool[index];
        // A single-entry pool keeps its only line even when it repeats. For example, with pool
        // {1,2}, index 0 picks 1; if 1 was the previous line, index 1 gives 2. In a three-entry
        // pool the step wraps from the last entry to the first.
        if (pool.length > 1 && lineId == previousLineId) {
            index = (index + 1) % pool.length;
            lineId = pool[index];
        }
        return lineId;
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
        // floorMod keeps negative seeds non-negative, and Math.max(1, bound) avoids a zero
        // divisor; for example, value -3 with bound 2 gives 1.
        return (int) Math.floorMod(value, Math.max(1, bound));
    }

    private static long mix64(long value) {
        long mixed = value;
        // Each step xors in shifted high bits and then multiplies by an odd constant. Both
        // operations are reversible, so distinct inputs always give distinct outputs.
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return mixed ^ (mixed >>> 31);
    }

}
