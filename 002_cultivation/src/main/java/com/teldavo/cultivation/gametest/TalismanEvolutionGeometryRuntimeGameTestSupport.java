/*
 * Runs game-test checks that talisman glyph modifiers change real runtime results: frost-wall
 * segment count, stone-orb velocity, starfall distance and meteor diameter, Echo replay count,
 * Relocate origin, Vanquish focus placement and Preserve Terrain. Each measuring helper runs one
 * captured execution with a glyph list, reads a single value from the captured entities, and calls
 * cleanup in a finally block so the next run starts empty. Two event-bus probes collect stone
 * bullets or wall segments that join a level for one owner UUID, and every exit path must
 * unregister them. Entry points call begin first; runEcho then tears down through cleanupEcho, the
 * others through purgeFixture.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.GlacialWallSegmentEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanExecutor;
import com.teldavo.cultivation.talisman.TalismanPersistentExecutionSavedData;
import com.teldavo.cultivation.talisman.TalismanTerrainCarveSavedData;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class TalismanEvolutionGeometryRuntimeGameTestSupport {

    /**
     * Tolerance for the ratio checks, which are expected to be exact apart from floating-point
     * error.
     */
    private static final double EPSILON = 0.0001D;
    private static final BlockPos OWNER_POS = new BlockPos(16, 3, 8);
    private static final BlockPos TARGET_POS = new BlockPos(16, 3, 16);

    private TalismanEvolutionGeometryRuntimeGameTestSupport() {
    }

    /**
     * Takes every measurement first and asserts afterwards, so each captured run has finished and
     * been cleaned up before any assertion can fail; each modified run is compared with its own
     * unmodified baseline.
     */
    static void assertAreaRangeSpeedAndScale(GameTestHelper helper) {
        begin(helper);
        try {
            int baseSegments = frostWallSegments(
                    helper,
                    "area-base",
                    List.of(TalismanGlyphCatalog.FROST_WALL));
            int widenedSegments = frostWallSegments(
                    helper,
                    "area-widened",
                    List.of(TalismanGlyphCatalog.FROST_WALL, TalismanGlyphCatalog.AREA_PLUS_HALF));
            double baseSpeed = stoneSpeed(
                    helper,
                    "speed-base",
                    List.of(TalismanGlyphCatalog.STONE_ORB));
            double swiftSpeed = stoneSpeed(
                    helper,
                    "speed-evolved",
                    List.of(
                            TalismanGlyphCatalog.STONE_ORB,
                            TalismanGlyphCatalog.PROJECTILE_SPEED_PLUS_HALF));
            StarfallMetric baseStarfall = starfallMetric(
                    helper,
                    "starfall-base",
                    List.of(TalismanGlyphCatalog.STARFALL));
            StarfallMetric rangedStarfall = starfallMetric(
                    helper,
                    "starfall-range",
                    List.of(TalismanGlyphCatalog.STARFALL, TalismanGlyphCatalog.RANGE_PLUS_HALF));
            StarfallMetric scaledStarfall = starfallMetric(
                    helper,
                    "starfall-scale",
                    List.of(TalismanGlyphCatalog.STARFALL, TalismanGlyphCatalog.SCALE_PLUS_HALF));

            // Plain equality on counts: the base wall must give exactly 3 segments and the widened
            // wall exactly 5.
            helper.m_246336_(
                    baseSegments == 3 && widenedSegments == 5,
                    "Widen must increase a real frost wall from three to five odd-width segments");
            // A ratio makes the check independent of the base speed, e.g. 0.8 and 1.2 give 1.5 and
            // pass; a zero base speed yields a non-finite ratio, so the check fails instead of
            // throwing.
            helper.m_246336_(
                    Math.abs(swiftSpeed / baseSpeed - 1.5D) < EPSILON,
                    "Swift Flight must multiply actual stone-orb velocity by 1.5");
            // Checked as a difference, not a ratio, with a looser 0.15 tolerance; e.g. base 10.0
            // and ranged 16.1 differ by 6.1 and pass.
            helper.m_246336_(
                    Math.abs((rangedStarfall.distance() - baseStarfall.distance()) - 6.0D) < 0.15D,
                    "Far-Reaching must move the real starfall impact six blocks farther");
            helper.m_246336_(
                    Math.abs(scaledStarfall.diameter() / baseStarfall.diameter() - 1.5D) < EPSILON,
                    "Enlarge must multiply the real meteor diameter by 1.5");
        } finally {
            // Purged in finally so a failed assertion does not leave entities behind for later
            // tests.
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    /**
     * Echo must produce one stone orb at once and a second only later, so the check is split into
     * one synchronous assertion and two deferred ones that share the owner, target and probe.
     */
    static void runEcho(GameTestHelper helper) {
        begin(helper);
        ServerLevel level = helper.m_177100_();
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner =
                TalismanExpandedRuntimeGameTestSupport.realPlayer(helper, "echo-owner", OWNER_POS);
        // Cleared before execution so earlier state stored for this owner cannot change the
        // counts.
        TalismanPersistentExecutionSavedData.clearOwnerForGameTest(
                level.m_7654_(),
                owner.m_20148_());
        Cow target = TalismanExpandedRuntimeGameTestSupport.mob(
                helper,
                EntityType.f_20557_,
                TARGET_POS,
                "echo target");
        TalismanAdvancedManifestationRuntimeGameTestSupport.aim(owner, target);
        // Registered only once setup is done; from here every exit must unregister it, either in
        // the catch below or through guarded.
        StoneJoinProbe probe = new StoneJoinProbe(owner.m_20148_());
        MinecraftForge.EVENT_BUS.register(probe);
        try {
            ItemStack stack = InscribedTalismanItem.create(TalismanPlan.current(
                    TalismanUseMode.ACTIVE,
                    List.of(TalismanGlyphCatalog.STONE_ORB, TalismanGlyphCatalog.ECHO)));
            // Both parts must hold: execution succeeds and exactly one join has been counted, so
            // Echo's replay must not have happened yet.
            helper.m_246336_(
                    TalismanExecutor.executeActive(owner, stack) && probe.joins() == 1,
                    "Echo plan must synchronously execute exactly one base manifestation");
        } catch (RuntimeException | Error failure) {
            // On failure the probe and entities are torn down before rethrowing; on success they
            // stay alive for the deferred checks.
            cleanupEcho(level, probe, target, owner);
            throw failure;
        }
        // The check at 30L sits below the forty ticks the message names, and the one at 50L sits
        // above them; false here keeps the fixture alive for that later check.
        helper.m_177306_(30L, () -> guarded(helper, probe, target, owner, () ->
                helper.m_246336_(probe.joins() == 1,
                        "Echo must not replay before its forty-tick delay"), false));
        // Only this last callback passes true, so teardown happens once, after the final count.
        helper.m_177306_(50L, () -> guarded(helper, probe, target, owner, () -> {
            helper.m_246336_(
                    probe.joins() == 2,
                    "Echo must admit exactly one second stone orb through the scheduler");
            // Success is marked only after the count passes; guarded then runs cleanup because its
            // flag is true.
            helper.m_177412_();
        }, true));
    }

    /**
     * The Vanquish and Preserve Terrain checks share this entry and its outer purge, in addition
     * to their own finally blocks.
     */
    static void assertPreserveTerrainAndRelocate(GameTestHelper helper) {
        begin(helper);
        try {
            Vec3 base = stoneOrigin(
                    helper,
                    "relocate-base",
                    List.of(TalismanGlyphCatalog.STONE_ORB));
            RelocatedMetric relocated = relocatedStone(helper);
            // Both conditions must hold: the relocated orb's value from m_82557_ against the
            // target centre is under 9.0, and the unrelocated origin's value is larger by more
            // than 25.0, so an orb that merely happens to start near the target fails the second
            // part.
            helper.m_246336_(
                    relocated.position().m_82557_(relocated.target()) < 9.0D
                            && relocated.position().m_82557_(relocated.target()) + 25.0D
                                    < base.m_82557_(relocated.target()),
                    "Relocate must move the real projectile origin beside its selected target");
            assertVanquishUsesDeathFocus(helper);
            assertPreservedTerrain(helper);
        } finally {
            GameTestEntityIsolationHooks.purgeFixture(helper);
        }
    }

    private static int frostWallSegments(
            GameTestHelper helper,
            String identity,
            List<net.minecraft.resources.ResourceLocation> glyphs
    ) {
        var execution = TalismanAdvancedManifestationRuntimeGameTestSupport.executeCaptured(
                helper,
                identity,
                glyphs,
                GlacialWallSegmentEntity.class,
                3,
                true);
        try {
            // The number of captured segments is the measured value compared against 3 and 5.
            return execution.evidence().size();
        } finally {
            TalismanAdvancedManifestationRuntimeGameTestSupport.cleanup(execution);
        }
    }

    private static double stoneSpeed(
            GameTestHelper helper,
            String identity,
            List<net.minecraft.resources.ResourceLocation> glyphs
    ) {
        var execution = TalismanAdvancedManifestationRuntimeGameTestSupport.executeCaptured(
                helper,
                identity,
                glyphs,
                StoneBulletEntity.class,
                1,
                true);
        try {
            // Only the first captured bullet is measured; with an expected count of 1 there is no
            // other.
            return execution.evidence().get(0).m_20184_().m_82553_();
        } finally {
            TalismanAdvancedManifestationRuntimeGameTestSupport.cleanup(execution);
        }
    }

    private static StarfallMetric starfallMetric(
            GameTestHelper helper,
            String identity,
            List<net.minecraft.resources.ResourceLocation> glyphs
    ) {
        var execution = TalismanAdvancedManifestationRuntimeGameTestSupport.executeCaptured(
                helper,
                identity,
                glyphs,
                MeteorEntity.class,
                1,
                false);
        try {
            MeteorEntity meteor = execution.evidence().get(0);
            // Offset from the owner's start to the meteor; hypot uses two of its three components,
            // so only separation in that plane counts toward the distance.
            Vec3 offset = meteor.m_20182_().m_82546_(execution.ownerStart());
            return new StarfallMetric(
                    Math.hypot(offset.f_82479_, offset.f_82481_),
                    meteor.diameter());
        } finally {
            TalismanAdvancedManifestationRuntimeGameTestSupport.cleanup(execution);
        }
    }

    private static Vec3 stoneOrigin(
            GameTestHelper helper,
            String identity,
            List<net.minecraft.resources.ResourceLocation> glyphs
    ) {
        var execution = TalismanAdvancedManifestationRuntimeGameTestSupport.executeCaptured(
                helper,
                identity,
                glyphs,
                StoneBulletEntity.class,
                1,
                true);
        try {
            // The position is read inside try because cleanup in finally removes the entity.
            return execution.evidence().get(0).m_20182_();
        } finally {
            TalismanAdvancedManifestationRuntimeGameTestSupport.cleanup(execution);
        }
    }

    private static RelocatedMetric relocatedStone(GameTestHelper helper) {
        var execution = TalismanAdvancedManifestationRuntimeGameTestSupport.executeCaptured(
                helper,
                "relocate-evolved",
                List.of(TalismanGlyphCatalog.STONE_ORB, TalismanGlyphCatalog.RELOCATE),
                StoneBulletEntity.class,
                1,
                true);
        try {
            return new RelocatedMetric(
                    execution.evidence().get(0).m_20182_(),
                    execution.target().m_20191_().m_82399_());
        } finally {
            TalismanAdvancedManifestationRuntimeGameTestSupport.cleanup(execution);
        }
    }

    private static void assertPreservedTerrain(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner =
                TalismanExpandedRuntimeGameTestSupport.realPlayer(
                        helper,
                        "preserve-terrain",
                        OWNER_POS);
        owner.m_150110_().f_35934_ = true;
        // The sentinel is the only block checked afterwards and must still be the same block.
        BlockPos sentinel = helper.m_177449_(new BlockPos(16, 4, 10));
        level.m_7731_(sentinel, Blocks.f_152550_.m_49966_(), 3);
        try {
            ItemStack stack = InscribedTalismanItem.create(TalismanPlan.current(
                    TalismanUseMode.ACTIVE,
                    List.of(
                            TalismanGlyphCatalog.EXPLOSION,
                            TalismanGlyphCatalog.DESTRUCTION_X2,
                            TalismanGlyphCatalog.PRESERVE_TERRAIN)));
            helper.m_246336_(
                    TalismanExecutor.executeActive(owner, stack),
                    "Preserve Terrain must execute through the immediate explosion runtime");
            // Both parts are needed: a deferred carve job could leave the sentinel intact now and
            // remove it later, so the count of pending jobs for this owner must also be 0.
            helper.m_246336_(
                    TalismanTerrainCarveSavedData.pendingForOwnerForGameTest(
                            level.m_7654_(),
                            owner.m_20148_()) == 0
                            && level.m_8055_(sentinel).m_60713_(Blocks.f_152550_),
                    "Preserve Terrain must leave no carve job and retain the sentinel block");
        } finally {
            // Carve data is cleared in finally so a failed run leaves no pending job for later
            // tests.
            TalismanTerrainCarveSavedData.clearOwnerForGameTest(
                    level.m_7654_(),
                    owner.m_20148_());
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, owner);
        }
    }

    /**
     * Fires a passive Vanquish plan with an explicit focus point and checks that the resulting
     * frost wall is centred on that point rather than on the owner.
     */
    private static void assertVanquishUsesDeathFocus(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner =
                TalismanExpandedRuntimeGameTestSupport.realPlayer(
                        helper,
                        "vanquish-focus",
                        OWNER_POS);
        TalismanPersistentExecutionSavedData.clearOwnerForGameTest(
                level.m_7654_(),
                owner.m_20148_());
        // The focus differs from OWNER_POS by 8 and 16 on the two compared coordinates, so a wall
        // centred on the owner would miss the 0.55 tolerance.
        Vec3 focus = Vec3.m_82539_(helper.m_177449_(new BlockPos(24, 3, 24)));
        java.util.List<GlacialWallSegmentEntity> segments = new java.util.ArrayList<>();
        WallJoinProbe probe = new WallJoinProbe(owner.m_20148_());
        MinecraftForge.EVENT_BUS.register(probe);
        try {
            // Existing segments owned by this player are removed first, so only segments from this
            // execution are counted.
            level.m_6443_(
                            GlacialWallSegmentEntity.class,
                            TalismanAdvancedManifestationRuntimeGameTestSupport.fixtureBounds(helper),
                            segment -> owner.m_20148_().equals(segment.ownerUuid()))
                    .forEach(net.minecraft.world.entity.Entity::m_146870_);
            ItemStack stack = InscribedTalismanItem.create(TalismanPlan.current(
                    TalismanUseMode.PASSIVE,
                    List.of(
                            TalismanGlyphCatalog.VANQUISH,
                            TalismanGlyphCatalog.FROST_WALL)));
            helper.m_246336_(
                    TalismanExecutor.executePassive(
                            owner,
                            stack,
                            TalismanTriggerType.VANQUISH,
                            TalismanExecutionGuard.Context.root(),
                            null,
                            focus),
                    "Vanquish must execute from its server-captured death focus");
            // Segments are taken from the probe and then from a bounds query that adds only those
            // not yet listed, so a segment found both ways counts once.
            segments.addAll(probe.observed());
            segments.addAll(level.m_6443_(
                    GlacialWallSegmentEntity.class,
                    TalismanAdvancedManifestationRuntimeGameTestSupport.fixtureBounds(helper),
                    segment -> owner.m_20148_().equals(segment.ownerUuid())
                            && !segments.contains(segment)));
            // An empty list gives NaN through orElse, which the isFinite checks reject, so missing
            // segments fail the assertion rather than throwing.
            double averageX = segments.stream()
                    .mapToDouble(net.minecraft.world.entity.Entity::m_20185_)
                    .average()
                    .orElse(Double.NaN);
            double averageZ = segments.stream()
                    .mapToDouble(net.minecraft.world.entity.Entity::m_20189_)
                    .average()
                    .orElse(Double.NaN);
            // Requires exactly three segments, each still present, in this level and owned by this
            // player, with both averages within 0.55 of the focus; the message reports the count
            // and averages to help diagnose failures.
            helper.m_246336_(
                    segments.size() == 3
                            && segments.stream().allMatch(segment ->
                            !segment.m_213877_()
                                    && segment.m_9236_() == level
                                    && owner.m_20148_().equals(segment.ownerUuid()))
                            && Double.isFinite(averageX)
                            && Double.isFinite(averageZ)
                            && Math.abs(averageX - focus.f_82479_) < 0.55D
                            && Math.abs(averageZ - focus.f_82481_) < 0.55D,
                    "Vanquish frost-wall center must remain on the captured death position; segments="
                            + segments.size() + ", average=(" + averageX + ", " + averageZ
                            + "), focus=(" + focus.f_82479_ + ", " + focus.f_82481_ + ")");
        } finally {
            // The probe is unregistered first so nothing is collected during teardown; each
            // collected segment is then removed unless already gone.
            MinecraftForge.EVENT_BUS.unregister(probe);
            segments.forEach(entity -> {
                if (!entity.m_213877_()) {
                    entity.m_146870_();
                }
            });
            TalismanPersistentExecutionSavedData.clearOwnerForGameTest(
                    level.m_7654_(),
                    owner.m_20148_());
            TalismanExpandedRuntimeGameTestSupport.cleanup(level, owner);
        }
    }

    /**
     * Purging before preparing the ground gives each entry point an empty fixture on fresh ground.
     */
    private static void begin(GameTestHelper helper) {
        GameTestEntityIsolationHooks.purgeFixture(helper);
        TalismanAdvancedManifestationRuntimeGameTestSupport.prepareGround(helper);
    }

    /**
     * Wraps a deferred assertion: a failure tears down the Echo state before propagating, and when
     * cleanup is true the same teardown also runs after success.
     */
    private static void guarded(
            GameTestHelper helper,
            StoneJoinProbe probe,
            Cow target,
            TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner,
            Runnable assertion,
            boolean cleanup
    ) {
        try {
            assertion.run();
        } catch (RuntimeException | Error failure) {
            cleanupEcho(helper.m_177100_(), probe, target, owner);
            throw failure;
        }
        if (cleanup) {
            cleanupEcho(helper.m_177100_(), probe, target, owner);
        }
    }

    /**
     * Unregisters the probe, removes the bullets it collected, clears the owner's persistent
     * execution data, then removes target and owner; both failure paths and the final success path
     * share it.
     */
    private static void cleanupEcho(
            ServerLevel level,
            StoneJoinProbe probe,
            Cow target,
            TalismanExpandedRuntimeGameTestSupport.RuntimePlayer owner
    ) {
        MinecraftForge.EVENT_BUS.unregister(probe);
        probe.discardObserved();
        TalismanPersistentExecutionSavedData.clearOwnerForGameTest(
                level.m_7654_(),
                owner.m_20148_());
        TalismanExpandedRuntimeGameTestSupport.cleanup(level, target, owner);
    }

    /**
     * Distance in the measured plane from the owner's start, plus the meteor's diameter.
     */
    private record StarfallMetric(double distance, float diameter) {
    }

    /**
     * Relocated bullet position and target centre, both read before cleanup.
     */
    private record RelocatedMetric(Vec3 position, Vec3 target) {
    }

    /**
     * Collects stone bullets that join a level whose m_19749_ result has the given UUID; the null
     * check keeps bullets without one from throwing.
     */
    private static final class StoneJoinProbe {
        private final UUID ownerId;
        private final java.util.List<StoneBulletEntity> observed = new java.util.ArrayList<>();

        private StoneJoinProbe(UUID ownerId) {
            this.ownerId = ownerId;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            if (event.getEntity() instanceof StoneBulletEntity stone
                    && stone.m_19749_() != null
                    && ownerId.equals(stone.m_19749_().m_20148_())) {
                observed.add(stone);
            }
        }

        /**
         * There is no duplicate check here, unlike WallJoinProbe, so every matching join event
         * adds to the count.
         */
        private int joins() {
            return observed.size();
        }

        /**
         * Removes collected bullets that are still present, then empties the list so any later
         * count starts at zero.
         */
        private void discardObserved() {
            observed.forEach(entity -> {
                if (!entity.m_213877_()) {
                    entity.m_146870_();
                }
            });
            observed.clear();
        }
    }

    /**
     * Collects glacial wall segments that join a level for one owner UUID, each segment at most
     * once.
     */
    private static final class WallJoinProbe {
        private final UUID ownerId;
        private final java.util.List<GlacialWallSegmentEntity> observed = new java.util.ArrayList<>();

        private WallJoinProbe(UUID ownerId) {
            this.ownerId = ownerId;
        }

        @SubscribeEvent
        public void onEntityJoin(EntityJoinLevelEvent event) {
            // Calling equals on the non-null ownerId means a segment with no owner UUID simply
            // fails the match.
            if (event.getEntity() instanceof GlacialWallSegmentEntity segment
                    && ownerId.equals(segment.ownerUuid())
                    && !observed.contains(segment)) {
                observed.add(segment);
            }
        }

        /**
         * Returns an immutable copy, so the caller's list building never aliases the probe's own
         * list while it may still be collecting.
         */
        private java.util.List<GlacialWallSegmentEntity> observed() {
            return java.util.List.copyOf(observed);
        }
    }
}
