/*
 * Checks the per-tick grant of beast manuals to a player. A Golden Core human's inventory stays
 * empty, while a Golden Core Xuan Wu demon receives exactly the books entitledBooks lists, and
 * later ticks add no copies. The expected list is built from race, lineage, realm and the low bits
 * of the player's UUID. Cultivation data is restored and the inventory cleared in finally.
 */
package com.teldavo.cultivation.cultivation.beast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import org.junit.jupiter.api.Test;

/** A demon player receives the beast manuals of every realm it has reached, each realm once. */
class BeastManualGrantRulesTest {
    /**
     * Adds up the stack sizes of every slot holding any listed book, so a second grant would push
     * the total above the list's size.
     */
    private static int count(Inventory inventory, List<Technique> books) {
        int total = 0;
        for (Technique book : books) {
            Item item = ModItems.techniqueBookItem(book);
            for (int i = 0; i < inventory.m_6643_(); i++) {
                if (inventory.m_8020_(i).m_150930_(item)) total += inventory.m_8020_(i).m_41613_();
            }
        }
        return total;
    }

    @Test
    void aDemonsTickHandsOverTheOwedManualsOnceAndAHumanGetsNone() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        try {
            host.player.m_150109_().m_6211_();
            data.setRace(Race.HUMAN);
            data.setRealm(Realm.GOLDEN_CORE);
            host.tick(1);
            // Every slot being empty means the human got nothing at all.
            assertEquals(host.player.m_150109_().m_6643_(), countEmpty(host.player.m_150109_()), "a human is owed nothing");

            data.setRace(Race.DEMON);
            data.setBloodline(BeastLineage.XUAN_WU);
            // The UUID's least significant bits are passed as the last argument so the expected
            // list matches the one for this player.
            List<Technique> owed = BeastManualGrantRules.entitledBooks(Race.DEMON, BeastLineage.XUAN_WU, Realm.GOLDEN_CORE,
                    host.player.m_20148_().getLeastSignificantBits());
            host.tick(1);
            assertFalse(owed.isEmpty());
            assertEquals(owed.size(), count(host.player.m_150109_(), owed), "every realm's manual, once: " + owed);
            // Two more ticks must leave the count unchanged, so each realm's manual is given once.
            host.tick(2);
            assertEquals(owed.size(), count(host.player.m_150109_(), owed), "a realm is never granted twice");
        } finally {
            data.deserializeNBT(saved);
            host.player.m_150109_().m_6211_();
        }
    }

    /**
     * Counts empty slots; the result equals the slot count only when the inventory holds nothing.
     */
    private static int countEmpty(Inventory inventory) {
        int empty = 0;
        for (int i = 0; i < inventory.m_6643_(); i++) if (inventory.m_8020_(i).m_41619_()) empty++;
        return empty;
    }
}
