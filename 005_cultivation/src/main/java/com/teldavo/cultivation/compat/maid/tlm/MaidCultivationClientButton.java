/*
 * Adds a cultivation side tab to the maid container screen on the client. register subscribes one
 * instance to the Forge event bus, guarded by a static flag so repeat calls add no second
 * subscriber. On each screen init the handler places the tab below the existing side tabs and,
 * when it is clicked, sends an "open" MaidPanelActionPacket naming the maid by m_19879_ and
 * m_20148_. CultivationTab draws the background strip from the maid mod's side-tab texture and the
 * mod's own 16 by 16 icon on top.
 */
package com.teldavo.cultivation.compat.maid.tlm;

import com.github.tartaricacid.touhoulittlemaid.api.event.client.MaidContainerGuiEvent;
import com.github.tartaricacid.touhoulittlemaid.client.gui.widget.button.MaidSideTabButton;
import com.github.tartaricacid.touhoulittlemaid.inventory.container.AbstractMaidContainer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.teldavo.cultivation.network.MaidPanelActionPacket;
import com.teldavo.cultivation.network.ModNetwork;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;

final class MaidCultivationClientButton {
    private static boolean registered;

    static void register() {
        if (!registered) {
            MinecraftForge.EVENT_BUS.register(new MaidCultivationClientButton());
            registered = true;
        }
    }

    @SubscribeEvent
    public void initialize(MaidContainerGuiEvent.Init event) {
        // Screens without a maid get no tab.
        var maid = ((AbstractMaidContainer) (Object) event.getGui().m_6262_()).getMaid();
        if (maid == null) {
            return;
        }
        // place the tab below the lowest existing side tab
        var last = event.getGui().m_6702_().stream().filter(MaidSideTabButton.class::isInstance)
                .map(MaidSideTabButton.class::cast)
                .max(Comparator.comparingInt(AbstractWidget::m_252907_));
        // The lowest tab is the one with the largest m_252907_; with no side tabs the tab falls
        // back to leftPos + 251 and topPos + 87.
        var x = last.map(AbstractWidget::m_252754_).orElse(event.getLeftPos() + 251);
        // One pixel of gap is left below the previous tab's m_252907_ plus m_93694_.
        var y = last.map(tab -> tab.m_252907_() + tab.m_93694_() + 1)
                .orElse(event.getTopPos() + 87);
        event.addButton("teldavo_cultivation:open", new CultivationTab(x, y,
                ignored -> ModNetwork.CHANNEL.sendToServer(new MaidPanelActionPacket(maid.m_19879_(),
                        maid.m_20148_(), 0, "open", "", 0))));
    }

    private static final class CultivationTab extends MaidSideTabButton {
        private static final ResourceLocation SIDE =
                new ResourceLocation("touhou_little_maid", "textures/gui/maid_gui_side.png");
        private static final ResourceLocation ICON =
                new ResourceLocation("teldavo_cultivation", "textures/gui/maid_cultivation_tab.png");

        private CultivationTab(int x, int y, Button.OnPress action) {
            super(x, y, 0, action, List.of(Component.m_237115_("maid.teldavo_cultivation.open")));
            m_93666_(Component.m_237115_("maid.teldavo_cultivation.open"));
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            RenderSystem.enableDepthTest();
            // Draws a 21 by 24 region from texture coordinates 235, 107, shifted 5 pixels right.
            graphics.m_280218_(SIDE, m_252754_() + 5, m_252907_(), 235, 107, 21, 24);
            // When m_198029_ holds, a wider 26 by 24 region from 209, 107 is drawn 2 pixels
            // further left over it.
            if (m_198029_()) {
                graphics.m_280218_(SIDE, m_252754_() + 2, m_252907_(), 209, 107, 26, 24);
            }
            graphics.m_280163_(ICON, m_252754_() + 6, m_252907_() + 4, 0.0F, 0.0F, 16, 16, 16, 16);
        }
    }
}
