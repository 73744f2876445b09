/*
 * Checks that the guard fixture cleanup from ShuangyaXuelangGuardAuditGameTests removes every
 * owned body, whether the test exits normally or by a thrown failure. Both tests run
 * verifyGuardCleanup. It registers one tagged but unowned player, one owned pig far to the west
 * and 579 owned players, then runs cleanup in a finally block. assertRetired then requires every
 * owned body gone and every other player kept, and a second cleanup must change nothing.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Failure-path cleanup proof for the 579-player guard fixture class. */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ShuangyaXuelangFixtureIsolationGameTests {
    private static final String BATCH = "shuangyaFixtureIsolationBatch";
    /**
     * Also given to the unrelated player, so the test passes only if cleanup spares a player that
     * carries this tag but was never passed to markFixture.
     */
    private static final String TAG = "teldavo_gametest:shuangya_xuelang_fixture";
    /**
     * spawnOwnedPlayers puts 576 of these at x+8 and three near x-24.
     */
    private static final int REGISTERED_PLAYER_COUNT = 579;

    private ShuangyaXuelangFixtureIsolationGameTests() {
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 100)
    public static void guardCleanupUnregistersAllRolesAndOutOfCellBodies(GameTestHelper helper) {
        verifyGuardCleanup(helper, false);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty",
            m_177043_ = BATCH, m_177042_ = 100)
    public static void guardCleanupAfterFailurePreservesUnrelatedPlayer(GameTestHelper helper) {
        verifyGuardCleanup(helper, true);
    }

    private static void verifyGuardCleanup(GameTestHelper helper, boolean failBeforeCleanup) {
        ServerLevel level = helper.m_177100_();
        // Snapshot taken before any fixture joins, so the last check can require every player
        // already present to survive cleanup.
        List<ServerPlayer> playersBefore = List.copyOf(level.m_6907_());
        List<ServerPlayer> owned = new ArrayList<>();
        // Placed at x+8 with most owned players and tagged like them, so only ownership separates
        // it from them.
        FakePlayer unrelated = player(level, "GuardUnrelated");
        unrelated.m_20049_(TAG);
        BlockPos origin = helper.m_177449_(new BlockPos(0, 2, 0));
        unrelated.m_6034_(origin.m_123341_() + 8, origin.m_123342_(), origin.m_123343_() + 6);
        // Left null until created so the outer finally block skips the discard if creation fails.
        Pig outside = null;
        try {
            level.m_8834_(unrelated);
            outside = EntityType.f_20510_.m_20615_(level);
            helper.m_246336_(outside != null, "The out-of-cell body must be creatable");
            outside.m_21557_(true);
            outside.m_6034_(origin.m_123341_() - 26, origin.m_123342_(), origin.m_123343_() + 6);
            GameTestEntityIsolationHooks.markFixture(helper, outside, TAG);
            helper.m_246336_(level.m_7967_(outside), "The out-of-cell body must enter the level");

            spawnOwnedPlayers(helper, origin, owned);
            // Registration is confirmed first, so a later absence shows cleanup removed the
            // players rather than that they never joined.
            helper.m_246336_(owned.stream().allMatch(level.m_6907_()::contains),
                    "Every one of the 579 player probes must actually be registered before cleanup");

            boolean caught = false;
            // The inner finally runs cleanup on both exits. With failBeforeCleanup true, the throw
            // passes through cleanup and is caught below, so caught becomes true. With it false,
            // caught stays false, and the check compares the two flags.
            try {
                try {
                    if (failBeforeCleanup) {
                        throw new ExpectedFixtureFailure();
                    }
                } finally {
                    ShuangyaXuelangGuardAuditGameTests.cleanup(helper);
                }
            } catch (ExpectedFixtureFailure expected) {
                caught = true;
            }
            helper.m_246336_(caught == failBeforeCleanup,
                    "Both normal and thrown-assertion exits must run the same production fixture cleanup");

            assertRetired(helper, owned, outside, unrelated, playersBefore);
            // Repeating the cleanup must be idempotent.
            ShuangyaXuelangGuardAuditGameTests.cleanup(helper);
            helper.m_246336_(level.m_6907_().contains(unrelated),
                    "Repeated cleanup must remain idempotent and preserve the unrelated player");
            helper.m_177412_();
        } finally {
            for (ServerPlayer player : owned) {
                if (level.m_6907_().contains(player)) {
                    level.m_143261_(player, Entity.RemovalReason.DISCARDED);
                }
            }
            level.m_143261_(unrelated, Entity.RemovalReason.DISCARDED);
            if (outside != null) {
                outside.m_146870_();
            }
        }
    }

    private static void spawnOwnedPlayers(GameTestHelper helper, BlockPos origin, List<ServerPlayer> owned) {
        for (int index = 0; index < REGISTERED_PLAYER_COUNT; index++) {
            FakePlayer player = player(helper.m_177100_(), "GuardProof" + index);
            // Added to the list before registering, so the caller's finally block can remove it
            // even if a later step throws.
            owned.add(player);
            // Indexes 0-575 go to x+8, 576 and 577 go to x-24, and 578 goes to x-24.5.
            double x = index < 576 ? 8.0
                    : index < 578 ? -24.0 : -24.5;
            player.m_6034_(origin.m_123341_() + x, origin.m_123342_(), origin.m_123343_() + 6);
            GameTestEntityIsolationHooks.markFixture(helper, player, TAG);
            helper.m_177100_().m_8834_(player);
        }
    }

    private static void assertRetired(GameTestHelper helper, List<ServerPlayer> owned, Pig outside,
            FakePlayer unrelated, List<ServerPlayer> playersBefore) {
        ServerLevel level = helper.m_177100_();
        helper.m_246336_(owned.stream().noneMatch(level.m_6907_()::contains)
                        && owned.stream().allMatch(Entity::m_213877_)
                        && owned.stream().allMatch(player -> level.m_8791_(player.m_20148_()) == null),
                "Guard cleanup must unregister all 579 players, including the three outside the purge cell");
        helper.m_246336_(outside.m_213877_(), "An exactly owned body at x=-26 must not survive spatial cleanup");
        helper.m_246336_(level.m_6907_().contains(unrelated) && !unrelated.m_213877_()
                        && level.m_6907_().containsAll(playersBefore),
                "Exact-owner cleanup must preserve unrelated registered players even with the same batch tag");
    }

    private static FakePlayer player(ServerLevel level, String name) {
        // A random UUID per profile means the UUID lookup in assertRetired finds only this player.
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        player.m_21153_(player.m_21233_());
        return player;
    }

    /**
     * A private type, so the catch in verifyGuardCleanup takes only this deliberate throw and lets
     * any exception from cleanup fail the test.
     */
    private static final class ExpectedFixtureFailure extends RuntimeException {
    }
}
