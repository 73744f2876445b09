/*
 * Turns a snapshot of one flame effect into quads each frame, using only arithmetic and no stored
 * state. renderCutout and renderGlow take a Facts record for the entity and a View record for the
 * camera, then choose flame forms by phase and age. Each form places its pieces from the owner's
 * position, forward direction and height, and hashes visualSeed with the piece index so every
 * piece keeps the same shape from frame to frame. Pieces become tongues, ground bands,
 * camera-facing rings or billboards, and each ends in emitGradientQuad, which writes four
 * vertices. When the owner views in first person, View.crosshairSafe drops pieces that fall near
 * the middle of the view.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Pure-math fire forms for the Blood Flame Raiment gameplay entity. */
public final class BloodFlameRaimentVisualRenderer {
    /**
     * Declared here but not read anywhere in this class.
     */
    public static final int MAX_ACTIVE_VISUALS = 64;
    /**
     * The distance thresholds are stored as squares (32, 64 and 96 blocks squared, so 1024, 4096
     * and 9216). They can therefore be compared with squared distances directly. This class only
     * receives the resulting lod number.
     */
    public static final double NEAR_LOD_DISTANCE_SQR = 32.0D * 32.0D;
    public static final double MID_LOD_DISTANCE_SQR = 64.0D * 64.0D;
    public static final double MAX_RENDER_DISTANCE_SQR = 96.0D * 96.0D;
    public static final float PLAYER_HEIGHT_BLOCKS = 2.0F;
    public static final float START_PILLAR_HEIGHT = 3.0F;
    public static final float START_WING_SPAN = 3.5F;
    public static final float HALO_SPAN = 2.0F;

    /**
     * Number of active-phase ticks during which renderGlow adds the start pillar and start wing
     * bloom.
     */
    private static final int START_BURST_TICKS = 8;
    /**
     * The release forms run while releaseAge is below this value, and every release progress value
     * is releaseAge divided by it.
     */
    private static final int RELEASE_TICKS = 24;
    private static final int BURN_PULSE_TICKS = 7;
    /**
     * Burn pulses are expected at multiples of this tick count: pulse n starts at activeAge n *
     * 20, and each lasts BURN_PULSE_TICKS.
     */
    private static final int BURN_INTERVAL_TICKS = 20;
    /**
     * Each flame frame is held for this many ticks: the frame counter is age divided by 2, so it
     * advances once every two ticks.
     */
    private static final int FLAME_FRAME_HOLD_TICKS = 2;
    /**
     * The three FRAME_* tables hold four entries each, one per animation frame, and are always
     * indexed with a value masked by & 3. FRAME_HEIGHT and FRAME_WIDTH scale a tongue, and
     * FRAME_LEAN sets how far its tip bends sideways.
     */
    private static final float[] FRAME_HEIGHT = {0.88F, 1.08F, 0.95F, 1.04F};
    private static final float[] FRAME_WIDTH = {1.00F, 0.88F, 1.09F, 0.94F};
    private static final float[] FRAME_LEAN = {-0.10F, 0.08F, -0.04F, 0.12F};
    /**
     * The first-person culling rule in View.crosshairSafe rejects a point when its direction from
     * the camera, compared against look, reaches this value and the point is nearer than
     * FIRST_PERSON_GATE_DISTANCE.
     */
    private static final float FIRST_PERSON_CROSSHAIR_DOT = 0.90F;
    private static final double FIRST_PERSON_GATE_DISTANCE = 14.5D;
    /**
     * The palette is packed as 0xRRGGBB. emitVertex splits each colour into channels, so ORANGE
     * 0xFF6A1E becomes red 255, green 106 and blue 30.
     */
    private static final int HOT_GOLD = 0xFFF19A;
    private static final int GOLD = 0xFFD35B;
    private static final int ORANGE = 0xFF6A1E;
    private static final int CRIMSON = 0xD32320;
    private static final int DARK_RED = 0x59050D;
    private static final int BLACK_RED = 0x200308;

    private BloodFlameRaimentVisualRenderer() {
    }

    public static void renderCutout(
            VertexConsumer cutout,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        // The owner never sees the cutout tongues in first person. Their first-person fire comes
        // only from renderGlow.
        if (view.localFirstPerson(facts.ownerId())) {
            return;
        }
        // Cutout geometry exists only in the active phase. The release flames are all drawn
        // through the emissive consumer.
        if (facts.activePhase()) {
            renderCloakTongues(cutout, pose, normal, facts, lod);
        }
    }

    public static void renderGlow(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        // Active phase: the local first-person owner gets only the six edge flames. Every other
        // viewer gets wings, halo, embers and any current burn pulse.
        if (facts.activePhase()) {
            if (view.localFirstPerson(facts.ownerId())) {
                renderFirstPersonEdgeFire(emissive, pose, normal, facts, view);
                return;
            }
            renderPersistentWings(emissive, pose, normal, facts, view, lod);
            renderHalo(emissive, pose, normal, facts, view, lod);
            renderEmbers(emissive, pose, normal, facts, view, lod);
            renderBurnPulse(emissive, pose, normal, facts, view, lod);
            // The start pillar and start wing bloom are layered on top of the persistent forms for
            // the first 8 ticks only, for example while activeAge is 0 to 7.99.
            if (facts.activeAge() < START_BURST_TICKS) {
                renderStartPillar(emissive, pose, normal, facts, lod);
                renderStartWingBloom(emissive, pose, normal, facts, view, lod);
            }
        } else if (facts.releaseAge() < RELEASE_TICKS) {
            if (view.localFirstPerson(facts.ownerId())) {
                renderFirstPersonRelease(emissive, pose, normal, facts, view);
                return;
            }
            renderReleaseFlames(emissive, pose, normal, facts, lod);
            renderReleaseWingBloom(emissive, pose, normal, facts, view, lod);
            renderReleaseFragments(emissive, pose, normal, facts, view, lod);
            renderHealingMotes(emissive, pose, normal, facts, view, lod);
        }
    }

