/*
 * Checks the realm-capped bonus damage riders against exact expected numbers: the Demon Slayer
 * technique's undead bonus, the exorcism bonus of the two peach sword families, and the storm
 * imbue lightning rider. Most scenarios set the player's realm and call a formula or handler
 * directly on a hand-built LivingHurtEvent, then compare the adjusted amount within EPSILON. Two
 * scenarios instead activate a treasure ability in the world and measure the health lost. Fixtures
 * come from TreasureDualAbilityGameTests. Every test that spawns entities removes them and the
 * player in a finally block, so a failed assertion still cleans up. The helpers mutate the
 * player's live capability data, so resetPlayerCultivation must run before each realm's
 * measurements.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.equipment.ArmorSetBonusScaling;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.EquipmentTierScaling;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityService;
import com.teldavo.cultivation.cultivation.equipment.TreasureTierScaling;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.AttackBonusHandler;
import com.teldavo.cultivation.event.PeachSwordStormImbueHandler;
import com.teldavo.cultivation.event.TechniqueEffectHandler;
import com.teldavo.cultivation.item.weapon.ExorcismWeapon;
import com.teldavo.cultivation.item.weapon.StormImbuableSword;
import com.teldavo.cultivation.item.weapon.StormImbueState;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Coverage for the capped rider formulas. Each scenario prepares only its
 * participants and removes fixture artifacts during test cleanup.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DeadValueQ2GameTests {
    /**
     * Only used for the pass line logged at the end of the melee scenario.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Structure template used by every test here; all tests also share the BATCH group.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "deadValueQ2Batch";
    /**
     * Tolerance for formula results computed in memory, without the world applying damage.
     */
    private static final float EPSILON = 0.001F;
    /**
     * Looser tolerance used only by assertDamage, where the result is read back as health lost
     * after a real activation.
     */
    private static final float DAMAGE_EPSILON = 0.05F;

    /**
     * Holds only static tests and helpers, so it is never instantiated.
     */
    private DeadValueQ2GameTests() {
    }

    /**
     * Calls the capped formula directly for one player at two realms. Below the cap the result is
     * percent of host: 6% of 10 is 0.6, under the Qi cap of 3. The expected caps are proportional
     * to the percent. At Qi Refining, 3, 1.5 and 2 are 0.5 per percent point for 6, 3 and 4. At
     * Tribulation, 29.1, 14.55 and 19.4 are 4.85 per point.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void cappedFormulaCoversTechniqueAndBothWeaponAnchors(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TreasureDualAbilityGameTests.player(helper, level, "q2-formula");
        try {
            resetPlayerCultivation(player, Realm.QI_REFINING);
            float qiTechniqueLow = bonus(player, 10F, 6D);
            float qiTechniqueCap = bonus(player, 1000F, 6D);
            float qiPeachLow = bonus(player, 10F, 3D);
            float qiThunderLow = bonus(player, 10F, 4D);
            float qiPeachCap = bonus(player, 1000F, 3D);
            float qiThunderCap = bonus(player, 1000F, 4D);

            // The reset replaces the Qi Refining data before the Tribulation probes, which only
            // use the capped host of 1000.
            resetPlayerCultivation(player, Realm.TRIBULATION_TRANSCENDENCE);
            float tribTechniqueCap = bonus(player, 1000F, 6D);
            float tribPeachCap = bonus(player, 1000F, 3D);
            float tribThunderCap = bonus(player, 1000F, 4D);

            assertClose(helper, qiTechniqueLow, 0.6F, "Qi Demon Slayer 6% low hit");
            assertClose(helper, qiTechniqueCap, 3F, "Qi Demon Slayer hard cap");
            assertClose(helper, qiPeachLow, 0.3F, "Qi peach exorcism 3% low hit");
            assertClose(helper, qiThunderLow, 0.4F, "Qi thunder exorcism 4% low hit");
            assertClose(helper, qiPeachCap, 1.5F, "Qi peach exorcism hard cap");
            assertClose(helper, qiThunderCap, 2F, "Qi thunder exorcism hard cap");
            assertClose(helper, tribTechniqueCap, 29.1F, "Tribulation Demon Slayer cap");
            assertClose(helper, tribPeachCap, 14.55F, "Tribulation peach cap");
            assertClose(helper, tribThunderCap, 19.4F, "Tribulation thunder cap");
            // Checks the growth direction separately from the exact values, so its message names
            // the rule if the cap curve is changed.
            helper.m_246336_(tribTechniqueCap > qiTechniqueCap
                            && tribPeachCap > qiPeachCap
                            && tribThunderCap > qiThunderCap,
                    "All Q2 caps must grow from Qi Refining to Tribulation by canonical R");
            helper.m_177412_();
        } finally {
            // Runs even when an assertion throws, so the named player does not linger into later
            // tests of the batch.
            TreasureDualAbilityGameTests.cleanupPlayer(level, player);
        }
    }

    /**
     * Needs no world entities; it reads the storm percent per tier and the value each registered
     * sword item reports. expected is indexed in ItemTier.values() order, so adding or reordering
     * a tier fails the length check first.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void stormFiveTierCurveIsExact(GameTestHelper helper) {
        int[] expected = {3, 4, 5, 6, 8};
        ItemTier[] tiers = ItemTier.values();
        helper.m_246336_(tiers.length == expected.length,
                "Q2 storm curve expects exactly the five artifact tiers");
        for (int index = 0; index < tiers.length; index++) {
            helper.m_246336_(EquipmentTierScaling.stormImbueBonusPercent(tiers[index]) == expected[index],
                    "Storm rider curve mismatch at " + tiers[index].id());
            // Items come from the registered artifact families, so the check covers the items the
            // game registers and not the scaling table alone.
            Item peach = artifactStack("peach_sword", tiers[index]).m_41720_();
            Item thunder = artifactStack("thunderstruck_peach_sword", tiers[index]).m_41720_();
            // The pattern variables bind only if both items implement StormImbuableSword;
            // otherwise the && chain short-circuits to false and the assertion fails.
            helper.m_246336_(peach instanceof StormImbuableSword peachSword
                            && thunder instanceof StormImbuableSword thunderSword
                            && peachSword.spellLightningBonus() == expected[index]
                            && thunderSword.spellLightningBonus() == expected[index],
                    "Both production sword families must wire the reviewed storm curve at "
                            + tiers[index].id());
        }
        helper.m_177412_();
    }

    /**
     * Runs PeachSwordStormImbueHandler.tryStormRider on hand-built direct spell events against a
     * high-health cow, with an imbued low-tier peach sword in the main hand. The sword stays
     * equipped and imbued across both resets, because resetPlayerCultivation only touches
     * cultivation data.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void productionStormRiderGrowsByRealmAndCaps(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TreasureDualAbilityGameTests.player(helper, level, "q2-storm");
        Cow target = TreasureDualAbilityGameTests.highHealthCow(helper, level, new BlockPos(9, 3, 6), "q2-storm-target");
        try {
            equipActiveStormSword(player, ItemTier.LOW);

            resetPlayerCultivation(player, Realm.QI_REFINING);
            RiderResult qiLow = stormRider(player, target, 10F);
            RiderResult qiCapped = stormRider(player, target, 100F);

            resetPlayerCultivation(player, Realm.TRIBULATION_TRANSCENDENCE);
            RiderResult trib = stormRider(player, target, 100F);

            helper.m_246336_(qiLow.applied() && qiCapped.applied() && trib.applied(),
                    "Production storm handler must admit every valid imbued mod-spell hit");
            // 3% of host 10 is 0.3, times the lightning-weapon multiplier of 1.10 is 0.33, giving 10.33. At host
            // 100 the rider stops at the Qi cap of 1.5, giving 101.5. Under Tribulation the
            // uncapped 3.3 fits under the cap of 14.55, giving 103.3.
            assertClose(helper, qiLow.amount(), 10.33F,
                    "Qi storm 3% rider with the held lightning-weapon contribution");
            assertClose(helper, qiCapped.amount(), 101.5F, "Qi storm hard cap");
            assertClose(helper, trib.amount(), 103.3F, "Tribulation storm proportional rider");
            // Compares only the rider parts at the same host of 100: 3.3 at Tribulation against
            // 1.5 at Qi Refining.
            helper.m_246336_(trib.amount() - 100F > qiCapped.amount() - 100F,
                    "Storm rider must grow from Qi Refining to Tribulation at the same host hit");
            // The rider adds damage, but the event's source must still not read as a lightning
            // spell afterwards.
            helper.m_246336_(!qiLow.lightningHost() && !trib.lightningHost(),
                    "A storm rider must not retro-tag its non-lightning host source");
            helper.m_177412_();
        } finally {
            // Entities are discarded before the player cleanup, even when an assertion failed.
            target.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, player);
        }
    }

    /**
     * Checks how the lightning-weapon multiplier (M4) and the armor set bonuses (M5) act on the
     * storm rider. Morality is set to 0 because the routing assertion later requires a neutral
     * player. Each armor case runs EquipmentSetEffectService.applyHurtModifiers on an event that
     * the storm handler has already raised.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void stormRiderReceivesM4AndM5WithoutRetaggingHost(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TreasureDualAbilityGameTests.player(helper, level, "q2-lightning");
        Cow target = TreasureDualAbilityGameTests.highHealthCow(helper, level, new BlockPos(9, 3, 6),
                "q2-lightning-target");
        try {
            equipActiveStormSword(player, ItemTier.LOW);
            CultivationData data = resetPlayerCultivation(player, Realm.QI_REFINING);
            data.setMorality(0);

            double m4 = SpellScalingHelper.lightningWeaponRiderMultiplier(player);
            assertClose(helper, (float) m4, 1.10F, "M4 lightning-weapon rider multiplier");
            // Raising spell power to 500 saturates the cultivation bucket, and the multiplier must fall to 1
            // rather than stack beside it. The value is reset to 0 right after, so the events
            // below see 1.10 again.
            data.setAttrSpellPower(500);
            assertClose(helper, (float) SpellScalingHelper.lightningWeaponRiderMultiplier(player), 1F,
                    "A saturated cultivation bucket leaves no parallel M4 rider bucket");
            data.setAttrSpellPower(0);

            // Two low-tier Taixuan pieces are worn. The expected value scales the whole 10.33,
            // host plus rider, by 1 + spellDamagePercent/100 of the two-piece bonus.
            equipTwoArmorPieces(player, "taixuan_cap", "taixuan_robe", ItemTier.LOW);
            LivingHurtEvent taixuan = stormEvent(player, target, 10F);
            EquipmentSetEffectService.applyHurtModifiers(taixuan);
            double taixuanMultiplier = 1D
                    + ArmorSetBonusScaling.taixuan(ItemTier.LOW, 2).spellDamagePercent() / 100D;
            assertClose(helper, taixuan.getAmount(), (float) (10.33D * taixuanMultiplier),
                    "M5 Taixuan must include host and lightning rider");

            // equipTwoArmorPieces clears armor first, so only the two Maoshan pieces count. Here
            // the host of 10 is expected unchanged, and only the 0.33 rider is multiplied by the
            // two-piece multiplier(true, false).
            equipTwoArmorPieces(player, "maoshan_cap", "maoshan_robe", ItemTier.LOW);
            LivingHurtEvent maoshan = stormEvent(player, target, 10F);
            // Captured before the modifiers run, so the identity check below proves the event's
            // source object was not replaced.
            DamageSource hostSource = maoshan.getSource();
            EquipmentSetEffectService.applyHurtModifiers(maoshan);
            double maoshanRider = ArmorSetBonusScaling.maoshan(ItemTier.LOW, 2).multiplier(true, false);
            assertClose(helper, maoshan.getAmount(), (float) (10D + 0.33D * maoshanRider),
                    "E1 Maoshan two-piece grants no damage bonus; the rider passes unscaled");
            helper.m_246336_(maoshan.getSource() == hostSource
                            && SpellDamageSourceHelper.isModSpell(hostSource)
                            && !SpellDamageSourceHelper.isLightningSpell(hostSource)
                            && NpcFavorabilityHelper.moralityOf(player) == 0,
                    "Component routing must preserve a neutral non-lightning host source");

            // The Maoshan pieces are still worn here. Host 1000 must still end at 1001.5, so the
            // rider stays at the Qi cap of 1.5 after the weapon multiplier and the set bonus.
            LivingHurtEvent capped = stormEvent(player, target, 1000F);
            EquipmentSetEffectService.applyHurtModifiers(capped);
            assertClose(helper, capped.getAmount(), 1001.5F,
                    "M4/M5 must not raise a Qi storm rider beyond its final cap");
            helper.m_177412_();
        } finally {
            target.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, player);
        }
    }

    /**
     * Calls ExorcismWeapon.heldExorcismBonus directly with a low-tier peach sword and a mid-tier
     * thunderstruck sword. Per the expected values these take 3% and 4%: a host of 10 gives 0.3
     * and 0.4, and a host of 1000 reaches the Qi caps of 1.5 and 2. The cow shows that a
     * non-undead target gets 0, even with a host large enough to reach the cap.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void sharedExorcismFormulaCoversBothPeachSwords(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TreasureDualAbilityGameTests.player(helper, level, "q2-exorcism");
        Zombie undead = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(8, 3, 5));
        Cow living = TreasureDualAbilityGameTests.highHealthCow(helper, level, new BlockPos(8, 3, 8),
                "q2-exorcism-living");
        ItemStack peach = artifactStack("peach_sword", ItemTier.LOW);
        ItemStack thunder = artifactStack("thunderstruck_peach_sword", ItemTier.MID);
        try {
            resetPlayerCultivation(player, Realm.QI_REFINING);
            assertClose(helper, ExorcismWeapon.heldExorcismBonus(player, peach, undead, 10F), 0.3F,
                    "Peach ability/melee low hit");
            assertClose(helper, ExorcismWeapon.heldExorcismBonus(player, thunder, undead, 10F), 0.4F,
                    "Thunder ability/melee low hit");
            assertClose(helper, ExorcismWeapon.heldExorcismBonus(player, peach, undead, 1000F), 1.5F,
                    "Peach Qi cap");
            assertClose(helper, ExorcismWeapon.heldExorcismBonus(player, thunder, undead, 1000F), 2F,
                    "Thunder Qi cap");
            assertClose(helper, ExorcismWeapon.heldExorcismBonus(player, thunder, living, 1000F), 0F,
                    "Non-undead exclusion");

            // Only the caps are probed at Tribulation. 14.55 and 19.4 match the Tribulation caps
            // asserted in the first test.
            resetPlayerCultivation(player, Realm.TRIBULATION_TRANSCENDENCE);
            assertClose(helper, ExorcismWeapon.heldExorcismBonus(player, peach, undead, 1000F), 14.55F,
                    "Peach Tribulation cap");
            assertClose(helper, ExorcismWeapon.heldExorcismBonus(player, thunder, undead, 1000F), 19.4F,
                    "Thunder Tribulation cap");
            helper.m_177412_();
        } finally {
            undead.m_146870_();
            living.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, player);
        }
    }

    /**
     * Activates the real Peach Sword Thunder ability on a high-health zombie and compares the
     * health lost with base plus exorcism. The fixture purge and the supported air corridor
     * prepare the structure before any entity spawns.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void peachThunderProductionAppliesBoundedExorcism(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(helper, level, 3, 11, 5, 7);
        ServerPlayer caster = TreasureDualAbilityGameTests.player(helper, level, "q2-peach-ability");
        Zombie target = highHealthZombie(helper, level, new BlockPos(8, 3, 6), "q2-peach-undead");
        CultivationData data = TreasureDualAbilityGameTests.prepareLightningScalingPlayer(helper, caster);
        ItemStack sword = artifactStack("peach_sword", ItemTier.LOW);
        // The sword goes into inventory slot 0 after the field assignment, and face turns the
        // caster toward the target before activation.
        caster.m_150109_().f_35977_ = 0;
        caster.m_150109_().m_6836_(0, sword);
        TreasureDualAbilityGameTests.face(caster, target);
        // Both expected parts are computed before activation. The first is the tier's volley
        // damage scaled as a lightning arc; the second is the held exorcism bonus computed on that
        // scaled base.
        float base = SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC,
                TreasureTierScaling.peachVolleyDamage(ItemTier.LOW));
        float exorcism = ExorcismWeapon.heldExorcismBonus(caster, sword, target, base);
        float before = target.m_21223_();
        // Recorded so the later check can require exactly one qiCost to be paid, which catches a
        // double activation.
        long qiBefore = data.getCurrentQi();
        try {
            TreasureAbilityService.ActivationResult result = TreasureAbilityService.activate(
                    caster, TreasureAbility.PEACH_SWORD_THUNDER, sword, target);
            helper.m_246336_(result.success() && exorcism > 0F,
                    "Peach Thunder must activate and resolve a positive undead component");
            assertDamage(helper, target, before, base + exorcism,
                    "Peach Thunder production exorcism");
            helper.m_246336_(data.getCurrentQi()
                            == qiBefore - TreasureAbility.PEACH_SWORD_THUNDER.qiCost(),
                    "Peach Thunder production probe must pay exactly one activation");
            helper.m_177412_();
        } finally {
            target.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, caster);
        }
    }

    /**
     * Has the same shape as the Peach Thunder probe, for the mid-tier thunderstruck sword and its
     * storm rift ability. Here the exorcism part comes from ExorcismWeapon.exorcismBonus on the
     * item cast to ExorcismWeapon, and Qi is not checked.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177047_ = 2L, m_177042_ = 100)
    public static void thunderHuntProductionAppliesBoundedExorcism(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(helper, level, 3, 11, 5, 7);
        ServerPlayer caster = TreasureDualAbilityGameTests.player(helper, level, "q2-thunder-hunt");
        Zombie target = highHealthZombie(helper, level, new BlockPos(8, 3, 6), "q2-thunder-hunt-undead");
        TreasureDualAbilityGameTests.prepareLightningScalingPlayer(helper, caster);
        ItemStack sword = artifactStack("thunderstruck_peach_sword", ItemTier.MID);
        caster.m_150109_().f_35977_ = 0;
        caster.m_150109_().m_6836_(0, sword);
        TreasureDualAbilityGameTests.face(caster, target);
        float base = SpellScalingHelper.scaledDamageFloat(caster, Spell.LIGHTNING_ARC,
                TreasureTierScaling.thunderRiftDamage(ItemTier.MID));
        // The cast throws ClassCastException if the registered item does not implement
        // ExorcismWeapon, which fails the test before activation.
        ExorcismWeapon weapon = (ExorcismWeapon) sword.m_41720_();
        float exorcism = ExorcismWeapon.exorcismBonus(caster, weapon, target, base);
        float before = target.m_21223_();
        try {
            TreasureAbilityService.ActivationResult result = TreasureAbilityService.activate(
                    caster, TreasureAbility.THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT, sword, target);
            helper.m_246336_(result.success() && exorcism > 0F,
                    "Thunder Hunt must activate and resolve a positive undead component");
            assertDamage(helper, target, before, base + exorcism,
                    "Thunder Hunt production exorcism");
            helper.m_177412_();
        } finally {
            target.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, caster);
        }
    }

    /**
     * Calls TechniqueEffectHandler.onUndeadBonus for the player and
     * AttackBonusHandler.onNpcLivingHurt for the NPC on hand-built events. Riders must be taken
     * from the host each handler resolves. For the player at Qi Refining, Demon Slayer adds 6% of
     * 10 = 0.6 and the peach sword adds 3% = 0.3. A living target gets neither. A host of 100
     * reaches both caps: 100 + 3 + 1.5 = 104.5.
     */
    @GameTest(m_177043_ = BATCH, templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void playerAndNpcMeleeSubscribersUseResolvedHostDamage(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = TreasureDualAbilityGameTests.player(helper, level, "q2-melee");
        WanderingCultivatorEntity npc = TreasureDualAbilityGameTests.npc(
                helper, level, new BlockPos(4, 3, 10));
        Zombie undead = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(8, 3, 10));
        Cow living = TreasureDualAbilityGameTests.highHealthCow(helper, level, new BlockPos(8, 3, 13),
                "q2-melee-living");
        ItemStack peach = artifactStack("peach_sword", ItemTier.LOW);
        try {
            prepareDemonSlayerPlayer(player);
            assertClose(helper, playerMelee(level, player, undead, ItemStack.f_41583_, 10F), 10.6F,
                    "Player Demon Slayer lane");
            assertClose(helper, playerMelee(level, player, undead, peach, 10F), 10.9F,
                    "Player Demon Slayer plus peach lane");
            assertClose(helper, playerMelee(level, player, living, peach, 10F), 10F,
                    "Player living-target exclusion");
            assertClose(helper, playerMelee(level, player, undead, peach, 100F), 104.5F,
                    "Player independent technique and weapon caps");

            // The NPC's resolved host is 14 for a raw hit of 10, so 14.84 is 14 plus 6% of 14
            // (0.84). 15.26 further adds 3% of 14 (0.42).
            prepareDemonSlayerNpc(npc);
            float npcLiving = npcMelee(level, npc, living, ItemStack.f_41583_, 10F);
            float npcUndead = npcMelee(level, npc, undead, ItemStack.f_41583_, 10F);
            float npcPeach = npcMelee(level, npc, undead, peach, 10F);
            assertClose(helper, npcLiving, 14F, "NPC resolved host after technique attack");
            assertClose(helper, npcUndead, 14.84F, "NPC Demon Slayer percentage lane");
            assertClose(helper, npcPeach, 15.26F, "NPC Demon Slayer plus peach lane");

            // The crit chance is read from the new loadout's aggregated critRate, and
            // primeNextCritical makes the next roll a critical. 160.5 is the resolved host plus
            // riders that cannot exceed 3 and 1.5 at Qi Refining, so the caps must apply after the
            // critical.
            npc.setTechniqueLoadoutForGameTest(List.of(
                    Technique.PURPLE_THUNDER_NOTE, Technique.DEMON_SLAYER));
            primeNextCritical(npc, npc.getAggregatedTechniqueBonus().critRate);
            assertClose(helper, npcMelee(level, npc, undead, peach, 100F), 160.5F,
                    "NPC critical must resolve before independent rider caps");
            helper.m_177412_();
        } finally {
            undead.m_146870_();
            living.m_146870_();
            npc.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, player);
        }
        // Reached only when the scenario finishes without throwing.
        LOGGER.info("Q4 GameTest PASS: playerandnpcmeleesubscribersuseresolvedhostdamage");
    }

    /**
     * Overwrites the attached data in place with a fresh CultivationData, so the returned object
     * is the live one that later calls mutate. Throws if the player has no cultivation capability.
     * Loose immortal tribulations are zeroed and the SPELL_DAMAGE category is enabled explicitly,
     * instead of relying on the fresh object's defaults.
     */
    private static CultivationData resetPlayerCultivation(ServerPlayer player, Realm realm) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.copyFrom(new CultivationData());
        data.setRealm(realm);
        data.setLooseImmortalTribulations(0);
        data.setBonusCategoryEnabled(CultivationBonusCategory.SPELL_DAMAGE, true);
        return data;
    }

    /**
     * Sets Basic Mind as the equipped technique id, then adds Demon Slayer through equipTechnique,
     * which must report EQUIPPED. Any other result throws, so no melee numbers are measured
     * against a wrong loadout. The main hand is emptied so that only playerMelee chooses the
     * weapon.
     */
    private static void prepareDemonSlayerPlayer(ServerPlayer player) {
        CultivationData data = resetPlayerCultivation(player, Realm.QI_REFINING);
        data.learnTechnique(Technique.BASIC_MIND.id());
        data.learnTechnique(Technique.DEMON_SLAYER.id());
        data.setEquippedTechniqueId(Technique.BASIC_MIND.id());
        if (data.equipTechnique(Technique.DEMON_SLAYER.id())
                != CultivationData.TechniqueEquipResult.EQUIPPED) {
            throw new IllegalStateException("The Q2 player fixture needs Demon Slayer in slot 1");
        }
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
    }

    /**
     * Puts the NPC at early Qi Refining with no foundation or golden core dao, a mortal physique
     * and a Basic Mind plus Demon Slayer loadout, then empties its main hand.
     */
    private static void prepareDemonSlayerNpc(WanderingCultivatorEntity npc) {
        npc.applySectCultivationSnapshot(
                Realm.QI_REFINING, SubStage.EARLY, 0, 0L,
                FoundationDao.NONE, GoldenCoreDao.NONE);
        npc.setProfileForGameTest(Physique.MORTAL_BODY, null);
        npc.setTechniqueLoadoutForGameTest(List.of(
                Technique.BASIC_MIND, Technique.DEMON_SLAYER));
        npc.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
    }

    /**
     * Passes the same percent as both percent arguments of realmCappedFinalDamageBonus, so each
     * probe varies only host, percent and the owner's realm.
     */
    private static float bonus(LivingEntity owner, float hostDamage, double percent) {
        return SpellBalanceTable.realmCappedFinalDamageBonus(owner, hostDamage, percent, percent);
    }

    /**
     * Stamps an expiry 200 past the handler's own shared game time on the stack placed in the main
     * hand, so the sword reads as imbued throughout the test.
     */
    private static void equipActiveStormSword(ServerPlayer player, ItemTier tier) {
        ItemStack sword = artifactStack("peach_sword", tier);
        player.m_8061_(EquipmentSlot.MAINHAND, sword);
        long now = PeachSwordStormImbueHandler.sharedGameTime(player);
        StormImbueState.setImbueExpiry(sword, now + 200L);
    }

    /**
     * applied is true only when the handler raised the amount; an unchanged amount counts as not
     * applied.
     */
    private static RiderResult stormRider(ServerPlayer player, LivingEntity target, float hostDamage) {
        LivingHurtEvent event = stormEvent(player, target, hostDamage);
        return new RiderResult(
                event.getAmount() > hostDamage,
                event.getAmount(),
                SpellDamageSourceHelper.isLightningSpell(event.getSource()));
    }

    /**
     * Builds a direct spell source for the player and runs only tryStormRider on it. The event is
     * never posted, so no other listener changes the amount.
     */
    private static LivingHurtEvent stormEvent(ServerPlayer player, LivingEntity target, float hostDamage) {
        DamageSource source = SpellDamageSourceHelper.directSpell(player);
        LivingHurtEvent event = new LivingHurtEvent(target, source, hostDamage);
        PeachSwordStormImbueHandler.tryStormRider(event);
        return event;
    }

    /**
     * Puts the weapon in the main hand before building the event; only onUndeadBonus runs on it.
     */
    private static float playerMelee(ServerLevel level, ServerPlayer player, LivingEntity victim,
                                     ItemStack weapon, float hostDamage) {
        player.m_8061_(EquipmentSlot.MAINHAND, weapon.m_41777_());
        LivingHurtEvent event = new LivingHurtEvent(
                victim, level.m_269111_().m_269075_(player), hostDamage);
        TechniqueEffectHandler.onUndeadBonus(event);
        return event.getAmount();
    }

    /**
     * NPC counterpart of playerMelee: it equips the weapon, builds an event attributed to the NPC
     * and runs only AttackBonusHandler.onNpcLivingHurt. Per the test's expectations, that result
     * also includes the NPC's resolved host, not just the undead riders.
     */
    private static float npcMelee(ServerLevel level, WanderingCultivatorEntity npc,
                                  LivingEntity victim, ItemStack weapon, float hostDamage) {
        npc.m_8061_(EquipmentSlot.MAINHAND, weapon.m_41777_());
        LivingHurtEvent event = new LivingHurtEvent(
                victim, level.m_269111_().m_269333_(npc), hostDamage);
        AttackBonusHandler.onNpcLivingHurt(event);
        return event.getAmount();
    }

    /**
     * Tries seeds 0 to 9999 on the NPC's random source and takes one draw for each. When the draw
     * times 100 is under chancePercent, the same seed is applied again so the next draw repeats
     * that value for the handler. Throws if no seed qualifies, for example when the chance is 0 or
     * below.
     */
    private static void primeNextCritical(WanderingCultivatorEntity npc, double chancePercent) {
        for (long seed = 0L; seed < 10_000L; seed += 1L) {
            npc.m_217043_().m_188584_(seed);
            if (npc.m_217043_().m_188500_() * 100.0 < chancePercent) {
                npc.m_217043_().m_188584_(seed);
                return;
            }
        }
        throw new IllegalStateException("Could not find deterministic Q2 critical seed");
    }

    /**
     * Looks the item up by family name, then by tier, and wraps it in a new single stack.
     */
    private static ItemStack artifactStack(String family, ItemTier tier) {
        return new ItemStack((ItemLike) ModItems.ARTIFACT_ITEM_FAMILIES.get(family).get(tier).get());
    }

    /**
     * Spawns a zombie through the shared helper and requires both attributes to exist. It sets the
     * first attribute to 1000 and the second to 0, adjusts the entity's own values and marks it as
     * a fixture for isolation cleanup. Real ability hits can then be measured as health lost
     * without the zombie dying.
     */
    private static Zombie highHealthZombie(GameTestHelper helper, ServerLevel level,
                                           BlockPos relative, String marker) {
        Zombie zombie = TreasureDualAbilityGameTests.zombie(helper, level, relative);
        AttributeInstance maxHealth = zombie.m_21051_(Attributes.f_22276_);
        AttributeInstance armor = zombie.m_21051_(Attributes.f_22284_);
        helper.m_246336_(maxHealth != null && armor != null,
                "The Q2 undead fixture must expose health and armor attributes");
        maxHealth.m_22100_(1000D);
        armor.m_22100_(0D);
        zombie.m_21153_(1000F);
        zombie.f_19802_ = 0;
        GameTestEntityIsolationHooks.markFixture(helper, zombie, marker);
        return zombie;
    }

    /**
     * Clears all armor slots first, so pieces from an earlier set never count toward the new
     * two-piece bonus.
     */
    private static void equipTwoArmorPieces(LivingEntity owner, String firstFamily,
                                            String secondFamily, ItemTier tier) {
        clearArmor(owner);
        equipArmor(owner, firstFamily, tier);
        equipArmor(owner, secondFamily, tier);
    }

    /**
     * The item must be an ArmorItem; its slot is taken from the item itself, so the family decides
     * where the piece goes.
     */
    private static void equipArmor(LivingEntity owner, String family, ItemTier tier) {
        Item item = ModItems.ARTIFACT_ITEM_FAMILIES.get(family).get(tier).get();
        ArmorItem armor = (ArmorItem) item;
        owner.m_8061_(armor.m_266204_().m_266308_(), new ItemStack(item));
    }

    private static void clearArmor(LivingEntity owner) {
        owner.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_41852_));
        owner.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        owner.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        owner.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
    }

    /**
     * The failure message carries both values, so a mismatch shows the actual number.
     */
    private static void assertClose(GameTestHelper helper, float actual, float expected, String label) {
        helper.m_246336_(Math.abs(actual - expected) <= EPSILON,
                label + " expected=" + expected + ", actual=" + actual);
    }

    /**
     * Damage is the drop from healthBefore to the target's current value, accepted within
     * DAMAGE_EPSILON.
     */
    private static void assertDamage(GameTestHelper helper, LivingEntity target,
                                     float healthBefore, float expected, String label) {
        float actual = healthBefore - target.m_21223_();
        helper.m_246336_(Math.abs(actual - expected) <= DAMAGE_EPSILON,
                label + " expected=" + expected + ", actual=" + actual);
    }

    /**
     * Result of one storm probe: whether the amount rose, the final amount, and whether the
     * event's source read as a lightning spell after the handler ran.
     */
    private record RiderResult(boolean applied, float amount, boolean lightningHost) {
    }
}
