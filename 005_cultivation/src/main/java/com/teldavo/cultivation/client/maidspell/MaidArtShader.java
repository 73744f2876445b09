/*
 * Builds the maid_art shader from the mod's resources when shaders are registered, and keeps the
 * finished instance in a static field that the registration callback fills.
 */
package com.teldavo.cultivation.client.maidspell;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MaidArtShader {
    /**
     * This stays null until the registration callback runs, so any caller of get() must handle
     * null.
     */
    private static net.minecraft.client.renderer.ShaderInstance shader;

    private MaidArtShader() {
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws java.io.IOException {
        // A failure to load the shader throws IOException, which propagates out of this handler
        // instead of leaving a half-built instance.
        event.registerShader(new net.minecraft.client.renderer.ShaderInstance(
                        event.getResourceProvider(),
                        ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "maid_art"),
                        DefaultVertexFormat.f_85819_),
                instance -> shader = instance);
    }

    public static net.minecraft.client.renderer.ShaderInstance get() {
        return shader;
    }
}
