/*
 * Provides the ICE and GLOW render types for the frost tide and loads their two shaders during
 * shader registration. The types read the shader fields through suppliers at draw time, so they
 * exist from class load but become usable only once register has stored both shaders, which ready
 * reports.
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

public final class BaisheFrostTideMaterial extends RenderType {
    /**
     * Never called; the subclass exists so make can use the protected state shards inherited from
     * RenderType.
     */
    private BaisheFrostTideMaterial() { super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 256, false, false, () -> {}, () -> {}); }
    public static final RenderType ICE = make("baishe_frost_tide", false);
    public static final RenderType GLOW = make("baishe_frost_tide_glow", true);
    private static ShaderInstance shader, glowShader;
    /**
     * additive picks the glow shader and the alternate transparency shard; both types share the
     * format, triangle mode and a 1 << 20 byte buffer.
     */
    private static RenderType make(String name, boolean additive) {
        return OptionalShaders.create(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 1 << 20, false, false,
                RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> additive ? glowShader : shader))
                        .m_110685_(additive ? f_110135_ : f_110139_).m_110663_(f_110113_).m_110687_(f_110115_)
                        .m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false),
                () -> additive ? glowShader : shader);
    }
    public static boolean ready() { return shader != null && glowShader != null; }
    /**
     * ready stays false until both callbacks below have run.
     */
    public static void register(RegisterShadersEvent event) throws IOException {
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_frost_tide"), DefaultVertexFormat.f_85812_, s -> shader = s);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_frost_tide_glow"), DefaultVertexFormat.f_85812_, s -> glowShader = s);
    }
}
