/*
 * Registers TalismanTableRenderer as the block entity renderer for the talisman table type during
 * client renderer registration on the mod bus.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.renderer.TalismanTableRenderer;
import com.teldavo.cultivation.registry.ModBlockEntities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TalismanTableClientRegistration {
	private TalismanTableClientRegistration() {
	}

	@SubscribeEvent
	public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// The raw BlockEntityType cast drops the generic parameter, so the type and the renderer
		// constructor reference are accepted without their type arguments having to match.
		event.registerBlockEntityRenderer((BlockEntityType) ModBlockEntities.TALISMAN_TABLE.get(), TalismanTableRenderer::new);
	}
}
