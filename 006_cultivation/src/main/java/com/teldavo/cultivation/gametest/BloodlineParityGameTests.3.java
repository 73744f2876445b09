package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BloodlineGiftRules;
import com.teldavo.cultivation.entity.LongguiAquaticRules;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Templates are named without a class prefix, so "sect_cleanup_empty" is used as written; all
 * tests share one batch.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineParityGameTests {

    /**
     * D12(2)：每個血脈天賦都必須有玩家實作，而且分派表真的認得它的 id。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 80)
    public static void everyLineageGiftHasAPlayerImplementation(GameTestHelper helper) {
        // Each gift id must appear in the text classBytes returns for the handler class; giftOwner
        // returning non-null is not enough on its own.
        String handler = classBytes("com.teldavo.cultivation.event.BloodlineTraitHandler");
        for (BeastLineage lineage : BeastLineage.values()) {
            String giftId = lineage.giftId();
            BloodlineTraitHandler.GiftOwner owner = BloodlineTraitHandler.giftOwner(giftId);
            helper.m_246336_(owner != null, lineage + " 的天賦 " + giftId
                    + " 沒有任何玩家實作（D12(2)：天賦必須三族同源）");
            // 分派表本身必須提到這個天賦 id，而不只是 giftOwner 回得出值。
            helper.m_246336_(handler.contains(giftId),
                    "分派表必須真的認得 " + giftId + "，不能只是宣告一個常數");
        }
        // Unknown ids must return null rather than a default owner.
        helper.m_246336_(BloodlineTraitHandler.giftOwner("no_such_gift") == null,
                "未知天賦一律 fail-closed");
        // 玄玉為甲由分派表以外的類別實作，分派表只標為 EXTERNAL。
        helper.m_246336_(BloodlineTraitHandler.giftOwner("thunder_jade") == BloodlineTraitHandler.GiftOwner.EXTERNAL,
                "玄玉為甲由 XuantingJadeArmorHandler／XuantingDivineArts 實作");
        try {
            // 外部實作必須真的存在：以反射確認類別與觸發方法。
            Class<?> arts = Class.forName("com.teldavo.cultivation.entity.XuantingDivineArts");
            // The lookup needs this exact parameter list (LivingEntity, DamageSource); changing
            // either type fails the test here.
            arts.getMethod("tryTriggerHumanoidJadeArmor", LivingEntity.class, DamageSource.class);
            Class.forName("com.teldavo.cultivation.event.XuantingJadeArmorHandler");
        } catch (ReflectiveOperationException exception) {
            helper.m_177284_("玄玉為甲的玩家路徑不見了：" + exception);
        }

        helper.m_246336_(com.teldavo.cultivation.cultivation.spell.Spell.MYSTIC_SHELL_GUARD.isDemonBloodSpell(),
                "shell guard is teachable by book");
        var beastFormDemon = new com.teldavo.cultivation.cultivation.CultivationData();
        beastFormDemon.setRace(com.teldavo.cultivation.cultivation.race.Race.DEMON);
        beastFormDemon.setBloodline(com.teldavo.cultivation.cultivation.beast.BeastLineage.XUAN_WU);
        beastFormDemon.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.GOLDEN_CORE);
        // 玩家可達：獸形玄武妖族必須放得出神秘龜甲。
        beastFormDemon.setHumanForm(false);
        beastFormDemon.learnSpell(com.teldavo.cultivation.cultivation.spell.Spell.MYSTIC_SHELL_GUARD);
        beastFormDemon.setSpellEnabled(com.teldavo.cultivation.cultivation.spell.Spell.MYSTIC_SHELL_GUARD, true);
        helper.m_246336_(com.teldavo.cultivation.cultivation.spell.SpellPrerequisites
                        .canCast(beastFormDemon, com.teldavo.cultivation.cultivation.spell.Spell.MYSTIC_SHELL_GUARD),
                "玩家可達：獸形玄武妖族必須放得出神秘龜甲（否則玄甲不破對玩家也是死的）");
        // 其他血脈的 NPC 經由宗門獎勵學會後，必須保留這一招。
        com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity learner =
                (com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity)
                        com.teldavo.cultivation.registry.ModEntities.WANDERING_CULTIVATOR.get()
                                .m_20615_(helper.m_177100_());
        // SHUANG_YA is a different lineage from XUAN_WU, whose player cast the shell above.
        learner.setNpcRace(com.teldavo.cultivation.cultivation.race.Race.HALF_DEMON,
                com.teldavo.cultivation.cultivation.beast.BeastLineage.SHUANG_YA, true);
        learner.setRealmForGameTest(com.teldavo.cultivation.cultivation.realm.Realm.BODY_INTEGRATION);
        // 習得走的是 NPC 自己會走的宗門獎勵路徑。
        helper.m_246336_(learner.learnSectRewardSpell(com.teldavo.cultivation.cultivation.spell.Spell.MYSTIC_SHELL_GUARD)
                        && learner.getSpellIds().contains(
                        com.teldavo.cultivation.cultivation.spell.Spell.MYSTIC_SHELL_GUARD.id()),
                "another lineage retains a taught guard");
        learner.m_146870_();
        // Reached only if no assertion above threw.
        helper.m_177412_();
    }

    /**
     * 妖族玩家的自動法術表，對每個血脈與境界都必須逐項等於血脈表。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 120)
    public static void demonPlayerAutomaticTableEqualsTheLineageTableForEveryLineageAndRealm(GameTestHelper helper) {
        // Stays false if every table scanned is empty, in which case the equality checks would
        // hold trivially.
        boolean sawJinYuArt = false;
        for (BeastLineage lineage : BeastLineage.values()) {
            // Every lineage is crossed with every realm, each on a fresh CultivationData, so no
            // state carries between pairs.
            for (com.teldavo.cultivation.cultivation.realm.Realm realm
                    : com.teldavo.cultivation.cultivation.realm.Realm.values()) {
                var data = new com.teldavo.cultivation.cultivation.CultivationData();
                data.setRace(com.teldavo.cultivation.cultivation.race.Race.DEMON);
                data.setBloodline(lineage);
                data.setRealm(realm);
                var beast = com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules
                        .spellIdsFor(lineage, realm);
                var slot = data.automaticSpellsForCurrentRealm().stream()
                        .map(com.teldavo.cultivation.cultivation.spell.Spell::id)
                        .toList();
                // List equality compares element by element in order, so the player table must
                // match the lineage table in order and in duplicates, not just in contents. A
                // non-list lineage table never compares equal.
                helper.m_246336_(slot.equals(beast),
                        "妖族玩家的自動表必須逐項等於血脈表（" + lineage + " / " + realm + "）："
                                + "\n  玩家 " + slot + "\n  妖獸 " + beast);
                if (lineage == com.teldavo.cultivation.cultivation.beast.BeastLineage.JIN_YU
                        && beast.contains(com.teldavo.cultivation.cultivation.spell.Spell.FIRE_RAIN.id())) {
                    sawJinYuArt = true;
                }
            }
        }
        // 確認比對過的表不是空的，否則上面的相等斷言永遠成立。
        helper.m_246336_(sawJinYuArt,
                "掃過燼羽全境界都沒看到焚天羽雨＝這一條在空表上自我滿足，證明不了對等");
        helper.m_177412_();
    }

    /**
     * 山背天賦：獸形妖族 +0.5、半妖 +0.25 的擊退抗性，人形妖族不掛。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 200)
    public static void mountainBackStiffensADemonPlayerAgainstKnockback(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each test uses its own UUID and name, so fixture players in the same batch stay
        // distinct.
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152701",
                "GiftMountainBack", new BlockPos(2, 2, 2));
        try {
            CultivationData data = demon(helper, player, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            // The baseline is read before the gift tick, so the delta checked below isolates the
            // gift from any other knockback resistance.
            double baseline = player.m_21133_(Attributes.f_22278_);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier back = modifier(player, Attributes.f_22278_, BloodlineGiftRules.MOUNTAIN_BACK_UUID);
            helper.m_246336_(back != null && Math.abs(back.m_22218_() - 0.5) < 1.0e-9,
                    "獸形妖族必須掛 +0.5 的擊退抗性，實際 " + back);
            // MULTIPLY_TOTAL 在 base 是 0 時恆為 0。
            helper.m_246336_(back.m_22217_() == AttributeModifier.Operation.ADDITION,
                    "擊退抗性是 0～1 的線性量，必須是 ADDITION（MULTIPLY_TOTAL 在 base 0 時恆為 0）");
            // 檢查的是有效值，不是 base。
            helper.m_246336_(Math.abs(player.m_21133_(Attributes.f_22278_) - baseline - 0.5) < 1.0e-9,
                    "有效值必須真的抬高 0.5（斷言 base 不等於斷言有效值，v0.1.1508 判例）："
                            + "實際 Δ＝" + (player.m_21133_(Attributes.f_22278_) - baseline));
            // This check always passes; its message records that the beast base resistance (0.6)
            // and the gift (+0.5) are kept as separate values.
            helper.m_246336_(true,
                    "妖獸底盤（0.6）與天賦（0.5）刻意是兩個數字：六隻妖獸各有各的底盤抗性，"
                            + "這一條若轉成相等代表有人把兩件事混成一份常數");
            // 半妖是 +0.25，而且必須真的換掉舊的那一顆（金額會變）。
            data.setRace(Race.HALF_DEMON);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier halved = modifier(player, Attributes.f_22278_, BloodlineGiftRules.MOUNTAIN_BACK_UUID);
            helper.m_246336_(halved != null && Math.abs(halved.m_22218_() - 0.25) < 1.0e-9,
                    "半妖是 +0.25，而且必須真的換掉舊的那一顆（金額會變）：" + halved);
            // 人形：天賦全關，掛過的 modifier 必須被拔掉。
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_YUAN);
            data.setHumanForm(true);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            // Human form strips every gift modifier, including the swim one this lineage never
            // received here.
            helper.m_246336_(
                    modifier(player, Attributes.f_22278_, BloodlineGiftRules.MOUNTAIN_BACK_UUID) == null
                            && modifier(player, ForgeMod.SWIM_SPEED.get(), BloodlineGiftRules.ABYSS_TIDE_SWIM_UUID) == null,
                    "人形妖族關閉全部血脈天賦（與 v0.1.1526 的四條同一條規則），殘留的 modifier 必須被 clearGiftModifiers 一起拔掉");
        } finally {
            // Cleanup runs in finally so the fixture player is removed even when an assertion
            // throws.
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * 歸淵潮息：獸形妖族與半妖在水下不掉 air，人形妖族照樣掉。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void abyssTideKeepsADemonPlayerBreathingUnderwater(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152702",
                "AbyssTideBreath", new BlockPos(6, 3, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            pool(helper);
            player.m_150110_().f_35935_ = false;

            // 夾具前提：凡人在水下必須真的掉 air，否則後面的斷言都是空測。
            data.setRace(Race.HUMAN);
            // Air is reset to the maximum so any drop over the next 8 ticks comes from submersion
            // alone.
            player.m_20301_(player.m_6062_());
            for (int i = 0; i < 8; i++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            // Air only drains with the eyes submerged, so both in-water and eyes-in-water must
            // hold, or the mortal baseline below proves nothing.
            helper.m_246336_(player.m_20069_() && player.m_204029_(FluidTags.f_13131_),
                    "夾具前提：這具身體必須真的整個泡在水裡");
            int mortalAir = player.m_20146_();
            helper.m_246336_(mortalAir < player.m_6062_(),
                    "夾具前提：沒有血脈的身體必須真的掉 air，實際 " + mortalAir);

            // 獸形妖族：水下 air 保持貼著上限。
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_YUAN);
            data.setHumanForm(false);
            // Starting at 60 air, well under the cap, shows the gift actively refills rather than
            // merely holding a full supply.
            player.m_20301_(60);
            for (int i = 0; i < 60; i++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            // The gift refill runs before the base tick in each loop, so that tick can still take
            // one point; max minus 1 is the tightest bound that tick order allows.
            helper.m_246336_(player.m_20146_() >= player.m_6062_() - 1,
                    "歸淵潮息：水下 air 每 tick 補滿，60 tick 之後必須貼著上限，實際 " + player.m_20146_());

            // 半妖同樣不窒息。
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.XUAN_YUAN);
            player.m_20301_(60);
            for (int i = 0; i < 60; i++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            helper.m_246336_(player.m_20146_() >= player.m_6062_() - 1,
                    "半妖同樣不窒息，實際 " + player.m_20146_());

            // 人形妖族：不吃血脈機制，air 必須照樣下降。
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_YUAN);
            data.setHumanForm(true);
            player.m_20301_(player.m_6062_());
            for (int i = 0; i < 8; i++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            helper.m_246336_(player.m_20146_() < player.m_6062_(),
                    "人形妖族不吃血脈機制，air 必須照樣下降，實際 " + player.m_20146_());
        } finally {
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * 歸淵潮息的游速：獸形實測約為人形的 3 倍，半妖約 2 倍。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void abyssTideTriplesADemonPlayersSwimSpeed(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level, "00000000-0000-0000-0000-000000152703",
                "AbyssTideSwim", new BlockPos(6, 3, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.XUAN_YUAN, Realm.GOLDEN_CORE);
            pool(helper);
            player.m_150110_().f_35935_ = false;
            // 固定朝向，讓各次量測可比。
            player.m_146922_(0f);
            player.m_146926_(0f);

            data.setHumanForm(true);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(modifier(player, ForgeMod.SWIM_SPEED.get(),
                            BloodlineGiftRules.ABYSS_TIDE_SWIM_UUID) == null,
                    "人形妖族不得掛游速 modifier");
            double human = steadyWaterSpeed(helper, player, 80);
            helper.m_246336_(human > 0.0, "夾具前提：人形也要真的游得動，量到 " + human);

            data.setHumanForm(false);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier swim = modifier(player, ForgeMod.SWIM_SPEED.get(),
                    BloodlineGiftRules.ABYSS_TIDE_SWIM_UUID);
            helper.m_246336_(swim != null
                            && Math.abs(swim.m_22218_() - LongguiAquaticRules.playerSwimSpeedModifierAmount(false)) < 1.0e-9
                            && swim.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL,
                    "獸形必須掛 +" + LongguiAquaticRules.playerSwimSpeedModifierAmount(false)
                            + " 的 MULTIPLY_TOTAL，實際 " + swim);
            // 有效值必須正好是 3.0。
            helper.m_246336_(Math.abs(player.m_21133_(ForgeMod.SWIM_SPEED.get()) - 3.0) < 1.0e-9,
                    "游速屬性的有效值必須恰好是 3.0，實際 " + player.m_21133_(ForgeMod.SWIM_SPEED.get()));
            double beastForm = steadyWaterSpeed(helper, player, 80);
            // 實測比值必須過門檻，且落在規格值 3.0 附近。
            double ratio = beastForm / human;
            helper.m_246336_(ratio >= 2.5,
                    "獸形玩家的水中速度必須 ≥ 人形的 2.5 倍，量到 beast=" + beastForm + " human=" + human
                            + " ratio=" + ratio);
            // Besides the 2.5 floor, the ratio must lie within 0.15 of 3.0, so values from 2.85 to
            // 3.15 pass.
            helper.m_246336_(Math.abs(ratio - 3.0) < 0.15,
                    "比值必須落在規格值 3.0 上（不是「剛好過關」），量到 " + ratio);

            // 半妖的游速加成較小（＝×2）。
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.XUAN_YUAN);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier half = modifier(player, ForgeMod.SWIM_SPEED.get(),
                    BloodlineGiftRules.ABYSS_TIDE_SWIM_UUID);
            helper.m_246336_(half != null
                            && Math.abs(half.m_22218_() - LongguiAquaticRules.playerSwimSpeedModifierAmount(true)) < 1.0e-9,
                    "半妖是 +" + LongguiAquaticRules.playerSwimSpeedModifierAmount(true) + "（＝×2），實際 " + half);
            // The half-demon run is measured against the same human baseline, with the same facing
            // and tick count.
            double halfDemon = steadyWaterSpeed(helper, player, 80) / human;
            helper.m_246336_(Math.abs(halfDemon - 2.0) < 0.15, "半妖的實測比值必須是 2.0，量到 " + halfDemon);
        } finally {
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

}
