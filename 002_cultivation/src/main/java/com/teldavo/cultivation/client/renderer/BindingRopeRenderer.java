/*
 * Draws the binding rope entity as one strand with a square cross-section, built from four flat
 * quads per segment, all tinted a fixed color over a plain white texture. m_7392_ chooses a path
 * builder by the entity's phase. renderFlight traces a narrowing helix that trails behind the
 * direction of travel, and renderCoils winds a vertical spiral sized from the bound target. Both
 * builders step a parameter t from 0 to 1 and pass each pair of neighbouring points to strand,
 * which emits the geometry through face and vertex. perpendicular supplies the side axes for the
 * helix frame and for every strand segment.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.BindingRopeEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Renders binding rope as a single square-section strand: a tapering helix in flight, coils once bound. */
public final class BindingRopeRenderer extends EntityRenderer<BindingRopeEntity> {
    /**
     * A white texture means the vertex color alone decides how the strand looks.
     */
    private static final ResourceLocation WHITE = new ResourceLocation("textures/misc/white.png");
    /**
     * Segment count along the flight helix; the loop visits FLIGHT_SEGMENTS + 1 points.
     */
    private static final int FLIGHT_SEGMENTS = 14;
    private static final int COIL_SEGMENTS = 40;
    private static final int COIL_TURNS = 3;
    /**
     * Half-width of the square section: every face is offset this far along two axes perpendicular
     * to the segment.
     */
    private static final float STRAND_RADIUS = 0.055F;
    private static final float FLIGHT_LENGTH = 1.9F;
    private static final float FLIGHT_HELIX_RADIUS = 0.16F;
    /**
     * RGB channels (0 to 255) written to every vertex; alpha comes separately with each call.
     */
    private static final int CORE_R = 242;
    private static final int CORE_G = 208;
    private static final int CORE_B = 74;

