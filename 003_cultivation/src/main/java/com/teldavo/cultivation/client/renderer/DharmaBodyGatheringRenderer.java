/*
 * Animates a cloud of qi motes that spiral inward toward a Dharma Body over 120 ticks. particles()
 * computes each mote's position, size and brightness from the age, seed and mote index alone, so
 * the same inputs always give the same frame, and it hands each visible mote to a sink. render()
 * supplies a sink that turns each mote into a camera-facing quad near the owner, then flushes the
 * qi render type at once.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Deterministic billboarded qi particles gathering around a Dharma Body. */
public final class DharmaBodyGatheringRenderer {

    private static final ResourceLocation QI = ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "textures/particle/qi.png");
    private static final double TAU = Math.PI * 2.0D;
    /**
     * At 120 ticks or later no mote is drawn.
     */
    private static final int TOTAL_TICKS = 120;
    private static final int MAX_MOTES = 960;

    private DharmaBodyGatheringRenderer() {
    }

    /**
     * Each mote uses five hash streams, index * 5 through index * 5 + 4, for birth, life, orbit
     * angle, radius and height.
     */
    public static void particles(
            AscensionMesh.ParticleSink sink,
            double age,
            long seed,
            float presentationScale,
            int particleBudget
    ) {
        // Non-finite, negative or expired ages draw nothing.
        if (!Double.isFinite(age) || age < 0.0D || age >= TOTAL_TICKS) {
            return;
        }
        // The scale is clamped to 0.65-4.0 and the budget to 0-960; for example a budget of 2000
        // draws 960 motes.
        double scale = Math.max(0.65D, Math.min(4.0D, presentationScale));
        int motes = Math.max(0, Math.min(MAX_MOTES, particleBudget));
        for (int index = 0; index < motes; ++index) {
            // Births fall in [0, 88) and lives in [24, 32), so every mote has finished before tick
            // 120.
            double birth = random(seed, index * 5) * (TOTAL_TICKS - 32.0D);
            double life = 24.0D + random(seed, index * 5 + 1) * 8.0D;
            // For example birth 40, life 30 and age 55 give progress 0.5; motes not yet born or
            // already finished are skipped.
            double progress = (age - birth) / life;
            if (progress <= 0.0D || progress >= 1.0D) {
                continue;
            }
            double orbit = random(seed, index * 5 + 2) * TAU;
            // The starting radius is 9 to 22, times the square root of the scale.
            double radius = (9.0D + random(seed, index * 5 + 3) * 13.0D) * Math.sqrt(scale);
            // The radial factor shrinks from 1 to 0 over the mote's life, for example at progress
            // 0.5 it is 1 - 0.354 = 0.646, pulling the mote toward the center.
            double radial = 1.0D - Math.pow(progress, 1.5D);
            // The angle drifts by up to 0.24 radians at mid-life and returns to its start at the
            // end.
            double swirl = orbit + Math.sin(progress * Math.PI) * 0.24D;
            // Height starts between 0.35 and 9.35 above the base, times the square root of the
            // scale, and converges to 0.95 as the radial factor falls to zero.
            double y = 0.95D + (random(seed, index * 5 + 4) * 9.0D - 0.6D)
                    * radial * Math.sqrt(scale);
            // Fades in over the first eighth and out over the last seventh of life; at progress
            // 0.5 both factors are 1, giving a value of 225.
            double alpha = Math.min(1.0D, progress * 8.0D)
                    * Math.min(1.0D, (1.0D - progress) * 7.0D);
            int color = (int) (225.0D * alpha);
            sink.particle(
                    Math.cos(swirl) * radius * radial,
                    y,
                    Math.sin(swirl) * radius * radial,
                    0.12D + 0.06D * Math.sqrt(scale),
                    color
            );
        }
    }

    public static void render(
            PoseStack poseStack,
            MultiBufferSource.BufferSource buffers,
            Camera camera,
            Vec3 owner,
            double age,
            long seed,
            float presentationScale,
            int particleBudget
    ) {
        // Only the upper age bound is checked here; particles() rejects the other bad ages.
        if (age >= TOTAL_TICKS) {
            return;
        }
        RenderType type = RenderType.m_234338_(QI);
        VertexConsumer consumer = buffers.m_6299_(type);
        // The owner's offset from the camera; the pose is moved there so mote coordinates are
        // relative to the owner.
        Vec3 cameraPosition = owner.m_82546_(camera.m_90583_());
        poseStack.m_85836_();
        poseStack.m_85837_(cameraPosition.f_82479_, cameraPosition.f_82480_, cameraPosition.f_82481_);
        PoseStack.Pose pose = poseStack.m_85850_();
        // Right and up axes rotated by the camera orientation make each quad face the camera.
        Vector3f right = new Vector3f(1.0F, 0.0F, 0.0F).rotate(camera.m_253121_());
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).rotate(camera.m_253121_());
        particles((localX, localY, localZ, size, alpha) -> {
            Vec3 samplePosition = new Vec3(
                    localX + cameraPosition.f_82479_,
                    localY + cameraPosition.f_82480_,
                    localZ + cameraPosition.f_82481_);
            // The mote's distance from the camera, since its owner-relative position has the
            // owner's camera offset added back.
            double distance = samplePosition.m_82553_();
            // Motes fade out as they come close to the camera.
            int maskedAlpha = (int) (alpha * Math.min(1.0D, distance / 0.8D));
            // The four vertices run bottom-left, bottom-right, top-right, top-left, each offset by
            // the mote size along the camera axes.
            for (int vertex = 0; vertex < 4; ++vertex) {
                float u = vertex == 0 || vertex == 3 ? 0.0F : 1.0F;
                float v = vertex < 2 ? 1.0F : 0.0F;
                float offsetX = (float) ((u * 2.0F - 1.0F) * size);
                float offsetY = (float) ((1.0F - v * 2.0F) * size);
                consumer.m_252986_(
                        pose.m_252922_(),
                        (float) localX + right.x * offsetX + up.x * offsetY,
                        (float) localY + right.y * offsetX + up.y * offsetY,
                        (float) localZ + right.z * offsetX + up.z * offsetY
                ).m_6122_(0xFF, 0xEF, 0xB3, maskedAlpha)
                        .m_7421_(u, v)
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880)
                        .m_252939_(pose.m_252943_(), 0.0F, 1.0F, 0.0F)
                        .m_5752_();
            }
        }, age, seed, presentationScale, particleBudget);
        // The batch is flushed here, while the pose translation is still pushed.
        buffers.m_109912_(type);
        poseStack.m_85849_();
    }

    /** SplitMix64-style hash, so each particle is deterministic for its seed and index. */
    private static double random(long seed, int stream) {
        // Each stream index shifts the seed by a fixed step, the mixing rounds spread the bits,
        // and the top 53 bits become a double in [0, 1).
        long value = seed + stream * 0x9E3779B97F4A7C55L;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        value ^= value >>> 31;
        return (value >>> 11) * 0x1.0p-53D;
    }
}
