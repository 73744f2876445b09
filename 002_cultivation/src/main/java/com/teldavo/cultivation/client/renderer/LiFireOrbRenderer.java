/*
 * Renders the orb as a fireball through FireballRenderHelper, using that helper's texture, with a
 * diameter worked out each frame from the entity's ascent age so it grows in, pulses and then
 * swells.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.entity.LiFireOrbEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.NotNull;

public final class LiFireOrbRenderer extends EntityRenderer<LiFireOrbEntity> {
    private static final float GATHER_TICKS = 16.0F;
    private static final float BASE_DIAMETER = 2.35F;

    public LiFireOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull LiFireOrbEntity entity, float yaw, float partialTick,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int light) {
        // Adding partialTick makes the size change smoothly between ticks.
        float age = entity.ascentAge() + partialTick;
        // Grows from 15% to full size over the first 16 ticks; at age 8 this is 0.5.
        float gather = Mth.m_14036_(age / GATHER_TICKS, 0.15F, 1.0F);
        // Pulses by plus or minus 10% along a sine of the age.
        float swell = 1.0F + 0.10F * Mth.m_14031_(age * 0.42F);
        // Adds up to 35% more size, ramping linearly between ages 49 and 70. At age 70 with gather
        // at 1, the size is 2.35 × 1.35 ≈ 3.17 before the pulse.
        float charge = 1.0F + 0.35F * Mth.m_14036_((age - 49.0F) / 21.0F, 0.0F, 1.0F);
        float diameter = BASE_DIAMETER * gather * swell * charge;
        FireballRenderHelper.render(pose, buffers, diameter, age);
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull LiFireOrbEntity entity) {
        return FireballRenderHelper.TEXTURE;
    }
}
