/*
 * Game tests that drive three crosshair aim entry points through a fake player and check that
 * their rays stop short of chunks that are not resident. Each test sets up an AimPlayer, setting
 * its eye point, look direction and dimension-change flag directly. It then calls aim for every
 * AimEntry by reflection and compares the returned target against the eye, a chunk boundary or a
 * known block hit. Fixtures come from eastFrontier, which walks east from a resident chunk to the
 * last one before a cold chunk. assertCold checks before and after each call that the level's
 * chunk lookup still returns null for the cold chunk.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.event.ChargeableSpellHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.util.ChunkResidency;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Real-world proof that crosshair aiming cannot cross into an unsimulated chunk. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CrosshairResidencyGameTests {
    /**
     * Shared by every test's annotation, so all five tests run in one batch on the same template.
     */
    private static final String BATCH = "crosshairResidencyBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * Passed as the range argument to the INSTANT entry and used as the expected sky distance, so
     * a no-hit vertical ray must end exactly this far above the eye.
     */
    private static final double RANGE = 1000.0D;

    /**
     * Holds only static tests and helpers.
     */
    private CrosshairResidencyGameTests() {
    }

    /** A chunk that is already cold must fail before an eye-only ray samples it. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void coldCrosshairOriginNeverLoadsItsChunk(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // A far-off chunk in the negative quadrant. It differs from the other tests' cold chunks,
        // so each test checks its own untouched column.
        ChunkPos cold = new ChunkPos(-64_700, -64_900);
        AimPlayer player = player(level, 1, centerEye(level, cold), new Vec3(1.0D, 0.0D, 0.0D));

        // Precondition check: if the fixture chunk were already resident, the loop below would
        // prove nothing.
        assertCold(helper, level, cold, "Origin fixture");
        for (AimEntry entry : AimEntry.values()) {
            Vec3 target = aim(entry, player);
            // Exact equality, not a tolerance: the entry point must hand back the eye itself
            // rather than a short traced target.
            helper.m_246336_(target.equals(player.m_146892_()),
                    entry + ": an unavailable origin must return its eye without tracing");
            assertCold(helper, level, cold, entry + " must not load the origin");
        }
        helper.m_177412_();
    }

    /** The first cold boundary is reached but never sampled. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void crosshairStopsAtFirstColdChunkAndDoesNotReadBeyondIt(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // Seed is the chunk holding the template's (4,2,4) position as mapped by the helper, which
        // eastFrontier requires to be resident.
        ChunkPos seed = new ChunkPos(helper.m_177449_(new BlockPos(4, 2, 4)));
        ChunkPos last = eastFrontier(helper, level, seed);
        ChunkPos cold = new ChunkPos(last.f_45578_ + 1, last.f_45579_);
        AimPlayer player = player(level, 2, centerEye(level, last), new Vec3(1.0D, 0.0D, 0.0D));
        // Without a clear corridor a block could stop the ray early, and the gap check below would
        // pass for the wrong reason.
        assertAirCorridor(helper, level, player.m_146892_(), cold.m_45604_());

        for (AimEntry entry : AimEntry.values()) {
            Vec3 target = aim(entry, player);
            // Example: if the boundary x is 1600 and the target x is 1599.995, gap is 0.005 and
            // passes. A target at 1600 gives gap 0 and fails, because reaching the boundary counts
            // as sampling the cold column.
            double gap = cold.m_45604_() - target.f_82479_;
            helper.m_246336_(gap > 0.0D && gap < 0.01D,
                    entry + ": no-hit target must stop just inside the resident boundary; gap=" + gap);
            assertCold(helper, level, cold, entry + " must not load the first cold ray column");
        }
        helper.m_177412_();
    }

    /**
     * Dimension changes cannot trust an old-world ray or a cached chunk.  Both before and after the
     * level swap a changing player produces a zero-length ray, and the first ray after the transition
     * checks the new world's residency.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void changingDimensionNeverUsesAnOldWorldRayOrCachedResidency(GameTestHelper helper) {
        ServerLevel origin = helper.m_177100_();
        // The inner world is looked up on the server; the next check fails the test if it is
        // missing or is the same level.
        ServerLevel destination = origin.m_7654_().m_129880_(ModDimensions.INNER_WORLD);
        helper.m_246336_(destination != null && destination != origin,
                "Dimension-transition fixture needs the registered inner world");

        ChunkPos source = new ChunkPos(helper.m_177449_(new BlockPos(4, 2, 4)));
        Vec3 eye = centerEye(origin, source);
        // Aiming straight up from a resident chunk, so with the flag cleared this player would get
        // the full RANGE target, which the message below rules out.
        AimPlayer player = player(origin, 3, eye, new Vec3(0.0D, 1.0D, 0.0D));
        player.changingDimension = true;
        for (AimEntry entry : AimEntry.values()) {
            helper.m_246336_(aim(entry, player).equals(eye),
                    entry + ": transition before level swap must not produce a stale 1000-block target");
        }

        ChunkPos cold = new ChunkPos(-64_760, -64_900);
        // The flag stays set across the level change, so this pass covers the period after the
        // swap but before the transition ends.
        player.m_284127_(destination);
        // The eye is moved only after the level change, so it is read against the destination's
        // residency, not the origin's.
        player.eye(centerEye(destination, cold));
        assertCold(helper, destination, cold, "Transition destination fixture");
        for (AimEntry entry : AimEntry.values()) {
            helper.m_246336_(aim(entry, player).equals(player.m_146892_()),
                    entry + ": transition after level swap must remain a zero-length ray");
            assertCold(helper, destination, cold, entry + " must not load during dimension change");
        }

        // Once the transition ends, the eye sits in a cold chunk of the new world, so the ray stays at the eye.
        player.changingDimension = false;
        for (AimEntry entry : AimEntry.values()) {
            helper.m_246336_(aim(entry, player).equals(player.m_146892_()),
                    entry + ": first post-transition ray must peek the new world's cold origin");
            assertCold(helper, destination, cold, entry + " must not reuse the old world's residency");
        }
        helper.m_177412_();
    }

    /**
     * A diagonal ray from a negative-coordinate corner must stop before either cold side, and an eye
     * just inside a cold boundary, aiming away from it, must not load the column behind it.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void negativeCornerAndBoundaryOriginCannotReadColdSideColumns(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos seed = new ChunkPos(-64_820, -64_900);
        // Called on the seed coordinates before eastFrontier, whose first step requires the seed
        // to be resident.
        level.m_6325_(seed.f_45578_, seed.f_45579_);
        ChunkPos last = eastFrontier(helper, level, seed);
        ChunkPos cold = new ChunkPos(last.f_45578_ + 1, last.f_45579_);
        Vec3 center = centerEye(level, last);
        // Checks the diagonal from the chunk centre, one block per axis per step, for eight steps,
        // so a stop before the corner comes from residency and not from a block.
        for (int offset = 0; offset < 8; offset++) {
            helper.m_246336_(level.m_8055_(BlockPos.m_274446_(center.m_82520_(offset, 0.0D, offset))).m_60795_(),
                    "The negative-coordinate corner fixture must have a clear resident sky corridor");
        }

        // Normalised so the east and south components are equal and the ray heads for the chunk's
        // corner, touching both the cold side to the east and the side across the z boundary.
        AimPlayer player = player(level, 4, center, new Vec3(1.0D, 0.0D, 1.0D).m_82541_());
        for (AimEntry entry : AimEntry.values()) {
            Vec3 target = aim(entry, player);
            // From the centre to the corner is 8 blocks on each axis, giving 8² + 8² = 128. The
            // 129 bound admits the corner and little more.
            helper.m_246336_(target.f_82479_ < cold.m_45604_()
                    && target.m_82557_(center) < 129.0D,
                    entry + ": a negative-coordinate corner must stop before either cold side");
            assertCold(helper, level, cold, entry + " must not load a corner side column");
        }

        // An eye 1e-5 inside the cold boundary aiming west; vanilla extends the ray slightly behind the eye.
        player.direction = new Vec3(-1.0D, 0.0D, 0.0D);
        // The eye stays in the resident chunk but sits 1e-5 from the cold one. The expected
        // zero-length result shows the extended endpoint must be tested before any clip.
        player.eye(new Vec3(cold.m_45604_() - 1.0E-5D, center.f_82480_, center.f_82481_));
        for (AimEntry entry : AimEntry.values()) {
            helper.m_246336_(aim(entry, player).equals(player.m_146892_()),
                    entry + ": vanilla's backward endpoint extension must be checked before clip");
            assertCold(helper, level, cold, entry + " must not load behind a boundary origin");
        }
        helper.m_177412_();
    }

    /**
     * Residency does not restrict valid visibility.  A resident collider reports its normal hit, and
     * sky aiming inside a resident column retains the original 1000-block target distance.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE,
            m_177043_ = BATCH, m_177047_ = 2L, m_177042_ = 100)
    public static void residentColliderAndThousandBlockSkyAimRemainUnchanged(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos chunk = new ChunkPos(helper.m_177449_(new BlockPos(4, 2, 4)));
        Vec3 eye = centerEye(level, chunk);
        AimPlayer player = player(level, 5, eye, new Vec3(1.0D, 0.0D, 0.0D));

        // Three blocks east of the eye, inside the same resident chunk as the eye.
        BlockPos obstacle = BlockPos.m_274446_(eye.m_82520_(3.0D, 0.0D, 0.0D));
        // Saved so the finally block can put the template back even if an assertion throws
        // mid-loop.
        BlockState original = level.m_8055_(obstacle);
        try {
            level.m_7731_(obstacle, Blocks.f_50069_.m_49966_(), 2);
            for (AimEntry entry : AimEntry.values()) {
                Vec3 target = aim(entry, player);
                // The ray comes from the west, so it should hit the stone's west face. Example:
                // eye x 24.0, obstacle at block x 27, expected hit x 27.0.
                helper.m_246336_(Math.abs(target.f_82479_ - obstacle.m_123341_()) < 1.0E-6D,
                        entry + ": a resident stone collider must retain its exact hit location");
            }
        } finally {
            // Same flag value as the placement, so restoring mirrors how the stone was set.
            level.m_7731_(obstacle, original, 2);
        }

        player.direction = new Vec3(0.0D, 1.0D, 0.0D);
        for (AimEntry entry : AimEntry.values()) {
            // Exact equality with eye plus RANGE on y shows residency checks leave a fully
            // resident sky ray at its normal length.
            helper.m_246336_(aim(entry, player).equals(eye.m_82520_(0.0D, RANGE, 0.0D)),
                    entry + ": sky aiming in a resident column must retain the original 1000-block range");
        }
        helper.m_177412_();
    }

    /**
     * Returns the last resident chunk east of seed on the same z row. Example: if offsets 1 and 2
     * are resident and offset 3 is not, it returns seed x + 2. Its east neighbour is then the
     * first cold chunk.
     */
    private static ChunkPos eastFrontier(GameTestHelper helper, ServerLevel level, ChunkPos seed) {
        helper.m_246336_(ChunkResidency.isResident(level, seed.f_45578_, seed.f_45579_),
                "Frontier seed must be resident");
        for (int offset = 1; offset <= 64; offset++) {
            if (!ChunkResidency.isResident(level, seed.f_45578_ + offset, seed.f_45579_)) {
                return new ChunkPos(seed.f_45578_ + offset - 1, seed.f_45579_);
            }
        }
        // Reached only when all 64 chunks east of the seed are resident.
        throw new IllegalStateException("Fixture needs a resident-to-cold edge within 64 chunks");
    }

    private static Vec3 centerEye(ServerLevel level, ChunkPos chunk) {
        // Centres the eye horizontally in the chunk and places it 8 below m_151558_(). Example: if
        // m_45604_() is 16, x is 24.0.
        return new Vec3(chunk.m_45604_() + 8.0D, level.m_151558_() - 8.0D, chunk.m_45605_() + 8.0D);
    }

    private static void assertAirCorridor(GameTestHelper helper, ServerLevel level, Vec3 eye, int boundaryX) {
        // Walks from the eye's block x up to, but not including, boundaryX. Y and z are truncated
        // with int casts rather than floored.
        for (int x = BlockPos.m_274446_(eye).m_123341_(); x < boundaryX; x++) {
            helper.m_246336_(level.m_8055_(new BlockPos(x, (int) eye.f_82480_, (int) eye.f_82481_)).m_60795_(),
                    "Fixture sky corridor must be clear before the residency boundary");
        }
    }

    private static void assertCold(GameTestHelper helper, ServerLevel level, ChunkPos chunk, String label) {
        // Per the label, a null lookup counts as cold; any non-null result fails the test.
        helper.m_246336_(level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null,
                label + ": unexpectedly resident " + chunk);
    }

    private static AimPlayer player(ServerLevel level, int number, Vec3 eye, Vec3 direction) {
        // Each test passes a different number (1–5), giving its player a distinct UUID and name.
        AimPlayer player = new AimPlayer(level, new GameProfile(new UUID(0L, 0x1514_0800L + number),
                "H8Aim" + number));
        player.eye(eye);
        player.direction = direction;
        return player;
    }

    private static Vec3 aim(AimEntry entry, AimPlayer player) {
        try {
            // Exhaustive switch over AimEntry, so adding a constant without a case here fails to
            // compile.
            Method method = switch (entry) {
                case CHARGING -> ChargeableSpellHandler.class
                        .getDeclaredMethod("raycastCrosshairTarget", ServerPlayer.class);
                case INSTANT -> CastSpellPacket.class
                        .getDeclaredMethod("raycastCrosshairTarget", Player.class, double.class);
                case IMMORTAL -> SwordProjectileEntity.class
                        .getDeclaredMethod("computeImmortalAim", LivingEntity.class);
            };
            method.setAccessible(true);
            // Invoked with a null receiver, so all three targets are static methods. Only INSTANT
            // takes the extra range argument.
            return (Vec3) (entry == AimEntry.INSTANT
                    ? method.invoke(null, player, RANGE)
                    : method.invoke(null, player));
        } catch (ReflectiveOperationException failure) {
            // Unwraps the target's own exception, so a failure inside the aim code is reported as
            // the cause rather than as a reflection wrapper.
            Throwable cause = failure instanceof InvocationTargetException invoked
                    ? invoked.getCause() : failure;
            throw new IllegalStateException("Failed production aim entry " + entry, cause);
        }
    }

    /**
     * Test loops use values(), so every test runs all three entry points in declaration order.
     */
    private enum AimEntry {
        CHARGING,
        IMMORTAL,
        INSTANT
    }

    private static final class AimPlayer extends FakePlayer {
        /**
         * Read back through the m_20154_ override. Tests reassign it between passes to change
         * where the ray points.
         */
        private Vec3 direction = new Vec3(1.0D, 0.0D, 0.0D);
        /**
         * Returned by the m_8958_ override; only the dimension test sets it.
         */
        private boolean changingDimension;

        private AimPlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        private void eye(Vec3 eye) {
            // Lowers y by m_20192_() before positioning. The dimension test compares aim results
            // against the passed eye directly, so this offset has to put the eye exactly on that
            // point.
            m_6034_(eye.f_82479_, eye.f_82480_ - m_20192_(), eye.f_82481_);
        }

        @Override
        public Vec3 m_20154_() {
            return direction;
        }

        @Override
        public boolean m_8958_() {
            return changingDimension;
        }
    }
}
