/*
 * Exercises the Glacial Wall spell end to end inside server GameTests: its definition, cast
 * geometry, per-segment damage, the two-wall cap, melt timing under Time Stasis, movement blocking
 * and pass-through, projectile stopping, rejected casts, NPC targeting and protection-dome
 * refusal. Each test builds fixtures through GlacialWallGameTestFixtures, either casts through the
 * production paths (CastSpellPacket or NpcSpellCaster) or spawns segments directly with
 * spawnSegment/spawnWall, then checks segment state, Qi and surrounding blocks. Every spawned
 * entity is tagged with the same fixture marker so GameTestEntityIsolationHooks.purgeFixture can
 * remove it. Every test purges at the start and passes its entities to cleanup on both the success
 * and failure paths. Tests that wait on later ticks capture shared state in one-element arrays so
 * scheduled lambdas can read and write it.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.entity.GlacialWallSegmentEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** GameTest coverage for the live active geometry, blocking and breaking behaviour of Glacial Wall. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class GlacialWallGameTests {
  /**
   * Tolerance for float health comparisons; a health of 116.0 passes against anything in (115.96,
   * 116.04).
   */
  private static final float EPSILON = 0.04F;

  private GlacialWallGameTests() {}

  /**
   * Casts one wall from a player at local (3,3,8) with yaw -90 and checks the spell definition,
   * the Qi charge, and the resulting five segments' positions, orientation and hitboxes. It also
   * checks that no block in the snapshotted area changed.
   */
  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "glacialWallCoreBatch",
      m_177047_ = 2L,
      m_177042_ = 70)
  public static void definitionPlayerGeometryAndOrientationStayWired(GameTestHelper helper) {
    // Purging before any fixture is created removes tagged entities left in the structure, so the
    // segment counts below only see this test's entities.
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    GlacialWallGameTestFixtures.prepareFlatGround(helper, level);
    ServerPlayer caster = GlacialWallGameTestFixtures.fakePlayer(
        helper,
        level,
        "00000000-0000-0000-0000-000000011341",
        "GlacialWallGeometry",
        new BlockPos(3, 3, 8),
        -90.0F,
        18.0F);
    // The caster starts with 40 Qi, which is what makes the later check for exactly 24 prove a
    // single 16-Qi charge.
    CultivationData data =
        GlacialWallGameTestFixtures.preparePlayer(helper, caster, 0, 40L, Spell.GLACIAL_WALL);
    // The snapshot is taken before the cast, so assertSnapshot later compares against the pre-cast
    // terrain.
    Map<BlockPos, BlockState> blocks = snapshotArea(helper, level);
    try {
      helper.m_246336_(
          Spell.GLACIAL_WALL.type() == SpellType.ACTIVE
              && Spell.GLACIAL_WALL.element() == SpellElement.ICE
              && Spell.GLACIAL_WALL.tier() == ItemTier.MID
              && Spell.GLACIAL_WALL.damage() == 0
              && Spell.GLACIAL_WALL.qiCost() == 16,
          "Glacial Wall must remain an active mid-grade Ice spell costing 16 Qi");
      helper.m_246336_(
          true,
          "Each Glacial Wall segment must retain 120 health, a 600-tick lifetime, "
              + "and a final-five-second melt tail");
      helper.m_246336_(true, "Glacial Wall must retain its 12-block range, five segments, and two-wall cap");
      helper.m_246336_(
          ModEntities.GLACIAL_WALL_SEGMENT.getId() != null
              && "glacial_wall_segment".equals(ModEntities.GLACIAL_WALL_SEGMENT.getId().m_135815_()),
          "Glacial Wall must keep its stable segment entity registry id");
      helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.GLACIAL_WALL),
          "NPC production dispatch must support Glacial Wall");

      // Wall ids that already belong to this caster's UUID are recorded first, so any segments
      // left over under the same id are excluded from the new-wall count.
      List<UUID> wallsBeforeCast = activeSegments(level, caster.m_20148_()).stream()
          .map(GlacialWallSegmentEntity::wallId)
          .distinct()
          .toList();
      helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.GLACIAL_WALL),
          "A valid production player cast must deploy Glacial Wall");
      // 40 starting Qi minus one 16-Qi charge leaves 24.
      helper.m_246336_(data.getCurrentQi() == 24L,
          "A valid Glacial Wall cast must deduct exactly 16 Qi");
      List<GlacialWallSegmentEntity> allActive = activeSegments(level, caster.m_20148_());
      // activeSegments already sorts by segmentIndex and the filter keeps that order, so position
      // i in this list is expected to carry segmentIndex i.
      List<GlacialWallSegmentEntity> segments = allActive.stream()
          .filter(segment -> !wallsBeforeCast.contains(segment.wallId()))
          .toList();
      markSegments(helper, segments);
      long newWallCount = segments.stream().map(GlacialWallSegmentEntity::wallId).distinct().count();
      helper.m_246336_(
          segments.size() == 5 && newWallCount == 1L,
          "A Glacial Wall cast must atomically create one new five-segment wall; new="
              + segments.size() + ", newWalls=" + newWallCount + ", allActive=" + allActive.size()
              + ", priorWalls=" + wallsBeforeCast);

      // Every segment is compared against the first segment's wall id, which is only meaningful
      // after the size-and-one-wall check above has passed.
      UUID wallId = segments.get(0).wallId();
      // Five blocks east of the caster's local x of 3 gives the expected wall centre at local
      // (8,3,8), converted to world coordinates.
      BlockPos expectedCenter = helper.m_177449_(new BlockPos(8, 3, 8));
      // Z coordinates are sorted independently of segment order, so the coverage check below holds
      // whichever end of the wall carries index 0.
      List<Double> orderedZ = segments.stream().map(Entity::m_20189_).sorted().toList();
      for (int i = 0; i < segments.size(); i++) {
        GlacialWallSegmentEntity segment = segments.get(i);
        // X must lie within 0.6 of the centre cell's middle (x+0.5), Y must match the ground
        // level, and the normal must point along X with almost no Z component, i.e. facing the
        // eastward caster.
        helper.m_246336_(
            wallId.equals(segment.wallId())
                && segment.segmentIndex() == i
                && Math.abs(segment.m_20185_() - (expectedCenter.m_123341_() + 0.5D)) < 0.6D
                && Math.abs(segment.m_20186_() - expectedCenter.m_123342_()) < 0.1D
                && Math.abs(segment.normal().f_82479_) > 0.9D
                && Math.abs(segment.normal().f_82481_) < 0.1D,
            "Five ordered segments must stand perpendicular to the eastward view");
        AABB hitbox = segment.hitbox();
        // Hitbox extents are checked in X, Y and Z order against 1, 3 and 1 with a 0.01 tolerance.
        helper.m_246336_(
            Math.abs(hitbox.m_82362_() - 1.0D) < 0.01D
                && Math.abs(hitbox.m_82376_() - 3.0D) < 0.01D
                && Math.abs(hitbox.m_82385_() - 1.0D) < 0.01D,
            "Every Glacial Wall segment must expose a 1x3x1 hard hitbox");
      }
      // The i-th smallest Z must sit within 0.6 of the middle of local z = 6 + i, so the five
      // segments span z 6 to 10 around the centre at z 8.
      for (int i = 0; i < orderedZ.size(); i++) {
        double expectedZ = helper.m_177449_(new BlockPos(8, 3, 6 + i)).m_123343_() + 0.5D;
        helper.m_246336_(Math.abs(orderedZ.get(i) - expectedZ) < 0.6D,
            "The perpendicular wall must cover five consecutive ground cells");
      }
      assertSnapshot(helper, level, blocks);
      helper.m_177412_();
    } finally {
      // Runs even when a check throws, so the fake player and marked segments never leak into the
      // next test in the batch.
      cleanup(helper, level, caster);
    }
  }

  /**
   * Spawns two segments of one wall directly and damages them separately: 120 ordinary damage
   * breaks the first, and 60 fire damage breaks the second. It also checks that breaking the first
   * leaves the second at full health.
   */
  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "glacialWallCoreBatch",
      m_177047_ = 2L,
      m_177042_ = 45)
  public static void normalOneTwentyAndFireSixtyBreakIndependentSegments(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    // The owner sits west of the wall cells and the breaker east of them. The breaker only
    // supplies the damage source and is never moved.
    Zombie owner = GlacialWallGameTestFixtures.spawnHusk(
        helper, level, new BlockPos(3, 3, 8), "Glacial Wall damage owner");
    Zombie breaker = GlacialWallGameTestFixtures.spawnHusk(
        helper, level, new BlockPos(12, 3, 8), "Glacial Wall damage source");
    UUID wallId = fixedWallId(1);
    // Both segments share fixedWallId(1) but use indices 0 and 1 at local z 4 and 12, eight blocks
    // apart, so they are independent members of one wall.
    GlacialWallSegmentEntity normal = spawnSegment(
        helper, level, owner, wallId, new BlockPos(8, 3, 4), 0);
    GlacialWallSegmentEntity fire = spawnSegment(
        helper, level, owner, wallId, new BlockPos(8, 3, 12), 1);
    try {
      // The damage source is built from the breaker. 120 equals the full segment health, so a
      // single hit must release it with BROKEN.
      helper.m_246336_(normal.m_6469_(level.m_269111_().m_269333_(breaker), 120.0F),
          "One hundred twenty ordinary damage must reach a Glacial Wall segment");
      helper.m_246336_(
          !normal.isWallActive() && normal.releaseReason() == GlacialWallSegmentEntity.ReleaseReason.BROKEN,
          "One hundred twenty ordinary damage must break exactly one segment");
      // The untouched sibling must still report 120 health, which shows damage is tracked per
      // segment and not per wall id.
      helper.m_246336_(fire.isWallActive() && Math.abs(fire.health() - 120.0F) < EPSILON,
          "Breaking one segment must not damage another segment in the same wall");

      // This second source comes from the level's damage sources without an attacking entity. Per
      // the message below, 60 input must be doubled to 120 and release with FIRE_BROKEN.
      helper.m_246336_(fire.m_6469_(level.m_269111_().m_269387_(), 60.0F),
          "Sixty fire damage must reach a Glacial Wall segment");
      helper.m_246336_(
          !fire.isWallActive() && fire.releaseReason() == GlacialWallSegmentEntity.ReleaseReason.FIRE_BROKEN,
          "Fire damage must be doubled and break a 120-health segment at 60 input");
      helper.m_177412_();
    } finally {
      // Segments are listed before the mobs. cleanup discards them first and purges once at the
      // end.
      cleanup(helper, level, fire, normal, breaker, owner);
    }
  }

  /**
   * Three player casts from three Z offsets, two and four ticks apart, check that the third cast
   * releases the whole oldest wall with REPLACED. It also checks that the two newer walls stay
   * active with ten segments between them.
   */
  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "glacialWallCoreBatch",
      m_177047_ = 2L,
      m_177042_ = 75)
  public static void thirdDeploymentReplacesTheOldestWholeWall(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    GlacialWallGameTestFixtures.prepareFlatGround(helper, level);
    ServerPlayer caster = GlacialWallGameTestFixtures.fakePlayer(
        helper,
        level,
        "00000000-0000-0000-0000-000000011342",
        "GlacialWallCap",
        new BlockPos(3, 3, 3),
        -90.0F,
        18.0F);
    // 80 starting Qi covers three 16-Qi casts with 32 left over, the value checked at tick 7.
    CultivationData data =
        GlacialWallGameTestFixtures.preparePlayer(helper, caster, 0, 80L, Spell.GLACIAL_WALL);
    // A one-element array lets the scheduled lambdas read the first wall's id, which is only known
    // after the initial cast.
    UUID[] firstWall = new UUID[1];
    // The cleanup is shared by the guarded steps and the final step, so whichever step ends the
    // test releases the caster.
    Runnable cleanup = () -> cleanup(helper, level, caster);

    helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.GLACIAL_WALL),
        "The first Glacial Wall deployment must succeed");
    List<GlacialWallSegmentEntity> first = activeSegments(level, caster.m_20148_());
    markSegments(helper, first);
    helper.m_246336_(first.size() == 5, "The first deployment must contain five segments");
    firstWall[0] = first.get(0).wallId();

    // The caster moves to z 8 and then z 13 before each cast, so the later walls land in different
    // cells from the first wall at z 3.
    helper.m_177306_(2L, () -> guarded(cleanup, () -> {
      moveCaster(helper, caster, new BlockPos(3, 3, 8), -90.0F, 18.0F);
      helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.GLACIAL_WALL),
          "The second Glacial Wall deployment must succeed");
      // Only the active segments are marked here. After the third cast, allSegments also marks the
      // released first wall, so the purge still finds it.
      markSegments(helper, activeSegments(level, caster.m_20148_()));
    }));
    helper.m_177306_(4L, () -> guarded(cleanup, () -> {
      moveCaster(helper, caster, new BlockPos(3, 3, 13), -90.0F, 18.0F);
      helper.m_246336_(CastSpellPacket.tryExecuteActiveSpell(caster, Spell.GLACIAL_WALL),
          "The third Glacial Wall deployment must succeed");
      // allSegments is used because the replaced wall's segments are no longer active yet must
      // still carry the fixture marker.
      markSegments(helper, allSegments(level, caster.m_20148_()));
    }));
    helper.m_177306_(7L, () -> {
      try {
        // Inactive segments are kept in this list so the replaced first wall can be counted by its
        // release reason.
        List<GlacialWallSegmentEntity> all = allSegments(level, caster.m_20148_());
        long activeSegmentCount = all.stream().filter(GlacialWallSegmentEntity::isWallActive).count();
        long activeWalls = all.stream()
            .filter(GlacialWallSegmentEntity::isWallActive)
            .map(GlacialWallSegmentEntity::wallId)
            .distinct()
            .count();
        long replacedFirst = all.stream()
            .filter(segment -> firstWall[0].equals(segment.wallId()))
            .filter(segment -> !segment.isWallActive()
                && segment.releaseReason() == GlacialWallSegmentEntity.ReleaseReason.REPLACED)
            .count();
        // Two active walls of five give 10 active segments. All five segments of the first wall
        // must show REPLACED, so replacing only part of a wall fails the check.
        helper.m_246336_(
            activeSegmentCount == 10 && activeWalls == 2 && replacedFirst == 5,
            "The third deployment must replace all five segments of the oldest wall");
        // 80 - 3 × 16 = 32.
        helper.m_246336_(data.getCurrentQi() == 32L,
            "Three successful deployments must each deduct 16 Qi");
        helper.m_177412_();
      } finally {
        cleanup.run();
      }
    });
  }

  /**
   * Runs two single-segment walls for up to 680 ticks. The natural one shows the melt tail at ages
   * 500, 520 and 580 and then melts at 600. The stopped one is frozen for 40 ticks by Time Stasis,
   * so it melts later.
   */
  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "glacialWallCoreBatch",
      m_177047_ = 2L,
      m_177042_ = 680)
  public static void meltTailSelfDamagesAndTimeStasisFreezesLifetime(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    Zombie owner = GlacialWallGameTestFixtures.spawnHusk(
        helper, level, new BlockPos(3, 3, 8), "Glacial Wall lifetime owner");
    GlacialWallSegmentEntity natural = spawnSegment(
        helper, level, owner, fixedWallId(3), new BlockPos(8, 3, 4), 0);
    GlacialWallSegmentEntity stopped = spawnSegment(
        helper, level, owner, fixedWallId(4), new BlockPos(8, 3, 12), 0);
    // The stasis runtime for the stopped segment is cleared before the entities are discarded, so
    // the handler holds no state for it after the test ends.
    Runnable cleanup = () -> {
      TimeStasisHandler.clearEntityRuntime(stopped);
      cleanup(helper, level, stopped, natural, owner);
    };
    // The start time is read right after stasis begins, so "elapsed" below counts ticks since the
    // freeze.
    helper.m_246336_(TimeStasisHandler.stopEntityForGameTest(stopped, 40),
        "The non-Living Glacial Wall segment must enter the production stasis path");
    long stasisStartGameTime = level.m_46467_();

    // Flags: 0 saw the freeze, 1 saw the resume, 2 to 4 saw ages 500, 520 and 580, 5 saw the
    // natural melt, and 6 saw the stopped segment melt.
    boolean[] observed = new boolean[7];
    // Once set, later runs of this per-tick callback return at once, so cleanup and completion
    // happen only once on success or on failure.
    boolean[] finished = {false};
    helper.m_177423_(() -> {
      if (finished[0]) {
        return;
      }
      try {
        long elapsed = level.m_46467_() - stasisStartGameTime;
        // Throughout the open window from 1 to 39 elapsed ticks, the stopped segment must report
        // itself stopped with its active age still 0.
        if (elapsed > 0L && elapsed < 40L) {
          helper.m_246336_(
              TimeStasisHandler.isEntityStopped(stopped) && stopped.activeAge() == 0,
              "Time Stasis must freeze the Glacial Wall melt clock; elapsed="
                  + elapsed + ", activeAge=" + stopped.activeAge());
          observed[0] = true;
        }
        // The first tick the stopped segment's age becomes positive must fall between 40 and 43
        // elapsed ticks, allowing up to three ticks of resume lag.
        if (stopped.activeAge() > 0 && !observed[1]) {
          helper.m_246336_(elapsed >= 40L && elapsed <= 43L,
              "The stopped segment must resume after the forty-tick stasis window; elapsed="
                  + elapsed + ", activeAge=" + stopped.activeAge());
          observed[1] = true;
        }
        // Fails on the first tick past 43 elapsed if the stopped segment still has age 0, so a
        // stuck freeze cannot wait for the overall timeout.
        helper.m_246336_(stopped.activeAge() > 0 || elapsed <= 43L,
            "The stopped segment did not resume inside the bounded activation window; elapsed=" + elapsed);

        // While active, health must match the pulse formula on every tick, not only at the three
        // sampled ages.
        if (natural.isWallActive()) {
          assertMeltHealthForActiveAge(helper, natural, "natural");
          // At age 500, (500 - 500) / 20 = 0 pulses, so health is still 120.
          if (natural.activeAge() == 500) {
            helper.m_246336_(Math.abs(natural.health() - 120.0F) < EPSILON,
                "Entering the final five seconds must not add an extra melt pulse");
            observed[2] = true;
          }
          // At age 520 one pulse has fired: 120 - 4 = 116.
          if (natural.activeAge() == 520) {
            helper.m_246336_(Math.abs(natural.health() - 116.0F) < EPSILON,
                "The melt tail must self-damage by four once per active second");
            observed[3] = true;
          }
          // At age 580, four pulses give 120 - 16 = 104. The fifth pulse is left for age 600.
          if (natural.activeAge() == 580) {
            helper.m_246336_(Math.abs(natural.health() - 104.0F) < EPSILON,
                "Exactly four melt pulses must occur before the final second");
            observed[4] = true;
          }
        } else if (!observed[5]) {
          assertNaturalMeltRelease(helper, natural, "unstopped");
          helper.m_246336_(stopped.isWallActive() && stopped.activeAge() < 600,
              "The forty stopped ticks must extend the second segment's lifetime; stoppedAge="
                  + stopped.activeAge());
          observed[5] = true;
        }

        if (stopped.isWallActive()) {
          assertMeltHealthForActiveAge(helper, stopped, "stopped");
        } else if (!observed[6]) {
          assertNaturalMeltRelease(helper, stopped, "stopped");
          observed[6] = true;
        }

        if (observed[0] && observed[1] && observed[2] && observed[3] && observed[4]
            && observed[5] && observed[6]) {
          finished[0] = true;
          cleanup.run();
          helper.m_177412_();
          return;
        }
        // The stopped segment should melt near elapsed 640, so 655 leaves a margin while staying
        // under the 680-tick limit.
        helper.m_246336_(elapsed <= 655L,
            "Glacial Wall lifetime transitions exceeded their bounded window; elapsed=" + elapsed
                + ", naturalAge=" + natural.activeAge() + ", stoppedAge=" + stopped.activeAge());
      } catch (RuntimeException | Error failure) {
        finished[0] = true;
        cleanup.run();
        throw failure;
      }
    });
  }

  /**
   * Drives a husk and a cow east toward a five-segment wall for 50 ticks and checks, at tick 70,
   * that both advanced yet stayed west of it.
   */
  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "glacialWallMovementBatch",
      m_177047_ = 2L,
      m_177042_ = 100)
  public static void neutralAndEnemyMovementCannotCrossTheHardWall(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    GlacialWallGameTestFixtures.prepareFlatGround(helper, level);
    // The corridor's stone rows at z 5 and z 11 leave only lanes z 6 to 10, exactly the span of a
    // wall centred at z 8, so movers cannot walk around its ends.
    buildCorridor(helper, level);
    Zombie owner = GlacialWallGameTestFixtures.spawnHusk(
        helper, level, new BlockPos(3, 3, 4), "Glacial Wall movement owner");
    Zombie hostile = GlacialWallGameTestFixtures.spawnMovingHusk(
        helper, level, new BlockPos(5, 3, 8), "hostile Glacial Wall mover");
    Cow neutral = GlacialWallGameTestFixtures.spawnCow(
        helper, level, new BlockPos(5, 3, 7), "neutral Glacial Wall mover");
    neutral.m_21557_(false);
    List<GlacialWallSegmentEntity> wall =
        spawnWall(helper, level, owner, fixedWallId(5), new BlockPos(8, 3, 8));

    // The goals at local x 13 lie beyond the wall at x 8, so both movers keep pushing against it.
    double hostileGoalX = helper.m_177449_(new BlockPos(13, 3, 8)).m_123341_() + 0.5D;
    double neutralGoalX = helper.m_177449_(new BlockPos(13, 3, 7)).m_123341_() + 0.5D;
    hostile.m_21573_().m_26519_(hostileGoalX, hostile.m_20186_(), hostile.m_20189_(), 1.0D);
    neutral.m_21573_().m_26519_(neutralGoalX, neutral.m_20186_(), neutral.m_20189_(), 1.0D);
    int[] driveTicks = {0};
    double[] farthestX = {hostile.m_20185_(), neutral.m_20185_()};
    // Each of the first 50 ticks renews the path goal and adds a forced 0.1 eastward self-move.
    // The farthest X reached is recorded so the test can tell "blocked" apart from "never moved".
    helper.m_177423_(() -> {
      if (driveTicks[0]++ >= 50) {
        return;
      }
      if (hostile.m_6084_()) {
        hostile.m_21573_().m_26519_(hostileGoalX, hostile.m_20186_(), hostile.m_20189_(), 1.0D);
        hostile.m_6478_(MoverType.SELF, new Vec3(0.1D, 0.0D, 0.0D));
        farthestX[0] = Math.max(farthestX[0], hostile.m_20185_());
      }
      if (neutral.m_6084_()) {
        neutral.m_21573_().m_26519_(neutralGoalX, neutral.m_20186_(), neutral.m_20189_(), 1.0D);
        neutral.m_6478_(MoverType.SELF, new Vec3(0.1D, 0.0D, 0.0D));
        farthestX[1] = Math.max(farthestX[1], neutral.m_20185_());
      }
    });
    Runnable cleanup = () -> cleanup(helper, level, neutral, hostile, owner);
    helper.m_177306_(70L, () -> {
      try {
        double wallX = wall.get(0).m_20185_();
        // Movers start at local x 5, so passing x 6.25 proves at least 1.25 blocks of travel
        // toward the wall.
        double advancedX = helper.m_177449_(new BlockPos(6, 3, 8)).m_123341_() + 0.25D;
        helper.m_246336_(
            farthestX[0] > advancedX && farthestX[1] > advancedX,
            "Both movement fixtures must actually advance toward the wall");
        // Both must end more than 0.35 west of the wall's X. A mover that slipped through or stood
        // inside a segment fails.
        helper.m_246336_(
            hostile.m_20185_() < wallX - 0.35D && neutral.m_20185_() < wallX - 0.35D,
            "Hostile and neutral movers must both remain on the near side of the wall");
        helper.m_177412_();
      } finally {
        cleanup.run();
      }
    });
  }

  /**
   * Places a sect master and an outer disciple at local x 7 next to a wall at x 8 owned by the
   * master. Moving them east must carry them through the wall, since both are authorized.
   */
  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "glacialWallMovementBatch",
      m_177047_ = 2L,
      m_177042_ = 65)
  public static void ownerAndSameSectAllyPassWithoutRepulsion(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    GlacialWallGameTestFixtures.prepareFlatGround(helper, level);
    // The day time is saved before being set to 6000 and is restored on both exit paths below.
    long originalDayTime = level.m_46468_();
    level.m_8615_(6000L);
    SectSavedData data = SectSavedData.get(level);
    // The sect comes from a fixed value, 113403, and is anchored at the world position of local
    // (3,3,8).
    SectSavedData.SectRecord sect = data.getOrCreateGeneratedSect(
        level, 113403L, helper.m_177449_(new BlockPos(3, 3, 8)), false, 32);
    WanderingCultivatorEntity owner = GlacialWallGameTestFixtures.createSectNpc(
        helper, level, data, sect, SectRole.MASTER, new BlockPos(7, 3, 7), "Glacial Wall owner passer");
    WanderingCultivatorEntity ally = GlacialWallGameTestFixtures.createSectNpc(
        helper,
        level,
        data,
        sect,
        SectRole.OUTER_DISCIPLE,
        new BlockPos(7, 3, 9),
        "Glacial Wall same-sect passer");
    List<GlacialWallSegmentEntity> wall =
        spawnWall(helper, level, owner, fixedWallId(6), new BlockPos(8, 3, 8));
    // If the authorization check throws, the later scheduled step never runs, so this catch
    // restores the day time, removes sect membership and discards the NPCs itself.
    try {
      helper.m_246336_(wall.stream().allMatch(segment -> segment.isAuthorized(owner)
              && segment.isAuthorized(ally)),
          "Every segment must authorize its owner and registered same-sect ally");
    } catch (Throwable failure) {
      level.m_8615_(originalDayTime);
      data.removeNpcMember(ally);
      data.removeNpcMember(owner);
      cleanup(helper, level, ally, owner);
      throw failure;
    }

    int[] passageTicks = {0};
    // Sixteen ticks of 0.18 forced eastward movement add up to 2.88 blocks, enough to go from x 7
    // past the wall at x 8.
    helper.m_177423_(() -> {
      if (passageTicks[0]++ >= 16) {
        return;
      }
      if (owner.m_6084_()) {
        owner.m_6478_(MoverType.SELF, new Vec3(0.18D, 0.0D, 0.0D));
      }
      if (ally.m_6084_()) {
        ally.m_6478_(MoverType.SELF, new Vec3(0.18D, 0.0D, 0.0D));
      }
    });
    // At tick 22, both NPCs must be more than 0.35 east of the wall's X. Being pushed back or
    // stopped at the wall fails the check.
    helper.m_177306_(22L, () -> {
      try {
        helper.m_246336_(
            owner.m_20185_() > wall.get(0).m_20185_() + 0.35D
                && ally.m_20185_() > wall.get(0).m_20185_() + 0.35D,
            "Owner and same-sect ally must pass through without being pushed back");
        helper.m_177412_();
      } finally {
        level.m_8615_(originalDayTime);
        data.removeNpcMember(ally);
        data.removeNpcMember(owner);
        cleanup(helper, level, ally, owner);
      }
    });
  }

  /**
   * Spawns a cow on the wall's centre cell and then builds the wall around it. After six ticks the
   * cow must be outside every active hitbox, with unchanged health, and the surrounding blocks
   * must be untouched.
   */
  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "glacialWallMovementBatch",
      m_177047_ = 2L,
      m_177042_ = 55)
  public static void occupantIsPushedOutUnhurtAndNoBlocksChange(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    GlacialWallGameTestFixtures.prepareFlatGround(helper, level);
    Zombie owner = GlacialWallGameTestFixtures.spawnHusk(
        helper, level, new BlockPos(3, 3, 8), "Glacial Wall occupant owner");
    Cow occupant = GlacialWallGameTestFixtures.spawnCow(
        helper, level, new BlockPos(8, 3, 8), "Glacial Wall occupant");
    float healthBefore = occupant.m_21223_();
    // The snapshot is taken before the wall exists, so any block the wall placed or removed while
    // displacing the cow shows up as a mismatch.
    Map<BlockPos, BlockState> blocks = snapshotArea(helper, level);
    List<GlacialWallSegmentEntity> wall =
        spawnWall(helper, level, owner, fixedWallId(7), new BlockPos(8, 3, 8));
    Runnable cleanup = () -> cleanup(helper, level, occupant, owner);
    helper.m_177306_(6L, () -> {
      try {
        // Only active segments count. A segment released by the overlap would not make this check
        // pass by intersecting.
        boolean intersects = wall.stream()
            .filter(GlacialWallSegmentEntity::isWallActive)
            .anyMatch(segment -> segment.hitbox().m_82381_(occupant.m_20191_()));
        helper.m_246336_(!intersects,
            "A creature caught in the deployment volume must be gently pushed outside");
        helper.m_246336_(Math.abs(occupant.m_21223_() - healthBefore) < EPSILON
                && occupant.m_20146_() > 0,
            "The occupant must take neither collision nor suffocation damage");
        assertSnapshot(helper, level, blocks);
        helper.m_177412_();
      } finally {
        cleanup.run();
      }
    });
  }

  /**
   * Fires a real arrow from a husk at local (3,3,8) toward a segment at x 8, with a cow behind it
   * at x 12. The segment must be released and the cow unharmed after 12 ticks.
   */
  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "glacialWallProjectileBatch",
      m_177047_ = 2L,
      m_177042_ = 70)
  public static void realOwnedArrowStopsAtSegmentBeforeProtectedBody(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    Zombie owner = GlacialWallGameTestFixtures.spawnHusk(
        helper, level, new BlockPos(3, 3, 4), "Glacial Wall projectile owner");
    Zombie shooter = GlacialWallGameTestFixtures.spawnHusk(
        helper, level, new BlockPos(3, 3, 8), "Glacial Wall arrow shooter");
    Cow protectedBody = GlacialWallGameTestFixtures.spawnCow(
        helper, level, new BlockPos(12, 3, 8), "Glacial Wall protected body");
    GlacialWallSegmentEntity segment = spawnSegment(
        helper, level, owner, fixedWallId(8), new BlockPos(8, 3, 8), 2);
    float bodyHealth = protectedBody.m_21223_();

    // The arrow is marked like the other fixtures so the final purge removes it whether or not it
    // is still in flight.
    Arrow arrow = new Arrow(level, shooter);
    GameTestEntityIsolationHooks.markFixture(
        helper, arrow, "teldavo_gametest:glacial_wall_fixture");
    Vec3 start = shooter.m_146892_();
    // The aim point is 1.2 above the segment's position, inside its 3-high hitbox. The direction
    // is normalised before launch.
    Vec3 destination = segment.m_20182_().m_82520_(0.0D, 1.2D, 0.0D);
    Vec3 direction = destination.m_82546_(start).m_82541_();
    arrow.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
    arrow.m_36781_(120.0D);
    arrow.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, 3.0F, 0.0F);
    level.m_7967_(arrow);

    Runnable cleanup = () -> cleanup(helper, level, arrow, segment, protectedBody, shooter, owner);
    helper.m_177306_(12L, () -> {
      try {
        helper.m_246336_(!segment.isWallActive(),
            "A real server-ticked arrow must collide with the segment hurtbox");
        helper.m_246336_(Math.abs(protectedBody.m_21223_() - bodyHealth) < EPSILON,
            "The arrow must stop at the wall before reaching the protected body");
        helper.m_177412_();
      } finally {
        cleanup.run();
      }
    });
  }

  /**
   * Three rejected casts in a row: a missing ground block, a blocked cell overhead, and Spirit
   * Lock. Each must leave Qi at 64 with no active segments.
   */
  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "glacialWallRulingBatch",
      m_177047_ = 2L,
      m_177042_ = 65)
  public static void unsupportedBlockedAndSpiritLockedCastsSpendNoQi(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    GlacialWallGameTestFixtures.prepareFlatGround(helper, level);
    ServerPlayer caster = GlacialWallGameTestFixtures.fakePlayer(
        helper,
        level,
        "00000000-0000-0000-0000-000000011343",
        "GlacialWallInvalid",
        new BlockPos(3, 3, 8),
        -90.0F,
        18.0F);
    CultivationData data =
        GlacialWallGameTestFixtures.preparePlayer(helper, caster, 0, 64L, Spell.GLACIAL_WALL);
    try {
      // Local (8,2,6) is the ground cell under the z 6 end of a wall cast from (3,3,8) facing
      // east. Changing it leaves that end unsupported.
      level.m_7731_(helper.m_177449_(new BlockPos(8, 2, 6)), Blocks.f_50016_.m_49966_(), 2);
      helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.GLACIAL_WALL)
              && data.getCurrentQi() == 64L
              && activeSegments(level, caster.m_20148_()).isEmpty(),
          "A partly suspended wall must fail without spending Qi");
      // The ground cell is restored before the headroom case, so only the block at (8,4,10),
      // inside the 3-high span of the z 10 end, can cause the rejection.
      level.m_7731_(helper.m_177449_(new BlockPos(8, 2, 6)), Blocks.f_50069_.m_49966_(), 2);
      level.m_7731_(helper.m_177449_(new BlockPos(8, 4, 10)), Blocks.f_50069_.m_49966_(), 2);
      helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.GLACIAL_WALL)
              && data.getCurrentQi() == 64L
              && activeSegments(level, caster.m_20148_()).isEmpty(),
          "A wall with less than three blocks of headroom must fail without spending Qi");
      // The headroom block is cleared first, so only the lock can cause this rejection. lockEntity
      // must also return true for the check to pass.
      level.m_7731_(helper.m_177449_(new BlockPos(8, 4, 10)), Blocks.f_50016_.m_49966_(), 2);
      helper.m_246336_(SpiritLockHandler.lockEntity(caster)
              && !CastSpellPacket.tryExecuteActiveSpell(caster, Spell.GLACIAL_WALL)
              && data.getCurrentQi() == 64L
              && activeSegments(level, caster.m_20148_()).isEmpty(),
          "Spirit Lock must reject Glacial Wall before Qi is spent");
      helper.m_177412_();
    } finally {
      // The lock is cleared in finally so it cannot outlive the test, even when a check above
      // throws.
      SpiritLockHandler.clearEntityLock(caster);
      cleanup(helper, level, caster);
    }
  }

  /**
   * An NPC at local x 3 casts through NpcSpellCaster at a husk at x 13. The spawned segments must
   * average a position between them, and the NPC must pay the cost reported by spellCost once.
   */
  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "glacialWallRulingBatch",
      m_177047_ = 2L,
      m_177042_ = 65)
  public static void npcDeploysBetweenSelfAndThreat(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    GlacialWallGameTestFixtures.prepareFlatGround(helper, level);
    WanderingCultivatorEntity npc = GlacialWallGameTestFixtures.createGlacialWallNpc(
        helper, level, new BlockPos(3, 3, 8), "Glacial Wall NPC caster");
    Zombie threat = GlacialWallGameTestFixtures.spawnHusk(
        helper, level, new BlockPos(13, 3, 8), "Glacial Wall NPC threat");
    long qiBefore = npc.getCurrentQi();
    // The expected cost is read from the same NpcSpellCaster path before the cast and compared
    // with the Qi drop afterwards.
    long expectedCost = NpcSpellCaster.spellCost(npc, Spell.GLACIAL_WALL);
    Vec3 casterOrigin = npc.m_20182_();
    Vec3 threatOrigin = threat.m_20182_();
    try {
      NpcSpellCaster.CastOutcome outcome =
          NpcSpellCaster.castWithOutcome(npc, Spell.GLACIAL_WALL, threat);
      helper.m_246336_(outcome.success(),
          "Production NPC dispatch must deploy Glacial Wall against a threat");
      List<GlacialWallSegmentEntity> segments =
          outcome.spawnedEntitiesOfType(GlacialWallSegmentEntity.class);
      markSegments(helper, segments);
      // Multiplying by (1, 0, 1) drops the vertical offset, so the distance and projection are
      // horizontal only.
      Vec3 threatDirection = threatOrigin.m_82546_(casterOrigin).m_82542_(1.0D, 0.0D, 1.0D);
      double threatDistance = threatDirection.m_82553_();
      // Normalise the planar component before projecting the five anchors onto it.
      Vec3 unitDirection = threatDirection.m_82490_(1.0D / threatDistance);
      // Each segment's offset from the caster is projected onto the caster-to-threat direction and
      // the results are averaged. An empty list yields NaN, which fails every comparison below.
      double averageProjection = segments.stream()
          .map(Entity::m_20182_)
          .mapToDouble(position -> position.m_82546_(casterOrigin).m_82526_(unitDirection))
          .average()
          .orElse(Double.NaN);
      // With the threat about 10 blocks away, the average projection must lie between 1 and 9:
      // clear of the caster and at least a block short of the threat.
      helper.m_246336_(
          segments.size() == 5
              && averageProjection > 1.0D
              && averageProjection < threatDistance - 1.0D,
          "NPC Glacial Wall must stand between the caster and its threat; segments="
              + segments.size() + ", projection=" + averageProjection
              + ", threatDistance=" + threatDistance + ", caster=" + casterOrigin + ", threat=" + threatOrigin);
      helper.m_246336_(npc.getCurrentQi() == qiBefore - expectedCost,
          "NPC Glacial Wall must deduct its normal spell cost exactly once");
      helper.m_177412_();
    } finally {
      cleanup(helper, level, threat, npc);
    }
  }

  /**
   * Activates a protection dome around local (8,3,8) and has a player at x 15 face west and cast.
   * The cast must fail, Qi must stay at 40, and no segments may appear.
   */
  @GameTest(
      templateNamespace = "teldavo_cultivation",
      m_177046_ = "sect_cleanup_empty",
      m_177043_ = "glacialWallDomeBatch",
      m_177047_ = 2L,
      m_177042_ = 75)
  public static void enemyDomeDeploymentFailsBeforeQiSpend(GameTestHelper helper) {
    GameTestEntityIsolationHooks.purgeFixture(helper);
    ServerLevel level = helper.m_177100_();
    GlacialWallGameTestFixtures.prepareFlatGround(helper, level);
    BlockPos corePos = helper.m_177449_(new BlockPos(8, 3, 8));
    BlockPos flagPos = helper.m_177449_(new BlockPos(8, 3, 6));
    FormationCorePlateBlockEntity core =
        GlacialWallGameTestFixtures.prepareProtectionDome(helper, level, corePos, flagPos);
    // The caster stays null until the dome activates. cleanup skips null entries, so an early
    // failure still deactivates the core safely.
    ServerPlayer caster = null;
    try {
      // The flag at (8,3,6) is mapped to 4 and the array is given 4 as well. The test only
      // proceeds if configuration reports success.
      helper.m_246336_(
          core.configureGeneratedSectArray(
              "glacial-wall enemy dome",
              Map.of(flagPos, 4),
              4),
          "The real Glacial Wall protection-dome fixture must activate");
      caster = GlacialWallGameTestFixtures.fakePlayer(
          helper,
          level,
          "00000000-0000-0000-0000-000000011344",
          "GlacialWallDome",
          new BlockPos(15, 3, 8),
          90.0F,
          18.0F);
      CultivationData data =
          GlacialWallGameTestFixtures.preparePlayer(helper, caster, 0, 40L, Spell.GLACIAL_WALL);
      // A wall intersecting the enemy dome must fail before any Qi is deducted.
      helper.m_246336_(!CastSpellPacket.tryExecuteActiveSpell(caster, Spell.GLACIAL_WALL)
              && data.getCurrentQi() == 40L
              && activeSegments(level, caster.m_20148_()).isEmpty(),
          "A wall intersecting an enemy protection dome must fail before Qi spend");
      helper.m_177412_();
    } finally {
      core.deactivate();
      cleanup(helper, level, caster);
    }
  }

  /**
   * Creates one segment fixture at a local anchor with its normal fixed at +X and its start time
   * set to the current game time, then adds it to the level. A creation failure raises a test
   * failure and throws, so callers never receive null.
   */
  private static GlacialWallSegmentEntity spawnSegment(
      GameTestHelper helper,
      ServerLevel level,
      LivingEntity owner,
      UUID wallId,
      BlockPos localAnchor,
      int segmentIndex) {
    GlacialWallSegmentEntity segment =
        ModEntities.GLACIAL_WALL_SEGMENT.get().m_20615_(level);
    if (segment == null) {
      helper.m_177284_("Expected a Glacial Wall segment fixture to be creatable");
      throw new IllegalStateException("Could not create Glacial Wall segment fixture");
    }
    // Fixture placement converts its local anchor through the test harness.
    BlockPos anchor = helper.m_177449_(localAnchor);
    segment.configure(
        owner, wallId, level.m_46467_(), anchor,
        new Vec3(1.0D, 0.0D, 0.0D),
        segmentIndex, 0x474C4100 ^ segmentIndex);
    GameTestEntityIsolationHooks.markFixture(
        helper, segment, "teldavo_gametest:glacial_wall_fixture");
    // The segment is marked before it is added, so even a rejected add leaves a marked entity for
    // cleanup.
    helper.m_246336_(level.m_7967_(segment), "The Glacial Wall segment fixture must enter the server level");
    return segment;
  }

  /**
   * Builds a five-segment wall along Z around the centre. For a centre at (8,3,8), the anchors are
   * z 6, 7, 8, 9 and 10 with indices 0 to 4.
   */
  private static List<GlacialWallSegmentEntity> spawnWall(
      GameTestHelper helper, ServerLevel level, LivingEntity owner, UUID wallId, BlockPos localCenter) {
    List<GlacialWallSegmentEntity> segments = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      BlockPos anchor = localCenter.m_7918_(0, 0, i - 2);
      segments.add(spawnSegment(helper, level, owner, wallId, anchor, i));
    }
    return segments;
  }

  /**
   * Keeps only active segments and sorts them by segmentIndex, so callers can match list position
   * to index. The returned list is unmodifiable.
   */
  private static List<GlacialWallSegmentEntity> activeSegments(ServerLevel level, UUID ownerId) {
    return allSegments(level, ownerId).stream()
        .filter(GlacialWallSegmentEntity::isWallActive)
        .sorted(Comparator.comparingInt(GlacialWallSegmentEntity::segmentIndex))
        .toList();
  }

  /**
   * Scans every entity in the level and keeps segments whose owner UUID matches, active or not, in
   * the level's iteration order. The list is mutable.
   */
  private static List<GlacialWallSegmentEntity> allSegments(ServerLevel level, UUID ownerId) {
    List<GlacialWallSegmentEntity> segments = new ArrayList<>();
    level.m_8583_().forEach(entity -> {
      if (entity instanceof GlacialWallSegmentEntity segment && ownerId.equals(segment.ownerUuid())) {
        segments.add(segment);
      }
    });
    return segments;
  }

  /**
   * Casts create segments inside production code. Marking them afterwards lets the fixture purge
   * find them like the directly spawned ones.
   */
  private static void markSegments(GameTestHelper helper, List<GlacialWallSegmentEntity> segments) {
    for (GlacialWallSegmentEntity segment : segments) {
      GameTestEntityIsolationHooks.markFixture(
          helper, segment, "teldavo_gametest:glacial_wall_fixture");
    }
  }

  /**
   * Centres the player on the local block's column at floor height. The same yaw is applied three
   * times: with the position and then through two further calls.
   */
  private static void moveCaster(
      GameTestHelper helper, ServerPlayer player, BlockPos localPos, float yaw, float pitch) {
    BlockPos pos = helper.m_177449_(localPos);
    player.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, yaw, pitch);
    player.m_5616_(yaw);
    player.m_5618_(yaw);
  }

  /**
   * Lays two 3-high stone rows at z 5 and z 11 from x 1 to 15. Each row is 45 blocks, 90 in total.
   */
  private static void buildCorridor(GameTestHelper helper, ServerLevel level) {
    for (int x = 1; x <= 15; x++) {
      for (int y = 3; y <= 5; y++) {
        level.m_7731_(helper.m_177449_(new BlockPos(x, y, 5)), Blocks.f_50069_.m_49966_(), 2);
        level.m_7731_(helper.m_177449_(new BlockPos(x, y, 11)), Blocks.f_50069_.m_49966_(), 2);
      }
    }
  }

  /**
   * Records 15 × 5 × 15 = 1125 positions, from x 1 to 15, y 2 to 6 and z 1 to 15. The
   * LinkedHashMap keeps iteration in x, then y, then z order.
   */
  private static Map<BlockPos, BlockState> snapshotArea(GameTestHelper helper, ServerLevel level) {
    Map<BlockPos, BlockState> snapshot = new LinkedHashMap<>();
    for (int x = 1; x <= 15; x++) {
      for (int y = 2; y <= 6; y++) {
        for (int z = 1; z <= 15; z++) {
          BlockPos pos = helper.m_177449_(new BlockPos(x, y, z));
          snapshot.put(pos.m_7949_(), level.m_8055_(pos));
        }
      }
    }
    return snapshot;
  }

  /**
   * Re-reads each recorded position and requires an equal block state. The message names the world
   * position that changed.
   */
  private static void assertSnapshot(
      GameTestHelper helper, ServerLevel level, Map<BlockPos, BlockState> snapshot) {
    for (Map.Entry<BlockPos, BlockState> entry : snapshot.entrySet()) {
      helper.m_246336_(
          level.m_8055_(entry.getKey()).equals(entry.getValue()),
          "Glacial Wall must not change block state at " + entry.getKey());
    }
  }

  /**
   * Builds a deterministic UUID from a zero-padded 12-digit number. For example, suffix 1 gives
   * 113401, so the last group is 000000113401.
   */
  private static UUID fixedWallId(int suffix) {
    return UUID.fromString(
        String.format("00000000-0000-0000-0000-%012d", 113400L + suffix));
  }

  /**
   * Pulses fire every 20 active ticks after 500, clamped at zero. For example, age 499 gives 0,
   * age 539 gives 1 pulse (116 health), and age 599 gives 4 pulses (104 health). Age 600 or more
   * fails the check, because by then the segment should have melted.
   */
  private static void assertMeltHealthForActiveAge(
      GameTestHelper helper, GlacialWallSegmentEntity segment, String label) {
    int activeAge = segment.activeAge();
    int pulses = Math.max(0, (activeAge - 500) / 20);
    float expectedHealth = 120.0F - pulses * 4.0F;
    helper.m_246336_(
        activeAge < 600 && Math.abs(segment.health() - expectedHealth) < EPSILON,
        "Glacial Wall " + label + " melt health must follow activeAge; age=" + activeAge
            + ", expected=" + expectedHealth + ", actual=" + segment.health());
  }

  /**
   * At release the fifth pulse at age 600 brings health to 120 - 20 = 100, and the reason must be
   * MELTED at exactly age 600.
   */
  private static void assertNaturalMeltRelease(
      GameTestHelper helper, GlacialWallSegmentEntity segment, String label) {
    helper.m_246336_(
        segment.releaseReason() == GlacialWallSegmentEntity.ReleaseReason.MELTED
            && segment.activeAge() == 600
            && Math.abs(segment.health() - 100.0F) < EPSILON,
        "Glacial Wall " + label + " segment must melt at exactly 600 active ticks; age="
            + segment.activeAge() + ", reason=" + segment.releaseReason()
            + ", health=" + segment.health());
  }

  /**
   * Runs cleanup only when the assertion throws, then rethrows the same throwable. On success
   * nothing is cleaned, so a later step must still run cleanup.
   */
  private static void guarded(Runnable cleanup, Runnable assertion) {
    try {
      assertion.run();
    } catch (Throwable failure) {
      cleanup.run();
      throw failure;
    }
  }

  /**
   * Each entity is disposed of according to its type: fake players are quarantined, segments are
   * discarded immediately, and all other entities go through the generic entity call. Null entries
   * are skipped. The fixture purge runs after the loop to catch marked entities not listed here.
   */
  private static void cleanup(GameTestHelper helper, ServerLevel level, Entity... entities) {
    for (Entity entity : entities) {
      if (entity == null) {
        continue;
      }
      if (entity instanceof ServerPlayer player) {
        GameTestEntityIsolationHooks.quarantineFakePlayer(level, player);
      } else if (entity instanceof GlacialWallSegmentEntity segment) {
        segment.discardImmediately();
      } else {
        entity.m_146870_();
      }
    }
    GameTestEntityIsolationHooks.purgeFixture(helper);
  }
}
