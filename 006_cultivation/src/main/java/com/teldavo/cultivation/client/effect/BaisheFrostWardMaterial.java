/*
 * Builds the two triangle render types used by the frost-ward shards, a body type and a glow type,
 * and holds the two shaders they draw with. Both types are created when the class initialises.
 * Each type reads its shader through a lambda, so the shader fields are only read when the type is
 * set up for drawing. register fills those fields from shader registration, and ready tells
 * callers whether both shaders have arrived.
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

/**
 * Shard material and its separate emissive facet pass.
 */
public final class BaisheFrostWardMaterial extends RenderType {
    /**
     * Set only by the register callbacks and null until then, which is what ready checks.
     */
    private static ShaderInstance shader;
    private static ShaderInstance glowShader;

    private BaisheFrostWardMaterial() {
        // Extending RenderType lets make name the inherited state fields without qualification.
        super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 256, false, false, () -> {}, () -> {});
    }

    public static final RenderType ICE = make("baishe_frost_ward", false);

    public static final RenderType GLOW = make("baishe_frost_ward_glow", true);

    /**
     * The flag picks the glow shader and the first state argument after the shader. Every other
     * state setting is the same for both types.
     */
    private static RenderType make(String name, boolean additive) {
        return OptionalShaders.create(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 1048576,
                false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> additive ? glowShader : shader))
                        .m_110685_(additive ? f_110135_ : f_110139_).m_110663_(f_110113_)
                        .m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false),
                () -> additive ? glowShader : shader);
    }

    public static boolean ready() {
        return shader != null && glowShader != null;
    }

    /**
     * Both shaders must load for ready to turn true. If only one loads, nothing is drawn.
     */
    public static void register(RegisterShadersEvent event) throws IOException {
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_frost_ward"),
                DefaultVertexFormat.f_85812_, s -> shader = s);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_frost_ward_glow"),
                DefaultVertexFormat.f_85812_, s -> glowShader = s);
    }
}
