/*
 * Renders the aim mark for a player whose bloodline is in the mowu family, while MOWU_COMMAND is
 * the selected ordinary spell and the mowu mode is 0 or 1. render finds the mark position from
 * MowuOrders.aim. For mode 0 it hands off to ClientSealLockTargetHandler.renderLock. For mode 1 it
 * builds a shield from two bands with shieldOutline and vertex, then draws them in one batch.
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
import com.teldavo.cultivation.cultivation.beast.MowuOrders;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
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

/** Aim marker shown to the commander while the command spell is selected. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MowuCommandAimClient {
    /**
     * The shield shape is 11 (x, y) corners taken in order and closed back to the first. At scale
     * 1 it is about 0.92 wide and 1.14 tall.
     */
    private static final float[][] SHIELD = {
            {-0.36f,.54f}, {.36f,.54f}, {.46f,.44f}, {.46f,.08f}, {.4f,-.18f},
            {.25f,-.42f}, {0,-.6f}, {-.25f,-.42f}, {-.4f,-.18f},
            {-.46f,.08f}, {-.46f,.44f}
    };
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // The mark is drawn once per frame, at the stage after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a player and a level, or while a screen is open.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_) return;
        CultivationData data = CultivationCapability.get(mc.f_91074_).orElse(null);
        if (data == null || !MowuRules.family(data.getBloodline())
                || UnifiedSpellLoadout.selected(data).ordinary() != Spell.MOWU_COMMAND) return;
        int mode = data.mowu.mode();
        // Other mowu modes have no aim mark.
        if (mode != 0 && mode != 1) return;
        MowuOrders.Aim aim = MowuOrders.aim(mc.f_91074_);
        if (aim == null) return;
        // Mode 0 reuses the seal-lock mark; mode 1 draws a shield.
        Vec3 mark = aim.target() == null ? aim.point().m_82520_(0, .5, 0)
                : aim.target().m_20318_(event.getPartialTick()).m_82520_(0, aim.target().m_20206_() * .6, 0);
        if (mode == 0) {
            ClientSealLockTargetHandler.renderLock(event,
                    new ClientSealLockTargetHandler.Lock(mark, aim.target() != null));
            return;
        }

        PoseStack pose = event.getPoseStack();
        // This push is matched by the pop at the end. The translation that follows places the mark
        // relative to the camera.
        pose.m_85836_();
        var view = event.getCamera().m_90583_();
        pose.m_85837_(mark.f_82479_ - view.f_82479_, mark.f_82480_ - view.f_82480_,
                mark.f_82481_ - view.f_82481_);
        pose.m_252781_(event.getCamera().m_253121_());
        Matrix4f matrix = pose.m_85850_().m_252922_();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // No depth test: the mark stays visible through cover.
        RenderSystem.disableDepthTest();
        // Depth writes stay off during the draw, and each changed setting is reset right after it.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buffer = tess.m_85915_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Camera-facing shield drawn as two translucent outlines.
        shieldOutline(buffer, matrix, 1f, .88f, 185);
        // Adds a thinner, fainter band inside the first one, spanning 0.68 to 0.72 of the shape at
        // alpha 135.
        shieldOutline(buffer, matrix, 0.72f, .68f, 135);
        tess.m_85914_();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    /**
     * Builds a closed band between the shape scaled by outer and the shape scaled by inner. Each
     * edge a→b becomes two triangles (six vertices), so one call adds 66 vertices. With outer 1
     * and inner .88, the band covers the outer 12% of each corner's distance from the centre.
     */
    private static void shieldOutline(BufferBuilder buffer, Matrix4f matrix,
                                      float outer, float inner, int alpha) {
        for (int i = 0; i < SHIELD.length; i++) {
            float[] a = SHIELD[i];
            float[] b = SHIELD[(i + 1) % SHIELD.length];
            vertex(buffer, matrix, a[0]*outer, a[1]*outer, 0x49b6f5, alpha);
            vertex(buffer, matrix, b[0]*outer, b[1]*outer, 0x49b6f5, alpha);
            vertex(buffer, matrix, b[0]*inner, b[1]*inner, 0x49b6f5, alpha);
            vertex(buffer, matrix, a[0]*outer, a[1]*outer, 0x49b6f5, alpha);
            vertex(buffer, matrix, b[0]*inner, b[1]*inner, 0x49b6f5, alpha);
            vertex(buffer, matrix, a[0]*inner, a[1]*inner, 0x49b6f5, alpha);
        }
    }
    /**
     * Splits the 0xRRGGBB value into its red, green and blue bytes and places the vertex at z 0 in
     * the facing plane.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, float x, float y, int rgb, int alpha) {
        buffer.m_252986_(matrix, x, y, 0).m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, alpha).m_5752_();
    }

}
