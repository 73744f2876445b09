/*
 * Checks that posting a PlayerLoggedOutEvent empties the cursor stack of the player's open
 * SectShopMenu without losing the items. The count helper sums the stack sizes of one item across
 * every slot. The test runs two rounds on one player. With free slots, all 5 herbs must end up in
 * the slots. After every slot is filled with stone, the 7 herbs must appear as a single ItemEntity
 * near the player. After each round, f_36096_ must again be the same object as f_36095_.
 */
package com.teldavo.cultivation.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.Test;

/** A player logging out with a stack on the open menu's cursor gets it back, into the inventory or at the feet. */
class PlayerItemReturnTest {
    /**
     * Sums counts rather than slots, so a stack that was split across slots still adds up to its
     * original size.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }

    @Test
    void theCursorStackGoesToTheInventoryOrIsDroppedWhenFullAndTheMenuCloses() {
        Launcher host = TestHost.get();
        // Fresh Item instances with default properties create item kinds that no other stack in
        // the shared level can match.
        Item herb = new Item(new Item.Properties());
        Item stone = new Item(new Item.Properties());
        ServerPlayer player = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Leaver"));
        player.m_6034_(24010.5D, 70.0D, 10.5D);

        SectShopMenu menu = new SectShopMenu(3, player.m_150109_(), "h13_none", -1);
        // The menu is assigned straight to f_36096_ instead of being opened, so the logout handler
        // finds it as the open menu.
        player.f_36096_ = menu;
        menu.m_142503_(new ItemStack(herb, 5));
        // After logout the cursor must be empty and all 5 herbs must be counted in the slots.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertEquals(5, count(player, herb));
        assertTrue(menu.m_142621_().m_41619_());
        assertSame(player.f_36095_, player.f_36096_);

        // A full inventory: the stack is dropped into the world at the player, not lost or kept.
        for (int i = 0; i < 36; i++) player.m_150109_().m_6836_(i, new ItemStack(stone, 64));
        SectShopMenu second = new SectShopMenu(4, player.m_150109_(), "h13_none", -1);
        player.f_36096_ = second;
        second.m_142503_(new ItemStack(herb, 7));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        assertTrue(second.m_142621_().m_41619_());
        assertEquals(0, count(player, herb));
        // The box reaches 5 blocks on each horizontal side of the player's position (24010.5,
        // 10.5) and 10 blocks above and below y 70. Exactly one drop holding all 7 herbs is
        // expected inside it.
        List<ItemEntity> drops = host.level.m_6443_(ItemEntity.class, new AABB(24005, 60, 5, 24015, 80, 15),
                e -> e.m_32055_().m_150930_(herb));
        assertEquals(1, drops.size());
        assertEquals(7, drops.get(0).m_32055_().m_41613_());
        // Removes the found drops so they don't stay in the shared level and show up in later
        // tests.
        drops.forEach(ItemEntity::m_146870_);
        assertSame(player.f_36095_, player.f_36096_);
    }
}
