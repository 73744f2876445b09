/*
 * Renders an ink seal entity at its resolved target's mid-body instead of at its own position
 * whenever a target resolves. Both positions are interpolated with the partial tick, and the pose
 * is shifted by their difference before InkSealModel draws. With no target, the model draws at the
 * entity's own origin.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.InkSealModel;
import com.teldavo.cultivation.entity.InkSealEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class InkSealRenderer extends EntityRenderer<InkSealEntity> {

    public InkSealRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull InkSealEntity entity, float entityYaw, float partialTicks,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        // This push is matched by the pop before the superclass call, so the target offset applies
        // only to the seal model.
        pose.m_85836_();

        LivingEntity target = entity.resolveTarget();
        if (target != null) {
            double tx = Mth.m_14139_(partialTicks, target.f_19854_, target.m_20185_());
            // Half of the target's height value is added so the seal is centred on its body rather
            // than its feet.
            double ty = Mth.m_14139_(partialTicks, target.f_19855_, target.m_20186_()) + target.m_20206_() * 0.5;
            double tz = Mth.m_14139_(partialTicks, target.f_19856_, target.m_20189_());

            double ex = Mth.m_14139_(partialTicks, entity.f_19854_, entity.m_20185_());
            double ey = Mth.m_14139_(partialTicks, entity.f_19855_, entity.m_20186_());
            double ez = Mth.m_14139_(partialTicks, entity.f_19856_, entity.m_20189_());
            // The pose is already at the entity's interpolated position, so only the difference is
            // applied. Example: an entity at x 10 and a target at x 13 shift the pose by 3.
            pose.m_85837_(tx - ex, ty - ey, tz - ez);
        }
        InkSealModel.render(pose, buffers, entity, partialTicks);

        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, pose, buffers, packedLight);
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull InkSealEntity entity) {
        return InkSealModel.BRUSH_TEXTURE;
    }
}
