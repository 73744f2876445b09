/*
 * Loads six mod shaders when Forge fires RegisterShadersEvent on the mod event bus, on the client
 * only, and keeps each in a static field for renderers to fetch. Each ShaderInstance is built from
 * the event's resource provider with a name under the teldavo_cultivation namespace and a vertex
 * format. The callback passed to registerShader stores it, and until that callback has run the
 * matching getter returns null.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side holder for the mod's registered dharma shaders. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DharmaCloudShader {
    /**
     * Holds dharma_cloud and is returned by get(), not by a method named after it.
     */
    private static ShaderInstance POSITION;
    private static ShaderInstance JADE;
    private static ShaderInstance COLOR;
    private static ShaderInstance GLOW;
    /**
     * Holds dharma_sky and is returned by sky().
     */
    private static ShaderInstance GLOW_ADD;
    private static ShaderInstance ITEM;

    private DharmaCloudShader() {}

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // dharma_cloud and dharma_jade use DefaultVertexFormat.f_85819_, the next three use
        // f_85815_, and dharma_item uses f_85812_; geometry drawn with each shader has to match
        // its format.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_cloud"),
                DefaultVertexFormat.f_85819_), shader -> POSITION = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_jade"),
                DefaultVertexFormat.f_85819_), shader -> JADE = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_color"),
                DefaultVertexFormat.f_85815_), shader -> COLOR = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_glow"),
                DefaultVertexFormat.f_85815_), shader -> GLOW = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_sky"),
                DefaultVertexFormat.f_85815_), shader -> GLOW_ADD = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_item"),
                DefaultVertexFormat.f_85812_), shader -> ITEM = shader);
    }

    public static ShaderInstance color() { return COLOR; }

    public static ShaderInstance glow() { return GLOW; }

    public static ShaderInstance sky() { return GLOW_ADD; }

    public static ShaderInstance item() { return ITEM; }

    public static ShaderInstance get() { return POSITION; }

    public static ShaderInstance jade() { return JADE; }
}
