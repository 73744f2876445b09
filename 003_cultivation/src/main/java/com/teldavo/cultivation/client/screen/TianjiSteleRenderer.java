/*
 * Draws a stele's projection state as a large two-sided board above the block: a rounded
 * translucent panel with a title, ranked rows and a footer naming the pinned board. The render
 * entry point lifts the board and turns it to the block's facing, then draws the same board twice,
 * back to back. While the state is announcing and its ranks differ from the previous ones, rows
 * glide from old to new slots by progress t, new rows fade in, and rows that left slide away. All
 * quads use one position-colour render type built in Material.
 */
package com.teldavo.cultivation.client.screen;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.teldavo.cultivation.tianji.TianjiProjectionState;
import com.teldavo.cultivation.tianji.TianjiSteleBlock;
import com.teldavo.cultivation.tianji.TianjiSteleEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

public final class TianjiSteleRenderer implements BlockEntityRenderer<TianjiSteleEntity> {
    public static final float SCALE = 0.075F; public static final int WIDTH = 340; public static final int HEIGHT = 306;
    public TianjiSteleRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override public void m_6922_(TianjiSteleEntity stele, float partial, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        // Returns early when no level is set, since drawBoard reads its game time.
        if (!stele.visible() || stele.m_58904_() == null) return;
        Font font = Minecraft.m_91087_().f_91062_;
        pose.m_85836_(); pose.m_85837_(0.5D, 14.475F, 0.5D);
        // Turns the board to match the block's facing property.
        pose.m_252781_(Axis.f_252436_.m_252977_(180 - stele.m_58900_().m_61143_(TianjiSteleBlock.f_54117_).m_122435_()));
        for (int face = 0; face < 2; face++) {
            // The second pass is turned 180°, so the board reads from both sides; each face is
            // pushed 0.025 blocks out from the centre.
            pose.m_85836_(); pose.m_252781_(Axis.f_252436_.m_252977_(face * 180)); pose.m_85837_(0, 0, -0.025D);
            // The negative x and y scale makes the board's y run downward; at 0.075 blocks per
            // unit, 340×306 becomes 25.5×22.95 blocks, centred on the pivot.
            pose.m_85841_(-SCALE, -SCALE, SCALE); pose.m_252880_(-WIDTH / 2.0F, -HEIGHT / 2.0F, 0);
            drawBoard(stele, partial, font, pose, buffer); pose.m_85849_();
        }
        pose.m_85849_();
    }

