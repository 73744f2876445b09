/*
 * Builds three render types that share one shader for drawing the flying water dragon, plus a
 * screen-sized copy of the scene colour that the shader samples. The shader arrives through
 * RegisterShadersEvent; until then SHADER is null and both prepare and pass do nothing. Each frame
 * calls beginFrame first. prepare then copies the main framebuffer once per frame and sets
 * uniforms, and pass sets DepthPass before each draw. release frees the copy when shaders reload,
 * and prepare rebuilds it on a size change.
 */
package com.teldavo.cultivation.client.spell;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.teldavo.cultivation.client.OptionalShaders;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FlyingWaterDragonMaterial extends RenderType {
    private static ShaderInstance SHADER;
    private static TextureTarget CAPTURE;
    /**
     * Set after the copy in prepare and cleared by beginFrame and release; while it is true, later
     * prepare calls skip the copy.
     */
    private static boolean SCENE_READY;

    /** Marks the captured scene as stale so the next prepare copies it again. */
    public static void beginFrame() {
        SCENE_READY = false;
    }

    /**
     * Built during class initialization; the suppliers read SHADER lazily, so the shader may be
     * assigned later.
     */
    public static final RenderType DEPTH = type(0);
    public static final RenderType WATER = type(1);
    public static final RenderType SPRAY = type(2);

    private FlyingWaterDragonMaterial(String name, VertexFormat format, VertexFormat.Mode mode,
            int bufferSize, boolean crumbling, boolean sort, Runnable before, Runnable after) {
        super(name, format, mode, bufferSize, crumbling, sort, before, after);
    }

    /**
     * Pass 0 is depth, 1 water and 2 spray. Depth takes the first shard of each conditional pair,
     * while spray matches depth only in the middle pair and otherwise matches water. All three use
     * triangles, a buffer size of 1048576 and no sorting.
     */
    private static RenderType type(int pass) {
        boolean depth = pass == 0;
        return OptionalShaders.create("water_dragon_flight_" + (depth ? "depth" : pass == 1 ? "water" : "spray"),
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 1048576, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(() -> SHADER))
                        .m_110685_(depth ? f_110134_ : f_110139_)
                        .m_110663_(depth || pass == 2 ? f_110113_ : f_110112_)
                        .m_110687_(depth ? f_110116_ : f_110115_)
                        .m_110661_(f_110110_).m_110675_(f_110123_)
                        .m_110691_(false),
                () -> SHADER);
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException {
        // Drops any old capture first so it is rebuilt after shaders reload.
        release();
        OptionalShaders.register(event, ResourceLocation.fromNamespaceAndPath(
                "teldavo_cultivation", "water_dragon_flight"), DefaultVertexFormat.f_85812_,
                shader -> SHADER = shader);
    }

    public static void release() {
        SCENE_READY = false;
        if (CAPTURE != null) {
            CAPTURE.m_83930_();
            CAPTURE = null;
        }
    }

    /**
     * Returns false when no shader is loaded, so the caller skips drawing; it must run on the
     * render thread because it issues GL calls.
     */
    public static boolean prepare(PoseStack pose, float seconds) {
        RenderSystem.assertOnRenderThread();
        if (SHADER == null) return false;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // Copies again when this frame has not been captured yet or when the main target's size
        // changed.
        if (!SCENE_READY || CAPTURE == null
                || CAPTURE.f_83915_ != main.f_83915_ || CAPTURE.f_83916_ != main.f_83916_) {
            // The draw and read bindings and the viewport are saved here and restored in the
            // finally block, even if creating the target or the blit throws.
            int previousDraw = GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            int previousRead = GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int[] viewport = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            try {
                if (CAPTURE == null || CAPTURE.f_83915_ != main.f_83915_
                        || CAPTURE.f_83916_ != main.f_83916_) {
                    // release also clears SCENE_READY, which is set again only after the copy
                    // completes.
                    release();
                    CAPTURE = new TextureTarget(main.f_83915_, main.f_83916_, false,
                            Minecraft.f_91002_);
                }
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, CAPTURE.f_83920_);
                // Copies colour only, between targets of equal size, so each pixel maps one to
                // one.
                GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_,
                        0, 0, main.f_83915_, main.f_83916_,
                        GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
            } finally {
                GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
                GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
                RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            }
            SCENE_READY = true;
        }
        // Uniforms are set on every call, even when the copy is skipped, so Time and TargetMatrix
        // follow each call's arguments.
        SHADER.m_173350_("SceneColor", CAPTURE.m_83975_());
        SHADER.m_173356_("SceneSize").m_7971_(main.f_83915_, main.f_83916_);
        SHADER.m_173356_("TargetMatrix").m_5679_(pose.m_85850_().m_252922_());
        SHADER.m_173356_("Time").m_5985_(seconds);
        SHADER.m_173350_("SkinMask", Minecraft.m_91087_().m_91097_()
                .m_118506_(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation",
                        "textures/effect/water_dragon_mask.png")).m_117963_());
        return true;
    }

    public static void pass(boolean depth) {
        if (SHADER == null) return;
        SHADER.m_173356_("DepthPass").m_5985_(depth ? 1.0F : 0.0F);
    }
}
