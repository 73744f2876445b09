/*
 * Draws a flying sword entity in three layers each frame: a camera-facing ribbon along the
 * entity's recorded trail, up to four faint copies of the sword model at earlier trail points, and
 * the model at full opacity at the entity itself. The main model and the copies share one heading.
 * That heading comes from velocity or, when the entity is nearly still, from its pitch and yaw,
 * and it is applied by rotating yaw about Y and then pitch about X. Trail points are world
 * coordinates, so each one is shifted by the interpolated entity position because the pose origin
 * sits at the entity.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.YuJianSwordModel;
import com.teldavo.cultivation.entity.YuJianSwordEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class YuJianSwordRenderer extends EntityRenderer<YuJianSwordEntity> {
    private static final ResourceLocation WHITE = ResourceLocation.m_135820_("teldavo_cultivation:textures/entity/spell_solid_white.png");
    private static final float STREAK_HALF_WIDTH = 0.11F;

    public YuJianSwordRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // A shadow radius of zero means no ground shadow is drawn under the sword.
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull YuJianSwordEntity entity, float yaw, float partialTick, @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        // The streak only reads the pose, and each ghost pushes and pops its own, so the main
        // model below is still oriented from the unchanged entity origin.
        renderMetallicStreak(entity, pose, buffers, partialTick);
        renderAfterimages(entity, pose, buffers, partialTick);
        pose.m_85836_();
        orientAlongDirection(pose, renderDirection(entity));
        YuJianSwordModel.render(pose, buffers, 1.0F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    private static void renderAfterimages(YuJianSwordEntity entity, PoseStack pose, MultiBufferSource buffers, float partialTick) {
        List<Vec3> history = new ArrayList<>(entity.getTrailHistory());
        // With exactly three points, maxGhosts is 2 and the ghost alphas come out near 0.107 and
        // 0.053.
        if (history.size() < 3) {
            return;
        } else {
            Vec3 dir = renderDirection(entity);
            // Index 0 is skipped. For example, ten points give four ghosts whose alpha falls from
            // 0.128 to 0.032 as i rises.
            int maxGhosts = Math.min(4, history.size() - 1);

            for (int i = 1; i <= maxGhosts; ++i) {
                Vec3 world = history.get(i);
                float alpha = 0.16F * (1.0F - (float) i / (maxGhosts + 1));
                pose.m_85836_();
                Vec3 renderPos = lerpPos(entity, partialTick);
                // Subtracting the interpolated entity position turns each world-space trail point
                // into an offset from the pose origin.
                pose.m_85837_(world.f_82479_ - renderPos.f_82479_, world.f_82480_ - renderPos.f_82480_, world.f_82481_ - renderPos.f_82481_);
                // Every ghost uses the current heading, not the heading the sword had at that
                // trail point.
                orientAlongDirection(pose, dir);
                YuJianSwordModel.render(pose, buffers, alpha);
                pose.m_85849_();
            }

        }
    }

    private static void renderMetallicStreak(YuJianSwordEntity entity, PoseStack pose, MultiBufferSource buffers, float partialTick) {
        List<Vec3> history = new ArrayList<>(entity.getTrailHistory());
        if (history.size() < 2) {
            return;
        } else {
            Vec3 renderPos = lerpPos(entity, partialTick);
            Vec3 cameraPos = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            RenderSystem.enableBlend();
            VertexConsumer vc = buffers.m_6299_(RenderType.m_234338_(WHITE));
            Matrix4f matrix = pose.m_85850_().m_252922_();
            Matrix3f normal = pose.m_85850_().m_252943_();
            int count = history.size();

            // t runs from 0 to 1 along the history, so the half-width tapers from 0.11 to 0 and
            // alpha from 210 to 0. With five points, segment 1 spans t 0.25 to 0.5, half-widths
            // 0.0825 to 0.055 and alphas 157 to 105.
            for (int i = 0; i < count - 1; ++i) {
                Vec3 worldP0 = history.get(i);
                Vec3 worldP1 = history.get(i + 1);
                Vec3 seg = worldP1.m_82546_(worldP0);
                // These guards drop any segment whose perpendicular cannot be built: one of zero
                // length, one with the camera at its midpoint, or one lying along the line of
                // sight.
                if (!(seg.m_82556_() < 1.0E-6)) {
                    Vec3 mid = worldP0.m_82549_(worldP1).m_82490_(0.5);
                    Vec3 toCam = cameraPos.m_82546_(mid);
                    if (!(toCam.m_82556_() < 1.0E-6)) {
                        // The cross product of the segment and view directions lies across the
                        // segment and square to the line of sight, so the quad faces the camera.
                        Vec3 perp = seg.m_82541_().m_82537_(toCam.m_82541_());
                        if (!(perp.m_82556_() < 1.0E-6)) {
                            perp = perp.m_82541_();
                            float t0 = (float) i / (count - 1);
                            float t1 = (float) (i + 1) / (count - 1);
                            float w0 = STREAK_HALF_WIDTH * (1.0F - t0);
                            float w1 = STREAK_HALF_WIDTH * (1.0F - t1);
                            int a0 = (int) (210.0F * (1.0F - t0));
                            int a1 = (int) (210.0F * (1.0F - t1));
                            Vec3 lp0 = worldP0.m_82546_(renderPos);
                            Vec3 lp1 = worldP1.m_82546_(renderPos);
                            streakVert(vc, matrix, normal, lp0.m_82549_(perp.m_82490_(w0)), t0, a0);
                            streakVert(vc, matrix, normal, lp1.m_82549_(perp.m_82490_(w1)), t1, a1);
                            streakVert(vc, matrix, normal, lp1.m_82546_(perp.m_82490_(w1)), t1, a1);
                            streakVert(vc, matrix, normal, lp0.m_82546_(perp.m_82490_(w0)), t0, a0);
                        }
                    }
                }
            }

            RenderSystem.disableBlend();
        }
    }

    private static void streakVert(VertexConsumer vc, Matrix4f matrix, Matrix3f normal, Vec3 position, float t, int alpha) {
        // Colour swings with sin(12t) between r 150, g 155, b 240 at gold 0 and r 240, g 210, b
        // 200 at gold 1. At t = 0, gold is 0.5, which gives 195, 182, 220.
        float gold = 0.5F + 0.5F * Mth.m_14031_(t * 12.0F);
        int r = Mth.m_14045_((int) (150.0F + 90.0F * gold), 0, 255);
        int g = Mth.m_14045_((int) (155.0F + 55.0F * gold), 0, 255);
        int b = Mth.m_14045_((int) (200.0F + 40.0F * (1.0F - gold)), 0, 255);
        vc.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_).m_6122_(r, g, b, Mth.m_14045_(alpha, 0, 255)).m_7421_(t, 0.0F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(normal, 0.0F, 1.0F, 0.0F).m_5752_();
    }

    private static Vec3 lerpPos(YuJianSwordEntity entity, float partialTick) {
        // Blending the previous-tick and current positions by partialTick keeps trail offsets
        // aligned with where the entity is drawn this frame.
        return new Vec3(Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()), Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()), Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
    }

    private static Vec3 renderDirection(YuJianSwordEntity entity) {
        Vec3 velocity = entity.m_20184_();
        return velocity.m_82556_() > 1.0E-6 ? velocity.m_82541_() : YuJianSwordEntity.safeAim(Vec3.m_82498_(entity.m_146909_(), entity.m_146908_()));
    }

    /**
     * Rotates the pose so that the model's +Z points along direction. A zero vector falls back to
     * +Z, which gives yaw 0 and pitch 0 and so no rotation.
     */
    private static void orientAlongDirection(PoseStack pose, Vec3 direction) {
        Vec3 dir = direction.m_82556_() > 1.0E-6 ? direction.m_82541_() : new Vec3(0.0, 0.0, 1.0);
        // 57.2957... converts radians to degrees. Direction (1,0,0) gives yaw 90 and pitch 0, and
        // straight up (0,1,0) gives horizontal 0 and pitch -90.
        float yaw = (float) (Mth.m_14136_(dir.f_82479_, dir.f_82481_) * 57.2957763671875);
        double horizontal = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        float pitch = (float) (Mth.m_14136_(-dir.f_82480_, horizontal) * 57.2957763671875);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
    }

    @NotNull
    public ResourceLocation m_5478_(@NotNull YuJianSwordEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
