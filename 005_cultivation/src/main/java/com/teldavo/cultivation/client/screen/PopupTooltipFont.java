/*
 * Client-side listener that, before a tooltip renders, switches its font to the Minecraft
 * instance's f_91062_ font. This happens when the tooltip uses a PopupFont or the open
 * CultivationScreen's bookFont; other tooltips keep their font.
 */
package com.teldavo.cultivation.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 把使用悬浮弹窗字体或修仙书字体的 Tooltip 改回原版字体。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class PopupTooltipFont {
    private PopupTooltipFont() {}

    @SubscribeEvent
    public static void useVanillaFont(RenderTooltipEvent.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The book-font check applies only while a CultivationScreen is the current screen, and
        // compares fonts by identity.
        if (event.getFont() instanceof PopupFont || minecraft.f_91080_ instanceof CultivationScreen book && event.getFont() == book.bookFont())
            event.setFont(minecraft.f_91062_);
    }
}
