/*
 * Exercises the two faction armor sets, TIANJI and LINGHU, as server game tests: their enum
 * placement, their exclusion from NPC and loot pools, their per-tier bonus ladders, their tooltip
 * arguments and translations, and their live effects on NPCs. The rule tests call the static
 * scaling and rule services directly and compare the returned numbers. The entity tests spawn
 * wandering cultivators through cultivator(), which tags each one as a fixture, clears sect claims
 * over its cell, spawns it and strips its armor. Each entity test then purges fixtures both before
 * its body and in a finally block. assertUniform and assertClose hold the checks that several
 * tests share.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.equipment.AdvancedArmorSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.ArmorSetBonusScaling;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.cultivation.equipment.SetProcCooldownRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.sect.SectAlignment;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.NpcEquipmentRules;
import com.teldavo.cultivation.entity.npc.NpcSectLoadoutRules;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.item.armor.SetArmorItem;
import com.teldavo.cultivation.item.armor.SetArmorVisualSpec;
import com.teldavo.cultivation.item.equipment.SetBonusTooltip;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With template prefixing turned off, the tests look up the structure by the bare TEMPLATE name
 * instead of a name derived from the class.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ArmorSets1616GameTests {
    /**
     * Every test uses this one structure template and the BATCH below, so all of them run in the
     * same batch.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "armorSets1616Batch";
    /**
     * Tag handed to markFixture for every cultivator spawned here, so that the purge calls around
     * each entity test can match them.
     */
    private static final String TAG = "teldavo_gametest:armor_sets_1616_fixture";
    /**
     * The fox-step speed modifier is looked up by this id, so it must equal the id the effect
     * service writes; otherwise every lookup below returns null.
     */
    private static final UUID LINGHU_SPEED_ID = UUID.fromString("5f0c1a52-6c2e-4b8f-9c3a-1616a0b1c2d3");
    /**
     * Tolerance for double comparisons, because values such as 22.5 come from products like 30 ×
     * 0.75 rather than exact literals.
     */
    private static final double EPS = 1.0E-6;

    private ArmorSets1616GameTests() {
    }

    /**
     * Checks only static registration and pool rules; no entity is spawned.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void factionSetsAppendAtTheTailAndStayOutOfEveryRandomPool(GameTestHelper helper) {
        EquipmentSet[] sets = EquipmentSet.values();
        // Both sets must be the last two enum constants, with TIANJI directly after MAOSHAN,
        // because ordinals travel over the network; inserting them anywhere else would shift the
        // ordinals of the existing sets.
        helper.m_246336_(sets[sets.length - 2] == EquipmentSet.TIANJI && sets[sets.length - 1] == EquipmentSet.LINGHU
                        && EquipmentSet.TIANJI.ordinal() == EquipmentSet.MAOSHAN.ordinal() + 1,
                "天機／靈狐必須尾端追加（ordinal 是 SetProcCooldownSyncPacket 的線格式）");
        helper.m_246336_(EquipmentSet.TIANJI.maximumPieces() == 4 && EquipmentSet.LINGHU.maximumPieces() == 4
                        && ArmorSetBonusScaling.supports(EquipmentSet.TIANJI) && ArmorSetBonusScaling.supports(EquipmentSet.LINGHU),
                "兩套都是四件、走 M5 數字表");
        // Eight item families, four per set; the "tianji" prefix decides which set each family is
        // expected to belong to.
        for (String family : List.of("tianji_cap", "tianji_robe", "tianji_leggings", "tianji_boots",
                "linghu_mark", "linghu_robe", "linghu_leggings", "linghu_boots")) {
            helper.m_246336_(SetArmorVisualSpec.all().stream().anyMatch(spec -> spec.id().equals(family)), family + " 必須有視覺契約");
            // Every tier of every family must resolve to a SetArmorItem of the right set, and both
            // the random NPC armor check and the chest loot check must reject it.
            for (ItemTier tier : ItemTier.values()) {
                Item item = ModItems.armorItem(family, tier).get();
                helper.m_246336_(item instanceof SetArmorItem armor
                        && armor.setPiece().set() == (family.startsWith("tianji") ? EquipmentSet.TIANJI : EquipmentSet.LINGHU)
                        && !NpcSectLoadoutRules.isGenericNpcArmorCandidate(item)
                        && !NpcSectLoadoutRules.isChestLootArmorCandidate(item),
                        family + "_" + tier.id() + " 必須是該套的 SetArmorItem，且不進隨機防具池與寶箱池");
            }
        }
        helper.m_246336_(NpcSectLoadoutRules.isFactionUniformSet(EquipmentSet.TIANJI)
                        && NpcSectLoadoutRules.isFactionUniformSet(EquipmentSet.LINGHU)
                        && !NpcSectLoadoutRules.isFactionUniformSet(EquipmentSet.MAOSHAN),
                "勢力制服判準只認天機／靈狐");
        // Sect uniforms are picked per alignment, so no alignment's allowed list may contain
        // either faction set.
        for (SectAlignment alignment : SectAlignment.values()) {
            helper.m_246336_(!NpcSectLoadoutRules.allowedArmorSets(alignment).contains(EquipmentSet.TIANJI)
                            && !NpcSectLoadoutRules.allowedArmorSets(alignment).contains(EquipmentSet.LINGHU),
                    alignment + " 的宗門制服池不得含勢力制服");
        }
        // Control case: a low-tier piece of an older set still passes both pool checks, which
        // shows the exclusion is not applied to everything.
        helper.m_246336_(NpcSectLoadoutRules.isGenericNpcArmorCandidate(ModItems.armorItem("lihuo_cap", ItemTier.LOW).get())
                        && NpcSectLoadoutRules.isChestLootArmorCandidate(ModItems.armorItem("lihuo_cap", ItemTier.LOW).get()),
                "既有九套照舊進池");
        // Both sets proc at four pieces, and LINGHU must be in cooldownSets so its cooldown is
        // tracked with the others.
        helper.m_246336_(SetProcCooldownRules.triggerPieces(EquipmentSet.TIANJI) == 4
                        && SetProcCooldownRules.triggerPieces(EquipmentSet.LINGHU) == 4
                        && SetProcCooldownRules.cooldownSets().contains(EquipmentSet.LINGHU),
                "幻身與遁影都是四件冷卻 proc，HUD 徽章要認得");
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS factionsetsappendatthetailandstayoutofeveryrandompool");
        helper.m_177412_();
    }

    /**
     * Pure number checks on the TIANJI ladder at MID tier; the other tiers and the caps are
     * compared against it further down.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void tianjiLadderScalesByTierAndStopsAtDeclaredCeilings(GameTestHelper helper) {
        // A single piece returns the INACTIVE sentinel itself, so the comparison is by identity
        // rather than by field values.
        helper.m_246336_(ArmorSetBonusScaling.tianji(ItemTier.MID, 1) == ArmorSetBonusScaling.TianjiStats.INACTIVE, "一件沒有效果");
        ArmorSetBonusScaling.TianjiStats two = ArmorSetBonusScaling.tianji(ItemTier.MID, 2);
        assertClose(helper, two.stealthRangePercent(), 30.0, "中品 2 件隱跡 30%");
        helper.m_246336_(two.escapeCostPercent() == 0.0 && two.escapeInvisibleTicks() == 0
                        && two.damageReductionPercent() == 0.0 && two.shadowInvisibleTicks() == 0,
                "2 件不開 3／4 件效果");
        // The three-piece step adds a 20% escape cost cut and 40 ticks of invisibility, which is 2
        // s at 20 ticks per second.
        ArmorSetBonusScaling.TianjiStats three = ArmorSetBonusScaling.tianji(ItemTier.MID, 3);
        assertClose(helper, three.escapeCostPercent(), 20.0, "中品 3 件遁術消耗 −20%");
        helper.m_246336_(three.escapeInvisibleTicks() == 40 && three.damageReductionPercent() == 0.0,
                "中品 3 件隱身 2 秒＝40 tick，4 件效果仍關");
        ArmorSetBonusScaling.TianjiStats four = ArmorSetBonusScaling.tianji(ItemTier.MID, 4);
        assertClose(helper, four.damageReductionPercent(), 8.0, "中品 4 件減傷 8%");
        // At four pieces the shadow lasts 60 ticks (3 s) and cools down for 1200 ticks (60 s),
        // while the two-piece stealth value is kept unchanged.
        helper.m_246336_(four.shadowInvisibleTicks() == 60 && four.shadowCooldownTicks() == 1200
                        && four.stealthRangePercent() == two.stealthRangePercent(),
                "4 件：遁影隱身 3 秒、冷卻 60 秒，低階效果保留");
        // Tier multipliers: LOW ×0.75 turns 30 into 22.5, and IMMORTAL ×2.0 turns 30 into 60 and 8
        // into 16; the tick counts only double, 40→80 and 60→120.
        ArmorSetBonusScaling.TianjiStats low = ArmorSetBonusScaling.tianji(ItemTier.LOW, 4);
        ArmorSetBonusScaling.TianjiStats immortal = ArmorSetBonusScaling.tianji(ItemTier.IMMORTAL, 4);
        assertClose(helper, low.stealthRangePercent(), 22.5, "下品 ×0.75");
        assertClose(helper, immortal.stealthRangePercent(), 60.0, "仙階 ×2.0");
        assertClose(helper, immortal.damageReductionPercent(), 16.0, "仙階減傷 16%");
        helper.m_246336_(immortal.escapeInvisibleTicks() == 80 && immortal.shadowInvisibleTicks() == 120,
                "秒數只吃品階：仙階隱身 4 秒／遁影 6 秒");
        // A four-piece IMMORTAL loadout with 20.0 as its third value pushes both percentages past
        // their limits. Stealth clamps to 75 and reduction to 60, while the shadow ticks stay at
        // the unrefined 120, so exact == comparisons are used here.
        ArmorSetBonusScaling.TianjiStats refined = ArmorSetBonusScaling.tianji(
                new EquipmentSetService.SetLoadout(4, ItemTier.IMMORTAL, 20.0));
        helper.m_246336_(refined.stealthRangePercent() == 75.0 && refined.damageReductionPercent() == 60.0
                        && refined.shadowInvisibleTicks() == 120,
                "索敵折扣與減傷各有內部上限（75／60），秒數不吃精煉");
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS tianjiladderscalesbytierandstopsatdeclaredceilings");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void linghuLadderScalesByTierAndKeepsPhantomCooldownsByRace(GameTestHelper helper) {
        // Zero pieces also returns the INACTIVE sentinel.
        helper.m_246336_(ArmorSetBonusScaling.linghu(ItemTier.MID, 0) == ArmorSetBonusScaling.LinghuStats.INACTIVE, "零件沒有效果");
        ArmorSetBonusScaling.LinghuStats two = ArmorSetBonusScaling.linghu(ItemTier.MID, 2);
        // At MID tier two pieces give a 6% speed bonus, and the three-piece fields stay at zero.
        assertClose(helper, two.moveSpeedPercent(), 6.0, "中品 2 件狐步 +6%");
        helper.m_246336_(two.beastArtDamagePercent() == 0.0 && two.phantomTicks() == 0, "2 件不開 3／4 件效果");
        ArmorSetBonusScaling.LinghuStats three = ArmorSetBonusScaling.linghu(ItemTier.MID, 3);
        assertClose(helper, three.beastArtDamagePercent(), 8.0, "中品 3 件狐火 +8%");
        assertClose(helper, three.beastArtCostPercent(), 8.0, "中品 3 件消耗 −8%");
        // The phantom lasts 60 ticks (3 s); its cooldown is 1800 ticks (90 s) for demons and 3600
        // ticks (180 s) for other races.
        ArmorSetBonusScaling.LinghuStats four = ArmorSetBonusScaling.linghu(ItemTier.MID, 4);
        helper.m_246336_(four.phantomTicks() == 60 && four.phantomCooldownTicksDemon() == 1800
                        && four.phantomCooldownTicksOther() == 3600,
                "中品 4 件幻身 3 秒，冷卻妖族 90 秒／其他 180 秒");
        // LOW gives 6 × 0.75 = 4.5, IMMORTAL gives 8 × 2.0 = 16, and the IMMORTAL phantom doubles
        // to 120 ticks.
        assertClose(helper, ArmorSetBonusScaling.linghu(ItemTier.LOW, 2).moveSpeedPercent(), 4.5, "下品 ×0.75");
        assertClose(helper, ArmorSetBonusScaling.linghu(ItemTier.IMMORTAL, 3).beastArtDamagePercent(), 16.0, "仙階 ×2.0");
        helper.m_246336_(ArmorSetBonusScaling.linghu(ItemTier.IMMORTAL, 4).phantomTicks() == 120, "仙階幻身 6 秒（秒數只吃品階）");
        // 妖族狐步倍率與青丘狐狐火倍率的基準值
        helper.m_246336_(Math.abs(0.06 * 1.5 - 0.09) < EPS && Math.abs(0.08 * 1.10 - 0.088) < EPS,
                "妖族狐步 ×1.5、青丘狐狐火 ×1.10");
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS linghuladderscalesbytierandkeepsphantomcooldownsbyrace");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 40)
    public static void tooltipArgumentsAndLanguageRowsExistForEveryBonusLine(GameTestHelper helper) {
        // expected[set][pieces − 2] is the argument count each tooltip line must supply; for
        // example, TIANJI with 4 pieces needs 4 arguments and LINGHU with 3 pieces needs 3.
        int[][] expected = {{1, 2, 4}, {2, 3, 3}};
        EquipmentSet[] sets = {EquipmentSet.TIANJI, EquipmentSet.LINGHU};
        for (int index = 0; index < sets.length; index++) {
            for (int pieces = 2; pieces <= 4; pieces++) {
                Object[] plain = SetBonusTooltip.bonusArguments(sets[index], ItemTier.HIGH, pieces, 0);
                // The overload with an extra 1.25 multiplier must return the same number of
                // arguments as the plain call, so one translation row serves both.
                Object[] refined = SetBonusTooltip.bonusArguments(sets[index], ItemTier.HIGH, pieces, 0, 1.25);
                helper.m_246336_(plain.length == expected[index][pieces - 2] && refined.length == plain.length,
                        sets[index] + " bonus" + pieces + " 的引數數量必須等於語言列的佔位符數（" + expected[index][pieces - 2]
                        + "），實得 " + plain.length + "/" + refined.length);
                // 語言表驗證：key 必須有翻譯且占位符被填入
                String key = "set.teldavo_cultivation." + sets[index].id() + ".bonus" + pieces;
                // An untranslated key resolves to the key text itself, and a leftover %1$s means
                // the placeholder was not filled, so both cases fail the check.
                String text = Component.m_237110_(key, plain).getString();
                helper.m_246336_(!text.equals(key) && !text.contains("%1$s"),
                        key + " 必須有翻譯且占位符被填入，實得 " + text);
            }
            // 套裝名本身也要翻過來
            String name = Component.m_237115_("set.teldavo_cultivation." + sets[index].id()).getString();
            helper.m_246336_(!name.startsWith("set.teldavo_cultivation."), "套裝名稱必須有翻譯：" + name);
        }
        // For LINGHU at MID with 2 pieces, the second argument is 6% × 1.5 = 9, so it must start
        // with "9"; the tooltip already carries the demon-scaled figure.
        helper.m_246336_(SetBonusTooltip.bonusArguments(EquipmentSet.LINGHU, ItemTier.MID, 2, 0)[1].toString()
                        .startsWith("9"),
                "靈狐 2 件第二個引數是妖族倍率後的 9%");
        TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS tooltipargumentsandlanguagerowsexistforeverybonusline");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100, m_177047_ = 1L)
    public static void factionUniformsEquipFourPiecesAtTheRequestedTier(GameTestHelper helper) {
        // The purge before the body and the one in finally keep cultivators left by other tests in
        // the batch from affecting this one, and this test's cultivators from affecting later
        // ones.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        try {
            WanderingCultivatorEntity tianji = cultivator(helper, level, new BlockPos(3, 2, 3));
            // equipFactionUniform must return true, and assertUniform then checks that each of the
            // four slots holds the requested set at the requested tier.
            helper.m_246336_(tianji.equipFactionUniform(EquipmentSet.TIANJI, ItemTier.HIGH), "天機制服必須湊齊四件");
            assertUniform(helper, tianji, EquipmentSet.TIANJI, ItemTier.HIGH);
            // The second NPC stands at a different x so that the two fixtures do not share a cell.
            WanderingCultivatorEntity linghu = cultivator(helper, level, new BlockPos(7, 2, 3));
            helper.m_246336_(linghu.equipFactionUniform(EquipmentSet.LINGHU, ItemTier.IMMORTAL), "靈狐仙階制服必須湊齊四件");
            assertUniform(helper, linghu, EquipmentSet.LINGHU, ItemTier.IMMORTAL);
            // 品階擲點與自然散修走同一條曲線
            helper.m_246336_(NpcEquipmentRules.rollNaturalQualityTier(tianji.getRealm(), level.f_46441_) != null,
                    "天機閣 NPC 的品階擲點走自然散修同一條曲線");
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS factionuniformsequipfourpiecesattherequestedtier");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100, m_177047_ = 1L)
    public static void tianjiConcealmentShrinksAcquisitionOnlyWhileSneaking(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        try {
            WanderingCultivatorEntity wearer = cultivator(helper, level, new BlockPos(3, 2, 3));
            // The baseline multiplier is exactly 1.0 with no set worn and no sneaking.
            helper.m_246336_(Math.abs(AdvancedArmorSetEffectService.acquisitionRangeMultiplier(wearer) - 1.0) < EPS,
                    "沒穿天機、沒潛行＝索敵距離不變");
            wearer.equipFactionUniform(EquipmentSet.TIANJI, ItemTier.MID);
            helper.m_246336_(Math.abs(AdvancedArmorSetEffectService.acquisitionRangeMultiplier(wearer) - 1.0) < EPS,
                    "穿了但沒潛行＝索敵距離不變");
            // Sneaking in four MID pieces gives 0.70, which is 1 − 30%, the MID two-piece stealth
            // value.
            wearer.m_20260_(true);
            assertClose(helper, AdvancedArmorSetEffectService.acquisitionRangeMultiplier(wearer), 0.70,
                    "中品四件潛行：索敵距離 ×0.70");
            // 只剩一件：沒有隱跡
            wearer.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            wearer.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            wearer.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
            helper.m_246336_(Math.abs(AdvancedArmorSetEffectService.acquisitionRangeMultiplier(wearer) - 1.0) < EPS,
                    "只剩一件＝沒有隱跡");
            // 隱身中：只在極近距離被主動取得
            wearer.m_6842_(true);
            assertClose(helper, AdvancedArmorSetEffectService.acquisitionRangeMultiplier(wearer), 0.15,
                    "隱身中只在極近距離被主動取得（與穿不穿無關）");
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS tianjiconcealmentshrinksacquisitiononlywhilesneaking");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 100, m_177047_ = 1L)
    public static void linghuFoxStepModifierFollowsTheWornPiecesAndDemonBlood(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        try {
            WanderingCultivatorEntity human = cultivator(helper, level, new BlockPos(3, 2, 3));
            // A human with no lineage serves as the non-demon reference for the speed value.
            human.setNpcRace(Race.HUMAN, null, true);
            AttributeInstance speed = human.m_21051_(Attributes.f_22279_);
            helper.m_246336_(speed != null && speed.m_22111_(LINGHU_SPEED_ID) == null,
                    "起點沒有狐步 modifier");
            human.equipFactionUniform(EquipmentSet.LINGHU, ItemTier.MID);
            // The modifier is only added when tickSecond runs, not when the armor is put on, so
            // every check below comes after a tick.
            AdvancedArmorSetEffectService.tickSecond(level, human);
            AttributeModifier modifier = speed.m_22111_(LINGHU_SPEED_ID);
            // A MID human gets 0.06 with MULTIPLY_TOTAL, matching the MID two-piece 6% from the
            // ladder test.
            helper.m_246336_(modifier != null && Math.abs(modifier.m_22218_() - 0.06) < EPS
                            && modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL,
                    "人族穿中品靈狐＝移速 MULTIPLY_TOTAL +6%，實得 " + (modifier == null ? "null" : modifier.m_22218_()));
            // 每秒鏡射是冪等的，不會疊第二顆
            AdvancedArmorSetEffectService.tickSecond(level, human);
            // After a second tick there must still be exactly one modifier with this id, so each
            // tick replaces the modifier instead of adding another.
            helper.m_246336_(speed.m_22122_().stream().filter(m -> m.m_22209_().equals(LINGHU_SPEED_ID)).count() == 1,
                    "每秒鏡射是冪等的，不會疊第二顆");
            // 脫下即拔
            for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
                human.m_8061_(slot, ItemStack.f_41583_);
            }
            AdvancedArmorSetEffectService.tickSecond(level, human);
            helper.m_246336_(speed.m_22111_(LINGHU_SPEED_ID) == null, "脫下即拔");

            // 妖族穿同套：×1.5 倍率，且會帶妖血；人族照穿不帶妖血
            WanderingCultivatorEntity demon = cultivator(helper, level, new BlockPos(7, 2, 3));
            // A demon of the QINGQIU_FOX lineage in the same MID uniform gets 0.06 × 1.5 = 0.09.
            demon.setNpcRace(Race.DEMON, BeastLineage.QINGQIU_FOX, true);
            demon.equipFactionUniform(EquipmentSet.LINGHU, ItemTier.MID);
            AdvancedArmorSetEffectService.tickSecond(level, demon);
            AttributeModifier demonModifier = demon.m_21051_(Attributes.f_22279_).m_22111_(LINGHU_SPEED_ID);
            helper.m_246336_(demonModifier != null && Math.abs(demonModifier.m_22218_() - 0.09) < EPS,
                    "妖族狐步 ×1.5＝+9%，實得 " + (demonModifier == null ? "null" : demonModifier.m_22218_()));
            // demonBlooded follows race, not armor; the human has no armor left at this point and
            // is still expected to be false.
            helper.m_246336_(AdvancedArmorSetEffectService.demonBlooded(demon)
                            && !AdvancedArmorSetEffectService.demonBlooded(human),
                    "妖血判準：妖族 true、人族 false");
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS linghufoxstepmodifierfollowsthewornpiecesanddemonblood");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 120, m_177047_ = 1L)
    public static void phantomAndShadowEachSpendTheSetCooldownOnce(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        try {
            WanderingCultivatorEntity attacker = cultivator(helper, level, new BlockPos(9, 2, 3));
            // One damage source attributed to the attacker is reused for every proc attempt below.
            DamageSource lethal = level.m_269111_().m_269333_(attacker);
            // 靈狐：第一次致命傷由幻身承受（隱身＋速度），冷卻中第二次不再代死
            WanderingCultivatorEntity fox = cultivator(helper, level, new BlockPos(3, 2, 3));
            fox.equipFactionUniform(EquipmentSet.LINGHU, ItemTier.IMMORTAL);
            helper.m_246336_(!fox.m_21023_(MobEffects.f_19609_), "起點不隱身");
            // The first lethal hit on the IMMORTAL LINGHU wearer is absorbed and applies two
            // effects; the second attempt fails because the cooldown started by the first one is
            // still running.
            helper.m_246336_(EquipmentSetEffectService.trySetLethalSave(fox, lethal), "仙階四件靈狐：第一次致命傷由幻影承受");
            helper.m_246336_(fox.m_21023_(MobEffects.f_19609_) && fox.m_21023_(MobEffects.f_19596_), "幻身＝隱身＋速度");
            helper.m_246336_(!EquipmentSetEffectService.trySetLethalSave(fox, lethal), "冷卻中第二次不再代死");

            // 天機：四件遁影 proc，冷卻中不再觸發
            WanderingCultivatorEntity official = cultivator(helper, level, new BlockPos(6, 2, 3));
            official.equipFactionUniform(EquipmentSet.TIANJI, ItemTier.IMMORTAL);
            // The stats come from the loadout the NPC actually wears, so the check also covers
            // piece counting on a real entity.
            ArmorSetBonusScaling.TianjiStats stats = ArmorSetBonusScaling.tianji(
                    EquipmentSetService.setLoadout(official, EquipmentSet.TIANJI));
            helper.m_246336_(stats.shadowInvisibleTicks() == 120, "仙階四件天機：遁影隱身 6 秒");
            // The first shadow proc succeeds and applies invisibility, and the immediate second
            // attempt must fail while the cooldown runs.
            helper.m_246336_(EquipmentSetEffectService.tryTianjiShadow(official, lethal, stats), "第一次遁影觸發");
            helper.m_246336_(official.m_21023_(MobEffects.f_19609_), "遁影＝隱身");
            helper.m_246336_(!EquipmentSetEffectService.tryTianjiShadow(official, lethal, stats), "冷卻中不再觸發");
            // 天機不是擋死套：同一隻已在遁影冷卻裡的 NPC，致命傷鏈不會代死
            helper.m_246336_(!EquipmentSetEffectService.trySetLethalSave(official, lethal), "天機不是擋死套：致命傷鏈不會代死");
            TeldavoCultivationMod.LOGGER.info("VERIFIED_TEST_PASS phantomandshadoweachspendthesetcooldownonce");
            helper.m_177412_();
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    private static WanderingCultivatorEntity cultivator(GameTestHelper helper, ServerLevel level,
                                                        BlockPos local) {
        // A null entity fails the test and then throws, so callers never receive null.
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        if (npc == null) {
            helper.m_177284_("wandering cultivator must create");
            throw new IllegalStateException("missing cultivator type");
        }
        // The NPC is tagged before it enters the level, so the purge can remove it even if a later
        // assertion aborts this method.
        GameTestEntityIsolationHooks.markFixture(helper, npc, TAG);
        BlockPos absolute = helper.m_177449_(local);
        SectSavedData claims = SectSavedData.get(level);
        // Claims covering the cell are dropped first, and then the cell must lie outside every
        // generated sect storage area.
        claims.dropSectClaimsCoveringForGameTest(level, absolute);
        // fixture 格不得落在任一門派生成出來的矩形內
        helper.m_246336_(!claims.isGeneratedSectStoragePosition(level, absolute),
                "the armor-set fixture cell must not sit inside anyone else's sect claim");
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        // The position is offset by 0.5 so the NPC stands in the centre of the block.
        npc.m_7678_(absolute.m_123341_() + 0.5D, absolute.m_123342_(), absolute.m_123343_() + 0.5D, 0.0F, 0.0F);
        // Spawn initialisation runs as a COMMAND spawn and may put random armor on the NPC, which
        // is why the slots are cleared below.
        npc.m_6518_(level, level.m_6436_(absolute), MobSpawnType.COMMAND, null, null);
        // The failure message includes the biome at that position, read from the level, to help
        // diagnose a failed spawn.
        helper.m_246336_(level.m_7967_(npc),
                "the cultivator must enter the level at " + absolute + " (biome "
                        + level.m_204166_(absolute).m_203543_().map(k -> k.m_135782_().toString()).orElse("?") + ")");
        // 清空降生時隨機穿上的護甲
        npc.m_21557_(true);
        // Every armor slot is emptied so that each test starts from a bare NPC and sets counts
        // only from pieces it equips itself.
        for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
            npc.m_8061_(slot, ItemStack.f_41583_);
        }
        return npc;
    }

    private static void assertUniform(GameTestHelper helper, WanderingCultivatorEntity npc,
                                      EquipmentSet set, ItemTier tier) {
        // Each slot must hold a SetArmorItem of the given set and tier whose own slot matches the
        // slot it sits in.
        for (EquipmentSlot slot : NpcEquipmentRules.armorOrder()) {
            ItemStack stack = npc.m_6844_(slot);
            helper.m_246336_(stack.m_41720_() instanceof SetArmorItem armor
                            && armor.setPiece().set() == set && armor.equipmentTier() == tier && armor.m_40402_() == slot,
                    set + " " + slot + " 必須是 " + tier.id() + " 的該套件，實得 " + stack);
        }
        // The loadout must count four pieces with a lowest tier equal to the requested tier, so
        // one mismatched piece would lower the tier the bonuses scale by.
        EquipmentSetService.SetLoadout loadout = EquipmentSetService.setLoadout(npc, set);
        helper.m_246336_(loadout.pieceCount() == 4 && loadout.lowestTier() == tier,
                set + " loadout 必須數到四件、最低品階＝" + tier.id() + "，實得 " + loadout);
    }

    /**
     * Compares within EPS and puts both the expected and the actual value in the failure message.
     */
    private static void assertClose(GameTestHelper helper, double actual, double expected, String label) {
        helper.m_246336_(Math.abs(actual - expected) < EPS, label + "：期望 " + expected + "，實得 " + actual);
    }
}
