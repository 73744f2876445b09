/*
 * Builds the client-side look of a flame dash by writing quads into a caller-supplied
 * VertexConsumer, and spawns at most one vanilla FLAME particle per call. The public render
 * methods place pieces along the straight path from dash.start() toward an end point. They pass
 * through emitTongue, emitBillboardFlame, emitBillboardRect and emitHorizontalRing, then
 * emitTexturedFlameQuad or emitGradientQuad, and finally emitVertex. The class keeps no mutable
 * state: every jitter, size and frame offset comes from hashing dash.visualSeed() with fixed
 * constants, and animation comes from age. Cluster i sits near 0.3 + 0.6·i along the path, so
 * tongues, smoke, embers and particle tips line up. When the owner views in first person,
 * crosshairSafe drops pieces near the view centre, and some effects are skipped or swapped.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.event.FlameDashHandler;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Client-only flame rendering for Flame Dash.
 *
 * <p>Flame tongues are drawn from an 8-frame flame texture strip. Cluster phases are derived from
 * stable visual seeds rather than mutable state, so the same dash always looks the same.</p>
 */
public final class FlameDashVisualRenderer {
    /**
     * Distance between neighbouring cluster centres. With 20 clusters the last one sits near 0.3 +
     * 19 × 0.6 = 11.7 blocks from the start.
     */
    public static final double CLUSTER_SPACING = 0.6D;

    /**
     * Number of cluster slots shared by the flame tongues, the particle tips and the trail embers.
     */
    public static final int MAX_FLAME_CLUSTERS = 20;
    public static final int MAX_EMBER_BILLBOARDS = 8;
    public static final int MAX_PARTICLES_PER_GAME_TICK = 96;

    /**
     * Gap before cluster 0. A path shorter than this draws no clusters, smoke or embers.
     */
    private static final double CLUSTER_START_OFFSET = 0.3D;
    /**
     * Frames in the flame texture strip. Frame numbers are wrapped into 0–7 with & 7 or floorMod,
     * and each FRAME_* table below has one entry per frame.
     */
    public static final int FLAME_FRAME_COUNT = 8;
    /**
     * With 1, floor(age / FLAME_FRAME_HOLD_TICKS) equals floor(age), so the frame advances once
     * per tick.
     */
    public static final int FLAME_FRAME_HOLD_TICKS = 1;
    /**
     * The start flames and the start ring run while age is in [0, 4).
     */
    private static final int START_BURST_TICKS = 4;
    /**
     * Length of one afterimage's fade; copy n fades over ages n to n + 9.
     */
    private static final int AFTERIMAGE_TICKS = 9;
    /**
     * The arrival ring and sparks run for 8 ticks after dash.completionAge().
     */
    private static final int ARRIVAL_BURST_TICKS = 8;

    // Two smoke bursts at fixed cluster positions along the path.
    private static final int[] SMOKE_CLUSTER_INDEXES = {5, 15};

    // The rest of the 8-billboard ember budget drifts along the trail.
    private static final int TRAIL_EMBER_BILLBOARDS = MAX_EMBER_BILLBOARDS - SMOKE_CLUSTER_INDEXES.length;
    /**
     * Light value for smoke quads; flames, rings and sparks pass 0xF000F0 instead.
     */
    private static final int SMOKE_LIGHT = LightTexture.m_109885_(7, 7);
    /**
     * Cosine threshold for the crosshair cone; 0.90 is a half-angle of about 25.8 degrees around
     * the view direction.
     */
    private static final float FIRST_PERSON_CROSSHAIR_DOT = 0.90F;
    /**
     * Only points nearer the camera than this are tested against the crosshair cone.
     */
    private static final double FIRST_PERSON_GATE_DISTANCE = 14.5D;

    // Per-frame multipliers for flame height, width and lean.
    private static final float[] FRAME_HEIGHT = {0.91F, 1.07F, 0.98F, 1.12F, 0.94F, 1.05F, 0.89F, 1.10F};
    private static final float[] FRAME_WIDTH = {0.96F, 1.05F, 0.91F, 1.08F, 1.00F, 0.94F, 1.07F, 0.98F};
    /**
     * Lean is added as a multiple of the plane's unit width vector, so 0.068 moves a tongue's top
     * 0.068 blocks sideways.
     */
    private static final float[] FRAME_LEAN = {-0.055F, 0.042F, -0.025F, 0.068F, -0.072F, 0.031F, -0.012F, 0.057F};

    /**
     * Only static helpers; no instances are made.
     */
    private FlameDashVisualRenderer() {
    }

