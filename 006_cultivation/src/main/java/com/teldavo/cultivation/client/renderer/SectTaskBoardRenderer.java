/*
 * Renders the task rows of a sect task board as text, item icons and outlined seals on the board's
 * face, and only from the anchor block entity. The main render method turns the pose to the
 * block's facing. For each of up to four rows it moves and scales the pose so that one unit is one
 * texture pixel of a strip, then hands the row to drawRow. drawRow lays out the title, the taken
 * seal, the condition, the issuer and the reward, using the text, centered and draw helpers for
 * fitted text and rect and seal for outlines. The shade field is set once per render call and read
 * by shaded for every colour drawn in that call, so it must be set before any row is drawn.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.block.SectTaskBoardBlock;
import com.teldavo.cultivation.block.SectTaskBoardBlockEntity;
import com.teldavo.cultivation.client.ShaderPackState;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.entity.npc.CultivatorNames;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * Draws up to four task rows onto the paper strips of the board. Row contents
 * are laid out in texture pixels of a {@code TEX_W x TEX_H} strip.
 */
public final class SectTaskBoardRenderer implements BlockEntityRenderer<SectTaskBoardBlockEntity> {
    /**
     * Size of one strip in texture pixels. Every layout constant below, from ICON_CX onward, is
     * measured in these pixel units.
     */
    private static final float TEX_W = 1600f;
    private static final float TEX_H = 224f;
    private static final float STRIP_LEFT_X = 2.7375f;
    private static final float STRIP_WIDTH = 2.475f;
    private static final float STRIP_HEIGHT = 0.34375f;
    /**
     * Top edge of each strip in block units, 0.3625 apart. The length of this array caps how many
     * rows are drawn.
     */
    private static final float[] STRIP_TOP_Y = {1.71875f, 1.35625f, 0.99375f, 0.63125f};
    private static final float FACE_Z = 0.785625f;
    /**
     * Block units per texture pixel horizontally, equal to STRIP_WIDTH / TEX_W = 2.475 / 1600. The
     * vertical scale is computed separately as STRIP_HEIGHT / TEX_H, which is about 0.0015346.
     */
    private static final float PX = 0.001546875f;

    private static final float ICON_CX = 104f, ICON_CY = 112f, ICON_SIZE = 136f;
    private static final float TEXT_X = 210f, TEXT_RIGHT = 1336f;
    private static final float GAP = 28f;
    private static final float TITLE_Y = 42f, TITLE_SCALE = 7.0f;
    private static final float CONDITION_Y = 136f;
    private static final float CONDITION_SCALE = 4.35f, META_SCALE = 3.40f;
    private static final float RIGHT_CX = 1421f, RIGHT_MAX_W = 116f;
    private static final float LABEL_Y = 50f, LABEL_SCALE = 3.45f;
    private static final float VALUE_Y = 116f, VALUE_SCALE = 4.40f;
    private static final float REWARD_CX = 1536f, REWARD_CY = 110f, REWARD_SIZE = 58f;
    private static final float SEAL_BOX = 56f, SEAL_PAD = 9f;
    private static final float SEAL_GLYPH_SCALE = 4.60f;
    /**
     * Colours are plain 0xRRGGBB ints. Each one passes through shaded before it is drawn.
     */
    private static final int INK = 0x332A20, CONDITION = 0x6B5941, LABEL = 0x7B6548;
    private static final int VALUE = 0x68543C, MUTED = 0x80694C, SEAL = 0xA63A28;
    /**
     * Translation key prefixes; the methods below append a suffix to form full keys.
     */
    private static final String SCREEN = "screen.teldavo_cultivation.sect.";
    private static final String BOARD = "sect.teldavo_cultivation.board.display.";
    /**
     * Appended by text() whenever a line has to be clipped to fit its width.
     */
    private static final FormattedText ELLIPSIS = FormattedText.m_130775_("\u2026");

    private final Font font;
    private final ItemRenderer items;
    /**
     * Directional darkening factor for the face currently being drawn. It is overwritten at the
     * start of each render call.
     */
    private float shade = 1F;

