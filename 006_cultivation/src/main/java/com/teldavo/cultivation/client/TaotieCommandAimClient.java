/*
 * Draws the aim marker for the Taotie command on the client, and only for a player whose bloodline
 * is the Taotie king, whose selected ordinary spell is the Taotie command and whose Taotie mode is
 * 0 or 1. The render method filters by render stage and client state, then takes an anchor point
 * from TaotieOrders.aim. In mode 0 it hands that point to ClientSealLockTargetHandler.renderLock,
 * and in mode 1 it draws a camera-facing blue shield outline itself. The shieldOutline method
 * turns the SHIELD polygon into a band of triangles, and the vertex method unpacks a packed RGB
 * colour.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.TaotieOrders;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.UnifiedSpellLoadout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** 只绘制饕餮自己的可视锁定框。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class TaotieCommandAimClient {
    /**
     * Eleven x,y points, in order, trace a shield around the origin in the billboard plane. Each
     * point joins the next, and the last wraps back to the first. At scale 1 the shape spans 0.92
     * blocks wide and 1.14 blocks tall.
     */
    private static final float[][] SHIELD = {
            {-0.36F, 0.54F}, {0.36F, 0.54F}, {0.46F, 0.44F}, {0.46F, 0.08F}, {0.4F, -0.18F},
            {0.25F, -0.42F}, {0.0F, -0.6F}, {-0.25F, -0.42F}, {-0.4F, -0.18F},
            {-0.46F, 0.08F}, {-0.46F, 0.44F}};

    @SubscribeEvent
    public static void render(RenderLevelStageEvent e) {
        // Only this stage is handled, so the marker is drawn once per frame, after translucent
        // blocks.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null || mc.options.hideGui) return;
        CultivationData d = CultivationCapability.get(mc.player).orElse(null);
        if (d == null || d.getBloodline() != BeastLineage.TAOTIE_KING
                || UnifiedSpellLoadout.selected(d).ordinary() != Spell.TAOTIE_COMMAND) return;
        int mode = d.taotie.mode();
        if (mode != 0 && mode != 1) return;  // 只有模式 0 和 1 显示瞄准标记。
        var aim = TaotieOrders.aim(mc.player);
        if (aim == null) return;

        // With an entity target, the anchor is its interpolated position raised 60% of its box
        // height, so a 1.8-tall mob gives 1.08 above its feet; without a target it is the aimed
        // point plus half a block.
        Vec3 point = aim.target() == null ? aim.point().add(0, .5, 0)
                : aim.target().getPosition(e.getPartialTick()).add(0, aim.target().getBbHeight() * .6, 0);
        if (mode == 0) {
            // The second argument tells the lock renderer whether an entity is locked or only a
            // point.
            ClientSealLockTargetHandler.renderLock(e, new ClientSealLockTargetHandler.Lock(point, aim.target() != null));
            return;
        }

        PoseStack pose = e.getPoseStack();
        pose.pushPose();
        Vec3 cam = e.getCamera().getPosition();
        // The pose stack is camera-relative, so the point is offset by the camera position, then
        // rotated by the camera rotation so the flat shape always faces the viewer.
        pose.translate(point.x - cam.x, point.y - cam.y, point.z - cam.z);
        pose.mulPose(e.getCamera().rotation());
        Matrix4f mat = pose.last().pose();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Tesselator tess = Tesselator.getInstance();
        BufferBuilder b = tess.getBuilder();
        b.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        // This draws two bands: an outer rim from 0.88 to 1.0 scale at alpha 185, and a thinner
        // inner ring from 0.68 to 0.72 at alpha 135.
        shieldOutline(b, mat, 1F, 0.88F, 185);
        shieldOutline(b, mat, .72F, .68F, 135);
        tess.end();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.popPose();
    }
    /**
     * For each edge p to q, it emits two triangles that fill the quad between the outer-scaled and
     * inner-scaled edge. With 11 edges that is 66 vertices per call, a multiple of three as
     * TRIANGLES mode needs.
     */
    private static void shieldOutline(BufferBuilder b, Matrix4f m, float outer, float inner, int a) {
        for (int i = 0; i < SHIELD.length; i++) {
            float[] p = SHIELD[i], q = SHIELD[(i + 1) % SHIELD.length];
            vertex(b, m, p[0] * outer, p[1] * outer, 0x49B6F5, a);
            vertex(b, m, q[0] * outer, q[1] * outer, 0x49B6F5, a);
            vertex(b, m, q[0] * inner, q[1] * inner, 0x49B6F5, a);
            vertex(b, m, p[0] * outer, p[1] * outer, 0x49B6F5, a);
            vertex(b, m, q[0] * inner, q[1] * inner, 0x49B6F5, a);
            vertex(b, m, p[0] * inner, p[1] * inner, 0x49B6F5, a);
        }
    }
    private static void vertex(BufferBuilder b, Matrix4f m, float x, float y, int rgb, int a) {
        // The shifts split 0x49B6F5 into red 73, green 182 and blue 245; z is 0, which keeps every
        // vertex in the rotated billboard plane.
        b.vertex(m, x, y, 0).color((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, a).endVertex();
    }
}
