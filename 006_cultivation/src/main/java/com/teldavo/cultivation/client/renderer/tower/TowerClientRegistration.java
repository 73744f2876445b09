/*
 * Registers client hooks on the mod event bus. One SealedStatueRenderer type serves both statue
 * and pillar block entities, which m_6922_ tells apart through pillar(). A resource reload clears
 * both caches, so fallback meshes are reread from the new resources.
 */
package com.teldavo.cultivation.client.renderer.tower;

import com.teldavo.cultivation.registry.TowerContent;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class TowerClientRegistration {
    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(TowerContent.STATUE_ENTITY.get(), SealedStatueRenderer::new);
        event.registerBlockEntityRenderer(TowerContent.PILLAR_ENTITY.get(), SealedStatueRenderer::new);
    }

    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        // Reload also discards captured statue meshes, which are rebuilt on their next draw.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> SealedStatueRenderer.clear());
    }
}
