/*
 * Builds translucent water and glow geometry for a healing tide that leaves an anchor point and
 * travels from target to target, writing quads straight into a VertexConsumer. Callers pass a
 * Facts snapshot, a View of the camera and an lod level from 0 to 2. renderWater emits the
 * curtain, trail, head and arrival columns, and renderGlow emits rings, motes and the final burst.
 * Both passes share one timeline: activeAge moves the tide along per-segment curves, releaseAge
 * fades it out after release, and TideOfRenewalEntity.scheduledArrivalAge says when each target is
 * reached. Randomness comes only from hashing Facts.seed, so identical facts give identical
 * shapes, and each shape passes through the emit helpers, texturedQuad and vertex, dropping pieces
 * near the first-person crosshair.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.client.model.SurgingWaveProjectileModel;
import com.teldavo.cultivation.entity.TideOfRenewalEntity;

import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Stateless holder of static render passes; the private constructor keeps it from being
 * instantiated.
 */
public final class TideOfRenewalVisualRenderer {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/misc/white.png");

    public static final RenderType WATER_TYPE = RenderType.m_110473_(SurgingWaveProjectileModel.BODY_TEXTURE);
    public static final RenderType GLOW_TYPE = RenderType.m_234338_(WHITE);

    public static final int MAX_ACTIVE_VISUALS = 16;
    /**
     * Distance thresholds are kept squared so they can be compared with squared distances without
     * a square root; the lod values 0, 1 and 2 seen by the methods below go from most to least
     * detail.
     */
    public static final double NEAR_LOD_DISTANCE_SQR = 32.0D * 32.0D;
    public static final double MID_LOD_DISTANCE_SQR = 64.0D * 64.0D;
    public static final double MAX_RENDER_DISTANCE_SQR = 96.0D * 96.0D;

    private static final int DEEP_WATER = 0x0B6681;
    private static final int MID_WATER = 0x1DA6BA;
    private static final int BRIGHT_WATER = 0x83F1EC;
    private static final int FOAM = 0xD9FFFF;
    private static final int HEAL_GOLD = 0xFFE38A;
    private static final int HEAL_GREEN = 0x8EFFB1;
    private static final int CLEANSE_WHITE = 0xFFFFFF;
    private static final int WATER_LIGHT = LightTexture.m_109885_(12, 15);

    private static final float CURTAIN_HEIGHT = 3.0F;
    private static final float TIDE_HEAD_SIZE = 1.5F;
    private static final float ARRIVAL_COLUMN_HEIGHT = 2.5F;
    /**
     * Arrival effects for a target play for this many age units after its scheduled arrival.
     */
    private static final float ARRIVAL_LIFETIME = 10.0F;
    /**
     * A trail segment stays visible for this long after the tide reaches the segment's target.
     */
    private static final float TRAIL_LIFETIME = 12.0F;
    /**
     * A point within the gate distance is hidden when the dot of its unit direction from the
     * camera with the look vector reaches this value, which is about 26 degrees off centre when
     * look is unit length.
     */
    private static final float FIRST_PERSON_CROSSHAIR_DOT = 0.90F;
    private static final double FIRST_PERSON_GATE_DISTANCE = 14.5D;

    private TideOfRenewalVisualRenderer() {
    }

    public static void renderWater(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Facts facts, View view, int lod) {
        // Guard needed because routeSample and renderFinale index into the target list and would
        // fail on an empty one.
        if (facts.targets().isEmpty()) {
            return;
        }
        // Order only sets the order quads are written in; each pass reads the same facts and
        // shares no state.
        renderCastCurtain(consumer, pose, normal, facts, view, lod);
        renderTravelTrail(consumer, pose, normal, facts, view, lod);
        renderTideHead(consumer, pose, normal, facts, view, lod);
        renderArrivalColumns(consumer, pose, normal, facts, view, lod);
    }

    public static void renderGlow(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Facts facts, View view, int lod) {
        if (facts.targets().isEmpty()) {
            return;
        }
        renderCastGlow(consumer, pose, normal, facts, view, lod);
        renderTrailGlow(consumer, pose, normal, facts, view, lod);
        renderHeadGlow(consumer, pose, normal, facts, view, lod);
        renderArrivalGlow(consumer, pose, normal, facts, view, lod);
        renderFinale(consumer, pose, normal, facts, view, lod);
    }

