/*
 * Game tests for the Bloodthirst Blade feature, covering five blade tiers, Blood Path spell
 * modifiers, the blood bank filled by kills, lethal-damage arbitration, Bleeding, crimson Sword
 * Aura and tooltip layout. Each test builds its fixtures (zombies, fake players, arrows, blade
 * stacks), drives production handlers either through real damage or by calling them directly, and
 * then checks exact numbers against expectations derived from tier values. Kill settlement is
 * checked in callbacks scheduled one tick later, because the handlers record kills and credit them
 * afterwards. The private helpers at the bottom share blade lookup by tier, zombie creation,
 * blood-bank setup, NBT repair checks, tooltip scanning and tolerance comparisons.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPath;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.BloodthirstBladeHandler;
import com.teldavo.cultivation.event.BloodthirstCurseHandler;
import com.teldavo.cultivation.event.FinalHealthDamageHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.item.SpellBookItem;
import com.teldavo.cultivation.item.weapon.BloodthirstBladeItem;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds static game tests only, so the constructor is private. The annotations place the tests in
 * the mod's namespace without a class-name prefix, which is why each test names its structure
 * template directly.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class BloodthirstBladeGameTests {
    /**
     * Batch shared by most tests here. The sound-audit and mirror tests use their own batch names,
     * because they read static audit counters or mirror state that other tests in the same batch
     * could also touch.
     */
    private static final String CORE_BATCH = "bloodthirstBladeCoreBatch";

    /**
     * Tolerances for close(). The double one is tight enough to tell 1.3 from 1.30001 multipliers,
     * while the float one allows for float rounding in health and damage values.
     */
    private static final double DOUBLE_EPSILON = 1.0e-9D;
    private static final float FLOAT_EPSILON = 1.0e-4F;
    /**
     * Translation key that marks a tooltip line as carrying the Blood Path tag;
     * referencesBloodPath matches it in a component's string form.
     */
    private static final String BLOOD_PATH_TRANSLATION_KEY = "spell_path.teldavo_cultivation.blood_path";

    private BloodthirstBladeGameTests() {
    }

    /**
     * Checks each tier's attack, blood capacity and percentage modifiers. It also checks that the
     * modifiers reach the formally tagged Blood Path spells and Blood Flame Raiment, but not
     * Fireball.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = CORE_BATCH, m_177042_ = 40)
    public static void fiveTiersModifyOnlyFormalBloodPath(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie holder = requireZombie(helper, level, "Blood Path modifier holder");
        List<BloodthirstBladeItem> blades = blades();
        // Index i is tier i in blades() order. For example, index 2 (HIGH) expects +30% damage,
        // −30% qi cost, 15 attack and 1000 capacity.
        int[] expectedDamage = {10, 20, 30, 40, 50};
        int[] expectedQiReduction = {10, 20, 30, 40, 50};
        int[] expectedAttack = {10, 12, 15, 17, 20};
        double[] expectedCapacity = {20D, 100D, 1000D, 10000D, 100000D};

        // Baseline before any blade is equipped: an empty-handed holder must resolve to NONE and
        // give multipliers of exactly 1.0.
        helper.m_246336_(BloodPathModifierHelper.resolve(holder).equals(BloodPathModifierHelper.Modifier.NONE)
                        && close(BloodPathModifierHelper.damageMultiplier(holder, Spell.TAISHANG_LIFE_BALANCE), 1.0D)
                        && close(BloodPathModifierHelper.qiCostMultiplier(holder, Spell.TAISHANG_LIFE_BALANCE), 1.0D),
                "A holder without a Bloodthirst Blade must have no Blood Path modifier");
        for (int index = 0; index < blades.size(); index++) {
            BloodthirstBladeItem blade = blades.get(index);
            // Equipping the main hand and clearing the off hand on every pass means only the
            // current tier's blade can be picked as the strongest held blade.
            holder.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(blade));
            holder.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
            BloodPathModifierHelper.Modifier modifier = BloodPathModifierHelper.resolve(holder);
            // Percentages become multipliers. Tier index 3 gives damage 1 + 40/100 = 1.4 and qi 1
            // − 40/100 = 0.6.
            double damage = 1.0D + expectedDamage[index] / 100.0D;
            double qi = 1.0D - expectedQiReduction[index] / 100.0D;
            // The ordinal check ties list position to ItemTier order, which blade(ItemTier) relies
            // on when it indexes blades().
            helper.m_246336_(blade.tier().ordinal() == index
                            && blade.attackDamage() == expectedAttack[index]
                            && close(blade.bloodCapacity(), expectedCapacity[index])
                            && modifier.damageBonusPct() == expectedDamage[index]
                            && modifier.qiCostReductionPct() == expectedQiReduction[index],
                    "Tier " + index + " must expose the approved attack, capacity, and modifiers");
            // Both damage and qi cost are checked on Taishang Life Balance, and damage on
            // Bloodthirst Curse, with the same tier multiplier.
            helper.m_246336_(close(BloodPathModifierHelper.damageMultiplier(holder, Spell.TAISHANG_LIFE_BALANCE), damage)
                            && close(BloodPathModifierHelper.damageMultiplier(holder, Spell.BLOODTHIRST_CURSE), damage)
                            && close(BloodPathModifierHelper.qiCostMultiplier(holder, Spell.TAISHANG_LIFE_BALANCE), qi),
                    "Tier " + index + " must modify every formally tagged Blood Path spell exactly");
            // Fireball acts as the control spell: its damage multiplier must stay at 1.0 even
            // while a blade is held.
            helper.m_246336_(close(BloodPathModifierHelper.damageMultiplier(holder, Spell.BLOOD_FLAME_RAIMENT), damage)
                            && close(BloodPathModifierHelper.qiCostMultiplier(holder, Spell.BLOOD_FLAME_RAIMENT), qi)
                            && close(BloodPathModifierHelper.damageMultiplier(holder, Spell.FIREBALL), 1.0D),
                    "Blood Flame Raiment must inherit Blood Path modifiers while unrelated spells remain neutral");
        }
        // The holder was never added to the level, so discarding it here is the only cleanup
        // needed.
        holder.m_146870_();
        helper.m_177412_();
    }

    /**
     * Checks that the blade modifier is applied once through the production scaling and qi-cost
     * entry points, on top of whatever the caster's other bonuses already give.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = CORE_BATCH, m_177047_ = 2L, m_177042_ = 40)
    public static void productionDamageAndQiSeamsUseBloodPathModifier(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011582", "BloodModifierCaster", new BlockPos(4, 3, 4), 0.0F);
        MirrorWaterCloneGameTestFixtures.preparePlayer(helper, caster, 1000L, Spell.TAISHANG_LIFE_BALANCE, Spell.FIREBALL);
        // Both hands are emptied before the baselines are read, so the baselines contain every
        // other bonus but no blade modifier.
        caster.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        caster.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
        // The damage and cost baselines are captured once. Later expectations are baseline × tier
        // factor, so a second application of the modifier (for example 1.1 × 1.1 = 1.21) would
        // fail the check.
        double baseBloodDamage = SpellScalingHelper.damageMultiplier(caster, Spell.TAISHANG_LIFE_BALANCE);
        double baseNonBloodDamage = SpellScalingHelper.damageMultiplier(caster, Spell.FIREBALL);
        double baseRaimentDamage = SpellScalingHelper.damageMultiplier(caster, Spell.BLOOD_FLAME_RAIMENT);
        long baseBloodCost = TechniqueBonusHelper.applySpellQiCostMultiplier(caster, Spell.TAISHANG_LIFE_BALANCE, 100L);
        long baseNonBloodCost = TechniqueBonusHelper.applySpellQiCostMultiplier(caster, Spell.FIREBALL, 100L);
        long baseRaimentCost = TechniqueBonusHelper.applySpellQiCostMultiplier(caster, Spell.BLOOD_FLAME_RAIMENT, 25L);

        try {
            for (int tier = 0; tier < blades().size(); tier++) {
                caster.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(blades().get(tier)));
                // Loop index tier is zero-based, so tier 0 gives 1.1 damage and 0.9 qi, and tier 4
                // gives 1.5 and 0.5.
                double damageMultiplier = 1.0D + (tier + 1) * 0.10D;
                double qiMultiplier = 1.0D - (tier + 1) * 0.10D;
                // The expected cost rounds up and never drops below 1. A baseline cost of 1 at
                // tier 4 gives ceil(0.5) = 1, not 0.
                long expectedCost = Math.max(1L, (long) Math.ceil(baseBloodCost * qiMultiplier));
                helper.m_246336_(close(SpellScalingHelper.damageMultiplier(caster, Spell.TAISHANG_LIFE_BALANCE),
                                baseBloodDamage * damageMultiplier)
                                && close(SpellScalingHelper.damageMultiplier(caster, Spell.BLOOD_FLAME_RAIMENT),
                                baseRaimentDamage * damageMultiplier)
                                && TechniqueBonusHelper.applySpellQiCostMultiplier(caster, Spell.TAISHANG_LIFE_BALANCE, 100L) == expectedCost
                                && TechniqueBonusHelper.applySpellQiCostMultiplier(caster, Spell.BLOOD_FLAME_RAIMENT, 25L)
                                == Math.max(1L, (long) Math.ceil(baseRaimentCost * qiMultiplier)),
                        "Production damage and qi entry points must apply tier " + tier
                                + " Blood Path modifiers exactly once");
                // The same loop checks that the non-Blood spell keeps its baseline damage and cost
                // at every tier.
                helper.m_246336_(close(SpellScalingHelper.damageMultiplier(caster, Spell.FIREBALL), baseNonBloodDamage)
                                && TechniqueBonusHelper.applySpellQiCostMultiplier(caster, Spell.FIREBALL, 100L)
                                == baseNonBloodCost,
                        "Production entry points must leave non-Blood spells unchanged");
            }
            helper.m_177412_();
        } finally {
            caster.m_150109_().m_6211_();
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, caster);
        }
    }

    /**
     * Covers kill gains, clamping at capacity and NBT sanitation, using real committed deaths in
     * the level rather than synthetic events.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = CORE_BATCH, m_177042_ = 40)
    public static void killGainCapacityAndMalformedBloodNbtAreExact(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie killer = requireZombie(helper, level, "Bloodthirst kill holder");
        Zombie victim = requireZombie(helper, level, "Bloodthirst kill victim");
        BloodthirstBladeItem high = blade(ItemTier.HIGH);
        ItemStack highStack = new ItemStack(high);
        // The HIGH blade starts with 7.5 blood, so a victim with 37.5 max health should bring it
        // to exactly 45.
        high.setBloodValue(highStack, 7.5D);
        killer.m_8061_(EquipmentSlot.MAINHAND, highStack);
        AttributeInstance maxHealth = victim.m_21051_(Attributes.f_22276_);
        helper.m_246336_(maxHealth != null, "Kill victim must expose max health");
        if (maxHealth == null) {
            return;
        }
        // The non-integer max health makes the gain traceable. Health is then filled to the new
        // maximum so the victim dies with that maximum.
        maxHealth.m_22100_(37.5D);
        victim.m_21153_(victim.m_21233_());

        BlockPos killerPos = helper.m_177449_(new BlockPos(2, 3, 2));
        BlockPos victimPos = helper.m_177449_(new BlockPos(6, 3, 2));
        killer.m_6027_(killerPos.m_123341_() + 0.5D, killerPos.m_123342_(), killerPos.m_123343_() + 0.5D);
        victim.m_6027_(victimPos.m_123341_() + 0.5D, victimPos.m_123342_(), victimPos.m_123343_() + 0.5D);
        helper.m_246336_(level.m_7967_(killer) && level.m_7967_(victim),
                "Kill-credit fixtures must join the authoritative level");
        // 1000 damage from a killer-attributed source is far above 37.5, so the death is real and
        // is credited to the killer holding the blade.
        boolean accepted = victim.m_6469_(level.m_269111_().m_269333_(killer), 1000.0F);
        helper.m_246336_(accepted && !victim.m_6084_(),
                "The fixture must produce a real committed death");

        // Settlement is read one tick later; checked in the same tick, the bank would still read
        // 7.5.
        helper.m_177306_(1L, () -> {
            helper.m_246336_(close(high.bloodValue(highStack), 45D),
                    "ServerTick-END settlement must add the victim's exact max health");

            BloodthirstBladeItem low = blade(ItemTier.LOW);
            ItemStack lowStack = new ItemStack(low);
            // The LOW blade has capacity 20. Starting at 19, a default zombie kill (20 max health)
            // would give 39 without clamping, so the expected 20 shows the cap is applied.
            low.setBloodValue(lowStack, 19D);
            killer.m_8061_(EquipmentSlot.MAINHAND, lowStack);
            Zombie secondVictim = requireZombie(helper, level, "Bloodthirst cap victim");
            secondVictim.m_6027_(victimPos.m_123341_() + 0.5D, victimPos.m_123342_(), victimPos.m_123343_() + 0.5D);
            helper.m_246336_(level.m_7967_(secondVictim), "Capacity victim must join the authoritative level");
            boolean secondAccepted = secondVictim.m_6469_(level.m_269111_().m_269333_(killer), 1000.0F);
            helper.m_246336_(secondAccepted && !secondVictim.m_6084_(),
                    "The capacity fixture must produce a second committed death");
            helper.m_177306_(1L, () -> {
                helper.m_246336_(close(low.bloodValue(lowStack), 20D),
                        "Kill accumulation must clamp atomically at blade capacity");

                // Each call writes a bad raw value straight into NBT, bypassing setBloodValue.
                // Negative, NaN and infinite values must read back as 0.
                assertMalformedBloodRepair(helper, high, highStack, -12D, 0D, "negative");
                assertMalformedBloodRepair(helper, high, highStack, Double.NaN, 0D, "NaN");
                assertMalformedBloodRepair(helper, high, highStack, Double.POSITIVE_INFINITY, 0D, "infinite");
                // 5000 is above the HIGH blade's capacity of 1000, so it must be clamped to 1000,
                // not reset to 0.
                assertMalformedBloodRepair(helper, high, highStack, 5000D, 1000D, "over-cap");

                high.setBloodValue(highStack, 456.25D);
                // Saves the stack to a tag and loads a new stack from it. The item and the 456.25
                // value must both survive.
                ItemStack reloaded = ItemStack.m_41712_(highStack.m_41739_(new CompoundTag()));
                helper.m_246336_(reloaded.m_41720_() == high
                                && close(high.bloodValue(reloaded), 456.25D),
                        "A valid blood bank must survive ItemStack NBT round-trip unchanged");
                killer.m_146870_();
                victim.m_146870_();
                secondVictim.m_146870_();
                helper.m_177412_();
            });
        });
    }

    /** Each blade tier must keep its hit and kill visuals while emitting no sound cues. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "blood09BladeSoundBatch", m_177042_ = 80)
    public static void allFiveBladeTiersKeepHitAndKillVisualsButEmitZeroSoundCues(GameTestHelper helper) {
        // The killer zombie stays in place and only has its main-hand blade swapped for each tier.
        // All kills in a tier are credited to that tier's stack.
        ServerLevel level = helper.m_177100_();
        Zombie killer = requireZombie(helper, level, "BLOOD-09 silent blade killer");
        killer.m_20035_(helper.m_177449_(new BlockPos(3, 3, 3)), 0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(killer), "Silent blade killer must enter the level");

        // A separate player deals the nonlethal hits with Bloodthirst Curse prepared. Its health
        // is lowered to 10, which leaves room for the heal visuals the curse audit counts.
        ServerPlayer damageAttacker = MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011584", "Blood09SilentHits", new BlockPos(3, 3, 6), 0.0F);
        MirrorWaterCloneGameTestFixtures.preparePlayer(helper, damageAttacker, 1000L,
                Spell.BLOODTHIRST_CURSE);
        damageAttacker.m_21153_(10.0F);
        // Victims and arrows are collected so the delayed callback can discard them after the
        // counts are read.
        List<ItemStack> rewardedStacks = new ArrayList<>();
        List<Zombie> victims = new ArrayList<>();
        List<Arrow> arrows = new ArrayList<>();
        // The audit counters are static and shared, so they are reset before the loops to make the
        // totals of 10 refer only to this test.
        BloodthirstBladeHandler.resetKillFeedbackAuditForGameTest();
        BloodthirstCurseHandler.resetDamageFeedbackAuditForGameTest();

        for (int tier = 0; tier < blades().size(); tier++) {
            BloodthirstBladeItem blade = blades().get(tier);
            ItemStack rewardStack = new ItemStack(blade);
            killer.m_8061_(EquipmentSlot.MAINHAND, rewardStack);
            rewardedStacks.add(rewardStack);
            // Path 0 is a direct melee source and path 1 is an arrow-based indirect source. Five
            // tiers × two paths give the ten events each audit expects.
            for (int path = 0; path < 2; path++) {
                damageAttacker.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(blade));
                Zombie damageVictim = requireZombie(helper, level,
                        "BLOOD-09 tier " + tier + (path == 0 ? " melee hit" : " indirect hit") + " victim");
                // Grid positions are offset by tier on x and by path on z so that no two victims
                // spawn in the same block. The nonlethal victims use rows 7–8 and the kill victims
                // use rows 4–5.
                damageVictim.m_20035_(helper.m_177449_(new BlockPos(7 + tier, 3, 7 + path)), 0.0F, 0.0F);
                helper.m_246336_(level.m_7967_(damageVictim), "Silent nonlethal-hit victim must enter the level");
                victims.add(damageVictim);
                // A 1-damage hit on a default zombie must land and leave it alive, which keeps
                // this event separate from the kill path.
                if (path == 0) {
                    helper.m_246336_(damageVictim.m_6469_(level.m_269111_().m_269075_(damageAttacker), 1.0F)
                                    && damageVictim.m_6084_(),
                            "Every blade tier must settle its nonlethal melee-hit path");
                } else {
                    Arrow damageArrow = EntityType.f_20548_.m_20615_(level);
                    helper.m_246336_(damageArrow != null, "Indirect nonlethal-hit arrow must be creatable");
                    if (damageArrow == null) {
                        return;
                    }
                    // The arrow's owner and position are set before the damage source is built
                    // from it, so the indirect source links back to the attacker.
                    damageArrow.m_5602_(damageAttacker);
                    damageArrow.m_6034_(damageAttacker.m_20185_(), damageAttacker.m_20188_(), damageAttacker.m_20189_());
                    helper.m_246336_(level.m_7967_(damageArrow),
                            "Indirect nonlethal-hit arrow must enter the level");
                    arrows.add(damageArrow);
                    helper.m_246336_(damageVictim.m_6469_(
                                    level.m_269111_().m_269418_(damageArrow, damageAttacker), 1.0F)
                                    && damageVictim.m_6084_(),
                            "Every blade tier must settle its nonlethal indirect-hit path");
                }

                // Kill victims are set to 2 max health, so each kill adds 2 blood. With melee and
                // indirect kills per tier, the stack should hold 4.0.
                Zombie victim = requireZombie(helper, level,
                        "BLOOD-09 tier " + tier + (path == 0 ? " melee" : " indirect") + " victim");
                AttributeInstance maxHealth = victim.m_21051_(Attributes.f_22276_);
                helper.m_246336_(maxHealth != null, "Silent blade victim must expose max health");
                if (maxHealth == null) {
                    return;
                }
                maxHealth.m_22100_(2.0D);
                victim.m_21153_(2.0F);
                victim.m_20035_(helper.m_177449_(new BlockPos(7 + tier, 3, 4 + path)), 0.0F, 0.0F);
                helper.m_246336_(level.m_7967_(victim), "Silent blade victim must enter the level");
                victims.add(victim);
                if (path == 0) {
                    helper.m_246336_(victim.m_6469_(level.m_269111_().m_269333_(killer), 1000.0F)
                                    && !victim.m_6084_(),
                            "Every blade tier must settle its melee kill path");
                } else {
                    Arrow arrow = EntityType.f_20548_.m_20615_(level);
                    helper.m_246336_(arrow != null, "Indirect blade fixture arrow must be creatable");
                    if (arrow == null) {
                        return;
                    }
                    // Here the arrow belongs to the killer, so the indirect kill is credited to
                    // the killer's current main-hand blade.
                    arrow.m_5602_(killer);
                    arrow.m_6034_(killer.m_20185_(), killer.m_20188_(), killer.m_20189_());
                    helper.m_246336_(level.m_7967_(arrow), "Indirect blade fixture arrow must enter the level");
                    arrows.add(arrow);
                    helper.m_246336_(victim.m_6469_(level.m_269111_().m_269418_(arrow, killer), 1000.0F)
                                    && !victim.m_6084_(),
                            "Every blade tier must settle its indirect kill path");
                }
            }
        }

        // Read one tick later, after kill settlement. Each stored stack must show 2 + 2 = 4 blood,
        // and both audits must show 10 visuals and 0 sound cues.
        helper.m_177306_(1L, () -> {
            for (int tier = 0; tier < rewardedStacks.size(); tier++) {
                // An exact comparison is used here because 0 + 2 + 2 is exactly representable as a
                // double.
                helper.m_246336_(blades().get(tier).bloodValue(rewardedStacks.get(tier)) == 4.0D,
                        "Tier " + tier + " must retain both visual blood-gain settlements");
            }
            helper.m_246336_(BloodthirstBladeHandler.auditedKillVisualFeedbackForGameTest() == 10
                            && BloodthirstBladeHandler.auditedKillSoundCuesForGameTest() == 0,
                    "Five tiers x melee/indirect must keep ten visual gains and emit zero sound cues; visual="
                            + BloodthirstBladeHandler.auditedKillVisualFeedbackForGameTest()
                            + ", sound=" + BloodthirstBladeHandler.auditedKillSoundCuesForGameTest());
            helper.m_246336_(BloodthirstCurseHandler.auditedDamageVisualFeedbackForGameTest() == 10
                            && BloodthirstCurseHandler.auditedDamageSoundCuesForGameTest() == 0,
                    "Five tiers x melee/indirect nonlethal hits must keep ten heal visuals and emit zero pickup cues; visual="
                            + BloodthirstCurseHandler.auditedDamageVisualFeedbackForGameTest()
                            + ", sound=" + BloodthirstCurseHandler.auditedDamageSoundCuesForGameTest());
            // The counters are reset again after reading, so later tests in any batch do not
            // inherit these totals.
            BloodthirstBladeHandler.resetKillFeedbackAuditForGameTest();
            BloodthirstCurseHandler.resetDamageFeedbackAuditForGameTest();
            killer.m_146870_();
            damageAttacker.m_146870_();
            victims.forEach(Entity::m_146870_);
            arrows.forEach(Entity::m_146870_);
            helper.m_177412_();
        });
    }

    /**
     * Two entities share a UUID, but each death event must be settled on its own terms. Only the
     * event that stays uncanceled may add blood.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = CORE_BATCH, m_177042_ = 40)
    public static void distinctSameUuidDeathsSettleIndependently(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie killer = requireZombie(helper, level, "same-UUID death killer");
        BloodthirstBladeItem low = blade(ItemTier.LOW);
        ItemStack stack = new ItemStack(low);
        killer.m_8061_(EquipmentSlot.MAINHAND, stack);
        Zombie committed = requireZombie(helper, level, "committed same-UUID victim");
        Zombie canceled = requireZombie(helper, level, "canceled same-UUID victim");
        // Both victims are forced onto one UUID, so any settlement keyed by UUID alone would have
        // the later event overwrite the earlier one.
        UUID shared = UUID.fromString("00000000-0000-0000-0000-000000011583");
        committed.m_20084_(shared);
        canceled.m_20084_(shared);
        AttributeInstance committedMax = committed.m_21051_(Attributes.f_22276_);
        AttributeInstance canceledMax = canceled.m_21051_(Attributes.f_22276_);
        helper.m_246336_(committedMax != null && canceledMax != null,
                "Same-UUID death fixtures must expose max health");
        if (committedMax == null || canceledMax == null) {
            return;
        }
        // The different max health values (7 and 11) make the result show which event was
        // credited: 7 means only the committed one.
        committedMax.m_22100_(7.0D);
        canceledMax.m_22100_(11.0D);
        committed.m_21153_(0.0F);
        canceled.m_21153_(0.0F);

        LivingDeathEvent committedEvent = new LivingDeathEvent(committed,
                level.m_269111_().m_269333_(killer));
        LivingDeathEvent canceledEvent = new LivingDeathEvent(canceled,
                level.m_269111_().m_269333_(killer));
        // The handler is called directly, with no real damage, and the second event is canceled
        // only after its handler call. The expected 7 therefore requires settlement to check
        // cancellation at settlement time, not when the event arrives.
        BloodthirstBladeHandler.onLivingDeath(committedEvent);
        BloodthirstBladeHandler.onLivingDeath(canceledEvent);
        canceledEvent.setCanceled(true);
        helper.m_177306_(1L, () -> {
            helper.m_246336_(close(low.bloodValue(stack), 7D),
                    "A later canceled same-UUID event must not overwrite an earlier committed death");
            killer.m_146870_();
            committed.m_146870_();
            canceled.m_146870_();
            helper.m_177412_();
        });
    }

    /**
     * Calls the final-health arbitration directly with known blood, health and damage. The blade
     * pays blood to keep the holder at one health, and either the full cost is paid or nothing
     * changes.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = CORE_BATCH, m_177042_ = 40)
    public static void lethalArbitrationIsExactAndTransactional(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BloodthirstBladeItem high = blade(ItemTier.HIGH);
        // 50 blood, 10 health and 10 damage: the holder needs to keep 1 health, so 9 damage
        // remains, 10 − 9 = 1 blood is spent and 49 is left.
        Zombie exact = holder(helper, level, high, 50D, 10.0F, "exact lethal holder");
        BloodthirstBladeHandler.Arbitration exactResult =
                BloodthirstBladeHandler.arbitrateFinalHealthLoss(exact, 10.0F);
        helper.m_246336_(exactResult.prevented()
                        && close(exactResult.remainingDamage(), 9.0F)
                        && close(exactResult.bloodSpent(), 1D)
                        && close(high.bloodValue(exact.m_21205_()), 49D),
                "Exact lethal damage must spend one blood and leave one health");

        // 25 damage against 10 health: 9 damage may still land, so the blade pays 25 − 9 = 16 and
        // 25 − 16 = 9 blood remains.
        Zombie overkill = holder(helper, level, high, 25D, 10.0F, "overkill holder");
        BloodthirstBladeHandler.Arbitration overkillResult =
                BloodthirstBladeHandler.arbitrateFinalHealthLoss(overkill, 25.0F);
        helper.m_246336_(overkillResult.prevented()
                        && close(overkillResult.remainingDamage(), 9.0F)
                        && close(overkillResult.bloodSpent(), 16D)
                        && close(high.bloodValue(overkill.m_21205_()), 9D),
                "Overkill must spend only damage overflow beyond the one-health floor");

        // The same 25 damage needs 16 blood, but only 15 is there. The guard fails, all 25 damage
        // stays, and the bank is emptied rather than partly spent.
        Zombie insufficient = holder(helper, level, high, 15D, 10.0F, "insufficient holder");
        BloodthirstBladeHandler.Arbitration insufficientResult =
                BloodthirstBladeHandler.arbitrateFinalHealthLoss(insufficient, 25.0F);
        helper.m_246336_(!insufficientResult.prevented()
                        && close(insufficientResult.remainingDamage(), 25.0F)
                        && close(insufficientResult.bloodSpent(), 0D)
                        && close(high.bloodValue(insufficient.m_21205_()), 0D),
                "Insufficient blood must clear the bank without partially reducing lethal damage");

        // 9 damage against 10 health is not lethal, so no blood is touched and the 12 in the bank
        // stays.
        Zombie nonlethal = holder(helper, level, high, 12D, 10.0F, "nonlethal holder");
        BloodthirstBladeHandler.Arbitration nonlethalResult =
                BloodthirstBladeHandler.arbitrateFinalHealthLoss(nonlethal, 9.0F);
        helper.m_246336_(!nonlethalResult.prevented()
                        && close(nonlethalResult.remainingDamage(), 9.0F)
                        && close(high.bloodValue(nonlethal.m_21205_()), 12D),
                "Nonlethal damage must not touch the blood bank");

        // A NaN amount through arbitration and an infinite amount through the LivingDamage handler
        // must both end with zero damage and 12 blood. The infinite event must also be canceled.
        Zombie malformed = holder(helper, level, high, 12D, 10.0F, "non-finite damage holder");
        BloodthirstBladeHandler.Arbitration nanResult =
                BloodthirstBladeHandler.arbitrateFinalHealthLoss(malformed, Float.NaN);
        LivingDamageEvent infiniteEvent = new LivingDamageEvent(malformed,
                level.m_269111_().m_269425_(), Float.POSITIVE_INFINITY);
        FinalHealthDamageHandler.onLivingDamage(infiniteEvent);
        helper.m_246336_(!nanResult.prevented()
                        && close(nanResult.remainingDamage(), 0.0F)
                        && close(nanResult.bloodSpent(), 0D)
                        && infiniteEvent.isCanceled()
                        && close(infiniteEvent.getAmount(), 0.0F)
                        && close(high.bloodValue(malformed.m_21205_()), 12D),
                "NaN and infinite final damage must be canceled without touching health or blood");

        // Health 0.5 with 0.5 damage: raising health to 1 costs 0.5 and absorbing the hit costs
        // 0.5, so 10 − 1 = 9 blood remains and health ends at 1.
        Zombie subOne = holder(helper, level, high, 10D, 0.5F, "sub-one-health holder");
        LivingDamageEvent floorEvent = new LivingDamageEvent(subOne,
                level.m_269111_().m_269425_(), 0.5F);
        FinalHealthDamageHandler.onLivingDamage(floorEvent);
        helper.m_246336_(floorEvent.isCanceled()
                        && close(subOne.m_21223_(), 1.0F)
                        && close(high.bloodValue(subOne.m_21205_()), 9D),
                "A funded guard below one health must pay the heal-plus-overflow cost and end at one health");

        // None of these holders joined the level, so discarding them is the only teardown.
        exact.m_146870_();
        overkill.m_146870_();
        insufficient.m_146870_();
        nonlethal.m_146870_();
        malformed.m_146870_();
        subOne.m_146870_();
        helper.m_177412_();
    }

    /**
     * Dual-wield selection: a higher tier wins from either hand, an equal tier prefers the main
     * hand, and an empty stronger blade must not block a funded weaker one.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = CORE_BATCH, m_177042_ = 30)
    public static void dualWieldUsesHighestTierAndMainHandTieBreak(GameTestHelper helper) {
        Zombie holder = requireZombie(helper, helper.m_177100_(), "dual-wield holder");
        ItemStack lowMain = new ItemStack(blade(ItemTier.LOW));
        ItemStack immortalOff = new ItemStack(blade(ItemTier.IMMORTAL));
        holder.m_8061_(EquipmentSlot.MAINHAND, lowMain);
        holder.m_8061_(EquipmentSlot.OFFHAND, immortalOff);
        // LOW in the main hand and IMMORTAL in the off hand, so the strongest-blade lookup must
        // return the off-hand stack itself, checked by reference.
        BloodPathModifierHelper.HeldBlade strongest =
                BloodPathModifierHelper.strongestHeldBlade(holder);
        helper.m_246336_(strongest != null
                        && strongest.stack() == immortalOff
                        && strongest.item().tier() == ItemTier.IMMORTAL,
                "Offhand must win only when its blade tier is strictly higher");

        // The IMMORTAL blade is emptied and the LOW blade given 20. At 10 health and 25 damage,
        // the guard needs 16, so LOW pays and ends at 20 − 16 = 4.
        blade(ItemTier.LOW).setBloodValue(lowMain, 20D);
        blade(ItemTier.IMMORTAL).setBloodValue(immortalOff, 0D);
        holder.m_21153_(10.0F);
        BloodthirstBladeHandler.Arbitration fundedFallback =
                BloodthirstBladeHandler.arbitrateFinalHealthLoss(holder, 25.0F);
        helper.m_246336_(fundedFallback.prevented()
                        && close(blade(ItemTier.LOW).bloodValue(lowMain), 4D)
                        && close(blade(ItemTier.IMMORTAL).bloodValue(immortalOff), 0D),
                "An empty higher-tier blade must not hide a lower-tier bank that can fully pay");

        // Two separate HIGH stacks, checked by reference, show the main hand is chosen when the
        // tiers are equal.
        ItemStack highMain = new ItemStack(blade(ItemTier.HIGH));
        ItemStack highOff = new ItemStack(blade(ItemTier.HIGH));
        holder.m_8061_(EquipmentSlot.MAINHAND, highMain);
        holder.m_8061_(EquipmentSlot.OFFHAND, highOff);
        strongest = BloodPathModifierHelper.strongestHeldBlade(holder);
        helper.m_246336_(strongest != null && strongest.stack() == highMain,
                "Equal-tier dual wield must deterministically prefer the main hand");
        holder.m_146870_();
        helper.m_177412_();
    }

    /**
     * Bleeding: amplifier and duration per level, true damage per tick, hurt-cooldown handling,
     * refresh and ownership rules, tag immunity, tick period, and out-of-range amplifiers.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = CORE_BATCH, m_177042_ = 60)
    public static void bleedingLevelsRefreshHigherAndRespectImmunity(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Level N is stored as amplifier N − 1 for 100 ticks and deals exactly N damage per tick.
        // At level 3 that is amplifier 2, 100 ticks and 3 damage.
        for (int level5 = 1; level5 <= 5; level5++) {
            Zombie target = requireZombie(helper, level, "Bleeding level " + level5);
            AttributeInstance maxHealth = target.m_21051_(Attributes.f_22276_);
            helper.m_246336_(maxHealth != null, "Bleeding fixture must expose max health");
            if (maxHealth == null) {
                return;
            }
            maxHealth.m_22100_(100D);
            target.m_21153_(100.0F);
            // A null source entity is passed, so these checks need no owner.
            helper.m_246336_(BleedingHelper.apply(target, null, level5),
                    "Bleeding " + level5 + " must apply to a blood-bearing target");
            MobEffectInstance instance = target.m_21124_(ModEffects.BLEEDING.get());
            helper.m_246336_(instance != null && instance.m_19564_() == level5 - 1
                            && instance.m_19557_() == 100,
                    "Bleeding " + level5 + " must store the exact amplifier and duration");
            // The field is zeroed before each tick so that no earlier cooldown can change the
            // measured loss.
            target.f_19802_ = 0;
            float before = target.m_21223_();
            ModEffects.BLEEDING.get().m_6742_(target, level5 - 1);
            float expectedTrueDamage = level5;
            helper.m_246336_(close(before - target.m_21223_(), expectedTrueDamage),
                    "Bleeding " + level5 + " must deal exactly " + expectedTrueDamage
                            + " caster-scaled true damage per second with no ordinary component");
            target.m_146870_();
        }

        // The cooldown fixture checks that a Bleeding tick neither adds nor removes the target's
        // existing hurt window.
        Zombie cooldownTarget = requireZombie(helper, level, "Bleeding cooldown target");
        AttributeInstance cooldownMax = cooldownTarget.m_21051_(Attributes.f_22276_);
        helper.m_246336_(cooldownMax != null,
                "Bleeding cooldown fixture must expose max health");
        if (cooldownMax == null) {
            return;
        }
        cooldownMax.m_22100_(100D);
        cooldownTarget.m_21153_(100.0F);
        cooldownTarget.f_19802_ = 0;
        // The seeding hit of 7 leaves 93 health and a cooldown above 10, which puts the target
        // inside the vanilla hurt window.
        boolean seededCooldown = cooldownTarget.m_6469_(cooldownTarget.m_269291_().m_269264_(), 7.0F);
        int preExistingCooldown = cooldownTarget.f_19802_;
        helper.m_246336_(seededCooldown && close(cooldownTarget.m_21223_(), 93.0F)
                        && preExistingCooldown > 10,
                "Cooldown fixture must begin with a seven-damage vanilla hurt window");
        // Amplifier 1 is Bleeding II, so 2 true damage takes 93 to 91, and the cooldown field must
        // still hold its seeded value.
        ModEffects.BLEEDING.get().m_6742_(cooldownTarget, 1);
        helper.m_246336_(close(cooldownTarget.m_21223_(), 91.0F)
                        && cooldownTarget.f_19802_ == preExistingCooldown,
                "The single true-damage Bleeding hit must restore the exact pre-existing cooldown state");
        float beforeDifferentialHit = cooldownTarget.m_21223_();
        // A 9-damage hit inside the old 7-damage window only applies the 9 − 7 = 2 difference.
        // That only works if the remembered last-hurt amount is still 7 after the Bleeding tick.
        boolean differentialHit = cooldownTarget.m_6469_(cooldownTarget.m_269291_().m_269264_(), 9.0F);
        helper.m_246336_(differentialHit
                        && close(beforeDifferentialHit - cooldownTarget.m_21223_(), 2.0F),
                "Bleeding must restore vanilla lastHurt so the old seven-damage window still resolves nine as two");

        cooldownTarget.f_19802_ = 0;
        cooldownTarget.f_20916_ = 0;
        ModEffects.BLEEDING.get().m_6742_(cooldownTarget, 0);
        float beforeImmediateHit = cooldownTarget.m_21223_();
        boolean immediateHit = cooldownTarget.m_6469_(cooldownTarget.m_269291_().m_269264_(), 3.0F);
        helper.m_246336_(immediateHit && close(beforeImmediateHit - cooldownTarget.m_21223_(), 3.0F),
                "A Bleeding tick must not grant fresh i-frames that block an immediate attack");

        // This target is not added to the level; the refresh checks only read its effect instance.
        Zombie refreshed = requireZombie(helper, level, "Bleeding refresh target");
        helper.m_246336_(BleedingHelper.apply(refreshed, null, 5),
                "Initial Bleeding V application must commit");
        refreshed.m_21195_(ModEffects.BLEEDING.get());
        // The Bleeding V instance is replaced with one at 21 ticks so that a refresh is visible
        // when the duration returns to 100.
        refreshed.m_7292_(new MobEffectInstance(ModEffects.BLEEDING.get(), 21, 4));
        helper.m_246336_(BleedingHelper.apply(refreshed, null, 2),
                "Lower-level reapplication must still refresh duration");
        MobEffectInstance refreshedInstance = refreshed.m_21124_(ModEffects.BLEEDING.get());
        helper.m_246336_(refreshedInstance != null && refreshedInstance.m_19564_() == 4
                        && refreshedInstance.m_19557_() == 100,
                "Reapplication must refresh to five seconds while preserving the higher level");

        Zombie highOwner = requireZombie(helper, level, "Bleeding V owner");
        Zombie lowOwner = requireZombie(helper, level, "Bleeding I owner");
        Zombie ownershipTarget = requireZombie(helper, level, "Bleeding ownership target");
        helper.m_246336_(level.m_7967_(highOwner) && level.m_7967_(lowOwner)
                        && level.m_7967_(ownershipTarget),
                "Bleeding ownership fixtures must join the authoritative level");
        helper.m_246336_(BleedingHelper.apply(ownershipTarget, highOwner, 5)
                        && BleedingHelper.apply(ownershipTarget, lowOwner, 1)
                        && BleedingHelper.resolveOwner(ownershipTarget) == highOwner,
                "A lower-level refresh must not steal ownership of a stronger Bleeding effect");
        // A second level V application, from the other zombie, moves ownership to that latest
        // attacker.
        helper.m_246336_(BleedingHelper.apply(ownershipTarget, lowOwner, 5)
                        && BleedingHelper.resolveOwner(ownershipTarget) == lowOwner,
                "An equal-level refresh may transfer ownership to the latest attacker");

        // Armor stands must count as immune, must be refused, and must carry no effect afterwards.
        ArmorStand armorStand = new ArmorStand(level, 0D, 0D, 0D);
        helper.m_246336_(BleedingHelper.isBleedingImmune(armorStand)
                        && !BleedingHelper.apply(armorStand, null, 5)
                        && !armorStand.m_21023_(ModEffects.BLEEDING.get()),
                "The data-driven bleeding_immune tag must reject armor stands");

        // Durations 100 and 20 tick and 19 does not, at amplifiers 0 and 4 alike, which fits a
        // fixed 20-tick period not scaled by level.
        helper.m_246336_(ModEffects.BLEEDING.get().m_6584_(100, 0)
                        && ModEffects.BLEEDING.get().m_6584_(20, 4)
                        && !ModEffects.BLEEDING.get().m_6584_(19, 4),
                "Bleeding must tick once per second at every amplifier");

        Zombie malformedAmplifier = requireZombie(helper, level, "malformed Bleeding amplifier target");
        AttributeInstance malformedMax = malformedAmplifier.m_21051_(Attributes.f_22276_);
        helper.m_246336_(malformedMax != null, "Malformed-amplifier fixture must expose max health");
        if (malformedMax == null) {
            return;
        }
        malformedMax.m_22100_(500D);
        malformedAmplifier.m_21153_(500.0F);
        // Amplifier 99 means level 100, so one tick deals 100 true damage and 500 health becomes
        // 400.
        ModEffects.BLEEDING.get().m_6742_(malformedAmplifier, 99);
        helper.m_246336_(close(malformedAmplifier.m_21223_(), 400.0F),
                "Externally injected Bleeding 100 must use the general N true-damage formula");
        malformedAmplifier.m_7292_(new MobEffectInstance(ModEffects.BLEEDING.get(), 40, 99));
        helper.m_246336_(BleedingHelper.apply(malformedAmplifier, null, 1),
                "A normal refresh must replace an externally injected Bleeding effect");
        MobEffectInstance sanitized = malformedAmplifier.m_21124_(ModEffects.BLEEDING.get());
        helper.m_246336_(sanitized != null && sanitized.m_19564_() == 99
                        && sanitized.m_19557_() == 100,
                "Reapplication must preserve a supported high-level Bleeding amplifier");

        refreshed.m_146870_();
        cooldownTarget.m_146870_();
        highOwner.m_146870_();
        lowOwner.m_146870_();
        ownershipTarget.m_146870_();
        malformedAmplifier.m_146870_();
        armorStand.m_146870_();
        helper.m_177412_();
    }

    /**
     * Checks that the Sword Aura stores its blade level (1–5 crimson, 0 ordinary), clamps high
     * values, and saves and loads the level and damage multiplier through NBT.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = CORE_BATCH, m_177042_ = 40)
    public static void swordAuraBloodTierSyncsAndRoundTrips(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie owner = requireZombie(helper, level, "Sword aura owner");
        SwordAuraEntity aura = new SwordAuraEntity(level, owner,
                Vec3.m_82512_(helper.m_177449_(new BlockPos(4, 4, 4))),
                new Vec3(1D, 0D, 0D), QiElement.PURE);
        // Every level from 1 to 5 must read back unchanged and mark the aura as a blood aura.
        for (int tier = 1; tier <= 5; tier++) {
            aura.setBloodBladeLevel(tier);
            helper.m_246336_(aura.bloodBladeLevel() == tier && aura.isBloodBladeAura(),
                    "Sword Aura synced data must preserve Bloodthirst Blade level " + tier);
        }
        // 99 is out of range and must read back as 5, not 99 and not 0.
        aura.setBloodBladeLevel(99);
        helper.m_246336_(aura.bloodBladeLevel() == 5,
                "Malformed high Sword Aura blade levels must clamp to V");

        aura.setBloodBladeLevel(4);
        aura.setDamageMultiplier(1.75F);
        // The aura is saved to a tag and loaded into a new aura created from the registered type,
        // so the level 4 and multiplier 1.75 come only from NBT.
        CompoundTag snapshot = aura.m_20240_(new CompoundTag());
        SwordAuraEntity restored = new SwordAuraEntity(ModEntities.SWORD_AURA.get(), level);
        restored.m_20258_(snapshot);
        helper.m_246336_(restored.bloodBladeLevel() == 4 && restored.isBloodBladeAura()
                        && close(restored.getDamageMultiplier(), 1.75F),
                "Sword Aura NBT round-trip must preserve crimson tier and damage snapshot");
        // 0 is the ordinary-aura value, so isBloodBladeAura must be false after it is set.
        aura.setBloodBladeLevel(0);
        helper.m_246336_(aura.bloodBladeLevel() == 0 && !aura.isBloodBladeAura(),
                "Ordinary Sword Aura must retain the explicit non-blood sentinel");
        owner.m_146870_();
        aura.m_146870_();
        restored.m_146870_();
        helper.m_177412_();
    }

    /**
     * An end-to-end collision: a level 5 crimson aura is ticked by hand until it hits a target,
     * and the target must take damage and end up with Bleeding V.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = CORE_BATCH, m_177042_ = 60)
    public static void bloodBladeSwordAuraHitAppliesMatchingBleeding(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie owner = requireZombie(helper, level, "Blood Sword Aura owner");
        Zombie target = requireZombie(helper, level, "Blood Sword Aura target");
        AttributeInstance targetMaxHealth = target.m_21051_(Attributes.f_22276_);
        helper.m_246336_(targetMaxHealth != null,
                "Blood Sword Aura target must expose max health");
        if (targetMaxHealth == null) {
            return;
        }
        // 500 health keeps the target alive through the aura hit, so its health and effect can
        // still be read afterwards.
        targetMaxHealth.m_22100_(500D);
        target.m_21153_(500.0F);
        BlockPos ownerPos = helper.m_177449_(new BlockPos(2, 3, 4));
        BlockPos targetPos = helper.m_177449_(new BlockPos(7, 3, 4));
        // Owner and target stand 5 blocks apart on the same x-aligned row, so an aura moving in +x
        // from the owner's position reaches the target.
        owner.m_7678_(ownerPos.m_123341_() + 0.5D, ownerPos.m_123342_(), ownerPos.m_123343_() + 0.5D,
                0.0F, 0.0F);
        target.m_7678_(targetPos.m_123341_() + 0.5D, targetPos.m_123342_(), targetPos.m_123343_() + 0.5D,
                0.0F, 0.0F);
        helper.m_246336_(level.m_7967_(owner) && level.m_7967_(target),
                "Blood Sword Aura fixtures must join the authoritative level");

        // The aura starts one block above the owner's feet, at roughly body height, on the path
        // towards the target.
        Vec3 origin = new Vec3(owner.m_20185_(), owner.m_20186_() + 1.0D, owner.m_20189_());
        SwordAuraEntity aura = new SwordAuraEntity(level, owner, origin,
                new Vec3(1D, 0D, 0D), QiElement.PURE);
        aura.setBloodBladeLevel(5);
        helper.m_246336_(level.m_7967_(aura), "Blood Sword Aura must join the authoritative level");
        try {
            // At most 8 manual ticks, stopping once the aura is removed, which the check below
            // takes as the sign that it collided.
            for (int tick = 0; tick < 8 && !aura.m_213877_(); tick++) {
                aura.m_8119_();
            }
            MobEffectInstance bleeding = target.m_21124_(ModEffects.BLEEDING.get());
            helper.m_246336_(aura.m_213877_() && target.m_21223_() < 500.0F
                            && bleeding != null && bleeding.m_19564_() == 4
                            && bleeding.m_19557_() == 100,
                    "A real tier-V crimson Sword Aura collision must deal damage then apply Bleeding V");
            helper.m_177412_();
        } finally {
            if (!aura.m_213877_()) {
                aura.m_146870_();
            }
            owner.m_146870_();
            target.m_146870_();
        }
    }

    /**
     * Checks that Blood Path appears inline on an existing tooltip line for all three Blood Path
     * spells and on the spell book, and never as a separate row.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = CORE_BATCH, m_177042_ = 40)
    public static void formalPathsAndTooltipsStayInline(GameTestHelper helper) {
        helper.m_246336_(Spell.TAISHANG_LIFE_BALANCE.hasPath(SpellPath.BLOOD_PATH)
                        && Spell.BLOODTHIRST_CURSE.hasPath(SpellPath.BLOOD_PATH)
                        && Spell.BLOOD_FLAME_RAIMENT.hasPath(SpellPath.BLOOD_PATH),
                "All three approved BLOOD-01 spells must expose the formal Blood Path");
        // For spell tooltips, the tag must be on the second line (index 1), and on exactly one
        // line.
        assertSpellTooltipPathInline(helper, Spell.TAISHANG_LIFE_BALANCE);
        assertSpellTooltipPathInline(helper, Spell.BLOODTHIRST_CURSE);
        assertSpellTooltipPathInline(helper, Spell.BLOOD_FLAME_RAIMENT);

        // The book's registered item must be a SpellBookItem. If it is not, the check above fails
        // and the block below is skipped.
        Item bookItem = ModItems.spellBookItem(Spell.TAISHANG_LIFE_BALANCE);
        helper.m_246336_(bookItem instanceof SpellBookItem,
                "Taishang Life Balance must expose its registered spell book");
        if (bookItem instanceof SpellBookItem spellBook) {
            List<Component> bookTooltip = new ArrayList<>();
            ItemStack bookStack = new ItemStack(spellBook);
            spellBook.m_7373_(bookStack, helper.m_177100_(), bookTooltip,
                    TooltipFlag.Default.f_256752_);
            // For the book, the tag must be on the first line and must appear only once in the
            // whole tooltip.
            helper.m_246336_(!bookTooltip.isEmpty()
                            && referencesBloodPath(bookTooltip.get(0))
                            && countPathLines(bookTooltip) == 1,
                    "Spell-book Blood Path must be inline on its position line, never a separate tag row");
            helper.m_177412_();
            return;
        }
    }

    /**
     * Checks that a successful Mirror Water Clone swap cancels lethal damage before the blade's
     * bank is touched. Once the one-shot mirror is used up, the next lethal hit falls through to
     * the blade guard.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "mirrorWaterCloneRulingBatch", m_177047_ = 2L, m_177042_ = 50)
    public static void mirrorSwapPreemptsBloodthirstBladeSpend(GameTestHelper helper) {
        // Leftover fixture entities are purged first, because this batch shares mirror state
        // across tests.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer owner = MirrorWaterCloneGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011581", "BloodMirrorOwner", new BlockPos(5, 3, 5), 0.0F);
        MirrorWaterCloneGameTestFixtures.preparePlayer(helper, owner, 0L);
        Zombie attacker = MirrorWaterCloneGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 5),
                "Blood Mirror attacker");
        BloodthirstBladeItem blade = blade(ItemTier.HIGH);
        ItemStack stack = new ItemStack(blade);
        // 100 blood in a HIGH blade is enough that the second 100-damage hit can be paid after
        // mitigation.
        blade.setBloodValue(stack, 100D);
        owner.m_8061_(EquipmentSlot.MAINHAND, stack);
        // The cast must succeed and produce a clone before the damage checks make sense. The clone
        // reference is kept for the release-reason check and for cleanup.
        MirrorWaterCloneHandler.CastResult cast = MirrorWaterCloneHandler.cast(owner);
        MirrorWaterCloneEntity clone = cast.effect();
        try {
            helper.m_246336_(cast.success() && clone != null,
                    "Mirror fixture must commit before testing the final blade ruling");
            // The first lethal spell hit must leave the owner alive at full health with 100 blood,
            // and the clone's release reason must be TRIGGERED. The failure message includes the
            // raw values to help diagnosis.
            boolean accepted = owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 100.0F);
            helper.m_246336_(owner.m_6084_()
                            && close(owner.m_21223_(), owner.m_21233_())
                            && close(blade.bloodValue(stack), 100D)
                            && clone != null
                            && clone.releaseReason() == MirrorWaterCloneEntity.ReleaseReason.TRIGGERED,
                    "A successful Mirror Water Clone swap must cancel before the blade bank is touched; accepted="
                            + accepted + ", health=" + owner.m_21223_()
                            + ", blood=" + blade.bloodValue(stack)
                            + ", release=" + (clone == null ? "null" : clone.releaseReason())
                            + ", current=" + (MirrorWaterCloneHandler.activeEffect(owner) == clone));

            // The field is cleared so that the second hit is not absorbed by the first hit's
            // cooldown.
            owner.f_19802_ = 0;
            double bloodBeforeSecond = blade.bloodValue(stack);
            // With the mirror used up, the same hit must leave exactly 1 health and lower the
            // bank. The spend only has to be positive because armour mitigation sets the exact
            // overflow.
            boolean secondAccepted = owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 100.0F);
            double bloodAfterSecond = blade.bloodValue(stack);
            helper.m_246336_(secondAccepted
                            && owner.m_6084_()
                            && close(owner.m_21223_(), 1.0F)
                            && bloodAfterSecond >= 0D
                            && bloodAfterSecond < bloodBeforeSecond,
                    "After the one-shot mirror is consumed, the next lethal hit must reach the blade and spend the positive post-mitigation overflow; accepted="
                            + secondAccepted + ", health=" + owner.m_21223_()
                            + ", before=" + bloodBeforeSecond + ", after=" + bloodAfterSecond);
            helper.m_177412_();
        } finally {
            // Resets mirror state for this owner, then quarantines the fake player, so the clone
            // and owner cannot affect later tests in the batch.
            MirrorWaterCloneHandler.resetOwnerForGameTest(owner);
            GameTestEntityIsolationHooks.quarantineFakePlayer(level, owner);
            attacker.m_146870_();
            if (clone != null && !clone.m_213877_()) {
                clone.m_146870_();
            }
        }
    }

    /**
     * Registered blades in tier order, LOW through the demon blade. Index i must match ItemTier
     * ordinal i, which the first test asserts.
     */
    private static List<BloodthirstBladeItem> blades() {
        return List.of(
                (BloodthirstBladeItem) ModItems.BLOODTHIRST_BLADE_LOW.get(),
                (BloodthirstBladeItem) ModItems.BLOODTHIRST_BLADE_MID.get(),
                (BloodthirstBladeItem) ModItems.BLOODTHIRST_BLADE_HIGH.get(),
                (BloodthirstBladeItem) ModItems.BLOODTHIRST_BLADE_SUPREME.get(),
                (BloodthirstBladeItem) ModItems.BLOODTHIRST_DEMON_BLADE.get());
    }

    /**
     * Looks up the blade by ordinal in blades(), so it depends on ItemTier order matching that
     * list.
     */
    private static BloodthirstBladeItem blade(ItemTier tier) {
        return blades().get(tier.ordinal());
    }

    /**
     * Creates a zombie without adding it to the level. If creation returns null, the test is
     * failed with the label and an exception stops the test method.
     */
    private static Zombie requireZombie(GameTestHelper helper, ServerLevel level, String label) {
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        if (zombie == null) {
            helper.m_177284_("Could not create " + label);
            throw new IllegalStateException("Could not create " + label);
        }
        return zombie;
    }

    /**
     * Builds a zombie holding a blade with a preset bank and health in the main hand. The zombie
     * is not added to the level, so arbitration can be called on it directly.
     */
    private static Zombie holder(GameTestHelper helper, ServerLevel level, BloodthirstBladeItem blade,
            double blood, float health, String label) {
        Zombie zombie = requireZombie(helper, level, label);
        ItemStack stack = new ItemStack(blade);
        blade.setBloodValue(stack, blood);
        zombie.m_8061_(EquipmentSlot.MAINHAND, stack);
        zombie.m_21153_(health);
        return zombie;
    }

    /**
     * Writes the bad value under the raw "BloodValue" key, bypassing setBloodValue. Reading the
     * bank must return the sanitized value and also store it back, so the tag afterwards holds the
     * expected number.
     */
    private static void assertMalformedBloodRepair(GameTestHelper helper, BloodthirstBladeItem blade,
            ItemStack stack, double malformed, double expected, String label) {
        stack.m_41784_().m_128347_("BloodValue", malformed);
        double repaired = blade.bloodValue(stack);
        helper.m_246336_(close(repaired, expected)
                        && close(stack.m_41784_().m_128459_("BloodValue"), expected),
                "Blood NBT repair must sanitize " + label + " values to " + expected);
    }

    /**
     * Spell tooltips are built with the flag set to false, and the tag must sit on the second line
     * and appear on exactly one line.
     */
    private static void assertSpellTooltipPathInline(GameTestHelper helper, Spell spell) {
        List<Component> tooltip = spell.tooltipLines(false);
        helper.m_246336_(tooltip.size() >= 2 && referencesBloodPath(tooltip.get(1))
                        && countPathLines(tooltip) == 1,
                spell.id() + " must render Blood Path inline on its position line only");
    }

    /**
     * Counts every line that carries the tag. A result above 1 means the tag was also rendered as
     * its own row.
     */
    private static int countPathLines(List<Component> lines) {
        int count = 0;
        for (Component line : lines) {
            if (referencesBloodPath(line)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A null line never counts. Otherwise a line matches when its string form contains the Blood
     * Path translation key.
     */
    private static boolean referencesBloodPath(Component line) {
        return line != null && line.toString().contains(BLOOD_PATH_TRANSLATION_KEY);
    }

    /**
     * Two doubles count as equal when they differ by no more than 1e-9.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= DOUBLE_EPSILON;
    }

    /**
     * Float version, allowing 1e-4 of difference for health and damage values that are handled as
     * floats.
     */
    private static boolean close(float actual, float expected) {
        return Math.abs(actual - expected) <= FLOAT_EPSILON;
    }
}