    /** Animated flame tongues along both sides of the owner's body. */
    private static void renderCloakTongues(
            VertexConsumer cutout,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            int lod
    ) {
        // The level of detail reduces the number of tongues: lod 0 gives 12, lod 1 gives 8, and
        // any other value gives 4.
        int tongueCount = lod == 0 ? 12 : lod == 1 ? 8 : 4;
        Vec3 side = lateralAxis(facts.forward());
        // The frame counter is shared by all tongues. Each tongue adds its own hashed offset of 0
        // to 3 on the next line, so neighbouring tongues flicker out of step.
        int frameBase = Mth.m_14143_(facts.activeAge() / FLAME_FRAME_HOLD_TICKS);
        for (int index = 0; index < tongueCount; index++) {
            // The index multiply wraps in 32-bit arithmetic. XOR with visualSeed gives each index
            // its own stable hash input, which is then XORed with small constants to draw
            // independent random values.
            int stable = facts.visualSeed() ^ (index * 0x6D2B79F5);
            int frame = (frameBase + (mix32(stable) & 3)) & 3;
            // Even indices sit on the negative side axis and odd ones on the positive, so both
            // flanks get half the tongues each.
            float sideSign = (index & 1) == 0 ? -1.0F : 1.0F;
            // Lateral offset runs from 0.22 to 0.56 blocks from the body axis, and forward jitter
            // is at most ±0.18.
            double lateral = sideSign * (0.22D + hash01(stable ^ 0x000B) * 0.34D);
            double forward = signedHash(stable ^ 0x0011) * 0.18D;
            double startHeight = 0.12D
                    + hash01(stable ^ 0x0017) * Math.max(1.10F, facts.ownerHeight() * 0.80F);
            float height = (0.38F + hash01(stable ^ 0x001F) * 0.56F) * FRAME_HEIGHT[frame];
            float width = (0.10F + hash01(stable ^ 0x0025) * 0.08F) * FRAME_WIDTH[frame];
            Vec3 start = facts.position()
                    .m_82549_(side.m_82490_(lateral))
                    .m_82549_(facts.forward().m_82490_(forward))
                    .m_82520_(0.0D, startHeight, 0.0D);
            // The tongue plane faces outward from the side it sits on, so a positive lean bends
            // every tongue away from the body.
            Vec3 planeSide = side.m_82490_(sideSign);
            float lean = FRAME_LEAN[frame] + signedHash(stable ^ 0x0029) * 0.055F;
            emitTongue(cutout, pose, normal, start, planeSide, width, height, lean, HOT_GOLD, ORANGE, CRIMSON, DARK_RED, 255);
        }
    }

    /** A rising column of tongues around the owner that fades over the start burst. */
    private static void renderStartPillar(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            int lod
    ) {
        // The float division keeps partial ticks: activeAge 2 gives smooth(0.25) = 0.15625, so the
        // fade is about 0.84.
        float progress = smooth(facts.activeAge() / START_BURST_TICKS);
        float pillarFade = 1.0F - progress;
        int tongues = lod == 0 ? 9 : lod == 1 ? 6 : 4;
        for (int index = 0; index < tongues; index++) {
            int stable = facts.visualSeed() ^ (index * 0x045D9F3B);
            // Tongues are spaced evenly around a circle, with up to 0.16 radians of hashed jitter
            // each. Passing outward as the lateral axis makes each tongue's width run radially.
            float angle = 6.2831855F * index / tongues + signedHash(stable ^ 0x000D) * 0.16F;
            Vec3 outward = new Vec3(Mth.m_14089_(angle), 0.0D, Mth.m_14031_(angle));
            double localRadius = 0.12D + hash01(stable) * 0.38D;
            Vec3 start = facts.position().m_82549_(outward.m_82490_(localRadius)).m_82520_(0.0D, 0.02D, 0.0D);
            // Base heights range from 2.1 to 3.0 blocks. The interpolation factor runs from 0.72
            // to 1.0, so the pillar grows taller while it fades.
            float height = START_PILLAR_HEIGHT * (0.70F + hash01(stable ^ 0x0013) * 0.30F)
                    * Mth.m_14179_(progress, 0.72F, 1.0F);
            float width = 0.22F + hash01(stable ^ 0x001D) * 0.16F;
            emitTongue(
                    emissive,
                    pose,
                    normal,
                    start,
                    outward,
                    width,
                    height,
                    signedHash(stable ^ 0x001F) * 0.30F,
                    HOT_GOLD,
                    ORANGE,
                    CRIMSON,
                    DARK_RED,
                    alpha(pillarFade * 0.94F)
            );
        }
    }

