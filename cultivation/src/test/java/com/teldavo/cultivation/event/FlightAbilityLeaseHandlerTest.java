/*
 * Drives the Qi Flight lease on the host player by calling
 * PassiveSpellHandler.reconcilePassiveFlightNow directly. The tests then watch the player's
 * ability flags across game-mode switches, Nascent Soul projection round trips and a posted login
 * event. enableQiFlight and release bracket each lease. The mode is always returned to survival
 * and the spell switched off before one last reconcile, so the lease is dropped before the saved
 * mode and flags are put back.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import host.Launcher;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** The Qi Flight lease across game-mode changes and a Nascent Soul projection's return. */
class FlightAbilityLeaseHandlerTest {
    /** A mode change suspends the lease: the foreign flight under it comes back after a creative round trip. */
    @Test
    void aCreativeRoundTripGivesBackTheForeignFlightUnderTheLease() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        CultivationData data = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
        Abilities abilities = player.m_150110_();
        // The mode is saved so release can restore it after the test forces survival and creative.
        GameType mode = player.f_8941_.m_9290_();
        try {
            player.m_143403_(GameType.SURVIVAL);
            // Both flags are set before the lease starts, standing for flight granted by something
            // other than Qi Flight.
            abilities.f_35936_ = true;
            abilities.f_35935_ = true;
            enableQiFlight(data, 100L);
            // Reconciling now, instead of waiting for a tick, makes the lease record the flags as
            // they stand.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            // Each mode switch is asserted to return true, so a switch that changed nothing fails
            // the test.
            assertTrue(player.m_143403_(GameType.CREATIVE) && player.m_7500_() && abilities.f_35934_);
            assertTrue(player.m_143403_(GameType.SURVIVAL));
            assertFalse(abilities.f_35936_ || abilities.f_35935_ || abilities.f_35934_, "survival takes the mode's gifts away");
            // A second reconcile after returning to survival must bring back the flags recorded
            // before the creative trip.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            assertTrue(abilities.f_35936_ && abilities.f_35935_, "the foreign flight recorded as the change began comes back");
        } finally {
            release(player, data, mode);
        }
    }

    /** Back from a standard projection the body flies again only if it flew and Qi remains; creative keeps its own toggle. */
    @Test
    void aProjectionReturnResumesFlightOnlyWhileQiRemains() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        CultivationData data = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
        Abilities abilities = player.m_150110_();
        GameType mode = player.f_8941_.m_9290_();
        Vec3 body = player.m_20182_();
        try {
            player.m_143403_(GameType.SURVIVAL);
            abilities.f_35936_ = false;
            abilities.f_35935_ = false;
            enableQiFlight(data, 500L);
            // The first reconcile starts the lease with both flags off. Then one flag is turned on
            // and the lease reconciled again, so the body is flying when it projects.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            abilities.f_35935_ = true;
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
            // Projects, lets one tick pass, then returns. Each toggle must report true.
            assertTrue(NascentSoulOutOfBodyHandler.toggle(player));
            host.tick(1);
            assertTrue(NascentSoulOutOfBodyHandler.toggle(player));
            assertTrue(abilities.f_35936_ && abilities.f_35935_, "the flight that was on resumes");

            assertTrue(NascentSoulOutOfBodyHandler.toggle(player));
            // Qi is drained while the soul is out, so on return the lease has nothing to keep
            // flight going.
            data.setCurrentQi(0L);
            assertTrue(NascentSoulOutOfBodyHandler.toggle(player));
            assertFalse(abilities.f_35936_ || abilities.f_35935_, "without Qi the passive lease is released");

            // Qi Flight is off and the player is in creative with the flag cleared, so only
            // creative's own state should remain after the round trip.
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            player.m_143403_(GameType.CREATIVE);
            abilities.f_35935_ = false;
            assertTrue(NascentSoulOutOfBodyHandler.toggle(player) && NascentSoulOutOfBodyHandler.toggle(player));
            assertEquals(GameType.CREATIVE, player.f_8941_.m_9290_());
            assertFalse(abilities.f_35935_, "creative gets back its own idle flight toggle");
        } finally {
            // Ends any projection still running if an assertion failed partway through a round
            // trip.
            NascentSoulOutOfBodyHandler.stopIfActive(player, false);
            release(player, data, mode);
            player.m_6034_(body.f_82479_, body.f_82480_, body.f_82481_);
        }
    }

    /** A survival save that comes back flying with no mayfly and no lease is landed at login. */
    @Test
    void aLoginLandsALeakedFlightThatNoLeaseOwns() {
        Launcher host = TestHost.get();
        Abilities abilities = host.player.m_150110_();
        GameType mode = host.player.f_8941_.m_9290_();
        try {
            host.player.m_143403_(GameType.SURVIVAL);
            // The flags are set one on and one off, with no lease started, standing for a survival
            // save that came back flying.
            abilities.f_35936_ = false;
            abilities.f_35935_ = true;
            // Posting the login event on the Forge bus runs every handler subscribed to it,
            // including the one that must land the player.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player));
            assertFalse(abilities.f_35935_);
        } finally {
            host.player.m_143403_(mode);
            abilities.f_35935_ = false;
        }
    }

    private static void enableQiFlight(CultivationData data, long qi) {
        // Nascent Soul realm is set before the spell is learned and enabled, and then Qi is given.
        data.setRealm(Realm.NASCENT_SOUL);
        data.learnSpell(Spell.QI_FLIGHT);
        data.setSpellEnabled(Spell.QI_FLIGHT, true);
        data.setCurrentQi(qi);
    }

    /**
     * The spell is switched off and reconciled while in survival, so the lease is released before
     * the saved mode returns. Then both flags are cleared.
     */
    private static void release(ServerPlayer player, CultivationData data, GameType mode) {
        player.m_143403_(GameType.SURVIVAL);
        data.setSpellEnabled(Spell.QI_FLIGHT, false);
        PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false);
        player.m_143403_(mode);
        player.m_150110_().f_35936_ = false;
        player.m_150110_().f_35935_ = false;
    }
}
