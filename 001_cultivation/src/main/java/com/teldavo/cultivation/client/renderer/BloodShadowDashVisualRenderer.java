/*
 * Draws a dash effect as textured quads: a mist trail along the route, a burst where the dash
 * began, fading afterimages, trailing ribbons while the dash is moving, and droplets that converge
 * at the arrival point. The render entry trims the entity's route to the distance reached at the
 * current visual age, then hands that route and its endpoint to each layer in turn. Each layer
 * derives sizes, offsets and jitter from the dash's visual seed through an integer hash, so the
 * layout stays stable between frames while ages and frame indices animate it. Every quad samples
 * one of eight equal columns of a single texture. When the owning player views in first person,
 * layers hide sprites near the crosshair, skip entirely, or swap to mist at the screen edges.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.BloodShadowDashEntity;
import com.teldavo.cultivation.event.BloodShadowDashHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class BloodShadowDashVisualRenderer {
    /**
     * Number of animation frames in the texture; it must stay a power of two because frame indices
     * are wrapped with & (FRAME_COUNT - 1), and emitAtlasQuad gives each frame a 32/256 slice of
     * the U range, so 8 frames fill it exactly.
     */
    public static final int FRAME_COUNT = 8;
    /**
     * Minimum distance in blocks between mist clusters along the route; longer routes spread
     * clusters further apart once MAX_MIST_CLUSTERS is reached.
     */
    public static final double MIST_CLUSTER_SPACING = 0.60;
    public static final int MAX_MIST_CLUSTERS = 20;

    /**
     * Distance from the route start before the first mist cluster; routes shorter than this get no
     * mist.
     */
    private static final double CLUSTER_START_OFFSET = 0.25;
    /**
     * Lifetimes in ticks of the start burst, of each afterimage sample and of the arrival burst.
     */
    private static final int START_BURST_TICKS = 4;
    private static final int AFTERIMAGE_LIFETIME_TICKS = 9;
    private static final int ARRIVAL_BURST_TICKS = 8;
    /**
     * Cosine of the half-angle of the cone around the look direction in which first-person sprites
     * are hidden; 0.90 is about 25.8 degrees.
     */
    private static final float FIRST_PERSON_CROSSHAIR_DOT = 0.90f;
    /**
     * Sprites at least this many blocks from the camera are never hidden by the crosshair check.
     */
    private static final double FIRST_PERSON_GATE_DISTANCE = 14.5;

    /**
     * RGB colours packed as 0xRRGGBB; emitVertex unpacks them per channel and takes alpha
     * separately.
     */
    private static final int DEEP_RED = 0x6F0716;
    private static final int BRIGHT_BLOOD = 0xC51D32;
    private static final int BLACK_RED = 0x26020A;

    private BloodShadowDashVisualRenderer() {}

    /**
     * Layers are drawn in a fixed order from one shared trimmed route, which always holds at least
     * one point, so its last element always exists. The currentEnd argument is only a fallback
     * second point for visualRoute; the cloak and arrival layers receive the end of the trimmed
     * route instead, so they follow the visible tip.
     */
    public static void render(VertexConsumer consumer,
                              Matrix4f matrix,
                              Matrix3f normal,
                              BloodShadowDashEntity dash,
                              Vec3 currentEnd,
                              float age,
                              float visualActiveAge,
                              Vec3 cameraRight,
                              Vec3 cameraUp,
                              Minecraft minecraft) {
        BloodShadowDashEntity.RouteView routeView = dash.routeView();
        // Distance along the route reached at the visual age; visualRoute cuts the route there so
        // the trail grows with the animation.
        double visualRouteDistance = routeView.distanceAtActiveAge(visualActiveAge);
        List<Vec3> route = visualRoute(dash, routeView.points(), currentEnd, visualRouteDistance);
        Vec3 routeEnd = route.get(route.size() - 1);
        renderRouteMist(consumer, matrix, normal, dash, route, age, minecraft);
        renderStartDissolve(consumer, matrix, normal, dash, age, cameraRight, cameraUp, minecraft);
        renderAfterimages(consumer, matrix, normal, dash, route, routeView, age, visualActiveAge, cameraRight, cameraUp, minecraft);
        renderDashCloak(consumer, matrix, normal, dash, route, routeEnd, age, cameraRight, cameraUp, minecraft);
        renderArrivalCondensation(consumer, matrix, normal, dash, routeEnd, age, cameraRight, cameraUp, minecraft);
    }

    private static void renderRouteMist(VertexConsumer consumer,
                                        Matrix4f matrix,
                                        Matrix3f normal,
                                        BloodShadowDashEntity dash,
                                        List<Vec3> route,
                                        float age,
                                        Minecraft minecraft) {
        double length = routeLength(route);
        // Short routes exit here, so the cluster arithmetic below never sees a negative span.
        if (length < CLUSTER_START_OFFSET) {
            return;
        }
        float mistLife = mistLife(dash, age);
        // Mist stays fully visible until the dash completes, then fades over the mist lifetime.
        float fade = dash.completionAge() < 0 ? 0.86f : 0.86f * (1f - smooth(mistLife));
        // The fade reaches 0 once the mist life reaches 1; e.g. mistLife 0.5 gives smooth 0.5 and
        // fade 0.43, and below 0.01 nothing is drawn.
        if (fade <= 0.01f) return;

        Vec3 routeEnd = route.get(route.size() - 1);
        Vec3 cameraPosition = minecraft.f_91063_.m_109153_().m_90583_();
        // Uses the nearer of the two route ends, so a camera standing at either end sees full
        // density.
        double cameraDistanceSqr = Math.min(cameraPosition.m_82557_(dash.start()), cameraPosition.m_82557_(routeEnd));
        // Thin out clusters for distant cameras.
        int stride = cameraDistanceSqr > 64.0 * 64.0 ? 3 : cameraDistanceSqr > 32.0 * 32.0 ? 2 : 1;
        // Example: a 5-block route gives ceil(4.75 / 0.6) + 1 = 9 clusters at spacing max(0.6,
        // 4.75 / 8) = 0.6; a 20-block route wants 34, is capped to 20, and spacing widens to 19.75
        // / 19 ≈ 1.04 so clusters still reach the end.
        int desiredClusters = Math.max(1, (int) Math.ceil((length - CLUSTER_START_OFFSET) / MIST_CLUSTER_SPACING) + 1);
        int clusterCount = Math.min(MAX_MIST_CLUSTERS, desiredClusters);
        double effectiveSpacing = clusterCount <= 1
                ? 0.0
                : Math.max(MIST_CLUSTER_SPACING, (length - CLUSTER_START_OFFSET) / (clusterCount - 1));
        for (int cluster = 0; cluster < clusterCount; cluster++) {
            // Stride 2 keeps clusters 0, 2, 4 and so on; the skip happens after the count and
            // spacing are fixed, so the kept clusters keep their positions and hashes as the
            // camera moves away.
            if (cluster % stride != 0) continue;
            // Per-cluster hash; every random-looking value below is a different XOR of it, so each
            // cluster keeps the same shape and jitter on every frame.
            int hash = dash.visualSeed() ^ (cluster * 0x6D2B79F5);
            double distance = CLUSTER_START_OFFSET + cluster * effectiveSpacing
                    + signedHash(hash ^ 0x13A5BA1D) * 0.08;
            // Jitter of up to ±0.08 is clamped back onto the route, so no cluster lands before the
            // start offset or past the end.
            distance = Math.max(CLUSTER_START_OFFSET, Math.min(length, distance));
            Vec3 visualDirection = routeDirectionAt(route, distance, dash.direction());
            Vec3 lateral = lateralAxis(visualDirection);
            Vec3 base = routePositionAt(route, distance)
                    .m_82549_(lateral.m_82490_(signedHash(hash ^ 0x51D7348D) * 0.34))
                    .m_82520_(0, 0.08, 0);
            // The crosshair test is made about halfway up the mist column rather than at its base.
            if (!crosshairSafe(minecraft, dash, base.m_82520_(0, 0.48, 0))) continue;

            // Each cluster starts at its own frame offset and advances one frame per whole tick;
            // e.g. age 10.4 with offset 5 gives (10 + 5) & 7 = 7.
            int frame = (Mth.m_14143_(age) + (mix32(hash) & (FRAME_COUNT - 1))) & (FRAME_COUNT - 1);
            float width = 0.30f + hash01(hash ^ 0x9E3779B9) * 0.22f;
            float height = 0.66f + hash01(hash ^ 0x41C64E6D) * 0.58f;
            // Pulse rehashes with the tick number, so the size flickers once per tick between 88%
            // and 100%.
            float pulse = 0.88f + 0.12f * hash01(hash ^ Mth.m_14143_(age));
            // Colour shifts from bright red towards near-black as the mist ages after completion,
            // with up to 0.16 of per-cluster variation.
            int tint = lerpColor(BRIGHT_BLOOD, BLACK_RED, Mth.m_14036_(mistLife * 0.74f + hash01(hash) * 0.16f, 0f, 1f));
            int opacity = alpha(fade * (0.58f + hash01(hash ^ 0x1D) * 0.30f));
            // Both cards share the same angle jitter, so they stay exactly a quarter turn apart
            // and only the pair's heading varies, by up to 0.18π; the crossed pair shows width
            // from any viewing side.
            for (int plane = 0; plane < 2; plane++) {
                float angle = (plane * 0.5f + hash01(hash ^ 0x2F) * 0.18f) * (float) Math.PI;
                Vec3 axis = new Vec3(Mth.m_14089_(angle), 0, Mth.m_14031_(angle));
                emitTexturedVerticalQuad(consumer, matrix, normal, base, axis, width * pulse, height * pulse,
                        frame, tint, opacity);
            }
        }
    }

    private static void renderStartDissolve(VertexConsumer consumer,
                                            Matrix4f matrix,
                                            Matrix3f normal,
                                            BloodShadowDashEntity dash,
                                            float age,
                                            Vec3 cameraRight,
                                            Vec3 cameraUp,
                                            Minecraft minecraft) {
        // Runs only for ages in [0, START_BURST_TICKS) and never for the owner in first person.
        if (age < 0 || age >= START_BURST_TICKS || isLocalFirstPerson(minecraft, dash)) return;
        // Progress eases from 0 to 1; e.g. age 1 gives smooth(0.25) = 0.15625.
        float progress = smooth(age / START_BURST_TICKS);
        float fade = 1f - progress;
        Vec3 center = dash.start().m_82520_(0, 0.06, 0);
        for (int shard = 0; shard < 7; shard++) {
            int hash = dash.visualSeed() ^ (shard * 0x045D9F3B);
            // Seven shards evenly spread around the start, each with up to ±0.2 radians of jitter.
            double angle = 6.2831855f * shard / 7.0 + signedHash(hash) * 0.20;
            Vec3 radial = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            // Shards drift outward to a radius of 0.22–0.80 blocks and rise slightly as progress
            // grows, each from its own height of up to 1.52.
            Vec3 position = center.m_82549_(radial.m_82490_(progress * (0.22 + hash01(hash) * 0.58)))
                    .m_82520_(0, hash01(hash ^ 0x1F) * 1.52 + progress * 0.18, 0);
            if (!crosshairSafe(minecraft, dash, position)) continue;
            int frame = (Mth.m_14143_(age) + shard * 3 + (mix32(hash) & (FRAME_COUNT - 1))) & (FRAME_COUNT - 1);
            emitBillboard(consumer, matrix, normal, position, cameraRight, cameraUp,
                    0.17f + hash01(hash ^ 0x11) * 0.11f,
                    0.46f + hash01(hash ^ 0x2B) * 0.34f,
                    frame, shard % 3 == 0 ? BRIGHT_BLOOD : DEEP_RED, alpha(fade * 0.74f));
        }
    }

    private static void renderAfterimages(VertexConsumer consumer,
                                          Matrix4f matrix,
                                          Matrix3f normal,
                                          BloodShadowDashEntity dash,
                                          List<Vec3> route,
                                          BloodShadowDashEntity.RouteView routeView,
                                          float age,
                                          float visualActiveAge,
                                          Vec3 cameraRight,
                                          Vec3 cameraUp,
                                          Minecraft minecraft) {
        // Afterimages stop entirely from age 19 and are never shown to the owner in first person.
        if (isLocalFirstPerson(minecraft, dash) || age >= 19.0f) return;
        double actualDistance = routeLength(route);
        Vec3 previous = null;
        for (int sample = 0; sample < 4; sample++) {
            // Sample s stands for the dash position s ticks earlier, so it appears only once at
            // least s ticks have passed.
            if (age + 0.001f < sample) continue;
            // Continuous dashes look up the route distance at an earlier visual age; other dashes
            // use a fixed 12-block scale times the handler's cumulative progress for that sample
            // index. Either way the result is capped at the trimmed route length.
            double sampleDistance = dash.usesContinuousMotionProfile()
                    ? Math.min(actualDistance, routeView.distanceAtActiveAge(Math.max(0.0, visualActiveAge - sample)))
                    : Math.min(actualDistance, 12.0 * BloodShadowDashHandler.cumulativeProgress(sample));
            Vec3 position = routePositionAt(route, sampleDistance);
            // Skip samples that would overlap the previous afterimage.
            if (previous != null && previous.m_82557_(position) < 0.35 * 0.35) continue;
            previous = position;
            // Older samples fade sooner: sample 2 at age 6.5 has sampleAge 4.5, so fade is 1 -
            // smooth(4.5 / 9) = 0.5.
            float sampleAge = age - sample;
            float fade = 1f - smooth(sampleAge / (float) AFTERIMAGE_LIFETIME_TICKS);
            Vec3 feet = position.m_82520_(0, 0.03, 0);
            // Hidden when the body's middle, 0.9 above the feet, falls inside the first-person
            // crosshair cone.
            if (!crosshairSafe(minecraft, dash, feet.m_82520_(0, 0.90, 0))) continue;
            int frame = (Mth.m_14143_(age) + sample * 3 + (mix32(dash.visualSeed()) & (FRAME_COUNT - 1))) & (FRAME_COUNT - 1);
            // A tall body card plus a smaller dark card at head height; the newest sample is
            // bright red, and base opacity drops by 0.07 and 0.05 for each older sample.
            emitBillboard(consumer, matrix, normal, feet, cameraRight, cameraUp,
                    0.44f, 1.72f, frame, sample == 0 ? BRIGHT_BLOOD : DEEP_RED,
                    alpha(fade * (0.62f - sample * 0.07f)));
            emitBillboard(consumer, matrix, normal, feet.m_82549_(cameraUp.m_82490_(1.16)), cameraRight, cameraUp,
                    0.30f, 0.70f, (frame + 2) & (FRAME_COUNT - 1), BLACK_RED,
                    alpha(fade * (0.48f - sample * 0.05f)));
        }
    }

    private static void renderDashCloak(VertexConsumer consumer,
                                        Matrix4f matrix,
                                        Matrix3f normal,
                                        BloodShadowDashEntity dash,
                                        List<Vec3> route,
                                        Vec3 currentEnd,
                                        float age,
                                        Vec3 cameraRight,
                                        Vec3 cameraUp,
                                        Minecraft minecraft) {
        // Only drawn while the dash is still moving.
        if (!dash.isDashing()) return;
        // The owner in first person gets screen-edge mist instead of ribbons.
        if (isLocalFirstPerson(minecraft, dash)) {
            renderFirstPersonEdgeMist(consumer, matrix, normal, dash, age, cameraRight, cameraUp, minecraft);
            return;
        }
        // Ribbons trail opposite the newest horizontal movement; lateralAxis gives the sideways
        // spread.
        Vec3 visualDirection = latestHorizontalRouteDirection(route, dash.direction());
        Vec3 lateral = lateralAxis(visualDirection);
        for (int ribbon = 0; ribbon < 8; ribbon++) {
            int hash = dash.visualSeed() ^ (ribbon * 0x27D4EB2D);
            double side = signedHash(hash) * 0.62;
            double height = 0.16 + hash01(hash ^ 0x17) * 1.58;
            // Each ribbon base sits up to 0.62 to either side and 0.16–1.74 high around the
            // visible tip, pulled 0.06 back; its tip reaches 0.62–1.84 further back with up to
            // ±0.24 of vertical wobble.
            Vec3 base = currentEnd.m_82549_(lateral.m_82490_(side)).m_82520_(0, height, 0)
                    .m_82546_(visualDirection.m_82490_(0.06));
            Vec3 tip = base.m_82546_(visualDirection.m_82490_(0.62 + hash01(hash ^ 0x29) * 1.22))
                    .m_82520_(0, signedHash(hash ^ 0x47) * 0.24, 0);
            int frame = (Mth.m_14143_(age) + (mix32(hash) & (FRAME_COUNT - 1))) & (FRAME_COUNT - 1);
            // Opacity falls with index: ribbon 0 uses 0.62 (alpha 158) and ribbon 7 uses 0.375
            // (alpha 96).
            emitTexturedRibbon(consumer, matrix, normal, base, tip, cameraRight,
                    0.12f + hash01(hash ^ 0x11) * 0.13f, frame,
                    ribbon % 3 == 0 ? BRIGHT_BLOOD : DEEP_RED,
                    alpha(0.62f - ribbon * 0.035f));
        }
    }

    private static void renderFirstPersonEdgeMist(VertexConsumer consumer,
                                                  Matrix4f matrix,
                                                  Matrix3f normal,
                                                  BloodShadowDashEntity dash,
                                                  float age,
                                                  Vec3 cameraRight,
                                                  Vec3 cameraUp,
                                                  Minecraft minecraft) {
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPosition = camera.m_90583_();
        // The look vector is normalized so the forward offsets below are measured in blocks.
        Vec3 look = new Vec3(camera.m_253058_().x(), camera.m_253058_().y(), camera.m_253058_().z()).m_82541_();
        for (int edge = 0; edge < 6; edge++) {
            int hash = dash.visualSeed() ^ (edge * 0x045D9F3B);
            // Even edges go left and odd edges right, giving three sprites per side.
            double side = edge % 2 == 0 ? -1.0 : 1.0;
            // Centers sit 0.80–0.90 ahead of the camera and 0.72–0.89 to the side, from 0.18 below
            // to 0.18 above eye level.
            Vec3 center = cameraPosition.m_82549_(look.m_82490_(0.80 + edge * 0.02))
                    .m_82549_(cameraRight.m_82490_(side * (0.72 + hash01(hash) * 0.17)))
                    .m_82546_(cameraUp.m_82490_(0.18 - hash01(hash ^ 0x1F) * 0.36));
            int frame = (Mth.m_14143_(age) + edge * 3 + (mix32(hash) & (FRAME_COUNT - 1))) & (FRAME_COUNT - 1);
            // Opacity steps down from 0.34 at edge 0 to 0.215 at edge 5 (alpha 87 to 55).
            emitBillboard(consumer, matrix, normal, center, cameraRight, cameraUp,
                    0.07f + hash01(hash ^ 0x11) * 0.05f,
                    0.28f + hash01(hash ^ 0x2F) * 0.24f,
                    frame, edge % 3 == 0 ? BRIGHT_BLOOD : DEEP_RED, alpha(0.34f - edge * 0.025f));
        }
    }

    private static void renderArrivalCondensation(VertexConsumer consumer,
                                                  Matrix4f matrix,
                                                  Matrix3f normal,
                                                  BloodShadowDashEntity dash,
                                                  Vec3 currentEnd,
                                                  float age,
                                                  Vec3 cameraRight,
                                                  Vec3 cameraUp,
                                                  Minecraft minecraft) {
        // No arrival burst until the dash has a completion age.
        if (dash.completionAge() < 0) return;
        float arrivalAge = age - dash.completionAge();
        // Visible for ARRIVAL_BURST_TICKS ticks after completion; e.g. completion at 20 and age 23
        // gives progress smooth(3 / 8) ≈ 0.316.
        if (arrivalAge < 0 || arrivalAge >= ARRIVAL_BURST_TICKS) return;
        float progress = smooth(arrivalAge / ARRIVAL_BURST_TICKS);
        float fade = 1f - progress;
        Vec3 center = currentEnd.m_82520_(0, 0.18, 0);
        for (int drop = 0; drop < 16; drop++) {
            int hash = dash.visualSeed() ^ (drop * 0x6D2B79F5);
            float angle = 6.2831855f * drop / 16.0f + signedHash(hash) * 0.22f;
            // Radius and lift both shrink to zero as progress reaches 1, so the 16 drops converge
            // onto the arrival point rather than spreading out.
            double radius = (1.0 - progress) * (0.52 + hash01(hash ^ 0x11) * 1.08);
            Vec3 radial = new Vec3(Mth.m_14089_(angle), 0, Mth.m_14031_(angle));
            Vec3 position = center.m_82549_(radial.m_82490_(radius))
                    .m_82520_(0, hash01(hash ^ 0x1F) * 1.38 * (1.0 - progress), 0);
            if (!crosshairSafe(minecraft, dash, position)) continue;
            int frame = (Mth.m_14143_(age) + drop + (mix32(hash) & (FRAME_COUNT - 1))) & (FRAME_COUNT - 1);
            emitBillboard(consumer, matrix, normal, position, cameraRight, cameraUp,
                    0.055f + hash01(hash ^ 0x2B) * 0.055f,
                    0.16f + hash01(hash ^ 0x35) * 0.24f,
                    frame, drop % 4 == 0 ? BRIGHT_BLOOD : DEEP_RED, alpha(fade * 0.84f));
        }
    }

    /**
     * A card whose width follows a fixed horizontal axis and whose height rises straight up, so it
     * does not turn with the camera; it spans from base - axis * halfWidth to base + axis *
     * halfWidth.
     */
    private static void emitTexturedVerticalQuad(VertexConsumer consumer,
                                                 Matrix4f matrix,
                                                 Matrix3f normal,
                                                 Vec3 base,
                                                 Vec3 axis,
                                                 float halfWidth,
                                                 float height,
                                                 int frame,
                                                 int tint,
                                                 int opacity) {
        Vec3 width = axis.m_82490_(halfWidth);
        Vec3 top = base.m_82520_(0, height, 0);
        emitAtlasQuad(consumer, matrix, normal,
                top.m_82546_(width), top.m_82549_(width), base.m_82549_(width), base.m_82546_(width),
                frame, tint, opacity);
    }

    /**
     * A camera-facing card standing on base: the width runs along the camera's right vector and
     * the height along its up vector.
     */
    private static void emitBillboard(VertexConsumer consumer,
                                      Matrix4f matrix,
                                      Matrix3f normal,
                                      Vec3 base,
                                      Vec3 right,
                                      Vec3 up,
                                      float halfWidth,
                                      float height,
                                      int frame,
                                      int tint,
                                      int opacity) {
        Vec3 width = right.m_82490_(halfWidth);
        Vec3 top = base.m_82549_(up.m_82490_(height));
        emitAtlasQuad(consumer, matrix, normal,
                top.m_82546_(width), top.m_82549_(width), base.m_82549_(width), base.m_82546_(width),
                frame, tint, opacity);
    }

    /**
     * A strip from base to tip whose width runs along the given axis; the cloak passes camera
     * right, so each ribbon's width lies across the view.
     */
    private static void emitTexturedRibbon(VertexConsumer consumer,
                                           Matrix4f matrix,
                                           Matrix3f normal,
                                           Vec3 base,
                                           Vec3 tip,
                                           Vec3 axis,
                                           float halfWidth,
                                           int frame,
                                           int tint,
                                           int opacity) {
        Vec3 width = axis.m_82490_(halfWidth);
        emitAtlasQuad(consumer, matrix, normal,
                tip.m_82546_(width), tip.m_82549_(width), base.m_82549_(width), base.m_82546_(width),
                frame, tint, opacity);
    }

    private static void emitAtlasQuad(VertexConsumer consumer,
                                      Matrix4f matrix,
                                      Matrix3f normal,
                                      Vec3 topLeft,
                                      Vec3 topRight,
                                      Vec3 bottomRight,
                                      Vec3 bottomLeft,
                                      int frame,
                                      int tint,
                                      int opacity) {
        // floorMod folds negative or oversized frame numbers into 0–7.
        int safeFrame = Math.floorMod(frame, FRAME_COUNT);
        // Each frame is a 32-unit column of a 256-unit-wide texture, inset half a unit on each
        // side so neighbouring frames don't bleed in; frame 3 spans u 96.5/256 to 127.5/256, and V
        // covers 4 to 252 of 256.
        float u0 = (safeFrame * 32.0f + 0.5f) / 256.0f;
        float u1 = ((safeFrame + 1) * 32.0f - 0.5f) / 256.0f;
        float v0 = 4.0f / 256.0f;
        float v1 = 252.0f / 256.0f;
        // Vertices go top-left, top-right, bottom-right, bottom-left, matching the corner order
        // the emit helpers pass in.
        emitVertex(consumer, matrix, normal, topLeft, u0, v0, tint, opacity);
        emitVertex(consumer, matrix, normal, topRight, u1, v0, tint, opacity);
        emitVertex(consumer, matrix, normal, bottomRight, u1, v1, tint, opacity);
        emitVertex(consumer, matrix, normal, bottomLeft, u0, v1, tint, opacity);
    }

    private static void emitVertex(VertexConsumer consumer,
                                   Matrix4f matrix,
                                   Matrix3f normal,
                                   Vec3 point,
                                   float u,
                                   float v,
                                   int tint,
                                   int opacity) {
        // Colour comes from the packed tint, with the separate opacity clamped to 0–255; overlay,
        // light and an upward normal are the same for every vertex.
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_6122_((tint >> 16) & 255, (tint >> 8) & 255, tint & 255, Mth.m_14045_(opacity, 0, 255))
                .m_7421_(u, v)
                .m_86008_(0)
                .m_85969_(15728880)
                .m_252939_(normal, 0f, 1f, 0f)
                .m_5752_();
    }

    /**
     * Returns true when a point may be drawn. Only the owning local player, viewing through their
     * own entity in first person, is filtered: for them a point is hidden when it is nearer than
     * FIRST_PERSON_GATE_DISTANCE and its direction from the camera lies inside the
     * FIRST_PERSON_CROSSHAIR_DOT cone.
     */
    private static boolean crosshairSafe(Minecraft minecraft,
                                         BloodShadowDashEntity dash,
                                         Vec3 point) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || player.m_19879_() != dash.ownerEntityId()
                || minecraft.m_91288_() != player
                || !minecraft.f_91066_.m_92176_().m_90612_()) {
            return true;
        }
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 offset = point.m_82546_(camera.m_90583_());
        double distance = offset.m_82553_();
        // Points almost exactly at the camera are kept, which avoids dividing by a near-zero
        // distance below.
        if (distance >= FIRST_PERSON_GATE_DISTANCE || distance < 1.0e-5) return true;
        Vec3 look = new Vec3(camera.m_253058_().x(), camera.m_253058_().y(), camera.m_253058_().z()).m_82541_();
        // Example: a point 3 blocks straight ahead has dot 1.0 and is hidden; one 3 blocks ahead
        // and 3 to the side has dot ≈ 0.71 and is drawn.
        return offset.m_82490_(1.0 / distance).m_82526_(look) < FIRST_PERSON_CROSSHAIR_DOT;
    }

    /**
     * Same owner, camera-entity and first-person tests as crosshairSafe, used by layers that skip
     * or swap their whole effect.
     */
    private static boolean isLocalFirstPerson(Minecraft minecraft, BloodShadowDashEntity dash) {
        LocalPlayer player = minecraft.f_91074_;
        return player != null && player.m_19879_() == dash.ownerEntityId()
                && minecraft.m_91288_() == player
                && minecraft.f_91066_.m_92176_().m_90612_();
    }

    /**
     * Returns a unit horizontal vector perpendicular to the direction's horizontal part, e.g.
     * (0,0,1) gives (-1,0,0); straight-up or zero directions fall back to +X.
     */
    private static Vec3 lateralAxis(Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.f_82479_, 0, direction.f_82481_);
        if (horizontal.m_82556_() < 1.0e-8) return new Vec3(1, 0, 0);
        horizontal = horizontal.m_82541_();
        return new Vec3(-horizontal.f_82481_, 0, horizontal.f_82479_);
    }

    /**
     * Builds the route drawn this frame: invalid and near-duplicate points are dropped, an empty
     * route falls back to the dash start, a lone point gains currentEnd as a second point, and the
     * result is cut at the requested distance. The returned list is unmodifiable and holds at
     * least one point.
     */
    private static List<Vec3> visualRoute(BloodShadowDashEntity dash,
                                          List<Vec3> synchronizedRoute,
                                          Vec3 currentEnd,
                                          double requestedDistance) {
        List<Vec3> fullRoute = new ArrayList<>(Math.max(2, synchronizedRoute.size()));
        for (Vec3 point : synchronizedRoute) {
            if (point == null || !Double.isFinite(point.f_82479_) || !Double.isFinite(point.f_82480_) || !Double.isFinite(point.f_82481_)) {
                continue;
            }
            // Consecutive points closer than 1e-5 blocks (1e-10 squared) are merged, so the kept
            // legs have non-zero length.
            if (fullRoute.isEmpty() || fullRoute.get(fullRoute.size() - 1).m_82557_(point) > 1.0e-10) {
                fullRoute.add(point);
            }
        }
        if (fullRoute.isEmpty()) fullRoute.add(dash.start());
        if (fullRoute.size() == 1 && currentEnd != null
                && fullRoute.get(0).m_82557_(currentEnd) > 1.0e-10) {
            fullRoute.add(currentEnd);
        }

        // Trim the route to the distance visible at the current animation age.
        double remaining = Math.max(0.0, Math.min(routeLength(fullRoute), requestedDistance));
        List<Vec3> visibleRoute = new ArrayList<>(fullRoute.size());
        visibleRoute.add(fullRoute.get(0));
        // Example: route (0,0,0) → (4,0,0) → (4,0,3) with 5 requested keeps the first leg whole,
        // leaves 1 block, and ends on the interpolated point (4,0,1).
        for (int index = 1; index < fullRoute.size() && remaining > 1.0e-8; index++) {
            Vec3 from = fullRoute.get(index - 1);
            Vec3 to = fullRoute.get(index);
            double legLength = from.m_82554_(to);
            if (legLength <= 1.0e-8) continue;
            // The 1e-8 tolerance keeps a whole leg rather than adding an interpolated endpoint
            // that nearly duplicates it.
            if (remaining >= legLength - 1.0e-8) {
                visibleRoute.add(to);
                remaining -= legLength;
            } else {
                visibleRoute.add(from.m_82549_(to.m_82546_(from).m_82490_(remaining / legLength)));
                remaining = 0.0;
            }
        }
        return List.copyOf(visibleRoute);
    }

    /**
     * Sum of straight-line leg lengths; 0 for empty or single-point routes.
     */
    private static double routeLength(List<Vec3> route) {
        double length = 0.0;
        for (int index = 1; index < route.size(); index++) {
            length += route.get(index - 1).m_82554_(route.get(index));
        }
        return length;
    }

    /**
     * Walks the legs until the distance falls inside one and interpolates there; distances past
     * the end give the last point and negative ones the first. An empty route yields the zero
     * vector.
     */
    private static Vec3 routePositionAt(List<Vec3> route, double requestedDistance) {
        if (route.isEmpty()) return Vec3.f_82478_;
        double remaining = Math.max(0.0, requestedDistance);
        for (int index = 1; index < route.size(); index++) {
            Vec3 from = route.get(index - 1);
            Vec3 to = route.get(index);
            double legLength = from.m_82554_(to);
            if (legLength <= 1.0e-8) continue;
            if (remaining <= legLength) return from.m_82549_(to.m_82546_(from).m_82490_(remaining / legLength));
            remaining -= legLength;
        }
        return route.get(route.size() - 1);
    }

    /**
     * Returns the unit direction of the leg containing the distance, or of the last non-zero leg
     * when past the end; with no usable leg it uses the normalized fallback, or +Z when the
     * fallback is null or zero.
     */
    private static Vec3 routeDirectionAt(List<Vec3> route,
                                         double requestedDistance,
                                         Vec3 fallback) {
        double remaining = Math.max(0.0, requestedDistance);
        Vec3 lastDirection = fallback;
        for (int index = 1; index < route.size(); index++) {
            Vec3 delta = route.get(index).m_82546_(route.get(index - 1));
            double legLength = delta.m_82553_();
            if (legLength <= 1.0e-8) continue;
            lastDirection = delta.m_82490_(1.0 / legLength);
            // A distance exactly on a joint takes the earlier leg's direction.
            if (remaining <= legLength + 1.0e-8) return lastDirection;
            remaining -= legLength;
        }
        return lastDirection == null || lastDirection.m_82556_() < 1.0e-8
                ? new Vec3(0, 0, 1) : lastDirection.m_82541_();
    }

    /**
     * Scans from the end for the newest leg with horizontal movement and returns that whole leg
     * normalized, so its vertical part is kept; purely vertical legs are skipped.
     */
    private static Vec3 latestHorizontalRouteDirection(List<Vec3> route, Vec3 fallback) {
        for (int index = route.size() - 1; index > 0; index--) {
            Vec3 delta = route.get(index).m_82546_(route.get(index - 1));
            if (delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_ > 1.0e-8) return delta.m_82541_();
        }
        return fallback == null || fallback.m_82556_() < 1.0e-8
                ? new Vec3(0, 0, 1) : fallback.m_82541_();
    }

    /**
     * 0 before completion, then the elapsed share of the mist duration clamped to 0–1; e.g.
     * completion 20, duration 40 and age 30 give 0.25. A duration below 1 is treated as 1.
     */
    private static float mistLife(BloodShadowDashEntity dash, float age) {
        if (dash.completionAge() < 0) return 0f;
        return Mth.m_14036_((age - dash.completionAge()) / Math.max(1, dash.effectiveMistDurationTicks()), 0f, 1f);
    }

    /**
     * Interpolates each 8-bit channel separately and floors it; amount 0 returns start and 1
     * returns end.
     */
    private static int lerpColor(int start, int end, float amount) {
        float clamped = Mth.m_14036_(amount, 0f, 1f);
        int r = Mth.m_14143_(Mth.m_14179_(clamped, (start >> 16) & 255, (end >> 16) & 255));
        int g = Mth.m_14143_(Mth.m_14179_(clamped, (start >> 8) & 255, (end >> 8) & 255));
        int b = Mth.m_14143_(Mth.m_14179_(clamped, start & 255, end & 255));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Smoothstep on the clamped input: 0.25 maps to 0.15625 and 0.5 to 0.5, with zero slope at
     * both ends.
     */
    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0f, 1f);
        return clamped * clamped * (3f - 2f * clamped);
    }

    /**
     * Converts a 0–1 opacity to a rounded 0–255 value, clamping out-of-range input.
     */
    private static int alpha(float value) {
        return Mth.m_14045_(Math.round(value * 255f), 0, 255);
    }

    /**
     * Integer bit mixer of alternating xor-shifts and multiplies, so nearby inputs such as
     * consecutive cluster indices give unrelated outputs; the same input always gives the same
     * output.
     */
    private static int mix32(int value) {
        int mixed = value;
        mixed ^= mixed >>> 16;
        mixed *= 0x7FEB352D;
        mixed ^= mixed >>> 15;
        mixed *= 0x846CA68B;
        return mixed ^ (mixed >>> 16);
    }

    /**
     * The low 16 mixed bits scaled to the range 0–1, both ends included.
     */
    private static float hash01(int value) {
        return (mix32(value) & 0xFFFF) / 65535.0f;
    }

    /**
     * Maps hash01 onto -1 to 1 for symmetric jitter.
     */
    private static float signedHash(int value) {
        return hash01(value) * 2.0f - 1.0f;
    }
}
