/*
 * Draws a status panel: a dark backing with a drop shadow and edge lines, then a title, an
 * identity line on the left and a coloured morality line on the right. Qi and health bars follow,
 * with a shield bar above them when a shield status is present. Everything is laid out in panel
 * units on whatever pose the caller has set up, with the bottom edge at y 0 and the panel
 * extending to negative y. A single alpha from the View fades every colour through withAlpha. Text
 * is fitted by scaling it to a width limit, and each element gets its own z from the MAIN_Z
 * constants so the stacked layers stay apart.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.PersonalSpiritShieldStatusClient;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

final class OverheadStatusPanel {
    static final float OVERHEAD_SCALE = 0.018F;
    static final double OVERHEAD_Y_OFFSET = 0.72D;
    static final double OVERHEAD_RENDER_DISTANCE = 64.0D;
    static final float OVERHEAD_WIDTH = 132.0F;
    static final float OVERHEAD_HEIGHT = 40.0F;
    /**
     * With a shield the panel is 9.5 units taller. This is the same step that moves the qi row
     * from 21 to 30.5 and health from 30.5 to 40, leaving the shield bar where the qi row normally
     * sits.
     */
    static final float SHIELDED_OVERHEAD_HEIGHT = 49.5F;
    static final float OVERHEAD_PADDING = 4.0F;
    /**
     * 132 minus 2 × 4 gives 124 units, the width shared by every bar.
     */
    static final float BAR_WIDTH = OVERHEAD_WIDTH - OVERHEAD_PADDING * 2.0F;
    static final float BAR_HEIGHT = 7.5F;
    /**
     * The identity and morality limits add to 113, leaving an 11-unit gap inside the 124-unit
     * inner width between the left- and right-aligned meta lines when both fit.
     */
    static final float IDENTITY_TEXT_WIDTH = 72.0F;
    static final float MORALITY_TEXT_WIDTH = 41.0F;
    static final float TITLE_TEXT_SCALE = 1.02F;
    static final float META_TEXT_SCALE = 0.86F;
    private static final float BAR_TEXT_SCALE = 0.8F;
    static final float TITLE_Y = 2.0F;
    static final float META_Y = 11.5F;
    private static final float NORMAL_SHIELD_Y = 21.0F;
    private static final float NORMAL_QI_Y = 21.0F;
    private static final float NORMAL_HEALTH_Y = 30.5F;
    private static final float SHIELDED_QI_Y = 30.5F;
    private static final float SHIELDED_HEALTH_Y = 40.0F;
    /**
     * Colours are ARGB; withAlpha scales their top byte by the view's alpha.
     */
    static final int OVERHEAD_BG = 0xA9000000;
    static final int OVERHEAD_SHADOW = 0x52000000;
    static final int OVERHEAD_EDGE = 0x48FFFFFF;
    static final int OVERHEAD_EDGE_DARK = 0x7A000000;
    static final int OVERHEAD_TEXT = 0xFFF7F3EA;
    static final int OVERHEAD_TEXT_DIM = 0xFFD0D0D0;
    static final int RIGHTEOUS_TEXT = 0xFF7EBBFF;
    static final int NEUTRAL_TEXT = 0xFFE8E8E8;
    static final int EVIL_TEXT = 0xFFFF6262;
    static final int SHIELD_FILL = 0xF5FFFFFF;
    static final int SHIELD_TEXT_DARK = 0xFF111820;
    static final int SHIELD_TEXT_OUTLINE = 0xFFFFFFFF;
    private static final int BAR_TEXT_SHADOW = 0xC8000000;
    private static final float BAR_TEXT_SHADOW_OFFSET = 0.8F;
    private static final int BAR_TRACK = 0xC8141414;
    private static final int BAR_TRACK_EDGE = 0x50000000;
    static final int HEALTH_FILL = 0xFFE05757;
    static final int QI_FILL = 0xFF45A8D8;
    /**
     * Depths step down from 0 to -3 in drawing order (shadow, panel, edges, bar track, track edge,
     * fill, text shadow, text), so no two stacked elements share a depth.
     */
    static final float MAIN_Z_SHADOW = 0.0F;
    static final float MAIN_Z_PANEL = -0.5F;
    static final float MAIN_Z_EDGE = -1.0F;
    static final float MAIN_Z_BAR = -1.5F;
    static final float MAIN_Z_BAR_EDGE = -1.75F;
    static final float MAIN_Z_FILL = -2.0F;
    static final float MAIN_Z_TEXT_SHADOW = -2.5F;
    static final float MAIN_Z_TEXT = -3.0F;

    private OverheadStatusPanel() {
    }

    /**
     * Sets where the anchor x falls on the text: its left edge, its middle or its right edge.
     */
    enum TextAlign {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Holds everything one panel needs. A null shieldStatus means no shield bar and the shorter
     * layout, and alpha multiplies every colour.
     */
    record View(
            Component title,
            Component identityLine,
            Component moralityLine,
            int moralityColor,
            long currentQi,
            long maxQi,
            float health,
            float maxHealth,
            @Nullable PersonalSpiritShieldStatusClient.OverheadStatus shieldStatus,
            float alpha
    ) {
    }

    static void render(View view, PoseStack poseStack, MultiBufferSource buffers, Font font) {
        float panelAlpha = view.alpha();
        // A near-zero alpha draws nothing at all.
        if (panelAlpha <= 0.01F) {
            return;
        }
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        boolean shieldActive = view.shieldStatus() != null;
        float panelHeight = shieldActive ? SHIELDED_OVERHEAD_HEIGHT : OVERHEAD_HEIGHT;
        // The panel spans x -66..66 and y -panelHeight..0, so it sits entirely on one side of the
        // caller's anchor point.
        float left = -OVERHEAD_WIDTH / 2.0F;
        float top = -panelHeight;
        float right = OVERHEAD_WIDTH / 2.0F;
        float bottom = 0.0F;
        float innerLeft = left + OVERHEAD_PADDING;
        float innerRight = right - OVERHEAD_PADDING;
        // The drop shadow is offset by 1.2 units on both axes and sits behind the panel body.
        drawRect(buffers, mat, left + 1.2F, top + 1.2F, right + 1.2F, bottom + 1.2F,
                withAlpha(OVERHEAD_SHADOW, panelAlpha), MAIN_Z_SHADOW);
        drawRect(buffers, mat, left, top, right, bottom,
                withAlpha(OVERHEAD_BG, panelAlpha), MAIN_Z_PANEL);
        // Adds a one-unit light line along the top and a dark line along the bottom.
        drawRect(buffers, mat, left, top, right, top + 1.0F,
                withAlpha(OVERHEAD_EDGE, panelAlpha), MAIN_Z_EDGE);
        drawRect(buffers, mat, left, bottom - 1.0F, right, bottom,
                withAlpha(OVERHEAD_EDGE_DARK, panelAlpha), MAIN_Z_EDGE);

        // The title may use the full 124-unit inner width. Identity is anchored left at innerLeft
        // and morality right at innerRight, each within its own width limit.
        drawMainTextFit(poseStack, buffers, font, view.title(), innerLeft, top + TITLE_Y,
                innerRight - innerLeft, withAlpha(OVERHEAD_TEXT, panelAlpha), TextAlign.LEFT,
                TITLE_TEXT_SCALE, 0.6F);
        drawMainTextFit(poseStack, buffers, font, view.identityLine(), innerLeft, top + META_Y, IDENTITY_TEXT_WIDTH,
                withAlpha(OVERHEAD_TEXT_DIM, panelAlpha), TextAlign.LEFT, META_TEXT_SCALE, 0.6F);
        drawMainTextFit(poseStack, buffers, font, view.moralityLine(), innerRight, top + META_Y, MORALITY_TEXT_WIDTH,
                withAlpha(view.moralityColor(), panelAlpha), TextAlign.RIGHT, META_TEXT_SCALE, 0.6F);

        // Negative values count as zero, and a zero max gives an empty bar instead of a division
        // by zero; qi 250 of 1000 gives 0.25.
        long qi = Math.max(0L, view.currentQi());
        long maxQi = Math.max(0L, view.maxQi());
        float qiRatio = maxQi <= 0L ? 0.0F : Mth.m_14036_((float) qi / (float) maxQi, 0.0F, 1.0F);
        float qiY = top + (shieldActive ? SHIELDED_QI_Y : NORMAL_QI_Y);
        if (view.shieldStatus() != null) {
            float shieldRatio = view.shieldStatus().fillRatio();
            drawBar(poseStack, buffers, font, -OVERHEAD_WIDTH / 2.0F + OVERHEAD_PADDING, top + NORMAL_SHIELD_Y,
                    BAR_WIDTH, BAR_HEIGHT, shieldRatio, SHIELD_FILL, view.shieldStatus().text(),
                    SHIELD_TEXT_DARK, SHIELD_TEXT_OUTLINE, panelAlpha);
        }
        // Within render, only the shield bar uses an outline; the qi and health labels are plain
        // white, built from translation keys, with the qi numbers formatted by
        // PersonalSpiritShieldStatusClient.
        drawBar(poseStack, buffers, font, -OVERHEAD_WIDTH / 2.0F + OVERHEAD_PADDING, qiY, BAR_WIDTH,
                BAR_HEIGHT, qiRatio, QI_FILL,
                Component.m_237110_("hud.teldavo_cultivation.npc_overhead.qi_bar",
                        PersonalSpiritShieldStatusClient.formatOverheadNumber(qi),
                        PersonalSpiritShieldStatusClient.formatOverheadNumber(maxQi)),
                0xFFFFFFFF, null, panelAlpha);

        // Health is rounded to whole numbers and max health is kept at least 1, so 7.6 of 20 shows
        // 8/20 and fills 0.4.
        int health = Math.max(0, Math.round(view.health()));
        int maxHealth = Math.max(1, Math.round(view.maxHealth()));
        float healthY = top + (shieldActive ? SHIELDED_HEALTH_Y : NORMAL_HEALTH_Y);
        drawBar(poseStack, buffers, font, -OVERHEAD_WIDTH / 2.0F + OVERHEAD_PADDING, healthY, BAR_WIDTH,
                BAR_HEIGHT, Mth.m_14036_((float) health / (float) maxHealth, 0.0F, 1.0F), HEALTH_FILL,
                Component.m_237110_("hud.teldavo_cultivation.npc_overhead.health_bar",
                        Integer.toString(health), Integer.toString(maxHealth)),
                0xFFFFFFFF, null, panelAlpha);
    }

    /**
     * Draws a track, a thin top strip, an inset fill and a centred label. The label is fitted to
     * the bar width less padding and drawn over a drop shadow, plain when outlineColor is null and
     * outlined otherwise.
     */
    static void drawBar(
            PoseStack poseStack,
            MultiBufferSource buffers,
            Font font,
            float x,
            float y,
            float width,
            float height,
            float ratio,
            int fill,
            Component text,
            int textColor,
            @Nullable Integer outlineColor,
            float alpha
    ) {
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        drawRect(buffers, mat, x, y, x + width, y + height, withAlpha(BAR_TRACK, alpha), MAIN_Z_BAR);
        drawRect(buffers, mat, x, y, x + width, y + 0.8F,
                withAlpha(BAR_TRACK_EDGE, alpha), MAIN_Z_BAR_EDGE);
        // The fill is inset one unit on each side, so a 124-wide bar at ratio 0.5 fills 61 units
        // starting at x+1. A ratio outside 0..1 is held within the track.
        float fillWidth = Mth.m_14036_((width - 2.0F) * ratio, 0.0F, width - 2.0F);
        // Skipping a zero width means an empty bar emits no fill quad.
        if (fillWidth > 0.0F) {
            drawRect(buffers, mat, x + 1.0F, y + 1.0F, x + 1.0F + fillWidth, y + height - 1.0F,
                    withAlpha(fill, alpha), MAIN_Z_FILL);
        }
        // The shadow copy goes first, shifted 0.8 units down and right at its own depth, so the
        // label drawn next sits over it.
        drawMainTextShadowFit(poseStack, buffers, font, text, x + width / 2.0F, y - 0.2F,
                width - OVERHEAD_PADDING, withAlpha(BAR_TEXT_SHADOW, alpha), BAR_TEXT_SCALE, 0.6F);
        if (outlineColor == null) {
            drawMainTextFit(poseStack, buffers, font, text, x + width / 2.0F, y - 0.2F,
                    width - OVERHEAD_PADDING, withAlpha(textColor, alpha), TextAlign.CENTER,
                    BAR_TEXT_SCALE, 0.6F);
        } else {
            drawMainOutlinedTextFit(poseStack, buffers, font, text, x + width / 2.0F, y - 0.2F,
                    width - OVERHEAD_PADDING, withAlpha(textColor, alpha), withAlpha(outlineColor, alpha),
                    BAR_TEXT_SCALE, 0.6F);
        }
    }

    /**
     * Uses the same width fitting as drawMainTextFit but always centred, drawn in shadowColor at
     * MAIN_Z_TEXT_SHADOW.
     */
    private static void drawMainTextShadowFit(
            PoseStack poseStack,
            MultiBufferSource buffers,
            Font font,
            Component text,
            float centerX,
            float y,
            float maxWidth,
            int shadowColor,
            float maxScale,
            float minScale
    ) {
        Component boldText = text.m_6881_().m_130938_(style -> style.m_131136_(true));
        int textWidth = Math.max(1, font.m_92852_(boldText));
        float scale = Math.min(maxScale, Math.max(Mth.m_14036_(minScale, 0.2F, maxScale),
                maxWidth / (float) textWidth));
        float drawX = centerX - textWidth * scale / 2.0F;
        // The push and pop keep this translate and scale from leaking into later drawing; the font
        // draws at the local origin.
        poseStack.m_85836_();
        poseStack.m_252880_(drawX + BAR_TEXT_SHADOW_OFFSET, y + BAR_TEXT_SHADOW_OFFSET, MAIN_Z_TEXT_SHADOW);
        poseStack.m_85841_(scale, scale, 1.0F);
        font.m_272077_(boldText, 0.0F, 0.0F, shadowColor, false,
                poseStack.m_85850_().m_252922_(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0,
                LightTexture.f_109885_);
        poseStack.m_85849_();
    }

    /**
     * Draws centred fitted text with outlineColor around it, at MAIN_Z_TEXT.
     */
    private static void drawMainOutlinedTextFit(
            PoseStack poseStack,
            MultiBufferSource buffers,
            Font font,
            Component text,
            float centerX,
            float y,
            float maxWidth,
            int textColor,
            int outlineColor,
            float maxScale,
            float minScale
    ) {
        Component boldText = text.m_6881_().m_130938_(style -> style.m_131136_(true));
        int textWidth = Math.max(1, font.m_92852_(boldText));
        float scale = Math.min(maxScale, Math.max(Mth.m_14036_(minScale, 0.2F, maxScale),
                maxWidth / (float) textWidth));
        poseStack.m_85836_();
        poseStack.m_252880_(centerX - textWidth * scale / 2.0F, y, MAIN_Z_TEXT);
        poseStack.m_85841_(scale, scale, 1.0F);
        font.m_168645_(boldText.m_7532_(), 0.0F, 0.0F, textColor, outlineColor,
                poseStack.m_85850_().m_252922_(), buffers, LightTexture.f_109885_);
        poseStack.m_85849_();
    }

    static void drawMainTextFit(
            PoseStack poseStack,
            MultiBufferSource buffers,
            Font font,
            Component text,
            float anchorX,
            float y,
            float maxWidth,
            int color,
            TextAlign align,
            float maxScale,
            float minScale
    ) {
        // The re-styled component is both measured and drawn, so the width used for fitting
        // matches what appears.
        Component boldText = text.m_6881_().m_130938_(style -> style.m_131136_(true));
        // A floor of 1 keeps empty text from dividing by zero.
        int textWidth = Math.max(1, font.m_92852_(boldText));
        // Scale shrinks to fit maxWidth but stays between minScale (clamped to at least 0.2) and
        // maxScale. A 150-wide title in 124 units scales to about 0.83, while a 300-wide one stops
        // at 0.6 and draws 180 wide, spilling past the limit.
        float scale = Math.min(maxScale, Math.max(Mth.m_14036_(minScale, 0.2F, maxScale), maxWidth / (float) textWidth));
        float scaledWidth = textWidth * scale;
        // For example, right-aligned text that is 50 units wide after scaling, anchored at 62,
        // starts at x 12.
        float drawX = switch (align) {
            case LEFT -> anchorX;
            case CENTER -> anchorX - scaledWidth / 2.0F;
            case RIGHT -> anchorX - scaledWidth;
        };
        poseStack.m_85836_();
        poseStack.m_252880_(drawX, y, MAIN_Z_TEXT);
        poseStack.m_85841_(scale, scale, 1.0F);
        font.m_272077_(boldText, 0.0F, 0.0F, color, false, poseStack.m_85850_().m_252922_(), buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, LightTexture.f_109885_);
        poseStack.m_85849_();
    }

    /**
     * Emits one quad into a consumer requested from buffers, with corners in the order minX/maxY,
     * maxX/maxY, maxX/minY, minX/minY.
     */
    static void drawRect(MultiBufferSource buffers, Matrix4f mat, float minX, float minY, float maxX, float maxY,
                         int color, float z) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
        // The unsigned shift makes an alpha above 0x7F, such as 0xA9 = 169, come out positive.
        int a = color >>> 24;
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        vc.m_252986_(mat, minX, maxY, z).m_6122_(r, g, b, a)
                .m_85969_(LightTexture.f_109885_).m_5752_();
        vc.m_252986_(mat, maxX, maxY, z).m_6122_(r, g, b, a)
                .m_85969_(LightTexture.f_109885_).m_5752_();
        vc.m_252986_(mat, maxX, minY, z).m_6122_(r, g, b, a)
                .m_85969_(LightTexture.f_109885_).m_5752_();
        vc.m_252986_(mat, minX, minY, z).m_6122_(r, g, b, a)
                .m_85969_(LightTexture.f_109885_).m_5752_();
    }

    /**
     * Scales only the alpha byte, with the multiplier clamped to 0..1 and RGB kept: 0xA9 at 0.5
     * gives round(84.5) = 85, i.e. 0x55. A colour whose alpha is 0 stays at 0.
     */
    static int withAlpha(int color, float multiplier) {
        int sourceAlpha = color >>> 24;
        int resultAlpha = Mth.m_14045_(Math.round(sourceAlpha * Mth.m_14036_(multiplier, 0.0F, 1.0F)), 0, 255);
        return color & 0x00FFFFFF | resultAlpha << 24;
    }
}