    private static void renderCastCurtain(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Facts facts, View view, int lod) {
        float age = facts.activeAge();
        // Curtain grows over the first 4 age units, e.g. at age 2 rise is smooth(0.5) = 0.5, so
        // height is 1.5.
        float rise = smooth(Mth.m_14036_(age / 4.0F, 0.0F, 1.0F));
        // Fades out between ages 9 and 18; at age 13.5 the input is 0.5, so fade is 0.5.
        float fade = 1.0F - smooth(Mth.m_14036_((age - 9.0F) / 9.0F, 0.0F, 1.0F));
        float visibility = rise * fade * terminalFade(facts);
        if (visibility <= 0.005F) {
            return;
        }

        int segments = lod == 0 ? 24 : lod == 1 ? 16 : 10;
        float height = CURTAIN_HEIGHT * rise;
        // Base sits 0.92 below the anchor, so the cylinders rise from about foot level around it.
        Vec3 base = facts.anchor().m_82520_(0.0D, -0.92D, 0.0D);
        // Inner cylinder's radius wobbles by 0.06 around 0.86 with age; the second cylinder is
        // slightly wider, starts 0.06 higher and is 96% as tall, at lower opacity.
        emitVerticalCylinder(consumer, pose, normal, base,
                0.86F + 0.06F * Mth.m_14031_(age * 0.24F), height, segments,
                DEEP_WATER, Math.round(visibility * 142.0F), view);
        emitVerticalCylinder(consumer, pose, normal,
                base.m_82520_(0.0D, 0.06D, 0.0D), 0.98F, height * 0.96F, segments,
                MID_WATER, Math.round(visibility * 92.0F), view);
    }

    private static void renderTravelTrail(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Facts facts, View view, int lod) {
        float activeAge = facts.activeAge();
        float terminalFade = terminalFade(facts);
        if (terminalFade <= 0.005F) {
            return;
        }
        int steps = lod == 0 ? 12 : lod == 1 ? 8 : 5;

        // Each target owns one segment: segment 0 runs from the anchor to target 0, segment i from
        // target i-1 to target i.
        for (int index = 0; index < facts.targets().size(); index++) {
            float startAge = segmentStartAge(index);
            float arrivalAge = TideOfRenewalEntity.scheduledArrivalAge(index);
            // A segment is drawn from the moment the tide leaves its start until TRAIL_LIFETIME
            // after it reaches its target.
            if (activeAge < startAge || activeAge > arrivalAge + TRAIL_LIFETIME) {
                continue;
            }

            // Duration is held to at least 1 so coinciding start and arrival ages do not divide by
            // zero.
            float duration = Math.max(1.0F, arrivalAge - startAge);
            float progress = Mth.m_14036_((Math.min(activeAge, arrivalAge) - startAge) / duration, 0.0F, 1.0F);
            // Full strength while travelling, then a smooth fade over TRAIL_LIFETIME after
            // arrival, always scaled by the release fade.
            float fade = (activeAge <= arrivalAge ? 1.0F
                    : 1.0F - smooth((activeAge - arrivalAge) / TRAIL_LIFETIME)) * terminalFade;

            // Tail trails the head by 72% of the segment (52% at lod 2); at progress 1.0 with lod
            // 0 it starts at 0.28, and early on it is pinned to 0.
            float tailStart = Math.max(0.0F, progress - (lod == 2 ? 0.52F : 0.72F));
            Vec3 previous = curvePoint(facts, index, tailStart);
            for (int step = 1; step <= steps; step++) {
                float fraction = (float) step / (float) steps;
                // Sample points run from the tail to the head in evenly spaced steps, drawn as
                // short ribbons joined end to end.
                float t = Mth.m_14179_(fraction, tailStart, progress);
                Vec3 next = curvePoint(facts, index, t);
                // Leading goes from about 0.31 near the tail to 1.0 at the head (step 1 of 12
                // gives 0.3125), widening and brightening the ribbon toward the head.
                float leading = 0.25F + fraction * 0.75F;
                emitBillboardLine(consumer, pose, normal, previous, next,
                        0.075F + leading * 0.055F,
                        step % 3 == 0 ? BRIGHT_WATER : MID_WATER,
                        Math.round(fade * leading * 174.0F), WATER_LIGHT, view);
                previous = next;
            }
        }
    }

