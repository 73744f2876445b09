/*
 * Builds the thunder blink effect from a single age value in ticks, using electric arcs,
 * billboards, glow discs, rings and ground bands that ThunderBlinkGeometry emits into one
 * VertexConsumer. render limits age to [0, 40) and calls six phase painters in a fixed order. Each
 * painter checks its own time window, turns age into a smoothed progress, and scales its point and
 * segment counts by lod: 0 is finest, 1 is medium, and any other value is coarsest. All variation
 * comes from Facts.visualSeed mixed with fixed constants. View supplies the camera axes and a
 * crosshair test that thins geometry in the caster's own first-person view.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Paints the thunder blink effect as lightning arcs, rings and glows.
 *
 * <p>Every line below is derived deterministically from the facts, the view
 * and the effect age, so the same inputs always produce the same shapes.
 */
public final class ThunderBlinkVisualRenderer {
    /**
     * Phase windows measured in ticks of age: pillars run from 0 to 5, the afterimage from 0 to 10
     * with breakup starting at 7, telegraph rings from 0 to 10, the strike from 10 to 16 and
     * arrival radials from 0 to 7. The charge glow fades between 30 and 40, and 40 also caps the
     * whole effect in render.
     */
    private static final int PILLAR_TICKS = 5;
    private static final int AFTERIMAGE_TICKS = 10;
    private static final int AFTERIMAGE_BREAKUP_START = 7;
    private static final int TELEGRAPH_TICKS = 10;
    private static final int STRIKE_START_TICK = 10;
    private static final int STRIKE_TICKS = 6;
    private static final int ARRIVAL_RADIAL_TICKS = 7;
    private static final int CHARGE_GLOW_TICKS = 40;

    /**
     * Sizes in world units. AFTERIMAGE_HEIGHT only sets the afterimage centre at half its value
     * (1.75); the outline itself uses fixed offsets in renderAfterimage.
     */
    private static final float PILLAR_HEIGHT = 4.0F;
    private static final float AFTERIMAGE_HEIGHT = 3.5F;
    private static final float TELEGRAPH_RADIUS = 3.0F;
    private static final float ARRIVAL_RADIAL_RADIUS = 3.65F;
    private static final float STRIKE_RING_RADIUS = 4.1F;
    /**
     * crosshairSafe rejects a point closer than 16 units whose unit direction from the camera has
     * a dot product of at least 0.91 with look.
     */
    private static final float FIRST_PERSON_CROSSHAIR_DOT = 0.91F;
    private static final double FIRST_PERSON_GATE_DISTANCE = 16.0D;
    /**
     * RGB only; every caller passes alpha separately, usually through ThunderBlinkGeometry.alpha.
     */
    private static final int PALE_VIOLET = 0xDCCBFF;

    private ThunderBlinkVisualRenderer() {}

    public static void render(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            int lod
    ) {
        // Nothing is drawn outside [0, 40). Each painter below repeats its own narrower window
        // check, so the call order only decides which primitives are emitted first.
        if (age < 0.0F || age >= CHARGE_GLOW_TICKS) return;
        renderPillars(consumer, pose, normal, facts, view, age, lod);
        renderAfterimage(consumer, pose, normal, facts, view, age, lod);
        renderArrivalRadials(consumer, pose, normal, facts, view, age, lod);
        renderTelegraphs(consumer, pose, normal, facts, view, age, lod);
        renderStrike(consumer, pose, normal, facts, view, age, lod);
        renderChargeGlow(consumer, pose, normal, facts, view, age, lod);
    }

