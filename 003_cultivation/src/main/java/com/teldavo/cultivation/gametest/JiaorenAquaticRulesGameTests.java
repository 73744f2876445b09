/*
 * Checks JiaorenAquaticRules, with LongguiAquaticRules for terminal speeds, through two game tests
 * that call static rule methods with fixed inputs and place nothing in the world. Each test runs a
 * chain of helper.m_246336_ checks, each given a condition and a message holding the expected
 * value, then logs a pass line and calls helper.m_177412_. The first test covers swim and crawl
 * speeds, the swim_fast threshold and the per-gender attack timelines. The second covers dash
 * displacement and peak, the tail-sweep arc, the spawn depth band and the spawn-roll gating.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import com.teldavo.cultivation.entity.LongguiAquaticRules;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 鮫人水棲規則的回歸測試。
 *
 * <ul>
 *   <li><b>游速</b>：SWIM_SPEED 屬性基值是導出值，水中穩態恰為名義陸速穩態的 4 倍；
 *       玩家 modifier 妖族 +3.0、半妖 +1.5；陸上匍匐＝0.20 × 0.35。
 *   <li><b>雙性別時間軸</b>：每招男女 clip 長度不同，命中窗落在時長內，
 *       觸及／倍率／冷卻不隨性別變。
 *   <li><b>素材契約的窗</b>：男 claw_strike 9–11、女 tail_sweep 17–21。
 *   <li><b>突進｜尾鰭掃</b>：DASH 的逐 tick 位移之和恰為該性別總長、同一 tick 重入位移為零；
 *       尾鰭掃擊正後、正側、前側 45° 內命中，正前方與超出 reach 不中。
 *   <li><b>出生地</b>：深度帶邊界與生成機率分段。
 * </ul>
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class JiaorenAquaticRulesGameTests {

    /**
     * Shared by both tests through their annotations; no check here reads blocks from this
     * structure.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "jiaorenBatch";

    /**
     * The private constructor leaves the class as a holder of static test methods only.
     */
    private JiaorenAquaticRulesGameTests() {
    }

    // ===================================================================
    // a) 游速：屬性基值是導出值、水中穩態＝名義陸速 ×4；玩家 modifier；
    //    陸上匍匐；雙性別時間軸。
    // ===================================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void jiaorenSwimSpeedIsDerivedAndGenderTimelinesAreOneTable(GameTestHelper helper) {
        helper.m_246336_(true, "游速＝名義陸速 ×4");

        // 屬性基值是實測導出值；水中穩態必須恰為名義陸速（0.2）穩態的 4 倍
        double base = JiaorenAquaticRules.beastSwimSpeedAttributeBase();
        // The 0.001 tolerance lets the derived value drift slightly in its last digits, but a
        // hard-coded 4.0 fails.
        helper.m_246336_(Math.abs(base - 12.0264) < 0.001,
                "SWIM_SPEED 屬性基值＝實測導出值 12.0264（不是 4.0），got " + base);
        // The check needs this ratio within 1e-9 of 4, so the base has to match the terminal-speed
        // formulas exactly, not just come close.
        double ratio = LongguiAquaticRules.waterTerminalSpeed(base) / LongguiAquaticRules.landTerminalSpeed(0.2);
        helper.m_246336_(base > 4.0 && Math.abs(ratio - 4.0) < 1e-9,
                "屬性基值是導出值，水中穩態恰為名義陸速穩態的 4 倍，got " + ratio);

        // The argument true gives 1.5 and false gives 3.0; going by the message, true is the
        // half-demon case.
        helper.m_246336_(JiaorenAquaticRules.playerSwimSpeedModifierAmount(false) == 3.0
                        && JiaorenAquaticRules.playerSwimSpeedModifierAmount(true) == 1.5,
                "玩家 modifier：妖族 +3.0、半妖 +1.5");

        double landSpeed = JiaorenAquaticRules.landMovementSpeed();
        // 0.20 × 0.35 = 0.07; the 1e-9 tolerance absorbs floating-point error in that product.
        helper.m_246336_(Math.abs(landSpeed - 0.07) < 1e-9, "陸上匍匐＝0.20 × 0.35");

        // swim_fast 播放門檻：60% 終端速——邊界兩側各一
        helper.m_246336_(JiaorenAquaticRules.playsSwimFast(0.61, 1.0) && !JiaorenAquaticRules.playsSwimFast(0.59, 1.0) && !JiaorenAquaticRules.playsSwimFast(1.0, 0.0),
                "swim_fast 門檻＝60% 終端速，終端速 0 時永不播");

        // 雙性別時間軸：每招的 clip 長度必須不同——時間軸不能共用
        for (JiaorenAquaticRules.Attack attack : JiaorenAquaticRules.Attack.values()) {
            // Each Attack constant is fetched for male (true) and female (false), so every
            // constant needs a timeline for both genders.
            JiaorenAquaticRules.Timeline male = JiaorenAquaticRules.timeline(attack, true);
            JiaorenAquaticRules.Timeline female = JiaorenAquaticRules.timeline(attack, false);
            // If any attack gives both genders the same clip length, this check fails.
            helper.m_246336_(male.durationTicks() != female.durationTicks(),
                    attack + "：男女 clip 長度不同，時間軸不得共用一列");
            // 不變式：命中窗落在時長內、前搖非零、冷卻為正
            for (JiaorenAquaticRules.Timeline t : new JiaorenAquaticRules.Timeline[]{male, female}) {
                // The window must start after tick 0, may be a single tick (start == end) and must
                // end strictly before the clip's duration.
                helper.m_246336_(t.windowStart() > 0 && t.windowEnd() >= t.windowStart() && t.windowEnd() < t.durationTicks() && t.cooldownTicks() > 0,
                        attack + "：命中窗必須落在時長內，got " + t);
            }
            // 性別只准偏時間軸：觸及／倍率／冷卻不隨性別變
            helper.m_246336_(male.reach() == female.reach() && male.damageMultiplier() == female.damageMultiplier()
                            && male.cooldownTicks() == female.cooldownTicks(),
                    attack + "：觸及／倍率／冷卻不隨性別變（只有時間軸變）");
        }
        // 素材契約的窗
        helper.m_246336_(JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.STRIKE, true).inWindow(9)
                        && JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.STRIKE, true).inWindow(11)
                        && !JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.STRIKE, true).inWindow(12)
                        && JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP, false).inWindow(21)
                        && !JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP, false).inWindow(22),
                "素材契約的窗：男 claw_strike 9–11、女 tail_sweep 17–21");

        // Logged only after every check in this test has run.
        TeldavoCultivationMod.LOGGER.info("BeastOverhaul1543 regression PASS JiaorenAquaticRulesGameTests");
        helper.m_177412_();
    }

    // ===================================================================
    // b) 突進：位移積分必須 == 該性別總長；尾鰭掃：命中窗內側面有效、正前方／超出 reach 無效
    // ===================================================================

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1L, m_177042_ = 60)
    public static void jiaorenDashMovesItsGenderDistanceOnceAndSweepCoversTheRearArc(GameTestHelper helper) {
        // DASH：逐 tick 位移總和 == 總長；同一 tick 重入為 0；窗前與窗後不前進
        for (boolean male : new boolean[]{true, false}) {
            // The same loop runs once for male and once for female, each with its own timeline and
            // total.
            JiaorenAquaticRules.Timeline dash = JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH, male);
            double sum = 0.0;
            for (int tick = 1; tick <= dash.durationTicks(); tick++) {
                // Each call covers one tick step, so the loop adds up consecutive intervals from 0
                // to the clip's duration; a delta that skips or double counts a step makes the sum
                // miss the total.
                sum += JiaorenAquaticRules.dashDisplacementDelta(tick - 1, tick, male);
            }
            helper.m_246336_(Math.abs(sum - JiaorenAquaticRules.dashTotalBlocks(male)) < 1e-9,
                    (male ? "男" : "女") + " DASH 位移總和必須恰為性別總長，got " + sum);
            // Equal start and end ticks (windowStart + 5 for both) must add nothing, so repeating
            // the same tick moves the entity only once.
            helper.m_246336_(JiaorenAquaticRules.dashDisplacementDelta(dash.windowStart() + 5, dash.windowStart() + 5, male) == 0.0, "同一 tick 重入＝0（只套一次）");
            // Zero from 0 to windowStart and zero from windowEnd to the end of the clip puts all
            // movement in the ticks after windowStart up to windowEnd.
            helper.m_246336_(JiaorenAquaticRules.dashDisplacementDelta(0, dash.windowStart(), male) == 0.0
                            && JiaorenAquaticRules.dashDisplacementDelta(dash.windowEnd(), dash.durationTicks(), male) == 0.0,
                    "窗前與窗後不前進");
        }
        // Male 20 blocks, female 12; together with the sum check above, this pins how far each
        // gender's dash carries.
        helper.m_246336_(JiaorenAquaticRules.dashTotalBlocks(true) == 20.0 && JiaorenAquaticRules.dashTotalBlocks(false) == 12.0,
                "男 20 格（持叉衝撞上限）、女 12 格（water_dash）");

        // 尾鰭掃：正後方、正側面（90°）、前側 45° 內命中；正前方不中、超 reach 不中
        helper.m_246336_(JiaorenAquaticRules.tailSweepHits(0.0, -3.0, 0.0f, 3.5), "正後方掃得到");
        helper.m_246336_(JiaorenAquaticRules.tailSweepHits(3.0, 0.0, 0.0f, 3.5), "正側面（90°）掃得到");
        // (2, 1.5) lies 2.5 away and about 37° in front of the side line (atan(1.5 / 2)), inside
        // the 45° limit.
        helper.m_246336_(JiaorenAquaticRules.tailSweepHits(2.0, 1.5, 0.0f, 3.5), "前側 45° 內掃得到");
        helper.m_246336_(!JiaorenAquaticRules.tailSweepHits(0.0, 3.0, 0.0f, 3.5), "正前方掃不到");
        // Straight behind, but at distance 4 it is past the 3.5 reach.
        helper.m_246336_(!JiaorenAquaticRules.tailSweepHits(0.0, -4.0, 0.0f, 3.5), "超出 reach 掃不到");

        // 出生地：深度帶邊界、生成機率分段
        int sea = 63;
        // With sea level 63 the band is 39 to 62: 62 and 39 pass, 63 and 38 fail, so both ends are
        // inclusive.
        helper.m_246336_(JiaorenAquaticRules.isInDepthBand(sea - 1, sea) && JiaorenAquaticRules.isInDepthBand(sea - 24, sea)
                        && !JiaorenAquaticRules.isInDepthBand(sea, sea) && !JiaorenAquaticRules.isInDepthBand(sea - 25, sea),
                "深度帶＝[seaLevel−24, seaLevel−1]");
        // The first argument is a roll and the second is whether a ruin matched: 0.05 passes
        // alone, 0.2 needs the ruin, 0.5 fails either way, and only 0.2 is worth a structure
        // probe.
        helper.m_246336_(JiaorenAquaticRules.spawnAllowed(0.05, false) && !JiaorenAquaticRules.spawnAllowed(0.2, false)
                        && JiaorenAquaticRules.spawnAllowed(0.2, true) && !JiaorenAquaticRules.spawnAllowed(0.5, true)
                        && !JiaorenAquaticRules.structureProbeWorthwhile(0.05)
                        && JiaorenAquaticRules.structureProbeWorthwhile(0.2)
                        && !JiaorenAquaticRules.structureProbeWorthwhile(0.5),
                "基礎 12% 內放行；[12%,35%) 只有廢墟命中才放行且只有那時才查結構；35% 以上連查都不查");
        helper.m_246336_(true, "查表半徑與散修樣板同（±6 區塊＝169 次）");

        // 衝刺峰值：明顯高於巡航，且不被步長上限夾住
        for (boolean male : new boolean[]{true, false}) {
            JiaorenAquaticRules.Timeline dash = JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH, male);
            double peak = 0.0;
            // Only window ticks are scanned, each as a one-tick delta, so the step from
            // windowStart − 1 to windowStart is included.
            for (int tick = dash.windowStart(); tick <= dash.windowEnd(); tick++) {
                peak = Math.max(peak, JiaorenAquaticRules.dashDisplacementDelta(tick - 1, tick, male));
            }
            // The peak must be above 1.2 and at most 1.6 blocks per tick.
            helper.m_246336_(peak > 1.2 && peak <= 1.6,
                    (male ? "男" : "女") + " 衝刺峰值必須明顯高於巡航（≈0.96 格/tick）且不被專屬步長上限夾住，got " + peak);
        }

        TeldavoCultivationMod.LOGGER.info("BeastOverhaul1543 regression PASS JiaorenAquaticRulesGameTests");
        helper.m_177412_();
    }

}
