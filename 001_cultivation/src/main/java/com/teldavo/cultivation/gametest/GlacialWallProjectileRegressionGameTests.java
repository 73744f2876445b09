/*
 * Runs three real-server regression GameTests against Glacial Wall segments: a fast Heaven
 * Piercing Cone must stop at the wall and spare the body behind it, an arrow must hit a living
 * target in front of the wall before the wall, and a server-player melee attack must break a
 * segment. Each test purges old fixtures, builds flat ground, spawns tagged entities through
 * GlacialWallGameTestFixtures and spawnSegment, and checks the results after a few ticks. A shared
 * cleanup helper removes every participant, whether the test passes or fails.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.entity.GlacialWallSegmentEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Real-world high-speed projectile and melee-damage regression coverage for Glacial Wall segments. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class GlacialWallProjectileRegressionGameTests {
    /**
     * Tolerance for comparing float health values: a difference below 0.04 counts as equal.
     */
    private static final float EPSILON = 0.04F;
    /**
     * Cone damage; with a segment starting at 120 health, as the arrow test asserts, one cone hit
     * leaves 120 - 12 = 108.
     */
    private static final float CONE_DAMAGE = 12.0F;
    /**
     * Base attack damage set on the melee attacker for one swing, then restored in finally.
     */
    private static final double MELEE_BASE_DAMAGE = 600.0;

    private GlacialWallProjectileRegressionGameTests() {
    }

    /**
     * The cone is set up so that its first movement step already passes through the wall and the
     * protected body. The wall must take exactly one hit, the cone must end, and the body's health
     * must stay unchanged.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "glacialWallProjectileBatch",
            m_177047_ = 2L,
            m_177042_ = 45
    )
    public static void highSpeedHeavenConeSweepsFromBeyondFourBlocksIntoWallFirst(
            GameTestHelper helper) {
        // Purging first removes any tagged fixtures left by an earlier test in the same batch.
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        GlacialWallGameTestFixtures.prepareFlatGround(helper, level);
        // Layout along local z 8: the shooter is at x 2, the segment anchor at x 8 and the
        // protected body at x 13, so the cone crosses the wall before the body. The wall owner
        // stands aside at (3, 3, 3).
        Zombie wallOwner = GlacialWallGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 3),
                "Glacial Wall cone wall owner");
        Zombie shooter = GlacialWallGameTestFixtures.spawnHusk(helper, level, new BlockPos(2, 3, 8),
                "Glacial Wall cone shooter");
        Zombie protectedBody = GlacialWallGameTestFixtures.spawnHusk(helper, level, new BlockPos(13, 3, 8),
                "Glacial Wall cone protected body");
        GlacialWallSegmentEntity segment = spawnSegment(
                helper, level, wallOwner, fixedWallId(21), new BlockPos(8, 3, 8));
        HeavenPiercingConeEntity cone = new HeavenPiercingConeEntity(level, shooter);
        GameTestEntityIsolationHooks.markFixture(helper, cone, GlacialWallGameTestFixtures.FIXTURE_TAG);
        // Cleanup is wrapped in a Runnable so that both the setup catch and the delayed check's
        // finally remove the same entities.
        Runnable cleanup = () -> cleanup(helper, level, cone, segment, protectedBody,
                shooter, wallOwner);
        // If any setup assertion fails, cleanup runs before the failure is rethrown, so no fixture
        // is left in the level.
        try {
            Vec3 start = shooter.m_146892_();
            Vec3 direction = protectedBody.m_146892_().m_82546_(start).m_82541_();
            // Gap along x from the shooter's eye to the wall's near face; it must be over 4 blocks
            // so that the cone starts out of reach of a scan limited to four blocks.
            double startGap = segment.wallHitbox().f_82288_ - start.f_82479_;
            helper.m_246336_(startGap > 4.0,
                    "The Heaven Piercing Cone regression must begin beyond the old four-block scan radius");
            // An x component above 0.99 means the path is almost exactly along +x, so it cannot
            // miss the segment sideways.
            helper.m_246336_(direction.f_82479_ > 0.99,
                    "The cone fixture must travel straight through the segment toward the protected body");
            cone.configure(CONE_DAMAGE, 36.0, 4, 120, false);
            cone.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            // A velocity of 36 blocks per tick carries the cone from x 2 past the body at x 13 in
            // a single step, which the next assertion confirms.
            cone.m_20256_(direction.m_82490_(36.0));
            helper.m_246336_(start.m_82549_(cone.m_20184_()).f_82479_ > protectedBody.m_20185_(),
                    "The cone's first movement step must sweep through both wall and protected body");
            helper.m_246336_(level.m_7967_(cone),
                    "The real high-speed Heaven Piercing Cone must enter the server level");
        } catch (Throwable failure) {
            cleanup.run();
            throw failure;
        }

        // Body health is recorded before the cone enters the level, so any damage taken later
        // shows up as a difference.
        float bodyHealth = protectedBody.m_21223_();
        // The checks run 3 ticks later, and the finally block cleans up whether the checks pass or
        // fail.
        helper.m_177306_(3L, () -> {
            try {
                helper.m_246336_(segment.isWallActive()
                                && Math.abs(segment.health() - 108.0F) < EPSILON,
                        "The high-speed cone must damage the first swept wall segment exactly once");
                // The cone passes if it has been removed or is no longer alive.
                helper.m_246336_(cone.m_213877_() || !cone.m_6084_(),
                        "The cone must terminate at the wall instead of continuing its noPhysics tick");
                helper.m_246336_(Math.abs(protectedBody.m_21223_() - bodyHealth) < EPSILON,
                        "The wall must protect the body behind it from the high-speed cone");
                helper.m_177412_();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * An arrow whose first movement step contains both a living target and a wall behind it must
     * hit the target only. The wall stays at 120 health, and the arrow must not end up beyond the
     * wall.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "glacialWallProjectileBatch",
            m_177047_ = 2L,
            m_177042_ = 45
    )
    public static void livingTargetBeforeWallWinsSameTickArrowOrdering(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        GlacialWallGameTestFixtures.prepareFlatGround(helper, level);
        Zombie wallOwner = GlacialWallGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 3),
                "Glacial Wall arrow-order wall owner");
        // Layout along local z 8: the shooter is at x 6, the target at x 8 and the segment at x
        // 10, so the target lies nearer along the path.
        Zombie shooter = GlacialWallGameTestFixtures.spawnHusk(helper, level, new BlockPos(6, 3, 8),
                "Glacial Wall arrow-order shooter");
        Zombie firstTarget = GlacialWallGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 8),
                "Glacial Wall arrow-order first target");
        GlacialWallSegmentEntity segment = spawnSegment(
                helper, level, wallOwner, fixedWallId(22), new BlockPos(10, 3, 8));
        Arrow arrow = new Arrow(level, shooter);
        GameTestEntityIsolationHooks.markFixture(helper, arrow, GlacialWallGameTestFixtures.FIXTURE_TAG);
        Runnable cleanup = () -> cleanup(helper, level, arrow, segment, firstTarget,
                shooter, wallOwner);
        // Target health is recorded before setup, for comparison after the ticks.
        float targetHealth = firstTarget.m_21223_();
        try {
            Vec3 start = shooter.m_146892_();
            Vec3 targetPoint = firstTarget.m_146892_();
            Vec3 direction = targetPoint.m_82546_(start).m_82541_();
            // The target must lie before the wall's near face and be closer to the shooter than
            // the wall's centre, which fixes the order target first, wall second.
            helper.m_246336_(targetPoint.f_82479_ < segment.wallHitbox().f_82288_
                            && start.m_82554_(targetPoint) < start.m_82554_(segment.wallHitbox().m_82399_()),
                    "The real arrow path must encounter the Living target before the wall");
            arrow.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            arrow.m_36781_(2.0);
            arrow.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 12.0F, 0.0F);
            // The wall starts under 4 blocks away, and the first step at speed 12 ends past the
            // wall's far face, so one tick has to resolve both hits in path order.
            helper.m_246336_(segment.wallHitbox().f_82288_ - start.f_82479_ < 4.0
                            && start.m_82549_(arrow.m_20184_()).f_82479_ > segment.wallHitbox().f_82291_,
                    "The arrow's first movement step must contain target first and wall second");
            helper.m_246336_(level.m_7967_(arrow),
                    "The real target-before-wall arrow must enter the server level");
        } catch (Throwable failure) {
            cleanup.run();
            throw failure;
        }

        helper.m_177306_(3L, () -> {
            try {
                // The target counts as hit if it died or lost more than EPSILON health; the
                // message lists arrow and target state to help diagnose a failure.
                helper.m_246336_(!firstTarget.m_6084_()
                                || firstTarget.m_21223_() < targetHealth - EPSILON,
                        "The real arrow must resolve the earlier Living hit in the same tick; "
                                + "targetHealthBefore=" + targetHealth
                                + ", targetHealthAfter=" + firstTarget.m_21223_()
                                + ", targetInvulnerableTime=" + firstTarget.f_19802_
                                + ", arrowRemoved=" + arrow.m_213877_()
                                + ", arrowAlive=" + arrow.m_6084_()
                                + ", arrowPos=" + arrow.m_20182_()
                                + ", segmentHealth=" + segment.health());
                // Exactly 120 health means the wall took no hit, since its hit would have come
                // after the target's.
                helper.m_246336_(segment.isWallActive()
                                && Math.abs(segment.health() - 120.0F) < EPSILON,
                        "A wall behind the first Living hit must not be damaged out of path order");
                // The arrow passes if it was removed or remains short of the wall's near face.
                helper.m_246336_(arrow.m_213877_()
                                || arrow.m_20185_() < segment.wallHitbox().f_82288_,
                        "The arrow must stop on the earlier target and never continue beyond the wall");
                helper.m_177412_();
            } finally {
                cleanup.run();
            }
        });
    }

    /**
     * Drives a real server-player attack against a segment with base attack damage raised to 600,
     * and expects the wall to end inactive with release reason BROKEN. The test runs
     * synchronously, with no delayed check.
     */
    @GameTest(
            templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty",
            m_177043_ = "glacialWallCoreBatch",
            m_177047_ = 2L,
            m_177042_ = 35
    )
    public static void realServerPlayerAttackBreaksSegmentThroughMeleePath(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        ServerLevel level = helper.m_177100_();
        GlacialWallGameTestFixtures.prepareFlatGround(helper, level);
        Zombie wallOwner = GlacialWallGameTestFixtures.spawnHusk(helper, level, new BlockPos(3, 3, 3),
                "Glacial Wall melee wall owner");
        // The player stands at x 7 facing yaw -90, next to the segment anchored at x 8.
        ServerPlayer attacker = GlacialWallGameTestFixtures.fakePlayer(helper, level,
                "00000000-0000-0000-0000-000000011345", "GlacialWallMelee",
                new BlockPos(7, 3, 8), -90.0F, 0.0F);
        // Zero spell power and zero qi keep cultivation bonuses from adding to the melee damage.
        GlacialWallGameTestFixtures.preparePlayer(helper, attacker, 0, 0L);
        GlacialWallSegmentEntity segment = spawnSegment(
                helper, level, wallOwner, fixedWallId(23), new BlockPos(8, 3, 8));
        AttributeInstance attackDamage = attacker.m_21051_(Attributes.f_22281_);
        // Without the attribute instance the damage cannot be raised, so the entities are cleaned
        // up, the test fails and the method returns before the try.
        if (attackDamage == null) {
            cleanup(helper, level, segment, attacker, wallOwner);
            helper.m_177284_("The real ServerPlayer melee fixture must expose ATTACK_DAMAGE");
            return;
        }
        // The base value is saved before it is changed, because the fake player may be reused by
        // later tests.
        double originalBaseDamage = attackDamage.m_22115_();
        try {
            attackDamage.m_22100_(MELEE_BASE_DAMAGE);
            attacker.m_5706_(segment);
            helper.m_246336_(!segment.isWallActive()
                            && segment.releaseReason() == GlacialWallSegmentEntity.ReleaseReason.BROKEN,
                    "ServerPlayer.attack(segment) must reach the real melee damage path and break the wall");
            helper.m_177412_();
        } finally {
            // Restoring the base damage before cleanup keeps the reused fake player from carrying
            // 600 damage into another test.
            attackDamage.m_22100_(originalBaseDamage);
            cleanup(helper, level, segment, attacker, wallOwner);
        }
    }

    /**
     * Creates a segment at the helper-mapped anchor, configured with the owner, the wall id, the
     * current game time and a +x facing, tags it as a fixture and asserts that it entered the
     * level.
     */
    private static GlacialWallSegmentEntity spawnSegment(GameTestHelper helper, ServerLevel level,
                                                         LivingEntity owner, UUID wallId,
                                                         BlockPos localAnchor) {
        GlacialWallSegmentEntity segment = ModEntities.GLACIAL_WALL_SEGMENT.get()
                .m_20615_(level);
        if (segment == null) {
            helper.m_177284_("Expected a Glacial Wall projectile-regression segment to be creatable");
            throw new IllegalStateException("Could not create Glacial Wall segment fixture");
        }
        BlockPos anchor = helper.m_177449_(localAnchor);
        segment.configure(owner, wallId, level.m_46467_(), anchor, new Vec3(1.0, 0.0, 0.0),
                2, 0x474C4152);
        GameTestEntityIsolationHooks.markFixture(helper, segment, GlacialWallGameTestFixtures.FIXTURE_TAG);
        helper.m_246336_(level.m_7967_(segment),
                "The Glacial Wall projectile-regression segment must enter the server level");
        return segment;
    }

    /**
     * Builds a deterministic wall id from a suffix: for example, 21 gives 113421, padded to twelve
     * digits, so the id is 00000000-0000-0000-0000-000000113421.
     */
    private static UUID fixedWallId(int suffix) {
        return UUID.fromString(String.format("00000000-0000-0000-0000-%012d", 113_400L + suffix));
    }

    /**
     * Removes each non-null entity according to its type: fake players are quarantined, segments
     * use their immediate discard, and everything else goes through the generic removal. A final
     * purge catches any other tagged fixtures.
     */
    private static void cleanup(GameTestHelper helper, ServerLevel level, Entity... entities) {
        for (Entity entity : entities) {
            if (entity != null) {
                if (entity instanceof ServerPlayer player) {
                    GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
                } else if (entity instanceof GlacialWallSegmentEntity segment) {
                    segment.discardImmediately();
                } else {
                    entity.m_146870_();
                }
            }
        }
        // The purge runs after every listed entity is handled, so tagged fixtures that were not
        // passed in, such as ones spawned mid-test, are also removed.
        GameTestEntityIsolationHooks.purgeFixture(helper);
    }

}
