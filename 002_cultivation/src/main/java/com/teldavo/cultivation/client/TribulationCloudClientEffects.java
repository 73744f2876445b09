package com.teldavo.cultivation.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client effects while a tribulation cloud is active.
 *
 * <ul>
 *   <li><b>Sky darkening</b>: {@link ViewportEvent.ComputeFogColor} scales the fog colour
 *       {@code event.getRed()/Green()/Blue()} down while overcast.</li>
 *   <li><b>Overcast disc</b>: a dark, alpha-blended disc on a high plane above the cloud's entity.</li>
 *   <li><b>Cloud puffs</b>: the vanilla {@code clouds.png} texture drawn on a plane just below the
 *       disc, tinted slate gray.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class TribulationCloudClientEffects {

    /**
     * Keyed by entity id, so a new cloud for the same entity replaces the old one. The concurrent
     * map lets entries be removed while iterating without a ConcurrentModificationException.
     */
    private static final Map<Integer, ActiveCloud> CLOUDS = new ConcurrentHashMap<>();

    /** Overcast-cloud expand-in (ms). */
    private static final long EXPAND_MS = 2_800L;
    /** Overcast-cloud fade-out before the end (ms). */
    private static final long FADE_OUT_MS = 700L;
    private static final float MAX_RADIUS = 280.0F;
    private static final float MIN_PLANE_Y = 189.0F;
    private static final float PLANE_ABOVE_ENTITY = 40.0F;
    private static final int SEGMENTS = 48;

    /** Deep charcoal colour of the overcast disc. */
    private static final int CORE_R = 56;
    private static final int CORE_G = 60;
    private static final int CORE_B = 68;
    private static final float CORE_ALPHA = 0.88F;

    /** Cloud-puff tint: dark slate gray. */
    private static final int PUFF_R = 28;
    private static final int PUFF_G = 30;
    private static final int PUFF_B = 36;
    private static final float PUFF_ALPHA = 0.95F;

    /** Vanilla sky cloud texture, rendered on a second plane for detail. */
    private static final ResourceLocation CLOUDS_TEXTURE =
            new ResourceLocation("textures/environment/clouds.png");
    /** World units covered by one tile of the cloud texture. */
    private static final float CLOUD_TEXTURE_SCALE = 3072.0F;
    /** Drift of the detail layer along X (blocks per ms). */
    private static final double CLOUD_DRIFT_PER_MS = 0.0006D;

    /** Core-fade start (fraction of radius) for the discs. */
    private static final float CORE_FRACTION = 0.7F;

    /** Max fraction the sky/fog colour is darkened by while overcast. */
    private static final float SKY_DARKEN = 0.45F;

    /** Squared distance (512 blocks) within which a cloud affects the player. */
    private static final double VIEW_DISTANCE_SQR = 262144.0D;

    private TribulationCloudClientEffects() {
    }

    /**
     * Times come from System.currentTimeMillis, so they keep running by the wall clock rather than
     * by game ticks.
     */
    private record ActiveCloud(long startMs, long endMs) {
    }

    public static void onCloud(int entityId, int durationTicks) {
        // A zero or negative duration cancels the entity's cloud instead of adding one.
        if (durationTicks <= 0) {
            CLOUDS.remove(entityId);
            return;
        }
        long now = System.currentTimeMillis();
        // Ticks become milliseconds at 50 ms each, so 100 ticks gives 5000 ms. The long cast comes
        // before the multiply so large tick counts cannot overflow int.
        CLOUDS.put(entityId, new ActiveCloud(now, now + (long) durationTicks * 50L));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // With no level or player, every cloud is dropped so none carries over into the next
            // level.
            CLOUDS.clear();
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, ActiveCloud>> it = CLOUDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ActiveCloud> entry = it.next();
            // A cloud ends when its time is up or when its entity is no longer found in the client
            // level.
            if (now >= entry.getValue().endMs() || mc.f_91073_.m_6815_(entry.getKey()) == null) {
                it.remove();
            }
        }
    }

    /** Eased overcast intensity from start, expanding to full. */
    private static float expansion(ActiveCloud cloud, long now) {
        // Eased over EXPAND_MS, so at 1400 ms p is 0.5 and the result is 1 - 0.5³ = 0.875.
        float p = Mth.m_14036_((now - cloud.startMs()) / (float) EXPAND_MS, 0.0F, 1.0F);
        float inv = 1.0F - p; // easeOutCubic
        return 1.0F - inv * inv * inv;
    }

    /** Final fade-out gate near the cloud's end. */
    private static float fadeOut(ActiveCloud cloud, long now) {
        // This stays at 1 until the last 700 ms, then falls linearly to 0. With 350 ms left it is
        // 0.5. It is 0 once endMs has passed.
        return Mth.m_14036_((cloud.endMs() - now) / (float) FADE_OUT_MS, 0.0F, 1.0F);
    }

    /**
     * 0..1 while any cloud is in effect (expand-in × fade-out). Used to darken the sky/fog.
     */
    private static float overcastFactor(Minecraft mc, long now) {
        if (CLOUDS.isEmpty() || mc.f_91073_ == null || mc.f_91074_ == null) {
            return 0.0F;
        }
        float factor = 0.0F;
        for (Map.Entry<Integer, ActiveCloud> entry : CLOUDS.entrySet()) {
            Entity entity = mc.f_91073_.m_6815_(entry.getKey());
            // Squared distance is compared to the squared limit (512² = 262144), which avoids a
            // square root.
            if (entity == null || mc.f_91074_.m_20280_(entity) > VIEW_DISTANCE_SQR) {
                continue;
            }
            // The strongest cloud in range wins rather than a sum, so overlapping clouds never
            // darken past one cloud's maximum.
            factor = Math.max(factor, expansion(entry.getValue(), now) * fadeOut(entry.getValue(), now));
        }
        return factor;
    }

    /**
     * Darken the fog colour while overcast is active, by up to {@link #SKY_DARKEN}.
     */
    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.m_91087_();
        float factor = overcastFactor(mc, System.currentTimeMillis());
        if (factor <= 0.0F) {
            return;
        }
        // Full overcast multiplies each channel by 0.55, and half overcast multiplies it by 0.775.
        float mul = 1.0F - SKY_DARKEN * factor;
        event.setRed(event.getRed() * mul);
        event.setGreen(event.getGreen() * mul);
        event.setBlue(event.getBlue() * mul);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Only this one stage draws, so the discs are emitted once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || CLOUDS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        long now = System.currentTimeMillis();

        List<float[]> discs = new ArrayList<>(2);
        for (Map.Entry<Integer, ActiveCloud> entry : CLOUDS.entrySet()) {
            Entity entity = mc.f_91073_.m_6815_(entry.getKey());
            if (entity == null || mc.f_91074_.m_20280_(entity) > VIEW_DISTANCE_SQR) {
                continue;
            }
            float grow = expansion(entry.getValue(), now);
            float alpha = CORE_ALPHA * fadeOut(entry.getValue(), now);
            float radius = MAX_RADIUS * grow;
            // Discs too small or too faint to see are skipped, and this keeps an empty batch from
            // being drawn.
            if (radius < 0.5F || alpha <= 0.01F) {
                continue;
            }
            // The plane sits 40 blocks above the entity but never below 189. For example, an
            // entity at y 170 gets a plane at 210.
            float planeY = Math.max(MIN_PLANE_Y, (float) entity.m_20186_() + PLANE_ABOVE_ENTITY);
            discs.add(new float[]{(float) entity.m_20185_(), planeY, (float) entity.m_20189_(), radius, alpha});
        }
        if (discs.isEmpty()) {
            return;
        }

        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        pose.m_85836_();
        // Vertices are in world coordinates, so the pose is shifted by the negated camera
        // position.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f mat = pose.m_85850_().m_252922_();

        // Overcast disc: dark, alpha-blended disc giving the sky the overcast look (positional color,
        // no texture). Drawn first so the puff detail layer composites on top.
        RenderSystem.setShader(GameRenderer::m_172811_);
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        try {
            for (float[] disc : discs) {
                drawOvercastDisc(buffer, mat, disc[0], disc[1], disc[2], disc[3], disc[4]);
            }
        } finally {
            // Finishing the batch in finally keeps the shared buffer from being left mid-build if
            // a vertex call throws.
            tesselator.m_85914_();
        }

        // Puffy cloud field: vanilla clouds.png drawn on a plane just below the overcast disc, tinted
        // slate gray so it reads as overcast cloud cover instead of white puffs. Its alpha follows the
        // disc alpha, scaled from CORE_ALPHA up to PUFF_ALPHA.
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, CLOUDS_TEXTURE);
        // Wrapping by one tile keeps drift small, so float precision holds as the clock grows. The
        // wrap moves u by exactly 1. At 0.0006 blocks/ms (0.6 blocks/s), one tile of 3072 takes
        // 5120 s.
        float drift = (float) ((now * CLOUD_DRIFT_PER_MS) % CLOUD_TEXTURE_SCALE);
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85819_);
        try {
            for (float[] disc : discs) {
                // The factor 1.0795455 is PUFF_ALPHA / CORE_ALPHA (0.95 / 0.88), so a
                // full-strength disc alpha of 0.88 becomes 0.95 for the puffs. Because disc alpha
                // already includes the fade-out, the puffs fade with the disc. Their plane sits 2
                // blocks below the disc.
                drawCloudPuffDisc(buffer, mat, disc[0], disc[1] - 2.0F, disc[2], disc[3], disc[4] * 1.0795455F, drift);
            }
        } finally {
            tesselator.m_85914_();
            // Pose and render state are restored here even on failure, matching the push and the
            // blend and cull changes above.
            pose.m_85849_();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    private static void drawOvercastDisc(BufferBuilder buffer, Matrix4f mat,
                                         float cx, float y, float cz, float radius, float alpha) {
        float coreRadius = radius * CORE_FRACTION;
        // Alpha is mapped to 0..255, so 0.88 gives 224.
        int coreA = (int) (alpha * 255.0F);
        // Each segment is 9 vertices: one core triangle and two rim triangles. That is 432
        // vertices per disc across 48 segments. The rim fades because vertex alpha interpolates
        // from coreA to 0.
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = Math.PI * 2.0D * i / SEGMENTS;
            double a1 = Math.PI * 2.0D * (i + 1) / SEGMENTS;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // Solid core.
            vertex(buffer, mat, cx, y, cz, coreA);
            vertex(buffer, mat, cx + c0 * coreRadius, y, cz + s0 * coreRadius, coreA);
            vertex(buffer, mat, cx + c1 * coreRadius, y, cz + s1 * coreRadius, coreA);
            // Feathered band: outer vertices fade to alpha 0.
            vertex(buffer, mat, cx + c0 * coreRadius, y, cz + s0 * coreRadius, coreA);
            vertex(buffer, mat, cx + c0 * radius, y, cz + s0 * radius, 0);
            vertex(buffer, mat, cx + c1 * radius, y, cz + s1 * radius, 0);
            vertex(buffer, mat, cx + c0 * coreRadius, y, cz + s0 * coreRadius, coreA);
            vertex(buffer, mat, cx + c1 * radius, y, cz + s1 * radius, 0);
            vertex(buffer, mat, cx + c1 * coreRadius, y, cz + s1 * coreRadius, coreA);
        }
    }

    private static void vertex(BufferBuilder buffer, Matrix4f mat, float x, float y, float z, int alpha) {
        // Every vertex uses the same charcoal colour, so only alpha varies.
        buffer.m_252986_(mat, x, y, z).m_6122_(CORE_R, CORE_G, CORE_B, alpha).m_5752_();
    }

    /**
     * Draws the slate-gray cloud-puff texture over one disc: a horizontal plane whose UVs are the
     * world XZ divided by {@link #CLOUD_TEXTURE_SCALE} and shifted by {@code drift}. The rim is faded
     * to transparent at the edge while the UVs stay continuous, so the puffs stay seamless.
     */
    private static void drawCloudPuffDisc(BufferBuilder buffer, Matrix4f mat,
                                          float cx, float y, float cz, float radius,
                                          float alpha, float drift) {
        float coreRadius = radius * CORE_FRACTION;
        // Clamped because the scaled alpha passed in may exceed 1.
        int coreA = (int) (Math.min(1.0F, alpha) * 255.0F);
        for (int i = 0; i < SEGMENTS; i++) {
            double a0 = Math.PI * 2.0D * i / SEGMENTS;
            double a1 = Math.PI * 2.0D * (i + 1) / SEGMENTS;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // Solid puffy core.
            texVertex(buffer, mat, cx, y, cz, drift, coreA);
            texVertex(buffer, mat, cx + c0 * coreRadius, y, cz + s0 * coreRadius, drift, coreA);
            texVertex(buffer, mat, cx + c1 * coreRadius, y, cz + s1 * coreRadius, drift, coreA);
            // Feathered rim.
            texVertex(buffer, mat, cx + c0 * coreRadius, y, cz + s0 * coreRadius, drift, coreA);
            texVertex(buffer, mat, cx + c0 * radius, y, cz + s0 * radius, drift, 0);
            texVertex(buffer, mat, cx + c1 * radius, y, cz + s1 * radius, drift, 0);
            texVertex(buffer, mat, cx + c0 * coreRadius, y, cz + s0 * coreRadius, drift, coreA);
            texVertex(buffer, mat, cx + c1 * radius, y, cz + s1 * radius, drift, 0);
            texVertex(buffer, mat, cx + c1 * coreRadius, y, cz + s1 * coreRadius, drift, coreA);
        }
    }

    /** UVs are the world XZ scaled to texture units and drifted, so the puffs tile across the sky. */
    private static void texVertex(BufferBuilder buffer, Matrix4f mat,
                                  float x, float y, float z, float drift, int alpha) {
        // u follows world X plus drift, so x 1536 with drift 0 gives u 0.5. The shared UVs keep
        // the core and rim continuous.
        float u = (x + drift) / CLOUD_TEXTURE_SCALE;
        float v = z / CLOUD_TEXTURE_SCALE;
        buffer.m_252986_(mat, x, y, z).m_7421_(u, v).m_6122_(PUFF_R, PUFF_G, PUFF_B, alpha).m_5752_();
    }
}