    /**
     * Renders crossed flame tongues in clusters along the path from the dash start to the current end.
     * Distant dashes use fewer clusters and planes.
     */
    public static void renderFlameClusters(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            FlameDashEntity dash,
            Vec3 end,
            float age,
            Minecraft minecraft
    ) {
        // direction is used as a unit step, so distance × direction lands that many blocks along
        // the path.
        Vec3 direction = dash.direction();
        double tipDistance = dash.start().m_82554_(end);
        // Under 0.3 blocks even cluster 0 would lie past the tip.
        if (tipDistance < CLUSTER_START_OFFSET) {
            return;
        }

        // trailLife is 0 until the dash completes, then rises to 1 over the trail duration. It
        // drives both the tip fade and the white-to-dark-red tint in emitTongue.
        float trailLife = trailLife(dash, age);
        // Heights stay full until trailLife reaches 0.65, then shrink linearly to 60%. For
        // example, 0.825 gives 0.5 of the way, so the height factor is 0.8.
        float tipFade = trailLife <= 0.65F
                ? 1.0F
                : Mth.m_14179_((trailLife - 0.65F) / 0.35F, 1.0F, 0.6F);
        Vec3 lateral = lateralAxis(direction);
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Both values are squared distances, so the endpoint nearer the camera sets the detail
        // level. Points in the middle of the path are not considered.
        double nearestDistance = Math.min(camera.m_82557_(dash.start()), camera.m_82557_(end));
        // A squared distance over 4096 (64 blocks) keeps every third cluster, and over 1024 (32
        // blocks) every second. Stride 3 keeps clusters 0, 3, …, 18, which is 7 tongues.
        int detailStride = nearestDistance > 4096.0D ? 3
                : nearestDistance > 1024.0D ? 2
                : 1;

        for (int cluster = 0; cluster < MAX_FLAME_CLUSTERS; cluster++) {
            if (cluster % detailStride != 0) {
                continue;
            }
            // The per-cluster seed matches the one in emitVanillaFlameTip, so the particle tip
            // lands on the same jittered tongue drawn here.
            int seed = dash.visualSeed() ^ (cluster * 0x6D2B79F5);
            // The cluster distance is jittered by ±0.08 blocks, so cluster 5 sits between 3.22 and
            // 3.38 blocks along the path.
            double distance = CLUSTER_START_OFFSET
                    + cluster * CLUSTER_SPACING
                    + signedHash(seed ^ 0x13A5BA1D) * 0.08D;
            // A small tolerance keeps a cluster that sits exactly on the tip despite rounding.
            if (distance > tipDistance + 0.00001D) {
                continue;
            }

            // The base is offset sideways by up to ±0.32 blocks on the horizontal axis
            // perpendicular to the path.
            Vec3 base = dash.start()
                    .m_82549_(direction.m_82490_(distance))
                    .m_82549_(lateral.m_82490_(signedHash(seed ^ 0x51D7348D) * 0.32D));
            // The crosshair is tested 0.55 above the base, near the tongue's middle, and the whole
            // cluster is dropped if that point is hidden.
            if (!crosshairSafe(minecraft, dash, base.m_82520_(0.0D, 0.55D, 0.0D))) {
                continue;
            }
            // Each cluster gets 2 or 3 crossed planes, chosen by hash; the far levels force 2.
            int planes = 2 + (hash01(seed ^ 0x2745937B) > 0.48F ? 1 : 0);
            if (detailStride > 1) {
                planes = 2;
            }
            // A per-cluster frame offset keeps neighbouring tongues from flickering in step.
            int clusterFrameOffset = mix32(seed ^ 0x5F356495) & 7;
            // Example: age 10.4 with offset 5 gives (10 + 5) & 7 = 7.
            int animatedFrame = (Mth.m_14143_(age / FLAME_FRAME_HOLD_TICKS) + clusterFrameOffset) & 7;
            // Height 0.72–1.18 blocks before the frame and fade factors. baseWidth is later used
            // as a half-width, so each tongue is about 0.36–0.56 wide.
            float baseHeight = (0.72F + hash01(seed ^ 0x41C64E6D) * 0.46F)
                    * FRAME_HEIGHT[animatedFrame]
                    * tipFade;
            float baseWidth = (0.18F + hash01(seed ^ 0x9E3779B9) * 0.10F) * FRAME_WIDTH[animatedFrame];
            // The random yaw turns the cluster as a whole.
            float yaw = hash01(seed ^ 0x7F4A7C15) * (float) Math.PI * 2.0F;
            for (int plane = 0; plane < planes; plane++) {
                // The planes are spread over half a turn (π / planes), so 3 planes sit 60 degrees
                // apart and form a star.
                float angle = yaw + (float) Math.PI * plane / planes;
                Vec3 width = new Vec3(Mth.m_14089_(angle), 0.0D, Mth.m_14031_(angle));
                // For plane 0 the XOR term is 0, so the seed is used unchanged.
                float height = baseHeight * (0.95F + hash01(seed ^ plane * 0x045D9F3B) * 0.10F);
                float lean = FRAME_LEAN[animatedFrame]
                        + signedHash(seed ^ plane * 0x1B873593) * 0.045F;
                // trailLife is passed as normalizedAge, which tints tongues from white toward dark
                // red as the trail ages.
                emitTongue(consumer, pose, normal, base, width, baseWidth, height, lean, trailLife, animatedFrame);
            }
        }
    }

    /**
     * Short-lived flame tongues at the dash start. Skipped for the local player in first person and
     * kept out of the local player's crosshair.
     */
    public static void renderStartFlames(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            FlameDashEntity dash,
            float age,
            Minecraft minecraft
    ) {
        // Skipped outside [0, 4) ticks and in the owner's own first-person view, where the flames
        // would surround the camera.
        if (age < 0.0F || age >= START_BURST_TICKS || isLocalFirstPerson(minecraft, dash)) {
            return;
        }
        // The smoothstep progress grows the tongues from 1.35 to 2.05 in height while the
        // half-width narrows from 0.68 to 0.42.
        float progress = smooth(age / START_BURST_TICKS);
        float fade = 1.0F - progress;
        float visibleHeight = Mth.m_14179_(progress, 1.35F, 2.05F);
        float visibleWidth = Mth.m_14179_(progress, 0.68F, 0.42F);
        Vec3 base = dash.start().m_82520_(0.0D, 0.05D, 0.0D);
        // All three planes share the single base point, so one check drops or keeps the whole
        // burst.
        if (!crosshairSafe(minecraft, dash, base)) {
            return;
        }
        float yaw = hash01(dash.visualSeed() ^ 0x62A9D9ED) * (float) Math.PI * 2.0F;
        int baseFrame = Mth.m_14143_(age / FLAME_FRAME_HOLD_TICKS);
        for (int plane = 0; plane < 3; plane++) {
            float angle = yaw + (float) Math.PI * plane / 3.0F;
            Vec3 width = new Vec3(Mth.m_14089_(angle), 0.0D, Mth.m_14031_(angle));
            // Planes are offset by 3 frames each, and the seed adds a per-dash shift, so the three
            // tongues never show the same frame.
            int frame = (baseFrame + plane * 3 + (mix32(dash.visualSeed()) & 7)) & 7;
            float lean = signedHash(dash.visualSeed() ^ plane * 0x045D9F3B) * 0.18F;
            // normalizedAge starts at 0.18 and reaches 1.0 as fade drops, so the tint moves from
            // near white to dark red. Alpha starts at 0.86 × 255 ≈ 219.
            emitTongue(consumer, pose, normal, base, width, visibleWidth, visibleHeight, lean, 1.0F - fade * 0.82F,
                    frame, alpha(fade * 0.86F));
        }
    }