    private static void renderPillars(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            int lod
    ) {
        if (age >= PILLAR_TICKS) return;
        // Energy is the complement of the smoothed progress, so arcs fade out as the pillar phase
        // advances.
        float progress = ThunderBlinkGeometry.smooth(age / PILLAR_TICKS);
        float energy = 1.0F - progress;
        // The lod chain gives lod 0 six strands of ten segments, lod 1 four of seven, and any
        // other lod two of five.
        int strands = lod == 0 ? 6 : lod == 1 ? 4 : 2;
        int segments = lod == 0 ? 10 : lod == 1 ? 7 : 5;
        renderPillarAt(
                consumer, pose, normal, facts.start(), facts.visualSeed(), false, view,
                facts.casterId(), progress, energy, strands, segments
        );
        // The end pillar uses the same seed XORed with a constant, so its strands differ from the
        // start pillar's. Passing reversed=true makes it draw downward and shrink.
        renderPillarAt(
                consumer, pose, normal, facts.end(), facts.visualSeed() ^ 0x6D2B79F5,
                true, view, facts.casterId(), progress, energy, strands, segments
        );
    }

    private static void renderPillarAt(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 base,
            int seed,
            boolean reversed,
            View view,
            int casterId,
            float progress,
            float energy,
            int strands,
            int segments
    ) {
        // The arrival pillar shrinks as it finishes: progress 1 gives 1 - 0.18 = 0.82, a height of
        // 3.28 instead of 4.0.
        float heightScale = reversed ? 1.0F - 0.18F * progress : 1.0F;
        float height = PILLAR_HEIGHT * heightScale;
        Vec3 center = base.m_82520_(0.0D, height * 0.5D, 0.0D);
        // The local caster in first person standing near the arrival point would see the glow
        // billboard fill the screen. This flag drops the billboard and, further down, widens the
        // strand bases to 0.72.
        boolean localArrivalEndpoint = reversed && view.firstPerson()
                && view.localPlayerId() == casterId
                && view.cameraPosition().m_82557_(base) < 9.0D;
        if (!localArrivalEndpoint && view.crosshairSafe(center, casterId)) {
            ThunderBlinkGeometry.emitBillboard(
                    consumer, pose, normal, center, view.right(), view.up(),
                    0.24F + energy * 0.16F, height * 0.5F, PALE_VIOLET,
                    ThunderBlinkGeometry.alpha(energy * 0.20F)
            );
        }

        for (int strand = 0; strand < strands; strand++) {
            // Each strand gets its own seed, so its angle jitter, radii and arc shape stay stable
            // from frame to frame for the same visualSeed.
            int strandSeed = seed ^ (strand * 0x45D9F3B);
            // Strands are spaced evenly around the circle, then jittered by a hash scaled by 0.48.
            // For example, with 4 strands strand 1 sits at about 1.57 plus the jitter.
            float offset = 6.2831855F * strand / strands
                    + ThunderBlinkGeometry.hash01(strandSeed) * 0.48F;
            // The departure pillar fans out wide at the bottom (0.22 plus up to 0.20) and narrows
            // to 0.15 at the top. The arrival pillar reverses this, pinching at the bottom unless
            // localArrivalEndpoint applies.
            double lowerRadius = reversed
                    ? (localArrivalEndpoint ? 0.72D : 0.09D)
                    : 0.22D + ThunderBlinkGeometry.hash01(strandSeed ^ 0x11) * 0.20D;
            double upperRadius = reversed
                    ? 0.36D + ThunderBlinkGeometry.hash01(strandSeed ^ 0x1F) * 0.28D
                    : 0.15D;
            Vec3 lower = base.m_82520_(
                    Mth.m_14089_(offset) * lowerRadius,
                    0.04D,
                    Mth.m_14031_(offset) * lowerRadius
            );
            // Advancing the top angle by 0.42 gives every strand the same twist between bottom and
            // top.
            Vec3 upper = base.m_82520_(
                    Mth.m_14089_(offset + 0.42F) * upperRadius,
                    height,
                    Mth.m_14031_(offset + 0.42F) * upperRadius
            );
            // Swapping the endpoints makes arrival arcs start at the top and run down to the
            // ground.
            Vec3 start = reversed ? upper : lower;
            Vec3 end = reversed ? lower : upper;
            ThunderBlinkGeometry.emitElectricArc(
                    consumer, pose, normal, start, end, strandSeed, segments,
                    0.19F, energy, view, casterId
            );
        }
    }

