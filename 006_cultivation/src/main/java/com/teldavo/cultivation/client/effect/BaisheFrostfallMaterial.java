/*
 * Builds the frostfall body and glow render types for triangle primitives and keeps the two
 * shaders behind them. The types exist from class initialisation, but each fetches its shader
 * lazily through a lambda, so either shader may still be null when the type is built. register
 * stores each shader through its callback, and ready must report both before drawing.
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

/** Ice shard material and its separately batched emissive facet material. */
public final class BaisheFrostfallMaterial extends RenderType {
    /**
     * Null until the matching register callback runs.
     */
    private static ShaderInstance shader;
    private static ShaderInstance glowShader;

    private BaisheFrostfallMaterial() {
        // Extending RenderType lets make use the inherited state fields unqualified.
        super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 256, false, false, () -> {}, () -> {});
    }

    public static final RenderType ICE = make("baishe_frostfall", false);

    public static final RenderType GLOW = make("baishe_frostfall_glow", true);

    /**
     * additive switches the shader and the first state argument after it; the rest of the state is
     * shared.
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

    /**
     * True only once both shader fields are non-null.
     */
    public static boolean ready() { return shader != null && glowShader != null; }

    public static void register(RegisterShadersEvent event) throws IOException {
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_frostfall"),
                DefaultVertexFormat.f_85812_, s -> shader = s);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_frostfall_glow"),
                DefaultVertexFormat.f_85812_, s -> glowShader = s);
    }
}
