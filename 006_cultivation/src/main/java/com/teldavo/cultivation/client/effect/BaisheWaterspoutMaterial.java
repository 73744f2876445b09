/*
 * Builds the two render types used to draw waterspout triangles. Both share one vertex format and
 * the same depth, cull and state shards, and differ only in their blend shard and shader. Each
 * render type reaches its shader through a supplier that reads a static field on every call, so
 * the types can be built at class load and the shaders filled in later by register. ready reports
 * when both shaders have arrived, and the renderer checks it before drawing anything.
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

/** Render types for the waterspout effect: water is blended, glow uses its own additive blend. */
public final class BaisheWaterspoutMaterial extends RenderType { private BaisheWaterspoutMaterial() { super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 256, false, false, () -> {}, () -> {}); }

    /**
     * Set only by the register callback and read lazily by the suppliers built in make, so it
     * stays null until shader registration succeeds.
     */
    private static ShaderInstance shader;
    private static ShaderInstance glowShader;

    /**
     * Built during static initialization, usually before register has run; this works because make
     * reads the shader fields only when its suppliers are called.
     */
    public static final RenderType WATER = make("baishe_waterspout_water", false);
    public static final RenderType GLOW = make("baishe_waterspout_glow", true);

    /**
     * The additive flag chooses both the glow shader and the alternate blend shard.
     */
    private static RenderType make(String name, boolean additive) {
        return OptionalShaders.create(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 1 << 20, false, false,
                RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> additive ? glowShader : shader))
                        .m_110685_(additive ? f_110135_ : f_110139_)
                        .m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false),
                () -> additive ? glowShader : shader);
    }

    /**
     * Both shaders must be present; otherwise BaisheWaterspoutRenderer.render returns 0 without
     * touching any buffer.
     */
    public static boolean ready() { return shader != null && glowShader != null; }

    /**
     * Each call hands OptionalShaders a callback that stores the loaded instance into one of the
     * two static fields.
     */
    public static void register(RegisterShadersEvent event) throws IOException {
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_waterspout"), DefaultVertexFormat.f_85812_, s -> shader = s);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_waterspout_glow"), DefaultVertexFormat.f_85812_, s -> glowShader = s);
    }
}
