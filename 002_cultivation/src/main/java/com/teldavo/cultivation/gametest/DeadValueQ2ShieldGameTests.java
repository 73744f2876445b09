/*
 * GameTests that check that the exorcism bonus of a low-tier peach sword is counted inside a hit
 * before shields are charged, whether the hit meets a personal spirit shield or a sect protection
 * dome. Each test spawns its fixtures, builds a damage snapshot with peachDamage, and sends that
 * snapshot's total through LightningArcHandler or through the shield's attack and hurt handlers.
 * It then compares the shield value, the dome Qi or the hurt amount before and after. Shield
 * state, spawned entities, the player and the dome blocks are cleared in finally blocks, so a
 * failed assertion does not leak fixtures into later tests in the same batch.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.EquipmentEffectHandler;
import com.teldavo.cultivation.event.LightningArcHandler;
import com.teldavo.cultivation.event.PeachSwordStormImbueHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.item.weapon.ExorcismWeapon;
import com.teldavo.cultivation.item.weapon.StormImbuableSword;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class DeadValueQ2ShieldGameTests {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * All three tests share this batch name and the empty template, so they are grouped with each
     * other and rely on the fixtures they spawn rather than on template contents.
     */
    private static final String BATCH = "deadValueQ2Batch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Tolerance for float comparisons, because totals such as 10.30 cannot be held exactly in a
     * float.
     */
    private static final float EPSILON = 0.001F;

    private DeadValueQ2ShieldGameTests() {
    }

    /**
     * The 120 value is the timeout for each test, and each test finishes its checks synchronously
     * well before that.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 120)
    public static void directPersonalShieldConsumesPreincludedExorcism(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = TreasureDualAbilityGameTests.player(helper, level, "q2-direct-shield");
        WanderingCultivatorEntity shielded = undeadShieldCultivator(helper, level, new BlockPos(8, 3, 6));
        Zombie trigger = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(8, 3, 9));
        try {
            resetToQiRefining(caster);
            // The priming hit deploys the shield, and then combat Qi is set to zero, so any shield
            // loss measured below comes only from the lightning hit.
            primeShield(helper, level, shielded, trigger, 4.0F);
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());

            // Host damage 10 against the cultivator is expected to become a total of 10.30, and
            // that total is what the shield must pay for.
            PeachSwordStormImbueHandler.OwnLeftClickDamageSnapshot damage =
                    peachDamage(caster, shielded, 10.0F);
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float healthBefore = shielded.m_21223_();
            Vec3 contact = shielded.m_20191_().m_82399_();
            LightningArcHandler.ResolvedLightningHit result;
            // The suppression is held only while the hit is resolved, and try-with-resources ends
            // it even if the hit throws; null is passed where the partial test passes an imbue
            // snapshot.
            try (PeachSwordStormImbueHandler.Suppression ignored =
                         PeachSwordStormImbueHandler.ownLeftClickRider(caster, shielded, null, damage)) {
                result = LightningArcHandler.resolveSingleLightningHit(level, caster, caster, contact,
                        shielded, damage.totalDamage(), null, contact);
            }
            // Shield consumed equals shield before minus shield after; for the test to pass it
            // must match the full 10.30 total, not just the host 10, and health must not change.
            double consumed = shieldBefore - PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            helper.m_246336_(result.shieldIntercepted()
                            && result.stopReason() == LightningArcHandler.StopReason.PERSONAL_SHIELD
                            && Math.abs(consumed - damage.totalDamage()) <= EPSILON
                            && Math.abs(damage.totalDamage() - 10.30F) <= EPSILON
                            && shielded.m_21223_() == healthBefore,
                    "Direct Personal Spirit Shield must consume host plus capped exorcism "
                            + "before any LivingHurt event exists");
            helper.m_177412_();
        } finally {
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            trigger.m_146870_();
            shielded.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, caster);
        }
        // This is logged only when the try block finishes without an assertion failure, since the
        // finally block does not swallow errors.
        LOGGER.info("Q4 GameTest PASS: directpersonalshieldconsumespreincludedexorcism");
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 120)
    public static void partialPersonalShieldCannotBeBypassedAtEitherHighestOrder(
            GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = TreasureDualAbilityGameTests.player(helper, level, "q2-partial-shield");
        WanderingCultivatorEntity shielded = undeadShieldCultivator(helper, level, new BlockPos(8, 3, 6));
        Zombie trigger = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(8, 3, 9));
        try {
            resetToQiRefining(caster);
            PeachSwordStormImbueHandler.OwnLeftClickDamageSnapshot damage =
                    peachDamage(caster, shielded, 5.0F);
            // The same damage and imbue snapshots are reused for both orderings, so the two passes
            // differ only in the order the handlers run.
            PeachSwordStormImbueHandler.OwnLeftClickImbueSnapshot imbue = peachImbue();

            // The true pass runs the storm rider before the shield handler; the false pass runs it
            // after. Each pass re-primes the shield first, so the first pass does not drain the
            // second.
            assertPartialOrder(helper, level, caster, shielded, trigger, damage, imbue, true);
            assertPartialOrder(helper, level, caster, shielded, trigger, damage, imbue, false);
            helper.m_177412_();
        } finally {
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            trigger.m_146870_();
            shielded.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, caster);
        }
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177042_ = 120)
    public static void sectSpellBarrierChargesForPreincludedExorcism(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The corridor is prepared before any entity is placed, so the caster, the target and the
        // dome share supported ground.
        TreasureDualAbilityGameTests.prepareSupportedAirCorridor(helper, level, 3, 16, 5, 10);
        ServerPlayer caster = TreasureDualAbilityGameTests.player(helper, level, "q2-sect-shield");
        Zombie target = TreasureDualAbilityGameTests.zombie(helper, level, new BlockPos(10, 3, 8));
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        FormationCorePlateBlockEntity core = null;
        try {
            resetToQiRefining(caster);
            // The caster stands at x 15 with yaw 90, the target at x 10 and the core at x 8, so
            // the lightning path from caster to target is set up to meet the dome.
            BlockPos casterPos = helper.m_177449_(new BlockPos(15, 3, 8));
            caster.m_7678_(casterPos.m_123341_() + 0.5D, casterPos.m_123342_(),
                    casterPos.m_123343_() + 0.5D, 90.0F, 0.0F);
            core = WaterPrisonGameTestFixtures.prepareProtectionDome(helper, level, corePos, flagPos);
            // The generated array is configured with one flag at the flag position; if it does not
            // activate, the test stops here before any Qi is compared.
            helper.m_246336_(core.configureGeneratedSectArray(
                            "q2 preincluded exorcism dome", Map.of(flagPos, 4), 4),
                    "The Q2 spell-barrier fixture must activate");
            FormationType protection = FormationType.SECT_PROTECTION;
            ItemTier activeTier = core.getActiveFlagTier(protection);
            helper.m_246336_(activeTier == ItemTier.IMMORTAL,
                    "The Q2 dome must use the Immortal flag selected by the fixture");
            PeachSwordStormImbueHandler.OwnLeftClickDamageSnapshot damage =
                    peachDamage(caster, target, 10.0F);
            long qiPerDamage = protection.sectProtectionQiPerDamage(activeTier);
            // The charge is the ceiling of the hit, floored at 1 damage, times the tier rate. For
            // example, at a rate of 2, a total of 10.30 costs ceil(20.6) = 21, while a host-only
            // 10 costs 20. The next assertion makes sure the real rate gives this gap.
            long expectedCharge = (long) Math.ceil(Math.max(1.0F, damage.totalDamage()) * qiPerDamage);
            long hostOnlyCharge = (long) Math.ceil(Math.max(1.0F, damage.hostDamage()) * qiPerDamage);
            helper.m_246336_(expectedCharge > hostOnlyCharge,
                    "The Q2 fixture must make the pre-included exorcism observable in Qi charge");
            // Draining the core and refilling it to the expected charge plus 100 leaves enough Qi
            // to pay the whole hit, so the measured drop is exactly what the dome charged.
            core.consumeQi(core.getCurrentQi());
            core.addQi(expectedCharge + 100L);
            long qiBefore = core.getCurrentQi();
            float healthBefore = target.m_21223_();

            // The hit is fired from the caster's eye position toward the center of the target's
            // bounding box, and the dome must stop it before the target's health changes.
            LightningArcHandler.ResolvedLightningHit result =
                    LightningArcHandler.resolveSingleLightningHit(level, caster, caster,
                            caster.m_146892_(), target, damage.totalDamage(), null,
                            target.m_20191_().m_82399_());
            helper.m_246336_(result.stopReason() == LightningArcHandler.StopReason.SECT_DOME
                            && qiBefore - core.getCurrentQi() == expectedCharge
                            && target.m_21223_() == healthBefore,
                    "Sect spell barrier must ceil the full host-plus-exorcism hit at the "
                            + "active tier rate: expected=" + expectedCharge
                            + ", actual=" + (qiBefore - core.getCurrentQi()));
            helper.m_177412_();
        } finally {
            target.m_146870_();
            TreasureDualAbilityGameTests.cleanupPlayer(level, caster);
            // The core stays null if the dome fixture throws before it returns, so deactivate is
            // skipped in that case.
            if (core != null) {
                core.deactivate();
            }
            SectProtectionDomeHandler.clearActiveDomesForGameTest(level);
            // Both block positions are overwritten with update flag 3, whether or not the dome was
            // configured.
            level.m_7731_(corePos, Blocks.f_50016_.m_49966_(), 3);
            level.m_7731_(flagPos, Blocks.f_50016_.m_49966_(), 3);
        }
        LOGGER.info("Q4 GameTest PASS: sectspellbarrierchargesforpreincludedexorcism");
    }

    /**
     * Checks that one remaining shield point is taken from the full hit exactly once, whatever the
     * handler order. The attack event must not be canceled, because one point cannot cover the
     * 5.15 hit, and the hurt event must come out at 4.30.
     */
    private static void assertPartialOrder(GameTestHelper helper, ServerLevel level,
                                           ServerPlayer caster, WanderingCultivatorEntity shielded,
                                           Zombie trigger,
                                           PeachSwordStormImbueHandler.OwnLeftClickDamageSnapshot damage,
                                           PeachSwordStormImbueHandler.OwnLeftClickImbueSnapshot imbue,
                                           boolean riderFirst) {
        leaveOneShieldPoint(helper, level, shielded, trigger);
        DamageSource source = SpellDamageSourceHelper.lightningDirectSpell(caster);
        // The attack and hurt events are built with the same total and the same lightning
        // direct-spell source, as one hit passing through both event stages.
        LivingAttackEvent attack = new LivingAttackEvent(shielded, source, damage.totalDamage());
        PersonalSpiritShieldHandler.onLivingAttack(attack);
        helper.m_246336_(!attack.isCanceled(),
                "One shield point must not fully cancel the preincluded 5.15 hit");

        LivingHurtEvent hurt = new LivingHurtEvent(shielded, source, damage.totalDamage());
        // The storm rider only runs while this suppression holds the imbue and damage snapshots;
        // the equipment handler is called after it closes.
        try (PeachSwordStormImbueHandler.Suppression ignored =
                     PeachSwordStormImbueHandler.ownLeftClickRider(caster, shielded, imbue, damage)) {
            if (riderFirst) {
                PeachSwordStormImbueHandler.tryStormRider(hurt);
            }
            PersonalSpiritShieldHandler.onLivingHurt(hurt);
            if (!riderFirst) {
                PeachSwordStormImbueHandler.tryStormRider(hurt);
            }
        }
        EquipmentEffectHandler.onLivingHurt(hurt);
        // The expected 4.30 is the same for both orderings, so the rider's addition and the single
        // shield point must be applied in one pass, not depend on which handler ran first.
        helper.m_246336_(!hurt.isCanceled() && Math.abs(hurt.getAmount() - 4.30F) <= EPSILON,
                "Partial shield must absorb one point after exorcism and storm enter the same "
                        + "transaction at either HIGHEST order; riderFirst=" + riderFirst
                        + ", actual=" + hurt.getAmount());
    }

    /**
     * Builds the imbue snapshot from a fresh low-tier peach sword item, cast to
     * StormImbuableSword; a ClassCastException here means that item no longer has that type.
     */
    private static PeachSwordStormImbueHandler.OwnLeftClickImbueSnapshot peachImbue() {
        ItemStack sword = new ItemStack(ModItems.ARTIFACT_ITEM_FAMILIES.get("peach_sword")
                .get(ItemTier.LOW).get());
        return new PeachSwordStormImbueHandler.OwnLeftClickImbueSnapshot(
                (StormImbuableSword) sword.m_41720_());
    }

    /**
     * Asks the handler to work out the host-plus-exorcism snapshot for this caster and target from
     * a fresh low-tier peach sword; the sword is never given to the player.
     */
    private static PeachSwordStormImbueHandler.OwnLeftClickDamageSnapshot peachDamage(
            ServerPlayer caster, LivingEntity target, float hostDamage) {
        ItemStack sword = new ItemStack(ModItems.ARTIFACT_ITEM_FAMILIES.get("peach_sword")
                .get(ItemTier.LOW).get());
        return PeachSwordStormImbueHandler.snapshotOwnLeftClickDamage(caster, target,
                (ExorcismWeapon) sword.m_41720_(), hostDamage);
    }

    /**
     * Primes the shield, then uses a direct spell hit to consume the shield value minus one,
     * leaving exactly 1.0. For example, a shield of 12 is hit for 11, leaving 1.
     */
    private static void leaveOneShieldPoint(GameTestHelper helper, ServerLevel level,
                                            WanderingCultivatorEntity shielded,
                                            Zombie trigger) {
        primeShield(helper, level, shielded, trigger, 4.0F);
        shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
        double before = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
        boolean consumed = PersonalSpiritShieldHandler.interceptDirectSpellHit(shielded,
                shielded.m_20191_().m_82399_(), (float) before - 1.0F, trigger, trigger);
        helper.m_246336_(consumed && Math.abs(PersonalSpiritShieldHandler
                .shieldValueForTest(shielded) - 1.0D) <= EPSILON,
                "The partial-shield fixture must leave exactly one authoritative point");
    }

    /**
     * Resets the NPC to a known state: the shield is cleared, Qi is set to 1000 of 1000 and health
     * is full. Then a mob hit from the trigger zombie must be refused, and the new shield must be
     * larger than that hit.
     */
    private static void primeShield(GameTestHelper helper, ServerLevel level,
                                    WanderingCultivatorEntity shielded,
                                    Zombie trigger, float damage) {
        PersonalSpiritShieldHandler.clearShieldForTest(shielded);
        shielded.setCombatQiForGameTest(1_000L, 1_000L);
        shielded.m_21153_(shielded.m_21233_());
        // This field is zeroed before the priming hit so the hit is not skipped, and zeroed again
        // afterwards so the next hit in the test is handled like a fresh one.
        shielded.f_19802_ = 0;
        boolean accepted = shielded.m_6469_(level.m_269111_().m_269333_(trigger), damage);
        helper.m_246336_(!accepted && PersonalSpiritShieldHandler
                        .shieldValueForTest(shielded) > damage,
                "The Q2 fixture must deploy and fully absorb its priming hit");
        shielded.f_19802_ = 0;
    }

    private static WanderingCultivatorEntity undeadShieldCultivator(GameTestHelper helper,
                                                                    ServerLevel level,
                                                                    BlockPos relative) {
        // The anonymous subclass only replaces the mob-type method with a fixed constant, and the
        // tests' exorcism totals are measured against this target.
        WanderingCultivatorEntity npc = new WanderingCultivatorEntity(
                ModEntities.WANDERING_CULTIVATOR.get(), level) {
            @Override
            public MobType m_6336_() {
                return MobType.f_21641_;
            }
        };
        // The NPC is set up before it is added to the level: a Qi Refining early-stage snapshot
        // with no Dao paths and only the Personal Spirit Shield forced as a learned spell.
        npc.makeEphemeralForGameTest();
        npc.m_35311_().m_6211_();
        npc.m_21557_(true);
        npc.applySectCultivationSnapshot(Realm.QI_REFINING, SubStage.EARLY, 0, 0L,
                FoundationDao.NONE, GoldenCoreDao.NONE);
        npc.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        BlockPos pos = helper.m_177449_(relative);
        npc.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameTestEntityIsolationHooks.markFixture(helper, npc, "q2-undead-shield");
        // If the level refuses to add the NPC, the assertion stops the test before any shield
        // state is touched.
        helper.m_246336_(level.m_7967_(npc),
                "The Q2 undead shield cultivator must enter the test level");
        return npc;
    }

    /**
     * Overwrites the player's cultivation data with a new default instance and then sets the
     * realm, so the damage snapshots do not depend on earlier tests; it throws if the player has
     * no cultivation capability.
     */
    private static void resetToQiRefining(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        data.copyFrom(new CultivationData());
        data.setRealm(Realm.QI_REFINING);
    }
}
