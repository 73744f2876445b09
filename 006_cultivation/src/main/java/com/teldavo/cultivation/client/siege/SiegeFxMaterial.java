/*
 * Builds and caches render types for siege particle effects, each pairing the siege_fx shader with
 * one of four cloud textures and with either additive or default blending. The type method fills a
 * two-by-four table on first use, indexed by glow flag and texture number, so each combination is
 * built once and then reused. The shader state reads the static shader field through a supplier at
 * draw time, so types built before the shader registration event runs still use the shader that
 * event stores.
 */
package com.teldavo.cultivation.client.siege;

import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.client.OptionalShaders;

import java.io.IOException;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SiegeFxMaterial extends RenderType {
    private static ShaderInstance shader;
    private static final RenderType[][] TYPES = new RenderType[2][4];

    /**
     * The texture argument indexes the second table dimension, so it must be 0 to 3. For example,
     * glow true and texture 2 fill TYPES[1][2] with a type named siege_fx_12 that uses
     * irregular_cloud_2.png.
     */
    public static RenderType type(boolean glow, int texture) {
        int variant = glow ? 1 : 0;
        if (TYPES[variant][texture] == null) TYPES[variant][texture] = OptionalShaders.create(
            "siege_fx_" + variant + texture, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS,
            131072, false, !glow,
            RenderType.CompositeState.m_110628_().m_173292_(new ShaderStateShard(() -> shader))
                .m_173290_(new TextureStateShard(
                    SiegeRenderer.asset("fire_trebuchet", "particles/irregular_cloud_" + texture + ".png"), true, false
                )).m_110685_(transparency(glow))
                .m_110663_(f_110113_).m_110687_(f_110115_)
                .m_110661_(f_110110_).m_110675_(f_110123_)
                .m_110691_(false), () -> shader);
        return TYPES[variant][texture];
    }

    // Glow variants blend additively (src alpha, one); the rest use the default blend function.
    private static TransparencyStateShard transparency(boolean glow) {
        return new TransparencyStateShard("siege_blend", () -> {
            new BlendMode().m_85526_(); RenderSystem.enableBlend(); RenderSystem.blendEquation(32774);
            if (glow) RenderSystem.blendFunc(770, 1);
            else RenderSystem.defaultBlendFunc();
        }, () -> { RenderSystem.disableBlend(); RenderSystem.defaultBlendFunc(); });
    }

    /**
     * Extending RenderType is what gives this class access to protected state shards such as
     * ShaderStateShard, TextureStateShard and TransparencyStateShard.
     */
    private SiegeFxMaterial(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
                            boolean sorted, Runnable setup, Runnable clear) {
        super(name, format, mode, size, crumbling, sorted, setup, clear);
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Runs on the client mod bus; the callback stores the loaded shader in the static field
        // that every cached type's shader supplier reads.
        OptionalShaders.register(event, new ResourceLocation("teldavo_cultivation", "siege_fx"),
            DefaultVertexFormat.f_85812_, value -> shader = value);
    }
}
