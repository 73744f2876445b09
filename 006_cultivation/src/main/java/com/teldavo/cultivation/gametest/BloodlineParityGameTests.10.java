package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.QingxiaoYulinCombatController;
import com.teldavo.cultivation.entity.QingxiaoYulinEntity;
import com.teldavo.cultivation.entity.YulinMotionRules;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineParityGameTests {

    /**
     * 玉麟 Shift 左鍵（{@link BeastLineage#QINGXIAO_YULIN}）選招與排程規則：
     * <ul>
     *   <li>背後沒人：出後蹄踏地；</li>
     *   <li>背後有人且達元嬰：出玉尾迴掃，時間線逐欄位等於 {@code YulinMotionRules} 的那一份；</li>
     *   <li>背後有人但只有金丹：退回踏地，而不是整招重擊消失；</li>
     *   <li>時間軸：迴掃只在窗內結算、後方弧內的敵人才被掃到、每位受害者只吃一次，
     *       整條 clip 走完才收工，伺服端不加位移。</li>
     * </ul>
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void yulinHeavyPicksTailSweepOnlyBehindAndAboveNascentSoul(GameTestHelper helper) {
        BeastPlayerAttackRules.Heavy aheadHeavy = BeastPlayerAttackRules.heavy(BeastLineage.QINGXIAO_YULIN, false, false);
        // The two heavy() calls differ only in the last argument, and that alone switches rear
        // stomp to tail sweep.
        BeastPlayerAttackRules.Heavy behindHeavy = BeastPlayerAttackRules.heavy(BeastLineage.QINGXIAO_YULIN, false, true);
        YulinMotionRules.Timeline tailSweepTimeline = YulinMotionRules.timeline(YulinMotionRules.Attack.TAIL_SWEEP);

        // The heavy's single hitTick must equal the sweep window's opening tick. Reach, multiplier
        // and knockback are compared within a tolerance instead of with ==.
        helper.m_246336_(aheadHeavy.move() == BeastPlayerAttackRules.HeavyMove.YULIN_REAR_STOMP
                && behindHeavy.move() == BeastPlayerAttackRules.HeavyMove.YULIN_TAIL_SWEEP
                && behindHeavy.timeline().durationTicks() == tailSweepTimeline.durationTicks()
                && behindHeavy.timeline().hitTick() == tailSweepTimeline.windowStart()
                && Math.abs(behindHeavy.timeline().reach() - tailSweepTimeline.reach()) < 1.0e-9
                && behindHeavy.timeline().cooldownTicks() == tailSweepTimeline.cooldownTicks()
                && Math.abs(behindHeavy.timeline().damageMultiplier() - tailSweepTimeline.damageMultiplier()) < 1.0e-6
                && Math.abs(BeastPlayerAttackRules.heavyKnockback(behindHeavy.move()) - tailSweepTimeline.knockback())
                < 1.0e-9,
                "背後沒人＝後蹄踏地、有人＝玉尾迴掃（整條時間線來自 F0），實際 "
                        + BeastPlayerAttackRules.describe(behindHeavy.timeline()));

        // 境界閘門：迴掃要元嬰，金丹當反例
        helper.m_246336_(BeastPlayerAttackRules.tailSweepRealm(BeastLineage.QINGXIAO_YULIN) == Realm.NASCENT_SOUL
                && BeastPlayerAttackRules.tailSweepRealm(BeastLineage.QINGXIAO_YULIN) == QingxiaoYulinCombatController
                        .physicalRealmGate(QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP)
                && Math.abs(BeastPlayerAttackRules.tailSweepHalfArc(BeastLineage.QINGXIAO_YULIN) - 125.0) < 1.0e-9
                && Math.abs(BeastPlayerAttackRules.tailSweepReach(BeastLineage.QINGXIAO_YULIN) - tailSweepTimeline.reach()) < 1.0e-9,
                "掃尾的境界閘（元嬰）、半弧（±125°）與觸及都只有一份");
        helper.m_246336_(!BeastPlayerAttackRules.canTailSweep(BeastLineage.QINGXIAO_YULIN, Realm.GOLDEN_CORE)
                && BeastPlayerAttackRules.canTailSweep(BeastLineage.QINGXIAO_YULIN, Realm.NASCENT_SOUL),
                "金丹打不出掃尾、元嬰可以");

        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000153003", "YulinHeavy",
                new BlockPos(6, 2, 6));
        // Kept so the finally block can remove every spawned mob.
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());
            // 金丹（低於元嬰）：背後有人也打不出迴掃，但仍是合法的重擊起手（退回踏地）
            CultivationData data = demon(helper, player, BeastLineage.QINGXIAO_YULIN, Realm.GOLDEN_CORE);
            setAttackDamage(player, 6.0);
            // 站穩在原點面向南（+Z）：背後＝北側 -Z
            player.m_6853_(true);
            player.m_146922_(0.0F);
            player.f_20883_ = 0.0F;
            player.m_20256_(Vec3.f_82478_);
            // Captured after zeroing velocity, so any later offset comes from the heavy itself.
            Vec3 standing = player.m_20182_();

            // 正前方（南 +Z）的敵人：不算背後，不得被掃到
            Zombie roadblockAhead = tankHusk(helper, level, new BlockPos(6, 2, 9), "yulin ahead");
            spawned.add(roadblockAhead);
            // Checked before the rear zombie is spawned, so only the front one can be seen.
            helper.m_246336_(!BeastPlayerAttackRules.hasThreatBehind(player, tailSweepTimeline.reach(), 125.0),
                    "正前方的敵人不算背後");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.QINGXIAO_YULIN.id()),
                    "獸形＋空手＋Shift 左鍵必須起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_()) == BeastPlayerAttackRules.HeavyMove.YULIN_REAR_STOMP,
                    "背後沒人時出的是後蹄踏地");
            // Clears the started heavy so the next tryStartHeavy begins with no attack in
            // progress.
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());

            // 背後（北 -Z，2 格）有人：要元嬰才放得出迴掃；金丹退回踏地
            Zombie threatBehind = tankHusk(helper, level, new BlockPos(6, 2, 4), "yulin behind");
            spawned.add(threatBehind);
            helper.m_246336_(BeastPlayerAttackRules.hasThreatBehind(player, tailSweepTimeline.reach(), 125.0),
                    "背後 2 格的敵人必須被判準看到（與妖獸本體同一支掃描）");
            // 金丹：有威脅但放不出——仍出踏地，不是整招消失
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.QINGXIAO_YULIN.id()),
                    "金丹的玩家照樣打得出重擊");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_()) == BeastPlayerAttackRules.HeavyMove.YULIN_REAR_STOMP,
                    "境界不夠時退回踏地（不得整條重擊消失）");
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());

            // 元嬰：背後有人 ⇒ 玉尾迴掃
            data.setRealm(Realm.NASCENT_SOUL);
            // The realm is raised on the same data object used above, so no new fixture is needed.
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.QINGXIAO_YULIN.id()),
                    "背後有敵時照樣起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_()) == BeastPlayerAttackRules.HeavyMove.YULIN_TAIL_SWEEP,
                    "元嬰＋背後有敵＝玉尾迴掃");
            // 播放軸：同一個手勢的兩種結果必須各播自己的 clip
            helper.m_246336_(BeastFormAnimationRules.heavyTrackId(BeastLineage.QINGXIAO_YULIN, BeastPlayerAttackRules.HeavyMove.YULIN_TAIL_SWEEP)
                            == QingxiaoYulinEntity.AnimationTrack.TAIL_SWEEP.networkId()
                            && BeastFormAnimationRules.heavyTrackId(BeastLineage.QINGXIAO_YULIN, BeastPlayerAttackRules.HeavyMove.YULIN_REAR_STOMP)
                            == QingxiaoYulinEntity.AnimationTrack.REAR_STOMP.networkId(),
                    "同一個手勢的兩種結果必須各播自己的 clip");

            // 時間軸：背後的敵人只在窗內（windowStart..windowEnd）結算、每位只吃一次；
            // 正前方（背後弧外）的敵人永遠不吃。整條 clip 走完才收工。
            float behindFullHealth = threatBehind.m_21223_();
            // Both full-health values are taken before the first tick, so every drop is charged to
            // this heavy.
            float aheadFullHealth = roadblockAhead.m_21223_();
            // This loop runs through windowEnd, but health is only checked for ticks before
            // windowStart, so a hit on any tick inside the window passes; only the assertion after
            // the loop proves the window actually fired.
            for (int tick = 1; tick <= tailSweepTimeline.windowEnd(); tick++) {
                // 清掉受擊後的無敵時間，讓每 tick 的結算都不被它擋掉
                threatBehind.f_19802_ = 0;
                roadblockAhead.f_19802_ = 0;
                BeastPlayerCombatHandler.tickForGameTest(player);
                // The check comes after tickForGameTest, so the tick equal to windowStart may
                // already deal damage without failing.
                if (tick < tailSweepTimeline.windowStart()) {
                    helper.m_246336_(threatBehind.m_21223_() == behindFullHealth,
                            "窗（" + tailSweepTimeline.windowStart() + "）之前不得結算，tick " + tick);
                }
            }
            helper.m_246336_(threatBehind.m_21223_() < behindFullHealth,
                    "背後的敵人必須在窗內被掃到：" + behindFullHealth + " -> " + threatBehind.m_21223_());
            float behindAfterSweep = threatBehind.m_21223_();
            // 窗走完後到 clip 尾之前不得再結算（一位受害者只吃一次）
            for (int tick = tailSweepTimeline.windowEnd() + 1; tick <= tailSweepTimeline.durationTicks(); tick++) {
                // Invulnerability is still cleared after the window, so unchanged health means no
                // second hit was resolved rather than one blocked by the hurt timer.
                threatBehind.f_19802_ = 0;
                roadblockAhead.f_19802_ = 0;
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            helper.m_246336_(threatBehind.m_21223_() == behindAfterSweep,
                    "每位受害者只吃一次：" + behindAfterSweep + " -> " + threatBehind.m_21223_());
            helper.m_246336_(roadblockAhead.m_21223_() == aheadFullHealth,
                    "正前方的敵人不在後方弧裡，不得被掃到：" + aheadFullHealth + " -> " + roadblockAhead.m_21223_());
            // 伺服端一格位移都不加：位置與速度都得維持原樣
            helper.m_246336_(player.m_20182_().m_82557_(standing) < 1.0e-12 && player.m_20184_().m_82556_() < 1.0e-12,
                    "掃尾伺服端一格位移都不套（clip 的 root 就是原地擺尾）");
            // The second loop stops exactly at durationTicks, so the heavy must have ended by the
            // clip's last tick.
            helper.m_246336_(!BeastPlayerCombatHandler.heavyActiveForGameTest(player.m_20148_()),
                    "整條 clip 走完必須收工（v0.1.1509 不死狀態機判例）");
        } finally {
            // Runs even when an assertion throws, so later tests in the batch do not inherit
            // combat state or mobs.
            BeastPlayerCombatHandler.clearPlayerForGameTest(player.m_20148_());
            cleanup(helper, level, player, spawned);
        }
        // Reached only after every assertion has passed and cleanup is done.
        helper.m_177412_();
    }

}