    /** Translucent afterimages along the path and a flame cloak around the dashing body. */
    public static void renderFlameAura(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            FlameDashEntity dash,
            Vec3 end,
            float age,
            Vec3 right,
            Vec3 up,
            Minecraft minecraft
    ) {
        // The afterimages are drawn before the cloak, and both write to the same consumer.
        renderAfterimages(consumer, pose, normal, dash, end, age, right, up, minecraft);
        renderDashFlameCloak(consumer, pose, normal, dash, end, age, right, up, minecraft);
    }

    /**
     * Spawns a single vanilla {@code FLAME} particle at the tip of one visible flame cluster.
     * Returns the number of particles spawned.
     */
    public static int emitVanillaFlameTip(
            ClientLevel level,
            FlameDashEntity dash,
            Minecraft minecraft,
            int remainingBudget
    ) {
        // Returns 0 without spawning when there is no budget, the dash is gone or inactive, or the
        // dash belongs to a different level.
        if (remainingBudget <= 0 || level == null || dash == null || dash.m_213877_()
                || !dash.isEffectActive() || dash.m_9236_() != level) {
            return 0;
        }
        Vec3 end = dash.m_20182_();
        double tipDistance = dash.start().m_82554_(end);
        // Counts clusters whose nominal distance fits in the path. For a tip at 3.0, floor(2.7 /
        // 0.6) + 1 = 5. For a tip at 0.1, floor(−0.33) + 1 = 0, which returns early.
        int visibleClusters = Math.min(MAX_FLAME_CLUSTERS,
                Mth.m_14107_((tipDistance - CLUSTER_START_OFFSET) / CLUSTER_SPACING) + 1);
        if (visibleClusters <= 0) {
            return 0;
        }

        // Rotate through visible clusters so successive particles come from different tongues.
        int cluster = Math.floorMod(dash.activeAge() + mix32(dash.visualSeed()), visibleClusters);
        // The seed and placement repeat renderFlameClusters' cluster math, so the particle starts
        // at one of the drawn tongues.
        int seed = dash.visualSeed() ^ (cluster * 0x6D2B79F5);
        double distance = CLUSTER_START_OFFSET
                + cluster * CLUSTER_SPACING
                + signedHash(seed ^ 0x13A5BA1D) * 0.08D;
        Vec3 base = dash.start()
                .m_82549_(dash.direction().m_82490_(distance))
                .m_82549_(lateralAxis(dash.direction()).m_82490_(signedHash(seed ^ 0x51D7348D) * 0.32D));
        // Since + binds tighter than &, this is (offset + activeAge) & 7, stepping the frame once
        // per active tick.
        int frame = (mix32(seed ^ 0x5F356495) & 7) + dash.activeAge() & 7;
        // Unlike the drawn tongues, this height leaves out tipFade.
        float height = (0.72F + hash01(seed ^ 0x41C64E6D) * 0.46F) * FRAME_HEIGHT[frame];
        // Placed at 92% of the tongue height, just under its tip.
        Vec3 tip = base.m_82520_(0.0D, height * 0.92D, 0.0D);
        // Squared-distance check: tips more than 64 blocks from the camera are skipped, as is the
        // case with no local player.
        if (minecraft.f_91074_ == null || minecraft.f_91063_.m_109153_().m_90583_().m_82557_(tip) > 64.0D * 64.0D) {
            return 0;
        }
        if (!crosshairSafe(minecraft, dash, tip)) {
            return 0;
        }
        // The particle gets a small random sideways drift of up to ±0.008 on x and z, and a fixed
        // upward 0.012.
        level.m_7106_(ParticleTypes.f_123744_, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                signedHash(seed ^ dash.activeAge()) * 0.008D, 0.012D,
                signedHash(seed ^ dash.activeAge() * 31) * 0.008D);
        return 1;
    }

    public static void renderGlow(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            FlameDashEntity dash,
            Vec3 end,
            float age,
            Vec3 right,
            Vec3 up,
            Minecraft minecraft
    ) {
        // The start burst, body sparks, arrival burst and trail embers each check their own time
        // window or dashing flag, so any number of them may draw on a given frame.
        renderStartBurst(consumer, pose, normal, dash, age, minecraft);
        renderBodySparks(consumer, pose, normal, dash, end, age, right, up, minecraft);
        renderArrivalBurst(consumer, pose, normal, dash, end, age, right, up, minecraft);
        renderTrailEmbers(consumer, pose, normal, dash, end, age, right, up, minecraft);
    }

    /** Two looping low smoke bursts at fixed positions on the path. */
    public static void renderSmoke(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            FlameDashEntity dash,
            Vec3 end,
            float age,
            Vec3 right,
            Vec3 up,
            Minecraft minecraft
    ) {
        // Same early exit as the clusters, for paths shorter than the first cluster.
        double tipDistance = dash.start().m_82554_(end);
        if (tipDistance < CLUSTER_START_OFFSET) {
            return;
        }
        for (int burst = 0; burst < SMOKE_CLUSTER_INDEXES.length; burst++) {
            int cluster = SMOKE_CLUSTER_INDEXES[burst];
            // Smoke uses the nominal cluster distance without jitter: 3.3 blocks for cluster 5 and
            // 9.3 for cluster 15.
            double distance = CLUSTER_START_OFFSET + cluster * CLUSTER_SPACING;
            if (distance > tipDistance) {
                continue;
            }
            int seed = dash.visualSeed() ^ (cluster * 0x6D2B79F5);
            // Wraps into [0, 18), so each burst loops every 18 ticks. The hash term of up to 17
            // ticks staggers the two bursts.
            float burstAge = Mth.m_14091_(age + hash01(seed) * 17.0F, 18.0F);
            float progress = smooth(burstAge / 18.0F);
            float fade = 1.0F - progress;
            Vec3 base = dash.start()
                    .m_82549_(dash.direction().m_82490_(distance))
                    .m_82549_(lateralAxis(dash.direction()).m_82490_(signedHash(seed) * 0.20D));
            // The puff rises 0.035 blocks per tick, from 0.34 up to about 0.97 above the path.
            Vec3 center = base.m_82520_(0.0D, 0.34D + burstAge * 0.035D, 0.0D);
            if (!crosshairSafe(minecraft, dash, center)) {
                continue;
            }
            // The half-width grows from 0.07 to about 0.18 over a loop, while alpha fades from
            // 0.34 × 255 ≈ 87 toward 0.
            float width = 0.07F + burstAge * 0.006F;
            float height = width * 1.25F;
            emitBillboardRect(consumer, pose, normal, center, right, up, width, height,
                    0x3A302D, alpha(fade * 0.34F), SMOKE_LIGHT);
        }
    }

