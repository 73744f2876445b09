/*
 * Draws a floating status panel from a View snapshot. The panel is a shaded rectangle holding a
 * title, an identity line, a right-aligned morality line, and stacked bars for an optional shield,
 * qi, health and optional cultivation progress. render works out the panel height first, because
 * the panel grows upward from the current pose origin (its bottom edge sits at y 0) and every row
 * is placed relative to its top. Text drawing and height reservation both go through wrappedExtra,
 * so the space reserved matches the lines actually drawn. Every color passes through withAlpha, so
 * the whole panel fades with the View's alpha.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.PersonalSpiritShieldStatusClient;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

final class OverheadStatusPanel {
    static final float OVERHEAD_SCALE = 0.018f;
    static final double OVERHEAD_Y_OFFSET = 0.72D;
    static final double OVERHEAD_RENDER_DISTANCE = 64.0D;
    static final float OVERHEAD_WIDTH = 132.0f;
    static final float OVERHEAD_HEIGHT = 40.0f;
    /**
     * The shield bar adds one row: 49.5 is the 40 of the plain layout plus the 9.5 row step also
     * used between the qi and health bars.
     */
    static final float SHIELDED_OVERHEAD_HEIGHT = 49.5f;
    static final float OVERHEAD_PADDING = 4.0f;
    /**
     * 132 - 2 * 4 = 124, so the bars span the panel minus padding on both sides and are centred at
     * x 0.
     */
    static final float BAR_WIDTH = OVERHEAD_WIDTH - OVERHEAD_PADDING * 2.0f;
    static final float BAR_HEIGHT = 7.5f;
    static final float IDENTITY_TEXT_WIDTH = 72.0f;
    static final float MORALITY_TEXT_WIDTH = 41.0f;
    static final float TITLE_TEXT_SCALE = 1.02f;
    static final float META_TEXT_SCALE = 0.86f;
    private static final float BAR_TEXT_SCALE = 0.8f;
    static final float TITLE_Y = 2.0f;
    static final float META_Y = 11.5f;
    private static final float NORMAL_SHIELD_Y = 21.0f;
    private static final float NORMAL_QI_Y = 21.0f;
    private static final float NORMAL_HEALTH_Y = 30.5f;
    private static final float SHIELDED_QI_Y = 30.5f;
    private static final float SHIELDED_HEALTH_Y = 40.0f;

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
    private static final float BAR_TEXT_SHADOW_OFFSET = 0.8f;
    private static final int BAR_TRACK = 0xC8141414;
    private static final int BAR_TRACK_EDGE = 0x50000000;
    static final int HEALTH_FILL = 0xFFE05757;
    static final int QI_FILL = 0xFF45A8D8;

    /**
     * Each layer drawn later has a more negative z, from the drop shadow at 0 down to text at -3.
     * Keep the values distinct when adding a layer, or two layers will share a depth.
     */
    static final float MAIN_Z_SHADOW = 0.0f;
    static final float MAIN_Z_PANEL = -0.5f;
    static final float MAIN_Z_EDGE = -1.0f;
    static final float MAIN_Z_BAR = -1.5f;
    static final float MAIN_Z_BAR_EDGE = -1.75f;
    static final float MAIN_Z_FILL = -2.0f;
    static final float MAIN_Z_TEXT_SHADOW = -2.5f;
    static final float MAIN_Z_TEXT = -3.0f;
    /**
     * Wrapped lines are drawn at this fixed scale and step down by WRAPPED_LINE_HEIGHT, which is
     * also the extra height added for each wrapped line.
     */
    private static final float WRAPPED_SCALE = 0.8f;
    private static final float WRAPPED_LINE_HEIGHT = 9.5f;

    private OverheadStatusPanel() {}

    enum TextAlign {LEFT, CENTER, RIGHT}
    /**
     * Immutable snapshot of everything one panel shows. A null shieldStatus drops the shield row
     * and uses the shorter layout, and alpha scales every drawn color.
     */
    record View(Component title, Component identityLine, Component moralityLine, int moralityColor,
                long currentQi, long maxQi, float health, float maxHealth,
                @Nullable PersonalSpiritShieldStatusClient.OverheadStatus shieldStatus, float alpha) {}
    /**
     * Raw counters for the optional cultivation bar; render treats negative values as zero.
     */
    record CultivationProgress(long current, long maximum) {}
    /**
     * Returns 0 when the text, at the 0.6 minimum fit scale, is no wider than maxWidth. Otherwise
     * it splits the text at maxWidth / 0.8 and returns 9.5 per line beyond the first. Example:
     * maxWidth 124 gives a split width of 155, and three resulting lines give 19 extra units.
     */
    private static float wrappedExtra(Component text, float maxWidth, Font font) {
        Component normalized = text.m_6881_().m_130938_(style -> style.m_131136_(true));
        if (font.m_92852_(normalized) * 0.6f <= maxWidth) {
            return 0.0f;
        }
        int lines = font.m_92923_(normalized, (int) (maxWidth / WRAPPED_SCALE)).size();
        return (lines - 1) * WRAPPED_LINE_HEIGHT;
    }

    /**
     * Extra vertical space for a wrapped title at bar width plus a wrapped identity line at 72
     * units; render shifts every bar row down by this sum.
     */
    static float extraHeight(Component title, Component identity, Font font) {
        return wrappedExtra(title, BAR_WIDTH, font) + wrappedExtra(identity, IDENTITY_TEXT_WIDTH, font);
    }

    /**
     * Uses the same test as wrappedExtra, so text that reserved no extra height is drawn on one
     * line by drawMainTextFit. The scale argument applies only on that path; wrapped lines always
     * use WRAPPED_SCALE.
     */
    private static void drawWrappingText(PoseStack poseStack, MultiBufferSource buffers, Font font, Component text,
                                         float x, float y, float maxWidth, int color, float scale) {
        if (wrappedExtra(text, maxWidth, font) == 0.0f) {
            drawMainTextFit(poseStack, buffers, font, text, x, y, maxWidth, color, TextAlign.LEFT, scale, 0.6f);
            return;
        }
        Component normalized = text.m_6881_().m_130938_(style -> style.m_131136_(true));
        // Each line gets its own push and pop, so the translate and scale never accumulate between
        // lines; only y advances.
        for (FormattedCharSequence line : font.m_92923_(normalized, (int) (maxWidth / WRAPPED_SCALE))) {
            poseStack.m_85836_();
            poseStack.m_252880_(x, y, MAIN_Z_TEXT);
            poseStack.m_85841_(WRAPPED_SCALE, WRAPPED_SCALE, 1.0f);
            font.m_272191_(line, 0.0f, 0.0f, color, false, poseStack.m_85850_().m_252922_(), buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
            poseStack.m_85849_();
            y += WRAPPED_LINE_HEIGHT;
        }
    }
    /**
     * Convenience overload for panels without a cultivation bar.
     */
    static void render(View view, PoseStack poseStack, MultiBufferSource buffers, Font font) {
        render(view, poseStack, buffers, font, null);
    }

    /**
     * Draws the panel from the back layers forward: shadow, background, edges, text, then the
     * bars.
     */
    static void render(View view, PoseStack poseStack, MultiBufferSource buffers, Font font,
                       @Nullable CultivationProgress cultivation) {
        float alpha = view.alpha();
        // Nearly invisible panels are skipped entirely rather than drawn with near-zero alpha.
        if (alpha <= 0.01f) return;
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        boolean bar = view.shieldStatus() != null;
        float titleExtra = wrappedExtra(view.title(), BAR_WIDTH, font);
        float topExtra = extraHeight(view.title(), view.identityLine(), font);
        // Example: shielded, no wrapping, with cultivation gives 49.5 + 0 + 9.5 = 59. Rows sit at
        // 21 (shield), 30.5 (qi), 40 (health) and 49.5 (cultivation), and the last bar ends at 57.
        float panelHeight = (bar ? SHIELDED_OVERHEAD_HEIGHT : OVERHEAD_HEIGHT) + topExtra
                + (cultivation == null ? 0f : WRAPPED_LINE_HEIGHT);
        float left = -OVERHEAD_WIDTH / 2.0f;
        float top = -panelHeight;
        float right = OVERHEAD_WIDTH / 2.0f;
        float bottom = 0.0f;
        float textLeft = left + OVERHEAD_PADDING;
        float textRight = right - OVERHEAD_PADDING;
        // The shadow is the same rectangle shifted 1.2 units right and down.
        drawRect(buffers, mat, left + 1.2f, top + 1.2f, right + 1.2f, bottom + 1.2f, withAlpha(OVERHEAD_SHADOW, alpha), MAIN_Z_SHADOW);
        drawRect(buffers, mat, left, top, right, bottom, withAlpha(OVERHEAD_BG, alpha), MAIN_Z_PANEL);
        drawRect(buffers, mat, left, top, right, top + 1.0f, withAlpha(OVERHEAD_EDGE, alpha), MAIN_Z_EDGE);
        drawRect(buffers, mat, left, bottom - 1.0f, right, bottom, withAlpha(OVERHEAD_EDGE_DARK, alpha), MAIN_Z_EDGE);
        drawWrappingText(poseStack, buffers, font, view.title(), textLeft, top + TITLE_Y, BAR_WIDTH, withAlpha(OVERHEAD_TEXT, alpha), TITLE_TEXT_SCALE);
        // The identity and morality lines move down by the title's wrap extra only; the identity
        // line's own wrap extra is added to the bar rows through topExtra.
        drawWrappingText(poseStack, buffers, font, view.identityLine(), textLeft, top + META_Y + titleExtra, IDENTITY_TEXT_WIDTH, withAlpha(OVERHEAD_TEXT_DIM, alpha), META_TEXT_SCALE);
        // Morality text is never wrapped: it is right-aligned at the inner right edge and shrunk
        // to fit 41 units, but not below 0.6 scale.
        drawMainTextFit(poseStack, buffers, font, view.moralityLine(), textRight, top + META_Y + titleExtra, MORALITY_TEXT_WIDTH,
                withAlpha(view.moralityColor(), alpha), TextAlign.RIGHT, META_TEXT_SCALE, 0.6f);
        long currentQi = Math.max(0L, view.currentQi());
        long maxQi = Math.max(0L, view.maxQi());
        // A zero or negative maximum yields an empty qi bar instead of a division by zero;
        // negative current values were already raised to 0.
        float qiRatio = maxQi <= 0L ? 0.0f : Mth.m_14036_((float) currentQi / (float) maxQi, 0.0f, 1.0f);
        float row1Y = top + topExtra + (bar ? SHIELDED_QI_Y : NORMAL_QI_Y);
        // Without a shield the qi bar takes the row the shield would use (both at 21), which is
        // why the shield row needs no separate position in the plain layout.
        if (view.shieldStatus() != null) {
            float shieldRatio = view.shieldStatus().fillRatio();
            drawBar(poseStack, buffers, font, -BAR_WIDTH / 2.0f, top + topExtra + NORMAL_SHIELD_Y,
                    BAR_WIDTH, BAR_HEIGHT, shieldRatio, SHIELD_FILL, view.shieldStatus().text(),
                    SHIELD_TEXT_DARK, SHIELD_TEXT_OUTLINE, alpha);
        }
        drawBar(poseStack, buffers, font, -BAR_WIDTH / 2.0f, row1Y, BAR_WIDTH, BAR_HEIGHT, qiRatio,
                QI_FILL, Component.m_237110_("hud.teldavo_cultivation.npc_overhead.qi_bar",
                PersonalSpiritShieldStatusClient.formatOverheadNumber(currentQi),
                PersonalSpiritShieldStatusClient.formatOverheadNumber(maxQi)), 0xFFFFFFFF, null, alpha);
        // Health values are rounded before display, and the maximum is at least 1 so the ratio
        // never divides by zero. Example: 13.6 of 20 shows "14/20" and fills 0.7.
        int health = Math.max(0, Math.round(view.health()));
        int maxHealth = Math.max(1, Math.round(view.maxHealth()));
        float healthRatio = Mth.m_14036_((float) health / maxHealth, 0.0f, 1.0f);
        float row2Y = top + topExtra + (bar ? SHIELDED_HEALTH_Y : NORMAL_HEALTH_Y);
        drawBar(poseStack, buffers, font, -BAR_WIDTH / 2.0f, row2Y, BAR_WIDTH, BAR_HEIGHT,
                healthRatio, HEALTH_FILL, Component.m_237110_("hud.teldavo_cultivation.npc_overhead.health_bar",
                        Integer.toString(health), Integer.toString(maxHealth)), 0xFFFFFFFF, null, alpha);
        if (cultivation != null) {
            long max = Math.max(0L, cultivation.maximum());
            long current = Math.max(0L, cultivation.current());
            // A positive maximum that has been reached switches to the "full" translation key; the
            // same two numbers are passed either way.
            boolean filled = max > 0L && current >= max;
            Component text = Component.m_237110_(filled
                            ? "maid.teldavo_cultivation.overhead.cultivation_full"
                            : "maid.teldavo_cultivation.overhead.cultivation",
                    PersonalSpiritShieldStatusClient.formatOverheadNumber(current),
                    PersonalSpiritShieldStatusClient.formatOverheadNumber(max));
            // The ratio is computed in double so large long counters keep their precision before
            // narrowing. The two colors give a two-tone fill, split at the bar's midpoint.
            drawBar(poseStack, buffers, font, -BAR_WIDTH / 2.0f, row2Y + WRAPPED_LINE_HEIGHT,
                    BAR_WIDTH, BAR_HEIGHT, max <= 0L ? 0f : Mth.m_14036_((float) ((double) current / (double) max), 0f, 1f),
                    0xFFF1D58A, 0xFFC8983A, text, 0xFFFFFFFF, null, alpha);
        }
    }

    /**
     * Single-color bar; passes the same color as both halves, which makes the private overload
     * draw one fill rectangle.
     */
    static void drawBar(PoseStack poseStack, MultiBufferSource buffers, Font font, float left, float top, float width,
                        float height, float ratio, int fill, Component text, int textColor, @Nullable Integer outline, float alpha) {
        drawBar(poseStack, buffers, font, left, top, width, height, ratio, fill, fill, text, textColor, outline, alpha);
    }

    /**
     * Draws the dark track and its top edge strip, then the fill inset by one unit on every side,
     * then the label. Example: width 124 and ratio 0.5 give a fill 61 units wide.
     */
    private static void drawBar(PoseStack poseStack, MultiBufferSource buffers, Font font, float left, float top, float width,
                               float height, float ratio, int fill, int bottomFill, Component text, int textColor, @Nullable Integer outline, float alpha) {
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        drawRect(buffers, mat, left, top, left + width, top + height, withAlpha(BAR_TRACK, alpha), MAIN_Z_BAR);
        drawRect(buffers, mat, left, top, left + width, top + 0.8f, withAlpha(BAR_TRACK_EDGE, alpha), MAIN_Z_BAR_EDGE);
        float fillWidth = Mth.m_14036_((width - 2.0f) * ratio, 0.0f, width - 2.0f);
        if (fillWidth > 0.0f) {
            // A single-color fill runs to one unit above the bottom. A two-color fill stops at
            // half height, and the second color covers the rest.
            float mid = fill == bottomFill ? top + height - 1.0f : top + height / 2.0f;
            drawRect(buffers, mat, left + 1.0f, top + 1.0f, left + 1.0f + fillWidth, mid,
                    withAlpha(fill, alpha), MAIN_Z_FILL);
            if (fill != bottomFill) {
                drawRect(buffers, mat, left + 1.0f, mid, left + 1.0f + fillWidth, top + height - 1.0f,
                        withAlpha(bottomFill, alpha), MAIN_Z_FILL);
            }
        }
        // The shadow pass uses the same fitted scale as the label pass, so the shadow lines up
        // under the text, offset by 0.8 units.
        drawMainTextShadowFit(poseStack, buffers, font, text, left + width / 2.0f, top - 0.2f, width - OVERHEAD_PADDING,
                withAlpha(BAR_TEXT_SHADOW, alpha), BAR_TEXT_SCALE, 0.6f);
        if (outline == null) {
            drawMainTextFit(poseStack, buffers, font, text, left + width / 2.0f, top - 0.2f, width - OVERHEAD_PADDING,
                    withAlpha(textColor, alpha), TextAlign.CENTER, BAR_TEXT_SCALE, 0.6f);
        } else {
            drawMainOutlinedTextFit(poseStack, buffers, font, text, left + width / 2.0f, top - 0.2f,
                    width - OVERHEAD_PADDING, withAlpha(textColor, alpha), withAlpha(outline, alpha), BAR_TEXT_SCALE, 0.6f);
        }
    }

    /**
     * Centres the text on centerX at its fitted width and draws it once in the shadow color,
     * shifted by BAR_TEXT_SHADOW_OFFSET at the shadow depth.
     */
    private static void drawMainTextShadowFit(PoseStack poseStack, MultiBufferSource buffers, Font font, Component text,
                                              float centerX, float y, float maxWidth, int shadowColor, float maxScale, float minScale) {
        Component shadowText = text.m_6881_().m_130938_(style -> style.m_131136_(true));
        int textWidth = Math.max(1, font.m_92852_(shadowText));
        float fittedScale = Math.min(maxScale, Math.max(Mth.m_14036_(minScale, 0.2f, maxScale),
                maxWidth / textWidth));
        float x = centerX - textWidth * fittedScale / 2.0f;
        poseStack.m_85836_();
        poseStack.m_252880_(x + BAR_TEXT_SHADOW_OFFSET, y + BAR_TEXT_SHADOW_OFFSET, MAIN_Z_TEXT_SHADOW);
        poseStack.m_85841_(fittedScale, fittedScale, 1.0f);
        font.m_272077_(shadowText, 0.0f, 0.0f, shadowColor, false, poseStack.m_85850_().m_252922_(),
                buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
        poseStack.m_85849_();
    }

    /**
     * Same fitting and centering as the shadow pass, but draws text and outline colors in one call
     * at text depth; only the shield bar supplies an outline.
     */
    private static void drawMainOutlinedTextFit(PoseStack poseStack, MultiBufferSource buffers, Font font, Component text,
                                                float centerX, float y, float maxWidth, int textColor, int outlineColor,
                                                float maxScale, float minScale) {
        Component outlinedText = text.m_6881_().m_130938_(style -> style.m_131136_(true));
        int textWidth = Math.max(1, font.m_92852_(outlinedText));
        float fittedScale = Math.min(maxScale, Math.max(Mth.m_14036_(minScale, 0.2f, maxScale),
                maxWidth / textWidth));
        poseStack.m_85836_();
        poseStack.m_252880_(centerX - textWidth * fittedScale / 2.0f, y, MAIN_Z_TEXT);
        poseStack.m_85841_(fittedScale, fittedScale, 1.0f);
        font.m_168645_(outlinedText.m_7532_(), 0.0f, 0.0f, textColor, outlineColor,
                poseStack.m_85850_().m_252922_(), buffers, 15728880);
        poseStack.m_85849_();
    }

    /**
     * The scale is the room ratio maxWidth / textWidth, capped at maxScale and floored at minScale
     * (itself kept between 0.2 and maxScale). Example: maxWidth 120, maxScale 0.8, minScale 0.6. A
     * 100-wide text gives 1.2, capped to 0.8; a 300-wide text gives 0.4, raised to 0.6, so it is
     * drawn 180 wide. The width floor of 1 keeps empty text from dividing by zero.
     */
    static void drawMainTextFit(PoseStack poseStack, MultiBufferSource buffers, Font font, Component text,
                                float anchorX, float y, float maxWidth, int color, TextAlign align, float maxScale, float minScale) {
        Component normalized = text.m_6881_().m_130938_(style -> style.m_131136_(true));
        int textWidth = Math.max(1, font.m_92852_(normalized));
        float fittedScale = Math.min(maxScale, Math.max(Mth.m_14036_(minScale, 0.2f, maxScale),
                maxWidth / textWidth));
        float drawnWidth = textWidth * fittedScale;
        // The anchor is the left edge, the centre, or the right edge of the drawn text, measured
        // at the fitted width.
        float drawX = switch (align) {
            case LEFT -> anchorX;
            case CENTER -> anchorX - drawnWidth / 2.0f;
            case RIGHT -> anchorX - drawnWidth;
        };
        poseStack.m_85836_();
        poseStack.m_252880_(drawX, y, MAIN_Z_TEXT);
        poseStack.m_85841_(fittedScale, fittedScale, 1.0f);
        font.m_272077_(normalized, 0.0f, 0.0f, color, false, poseStack.m_85850_().m_252922_(),
                buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
        poseStack.m_85849_();
    }

    /**
     * Splits the ARGB color into bytes and emits one quad, left-bottom, right-bottom, right-top,
     * left-top, with the same packed light value as the text calls.
     */
    static void drawRect(MultiBufferSource buffers, Matrix4f mat, float left, float top, float right, float bottom, int color, float z) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
        int a = (color >>> 24) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        vc.m_252986_(mat, left, bottom, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
        vc.m_252986_(mat, right, bottom, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
        vc.m_252986_(mat, right, top, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
        vc.m_252986_(mat, left, top, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
    }

    static int withAlpha(int color, float alpha) {
        int originalAlpha = color >>> 24;
        // Scales the color's own alpha byte rather than replacing it. Example: 0xA9 (169) at alpha
        // 0.5 becomes round(84.5) = 85, giving 0x55000000 for the background.
        int finalAlpha = Mth.m_14045_(Math.round(originalAlpha * Mth.m_14036_(alpha, 0f, 1f)), 0, 255);
        return (color & 0x00FFFFFF) | (finalAlpha << 24);
    }
}
