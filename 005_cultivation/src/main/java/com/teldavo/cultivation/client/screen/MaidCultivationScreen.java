/*
 * Maid cultivation menu screen that reuses CultivationScreen and stays open only while the
 * player's current menu field still holds this menu and the menu's m_6875_ check passes for the
 * player. Closing first closes the player's container when it is still this menu, then runs the
 * base close. A static helper answers a server appearance prompt with a confirmation dialog and
 * sends back accept or cancel.
 */
package com.teldavo.cultivation.client.screen;

import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;
import com.teldavo.cultivation.network.MaidAppearancePromptPacket;
import com.teldavo.cultivation.network.MaidPanelActionPacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

public final class MaidCultivationScreen extends CultivationScreen
        implements MenuAccess<MaidCultivationMenu> {
    public MaidCultivationScreen(MaidCultivationMenu menu, Inventory inventory, Component title) {
        super(menu);
    }

    @Override
    public MaidCultivationMenu m_6262_() {
        // Returns the menu kept by the base class.
        return maidMenu;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Checked every tick: closes once there is no player, the player's menu has been replaced,
        // or the menu check fails.
        if (f_96541_.f_91074_ == null || f_96541_.f_91074_.f_36096_ != maidMenu
                || !maidMenu.m_6875_(f_96541_.f_91074_)) {
            m_7379_();
        }
    }

    @Override
    public void m_7379_() {
        // The container is closed only while it is still this menu, so a menu that has already
        // been replaced is left alone.
        if (f_96541_.f_91074_ != null && f_96541_.f_91074_.f_36096_ == maidMenu) {
            f_96541_.f_91074_.m_6915_();
        }
        super.m_7379_();
    }

    private static Component tr(String key) {
        return Component.m_237115_("maid.teldavo_cultivation.panel." + key);
    }

    public static void confirmAppearance(MaidAppearancePromptPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        Entity entity = minecraft.f_91073_.m_6815_(packet.entityId());
        // Drops the prompt when the id no longer maps to an entity with the packet's UUID, so an
        // id reused by another entity gets no dialog.
        if (entity == null || !entity.m_20148_().equals(packet.entityUuid())) {
            return;
        }
        // Remembers the current screen to reopen after the answer; the reply echoes id, UUID and
        // nonce, with 0 for both numeric fields.
        Screen previous = minecraft.f_91080_;
        minecraft.m_91152_(new ConfirmScreen(accept -> {
            ModNetwork.CHANNEL.sendToServer(new MaidPanelActionPacket(packet.entityId(), packet.entityUuid(),
                    0, accept ? "appearance_accept" : "appearance_cancel", packet.nonce(), 0));
            minecraft.m_91152_(previous);
        }, tr("appearance.title"), tr("appearance.warning")));
    }
}
