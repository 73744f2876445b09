/*
 * Draws a world-space status panel made of rectangles and text. The panel shows a title, an
 * identity line, a morality line, an optional shield bar, a qi or immortal-force bar, a health bar
 * and an optional cultivation bar. Layout uses panel units with the bottom edge at y = 0 and the
 * top at a negative y, so the panel grows upward when text wraps or rows are added. The render
 * method first computes that height from wrappedExtra, then places each row relative to the top.
 * Every text helper picks a bold scale that fits its width between a minimum and a maximum. Every
 * color passes through withAlpha so the whole panel fades together.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.PersonalSpiritShieldStatusClient;
import com.teldavo.cultivation.client.screen.SectJoinDialogueScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Shared world-space presentation for cultivator and maid overhead status panels. */
final class OverheadStatusPanel {
    static final float OVERHEAD_SCALE = 0.018F;
    static final double OVERHEAD_Y_OFFSET = 0.72D;
    static final double OVERHEAD_RENDER_DISTANCE = 64.0D;
    static final float OVERHEAD_WIDTH = 132.0F;
    static final float OVERHEAD_HEIGHT = 40.0F;
    /**
     * Adds 9.5 units, one bar row, over the plain height to make room for the shield bar.
     */
    static final float SHIELDED_OVERHEAD_HEIGHT = 49.5F;
    static final float OVERHEAD_PADDING = 4.0F;
    /**
     * 132 − 2 × 4 = 124 units.
     */
    static final float BAR_WIDTH = OVERHEAD_WIDTH - OVERHEAD_PADDING * 2.0F;
    static final float BAR_HEIGHT = 7.5F;
    static final float IDENTITY_TEXT_WIDTH = 72.0F;
    static final float MORALITY_TEXT_WIDTH = 41.0F;
    static final float TITLE_TEXT_SCALE = 1.02F;
    static final float META_TEXT_SCALE = 0.86F;
    private static final float BAR_TEXT_SCALE = 0.80F;
    static final float TITLE_Y = 2.0F;
    static final float META_Y = 11.5F;
    /**
     * The shield row takes y 21, which the qi bar uses when no shield is shown. With a shield, qi
     * and health each shift down by one 9.5 row.
     */
    private static final float NORMAL_SHIELD_Y = 21.0F;
    private static final float NORMAL_QI_Y = 21.0F;
    private static final float NORMAL_HEALTH_Y = 30.5F;
    private static final float SHIELDED_QI_Y = 30.5F;
    private static final float SHIELDED_HEALTH_Y = 40.0F;
    /**
     * Colors are ARGB; the top byte is scaled later by the panel alpha.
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
    static final int IMMORTAL_FORCE_FILL = 0xFF2F86F0;

    // NPC 标签按更远的描边、填充、文字顺序绘制，外层描边不遮挡内文。
    static final float MAIN_Z_SHADOW = 0.0F;
    /**
     * Z values are listed in the order the pieces are drawn.
     */
    static final float MAIN_Z_PANEL = -0.5F;
    static final float MAIN_Z_EDGE = -1.0F;
    static final float MAIN_Z_BAR = -1.5F;
    static final float MAIN_Z_BAR_EDGE = -1.75F;
    static final float MAIN_Z_FILL = -2.0F;
    static final float MAIN_Z_TEXT_SHADOW = -2.5F;
    static final float MAIN_Z_TEXT = -3.0F;

    /**
     * Wrapped lines are drawn at this scale and spaced this far apart, whatever scale the fitted
     * text would use.
     */
    private static final float WRAPPED_SCALE = 0.80F;
    private static final float WRAPPED_LINE_HEIGHT = 9.5F;

    private OverheadStatusPanel() {
    }

