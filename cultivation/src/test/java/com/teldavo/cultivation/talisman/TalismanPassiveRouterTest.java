/*
 * Puts a stack of two passive talismans, with an on-hurt trigger and a regeneration glyph, into
 * inventory slot 9. It then posts a LivingDamageEvent for the player and checks that regeneration
 * appears only after ticking, not during the event, and that the stack drops to one. The whole
 * inventory is saved slot by slot beforehand and written back afterwards, together with health,
 * persistent data and the regeneration effect, so the shared player leaves the test as it came.
 */
package com.teldavo.cultivation.talisman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.item.talisman.InscribedTalismanItem;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

/** A passive talisman carried in the inventory fires on the server tick after its trigger. */
class TalismanPassiveRouterTest {
    @Test
    void anOnHurtTalismanInTheInventoryFiresOnceAfterTheHit() {
        Launcher host = TestHost.get();
        Inventory inventory = host.player.m_150109_();
        List<ItemStack> savedInventory = new ArrayList<>();
        // Saves one entry per slot index the inventory reports, so the restore loop in the finally
        // block writes back exactly that many slots.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            savedInventory.add(inventory.m_8020_(slot).m_41777_());
        }
        float health = host.player.m_21223_();
        net.minecraft.nbt.CompoundTag persistent = host.player.getPersistentData().m_6426_();
        try {
            // The inventory is emptied and regeneration taken off first, so this talisman is the
            // only possible source of the effect checked later.
            inventory.m_6211_();
            host.player.m_21195_(MobEffects.f_19605_);
            ItemStack talisman = InscribedTalismanItem.create(TalismanPlan.current(TalismanUseMode.PASSIVE,
                    List.of(TalismanTriggerType.ON_HURT.glyphId(), TalismanGlyphCatalog.REGENERATION)));
            // A count of 2 shows that one paper is spent per firing: one must remain, which an
            // emptied or dropped stack would not give.
            talisman.m_41764_(2);
            inventory.m_6836_(9, talisman);

            // The event is posted straight on the bus with 2.0 as its amount, so the test covers
            // the handler's reaction to the event rather than a real hit.
            MinecraftForge.EVENT_BUS.post(new LivingDamageEvent(host.player, host.level.m_269111_().m_269264_(), 2.0F));
            assertFalse(host.player.m_21023_(MobEffects.f_19605_), "the passive waits for the next server tick");
            // The firing is deferred to server ticks, so the effect is only checked after two of
            // them have run.
            host.tick(2);
            assertTrue(host.player.m_21023_(MobEffects.f_19605_));
            assertEquals(1, inventory.m_8020_(9).m_41613_(), "one paper burns per firing");
        } finally {
            for (String key : java.util.List.copyOf(host.player.getPersistentData().m_128431_())) {
                host.player.getPersistentData().m_128473_(key);
            }
            host.player.getPersistentData().m_128391_(persistent);
            host.player.m_21195_(MobEffects.f_19605_);
            host.player.m_21153_(health);
            for (int slot = 0; slot < savedInventory.size(); slot++) {
                inventory.m_6836_(slot, savedInventory.get(slot));
            }
        }
    }
}
