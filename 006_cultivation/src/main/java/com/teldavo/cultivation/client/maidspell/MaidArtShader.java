/*
 * Holds the optional maid_art shader, which is registered through OptionalShaders when shaders are
 * registered and read back with get.
 */
package com.teldavo.cultivation.client.maidspell;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.teldavo.cultivation.client.OptionalShaders;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MaidArtShader {
    /**
     * Stays null until the OptionalShaders callback passes an instance, and is replaced on each
     * later registration event.
     */
    private static ShaderInstance shader;

    private MaidArtShader() {}

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "maid_art"),
            DefaultVertexFormat.f_85819_, value -> shader = value);
    }

    /**
     * May return null before registration or if no instance was delivered, so callers must check
     * the result.
     */
    public static ShaderInstance get() {
        return shader;
    }
}
