/*
 * Draws the banner block entity only for its PART 4 state, on a plane pushed slightly forward and
 * turned to the block's facing. With empty text it draws one quad of the print texture. Otherwise
 * each code point of the text becomes its own line, stacked top to bottom, centered, and scaled so
 * the column fits.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.block.QingqiuBannerBlock;
import com.teldavo.cultivation.block.QingqiuBannerBlockEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Thin standing board: a printed texture when empty, otherwise its text as a vertical column of characters. */
public final class QingqiuBannerRenderer implements BlockEntityRenderer<QingqiuBannerBlockEntity> {
    private static final ResourceLocation PRINT = new ResourceLocation("teldavo_cultivation",
            "textures/block/qingqiu_banner_print.png");

    public QingqiuBannerRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override
    public void m_6922_(QingqiuBannerBlockEntity be, float partialTicks, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // Other PART values draw nothing, so one block of the group carries the whole drawing.
        if (be.m_58900_().m_61143_(QingqiuBannerBlock.PART) != 4) return;
        pose.m_85836_();
        boolean top = be.m_58900_().m_61143_(QingqiuBannerBlock.TOP_ANCHOR);
        // The anchor height depends on TOP_ANCHOR, and the non-top case also squashes Y by 24/26.
        pose.m_85837_(.5, top ? .5 : 0.15384615384615374, .5);
        if (!top) pose.m_85841_(1, 24 / 26F, 1);
        // Rotates about Y by the negated angle of the block's facing so the face follows the
        // placement direction.
        pose.m_252781_(Axis.f_252436_.m_252977_(
                -be.m_58900_().m_61143_(QingqiuBannerBlock.f_54117_).m_122435_()));
        pose.m_85836_();
        // Moves the face 0.0631 forward along local Z so it lies in front of the block geometry.
        pose.m_85837_(0, 0, 0.0631);
        if (be.text().isEmpty()) {
            VertexConsumer c = buffers.m_6299_(RenderType.m_110458_(PRINT));
            var p = pose.m_85850_().m_252922_();
            var n = pose.m_85850_().m_252943_();
            // Corners run top-left, bottom-left, bottom-right, top-right over 18/16 wide by 1.5625
            // tall; U covers 8 to 56 of a 64-wide texture and V covers 0.096774 to 0.903226.
            c.m_252986_(p, -9 / 16F, 1.3125F, 0).m_6122_(255, 255, 255, 255).m_7421_(8 / 64F, 0.096774F)
                    .m_86008_(overlay).m_85969_(light).m_252939_(n, 0, 0, 1).m_5752_();
            c.m_252986_(p, -9 / 16F, -0.25F, 0).m_6122_(255, 255, 255, 255).m_7421_(8 / 64F, 0.903226F)
                    .m_86008_(overlay).m_85969_(light).m_252939_(n, 0, 0, 1).m_5752_();
            c.m_252986_(p, 9 / 16F, -0.25F, 0).m_6122_(255, 255, 255, 255).m_7421_(56 / 64F, 0.903226F)
                    .m_86008_(overlay).m_85969_(light).m_252939_(n, 0, 0, 1).m_5752_();
            c.m_252986_(p, 9 / 16F, 1.3125F, 0).m_6122_(255, 255, 255, 255).m_7421_(56 / 64F, 0.096774F)
                    .m_86008_(overlay).m_85969_(light).m_252939_(n, 0, 0, 1).m_5752_();
        } else {
            Font font = Minecraft.m_91087_().f_91062_;
            // Splits by code point, not char, so characters outside the basic plane stay whole.
            List<String> glyphs = be.text().codePoints()
                    .mapToObj(c -> new String(Character.toChars(c))).toList();
            // Fits the column into 1.4 units at 10 font units per glyph, capped at 0.09: one glyph
            // gives min(0.09, 0.14) = 0.09, four give 0.035, so 4*10*0.035 = 1.4.
            float scale = Math.min(.09F, 1.4F / (glyphs.size() * 10));
            // Raises by half the column height above 0.53125 so the column is centered there, and
            // 0.001 forward to sit in front of the quad.
            pose.m_85837_(0, 0.53125 + glyphs.size() * 10 * scale / 2, .001);
            // Negative Y makes increasing i move downward.
            pose.m_85841_(scale, -scale, scale);
            for (int i = 0; i < glyphs.size(); i++) {
                // Subtracting half of each glyph's width centers it; drawn in 0x352D2A with no
                // shadow.
                font.m_271703_(glyphs.get(i), -font.m_92895_(glyphs.get(i)) / 2F, i * 10, 0x352D2A,
                        false, pose.m_85850_().m_252922_(), buffers, Font.DisplayMode.NORMAL, 0, light);
            }
        }
        // Two pops match the two pushes above.
        pose.m_85849_();
        pose.m_85849_();
    }

    @Override
    public int m_142163_() {
        // View distance of 64 reported for this renderer.
        return 64;
    }
}
