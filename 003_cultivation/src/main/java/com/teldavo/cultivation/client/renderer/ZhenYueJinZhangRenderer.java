/*
 * Draws the entity's model at its owner's interpolated position when an owner resolves, and at the
 * entity's own position otherwise. Culling uses a fixed box instead of the entity's bounding box.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.ZhenYueJinZhangModel;
import com.teldavo.cultivation.entity.ZhenYueJinZhangEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;

public class ZhenYueJinZhangRenderer extends EntityRenderer<ZhenYueJinZhangEntity> {
    public ZhenYueJinZhangRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        // No ground shadow is drawn.
        this.f_114477_ = 0.0F;
    }

    public void m_7392_(@NotNull ZhenYueJinZhangEntity entity, float yaw, float partialTick, @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();
        LivingEntity owner = entity.resolveOwner();
        if (owner != null) {
            double tx = Mth.m_14139_(partialTick, owner.f_19854_, owner.m_20185_());
            double ty = Mth.m_14139_(partialTick, owner.f_19855_, owner.m_20186_());
            double tz = Mth.m_14139_(partialTick, owner.f_19856_, owner.m_20189_());
            double ex = Mth.m_14139_(partialTick, entity.f_19854_, entity.m_20185_());
            double ey = Mth.m_14139_(partialTick, entity.f_19855_, entity.m_20186_());
            double ez = Mth.m_14139_(partialTick, entity.f_19856_, entity.m_20189_());
            // The pose origin is the entity's interpolated position, so translating by owner minus
            // entity moves the model onto the owner. Both positions use the same partialTick,
            // which keeps them in step between ticks.
            pose.m_85837_(tx - ex, ty - ey, tz - ez);
        }

        // With no owner, no translation is applied and the model draws at the entity itself.
        ZhenYueJinZhangModel.render(pose, buffers, entity, partialTick);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    public boolean m_5523_(@NotNull ZhenYueJinZhangEntity entity, @NotNull Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        // The entity counts as visible when a box reaching 8 blocks each way from its current,
        // uninterpolated position touches the frustum. That box is centred on the entity, not on
        // the owner the model may be moved to.
        double radius = 8.0;
        return frustum.m_113029_(new AABB(entity.m_20185_() - radius, entity.m_20186_() - radius, entity.m_20189_() - radius, entity.m_20185_() + radius, entity.m_20186_() + radius, entity.m_20189_() + radius));
    }

    @NotNull
    public ResourceLocation m_5478_(@NotNull ZhenYueJinZhangEntity entity) {
        return ZhenYueJinZhangModel.ARRAY_TEXTURE;
    }
}
