/*
 * Game tests that pin the exact numbers behind the blood-path cultivation arts. They cover
 * technique book registration, modifier stacking and its cap, health costs under Ignition, passive
 * healing and damage bands, kill rewards with their per-minute caps, Killing Intent persistence
 * and decay, Immortal Blood Body, and the order of the damage guard chain. Each test prepares the
 * level and fake players through the FrostMirrorArmor support and fixture classes. It then either
 * calls the handlers' static hooks directly or deals real damage, and compares results with close.
 * Spawned entities and players are discarded afterwards so later tests in the shared batch start
 * clean.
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

/** Exactness checks around the blood arts' cost, modifier, healing, and immortal-body formulas. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class Blood04CultivationArtsGameTests {
    /**
     * Batch name shared by every test in this class through the annotation, so all of them run in
     * one batch.
     */
    public static final String BATCH = "blood04CultivationArtsBatch";

    /**
     * Absolute tolerance used by close. With 0.05, 35.02 counts as 35 but 35.06 does not, which is
     * tight enough to tell apart percentage steps such as 11.5 against 13.
     */
    private static final float EPS = 0.05F;

    /**
     * Holds only static test methods, so instances are never needed.
     */
    private Blood04CultivationArtsGameTests() {}

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 70
    )
    public static void registrationModifierCapAndEveryBloodCostAreExact(GameTestHelper helper) {
        // The level must be prepared before players are created, because the player helper and the
        // fixtures spawn into it.
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        // The suffix becomes the last UUID group, 000000116101, so every test uses a distinct
        // fixed identity.
        ServerPlayer player = player(helper, level, "116101", "Blood04Modifiers", 4);
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper,
                player,
                5_000L,
                Realm.BODY_INTEGRATION,
                Spell.BLOOD_SPIKE,
                Spell.BLOOD_SHADOW_DASH,
                Spell.BLOOD_DEMON_BLADE_ART,
                Spell.TAISHANG_LIFE_BALANCE);
        // Parallel to tiers by index: arts[i] must register at tiers[i], running from LOW for
        // Blood Clot up to IMMORTAL for Bloodthirst Demon. Reordering one array without the other
        // breaks the tier check.
        Technique[] arts = {
                Technique.BLOOD_CLOT_ART, Technique.EVERGREEN_BLOOD_ART,
                Technique.BLOOD_IGNITION_ART, Technique.ASURA_BLOOD_CODEX,
                Technique.BLOODTHIRST_DEMON_ART
        };
        ItemTier[] tiers = {ItemTier.LOW, ItemTier.MID, ItemTier.HIGH, ItemTier.SUPREME, ItemTier.IMMORTAL};
        try {
            for (int i = 0; i < arts.length; i++) {
                Technique art = arts[i];
                Item book = ModItems.techniqueBookItem(art);
                helper.m_246336_(
                        art.tier() == tiers[i] && art.isBloodPathTechnique() && book instanceof TechniqueBookItem,
                        art.id() + " must register at its approved tier with a technique book");
                // A fresh list per book, so the size check counts only that book's lines. Five
                // lines are expected, one of them the BLOOD-05 detail line.
                List<Component> tooltip = new ArrayList<>();
                ((TechniqueBookItem) book).m_7373_(
                        new ItemStack(book),
                        level,
                        tooltip,
                        TooltipFlag.Default.f_256752_);
                helper.m_246336_(
                        tooltip.size() == 5,
                        art.id() + " book tooltip must include the BLOOD-05 detail line");
            }

            // This sets up the stacking example. Demon Art is equipped on a Mortal Body. Five
            // Intent layers are given a deadline 400 ticks ahead so they do not decay during the
            // test. An Immortal-tier demon blade is held in the main hand.
            equip(data, Technique.BLOODTHIRST_DEMON_ART);
            data.setPhysique(Physique.MORTAL_BODY);
            data.setBloodKillIntentState(5, level.m_46467_() + 400L);
            BloodthirstBladeItem blade = (BloodthirstBladeItem) ModItems.BLOODTHIRST_DEMON_BLADE.get();
            ItemStack stack = new ItemStack(blade);
            player.m_8061_(EquipmentSlot.MAINHAND, stack);
            // Damage adds up as blade 50 + Demon Art 20 + five Intent layers 20 = 90. Qi reduction
            // counts only blade 50 + Demon Art 20 = 70, so Intent feeds damage but not Qi.
            BloodPathModifierHelper.Modifier example = BloodPathModifierHelper.resolve(player);
            helper.m_246336_(
                    example.damageBonusPct() == 90 && example.qiCostReductionPct() == 70,
                    "Immortal blade 50 + Demon Art 20 + five Intent layers 20 must be +90 damage; Qi is 50+20");

            // Switching to Blood Fiend adds 20 more Qi reduction: 50 + 20 + 20 = 90. That is
            // clamped to 80, so Blood Spike's Qi multiplier is 1 - 0.80 = 0.20.
            data.setPhysique(Physique.BLOOD_FIEND_BODY);
            BloodPathModifierHelper.Modifier capped = BloodPathModifierHelper.resolve(player);
            helper.m_246336_(
                    capped.qiCostReductionPct() == 80
                            && close(BloodPathModifierHelper.qiCostMultiplier(player, Spell.BLOOD_SPIKE), 0.20D),
                    "Blade 50 + Demon Art 20 + Blood Fiend 20 must clamp at -80% and pay 20%");

            // The blade is removed and Ignition equipped, so the costs below reflect Ignition
            // alone. The base costs 2/4/6 halve to 1/2/3. Each minimum-health gate stays strictly
            // at twice the cost, giving 2/4/6.
            equip(data, Technique.BLOOD_IGNITION_ART);
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
            helper.m_246336_(
                    close(BloodSpikeHandler.healthCost(player), 1.0D)
                            && close(BloodSpikeHandler.minimumHealthExclusive(player), 2.0D)
                            && close(BloodShadowDashHandler.healthCost(player), 2.0D)
                            && close(BloodShadowDashHandler.minimumHealthExclusive(player), 4.0D)
                            && close(BloodDemonBladeArtHandler.healthCost(player), 3.0D)
                            && close(BloodDemonBladeArtHandler.minimumHealthExclusive(player), 6.0D),
                    "Ignition must halve 2/4/6 blood costs and their strict 2x safety gates");

            // With 40 health, a 10-point Life Balance drain under Ignition pays 5, leaving 35. The
            // returned potency stays at the requested 10, so halving the cost does not weaken the
            // spell.
            player.m_21153_(40.0F);
            LifeBalanceHandler.LifePayment swallow =
                    LifeBalanceHandler.drainCasterLifeForGameTest(player, 10.0F, 1.0F);
            helper.m_246336_(
                    close(swallow.actualPaid(), 5.0D)
                            && close(swallow.potency(), 10.0D)
                            && close(player.m_21223_(), 35.0D),
                    "Life Balance must pay half health while retaining its original ten-point potency");
            helper.m_177412_();
        } finally {
            // Runs on pass and on failure, so the fake player never leaks into later tests in the
            // batch.
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 150
    )
    public static void bloodClotHalvesBleedingAndDoublesHealingAtFiveSeconds(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = player(helper, level, "116102", "Blood04Clot", 4);
        // Zero Qi is enough here. Only the Clot Art passive is exercised.
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, player, 0L);
        equip(data, Technique.BLOOD_CLOT_ART);
        try {
            // Recording incoming final damage marks the moment of the last hit. The healing
            // doubler measures its five-second wait from that moment, so a heal right after this
            // must stay unchanged.
            BloodCultivationArtHandler.recordIncomingFinalDamage(player, 4.0F);
            LivingHealEvent immediate = new LivingHealEvent(player, 5.0F);
            BloodCultivationArtHandler.onHealing(immediate);
            helper.m_246336_(
                    close(BloodCultivationArtHandler.bleedingDamageMultiplier(player), 0.5D)
                            && close(immediate.getAmount(), 5.0D),
                    "Clot Art must halve Bleeding but not double healing before five seconds");
        } catch (RuntimeException | Error e) {
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
            throw e;
        }
        // 101 ticks puts the second heal just past the 100-tick, five-second mark at 20 ticks per
        // second. A heal of 5 must then come back as exactly 10.
        helper.m_177306_(101L, () -> {
            try {
                LivingHealEvent rested = new LivingHealEvent(player, 5.0F);
                BloodCultivationArtHandler.onHealing(rested);
                helper.m_246336_(
                        close(rested.getAmount(), 10.0D),
                        "At the five-second boundary, Clot Art healing must double exactly");
                helper.m_177412_();
            } finally {
                FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
            }
        });
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 80
    )
    public static void evergreenAndIgnitionPassivesUseExactBoundaries(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer evergreen = player(helper, level, "116103", "Blood04Evergreen", 4);
        ServerPlayer ignition = player(helper, level, "116104", "Blood04Ignition", 8);
        Zombie victim = FrostMirrorArmorGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(12, 3, 4), "Blood04 evergreen victim");
        Zombie target = FrostMirrorArmorGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(15, 3, 4), "Blood04 ignition target");
        // Two separate players keep Evergreen and Ignition passives from mixing. Each starts with
        // zero Qi because only passives are measured.
        CultivationData evergreenData = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, evergreen, 0L);
        CultivationData ignitionData = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, ignition, 0L);
        try {
            equip(evergreenData, Technique.EVERGREEN_BLOOD_ART);
            // The end-phase player tick applies the technique's attribute modifiers. Without it,
            // max health would still read the unmodified 40 instead of 44.
            tickAttributes(evergreen);
            helper.m_246336_(
                    close(evergreen.m_21233_(), 44.0D)
                            && BloodPathModifierHelper.resolve(evergreen).damageBonusPct() == 5,
                    "Evergreen must grant +10% max HP and +5% Blood Path damage");
            // Victim health is set to 0 before the reward so the death counts as committed. The
            // heal is 10% of the modified maximum: 10 + 44 × 0.10 = 14.4.
            evergreen.m_21153_(10.0F);
            victim.m_21153_(0.0F);
            BloodCultivationArtHandler.rewardCommittedDeath(evergreen, victim);
            helper.m_246336_(
                    close(evergreen.m_21223_(), 10.0F + 44.0F * 0.10F),
                    "Evergreen committed kill must heal 10% of its modified max HP");

            equip(ignitionData, Technique.BLOOD_IGNITION_ART);
            // These are boundary pairs for Ignition's melee bonus on a 10-damage hit. At 20 health
            // there is no bonus (10). Just below, at 19.9, the bonus is +15% (11.5). At 8 it is
            // still +15%. Below that, at 7.9, it reaches +30% (13).
            float[] health = {20.0F, 19.9F, 8.0F, 7.9F};
            float[] expected = {10.0F, 11.5F, 11.5F, 13.0F};
            for (int i = 0; i < health.length; i++) {
                ignition.m_21153_(health[i]);
                target.m_21153_(40.0F);
                // The target's health is reset to 40 and f_19802_ zeroed on every iteration. This
                // makes each hit land on the same baseline, so 40 minus remaining health is
                // exactly that hit's damage.
                target.f_19802_ = 0;
                target.m_6469_(level.m_269111_().m_269075_(ignition), 10.0F);
                helper.m_246336_(
                        close(40.0F - target.m_21223_(), expected[i]),
                        "Ignition melee threshold index " + i + " must be exact");
            }
            // In the critical band an offensive spell such as Fireball gets ×1.30. Healing Touch
            // stays at ×1.0 because the low-health multiplier excludes healing spells.
            ignition.m_21153_(7.9F);
            helper.m_246336_(
                    close(SpellScalingHelper.damageMultiplier(ignition, Spell.FIREBALL), 1.30D)
                            && close(BloodCultivationArtHandler.lowHealthSpellOffenseMultiplier(
                                    ignition, Spell.HEALING_TOUCH), 1.0D),
                    "Critical Ignition must boost offensive spells by 30% and never boost healing");
            // A living tick is what publishes the marker effect. Amplifier 1 is the level-II
            // display for the critical band.
            BloodCultivationArtHandler.onLivingTick(new LivingEvent.LivingTickEvent(ignition));
            helper.m_246336_(
                    ignition.m_21023_(ModEffects.BLOOD_IGNITION.get())
                            && ignition.m_21124_(ModEffects.BLOOD_IGNITION.get()).m_19564_() == 1,
                    "Critical Ignition must expose HUD II plus its server particle state");
            // Back at full health, the next tick must remove the marker at once, with no lingering
            // duration.
            ignition.m_21153_(ignition.m_21233_());
            BloodCultivationArtHandler.onLivingTick(new LivingEvent.LivingTickEvent(ignition));
            helper.m_246336_(
                    !ignition.m_21023_(ModEffects.BLOOD_IGNITION.get()),
                    "Ignition marker must clear immediately outside the low-health band");
            helper.m_177412_();
        } finally {
            // Husks are discarded explicitly because the player cleanup helper only handles
            // players.
            victim.m_146870_();
            target.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, evergreen);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, ignition);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 80
    )
    public static void asuraAndDemonAllDamageRewardsAreExact(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer asura = player(helper, level, "116105", "Blood04Asura", 4);
        ServerPlayer demon = player(helper, level, "116106", "Blood04Demon", 8);
        Zombie asuraVictim = FrostMirrorArmorGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(12, 3, 5), "Blood04 Asura victim");
        Zombie demonVictim = FrostMirrorArmorGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(15, 3, 5), "Blood04 Demon victim");
        // Soul Formation and 1,000 Qi give both players the same footing, so only the equipped art
        // differs between the two halves.
        CultivationData asuraData = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper, asura, 1_000L, Realm.SOUL_FORMATION);
        CultivationData demonData = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper, demon, 1_000L, Realm.SOUL_FORMATION);
        try {
            equip(asuraData, Technique.ASURA_BLOOD_CODEX);
            // Order matters in this test. Lifesteal comes first, from 20 actual damage: 15% is 3,
            // taking 10 to 13. The victim is only then set to 0 health and the kill committed,
            // which heals 25% of a 40 max HP: 13 + 10 = 23. It also grants berserk and one
            // cultivation point.
            asura.m_21153_(10.0F);
            BloodCultivationArtHandler.rewardFromActualDamage(asura, asuraVictim, 20.0F);
            asuraVictim.m_21153_(0.0F);
            BloodCultivationArtHandler.rewardCommittedDeath(asura, asuraVictim);
            helper.m_246336_(
                    close(asura.m_21223_(), 23.0D)
                            && asura.m_21023_(ModEffects.BLOOD_BERSERK.get())
                            && asuraData.getCultivationProgress() == 1L,
                    "Asura must lifesteal 15%, heal 25% max HP, berserk, and gain one cultivation");

            // Demon Art lifesteals 20% of the same 20 damage: 10 + 4 = 14. It has no max-HP kill
            // heal, but it adds one Intent layer and three cultivation points.
            equip(demonData, Technique.BLOODTHIRST_DEMON_ART);
            demon.m_21153_(10.0F);
            BloodCultivationArtHandler.rewardFromActualDamage(demon, demonVictim, 20.0F);
            demonVictim.m_21153_(0.0F);
            BloodCultivationArtHandler.rewardCommittedDeath(demon, demonVictim);
            helper.m_246336_(
                    close(demon.m_21223_(), 10.0F + 20.0F * 0.20F)
                            && demonData.getBloodKillIntentStacks() == 1
                            && demonData.getCultivationProgress() == 3L,
                    "Demon Art must lifesteal 20%, add one Intent, and gain triple cultivation");
            helper.m_177412_();
        } finally {
            asuraVictim.m_146870_();
            demonVictim.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, asura);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, demon);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 90
    )
    public static void killingCultivationTakesHighCapsAndIntentPersistsThenDecays(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = player(helper, level, "116107", "Blood04Progress", 4);
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper, player, 1_000L, Realm.SOUL_FORMATION);
        Zombie dead = FrostMirrorArmorGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(9, 3, 4), "Blood04 intent victim");
        try {
            // The technique is only learned, not equipped. Killing cultivation is granted from
            // learned arts, so the per-minute cap applies without equipping. Asura gives 1 per
            // kill, and 30 kills are capped at 20.
            data.learnTechnique(Technique.ASURA_BLOOD_CODEX.id());
            int asuraTotal = 0;
            for (int i = 0; i < 30; i++) {
                asuraTotal += BloodCultivationArtHandler.grantKillingCultivation(player);
            }
            helper.m_246336_(
                    asuraTotal == 20 && data.getCultivationProgress() == 20L,
                    "Asura cultivation must cap at 20 per rolling minute");

            data.learnTechnique(Technique.BLOODTHIRST_DEMON_ART.id());
            // Moving the budget window start back 1,200 ticks (one minute) with zero gained opens
            // a fresh window. Without this, the Demon kills below would count against the 20
            // already used.
            data.setBloodCultivationBudget(level.m_46467_() - 1_200L, 0);
            int demonTotal = 0;
            for (int i = 0; i < 30; i++) {
                demonTotal += BloodCultivationArtHandler.grantKillingCultivation(player);
            }
            // With both arts learned, the profile takes the higher art's 3 per kill and 60 per
            // minute. It does not add them into 4/80, so 30 kills give 90, capped at 60. Total
            // progress is 20 + 60 = 80.
            BloodCultivationArtHandler.CultivationReward profile =
                    BloodCultivationArtHandler.killingCultivationReward(data);
            helper.m_246336_(
                    demonTotal == 60
                            && profile.perKill() == 3
                            && profile.perMinute() == 60
                            && data.getCultivationProgress() == 80L,
                    "Learned Asura plus Demon must take 3/60, never add into 4/80");

            // Six committed kills on one dead husk show the Intent cap: stacks stop at 5. The
            // effect amplifier is stacks minus one (4), and the damage bonus reaches 20.
            equip(data, Technique.BLOODTHIRST_DEMON_ART);
            dead.m_21153_(0.0F);
            for (int i = 0; i < 6; i++) {
                BloodCultivationArtHandler.rewardCommittedDeath(player, dead);
            }
            helper.m_246336_(
                    data.getBloodKillIntentStacks() == 5
                            && BloodPathModifierHelper.resolveBreakdown(player).state().damageBonusPct() == 20
                            && player.m_21124_(ModEffects.KILLING_INTENT.get()) != null
                            && player.m_21124_(ModEffects.KILLING_INTENT.get()).m_19564_() == 4,
                    "Intent must cap at five, expose HUD amplifier four, and grant +20% blood damage");

            // A round trip through NBT into a fresh CultivationData. Both the Intent stacks and
            // the minute budget must persist, or relogging would reset the anti-farm cap.
            CompoundTag saved = data.serializeNBT();
            CultivationData restored = new CultivationData();
            restored.deserializeNBT(saved);
            helper.m_246336_(
                    restored.getBloodKillIntentStacks() == 5
                            && restored.getBloodCultivationGainedInWindow()
                                    == data.getBloodCultivationGainedInWindow(),
                    "Intent and anti-farm minute budget must survive save/load");

            // Setting the Intent timestamp to the current game time makes decay due now. One
            // living tick must then remove exactly one layer, not clear them all.
            data.setBloodKillIntentState(5, level.m_46467_());
            BloodCultivationArtHandler.onLivingTick(new LivingEvent.LivingTickEvent(player));
            helper.m_246336_(
                    data.getBloodKillIntentStacks() == 4,
                    "At twenty seconds without a kill, exactly one Intent layer must decay");
            // Switching to a non-blood technique and ticking once must drop every stack and the
            // marker effect.
            equip(data, Technique.BASIC_BODY);
            BloodCultivationArtHandler.onLivingTick(new LivingEvent.LivingTickEvent(player));
            helper.m_246336_(
                    data.getBloodKillIntentStacks() == 0
                            && !player.m_21023_(ModEffects.KILLING_INTENT.get()),
                    "Unequipping Demon Art must clear server state, client sync state, and HUD marker");
            helper.m_177412_();
        } finally {
            dead.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 90
    )
    public static void immortalBloodBodyCoversPlayerNpcBleedAndDirectDeath(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = player(helper, level, "116108", "Blood04Body", 4);
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper, player, 5_000L, Realm.BODY_INTEGRATION);
        WanderingCultivatorEntity npc = FrostMirrorArmorGameTestFixtures.createNpc(
                helper, level, new BlockPos(10, 3, 4), "Blood04 body NPC", Realm.MORTAL, 0L);
        WanderingCultivatorEntity dynamicNpc = FrostMirrorArmorGameTestFixtures.createNpc(
                helper, level, new BlockPos(14, 3, 4), "Blood04 evergreen NPC", Realm.MORTAL, 0L);
        try {
            // Bleeding is applied before the physique, so this checks that taking on Immortal
            // Blood Body purges an existing bleed. The apply call afterwards must also return
            // false.
            player.m_7292_(new MobEffectInstance(ModEffects.BLEEDING.get(), 100, 1));
            data.setPhysique(Physique.IMMORTAL_BLOOD_BODY);
            tickAttributes(player);
            BloodCultivationArtHandler.onLivingTick(new LivingEvent.LivingTickEvent(player));
            boolean reapplied = BleedingHelper.apply(player, null, 2);
            helper.m_246336_(
                    close(player.m_21233_(), 80.0D)
                            && !player.m_21023_(ModEffects.BLEEDING.get())
                            && !reapplied,
                    "Immortal Blood Body must grant +100% HP, purge old Bleeding, and deny reapplication");

            // NPCs get their physique and technique through their own hooks. The fixed profile
            // gives 10 + 30 = 40 max health. The dynamically learned Evergreen gives 20 + 20 ×
            // 0.10 = 22.
            npc.setProfileForGameTest(Physique.IMMORTAL_BLOOD_BODY, null);
            npc.reapplyZhenyuanForGameTest();
            dynamicNpc.setProfileForGameTest(Physique.MORTAL_BODY, null);
            dynamicNpc.reapplyZhenyuanForGameTest();
            dynamicNpc.learnSectRewardTechnique(Technique.EVERGREEN_BLOOD_ART);
            helper.m_246336_(
                    close(npc.m_21233_(), 10.0D + 30.0D)
                            && close(dynamicNpc.m_21233_(), 20.0D + 20.0D * 0.10D),
                    "Zero-Zhenyuan mortal NPCs must receive +100% physique HP and dynamic Evergreen +10%");

            // A low blade holding 1.0 blood and 2,000 body Qi. A direct death at 0 health must be
            // cancelled by the blade first, leaving 1 health and an empty blade with Qi untouched.
            BloodthirstBladeItem blade = (BloodthirstBladeItem) ModItems.BLOODTHIRST_BLADE_LOW.get();
            ItemStack stack = new ItemStack(blade);
            blade.setBloodValue(stack, 1.0D);
            player.m_8061_(EquipmentSlot.MAINHAND, stack);
            data.setCurrentQi(2_000L);
            player.m_21153_(0.0F);
            LivingDeathEvent bladeDeath = new LivingDeathEvent(player, player.m_269291_().m_269425_());
            FinalHealthDamageHandler.onLivingDeathFallback(bladeDeath);
            helper.m_246336_(
                    bladeDeath.isCanceled()
                            && close(player.m_21223_(), 1.0D)
                            && data.getCurrentQi() == 2_000L
                            && close(blade.bloodValue(stack), 0.0D),
                    "Direct death fallback must spend blade blood before touching body Qi");

            // With the blade empty, the same death now falls to the body. It spends all 2,000 Qi
            // and restores half of 80, which is 40.
            player.m_21153_(0.0F);
            LivingDeathEvent bodyDeath = new LivingDeathEvent(player, player.m_269291_().m_269425_());
            FinalHealthDamageHandler.onLivingDeathFallback(bodyDeath);
            helper.m_246336_(
                    bodyDeath.isCanceled()
                            && close(player.m_21223_(), 40.0D)
                            && data.getCurrentQi() == 0L,
                    "After the blade is empty, direct death must spend 2,000 Qi and restore half HP");

            // Life Balance's 10-point cost would kill a 5-health caster. Paid is 5 with potency
            // still 10. The blade is already empty from the steps above, so the body spends 2,000
            // Qi and restores 40 health.
            equip(data, Technique.BLOOD_IGNITION_ART);
            data.setCurrentQi(2_000L);
            player.m_21153_(5.0F);
            LifeBalanceHandler.LifePayment lethal =
                    LifeBalanceHandler.drainCasterLifeForGameTest(player, 10.0F, 0.0F);
            helper.m_246336_(
                    close(lethal.actualPaid(), 5.0D)
                            && close(lethal.potency(), 10.0D)
                            && close(player.m_21223_(), 40.0D)
                            && data.getCurrentQi() == 0L,
                    "Raw lethal Life Balance sacrifice must still run blade/body order and keep potency");
            helper.m_177412_();
        } finally {
            npc.m_146870_();
            dynamicNpc.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 110
    )
    public static void completeGuardChainOrdersAllSixLayers(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer owner = player(helper, level, "116109", "Blood04FullChain", 5);
        ServerPlayer attacker = FrostMirrorArmorGameTestFixtures.externalCaster(
                helper, level, "00000000-0000-0000-0000-000000116110",
                "Blood04ChainCaster", new BlockPos(10, 3, 5));
        Zombie melee = FrostMirrorArmorGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(8, 3, 5), "Blood04 chain melee");
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper,
                owner,
                5_000L,
                Realm.BODY_INTEGRATION,
                Spell.PERSONAL_SPIRIT_SHIELD,
                Spell.QI_SHIELD,
                Spell.FROST_MIRROR_ARMOR,
                Spell.MIRROR_WATER_CLONE);
        // The physique must be applied and ticked before the blade is equipped and damage dealt.
        // Reconstitution later depends on the 80 max health it grants, restoring 40.
        data.setPhysique(Physique.IMMORTAL_BLOOD_BODY);
        tickAttributes(owner);
        BloodthirstBladeItem blade = (BloodthirstBladeItem) ModItems.BLOODTHIRST_DEMON_BLADE.get();
        ItemStack stack = new ItemStack(blade);
        // 500 blood keeps the blade from running dry through the earlier layers. Any drop in blood
        // value then shows that the blade layer was actually reached.
        blade.setBloodValue(stack, 500.0D);
        owner.m_8061_(EquipmentSlot.MAINHAND, stack);
        FrostMirrorArmorEntity armor = null;
        MirrorWaterCloneEntity clone = null;
        try {
            // Baselines let each step below check that only the intended layer consumed its
            // resource.
            long qiBeforeBarrier = data.getCurrentQi();
            double bloodBeforeBarrier = blade.bloodValue(stack);
            owner.m_6469_(level.m_269111_().m_269333_(melee), 4.0F);
            helper.m_246336_(
                    PersonalSpiritShieldHandler.shieldValueForTest(owner) > 0.0D
                            && data.getCurrentQi() == qiBeforeBarrier - 100L
                            && close(blade.bloodValue(stack), bloodBeforeBarrier),
                    "Personal Spirit Shield must spend only its 100-Qi trigger before the generic Qi Shield, blade, or body");
            // Each layer is disabled or removed after its check, so the next hit reaches the
            // following layer: personal shield, Qi shield, armor, clone, blade, body.
            data.setSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD, false);
            PersonalSpiritShieldHandler.clearShieldForTest(owner);

            // The real clone is cast rather than spawned, so its release logic matches normal
            // play.
            MirrorWaterCloneHandler.CastResult cloneCast = MirrorWaterCloneHandler.cast(owner);
            helper.m_246336_(
                    cloneCast.success() && cloneCast.effect() != null,
                    "Full-chain fixture must deploy the real Mirror Water Clone");
            clone = cloneCast.effect();
            FrostMirrorArmorGameTestSupport.mark(helper, clone);
            armor = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);

            // Absorption is sampled before the Qi Shield hit. An unchanged value afterwards proves
            // the shield took that damage before the armor.
            float armorBeforeQi = armor.getRemainingAbsorption();
            owner.f_19802_ = 0;
            long qiBeforeShield = data.getCurrentQi();
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 10.0F);
            helper.m_246336_(
                    data.getCurrentQi() < qiBeforeShield
                            && close(armor.getRemainingAbsorption(), armorBeforeQi)
                            && clone.isActivePhase()
                            && close(blade.bloodValue(stack), bloodBeforeBarrier),
                    "Qi Shield must resolve before armor, clone, blade, and body");
            data.setSpellEnabled(Spell.QI_SHIELD, false);

            owner.f_19802_ = 0;
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 20.0F);
            helper.m_246336_(
                    armor.getRemainingAbsorption() < armorBeforeQi
                            && clone.isActivePhase()
                            && close(blade.bloodValue(stack), bloodBeforeBarrier),
                    "Frost Mirror Armor must consume final damage before clone/blade/body");
            // The armor is ended explicitly so the next 100-damage hit goes past it to the clone.
            FrostMirrorArmorHandler.finishOwnerForGameTest(
                    owner, FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP);

            // Qi is sampled after the shield steps. The clone, blade and body steps must not spend
            // any of it.
            long qiBeforeClone = data.getCurrentQi();
            owner.f_19802_ = 0;
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 100.0F);
            helper.m_246336_(
                    clone.releaseReason() == MirrorWaterCloneEntity.ReleaseReason.TRIGGERED
                            && close(blade.bloodValue(stack), bloodBeforeBarrier)
                            && data.getCurrentQi() == qiBeforeClone,
                    "Mirror Water Clone must swap before blade blood or body Qi is spent");

            // With the clone triggered, another 100-damage hit must be stopped by the blade:
            // health ends at 1, blood drops, and Qi is unchanged.
            owner.f_19802_ = 0;
            double bloodBeforeBlade = blade.bloodValue(stack);
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 100.0F);
            helper.m_246336_(
                    close(owner.m_21223_(), 1.0D)
                            && blade.bloodValue(stack) < bloodBeforeBlade
                            && data.getCurrentQi() == qiBeforeClone,
                    "With earlier layers gone, blade blood must preempt Immortal Blood Body");

            // The blade is emptied and Qi set to 2,500. Reconstitution then spends exactly 2,000,
            // leaving 500, and restores 50% of 80, which is 40.
            blade.setBloodValue(stack, 0.0D);
            data.setCurrentQi(2_500L);
            owner.m_21153_(10.0F);
            owner.f_19802_ = 0;
            owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 100.0F);
            helper.m_246336_(
                    close(owner.m_21223_(), 40.0D) && data.getCurrentQi() == 500L,
                    "Only after blade failure may Blood Reconstitution spend 2,000 Qi and restore 50% HP");

            // With 499 Qi, below the 2,000 cost, and 10 damage against 10 health, no guard can
            // pay. The damage event must stay uncancelled at its full amount, and Qi must be
            // untouched.
            owner.m_21153_(10.0F);
            data.setCurrentQi(499L);
            LivingDamageEvent finalDeath = new LivingDamageEvent(
                    owner, SpellDamageSourceHelper.directSpell(attacker), 10.0F);
            FinalHealthDamageHandler.onLivingDamage(finalDeath);
            helper.m_246336_(
                    !finalDeath.isCanceled()
                            && close(finalDeath.getAmount(), 10.0D)
                            && data.getCurrentQi() == 499L,
                    "After every guard lacks resources, exact lethal damage must remain committed to death");
            helper.m_177412_();
        } finally {
            // Both may be null if a check failed before the cast, or already removed by their own
            // release. Only live ones are discarded.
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

    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH,
            m_177047_ = 2L,
            m_177042_ = 70
    )
    public static void immortalBloodBodyBlood05StatsAndIndependentCultivationCap(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer player = player(
                helper, level, "117901", "Blood05BodyEconomy", 6);
        CultivationData data = FrostMirrorArmorGameTestFixtures.preparePlayer(
                helper,
                player,
                5_000L,
                Realm.BODY_INTEGRATION,
                Spell.BLOOD_SPIKE);
        try {
            // The physique needs a tick before stats are read. Max health becomes 80 (doubled),
            // armor at least 2, and Blood Spike damage ×1.10.
            data.setPhysique(Physique.IMMORTAL_BLOOD_BODY);
            tickAttributes(player);
            helper.m_246336_(
                    close(player.m_21233_(), 80.0D)
                            && player.m_21133_(Attributes.f_22284_) >= 2.0D
                            && close(BloodPathModifierHelper.damageMultiplier(
                                    player, Spell.BLOOD_SPIKE), 1.10D),
                    "Immortal Blood Body must provide +100% HP, +2 Armor, and +10% blood damage");

            // Progress is measured as a difference, because the fixture's 5,000 Qi setup may
            // already hold progress.
            long before = data.getCultivationProgress();
            int first = BloodCultivationArtHandler.grantImmortalBloodCultivation(player, 500.0F);
            int second = BloodCultivationArtHandler.grantImmortalBloodCultivation(player, 500.0F);
            int capped = BloodCultivationArtHandler.grantImmortalBloodCultivation(player, 5_000.0F);
            // Asura is learned after the physique's cap is exhausted. Its grant of 1 must still
            // succeed, proving the two budgets are separate: 10 + 10 + 0 + 1 = 21.
            data.learnTechnique(Technique.ASURA_BLOOD_CODEX.id());
            int technique = BloodCultivationArtHandler.grantKillingCultivation(player);
            helper.m_246336_(
                    first == 10
                            && second == 10
                            && capped == 0
                            && technique == 1
                            && data.getCultivationProgress() - before == 21L,
                    "Physique must use maxHP/50 with a separate 20/min cap that stacks with Asura 1/20");
            helper.m_177412_();
        } finally {
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, player);
        }
    }

    /**
     * Builds a fake player at (x, 3, 4) with a UUID whose last group is the suffix padded with
     * zeros to 12 characters.
     */
    private static ServerPlayer player(
            GameTestHelper helper,
            ServerLevel level,
            String suffix,
            String name,
            int x) {
        // For suffix 116101, six zeros are prepended. A suffix longer than 12 characters makes the
        // repeat count negative, and String.repeat throws.
        String uuid = "00000000-0000-0000-0000-" + "0".repeat(12 - suffix.length()) + suffix;
        return FrostMirrorArmorGameTestFixtures.fakePlayer(
                helper, level, uuid, name, new BlockPos(x, 3, 4), 0.0F);
    }

    /**
     * Learns and then equips the same id. Calling it for an already learned art only changes the
     * equipped slot.
     */
    private static void equip(CultivationData data, Technique technique) {
        data.learnTechnique(technique.id());
        data.setEquippedTechniqueId(technique.id());
    }

    /**
     * Fires an end-phase player tick into TechniqueEffectHandler so physique and technique
     * attribute changes are applied before max health or armor is read.
     */
    private static void tickAttributes(ServerPlayer player) {
        TechniqueEffectHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
    }

    /**
     * Absolute, not relative, tolerance. It is the same 0.05 whether comparing 0.20 or 80.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= EPS;
    }
}
