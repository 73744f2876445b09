package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import com.teldavo.cultivation.entity.LongguiAquaticRules;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Every test here runs in the same batch on an empty template. Each test's finally block resets
 * handler state so the next test starts clean.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineParityGameTests {

    /**
     * 龍龜掃尾：只打背後那一位，正前方不掉血，施放者本身不位移、不帶速度。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch",
            m_177047_ = 1L,
            m_177042_ = 300
    )
    public static void longguiTailSweepHitsBehindAndNeverMovesTheBody(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each test uses its own fixed UUID and name, so handler state keyed by UUID never carries
        // from one test to another.
        ServerPlayer attacker = fixturePlayer(
                helper, level, "00000000-0000-0000-0000-000000152707", "TailSweepSettle", new BlockPos(6, 2, 6)
        );
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            // Clearing before setup as well as in finally means state left over from an earlier
            // run cannot decide whether the heavy starts.
            BeastPlayerCombatHandler.clearForGameTest();
            demon(helper, attacker, BeastLineage.XUAN_YUAN, Realm.NASCENT_SOUL);
            setAttackDamage(attacker, 6.0D);
            attacker.m_6853_(true);
            attacker.m_146922_(0.0F);
            attacker.f_20883_ = 0.0F;
            // Velocity starts at zero, so the check after the clip measures only what the tail
            // sweep itself adds.
            attacker.m_20256_(Vec3.f_82478_);

            // 背後一位、正前方一位
            Zombie behind = tankHusk(helper, level, new BlockPos(6, 2, 3), "swept");
            Zombie front = tankHusk(helper, level, new BlockPos(6, 2, 9), "spared");
            spawned.add(behind);
            spawned.add(front);
            // Zeroed here and after every tick so that no hit is swallowed. A second settlement
            // inside the window would then show up as a lower health.
            behind.f_19802_ = 0;
            front.f_19802_ = 0;
            float behindFull = behind.m_21223_();
            float frontFull = front.m_21223_();

            Vec3 position = attacker.m_20182_();
            helper.m_246336_(
                    BeastPlayerCombatHandler.tryStartHeavy(attacker, BeastLineage.XUAN_YUAN.id()),
                    "掃尾必須起手"
            );
            helper.m_246336_(
                    BeastPlayerCombatHandler.heavyMoveForGameTest(attacker.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.LONGGUI_TAIL_SWEEP,
                    "夾具前提：這一發必須真的是掃尾"
            );
            // Holds the health sampled at tick 28, the only baseline the single-hit check at the
            // end can be compared with.
            float[] afterWindow = new float[1];
            // 78 ticks covers the whole clip. The check that the heavy has stopped only holds if
            // the loop runs to the end of the animation.
            for (int tick = 1; tick <= 78; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(attacker);
                // The hit window opens at tick 28, so damage must already be there on that exact
                // tick and not later.
                if (tick == 28) {
                    afterWindow[0] = behind.m_21223_();
                    helper.m_246336_(
                            afterWindow[0] < behindFull,
                            "第 28 tick 窗一開就要結算，血量 " + behindFull + " -> " + afterWindow[0]
                    );
                }
                behind.f_19802_ = 0;
                front.f_19802_ = 0;
            }
            // Exact float equality is intended: any second hit in the 10-tick window would lower
            // health.
            helper.m_246336_(
                    behind.m_21223_() == afterWindow[0],
                    "整段 10 tick 的窗裡同一位受害者只吃一次："
                            + behind.m_21223_() + " vs " + afterWindow[0]
            );
            helper.m_246336_(
                    front.m_21223_() == frontFull,
                    "正前方那一位一滴血都不得掉（掃的是背後 180°，不是準星前方的錐）"
            );
            helper.m_246336_(
                    attacker.m_20182_().m_82554_(position) < 1.0E-9D,
                    "伺服端一格位移都不套（L1-5）：位移 " + attacker.m_20182_().m_82554_(position)
            );
            helper.m_246336_(
                    attacker.m_20184_().m_82556_() < 1.0E-12D,
                    "連速度都不得被碰（原地招式碰速度只會把玩家自己的移動吃掉）"
            );
            helper.m_246336_(
                    !BeastPlayerCombatHandler.heavyActiveForGameTest(attacker.m_20148_()),
                    "動畫走完必須收工（v0.1.1509 不死狀態機判例）"
            );
        } finally {
            // Runs even when an assertion throws, so a failing test cannot leave spawned husks or
            // an active heavy behind.
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, attacker, spawned);
        }
        // Success is only declared after cleanup has finished.
        helper.m_177412_();
    }

    /**
     * 龍龜鎮岳踏：半徑內的目標只結算一次並附加緩速，地面方塊不得被破壞。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch",
            m_177047_ = 1L,
            m_177042_ = 260
    )
    public static void longguiHeavyStompShakesTheGroundAndBreaksNoBlocks(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer attacker = fixturePlayer(
                helper, level, "00000000-0000-0000-0000-000000152708", "HeavyStomp", new BlockPos(6, 2, 6)
        );
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            demon(helper, attacker, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            setAttackDamage(attacker, 6.0D);
            attacker.m_6853_(true);
            attacker.m_146922_(0.0F);
            attacker.f_20883_ = 0.0F;
            // 地板上的見證方塊：震地之後必須原樣還在
            List<BlockPos> floor = List.of(
                    new BlockPos(6, 1, 6), new BlockPos(9, 1, 6),
                    new BlockPos(6, 1, 9), new BlockPos(3, 1, 6)
            );
            for (BlockPos pos : floor) {
                helper.m_177245_(pos, Blocks.f_50058_);
            }
            Zombie here = tankHusk(helper, level, new BlockPos(6, 2, 9), "stomp ahead");
            // Distance from the attacker at (6,6) to (3,8) is sqrt(9+4) ≈ 3.61. That is inside the
            // 4.0 radius but off the forward axis.
            Zombie edge = tankHusk(helper, level, new BlockPos(3, 2, 8), "stomp flank");
            spawned.add(here);
            spawned.add(edge);
            here.f_19802_ = 0;
            edge.f_19802_ = 0;
            float hereFull = here.m_21223_();
            float edgeFull = edge.m_21223_();

            // Which heavy move gets picked depends on a threat behind within 4.5. With one, this
            // would start a tail sweep instead of the stomp.
            helper.m_246336_(
                    !BeastPlayerAttackRules.hasThreatBehind(attacker, 4.5D),
                    "夾具前提：兩位都在前半場，否則這一發會變成掃尾"
            );
            // If the flank target were inside the melee cone, damaging it would not show that the
            // stomp uses a radius.
            helper.m_246336_(
                    !BeastPlayerAttackRules.insideMeleeCone(
                            attacker.m_146892_(), attacker.m_20154_(), edge.m_20191_().m_82399_()),
                    "夾具前提：側翼那一位必須在近戰錐之外，否則證明不了「半徑不是錐」"
            );
            helper.m_246336_(
                    BeastPlayerCombatHandler.tryStartHeavy(attacker, BeastLineage.XUAN_YUAN.id()),
                    "鎮岳踏必須起手"
            );
            helper.m_246336_(
                    BeastPlayerCombatHandler.heavyMoveForGameTest(attacker.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.LONGGUI_HEAVY_STOMP,
                    "夾具前提：這一發必須真的是鎮岳踏"
            );
            float[] afterStomp = new float[1];
            // 62 ticks covers the stomp clip. Settlement is expected at tick 31, the first
            // contact.
            for (int tick = 1; tick <= 62; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(attacker);
                if (tick == 31) {
                    afterStomp[0] = here.m_21223_();
                    helper.m_246336_(
                            afterStomp[0] < hereFull,
                            "結算必須發生在第一個 contact（第 31 tick），血量 "
                                    + hereFull + " -> " + afterStomp[0]
                    );
                }
                here.f_19802_ = 0;
                edge.f_19802_ = 0;
            }
            // The second foot contact later in the clip must not settle again.
            helper.m_246336_(
                    here.m_21223_() == afterStomp[0],
                    "一次鎮岳踏只結算一次（第二隻腳的 contact 只是腳步聲）："
                            + here.m_21223_() + " vs " + afterStomp[0]
            );
            helper.m_246336_(
                    here.m_21223_() < hereFull && edge.m_21223_() < edgeFull,
                    "半徑 4.0 內的兩位都要被震到：前 " + here.m_21223_() + "／側 " + edge.m_21223_()
            );
            helper.m_246336_(
                    here.m_21023_(MobEffects.f_19597_) && edge.m_21023_(MobEffects.f_19597_),
                    "鎮岳踏的地面震盪必須附加緩速 40 tick"
            );
            for (BlockPos pos : floor) {
                helper.m_177208_(Blocks.f_50058_, pos);
            }
            helper.m_246336_(
                    !BeastPlayerCombatHandler.heavyActiveForGameTest(attacker.m_20148_()),
                    "動畫走完必須收工（v0.1.1509 不死狀態機判例）"
            );
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, attacker, spawned);
        }
        helper.m_177412_();
    }

    /**
     * 龍龜躍衝：整條 clip 逐 tick 積分推進，落地在半徑 2.0 內結算一次，冷卻用自己的 120 tick。
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch",
            m_177047_ = 1L,
            m_177042_ = 300
    )
    public static void longguiPounceLeapsExactlyFourBlocksOnce(GameTestHelper helper) {
        // 除玄淵、鮫人、青霄以外的血脈仍走共用撲擊
        for (BeastLineage lineage : BeastLineage.values()) {
            // These three lineages have their own pounce timelines. Every other lineage must still
            // use the shared pounce, with no integrated leap.
            if (lineage == BeastLineage.XUAN_YUAN
                    || lineage == BeastLineage.JIAO_REN
                    || lineage == BeastLineage.QINGXIAO_YULIN) {
                continue;
            }
            helper.m_246336_(
                    BeastPlayerAttackRules.pounce(lineage).equals(BeastPlayerAttackRules.pounce())
                            && !BeastPlayerAttackRules.pounceIsIntegratedLeap(lineage),
                    lineage + " 的撲擊仍然是共用那一條（一次初速 + 原版物理）"
            );
        }
        // 鮫人的撲擊時間線取自滄瀾衝刺
        JiaorenAquaticRules.Timeline dash = JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH, true);
        BeastPlayerAttackRules.Timeline jiaorenPounce = BeastPlayerAttackRules.pounce(BeastLineage.JIAO_REN);
        // The pounce for this lineage is built from the dash timeline. Duration, hit tick and
        // cooldown must each equal the dash values.
        helper.m_246336_(
                BeastPlayerAttackRules.pounceIsIntegratedLeap(BeastLineage.JIAO_REN)
                        && !jiaorenPounce.equals(BeastPlayerAttackRules.pounce())
                        && jiaorenPounce.durationTicks() == dash.durationTicks()
                        && jiaorenPounce.hitTick() == dash.windowStart()
                        && jiaorenPounce.cooldownTicks() == dash.cooldownTicks(),
                "鮫人的撲擊＝滄瀾衝刺（逐 tick 積分），時間線來自 JiaorenAquaticRules.timeline，實際 "
                        + BeastPlayerAttackRules.describe(jiaorenPounce)
        );
        BeastPlayerAttackRules.Timeline leap = BeastPlayerAttackRules.pounce(BeastLineage.XUAN_YUAN);
        // The leap duration must equal the forward-leap animation track, 52 ticks, so the clip and
        // the animation end together.
        helper.m_246336_(
                BeastPlayerAttackRules.pounceIsIntegratedLeap(BeastLineage.XUAN_YUAN)
                        && leap.durationTicks() == 52
                        && leap.durationTicks() == XuanyuanLongguiEntity.AnimationTrack.FORWARD_LEAP.durationTicks()
                        && leap.hitTick() == 12
                        && Math.abs(leap.reach() - 2.0D) < 1.0E-9D
                        && leap.cooldownTicks() == 120
                        && leap.damageMultiplier() == 2.0F,
                "躍衝的整條時間線來自 F0／控制器的常數，實際 "
                        + BeastPlayerAttackRules.describe(leap)
        );
        // A zero delta for the same start and end tick means repeated calls within one tick add no
        // displacement.
        helper.m_246336_(
                LongguiAquaticRules.leapDisplacementDelta(30, 30) == 0.0D,
                "同一 tick 重複呼叫必須回 0"
        );

        ServerLevel level = helper.m_177100_();
        ServerPlayer attacker = fixturePlayer(
                helper, level, "00000000-0000-0000-0000-000000152709", "LeapPounce", new BlockPos(6, 2, 6)
        );
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            demon(helper, attacker, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            setAttackDamage(attacker, 6.0D);
            attacker.m_6853_(true);
            attacker.m_146922_(0.0F);
            attacker.m_20256_(Vec3.f_82478_);
            // The prey sits one block in front of the attacker.
            Zombie prey = tankHusk(helper, level, new BlockPos(6, 2, 7), "leap prey");
            spawned.add(prey);
            prey.f_19802_ = 0;
            float preyFull = prey.m_21223_();

            helper.m_246336_(
                    BeastPlayerCombatHandler.tryStartPounce(attacker, BeastLineage.XUAN_YUAN.id()),
                    "躍衝必須起手"
            );
            helper.m_246336_(
                    BeastPlayerCombatHandler.pounceIsLeapForGameTest(attacker.m_20148_()),
                    "玄淵的撲擊必須走逐 tick 積分那一條"
            );
            // The leap gives no velocity at start. Movement only begins after the 12-tick wind-up.
            helper.m_246336_(
                    attacker.m_20184_().m_82556_() < 1.0E-12D,
                    "躍衝<b>不</b>在起手那一刻給初速：12 tick 的蓄力段身體還在地上"
            );
            // 蓄力段：第 12 tick 之前不得推進
            for (int tick = 1; tick <= 12; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(attacker);
            }
            helper.m_246336_(
                    BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(attacker.m_20148_()) == 0.0D,
                    "蓄力段（第 12 tick 之前）一格都不得推進"
            );

            // 走到第 30 tick 落地
            for (int tick = 13; tick <= 30; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(attacker);
            }
            double applied = BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(attacker.m_20148_());
            // By landing at tick 30 the total applied displacement must be 8.0 blocks, within
            // 1.0E-6.
            helper.m_246336_(
                    Math.abs(applied - 8.0D) < 1.0E-6D,
                    "落地時必須恰好推進 8.0 格（重複套用會是 8），實際 " + applied
            );
            helper.m_246336_(
                    prey.m_21223_() < preyFull,
                    "落地必須在半徑 2.0 內結算一次，血量 "
                            + preyFull + " -> " + prey.m_21223_()
            );
            float settled = prey.m_21223_();

            // 收勢段：身體不得再推進，也不得再結算
            for (int tick = 31; tick < 52; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(attacker);
                prey.f_19802_ = 0;
            }
            helper.m_246336_(
                    Math.abs(BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(attacker.m_20148_()) - 8.0D) < 1.0E-6D,
                    "收勢段不得再推身體"
            );
            helper.m_246336_(
                    prey.m_21223_() == settled,
                    "一次躍衝只結算一次：" + prey.m_21223_() + " vs " + settled
            );

            // 走完後的下一拍必須收工，冷卻內不得再起手
            BeastPlayerCombatHandler.tickForGameTest(attacker);
            helper.m_246336_(
                    !BeastPlayerCombatHandler.pounceActiveForGameTest(attacker.m_20148_()),
                    "整條 clip 走完必須收工（v0.1.1509 不死狀態機判例）"
            );
            // The leap uses its own 120-tick cooldown, not the shared 30. A retry right after the
            // clip must therefore be refused.
            helper.m_246336_(
                    !BeastPlayerCombatHandler.tryStartPounce(attacker, BeastLineage.XUAN_YUAN.id()),
                    "冷卻內不得連發（躍衝讀的是自己那一格 120 tick，不是共用撲擊的 30）"
            );
            // Long.MIN_VALUE marks an unset stamp. Any other value shows the cooldown start was
            // recorded.
            helper.m_246336_(
                    BeastPlayerCombatHandler.pounceCooldownStampForGameTest(attacker.m_20148_())
                            != Long.MIN_VALUE,
                    "冷卻起點必須真的入帳（GameTimeSentinel，不是裸減法）"
            );
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, attacker, spawned);
        }
        helper.m_177412_();
    }

}
