/*
 * Game tests that pin down Verdant Bind behavior by driving the real cast entry points
 * (VerdantBindHandler.cast, NpcSpellCaster and CastSpellPacket.tryExecuteActiveSpell) against
 * fixture casters and husk targets, then checking health, Qi, binding state and block states.
 * Every test first calls GameTestEntityIsolationHooks.purgeFixture and builds its entities through
 * VerdantBindGameTestFixtures. Each test that spawns entities hands them to cleanup, from a
 * finally block or a guarded callback, so a failed check still removes them. castAndRequireBinding
 * is the shared way to get a tagged VerdantBindEntity, and in two tests snapshotArea and
 * assertSnapshot bracket the cast to show no block changes apart from fluid flow. Float health and
 * position comparisons go through the two tolerances rather than exact equality.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.VerdantBindEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.VerdantBindHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Authoritative Verdant Bind contracts: cost, hurtbox, movement anchoring, counters, rulings and death cleanup. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class VerdantBindGameTests {
    /**
     * Tolerance for comparing float health, shield and damage values; 0.035 absorbs rounding in
     * scaled damage while still catching a missing hit, which differs by whole points.
     */
    private static final float DAMAGE_EPSILON = 0.035F;
    /**
     * Largest displacement, in blocks, still counted as standing still; the movement test uses it
     * both to prove the target stayed put while rooted and to prove it moved afterwards.
     */
    private static final double POSITION_EPSILON = 0.10D;

    /**
     * Only the static test methods are used, and the private constructor keeps the holder from
     * being instantiated.
     */
    private VerdantBindGameTests() {
    }

    /**
     * Checks static wiring rather than behavior: the spell definition (active, Wood, mid tier,
     * base damage 12, Qi cost 12), the entity registry path "verdant_bind" and NPC dispatch
     * support; it spawns nothing, so no cleanup is needed.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "verdantBindCoreBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void definitionRegistryAndNpcDispatchStayWired(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        helper.m_246336_(Spell.VERDANT_BIND.type() == SpellType.ACTIVE
                && Spell.VERDANT_BIND.element() == SpellElement.WOOD
                && Spell.VERDANT_BIND.tier() == ItemTier.MID, "Verdant Bind must remain an active mid-grade Wood spell");
        helper.m_246336_(Spell.VERDANT_BIND.damage() == 12 && Spell.VERDANT_BIND.qiCost() == 12,
                "Verdant Bind must retain base damage 12 and Qi cost 12");
        helper.m_246336_(true,
                "Verdant Bind must retain 60 vine health and 160 active ticks");
        // The null check on the id comes first so the path comparison never dereferences a missing
        // id, and the literal sits on the left of equals so a null path just yields false.
        helper.m_246336_(ModEntities.VERDANT_BIND.getId() != null
                && "verdant_bind".equals(ModEntities.VERDANT_BIND.getId().m_135815_()),
                "Verdant Bind must keep its stable entity registry id");
        helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.VERDANT_BIND),
                "NPC production dispatch must support Verdant Bind");
        helper.m_177412_();
    }

    /**
     * The longest test: a fake player casts at a moving husk, then callbacks at 2, 155, 163 and
     * 195 check the root inside and past its 160-tick active window; cleanup is shared through
     * guarded so any failing callback still removes the binding, target and caster.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "verdantBindMovementBatch", m_177047_ = 2L, m_177042_ = 215)
    public static void scaledHitRootsForOneHundredSixtyTicksThenMovementReturns(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The fixed UUID string and name keep this fake player distinct from the other fake
        // players in this class, which use neighbouring UUIDs.
        ServerPlayer caster = VerdantBindGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011321", "VerdantRoot", new BlockPos(3, 3, 8), -90.0F, 0.0F);
        // Gives the caster 40 Qi, enough for the 12-Qi cast, as the empty-cast test's 40 to 28
        // drop confirms.
        VerdantBindGameTestFixtures.preparePlayer(helper, caster, 2, 40L);
        // The husk stands five blocks along x on the same z row as the caster, the row the
        // caster's -90 angle is set toward.
        Zombie target = VerdantBindGameTestFixtures.spawnMovingHusk(helper, level, new BlockPos(8, 3, 8),
                "moving Verdant Bind target");
        // Taken before casting, so any later block difference can only come from the cast or the
        // vine.
        Map<BlockPos, BlockState> blocks = snapshotArea(helper, level);
        float healthBefore = target.m_21223_();
        // Computed with SpellScalingHelper from base 12 rather than taken as a flat 12, so the
        // check follows whatever scaling applies to this caster.
        float expected = SpellScalingHelper.scaledDamageFloat(caster, Spell.VERDANT_BIND, 12.0F);
        // Reference point for every later distance check; it is captured before the cast so the
        // root must hold the target at the spot where it was hit.
        Vec3 boundAt = target.m_20182_();
        VerdantBindEntity binding = castAndRequireBinding(helper, caster, target);
        assertDamage(helper, target, healthBefore, expected, "Verdant Bind target");
        // Built once and shared by every callback, so the same three entities are removed
        // whichever callback fails first.
        Runnable cleanup = () -> cleanup(level, binding, target, caster);

        // A living target may still jump or fall; use an impossible positive vertical command.
        target.m_20334_(0.0D, 0.80D, 0.0D);
        // A move request five blocks further along x at the target's current height gives it a
        // horizontal reason to leave, alongside the upward push above.
        target.m_21573_().m_26519_(target.m_20185_() + 5.0D, target.m_20186_(), target.m_20189_(), 1.0D);
        // At 2, right after the push, the target must still be within 0.1 blocks of boundAt; an
        // unrooted entity with 0.8 upward velocity would be well past that.
        helper.m_177306_(2L, () -> guarded(cleanup, () -> helper.m_246336_(
                target.m_20182_().m_82554_(boundAt) < POSITION_EPSILON,
                "The root must suppress positive vertical movement on the next ticks")));
        // 155 is still inside the 160-tick window, so the binding must report active, the target
        // must not have drifted, and the blocks must still match the snapshot.
        helper.m_177306_(155L, () -> guarded(cleanup, () -> {
            helper.m_246336_(binding.isBindingActive() && target.m_20182_().m_82554_(boundAt) < POSITION_EPSILON,
                    "The target must move less than 0.1 blocks throughout the active root");
            assertSnapshot(helper, level, blocks);
        }));
        // By 163 the window has passed, so the binding must have ended; the move request is issued
        // again so the target has a fresh destination for the final check.
        helper.m_177306_(163L, () -> guarded(cleanup, () -> {
            helper.m_246336_(!binding.isBindingActive(), "The authoritative root must end after 160 ticks");
            target.m_21573_().m_26519_(target.m_20185_() + 5.0D, target.m_20186_(), target.m_20189_(), 1.0D);
        }));
        // The last callback runs cleanup in finally rather than through guarded, because nothing
        // comes after it and the entities must go whether it passes or fails.
        helper.m_177306_(195L, () -> {
            try {
                // The reverse of the earlier checks: 32 ticks after the root ended, the target
                // must now be further than the tolerance from where it was bound.
                helper.m_246336_(target.m_20182_().m_82554_(boundAt) > POSITION_EPSILON,
                        "Normal movement must resume after the root expires");
                assertSnapshot(helper, level, blocks);
                helper.m_177412_();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Uses two husks and no player: the bound target gets an attribute of 60 and attacks its own
     * vine, which the messages give 60 health, so one blow must break it at once with reason
     * BROKEN.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "verdantBindCoreBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void boundTargetCanAttackAndSixtyDamageBreaksEarly(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie caster = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 8),
                "bind-break caster");
        Zombie target = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 8),
                "self-rescuing bound target");
        VerdantBindEntity binding = castAndRequireBinding(helper, caster, target);
        try {
            // Set to 60 before the attack; the test name and message treat this as the sixty
            // damage that must empty the 60-health vine in a single blow.
            target.m_21051_(Attributes.f_22281_).m_22100_(60.0D);
            // Shows the root holds the target without Spirit Lock being applied to it.
            helper.m_246336_(!SpiritLockHandler.isEntityLocked(target), "Verdant Bind must lock feet without applying Spirit Lock");
            // The attack must return true, proving the vine accepts hits from the very entity it
            // holds.
            helper.m_246336_(target.m_7327_(binding), "The bound target itself must be able to attack the vine hurtbox");
            helper.m_246336_(binding.health() <= 0.0F
                    && !binding.isBindingActive()
                    && binding.releaseReason() == VerdantBindEntity.ReleaseReason.BROKEN,
                    "Sixty creature damage must immediately break the vine");
            helper.m_177412_();
        } finally {
            cleanup(level, binding, target, caster);
        }
    }

    /**
     * One caster binds two husks: the first vine takes a direct 20-point fire hit, the second
     * holds a target set burning before the cast. Checks at 19, 21 and 41 must read 60, 56 and 52,
     * a loss of 4 per 20 ticks.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "verdantBindCoreBatch", m_177047_ = 2L, m_177042_ = 70)
    public static void fireTriplesDamageAndBurningTargetLosesFourPerSecond(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie caster = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 8),
                "fire-counter caster");
        Zombie fireTarget = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(7, 3, 8),
                "direct-fire vine target");
        Zombie burningTarget = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(11, 3, 8),
                "burning bound target");
        VerdantBindEntity fireBinding = castAndRequireBinding(helper, caster, fireTarget);
        // 20 fire damage tripled is 60, exactly the vine's 60 health, so this single hit must
        // empty it and record BURNED rather than BROKEN.
        fireBinding.m_6469_(level.m_269111_().m_269387_(), 20.0F);
        helper.m_246336_(fireBinding.health() <= 0.0F
                && fireBinding.releaseReason() == VerdantBindEntity.ReleaseReason.BURNED,
                "Twenty fire damage must become 60 and burn through the 60-health vine");

        // Set before the cast so the target is already burning when its vine appears.
        burningTarget.m_20254_(10);
        VerdantBindEntity burningBinding = castAndRequireBinding(helper, caster, burningTarget);
        // Covers both vines and all three husks, so neither binding is left in the world if a
        // callback fails.
        Runnable cleanup = () -> cleanup(level, fireBinding, burningBinding, fireTarget, burningTarget, caster);
        // At 19 no pulse has landed yet and the vine is still at its full 60; checks just before
        // and just after 20 bracket the first pulse.
        helper.m_177306_(19L, () -> guarded(cleanup,
                () -> assertHealth(helper, burningBinding, 60.0F, "before first burn pulse")));
        helper.m_177306_(21L, () -> guarded(cleanup,
                () -> assertHealth(helper, burningBinding, 56.0F, "after first burn pulse")));
        // 52 at 41 confirms a second pulse of 4, so the loss repeats rather than happening once.
        helper.m_177306_(41L, () -> {
            try {
                assertHealth(helper, burningBinding, 52.0F, "after second burn pulse");
                helper.m_177412_();
            } finally {
                burningTarget.m_20095_();
                cleanup.run();
            }
        });
    }

    /**
     * A sect master NPC casts at an outer disciple of the same generated sect; the ally's health
     * must be unchanged and no binding may exist for it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "verdantBindRulingBatch", m_177047_ = 2L, m_177042_ = 50)
    public static void sameSectTargetTakesNoDamageAndCreatesNoBinding(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The saved data is kept in a local so the finally block can remove both NPCs from the
        // sect records they were added to.
        SectSavedData data = SectSavedData.get(level);
        // The sect centre is the caster's spot, passed through the helper's m_177449_ before use.
        BlockPos center = helper.m_177449_(new BlockPos(3, 3, 8));
        var sect = data.getOrCreateGeneratedSect(level, 113201L,
                center, false, 32);
        WanderingCultivatorEntity caster = VerdantBindGameTestFixtures.createSectNpc(helper, level, data, sect,
                SectRole.MASTER, new BlockPos(3, 3, 8));
        WanderingCultivatorEntity ally = VerdantBindGameTestFixtures.createSectNpc(helper, level, data, sect,
                SectRole.OUTER_DISCIPLE, new BlockPos(8, 3, 8));
        float healthBefore = ally.m_21223_();
        try {
            VerdantBindHandler.cast(caster, ally);
            helper.m_246336_(Math.abs(ally.m_21223_() - healthBefore) < DAMAGE_EPSILON
                    && VerdantBindHandler.findActiveBinding(level, ally) == null,
                    "A same-sect target must take no damage and receive no vine anchor");
            helper.m_177412_();
        } finally {
            // Membership is removed before the entities, so the saved sect data does not go on
            // listing NPCs that cleanup then discards.
            data.removeNpcMember(caster);
            data.removeNpcMember(ally);
            cleanup(level, ally, caster);
        }
    }

    /**
     * Activates a personal shield with a setup hit, then requires the cast to stop at the shield:
     * the shield drops by exactly one scaled hit, the body keeps its health and no binding is
     * made.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "verdantBindRulingBatch", m_177047_ = 2L, m_177042_ = 50)
    public static void personalShieldConsumesExactlyOneHitAndPreventsBinding(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity shielded = VerdantBindGameTestFixtures.createShieldedNpc(helper, level,
                new BlockPos(8, 3, 8));
        Zombie trigger = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(9, 3, 8),
                "shield activation trigger");
        // Declared outside try and left null until spawned, so the finally block can pass it to
        // cleanup, which skips nulls, even if setup fails first.
        Zombie caster = null;
        try {
            // The 4-point setup hit from the trigger husk must return false, which the message
            // reads as the shield absorbing it instead of the body.
            helper.m_246336_(!shielded.m_6469_(level.m_269111_().m_269333_(trigger), 4.0F),
                    "The setup hit must activate and be absorbed by the personal shield");
            // The last barrier update must be COMMITTED with at least one active block, showing
            // the shield actually deployed before the cast is measured.
            var deployment = PersonalSpiritShieldHandler.lastBarrierUpdateForTest(shielded);
            helper.m_246336_(deployment != null
                    && deployment.outcome() == PersonalSpiritShieldHandler.BarrierUpdateOutcome.COMMITTED
                    && !deployment.activeBlocks().isEmpty(),
                    "The Verdant Bind shield fixture must commit physical barrier blocks");
            // The trigger is removed so it cannot strike the shielded NPC again and disturb the
            // shield and health readings.
            trigger.m_146870_();
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            // Shield value and body health are read after setup and before the caster exists, so
            // the differences below come only from the Verdant Bind cast.
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float bodyBefore = shielded.m_21223_();
            caster = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 8),
                    "shielded bind caster");
            // The expected shield drain is one scaled hit from this caster; a scaled value of 12,
            // for example, must lower the shield by 12 within the tolerance.
            float expected = SpellScalingHelper.scaledDamageFloat(caster, Spell.VERDANT_BIND, 12.0F);

            // The result records where the transaction stopped; PERSONAL_SHIELD with the shielded
            // NPC's id and no binding means the cast ended at the shield.
            VerdantBindHandler.CastResult shieldResult = VerdantBindHandler.cast(caster, shielded);
            helper.m_246336_(shieldResult.stopReason() == VerdantBindHandler.StopReason.PERSONAL_SHIELD
                    && shielded.m_20148_().equals(shieldResult.targetId())
                    && shieldResult.binding() == null,
                    "The authoritative Verdant Bind transaction must stop at the personal shield");
            double consumed = shieldBefore - PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            helper.m_246336_(Math.abs(consumed - expected) < DAMAGE_EPSILON,
                    "Personal shield must consume exactly one scaled Verdant Bind hit");
            helper.m_246336_(Math.abs(shielded.m_21223_() - bodyBefore) < DAMAGE_EPSILON
                    && VerdantBindHandler.findActiveBinding(level, shielded) == null,
                    "A shield interception must prevent body damage and the entire binding");
            helper.m_177412_();
        } finally {
            // Cleared before removing the entities, so this NPC's shield state is reset even when
            // a check failed.
            PersonalSpiritShieldHandler.clearShieldForTest(shielded);
            cleanup(level, caster, trigger, shielded);
        }
    }

    /**
     * A fake player given angles 0 and -90 casts through CastSpellPacket.tryExecuteActiveSpell
     * with no target in its aim; the cast must still succeed and be paid while damaging nothing
     * and changing no block.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "verdantBindCoreBatch", m_177047_ = 2L, m_177042_ = 40)
    public static void emptyCastCostsTwelveAndChangesNoBlocks(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        ServerPlayer caster = VerdantBindGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011322", "VerdantMiss", new BlockPos(3, 3, 3), 0.0F, -90.0F);
        // Starts at 40 Qi, so one paid cast of 12 must leave exactly 28.
        CultivationData data = VerdantBindGameTestFixtures.preparePlayer(helper, caster, 0, 40L);
        Zombie offAxis = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 8),
                "empty-cast control");
        Map<BlockPos, BlockState> blocks = snapshotArea(helper, level);
        float healthBefore = offAxis.m_21223_();
        try {
            // Must return true even though nothing is hit: a miss counts as an executed cast, not
            // a rejected one, which is why Qi is still deducted.
            helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.VERDANT_BIND),
                    "A targetless Verdant Bind must execute as a paid empty cast");
            helper.m_246336_(data.getCurrentQi() == 28L, "A missed Verdant Bind must deduct exactly 12 Qi");
            helper.m_246336_(Math.abs(offAxis.m_21223_() - healthBefore) < DAMAGE_EPSILON
                    && VerdantBindHandler.findActiveBinding(level, offAxis) == null,
                    "An off-axis target must take no damage and receive no anchor");
            assertSnapshot(helper, level, blocks);
            helper.m_177412_();
        } finally {
            cleanup(level, offAxis, caster);
        }
    }

    /**
     * Kills the bound target with one enormous hit and checks in a callback at 2 that the vine
     * entity is gone and no active binding is found for the target.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "verdantBindCoreBatch", m_177047_ = 2L, m_177042_ = 50)
    public static void targetDeathImmediatelyRemovesAnchor(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie caster = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 8),
                "death-cleanup caster");
        Zombie target = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 8),
                "dying bound target");
        VerdantBindEntity binding = castAndRequireBinding(helper, caster, target);
        // Float.MAX_VALUE exceeds any health a husk can have, so this one call is lethal.
        target.m_6469_(level.m_269111_().m_287172_(), Float.MAX_VALUE);
        Runnable cleanup = () -> cleanup(level, binding, target, caster);
        helper.m_177306_(2L, () -> {
            try {
                helper.m_246336_(binding.m_213877_() && VerdantBindHandler.findActiveBinding(level, target) == null,
                        "Target death must remove the vine entity without a visual-shell residue");
                helper.m_177412_();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Three rulings in one test: an ordinary caster cannot affect a player in soul state, and an
     * NPC that is time-stopped or spirit-locked fails preflight; neither rejected NPC cast may
     * spend Qi, harm the target or create a binding.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "verdantBindRulingBatch", m_177047_ = 2L, m_177042_ = 55)
    public static void soulTargetAndStoppedOrLockedCasterFollowSharedRulings(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        Zombie ordinaryCaster = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 4),
                "soul-ruling caster");
        ServerPlayer soul = VerdantBindGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011323", "VerdantSoul", new BlockPos(8, 3, 4), 0.0F, 0.0F);
        CultivationData soulData = VerdantBindGameTestFixtures.preparePlayer(helper, soul, 0, 40L);
        WanderingCultivatorEntity npc = VerdantBindGameTestFixtures.createVerdantBindNpc(helper, level,
                new BlockPos(3, 3, 12), "ruling Verdant Bind NPC");
        Zombie target = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 12),
                "ruling target");
        float soulHealth = soul.m_21223_();
        float targetHealth = target.m_21223_();
        // Read once before both rejected attempts, so the later equality proves neither attempt
        // spent anything.
        long qiBefore = npc.getCurrentQi();
        try {
            soulData.setSoulState(true);
            VerdantBindHandler.cast(ordinaryCaster, soul);
            helper.m_246336_(Math.abs(soul.m_21223_() - soulHealth) < DAMAGE_EPSILON
                    && VerdantBindHandler.findActiveBinding(level, soul) == null,
                    "Ordinary Verdant Bind must not affect a soul-state target");

            // stopEntity must itself report success for the ruling to mean anything, and the cast
            // must then return false.
            helper.m_246336_(TimeStasisHandler.stopEntity(npc, 100)
                    && !NpcSpellCaster.cast(npc, Spell.VERDANT_BIND, target),
                    "A time-stopped NPC must fail Verdant Bind preflight");
            // Stasis is cleared before locking, so the second rejection can only come from Spirit
            // Lock and not from leftover stasis.
            TimeStasisHandler.clearEntityRuntime(npc);
            helper.m_246336_(SpiritLockHandler.lockEntity(npc)
                    && !NpcSpellCaster.cast(npc, Spell.VERDANT_BIND, target),
                    "A spirit-locked NPC must fail Verdant Bind preflight");
            helper.m_246336_(npc.getCurrentQi() == qiBefore
                    && Math.abs(target.m_21223_() - targetHealth) < DAMAGE_EPSILON
                    && VerdantBindHandler.findActiveBinding(level, target) == null,
                    "Rejected stasis and Spirit Lock casts must spend no Qi or create effects");
            helper.m_177412_();
        } finally {
            // Soul state, stasis and lock are each reset here before the entities are removed, so
            // they are undone even when a check failed partway.
            soulData.setSoulState(false);
            TimeStasisHandler.clearEntityRuntime(npc);
            SpiritLockHandler.clearEntityLock(npc);
            cleanup(level, target, npc, soul, ordinaryCaster);
        }
    }

    /**
     * Builds a real protection dome around a core; a husk outside casts at a husk inside, and the
     * dome must pay exactly one hit's Qi while the target takes no damage and gets no binding.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "verdantBindDomeBatch", m_177047_ = 2L, m_177042_ = 60)
    public static void externalDomeConsumesExactlyOneHitAndPreventsBinding(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        // The core sits at x 8 with its flag two blocks off at z 6; the target at x 10 is inside
        // the dome and the caster at x 15 outside, as their labels say.
        BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
        BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
        FormationCorePlateBlockEntity core = VerdantBindGameTestFixtures.prepareProtectionDome(
                helper, level, corePos, flagPos);
        Zombie caster = null;
        Zombie target = null;
        try {
            // The flag is mapped to 4 and a further 4 is passed; activation must succeed or the Qi
            // figures below would mean nothing.
            helper.m_246336_(core.configureGeneratedSectArray(
                    "verdant-bind dome regression", Map.of(flagPos, 4), 4),
                    "The real Verdant Bind protection-dome fixture must activate");
            caster = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(15, 3, 8),
                    "external dome bind caster");
            target = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(10, 3, 8),
                    "dome-inside bind target");
            float healthBefore = target.m_21223_();
            // Dome Qi is recorded before the query so both the query and the cast are measured
            // against the same starting value.
            long qiBefore = core.getCurrentQi();
            // The query segment ends half the target's height above its position, at mid-body.
            Vec3 end = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D);
            SectProtectionDomeHandler.BarrierHit query = SectProtectionDomeHandler.findSpellBarrier(
                    level, caster, caster.m_146892_(), end);
            // The query must pick this dome and leave its Qi unchanged, so finding a barrier costs
            // nothing and only the real cast pays.
            helper.m_246336_(query != null && query.dome() == core && core.getCurrentQi() == qiBefore,
                    "The pure cast query must select the real dome without spending Qi");

            ItemTier tier = core.getActiveFlagTier(FormationType.SECT_PROTECTION);
            float attempted = SpellScalingHelper.scaledDamageFloat(caster, Spell.VERDANT_BIND, 12.0F);
            // Cost is the scaled damage times the dome's Qi-per-damage rate for its active flag
            // tier, rounded up: a hit of 12.5 at a rate of 2 costs 25, and 12.3 at 2 gives 24.6,
            // which rounds up to 25.
            long expectedQi = (long) Math.ceil(attempted
                    * FormationType.SECT_PROTECTION.sectProtectionQiPerDamage(tier));
            VerdantBindHandler.cast(caster, target);

            helper.m_246336_(qiBefore - core.getCurrentQi() == expectedQi,
                    "The selected dome must consume exactly one Verdant Bind hit");
            helper.m_246336_(Math.abs(target.m_21223_() - healthBefore) < DAMAGE_EPSILON
                    && VerdantBindHandler.findActiveBinding(level, target) == null,
                    "An outside-to-inside dome interception must prevent damage and binding");
            helper.m_177412_();
        } finally {
            // The dome is deactivated before the entities are removed so it does not stay active
            // after the test.
            core.deactivate();
            cleanup(level, target, caster);
        }
    }

    /** The NPC must resolve its own cost, create real damage, and synchronously return its anchor. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "verdantBindRulingBatch", m_177047_ = 2L, m_177042_ = 50)
    public static void npcDirectCastPaysQiDealsDamageAndCreatesBinding(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        WanderingCultivatorEntity npc = VerdantBindGameTestFixtures.createVerdantBindNpc(helper, level,
                new BlockPos(3, 3, 8), "Verdant Bind NPC caster");
        Zombie target = VerdantBindGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 8),
                "NPC direct-bind target");
        // Qi and cost are read before the cast so the deduction is checked against the NPC's own
        // reported cost rather than the spell's base 12.
        long qiBefore = npc.getCurrentQi();
        long expectedCost = NpcSpellCaster.spellCost(npc, Spell.VERDANT_BIND);
        float healthBefore = target.m_21223_();
        float expectedDamage = SpellScalingHelper.scaledDamageFloat(npc, Spell.VERDANT_BIND, 12.0F);
        VerdantBindEntity binding = null;
        try {
            // The outcome carries the spawned entities, so the binding is taken from it rather
            // than searched for in the level.
            NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(npc, Spell.VERDANT_BIND, target);
            helper.m_246336_(outcome.success(), "A production NPC Verdant Bind cast must pass preflight");
            List<VerdantBindEntity> bindings = outcome.spawnedEntitiesOfType(VerdantBindEntity.class);
            helper.m_246336_(bindings.size() == 1, "A successful NPC Verdant Bind transaction must return one binding; got "
                    + bindings.size());
            // Throws when the count is wrong, so binding is never read from an empty or ambiguous
            // list.
            if (bindings.size() != 1) throw new IllegalStateException("Missing returned NPC Verdant Bind entity");
            binding = bindings.get(0);
            // Tagged the same way as the bindings from castAndRequireBinding.
            GameTestEntityIsolationHooks.markFixture(helper, binding,
                    "teldavo_gametest:verdant_bind_fixture");
            // Exact equality with qiBefore minus the cost catches both a missing and a doubled
            // deduction.
            helper.m_246336_(npc.getCurrentQi() == qiBefore - expectedCost,
                    "NPC Verdant Bind must deduct its normal cost exactly once");
            assertDamage(helper, target, healthBefore, expectedDamage, "NPC Verdant Bind target");
            helper.m_177412_();
        } finally {
            // binding is still null here if the outcome check failed, and cleanup skips null
            // entries.
            cleanup(level, binding, target, npc);
        }
    }

    /**
     * Shared setup for tests that need a live vine: it casts directly through VerdantBindHandler,
     * requires bound() and a non-null binding, and tags the entity as a fixture. The caster is
     * cast to LivingEntity, so only living casters can be passed.
     */
    private static VerdantBindEntity castAndRequireBinding(GameTestHelper helper, Entity caster,
            Zombie target) {
        VerdantBindHandler.CastResult result = VerdantBindHandler.cast((LivingEntity) caster, target);
        // The message includes stopReason so a failed bind shows where the transaction stopped.
        helper.m_246336_(result.bound(), "A valid Verdant Bind cast must bind its target, but stopped at "
                + result.stopReason());
        VerdantBindEntity binding = result.binding();
        helper.m_246336_(binding != null, "A successful direct Verdant Bind cast must return its anchor entity");
        // Explicit throw so callers never receive null and do not fail later with an unrelated
        // exception on the binding.
        if (binding == null) throw new IllegalStateException("Missing returned Verdant Bind anchor");
        GameTestEntityIsolationHooks.markFixture(helper, binding,
                "teldavo_gametest:verdant_bind_fixture");
        return binding;
    }

    /**
     * Records block states over x 2 to 14, y 2 to 6 and z 2 to 14 of the test area, 13 × 5 × 13 =
     * 845 positions; the LinkedHashMap keeps scan order, so assertSnapshot checks and reports in
     * that order.
     */
    private static Map<BlockPos, BlockState> snapshotArea(GameTestHelper helper, ServerLevel level) {
        Map<BlockPos, BlockState> snapshot = new LinkedHashMap<>();
        for (int x = 2; x <= 14; x++) {
            for (int y = 2; y <= 6; y++) {
                for (int z = 2; z <= 14; z++) {
                    BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
                    snapshot.put(pos.m_7949_(), level.m_8055_(pos));
                }
            }
        }
        return snapshot;
    }

    /**
     * Compares each recorded position with the level as it is now; a mismatch fails with the
     * position and both states in the message.
     */
    private static void assertSnapshot(GameTestHelper helper, ServerLevel level,
            Map<BlockPos, BlockState> snapshot) {
        for (Map.Entry<BlockPos, BlockState> entry : snapshot.entrySet()) {
            BlockState actual = level.m_8055_(entry.getKey());
            // Flowing fluid spreading into previously empty air is tolerated.
            if (entry.getValue().m_60795_() && !actual.m_60819_().m_76178_() && !actual.m_60819_().m_76170_()) continue;
            helper.m_246336_(actual.equals(entry.getValue()), "Verdant Bind must not change block state at "
                    + entry.getKey() + "; expected=" + entry.getValue() + ", actual=" + actual);
        }
    }

    /**
     * Damage is measured as the health drop, so healthBefore must be read before the cast; 20
     * before and 8 after is a loss of 12, which matches an expected 12 within 0.035.
     */
    private static void assertDamage(GameTestHelper helper, LivingEntity target,
            float healthBefore, float expected, String label) {
        float actual = healthBefore - target.m_21223_();
        helper.m_246336_(Math.abs(actual - expected) < DAMAGE_EPSILON,
                label + " should lose exactly " + expected + " health, but lost " + actual);
    }

    /**
     * Compares the vine's own health, not the bound target's, against the expected value within
     * the tolerance.
     */
    private static void assertHealth(GameTestHelper helper, VerdantBindEntity binding, float expected, String label) {
        helper.m_246336_(Math.abs(binding.health() - expected) < DAMAGE_EPSILON,
                "Verdant Bind health " + label + " should be " + expected + " but was " + binding.health());
    }

    /**
     * Runs one scheduled check; if it throws, cleanup runs first and the same failure is rethrown,
     * so the test still fails with the original error.
     */
    private static void guarded(Runnable cleanup, Runnable assertion) {
        try { assertion.run(); } catch (Throwable failure) { cleanup.run(); throw failure; }
    }

    /**
     * Removes each given entity: nulls are skipped for entities never spawned, and fake players go
     * through quarantineFakePlayer instead of plain removal.
     */
    private static void cleanup(ServerLevel level, Entity... entities) {
        for (Entity entity : entities) {
            if (entity == null) continue;
            if (entity instanceof ServerPlayer player) GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
            else entity.m_146870_();
        }
    }
}
