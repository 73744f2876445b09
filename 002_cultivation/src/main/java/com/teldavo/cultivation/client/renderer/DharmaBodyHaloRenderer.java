/*
 * Draws a glowing halo and the effects around it, from a pose frame, a tick age and an integer
 * seed, as quads written to the given VertexConsumer through DharmaBodyRenderPrimitives. Each
 * entry method scales an intensity from the frame by presentationAlphaMultiplier and returns early
 * at or below 0.003. Every per-element variation comes from mixing the seed with fixed constants
 * and element indices, so a given seed always yields the same layout, while motion comes from age.
 * The flux volume, rays, head ripples and starfield are drawn inside the head-anchored transform
 * opened by beginHaloTransform and then restore the pose; the ribbons, meteor beams and body
 * ripples draw in the caller's pose space. Lower lod values draw more elements and segments, and
 * lod 2 or above drops ribbons and meteor beams.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.teldavo.cultivation.client.DharmaBodyAnimationTimeline;

import net.minecraft.util.Mth;

/**
 * Holds static render routines only; the package-private constants are the per-LOD counts, tick
 * ranges and extents that those routines choose between.
 */
final class DharmaBodyHaloRenderer {
    /**
     * Used only as the lod-0 layer count in renderFluxVolume; lod 1 and lod 2 use the literals 7
     * and 5 there.
     */
    static final int HALO_FLUX_LAYER_COUNT = 9;
    static final int HALO_CROSS_VOLUME_LAYER_COUNT = 4;
    /**
     * Read by index up to HALO_CROSS_VOLUME_LAYER_COUNT, so the array must hold at least that many
     * entries; tilts above 0.5 in size get the dimmer 0.032 alpha and a slightly larger radius.
     */
    private static final float[] HALO_CROSS_VOLUME_TILTS = {-0.58f, -0.30f, 0.30f, 0.58f};
    /**
     * The flux texture is split into this many equal u-slices: frame n spans u from n/8 to
     * (n+1)/8, so frame 3 covers 0.375 to 0.5.
     */
    static final int HALO_ATLAS_FRAME_COUNT = 8;
    static final float HALO_RADIUS = 8.45f;
    static final float HALO_BACK_OFFSET = 3.82f;
    /**
     * Base star counts per LOD, which scaledDensityCount then adjusts using the presentation
     * scale.
     */
    static final int HALO_STAR_LOD0_COUNT = 176;
    static final int HALO_STAR_LOD1_COUNT = 88;
    static final int HALO_STAR_LOD2_COUNT = 32;
    /**
     * Read only for lod 0 and lod 1, since ribbons and meteor beams return before this for lod 2
     * and above.
     */
    static final int IMMORTAL_RIBBON_LOD0_COUNT = 12;
    static final int IMMORTAL_RIBBON_LOD1_COUNT = 7;
    static final int METEOR_BEAM_LOD0_COUNT = 8;
    static final int METEOR_BEAM_LOD1_COUNT = 3;
    static final int BODY_RIPPLE_LOD0_COUNT = 2;
    static final int BODY_RIPPLE_LOD1_COUNT = 1;
    static final int BODY_RIPPLE_LOD2_COUNT = 1;
    static final int HEAD_RIPPLE_LOD0_COUNT = 3;
    static final int HEAD_RIPPLE_LOD1_COUNT = 2;
    static final int HEAD_RIPPLE_LOD2_COUNT = 1;
    static final int RIBBON_LOD0_SEGMENTS = 18;
    static final int RIBBON_LOD1_SEGMENTS = 12;
    static final int RIPPLE_LOD0_SEGMENTS = 48;
    static final int RIPPLE_LOD1_SEGMENTS = 32;
    static final int RIPPLE_LOD2_SEGMENTS = 24;
    /**
     * Tick ranges are compared against age, which advances in ticks; each element draws its own
     * value from its hash.
     */
    static final float RIBBON_MIN_CYCLE_TICKS = 120.0f;
    static final float RIBBON_MAX_CYCLE_TICKS = 280.0f;
    static final float METEOR_MIN_LIFETIME_TICKS = 20.0f;
    static final float METEOR_MAX_LIFETIME_TICKS = 60.0f;
    static final float BODY_RIPPLE_MIN_CYCLE_TICKS = 52.0f;
    static final float BODY_RIPPLE_MAX_CYCLE_TICKS = 80.0f;
    /**
     * Heights are built as BODY_FLUX_BOTTOM_Y plus a fraction of BODY_FLUX_VERTICAL_SPAN; a
     * fraction of 0.5 gives -2.70 + 14.05 = 11.35.
     */
    static final float BODY_FLUX_BOTTOM_Y = -2.70f;
    static final float BODY_FLUX_VERTICAL_SPAN = 28.10f;
    static final float BODY_RIPPLE_MIN_RADIUS = 4.496f;
    static final float BODY_RIPPLE_MAX_RADIUS = 44.960003f;
    static final float HEAD_RIPPLE_MIN_RADIUS = 3.372f;
    static final float HEAD_RIPPLE_MAX_RADIUS = 6.4630003f;
    /**
     * Packed RGB values without alpha; each call passes alpha separately as the result of toAlpha.
     */
    private static final int CYAN_WHITE = 0xe8ffff;
    private static final int PALE_AQUA = 0xbdefe8;
    private static final int BRIGHT_CYAN = 0x8eddd3;
    private static final int PALE_GOLD = 0xfff0bf;

    /**
     * Not instantiable; every member is static.
     */
    private DharmaBodyHaloRenderer() {
    }

