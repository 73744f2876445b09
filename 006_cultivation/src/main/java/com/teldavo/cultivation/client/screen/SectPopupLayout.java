/*
 * Fits a popup of a given design size inside the window, keeping a 6% margin, and centres it. The
 * result of scale is meant to be passed into left and top.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;

/** 宗门浮层的缩放与居中计算。 */
final class SectPopupLayout {
    private SectPopupLayout() {
    }

    static float scale(float designWidth, float designHeight) {
        Window window = Minecraft.m_91087_().m_91268_();
        // 除以 GUI 缩放，因为 GuiGraphics 的逻辑坐标还会再乘上该值。
        double gui = window.m_85449_();
        // E.g. 1920×1080 window, design 640×386, GUI scale 2: min(2.82, 2.63) / 2 ≈ 1.315.
        return (float) (Math.min(window.m_85441_() * .94 / designWidth,
                window.m_85442_() * .94 / designHeight) / gui);
    }

    static float left(float designWidth, float scale) {
        Window window = Minecraft.m_91087_().m_91268_();
        // Same example: (960 - 640 × 1.315) / 2 ≈ 59.2.
        return (float) (window.m_85441_() / window.m_85449_() - designWidth * scale) / 2F;
    }

    static float top(float designHeight, float scale) {
        Window window = Minecraft.m_91087_().m_91268_();
        return (float) (window.m_85442_() / window.m_85449_() - designHeight * scale) / 2F;
    }
}
