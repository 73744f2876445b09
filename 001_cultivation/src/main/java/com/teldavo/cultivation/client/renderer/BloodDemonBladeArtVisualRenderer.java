/*
 * Draws the client-side visual for the blood demon blade art as textured quads: a series of
 * scheduled slashes, each a swinging two-ribbon blade plus a ground sector with an outer wall.
 * render walks the slashes and picks those whose local age falls in a short window; renderSlash
 * turns that age into swing angle, heights, frame and fade; the emit helpers build geometry and
 * hand every quad to atlasQuadDoubleSided, which writes it twice with opposite winding. Every quad
 * first passes View.quadCrosshairSafe, which hides the local caster's own quads that would sit
 * over the crosshair in first person.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.BloodDemonBladeArtEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class BloodDemonBladeArtVisualRenderer {
    public static final ResourceLocation ATLAS = ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", "textures/entity/spell/blood_demon_blade_art_atlas.png");
    public static final RenderType MATERIAL_TYPE = RenderType.m_234338_(ATLAS);
    public static final int MAX_ACTIVE_VISUALS = 24;
    public static final double NEAR_LOD_DISTANCE_SQR = 32.0 * 32.0;
    public static final double MID_LOD_DISTANCE_SQR = 64.0 * 64.0;
    public static final double MAX_RENDER_DISTANCE_SQR = 96.0 * 96.0;

    /**
     * The atlas is split into this many equal columns, one per animation frame, each taking 1/8 of
     * the u range.
     */
    private static final int ATLAS_FRAMES = 8;
    /**
     * A slash starts drawing one tick before its scheduled age and stops VISIBLE_AFTER_TICKS after
     * it, so each slash lives over a window of 8 ticks.
     */
    private static final float VISIBLE_BEFORE_TICKS = 1.0F;

    private static final float VISIBLE_AFTER_TICKS = 7.0F;
    private static final float HALF_SECTOR_RADIANS = 1.0471976F;
    private static final int FULL_BRIGHT = 15728880;
    private static final double FIRST_PERSON_GATE_DISTANCE = 10.5;
    /**
     * Offset added to the look vector along right and up to build four extra test rays around the
     * crosshair.
     */
    private static final double FIRST_PERSON_RAY_SPREAD = 0.018;

    private BloodDemonBladeArtVisualRenderer() {}

    /**
     * lod selects wake detail: 0 and 1 are named levels, and any other value takes the coarsest. A
     * null consumer, facts or view draws nothing.
     */
    public static void render(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Facts facts, View view, int lod) {
        if (consumer == null || facts == null || view == null) return;

        // Slash indices above 3 cannot occur here, so the switch defaults below stand for slash 3.
        int count = Mth.m_14045_(facts.slashCount(), 3, 4);
        for (int slash = 0; slash < count; slash++) {
            // localAge is negative before a slash's scheduled start and counts up after it.
            float localAge = facts.activeAge() - BloodDemonBladeArtEntity.scheduledSlashAge(slash);
            // Slashes outside the window -1 to 7 are skipped, so slashes scheduled far apart never
            // draw together.
            if (localAge < -VISIBLE_BEFORE_TICKS || localAge > VISIBLE_AFTER_TICKS) continue;
            renderSlash(consumer, matrix, normal, facts, view, lod, slash, localAge);
        }
    }

    /**
     * Computes one slash's pose from localAge and draws its blade and its ground wake, both
     * sharing the same frame, mirror flag and opacity.
     */
    private static void renderSlash(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Facts facts, View view, int lod, int slashIndex, float localAge) {
        // The swing runs entirely from localAge -1 to 0 and is eased by smooth; after that the
        // blade holds its end pose while it fades.
        float impactProgress = smooth(Mth.m_14036_(localAge + VISIBLE_BEFORE_TICKS, 0.0F, 1.0F));
        // Odd slashes swing the opposite way, so slashes alternate left-to-right and
        // right-to-left.
        boolean reverse = (slashIndex & 1) != 0;
        float angularProgress = reverse ? 1.0F - impactProgress : impactProgress;
        float yawBias = switch (slashIndex) {
            case 0 -> -0.16F;
            case 1 -> 0.20F;
            case 2 -> 0.0F;
            default -> -0.08F;
        };
        // Slash 2 uses a much narrower sweep than the others.
        float sweep = slashIndex == 2 ? 0.25132743F : HALF_SECTOR_RADIANS;
        float angle = yawBias + Mth.m_14179_(angularProgress, -sweep, sweep);
        Vec3 slashDirection = rotateHorizontal(facts.direction(), angle);
        Vec3 side = new Vec3(-slashDirection.f_82481_, 0.0, slashDirection.f_82479_);

        // The frame advances with localAge + 1, so a slash steps through the atlas columns while
        // visible, bounded by ATLAS_FRAMES - 1.
        int frame = Mth.m_14045_(Mth.m_14143_(localAge + VISIBLE_BEFORE_TICKS), 0, ATLAS_FRAMES - 1);
        // Mirroring comes from bit 3 of the hashed seed; the multiply by the constant may wrap in
        // int arithmetic, which only changes the hash input, and gives each slash of one seed its
        // own flag.
        boolean mirror = ((mix32(facts.seed() + slashIndex * 0x632be5ab) >>> 3) & 1) != 0;
        float fadeIn = smooth(Mth.m_14036_(localAge + VISIBLE_BEFORE_TICKS, 0.0F, 1.0F));
        // fadeOut holds at 1 until localAge 4.5 and reaches 0 at 7; at localAge 5.75 the input is
        // 0.5, smooth gives 0.5, so fadeOut is 0.5.
        float fadeOut = 1.0F - smooth(Mth.m_14036_((localAge - (VISIBLE_AFTER_TICKS - 2.5F)) / 2.5F, 0.0F, 1.0F));
        float visibility = fadeIn * fadeOut;
        // Nearly invisible slashes emit no quads at all.
        if (visibility <= 0.005F) return;

        float powerScale = slashIndex == 2 ? 1.24F : slashIndex == 3 ? 1.14F : 1.0F;
        float bladeLength = 9.65F * powerScale;
        float bladeHeight = 1.48F * powerScale;
        // Slashes 2 and 3 are drawn more opaque; for example, visibility 0.5 gives 110 for slashes
        // 0 and 1 and 122 for slashes 2 and 3.
        int opacity = Math.round(visibility * (slashIndex >= 2 ? 244.0F : 220.0F));
        // Hilt and tip heights move with the swing; for slash 2 the tip goes from 2.65 down to
        // -0.45 and the hilt from 1.45 to -0.27 as impactProgress goes from 0 to 1.
        float hiltLift = switch (slashIndex) {
            case 0 -> -0.72F + impactProgress * 0.42F;
            case 1 -> 0.58F - impactProgress * 0.86F;
            case 2 -> 1.45F - impactProgress * 1.72F;
            default -> -0.15F + impactProgress * 0.82F;
        };
        float tipLift = switch (slashIndex) {
            case 0 -> -0.42F + impactProgress * 1.30F;
            case 1 -> 1.18F - impactProgress * 1.74F;
            case 2 -> 2.65F - impactProgress * 3.10F;
            default -> -0.76F + impactProgress * 1.86F;
        };
        // The hilt is set a short fixed distance out from the anchor, while the tip distance grows
        // with powerScale, giving blade lengths of 9.65, 11.966 or 11.001.
        Vec3 hilt = facts.anchor()
                .m_82549_(slashDirection.m_82490_(0.48))
                .m_82520_(0.0, hiltLift, 0.0);
        Vec3 tip = facts.anchor()
                .m_82549_(slashDirection.m_82490_(bladeLength))
                .m_82520_(0.0, tipLift + 0.16 * powerScale, 0.0);

        emitBladeBody(consumer, matrix, normal, hilt, tip, side, bladeHeight, frame, mirror, opacity, facts.ownerEntityId(), view);
        // The wake is drawn for every slash that passed the visibility check, but it can still
        // return early on its own impact falloff.
        emitSectorWake(consumer, matrix, normal, facts, view, lod, slashIndex, localAge, frame, mirror, opacity);
    }

    /**
     * Builds two ribbons between hilt and tip, each cut into four segments: an upright one running
     * from below the edge to above it, and a flat one that is wider at the hilt (0.30 each side)
     * than at the tip (0.10).
     */
    private static void emitBladeBody(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 hilt, Vec3 tip, Vec3 side, float height, int frame, boolean mirror, int opacity, int ownerEntityId, View view) {
        Vec3 verticalA = hilt.m_82520_(0.0, -height * 0.34, 0.0);
        Vec3 verticalB = tip.m_82520_(0.0, -height * 0.18, 0.0);
        Vec3 verticalC = tip.m_82520_(0.0, height * 0.72, 0.0);
        Vec3 verticalD = hilt.m_82520_(0.0, height * 0.54, 0.0);
        Vec3 hiltCenter = hilt.m_82520_(0.0, height * 0.08, 0.0);
        Vec3 tipCenter = tip.m_82520_(0.0, height * 0.18, 0.0);
        // The flat ribbon is centred slightly above the hilt and tip and spreads along side, the
        // horizontal perpendicular of the slash direction.
        Vec3 topA = hiltCenter.m_82546_(side.m_82490_(0.30));
        Vec3 topB = tipCenter.m_82546_(side.m_82490_(0.10));
        Vec3 topC = tipCenter.m_82549_(side.m_82490_(0.10));
        Vec3 topD = hiltCenter.m_82549_(side.m_82490_(0.30));

        // Each segment maps t0..t1 to the matching slice of the frame, so the four segments
        // together show one full frame along the blade.
        for (int segment = 0; segment < 4; segment++) {
            float t0 = segment / 4.0F;
            float t1 = (segment + 1) / 4.0F;
            Vec3 low0 = lerp(verticalA, verticalB, t0);
            Vec3 low1 = lerp(verticalA, verticalB, t1);
            Vec3 high1 = lerp(verticalD, verticalC, t1);
            Vec3 high0 = lerp(verticalD, verticalC, t0);
            // Segments are tested one by one, so only the pieces over the crosshair are dropped,
            // not the whole blade.
            if (view.quadCrosshairSafe(low0, low1, high1, high0, ownerEntityId)) {
                atlasQuadDoubleSided(consumer, matrix, normal, low0, low1, high1, high0, 0xFFAAAA, opacity, frame, mirror, t0, t1);
            }

            Vec3 left0 = lerp(topA, topB, t0);
            Vec3 left1 = lerp(topA, topB, t1);
            Vec3 right1 = lerp(topD, topC, t1);
            Vec3 right0 = lerp(topD, topC, t0);
            if (view.quadCrosshairSafe(left0, left1, right1, right0, ownerEntityId)) {
                // The flat ribbon uses the opposite mirror flag and 82% of the opacity, so it does
                // not exactly repeat the upright ribbon's image.
                atlasQuadDoubleSided(consumer, matrix, normal, left0, left1, right1, right0, 0xFF858D, Math.round(opacity * 0.82F), frame, !mirror, t0, t1);
            }
        }
    }

    /**
     * Draws a ring sector of floor quads between the inner radius and 12 blocks, plus a wall
     * standing on its outer edge; the sector follows facts.direction, not the swinging slash
     * direction, so every slash's wake covers the same arc.
     */
    private static void emitSectorWake(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Facts facts, View view, int lod, int slashIndex, float localAge, int frame, boolean mirror, int opacity) {
        // impact peaks at localAge 0.35 and falls off over 4 ticks either side; at localAge 2.35
        // the input is 0.5, so impact is 0.5.
        float impact = 1.0F - smooth(Mth.m_14036_(Math.abs(localAge - 0.35F) / 4.0F, 0.0F, 1.0F));
        if (impact <= 0.005F) return;

        // Higher lod values mean fewer arc segments: 12, 8, then 6.
        int segments = lod == 0 ? 12 : lod == 1 ? 8 : 6;
        float innerRadius = slashIndex >= 2 ? 4.25F : 4.75F;
        float outerRadius = 12.0F;
        // Odd slashes raise the floor by 0.035 so that two overlapping slash floors do not lie at
        // the same height.
        double floorY = facts.anchor().f_82480_ - 0.72 + (slashIndex & 1) * 0.035;
        int floorOpacity = Math.round(opacity * impact * 0.48F);
        int wallOpacity = Math.round(opacity * impact * 0.32F);

        for (int segment = 0; segment < segments; segment++) {
            float t0 = (float) segment / segments;
            float t1 = (float) (segment + 1) / segments;
            // The arc always spans ±HALF_SECTOR_RADIANS, whatever the slash's own sweep is.
            float a0 = Mth.m_14179_(t0, -HALF_SECTOR_RADIANS, HALF_SECTOR_RADIANS);
            float a1 = Mth.m_14179_(t1, -HALF_SECTOR_RADIANS, HALF_SECTOR_RADIANS);
            Vec3 d0 = rotateHorizontal(facts.direction(), a0);
            Vec3 d1 = rotateHorizontal(facts.direction(), a1);
            Vec3 inner0 = new Vec3(facts.anchor().f_82479_ + d0.f_82479_ * innerRadius, floorY, facts.anchor().f_82481_ + d0.f_82481_ * innerRadius);
            Vec3 inner1 = new Vec3(facts.anchor().f_82479_ + d1.f_82479_ * innerRadius, floorY, facts.anchor().f_82481_ + d1.f_82481_ * innerRadius);
            Vec3 outer1 = new Vec3(facts.anchor().f_82479_ + d1.f_82479_ * outerRadius, floorY + 0.10, facts.anchor().f_82481_ + d1.f_82481_ * outerRadius);
            Vec3 outer0 = new Vec3(facts.anchor().f_82479_ + d0.f_82479_ * outerRadius, floorY + 0.10, facts.anchor().f_82481_ + d0.f_82481_ * outerRadius);
            // Zero opacity after rounding skips the quad and also skips the crosshair ray tests.
            if (floorOpacity > 0 && view.quadCrosshairSafe(inner0, inner1, outer1, outer0, facts.ownerEntityId())) {
                atlasQuadDoubleSided(consumer, matrix, normal, inner0, inner1, outer1, outer0, slashIndex >= 2 ? 0xFF9EA4 : 0xFF7D84, floorOpacity, frame, mirror, t0, t1);
            }

            // The wall height grows with impact, from 1.30 to 1.55 blocks above the outer edge.
            Vec3 wallTop1 = outer1.m_82520_(0.0, 1.30 + 0.25 * impact, 0.0);
            Vec3 wallTop0 = outer0.m_82520_(0.0, 1.30 + 0.25 * impact, 0.0);
            if (wallOpacity > 0 && view.quadCrosshairSafe(outer0, outer1, wallTop1, wallTop0, facts.ownerEntityId())) {
                atlasQuadDoubleSided(consumer, matrix, normal, outer0, outer1, wallTop1, wallTop0, 0xFF727A, wallOpacity, frame, !mirror, t0, t1);
            }
        }
    }

    /**
     * Emits the quad twice, front and back, so it shows from both sides; the slice range selects a
     * sub-span of the chosen frame column.
     */
    private static void atlasQuadDoubleSided(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int opacity, int frame, boolean mirror, float sliceStart, float sliceEnd) {
        float frameStart = frame / (float) ATLAS_FRAMES;
        float frameWidth = 1.0F / ATLAS_FRAMES;
        float localStart = Mth.m_14036_(sliceStart, 0.0F, 1.0F);
        float localEnd = Mth.m_14036_(sliceEnd, localStart, 1.0F);
        // Mirroring flips u within the frame only; for frame 3 and slice 0.25 to 0.5, u runs
        // 0.40625 to 0.4375, or 0.46875 to 0.4375 when mirrored.
        float u0 = frameStart + frameWidth * (mirror ? 1.0F - localStart : localStart);
        float u1 = frameStart + frameWidth * (mirror ? 1.0F - localEnd : localEnd);
        texturedQuad(consumer, matrix, normal, a, b, c, d, color, opacity, u0, 1.0F, u1, 0.0F);
        // The reversed corner order flips the computed face normal, and v is swapped so each
        // corner keeps the same texture coordinate as in the front copy.
        texturedQuad(consumer, matrix, normal, d, c, b, a, color, opacity, u0, 0.0F, u1, 1.0F);
    }

    /**
     * Corners are written in a, b, c, d order with a and d on u0 and b and c on u1, so callers
     * pass the low or inner edge first.
     */
    private static void texturedQuad(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int opacity, float u0, float v0, float u1, float v1) {
        Vec3 faceNormal = b.m_82546_(a).m_82537_(c.m_82546_(a));
        // A collapsed quad would give a zero-length normal, so it falls back to straight up.
        faceNormal = faceNormal.m_82556_() < 1.0e-8 ? new Vec3(0.0, 1.0, 0.0) : faceNormal.m_82541_();
        vertex(consumer, matrix, normal, a, color, opacity, faceNormal, u0, v0);
        vertex(consumer, matrix, normal, b, color, opacity, faceNormal, u1, v0);
        vertex(consumer, matrix, normal, c, color, opacity, faceNormal, u1, v1);
        vertex(consumer, matrix, normal, d, color, opacity, faceNormal, u0, v1);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 point, int color, int opacity, Vec3 faceNormal, float u, float v) {
        // The colour is packed as 0xRRGGBB; 0xFFAAAA gives red 255, green 170 and blue 170, and
        // opacity is kept within 0 to 255 before being used as alpha.
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, Mth.m_14045_(opacity, 0, 255))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(FULL_BRIGHT)
                .m_252939_(normal, (float) faceNormal.f_82479_, (float) faceNormal.f_82480_, (float) faceNormal.f_82481_)
                .m_5752_();
    }

    /**
     * A null or near-zero direction is replaced by +z, so callers always get a usable horizontal
     * direction.
     */
    private static Vec3 rotateHorizontal(Vec3 direction, float angle) {
        Vec3 safe = direction == null || direction.m_82556_() < 1.0e-8 ? new Vec3(0.0, 0.0, 1.0) : direction.m_82541_();
        double cosine = Mth.m_14089_(angle);
        double sine = Mth.m_14031_(angle);
        // Only the x and z parts are used, so the result has y 0 even when the input direction is
        // tilted.
        return new Vec3(safe.f_82479_ * cosine - safe.f_82481_ * sine, 0.0, safe.f_82479_ * sine + safe.f_82481_ * cosine).m_82541_();
    }

    /**
     * progress 0 gives start and 1 gives end; callers only pass values in that range.
     */
    private static Vec3 lerp(Vec3 start, Vec3 end, float progress) {
        return start.m_82549_(end.m_82546_(start).m_82490_(progress));
    }

    /**
     * Eases 0 to 1 with zero slope at both ends; smooth(0.5) is 0.5 and smooth(0.25) is 0.15625.
     */
    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    // Integer hash used to derive per-slash variation from the seed.
    private static int mix32(int value) {
        // The multiplies wrap in int arithmetic, which is intended here because the result is only
        // used for its bits.
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7feb352d;
        mixed ^= mixed >>> 15;
        mixed *= 0x846ca68b;
        return mixed ^ (mixed >>> 16);
    }

    /**
     * activeAge is the time the slashes are measured against, seed drives per-slash mirroring, and
     * ownerEntityId is compared with the local player for crosshair hiding.
     */
    public record Facts(int entityId, int ownerEntityId, Vec3 anchor, Vec3 direction, float activeAge, int seed, int slashCount) {}

    /**
     * look, right and up are the camera basis used to build the test rays from cameraPosition.
     */
    public record View(Vec3 cameraPosition, Vec3 look, Vec3 right, Vec3 up, boolean firstPerson, int localPlayerId) {
        // In first person, the caster's own quads are skipped if they would cover the crosshair.
        public boolean quadCrosshairSafe(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int ownerEntityId) {
            // Third person, or a visual cast by someone else, always draws.
            if (!firstPerson || ownerEntityId != localPlayerId) return true;
            // Five rays are tested, the look direction and four slightly tilted copies, so a quad
            // is hidden if it covers a small area around the crosshair.
            Vec3[] rays = {
                    look,
                    look.m_82549_(right.m_82490_(FIRST_PERSON_RAY_SPREAD)).m_82541_(),
                    look.m_82546_(right.m_82490_(FIRST_PERSON_RAY_SPREAD)).m_82541_(),
                    look.m_82549_(up.m_82490_(FIRST_PERSON_RAY_SPREAD)).m_82541_(),
                    look.m_82546_(up.m_82490_(FIRST_PERSON_RAY_SPREAD)).m_82541_()
            };
            for (Vec3 ray : rays) {
                // The quad is split along its a to c diagonal into two triangles, and a hit on any
                // ray with either triangle hides it.
                if (rayIntersectsTriangle(ray, a, b, c) || rayIntersectsTriangle(ray, a, c, d)) return false;
            }
            return true;
        }

        /**
         * Intersects a ray from cameraPosition with triangle abc using barycentric coordinates u
         * and v and a distance along the ray.
         */
        private boolean rayIntersectsTriangle(Vec3 ray, Vec3 a, Vec3 b, Vec3 c) {
            Vec3 edge1 = b.m_82546_(a);
            Vec3 edge2 = c.m_82546_(a);
            Vec3 cross = ray.m_82537_(edge2);
            double determinant = edge1.m_82526_(cross);
            // A near-zero determinant means the ray runs parallel to the triangle's plane, which
            // is counted as a miss.
            if (Math.abs(determinant) < 1.0e-9) return false;
            double inverse = 1.0 / determinant;
            Vec3 originOffset = cameraPosition.m_82546_(a);
            double u = inverse * originOffset.m_82526_(cross);
            // The small tolerances let hits exactly on an edge count, so a ray through the shared
            // diagonal still hits one of the two triangles.
            if (u < -1.0e-7 || u > 1.0 + 1.0e-7) return false;
            Vec3 q = originOffset.m_82537_(edge1);
            double v = inverse * ray.m_82526_(q);
            if (v < -1.0e-7 || u + v > 1.0 + 1.0e-7) return false;
            double distance = inverse * edge2.m_82526_(q);
            // Only hits in front of the camera and within 10.5 blocks count, so distant parts of
            // the effect are never hidden.
            return distance >= 0.0 && distance <= FIRST_PERSON_GATE_DISTANCE;
        }
    }
}
