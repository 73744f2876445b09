/*
 * Registers an optional mist shader when the client mod bus fires its shader-registration event
 * and builds quad render types that draw with it, one per texture. The loaded shader sits in a
 * static field that register fills. Each render type reads that field through a supplier, so a
 * type built before the shader arrives still uses it once register has run. Extending RenderType
 * gives unqualified access to the inherited state-shard constants used in createType.
 */
package com.teldavo.cultivation.tianku;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.client.OptionalShaders;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Mod-bus registration of the optional mist shader and its per-texture render types. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TiankuMistShader extends RenderType {
    /**
     * Null until the register callback assigns it, and replaced each time that callback delivers a
     * new instance; every cached render type reads it at draw time rather than copying it.
     */
    private static ShaderInstance shader;

    private static final java.util.Map<ResourceLocation, RenderType> TYPES = new java.util.HashMap<>();

    /** One cached render type per texture. */
    public static RenderType type(ResourceLocation texture) {
        // computeIfAbsent keys by ResourceLocation equality, so repeat calls with the same texture
        // return the one cached instance, and each new texture adds an entry that is never
        // removed.
        return TYPES.computeIfAbsent(texture, TiankuMistShader::createType);
    }

    private static RenderType createType(ResourceLocation texture) {
        // 1 << 17 is 131072. The texture shard is built with blur on and mipmaps off, and the
        // shader is passed both as a state shard and as a final supplier, each a lambda over the
        // shared field rather than its current value.
        return OptionalShaders.create("tianku_blood_cloud", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 1 << 17, false, true,
                RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, true, false)).m_110685_(f_110139_)
                        .m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_)
                        .m_110691_(false),
                () -> shader);
    }

    private TiankuMistShader(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean a, boolean sort,
                             Runnable set, Runnable clear) {
        super(n, f, m, s, a, sort, set, clear);
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws java.io.IOException {
        // The callback writes straight into the shared field, so cached render types pick up a
        // newly delivered shader without being rebuilt.
        OptionalShaders.register(event,
                ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "tianku_mist"),
                DefaultVertexFormat.f_85812_, loaded -> shader = loaded);
    }
}
