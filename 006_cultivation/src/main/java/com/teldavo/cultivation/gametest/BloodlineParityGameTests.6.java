package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BloodlineGiftRules;
import com.teldavo.cultivation.entity.JiaorenAquaticRules;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Bloodline gift game tests for the Jiao Ren lineage: the Canglan scale, the Canglan tide and the
 * water prison reduction.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineParityGameTests {

    // ── The Canglan scale and tide ──────────────────────────────────────

    /**
     * Canglan scale: a beast-form Jiao Ren demon takes 0.8 of its dry-land damage while in water, a
     * half demon of the same bloodline takes 0.9, and a demon in human form takes the full amount.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 300)
    public static void canglanScaleSoftensDamageOnlyInWater(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Each test uses its own fixed player UUID so fixture players in the same batch never
        // collide.
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152901", "CanglanScale", new BlockPos(6, 3, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.JIAO_REN, Realm.GOLDEN_CORE);
            player.m_150110_().f_35935_ = false;
            drainPool(helper);
            player.m_6075_();
            helper.m_246336_(!player.m_20069_(), "夾具前提：這一段必須真的不在水裡");

            float dry = probeDamage(player, data);
            // A zero dry reading would make every multiplier check below pass, since 0 × 0.8 is
            // still 0.
            helper.m_246336_(dry > 0.0f, "夾具前提：岸上必須真的掉血，實際 " + dry);

            // Now into water, and assert the fixture really is wet.
            pool(helper);
            // The player is ticked after filling the pool so the wet precondition sees the new
            // water state, not the dry one.
            player.m_6075_();
            helper.m_246336_(player.m_20069_(), "夾具前提：這一段必須真的泡在水裡");

            float wet = probeDamage(player, data);
            // Worked example: a dry hit of 10 must read about 8 in water, and about 9 for the half
            // demon.
            double full = 0.8;
            helper.m_246336_(near(wet, (float) (dry * full)),
                    "滄瀾鱗甲：水中傷害必須是岸上的 " + full
                            + " 倍，量到 " + wet + " vs " + dry);

            // A half demon gets the weaker multiplier.
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.JIAO_REN);
            player.m_6075_();
            float halfDemon = probeDamage(player, data);
            double halved = 0.9;
            helper.m_246336_(near(halfDemon, (float) (dry * halved)),
                    "半妖拿一半：水中傷害必須是岸上的 " + halved
                            + " 倍，量到 " + halfDemon);

            // Human form: the scale is off.
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.JIAO_REN);
            data.setHumanForm(true);
            player.m_6075_();
            float humanForm = probeDamage(player, data);
            helper.m_246336_(near(humanForm, dry),
                    "人形妖族不吃血脈天賦，水中必須是全額，量到 " + humanForm + " vs " + dry);
        } finally {
            // The pool is drained before cleanup so later tests in the same batch start on dry
            // ground.
            drainPool(helper);
            cleanup(helper, level, player, List.of());
        }
        // Success is reported only after the finally block, so it is reached only when no
        // assertion has thrown.
        helper.m_177412_();
    }

    /**
     * Canglan tide: a Jiao Ren demon or half demon keeps its air supply full under water, and the
     * beast form gets a swim-speed modifier that makes it about four times as fast as the human
     * form (2.5 times for a half demon).
     *
     * <p>Air refill is checked before the swim modifier is measured, so the refill does not depend
     * on the swim buff.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 400)
    public static void canglanTideKeepsADemonPlayerBreathingAndQuadruplesItsSwimSpeed(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152902", "CanglanTide", new BlockPos(6, 3, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.JIAO_REN, Realm.GOLDEN_CORE);
            pool(helper);
            player.m_150110_().f_35935_ = false;
            player.m_146922_(0.0f);
            player.m_146926_(0.0f);
            // Without the bloodline the body must actually lose air.
            data.setRace(Race.HUMAN);
            player.m_20301_(player.m_6062_());
            for (int t = 0; t < 8; t++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            helper.m_246336_(player.m_20069_() && player.m_204029_(FluidTags.f_13131_),
                    "夾具前提：這具身體必須真的整個泡在水裡");
            helper.m_246336_(player.m_20146_() < player.m_6062_(),
                    "夾具前提：沒有血脈的身體必須真的掉 air，實際 " + player.m_20146_());

            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.JIAO_REN);
            data.setHumanForm(false);

            // Beast-form demon: the air bar refills under water.
            player.m_20301_(60);
            for (int t = 0; t < 60; t++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            // One unit of slack allows for air the entity tick may take after the gift tick has
            // refilled it within the same loop pass.
            helper.m_246336_(player.m_20146_() >= player.m_6062_() - 1,
                    "滄瀾潮息：水下 air 每 tick 補滿，實際 " + player.m_20146_());

            // Half demon: breathing is not halved.
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.JIAO_REN);
            player.m_20301_(60);
            for (int t = 0; t < 60; t++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
                player.m_6075_();
            }
            helper.m_246336_(player.m_20146_() >= player.m_6062_() - 1,
                    "半妖同樣不窒息（布林沒有一半），實際 " + player.m_20146_());

            // Human form carries no swim modifier; its speed is the baseline.
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.JIAO_REN);
            data.setHumanForm(true);
            // One gift tick is needed for the switch to human form to remove the swim modifier
            // before it is looked up.
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(modifier(player, ForgeMod.SWIM_SPEED.get(),
                            BloodlineGiftRules.CANGLAN_TIDE_SWIM_UUID) == null,
                    "人形妖族不得掛游速 modifier（離形即摘）");

            // This human-form speed is the shared baseline for both the beast-form ratio and the
            // half-demon ratio at 182.
            double human = steadyWaterSpeed(helper, player, 80);
            helper.m_246336_(human > 0.0, "夾具前提：人形也要真的游得動，量到 " + human);

            data.setHumanForm(false);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier swim = modifier(player, ForgeMod.SWIM_SPEED.get(), BloodlineGiftRules.CANGLAN_TIDE_SWIM_UUID);
            helper.m_246336_(swim != null
                            && Math.abs(swim.m_22218_() - JiaorenAquaticRules.playerSwimSpeedModifierAmount(false)) < 1e-9
                            && swim.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL,
                    "獸形必須掛 +" + JiaorenAquaticRules.playerSwimSpeedModifierAmount(false)
                            + " 的 MULTIPLY_TOTAL，實際 " + swim);
            // MULTIPLY_TOTAL scales by one plus the amount, so with a base of 1.0 an amount of 3.0
            // gives 1.0 × (1 + 3.0) = 4.0; the half-demon ×2.5 likewise means an amount of 1.5.
            helper.m_246336_(Math.abs(player.m_21133_(ForgeMod.SWIM_SPEED.get()) - 4.0) < 1e-9,
                    "游速屬性的有效值必須恰好是 4.0，實際 " + player.m_21133_(ForgeMod.SWIM_SPEED.get()));
            double beastForm = steadyWaterSpeed(helper, player, 80);
            // The human-form speed was asserted positive at 153, so this division cannot yield an
            // infinite or NaN ratio that would slip past the range checks.
            double ratio = beastForm / human;
            helper.m_246336_(ratio >= 3.5,
                    "獸形玩家的水中速度必須 ≥ 人形的 3.5"
                            + " 倍，量到 beast=" + beastForm + " human=" + human + " ratio=" + ratio);
            // The lower bound alone would pass an overshoot such as 6.0; this check pins the ratio
            // to 4.0 within 0.2.
            helper.m_246336_(Math.abs(ratio - 4.0) < 0.2,
                    "比值必須落在規格值 4.0 上（不是「剛好過關」），量到 " + ratio);

            // Half demon: a smaller modifier, measured at 2.5 times the human speed.
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.JIAO_REN);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier half = modifier(player, ForgeMod.SWIM_SPEED.get(), BloodlineGiftRules.CANGLAN_TIDE_SWIM_UUID);
            helper.m_246336_(half != null
                            && Math.abs(half.m_22218_() - JiaorenAquaticRules.playerSwimSpeedModifierAmount(true)) < 1e-9,
                    "半妖是 +" + JiaorenAquaticRules.playerSwimSpeedModifierAmount(true)
                            + "（＝×2.5），實際 " + half);
            double halfRatio = steadyWaterSpeed(helper, player, 80) / human;
            helper.m_246336_(Math.abs(halfRatio - 2.5) < 0.2,
                    "半妖的實測比值必須是 2.5，量到 " + halfRatio);

            // Clearing runs last, after every modifier reading above, because it removes the
            // modifier those readings depend on.
            BloodlineGiftRules.clearGiftModifiers(player);
            helper.m_246336_(modifier(player, ForgeMod.SWIM_SPEED.get(),
                            BloodlineGiftRules.CANGLAN_TIDE_SWIM_UUID) == null,
                    "clearGiftModifiers 必須拔掉滄瀾潮息的游速 modifier");
        } finally {
            drainPool(helper);
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * Canglan tide shortens the water prison: a full Jiao Ren bloodline halves the duration, a half
     * one cuts it by a quarter, every other bloodline keeps it whole, and at least one tick is left.
     *
     * <p>The pure helper is checked directly, then through a real player, and finally the
     * {@code WaterPrisonHandler} class bytes are checked for both the helper call and
     * {@code setMaxActiveTicks}.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 120)
    public static void canglanTideShortensTheWaterPrisonForItsBloodline(GameTestHelper helper) {
        int base = 120;

        // The cast picks the Trait overload; a bare null would be ambiguous with the ServerPlayer
        // overload used at 234.
        helper.m_246336_(BloodlineTraitHandler.imprisonDurationFor(base, (BloodlineTraitHandler.Trait) null) == base,
                "沒有血脈的受害者一格都不折");
        helper.m_246336_(BloodlineTraitHandler.imprisonDurationFor(base,
                        new BloodlineTraitHandler.Trait(BeastLineage.XUAN_YUAN, 1.0)) == base,
                "其餘血脈一格都不折（這一條只屬於滄瀾潮息）");

        int demon = BloodlineTraitHandler.imprisonDurationFor(base,
                new BloodlineTraitHandler.Trait(BeastLineage.JIAO_REN, 1.0));
        // 120 / 2 = 60 ticks for a full Jiao Ren bloodline.
        helper.m_246336_(demon == base / 2, "妖族獸形 −50%：" + base + " -> " + demon);

        int halfDemon = BloodlineTraitHandler.imprisonDurationFor(base,
                new BloodlineTraitHandler.Trait(BeastLineage.JIAO_REN, 0.5));
        // The multiply comes before the integer division: 120 × 3 / 4 = 90, while 120 / 4 × 3 also
        // gives 90 here but could differ for bases not divisible by 4.
        helper.m_246336_(halfDemon == base * 3 / 4, "半妖拿一半 −25%：" + base + " -> " + halfDemon);

        // Never below one tick: the bloodline shortens the prison, it does not grant immunity.
        helper.m_246336_(BloodlineTraitHandler.imprisonDurationFor(1,
                        new BloodlineTraitHandler.Trait(BeastLineage.JIAO_REN, 1.0)) >= 1,
                "折減後至少留 1 tick：這條血脈買到的是更快掙脫，不是免疫");

        // The same reduction read through a real player.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000152903", "CanglanPrison", new BlockPos(2, 2, 2));
        try {
            CultivationData data = demon(helper, player, BeastLineage.JIAO_REN, Realm.GOLDEN_CORE);
            helper.m_246336_(BloodlineTraitHandler.imprisonDurationFor(base, player) == base / 2,
                    "獸形妖族玩家：受害者版必須折半");
            // Human form switches the reduction off.
            data.setHumanForm(true);
            helper.m_246336_(BloodlineTraitHandler.imprisonDurationFor(base, player) == base,
                    "人形妖族關機制，水牢照原長");
        } finally {
            cleanup(helper, level, player, List.of());
        }

        // The prison handler itself must reference both the reduction and the timer setter.
        String handler = classBytes("com.teldavo.cultivation.event.WaterPrisonHandler");
        // This only proves both method names appear in the class bytes, not that the reduction is
        // applied on any given path.
        helper.m_246336_(handler.contains("imprisonDurationFor") && handler.contains("setMaxActiveTicks"),
                "折減必須真的掛在水牢唯一的施加時長入口上，而不是只存在於純函式裡");
        helper.m_177412_();
    }
}
