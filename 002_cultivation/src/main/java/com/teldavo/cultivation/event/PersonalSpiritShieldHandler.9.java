/*
 * Keeps a concurrent map of personal spirit shields, keyed by dimension and entity UUID, and
 * answers where a projectile's sweep first meets another entity's shield. Lookup runs in two
 * passes. Each shield's active 4×4×4 buckets are ranked by a lower-bound contact fraction, and
 * then the blocks in each bucket are probed in that order until no later bucket can beat the best
 * contact. The winning contact becomes a PersonalBarrierHit, which can be consumed as damage or
 * compared against the first solid terrain on the same segment. Static GameTest hooks read this
 * shield state or run the bucket and repair-budget rules on isolated states.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.registry.ModBlocks;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Every entry is keyed by dimension plus entity UUID, so the same UUID in two dimensions
     * yields two independent shields; queries scan all entries and filter by dimension.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();

        /**
         * Result of a personal-shield query. fraction is the position along the projectile's
         * sweep, shellBlockPos is the cell that was struck, and terrainBacked is set when the
         * struck cell no longer holds the shield barrier block.
         */
        public record PersonalBarrierHit(
                java.util.UUID shieldOwnerId,
                net.minecraft.core.BlockPos shellBlockPos,
                Vec3 hitPos,
                double fraction,
                boolean terrainBacked
        ) {

        /**
         * Shorthand for a hit with no known cell; terrainBacked is always false here.
         */
        public PersonalBarrierHit(java.util.UUID shieldOwnerId, Vec3 hitPos, double fraction) {
            this(shieldOwnerId, null, hitPos, fraction, false);
        }
    }

    /** GameTest result of admitting blocks in distinct physical barrier buckets. */
    public record PhysicalBarrierBucketAdmissionProbe(
            int attemptedBuckets,
            int acceptedBuckets,
            int activeBuckets,
            int maxObservedBuckets,
            int firstRejectedAttempt
    ) {}

    /** GameTest result: repair probes reserved twice on one tick and once on the next. */
    public record DharmaRepairBudgetProbe(
            int firstSameTick,
            int secondSameTick,
            int nextTick
    ) {
    }

    /** GameTest result of one projectile sweep against a single barrier block. */
    public record PhysicalBarrierContactProbe(
            BlockPos shellBlockPos,
            Vec3 hitPos,
            double fraction
    ) {
    }

        /**
         * Map key; records give value equality, so a key rebuilt from a hit's owner UUID finds the
         * same entry.
         */
        private record ShieldKey(ResourceKey<Level> dimension, java.util.UUID entityId) {
    }

    /**
     * Carries the winning shield's key and state together so consumption can use both without a
     * second map lookup.
     */
    private record ShieldLookup(ShieldKey key, ShieldState state) {
    }

    /** One lower-bound-ordered physical bucket waiting for lazy containing-cell probes. */
    private record BarrierBucketCandidate(long bucketKey, double lowerFraction) {}

    /**
     * Per-block contact; firstBarrierBucketContact may rebuild it with terrainBacked set to true.
     */
    private record PhysicalBlockContact(
            BlockPos shellBlockPos,
            Vec3 hitPos,
            double fraction,
            boolean terrainBacked
    ) {
    }

    /**
     * Returns the earliest contact across all shields in the level's dimension, or null when
     * nothing is hit or any required argument is null.
     */
    public static PersonalBarrierHit findPersonalBarrier(ServerLevel level, Entity projectile, Vec3 oldPos, Vec3 newPos, LivingEntity owner, double reachRadius) {
        if (level == null || projectile == null || oldPos == null || newPos == null) {
            return null;
        }
        // When no owner is passed, both the owner UUID and the combat owner are resolved from the
        // projectile itself.
        java.util.UUID ownerId = owner != null ? owner.m_20148_() : ownerUuidOf(level, projectile);
        LivingEntity combatOwner = owner != null ? owner : combatOwnerOf(level, projectile);
        // A negative reach is treated as zero inflation.
        double inflation = Math.max(0.0D, reachRadius);
        ResourceKey<Level> dimension = level.m_46472_();
        // Built once per query and reused as the coarse overlap filter for every shield's buckets.
        net.minecraft.world.phys.AABB queryBounds =
                ProjectileCountermeasureRules.physicalBarrierQueryBounds(
                        projectile, oldPos, newPos, inflation
                );
        ProjectileCountermeasureRules.PredictedSweep sweep =
                new ProjectileCountermeasureRules.PredictedSweep(oldPos, newPos);
        ShieldLookup bestLookup = null;
        BlockPos bestBlockPos = null;
        Vec3 bestHit = null;
        double bestFraction = Double.POSITIVE_INFINITY;
        boolean bestTerrainBacked = false;
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (!key.dimension().equals(dimension)) {
                continue;
            }
            ShieldState state = entry.getValue();
            // Reset before any skip below, so a shield skipped for ownership or contest rules
            // reports zero probes for this query.
            state.lastPhysicalBarrierQueryProbeCount = 0;
            // A projectile never stops at its own owner's shield.
            if (ownerId != null && key.entityId().equals(ownerId)) {
                continue;
            }
            Entity shieldOwner = level.m_8791_(key.entityId());
            LivingEntity resolvedOwner = resolvedShieldOwner(shieldOwner, state);
            // Shields are also skipped when source and shield resolve to the same ruling actor by
            // UUID. Since && binds tighter than ||, that UUID test is one clause, and
            // refreshDharmaBarrierForQuery runs only for shields that pass the first two clauses.
            LivingEntity sourceActor = SummonOwnerRules.rulingActor(combatOwner, level);
            LivingEntity shieldActor = SummonOwnerRules.rulingActor(resolvedOwner, level);
            if (sourceActor != null && shieldActor != null && sourceActor.m_20148_().equals(shieldActor.m_20148_())
                    || !sourceMayContestPersonalShield(level, projectile, resolvedOwner)
                    || !refreshDharmaBarrierForQuery(level, key, shieldOwner, state)) {
                continue;
            }
            List<BarrierBucketCandidate> buckets = new ArrayList<>();
            // Coarse pass: each active bucket that overlaps the query bounds gets the sweep
            // fraction at which the projectile first reaches its cube. A non-finite fraction (NaN
            // on a miss) drops the bucket.
            for (long bucketKey : state.activeBarrierQueryBuckets) {
                net.minecraft.world.phys.AABB bucketBounds =
                        physicalBarrierBucketBounds(bucketKey);
                if (!bucketBounds.m_82381_(queryBounds)) {
                    continue;
                }
                double lowerFraction = physicalVolumeContactFraction(
                        projectile, sweep, bucketBounds, inflation
                );
                if (!Double.isFinite(lowerFraction)) {
                    continue;
                }
                buckets.add(new BarrierBucketCandidate(bucketKey, lowerFraction));
            }
            // Ascending lower bound, with ties broken by bucket key, gives a probe order that does
            // not depend on set iteration.
            buckets.sort(Comparator.comparingDouble(BarrierBucketCandidate::lowerFraction)
                    .thenComparingLong(BarrierBucketCandidate::bucketKey));
            double ownerBestFraction = Double.POSITIVE_INFINITY;
            BlockPos ownerBestBlockPos = null;
            Vec3 ownerBestHit = null;
            boolean ownerBestTerrainBacked = false;
            int bucketProbes = 0;
            for (BarrierBucketCandidate bucket : buckets) {
                // No block in a bucket can be hit earlier than the bucket's lower bound. Because
                // buckets are sorted, once a bound passes the best contact so far, every later
                // bucket can be pruned. Example: best 0.30, next bound 0.45, so the loop stops.
                double relevantUpperFraction =
                        Math.min(ownerBestFraction, bestFraction);
                if (bucket.lowerFraction() > relevantUpperFraction + 1.0E-12D) {
                    break;
                }
                bucketProbes++;
                PhysicalBlockContact contact = firstBarrierBucketContact(
                        level, projectile, sweep, state, bucket.bucketKey(), inflation
                );
                // The first contact is always taken; after that, a contact replaces it only if it
                // is earlier by more than 1e-12.
                if (contact == null
                        || (ownerBestHit != null
                        && !(contact.fraction() < ownerBestFraction - 1.0E-12D))) {
                    continue;
                }
                ownerBestFraction = contact.fraction();
                ownerBestBlockPos = contact.shellBlockPos();
                ownerBestHit = contact.hitPos();
                ownerBestTerrainBacked = contact.terrainBacked();
                // A contact at the sweep start cannot be beaten, so the remaining buckets are not
                // probed.
                if (ownerBestFraction <= 1.0E-12D) {
                    break;
                }
            }
            // Stored for lastPhysicalBarrierQueryProbeCountForTest.
            state.lastPhysicalBarrierQueryProbeCount = bucketProbes;
            // Across shields, a strictly earlier contact wins. Within 1e-12 the smaller owner UUID
            // wins, so the result does not depend on map iteration order; for example, two shields
            // both at 0.5 resolve to the lower UUID.
            if (ownerBestHit != null && (ownerBestFraction < bestFraction - 1.0E-12D
                    || Math.abs(ownerBestFraction - bestFraction) <= 1.0E-12D
                    && (bestLookup == null || key.entityId().compareTo(bestLookup.key().entityId()) < 0))) {
                bestFraction = ownerBestFraction;
                bestLookup = new ShieldLookup(key, state);
                bestBlockPos = ownerBestBlockPos;
                bestHit = ownerBestHit;
                bestTerrainBacked = ownerBestTerrainBacked;
            }
        }
        if (bestLookup == null || bestHit == null) {
            return null;
        }
        return new PersonalBarrierHit(bestLookup.key().entityId(), bestBlockPos, bestHit, bestFraction, bestTerrainBacked);
    }

    /**
     * Scans one bucket's placed barrier cells and then its terrain-contact cells, and returns the
     * contact with the smallest fraction. Only a strictly smaller fraction replaces the current
     * one, so on equal fractions a placed cell scanned first is kept.
     */
    private static PhysicalBlockContact firstBarrierBucketContact(
            ServerLevel level,
            Entity projectile,
            ProjectileCountermeasureRules.PredictedSweep sweep,
            ShieldState state,
            long bucketKey,
            double inflation
    ) {
        PhysicalBlockContact best = null;
        Set<BlockPos> physical = state.placedBarrierBlocksByBucket.get(bucketKey);
        if (physical != null) {
            for (BlockPos pos : physical) {
                // Cells whose chunk lookup returns null are skipped rather than loaded.
                net.minecraft.world.level.chunk.LevelChunk chunk = level.m_7726_().m_7131_(
                        net.minecraft.core.SectionPos.m_123171_(pos.m_123341_()),
                        net.minecraft.core.SectionPos.m_123171_(pos.m_123343_())
                );
                if (chunk == null) {
                    continue;
                }
                BlockState current = chunk.m_8055_(pos);
                // A placed cell that no longer holds the barrier block is queued for repair when
                // dharma geometry exists. An empty (air) cell is then skipped, while any other
                // block in it is still tested and marked terrain-backed.
                if (!current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                    if (state.dharmaBarrierGeometry != null) {
                        queueDharmaRepair(state, pos, true);
                    }
                    if (current.m_60795_()) {
                        continue;
                    }
                }
                PhysicalBlockContact contact = physicalBarrierBlockContact(projectile, sweep, pos, inflation);
                if (contact != null
                        && !current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                    contact = new PhysicalBlockContact(
                            contact.shellBlockPos(),
                            contact.hitPos(),
                            contact.fraction(),
                            true
                    );
                }
                if (contact != null && (best == null || contact.fraction() < best.fraction())) {
                    best = contact;
                }
            }
        }
        // Terrain-contact cells are never barrier blocks, so every contact from them is
        // terrain-backed; a cell that has become air is queued for repair instead of tested.
        Set<BlockPos> terrain = state.dharmaTerrainContactBlocksByBucket.get(bucketKey);
        if (terrain != null) {
            for (BlockPos pos : terrain) {
                net.minecraft.world.level.chunk.LevelChunk chunk = level.m_7726_().m_7131_(
                        net.minecraft.core.SectionPos.m_123171_(pos.m_123341_()),
                        net.minecraft.core.SectionPos.m_123171_(pos.m_123343_())
                );
                if (chunk == null) {
                    continue;
                }
                BlockState current = chunk.m_8055_(pos);
                if (current.m_60795_()) {
                    queueDharmaRepair(state, pos, true);
                    continue;
                }
                PhysicalBlockContact contact = physicalBarrierBlockContact(projectile, sweep, pos, inflation);
                if (contact != null) {
                    contact = new PhysicalBlockContact(
                            contact.shellBlockPos(),
                            contact.hitPos(),
                            contact.fraction(),
                            true
                    );
                }
                if (contact != null && (best == null || contact.fraction() < best.fraction())) {
                    best = contact;
                }
            }
        }
        return best;
    }

    /**
     * Convenience overload with no attack source and no fallback attacker.
     */
    public static boolean consumePersonalBarrierHit(ServerLevel level, PersonalBarrierHit hit, float damageEquivalent) {
        return consumePersonalBarrierHit(level, hit, damageEquivalent, null);
    }

    /**
     * Overload with no fallback attacker.
     */
    public static boolean consumePersonalBarrierHit(
            ServerLevel level, PersonalBarrierHit hit, float damageEquivalent, Entity attackSource) {
        return consumePersonalBarrierHit(level, hit, damageEquivalent, attackSource, null);
    }

    /**
     * Rejects non-finite or non-positive damage and non-finite hit positions. It then resolves the
     * shield by the hit's owner in this level's dimension, so a shield removed since the query
     * yields false.
     */
    public static boolean consumePersonalBarrierHit(
            ServerLevel level,
            PersonalBarrierHit hit,
            float damageEquivalent,
            Entity attackSource,
            LivingEntity fallbackAttacker
    ) {
        if (level == null || hit == null || !Float.isFinite(damageEquivalent) || damageEquivalent <= 0.0F) {
            return false;
        }
        if (!finite(hit.hitPos())) {
            return false;
        }
        ShieldKey key = new ShieldKey(level.m_46472_(), hit.shieldOwnerId());
        ShieldState state = SHIELDS.get(key);
        if (state == null) {
            return false;
        }
        // Damage is floored to 1, so a 0.25 hit still costs 1.0.
        return consumePersonalBarrierHit(level, new ShieldLookup(key, state), null, hit.shellBlockPos(),
                hit.hitPos(), Math.max(1.0F, damageEquivalent), true, attackSource, fallbackAttacker);
    }

    /**
     * The packed long decodes to bucket coordinates, and shifting left by 2 multiplies each by 4.
     * Example: bucket (1, -1, 2) gives a cube from (4, -4, 8) to (8, 0, 12).
     */
    private static net.minecraft.world.phys.AABB physicalBarrierBucketBounds(long packedBucket) {
        BlockPos bucket = BlockPos.m_122022_(packedBucket);
        int minX = bucket.m_123341_() << 2;
        int minY = bucket.m_123342_() << 2;
        int minZ = bucket.m_123343_() << 2;
        int size = 4;
        return new net.minecraft.world.phys.AABB(
                minX, minY, minZ, minX + size, minY + size, minZ + size
        );
    }

    /**
     * Returns the sweep fraction of first contact with a volume, or NaN on a miss; callers treat
     * any non-finite value as no contact.
     */
    private static double physicalVolumeContactFraction(
            Entity projectile,
            ProjectileCountermeasureRules.PredictedSweep sweep,
            net.minecraft.world.phys.AABB volume,
            double inflation
    ) {
        // Adapted projectiles replay the exact canonical body.  Generic entities
        // retain the conservative carrier-face-to-inflated-AABB rule.
        ProjectileCountermeasureRules.AdaptedVolumeContact adapted =
                ProjectileCountermeasureRules.firstExternalVolumeContact(
                        projectile, sweep, java.util.Collections.singletonList(volume)
                );
        if (adapted.adapted()) {
            return adapted.fraction();
        }
        // Fallback path: the box is inflated by the non-negative reach. A start point already
        // inside it counts as contact at fraction 0; otherwise the segment is clipped against the
        // box.
        net.minecraft.world.phys.AABB expanded = volume.m_82400_(Math.max(0.0D, inflation));
        Vec3 hit = expanded.m_82390_(sweep.start())
                ? sweep.start()
                : expanded.m_82371_(sweep.start(), sweep.end()).orElse(null);
        return hit == null
                ? Double.NaN
                : segmentFraction(sweep.start(), sweep.end(), hit);
    }

    /**
     * Turns a fraction into a contact on one block cell; null when the sweep never reaches it.
     */
    private static PhysicalBlockContact physicalBarrierBlockContact(
            Entity projectile,
            ProjectileCountermeasureRules.PredictedSweep sweep,
            BlockPos pos,
            double inflation
    ) {
        net.minecraft.world.phys.AABB block = new net.minecraft.world.phys.AABB(pos);
        double fraction = physicalVolumeContactFraction(projectile, sweep, block, inflation);
        if (!Double.isFinite(fraction)) {
            return null;
        }
        // The contact point is interpolated along the sweep at the computed fraction.
        Vec3 carrierContact = sweep.start().m_165921_(sweep.end(), fraction);
        // The contact may lie on the inflated volume; clamp it onto the block's actual surface.
        Vec3 actualSurface = new Vec3(
                Math.max(block.f_82288_, Math.min(block.f_82291_, carrierContact.f_82479_)),
                Math.max(block.f_82289_, Math.min(block.f_82292_, carrierContact.f_82480_)),
                Math.max(block.f_82290_, Math.min(block.f_82293_, carrierContact.f_82481_))
        );
        // The position is stored as an immutable copy, and terrainBacked starts false for callers
        // to override.
        return new PhysicalBlockContact(pos.m_7949_(), actualSurface, fraction, false);
    }

    /**
     * Projects point onto the movement vector and clamps the result to [0, 1]. Example: start
     * (0,0,0), end (4,0,0), point (1,5,0) gives dot 4 over length² 16, so 0.25. A near-zero-length
     * sweep returns 0.
     */
    private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 movement = end.m_82546_(start);
        double lengthSqr = movement.m_82556_();
        if (lengthSqr <= 1.0E-12D) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D,
                point.m_82546_(start).m_82526_(movement) / lengthSqr));
    }

    /** Colliders are the only physical solidity authority. A visual-only block is never a buffer. */
    private static boolean hardTerrainPrecedesPersonalContact(
            ServerLevel level,
            Entity projectile,
            Vec3 start,
            Vec3 end,
            PersonalBarrierHit personal,
            HitResult knownTerminalHit
    ) {
        // With no personal contact to compare, terrain is reported as preceding.
        if (personal == null) {
            return true;
        }
        return hardTerrainPrecedesContact(
                level, projectile, start, end, personal.fraction(), personal.shellBlockPos(), true, knownTerminalHit);
    }

    /**
     * Public entry; unlike the private helper, a null barrier or any null argument yields false
     * here.
     */
    public static boolean hardTerrainPrecedesProjectileBarrier(
            ServerLevel level,
            Entity projectile,
            Vec3 start,
            Vec3 end,
            SectProtectionDomeHandler.BarrierHit barrier
    ) {
        if (level == null || projectile == null || start == null || end == null || barrier == null) {
            return false;
        }
        return hardTerrainPrecedesBarrierContact(level, projectile, start, end, barrier, null);
    }

    public static boolean terminalContactPrecedesProjectileBarrier(
            ServerLevel level,
            Entity projectile,
            Vec3 start,
            Vec3 end,
            SectProtectionDomeHandler.BarrierHit barrier,
            HitResult terminalHit
    ) {
        if (level == null || projectile == null || start == null || end == null || barrier == null) {
            return false;
        }
        // The terminal-hit check runs first, so terrain clipping happens only when it does not
        // already decide the result.
        return entityTerminalPrecedesBarrier(start, end, barrier, terminalHit)
                || hardTerrainPrecedesBarrierContact(level, projectile, start, end, barrier, terminalHit);
    }

    private static boolean hardTerrainPrecedesBarrierContact(
            ServerLevel level,
            Entity projectile,
            Vec3 start,
            Vec3 end,
            SectProtectionDomeHandler.BarrierHit barrier,
            HitResult knownTerminalHit
    ) {
        if (barrier == null) {
            return true;
        }
        // The personal cell and personal flag are passed only when the sect barrier hit wraps a
        // personal shield hit.
        PersonalBarrierHit personal = barrier.personalShieldHit();
        return hardTerrainPrecedesContact(
                level,
                projectile,
                start,
                end,
                barrier.fraction(),
                personal == null ? null : personal.shellBlockPos(),
                personal != null,
                knownTerminalHit
        );
    }

    /** Whether a solid block is hit before the barrier; a known earlier terminal block hit replaces the clip. */
    private static boolean hardTerrainPrecedesContact(
            ServerLevel level,
            Entity projectile,
            Vec3 start,
            Vec3 end,
            double barrierFraction,
            BlockPos authoritativePersonalCell,
            boolean personalShield,
            HitResult knownTerminalHit
    ) {
        // Clips against collision shapes only and ignores fluids, with the projectile as the clip
        // entity.
        HitResult solid = level.m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                projectile
        ));
        // A known terminal block hit replaces the clip result when the clip found no block, or
        // when the terminal hit lies strictly earlier on the segment.
        if (knownTerminalHit instanceof BlockHitResult terminalBlock
                && (solid.m_6662_() != HitResult.Type.BLOCK
                || segmentFraction(start, end, knownTerminalHit.m_82450_())
                < segmentFraction(start, end, solid.m_82450_()))) {
            solid = terminalBlock;
        }
        if (solid.m_6662_() != HitResult.Type.BLOCK) {
            return false;
        }
        BlockHitResult blockHit = (BlockHitResult) solid;
        BlockState state = level.m_8055_(blockHit.m_82425_());
        // For non-personal barriers, hitting the sect barrier block itself never counts as
        // terrain.
        if (!personalShield && state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
            return false;
        }
        double solidFraction = segmentFraction(start, end, solid.m_82450_());
        // Uses a 1e-7 tolerance. Example: with the barrier at 0.5, solid at 0.4 gives true, solid
        // at 0.6 gives false, and solid at 0.50000005 falls through to the tie rules.
        if (solidFraction < barrierFraction - 1.0E-7D) {
            return true;
        }
        if (solidFraction > barrierFraction + 1.0E-7D) {
            return false;
        }
        // On a tie with a personal shield, the very cell the shield was hit in is not terrain. Any
        // other block counts as terrain unless isPhysicalPersonalShieldBarrier accepts its state.
        if (personalShield) {
            if (authoritativePersonalCell != null
                    && authoritativePersonalCell.equals(blockHit.m_82425_())) {
                return false;
            }
            return !isPhysicalPersonalShieldBarrier(state);
        }
        // On a tie, terrain precedes unless the hit block is the sect barrier itself.
        return !state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get());
    }

    /**
     * Client-side levels always give an empty set; otherwise the result is a copy of the placed
     * set in its iteration order, so callers cannot change shield state through it.
     */
    public static Set<BlockPos> activeBarrierBlocksForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) {
            return Set.of();
        }
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? Set.of() : new LinkedHashSet<>(state.placedBarrierBlocks);
    }

    /**
     * Computes the barrier layout from the entity directly instead of reading stored shield state.
     */
    public static Set<BlockPos> ordinaryBarrierBlocksForTest(LivingEntity entity) {
        if (entity == null) {
            return Set.of();
        }
        return Set.copyOf(computePersonalBarrierBlocks(entity));
    }

    /** Buckets probed by the last barrier query against this entity's shield, or 0 without a shield. */
    public static int lastPhysicalBarrierQueryProbeCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.lastPhysicalBarrierQueryProbeCount;
    }

    /** Component seam; no entity or barrier state is mutated by exact-shape replay. */
    public static PhysicalBarrierContactProbe physicalBarrierContactForGameTest(
            Entity projectile,
            Vec3 start,
            Vec3 end,
            BlockPos shellBlockPos
    ) {
        if (projectile == null || start == null || end == null || shellBlockPos == null) {
            return null;
        }
        PhysicalBlockContact contact = physicalBarrierBlockContact(
                projectile,
                new ProjectileCountermeasureRules.PredictedSweep(start, end),
                shellBlockPos,
                0.0D
        );
        return contact == null ? null : new PhysicalBarrierContactProbe(
                contact.shellBlockPos(), contact.hitPos(), contact.fraction()
        );
    }

    public static int physicalBarrierBucketCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        // Count of buckets currently indexed for queries, or 0 without a shield.
        return state == null ? 0 : state.activeBarrierQueryBuckets.size();
    }

    /** Largest bucket count observed for this entity's shield, or 0 without a shield. */
    public static int maxObservedPhysicalBarrierBucketCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.maxObservedPhysicalBarrierBucketCount;
    }

    /** Checks the destination-bucket budget against the given number of distinct buckets. */
    public static boolean dharmaDestinationBucketBudgetAcceptsForGameTest(int distinctBucketCount) {
        // A negative count is rejected outright; otherwise that many positions, each in its own
        // bucket, are tested against the destination budget.
        if (distinctBucketCount < 0) {
            return false;
        }
        return dharmaDestinationFitsBucketBudget(
                distinctPhysicalBarrierBucketPositionsForGameTest(distinctBucketCount)
        );
    }

    /** Alternately adds placed and terrain-contact blocks in distinct buckets to an isolated state. */
    public static PhysicalBarrierBucketAdmissionProbe probeActiveBucketHardCapForGameTest(
            int distinctBucketAttempts
    ) {
        // Negative attempts are clamped to zero. Even indices try placed blocks and odd indices
        // try terrain-contact blocks, and firstRejectedAttempt is 1-based, staying -1 if nothing
        // is rejected. Example: with rejection starting at index 4, the value is 5.
        int attempts = Math.max(0, distinctBucketAttempts);
        ShieldState isolated = new ShieldState();
        int accepted = 0;
        int firstRejectedAttempt = -1;
        for (int index = 0; index < attempts; index++) {
            BlockPos pos = distinctPhysicalBarrierBucketPositionForGameTest(index);
            boolean admitted = (index & 1) == 0
                    ? addPlacedBarrierBlock(isolated, pos)
                    : addDharmaTerrainContactBlock(isolated, pos);
            if (admitted) {
                accepted++;
            } else if (firstRejectedAttempt < 0) {
                firstRejectedAttempt = index + 1;
            }
        }
        return new PhysicalBarrierBucketAdmissionProbe(
                attempts,
                accepted,
                isolated.activeBarrierQueryBuckets.size(),
                isolated.maxObservedPhysicalBarrierBucketCount,
                firstRejectedAttempt
        );
    }

    /** Reserves repair probes twice on one tick and once on the next, on an isolated state. */
    public static DharmaRepairBudgetProbe probeDharmaRepairBudgetForGameTest() {
        ShieldState isolated = new ShieldState();
        // The first two calls share tick 17 with requests of 37 and 32, so the second result shows
        // what is left of that tick's budget; tick 18 shows the budget after a new tick.
        int first = reserveDharmaRepairProbes(isolated, 17L, 37);
        int second = reserveDharmaRepairProbes(isolated, 17L, 32);
        int next = reserveDharmaRepairProbes(isolated, 18L, 32);
        return new DharmaRepairBudgetProbe(first, second, next);
    }

    /** Moves the repair budget tick to the previous game tick and clears the last repair probe count. */
    public static boolean makeNextDharmaRepairTickDueForGameTest(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldState state = SHIELDS.get(key(entity));
        if (state == null) {
            return false;
        }
        // Setting the budget tick one behind the current game time makes the next reservation see
        // a new tick.
        state.dharmaRepairBudgetTick = level.m_46467_() - 1L;
        state.lastDharmaRepairProbeCount = 0;
        return true;
    }

    private static Set<BlockPos> distinctPhysicalBarrierBucketPositionsForGameTest(int count) {
        // Insertion order is kept, and every index yields a distinct position, so the set size
        // equals count.
        Set<BlockPos> positions = new LinkedHashSet<>(count);
        for (int index = 0; index < count; index++) {
            positions.add(distinctPhysicalBarrierBucketPositionForGameTest(index));
        }
        return positions;
    }

    private static BlockPos distinctPhysicalBarrierBucketPositionForGameTest(int index) {
        // X is four times the index, which is the minimum corner of the bucket cube
        // physicalBarrierBucketBounds gives for index along X; for example, index 3 gives (12, 0,
        // 0).
        return new BlockPos(index << 2, 0, 0);
    }

    /**
     * Test-only: holds the owner lease, rolls back the current staging and claims the given
     * destination cells, staging those that are not committed. Returns whether every claim succeeded.
     */
    public static boolean replaceDeferredDharmaStagingForGameTest(
            LivingEntity owner,
            Set<BlockPos> destinationClaims
    ) {
        // Only server-side owners that already have a shield state are accepted.
        if (owner == null || destinationClaims == null || !(owner.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldKey ownerKey = key(owner);
        ShieldState state = SHIELDS.get(ownerKey);
        if (state == null) {
            return false;
        }
        // The owner lease and reference are set before rollback and claims run.
        state.gameTestOwnerLease = true;
        state.gameTestOwnerReference = owner;
        // Seeding committed blocks from placed ones when empty keeps already placed cells from
        // being staged again.
        if (state.dharmaCommittedBarrierBlocks.isEmpty()) {
            state.dharmaCommittedBarrierBlocks.addAll(state.placedBarrierBlocks);
        }
        rollbackDharmaStaging(level, ownerKey, state);
        boolean complete = true;
        // A failed claim marks the result incomplete but does not stop the loop, so later cells
        // are still claimed.
        for (BlockPos pos : destinationClaims) {
            if (!claimPersonalBarrierBlock(level, ownerKey, state, pos, true)) {
                complete = false;
                continue;
            }
            if (!state.dharmaCommittedBarrierBlocks.contains(pos)) {
                // Only uncommitted cells are staged, each as an immutable copy.
                state.dharmaStagingBarrierBlocks.add(pos.m_7949_());
            }
        }
        return complete;
    }

    public static Set<BlockPos> dharmaCommittedBarrierBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        // Returns an immutable copy, or an empty set without a shield.
        return state == null ? Set.of() : Set.copyOf(state.dharmaCommittedBarrierBlocks);
    }
}