    /**
     * Convenience overload that draws at full alpha, 255.
     */
    private static void emitTongue(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 base,
            Vec3 width,
            float halfWidth,
            float height,
            float lean,
            float normalizedAge,
            int frame
    ) {
        emitTongue(consumer, pose, normal, base, width, halfWidth, height, lean, normalizedAge, frame, 255);
    }

    private static void emitTongue(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 base,
            Vec3 width,
            float halfWidth,
            float height,
            float lean,
            float normalizedAge,
            int frame,
            int alpha
    ) {
        // The top is raised by height and shifted along the plane by lean. The quad is then
        // corners top-left, top-right, bottom-right, bottom-left, halfWidth out on each side.
        Vec3 top = base.m_82520_(0.0D, height, 0.0D).m_82549_(width.m_82490_(lean));
        emitTexturedFlameQuad(consumer, pose, normal,
                top.m_82546_(width.m_82490_(halfWidth)), top.m_82549_(width.m_82490_(halfWidth)),
                base.m_82549_(width.m_82490_(halfWidth)), base.m_82546_(width.m_82490_(halfWidth)),
                frame, lerpColor(0xFFFFFF, 0x8D2B20, normalizedAge), alpha);
    }

    private static void renderStartBurst(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            FlameDashEntity dash,
            float age,
            Minecraft minecraft
    ) {
        // Draws only during the first 4 ticks, like the start flames. It does not have their
        // first-person skip, only the crosshair test.
        if (age < 0.0F || age >= START_BURST_TICKS) {
            return;
        }
        float progress = smooth(age / START_BURST_TICKS);
        // The ring grows from 0.34 to 2.50 blocks and fades from alpha 0.88 × 255 ≈ 224.
        float radius = Mth.m_14179_(progress, 0.34F, 2.50F);
        int alpha = alpha((1.0F - progress) * 0.88F);
        Vec3 center = dash.start().m_82520_(0.0D, 0.05D, 0.0D);
        if (!crosshairSafe(minecraft, dash, center)) {
            return;
        }
        emitHorizontalRing(consumer, pose, normal, center, radius, 0xFF9D2C, alpha, dash.visualSeed());
        // The inner yellow ring is lifted 0.018 blocks and uses its own seed, so its jitter
        // differs from the outer ring's.
        emitHorizontalRing(consumer, pose, normal, center.m_82520_(0.0D, 0.018D, 0.0D),
                radius * 0.63F, 0xFFE06A, alpha((1.0F - progress) * 0.62F), dash.visualSeed() ^ 0x4F1BBCDC);
    }

    private static void renderAfterimages(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            FlameDashEntity dash,
            Vec3 end,
            float age,
            Vec3 right,
            Vec3 up,
            Minecraft minecraft
    ) {
        LocalPlayer localPlayer = minecraft.f_91074_;
        // Same test as isLocalFirstPerson. Afterimages of the owner would sit around the camera.
        boolean firstPerson = localPlayer != null
                && localPlayer.m_19879_() == dash.ownerEntityId()
                && minecraft.m_91288_() == localPlayer
                && minecraft.f_91066_.m_92176_().m_90612_();
        if (firstPerson) {
            return;
        }
        // The last copy (3) starts at age 3 and lasts 9 ticks, so by age 19 every copy has faded.
        if (age >= 19.0F) {
            return;
        }
        int copies = 4;
        double actualDistance = dash.start().m_82554_(end);
        Vec3 previous = null;
        for (int copy = 0; copy < copies; copy++) {
            // Copy n appears only once age reaches n.
            if (age + 0.001F < copy) {
                continue;
            }
            // The copy's position uses FlameDashHandler.cumulativeProgress scaled by 12, clamped
            // to the distance actually travelled.
            double capturedDistance = Math.min(actualDistance,
                    12.0D * FlameDashHandler.cumulativeProgress(copy));
            Vec3 captured = dash.start().m_82549_(dash.direction().m_82490_(capturedDistance));
            // Copies within 0.35 blocks of the last drawn one are skipped, so a short dash does
            // not stack copies in one place.
            if (previous != null && previous.m_82557_(captured) < 0.35D * 0.35D) {
                continue;
            }
            previous = captured;
            float copyAge = age - copy;
            float progress = smooth(copyAge / AFTERIMAGE_TICKS);
            float fade = 1.0F - progress;
            Vec3 feetPosition = captured.m_82520_(0.0D, 0.03D, 0.0D);
            // Each copy is shifted 3 frames from the previous one. The core copy below adds 2
            // more, so the two layers differ.
            int baseCopyFrame = Mth.m_14143_(age / FLAME_FRAME_HOLD_TICKS)
                    + copy * 3
                    + (mix32(dash.visualSeed()) & 7);
            // A larger tinted copy slightly behind, then a smaller white core copy.
            renderTexturedAfterimage(consumer, pose, normal, feetPosition.m_82546_(dash.direction().m_82490_(0.012D)),
                    right, up, baseCopyFrame, alpha(fade * (0.48F - copy * 0.04F)), 1.34F, 0xFFB28A);
            renderTexturedAfterimage(consumer, pose, normal, feetPosition, right, up,
                    baseCopyFrame + 2, alpha(fade * (0.70F - copy * 0.06F)), 1.12F, 0xFFFFFF);
        }
    }

