/*
 * Lays out and draws a floating status panel. The panel holds a title, an identity line, a
 * morality line, an optional shield bar, a qi bar and a health bar. Coordinates put the panel's
 * bottom edge at y = 0 with everything above at negative y, centered on x = 0, so the caller's
 * pose sets position and scale. Text that overflows its column wraps, which grows the panel.
 * Single lines instead shrink between a maximum scale and 0.60 to fit. View.alpha fades every
 * color through withAlpha, and the MAIN_Z constants keep shadow, panel, bars, fill and text in a
 * fixed depth order.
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
    static final double OVERHEAD_Y_OFFSET = 0.72;
    static final double OVERHEAD_RENDER_DISTANCE = 64.0;
    static final float OVERHEAD_WIDTH = 132.0f;
    static final float OVERHEAD_HEIGHT = 40.0f;
    /**
     * The extra 9.5 over OVERHEAD_HEIGHT is one more bar row, matching the 9.5 step between rows
     * at 21, 30.5 and 40. With bars 7.5 high, the last bar ends 2 units above the bottom in both
     * layouts.
     */
    static final float SHIELDED_OVERHEAD_HEIGHT = 49.5f;
    static final float OVERHEAD_PADDING = 4.0f;
    /**
     * This is 132 − 2 × 4, which is 124 units.
     */
    static final float BAR_WIDTH = OVERHEAD_WIDTH - OVERHEAD_PADDING * 2.0f;
    static final float BAR_HEIGHT = 7.5f;
    static final float IDENTITY_TEXT_WIDTH = 72.0f;
    static final float MORALITY_TEXT_WIDTH = 41.0f;
    static final float TITLE_TEXT_SCALE = 1.02f;
    static final float META_TEXT_SCALE = 0.86f;
    private static final float BAR_TEXT_SCALE = 0.80f;
    static final float TITLE_Y = OVERHEAD_PADDING - 2.0f;
    static final float META_Y = 11.5f;
    private static final float NORMAL_SHIELD_Y = 21.0f;
    private static final float NORMAL_QI_Y = 21.0f;
    private static final float NORMAL_HEALTH_Y = 30.5f;
    private static final float SHIELDED_QI_Y = 30.5f;
    private static final float SHIELDED_HEALTH_Y = 40.0f;
    /**
     * Colors are packed ARGB ints. drawRect and withAlpha read the alpha from the top byte.
     */
    static final int OVERHEAD_BG = -1459617792;
    static final int OVERHEAD_SHADOW = 0x52000000;
    static final int OVERHEAD_EDGE = 1224736767;
    static final int OVERHEAD_EDGE_DARK = 2046820352;
    static final int OVERHEAD_TEXT = -527382;
    static final int OVERHEAD_TEXT_DIM = -3092272;
    static final int RIGHTEOUS_TEXT = -8471553;
    static final int NEUTRAL_TEXT = -1513240;
    static final int EVIL_TEXT = 0xFFFF6262;
    static final int SHIELD_FILL = -167772161;
    static final int SHIELD_TEXT_DARK = -15656928;
    static final int SHIELD_TEXT_OUTLINE = -1;
    private static final int BAR_TEXT_SHADOW = -939524096;
    private static final float BAR_TEXT_SHADOW_OFFSET = 0.8f;
    private static final int BAR_TRACK = -938208236;
    private static final int BAR_TRACK_EDGE = 0x50000000;
    static final int HEALTH_FILL = -2074793;
    static final int QI_FILL = -12212008;
    /**
     * Depth steps from 0 (shadow) down to −3 (text), so each later layer sits on the far side of
     * the earlier one along Z.
     */
    static final float MAIN_Z_SHADOW = 0.0f;
    static final float MAIN_Z_PANEL = -0.5f;
    static final float MAIN_Z_EDGE = -1.0f;
    static final float MAIN_Z_BAR = -1.5f;
    static final float MAIN_Z_BAR_EDGE = -1.75f;
    static final float MAIN_Z_FILL = -2.0f;
    static final float MAIN_Z_TEXT_SHADOW = -2.5f;
    static final float MAIN_Z_TEXT = -3.0f;
    private static final float WRAPPED_SCALE = 0.80f;
    private static final float WRAPPED_LINE_HEIGHT = 9.5f;

    private OverheadStatusPanel() {}

    enum TextAlign {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * A null shieldStatus means no shield bar and the shorter panel height.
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
            float alpha)
    {
        @Nullable
        public PersonalSpiritShieldStatusClient.OverheadStatus shieldStatus() {
            return shieldStatus;
        }
    }

    /**
     * Returns how much height wrapping adds, measured on a bold copy. If the text fits at the 0.60
     * minimum fit scale, it will be shrunk instead and the result is 0. Otherwise it is split at
     * width / 0.80 font units, and each line past the first adds 9.5. For example, at width 124
     * the split is at 155 units, and three resulting lines add 19.0.
     */
    private static float wrappedExtra(Component text, float width, Font font) {
        Component bold = text.m_6881_().m_130938_(s -> s.m_131136_(true));
        if (font.m_92852_(bold) * 0.60f <= width) return 0.0f;
        return (font.m_92923_(bold, (int) (width / WRAPPED_SCALE)).size() - 1) * WRAPPED_LINE_HEIGHT;
    }

    static float extraHeight(Component title, Component identity, Font font) {
        return wrappedExtra(title, BAR_WIDTH, font) + wrappedExtra(identity, IDENTITY_TEXT_WIDTH, font);
    }

    /**
     * The fit check uses the same 0.60 floor as drawMainTextFit, so non-wrapping text is shrunk to
     * fit rather than split. Wrapped lines always use WRAPPED_SCALE, step 9.5 down each, and are
     * not bold-fitted again. The scale argument only applies to the single-line path.
     */
    private static void drawWrappingText(PoseStack pose, MultiBufferSource buffers, Font font,
                                         Component text, float x, float y, float maxWidth,
                                         int color, float scale) {
        if (wrappedExtra(text, maxWidth, font) == 0f) {
            drawMainTextFit(pose, buffers, font, text, x, y, maxWidth, color,
                    TextAlign.LEFT, scale, 0.60f);
            return;
        }
        Component bold = text.m_6881_().m_130938_(s -> s.m_131136_(true));
        java.util.List<FormattedCharSequence> lines =
                font.m_92923_(bold, (int) (maxWidth / WRAPPED_SCALE));
        for (FormattedCharSequence line : lines) {
            pose.m_85836_();
            pose.m_252880_(x, y, MAIN_Z_TEXT);
            pose.m_85841_(WRAPPED_SCALE, WRAPPED_SCALE, 1.0f);
            font.m_272191_(line, 0f, 0f, color, false, pose.m_85850_().m_252922_(),
                    buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
            pose.m_85849_();
            y += WRAPPED_LINE_HEIGHT;
        }
    }

    static void render(View view, PoseStack poseStack, MultiBufferSource buffers, Font font) {
        float panelAlpha = view.alpha();
        // Near-zero alpha skips all drawing, including the font measuring.
        if (panelAlpha <= 0.01f) return;
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        boolean shieldActive = view.shieldStatus() != null;
        // Only the title's wrap pushes the identity and morality row down. The bars move by the
        // combined extra of title and identity.
        float titleExtra = wrappedExtra(view.title(), BAR_WIDTH, font);
        float extra = extraHeight(view.title(), view.identityLine(), font);
        float panelHeight = (shieldActive ? SHIELDED_OVERHEAD_HEIGHT : OVERHEAD_HEIGHT) + extra;
        float left = -OVERHEAD_WIDTH / 2f;
        // Without shield or wrapping, top is −40. The title is then at −38, the meta row at −28.5,
        // the qi bar at −19 and the health bar at −9.5, ending at −2.
        float top = -panelHeight;
        float right = OVERHEAD_WIDTH / 2f;
        float bottom = 0f;
        float innerLeft = left + OVERHEAD_PADDING;
        float innerRight = right - OVERHEAD_PADDING;

        // The shadow is the same rectangle offset by 1.2 on both axes. The two 1-unit strips after
        // the body mark the top and bottom edges.
        drawRect(buffers, mat, left + 1.2f, top + 1.2f, right + 1.2f, bottom + 1.2f, withAlpha(OVERHEAD_SHADOW, panelAlpha), MAIN_Z_SHADOW);
        drawRect(buffers, mat, left, top, right, bottom, withAlpha(OVERHEAD_BG, panelAlpha), MAIN_Z_PANEL);
        drawRect(buffers, mat, left, top, right, top + 1f, withAlpha(OVERHEAD_EDGE, panelAlpha), MAIN_Z_EDGE);
        drawRect(buffers, mat, left, bottom - 1f, right, bottom, withAlpha(OVERHEAD_EDGE_DARK, panelAlpha), MAIN_Z_EDGE);

        drawWrappingText(poseStack, buffers, font, view.title(),
                innerLeft, top + TITLE_Y, BAR_WIDTH, withAlpha(OVERHEAD_TEXT, panelAlpha), TITLE_TEXT_SCALE);
        drawWrappingText(poseStack, buffers, font, view.identityLine(),
                innerLeft, top + META_Y + titleExtra, IDENTITY_TEXT_WIDTH, withAlpha(OVERHEAD_TEXT_DIM, panelAlpha), META_TEXT_SCALE);
        // The morality text is right-aligned at innerRight. At their fit widths the identity
        // column (72) and morality column (41) leave an 11-unit gap within the 124-unit inner
        // width.
        drawMainTextFit(poseStack, buffers, font, view.moralityLine(), innerRight,
                top + META_Y + titleExtra, MORALITY_TEXT_WIDTH, withAlpha(view.moralityColor(), panelAlpha),
                TextAlign.RIGHT, META_TEXT_SCALE, 0.60f);

        // Negative values are clamped to 0. A max of 0 gives an empty bar instead of dividing by
        // zero.
        long qi = Math.max(0L, view.currentQi());
        long maxQi = Math.max(0L, view.maxQi());
        float qiRatio = maxQi <= 0L ? 0f : Mth.m_14036_((float) qi / maxQi, 0f, 1f);
        float contentTop = top + extra;
        float qiY = contentTop + (shieldActive ? SHIELDED_QI_Y : NORMAL_QI_Y);
        // When shielded, the shield bar takes the first row at 21, and the qi and health bars each
        // move down one row.
        if (view.shieldStatus() != null) {
            float shieldRatio = view.shieldStatus().fillRatio();
            drawBar(poseStack, buffers, font, -BAR_WIDTH / 2f, contentTop + NORMAL_SHIELD_Y, BAR_WIDTH,
                    BAR_HEIGHT, shieldRatio, SHIELD_FILL,
                    view.shieldStatus().text(), SHIELD_TEXT_DARK,
                    SHIELD_TEXT_OUTLINE, panelAlpha);
        }
        drawBar(poseStack, buffers, font, -BAR_WIDTH / 2f, qiY, BAR_WIDTH, BAR_HEIGHT, qiRatio,
                QI_FILL, Component.m_237110_("hud.teldavo_cultivation.npc_overhead.qi_bar",
                        PersonalSpiritShieldStatusClient.formatOverheadNumber(qi),
                        PersonalSpiritShieldStatusClient.formatOverheadNumber(maxQi)),
                0xFFFFFFFF, null, panelAlpha);

        // Health is rounded before display and ratio. The max is floored at 1 so the division is
        // always defined. For example, health 7.6 of 20 shows "8" and fills 0.4.
        int health = Math.max(0, Math.round(view.health()));
        int maxHealth = Math.max(1, Math.round(view.maxHealth()));
        float healthY = contentTop + (shieldActive ? SHIELDED_HEALTH_Y : NORMAL_HEALTH_Y);
        drawBar(poseStack, buffers, font, -BAR_WIDTH / 2f, healthY, BAR_WIDTH, BAR_HEIGHT,
                Mth.m_14036_((float) health / maxHealth, 0f, 1f), HEALTH_FILL,
                Component.m_237110_("hud.teldavo_cultivation.npc_overhead.health_bar",
                        Integer.toString(health), Integer.toString(maxHealth)),
                0xFFFFFFFF, null, panelAlpha);
    }

    /**
     * Draws the track, a thin 0.8-high top edge, then the fill inset by 1 unit on each side. The
     * label is centered and allowed 4 units less than the bar's width. A non-null outlineColor
     * switches the label to outlined text, which only the shield bar uses.
     */
    static void drawBar(PoseStack poseStack, MultiBufferSource buffers, Font font,
                        float x, float y, float width, float height, float ratio,
                        int fill, Component text, int textColor, @Nullable Integer outlineColor, float alpha) {
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        drawRect(buffers, mat, x, y, x + width, y + height, withAlpha(BAR_TRACK, alpha), MAIN_Z_BAR);
        drawRect(buffers, mat, x, y, x + width, y + 0.8f, withAlpha(BAR_TRACK_EDGE, alpha), MAIN_Z_BAR_EDGE);
        // For example, width 124 and ratio 0.4 give a fill of 122 × 0.4 = 48.8. The clamp keeps
        // ratios outside 0 to 1 inside the track.
        float fillWidth = Mth.m_14036_((width - 2f) * ratio, 0f, width - 2f);
        // A zero-width fill is skipped, so an empty bar draws no sliver.
        if (fillWidth > 0f) {
            drawRect(buffers, mat, x + 1f, y + 1f, x + 1f + fillWidth, y + height - 1f, withAlpha(fill, alpha), MAIN_Z_FILL);
        }

        // The shadow is drawn first, 0.8 down and right of the label and one depth step behind it.
        drawMainTextShadowFit(poseStack, buffers, font, text, x + width / 2f,
                y - 0.2f, width - 4f, withAlpha(BAR_TEXT_SHADOW, alpha), BAR_TEXT_SCALE, 0.60f);
        if (outlineColor == null) {
            drawMainTextFit(poseStack, buffers, font, text, x + width / 2f, y - 0.2f,
                    width - 4f, withAlpha(textColor, alpha), TextAlign.CENTER, BAR_TEXT_SCALE, 0.60f);
        } else {
            drawMainOutlinedTextFit(poseStack, buffers, font, text, x + width / 2f, y - 0.2f,
                    width - 4f, withAlpha(textColor, alpha), withAlpha(outlineColor, alpha), BAR_TEXT_SCALE, 0.60f);
        }
    }

    private static void drawMainTextShadowFit(PoseStack pose, MultiBufferSource buffers, Font font,
                                             Component text, float centerX, float y, float maxWidth,
                                             int shadowColor, float maxScale, float minScale) {
        Component boldText = text.m_6881_().m_130938_(s -> s.m_131136_(true));
        int textWidth = Math.max(1, font.m_92852_(boldText));
        // The scale rises to maxScale but drops no lower than minScale (itself held in 0.20 to
        // maxScale). With maxWidth 120 and maxScale 0.80, text 100 wide caps at 0.80 and text 200
        // wide gets 0.60. Text 300 wide is held at 0.60 and overruns to 180.
        float scale = Math.min(maxScale, Math.max(Mth.m_14036_(minScale, 0.20f, maxScale), maxWidth / textWidth));
        float drawX = centerX - textWidth * scale / 2f;
        pose.m_85836_();
        pose.m_252880_(drawX + BAR_TEXT_SHADOW_OFFSET,
                y + BAR_TEXT_SHADOW_OFFSET, MAIN_Z_TEXT_SHADOW);
        pose.m_85841_(scale, scale, 1f);
        font.m_272077_(boldText, 0f, 0f, shadowColor, false, pose.m_85850_().m_252922_(),
                buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
        pose.m_85849_();
    }

    private static void drawMainOutlinedTextFit(PoseStack pose, MultiBufferSource buffers, Font font,
                                                Component text, float centerX, float y, float maxWidth,
                                                int textColor, int outlineColor, float maxScale, float minScale) {
        Component boldText = text.m_6881_().m_130938_(s -> s.m_131136_(true));
        int textWidth = Math.max(1, font.m_92852_(boldText));
        float scale = Math.min(maxScale, Math.max(Mth.m_14036_(minScale, 0.20f, maxScale), maxWidth / textWidth));
        float drawX = centerX - textWidth * scale / 2f;
        pose.m_85836_();
        pose.m_252880_(drawX, y, MAIN_Z_TEXT);
        pose.m_85841_(scale, scale, 1f);
        font.m_168645_(boldText.m_7532_(), 0f, 0f, textColor, outlineColor,
                pose.m_85850_().m_252922_(), buffers, 15728880);
        pose.m_85849_();
    }

    static void drawMainTextFit(PoseStack pose, MultiBufferSource buffers, Font font, Component text,
                                float anchorX, float y, float maxWidth, int color,
                                TextAlign align, float maxScale, float minScale) {
        Component boldText = text.m_6881_().m_130938_(s -> s.m_131136_(true));
        // The measured width is floored at 1, so empty text cannot cause a division by zero in the
        // scale ratio.
        int textWidth = Math.max(1, font.m_92852_(boldText));
        float scale = Math.min(maxScale, Math.max(Mth.m_14036_(minScale, 0.20f, maxScale), maxWidth / textWidth));
        float scaledWidth = textWidth * scale;
        // The anchor is the left edge, the center or the right edge of the scaled text, depending
        // on align.
        float drawX = switch (align) {
            case LEFT -> anchorX;
            case CENTER -> anchorX - scaledWidth / 2f;
            case RIGHT -> anchorX - scaledWidth;
        };
        pose.m_85836_();
        pose.m_252880_(drawX, y, MAIN_Z_TEXT);
        pose.m_85841_(scale, scale, 1f);
        font.m_272077_(boldText, 0f, 0f, color, false, pose.m_85850_().m_252922_(),
                buffers, Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
        pose.m_85849_();
    }

    static void drawRect(MultiBufferSource buffers, Matrix4f mat, float minX, float minY,
                         float maxX, float maxY, int color, float z) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
        // Alpha is read with an unsigned shift because opaque colors are negative ints.
        int a = color >>> 24;
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        vc.m_252986_(mat, minX, maxY, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
        vc.m_252986_(mat, maxX, maxY, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
        vc.m_252986_(mat, maxX, minY, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
        vc.m_252986_(mat, minX, minY, z).m_6122_(r, g, b, a).m_85969_(15728880).m_5752_();
    }

    /**
     * Only the alpha byte is scaled, and the multiplier is clamped to 0 to 1 first. For example,
     * an alpha of 0x52 (82) at 0.5 becomes 41, and the RGB stays unchanged.
     */
    static int withAlpha(int color, float multiplier) {
        int sourceAlpha = color >>> 24;
        int resultAlpha = Mth.m_14045_(Math.round(sourceAlpha * Mth.m_14036_(multiplier, 0f, 1f)), 0, 255);
        return (color & 0x00FFFFFF) | (resultAlpha << 24);
    }
}