    private static void renderAfterimage(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            int lod
    ) {
        if (age >= AFTERIMAGE_TICKS) return;
        // Breakup is fed (age - 7) / 3, which reaches 1 at age 10. At age 8.5 that argument is
        // 0.5; before age 7 it is negative.
        float breakup = ThunderBlinkGeometry.smooth(
                (age - AFTERIMAGE_BREAKUP_START) / (float) (AFTERIMAGE_TICKS - AFTERIMAGE_BREAKUP_START)
        );
        // The flicker runs at 2.7 per tick with a seed-based phase. Instability then stays between
        // 0.58 and 1.0, assuming squared returns its argument squared.
        float sourcePhase = age * 2.7F
                + ThunderBlinkGeometry.hash01(facts.visualSeed()) * 6.2831855F;
        float instability = 0.58F + 0.42F * ThunderBlinkGeometry.squared(Mth.m_14031_(sourcePhase));
        float alpha = (1.0F - ThunderBlinkGeometry.smooth(age / (float) AFTERIMAGE_TICKS))
                * instability;
        Vec3 base = facts.start().m_82520_(0.0D, 0.03D, 0.0D);
        Vec3 right = view.right();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        // lodScale stays 1.0 and only scales the head. Edge numbers each stroke in turn so that
        // every stroke gets distinct fragment and arc seeds.
        float lodScale = 1.0F;
        int edge = 0;
        // The head is an ellipse 0.39 wide along the camera's right axis and 0.45 tall, centred
        // 3.05 above the base, so the silhouette always faces the viewer horizontally.
        Vec3 head = base.m_82549_(up.m_82490_(3.05D * lodScale));
        int headSegments = lod == 0 ? 10 : lod == 1 ? 8 : 6;
        for (int segment = 0; segment < headSegments; segment++) {
            float a0 = 6.2831855F * segment / headSegments;
            float a1 = 6.2831855F * (segment + 1) / headSegments;
            Vec3 p0 = head.m_82549_(right.m_82490_(Mth.m_14089_(a0) * 0.39D * lodScale))
                    .m_82549_(up.m_82490_(Mth.m_14031_(a0) * 0.45D * lodScale));
            Vec3 p1 = head.m_82549_(right.m_82490_(Mth.m_14089_(a1) * 0.39D * lodScale))
                    .m_82549_(up.m_82490_(Mth.m_14031_(a1) * 0.45D * lodScale));
            emitBodyArc(consumer, pose, normal, facts, view, p0, p1, edge++, breakup, alpha, lod);
        }
        // Fixed joint offsets along right and world up form a stick figure about 3.5 tall.
        Vec3 shoulderL = base.m_82549_(right.m_82490_(-0.51D)).m_82549_(up.m_82490_(2.53D));
        Vec3 shoulderR = base.m_82549_(right.m_82490_(0.51D)).m_82549_(up.m_82490_(2.53D));
        Vec3 hipL = base.m_82549_(right.m_82490_(-0.35D)).m_82549_(up.m_82490_(1.32D));
        Vec3 hipR = base.m_82549_(right.m_82490_(0.35D)).m_82549_(up.m_82490_(1.32D));
        Vec3 handL = base.m_82549_(right.m_82490_(-0.91D)).m_82549_(up.m_82490_(1.35D));
        Vec3 handR = base.m_82549_(right.m_82490_(0.91D)).m_82549_(up.m_82490_(1.35D));
        Vec3 footL = base.m_82549_(right.m_82490_(-0.39D));
        Vec3 footR = base.m_82549_(right.m_82490_(0.39D));
        // These eight strokes cover shoulders, torso sides, hips, arms and legs. With the head,
        // lod 0 draws 10 + 8 + 2 = 20 strokes and the coarsest lod draws 6 + 8 = 14.
        Vec3[][] bodyPairs = {
                {shoulderL, shoulderR}, {shoulderL, hipL}, {shoulderR, hipR}, {hipL, hipR},
                {shoulderL, handL}, {shoulderR, handR}, {hipL, footL}, {hipR, footR}
        };
        for (Vec3[] pair : bodyPairs) {
            emitBodyArc(consumer, pose, normal, facts, view, pair[0], pair[1], edge++, breakup,
                    alpha, lod);
        }
        // The chest diagonals are added only for lod 0 and 1, at 75% alpha. The second one uses
        // edge without incrementing because no later stroke needs a new number.
        if (lod < 2) {
            emitBodyArc(consumer, pose, normal, facts, view, shoulderL, hipR, edge++, breakup,
                    alpha * 0.75F, lod);
            emitBodyArc(consumer, pose, normal, facts, view, shoulderR, hipL, edge, breakup,
                    alpha * 0.75F, lod);
        }
        // The scattered fragments start once breakup exceeds 0.01, that is, shortly after age 7.
        if (breakup > 0.01F) {
            renderAfterimageFragments(
                    consumer, pose, normal, facts, view,
                    base.m_82520_(0.0D, AFTERIMAGE_HEIGHT * 0.5D, 0.0D),
                    breakup, alpha, lod
            );
        }
    }