    private static void renderDashFlameCloak(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            FlameDashEntity dash,
            Vec3 end,
            float age,
            Vec3 right,
            Vec3 up,
            Minecraft minecraft
    ) {
        // The cloak follows the body only while dashing.
        if (!dash.isDashing()) {
            return;
        }
        // In the owner's first-person view, small flames at the screen edges replace the body
        // cloak.
        if (isLocalFirstPerson(minecraft, dash)) {
            renderFirstPersonEdgeFire(consumer, pose, normal, dash, age, right, up, minecraft);
            return;
        }
        Vec3 lateral = lateralAxis(dash.direction());
        int baseFrame = Mth.m_14143_(age / FLAME_FRAME_HOLD_TICKS);
        double cameraDistance = minecraft.f_91063_.m_109153_().m_90583_().m_82557_(end);
        // Uses the squared distance to the dasher: no tongues beyond 64 blocks, 6 beyond 32,
        // otherwise 9.
        int tongues = cameraDistance > 64.0D * 64.0D ? 0
                : cameraDistance > 32.0D * 32.0D ? 6 : 9;
        for (int tongue = 0; tongue < tongues; tongue++) {
            int seed = dash.visualSeed() ^ (tongue * 0x6D2B79F5);
            int frame = (baseFrame + (mix32(seed) & 7)) & 7;
            double sideways = signedHash(seed ^ 0x51D7348D) * 0.62D;
            double attachmentHeight = 0.18D + hash01(seed ^ 0x41C64E6D) * 1.58D;
            double tongueLength = (0.72D + hash01(seed ^ 0x7F4A7C15) * 0.96D) * FRAME_HEIGHT[frame];
            double riseRemaining = 0.18D + hash01(seed ^ 0x2745937B) * 0.58D;
            float width = (0.12F + hash01(seed ^ 0x9E3779B9) * 0.13F) * FRAME_WIDTH[frame];
            // Tongues attach 0.18–1.76 blocks up the body, up to ±0.62 to the side and 0.08 behind
            // the end point.
            Vec3 base = end.m_82549_(lateral.m_82490_(sideways))
                    .m_82520_(0.0D, attachmentHeight, 0.0D)
                    .m_82546_(dash.direction().m_82490_(0.08D));
            // Tips trail 0.72–1.68 blocks behind the base and rise 0.18–0.76 blocks, plus a
            // frame-dependent lean.
            Vec3 tip = base.m_82546_(dash.direction().m_82490_(tongueLength))
                    .m_82520_(0.0D, riseRemaining + FRAME_LEAN[frame] * 0.55D, 0.0D);
            // Alpha falls by 0.025 per tongue; tongue 8 gets round(0.5 × 255) = 128.
            emitCloakTongue(consumer, pose, normal, base, tip, right, width, frame,
                    alpha(0.70F - tongue * 0.025F));
        }
    }

    private static void renderFirstPersonEdgeFire(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            FlameDashEntity dash,
            float age,
            Vec3 right,
            Vec3 up,
            Minecraft minecraft
    ) {
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 cameraPosition = camera.m_90583_();
        // The camera's look vector is normalised here, so the forward offsets below are in blocks.
        Vec3 forward = new Vec3(camera.m_253058_().x(), camera.m_253058_().y(), camera.m_253058_().z()).m_82541_();
        for (int side = 0; side < 6; side++) {
            int seed = dash.visualSeed() ^ (side * 0x045D9F3B);
            // Even indexes go to the left of the view and odd ones to the right, three on each
            // side.
            double horizontal = side % 2 == 0 ? -1.0D : 1.0D;
            // The flicker is rehashed from the frame number, so each flame's size jumps once per
            // tick within a 0.76–1.0 range.
            float flicker = 0.76F + 0.24F * hash01(seed ^ Mth.m_14143_(age / FLAME_FRAME_HOLD_TICKS));
            // Each flame sits 0.78–0.905 blocks ahead of the camera, 0.70–0.88 to the side, and
            // between 0.22 below and 0.12 above eye level.
            Vec3 position = cameraPosition
                    .m_82549_(forward.m_82490_(0.78D + side * 0.025D))
                    .m_82549_(right.m_82490_(horizontal * (0.70D + hash01(seed) * 0.18D)))
                    .m_82546_(up.m_82490_(0.22D - hash01(seed ^ 0x1F) * 0.34D));
            float width = (0.055F + hash01(seed ^ 0x11) * 0.045F) * flicker;
            float height = (0.18F + hash01(seed ^ 0x2F) * 0.22F) * flicker;
            int frame = (Mth.m_14143_(age / FLAME_FRAME_HOLD_TICKS) + side * 3
                    + (mix32(seed) & 7)) & 7;
            // The base is lowered by height and the flame is drawn twice as tall, so it is centred
            // on the computed position.
            emitBillboardFlame(consumer, pose, normal, position.m_82546_(up.m_82490_(height)),
                    right, up, width, height * 2.0F, frame,
                    side % 3 == 0 ? 0xFFF1B0 : 0xFFFFFF, alpha(0.38F - side * 0.025F));
        }
    }

    private static void emitCloakTongue(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 base,
            Vec3 tip,
            Vec3 right,
            float halfWidth,
            int frame,
            int alpha
    ) {
        // The quad spans the base-to-tip line and is widened along the camera's right vector, so
        // it always faces sideways to the viewer whatever the tip direction.
        emitTexturedFlameQuad(consumer, pose, normal,
                tip.m_82546_(right.m_82490_(halfWidth)), tip.m_82549_(right.m_82490_(halfWidth)),
                base.m_82549_(right.m_82490_(halfWidth)), base.m_82546_(right.m_82490_(halfWidth)),
                frame, 0xFFFFFF, alpha);
    }

