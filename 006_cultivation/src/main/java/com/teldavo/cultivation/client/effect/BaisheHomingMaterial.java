/*
 * Defines the two render types for the homing water effect and loads their shaders. WATER and GLOW
 * share a vertex format and triangle mode, and differ in transparency shard and shader by make's
 * flag. The shader fields stay null until register runs during RegisterShadersEvent, and ready
 * reports whether both loaded. Because the render types read the shaders through suppliers, they
 * can be built before loading finishes.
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

public final class BaisheHomingMaterial extends RenderType {
    /**
     * The private constructor blocks instances, while subclassing RenderType gives make access to
     * its protected state shards.
     */
    private BaisheHomingMaterial() { super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 256, false, false, () -> {}, () -> {}); }
    private static ShaderInstance shader, glowShader;
    public static final RenderType WATER = make("baishe_homing_water", false);
    public static final RenderType GLOW = make("baishe_homing_glow", true);
    /**
     * Both suppliers read the static fields at call time, so later assignments in register are
     * seen. The buffer size is 1<<20 bytes.
     */
    private static RenderType make(String name, boolean additive) { return OptionalShaders.create(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 1 << 20, false, false, RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(() -> additive ? glowShader : shader)).m_110685_(additive ? f_110135_ : f_110139_).m_110663_(f_110113_).m_110687_(f_110115_).m_110661_(f_110110_).m_110675_(f_110123_).m_110691_(false), () -> additive ? glowShader : shader); }
    public static boolean ready() { return shader != null && glowShader != null; }
    /**
     * Registering with the same format as the render types keeps the vertex layout consistent. An
     * IOException on the first shader stops the second, leaving ready false.
     */
    public static void register(RegisterShadersEvent event) throws IOException { OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_homing"), DefaultVertexFormat.f_85812_, s -> shader = s); OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "baishe_homing_glow"), DefaultVertexFormat.f_85812_, s -> glowShader = s); }
}