    private static void renderPersistentWings(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        // The span breathes by at most ±12% around 1.45 blocks as activeAge advances, and the
        // wings use a fixed height of 0.72 and fade 0.58.
        float pulse = 0.88F + 0.12F * Mth.m_14031_(facts.activeAge() * 0.31F);
        float span = 1.45F * pulse;
        renderWingPair(emissive, pose, normal, facts, view, span, 0.72F, 0.58F, lod, facts.activeAge());
    }

    /** Wing span swells to full width and collapses again over the start burst. */
    private static void renderStartWingBloom(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        float progress = Mth.m_14036_(facts.activeAge() / START_BURST_TICKS, 0.0F, 1.0F);
        float envelope = Mth.m_14031_(progress * (float) Math.PI);
        float span = Mth.m_14179_(envelope, 1.25F, START_WING_SPAN);
        // The fade is 1 minus smooth(progress): at activeAge 4 the progress is 0.5, so the fade is
        // 0.5. The wings are invisible when the burst ends.
        float fade = 1.0F - smooth(progress);
        renderWingPair(emissive, pose, normal, facts, view, span, 1.42F, 0.96F * fade, lod, facts.activeAge());
    }

    private static void renderReleaseWingBloom(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        // Release wings spread from 1.45 to the full START_WING_SPAN of 3.5 while fading. At
        // releaseAge 12 the progress is smooth(0.5) = 0.5, so the fade is 0.5.
        float progress = smooth(facts.releaseAge() / RELEASE_TICKS);
        float span = Mth.m_14179_(progress, 1.45F, START_WING_SPAN);
        float fade = 1.0F - progress;
        renderWingPair(emissive, pose, normal, facts, view, span, 1.48F, fade, lod, facts.releaseAge());
    }

    private static void renderWingPair(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            float totalSpan,
            float height,
            float fade,
            int lod,
            float age
    ) {
        Vec3 side = lateralAxis(facts.forward());
        // Feathers grow from a point 0.18 blocks behind the owner, at 60% of the owner's height
        // but never lower than 0.90.
        Vec3 base = facts.position()
                .m_82549_(facts.forward().m_82490_(-0.18D))
                .m_82520_(0.0D, Math.max(0.90F, facts.ownerHeight() * 0.60F), 0.0D);
        // Both sides get this many feathers, so 10, 8 or 6 in total. The feathers == 1 guard below
        // keeps the division valid, though the smallest count here is 3.
        int feathers = lod == 0 ? 5 : lod == 1 ? 4 : 3;
        for (int sideSign = -1; sideSign <= 1; sideSign += 2) {
            for (int feather = 0; feather < feathers; feather++) {
                // Each side XORs a different constant into the seed, so the left and right
                // feathers get unrelated jitter.
                int stable = facts.visualSeed() ^ (sideSign < 0 ? 0x4F1BBCDC : 0x632BE5AB)
                        ^ (feather * 0x27D4EB2D);
                // distance runs from 0 for the innermost feather to 1 for the outermost. With 5
                // feathers, feather 2 gets 0.5.
                float distance = feathers == 1 ? 1.0F : feather / (float) (feathers - 1);
                // Reach is 62% to 100% of half the span. For feather 2 with a span of 1.45, that
                // is 1.45 * 0.5 * 0.81, about 0.587 blocks.
                float reach = totalSpan * 0.5F * (0.62F + distance * 0.38F);
                // Lift falls from 0.56 times the height for the inner feather to -0.14 times the
                // height for the outer feather. A ±0.08 jitter, rehashed every two-tick frame,
                // makes the tips flicker.
                float lift = height * (0.56F - distance * 0.70F) + signedHash(stable ^ Mth.m_14143_(age / FLAME_FRAME_HOLD_TICKS)) * 0.08F;
                // Roots cluster near the spine, between 0.04 and 0.11 blocks to the side. Tips are
                // swept back along forward by 0.16 to 0.46 blocks.
                Vec3 root = base.m_82549_(side.m_82490_(sideSign * (0.04D + distance * 0.07D))).m_82520_(0.0D, 0.18D - distance * 0.10D, 0.0D);
                Vec3 tip = base.m_82549_(side.m_82490_(sideSign * reach))
                        .m_82549_(facts.forward().m_82490_(-0.16D - distance * 0.30D))
                        .m_82520_(0.0D, lift, 0.0D);
                Vec3 mid = root.m_82549_(tip).m_82490_(0.5D);
                // Culling tests only the feather's midpoint, so a whole feather is dropped or kept
                // as one piece.
                if (!view.crosshairSafe(mid, facts.ownerId())) {
                    continue;
                }
                float width = Mth.m_14179_(distance, 0.19F, 0.10F);
                emitWingFeather(emissive, pose, normal, root, tip, facts.forward(), width, fade, stable ^ Mth.m_14143_(age / FLAME_FRAME_HOLD_TICKS));
            }
        }
    }

