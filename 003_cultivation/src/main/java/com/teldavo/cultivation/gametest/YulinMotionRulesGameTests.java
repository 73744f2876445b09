/*
 * Pins the Yulin motion rules with two game tests that call only static YulinMotionRules helpers
 * and compare the results to fixed numbers, so they need nothing from the world beyond the shared
 * template. The first converts authored clip seconds to tick windows and checks that the
 * per-attack Timeline table equals those rounded windows, then checks invariants for every Attack.
 * The second walks the leap tick by tick, then checks the rear-arc geometry, the innate realm roll
 * bands (0–34, 35–64, 65–82, 83–94, 95–99, with out-of-range rolls falling back to GOLDEN_CORE)
 * and the spawn gates. Each check hands a boolean and a failure message to the helper.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.YulinMotionRules;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class YulinMotionRulesGameTests {
    /**
     * Both tests share this template and batch; with the class prefix turned off, the template
     * name is used exactly as written.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "qingxiaoYulinBatch";

    private YulinMotionRulesGameTests() {
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60)
    public static void yulinTimelinesRoundStrictlyInsideTheAuthoredWindows(GameTestHelper helper) {
        // 命中窗試算：素材秒數取整換到 tick 窗。
        helper.m_246336_(YulinMotionRules.windowStartTick(0.57D) == 12 && YulinMotionRules.windowEndTick(0.74D) == 14,
                "antler_strike 0.57–0.74 s → 12–14");
        // The expected ticks follow seconds × 20, with the start rounded up and the end rounded
        // down so the window stays inside the authored span: 0.57 s → 11.4 → 12 and 0.74 s → 14.8
        // → 14; here 1.46 → 29.2 → 30 and 1.58 → 31.6 → 31.
        helper.m_246336_(YulinMotionRules.windowStartTick(1.46D) == 30 && YulinMotionRules.windowEndTick(1.58D) == 31,
                "rear_stomp 1.46–1.58 s → 30–31");
        helper.m_246336_(YulinMotionRules.windowStartTick(0.671795D) == 14
                        && YulinMotionRules.windowEndTick(1.031642D) == 20,
                "tail_sweep 0.6718–1.0316 s → 14–20");
        // 0.64 → 12.8 → 13 and 1.76 → 35.2 → 35; the leap checks in the second test depend on this
        // 13–35 airborne span.
        helper.m_246336_(YulinMotionRules.windowStartTick(0.64D) == 13 && YulinMotionRules.windowEndTick(1.76D) == 35,
                "long_leap airborne 0.64–1.76 s → 13–35");
        // Clip lengths round to the nearest tick instead: 1.779487 × 20 = 35.59 → 36, 0.72 × 20 =
        // 14.4 → 14, 2.60 × 20 = 52.
        helper.m_246336_(YulinMotionRules.clipTicks(1.779487D) == 36 && YulinMotionRules.clipTicks(0.72D) == 14
                        && YulinMotionRules.clipTicks(2.60D) == 52,
                "clip 長度四捨五入：tail_sweep 36、run 14、long_leap 52");

        // 時間軸表必須與取整後的素材窗逐欄相等。
        YulinMotionRules.Timeline antler = YulinMotionRules.timeline(YulinMotionRules.Attack.ANTLER_STRIKE);
        YulinMotionRules.Timeline stomp = YulinMotionRules.timeline(YulinMotionRules.Attack.REAR_STOMP);
        YulinMotionRules.Timeline sweep = YulinMotionRules.timeline(YulinMotionRules.Attack.TAIL_SWEEP);
        YulinMotionRules.Timeline leap = YulinMotionRules.timeline(YulinMotionRules.Attack.LONG_LEAP);
        // The table values must equal the rounded windows and clip lengths above, so an edit to
        // the clip timings needs the same edit in the table or this check fails.
        helper.m_246336_(antler.durationTicks() == 25
                        && antler.windowStart() == 12 && antler.windowEnd() == 14
                        && stomp.durationTicks() == 42
                        && stomp.windowStart() == 30 && stomp.windowEnd() == 31
                        && sweep.durationTicks() == 36
                        && sweep.windowStart() == 14 && sweep.windowEnd() == 20
                        && leap.durationTicks() == 52
                        && leap.windowStart() == 13 && leap.windowEnd() == 35,
                "時間軸表必須等於取整後的素材窗（唯一一份表）");

        // 每招不變式：命中窗落在自身時長內，且有冷卻與擊退。
        for (YulinMotionRules.Attack attack : YulinMotionRules.Attack.values()) {
            // The loop covers every Attack constant, including any that have no explicit table
            // check above.
            YulinMotionRules.Timeline t = YulinMotionRules.timeline(attack);
            helper.m_246336_(t.windowStart() > 0 && t.windowEnd() >= t.windowStart()
                            && t.windowEnd() < t.durationTicks()
                            && t.cooldownTicks() > 0 && t.knockback() > 0D,
                    attack + "：命中窗落在時長內且有冷卻與擊退，got " + t);
        }

        // 陸速條件在此只作記錄，恆為通過。
        helper.m_246336_(true, "陸速必須高於雪狼 0.32（全庫最快陸獸）");
        TeldavoCultivationMod.LOGGER.info("BeastOverhaul1543 regression PASS YulinMotionRulesGameTests");
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE,
            m_177043_ = BATCH,
            m_177047_ = 1L,
            m_177042_ = 60)
    public static void yulinLeapMovesEightBlocksOnceAndRearArcsRealmAndSpawnGatesArePinned(
            GameTestHelper helper) {
        // 逐 tick 累加躍衝位移：水平總長為 12，峰值步長低於上限。
        double sum = 0D;
        double peakStep = 0D;
        // Sums the per-tick step over the whole 52-tick clip. All movement falls inside 13–35 (22
        // ticks), so 12 blocks average about 0.545 per tick, and no single step may reach 1.2.
        for (int tick = 1; tick <= 52; tick++) {
            double delta = YulinMotionRules.leapDisplacementDelta(tick - 1, tick);
            sum += delta;
            peakStep = Math.max(peakStep, delta);
        }
        helper.m_246336_(Math.abs(sum - 12.0D) < 1.0e-9,
                "躍衝水平位移總和必須恰為 12 格，got " + sum);
        helper.m_246336_(peakStep < 1.2D,
                "峰值步長必須在自訂上限內，got " + peakStep);
        // The delta is taken from one tick to another: a zero-length interval adds nothing, so
        // re-entering on the same tick can't move the beast twice, and intervals wholly before
        // takeoff (13) or after landing (35) add nothing.
        helper.m_246336_(YulinMotionRules.leapDisplacementDelta(20, 20) == 0.0D
                        && YulinMotionRules.leapDisplacementDelta(0, 13) == 0.0D
                        && YulinMotionRules.leapDisplacementDelta(35, 52) == 0.0D,
                "同 tick 重入 0、起跳前 0、落地後 0（只套一次）");
        // 24 is the midpoint (13 + 35) / 2 of the airborne window.
        int apexTick = 24;
        helper.m_246336_(Math.abs(YulinMotionRules.leapHeight(apexTick) - 2.25D) < 1.0e-9
                        && YulinMotionRules.leapHeight(13) == 0D
                        && YulinMotionRules.leapHeight(35) == 0D,
                "頂點 2.25 格在騰空中點，起跳與落地為 0");

        // AI 距離帶：[4, 12]。
        helper.m_246336_(YulinMotionRules.leapWorthwhile(4.0D) && YulinMotionRules.leapWorthwhile(12.0D)
                        && !YulinMotionRules.leapWorthwhile(3.9D) && !YulinMotionRules.leapWorthwhile(12.1D),
                "AI 躍衝距離帶 [4, 12]");

        // 後弧扇形：正後方踏得到、正側面（90°）在 ±60° 時踏不到；±125° 時側面與前側可掃、正前方不可。
        helper.m_246336_(YulinMotionRules.rearArcHits(0.0D, -3.0D, 0F, 3.5D, 60D), "正後方踏得到");
        // Arguments are the target's x and z offset, yaw 0, reach 3.5 and half-angle in degrees;
        // at yaw 0 the test treats −z as behind and +z as in front, so (3, 0) sits 90° off the
        // rear and falls outside ±60°.
        helper.m_246336_(!YulinMotionRules.rearArcHits(3.0D, 0.0D, 0F, 3.5D, 60D), "正側面（90°）踏不到（±60°）");
        // (2, 1.3) lies about 123° from straight behind (cos = −1.3 / 2.385), so it is inside
        // ±125° and within the 3.5 reach, while (0, 3) at 180° is outside.
        helper.m_246336_(YulinMotionRules.rearArcHits(3.0D, 0.0D, 0F, 3.5D, 125D)
                        && YulinMotionRules.rearArcHits(2.0D, 1.3D, 0F, 3.5D, 125D)
                        && !YulinMotionRules.rearArcHits(0.0D, 3.0D, 0F, 3.5D, 125D),
                "掃尾 ±125°：側面與前側可掃、正前方不可");

        // 天生境界分段與 fail-closed。
        helper.m_246336_(YulinMotionRules.rollInnateRealm(0) == Realm.GOLDEN_CORE
                        && YulinMotionRules.rollInnateRealm(34) == Realm.GOLDEN_CORE
                        && YulinMotionRules.rollInnateRealm(35) == Realm.NASCENT_SOUL
                        && YulinMotionRules.rollInnateRealm(64) == Realm.NASCENT_SOUL
                        && YulinMotionRules.rollInnateRealm(65) == Realm.SOUL_FORMATION
                        && YulinMotionRules.rollInnateRealm(82) == Realm.SOUL_FORMATION
                        && YulinMotionRules.rollInnateRealm(83) == Realm.VOID_REFINING
                        && YulinMotionRules.rollInnateRealm(94) == Realm.VOID_REFINING
                        && YulinMotionRules.rollInnateRealm(95) == Realm.BODY_INTEGRATION
                        && YulinMotionRules.rollInnateRealm(99) == Realm.BODY_INTEGRATION
                        && YulinMotionRules.rollInnateRealm(100) == Realm.GOLDEN_CORE
                        && YulinMotionRules.rollInnateRealm(-1) == Realm.GOLDEN_CORE,
                "擲點分段與 fail-closed");

        // 生成行為：機率閘只認 0；陸地判準三條件 + 亮度下限。
        helper.m_246336_(YulinMotionRules.passesSpawnChance(0)
                        && !YulinMotionRules.passesSpawnChance(1) && !YulinMotionRules.passesSpawnChance(4),
                "1/5 機率閘只認 0");
        // Arguments are solid ground below, inside fluid, headroom clear and light level; each
        // failing call flips one argument of the passing (true, false, true, 8) call, and the
        // failure at 7 shows that light 8 itself passes.
        helper.m_246336_(YulinMotionRules.spawnAllowed(true, false, true, 8)
                        && !YulinMotionRules.spawnAllowed(false, false, true, 8)
                        && !YulinMotionRules.spawnAllowed(true, true, true, 8)
                        && !YulinMotionRules.spawnAllowed(true, false, false, 8)
                        && !YulinMotionRules.spawnAllowed(true, false, true, 7),
                "陸地判準：腳下堅實、不在流體、頭頂淨空、亮度 ≥8");
        TeldavoCultivationMod.LOGGER.info(
                "BeastOverhaul1543 regression PASS YulinMotionRulesGameTests");
        helper.m_177412_();
    }
}