    private static void renderTideHead(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Facts facts, View view, int lod) {
        // Head follows the same route position the trail ends at, using activeAge so it stops
        // moving after release.
        RouteSample sample = routeSample(facts, facts.activeAge());
        float releaseFade = facts.active() ? 1.0F
                : 1.0F - smooth(Mth.m_14036_(facts.releaseAge() / 5.0F, 0.0F, 1.0F));
        if (releaseFade <= 0.005F) {
            return;
        }

        int segments = lod == 0 ? 12 : lod == 1 ? 8 : 6;
        Vec3 direction = horizontalDirection(sample.direction());
        // Side is direction turned a quarter turn in the horizontal plane, used to spread the head
        // across its width.
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        float halfWidth = TIDE_HEAD_SIZE * 0.5F;
        float height = TIDE_HEAD_SIZE;

        for (int segment = 0; segment < segments; segment++) {
            // x spans -1 to 1 across the head; arch is 1 at the middle and 0 at both edges,
            // shaping a rounded crest.
            float x0 = -1.0F + 2.0F * segment / (float) segments;
            float x1 = -1.0F + 2.0F * (segment + 1) / (float) segments;
            float arch0 = Mth.m_14116_(Math.max(0.0F, 1.0F - x0 * x0));
            float arch1 = Mth.m_14116_(Math.max(0.0F, 1.0F - x1 * x1));

            // Lower edge sits around -0.42 to -0.525 of the height and the upper edge climbs to
            // 0.915 of it at the middle, both pulled back along the travel direction more at the
            // centre so the wave leans backward.
            Vec3 lower0 = sample.position().m_82549_(side.m_82490_(x0 * halfWidth))
                    .m_82549_(direction.m_82490_(-0.11D * arch0))
                    .m_82520_(0.0D, height * (-0.42F + arch0 * 0.07F), 0.0D);
            Vec3 lower1 = sample.position().m_82549_(side.m_82490_(x1 * halfWidth))
                    .m_82549_(direction.m_82490_(-0.11D * arch1))
                    .m_82520_(0.0D, height * (-0.42F + arch1 * 0.07F), 0.0D);
            Vec3 upper1 = sample.position().m_82549_(side.m_82490_(x1 * halfWidth))
                    .m_82549_(direction.m_82490_(-0.20D * arch1))
                    .m_82520_(0.0D, height * (-0.07F + arch1 * 0.68F), 0.0D);
            Vec3 upper0 = sample.position().m_82549_(side.m_82490_(x0 * halfWidth))
                    .m_82549_(direction.m_82490_(-0.20D * arch0))
                    .m_82520_(0.0D, height * (-0.07F + arch0 * 0.68F), 0.0D);
            Vec3 middle = lower0.m_82549_(lower1).m_82549_(upper1).m_82549_(upper0).m_82490_(0.25D);
            // Segments whose centre falls near the first-person crosshair are skipped so the head
            // does not block aiming.
            if (!view.crosshairSafe(middle)) {
                continue;
            }

            // U steps across segments and V runs from 1 on the lower edge to 0 on the upper one,
            // mapping the body texture once over the whole crest.
            texturedQuad(consumer, pose, normal, lower0, lower1, upper1, upper0,
                    segment % 3 == 0 ? BRIGHT_WATER : MID_WATER,
                    Math.round(releaseFade * 202.0F), WATER_LIGHT,
                    (float) segment / (float) segments, 1.0F,
                    (float) (segment + 1) / (float) segments, 0.0F);
        }
    }

    private static void renderArrivalColumns(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Facts facts, View view, int lod) {
        // timelineAge keeps advancing after release, so columns started just before release still
        // finish their rise and fade.
        float age = timelineAge(facts);
        int segments = lod == 0 ? 20 : lod == 1 ? 14 : 9;
        for (int index = 0; index < facts.targets().size(); index++) {
            TargetFacts target = facts.targets().get(index);
            if (target.skipped()) {
                continue;
            }
            // Elapsed is measured from each target's own scheduled arrival, so columns appear one
            // after another along the route.
            float elapsed = age - TideOfRenewalEntity.scheduledArrivalAge(index);
            if (elapsed < 0.0F || elapsed > ARRIVAL_LIFETIME) {
                continue;
            }
            // In first person the local player's own column is skipped, since it would surround
            // the camera.
            if (view.firstPerson() && target.entityId() == view.localPlayerId()) {
                continue;
            }

            float rise = smooth(Mth.m_14036_(elapsed / 2.0F, 0.0F, 1.0F));
            float fade = 1.0F - smooth(Mth.m_14036_((elapsed - 6.0F) / 4.0F, 0.0F, 1.0F));
            // Radius follows the target's width with a 0.42 floor and grows from 78% to 100% as it
            // rises; a width of 1.0 gives 0.62, starting near 0.48.
            float radius = Math.max(0.42F, target.width() * 0.62F) * (0.78F + rise * 0.22F);
            // Column base is the target's centre lowered by half its height.
            Vec3 base = target.center().m_82520_(0.0D, -target.height() * 0.5D, 0.0D);
            emitVerticalCylinder(consumer, pose, normal, base, radius,
                    ARRIVAL_COLUMN_HEIGHT * rise, segments,
                    index % 2 == 0 ? MID_WATER : BRIGHT_WATER,
                    Math.round(fade * 128.0F), view);
        }
    }

    private static void renderCastGlow(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Facts facts, View view, int lod) {
        float age = facts.activeAge();
        // Glow rings outlast the curtain slightly, fading between ages 8 and 18.
        float fade = (1.0F - smooth(Mth.m_14036_((age - 8.0F) / 10.0F, 0.0F, 1.0F))) * terminalFade(facts);
        if (fade <= 0.005F) {
            return;
        }

        int segments = lod == 0 ? 28 : lod == 1 ? 18 : 12;
        Vec3 base = facts.anchor().m_82520_(0.0D, -0.90D, 0.0D);
        // Three rings stagger their rise by 1.1 age units and settle at 0.18, 0.49 and 0.80 of the
        // curtain height; the top ring is foam coloured.
        for (int ring = 0; ring < 3; ring++) {
            float rise = smooth(Mth.m_14036_((age - ring * 1.1F) / 5.0F, 0.0F, 1.0F));
            if (rise <= 0.005F) {
                continue;
            }
            float y = CURTAIN_HEIGHT * (0.18F + ring * 0.31F) * rise;
            emitHorizontalBand(consumer, pose, normal, base.m_82520_(0.0D, y, 0.0D),
                    0.92F + ring * 0.035F, 0.027F,
                    ring == 2 ? FOAM : BRIGHT_WATER,
                    Math.round(fade * (150.0F + ring * 26.0F)), segments, view);
        }
    }