    private void drawBoard(TianjiSteleEntity stele, float partial, Font font, PoseStack pose, MultiBufferSource buffer) {
        TianjiProjectionState state = stele.presentation();
        CompoundTag card = state.display();
        long now = stele.m_58904_().m_46467_();
        // Animation runs only while announcing and only when the ranks actually changed; otherwise
        // rows are drawn still.
        boolean animate = state.announcing(now) && !TianjiProjectionState.sameRanks(state.previous(), card);
        // Adding partial smooths progress between ticks.
        float t = state.motionProgress(now + partial);
        // Pushes the background back so rows and text stay in front of it.
        pose.m_85836_(); pose.m_85837_(0, 0, 0.15D);
        roundedPanel(pose, buffer, 0, 0, WIDTH, HEIGHT, 12, 0xED18333E);
        pose.m_85849_();
        panel(pose, buffer, 13, 53, 340 - 13, 54, 0xCC72CBDB);
        text(font, pose, buffer, Component.m_237115_("tianji.board." + card.m_128461_("Board")), 170, 14, WIDTH - 35, 1.85F, true, 0xFFF0FDFF);
        text(font, pose, buffer, Component.m_237115_(animate ? "tianji.projection.updating" : "tianji.title"), 170, 37, WIDTH - 35, 1F, true, 0xFF8FE3EC);
        ListTag rows = TianjiProjectionState.rows(card);
        ListTag previous = TianjiProjectionState.rows(state.previous());
        // Holds back the empty message until the animation ends, so it does not cover rows that
        // are leaving.
        if (rows.isEmpty() && (!animate || t >= 1F)) text(font, pose, buffer, Component.m_237115_("tianji.empty"), 170, 145, WIDTH - 35, 1.2F, true, 0xFFC2E1E4);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.m_128728_(i); int oldIndex = TianjiProjectionState.indexOf(previous, row);
            // New rows start 0.55 slots below and settle; moved rows interpolate, e.g. old 4 to
            // new 1 at t=0.5 gives slot 2.5.
            float slot = !animate ? i : (oldIndex < 0 ? i + (1F - t) * .55F : oldIndex + (i - oldIndex) * t);
            // A sideways bump of up to 7 units peaks at t=0.5; rows moving up swing right and rows
            // moving down swing left.
            float drift = animate && oldIndex >= 0 ? (float) Math.sin(t * Math.PI) * Math.signum(oldIndex - i) * 7F : 0F;
            float alpha = animate && oldIndex < 0 ? t : 1F;
            int oldRank = oldIndex < 0 ? -1 : previous.m_128728_(oldIndex).m_128451_("Rank");
            Component delta = !animate ? status(row) : oldIndex < 0 ? Component.m_237115_("tianji.projection.new_entry") : oldRank != row.m_128451_("Rank") ? Component.m_237110_("tianji.projection.move", oldRank, row.m_128451_("Rank")) : status(row);
            // Improved ranks (smaller number) get one tint and worse ranks another; new rows have
            // oldRank −1, so they keep the default.
            int tint = !animate ? 0xFFD8F2F6 : (oldRank > row.m_128451_("Rank") ? 0xFF8AF1C4 : (oldIndex >= 0 && oldRank < row.m_128451_("Rank") ? 0xFFFFC58B : 0xFFD8F2F6));
            // The shown number switches from old to new rank halfway through.
            int visibleRank = animate && oldIndex >= 0 && t < 0.5F ? oldRank : row.m_128451_("Rank");
            pose.m_85836_();
            // Gives each row its own depth by distance moved plus 0.01 per index, so crossing rows
            // do not share a plane.
            pose.m_252880_(0, 0, -0.25F - (animate ? Math.abs((oldIndex < 0 ? i : oldIndex) - i) * 0.30F + i * 0.01F : 0F));
            drawRow(font, pose, buffer, row, visibleRank, slot, drift, alpha, delta, tint, animate);
            pose.m_85849_();
        }
        // Previous rows missing from the new list stay at their old slot, drifting 12 units left
        // and fading as t goes to 1.
        if (animate && t < 1F) for (int i = 0; i < previous.size(); i++) { CompoundTag row = previous.m_128728_(i); if (TianjiProjectionState.indexOf(rows, row) < 0) drawRow(font, pose, buffer, row, row.m_128451_("Rank"), i, -12F * t, 1F - t, Component.m_237115_("tianji.projection.departed"), 0xFFFFC58B, false); }
        text(font, pose, buffer, Component.m_237110_("tianji.projection.return", Component.m_237115_("tianji.board." + state.pinned())), 170, 284, 306, .85F, true, 0xFF9BCBD2);
    }

    private static void drawRow(Font font, PoseStack pose, MultiBufferSource buffer, CompoundTag row, int rank, float slot, float drift, float alpha, Component delta, int tint, boolean animate) {
        // Nearly invisible rows are skipped; slot 2.5 gives y = 68 + 52.5 = 120.5.
        if (alpha < .04F) return; float y = 68 + slot * 21F;
        panel(pose, buffer, animate ? 8F : 11F + drift, y - 3, animate ? 332f : 329F + drift, y + 16f, alpha(animate ? 0xFF244B58 : 0x263D8795, alpha));
        text(font, pose, buffer, Component.m_237113_(Integer.toString(rank)), 18 + drift, y, 34, 1.25F, false, alpha(0xFFEAD995, alpha));
        text(font, pose, buffer, parse(row.m_128461_("Name")), 58 + drift, y, 168, 1.25F, false, alpha(0xFFF0FDFF, alpha));
        text(font, pose, buffer, delta, 238 + drift, y + 1, 82, 1F, false, alpha(tint, alpha));
    }

    /**
     * Scales only the top byte: 0xFF at 0.5 becomes round(127.5) = 128.
     */
    private static int alpha(int color, float alpha) { return (Math.round((color >>> 24) * alpha) << 24) | (color & 0x00FFFFFF); }
    private static Component status(CompoundTag r) { return r.m_128471_("Fallen") ? Component.m_237115_("tianji.fallen") : !r.m_128441_("Player") ? Component.m_237119_() : Component.m_237115_(r.m_128471_("Player") ? (r.m_128471_("Online") ? "tianji.online" : "tianji.offline") : "tianji.npc"); }
    /**
     * Unlike the screen's parser, a failed parse gives empty text rather than the raw string.
     */
    private static Component parse(String value) { try { Component c = Component.Serializer.m_130701_(value); return c == null ? Component.m_237119_() : c; } catch (RuntimeException ignored) { return Component.m_237119_(); } }
    private static void text(Font font, PoseStack pose, MultiBufferSource buffer, Component value, float x, float y, float maxWidth, float size, boolean centered, int color) {
        // Shrinks text to fit maxWidth, capped at size, and lifts it slightly toward the viewer.
        float scale = Math.min(size, maxWidth / Math.max(1, font.m_92852_(value))); pose.m_85836_(); pose.m_85837_(x, y, -.05D); pose.m_85841_(scale, scale, 1F);
        font.m_272077_(value, centered ? -font.m_92852_(value) / 2F : 0, 0, color, false, pose.m_85850_().m_252922_(), buffer, Font.DisplayMode.NORMAL, 0, 15728880); pose.m_85849_();
    }
    private static void roundedPanel(PoseStack pose, MultiBufferSource buffer, float x, float y, float w, float h, int radius, int color) {
        // The middle rectangle spans the full width; each of the radius strips above and below is
        // inset along a circle: radius 12, i=0 gives dy=11.5 and inset 12 − √11.75 ≈ 8.57.
        panel(pose, buffer, x, y + radius, x + w, y + h - radius, color);
        for (int i = 0; i < radius; i++) {
            float dy = radius - i - .5F, inset = radius - (float) Math.sqrt(radius * radius - dy * dy);
            panel(pose, buffer, x + inset, y + i, x + w - inset, y + i + 1, color); panel(pose, buffer, x + inset, y + h - i - 1, x + w - inset, y + h - i, color);
        }
    }
    private static void panel(PoseStack pose, MultiBufferSource buffer, float x1, float y1, float x2, float y2, int color) {
        // Emits one four-vertex quad at a fixed depth of 0.04, unpacking the ARGB int into
        // channels.
        VertexConsumer v = buffer.m_6299_(Material.HOLOGRAM); Matrix4f m = pose.m_85850_().m_252922_(); int a=color>>>24,r=color>>16&255,g=color>>8&255,b=color&255;
        v.m_252986_(m, x1, y1, .04F).m_6122_(r,g,b,a).m_5752_(); v.m_252986_(m, x1, y2, .04F).m_6122_(r,g,b,a).m_5752_();
        v.m_252986_(m, x2, y2, .04F).m_6122_(r,g,b,a).m_5752_(); v.m_252986_(m, x2, y1, .04F).m_6122_(r,g,b,a).m_5752_();
    }

    @Override public boolean m_5932_(TianjiSteleEntity entity) { return true; }
    @Override public int m_142163_() { return 128; }

    // Subclassing RenderType gives access to its protected render state shards.
    private static final class Material extends RenderType {
        private Material(){super("tianji_projection_access",DefaultVertexFormat.f_85815_,VertexFormat.Mode.QUADS,256,false,true,()->{},()->{});}
        /**
         * Shared buffer type for every panel quad: quads with position and colour only, matching
         * the calls in panel.
         */
        private static final RenderType HOLOGRAM = RenderType.m_173215_("tianji_projection", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 4096, false, true, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_)).m_110685_(Material.f_110139_).m_110661_(Material.f_110110_).m_110687_(Material.f_110114_).m_110663_(Material.f_110113_).m_110691_(false));
    }
}
