package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.FlightAbilityLeaseHandler;
import com.teldavo.cultivation.event.PassiveSpellHandler;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that the soul-flight lease (FlightAbilityLeaseHandler) manages both
 * flight flags and never leaves flying on a returned mortal.
 *
 * <p>Drives the {@code reconcile} paths directly, flying toggles included.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class SoulFlightLeaseGameTests {
    private static final String BATCH = "soulFlightLeaseBatch";
    private static final String TEMPLATE = "sect_cleanup_empty";

    private SoulFlightLeaseGameTests() {
    }

    /**
     * The tail must be four hex digits to fill the UUID's twelve-digit last group. For example,
     * "1530" gives "000000001530". A distinct tail per test keeps each cached fake player
     * separate. The player is centred on the block at relative (4, 3, 4) with both flight flags
     * cleared and any lease dropped, so every test starts grounded and lease-free.
     */
    private static ServerPlayer fakePlayer(GameTestHelper helper, String tail, String name) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer player = FakePlayerFactory.get(level, new GameProfile(
                UUID.fromString("00000000-0000-0000-0000-00000000" + tail), name));
        // Stand on the template's floor.
        BlockPos base = helper.m_177449_(new BlockPos(4, 3, 4));
        player.m_7678_(base.m_123341_() + 0.5, base.m_123342_(), base.m_123343_() + 0.5, 0.0F, 0.0F);
        player.m_6853_(true);
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
        FlightAbilityLeaseHandler.clearForGameTest(player);
        return player;
    }

    /**
     * A soul that is grounded by the release and then relaunches flying over
     * the lease's own mayfly must keep that flying as the lease's write, not
     * capture it as an external baseline, and teardown must leave the
     * returned mortal flightless.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 40)
    public static void soulRelaunchAfterGroundReleaseStaysOursAndTeardownGrounds(GameTestHelper helper) {
        ServerPlayer player = fakePlayer(helper, "1530", "SoulRelaunch");
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        try {
            data.setRealm(Realm.MORTAL);
            data.setSoulState(true);
            helper.m_246336_(PassiveSpellHandler.hasEnabledPassiveFlight(data),
                    "A soul must hold the passive flight grant");

            // The third argument is the one-shot fly request. The second test passes false there
            // and gets mayfly without flying.
            FlightAbilityLeaseHandler.reconcile(player, data, true, true);
            helper.m_246336_(player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                    "Soul entry must grant mayfly and start flying");
            FlightAbilityLeaseHandler.LeaseSnapshot entry =
                    FlightAbilityLeaseHandler.snapshotForGameTest(player);
            // Both baselines must be false because the fakePlayer helper cleared both flags before
            // this entry.
            helper.m_246336_(entry != null && entry.wroteMayfly() && entry.wroteFlying()
                            && !entry.baselineMayfly() && !entry.baselineFlying(),
                    "Soul entry must own both flags with a grounded external baseline; "
                            + entry);

            // Ground release: flying goes, passive mayfly survives.
            helper.m_246336_(FlightAbilityLeaseHandler.clearPassiveFlying(player),
                    "Ground release must ground a passive-owned flying soul");
            helper.m_246336_(!player.m_150110_().f_35935_ && player.m_150110_().f_35936_,
                    "Ground release lowers flying only; mayfly stays granted");

            // Relaunch: flying toggled back on over the lease's own mayfly must
            // stay the lease's write instead of becoming a baseline.
            player.m_150110_().f_35935_ = true;
            // This reconcile lets the lease observe the relaunch set on the line above. The
            // snapshot it leaves is what the assertion inspects.
            FlightAbilityLeaseHandler.reconcile(player, data, false, false);
            FlightAbilityLeaseHandler.LeaseSnapshot relaunch =
                    FlightAbilityLeaseHandler.snapshotForGameTest(player);
            helper.m_246336_(relaunch != null && relaunch.wroteFlying()
                            && !relaunch.baselineFlying(),
                    "A relaunch on the lease's own mayfly must stay this lease's "
                            + "write, not become an external baseline (the pre-1501 "
                            + "leak); " + relaunch);

            // Return to the body, then teardown.
            data.setSoulState(false);
            helper.m_246336_(!PassiveSpellHandler.hasEnabledPassiveFlight(data),
                    "A returned mortal must hold no passive flight grant");
            FlightAbilityLeaseHandler.reconcile(player, data, false, true);
            // Teardown must drop both flags.
            helper.m_246336_(!player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "Teardown must ground the returned mortal completely; mayfly="
                            + player.m_150110_().f_35936_ + " flying="
                            + player.m_150110_().f_35935_);
            // A null snapshot is how the handler shows that no lease is held.
            helper.m_246336_(FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "Teardown must remove the lease");
            helper.m_177412_();
        } finally {
            // The cleanup runs even after a failed assertion, so the shared fake player never
            // keeps flight or a lease into other tests.
            data.setSoulState(false);
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            FlightAbilityLeaseHandler.clearForGameTest(player);
        }
    }

    /**
     * Flying toggled on over the lease's own mayfly write must be grounded at
     * teardown, while a foreign flying-only baseline survives an acquire and
     * release untouched.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = TEMPLATE, m_177043_ = BATCH,
            m_177047_ = 2L, m_177042_ = 40)
    public static void teardownGroundsFlyingToggledOnOurMayflyButKeepsAForeignFlyingBaseline(
            GameTestHelper helper) {
        ServerPlayer player = fakePlayer(helper, "1531", "LeakedFlying");
        CultivationData data = CultivationCapability.get(player).orElseThrow();
        try {
            // Soul entry without the one-shot fly request: mayfly is written,
            // flying is left to the client.
            data.setRealm(Realm.MORTAL);
            data.setSoulState(true);
            FlightAbilityLeaseHandler.reconcile(player, data, false, true);
            helper.m_246336_(player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "Soul entry without the one-shot request grants mayfly and "
                            + "leaves flying to the client");

            // Flying toggled on over the lease's own mayfly.
            player.m_150110_().f_35935_ = true;
            // The lease must observe this toggle before teardown, so that teardown decides on a
            // flying value the lease has already recorded.
            FlightAbilityLeaseHandler.reconcile(player, data, false, false);

            data.setSoulState(false);
            FlightAbilityLeaseHandler.ReconcileResult teardown =
                    FlightAbilityLeaseHandler.reconcile(player, data, false, true);
            helper.m_246336_(!player.m_150110_().f_35936_ && !player.m_150110_().f_35935_,
                    "Flying toggled on the lease's own mayfly must be grounded at "
                            + "teardown; mayfly=" + player.m_150110_().f_35936_
                            + " flying=" + player.m_150110_().f_35935_);
            // The dirty flag on the teardown result confirms that reconcile reported the flag
            // changes it made.
            helper.m_246336_(teardown.dirty()
                            && FlightAbilityLeaseHandler.snapshotForGameTest(player) == null,
                    "Teardown must report the change and remove the lease; " + teardown);

            // A foreign flying-only state survives an entry over it: the lease
            // restores the values it did not write.
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = true;
            data.setSoulState(true);
            FlightAbilityLeaseHandler.reconcile(player, data, false, true);
            helper.m_246336_(player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                    "The lease adds mayfly over a foreign flying baseline");
            data.setSoulState(false);
            FlightAbilityLeaseHandler.reconcile(player, data, false, true);
            // After release only the lease's own mayfly write is undone, so flying stays at its
            // baseline of true.
            helper.m_246336_(!player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                    "A pre-existing flying-only foreign baseline must survive "
                            + "acquire/release; mayfly=" + player.m_150110_().f_35936_
                            + " flying=" + player.m_150110_().f_35935_);

            // Login backstop: a stored flying=1 with no lease grounds even when
            // mayfly was already false, and never touches a state that still
            // owns mayfly.
            helper.m_246336_(FlightAbilityLeaseHandler.repairLeakedFlyingOnLogin(player)
                            && !player.m_150110_().f_35935_ && !player.m_150110_().f_35936_,
                    "Login must ground a lease-less flying=1/mayfly=0 save");
            // With both flags on, the state still owns mayfly, so the repair must return false and
            // change nothing.
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = true;
            helper.m_246336_(!FlightAbilityLeaseHandler.repairLeakedFlyingOnLogin(player)
                            && player.m_150110_().f_35936_ && player.m_150110_().f_35935_,
                    "Login repair must not touch a state that owns mayfly");
            helper.m_177412_();
        } finally {
            data.setSoulState(false);
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            FlightAbilityLeaseHandler.clearForGameTest(player);
        }
    }
}