    private static void emitWingFeather(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 root,
            Vec3 tip,
            Vec3 forward,
            float width,
            float fade,
            int stable
    ) {
        // Feather width is laid along forward, so the quads lie in a plane that contains forward.
        // A zero-length forward falls back to +Z.
        Vec3 thicknessAxis = normalizedOr(forward, new Vec3(0.0D, 0.0D, 1.0D));
        // The midpoint is raised or lowered by up to 0.09 blocks per seed, which bends the
        // feather.
        Vec3 mid = root.m_82549_(tip).m_82490_(0.5D).m_82520_(0.0D, signedHash(stable) * 0.09D, 0.0D);
        Vec3 leadingWidth = thicknessAxis.m_82490_(width);
        Vec3 trailingWidth = thicknessAxis.m_82490_(width * 0.62F);
        // The tip is only 0.012 blocks wide on each side, so the outer quad tapers almost to a
        // point.
        Vec3 spine = thicknessAxis.m_82490_(0.012D);
        // Inner half from root to middle, then outer half tapering to a thin tip.
        int alpha = alpha(fade * 0.84F);
        emitGradientQuad(
                emissive,
                pose,
                normal,
                root.m_82546_(leadingWidth),
                root.m_82549_(leadingWidth),
                mid.m_82549_(trailingWidth),
                mid.m_82546_(trailingWidth),
                HOT_GOLD,
                HOT_GOLD,
                ORANGE,
                ORANGE,
                15728880,
                alpha
        );
        emitGradientQuad(
                emissive,
                pose,
                normal,
                mid.m_82546_(trailingWidth),
                mid.m_82549_(trailingWidth),
                tip.m_82549_(spine),
                tip.m_82546_(spine),
                ORANGE,
                ORANGE,
                CRIMSON,
                DARK_RED,
                15728880,
                alpha
        );
    }

    /** Two flat rings on the ground beneath the owner. */
    private static void renderHalo(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        float pulse = 0.94F + 0.06F * Mth.m_14031_(facts.activeAge() * 0.31F);
        // HALO_SPAN * 0.5 makes the base radius 1.0 block, and the pulse scales it by between 0.88
        // and 1.0.
        float radius = HALO_SPAN * 0.5F * pulse;
        int segments = lod == 0 ? 32 : lod == 1 ? 22 : 14;
        // The halo sits 0.045 blocks above the owner's position.
        Vec3 center = facts.position().m_82520_(0.0D, 0.045D, 0.0D);
        emitHorizontalBand(emissive, pose, normal, center, radius, 0.075F, CRIMSON, alpha(0.62F), segments, view, facts.ownerId());
        // The inner gold band is 0.012 higher than the outer band and 72% of its radius. Its
        // segment count is halved with a floor of 12: lod 0 gives 16, and 22 or 14 segments both
        // become 12.
        emitHorizontalBand(emissive, pose, normal, center.m_82520_(0.0D, 0.012D, 0.0D), radius * 0.72F, 0.035F, GOLD, alpha(0.72F), Math.max(12, segments / 2), view, facts.ownerId());
    }

    /** Rising embers on a looping cycle; every particle has an independent phase. */
    private static void renderEmbers(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        int count = lod == 0 ? 14 : lod == 1 ? 8 : 4;
        for (int index = 0; index < count; index++) {
            int stable = facts.visualSeed() ^ (index * 0x1B873593);
            float duration = 28.0F;
            // Each ember has its own speed, 0.42 to 0.68 per tick, and its own phase offset within
            // the 28-unit cycle. local is that combined value wrapped to the cycle.
            float local = Mth.m_14091_(
                    facts.activeAge() * (0.42F + hash01(stable ^ 0x000B) * 0.26F)
                            + hash01(stable ^ 0x0011) * duration,
                    duration
            );
            float progress = local / duration;
            float angle = hash01(stable ^ 0x0017) * 6.2831855F + facts.activeAge() * 0.018F;
            float radius = 0.32F + hash01(stable ^ 0x001D) * 0.58F;
            // Height climbs 0.071 per cycle unit, from 0.16 at the start of the cycle to about
            // 2.15 at the end. The orbit angle drifts 0.018 radians per tick.
            Vec3 center = facts.position().m_82520_(
                    Mth.m_14089_(angle) * radius,
                    0.16D + local * 0.071D,
                    Mth.m_14031_(angle) * radius
            );
            if (!view.crosshairSafe(center, facts.ownerId())) {
                continue;
            }
            float size = 0.018F + hash01(stable ^ 0x001F) * 0.028F;
            // Alpha falls linearly with progress, so each ember vanishes just before it wraps back
            // to the bottom. Indices 0, 4, 8 and 12 are HOT_GOLD.
            emitBillboard(emissive, pose, normal, center, view.right(), view.up(), size, size, (index % 4) == 0 ? HOT_GOLD : CRIMSON, alpha((1.0F - progress) * 0.88F));
        }
    }

    /** A camera-facing ring that expands and fades after each burn tick. */
    private static void renderBurnPulse(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        if (facts.burnPulseCount() <= 0) {
            return;
        }
        // Only the pulse belonging to the current burnPulseCount is drawn. With count 2 and
        // activeAge 43, pulseAge is 3.
        float pulseAge = facts.activeAge() - facts.burnPulseCount() * BURN_INTERVAL_TICKS;
        // A pulse that has not started yet, or is at least 7 ticks old, draws nothing.
        if (pulseAge < 0.0F || pulseAge >= BURN_PULSE_TICKS) {
            return;
        }
        // Continuing that example, smooth(3/7) is about 0.394, so the radius is about 0.66 blocks
        // and the fade is about 0.61.
        float progress = smooth(pulseAge / BURN_PULSE_TICKS);
        float breathing = Mth.m_14179_(progress, 0.36F, 1.12F);
        float radius = breathing;
        float fade = 1.0F - progress;
        // The ring is centred at 52% of the owner's height, but never lower than 0.85 blocks.
        Vec3 center = facts.position().m_82520_(0.0D, Math.max(0.85F, facts.ownerHeight() * 0.52F), 0.0D);
        // Two camera-facing rings are drawn: an outer DARK_RED ring and an inner CRIMSON ring at
        // 74% of its radius. Any lod other than 0 uses the lower segment counts.
        emitBillboardRing(emissive, pose, normal, center, view.right(), view.up(), radius, 0.065F, DARK_RED, alpha(fade * 0.82F), lod == 0 ? 30 : 18, view, facts.ownerId());
        emitBillboardRing(emissive, pose, normal, center, view.right(), view.up(), radius * 0.74F, 0.032F, CRIMSON, alpha(fade * 0.62F), lod == 0 ? 24 : 14, view, facts.ownerId());
    }