    /** Draws one outline stroke of the afterimage as a lightning arc, scattered by breakup. */
    private static void emitBodyArc(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            Vec3 start,
            Vec3 end,
            int edge,
            float breakup,
            float alpha,
            int lod
    ) {
        // Every stroke pushes its ends away from the figure's centre, 1.75 above the start point,
        // so the outline bursts outward as breakup grows.
        Vec3 center = facts.start().m_82520_(0.0D, AFTERIMAGE_HEIGHT * 0.5D, 0.0D);
        // Start and end use indices edge*2 and edge*2+1, so no two stroke endpoints share a
        // scatter direction.
        start = fragmentPoint(start, center, facts.visualSeed(), edge * 2, breakup);
        end = fragmentPoint(end, center, facts.visualSeed(), edge * 2 + 1, breakup);
        // Segment count falls from 4 to 3 to 2 with lod, and the arc seed is also derived from the
        // edge number.
        ThunderBlinkGeometry.emitElectricArc(
                consumer, pose, normal, start, end, facts.visualSeed() ^ (edge * 0x6D2B79F5),
                lod == 0 ? 4 : lod == 1 ? 3 : 2, 0.11F, alpha, view, facts.casterId()
        );
    }

    private static Vec3 fragmentPoint(
            Vec3 point,
            Vec3 center,
            int seed,
            int index,
            float breakup
    ) {
        // If the point coincides with the centre, the push uses world up instead of a degenerate
        // direction.
        Vec3 radial = point.m_82546_(center);
        if (radial.m_82556_() < 0.000001D) radial = new Vec3(0.0D, 1.0D, 0.0D);
        radial = radial.m_82541_();
        Vec3 scatter = ThunderBlinkGeometry.directionFromSeed(seed ^ (index * 0x27D4EB2D));
        // The point moves outward by breakup*0.34 and along a seeded direction by breakup*0.28,
        // then lifts by breakup²*0.18. At breakup 1 the lift is 0.18; at breakup 0 only zero
        // offsets are added.
        return point
                .m_82549_(radial.m_82490_(breakup * 0.34D))
                .m_82549_(scatter.m_82490_(breakup * 0.28D))
                .m_82520_(0.0D, breakup * breakup * 0.18D, 0.0D);
    }

    private static void renderAfterimageFragments(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            Vec3 center,
            float breakup,
            float alpha,
            int lod
    ) {
        // Fragments number 18, 10 or 6 by lod and are placed around the figure's centre at radius
        // 0.35 plus a hash times 1.42.
        int fragments = lod == 0 ? 18 : lod == 1 ? 10 : 6;
        for (int fragment = 0; fragment < fragments; fragment++) {
            int seed = facts.visualSeed() ^ (fragment * 0x45D9F3B);
            Vec3 direction = ThunderBlinkGeometry.directionFromSeed(seed);
            double radius = 0.35D + ThunderBlinkGeometry.hash01(seed ^ 0x11) * 1.42D;
            // A signed hash times 1.15 spreads fragments vertically along the body.
            Vec3 start = center.m_82549_(direction.m_82490_(radius))
                    .m_82520_(0.0D, ThunderBlinkGeometry.signedHash(seed ^ 0x1F) * 1.15D,
                            0.0D);
            // Fragment length grows with breakup from zero up to 0.10–0.42. Alpha is also scaled
            // by breakup, so fragments fade in as the outline dissolves.
            Vec3 end = start.m_82549_(direction.m_82490_(
                    (0.10D + ThunderBlinkGeometry.hash01(seed ^ 0x2F) * 0.32D) * breakup
            ));
            ThunderBlinkGeometry.emitElectricArc(
                    consumer, pose, normal, start, end, seed, 2,
                    0.07F, alpha * breakup, view, facts.casterId()
            );
        }
    }

