package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.TeldavoCultivationMod;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The shared fireball look (great fireball, Li fire orb, fireball talismans): a self-lit core of
 * three crossed planes inside a larger, fainter flame shell, both turning with age and the shell
 * flickering. Sizes are diameters in blocks, centred on the pose's origin.
 */
public final class FireballRenderHelper {
    public static final ResourceLocation TEXTURE = new ResourceLocation(TeldavoCultivationMod.MODID, "textures/entity/fireball.png");
    private static final int FULL_BRIGHT = 0xF000F0;

    private FireballRenderHelper() {
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, float diameter, float age) {
        if (!(diameter > 0.0F)) return;
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110491_(TEXTURE));
        // Core: full size, turning 6 degrees a tick about y and 4 about x.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(age * 6.0F));
        pose.m_252781_(Axis.f_252529_.m_252977_(age * 4.0F));
        crossedPlanes(pose, consumer, diameter * 0.5F, 1.0F, 0.85F, 0.45F, 1.0F);
        pose.m_85849_();
        // Shell: 1.35x the core, turning the other way, its alpha flickering between 0.35 and 0.55.
        float flicker = 0.45F + 0.10F * Mth.m_14031_(age * 0.9F);
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(-age * 4.5F));
        pose.m_252781_(Axis.f_252403_.m_252977_(age * 3.0F));
        crossedPlanes(pose, consumer, diameter * 0.675F, 1.0F, 0.45F, 0.10F, flicker);
        pose.m_85849_();
    }

    /** Three square planes through the origin, one across each axis, each drawn from both sides. */
    private static void crossedPlanes(PoseStack pose, VertexConsumer consumer, float half,
                                      float r, float g, float b, float a) {
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        // plane across z
        quad(consumer, m, n, -half, -half, 0, half, -half, 0, half, half, 0, -half, half, 0, 0, 0, 1, r, g, b, a);
        quad(consumer, m, n, -half, half, 0, half, half, 0, half, -half, 0, -half, -half, 0, 0, 0, -1, r, g, b, a);
        // plane across x
        quad(consumer, m, n, 0, -half, -half, 0, -half, half, 0, half, half, 0, half, -half, 1, 0, 0, r, g, b, a);
        quad(consumer, m, n, 0, half, -half, 0, half, half, 0, -half, half, 0, -half, -half, -1, 0, 0, r, g, b, a);
        // plane across y
        quad(consumer, m, n, -half, 0, -half, half, 0, -half, half, 0, half, -half, 0, half, 0, 1, 0, r, g, b, a);
        quad(consumer, m, n, -half, 0, half, half, 0, half, half, 0, -half, -half, 0, -half, 0, -1, 0, r, g, b, a);
    }

    private static void quad(VertexConsumer c, Matrix4f m, Matrix3f n,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float nx, float ny, float nz, float r, float g, float b, float a) {
        vertex(c, m, n, x0, y0, z0, 0.0F, 1.0F, nx, ny, nz, r, g, b, a);
        vertex(c, m, n, x1, y1, z1, 1.0F, 1.0F, nx, ny, nz, r, g, b, a);
        vertex(c, m, n, x2, y2, z2, 1.0F, 0.0F, nx, ny, nz, r, g, b, a);
        vertex(c, m, n, x3, y3, z3, 0.0F, 0.0F, nx, ny, nz, r, g, b, a);
    }

    private static void vertex(VertexConsumer c, Matrix4f m, Matrix3f n, float x, float y, float z,
                               float u, float v, float nx, float ny, float nz,
                               float r, float g, float b, float a) {
        c.m_252986_(m, x, y, z).m_85950_(r, g, b, a).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_)
                .m_85969_(FULL_BRIGHT).m_252939_(n, nx, ny, nz).m_5752_();
    }
}
