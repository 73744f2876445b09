/*
 * Defines two triangle render types for the tidal effect, each bound through a supplier to a
 * static shader field that register fills during shader registration. The additive flag picks the
 * glow shader and a different transparency state. Because the suppliers read the fields lazily,
 * WATER and GLOW can be built at class load before any shader exists; ready reports when both have
 * arrived.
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

public final class BaisheTidalMaterial extends RenderType {
    /**
     * Not called by this class; extending RenderType lets make name the inherited state shards
     * unqualified.
     */
    private BaisheTidalMaterial() {
        super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 256, false, false,
                () -> {}, () -> {});
    }

    /**
     * Both fields stay null until their register callbacks run.
     */
    private static ShaderInstance shader;
    private static ShaderInstance glowShader;

    /**
     * Buffer size 1<<20 is 1048576 bytes.
     */
    public static final RenderType WATER = make("baishe_tidal_water", false);
    public static final RenderType GLOW = make("baishe_tidal_glow", true);

    private static RenderType make(String name, boolean additive) {
        return OptionalShaders.create(name, DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.TRIANGLES, 1 << 20, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> additive ? glowShader : shader))
                        .m_110685_(additive ? f_110135_ : f_110139_)
                        .m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_)
                        .m_110675_(f_110123_).m_110691_(false),
                () -> additive ? glowShader : shader);
    }

    /**
     * Callers can check this first, since either supplier yields null until its shader is set.
     */
    public static boolean ready() { return shader != null && glowShader != null; }

    /**
     * Must run on the shader registration event; each callback stores the loaded shader into its
     * field.
     */
    public static void register(RegisterShadersEvent event) throws IOException {
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_tidal"),
                DefaultVertexFormat.f_85812_, s -> shader = s);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_tidal_glow"),
                DefaultVertexFormat.f_85812_, s -> glowShader = s);
    }
}