    static void renderFluxHalo(PoseStack pose, VertexConsumer consumer, DharmaBodyAnimationTimeline.PoseFrame frame,
        float age, int seed, int lod, float presentationAlphaMultiplier) {
        // The same early-out threshold is shared by every entry method, so nothing is pushed on
        // the pose when the halo is effectively invisible.
        float intensity = frame.haloIntensity() * presentationAlphaMultiplier;
        if (intensity <= 0.003f) {
            return;
        }
        beginHaloTransform(pose, frame);
        renderFluxVolume(pose, consumer, intensity, age, seed, lod);
        // Pairs with the m_85836_() call inside beginHaloTransform; dropping it would leave the
        // halo transform applied to whatever the caller draws next.
        pose.m_85849_();
    }

    /**
     * Rays share the halo transform with the flux volume; settleIntensity from the frame lengthens
     * every ray by up to 18 percent.
     */
    static void renderHaloRays(PoseStack pose, VertexConsumer consumer, DharmaBodyAnimationTimeline.PoseFrame frame,
        float age, int seed, int lod, float presentationAlphaMultiplier) {
        float intensity = frame.haloIntensity() * presentationAlphaMultiplier;
        if (intensity <= 0.003f) {
            return;
        }
        beginHaloTransform(pose, frame);
        renderTravellingRays(pose, consumer, intensity, frame.settleIntensity(), age, seed, lod);
        pose.m_85849_();
    }

