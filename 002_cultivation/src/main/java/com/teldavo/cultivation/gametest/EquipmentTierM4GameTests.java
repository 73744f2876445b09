/*
 * Game tests that check the artifact item catalog against fixed expectations, using only registry
 * data and static scaling tables with no blocks placed. The first test sorts every family in
 * ModItems.ARTIFACT_ITEM_FAMILIES into one of five kinds and checks the family and item counts per
 * kind. The second checks that each tier ladder never gets worse from one tier to the next and
 * ends better than it started. The third builds each in-scope item's tooltip and checks that every
 * stat row carries exactly the arguments computed by the scaling and tooltip helpers. The private
 * helpers share no state, so the tests can run in any order.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentTierScaling;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureTierScaling;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.item.equipment.AccessoryEquipment;
import com.teldavo.cultivation.item.equipment.AccessoryItem;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.item.equipment.EquipmentStatTooltips;
import com.teldavo.cultivation.item.equipment.SetAccessoryItem;
import com.teldavo.cultivation.item.equipment.SetTreasureShieldItem;
import com.teldavo.cultivation.item.equipment.TreasureEquipment;
import com.teldavo.cultivation.item.equipment.TreasureStatTooltips;
import com.teldavo.cultivation.item.weapon.BloodthirstBladeItem;
import com.teldavo.cultivation.item.weapon.ExorcismWeapon;
import com.teldavo.cultivation.item.weapon.HanBingSwordItem;
import com.teldavo.cultivation.item.weapon.QingMuSwordItem;
import com.teldavo.cultivation.item.weapon.StormImbuableSword;
import com.teldavo.cultivation.item.weapon.TieredWeapon;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static test methods, and the private constructor blocks instances. Each test takes
 * the holder namespace and uses TEMPLATE and BATCH, so all of them run in one batch on the same
 * template.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class EquipmentTierM4GameTests {
    /**
     * The tests never read or change blocks, so the contents of this template have no effect on
     * any check.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "equipTierM4Batch";
    /**
     * These six family ids are sorted as active treasures by id, not by type, because classify
     * checks this set before its TreasureEquipment fallback. Its size must match the 6 families
     * and 30 items expected for ACTIVE_TREASURE.
     */
    private static final Set<String> ACTIVE_TREASURE_FAMILIES = Set.of(
            "mountain_suppressing_seal", "azure_wind_fan", "spirit_nurturing_gourd",
            "binding_demon_rope", "li_fire_orb", "unbreakable_shield");
    /**
     * These ten ids are excluded by id before any type test. The same set is compared with the
     * exclusions actually observed in the catalog test and is skipped by the tooltip audit.
     */
    private static final Set<String> OUT_OF_SCOPE_FAMILIES = Set.of(
            "storage_bag", "qi_gathering_flag", "sect_protection_flag", "wither_growth_flag",
            "rejuvenation_flag", "flight_ban_flag", "maze_flag", "farm_harvest_flag",
            "storage_flag", "crafting_flag");
    private EquipmentTierM4GameTests() {}

    /**
     * Every family must end up in exactly one bucket. classify throws for an item that fits none
     * of them.
     */
    private enum Kind { ARMOR, WEAPON, ACTIVE_TREASURE, ACCESSORY, OUT_OF_SCOPE }

    /**
     * Walks all families once and counts families and items per kind. Because 39+9+6+12+10 = 76
     * and 195+45+30+60+50 = 380, the per-kind expectations only add up if every family has exactly
     * five distinct items and a single kind.
     */
    @GameTest(m_177043_ = BATCH, m_177046_ = TEMPLATE, templateNamespace = "teldavo_cultivation",
            m_177042_ = 100)
    public static void catalogContainsExactlyAllM4Equipment(GameTestHelper helper) {
        // Every bucket starts at zero, so assertCount can unbox a count even for a kind that no
        // family reached.
        EnumMap<Kind, Integer> families = zeroCounts();
        EnumMap<Kind, Integer> items = zeroCounts();
        Set<String> outOfScope = new LinkedHashSet<>();
        // The per-kind family counts further down must add up to this total of 76.
        helper.m_246336_(ModItems.ARTIFACT_ITEM_FAMILIES.size() == 76,
                "R3 artifact authority must retain 76 five-tier families");
        for (var entry : ModItems.ARTIFACT_ITEM_FAMILIES.entrySet()) {
            String familyId = entry.getKey();
            Map<ItemTier, RegistryObject<Item>> tiers = entry.getValue();
            helper.m_246336_(tiers.size() == ItemTier.values().length, familyId + " must expose all five tiers");
            // The set compares by reference, so two tiers that point at the same Item instance are
            // caught even if Item overrides equals.
            Set<Item> distinct = Collections.newSetFromMap(new IdentityHashMap<>());
            Kind familyKind = null;
            for (ItemTier tier : ItemTier.values()) {
                Item item = tiers.get(tier).get();
                Kind itemKind = classify(familyId, item);
                // The kind of the first tier in enum order becomes the family kind, and every
                // later tier must match it.
                if (familyKind == null) familyKind = itemKind;
                helper.m_246336_(itemKind == familyKind, familyId + " changes M4 category at " + tier.id());
                helper.m_246336_(distinct.add(item), familyId + " reuses one registry identity at " + tier.id());
                // Items are counted under their own kind, not the family kind. A family that
                // switches kind therefore also throws off the per-kind item totals.
                items.merge(itemKind, 1, Integer::sum);
            }
            families.merge(familyKind, 1, Integer::sum);
            // Records the order in which exclusions are met, but the comparison with
            // OUT_OF_SCOPE_FAMILIES below is a plain set equality, so that order does not matter.
            if (familyKind == Kind.OUT_OF_SCOPE) outOfScope.add(familyId);
        }
        assertCount(helper, families, items, Kind.ARMOR, 39, 195);
        assertCount(helper, families, items, Kind.WEAPON, 9, 45);
        assertCount(helper, families, items, Kind.ACTIVE_TREASURE, 6, 30);
        assertCount(helper, families, items, Kind.ACCESSORY, 12, 60);
        assertCount(helper, families, items, Kind.OUT_OF_SCOPE, 10, 50);
        // Checks both directions: a listed exclusion that is missing from the catalog fails, and
        // so does an unlisted family that landed in OUT_OF_SCOPE.
        helper.m_246336_(outOfScope.equals(OUT_OF_SCOPE_FAMILIES),
                "M4 exclusions must be storage bag plus nine formation flags: " + outOfScope);
        // These two family ids must be absent from the map altogether.
        helper.m_246336_(!ModItems.ARTIFACT_ITEM_FAMILIES.containsKey("red_copper_mountain_hammer")
                        && !ModItems.ARTIFACT_ITEM_FAMILIES.containsKey("cold_iron_array_breaking_spear"),
                "retired hammer and spear families must stay outside the live authority");
        // Reached only after every check above has been handed to the helper.
        helper.m_177412_();
    }

    /**
     * Checks per-family ladders for armor, weapons and accessories, then the tier scaling
     * functions of the treasures and the storm swords. For most ladders the last tier must be
     * strictly better than the first. Fire orb destruction is the exception: it only has to stay
     * flat or rise.
     */
    @GameTest(m_177043_ = BATCH, m_177046_ = TEMPLATE, templateNamespace = "teldavo_cultivation",
            m_177042_ = 100)
    public static void allTierLaddersImproveMonotonically(GameTestHelper helper) {
        // The LOW item alone decides which ladder runs. The four instanceof tests are independent,
        // so a family matching several types is checked by each matching ladder, and one matching
        // none is covered only by the scalar ladders below.
        for (var entry : ModItems.ARTIFACT_ITEM_FAMILIES.entrySet()) {
            Item low = entry.getValue().get(ItemTier.LOW).get();
            if (low instanceof ArmorItem) assertArmorLadder(helper, entry.getKey(), entry.getValue());
            if (low instanceof TieredWeapon) assertWeaponLadder(helper, entry.getKey(), entry.getValue());
            if (low instanceof AccessoryItem) assertAccessoryLadder(helper, entry.getKey(), entry.getValue());
            if (low instanceof SetAccessoryItem) assertSetAccessoryLadder(helper, entry.getKey(), entry.getValue());
        }
        // These ladders read static scaling functions per tier rather than item instances. The
        // boolean marks cooldowns, where a smaller value is better.
        assertImproves(helper, "gourd restore", ladder(TreasureTierScaling::gourdRestorePercent), false);
        assertImproves(helper, "shield count", ladder(TreasureTierScaling::shieldCount), false);
        assertImproves(helper, "shield duration", ladder(TreasureTierScaling::shieldDurationTicks), false);
        assertImproves(helper, "shield durability", ladder(ArtifactTierScaling::shieldDurability), false);
        assertImproves(helper, "rope bind", ladder(TreasureTierScaling::ropeBindTicks), false);
        assertImproves(helper, "rope damage", ladder(TreasureTierScaling::ropeContactDamage), false);
        assertImproves(helper, "rope cooldown", ladder(TreasureTierScaling::ropeCooldownTicks), true);
        assertImproves(helper, "seal size", ladder(TreasureTierScaling::sealSizePermille), false);
        assertImproves(helper, "seal contact", ladder(TreasureTierScaling::sealContactDamage), false);
        assertImproves(helper, "seal fusion", ladder(TreasureTierScaling::sealFusionDamage), false);
        assertImproves(helper, "seal cooldown", ladder(TreasureTierScaling::sealCooldownTicks), true);
        assertImproves(helper, "fire orb bolts", ladder(TreasureTierScaling::fireOrbBoltCount), false);
        assertImproves(helper, "fire orb damage multiplier", ladder(TreasureTierScaling::fireOrbDamageMultiplier), false);
        // Destruction may stay the same across tiers, so it is checked with assertNonDecreasing
        // instead of assertImproves.
        assertNonDecreasing(helper, "fire orb destruction", ladder(TreasureTierScaling::fireOrbDestructionMultiplier));
        assertImproves(helper, "fire orb cooldown", ladder(TreasureTierScaling::fireOrbCooldownTicks), true);
        assertImproves(helper, "fan launch", ladder(TreasureTierScaling::fanLaunchBlocks), false);
        assertImproves(helper, "fan fire reach", ladder(TreasureTierScaling::fanFireReachBlocks), false);
        assertImproves(helper, "fan damage", ladder(TreasureTierScaling::fanDamage), false);
        assertImproves(helper, "fan burn", ladder(TreasureTierScaling::fanBurnSeconds), false);
        assertImproves(helper, "azure dash distance", ladder(TreasureTierScaling::dashDistance), false);
        assertImproves(helper, "azure dash damage", ladder(TreasureTierScaling::dashDamage), false);
        assertImproves(helper, "azure rend damage", ladder(TreasureTierScaling::azureRendDamage), false);
        assertImproves(helper, "peach volley damage", ladder(TreasureTierScaling::peachVolleyDamage), false);
        assertImproves(helper, "thunder rift damage", ladder(TreasureTierScaling::thunderRiftDamage), false);
        // The three blood-blade values all come from the same per-tier stats record and must each
        // rise from the first tier to the last.
        assertImproves(helper, "blood path damage bonus", ladder(t -> EquipmentTierScaling.bloodBladeStats(t).bloodDamageBonusPercent()), false);
        assertImproves(helper, "blood path qi reduction", ladder(t -> EquipmentTierScaling.bloodBladeStats(t).bloodQiReductionPercent()), false);
        assertImproves(helper, "blood capacity", ladder(t -> EquipmentTierScaling.bloodBladeStats(t).bloodCapacity()), false);
        // peach_sword must keep a terrain budget of zero at every tier, while the thunderstruck
        // variant must grow it.
        assertStormSwordLadder(helper, "peach_sword", false);
        assertStormSwordLadder(helper, "thunderstruck_peach_sword", true);
        helper.m_177412_();
    }

    /**
     * For each in-scope item at each tier, asks the item to fill a fresh tooltip list, then
     * expects exactly one row per stat key, with arguments equal to the values recomputed here.
     * The instanceof branches are independent except for the shield, blade and weapon chain, so
     * one item can be checked against several rows.
     */
    @GameTest(m_177043_ = BATCH, m_177046_ = TEMPLATE, templateNamespace = "teldavo_cultivation",
            m_177042_ = 200)
    public static void everyM4TooltipUsesTheRuntimeAuthority(GameTestHelper helper) {
        int audited = 0;
        for (var entry : ModItems.ARTIFACT_ITEM_FAMILIES.entrySet()) {
            // Excluded families are skipped before counting, which is why the final total is (76 −
            // 10) × 5 = 330 rather than 380.
            if (OUT_OF_SCOPE_FAMILIES.contains(entry.getKey())) continue;
            for (ItemTier tier : ItemTier.values()) {
                Item item = entry.getValue().get(tier).get();
                ItemStack stack = new ItemStack(item);
                List<Component> tooltip = new ArrayList<>();
                // Each item gets a new stack and an empty list, so rows from one item cannot leak
                // into the next item's search.
                item.m_7373_(stack, helper.m_177100_(), tooltip, TooltipFlag.Default.f_256752_);
                if (item instanceof ArmorItem armor) {
                    assertTooltipLine(helper, tooltip, EquipmentStatTooltips.armorCoreLine(armor));
                    assertTooltipLine(helper, tooltip, EquipmentStatTooltips.armorResilienceLine(armor));
                }
                if (item instanceof AccessoryItem accessory) {
                    assertTooltipLine(helper, tooltip, EquipmentStatTooltips.accessoryLine(stack, accessory.effect()));
                }
                if (item instanceof SetAccessoryItem setAccessory) {
                    assertTooltipLine(helper, tooltip,
                            EquipmentStatTooltips.setAccessoryLine(tier, setAccessory.equipmentSet()));
                }
                if (item instanceof ActiveTreasureEquipment active) {
                    Component right = TreasureStatTooltips.line(active.activeAbility(), tier);
                    // Abilities whose stat line is null add no expectation, so an ability without
                    // a tooltip row does not fail the audit.
                    if (right != null) assertTooltipLine(helper, tooltip, right);
                    TreasureAbility leftAbility = active.leftClickAbility();
                    if (leftAbility != null) {
                        Component left = TreasureStatTooltips.line(leftAbility, tier);
                        if (left != null) assertTooltipLine(helper, tooltip, left);
                    }
                }
                // Only the first row built by appendShieldEquipment is checked, so that call must
                // append at least one row. The else-if chain keeps shields out of the weapon
                // checks below.
                if (item instanceof SetTreasureShieldItem shield) {
                    List<Component> expected = new ArrayList<>();
                    TreasureStatTooltips.appendShieldEquipment(expected, shield);
                    assertTooltipLine(helper, tooltip, expected.get(0));
                } else if (item instanceof BloodthirstBladeItem blade) {
                    assertTooltipLine(helper, tooltip, Component.m_237110_(
                            "tooltip.teldavo_cultivation.weapon.attack", blade.attackDamage()));
                    EquipmentTierScaling.BloodBladeStats blood =
                            EquipmentTierScaling.bloodBladeStats(tier);
                    assertTooltipLine(helper, tooltip, Component.m_237110_(
                            "tooltip.teldavo_cultivation.bloodthirst_blade.modifier",
                            blood.bloodDamageBonusPercent(), blood.bloodQiReductionPercent()));
                    // A fresh stack is expected to show current blood as the string "0", with
                    // capacity passed through compact formatting.
                    assertTooltipLine(helper, tooltip, Component.m_237110_(
                            "tooltip.teldavo_cultivation.bloodthirst_blade.blood",
                            "0", EquipmentStatTooltips.compact(blood.bloodCapacity())));
                } else if (item instanceof TieredWeapon weapon) {
                    // Arguments are compared with Arrays.deepEquals, which uses Integer.equals. An
                    // Integer 12 and a Double 12.0 would not match, so the attack value is rounded
                    // and cast to int here.
                    assertTooltipLine(helper, tooltip, Component.m_237110_(
                            "tooltip.teldavo_cultivation.weapon.attack",
                            (int) Math.round(weapon.equipmentAttackDamage())));
                    assertTooltipLine(helper, tooltip, Component.m_237110_(
                            "tooltip.teldavo_cultivation.weapon.spell_bonus",
                            weapon.spellBonusPct()));
                    assertTooltipLine(helper, tooltip, Component.m_237110_(
                            "tooltip.teldavo_cultivation.weapon.spell_qi_cost_reduction",
                            TooltipUtils.formatReductionMultiplier(weapon.spellQiCostReductionPct())));
                }
                if (item instanceof StormImbuableSword stormSword) {
                    assertTooltipLine(helper, tooltip, EquipmentStatTooltips.stormImbueLine(stormSword));
                }
                if (item instanceof QingMuSwordItem) {
                    // Indexed by tier ordinal, so ordinal 2 gives "III". This works only while
                    // ItemTier has at most five constants.
                    String roman = new String[] {"I", "II", "III", "IV", "V"}[tier.ordinal()];
                    assertTooltipLine(helper, tooltip, Component.m_237110_(
                            "tooltip.teldavo_cultivation.weapon.on_hit.poison", roman, 10));
                }
                if (item instanceof HanBingSwordItem) {
                    assertTooltipLine(helper, tooltip, Component.m_237110_(
                            "tooltip.teldavo_cultivation.weapon.on_hit.freeze", 4));
                }
                // The bonus is cast to int so that its argument type matches under deepEquals. Any
                // fractional part is dropped, so 7.9 is expected as 7.
                if (item instanceof ExorcismWeapon exorcism) {
                    assertTooltipLine(helper, tooltip, Component.m_237110_(
                            "tooltip.teldavo_cultivation.weapon.exorcism",
                            (int) exorcism.exorcismBonusAmount()));
                }
                // Counted once per item and tier, whichever branches matched, so an item with no
                // matching stat branch still counts toward 330.
                audited++;
            }
        }
        helper.m_246336_(audited == 330, "M4 tooltip audit must cover all 330 live items");
        helper.m_177412_();
    }

    /**
     * Compares each tier with the one before it. Three body stats must rise strictly and two may
     * stay equal, so a family whose strictly checked values stay flat from one tier to the next
     * fails.
     */
    private static void assertArmorLadder(GameTestHelper helper, String family,
                                          Map<ItemTier, net.minecraftforge.registries.RegistryObject<Item>> tiers) {
        ArmorItem previous = null;
        for (ItemTier tier : ItemTier.values()) {
            ArmorItem current = (ArmorItem) tiers.get(tier).get();
            if (previous != null) {
                helper.m_246336_(current.m_41462_() > previous.m_41462_()
                                && current.m_40404_() >= previous.m_40404_()
                                && current.m_40401_().m_6646_() >= previous.m_40401_().m_6646_()
                                && current.m_40405_() > previous.m_40405_()
                                && current.m_40401_().m_6649_() > previous.m_40401_().m_6649_(),
                        family + " armor body stats regress at " + tier.id());
            }
            previous = current;
        }
    }

    /**
     * Each stat may stay flat from tier to tier, but the last tier must beat the first in at least
     * one of them. For example, attack 8,8,8,8,8 with spell bonus 0,5,10,15,20 passes.
     */
    private static void assertWeaponLadder(GameTestHelper helper, String family,
                                           Map<ItemTier, net.minecraftforge.registries.RegistryObject<Item>> tiers) {
        TieredWeapon previous = null, first = null;
        for (ItemTier tier : ItemTier.values()) {
            TieredWeapon current = (TieredWeapon) tiers.get(tier).get();
            if (first == null) first = current;
            if (previous != null) {
                helper.m_246336_(current.equipmentAttackDamage() >= previous.equipmentAttackDamage()
                                && current.spellBonusPct() >= previous.spellBonusPct()
                                && current.spellQiCostReductionPct() >= previous.spellQiCostReductionPct(),
                        family + " weapon stats regress at " + tier.id());
            }
            previous = current;
        }
        // previous ends as the last tier in enum order and first as the first. The null checks
        // only matter if ItemTier had no constants.
        helper.m_246336_(previous != null && first != null && (
                        previous.equipmentAttackDamage() > first.equipmentAttackDamage()
                                || previous.spellBonusPct() > first.spellBonusPct()
                                || previous.spellQiCostReductionPct() > first.spellQiCostReductionPct()),
                family + " must gain at least one concrete weapon stat from LOW to IMMORTAL");
    }

    /**
     * Stats come from a fresh stack of each tier's item plus its effect, so they reflect defaults,
     * not anything stored on a stack. Values, durations and cooldowns are compared between
     * neighbouring tiers.
     */
    private static void assertAccessoryLadder(GameTestHelper helper, String family,
                                              Map<ItemTier, net.minecraftforge.registries.RegistryObject<Item>> tiers) {
        EquipmentTierScaling.AccessoryStats first = null, previous = null;
        for (ItemTier tier : ItemTier.values()) {
            AccessoryItem item = (AccessoryItem) tiers.get(tier).get();
            EquipmentTierScaling.AccessoryStats current =
                    EquipmentTierScaling.accessoryStats(new ItemStack(item), item.effect());
            if (first == null) first = current;
            if (previous != null) {
                // The 1.0E-6 margin absorbs floating-point noise, so 0.2999999 after 0.3 still
                // counts as not decreasing. Cooldown must not increase.
                helper.m_246336_(current.primaryValue() + 1.0E-6 >= previous.primaryValue()
                                && current.primaryDurationTicks() >= previous.primaryDurationTicks()
                                && current.secondaryDurationTicks() >= previous.secondaryDurationTicks()
                                && current.cooldownTicks() <= previous.cooldownTicks(),
                        family + " accessory stats regress at " + tier.id());
            }
            previous = current;
        }
        // The margin works the other way here: primaryValue must beat the first tier by more than
        // 1.0E-6 to count as an improvement.
        helper.m_246336_(first != null && previous != null && (
                        previous.primaryValue() > first.primaryValue() + 1.0E-6
                                || previous.primaryDurationTicks() > first.primaryDurationTicks()
                                || previous.secondaryDurationTicks() > first.secondaryDurationTicks()
                                || previous.cooldownTicks() < first.cooldownTicks()),
                family + " must improve potency, duration or cooldown");
    }

    /**
     * The set is read from the LOW item only, and each tier's stats are computed from the tier and
     * that set, not from that tier's own item.
     */
    private static void assertSetAccessoryLadder(GameTestHelper helper, String family,
                                                 Map<ItemTier, net.minecraftforge.registries.RegistryObject<Item>> tiers) {
        EquipmentSet set = ((SetAccessoryItem) tiers.get(ItemTier.LOW).get()).equipmentSet();
        double[] primary = new double[ItemTier.values().length];
        double[] secondary = new double[ItemTier.values().length];
        for (ItemTier tier : ItemTier.values()) {
            EquipmentTierScaling.SetAccessoryStats stats =
                    EquipmentTierScaling.setAccessoryStats(tier, set);
            primary[tier.ordinal()] = stats.primaryPercent();
            secondary[tier.ordinal()] = stats.secondaryPercent();
        }
        assertNonDecreasing(helper, family + " set primary", primary);
        assertNonDecreasing(helper, family + " set secondary", secondary);
        // Indexes 4 and 0 assume exactly five tiers and compare the last tier's result with the
        // first.
        helper.m_246336_(primary[4] > primary[0] || secondary[4] > secondary[0],
                family + " same-tier two-piece result must improve");
    }

    /**
     * Gathers five per-tier storm and exorcism values into arrays indexed by ordinal. Four of them
     * must improve. The terrain budget must either improve or be zero at every tier, depending on
     * terrainBudgetImproves.
     */
    private static void assertStormSwordLadder(GameTestHelper helper, String family, boolean terrainBudgetImproves) {
        Map<ItemTier, net.minecraftforge.registries.RegistryObject<Item>> tiers =
                ModItems.ARTIFACT_ITEM_FAMILIES.get(family);
        helper.m_246336_(tiers != null, "missing storm-sword family " + family);
        double[] duration = new double[ItemTier.values().length];
        double[] lightning = new double[ItemTier.values().length];
        double[] paralysis = new double[ItemTier.values().length];
        double[] exorcism = new double[ItemTier.values().length];
        double[] terrain = new double[ItemTier.values().length];
        for (ItemTier tier : ItemTier.values()) {
            Item item = tiers.get(tier).get();
            // Both casts below rely on this: an item missing either type fails this check and then
            // throws ClassCastException.
            helper.m_246336_(item instanceof StormImbuableSword && item instanceof ExorcismWeapon,
                    family + " must retain both storm and exorcism contracts");
            StormImbuableSword storm = (StormImbuableSword) item;
            ExorcismWeapon exorcismWeapon = (ExorcismWeapon) item;
            int index = tier.ordinal();
            duration[index] = storm.imbueDurationTicks();
            lightning[index] = storm.spellLightningBonus();
            paralysis[index] = storm.paralysisTicks();
            exorcism[index] = exorcismWeapon.exorcismBonusAmount();
            terrain[index] = storm.imbueHitBlockBudget();
        }
        assertImproves(helper, family + " imbue duration", duration, false);
        assertImproves(helper, family + " lightning rider", lightning, false);
        assertImproves(helper, family + " paralysis", paralysis, false);
        assertImproves(helper, family + " exorcism", exorcism, false);
        if (terrainBudgetImproves) {
            assertImproves(helper, family + " terrain budget", terrain, false);
        } else {
            // Requires an exact 0.0 at every tier, so even a small positive budget breaks the
            // non-destructive rule.
            helper.m_246336_(Arrays.stream(terrain).allMatch(value -> value == 0.0),
                    family + " must keep the non-destructive imbue contract");
        }
    }

    /**
     * The expected component must be translatable. The whole tooltip tree is searched for its key,
     * exactly one match must exist, and the matching arguments must deep-equal the expected ones
     * in both order and type.
     */
    private static void assertTooltipLine(GameTestHelper helper, List<Component> tooltip, Component expected) {
        helper.m_246336_((Object) expected.m_214077_() instanceof TranslatableContents,
                "expected M4 row must be translatable");
        TranslatableContents wanted = (TranslatableContents) (Object) expected.m_214077_();
        List<TranslatableContents> found = new ArrayList<>();
        for (Component root : tooltip) collectTranslations(root, wanted.m_237508_(), found);
        // Zero matches means a row is missing, and two or more means it is duplicated, for example
        // once at top level and once nested as an argument.
        helper.m_246336_(found.size() == 1, "tooltip must contain exactly one "
                + wanted.m_237508_() + ", found " + found.size());
        helper.m_246336_(Arrays.deepEquals(found.get(0).m_237523_(), wanted.m_237523_()),
                wanted.m_237508_() + " arguments drifted from runtime authority: "
                        + Arrays.toString(found.get(0).m_237523_()) + " != " + Arrays.toString(wanted.m_237523_()));
    }

    /**
     * Depth-first search that collects every translatable node with the given key. It descends
     * into translatable arguments that are components and into every node's siblings, so rows
     * nested anywhere in the tooltip are found.
     */
    private static void collectTranslations(Component component, String key, List<TranslatableContents> found) {
        if (component == null) return;
        if ((Object) component.m_214077_() instanceof TranslatableContents translated) {
            if (key.equals(translated.m_237508_())) found.add(translated);
            for (Object argument : translated.m_237523_()) {
                if (argument instanceof Component nested) collectTranslations(nested, key, found);
            }
        }
        // Siblings are walked even when the node itself is not translatable, so plain-text parents
        // do not hide translated children.
        for (Component sibling : component.m_7360_()) collectTranslations(sibling, key, found);
    }

    /**
     * The order decides ties: exclusions by id win over everything, armor beats accessory, and an
     * active-treasure id beats the TreasureEquipment fallback that otherwise means WEAPON.
     */
    private static Kind classify(String familyId, Item item) {
        if (OUT_OF_SCOPE_FAMILIES.contains(familyId)) return Kind.OUT_OF_SCOPE;
        if (item instanceof ArmorItem) return Kind.ARMOR;
        if (item instanceof AccessoryEquipment) return Kind.ACCESSORY;
        if (ACTIVE_TREASURE_FAMILIES.contains(familyId)) return Kind.ACTIVE_TREASURE;
        if (item instanceof TreasureEquipment) return Kind.WEAPON;
        // An item matching no rule stops the catalog test with an exception instead of a failed
        // check.
        throw new IllegalStateException("unclassified M4 family " + familyId);
    }

    private static EnumMap<Kind, Integer> zeroCounts() {
        EnumMap<Kind, Integer> counts = new EnumMap<>(Kind.class);
        for (Kind kind : Kind.values()) counts.put(kind, 0);
        return counts;
    }

    /**
     * Compares both counts at once and reports them as families/items, for example "WEAPON
     * expected 9/45 but got 8/40".
     */
    private static void assertCount(GameTestHelper helper, Map<Kind, Integer> families,
                                    Map<Kind, Integer> items, Kind kind, int expectedFamilies, int expectedItems) {
        helper.m_246336_(families.get(kind) == expectedFamilies && items.get(kind) == expectedItems,
                kind + " expected " + expectedFamilies + "/" + expectedItems
                        + " but got " + families.get(kind) + "/" + items.get(kind));
    }

    /**
     * Evaluates the scaling function once per tier into an array indexed by ordinal, so index 0 is
     * the first tier and the last index the last tier.
     */
    private static double[] ladder(TierValue value) {
        double[] result = new double[ItemTier.values().length];
        for (ItemTier tier : ItemTier.values()) result[tier.ordinal()] = value.get(tier);
        return result;
    }

    /**
     * For lowerIsBetter, each value must be finite and no larger than the one before, and the last
     * must be strictly below the first. For example, cooldowns of 200,180,180,160,140 pass, while
     * five values of 200 fail the final check.
     */
    private static void assertImproves(GameTestHelper helper, String label, double[] values, boolean lowerIsBetter) {
        if (lowerIsBetter) {
            for (int i = 1; i < values.length; i++) {
                helper.m_246336_(Double.isFinite(values[i]) && values[i] <= values[i - 1],
                        label + " must not increase: " + Arrays.toString(values));
            }
            helper.m_246336_(values[values.length - 1] < values[0], label + " must improve");
        } else {
            assertNonDecreasing(helper, label, values);
            helper.m_246336_(values[values.length - 1] > values[0], label + " must improve");
        }
    }

    /**
     * Checks from index 1 onward, so any NaN or infinite value at a later tier fails, as does any
     * drop, for example 5,6,5.
     */
    private static void assertNonDecreasing(GameTestHelper helper, String label, double[] values) {
        for (int i = 1; i < values.length; i++) {
            helper.m_246336_(Double.isFinite(values[i]) && values[i] >= values[i - 1],
                    label + " must not decrease: " + Arrays.toString(values));
        }
    }

    /**
     * Method references to scaling functions that return int also fit here, since an int result
     * widens to double.
     */
    private interface TierValue { double get(ItemTier tier); }
}