    private static void renderTrailGlow(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Facts facts, View view, int lod) {
        float age = timelineAge(facts);
        float visibility = terminalFade(facts);
        if (visibility <= 0.005F) {
            return;
        }

        int moteCount = lod == 0 ? 10 : lod == 1 ? 6 : 3;
        // Motes ride behind the head position; the min stops them following timelineAge past
        // activeAge after release.
        RouteSample sample = routeSample(facts, Math.min(age, facts.activeAge()));
        for (int mote = 0; mote < moteCount; mote++) {
            // Each mote gets its own seed, so its offsets and speed are fixed across frames while
            // phase advances with age.
            int seed = mix32(facts.seed() ^ (mote * 0x6D2B79F5));
            // Phase cycles through 0 to 1 at a per-mote rate, moving the mote back from 0.20 to
            // 1.25 behind the head and dimming it as it goes.
            float phase = fractional(hash01(seed ^ 0x0B) + age * (0.055F + hash01(seed ^ 0x0D) * 0.025F));
            Vec3 direction = horizontalDirection(sample.direction());
            Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
            Vec3 point = sample.position().m_82549_(direction.m_82490_(-(0.20D + phase * 1.05D)))
                    .m_82549_(side.m_82490_(signedHash(seed ^ 0x11) * 0.30D))
                    .m_82520_(0.0D, signedHash(seed ^ 0x13) * 0.34D, 0.0D);
            if (!view.crosshairSafe(point)) {
                continue;
            }

            float size = 0.035F + hash01(seed ^ 0x17) * 0.040F;
            emitBillboard(consumer, pose, normal, point, view.right(), view.up(), size, size,
                    mote % 3 == 0 ? HEAL_GOLD : BRIGHT_WATER,
                    Math.round(visibility * (1.0F - phase * 0.55F) * 195.0F));
        }
    }

    private static void renderHeadGlow(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Facts facts, View view, int lod) {
        RouteSample sample = routeSample(facts, facts.activeAge());
        float fade = facts.active() ? 1.0F
                : 1.0F - smooth(Mth.m_14036_(facts.releaseAge() / 5.0F, 0.0F, 1.0F));
        if (fade <= 0.005F) {
            return;
        }

        Vec3 direction = horizontalDirection(sample.direction());
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        int ribs = lod == 0 ? 9 : lod == 1 ? 7 : 5;
        for (int rib = 0; rib < ribs; rib++) {
            // Ribs are evenly spaced from -1 to 1; the max keeps a single-rib count from dividing
            // by zero.
            float x = -1.0F + 2.0F * rib / (float) Math.max(1, ribs - 1);
            float arch = Mth.m_14116_(Math.max(0.0F, 1.0F - x * x));
            // Crest points trace an arc up to 0.97 above the head position at the middle, matching
            // the top of the head quads.
            Vec3 crest = sample.position().m_82549_(side.m_82490_(x * 0.77D))
                    .m_82549_(direction.m_82490_(-0.23D * arch))
                    .m_82520_(0.0D, -0.08D + arch * 1.05D, 0.0D);
            if (!view.crosshairSafe(crest)) {
                continue;
            }
            float size = 0.035F + arch * 0.045F;
            emitBillboard(consumer, pose, normal, crest, view.right(), view.up(), size, size * 0.72F,
                    rib % 3 == 0 ? FOAM : BRIGHT_WATER,
                    Math.round(fade * (145.0F + arch * 105.0F)));
        }
    }

