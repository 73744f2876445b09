/*
 * Fills an axis-aligned rectangle with one ARGB colour by writing four vertices through the
 * current pose into the buffer for a single render type. Corners may be passed in either order
 * because they are normalised first, and vertices sit at depth 0 in right-bottom, right-top,
 * left-top, left-bottom order.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

final class PopupGeometry {
    private PopupGeometry() {}

    static void fill(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        // Normalises corners, e.g. (10, 20, 4, 2) gives left 4, right 10, top 2, bottom 20.
        int right = Math.max(x1, x2), left = Math.min(x1, x2), bottom = Math.max(y1, y2), top = Math.min(y1, y2);
        // Channels are split from ARGB and scaled to 0..1, e.g. 0x80FF0000 gives alpha about 0.502
        // and red 1.0.
        float alpha = (color >>> 24 & 0xff) / 255.0F;
        float red = (color >>> 16 & 0xff) / 255.0F;
        float green = (color >>> 8 & 0xff) / 255.0F;
        float blue = (color & 0xff) / 255.0F;
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        VertexConsumer consumer = graphics.m_280091_().m_6299_(RenderType.m_285907_());
        consumer.m_252986_(pose, right, bottom, 0.0F).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(pose, right, top, 0.0F).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(pose, left, top, 0.0F).m_85950_(red, green, blue, alpha).m_5752_();
        consumer.m_252986_(pose, left, bottom, 0.0F).m_85950_(red, green, blue, alpha).m_5752_();
    }
}