    private static void renderArrivalRadials(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            int lod
    ) {
        if (age >= ARRIVAL_RADIAL_TICKS) return;
        float progress = ThunderBlinkGeometry.smooth(age / ARRIVAL_RADIAL_TICKS);
        float energy = 1.0F - progress;
        // Spokes number 18, 11 or 7 and start 0.22 from the centre, just above the arrival ground.
        int spokes = lod == 0 ? 18 : lod == 1 ? 11 : 7;
        Vec3 center = facts.end().m_82520_(0.0D, 0.055D, 0.0D);
        for (int spoke = 0; spoke < spokes; spoke++) {
            // The seed is mixed with a different multiplier than the strands and fragments, so
            // spokes do not repeat their patterns.
            int seed = facts.visualSeed() ^ (spoke * 0x9E3779B9);
            float angle = 6.2831855F * spoke / spokes
                    + ThunderBlinkGeometry.signedHash(seed) * 0.12F;
            // Spoke length grows with progress. With a hash of 0.5 it is 3.65 × 0.88 × 0.62 ≈ 1.99
            // at progress 0 and 3.21 at progress 1.
            float length = ARRIVAL_RADIAL_RADIUS
                    * (0.76F + ThunderBlinkGeometry.hash01(seed ^ 0x13) * 0.24F)
                    * (0.62F + 0.38F * progress);
            Vec3 start = center.m_82520_(
                    Mth.m_14089_(angle) * 0.22D, 0.0D, Mth.m_14031_(angle) * 0.22D
            );
            Vec3 end = center.m_82520_(
                    Mth.m_14089_(angle) * length, 0.0D, Mth.m_14031_(angle) * length
            );
            ThunderBlinkGeometry.emitElectricArc(
                    consumer, pose, normal, start, end, seed, lod == 0 ? 5 : 3,
                    0.10F, energy, view, facts.casterId()
            );
        }
    }

    private static void renderTelegraphs(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            int lod
    ) {
        if (age >= TELEGRAPH_TICKS) return;
        // Progress is clamped to [0, 1] even though the window check already keeps age below 10.
        float closeProgress = Mth.m_14036_(age / TELEGRAPH_TICKS, 0.0F, 1.0F);
        // The smoothed progress selects a factor between 1.0 and 0.58 through Mth.m_14179_, so the
        // rings close in from radius 3.0 toward about 1.74.
        float radius = TELEGRAPH_RADIUS * Mth.m_14179_(
                ThunderBlinkGeometry.smooth(closeProgress),
                1.0F,
                0.58F
        );
        // Flicker is used as the ring energy and stays between 0.48 and 0.86, assuming squared
        // returns a value in [0, 1] for this input.
        float flicker = 0.48F + 0.38F
                * ThunderBlinkGeometry.squared(Mth.m_14031_(age * 1.55F));
        float rotation = age * 0.18F
                + ThunderBlinkGeometry.hash01(facts.visualSeed()) * 6.2831855F;
        renderTelegraphAt(
                consumer, pose, normal, facts.start(), facts.visualSeed(), facts.casterId(),
                view, radius, rotation, flicker, lod
        );
        // The end ring spins the opposite way at 1.08 times the rate and uses its own seed, so the
        // two markers never look identical.
        renderTelegraphAt(
                consumer, pose, normal, facts.end(), facts.visualSeed() ^ 0x632BE5AB,
                facts.casterId(), view, radius, -rotation * 1.08F, flicker, lod
        );
    }

