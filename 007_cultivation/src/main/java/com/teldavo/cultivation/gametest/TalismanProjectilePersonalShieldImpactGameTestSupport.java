/*
 * Game test for a fireball talisman that hits a deployed personal spirit shield. Setup spawns an
 * owner, a cultivator with the shield, and a trigger mob whose hit deploys the shield. It then
 * aims a path at one of the barrier blocks, places a witness beside the impact, configures the
 * projectile and checks that the barrier sweep picks the personal shield first. run registers an
 * ImpactProbe on the Forge event bus, forces mob griefing on and ticks the projectile once. It
 * then checks the shield cost, that no explosion or terrain carve happened, that the shielded
 * entity and the witness are unchanged, and that exactly one sound played. A finally block
 * unregisters the probe, restores the rule and removes the entities.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanTerrainCarveSavedData;

import java.util.Comparator;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Game test for a fireball talisman striking the surface of a personal spirit shield.
 */
final class TalismanProjectilePersonalShieldImpactGameTestSupport {
    /**
     * Tolerance for the float and double comparisons of health, shield value and sound volume.
     */
    private static final float EPSILON = 0.0001F;

    private TalismanProjectilePersonalShieldImpactGameTestSupport() {
    }

    static void run(GameTestHelper helper) {
        // Clears leftover entities from the fixture area before spawning, so stray mobs cannot
        // join in.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        Fixture fixture = createFixture(helper);
        GameRules.BooleanValue mobGriefing = fixture.level().m_46469_()
                .m_46170_(GameRules.f_46132_);
        // The original rule value is kept so the finally block can restore it even when an
        // assertion throws.
        boolean originalMobGriefing = mobGriefing.m_46223_();
        ImpactProbe probe = new ImpactProbe(fixture.level(), fixture.projectile(),
                fixture.expectedImpact());
        // Registered before the projectile enters the level, so events from its very first tick
        // are counted.
        MinecraftForge.EVENT_BUS.register(probe);
        try {
            mobGriefing.m_46246_(true, fixture.level().m_7654_());
            executeAndAssert(helper, fixture, probe);
            // Reached only when every assertion in executeAndAssert has passed.
            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(probe);
            mobGriefing.m_46246_(originalMobGriefing, fixture.level().m_7654_());
            cleanup(fixture);
        }
    }

