package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.client.BeastFormAnimState;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BloodlineGiftRules;
import com.teldavo.cultivation.entity.XuanyuanLongguiCombatController;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineParityGameTests {

    /**
     * The 400-tick timeout covers the 163 ticks of scheduled waiting plus the hit loops.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 400)
    public static void hunkerGuardHalvesDamageThenHonoursItsWindowAndCooldown(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = residentFixturePlayer(helper, level, "00000000-0000-0000-0000-000000152704",
                "HunkerGuard", new BlockPos(2, 2, 2));
        // 先驗證擲骰的機率分布：妖族 25%，半妖 12.5%
        int full = rollSamples(0.25);
        int halfShare = rollSamples(0.125);
        // The counts are divided by 10 000, so they are hits out of 10 000 draws. A ±0.02 band on
        // each rate absorbs sampling noise.
        helper.m_246336_(Math.abs(full / 10_000.0 - 0.25) < 0.02,
                "妖族的擲骰必須收斂到 0.25，量到 " + full / 10_000.0);
        helper.m_246336_(Math.abs(halfShare / 10_000.0 - 0.125) < 0.02,
                "半妖是妖族的一半（12.5%），量到 " + halfShare / 10_000.0);
        // A null random source or a chance of 0 must never trigger, even with a chance of 1.0.
        helper.m_246336_(!BloodlineGiftRules.rollHunkerGuard(null, 1.0)
                        && !BloodlineGiftRules.rollHunkerGuard(RandomSource.m_216335_(1L), 0.0),
                "沒有隨機源／機率 0 一律 fail-closed");
        CultivationData data = demon(helper, player, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
        // Measured as HUMAN first, so the half-damage and full-damage checks below compare against
        // damage with no bloodline effect.
        data.setRace(Race.HUMAN);
        float plain = probeDamage(player, data); // 沒有血脈時的基準傷害
        helper.m_246336_(plain > 0.0F, "夾具前提：沒有血脈時必須真的掉血");
        // 換回妖族血脈並固定種子，反覆受擊直到護殼觸發
        data.setRace(Race.DEMON);
        data.setBloodline(BeastLineage.XUAN_YUAN);
        data.setHumanForm(false);
        RandomSource source = player.m_217043_();
        // A fixed seed makes the trigger loop repeatable from run to run. At a 25% chance the odds
        // of 400 straight misses are 0.75^400, so hitting the cap means the roll is not wired in.
        source.m_188584_(1527L);
        int attempts = 0;
        while (!BloodlineTraitHandler.hunkerGuardActiveForGameTest(level, player.m_20148_()) && attempts < 400) {
            probeDamage(player, data);
            attempts++;
        }
        helper.m_246336_(BloodlineTraitHandler.hunkerGuardActiveForGameTest(level, player.m_20148_()),
                "25% 的機率在 400 次受擊內必定觸發（未觸發＝那條擲骰根本沒接上）");
        long firstTrigger = BloodlineTraitHandler.hunkerGuardSinceForGameTest(player.m_20148_());
        float guarded = probeDamage(player, data);
        helper.m_246336_(near(guarded, plain * 0.5F),
                "護殼期間傷害 ×0.5：" + guarded + " vs " + plain);
        // Both delays count from the start of this sequence, which runs after the trigger. So by
        // the first step the 20-tick guard has expired but the 160-tick cooldown has not. By the
        // second step at least 23 + 140 = 163 ticks have passed, which is past the cooldown.
        helper.m_177425_().m_177544_(23).m_177562_(() -> { // 護殼已過期，但仍在冷卻中
            helper.m_246336_(!BloodlineTraitHandler.hunkerGuardActiveForGameTest(level, player.m_20148_()),
                    "20 tick 之後護殼必須關掉");
            float expired = probeDamage(player, data);
            helper.m_246336_(near(expired, plain),
                    "護殼關掉之後是全額傷害：" + expired + " vs " + plain);
            // probeDamage above took another hit inside the cooldown. An unchanged start tick
            // proves that hit did not reroll.
            helper.m_246336_(BloodlineTraitHandler.hunkerGuardSinceForGameTest(player.m_20148_()) == firstTrigger,
                    "冷卻（160 tick）內不得重新擲骰");
        }).m_177544_(140).m_177562_(() -> { // 冷卻已過，必須能再次觸發
            int retries = 0;
            // Keep taking hits until the start tick moves off the first trigger, capped at 400
            // like the first loop.
            while (BloodlineTraitHandler.hunkerGuardSinceForGameTest(player.m_20148_()) == firstTrigger && retries < 400) {
                probeDamage(player, data);
                retries++;
            }
            helper.m_246336_(BloodlineTraitHandler.hunkerGuardSinceForGameTest(player.m_20148_()) != firstTrigger,
                    "冷卻走完之後必須能再觸發一次");
            cleanup(helper, level, player, List.of());
        }).m_177543_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 200)
    public static void beastFormSwimTrackFollowsTheWaterAndReturnsOnLand(GameTestHelper helper) {
        for (BeastLineage lineage : BeastLineage.values()) {
            // 在水裡時不看移動與疾跑，一律 SWIM
            helper.m_246336_(BeastFormAnimationRules.locomotion(false, false, true)
                            == BeastFormAnimationRules.FormTrack.SWIM
                            && BeastFormAnimationRules.locomotion(true, true, true)
                            == BeastFormAnimationRules.FormTrack.SWIM,
                    "泡在水裡一律 SWIM，不看移動與疾跑");
            helper.m_246336_(BeastFormAnimationRules.trackId(lineage, BeastFormAnimationRules.FormTrack.SWIM) >= 0,
                    lineage + " 的 SWIM 必須有 track");
        }
        helper.m_246336_(BeastFormAnimationRules.locomotion(false, false, false)
                        == BeastFormAnimationRules.FormTrack.IDLE
                        && BeastFormAnimationRules.locomotion(true, false, false)
                        == BeastFormAnimationRules.FormTrack.WALK
                        && BeastFormAnimationRules.locomotion(true, true, false)
                        == BeastFormAnimationRules.FormTrack.RUN,
                "上岸之後地面三態一格都不能變（兩參數版是三參數版的 swimming=false）");
        helper.m_246336_(BeastFormAnimationRules.trackId(BeastLineage.XUAN_YUAN, BeastFormAnimationRules.FormTrack.SWIM)
                        == XuanyuanLongguiEntity.AnimationTrack.SWIM.networkId(),
                "龍龜的 SWIM 指向牠自己的 swim clip");
        // 驅動器：用真的 isInWater() 走完乾地、入水、排水三段
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152705", "FormSwimTrack",
                new BlockPos(6, 3, 6));
        // The finally block removes the fixture player even when an assertion throws. Success is
        // only reported after cleanup.
        try {
            demon(helper, player, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            int swim = BeastFormAnimationRules.trackId(BeastLineage.XUAN_YUAN, BeastFormAnimationRules.FormTrack.SWIM);
            int idle = BeastFormAnimationRules.trackId(BeastLineage.XUAN_YUAN, BeastFormAnimationRules.FormTrack.IDLE);
            // If SWIM and IDLE shared a track, the in-water and on-land checks below could not
            // tell the two states apart.
            helper.m_246336_(swim != idle, "夾具前提：SWIM 與 IDLE 不能是同一條 track");
            BeastFormAnimState driver = new BeastFormAnimState(player, BeastLineage.XUAN_YUAN);
            // The player is ticked after each change to the pool, so the water check that follows
            // sees the current blocks.
            player.m_6075_();
            helper.m_246336_(!player.m_20072_(), "夾具前提：這一段必須是乾的");
            // Each driver call gets a later timestamp than the one before.
            driver.tickClient(1000L);
            helper.m_246336_(driver.activeTrack() == idle,
                    "乾地上站著＝待機，實際 " + driver.activeTrack());
            pool(helper);
            player.m_6075_();
            helper.m_246336_(player.m_20072_(), "夾具前提：這一段必須真的泡在水裡");
            driver.tickClient(1001L);
            helper.m_246336_(driver.activeTrack() == swim,
                    "入水必須切到 SWIM，實際 " + driver.activeTrack());
            drainPool(helper);
            player.m_6075_();
            helper.m_246336_(!player.m_20072_(), "夾具前提：水必須真的排掉了");
            driver.tickClient(1002L);
            helper.m_246336_(driver.activeTrack() == idle,
                    "上岸必須切回地面 track，實際 " + driver.activeTrack());
        } finally {
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 260)
    public static void longguiHeavyPicksTailSweepOnlyWhenSomethingIsBehind(GameTestHelper helper) {
        for (BeastLineage lineage : BeastLineage.values()) {
            // These three lineages are skipped because they have their own behind-the-player
            // branch. Every other lineage must give the same move whether or not a threat is
            // behind.
            if (lineage == BeastLineage.XUAN_YUAN || lineage == BeastLineage.JIAO_REN
                    || lineage == BeastLineage.QINGXIAO_YULIN) {
                continue;
            }
            // 其餘血脈沒有「背後有敵」分支，重擊招式必須不受影響
            helper.m_246336_(BeastPlayerAttackRules.heavy(lineage, false, true).move()
                            == BeastPlayerAttackRules.heavy(lineage, false, false).move(),
                    lineage + " 沒有「背後有敵」這條分支，招式不得因為它改變");
        }
        BeastPlayerAttackRules.Heavy stomp = BeastPlayerAttackRules.heavy(BeastLineage.XUAN_YUAN, false, false);
        BeastPlayerAttackRules.Heavy sweep = BeastPlayerAttackRules.heavy(BeastLineage.XUAN_YUAN, false, true);
        helper.m_246336_(stomp.move() == BeastPlayerAttackRules.HeavyMove.LONGGUI_HEAVY_STOMP
                        && sweep.move() == BeastPlayerAttackRules.HeavyMove.LONGGUI_TAIL_SWEEP,
                "背後沒人＝鎮嶽踏，有人＝斷浪掃尾");
        // Each number must match the longgui's own TAIL_SWEEP constants: 76 ticks long, hit on
        // tick 28, reach 4.5, cooldown 160, damage ×1.6.
        helper.m_246336_(sweep.timeline().durationTicks()
                        == XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP.durationTicks()
                        && sweep.timeline().durationTicks() == 76 && sweep.timeline().hitTick() == 28
                        && Math.abs(sweep.timeline().reach() - 4.5) < 1.0e-9
                        && sweep.timeline().cooldownTicks() == 160
                        && sweep.timeline().damageMultiplier() == 1.6F,
                "掃尾的整條時間線來自龍龜自己的常數，實際 " + BeastPlayerAttackRules.describe(sweep.timeline()));
        helper.m_246336_(Math.abs(BeastPlayerAttackRules.heavyKnockback(sweep.move()) - 1.1) < 1.0e-9,
                "掃尾的擊退也只有一份常數");
        helper.m_246336_(BeastFormAnimationRules.heavyTrackId(BeastLineage.XUAN_YUAN, sweep.move())
                        == XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP.networkId()
                        && BeastFormAnimationRules.heavyTrackId(BeastLineage.XUAN_YUAN, stomp.move())
                        == XuanyuanLongguiEntity.AnimationTrack.HEAVY_STOMP.networkId(),
                "同一個手勢的兩種結果必須各播自己的 clip（與玄武的衝撞同構）");
        // 端到端：真的玩家、真的敵人、真的起手流程
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152706", "HeavyLonggui",
                new BlockPos(6, 2, 6));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            CultivationData data = demon(helper, player, BeastLineage.XUAN_YUAN, Realm.QI_REFINING);
            setAttackDamage(player, 6.0);
            player.m_6853_(true);
            // 面朝固定方向，前後方才有明確定義
            player.m_146922_(0.0F);
            player.f_20883_ = 0.0F;

            helper.m_246336_(BeastPlayerAttackRules.HEAVY_REALM == Realm.QI_REFINING
                            && BeastPlayerAttackRules.tailSweepRealm() == Realm.NASCENT_SOUL
                            && BeastPlayerAttackRules.tailSweepRealm()
                            == XuanyuanLongguiCombatController.physicalRealmGate(XuanyuanLongguiEntity.AnimationTrack.TAIL_SWEEP),
                    "掃尾的境界閘只有一份（＝妖獸端的 physicalRealmGate），實際 "
                            + BeastPlayerAttackRules.tailSweepRealm());

            Zombie ahead = tankHusk(helper, level, new BlockPos(6, 2, 9), "ahead");
            spawned.add(ahead);
            helper.m_246336_(!BeastPlayerAttackRules.hasThreatBehind(player, 4.5),
                    "正前方的敵人不算「背後有敵」");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.XUAN_YUAN.id()),
                    "獸形＋空手＋Shift 左鍵必須起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.LONGGUI_HEAVY_STOMP,
                    "背後沒人時一律鎮嶽踏");
            // Handler state is cleared between starts so the previous heavy does not carry over
            // into the next tryStartHeavy.
            BeastPlayerCombatHandler.clearForGameTest();

            Zombie behind = tankHusk(helper, level, new BlockPos(6, 2, 3), "behind");
            spawned.add(behind);
            helper.m_246336_(BeastPlayerAttackRules.hasThreatBehind(player, 4.5),
                    "背後 3 格的敵人必須被判準看到（與妖獸本體同一支掃描）");
            // QI_REFINING meets HEAVY_REALM but not the NASCENT_SOUL tail-sweep gate. With a
            // threat behind, the heavy must fall back to the stomp, not fail.
            helper.m_246336_(!BeastPlayerAttackRules.canTailSweep(BeastLineage.XUAN_YUAN, Realm.QI_REFINING),
                    "練氣打不出掃尾");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.XUAN_YUAN.id()),
                    "練氣的玄淵玩家照樣打得出重擊");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.LONGGUI_HEAVY_STOMP,
                    "境界不夠時退回鎮嶽踏（不得整條重擊消失）");
            BeastPlayerCombatHandler.clearForGameTest();

            // The realm is raised on the same data the handler reads, and the husk behind is still
            // in place. Only the gate changes between this start and the previous one.
            data.setRealm(Realm.NASCENT_SOUL);
            helper.m_246336_(BeastPlayerAttackRules.canTailSweep(BeastLineage.XUAN_YUAN, Realm.NASCENT_SOUL),
                    "元嬰開得出掃尾");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.XUAN_YUAN.id()),
                    "背後有敵時照樣起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.LONGGUI_TAIL_SWEEP,
                    "元嬰＋背後有敵＝斷浪掃尾");
        } finally {
            // Clearing again here keeps combat state from leaking into other tests in the batch.
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }
}
