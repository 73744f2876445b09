/*
 * Builds the container for a realm gate core: one single-item core slot, then the player's 27 main
 * and 9 hotbar slots, plus five synced values. On the server, permissions and core fields come
 * straight from the block entity; on the client, the synced values fill the permission flags and
 * core fields. Clicks are gated by stillValid and the TowerClaimGates hooks, and a slot-0 snapshot
 * taken before each click is passed to QingqiuGates afterwards. Button 0 toggles the core on the
 * server.
 */
package com.teldavo.cultivation.realmgate;

import com.teldavo.cultivation.cultivation.tower.TowerClaimGates;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuGates;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class RealmGateMenu extends AbstractContainerMenu {
    public final RealmGateCore core;
    private final ContainerData data;
    private final boolean client;
    private boolean mayToggle;
    private boolean mayEdit;

    public RealmGateMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Client constructor: reads the core position from the open packet and casts the block
        // entity found there.
        this(id, inv, (RealmGateCore) inv.f_35978_.m_9236_().m_7702_(buf.m_130135_()));
    }

    // 服务端按方块实体实时判断权限；客户端使用同步下来的数据槽值。
    public RealmGateMenu(int id, Inventory inv, RealmGateCore core) {
        super((MenuType) RealmGateContent.MENU.get(), id);
        this.core = core;
        this.client = inv.f_35978_.m_9236_().f_46443_;
        this.data = new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Index 0 is status, 1 enabled, 2 may toggle, 3 origin()+1, and any other index
                // (4) may edit; 2 and 4 are evaluated for this menu's player.
                return index == 0 ? core.status : index == 1 ? (core.enabled ? 1 : 0)
                        : index == 2 ? (editable(inv.f_35978_) ? 1 : 0)
                        : index == 3 ? core.origin() + 1
                        : inventoryEditable(inv.f_35978_) ? 1 : 0;
            }

            @Override
            public void m_8050_(int index, int value) {
                // Index 3 has no branch, so the origin value is never written on the client.
                if (index == 0) {
                    core.status = value;
                } else if (index == 1) {
                    core.enabled = value != 0;
                } else if (index == 2) {
                    mayToggle = value != 0;
                } else if (index == 4) {
                    mayEdit = value != 0;
                }
            }

            @Override
            public int m_6499_() {
                return 5;
            }
        };
        m_38884_(data);

        // Slot 0 is the core's one-item slot; placing needs edit permission, a valid card and the
        // tower hook's approval.
        m_38897_(new Slot(core.inventory, 0, 24, 45) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return inventoryEditable(inv.f_35978_) && RealmGateContent.valid(stack)
                        && TowerClaimGates.mayInsert(core, stack, inv.f_35978_);
            }

            @Override
            public boolean m_8010_(Player player) {
                return inventoryEditable(player);
            }

            @Override
            public int m_6641_() {
                return 1;
            }
        });
        // Menu slots 1–27 map to player inventory 9–35 and slots 28–36 to hotbar 0–8, giving 37
        // slots in all.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(inv, 9 + row * 9 + column, 43 + column * 18, 161 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inv, column, 43 + column * 18, 219));
        }
    }

    public boolean editable(Player player) {
        return client ? mayToggle : core.canToggle(player);
    }

    public boolean inventoryEditable(Player player) {
        return client ? mayEdit : core.canEdit(player);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The player must be alive, the same core must still sit at its position, and the player
        // must be within 8 blocks (64 is the squared distance).
        return player.m_6084_() && player.m_9236_().m_7702_(core.m_58899_()) == core
                && player.m_20238_(Vec3.m_82512_(core.m_58899_())) <= 64.0D;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType action, Player player) {
        if (!m_6875_(player)) {
            return;
        }
        // 塔内领取闸门可拦截此次点击，拦截后重新同步全部数据。
        if (TowerClaimGates.interceptClick(core, slotId, action, player)) {
            m_182423_();
            return;
        }
        // 记录点击前的槽内物品，供点击后的处理比对。
        TowerClaimGates.beginEdit(player);
        // Copied so that later changes to the slot do not alter the snapshot.
        ItemStack before = core.inventory.m_8020_(0).m_41777_();
        try {
            super.m_150399_(slotId, button, action, player);
        } finally {
            // In finally, so the edit scope always closes and afterClick runs even if the click
            // throws.
            TowerClaimGates.endEdit();
            QingqiuGates.afterClick(core, player, before);
        }
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Only button 0 is handled, on the server, after the range and toggle-permission checks;
        // broadcastChanges pushes the new state at once.
        if (!player.m_9236_().f_46443_ && m_6875_(player) && core.canToggle(player)
                && id == 0) {
            core.toggle(player);
            m_38946_();
            return true;
        }
        return false;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (!m_6875_(player) || index < 0 || index >= this.f_38839_.size()) {
            return ItemStack.f_41583_;
        }
        Slot slot = this.f_38839_.get(index);
        ItemStack stack = slot.m_7993_();
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        ItemStack original = stack.m_41777_();
        if (index == 0) {
            // From the core slot the stack goes to slots 1–36, tried from slot 36 downward, and
            // only if it may be picked up.
            if (!slot.m_8010_(player) || !this.m_38903_(stack, 1, 37, true)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.f_38839_.get(0).m_5857_(stack) || !this.m_38903_(stack, 0, 1, false)) {
            return ItemStack.f_41583_;
        }
        // An emptied source slot is set to EMPTY; a partial move only marks the slot changed.
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        return original;
    }
}
