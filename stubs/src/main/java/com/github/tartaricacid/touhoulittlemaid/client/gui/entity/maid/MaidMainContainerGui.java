// Stand-in for Touhou Little Maid's MaidMainContainerGui: the maid's main page; it draws nothing, and on init posts
// MaidContainerGuiEvent.Init so mods add their buttons (side tabs) to it.
package com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid;

import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.maid.MaidMainContainer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.common.MinecraftForge;

public class MaidMainContainerGui extends AbstractContainerScreen<MaidMainContainer> {
    public MaidMainContainerGui(MaidMainContainer menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        MaidContainerGuiEvent.Init event = new MaidContainerGuiEvent.Init(this, f_97735_, f_97736_);
        MinecraftForge.EVENT_BUS.post(event);
        for (AbstractWidget button : event.getButtons().values()) {
            m_142416_(button);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