    /**
     * One panel's content. Alpha fades everything, and a null shieldStatus hides the shield row.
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
            float alpha,
            boolean immortalForce
    ) {
        /**
         * Keeps the shorter signature, defaulting immortalForce to false.
         */
        View(Component title, Component identityLine, Component moralityLine, int moralityColor,
                long currentQi, long maxQi, float health, float maxHealth,
                @Nullable PersonalSpiritShieldStatusClient.OverheadStatus shieldStatus, float alpha) {
            this(title, identityLine, moralityLine, moralityColor, currentQi, maxQi, health,
                    maxHealth, shieldStatus, alpha, false);
        }

        public @Nullable PersonalSpiritShieldStatusClient.OverheadStatus shieldStatus() {
            return this.shieldStatus;
        }
    }

    /**
     * When passed to render, this adds a fourth, gold bar below the health bar.
     */
    record CultivationProgress(long current, long maximum) {
    }

    /**
     * Returns 0 when the bold text fits the width at 0.6 scale. Otherwise it wraps the text and
     * returns (lines − 1) × 9.5. Example: width 124, bold text width 300 gives 300 × 0.6 = 180 >
     * 124; if that wraps into 2 lines, the result is 9.5.
     */
    private static float wrappedExtra(Component text, float width, Font font) {
        Component bold = text.m_6881_().m_130938_(style -> style.m_131136_(true));
        if (font.m_92852_(bold) * 0.6F <= width) {
            return 0.0F;
        }
        Component wrappedText = bold;
        // The wrap width is in unscaled font units, so dividing by 0.8 makes the lines fill the
        // width once scaled: 124 / 0.8 = 155.
        int wrapWidth = (int) (width / WRAPPED_SCALE);
        return (font.m_92923_(wrappedText, wrapWidth).size() - 1) * WRAPPED_LINE_HEIGHT;
    }

    /**
     * The panel height grows by the wrap overflow of both the title and the identity line.
     */
    static float extraHeight(Component title, Component identity, Font font) {
        return wrappedExtra(title, BAR_WIDTH, font) + wrappedExtra(identity, IDENTITY_TEXT_WIDTH, font);
    }

    /** Draws fitted text, or word-wraps it at 0.8 scale once it no longer fits at 0.6 scale. */
    private static void drawWrappingText(PoseStack poseStack, MultiBufferSource buffers, Font font,
            Component text, float x, float y, float width, int color, float scale) {
        // Uses the same test as wrappedExtra, so the drawn lines match the height that render
        // reserved.
        if (wrappedExtra(text, width, font) == 0.0F) {
            drawMainTextFit(poseStack, buffers, font, text, x, y, width, color, TextAlign.LEFT, scale,
                    0.6F);
            return;
        }
        Component bold = text.m_6881_().m_130938_(style -> style.m_131136_(true));
        // Each line pushes and pops its own pose so the caller's stack stays balanced.
        for (FormattedCharSequence line : font.m_92923_(bold, (int) (width / WRAPPED_SCALE))) {
            poseStack.m_85836_();
            // Wrapped text sits at MAIN_Z_TEXT, the same layer as fitted text.
            poseStack.m_252880_(x, y, MAIN_Z_TEXT);
            poseStack.m_85841_(WRAPPED_SCALE, WRAPPED_SCALE, 1.0F);
            Matrix4f textMatrix = poseStack.m_85850_().m_252922_();
            font.m_272191_(line, 0.0F, 0.0F, color, false, textMatrix, buffers,
                    Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
            poseStack.m_85849_();
            y += WRAPPED_LINE_HEIGHT;
        }
    }

    /**
     * Variant without a cultivation bar.
     */
    static void render(View view, PoseStack poseStack, MultiBufferSource buffers, Font font) {
        render(view, poseStack, buffers, font, null);
    }

    static void render(View view, PoseStack poseStack, MultiBufferSource buffers, Font font,
            @Nullable CultivationProgress cultivation) {
        // 全文对话界面打开时不绘制头顶面板。
        Minecraft mc = Minecraft.m_91087_();
        // Checked every frame, so panels come back as soon as the dialogue closes or leaves
        // full-text mode.
        if (mc.f_91080_ instanceof SectJoinDialogueScreen dialogue
                && dialogue.hasFullTextConversation()) {
            return;
        }

        float panelAlpha = view.alpha();
        // A near-zero alpha skips all drawing, not just the final blend.
        if (panelAlpha <= 0.01F) {
            return;
        }
        Matrix4f mat = poseStack.m_85850_().m_252922_();

        boolean shieldActive = view.shieldStatus() != null;
        // Kept separate because the identity and morality row shifts only by title wrapping, while
        // the bars shift by the combined extra.
        float titleExtra = wrappedExtra(view.title(), BAR_WIDTH, font);
        float extra = extraHeight(view.title(), view.identityLine(), font);
        float barExtra = cultivation == null ? 0.0F : WRAPPED_LINE_HEIGHT;
        // Example with no wrapping: plain gives −40, shielded −49.5, and a cultivation bar adds
        // another −9.5.
        float fullTop = -(OVERHEAD_HEIGHT + extra + barExtra);
        if (shieldActive) {
            fullTop -= SHIELDED_OVERHEAD_HEIGHT - OVERHEAD_HEIGHT;
        }
        float left = -OVERHEAD_WIDTH / 2.0F;
        float top = fullTop;
        float right = OVERHEAD_WIDTH / 2.0F;
        float bottom = 0.0F;
        float innerLeft = left + OVERHEAD_PADDING;
        float innerRight = right - OVERHEAD_PADDING;

        // 阴影、底板、描边保持前后间隔。
        drawRect(buffers, mat, left + 1.2F, top + 1.2F, right + 1.2F, bottom + 1.2F,
                withAlpha(OVERHEAD_SHADOW, panelAlpha), MAIN_Z_SHADOW);
        drawRect(buffers, mat, left, top, right, bottom, withAlpha(OVERHEAD_BG, panelAlpha), MAIN_Z_PANEL);
        // A 1-unit light strip along the top and a dark strip along the bottom.
        drawRect(buffers, mat, left, top, right, top + 1.0F, withAlpha(OVERHEAD_EDGE, panelAlpha), MAIN_Z_EDGE);
        drawRect(buffers, mat, left, bottom - 1.0F, right, bottom, withAlpha(OVERHEAD_EDGE_DARK, panelAlpha), MAIN_Z_EDGE);
        // 称号 > 身份 > 好感度。
        drawWrappingText(poseStack, buffers,
                font, view.title(), innerLeft, top + TITLE_Y, BAR_WIDTH,
                withAlpha(OVERHEAD_TEXT, panelAlpha), TITLE_TEXT_SCALE);
        drawWrappingText(poseStack, buffers,
                font, view.identityLine(), innerLeft, top + META_Y + titleExtra, IDENTITY_TEXT_WIDTH,
                withAlpha(OVERHEAD_TEXT_DIM, panelAlpha), META_TEXT_SCALE);
        // Right-aligned at the inner right edge, in a 41-unit slot on the same row as the identity
        // line.
        drawMainTextFit(poseStack, buffers, font, view.moralityLine(), innerRight, top + META_Y + titleExtra,
                MORALITY_TEXT_WIDTH, withAlpha(view.moralityColor(), panelAlpha),
                TextAlign.RIGHT, META_TEXT_SCALE, 0.6F);

        // Negative values clamp to 0, and a max of 0 gives an empty bar instead of dividing by
        // zero.
        long qi = Math.max(0L, view.currentQi());
        long maxQi = Math.max(0L, view.maxQi());
        float qiRatio = maxQi <= 0L ? 0.0F : Mth.m_14036_((float) qi / (float) maxQi, 0.0F, 1.0F);

        float qiY;
        float healthY;
        // The bars stay anchored to the bottom. With no extra, a plain panel (top −40) puts qi at
        // −19 and health at −9.5. A shielded panel (top −49.5) puts the shield at −28.5 and keeps
        // qi at −19 and health at −9.5.
        if (shieldActive) {
            qiY = top + extra + SHIELDED_QI_Y;
            healthY = top + extra + SHIELDED_HEALTH_Y;
        } else {
            qiY = top + extra + NORMAL_QI_Y;
            healthY = top + extra + NORMAL_HEALTH_Y;
        }
        // Only the shield bar uses outlined text (dark text, white outline).
        if (view.shieldStatus() != null) {
            float shieldRatio = view.shieldStatus().fillRatio();
            drawBar(poseStack, buffers, font, left + OVERHEAD_PADDING, top + extra + NORMAL_SHIELD_Y,
                    BAR_WIDTH, BAR_HEIGHT, shieldRatio, SHIELD_FILL,
                    view.shieldStatus().text(), SHIELD_TEXT_DARK, SHIELD_TEXT_OUTLINE, panelAlpha);
        }
        // The fill color and label key both switch when immortalForce is set; current and max are
        // formatted by the shield client's number formatter.
        drawBar(poseStack, buffers, font, left + OVERHEAD_PADDING, qiY, BAR_WIDTH, BAR_HEIGHT, qiRatio,
                view.immortalForce() ? IMMORTAL_FORCE_FILL : QI_FILL,
                Component.m_237110_(view.immortalForce()
                                ? "hud.teldavo_cultivation.npc_overhead.immortal_force_bar"
                                : "hud.teldavo_cultivation.npc_overhead.qi_bar",
                        PersonalSpiritShieldStatusClient.formatOverheadNumber(qi),
                        PersonalSpiritShieldStatusClient.formatOverheadNumber(maxQi)),
                0xFFFFFFFF, null, panelAlpha);
        // Health is rounded, and max is at least 1 to avoid division by zero. For example, 7.6 of
        // 20 becomes 8 / 20, so the bar is 0.4 full.
        int health = Math.max(0, Math.round(view.health()));
        int maxHealth = Math.max(1, Math.round(view.maxHealth()));
        drawBar(poseStack, buffers, font, left + OVERHEAD_PADDING, healthY, BAR_WIDTH, BAR_HEIGHT,
                Mth.m_14036_((float) health / (float) maxHealth, 0.0F, 1.0F), HEALTH_FILL,
                Component.m_237110_("hud.teldavo_cultivation.npc_overhead.health_bar",
                        Integer.toString(health), Integer.toString(maxHealth)), 0xFFFFFFFF, null, panelAlpha);
        if (cultivation != null) {
            long maximum = Math.max(0L, cultivation.maximum());
            long current = Math.max(0L, cultivation.current());
            // The "full" label is chosen only when the maximum is positive and current has reached
            // it.
            boolean full = maximum > 0L && current >= maximum;
            Component text = Component.m_237110_(full
                            ? "maid.teldavo_cultivation.overhead.cultivation_full"
                            : "maid.teldavo_cultivation.overhead.cultivation",
                    PersonalSpiritShieldStatusClient.formatOverheadNumber(current),
                    PersonalSpiritShieldStatusClient.formatOverheadNumber(maximum));
            // Drawn one row below health, with a two-tone gold fill; the ratio is divided in
            // double before clamping.
            drawBar(poseStack, buffers, font, left + OVERHEAD_PADDING, healthY + WRAPPED_LINE_HEIGHT,
                    BAR_WIDTH, BAR_HEIGHT, maximum <= 0L ? 0.0F : Mth.m_14036_((float) (current / (double) maximum), 0.0F, 1.0F),
                    0xFFF1D58A, 0xFFC8983A, text, 0xFFFFFFFF, null, panelAlpha);
        }
    }

    /**
     * Single-color bar; passes fill as both halves so it draws as one block.
     */
    static void drawBar(PoseStack poseStack, MultiBufferSource buffers, Font font, float x, float y,
            float width, float height, float ratio, int fill, Component text, int textColor,
            @Nullable Integer outlineColor, float alpha) {
        drawBar(poseStack, buffers, font, x, y, width, height, ratio, fill, fill, text,
                textColor, outlineColor, alpha);
    }

    private static void drawBar(PoseStack poseStack, MultiBufferSource buffers, Font font, float x, float y,
            float width, float height, float ratio, int fill, int bottomFill, Component text,
            int textColor, @Nullable Integer outlineColor, float alpha) {
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        drawRect(buffers, mat, x, y, x + width, y + height, withAlpha(BAR_TRACK, alpha), MAIN_Z_BAR);
        drawRect(buffers, mat, x, y, x + width, y + 0.8F, withAlpha(BAR_TRACK_EDGE, alpha), MAIN_Z_BAR_EDGE);
        // The fill is inset by 1 unit on each side. With width 124 it spans up to 122, so a ratio
        // of 0.5 gives 61; the clamp also absorbs ratios outside 0 to 1.
        float fillWidth = Mth.m_14036_((width - 2.0F) * ratio, 0.0F, width - 2.0F);
        if (fillWidth > 0.0F) {
            // 两色时上下分两段填充，同色时上下合并为一块。
            float split = fill == bottomFill ? y + height - 1.0F : y + height / 2.0F;
            drawRect(buffers, mat, x + 1.0F, y + 1.0F, x + 1.0F + fillWidth, split,
                    withAlpha(fill, alpha), MAIN_Z_FILL);
            if (fill != bottomFill) {
                drawRect(buffers, mat, x + 1.0F, split, x + 1.0F + fillWidth, y + height - 1.0F,
                        withAlpha(bottomFill, alpha), MAIN_Z_FILL);
            }
        }

        // The shadow goes first, offset by 0.8 on its own layer, then the text goes on top at the
        // same fitted scale.
        drawMainTextShadowFit(poseStack, buffers, font, text, x + width / 2.0F, y - 0.2F,
                width - OVERHEAD_PADDING, withAlpha(BAR_TEXT_SHADOW, alpha), BAR_TEXT_SCALE,
                0.6F);
        if (outlineColor == null) {
            drawMainTextFit(poseStack, buffers, font, text, x + width / 2.0F, y - 0.2F,
                    width - OVERHEAD_PADDING, withAlpha(textColor, alpha), TextAlign.CENTER, BAR_TEXT_SCALE,
                    0.6F);
        } else {
            drawMainOutlinedTextFit(poseStack, buffers, font, text, x + width / 2.0F, y - 0.2F,
                    width - OVERHEAD_PADDING, withAlpha(textColor, alpha), withAlpha(outlineColor, alpha),
                    BAR_TEXT_SCALE, 0.6F);
        }
    }

    /**
     * The scale is the one that fits maxWidth, clamped to [min, max]. With maxWidth 120 and max
     * 0.8: text width 100 gives 0.8 (capped), 200 gives 0.6, and 300 gives 0.4, raised to 0.6, so
     * it overflows.
     */
    private static void drawMainTextShadowFit(PoseStack poseStack, MultiBufferSource buffers, Font font,
            Component text, float centerX, float y, float maxWidth, int shadowColor, float maxScale, float minScale) {
        Component boldText = text.m_6881_().m_130938_(style -> style.m_131136_(true));
        // The floor of 1 keeps empty text from dividing by zero.
        int textWidth = Math.max(1, font.m_92852_(boldText));
        // The minimum is kept within [0.2, maxScale], so it never exceeds the cap.
        float effectiveMinimum = Mth.m_14036_(minScale, 0.2F, maxScale);
        float scale = Math.min(maxScale, Math.max(effectiveMinimum, maxWidth / (float) textWidth));
        float drawX = centerX - textWidth * scale / 2.0F;
        poseStack.m_85836_();
        poseStack.m_252880_(drawX + BAR_TEXT_SHADOW_OFFSET, y + BAR_TEXT_SHADOW_OFFSET, MAIN_Z_TEXT_SHADOW);
        poseStack.m_85841_(scale, scale, 1.0F);
        Matrix4f textMatrix = poseStack.m_85850_().m_252922_();
        font.m_272077_(boldText, 0.0F, 0.0F, shadowColor, false, textMatrix, buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
        poseStack.m_85849_();
    }

    private static void drawMainOutlinedTextFit(PoseStack poseStack, MultiBufferSource buffers,
            Font font, Component text, float centerX, float y, float maxWidth,
            int textColor, int outlineColor, float maxScale, float minScale) {
        Component boldText = text.m_6881_().m_130938_(style -> style.m_131136_(true));
        int textWidth = Math.max(1, font.m_92852_(boldText));
        float effectiveMinimum = Mth.m_14036_(minScale, 0.2F, maxScale);
        float scale = Math.min(maxScale, Math.max(effectiveMinimum, maxWidth / (float) textWidth));
        float drawX = centerX - textWidth * scale / 2.0F;
        poseStack.m_85836_();
        poseStack.m_252880_(drawX, y, MAIN_Z_TEXT);
        poseStack.m_85841_(scale, scale, 1.0F);
        // The outlined draw takes the text's visual-order sequence rather than the Component
        // itself.
        font.m_168645_(boldText.m_7532_(), 0.0F, 0.0F,
                textColor, outlineColor, poseStack.m_85850_().m_252922_(), buffers, 15728880);
        poseStack.m_85849_();
    }

    static void drawMainTextFit(PoseStack poseStack, MultiBufferSource buffers, Font font, Component text,
            float anchorX, float y, float maxWidth, int color, TextAlign align, float maxScale, float minScale) {
        Component boldText = text.m_6881_().m_130938_(style -> style.m_131136_(true));
        int textWidth = Math.max(1, font.m_92852_(boldText));
        float effectiveMinimum = Mth.m_14036_(minScale, 0.2F, maxScale);
        float scale = Math.min(maxScale, Math.max(effectiveMinimum, maxWidth / (float) textWidth));
        float scaledWidth = textWidth * scale;
        // The anchor is the left edge, the center, or the right edge of the scaled text.
        float drawX = switch (align) {
            case LEFT -> anchorX;
            case CENTER -> anchorX - scaledWidth / 2.0F;
            case RIGHT -> anchorX - scaledWidth;
        };
        poseStack.m_85836_();
        poseStack.m_252880_(drawX, y, MAIN_Z_TEXT);
        poseStack.m_85841_(scale, scale, 1.0F);
        Matrix4f textMatrix = poseStack.m_85850_().m_252922_();
        font.m_272077_(boldText, 0.0F, 0.0F, color, false, textMatrix, buffers,
                Font.DisplayMode.POLYGON_OFFSET, 0, 15728880);
        poseStack.m_85849_();
    }

    enum TextAlign {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Emits one quad as four vertices, each with the same color and a fixed packed light value.
     */
    static void drawRect(MultiBufferSource buffers, Matrix4f mat, float minX, float minY, float maxX, float maxY, int color, float z) {
        VertexConsumer vc = buffers.m_6299_(RenderType.m_269058_());
        // The unsigned shift keeps alpha from sign-extending for colors such as 0xA9000000.
        int alpha = color >>> 24;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;
        vc.m_252986_(mat, minX, maxY, z).m_6122_(red, green, blue, alpha).m_85969_(15728880).m_5752_();
        vc.m_252986_(mat, maxX, maxY, z).m_6122_(red, green, blue, alpha).m_85969_(15728880).m_5752_();
        vc.m_252986_(mat, maxX, minY, z).m_6122_(red, green, blue, alpha).m_85969_(15728880).m_5752_();
        vc.m_252986_(mat, minX, minY, z).m_6122_(red, green, blue, alpha).m_85969_(15728880).m_5752_();
    }

    /**
     * Scales the color's existing alpha rather than replacing it. Example: 0xA9 (169) at alpha 0.5
     * gives round(84.5) = 85, and RGB is kept.
     */
    static int withAlpha(int color, float alpha) {
        int sourceAlpha = color >>> 24;
        int outputAlpha = Mth.m_14045_(Math.round(sourceAlpha * Mth.m_14036_(alpha, 0.0F, 1.0F)), 0, 255);
        return (color & 0x00FFFFFF) | (outputAlpha << 24);
    }
}
