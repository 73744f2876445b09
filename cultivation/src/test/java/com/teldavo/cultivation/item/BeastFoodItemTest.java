/*
 * Feeds a spawned beast through the Forge entity-interact event. One food must be taken and the
 * player's favour with the beast must rise. A cooldown must block an immediate second feed, and a
 * non-food item in hand must leave the event alone. The finally block discards the beast, clears
 * the food cooldown, restores the player's position and held item, and ticks once before the next
 * test.
 */
package com.teldavo.cultivation.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;
import com.teldavo.cultivation.entity.HuangshulangEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class BeastFoodItemTest {
    @Test
    void feedingABeastTakesOneFoodAndRaisesItsFavour() {
        Launcher host = TestHost.get();
        Vec3 home = host.player.m_20182_();
        // The held stack is kept so the finally block can put it back.
        ItemStack held = host.player.m_21120_(InteractionHand.MAIN_HAND);
        HuangshulangEntity beast = ModEntities.HUANGSHULANG.get().m_20615_(host.level);
        try {
            beast.m_6034_(12070.5D, 70.0D, 80.5D);
            beast.m_6518_(host.level, host.level.m_6436_(beast.m_20183_()), MobSpawnType.SPAWN_EGG, null, null);
            host.level.m_7967_(beast);
            // The player stands 2 blocks along x from the beast.
            host.player.m_6034_(12072.5D, 70.0D, 80.5D);
            assertTrue(BeastPacts.beast(beast));
            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BEAST_FOOD.get(), 3));
            int favourBefore = BeastPacts.favor(beast, host.player);

            PlayerInteractEvent.EntityInteract feed = new PlayerInteractEvent.EntityInteract(host.player, InteractionHand.MAIN_HAND, beast);
            // Forge's post returns true when the event is cancelled, which here marks the feed as
            // handled.
            assertTrue(MinecraftForge.EVENT_BUS.post(feed));
            assertEquals(2, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
            assertTrue(BeastPacts.favor(beast, host.player) > favourBefore);

            PlayerInteractEvent.EntityInteract again = new PlayerInteractEvent.EntityInteract(host.player, InteractionHand.MAIN_HAND, beast);
            // The second event is still cancelled, but the count stays at 2.
            assertTrue(MinecraftForge.EVENT_BUS.post(again));
            assertEquals(2, host.player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "the cooldown stops a second feed");

            host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEMON_BONE.get()));
            // A non-food item leaves the event uncancelled.
            assertFalse(MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(host.player, InteractionHand.MAIN_HAND, beast)),
                    "a material is no food");
        } finally {
            beast.m_146870_();
            // Clearing the food's cooldown lets a later test feed straight away.
            host.player.m_36335_().m_41527_(ModItems.BEAST_FOOD.get());
            host.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
            host.player.m_21008_(InteractionHand.MAIN_HAND, held);
            host.tick(1);
        }
    }
}
