/*
 * Models a protective ellipsoid anchored a fixed height above a living owner's position, and
 * answers geometric queries against it: containment, segment contact, exit distance, projection to
 * the surface, and which block positions form a thin shell around it. Each instance is built once
 * by the of factories from a clamped scale, a yaw and a transition bucket, then held as an
 * immutable navel point plus an inner Ellipsoid that does the actual math. The public query
 * methods reject non-finite input and clamp inflation to zero or more before delegating to
 * Ellipsoid. cacheKey quantizes a freshly built envelope so that nearby states share one key.
 */
package com.teldavo.cultivation.event;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DharmaBodyProtectionGeometry {
    /**
     * Scale is multiplied by this and rounded to form GeometryKey.scaleBucket, so scales 1.23 and
     * 1.24 give 25 and 25, while 1.30 gives 26.
     */
    public static final int SCALE_BUCKETS_PER_UNIT = 20;
    /**
     * Buckets run from 0 (intro shape) to this value (upright shape). Values in between blend the
     * two through smootherstep.
     */
    public static final int TRANSITION_BUCKET_COUNT = 10;
    /** Shell blocks collected before the scan stops. */
    public static final int MAX_SHELL_BLOCKS = 32_768;
    /** Candidate positions examined before the scan stops. */
    public static final int MAX_CANDIDATE_BLOCKS = 65_536;

    /**
     * Added to the owner's position on the Y axis to get the navel that anchors the envelope.
     */
    private static final double PLAYER_NAVEL_HEIGHT = 0.912D;
    // Radii and vertical center offsets are in blocks relative to the player's navel and are
    // multiplied by the clamped scale.
    public static final double INTRO_BODY_HORIZONTAL_RADIUS = 14.7D;
    public static final double INTRO_RADIUS_Y = 17.0D;
    public static final double INTRO_CENTER_Y = -0.73D;
    public static final double UPRIGHT_BODY_HORIZONTAL_RADIUS = 10.25D;
    public static final double UPRIGHT_RADIUS_Y = 16.0D;
    public static final double UPRIGHT_CENTER_Y = 0.65D;
    private static final double SHELL_OUTER = 0.74D;
    private static final double SHELL_INNER = 0.46D;
    /**
     * Half the diagonal of a unit cube, about 0.866: the farthest any corner of a block lies from
     * its center.
     */
    private static final double BLOCK_HALF_DIAGONAL = Math.sqrt(3.0D) * 0.5D;
    /** Farthest a shell block can reach beyond the envelope surface. */
    public static final double PHYSICAL_SHELL_OUTER_REACH =
            SHELL_OUTER + BLOCK_HALF_DIAGONAL;
    /**
     * The owner's box is grown by this on every side. Blocks touching the grown box are left out
     * of the shell.
     */
    private static final double PROTECTED_PLAYER_CLEARANCE = 0.45D;
    /**
     * Tolerance for near-zero movement and for fractions that sit just outside 0 to 1.
     */
    private static final double CONTACT_EPSILON = 1.0E-8D;
    /**
     * Sentinel returned by blockCenterZRange when a column holds no block centers. Callers compare
     * against it before unpacking.
     */
    private static final long NO_BLOCK_RANGE = Long.MIN_VALUE;

    /**
     * Owner position plus PLAYER_NAVEL_HEIGHT at build time. It is not updated as the owner moves.
     */
    private final Vec3 navel;
    /**
     * Already clamped to the range 0.65 to 2.0 by the factory.
     */
    private final float scale;
    /**
     * Already clamped to the range 0 to TRANSITION_BUCKET_COUNT by the factory.
     */
    private final int transitionBucket;
    private final Ellipsoid envelope;
    /**
     * Unit-inflation bounds cached once, because mayContact and mayContactPhysicalShell pad this
     * box on every call instead of rebuilding it.
     */
    private final AABB envelopeBounds;

    private DharmaBodyProtectionGeometry(Vec3 navel, float scale, int transitionBucket,
                                         Ellipsoid envelope) {
        this.navel = navel;
        this.scale = scale;
        this.transitionBucket = transitionBucket;
        this.envelope = envelope;
        this.envelopeBounds = envelope.bounds();
    }

    /**
     * Takes scale, yaw and transition bucket from the owner's current manifestation state and
     * builds the matching envelope.
     */
    public static DharmaBodyProtectionGeometry of(LivingEntity owner) {
        return of(owner, DharmaBodyManifestationHandler.presentationScale(owner),
                DharmaBodyManifestationHandler.manifestationYaw(owner),
                DharmaBodyManifestationHandler.protectionTransitionBucket(owner));
    }

    /** Explicit scale and yaw; the transition bucket is taken from the owner. */
    public static DharmaBodyProtectionGeometry of(LivingEntity owner, float presentationScale,
                                                  float yawDegrees) {
        return of(owner, presentationScale, yawDegrees,
                DharmaBodyManifestationHandler.protectionTransitionBucket(owner));
    }

    /** {@code true} selects the intro envelope, {@code false} the upright one. */
    public static DharmaBodyProtectionGeometry of(LivingEntity owner, float presentationScale,
                                                  float yawDegrees, boolean introEnvelope) {
        // Maps the flag to the two end buckets, 0 or TRANSITION_BUCKET_COUNT. This gives the pure
        // intro or the pure upright shape, with no blend.
        return of(owner, presentationScale, yawDegrees,
                introEnvelope ? 0 : TRANSITION_BUCKET_COUNT);
    }

    /** Builds the envelope for an explicit transition bucket. */
    public static DharmaBodyProtectionGeometry of(LivingEntity owner, float presentationScale,
                                                  float yawDegrees, int transitionBucket) {
        // Every envelope is anchored on the owner, so a null owner is rejected here rather than
        // failing later.
        if (owner == null) {
            throw new IllegalArgumentException("Dharma protection geometry requires an owner");
        }
        // For example, a scale of 3.0 becomes 2.0 and 0.1 becomes 0.65. Radii and the center
        // offset are all multiplied by this clamped value.
        float safeScale = Math.max(0.65F, Math.min(2.0F, presentationScale));
        Vec3 navel = owner.m_20182_().m_82520_(0.0D, PLAYER_NAVEL_HEIGHT, 0.0D);
        // For example, bucket 15 becomes 10 and -3 becomes 0, so progress below always stays
        // between 0 and 1.
        int safeBucket = Math.max(0, Math.min(TRANSITION_BUCKET_COUNT, transitionBucket));
        // Bucket 5 gives t = 0.5, and smootherstep gives 0.125 * (0.5 * (3 - 15) + 10) = 0.5.
        // Bucket 0 gives 0 and bucket 10 gives 1.
        double progress = smootherstep(safeBucket / (double) TRANSITION_BUCKET_COUNT);
        double centerY = lerp(progress, INTRO_CENTER_Y, UPRIGHT_CENTER_Y);
        // At progress 0.5 and scale 1 the horizontal radius is (14.7 + 10.25) / 2 = 12.475. The
        // vertical radius is 16.5 and centerY is -0.04. X and Z share this radius, so the shape is
        // round in plan view.
        double horizontalRadius = lerp(progress, INTRO_BODY_HORIZONTAL_RADIUS,
                UPRIGHT_BODY_HORIZONTAL_RADIUS) * safeScale;
        double radiusY = lerp(progress, INTRO_RADIUS_Y, UPRIGHT_RADIUS_Y) * safeScale;
        Vec3 envelopeCenter = envelopeCenter(
                navel, safeScale, yawDegrees, progress, centerY);
        Ellipsoid envelope = new Ellipsoid(
                envelopeCenter, horizontalRadius, radiusY, horizontalRadius);
        return new DharmaBodyProtectionGeometry(navel, safeScale, safeBucket, envelope);
    }

    public Vec3 navel() {
        return navel;
    }

    public float scale() {
        return scale;
    }

    /**
     * True for every bucket below the last, including blended ones. Bucket 9 still counts as intro
     * even though its shape is mostly upright.
     */
    public boolean introEnvelope() {
        return transitionBucket < TRANSITION_BUCKET_COUNT;
    }

    public int transitionBucket() {
        return transitionBucket;
    }

    /** Squared distance between this envelope's center and the one recomputed from the owner's current position. */
    public double playerAnchorDriftSqr(LivingEntity owner) {
        if (owner == null) {
            return Double.POSITIVE_INFINITY;
        }
        Vec3 currentNavel = owner.m_20182_().m_82520_(0.0D, PLAYER_NAVEL_HEIGHT, 0.0D);
        double progress = smootherstep(
                transitionBucket / (double) TRANSITION_BUCKET_COUNT);
        double centerY = lerp(progress, INTRO_CENTER_Y, UPRIGHT_CENTER_Y);
        Vec3 expectedCenter = envelopeCenter(currentNavel, scale,
                DharmaBodyManifestationHandler.manifestationYaw(owner), progress, centerY);
        return expectedCenter.m_82557_(envelope.center);
    }

    public Vec3 envelopeCenter() {
        return envelope.center;
    }

    public double radiusX() {
        return envelope.rx;
    }

    public double radiusY() {
        return envelope.ry;
    }

    public double radiusZ() {
        return envelope.rz;
    }

    /**
     * Builds a full geometry only to read its center, then quantizes it. The center goes to
     * quarter blocks and the scale to 1/20 steps. The phase is stored exactly as the handler
     * returned it, before any clamping.
     */
    public static GeometryKey cacheKey(LivingEntity owner) {
        float scale = DharmaBodyManifestationHandler.presentationScale(owner);
        int phase = DharmaBodyManifestationHandler.protectionTransitionBucket(owner);
        DharmaBodyProtectionGeometry geometry = of(
                owner, scale, DharmaBodyManifestationHandler.manifestationYaw(owner), phase);
        Vec3 center = geometry.envelopeCenter();
        return new GeometryKey(quarterBlock(center.f_82479_), quarterBlock(center.f_82480_),
                quarterBlock(center.f_82481_), Math.round(scale * SCALE_BUCKETS_PER_UNIT), phase);
    }

    /**
     * The envelope is pushed horizontally away from the navel by playerToDharmaDistance(scale)
     * times progress. At progress 0 it sits straight above or below the navel. At yaw 0 the offset
     * is (0, centerY * scale, -behind); at yaw 90 it is (+behind, centerY * scale, about 0). A
     * non-finite yaw is treated as 0.
     */
    private static Vec3 envelopeCenter(Vec3 navel, float scale, float yawDegrees,
                                       double progress, double centerY) {
        double yaw = Math.toRadians(Float.isFinite(yawDegrees) ? yawDegrees : 0.0D);
        double behind = DharmaBodyScaleRules.playerToDharmaDistance(scale) * progress;
        return navel.m_82520_(Math.sin(yaw) * behind, centerY * scale, -Math.cos(yaw) * behind);
    }

    /**
     * Input is clamped to the range 0 to 1 first. The curve 6t^5 - 15t^4 + 10t^3 has zero first
     * and second derivatives at both ends, so shapes ease in and out of the transition.
     */
    private static double smootherstep(double value) {
        double t = Math.max(0.0D, Math.min(1.0D, value));
        return t * t * t * (t * (t * 6.0D - 15.0D) + 10.0D);
    }

    private static double lerp(double progress, double start, double end) {
        return start + (end - start) * progress;
    }

    /**
     * Returns only the block set and drops the candidate count and the budget flag.
     */
    public Set<BlockPos> shellBlocks(LivingEntity owner) {
        return shellMetrics(owner).blocks();
    }

    /** Collects blocks whose centers lie between 0.46 inside and 0.74 outside the envelope, excluding those near the owner. */
    public ShellMetrics shellMetrics(LivingEntity owner) {
        // Uses the owner's current bounding box as the area to keep clear.
        return shellMetrics(owner.m_20191_());
    }

    /** The same shell, for an owner whose box is given. */
    public ShellMetrics shellMetrics(AABB ownerBounds) {
        // Collects into a linked set, but every return hands out an unmodifiable copy made with
        // Set.copyOf.
        Set<BlockPos> shell = new LinkedHashSet<>();
        AABB protectedPlayer = ownerBounds.m_82400_(PROTECTED_PLAYER_CLEARANCE);
        // The scan box is the envelope grown by SHELL_OUTER on each semi-axis, so it encloses
        // every possible shell block center.
        AABB scan = envelope.bounds(SHELL_OUTER);
        // Converts box limits to block indices whose centers (index + 0.5) bracket the box. For
        // example, a minimum of 3.2 gives floor(2.7) = 2, with center 2.5. A maximum of 9.6 gives
        // ceil(9.1) = 10, with center 10.5.
        int minX = (int) Math.floor(scan.f_82288_ - 0.5D);
        int maxX = (int) Math.ceil(scan.f_82291_ - 0.5D);
        int minY = (int) Math.floor(scan.f_82289_ - 0.5D);
        int maxY = (int) Math.ceil(scan.f_82292_ - 0.5D);
        int candidates = 0;
        // For each column, compute the outer and inner Z spans and scan only the bands between them.
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                // Outer range is every Z whose center lies in the grown ellipsoid for this X, Y
                // column. If it is empty, the column cannot hold shell blocks at all.
                long outerRange = envelope.blockCenterZRange(
                        x + 0.5D, y + 0.5D, SHELL_OUTER);
                if (outerRange == NO_BLOCK_RANGE) {
                    continue;
                }
                // Inner range is the Z run inside the ellipsoid shrunk by SHELL_INNER. Those
                // centers are too deep to be shell, so they are skipped without testing.
                long innerRange = envelope.blockCenterZRange(
                        x + 0.5D, y + 0.5D, -SHELL_INNER);
                int outerMinimum = rangeMinimum(outerRange);
                int outerMaximum = rangeMaximum(outerRange);
                // When the inner range is empty, these sentinels make band 0 span the whole outer
                // range. Only that one band runs.
                int innerMinimum = innerRange == NO_BLOCK_RANGE
                        ? Integer.MAX_VALUE : rangeMinimum(innerRange);
                int innerMaximum = innerRange == NO_BLOCK_RANGE
                        ? Integer.MIN_VALUE : rangeMaximum(innerRange);
                for (int band = 0; band < (innerRange == NO_BLOCK_RANGE ? 1 : 2);
                     band++) {
                    // Band 0 runs from the outer minimum up to just before the inner run, and band
                    // 1 runs from just after the inner run to the outer maximum. For example,
                    // outer -8..8 and inner -5..5 give bands -8..-6 and 6..8.
                    int startZ = band == 0 ? outerMinimum
                            : Math.max(outerMinimum, innerMaximum + 1);
                    int endZ = band == 0 ? Math.min(outerMaximum, innerMinimum - 1)
                            : outerMaximum;
                    for (int z = startZ; z <= endZ; z++) {
                        // The candidate budget is checked before counting, so at most
                        // MAX_CANDIDATE_BLOCKS positions are examined. Reaching it returns what
                        // was found so far, with budgetReached set.
                        if (candidates >= MAX_CANDIDATE_BLOCKS) {
                            return new ShellMetrics(Set.copyOf(shell), candidates, true);
                        }
                        candidates++;
                        Vec3 center = new Vec3(x + 0.5D, y + 0.5D, z + 0.5D);
                        // The full per-block test is repeated because the Z ranges come from a
                        // separate calculation with its own epsilon. A center must be inside the
                        // grown ellipsoid and outside the shrunk one.
                        if (!envelope.contains(center, SHELL_OUTER)
                                || envelope.contains(center, -SHELL_INNER)) {
                            continue;
                        }
                        AABB block = new AABB(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D);
                        // Blocks overlapping the owner's padded box are skipped, so the shell
                        // never encloses the owner's own space.
                        if (!protectedPlayer.m_82381_(block)) {
                            shell.add(new BlockPos(x, y, z));
                            // Stops once the shell reaches MAX_SHELL_BLOCKS, again flagging that a
                            // budget was hit.
                            if (shell.size() >= MAX_SHELL_BLOCKS) {
                                return new ShellMetrics(
                                        Set.copyOf(shell), candidates, true);
                            }
                        }
                    }
                }
            }
        }
        return new ShellMetrics(Set.copyOf(shell), candidates, false);
    }

    /**
     * The high 32 bits hold the minimum. An arithmetic shift keeps the sign, so a packed minimum
     * of -3 reads back as -3.
     */
    private static int rangeMinimum(long packed) {
        return (int) (packed >> 32);
    }

    /**
     * The cast keeps only the low 32 bits, which hold the maximum.
     */
    private static int rangeMaximum(long packed) {
        return (int) packed;
    }

    /**
     * Non-finite or null points are never contained. Negative inflation is raised to 0, so this
     * query can only grow the envelope.
     */
    public boolean contains(Vec3 point, double inflation) {
        return finite(point) && envelope.contains(point, Math.max(0.0D, inflation));
    }

    /**
     * Returns positive infinity for a non-finite point, so comparisons against 1.0 treat it as
     * outside.
     */
    public double normalizedDistanceSqr(Vec3 point, double inflation) {
        if (!finite(point)) {
            return Double.POSITIVE_INFINITY;
        }
        return envelope.normalizedDistanceSqr(point, Math.max(0.0D, inflation));
    }

    /** True when the normalized distance is not decreasing at the start of the movement. */
    public boolean movesMonotonicallyOutward(Vec3 start, Vec3 end, double inflation) {
        return finite(start) && finite(end)
                && envelope.movesMonotonicallyOutward(start, end, Math.max(0.0D, inflation));
    }

    /**
     * Positive infinity stands for "no exit found" and for invalid input. Zero means the point is
     * already outside.
     */
    public double exitDistanceAlong(Vec3 point, Vec3 direction, double inflation) {
        if (!finite(point) || !finite(direction)) {
            return Double.POSITIVE_INFINITY;
        }
        return envelope.exitDistanceAlong(point, direction, Math.max(0.0D, inflation));
    }

    /**
     * Inflation below zero is raised to 0, so the returned box is never smaller than the
     * envelope's own bounds.
     */
    public AABB bounds(double inflation) {
        return envelope.bounds(Math.max(0.0D, inflation));
    }

    /**
     * Scales the point's offset from the center so it lands on the surface along the ray from the
     * center, then steps out by the clearance along the surface gradient. This pulls points that
     * are outside back in as well as pushing inside points out. Example on a sphere of radius 2 at
     * the origin: point (1,0,0) gives normalized radius 0.5 and surface point (2,0,0). The normal
     * is (1,0,0), so clearance 0.5 yields (2.5,0,0).
     */
    public Vec3 projectOutside(Vec3 point, double clearance, Vec3 fallbackDirection) {
        Vec3 local = finite(point) ? point.m_82546_(envelope.center) : Vec3.f_82478_;
        // A point at the center has no direction, so the normalized fallback is used instead. If
        // that is missing, non-finite or zero, +Z is used.
        if (local.m_82556_() <= 1.0E-8D) {
            local = finite(fallbackDirection) && fallbackDirection.m_82556_() > 1.0E-8D
                    ? fallbackDirection.m_82541_() : new Vec3(0.0D, 0.0D, 1.0D);
        }
        double normalizedRadius = Math.sqrt(
                square(local.f_82479_ / envelope.rx)
                        + square(local.f_82480_ / envelope.ry)
                        + square(local.f_82481_ / envelope.rz));
        // Guards against a zero or non-finite radius, which would make the scale factor below blow
        // up.
        if (!Double.isFinite(normalizedRadius) || normalizedRadius <= 1.0E-8D) {
            normalizedRadius = 1.0D;
        }
        Vec3 surfaceLocal = local.m_82490_(1.0D / normalizedRadius);
        // Gradient of the ellipsoid equation at the surface point; dividing by the squared radii
        // tilts it toward the flatter axes.
        Vec3 normal = new Vec3(
                surfaceLocal.f_82479_ / square(envelope.rx),
                surfaceLocal.f_82480_ / square(envelope.ry),
                surfaceLocal.f_82481_ / square(envelope.rz));
        if (normal.m_82556_() <= 1.0E-8D) {
            normal = local;
        }
        if (normal.m_82556_() <= 1.0E-8D) {
            normal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        return envelope.center.m_82549_(surfaceLocal)
                .m_82549_(normal.m_82541_().m_82490_(Math.max(0.0D, clearance)));
    }

    /** Outward ellipsoid gradient direction at the point, with fallbacks when it degenerates. */
    public Vec3 surfaceNormalAt(Vec3 point, Vec3 fallbackDirection) {
        Vec3 local = finite(point) ? point.m_82546_(envelope.center) : Vec3.f_82478_;
        Vec3 normal = new Vec3(
                local.f_82479_ / square(envelope.rx),
                local.f_82480_ / square(envelope.ry),
                local.f_82481_ / square(envelope.rz));
        if (normal.m_82556_() <= 1.0E-8D) {
            // At the center the gradient vanishes, so the caller's fallback is used. It may be
            // null, which the next check catches.
            normal = fallbackDirection;
        }
        if (!finite(normal) || normal.m_82556_() <= 1.0E-8D) {
            normal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        return normal.m_82541_();
    }

    /** Conservative broad phase against the inflated envelope bounds. */
    public boolean mayContact(Vec3 start, Vec3 end, double inflation) {
        if (!finite(start) || !finite(end)) {
            return false;
        }
        double padding = Math.max(0.0D, inflation);
        return segmentIntersectsAabb(start, end,
                envelopeBounds.f_82288_ - padding,
                envelopeBounds.f_82289_ - padding,
                envelopeBounds.f_82290_ - padding,
                envelopeBounds.f_82291_ + padding,
                envelopeBounds.f_82292_ + padding,
                envelopeBounds.f_82293_ + padding);
    }

    /** Fraction, world point, and outward normal of the first ellipsoid entry. */
    public Contact firstContact(Vec3 start, Vec3 end, double inflation) {
        // Segments that miss the padded box return null without touching the ellipsoid math.
        if (!mayContact(start, end, inflation)) {
            return null;
        }
        return envelope.firstContact(start, end, Math.max(0.0D, inflation));
    }

    /** First crossing of the surface, offset inward or outward by the inflation depending on where the segment starts. */
    public Contact firstSurfaceContact(Vec3 start, Vec3 end, double inflation) {
        if (!mayContact(start, end, inflation)) {
            return null;
        }
        return envelope.firstSurfaceContact(
                start, end, Math.max(0.0D, inflation));
    }

    /** Broad phase padded by the physical shell's outer reach plus the given radius. */
    public boolean mayContactPhysicalShell(Vec3 start, Vec3 end, double reachRadius) {
        if (!finite(start) || !finite(end)) {
            return false;
        }
        double padding = PHYSICAL_SHELL_OUTER_REACH + Math.max(0.0D, reachRadius);
        return segmentIntersectsAabb(start, end,
                envelopeBounds.f_82288_ - padding,
                envelopeBounds.f_82289_ - padding,
                envelopeBounds.f_82290_ - padding,
                envelopeBounds.f_82291_ + padding,
                envelopeBounds.f_82292_ + padding,
                envelopeBounds.f_82293_ + padding);
    }

    /** Slab test of a line segment against an axis-aligned box. */
    private static boolean segmentIntersectsAabb(Vec3 start, Vec3 end,
                                                 double minX, double minY,
                                                 double minZ, double maxX,
                                                 double maxY, double maxZ) {
        // Enter and exit are fractions along the segment. Each axis narrows the window from [0,
        // 1], and an empty window means no hit.
        double enter = 0.0D;
        double exit = 1.0D;
        double movement = end.f_82479_ - start.f_82479_;
        // A segment with almost no movement on this axis must already lie within the slab, or it
        // can never enter the box.
        if (Math.abs(movement) <= CONTACT_EPSILON) {
            if (start.f_82479_ < minX || start.f_82479_ > maxX) {
                return false;
            }
        } else {
            // Fractions where the segment crosses the two slab planes, swapped so the first is the
            // entry. Example: x from 0 to 10 against a slab from 4 to 6 gives 0.4 and 0.6.
            double first = (minX - start.f_82479_) / movement;
            double second = (maxX - start.f_82479_) / movement;
            if (first > second) {
                double swap = first; first = second; second = swap;
            }
            enter = Math.max(enter, first);
            exit = Math.min(exit, second);
            if (enter > exit + CONTACT_EPSILON) {
                return false;
            }
        }

        movement = end.f_82480_ - start.f_82480_;
        if (Math.abs(movement) <= CONTACT_EPSILON) {
            if (start.f_82480_ < minY || start.f_82480_ > maxY) {
                return false;
            }
        } else {
            double first = (minY - start.f_82480_) / movement;
            double second = (maxY - start.f_82480_) / movement;
            if (first > second) {
                double swap = first; first = second; second = swap;
            }
            enter = Math.max(enter, first);
            exit = Math.min(exit, second);
            if (enter > exit + CONTACT_EPSILON) {
                return false;
            }
        }

        movement = end.f_82481_ - start.f_82481_;
        if (Math.abs(movement) <= CONTACT_EPSILON) {
            if (start.f_82481_ < minZ || start.f_82481_ > maxZ) {
                return false;
            }
        } else {
            double first = (minZ - start.f_82481_) / movement;
            double second = (maxZ - start.f_82481_) / movement;
            if (first > second) {
                double swap = first; first = second; second = swap;
            }
            enter = Math.max(enter, first);
            exit = Math.min(exit, second);
            if (enter > exit + CONTACT_EPSILON) {
                return false;
            }
        }
        // The window was seeded with [0, 1] and each axis could only narrow it, so this final
        // check mainly applies the epsilon tolerance at the ends.
        return exit >= -CONTACT_EPSILON && enter <= 1.0D + CONTACT_EPSILON;
    }

    /**
     * Example: 10.3 becomes floor(41.2) = 41, and -0.1 becomes floor(-0.4) = -1. Non-finite
     * coordinates map to 0, and out-of-range values saturate at the int limits.
     */
    private static int quarterBlock(double coordinate) {
        if (!Double.isFinite(coordinate)) {
            return 0;
        }
        double quantized = Math.floor(coordinate * 4.0D);
        if (quantized <= Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (quantized >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) quantized;
    }

    /**
     * Null counts as non-finite, so every public query that calls this is null-tolerant for its
     * vectors.
     */
    private static boolean finite(Vec3 vector) {
        return vector != null && Double.isFinite(vector.f_82479_)
                && Double.isFinite(vector.f_82480_) && Double.isFinite(vector.f_82481_);
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Equal keys mean the centers fall in the same quarter-block cell, the scales in the same 1/20
     * step and the phases match.
     */
    public record GeometryKey(int quarterX, int quarterY, int quarterZ,
                              int scaleBucket, int phase) {
    }

    /**
     * The candidate count is the number of positions examined. budgetReached is true when either
     * cap stopped the scan early, so the block set may be incomplete.
     */
    public record ShellMetrics(Set<BlockPos> blocks, int candidateBlocks,
                               boolean budgetReached) {
    }

    /**
     * Fraction lies in [0, 1] along the tested segment, and the normal is always unit length.
     */
    public record Contact(double fraction, Vec3 point, Vec3 normal) {
    }

    /** Axis-aligned ellipsoid with normalized distance {@code x^2/rx^2+y^2/ry^2+z^2/rz^2}. */
    private static final class Ellipsoid {
        /**
         * Semi-axes below are along world X, Y and Z. The shape is never rotated; yaw only moves
         * the center.
         */
        private final Vec3 center;
        private final double rx;
        private final double ry;
        private final double rz;

        private Ellipsoid(Vec3 center, double rx, double ry, double rz) {
            this.center = center;
            this.rx = rx;
            this.ry = ry;
            this.rz = rz;
        }

        private boolean contains(Vec3 world, double inflation) {
            return normalizedDistanceSqr(world, inflation) <= 1.0D;
        }

        /**
         * Inflation is added to each semi-axis, with each floored at 0.05 so a large negative
         * inflation cannot divide by zero or flip the sign. For example, a radius of 0.3 with
         * inflation -0.46 uses 0.05.
         */
        private double normalizedDistanceSqr(Vec3 world, double inflation) {
            Vec3 local = world.m_82546_(center);
            double sx = Math.max(0.05D, rx + inflation);
            double sy = Math.max(0.05D, ry + inflation);
            double sz = Math.max(0.05D, rz + inflation);
            return square(local.f_82479_ / sx) + square(local.f_82480_ / sy) + square(local.f_82481_ / sz);
        }

        /**
         * The derivative of the normalized distance at the start of the segment is 2 times the
         * scaled dot product of offset and movement. Tangential motion gives 0 and still counts as
         * outward. For example, on a unit sphere, starting at (1,0,0) and moving (0,1,0) gives 0,
         * so the result is true.
         */
        private boolean movesMonotonicallyOutward(Vec3 start, Vec3 end, double inflation) {
            Vec3 local = start.m_82546_(center);
            Vec3 movement = end.m_82546_(start);
            double sx = Math.max(0.05D, rx + inflation);
            double sy = Math.max(0.05D, ry + inflation);
            double sz = Math.max(0.05D, rz + inflation);
            double initialDerivative = 2.0D * (
                    local.f_82479_ * movement.f_82479_ / square(sx)
                            + local.f_82480_ * movement.f_82480_ / square(sy)
                            + local.f_82481_ * movement.f_82481_ / square(sz));
            return initialDerivative >= -CONTACT_EPSILON;
        }

        private double exitDistanceAlong(Vec3 world, Vec3 direction, double inflation) {
            Vec3 unit = direction.m_82556_() <= 1.0E-8D
                    ? Vec3.f_82478_ : direction.m_82541_();
            if (unit.m_82556_() <= 1.0E-8D) {
                return Double.POSITIVE_INFINITY;
            }
            Vec3 local = world.m_82546_(center);
            double sx = Math.max(0.05D, rx + inflation);
            double sy = Math.max(0.05D, ry + inflation);
            double sz = Math.max(0.05D, rz + inflation);
            // Solving qa t^2 + qb t + qc = 0 gives the distances t at which the ray meets the
            // surface. qc is the normalized distance minus 1, so it is negative inside.
            double qc = square(local.f_82479_ / sx)
                    + square(local.f_82480_ / sy)
                    + square(local.f_82481_ / sz)
                    - 1.0D;
            // Points clearly outside report a zero exit distance.
            if (qc > CONTACT_EPSILON) {
                return 0.0D;
            }
            double qa = square(unit.f_82479_ / sx)
                    + square(unit.f_82480_ / sy)
                    + square(unit.f_82481_ / sz);
            if (qa <= 1.0E-8D) {
                return Double.POSITIVE_INFINITY;
            }
            double qb = 2.0D * (
                    local.f_82479_ * unit.f_82479_ / square(sx)
                            + local.f_82480_ * unit.f_82480_ / square(sy)
                            + local.f_82481_ * unit.f_82481_ / square(sz));
            double discriminant = qb * qb - 4.0D * qa * qc;
            if (discriminant < -CONTACT_EPSILON) {
                return Double.POSITIVE_INFINITY;
            }
            // The larger root is the exit in front of the point. Example on a sphere of radius 2
            // from the center along +X: qa = 0.25, qb = 0, qc = -1, discriminant 1, so exit = 1 /
            // 0.5 = 2.
            double exit = (-qb + Math.sqrt(Math.max(0.0D, discriminant))) / (2.0D * qa);
            return Double.isFinite(exit)
                    ? Math.max(0.0D, exit) : Double.POSITIVE_INFINITY;
        }

        private Contact firstContact(Vec3 start, Vec3 end, double inflation) {
            Vec3 a = start.m_82546_(center);
            Vec3 b = end.m_82546_(center);
            Vec3 movement = b.m_82546_(a);
            // No 0.05 floor here, because the caller has already clamped inflation to zero or
            // more.
            double sx = rx + inflation;
            double sy = ry + inflation;
            double sz = rz + inflation;
            double qa = square(movement.f_82479_ / sx)
                    + square(movement.f_82480_ / sy)
                    + square(movement.f_82481_ / sz);
            double qb = 2.0D * (
                    a.f_82479_ * movement.f_82479_ / square(sx)
                            + a.f_82480_ * movement.f_82480_ / square(sy)
                            + a.f_82481_ * movement.f_82481_ / square(sz));
            double qc = square(a.f_82479_ / sx)
                    + square(a.f_82480_ / sy)
                    + square(a.f_82481_ / sz)
                    - 1.0D;
            double fraction;
            // A segment that starts inside or on the surface reports contact at fraction 0, with
            // the normal at the start point.
            if (qc <= 0.0D) {
                fraction = 0.0D;
            } else {
                // A segment with no movement that starts outside can never enter.
                if (qa <= 1.0E-8D) {
                    return null;
                }
                double discriminant = qb * qb - 4.0D * qa * qc;
                if (discriminant < 0.0D) {
                    return null;
                }
                // The smaller root is the entry. A root outside the segment, allowing for epsilon,
                // means the segment ends before reaching the surface.
                fraction = (-qb - Math.sqrt(discriminant)) / (2.0D * qa);
                if (fraction < -CONTACT_EPSILON || fraction > 1.0D + CONTACT_EPSILON) {
                    return null;
                }
                fraction = Math.max(0.0D, Math.min(1.0D, fraction));
            }
            Vec3 point = start.m_165921_(end, fraction);
            Vec3 p = point.m_82546_(center);
            Vec3 localNormal = new Vec3(
                    p.f_82479_ / square(sx), p.f_82480_ / square(sy), p.f_82481_ / square(sz));
            Vec3 normal = localNormal;
            // The gradient is zero only at the center. Then the raw offset is tried, and finally
            // +Y is used.
            if (normal.m_82556_() <= 1.0E-8D) {
                normal = point.m_82546_(center);
            }
            if (normal.m_82556_() <= 1.0E-8D) {
                normal = new Vec3(0.0D, 1.0D, 0.0D);
            }
            return new Contact(fraction, point, normal.m_82541_());
        }

        private Contact firstSurfaceContact(Vec3 start, Vec3 end, double inflation) {
            Vec3 localStart = start.m_82546_(center);
            Vec3 movement = end.m_82546_(start);
            // Measured against the unscaled ellipsoid to decide which side the start is on, before
            // any inflation is applied.
            double baseDistance = square(localStart.f_82479_ / rx)
                    + square(localStart.f_82480_ / ry)
                    + square(localStart.f_82481_ / rz);
            // A start already on the true surface is reported at fraction 0, with the unscaled
            // normal.
            if (Math.abs(baseDistance - 1.0D) <= CONTACT_EPSILON) {
                return surfaceContact(start, localStart, 0.0D, rx, ry, rz);
            }
            boolean startsInside = baseDistance < 1.0D;
            if (startsInside
                    && inflation >= Math.min(rx, Math.min(ry, rz))) {
                // The inward offset would swallow the whole ellipsoid; report contact at the start.
                return surfaceContact(start, localStart, 0.0D, rx, ry, rz);
            }
            // Inside starts shrink each semi-axis by the inflation and outside starts grow it. The
            // tested surface always sits on the far side of the offset from the start, and each
            // semi-axis is floored at 0.05.
            double sx = Math.max(
                    0.05D, rx + (startsInside ? -inflation : inflation));
            double sy = Math.max(
                    0.05D, ry + (startsInside ? -inflation : inflation));
            double sz = Math.max(
                    0.05D, rz + (startsInside ? -inflation : inflation));
            double qa = square(movement.f_82479_ / sx)
                    + square(movement.f_82480_ / sy)
                    + square(movement.f_82481_ / sz);
            if (qa <= 1.0E-8D) {
                return null;
            }
            double qb = 2.0D * (
                    localStart.f_82479_ * movement.f_82479_ / square(sx)
                            + localStart.f_82480_ * movement.f_82480_ / square(sy)
                            + localStart.f_82481_ * movement.f_82481_ / square(sz));
            double qc = square(localStart.f_82479_ / sx)
                    + square(localStart.f_82480_ / sy)
                    + square(localStart.f_82481_ / sz)
                    - 1.0D;
            // If the start already lies beyond the offset surface on the side it started from, it
            // reports contact at fraction 0 with the offset normal.
            if (startsInside ? qc >= -CONTACT_EPSILON : qc <= CONTACT_EPSILON) {
                return surfaceContact(start, localStart, 0.0D, sx, sy, sz);
            }
            double discriminant = qb * qb - 4.0D * qa * qc;
            if (discriminant < -CONTACT_EPSILON) {
                return null;
            }
            double root = Math.sqrt(Math.max(0.0D, discriminant));
            double enter = (-qb - root) / (2.0D * qa);
            double exit = (-qb + root) / (2.0D * qa);
            // Inside starts look for where the segment leaves the shrunk surface (larger root).
            // Outside starts look for where it enters the grown one (smaller root).
            double fraction = startsInside ? exit : enter;
            if (fraction < -CONTACT_EPSILON || fraction > 1.0D + CONTACT_EPSILON) {
                return null;
            }
            fraction = Math.max(0.0D, Math.min(1.0D, fraction));
            Vec3 point = start.m_82549_(movement.m_82490_(fraction));
            Vec3 local = point.m_82546_(center);
            return surfaceContact(point, local, fraction, sx, sy, sz);
        }

        /**
         * Normal is the gradient at the given local point for the given semi-axes. At the center
         * it falls back to +Y.
         */
        private Contact surfaceContact(Vec3 point, Vec3 local, double fraction,
                                       double sx, double sy, double sz) {
            Vec3 normal = new Vec3(local.f_82479_ / square(sx),
                    local.f_82480_ / square(sy), local.f_82481_ / square(sz));
            if (normal.m_82556_() <= 1.0E-8D) {
                normal = new Vec3(0.0D, 1.0D, 0.0D);
            }
            return new Contact(fraction, point, normal.m_82541_());
        }

        private AABB bounds() {
            return bounds(0.0D);
        }

        /**
         * The 0.05 floor keeps even heavily negative inflation from producing an inverted box.
         */
        private AABB bounds(double inflation) {
            double sx = Math.max(0.05D, rx + inflation);
            double sy = Math.max(0.05D, ry + inflation);
            double sz = Math.max(0.05D, rz + inflation);
            return new AABB(center.f_82479_ - sx, center.f_82480_ - sy, center.f_82481_ - sz,
                    center.f_82479_ + sx, center.f_82480_ + sy, center.f_82481_ + sz);
        }

        // Packs the minimum and maximum block Z whose centers lie inside into one long, or NO_BLOCK_RANGE when empty.
        private long blockCenterZRange(double worldX, double worldY, double inflation) {
            double sx = Math.max(0.05D, rx + inflation);
            double sy = Math.max(0.05D, ry + inflation);
            double sz = Math.max(0.05D, rz + inflation);
            double dx = worldX - center.f_82479_;
            double dy = worldY - center.f_82480_;
            // The share of the normalized distance left for Z after X and Y. The negated
            // comparison also sends NaN to the empty case.
            double radialRemainder = 1.0D
                    - square(dx / sx)
                    - square(dy / sy);
            if (!(radialRemainder >= 0.0D)) {
                return NO_BLOCK_RANGE;
            }
            // Half-length of the chord through this column, in world Z. For example, sz = 4 with a
            // remainder of 0.25 gives an extent of 2.
            double extent = sz * Math.sqrt(Math.max(0.0D, radialRemainder));
            double minimumCenter = center.f_82481_ - extent;
            double maximumCenter = center.f_82481_ + extent;
            // Block z has its center at z + 0.5. Example: center Z 0 and extent 2.3 give
            // ceil(-2.8) = -2 and floor(1.8) = 1. Blocks -2 through 1 have centers from -1.5 to
            // 1.5, all within 2.3.
            int minimumBlock = (int) Math.ceil(minimumCenter - 0.5D - CONTACT_EPSILON);
            int maximumBlock = (int) Math.floor(maximumCenter - 0.5D + CONTACT_EPSILON);
            if (minimumBlock > maximumBlock) {
                return NO_BLOCK_RANGE;
            }
            // The minimum goes in the high 32 bits and the maximum in the low 32 bits. Masking
            // stops a negative maximum from sign-extending over the minimum.
            return ((long) minimumBlock << 32) | (maximumBlock & 0xFFFF_FFFFL);
        }
    }
}