    public BindingRopeRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0;
    }

    @Override
    public void m_7392_(@NotNull BindingRopeEntity entity, float yaw, float partialTicks,
                        @NotNull PoseStack pose, @NotNull MultiBufferSource buffers, int packedLight) {
        // A single consumer from the white texture's render type serves every segment of either
        // path.
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_234338_(WHITE));
        // Tick count plus partialTicks gives a time value that advances smoothly between ticks and
        // drives the helix phase and the coil spin.
        float age = entity.f_19797_ + partialTicks;
        pose.m_85836_();
        // Any phase other than BOUND is drawn as the flying helix.
        if (entity.phase() == BindingRopeEntity.Phase.BOUND) {
            renderCoils(entity, consumer, pose, age, packedLight);
        } else {
            renderFlight(entity, consumer, pose, age, packedLight);
        }
        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTicks, pose, buffers, packedLight);
    }

    private void renderFlight(BindingRopeEntity entity, VertexConsumer consumer, PoseStack pose, float age, int packedLight) {
        Vec3 velocity = entity.m_20184_();
        // The helix follows the velocity direction; when the velocity measure is at or below
        // 1.0E-6 it falls back to +Z, so a stalled rope still has a frame.
        Vec3 forward = velocity.m_82556_() > 1.0E-6D ? velocity.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
        Vec3 right = perpendicular(forward);
        Vec3 up = forward.m_82537_(right).m_82541_();
        // visualSeed, scaled by 0.0001, shifts the phase per entity on top of the time term.
        float seed = age * 0.55F + entity.visualSeed() * 0.0001F;
        Vec3 previous = null;
        for (int i = 0; i <= FLIGHT_SEGMENTS; i++) {
            float t = i / (float) FLIGHT_SEGMENTS;
            // Across the full length the phase advances by 1.6 times the Mth constant.
            float spiral = seed + t * Mth.f_14332_ * 1.6F;
            // The radius narrows from 0.16 at the head (t = 0) to 0.16 × 0.45 = 0.072 at the tail
            // (t = 1).
            float radius = FLIGHT_HELIX_RADIUS * (1.0F - t * 0.55F);
            // Points run backwards along forward, reaching FLIGHT_LENGTH behind the origin at t =
            // 1, with the circular offset placed in the right/up plane.
            Vec3 point = forward.m_82490_(-FLIGHT_LENGTH * t)
                    .m_82549_(right.m_82490_(Mth.m_14089_(spiral) * radius))
                    .m_82549_(up.m_82490_(Mth.m_14031_(spiral) * radius));
            // The first point only seeds previous; each later point closes one segment.
            if (previous != null) {
                // Alpha fades toward the tail as 235 - t × 120. For example, the first segment (t
                // = 1/14) gets about 226 and the last (t = 1) gets 115.
                strand(consumer, pose, previous, point, packedLight, (int) (235 - t * 120));
            }
            previous = point;
        }
    }

    private void renderCoils(BindingRopeEntity entity, VertexConsumer consumer, PoseStack pose,
                             float age, int packedLight) {
        // Looks up the bound entity by id; if it isn't found, fixed sizes of 0.45 wide and 1.1
        // tall are used instead.
        Entity target = entity.m_9236_().m_6815_(entity.boundTargetId());
        // Target width is scaled by 0.62 and kept between 0.3 and 1.1; for example, a 0.6-wide
        // target gives 0.372.
        float width = target == null ? 0.45F : Mth.m_14036_(target.m_20205_() * 0.62F, 0.3F, 1.1F);
        float height = target == null ? 1.1F : Mth.m_14036_(target.m_20206_() * 0.62F, 0.55F, 2.2F);
        // tightenT stays at 1 while 20 or more ticks remain, then falls linearly to 0 as
        // remainingTicks reaches 0.
        float tightenT = Mth.m_14036_(entity.remainingTicks() / 20.0F, 0.0F, 1.0F);
        // The radius widens as tightenT drops: 1.02 × width at tightenT = 1 and 1.18 × width at 0.
        // With width 0.372 that is about 0.379 rising to 0.439.
        float radius = width * (1.02F + 0.16F * (1.0F - tightenT));
        float spin = age * 0.06F + entity.visualSeed() * 0.0001F;
        Vec3 previous = null;
        for (int i = 0; i <= COIL_SEGMENTS; i++) {
            float t = i / (float) COIL_SEGMENTS;
            // Over the full coil the angle covers COIL_TURNS times the Mth constant, plus a slow
            // spin driven by time.
            float angle = spin + t * Mth.f_14332_ * COIL_TURNS;
            // Coils are centered vertically on the entity origin and run from -height/2 to
            // +height/2.
            float y = (t - 0.5F) * height;
            Vec3 point = new Vec3(Mth.m_14089_(angle) * radius, y, Mth.m_14031_(angle) * radius);
            if (previous != null) strand(consumer, pose, previous, point, packedLight, 232);
            previous = point;
        }
    }

    /**
     * Builds a square tube between two points. right and up are scaled to STRAND_RADIUS, and the
     * four faces take the pairs (right, up), (up, -right), (-right, -up) and (-up, right), each a
     * quarter turn from the last.
     */
    private static void strand(VertexConsumer consumer, PoseStack pose, Vec3 from, Vec3 to,
                               int packedLight, int alpha) {
        Vec3 direction = to.m_82546_(from);
        // Segments of near-zero length are skipped, so two coincident points draw nothing and no
        // direction is derived from them.
        if (direction.m_82556_() < 1.0E-9D) return;
        Vec3 forward = direction.m_82541_();
        Vec3 right = perpendicular(forward).m_82490_(STRAND_RADIUS);
        Vec3 up = forward.m_82537_(right.m_82541_()).m_82541_().m_82490_(STRAND_RADIUS);
        // Both matrices are read once from the current pose entry and shared by all sixteen
        // vertices.
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        int a = Mth.m_14045_(alpha, 0, 255);
        face(consumer, m, n, from, to, right, up, a, packedLight);
        face(consumer, m, n, from, to, up, right.m_82490_(-1.0D), a, packedLight);
        face(consumer, m, n, from, to, right.m_82490_(-1.0D), up.m_82490_(-1.0D), a, packedLight);
        face(consumer, m, n, from, to, up.m_82490_(-1.0D), right, a, packedLight);
    }

    /**
     * Emits one quad through from+a, from+b, to+b and to+a, with UV corners (0,0), (0,1), (1,1),
     * (1,0), so the texture spans the segment exactly once.
     */
    private static void face(VertexConsumer consumer, Matrix4f m, Matrix3f n, Vec3 from, Vec3 to,
                             Vec3 a, Vec3 b, int alpha, int packedLight) {
        vertex(consumer, m, n, from.m_82549_(a), 0, 0, alpha, packedLight);
        vertex(consumer, m, n, from.m_82549_(b), 0, 1, alpha, packedLight);
        vertex(consumer, m, n, to.m_82549_(b), 1, 1, alpha, packedLight);
        vertex(consumer, m, n, to.m_82549_(a), 1, 0, alpha, packedLight);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f m, Matrix3f n, Vec3 position,
                               float u, float v, int alpha, int packedLight) {
        // Every vertex gets the fixed color channels, packed light 0xF000F0, the default overlay
        // and the normal (0, 1, 0), whichever face it belongs to.
        consumer.m_252986_(m, (float) position.f_82479_, (float) position.f_82480_, (float)
                position.f_82481_)
                .m_6122_(CORE_R, CORE_G, CORE_B, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(0xF000F0)
                .m_252939_(n, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    /**
     * Combines value with a reference axis. That axis is Y, or X when the absolute y component
     * exceeds 0.92, so a near-vertical input never meets a near-parallel axis. If the result's
     * measure is still below 1.0E-9, unit X is returned.
     */
    private static Vec3 perpendicular(Vec3 value) {
        Vec3 axis = Math.abs(value.f_82480_) > 0.92D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D,
                1.0D, 0.0D);
        Vec3 result = value.m_82537_(axis);
        return result.m_82556_() < 1.0E-9D ? new Vec3(1.0D, 0.0D, 0.0D) : result.m_82541_();
    }

    @Override
    @NotNull
    public ResourceLocation m_5478_(@NotNull BindingRopeEntity entity) {
        return WHITE;
    }
}
