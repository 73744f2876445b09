package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.mowu.MowuModel;
import com.teldavo.cultivation.entity.MowuEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * Renders the mowu with a model of its own for each stage, swapping between
 * them as the stage changes.
 */
public final class MowuRenderer extends LivingEntityRenderer<LivingEntity, MowuModel> {

    /**
     * Ten slots, so stage() must return 0 to 9 or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    private final MowuModel[] stages = new MowuModel[10];

    public MowuRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new MowuModel(0), 0.6f);
        // Seeding slot 0 lets the lazy build below skip stage 0.
        stages[0] = this.f_115290_;
    }

    @Override
    public void m_7392_(LivingEntity entity, float entityYaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffer, int light) {
        // The cast assumes only MowuEntity instances reach this renderer. Any other entity throws
        // ClassCastException here.
        int stage = ((MowuEntity) entity).stage();
        // Each stage's model is built on first use and then reused, so it is constructed at most
        // once per renderer.
        if (stages[stage] == null) stages[stage] = new MowuModel(stage);
        // This has to be set before the super call, because m_5478_ reads f_115290_ to pick the
        // texture for this stage.
        this.f_115290_ = stages[stage];
        // The shadow follows the entity's current width, capped.
        this.f_114477_ = Math.min(8f, entity.m_20205_() * 0.45f);
        super.m_7392_(entity, entityYaw, partialTick, pose, buffer, light);
    }

    @Override
    public ResourceLocation m_5478_(LivingEntity entity) {
        return f_115290_.texture();
    }

    protected float m_6441_(LivingEntity entity) {
        return 0f;
    }

    /** Visibility of the overhead display is decided by the shared overhead renderer. */
    @Override
    protected boolean m_6512_(LivingEntity entity) {
        return CultivatorOverheadRenderer.visible(entity);
    }

    @Override
    protected void m_7649_(LivingEntity entity, Component name, PoseStack pose,
                           MultiBufferSource buffer, int light) {
        CultivatorOverheadRenderer.render((MowuEntity) entity, pose, buffer);
    }
}