    /**
     * Ribbons sweep around the body in the caller's pose space, and the camera-local x and z dim
     * the stretch of each ribbon on the camera's side.
     */
    static void renderImmortalRibbons(PoseStack pose, VertexConsumer consumer, DharmaBodyAnimationTimeline.PoseFrame frame,
        float age, int seed, int lod, float cameraLocalX, float cameraLocalZ, float presentationAlphaMultiplier) {
        if (lod >= 2) {
            return;
        }
        float strength = DharmaBodyAnimationTimeline.immortalTrioIntensity(frame) * presentationAlphaMultiplier;
        if (strength <= 0.003f) {
            return;
        }
        // Lod 0 gives 12 ribbons of 18 segments each; lod 1 gives 7 ribbons of 12.
        int count = lod == 0 ? IMMORTAL_RIBBON_LOD0_COUNT : IMMORTAL_RIBBON_LOD1_COUNT;
        int segments = lod == 0 ? RIBBON_LOD0_SEGMENTS : RIBBON_LOD1_SEGMENTS;
        for (int ribbon = 0; ribbon < count; ribbon++) {
            // With 4 early layers, ribbons 0 to 3 fade in together and the rest switch on at
            // rising strength thresholds, e.g. 0.18 to 0.78 across ribbons 4 to 11 at lod 0.
            float activation = layerActivation(strength, ribbon, count, 4);
            if (activation <= 0.002f) {
                continue;
            }
            // Each ribbon attribute below mixes this hash with a different constant, so period,
            // arc, radius, height, width, tilt and alpha vary independently per ribbon yet repeat
            // for the same seed.
            int hash = DharmaBodyRenderPrimitives.mix(seed ^ 0x4a39b70d ^ ribbon * 0x6d2b79f5);
            float period = Mth.m_14179_(DharmaBodyRenderPrimitives.unit(hash), RIBBON_MIN_CYCLE_TICKS, RIBBON_MAX_CYCLE_TICKS);
            // Phase advances one full turn per period from a seeded starting angle, so with a
            // 200-tick period the ribbon's centre angle comes back to its start every 200 ticks.
            float phase = (age / period) * (float) Math.PI * 2.0f
                + DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x51ed270b)) * (float) Math.PI * 2.0f;
            // The low bit of the hash decides whether the arc is laid out clockwise or
            // counter-clockwise around the phase.
            float direction = (hash & 1) == 0 ? 1.0f : -1.0f;
            float arcSpan = (float) Math.PI * 2.0f * Mth.m_14179_(
                DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x9e3779b9)), 0.35f, 0.85f);
            float radius = BODY_FLUX_VERTICAL_SPAN * Mth.m_14179_(
                DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x7feb352d)), 0.18f, 0.55f);
            float verticalSpan = BODY_FLUX_VERTICAL_SPAN * Mth.m_14179_(
                DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x846ca68b)), 0.32f, 0.62f);
            // Lanes stack ribbons at even heights: with 12 ribbons, ribbon 0 lands at 0.13 +
            // 0.0417 × 0.76 ≈ 0.16 of the span and ribbon 11 at about 0.86, each then jittered by
            // up to ±0.04 before the m_14036_ bounds 0.12 and 0.92.
            float lane = (ribbon + 0.5f) / count;
            float centerY = BODY_FLUX_BOTTOM_Y + BODY_FLUX_VERTICAL_SPAN * Mth.m_14036_(
                0.13f + lane * 0.76f + (DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0xa511e9b3)) - 0.5f) * 0.08f,
                0.12f,
                0.92f);
            // centerY is the middle of the ribbon's vertical extent, so the climb in ribbonY
            // starts half a span below it.
            float startY = centerY - verticalSpan * 0.5f;
            float halfWidth = BODY_FLUX_VERTICAL_SPAN * Mth.m_14179_(
                DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x165667b1)), 0.009f, 0.025f);
            float tilt = (DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x27d4eb2f)) - 0.5f) * 0.82f;
            float edgeAlpha = strength * activation * Mth.m_14179_(
                DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0xc2b2ae35)), 0.1f, 0.14f);
            float coreAlpha = strength * activation * Mth.m_14179_(
                DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0xf1357aea)), 0.2f, 0.28f);
            // The side vector for each segment is the cosine and sine of its angle on x and z with
            // tilt on y, all multiplied by sideScale, so tilt leans the ribbon's width direction
            // up or down.
            float sideScale = Mth.m_264536_(1.0f + tilt * tilt);
            float sideY = tilt * sideScale;

            // Segment k's end uses t1 = (k+1)/segments, which equals segment k+1's t0, and every
            // path function is deterministic in t, so neighbouring segments meet without gaps.
            for (int segment = 0; segment < segments; segment++) {
                float t0 = (float) segment / segments;
                float t1 = (segment + 1.0f) / segments;
                float angle0 = ribbonAngle(phase, direction, arcSpan, t0, age, hash);
                float angle1 = ribbonAngle(phase, direction, arcSpan, t1, age, hash);
                float radius0 = ribbonRadius(radius, t0, age, hash);
                float radius1 = ribbonRadius(radius, t1, age, hash);
                float x0 = Mth.m_14089_(angle0) * radius0;
                float z0 = Mth.m_14031_(angle0) * radius0;
                float x1 = Mth.m_14089_(angle1) * radius1;
                float z1 = Mth.m_14031_(angle1) * radius1;
                float y0 = ribbonY(startY, verticalSpan, t0, age, hash);
                float y1 = ribbonY(startY, verticalSpan, t1, age, hash);
                float envelope0 = ribbonEnvelope(t0);
                float envelope1 = ribbonEnvelope(t1);
                // Ribbons are dimmed on the camera side with a 0.55 multiplier, less than the 0.72
                // used for meteor beams.
                float front0 = frontAttenuation(x0, z0, cameraLocalX, cameraLocalZ, 0.55f);
                float front1 = frontAttenuation(x1, z1, cameraLocalX, cameraLocalZ, 0.55f);
                // Width tapers to 78 percent where the envelope is 0 and is narrowed further in
                // the upper band when the point faces the camera.
                float width0 = halfWidth * (0.78f + 0.22f * envelope0)
                    * upperCoreWidthMultiplier(y0, front0);
                float width1 = halfWidth * (0.78f + 0.22f * envelope1)
                    * upperCoreWidthMultiplier(y1, front1);
                DharmaBodyRenderPrimitives.softRibbonSegment(pose, consumer, x0, y0, z0, x1, y1, z1,
                    Mth.m_14089_(angle0) * sideScale, sideY, Mth.m_14031_(angle0) * sideScale,
                    Mth.m_14089_(angle1) * sideScale, sideY, Mth.m_14031_(angle1) * sideScale,
                    width0, width1, 0.29f, BRIGHT_CYAN,
                    DharmaBodyRenderPrimitives.toAlpha(edgeAlpha * front0 * envelope0),
                    DharmaBodyRenderPrimitives.toAlpha(edgeAlpha * front1 * envelope1), CYAN_WHITE,
                    DharmaBodyRenderPrimitives.toAlpha(coreAlpha * front0 * envelope0),
                    DharmaBodyRenderPrimitives.toAlpha(coreAlpha * front1 * envelope1));
            }
        }
    }

    /**
     * Meteor beams are short straight streaks that travel outward from near the body, drawn in the
     * caller's pose space and dimmed on the camera side.
     */
    static void renderMeteorBeams(PoseStack pose, VertexConsumer consumer, DharmaBodyAnimationTimeline.PoseFrame frame,
        float age, int seed, int lod, float cameraLocalX, float cameraLocalZ, float presentationAlphaMultiplier) {
        if (lod >= 2) {
            return;
        }
        float strength = DharmaBodyAnimationTimeline.immortalTrioIntensity(frame) * presentationAlphaMultiplier;
        if (strength <= 0.003f) {
            return;
        }
        int count = lod == 0 ? METEOR_BEAM_LOD0_COUNT : METEOR_BEAM_LOD1_COUNT;
        for (int slot = 0; slot < count; slot++) {
            float activation = layerActivation(strength, slot, count, 1);
            if (activation <= 0.002f) {
                continue;
            }
            // Beams come in pairs sharing a lifetime, offset by half a cycle.
            int pair = slot / 2;
            // pairHash is shared by the two slots of a pair, so both get the same lifetime and
            // base offset; slotHash then separates their per-pass details.
            int pairHash = DharmaBodyRenderPrimitives.mix(seed ^ 0x31415927 ^ pair * 0x632be59b);
            int slotHash = DharmaBodyRenderPrimitives.mix(pairHash ^ slot * 0x45d9f3b);
            float lifetime = Mth.m_14179_(DharmaBodyRenderPrimitives.unit(pairHash),
                METEOR_MIN_LIFETIME_TICKS, METEOR_MAX_LIFETIME_TICKS);
            // Cycle equals lifetime, so progress runs from 0 to 1 over exactly one life and the
            // beam restarts immediately.
            float cycle = lifetime;
            // The odd slot of each pair adds half a cycle: with a 40-tick lifetime the partner
            // beam starts 20 ticks later. At lod 1 the three slots form one pair plus a lone slot
            // 2.
            float offset = DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(pairHash ^ 0xa511e9b3)) * cycle
                + (slot & 1) * cycle * 0.5f;
            float cyclePosition = age + offset;
            float progress = DharmaBodyRenderPrimitives.positiveModulo(cyclePosition, cycle) / lifetime;
            // Fade-in finishes at 10 percent of the life and fade-out starts at 72 percent.
            float envelope = travellingEnvelope(progress, 0.10f, 0.72f);
            if (envelope <= 0.002f) {
                continue;
            }
            // The pass number changes each cycle, so each new life of a slot gets a fresh angle,
            // height, start radius and length.
            int cycleHash = DharmaBodyRenderPrimitives.mix(slotHash
                ^ Mth.m_14143_(cyclePosition / cycle) * 0x45d9f3b);
            float angle = DharmaBodyRenderPrimitives.unit(cycleHash) * (float) Math.PI * 2.0f;
            // vertical sets the upward slope, from slightly downward (-0.22) to upward (0.42); the
            // max with 0.01 keeps the horizontal term from using a non-positive value.
            float vertical = Mth.m_14179_(
                DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(cycleHash ^ 0x846ca68b)), -0.22f, 0.42f);
            float horizontal = Mth.m_14116_(Math.max(0.01f, 1.0f - vertical * vertical));
            float directionX = Mth.m_14089_(angle) * horizontal;
            float directionZ = Mth.m_14031_(angle) * horizontal;
            float startRadius = 1.20f + DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(cycleHash ^ 0x7feb352d)) * 4.20f;
            // Over one life the start point moves outward by up to 28.10 × 0.38 ≈ 10.68 units.
            float travel = progress * BODY_FLUX_VERTICAL_SPAN * 0.38f;
            float x0 = Mth.m_14089_(angle) * startRadius + directionX * travel;
            float z0 = Mth.m_14031_(angle) * startRadius + directionZ * travel;
            float y0 = BODY_FLUX_BOTTOM_Y + BODY_FLUX_VERTICAL_SPAN * Mth.m_14179_(
                DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(cycleHash ^ 0x51ed270b)), 0.24f, 0.72f)
                + vertical * travel;
            // Beam length ranges from 0.35 to 1.20 of the vertical span, about 9.8 to 33.7 units.
            float length = BODY_FLUX_VERTICAL_SPAN * Mth.m_14179_(
                DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(cycleHash ^ 0xc2b2ae35)), 0.35f, 1.20f);
            float x1 = x0 + directionX * length;
            float y1 = y0 + vertical * length;
            float z1 = z0 + directionZ * length;
            // Attenuation is taken at the start point only, so a whole beam dims together.
            float front = frontAttenuation(x0, z0, cameraLocalX, cameraLocalZ, 0.72f);
            float outerHalfWidth = BODY_FLUX_VERTICAL_SPAN * Mth.m_14179_(
                DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(cycleHash ^ 0x165667b1)), 0.004f, 0.009f);
            float outerAlpha = strength * activation * envelope * front
                * Mth.m_14179_(DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(cycleHash ^ 0x27d4eb2f)), 0.10f, 0.14f);
            float coreAlpha = strength * activation * envelope * front
                * Mth.m_14179_(DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(cycleHash ^ 0xf1357aea)), 0.35f, 0.45f);
            // Two tapered beams along the same line: a wide cyan outer one and a core 30 percent
            // as wide. Each starts at 35 percent of its end alpha.
            DharmaBodyRenderPrimitives.taperedCrossBeam(pose, consumer, x0, y0, z0, x1, y1, z1,
                outerHalfWidth, outerHalfWidth * 0.10f, BRIGHT_CYAN,
                DharmaBodyRenderPrimitives.toAlpha(outerAlpha * 0.35f),
                DharmaBodyRenderPrimitives.toAlpha(outerAlpha));
            DharmaBodyRenderPrimitives.taperedCrossBeam(pose, consumer, x0, y0, z0, x1, y1, z1,
                outerHalfWidth * 0.30f, outerHalfWidth * 0.03f, CYAN_WHITE,
                DharmaBodyRenderPrimitives.toAlpha(coreAlpha * 0.35f),
                DharmaBodyRenderPrimitives.toAlpha(coreAlpha));
        }
    }

    /**
     * Expanding horizontal rings around the body, drawn at every LOD in the caller's pose space
     * without the halo transform.
     */
    static void renderBodyRipples(PoseStack pose, VertexConsumer consumer, DharmaBodyAnimationTimeline.PoseFrame frame,
        float age, int seed, int lod, float presentationAlphaMultiplier) {
        float strength = DharmaBodyAnimationTimeline.immortalTrioIntensity(frame) * presentationAlphaMultiplier;
        if (strength <= 0.003f) {
            return;
        }
        int count = lod == 0
            ? BODY_RIPPLE_LOD0_COUNT
            : lod == 1 ? BODY_RIPPLE_LOD1_COUNT : BODY_RIPPLE_LOD2_COUNT;
        int segments = lod == 0 ? RIPPLE_LOD0_SEGMENTS : lod == 1 ? RIPPLE_LOD1_SEGMENTS : RIPPLE_LOD2_SEGMENTS;
        for (int ripple = 0; ripple < count; ripple++) {
            // With one early layer, ripple 0 fades in with strength and ripple 1 at lod 0 needs
            // strength above the 0.18 threshold.
            float activation = layerActivation(strength, ripple, count, 1);
            int hash = DharmaBodyRenderPrimitives.mix(seed ^ 0x13579bdf ^ ripple * 0x632be59b);
            float cycle = Mth.m_14179_(DharmaBodyRenderPrimitives.unit(hash), BODY_RIPPLE_MIN_CYCLE_TICKS, BODY_RIPPLE_MAX_CYCLE_TICKS);
            float progress = DharmaBodyRenderPrimitives.positiveModulo(
                age + DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0xa511e9b3)) * cycle, cycle) / cycle;
            float envelope = travellingEnvelope(progress, 0.10f, 0.58f);
            // Activation and envelope are tested together, so a ring is skipped when either one is
            // close to zero.
            if (activation * envelope <= 0.002f) {
                continue;
            }
            // The ring widens from 4.496 to 44.96 units over its cycle, shaped by smootherstep of
            // the progress.
            float radius = Mth.m_14179_(DharmaBodyAnimationTimeline.smootherstep(progress),
                BODY_RIPPLE_MIN_RADIUS, BODY_RIPPLE_MAX_RADIUS);
            float heightUnit = Mth.m_14179_(
                DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x7feb352d)), 0.42f, 0.68f);
            // Ring height sits between 42 and 68 percent of the span, plus a slow bob of amplitude
            // 0.18 that is offset per ripple.
            float y = BODY_FLUX_BOTTOM_Y + BODY_FLUX_VERTICAL_SPAN * heightUnit + Mth.m_14031_(age * 0.025f + ripple * 1.9f) * 0.18f;
            // The band thins as it grows, from a half-width of 0.46 at the start to 0.18 at the
            // end.
            float halfWidth = Mth.m_14179_(progress, 0.46f, 0.18f);
            float alpha = strength * activation * envelope;
            DharmaBodyRenderPrimitives.softHorizontalRing(pose, consumer, y, radius, halfWidth, segments, 0.022f,
                age * 0.037f + ripple * 2.13f, BRIGHT_CYAN,
                DharmaBodyRenderPrimitives.toAlpha(alpha * 0.12f), CYAN_WHITE,
                DharmaBodyRenderPrimitives.toAlpha(alpha * 0.31f));
        }
    }

    /**
     * Rings around the head, drawn inside the halo transform.
     */
    static void renderHeadRipples(PoseStack pose, VertexConsumer consumer, DharmaBodyAnimationTimeline.PoseFrame frame,
        float age, int seed, int lod, float presentationAlphaMultiplier) {
        float strength = DharmaBodyAnimationTimeline.immortalTrioIntensity(frame) * presentationAlphaMultiplier;
        if (strength <= 0.003f) {
            return;
        }
        int count = lod == 0
            ? HEAD_RIPPLE_LOD0_COUNT
            : lod == 1 ? HEAD_RIPPLE_LOD1_COUNT : HEAD_RIPPLE_LOD2_COUNT;
        int segments = lod == 0 ? RIPPLE_LOD0_SEGMENTS : lod == 1 ? RIPPLE_LOD1_SEGMENTS : RIPPLE_LOD2_SEGMENTS;
        int groupHash = DharmaBodyRenderPrimitives.mix(seed ^ 0x6c8e9cf5);
        // One shared cycle of 58 to 82 ticks, depending on the seed hash, drives all head rings.
        float groupCycle = 58.0f + DharmaBodyRenderPrimitives.unit(groupHash) * 24.0f;
        float groupOffset = DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(groupHash ^ 0x9e3779b9)) * groupCycle;
        // The halo transform opened here is restored by the single m_85849_() after the loop, so
        // the skipped rings do not unbalance it.
        beginHaloTransform(pose, frame);
        // Rings are spaced evenly in time: with 3 rings and a 60-tick cycle they are offset by 0,
        // 20 and 40 ticks. The max with 1 guards the divide when count is 0.
        for (int ring = 0; ring < count; ring++) {
            float activation = layerActivation(strength, ring, count, 1);
            DharmaBodyRenderPrimitives.mix(seed ^ 0x6c8e9cf5 ^ ring * 0x45d9f3b);
            // Rings share one cycle and are spread evenly across it.
            float progress = DharmaBodyRenderPrimitives.positiveModulo(
                age + groupOffset + groupCycle * ring / Math.max(1.0f, count), groupCycle) / groupCycle;
            // Fade-in ends at 8 percent of the cycle and fade-out begins at 62 percent.
            float envelope = travellingEnvelope(progress, 0.08f, 0.62f);
            if (activation * envelope <= 0.002f) {
                continue;
            }
            float radius = Mth.m_14179_(DharmaBodyAnimationTimeline.smootherstep(progress),
                HEAD_RIPPLE_MIN_RADIUS, HEAD_RIPPLE_MAX_RADIUS);
            float halfWidth = Mth.m_14179_(progress, 0.34f, 0.15f);
            float alpha = strength * activation * envelope;
            // Each ring sits 0.025 further along the plane offset than the previous one, so
            // overlapping rings do not share one depth; the last ring is pale gold and the others
            // pale aqua.
            DharmaBodyRenderPrimitives.softPlanarRing(pose, consumer, -0.86f - ring * 0.025f, radius,
                halfWidth, segments, 0.042f, age * 0.029f + ring * 2.17f,
                ring == count - 1 ? PALE_GOLD : PALE_AQUA,
                DharmaBodyRenderPrimitives.toAlpha(alpha * 0.13f), CYAN_WHITE,
                DharmaBodyRenderPrimitives.toAlpha(alpha * 0.31f));
        }
        pose.m_85849_();
    }

    /**
     * Twinkling points spread across the halo disc, drawn inside the halo transform.
     */
    static void renderHaloStarfield(PoseStack pose, VertexConsumer consumer, DharmaBodyAnimationTimeline.PoseFrame frame,
        float age, int seed, float presentationScale, int lod, float presentationAlphaMultiplier) {
        float intensity = frame.haloIntensity() * presentationAlphaMultiplier;
        if (intensity <= 0.003f) return;
        int baseCount = lod == 0
            ? HALO_STAR_LOD0_COUNT
            : (lod == 1 ? HALO_STAR_LOD1_COUNT : HALO_STAR_LOD2_COUNT);
        // The fourth argument scales the base count by 2.3, 1.5 or 1.0: 405 at lod 0 (176 × 2.3 =
        // 404.8), 132 at lod 1 and 32 at lod 2.
        int count = DharmaBodyAtmosphereRenderer.scaledDensityCount(baseCount,
            presentationScale, lod, Math.round(baseCount
                * (lod == 0
                ? 2.3f
                : lod == 1
                ? 1.5f
                : 1.0f)));
        beginHaloTransform(pose, frame);
        for (int index = 0; index < count; index++) {
            // Stars use the same mixing constant as the head-ripple group hash, but are indexed
            // separately, so each star keeps a fixed identity across frames.
            int hash = DharmaBodyRenderPrimitives.mix(seed ^ 0x6c8e9cf5 ^ index * 0x45d9f3b);
            float radialUnit = DharmaBodyRenderPrimitives.unit(hash);
            // Dense inner core plus a wider outer band.
            float radius = radialUnit < 0.35f
                ? Mth.m_14179_((float) Math.sqrt(radialUnit / 0.35f), 0.45f, 3.10f)
                : Mth.m_14179_((radialUnit - 0.35f) / 0.65f, 2.30f, 7.85f);
            // Even-indexed stars drift one way at 0.0028 per tick and odd ones the other way at
            // 0.0021 per tick, so the field never turns as one rigid disc.
            float angle = DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x9e3779b9))
                * (float) Math.PI * 2.0f + age * (index % 2 == 0 ? 0.0028f : -0.0021f);
            // Depth spreads stars within ±0.36 of the halo plane.
            float depth = (DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x7feb352d)) - 0.5f) * 0.72f;
            float phase = age * (0.11f + DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x846ca68b)) * 0.17f)
                + radialUnit * (float) Math.PI * 2.0f;
            float pulse = Math.max(0.0f, Mth.m_14031_(phase));
            // Twinkle ranges from a floor of 0.12 to 1.0. The fourth power keeps it near the floor
            // most of the time, e.g. a pulse of 0.5 gives 0.12 + 0.88 × 0.0625 ≈ 0.175.
            float twinkle = 0.12f + 0.88f * pulse * pulse * pulse * pulse;
            // Every 23rd star, including index 0, gets an extra 0.12 of size.
            float size = 0.042f + DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x165667b1)) * 0.14f
                + (index % 23 == 0 ? 0.12f : 0.0f);
            // The multiple-of-13 test runs first, so index 65 is gold even though it is also a
            // multiple of 5.
            int color = index % 13 == 0 ? PALE_GOLD : index % 5 == 0 ? PALE_AQUA : CYAN_WHITE;
            DharmaBodyRenderPrimitives.starBurst3D(pose, consumer,
                Mth.m_14089_(angle) * radius, Mth.m_14031_(angle) * radius, depth, size,
                color, DharmaBodyRenderPrimitives.toAlpha(intensity * twinkle * 0.96f));
        }
        pose.m_85849_();
    }

    // The first earlyLayers layers fade in together; the rest switch on at staggered strength thresholds.
    private static float layerActivation(float strength, int index, int count, int earlyLayers) {
        // Early layers ignore their index and fade in together as strength goes from 0 toward
        // 0.24.
        if (index < earlyLayers) {
            return DharmaBodyAnimationTimeline.smootherstep(strength / 0.24f);
        }
        // The remaining layers get thresholds from 0.18 to 0.78. For 12 layers with 4 early, the
        // denominator is 7, so layer 4 gets 0.18 and layer 11 gets 0.78. The max with 1 prevents a
        // zero or negative divisor when only one late layer exists, as with 2 ripples and 1 early
        // layer.
        float denominator = Math.max(1.0f, count - earlyLayers - 1.0f);
        float threshold = 0.18f + (index - earlyLayers) / denominator * 0.60f;
        // Each late layer ramps over 0.20 of strength beyond its threshold.
        return DharmaBodyAnimationTimeline.smootherstep(Mth.m_14036_((strength - threshold) / 0.20f, 0.0f, 1.0f));
    }

    /**
     * The ribbon is laid out across arcSpan, centred on phase; progress 0 and 1 sit half an arc on
     * either side, and a small time-varying wobble is added on top.
     */
    private static float ribbonAngle(float phase, float direction, float arcSpan, float progress, float age, int hash) {
        float ripple = Mth.m_14031_(progress * (float) Math.PI * 2.0f * 2.0f + age * 0.018f
            + DharmaBodyRenderPrimitives.unit(hash) * (float) Math.PI * 2.0f)
            * Mth.m_14031_((float) Math.PI * progress) * 0.12f;
        return phase + direction * arcSpan * (progress - 0.5f) + ripple;
    }

    /**
     * Radius breathes around 91 percent of the base with a 9 percent swing, using its own
     * hash-derived phase and a slow age drift.
     */
    private static float ribbonRadius(float radius, float progress, float age, int hash) {
        float phase = DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x85ebca6b)) * (float) Math.PI * 2.0f;
        return radius * (0.91f + 0.09f * Mth.m_14031_(progress * (float) Math.PI * 2.0f * 1.5f
            + phase + age * 0.012f));
    }

    /**
     * Height climbs linearly from startY to startY + verticalSpan, plus a wobble of up to 1.15
     * units.
     */
    private static float ribbonY(float startY, float verticalSpan, float progress, float age, int hash) {
        float phase = DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x91e10da5)) * (float) Math.PI * 2.0f;
        return startY + verticalSpan * progress + Mth.m_14031_((float) Math.PI * progress)
            * Mth.m_14031_(progress * (float) Math.PI * 2.0f * 1.7f + phase + age * 0.021f) * 1.15f;
    }

    /**
     * The max with 0 is applied before the fractional power, because Math.pow of a negative base
     * with exponent 0.46 returns NaN.
     */
    private static float ribbonEnvelope(float progress) {
        return (float) Math.pow(Math.max(0.0f, Mth.m_14031_((float) Math.PI * progress)), 0.46);
    }

    /**
     * Returns the product of a fade-in ramp, whose input reaches 1 at appearEnd, and a fade-out
     * ramp, whose input starts rising from 0 at fadeStart. With 0.10 and 0.72, progress 0.5 feeds
     * 1 and 0 to the two ramps.
     */
    private static float travellingEnvelope(float progress, float appearEnd, float fadeStart) {
        float appear = DharmaBodyAnimationTimeline.smootherstep(Mth.m_14036_(progress / appearEnd, 0.0f, 1.0f));
        float disappear = 1.0f - DharmaBodyAnimationTimeline.smootherstep(Mth.m_14036_((progress - fadeStart) / (1.0f - fadeStart), 0.0f, 1.0f));
        return appear * disappear;
    }

    /**
     * Narrows ribbons to 65 percent only inside the height band 10.507 to 21.466, and only where
     * frontAttenuation has already dimmed them below 0.99.
     */
    private static float upperCoreWidthMultiplier(float y, float frontMultiplier) {
        return y > 10.507f && y < 21.466f
            && frontMultiplier < 0.99f
            ? 0.65f
            : 1.0f;
    }

    // Dims points on the camera-facing side of the body, scaled by how directly they face the camera.
    private static float frontAttenuation(float x, float z, float cameraX, float cameraZ, float frontMultiplier) {
        // Only x and z are used, so height plays no part in which side faces the camera.
        float radialLengthSqr = x * x + z * z;
        float cameraLengthSqr = cameraX * cameraX + cameraZ * cameraZ;
        // A point on the vertical axis, or a camera with zero local x and z, has no usable
        // direction and is left undimmed.
        if (radialLengthSqr <= 0.000001f || cameraLengthSqr <= 0.000001f) {
            return 1.0f;
        }
        // The product with m_264536_ of the two squared lengths keeps the sign of the x/z dot
        // product, so only points on the camera's side take the positive branch.
        float dot = (x * cameraX + z * cameraZ) * Mth.m_264536_(radialLengthSqr * cameraLengthSqr);
        // Points on the far side return 1.0; points on the camera side are pulled from 1.0 toward
        // frontMultiplier as dot grows.
        return dot > 0.0f ? Mth.m_14179_(dot, 1.0f, frontMultiplier) : 1.0f;
    }

    /**
     * Callers must balance this with one pose.m_85849_(), since it opens with m_85836_().
     */
    private static void beginHaloTransform(PoseStack pose, DharmaBodyAnimationTimeline.PoseFrame frame) {
        DharmaBodyVisualGeometry.HeadFrame head = DharmaBodyVisualGeometry.headFrame(frame);
        pose.m_85836_();
        pose.m_252880_(0.0f, head.y(), head.z());
        pose.m_252781_(Axis.f_252529_.m_252961_(head.haloPitch()));
        // The back offset is applied after the pitch rotation, so it follows the tilted halo axis
        // rather than the body's z.
        pose.m_252880_(0.0f, 0.0f, HALO_BACK_OFFSET);
    }

    private static void renderFluxVolume(PoseStack pose, VertexConsumer consumer, float intensity, float age, int seed, int lod) {
        // seedPhase shifts both the starting atlas frame and the base rotation, so two seeds show
        // the animation out of step.
        float seedPhase = DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(seed ^ 0x51ed270b));
        float framePosition = DharmaBodyRenderPrimitives.positiveModulo(
            age * 0.115f + seedPhase * HALO_ATLAS_FRAME_COUNT,
            HALO_ATLAS_FRAME_COUNT);
        // The extra % keeps the index in 0 to 7 even if framePosition lands exactly on 8.
        int frame0 = Mth.m_14143_(framePosition) % HALO_ATLAS_FRAME_COUNT;
        int frame1 = (frame0 + 1) % HALO_ATLAS_FRAME_COUNT;
        // frameBlend is the fractional part: a framePosition of 3.25 draws frame 3 at 75 percent
        // alpha and frame 4 at 25 percent.
        float frameBlend = framePosition - Mth.m_14143_(framePosition);
        // Lod 2 draws 5 layers, lod 1 draws 7 and lod 0 draws HALO_FLUX_LAYER_COUNT; lod 2 raises
        // per-layer alpha from 0.145 to 0.17.
        int layers = lod == 2
            ? 5
            : lod == 1 ? 7 : HALO_FLUX_LAYER_COUNT;
        for (int layer = 0; layer < layers; layer++) {
            // normalized runs from -1 to 1 across the layers, e.g. 9 layers give -1, -0.75 through
            // 1. The layers <= 1 guard prevents a divide by zero.
            float normalized = layers <= 1 ? 0.0f : (float) layer / (layers - 1) * 2.0f - 1.0f;
            // Outer layers keep 42 percent alpha and sit at depth ±0.68, while the middle layer
            // keeps full alpha at depth 0.
            float depthEnvelope = 1.0f - Math.abs(normalized) * 0.58f;
            float depth = normalized * 0.68f;
            float scale = 1.0f + Math.abs(normalized) * 0.035f + Mth.m_14031_(age * 0.021f + layer * 1.19f) * 0.012f;
            float rotation = age * (layer % 2 == 0 ? 0.0028f : -0.0021f)
                + normalized * 0.055f + seedPhase * (float) Math.PI * 2.0f;
            float alpha = intensity * depthEnvelope
                * (lod == 2 ? 0.17f : 0.145f);
            // Cross-fade between consecutive atlas frames.
            renderFluxFrame(pose, consumer, frame0, HALO_RADIUS * scale, depth, rotation,
                normalized * 0.035f, DharmaBodyRenderPrimitives.toAlpha(alpha * (1.0f - frameBlend)));
            // The second frame is pushed 0.006 further in depth so the two blended planes do not
            // sit at exactly the same depth.
            renderFluxFrame(pose, consumer, frame1, HALO_RADIUS * scale, depth + 0.006f, rotation,
                normalized * 0.035f, DharmaBodyRenderPrimitives.toAlpha(alpha * frameBlend));
        }
        // Two extra planes, one before and one behind the layers, always use frame1 or the frame
        // three steps after it; the larger plane pulses in size with breath.
        float breath = 1.0f + Mth.m_14031_(age * 0.034f) * 0.025f;
        renderFluxFrame(pose, consumer, frame1, 9.886499f * breath,
            0.76f, -age * 0.0014f, 0.0f, DharmaBodyRenderPrimitives.toAlpha(intensity * 0.105f));
        renderFluxFrame(pose, consumer, (frame1 + 3) % HALO_ATLAS_FRAME_COUNT,
            7.2669997f, -0.73f, age * 0.0022f, 0.0f, DharmaBodyRenderPrimitives.toAlpha(intensity * 0.16f));

        // Four tilted planes give the halo some thickness when seen edge-on; their atlas frames
        // step by two from frame1, e.g. 4, 6, 0 and 2.
        for (int index = 0; index < HALO_CROSS_VOLUME_LAYER_COUNT; index++) {
            float tilt = HALO_CROSS_VOLUME_TILTS[index];
            int atlasFrame = (frame1 + index * 2) % HALO_ATLAS_FRAME_COUNT;
            float alpha = intensity * (Math.abs(tilt) > 0.5f
                ? 0.032f
                : 0.052f);
            renderFluxFrame(pose, consumer, atlasFrame,
                HALO_RADIUS * (1.09f + Math.abs(tilt) * 0.06f),
                tilt * 0.34f, age * (index % 2 == 0 ? 0.0017f : -0.0015f), tilt,
                DharmaBodyRenderPrimitives.toAlpha(alpha));
        }
    }

    /**
     * Skips the draw when toAlpha produced zero. Otherwise it applies yTilt and then rotation
     * inside its own pushed pose, so neither rotation carries over to the next plane.
     */
    private static void renderFluxFrame(PoseStack pose, VertexConsumer consumer, int frame, float radius, float z, float rotation, float yTilt, int alpha) {
        if (alpha <= 0) return;
        float u0 = frame / (float) HALO_ATLAS_FRAME_COUNT;
        float u1 = (frame + 1.0f) / HALO_ATLAS_FRAME_COUNT;
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252961_(yTilt));
        pose.m_252781_(Axis.f_252403_.m_252961_(rotation));
        DharmaBodyRenderPrimitives.texturedPlane(pose, consumer, radius, radius, z, CYAN_WHITE, alpha, u0, 0.0f, u1, 1.0f);
        pose.m_85849_();
    }

    /**
     * Rays shoot outward from the halo centre and re-roll their look on each pass; lod 0, 1 and 2
     * draw 52, 34 and 20 rays.
     */
    private static void renderTravellingRays(PoseStack pose, VertexConsumer consumer, float intensity, float settle, float age, int seed, int lod) {
        int count = lod == 0
            ? 52
            : lod == 1 ? 34 : 20;
        for (int index = 0; index < count; index++) {
            int hash = DharmaBodyRenderPrimitives.mix(seed + index * 0x45d9f3b);
            // If unit(hash) were 0.5, the cycle would be 39 ticks, with a random start offset
            // within that cycle.
            float cycle = 22.0f + DharmaBodyRenderPrimitives.unit(hash) * 34.0f;
            float offset = DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(hash ^ 0x7feb352d)) * cycle;
            float cyclePosition = age + offset;
            float progress = DharmaBodyRenderPrimitives.positiveModulo(cyclePosition, cycle) / cycle;
            // cycleIndex counts completed passes, so each pass of a ray gets a new angle, width,
            // depth and colour from cycleHash.
            int cycleIndex = Mth.m_14143_(cyclePosition / cycle);
            int cycleHash = DharmaBodyRenderPrimitives.mix(hash ^ cycleIndex * 0x632be59b);
            float envelope = travellingEnvelope(progress, 0.12f, 0.54f);
            // A higher 0.01 cutoff than elsewhere skips rays during most of their fade-in and
            // fade-out edges.
            if (envelope <= 0.01f) continue;
            float angle = DharmaBodyRenderPrimitives.unit(cycleHash) * (float) Math.PI * 2.0f;
            // The ray's inner end moves outward from 0.55 to 5.8 while its length grows from 3.8
            // to 12.4, before the settle boost.
            float inner = 0.55f + progress * 5.25f;
            float length = (3.80f + progress * 8.60f) * (1.0f + settle * 0.18f);
            float halfWidth = 0.12f + DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(cycleHash ^ 0x165667b1)) * 0.24f;
            float z = -0.54f + (DharmaBodyRenderPrimitives.unit(DharmaBodyRenderPrimitives.mix(cycleHash ^ 0x6c8e9cf5)) - 0.5f) * 0.28f;
            // Hashes whose low three bits are zero give a gold ray with alpha 0.78; all others
            // give a pale aqua ray with alpha 0.62.
            int color = (cycleHash & 7) == 0 ? PALE_GOLD : PALE_AQUA;
            int alpha = DharmaBodyRenderPrimitives.toAlpha(intensity * envelope * ((cycleHash & 7) == 0 ? 0.78f : 0.62f));
            DharmaBodyRenderPrimitives.texturedRadialBeam(pose, consumer, angle, inner, inner + length,
                halfWidth, halfWidth * 0.32f, z, color, alpha);
            // A narrower companion beam, 0.16 further along z and at 42 percent of the main ray's
            // alpha, is layered over each ray.
            DharmaBodyRenderPrimitives.texturedRadialBeam(pose, consumer, angle, inner, inner + length,
                halfWidth * 0.82f, halfWidth * 0.25f, z + 0.16f, color, Math.round(alpha * 0.42f));
        }
    }
}
