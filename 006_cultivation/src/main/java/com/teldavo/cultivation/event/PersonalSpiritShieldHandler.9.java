/*
 * Keeps a concurrent registry of personal spirit shields, keyed by dimension and owner UUID, and
 * answers geometric questions against each shield's placed barrier blocks and dharma terrain
 * blocks. findPersonalBarrier tests a projectile's predicted sweep, probing 4-block spatial
 * buckets in order of a lower contact bound. The radial-band search tests a shell between two
 * concentric spheres. Both searches skip shields the source may not contest and pick the earliest
 * contact, breaking ties by owner UUID. The resulting PersonalBarrierHit goes to
 * consumePersonalBarrierHit, which looks up the shield again by dimension and owner before it
 * spends it.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the class with the Forge event bus for this mod id, so static event handlers declared
 * on it can be discovered.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Shared by every query and consume call. The concurrent map lets entries change while another
     * thread iterates; iteration is weakly consistent rather than a snapshot.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();

    /** Contact cell and barrier surface resolved for one shield owner. */
    public record PersonalBarrierHit(
            UUID shieldOwnerId,
            BlockPos shellBlockPos,
            Vec3 hitPos,
            double fraction,
            boolean terrainBacked) {
        /**
         * Shorthand for a contact that has no shell block position and is never marked
         * terrain-backed.
         */
        public PersonalBarrierHit(UUID shieldOwnerId, Vec3 hitPos, double fraction) {
            this(shieldOwnerId, null, hitPos, fraction, false);
        }
    }

    /** Shield registry key: the dimension and the shield owner's entity id. */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {}

    /** A shield entry selected for one query. */
    private record ShieldLookup(ShieldKey key, ShieldState state) {}

    /** Ordered bucket candidate retaining its conservative lower contact bound. */
    private record BarrierBucketCandidate(long bucketKey, double lowerFraction) {}

    /** Contact of a sweep with one barrier or terrain block. */
    private record PhysicalBlockContact(
            BlockPos shellBlockPos,
            Vec3 hitPos,
            double fraction,
            boolean terrainBacked) {}

    /** Earliest solid contact from one center-relative spherical band. */
    private record AreaBlockContact(
            BlockPos pos, Vec3 hitPos, double distanceSqr, boolean terrainBacked) {}

    /**
     * Charges each listed contact against its owner's shield and returns the owners whose shield
     * consumed the hit. An owner is charged at most once, even if several contacts name it. The
     * returned set keeps contact order and cannot be modified. Any null argument, or an empty
     * contact list, yields an empty set.
     */
    private static Set<UUID> settlePersonalBarrierHits(ServerLevel level,
            List<PersonalBarrierHit> contacts,
            Entity attacker,
            ToDoubleFunction<LivingEntity> damageForOwner,
            Predicate<LivingEntity> eligibleOwner) {
        if (level == null || contacts == null || contacts.isEmpty() || damageForOwner == null
                || eligibleOwner == null) {
            return Set.of();
        }
        Set<UUID> blockedOwners = new LinkedHashSet<>();
        for (PersonalBarrierHit contact : contacts) {
            if (contact == null || contact.shieldOwnerId() == null
                    || blockedOwners.contains(contact.shieldOwnerId())) {
                continue;
            }
            // The key uses this level's dimension, so a contact whose owner has a shield only in
            // another dimension finds no state and is skipped.
            var key = new ShieldKey(level.m_46472_(), contact.shieldOwnerId());
            var state = SHIELDS.get(key);
            LivingEntity owner = state == null ? null : resolvedShieldOwner(
                    level.m_8791_(contact.shieldOwnerId()), state);
            if (owner == null || !owner.m_6084_()
                    || !sourceMayContestPersonalShield(level, attacker, owner)
                    || !eligibleOwner.test(owner)) {
                continue;
            }
            // Damage is computed per owner and narrowed to float. A NaN, an infinite value, or a
            // value at or below zero means this owner is not charged.
            float damageEquivalent = (float) damageForOwner.applyAsDouble(owner);
            if (!Float.isFinite(damageEquivalent) || damageEquivalent <= 0) {
                continue;
            }
            // The owner is recorded only when the consume call reports success, so a failed
            // consume lets a later contact for the same owner try again.
            if (consumePersonalBarrierHit(level, contact, damageEquivalent, attacker)) {
                blockedOwners.add(contact.shieldOwnerId());
            }
        }
        // Returns the shared empty set when nothing was blocked, otherwise a read-only view of the
        // insertion-ordered set.
        return blockedOwners.isEmpty() ? Set.of() : Collections.unmodifiableSet(blockedOwners);
    }

    /**
     * Finds current barrier blocks touched by one explicit center-relative radial band.
     *
     * <p>Every shield with a block in the inclusive {@code [minimumRadius, maximumRadius]} shell
     * becomes a separate contact. Results are ordered by owner UUID.
     */
    private static List<PersonalBarrierHit> findPersonalBarriersTouchedByRadialBand(ServerLevel level,
            Vec3 center,
            double minimumRadius,
            double maximumRadius,
            Entity excludedSource) {
        // Rejects non-finite inputs, a negative inner radius and an inverted band; each of these
        // returns an empty list.
        if (level == null || center == null || !Double.isFinite(center.f_82479_)
                || !Double.isFinite(center.f_82480_) || !Double.isFinite(center.f_82481_)
                || !Double.isFinite(minimumRadius) || !Double.isFinite(maximumRadius)
                || minimumRadius < 0 || maximumRadius < minimumRadius) {
            return List.of();
        }
        // The source's owner (or the source itself) is never stopped by its own shield.
        UUID excludedOwner = excludedSource == null ? null : ownerUuidOf(level, excludedSource);
        // When no owner UUID can be found for the source, the source's own UUID is excluded
        // instead, so a shield held by the source itself is skipped.
        if (excludedOwner == null && excludedSource != null) {
            excludedOwner = excludedSource.m_20148_();
        }
        // The block tests compare squared distances, so the band bounds are squared once here. For
        // example, radii 2 and 5 become 4 and 25.
        final double minimumSqr = minimumRadius * minimumRadius;
        final double maximumSqr = maximumRadius * maximumRadius;
        List<PersonalBarrierHit> contacts = new ArrayList<>();
        // Each shield in this dimension yields at most one contact: its nearest touching block.
        for (var entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(level.m_46472_())
                    || (excludedOwner != null && excludedOwner.equals(key.entityId()))) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            // The shield's state is refreshed before its block sets are read; a shield that fails
            // the refresh is skipped entirely.
            if (!refreshDharmaBarrierForQuery(level, key, indexedOwner, state)) {
                continue;
            }
            LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
            if (!sourceMayContestPersonalShield(level, excludedSource, owner)) {
                continue;
            }
            // Placed barrier cells; a cell replaced by a non-air block still counts, as terrain-backed.
            AreaBlockContact best = null;
            for (BlockPos pos : state.placedBarrierBlocks) {
                // Converts the block's X and Z to chunk coordinates. A null chunk is treated as
                // unloaded, and its blocks are skipped rather than loaded.
                LevelChunk chunk = level.m_7726_().m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_()));
                if (chunk == null) {
                    continue;
                }
                BlockState current = chunk.m_8055_(pos);
                // A cell that still holds the barrier block is reported as not terrain-backed; a
                // non-air replacement is reported as terrain-backed.
                boolean hiddenBarrier = current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
                if (!hiddenBarrier && current.m_60795_()) {
                    continue;
                }
                AreaBlockContact candidate = radialBandBlockContact(
                        center, minimumSqr, maximumSqr, pos, !hiddenBarrier);
                // Keeps the candidate nearest the center, so this owner reports one contact at its
                // smallest radius.
                if (isEarlierAreaContact(candidate, best)) {
                    best = candidate;
                }
            }

            // Dharma terrain blocks count only while loaded and not air.
            for (BlockPos pos : state.dharmaTerrainContactBlocks) {
                LevelChunk chunk = level.m_7726_().m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_()));
                if (chunk == null || chunk.m_8055_(pos).m_60795_()) {
                    continue;
                }
                AreaBlockContact candidate = radialBandBlockContact(
                        center, minimumSqr, maximumSqr, pos, true);
                if (isEarlierAreaContact(candidate, best)) {
                    best = candidate;
                }
            }
            if (best != null) {
                // Expresses the hit radius as a fraction of the outer radius, clamped to [0, 1].
                // For example, outer radius 4 and hit distance 3 give 0.75. A near-zero outer
                // radius yields 0 and avoids dividing by zero.
                double fraction = maximumRadius <= 1.0e-12 ? 0.0 : Math.max(
                        0.0, Math.min(1.0, Math.sqrt(best.distanceSqr()) / maximumRadius));
                contacts.add(new PersonalBarrierHit(key.entityId(), best.pos(), best.hitPos(),
                        fraction, best.terrainBacked()));
            }
        }
        // UUID ordering makes the result independent of the map's iteration order.
        contacts.sort(Comparator.comparing(PersonalBarrierHit::shieldOwnerId));
        // The returned list is immutable.
        return List.copyOf(contacts);
    }

    /**
     * Earliest point of one solid cube shared by the two concentric spheres.
     *
     * <p>Every point in the cube has a radius between its nearest and farthest coordinate-wise
     * endpoint distance. Therefore the cube misses the band exactly when the farthest endpoint is
     * inside the inner sphere or the nearest endpoint is outside the outer sphere. Otherwise the
     * cube necessarily has nonempty intersection with the shell.
     */
    private static AreaBlockContact radialBandBlockContact(Vec3 center, double minimumSqr,
            double maximumSqr, BlockPos pos, boolean terrainBacked) {
        // Clamping each center coordinate into the block's [p, p+1] span gives the block's point
        // nearest the center. For example, center x 0.3 against block x 2 clamps to 2.
        Vec3 nearestDisplacement = new Vec3(
                clamp(center.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0),
                clamp(center.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0),
                clamp(center.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0));
        double nearestSqr = nearestDisplacement.m_82557_(center);
        // With center (0,0,0), block (2,0,0) and outer radius 1.5, the nearest squared distance is
        // 4, which exceeds 2.25, so the block is outside the band. The 1e-12 slack keeps blocks
        // that exactly graze the sphere.
        if (nearestSqr > maximumSqr + 1.0e-12) {
            return null;
        }
        // For each axis, takes the block face coordinate farther from the center, which gives the
        // block's farthest corner.
        Vec3 farthestDisplacement = new Vec3(
                farthestCoordinate(center.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0),
                farthestCoordinate(center.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0),
                farthestCoordinate(center.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0));
        // The block lies wholly inside the inner sphere, so it never reaches the band.
        if (farthestDisplacement.m_82557_(center) + 1.0e-12 < minimumSqr) {
            return null;
        }
        Vec3 hit = nearestDisplacement;
        double distanceSqr = nearestSqr;
        // The nearest point lies inside the inner sphere, so the reported hit moves outward to the
        // point where the inner sphere is crossed. For example, a center (0.5,0.5,0.5) inside
        // block (0,0,0) with inner radius 0.4 bisects toward corner (0,0,0) and stops about 0.4
        // from the center.
        if (distanceSqr + 1.0e-12 < minimumSqr) {
            hit = pointAtRadialDistance(center, nearestDisplacement, farthestDisplacement,
                    Math.sqrt(minimumSqr));
            distanceSqr = hit.m_82557_(center);
        }
        // The position is stored as an immutable copy, so a mutable BlockPos from the set is not
        // retained.
        return new AreaBlockContact(pos.m_7949_(), hit, distanceSqr, terrainBacked);
    }

    /**
     * Bounds value to [min, max]; the callers always pass min below max.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * When both ends are equally far, as with a center exactly mid-block, the lower end is chosen.
     */
    private static double farthestCoordinate(double center, double min, double max) {
        return Math.abs(min - center) >= Math.abs(max - center) ? min : max;
    }

    /**
     * The start point is the cube's nearest point to the center, so distance along the segment
     * never decreases and bisection finds a single crossing. Forty-eight halvings shrink the
     * bracket to 2^-48 of the segment. Returning the high end puts the point at or just outside
     * the radius.
     */
    private static Vec3 pointAtRadialDistance(Vec3 center, Vec3 inside, Vec3 outside, double radius) {
        double low = 0.0;
        double high = 1.0;
        for (int iteration = 0; iteration < 48; iteration++) {
            double middle = (low + high) * 0.5;
            Vec3 probe = inside.m_165921_(outside, middle);
            if (probe.m_82557_(center) < radius * radius) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return inside.m_165921_(outside, high);
    }

    /**
     * Distances within 1e-12 count as equal; the ties are broken by the lower packed block
     * position, which makes the choice deterministic across iteration orders.
     */
    private static boolean isEarlierAreaContact(AreaBlockContact candidate,
            AreaBlockContact current) {
        return candidate != null && (current == null
                || candidate.distanceSqr() < current.distanceSqr() - 1.0e-12
                || (Math.abs(candidate.distanceSqr() - current.distanceSqr()) <= 1.0e-12
                && candidate.pos().m_121878_() < current.pos().m_121878_()));
    }

    /**
     * Finds the single earliest shield contact along a projectile's move from oldPos to newPos,
     * across all shields in this dimension except those of the projectile's owner or of owners
     * under the same ruling actor. The returned fraction is the sweep parameter in [0, 1]. Returns
     * null when an argument is missing or nothing is touched. A negative reachRadius is treated as
     * zero inflation.
     */
    public static PersonalBarrierHit findPersonalBarrier(
            ServerLevel level, Entity projectile, Vec3 oldPos, Vec3 newPos, LivingEntity owner, double reachRadius) {
        if (level == null || projectile == null || oldPos == null || newPos == null) {
            return null;
        }
        // An explicit owner takes precedence; otherwise the owner's UUID and combat owner are both
        // resolved from the projectile.
        UUID sourceOwnerId = owner != null ? owner.m_20148_() : ownerUuidOf(level, projectile);
        LivingEntity sourceOwner = owner != null ? owner : combatOwnerOf(level, projectile);
        final double inflation = Math.max(0.0, reachRadius);
        final ResourceKey<Level> levelKey = level.m_46472_();
        // Coarse bounds of the whole sweep; buckets that do not intersect them are skipped before
        // any contact math.
        AABB queryBounds = ProjectileCountermeasureRules.physicalBarrierQueryBounds(
                projectile, oldPos, newPos, inflation);
        ProjectileCountermeasureRules.PredictedSweep sweep =
                new ProjectileCountermeasureRules.PredictedSweep(oldPos, newPos);
        ShieldLookup bestLookup = null;
        BlockPos bestBlock = null;
        Vec3 bestHit = null;
        double bestFraction = Double.POSITIVE_INFINITY;
        boolean bestTerrainBacked = false;
        for (var entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (!key.dimension().equals(levelKey)) {
                continue;
            }
            ShieldState state = entry.getValue();
            // The probe count is reset for every shield in this dimension, including ones skipped
            // below, so a stale count does not survive from an earlier query.
            state.lastPhysicalBarrierQueryProbeCount = 0;
            if (sourceOwnerId != null && key.entityId().equals(sourceOwnerId)) {
                continue;
            }
            Entity barrierOwner = level.m_8791_(key.entityId());
            LivingEntity shieldOwner = resolvedShieldOwner(barrierOwner, state);
            // Resolving both sides to their ruling actor means a source and a shield controlled by
            // the same actor (for example through summons) never block each other.
            LivingEntity actualSourceOwner = SummonOwnerRules.rulingActor(sourceOwner, level);
            LivingEntity actualShieldOwner = SummonOwnerRules.rulingActor(shieldOwner, level);
            if ((actualSourceOwner != null && actualShieldOwner != null
                    && actualSourceOwner.m_20148_().equals(actualShieldOwner.m_20148_()))
                    || !sourceMayContestPersonalShield(level, projectile, shieldOwner)
                    || !refreshDharmaBarrierForQuery(level, key, barrierOwner, state)) {
                continue;
            }

            // Buckets are probed in order of their lower contact bound; probing stops once no
            // remaining bucket can beat the best contact found so far.
            List<BarrierBucketCandidate> buckets = new ArrayList<>();
            for (long packedBucket : state.activeBarrierQueryBuckets) {
                AABB bucketBounds = physicalBarrierBucketBounds(packedBucket);
                if (!bucketBounds.m_82381_(queryBounds)) {
                    continue;
                }
                double lowerFraction = physicalVolumeContactFraction(
                        projectile, sweep, bucketBounds, inflation);
                // A bucket the sweep never reaches yields NaN and is dropped.
                if (Double.isFinite(lowerFraction)) {
                    buckets.add(new BarrierBucketCandidate(packedBucket, lowerFraction));
                }
            }
            // Sorting by bucket key as a second field gives a repeatable probe order when lower
            // bounds tie.
            buckets.sort(Comparator
                    .comparingDouble(BarrierBucketCandidate::lowerFraction)
                    .thenComparingLong(BarrierBucketCandidate::bucketKey));
            double ownerBestFraction = Double.POSITIVE_INFINITY;
            BlockPos ownerBestBlock = null;
            Vec3 ownerBestHit = null;
            boolean ownerBestTerrainBacked = false;
            int candidateBucketProbes = 0;
            for (BarrierBucketCandidate candidate : buckets) {
                // Pruning uses both this owner's best and the overall best, so a bucket that
                // cannot beat an earlier shield's contact is never probed.
                double currentBest = Math.min(ownerBestFraction, bestFraction);
                // The list is sorted by lower bound, so once one bucket exceeds the best, every
                // later bucket does too.
                if (candidate.lowerFraction() > currentBest + 1.0e-12) {
                    break;
                }
                candidateBucketProbes++;
                PhysicalBlockContact contact = firstBarrierBucketContact(
                        level, projectile, sweep, state, candidate.bucketKey(), inflation);
                if (contact == null) {
                    continue;
                }
                // A new contact replaces the owner's best only if it is earlier by more than
                // 1e-12, so on near-ties the bucket probed first keeps the result.
                if (ownerBestHit == null || contact.fraction() < ownerBestFraction - 1.0e-12) {
                    ownerBestFraction = contact.fraction();
                    ownerBestBlock = contact.shellBlockPos();
                    ownerBestHit = contact.hitPos();
                    ownerBestTerrainBacked = contact.terrainBacked();
                    // A contact at fraction zero cannot be beaten, so no further buckets are
                    // probed.
                    if (ownerBestFraction <= 1.0e-12) {
                        break;
                    }
                }
            }
            // Records how many buckets were actually opened for this shield during this query.
            state.lastPhysicalBarrierQueryProbeCount = candidateBucketProbes;
            // Shields tying within 1e-12 are resolved to the lower owner UUID, which keeps the
            // result independent of map order.
            if (ownerBestHit != null && (ownerBestFraction < bestFraction - 1.0e-12
                    || (Math.abs(ownerBestFraction - bestFraction) <= 1.0e-12
                    && (bestLookup == null
                    || key.entityId().compareTo(bestLookup.key().entityId()) < 0)))) {
                bestFraction = ownerBestFraction;
                bestLookup = new ShieldLookup(key, state);
                bestBlock = ownerBestBlock;
                bestHit = ownerBestHit;
                bestTerrainBacked = ownerBestTerrainBacked;
            }
        }
        if (bestLookup != null && bestHit != null) {
            return new PersonalBarrierHit(
                    bestLookup.key().entityId(), bestBlock, bestHit, bestFraction, bestTerrainBacked);
        }
        return null;
    }

    /** Earliest contact with the barrier and terrain blocks of one bucket. */
    private static PhysicalBlockContact firstBarrierBucketContact(ServerLevel level,
            Entity projectile,
            ProjectileCountermeasureRules.PredictedSweep sweep,
            ShieldState state,
            long packedBucket,
            double inflation) {
        PhysicalBlockContact best = null;
        // Placed barrier cells are indexed by bucket, so only this bucket's cells are tested.
        var physicalBlocks = state.placedBarrierBlocksByBucket.get(packedBucket);
        if (physicalBlocks != null) {
            for (BlockPos pos : physicalBlocks) {
                LevelChunk chunk = level.m_7726_().m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_()));
                if (chunk == null) {
                    continue;
                }
                BlockState actual = chunk.m_8055_(pos);
                // A cell no longer holding the barrier block is queued for repair when the shield
                // has dharma geometry. It still blocks unless it is air.
                if (!actual.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                    if (state.dharmaBarrierGeometry != null) {
                        queueDharmaRepair(state, pos, true);
                    }
                    // A replaced barrier still blocks, as terrain, unless it is now air.
                    if (actual.m_60795_()) {
                        continue;
                    }
                }
                PhysicalBlockContact contact = physicalBarrierBlockContact(
                        projectile, sweep, pos, inflation);
                // A contact with a replaced cell is rebuilt with terrain-backed set, keeping the
                // same position, point and fraction.
                if (contact != null && !actual.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                    contact = new PhysicalBlockContact(contact.shellBlockPos(),
                            contact.hitPos(), contact.fraction(), true);
                }
                // The comparison is strictly less, so among equal fractions the first block
                // iterated wins.
                if (contact != null && (best == null || contact.fraction() < best.fraction())) {
                    best = contact;
                }
            }
        }
        // Dharma terrain contacts in this bucket always report as terrain-backed.
        var terrainBlocks = state.dharmaTerrainContactBlocksByBucket.get(packedBucket);
        if (terrainBlocks != null) {
            for (BlockPos pos : terrainBlocks) {
                LevelChunk chunk = level.m_7726_().m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_()));
                if (chunk == null) {
                    continue;
                }
                // A terrain cell that has become air is queued for repair and does not block.
                if (chunk.m_8055_(pos).m_60795_()) {
                    queueDharmaRepair(state, pos, true);
                    continue;
                }
                PhysicalBlockContact contact = physicalBarrierBlockContact(
                        projectile, sweep, pos, inflation);
                if (contact != null) {
                    contact = new PhysicalBlockContact(contact.shellBlockPos(), contact.hitPos(),
                            contact.fraction(), true);
                }
                if (contact != null && (best == null || contact.fraction() < best.fraction())) {
                    best = contact;
                }
            }
        }
        return best;
    }

    /**
     * Consumes a hit with no attack source and no owner hint; see the full overload.
     */
    public static boolean consumePersonalBarrierHit(
            ServerLevel level, PersonalBarrierHit hit, float damageEquivalent) {
        return consumePersonalBarrierHit(level, hit, damageEquivalent, null);
    }

    /**
     * Consumes a hit with an attack source and no projectile owner hint.
     */
    public static boolean consumePersonalBarrierHit(
            ServerLevel level, PersonalBarrierHit hit, float damageEquivalent, Entity attackSource) {
        return consumePersonalBarrierHit(level, hit, damageEquivalent, attackSource, null);
    }

    /**
     * Spends the shield named by hit against damageEquivalent. Returns false when an argument is
     * null, the damage is not finite or not positive, the hit position is not finite, or no shield
     * exists for the owner in this level's dimension.
     */
    public static boolean consumePersonalBarrierHit(
            ServerLevel level, PersonalBarrierHit hit, float damageEquivalent,
            Entity attackSource, LivingEntity projectileOwnerHint) {
        if (level == null || hit == null || !Float.isFinite(damageEquivalent)
                || damageEquivalent <= 0 || !finite(hit.hitPos())) {
            return false;
        }
        var key = new ShieldKey(level.m_46472_(), hit.shieldOwnerId());
        var state = SHIELDS.get(key);
        // The damage passed on is never below 1, so 0.25 is charged as 1.0.
        return state != null
                && consumePersonalBarrierHit(
                level,
                new ShieldLookup(key, state),
                null,
                hit.shellBlockPos(),
                hit.hitPos(),
                Math.max(1.0f, damageEquivalent),
                true,
                attackSource,
                projectileOwnerHint);
    }

    /**
     * Maps a packed bucket coordinate to its 4×4×4 block cube. Shifting left by 2 multiplies by 4
     * and works for negatives: bucket (1,-1,2) spans x 4..8, y -4..0, z 8..12.
     */
    private static AABB physicalBarrierBucketBounds(long packedBucket) {
        BlockPos bucket = BlockPos.m_122022_(packedBucket);
        int minX = bucket.m_123341_() << 2;
        int minY = bucket.m_123342_() << 2;
        int minZ = bucket.m_123343_() << 2;
        int size = 4;
        return new AABB(minX, minY, minZ, minX + size, minY + size, minZ + size);
    }

    /** Contact fraction of the sweep with one volume, or NaN when there is none. */
    private static double physicalVolumeContactFraction(Entity projectile,
                                                        ProjectileCountermeasureRules.PredictedSweep sweep,
                                                        AABB volume,
                                                        double inflation) {
        // An adapted contact from the projectile rules takes precedence over the generic
        // inflated-box test below.
        ProjectileCountermeasureRules.AdaptedVolumeContact adapted =
                ProjectileCountermeasureRules.firstExternalVolumeContact(projectile, sweep,
                        Collections.singletonList(volume));
        if (adapted.adapted()) {
            return adapted.fraction();
        }
        // Otherwise intersect the swept center with the inflated volume.
        AABB expanded = volume.m_82400_(Math.max(0.0D, inflation));
        // A sweep that starts inside the inflated box touches at fraction 0. Otherwise the entry
        // point of the clipped segment is used, and a miss gives NaN.
        Vec3 bounded = expanded.m_82390_(sweep.start()) ? sweep.start()
                : expanded.m_82371_(sweep.start(), sweep.end()).orElse(null);
        // With the sweep from (0,0,0) to (10,0,0) entering at x 3, the fraction is 0.3.
        return bounded == null ? Double.NaN : segmentFraction(sweep.start(), sweep.end(), bounded);
    }

    private static PhysicalBlockContact physicalBarrierBlockContact(Entity projectile,
                                                                    ProjectileCountermeasureRules.PredictedSweep sweep,
                                                                    BlockPos pos,
                                                                    double inflation) {
        // Unit cube of the block; inflation is applied inside the fraction test, not here.
        AABB block = new AABB(pos);
        double fraction = physicalVolumeContactFraction(projectile, sweep, block, inflation);
        if (!Double.isFinite(fraction)) return null;
        // Keep the sweep fraction, but clamp the reported hit position onto the block itself.
        Vec3 carrierContact = sweep.start().m_165921_(sweep.end(), fraction);
        Vec3 actualSurface = new Vec3(
                Math.max(block.f_82288_, Math.min(block.f_82291_, carrierContact.f_82479_)),
                Math.max(block.f_82289_, Math.min(block.f_82292_, carrierContact.f_82480_)),
                Math.max(block.f_82290_, Math.min(block.f_82293_, carrierContact.f_82481_)));
        return new PhysicalBlockContact(pos.m_7949_(), actualSurface, fraction, false);
    }

    /** Projection parameter of a point along the segment, clamped to [0, 1]. */
    private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
        // Projects the point onto the sweep direction and divides by the squared length.
        Vec3 delta = end.m_82546_(start);
        double lengthSqr = delta.m_82556_();
        // A zero-length sweep reports fraction 0 rather than dividing by zero.
        if (lengthSqr <= 1.0e-12D) return 0.0D;
        // The clamp keeps points beyond either end inside [0, 1].
        return Math.max(0.0D, Math.min(1.0D,
                point.m_82546_(start).m_82526_(delta) / lengthSqr));
    }

    /** Whether solid terrain comes before the personal barrier contact; true when there is no contact. */
    private static boolean hardTerrainPrecedesPersonalContact(
            ServerLevel level, Entity projectile, Vec3 start, Vec3 end,
            PersonalBarrierHit personal, HitResult knownTerminalHit) {
        // No personal contact counts as terrain coming first.
        if (personal == null) return true;
        // The personal contact's fraction and shell block are passed so the terrain test can
        // compare against that exact contact.
        return hardTerrainPrecedesContact(level, projectile, start, end,
                personal.fraction(), personal.shellBlockPos(), true, knownTerminalHit);
    }

}
