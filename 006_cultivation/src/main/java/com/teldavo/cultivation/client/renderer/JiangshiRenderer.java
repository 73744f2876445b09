/*
 * Renders a jiangshi living entity with a model chosen per stage, swapping the renderer's single
 * model field before each draw so the texture lookup follows the swap. Shadow size tracks the
 * entity's width, and name tags go through CultivatorOverheadRenderer.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.client.model.jiangshi.JiangshiModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class JiangshiRenderer extends LivingEntityRenderer<LivingEntity, JiangshiModel> {
	/**
	 * Per-stage models built on demand; slot 0 holds the one given to the superclass.
	 */
	private final JiangshiModel[] stages = new JiangshiModel[8];

	public JiangshiRenderer(EntityRendererProvider.Context context) {
		super(context, new JiangshiModel(0), 0.6F);
		stages[0] = this.f_115290_;
	}

	@Override
	public void m_7392_(LivingEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffer,
			int light) {
		// An entity flagged JiangshiStoreHidden173 in its persistent data is skipped entirely.
		if (entity.getPersistentData()
				.m_128471_("JiangshiStoreHidden173"))
			return;
		// The entity is cast to JiangshiEntity, and its stage indexes the 8-slot cache.
		int stage = ((com.teldavo.cultivation.entity.JiangshiEntity) entity).stage();
		if (stages[stage] == null) {
			stages[stage] = new JiangshiModel(stage);
		}
		this.f_115290_ = stages[stage];
		// Shadow radius is 45% of width, capped at 8: a width of .6 gives .27.
		this.f_114477_ = Math.min(8.0f, entity.m_20205_() * 0.45F);
		super.m_7392_(entity, yaw, partial, pose, buffer, light);
	}

	@Override
	public ResourceLocation m_5478_(LivingEntity entity) {
		// Reads whichever model the last render call installed.
		return this.f_115290_.texture();
	}

	@Override
	protected float m_6441_(LivingEntity entity) {
		// A zero angle, so this hook adds no rotation.
		return 0.0f;
	}

	@Override
	protected boolean m_6512_(LivingEntity entity) {
		return CultivatorOverheadRenderer.visible(entity);
	}

	@Override
	protected void m_7649_(LivingEntity entity, Component title, PoseStack pose, MultiBufferSource buffer,
			int light) {
		CultivatorOverheadRenderer.render((com.teldavo.cultivation.entity.JiangshiEntity) entity, pose, buffer);
	}
}
