/*
 * Keeps per-entity spirit shield state in static concurrent maps keyed by dimension and entity
 * UUID, and stops living entities from moving into other entities' dharma barriers. A check
 * compares an entity's current center with its last accepted center, scans every foreign shield in
 * the same dimension and keeps the earliest contact. An entity with an egress permit may leave a
 * shell only by moving steadily outward. A rejected move is first undone by relocation, then by a
 * bounded rebound that tries escape directions nearest first. The file also builds the block shell
 * of a personal barrier and resets a shield's barrier state.
 */
package com.teldavo.cultivation.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Stateless holder: every method is static and shares the three maps below across calls and
 * entities.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Every barrier query scans this whole map, skipping entries from other dimensions and the
     * moving entity's own shield.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    /**
     * Last center accepted for each living entity; the next movement check measures the path from
     * here to the current center.
     */
    private static final Map<ShieldKey, LivingMovementSnapshot> DHARMA_ACCEPTED_LIVING_POSITIONS = new ConcurrentHashMap<>();
    /**
     * Keyed by the entity object, so clearing by dimension has to read the dimension stored in
     * each value.
     */
    private static final Map<LivingEntity, PendingLivingAdmission> DHARMA_PENDING_LIVING_ADMISSIONS = new ConcurrentHashMap<>();

    /**
     * SWEPT_ENTRY: the path crossed the surface from outside. UNAUTHORIZED_INTERIOR: inside
     * without a usable permit. EGRESS_MOVED_INWARD: a permit holder whose move was not steadily
     * outward.
     */
    public enum DharmaLivingEntryReason {
        SWEPT_ENTRY, UNAUTHORIZED_INTERIOR, EGRESS_MOVED_INWARD
    }

    /**
     * Equality uses both fields, so the same UUID in two dimensions gives two separate entries.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {
    }

    private record LivingMovementSnapshot(Vec3 center, long gameTime) {
    }

    /**
     * distanceSqr is measured from the rejected center and orders the rebound attempts.
     */
    private record DharmaLivingRelocationCandidate(Vec3 center,
                                                   Vec3 outwardNormal,
                                                   double distanceSqr) {
    }

    /**
     * fraction is the share of the path walked before contact; interior contacts use 0, so they
     * rank ahead of any swept contact.
     */
    private record DharmaLivingEntryContact(ShieldKey key,
                                            ShieldState state,
                                            DharmaBodyProtectionGeometry geometry,
                                            double fraction,
                                            Vec3 point,
                                            Vec3 normal,
                                            DharmaLivingEntryReason reason) {
        /**
         * The decision keeps only the shield owner's id, not the state or geometry.
         */
        private DharmaLivingEntryDecision asDecision() {
            return new DharmaLivingEntryDecision(key.entityId(), fraction, point, normal, reason);
        }
    }

    /**
     * Blocks whose centres lie in a shell around the barrier radius, excluding
     * those that touch the owner's slightly inflated body.
     */
    private static Set<BlockPos> computePersonalBarrierBlocks(LivingEntity owner) {
        // The scan walks a cube of blocks around the owner's block and keeps only block centres
        // whose distance from the owner's center falls in the shell.
        Vec3 center = centerOf(owner);
        double radius = personalBarrierRadius(owner);
        // 0.72 is the shell half-thickness and 0.5 covers the block-centre offset; for radius 3.95
        // this is ceil(5.17) = 6 blocks each way.
        int searchRadius = (int) Math.ceil(radius + 0.72D + 0.5D);
        BlockPos origin = BlockPos.m_274446_(center);
        AABB reservedBody = owner.m_20191_().m_82400_(0.25D);
        // The inner bound is clamped at zero so a radius under 0.72 gives a solid ball. For radius
        // 3.95 the kept squared distances run from about 10.43 to 21.81.
        double minSq = Math.max(0.0D, radius - 0.72D);
        minSq *= minSq;
        double maxSq = radius + 0.72D;
        maxSq *= maxSq;
        // Insertion order follows the x, y, z loops, so iteration over the result is repeatable.
        Set<BlockPos> result = new LinkedHashSet<>();
        for (int x = origin.m_123341_() - searchRadius; x <= origin.m_123341_() + searchRadius; x++) {
            double dxSq = x + 0.5D - center.f_82479_;
            dxSq *= dxSq;
            for (int y = origin.m_123342_() - searchRadius; y <= origin.m_123342_() + searchRadius; y++) {
                double dySq = y + 0.5D - center.f_82480_;
                dySq *= dySq;
                double xySq = dxSq + dySq;
                // If x and y alone already exceed the outer bound, the whole z column is skipped.
                if (xySq > maxSq) {
                    continue;
                }
                for (int z = origin.m_123343_() - searchRadius; z <= origin.m_123343_() + searchRadius; z++) {
                    double distSq = xySq + (z + 0.5D - center.f_82481_) * (z + 0.5D - center.f_82481_);
                    if (distSq < minSq || distSq > maxSq) {
                        continue;
                    }
                    // Blocks that overlap the owner's box, grown by 0.25 on each side, are left
                    // out so the barrier never encloses the owner's body.
                    if (reservedBody.m_82314_(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D)) {
                        continue;
                    }
                    result.add(new BlockPos(x, y, z));
                }
            }
        }
        return result;
    }

    private static double personalBarrierRadius(LivingEntity owner) {
        // Width times 1.15 plus 3.35, floored at 3.95: width 0.6 gives 4.04, while width 0.5 gives
        // 3.925 and so uses the floor.
        return Math.max(3.95D, owner.m_20205_() * 1.15D + 1.35D + 2.0D);
    }

    private static void clearDharmaBarrierGeometry(ShieldState state) {
        // Any pending moving-body work is dropped together with the geometry.
        state.dharmaMovingWork = null;
        // Only when real geometry is dropped are the signature reset and the dirty flag raised, so
        // clearing an already empty state does not request a rebuild.
        if (state.dharmaBarrierGeometry != null) {
            state.personalBarrierSignature = null;
            state.personalBarrierDirty = true;
        }
        state.dharmaGeometryKey = null;
        state.dharmaRejectedGeometryKey = null;
        state.dharmaBarrierGeometry = null;
        state.dharmaDesiredBarrierBlocks = Set.of();
        state.dharmaBarrierNeedsRetry = false;
        state.nextDharmaBarrierRetryTick = Long.MIN_VALUE;
        state.nextDharmaMovementRefreshTick = Long.MIN_VALUE;
        // These sets belong to the state and are emptied in place rather than swapped for new
        // ones.
        state.dharmaCommittedBarrierBlocks.clear();
        state.dharmaStagingBarrierBlocks.clear();
        // Egress permits only make sense against this geometry, so they go with it.
        state.dharmaLivingEgressUntil.clear();
        state.nextDharmaIntruderSweepTick = Long.MIN_VALUE;
        clearDharmaTerrainContactBlocks(state);
        clearDharmaRepairQueues(state);
    }

    /**
     * Checks the entity's movement since its last accepted position against all
     * foreign dharma barriers. Returns false when the movement was rejected and
     * could not be corrected.
     */
    private static boolean enforceDharmaLivingEntry(LivingEntity living, ServerLevel level) {
        // Runs before any guard, so a pending admission is confirmed even when the check exits
        // early.
        confirmPendingDharmaLivingAdmission(level, living);
        ShieldKey livingKey = key(living);
        // When any guard fails the snapshot is dropped, so the next checked move starts fresh with
        // no prior path.
        if (!living.m_6084_() || living.m_5833_() || !hasActiveDharmaBarrierAuthority(level)) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.remove(livingKey);
            return true;
        }
        Vec3 currentCenter = living.m_20191_().m_82399_();
        LivingMovementSnapshot previous = DHARMA_ACCEPTED_LIVING_POSITIONS.get(livingKey);
        // Without a snapshot the path has zero length, so only interior contacts can be found on
        // this call.
        Vec3 acceptedCenter = previous == null ? currentCenter : previous.center();
        DharmaLivingEntryContact contact = findDharmaLivingEntry(
                level, living, acceptedCenter, currentCenter, previous != null, true);
        // No shield objected, so the current center becomes the new accepted point.
        if (contact == null) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.put(
                    livingKey, new LivingMovementSnapshot(currentCenter, level.m_46467_()));
            return true;
        }
        // The snapshot stores the center after correction, because the correction may have moved
        // the entity away from currentCenter.
        if (correctRejectedDharmaMovement(level, living, previous, currentCenter, contact)) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.put(livingKey,
                    new LivingMovementSnapshot(living.m_20191_().m_82399_(), level.m_46467_()));
            return true;
        }
        // Correction failed: velocity is zeroed, two entity flags are set and the caller is told
        // the move was rejected.
        living.m_20256_(Vec3.f_82478_);
        living.f_19864_ = true;
        living.f_19812_ = true;
        return false;
    }

    private static boolean hasActiveDharmaBarrierAuthority(ServerLevel level) {
        return false;
    }

    private static void clearDharmaAcceptedLivingPositionsIfNoAuthority(ServerLevel level) {
        // A null level does nothing; otherwise all snapshots and pending admissions for that
        // dimension are dropped.
        if (level == null || hasActiveDharmaBarrierAuthority(level)) {
            return;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        DHARMA_ACCEPTED_LIVING_POSITIONS.keySet().removeIf(key -> key.dimension().equals(dimension));
        DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry ->
                entry.getValue().dimension().equals(dimension));
    }

    private static DharmaLivingEntryContact findDharmaLivingEntry(ServerLevel level,
                                                                  LivingEntity living,
                                                                  Vec3 acceptedCenter,
                                                                  Vec3 currentCenter,
                                                                  boolean hasAcceptedSnapshot,
                                                                  boolean commitExteriorEgress) {
        // Missing input yields no contact, which the caller treats as an accepted move.
        if (level == null || living == null || acceptedCenter == null || currentCenter == null) {
            return null;
        }
        double inflation = livingDharmaCollisionInflation(living);
        long gameTime = level.m_46467_();
        DharmaLivingEntryContact nearest = null;
        List<ShieldState> confirmedExteriorStates = new ArrayList<>();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(level.m_46472_())
                    || key.entityId().equals(living.m_20148_())) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            // A shield counts only if it has geometry, its owner can intercept and the owner's
            // manifestation is active.
            LivingEntity shieldOwner = resolvedShieldOwner(indexedOwner, state);
            DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
            if (geometry == null
                    || !shieldStateCanIntercept(shieldOwner, state)
                    || !DharmaBodyManifestationHandler.hasActiveState(shieldOwner)) {
                continue;
            }
            // Containment uses the entity's inflation, so the check is made against the shell
            // grown by the entity's size.
            boolean acceptedInside = geometry.contains(acceptedCenter, inflation);
            boolean currentInside = geometry.contains(currentCenter, inflation);
            Long expiresAt = state.dharmaLivingEgressUntil.get(living.m_20148_());
            // A permit stays valid through its expiry tick, because the comparison is >=.
            boolean hasActiveEgress = expiresAt != null && expiresAt >= gameTime;
            DharmaLivingEntryContact contact = null;
            // A permit only covers an entity that starts inside the shell, so it is dropped once
            // the accepted center is outside.
            if (hasActiveEgress && !acceptedInside) {
                state.dharmaLivingEgressUntil.remove(living.m_20148_());
                hasActiveEgress = false;
            }
            if (hasActiveEgress) {
                // A move under 1e-4 blocks (squared 1e-8), or a first check with no snapshot,
                // counts as staying put; staying inside while holding a permit is still rejected.
                boolean zeroMovement = !hasAcceptedSnapshot
                        || acceptedCenter.m_82557_(currentCenter) <= 1.0E-8D;
                if (zeroMovement) {
                    contact = interiorDharmaContact(
                            key, state, geometry, currentCenter,
                            DharmaLivingEntryReason.UNAUTHORIZED_INTERIOR);
                } else if (geometry.movesMonotonicallyOutward(acceptedCenter, currentCenter, inflation)) {
                    // The exit is only committed once no shield has rejected the movement.
                    if (!currentInside && commitExteriorEgress) {
                        confirmedExteriorStates.add(state);
                    }
                    continue;
                } else {
                    // The inward contact is placed at the accepted center, where the entity last
                    // stood legally.
                    contact = interiorDharmaContact(
                            key, state, geometry, acceptedCenter,
                            DharmaLivingEntryReason.EGRESS_MOVED_INWARD);
                }
            } else if (acceptedInside) {
                // Without a permit, leaving from inside is allowed, but staying inside is
                // rejected.
                if (!currentInside) {
                    continue;
                }
                contact = interiorDharmaContact(
                        key, state, geometry, currentCenter,
                        DharmaLivingEntryReason.UNAUTHORIZED_INTERIOR);
            } else {
                // Starting outside, the first surface crossing along the path wins; if there is no
                // crossing but the end point is inside, an interior contact is made instead.
                DharmaBodyProtectionGeometry.Contact swept =
                        geometry.firstSurfaceContact(acceptedCenter, currentCenter, inflation);
                if (swept != null) {
                    contact = new DharmaLivingEntryContact(
                            key,
                            state,
                            geometry,
                            swept.fraction(),
                            swept.point(),
                            swept.normal(),
                            DharmaLivingEntryReason.SWEPT_ENTRY);
                } else if (currentInside) {
                    contact = interiorDharmaContact(
                            key, state, geometry, currentCenter,
                            DharmaLivingEntryReason.UNAUTHORIZED_INTERIOR);
                }
            }
            // Each shield's contact competes, and the earliest across all shields is kept.
            if (isEarlierDharmaLivingContact(contact, nearest)) {
                nearest = contact;
            }
        }
        // Permits are released only when nothing rejected the move and the caller asked for egress
        // to be committed, so a probe call leaves them intact.
        if (nearest == null && commitExteriorEgress) {
            // No shield rejected the movement, so the egress permits of the
            // shields that were left are released.
            for (ShieldState state : confirmedExteriorStates) {
                state.dharmaLivingEgressUntil.remove(living.m_20148_());
            }
        }
        return nearest;
    }

    private static DharmaLivingEntryContact interiorDharmaContact(ShieldKey key,
                                                                  ShieldState state,
                                                                  DharmaBodyProtectionGeometry geometry,
                                                                  Vec3 point,
                                                                  DharmaLivingEntryReason reason) {
        // A point at the envelope center has no radial direction, so +z is used.
        Vec3 radial = point.m_82546_(geometry.envelopeCenter());
        if (radial.m_82556_() <= 1.0E-8D) {
            radial = new Vec3(0.0D, 0.0D, 1.0D);
        }
        // The contact normal points from the point to its nearest outside projection; if that is
        // degenerate the radial direction is used, and the result is normalized.
        Vec3 projected = geometry.projectOutside(point, 0.0D, radial);
        Vec3 normal = projected.m_82546_(point);
        if (normal.m_82556_() <= 1.0E-8D) {
            normal = radial;
        }
        return new DharmaLivingEntryContact(
                key, state, geometry, 0.0D, point, normal.m_82541_(), reason);
    }

    private static boolean isEarlierDharmaLivingContact(DharmaLivingEntryContact candidate,
                                                        DharmaLivingEntryContact current) {
        // A smaller fraction wins only by more than 1e-12; near-ties go to the lower owner UUID,
        // so the choice does not depend on map order. && binds tighter than ||, which groups the
        // tie test.
        return candidate != null && (current == null
                || candidate.fraction() < current.fraction() - 1.0E-12D
                || Math.abs(candidate.fraction() - current.fraction()) <= 1.0E-12D
                && candidate.key().entityId().compareTo(current.key().entityId()) < 0);
    }

    /** Half-diagonal of the entity's bounding box, used to inflate barrier geometry checks. */
    private static double livingDharmaCollisionInflation(LivingEntity living) {
        // For width 0.6 and height 1.8: halves 0.3 and 0.9, sqrt(0.18 + 0.81) ≈ 0.995. Each half
        // is floored at 0.05.
        double halfWidth = Math.max(0.05D, living.m_20205_() * 0.5D);
        double halfHeight = Math.max(0.05D, living.m_20206_() * 0.5D);
        return Math.sqrt(2.0D * halfWidth * halfWidth + halfHeight * halfHeight);
    }

    private static boolean correctRejectedDharmaMovement(ServerLevel level,
                                                         LivingEntity living,
                                                         LivingMovementSnapshot acceptedSnapshot,
                                                         Vec3 currentCenter,
                                                         DharmaLivingEntryContact contact) {
        // Tried in order: a permit holder that moved inward goes back to the accepted center, and
        // that shield's interior is allowed; a swept entry goes back with no interior allowed;
        // otherwise, or if those fail, a rebound is tried.
        if (contact.reason() == DharmaLivingEntryReason.EGRESS_MOVED_INWARD
                && acceptedSnapshot != null
                && tryRelocateDharmaLiving(level, living, currentCenter,
                acceptedSnapshot.center(), contact.normal(), contact.key())) {
            return true;
        }
        if (acceptedSnapshot != null
                && contact.reason() == DharmaLivingEntryReason.SWEPT_ENTRY
                && tryRelocateDharmaLiving(level, living, currentCenter,
                acceptedSnapshot.center(), contact.normal(), null)) {
            return true;
        }
        return tryBoundedDharmaRebound(level, living, currentCenter, contact);
    }

    private static boolean tryRelocateDharmaLiving(ServerLevel level,
                                                   LivingEntity living,
                                                   Vec3 currentCenter,
                                                   Vec3 candidateCenter,
                                                   Vec3 outwardNormal,
                                                   ShieldKey allowedInteriorShield) {
        return false;
    }

    /** Drops egress permits of shields whose geometry no longer contains the given center. */
    private static void revokeExitedDharmaEgress(ServerLevel level, LivingEntity living, Vec3 center) {
        // Only shields in this dimension that hold a permit for the entity are checked; owner
        // activity is not considered here.
        double inflation = livingDharmaCollisionInflation(living);
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(level.m_46472_())
                    || !state.dharmaLivingEgressUntil.containsKey(living.m_20148_())) {
                continue;
            }
            DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
            if (geometry == null || !geometry.contains(center, inflation)) {
                state.dharmaLivingEgressUntil.remove(living.m_20148_());
            }
        }
    }

    private static boolean tryBoundedDharmaRebound(ServerLevel level,
                                                   LivingEntity living,
                                                   Vec3 currentCenter,
                                                   DharmaLivingEntryContact contact) {
        // Contact normal first, then the direction away from the envelope center, then +z.
        Vec3 primary = normalizedDharmaDirection(
                contact.normal(), currentCenter.m_82546_(contact.geometry().envelopeCenter()));
        // A swept contact rebounds from the surface point it hit; an interior contact rebounds
        // from where the entity is now.
        Vec3 baseCenter = contact.reason() == DharmaLivingEntryReason.SWEPT_ENTRY
                ? contact.point()
                : currentCenter;
        // The projection clears the entity's size, the shell's outer reach and a 0.08 margin.
        double clearance = livingDharmaCollisionInflation(living)
                + DharmaBodyProtectionGeometry.PHYSICAL_SHELL_OUTER_REACH + 0.08D;
        List<DharmaLivingRelocationCandidate> candidates = new ArrayList<>();
        // Directions whose projection fails are dropped; the rest are tried nearest first, and the
        // first successful relocation ends the search.
        for (Vec3 candidateDirection : dharmaReboundDirections(
                level, living, currentCenter, primary)) {
            Vec3 candidateCenter = projectOutsideDharmaUnionAlong(
                    level, living, baseCenter, candidateDirection, clearance);
            if (candidateCenter != null) {
                candidates.add(new DharmaLivingRelocationCandidate(
                        candidateCenter, candidateDirection,
                        currentCenter.m_82557_(candidateCenter)));
            }
        }
        // List.sort is stable, so equal distances keep direction order with the primary direction
        // first.
        candidates.sort(Comparator.comparingDouble(
                DharmaLivingRelocationCandidate::distanceSqr));
        for (DharmaLivingRelocationCandidate candidate : candidates) {
            if (tryRelocateDharmaLiving(level, living, currentCenter,
                    candidate.center(), candidate.outwardNormal(), null)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Candidate escape directions: the primary outward direction, variants tilted
     * around it, and the radial direction of every foreign shell containing the
     * entity.
     */
    private static List<Vec3> dharmaReboundDirections(ServerLevel level,
                                                      LivingEntity living,
                                                      Vec3 currentCenter,
                                                      Vec3 primary) {
        List<Vec3> directions = new ArrayList<>();
        addDharmaReboundDirection(directions, primary);
        // The helper axis is up unless the primary is nearly vertical (|y| ≥ 0.85), so the cross
        // products stay well away from zero; u and v are then perpendicular to the primary and to
        // each other.
        Vec3 axis = Math.abs(primary.f_82480_) < 0.85D
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 u = normalizedDharmaDirection(primary.m_82537_(axis), Vec3.f_82478_);
        Vec3 v = normalizedDharmaDirection(primary.m_82537_(u), Vec3.f_82478_);
        // Each tilt is 0.9 along the primary plus 0.44 along a tangent, about 26 degrees off. The
        // four diagonal mixes use 0.44 on both tangents, about 35 degrees off.
        addDharmaTangentDirections(directions, primary, u);
        addDharmaTangentDirections(directions, primary, v);
        addDharmaReboundDirection(directions, primary.m_82490_(0.90D)
                .m_82549_(u.m_82490_(0.44D)).m_82549_(v.m_82490_(0.44D)));
        addDharmaReboundDirection(directions, primary.m_82490_(0.90D)
                .m_82549_(u.m_82490_(0.44D)).m_82546_(v.m_82490_(0.44D)));
        addDharmaReboundDirection(directions, primary.m_82490_(0.90D)
                .m_82546_(u.m_82490_(0.44D)).m_82549_(v.m_82490_(0.44D)));
        addDharmaReboundDirection(directions, primary.m_82490_(0.90D)
                .m_82546_(u.m_82490_(0.44D)).m_82546_(v.m_82490_(0.44D)));

        // Also try escaping radially from every foreign shell that contains the entity.
        double inflation = livingDharmaCollisionInflation(living);
        // Rebounds are also tried radially away from each active foreign shell that contains the
        // entity.
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            DharmaBodyProtectionGeometry geometry = activeForeignDharmaGeometry(
                    level, living, entry.getKey(), entry.getValue());
            if (geometry != null && geometry.contains(currentCenter, inflation)) {
                addDharmaReboundDirection(directions,
                        currentCenter.m_82546_(geometry.envelopeCenter()));
            }
        }
        return directions;
    }

    private static void addDharmaTangentDirections(List<Vec3> directions,
                                                   Vec3 primary,
                                                   Vec3 tangent) {
        // A near-zero tangent would only repeat the primary, so it adds nothing.
        if (tangent.m_82556_() <= 1.0E-8D) {
            return;
        }
        addDharmaReboundDirection(directions, primary.m_82490_(0.90D)
                .m_82549_(tangent.m_82490_(0.44D)));
        addDharmaReboundDirection(directions, primary.m_82490_(0.90D)
                .m_82546_(tangent.m_82490_(0.44D)));
    }

    private static void addDharmaReboundDirection(List<Vec3> directions, Vec3 direction) {
        // Directions are normalized, and any direction within squared distance 1e-8 of one already
        // listed is skipped, so first occurrences keep their order.
        if (direction == null || direction.m_82556_() <= 1.0E-8D) {
            return;
        }
        Vec3 normalized = direction.m_82541_();
        for (Vec3 existing : directions) {
            if (existing.m_82557_(normalized) <= 1.0E-8D) {
                return;
            }
        }
        directions.add(normalized);
    }

    private static Vec3 normalizedDharmaDirection(Vec3 preferred, Vec3 fallback) {
        // Each input is used only if its squared length exceeds 1e-8; +z is the last resort, so
        // the result is always a unit vector.
        if (preferred != null && preferred.m_82556_() > 1.0E-8D) {
            return preferred.m_82541_();
        }
        if (fallback != null && fallback.m_82556_() > 1.0E-8D) {
            return fallback.m_82541_();
        }
        return new Vec3(0.0D, 0.0D, 1.0D);
    }

    /** Finite bounded exit, not continuous pushing, for an arbitrary envelope union. */
    private static Vec3 projectOutsideDharmaUnionAlong(ServerLevel level,
                                                       LivingEntity living,
                                                       Vec3 origin,
                                                       Vec3 direction,
                                                       double inflation) {
        // Leaving one shell can land inside another, so the point is stepped repeatedly until it
        // is inside no active foreign shell.
        Vec3 candidate = origin;
        for (int iteration = 0; iteration < 32; iteration++) {
            double farthestExit = 0.0D;
            boolean inside = false;
            for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
                DharmaBodyProtectionGeometry geometry = activeForeignDharmaGeometry(
                        level, living, entry.getKey(), entry.getValue());
                if (geometry == null || !geometry.contains(candidate, inflation)) {
                    continue;
                }
                inside = true;
                // Here inflation is the caller's clearance, not just the entity's size.
                double exit = geometry.exitDistanceAlong(candidate, direction, inflation);
                // A non-finite exit distance from any shell abandons this direction.
                if (!Double.isFinite(exit)) {
                    return null;
                }
                farthestExit = Math.max(farthestExit, exit);
            }
            if (!inside) {
                return candidate;
            }
            // Step length is the farthest exit plus 0.08, and at least 0.08; direction is unit
            // length from the rebound list, so this is a distance in blocks.
            candidate = candidate.m_82549_(direction.m_82490_(Math.max(0.08D, farthestExit + 0.08D)));
        }
        // Still inside after 32 steps: the direction is given up.
        return null;
    }

    private static boolean isLegalDharmaLivingPosition(ServerLevel level,
                                                       LivingEntity living,
                                                       Vec3 center,
                                                       ShieldKey allowedInteriorShield) {
        // A center is illegal if it lies inside any active foreign shell other than the allowed
        // one; the entity's own shield is ignored.
        double inflation = livingDharmaCollisionInflation(living);
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(level.m_46472_())
                    || key.entityId().equals(living.m_20148_())
                    || key.equals(allowedInteriorShield)
                    || state.dharmaBarrierGeometry == null) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            LivingEntity shieldOwner = resolvedShieldOwner(indexedOwner, state);
            if (shieldStateCanIntercept(shieldOwner, state)
                    && DharmaBodyManifestationHandler.hasActiveState(shieldOwner)
                    && state.dharmaBarrierGeometry.contains(center, inflation)) {
                return false;
            }
        }
        return true;
    }

    private static DharmaBodyProtectionGeometry activeForeignDharmaGeometry(
            ServerLevel level, LivingEntity living, ShieldKey key, ShieldState state) {
        // Same filter as the main scan: only an active shield of another entity in the same
        // dimension yields geometry.
        if (!key.dimension().equals(level.m_46472_()) || key.entityId().equals(living.m_20148_())) {
            return null;
        }
        Entity indexedOwner = level.m_8791_(key.entityId());
        LivingEntity shieldOwner = resolvedShieldOwner(indexedOwner, state);
        return state.dharmaBarrierGeometry != null
                && shieldStateCanIntercept(shieldOwner, state)
                && DharmaBodyManifestationHandler.hasActiveState(shieldOwner)
                ? state.dharmaBarrierGeometry
                : null;
    }

}