    private static void renderTelegraphAt(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 center,
            int seed,
            int casterId,
            View view,
            float radius,
            float rotation,
            float energy,
            int lod
    ) {
        Vec3 ground = center.m_82520_(0.0D, 0.045D, 0.0D);
        // The inner ring sits 0.012 higher, which keeps it from overlapping the outer ring in the
        // same plane. It is 0.64 of the radius and counter-rotates at 1.35 times the rate. Its
        // segment count is halved but never below 12, so the coarsest lod gets 12 instead of 8.
        int ringSegments = lod == 0 ? 40 : lod == 1 ? 24 : 16;
        ThunderBlinkGeometry.renderBrokenRing(
                consumer, pose, normal, ground, radius, rotation, seed,
                ringSegments, 0.08F, energy, view, casterId
        );
        ThunderBlinkGeometry.renderBrokenRing(
                consumer, pose, normal, ground.m_82520_(0.0D, 0.012D, 0.0D),
                radius * 0.64F, -rotation * 1.35F, seed ^ 0x51D7348D,
                Math.max(12, ringSegments / 2), 0.055F, energy * 0.78F, view, casterId
        );
        // The runes are short spokes from 0.42 to 0.84 of the radius, slanted by 0.10 and turning
        // with the outer ring. Multiplication binds tighter than ^, so the seed is XORed with rune
        // × constant.
        int runes = lod == 0 ? 12 : lod == 1 ? 8 : 6;
        for (int rune = 0; rune < runes; rune++) {
            float angle = rotation + 6.2831855F * rune / runes;
            Vec3 inner = ground.m_82520_(
                    Mth.m_14089_(angle) * radius * 0.42D,
                    0.0D,
                    Mth.m_14031_(angle) * radius * 0.42D
            );
            Vec3 outer = ground.m_82520_(
                    Mth.m_14089_(angle + 0.10F) * radius * 0.84D,
                    0.0D,
                    Mth.m_14031_(angle + 0.10F) * radius * 0.84D
            );
            ThunderBlinkGeometry.emitElectricArc(
                    consumer, pose, normal, inner, outer, seed ^ rune * 0x27D4EB2D, 2,
                    0.055F, energy * 0.62F, view, casterId
            );
        }
    }

    private static void renderStrike(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            int lod
    ) {
        // The strike is a six-tick window starting at age 10, so progress is 0 at age 10 and
        // approaches 1 near age 16.
        float phase = age - STRIKE_START_TICK;
        if (phase < 0.0F || phase >= STRIKE_TICKS) return;
        float progress = ThunderBlinkGeometry.smooth(phase / STRIKE_TICKS);
        float energy = 1.0F - progress;
        renderStrikeAt(
                consumer, pose, normal, facts.start(), facts.visualSeed(), facts.casterId(),
                view, progress, energy, lod
        );
        renderStrikeAt(
                consumer, pose, normal, facts.end(), facts.visualSeed() ^ 0x7F4A7C15,
                facts.casterId(), view, progress, energy, lod
        );
    }