    public SectTaskBoardRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.m_173586_();
        this.items = context.m_234447_();
    }

    @Override public boolean m_5932_(SectTaskBoardBlockEntity board) { return true; }
    @Override public int m_142163_() { return 48; }

    @Override
    public void m_6922_(SectTaskBoardBlockEntity board, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        List<SectTaskBoardBlockEntity.Row> rows = board.rows();
        // Only the anchor entity draws the rows; any other board entity returns at once, as does a
        // board with no rows.
        if (rows.isEmpty() || !board.isAnchor()) return;
        BlockState state = board.m_58900_();
        Direction facing = state.m_61143_(SectTaskBoardBlock.FACING);
        // Light is sampled at the block one step out from the face, in the facing direction.
        // Without a level, the light passed in is used instead.
        int packed = board.m_58904_() == null ? light
                : LevelRenderer.m_109541_(board.m_58904_(), board.m_58899_().m_121945_(facing));
        // Shading is off (1) when there is no level or a shader pack is active. Otherwise it uses
        // the level's shade value for the facing direction.
        shade = board.m_58904_() == null || ShaderPackState.active() ? 1F : board.m_58904_().m_7717_(facing, true);
        pose.m_85836_();
        // Rotates around the block centre on the vertical axis by 180 minus the facing's angle, so
        // the layout below can assume a single orientation.
        pose.m_252880_(0.5F, 0F, 0.5F);
        pose.m_252781_(Axis.f_252436_.m_252977_(180F - facing.m_122435_()));
        pose.m_252880_(-0.5F, 0F, -0.5F);
        for (int i = 0; i < Math.min(rows.size(), STRIP_TOP_Y.length); i++) {
            pose.m_85836_();
            // Moves to the top-left corner of strip i on the face plane and turns to face outward.
            // The negative Y scale makes texture Y grow downward, so y = 224 lands 0.34375 below
            // the strip top.
            pose.m_252880_(STRIP_LEFT_X, STRIP_TOP_Y[i], FACE_Z);
            pose.m_252781_(Axis.f_252436_.m_252977_(180F));
            pose.m_85841_(PX, -STRIP_HEIGHT / TEX_H, PX);
            drawRow(rows.get(i), board, pose, buffers, packed, i);
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    private void drawRow(SectTaskBoardBlockEntity.Row row, SectTaskBoardBlockEntity board,
                         PoseStack pose, MultiBufferSource buffers, int light, int index) {
        // The required item's icon sits at the left of the row. It is skipped for an empty stack,
        // and the row index serves as the render seed.
        if (!row.required().m_41619_()) {
            icon(row.required(), ICON_CX, ICON_CY, ICON_SIZE, 0, board, pose, buffers, light, index);
        }
        Component taken = row.taken()
                ? Component.m_237115_(BOARD + "taken") : null;
        float takenScale = 4.0f;
        // The taken label is measured at scale 4. When present, the title is narrowed so that it
        // ends GAP pixels before the label.
        float takenW = taken == null ? 0F : font.m_92852_(taken) * takenScale;
        float titleRight = taken == null ? TEXT_RIGHT
                : TEXT_RIGHT - takenW - GAP;
        text(Component.m_237115_(row.titleKey()), TEXT_X, TITLE_Y,
                TITLE_SCALE, titleRight - TEXT_X, INK, pose, buffers, light);
        if (taken != null) {
            // With baseY 51 and scale 4, the seal outline runs from 9 px left of the label to 7 px
            // past its right edge, and vertically from 44 to 51 + 32 + 5 = 88.
            float x = TEXT_RIGHT - takenW, baseY = 51f;
            text(taken, x, baseY, takenScale, takenW + 1f, SEAL, pose, buffers, light);
            seal(x - SEAL_PAD, baseY - 7f, x + takenW + 7f,
                    baseY + 8f * takenScale + 5f, SEAL, pose, buffers, light);
        }
        Component issuer = issuer(row);
        // The issuer is capped at 420 px wide, and text() adds an ellipsis when it is longer. The
        // condition line then stops GAP pixels before the issuer.
        float issuerW = issuer == null ? 0F : Math.min(font.m_92852_(issuer) * META_SCALE, 420f);
        float right = issuer == null ? TEXT_RIGHT : TEXT_RIGHT - issuerW - GAP;
        text(condition(row), TEXT_X, CONDITION_Y, CONDITION_SCALE,
                right - TEXT_X, CONDITION, pose, buffers, light);
        if (issuer != null) {
            text(issuer, TEXT_RIGHT - issuerW, 140f, META_SCALE,
                    issuerW, MUTED, pose, buffers, light);
        }

        Component label = null, value = null;
        // A positive contribution takes precedence over the reward item for the label and value.
        // Otherwise, a non-empty reward shows its kind's label and a count of at least 1 with an
        // empty name.
        if (row.contribution() > 0) {
            label = Component.m_237115_(SCREEN + "reward_source.contribution_only");
            value = Component.m_237113_("+" + row.contribution());
        } else if (!row.reward().m_41619_()) {
            label = Component.m_237115_(SCREEN + "reward_source."
                    + rewardSuffix(row.rewardKind()));
            value = Component.m_237110_(SCREEN + "tasks.stack_count",
                    "", Math.max(1, row.rewardCount()));
        }
        if (label != null) centered(label, RIGHT_CX, LABEL_Y, LABEL_SCALE, LABEL, pose, buffers, light);
        if (value != null) centered(value, RIGHT_CX, VALUE_Y, VALUE_SCALE, VALUE, pose, buffers, light);
        // The right-hand graphic is chosen separately from the label. A kind of ITEM with
        // contribution > 0 shows the "+N" text together with the item icon, while other kinds with
        // contribution > 0 get the drawn seal. The seed index + 8 keeps the reward icon's seed
        // apart from the required icon's.
        if (!"ITEM".equals(row.rewardKind()) && row.contribution() > 0) {
            contributionSeal(pose, buffers, light);
        } else if (!row.reward().m_41619_()) {
            icon(row.reward(), REWARD_CX, REWARD_CY, REWARD_SIZE,
                    row.rewardCount(), board, pose, buffers, light, index + 8);
        }
    }

    /**
     * Returns the bare sentence when no item is required. Otherwise the sentence is wrapped in the
     * board's condition key, alongside the item name and a count of at least 1.
     */
    private Component condition(SectTaskBoardBlockEntity.Row row) {
        Component sentence = Component.m_237115_(row.conditionKey());
        if (row.required().m_41619_()) return sentence;
        Component need = Component.m_237110_(SCREEN + "tasks.stack_count",
                row.required().m_41786_(), Math.max(1, row.requiredCount()));
        return Component.m_237110_(BOARD + "condition", need, sentence);
    }

    /**
     * System purchases always show a fixed label. Player posts and other sources return null for a
     * blank issuer, which leaves the condition line at full width. Other sources show the stored
     * cultivator name and the issuer's role.
     */
    private static Component issuer(SectTaskBoardBlockEntity.Row row) {
        return switch (row.source()) {
            case "SYSTEM_PURCHASE" ->
                    Component.m_237115_(SCREEN + "tasks.source.system");
            case "PLAYER_POST" -> row.issuer().isBlank() ? null
                    : Component.m_237110_(SCREEN + "tasks.source.player", row.issuer());
            default -> row.issuer().isBlank() ? null : Component.m_237110_(SCREEN + "issuer",
                    CultivatorNames.displayStored(row.issuer()),
                    SectRole.byId(row.issuerRole()).displayName());
        };
    }

    /**
     * Any unrecognised kind falls back to the contribution-only label.
     */
    private static String rewardSuffix(String kind) {
        return switch (kind) {
            case "ITEM" -> "item";
            case "TECHNIQUE" -> "technique";
            case "SPELL" -> "spell";
            default -> "contribution_only";
        };
    }

    private void text(Component text, float x, float y, float scale, float maxPx, int color,
                      PoseStack pose, MultiBufferSource buffers, int light) {
        // maxPx is converted into unscaled font units. For a title, (1336 - 210) / 7 gives 160.86,
        // so max is 160. The 0.001 absorbs float error when the division is meant to be exact.
        // Nothing is drawn when max is 0 or less.
        int max = (int) Math.floor(maxPx / scale + 0.001f);
        if (max <= 0) return;
        FormattedCharSequence line;
        if (font.m_92852_(text) <= max) {
            line = text.m_7532_();
        } else {
            // Clips to the width left after reserving room for the ellipsis, then reorders the
            // joined text through the current language for display.
            FormattedText clipped = font.m_92854_(text, Math.max(0, max - font.m_92852_(ELLIPSIS)));
            line = Language.m_128107_().m_5536_(FormattedText.m_130773_(clipped, ELLIPSIS));
        }
        draw(line, x, y, scale, color, pose, buffers, light);
    }

    private void centered(Component text, float cx, float y, float scale, int color,
                          PoseStack pose, MultiBufferSource buffers, int light) {
        // The width is floored at 1 so the division below cannot divide by zero for empty text.
        int width = Math.max(1, font.m_92852_(text));
        // Shrinks the scale until the text fits 116 px. A width of 40 at 3.45 would be 138 px, so
        // fitted becomes 2.9 and the lift becomes 0.55 * 4 = 2.2.
        float fitted = Math.min(scale, RIGHT_MAX_W / width);
        // Shift shrunk text down so it stays vertically centred on the full-size line.
        float lift = (scale - fitted) * 4f;
        // Starting half the scaled width left of cx centres the text on cx.
        draw(text.m_7532_(), cx - width * fitted / 2f, y + lift, fitted, color, pose, buffers, light);
    }

    private void draw(FormattedCharSequence line, float x, float y, float scale, int color,
                      PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        pose.m_252880_(x, y, 0F);
        // Only X and Y are scaled, so depth offsets from the strip plane stay in block units.
        pose.m_85841_(scale, scale, 1F);
        font.m_272191_(line, 0F, 0F, shaded(color), false, pose.m_85850_().m_252922_(),
                buffers, Font.DisplayMode.POLYGON_OFFSET, 0, light);
        pose.m_85849_();
    }

    /** Darkens a colour by the current face's directional shade. */
    private int shaded(int rgb) {
        // Values within 0.001 of 1 leave the colour unchanged. Otherwise each channel is
        // multiplied and rounded, so 0x33 at shade 0.5 becomes 26. Only the low 24 bits are
        // rebuilt.
        if (shade >= 0.999f) return rgb;
        int r = Math.round(((rgb >> 16) & 255) * shade);
        int g = Math.round(((rgb >> 8) & 255) * shade);
        int b = Math.round((rgb & 255) * shade);
        return (r << 16) | (g << 8) | b;
    }

    private void seal(float x0, float y0, float x1, float y1, int color,
                      PoseStack pose, MultiBufferSource buffers, int light) {
        // Draws four 3 px bars along the box edges, giving a hollow outline rather than a filled
        // box.
        float t = 3f;
        rect(x0, y0, x1, y0 + t, color, pose, buffers, light);
        rect(x0, y1 - t, x1, y1, color, pose, buffers, light);
        rect(x0, y0, x0 + t, y1, color, pose, buffers, light);
        rect(x1 - t, y0, x1, y1, color, pose, buffers, light);
    }

    private void contributionSeal(PoseStack pose, MultiBufferSource buffers, int light) {
        // A 56 px box centred on the reward slot. The glyph is fitted into the 38 px left after
        // padding, with its width floored at 8, so a glyph 10 units wide gets scale 3.8. Shifting
        // up by 4 * scale centres an 8-unit-tall line on REWARD_CY.
        float half = SEAL_BOX / 2f;
        seal(REWARD_CX - half, REWARD_CY - half, REWARD_CX + half,
                REWARD_CY + half, INK, pose, buffers, light);
        Component glyph = Component.m_237115_(BOARD + "contribution_seal");
        int width = Math.max(1, font.m_92852_(glyph));
        float available = SEAL_BOX - SEAL_PAD * 2f;
        float scale = Math.min(SEAL_GLYPH_SCALE, available / Math.max(width, 8));
        draw(glyph.m_7532_(), REWARD_CX - width * scale / 2f,
                REWARD_CY - 4f * scale, scale, INK, pose, buffers, light);
    }

    private void rect(float x0, float y0, float x1, float y1, int color,
                      PoseStack pose, MultiBufferSource buffers, int light) {
        // Each quad is sent once per winding order, so it shows from either side whatever face
        // culling does. The alpha is fixed at 208.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_269058_());
        Matrix4f matrix = pose.m_85850_().m_252922_();
        int tint = shaded(color);
        int alpha = 208, r = (tint >> 16) & 255, g = (tint >> 8) & 255, b = tint & 255;
        float[][] corners = {{x0,y0},{x0,y1},{x1,y1},{x1,y0}};
        for (float[] c : corners) consumer.m_252986_(matrix, c[0], c[1], 0F)
                .m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
        for (int i = 3; i >= 0; i--) consumer.m_252986_(matrix, corners[i][0], corners[i][1], 0F)
                .m_6122_(r, g, b, alpha).m_85969_(light).m_5752_();
    }

    private void icon(ItemStack stack, float cx, float cy, float size, int count,
                      SectTaskBoardBlockEntity board, PoseStack pose,
                      MultiBufferSource buffers, int light, int seed) {
        pose.m_85836_();
        // Pushes the icon 2.5 units in front of the strip so it sits above the text. The negative
        // Y scale cancels the strip's downward Y axis so the item renders upright.
        pose.m_252880_(cx, cy, 2.5F);
        pose.m_85841_(size, -size, 1F);
        items.m_269128_(stack, ItemDisplayContext.GUI, light,
                OverlayTexture.f_118083_, pose, buffers, board.m_58904_(), seed);
        pose.m_85849_();
        // The count is drawn at the bottom right, in front of the icon, at size / 16 (the reward
        // icon uses 58 / 16 = 3.625). Required icons pass count 0, so they never show digits.
        if (count > 1) {
            String digits = Integer.toString(count);
            float scale = size / 16F;
            pose.m_85836_();
            pose.m_252880_(cx + size / 2F - font.m_92895_(digits) * scale,
                    cy + size / 2F - 7F * scale, 4F);
            pose.m_85841_(scale, scale, 1F);
            font.m_271703_(digits, 0F, 0F, 0xFFFFFF, true, pose.m_85850_().m_252922_(),
                    buffers, Font.DisplayMode.POLYGON_OFFSET, 0, light);
            pose.m_85849_();
        }
    }
}
