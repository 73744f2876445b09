/*
 * Defines two triangle render types for the vortex, one bound to the water shader and one to the
 * glow shader, and loads both shaders during shader registration. The render types fetch the
 * static shader fields through suppliers when used, so they can be created before register assigns
 * them; ready tells when both are loaded.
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

/** Shader materials for the Baishe vortex effect. */
public final class BaisheVortexMaterial extends RenderType {
    private static ShaderInstance shader;
    private static ShaderInstance glowShader;
    /**
     * Never instantiated; extending RenderType only exposes its protected state constants to make.
     */
    private BaisheVortexMaterial() { super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 256, false, false, () -> {}, () -> {}); }

    public static final RenderType WATER = make("baishe_vortex_water", false);
    public static final RenderType GLOW = make("baishe_vortex_glow", true);
    private static RenderType make(String name, boolean glow) {
        // Both variants share this builder; glow swaps the shader and one state constant.
        return OptionalShaders.create(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 1048576, false, false,
            RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> glow ? glowShader : shader))
                .m_110685_(glow ? f_110135_ : f_110139_).m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_)
                .m_110675_(f_110123_).m_110691_(false), () -> glow ? glowShader : shader);
    }
    /**
     * False until both register callbacks have stored a shader.
     */
    public static boolean ready() { return shader != null && glowShader != null; }
    public static void register(RegisterShadersEvent event) throws IOException {
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_vortex"), DefaultVertexFormat.f_85812_, s -> shader = s);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_vortex_glow"), DefaultVertexFormat.f_85812_, s -> glowShader = s);
    }
}
