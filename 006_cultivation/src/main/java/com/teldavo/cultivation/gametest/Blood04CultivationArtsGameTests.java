/*
 * GameTest suite that checks the Blood Path arts, physiques and the damage guard chain against
 * exact numbers on fake players, husks and cultivator NPCs. Each test prepares the level through
 * FrostMirrorArmorGameTestSupport and creates players with fixed UUIDs through player(). It then
 * sets up their CultivationData with techniques, physiques, Qi or blade blood, calls handler
 * methods or fires Forge events directly, and compares the results with close(). Entities a test
 * spawns are discarded, and the players it made are cleaned up, in finally or catch blocks whether
 * it passes or fails. Checks that read attributes call tickAttributes() after a technique or
 * physique change, so maximum health is recalculated first.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.BloodCultivationArtHandler;
import com.teldavo.cultivation.event.BloodDemonBladeArtHandler;
import com.teldavo.cultivation.event.BloodShadowDashHandler;
import com.teldavo.cultivation.event.BloodSpikeHandler;
import com.teldavo.cultivation.event.FinalHealthDamageHandler;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.LifeBalanceHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.TechniqueEffectHandler;
import com.teldavo.cultivation.item.TechniqueBookItem;
import com.teldavo.cultivation.item.weapon.BloodthirstBladeItem;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the static test methods under the mod namespace; with prefixing turned off, each test
 * names its structure template, sect_cleanup_empty, explicitly in its annotation.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Blood04CultivationArtsGameTests {
    /**
     * Batch name used by every test in this class, so they all run in the same batch.
     */
    public static final String BATCH = "blood04CultivationArtsBatch";
    /**
     * Absolute tolerance for close(): float results such as 14.4 may land a few thousandths off
     * and still pass, while an error of 0.1 or more still fails.
     */
    private static final float EPS = 0.05F;

    private Blood04CultivationArtsGameTests() {
    }

    /**
     * Checks that the five Blood Path arts register at ascending tiers with books carrying the
     * shared detail block. It then checks that the Blood Path modifier sums and clamps its
     * bonuses, that Blood Ignition halves blood costs and their safety gates, and that Life
     * Balance charges half while keeping its potency.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 70)
    public static void registrationModifierCapAndEveryBloodCostAreExact(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = player(helper, level, "116101", "Blood04Modifiers", 4);
        // The player starts with 5,000 as the long amount, the Body Integration realm, and the
        // four blood spells passed here.
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 5000L,
                Realm.BODY_INTEGRATION, Spell.BLOOD_SPIKE, Spell.BLOOD_SHADOW_DASH,
                Spell.BLOOD_DEMON_BLADE_ART, Spell.TAISHANG_LIFE_BALANCE);
        // Paired index by index with tiers below, so arts[i] must report tiers[i]; reordering
        // either array breaks the registration check.
        Technique[] arts = {Technique.BLOOD_CLOT_ART, Technique.EVERGREEN_BLOOD_ART,
                Technique.BLOOD_IGNITION_ART, Technique.ASURA_BLOOD_CODEX,
                Technique.BLOODTHIRST_DEMON_ART};
        ItemTier[] tiers = {ItemTier.LOW, ItemTier.MID, ItemTier.HIGH,
                ItemTier.SUPREME, ItemTier.IMMORTAL};
        try {
            for (int i = 0; i < arts.length; i++) {
                Technique art = arts[i];
                Item book = ModItems.techniqueBookItem(art);
                helper.m_246336_(art.tier() == tiers[i] && art.isBloodPathTechnique()
                                && book instanceof TechniqueBookItem,
                        art.id() + " must register at its approved tier with a technique book");
                // The book's own hover text must be two extra lines plus exactly the shared body
                // counted by TooltipUtils, and no realm-requirement line; that line is detected by
                // its translation key in the component's string form.
                List<Component> tooltip = new ArrayList<>();
                ((TechniqueBookItem) book).m_7373_(new ItemStack(book), level, tooltip,
                        TooltipFlag.Default.f_256752_);
                int bodyLines = TooltipUtils.bloodTechniqueDetailLineCount(art);
                helper.m_246336_(tooltip.size() == 2 + bodyLines && tooltip.stream().noneMatch(component ->
                                component.toString().contains("tooltip.teldavo_cultivation.learning.realm_requirement")),
                        art.id() + " book tooltip must keep BLOOD-05 details without a realm-floor line "
                                + "(lines=" + tooltip.size()
                        + ", expected " + (2 + bodyLines) + ")");
                // Builds the shared body on its own: index 0 holds the description and 1 the
                // detail, followed by the art's extra lines. So the numbers line sits at 2 + extra
                // and the highest-tier rule at 3 + extra; with extra = 0 those are indexes 2 and
                // 3.
                List<Component> sharedBody = new ArrayList<>();
                TooltipUtils.appendBloodTechniqueDetails(sharedBody, art);
                int extra = art.bloodTechniqueExtraDetailCount();
                helper.m_246336_(sharedBody.size() == bodyLines
                                && sharedBody.get(0).getString().contains(art.description().getString())
                                && sharedBody.get(1).getString().contains(art.bloodTechniqueDetail().getString())
                                && sharedBody.get(2 + extra).getString()
                                .contains(art.bloodTechniqueNumbers().getString())
                                && sharedBody.get(3 + extra).toString()
                                .contains("blood_technique.highest_tier_rule"),
                        art.id() + " shared screen/book body must keep summary, detail, numbers and the "
                                + "highest-tier rule (lines=" + sharedBody.size() + ")");
            }
            // Stacking example: Demon Art equipped, Mortal Body physique, five Intent layers with
            // a game time 400 ticks (twenty seconds) ahead, and the demon blade in the main hand.
            equip(data, Technique.BLOODTHIRST_DEMON_ART);
            data.setPhysique(Physique.MORTAL_BODY);
            data.setBloodKillIntentState(5, level.m_46467_() + 400L);
            BloodthirstBladeItem blade = (BloodthirstBladeItem) ModItems.BLOODTHIRST_DEMON_BLADE.get();
            ItemStack stack = new ItemStack(blade);
            player.m_8061_(EquipmentSlot.MAINHAND, stack);
            // Expected sums: blade 50 + Demon Art 20 + five layers 20 = 90% damage, while the Qi
            // reduction is only 50 + 20 = 70%, so Intent must not enter the Qi figure.
            BloodPathModifierHelper.Modifier example = BloodPathModifierHelper.resolve(player);
            helper.m_246336_(example.damageBonusPct() == 90 && example.qiCostReductionPct() == 70,
                    "Immortal blade 50 + Demon Art 20 + five Intent layers 20 must be +90 damage; Qi is 50+20");
            // Blood Fiend Body adds 20 more Qi reduction, giving 50 + 20 + 20 = 90, which must
            // clamp to 80 and leave a Blood Spike Qi multiplier of 1 - 0.80 = 0.20.
            data.setPhysique(Physique.BLOOD_FIEND_BODY);
            BloodPathModifierHelper.Modifier capped = BloodPathModifierHelper.resolve(player);
            helper.m_246336_(capped.qiCostReductionPct() == 80
                            && close(BloodPathModifierHelper.qiCostMultiplier(player, Spell.BLOOD_SPIKE), 0.20D),
                    "Blade 50 + Demon Art 20 + Blood Fiend 20 must clamp at -80% and pay 20%");

            // Switches to Ignition with an empty main hand so only the art affects costs. Spike 2,
            // Dash 4 and Demon Blade 6 health halve to 1, 2 and 3, and each minimum-health gate is
            // twice the halved cost and must be exceeded strictly.
            equip(data, Technique.BLOOD_IGNITION_ART);
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            helper.m_246336_(close(BloodSpikeHandler.healthCost(player), 1.0D)
                            && close(BloodSpikeHandler.minimumHealthExclusive(player), 2.0D)
                            && close(BloodShadowDashHandler.healthCost(player), 2.0D)
                            && close(BloodShadowDashHandler.minimumHealthExclusive(player), 4.0D)
                            && close(BloodDemonBladeArtHandler.healthCost(player), 3.0D)
                            && close(BloodDemonBladeArtHandler.minimumHealthExclusive(player), 6.0D),
                    "Ignition must halve 2/4/6 blood costs and their strict 2x safety gates");
            // From 40 health, a 10-point drain with factor 1.0 under Ignition pays 5 and leaves
            // 35, while the returned potency stays at the unhalved 10.
            player.m_21153_(40.0F);
            LifeBalanceHandler.LifePayment life = LifeBalanceHandler.drainCasterLifeForGameTest(player, 10.0F, 1.0F);
            helper.m_246336_(close(life.actualPaid(), 5.0D) && close(life.potency(), 10.0D)
                            && close(player.m_21223_(), 35.0D),
                    "Life Balance must pay half health while retaining its original ten-point potency");
            // Marks the test passed; it is reached only when no assertion above threw.
            helper.m_177412_();
        } finally {
            // Runs on failure as well, so a thrown assertion does not leave the fake player behind
            // in the shared batch.
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * Checks Blood Clot Art in two phases: right after a recorded hit, Bleeding is halved and
     * healing is unchanged, and once five seconds have passed, healing doubles.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 150)
    public static void bloodClotHalvesBleedingAndDoublesHealingAtFiveSeconds(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = player(helper, level, "116102", "Blood04Clot", 4);
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 0L);
        equip(data, Technique.BLOOD_CLOT_ART);
        try {
            // Records 4 final damage on the player; the five-second healing window in this test is
            // measured from this hit.
            BloodCultivationArtHandler.recordIncomingFinalDamage(player, 4.0F);
            LivingHealEvent immediate = new LivingHealEvent(player, 5.0F);
            BloodCultivationArtHandler.onHealing(immediate);
            helper.m_246336_(close(BloodCultivationArtHandler.bleedingDamageMultiplier(player), 0.5D)
                            && close(immediate.getAmount(), 5.0F),
                    "Clot Art must halve Bleeding but not double healing before five seconds");
        } catch (RuntimeException | Error e) {
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
            throw e;
        }
        // Waits 101 ticks, one past the 100 ticks of five seconds at twenty ticks per second, then
        // expects a 5-point heal to become 10.
        helper.m_177306_(101L, () -> {
            try {
                LivingHealEvent rested = new LivingHealEvent(player, 5.0F);
                BloodCultivationArtHandler.onHealing(rested);
                helper.m_246336_(close(rested.getAmount(), 10.0F), "At the five-second boundary, "
                        + "Clot Art healing must double exactly");
                helper.m_177412_();
            } finally {
                FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
            }
        });
    }

    /**
     * Checks Evergreen's max health and damage bonuses and its kill heal, then Blood Ignition's
     * melee, spell and status-effect behaviour on both sides of its health thresholds.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void evergreenAndIgnitionPassivesUseExactBoundaries(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer evergreen = player(helper, level, "116103", "Blood04Evergreen", 4);
        ServerPlayer ignition = player(helper, level, "116104", "Blood04Ignition", 8);
        Zombie victim = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, new BlockPos(12, 3, 4),
                "Blood04 evergreen victim");
        Zombie target = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, new BlockPos(15, 3, 4),
                "Blood04 ignition target");
        CultivationData evergreenData = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, evergreen, 0L);
        CultivationData ignitionData = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, ignition, 0L);
        try {
            equip(evergreenData, Technique.EVERGREEN_BLOOD_ART);
            // Refreshes attributes so the +10% max health is applied; the check expects 44, which
            // is 40 x 1.1.
            tickAttributes(evergreen);
            helper.m_246336_(close(evergreen.m_21233_(), 44.0D)
                            && BloodPathModifierHelper.resolve(evergreen).damageBonusPct() == 5,
                    "Evergreen must grant +10% max HP and +5% Blood Path damage");
            // Kill heal trace: 10% of the modified 44 max health is 4.4, so 10 health becomes
            // 14.4. The victim is put at zero health before the reward is granted, as after a real
            // death.
            evergreen.m_21153_(10.0F);
            victim.m_21153_(0.0F);
            BloodCultivationArtHandler.rewardCommittedDeath(evergreen, victim);
            helper.m_246336_(close(evergreen.m_21223_(), 14.4F),
                    "Evergreen committed kill must heal 10% of its modified max HP");

            equip(ignitionData, Technique.BLOOD_IGNITION_ART);
            // Each pair gives the Ignition player's health and the damage a 10-point player attack
            // must deal. At 20 there is no bonus (10); at 19.9 and at 8.0 the bonus is +15%
            // (11.5); at 7.9 it is +30% (13.0). So both thresholds are exclusive.
            float[] health = {20.0F, 19.9F, 8.0F, 7.9F};
            float[] expected = {10.0F, 11.5F, 11.5F, 13.0F};
            for (int i = 0; i < health.length; i++) {
                ignition.m_21153_(health[i]);
                // Resets the target's health and invulnerability timer each round, so every hit
                // lands in full and is measured from 40.
                target.m_21153_(40.0F);
                target.f_19802_ = 0;
                target.m_6469_(level.m_269111_().m_269075_(ignition), 10.0F);
                helper.m_246336_(close(40.0F - target.m_21223_(), expected[i]),
                        "Ignition melee threshold index " + i + " must be exact");
            }
            // At 7.9 health the critical band must also multiply offensive spells such as Fireball
            // by 1.3, while the low-health multiplier for Healing Touch stays 1.0.
            ignition.m_21153_(7.9F);
            helper.m_246336_(close(SpellScalingHelper.damageMultiplier(ignition, Spell.FIREBALL), 1.3D)
                            && close(BloodCultivationArtHandler.lowHealthSpellOffenseMultiplier(ignition,
                            Spell.HEALING_TOUCH), 1.0D),
                    "Critical Ignition must boost offensive spells by 30% and never boost healing");
            // One living tick in the critical band must apply the Blood Ignition effect at
            // amplifier 1, shown as level II.
            BloodCultivationArtHandler.onLivingTick(new LivingEvent.LivingTickEvent(ignition));
            helper.m_246336_(ignition.m_21023_(ModEffects.BLOOD_IGNITION.get())
                            && ignition.m_21124_(ModEffects.BLOOD_IGNITION.get()).m_19564_() == 1,
                    "Critical Ignition must expose HUD II plus its server particle state");
            // Back at full health, one more tick must remove the effect at once.
            ignition.m_21153_(ignition.m_21233_());
            BloodCultivationArtHandler.onLivingTick(new LivingEvent.LivingTickEvent(ignition));
            helper.m_246336_(!ignition.m_21023_(ModEffects.BLOOD_IGNITION.get()),
                    "Ignition marker must clear immediately outside the low-health band");
            helper.m_177412_();
        } finally {
            // Discards both husks before the player cleanup, whether the test passed or not.
            victim.m_146870_();
            target.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, evergreen);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, ignition);
        }
    }

    /**
     * Checks the lifesteal and kill rewards of Asura Blood Codex and Bloodthirst Demon Art,
     * including the raw cultivation each kill feeds into the world-cultivation remainder instead
     * of progress.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 80)
    public static void asuraAndDemonAllDamageRewardsAreExact(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer asura = player(helper, level, "116105", "Blood04Asura", 4);
        ServerPlayer demon = player(helper, level, "116106", "Blood04Demon", 8);
        Zombie asuraVictim = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(12, 3, 5), "Blood04 Asura victim");
        Zombie demonVictim = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(15, 3, 5), "Blood04 Demon victim");
        CultivationData asuraData = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, asura, 1_000L,
                Realm.SOUL_FORMATION);
        CultivationData demonData = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, demon, 1_000L,
                Realm.SOUL_FORMATION);
        try {
            equip(asuraData, Technique.ASURA_BLOOD_CODEX);
            // Asura trace from 10 health: 15% of 20 dealt damage heals 3, and the kill heals 25%
            // of max health for 10, reaching 23. The kill also applies Blood Berserk and adds one
            // raw cultivation that stays in the remainder, so progress remains 0.
            asura.m_21153_(10.0F);
            BloodCultivationArtHandler.rewardFromActualDamage(asura, asuraVictim, 20.0F);
            asuraVictim.m_21153_(0.0F);
            BloodCultivationArtHandler.rewardCommittedDeath(asura, asuraVictim);
            helper.m_246336_(close(asura.m_21223_(), 23.0D)
                            && asura.m_21023_(ModEffects.BLOOD_BERSERK.get())
                            && asuraData.getCultivationProgress() == 0L
                            && asuraData.worldCultivation().remainder() == 1,
                    "Asura must lifesteal 15%, heal 25% max HP, berserk, and admit one raw cultivation into OW 1% carry");

            equip(demonData, Technique.BLOODTHIRST_DEMON_ART);
            // Demon trace from 10 health: 20% of 20 heals 4 for 14, and the kill adds one Intent
            // layer and three raw cultivation to the remainder.
            demon.m_21153_(10.0F);
            BloodCultivationArtHandler.rewardFromActualDamage(demon, demonVictim, 20.0F);
            demonVictim.m_21153_(0.0F);
            BloodCultivationArtHandler.rewardCommittedDeath(demon, demonVictim);
            helper.m_246336_(close(demon.m_21223_(), 14.0D) && demonData.getBloodKillIntentStacks() == 1
                            && demonData.getCultivationProgress() == 0L
                            && demonData.worldCultivation().remainder() == 3,
                    "Demon Art must lifesteal 20%, add one Intent, and admit three raw cultivation into OW 1% carry");
            helper.m_177412_();
        } finally {
            asuraVictim.m_146870_();
            demonVictim.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, asura);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, demon);
        }
    }

    /**
     * Checks per-minute caps on killing cultivation, Intent stacking and its HUD effect,
     * persistence of Intent and the minute budget through NBT, and Intent decay and clearing.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 90)
    public static void killingCultivationTakesHighCapsAndIntentPersistsThenDecays(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = player(helper, level, "116107", "Blood04Progress", 4);
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 1_000L,
                Realm.SOUL_FORMATION);
        Zombie dead = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, new BlockPos(9, 3, 4),
                "Blood04 intent victim");
        try {
            // Asura is only learned, not equipped. Thirty calls at 1 raw per kill must stop at the
            // 20-per-minute cap, with all of it going into the remainder, so each call returns 0
            // and progress stays 0.
            data.learnTechnique(Technique.ASURA_BLOOD_CODEX.id());
            int asuraTotal = 0;
            for (int i = 0; i < 30; i++) {
                asuraTotal += BloodCultivationArtHandler.grantKillingCultivation(player);
            }
            helper.m_246336_(asuraTotal == 0 && data.getCultivationProgress() == 0L
                            && data.getBloodCultivationGainedInWindow() == 20
                            && data.worldCultivation().remainder() == 20,
                    "Asura caps accepted raw input at 20 per minute before the OW multiplier");

            data.learnTechnique(Technique.BLOODTHIRST_DEMON_ART.id());
            // Moves the budget window's start one minute (1,200 ticks) into the past with 0
            // gained, so the following kills are counted against a new minute.
            data.setBloodCultivationBudget(level.m_46467_() - 1_200L, 0);
            int demonTotal = 0;
            for (int i = 0; i < 30; i++) {
                demonTotal += BloodCultivationArtHandler.grantKillingCultivation(player);
            }
            // With both arts learned, the profile must be Demon's 3 per kill and 60 per minute,
            // not the sum 4/80. Thirty kills offer 90, the cap admits 60, and the remainder grows
            // from 20 to 80.
            BloodCultivationArtHandler.CultivationReward profile =
                    BloodCultivationArtHandler.killingCultivationReward(data);
            helper.m_246336_(demonTotal == 0 && profile.perKill() == 3 && profile.perMinute() == 60
                            && data.getCultivationProgress() == 0L
                            && data.getBloodCultivationGainedInWindow() == 60
                            && data.worldCultivation().remainder() == 80,
                    "Learned Asura plus Demon must take 3/60, never add into 4/80");

            // Six kills with Demon Art equipped must stop at five layers. The Killing Intent
            // amplifier is layers minus one, 4, and the damage bonus is 4% per layer, 20%.
            equip(data, Technique.BLOODTHIRST_DEMON_ART);
            dead.m_21153_(0.0F);
            for (int i = 0; i < 6; i++) {
                BloodCultivationArtHandler.rewardCommittedDeath(player, dead);
            }
            helper.m_246336_(data.getBloodKillIntentStacks() == 5
                            && BloodPathModifierHelper.resolveBreakdown(player).state()
                            .damageBonusPct() == 20
                            && player.m_21124_(ModEffects.KILLING_INTENT.get()) != null
                            && player.m_21124_(ModEffects.KILLING_INTENT.get()).m_19564_() == 4,
                    "Intent must cap at five, expose HUD amplifier four, and grant +20% blood damage");

            // Round-trips the data through a new CultivationData, so the stack count and the
            // minute-window total must both be written to and read back from NBT.
            CompoundTag saved = data.serializeNBT();
            CultivationData restored = new CultivationData();
            restored.deserializeNBT(saved);
            helper.m_246336_(restored.getBloodKillIntentStacks() == 5
                            && restored.getBloodCultivationGainedInWindow()
                            == data.getBloodCultivationGainedInWindow(),
                    "Intent and anti-farm minute budget must survive save/load");

            // Passes the current game time, so the Intent time is already reached; the first
            // test's now + 400 kept its layers live. One tick must then remove exactly one layer,
            // from 5 to 4.
            data.setBloodKillIntentState(5, level.m_46467_());
            BloodCultivationArtHandler.onLivingTick(new LivingEvent.LivingTickEvent(player));
            helper.m_246336_(data.getBloodKillIntentStacks() == 4,
                    "At twenty seconds without a kill, exactly one Intent layer must decay");
            // Equipping Basic Body replaces Demon Art, and one tick must drop every layer and the
            // Killing Intent effect.
            equip(data, Technique.BASIC_BODY);
            BloodCultivationArtHandler.onLivingTick(new LivingEvent.LivingTickEvent(player));
            helper.m_246336_(data.getBloodKillIntentStacks() == 0
                            && !player.m_21023_(ModEffects.KILLING_INTENT.get()),
                    "Unequipping Demon Art must clear server state, client sync state, and HUD marker");
            helper.m_177412_();
        } finally {
            dead.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * Checks Immortal Blood Body on a player (double health, a Bleeding purge and immunity) and on
     * NPCs. It also checks the death fallback that spends blade blood before body Qi, including a
     * lethal Life Balance payment.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 90)
    public static void immortalBloodBodyCoversPlayerNpcBleedAndDirectDeath(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = player(helper, level, "116108", "Blood04Body", 4);
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 5_000L,
                Realm.BODY_INTEGRATION);
        WanderingCultivatorEntity npc = FrostMirrorArmorGameTestFixtures.createNpc(helper, level,
                new BlockPos(10, 3, 4), "Blood04 body NPC", Realm.MORTAL, 0L);
        WanderingCultivatorEntity dynamicNpc = FrostMirrorArmorGameTestFixtures.createNpc(helper, level,
                new BlockPos(14, 3, 4), "Blood04 evergreen NPC", Realm.MORTAL, 0L);
        try {
            // Bleeding is applied first so the tick after the physique change can be seen purging
            // it; apply() returning false shows it cannot be put back.
            player.m_7292_(new MobEffectInstance(ModEffects.BLEEDING.get(), 100, 1));
            data.setPhysique(Physique.IMMORTAL_BLOOD_BODY);
            tickAttributes(player);
            BloodCultivationArtHandler.onLivingTick(new LivingEvent.LivingTickEvent(player));
            boolean reapplied = BleedingHelper.apply(player, null, 2);
            // 80 is twice the 40 base, and the old Bleeding must be gone after a single tick.
            helper.m_246336_(close(player.m_21233_(), 80.0D) && !player.m_21023_(ModEffects.BLEEDING.get())
                            && !reapplied,
                    "Immortal Blood Body must grant +100% HP, purge old Bleeding, and deny reapplication");

            // Both NPCs are mortal with zero Zhenyuan. The Immortal Blood Body one must reach 40,
            // twice 20, and the Mortal Body one must reach 22, that is 20 x 1.1, once Evergreen is
            // learned, with no attribute tick called for it.
            npc.setProfileForGameTest(Physique.IMMORTAL_BLOOD_BODY, null);
            npc.reapplyZhenyuanForGameTest();
            dynamicNpc.setProfileForGameTest(Physique.MORTAL_BODY, null);
            dynamicNpc.reapplyZhenyuanForGameTest();
            dynamicNpc.learnSectRewardTechnique(Technique.EVERGREEN_BLOOD_ART);
            helper.m_246336_(close(npc.m_21233_(), 40.0D) && close(dynamicNpc.m_21233_(), 22.0D),
                    "Zero-Zhenyuan mortal NPCs must receive +100% physique HP and dynamic Evergreen +10%");

            // Low blade with exactly 1 blood and 2,000 Qi: a death at zero health must be
            // cancelled by the blade alone, leaving 1 health, 0 blood and the Qi untouched.
            BloodthirstBladeItem blade = (BloodthirstBladeItem) ModItems.BLOODTHIRST_BLADE_LOW.get();
            ItemStack stack = new ItemStack(blade);
            blade.setBloodValue(stack, 1.0D);
            player.m_8061_(EquipmentSlot.MAINHAND, stack);
            data.setCurrentQi(2_000L);
            player.m_21153_(0.0F);
            LivingDeathEvent bladeDeath = new LivingDeathEvent(player, player.m_269291_().m_269425_());
            FinalHealthDamageHandler.onLivingDeathFallback(bladeDeath);
            helper.m_246336_(bladeDeath.isCanceled() && close(player.m_21223_(), 1.0D)
                            && data.getCurrentQi() == 2_000L && close(blade.bloodValue(stack), 0.0D),
                    "Direct death fallback must spend blade blood before touching body Qi");

            // Second death with the blade empty: the body spends its 2,000 Qi and restores half of
            // 80, so health becomes 40 and Qi 0.
            player.m_21153_(0.0F);
            LivingDeathEvent bodyDeath = new LivingDeathEvent(player, player.m_269291_().m_269425_());
            FinalHealthDamageHandler.onLivingDeathFallback(bodyDeath);
            helper.m_246336_(bodyDeath.isCanceled() && close(player.m_21223_(), 40.0D)
                            && data.getCurrentQi() == 0L,
                    "After the blade is empty, direct death must spend 2,000 Qi and restore half HP");

            // Ignition halves the 10-point drain to 5, which equals the 5 health left, so the
            // payment is lethal. The death path must then spend 2,000 Qi and restore 40, while
            // potency stays 10; the empty blade is still held.
            equip(data, Technique.BLOOD_IGNITION_ART);
            data.setCurrentQi(2_000L);
            player.m_21153_(5.0F);
            LifeBalanceHandler.LifePayment lethal = LifeBalanceHandler.drainCasterLifeForGameTest(player, 10.0F, 0.0F);
            helper.m_246336_(close(lethal.actualPaid(), 5.0D) && close(lethal.potency(), 10.0D)
                            && close(player.m_21223_(), 40.0D) && data.getCurrentQi() == 0L,
                    "Raw lethal Life Balance sacrifice must still run blade/body order and keep potency");
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            dynamicNpc.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * Drives damage down the guard chain in order: Personal Spirit Shield, Qi Shield, Frost Mirror
     * Armor, Mirror Water Clone, blade blood, then Immortal Blood Body. Each layer is disabled or
     * used up in turn while the test checks that later layers stay untouched, and at the end that
     * lethal damage goes through once every guard lacks resources.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 110)
    public static void completeGuardChainOrdersAllSixLayers(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer owner = player(helper, level, "116109", "Blood04FullChain", 5);
        // The attacker is a separate fake player whose direct spell damage drives most hits; the
        // husk is the mob source for the first hit only.
        ServerPlayer attacker = FrostMirrorArmorGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000116110", "Blood04ChainCaster", new BlockPos(10, 3, 5));
        Zombie melee = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 5),
                "Blood04 chain melee");
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, owner, 5_000L,
                Realm.BODY_INTEGRATION, Spell.PERSONAL_SPIRIT_SHIELD, Spell.QI_SHIELD,
                Spell.FROST_MIRROR_ARMOR, Spell.MIRROR_WATER_CLONE);
        // The physique and an attribute tick come before the hits, so max health is 80 when the
        // body later restores half of it.
        data.setPhysique(Physique.IMMORTAL_BLOOD_BODY);
        tickAttributes(owner);
        BloodthirstBladeItem blade = (BloodthirstBladeItem) ModItems.BLOODTHIRST_DEMON_BLADE.get();
        ItemStack stack = new ItemStack(blade);
        // 500 blood lets the blade absorb a lethal hit later in the chain.
        blade.setBloodValue(stack, 500.0D);
        owner.m_8061_(EquipmentSlot.MAINHAND, stack);
        FrostMirrorArmorEntity armor = null;
        com.teldavo.cultivation.entity.MirrorWaterCloneEntity clone = null;
        try {
            // Snapshots Qi and blood so each step can show which layers were spent.
            long qiBeforeBarrier = data.getCurrentQi();
            double bloodBeforeBarrier = blade.bloodValue(stack);
            // A 4-point mob hit must trigger Personal Spirit Shield for exactly 100 Qi and leave
            // blade blood unchanged.
            owner.m_6469_(level.m_269111_().m_269333_(melee), 4.0F);
            helper.m_246336_(PersonalSpiritShieldHandler.shieldValueForTest(owner) > 0.0D
                            && data.getCurrentQi() == qiBeforeBarrier - 100L
                            && close(blade.bloodValue(stack), bloodBeforeBarrier),
                    "Personal Spirit Shield must spend only its 100-Qi trigger before the generic Qi Shield, "
                            + "blade, or body");
            // Disables the shield and clears its remaining value so the next hit reaches the next
            // layer.
            data.setSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD, false);
            PersonalSpiritShieldHandler.clearShieldForTest(owner);

            // Casts the clone and then Frost Mirror Armor; the armor's absorption is recorded
            // before the Qi Shield hit so the next check can show it was not used.
            MirrorWaterCloneHandler.CastResult cloneCast = MirrorWaterCloneHandler.cast(owner);
            helper.m_246336_(cloneCast.success() && cloneCast.effect() != null,
                    "Full-chain fixture must deploy the real Mirror Water Clone");
            clone = cloneCast.effect();
            FrostMirrorArmorGameTestSupport.mark(helper, clone);
            armor = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);
            float armorBeforeQi = armor.getRemainingAbsorption();
            // Resets the owner's invulnerability timer before each hit; otherwise a hit soon after
            // the last could be ignored or reduced.
            owner.f_19802_ = 0;
            long qiBeforeShield = data.getCurrentQi();
            // 10 spell damage must cost Qi while armor absorption, the clone's active phase and
            // blade blood are all unchanged.
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 10.0F);
            helper.m_246336_(data.getCurrentQi() < qiBeforeShield && close(armor.getRemainingAbsorption(),
                            armorBeforeQi) && clone.isActivePhase()
                            && close(blade.bloodValue(stack), bloodBeforeBarrier),
                    "Qi Shield must resolve before armor, clone, blade, and body");

            // With Qi Shield off, 20 damage must lower armor absorption while the clone and blade
            // stay intact; the armor is then finished so it absorbs nothing later.
            data.setSpellEnabled(Spell.QI_SHIELD, false);
            owner.f_19802_ = 0;
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 20.0F);
            helper.m_246336_(armor.getRemainingAbsorption() < armorBeforeQi && clone.isActivePhase()
                            && close(blade.bloodValue(stack), bloodBeforeBarrier),
                    "Frost Mirror Armor must consume final damage before clone/blade/body");
            FrostMirrorArmorHandler.finishOwnerForGameTest(owner,
                    FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP);

            // A 100-point hit must trigger the clone swap, with blade blood and Qi unchanged.
            long qiBeforeClone = data.getCurrentQi();
            owner.f_19802_ = 0;
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 100.0F);
            helper.m_246336_(clone.releaseReason() == MirrorWaterCloneEntity.ReleaseReason.TRIGGERED
                            && close(blade.bloodValue(stack), bloodBeforeBarrier)
                            && data.getCurrentQi() == qiBeforeClone,
                    "Mirror Water Clone must swap before blade blood or body Qi is spent");

            // The next 100-point hit must be stopped by the blade at 1 health by spending blood,
            // while Qi stays at its earlier value, so the body layer did not run.
            owner.f_19802_ = 0;
            double bloodBeforeBlade = blade.bloodValue(stack);
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 100.0F);
            helper.m_246336_(close(owner.m_21223_(), 1.0F)
                            && blade.bloodValue(stack) < bloodBeforeBlade
                            && data.getCurrentQi() == qiBeforeClone,
                    "With earlier layers gone, blade blood must preempt Immortal Blood Body");

            // Empty blade, 2,500 Qi and 10 health: the body must spend 2,000, leaving 500, and
            // restore half of 80 for 40 health.
            blade.setBloodValue(stack, 0.0D);
            data.setCurrentQi(2_500L);
            owner.m_21153_(10.0F);
            owner.f_19802_ = 0;
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 100.0F);
            helper.m_246336_(close(owner.m_21223_(), 40.0D) && data.getCurrentQi() == 500L,
                    "Only after blade failure may Blood Reconstitution spend 2,000 Qi and restore 50% HP");

            // 499 Qi is below the 2,000 cost and the blade is empty. Calling the damage handler
            // directly must leave the event uncancelled at 10 damage, which equals the remaining
            // health.
            owner.m_21153_(10.0F);
            data.setCurrentQi(499L);
            LivingDamageEvent finalDeath = new LivingDamageEvent(owner,
                    SpellDamageSourceHelper.directSpell(attacker), 10.0F);
            FinalHealthDamageHandler.onLivingDamage(finalDeath);
            helper.m_246336_(!finalDeath.isCanceled() && close(finalDeath.getAmount(), 10.0F)
                            && data.getCurrentQi() == 499L,
                    "After every guard lacks resources, exact lethal damage must remain committed to death");
            helper.m_177412_();
        } finally {
            // The armor and clone stay null if the test fails before they are cast, and may
            // already be removed; each is discarded only when set and still present.
            if (armor != null && !armor.m_213877_()) {
                armor.m_146870_();
            }
            if (clone != null && !clone.m_213877_()) {
                clone.m_146870_();
            }
            melee.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, attacker);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, owner);
        }
    }


    /**
     * Checks Immortal Blood Body's health, armor and blood damage bonus, and that its damage-based
     * cultivation has its own 20-per-minute cap apart from the Asura kill cap.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 70)
    public static void immortalBloodBodyBlood05StatsAndIndependentCultivationCap(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = player(helper, level, "117901", "Blood05BodyEconomy", 6);
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper, player, 5_000L, Realm.BODY_INTEGRATION, Spell.BLOOD_SPIKE);
        try {
            data.setPhysique(Physique.IMMORTAL_BLOOD_BODY);
            tickAttributes(player);
            // 1.10 is the +10% blood damage on Blood Spike; armor is checked only as a floor of 2.
            helper.m_246336_(close(player.m_21233_(), 80.0D)
                            && player.m_21133_(Attributes.f_22284_) >= 2.0D
                            && close(BloodPathModifierHelper.damageMultiplier(player, Spell.BLOOD_SPIKE), 1.10D),
                    "Immortal Blood Body must provide +100% HP, +2 Armor, and +10% blood damage");

            // Two 500 grants and one 5,000 grant must fill the physique window at 20. One Asura
            // kill then adds 1 to the separate technique window, so the remainder is 20 + 1 = 21,
            // every call returns 0, and progress is unchanged.
            long before = data.getCultivationProgress();
            int first = BloodCultivationArtHandler.grantImmortalBloodCultivation(player, 500.0F);
            int second = BloodCultivationArtHandler.grantImmortalBloodCultivation(player, 500.0F);
            int capped = BloodCultivationArtHandler.grantImmortalBloodCultivation(player, 5_000.0F);
            data.learnTechnique(Technique.ASURA_BLOOD_CODEX.id());
            int technique = BloodCultivationArtHandler.grantKillingCultivation(player);
            helper.m_246336_(first == 0 && second == 0 && capped == 0 && technique == 0
                            && data.getCultivationProgress() - before == 0L
                            && data.getImmortalBloodCultivationGainedInWindow() == 20
                            && data.getBloodCultivationGainedInWindow() == 1
                            && data.worldCultivation().remainder() == 21,
                    "Physique must use maxHP/50 with a separate 20/min cap that stacks with Asura 1/20");
            helper.m_177412_();
        } finally {
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * Left-pads the suffix with zeros to the 12-digit last UUID group, so 116101 becomes
     * 00000000-0000-0000-0000-000000116101; a suffix longer than 12 characters makes repeat()
     * throw for a negative count. The player is placed at (x, 3, 4).
     */
    private static ServerPlayer player(GameTestHelper helper, ServerLevel level, String suffix, String name, int x) {
        String uuid = "00000000-0000-0000-0000-" + "0".repeat(12 - suffix.length()) + suffix;
        return FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level, uuid, name, new BlockPos(x, 3, 4), 0.0F);
    }

    /**
     * Learns the technique, then sets it as equipped; the tests use this both to equip an art and
     * to switch away from one.
     */
    private static void equip(CultivationData data, Technique technique) {
        data.learnTechnique(technique.id());
        data.setEquippedTechniqueId(technique.id());
    }

    /**
     * Fires the END phase of a player tick through TechniqueEffectHandler; the tests rely on this
     * to apply technique and physique attribute changes such as max health before reading them.
     */
    private static void tickAttributes(ServerPlayer player) {
        TechniqueEffectHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    /**
     * True when actual lies within EPS of expected in either direction, so 14.43 against 14.4
     * passes; float arguments widen to double.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= EPS;
    }
}
