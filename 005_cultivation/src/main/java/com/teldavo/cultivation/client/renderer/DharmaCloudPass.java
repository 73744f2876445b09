/*
 * Renders clouds in two passes through an off-screen float target. render first draws the cloud
 * mesh with the capture shader into a target the size of the main framebuffer. It then binds the
 * main target and draws a full-screen quad twice with the resolve shader, sampling the captured
 * colour and depth: once writing depth, once colour only. prepare builds or reuses the target, and
 * a build failure marks the pass unavailable until release runs. A false return from render sends
 * the caller to its fallback cloud passes, and each call restores the caller's framebuffers and
 * viewport.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

public final class DharmaCloudPass extends RenderType {
    /**
     * Capture writes colour and depth, so the target keeps the cloud's depth for resolve to
     * sample; its buffer holds 32768.
     */
    private static final RenderType CAPTURE = m_173215_("teldavo_cloud_capture",
            DefaultVertexFormat.f_85819_, VertexFormat.Mode.QUADS, 32768, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::capture))
                    .m_110685_(f_110134_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110114_)
                    .m_110661_(f_110110_)
                    .m_110675_(f_110123_)
                    .m_110691_(false));
    private static final RenderType SOLID = resolve("teldavo_cloud_resolve_solid", true);
    private static final RenderType MIST = resolve("teldavo_cloud_resolve_mist", false);

    /**
     * Both resolve types share the resolve shader, blending, depth test and disabled culling. Only
     * depthWrite differs: SOLID writes colour and depth, MIST writes colour only.
     */
    private static RenderType resolve(String name, boolean depthWrite) {
        return m_173215_(name, DefaultVertexFormat.f_85814_, VertexFormat.Mode.QUADS, 256, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::resolve))
                        .m_110685_(f_110139_)
                        .m_110663_(f_110113_)
                        .m_110687_(depthWrite ? f_110114_ : f_110115_)
                        .m_110661_(f_110110_)
                        .m_110675_(f_110123_)
                        .m_110691_(false));
    }
    private DharmaCloudPass(String name, VertexFormat format, VertexFormat.Mode mode, int buffer, boolean crumble,
                            boolean sort, Runnable setup, Runnable clear) { super(name, format, mode, buffer, crumble, sort, setup, clear); }

    /**
     * target is built on first use; unavailable latches after a failed build, so prepare stops
     * retrying every frame.
     */
    private static TextureTarget target;
    private static boolean unavailable;

    /**
     * Must run on the render thread. It reads the current bindings before destroying the target,
     * and if either one was the destroyed framebuffer it rebinds 0, so no deleted id stays bound.
     * Clearing unavailable lets the next prepare try again, as after the shader reload in
     * DharmaCloudShader.register.
     */
    public static void release() {
        RenderSystem.assertOnRenderThreadOrInit();
        if (target != null) {
            int drawBinding = GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            int readBinding = GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int releasedFramebuffer = target.f_83920_;
            target.m_83930_();
            target = null;
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawBinding == releasedFramebuffer ? 0 : drawBinding);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readBinding == releasedFramebuffer ? 0 : readBinding);
        }
        unavailable = false;
    }

    private static boolean prepare(int width, int height) {
        if (unavailable) return false;
        // A target that already matches the size is reused. A resize, for example from 1920x1080
        // to 1280x720, tears it down and builds a new one.
        if (target != null && target.f_83915_ == width && target.f_83916_ == height) return true;
        try { release(); target = new TextureTarget(width, height, true, Minecraft.f_91002_);
            GlStateManager._bindTexture(target.m_83975_());
            // Reallocates the colour attachment as 32-bit float RGBA and the depth attachment as
            // 32-bit float depth, replacing the formats the constructor made, then unbinds the
            // texture and clears to all-zero colour.
            GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, width, height, 0, GL11.GL_RGBA, GL11.GL_FLOAT, (IntBuffer) null);
            GlStateManager._bindTexture(target.m_83980_());
            GlStateManager._texImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, width, height, 0,
                    GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (IntBuffer) null);
            GlStateManager._bindTexture(0); target.m_83947_(true); target.m_83949_();
            target.m_83931_(0, 0, 0, 0); return true;
        } catch (RuntimeException exception) { release(); unavailable = true;
            LogUtils.getLogger().warn("Cloud intermediate target unavailable; using original cloud passes", exception);
            return false; }
    }

    public static boolean render(Matrix4f view, Matrix4f cloud, float phase, float mode, int palette,
                                 float effectAlpha, MultiBufferSource.BufferSource buffers) {
        // Zero alpha means nothing to draw, which counts as handled and returns true. Missing
        // shaders, or a target that cannot be built, return false for the fallback.
        if (effectAlpha <= 0F) return true;
        ShaderInstance capture = DharmaCloudShader.capture(), resolve = DharmaCloudShader.resolve();
        if (capture == null || resolve == null) return false;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // Caller state is saved before the try, so finally can restore it even when prepare fails.
        int drawBinding = GlStateManager._getInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readBinding = GlStateManager._getInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        try {
            if (!prepare(main.f_83915_, main.f_83916_)) return false;
            // Depth writes must be on for the clear to reset the target's depth buffer.
            RenderSystem.depthMask(true);
            target.m_83954_(Minecraft.f_91002_); target.m_83947_(true);
            // Uniforms go on the shared capture shader before the flush that draws with it. They
            // are the inverted rotation part of the view matrix, the phase, layer 0, mode as cloud
            // scale, palette as a float cloud kind, feather 1 and SolidPass -1.
            capture.m_173356_("DharmaInvView").m_200759_(new Matrix3f(view).invert());
            capture.m_173356_("Phase").m_5985_(phase); capture.m_173356_("Layer").m_5985_(0F);
            capture.m_173356_("CloudScale").m_5985_(mode);
            capture.m_173356_("CloudKind").m_5985_((float) palette);
            capture.m_173356_("CloudFeather").m_5985_(1F);
            capture.m_173356_("SolidPass").m_5985_(-1F);
            // The mesh is drawn at the zero offset, and flushing CAPTURE at once draws it into the
            // target while that target is bound.
            DharmaSkyMesh.cloud(buffers.m_6299_(CAPTURE), cloud, Vec3.f_82478_, effectAlpha, 0);
            buffers.m_109912_(CAPTURE);

            // Back on the main target, each resolve quad is flushed before SolidPass changes. Both
            // draws read that uniform from the one resolve shader, so a later value would
            // overwrite the earlier one.
            main.m_83947_(true);
            resolve.m_173350_("CloudColor", target.m_83975_());
            resolve.m_173350_("CloudDepth", target.m_83980_());
            resolve.m_173356_("SolidPass").m_5985_(1F); quad(buffers.m_6299_(SOLID));
            buffers.m_109912_(SOLID);
            resolve.m_173356_("SolidPass").m_5985_(0F); quad(buffers.m_6299_(MIST));
            buffers.m_109912_(MIST);
            return true;
        } finally {
            // Restore the bindings Minecraft had.
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawBinding);
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readBinding);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }

    /**
     * Emits one quad spanning -1 to 1 on X and Y at Z 0, with only a position per vertex, matching
     * the resolve render types' format.
     */
    private static void quad(VertexConsumer out) {
        out.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        out.m_5483_(1.0, -1.0, 0.0).m_5752_();
        out.m_5483_(1.0, 1.0, 0.0).m_5752_();
        out.m_5483_(-1.0, 1.0, 0.0).m_5752_();
    }
}