    private static void renderArrivalGlow(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Facts facts, View view, int lod) {
        float age = timelineAge(facts);
        int ringSegments = lod == 0 ? 24 : lod == 1 ? 16 : 10;
        int moteCount = lod == 0 ? 11 : lod == 1 ? 7 : 4;
        for (int index = 0; index < facts.targets().size(); index++) {
            TargetFacts target = facts.targets().get(index);
            if (target.skipped()) {
                continue;
            }
            float elapsed = age - TideOfRenewalEntity.scheduledArrivalAge(index);
            if (elapsed < 0.0F || elapsed > ARRIVAL_LIFETIME) {
                continue;
            }

            // Same fade and rise timing as renderArrivalColumns, so rings and motes stay in step
            // with the column.
            float fade = 1.0F - smooth(Mth.m_14036_((elapsed - 6.0F) / 4.0F, 0.0F, 1.0F));
            float rise = smooth(Mth.m_14036_(elapsed / 2.0F, 0.0F, 1.0F));
            Vec3 base = target.center().m_82520_(0.0D, -target.height() * 0.5D + 0.035D, 0.0D);
            // Gold ring at the feet and a narrower water ring that rides up with the column's top
            // edge.
            emitHorizontalBand(consumer, pose, normal, base, Math.max(0.48F, target.width() * 0.70F),
                    0.045F, HEAL_GOLD, Math.round(fade * 218.0F), ringSegments, view);
            emitHorizontalBand(consumer, pose, normal, base.m_82520_(0.0D, ARRIVAL_COLUMN_HEIGHT * rise, 0.0D),
                    Math.max(0.34F, target.width() * 0.56F), 0.035F, BRIGHT_WATER,
                    Math.round(fade * 192.0F), ringSegments, view);

            for (int mote = 0; mote < moteCount; mote++) {
                // Seed mixes target index and mote number so motes differ between targets.
                int seed = mix32(facts.seed() ^ (index * 0x51D7348D) ^ (mote * 0x6D2B79F5));
                float phase = fractional(hash01(seed ^ 0x11) + elapsed * (0.075F + hash01(seed ^ 0x13) * 0.035F));
                // Even motes orbit one way and odd motes the other as elapsed grows.
                float angle = hash01(seed ^ 0x17) * 6.2831855F + elapsed * 0.16F * (mote % 2 == 0 ? 1.0F : -1.0F);
                float radius = 0.26F + hash01(seed ^ 0x1D) * Math.max(0.30F, target.width() * 0.42F);
                // Motes loop upward from 0.18 to 2.36 above the base as phase wraps.
                Vec3 point = base.m_82520_(Mth.m_14089_(angle) * radius,
                        0.18D + phase * 2.18D,
                        Mth.m_14031_(angle) * radius);
                if (!view.crosshairSafe(point)) {
                    continue;
                }
                float size = 0.038F + hash01(seed ^ 0x1F) * 0.046F;
                emitBillboard(consumer, pose, normal, point, view.right(), view.up(), size, size,
                        mote % 2 == 0 ? HEAL_GOLD : HEAL_GREEN,
                        Math.round(fade * (178.0F + hash01(seed ^ 0x25) * 70.0F)));
            }

            // Cleanse flash shows only for targets flagged cleansed, during the first 4 units
            // after arrival.
            if (target.cleansed() && elapsed <= 4.0F) {
                renderCleanseFlash(consumer, pose, normal, target.center(), elapsed, ringSegments, view);
            }
        }
    }

    private static void renderCleanseFlash(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Vec3 center, float elapsed, int segments, View view) {
        // Flash brightness falls from full to zero over 4 units while the ring widens from 0.30 to
        // 1.12 over 2.5 units.
        float flash = 1.0F - smooth(Mth.m_14036_(elapsed / 4.0F, 0.0F, 1.0F));
        float radius = 0.30F + smooth(Mth.m_14036_(elapsed / 2.5F, 0.0F, 1.0F)) * 0.82F;
        emitHorizontalBand(consumer, pose, normal, center, radius, 0.025F, CLEANSE_WHITE,
                Math.round(flash * 255.0F), segments, view);
        emitHorizontalBand(consumer, pose, normal, center.m_82520_(0.0D, 0.28D, 0.0D), radius * 0.72F,
                0.018F, CLEANSE_WHITE, Math.round(flash * 220.0F), segments, view);
        if (view.crosshairSafe(center)) {
            emitBillboard(consumer, pose, normal, center, view.right(), view.up(),
                    0.13F + radius * 0.12F, 0.46F + radius * 0.18F,
                    CLEANSE_WHITE, Math.round(flash * 245.0F));
            // Second billboard uses axes turned 45 degrees from the camera axes, crossing the
            // first to form a starburst.
            emitBillboard(consumer, pose, normal, center,
                    view.right().m_82549_(view.up()).m_82541_(),
                    view.up().m_82546_(view.right()).m_82541_(),
                    0.09F + radius * 0.08F, 0.32F + radius * 0.12F,
                    CLEANSE_WHITE, Math.round(flash * 218.0F));
        }
    }

    private static void renderFinale(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Facts facts, View view, int lod) {
        // Finale plays only once the tide is no longer active, has completed, and less than 20
        // units of releaseAge have passed.
        if (facts.active() || !facts.completed() || facts.releaseAge() < 0.0F || facts.releaseAge() > 20.0F) {
            return;
        }
        float progress = Mth.m_14036_(facts.releaseAge() / 20.0F, 0.0F, 1.0F);
        float fade = 1.0F - smooth(progress);
        int count = lod == 0 ? 18 : lod == 1 ? 11 : 6;
        for (int mote = 0; mote < count; mote++) {
            int seed = mix32(facts.seed() ^ (mote * 0x27D4EB2D) ^ 0x71B5A9C3);
            // hash01 can return exactly 1.0, which would give an index equal to the size, so the
            // result is clamped to the last target.
            int routeIndex = Math.min(facts.targets().size() - 1,
                    Math.max(0, (int) (hash01(seed ^ 0x0D) * facts.targets().size())));
            Vec3 route = facts.targets().get(routeIndex).center();
            float angle = hash01(seed ^ 0x11) * 6.2831855F + progress * 0.65F;
            // Motes drift outward and turn slowly as progress grows, with the spread radius rising
            // from at most 0.85 to at most 1.40.
            float radius = 0.20F + hash01(seed ^ 0x13) * (0.65F + progress * 0.55F);
            Vec3 point = route.m_82520_(Mth.m_14089_(angle) * radius,
                    -0.35D + hash01(seed ^ 0x17) * 2.10D + progress * (0.45D + hash01(seed ^ 0x1D) * 0.85D),
                    Mth.m_14031_(angle) * radius);
            if (!view.crosshairSafe(point)) {
                continue;
            }
            float size = 0.045F + hash01(seed ^ 0x1F) * 0.075F;
            // Every fifth mote is a tall, brighter white spark; the rest alternate gold and water.
            int color = mote % 5 == 0 ? CLEANSE_WHITE : (mote % 2 == 0 ? HEAL_GOLD : BRIGHT_WATER);
            int opacity = Math.round(fade * (mote % 5 == 0 ? 222.0F : 112.0F));
            emitBillboard(consumer, pose, normal, point, view.right(), view.up(), size,
                    mote % 5 == 0 ? size * 1.80F : size * 0.72F, color, opacity);
        }
    }