    private static void renderBodySparks(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            FlameDashEntity dash,
            Vec3 end,
            float age,
            Vec3 right,
            Vec3 up,
            Minecraft minecraft
    ) {
        if (!dash.isDashing()) {
            return;
        }
        Vec3 lateral = lateralAxis(dash.direction());
        for (int spark = 0; spark < 8; spark++) {
            int seed = dash.visualSeed() ^ (spark * 0x045D9F3B);
            // Wraps into [0, 5) at 1.7 times the age rate, so each spark repeats about every 2.9
            // ticks.
            float sparkAge = Mth.m_14091_(age * 1.7F + hash01(seed) * 5.0F, 5.0F);
            // Sparks stream backward from the body by 0.16 blocks per unit of spark age, and
            // spread slightly wider as they go.
            Vec3 position = end.m_82546_(dash.direction().m_82490_(0.18D + sparkAge * 0.16D))
                    .m_82549_(lateral.m_82490_(signedHash(seed) * (0.20D + sparkAge * 0.025D)))
                    .m_82520_(0.0D, 0.45D + hash01(seed ^ 0x31) * 0.72D, 0.0D);
            if (!crosshairSafe(minecraft, dash, position)) {
                continue;
            }
            float size = 0.018F + hash01(seed ^ 0x17) * 0.025F;
            // Every third spark is yellow and the rest orange. Alpha falls linearly over the
            // spark's cycle.
            emitBillboardRect(consumer, pose, normal, position, right, up, size, size,
                    spark % 3 == 0 ? 0xFFE36A : 0xFF6E20, alpha((1.0F - sparkAge / 5.0F) * 0.90F), 0xF000F0);
        }
    }

    private static void renderArrivalBurst(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            FlameDashEntity dash,
            Vec3 end,
            float age,
            Vec3 right,
            Vec3 up,
            Minecraft minecraft
    ) {
        // A negative completionAge means the dash has not finished, so there is no arrival burst
        // yet.
        if (dash.completionAge() < 0) {
            return;
        }
        float burstAge = age - dash.completionAge();
        if (burstAge < 0.0F || burstAge >= ARRIVAL_BURST_TICKS) {
            return;
        }
        float progress = smooth(burstAge / ARRIVAL_BURST_TICKS);
        float fade = 1.0F - progress;
        // Only the burst centre, 0.48 blocks above the end point, is tested before the rings are
        // drawn. The sparks are tested one by one below.
        Vec3 center = end.m_82520_(0.0D, 0.48D, 0.0D);
        if (!crosshairSafe(minecraft, dash, center)) {
            return;
        }
        Vec3 groundCenter = end.m_82520_(0.0D, 0.055D, 0.0D);
        // Grows from 0.34 to 1.50 blocks, smaller than the 2.50 start ring.
        float radius = Mth.m_14179_(progress, 0.34F, 1.50F);
        emitHorizontalRing(consumer, pose, normal, groundCenter, radius, 0xFF6F1C,
                alpha(fade * 0.62F), dash.visualSeed() ^ 0x31A53F85);
        emitHorizontalRing(consumer, pose, normal, groundCenter.m_82520_(0.0D, 0.016D, 0.0D),
                radius * 0.58F, 0xFFE06A, alpha(fade * 0.43F), dash.visualSeed() ^ 0x6A09E667);
        for (int spark = 0; spark < 20; spark++) {
            int seed = dash.visualSeed() ^ (spark * 0x27D4EB2D);
            // 20 sparks are evenly spaced at 18 degrees, each with up to 0.22 radians of jitter.
            float angle = (float) Math.PI * 2.0F * spark / 20.0F
                    + hash01(seed) * 0.22F;
            // Sparks move out from 0.18 to between 1.04 and 1.66 blocks as progress goes from 0 to
            // 1.
            double outward = 0.18D + progress * (0.86D + hash01(seed ^ 0x11) * 0.62D);
            // The lateral axis is turned by the spark's angle, so the sparks fan around the end
            // point.
            Vec3 radial = lateralAxis(dash.direction()).m_82524_(angle);
            // The burst also drifts back along the path by up to 0.46 blocks and is scattered
            // ±0.42 vertically.
            Vec3 position = center.m_82549_(radial.m_82490_(outward))
                    .m_82549_(dash.direction().m_82490_(-progress * 0.46D))
                    .m_82520_(0.0D, signedHash(seed ^ 0x1F) * 0.42D, 0.0D);
            if (!crosshairSafe(minecraft, dash, position)) {
                continue;
            }
            float size = 0.032F + hash01(seed ^ 0x2F) * 0.044F;
            emitBillboardRect(consumer, pose, normal, position, right, up, size, size,
                    spark % 4 == 0 ? 0xFFE47A : 0xF25A1B, alpha(fade * 0.92F), 0xF000F0);
        }
    }

    private static void renderTrailEmbers(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            FlameDashEntity dash,
            Vec3 end,
            float age,
            Vec3 right,
            Vec3 up,
            Minecraft minecraft
    ) {
        double tipDistance = dash.start().m_82554_(end);
        if (tipDistance < CLUSTER_START_OFFSET) {
            return;
        }
        for (int slot = 0; slot < TRAIL_EMBER_BILLBOARDS; slot++) {
            // Spread the ember slots evenly over cluster indexes 0 to 19.
            int cluster = Math.round(slot * 19.0F / (TRAIL_EMBER_BILLBOARDS - 1));
            double distance = CLUSTER_START_OFFSET + cluster * CLUSTER_SPACING;
            if (distance > tipDistance) {
                continue;
            }
            int seed = dash.visualSeed() ^ (cluster * 0x6D2B79F5);
            // Each ember loops every 12 ticks, staggered by up to 11 ticks, and rises 0.035 per
            // tick from 0.12 above the path.
            float emberAge = Mth.m_14091_(age + hash01(seed) * 11.0F, 12.0F);
            float progress = smooth(emberAge / 12.0F);
            float fade = 1.0F - progress;
            Vec3 position = dash.start()
                    .m_82549_(dash.direction().m_82490_(distance))
                    .m_82549_(lateralAxis(dash.direction()).m_82490_(signedHash(seed ^ 0x1D) * 0.36D))
                    .m_82520_(0.0D, 0.12D + emberAge * 0.035D, 0.0D);
            if (!crosshairSafe(minecraft, dash, position)) {
                continue;
            }
            float size = 0.018F + hash01(seed ^ 0x29) * 0.026F;
            emitBillboardRect(consumer, pose, normal, position, right, up, size, size,
                    slot % 3 == 0 ? 0xFFE06A : 0xFF7824, alpha(fade * 0.88F), 0xF000F0);
        }
    }

