/*
 * Hides the player model and first-person arm of any player the light is active for, draws every
 * light streak into the world, and paints a first-person screen overlay for the local player. The
 * world pass runs at AFTER_ENTITIES; with a shaderpack active, the ink pass moves to AFTER_LEVEL.
 * That late pass rebuilds a camera-rotation pose, swaps in the event's projection and a pushed
 * model-view stack, then restores both afterwards. The overlay stacks top and bottom gradients,
 * glow bars and speed lines, then feathered side strips, all scaled by one strength value.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.renderer.DunGuangStreakRenderer;
import com.teldavo.cultivation.client.renderer.LateEffectRenderState;
import com.teldavo.cultivation.event.DunGuangHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Player-side visuals of the escaping light:
 * <ul>
 *   <li>the player model and first-person arm are not rendered at all while
 *       the light is active;</li>
 *   <li>vignette: an edge-only gradient in the light color, plus a faint core
 *       glow and — outside the hover phase — drifting speed lines around the
 *       reticle.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DunGuangRenderHandler {
    private DunGuangRenderHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // HIGHEST priority cancels the render before normal-priority listeners run; Forge skips
        // them unless they opt in to canceled events.
        if (DunGuangClientState.isActive(event.getEntity().m_19879_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderArm(RenderArmEvent event) {
        // Same per-player check as the body render, so an active player has no visible arm in
        // first person either.
        if (DunGuangClientState.isActive(event.getPlayer().m_19879_())) {
            event.setCanceled(true);
        }
    }

    /**
     * The light trail renders in the world: after entities we draw every active
     * player's streak. With a shaderpack active the ink part is drawn later, after
     * the level. Shadow passes never draw the trail.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (ShaderRenderPass.isShadowPass()) {
            return;
        }
        // Read once per event, so both stages agree on where the ink pass goes for this frame.
        boolean lateInk = ShaderPackState.active();
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            DunGuangStreakRenderer.renderAll(event.getPoseStack(), event.getCamera(), event.getPartialTick());
            if (!lateInk) {
                // The ink pass joins the AFTER_ENTITIES draw only without a shaderpack; otherwise
                // it waits for AFTER_LEVEL below.
                DunGuangStreakRenderer.renderAll(event.getPoseStack(), event.getCamera(), event.getPartialTick(),
                        true, false);
            }
        } else if (lateInk
                && event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            Minecraft mc = Minecraft.m_91087_();
            // Nothing to draw without a level or pending ink, so the matrix swap below is skipped
            // entirely.
            if (mc.f_91073_ == null || !DunGuangStreakRenderer.hasInk()) {
                return;
            }
            // A fresh pose stack holds only the camera rotation from two camera angles, with 180
            // degrees added to the second; it has no world translation.
            PoseStack pose = new PoseStack();
            pose.m_252781_(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()));
            pose.m_252781_(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F));
            // Copies of the current projection and sorting are taken now, so the finally block can
            // restore them exactly.
            Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
            VertexSorting sorting = RenderSystem.getVertexSorting();
            PoseStack model = RenderSystem.getModelViewStack();
            // Pushes the shared model-view stack; the finally block pops it again, so other
            // renderers see the stack unchanged.
            model.m_85836_();
            model.m_166856_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(event.getProjectionMatrix(), VertexSorting.f_276450_);
            // The try-with-resources closes the render state before the finally block restores the
            // matrices.
            try (LateEffectRenderState state = new LateEffectRenderState()) {
                LateEffectRenderState.prepareTarget();
                // With shader transparency, take over the translucent target's depth so
                // already drawn geometry occludes the ink; the ink itself writes no depth.
                if (Minecraft.m_91085_() && mc.f_91060_.m_109828_() != null) {
                    mc.m_91385_().m_83945_(mc.f_91060_.m_109828_());
                }
                mc.m_91385_().m_83947_(false);
                DunGuangStreakRenderer.renderAll(pose, event.getCamera(), event.getPartialTick(), true);
            } finally {
                // Runs even if the ink draw throws, so a failure cannot leave the wrong projection
                // or model-view behind.
                RenderSystem.setProjectionMatrix(projection, sorting);
                model.m_85849_();
                RenderSystem.applyModelViewMatrix();
            }
        }
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        DunGuangClientState.Entry state = DunGuangClientState.localEntry();
        // The reform fade is only consulted when no live entry exists, so an active light always
        // wins.
        DunGuangClientState.Reform reform = state == null ? DunGuangClientState.localReform() : null;
        if (state == null && reform == null) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        // The screen overlay is only drawn in first person.
        if (!minecraft.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        // The option value scales the whole overlay, so a value of 0 hides it via the threshold
        // below.
        float accessibility = minecraft.f_91066_.m_231924_().m_231551_().floatValue();
        // Fades out while reforming, full strength while cruising, lighter otherwise.
        float intensity = state == null
                ? 0.70f * reform.remaining(minecraft.getPartialTick()) * reform.remaining(minecraft.getPartialTick())
                : state.phase == DunGuangHandler.Phase.CRUISE ? 1f : 0.70f;
        // At accessibility 1 in cruise this is 0.22; at or below 0.005 nothing is drawn.
        float strength = VIGNETTE_MAX_ALPHA * accessibility * intensity;
        if (strength <= 0.005f) {
            return;
        }
        GuiGraphics gui = event.getGuiGraphics();
        int w = gui.m_280182_();
        int h = gui.m_280206_();
        // A third of a sixth of the short side, floored at 8, e.g. a 480×270 screen gives 270 / 6
        // = 45.
        int band = Math.max(8, Math.min(w, h) / 6);
        int clear = VIGNETTE_RGB; // fully transparent, same rgb so gradients are clean
        // Alpha byte from strength, e.g. 0.22 × 255 = 56, placed over the shared RGB.
        int warm = (Mth.m_14045_((int) (strength * 255f), 0, 255) << 24) | VIGNETTE_RGB;
        // The top band goes from warm at the edge to clear inward; the bottom band does the
        // reverse.
        gui.m_280024_(0, 0, w, band, warm, clear);
        gui.m_280024_(0, h - band, w, h, clear, warm);
        // The glow and speed lines go on before the side strips, which are painted over them.
        drawCenterGlowAndSpeedLines(gui, w, h, strength, state);
        int steps = VIGNETTE_BAND_STEPS;
        // Feather the inner edge of each side band so there's no hard seam.
        for (int i = 0; i < steps; i++) {
            // The weight falls from 0.9375 at the outer strip to 0.0625 at the innermost, for 8
            // steps.
            float f = 1f - (i + 0.5f) / steps;
            // At strength 0.22 the outer strip gets alpha 13; the innermost rounds to 0 and is
            // skipped.
            int a = Mth.m_14045_((int) (strength * f * 255f / steps * 2f), 0, 255);
            if (a <= 0) {
                continue;
            }
            int col = (a << 24) | VIGNETTE_RGB;
            // Strips split the band by integer division, e.g. band 45 gives x ranges 0–5, 5–11 and
            // so on; each is mirrored on the right.
            int x0 = i * band / steps;
            int x1 = (i + 1) * band / steps;
            gui.m_280509_(x0, 0, x1, h, col);
            gui.m_280509_(w - x1, 0, w - x0, h, col);
        }
    }

    private static void drawCenterGlowAndSpeedLines(
            GuiGraphics gui, int w, int h, float strength, @Nullable DunGuangClientState.Entry state) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Game time plus partial tick drives the animation; it stays at 0 without a level.
        float tick = minecraft.f_91073_ == null ? 0f : minecraft.f_91073_.m_46467_() + minecraft.getPartialTick();
        int cx = w / 2;
        int cy = h / 2;
        // Faint cross-shaped core glow, built from stacked translucent rings.
        int radius = Math.min(w, h) / 5;
        // Every ring has the same alpha, and smaller rings lie inside larger ones, so up to 6
        // layers build up toward the center.
        for (int i = CENTER_GLOW_RINGS; i >= 1; i--) {
            int r = radius * i / CENTER_GLOW_RINGS;
            int a = Mth.m_14045_(
                    (int) (CENTER_GLOW_ALPHA * strength / VIGNETTE_MAX_ALPHA * 255f / CENTER_GLOW_RINGS), 0, 255);
            if (a <= 0) {
                continue;
            }
            // A wide flat bar and a tall thin bar, each a third as thick as it is long, form the
            // cross.
            gui.m_280509_(cx - r, cy - r / 3, cx + r, cy + r / 3, (a << 24) | 0xFFE9B0);
            gui.m_280509_(cx - r / 3, cy - r, cx + r / 3, cy + r, (a << 24) | 0xFFE9B0);
        }
        // Speed lines are skipped while hovering and during reform, when no entry exists.
        if (state == null || state.phase == DunGuangHandler.Phase.HOVER) {
            return;
        }
        // Pulsing speed streaks radiating outward from the center, slowly rotating.
        float pulse = 0.75f + 0.25f * Mth.m_14031_(tick * 0.9f);
        int a = Mth.m_14045_((int) (SPEED_LINE_ALPHA * strength / VIGNETTE_MAX_ALPHA * pulse * 255f), 0, 255);
        if (a <= 0) {
            return;
        }
        int col = (a << 24) | 0xFFDD99;
        // For a short side of 270, lines span radii of about 70 to 167.
        float innerR = Math.min(w, h) * 0.26f;
        float outerR = Math.min(w, h) * 0.62f;
        for (int i = 0; i < SPEED_LINES; i++) {
            // Fourteen evenly spaced angles, slowly turned by time and staggered by i × 0.37 so
            // the pattern is uneven.
            float ang = (float) (Math.PI * 2 * i / SPEED_LINES) + tick * 0.015f + i * 0.37f;
            // Between 0.7 and 1.0, scaling only the inner end, so each line's length breathes
            // separately.
            float phase = 0.85f + 0.15f * Mth.m_14031_(tick * 0.4f + i);
            float dx = Mth.m_14089_(ang);
            float dy = Mth.m_14031_(ang);
            int x0 = (int) (cx + dx * innerR * phase);
            int y0 = (int) (cy + dy * innerR * phase);
            int x1 = (int) (cx + dx * outerR);
            int y1 = (int) (cy + dy * outerR);
            drawLine(gui, x0, y0, x1, y1, col);
        }
    }

    /** Dotted line plotted with 1px fills. */
    private static void drawLine(GuiGraphics gui, int x0, int y0, int x1, int y1, int col) {
        // The step count is the longer axis distance; a zero-length line draws nothing and avoids
        // a division by zero.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        if (steps <= 0) {
            return;
        }
        for (int s = 0; s <= steps; s += 2) { // step 2 keeps it light
            // Integer math truncates, e.g. (0,0)→(4,2) plots (0,0), (2,1) and (4,2).
            int x = x0 + (x1 - x0) * s / steps;
            int y = y0 + (y1 - y0) * s / steps;
            gui.m_280509_(x, y, x + 1, y + 1, col);
        }
    }

    /**
     * Number of feathering strips per side band.
     */
    private static final int VIGNETTE_BAND_STEPS = 8;
    /**
     * Peak overlay alpha; the glow and speed-line alphas are divided by it, so they scale with
     * strength.
     */
    private static final float VIGNETTE_MAX_ALPHA = 0.22f;
    private static final int VIGNETTE_RGB = 0xFFD27A;
    // Center-glow / speed-line layer: thin translucent bars.
    private static final int CENTER_GLOW_RINGS = 6;
    private static final float CENTER_GLOW_ALPHA = 0.10f;
    private static final int SPEED_LINES = 14;
    private static final float SPEED_LINE_ALPHA = 0.30f;
}
