/*
 * Provides the ICE and GLOW render types for the frost prison and fills in their two shaders
 * during shader registration. Both types read the shader fields through suppliers, so they can be
 * built at class load and become usable only once register has stored both shaders, which ready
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

/**
 * 冰封牢笼的冰体与辉光材质；两个着色器都注册成功后才可渲染。
 */
public final class BaisheFrostMaterial extends RenderType {
    /**
     * Never called; extending RenderType lets make reach the protected state shards it inherits.
     */
    private BaisheFrostMaterial() { super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 256, false, false, () -> {}, () -> {}); }

    public static final RenderType ICE = make("baishe_frost_prison", false);
    public static final RenderType GLOW = make("baishe_frost_prison_glow", true);
    private static ShaderInstance shader;
    private static ShaderInstance glowShader;

    /**
     * Both types share the vertex format, triangle mode and a 1 << 20 byte buffer; additive
     * selects the glow shader and the other transparency shard.
     */
    private static RenderType make(String name, boolean additive) {
        return OptionalShaders.create(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 1 << 20, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> additive ? glowShader : shader))
                        .m_110685_(additive ? f_110135_ : f_110139_)
                        .m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_)
                        .m_110691_(false),
                () -> additive ? glowShader : shader);
    }

    public static boolean ready() { return shader != null && glowShader != null; }

    /**
     * ready turns true only after both of these callbacks have stored a shader.
     */
    public static void register(RegisterShadersEvent event) throws IOException {
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_frost_prison"), DefaultVertexFormat.f_85812_, s -> shader = s);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_frost_prison_glow"), DefaultVertexFormat.f_85812_, s -> glowShader = s);
    }
}
