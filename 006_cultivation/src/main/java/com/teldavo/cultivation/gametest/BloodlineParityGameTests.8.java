package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.BloodlineGiftRules;
import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Each test drives the handlers' game-test hooks tick by tick instead of waiting on the server,
 * and always tears down in finally so that a pounce or heavy session can't leak into the next test
 * in the same batch.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineParityGameTests {
    /** 掃尾只打身後那一位、整段窗只結算一次，而且全程不動玩家的位置與速度。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void jiaorenTailSweepHitsBehindAndNeverMovesTheBody(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
            "00000000-0000-0000-0000-000000152906", "JiaorenSweep", new BlockPos(6, 2, 6));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            // State is cleared before the test as well as after it, so a session left over from
            // another test can't decide whether this heavy starts.
            BeastPlayerCombatHandler.clearForGameTest();
            demon(helper, player, BeastLineage.JIAO_REN, Realm.FOUNDATION_BUILDING);
            setAttackDamage(player, 6.0D);
            player.m_6853_(true);
            // 玩家面朝 +z：z=4 那一隻在身後、z=8 那一隻在正前方。
            player.m_146922_(0.0F);
            player.f_20883_ = 0.0F;
            player.m_20256_(Vec3.f_82478_);
            Zombie behind = tankHusk(helper, level, new BlockPos(6, 2, 4), "swept");
            Zombie ahead = tankHusk(helper, level, new BlockPos(6, 2, 8), "spared");
            spawned.add(behind);
            spawned.add(ahead);
            behind.f_19802_ = 0;
            ahead.f_19802_ = 0;
            float behindFull = behind.m_21223_();
            float aheadFull = ahead.m_21223_();
            Vec3 start = player.m_20182_();

            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.JIAO_REN.id()),
                "掃尾必須起手");
            // tryStartHeavy succeeding is not enough. If another heavy move were picked, the
            // hit-behind and spare-ahead checks below would be testing the wrong attack.
            helper.m_246336_(
                BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                    == BeastPlayerAttackRules.HeavyMove.JIAOREN_TAIL_SWEEP,
                "夾具前提：這一發必須真的是掃尾");

            JiaorenAquaticRules.Timeline sweep =
                JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.TAIL_SWEEP, true);
            float afterWindow = behindFull;
            // The loop runs two ticks past the clip's duration, so the final "inactive" check has
            // room to settle instead of racing the last tick.
            for (int tick = 1; tick <= sweep.durationTicks() + 2; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
                if (tick == sweep.windowStart()) {
                    afterWindow = behind.m_21223_();
                    helper.m_246336_(afterWindow < behindFull,
                        "第 " + sweep.windowStart() + " tick 窗一開就要結算，血量 "
                            + behindFull + " -> " + afterWindow);
                }
                // 每 tick 清掉無敵幀，窗內若重複結算就會顯出來。
                behind.f_19802_ = 0;
                ahead.f_19802_ = 0;
            }

            // Exact float equality is intended here. Because invulnerability is cleared every
            // tick, any second settlement in the window would lower health below this value.
            helper.m_246336_(behind.m_21223_() == afterWindow,
                "整段窗裡同一位受害者只吃一次：" + behind.m_21223_() + " vs " + afterWindow);
            helper.m_246336_(ahead.m_21223_() == aheadFull,
                "正前方那一位一滴血都不得掉（±135° 仍然留著 90° 的正面缺口）");
            helper.m_246336_(player.m_20182_().m_82554_(start) < 1.0e-9,
                "伺服端一格位移都不套：位移 " + player.m_20182_().m_82554_(start));
            helper.m_246336_(player.m_20184_().m_82556_() < 1.0e-12,
                "連速度都不得被碰（原地招式碰速度只會把玩家自己的移動吃掉）");
            helper.m_246336_(!BeastPlayerCombatHandler.heavyActiveForGameTest(player.m_20148_()),
                "動畫走完必須收工（v0.1.1509 不死狀態機判例）");
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    /** 滄瀾衝刺只在前方是水時開，男女各自的位移只在窗內推進一次。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 400)
    public static void jiaorenSurgeOnlyOpensInClearWaterAndMovesItsGenderDistanceOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
            "00000000-0000-0000-0000-000000152907", "JiaorenSurge", new BlockPos(6, 3, 3));
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            CultivationData data = demon(helper, player, BeastLineage.JIAO_REN, Realm.GOLDEN_CORE);
            setAttackDamage(player, 6.0D);
            player.m_146922_(0.0F);
            player.m_146926_(0.0F);
            player.m_150110_().f_35935_ = false;

            // ---- (1) 陸上不開 ----
            drainPool(helper);
            player.m_6075_();
            helper.m_246336_(!player.m_20069_(), "夾具前提：這一段必須真的不在水裡");
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player, BeastLineage.JIAO_REN.id()),
                "陸上不得開得出滄瀾衝刺");
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.dash_needs_water");

            // ---- (2) 人在水裡、前方擋著石頭也不開 ----
            pool(helper);
            // The block placed at z=5 sits ahead of the +z-facing player while the player is still
            // in water. This isolates the check on what lies ahead from the check on the player's
            // own position.
            helper.m_177245_(new BlockPos(6, 4, 5), Blocks.f_50069_);
            player.m_6075_();
            helper.m_246336_(player.m_20069_(), "夾具前提：這一段必須真的泡在水裡");
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player, BeastLineage.JIAO_REN.id()),
                "前方不是水就不得開招");
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.dash_needs_water");
            // The block is restored before the dash cases, which need clear water ahead.
            helper.m_177245_(new BlockPos(6, 4, 5), Blocks.f_49990_);

            // Male runs first, then female. The female pass pitches to -20, which aims upward, and
            // that is checked below through a positive vertical velocity.
            for (boolean male : new boolean[]{true, false}) {
                // The previous pass left a cooldown behind, so the session is cleared or the next
                // start would be refused.
                BeastPlayerCombatHandler.clearPounceSessionForGameTest(player.m_20148_());
                data.setGender(male ? 1 : 2);
                player.m_146926_(male ? 0.0F : -20.0F);
                player.m_6075_();
                player.m_6853_(false);
                JiaorenAquaticRules.Timeline dash =
                    JiaorenAquaticRules.timeline(JiaorenAquaticRules.Attack.DASH, male);
                helper.m_246336_(BeastPlayerCombatHandler.tryStartPounce(player, BeastLineage.JIAO_REN.id()),
                    (male ? "男" : "女") + "：水中必須開得起來");

                helper.m_246336_(BeastPlayerCombatHandler.pounceIsSurgeForGameTest(player.m_20148_()),
                    (male ? "男" : "女") + "：這一發必須真的走滄瀾衝刺那一條分支（tickPounce 選路問的是 surge()，不是 leap()）");

                // ---- 窗前一格都不得推進 ----
                for (int tick = 1; tick <= dash.windowStart() - 1; tick++) {
                    BeastPlayerCombatHandler.tickForGameTest(player);
                }
                // Velocity is zeroed right before the probed tick, so any nonzero velocity
                // afterward can only come from that tick.
                player.m_20256_(Vec3.f_82478_);
                BeastPlayerCombatHandler.tickForGameTest(player);
                helper.m_246336_(
                    BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(player.m_20148_()) == 0.0
                        && player.m_20184_().m_82556_() < 1.0e-12,
                    (male ? "男" : "女") + "：衝刺窗之前一格都不得推進（帳本與速度都是）");

                // ---- 窗中點那一 tick 的速度必須恰是準星方向乘上該 tick 的位移增量 ----
                int mid = (dash.windowStart() + dash.windowEnd()) / 2;
                for (int tick = dash.windowStart() + 1; tick <= mid - 1; tick++) {
                    BeastPlayerCombatHandler.tickForGameTest(player);
                }
                player.m_20256_(Vec3.f_82478_);
                // The flag is reset first, so the assertion below proves that this tick set it.
                player.f_19864_ = false;
                BeastPlayerCombatHandler.tickForGameTest(player);
                // The expected velocity is the normalised look vector scaled by the displacement
                // between ticks mid-1 and mid. This pins magnitude, pitch and curve in one
                // comparison.
                Vec3 step = player.m_20154_().m_82541_()
                    .m_82490_(JiaorenAquaticRules.dashDisplacementDelta(mid - 1, mid, male));
                helper.m_246336_(player.m_20184_().m_82557_(step) < 1.0e-9,
                    (male ? "男" : "女") + "：窗中點那一 tick 的<b>身體速度</b>必須恰等於 準星方向 × F0 的增量"
                        + "（同時釘住量值、含俯仰的方向與曲線來源），期待 " + step
                        + " 實得 " + player.m_20184_());
                helper.m_246336_(player.f_19864_,
                    (male ? "男" : "女") + "：伺服端改玩家速度必須 hurtMarked，否則 client 的移動預測會整個吃掉它");
                if (!male) {
                    helper.m_246336_(player.m_20184_().f_82480_ > 0.05D,
                        "仰視的衝刺必須真的往上走（方向含俯仰），實得 " + player.m_20184_().f_82480_);
                }

                // After this loop the clip has run exactly windowEnd ticks.
                for (int tick = mid + 1; tick <= dash.windowEnd(); tick++) {
                    BeastPlayerCombatHandler.tickForGameTest(player);
                }
                // ---- 窗結束：總位移必須恰好是該性別的格數 ----
                double applied =
                    BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(player.m_20148_());
                double expected = JiaorenAquaticRules.dashTotalBlocks(male);
                helper.m_246336_(Math.abs(applied - expected) < 1.0e-6,
                    (male ? "男" : "女") + "：窗結束時必須恰好推進 " + expected
                        + " 格（重複套用會是兩倍），實際 " + applied);
                helper.m_246336_(BeastPlayerCombatHandler.pounceActiveForGameTest(player.m_20148_()),
                    (male ? "男" : "女") + "：窗結束時 clip 還在播");

                // ---- 收勢段不再推身體 ----
                player.m_20256_(Vec3.f_82478_);
                BeastPlayerCombatHandler.tickForGameTest(player);
                helper.m_246336_(player.m_20184_().m_82556_() < 1.0e-12
                        && BeastPlayerCombatHandler.pounceLeapAppliedBlocksForGameTest(player.m_20148_()) == applied,
                    (male ? "男" : "女") + "：窗後不再推身體（收勢段的位移預算已經用完）");

                // The loop starts at windowEnd+2 because windowEnd+1 already ran, so the clip gets
                // exactly durationTicks ticks in total.
                for (int tick = dash.windowEnd() + 2; tick <= dash.durationTicks(); tick++) {
                    BeastPlayerCombatHandler.tickForGameTest(player);
                }
                helper.m_246336_(!BeastPlayerCombatHandler.pounceActiveForGameTest(player.m_20148_()),
                    (male ? "男" : "女") + "：整條 clip 走完必須收工（v0.1.1509 判例）");
                // The start is retried immediately after the clip ends, which is still inside the
                // cooldown, so it must be refused.
                helper.m_246336_(!BeastPlayerCombatHandler.tryStartPounce(player, BeastLineage.JIAO_REN.id()),
                    (male ? "男" : "女") + "：冷卻 " + dash.cooldownTicks() + " tick 內不得連發");
            }

            // ---- (3) 水中滯空時再開一發，不受空中額度限制 ----
            player.m_146926_(0.0F);
            BeastPlayerCombatHandler.clearPounceSessionForGameTest(player.m_20148_());
            player.m_6075_();
            player.m_6853_(false);
            // This case needs the player airborne and in water at the same time. Only then does a
            // second start show that the dash ignores the air-use allowance.
            helper.m_246336_(!player.m_20096_() && player.m_20069_(),
                "夾具前提：這一發必須在「滯空（水中）」的狀態下開");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartPounce(player, BeastLineage.JIAO_REN.id()),
                "滄瀾衝刺不吃空中額度：同一次滯空的第二發必須照樣開得起來");
            BeastPlayerCombatHandler.clearPounceSessionForGameTest(player.m_20148_());
        } finally {
            drainPool(helper);
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /** 獸形中換血脈時，上一條血脈的屬性 modifier 必須拔掉，只留新血脈自己的那一條。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void switchingBloodlineInBeastFormDropsTheOtherLineagesModifiers(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
            "00000000-0000-0000-0000-000000152908", "BloodlineSwap", new BlockPos(6, 3, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            pool(helper);
            player.m_150110_().f_35935_ = false;
            // The gifts are ticked once before the swap, so the old lineage's modifiers actually
            // exist and can be removed.
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(
                modifier(player, ForgeMod.SWIM_SPEED.get(), BloodlineGiftRules.ABYSS_TIDE_SWIM_UUID) != null
                    && modifier(player, Attributes.f_22278_,
                    BloodlineGiftRules.MOUNTAIN_BACK_UUID) != null,
                "夾具前提：玄淵獸形必須先真的掛上它自己的兩條 modifier");
            double abyss = player.m_21133_(ForgeMod.SWIM_SPEED.get());
            helper.m_246336_(abyss > 2.5D, "夾具前提：玄淵的游速倍率必須真的生效，實得 " + abyss);

            data.setBloodline(BeastLineage.JIAO_REN);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(
                modifier(player, ForgeMod.SWIM_SPEED.get(), BloodlineGiftRules.ABYSS_TIDE_SWIM_UUID) == null,
                "換血脈之後，上一條血脈的游速 modifier 必須不見了");
            helper.m_246336_(
                modifier(player, ForgeMod.SWIM_SPEED.get(), BloodlineGiftRules.CANGLAN_TIDE_SWIM_UUID) != null,
                "新血脈自己那一條必須掛上去");
            double canglan = player.m_21133_(ForgeMod.SWIM_SPEED.get());
            // The value must be exactly 4.0. A leftover multiplier stacked on the new one would
            // push it to 12.
            helper.m_246336_(Math.abs(canglan - 4.0D) < 1.0e-9,
                "游速的有效值必須恰好是 4.0（兩條 MULTIPLY_TOTAL 疊起來會是 12），實得 " + canglan);
            helper.m_246336_(
                modifier(player, Attributes.f_22278_, BloodlineGiftRules.MOUNTAIN_BACK_UUID) == null
                    && player.m_21133_(Attributes.f_22278_) == 0.0D,
                "鎮岳負山的擊退抗性也必須歸零，實得 " + player.m_21133_(Attributes.f_22278_));

            // 再刷幾次，數值必須維持不變
            for (int i = 0; i < 5; i++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
            }
            helper.m_246336_(Math.abs(player.m_21133_(ForgeMod.SWIM_SPEED.get()) - 4.0D) < 1.0e-9,
                "收尾必須是冪等的（拔了又補會讓屬性每 tick 變 dirty）");
        } finally {
            drainPool(helper);
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

}
