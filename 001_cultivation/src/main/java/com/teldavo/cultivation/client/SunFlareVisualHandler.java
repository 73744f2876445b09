/*
 * Draws a timed flare effect on the client. onSync records each caster's start and end time, in
 * wall-clock milliseconds, in a concurrent map keyed by entity id. It also records a separate
 * window when the caster is the local player. Client ticks drop expired entries, and they wipe all
 * state when the level is null or the dimension changes. In the AFTER_WEATHER render stage, each
 * live caster in range gets a camera-facing lens flare above it and a horizontal ring around it,
 * all written to one buffer and flushed once. OVERLAY washes the screen white during the local
 * window, using the same flashAlpha curve.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class SunFlareVisualHandler {
    /**
     * Gap added on top of m_20206_ to place the flare centre above the caster.
     */
    private static final double FLARE_HEAD_CLEARANCE = 1.0D;
    /**
     * A later onSync for the same id replaces the entry and restarts its timeline; entries are
     * removed both in onClientTick and while iterating in onRenderLevelStage.
     */
    private static final Map<Integer, FlareVisual> FLARES = new ConcurrentHashMap<>();
    /**
     * Null means no dimension recorded yet, so the next tick adopts the current one without
     * clearing.
     */
    private static ResourceKey<Level> currentDimension;
    /**
     * Local player's own flare window; 0 means none, and renderOverlay bails out when localStartMs
     * is not positive.
     */
    private static long localStartMs;
    private static long localEndMs;

    /**
     * Colours are packed 0xRRGGBB; alpha is passed separately per vertex.
     */
    private static final int CORE_WHITE = 0xFFFFFF;
    private static final int HALO_GOLD = 0xFFF3C6;
    private static final int HALO_DEEP = 0xFFE9A4;

    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, screenWidth, screenHeight) ->
            renderOverlay(graphics, screenWidth, screenHeight);

    private SunFlareVisualHandler() {
    }

    /**
     * Converts ticks at 50 ms each, e.g. 40 ticks gives endMs = now + 2000. A duration of zero or
     * less becomes one tick, and the radius is floored at 1.
     */
    public static void onSync(int casterId, int durationTicks, float radius) {
        long now = System.currentTimeMillis();
        // The int is widened by the long literal, so the product cannot overflow int.
        long endMs = now + Math.max(1, durationTicks) * 50L;
        FLARES.put(casterId, new FlareVisual(now, endMs, Math.max(1F, radius)));
        Minecraft mc = Minecraft.m_91087_();
        // Only a flare whose id matches the local player's m_19879_ drives the screen overlay.
        if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == casterId) {
            localStartMs = now;
            localEndMs = endMs;
        }
    }

    /**
     * The level and dimension checks run in both tick phases, but expiry pruning runs only at END.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            clear();
            return;
        }
        var dimension = mc.f_91073_.m_46472_();
        if (currentDimension == null) {
            currentDimension = dimension;
        } else if (!currentDimension.equals(dimension)) {
            clear();
            currentDimension = dimension;
            // Returns after a dimension switch because clear() has already emptied everything.
            return;
        }
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        long now = System.currentTimeMillis();
        FLARES.entrySet().removeIf(entry -> entry.getValue().endMs <= now);
        // With no local flare both fields are 0, so this simply rewrites zeros each tick.
        if (now >= localEndMs) {
            localStartMs = 0;
            localEndMs = 0;
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The empty check avoids touching render state when nothing is active.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || FLARES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Vec3 cameraPos = event.getCamera().m_90583_();
        Vector3f leftV = event.getCamera().m_252775_();
        Vector3f upV = event.getCamera().m_253028_();
        // Negating the camera's left vector gives right; right and up span the plane that discs
        // and spikes are drawn in, so they face the camera.
        Vec3 right = new Vec3(-leftV.x(), -leftV.y(), -leftV.z());
        Vec3 up = new Vec3(upV.x(), upV.y(), upV.z());

        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110502_());
        RenderSystem.enableBlend();
        // Culling is off because emitSpike's second triangle is wound opposite to its first.
        RenderSystem.disableCull();
        pose.m_85836_();
        // Vertices are given in world coordinates, so the camera position is subtracted here; the
        // matching pop must follow the loop.
        pose.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();

        // An explicit iterator lets expired or vanished casters be removed mid-loop.
        var it = FLARES.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            FlareVisual visual = entry.getValue();
            if (visual.endMs <= now) {
                it.remove();
                continue;
            }
            Entity entity = mc.f_91073_.m_6815_(entry.getKey());
            // A non-living or failed-m_6084_ caster is removed for good, not just skipped this
            // frame.
            if (!(entity instanceof LivingEntity caster) || !caster.m_6084_()) {
                it.remove();
                continue;
            }
            // Casters beyond the 144*144 threshold are skipped but kept, so they reappear when
            // back in range.
            if (mc.f_91074_.m_20280_(caster) > 144.0 * 144.0) continue;
            // Falls back to the local player when m_91288_ is null.
            Entity cameraEntity = mc.m_91288_() == null ? mc.f_91074_ : mc.m_91288_();
            // Skip the caster's own flare in first person unless the HUD is hidden
            if (caster == cameraEntity && mc.f_91066_.m_92176_().m_90612_() && !mc.f_91066_.f_92062_) continue;

            float progress = progress(visual, now);
            float alpha = flashAlpha(progress);
            // At progress 0 flashAlpha is 0, so the first frame of a flare draws nothing, ring
            // included.
            if (alpha <= 0.01F) continue;

            Vec3 feet = caster.m_20318_(event.getPartialTick());
            Vec3 ringCenter = feet.m_82520_(0, caster.m_20206_() * 0.55D, 0);
            Vec3 flareCenter = feet.m_82520_(0, caster.m_20206_() + FLARE_HEAD_CLEARANCE, 0);
            // Example: m_20206_ 1.8 and m_20205_ 0.6 give 0.972 + 0.216 = 1.188; very small
            // entities are floored at 0.78.
            float bodyRadius = Math.max(0.78F, caster.m_20206_() * 0.54F + caster.m_20205_() * 0.36F);

            // The tick count plus partial tick gives a continuous age, so the spin advances
            // smoothly between ticks.
            float age = caster.f_19797_ + event.getPartialTick();
            renderLensFlare(vc, matrix, flareCenter, right, up, bodyRadius, visual.radius, progress, age, alpha);
            renderBlindRing(vc, matrix, ringCenter, bodyRadius, visual.radius, progress);
        }
        pose.m_85849_();
        // One flush draws every flare's geometry; cull is then turned on and blend off, whatever
        // they were before.
        buffers.m_109912_(RenderType.m_110502_());
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * popIn saturates at progress 1/2.4 ≈ 0.417, growing the core from 0.5 to 1.25 × bodyRadius.
     * Spike length saturates at progress 1/1.7 ≈ 0.588; e.g. bodyRadius 1.188 and effectRadius 6
     * give 1.663 + 2.52 ≈ 4.18.
     */
    private static void renderLensFlare(VertexConsumer vc, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up,
                                        float bodyRadius, float effectRadius, float progress, float age, float alpha) {
        float popIn = easeOutQuart(Math.min(1F, progress * 2.4F));
        float coreR = bodyRadius * (0.50F + 0.75F * popIn);

        emitGlowDisc(vc, matrix, center, right, up, coreR * 0.85F, CORE_WHITE, (int) (245F * alpha));
        emitGlowDisc(vc, matrix, center, right, up, coreR * 2.0F, HALO_GOLD, (int) (120F * alpha));
        emitGlowDisc(vc, matrix, center, right, up, coreR * 3.6F, HALO_DEEP, (int) (48F * alpha));

        float spin = age * 0.012F;
        float spikeLen = (bodyRadius * 1.4F + effectRadius * 0.42F)
                * easeOutCubic(Math.min(1F, progress * 1.7F));

        for (int s = 0; s < 4; s++) {
            // Even spikes use full length and odd ones 0.86, alternating around the cross.
            float len = spikeLen * ((s & 1) == 0 ? 1.0F : 0.86F);
            emitSpike(vc, matrix, center, right, up, spin + s * (float) (Math.PI / 2), len,
                    len * 0.045F, CORE_WHITE, (int) (210F * alpha));
        }
        // Gold spikes sit 45° between the main ones at 0.55 length.
        for (int s = 0; s < 4; s++) {
            float len = spikeLen * 0.55F;
            emitSpike(vc, matrix, center, right, up,
                    spin + (float) (Math.PI / 4) + s * (float) (Math.PI / 2),
                    len, len * 0.055F, HALO_GOLD, (int) (140F * alpha));
        }
        for (int i = 0; i < 16; i++) {
            // Streaks turn the opposite way at 0.6 of the spin rate, and per-index hash seeds keep
            // their jitter fixed between frames.
            float ang = -spin * 0.6F + i * (float) (Math.PI * 2 / 16) + hash01(i * 97) * 0.30F;
            float len = spikeLen * (0.30F + 0.45F * hash01(i * 613 + 19));
            emitSpike(vc, matrix, center, right, up, ang, len, len * 0.06F,
                    i % 3 == 0 ? HALO_DEEP : CORE_WHITE, (int) (95F * alpha));
        }
    }

    private static void renderBlindRing(VertexConsumer vc, Matrix4f matrix, Vec3 center, float bodyRadius,
                                        float effectRadius, float progress) {
        // radius moves from 0.9 × bodyRadius toward effectRadius, and the band half-width from
        // 0.30 to 0.85, as ringP goes 0→1.
        float ringP = smooth(progress);
        float ringAlphaF = (float) Math.pow(
                Math.max(0F, Mth.m_14031_(3.1415927F * Math.min(1F, progress * 1.03F))), 1.3D);
        // The int cast truncates, so strengths below 1/130 yield 0 and skip drawing; the phase
        // argument stops at π once progress reaches 1/1.03 ≈ 0.971.
        int ringAlpha = (int) (ringAlphaF * 130F);
        if (ringAlpha <= 0) return;
        float radius = Mth.m_14179_(ringP, bodyRadius * 0.90F, effectRadius);
        float halfBand = 0.30F + 0.55F * ringP;
        emitGroundRing(vc, matrix, center, radius, halfBand, HALO_GOLD, ringAlpha);
    }

    private static void renderOverlay(GuiGraphics graphics, int screenWidth, int screenHeight) {
        long now = System.currentTimeMillis();
        // Returns while no local window is set or it has passed.
        if (now >= localEndMs || localStartMs <= 0) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        float progress = Mth.m_14036_((float) (now - localStartMs) / Math.max(1L, localEndMs - localStartMs), 0F, 1F);
        // Alpha is capped at 175 of 255, e.g. progress 0.08 gives flashAlpha 0.5 and alpha 87.
        int alpha = Mth.m_14045_((int) (175F * flashAlpha(progress)), 0, 175);
        if (alpha <= 0) return;
        // Packs alpha into the top byte over white.
        graphics.m_280509_(0, 0, screenWidth, screenHeight, (alpha << 24) | 0xFFFFFF);
    }

    /**
     * Fans 26 wedges from the centre; the centre carries centerAlpha and the rim 0, giving a
     * radial fade in the right/up plane.
     */
    private static void emitGlowDisc(VertexConsumer vc, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up,
                                     float radius, int rgb, int centerAlpha) {
        if (centerAlpha <= 0) return;
        final int segments = 26;
        for (int i = 0; i < segments; i++) {
            float a0 = i * (float) (Math.PI * 2) / segments;
            float a1 = (i + 1) * (float) (Math.PI * 2) / segments;
            Vec3 e0 = center.m_82549_(right.m_82490_(Mth.m_14089_(a0) * radius)).m_82549_(up.m_82490_(Mth.m_14031_(a0) * radius));
            Vec3 e1 = center.m_82549_(right.m_82490_(Mth.m_14089_(a1) * radius)).m_82549_(up.m_82490_(Mth.m_14031_(a1) * radius));
            triGrad(vc, matrix, center, centerAlpha, e0, 0, e1, 0, rgb);
        }
    }

    /**
     * Two triangles share a base of width 2 × halfWidth across the centre, pointing to opposite
     * tips that fade to 0, so each spike extends both ways along angle.
     */
    private static void emitSpike(VertexConsumer vc, Matrix4f matrix, Vec3 center, Vec3 right, Vec3 up,
                                  float angle, float length, float halfWidth, int rgb, int alpha) {
        if (alpha <= 0 || length < 0.02F) return;
        Vec3 dir = right.m_82490_(Mth.m_14089_(angle)).m_82549_(up.m_82490_(Mth.m_14031_(angle)));
        Vec3 perp = right.m_82490_(-Mth.m_14031_(angle)).m_82549_(up.m_82490_(Mth.m_14089_(angle))).m_82490_(halfWidth);
        Vec3 tipA = center.m_82549_(dir.m_82490_(length));
        Vec3 tipB = center.m_82546_(dir.m_82490_(length));
        triGrad(vc, matrix, center.m_82549_(perp), alpha, center.m_82546_(perp), alpha, tipA, 0, rgb);
        triGrad(vc, matrix, center.m_82546_(perp), alpha, center.m_82549_(perp), alpha, tipB, 0, rgb);
    }

    /**
     * Each of 48 segments lies flat (y offset 0) as two quads: alpha 0 at the inner edge, full at
     * radius, 0 again at the outer edge.
     */
    private static void emitGroundRing(VertexConsumer vc, Matrix4f matrix, Vec3 center, float radius,
                                       float halfBand, int rgb, int alpha) {
        final int segments = 48;
        for (int i = 0; i < segments; i++) {
            float a0 = i * (float) (Math.PI * 2) / segments;
            float a1 = (i + 1) * (float) (Math.PI * 2) / segments;
            double c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0), c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);
            Vec3 in0 = center.m_82520_(c0 * (radius - halfBand), 0, s0 * (radius - halfBand));
            Vec3 in1 = center.m_82520_(c1 * (radius - halfBand), 0, s1 * (radius - halfBand));
            Vec3 mid0 = center.m_82520_(c0 * radius, 0, s0 * radius);
            Vec3 mid1 = center.m_82520_(c1 * radius, 0, s1 * radius);
            Vec3 out0 = center.m_82520_(c0 * (radius + halfBand), 0, s0 * (radius + halfBand));
            Vec3 out1 = center.m_82520_(c1 * (radius + halfBand), 0, s1 * (radius + halfBand));
            quadGrad(vc, matrix, in0, 0, mid0, alpha, mid1, alpha, in1, 0, rgb);
            quadGrad(vc, matrix, mid0, alpha, out0, 0, out1, 0, mid1, alpha, rgb);
        }
    }

    // Emits a triangle as a degenerate quad (last vertex repeated)
    private static void triGrad(VertexConsumer vc, Matrix4f matrix, Vec3 a, int aa, Vec3 b, int ba, Vec3 c, int ca, int rgb) {
        // Example: HALO_GOLD 0xFFF3C6 unpacks to r 255, g 243, b 198.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b0 = rgb & 0xFF;
        vertex(vc, matrix, a, r, g, b0, Mth.m_14045_(aa, 0, 255));
        vertex(vc, matrix, b, r, g, b0, Mth.m_14045_(ba, 0, 255));
        vertex(vc, matrix, c, r, g, b0, Mth.m_14045_(ca, 0, 255));
        vertex(vc, matrix, c, r, g, b0, Mth.m_14045_(ca, 0, 255));
    }

    /**
     * Vertices are emitted in the given order, which sets the winding.
     */
    private static void quadGrad(VertexConsumer vc, Matrix4f matrix, Vec3 a, int aa, Vec3 b, int ba,
                                 Vec3 c, int ca, Vec3 d, int da, int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b0 = rgb & 0xFF;
        vertex(vc, matrix, a, r, g, b0, Mth.m_14045_(aa, 0, 255));
        vertex(vc, matrix, b, r, g, b0, Mth.m_14045_(ba, 0, 255));
        vertex(vc, matrix, c, r, g, b0, Mth.m_14045_(ca, 0, 255));
        vertex(vc, matrix, d, r, g, b0, Mth.m_14045_(da, 0, 255));
    }

    /**
     * Positions are cast to float; the camera offset comes from matrix.
     */
    private static void vertex(VertexConsumer vc, Matrix4f matrix, Vec3 p, int r, int g, int b, int a) {
        vc.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_6122_(r, g, b, a).m_5752_();
    }

    /**
     * Ramps linearly to 1 over the first 16% of progress, then decays to 0 at the end; e.g. p =
     * 0.58 gives 0.5^1.35 ≈ 0.39.
     */
    private static float flashAlpha(float progress) {
        float p = Mth.m_14036_(progress, 0F, 1F);
        if (p < 0.16F) return p / 0.16F;
        return (float) Math.pow(Math.max(0F, 1F - ((p - 0.16F) / 0.84F)), 1.35D);
    }

    private static float progress(FlareVisual visual, long now) {
        // Math.max(1L, ...) guards against a zero-length window.
        return Mth.m_14036_(
                (float) (now - visual.startMs) / Math.max(1L, visual.endMs - visual.startMs), 0F, 1F);
    }

    /**
     * Smoothstep 3t² − 2t³; e.g. 0.25 → 0.156.
     */
    private static float smooth(float value) {
        float t = Mth.m_14036_(value, 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    /**
     * e.g. 0.5 → 0.875.
     */
    private static float easeOutCubic(float t) {
        float inv = 1F - Mth.m_14036_(t, 0F, 1F);
        return 1F - inv * inv * inv;
    }

    /**
     * e.g. 0.5 → 0.9375.
     */
    private static float easeOutQuart(float t) {
        float inv = 1F - Mth.m_14036_(t, 0F, 1F);
        return 1F - inv * inv * inv * inv;
    }

    // Xorshift hash mapped to [0, 1]
    private static float hash01(int seed) {
        int x = seed;
        x ^= x << 13;
        x ^= x >>> 17;
        x ^= x << 5;
        // Masking drops the sign bit; a seed of 0 yields 0, so streak 0 gets no angle jitter.
        return (x & 0x7fffffff) / (float) Integer.MAX_VALUE;
    }

    private static void clear() {
        FLARES.clear();
        // Nulling the dimension lets the next tick adopt whatever level is loaded.
        currentDimension = null;
        localStartMs = 0;
        localEndMs = 0;
    }

    /**
     * Times are epoch milliseconds; radius is at least 1 as set by onSync.
     */
    private record FlareVisual(long startMs, long endMs, float radius) {
    }
}
