/*
 * Game tests for the rogue-cave dome. One test drives a core plate with four flags through several
 * steps: the worldgen markers must round-trip, the plate must activate and place barriers, and
 * breaking it must remove them. The other test checks where flags can survive and that the
 * packaged cavern template gives its anchors solid, empty spots. The dome test hands control to a
 * fixture that polls every tick until a phase, computed from game time and the plate position,
 * matches a target. The fixture then runs its checks and breaks the plate. After 20 ticks it
 * either starts a second round for phase 1 or marks the test successful. The fixture is registered
 * as a listener on the running test, so its close step runs on either outcome and releases the
 * plate at most once.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlock;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.RogueCaveDome;
import com.teldavo.cultivation.worldgen.rogue.RogueCavePiece;
import com.teldavo.cultivation.worldgen.rogue.RogueCaveTemplateBlocks;
import com.teldavo.cultivation.worldgen.rogue.XuanyuanLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for rogue-cave dome activation and cleanup.
 *
 * The fixture derives a game-time phase from the absolute plate position, waits
 * until that phase arrives, exercises both the inactive-tick and the
 * direct-activation path, and cleans up its plate exactly once.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class RogueCaveDomeGameTests {
    /**
     * Both tests run in this template and batch, and every local position in this class is
     * relative to that template.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    private static final String BATCH = "rogueCaveBatch";
    // Core plate position inside the test template, one block above the stone floor.
    private static final BlockPos PLATE = new BlockPos(16, 6, 16);
    // Four flags on the cardinal axes, five blocks from the plate.
    private static final List<BlockPos> FLAGS = List.of(
        new BlockPos(16, 6, 11), new BlockPos(16, 6, 21),
        new BlockPos(11, 6, 16), new BlockPos(21, 6, 16));

    /**
     * The class only holds static test methods and is never instantiated.
     */
    private RogueCaveDomeGameTests() {
    }

    /** Counts sect protection barrier blocks in the cube of the given radius around center. */
    private static int countBarriers(ServerLevel level, BlockPos center, int radius) {
        // The scan covers an inclusive cube, so radius 7 visits 15 × 15 × 15 = 3375 positions, and
        // the cost grows with the cube of the radius.
        int count = 0;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -radius, -radius),
            center.m_7918_(radius, radius, radius))) {
            if (level.m_8055_(pos).m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The 400-tick limit has to cover two rounds. Each round has a phase wait of at most 19 ticks,
     * any wait for flag chunks to become resident, and a 20-tick delay before the removal checks.
     */
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = TEMPLATE,
        m_177043_ = BATCH,
        m_177042_ = 400)
    public static void xuanyuanDomeActivatesOnTheStagedPathWithRadius34(GameTestHelper helper) {
        helper.m_177100_();
        // These assertions pin the shell-volume threshold between radius 32 and 34, so the cavern
        // radius falls outside the synchronous path while hillside radius 22 stays on it. If the
        // limit or the volume estimate changes, the test fails here before any block is placed.
        long limit = FormationCorePlateBlockEntity.shellPlacementSyncVolumeLimit();
        helper.m_246336_(RogueCaveDome.estimateSphereVolume(34) > limit
                && RogueCaveDome.estimateSphereVolume(32) <= limit,
            "cavern radius 34 must exceed the sync shell limit (" + limit
                + ") while 32 does not");
        helper.m_246336_(RogueCaveDome.estimateSphereVolume(22) <= limit,
            "hillside radius 22 stays on the synchronous path");
        // Building the fixture records the start time and registers the listener. The first round
        // waits for phase 0, and the phase 1 round is started from inside the first round's
        // cleanup callback.
        DomeFixture fixture = new DomeFixture(helper);
        fixture.awaitNaturalPhase(0);
    }

    /**
     * Drives one plate through both activation paths and removes it again. It is
     * registered as a listener on the test so the plate is cleaned up when the
     * test passes or fails.
     */
    private static final class DomeFixture implements GameTestListener {
        private final GameTestHelper helper;
        private final GameTestInfo invocation;
        private final ServerLevel level;
        /**
         * Absolute plate position, used both for the phase and for every world lookup.
         */
        private final BlockPos platePos;
        /**
         * Game time at construction, used only to report elapsed ticks in diagnostics.
         */
        private final long createdAt;
        /**
         * The plate this fixture placed and must clean up. It is set as soon as the block entity
         * exists, so a later failed assertion still leaves close able to remove it. It is cleared
         * once removal is verified or close has run.
         */
        private FormationCorePlateBlockEntity ownedPlate;
        /**
         * Phase the current round waits for: 0 in the first round, 1 in the second.
         */
        private int targetPhase;
        /**
         * Set by the first close call; after that, later close calls and pending phase polls do
         * nothing.
         */
        private boolean closed;

        private DomeFixture(GameTestHelper helper) {
            this.helper = helper;
            this.level = helper.m_177100_();
            this.platePos = helper.m_177449_(PLATE);
            this.createdAt = level.m_46467_();
            this.invocation = invocation(helper);
            // Registration happens before any block is placed, so no plate is created without a
            // cleanup hook.
            this.invocation.m_127624_(this);
        }

        /**
         * Reads the helper's single non-static GameTestInfo field by reflection, since
         * the framework offers no accessor; failing to resolve it fails the test.
         */
        private static GameTestInfo invocation(GameTestHelper helper) {
            // Fields are chosen by type rather than by name. Exactly one instance field of type
            // GameTestInfo must exist; zero, or two or more, throws and fails the test while the
            // fixture is being built.
            Field selected = null;
            for (Field field : GameTestHelper.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())
                    && field.getType() == GameTestInfo.class) {
                    if (selected != null) {
                        throw new IllegalStateException("Ambiguous GameTestHelper invocation");
                    }
                    selected = field;
                }
            }
            if (selected == null) {
                throw new IllegalStateException("Missing GameTestHelper invocation");
            }
            try {
                selected.setAccessible(true);
                return (GameTestInfo) selected.get(helper);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot register exact dome-fixture cleanup", failure);
            }
        }

        private int phase() {
            // floorMod keeps the result in 0..19 even when the position-derived long is negative.
            // Example: game time 1000 plus a position value of 7 gives 1007 mod 20 = 7, so phase 0
            // next arrives 13 ticks later, at game time 1013.
            return (int) Math.floorMod(level.m_46467_() + platePos.m_121878_(), 20L);
        }

        /**
         * Returns false at the first flag whose chunk is not resident; all four must be resident
         * before a round can go ahead.
         */
        private boolean flagChunksResident() {
            for (BlockPos local : FLAGS) {
                if (!ChunkResidency.isResident(level, helper.m_177449_(local))) {
                    return false;
                }
            }
            return true;
        }

        /** Diagnostic snapshot for assertion messages and logs. */
        private String state() {
            // Builds a comma-separated list of absolute position=residency pairs, so a failure
            // message shows which flag chunk was missing.
            StringBuilder flags = new StringBuilder();
            for (BlockPos local : FLAGS) {
                BlockPos absolute = helper.m_177449_(local);
                if (!flags.isEmpty()) {
                    flags.append(',');
                }
                flags.append(absolute).append('=')
                    .append(ChunkResidency.isResident(level, absolute));
            }
            // Active and pending read as false while no plate is owned, so the snapshot can be
            // taken before placement and after cleanup.
            return "elapsedGameTicks=" + (level.m_46467_() - createdAt)
                + " gameTime=" + level.m_46467_()
                + " plate=" + platePos
                + " phase=" + phase()
                + " target=" + targetPhase
                + " active=" + (ownedPlate != null && ownedPlate.isActivated())
                + " pending=" + (ownedPlate != null
                    && RogueCaveDome.hasPendingActivation(ownedPlate))
                + " flags=[" + flags + "]";
        }

        private void awaitNaturalPhase(int phase) {
            // targetPhase is updated before the early return, so diagnostics show which round was
            // being waited for.
            targetPhase = phase;
            if (closed || invocation.m_127641_()) {
                return; // The test has already finished or the fixture was closed.
            }
            // Both conditions are checked on the tick the round starts, and activateAndRemove
            // asserts them again as its first step.
            if (flagChunksResident() && phase() == targetPhase) {
                activateAndRemove();
                return;
            }
            // Check again next tick until the phase arrives and the flag chunks are loaded.
            helper.m_177306_(1L, () -> awaitNaturalPhase(phase));
        }

        private void activateAndRemove() {
            helper.m_246336_(phase() == targetPhase && flagChunksResident(),
                "Both activation paths require the selected natural phase and resident flags: " + state());
            // Stone floor under the plate and flags.
            for (int x = 8; x <= 24; x++) {
                for (int z = 8; z <= 24; z++) {
                    // The stone floor covers x and z from 8 to 24 at y 5, which is 17 × 17 = 289
                    // blocks. It lies under the plate at 16 and the flags at 11 and 21 with
                    // margin.
                    helper.m_177252_(new BlockPos(x, 5, z), Blocks.f_50069_.m_49966_());
                }
            }
            helper.m_177252_(PLATE, ModBlocks.HIGH_FORMATION_CORE_PLATE.get().m_49966_());
            BlockEntity be = level.m_7702_(platePos);
            // The cast below relies on this assertion stopping the test when the block entity is
            // missing or of another type.
            helper.m_246336_(be instanceof FormationCorePlateBlockEntity, "plate block entity must exist");
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) be;
            this.ownedPlate = plate;

            // Each absolute flag position maps to radius 5, the same distance the flags sit from
            // the plate. The spec gets an immutable copy, and the round-trip check compares maps
            // by content, so insertion order does not matter.
            Map<BlockPos, Integer> flagRadii = new LinkedHashMap<>();
            for (BlockPos flag : FLAGS) {
                helper.m_177252_(flag, ModBlocks.HIGH_SECT_PROTECTION_FLAG.get().m_49966_());
                flagRadii.put(helper.m_177449_(flag), 5);
            }
            // The token serves three purposes: it is the spec's name, the expected read-back
            // value, and the plate's custom name after activation.
            String token = RogueCaveDome.nameToken("xuanyuan");
            RogueCaveDome.Spec spec = new RogueCaveDome.Spec(token, 5, Map.copyOf(flagRadii));
            RogueCaveDome.writeMarkers(plate, token, spec);
            RogueCaveDome.Spec read = RogueCaveDome.readSpec(plate);
            // The read-back must also report a rogue-cave plate with a pending activation before
            // anything has ticked it.
            helper.m_246336_(RogueCaveDome.isRogueCavePlate(plate) && RogueCaveDome.hasPendingActivation(plate)
                    && read != null && read.nameToken().equals(token) && read.fallbackRadius() == 5
                    && read.flagRadii().equals(flagRadii),
                "worldgen markers must round-trip through the plate's ForgeData");
            helper.m_246336_(!plate.isActivated(), "plate starts inactive");
            // Rechecked after setup, so a phase change during setup is reported as such rather
            // than mistaken for an activation-path failure.
            helper.m_246336_(phase() == targetPhase,
                "Fixture construction must preserve the selected phase: " + state());
            // The inactive-tick handler runs first; phase 0 expects it to activate,
            // any other phase leaves the spec for the direct activation call.
            helper.m_246336_(RogueCaveDome.handleInactivePlateTick(level, plate),
                "rogue cave plates bypass the sect walk");
            // Both flags are captured right after the handler and before tryActivate can change
            // them, so the branch below and the log reflect the handler's own effect.
            boolean activeAfterHandler = plate.isActivated();
            boolean pendingAfterHandler = RogueCaveDome.hasPendingActivation(plate);
            boolean directResult;
            boolean activated;
            // In phase 0 the handler activates the plate and consumes the spec, so the follow-up
            // tryActivate has no spec and must return false while the dome stays active. In phase
            // 1 the handler leaves the spec, and tryActivate's return value is what counts as
            // activation.
            if (targetPhase == 0) {
                helper.m_246336_(activeAfterHandler && !pendingAfterHandler,
                    "Aligned inactive tick must activate and consume its pending spec: " + state());
                directResult = RogueCaveDome.tryActivate(level, plate);
                helper.m_246336_(!directResult && plate.isActivated()
                        && !RogueCaveDome.hasPendingActivation(plate),
                    "A second call without a spec returns false while the aligned dome remains active: " + state());
                activated = activeAfterHandler;
            } else {
                helper.m_246336_(!activeAfterHandler && pendingAfterHandler,
                    "Off-phase inactive tick must leave the unconsumed spec for direct activation: " + state());
                directResult = RogueCaveDome.tryActivate(level, plate);
                activated = directResult;
            }
            // Both branches meet here: whichever path activated the dome, it must be active, with
            // the pending spec gone and the rogue-cave marker kept.
            helper.m_246336_(activated && plate.isActivated(),
                "the dome must activate once all flag chunks are resident: " + state());
            helper.m_246336_(!RogueCaveDome.hasPendingActivation(plate)
                    && RogueCaveDome.isRogueCavePlate(plate),
                "activation clears the pending spec but keeps the rogue-cave marker");
            helper.m_246336_(plate.getCustomName().equals(token),
                "plate name must be the i18n token: " + plate.getCustomName());
            // A rogue-cave dome is not a sect.
            helper.m_246336_(SectSavedData.get(level).findGeneratedSectByCore(level, platePos) == null,
                "a rogue cave dome must not create a SectRecord (ownerless, D25)");

            // Radius 7 covers the flag radius of 5 plus two blocks. A positive count right after
            // activation, with no ticks waited, shows the barriers were placed synchronously.
            int barriers = countBarriers(level, platePos, 7);
            helper.m_246336_(barriers > 0,
                "an active small dome must have placed its barrier shell synchronously");
            // The log line holds the handler-stage flags plus the full state, so the two rounds
            // can be compared in the server log.
            TeldavoCultivationMod.LOGGER.info(
                "ROGUE_DOME_PHASE_OBSERVED target={} activeAfterHandler={} pendingAfterHandler={} directResult={} barriers={} {}",
                targetPhase, activeAfterHandler, pendingAfterHandler, directResult, barriers, state());

            // The cleanup invariant, verified by removing the plate.
            level.m_46961_(platePos, false);
            // The 20-tick delay gives the removal time to clear barriers before they are counted
            // again with the same radius-7 cube.
            helper.m_177306_(20L, () -> {
                int remaining = countBarriers(level, platePos, 7);
                helper.m_246336_(remaining == 0,
                    "breaking the plate must remove every barrier block, " + remaining + " left");
                helper.m_246336_(!(level.m_7702_(platePos) instanceof FormationCorePlateBlockEntity),
                    "plate entity gone");
                // With ownership cleared here, a later close finds nothing left to clean for this
                // plate.
                this.ownedPlate = null;
                TeldavoCultivationMod.LOGGER.info(
                    "ROGUE_DOME_PHASE_VERIFIED target={} remaining={} {}",
                    targetPhase, remaining, state());
                // Phase 0 chains into a second round for phase 1 with the same fixture and
                // position. Only the end of that second round marks the test successful.
                if (targetPhase == 0) {
                    awaitNaturalPhase(1);
                } else {
                    helper.m_177412_();
                }
            });
        }

        /**
         * Of the two outcome callbacks below, one passes failed=false and the other failed=true;
         * both go through close, whose body runs only once.
         */
        @Override
        public void m_8073_(GameTestInfo info) {
            // Nothing to do when the structure loads.
        }

        @Override
        public void m_142378_(GameTestInfo framework) {
            close(framework, false);
        }

        @Override
        public void m_8066_(GameTestInfo framework) {
            close(framework, true);
        }

        private void close(GameTestInfo framework, boolean failed) {
            // The closed flag makes close idempotent, and awaitNaturalPhase also checks it so it
            // stops rescheduling after the test ends.
            if (closed) {
                return;
            }
            closed = true;
            try {
                if (failed) {
                    TeldavoCultivationMod.LOGGER.error("ROGUE_DOME_FIXTURE_FAILED {}", state());
                }
                FormationCorePlateBlockEntity plate = ownedPlate;
                if (plate != null) {
                    // Cleanup refuses to act on a chunk that is not resident. The exception thrown
                    // is caught below and reported on the test.
                    LevelChunk chunk = ChunkResidency.residentChunk(level, platePos);
                    if (chunk == null) {
                        throw new IllegalStateException("Dome cleanup refused: owned core chunk is not resident at "
                            + platePos);
                    }
                    var current = chunk.m_62954_().get(platePos);
                    // This is an identity comparison: only the exact entity the fixture created is
                    // broken. Any other entity at the same position is left alone and reported.
                    if (current == plate) {
                        // Still the owned entity: break the block normally.
                        level.m_46961_(platePos, false);
                    } else {
                        if (current != null) {
                            throw new IllegalStateException("Dome cleanup refused: different BE occupies "
                                + platePos + " type=" + current.getClass().getName());
                        }
                        // If the chunk has no entity but still holds a core plate block, cleanup
                        // stops. Only when the block is no longer a core plate is the owned entity
                        // told directly that its block is gone.
                        if (chunk.m_8055_(platePos).m_60734_() instanceof FormationCorePlateBlock) {
                            throw new IllegalStateException("Dome cleanup refused: core block has no matching owned BE at "
                                + platePos);
                        }
                        // The block is already gone: release the owned plate's state directly.
                        plate.onBlockRemoved();
                    }
                }
            } catch (RuntimeException | Error cleanupFailure) {
                // A cleanup failure never replaces an earlier test error. It is attached to that
                // error as suppressed, or it becomes the test's error when there is none.
                TeldavoCultivationMod.LOGGER.error("Exact rogue dome fixture cleanup failed", cleanupFailure);
                if (framework.m_127642_() != null) {
                    framework.m_127642_().addSuppressed(cleanupFailure);
                } else {
                    framework.m_127622_(cleanupFailure);
                }
            } finally {
                // Ownership is dropped even when cleanup threw, so the fixture holds no plate
                // after close, whatever the outcome.
                ownedPlate = null;
            }
        }
    }

    /**
     * Checks that a flag survives on a full block but not on bottom stairs, and that
     * the packaged cavern template keeps its flags and anchors on valid ground.
     */
    @GameTest(
        templateNamespace = "teldavo_cultivation",
        m_177046_ = TEMPLATE,
        m_177043_ = BATCH,
        m_177042_ = 200)
    public static void xuanyuanFlagsSurviveOnFullBlocksAndDropOnStairs(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockState flag = ModBlocks.HIGH_SECT_PROTECTION_FLAG.get().m_49966_();

        // The flag sits at local (6,3,6) with stone written below it at (6,2,6). The survival
        // check runs at the absolute position without placing the flag itself.
        BlockPos onStone = new BlockPos(6, 3, 6);
        helper.m_177252_(onStone.m_7495_(), Blocks.f_50069_.m_49966_());
        helper.m_246336_(flag.m_60710_(level, helper.m_177449_(onStone)),
            "a flag on a full block survives (r=6 ring)");

        // The same flag on top of a bottom-half stair.
        BlockPos onStairs = new BlockPos(10, 3, 6);
        // The stair is set explicitly to its bottom half, so the support under the flag has a
        // half-height shape rather than a full top face.
        helper.m_177252_(onStairs.m_7495_(),
            Blocks.f_50194_.m_49966_().m_61124_(StairBlock.f_56842_, Half.BOTTOM));
        helper.m_246336_(!flag.m_60710_(level, helper.m_177449_(onStairs)),
            "a flag on bottom stairs cannot survive \u2014 this is why r=8 flags vanished silently (D23)");

        // Cavern flags sit on the r=6 cardinal ring around the plate.
        for (BlockPos local : XuanyuanLayout.FLAGS) {
            // Ring check example: with the plate at x 10, z 10, a flag at x 16, z 10 gives dx 6
            // and dz 0 and passes. A flag at x 16, z 11 gives a minimum of 1 and fails, as does
            // any diagonal or different height.
            int dx = Math.abs(local.m_123341_() - XuanyuanLayout.PLATE.m_123341_());
            int dz = Math.abs(local.m_123343_() - XuanyuanLayout.PLATE.m_123343_());
            helper.m_246336_(local.m_123342_() == XuanyuanLayout.PLATE.m_123342_()
                    && Math.max(dx, dz) == 6 && Math.min(dx, dz) == 0,
                "cavern flag " + local + " must sit on the r=6 cardinal ring around " + XuanyuanLayout.PLATE);
        }
        // The count check keeps the ring loop above from passing on an empty or partial list.
        helper.m_246336_(XuanyuanLayout.FLAGS.size() == 4, "four cavern flags");

        // Every anchor in the packaged cavern template must stand on a full block and be air.
        Optional<StructureTemplate> cavern = level.m_215082_().m_230407_(
            new ResourceLocation("teldavo_cultivation", "rogue_cave/xuanyuan_cavern_v2"));
        helper.m_246336_(cavern.isPresent(), "cavern template packaged");
        // Measure through the same settings the worldgen piece uses.
        Map<BlockPos, BlockState> local = new HashMap<>();
        // Entries are taken with no rotation and a zero origin, so their positions are
        // template-local and line up with the layout constants.
        for (RogueCaveTemplateBlocks.Entry entry : RogueCaveTemplateBlocks.worldEntries(
            cavern.orElseThrow(), RogueCavePiece.makeSettings(Rotation.NONE, BlockPos.f_121853_),
            BlockPos.f_121853_)) {
            local.put(entry.pos(), entry.state());
        }
        List<BlockPos> anchors = new ArrayList<>(XuanyuanLayout.FLAGS);
        anchors.add(XuanyuanLayout.PLATE);
        anchors.add(XuanyuanLayout.SPIRIT_VEIN_CORE);
        for (BlockPos anchor : anchors) {
            // A missing entry below an anchor fails the check, while a missing entry at the anchor
            // counts as air. The full-block test uses an empty block getter at the origin, so it
            // depends only on the state's own shape, not on neighbours.
            BlockState below = local.get(anchor.m_7495_());
            BlockState at = local.get(anchor);
            helper.m_246336_(below != null
                    && below.m_60838_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_),
                "cavern anchor " + anchor + " must stand on a full block, found " + below);
            helper.m_246336_(at == null || at.m_60795_(),
                "cavern anchor " + anchor + " must be air in the template, found " + at);
        }
        // Everything in this test runs within one tick, with no scheduled callbacks, so success is
        // marked directly after the last check.
        helper.m_177412_();
    }
}
