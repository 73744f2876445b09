/*
 * Draws the client-side look of the DunGuang flight from DunGuangClientState. It cancels rendering
 * of a flying player's body and first-person arm, and after entities are drawn it hands the world
 * streaks to DunGuangStreakRenderer, skipping shader shadow passes. For the local player it paints
 * a screen overlay of edge gradients, a centre glow and speed lines. The overlay uses the live
 * entry if there is one, otherwise the fading afterimage, and its strength is scaled by a client
 * option value.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.renderer.DunGuangStreakRenderer;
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

/**
 * 客户端驭剑·遁光表现：隐藏玩家身体与手臂，并叠加屏幕速度光晕。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DunGuangRenderHandler {
    private static final int VIGNETTE_BAND_STEPS = 8;
    private static final float VIGNETTE_MAX_ALPHA = 0.22F;
    /**
     * RGB only; with an alpha byte of 0, this is the fully transparent end of each gradient.
     */
    private static final int VIGNETTE_RGB = 0xFFD27A;
    private static final int CENTER_GLOW_RINGS = 6;
    private static final float CENTER_GLOW_ALPHA = 0.1F;
    private static final int SPEED_LINES = 14;
    private static final float SPEED_LINE_ALPHA = 0.3F;

    private DunGuangRenderHandler() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
        // Cancelling the pre-render event hides the whole model of any flying player, not just the
        // local one.
        if (DunGuangClientState.isActive(event.getEntity().m_19879_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRenderArm(RenderArmEvent event) {
        if (DunGuangClientState.isActive(event.getPlayer().m_19879_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Streaks are drawn once per frame, after entities; shader shadow passes are skipped so
        // they are not drawn again into the shadow map.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ShaderRenderPass.isShadowPass()) {
            return;
        }
        DunGuangStreakRenderer.renderAll(event.getPoseStack(), event.getCamera(), event.getPartialTick());
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        DunGuangClientState.Entry entry = DunGuangClientState.localEntry();
        // A live flight takes precedence, and the afterimage is consulted only when there is no
        // entry.
        DunGuangClientState.Reform reform = entry == null ? DunGuangClientState.localReform() : null;
        if (entry == null && reform == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // No overlay is drawn when the GUI is hidden or the camera is not in first-person view.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_ || !mc.f_91066_.m_92176_().m_90612_()) {
            return;
        }
        float accessibility = ((Double) mc.f_91066_.m_231924_().m_231551_()).floatValue();
        // CRUISE gets full strength and other live phases 0.7; an afterimage uses 0.7 times the
        // square of remaining, e.g. remaining 0.5 gives 0.175, so it fades faster than linearly.
        float strength = entry == null
                ? 0.7F * reform.remaining(mc.getPartialTick()) * reform.remaining(mc.getPartialTick())
                : (entry.phase == DunGuangHandler.Phase.CRUISE
                ? 1.0F
                : 0.7F);
        // In cruise with the option at 1.0 this is 0.22; anything at or below 0.005 skips drawing
        // entirely.
        float alpha = VIGNETTE_MAX_ALPHA * accessibility * strength;
        if (alpha <= 0.005F) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        // Band depth is a sixth of the shorter screen side but at least 8 pixels; e.g. a height of
        // 480 gives 80.
        int band = Math.max(8, Math.min(width, height) / 6);
        int transparent = VIGNETTE_RGB;
        // Alpha goes into the top byte, e.g. 0.22 × 255 truncates to 56; the top and bottom
        // gradients run from this edge colour to transparent.
        int edge = (Mth.m_14045_((int) (alpha * 255), 0, 255) << 24) | VIGNETTE_RGB;
        graphics.m_280024_(0, 0, width, band, edge, transparent);
        graphics.m_280024_(0, height - band, width, height, transparent, edge);

        drawCenterGlowAndSpeedLines(graphics, width, height, alpha, entry);

        for (int i = 0; i < VIGNETTE_BAND_STEPS; i++) {
            // Side bands are stepped strips whose alpha falls from the screen edge inward: at
            // alpha 0.22, step 0 has fraction 0.9375 and gets (int)(0.22 × 0.9375 × 255 / 8 × 2) =
            // 13.
            float fraction = 1F - (i + 0.5F) / VIGNETTE_BAND_STEPS;
            int stepAlpha = Mth.m_14045_((int) (alpha * fraction * 255 / VIGNETTE_BAND_STEPS * 2), 0, 255);
            if (stepAlpha <= 0) {
                continue;
            }
            int color = (stepAlpha << 24) | VIGNETTE_RGB;
            // The steps split the band width evenly, and each strip is mirrored on the right edge.
            int x0 = i * band / VIGNETTE_BAND_STEPS;
            int x1 = (i + 1) * band / VIGNETTE_BAND_STEPS;
            graphics.m_280509_(x0, 0, x1, height, color);
            graphics.m_280509_(width - x1, 0, width - x0, height, color);
        }
    }

    private static void drawCenterGlowAndSpeedLines(GuiGraphics graphics, int width, int height, float alpha,
                                                     @Nullable DunGuangClientState.Entry entry) {
        Minecraft mc = Minecraft.m_91087_();
        float time = mc.f_91073_ == null ? 0F : mc.f_91073_.m_46467_() + mc.getPartialTick();
        int cx = width / 2;
        int cy = height / 2;
        int radius = Math.min(width, height) / 5;
        // Rings are drawn largest first as a horizontal and a vertical rectangle each, with the
        // short side r/3, so equal per-ring alpha piles up toward the centre; at alpha 0.22 each
        // ring gets 0.1 × 255 / 6 = 4.
        for (int i = CENTER_GLOW_RINGS; i >= 1; i--) {
            int r = radius * i / CENTER_GLOW_RINGS;
            int a = Mth.m_14045_((int) (CENTER_GLOW_ALPHA * alpha / VIGNETTE_MAX_ALPHA * 255 / CENTER_GLOW_RINGS), 0, 255);
            if (a <= 0) {
                continue;
            }
            graphics.m_280509_(cx - r, cy - r / 3, cx + r, cy + r / 3, (a << 24) | 0xFFE9B0);
            graphics.m_280509_(cx - r / 3, cy - r, cx + r / 3, cy + r, (a << 24) | 0xFFE9B0);
        }
        // Speed lines appear only during a live flight that is not hovering.
        if (entry == null || entry.phase == DunGuangHandler.Phase.HOVER) {
            return;
        }
        // The pulse swings between 0.5 and 1.0 over time.
        float pulse = 0.75F + 0.25F * Mth.m_14031_(time * 0.9F);
        int lineAlpha = Mth.m_14045_((int) (SPEED_LINE_ALPHA * alpha / VIGNETTE_MAX_ALPHA * pulse * 255), 0, 255);
        if (lineAlpha <= 0) {
            return;
        }
        int color = (lineAlpha << 24) | 0xFFDD99;
        float inner = Math.min(width, height) * 0.26F;
        float outer = Math.min(width, height) * 0.62F;
        for (int i = 0; i < SPEED_LINES; i++) {
            // Angles are evenly spaced, turn slowly with time and carry a fixed per-line offset of
            // i × 0.37; jitter moves each inner end between 0.7 and 1.0 of the inner radius.
            float angle = (float) (Math.PI * 2 * i / SPEED_LINES) + time * 0.015F + i * 0.37F;
            float jitter = 0.85F + 0.15F * Mth.m_14031_(time * 0.4F + i);
            float dx = Mth.m_14089_(angle);
            float dy = Mth.m_14031_(angle);
            int x0 = (int) (cx + dx * inner * jitter);
            int y0 = (int) (cy + dy * inner * jitter);
            int x1 = (int) (cx + dx * outer);
            int y1 = (int) (cy + dy * outer);
            drawLine(graphics, x0, y0, x1, y1, color);
        }
    }

    private static void drawLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        // Plots a dotted line with one 1×1 pixel on every second step along the longer axis; a
        // zero length draws nothing, which also avoids dividing by zero.
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        if (steps <= 0) {
            return;
        }
        for (int s = 0; s <= steps; s += 2) {
            int x = x0 + (x1 - x0) * s / steps;
            int y = y0 + (y1 - y0) * s / steps;
            graphics.m_280509_(x, y, x + 1, y + 1, color);
        }
    }
}
