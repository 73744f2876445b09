package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.BeastFormAnimationRules;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BeastPlayerAttackRules;
import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import com.teldavo.cultivation.entity.JiaorenCombatController;
import com.teldavo.cultivation.entity.JiaorenEntity;
import com.teldavo.cultivation.event.BeastFormSyncHandler;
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
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests checking that a Jiaoren beast-form player matches the shared rule tables. Combat
 * state is static, so every test clears it on entry and again in finally.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineParityGameTests {
    /** 同一手勢依性別選模型與動畫時長表。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void beastFormSexPicksTheModelAndTheClipLengthTable(GameTestHelper helper) {
        // 資料面：表裡真的有男女不同長的多載，而且這不是所有族都有的事
        boolean sawGenderedTrack = false;
        for (BeastFormAnimationRules.FormTrack track : BeastFormAnimationRules.FormTrack.values()) {
            for (BeastLineage lineage : BeastLineage.values()) {
                int male = BeastFormAnimationRules.durationTicks(lineage, track, true);
                int female = BeastFormAnimationRules.durationTicks(lineage, track, false);
                helper.m_246336_(male > 0 && female > 0,
                        lineage + "/" + track + " 兩性都必須有正的時長");
                if (lineage == BeastLineage.JIAO_REN) {
                    // Only Jiaoren may differ by sex. The flag keeps the check from passing when
                    // both overloads read the same column.
                    sawGenderedTrack |= male != female;
                } else {
                    // Every other lineage must give identical male and female durations, so a
                    // stray gendered entry fails here.
                    helper.m_246336_(male == female,
                            lineage + "/" + track + " 沒有性別變體，兩個多載必須逐位元相同");
                }
            }
        }
        // Without at least one differing track, all the equality checks above would pass even if
        // the table ignored sex.
        helper.m_246336_(sawGenderedTrack,
                "鮫人至少要有一條真的兩性不同長的 track，否則這條在同一張表上自我滿足");
        helper.m_246336_(BeastFormRenderRules.hasFemaleVariant(BeastLineage.JIAO_REN),
                "只有鮫人有女性變體（模型選用的判準住在共用層）");

        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152904", "BeastFormSex", new BlockPos(2, 2, 2));
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            CultivationData data = demon(helper, player, BeastLineage.JIAO_REN, Realm.GOLDEN_CORE);

            // 伺服端：獸形快照必須帶性別，性別改變時對帳必須看得出差異
            data.setGender(1);
            helper.m_246336_(BeastFormSyncHandler.snapshotForGameTest(player).male(),
                    "男性玩家的獸形廣播必須帶 male=true");
            data.setGender(2);
            helper.m_246336_(!BeastFormSyncHandler.snapshotForGameTest(player).male(),
                    "女性玩家的獸形廣播必須帶 male=false");
            // Records a baseline first, so the later change is caused only by the gender flip.
            BeastFormSyncHandler.rememberForGameTest(player);
            helper.m_246336_(!BeastFormSyncHandler.identityChangedForGameTest(player),
                    "夾具前提：剛記住就不該有差異");
            data.setGender(1);
            // A gender change alone must count as a difference. Otherwise other clients keep the
            // old model until something else changes.
            helper.m_246336_(BeastFormSyncHandler.identityChangedForGameTest(player),
                    "性別變了，20 tick 對帳必須重送（別人的 client 沒有第二個來源）");
            BeastFormSyncHandler.rememberForGameTest(player);
            helper.m_246336_(!BeastFormSyncHandler.identityChangedForGameTest(player),
                    "重送之後就不該再有差異");

            data.setGender(2);
            int female = runMeleeTicks(helper, player, "女");
            data.setGender(1);
            int male = runMeleeTicks(helper, player, "男");
            // male != female stops one shared duration from satisfying both comparisons at once.
            helper.m_246336_(male == JiaorenAquaticRules.timeline(
                              JiaorenAquaticRules.Attack.STRIKE, true).durationTicks()
                            && female == JiaorenAquaticRules.timeline(
                              JiaorenAquaticRules.Attack.STRIKE, false).durationTicks()
                            && male != female,
                    "揮擊的實跑長度必須分別等於 F0 的兩列（男 " + male + "／女 " + female + "）");

            // client 端：以類別內容確認模型與動畫都接上了性別
            String models = classBytes("com.teldavo.cultivation.client.model.BeastFormModels");
            helper.m_246336_(models.contains("femaleVariant"),
                    "BeastFormModels 必須保留女性變體附表");
            String renderer = classBytes(
                    "com.teldavo.cultivation.client.DemonBeastFormRenderHandler");
            helper.m_246336_(renderer.contains("pick") && renderer.contains("renderedAsMale")
                            && renderer.contains("bakeFemaleVariants"),
                    "獸形玩家的 renderer 必須烘女性變體並依性別選用");
            // 散修 NPC 必須走同一支選用函式
            String npcRenderer = classBytes(
                    "com.teldavo.cultivation.client.renderer.WanderingCultivatorRenderer");
            helper.m_246336_(npcRenderer.contains("pick") && npcRenderer.contains("isGenderMale"),
                    "獸形散修 NPC 走同一支選用（設計書 §11.1：與玩家獸形同一套模型）");
            helper.m_246336_(classBytes("com.teldavo.cultivation.client.BeastFormAnimState")
                            .contains("setMale"),
                    "client 的動畫驅動必須接得到性別（否則女版的 96 tick idle 會被男版的 80 折返）");
        } finally {
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, List.of());
        }
        // Success is reported only after cleanup has removed the fixture player.
        helper.m_177412_();
    }

    /** 起手一次揮擊並跑到它自己收工，回傳實跑的 tick 數（上限 200）。 */
    private static int runMeleeTicks(GameTestHelper helper, ServerPlayer player, String label) {
        // Female and male runs come back to back. Without this clear, the second start would be
        // refused by the first run's cooldown.
        BeastPlayerCombatHandler.clearForGameTest();
        helper.m_246336_(BeastPlayerCombatHandler.tryStartMelee(player, BeastLineage.JIAO_REN.id()),
                label + "：獸形空手左鍵必須起手");
        int ticks = 0;
        // The cap of 200 keeps a state machine that never finishes from hanging the test. Reaching
        // it fails the check below.
        while (BeastPlayerCombatHandler.meleeActiveForGameTest(player.m_20148_()) && ticks < 200) {
            BeastPlayerCombatHandler.tickForGameTest(player);
            ticks++;
        }
        helper.m_246336_(ticks < 200,
                label + "：揮擊必須自己收工（v0.1.1509 不死狀態機判例）");
        return ticks;
    }

    /** 鮫人重擊：背後有敵且達築基才出掃尾，否則出揮擊的重擊版。 */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void jiaorenHeavyPicksTailSweepOnlyBehindAndAboveFoundation(GameTestHelper helper) {
        // 資料面：兩種重擊的時間線都來自 F0 的原始時間線
        BeastPlayerAttackRules.Heavy strike = BeastPlayerAttackRules.heavy(BeastLineage.JIAO_REN,
                false, false, true);
        BeastPlayerAttackRules.Heavy sweep = BeastPlayerAttackRules.heavy(BeastLineage.JIAO_REN,
                false, true, true);
        JiaorenAquaticRules.Timeline rawStrike = JiaorenAquaticRules.timeline(
                JiaorenAquaticRules.Attack.STRIKE, true);
        JiaorenAquaticRules.Timeline rawSweep = JiaorenAquaticRules.timeline(
                JiaorenAquaticRules.Attack.TAIL_SWEEP, true);
        // The heavy strike reuses the raw STRIKE timeline. Its hit lands at the window start, and
        // only the multiplier changes, to exactly 1.3F.
        helper.m_246336_(strike.move() == BeastPlayerAttackRules.HeavyMove.JIAOREN_HEAVY_STRIKE
                        && strike.timeline().durationTicks() == rawStrike.durationTicks()
                        && strike.timeline().hitTick() == rawStrike.windowStart()
                        && strike.timeline().cooldownTicks() == rawStrike.cooldownTicks()
                        && strike.timeline().damageMultiplier() == 1.3F,
                "背後沒人＝揮擊的重擊版（同一條時間線，只換倍率），實際 "
                        + BeastPlayerAttackRules.describe(strike.timeline()));
        helper.m_246336_(sweep.move() == BeastPlayerAttackRules.HeavyMove.JIAOREN_TAIL_SWEEP
                        && sweep.timeline().durationTicks() == rawSweep.durationTicks()
                        && sweep.timeline().hitTick() == rawSweep.windowStart()
                        && Math.abs(sweep.timeline().reach() - rawSweep.reach()) < 1.0E-9
                        && sweep.timeline().cooldownTicks() == rawSweep.cooldownTicks(),
                "掃尾的整條時間線來自 F0，實際 " + BeastPlayerAttackRules.describe(sweep.timeline()));
        // Knockback is compared within 1e-9 because it is a double. The strike version must give
        // exactly zero.
        helper.m_246336_(Math.abs(BeastPlayerAttackRules.heavyKnockback(sweep.move()) - 0.9) < 1.0E-9
                        && BeastPlayerAttackRules.heavyKnockback(strike.move()) == 0.0,
                "掃尾帶擊退、重擊版不帶（推開就沒有第二下）");
        // 掃尾的境界閘與妖獸端共用同一份
        helper.m_246336_(BeastPlayerAttackRules.tailSweepRealm(BeastLineage.JIAO_REN)
                        == Realm.FOUNDATION_BUILDING
                        && BeastPlayerAttackRules.tailSweepRealm(BeastLineage.JIAO_REN)
                        == JiaorenCombatController.physicalRealmGate(
                                JiaorenEntity.AnimationTrack.TAIL_SWEEP),
                "掃尾的境界閘只有一份（＝妖獸端的 physicalRealmGate），實際 "
                        + BeastPlayerAttackRules.tailSweepRealm(BeastLineage.JIAO_REN));
        // The 135° half arc checked here is the same value passed to hasThreatBehind below.
        helper.m_246336_(Math.abs(
                        BeastPlayerAttackRules.tailSweepHalfArc(BeastLineage.JIAO_REN) - 135.0)
                        < 1.0E-9,
                "判準與結算必須是同一個圓（±135°，不是玄淵的 ±90°）");

        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152905", "JiaorenHeavy", new BlockPos(6, 2, 6));
        // Every spawned mob is tracked so cleanup can remove it even when an assertion throws.
        List<LivingEntity> spawned = new ArrayList<>();
        try {
            BeastPlayerCombatHandler.clearForGameTest();
            // Starts at Qi Refining so the first two scenarios cannot sweep. The realm is raised
            // only for the last scenario.
            CultivationData data = demon(helper, player, BeastLineage.JIAO_REN, Realm.QI_REFINING);
            setAttackDamage(player, 6.0);
            // 朝向釘死成 +Z，前後位置才有固定意義
            player.m_6853_(true);
            player.m_146922_(0.0F);
            player.f_20883_ = 0.0F;

            // 正前方站一個：不算背後
            Zombie ahead = tankHusk(helper, level, new BlockPos(6, 2, 9), "ahead");
            spawned.add(ahead);
            // A ±135° half arc covers 270° behind, which leaves a 90° front gap. A target at 0°
            // from facing falls in that gap.
            helper.m_246336_(!BeastPlayerAttackRules.hasThreatBehind(player, 3.5, 135.0),
                    "正前方的敵人不算背後（±135° 仍然留著 90° 的正面缺口）");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player,
                            BeastLineage.JIAO_REN.id()), "獸形＋空手＋Shift 左鍵必須起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.JIAOREN_HEAVY_STRIKE,
                    "背後沒人時出的是揮擊的重擊版");
            // 走完整個重擊版，再多 1 tick
            for (int tick = 0; tick < strike.timeline().durationTicks() + 1; tick++) {
                BeastPlayerCombatHandler.tickForGameTest(player);
            }
            // The heavy strike and plain melee share one cooldown. If melee could start here,
            // damage per second would double.
            helper.m_246336_(!BeastPlayerCombatHandler.tryStartMelee(player,
                            BeastLineage.JIAO_REN.id()),
                    "重擊版揮擊之後，左鍵必須還在同一格冷卻裡（不得 DPS 翻倍）");
            assertRefusal(helper, player, "message.teldavo_cultivation.beast_form.cooling_down");

            // 背後有敵但境界還是練氣 → 仍是重擊版
            BeastPlayerCombatHandler.clearForGameTest();
            Zombie behind = tankHusk(helper, level, new BlockPos(6, 2, 4), "behind");
            spawned.add(behind);
            helper.m_246336_(BeastPlayerAttackRules.hasThreatBehind(player, 3.5, 135.0),
                    "背後 2 格的敵人必須被判準看到（與妖獸本體同一支掃描）");
            helper.m_246336_(!BeastPlayerAttackRules.canTailSweep(BeastLineage.JIAO_REN,
                            Realm.QI_REFINING), "練氣打不出掃尾");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player,
                            BeastLineage.JIAO_REN.id()), "練氣的鮫人玩家照樣打得出重擊");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.JIAOREN_HEAVY_STRIKE,
                    "境界不夠時退回重擊版（不得整條重擊消失）");

            // 背後有敵 + 築基 → 斷浪擺尾
            BeastPlayerCombatHandler.clearForGameTest();
            // Only the realm changes between the last two scenarios. The zombie behind stays in
            // place, so the move switch comes from the realm gate alone.
            data.setRealm(Realm.FOUNDATION_BUILDING);
            helper.m_246336_(BeastPlayerAttackRules.canTailSweep(BeastLineage.JIAO_REN,
                            Realm.FOUNDATION_BUILDING), "築基開得出掃尾");
            helper.m_246336_(BeastPlayerCombatHandler.tryStartHeavy(player,
                            BeastLineage.JIAO_REN.id()), "背後有敵時照樣起手");
            helper.m_246336_(BeastPlayerCombatHandler.heavyMoveForGameTest(player.m_20148_())
                            == BeastPlayerAttackRules.HeavyMove.JIAOREN_TAIL_SWEEP,
                    "築基＋背後有敵＝斷浪擺尾");
            // 兩種重擊各自對應自己的動畫 track
            helper.m_246336_(BeastFormAnimationRules.heavyTrackId(BeastLineage.JIAO_REN,
                            BeastPlayerAttackRules.HeavyMove.JIAOREN_TAIL_SWEEP)
                            == JiaorenEntity.AnimationTrack.TAIL_SWEEP.networkId()
                            && BeastFormAnimationRules.heavyTrackId(BeastLineage.JIAO_REN,
                            BeastPlayerAttackRules.HeavyMove.JIAOREN_HEAVY_STRIKE)
                            == JiaorenEntity.AnimationTrack.STRIKE.networkId(),
                    "同一個手勢的兩種結果必須各播自己的 clip");
        } finally {
            // The finally block runs even when an assertion fails, so no cooldown or active move
            // leaks into the next test in the batch.
            BeastPlayerCombatHandler.clearForGameTest();
            cleanup(helper, level, player, spawned);
        }
        helper.m_177412_();
    }
}
