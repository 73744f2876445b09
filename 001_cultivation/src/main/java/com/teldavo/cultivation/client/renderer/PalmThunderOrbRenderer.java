/*
 * Draws the thunder orb by handing the entity's tick age, plus partialTick, to
 * PalmThunderModel.renderOrb along with two fixed size and intensity arguments. The pose transform
 * is bracketed around that call before the superclass render runs.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.PalmThunderModel;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public class PalmThunderOrbRenderer extends EntityRenderer<PalmThunderOrbEntity> {
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("textures/misc/white.png");

    public PalmThunderOrbRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(@NotNull PalmThunderOrbEntity entity, float yaw, float partialTick,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();
        // Adding partialTick to the tick counter gives a smooth age between ticks, so the orb's
        // animation doesn't step once per tick.
        PalmThunderModel.renderOrb(pose, buffers, entity.f_19797_ + partialTick,
                0.42F, 0.96F);
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
    }

    @Override
    public @NotNull ResourceLocation m_5478_(@NotNull PalmThunderOrbEntity entity) {
        return WHITE_TEXTURE;
    }
}
