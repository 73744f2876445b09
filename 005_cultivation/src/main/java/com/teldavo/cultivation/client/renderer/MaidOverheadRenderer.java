/*
 * Replaces the usual name tag of cultivating maids on the client with the shared cultivator
 * overhead display. One visible check drives both handlers: name denies the name-tag render for
 * any living entity that passes it, and render, once per frame, iterates the client level's
 * entities and draws CultivatorOverheadRenderer output above each one that passes, so the two
 * displays do not stack.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivatorView;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MaidOverheadRenderer {
	private MaidOverheadRenderer() {}

	/**
	 * Requires MaidCultivatorView, cultivation data from MaidCultivationAccess.find, m_6084_ and
	 * the general cultivator check; the instanceof test comes first because render casts to
	 * MaidCultivatorView whenever this returns true.
	 */
	private static boolean visible(LivingEntity entity) {
		return entity instanceof MaidCultivatorView
				&& MaidCultivationAccess.find(entity) != null
				&& entity.m_6084_()
				&& CultivatorOverheadRenderer.visible(entity);
	}

	@SubscribeEvent
	public static void name(RenderNameTagEvent event) {
		if (event.getEntity() instanceof LivingEntity living && visible(living)) {
			event.setResult(Event.Result.DENY);
		}
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		// The event fires for every render stage, so without this filter each overlay would be
		// drawn once per stage.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		// With this field unset there is no entity collection to iterate.
		if (mc.f_91073_ == null) {
			return;
		}
		PoseStack pose = event.getPoseStack();
		Vec3 camera = event.getCamera().m_90583_();
		float partialTick = event.getPartialTick();
		MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
		for (Entity entity : mc.f_91073_.m_104735_()) {
			if (!(entity instanceof LivingEntity living) || !visible(living)) {
				continue;
			}
			pose.m_85836_();
			// Offsets from the camera to the entity position blended by partialTick between its
			// previous fields and current coordinates, so the display follows the entity between
			// ticks; 0.85 lifts it above the entity origin.
			pose.m_85837_(
					Mth.m_14139_(partialTick, living.f_19790_, living.m_20185_()) - camera.f_82479_,
					Mth.m_14139_(partialTick, living.f_19791_, living.m_20186_()) - camera.f_82480_ + 0.85,
					Mth.m_14139_(partialTick, living.f_19792_, living.m_20189_()) - camera.f_82481_
			);
			CultivatorOverheadRenderer.render((MaidCultivatorView) living, pose, buffers);
			pose.m_85849_();
		}
	}
}
