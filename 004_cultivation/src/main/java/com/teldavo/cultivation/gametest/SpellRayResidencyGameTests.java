/*
 * Game tests that drive the spell code's private helpers with a scripted fake caster and check
 * that aiming, shadow-step teleporting and blast placement stay inside already-loaded chunks. Each
 * test builds an island at a fixed far-off chunk row, finds the last resident chunk walking east,
 * and puts the eye eight blocks into that chunk, looking east toward the next chunk, which is
 * cold. The checks run in a set order: the air corridor first, then the spell call through
 * reflection, then a check that the neighbour chunk is still not loaded. One control test runs the
 * plain block clip to show that the neighbour really would load otherwise.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.ChargeableSpellHandler;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.util.ChunkResidency;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests checking that spell ray casts, aims and blasts never load chunks
 * that are not already resident. Each test builds its own far-away island and
 * aims east across its last resident chunk towards a cold neighbour.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SpellRayResidencyGameTests {
    /**
     * Structure template shared by all tests here; the tests build their fixtures at far-off chunk
     * coordinates rather than inside the template.
     */
    private static final String TEMPLATE = "sect_cleanup_empty";
    /**
     * One batch name for every test in this class.
     */
    private static final String BATCH = "spellRayResidencyBatch";
    /**
     * Chunk z row shared by all islands, so islands differ only in chunk x.
     */
    private static final int ISLAND_BAND_Z = -65140;
    /**
     * Chunk-x gap between islands: index 1 seeds chunk x -65040, index 2 seeds -65080, keeping
     * each island's loaded area apart from the others.
     */
    private static final int ISLAND_SPACING = 40;

    private SpellRayResidencyGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200, m_177047_ = 2L)
    public static void shadowStepNeverTeleportsIntoANonResidentChunk(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos aim = island(helper, level, 1);
        // The cold neighbour is one chunk east of the aim chunk, so its lowest block x marks the
        // first non-resident column on the eastward ray.
        ChunkPos cold = new ChunkPos(aim.f_45578_ + 1, aim.f_45579_);
        Vec3 eye = centerEye(level, aim);
        CastPlayer player = player(level, 1, eye, new Vec3(1.0, 0.0, 0.0));
        // Checks first that nothing solid blocks the ray before the boundary, so the ray has to
        // meet the residency edge rather than a block.
        assertAirCorridor(helper, level, eye, cold.m_45604_());
        // Goes through the spell dispatch with a power argument of 0; the fake player's teleport
        // override records where the spell moved it.
        SpellRayResidencyGameTests.cast(player, Spell.SHADOW_STEP);

        helper.m_246336_(player.teleportDestination != null,
                "SHADOW_STEP must still relocate the caster; a guard that never teleports is not a fix");
        Vec3 destination = player.teleportDestination;
        helper.m_246336_(ChunkResidency.isResident(level, BlockPos.m_274446_(destination)),
                "SHADOW_STEP landed in a non-resident chunk: " + destination);
        // With aim chunk -65040 the eye sits at x -1040632 and the boundary at -1040624, so a
        // valid destination lies strictly between those two values.
        helper.m_246336_(destination.f_82479_ < cold.m_45604_(),
                "SHADOW_STEP must stop before the first cold column; dest=" + destination
                        + " boundary=" + cold.m_45604_());
        helper.m_246336_(destination.f_82479_ > eye.f_82479_,
                "SHADOW_STEP must still make forward progress inside the resident prefix; dest=" + destination);
        // Runs after the cast, so it also catches a chunk that was loaded while the spell ran, not
        // only during aiming.
        assertCold(helper, level, cold, "SHADOW_STEP must not load the target chunk");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200, m_177047_ = 2L)
    public static void lightningBoltAimNeverLoadsTheChunkBehindTheBoundary(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos aim = island(helper, level, 2);
        ChunkPos cold = new ChunkPos(aim.f_45578_ + 1, aim.f_45579_);
        CastPlayer player = player(level, 2, centerEye(level, aim), new Vec3(1.0, 0.0, 0.0));
        // Checks the guarded ray for the spell's own range (30 blocks here) before the spell runs,
        // so a failure shows whether the aim step or the cast loaded the chunk.
        assertGuardedRayStopsInside(helper, level, player, cold, 30.0, "LIGHTNING_BOLT ray");
        SpellRayResidencyGameTests.cast(player, Spell.LIGHTNING_BOLT);
        assertCold(helper, level, cold, "LIGHTNING_BOLT must not load the aimed chunk");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200, m_177047_ = 2L)
    public static void earthSpikeAimNeverLoadsTheChunkBehindTheBoundary(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos aim = island(helper, level, 3);
        ChunkPos cold = new ChunkPos(aim.f_45578_ + 1, aim.f_45579_);
        CastPlayer player = player(level, 3, centerEye(level, aim), new Vec3(1.0, 0.0, 0.0));
        assertGuardedRayStopsInside(helper, level, player, cold, 20.0, "EARTH_SPIKE ray");
        SpellRayResidencyGameTests.cast(player, Spell.EARTH_SPIKE);
        assertCold(helper, level, cold, "EARTH_SPIKE must not load the aimed chunk");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 400, m_177047_ = 2L)
    public static void unguardedVanillaClipProvesTheColdFixtureWouldLoad(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos fog = island(helper, level, 4);
        ChunkPos cold = new ChunkPos(fog.f_45578_ + 1, fog.f_45579_);
        Vec3 eye = centerEye(level, fog);
        CastPlayer player = player(level, 4, eye, new Vec3(1.0, 0.0, 0.0));
        // The chunk must be cold before the clip, or the later residency check would prove
        // nothing.
        assertCold(helper, level, cold, "Old-code control fixture");
        // Thirty blocks east of an eye eight blocks from the boundary crosses the boundary by
        // twenty-two blocks, deep into the cold chunk.
        Vec3 unclamped = eye.m_82549_(player.m_20154_().m_82490_(30.0));
        // Calls the level's block clip directly with the unclamped end point, skipping the guarded
        // raycast.
        level.m_45547_(new ClipContext(eye, unclamped, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Passes only if the clip loaded the cold chunk, which shows the cold fixture is real.
        helper.m_246336_(ChunkResidency.isResident(level, cold.f_45578_, cold.f_45579_),
                "The unguarded vanilla clip must load " + cold
                        + " \u2014 otherwise the guarded assertions above are vacuous");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200, m_177047_ = 2L)
    public static void residentAimingAndShadowStepKeepTheirPreGuardBehaviour(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Vec3 eye = centerEye(level, seedChunk(helper));
        CastPlayer player = player(level, 5, eye, new Vec3(1.0, 0.0, 0.0));
        // Three blocks east of the eye in the seed chunk, which is resident, so the guard should
        // leave this hit alone.
        BlockPos solid = BlockPos.m_274446_(eye.m_82520_(3.0, 0.0, 0.0));
        helper.m_246336_(ChunkResidency.isResident(level, solid),
                "The regression fixture needs a resident obstacle column");
        BlockState original = level.m_8055_(solid);
        // The stone is placed with flag 2 and the old state is put back in finally, so a failed
        // assertion does not leave the block behind.
        try {
            level.m_7731_(solid, Blocks.f_50069_.m_49966_(), 2);
            BlockHitResult hit = SpellRayResidencyGameTests.raycastBlock(player, 30.0);
            helper.m_246336_(hit.m_6662_() == HitResult.Type.BLOCK,
                    "A resident stone collider must still be hit by the guarded ray");
            // An eastward ray hits the stone's west face, whose x is exactly the block's integer
            // x, so any clamping by the guard would move it.
            helper.m_246336_(Math.abs(hit.m_82450_().f_82479_ - solid.m_123341_()) < 1.0e-6,
                    "The guard must not move a resident hit location; got " + hit.m_82450_());
            SpellRayResidencyGameTests.cast(player, Spell.SHADOW_STEP);
            helper.m_246336_(player.teleportDestination != null, "SHADOW_STEP must relocate the caster");
            // Shadow step is expected to stop 0.6 blocks short of the hit point: a hit at x 10.0
            // gives a destination x of 9.4.
            double expectedX = hit.m_82450_().f_82479_ - 0.6;
            helper.m_246336_(Math.abs(player.teleportDestination.f_82479_ - expectedX) < 1.0e-6,
                    "SHADOW_STEP inside a resident chunk must keep its half-block backoff; got "
                            + player.teleportDestination + " expected x=" + expectedX);
        } finally {
            level.m_7731_(solid, original, 2);
        }

        // Turning the ray straight down keeps it inside one column, so a hit, if any, must be in
        // the resident chunk.
        player.direction = new Vec3(0.0, -1.0, 0.0);
        BlockHitResult down = SpellRayResidencyGameTests.raycastBlock(player, 20.0);
        // A miss is allowed; a block hit must lie in a resident chunk.
        helper.m_246336_(down.m_6662_() == HitResult.Type.MISS || ChunkResidency.isResident(level, down.m_82425_()),
                "A vertical ray inside one resident column must never be clamped away");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200, m_177047_ = 2L)
    public static void starFallAimIsPulledBackToTheResidencyBoundary(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos aim = island(helper, level, 7);
        ChunkPos cold = new ChunkPos(aim.f_45578_ + 1, aim.f_45579_);
        Vec3 eye = centerEye(level, aim);
        CastPlayer player = player(level, 7, eye, new Vec3(1.0, 0.0, 0.0));
        assertAirCorridor(helper, level, eye, cold.m_45604_());
        // A thousand blocks east is far past the boundary, so the helper has to pull the end point
        // back.
        Vec3 raw = eye.m_82520_(1000.0, 0.0, 0.0);
        Vec3 pulled = SpellRayResidencyGameTests.residentAimEnd(player, eye, raw);
        helper.m_246336_(pulled.f_82479_ < cold.m_45604_() && pulled.f_82479_ > eye.f_82479_,
                "STAR_FALL's 1000-block aim must be pulled back inside the resident prefix; clamped="
                        + pulled + " boundary=" + cold.m_45604_());
        // The first check already makes this gap positive; this one requires it to be under 0.01,
        // so the pull-back stops at the boundary and not well short of it.
        double inset = cold.m_45604_() - pulled.f_82479_;
        helper.m_246336_(inset < 0.01,
                "The pulled-back target must sit just inside the boundary, not short of it; gap=" + inset);
        SpellRayResidencyGameTests.cast(player, Spell.STAR_FALL);
        assertCold(helper, level, cold, "STAR_FALL must not load the aimed chunk");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200, m_177047_ = 2L)
    public static void earthSpikeSkipsTheBlastWhenItsRadiusWouldCrossAColdChunk(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos aim = island(helper, level, 8);
        ChunkPos cold = new ChunkPos(aim.f_45578_ + 1, aim.f_45579_);
        Vec3 eye = centerEye(level, aim);
        CastPlayer player = player(level, 8, eye, new Vec3(1.0, 0.0, 0.0));
        // Two blocks west of the boundary, so the obstacle sits in the last resident chunk and its
        // west face is two blocks from cold ground.
        BlockPos solid = new BlockPos(cold.m_45604_() - 2, (int) eye.f_82480_, (int) eye.f_82481_);
        helper.m_246336_(ChunkResidency.isResident(level, solid),
                "The boundary obstacle must sit in the last resident chunk");
        BlockState original = level.m_8055_(solid);
        try {
            level.m_7731_(solid, Blocks.f_50069_.m_49966_(), 2);
            BlockHitResult hit = SpellRayResidencyGameTests.raycastBlock(player, 20.0);
            helper.m_246336_(hit.m_6662_() == HitResult.Type.BLOCK,
                    "The boundary obstacle must be hit by the guarded ray");
            Vec3 center = hit.m_82450_();
            // A half-block area around the hit must be resident, so the refusal below can only
            // come from the wider blast radius.
            helper.m_246336_(ChunkResidency.areaColumnsResident(level, center, 0.5),
                    "The hit column itself must be resident \u2014 otherwise this proves nothing");
            // With the centre about two blocks from the boundary, a blast with power 2 crosses
            // into the cold chunk and must be refused.
            helper.m_246336_(!SpellRayResidencyGameTests.blastAreaIsResident(level, center, 2),
                    "A blast whose radius crosses " + cold + " must be refused; center=" + center);
            SpellRayResidencyGameTests.cast(player, Spell.EARTH_SPIKE);
            assertCold(helper, level, cold, "EARTH_SPIKE blast must not load the cold neighbour");
        } finally {
            level.m_7731_(solid, original, 2);
        }
        // Runs after the stone is restored: power 4 around the seed chunk's centre eye must be
        // accepted, so the gate does not refuse every blast.
        helper.m_246336_(SpellRayResidencyGameTests.blastAreaIsResident(level, centerEye(level, seedChunk(helper)), 4),
                "A fully resident neighbourhood must still allow the maximum-power blast");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH, m_177042_ = 200, m_177047_ = 2L)
    public static void buddhaFireLotusNinetySixBlockAimNeverLoadsAColdChunk(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        ChunkPos aim = island(helper, level, 9);
        ChunkPos cold = new ChunkPos(aim.f_45578_ + 1, aim.f_45579_);
        Vec3 eye = centerEye(level, aim);
        CastPlayer player = player(level, 9, eye, new Vec3(1.0, 0.0, 0.0));
        assertAirCorridor(helper, level, eye, cold.m_45604_());
        // The spell's lock range; the corridor is clear for its full length, so any shortened
        // distance would come from the residency clamp.
        double range = 96.0;
        // With no block in the way, the distance must equal the full 96 to within 1e-9, even
        // though the ray's end lies far past the boundary.
        double clampedMiss = SpellRayResidencyGameTests.blockDistance(player, eye,
                eye.m_82520_(range, 0.0, 0.0), range);
        helper.m_246336_(Math.abs(clampedMiss - range) < 1.0e-9,
                "A clamped miss over a clear corridor must keep the full lock range; got " + clampedMiss);
        assertCold(helper, level, cold, "The 96-block lock ray must not load the cold column");
        helper.m_177412_();
    }

    private static void assertGuardedRayStopsInside(GameTestHelper helper, ServerLevel level,
                                                    CastPlayer player, ChunkPos cold, double range,
                                                    String label) {
        // Uses the player's eye position, which the test already set through the cast player's eye
        // setup.
        assertAirCorridor(helper, level, player.m_146892_(), cold.m_45604_());
        BlockHitResult hit = SpellRayResidencyGameTests.raycastBlock(player, range);
        Vec3 target = hit.m_82450_();
        // A positive gap under 0.01 means the ray ends just before the first cold column: with
        // boundary -1040624, the hit x must fall between -1040624.01 and -1040624.
        double inset = cold.m_45604_() - target.f_82479_;
        helper.m_246336_(inset > 0.0 && inset < 0.01,
                label + " must stop just inside the resident boundary; gap=" + inset);
        assertCold(helper, level, cold, label + " must not load the first cold column");
    }

    private static ChunkPos seedChunk(GameTestHelper helper) {
        // Template-relative position (4, 2, 4) turned into world coordinates; its chunk is the
        // resident reference chunk the tests use.
        return new ChunkPos(helper.m_177449_(new BlockPos(4, 2, 4)));
    }

    private static ChunkPos island(GameTestHelper helper, ServerLevel level, int index) {
        // Each test gets its own island far from the template and from the other islands.
        ChunkPos seed = new ChunkPos(-65_000 - index * ISLAND_SPACING, ISLAND_BAND_Z);
        // This call loads the seed chunk, so the island always has at least one resident chunk to
        // walk from.
        level.m_6325_(seed.f_45578_, seed.f_45579_);
        helper.m_246336_(ChunkResidency.isResident(level, seed.f_45578_, seed.f_45579_),
                "Fixture island must be resident: " + seed);
        // Walk east to the first cold chunk; the chunk before it is the last resident one.
        for (int x = 1; x < 10; x++) {
            // If chunk seed+1 is already cold, the seed itself is returned as the aim chunk.
            if (!ChunkResidency.isResident(level, seed.f_45578_ + x, seed.f_45579_)) {
                return new ChunkPos(seed.f_45578_ + x - 1, seed.f_45579_);
            }
        }
        // Reached only if nine chunks east of the seed are all resident, which leaves no cold edge
        // for the tests.
        throw new IllegalStateException("Fixture island " + seed + " has no cold east edge nearby");
    }

    private static Vec3 centerEye(ServerLevel level, ChunkPos chunk) {
        // Eight blocks into the chunk on x and z, and eight below the level's m_151558_ value, so
        // the eye is always eight blocks west of the next chunk.
        return new Vec3(chunk.m_45604_() + 8.0, level.m_151558_() - 8.0,
                chunk.m_45605_() + 8.0);
    }

    private static void assertAirCorridor(GameTestHelper helper, ServerLevel level, Vec3 eye,
                                          int boundaryX) {
        BlockPos from = BlockPos.m_274446_(eye);
        // Checks only the blocks at the eye's own y and z, from the eye's block up to the column
        // before the boundary; nothing outside that line is checked.
        for (int x = from.m_123341_(); x < boundaryX; x++) {
            helper.m_246336_(level.m_8055_(new BlockPos(x, (int) eye.f_82480_, (int) eye.f_82481_)).m_60795_(),
                    "Fixture sky corridor must be clear before the residency boundary");
        }
    }

    private static void assertCold(GameTestHelper helper, ServerLevel level, ChunkPos chunk,
                                   String message) {
        // Counts the chunk as cold when the chunk source lookup returns null.
        helper.m_246336_(level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) == null,
                message + ": unexpectedly resident " + chunk);
    }

    private static CastPlayer player(ServerLevel level, int index, Vec3 eye, Vec3 direction) {
        // Each index gives a distinct UUID and name, so the casters in different tests are
        // separate players.
        CastPlayer player = new CastPlayer(level, new GameProfile(
                new UUID(0L, 354552064L + index), "H1Cast" + index));
        player.eye(eye);
        player.direction = direction;
        return player;
    }

    /**
     * Calls the private dispatch method through reflection; an InvocationTargetException is
     * unwrapped so the spell's own exception is the reported cause.
     */
    private static void cast(CastPlayer player, Spell spell) {
        try {
            Method method = CastSpellPacket.class.getDeclaredMethod(
                    "executeActiveSpell", ServerPlayer.class, Spell.class, int.class);
            method.setAccessible(true);
            method.invoke(null, player, spell, 0);
        } catch (ReflectiveOperationException failure) {
            Throwable cause = failure instanceof InvocationTargetException invoked
                    ? invoked.getCause() : failure;
            throw new IllegalStateException("Failed production spell dispatch " + spell, cause);
        }
    }

    /**
     * Calls the private raycast directly, so a test can check the hit before or without casting.
     */
    private static BlockHitResult raycastBlock(Player player, double range) {
        try {
            Method method = CastSpellPacket.class.getDeclaredMethod(
                    "raycastBlock", Player.class, double.class);
            method.setAccessible(true);
            return (BlockHitResult) method.invoke(null, player, range);
        } catch (ReflectiveOperationException failure) {
            Throwable cause = failure instanceof InvocationTargetException invoked
                    ? invoked.getCause() : failure;
            throw new IllegalStateException("Failed production raycastBlock entry", cause);
        }
    }

    /**
     * Returns the clamped aim end point for a ray from eye to the unclamped point.
     */
    private static Vec3 residentAimEnd(Player player, Vec3 eye, Vec3 unclamped) {
        try {
            Method method = CastSpellPacket.class.getDeclaredMethod(
                    "residentAimEnd", Player.class, Vec3.class, Vec3.class);
            method.setAccessible(true);
            return (Vec3) method.invoke(null, player, eye, unclamped);
        } catch (ReflectiveOperationException failure) {
            Throwable cause = failure instanceof InvocationTargetException invoked
                    ? invoked.getCause() : failure;
            throw new IllegalStateException("Failed production residentAimEnd entry", cause);
        }
    }

    /**
     * Returns whether the blast area for this centre and power lies in resident chunks; the tests
     * expect false when it would cross a cold chunk.
     */
    private static boolean blastAreaIsResident(ServerLevel level, Vec3 center, int power) {
        try {
            Method method = CastSpellPacket.class.getDeclaredMethod(
                    "blastAreaIsResident", ServerLevel.class, Vec3.class, int.class);
            method.setAccessible(true);
            return (boolean) method.invoke(null, level, center, power);
        } catch (ReflectiveOperationException failure) {
            Throwable cause = failure instanceof InvocationTargetException invoked
                    ? invoked.getCause() : failure;
            throw new IllegalStateException("Failed production blast residency gate", cause);
        }
    }

    /**
     * Calls a private method of the charge handler; the test expects the full maxDist when the ray
     * is clear.
     */
    private static double blockDistance(ServerPlayer player, Vec3 eye, Vec3 unclamped, double maxDist) {
        try {
            Method method = ChargeableSpellHandler.class.getDeclaredMethod(
                    "blockDistance", ServerPlayer.class, Vec3.class, Vec3.class, double.class);
            method.setAccessible(true);
            return (double) method.invoke(null, player, eye, unclamped, maxDist);
        } catch (ReflectiveOperationException failure) {
            Throwable cause = failure instanceof InvocationTargetException invoked
                    ? invoked.getCause() : failure;
            throw new IllegalStateException("Failed production blockDistance entry", cause);
        }
    }

    /**
     * Fake player whose look vector and teleports are set by the test, so spell aiming can be
     * scripted and teleports recorded.
     */
    private static final class CastPlayer extends FakePlayer {
        /**
         * Look vector returned by the override below; tests can change it between raycasts.
         */
        private Vec3 direction = new Vec3(1.0, 0.0, 0.0);
        /**
         * Last position passed to the teleport override, or null if there has been none since the
         * last eye() call.
         */
        private Vec3 teleportDestination;

        private CastPlayer(ServerLevel level, GameProfile profile) {
            super(level, profile);
        }

        private void eye(Vec3 eye) {
            // Subtracts the eye height from y so that the eye, not the feet, lands at the given
            // point.
            m_6034_(eye.f_82479_, eye.f_82480_ - this.m_20192_(), eye.f_82481_);
            // Resetting here keeps a destination from an earlier setup from passing a later
            // assertion.
            this.teleportDestination = null;
        }

        /**
         * Returns the scripted direction instead of one derived from rotation; the control test
         * uses it as the look vector.
         */
        @Override
        public Vec3 m_20154_() {
            return this.direction;
        }

        @Override
        public void m_6021_(double x, double y, double z) {
            // Records the destination before moving, so the tests can check where the spell sent
            // the caster.
            this.teleportDestination = new Vec3(x, y, z);
            // Keeps the current yaw and pitch, so only the position changes.
            this.m_7678_(x, y, z, this.m_146908_(), this.m_146909_());
        }
    }
}
