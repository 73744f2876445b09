/*
 * Draws the great fireball by handing the entity's render scale and a fractional age to
 * FireballRenderHelper, which also supplies the texture, then runs the base EntityRenderer step
 * afterwards.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.entity.GreatFireballEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class GreatFireballRenderer extends EntityRenderer<GreatFireballEntity> {
    public GreatFireballRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public void m_7392_(@NotNull GreatFireballEntity entity, float yaw, float partialTick,
                        @NotNull PoseStack poseStack, @NotNull MultiBufferSource buf, int light) {
        float diameter = entity.getRenderScale();
        // Adding partialTick to the whole-tick counter gives an age that moves between ticks, so
        // tick 10 with partialTick 0.25 gives 10.25 and the helper's animation stays smooth.
        float age = entity.f_19797_ + partialTick;
        FireballRenderHelper.render(poseStack, buf, diameter, age);
        super.m_7392_(entity, yaw, partialTick, poseStack, buf, light);
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull GreatFireballEntity entity) { return FireballRenderHelper.TEXTURE; }
}
