/*
 * On the mod event bus, this registers renderers that draw nothing for the two maid art entity
 * types, so they exist in the world without any visuals. During client setup it also attaches the
 * cultivation screen to its menu type and assigns a render layer to the maid spell flame block.
 */
package com.teldavo.cultivation.client.maidspell;

import com.teldavo.cultivation.client.renderer.NoopEntityRenderer;
import com.teldavo.cultivation.client.screen.MaidCultivationScreen;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModMenuTypes;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MaidArtEntityRenderers {
    private MaidArtEntityRenderers() {
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.MAID_ART_PROJECTILE.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(ModEntities.MAID_ART_CONTROLLER.get(), NoopEntityRenderer::new);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Forge runs the work passed to enqueueWork on the main thread after parallel setup, since
        // these registration maps are not meant to be changed from the setup worker threads.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(ModMenuTypes.MAID_CULTIVATION.get(), MaidCultivationScreen::new);
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MAID_SPELL_FLAME.get(), RenderType.m_110463_());
        });
    }
}
