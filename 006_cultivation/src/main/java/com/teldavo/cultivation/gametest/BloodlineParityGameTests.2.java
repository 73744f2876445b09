package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.JinyuXuanhuangEntity;
import com.teldavo.cultivation.entity.JinyuXuanhuangSpiralRamMotion;
import com.teldavo.cultivation.entity.ShuangyaXuelangEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.network.BeastHeavyAttackPacket;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineParityGameTests {

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 80)
    public static void heavyStrikeTableIsTheBeastsOwnConstantsForEveryLineage(GameTestHelper helper) {
        // 每一條血脈都必須有一條命中落在時間線內、且有 clip 可播的重擊。
        for (BeastLineage lineage : BeastLineage.values()) {
            BeastPlayerAttackRules.Heavy heavy = BeastPlayerAttackRules.heavy(lineage);
            helper.m_246336_(heavy != null && heavy.timeline() != null,
                    lineage + " 必須有一條重擊");
            // The hit tick must fall in 1..durationTicks inclusive. Tick 0 and anything past the
            // last tick are rejected.
            helper.m_246336_(heavy.timeline().hitTick() > 0
                            && heavy.timeline().hitTick() <= heavy.timeline().durationTicks(),
                    lineage + " 的命中 tick 必須落在時間線內：" + heavy.timeline());
            // 動畫查不到就是隱形攻擊。
            helper.m_246336_(BeastFormAnimationRules.heavyTrackId(lineage, heavy.move()) >= 0,
                    lineage + " 的重擊必須有一條可播的 clip");
        }
        // 龜的兩招各自的真值：兩組具體數字。
        BeastPlayerAttackRules.Heavy slam = BeastPlayerAttackRules.heavy(BeastLineage.XUAN_WU, false);
        // Each length is checked against both the entity's animation track and a literal. Changing
        // the clip length alone, or the number alone, fails the test, so the two must move
        // together. Reach is compared within 1e-9 because it is a double.
        helper.m_246336_(slam.move() == BeastPlayerAttackRules.HeavyMove.TORTOISE_SLAM
                        && slam.timeline().durationTicks() == XuanGuiEntity.AnimationTrack.SLAM.durationTicks()
                        && slam.timeline().durationTicks() == 30
                        && slam.timeline().hitTick() == 17
                        && Math.abs(slam.timeline().reach() - 3.2D) < 1.0e-9
                        && slam.timeline().cooldownTicks() == 70,
                "玄龜甲砸＝30t／hit 17／3.20／cd 70（D12(3)），實際 "
                        + BeastPlayerAttackRules.describe(slam.timeline()));
        // Passing true selects the charge variant. The other lineages use the single-argument
        // form.
        BeastPlayerAttackRules.Heavy charge = BeastPlayerAttackRules.heavy(BeastLineage.XUAN_WU, true);
        helper.m_246336_(charge.move() == BeastPlayerAttackRules.HeavyMove.TORTOISE_CHARGE
                        && charge.timeline().durationTicks() == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT.durationTicks()
                        && charge.timeline().durationTicks() == 22
                        && charge.timeline().hitTick() == 13
                        && Math.abs(charge.timeline().reach() - 3.55D) < 1.0e-9
                        && charge.timeline().cooldownTicks() == 90,
                "玄龜衝撞＝22t／hit 13／3.55／cd 90（D12(3)），實際 "
                        + BeastPlayerAttackRules.describe(charge.timeline()));
        // The slam and the charge share one gesture, so each must map to its own track id, never
        // to the same one.
        helper.m_246336_(BeastFormAnimationRules.heavyTrackId(BeastLineage.XUAN_WU,
                                BeastPlayerAttackRules.HeavyMove.TORTOISE_CHARGE)
                        == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT.networkId()
                && BeastFormAnimationRules.heavyTrackId(BeastLineage.XUAN_WU,
                                BeastPlayerAttackRules.HeavyMove.TORTOISE_SLAM)
                        == XuanGuiEntity.AnimationTrack.SLAM.networkId(),
                "同一個手勢的兩種結果必須各播自己的 clip");
        // 霜牙撲咬：播的是有根位移的 LUNGE_BITE。
        BeastPlayerAttackRules.Heavy lunge = BeastPlayerAttackRules.heavy(BeastLineage.SHUANG_YA);
        helper.m_246336_(lunge.move() == BeastPlayerAttackRules.HeavyMove.WOLF_LUNGE_BITE
                        && lunge.timeline().durationTicks()
                        == ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE.durationTicks()
                        && lunge.timeline().hitTick() == 13
                        && lunge.timeline().cooldownTicks() == 50,
                "霜牙撲咬的長度與命中窗都來自 ShuangyaXuelangLungeMotion，cd 50，實際 "
                        + BeastPlayerAttackRules.describe(lunge.timeline()));
        helper.m_246336_(BeastFormAnimationRules.heavyTrackId(BeastLineage.SHUANG_YA, lunge.move())
                        == ShuangyaXuelangEntity.AnimationTrack.LUNGE_BITE.networkId(),
                "撲咬的身體真的照曲線在飛，所以播的是有根位移的 LUNGE_BITE");
        // 玄霆：重擊就是撲擊本身。
        BeastPlayerAttackRules.Heavy pounce = BeastPlayerAttackRules.heavy(BeastLineage.XUAN_TING);
        // The pounce timeline must equal the shared pounce() timeline, not just have similar
        // numbers.
        helper.m_246336_(pounce.move() == BeastPlayerAttackRules.HeavyMove.SUANNI_POUNCE
                        && pounce.timeline().equals(BeastPlayerAttackRules.pounce()),
                "玄霆的重擊就是撲擊本身（同一條時間線，不是複製一份）");
        helper.m_246336_(BeastFormAnimationRules.heavyTrackId(BeastLineage.XUAN_TING, pounce.move())
                        == XuantingSuanniEntity.AnimationTrack.POUNCE.networkId(),
                "玄霆重擊播的就是撲擊 clip");
        // 靈貉沒有第二種物理招：重擊＝牠的短咬（同一條時間線）。
        BeastPlayerAttackRules.Heavy bite = BeastPlayerAttackRules.heavy(BeastLineage.TAI_BEI);
        helper.m_246336_(bite.move() == BeastPlayerAttackRules.HeavyMove.LINGHE_BITE
                        && bite.timeline().equals(BeastPlayerAttackRules.melee(BeastLineage.TAI_BEI)),
                "靈貉沒有第二種物理招：重擊＝牠的短咬（同一條時間線）");
        // 燼羽螺旋衝撞：命中 tick 取自 JinyuXuanhuangSpiralRamMotion 的衝刺起點。
        BeastPlayerAttackRules.Heavy spiral = BeastPlayerAttackRules.heavy(BeastLineage.JIN_YU);
        helper.m_246336_(spiral.move() == BeastPlayerAttackRules.HeavyMove.PHOENIX_SPIRAL_RAM
                        && spiral.timeline().durationTicks() == 60
                        && spiral.timeline().durationTicks()
                        == JinyuXuanhuangEntity.AnimationTrack.SPIRAL_RAM.durationTicks()
                        && spiral.timeline().hitTick()
                        == JinyuXuanhuangSpiralRamMotion.SPRINT_START_TICK
                        && spiral.timeline().cooldownTicks() == 200,
                "燼羽螺旋衝撞的整條時間線來自 JinyuXuanhuangSpiralRamMotion，cd 200，實際 "
                        + BeastPlayerAttackRules.describe(spiral.timeline()));
        // 手勢：重擊是按著 Shift 的左鍵。
        helper.m_246336_(BeastPlayerAttackRules.heavyGesture(true)
                        && !BeastPlayerAttackRules.heavyGesture(false),
                "重擊手勢就是「按著 Shift 的左鍵」");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 260)
    public static void heavyStrikeSettlesOnceAndHonoursItsCooldown(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152606", "HeavySettle", new BlockPos(2, 2, 4));
        List<LivingEntity> spawned = new ArrayList<>();
        // The handler keeps state across tests in the batch. It is cleared on entry and again in
        // the finally block so one test's cooldowns and active strikes cannot leak into the next.
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            CultivationData data = demon(helper, player, BeastLineage.TAI_BEI, Realm.GOLDEN_CORE);
            setAttackDamage(player, 6.0D);
            // 站在地面上出招。
            player.m_6853_(true);
            Zombie ahead = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, new BlockPos(2, 2, 5),
                    "heavy target");
            spawned.add(ahead);
            ahead.f_19802_ = 0;
            float before = ahead.m_21223_();

            // 獸形＋空手＋Shift 左鍵必須起手。
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.TAI_BEI.id()),
                    "獸形＋空手＋Shift 左鍵必須起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.LINGHE_BITE,
                    "靈貉的重擊是短咬");
            BeastPlayerAttackRules.Heavy heavy = BeastPlayerAttackRules.heavy(BeastLineage.TAI_BEI);
            // This runs four ticks past the timeline length, so the handler has passed the end
            // before we ask whether the strike has finished.
            for (int tick = 0; tick < heavy.timeline().durationTicks() + 4; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            // This is the baseline for the settle-once check below. Health must drop once and then
            // stay exactly here.
            float afterFirst = ahead.m_21223_();
            helper.m_246336_(afterFirst < before, "重擊必須真的造成傷害");
            helper.m_246336_(!BeastPlayerCombatHandler.heavyActiveForGameTest(player.m_20148_()),
                    "動畫走完必須收工（v0.1.1509 不死狀態機判例）");
            // 同一次揮出的結果不得補吃第二次。
            ahead.f_19802_ = 0;
            // The target has been reset in the same way as before the first window. An extra 20
            // ticks that change nothing shows the strike settled only once.
            for (int tick = 0; tick < 20; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            helper.m_246336_(ahead.m_21223_() == afterFirst,
                    "一次重擊只結算一次：" + ahead.m_21223_() + " vs " + afterFirst);
            // 冷卻內再按：不生效。
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.TAI_BEI.id()),
                    "冷卻（" + heavy.timeline().cooldownTicks() + " tick）內不得連發");
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.cooling_down");
            // 冷卻起點必須真的記下。
            helper.m_246336_(BeastPlayerCombatHandler.heavyCooldownStampForGameTest(
                            player.m_20148_(), heavy.move()) != Long.MIN_VALUE,
                    "冷卻起點必須真的入帳（GameTimeSentinel，不是裸減法）");
            // 退回人形不得出重擊。
            BeastPlayerCombatHandler.clearForGameTest();
            data.setHumanForm(true);
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.TAI_BEI.id()),
                    "人形不得使用獸形重擊");
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 260)
    public static void tortoiseHeavyPicksChargeOnlyAtRangeAndOffCooldown(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // This test uses its own fixed player id and name, different from the other test's, so the
        // two fixtures never collide.
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152607", "HeavyTortoise", new BlockPos(2, 2, 2));
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            // The lineage data is not kept because this test never changes form.
            demon(helper, player, BeastLineage.XUAN_WU, Realm.GOLDEN_CORE);
            setAttackDamage(player, 6.0D);
            player.m_6853_(true);

            // 沒有目標也要能出重擊：準星前方沒有敵人時一律甲砸。
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.XUAN_WU.id()),
                    "沒有目標也要能出重擊");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.TORTOISE_SLAM,
                    "準星前方沒有敵人時一律甲砸");
            // 清掉狀態，從零驗衝撞。
            BeastPlayerCombatHandler.clearForGameTest();
            Zombie far = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, new BlockPos(2, 2, 8),
                    "charge target");
            spawned.add(far);
            // This guards the fixture itself. If the husk lands nearer than 4 blocks, a slam
            // result would say nothing about the distance gate.
            helper.m_246336_(player.m_20270_(far) >= 4.0D,
                    "夾具本身必須真的把目標放在 4 格外，否則這條證明不了距離閘："
                            + player.m_20270_(far));
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.XUAN_WU.id()),
                    "遠距目標＋冷卻可用＝衝撞");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.TORTOISE_CHARGE,
                    "距目標 ≥4 且衝撞冷卻可用時必須出衝撞");
            // 這一次必須走完並結算，才能檢驗冷卻互鎖。
            BeastPlayerAttackRules.Heavy charge = BeastPlayerAttackRules.heavy(BeastLineage.XUAN_WU, true);
            // The timeline length plus two ticks lets the charge settle and end, which starts its
            // cooldown.
            for (int tick = 0; tick < charge.timeline().durationTicks() + 2; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            helper.m_246336_(!BeastPlayerCombatHandler.heavyActiveForGameTest(player.m_20148_()),
                    "衝撞必須自己收工");
            // 衝撞冷卻中仍然可以甲砸（兩招各一格冷卻，不得共用）。
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player, BeastLineage.XUAN_WU.id()),
                    "衝撞冷卻中仍然可以甲砸");
            // The target is still at 4 or more blocks, so only the charge's own cooldown can force
            // the slam here. That shows the two moves keep separate cooldowns.
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.TORTOISE_SLAM,
                    "衝撞冷卻中＝退回甲砸（兩招各一格冷卻，不得共用）");
            // 純函式的選招可證區間：4 以下不衝、10.5 外不衝、冷卻未過不衝。
            helper.m_246336_(!BeastPlayerAttackRules.chargeEligible(3.5D, true)
                            && BeastPlayerAttackRules.chargeEligible(4.0D, true)
                            && !BeastPlayerAttackRules.chargeEligible(10.5D, true)
                            && !BeastPlayerAttackRules.chargeEligible(6.0D, false),
                    "衝撞的距離閘是 [4, 10]，而且冷卻沒過就不算");
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 80)
    public static void heavyAttackPacketRoundTripsAndTrustsOnlyTheSender(GameTestHelper helper) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        BeastHeavyAttackPacket.encode(new BeastHeavyAttackPacket(BeastLineage.XUAN_WU.id()), buffer);
        BeastHeavyAttackPacket decoded = BeastHeavyAttackPacket.decode(buffer);
        // Zero readable bytes shows decode consumed exactly what encode wrote, with nothing left
        // over for a later read.
        helper.m_246336_(BeastLineage.XUAN_WU.id().equals(decoded.lineageId())
                        && buffer.readableBytes() == 0,
                "重擊封包必須逐位往返並讀完：" + decoded.lineageId());
        // A fresh buffer keeps the null case apart from the first round trip.
        buffer = new FriendlyByteBuf(Unpooled.buffer());
        BeastHeavyAttackPacket.encode(new BeastHeavyAttackPacket(null), buffer);
        // A null id is written in a form that decodes as an empty string.
        helper.m_246336_(BeastHeavyAttackPacket.decode(buffer).lineageId().isEmpty(),
                "null 血脈 id 必須被正規化成空字串，不得讓 encode 丟例外把連線打掉");
        // 以封包類別的位元組碼檢查它的信任邊界。
        String bytes = classBytes("com.teldavo.cultivation.network.BeastHeavyAttackPacket");
        helper.m_246336_(bytes.contains("getSender"),
                "身分一律取 ctx.getSender()（v0.1.1482 判例）");
        helper.m_246336_(bytes.contains("PLAY_TO_SERVER"),
                "必須有方向守衛（伺服端往下送的同 id 封包一律丟棄）");
        helper.m_246336_(!bytes.contains("net/minecraft/client"),
                "共用層封包不得連結 client 類（dedicated server 會直接掛）");
        helper.m_246336_(!bytes.contains("HeavyMove"),
                "招式不得由 client 指定：payload 只有血脈 id，倍率較高的衝撞不能靠宣告拿到");
        helper.m_177412_();
    }

}
