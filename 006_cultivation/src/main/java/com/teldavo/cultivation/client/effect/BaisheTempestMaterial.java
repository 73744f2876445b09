/*
 * Defines the render types for the tempest effect's water, glow and cloud layers, and holds the
 * three shaders they draw with. The render types are built when the class loads, before any shader
 * exists, so each one takes a supplier that reads a static shader field at draw time. register
 * fills those fields from the shader registration event, and ready reports whether all three have
 * been stored. Subclassing RenderType with a private constructor gives the static initialisers
 * access to the inherited state shards.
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

public final class BaisheTempestMaterial extends RenderType {
    private static ShaderInstance shader, glowShader;
    public static ShaderInstance cloudShader;

    private BaisheTempestMaterial() {
        super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 256, false, false, () -> {}, () -> {});
    }

    /**
     * WATER and GLOW come from one builder and differ only in shader and transparency shard. Both
     * get a 1,048,576-byte buffer, far larger than the cloud layer's 4096.
     */
    public static final RenderType WATER = make("baishe_tempest_water", false);
    public static final RenderType GLOW = make("baishe_tempest_glow", true);
    public static final RenderType CLOUD = OptionalShaders.create("baishe_tempest_cloud",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 4096, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(() -> cloudShader))
                    .m_110685_(f_110139_).m_110663_(f_110113_).m_110687_(f_110115_)
                    .m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false), () -> cloudShader);

    /**
     * additive picks glowShader and the other transparency shard. The flag is captured in both
     * lambdas, so each render type reads its own field again whenever register reassigns it.
     */
    private static RenderType make(String name, boolean additive) {
        return OptionalShaders.create(name, DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.TRIANGLES, 1_048_576, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> additive ? glowShader : shader))
                        .m_110685_(additive ? f_110135_ : f_110139_).m_110663_(f_110113_)
                        .m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false),
                () -> additive ? glowShader : shader);
    }

    /**
     * BaisheTempestRenderer.render returns early when this is false, because until register has
     * stored all three shaders the suppliers yield null.
     */
    public static boolean ready() { return shader != null && glowShader != null && cloudShader != null; }

    public static void register(RegisterShadersEvent event) throws IOException {
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "baishe_tempest"), DefaultVertexFormat.f_85812_, s -> shader = s);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "baishe_tempest_glow"), DefaultVertexFormat.f_85812_, s -> glowShader = s);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
            "teldavo_cultivation", "baishe_tempest_cloud"), DefaultVertexFormat.f_85812_, s -> cloudShader = s);
    }
}
