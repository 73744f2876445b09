package com.teldavo.cultivation.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The withered hand of the Wither Touch grip, built from flat-shaded boxes in world space (the
 * caller has already moved the pose to camera-relative world coordinates): a bony arm from the
 * caster's hand to the claw, and a four-fingered claw that closes around the target.
 */
public final class WitherTouchHandModel {
    private static final RenderType TYPE = RenderType.m_110502_();
    /** Ash grey with a faint green, the withered skin. */
    private static final float RED = 0.36F;
    private static final float GREEN = 0.40F;
    private static final float BLUE = 0.33F;
    private static final int ARM_SEGMENTS = 8;
    private static final float ARM_RADIUS = 0.07F;
    private static final int FINGERS = 4;

    private WitherTouchHandModel() {
    }

    /** The render type both parts are drawn with; the caller ends this batch once per frame. */
    public static RenderType renderType() {
        return TYPE;
    }

    /**
     * The arm from start to end, thinning toward the claw. While sway is above 0 (the arm still
     * reaching) it ripples sideways, the ripple travelling with age.
     */
    public static void renderArmBetween(PoseStack pose, MultiBufferSource buffers, Vec3 start, Vec3 end, float age,
            float alpha, float sway) {
        Vec3 axis = end.m_82546_(start);
        double length = axis.m_82553_();
        if (length < 1.0E-4 || alpha <= 0.0F) {
            return;
        }
        Vec3 dir = axis.m_82490_(1.0 / length);
        Vec3 side = perpendicular(dir);
        VertexConsumer consumer = buffers.m_6299_(TYPE);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Vec3 previous = start;
        for (int i = 1; i <= ARM_SEGMENTS; i++) {
            double t = i / (double) ARM_SEGMENTS;
            // The ripple is zero at both ends, so the arm stays attached to hand and claw.
            double wave = Math.sin(t * Math.PI) * Math.sin(age * 0.6 + t * 6.0) * 0.12 * sway;
            Vec3 point = start.m_82549_(axis.m_82490_(t)).m_82549_(side.m_82490_(wave));
            float radius = ARM_RADIUS * (float) (1.0 - 0.45 * t);
            box(consumer, matrix, previous, point, radius, alpha);
            previous = point;
        }
    }

    /**
     * The claw at pos, facing along dir. The fingers spread wider for a larger target and curl in
     * as grip goes from 0 (open) to 1 (closed).
     */
    public static void renderClaw(PoseStack pose, MultiBufferSource buffers, Vec3 pos, Vec3 dir, float targetWidth,
            float targetHeight, float grip, float age, float alpha) {
        if (alpha <= 0.0F) {
            return;
        }
        VertexConsumer consumer = buffers.m_6299_(TYPE);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Vec3 forward = dir.m_82541_();
        Vec3 side = perpendicular(forward);
        Vec3 up = forward.m_82537_(side).m_82541_();
        // The palm: a short thick box.
        box(consumer, matrix, pos.m_82546_(forward.m_82490_(0.08)), pos.m_82549_(forward.m_82490_(0.06)), 0.09F, alpha);
        double reach = 0.25 + Math.max(targetWidth, targetHeight * 0.5F) * 0.35;
        // A slight tremble, so the claw looks alive.
        double tremble = Math.sin(age * 1.7) * 0.015;
        for (int f = 0; f < FINGERS; f++) {
            double angle = 2.0 * Math.PI * f / FINGERS + Math.PI / FINGERS;
            Vec3 spoke = side.m_82490_(Math.cos(angle)).m_82549_(up.m_82490_(Math.sin(angle)));
            Vec3 base = pos.m_82549_(spoke.m_82490_(0.07));
            // Open: the finger points outward and forward; closed: it bends back toward the axis.
            double spread = reach * (1.0 - 0.75 * grip) + tremble;
            Vec3 knuckle = base.m_82549_(forward.m_82490_(reach * 0.5)).m_82549_(spoke.m_82490_(spread * 0.6));
            Vec3 tip = knuckle.m_82549_(forward.m_82490_(reach * 0.5)).m_82549_(spoke.m_82490_(spread * (0.4 - 1.2 * grip)));
            box(consumer, matrix, base, knuckle, 0.035F, alpha);
            box(consumer, matrix, knuckle, tip, 0.022F, alpha);
        }
    }

    /** Any unit vector at right angles to dir. */
    private static Vec3 perpendicular(Vec3 dir) {
        Vec3 helper = Math.abs(dir.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        return dir.m_82537_(helper).m_82541_();
    }

    /** A square tube of the given half-width from a to b: four side faces. */
    private static void box(VertexConsumer consumer, Matrix4f matrix, Vec3 a, Vec3 b, float radius, float alpha) {
        Vec3 axis = b.m_82546_(a);
        if (axis.m_82556_() < 1.0E-10) {
            return;
        }
        Vec3 dir = axis.m_82541_();
        Vec3 u = perpendicular(dir).m_82490_(radius);
        Vec3 v = dir.m_82537_(u);
        Vec3[] offsets = {u.m_82549_(v), u.m_82546_(v), u.m_82490_(-1).m_82546_(v), u.m_82490_(-1).m_82549_(v)};
        for (int i = 0; i < 4; i++) {
            Vec3 o0 = offsets[i];
            Vec3 o1 = offsets[(i + 1) % 4];
            // Alternate faces are a little darker, so the tube reads as solid.
            float shade = i % 2 == 0 ? 1.0F : 0.8F;
            vertex(consumer, matrix, a.m_82549_(o0), shade, alpha);
            vertex(consumer, matrix, b.m_82549_(o0), shade, alpha);
            vertex(consumer, matrix, b.m_82549_(o1), shade, alpha);
            vertex(consumer, matrix, a.m_82549_(o1), shade, alpha);
        }
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 p, float shade, float alpha) {
        consumer.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_)
                .m_85950_(RED * shade, GREEN * shade, BLUE * shade, alpha);
        consumer.m_5752_();
    }
}
