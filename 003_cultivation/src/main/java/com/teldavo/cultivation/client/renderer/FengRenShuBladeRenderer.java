/*
 * Renders the flying blade entity. Its model is turned to face its movement direction, given a
 * roll about that direction, and scaled and faded using the entity's appear and life-fade values.
 * Once the blade is launched, up to four fainter, smaller copies are drawn at earlier trail
 * positions before the main model. Each copy uses the same direction and roll. The model draws
 * itself through FengRenShuBladeModel.render with an alpha value.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.FengRenShuBladeModel;
import com.teldavo.cultivation.entity.FengRenShuBladeEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * 封刃术飞刃渲染：按飞行方向定向并叠加滚转，出现时淡入缩放，发射后绘制残影。
 */
public class FengRenShuBladeRenderer extends EntityRenderer<FengRenShuBladeEntity> {

    public FengRenShuBladeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull FengRenShuBladeEntity entity, float yaw, float partialTick,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        float appear = entity.appear01(partialTick);
        float fade = entity.lifeFade(partialTick);
        float alpha = appear * fade;
        // At alpha 0.02 or below the model is skipped, but the base renderer still runs.
        if (alpha <= 0.02F) {
            super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
            return;
        }

        // The afterimages use their own push and pop, so they leave the pose unchanged for the
        // main model.
        if (entity.launched()) {
            renderAfterimages(entity, pose, buffers, partialTick, alpha);
        }

        pose.m_85836_();
        Vec3 dir = renderDirection(entity);
        orientAlongDirection(pose, dir);
        pose.m_252781_(Axis.f_252403_.m_252961_(entity.rollRad(partialTick)));
        // The size grows from 0.86 to 1.0 as appear goes from 0 to 1.
        float grow = 0.86F + 0.14F * appear;
        pose.m_85841_(grow, grow, grow);
        FengRenShuBladeModel.render(pose, buffers, alpha);
        // The pose is popped before super is called, so the base renderer sees the untransformed
        // pose.
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    /** 沿轨迹历史绘制最多 4 个逐渐变淡、变小的残影。 */
    private static void renderAfterimages(FengRenShuBladeEntity entity, PoseStack pose,
                                          MultiBufferSource buffers, float partialTick, float alpha) {
        // Ghosts start at index 1, so the first history entry never gets one. With 3 entries,
        // maxGhosts is 2: ghost 1 has alpha × 0.22 × 2/3 at scale × 0.92, and ghost 2 has alpha ×
        // 0.22 × 1/3 at scale × 0.84.
        List<Vec3> history = new ArrayList<>(entity.getTrailHistory());
        if (history.size() < 2) {
            return;
        }
        Vec3 dir = renderDirection(entity);
        int maxGhosts = Math.min(4, history.size() - 1);
        for (int i = 1; i <= maxGhosts; i++) {
            Vec3 world = history.get(i);
            float ghost = alpha * 0.22F * (1.0F - (float) i / (maxGhosts + 1));
            pose.m_85836_();
            // The pose origin is at the entity's interpolated position, so each ghost is shifted
            // by its history position minus that position.
            Vec3 renderPos = lerpPos(entity, partialTick);
            pose.m_85837_(world.f_82479_ - renderPos.f_82479_,
                    world.f_82480_ - renderPos.f_82480_,
                    world.f_82481_ - renderPos.f_82481_);
            orientAlongDirection(pose, dir);
            pose.m_252781_(Axis.f_252403_.m_252961_(entity.rollRad(partialTick)));
            float grow = (0.86F + 0.14F * entity.appear01(partialTick)) * (1.0F - 0.08F * i);
            pose.m_85841_(grow, grow, grow);
            FengRenShuBladeModel.render(pose, buffers, ghost);
            pose.m_85849_();
        }
    }

    private static Vec3 lerpPos(FengRenShuBladeEntity entity, float partialTick) {
        return new Vec3(
                Mth.m_14139_(partialTick, entity.f_19790_, entity.m_20185_()),
                Mth.m_14139_(partialTick, entity.f_19791_, entity.m_20186_()),
                Mth.m_14139_(partialTick, entity.f_19792_, entity.m_20189_()));
    }

    /** 优先用速度方向，静止时退回朝向。 */
    private static Vec3 renderDirection(FengRenShuBladeEntity entity) {
        Vec3 velocity = entity.m_20184_();
        // A near-zero velocity has no usable direction, so the pitch/yaw look vector is used
        // instead.
        if (velocity.m_82556_() > 1.0E-6) {
            return velocity.m_82541_();
        }
        return FengRenShuBladeEntity.safeAim(Vec3.m_82498_(entity.m_146909_(), entity.m_146908_()));
    }

    private static void orientAlongDirection(PoseStack pose, Vec3 direction) {
        Vec3 dir = (direction.m_82556_() > 1.0E-6) ? direction.m_82541_() : new Vec3(0.0, 0.0, 1.0);
        // The yaw and pitch are angle-function results converted to degrees, since 57.2957… is
        // 180/π. They are applied in that order, and a direction of (0, 0, 1) gives no rotation at
        // all.
        float yaw = (float) (Mth.m_14136_(dir.f_82479_, dir.f_82481_) * 57.2957763671875);
        double horizontal = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        float pitch = (float) (Mth.m_14136_(-dir.f_82480_, horizontal) * 57.2957763671875);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull FengRenShuBladeEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
