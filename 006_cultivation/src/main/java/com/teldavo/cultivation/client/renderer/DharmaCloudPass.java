/*
 * Renders one cloud layer in two stages through a private float target sized to the main target.
 * Capture draws the cloud mesh into that target's colour and depth. The resolve shader then
 * samples both textures over a quad on the main target, once writing depth and once writing colour
 * only. The target and an unavailable flag are static state kept across frames on the render
 * thread. prepare reuses or rebuilds the target, and release frees it and clears the flag. render
 * returns false when shaders or the target are missing, leaving the caller to draw clouds another
 * way.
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
import com.teldavo.cultivation.client.OptionalShaders;

import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Captures clouds into an intermediate float colour/depth target, then resolves it
 * onto the main target in a depth-writing solid pass and a mist pass.
 */
public final class DharmaCloudPass extends RenderType {
    /**
     * Capture uses its own shader with blending off, depth testing, colour and depth writes, no
     * culling and a 32768-entry buffer.
     */
    private static final RenderType CAPTURE = OptionalShaders.create("teldavo_cloud_capture", DefaultVertexFormat.f_85819_,
            VertexFormat.Mode.QUADS, 32_768, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::capture))
                    .m_110685_(f_110134_)
                    .m_110663_(f_110113_)
                    .m_110687_(f_110114_)
                    .m_110661_(f_110110_)
                    .m_110675_(f_110123_)
                    .m_110691_(false), DharmaCloudShader::capture);
    /**
     * Both resolve types share the shader and blending; the depth flag changes only the write
     * mask.
     */
    private static final RenderType SOLID = resolveType("teldavo_cloud_resolve_solid", true);
    private static final RenderType MIST = resolveType("teldavo_cloud_resolve_mist", false);

    /**
     * Null until prepare first succeeds, and again after release.
     */
    private static TextureTarget target;
    /**
     * Set after a failed allocation so later prepare calls return false at once; only release
     * clears it.
     */
    private static boolean unavailable;

    private DharmaCloudPass(String name, VertexFormat format, VertexFormat.Mode mode, int buffer,
                            boolean crumbling, boolean translucent, Runnable setup, Runnable clear) {
        super(name, format, mode, buffer, crumbling, translucent, setup, clear);
    }

    private static RenderType resolveType(String name, boolean depth) {
        return OptionalShaders.create(name, DefaultVertexFormat.f_85814_, VertexFormat.Mode.QUADS, 256, false, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(DharmaCloudShader::resolve))
                        .m_110685_(f_110139_)
                        .m_110663_(f_110113_)
                        .m_110687_(depth ? f_110114_ : f_110115_)
                        .m_110661_(f_110110_)
                        .m_110675_(f_110123_)
                        .m_110691_(false), DharmaCloudShader::resolve);
    }

    public static void release() {
        // GL objects and bindings are only touched on the render thread.
        RenderSystem.assertOnRenderThreadOrInit();
        if (target != null) {
            // Bindings are read before deletion so they can be restored afterwards.
            int previousDraw = GlStateManager._getInteger(36006); // GL_DRAW_FRAMEBUFFER_BINDING
            int previousRead = GlStateManager._getInteger(36010); // GL_READ_FRAMEBUFFER_BINDING
            int releasedFramebuffer = target.f_83920_;
            target.m_83930_();
            target = null;
            // Restore the previous bindings unless they pointed at the deleted framebuffer.
            GlStateManager._glBindFramebuffer(36009, // GL_DRAW_FRAMEBUFFER
                    previousDraw == releasedFramebuffer ? 0 : previousDraw);
            GlStateManager._glBindFramebuffer(36008, // GL_READ_FRAMEBUFFER
                    previousRead == releasedFramebuffer ? 0 : previousRead);
        }
        // Clearing the flag lets the next prepare try to allocate again.
        unavailable = false;
    }

    private static boolean prepare(int width, int height) {
        if (unavailable) return false;
        // The same size reuses the target; any size change frees it and builds a new one.
        if (target != null && target.f_83915_ == width && target.f_83916_ == height) return true;
        try {
            release();
            target = new TextureTarget(width, height, true, Minecraft.f_91002_);
            // Colour: GL_RGBA32F; depth: GL_DEPTH_COMPONENT32F.
            GlStateManager._bindTexture(target.m_83975_());
            // Re-specifying the target's own texture names changes their storage while they stay
            // attached to its framebuffer; null data leaves contents undefined until the first
            // clear.
            GlStateManager._texImage2D(3553, 0, 34836, width, height, 0,
                    6408, 5126, (IntBuffer) null);
            GlStateManager._bindTexture(target.m_83980_());
            GlStateManager._texImage2D(3553, 0, 36012, width, height, 0,
                    6402, 5126, (IntBuffer) null);
            GlStateManager._bindTexture(0);
            target.m_83947_(true);
            target.m_83949_();
            target.m_83931_(0.0F, 0.0F, 0.0F, 0.0F);  // transparent clear colour
            return true;
        } catch (RuntimeException exception) {
            // release resets unavailable, so the flag has to be set after it.
            release();
            unavailable = true;
            LogUtils.getLogger().warn("Cloud intermediate target unavailable; using original cloud passes", exception);
            return false;
        }
    }

    /** Returns whether final composition was completed inside this call. */
    public static boolean render(Matrix4f view, Matrix4f cloudMatrix, float phase, float scale, int kind,
                                 float layerAlpha, MultiBufferSource.BufferSource buffers) {
        // A fully transparent layer needs no drawing and counts as done.
        if (layerAlpha <= 0.0F) return true;
        ShaderInstance capture = DharmaCloudShader.capture();
        ShaderInstance resolve = DharmaCloudShader.resolve();
        // Missing shaders report false so the caller falls back.
        if (capture == null || resolve == null) return false;
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        // Closing the state object runs on every exit from this block, including the false return
        // when prepare fails.
        try (LateEffectRenderState state = new LateEffectRenderState()) {
            LateEffectRenderState.prepareTarget();
            if (!prepare(main.f_83915_, main.f_83916_)) return false;

            // Depth writes are enabled before the clear, because a depth clear only takes effect
            // with the depth mask on.
            RenderSystem.depthMask(true);
            target.m_83954_(Minecraft.f_91002_);
            target.m_83947_(true);
            // A Matrix3f built from the view keeps only its upper-left 3x3, so this inverse undoes
            // the view rotation without translation.
            capture.m_173356_("DharmaInvView").m_200759_(new Matrix3f(view).invert());
            capture.m_173356_("Phase").m_5985_(phase);
            capture.m_173356_("Layer").m_5985_(0.0F);
            capture.m_173356_("CloudScale").m_5985_(scale);
            capture.m_173356_("CloudKind").m_5985_(kind);
            capture.m_173356_("CloudFeather").m_5985_(1.0F);
            // -1 marks the capture stage; the resolve passes below use 1 for the solid pass and 0
            // for mist.
            capture.m_173356_("SolidPass").m_5985_(-1.0F);
            DharmaSkyMesh.cloud(buffers.m_6299_(CAPTURE), cloudMatrix, Vec3.f_82478_, layerAlpha, 0);
            // Flushing here finishes the capture before the target's textures are sampled.
            buffers.m_109912_(CAPTURE);

            main.m_83947_(true);
            resolve.m_173350_("CloudColor", target.m_83975_());
            resolve.m_173350_("CloudDepth", target.m_83980_());
            resolve.m_173356_("SolidPass").m_5985_(1.0F);
            quad(buffers.m_6299_(SOLID));
            // SOLID is flushed before SolidPass changes, because the uniform is read when the
            // batch actually draws.
            buffers.m_109912_(SOLID);
            resolve.m_173356_("SolidPass").m_5985_(0.0F);
            quad(buffers.m_6299_(MIST));
            buffers.m_109912_(MIST);
        }
        return true;
    }

    /**
     * A quad with corners at -1 and 1 on x and y and z 0, written as positions only.
     */
    private static void quad(VertexConsumer out) {
        out.m_5483_(-1.0D, -1.0D, 0.0D).m_5752_();
        out.m_5483_(1.0D, -1.0D, 0.0D).m_5752_();
        out.m_5483_(1.0D, 1.0D, 0.0D).m_5752_();
        out.m_5483_(-1.0D, 1.0D, 0.0D).m_5752_();
    }
}