    /** Flame tongues that shrink and fade out over RELEASE_TICKS. */
    private static void renderReleaseFlames(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            int lod
    ) {
        float progress = smooth(facts.releaseAge() / RELEASE_TICKS);
        float fade = 1.0F - progress;
        int count = lod == 0 ? 9 : lod == 1 ? 6 : 3;
        Vec3 side = lateralAxis(facts.forward());
        for (int index = 0; index < count; index++) {
            // Each release tongue hashes its own seed. Its start height is a hashed fraction of
            // 72% of the owner's height, plus 0.18.
            int stable = facts.visualSeed() ^ (index * 0x7F4A7C15);
            float sideSign = (index & 1) == 0 ? -1.0F : 1.0F;
            Vec3 start = facts.position()
                    .m_82549_(side.m_82490_(sideSign * (0.18D + hash01(stable) * 0.36D)))
                    .m_82520_(0.0D, 0.18D + hash01(stable ^ 0x000D) * facts.ownerHeight() * 0.72D, 0.0D);
            emitTongue(
                    emissive,
                    pose,
                    normal,
                    start,
                    side.m_82490_(sideSign),
                    (0.09F + hash01(stable ^ 0x0013) * 0.08F) * fade,
                    (0.35F + hash01(stable ^ 0x0017) * 0.52F) * fade,
                    signedHash(stable ^ 0x001D) * 0.20F,
                    GOLD,
                    ORANGE,
                    CRIMSON,
                    BLACK_RED,
                    alpha(fade)
            );
        }
    }

    /** Fragments bursting outward from the owner's chest during release. */
    private static void renderReleaseFragments(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        float progress = smooth(facts.releaseAge() / RELEASE_TICKS);
        float fade = 1.0F - progress;
        int count = lod == 0 ? 24 : lod == 1 ? 14 : 8;
        for (int index = 0; index < count; index++) {
            int stable = facts.visualSeed() ^ (index * 0x45D9F3B);
            // The direction stays within 0.72 of vertical either way, so no fragment flies
            // straight up or straight down.
            Vec3 radial = directionFromSeed(stable);
            // Travel distance is progress times 0.45 to 2.10 blocks, and the extra upward drift of
            // progress squared times 0.38 arcs the burst upward late in its flight.
            double outward = progress * (0.45D + hash01(stable ^ 0x0011) * 1.65D);
            Vec3 position = facts.position().m_82520_(0.0D, Math.max(0.80F, facts.ownerHeight() * 0.55F), 0.0D)
                    .m_82549_(radial.m_82490_(outward))
                    .m_82520_(0.0D, progress * progress * 0.38D, 0.0D);
            if (!view.crosshairSafe(position, facts.ownerId())) {
                continue;
            }
            float size = (0.035F + hash01(stable ^ 0x0017) * 0.075F) * fade;
            // Fragments are 1.45 times taller than wide and shrink with fade. Indices 0, 4, 8 and
            // so on are DARK_RED.
            emitBillboard(emissive, pose, normal, position, view.right(), view.up(), size, size * 1.45F, (index % 4) == 0 ? DARK_RED : CRIMSON, alpha(fade * 0.86F));
        }
    }

    private static void renderHealingMotes(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            int lod
    ) {
        // A heal amount of zero or less draws no motes at all.
        if (facts.healAmount() <= 0.0F) {
            return;
        }
        // Unlike the other release forms, progress here is linear, not smoothed.
        float progress = Mth.m_14036_(facts.releaseAge() / RELEASE_TICKS, 0.0F, 1.0F);
        // The count grows with healAmount and is clamped to 5 through 28, so a heal of 10 or more
        // is capped at 28.
        int fullCount = Mth.m_14045_(5 + Mth.m_14167_(facts.healAmount() * 3.0F), 5, 28);
        // Lower detail cuts the count but keeps a floor: with fullCount 5, lod 1 gives 4 and lod 2
        // gives 3.
        int count = lod == 0 ? fullCount : lod == 1 ? Math.max(4, fullCount / 2) : Math.max(3, fullCount / 3);
        for (int index = 0; index < count; index++) {
            int stable = facts.visualSeed() ^ (index * 0x51D7348D);
            // Each mote orbits by 0.55 to 1.40 radians over the release, so the motes spiral as
            // they rise.
            float angle = hash01(stable) * 6.2831855F + progress * (0.55F + hash01(stable ^ 0x000B) * 0.85F);
            float radius = 0.20F + hash01(stable ^ 0x0011) * 0.72F;
            Vec3 position = facts.position().m_82520_(
                    Mth.m_14089_(angle) * radius,
                    0.18D + progress * (0.48D + hash01(stable ^ 0x0017) * 1.15D),
                    Mth.m_14031_(angle) * radius
            );
            if (!view.crosshairSafe(position, facts.ownerId())) {
                continue;
            }
            float size = 0.020F + hash01(stable ^ 0x001D) * 0.035F;
            // Alpha only partly fades, from alpha(0.92) = 235 down to about 136 at the end.
            // Indices 0, 3, 6 and so on are HOT_GOLD.
            emitBillboard(emissive, pose, normal, position, view.right(), view.up(), size, size, (index % 3) == 0 ? HOT_GOLD : GOLD, alpha((1.0F - progress * 0.42F) * 0.92F));
        }
    }

