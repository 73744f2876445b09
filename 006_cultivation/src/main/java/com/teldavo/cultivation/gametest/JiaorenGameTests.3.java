/*
 * Game tests for the Jiaoren beast's three physical attacks: strike, tail sweep and dash. Each
 * test spawns beasts and husk targets on a floor and starts an attack through a game-test entry
 * point. It then calls tickCombatForGameTest a set number of times and compares husk health,
 * cooldowns and position with what JiaorenAquaticRules gives for that attack. Most checks run once
 * for a male and once for a female beast, because the timeline and dash distance are looked up
 * with the sex flag. Every spawned entity goes into a list that a finally block discards before
 * the fixture is purged.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import com.teldavo.cultivation.entity.JiaorenCombatController;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.entity.LongguiAquaticRules;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests are registered under the mod namespace, and with the class-name prefix turned off the
 * "sect_cleanup_empty" template name is used exactly as written.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class JiaorenGameTests {

    /**
     * Checks that a strike deals no damage before its window, deals damage on the window tick
     * itself, never deals damage a second time, and then leaves a cooldown that blocks a new
     * strike.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 300)
    public static void jiaorenStrikeSettlesOnceForBothSexes(GameTestHelper helper) {
        floor(helper);
        // Each entity is added the moment it exists, so the finally block can still remove it if a
        // check throws partway through a pass.
        List<Entity> spawned = new ArrayList<>();
        try {
            for (boolean male : new boolean[]{true, false}) {
                JiaorenEntity beast = jiaoren(helper, 5, 2, 5, male, Realm.QI_REFINING);
                spawned.add(beast);
                Husk prey = husk(helper, 6, 2, 5);
                spawned.add(prey);
                face(beast, prey);

                // The timeline is fetched per sex, because windowStart and durationTicks may
                // differ between the two.
                JiaorenAquaticRules.Timeline timeline = JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.STRIKE,
                        male);
                helper.m_246336_(beast.beginStrikeForGameTest(prey),
                        (male ? "男" : "女") + "：揮擊必須開得起來");
                float full = prey.m_21223_();
                // After windowStart − 1 ticks the window has not been reached, so health must be
                // unchanged; with a windowStart of 6, five ticks run here and the sixth call below
                // must settle the hit.
                for (int t = 0; t < timeline.windowStart() - 1; t++) {
                    beast.tickCombatForGameTest();
                }
                helper.m_246336_(prey.m_21223_() == full,
                        (male ? "男" : "女") + "：窗前一滴血都不得掉");
                // This single call is tick windowStart, the first tick on which damage is allowed.
                beast.tickCombatForGameTest();
                float afterWindow = prey.m_21223_();
                helper.m_246336_(afterWindow < full,
                        (male ? "男" : "女") + "：第 " + timeline.windowStart() + " tick 必須結算，血量 "
                                + full + " -> " + afterWindow);
                // Together with the ticks above, this makes durationTicks + 2 calls in all, which
                // runs two ticks past the end of the timeline to catch any late or repeated
                // settlement.
                for (int t = timeline.windowStart(); t < timeline.durationTicks() + 2; t++) {
                    beast.tickCombatForGameTest();
                }
                helper.m_246336_(prey.m_21223_() == afterWindow,
                        (male ? "男" : "女") + "：一次施放只結算一次");
                helper.m_246336_(!beast.hasActiveAttackForGameTest(),
                        (male ? "男" : "女") + "：整段走完必須收招");
                // The cooldown must already be above zero once the attack ends, and the next check
                // confirms that a strike is refused while it lasts.
                helper.m_246336_(beast.strikeCooldownRemainingForGameTest() > 0,
                        (male ? "男" : "女") + "：冷卻必須真的寫進去");
                helper.m_246336_(!beast.beginStrikeForGameTest(prey),
                        (male ? "男" : "女") + "：冷卻中不得再揮一次");
                // Both sexes spawn at the same spots, so this pass's beast and husk are dropped
                // before the next pass begins.
                beast.m_146870_();
                prey.m_146870_();
            }
            helper.m_177412_();
        } finally {
            // Cleanup runs on success and on failure alike, so a failed pass leaves no entities
            // behind for the rest of the batch.
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Checks that a tail sweep hits a target behind the beast and spares one straight ahead. It
     * also checks that the sweep neither turns nor moves the beast. Finally it uses a flanking
     * target to prove that the AI's threat check and the server's hit check share the Jiaoren arc.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 300)
    public static void jiaorenTailSweepSettlesBehindForBothSexesAndNeverMovesTheBody(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            for (boolean male : new boolean[]{true, false}) {
                JiaorenEntity beast = jiaoren(helper, 7, 2, 7, male, Realm.FOUNDATION_BUILDING);
                spawned.add(beast);
                // 面 +X
                beast.m_146922_(-90.0f);
                beast.f_20883_ = -90.0f;
                beast.f_20885_ = -90.0f;
                // With the beast at x=7 facing +X, the husk at x=5 lies two blocks straight behind
                // it and the husk at x=9 two blocks straight ahead.
                Husk behind = husk(helper, 5, 2, 7); // x=5 = 身後
                spawned.add(behind);
                Husk ahead = husk(helper, 9, 2, 7); // x=9 = 正前方，一滴都不得掉
                spawned.add(ahead);

                float behindFull = behind.m_21223_();
                float aheadFull = ahead.m_21223_();
                Vec3 before = beast.m_20182_();
                float yawBefore = beast.m_146908_();
                JiaorenAquaticRules.Timeline timeline = JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP,
                        male);

                helper.m_246336_(beast.beginTailSweepForGameTest(behind),
                        (male ? "男" : "女") + "：掃尾必須開得起來");
                // The yaw must stay within 0.0001 of its value before the sweep, since the sweep
                // hits behind the beast and turning toward the target would swing the arc away
                // from it.
                helper.m_246336_(Math.abs(beast.m_146908_() - yawBefore) < 0.0001f,
                        (male ? "男" : "女") + "：掃尾不得轉身（否則永遠掃不到任何人）");
                for (int t = 0; t < timeline.durationTicks() + 2; t++) {
                    beast.tickCombatForGameTest();
                }
                float behindAfter = behind.m_21223_();
                helper.m_246336_(behindAfter < behindFull,
                        (male ? "男" : "女") + "：背後那一位必須被掃到");
                helper.m_246336_(ahead.m_21223_() == aheadFull,
                        (male ? "男" : "女") + "：正前方那一位一滴都不得掉");
                // One hit is attack damage × the timeline's damage multiplier + beastAttackBonus,
                // and a loss above that plus 1e-3 float slack means the target was hit more than
                // once.
                double single = beast.m_21133_(Attributes.f_22281_) * timeline.damageMultiplier()
                        + beast.beastAttackBonus();
                helper.m_246336_(behindFull - behindAfter <= single + 1e-3,
                        (male ? "男" : "女") + "：一次施放只結算一次，實掉 "
                                + (behindFull - behindAfter) + " 單發 " + single);
                // The beast's position may drift by at most 1e-6 blocks, so the sweep must add no
                // motion on the server side.
                helper.m_246336_(beast.m_20182_().m_82554_(before) <= 1e-6,
                        (male ? "男" : "女") + "：掃尾的伺服端位移恆為零");
                beast.m_146870_();
                behind.m_146870_();
                ahead.m_146870_();
            }

            // 夾具前提：這一位必須落在鮫人的 ±135° 內、又落在玄淵的 ±90° 外，兩邊判定才有分別。
            JiaorenEntity flanked = jiaoren(helper, 7, 2, 7, true, Realm.FOUNDATION_BUILDING);
            spawned.add(flanked);
            flanked.m_146922_(-90.0f);
            flanked.f_20883_ = -90.0f;
            flanked.f_20885_ = -90.0f;
            Husk flank = husk(helper, 8, 2, 9);
            spawned.add(flank);
            // The offsets are taken between bounding-box centres, so here dx ≈ 1 and dz ≈ 2. That
            // puts the target about 63° off the beast's facing, or about 117° from straight
            // behind, and about 2.24 blocks away, inside the 3.5 range.
            double dx = flank.m_20191_().m_82399_().f_82479_ - flanked.m_20191_().m_82399_().f_82479_;
            double dz = flank.m_20191_().m_82399_().f_82481_ - flanked.m_20191_().m_82399_().f_82481_;
            // These two checks guard the fixture itself: if both arcs gave the same result, the
            // checks after them could not tell the two rules apart.
            helper.m_246336_(JiaorenAquaticRules.tailSweepHits(dx, dz, flanked.m_146908_(), 3.5),
                    "夾具前提：這一位必須落在鮫人的 ±135° 內");
            helper.m_246336_(!LongguiAquaticRules.tailSweepHits(dx, dz, flanked.m_146908_(), 3.5),
                    "夾具前提：這一位必須落在玄淵的 ±90° <b>外</b>（否則這條測不到那個不一致）");

            // AI 的判準必須用鮫人自己的半弧。
            helper.m_246336_(flanked.hasThreatBehindForGameTest(),
                    "AI 的判準必須用鮫人自己的半弧，否則牠會拒絕一招其實掃得到的掃尾");

            // 側後方 117°：伺服端判定必須真的掃到（判準與結算同一個圓）。
            float flankFull = flank.m_21223_();
            // Health is read before the sweep starts, so this check proves the same flanking
            // target that the threat check accepted is also hit by the server's damage check.
            helper.m_246336_(flanked.beginTailSweepForGameTest(flank), "掃尾必須開得起來");
            // The timeline length is taken from the male timeline to match the male beast spawned
            // for this step.
            for (int t = 0; t
                    < JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP, true).durationTicks() + 2; t++) {
                flanked.tickCombatForGameTest();
            }
            helper.m_246336_(flank.m_21223_() < flankFull,
                    "側後方 117° 的目標必須真的被掃到（判準與結算同一個圓）");
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Checks that a dash is refused on dry land and allowed in water. A dash must hurt the target
     * it meets only once, spend its whole movement budget exactly once, and then set a cooldown.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 500)
    public static void jiaorenDashOnlyOpensInClearWaterAndSettlesEachVictimOnce(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            // 沿 +X 延伸的水道
            pool(helper, 1, 25, 6, 10, 2, 8);

            for (boolean male : new boolean[]{true, false}) {
                // --- 陸上不得衝刺 ---
                JiaorenEntity dry = jiaoren(helper, 3, 2, 2, male, Realm.GOLDEN_CORE);
                spawned.add(dry);
                Husk dryPrey = husk(helper, 8, 2, 2);
                spawned.add(dryPrey);
                // The fluid state is refreshed right after spawning, so the water checks that
                // follow read where the beast stands now.
                dry.refreshFluidStateForGameTest();
                helper.m_246336_(!dry.m_20069_(), "夾具前提：這一隻在乾地上");
                helper.m_246336_(!dry.beginDashForGameTest(dryPrey),
                        (male ? "男" : "女") + "：陸上不得衝刺（§3 失敗模式 4）");
                dry.m_146870_();
                dryPrey.m_146870_();

                // This beast and its target are placed inside the channel, two blocks apart along
                // +X.
                JiaorenEntity beast = jiaoren(helper, 2, 2, 8, male, Realm.GOLDEN_CORE);
                spawned.add(beast);
                Husk prey = husk(helper, 4, 2, 8);
                spawned.add(prey);
                beast.refreshFluidStateForGameTest();
                helper.m_246336_(beast.m_20069_(), "夾具前提：這一隻泡在水裡");
                face(beast, prey);

                helper.m_246336_(beast.beginDashForGameTest(prey),
                        (male ? "男" : "女") + "：水道裡必須衝得出去");
                // While the dash runs, the combat controller must report that it drives the
                // beast's movement.
                helper.m_246336_(beast.drivesOwnMotionForGameTest(),
                        (male ? "男" : "女") + "：衝刺期間位移由控制器接管");

                float full = prey.m_21223_();
                JiaorenAquaticRules.Timeline timeline = JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH,
                        male);
                // The loop again runs durationTicks + 2 times, so a dash that went on too long, or
                // hit the target again at the end, would show up in the checks that follow.
                for (int t = 0; t < timeline.durationTicks() + 2; t++) {
                    beast.tickCombatForGameTest();
                }
                float after = prey.m_21223_();
                helper.m_246336_(after < full,
                        (male ? "男" : "女") + "：撞到的人必須掉血，" + full + " -> " + after);
                double single = beast.m_21133_(Attributes.f_22281_) * timeline.damageMultiplier()
                        + beast.beastAttackBonus();
                // The single-hit bound uses the same formula as the tail sweep, with the dash
                // multiplier put in its place.
                helper.m_246336_(full - after <= single + 1e-3,
                        (male ? "男" : "女") + "：每個受害者只結算一次，實掉 " + (full - after));

                // The distance actually moved must match dashTotalBlocks for that sex to within
                // 1e-6; if the budget were spent twice or cut short, the totals would not match.
                helper.m_246336_(Math.abs(beast.dashAppliedBlocksForGameTest()
                                - JiaorenAquaticRules.dashTotalBlocks(male)) < 1e-6,
                        (male ? "男" : "女") + "：位移預算恰好消耗一次（" + JiaorenAquaticRules.dashTotalBlocks(male)
                                + " 格），實得 " + beast.dashAppliedBlocksForGameTest());
                helper.m_246336_(!beast.hasActiveAttackForGameTest(),
                        (male ? "男" : "女") + "：整段走完必須收招");
                helper.m_246336_(beast.dashCooldownRemainingForGameTest() > 0,
                        (male ? "男" : "女") + "：冷卻必須真的寫進去");
                beast.m_146870_();
                prey.m_146870_();
            }
            helper.m_177412_();
        } finally {
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }


    /**
     * Checks that the realm gate unlocks the strike at Qi Refining, the tail sweep at Foundation
     * Building and the dash at Golden Core. It also checks that the static gate table maps every
     * track that is not an attack to Soul Formation.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "jiaorenBatch",
            m_177047_ = 1L,
            m_177042_ = 200)
    public static void jiaorenPhysicalMovesAreGatedByRealm(GameTestHelper helper) {
        floor(helper);
        List<Entity> spawned = new ArrayList<>();
        try {
            pool(helper, 1, 25, 6, 10, 2, 8);
            // This Qi Refining beast stands in the channel, so a refused dash can only come from
            // the realm gate and not from dry land.
            JiaorenEntity weak = jiaoren(helper, 2, 2, 8, true, Realm.QI_REFINING);
            spawned.add(weak);
            Husk prey = husk(helper, 4, 2, 8);
            spawned.add(prey);
            weak.refreshFluidStateForGameTest();
            face(weak, prey);

            // 揮擊在練氣就得動
            helper.m_246336_(weak.beginStrikeForGameTest(prey), "練氣揮得動");
            // The strike is run to its end first, so the refusals below cannot be caused by an
            // attack still in progress.
            for (int t = 0; t
                    < JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.STRIKE, true).durationTicks() + 2; t++) {
                weak.tickCombatForGameTest();
            }
            helper.m_246336_(!weak.beginTailSweepForGameTest(prey), "練氣掃不了尾（築基才會）");
            helper.m_246336_(!weak.beginDashForGameTest(prey), "練氣衝不了刺（金丹才會）");

            // This beast is at Foundation Building, one realm above the first, so the tail sweep
            // should open for it while the dash should still be refused.
            JiaorenEntity adept = jiaoren(helper, 6, 2, 8, true, Realm.FOUNDATION_BUILDING);
            spawned.add(adept);
            adept.refreshFluidStateForGameTest();
            helper.m_246336_(adept.beginTailSweepForGameTest(prey), "築基掃得了尾");
            // The sweep is finished before the dash attempt, so only the realm can explain a
            // refused dash.
            for (int t = 0; t
                    < JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP, true).durationTicks() + 2; t++) {
                adept.tickCombatForGameTest();
            }
            helper.m_246336_(!adept.beginDashForGameTest(prey), "築基衝不了刺");

            helper.m_246336_(JiaorenCombatController.physicalRealmGate(JiaorenEntity.AnimationTrack.STRIKE)
                    == Realm.QI_REFINING
                    && JiaorenCombatController.physicalRealmGate(JiaorenEntity.AnimationTrack.TAIL_SWEEP)
                    == Realm.FOUNDATION_BUILDING
                    && JiaorenCombatController.physicalRealmGate(JiaorenEntity.AnimationTrack.DASH) == Realm.GOLDEN_CORE,
                    "三招物理的境界閘＝練氣揮／築基掃／金丹衝");
            // A null track and the IDLE and TIDAL_CAST tracks must all map to SOUL_FORMATION, so
            // any track that is not an attack is gated at that level.
            helper.m_246336_(JiaorenCombatController.physicalRealmGate(null) == Realm.SOUL_FORMATION
                            && JiaorenCombatController.physicalRealmGate(JiaorenEntity.AnimationTrack.IDLE)
                            == Realm.SOUL_FORMATION
                            && JiaorenCombatController.physicalRealmGate(JiaorenEntity.AnimationTrack.TIDAL_CAST)
                            == Realm.SOUL_FORMATION,
                    "不是攻擊的 track 一律 fail-closed 到最高那一格");
            helper.m_177412_();
        } finally {
            // The same cleanup as in the other tests runs whether or not a check failed.
            discard(spawned);
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

}
