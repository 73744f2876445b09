/*
 * Checks condensing a learned spell into a book through the packet. The 36 main slots are copied
 * and emptied, so item counts start at zero. Without the consumed item the reply is missing_book.
 * With two of it and qi set to two costs, one request makes one book and leaves exactly one cost
 * of qi. A repeat sent without ticking is dropped, and after five ticks a second book uses up the
 * rest. Asking for another spell is answered as unavailable and takes no qi. The slots and the
 * cultivation data are restored in finally.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.BookCondensation;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class CondenseBookPacketTest {
    /**
     * Adds up stack sizes of the item across the 36 main slots.
     */
    private static int count(Launcher host, Item item) {
        int n = 0;
        for (int i = 0; i < 36; i++) {
            ItemStack stack = host.player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) n += stack.m_41613_();
        }
        return n;
    }

    @Test
    void aLearnedSpellIsCondensedIntoABlankBookForQiOncePerFiveTicks() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        CompoundTag saved = data.serializeNBT();
        List<ItemStack> inventory = new ArrayList<>();
        for (int i = 0; i < 36; i++) inventory.add(host.player.m_150109_().m_8020_(i).m_41777_());
        try {
            for (int i = 0; i < 36; i++) host.player.m_150109_().m_6836_(i, ItemStack.f_41583_);
            data.learnSpell(Spell.IRON_BODY);
            Item spellBook = ModItems.spellBookItem(Spell.IRON_BODY);
            assertNotNull(spellBook);
            // Each request is sent after five ticks, which is the gap the server requires between
            // accepted condensations.
            host.tick(5);
            ModNetwork.CHANNEL.sendToServer(new CondenseBookPacket(false, Spell.IRON_BODY.id()));
            assertTrue(lastMessage(host).contains("book_condensation.teldavo_cultivation.missing_book"), lastMessage(host));

            host.tick(5);
            // Two of the item that condensation consumes are placed in slot 3; each book uses one.
            host.player.m_150109_().m_6836_(3, new ItemStack(Items.f_42517_, 2));
            long cost = BookCondensation.quote(host.player, data, false, Spell.IRON_BODY.id()).cost();
            data.setRealm(com.teldavo.cultivation.cultivation.realm.Realm.TRIBULATION_TRANSCENDENCE);
            // Qi is set to exactly two costs, so two condensations bring it down to 0 as asserted
            // below.
            data.setCurrentQi(cost * 2L);
            ModNetwork.CHANNEL.sendToServer(new CondenseBookPacket(false, Spell.IRON_BODY.id()));
            assertEquals(1, count(host, spellBook));
            assertEquals(1, count(host, Items.f_42517_));
            assertEquals(cost, data.getCurrentQi());
            // Sent without ticking in between, so it falls inside the five-tick window and nothing
            // is made.
            ModNetwork.CHANNEL.sendToServer(new CondenseBookPacket(false, Spell.IRON_BODY.id()));
            assertEquals(1, count(host, spellBook), "a repeat within five ticks is dropped");
            host.tick(5);
            ModNetwork.CHANNEL.sendToServer(new CondenseBookPacket(false, Spell.IRON_BODY.id()));
            assertEquals(2, count(host, spellBook));
            assertEquals(0, count(host, Items.f_42517_));
            assertEquals(0L, data.getCurrentQi());

            host.tick(5);
            host.player.m_150109_().m_6836_(3, new ItemStack(Items.f_42517_, 1));
            data.setCurrentQi(cost);
            // The request for SOUL_MARK is answered unavailable, and qi stays at cost.
            ModNetwork.CHANNEL.sendToServer(new CondenseBookPacket(false, Spell.SOUL_MARK.id()));
            assertTrue(lastMessage(host).contains("book_condensation.teldavo_cultivation.unavailable"), lastMessage(host));
            assertEquals(cost, data.getCurrentQi());
        } finally {
            for (int i = 0; i < 36; i++) host.player.m_150109_().m_6836_(i, inventory.get(i));
            data.deserializeNBT(saved);
        }
    }

    /**
     * The newest message the player received; this throws if the list is empty.
     */
    private static String lastMessage(Launcher host) {
        var received = host.player.received();
        return received.get(received.size() - 1).getString();
    }
}