    /** The owner in first person sees only six sparse flames at the screen edges. */
    private static void renderFirstPersonEdgeFire(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view
    ) {
        int frameBase = Mth.m_14143_(facts.activeAge() / FLAME_FRAME_HOLD_TICKS);
        for (int index = 0; index < 6; index++) {
            int stable = facts.visualSeed() ^ (index * 0x27D4EB2D);
            double side = (index & 1) == 0 ? -1.0D : 1.0D;
            int frame = (frameBase + (mix32(stable) & 3)) & 3;
            // The per-frame height factor gives a gentle pulse scale of about 0.974 to 1.018.
            float pulseScale = 0.78F + 0.22F * FRAME_HEIGHT[frame];
            // Flames are placed relative to the camera, not the body. Even indices go left and odd
            // indices go right, and index / 2 gives three rows at -0.31, -0.01 and 0.29 along up.
            Vec3 position = view.cameraPosition()
                    .m_82549_(view.look().m_82490_(0.80D + index * 0.022D))
                    .m_82549_(view.right().m_82490_(side * (0.70D + hash01(stable) * 0.18D)))
                    .m_82549_(view.up().m_82490_(-0.31D + ((index / 2) * 0.30D)));
            if (!view.crosshairSafe(position, facts.ownerId())) {
                continue;
            }
            float width = (0.045F + hash01(stable ^ 0x0011) * 0.043F) * pulseScale;
            float height = (0.16F + hash01(stable ^ 0x0017) * 0.22F) * pulseScale;
            // Alpha falls with index, from alpha(0.32) = 82 for index 0 to alpha(0.21) = 54 for
            // index 5.
            emitBillboard(emissive, pose, normal, position, view.right(), view.up(), width, height, (index % 3) == 0 ? GOLD : CRIMSON, alpha(0.32F - index * 0.022F));
        }
    }

    private static void renderFirstPersonRelease(
            VertexConsumer emissive,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view
    ) {
        float progress = smooth(facts.releaseAge() / RELEASE_TICKS);
        float fade = 1.0F - progress;
        for (int side = -1; side <= 1; side += 2) {
            // Two flames drift outward from 0.76 to 0.94 and upward from 0.05 to 0.27 along the
            // camera's axes while shrinking. They start at alpha(0.36) = 92.
            Vec3 position = view.cameraPosition()
                    .m_82549_(view.look().m_82490_(0.84D))
                    .m_82549_(view.right().m_82490_(side * (0.76D + progress * 0.18D)))
                    .m_82549_(view.up().m_82490_(0.05D + progress * 0.22D));
            if (!view.crosshairSafe(position, facts.ownerId())) {
                continue;
            }
            emitBillboard(emissive, pose, normal, position, view.right(), view.up(), 0.08F * fade, 0.34F * fade, CRIMSON, alpha(fade * 0.36F));
        }
    }

    private static void emitTongue(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 start,
            Vec3 lateral,
            float width,
            float height,
            float lean,
            int base,
            int mid,
            int tip,
            int edge,
            int alpha
    ) {
        // Degenerate or fully transparent tongues return before emitting anything, so no quads are
        // written for them.
        if (height <= 0.002F || width <= 0.002F || alpha <= 0) {
            return;
        }
        // A zero-length lateral axis falls back to +X. The tongue always rises straight up, and
        // lean only shifts it along this axis.
        Vec3 side = normalizedOr(lateral, new Vec3(1.0D, 0.0D, 0.0D));
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 p0 = start;
        // The spine points sit at 0, 32%, 72% and 100% of the height, shifted sideways by 0, 18%,
        // 58% and 100% of lean, which curves the tip.
        Vec3 p1 = start.m_82549_(up.m_82490_(height * 0.32D)).m_82549_(side.m_82490_(lean * 0.18D));
        Vec3 p2 = start.m_82549_(up.m_82490_(height * 0.72D)).m_82549_(side.m_82490_(lean * 0.58D));
        Vec3 p3 = start.m_82549_(up.m_82490_(height)).m_82549_(side.m_82490_(lean));

        float baseWidth = width;
        float shoulderWidth = width * 0.82F;
        float waistWidth = width * 0.43F;
        // Widths are half-widths on each side of the spine. A width of 0.2 tapers to 0.164, 0.086
        // and 0.007, and the 0.004 floor keeps the tip from collapsing to a line.
        float tipWidth = Math.max(0.004F, width * 0.035F);

        // The three quads share their boundary edges, and the colours step base to mid, mid to
        // tip, then tip to edge from bottom to top.
        emitGradientQuad(
                consumer,
                pose,
                normal,
                p0.m_82546_(side.m_82490_(baseWidth)),
                p0.m_82549_(side.m_82490_(baseWidth)),
                p1.m_82549_(side.m_82490_(shoulderWidth)),
                p1.m_82546_(side.m_82490_(shoulderWidth)),
                base,
                base,
                mid,
                mid,
                15728880,
                alpha
        );
        emitGradientQuad(
                consumer,
                pose,
                normal,
                p1.m_82546_(side.m_82490_(shoulderWidth)),
                p1.m_82549_(side.m_82490_(shoulderWidth)),
                p2.m_82549_(side.m_82490_(waistWidth)),
                p2.m_82546_(side.m_82490_(waistWidth)),
                mid,
                mid,
                tip,
                tip,
                15728880,
                alpha
        );
        emitGradientQuad(
                consumer,
                pose,
                normal,
                p2.m_82546_(side.m_82490_(waistWidth)),
                p2.m_82549_(side.m_82490_(waistWidth)),
                p3.m_82549_(side.m_82490_(tipWidth)),
                p3.m_82546_(side.m_82490_(tipWidth)),
                tip,
                tip,
                edge,
                edge,
                15728880,
                alpha
        );
    }