    private static void renderTexturedAfterimage(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 base,
            Vec3 right,
            Vec3 up,
            int frame,
            int alpha,
            float scale,
            int color
    ) {
        // Builds one silhouette from 6 billboards: a body 1.52 × scale tall, a head at 1.16 ×
        // scale, and two pairs of side flames.
        emitBillboardFlame(consumer, pose, normal, base, right, up,
                0.31F * scale, 1.52F * scale, frame, color, alpha);
        emitBillboardFlame(consumer, pose, normal, base.m_82549_(up.m_82490_(1.16D * scale)),
                right, up, 0.22F * scale, 0.66F * scale, frame + 2, color, alpha(alpha / 255.0F * 0.88F));
        for (int side = -1; side <= 1; side += 2) {
            emitBillboardFlame(consumer, pose, normal,
                    base.m_82549_(right.m_82490_(side * 0.34D * scale)).m_82549_(up.m_82490_(0.42D * scale)),
                    right, up, 0.13F * scale, 0.92F * scale, frame + (side < 0 ? 3 : 5), color,
                    alpha(alpha / 255.0F * 0.76F));
            emitBillboardFlame(consumer, pose, normal, base.m_82549_(right.m_82490_(side * 0.14D * scale)),
                    right, up, 0.12F * scale, 0.82F * scale, frame + (side < 0 ? 1 : 6), color,
                    alpha(alpha / 255.0F * 0.68F));
        }
    }

    private static void emitHorizontalRing(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 center,
            float radius,
            int color,
            int alpha,
            int seed
    ) {
        // Draws a 28-segment band whose outer edge has ±8% hashed jitter and whose inner edge is
        // at 84% of the outer radius.
        int sides = 28;
        for (int side = 0; side < sides; side++) {
            double angle0 = side * 6.2831855F / sides;
            double angle1 = (side + 1.0D) * 6.2831855F / sides;
            double jitter0 = 1.0D + signedHash(seed ^ side * 0x045D9F3B) * 0.08D;
            // Using (side + 1) % sides makes the last segment reuse segment 0's jitter, so the
            // ring closes without a gap.
            double jitter1 = 1.0D + signedHash(seed ^ ((side + 1) % sides) * 0x045D9F3B) * 0.08D;
            Vec3 p0 = center.m_82520_(Math.cos(angle0) * radius * jitter0, 0.0D, Math.sin(angle0) * radius * jitter0);
            Vec3 p1 = center.m_82520_(Math.cos(angle1) * radius * jitter1, 0.0D, Math.sin(angle1) * radius * jitter1);
            Vec3 inner0 = center.m_82549_(p0.m_82546_(center).m_82490_(0.84D));
            Vec3 inner1 = center.m_82549_(p1.m_82546_(center).m_82490_(0.84D));
            // Each segment's corners go inner0, inner1, outer1, outer0, so neighbouring segments
            // share their edges.
            emitGradientQuad(consumer, pose, normal, inner0, inner1, p1, p0,
                    color, color, color, color, 0xF000F0, alpha);
        }
    }

    private static void emitBillboardRect(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            float halfWidth,
            float halfHeight,
            int color,
            int alpha,
            int light
    ) {
        // halfWidth and halfHeight are measured from the centre, so the rectangle is twice their
        // size.
        Vec3 horizontal = right.m_82490_(halfWidth);
        Vec3 vertical = up.m_82490_(halfHeight);
        emitGradientQuad(consumer, pose, normal,
                center.m_82546_(horizontal).m_82549_(vertical),
                center.m_82549_(horizontal).m_82549_(vertical),
                center.m_82549_(horizontal).m_82546_(vertical),
                center.m_82546_(horizontal).m_82546_(vertical),
                color, color, color, color, light, alpha);
    }

    private static void emitBillboardFlame(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 base,
            Vec3 right,
            Vec3 up,
            float halfWidth,
            float height,
            int frame,
            int color,
            int alpha
    ) {
        // Unlike emitBillboardRect, the base is the bottom edge and the height is the full height,
        // so the flame grows upward from base.
        Vec3 top = base.m_82549_(up.m_82490_(height));
        Vec3 horizontal = right.m_82490_(halfWidth);
        emitTexturedFlameQuad(consumer, pose, normal,
                top.m_82546_(horizontal), top.m_82549_(horizontal),
                base.m_82549_(horizontal), base.m_82546_(horizontal), frame, color, alpha);
    }

    private static void emitTexturedFlameQuad(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 topLeft,
            Vec3 topRight,
            Vec3 bottomRight,
            Vec3 bottomLeft,
            int frame,
            int color,
            int alpha
    ) {
        // floorMod folds negative and large frame numbers into 0–7; the afterimage code passes
        // values such as frame + 6.
        int safeFrame = Math.floorMod(frame, FLAME_FRAME_COUNT);
        // The strip is 256 units wide with 32 per frame, inset by half a unit to avoid bleeding
        // from neighbouring frames. Frame 3 gives u from 96.5/256 to 127.5/256.
        float u0 = (float) (safeFrame * 32.0D + 0.5D) / 256.0F;
        float u1 = (float) ((safeFrame + 1) * 32.0D - 0.5D) / 256.0F;
        // v runs from 1/64 to 63/64, trimming the top and bottom edge of the texture.
        float v0 = 0.0156250F;
        float v1 = 0.9843750F;
        // The corners go top-left, top-right, bottom-right, bottom-left, with u0/u1 and v0/v1 to
        // match, so every flame texture stands upright.
        emitVertex(consumer, pose, normal, topLeft, u0, v0, color, alpha, 0xF000F0);
        emitVertex(consumer, pose, normal, topRight, u1, v0, color, alpha, 0xF000F0);
        emitVertex(consumer, pose, normal, bottomRight, u1, v1, color, alpha, 0xF000F0);
        emitVertex(consumer, pose, normal, bottomLeft, u0, v1, color, alpha, 0xF000F0);
    }

