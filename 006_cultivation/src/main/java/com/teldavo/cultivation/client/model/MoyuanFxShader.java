/*
 * Provides three render types that share one state setup. INK and TIP_HEAT use the moyuan_ink
 * shader with normal alpha blending, and SILVER uses moyuan_silver with additive blending. The
 * shaders are registered through OptionalShaders during the client RegisterShadersEvent and stored
 * in static fields. The render types reach them through suppliers, so the types can be built at
 * class load before any shader exists.
 */
package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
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

/** Render types for the Moyuan ink, silver and tip-heat effects. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MoyuanFxShader extends RenderType {
    /**
     * Set by the register callbacks, and null until they run.
     */
    private static ShaderInstance shader;
    private static ShaderInstance silver;

    /**
     * Created at class load, holding suppliers rather than shader instances.
     */
    public static final RenderType INK = type(false);
    public static final RenderType SILVER = type(true);
    public static final RenderType TIP_HEAT = type(false, true);

    /**
     * Extending RenderType gives access to its protected shard constants. The constructor only
     * forwards its arguments.
     */
    private MoyuanFxShader(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                           boolean affectsCrumbling, boolean sortOnUpload,
                           Runnable setupState, Runnable clearState) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * Runs on the client mod bus. Each callback stores its compiled shader in the matching field.
     */
    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "moyuan_ink"),
                DefaultVertexFormat.f_85819_, compiled -> shader = compiled);
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "moyuan_silver"),
                DefaultVertexFormat.f_85819_, compiled -> silver = compiled);
    }

    /**
     * Setup first applies a new default BlendMode, then enables blending with the add equation.
     * Additive mode uses source-alpha/one, and the other mode uses the default function. Clearing
     * disables blending and restores the default function.
     */
    private static RenderStateShard.TransparencyStateShard transparency(boolean additive) {
        return new RenderStateShard.TransparencyStateShard("moyuan_fx_blend", () -> {
            new BlendMode().m_85526_();
            RenderSystem.enableBlend();
            // GL_FUNC_ADD
            RenderSystem.blendEquation(32774);
            if (additive) {
                // GL_SRC_ALPHA, GL_ONE
                RenderSystem.blendFunc(770, 1);
            } else {
                RenderSystem.defaultBlendFunc();
            }
        }, () -> {
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        });
    }

    /**
     * Variant without heat.
     */
    private static RenderType type(boolean additive) {
        return type(additive, false);
    }

    /**
     * The name encodes both flags, for example moyuan_ink_false_true for TIP_HEAT, which keeps the
     * three types distinct. Sorting on upload is on only for non-additive types, because additive
     * results do not depend on draw order. heat selects which of two inherited shards is used in
     * the same builder slot.
     */
    private static RenderType type(boolean additive, boolean heat) {
        return OptionalShaders.create("moyuan_ink_" + additive + '_' + heat,
                DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 131072, false, !additive,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> additive ? silver : shader))
                        .m_110685_(transparency(additive))
                        .m_110669_(heat ? f_110118_ : f_110117_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110115_)
                        .m_110661_(f_110110_)
                        .m_110675_(f_110123_)
                        .m_110691_(false),
                () -> additive ? silver : shader);
    }
}