    private static void emitHorizontalBand(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 center,
            float radius,
            float thickness,
            int color,
            int alpha,
            int segments,
            View view,
            int ownerId
    ) {
        for (int index = 0; index < segments; index++) {
            float first = 6.2831855F * index / segments;
            float second = 6.2831855F * (index + 1) / segments;
            // Each arc segment is culled by the point at the middle of its angle, then drawn flat
            // in the XZ plane.
            Vec3 middle = center.m_82520_(Mth.m_14089_((first + second) * 0.5F) * radius, 0.0D, Mth.m_14031_((first + second) * 0.5F) * radius);
            if (!view.crosshairSafe(middle, ownerId)) {
                continue;
            }
            // thickness is applied on both sides of the radius, so the band is 2 * thickness wide.
            // A halo radius of 1.0 with thickness 0.075 spans 0.925 to 1.075.
            Vec3 inner0 = center.m_82520_(Mth.m_14089_(first) * (radius - thickness), 0.0D, Mth.m_14031_(first) * (radius - thickness));
            Vec3 inner1 = center.m_82520_(Mth.m_14089_(second) * (radius - thickness), 0.0D, Mth.m_14031_(second) * (radius - thickness));
            Vec3 outer1 = center.m_82520_(Mth.m_14089_(second) * (radius + thickness), 0.0D, Mth.m_14031_(second) * (radius + thickness));
            Vec3 outer0 = center.m_82520_(Mth.m_14089_(first) * (radius + thickness), 0.0D, Mth.m_14031_(first) * (radius + thickness));
            emitGradientQuad(consumer, pose, normal, inner0, inner1, outer1, outer0, color, color, color, color, 15728880, alpha);
        }
    }

    private static void emitBillboardRing(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            float radius,
            float thickness,
            int color,
            int alpha,
            int segments,
            View view,
            int ownerId
    ) {
        for (int index = 0; index < segments; index++) {
            float first = 6.2831855F * index / segments;
            float second = 6.2831855F * (index + 1) / segments;
            // The ring lies in the plane spanned by the caller's right and up vectors, so it faces
            // the camera when those are the view axes.
            Vec3 firstPoint = center.m_82549_(right.m_82490_(Mth.m_14089_(first) * radius)).m_82549_(up.m_82490_(Mth.m_14031_(first) * radius));
            Vec3 secondPoint = center.m_82549_(right.m_82490_(Mth.m_14089_(second) * radius)).m_82549_(up.m_82490_(Mth.m_14031_(second) * radius));
            Vec3 mid = firstPoint.m_82549_(secondPoint).m_82490_(0.5D);
            if (!view.crosshairSafe(mid, ownerId)) {
                continue;
            }
            // Each point is pushed inward and outward along its own radial direction by thickness,
            // giving a band that is 2 * thickness wide.
            Vec3 offset0 = firstPoint.m_82546_(center).m_82541_().m_82490_(thickness);
            Vec3 offset1 = secondPoint.m_82546_(center).m_82541_().m_82490_(thickness);
            emitGradientQuad(consumer, pose, normal, firstPoint.m_82546_(offset0), secondPoint.m_82546_(offset1), secondPoint.m_82549_(offset1), firstPoint.m_82549_(offset0), color, color, color, color, 15728880, alpha);
        }
    }

