/*
 * Draws an item stack as a translucent ghost icon. The item is first rendered into a 64 by 64
 * offscreen target with a 16-unit orthographic projection, after the current projection, sorting
 * and model view are saved; a finally block restores them and rebinds the main framebuffer. The
 * target's texture is then drawn as a white-tinted quad at 0.38 alpha over the given square.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

final class NatalGhostIcon {
    /**
     * Created on the first call and reused by every later call.
     */
    private static TextureTarget target;

    private NatalGhostIcon() {
    }

    static void draw(GuiGraphics graphics, ItemStack stack, int x, int y, int size) {
        Minecraft mc = Minecraft.m_91087_();
        graphics.m_280262_();
        if (target == null) {
            // The clear colour is fully transparent, so pixels the item does not cover stay
            // see-through in the ghost.
            target = new TextureTarget(64, 64, true, Minecraft.f_91002_);
            target.m_83931_(0, 0, 0, 0);
        }
        // Projection and sorting are saved because they are replaced below and must be restored
        // afterwards.
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        // The model view is pushed and reset so the item is drawn at the target's origin,
        // unaffected by GUI transforms.
        modelView.m_85836_();
        modelView.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            target.m_83954_(Minecraft.f_91002_);
            target.m_83947_(true);
            // The 0 to 16 range with y flipped maps a 16 px item drawn at (0, 0) across the whole
            // 64 px target.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(
                    0, 16, 16, 0, -1000, 1000),
                    VertexSorting.f_276633_);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            // A separate graphics object draws into the target; it is flushed before the finally
            // block rebinds the main framebuffer.
            GuiGraphics itemGraphics = new GuiGraphics(mc, mc.m_91269_().m_110104_());
            itemGraphics.m_280480_(stack, 0, 0);
            itemGraphics.m_280262_();
        } finally {
            // Runs even if item rendering throws, so the main framebuffer, matrices and shader
            // colour are never left pointing at the offscreen state.
            mc.m_91385_().m_83947_(true);
            RenderSystem.setProjectionMatrix(projection, sorting);
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setShaderColor(1, 1, 1, 1);
        }
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth testing is off so the quad is not hidden by earlier GUI depth.
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, target.m_83975_());
        Matrix4f matrix = graphics.m_280168_().m_85850_().m_252922_();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        // V runs from 1 at the top to 0 at the bottom because framebuffer texture rows start at
        // the bottom; swapping them would draw the icon upside down.
        b.m_252986_(matrix, x, y + size, 160).m_7421_(0, 0)
                .m_85950_(1, 1, 1, .38f).m_5752_();
        b.m_252986_(matrix, x + size, y + size, 160).m_7421_(1, 0)
                .m_85950_(1, 1, 1, .38f).m_5752_();
        b.m_252986_(matrix, x + size, y, 160).m_7421_(1, 1)
                .m_85950_(1, 1, 1, .38f).m_5752_();
        b.m_252986_(matrix, x, y, 160).m_7421_(0, 1)
                .m_85950_(1, 1, 1, .38f).m_5752_();
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }
}
