/*
 * Defines two render types, WATER and GLOW, that differ only in shader and transparency shard.
 * Both are built when the class loads, before any shader exists, so their suppliers read the
 * static shader fields lazily; register fills those fields during shader registration, and ready
 * reports whether both are set.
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

/** Render types for the aqua effect: a translucent water pass and an additive glow pass. */
public final class BaisheAquaMaterial extends RenderType {
    private static ShaderInstance shader;
    private static ShaderInstance glowShader;

    /**
     * Never used to create instances; extending RenderType gives make access to its protected
     * state shards.
     */
    private BaisheAquaMaterial() { super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 256, false, false, () -> {}, () -> {}); }

    public static final RenderType WATER = make("baishe_aqua_water", false);
    public static final RenderType GLOW = make("baishe_aqua_glow", true);

    private static RenderType make(String name, boolean emissive) {
        // Triangles with a buffer size of 1 << 20 (1,048,576); the emissive flag selects the glow
        // shader and the other transparency shard.
        return OptionalShaders.create(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 1 << 20, false, false,
                RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> emissive ? glowShader : shader))
                        .m_110685_(emissive ? f_110135_ : f_110139_)
                        .m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false), () -> emissive ? glowShader : shader);
    }

    /**
     * False until register has stored both shaders.
     */
    public static boolean ready() { return shader != null && glowShader != null; }

    public static void register(RegisterShadersEvent event) throws IOException {
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_aqua"), DefaultVertexFormat.f_85812_, s -> shader = s);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_aqua_glow"), DefaultVertexFormat.f_85812_, s -> glowShader = s);
    }
}
