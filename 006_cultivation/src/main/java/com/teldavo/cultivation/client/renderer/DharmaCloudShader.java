/*
 * Registers nine optional client shaders when the shader registration event fires, and keeps each
 * one in a static field for renderers to read. For each shader, register passes a name, a vertex
 * format and a setter lambda to OptionalShaders.register. The lambda writes the field, and the
 * static getters only read it back. Static fields start as null, so a getter called before its
 * lambda has run returns null.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.teldavo.cultivation.client.OptionalShaders;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers and exposes the optional Dharma Cloud client shaders. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DharmaCloudShader {
    /**
     * Each field is written only by its lambda in register and read only by one getter. The
     * pairing does not always follow the names: shader holds dharma_cloud and is returned by
     * get().
     */
    private static ShaderInstance shader, cloudCapture, cloudResolve, jade, color, glow, sky,
            item, bodyLight;

    private DharmaCloudShader() {}

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // This call comes before all nine OptionalShaders.register calls, so any new registrations
        // should go below it.
        DharmaCloudPass.release();
        // The nine calls use four vertex formats. f_85819_ is used for capture, cloud and jade.
        // f_85814_ is used for resolve, f_85815_ for color, glow and sky, and f_85812_ for item
        // and body light.
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "dharma_cloud_capture"),
                DefaultVertexFormat.f_85819_, value -> cloudCapture = value);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "dharma_cloud_resolve"),
                DefaultVertexFormat.f_85814_, value -> cloudResolve = value);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "dharma_cloud"),
                DefaultVertexFormat.f_85819_, value -> shader = value);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "dharma_jade"),
                DefaultVertexFormat.f_85819_, value -> jade = value);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "dharma_color"),
                DefaultVertexFormat.f_85815_, value -> color = value);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "dharma_glow"),
                DefaultVertexFormat.f_85815_, value -> glow = value);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "dharma_sky"),
                DefaultVertexFormat.f_85815_, value -> sky = value);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "dharma_item"),
                DefaultVertexFormat.f_85812_, value -> item = value);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "dharma_body_light"),
                DefaultVertexFormat.f_85812_, value -> bodyLight = value);
    }

    /**
     * Like every getter here, it returns the field as last set by its lambda, with no null check,
     * so callers must handle null themselves.
     */
    public static ShaderInstance capture() { return cloudCapture; }

    public static ShaderInstance resolve() { return cloudResolve; }

    public static ShaderInstance color() { return color; }

    public static ShaderInstance glow() { return glow; }

    public static ShaderInstance sky() { return sky; }

    public static ShaderInstance item() { return item; }

    public static ShaderInstance bodyLight() { return bodyLight; }

    /**
     * Returns the dharma_cloud shader, which is stored in the field named shader rather than in
     * one named after the getter.
     */
    public static ShaderInstance get() { return shader; }

    public static ShaderInstance jade() { return jade; }
}
