/*
 * Chest-style menu for a corpse's loot with 6 rows (54 slots) that also carries the corpse's
 * entity id to the client: the server writes the id with writeOpenData when it opens the menu, and
 * fromNetwork reads it back to rebuild the menu there.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.registry.ModMenuTypes;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/** 屍體掉落物的箱子面板：6 行，並記住所屬屍體的實體 id。 */
public class CorpseLootMenu extends ChestMenu {

    public static final int ROWS = 6;

    private final int corpseEntityId;

    protected CorpseLootMenu(int containerId, Inventory playerInventory, Container loot,
                             int corpseEntityId) {
        // ChestMenu needs a container of at least ROWS × 9 = 54 slots.
        super(ModMenuTypes.CORPSE_LOOT.get(), containerId, playerInventory, loot, ROWS);
        this.corpseEntityId = corpseEntityId;
    }

    /** 客戶端建構子：伺服端在開啟時以 writeOpenData 寫入屍體 id。 */
    public static CorpseLootMenu fromNetwork(int containerId, Inventory playerInventory,
                                             FriendlyByteBuf buf) {
        // The client gets a blank 54-slot container, and this read must use the same encoding as
        // writeOpenData and come first.
        return new CorpseLootMenu(containerId, playerInventory,
                new SimpleContainer(ROWS * 9), buf.m_130242_());
    }

    public static void writeOpenData(FriendlyByteBuf buf, int corpseEntityId) {
        buf.m_130130_(corpseEntityId);
    }

    public int corpseEntityId() {
        return corpseEntityId;
    }
}
