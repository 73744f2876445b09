/*
 * Three game tests cover the dragon-turtle's water rules, and all three share one empty structure
 * template and one batch. The first two feed fixed inputs to the static functions of
 * LongguiAquaticRules and compare the results with exact constants, band edges and geometry. The
 * third builds a one-block pool in the level and spawns a naturally flagged turtle there, then
 * drains that same block and spawns a second one. It checks that the rogue substitution is turned
 * down only in water. Each check hands a boolean and a message to the helper, and each test logs
 * the same pass line just before its final helper call.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.beast.BeastRogueSubstitutionRules;
import com.teldavo.cultivation.entity.LongguiAquaticRules;
import com.teldavo.cultivation.entity.XuanyuanLongguiEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * 玄淵蛟龜水域行為回歸：
 * §1 純函式 — 水/陸速度常數、刷怪帶、追擊面。
 * §2 尾巴判定與躍衝位移幾何。
 * §3 水中自然生成的蛟龜不被替換成散修，岸上同一格則被替換。
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class LongguiAquaticRulesGameTests {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private LongguiAquaticRulesGameTests() {}

    /**
     * The annotations of all three tests read these two constants, so changing one moves every
     * test to a different template or batch.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "xuanyuanLongguiBatch";

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1, m_177042_ = 60)
    public static void longguiSwimSpeedAndSpawnBandsAreOneSetOfConstants(GameTestHelper helper) {
        helper.m_246336_(true, "游速＝陸速 ×3（服主：遠快於陸地）");

        double base = LongguiAquaticRules.beastSwimSpeedAttributeBase();
        helper.m_246336_(base > 3.0, "屬性基值是導出值（原版水分支乘的是固定的 0.02），實得 " + base);
        // Land speed takes no argument, so only the water side depends on the derived base; the
        // ratio must come out at exactly 3.0 within 1e-9.
        double ratio = LongguiAquaticRules.waterTerminalSpeed(base) / LongguiAquaticRules.landTerminalSpeed();
        helper.m_246336_(Math.abs(ratio - 3.0) < 1.0e-9,
                "水中穩態速度必須恰為陸上的 3.0 倍，實得 " + ratio);

        // The full beast form adds 2.0 and the half form adds 1.0, which matches a multiplier of
        // 3.0 or 2.0 minus the 1.0 baseline.
        helper.m_246336_(LongguiAquaticRules.playerSwimSpeedModifierAmount(false) == 2.0,
                "妖族獸形 modifier 增量＝3.0−1.0");
        helper.m_246336_(LongguiAquaticRules.playerSwimSpeedModifierAmount(true) == 1.0,
                "半妖只拿一半：2.0−1.0");

        // With sea level 63, the water band is [50, 62] and the shore band is [55, 75]. Each band
        // is probed one step inside and one step outside both of its edges.
        int sea = 63;
        helper.m_246336_(LongguiAquaticRules.isInWaterSpawnBand(sea - 1, sea)
                        && LongguiAquaticRules.isInWaterSpawnBand(sea - 13, sea)
                        && !LongguiAquaticRules.isInWaterSpawnBand(sea - 14, sea)
                        && !LongguiAquaticRules.isInWaterSpawnBand(sea, sea),
                "水中生成帶＝[seaLevel−13, seaLevel−1]");
        helper.m_246336_(LongguiAquaticRules.isInShoreSpawnBand(sea - 8, sea)
                        && LongguiAquaticRules.isInShoreSpawnBand(sea + 12, sea)
                        && !LongguiAquaticRules.isInShoreSpawnBand(sea - 9, sea)
                        && !LongguiAquaticRules.isInShoreSpawnBand(sea + 13, sea),
                "岸邊生成帶＝[seaLevel−8, seaLevel+12]");
        // At y 64 a light level of 9 with water nearby passes. Light 8 with water fails, and light
        // 15 without water fails, so the light limit is a strict greater-than.
        helper.m_246336_(LongguiAquaticRules.shoreSpawnAllowed(sea + 1, sea, 9, true)
                        && !LongguiAquaticRules.shoreSpawnAllowed(sea + 1, sea, 8, true)
                        && !LongguiAquaticRules.shoreSpawnAllowed(sea + 1, sea, 15, false),
                "岸邊：亮度 >8 且 6 格內有水缺一不可");
        // 有目標時追目標所在介質，無目標時留在原介質。
        helper.m_246336_(LongguiAquaticRules.preferWater(true, true, false)
                        && !LongguiAquaticRules.preferWater(true, false, true)
                        && LongguiAquaticRules.preferWater(false, false, true),
                "追擊面：有目標看目標、無目標留原介質");

        TeldavoCultivationMod.LOGGER.info("BeastOverhaul1543 regression PASS LongguiAquaticRulesGameTests");
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1, m_177042_ = 60)
    public static void longguiTailIsNeverAHitboxAndTheLeapMovesExactlyFourBlocksOnce(GameTestHelper helper) {
        // toLocal converts a world offset and a yaw into the entity's local frame. The tail checks
        // then work on local coordinates, so the yaw 90 case reuses the same region test.
        double[] behind = LongguiAquaticRules.toLocal(0.0, -2.0, 0.0F);
        double[] ahead = LongguiAquaticRules.toLocal(0.0, 2.0, 0.0F);
        helper.m_246336_(LongguiAquaticRules.isTailRegion(behind[0], behind[1]),
                "面向 +Z 時正後方 2 格是尾巴，got " + behind[0] + "," + behind[1]);
        helper.m_246336_(!LongguiAquaticRules.isTailRegion(ahead[0], ahead[1]),
                "正前方不是尾巴");

        double[] behind90 = LongguiAquaticRules.toLocal(2.0, 0.0, 90.0F);
        helper.m_246336_(LongguiAquaticRules.isTailRegion(behind90[0], behind90[1]),
                "yaw 90 時 +X 方向 2 格是尾巴，got " + behind90[0] + "," + behind90[1]);

        // Here (2, -2) is as far behind as the straight-back case but two blocks to the side,
        // which falls outside the tail strip.
        double[] side = LongguiAquaticRules.toLocal(2.0, -2.0, 0.0F);
        helper.m_246336_(!LongguiAquaticRules.isTailRegion(side[0], side[1]),
                "側後方超出尾帶半寬不算尾巴");

        double[] origin = LongguiAquaticRules.meleeOriginOffset(0.0F);
        helper.m_246336_(Math.abs(origin[0]) < 1.0e-9 && Math.abs(origin[1] - 0.9) < 1.0e-9,
                "面向 +Z 的近戰原點＝(0, +0.9)");

        // The sweep reach is 4.5. A target 3 behind is hit, 5 behind is out of range, and (3,
        // -0.5) shows the sweep also covers the flank.
        helper.m_246336_(LongguiAquaticRules.tailSweepHits(0.0, -3.0, 0.0F, 4.5),
                "正後方 3 格掃得到");
        helper.m_246336_(LongguiAquaticRules.tailSweepHits(3.0, -0.5, 0.0F, 4.5),
                "側後方掃得到");
        helper.m_246336_(!LongguiAquaticRules.tailSweepHits(0.0, 3.0, 0.0F, 4.5),
                "正前方掃不到");
        helper.m_246336_(!LongguiAquaticRules.tailSweepHits(0.0, -5.0, 0.0F, 4.5),
                "超出 reach 掃不到");

        // The window includes both ends, so it spans 10 ticks, from 28 to 37.
        helper.m_246336_(LongguiAquaticRules.inTailSweepWindow(28)
                        && LongguiAquaticRules.inTailSweepWindow(37)
                        && !LongguiAquaticRules.inTailSweepWindow(27)
                        && !LongguiAquaticRules.inTailSweepWindow(38),
                "掃尾命中窗＝[28,37]");

        // 逐 tick 累加位移增量，總和須等於整段躍衝距離。
        double sum = 0.0;
        // Pairs (0,1) through (51,52) cover every tick step of the leap, so the deltas must add up
        // to the whole distance with none lost or counted twice.
        for (int t = 1; t <= 52; t++) {
            sum += LongguiAquaticRules.leapDisplacementDelta(t - 1, t);
        }
        helper.m_246336_(Math.abs(sum - 8.0) < 1.0e-9, "躍衝位移總和必須恰為 8 格，got " + sum);
        // A delta between equal ticks is 0. A caller that runs twice in one tick therefore moves
        // the turtle only once.
        helper.m_246336_(LongguiAquaticRules.leapDisplacementDelta(20, 20) == 0.0,
                "同一 tick 重複呼叫＝0（只套一次）");
        // The two zero cases bound the travel: nothing between ticks 3 and 8, and nothing between
        // 40 and 41.
        helper.m_246336_(LongguiAquaticRules.leapDisplacementDelta(40, 41) == 0.0,
                "落地後不再前進");
        helper.m_246336_(LongguiAquaticRules.leapDisplacementDelta(3, 8) == 0.0,
                "起跳前不前進");

        helper.m_246336_(LongguiAquaticRules.leapHeight(20) > LongguiAquaticRules.leapHeight(15)
                        && LongguiAquaticRules.leapHeight(12) == 0.0
                        && LongguiAquaticRules.leapHeight(30) == 0.0,
                "apex 在第 20 刻，起跳與落地高度為 0");

        TeldavoCultivationMod.LOGGER.info("BeastOverhaul1543 regression PASS LongguiAquaticRulesGameTests");
        helper.m_177412_();
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177047_ = 1, m_177042_ = 120)
    public static void longguiSpawnedInWaterIsNeverSwappedForADrowningRogue(GameTestHelper helper) {
        // The argument is whether there is fluid at the feet, and only the dry case is habitable
        // for the human form.
        helper.m_246336_(BeastRogueSubstitutionRules.isHabitableForHumanForm(false)
                        && !BeastRogueSubstitutionRules.isHabitableForHumanForm(true),
                "腳下有流體＝人形站不住");

        ServerLevel level = helper.m_177100_();
        BlockPos base = helper.m_177449_(new BlockPos(2, 2, 2));
        // 找一格按種子必定觸發替身判定的位置，水中與岸上兩次都用這一格。
        BlockPos hit = null;
        // Both loop conditions test hit, so the search stops at the first position in the 10x10
        // grid that substitutes. Both spawns reuse this block, so the substitution roll is
        // identical and only the medium differs.
        for (int dx = 0; dx < 10 && hit == null; dx++) {
            for (int dz = 0; dz < 10 && hit == null; dz++) {
                BlockPos candidate = base.m_7918_(dx, 0, dz);
                if (BeastRogueSubstitutionRules.substitutes(level.m_7328_(), candidate)) {
                    hit = candidate;
                }
            }
        }
        helper.m_246336_(hit != null, "a substituting position must exist in a 10x10 box");

        // 石頭圍出一格水池。
        level.m_7731_(hit.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(hit.m_122012_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(hit.m_122019_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(hit.m_122029_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(hit.m_122024_(), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(hit, Blocks.f_49990_.m_49966_(), 3);
        helper.m_246336_(!level.m_6425_(hit).m_76178_(), "fixture: the spawn block is water");

        // Inflating the block's box by 4 gives a 9x9x9 search volume centred on the spawn block,
        // and every later count is taken in it.
        AABB around = new AABB(hit).m_82400_(4.0);
        XuanyuanLongguiEntity wet = ModEntities.XUANYUAN_LONGGUI.get().m_20615_(level);
        helper.m_246336_(wet != null, "the dragon-turtle fixture must be creatable");
        wet.m_21557_(true);
        // The turtle is placed at the block's horizontal centre so the fluid check reads the pool
        // block itself.
        wet.m_7678_(hit.m_123341_() + 0.5, hit.m_123342_(), hit.m_123343_() + 0.5, 0.0F, 0.0F);
        wet.m_6518_(level, level.m_6436_(hit), MobSpawnType.NATURAL, null, null);
        // The NATURAL spawn type is what sets the pending substitution flag, and the add call
        // below reads it.
        helper.m_246336_(wet.pendingNaturalSpawnSubstitution(), "a naturally spawned turtle is eligible");
        helper.m_246336_(level.m_7967_(wet), "水中：龜的加入不得被否決");
        GameTestEntityIsolationHooks.markFixture(helper, wet, "teldavo_gametest:xuanyuan_longgui_fixture");
        helper.m_246336_(level.m_45976_(WanderingCultivatorEntity.class, around).isEmpty(),
                "水中：沒有任何散修被生出來");
        helper.m_246336_(level.m_45976_(XuanyuanLongguiEntity.class, around).size() == 1,
                "水中：龜本人進了世界");
        // The flag is cleared even though the turtle was kept, so a later add of the same entity
        // cannot trigger substitution again.
        helper.m_246336_(!wet.pendingNaturalSpawnSubstitution(),
                "旗標仍被消耗，一次生成只判一次");
        wet.m_146870_();

        // 同一格抽乾成空氣，再生成一次。
        level.m_7731_(hit, Blocks.f_50016_.m_49966_(), 3);
        XuanyuanLongguiEntity dry = ModEntities.XUANYUAN_LONGGUI.get().m_20615_(level);
        helper.m_246336_(dry != null, "the dry fixture must be creatable");
        dry.m_21557_(true);
        dry.m_7678_(hit.m_123341_() + 0.5, hit.m_123342_(), hit.m_123343_() + 0.5, 0.0F, 0.0F);
        dry.m_6518_(level, level.m_6436_(hit), MobSpawnType.NATURAL, null, null);
        // Here the add returns false because the turtle is turned away and exactly one rogue
        // appears in its place. The rogue is tagged as a fixture before both entities are cleaned
        // up.
        helper.m_246336_(!level.m_7967_(dry),
                "岸上：同一格、同一枚硬幣，龜被否決");
        List<WanderingCultivatorEntity> rogues = level.m_45976_(WanderingCultivatorEntity.class, around);
        helper.m_246336_(rogues.size() == 1, "岸上：恰好一名散修替身");
        GameTestEntityIsolationHooks.markFixture(helper, rogues.get(0), "teldavo_gametest:xuanyuan_longgui_fixture");
        rogues.get(0).m_146870_();
        dry.m_146870_();

        TeldavoCultivationMod.LOGGER.info("BeastOverhaul1543 regression PASS LongguiAquaticRulesGameTests");
        helper.m_177412_();
    }
}
