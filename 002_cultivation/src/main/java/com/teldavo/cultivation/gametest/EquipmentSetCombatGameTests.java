/*
 * Game tests that run the equipment-set services against fake players, Wandering Cultivator NPCs
 * and one vanilla mob. They cover piece counting, elemental resonance, Wood and Water rounding and
 * saturation, the Origin ladder and death ward, lethal-save ordering and proc cooldowns. Each test
 * builds its fixture with the shared player and npc factories. It fills armor slots or the
 * numbered cultivation equipment slots (4 and 5 hold accessories), calls the service or handler
 * directly and checks the outcome with a descriptive message. Tests that touch live entities put
 * cleanup in finally blocks, so each owner's set state, proc cooldowns and loadout are reset
 * through the clearOwnerForGameTest hooks even when a check fails.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcPresentationRules;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BloodthirstBladeHandler;
import com.teldavo.cultivation.event.EquipmentEffectHandler;
import com.teldavo.cultivation.event.FinalHealthDamageHandler;
import com.teldavo.cultivation.event.GoldenCoreDaoEffectHandler;
import com.teldavo.cultivation.event.KunlunSacredTreeHandler;
import com.teldavo.cultivation.event.LethalSaveDamageRules;
import com.teldavo.cultivation.event.LifeCreationPillHandler;
import com.teldavo.cultivation.event.LooseImmortalHandler;
import com.teldavo.cultivation.event.MoralityEventHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.QingdiLongevityHandler;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulReaperOrderHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.event.VoidStepHandler;
import com.teldavo.cultivation.network.SetProcCooldownSyncPacket;
import com.teldavo.cultivation.network.VoidStepPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Live six-set arithmetic, player/NPC source equivalence, and proc ordering.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class EquipmentSetCombatGameTests {
    /**
     * The four armor slots that equipOriginFourPieces fills. The hurt-pipeline test loops over
     * them to apply the same 0.0 setting to every Origin slot of the vanilla wearer before it
     * enters the level.
     */
    private static final EquipmentSlot[] ORIGIN_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    /** Owners whose LivingDeathEvent subscribers must not share the Origin ward's priority. */
    private static final Class<?>[] DEATH_EVENT_OWNERS = {
            BloodthirstBladeHandler.class, EquipmentEffectHandler.class, FinalHealthDamageHandler.class,
            GoldenCoreDaoEffectHandler.class, InnerWorldTrialManager.class, KunlunSacredTreeHandler.class,
            LooseImmortalHandler.class, MoralityEventHandler.class, QingdiLongevityHandler.class,
            SectCombatHandler.class, SoulReaperOrderHandler.class, SoulStateHandler.class
    };

    /**
     * Empty private constructor because every member is static; the holder annotation exposes the
     * static test methods, so no instance is created.
     */
    private EquipmentSetCombatGameTests() {
    }

    /**
     * Checks which copies of a set item count as progress. A backpack copy counts nothing, two
     * identical formal copies count once, and two different formal accessories reach the Peerless
     * two-piece threshold. For Four-Symbols, neither an airborne sword-flight blade nor a blade in
     * an NPC's hand adds to the armor count.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void formalSourcesRejectBackpackDeduplicateAndCountSurvivingAirborneSword(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The fixture name feeds a name-based UUID, so this test gets the same fake-player
        // identity on every run, distinct from the names the other tests pass.
        ServerPlayer player = player(helper, level, "formal-and-airborne");
        // An NPC is spawned as well because the same pieceCount authority is checked for a
        // non-player wearer at the end of the test.
        WanderingCultivatorEntity npc = npc(helper, level, new BlockPos(4, 3, 4));
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // The same set item kept in the backpack, outside every formal slot,
            // must not contribute progress.
            player.m_150109_().m_6836_(9, new ItemStack(ModItems.TWIN_JADE.get()));
            // Slots 4 and 5 both get the same ring. Traced count: the backpack Twin Jade adds 0,
            // the ring in slot 4 adds 1 and the duplicate in slot 5 adds 0, so pieceCount must be
            // 1 and the two-piece check must stay false.
            data.setEquipmentSlot(4, new ItemStack(ModItems.IMPERMANENCE_RING.get()));
            data.setEquipmentSlot(5, new ItemStack(ModItems.IMPERMANENCE_RING.get()));
            helper.m_246336_(EquipmentSetService.pieceCount(player, EquipmentSet.PEERLESS) == 1
                            && !EquipmentSetService.hasSet(player, EquipmentSet.PEERLESS, 2),
                    "A backpack piece is inert and duplicate formal copies count once");
            // Overwriting slot 5 with Twin Jade leaves ring plus jade, two distinct formal
            // accessories, which is exactly the Peerless two-piece threshold.
            data.setEquipmentSlot(5, new ItemStack(ModItems.TWIN_JADE.get()));
            helper.m_246336_(EquipmentSetService.hasSet(player, EquipmentSet.PEERLESS, 2),
                    "Two distinct formal accessory pieces must activate Peerless");
            // Wipes the Peerless accessories and the backpack, so the Four-Symbols counts below
            // start from an empty loadout.
            clearPlayerLoadout(player, data);
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(n10Armor("black_tortoise_armor")));
            // Sword flight must not erase the armor-only threshold progress.
            data.startSwordFlight(new ItemStack(ModItems.AZURE_DRAGON_BLADE.get()), 0);
            helper.m_246336_(EquipmentSetService.pieceCount(player, EquipmentSet.FOUR_SYMBOLS) == 1,
                    "The legacy blade must remain an independent weapon even while airborne");
            data.clearSwordFlight();
            helper.m_246336_(EquipmentSetService.pieceCount(player, EquipmentSet.FOUR_SYMBOLS) == 1,
                    "Removing the independent blade must not alter armor threshold progress");
            // The NPC gets the same blade and chest piece the player had. The blade in its main
            // hand must add nothing, leaving a count of 1.
            npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.AZURE_DRAGON_BLADE.get()));
            npc.m_8061_(EquipmentSlot.CHEST, new ItemStack(n10Armor("black_tortoise_armor")));
            helper.m_246336_(EquipmentSetService.pieceCount(npc, EquipmentSet.FOUR_SYMBOLS) == 1,
                    "NPC hands must reject the independent blade from set progress");
            // Adding the White Tiger leggings brings the NPC to 2, the same count a player gets
            // from two armor pieces.
            npc.m_8061_(EquipmentSlot.LEGS, new ItemStack(n10Armor("white_tiger_leggings")));
            helper.m_246336_(EquipmentSetService.pieceCount(npc, EquipmentSet.FOUR_SYMBOLS) == 2,
                    "NPC armor must use the same four-slot threshold authority as players");
            helper.m_177412_();
        } finally {
            // The NPC is cleaned first, then the player. Each cleanup clears that owner's set and
            // cooldown state before the entity is removed or quarantined.
            cleanupNpc(npc);
            cleanupPlayer(level, player);
        }
    }

    /**
     * Walks the four live resonance pairs and checks that each yields exactly one element.
     * assertOnly checks all five elements, so a pair that also lit a second element would fail.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void allReachableResonancesRequireFormalContributors(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "live-elements");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            data.setEquipmentSlot(4, new ItemStack(ModItems.SOUL_SEIZING_BELL.get()));
            player.m_8061_(EquipmentSlot.LEGS, new ItemStack(n10Armor("white_tiger_leggings")));
            // The Soul Seizing Bell in accessory slot 4 plus the White Tiger leggings must light
            // Metal and nothing else.
            assertOnly(helper, player, QiElement.METAL);

            // The loadout is cleared between pairs so pieces from the previous pair cannot leak a
            // resonance into the next check.
            clearPlayerLoadout(player, data);
            // Wood is the one pair built from a weapon and an accessory: the blade in the main
            // hand plus the Heartlink pendant in slot 4. The other three pairs are accessory plus
            // armor.
            equipWeaponAccessory(player, data, ModItems.AZURE_DRAGON_BLADE.get(), ModItems.HEARTLINK_PENDANT.get());
            assertOnly(helper, player, QiElement.WOOD);

            clearPlayerLoadout(player, data);
            // The Impermanence ring with the Black Tortoise chest piece must give Water only.
            data.setEquipmentSlot(4, new ItemStack(ModItems.IMPERMANENCE_RING.get()));
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(n10Armor("black_tortoise_armor")));
            assertOnly(helper, player, QiElement.WATER);

            clearPlayerLoadout(player, data);
            // Twin Jade with the Vermilion Bird boots must give Fire only. This loadout is still
            // equipped when the Earth check below runs.
            data.setEquipmentSlot(4, new ItemStack(ModItems.TWIN_JADE.get()));
            player.m_8061_(EquipmentSlot.FEET, new ItemStack(n10Armor("vermilion_bird_boots")));
            assertOnly(helper, player, QiElement.FIRE);

            // The retired Earth pair must leave no resonance behind.
            helper.m_246336_(!EquipmentSetService.hasElementalResonance(player, QiElement.EARTH),
                    "Retiring the only Earth set pair must not leave a phantom resonance");
            helper.m_177412_();
        } finally {
            cleanupPlayer(level, player);
        }
    }

    /**
     * Runs on a bare CultivationData with no entity. It checks that the equipment Zhenyuan bonus
     * exists only in the effective getters, and that both the NBT round-trip and copyFrom drop it.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void zhenyuanBonusIsTransientSaturatingAndNeverBakedIntoRawNbt(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        // Four distinct allocations, 11 to 14, so a bonus applied to the wrong attribute would
        // show up as a wrong number.
        data.setAttrConstitution(11);
        data.setAttrPhysique(12);
        data.setAttrAgility(13);
        data.setAttrSpellPower(14);
        // A Qi sea of Integer.MAX_VALUE is the overflow probe. Adding 5 in plain int arithmetic
        // would wrap to a negative value, so the effective getter must clamp at MAX_VALUE.
        data.setAttrQiSea(Integer.MAX_VALUE);
        // With a bonus of 5, constitution reads 11 through the raw getter and 11 + 5 = 16 through
        // the effective getter.
        data.setEquipmentZhenyuanBonus(5);

        // Plain getters return the raw allocation; effective getters add the
        // saturating bonus.
        helper.m_246336_(data.getAttrConstitution() == 11
                        && data.getEffectiveAttrConstitution() == 16
                        && data.getAttrQiSea() == Integer.MAX_VALUE
                        && data.getEffectiveAttrQiSea() == Integer.MAX_VALUE,
                "Effective +5 must saturate without changing any allocated getter");

        // Serializes data that still holds the bonus of 5. Reading the bonus as 0 after
        // deserializeNBT shows it was never written into the tag, while the raw 11 and MAX_VALUE
        // survive.
        CompoundTag saved = data.serializeNBT();
        CultivationData restored = new CultivationData();
        restored.deserializeNBT(saved);
        helper.m_246336_(restored.getAttrConstitution() == 11
                        && restored.getAttrQiSea() == Integer.MAX_VALUE
                        && restored.getEquipmentZhenyuanBonus() == 0,
                "Equipment Zhenyuan must not enter durable cultivation NBT");

        // The same check for the in-memory copy path: raw allocations carry over and the bonus
        // reads 0.
        CultivationData copied = new CultivationData();
        copied.copyFrom(data);
        helper.m_246336_(copied.getAttrConstitution() == 11
                        && copied.getAttrQiSea() == Integer.MAX_VALUE
                        && copied.getEquipmentZhenyuanBonus() == 0,
                "Clone copy must retain raw allocation without baking the transient set bonus");
        helper.m_177412_();
    }

    /**
     * Pins the exact integer results of the Wood and Water scalers and the Origin health-recovery
     * ladder, including saturation at Long.MAX_VALUE.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void woodAndWaterArithmeticFreezeRoundingAndOverflow(GameTestHelper helper) {
        // Worked values for floor(base * 1.15). A base of 1 gives 1.15, floored to 1. A base of 19
        // gives 21.85, floored to 21. A base of 20 gives exactly 23. Long.MAX_VALUE would
        // overflow, so it must saturate to Long.MAX_VALUE.
        helper.m_246336_(EquipmentQiRestorationHelper.scaleWoodRecovery(1L) == 1L
                        && EquipmentQiRestorationHelper.scaleWoodRecovery(19L) == 21L
                        && EquipmentQiRestorationHelper.scaleWoodRecovery(20L) == 23L
                        && EquipmentQiRestorationHelper.scaleWoodRecovery(Long.MAX_VALUE) == Long.MAX_VALUE,
                "Wood must compute exact floor(base*1.15) with saturating long arithmetic");
        // Worked values for ceil(base * 0.90), never below 1. A base of 1 gives 0.9, raised to 1.
        // A base of 9 gives 8.1, ceiled to 9. A base of 10 gives exactly 9. Long.MAX_VALUE times 9
        // / 10 is 8301034833169298226.3, ceiled to ...227; a double product cannot hold that value
        // exactly.
        helper.m_246336_(EquipmentQiRestorationHelper.scaleWaterCost(1L) == 1L
                        && EquipmentQiRestorationHelper.scaleWaterCost(9L) == 9L
                        && EquipmentQiRestorationHelper.scaleWaterCost(10L) == 9L
                        && EquipmentQiRestorationHelper.scaleWaterCost(Long.MAX_VALUE)
                        == 8_301_034_833_169_298_227L,
                "Water must preserve minimum one and freeze ceil(base*0.90) rounding");
        // 20 max health times 0.02 is 0.40, compared within 1e-6. A rule that rounded small heals
        // up to one point would give 1.0 and fail here.
        helper.m_246336_(Math.abs(EquipmentSetEffectService.originHealthRecoveryAmount(20.0f) - 0.40f) < 0.000_001f,
                "Origin Returning base health regeneration must be exact two percent, not min-one");
        // The ladder by piece count: 1 piece gives 0, 2 gives 0.02, and 3 and 4 both give 0.03.
        // The two-argument form with 3 pieces on 20 health gives 20 * 0.03 = 0.60.
        helper.m_246336_(EquipmentSetEffectService.originRecoveryRatio(1) == 0.0f
                        && EquipmentSetEffectService.originRecoveryRatio(2) == 0.02f
                        && EquipmentSetEffectService.originRecoveryRatio(3) == 0.03f
                        && EquipmentSetEffectService.originRecoveryRatio(4) == 0.03f
                        && Math.abs(EquipmentSetEffectService.originHealthRecoveryAmount(20.0f, 3) - 0.60f)
                        < 0.000_001f,
                "The Origin ladder must jump to three percent at the third piece and hold there");
        helper.m_177412_();
    }

    /**
     * Checks the Origin ladder on a live player. Two pieces keep poison and wither, and three
     * purge them while still healing. The four-piece ward refuses bypass damage, saves one fatal
     * state, then refuses again while its cooldown runs.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void originThreePiecePurgesAndFourPieceWardSurvivesOncePerCooldown(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "origin-ladder");
        WanderingCultivatorEntity attacker = npc(helper, level, new BlockPos(4, 3, 4));
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // Robe and boots form the two-piece starting loadout.
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.ORIGIN_RETURNING_ROBE.get()));
            player.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.VITAL_QI_BOOTS.get()));
            // Both effects last 400 ticks, so they cannot lapse on their own between the two
            // tickSecond calls; only a purge removes them.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 400, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 400, 0));
            // Half of max health leaves room for the three-piece heal to show as a strict
            // increase.
            player.m_21153_(player.m_21233_() * 0.5f);
            EquipmentSetEffectService.tickSecond(player);
            helper.m_246336_(player.m_21023_(MobEffects.f_19614_) && player.m_21023_(MobEffects.f_19615_),
                    "Two Origin pieces must not purge poison or wither");

            // The cap is the third piece. Health is sampled just before the tick, so the increase
            // is measured across that single tickSecond.
            player.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.GUIYUAN_CAP.get()));
            float beforeHealth = player.m_21223_();
            EquipmentSetEffectService.tickSecond(player);
            helper.m_246336_(!player.m_21023_(MobEffects.f_19614_)
                            && !player.m_21023_(MobEffects.f_19615_)
                            && player.m_21223_() > beforeHealth,
                    "Three Origin pieces must purge poison and wither while still healing");

            // An attack source from the NPC, reused for every ward attempt, so only piece count,
            // health and cooldown vary between the calls.
            var ordinary = level.m_269111_().m_269333_(attacker);
            // Still three pieces here, so the ward must decline even this ordinary source.
            helper.m_246336_(!EquipmentSetEffectService.tryOriginDeathWard(player, ordinary),
                    "The Origin ward must stay inert below four pieces");
            player.m_8061_(EquipmentSlot.LEGS, new ItemStack(ModItems.GUIYUAN_LEGGINGS.get()));
            // With all four pieces on, the bypass source named in the message is still refused.
            // The ward succeeds on the very next call, which shows this refusal did not start the
            // cooldown.
            helper.m_246336_(!EquipmentSetEffectService.tryOriginDeathWard(player, level.m_269111_().m_269341_()),
                    "Void and /kill damage must never be warded");

            // Zero health is the fatal state the ward responds to. A true result must leave at
            // least 30% of max health, for example 6 of 20.
            player.m_21153_(0.0f);
            helper.m_246336_(EquipmentSetEffectService.tryOriginDeathWard(player, ordinary),
                    "Four Origin pieces must ward one fatal blow");
            helper.m_246336_(player.m_21223_() >= player.m_21233_() * 0.30f,
                    "A warded wearer must come back with at least the restored fraction alive");
            // The same fatal state again. The first ward started the cooldown, so this call must
            // return false.
            player.m_21153_(0.0f);
            helper.m_246336_(!EquipmentSetEffectService.tryOriginDeathWard(player, ordinary),
                    "A second fatal blow inside the ward cooldown must be fatal");
            // The ward also restores Qi, and the pool read from the capability must not end below
            // zero.
            helper.m_246336_(data.getCurrentQi() >= 0L, "The ward Qi restoration must never leave a negative pool");
            helper.m_177412_();
        } finally {
            cleanupNpc(attacker);
            cleanupPlayer(level, player);
        }
    }

    /**
     * Drives a real {@code hurt()} call so the full damage-to-death pipeline is
     * exercised, not only the ward helper.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 120)
    public static void originWardSurvivesTheRealHurtToDeathPipelineOncePerCooldown(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The wearer is a vanilla entity type cast to Mob, and it is checked for null before use.
        Mob wearer = (Mob) EntityType.f_20510_.m_20615_(level);
        helper.m_246336_(wearer != null, "The vanilla death fixture must be constructible");
        try {
            // Placed at the block center of relative (6, 3, 6) through the +0.5 offsets on x and
            // z.
            BlockPos pos = helper.m_177449_(new BlockPos(6, 3, 6));
            wearer.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
            wearer.m_21557_(true);
            wearer.m_20225_(true);
            equipOriginFourPieces(wearer);
            for (EquipmentSlot slot : ORIGIN_SLOTS) {
                wearer.m_21409_(slot, 0.0f);
            }
            // Clears any leftover set and cooldown state for this entity before it joins the
            // level, so the first lethal hit meets a ready ward.
            EquipmentSetEffectService.clearOwnerForGameTest(wearer);
            helper.m_246336_(level.m_7967_(wearer), "The vanilla death fixture must enter the level");
            // The count must be 4 before any damage, so a missed ward cannot be blamed on a
            // partial loadout.
            helper.m_246336_(EquipmentSetService.pieceCount(wearer, EquipmentSet.ORIGIN_RETURNING) == 4,
                    "The pipeline fixture must actually wear the full four-piece Origin set");

            // Current game time in ticks. The ward cooldown must end at least 1200 ticks later,
            // which is one minute at 20 ticks per second.
            long now = level.m_7654_().m_129783_().m_46467_();
            DamageSource lethal = level.m_269111_().m_269425_();
            // 1000 damage exceeds any health this fixture has, so the hit is fatal unless the ward
            // intervenes. The boolean result records whether the hit was admitted.
            boolean firstAdmitted = wearer.m_6469_(lethal, 1000.0f);
            // Read right after the first hit. The final check compares the cooldown with this
            // exact value.
            long readyAt = EquipmentSetEffectService.procCooldownReadyAt(
                    wearer, EquipmentSet.ORIGIN_RETURNING);
            helper.m_246336_(firstAdmitted
                            && wearer.m_6084_() && !wearer.m_21224_()
                            && wearer.m_21223_() >= wearer.m_21233_() * 0.30f
                            && readyAt >= now + 1200L,
                    "A real lethal hurt() must be warded by the production death chain: admitted="
                            + firstAdmitted + ", alive=" + wearer.m_6084_()
                            + ", health=" + wearer.m_21223_() + "/" + wearer.m_21233_()
                            + ", wardReadyAt=" + readyAt + ", now=" + now);

            // Reset the hurt timers so the second blow is admitted; the ward is on
            // cooldown, so it must kill.
            wearer.f_19802_ = 0;
            wearer.f_20916_ = 0;
            // The cooldown is still running, so this second 1000-damage hit must leave the wearer
            // either not alive or dying.
            wearer.m_6469_(lethal, 1000.0f);
            helper.m_246336_(!wearer.m_6084_() || wearer.m_21224_(),
                    "A second lethal blow inside the ward cooldown must really kill: health="
                            + wearer.m_21223_() + ", alive=" + wearer.m_6084_());
            // The check is equality, not ">=", so the refused second ward must neither restart nor
            // extend the cooldown.
            helper.m_246336_(EquipmentSetEffectService.procCooldownReadyAt(
                            wearer, EquipmentSet.ORIGIN_RETURNING) == readyAt,
                    "A blocked second ward must not extend or refresh the committed cooldown");
            helper.m_177412_();
        } finally {
            // Owner state is cleared first. Then every ItemEntity within 8 blocks of the wearer's
            // box is removed, so items from the kill do not linger into later tests, and the
            // wearer itself is removed last.
            EquipmentSetEffectService.clearOwnerForGameTest(wearer);
            for (net.minecraft.world.entity.item.ItemEntity dropped :
                    level.m_45976_(net.minecraft.world.entity.item.ItemEntity.class,
                            wearer.m_20191_().m_82400_(8.0))) {
                dropped.m_146870_();
            }
            wearer.m_146870_();
        }
    }

    /** The Origin ward must run strictly between the paid saves and the soul death authority. */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void originWardPriorityMustOutrankTheSoulDeathAuthority(GameTestHelper helper) {
        // Reads the annotations by reflection instead of firing events, so the test checks
        // declared priorities. Each of the three owners must declare exactly one LivingDeathEvent
        // subscriber.
        SubscribeEvent ward = onlyLivingDeathSubscription(helper, FinalHealthDamageHandler.class);
        SubscribeEvent soul = onlyLivingDeathSubscription(helper, SoulStateHandler.class);
        SubscribeEvent paidSaves = onlyLivingDeathSubscription(helper, QingdiLongevityHandler.class);

        // Forge orders priorities HIGHEST, HIGH, NORMAL, LOW, LOWEST and runs lower ordinals
        // first, so LOWEST makes the soul authority the last band.
        helper.m_246336_(soul.priority() == net.minecraftforge.eventbus.api.EventPriority.LOWEST,
                "The soul death authority must stay at LOWEST: " + soul.priority());
        // The paid saves need a strictly lower ordinal than the ward. For example NORMAL (2)
        // against a LOW (3) ward passes, while equal priorities fail.
        helper.m_246336_(paidSaves.priority().ordinal() < ward.priority().ordinal(),
                "Personal shield / set lethal save / rebirth / revival pills must still outrank the Origin ward: paid="
                        + paidSaves.priority() + ", ward=" + ward.priority());
        // The ordinals must differ because subscribers sharing a priority run in registration
        // order, which the test refuses to depend on.
        helper.m_246336_(ward.priority().ordinal() < soul.priority().ordinal(),
                "The Origin ward must be strictly earlier than the soul death authority, never a same-priority registration-order coin flip: ward="
                        + ward.priority() + ", soul=" + soul.priority());
        // With receiveCanceled false, the bus skips the ward once an earlier save has canceled the
        // death.
        helper.m_246336_(!ward.receiveCanceled(),
                "The ward seam must respect an earlier save's cancellation");
        // An empty list means the class declares no method that takes a LivingDeathEvent and
        // carries SubscribeEvent.
        helper.m_246336_(livingDeathSubscriptions(EquipmentEffectHandler.class).isEmpty(),
                "EquipmentEffectHandler must no longer own a competing LivingDeathEvent subscriber");

        // Collects every subscriber declared by the listed owners at the ward's priority,
        // formatted as Owner@PRIORITY so the failure message names each clash.
        List<String> rivals = new ArrayList<>();
        for (Class<?> owner : DEATH_EVENT_OWNERS) {
            for (SubscribeEvent subscription : livingDeathSubscriptions(owner)) {
                if (subscription.priority() != ward.priority()) {
                    continue;
                }
                // The ward subscriber itself, which ignores canceled events, is not a rival.
                if (owner == FinalHealthDamageHandler.class && !subscription.receiveCanceled()) {
                    continue;
                }
                rivals.add(owner.getSimpleName() + "@" + subscription.priority());
            }
        }
        helper.m_246336_(rivals.isEmpty(),
                "Nothing else may subscribe LivingDeathEvent at the ward's priority: " + rivals);
        helper.m_177412_();
    }

    /**
     * The player death seam must cancel the death, revive, publish the ward
     * cooldown, and keep the later soul authority from converting the player.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void originWardPlayerPathPublishesItsCooldownAndSuppressesTheSoulDeath(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "origin-ward-player-path");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            equipOriginFourPieces(player);
            // Equipping a technique makes the player a cultivator. Without one the soul-conversion
            // branch could not fire, and the check below would pass without testing anything.
            data.setEquippedTechniqueId(Technique.FRAGMENT.id());
            helper.m_246336_(data.hasEquippedTechnique(),
                    "The fixture must be a cultivator, or the soul death branch under test is dead");

            long now = level.m_7654_().m_129783_().m_46467_();
            // Zero health plus a fresh death event recreate the moment the death seam handles; the
            // same event object is later handed to the soul handler.
            player.m_21153_(0.0f);
            LivingDeathEvent death = new LivingDeathEvent(player, level.m_269111_().m_269425_());
            // Capture opens before the handler runs and closes in finally, so capture mode is
            // switched off even if the handler throws.
            EquipmentSetEffectService.beginProcCooldownCaptureForGameTest();
            List<SetProcCooldownSyncPacket> published;
            try {
                // The fallback handler is called directly rather than through the bus, so only
                // this seam's behavior is measured.
                FinalHealthDamageHandler.onLivingDeathFallback(death);
            } finally {
                published = EquipmentSetEffectService.endProcCooldownCaptureForGameTest();
            }
            long readyAt = EquipmentSetEffectService.procCooldownReadyAt(player, EquipmentSet.ORIGIN_RETURNING);
            // contains relies on the packet's equality, so a published packet must carry
            // ORIGIN_RETURNING and exactly the readyAt read back from the service.
            helper.m_246336_(death.isCanceled()
                            && player.m_6084_()
                            && player.m_21223_() >= player.m_21233_() * 0.30f
                            && readyAt >= now + 1200L
                            && published.contains(new SetProcCooldownSyncPacket(
                                    EquipmentSet.ORIGIN_RETURNING, readyAt)),
                    "The LOW death seam must cancel, revive and publish the ward badge: canceled="
                            + death.isCanceled() + ", health=" + player.m_21223_()
                            + ", wardReadyAt=" + readyAt + ", published=" + published);

            // The soul handler receives the event the seam already canceled. It must leave
            // soulState false and the player alive.
            SoulStateHandler.onLivingDeath(death);
            helper.m_246336_(!data.isSoulState() && player.m_6084_(),
                    "A warded cultivator must never be converted into a soul: soulState="
                            + data.isSoulState() + ", alive=" + player.m_6084_());
            helper.m_177412_();
        } finally {
            // Soul state and the technique id live in the capability data, and clearPlayerLoadout
            // does not reset them, so they are undone before the shared cleanup.
            CultivationCapability.get(player).ifPresent(data -> {
                data.setSoulState(false);
                data.setEquippedTechniqueId("");
            });
            cleanupPlayer(level, player);
        }
    }

    /**
     * Checks that Void Step compares and charges one Water-reduced cost. One Qi short is refused
     * with no movement; exactly the cost is admitted and drains Qi to zero. Jump and dash are each
     * tested this way.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void voidStepUsesOneWaterAdjustedQuoteForThresholdAndPayment(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "void-step-water-cost");
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        try {
            // The realm and the enabled spell make Void Step usable. The ring in slot 4 plus the
            // Black Tortoise chest piece give the Water resonance that lowers the cost.
            data.setRealm(Realm.VOID_REFINING);
            data.setSpellEnabled(Spell.VOID_STEP, true);
            data.setEquipmentSlot(4, new ItemStack(ModItems.IMPERMANENCE_RING.get()));
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(n10Armor("black_tortoise_armor")));

            // The raw jump cost 15 -> Water 14.
            BlockPos high = helper.m_177449_(new BlockPos(8, 10, 8));
            player.m_7678_(high.m_123341_() + 0.5, high.m_123342_(), high.m_123343_() + 0.5, 0.0f, 0.0f);
            // Velocity is zeroed, so any nonzero motion after a packet can only come from Void
            // Step.
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0f;
            // ceil(15 * 0.9) = ceil(13.5) = 14, taken from the helper so the test and the handler
            // share one formula.
            long jumpCost = EquipmentQiRestorationHelper.scaleWaterCost(15L);
            // 13 Qi, one below the quote. The handler must leave Qi at 13 and velocity at zero.
            data.setCurrentQi(jumpCost - 1L);
            VoidStepHandler.handlePacket(player, VoidStepPacket.Op.JUMP_3_BLOCKS, 0, 0.0f);
            helper.m_246336_(data.getCurrentQi() == jumpCost - 1L
                            && player.m_20184_().equals(Vec3.f_82478_),
                    "Void Step jump must reject one Qi below its Water-adjusted quote");
            // Exactly 14 Qi: the jump must drain the pool to 0 and give an upward velocity
            // component.
            data.setCurrentQi(jumpCost);
            VoidStepHandler.handlePacket(player, VoidStepPacket.Op.JUMP_3_BLOCKS, 0, 0.0f);
            helper.m_246336_(data.getCurrentQi() == 0L && player.m_20184_().f_82480_ > 0.0,
                    "Void Step jump must admit and pay that exact adjusted quote");

            // The raw dash cost 60 -> 54.
            long dashCost = EquipmentQiRestorationHelper.scaleWaterCost(60L);
            // Velocity is reset so the dash's motion starts from zero. The dash quote is ceil(60 *
            // 0.9) = 54.
            player.m_20256_(Vec3.f_82478_);
            // 53 Qi, one below 54, must be refused with Qi and velocity unchanged.
            data.setCurrentQi(dashCost - 1L);
            VoidStepHandler.handlePacket(player, VoidStepPacket.Op.DASH, 1, 0.0f);
            helper.m_246336_(data.getCurrentQi() == dashCost - 1L
                            && player.m_20184_().equals(Vec3.f_82478_),
                    "Void Step dash must reject one Qi below its Water-adjusted quote");
            data.setCurrentQi(dashCost);
            VoidStepHandler.handlePacket(player, VoidStepPacket.Op.DASH, 1, 0.0f);
            helper.m_246336_(data.getCurrentQi() == 0L && player.m_20184_().m_82556_() > 0.0,
                    "Void Step dash must admit and pay that exact adjusted quote");
            helper.m_177412_();
        } finally {
            // Stops any movement Void Step started, then disables the spell and resets realm and
            // Qi before the shared player cleanup.
            VoidStepHandler.cancelMovementForFlameDash(player);
            data.setSpellEnabled(Spell.VOID_STEP, false);
            data.setRealm(Realm.MORTAL);
            data.setCurrentQi(0L);
            cleanupPlayer(level, player);
        }
    }

    /**
     * Covers Wood resonance on Qi consumables. Players are tested through the items' own use path
     * and NPCs through EquipmentQiRestorationHelper.restore. No presentation may fire, and a gain
     * clamped at the Qi cap must report only what was actually added.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void qiConsumablesShareWoodRecoveryAndProcOnlyForActualExtraGain(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "wood-consumables");
        WanderingCultivatorEntity npc = npc(helper, level, new BlockPos(4, 3, 4));
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        try {
            data.setRealm(Realm.VOID_REFINING);
            // The blade in the main hand plus the Heartlink pendant in slot 4 is the Wood pair;
            // the Void Refining realm is set just above.
            player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.AZURE_DRAGON_BLADE.get()));
            data.setEquipmentSlot(4, new ItemStack(ModItems.HEARTLINK_PENDANT.get()));
            data.setCurrentQi(0L);
            // Use the real consumables so their own call sites are covered.
            ItemStack stone = new ItemStack(ModItems.LOW_SPIRIT_STONE.get());
            // Calls the stone item's own use method on a fresh stack, so Qi rises only through the
            // stone's code. Starting from 0, the pool reads the post-Wood gain of 11.
            ModItems.LOW_SPIRIT_STONE.get().m_5922_(stone, level, player);
            helper.m_246336_(data.getCurrentQi() == 11L,
                    "Player spirit stones must route their positive Qi through Wood resonance");
            data.setCurrentQi(0L);
            // Qi is reset to 0 so the pill is measured alone, and it must also land on 11.
            ItemStack pill = new ItemStack(ModItems.PILL_QI_RECOVERY_LOW.get());
            ModItems.PILL_QI_RECOVERY_LOW.get().m_5922_(pill, level, player);
            helper.m_246336_(data.getCurrentQi() == 11L,
                    "Player recovery pills must route their positive Qi through Wood resonance");

            npc.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.AZURE_DRAGON_BLADE.get()));
            npc.trySetCultivationEquipmentSlot(4, new ItemStack(ModItems.HEARTLINK_PENDANT.get()));
            // Qi 0 of 100. restore with base 20 must return floor(20 * 1.15) = 23, and the pool
            // must read 23.
            npc.setCombatQiForGameTest(0L, 100L);
            // Clears earlier owner state so the resonance call below starts with nothing recorded.
            EquipmentSetEffectService.clearOwnerForGameTest(npc);
            helper.m_246336_(EquipmentQiRestorationHelper.restore(npc, 20L) == 23L
                            && npc.getCurrentQi() == 23L
                            && !EquipmentSetEffectService.onElementalResonanceApplied(
                                    npc, null, QiElement.WOOD, 20.0, 23.0),
                    "NPC consumable recovery must share exact Wood math and stay silent");

            EquipmentSetEffectService.clearOwnerForGameTest(npc);
            // Qi 99 of 100. The 23-point Wood gain is clamped at the cap, so restore must return
            // the actual gain of 1. The 1.0-to-2.0 resonance call must then return false and
            // record no retired throttle state.
            npc.setCombatQiForGameTest(99L, 100L);
            helper.m_246336_(EquipmentQiRestorationHelper.restore(npc, 20L) == 1L
                            && !EquipmentSetEffectService.onElementalResonanceApplied(
                                    npc, null, QiElement.WOOD, 1.0, 2.0)
                            && !EquipmentSetEffectService.hasRetiredVisualThrottleState(npc),
                    "A clamped gain must stay silent and write no retired throttle key");
            helper.m_177412_();
        } finally {
            data.setRealm(Realm.MORTAL);
            data.setCurrentQi(0L);
            cleanupNpc(npc);
            cleanupPlayer(level, player);
        }
    }

    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void procPresentationFallsBackOnlyFromAbsentOwnerToLoadedTarget(GameTestHelper helper) {
        // Fall back to the target only when the owner is not loaded; a loaded
        // owner with the wrong UUID must fail closed.
        helper.m_246336_(EquipmentProcPresentationRules.selectAnchor(true, true, true)
                        == EquipmentProcPresentationRules.Anchor.OWNER,
                "A valid loaded owner remains the primary proc presentation anchor");
        // Both owner flags false and the target flag true: the anchor falls back to TARGET.
        helper.m_246336_(EquipmentProcPresentationRules.selectAnchor(false, false, true)
                        == EquipmentProcPresentationRules.Anchor.TARGET,
                "A target tracker must still see the proc when the owner is not loaded");
        helper.m_246336_(EquipmentProcPresentationRules.selectAnchor(false, false, false)
                        == EquipmentProcPresentationRules.Anchor.NONE,
                "No loaded owner or target must fail closed");
        // First flag true and second false is the case the message calls a loaded owner with the
        // wrong UUID. It yields NONE, not TARGET, even though the target flag is true.
        helper.m_246336_(EquipmentProcPresentationRules.selectAnchor(true, false, true)
                        == EquipmentProcPresentationRules.Anchor.NONE,
                "A loaded owner ID with the wrong UUID must fail closed instead of falling back");
        helper.m_177412_();
    }

    /** Threshold checks for the live sets and the retired tombstones. */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void liveSetThresholdsRequireDistinctFormalPiecesAndTombstonesStayInert(GameTestHelper helper) {
        // One player steps through every live set's thresholds, clearing the loadout between sets.
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "six-thresholds");
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // Peerless and Spirit-Seizing both go through accessory slots 4 and 5. The helper
            // clears the loadout and checks that one piece does not reach 2 and two distinct
            // pieces do.
            assertTwoPieceThreshold(helper, player, data, EquipmentSet.PEERLESS,
                    new ItemStack(ModItems.IMPERMANENCE_RING.get()), new ItemStack(ModItems.TWIN_JADE.get()), true);
            assertTwoPieceThreshold(helper, player, data, EquipmentSet.SPIRIT_SEIZING,
                    new ItemStack(ModItems.SOUL_SEIZING_BELL.get()), new ItemStack(ModItems.HEARTLINK_PENDANT.get()), true);

            clearPlayerLoadout(player, data);
            // Origin is built one armor slot at a time: chest alone gives 1, feet make 2, head
            // makes 3 and legs make 4.
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.ORIGIN_RETURNING_ROBE.get()));
            helper.m_246336_(!EquipmentSetService.hasSet(player, EquipmentSet.ORIGIN_RETURNING, 2),
                    "Origin must not activate at one piece");
            player.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.VITAL_QI_BOOTS.get()));
            helper.m_246336_(EquipmentSetService.hasSet(player, EquipmentSet.ORIGIN_RETURNING, 2),
                    "Origin must activate at two pieces");
            player.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.GUIYUAN_CAP.get()));
            // True at 3 and false at 4 pins the count to exactly 3 after the cap.
            helper.m_246336_(EquipmentSetService.hasSet(player, EquipmentSet.ORIGIN_RETURNING, 3)
                            && !EquipmentSetService.hasSet(player, EquipmentSet.ORIGIN_RETURNING, 4),
                    "The Origin cap must advance the head slot to exactly three pieces");
            player.m_8061_(EquipmentSlot.LEGS, new ItemStack(ModItems.GUIYUAN_LEGGINGS.get()));
            helper.m_246336_(EquipmentSetService.pieceCount(player, EquipmentSet.ORIGIN_RETURNING) == 4,
                    "The Origin trousers must complete the LEGS slot chain at four pieces");

            clearPlayerLoadout(player, data);
            // The two retired sets must report maximumPieces of 0 and count 0 pieces on the
            // emptied loadout.
            helper.m_246336_(EquipmentSet.UNDYING.maximumPieces() == 0
                            && EquipmentSet.THREE_TALENTS.maximumPieces() == 0
                            && EquipmentSetService.pieceCount(player, EquipmentSet.UNDYING) == 0
                            && EquipmentSetService.pieceCount(player, EquipmentSet.THREE_TALENTS) == 0,
                    "Retired set ordinals must remain inert compatibility tombstones");

            clearPlayerLoadout(player, data);
            // Blade in hand plus helm: the count must be 1, so only the helm counts.
            player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(ModItems.AZURE_DRAGON_BLADE.get()));
            player.m_8061_(EquipmentSlot.HEAD, new ItemStack(n10Armor("azure_dragon_helm")));
            helper.m_246336_(EquipmentSetService.pieceCount(player, EquipmentSet.FOUR_SYMBOLS) == 1,
                    "The retained blade must add zero progress to the new armor-only set");
            // The chest piece makes 2: hasSet is true at 2 and false at 3.
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(n10Armor("black_tortoise_armor")));
            helper.m_246336_(EquipmentSetService.hasSet(player, EquipmentSet.FOUR_SYMBOLS, 2)
                            && !EquipmentSetService.hasSet(player, EquipmentSet.FOUR_SYMBOLS, 3),
                    "Four-Symbols critical threshold must be exactly two");
            player.m_8061_(EquipmentSlot.LEGS, new ItemStack(n10Armor("white_tiger_leggings")));
            helper.m_246336_(EquipmentSetService.hasSet(player, EquipmentSet.FOUR_SYMBOLS, 3)
                            && !EquipmentSetService.hasSet(player, EquipmentSet.FOUR_SYMBOLS, 4),
                    "Four-Symbols lethal threshold must be exactly three");
            player.m_8061_(EquipmentSlot.FEET, new ItemStack(n10Armor("vermilion_bird_boots")));
            helper.m_246336_(EquipmentSetService.hasSet(player, EquipmentSet.FOUR_SYMBOLS, 4),
                    "Four-Symbols composite follow-up threshold must be exactly four");
            helper.m_177412_();
        } finally {
            cleanupPlayer(level, player);
        }
    }

    /**
     * Checks that standing effects publish nothing. The resonance hook must return false for every
     * element and every value pair. The two-piece Origin tick must still heal and restore Qi
     * without writing presentation state.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void standingSetEffectsPublishNoPresentationAtAll(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = npc(helper, level, new BlockPos(4, 3, 4));
        try {
            // Ring in slot 4 plus the Black Tortoise chest piece is a Water loadout. The loop
            // still calls the resonance hook for all five elements.
            npc.trySetCultivationEquipmentSlot(4, new ItemStack(ModItems.IMPERMANENCE_RING.get()));
            npc.m_8061_(EquipmentSlot.CHEST, new ItemStack(n10Armor("black_tortoise_armor")));
            // Start from a clean owner state before sampling.
            EquipmentSetEffectService.clearOwnerForGameTest(npc);
            // Three before/after pairs per element: unchanged 10 to 10, a one-point drop 10 to 9
            // and a 10% drop 20 to 18. All 15 calls must return false.
            for (QiElement element : new QiElement[] {
                    QiElement.METAL, QiElement.WOOD, QiElement.WATER, QiElement.FIRE, QiElement.EARTH
            }) {
                helper.m_246336_(!EquipmentSetEffectService.onElementalResonanceApplied(
                                npc, null, element, 10.0, 10.0)
                                && !EquipmentSetEffectService.onElementalResonanceApplied(
                                npc, null, element, 10.0, 9.0)
                                && !EquipmentSetEffectService.onElementalResonanceApplied(
                                npc, null, element, 20.0, 18.0),
                        "Elemental resonance must publish no presentation: " + element);
            }
            helper.m_246336_(!EquipmentSetEffectService.hasRetiredVisualThrottleState(npc),
                    "A silent standing path must not write the retired throttle keys either");

            // Swapping the chest to the Origin robe and adding the Vital Qi boots gives two Origin
            // pieces. Health 1 and Qi 0 of 100 leave room for both recoveries to show after one
            // tick.
            npc.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.ORIGIN_RETURNING_ROBE.get()));
            npc.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.VITAL_QI_BOOTS.get()));
            npc.m_21153_(1.0f);
            npc.setCombatQiForGameTest(0L, 100L);
            long maximumQi = npc.getMaxQi();
            EquipmentSetEffectService.tickSecond(npc);
            // A maximum of 0 or less is accepted because a pool with no capacity cannot rise above
            // 0.
            helper.m_246336_(npc.m_21223_() > 1.0f && (maximumQi <= 0L || npc.getCurrentQi() > 0L),
                    "The two-piece Origin recovery must still heal and restore Qi every second");
            helper.m_246336_(!EquipmentSetEffectService.hasRetiredVisualThrottleState(npc),
                    "The per-second Origin recovery must publish no presentation");

            helper.m_177412_();
        } finally {
            cleanupNpc(npc);
        }
    }

    /**
     * Checks that Peerless cancels an attack only after it has actually moved the target. An NPC
     * with open ground must be moved at least 2 blocks, and a walled-in NPC must stay put and keep
     * the hit. Bypass damage must never be dodged.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void peerlessDodgeCancelsOnlyAfterAResolvedSafeSideStep(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // NPCs at relative x 4, 8 and 14 on row z 8: the attacker, an open target and a target
        // that gets walled in.
        WanderingCultivatorEntity attacker = npc(helper, level, new BlockPos(4, 3, 8));
        WanderingCultivatorEntity open = npc(helper, level, new BlockPos(8, 3, 8));
        WanderingCultivatorEntity blocked = npc(helper, level, new BlockPos(14, 3, 8));
        try {
            // Lay a solid floor under the whole lane, then wall in the blocked
            // NPC on every side beyond its own 3x3 footprint.
            for (int x = 4; x <= 18; x++) {
                for (int z = 3; z <= 13; z++) {
                    level.m_7731_(helper.m_177449_(new BlockPos(x, 2, z)), Blocks.f_50069_.m_49966_(), 3);
                }
            }
            // Only the two targets wear Peerless; the attacker stays bare.
            equipPeerless(open);
            equipPeerless(blocked);
            BlockPos blockedCenter = blocked.m_20183_();
            // A ring out to 3 blocks from the blocked NPC. Of the 7 by 7 columns, the inner 3 by 3
            // (9) are skipped, leaving 40 columns filled 3 high (y 0..2), which is 120 blocks.
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    if (Math.abs(x) <= 1 && Math.abs(z) <= 1) {
                        continue;
                    }
                    for (int y = 0; y <= 2; y++) {
                        level.m_7731_(blockedCenter.m_7918_(x, y, z), Blocks.f_50080_.m_49966_(), 3);
                    }
                }
            }

            double startX = open.m_20185_();
            double startZ = open.m_20189_();
            boolean dodged = false;
            // Up to 256 attempts, stopping at the first dodge. Each attempt builds a fresh event,
            // so one attempt's cancel flag cannot carry over to the next.
            for (int attempt = 0; attempt < 256 && !dodged; attempt++) {
                LivingAttackEvent event = new LivingAttackEvent(open, level.m_269111_().m_269333_(attacker), 5.0f);
                dodged = EquipmentSetEffectService.tryPreAttackDefense(event);
                if (dodged) {
                    helper.m_246336_(event.isCanceled(),
                            "A successful Peerless relocation must cancel its admitted attack");
                }
            }
            // Squared horizontal distance. A value of 4.0 or more means at least 2 blocks moved,
            // which a 2.5-block step clears.
            double movedSqr = (open.m_20185_() - startX) * (open.m_20185_() - startX)
                    + (open.m_20189_() - startZ) * (open.m_20189_() - startZ);
            helper.m_246336_(dodged && movedSqr >= 4.0,
                    "Peerless must visibly resolve a safe 2.5-block side step before cancellation");

            double blockedX = blocked.m_20185_();
            double blockedZ = blocked.m_20189_();
            // All 256 attempts run here without an early exit. Each must return false and leave
            // its event uncanceled.
            for (int attempt = 0; attempt < 256; attempt++) {
                LivingAttackEvent event = new LivingAttackEvent(blocked, level.m_269111_().m_269333_(attacker), 5.0f);
                helper.m_246336_(!EquipmentSetEffectService.tryPreAttackDefense(event) && !event.isCanceled(),
                        "Peerless must not cancel when neither side has a safe destination");
            }
            // Exact equality, so a rejected step may not nudge the body at all.
            helper.m_246336_(blocked.m_20185_() == blockedX && blocked.m_20189_() == blockedZ,
                    "A rejected side step must leave the body exactly in place");

            // The bypass source against the open NPC, which could step aside, must still be
            // refused.
            LivingAttackEvent bypass = new LivingAttackEvent(open, level.m_269111_().m_269341_(), 5.0f);
            helper.m_246336_(!EquipmentSetEffectService.tryPreAttackDefense(bypass) && !bypass.isCanceled(),
                    "Peerless must reject un-interceptable bypass damage");
            helper.m_177412_();
        } finally {
            cleanupNpc(attacker);
            cleanupNpc(open);
            cleanupNpc(blocked);
        }
    }

    /**
     * Checks that Four-Symbols secondary damage waits until the primary hit has committed. Two
     * ticks later it must land and be caught by the victim's three-piece lethal save, which starts
     * the helm's save cooldown.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 120)
    public static void deferredFourSymbolsDamageReentersLethalAuthorityNextTick(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity attacker = npc(helper, level, new BlockPos(4, 3, 4));
        WanderingCultivatorEntity victim = npc(helper, level, new BlockPos(6, 3, 4));
        // The attacker wears all four Four-Symbols pieces.
        attacker.m_8061_(EquipmentSlot.HEAD, new ItemStack(n10Armor("azure_dragon_helm")));
        attacker.m_8061_(EquipmentSlot.CHEST, new ItemStack(n10Armor("black_tortoise_armor")));
        attacker.m_8061_(EquipmentSlot.LEGS, new ItemStack(n10Armor("white_tiger_leggings")));
        attacker.m_8061_(EquipmentSlot.FEET, new ItemStack(n10Armor("vermilion_bird_boots")));
        // Three Four-Symbols pieces give the victim the lethal save; the helm is
        // the source whose cooldown is checked afterwards.
        ItemStack victimSource = new ItemStack(n10Armor("azure_dragon_helm"));
        victim.m_8061_(EquipmentSlot.HEAD, victimSource);
        victim.m_8061_(EquipmentSlot.CHEST, new ItemStack(n10Armor("black_tortoise_armor")));
        victim.m_8061_(EquipmentSlot.LEGS, new ItemStack(n10Armor("white_tiger_leggings")));
        // Max health 10 and health 2, so 6 damage is fatal and only the lethal save can keep the
        // victim alive. The null check skips the attribute change if the entity lacks it.
        if (victim.m_21051_(Attributes.f_22276_) != null) {
            victim.m_21051_(Attributes.f_22276_).m_22100_(10.0D);
        }
        victim.m_21153_(2.0f);

        // Retries for up to 20 ticks until both NPCs are in the level's UUID index, then fires the
        // damage event. The last argument cleans both NPCs if the wait times out.
        awaitUuidIndexedPair(helper, level, attacker, victim, 20, () -> {
            try {
                // The damage event goes straight to afterAdmittedDamage. Health must still read 2
                // right afterwards, showing the secondary damage has not been applied yet.
                EquipmentSetEffectService.afterAdmittedDamage(new LivingDamageEvent(
                        victim, level.m_269111_().m_269104_(attacker, attacker), 6.0f));
                helper.m_246336_(victim.m_21223_() == 2.0f,
                        "Four-Symbols secondary damage must not re-enter before the primary commits");
            } catch (RuntimeException | Error failure) {
                cleanupNpc(attacker);
                cleanupNpc(victim);
                throw failure;
            }

            // Two ticks later the deferred 6 damage must have landed. Against 2 health it is
            // fatal, so the save must leave the victim alive at exactly 1 health with the helm's
            // cooldown no longer ready. The index flags in the message help diagnose a failure.
            helper.m_177306_(2L, () -> {
                try {
                    boolean cooldownReady = EquipmentProcCooldowns.isSetLethalSaveReady(victim, victimSource);
                    helper.m_246336_(victim.m_6084_() && victim.m_21223_() == 1.0f && !cooldownReady,
                            "Deferred six damage must pass the full lethal chain and activate Four-Symbols: health="
                                    + victim.m_21223_() + ", alive=" + victim.m_6084_()
                                    + ", cooldownReady=" + cooldownReady
                                    + ", actorIndexed=" + (level.m_8791_(attacker.m_20148_()) == attacker)
                                    + ", targetIndexed=" + (level.m_8791_(victim.m_20148_()) == victim));
                    helper.m_177412_();
                } finally {
                    cleanupNpc(attacker);
                    cleanupNpc(victim);
                }
            });
        }, () -> {
            cleanupNpc(attacker);
            cleanupNpc(victim);
        });
    }

    /**
     * Checks the three-piece lethal save end to end. Bypass damage cannot use it. A valid save
     * writes its cooldown onto the first source stack, the cooldown survives a stack NBT
     * round-trip, and the committed guard still cancels an attack after the armor is removed.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void lethalSetSourceCarriesDurableCooldownAndBypassCannotSave(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "armor-lethal-source");
        WanderingCultivatorEntity attacker = npc(helper, level, new BlockPos(4, 3, 4));
        try {
            // The helm is the source stack whose NBT and cooldown are inspected below.
            ItemStack sourceItem = new ItemStack(n10Armor("azure_dragon_helm"));
            player.m_8061_(EquipmentSlot.HEAD, sourceItem);
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(n10Armor("black_tortoise_armor")));
            player.m_8061_(EquipmentSlot.LEGS, new ItemStack(n10Armor("white_tiger_leggings")));

            // Bypass damage is tried first and must return false.
            helper.m_246336_(!EquipmentSetEffectService.trySetLethalSave(
                            player, level.m_269111_().m_269341_()),
                    "Uninterceptable bypass damage must never consume a set save");
            // The ordinary attack must be saved, and the helm's tag must gain the key
            // TeldavoProcReady_set_lethal_save.
            helper.m_246336_(EquipmentSetEffectService.trySetLethalSave(
                            player, level.m_269111_().m_269333_(attacker))
                            && sourceItem.m_41784_().m_128441_("TeldavoProcReady_set_lethal_save"),
                    "A valid save must freeze its first formal set source and write cooldown NBT");
            // The helm is written to a fresh tag and rebuilt as a new stack. The rebuilt stack
            // must still hold the key, and the save must read not ready for this player.
            ItemStack restored = ItemStack.m_41712_(sourceItem.m_41739_(new CompoundTag()));
            helper.m_246336_(restored.m_41784_().m_128441_("TeldavoProcReady_set_lethal_save")
                            && !EquipmentProcCooldowns.isSetLethalSaveReady(player, sourceItem),
                    "The source item layer and owner group must survive stack NBT round-trip");
            // All three pieces are removed. The later attack must still be canceled, so the guard
            // rests on the committed save, not on current equipment.
            player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            player.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
            LivingAttackEvent guardedAfterUnequip = new LivingAttackEvent(
                    player, level.m_269111_().m_269333_(attacker), 5.0f);
            helper.m_246336_(EquipmentSetEffectService.tryPreAttackDefense(guardedAfterUnequip)
                            && guardedAfterUnequip.isCanceled(),
                    "A committed lethal guard must remain active after its source is unequipped");
            helper.m_177412_();
        } finally {
            cleanupNpc(attacker);
            cleanupPlayer(level, player);
        }
    }

    /**
     * Checks that kill, void and tribulation damage are refused by one shared rule, and that none
     * of them consumes the set save, the Qingdi rebirth or the life pill.
     */
    @GameTest(m_177043_ = "equipmentSetCombatBatch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 100)
    public static void sharedLethalRuleRejectsKillVoidAndTribulationBeforeEverySave(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = player(helper, level, "unpreventable-lethal");
        WanderingCultivatorEntity attacker = npc(helper, level, new BlockPos(4, 3, 4));
        try {
            CultivationData data = CultivationCapability.get(player).orElseThrow();
            // The Qingdi technique is equipped first and confirmed live, so a missing rebirth
            // branch cannot make the check trivially pass.
            data.setEquippedTechniqueId(Technique.QINGDI_LONGEVITY.id());
            helper.m_246336_(QingdiLongevityHandler.isEquipped(player),
                    "The lethal rejection fixture must have a live Qingdi rebirth branch");
            ItemStack sourceItem = new ItemStack(n10Armor("azure_dragon_helm"));
            player.m_8061_(EquipmentSlot.HEAD, sourceItem);
            player.m_8061_(EquipmentSlot.CHEST, new ItemStack(n10Armor("black_tortoise_armor")));
            player.m_8061_(EquipmentSlot.LEGS, new ItemStack(n10Armor("white_tiger_leggings")));
            ItemStack pill = new ItemStack(ModItems.PILL_REJUVENATION_IMMORTAL.get());
            // The rejuvenation pill goes into backpack slot 9; its stack count is the evidence
            // that the pill was not spent.
            player.m_150109_().m_6836_(9, pill);

            DamageSource ordinary = level.m_269111_().m_269333_(attacker);
            DamageSource[] forbidden = {
                    level.m_269111_().m_287172_(), level.m_269111_().m_269341_(),
                    TribulationHandler.damageSourceForGameTest(level)
            };
            // Control case: an ordinary attack must still be eligible, so the rejections below
            // come from the source and not from a rule that refuses everything.
            helper.m_246336_(LethalSaveDamageRules.canPrevent(ordinary),
                    "An ordinary admitted attack must remain eligible for lethal arbitration");
            for (DamageSource source : forbidden) {
                helper.m_246336_(!LethalSaveDamageRules.canPrevent(source),
                        "Kill, void and tagged tribulation sources must share one rejection rule");
                // Health is reset to 5 each round, and 20 damage makes every round fatal.
                player.m_21153_(5.0f);
                LivingDamageEvent event = new LivingDamageEvent(player, source, 20.0f);
                // The shield and pill handlers are called directly in turn. Neither may cancel the
                // event, change health, spend the pill (count stays 1) or use up the set save.
                PersonalSpiritShieldHandler.onLivingDamage(event);
                LifeCreationPillHandler.onLivingDamage(event);
                helper.m_246336_(!event.isCanceled() && player.m_21223_() == 5.0f && pill.m_41613_() == 1
                                && EquipmentProcCooldowns.isSetLethalSaveReady(player, sourceItem),
                        "Forbidden damage must consume neither set/Qingdi nor life pill save");
            }
            helper.m_177412_();
        } finally {
            CultivationCapability.get(player).ifPresent(data -> data.setEquippedTechniqueId(""));
            cleanupNpc(attacker);
            cleanupPlayer(level, player);
        }
    }

    /**
     * Head cap, chest robe, legs leggings and feet boots make the four-piece Origin loadout. It
     * only touches armor slots, so both ward tests use it for a player and for a mob.
     */
    private static void equipOriginFourPieces(LivingEntity wearer) {
        wearer.m_8061_(EquipmentSlot.HEAD, new ItemStack(ModItems.GUIYUAN_CAP.get()));
        wearer.m_8061_(EquipmentSlot.CHEST, new ItemStack(ModItems.ORIGIN_RETURNING_ROBE.get()));
        wearer.m_8061_(EquipmentSlot.LEGS, new ItemStack(ModItems.GUIYUAN_LEGGINGS.get()));
        wearer.m_8061_(EquipmentSlot.FEET, new ItemStack(ModItems.VITAL_QI_BOOTS.get()));
    }

    /** Collects the SubscribeEvent annotations of the owner's own LivingDeathEvent listeners. */
    private static List<SubscribeEvent> livingDeathSubscriptions(Class<?> owner) {
        // getDeclaredMethods lists only methods the class itself declares, so inherited
        // subscribers are not seen. The single parameter must be exactly LivingDeathEvent, not a
        // subclass. The initial capacity of 2 only sizes the list.
        List<SubscribeEvent> subscriptions = new ArrayList<>(2);
        for (Method method : owner.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation != null
                    && method.getParameterCount() == 1
                    && method.getParameterTypes()[0] == LivingDeathEvent.class) {
                subscriptions.add(annotation);
            }
        }
        return subscriptions;
    }

    /**
     * Fails the test unless the owner declares exactly one LivingDeathEvent subscriber, then
     * returns that annotation.
     */
    private static SubscribeEvent onlyLivingDeathSubscription(GameTestHelper helper, Class<?> owner) {
        List<SubscribeEvent> subscriptions = livingDeathSubscriptions(owner);
        helper.m_246336_(subscriptions.size() == 1,
                owner.getSimpleName() + " must own exactly one LivingDeathEvent subscriber, found "
                        + subscriptions.size());
        return subscriptions.get(0);
    }

    /**
     * Runs {@code body} once both entities are in the level's UUID index,
     * retrying each tick; on timeout fails and runs {@code timeoutCleanup}.
     */
    private static void awaitUuidIndexedPair(GameTestHelper helper, ServerLevel level, LivingEntity first,
                                             LivingEntity second, int remainingTicks, Runnable body,
                                             Runnable timeoutCleanup) {
        // Identity comparison: the UUID lookup must return this very entity, not merely some
        // entity with that UUID.
        boolean firstIndexed = level.m_8791_(first.m_20148_()) == first;
        boolean secondIndexed = level.m_8791_(second.m_20148_()) == second;
        if (firstIndexed && secondIndexed) {
            body.run();
        } else if (remainingTicks <= 0) {
            try {
                helper.m_246336_(false,
                        "Deferred equipment fixtures must enter the UUID index before an event captures them: firstIndexed="
                                + firstIndexed + ", secondIndexed=" + secondIndexed);
            } finally {
                timeoutCleanup.run();
            }
        } else {
            // Otherwise the method schedules itself one tick later with one fewer tick left.
            // Starting from 20, this gives 21 lookups before the timeout branch.
            helper.m_177306_(1L, () -> awaitUuidIndexedPair(
                    helper, level, first, second, remainingTicks - 1, body, timeoutCleanup));
        }
    }

    private static void assertOnly(GameTestHelper helper, ServerPlayer player, QiElement expected) {
        // For each element, resonance must equal (element == expected), so it is required for the
        // expected element and forbidden for the other four.
        for (QiElement element : new QiElement[] {
                QiElement.METAL, QiElement.WOOD, QiElement.WATER, QiElement.FIRE, QiElement.EARTH
        }) {
            helper.m_246336_(EquipmentSetService.hasElementalResonance(player, element)
                            == (element == expected),
                    "Expected only " + expected.id() + " resonance, but checked " + element.id());
        }
    }

    /**
     * Weapon in the main hand and accessory in cultivation slot 4, which is the Wood pair's
     * layout.
     */
    private static void equipWeaponAccessory(ServerPlayer player, CultivationData data, Item weapon, Item accessory) {
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(weapon));
        data.setEquipmentSlot(4, new ItemStack(accessory));
    }

    /**
     * The NPC's Peerless pair goes through its own setter: ring in slot 4 and jade in slot 5.
     */
    private static void equipPeerless(WanderingCultivatorEntity npc) {
        npc.trySetCultivationEquipmentSlot(4, new ItemStack(ModItems.IMPERMANENCE_RING.get()));
        npc.trySetCultivationEquipmentSlot(5, new ItemStack(ModItems.TWIN_JADE.get()));
    }

    /**
     * Starts from a cleared loadout. accessories true selects slots 4 and 5, false selects 0 and
     * 1. One piece must not reach 2; two distinct pieces must.
     */
    private static void assertTwoPieceThreshold(GameTestHelper helper, ServerPlayer player, CultivationData data,
                                                EquipmentSet set, ItemStack first, ItemStack second,
                                                boolean accessories) {
        clearPlayerLoadout(player, data);
        int firstSlot = accessories ? 4 : 0;
        int secondSlot = accessories ? 5 : 1;
        data.setEquipmentSlot(firstSlot, first);
        helper.m_246336_(!EquipmentSetService.hasSet(player, set, 2),
                set.id() + " must not activate at one distinct piece");
        data.setEquipmentSlot(secondSlot, second);
        helper.m_246336_(EquipmentSetService.hasSet(player, set, 2),
                set.id() + " must activate at two distinct formal pieces");
    }

    /**
     * Resolves the MID-tier item of the named armor family from the registry.
     */
    private static net.minecraft.world.item.Item n10Armor(String familyId) {
        return ModItems.armorItem(familyId, ItemTier.MID).get();
    }

    private static ServerPlayer player(GameTestHelper helper, ServerLevel level, String name) {
        // A name-based UUID built from "equipment-set:" plus the name, so the identity depends
        // only on the name.
        UUID id = UUID.nameUUIDFromBytes(("equipment-set:" + name).getBytes(StandardCharsets.UTF_8));
        // The profile name is "ES" plus the name's unsigned hash, cut to at most 16 characters.
        ServerPlayer player = FakePlayerFactory.get(level,
                new GameProfile(id, ("ES" + Integer.toUnsignedString(name.hashCode()))
                        .substring(0, Math.min(16, ("ES" + Integer.toUnsignedString(name.hashCode())).length()))));
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        // Before returning, the loadout is cleared, the same reset as in cleanupPlayer is applied,
        // health is set to max, and the player is placed at the center of relative (8, 3, 8).
        clearPlayerLoadout(player, data);
        player.m_21219_();
        player.f_19802_ = 0;
        player.m_21153_(player.m_21233_());
        BlockPos pos = helper.m_177449_(new BlockPos(8, 3, 8));
        player.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        return player;
    }

    private static WanderingCultivatorEntity npc(GameTestHelper helper, ServerLevel level, BlockPos relative) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(level);
        helper.m_246336_(npc != null, "NPC fixture must be constructible");
        // Marked ephemeral for game tests before it is placed and added to the level.
        npc.makeEphemeralForGameTest();
        npc.m_21557_(true);
        BlockPos pos = helper.m_177449_(relative);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0f, 0.0f);
        // The spawn result is checked, so a refused spawn is reported here rather than as a later
        // missing entity.
        helper.m_246336_(level.m_7967_(npc), "NPC fixture must enter the level");
        return npc;
    }

    /**
     * Clears owner state and cooldowns first, then the backpack and sword flight. Next it empties
     * every cultivation slot from 0 to equipmentSlotCount() - 1, and finally the four armor slots.
     */
    private static void clearPlayerLoadout(ServerPlayer player, CultivationData data) {
        EquipmentSetEffectService.clearOwnerForGameTest(player);
        EquipmentProcCooldowns.clearOwnerForGameTest(player);
        player.m_150109_().m_6211_();
        data.clearSwordFlight();
        for (int slot = 0; slot < CultivationData.equipmentSlotCount(); slot++) {
            data.setEquipmentSlot(slot, ItemStack.f_41583_);
        }
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
    }

    private static void cleanupPlayer(ServerLevel level, ServerPlayer player) {
        // If the capability is absent, loadout clearing is skipped, but owner state and cooldowns
        // are still cleared on the next two lines.
        CultivationCapability.get(player).ifPresent(data -> clearPlayerLoadout(player, data));
        EquipmentSetEffectService.clearOwnerForGameTest(player);
        EquipmentProcCooldowns.clearOwnerForGameTest(player);
        // Reset transient effects, hit timer and health before quarantining the fake player.
        player.m_21219_();
        player.f_19802_ = 0;
        player.m_21153_(player.m_21233_());
        // Quarantine comes last, after all state and stats are reset.
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
    }

    /**
     * Owner state and cooldowns are cleared before the NPC is removed.
     */
    private static void cleanupNpc(WanderingCultivatorEntity npc) {
        EquipmentSetEffectService.clearOwnerForGameTest(npc);
        EquipmentProcCooldowns.clearOwnerForGameTest(npc);
        npc.m_146870_();
    }
}
