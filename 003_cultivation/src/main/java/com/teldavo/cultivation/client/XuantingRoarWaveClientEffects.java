/*
 * Keeps a short client-side list of expanding roar waves and draws each one as a translucent
 * double-walled sphere with a bright band around its equator. Callers add waves through onWave,
 * which stamps them with wall-clock milliseconds. The client tick prunes waves that have finished
 * growing and fading, and the render hook reads the same static list every frame. Timing comes
 * from System.currentTimeMillis rather than game ticks, so pausing the game does not hold a wave's
 * growth. Vertices are given in world coordinates under a camera-offset pose and go into one QUADS
 * batch per frame.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class XuantingRoarWaveClientEffects {
    public static final int SHELL_COLOR = 0x5FE0FF;
    public static final int RING_COLOR = 0xB8F6FF;
    /**
     * Time after a wave reaches full size during which it fades out linearly; the tick handler
     * drops the wave once this has also passed.
     */
    public static final long FADE_MS = 320L;
    /**
     * Upper bound on stored waves; onWave evicts the oldest to stay within it.
     */
    public static final int MAX_WAVES = 6;

    /**
     * Waves whose current radius is below this are skipped, which hides the start of each
     * expansion: radius 8 over 500 ms reaches 0.6 only after 37.5 ms.
     */
    private static final double MIN_RENDER_RADIUS = 0.6D;
    /**
     * Distance from the outer surface in to the inner surface; the render pass floors the inner
     * radius at 0.3.
     */
    private static final double SHELL_THICKNESS = 0.55D;
    private static final int SHELL_LATITUDES = 20;
    private static final int SHELL_LONGITUDES = 48;
    private static final int RING_SEGMENTS = 96;
    private static final float SHELL_OUTER_ALPHA = 0.42F;
    private static final float SHELL_INNER_ALPHA = 0.18F;
    private static final float RING_ALPHA = 0.85F;
    private static final double RING_HALF_HEIGHT = 0.28D;

    /**
     * Oldest wave first; eviction in onWave relies on this insertion order.
     */
    private static final List<Wave> WAVES = new ArrayList<>();

    private XuantingRoarWaveClientEffects() {
    }

    /**
     * One wave: center, full radius, wall-clock start, growth time in ms and a non-negative index
     * that this class stores but does not read.
     */
    private record Wave(Vec3 center, double radius, long startMs, long expandMs, int index) {
        double progress(long nowMs) {
            // Fraction of growth elapsed. It is unclamped, so it exceeds 1 once the wave is full
            // size, and a zero or negative duration counts as already finished.
            return expandMs <= 0L ? 1.0D : (double) (nowMs - startMs) / (double) expandMs;
        }

        long endMs() {
            return startMs + expandMs;
        }
    }

    /**
     * Records a wave that starts now; ticks convert at 50 ms each, so expandTicks 10 gives 500 ms
     * of growth and removal about 820 ms after the call. Radius is raised to at least 0.5, ticks
     * to at least 1 and the index to at least 0.
     */
    public static void onWave(
        double x,
        double y,
        double z,
        float radius,
        int expandTicks,
        int wave
    ) {
        long now = System.currentTimeMillis();
        // Evicts from the front until there is room, so a seventh wave pushes out the first.
        while (WAVES.size() >= MAX_WAVES) {
            WAVES.remove(0);
        }
        WAVES.add(new Wave(
            new Vec3(x, y, z),
            Math.max(0.5D, (double) radius),
            now,
            Math.max(1, expandTicks) * 50L,
            Math.max(0, wave)
        ));
    }

    public static int activeWaveCount() {
        return WAVES.size();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Pruning runs once per tick, in the end phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no client level or player, every wave is discarded so that none survive into the
        // next world.
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            WAVES.clear();
            return;
        }
        long now = System.currentTimeMillis();
        // A wave lives for its growth time plus FADE_MS; by then its fade has reached zero, so
        // removal has no visible effect.
        WAVES.removeIf(wave -> now > wave.endMs() + FADE_MS);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Nothing is set up or drawn unless this is the after-translucent-blocks stage and at
        // least one wave exists.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || WAVES.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }

        long now = System.currentTimeMillis();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();

        // Blending with depth testing but no depth writes lets nearer terrain hide the shells
        // while overlapping shells all stay visible. Culling is off so both faces of each quad
        // show.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();

        pose.m_85836_();
        // Shifting by the negated camera position lets every vertex be given in world coordinates.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f mat = pose.m_85850_().m_252922_();

        // One batch holds every wave; addVertex writes only a position and a color per vertex,
        // matching the chosen vertex format.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (Wave wave : WAVES) {
            // Progress is clamped so the radius stays at full size during the fade: 250 ms into a
            // 500 ms growth of radius 8 gives radius 4.
            double progress = Math.min(1.0D, wave.progress(now));
            double radius = wave.radius() * progress;
            // Fade stays 1 while the wave grows, then falls linearly to 0 over FADE_MS: 160 ms
            // past the end gives 0.5.
            float fade = now <= wave.endMs()
                ? 1.0F
                : 1.0F - Mth.m_14036_((now - wave.endMs()) / (float) FADE_MS, 0.0F, 1.0F);
            if (radius < MIN_RENDER_RADIUS || fade <= 0.0F) {
                continue;
            }

            // Shells thin out as they grow, down to 55% opacity at full size; at progress 0.5 the
            // outer alpha is 0.42 × 0.775 ≈ 0.33.
            float expandAlpha = 1.0F - 0.45F * (float) progress;
            drawShell(
                buffer,
                mat,
                wave.center(),
                radius,
                Math.max(0.3D, radius - SHELL_THICKNESS),
                SHELL_OUTER_ALPHA * expandAlpha * fade,
                SHELL_INNER_ALPHA * expandAlpha * fade
            );
            // The band fades only with time, not with growth, so it stays brighter than the shell.
            drawEquatorBand(buffer, mat, wave.center(), radius, RING_ALPHA * fade);
        }
        // Draws the whole batch once, after every wave has been added.
        tesselator.m_85914_();

        // Restores depth writes, culling and blending; depth testing is left enabled.
        pose.m_85849_();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Tessellates two concentric spheres of 20 latitude by 48 longitude cells, which is up to 960
     * quads per surface. A surface whose alpha is not positive is left out.
     */
    private static void drawShell(
        BufferBuilder buffer,
        Matrix4f mat,
        Vec3 center,
        double outerRadius,
        double innerRadius,
        float outerAlpha,
        float innerAlpha
    ) {
        // Theta runs from 0 to π, pole to pole, and phi runs round a full turn, so the cells close
        // the sphere with no gap.
        for (int lat = 0; lat < SHELL_LATITUDES; lat++) {
            double theta0 = Math.PI * lat / SHELL_LATITUDES;
            double theta1 = Math.PI * (lat + 1) / SHELL_LATITUDES;
            for (int lon = 0; lon < SHELL_LONGITUDES; lon++) {
                double phi0 = Math.PI * 2.0D * lon / SHELL_LONGITUDES;
                double phi1 = Math.PI * 2.0D * (lon + 1) / SHELL_LONGITUDES;
                if (outerAlpha > 0.0F) {
                    addQuad(
                        buffer,
                        mat,
                        spherePoint(center, outerRadius, theta0, phi0),
                        spherePoint(center, outerRadius, theta0, phi1),
                        spherePoint(center, outerRadius, theta1, phi1),
                        spherePoint(center, outerRadius, theta1, phi0),
                        SHELL_COLOR,
                        outerAlpha
                    );
                }
                if (innerAlpha > 0.0F) {
                    // Inner quads swap the phi0 and phi1 corners, which reverses their winding
                    // relative to the outer surface.
                    addQuad(
                        buffer,
                        mat,
                        spherePoint(center, innerRadius, theta0, phi1),
                        spherePoint(center, innerRadius, theta0, phi0),
                        spherePoint(center, innerRadius, theta1, phi0),
                        spherePoint(center, innerRadius, theta1, phi1),
                        SHELL_COLOR,
                        innerAlpha
                    );
                }
            }
        }
    }

    /**
     * Builds an open vertical cylinder 0.56 blocks tall at the current radius, centred on the
     * wave's height, from 96 flat quads.
     */
    private static void drawEquatorBand(BufferBuilder buffer, Matrix4f mat, Vec3 center, double radius, float alpha) {
        double y0 = center.f_82480_ - RING_HALF_HEIGHT;
        double y1 = center.f_82480_ + RING_HALF_HEIGHT;
        for (int i = 0; i < RING_SEGMENTS; i++) {
            double a0 = Math.PI * 2.0D * i / RING_SEGMENTS;
            double a1 = Math.PI * 2.0D * (i + 1) / RING_SEGMENTS;
            double x0 = center.f_82479_ + Math.cos(a0) * radius;
            double z0 = center.f_82481_ + Math.sin(a0) * radius;
            double x1 = center.f_82479_ + Math.cos(a1) * radius;
            double z1 = center.f_82481_ + Math.sin(a1) * radius;
            addQuad(
                buffer,
                mat,
                new Vec3(x0, y0, z0),
                new Vec3(x1, y0, z1),
                new Vec3(x1, y1, z1),
                new Vec3(x0, y1, z0),
                RING_COLOR,
                alpha
            );
        }
    }

    /**
     * Converts spherical to Cartesian coordinates with theta measured from +Y, so theta 0 is the
     * top pole and the equator lies in the center's horizontal plane.
     */
    private static Vec3 spherePoint(Vec3 center, double radius, double theta, double phi) {
        double sinTheta = Math.sin(theta);
        return center.m_82520_(
            radius * sinTheta * Math.cos(phi),
            radius * Math.cos(theta),
            radius * sinTheta * Math.sin(phi)
        );
    }

    private static void addQuad(BufferBuilder buffer, Matrix4f mat, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, float alpha) {
        addVertex(buffer, mat, a, color, alpha);
        addVertex(buffer, mat, b, color, alpha);
        addVertex(buffer, mat, c, color, alpha);
        addVertex(buffer, mat, d, color, alpha);
    }

    private static void addVertex(BufferBuilder buffer, Matrix4f mat, Vec3 p, int color, float alpha) {
        // Unpacks an 0xRRGGBB value into floats from 0 to 1; any top byte is ignored, and alpha is
        // passed in separately.
        float r = (color >> 16 & 0xFF) / 255.0F;
        float g = (color >> 8 & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        buffer.m_252986_(mat, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_85950_(r, g, b, alpha).m_5752_();
    }
}
