/*
 * Client-only setup on the mod bus for the Mojie grass family. It sets a render layer for the
 * short and tall grass, gives both blocks and their items one fixed tint, and gives three seed
 * items their own fixed tints. No tint depends on position, state or tint index.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.worldgen.mojie.MojieContent;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class MojieGrassClient {
    public static final int COLOR = 0x718E91;

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent e) {
        // Runs the render-layer changes through enqueueWork, the queued step of client setup,
        // rather than directly in the event handler.
        e.enqueueWork(() -> {
            ItemBlockRenderTypes.setRenderLayer(MojieContent.GRASS.get(), RenderType.m_110463_());
            ItemBlockRenderTypes.setRenderLayer(MojieContent.TALL_GRASS.get(), RenderType.m_110463_());
        });
    }

    @SubscribeEvent
    public static void blocks(RegisterColorHandlersEvent.Block e) {
        // Every argument is ignored, so biome and tint index never change the colour.
        e.register((s, l, p, t) -> COLOR, MojieContent.GRASS.get(), MojieContent.TALL_GRASS.get());
    }

    @SubscribeEvent
    public static void items(RegisterColorHandlersEvent.Item e) {
        e.register((s, t) -> COLOR, MojieContent.GRASS.get(), MojieContent.TALL_GRASS.get());
        // ids and colors are paired by index, so both arrays must keep the same length and order.
        // For example, "mojie_hook_fern" plus "_seeds" gets 0x849CAA.
        String[] ids = {"mojie_hook_fern", "mojie_hollow_reed", "mojie_soul_bloom"};
        int[] colors = {0x849CAA, 0xB6A2C5, 0xC87CA7};
        for (int i = 0; i < ids.length; i++) {
            // Copied into per-iteration locals so each lambda captures its own colour.
            final int color = colors[i];
            final String id = ids[i];
            e.register((s, t) -> color,
                ForgeRegistries.ITEMS.getValue(new ResourceLocation("teldavo_cultivation", id + "_seeds")));
        }
    }
}
