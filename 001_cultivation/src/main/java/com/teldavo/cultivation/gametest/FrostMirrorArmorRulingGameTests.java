/*
 * Game tests that fix the order in which Frost Mirror Armor's absorption pool meets other
 * defenses, and how its movement-speed modifier is added and removed. Each test builds fake
 * players through the fixture helpers, casts the armor with requireCast, and then sends damage or
 * lifecycle events straight into the handlers. Tolerance-based asserts then check health, pool,
 * Qi, cooldowns and attributes before the test is marked a success. Cleanup runs in finally
 * blocks, so players and spawned armor or clone entities are removed even when an assert throws.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.MirrorWaterCloneEntity;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.event.MirrorWaterCloneHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Registered under the mod's namespace; with prefixing off, each test names its template directly,
 * so all four share the empty "sect_cleanup_empty" structure and one batch.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FrostMirrorArmorRulingGameTests {
    /**
     * Fixed UUID for an unrelated speed modifier that the speed test adds and later removes by
     * this UUID, so its presence can be checked after the armor is settled.
     */
    private static final UUID SENTINEL_SPEED_UUID =
            UUID.fromString("f1057a01-1143-4a11-8400-00000000aa55");

    /**
     * Holds only static test methods, so no instances are needed.
     */
    private FrostMirrorArmorRulingGameTests() {
    }

    // The armor pool must absorb the whole hit, so the Mirror Water Clone stays
    // active and neither spell book goes on cooldown, even though the clone's
    // health threshold would otherwise be met.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "frostMirrorArmorRulingBatch", m_177047_ = 2L, m_177042_ = 45)
    public static void fullArmorAbsorptionPreventsMirrorWaterCloneTrigger(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer owner = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011444", "FrostBeforeMirror", new BlockPos(5, 3, 7), 0.0F);
        FrostMirrorArmorGameTestFixtures.preparePlayer(helper, owner, 200L,
                Spell.FROST_MIRROR_ARMOR, Spell.MIRROR_WATER_CLONE);
        // Health is pinned at 20 so the assert can demand it unchanged after the 9-point hit; any
        // damage that leaks past the pool shows up as health below 20.
        owner.m_21153_(20.0F);
        ServerPlayer attacker = FrostMirrorArmorGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000011471", "FrostMirrorThresholdActor", new BlockPos(8, 3, 7));
        // Both start null so the finally block can skip entities that were never created when an
        // earlier step throws.
        MirrorWaterCloneEntity clone = null;
        FrostMirrorArmorEntity armor = null;
        try {
            MirrorWaterCloneHandler.CastResult cloneResult = MirrorWaterCloneHandler.cast(owner);
            clone = cloneResult.effect();
            // Fails early if the clone cast did not produce an entity, because every later check
            // compares against this exact clone instance.
            helper.m_246336_(cloneResult.success() && cloneResult.effect() != null,
                    "The integration fixture must deploy a real Mirror Water Clone");
            FrostMirrorArmorGameTestSupport.mark(helper, clone);
            // The armor goes up after the clone is already active, so the single hit below meets
            // both effects at once.
            armor = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);
            // Start positions are compared after the hit by squared distance below 1.0E-6, so any
            // repositioning of the owner or the clone fails the test.
            Vec3 ownerStart = owner.m_20182_();
            Vec3 cloneStart = clone.m_20182_();
            // The books are null-checked inside the assert and the message, so a missing book
            // fails the test instead of throwing before cleanup.
            Item armorBook = ModItems.spellBookItem(Spell.FROST_MIRROR_ARMOR);
            Item cloneBook = ModItems.spellBookItem(Spell.MIRROR_WATER_CLONE);
            // The result of the hurt call is only reported in the failure message, not asserted,
            // because a fully absorbed hit may report either way.
            boolean hurtApplied = owner.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 9.0F);
            // The expected 51 is the 60-point pool less the whole 9-point hit, with health still
            // exactly 20; neither book may be on cooldown, which shows the clone never fired.
            helper.m_246336_(Math.abs(owner.m_21223_() - 20.0F) < 0.04F
                            && Math.abs(armor.getRemainingAbsorption() - 51.0F) < 0.04F
                            && armor.isActivePhase()
                            && clone.isActivePhase()
                            && MirrorWaterCloneHandler.activeEffect(owner) == clone
                            && owner.m_20182_().m_82557_(ownerStart) < 1.0E-6
                            && clone.m_20182_().m_82557_(cloneStart) < 1.0E-6
                            && armorBook != null && cloneBook != null
                            && !owner.m_36335_().m_41519_(armorBook)
                            && !owner.m_36335_().m_41519_(cloneBook),
                    "Armor must consume all final damage before Mirror Water Clone judges the "
                            + "otherwise-triggering 27.5% projected health result; hurt=" + hurtApplied
                            + ", health=" + owner.m_21223_()
                            + ", pool=" + armor.getRemainingAbsorption()
                            + ", armorActive=" + armor.isActivePhase()
                            + ", cloneActive=" + clone.isActivePhase()
                            + ", mappedClone=" + (MirrorWaterCloneHandler.activeEffect(owner) == clone)
                            + ", armorBookMasked=" + (armorBook != null && owner.m_36335_().m_41519_(armorBook))
                            + ", cloneBookMasked=" + (cloneBook != null && owner.m_36335_().m_41519_(cloneBook)));
            // Reached only when every assert above has passed.
            helper.m_177412_();
        } finally {
            // Players are cleaned up before entities, and each entity is discarded only if it is
            // not already removed, so a double removal is avoided.
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, attacker);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, owner);
            if (armor != null && !armor.m_213877_()) {
                armor.m_146870_();
            }
            if (clone != null && !clone.m_213877_()) {
                clone.m_146870_();
            }
        }
    }

    // The Qi Shield takes its 30% reduction first and the remaining damage
    // reaches the 60-point pool. A fully covering physical barrier is likewise
    // resolved before the armor, leaving the pool untouched.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "frostMirrorArmorRulingBatch", m_177047_ = 2L, m_177042_ = 55)
    public static void qiShieldAndPersonalBarrierBothResolveBeforeArmorPool(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer qiOwner = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011445", "FrostQiOrder",
                new BlockPos(4, 3, 5), 0.0F);
        // The barrier owner and its husk sit around x 16–18, well apart from the Qi pair at x 4–7,
        // so the two scenarios do not touch each other.
        ServerPlayer barrierOwner = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011446", "FrostBarrierOrder",
                new BlockPos(16, 3, 10), 0.0F);
        ServerPlayer qiAttacker = FrostMirrorArmorGameTestFixtures.externalCaster(helper, level,
                "00000000-0000-0000-0000-000000011472", "FrostQiOrderActor",
                new BlockPos(7, 3, 5));
        Zombie barrierAttacker = FrostMirrorArmorGameTestFixtures.spawnHusk(
                helper, level, new BlockPos(18, 3, 10), "barrier-order attacker");
        // Only the Qi owner is given the Qi Refining realm explicitly, since the expected 30-Qi
        // cost and 30% reduction belong to that realm's shield.
        CultivationData qiData = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, qiOwner,
                1_000L, Realm.QI_REFINING, Spell.FROST_MIRROR_ARMOR, Spell.QI_SHIELD);
        CultivationData barrierData = FrostMirrorArmorGameTestFixtures.preparePlayer(helper, barrierOwner,
                1_000L, Spell.FROST_MIRROR_ARMOR, Spell.PERSONAL_SPIRIT_SHIELD);
        FrostMirrorArmorEntity qiArmor = null;
        FrostMirrorArmorEntity barrierArmor = null;
        try {
            // The health and Qi snapshots are taken after the cast, so the cast's own costs are
            // not counted against the hit.
            qiArmor = FrostMirrorArmorGameTestSupport.requireCast(helper, qiOwner);
            float qiHealth = qiOwner.m_21223_();
            long qiBefore = qiData.getCurrentQi();
            boolean qiHurtApplied = qiOwner.m_6469_(SpellDamageSourceHelper.directSpell(qiAttacker), 10.0F);
            // Worked numbers: a 10-point hit loses 30% (3 points) to the shield, leaving 7, and
            // the pool drops from 60 to 53; Qi must fall by exactly 30 and health must not move.
            helper.m_246336_(qiData.getCurrentQi() == qiBefore - 30L
                            && Math.abs(qiArmor.getRemainingAbsorption() - 53.0F) < 0.04F
                            && Math.abs(qiOwner.m_21223_() - qiHealth) < 0.04F,
                    "Qi Refining shield must spend 30 Qi on its 30% reduction before armor "
                            + "consumes the seven-point final remainder; hurt=" + qiHurtApplied
                            + ", qi=" + qiData.getCurrentQi()
                            + ", health=" + qiOwner.m_21223_() + "/" + qiHealth
                            + ", pool=" + qiArmor.getRemainingAbsorption()
                            + ", active=" + qiArmor.isActivePhase());

            // A first 4-point mob attack from the husk deploys the Personal Spirit Shield, and the
            // next assert confirms that it now holds a positive value.
            barrierOwner.m_6469_(level.m_269111_().m_269333_(barrierAttacker), 4.0F);
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(barrierOwner);
            helper.m_246336_(shieldBefore > 0.0,
                    "The physical-order fixture must deploy the real Personal Spirit Shield");
            barrierData.setCurrentQi(0L);
            // Clears the hurt-cooldown counter left by the 4-point hit, so the 35-point hit is not
            // ignored as arriving too soon.
            barrierOwner.f_19802_ = 0;
            barrierArmor = FrostMirrorArmorGameTestSupport.requireCast(helper, barrierOwner);
            float barrierHealth = barrierOwner.m_21223_();
            // At 35 points the shield must cover the whole contact: health unchanged, pool still
            // exactly 60, and the shield value below its earlier reading.
            barrierOwner.m_6469_(level.m_269111_().m_269333_(barrierAttacker), 35.0F);
            helper.m_246336_(Math.abs(barrierOwner.m_21223_() - barrierHealth) < 0.04F
                            && Math.abs(barrierArmor.getRemainingAbsorption() - 60.0F) < 0.04F
                            && PersonalSpiritShieldHandler.shieldValueForTest(barrierOwner) < shieldBefore,
                    "A fully covering physical barrier must consume the contact before "
                            + "the Frost Mirror Armor final-health pool sees any damage");
            helper.m_177412_();
        } finally {
            // The husk is discarded directly because it is a mob, not a fixture player.
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, qiAttacker);
            barrierAttacker.m_146870_();
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, qiOwner);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, barrierOwner);
            if (qiArmor != null && !qiArmor.m_213877_()) {
                qiArmor.m_146870_();
            }
            if (barrierArmor != null && !barrierArmor.m_213877_()) {
                barrierArmor.m_146870_();
            }
        }
    }

    /**
     * Checks that active armor cuts final movement speed by exactly 10% through a modifier kept
     * out of saved attributes, refuses Slowness, clears freezing and cancels freeze damage before
     * the pool is used, and that settling it removes only its own modifier.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "frostMirrorArmorRulingBatch", m_177047_ = 2L, m_177042_ = 45)
    public static void speedPenaltyIsTransientAndColdImpairmentsAreImmune(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer owner = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011447", "FrostColdImmune",
                new BlockPos(5, 3, 7), 0.0F);
        // The fixture must expose a speed attribute; every later check works on this same
        // instance.
        FrostMirrorArmorGameTestFixtures.preparePlayer(helper, owner, 100L, Spell.FROST_MIRROR_ARMOR);
        AttributeInstance speed = owner.m_21051_(Attributes.f_22279_);
        helper.m_246336_(speed != null, "The fixture must expose movement speed");
        // A tiny +0.001 additive modifier under a separate UUID gives the test an unrelated
        // modifier whose survival proves removal targets only the armor's UUID.
        AttributeModifier sentinel = new AttributeModifier(SENTINEL_SPEED_UUID,
                "Frost Mirror Armor test sentinel", 0.001D, AttributeModifier.Operation.ADDITION);
        speed.m_22125_(sentinel);
        // The baseline includes the sentinel, so the expected active speed is this value times
        // 0.90, and after settlement it must come back to this value within 1.0E-8.
        double speedBefore = speed.m_22135_();
        FrostMirrorArmorEntity armor = null;
        try {
            armor = FrostMirrorArmorGameTestSupport.requireCast(helper, owner);
            helper.m_246336_(Math.abs(speed.m_22135_() - speedBefore * 0.90D) < 1.0E-8
                            && FrostMirrorArmorHandler.hasMovementSpeedModifier(owner),
                    "The transient armor modifier must produce exactly -10% final speed");
            // Renders the attribute's saved form as text and requires that the armor modifier's
            // UUID string does not appear in it.
            helper.m_246336_(!speed.m_22136_().toString().contains(
                            FrostMirrorArmorHandler.movementSpeedModifierUuid().toString()),
                    "The active transient modifier must never enter serialized attributes");

            // Tries to add Slowness for 100 ticks at amplifier 3; the assert expects the add call
            // to return false and no Slowness to remain.
            boolean slownessAdded = owner.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 3));
            // Sets 120 frozen ticks, which active armor must reset to 0 by the time of the assert.
            owner.m_146917_(120);
            float healthBefore = owner.m_21223_();
            // A 6-point freeze hit must be cancelled outright: health unchanged and the pool still
            // at 60.
            owner.m_6469_(level.m_269111_().m_269109_(), 6.0F);
            helper.m_246336_(!slownessAdded && !owner.m_21023_(MobEffects.f_19597_)
                            && owner.m_146888_() == 0
                            && Math.abs(owner.m_21223_() - healthBefore) < 0.04F
                            && Math.abs(armor.getRemainingAbsorption() - 60.0F) < 0.04F,
                    "Active armor must deny Slowness and cancel freezing damage before pool use");

            // Settles the armor directly with the TEST_CLEANUP reason instead of waiting for it to
            // expire.
            FrostMirrorArmorHandler.finishOwnerForGameTest(
                    owner, FrostMirrorArmorEntity.ReleaseReason.TEST_CLEANUP);
            helper.m_246336_(!FrostMirrorArmorHandler.hasMovementSpeedModifier(owner)
                            && speed.m_22111_(SENTINEL_SPEED_UUID) != null
                            && Math.abs(speed.m_22135_() - speedBefore) < 1.0E-8,
                    "Settlement must remove only the fixed armor UUID and preserve unrelated modifiers");
            helper.m_177412_();
        } finally {
            // The sentinel is removed whatever the outcome, so it never stays on the fake player.
            speed.m_22120_(SENTINEL_SPEED_UUID);
            FrostMirrorArmorGameTestSupport.cleanupPlayer(level, owner);
            if (armor != null && !armor.m_213877_()) {
                armor.m_146870_();
            }
        }
    }

    /**
     * Four owners each end their armor through a different path (death, logout, dimension change,
     * server stop); none may keep the active state, the speed modifier or a book cooldown. A stale
     * modifier under the handler's UUID must then be scrubbed on login.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = "frostMirrorArmorRulingBatch", m_177047_ = 2L, m_177042_ = 55)
    public static void deathLogoutDimensionServerStopAndLoginHaveZeroModifierLeak(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        ServerPlayer death = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011448", "FrostDeath", new BlockPos(3, 3, 4), 0.0F);
        ServerPlayer logout = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011449", "FrostLogout", new BlockPos(6, 3, 4), 0.0F);
        ServerPlayer dimension = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011450", "FrostDimension", new BlockPos(9, 3, 4), 0.0F);
        ServerPlayer stopping = FrostMirrorArmorGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011451", "FrostStopping", new BlockPos(12, 3, 4), 0.0F);
        List<ServerPlayer> owners = List.of(death, logout, dimension, stopping);
        // Filled in the same order as owners, so index i pairs them up; if a cast throws partway
        // through, the list is shorter, which the finally loop guards against.
        List<FrostMirrorArmorEntity> effects = new ArrayList<>();
        try {
            for (ServerPlayer owner : owners) {
                effects.add(FrostMirrorArmorGameTestSupport.requireCast(helper, owner));
            }
            // Confirms the starting state, so the later noneMatch checks show a real removal
            // rather than a modifier that was never there.
            helper.m_246336_(owners.stream().allMatch(FrostMirrorArmorHandler::hasMovementSpeedModifier),
                    "Every lifecycle fixture must begin with the production modifier");

            // Handler methods are called directly with built events, so each exit path runs once
            // and in this order.
            FrostMirrorArmorHandler.onLivingDeath(new LivingDeathEvent(death,
                    level.m_269111_().m_287172_()));
            FrostMirrorArmorHandler.onPlayerLogout(new PlayerEvent.PlayerLoggedOutEvent(logout));
            // Moves the player between two built-in level keys, which is enough for the
            // change-dimension path.
            FrostMirrorArmorHandler.onPlayerChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(
                    dimension, Level.f_46428_, Level.f_46429_));
            // Server stopping has no event here, so that path goes through the settle call with
            // the SERVER_STOPPING reason.
            FrostMirrorArmorHandler.finishOwnerForGameTest(
                    stopping, FrostMirrorArmorEntity.ReleaseReason.SERVER_STOPPING);

            Item book = ModItems.spellBookItem(Spell.FROST_MIRROR_ARMOR);
            // Checks all four owners together, and the book is null-checked first so a missing
            // book fails instead of throwing.
            helper.m_246336_(owners.stream().noneMatch(FrostMirrorArmorHandler::isActive)
                            && owners.stream().noneMatch(FrostMirrorArmorHandler::hasMovementSpeedModifier)
                            && book != null
                            && owners.stream().noneMatch(owner -> owner.m_36335_().m_41519_(book)),
                    "Death/logout/dimension/server-stop must clear state without applying a spell-book cooldown");

            AttributeInstance deathSpeed = death.m_21051_(Attributes.f_22279_);
            helper.m_246336_(deathSpeed != null, "The login-repair fixture must expose movement speed");
            // Simulates a leftover −50% multiply-total modifier under the production UUID on a
            // player whose armor is already cleared.
            deathSpeed.m_22125_(new AttributeModifier(
                    FrostMirrorArmorHandler.movementSpeedModifierUuid(),
                    "simulated stale Frost Mirror Armor modifier", -0.50D,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
            // The death fixture is reused for login, so only the injected stale modifier can make
            // this check fail.
            FrostMirrorArmorHandler.onPlayerLogin(new PlayerEvent.PlayerLoggedInEvent(death));
            helper.m_246336_(!FrostMirrorArmorHandler.hasMovementSpeedModifier(death),
                    "Login repair must scrub a stale permanent modifier with the production UUID");
            helper.m_177412_();
        } finally {
            // Each owner is cleaned up, and its armor entity is discarded only when that index
            // exists in effects and the entity is not already removed.
            for (int i = 0; i < owners.size(); i++) {
                FrostMirrorArmorGameTestSupport.cleanupPlayer(level, owners.get(i));
                if (i < effects.size() && !effects.get(i).m_213877_()) {
                    effects.get(i).m_146870_();
                }
            }
        }
    }
}