    private static void renderStrikeAt(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 point,
            int seed,
            int casterId,
            View view,
            float progress,
            float energy,
            int lod
    ) {
        Vec3 flashCenter = point.m_82520_(0.0D, 0.85D, 0.0D);
        // The flash is skipped when the local first-person caster is near this point (compared
        // against 9.0), and also when it would sit on the crosshair.
        boolean localNearStrike = view.firstPerson()
                && view.localPlayerId() == casterId
                && view.cameraPosition().m_82557_(point) < 9.0D;
        if (!localNearStrike && view.crosshairSafe(flashCenter, casterId)) {
            // The two discs grow with progress: a pale violet outer disc from 0.30 to 2.15 and a
            // near-white core from 0.12 to 0.78. The core gets the higher alpha factor, 0.90
            // against 0.54.
            ThunderBlinkGeometry.emitGlowDisc(
                    consumer, pose, normal, flashCenter, view.right(), view.up(),
                    Mth.m_14179_(progress, 0.30F, 2.15F), PALE_VIOLET,
                    ThunderBlinkGeometry.alpha(energy * 0.54F), lod == 0 ? 18 : 12
            );
            ThunderBlinkGeometry.emitGlowDisc(
                    consumer, pose, normal, flashCenter, view.right(), view.up(),
                    Mth.m_14179_(progress, 0.12F, 0.78F), 0xF7FFFF,
                    ThunderBlinkGeometry.alpha(energy * 0.90F), lod == 0 ? 14 : 10
            );
        }

        Vec3 ground = point.m_82520_(0.0D, 0.075D, 0.0D);
        // The ground band expands from 0.28 to 4.1 and widens from 0.10 to 0.26 as progress runs
        // from 0 to 1.
        float ringRadius = Mth.m_14179_(progress, 0.28F, STRIKE_RING_RADIUS);
        ThunderBlinkGeometry.emitGroundBand(
                consumer, pose, normal, ground, ringRadius,
                0.10F + progress * 0.16F, PALE_VIOLET,
                ThunderBlinkGeometry.alpha(energy * 0.76F),
                lod == 0 ? 40 : lod == 1 ? 24 : 16, view, casterId
        );

        int sparks = lod == 0 ? 22 : lod == 1 ? 12 : 7;
        for (int spark = 0; spark < sparks; spark++) {
            int sparkSeed = seed ^ (spark * 0x6D2B79F5);
            Vec3 direction = ThunderBlinkGeometry.directionFromSeed(sparkSeed);
            // Each spark's inner end leaves the flash centre at 0.40 × progress, while the outer
            // end runs from 0.55 out to 1.65 plus a hash. Sparks therefore detach and fly outward
            // over the strike.
            double innerDistance = progress * 0.40D;
            double outerDistance = 0.55D + progress
                    * (1.10D + ThunderBlinkGeometry.hash01(sparkSeed ^ 0x11));
            Vec3 sparkStart = flashCenter.m_82549_(direction.m_82490_(innerDistance));
            Vec3 sparkEnd = flashCenter.m_82549_(direction.m_82490_(outerDistance));
            ThunderBlinkGeometry.emitElectricArc(
                    consumer, pose, normal, sparkStart, sparkEnd, sparkSeed, 2,
                    0.065F, energy, view, casterId
            );
        }
    }

    private static void renderChargeGlow(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            int lod
    ) {
        // The argument (age - 30) / 10 is negative before age 30. The early return relies on fade
        // dropping to 0.001 or below near the end of the window.
        float fade = 1.0F - ThunderBlinkGeometry.smooth(
                (age - 30.0F) / (CHARGE_GLOW_TICKS - 30.0F)
        );
        if (fade <= 0.001F) return;
        // The local first-person caster gets screen-edge arcs instead of arcs around a body they
        // cannot see.
        boolean localFirstPerson = view.firstPerson()
                && view.localPlayerId() == facts.casterId();
        if (localFirstPerson) {
            renderFirstPersonCharge(consumer, pose, normal, facts, view, age, fade);
            return;
        }

        // The glow centre sits at 52% of caster height but never lower than 0.90. A 1.8-tall
        // caster gives 0.936; a 1.0-tall caster gives 0.90.
        Vec3 center = facts.casterPosition().m_82520_(
                0.0D, Math.max(0.90F, facts.casterHeight() * 0.52F), 0.0D
        );
        int arcs = lod == 0 ? 9 : lod == 1 ? 6 : 3;
        for (int arc = 0; arc < arcs; arc++) {
            int seed = facts.visualSeed() ^ (arc * 0x45D9F3B);
            // Each arc circles at 0.23–0.37 per tick from its own seeded starting angle, at a
            // radius between 0.38 and 0.72.
            float phase = age * (0.23F + ThunderBlinkGeometry.hash01(seed ^ 0x0D) * 0.14F)
                    + ThunderBlinkGeometry.hash01(seed) * 6.2831855F;
            double radius = 0.38D + ThunderBlinkGeometry.hash01(seed ^ 0x1D) * 0.34D;
            // Mixing Mth.m_14179_-free integer steps into the seed means the height offset is
            // re-hashed only when Mth.m_14143_(age * 2.0F) changes, so arcs jump between heights
            // instead of gliding. The end direction is re-hashed in the same way on age.
            Vec3 start = center.m_82520_(
                    Mth.m_14089_(phase) * radius,
                    ThunderBlinkGeometry.signedHash(seed ^ Mth.m_14143_(age * 2.0F))
                            * facts.casterHeight() * 0.42D,
                    Mth.m_14031_(phase) * radius
            );
            Vec3 end = start.m_82549_(ThunderBlinkGeometry.directionFromSeed(seed ^ Mth.m_14143_(age))
                    .m_82490_(0.18D + ThunderBlinkGeometry.hash01(seed ^ 0x2F) * 0.28D));
            ThunderBlinkGeometry.emitElectricArc(
                    consumer, pose, normal, start, end, seed, lod == 0 ? 3 : 2,
                    0.065F, fade * 0.72F, view, facts.casterId()
            );
        }
    }

