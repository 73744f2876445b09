/*
 * Sets up the same Taotie beast-form demon as the heavy-key test but starts the heavy art with
 * Shift held over a left click, then asks BeastPlayerCombatHandler's test hooks which action is
 * running. The gesture must start the heavy art and not a plain melee. The handler's per-player
 * state is cleared both before and after, so leftovers from other tests cannot decide the result.
 */
package com.teldavo.cultivation.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.event.BeastPlayerCombatHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** In beast form with an empty hand, the attack key with Shift held starts the bloodline's heavy art. */
class BeastHeavyGestureClientJobTest {
    @Test
    void shiftHeldWhileAttackingStartsTheHeavyArt() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // Clearing first keeps a heavy or melee action left by another test from making the
        // assertions pass or fail.
        BeastPlayerCombatHandler.clearPlayerForGameTest(host.player.m_20148_());
        try {
            data.setIdentityId("farmer");
            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.TAOTIE);
            data.setRealm(Realm.GOLDEN_CORE);
            data.setHumanForm(false);
            CapabilityEvents.syncToClient(host.player);
            host.run("tick 1");
            // The demon's first tick grants its beast manual, into the hand: the hand is emptied after it.
            host.player.m_150109_().m_6836_(host.player.m_150109_().f_35977_, ItemStack.f_41583_);
            host.run("tick 1");
            // Any open screen is closed so the sneak key and the click reach the world.
            host.run("close");
            // Sneak goes down before the click and up after it; without it held, the click would
            // count as a plain attack.
            host.run("key key.sneak down");
            host.run("leftclick");
            host.run("key key.sneak up");
            // The host's output is the failure message, so a failure shows what the client did
            // with the click.
            assertTrue(BeastPlayerCombatHandler.heavyActiveForGameTest(host.player.m_20148_()), TestHost.output());
            // The gesture has to start the heavy art in place of a melee, not alongside one.
            assertFalse(BeastPlayerCombatHandler.meleeActiveForGameTest(host.player.m_20148_()));
        } finally {
            BeastPlayerCombatHandler.clearPlayerForGameTest(host.player.m_20148_());
        }
    }
}
