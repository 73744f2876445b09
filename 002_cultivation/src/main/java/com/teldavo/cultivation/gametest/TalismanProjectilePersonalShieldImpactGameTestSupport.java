/*
 * Runs one game test in which a fireball talisman projectile, aimed straight at a cultivator's
 * deployed Personal Spirit Shield, must stop at the shield surface. run builds a fixture and
 * registers an ImpactProbe on the Forge event bus, which counts explosion events from that
 * projectile and one sound at the expected hit point. It then ticks the projectile once and checks
 * shield charge, terrain-carve counters, entity state and sound against snapshots taken in the
 * fixture. The probe, the mob-griefing rule and the spawned entities are restored or removed in a
 * finally block, whether or not a check fails.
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

final class TalismanProjectilePersonalShieldImpactGameTestSupport {
    /**
     * Tolerance for float comparisons of health, shield value and sound volume.
     */
    private static final float EPSILON = 1.0e-4F;

    private TalismanProjectilePersonalShieldImpactGameTestSupport() {
    }

    /**
     * The probe is registered before the projectile ticks so it sees that tick's events. The
     * finally block unregisters it, restores the game rule and removes the fixture even when a
     * check throws.
     */
    static void run(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        Fixture fixture = createFixture(helper);
        GameRules.BooleanValue mobGriefing = fixture.level().m_46469_().m_46170_(GameRules.f_46132_);
        // Saved so the finally block can put the rule back to the value it had before the test.
        boolean originalMobGriefing = mobGriefing.m_46223_();
        ImpactProbe probe = new ImpactProbe(fixture.level(), fixture.projectile(), fixture.expectedImpact());
        MinecraftForge.EVENT_BUS.register(probe);
        try {
            // Enable mob griefing so that any Explosion would cause real block
            // destruction during the test.
            mobGriefing.m_46246_(true, fixture.level().m_7654_());
            executeAndAssert(helper, fixture, probe);
            helper.m_177412_();
        } finally {
            MinecraftForge.EVENT_BUS.unregister(probe);
            mobGriefing.m_46246_(originalMobGriefing, fixture.level().m_7654_());
            cleanup(fixture);
        }
    }

    /**
     * Spawns the owner, the shielded cultivator and a trigger husk, then lands one 4-damage setup
     * hit so the shield deploys and absorbs it. The baseline values the later checks compare
     * against are captured here, after the shield is up and before the projectile enters the
     * level.
     */
    private static Fixture createFixture(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Zombie owner = TalismanRuntimeGameTestSupport.spawnHusk(helper, new BlockPos(2, 3, 2),
                "personal-shield fireball owner");
        WanderingCultivatorEntity shielded = TalismanRuntimeGameTestSupport.spawnCultivator(helper,
                new BlockPos(8, 3, 9), "personal-shield fireball target");
        // The spell is learned and qi supplied before the setup hit, which is then required to be
        // absorbed by a deployed shield.
        shielded.forceLearnSpellForGameTest(Spell.PERSONAL_SPIRIT_SHIELD);
        shielded.setCombatQiForGameTest(5_000L, 5_000L);
        Zombie trigger = TalismanRuntimeGameTestSupport.spawnHusk(helper, new BlockPos(9, 3, 9),
                "personal-shield deployment trigger");
        // A false result from the damage call is taken as the shield absorbing the hit.
        helper.m_246336_(!shielded.m_6469_(level.m_269111_().m_269333_(trigger), 4.0F),
                "The setup hit must deploy and be absorbed by Personal Spirit Shield");
        Set<BlockPos> barrierBlocks = PersonalSpiritShieldHandler.activeBarrierBlocksForTest(shielded);
        helper.m_246336_(!barrierBlocks.isEmpty(),
                "The fireball fixture must expose real personal-shield surface blocks");
        // The trigger has done its job once the shield exists, so it is removed before the impact.
        trigger.m_146870_();

        // Drain combat qi and stop motion before the fireball contact.
        shielded.setCombatQiForGameTest(0L, shielded.getMaxQi());
        shielded.m_20256_(Vec3.f_82478_);

        // The path runs from outside the shield straight in at one chosen surface block.
        ImpactPath path = impactPath(shielded, barrierBlocks);
        Zombie witness = TalismanRuntimeGameTestSupport.spawnHusk(helper, new BlockPos(12, 3, 5),
                "personal-shield explosion witness");
        // The witness stands near the impact point so any blast, fire or knockback spill would
        // reach it.
        witness.m_7678_(path.witness().f_82479_, path.witness().f_82480_, path.witness().f_82481_, 0.0F, 0.0F);

        TalismanProjectileEntity projectile = TalismanRuntimeGameTestSupport.projectile(helper, owner, 1);
        // This replaces the default setup from projectile() with the computed origin and inward
        // direction; 3.0 matches the sweep length used just below.
        projectile.configure(owner, TalismanRuntimeGameTestSupport.activeFireballPlan(), 1, 1.0F, 1.0F, 0,
                path.origin(), path.direction(), 3.0, TalismanExecutionGuard.Context.root());

        // Sweep end is origin plus 3 blocks along direction. The origin sits 1.75 blocks outside
        // the surface centre, so the segment ends 1.25 blocks past it and crosses the surface
        // block.
        Vec3 sweepEnd = path.origin().m_82549_(path.direction().m_82490_(3.0));
        // Looks up the barrier along that segment ahead of time; its hit position becomes the
        // expected impact point the probe matches sounds against.
        SectProtectionDomeHandler.BarrierHit directShield = SectProtectionDomeHandler.findProjectileBarrier(level,
                projectile, path.origin(), sweepEnd, owner, 0.24D);
        helper.m_246336_(directShield != null && directShield.isPersonalShield(),
                "The fireball fixture must select the real Personal Spirit Shield first");
        // The explicit throw guarantees directShield is non-null before hitPos() is read below.
        if (directShield == null || !directShield.isPersonalShield()) {
            throw new IllegalStateException("Missing direct Personal Spirit Shield contact");
        }
        // The owner's pending and remaining terrain-carve counts are captured so executeAndAssert
        // can require them unchanged.
        return new Fixture(level, owner, shielded, trigger, witness, projectile,
                PersonalSpiritShieldHandler.shieldValueForTest(shielded),
                shielded.m_21223_(), shielded.m_20094_(), shielded.m_20182_(),
                witness.m_21223_(), witness.m_20094_(), witness.m_20182_(), directShield.hitPos(),
                TalismanTerrainCarveSavedData.pendingForOwnerForGameTest(level.m_7654_(), owner.m_20148_()),
                TalismanTerrainCarveSavedData.remainingForOwnerForGameTest(level.m_7654_(), owner.m_20148_()));
    }

    /**
     * Picks the barrier block with the smallest z, breaking ties by nearest squared distance to
     * the shield centre (entity position raised by half its height). outward is the unit vector
     * from shield centre to that block's centre, and tangent is outward turned 90 degrees in the
     * horizontal plane, (x, z) to (-z, x). Origin is 1.75 blocks outside the surface, direction is
     * -outward, and the witness point is 2.5 blocks outside plus one block along tangent. Example:
     * outward (0, 0, -1) gives tangent (1, 0, 0).
     */
    private static ImpactPath impactPath(WanderingCultivatorEntity shielded, Set<BlockPos> barrierBlocks) {
        Vec3 shieldCenter = shielded.m_20182_().m_82520_(0.0D, shielded.m_20206_() * 0.5D, 0.0D);
        BlockPos surface = barrierBlocks.stream()
                .min(Comparator.comparingInt(Vec3i::m_123343_)
                        .thenComparingDouble(pos -> Vec3.m_82512_(pos).m_82557_(shieldCenter)))
                .orElseThrow();
        Vec3 surfaceCenter = Vec3.m_82512_(surface);
        Vec3 outward = surfaceCenter.m_82546_(shieldCenter).m_82541_();
        Vec3 tangent = new Vec3(-outward.f_82481_, 0.0D, outward.f_82479_);
        // When outward is vertical, the rotated vector is zero, so +x is used instead of
        // normalizing a zero vector.
        if (tangent.m_82556_() < 1.0e-8D) {
            tangent = new Vec3(1.0D, 0.0D, 0.0D);
        }
        tangent = tangent.m_82541_();
        return new ImpactPath(surfaceCenter.m_82549_(outward.m_82490_(1.75D)),
                outward.m_82490_(-1.0D), surfaceCenter.m_82549_(outward.m_82490_(2.5D)).m_82549_(tangent));
    }

    /**
     * Adds the projectile and ticks it exactly once by hand, so consumed is the shield drop across
     * that single tick. Every check compares against values captured in the fixture.
     */
    private static void executeAndAssert(GameTestHelper helper, Fixture fixture, ImpactProbe probe) {
        helper.m_246336_(fixture.level().m_7967_(fixture.projectile()),
                "The personal-shield fireball must enter the level");
        fixture.projectile().m_8119_();
        double consumed = fixture.shieldBefore()
                - PersonalSpiritShieldHandler.shieldValueForTest(fixture.shielded());

        helper.m_246336_(fixture.projectile().m_213877_(),
                "A fireball must resolve at the first personal-shield surface contact");
        helper.m_246336_(probe.explosionStarts == 0 && probe.explosionDetonations == 0,
                "A paid Personal Shield terminal must not construct or detonate an Explosion");
        // The drop must equal one fireball barrier charge within EPSILON; a second contact in the
        // same tick would double it.
        helper.m_246336_(Math.abs(consumed - TalismanExecutor.fireballBarrierDamage(fixture.projectile())) < EPSILON,
                "A shield-surface fireball must charge exactly one direct barrier hit");
        helper.m_246336_(TalismanTerrainCarveSavedData.pendingForOwnerForGameTest(fixture.level().m_7654_(),
                        fixture.owner().m_20148_()) == fixture.terrainJobsBefore()
                        && TalismanTerrainCarveSavedData.remainingForOwnerForGameTest(fixture.level().m_7654_(),
                        fixture.owner().m_20148_()) == fixture.terrainCandidatesBefore(),
                "A paid Personal Shield terminal must not schedule or advance a terrain carve");
        assertEntityAndSoundResults(helper, fixture, probe);
    }

    /**
     * Health and fire ticks must match the captured values for both the shield owner and the
     * witness. The squared velocity and squared displacement must each stay below 1.0e-3.
     */
    private static void assertEntityAndSoundResults(GameTestHelper helper, Fixture fixture,
                                                    ImpactProbe probe) {
        helper.m_246336_(Math.abs(fixture.shielded().m_21223_() - fixture.bodyBefore()) < EPSILON
                        && fixture.shielded().m_20094_() == fixture.bodyFireBefore()
                        && fixture.shielded().m_20184_().m_82556_() < 1.0e-3D
                        && fixture.shielded().m_20182_().m_82557_(fixture.bodyPositionBefore()) < 1.0e-3D,
                "The intercepted shield owner must take no body damage, fire, or displacement");
        helper.m_246336_(Math.abs(fixture.witness().m_21223_() - fixture.witnessBefore()) < EPSILON
                        && fixture.witness().m_20094_() == fixture.witnessFireBefore()
                        && fixture.witness().m_20184_().m_82556_() < 1.0e-3D
                        && fixture.witness().m_20182_().m_82557_(fixture.witnessPositionBefore()) < 1.0e-3D,
                "A presentation-only shield contact must not damage, ignite, or move a witness");
        // soundVolume keeps only the last matching event's volume, so the count check is what
        // rules out extra cues.
        helper.m_246336_(probe.soundCount == 1 && Math.abs(probe.soundVolume - 0.80F) < EPSILON,
                "The shield-surface presentation must emit one authored 0.8-volume cue");
    }

    /**
     * Clears the owner's terrain-carve entries, then passes every fixture entity to the shared
     * cleanup.
     */
    private static void cleanup(Fixture fixture) {
        TalismanTerrainCarveSavedData.clearOwnerForGameTest(fixture.level().m_7654_(),
                fixture.owner().m_20148_());
        TalismanRuntimeGameTestSupport.cleanup(fixture.level(), fixture.projectile(), fixture.witness(),
                fixture.trigger(), fixture.shielded(), fixture.owner());
    }

    private record ImpactPath(Vec3 origin, Vec3 direction, Vec3 witness) {
    }

    /**
     * Holds the spawned entities and the values captured just before the projectile is added.
     * expectedImpact is the predicted shield hit point.
     */
    private record Fixture(ServerLevel level, Zombie owner, WanderingCultivatorEntity shielded, Zombie trigger,
                           Zombie witness, TalismanProjectileEntity projectile, double shieldBefore, float bodyBefore,
                           int bodyFireBefore, Vec3 bodyPositionBefore, float witnessBefore, int witnessFireBefore,
                           Vec3 witnessPositionBefore, Vec3 expectedImpact,
                           int terrainJobsBefore, int terrainCandidatesBefore) {
    }

    /**
     * Listener scoped to one level and one projectile. Its handlers increment plain counter
     * fields, which executeAndAssert reads after the single tick.
     */
    private static final class ImpactProbe {
        private final ServerLevel level;
        private final TalismanProjectileEntity projectile;
        private final Vec3 expectedImpact;
        private int explosionStarts;
        private int explosionDetonations;
        private int soundCount;
        private float soundVolume;

        private ImpactProbe(ServerLevel level, TalismanProjectileEntity projectile, Vec3 expectedImpact) {
            this.level = level;
            this.projectile = projectile;
            this.expectedImpact = expectedImpact;
        }

        /**
         * HIGHEST priority counts a start before any later listener can cancel it.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void onExplosionStart(ExplosionEvent.Start event) {
            if (event.getExplosion().m_253049_() == projectile) {
                explosionStarts++;
            }
        }

        /**
         * MONITOR runs after all other priorities, so only detonations that get past the other
         * listeners are counted.
         */
        @SubscribeEvent(priority = EventPriority.MONITOR)
        public void onExplosionDetonate(ExplosionEvent.Detonate event) {
            if (event.getLevel() == level && event.getExplosion().m_253049_() == projectile) {
                explosionDetonations++;
            }
        }

        @SubscribeEvent
        public void onSound(PlayLevelSoundEvent.AtPosition event) {
            // Counts only that sound event within 1.0e-3 blocks of the expected impact, which is a
            // squared distance of at most 1.0e-6.
            if (event.getLevel() == level && event.getSound() != null
                    && event.getSound().m_203334_() == SoundEvents.f_11913_
                    && !(event.getPosition().m_82557_(expectedImpact) > 1.0e-6D)) {
                soundCount++;
                soundVolume = event.getOriginalVolume();
            }
        }
    }
}
