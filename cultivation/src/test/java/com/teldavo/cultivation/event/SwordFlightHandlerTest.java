/*
 * Checks that ending a sword flight by recasting Sword Flight returns the sword through the
 * pending-item queue when it cannot be placed. A highest-priority listener cancels every toss by
 * the host player. All 36 main slots are filled with full stacks of a new item, so the sword can
 * go neither into the inventory nor onto the ground. After the recast, one sword must be pending,
 * and emptying slot 0 then retrying must move it into the inventory.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.inventory.PlayerItemReturn;
import com.teldavo.cultivation.network.CastSpellPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;

/** Recasting Sword Flight lands the flier and gives the sword back, queued when the inventory is full and the toss is refused. */
class SwordFlightHandlerTest {
    @Test
    void theSwordOfAStoppedFlightIsQueuedWhenItHasNowhereToGo() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        // Only tosses by the host player are cancelled; other players' tosses pass.
        Consumer<ItemTossEvent> refuse = event -> {
            if (event.getPlayer() == host.player) event.setCanceled(true);
        };
        // The true argument makes the listener receive events already cancelled as well.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, ItemTossEvent.class, refuse);
        try {
            data.setRealm(Realm.NASCENT_SOUL);
            data.learnSpell(Spell.SWORD_FLIGHT);
            data.setSpellEnabled(Spell.SWORD_FLIGHT, true);
            data.setEquippedSpellAt(0, Spell.SWORD_FLIGHT.id());
            data.setSelectedSpellSlot(0);
            // The flight is started directly, so the cast packet below is the stopping recast.
            data.startSwordFlight(new ItemStack(Items.f_42383_), 0);
            // A new item instance matches no existing item, so these stacks cannot merge with the
            // sword.
            Item stone = new Item(new Item.Properties());
            // Default item properties give a maximum stack of 64, so each of slots 0 to 35 is
            // full.
            for (int i = 0; i < 36; i++) host.player.m_150109_().m_6836_(i, new ItemStack(stone, 64));

            ModNetwork.CHANNEL.sendToServer(new CastSpellPacket());
            assertFalse(data.isSwordFlightActive());
            assertEquals(1, PlayerItemReturn.pendingItemCountForGameTest(host.player, stack -> stack.m_150930_(Items.f_42383_)),
                    "the sword waits on the pending queue");
            // Freeing slot 0 gives the queued sword somewhere to go.
            host.player.m_150109_().m_6836_(0, ItemStack.f_41583_);
            // One queued entry is expected to be delivered by this retry, leaving exactly one
            // sword in the inventory.
            assertEquals(1, PlayerItemReturn.retryPending(host.player));
            assertEquals(1, host.player.m_150109_().m_18947_(Items.f_42383_));
        } finally {
            MinecraftForge.EVENT_BUS.unregister(refuse);
            data.deserializeNBT(saved);
        }
    }
}
