/*
 * Checks that one tick of the player's update sets or withdraws the ability flag tied to Qi
 * Flight. The grant must follow the realm and the qi pool. Starting from survival with no flight,
 * the flag must be set at Nascent Soul with Qi Flight on, cleared on demotion to mortal even with
 * qi left, set again on return, and cleared when qi hits 0. The game mode is restored at the end.
 */
package com.teldavo.cultivation.event;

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
import org.junit.jupiter.api.Test;

/** The player's tick keeps Qi Flight's grant in line with the realm and the pool. */
class PassiveFlightGrantTest {
    @Test
    void qiFlightIsGrantedOnTheTickAndWithdrawnByDemotionOrAnEmptyPool() {
        Launcher host = TestHost.get();
        ServerPlayer player = host.player;
        CultivationData data = CultivationCapability.get(player).orElseThrow(IllegalStateException::new);
        Abilities abilities = player.m_150110_();
        // The game mode is saved so the finally block can put it back after forcing survival.
        GameType mode = player.f_8941_.m_9290_();
        try {
            // Survival mode is forced so the flag checked below can only come from the spell's
            // grant.
            player.m_143403_(GameType.SURVIVAL);
            // Starts from a grounded body with no lease left by an earlier class.
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            // Reconciles flight once with the spell off, clearing any grant an earlier test left,
            // before both ability flags are reset by hand.
            PassiveSpellHandler.reconcilePassiveFlightNow(player, data, false, true);
            abilities.f_35936_ = false;
            abilities.f_35935_ = false;
            data.setRealm(Realm.NASCENT_SOUL);
            data.learnSpell(Spell.QI_FLIGHT);
            data.setSpellEnabled(Spell.QI_FLIGHT, true);
            // 500 qi gives the pool enough for the grant; the same amount is set again after
            // demotion so only the realm differs.
            data.setCurrentQi(500L);
            host.tick(1);
            assertTrue(abilities.f_35936_, "a Nascent Soul with Qi Flight on may fly after a tick");

            data.setRealm(Realm.MORTAL);
            data.setCurrentQi(500L);
            host.tick(1);
            assertFalse(abilities.f_35936_, "a demoted mortal loses the grant though Qi remains");

            data.setRealm(Realm.NASCENT_SOUL);
            host.tick(1);
            assertTrue(abilities.f_35936_, "back at the realm the grant returns");
            // Same realm and spell state as the previous check; only the empty pool changes, and
            // one tick must withdraw the grant.
            data.setCurrentQi(0L);
            host.tick(1);
            assertFalse(abilities.f_35936_, "an empty pool withdraws it");
        } finally {
            // Turning the spell off and ticking once lets the handler withdraw its grant before
            // the game mode is restored.
            data.setSpellEnabled(Spell.QI_FLIGHT, false);
            host.tick(1);
            player.m_143403_(mode);
        }
    }
}
