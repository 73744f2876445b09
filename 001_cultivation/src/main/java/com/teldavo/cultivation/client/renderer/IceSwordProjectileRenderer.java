/*
 * Draws the ice sword projectile by pointing it along a direction, spinning it with its age and
 * handing the transformed pose to IceSwordProjectileModel. renderDirection picks the direction
 * from velocity, then from the entity's two angles, then a fixed default, and orientAlongDirection
 * turns that vector into two rotations applied before the spin.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.model.IceSwordProjectileModel;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public class IceSwordProjectileRenderer extends EntityRenderer<IceSwordProjectileEntity> {

    public IceSwordProjectileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.0f;
    }

    @Override
    public void m_7392_(@NotNull IceSwordProjectileEntity entity, float yaw, float partialTick,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();
        Vec3 direction = renderDirection(entity);
        orientAlongDirection(pose, direction);
        // The spin angle grows by 7.5 per unit of age, so it reaches 360 after 48 ticks.
        pose.m_252781_(Axis.f_252403_.m_252977_((entity.f_19797_ + partialTick) * 7.5F));
        float scale = 0.92F;
        pose.m_85841_(scale, scale, scale);
        IceSwordProjectileModel.render(pose, buffers, entity.f_19797_ + partialTick, 1.0F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    /**
     * Prefers the normalised velocity; when that is near zero it falls back to the vector built
     * from the entity's two angles, and if that is also near zero it uses (0, 0, 1), so the result
     * is never a zero vector.
     */
    private static Vec3 renderDirection(IceSwordProjectileEntity entity) {
        Vec3 velocity = entity.m_20184_();
        if (velocity.m_82556_() > 1.0E-6) return velocity.m_82541_();
        Vec3 look = Vec3.m_82498_(entity.m_146909_(), entity.m_146908_());
        return look.m_82556_() > 1.0E-6 ? look.m_82541_() : new Vec3(0.0, 0.0, 1.0);
    }

    private static void orientAlongDirection(PoseStack pose, Vec3 direction) {
        // The length check is repeated so any caller's vector is normalised and a zero vector
        // still yields a usable direction.
        Vec3 dir = direction.m_82556_() > 1.0E-6 ? direction.m_82541_() : new Vec3(0.0, 0.0, 1.0);
        // The factor converts radians to degrees. A direction of (1, 0, 0) gives yaw 90 and pitch
        // 0, and straight down, (0, -1, 0), gives horizontal 0 and pitch 90.
        float yaw = (float)(Mth.m_14136_(dir.f_82479_, dir.f_82481_) * 57.2957763671875);
        double horizontal = Math.sqrt(dir.f_82479_ * dir.f_82479_ + dir.f_82481_ * dir.f_82481_);
        float pitch = (float)(Mth.m_14136_(-dir.f_82480_, horizontal) * 57.2957763671875);
        // Yaw is applied before pitch, so the pitch turns about an axis already rotated by the
        // yaw; swapping the two calls would tilt the model in a different plane.
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull IceSwordProjectileEntity entity) {
        return TextureAtlas.f_118259_;
    }
}
