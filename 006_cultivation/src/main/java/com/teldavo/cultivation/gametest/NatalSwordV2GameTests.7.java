/*
 * Exercises the natal sword's dharma features in three independent GameTests of one batch. The
 * first checks the crater shape maths over several lengths and seeds, then drills a stone block
 * tick by tick and checks the depth gate, the block budget, the voxel cross sections and the
 * surrounding walls. The second round-trips a full swarm snapshot through a byte buffer and checks
 * that invalid stops and an oversized header are refused. The third starts a real dharma charge
 * and inspects the sword before its first tick, including a stage packet obtained by reflection
 * and a refused redirected release.
 */
package com.teldavo.cultivation.gametest;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sword.DharmaAim;
import com.teldavo.cultivation.cultivation.sword.NatalSwordArtRules;
import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.event.DharmaCraterGeometry;
import com.teldavo.cultivation.event.DharmaSwarmFlight;
import com.teldavo.cultivation.event.DharmaTerrainWork;
import com.teldavo.cultivation.event.NatalSwordArtHandler;
import com.teldavo.cultivation.event.NatalSwordBondService;
import com.teldavo.cultivation.network.DharmaSwarmPacket;
import com.teldavo.cultivation.network.NatalSwordStagePacket;

import io.netty.buffer.Unpooled;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class NatalSwordV2GameTests {

    /**
     * Bundles what swarmFixture returns, so the tick callback reaches the level, owner, carrier
     * and terrain work through one captured value; swarm and origin are carried but not read here.
     */
    private record SwarmFixture(ServerLevel level, ServerPlayer owner, NatalSwordEntity carrier,
            DharmaSwarmFlight swarm, DharmaTerrainWork terrain, Vec3 origin) {}

    /**
     * Runs in two phases: pure geometry assertions over three lengths and three identities, then a
     * live drilling run whose checks happen inside a per-tick callback.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "natal_dharma_wide_empty", m_177047_ = 2L, m_177042_ = 220)
    public static void dharmaDeepCraterNarrowsIrregularlyAndOnlyUnlocksBehindTheRealTip(GameTestHelper helper) {
        // For each length, the crater depth must lie within 16 to 30 and the mouth radius within
        // 12 to 19.
        for (double length : new double[] {40.0D, 62.0D, 84.0D}) {
            double depth = DharmaCraterGeometry.depth(length);
            helper.m_246336_(depth >= 16.0D
                            && depth <= 30.0D
                            && DharmaCraterGeometry.mouthRadius(length) >= 12.0D
                            && DharmaCraterGeometry.mouthRadius(length) <= 19.0D,
                    "the deep crater has explicit bounded dimensions");
            // Zero, a small positive and a large negative identity are sampled, so each seed must
            // give its own valid shape.
            for (long identity : new long[] {0L, 71L, -991771L}) {
                double narrowest = Double.POSITIVE_INFINITY;
                double widest = 0.0D;
                int nonlinearCrossSections = 0;
                // 72 samples at pi/36 radians apart sweep the full circle in 5-degree steps; for
                // example, radial 18 gives pi/2.
                for (int radial = 0; radial < 72; radial++) {
                    double angle = Math.PI * radial / 36.0D;
                    double mouth = DharmaCraterGeometry.radius(length, 0.0D, identity, angle);
                    double bottom = DharmaCraterGeometry.radius(length, depth, identity, angle);
                    double previous = mouth;
                    narrowest = Math.min(narrowest, mouth);
                    widest = Math.max(widest, mouth);
                    // Slices 1 to 60 step from depth/60 down to the full depth; each radius may
                    // exceed the one above only by the 1e-8 tolerance, must stay positive and must
                    // stay inside maximumRadius.
                    for (int slice = 1; slice <= 60; slice++) {
                        double radius = DharmaCraterGeometry.radius(
                                length, depth * slice / 60.0D, identity, angle);
                        helper.m_246336_(radius <= previous + 1.0E-8D
                                        && radius > 0.0D
                                        && radius <= DharmaCraterGeometry.maximumRadius(length) + 1.0E-8D,
                                "every angular wall narrows toward its bottom without widening beyond the owned envelope");
                        previous = radius;
                    }
                    // A straight cone would put the half-depth radius on the mouth/bottom average.
                    double midpoint = DharmaCraterGeometry.radius(length, depth * 0.5D, identity, angle);
                    double straightMidpoint = (mouth + bottom) * 0.5D;
                    // A section counts as curved when its half-depth radius is more than 0.15 off
                    // the straight average; with mouth 16 and bottom 3 the average is 9.5, so 9.7
                    // is not counted but 9.0 is.
                    if (Math.abs(midpoint - straightMidpoint) > 0.15D) {
                        nonlinearCrossSections++;
                    }
                    // The mouth must be over four times the bottom, and the radius just 0.01 below
                    // the full depth must be exactly zero, so the wall ends at the bottom.
                    helper.m_246336_(mouth > bottom * 4.0D
                                    && DharmaCraterGeometry.radius(length, depth + 0.01D, identity, angle) == 0.0D,
                            "the shape is a deep inverted crater, not a cylinder or an unbounded vertical cut");
                }
                // Across the 72 angles the mouth radii must differ by more than one block, and
                // more than 48 sections, that is over two thirds, must be curved.
                helper.m_246336_(widest - narrowest > 1.0D
                                && nonlinearCrossSections > 48,
                        "asymmetric mouth lobes and curved walls reject a smooth straight geometric cone");
            }
        }
        SwarmFixture fixture = swarmFixture(helper, 55, true);
        // The force-disable setting is pinned to FALSE before any carving; the terminal callback
        // below sets it back to null.
        ModCommonConfig.overrideForGameTest(
                (ForgeConfigSpec.ConfigValue) ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, Boolean.FALSE);
        // Fills x and z 3 to 60 and y 3 to 34 with f_50069_, which makes y 34 the top surface for
        // the depth arithmetic below.
        for (int local = 3; local <= 60; local++) {
            for (int depth = 3; depth <= 60; depth++) {
                for (int surface = 3; surface <= 34; surface++) {
                    helper.m_177245_(new BlockPos(local, surface, depth), Blocks.f_50069_);
                }
            }
        }
        // This pocket lies at x 5 to 11, below the x of 12 where the width count starts, so it
        // never enters the measured cross sections.
        for (int local = 5; local <= 11; local++) {
            for (int depth = 5; depth <= 11; depth++) {
                for (int surface = 3; surface <= 7; surface++) {
                    helper.m_177245_(new BlockPos(local, surface, depth), Blocks.f_50016_);
                }
            }
        }
        // Set one block under the surface near the entry column; every tick then checks that both
        // the block and its block entity are still present.
        BlockPos blockEntity = new BlockPos(31, 33, 25);
        helper.m_177245_(blockEntity, Blocks.f_50618_);
        // Registers a callback that restores the whole carved box to f_50016_ and clears the
        // config override.
        dharmaCleanupOnTerminal(helper, () -> {
            for (int local = 3; local <= 60; local++) {
                for (int depth = 3; depth <= 60; depth++) {
                    for (int surface = 3; surface <= 34; surface++) {
                        helper.m_177245_(new BlockPos(local, surface, depth), Blocks.f_50016_);
                    }
                }
            }
            ModCommonConfig.overrideForGameTest(
                    (ForgeConfigSpec.ConfigValue) ModCommonConfig.SPELL_TERRAIN_DESTRUCTION_FORCE_DISABLED, null);
        });
        // The entry sits one block above the surface at y 34, and the normal points straight up.
        Vec3 entry = helper.m_177227_(new Vec3(32.5D, 35.0D, 24.5D));
        Vec3 normal = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 direction = dharmaFixtureAxis();
        // A one-element array lets the lambda keep a mutable baseline across ticks, which a
        // captured local could not.
        int[] baseline = new int[] {0};
        AtomicInteger time = new AtomicInteger();
        helper.m_177423_(() -> {
            int ticks = time.incrementAndGet();
            // Unlocked depth grows 0.5 per tick and caps at 30: tick 12 gives 6, and tick 60 and
            // later give 30.
            double expectedUnlocked = Math.min(30.0D, ticks * 0.5D);
            // Scaling by expectedUnlocked / -direction.y makes the tip's y equal entry.y minus
            // expectedUnlocked for any nonzero y, so its projection on the up normal is exactly
            // the expected depth.
            Vec3 tip = entry.m_82549_(direction.m_82490_(expectedUnlocked / -direction.f_82480_));
            // The gate must follow the projected tip to within 1e-8 at length 84.
            double unlocked = DharmaCraterGeometry.unlockedDepth(entry, normal, tip, 84.0D);
            helper.m_246336_(Math.abs(unlocked - expectedUnlocked) < 1.0E-8D,
                    "depth gate follows the actual tip projected through the first real surface");
            // Each tick calls beginTick, then prepareGeometry with the current tip, then wave with
            // the tick count, and the budget check comes after wave.
            fixture.terrain().beginTick();
            fixture.terrain().prepareGeometry(tip, direction, null);
            fixture.terrain().wave(fixture.level(), fixture.owner(), fixture.carrier(), entry, normal, 84.0D, ticks);
            assertDharmaBudget(helper, fixture.terrain(), baseline);
            helper.m_246336_(helper.m_177232_(blockEntity).m_60713_(Blocks.f_50618_)
                            && fixture.level().m_7702_(helper.m_177449_(blockEntity)) != null,
                    "deep deferred drilling never removes a block entity");
            // Through tick 12 the unlocked depth is at most 6, so the stone at y 27, seven below
            // the surface, must still be intact across x 16 to 55 and z 8 to 54.
            if (ticks <= 12) {
                for (int local = 16; local < 56; local++) {
                    for (int depth = 8; depth < 55; depth++) {
                        helper.m_246336_(helper.m_177232_(new BlockPos(local, 27, depth)).m_60713_(Blocks.f_50069_),
                                "a shallow real tip cannot pre-excavate the deeper seven-block cross section");
                    }
                }
            }
            // By tick 180 the depth has been capped at 30 for 120 ticks; the four sample depths 2,
            // 10, 20 and 27 map to y 32, 24, 14 and 7.
            if (ticks == 180) {
                int[] measuredWidth = new int[4];
                int[] measuredDepth = new int[] {2, 10, 20, 27};
                for (int section = 0; section < measuredDepth.length; section++) {
                    int surface = 34 - measuredDepth[section];
                    for (int local = 3; local <= 60; local++) {
                        for (int depth = 3; depth <= 60; depth++) {
                            // Counts the positions at that height whose state satisfies m_60795_,
                            // skipping x below 12.
                            if (local >= 12 && helper.m_177232_(new BlockPos(local, surface, depth)).m_60795_()) {
                                measuredWidth[section]++;
                            }
                        }
                    }
                }
                // The counts must clear the floors 500, 200, 40 and 8 and also fall strictly from
                // top to bottom; the message includes the four counts.
                helper.m_246336_(measuredWidth[0] > 500
                                && measuredWidth[1] > 200
                                && measuredWidth[2] > 40
                                && measuredWidth[3] > 8
                                && measuredWidth[0] > measuredWidth[1]
                                && measuredWidth[1] > measuredWidth[2]
                                && measuredWidth[2] > measuredWidth[3],
                        "actual voxel cross sections prove a deep upper-wide/lower-narrow cavity, not a shallow bowl with a pinhole: "
                                + Arrays.toString(measuredWidth));
                // Every cell of the y 2 layer across the full 64 by 64 area must still be
                // f_50752_.
                for (int x = 0; x < 64; x++) {
                    for (int z = 0; z < 64; z++) {
                        helper.m_246336_(helper.m_177232_(new BlockPos(x, 2, z)).m_60713_(Blocks.f_50752_),
                                "the entire owned hard floor survives deep drilling");
                    }
                }
                // The four outer walls at x 0, x 63, z 0 and z 63 must remain f_50752_ from y 3 to
                // 94.
                for (int local = 3; local <= 94; local++) {
                    for (int side = 0; side < 64; side++) {
                        helper.m_246336_(helper.m_177232_(new BlockPos(0, local, side)).m_60713_(Blocks.f_50752_)
                                        && helper.m_177232_(new BlockPos(63, local, side)).m_60713_(Blocks.f_50752_)
                                        && helper.m_177232_(new BlockPos(side, local, 0)).m_60713_(Blocks.f_50752_)
                                        && helper.m_177232_(new BlockPos(side, local, 63)).m_60713_(Blocks.f_50752_),
                                "the complete deep-crater envelope never damages adjacent fixture space");
                    }
                }
                pass(helper, "dharmadeepcraternarrowsirregularlyandonlyunlocksbehindtherealtip");
            }
        });
    }

    /**
     * Checks the swarm packet at its largest valid size and at each boundary the constructor and
     * decoder must enforce.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177042_ = 60)
    public static void dharmaSwarmSnapshotRoundTripsAllTerminalsAndRejectsInvalidIdentitySlots(
            GameTestHelper helper) {
        List<DharmaSwarmPacket.Stop> stops = new ArrayList<>();
        // 112 stops use indices 0 to 111, coordinates near 28 million with fine fractional parts,
        // times from Integer.MAX_VALUE minus 400 to minus 289, and kinds index % 4, so 0 to 3.
        for (int index = 0; index < 112; index++) {
            stops.add(new DharmaSwarmPacket.Stop(index,
                    new Vec3(-28_123_451.125D + index * 0.123456789D,
                            101.123456789D - index * 0.01D,
                            27_998_137.375D - index),
                    Integer.MAX_VALUE - 400 + index,
                    (byte) (index % 4)));
        }
        UUID cast = UUID.fromString("16400000-1120-4000-9000-000000000079");
        DharmaSwarmPacket packet = new DharmaSwarmPacket(143, cast, -99_117, stops);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            DharmaSwarmPacket.encode(packet, buffer);
            DharmaSwarmPacket decoded = DharmaSwarmPacket.decode(buffer);
            // Equality with the original plus an unreadable buffer shows that decode consumed
            // exactly what encode wrote.
            helper.m_246336_(decoded.equals(packet) && !buffer.isReadable(),
                    "full late-state snapshots preserve every index, UUID, seed, original time and double-precision terminal");
            // Index 111 must decode as 111, the last slot of the 112.
            helper.m_246336_(decoded.stops().size() == 112 && decoded.stops().get(111).index() == 111,
                    "the unsigned last slot survives encoding without truncating the outer ring");
        } finally {
            // The pooled-style buffer is released in finally, so a failed check does not leak it.
            buffer.release();
        }

        int acrossConstructionBoundary = 0;
        // Each variant builds one bad list: a duplicated index, index 112, index -1, a NaN
        // coordinate, or kind 4; only an IllegalArgumentException raises the count, so one
        // accepted variant leaves it below 5.
        for (int variant = 0; variant < 5; variant++) {
            try {
                List<DharmaSwarmPacket.Stop> invalid = new ArrayList<>();
                if (variant == 0) {
                    invalid.add(stops.get(0));
                    invalid.add(stops.get(0));
                } else if (variant == 1) {
                    invalid.add(new DharmaSwarmPacket.Stop(112, Vec3.f_82478_, 0, (byte) 0));
                } else if (variant == 2) {
                    invalid.add(new DharmaSwarmPacket.Stop(-1, Vec3.f_82478_, 0, (byte) 0));
                } else if (variant == 3) {
                    invalid.add(new DharmaSwarmPacket.Stop(0, new Vec3(Double.NaN, 0.0D, 0.0D), 0, (byte) 1));
                } else {
                    invalid.add(new DharmaSwarmPacket.Stop(0, Vec3.f_82478_, 0, (byte) 4));
                }
                new DharmaSwarmPacket(143, cast, -99_117, invalid);
            } catch (IllegalArgumentException expected) {
                acrossConstructionBoundary++;
            }
        }
        helper.m_246336_(acrossConstructionBoundary == 5,
                "duplicate, out-of-range, non-finite and unknown-kind stops fail closed");

        // Hand-written header that claims one stop more than a snapshot may hold.
        buffer = new FriendlyByteBuf(Unpooled.buffer());
        boolean oversizeRejected = false;
        try {
            // Writes the id, UUID and seed, then a count of 113 followed by no stop bodies, so
            // decode can only fail on the count itself.
            buffer.m_130130_(143);
            buffer.m_130077_(cast);
            buffer.writeInt(-99_117);
            buffer.m_130130_(113);
            try {
                // Only an IllegalArgumentException sets the flag; any other exception escapes and
                // fails the test directly.
                DharmaSwarmPacket.decode(buffer);
            } catch (IllegalArgumentException expected) {
                oversizeRejected = true;
            }
        } finally {
            buffer.release();
        }
        helper.m_246336_(oversizeRejected,
                "wire decoding rejects an oversized snapshot before allocating or consuming 113 entries");
        pass(helper, "dharmaswarmsnapshotroundtripsallterminalsandrejectsinvalididentityslots");
    }

    /**
     * Starts a dharma charge through the real handler and checks the pose the entity exposes
     * before the server ticks it.
     */
    @GameTest(m_177043_ = "natalSwordV2Batch", templateNamespace = "teldavo_cultivation",
            m_177046_ = "sect_cleanup_empty", m_177047_ = 2L, m_177042_ = 60)
    public static void dharmaSpawnPublishesTheFrozenCloudPoseBeforeItsFirstTick(GameTestHelper helper)
            throws Exception {
        ServerLevel level = helper.m_177100_();
        floor(helper);
        ServerPlayer owner = player(helper, level, 39, "NatalV2SpawnPose");
        // The owner is bound with 8000, raised to MAHAYANA and filled to maximum qi before the
        // charge starts.
        CultivationData data = bind(owner, 8_000L);
        data.setRealm(Realm.MAHAYANA);
        data.setCurrentQi(data.getMaxQi());
        dharmaCaster(helper, owner);
        // The eye position is captured before the charge call, so the expected spawn uses the same
        // eye, yaw basis and aim point as the handler.
        net.minecraft.world.phys.Vec3 spawnEye = owner.m_146892_();
        NatalSwordChoreography.DharmaSpawn expectedSpawn =
                NatalSwordChoreography.dharmaAimedSpawn(
                        spawnEye,
                        owner.m_6080_(),
                        DharmaAim.resolve(owner).point());
        net.minecraft.world.phys.Vec3 expectedBase = expectedSpawn.matureTip();
        try {
            // beginDharmaCharge must return true, so the rest of the test inspects a sword it
            // actually published.
            helper.m_246336_(NatalSwordArtHandler.beginDharmaCharge(owner, data),
                    "spawn through the real player handler");
            NatalSwordEntity sword = NatalSwordBondService.activeStrike(owner);
            // Age 0 and the DHARMA_CHARGE phase show that no tick has run yet.
            helper.m_246336_(sword != null && sword.ageForGameTest() == 0
                            && sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_CHARGE,
                    "inspect the published entity before any server tick");
            // The direction is compared at 1e-6 and the base tip at 1e-8.
            helper.m_246336_(sword.chargeDirection().m_82554_(expectedSpawn.direction()) < 1.0E-6D
                            && sword.cloudBaseTip().m_82554_(expectedBase) < 1.0E-8D,
                    "spawn immediately freezes the original eye/yaw basis and the complete inclined direction");
            // The emerged point lies 24 blocks behind the base tip along the axis; both the
            // release tip and the position advanced by half the dharma length must land on it.
            net.minecraft.world.phys.Vec3 emerged =
                    expectedBase.m_82546_(sword.chargeDirection().m_82490_(24.0D));
            net.minecraft.world.phys.Vec3 matureCenter = sword.m_20182_().m_82549_(
                    sword.chargeDirection().m_82490_(
                            NatalSwordChoreography.dharmaLength(sword.renderScale()) * 0.5D));
            helper.m_246336_(sword.cloudTipForRelease().m_82554_(emerged) < 1.0E-8D
                            && matureCenter.m_82554_(emerged) < 1.0E-8D,
                    "tick zero already has the true cloud tip and matching rendered center, not the old back-anchor placeholder");
            // getDeclaredMethod finds the factory whatever its access, and setAccessible allows
            // the call; if the method is renamed, the lookup throws and the test fails through the
            // declared throws clause.
            Method factory = NatalSwordEntity.class.getDeclaredMethod("stagePacket");
            factory.setAccessible(true);
            NatalSwordStagePacket self = (NatalSwordStagePacket) factory.invoke(sword);
            FriendlyByteBuf encoded = new FriendlyByteBuf(Unpooled.buffer());
            try {
                NatalSwordStagePacket.encode(self, encoded);
                NatalSwordStagePacket decoded = NatalSwordStagePacket.decode(encoded);
                // The decoded anchor must equal the base tip, and its single point must equal the
                // unit spawn direction.
                helper.m_246336_(decoded.anchor().m_82554_(expectedBase) < 1.0E-8D
                                && decoded.points().size() == 1
                                && decoded.points().get(0).m_82554_(expectedSpawn.direction()) < 1.0E-6D,
                        "the actual tick-zero tracker packet round trip preserves a double-precision cloud anchor and the fixed unit axis");
            } finally {
                encoded.release();
            }
            // Normalising (1, -1, 0) gives about (0.707, -0.707, 0), an axis that differs from the
            // frozen spawn direction.
            net.minecraft.world.phys.Vec3 redirected = new net.minecraft.world.phys.Vec3(
                    1.0D, -1.0D, 0.0D).m_82541_();
            // The damage authority comes from dharmaScale with 0 and the owner's rank, the same
            // inputs passed to releaseDharma below.
            double damageAuthority = NatalSwordArtRules.dharmaScale(
                    0L, NatalSwordArtHandler.rankOf(owner));
            // The launch target is placed 20 blocks along the redirected axis from the emerged
            // tip.
            NatalSwordChoreography.DharmaLaunch spoofed =
                    NatalSwordChoreography.dharmaLaunchAlongAxis(
                            emerged,
                            redirected,
                            emerged.m_82549_(redirected.m_82490_(20.0D)),
                            damageAuthority);
            // The position is saved first so the check can show the rejected release did not move
            // the sword.
            net.minecraft.world.phys.Vec3 before = sword.m_20182_();
            // releaseDharma must return false while phase, the single stage point, position and
            // direction all stay unchanged, so a rejection leaves no partial update.
            helper.m_246336_(!sword.releaseDharma(spoofed, 0L, 200.0F)
                            && sword.serverPhase() == NatalSwordEntity.Phase.DHARMA_CHARGE
                            && sword.stagePoints().size() == 1
                            && sword.m_20182_().m_82554_(before) < 1.0E-8D
                            && sword.chargeDirection().m_82554_(expectedSpawn.direction()) < 1.0E-6D,
                    "a redirected launch is rejected without partially changing the live spawn pose or phase");
            pass(helper, "dharmaspawnpublishesthefrozencloudposebeforeitsfirsttick");
        } finally {
            // Cleanup runs in finally, so it happens even when a check throws.
            cleanup(level, owner);
        }
    }

}