    private static void emitGradientQuad(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            int colorA,
            int colorB,
            int colorC,
            int colorD,
            int light
    ) {
        // Convenience overload that draws at full alpha, 255.
        emitGradientQuad(consumer, pose, normal, a, b, c, d, colorA, colorB, colorC, colorD, light, 255);
    }

    private static void emitGradientQuad(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            int colorA,
            int colorB,
            int colorC,
            int colorD,
            int light,
            int alpha
    ) {
        // Each vertex gets the UV corner of the full 0–1 texture, in the same corner order as the
        // flame quads.
        emitVertex(consumer, pose, normal, a, 0.0F, 0.0F, colorA, alpha, light);
        emitVertex(consumer, pose, normal, b, 1.0F, 0.0F, colorB, alpha, light);
        emitVertex(consumer, pose, normal, c, 1.0F, 1.0F, colorC, alpha, light);
        emitVertex(consumer, pose, normal, d, 0.0F, 1.0F, colorD, alpha, light);
    }

    private static void emitVertex(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 position,
            float u,
            float v,
            int color,
            int alpha,
            int light
    ) {
        // The colour is split into 8-bit red, green and blue, and alpha is clamped to 0–255. The
        // overlay is 0, light is as given, and the normal points up for every quad.
        consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, Mth.m_14045_(alpha, 0, 255))
                .m_7421_(u, v)
                .m_86008_(0)
                .m_85969_(light)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    private static boolean crosshairSafe(Minecraft minecraft, FlameDashEntity dash, Vec3 position) {
        LocalPlayer player = minecraft.f_91074_;
        // Only the owner, viewed as camera entity in first person, is filtered; in every other
        // view every point passes.
        if (player == null
                || player.m_19879_() != dash.ownerEntityId()
                || minecraft.m_91288_() != player
                || !minecraft.f_91066_.m_92176_().m_90612_()) {
            return true;
        }
        Camera camera = minecraft.f_91063_.m_109153_();
        Vec3 toPosition = position.m_82546_(camera.m_90583_());
        double distance = toPosition.m_82553_();
        // Points at or beyond 14.5 blocks pass. So does a point at the camera itself, which also
        // avoids dividing by zero below.
        if (distance >= FIRST_PERSON_GATE_DISTANCE || distance < 0.00001D) {
            return true;
        }
        Vec3 forward = new Vec3(
                camera.m_253058_().x(),
                camera.m_253058_().y(),
                camera.m_253058_().z()
        ).m_82541_();
        // Returns false when the direction to the point is within about 25.8 degrees of the view
        // direction (dot ≥ 0.90), hiding it from the crosshair.
        return toPosition.m_82490_(1.0D / distance).m_82526_(forward) < FIRST_PERSON_CROSSHAIR_DOT;
    }

    private static boolean isLocalFirstPerson(Minecraft minecraft, FlameDashEntity dash) {
        LocalPlayer player = minecraft.f_91074_;
        return player != null
                && player.m_19879_() == dash.ownerEntityId()
                && minecraft.m_91288_() == player
                && minecraft.f_91066_.m_92176_().m_90612_();
    }

    /**
     * Returns the horizontal unit vector a quarter turn from the path's horizontal direction, as
     * (−z, 0, x). A direction of (0, 0, 1) gives (−1, 0, 0).
     */
    private static Vec3 lateralAxis(Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        // A straight-up or straight-down path has no horizontal part, so the x axis is used
        // instead.
        if (horizontal.m_82556_() < 1.0E-8D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        horizontal = horizontal.m_82541_();
        return new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_);
    }

    private static float trailLife(FlameDashEntity dash, float age) {
        // Before completion the trail is at full life, which keeps tongues full height and white.
        if (dash.completionAge() < 0) {
            return 0.0F;
        }
        // Uses a duration of at least 1 tick, so a zero or negative duration does not divide by
        // zero.
        return Mth.m_14036_((age - dash.completionAge()) / Math.max(1, dash.effectiveTrailDurationTicks()), 0.0F, 1.0F);
    }

    /**
     * Blends each channel separately and floors it. Going from white to 0x8D2B20 at 0.5 gives red
     * 198, green 149 and blue 143.
     */
    private static int lerpColor(int from, int to, float progress) {
        float amount = Mth.m_14036_(progress, 0.0F, 1.0F);
        int red = Mth.m_14143_(Mth.m_14179_(amount, (from >> 16) & 0xFF, (to >> 16) & 0xFF));
        int green = Mth.m_14143_(Mth.m_14179_(amount, (from >> 8) & 0xFF, (to >> 8) & 0xFF));
        int blue = Mth.m_14143_(Mth.m_14179_(amount, from & 0xFF, to & 0xFF));
        return red << 16 | green << 8 | blue;
    }

    /**
     * Smoothstep on a value clamped to [0, 1]: 0.25 becomes 0.15625, and 0.5 stays 0.5.
     */
    private static float smooth(float progress) {
        float value = Mth.m_14036_(progress, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * Turns a 0–1 opacity into a 0–255 alpha, rounded and clamped; 0.86 gives 219.
     */
    private static int alpha(float value) {
        return Mth.m_14045_(Math.round(value * 255.0F), 0, 255);
    }

    /**
     * A 32-bit integer mix with unsigned shifts: the same input always gives the same output, and
     * nearby seeds give unrelated values.
     */
    private static int mix32(int value) {
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ value >>> 16;
    }

    /**
     * Uses the low 16 bits of the mix, so the result covers [0, 1] inclusive in steps of 1/65535.
     */
    private static float hash01(int value) {
        return (mix32(value) & 0xFFFF) / 65535.0F;
    }

    /**
     * Maps hash01 onto [−1, 1] for symmetric jitter.
     */
    private static float signedHash(int value) {
        return hash01(value) * 2.0F - 1.0F;
    }
}
