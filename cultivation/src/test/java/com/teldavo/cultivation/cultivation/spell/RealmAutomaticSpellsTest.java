/*
 * Checks that the spells a realm grants come back to a record that lacks them, both through
 * CultivationData.deserializeNBT and through the PlayerLoggedInEvent posted on the Forge event
 * bus. The live player's data is saved at the start and restored in the finally block, because the
 * second half rewrites it.
 */
package com.teldavo.cultivation.cultivation.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** The passives a realm gives come back to an older save that lacks them: on load, and on login. */
class RealmAutomaticSpellsTest {

    @Test
    void aNascentSoulSaveWithoutItsPassivesGetsThemBackOnLoadAndASoulLogsInWithQiFlightOff() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        try {
            // old is set to Nascent Soul and then has VOID_STEP and QI_FLIGHT removed, so only the
            // load can bring them back.
            CultivationData old = new CultivationData();
            old.setRealm(Realm.NASCENT_SOUL);
            old.getLearnedSpells().remove(Spell.VOID_STEP.id());
            old.getLearnedSpells().remove(Spell.QI_FLIGHT.id());
            CultivationData loaded = new CultivationData();
            loaded.deserializeNBT(old.serializeNBT());
            assertTrue(loaded.hasSpell(Spell.VOID_STEP) && loaded.hasSpell(Spell.QI_FLIGHT), "the load repairs both");
            // The learned list is copied in order; a second save and load must give the same list,
            // so the repair neither duplicates nor reorders.
            List<String> order = List.copyOf(loaded.getLearnedSpells());
            loaded.deserializeNBT(loaded.serializeNBT());
            assertEquals(order, List.copyOf(loaded.getLearnedSpells()), "a second load changes nothing");

            // copyFrom a fresh record resets the live player's data before it is set up the same
            // way as old.
            data.copyFrom(new CultivationData());
            data.setRealm(Realm.NASCENT_SOUL);
            data.setSoulState(true);
            data.getLearnedSpells().remove(Spell.VOID_STEP.id());
            data.getLearnedSpells().remove(Spell.QI_FLIGHT.id());
            // QI_FLIGHT is also taken off the disabled list, so after login it starts out not
            // disabled and the soul state alone must make it unusable.
            data.getDisabledSpells().remove(Spell.QI_FLIGHT.id());
            // The event is posted straight on the bus, so every login handler runs against the
            // live player.
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player));
            assertTrue(data.hasSpell(Spell.VOID_STEP) && data.hasSpell(Spell.QI_FLIGHT), "the login repairs both");
            assertFalse(data.isSpellUsable(Spell.QI_FLIGHT), "a soul does not fly on Qi");
        } finally {
            data.deserializeNBT(saved);
        }
    }
}
