/*
 * Draws a billboarded ratio bar over each pedestal from the cached fortune points, bobbing gently.
 * It builds the two percent labels only when the value changes, sizes a background to fit them,
 * then draws a blue/red split bar and the two labels. Nothing is drawn while the points are
 * unknown.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.block.FortuneAstrolabeBlock;
import com.teldavo.cultivation.cultivation.MoralityHelper;
import com.teldavo.cultivation.cultivation.faction.FactionFortune;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

/** A small ratio board floating above the fortune astrolabe, facing the camera. */
public final class FortuneAstrolabeRenderer implements BlockEntityRenderer<FortuneAstrolabeBlock.Pedestal> {
    /**
     * The -1 start guarantees the labels are built on the first frame, since drawing only happens
     * for values of 0 or more.
     */
    private int lastFortune = -1;
    private Component left;
    private Component right;

    public FortuneAstrolabeRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(FortuneAstrolabeBlock.Pedestal pedestal, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        int fortune = FactionFortuneClient.points(MoralityHelper.Path.RIGHTEOUS);
        if (fortune < 0) return;
        Minecraft mc = Minecraft.m_91087_();
        // One full bob cycle every 120 ticks, with an amplitude of 0.04 blocks.
        double bob = Math.sin((((pedestal.m_58904_().m_46467_() % 120L) + partialTick) * Math.PI) / 60.0) * 0.04;
        pose.m_85836_();
        pose.m_85837_(0.5, 1.64 + bob, 0.5);
        pose.m_252781_(mc.m_91290_().m_253208_());
        // Flips X and Y so the text's downward Y axis reads upright; one unit here is 0.014
        // blocks.
        pose.m_85841_(-0.014f, -0.014f, 0.014f);
        Matrix4f m = pose.m_85850_().m_252922_();
        if (fortune != lastFortune) {
            lastFortune = fortune;
            left = Component.m_237110_("fortune_board.ratio_light", FactionFortune.percent(fortune));
            right = Component.m_237110_("fortune_board.ratio_dark", FactionFortune.percent(10000 - fortune));
        }
        // The half width is at least 58, otherwise the wider label plus 6 units of margin.
        int half = Math.max(58, Math.max(mc.f_91062_.m_92852_(left), mc.f_91062_.m_92852_(right)) + 6);
        quad(buffers, m, -half, -9, half, 10, 1.0f, 0xFF211F29);
        // The thin top rule and the bar use smaller insets than the background, keeping the layers
        // at distinct depths.
        quad(buffers, m, -half, -10, half, -9, 0.35f, 0xFFE4C792);
        // For example, half 58 and fortune 6500 give -58 + round(116 × 0.65) = 17.
        int split = -half + Math.round(2f * half * fortune / 10000.0f);
        quad(buffers, m, -half, 6, split, 9, 0.2f, 0xFF4887CE);
        quad(buffers, m, split, 6, half, 9, 0.2f, 0xFF973746);
        // The left label starts 3 units from the left edge; the right label is right-aligned 3
        // units from the right edge, both at full brightness.
        mc.f_91062_.m_272077_(left, -half + 3, -5.0f, 0xFFC6E4FF, false, m, buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        mc.f_91062_.m_272077_(right, half - 3 - mc.f_91062_.m_92852_(right), -5.0f, 0xFFFFC8C7, false, m, buffers, Font.DisplayMode.NORMAL, 0, 0xF000F0);
        pose.m_85849_();
    }

    private static void quad(MultiBufferSource buffers, Matrix4f m, int x1, int y1, int x2, int y2, float inset, int argb) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
        // The four corners are emitted in order around the rectangle, all at the same inset, with
        // full-bright light.
        vc.m_252986_(m, x1, y1, inset).m_193479_(argb).m_85969_(0xF000F0).m_5752_();
        vc.m_252986_(m, x1, y2, inset).m_193479_(argb).m_85969_(0xF000F0).m_5752_();
        vc.m_252986_(m, x2, y2, inset).m_193479_(argb).m_85969_(0xF000F0).m_5752_();
        vc.m_252986_(m, x2, y1, inset).m_193479_(argb).m_85969_(0xF000F0).m_5752_();
    }
}
