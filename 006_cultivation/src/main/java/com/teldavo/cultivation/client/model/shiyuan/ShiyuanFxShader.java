/*
 * Registers the shiyuan_abyss shader when shaders load and builds two render types that draw with
 * it, SOLID and SHELL, which differ only in the shell flag passed to type.
 */
package com.teldavo.cultivation.client.model.shiyuan;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.client.OptionalShaders;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ShiyuanFxShader extends RenderType {
    /**
     * Set by the registration callback. The shard reads it through a supplier, so render types
     * built during static initialisation still pick up the shader once it is loaded.
     */
    private static ShaderInstance shader;
    public static final RenderType SOLID = type(false);
    public static final RenderType SHELL = type(true);

    private ShiyuanFxShader(String name, VertexFormat format, VertexFormat.Mode mode, int size,
            boolean crumbling, boolean sort, Runnable begin, Runnable end) {
        super(name, format, mode, size, crumbling, sort, begin, end);
    }

    @SubscribeEvent public static void register(RegisterShadersEvent event) throws IOException {
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "shiyuan_abyss"), DefaultVertexFormat.f_85812_, instance -> shader = instance);
    }

    private static RenderType type(boolean shell) {
        // The shell variant is named shiyuan_abyss_true, turns sorting on, and uses f_110139_ and
        // f_110115_ where the solid one uses f_110134_ and f_110114_. Both use quads with a buffer
        // size of 131072.
        return OptionalShaders.create("shiyuan_abyss_" + shell, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 131_072, false, shell,
                RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> shader))
                        .m_110685_(shell ? f_110139_ : f_110134_).m_110663_(f_110113_)
                        .m_110687_(shell ? f_110115_ : f_110114_).m_110661_(f_110110_)
                        .m_110675_(f_110123_).m_110691_(false), () -> shader);
    }
}