    private static void emitBillboard(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 center,
            Vec3 right,
            Vec3 up,
            float halfWidth,
            float halfHeight,
            int color,
            int alpha
    ) {
        // The sizes are halves, so a billboard is 2 * halfWidth by 2 * halfHeight. The corners run
        // top-left, top-right, bottom-right, bottom-left.
        Vec3 horizontal = right.m_82490_(halfWidth);
        Vec3 vertical = up.m_82490_(halfHeight);
        emitGradientQuad(
                consumer,
                pose,
                normal,
                center.m_82546_(horizontal).m_82549_(vertical),
                center.m_82549_(horizontal).m_82549_(vertical),
                center.m_82549_(horizontal).m_82546_(vertical),
                center.m_82546_(horizontal).m_82546_(vertical),
                color,
                color,
                color,
                color,
                15728880,
                alpha
        );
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
            int packedLight,
            int alpha
    ) {
        // The corners are written in order a, b, c, d with UV (0,0), (1,0), (1,1), (0,1). Every
        // caller passes the four corners in that winding.
        emitVertex(consumer, pose, normal, a, 0.0F, 0.0F, colorA, alpha, packedLight);
        emitVertex(consumer, pose, normal, b, 1.0F, 0.0F, colorB, alpha, packedLight);
        emitVertex(consumer, pose, normal, c, 1.0F, 1.0F, colorC, alpha, packedLight);
        emitVertex(consumer, pose, normal, d, 0.0F, 1.0F, colorD, alpha, packedLight);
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
            int packedLight
    ) {
        // Every vertex gets the same upward normal (0, 1, 0) and overlay 0, with its alpha clamped
        // to 0 through 255.
        consumer.m_252986_(pose, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
                .m_6122_((color >> 16) & 255, (color >> 8) & 255, color & 255, Mth.m_14045_(alpha, 0, 255))
                .m_7421_(u, v)
                .m_86008_(0)
                .m_85969_(packedLight)
                .m_252939_(normal, 0.0F, 1.0F, 0.0F)
                .m_5752_();
    }

    private static Vec3 lateralAxis(Vec3 forward) {
        // Forward is flattened to the XZ plane. A vector with almost no horizontal length, such as
        // looking straight up, falls back to +X.
        Vec3 across = new Vec3(forward.f_82479_, 0.0D, forward.f_82481_);
        if (across.m_82556_() < 1.0E-8D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        across = across.m_82541_();
        // Rotates the flattened forward a quarter turn about vertical, mapping (x, 0, z) to (-z,
        // 0, x). Forward (0, 0, 1) gives side (-1, 0, 0).
        return new Vec3(-across.f_82481_, 0.0D, across.f_82479_);
    }

    private static Vec3 normalizedOr(Vec3 value, Vec3 fallback) {
        if (value.m_82556_() < 1.0E-8D) {
            return fallback;
        }
        return value.m_82541_();
    }

    private static Vec3 directionFromSeed(int seed) {
        float yaw = hash01(seed) * 6.2831855F;
        double y = signedHash(seed ^ 0x51D7348D) * 0.72D;
        // y is kept within ±0.72 and the horizontal part is scaled by the square root of 1 - y².
        // For y = 0.6 that is 0.8, and the max guard keeps the square root's argument from going
        // negative.
        double radial = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
        return new Vec3(Mth.m_14089_(yaw) * radial, y, Mth.m_14031_(yaw) * radial);
    }

    private static float smooth(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        // Smoothstep on a value clamped to 0 through 1. smooth(0.25) = 0.15625 and smooth(0.5) =
        // 0.5, so motion eases in and out at both ends.
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static int alpha(float value) {
        // Maps 0 through 1 to 0 through 255 with rounding and clamping: alpha(0.62) = 158, and any
        // negative fade gives 0.
        return Mth.m_14045_(Math.round(value * 255.0F), 0, 255);
    }

    private static int mix32(int value) {
        // Alternating shifts and multiplies spread every input bit across the result, so seeds
        // that differ by one bit give unrelated values. The same input always gives the same
        // output.
        value ^= value >>> 16;
        value *= 0x7FEB352D;
        value ^= value >>> 15;
        value *= 0x846CA68B;
        return value ^ (value >>> 16);
    }

    private static float hash01(int value) {
        // Uses only the low 16 bits, so the result lies in 0 through 1 with both ends reachable (0
        // and 0xFFFF). signedHash maps this to -1 through 1.
        return (mix32(value) & 0xFFFF) / 65535.0F;
    }

    private static float signedHash(int value) {
        return hash01(value) * 2.0F - 1.0F;
    }

    /**
     * activePhase chooses between the active and release branches. activeAge and releaseAge are
     * float ticks, so the animations move smoothly between whole ticks.
     */
    public record Facts(
            int entityId,
            int ownerId,
            Vec3 position,
            float ownerHeight,
            Vec3 forward,
            float activeAge,
            float releaseAge,
            int burnPulseCount,
            float healAmount,
            int visualSeed,
            boolean activePhase
    ) {
    }

    public record View(
            Vec3 cameraPosition,
            Vec3 look,
            Vec3 right,
            Vec3 up,
            boolean firstPerson,
            int localPlayerId
    ) {
        /**
         * Only the local player who owns the effect, while in first person, counts. Every other
         * viewer sees the full third-person forms.
         */
        public boolean localFirstPerson(int ownerId) {
            return firstPerson && localPlayerId == ownerId;
        }

        boolean crosshairSafe(Vec3 position, int ownerId) {
            // Culling applies only to the owner in first person, and points for any other viewer
            // always pass.
            if (!localFirstPerson(ownerId)) {
                return true;
            }
            Vec3 delta = position.m_82546_(cameraPosition);
            double distance = delta.m_82553_();
            // Points 14.5 blocks or more away always pass. Points almost exactly at the camera
            // also pass, which keeps the division on the next step away from a near-zero distance.
            if (distance >= FIRST_PERSON_GATE_DISTANCE || distance < 1.0E-5D) {
                return true;
            }
            delta = delta.m_82490_(1.0D / distance);
            // The unit direction's m_82526_ value against look must stay below 0.90 for the point
            // to be drawn.
            return delta.m_82526_(look) < FIRST_PERSON_CROSSHAIR_DOT;
        }
    }
}