    private static RouteSample routeSample(Facts facts, float activeAge) {
        // Picks the first segment whose arrival is not yet past, falling back to the last one once
        // every arrival is behind.
        int last = facts.targets().size() - 1;
        int index = last;
        for (int candidate = 0; candidate <= last; candidate++) {
            if (activeAge <= TideOfRenewalEntity.scheduledArrivalAge(candidate)) {
                index = candidate;
                break;
            }
        }
        float startAge = segmentStartAge(index);
        float arrivalAge = TideOfRenewalEntity.scheduledArrivalAge(index);
        // Progress within that segment; the floor of 1 on duration matches renderTravelTrail so
        // head and trail agree.
        float progress = Mth.m_14036_((activeAge - startAge) / Math.max(1.0F, arrivalAge - startAge), 0.0F, 1.0F);
        Vec3 point = curvePoint(facts, index, progress);
        // Direction comes from points 0.025 ahead and behind on the curve, clipped at the segment
        // ends.
        Vec3 ahead = curvePoint(facts, index, Math.min(1.0F, progress + 0.025F));
        Vec3 behind = curvePoint(facts, index, Math.max(0.0F, progress - 0.025F));
        Vec3 direction = ahead.m_82546_(behind);
        // When the curve gives no usable direction, fall back to the straight segment, then to a
        // fixed axis, so normalising never divides by zero.
        if (direction.m_82556_() < 1.0e-8D) {
            direction = segmentEnd(facts, index).m_82546_(segmentStart(facts, index));
        }
        if (direction.m_82556_() < 1.0e-8D) {
            direction = new Vec3(0.0D, 0.0D, 1.0D);
        }
        return new RouteSample(point, direction.m_82541_());
    }

