/*
 * Draws translucent shield panels that orbit entities listed in ClientOrbitShieldState, plus short
 * bursts of fragments when a panel breaks. Each render pass after translucent blocks walks the
 * shared state twice. First forEachShatter feeds addShatter into an untextured position-colour
 * batch, then forEachRing feeds addShieldFace into a textured batch, and each batch is drawn
 * before the next one begins. Positions are built in world space and shifted by a camera offset
 * pushed onto the pose stack, which is popped at the end. The client tick handler empties the
 * shared state whenever no level is loaded.
 */
package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Cosmetic-only client renderer for orbiting shield panels.
 * Includes ring rotation, active-shield alpha fading, and destruction shatter particles.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class OrbitShieldVisualHandler {
    /**
     * Bound only for the panel batch; shatter fragments are flat colour.
     */
    private static final ResourceLocation SHIELD_TEXTURE =
            new ResourceLocation("teldavo_cultivation", "textures/item/unbreakable_shield.png");

    /**
     * Panel centres sit this far from the body centre in the horizontal plane, and fragments start
     * here before flying 1.15 further.
     */
    private static final double ORBIT_RADIUS = 1.18D;
    /**
     * These are half extents, so each panel is 0.68 wide and 0.92 tall.
     */
    private static final float SHIELD_HALF_WIDTH = 0.34F;
    private static final float SHIELD_HALF_HEIGHT = 0.46F;
    /**
     * Radians per tick, so one full turn takes 2π/0.045 ≈ 139.6 ticks.
     */
    private static final double ORBIT_SPEED = 0.045D;
    /**
     * A break animation lasts 12 ticks and spreads 7 fragments evenly around the ring.
     */
    private static final int SHATTER_TICKS = 12;
    private static final int SHATTER_FRAGMENTS = 7;
    /**
     * Panels begin fading this many ticks before the ring's expiry tick.
     */
    private static final int FADE_WARNING_TICKS = 60;

    private OrbitShieldVisualHandler() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Tick events fire in both START and END phases, and this filter keeps the check to once
        // per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Drop any leftover shield state once the client has no world.
        if (Minecraft.m_91087_().f_91073_ == null) {
            ClientOrbitShieldState.clear();
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Other stages and an empty state exit before any render state is changed.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || ClientOrbitShieldState.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Both loops below read the level's tick counter, so they rely on this check.
        if (minecraft.f_91073_ == null) return;

        Vec3 camera = event.getCamera().m_90583_();
        float partial = event.getPartialTick();
        // The tick count is reduced modulo one turn's worth of ticks before the float cast, so the
        // value stays small in long sessions. age × ORBIT_SPEED still gives the same angle as the
        // raw count, and the partial tick is added after the wrap so motion stays smooth between
        // ticks.
        float age = (float) ((minecraft.f_91073_.m_46467_() * ORBIT_SPEED) % (Math.PI * 2D) / ORBIT_SPEED) + partial;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Vertices are given in world coordinates, so the camera position is subtracted once here
        // instead of per vertex.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f matrix = pose.m_85850_().m_252922_();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With culling off, panels show from inside and outside the ring. With depth writes off,
        // overlapping translucent quads do not hide each other. All four settings are restored
        // after drawing.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();

        RenderSystem.setShader(GameRenderer::m_172811_);
        // Fragments need their own batch because they use the position-colour shader and format,
        // not the textured one.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        forEachShatter(minecraft, partial, age,
                (base, angle, progress) -> addShatter(buffer, matrix, base, angle, progress));
        // Drawing ends this batch, which must happen before the buffer is begun again for the
        // panels.
        tesselator.m_85914_();

        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, SHIELD_TEXTURE);
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        forEachRing(minecraft, partial, age,
                (entity, ring, base, index, angle, alpha) -> addShieldFace(buffer, matrix, base, angle, alpha));
        tesselator.m_85914_();

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        // Pops the camera translation pushed above, keeping the pose stack balanced for later
        // renderers.
        pose.m_85849_();
    }

    private interface ShieldSink {
        void accept(Entity entity,
                    ClientOrbitShieldState.Ring ring,
                    Vec3 base,
                    int index,
                    double angle,
                    float alpha);
    }

    private interface ShatterSink {
        void accept(Vec3 base, double angle, float progress);
    }

    /**
     * Calls the sink once per remaining panel for each ring whose entity is present and not
     * removed; rings whose lookup returns null are skipped.
     */
    private static void forEachRing(Minecraft minecraft, float partial, float age, ShieldSink sink) {
        for (Map.Entry<Integer, ClientOrbitShieldState.Ring> entry :
                ClientOrbitShieldState.entries()) {
            ClientOrbitShieldState.Ring ring = ClientOrbitShieldState.ring(entry.getKey());
            if (ring == null) continue;
            Entity entity = minecraft.f_91073_.m_6815_(entry.getKey());
            if (entity == null || entity.m_213877_()) continue;
            Vec3 base = bodyCenter(entity, partial);
            // Alpha stays at 0.78 until 60 ticks remain, then drops linearly to 0.42. For example,
            // 30 ticks left gives 0.42 + 0.36 × 0.5 = 0.60, and zero or negative remaining clamps
            // to 0.42.
            long remaining = ring.expiresAtClientTick() - minecraft.f_91073_.m_46467_();
            float alpha;
            if (remaining >= FADE_WARNING_TICKS) {
                alpha = 0.78F;
            } else {
                float fade = Mth.m_14036_(remaining / (float) FADE_WARNING_TICKS, 0F, 1F);
                alpha = 0.42F + 0.36F * fade;
            }
            for (int index = 0; index < ring.remaining(); index++) {
                // Panels are spaced evenly from the shared orbit angle; with 3 remaining they sit
                // at +0, +2π/3 and +4π/3.
                double angle = age * ORBIT_SPEED
                        + (float) (Math.PI * 2D) * index / Math.max(1, ring.remaining());
                sink.accept(entity, ring, base, index, angle, alpha);
            }
        }
    }

    /**
     * Emits fragments only for rings with a non-negative shatteredIndex whose break falls within
     * the last SHATTER_TICKS ticks, partial tick included.
     */
    private static void forEachShatter(Minecraft minecraft,
                                       float partial,
                                       float age,
                                       ShatterSink sink) {
        for (Map.Entry<Integer, ClientOrbitShieldState.Ring> entry :
                ClientOrbitShieldState.entries()) {
            ClientOrbitShieldState.Ring ring = entry.getValue();
            if (ring.shatteredIndex() < 0) continue;
            float elapsed = (minecraft.f_91073_.m_46467_() - ring.shatteredAtClientTick()) + partial;
            // A negative elapsed value means the break tick is still ahead of the level's clock,
            // so nothing is drawn until it arrives.
            if (elapsed < 0F || elapsed >= SHATTER_TICKS) continue;
            Entity entity = minecraft.f_91073_.m_6815_(entry.getKey());
            if (entity == null || entity.m_213877_()) continue;
            Vec3 base = bodyCenter(entity, partial);
            // Progress runs from 0 at the break toward 1 at the end; 6 ticks elapsed gives 0.5.
            float progress = elapsed / SHATTER_TICKS;
            // Fragment angles start from the current orbit angle, not from the broken panel's
            // slot.
            double angle = age * ORBIT_SPEED;
            for (int index = 0; index < SHATTER_FRAGMENTS; index++) {
                sink.accept(base, angle + (float) (Math.PI * 2D) * index / (float) SHATTER_FRAGMENTS, progress);
            }
        }
    }

    /**
     * Interpolates between the previous and current position by the partial tick so the orbit
     * follows the entity smoothly, and raises y by 0.55 of m_20206_().
     */
    private static Vec3 bodyCenter(Entity entity, float partial) {
        return new Vec3(
                Mth.m_14139_(partial, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partial, entity.f_19791_, entity.m_20186_())
                        + entity.m_20206_() * 0.55D,
                Mth.m_14139_(partial, entity.f_19792_, entity.m_20189_()));
    }

    private static void addShieldFace(BufferBuilder buffer,
                                      Matrix4f matrix,
                                      Vec3 base,
                                      double angle,
                                      float alpha) {
        // radial is a horizontal unit vector and tangent is radial turned a quarter turn, so the
        // panel spans the tangent and vertical axes and faces outward.
        Vec3 radial = new Vec3(Math.cos(angle), 0D, Math.sin(angle));
        Vec3 tangent = new Vec3(-radial.f_82481_, 0D, radial.f_82479_);
        Vec3 center = base.m_82549_(radial.m_82490_(ORBIT_RADIUS))
                .m_82520_(0D, 0.06D * Math.sin(angle * 3D), 0D);
        int color = 0xF2E7C8;
        // Alpha is scaled to 0..255 and clamped; 0.78 gives 199.
        int packedAlpha = Mth.m_14045_(Math.round(alpha * 255F), 0, 255);
        quad(buffer, matrix,
                center.m_82549_(tangent.m_82490_(-SHIELD_HALF_WIDTH)).m_82520_(0D, SHIELD_HALF_HEIGHT, 0D),
                center.m_82549_(tangent.m_82490_(-SHIELD_HALF_WIDTH)).m_82520_(0D, -SHIELD_HALF_HEIGHT, 0D),
                center.m_82549_(tangent.m_82490_(SHIELD_HALF_WIDTH)).m_82520_(0D, -SHIELD_HALF_HEIGHT, 0D),
                center.m_82549_(tangent.m_82490_(SHIELD_HALF_WIDTH)).m_82520_(0D, SHIELD_HALF_HEIGHT, 0D),
                color, packedAlpha);
    }

    private static void addShatter(BufferBuilder buffer,
                                   Matrix4f matrix,
                                   Vec3 base,
                                   double angle,
                                   float progress) {
        Vec3 radial = new Vec3(Math.cos(angle), 0D, Math.sin(angle));
        Vec3 tangent = new Vec3(-radial.f_82481_, 0D, radial.f_82479_);
        // As progress goes from 0 to 1, fragments fly from radius 1.18 to 2.33, rise up to 0.35,
        // shrink from half size 0.13 and fade from alpha 210. At 0.5 that is radius 1.755, rise
        // 0.175, half size 0.065 and alpha 105.
        double flightRadius = ORBIT_RADIUS + progress * 1.15D;
        Vec3 center = base.m_82549_(radial.m_82490_(flightRadius))
                .m_82520_(0D, 0.35D * progress, 0D);
        float size = 0.13F * (1F - progress);
        int packedAlpha = Mth.m_14045_(Math.round((1F - progress) * 210F), 0, 255);
        addColorQuad(buffer, matrix, center, tangent, size, size, 0xFFF1BE, packedAlpha);
    }

    /**
     * Emits corners in the same top-left, bottom-left, bottom-right, top-right order as quad, so
     * both batches share one winding.
     */
    private static void addColorQuad(BufferBuilder buffer,
                                     Matrix4f matrix,
                                     Vec3 center,
                                     Vec3 tangent,
                                     float halfWidth,
                                     float halfHeight,
                                     int color,
                                     int alpha) {
        colorVertex(buffer, matrix,
                center.m_82549_(tangent.m_82490_(-halfWidth)).m_82520_(0D, halfHeight, 0D),
                color, alpha);
        colorVertex(buffer, matrix,
                center.m_82549_(tangent.m_82490_(-halfWidth)).m_82520_(0D, -halfHeight, 0D),
                color, alpha);
        colorVertex(buffer, matrix,
                center.m_82549_(tangent.m_82490_(halfWidth)).m_82520_(0D, -halfHeight, 0D),
                color, alpha);
        colorVertex(buffer, matrix,
                center.m_82549_(tangent.m_82490_(halfWidth)).m_82520_(0D, halfHeight, 0D),
                color, alpha);
    }

    private static void quad(BufferBuilder buffer,
                             Matrix4f matrix,
                             Vec3 topLeft,
                             Vec3 bottomLeft,
                             Vec3 bottomRight,
                             Vec3 topRight,
                             int color,
                             int alpha) {
        // The UV corners map the whole texture onto the panel, with v 0 at the top edge.
        texVertex(buffer, matrix, topLeft, 0F, 0F, color, alpha);
        texVertex(buffer, matrix, bottomLeft, 0F, 1F, color, alpha);
        texVertex(buffer, matrix, bottomRight, 1F, 1F, color, alpha);
        texVertex(buffer, matrix, topRight, 1F, 0F, color, alpha);
    }

    private static void texVertex(BufferBuilder buffer,
                                  Matrix4f matrix,
                                  Vec3 point,
                                  float u,
                                  float v,
                                  int color,
                                  int alpha) {
        // The attribute order (position, UV, colour) must match the textured format begun in
        // onRenderLevelStage. color is unpacked from 0xRRGGBB into three channels.
        buffer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_7421_(u, v)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)
                .m_5752_();
    }

    private static void colorVertex(BufferBuilder buffer,
                                    Matrix4f matrix,
                                    Vec3 point,
                                    int color,
                                    int alpha) {
        // Writes no UV, matching the position-colour format of the fragment batch.
        buffer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, alpha)
                .m_5752_();
    }
}
