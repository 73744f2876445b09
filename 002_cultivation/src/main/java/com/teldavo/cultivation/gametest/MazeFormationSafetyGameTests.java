/*
 * Runs game tests against MazeTeleportPlanner.findSafeDestination and against the formation core's
 * maze and flight-ban passes. Each fixture is built from block writes at a feet height chosen
 * above the resident terrain. The first two tests call the planner directly with ordered column
 * lists and check which column comes back, and that the entity it planned for did not move. The
 * third drives FormationCorePlateBlockEntity through its game-test hooks: a failing pass, a
 * saturated timer, then a later successful pass. The fourth checks that a player with active
 * Dharma is left alone by both control formations. Every test undoes its blocks, entities and
 * player state in a finally block.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.block.formation.MazeTeleportPlanner;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.qi.formation.FormationType;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.DharmaBodyManifestationHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.registry.ModBlocks;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/// Exercises the non-mutating maze teleport planner against real FULL chunks and deterministic environments.
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class MazeFormationSafetyGameTests {
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Flag value passed with every m_7731_ write in this class, so fixture setup, snapshot restore
     * and cleanup all write the same way.
     */
    private static final int RAW_FIXTURE_FLAGS = 18;

    /**
     * Holds only static tests and helpers, so no instance is ever created.
     */
    private MazeFormationSafetyGameTests() {
    }

    /**
     * Checks four things: the planner rejects a column whose chunk m_7131_ reports as null;
     * planning does not make that chunk appear; the planner moves on to the next listed column;
     * the fake player's position, velocity and f_19789_ field stay untouched.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void plannerSkipsUnloadedColumnsWithoutUsingMinimumHeightAsTerrain(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final BlockPos safeFeet = helper.m_177449_(new BlockPos(8, 9, 8));
        // Captures offsets -1 through 3 around safeFeet. These are the same five blocks that
        // prepareSafeStandingCell(level, safeFeet, 4) rewrites: the support at -1 plus cells 0 to
        // 3. The finally block puts exactly those back.
        final Map<BlockPos, BlockState> originalColumn = snapshotColumn(level, safeFeet, -1, 3);
        // A fixed GameProfile lets FakePlayerFactory hand back a player that other code may also
        // hold. That is why its position, velocity, f_19789_ and vehicle are saved before the try
        // and restored in finally.
        final ServerPlayer player = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001301"), "MazeSafetyPlayer")
        );
        final Vec3 originalPosition = player.m_20182_();
        final Vec3 originalVelocity = player.m_20184_();
        final float originalFallDistance = player.f_19789_;
        final Entity originalVehicle = player.m_20202_();
        try {
            // Preparation runs inside the try, so the snapshot restore still happens if an
            // assertion later in the body aborts the test.
            prepareSafeStandingCell(level, safeFeet, 4);
            final Vec3 playerStart = Vec3.m_82539_(helper.m_177449_(new BlockPos(12, 9, 12)));
            player.m_8127_();
            player.m_6034_(playerStart.f_82479_, playerStart.f_82480_, playerStart.f_82481_);
            // A velocity of (0.125, -0.25, 0.375) and an f_19789_ of 7.0 are non-default values.
            // If the planner reset or changed them, the exact-equality assertion below would catch
            // it.
            player.m_20334_(0.125D, -0.25D, 0.375D);
            player.f_19789_ = 7.0F;

            // Looks for a chunk hundreds of chunks away from the prepared cell's chunk that the
            // chunk source reports as null; see findUnloadedChunk.
            final ChunkPos missingChunk = findUnloadedChunk(helper, level, new ChunkPos(safeFeet));
            // Builds a block column from missingChunk's m_151390_() and m_151393_(), so the
            // candidate lies in the chunk just confirmed absent.
            final MazeTeleportPlanner.Column missing = new MazeTeleportPlanner.Column(
                    missingChunk.m_151390_(),
                    missingChunk.m_151393_()
            );
            final MazeTeleportPlanner.Column safe = new MazeTeleportPlanner.Column(
                    safeFeet.m_123341_(),
                    safeFeet.m_123343_()
            );
            // Read after the velocity was set, so the later comparison checks the planner against
            // the value this test supplied.
            final Vec3 velocityBefore = player.m_20184_();
            // A list holding only the absent column must give an empty Optional. A missing chunk
            // must not yield any landing height.
            final Optional<Vec3> absentOnly = MazeTeleportPlanner.findSafeDestination(
                    level,
                    player,
                    List.of(),
                    List.of(missing)
            );
            helper.m_246336_(
                    absentOnly.isEmpty(),
                    "An absent FULL chunk must be rejected instead of becoming minBuildHeight terrain"
            );
            // Queries the chunk source again after planning. A non-null answer now would mean the
            // planning call brought the chunk in.
            helper.m_246336_(
                    level.m_7726_().m_7131_(missingChunk.f_45578_, missingChunk.f_45579_) == null,
                    "Maze planning must not load an absent candidate chunk"
            );

            // Lists the absent column first and the prepared column second. Expecting a result
            // shows that an absent chunk only skips that candidate and does not end the search.
            final Optional<Vec3> resolved = MazeTeleportPlanner.findSafeDestination(
                    level,
                    player,
                    List.of(),
                    List.of(missing, safe)
            );
            helper.m_246336_(
                    resolved.isPresent(),
                    "Planner must continue from an unloaded column to the next resident safe column"
            );
            final Vec3 destination = resolved.orElseThrow();
            // The prepared cell has its support at feet minus one and air from feet up, so the
            // planner is expected to land exactly on the Vec3.m_82539_ point of safeFeet.
            assertDestination(helper, destination, safeFeet, "resident safe player destination");
            // Feet must sit at least one level above m_141937_(), leaving room for a support
            // block, and feet plus the f_20378_ value of m_6972_(m_20089_()) must not exceed
            // m_151558_().
            helper.m_246336_(
                    destination.f_82480_ >= level.m_141937_() + 1.0D
                            && destination.f_82480_ + player.m_6972_(player.m_20089_()).f_20378_ <= level.m_151558_(),
                    "A player destination and its full body must remain within runtime build bounds"
            );
            // Checked again because the second call scanned past the absent column too. A scan
            // that went further must still leave that chunk absent.
            helper.m_246336_(
                    level.m_7726_().m_7131_(missingChunk.f_45578_, missingChunk.f_45579_) == null,
                    "Trying later columns must still leave the missing chunk unloaded"
            );
            // Exact equals on position and velocity, plus the 7.0 value, prove the planner wrote
            // nothing to the entity. The result is applied by whoever calls the planner.
            helper.m_246336_(
                    player.m_20182_().equals(playerStart)
                            && player.m_20184_().equals(velocityBefore)
                            && player.f_19789_ == 7.0F,
                    "Pure planning must not move the player or mutate velocity/fall distance"
            );
        } finally {
            // Blocks are restored first, then the player's saved position, velocity and f_19789_,
            // in the reverse of the setup order.
            restoreBlocks(level, originalColumn);
            player.m_6034_(originalPosition.f_82479_, originalPosition.f_82480_, originalPosition.f_82481_);
            player.m_20256_(originalVelocity);
            player.f_19789_ = originalFallDistance;
            // Remounts only if the player had a vehicle before the test and m_6084_() still holds
            // for it. A vehicle failing that check is not reattached.
            if (originalVehicle != null && originalVehicle.m_6084_()) {
                player.m_7998_(originalVehicle, true);
            }
        }
        // Reached only when every assertion passed; the finally block has already run by then.
        helper.m_177412_();
    }

    /**
     * Lays out five candidate columns along x, five blocks apart at z 8: hazard support, fluid
     * fill, a two-cell tunnel, a column inside a sphere, and a plain standing cell. Each is first
     * checked alone with resolve, then all five as one ordered list that should yield only the
     * last.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 80)
    public static void plannerRejectsHazardsFluidsTallBodyCollisionsAndInsideSpheres(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        final BlockPos magmaBase = helper.m_177449_(new BlockPos(5, 0, 8));
        final BlockPos waterBase = helper.m_177449_(new BlockPos(10, 0, 8));
        final BlockPos tunnelBase = helper.m_177449_(new BlockPos(15, 0, 8));
        final BlockPos insideSphereBase = helper.m_177449_(new BlockPos(20, 0, 8));
        final BlockPos finalSafeBase = helper.m_177449_(new BlockPos(25, 0, 8));
        // One shared feet height, eight above the highest resident surface among the five columns,
        // puts every fixture at the same y. Their results then differ only by layout.
        final int feetY = controlledFeetY(helper, level, List.of(
                magmaBase,
                waterBase,
                tunnelBase,
                insideSphereBase,
                finalSafeBase
        ));
        final BlockPos magma = atY(magmaBase, feetY);
        final BlockPos water = atY(waterBase, feetY);
        final BlockPos tunnel = atY(tunnelBase, feetY);
        final BlockPos insideSphere = atY(insideSphereBase, feetY);
        final BlockPos finalSafe = atY(finalSafeBase, feetY);
        // Starts as null so the finally block can skip entities that were never created.
        Zombie ordinary = null;
        LivingEntity tall = null;
        try {
            // Blocks.f_50450_ fills offsets -6 to -1 and caps offset 5, with air at 0 to 4. An
            // empty body space alone is therefore not enough to pass.
            prepareHazardTower(level, magma, Blocks.f_50450_);
            prepareFluidTower(level, water);
            prepareTwoBlockTunnel(level, tunnel);
            prepareSafeStandingCell(level, insideSphere, 4);
            prepareSafeStandingCell(level, finalSafe, 4);

            // Created with m_20615_ but, unlike the third test's fixtures, never passed to
            // level.m_7967_. They only serve as the entities handed to the planner.
            ordinary = EntityType.f_20501_.m_20615_(level);
            tall = EntityType.f_20566_.m_20615_(level);
            // m_20615_ can return null, so both are checked before they are positioned.
            helper.m_246336_(ordinary != null && tall != null,
                    "Vanilla living fixtures must be creatable for standing-body validation");
            // The actors start at z 20, twelve blocks from the candidate row, so their start point
            // is not one of the columns under test.
            final BlockPos actorBase = helper.m_177449_(new BlockPos(15, 0, 20));
            final Vec3 actorStart = Vec3.m_82539_(atY(actorBase, feetY));
            ordinary.m_6034_(actorStart.f_82479_, actorStart.f_82480_, actorStart.f_82481_);
            tall.m_6034_(actorStart.f_82479_, actorStart.f_82480_, actorStart.f_82481_);

            final Optional<Vec3> magmaDestination = resolve(level, ordinary, magma);
            final Optional<Vec3> waterDestination = resolve(level, ordinary, water);
            helper.m_246336_(magmaDestination.isEmpty(),
                    "Magma support must be rejected even when the body space is empty; actual="
                            + magmaDestination);
            helper.m_246336_(waterDestination.isEmpty(),
                    "A fluid-filled column must never be accepted as a standing landing; actual="
                            + waterDestination);
            // The tunnel has exactly two air cells, at offsets 0 and 1, between a Blocks.f_50069_
            // floor and a Blocks.f_50450_ ceiling at offset 2. The same column must accept the
            // Zombie and reject the EntityType.f_20566_ body.
            helper.m_246336_(resolve(level, ordinary, tunnel).isPresent(),
                    "A normal-height entity should fit the deterministic two-block control tunnel");
            helper.m_246336_(resolve(level, tall, tunnel).isEmpty(),
                    "Standing dimensions must keep a tall entity out of the same two-block tunnel");

            // A radius-2 sphere centered on insideSphere. It exists only in the list given to the
            // planner and is not registered with any formation core.
            final FormationCorePlateBlockEntity.FormationSphere occupiedSphere =
                    new FormationCorePlateBlockEntity.FormationSphere(insideSphere, 2);
            // The sphere-blocked column comes first, then the three layouts already shown to be
            // unusable for the tall entity. Only finalSafe, at x 25, is left to accept.
            final Optional<Vec3> resolved = MazeTeleportPlanner.findSafeDestination(
                    level,
                    tall,
                    List.of(occupiedSphere),
                    List.of(
                            column(insideSphere),
                            column(magma),
                            column(water),
                            column(tunnel),
                            column(finalSafe)
                    )
            );
            helper.m_246336_(resolved.isPresent(),
                    "Ordered planning must skip inside-sphere and unsafe columns and reach the safe fallback");
            final Vec3 destination = resolved.orElseThrow();
            assertDestination(helper, destination, finalSafe, "outside-sphere tall-entity destination");
            // Clearance is radius plus one, so 3 here. The squared distance is compared with 9 to
            // avoid a square root. finalSafe lies about five blocks along x from the sphere's
            // column, roughly 25 squared against 9.
            final double clearance = occupiedSphere.radius() + 1.0D;
            helper.m_246336_(
                    occupiedSphere.centerVec().m_82557_(destination) > clearance * clearance,
                    "The chosen feet point must be beyond the active sphere plus one-block clearance"
            );
            // The entities were never moved, so their positions must still equal actorStart
            // exactly after the single-column and ordered calls.
            helper.m_246336_(
                    ordinary.m_20182_().equals(actorStart) && tall.m_20182_().equals(actorStart),
                    "Safety planning must be read-only for both ordinary and tall entities"
            );
        } finally {
            // Each entity created above is passed to m_146870_, and the null checks cover a
            // creation that failed.
            if (ordinary != null) {
                ordinary.m_146870_();
            }
            if (tall != null) {
                tall.m_146870_();
            }
            // clearControlledColumn spans offsets -6 to 6, which covers every offset the prepare
            // helpers wrote (-6 to 5) in these five columns.
            clearControlledColumn(level, magma);
            clearControlledColumn(level, water);
            clearControlledColumn(level, tunnel);
            clearControlledColumn(level, insideSphere);
            clearControlledColumn(level, finalSafe);
        }
        helper.m_177412_();
    }

    /**
     * Runs the real maze pass through FormationCorePlateBlockEntity's game-test hooks against a
     * mounted intruder. Two passes over an all-Blocks.f_50450_ square must only count the timer up
     * to 20. After the surface is switched to Blocks.f_50069_, a third pass must clear the timer,
     * dismount the intruder and leave its passenger behind.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177042_ = 100)
    public static void productionMazeFailureSaturatesThenRetriesAndTeleportsSafely(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        // Extent is radius plus 8, so 12. The square runs from -12 to +12 around the core: 25 by
        // 25, or 625 columns.
        final int radius = 4;
        final int extent = radius + 8;
        final BlockPos coreBase = helper.m_177449_(new BlockPos(16, 0, 13));
        // Every one of the 625 columns must be in a resident chunk, and all of them share one feet
        // height above their highest surface.
        final int feetY = controlledFeetYForSquare(helper, level, coreBase, extent);
        final BlockPos corePos = atY(coreBase, feetY);
        // The flag sits three blocks along z from the core and the intruder one block along x,
        // both within the radius-4 sphere.
        final BlockPos flagPos = atY(helper.m_177449_(new BlockPos(16, 0, 16)), feetY);
        final BlockPos intruderPos = atY(helper.m_177449_(new BlockPos(17, 0, 13)), feetY);

        FormationCorePlateBlockEntity core = null;
        Zombie intruder = null;
        Boat vehicle = null;
        Cow passenger = null;
        try {
            // Every column ends up with Blocks.f_50450_ at -6 to -1 and at 5, with air at 0 to 4,
            // so the first two passes find only that block to stand on.
            prepareLandingSquare(level, corePos, extent, Blocks.f_50450_);
            // placeSupported replaces the Blocks.f_50450_ beneath the core and the flag with
            // Blocks.f_50069_.
            placeSupported(level, corePos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
            placeSupported(level, flagPos, ModBlocks.IMMORTAL_MAZE_FLAG.get().m_49966_());
            final BlockEntity blockEntity = level.m_7702_(corePos);
            helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                    "The maze regression fixture must create a formation core block entity");
            core = (FormationCorePlateBlockEntity) blockEntity;
            // The boolean result of configureGeneratedSectArray is asserted. The one-flag map
            // gives the flag the same radius as the array.
            helper.m_246336_(
                    core.configureGeneratedSectArray("Maze Safety Regression", Map.of(flagPos, radius), radius),
                    "The immortal maze fixture must activate through the production configuration path"
            );
            helper.m_246336_(core.hasActiveFormation(FormationType.MAZE),
                    "The configured fixture must expose one active maze formation");

            vehicle = EntityType.f_20552_.m_20615_(level);
            intruder = EntityType.f_20501_.m_20615_(level);
            passenger = EntityType.f_20557_.m_20615_(level);
            helper.m_246336_(vehicle != null && intruder != null && passenger != null,
                    "Vehicle, hostile intruder, and neutral passenger fixtures must be creatable");
            final Vec3 start = Vec3.m_82539_(intruderPos);
            vehicle.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            intruder.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            passenger.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            intruder.m_21557_(true);
            passenger.m_21557_(true);
            // The && chain stops at the first m_7967_ call that returns false. The assertion then
            // fails without adding the remaining entities.
            helper.m_246336_(level.m_7967_(vehicle) && level.m_7967_(intruder) && level.m_7967_(passenger),
                    "The production maze scan must see all tracked fixtures");
            // Forced mounts put the intruder in a vehicle with a passenger on top.
            helper.m_246336_(intruder.m_7998_(vehicle, true),
                    "Failure semantics must be exercised while the intruder is mounted");
            // The mount chain is now vehicle, then intruder, then passenger. The success path must
            // undo both links from the intruder's point of view.
            helper.m_246336_(passenger.m_7998_(intruder, true),
                    "Success semantics must reject an unvalidated passenger tree");

            // Both starts are read after mounting, so the baseline is whatever position the mounts
            // left.
            final Vec3 mountedStart = intruder.m_20182_();
            final Vec3 passengerStart = passenger.m_20182_();
            final Vec3 velocityBefore = new Vec3(0.125D, -0.25D, 0.375D);
            intruder.m_20256_(velocityBefore);
            intruder.f_19789_ = 9.0F;

            // First pass: the timer stored for the intruder's id, from m_19879_(), must read 10
            // afterwards.
            core.applyMazeForGameTest(level);
            helper.m_246336_(
                    core.mazeIntruderTicksForGameTest(intruder.m_19879_()) == 10,
                    "The first production interval must advance the immortal maze timer to 10 ticks"
            );
            // The second pass reaches 20 while the planner has only Blocks.f_50450_ surfaces. The
            // value must stay at 20 rather than reset or move past it.
            core.applyMazeForGameTest(level);
            final int saturatedTicks = core.mazeIntruderTicksForGameTest(intruder.m_19879_());
            helper.m_246336_(
                    saturatedTicks == 20,
                    "An all-unsafe plan must saturate at the immortal 20-tick threshold; actualTicks="
                            + saturatedTicks
                            + ", start=" + mountedStart
                            + ", actualPos=" + intruder.m_20182_()
                            + ", spheres=" + core.getActiveSpheres(FormationType.MAZE)
            );
            // A failed pass must leave position, both mount links, the 0.125/-0.25/0.375 velocity
            // and the 9.0 f_19789_ exactly as set.
            helper.m_246336_(
                    intruder.m_20182_().equals(mountedStart)
                            && intruder.m_20202_() == vehicle
                            && passenger.m_20202_() == intruder
                            && intruder.m_20184_().equals(velocityBefore)
                            && intruder.f_19789_ == 9.0F,
                    "Failed maze planning must not move, alter the mount tree, accelerate, or reset the intruder"
            );

            // Rewrites the y-1 layer of all 625 columns with Blocks.f_50069_ and clears 0 to 6
            // above it. The core and flag columns are skipped because their blocks sit at feet
            // height and would otherwise be cleared.
            replaceLandingSquareSurface(level, corePos, extent, Blocks.f_50069_, List.of(corePos, flagPos));
            // Third pass: with usable surfaces now present, the timer must drop from 20 to 0 and
            // the intruder must be relocated.
            core.applyMazeForGameTest(level);
            helper.m_246336_(
                    core.mazeIntruderTicksForGameTest(intruder.m_19879_()) == 0,
                    "The saturated timer must clear only after a later retry succeeds"
            );
            helper.m_246336_(
                    intruder.m_20202_() == null && intruder.f_19789_ == 0.0F,
                    "A successful production teleport must dismount and reset fall distance"
            );
            // The passenger must not be riding, must be less than 5 blocks from its start (squared
            // 25), and must be more than 1 block from the intruder's new position.
            helper.m_246336_(
                    passenger.m_20202_() == null
                            && passenger.m_20182_().m_82557_(passengerStart) < 25.0D
                            && passenger.m_20182_().m_82557_(intruder.m_20182_()) > 1.0D,
                    "An unvalidated passenger must be ejected at the source instead of teleporting with the actor"
            );
            // A squared distance above 1 means the intruder ended more than one block from where
            // it sat mounted.
            helper.m_246336_(
                    intruder.m_20182_().m_82557_(mountedStart) > 1.0D,
                    "The successful retry must actually move the tracked intruder"
            );
            // Repeats the radius-plus-one clearance check for each sphere the core reports. An
            // empty list would let this loop pass without any checks.
            for (final FormationCorePlateBlockEntity.FormationSphere sphere
                    : core.getActiveSpheres(FormationType.MAZE)) {
                final double clearance = sphere.radius() + 1.0D;
                helper.m_246336_(
                        sphere.centerVec().m_82557_(intruder.m_20182_()) > clearance * clearance,
                        "The production destination must remain outside every active maze sphere"
                );
            }
        } finally {
            // The core is deactivated before its block is overwritten, then the entities are
            // discarded.
            if (core != null) {
                core.deactivate();
            }
            if (intruder != null) {
                intruder.m_146870_();
            }
            if (vehicle != null) {
                vehicle.m_146870_();
            }
            if (passenger != null) {
                passenger.m_146870_();
            }
            level.m_7731_(corePos, Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
            level.m_7731_(flagPos, Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
            // Clears -6 to +6 over the whole square, covering both the -6 to 5 setup writes and
            // the 0 to 6 clearing done by replaceLandingSquareSurface.
            clearLandingSquare(level, corePos, extent);
        }
        helper.m_177412_();
    }

    /**
     * With both maze and flight-ban formations active around a player whose Dharma is active,
     * checks the following after one pass of each: the player keeps its position, both ability
     * flags and m_20068_; its y velocity stays positive; it has none of three effects; it refuses
     * a new one; and it gets no maze timer.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = "personalSpiritShieldBatch",
            m_177042_ = 400)
    public static void activeDharmaIgnoresMazeAndFlightBanControls(final GameTestHelper helper) {
        final ServerLevel level = helper.m_177100_();
        // Radius 5 covers both flags: the maze flag three blocks along z and the flight flag three
        // along each axis from the core.
        final int radius = 5;
        final BlockPos coreBase = helper.m_177449_(new BlockPos(16, 0, 13));
        final BlockPos mazeFlagBase = helper.m_177449_(new BlockPos(16, 0, 16));
        final BlockPos flightFlagBase = helper.m_177449_(new BlockPos(13, 0, 16));
        // The player stands one block along x from the core, inside both radius-5 formations.
        final BlockPos playerBase = coreBase.m_7918_(1, 0, 0);
        // All four columns share one feet height, so the player stands level with the core and
        // both flags.
        final int feetY = controlledFeetY(helper, level, List.of(
                coreBase,
                mazeFlagBase,
                flightFlagBase,
                playerBase
        ));
        final BlockPos corePos = atY(coreBase, feetY);
        final BlockPos mazeFlag = atY(mazeFlagBase, feetY);
        final BlockPos flightFlag = atY(flightFlagBase, feetY);
        final BlockPos playerPos = atY(playerBase, feetY);
        final List<BlockPos> controlledColumns = List.of(corePos, mazeFlag, flightFlag, playerPos);

        final FakePlayer player = FakePlayerFactory.get(
                level,
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-0000000d1473"),
                        "DharmaFormationControl")
        );
        // The capability's NBT is saved before any change, so finally can roll back realm, spells
        // and qi on this shared fake player.
        final CultivationData data = CultivationCapability.get(player).orElseThrow();
        final CompoundTag originalData = data.serializeNBT();
        FormationCorePlateBlockEntity core = null;
        try {
            // Each of the four columns gets a Blocks.f_50069_ support and four air cells;
            // placeSupported then adds the three formation blocks.
            controlledColumns.forEach(pos -> prepareSafeStandingCell(level, pos, 4));
            placeSupported(level, corePos,
                    ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
            placeSupported(level, mazeFlag,
                    ModBlocks.IMMORTAL_MAZE_FLAG.get().m_49966_());
            placeSupported(level, flightFlag,
                    ModBlocks.IMMORTAL_FLIGHT_BAN_FLAG.get().m_49966_());
            final BlockEntity blockEntity = level.m_7702_(corePos);
            helper.m_246336_(blockEntity instanceof FormationCorePlateBlockEntity,
                    "The Dharma formation-control fixture must create a real core");
            core = (FormationCorePlateBlockEntity) blockEntity;
            // One call activates both flags at radius 5. The && chain only checks the active
            // formations if configuration returned true.
            helper.m_246336_(
                    core.configureGeneratedSectArray(
                            "Dharma Formation Control",
                            Map.of(mazeFlag, radius, flightFlag, radius),
                            radius
                    ) && core.hasActiveFormation(FormationType.MAZE)
                            && core.hasActiveFormation(FormationType.FLIGHT_BAN),
                    "The fixture must activate both production control formations");

            final Vec3 start = Vec3.m_82539_(playerPos);
            player.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0F, 0.0F);
            // The player is added with m_8834_ only if it is not already in m_6907_(), so a cached
            // fake player is not registered twice.
            if (!level.m_6907_().contains(player)) {
                level.m_8834_(player);
            }
            // Realm, spells and full qi are set before activate, whose true result the test
            // requires before any formation runs.
            data.setRealm(Realm.BODY_INTEGRATION);
            data.ensureSpellsForRealm();
            data.setCurrentQi(data.getMaxQi());
            helper.m_246336_(
                    DharmaBodyManifestationHandler.activate(player),
                    "The control-formation fixture must begin with active Dharma"
            );
            // Sets both ability flags, m_20242_(true), and a y velocity of 0.35. The assertion can
            // then detect whether the flight-ban pass cleared a flag or turned the motion
            // downward.
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = true;
            player.m_20242_(true);
            player.m_20334_(0.0D, 0.35D, 0.0D);
            final Vec3 before = player.m_20182_();

            // Each control pass runs exactly once, flight ban first, so there are no later ticks
            // that could re-apply their effects.
            core.applyFlightBanForGameTest(level);
            core.applyMazeForGameTest(level);
            // Offers the f_19604_ effect directly, with duration 40 and amplifier 0, and keeps
            // m_7292_'s boolean, which the assertion requires to be false.
            final boolean confusionAccepted = player.m_7292_(new MobEffectInstance(
            MobEffects.f_19604_, 40, 0, true, false, true));
            // A squared movement below 1e-8 allows at most 1e-4 blocks of drift. A maze timer of 0
            // means the maze pass recorded no ticks for this player.
            helper.m_246336_(
                    player.m_20182_().m_82557_(before) < 1.0E-8D
                            && player.m_150110_().f_35936_
                            && player.m_150110_().f_35935_
                            && player.m_20068_()
                            && player.m_20184_().f_82480_ > 0.0D
                            && !player.m_21023_(MobEffects.f_19610_)
                            && !player.m_21023_(MobEffects.f_19597_)
                            && !player.m_21023_(MobEffects.f_19604_)
                            && !confusionAccepted
                            && core.mazeIntruderTicksForGameTest(player.m_19879_()) == 0,
                    "Active Dharma must ignore flight cancellation, pull-down, maze teleport,"
                            + " blindness, slowness, and confusion"
            );
            // Called inside try, so success is reported before the finally cleanup runs.
            helper.m_177412_();
        } finally {
            // Dharma and shield state are cleared before the NBT rollback. The fake player is then
            // handed to the isolation hook before the core and blocks are torn down.
            DharmaBodyManifestationHandler.clearForGameTest(player);
            PersonalSpiritShieldHandler.clearShieldForTest(player);
            data.deserializeNBT(originalData);
            GameTestEntityIsolationHooks.removeRegisteredOrQuarantineFakePlayer(level, player);
            if (core != null) {
                core.deactivate();
            }
            level.m_7731_(corePos, Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
            level.m_7731_(mazeFlag, Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
            level.m_7731_(flightFlag, Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
            controlledColumns.forEach(pos -> clearControlledColumn(level, pos));
        }
    }

    /**
     * Plans for one column with an empty sphere list, so sphere exclusion plays no part in the
     * result.
     */
    private static Optional<Vec3> resolve(
            final ServerLevel level,
            final LivingEntity entity,
            final BlockPos feet
    ) {
        return MazeTeleportPlanner.findSafeDestination(
                level,
                entity,
                List.of(),
                List.of(column(feet))
        );
    }

    /**
     * Keeps only x and z; the planner receives no feet height from the caller.
     */
    private static MazeTeleportPlanner.Column column(final BlockPos pos) {
        return new MazeTeleportPlanner.Column(pos.m_123341_(), pos.m_123343_());
    }

    /**
     * Same x and z as pos with y replaced, as used for every fixture feet position.
     */
    private static BlockPos atY(final BlockPos pos, final int y) {
        return new BlockPos(pos.m_123341_(), y, pos.m_123343_());
    }

    /**
     * Both offsets are inclusive, so minOffset -1 and maxOffset 3 store five entries.
     * LinkedHashMap keeps them in bottom-to-top order.
     */
    private static Map<BlockPos, BlockState> snapshotColumn(
            final ServerLevel level,
            final BlockPos feet,
            final int minOffset,
            final int maxOffset
    ) {
        final Map<BlockPos, BlockState> snapshot = new LinkedHashMap<>();
        for (int offset = minOffset; offset <= maxOffset; offset++) {
            final BlockPos pos = feet.m_6630_(offset);
            snapshot.put(pos.m_7949_(), level.m_8055_(pos));
        }
        return snapshot;
    }

    /**
     * Writes each saved state back in snapshot order, using the same flags as the setup writes.
     */
    private static void restoreBlocks(final ServerLevel level, final Map<BlockPos, BlockState> snapshot) {
        snapshot.forEach((pos, state) -> level.m_7731_(pos, state, RAW_FIXTURE_FLAGS));
    }

    /// Picks a feet height eight blocks above the highest resident surface of the given columns.
    private static int controlledFeetY(
            final GameTestHelper helper,
            final ServerLevel level,
            final Iterable<BlockPos> columns
    ) {
        // Residency is asserted before any heightmap read.
        assertResidentColumns(helper, level, columns);
        // Starting from m_141937_() means columns that report no taller surface give a feet height
        // of m_141937_() plus 8.
        int highestSurface = level.m_141937_();
        for (final BlockPos column : columns) {
            highestSurface = Math.max(
                    highestSurface,
                    level.m_6924_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            column.m_123341_(),
                            column.m_123343_()
                    )
            );
        }
        // Example: surfaces of 64 and 70 give feetY 78, which requires 84 < m_151558_(). Plus 6 is
        // the highest offset the clearing helpers write.
        final int feetY = highestSurface + 8;
        helper.m_246336_(feetY + 6 < level.m_151558_(),
                "The controlled maze fixture needs empty headroom above the resident terrain");
        return feetY;
    }

    /**
     * Same height rule as controlledFeetY, applied to every column of a (2·extent+1)-wide square.
     * Extent 12 yields 625 columns.
     */
    private static int controlledFeetYForSquare(
            final GameTestHelper helper,
            final ServerLevel level,
            final BlockPos center,
            final int extent
    ) {
        final Set<BlockPos> columns = new LinkedHashSet<>();
        for (int x = center.m_123341_() - extent; x <= center.m_123341_() + extent; x++) {
            for (int z = center.m_123343_() - extent; z <= center.m_123343_() + extent; z++) {
                // The center's y is kept only to build the BlockPos; residency and heightmap reads
                // use just x and z.
                columns.add(new BlockPos(x, center.m_123342_(), z));
            }
        }
        assertResidentColumns(helper, level, columns);
        int highestSurface = level.m_141937_();
        for (final BlockPos column : columns) {
            highestSurface = Math.max(
                    highestSurface,
                    level.m_6924_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            column.m_123341_(),
                            column.m_123343_()
                    )
            );
        }
        final int feetY = highestSurface + 8;
        helper.m_246336_(feetY + 6 < level.m_151558_(),
                "The controlled production maze fixture needs empty headroom above every candidate column");
        return feetY;
    }

    private static void assertResidentColumns(
            final GameTestHelper helper,
            final ServerLevel level,
            final Iterable<BlockPos> columns
    ) {
        // Many columns share a chunk, so each chunk is asserted once. add returns false for a
        // chunk already seen.
        final Set<ChunkPos> checkedChunks = new LinkedHashSet<>();
        for (final BlockPos column : columns) {
            final ChunkPos chunk = new ChunkPos(column);
            if (!checkedChunks.add(chunk)) {
                continue;
            }
            // The chunk must be present in the chunk source and must pass level.m_143340_ for the
            // column.
            helper.m_246336_(
                    level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null,
                    "Controlled maze fixtures may not load an absent chunk: " + chunk
            );
            helper.m_246336_(level.m_143340_(column),
                    "Controlled maze fixtures require an entity-ticking resident chunk: " + chunk);
        }
    }

    private static void assertDestination(
            final GameTestHelper helper,
            final Vec3 actual,
            final BlockPos expectedFeet,
            final String label
    ) {
        // The expected point is Vec3.m_82539_ of the feet block. A squared distance under 1e-8
        // allows at most 1e-4 blocks of error.
        final Vec3 expected = Vec3.m_82539_(expectedFeet);
        helper.m_246336_(
                actual.m_82557_(expected) < 1.0E-8D,
                label + " must resolve to the exact centered feet point; expected=" + expected
                        + ", actual=" + actual
        );
    }

    private static ChunkPos findUnloadedChunk(
            final GameTestHelper helper,
            final ServerLevel level,
            final ChunkPos origin
    ) {
        // The distance runs from 512 to 4096 in steps of 37, giving 97 candidates. Each offsets x
        // by the distance and z by half of it with integer division: first (512, 256), then (549,
        // 274).
        for (int distance = 512; distance <= 4096; distance += 37) {
            final ChunkPos candidate = new ChunkPos(
                    origin.f_45578_ + distance,
                    origin.f_45579_ + distance / 2
            );
            // The first candidate the chunk source reports as null is returned; this check is the
            // only chunk-source call in the loop.
            if (level.m_7726_().m_7131_(candidate.f_45578_, candidate.f_45579_) == null) {
                return candidate;
            }
        }
        helper.m_246336_(false,
                "The no-load regression requires one genuinely absent remote FULL chunk");
        // When no candidate is found the assertion above aborts the test. The throw exists so the
        // method has no path that falls off the end without a value.
        throw new IllegalStateException("GameTest assertion should have aborted");
    }

    private static void prepareSafeStandingCell(
            final ServerLevel level,
            final BlockPos feet,
            final int airHeight
    ) {
        // The support at feet minus one is Blocks.f_50069_, then offsets 0 through airHeight-1 are
        // Blocks.f_50016_. With 4 that is offsets 0 to 3.
        level.m_7731_(feet.m_7495_(), Blocks.f_50069_.m_49966_(), RAW_FIXTURE_FLAGS);
        for (int offset = 0; offset < airHeight; offset++) {
            level.m_7731_(feet.m_6630_(offset), Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
        }
    }

    private static void prepareHazardTower(
            final ServerLevel level,
            final BlockPos feet,
            final Block hazard
    ) {
        // The first loop fills -6 to 5 with the hazard block; the second overwrites 0 to 4 with
        // Blocks.f_50016_. The hazard remains as support from -6 to -1 and as the cap at 5.
        for (int offset = -6; offset <= 5; offset++) {
            level.m_7731_(feet.m_6630_(offset), hazard.m_49966_(), RAW_FIXTURE_FLAGS);
        }
        for (int offset = 0; offset <= 4; offset++) {
            level.m_7731_(feet.m_6630_(offset), Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
        }
    }

    private static void prepareFluidTower(final ServerLevel level, final BlockPos feet) {
        // Blocks.f_49990_ fills -6 to 4, covering both the support and every body cell, under a
        // Blocks.f_50450_ cap at 5.
        for (int offset = -6; offset <= 4; offset++) {
            level.m_7731_(feet.m_6630_(offset), Blocks.f_49990_.m_49966_(), RAW_FIXTURE_FLAGS);
        }
        level.m_7731_(feet.m_6630_(5), Blocks.f_50450_.m_49966_(), RAW_FIXTURE_FLAGS);
    }

    private static void prepareTwoBlockTunnel(final ServerLevel level, final BlockPos feet) {
        // Final layout from the bottom: Blocks.f_50450_ at -6 to -2, Blocks.f_50069_ at -1, air at
        // 0 and 1, Blocks.f_50450_ at 2, air at 3 and 4, Blocks.f_50450_ at 5.
        for (int offset = -6; offset <= -2; offset++) {
            level.m_7731_(feet.m_6630_(offset), Blocks.f_50450_.m_49966_(), RAW_FIXTURE_FLAGS);
        }
        level.m_7731_(feet.m_7495_(), Blocks.f_50069_.m_49966_(), RAW_FIXTURE_FLAGS);
        level.m_7731_(feet, Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
        level.m_7731_(feet.m_7494_(), Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
        level.m_7731_(feet.m_6630_(2), Blocks.f_50450_.m_49966_(), RAW_FIXTURE_FLAGS);
        level.m_7731_(feet.m_6630_(3), Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
        level.m_7731_(feet.m_6630_(4), Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
        level.m_7731_(feet.m_6630_(5), Blocks.f_50450_.m_49966_(), RAW_FIXTURE_FLAGS);
    }

    /// Fills the square with the unsafe block and clears a five-block air gap from the feet level up.
    private static void prepareLandingSquare(
            final ServerLevel level,
            final BlockPos center,
            final int extent,
            final Block unsafeSurface
    ) {
        for (int x = center.m_123341_() - extent; x <= center.m_123341_() + extent; x++) {
            for (int z = center.m_123343_() - extent; z <= center.m_123343_() + extent; z++) {
                // Two passes per column, fill then clear. Both run before the next column, so no
                // column is left half-built.
                for (int y = center.m_123342_() - 6; y <= center.m_123342_() + 5; y++) {
                    level.m_7731_(new BlockPos(x, y, z), unsafeSurface.m_49966_(), RAW_FIXTURE_FLAGS);
                }
                for (int y = center.m_123342_(); y <= center.m_123342_() + 4; y++) {
                    level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
                }
            }
        }
    }

    /// Replaces the surface of the whole square and clears the air above it, except in the preserved columns.
    private static void replaceLandingSquareSurface(
            final ServerLevel level,
            final BlockPos center,
            final int extent,
            final Block surface,
            final List<BlockPos> preservedColumns
    ) {
        for (int x = center.m_123341_() - extent; x <= center.m_123341_() + extent; x++) {
            for (int z = center.m_123343_() - extent; z <= center.m_123343_() + extent; z++) {
                // The y-1 surface is written even in preserved columns, before the check. Only the
                // 0 to 6 clearing is skipped there.
                level.m_7731_(new BlockPos(x, center.m_123342_() - 1, z), surface.m_49966_(), RAW_FIXTURE_FLAGS);
                if (isPreservedColumn(preservedColumns, x, z)) {
                    continue;
                }
                for (int y = center.m_123342_(); y <= center.m_123342_() + 6; y++) {
                    level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
                }
            }
        }
    }

    /**
     * A linear scan that compares x and z only. Any y in a preserved position matches its whole
     * column.
     */
    private static boolean isPreservedColumn(
            final List<BlockPos> preservedColumns,
            final int x,
            final int z
    ) {
        // The list holds two positions in the caller, so a scan per column costs little across 625
        // columns.
        for (final BlockPos pos : preservedColumns) {
            if (pos.m_123341_() == x && pos.m_123343_() == z) {
                return true;
            }
        }
        return false;
    }

    private static void clearControlledColumn(final ServerLevel level, final BlockPos feet) {
        // Thirteen cells from -6 to 6, wider than any single-column layout above, which reaches at
        // most -6 and 5.
        for (int offset = -6; offset <= 6; offset++) {
            level.m_7731_(feet.m_6630_(offset), Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
        }
    }

    private static void clearLandingSquare(
            final ServerLevel level,
            final BlockPos center,
            final int extent
    ) {
        // For extent 12 this is 25 by 25 columns of 13 cells each, 8125 writes.
        for (int x = center.m_123341_() - extent; x <= center.m_123341_() + extent; x++) {
            for (int z = center.m_123343_() - extent; z <= center.m_123343_() + extent; z++) {
                for (int y = center.m_123342_() - 6; y <= center.m_123342_() + 6; y++) {
                    level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), RAW_FIXTURE_FLAGS);
                }
            }
        }
    }

    private static void placeSupported(
            final ServerLevel level,
            final BlockPos pos,
            final BlockState state
    ) {
        // The Blocks.f_50069_ support is written before the block itself, so whatever was below
        // pos is replaced first.
        level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), RAW_FIXTURE_FLAGS);
        level.m_7731_(pos, state, RAW_FIXTURE_FLAGS);
    }

}