    private static void renderFirstPersonCharge(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Facts facts,
            View view,
            float age,
            float fade
    ) {
        // Bit 0 of edge picks left or right and edge / 2 picks the row, so edges 0 and 1 sit 0.30
        // below centre and edges 2 and 3 sit 0.28 above. The result is four arcs near the corners
        // of the view.
        for (int edge = 0; edge < 4; edge++) {
            int seed = facts.visualSeed() ^ (edge * 0x27D4EB2D);
            double side = (edge & 1) == 0 ? -1.0D : 1.0D;
            // The start sits 0.82 along look and 0.70–0.82 to the side. The end rises by
            // 0.14–0.34, moves 0.12 further out and pulls back 0.06 toward the camera.
            Vec3 start = view.cameraPosition()
                    .m_82549_(view.look().m_82490_(0.82D))
                    .m_82549_(view.right().m_82490_(
                            side * (0.70D + ThunderBlinkGeometry.hash01(seed) * 0.12D)
                    ))
                    .m_82549_(view.up().m_82490_(-0.30D + (edge / 2) * 0.58D));
            Vec3 end = start.m_82549_(view.up().m_82490_(
                    0.14D + ThunderBlinkGeometry.hash01(seed ^ 0x11) * 0.20D
            )).m_82549_(view.right().m_82490_(side * 0.12D))
                    .m_82546_(view.look().m_82490_(0.06D));
            // The arc seed changes with Mth.m_14143_(age * 2.0F), so the arcs re-shape in steps
            // while their anchor points stay fixed.
            ThunderBlinkGeometry.emitElectricArc(
                    consumer, pose, normal, start, end,
                    seed ^ Mth.m_14143_(age * 2.0F), 3,
                    0.055F, fade * 0.42F, view, facts.casterId()
            );
        }
    }

    /** Immutable inputs describing one thunder blink effect. */
    public record Facts(
            int controllerId,
            int casterId,
            Vec3 start,
            Vec3 end,
            Vec3 casterPosition,
            float casterHeight,
            int visualSeed
    ) {}

    /** Camera and visibility context for one frame. */
    public record View(
            Vec3 cameraPosition,
            Vec3 look,
            Vec3 right,
            Vec3 up,
            boolean firstPerson,
            int localPlayerId
    ) {
        /** For the caster in first person, rejects nearby points that lie close to the crosshair. */
        boolean crosshairSafe(Vec3 point, int casterId) {
            // Only the local caster in first person is filtered; every other viewer and entity
            // sees all points.
            if (!firstPerson || localPlayerId != casterId) return true;
            Vec3 fromCamera = point.m_82546_(cameraPosition);
            double distance = fromCamera.m_82553_();
            // Points 16 or more units away, or practically at the camera, are allowed, which also
            // avoids dividing by a near-zero distance.
            if (distance >= FIRST_PERSON_GATE_DISTANCE || distance < 0.00001D) return true;
            // The offset is divided by its length before the dot product with look, so points
            // whose dot reaches 0.91 lie inside the culled cone.
            return fromCamera.m_82490_(1.0D / distance).m_82526_(look)
                    < FIRST_PERSON_CROSSHAIR_DOT;
        }
    }
}
