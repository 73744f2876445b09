/*
 * Six-row corpse loot menu that carries the corpse's entity id and, on the client, an aptitude
 * snapshot read from the opening data.
 */
package com.teldavo.cultivation.inventory;

import com.teldavo.cultivation.entity.npc.CorpseAptitudeSnapshot;
import com.teldavo.cultivation.registry.ModMenuTypes;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class CorpseLootMenu extends JournaledLootMenu {
    public static final int ROWS = 6;

    /**
     * Present on both sides; on the client it is the first value read from the opening data.
     */
    private final int corpseEntityId;

    /** 客户端使用，从菜单打开数据中读取。 */
    public CorpseAptitudeSnapshot storedSnapshot = CorpseAptitudeSnapshot.UNKNOWN;

    protected CorpseLootMenu(int containerId,
                             Inventory playerInventory,
                             Container loot,
                             int corpseEntityId) {
        super(ModMenuTypes.CORPSE_LOOT.get(), containerId, playerInventory, loot, ROWS);
        this.corpseEntityId = corpseEntityId;
    }

    /** 客户端用空容器恢复。 */
    public static CorpseLootMenu fromNetwork(int containerId,
                                             Inventory playerInventory,
                                             FriendlyByteBuf buffer) {
        // The client gets a blank 54-slot container to mirror the loot. The entity id is read
        // before the snapshot tag, so the opening data must be laid out in that order.
        CorpseLootMenu menu = new CorpseLootMenu(
                containerId, playerInventory, new SimpleContainer(ROWS * 9), buffer.m_130242_());
        menu.storedSnapshot = CorpseAptitudeSnapshot.fromNbt(buffer.m_130260_());
        return menu;
    }

    public static void writeOpenData(FriendlyByteBuf buffer, int corpseEntityId) {
        buffer.m_130130_(corpseEntityId);
    }

    public int corpseEntityId() {
        return corpseEntityId;
    }
}
