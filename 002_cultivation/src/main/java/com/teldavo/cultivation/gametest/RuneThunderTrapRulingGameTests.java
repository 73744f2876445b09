/*
 * Game tests that check Rune Thunder Trap rulings by building small live scenes and driving each
 * trap tick by tick through direct calls instead of waiting for server ticks. Every test starts
 * from RuneThunderTrapGameTestSupport.prepare, builds its bodies through
 * RuneThunderTrapGameTestFixtures, and removes everything it spawned in a finally block, so a
 * failed assertion still leaves the structure empty for the next test. Tests that need a
 * detonation count attach a LifecycleProbe to the trap before ticking and detach it in the finally
 * block before cleanup. Health, shield and Qi results are compared against before-values, with a
 * 0.025 tolerance for float readings. The tests run in three named batches: ruling, dome and NPC.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.RuneThunderTrapEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.WoodenGuardianEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.RuneThunderTrapHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.network.CastSpellPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Focused real-world rulings for Rune Thunder Trap: friendly immunity around an
 * allied Water Prison, own-summon immunity, shield interception versus body
 * damage, placement rejection before Qi is spent, and NPC deployment.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RuneThunderTrapRulingGameTests {

    /**
     * The class only holds static test methods and is never instantiated.
     */
    private RuneThunderTrapRulingGameTests() {
    }

    /**
     * Proves the same-sect exemption twice: first that a sect ally on an armed rune never trips
     * it, then that a blast set off by an outsider skips the caster, the ally and the Water Prison
     * that holds the ally.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "runeThunderTrapRulingBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void sameSectAllyNeitherTriggersNorTakesBlastDamage(GameTestHelper helper) {
        ServerLevel level = RuneThunderTrapGameTestSupport.prepare(helper);
        SectSavedData sects = SectSavedData.get(level);
        // Both NPCs below join this one generated sect, so any exemption they get comes from
        // shared membership, with the owner as master and the ally as outer disciple.
        SectSavedData.SectRecord sect = sects.getOrCreateGeneratedSect(level, 114_701L,
                helper.m_177449_(new BlockPos(3, 3, 5)), false, 32);
        WanderingCultivatorEntity owner = RuneThunderTrapGameTestFixtures.createSectNpc(
                helper, level, sects, sect, SectRole.MASTER, new BlockPos(3, 3, 8),
                "Rune Trap same-sect owner", 0L);
        // The ally stands on the trap's own block (8,3,8), so it sits inside both the trigger and
        // the blast area.
        WanderingCultivatorEntity ally = RuneThunderTrapGameTestFixtures.createSectNpc(
                helper, level, sects, sect, SectRole.OUTER_DISCIPLE, new BlockPos(8, 3, 8),
                "Rune Trap same-sect ally", 0L);
        // The prison is cast by an unrelated husk, so the prison's owner is not in the trap
        // owner's sect.
        Zombie prisonCaster = RuneThunderTrapGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(15, 3, 8), "Rune Trap allied-prison caster");
        // Wraps the ally in a Water Prison; the prison has its own health, which is checked
        // separately from the ally's body.
        WaterPrisonEntity alliedPrison = new WaterPrisonEntity(level, prisonCaster, ally,
                289_906_973);
        GameTestEntityIsolationHooks.markFixture(helper, alliedPrison,
                "teldavo_gametest:rune_thunder_trap_fixture");
        // Adding the prison to the level must succeed, or the later checks on prison activity and
        // health would prove nothing.
        helper.m_246336_(level.m_7967_(alliedPrison),
                "The same-sect edge fixture must enter an active Water Prison");

        // The 15.0F passed here is the damage the later rival check expects to see removed from
        // the cow's health.
        RuneThunderTrapEntity trap = RuneThunderTrapGameTestFixtures.directTrap(
                helper, level, owner, new BlockPos(8, 3, 8), 1L, 15.0F);
        // Moves the owner to (8,3,9), one block from the rune, so the caster is also close enough
        // to be hit if it were not exempt.
        RuneThunderTrapGameTestFixtures.moveToLocal(helper, owner,
                new BlockPos(8, 3, 9), 0.0F, 0.0F);
        RuneThunderTrapGameTestSupport.LifecycleProbe probe =
                new RuneThunderTrapGameTestSupport.LifecycleProbe();
        trap.addLifecycleListenerForGameTest(probe);
        // Health snapshots taken before any tick; every later check compares against these values.
        float allyHealth = ally.m_21223_();
        float ownerHealth = owner.m_21223_();
        float prisonHealth = alliedPrison.health();
        // Kept null until spawned so the finally block can pass it to cleanup even if an earlier
        // assertion throws.
        Cow rival = null;
        try {
            // Twenty-five direct ticks must arm the trap while only exempt bodies stand near it;
            // the assertion after the loop requires armed, still active and zero detonations.
            for (int tick = 0; tick < 25; tick++) {
                trap.m_8119_();
            }
            helper.m_246336_(trap.isArmed() && trap.isActivePhase()
                        && probe.detonationCount == 0
                        && Math.abs(owner.m_21223_() - ownerHealth) < 0.025F
                        && Math.abs(ally.m_21223_() - allyHealth) < 0.025F
                        && alliedPrison.isPrisonActive()
                        && Math.abs(alliedPrison.health() - prisonHealth) < 0.025F,
                    "An armed rune must ignore a same-sect body even while Water Prison is active");

            // The cow is spawned on the rune block and is not in the sect, so the next single tick
            // must trigger the trap.
            rival = RuneThunderTrapGameTestFixtures.spawnCow(helper, level,
                    new BlockPos(8, 3, 8), "Rune Trap rival trigger");
            float rivalHealth = rival.m_21223_();
            trap.m_8119_();
            helper.m_246336_(trap.releaseReason() == RuneThunderTrapEntity.ReleaseReason.TRIGGERED
                        && probe.detonationCount == 1
                        && Math.abs(owner.m_21223_() - ownerHealth) < 0.025F
                        && Math.abs(ally.m_21223_() - allyHealth) < 0.025F
                        && Math.abs(alliedPrison.health() - prisonHealth) < 0.025F,
                    "A rival blast must exclude its caster, the same-sect ally, and allied prison");
            // The rival's health must drop by exactly the 15.0 given to directTrap; for example,
            // 20.0 before must read between 4.975 and 5.025 after.
            helper.m_246336_(Math.abs(rival.m_21223_() - (rivalHealth - 15.0F)) < 0.025F,
                    "The rival control must take the authoritative fifteen-damage blast");
            helper.m_177412_();
        } finally {
            trap.removeLifecycleListenerForGameTest(probe);
            // Runs even when an assertion fails, so the trap, the prison and every body are
            // removed; the probe is detached first.
            RuneThunderTrapGameTestSupport.cleanup(helper, level, trap, alliedPrison, rival,
                    prisonCaster, ally, owner);
        }
    }

    /**
     * Proves that the caster's own summon neither trips the armed rune nor takes damage when an
     * enemy sets it off, and that the enemy still takes the full blast.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "runeThunderTrapRulingBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void ownSummonNeitherTriggersNorTakesBlastDamage(GameTestHelper helper) {
        ServerLevel level = RuneThunderTrapGameTestSupport.prepare(helper);
        // The lane is searched for rather than fixed, so that the trap, the summon and the owner
        // all stand on positions that pass the level's entity-ticking check.
        OwnSummonLane lane = entityTickingOwnSummonLane(helper, level);
        Zombie owner = RuneThunderTrapGameTestFixtures.spawnHusk(helper, level,
                lane.ownerFeet(), "Rune Trap summon owner");
        WoodenGuardianEntity summon = RuneThunderTrapGameTestFixtures.spawnOwnedSummon(
                helper, level, owner, lane.targetFeet(), "Rune Trap owner's guardian");
        // Any leftover personal shield is cleared from both bodies so an unchanged health reading
        // cannot come from shield absorption.
        PersonalSpiritShieldHandler.clearShieldForTest(owner);
        PersonalSpiritShieldHandler.clearShieldForTest(summon);
        owner.f_19802_ = 0;
        summon.f_19802_ = 0;
        RuneThunderTrapEntity trap = RuneThunderTrapGameTestFixtures.directTrap(
                helper, level, owner, lane.trapAnchor(), 1L, 15.0F);
        RuneThunderTrapGameTestSupport.LifecycleProbe probe =
                new RuneThunderTrapGameTestSupport.LifecycleProbe();
        trap.addLifecycleListenerForGameTest(probe);
        float summonHealth = summon.m_21223_();
        float ownerHealth = owner.m_21223_();
        Cow rival = null;
        try {
            // Precondition: the guardian must be active, pickable and recognised by
            // SummonOwnerRules as both owned by and friendly to the trap owner; otherwise immunity
            // would come from some other rule.
            helper.m_246336_(summon.isActivePhase() && summon.m_6087_()
                        && owner.m_20148_().equals(summon.ownerUuid())
                        && summon.owner(level) == owner
                        && SummonOwnerRules.isOwnCreatureOrMount(owner, summon)
                        && SummonOwnerRules.isFriendlyTo(owner, summon),
                    "The summon fixture must be a live, pickable guardian owned by the trap owner");
            helper.m_246336_(PersonalSpiritShieldHandler.activeBarrierBlocksForTest(owner).isEmpty()
                        && PersonalSpiritShieldHandler.activeBarrierBlocksForTest(summon).isEmpty(),
                    "Own-body immunity must be proven by owner ruling, not a leftover spirit shield");
            // Distance from the centre of the summon's bounding box to the trap position; the
            // check below needs it within 1.5, which the message ties to the trigger radius, and
            // within 2.0, tied to the blast radius.
            double summonToRune = summon.m_20191_().m_82399_().m_82554_(trap.m_20182_());
            helper.m_246336_(summonToRune <= 1.5 && summonToRune <= 2.0,
                    "The summon must sit inside BOTH the trigger radius and the blast radius, "
                            + "otherwise neither half of this test proves anything; distance=" + summonToRune);
            // Twenty-five ticks with the summon on the rune must leave the trap armed and
            // undetonated, and both owner and summon unharmed.
            for (int tick = 0; tick < 25; tick++) {
                trap.m_8119_();
            }
            helper.m_246336_(trap.isArmed() && trap.isActivePhase()
                        && probe.detonationCount == 0
                        && Math.abs(summon.m_21223_() - summonHealth) < 0.025F
                        && Math.abs(owner.m_21223_() - ownerHealth) < 0.025F,
                    "An own summon standing on an armed rune must never trip it");

            // The cow is placed on the summon's own feet position, so it is inside the same
            // trigger and blast area.
            rival = RuneThunderTrapGameTestFixtures.spawnCow(helper, level,
                    lane.targetFeet(), "Rune Trap rival trigger");
            PersonalSpiritShieldHandler.clearShieldForTest(rival);
            rival.f_19802_ = 0;
            // The rival must be unfriendly to the owner and have no shield, so its health drop
            // measures the raw blast.
            helper.m_246336_(!SummonOwnerRules.isFriendlyTo(owner, rival)
                        && PersonalSpiritShieldHandler.activeBarrierBlocksForTest(rival).isEmpty(),
                    "The rival control must be an unshielded enemy of the trap owner");
            // Confirms before the trigger tick that the blast area holds exactly the caster, the
            // summon and the rival, so no stray entity can absorb or cause the outcome.
            assertOwnSummonBlastSceneIsolated(helper, level, trap, owner, summon, rival);

            float rivalHealth = rival.m_21223_();
            // This single tick is the one that must trigger the trap; the result must be TRIGGERED
            // with exactly one detonation.
            trap.m_8119_();
            helper.m_246336_(trap.releaseReason() == RuneThunderTrapEntity.ReleaseReason.TRIGGERED
                        && probe.detonationCount == 1,
                    "The isolated rival must trigger exactly one authoritative blast; reason="
                            + trap.releaseReason() + ", detonations=" + probe.detonationCount);
            helper.m_246336_(Math.abs(owner.m_21223_() - ownerHealth) < 0.025F,
                    "A rival blast must exclude its caster; before=" + ownerHealth
                            + ", after=" + owner.m_21223_());
            // The friendliness check is repeated after the blast so a failure shows whether the
            // summon lost its owner link instead of simply taking damage.
            helper.m_246336_(Math.abs(summon.m_21223_() - summonHealth) < 0.025F
                        && SummonOwnerRules.isFriendlyTo(owner, summon),
                    "A rival blast must exclude the caster's own summon; before=" + summonHealth
                            + ", after=" + summon.m_21223_() + ", owner=" + summon.ownerUuid()
                            + ", expectedOwner=" + owner.m_20148_());
            helper.m_246336_(Math.abs(rival.m_21223_() - (rivalHealth - 15.0F)) < 0.025F,
                    "The rival control must still take the authoritative fifteen-damage blast");
            helper.m_177412_();
        } finally {
            trap.removeLifecycleListenerForGameTest(probe);
            RuneThunderTrapGameTestSupport.cleanup(helper, level, trap, rival, summon, owner);
        }
    }

    /**
     * Gathers every living entity whose bounding-box centre lies near the trap and fails the test
     * unless that set is exactly the owner, the summon and the rival, and all of them are indexed,
     * in entity-ticking positions and alive.
     */
    private static void assertOwnSummonBlastSceneIsolated(
            GameTestHelper helper, ServerLevel level, RuneThunderTrapEntity trap,
            LivingEntity owner, WoodenGuardianEntity summon, Cow rival) {
        // The sampling centre is the trap position raised by 0.12 on the y axis.
        Vec3 center = trap.m_20182_().m_82520_(0.0D, 0.12D, 0.0D);
        double radiusSqr = 4.025000000372529D;
        // A zero-size box at the centre, grown by 2.0 in every direction, gives the coarse search
        // area; the predicate then keeps only entities whose box centre is within the
        // squared-distance threshold.
        AABB blastBounds = new AABB(center, center).m_82400_(2.0D);
        List<LivingEntity> residents = level.m_6443_(LivingEntity.class, blastBounds,
                entity -> entity.m_20191_().m_82399_().m_82557_(center) <= radiusSqr);
        // UUIDs are compared instead of instances so the result can be printed readably in the
        // failure message.
        Set<UUID> expected = Set.of(owner.m_20148_(), summon.m_20148_(), rival.m_20148_());
        Set<UUID> actual = residents.stream()
                .map(Entity::m_20148_)
                .collect(Collectors.toSet());
        // The level's UUID lookup must return these exact instances; a removed or replaced copy
        // would fail here.
        boolean indexed = level.m_8791_(trap.m_20148_()) == trap
                && level.m_8791_(owner.m_20148_()) == owner
                && level.m_8791_(summon.m_20148_()) == summon
                && level.m_8791_(rival.m_20148_()) == rival;
        // Each entity's block position must pass the same entity-ticking check used when the lane
        // was chosen.
        boolean entityTicking = level.m_143340_(trap.m_20183_())
                && level.m_143340_(owner.m_20183_())
                && level.m_143340_(summon.m_20183_())
                && level.m_143340_(rival.m_20183_());
        // Every participant must be alive and not removed, the trap must still be active and the
        // summon must remain pickable.
        boolean live = trap.isActivePhase() && !trap.m_213877_()
                && owner.m_6084_() && !owner.m_213877_()
                && summon.m_6084_() && !summon.m_213877_() && summon.m_6087_()
                && rival.m_6084_() && !rival.m_213877_();
        // The list size is checked as well as UUID set equality, so the scene fails if it holds
        // more residents than the three expected, even when the sets match.
        helper.m_246336_(indexed && entityTicking && live
                        && residents.size() == expected.size()
                        && actual.equals(expected),
                "The own-summon blast fixture must contain only caster, summon, and rival; "
                        + "expected=" + expected + ", actual=" + actual + ", indexed=" + indexed
                        + ", entityTicking=" + entityTicking + ", live=" + live
                        + ", center=" + center + ", bounds=" + blastBounds
                        + ", owner={pos=" + owner.m_20182_() + ", box=" + owner.m_20191_()
                        + ", centerDistance=" + owner.m_20191_().m_82399_().m_82554_(center) + "}"
                        + ", summon={pos=" + summon.m_20182_() + ", box=" + summon.m_20191_()
                        + ", centerDistance=" + summon.m_20191_().m_82399_().m_82554_(center) + "}"
                        + ", rival={pos=" + rival.m_20182_() + ", box=" + rival.m_20191_()
                        + ", centerDistance=" + rival.m_20191_().m_82399_().m_82554_(center) + "}");
    }

    /**
     * Scans local positions z 2..27 and x 2..22 at trap height 4, taking the first lane where the
     * trap anchor, the block below it (target feet) and the block one step +z from that (owner
     * feet) all pass the entity-ticking check.
     */
    private static OwnSummonLane entityTickingOwnSummonLane(
            GameTestHelper helper, ServerLevel level) {
        for (int z = 2; z <= 27; z++) {
            for (int x = 2; x <= 22; x++) {
                BlockPos trapAnchor = new BlockPos(x, 4, z);
                // For example, anchor (2,4,2) gives target feet (2,3,2) and owner feet (2,3,3), so
                // the owner stands right beside the summon.
                BlockPos targetFeet = trapAnchor.m_7495_();
                BlockPos ownerFeet = targetFeet.m_7918_(0, 0, 1);
                if (level.m_143340_(helper.m_177449_(trapAnchor))
                        && level.m_143340_(helper.m_177449_(targetFeet))
                        && level.m_143340_(helper.m_177449_(ownerFeet))) {
                    return new OwnSummonLane(trapAnchor, targetFeet, ownerFeet);
                }
            }
        }
        // Fails the test with a readable message when no lane qualifies.
        helper.m_246336_(false, "The own-summon rune fixture needs one compact ENTITY_TICKING blast lane");
        // The throw gives the method an ending the compiler accepts after the failing assertion,
        // since no lane is available to return.
        throw new IllegalStateException("Missing ENTITY_TICKING own-summon rune lane");
    }

    /**
     * Local positions of the trap, the summon's feet and the owner's feet, later converted to
     * level positions by the fixture helpers.
     */
    private record OwnSummonLane(BlockPos trapAnchor, BlockPos targetFeet, BlockPos ownerFeet) {
    }

    /**
     * Proves that one detonation against a shielded target removes exactly 15 from the shield,
     * leaves body health and the slow effect untouched, and is not charged again on later ticks.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "runeThunderTrapRulingBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void personalShieldConsumesOneExplosionExactlyOnce(GameTestHelper helper) {
        ServerLevel level = RuneThunderTrapGameTestSupport.prepare(helper);
        Zombie owner = RuneThunderTrapGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(3, 3, 8), "Rune Trap shield owner");
        RuneThunderTrapEntity trap = RuneThunderTrapGameTestFixtures.directTrap(
                helper, level, owner, new BlockPos(8, 3, 8), 1L, 15.0F);
        // The trap is ticked twenty times before any target appears, so it arms with nothing
        // nearby.
        for (int tick = 0; tick < 20; tick++) {
            trap.m_8119_();
        }

        // The shielded NPC is placed on the rune block itself, and the husk beside it supplies the
        // hit that activates the shield.
        WanderingCultivatorEntity shielded = RuneThunderTrapGameTestFixtures.createShieldedNpc(
                helper, level, new BlockPos(8, 3, 8), "Rune Trap shield target");
        Zombie activationTrigger = RuneThunderTrapGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(9, 3, 8), "Rune Trap shield activation trigger");
        RuneThunderTrapGameTestSupport.LifecycleProbe probe =
                new RuneThunderTrapGameTestSupport.LifecycleProbe(trap.activeAge(), null);
        trap.addLifecycleListenerForGameTest(probe);
        try {
            // A 4.0 mob-damage hit from the husk must report no damage applied, meaning the shield
            // took it; the following check requires barrier geometry to exist.
            helper.m_246336_(!shielded.m_6469_(level.m_269111_().m_269333_(activationTrigger), 4.0F),
                    "The setup hit must activate and be absorbed by Personal Spirit Shield");
            helper.m_246336_(!PersonalSpiritShieldHandler.activeBarrierBlocksForTest(shielded).isEmpty(),
                    "The shield fixture must expose committed barrier geometry");
            // The husk is discarded after its hit so it cannot stay near the rune and affect the
            // trap tick.
            activationTrigger.m_146870_();
            shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
            // Shield and body are read after all setup, so any change seen after the next tick
            // belongs to the trap alone.
            double shieldBefore = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            float bodyBefore = shielded.m_21223_();

            trap.m_8119_(); // The rune's only authoritative explosion this tick.
            double shieldAfter = PersonalSpiritShieldHandler.shieldValueForTest(shielded);
            // Exactly one detonation hitting one shielded target must lower the shield by 15: a
            // shield of 40.0 before must read about 25.0 after.
            helper.m_246336_(probe.detonationCount == 1 && probe.lastShieldedTargets == 1
                            && Math.abs(shieldBefore - shieldAfter - 15.0D) < 0.025F,
                    "One trap explosion must consume one fifteen-damage shield hit exactly once");
            helper.m_246336_(Math.abs(shielded.m_21223_() - bodyBefore) < 0.025F
                            && shielded.m_21124_(MobEffects.f_19597_) == null,
                    "A shield interception must protect the body and reject the slow effect");
            // Two further ticks after the detonation must not add a detonation or lower the shield
            // again.
            trap.m_8119_();
            trap.m_8119_();
            helper.m_246336_(probe.detonationCount == 1
                            && Math.abs(PersonalSpiritShieldHandler.shieldValueForTest(shielded)
                            - shieldAfter) < 0.025F,
                    "Terminal ticks must not consume the same shield explosion again");
            helper.m_177412_();
        } finally {
            trap.removeLifecycleListenerForGameTest(probe);
            RuneThunderTrapGameTestSupport.cleanup(helper, level, trap, activationTrigger, shielded, owner);
        }
    }

    /**
     * Proves that both missing ground support and Spirit Lock make a player cast fail without
     * spending Qi or spawning a trap.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "runeThunderTrapRulingBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void unsupportedGroundAndSpiritLockRejectBeforeQi(GameTestHelper helper) {
        ServerLevel level = RuneThunderTrapGameTestSupport.prepare(helper);
        // The player stands at local (3,3,8) with yaw -90 and pitch 18, an aim that the first
        // assertion requires to give a valid placement.
        ServerPlayer caster = RuneThunderTrapGameTestFixtures.fakePlayer(
                helper, level, "00000000-0000-0000-0000-000000011473",
                "RuneTrapInvalid", new BlockPos(3, 3, 8), -90.0F, 18.0F);
        // The player starts with 30 Qi; both failure checks require that value to be unchanged.
        CultivationData data = RuneThunderTrapGameTestFixtures.preparePlayer(
                helper, caster, 0, 30L, Spell.RUNE_THUNDER_TRAP);
        try {
            RuneThunderTrapHandler.PlacementResult valid =
                    RuneThunderTrapHandler.findPlayerPlacement(caster);
            helper.m_246336_(valid.success(),
                    "The deterministic aimed ground must begin as a valid placement");
            // The supporting block is the one directly below the placement anchor.
            BlockPos ground = valid.anchor().m_7495_();
            // Replaces the supporting block, and the cast that follows must fail with Qi still at
            // 30 and no trap for this owner.
            level.m_7731_(ground, Blocks.f_50016_.m_49966_(), 2);
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.RUNE_THUNDER_TRAP)
                            && data.getCurrentQi() == 30L
                            && RuneThunderTrapHandler.activeTrapsForOwner(caster.m_20148_()).isEmpty(),
                    "Unsupported ground must reject before Qi spend or spawn");

            // Restores a solid block under the anchor so that only the Spirit Lock can explain the
            // second rejection.
            level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 2);
            helper.m_246336_(SpiritLockHandler.lockEntity(caster)
                            && !CastSpellPacket.tryExecuteActiveSpell(caster, Spell.RUNE_THUNDER_TRAP)
                            && data.getCurrentQi() == 30L
                            && RuneThunderTrapHandler.activeTrapsForOwner(caster.m_20148_()).isEmpty(),
                    "Spirit Lock must reject the placement before Qi spend or spawn");
            helper.m_177412_();
        } finally {
            // The lock is cleared in finally so it cannot remain on the player if an assertion
            // fails.
            SpiritLockHandler.clearEntityLock(caster);
            RuneThunderTrapGameTestSupport.cleanup(helper, level, caster);
        }
    }

    /**
     * Proves that a placement whose blast volume reaches an enemy protection dome is rejected by
     * the pure placement check and also by the full cast path, with no Qi spent.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "runeThunderTrapDomeBatch", m_177047_ = 2L, m_177042_ = 80)
    public static void enemyDomeRejectsFullBlastVolumeBeforeQi(GameTestHelper helper) {
        ServerLevel level = RuneThunderTrapGameTestSupport.prepare(helper);
        // Sets up an active protection dome around local (8,3,8); the core is kept so the finally
        // block can deactivate it.
        FormationCorePlateBlockEntity core = RuneThunderTrapGameTestFixtures.prepareProtectionDome(
                helper, level, new BlockPos(8, 3, 8), new BlockPos(8, 3, 6), 4);
        // Declared outside the try so cleanup still works if creating the player throws.
        ServerPlayer caster = null;
        try {
            // The player stands at x 15 with yaw 90 and pitch 45, looking down toward the dome
            // side of the structure.
            caster = RuneThunderTrapGameTestFixtures.fakePlayer(
                    helper, level, "00000000-0000-0000-0000-000000011474",
                    "RuneTrapDome", new BlockPos(15, 3, 8), 90.0F, 45.0F);
            CultivationData data = RuneThunderTrapGameTestFixtures.preparePlayer(
                    helper, caster, 0, 20L, Spell.RUNE_THUNDER_TRAP);
            // Checks the placement search by itself first, so a failure here points at the
            // geometry ruling rather than at the cast path.
            helper.m_246336_(RuneThunderTrapHandler.findPlayerPlacement(caster).reason()
                            == RuneThunderTrapHandler.FailureReason.ENEMY_DOME,
                    "The pure placement ruling must reject an intersecting full blast volume");
            // The full cast path must then fail too, with Qi still at 20 and no trap for this
            // owner.
            helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.RUNE_THUNDER_TRAP)
                            && data.getCurrentQi() == 20L
                            && RuneThunderTrapHandler.activeTrapsForOwner(caster.m_20148_()).isEmpty(),
                    "Enemy-dome rejection must spend no Qi and spawn no trap");
            helper.m_177412_();
        } finally {
            // The dome is turned off before the entities are removed, so it does not persist after
            // the test.
            core.deactivate();
            RuneThunderTrapGameTestSupport.cleanup(helper, level, caster);
        }
    }

    /**
     * Proves that an NPC with a threat in front of it places one trap between itself and the
     * threat and pays the spell cost once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "runeThunderTrapNpcBatch", m_177047_ = 2L, m_177042_ = 70)
    public static void npcDefensivelyDeploysTowardThreatAndPaysOnce(GameTestHelper helper) {
        ServerLevel level = RuneThunderTrapGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = RuneThunderTrapGameTestFixtures.createNpc(
                helper, level, new BlockPos(8, 3, 8), "Rune Trap NPC caster",
                Realm.QI_REFINING, 100L, Spell.RUNE_THUNDER_TRAP);
        Zombie threat = RuneThunderTrapGameTestFixtures.spawnHusk(helper, level,
                new BlockPos(14, 3, 8), "Rune Trap NPC threat");
        // Qi, expected cost and both positions are captured before casting so the later checks
        // measure only this cast.
        long qiBefore = npc.getCurrentQi();
        long expectedCost = NpcSpellCaster.spellCost(npc, Spell.RUNE_THUNDER_TRAP);
        Vec3 casterOrigin = npc.m_20182_();
        Vec3 threatOrigin = threat.m_20182_();
        try {
            // The preflight ruling must accept the target before the real dispatch runs.
            helper.m_246336_(NpcSpellCaster.canCastAtTarget(npc, Spell.RUNE_THUNDER_TRAP, threat),
                    "NPC preflight must find a grounded defensive rune placement");
            NpcSpellCaster.CastOutcome outcome = NpcSpellCaster.castWithOutcome(
                    npc, Spell.RUNE_THUNDER_TRAP, threat);
            helper.m_246336_(outcome.success(),
                    "Production NPC dispatch must commit Rune Thunder Trap");
            // Only traps reported by this cast's outcome are counted, and each is marked as a
            // fixture so cleanup treats it as test-owned.
            List<RuneThunderTrapEntity> traps = outcome.spawnedEntitiesOfType(RuneThunderTrapEntity.class);
            traps.forEach(trap -> RuneThunderTrapGameTestFixtures.mark(helper, trap));
            // Builds the flat unit direction from caster to threat by zeroing the y part and
            // normalising; with the caster at x 8 and the threat at x 14 on the same z, this is
            // the +x unit vector.
            Vec3 toward = threatOrigin.m_82546_(casterOrigin).m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
            // The projection is how far along that direction the first trap sits; NaN makes every
            // comparison false, so the check below fails when no trap spawned.
            double projection = traps.isEmpty()
                    ? Double.NaN
                    : traps.get(0).m_20182_().m_82546_(casterOrigin).m_82526_(toward);
            // The trap must be more than 0.5 forward of the caster and closer than the threat; in
            // the x 8 and x 14 example, its forward offset must lie between 0.5 and about 6.
            helper.m_246336_(traps.size() == 1
                            && projection > 0.5D
                            && projection < casterOrigin.m_82554_(threatOrigin),
                    "The NPC rune must appear near itself on the threat-facing side");
            // Current Qi must equal the starting value minus the NpcSpellCaster cost, so a cost
            // deducted twice or not at all fails.
            helper.m_246336_(npc.getCurrentQi() == qiBefore - expectedCost,
                    "NPC dispatch must deduct its production spell cost exactly once");
            helper.m_177412_();
        } finally {
            // Cleanup collects every trap the level holds for this NPC owner, not just the ones
            // from the outcome, so a trap is removed even when the cast assertions failed.
            List<net.minecraft.world.entity.Entity> cleanup = new ArrayList<>(
                    RuneThunderTrapGameTestSupport.allOwnerTraps(level, npc.m_20148_()));
            cleanup.add(threat);
            cleanup.add(npc);
            RuneThunderTrapGameTestSupport.cleanup(helper, level, cleanup.toArray(net.minecraft.world.entity.Entity[]::new));
        }
    }
}
