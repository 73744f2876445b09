package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.util.SwordAuraStyle;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws a sword aura as a glowing crescent across its line of flight: a bright core band inside a
 * band of its element's colour, bowed forward at the middle, with an optional fainter trail.
 */
public class SwordAuraRenderer extends EntityRenderer<SwordAuraEntity> {
    private static final int SEGMENTS = 12;

    public SwordAuraRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0.0F;
    }

    @Override
    public void m_7392_(SwordAuraEntity entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        Vec3 direction = entity.m_20184_();
        if (direction.m_82556_() < 1.0E-8) direction = Vec3.m_82498_(0.0F, entity.m_146908_());
        drawAura(direction, 0.0F, SwordAuraStyle.forSpell(Spell.SWORD_AURA, entity.element(), false), true, pose, buffers);
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(SwordAuraEntity entity) {
        return TextureAtlas.f_118259_;
    }

    /**
     * Draws one crescent at the pose's origin, facing along {@code direction}, turned by
     * {@code rollRadians} about it; with {@code trail}, two fainter copies follow behind.
     */
    public static void drawAura(Vec3 direction, float rollRadians, SwordAuraStyle style, boolean trail,
                                PoseStack pose, MultiBufferSource buffers) {
        if (direction == null || direction.m_82556_() < 1.0E-8) return;
        Vec3 dir = direction.m_82541_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        pose.m_85836_();
        pose.m_252781_(new Quaternionf().rotationTo(new Vector3f(0.0F, 0.0F, -1.0F),
                new Vector3f((float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_)));
        pose.m_252781_(Axis.f_252403_.m_252961_(rollRadians));
        Matrix4f m = pose.m_85850_().m_252922_();
        crescent(consumer, m, style, 0.0F, 1.0F);
        if (trail) {
            crescent(consumer, m, style, style.width() * 1.5F, 0.45F);
            crescent(consumer, m, style, style.width() * 3.0F, 0.2F);
        }
        pose.m_85849_();
    }

    /** One crescent, pushed back by {@code back} blocks and drawn at {@code alpha}. */
    private static void crescent(VertexConsumer c, Matrix4f m, SwordAuraStyle style, float back, float alpha) {
        float half = style.length() * 0.5F;
        float bow = style.width() * 1.2F;
        for (int i = 0; i < SEGMENTS; i++) {
            float t0 = (float) i / SEGMENTS * 2.0F - 1.0F;
            float t1 = (float) (i + 1) / SEGMENTS * 2.0F - 1.0F;
            // Thickness tapers to nothing at the tips; the middle is bowed forward (-z).
            float w0 = style.width() * (1.0F - t0 * t0);
            float w1 = style.width() * (1.0F - t1 * t1);
            float z0 = back - bow * (1.0F - t0 * t0);
            float z1 = back - bow * (1.0F - t1 * t1);
            float x0 = t0 * half;
            float x1 = t1 * half;
            // outer band in the element colour
            quad(c, m, x0, -w0, z0, x1, -w1, z1, x1, w1, z1, x0, w0, z0, style.r(), style.g(), style.b(), alpha * 0.7F);
            // white-hot core at a third of the thickness
            quad(c, m, x0, -w0 / 3, z0, x1, -w1 / 3, z1, x1, w1 / 3, z1, x0, w0 / 3, z0,
                    Mth.m_14179_(0.6F, style.r(), 1.0F), Mth.m_14179_(0.6F, style.g(), 1.0F),
                    Mth.m_14179_(0.6F, style.b(), 1.0F), alpha);
        }
    }

    private static void quad(VertexConsumer c, Matrix4f m,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float r, float g, float b, float a) {
        c.m_252986_(m, x0, y0, z0).m_85950_(r, g, b, a).m_5752_();
        c.m_252986_(m, x1, y1, z1).m_85950_(r, g, b, a).m_5752_();
        c.m_252986_(m, x2, y2, z2).m_85950_(r, g, b, a).m_5752_();
        c.m_252986_(m, x3, y3, z3).m_85950_(r, g, b, a).m_5752_();
    }
}
