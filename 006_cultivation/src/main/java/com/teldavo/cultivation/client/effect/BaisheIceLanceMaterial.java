/*
 * Defines the two ice-lance render types and loads their shaders. Each type fetches its shader
 * through a supplier, so ICE and GLOW can be built before register stores the loaded shaders;
 * ready reports whether both have arrived.
 */
package com.teldavo.cultivation.client.effect;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.client.OptionalShaders;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

public final class BaisheIceLanceMaterial extends RenderType {
    /**
     * Never instantiated; extending RenderType gives make access to the inherited shard constants
     * it passes to the builder.
     */
    private BaisheIceLanceMaterial() {
        super("unused", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.TRIANGLES, 256, false, false, () -> {}, () -> {});
    }

    private static ShaderInstance shader;
    private static ShaderInstance glowShader;
    public static final RenderType ICE = make("baishe_ice_lance", false);
    public static final RenderType GLOW = make("baishe_ice_lance_glow", true);

    /**
     * Both types draw triangles in the same vertex format with a 1 << 20 (1,048,576) buffer size;
     * the flag swaps the shader and one state shard.
     */
    private static RenderType make(String name, boolean additive) {
        return OptionalShaders.create(name, DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.TRIANGLES, 1 << 20, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> additive ? glowShader : shader))
                        .m_110685_(additive ? BaisheIceLanceMaterial.f_110135_
                                : BaisheIceLanceMaterial.f_110139_)
                        .m_110663_(BaisheIceLanceMaterial.f_110113_).m_110687_(BaisheIceLanceMaterial.f_110115_)
                        .m_110661_(BaisheIceLanceMaterial.f_110110_).m_110675_(BaisheIceLanceMaterial.f_110123_)
                        .m_110691_(false), () -> additive ? glowShader : shader);
    }

    /**
     * Renderers draw nothing until both shaders are set.
     */
    public static boolean ready() { return shader != null && glowShader != null; }

    public static void register(RegisterShadersEvent event) throws IOException {
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "baishe_ice_lance"),
                DefaultVertexFormat.f_85812_, s -> shader = s);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "baishe_ice_lance_glow"),
                DefaultVertexFormat.f_85812_, s -> glowShader = s);
    }
}