    private static Fixture createFixture(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(2, 3, 2), "personal-shield fireball owner");
        WanderingCultivatorEntity shielded = TalismanRuntimeGameTestSupport.spawnCultivator(
                helper, new BlockPos(8, 3, 9), "personal-shield fireball target");
        shielded.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        // Full qi, 5000 of 5000, before the setup hit that is required to deploy the shield.
        shielded.setCombatQiForGameTest(5000L, 5000L);
        Zombie trigger = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(9, 3, 9), "personal-shield deployment trigger");
        // The hit from the trigger must return false, which the message ties to the shield
        // deploying and absorbing it.
        helper.m_246336_(!shielded.m_6469_(level.m_269111_().m_269333_(trigger), 4.0F),
                "The setup hit must deploy and be absorbed by Personal Spirit Shield");
        Set<BlockPos> barrierBlocks =
                PersonalSpiritShieldHandler.activeBarrierBlocksForTest(shielded);
        helper.m_246336_(!barrierBlocks.isEmpty(),
                "The fireball fixture must expose real personal-shield surface blocks");
        trigger.m_146870_();
        // After deployment the trigger is removed, qi is set to 0 and velocity is cleared. The
        // later displacement check therefore starts from a body at rest.
        shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
        shielded.m_20256_(Vec3.f_82478_);
        ImpactPath path = impactPath(shielded, barrierBlocks);
        Zombie witness = TalismanRuntimeGameTestSupport.spawnHusk(
                helper, new BlockPos(12, 3, 5), "personal-shield explosion witness");
        // Moves the witness to the point computed by impactPath: 2.5 out from the surface block
        // and one unit sideways, beside the impact but off the flight line.
        witness.m_7678_(path.witness().f_82479_, path.witness().f_82480_, path.witness().f_82481_,
                0.0F, 0.0F);
        TalismanProjectileEntity projectile = TalismanRuntimeGameTestSupport.projectile(
                helper, owner, 1);
        projectile.configure(owner, TalismanRuntimeGameTestSupport.activeFireballPlan(), 1,
                1.0F, 1.0F, 0, path.origin(), path.direction(), 3.0,
                TalismanExecutionGuard.Context.root());
        // The sweep runs 3 units inward from an origin 1.75 outside the surface block's center, so
        // it crosses the shield surface.
        Vec3 sweepEnd = path.origin().m_82549_(path.direction().m_82490_(3.0));
        SectProtectionDomeHandler.BarrierHit directShield =
                SectProtectionDomeHandler.findProjectileBarrier(level, projectile,
                        path.origin(), sweepEnd, owner, 0.24);
        helper.m_246336_(directShield != null && directShield.isPersonalShield(),
                "The fireball fixture must select the real Personal Spirit Shield first");
        // Throws here so the snapshot below is never built from a null or non-personal hit.
        if (directShield == null || !directShield.isPersonalShield()) {
            throw new IllegalStateException("Missing direct Personal Spirit Shield contact");
        }
        // Snapshots everything the assertions compare against afterwards: the shield value,
        // health, fire, position, the expected impact point and the owner's terrain-carve
        // counters.
        return new Fixture(level, owner, shielded, trigger, witness, projectile,
                PersonalSpiritShieldHandler.shieldValueForTest(shielded), shielded.m_21223_(),
                shielded.m_20094_(), shielded.m_20182_(), witness.m_21223_(),
                witness.m_20094_(), witness.m_20182_(), directShield.hitPos(),
                TalismanTerrainCarveSavedData.pendingForOwnerForGameTest(
                        level.m_7654_(), owner.m_20148_()), TalismanTerrainCarveSavedData
                        .remainingForOwnerForGameTest(level.m_7654_(), owner.m_20148_()));
    }

    private static ImpactPath impactPath(WanderingCultivatorEntity shielded,
                                         Set<BlockPos> barrierBlocks) {
        // The shield center is the entity position raised by half its height.
        Vec3 shieldCenter = shielded.m_20182_().m_82520_(0.0, shielded.m_20206_() * 0.5, 0.0);
        // Lowest-Z surface block, ties broken by distance to the shield center.
        BlockPos surface = barrierBlocks.stream()
                .min(Comparator.comparingInt(Vec3i::m_123343_)
                        .thenComparingDouble(pos -> Vec3.m_82512_(pos)
                                .m_82557_(shieldCenter)))
                .orElseThrow();
        Vec3 surfaceCenter = Vec3.m_82512_(surface);
        // Unit vector from the shield center toward the chosen surface block.
        Vec3 outward = surfaceCenter.m_82546_(shieldCenter).m_82541_();
        // Turns the outward vector a quarter turn in the horizontal plane: (x, y, z) becomes (-z,
        // 0, x). For example, outward (0, 0, -1) gives the tangent (1, 0, 0).
        Vec3 tangent = new Vec3(-outward.f_82481_, 0.0, outward.f_82479_);
        // If outward points straight up or down, the tangent has almost zero length, so (1, 0, 0)
        // is used instead.
        if (tangent.m_82556_() < 1.0e-8D) {
            tangent = new Vec3(1.0, 0.0, 0.0);
        }
        tangent = tangent.m_82541_();
        // Origin is 1.75 outside the surface, direction is the inward unit vector, and the witness
        // sits 2.5 outside the surface plus one tangent unit.
        return new ImpactPath(surfaceCenter.m_82549_(outward.m_82490_(1.75D)),
                outward.m_82490_(-1.0D),
                surfaceCenter.m_82549_(outward.m_82490_(2.5D)).m_82549_(tangent));
    }

    private static void executeAndAssert(GameTestHelper helper, Fixture fixture,
                                         ImpactProbe probe) {
        helper.m_246336_(fixture.level().m_7967_(fixture.projectile()),
                "The personal-shield fireball must enter the level");
        // Exactly one projectile tick is run. Every check after this judges that single tick.
        fixture.projectile().m_8119_();
        // Shield spent on this tick: the value before minus the value now.
        double consumed = fixture.shieldBefore()
                - PersonalSpiritShieldHandler.shieldValueForTest(fixture.shielded());
        // The projectile must already be removed after that one tick.
        helper.m_246336_(fixture.projectile().m_213877_(),
                "A fireball must resolve at the first personal-shield surface contact");
        helper.m_246336_(probe.explosionStarts == 0 && probe.explosionDetonations == 0,
                "A paid Personal Shield terminal must not construct or detonate an Explosion");
        // The spent shield must equal one fireballBarrierDamage within EPSILON. Two hits, or none,
        // would fail.
        helper.m_246336_(Math.abs(consumed - TalismanExecutor
                        .fireballBarrierDamage(fixture.projectile())) < EPSILON,
                "A shield-surface fireball must charge exactly one direct barrier hit");
        // The owner's pending job and remaining candidate counts must both match the snapshot
        // taken during setup.
        helper.m_246336_(TalismanTerrainCarveSavedData.pendingForOwnerForGameTest(
                        fixture.level().m_7654_(), fixture.owner().m_20148_())
                        == fixture.terrainJobsBefore() && TalismanTerrainCarveSavedData
                        .remainingForOwnerForGameTest(fixture.level().m_7654_(),
                                fixture.owner().m_20148_()) == fixture.terrainCandidatesBefore(),
                "A paid Personal Shield terminal must not schedule or advance a terrain carve");
        assertEntityAndSoundResults(helper, fixture, probe);
    }

    private static void assertEntityAndSoundResults(GameTestHelper helper, Fixture fixture,
                                                    ImpactProbe probe) {
        // For the shielded entity: same health within EPSILON, same fire value, squared speed
        // under 1e-3, and a squared move from the snapshot position under 1e-3.
        helper.m_246336_(
                Math.abs(fixture.shielded().m_21223_() - fixture.bodyBefore()) < EPSILON
                        && fixture.shielded().m_20094_()
                        == fixture.bodyFireBefore()
                        && fixture.shielded().m_20184_().m_82556_() < 1.0e-3D
                        && fixture.shielded().m_20182_().m_82557_(
                                fixture.bodyPositionBefore()) < 1.0e-3D,
                "The intercepted shield owner must take no body damage, fire, or displacement");
        helper.m_246336_(
                Math.abs(fixture.witness().m_21223_() - fixture.witnessBefore()) < EPSILON
                        && fixture.witness().m_20094_()
                        == fixture.witnessFireBefore()
                        && fixture.witness().m_20184_().m_82556_() < 1.0e-3D
                        && fixture.witness().m_20182_().m_82557_(
                                fixture.witnessPositionBefore()) < 1.0e-3D,
                "A presentation-only shield contact must not damage, ignite, or move a witness");
        // Exactly one matching sound must have played, and its original volume must be 0.8 within
        // EPSILON.
        helper.m_246336_(probe.soundCount == 1
                        && Math.abs(probe.soundVolume - 0.8F) < EPSILON,
                "The shield-surface presentation must emit one authored 0.8-volume cue");
    }

    private static void cleanup(Fixture fixture) {
        // Removes any terrain-carve state kept for the owner's UUID, so later tests do not see
        // leftover jobs.
        TalismanTerrainCarveSavedData.clearOwnerForGameTest(fixture.level().m_7654_(),
                fixture.owner().m_20148_());
        TalismanRuntimeGameTestSupport.cleanup(fixture.level(), fixture.projectile(),
                fixture.witness(), fixture.trigger(), fixture.shielded(), fixture.owner());
    }

    /**
     * Start point, unit flight direction and witness position worked out by impactPath.
     */
    private record ImpactPath(Vec3 origin, Vec3 direction, Vec3 witness) {
    }

    /**
     * Test entities plus the values captured before the shot that the assertions compare against.
     */
    private record Fixture(ServerLevel level, Zombie owner,
                           WanderingCultivatorEntity shielded, Zombie trigger,
                           Zombie witness, TalismanProjectileEntity projectile,
                           double shieldBefore, float bodyBefore, int bodyFireBefore,
                           Vec3 bodyPositionBefore, float witnessBefore,
                           int witnessFireBefore, Vec3 witnessPositionBefore,
                           Vec3 expectedImpact, int terrainJobsBefore,
                           int terrainCandidatesBefore) {
    }

    /**
     * Event listener that counts explosion and sound events tied to this test's projectile and
     * impact point.
     */
    private static final class ImpactProbe {
        private final ServerLevel level;
        private final TalismanProjectileEntity projectile;
        private final Vec3 expectedImpact;
        /**
         * Counters start at 0 and are only ever increased by the handlers below.
         */
        private int explosionStarts;
        private int explosionDetonations;
        private int soundCount;
        private float soundVolume;

        private ImpactProbe(ServerLevel level, TalismanProjectileEntity projectile,
                            Vec3 expectedImpact) {
            this.level = level;
            this.projectile = projectile;
            this.expectedImpact = expectedImpact;
        }

        /**
         * Runs at the highest priority, so the start is counted before other handlers run,
         * including any that cancel it.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onExplosionStart(ExplosionEvent.Start event) {
            // Matches the explosion by the identity of its source entity. Unlike the detonate
            // handler, it does not check the level.
            if (event.getExplosion().m_253049_() == projectile) {
                explosionStarts++;
            }
        }

        /**
         * Runs at the lowest priority, after all other detonate handlers.
         */
        @SubscribeEvent(priority = EventPriority.LOWEST)
        public void onExplosionDetonate(ExplosionEvent.Detonate event) {
            if (event.getLevel() == level
                    && event.getExplosion().m_253049_() == projectile) {
                explosionDetonations++;
            }
        }

        @SubscribeEvent
        public void onSound(PlayLevelSoundEvent.AtPosition event) {
            if (event.getLevel() == level && event.getSound() != null
                    && event.getSound().m_203334_() == SoundEvents.f_11913_
                    && !(event.getPosition().m_82557_(expectedImpact) > 1.0E-6D)) {
                soundCount++;
                // Keeps the volume of the last matching event, which is the only one when
                // soundCount is 1.
                soundVolume = event.getOriginalVolume();
            }
        }
    }
}
