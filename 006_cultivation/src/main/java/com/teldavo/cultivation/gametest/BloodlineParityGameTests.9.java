package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.BloodlineGiftRules;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodlineParityGameTests {

    /**
     * 青霄疾足：獸形妖族只在陸上加速，入水即摘、上岸即補，半妖拿一半。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 200)
    public static void qingxiaoSwiftSpeedsABeastFormDemonOnlyOnLand(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000153001", "QingxiaoSwift", new BlockPos(6, 2, 6));
        BlockPos landPos = helper.m_177449_(new BlockPos(6, 2, 6));
        BlockPos waterPos = helper.m_177449_(new BlockPos(6, 3, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.QINGXIAO_YULIN, Realm.GOLDEN_CORE);
            player.m_150110_().f_35935_ = false;
            player.m_6853_(true);
            player.m_6075_();

            // This is a fixture precondition checked before any gift logic, so a bad setup fails
            // here rather than being reported as a missing or extra modifier.
            helper.m_246336_(!player.m_20069_() && BloodlineGiftRules.onLand(player),
                    "\u593e\u5177\u524d\u63d0\uff1a\u9019\u5177\u8eab\u9ad4\u4e00\u958b\u59cb\u5fc5\u9808\u7ad9\u5728\u9678\u4e0a");

            // 人形：不得掛陸速 modifier，移速是人形本速。
            data.setHumanForm(true);
            // Human form is ticked first so that the speed measured next is the baseline every
            // later speed is compared against.
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID) == null,
                    "\u4eba\u5f62\u5996\u65cf\u4e0d\u5f97\u639b\u9678\u901f modifier\uff08\u96e2\u5f62\u5373\u6458\uff09");
            double human = player.m_21133_(Attributes.f_22279_);
            helper.m_246336_(human > 0.0,
                    "\u593e\u5177\u524d\u63d0\uff1a\u4eba\u5f62\u4e5f\u8981\u771f\u7684\u8d70\u5f97\u52d5\uff0c\u91cf\u5230 " + human);

            // 獸形在陸上：掛 +0.25 的 MULTIPLY_TOTAL，有效移速 ×1.25。
            data.setHumanForm(false);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            // The modifier is looked up by the fixed QINGXIAO_SWIFT_UUID, so adding, replacing and
            // removing it all go through that one id.
            AttributeModifier swift = speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID);
            helper.m_246336_(
                    swift != null
                            && Math.abs(swift.m_22218_() - 0.25) < 1.0e-9
                            && swift.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL,
                    "\u7378\u5f62\u5728\u9678\u4e0a\u5fc5\u9808\u639b +0.25 \u7684 MULTIPLY_TOTAL\uff0c\u5be6\u969b "
                            + swift);
            double beast = player.m_21133_(Attributes.f_22279_);
            // MULTIPLY_TOTAL scales the final value by (1 + amount). An amount of 0.25 gives base
            // × 1.25. The 1e-9 tolerance absorbs floating-point rounding in the product.
            helper.m_246336_(Math.abs(beast - human * 1.25) < 1.0e-9,
                    "\u6709\u6548\u79fb\u901f\u5fc5\u9808\u6070\u597d\u662f\u4eba\u5f62\u7684 \u00d71.25\uff0c\u5be6\u5f97 "
                            + beast + " vs " + human);

            // 入水：摘掉 modifier，移速還原。
            pool(helper);
            // The +0.5 on x and z puts the player at the centre of the block column, so the
            // position is not on a block edge.
            player.m_6034_(waterPos.m_123341_() + 0.5, waterPos.m_123342_(), waterPos.m_123343_() + 0.5);
            player.m_6075_();
            helper.m_246336_(player.m_20069_() && !BloodlineGiftRules.onLand(player),
                    "\u593e\u5177\u524d\u63d0\uff1a\u9019\u5177\u8eab\u9ad4\u5fc5\u9808\u771f\u7684\u6ce1\u5728\u6c34\u88e1");
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            // Leaving land must both drop the modifier and bring the speed back exactly to the
            // human baseline, not just lower it.
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID) == null
                            && Math.abs(player.m_21133_(Attributes.f_22279_) - human) < 1.0e-9,
                    "\u9752\u9704\u75be\u8db3\u662f\u9678\u4e0a\u7684\u5929\u8ce6\uff1a\u6c34\u88e1\u5fc5\u9808\u62d4\u6389\uff0c\u5be6\u5f97 "
                            + player.m_21133_(Attributes.f_22279_));

            // 上岸：補回來。
            drainPool(helper);
            player.m_6034_(landPos.m_123341_() + 0.5, landPos.m_123342_(), landPos.m_123343_() + 0.5);
            player.m_6075_();
            helper.m_246336_(!player.m_20069_(),
                    "\u593e\u5177\u524d\u63d0\uff1a\u62bd\u4e7e\u4e4b\u5f8c\u5fc5\u9808\u771f\u7684\u56de\u5230\u9678\u4e0a");
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            // Coming back to land must restore the same value as the first beast-form reading, so
            // re-adding the modifier cannot stack it.
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID) != null
                            && Math.abs(player.m_21133_(Attributes.f_22279_) - beast) < 1.0e-9,
                    "\u4e0a\u5cb8\u4e4b\u5f8c\u5fc5\u9808\u88dc\u56de\u4f86\uff0c\u5be6\u5f97 "
                            + player.m_21133_(Attributes.f_22279_));

            // 半妖：同一個 UUID，加成一半。
            data.setRace(Race.HALF_DEMON);
            // The bloodline is set again after the race change, so this step still tests
            // QINGXIAO_YULIN whatever setRace does to the bloodline.
            data.setBloodline(BeastLineage.QINGXIAO_YULIN);
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            AttributeModifier half = speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID);
            // Half demons get half of 0.25, which is 0.125. The effective speed is then base ×
            // 1.125.
            helper.m_246336_(half != null
                            && Math.abs(half.m_22218_() - 0.125) < 1.0e-9
                            && Math.abs(player.m_21133_(Attributes.f_22279_) - human * 1.125) < 1.0e-9,
                    "\u534a\u5996\u62ff\u52a0\u6210\u7684\u4e00\u534a\uff08+12.5%\uff09\uff0c\u5be6\u969b " + half);

            // 收尾冪等：同態連刷不改值。
            double steady = player.m_21133_(Attributes.f_22279_);
            // Five ticks in the same state must leave the value unchanged. A MULTIPLY_TOTAL
            // modifier that was added again instead of replaced would compound the speed.
            for (int i = 0; i < 5; i++) {
                BloodlineTraitHandler.tickGiftsForGameTest(player);
            }
            helper.m_246336_(Math.abs(player.m_21133_(Attributes.f_22279_) - steady) < 1.0e-9,
                    "\u6536\u5c3e\u5fc5\u9808\u662f\u51aa\u7b49\u7684");

            // 清除時也得拔掉這支 modifier。
            BloodlineGiftRules.clearGiftModifiers(player);
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID) == null,
                    "clearGiftModifiers \u5fc5\u9808\u628a\u9752\u9704\u75be\u8db3\u4e5f\u62d4\u6389");
            // This tick re-applies the modifier, so clearOtherGiftModifiers has something to
            // remove. It must remove it even though another bloodline's id is passed to be kept.
            BloodlineTraitHandler.tickGiftsForGameTest(player);
            BloodlineGiftRules.clearOtherGiftModifiers(player, "canglan_scale");
            helper.m_246336_(speedModifier(player, BloodlineGiftRules.QINGXIAO_SWIFT_UUID) == null,
                    "clearOtherGiftModifiers\uff08\u7559\u5225\u689d\u8840\u8108\uff09\u5fc5\u9808\u628a\u9752\u9704\u75be\u8db3\u62d4\u6389");
        } finally {
            drainPool(helper);
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

    /**
     * 踏雲：獸形純妖落地免傷、起跳更高，半妖各得一半，人形與別條血脈都沒有。
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "bloodlineParityBatch", m_177047_ = 1L, m_177042_ = 200)
    public static void tayunStrideSoftensFallsAndRaisesTheJump(GameTestHelper helper) {
        // 公式本身：純數字，不碰世界。
        helper.m_246336_(
                Math.abs(BloodlineGiftRules.tayunJumpHeightMultiplier(1.0) - 1.5) < 1.0e-9
                        && Math.abs(BloodlineGiftRules.tayunJumpHeightMultiplier(0.5) - 1.25) < 1.0e-9
                        && Math.abs(BloodlineGiftRules.tayunJumpVelocityBonus(1.0)
                        - 0.42 * (Math.sqrt(1.5) - 1.0)) < 1.0e-9
                        && BloodlineGiftRules.tayunFallDamageMultiplier(1.0) == 0.0
                        && Math.abs(BloodlineGiftRules.tayunFallDamageMultiplier(0.5) - 0.5) < 1.0e-9,
                "\u8e0f\u96f2\u7684\u6578\u5b57\uff1a\u00d71.5\uff0f\u00d71.25\u3001\u521d\u901f 0.42\u00d7(\u221a1.5\u22121)\u3001\u843d\u50b7 0\uff0f0.5");
        // This ties the string used by BloodlineGiftRules to the enum's mechanicId, so renaming
        // only one of them fails here.
        helper.m_246336_("tayun_stride".equals(BeastLineage.QINGXIAO_YULIN.mechanicId()),
                "\u5e38\u6578\u8207 enum \u7684 mechanicId \u5fc5\u9808\u662f\u540c\u4e00\u500b\u5b57\u4e32");

        ServerLevel level = helper.m_177100_();
        ServerPlayer player = fixturePlayer(helper, level,
                "00000000-0000-0000-0000-000000153002", "TayunStride", new BlockPos(6, 2, 6));
        try {
            CultivationData data = demon(helper, player, BeastLineage.QINGXIAO_YULIN, Realm.GOLDEN_CORE);
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            data.setHumanForm(true);

            // 人形：從 12 格摔下真的掉血，作為對照。
            float humanLoss = fallLoss(player, data, level, 12.0F);
            helper.m_246336_(humanLoss > 0.0F,
                    "\u593e\u5177\u524d\u63d0\uff1a\u4eba\u5f62\u5f9e 12 \u683c\u6454\u4e0b\u5fc5\u9808\u771f\u7684\u6389\u8840\uff0c\u5be6\u5f97 "
                            + humanLoss);

            // 獸形（純妖）：落地免傷。
            data.setHumanForm(false);
            prepareForFall(player, data);
            // For a pure demon in beast form, the fall must be cancelled outright: no fall is
            // reported and health stays at maximum.
            boolean fell = player.m_142535_(12.0F, 1.0F, level.m_269111_().m_268989_());
            helper.m_246336_(!fell && player.m_21223_() == player.m_21233_(),
                    "\u8e0f\u96f2\uff1a\u7378\u5f62\u843d\u5730\u514d\u50b7\uff08\u4e8b\u4ef6\u6574\u7b46\u53d6\u6d88\uff09\uff0cfell="
                            + fell + " health=" + player.m_21223_());

            // 半妖：落傷事件不取消、倍率不動，實際掉血減半。
            data.setRace(Race.HALF_DEMON);
            data.setBloodline(BeastLineage.QINGXIAO_YULIN);
            // For half demons the event is neither cancelled nor rescaled, so the halving has to
            // happen later. That is why the actual health loss is measured separately.
            LivingFallEvent halfEvent = new LivingFallEvent(player, 12.0F, 1.0F);
            MinecraftForge.EVENT_BUS.post(halfEvent);
            helper.m_246336_(!halfEvent.isCanceled()
                            && Math.abs(halfEvent.getDamageMultiplier() - 1.0F) < 1.0e-6F,
                    "\u534a\u5996\u7684\u843d\u50b7\u4e8b\u4ef6\u4e0d\u5f97\u53d6\u6d88\u3001\u500d\u7387\u4e0d\u52d5\uff08\u6e1b\u514d\u5728\u50b7\u5bb3\u4e8b\u4ef6\uff09\uff0c\u5be6\u5f97 \u00d7"
                            + halfEvent.getDamageMultiplier() + " canceled=" + halfEvent.isCanceled());
            float halfLoss = fallLoss(player, data, level, 12.0F);
            // near() is used instead of exact equality because the damage values are floats.
            helper.m_246336_(halfLoss > 0.0F && near(halfLoss, humanLoss * 0.5F),
                    "\u534a\u5996\u7684\u843d\u50b7\u5fc5\u9808\u6070\u597d\u662f\u4eba\u5f62\u7684\u4e00\u534a\uff1a"
                            + halfLoss + " vs " + humanLoss);

            // 起跳初速：人形沒有，獸形全額，半妖一半。
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.QINGXIAO_YULIN);
            data.setHumanForm(true);
            // A pure demon in human form must get a jump bonus of exactly 0.
            double humanJump = tayunJumpPart(player);
            helper.m_246336_(Math.abs(humanJump) < 1.0e-9,
                    "\u4eba\u5f62\u5996\u65cf\u62ff\u4e0d\u5230\u8e0f\u96f2\u7684\u521d\u901f\uff0c\u5be6\u5f97 "
                            + humanJump);

            data.setHumanForm(false);
            double beastJump = tayunJumpPart(player);
            // Jump height grows with the square of the starting velocity. A height of ×1.5
            // therefore needs a velocity of ×√1.5, which gives a bonus of 0.42 × (√1.5 − 1) ≈
            // 0.0944.
            helper.m_246336_(Math.abs(beastJump - BloodlineGiftRules.tayunJumpVelocityBonus(1.0)) < 1.0e-9,
                    "\u7378\u5f62\u8d77\u8df3\u5fc5\u9808\u591a " + BloodlineGiftRules.tayunJumpVelocityBonus(1.0)
                            + " \u7684\u521d\u901f\uff08\u9ad8\u5ea6 \u00d71.5\uff09\uff0c\u5be6\u5f97 " + beastJump);

            data.setRace(Race.HALF_DEMON);
            double halfJump = tayunJumpPart(player);
            helper.m_246336_(Math.abs(halfJump - BloodlineGiftRules.tayunJumpVelocityBonus(0.5)) < 1.0e-9,
                    "\u534a\u5996\u8d77\u8df3\u591a " + BloodlineGiftRules.tayunJumpVelocityBonus(0.5)
                            + "\uff08\u9ad8\u5ea6 \u00d71.25\uff09\uff0c\u5be6\u5f97 " + halfJump);

            // 別條血脈（玄淵）：既不加初速，也不改落傷。
            data.setRace(Race.DEMON);
            // XUAN_YUAN in beast form is the negative case. It gets no jump bonus, and its fall
            // event is left uncancelled at a multiplier of 1.0.
            data.setBloodline(BeastLineage.XUAN_YUAN);
            data.setHumanForm(false);
            double otherJump = tayunJumpPart(player);
            LivingFallEvent otherFall = new LivingFallEvent(player, 12.0F, 1.0F);
            MinecraftForge.EVENT_BUS.post(otherFall);
            helper.m_246336_(Math.abs(otherJump) < 1.0e-9
                            && !otherFall.isCanceled()
                            && Math.abs(otherFall.getDamageMultiplier() - 1.0F) < 1.0e-6F,
                    "\u7384\u6df5\u7378\u5f62\u4e0d\u5f97\u5403\u5230\u8e0f\u96f2\uff1ajump +" + otherJump
                            + "\uff0cfall \u00d7" + otherFall.getDamageMultiplier());
        } finally {
            cleanup(helper, level, player, List.of());
        }
        helper.m_177412_();
    }

}