    private static Vec3 curvePoint(Facts facts, int index, float progress) {
        // Position is eased along the straight line, then lifted and bent sideways by sin(pi*t),
        // which is zero at both ends so consecutive segments meet exactly at target centres.
        float t = Mth.m_14036_(progress, 0.0F, 1.0F);
        float eased = smooth(t);
        Vec3 start = segmentStart(facts, index);
        Vec3 end = segmentEnd(facts, index);
        Vec3 delta = end.m_82546_(start);
        double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_
                + delta.f_82481_ * delta.f_82481_);
        // For a purely vertical segment there is no horizontal perpendicular, so a fixed axis is
        // used for the bend.
        Vec3 side = horizontal < 1.0e-6D
                ? new Vec3(1.0D, 0.0D, 0.0D)
                : new Vec3(-delta.f_82481_ / horizontal, 0.0D, delta.f_82479_ / horizontal);
        // Same per-index seed formula as the arrival motes; only the hash salt differs, and it
        // fixes the bend's side and size for each segment.
        int seed = mix32(facts.seed() ^ (index * 0x51D7348D));
        double arch = Math.sin(Math.PI * t);
        // Lift scales with segment length up to 1.15; a length of 10 gives 0.24 + 0.55 = 0.79 at
        // mid-segment.
        double lift = arch * Math.min(1.15D, 0.24D + delta.m_82553_() * 0.055D);
        double bend = arch * signedHash(seed ^ 0x11) * Math.min(0.95D, 0.16D + horizontal * 0.05D);
        return start.m_82549_(delta.m_82490_(eased))
                .m_82549_(side.m_82490_(bend))
                .m_82520_(0.0D, lift, 0.0D);
    }

    private static Vec3 segmentStart(Facts facts, int index) {
        return index <= 0 ? facts.anchor() : facts.targets().get(index - 1).center();
    }

    private static Vec3 segmentEnd(Facts facts, int index) {
        // Index is clamped into the list, so the last index or below zero still maps to a real
        // target; the list must not be empty.
        return facts.targets().get(Mth.m_14045_(index, 0, facts.targets().size() - 1)).center();
    }

    private static float segmentStartAge(int index) {
        // Segment 0 starts at age 0; later segments start when the previous target is reached.
        return index <= 0 ? 0.0F : TideOfRenewalEntity.scheduledArrivalAge(index - 1);
    }

    private static float timelineAge(Facts facts) {
        // While active this is activeAge; after release releaseAge is added so arrival effects
        // keep running.
        return facts.activeAge() + (facts.active() ? 0.0F : facts.releaseAge());
    }

    private static float terminalFade(Facts facts) {
        // Full strength while active, then fades over 5 units of releaseAge; at 2.5 it is 0.5.
        return facts.active() ? 1.0F
                : 1.0F - smooth(Mth.m_14036_(facts.releaseAge() / 5.0F, 0.0F, 1.0F));
    }

    private static Vec3 horizontalDirection(Vec3 value) {
        Vec3 horizontal = new Vec3(value.f_82479_, 0.0D, value.f_82481_);
        // Drops the vertical part so effects stay upright; a straight up or down direction falls
        // back to a fixed horizontal axis.
        return horizontal.m_82556_() < 1.0e-8D ? new Vec3(0.0D, 0.0D, 1.0D) : horizontal.m_82541_();
    }

    private static void emitVerticalCylinder(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Vec3 base, float radius, float height, int segments, int color, int opacity, View view) {
        // Skips invisible or degenerate cylinders, such as a curtain whose rise is still zero.
        if (radius <= 0.005F || height <= 0.005F || opacity <= 0) {
            return;
        }
        for (int segment = 0; segment < segments; segment++) {
            float a0 = segment * 6.2831855F / segments;
            float a1 = (segment + 1) * 6.2831855F / segments;
            Vec3 b0 = base.m_82520_(Mth.m_14089_(a0) * radius, 0.0D, Mth.m_14031_(a0) * radius);
            Vec3 b1 = base.m_82520_(Mth.m_14089_(a1) * radius, 0.0D, Mth.m_14031_(a1) * radius);
            Vec3 t1 = b1.m_82520_(0.0D, height, 0.0D);
            Vec3 t0 = b0.m_82520_(0.0D, height, 0.0D);
            // Each side quad is tested by its own centre, so only the pieces near the crosshair
            // are dropped, not the whole cylinder.
            if (view.crosshairSafe(b0.m_82549_(b1).m_82549_(t1).m_82549_(t0).m_82490_(0.25D))) {
                texturedQuad(consumer, pose, normal, b0, b1, t1, t0,
                        color, opacity, WATER_LIGHT,
                        (float) segment / segments, 1.0F,
                        (float) (segment + 1) / segments, 0.0F);
            }
        }
    }

    /**
     * Draws a flat ring of radius plus and minus halfWidth at center's height, one quad per
     * segment.
     */
    private static void emitHorizontalBand(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Vec3 center, float radius, float halfWidth, int color, int opacity, int segments, View view) {
        if (radius <= 0.005F || opacity <= 0) {
            return;
        }
        for (int segment = 0; segment < segments; segment++) {
            float a0 = segment * 6.2831855F / segments;
            float a1 = (segment + 1) * 6.2831855F / segments;
            Vec3 middle = center.m_82520_(Mth.m_14089_((a0 + a1) * 0.5F) * radius, 0.0D,
                    Mth.m_14031_((a0 + a1) * 0.5F) * radius);
            if (!view.crosshairSafe(middle)) {
                continue;
            }
            // Inner radius is held at zero or more, so a band wider than its radius fills to the
            // centre instead of turning inside out.
            Vec3 in0 = center.m_82520_(Mth.m_14089_(a0) * Math.max(0.0F, radius - halfWidth), 0.0D,
                    Mth.m_14031_(a0) * Math.max(0.0F, radius - halfWidth));
            Vec3 in1 = center.m_82520_(Mth.m_14089_(a1) * Math.max(0.0F, radius - halfWidth), 0.0D,
                    Mth.m_14031_(a1) * Math.max(0.0F, radius - halfWidth));
            Vec3 out1 = center.m_82520_(Mth.m_14089_(a1) * (radius + halfWidth), 0.0D,
                    Mth.m_14031_(a1) * (radius + halfWidth));
            Vec3 out0 = center.m_82520_(Mth.m_14089_(a0) * (radius + halfWidth), 0.0D,
                    Mth.m_14031_(a0) * (radius + halfWidth));
            // Bands use a fixed packed light value rather than WATER_LIGHT.
            quad(consumer, pose, normal, in0, in1, out1, out0, color, opacity, 0x00F000F0);
        }
    }

    private static void emitBillboardLine(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Vec3 start, Vec3 end, float width, int color, int opacity, int packedLight, View view) {
        Vec3 middle = start.m_82549_(end).m_82490_(0.5D);
        if (opacity <= 0 || !view.crosshairSafe(middle)) {
            return;
        }
        Vec3 line = end.m_82546_(start);
        // Side is perpendicular to both the line and the direction to the camera, so the ribbon
        // faces the viewer.
        Vec3 sight = view.cameraPosition().m_82546_(middle);
        Vec3 side = line.m_82537_(sight);
        // When the line points straight at the camera the cross product vanishes, so the camera's
        // right axis is used instead.
        if (side.m_82556_() < 1.0e-8D) {
            side = view.right();
        }
        side = side.m_82541_().m_82490_(width);
        texturedQuad(consumer, pose, normal,
                start.m_82549_(side), end.m_82549_(side), end.m_82546_(side), start.m_82546_(side),
                color, opacity, packedLight, 0.0F, 0.0F, 1.0F, 1.0F);
    }

    private static void emitBillboard(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Vec3 center, Vec3 right, Vec3 up, float halfWidth, float halfHeight, int color, int opacity) {
        if (opacity <= 0) {
            return;
        }
        Vec3 r = right.m_82490_(halfWidth);
        Vec3 u = up.m_82490_(halfHeight);
        // Corners go top-left, top-right, bottom-right, bottom-left around center, facing the
        // camera through the right and up axes passed in.
        quad(consumer, pose, normal,
                center.m_82546_(r).m_82549_(u),
                center.m_82549_(r).m_82549_(u),
                center.m_82549_(r).m_82546_(u),
                center.m_82546_(r).m_82546_(u),
                color, opacity, 0x00F000F0);
    }

    private static void texturedQuad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int opacity, int packedLight,
            float u0, float v0, float u1, float v1) {
        // Face normal comes from the two edges out of corner a, falling back to straight up when
        // the quad is degenerate.
        Vec3 faceNormal = b.m_82546_(a).m_82537_(c.m_82546_(a));
        faceNormal = faceNormal.m_82556_() < 1.0e-8D
                ? new Vec3(0.0D, 1.0D, 0.0D) : faceNormal.m_82541_();
        // Four vertices in a, b, c, d order, with UVs placed so u0,v0 lands on a and u1,v1 on c.
        vertex(consumer, pose, normal, a, color, opacity, packedLight, faceNormal, u0, v0);
        vertex(consumer, pose, normal, b, color, opacity, packedLight, faceNormal, u1, v0);
        vertex(consumer, pose, normal, c, color, opacity, packedLight, faceNormal, u1, v1);
        vertex(consumer, pose, normal, d, color, opacity, packedLight, faceNormal, u0, v1);
    }

    private static void quad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d, int color, int opacity, int packedLight) {
        texturedQuad(consumer, pose, normal, a, b, c, d, color, opacity, packedLight,
                0.0F, 0.0F, 1.0F, 1.0F);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f pose, Matrix3f normal,
            Vec3 point, int color, int opacity, int packedLight,
            Vec3 faceNormal, float u, float v) {
        // Colour is split from 0xRRGGBB into three channels, with opacity as the alpha channel.
        consumer.m_252986_(pose, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                        Mth.m_14045_(opacity, 0, 255))
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, (float) faceNormal.f_82479_, (float) faceNormal.f_82480_,
                        (float) faceNormal.f_82481_)
                .m_5752_();
    }

    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        // Smoothstep: flat at 0 and 1 and 0.5 at 0.5; smooth(0.25) = 0.0625 * 2.5 = 0.15625.
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static float fractional(float value) {
        return value - Mth.m_14143_(value);
    }

    private static float hash01(int value) {
        // Keeps 24 bits of the mixed value and divides by 2^24 - 1, giving a float from 0 to 1
        // inclusive.
        return (mix32(value) >>> 8 & 0x00FFFFFF) / 16_777_215.0F;
    }

    private static float signedHash(int value) {
        // Maps hash01 onto -1 to 1, used for sideways and vertical offsets in either direction.
        return hash01(value) * 2.0F - 1.0F;
    }

    // Integer bit mixer used for deterministic per-mote randomness.
    private static int mix32(int value) {
        int mixed = value;
        // Alternating xor-shifts and odd multiplies spread each input bit across the result, so
        // nearby seeds such as mote numbers give unrelated values.
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        return mixed ^ (mixed >>> 16);
    }

    /**
     * A point on the route and the unit direction of travel there.
     */
    private record RouteSample(Vec3 position, Vec3 direction) {
    }

    /**
     * Per-frame snapshot of one tide; targets are in visiting order, and their positions in the
     * list are the indexes passed to scheduledArrivalAge.
     */
    public record Facts(int entityId, int ownerEntityId, Vec3 anchor, float activeAge,
            float releaseAge, int seed, boolean active, boolean completed, List<TargetFacts> targets) {
    }

    /**
     * One visited target: skipped targets get no arrival effects, and cleansed ones also get the
     * white flash.
     */
    public record TargetFacts(int entityId, Vec3 center, float width, float height,
            boolean cleansed, boolean skipped) {
    }

    /**
     * Camera state for one frame; right and up orient billboards, and look and cameraPosition
     * drive the crosshair test.
     */
    public record View(Vec3 cameraPosition, Vec3 look, Vec3 right, Vec3 up,
            boolean firstPerson, int localPlayerId) {
        // In first person, hides geometry close to the camera that sits near the crosshair.
        public boolean crosshairSafe(Vec3 point) {
            // Outside first person, or for a null point, nothing is hidden.
            if (!firstPerson || point == null) {
                return true;
            }
            Vec3 offset = point.m_82546_(cameraPosition);
            double distance = offset.m_82553_();
            // Points beyond 14.5 blocks, at the camera itself, or outside the crosshair cone stay
            // visible; a point 5 blocks ahead along look gives a dot of 1 and is hidden, while at
            // 15 blocks it shows.
            return distance >= FIRST_PERSON_GATE_DISTANCE || distance < 1.0e-5D
                    || offset.m_82490_(1.0D / distance).m_82526_(look) < FIRST_PERSON_CROSSHAIR_DOT;
        }
    }
}
