/*
 * Keeps living entities from moving into the active dharma barriers of other entities, and builds
 * the block shell for personal barriers. The shield registry is shared across dimensions. Each
 * movement check compares an entity's last accepted center with its current center.
 * findDharmaLivingEntry scans every same-dimension shield except the entity's own and returns the
 * earliest contact. correctRejectedDharmaMovement then tries relocation or a bounded rebound, and
 * if both fail the entity's motion is zeroed. Owner-side sweeps grant timed egress leases, which
 * let an entity caught inside walk out along a path that moves only outward.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    // Keyed by dimension and entity id.
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();

    /**
     * Holds the last center that passed the entry check, with its game time, and that center is
     * where the next swept test starts. When an entity has no entry, its first check is made with
     * a zero-length path.
     */
    private static final Map<ShieldKey, LivingMovementSnapshot> DHARMA_ACCEPTED_LIVING_POSITIONS =
            new ConcurrentHashMap<>();
    /**
     * Each value exposes dimension(), which the authority cleanup uses to drop only the entries
     * belonging to one level.
     */
    private static final Map<LivingEntity, PendingLivingAdmission> DHARMA_PENDING_LIVING_ADMISSIONS =
            new ConcurrentHashMap<>();

    /**
     * SWEPT_ENTRY means the path crossed the surface from outside. UNAUTHORIZED_INTERIOR means the
     * entity is inside without a usable lease. EGRESS_MOVED_INWARD means an entity holding a lease
     * moved in a way that is not strictly outward.
     */
    public enum DharmaLivingEntryReason { SWEPT_ENTRY, UNAUTHORIZED_INTERIOR, EGRESS_MOVED_INWARD }

    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {}

    private record LivingMovementSnapshot(Vec3 center, long gameTime) {}

    /**
     * Holds a rebound target, the unit direction that produced it, and its squared distance from
     * the current center, which is used to sort the targets.
     */
    private record DharmaLivingRelocationCandidate(Vec3 center, Vec3 outwardNormal, double distanceSqr) {}

    /**
     * fraction is the position along the accepted-to-current path where contact happens; interior
     * contacts always use 0. normal is a unit outward vector.
     */
    private record DharmaLivingEntryContact(
            ShieldKey key,
            ShieldState state,
            DharmaBodyProtectionGeometry geometry,
            double fraction,
            Vec3 point,
            Vec3 normal,
            DharmaLivingEntryReason reason
    ) {
        /**
         * Keeps the shield owner's id, the hit data and the reason, and leaves out the mutable
         * state and geometry.
         */
        private DharmaLivingEntryDecision asDecision() {
            return new DharmaLivingEntryDecision(key.entityId(), fraction, point, normal, reason);
        }
    }

    /**
     * Returns false for XuanGuiEntity and for a WanderingCultivatorEntity whose isDifuReaper() is
     * true. Every other living entity, including other cultivators, returns true.
     */
    private static boolean usesPhysicalBarrierBlocks(LivingEntity target) {
        if (target instanceof XuanGuiEntity) {
            return false;
        }
        return !(target instanceof WanderingCultivatorEntity npc && npc.isDifuReaper());
    }

    /**
     * Scans a cube of side 2*range+1 around the center block. It keeps a block when the block's
     * center lies within 0.72 of the sphere radius, unless the block overlaps the body box grown
     * by 0.25. For example, radius 3.95 gives range ceil(5.17)=6, so 2197 blocks are tested and
     * those at distance 3.23 to 4.67 are kept.
     */
    private static Set<BlockPos> computePersonalBarrierBlocks(LivingEntity target) {
        Vec3 center = centerOf(target);
        double radius = personalBarrierRadius(target);
        double halfSurface = 0.72;
        int range = (int) Math.ceil(radius + halfSurface + 0.5);
        BlockPos origin = BlockPos.m_274446_(center);
        AABB protectedBody = target.m_20191_().m_82400_(0.25);

        Set<BlockPos> positions = new LinkedHashSet<>();
        for (int dx = -range; dx <= range; dx++) {
            for (int dy = -range; dy <= range; dy++) {
                for (int dz = -range; dz <= range; dz++) {
                    BlockPos pos = origin.m_7918_(dx, dy, dz).m_7949_();
                    Vec3 blockCenter = Vec3.m_82512_(pos);
                    double dist = blockCenter.m_82554_(center);
                    // Only occupy the shell, not every voxel inside the sphere.
                    if (Math.abs(dist - radius) > halfSurface) continue;
                    AABB blockBox = new AABB(
                            pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                            pos.m_123341_() + 1.0, pos.m_123342_() + 1.0, pos.m_123343_() + 1.0
                    );
                    // Leaves out blocks that would touch the protected body, so the shell never
                    // closes around the entity's own box.
                    if (protectedBody.m_82381_(blockBox)) continue;
                    // LinkedHashSet keeps the scan order, dx then dy then dz, so equal inputs give
                    // the same iteration order.
                    positions.add(pos);
                }
            }
        }
        return positions;
    }

    private static double personalBarrierRadius(LivingEntity target) {
        // The radius is width*1.15+3.35 with a floor of 3.95. Width 0.6 gives 4.04, while width
        // 0.5 gives 3.925 and is raised to 3.95.
        return Math.max(3.95, target.m_20205_() * 1.15 + 1.35 + 2.0);
    }

    /**
     * Resets all state derived from the current geometry. The tick fields go to Long.MIN_VALUE so
     * the next comparison with the game time fires at once. Egress leases are dropped because they
     * refer to the old shape. Committed and staging sets are cleared in place.
     */
    private static void clearDharmaBarrierGeometry(ShieldState state) {
        state.dharmaGeometryKey = null;
        state.dharmaRejectedGeometryKey = null;
        state.dharmaBarrierGeometry = null;
        state.dharmaDesiredBarrierBlocks = Set.of();
        state.dharmaBarrierNeedsRetry = false;
        state.nextDharmaBarrierRetryTick = Long.MIN_VALUE;
        state.nextDharmaMovementRefreshTick = Long.MIN_VALUE;
        state.dharmaCommittedBarrierBlocks.clear();
        state.dharmaStagingBarrierBlocks.clear();
        state.dharmaLivingEgressUntil.clear();
        state.nextDharmaIntruderSweepTick = Long.MIN_VALUE;
        clearDharmaTerrainContactBlocks(state);
        clearDharmaRepairQueues(state);
    }

    /**
     * Returns true when the movement is accepted, possibly after a correction, and false when it
     * is blocked. Pending admissions are confirmed before anything else is read.
     */
    private static boolean enforceDharmaLivingEntry(LivingEntity living, ServerLevel level) {
        confirmPendingDharmaLivingAdmission(level, living);
        ShieldKey movementKey = key(living);
        // When the entity fails either state check or the level lacks authority, the snapshot is
        // removed so that a later check starts with no swept path.
        if (!living.m_6084_() || living.m_5833_() || !hasActiveDharmaBarrierAuthority(level)) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.remove(movementKey);
            return true;
        }

        Vec3 currentCenter = living.m_20191_().m_82399_();
        LivingMovementSnapshot accepted = DHARMA_ACCEPTED_LIVING_POSITIONS.get(movementKey);
        // Without a snapshot the path has zero length, and hasAcceptedSnapshot=false makes any
        // leased shield treat the entity as stationary.
        Vec3 acceptedCenter = accepted == null ? currentCenter : accepted.center();
        DharmaLivingEntryContact contact = findDharmaLivingEntry(
                level,
                living,
                acceptedCenter,
                currentCenter,
                accepted != null,
                true
        );
        if (contact == null) {
            // A clean move becomes the new start point for the next sweep.
            DHARMA_ACCEPTED_LIVING_POSITIONS.put(
                    movementKey,
                    new LivingMovementSnapshot(currentCenter, level.m_46467_())
            );
            return true;
        }

        // A correction may have moved the entity, so the snapshot re-reads the box center rather
        // than reusing currentCenter.
        if (correctRejectedDharmaMovement(level, living, accepted, currentCenter, contact)) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.put(
                    movementKey,
                    new LivingMovementSnapshot(living.m_20191_().m_82399_(), level.m_46467_())
            );
            return true;
        }

        // When no correction works, velocity is zeroed and two flags are set. The old snapshot is
        // kept, so the next check sweeps again from the last legal position.
        living.m_20256_(Vec3.f_82478_);
        living.f_19864_ = true;
        living.f_19812_ = true;
        return false;
    }

    private static boolean hasActiveDharmaBarrierAuthority(ServerLevel level) {
        // No level currently holds barrier authority.
        return false;
    }

    private static void clearDharmaAcceptedLivingPositionsIfNoAuthority(ServerLevel level) {
        // Does nothing for a null level or one with authority. Otherwise it clears both maps for
        // this dimension only, and other dimensions keep their entries.
        if (level == null || hasActiveDharmaBarrierAuthority(level)) {
            return;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        DHARMA_ACCEPTED_LIVING_POSITIONS.keySet().removeIf(key -> key.dimension().equals(dimension));
        DHARMA_PENDING_LIVING_ADMISSIONS.entrySet()
                .removeIf(entry -> entry.getValue().dimension().equals(dimension));
    }

    /**
     * Classifies the path against each foreign active shield and keeps the earliest contact.
     * commitExteriorEgress allows leases for shields the entity fully left to be removed, but only
     * when no contact is found, so a rejected move never uses up a lease.
     */
    private static DharmaLivingEntryContact findDharmaLivingEntry(
            ServerLevel level,
            LivingEntity living,
            Vec3 acceptedCenter,
            Vec3 currentCenter,
            boolean hasAcceptedSnapshot,
            boolean commitExteriorEgress
    ) {
        if (level == null || living == null || acceptedCenter == null || currentCenter == null) {
            return null;
        }
        // The entity is treated as a sphere of its half-diagonal around its center.
        double inflation = livingDharmaCollisionInflation(living);
        long now = level.m_46467_();
        DharmaLivingEntryContact best = null;
        List<ShieldState> exitedEgress = new ArrayList<>();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey shieldKey = entry.getKey();
            ShieldState state = entry.getValue();
            if (!shieldKey.dimension().equals(level.m_46472_()) || shieldKey.entityId().equals(living.m_20148_())) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(shieldKey.entityId());
            // The owner is resolved from the level's entity index together with the state. A
            // shield without geometry, one that cannot intercept, or one whose owner lacks an
            // active manifestation is ignored.
            LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
            DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
            if (geometry == null
                    || !shieldStateCanIntercept(owner, state)
                    || !DharmaBodyManifestationHandler.hasActiveState(owner)) {
                continue;
            }

            boolean acceptedInside = geometry.contains(acceptedCenter, inflation);
            boolean currentInside = geometry.contains(currentCenter, inflation);
            Long leaseExpiry = state.dharmaLivingEgressUntil.get(living.m_20148_());
            // The comparison is inclusive, so a lease set to now+40 still holds during tick
            // now+40.
            boolean validEgress = leaseExpiry != null && leaseExpiry >= now;
            DharmaLivingEntryContact candidate = null;

            // A lease only makes sense while the accepted position was inside. Otherwise it is
            // removed from the state right away, even when commitExteriorEgress is false.
            if (validEgress && !acceptedInside) {
                state.dharmaLivingEgressUntil.remove(living.m_20148_());
                validEgress = false;
            }

            if (validEgress) {
                // A squared move of at most 1e-8, which is 1e-4 blocks, counts as no movement.
                boolean stationary = !hasAcceptedSnapshot || acceptedCenter.m_82557_(currentCenter) <= 1.0E-8;
                // A leased entity that stays put is still flagged, so the lease permits only
                // leaving, not staying inside.
                if (stationary) {
                    candidate = interiorDharmaContact(shieldKey, state, geometry, currentCenter,
                            DharmaLivingEntryReason.UNAUTHORIZED_INTERIOR);
                } else if (geometry.movesMonotonicallyOutward(acceptedCenter, currentCenter, inflation)) {
                    // An outward move that ends outside is queued for lease removal, while one
                    // that ends still inside keeps its lease.
                    if (!currentInside && commitExteriorEgress) {
                        exitedEgress.add(state);
                    }
                    continue;
                } else {
                    candidate = interiorDharmaContact(shieldKey, state, geometry, acceptedCenter,
                            DharmaLivingEntryReason.EGRESS_MOVED_INWARD);
                }
            } else if (acceptedInside) {
                // Without a lease, stepping out of a shield one is already inside is allowed, but
                // staying inside is flagged.
                if (!currentInside) {
                    continue;
                }
                candidate = interiorDharmaContact(shieldKey, state, geometry, currentCenter,
                        DharmaLivingEntryReason.UNAUTHORIZED_INTERIOR);
            } else {
                // Starting outside, the path is swept for its first surface crossing. If there is
                // none but the end point is inside, for example because the shield grew over the
                // entity, an interior contact at fraction 0 is used.
                DharmaBodyProtectionGeometry.Contact swept =
                        geometry.firstSurfaceContact(acceptedCenter, currentCenter, inflation);
                if (swept != null) {
                    candidate = new DharmaLivingEntryContact(
                            shieldKey,
                            state,
                            geometry,
                            swept.fraction(),
                            swept.point(),
                            swept.normal(),
                            DharmaLivingEntryReason.SWEPT_ENTRY
                    );
                } else if (currentInside) {
                    candidate = interiorDharmaContact(shieldKey, state, geometry, currentCenter,
                            DharmaLivingEntryReason.UNAUTHORIZED_INTERIOR);
                }
            }

            // Interior contacts use fraction 0, so they win over any swept contact further along
            // the path.
            if (isEarlierDharmaLivingContact(candidate, best)) {
                best = candidate;
            }
        }
        if (best == null && commitExteriorEgress) {
            for (ShieldState state : exitedEgress) {
                state.dharmaLivingEgressUntil.remove(living.m_20148_());
            }
        }
        return best;
    }

    private static DharmaLivingEntryContact interiorDharmaContact(
            ShieldKey key,
            ShieldState state,
            DharmaBodyProtectionGeometry geometry,
            Vec3 point,
            DharmaLivingEntryReason reason
    ) {
        // The fallback direction is the one away from the envelope center, or +Z when the point
        // sits on that center.
        Vec3 fallback = point.m_82546_(geometry.envelopeCenter());
        if (fallback.m_82556_() <= 1.0E-8) {
            fallback = new Vec3(0.0D, 0.0D, 1.0D);
        }
        // The outward normal runs from the point to its projection onto the surface. If the
        // projection does not move the point, the fallback is used instead.
        Vec3 projected = geometry.projectOutside(point, 0.0D, fallback);
        Vec3 normal = projected.m_82546_(point);
        if (normal.m_82556_() <= 1.0E-8) {
            normal = fallback;
        }
        return new DharmaLivingEntryContact(key, state, geometry, 0.0D, point, normal.m_82541_(), reason);
    }

    private static boolean isEarlierDharmaLivingContact(DharmaLivingEntryContact candidate,
                                                        DharmaLivingEntryContact current) {
        // The earlier fraction wins, and fractions within 1e-12 count as a tie broken by the
        // smaller owner UUID. For example, 0.3 and 0.3+1e-13 tie. && binds tighter than ||, so the
        // UUID test applies only to ties.
        return candidate != null
                && (current == null
                || candidate.fraction() < current.fraction() - 1.0E-12
                || Math.abs(candidate.fraction() - current.fraction()) <= 1.0E-12
                && candidate.key().entityId().compareTo(current.key().entityId()) < 0);
    }

    private static double livingDharmaCollisionInflation(LivingEntity living) {
        // Half-diagonal of the entity's bounding box.
        double halfWidth = Math.max(0.05D, living.m_20205_() * 0.5D);
        double halfHeight = Math.max(0.05D, living.m_20206_() * 0.5D);
        // Width 0.6 and height 1.8 give sqrt(2*0.09+0.81) = sqrt(0.99), about 0.995. The 2.0
        // factor covers both horizontal half-widths.
        return Math.sqrt(halfWidth * halfWidth * 2.0D + halfHeight * halfHeight);
    }

    /**
     * Tries three steps in order. EGRESS_MOVED_INWARD goes back to the accepted center while
     * allowing the leased shield's interior. SWEPT_ENTRY goes back to the accepted center with no
     * interior allowed. Anything else, and any failed attempt, falls through to the bounded
     * rebound.
     */
    private static boolean correctRejectedDharmaMovement(
            ServerLevel level,
            LivingEntity living,
            LivingMovementSnapshot accepted,
            Vec3 currentCenter,
            DharmaLivingEntryContact contact
    ) {
        // The contact's own shield key is passed as the allowed interior, so a return into the
        // shield being left is not counted against the move.
        if (contact.reason() == DharmaLivingEntryReason.EGRESS_MOVED_INWARD && accepted != null
                && tryRelocateDharmaLiving(
                level,
                living,
                currentCenter,
                accepted.center(),
                contact.normal(),
                contact.key()
        )) {
            return true;
        }

        if (accepted != null && contact.reason() == DharmaLivingEntryReason.SWEPT_ENTRY
                && tryRelocateDharmaLiving(
                level,
                living,
                currentCenter,
                accepted.center(),
                contact.normal(),
                null
        )) {
            return true;
        }
        return tryBoundedDharmaRebound(level, living, currentCenter, contact);
    }

    private static boolean tryRelocateDharmaLiving(
            ServerLevel level,
            LivingEntity living,
            Vec3 currentCenter,
            Vec3 targetCenter,
            Vec3 outwardNormal,
            ShieldKey allowedInteriorShield
    ) {
        // Relocation is disabled; always reports failure.
        return false;
    }

    /**
     * Drops this entity's lease in every same-dimension shield whose geometry is missing or no
     * longer contains the given center. Unlike findDharmaLivingEntry, it does not check whether
     * the owner is active.
     */
    private static void revokeExitedDharmaEgress(ServerLevel level, LivingEntity living, Vec3 center) {
        double inflation = livingDharmaCollisionInflation(living);
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey shieldKey = entry.getKey();
            ShieldState state = entry.getValue();
            if (!shieldKey.dimension().equals(level.m_46472_())
                    || !state.dharmaLivingEgressUntil.containsKey(living.m_20148_())) {
                continue;
            }
            DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
            if (geometry != null && geometry.contains(center, inflation)) {
                continue;
            }
            state.dharmaLivingEgressUntil.remove(living.m_20148_());
        }
    }

    private static boolean tryBoundedDharmaRebound(
            ServerLevel level,
            LivingEntity living,
            Vec3 currentCenter,
            DharmaLivingEntryContact contact
    ) {
        // The outward direction prefers the contact normal and falls back to the direction away
        // from the envelope center.
        Vec3 outward = normalizedDharmaDirection(contact.normal(), currentCenter.m_82546_(contact.geometry().envelopeCenter()));
        // A swept entry starts from the surface hit point, while an interior contact starts from
        // where the entity is now.
        Vec3 origin = contact.reason() == DharmaLivingEntryReason.SWEPT_ENTRY
                ? contact.point()
                : currentCenter;
        // Targets must clear the physical shell's outer reach plus a 0.08 margin, which is a
        // stricter test than plain containment.
        double clearanceInflation = livingDharmaCollisionInflation(living)
                + DharmaBodyProtectionGeometry.PHYSICAL_SHELL_OUTER_REACH
                + 0.08D;
        List<DharmaLivingRelocationCandidate> candidates = new ArrayList<>();
        // Each direction is marched out of the union of all foreign shields, and directions that
        // cannot escape are dropped.
        for (Vec3 direction : dharmaReboundDirections(level, living, currentCenter, outward)) {
            Vec3 candidateCenter = projectOutsideDharmaUnionAlong(
                    level,
                    living,
                    origin,
                    direction,
                    clearanceInflation
            );
            if (candidateCenter == null) {
                continue;
            }
            candidates.add(new DharmaLivingRelocationCandidate(candidateCenter, direction, currentCenter.m_82557_(candidateCenter)));
        }
        // Try the nearest escape first.
        candidates.sort(Comparator.comparingDouble(DharmaLivingRelocationCandidate::distanceSqr));
        for (DharmaLivingRelocationCandidate candidate : candidates) {
            if (tryRelocateDharmaLiving(
                    level,
                    living,
                    currentCenter,
                    candidate.center(),
                    candidate.outwardNormal(),
                    null
            )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a deduplicated list of unit directions. It holds the outward vector, four tilts
     * toward the two tangents, and four diagonal tilts. It then adds the direction away from each
     * foreign shield that currently contains the entity.
     */
    private static List<Vec3> dharmaReboundDirections(
            ServerLevel level,
            LivingEntity living,
            Vec3 currentCenter,
            Vec3 outward
    ) {
        List<Vec3> directions = new ArrayList<>();
        addDharmaReboundDirection(directions, outward);
        // The up axis is used unless the outward vector is nearly vertical (|y| >= 0.85), so the
        // cross product never comes from two near-parallel vectors.
        Vec3 referenceAxis = Math.abs(outward.f_82480_) < 0.85D
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 tangentA = normalizedDharmaDirection(outward.m_82537_(referenceAxis), Vec3.f_82478_);
        // tangentB is perpendicular to both the outward vector and tangentA, which gives an
        // orthogonal frame.
        Vec3 tangentB = normalizedDharmaDirection(outward.m_82537_(tangentA), Vec3.f_82478_);
        addDharmaTangentDirections(directions, outward, tangentA);
        addDharmaTangentDirections(directions, outward, tangentB);
        // 0.90 outward plus 0.44 on each tangent tilts the direction about 34.7 degrees off the
        // normal, compared with about 26 degrees for the single-tangent tilts.
        addDharmaReboundDirection(directions, outward
                .m_82490_(0.90D)
                .m_82549_(tangentA.m_82490_(0.44D))
                .m_82549_(tangentB.m_82490_(0.44D)));
        addDharmaReboundDirection(directions, outward
                .m_82490_(0.90D)
                .m_82549_(tangentA.m_82490_(0.44D))
                .m_82546_(tangentB.m_82490_(0.44D)));
        addDharmaReboundDirection(directions, outward
                .m_82490_(0.90D)
                .m_82546_(tangentA.m_82490_(0.44D))
                .m_82549_(tangentB.m_82490_(0.44D)));
        addDharmaReboundDirection(directions, outward
                .m_82490_(0.90D)
                .m_82546_(tangentA.m_82490_(0.44D))
                .m_82546_(tangentB.m_82490_(0.44D)));
        double inflation = livingDharmaCollisionInflation(living);
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            DharmaBodyProtectionGeometry geometry = activeForeignDharmaGeometry(level, living, entry.getKey(), entry.getValue());
            if (geometry != null && geometry.contains(currentCenter, inflation)) {
                addDharmaReboundDirection(directions, currentCenter.m_82546_(geometry.envelopeCenter()));
            }
        }
        return directions;
    }

    /**
     * A near-zero tangent is skipped, so no tilt is added in a degenerate frame.
     */
    private static void addDharmaTangentDirections(List<Vec3> directions, Vec3 outward, Vec3 tangent) {
        if (tangent.m_82556_() <= 1.0E-8) {
            return;
        }
        addDharmaReboundDirection(directions, outward.m_82490_(0.90D).m_82549_(tangent.m_82490_(0.44D)));
        addDharmaReboundDirection(directions, outward.m_82490_(0.90D).m_82546_(tangent.m_82490_(0.44D)));
    }

    /**
     * Null or near-zero vectors are ignored. A normalized vector within squared distance 1e-8 of
     * one already in the list is treated as a duplicate.
     */
    private static void addDharmaReboundDirection(List<Vec3> directions, Vec3 candidate) {
        if (candidate == null || candidate.m_82556_() <= 1.0E-8) {
            return;
        }
        Vec3 normalized = candidate.m_82541_();
        for (Vec3 existing : directions) {
            if (existing.m_82557_(normalized) <= 1.0E-8) {
                return;
            }
        }
        directions.add(normalized);
    }

    /**
     * When both inputs are degenerate, the method returns +Z so that callers always receive a unit
     * vector.
     */
    private static Vec3 normalizedDharmaDirection(Vec3 preferred, Vec3 fallback) {
        if (preferred != null && preferred.m_82556_() > 1.0E-8) {
            return preferred.m_82541_();
        }
        if (fallback != null && fallback.m_82556_() > 1.0E-8) {
            return fallback.m_82541_();
        }
        return new Vec3(0.0D, 0.0D, 1.0D);
    }

    /**
     * Runs up to 32 passes. Each pass steps by the largest exit distance among the shields
     * containing the candidate, plus 0.08, with a minimum step of 0.08. Exit distances of 0.5 and
     * 1.2 give a 1.28 step. It returns null for an unbounded exit or when still inside after 32
     * passes.
     */
    private static Vec3 projectOutsideDharmaUnionAlong(
            ServerLevel level,
            LivingEntity living,
            Vec3 origin,
            Vec3 direction,
            double inflation
    ) {
        Vec3 candidate = origin;
        for (int pass = 0; pass < 32; pass++) {
            double advance = 0.0D;
            boolean inside = false;
            for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
                DharmaBodyProtectionGeometry geometry = activeForeignDharmaGeometry(level, living, entry.getKey(), entry.getValue());
                if (geometry == null || !geometry.contains(candidate, inflation)) {
                    continue;
                }
                inside = true;
                double exitDistance = geometry.exitDistanceAlong(candidate, direction, inflation);
                if (!Double.isFinite(exitDistance)) {
                    return null;
                }
                advance = Math.max(advance, exitDistance);
            }
            if (!inside) {
                return candidate;
            }
            candidate = candidate.m_82549_(direction.m_82490_(Math.max(0.08D, advance + 0.08D)));
        }
        return null;
    }

    /**
     * Returns true only when no same-dimension active shield contains the center. The entity's own
     * shield and the allowed shield are not checked.
     */
    private static boolean isLegalDharmaLivingPosition(
            ServerLevel level,
            LivingEntity living,
            Vec3 center,
            ShieldKey allowedInteriorShield
    ) {
        double inflation = livingDharmaCollisionInflation(living);
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey shieldKey = entry.getKey();
            ShieldState state = entry.getValue();
            if (!shieldKey.dimension().equals(level.m_46472_())
                    || shieldKey.entityId().equals(living.m_20148_())
                    || shieldKey.equals(allowedInteriorShield)
                    || state.dharmaBarrierGeometry == null) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(shieldKey.entityId());
            LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
            if (shieldStateCanIntercept(owner, state)
                    && DharmaBodyManifestationHandler.hasActiveState(owner)
                    && state.dharmaBarrierGeometry.contains(center, inflation)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the same dimension, self, geometry, interception and activity filters as
     * findDharmaLivingEntry, and returns null for any shield that fails one of them.
     */
    private static DharmaBodyProtectionGeometry activeForeignDharmaGeometry(
            ServerLevel level,
            LivingEntity living,
            ShieldKey shieldKey,
            ShieldState state
    ) {
        if (!shieldKey.dimension().equals(level.m_46472_()) || shieldKey.entityId().equals(living.m_20148_())) {
            return null;
        }
        Entity indexedOwner = level.m_8791_(shieldKey.entityId());
        LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
        return state.dharmaBarrierGeometry != null
                && shieldStateCanIntercept(owner, state)
                && DharmaBodyManifestationHandler.hasActiveState(owner)
                ? state.dharmaBarrierGeometry
                : null;
    }

    /**
     * Owner-side sweep that pushes intruders out of this shield. force skips the 5-tick throttle,
     * and between sweeps only lease cleanup runs.
     */
    private static void resolveDharmaLivingCollisions(
            ServerLevel level,
            ShieldKey key,
            LivingEntity owner,
            ShieldState state,
            boolean force
    ) {
        DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
        // With no geometry or an inactive owner, no leases apply, so all of them are dropped.
        if (geometry == null || !DharmaBodyManifestationHandler.hasActiveState(owner)) {
            state.dharmaLivingEgressUntil.clear();
            return;
        }

        long now = level.m_46467_();
        if (!force && now < state.nextDharmaIntruderSweepTick) {
            cleanupDharmaLivingEgress(level, state, geometry, now);
            return;
        }
        // The next sweep is scheduled before the scan, so intruders found now do not trigger a
        // repeat sweep within the same 5 ticks.
        state.nextDharmaIntruderSweepTick = now + 5L;
        // The query box is padded by 1.5 beyond the geometry so that entities whose inflated
        // sphere reaches the surface are included.
        AABB query = geometry.bounds(1.5D);
        for (LivingEntity intruder : level.m_6443_(
                LivingEntity.class,
                query,
                candidate -> candidate.m_6084_()
                        && !candidate.m_5833_()
                        && !key.entityId().equals(candidate.m_20148_())
        )) {
            Vec3 center = intruder.m_20191_().m_82399_();
            double inflation = livingDharmaCollisionInflation(intruder);
            // An entity outside the inflated shape loses any lease it held.
            if (!geometry.contains(center, inflation)) {
                state.dharmaLivingEgressUntil.remove(intruder.m_20148_());
                continue;
            }
            // A successful push clears the lease. A failed push grants 40 ticks for the entity to
            // walk out under the egress rules in findDharmaLivingEntry.
            if (moveDharmaIntruderOutside(level, owner, intruder, geometry)) {
                state.dharmaLivingEgressUntil.remove(intruder.m_20148_());
            } else {
                state.dharmaLivingEgressUntil.put(intruder.m_20148_(), now + 40L);
            }
        }
        cleanupDharmaLivingEgress(level, state, geometry, now);
    }
}
