/*
 * Loads the mod's nine shader programs when the client registers shaders and keeps each in a
 * static field for the renderers. register runs on the mod event bus, and each registerShader
 * callback stores its loaded instance. The getters return null until that has happened, which
 * DharmaCloudPass.render checks for the capture and resolve programs. Render types refer to these
 * getters through method references, so a reload that swaps the instances takes effect at the next
 * draw.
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DharmaCloudShader {
    /**
     * One field per program, written only by the registration callbacks below.
     */
    private static ShaderInstance shader;
    private static ShaderInstance cloudCapture;
    private static ShaderInstance cloudResolve;
    private static ShaderInstance jade;
    private static ShaderInstance color;
    private static ShaderInstance glow;
    private static ShaderInstance sky;
    private static ShaderInstance item;
    private static ShaderInstance bodyLight;
    private DharmaCloudShader() {}

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Releasing the cloud target first clears its unavailable latch, so after a reload the
        // off-screen target gets a fresh attempt.
        DharmaCloudPass.release();
        // Each program's vertex format must match the render types that use it. Capture shares the
        // format of DharmaCloudPass's capture type, resolve the format of its quads, and item and
        // body light the format of the dharma body types. A failed load throws IOException out of
        // this handler.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_cloud_capture"),
                DefaultVertexFormat.f_85819_), loaded -> cloudCapture = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_cloud_resolve"),
                DefaultVertexFormat.f_85814_), loaded -> cloudResolve = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_cloud"),
                DefaultVertexFormat.f_85819_), loaded -> shader = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_jade"),
                DefaultVertexFormat.f_85819_), loaded -> jade = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_color"),
                DefaultVertexFormat.f_85815_), loaded -> color = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_glow"),
                DefaultVertexFormat.f_85815_), loaded -> glow = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_sky"),
                DefaultVertexFormat.f_85815_), loaded -> sky = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_item"),
                DefaultVertexFormat.f_85812_), loaded -> item = loaded);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "dharma_body_light"),
                DefaultVertexFormat.f_85812_), loaded -> bodyLight = loaded);
    }

    /**
     * Each getter returns the most recently loaded instance, or null before the first
     * registration.
     */
    public static ShaderInstance capture() { return cloudCapture; }
    public static ShaderInstance resolve() { return cloudResolve; }
    public static ShaderInstance color() { return color; }
    public static ShaderInstance glow() { return glow; }
    public static ShaderInstance sky() { return sky; }
    public static ShaderInstance item() { return item; }
    public static ShaderInstance bodyLight() { return bodyLight; }
    public static ShaderInstance get() { return shader; }
    public static ShaderInstance jade() { return jade; }
}
