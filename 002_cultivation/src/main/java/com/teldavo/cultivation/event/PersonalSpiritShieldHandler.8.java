/*
 * Keeps a static registry of personal barrier shields, keyed by dimension and entity UUID, and
 * decides whether attacks touch and use up those barriers. Single-block touches and projectile
 * hits find the shield at one block and pass the hit to consumption. Area, shell and swept-capsule
 * queries scan every shield in the attacker's dimension and keep at most one earliest contact per
 * shield. The settle methods then consume a hit for each eligible owner. Ownership is compared
 * through resolved combat owners and summon ruling actors, so an attacker's own side is skipped or
 * allowed through, and block scans read only chunks that are already loaded.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {

    /**
     * One entry per shielded entity per dimension. A ConcurrentHashMap lets the query loops below
     * iterate while entries are added or removed; that iteration is weakly consistent, so a change
     * made mid-scan may or may not be seen.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();

    /**
     * One shield contact: fraction orders contacts along the attack, and terrainBacked marks a
     * contact on a real world block rather than the hidden barrier block.
     */
    public record PersonalBarrierHit(
            UUID shieldOwnerId, BlockPos shellBlockPos, Vec3 hitPos, double fraction, boolean terrainBacked) {
        /**
         * For a contact with no specific shell block; it is recorded as not terrain-backed.
         */
        public PersonalBarrierHit(UUID shieldOwnerId, Vec3 hitPos, double fraction) {
            this(shieldOwnerId, null, hitPos, fraction, false);
        }
    }

    /**
     * The dimension is part of the key, so the same entity UUID in two dimensions maps to two
     * independent shields.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {}

    private record ShieldLookup(ShieldKey key, ShieldState state) {}

    /**
     * A query bucket paired with the lowest sweep fraction at which anything inside it could be
     * reached; used to order and prune the bucket scan.
     */
    private record BarrierBucketCandidate(long bucketKey, double lowerFraction) {}

    private record PhysicalBlockContact(
            BlockPos shellBlockPos, Vec3 hitPos, double fraction, boolean terrainBacked) {}

    private record AreaBlockContact(BlockPos pos, Vec3 hitPos, double distanceSqr, boolean terrainBacked) {}

    /**
     * True only when pos is a passable shield block listed in some shield's placed blocks in this
     * dimension, and the entity's authorization accepts that shield's owner. The first such shield
     * found decides the result through the claim check.
     */
    private static boolean entityOwnerMatchesShield(Level level, BlockPos pos, Entity entity) {
        if (level == null || entity == null || !isPassablePersonalShieldBlock(level, pos)) return false;
        Predicate<UUID> allows = shieldOwnerAuthorization(level, entity);
        if (allows == null) return false;
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (!key.dimension().equals(dimension)
                    || !entry.getValue().placedBarrierBlocks.contains(pos)
                    || !allows.test(key.entityId())) continue;
            // A matching shield still denies passage if the barrier block is claimed by another
            // shield.
            return !isPersonalBarrierClaimedByOther(
                    dimension, key, pos);
        }
        return false;
    }

    /**
     * Builds a test over shield-owner UUIDs. A null result means no owner can be authorized, and
     * callers treat that as a denial.
     */
    private static Predicate<UUID> shieldOwnerAuthorization(Level level, Entity entity) {
        // Dropped items use the passive-spell passthrough rule, with the level time read once so
        // every test of this predicate sees the same time.
        if (level instanceof ServerLevel serverLevel && entity instanceof ItemEntity item) {
            long now = serverLevel.m_46467_();
            return shieldOwnerId -> PassiveSpellHandler.shieldPassthroughAllows(
                    item, shieldOwnerId, now);
        }
        if (!(level instanceof ServerLevel serverLevel)) return null;
        LivingEntity combatOwner = combatOwnerOf(serverLevel, entity);
        if (combatOwner == null) return null;
        // The attacker is reduced to its ruling actor, so a summon and its master compare as the
        // same side.
        LivingEntity sourceActor = SummonOwnerRules.rulingActor(combatOwner, serverLevel);
        if (sourceActor == null) return null;
        UUID sourceActorId = sourceActor.m_20148_();
        // The shield state is read each time the predicate runs, not when it is built, so a shield
        // removed in between makes the test fail.
        return shieldOwnerId -> {
            ShieldState state = SHIELDS.get(
                    new ShieldKey(serverLevel.m_46472_(), shieldOwnerId));
            LivingEntity shieldOwner = state == null
                    ? null
                    : resolvedShieldOwner(
                            serverLevel.m_8791_(shieldOwnerId), state);
            LivingEntity shieldActor = SummonOwnerRules.rulingActor(
                    shieldOwner, serverLevel);
            return shieldActor != null
                    && sourceActorId.equals(shieldActor.m_20148_());
        };
    }

    private static LivingEntity combatOwnerOf(ServerLevel level, Entity entity) {
        return CombatAttackerResolver
                .resolve(level, entity);
    }

    /**
     * Same ruling-actor comparison as the authorization predicate, but for one known shield. Any
     * null input, or an actor that cannot be resolved on either side, gives false.
     */
    private static boolean sourceBelongsToShieldOwner(
            ServerLevel level, Entity source, ShieldKey shieldKey, ShieldState state) {
        if (level == null || source == null || shieldKey == null || state == null) return false;
        LivingEntity sourceOwner = combatOwnerOf(level, source);
        LivingEntity shieldOwner = resolvedShieldOwner(
                level.m_8791_(shieldKey.entityId()), state);
        LivingEntity sourceActor = SummonOwnerRules.rulingActor(sourceOwner, level);
        LivingEntity shieldActor = SummonOwnerRules.rulingActor(shieldOwner, level);
        return sourceActor != null && shieldActor != null
                && sourceActor.m_20148_().equals(shieldActor.m_20148_());
    }

    /**
     * Projectiles with a live owner are answered first, which also works off the server. A
     * projectile without an owner falls through to the per-type checks below.
     */
    private static UUID ownerUuidOf(Level level, Entity entity) {
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
            return projectile.m_19749_().m_20148_();
        }
        // Every other lookup needs a ServerLevel to resolve owner entities, so a client level
        // gives null here.
        if (!(level instanceof ServerLevel serverLevel)) return null;
        if (entity instanceof SkySplittingSwordAuraEntity sky) {
            LivingEntity owner = sky.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof SwordAuraEntity aura) {
            LivingEntity owner = aura.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
        // This type and the cone return their stored UUID directly, so they yield an id even when
        // the owner entity is not loaded. The other types yield null in that case.
        if (entity instanceof SwordProjectileEntity sword) return sword.getOwnerUuid();
        if (entity instanceof MeteorEntity meteor) {
            LivingEntity owner = meteor.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof IceSwordProjectileEntity ice) {
            LivingEntity owner = ice.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof HeavenPiercingConeEntity cone) return cone.getOwnerUuid();
        if (entity instanceof BuddhaFireLotusEntity lotus) {
            LivingEntity owner = lotus.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof PalmThunderOrbEntity orb) {
            LivingEntity owner = orb.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
        // Entities of any other type have no known owner. Callers then exclude by the attacker's
        // own UUID instead.
        return null;
    }

    /**
     * Returns true only when a shield at pos actually consumed the touch; a false result leaves
     * the attack unblocked.
     */
    public static boolean onPersonalBarrierTouched(
            Level level, BlockPos pos, Vec3 hitPos, float damageEquivalent, Entity source) {
        // Non-finite hit points and non-positive damage are rejected before any lookup, so NaN
        // damage can never reach consumption.
        if (!(level instanceof ServerLevel serverLevel)
                || !finite(hitPos)
                || !Float.isFinite(damageEquivalent)
                || damageEquivalent <= 0.0f) return false;
        ShieldLookup lookup = findPersonalShieldAt(serverLevel, pos, source);
        if (lookup == null) return false;
        // Damage is floored at 1, so a 0.3 touch still costs the barrier a full point. The false
        // flag marks a hit that is not from a projectile.
        return consumePersonalBarrierHit(serverLevel, lookup, null, pos, hitPos,
                Math.max(1.0f, damageEquivalent), false, source);
    }

    /**
     * Uses the projectile's estimated damage. If the estimate is zero or negative, the overload
     * below returns false.
     */
    public static boolean onPersonalBarrierProjectileHit(
            Level level, BlockPos pos, Vec3 hitPos, Projectile projectile) {
        return onPersonalBarrierProjectileHit(level, pos, hitPos, projectile,
                estimateProjectileDamage(projectile));
    }

    public static boolean onPersonalBarrierProjectileHit(
            Level level,
            BlockPos pos,
            Vec3 hitPos,
            Projectile projectile,
            float damageEquivalent) {
        if (!(level instanceof ServerLevel serverLevel) || !finite(hitPos)
                || !Float.isFinite(damageEquivalent) || damageEquivalent <= 0.0f) return false;
        ShieldLookup lookup = findPersonalShieldAt(serverLevel, pos, projectile);
        if (lookup == null) return false;
        // The shield lookup runs first, and only then the passthrough rule. A projectile that may
        // pass is reported as not blocked, and nothing is consumed.
        if (projectileMayPassPersonalShield(level, pos, projectile)) return false;
        boolean consumed = consumePersonalBarrierHit(serverLevel, lookup, null, pos, hitPos,
                Math.max(1.0f, damageEquivalent), true, projectile);
        if (consumed) {
            // Only a hit the barrier actually consumed neutralizes the projectile's fuse.
            neutralizeFuseDueFireworkBeforeBarrierDiscard(projectile);
        }
        return consumed;
    }

    /**
     * A solid sphere is a radial band whose inner radius is 0.
     */
    public static List<PersonalBarrierHit> findPersonalBarriersTouchedByArea(
            ServerLevel level,
            Vec3 center,
            double radius,
            Entity attacker) {
        return findPersonalBarriersTouchedByRadialBand(level, center, 0.0D, radius, attacker);
    }

    /**
     * Only blocks that reach between innerRadius and outerRadius from center count, as for an
     * expanding ring.
     */
    public static List<PersonalBarrierHit> findPersonalBarriersTouchedByShell(
            ServerLevel level,
            Vec3 center,
            double innerRadius,
            double outerRadius,
            Entity attacker) {
        return findPersonalBarriersTouchedByRadialBand(
                level, center, innerRadius, outerRadius, attacker);
    }

    /**
     * Finds, per shield, the earliest point along start→end, thickened by radius, that meets the
     * shield's barrier buckets. Results are sorted by fraction along the sweep, then by owner
     * UUID.
     */
    public static List<PersonalBarrierHit> findPersonalBarriersTouchedBySweptCapsule(
            ServerLevel level,
            Vec3 start,
            Vec3 end,
            double radius,
            Entity attacker) {
        if (level == null || start == null || end == null
                || !Double.isFinite(radius) || radius < 0.0D) return List.of();
        // The attacker's owner is excluded, or, when no owner can be found, the attacker itself,
        // so an attack never reports its own side's shield.
        UUID excludedOwnerId = attacker == null ? null : ownerUuidOf(level, attacker);
        if (excludedOwnerId == null && attacker != null) excludedOwnerId = attacker.m_20148_();
        double inflation = Math.max(0.0D, radius);
        // The 1e-12 margin lets a bucket lying exactly on the capsule's bounding box still pass
        // the intersection test.
        AABB queryBounds = new AABB(start, end).m_82400_(inflation + 1.0e-12D);
        ProjectileCountermeasureRules.PredictedSweep sweep =
                new ProjectileCountermeasureRules.PredictedSweep(start, end);
        List<PersonalBarrierHit> contacts = new ArrayList<>();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(level.m_46472_())
                    || (excludedOwnerId != null
                            && excludedOwnerId.equals(key.entityId()))) continue;
            Entity indexedOwner = level.m_8791_(key.entityId());
            // A shield that cannot be refreshed for this query is skipped entirely.
            if (!refreshDharmaBarrierForQuery(level, key, indexedOwner, state)) continue;
            LivingEntity resolvedOwner = resolvedShieldOwner(indexedOwner, state);
            if (!sourceMayContestPersonalShield(level, attacker, resolvedOwner)) continue;
            List<BarrierBucketCandidate> buckets = new ArrayList<>();
            for (long bucketKey : state.activeBarrierQueryBuckets) {
                AABB bucketBounds = physicalBarrierBucketBounds(bucketKey);
                if (!bucketBounds.m_82381_(queryBounds)) continue;
                double lowerFraction = physicalVolumeContactFraction(
                        attacker, sweep, bucketBounds, inflation);
                // A non-finite lower fraction means the sweep cannot reach the bucket, so the
                // bucket is dropped.
                if (Double.isFinite(lowerFraction)) {
                    buckets.add(new BarrierBucketCandidate(bucketKey, lowerFraction));
                }
            }
            // Sorting by lower bound lets the loop below stop early. The bucket key breaks ties,
            // so the scan order does not depend on set iteration order.
            buckets.sort(Comparator.comparingDouble(BarrierBucketCandidate::lowerFraction)
                    .thenComparingLong(BarrierBucketCandidate::bucketKey));
            PhysicalBlockContact best = null;
            for (BarrierBucketCandidate bucket : buckets) {
                // Buckets are in ascending lower-bound order, so once one starts after the best
                // contact found so far, none of the rest can beat it. For example, with a best
                // contact at 0.40, a bucket whose lower bound is 0.41 ends the scan.
                if (best != null
                        && bucket.lowerFraction() > best.fraction() + 1.0e-12D) break;
                PhysicalBlockContact candidate = firstBarrierBucketContact(
                        level, attacker, sweep, state, bucket.bucketKey(), inflation);
                if (candidate == null) continue;
                // A candidate replaces the best contact if it is earlier by more than 1e-12.
                // Within that tolerance, the smaller packed block position wins, which keeps the
                // choice repeatable.
                if (best == null
                        || candidate.fraction() < best.fraction() - 1.0e-12D
                        || (Math.abs(candidate.fraction() - best.fraction()) <= 1.0e-12D
                                && candidate.shellBlockPos().m_121878_()
                                        < best.shellBlockPos().m_121878_())) {
                    best = candidate;
                }
            }
            if (best != null) {
                contacts.add(new PersonalBarrierHit(key.entityId(), best.shellBlockPos(),
                        best.hitPos(), best.fraction(), best.terrainBacked()));
            }
        }
        // Sorted by sweep fraction and then by owner UUID, and returned as an unmodifiable list.
        contacts.sort(Comparator
                .comparingDouble(PersonalBarrierHit::fraction)
                .thenComparing(PersonalBarrierHit::shieldOwnerId));
        return List.copyOf(contacts);
    }

    /**
     * Settles every shield the sphere touches, with every owner eligible.
     */
    public static Set<UUID> settlePersonalBarrierAreaHits(
            ServerLevel level,
            Vec3 center,
            double radius,
            Entity attacker,
            float damageEquivalent) {
        return settlePersonalBarrierAreaHits(level, center, radius, attacker,
                damageEquivalent, owner -> true);
    }

    /**
     * Finds the contacts, then consumes hits only for owners that eligibleOwner accepts.
     */
    public static Set<UUID> settlePersonalBarrierAreaHits(
            ServerLevel level,
            Vec3 center,
            double radius,
            Entity attacker,
            float damageEquivalent,
            Predicate<LivingEntity> eligibleOwner) {
        return settlePersonalBarrierHits(level,
                findPersonalBarriersTouchedByArea(level, center, radius, attacker),
                attacker, damageEquivalent, eligibleOwner);
    }

    public static Set<UUID> settlePersonalBarrierShellHits(
            ServerLevel level,
            Vec3 center,
            double innerRadius,
            double outerRadius,
            Entity attacker,
            float damageEquivalent) {
        return settlePersonalBarrierShellHits(level, center, innerRadius, outerRadius,
                attacker, damageEquivalent, owner -> true);
    }

    public static Set<UUID> settlePersonalBarrierShellHits(
            ServerLevel level,
            Vec3 center,
            double innerRadius,
            double outerRadius,
            Entity attacker,
            float damageEquivalent,
            Predicate<LivingEntity> eligibleOwner) {
        return settlePersonalBarrierHits(level,
                findPersonalBarriersTouchedByShell(
                        level, center, innerRadius, outerRadius, attacker),
                attacker, damageEquivalent, eligibleOwner);
    }

    public static Set<UUID> settlePersonalBarrierSweptCapsuleHits(
            ServerLevel level,
            Vec3 start,
            Vec3 end,
            double radius,
            Entity attacker,
            float damageEquivalent,
            Predicate<LivingEntity> eligibleOwner) {
        return settlePersonalBarrierHits(level,
                findPersonalBarriersTouchedBySweptCapsule(
                        level, start, end, radius, attacker),
                attacker, damageEquivalent, eligibleOwner);
    }

    /**
     * Consumes at most one hit per shield owner and returns, in contact order, the owners whose
     * barrier absorbed the attack.
     */
    private static Set<UUID> settlePersonalBarrierHits(
            ServerLevel level,
            List<PersonalBarrierHit> contacts,
            Entity attacker,
            float damageEquivalent,
            Predicate<LivingEntity> eligibleOwner) {
        // Empty or invalid input returns an empty set at once, and then no barrier is consumed.
        if (level == null || contacts == null || contacts.isEmpty()
                || !Float.isFinite(damageEquivalent) || damageEquivalent <= 0.0f
                || eligibleOwner == null) return Set.of();
        Set<UUID> blockedOwners = new LinkedHashSet<>();
        for (PersonalBarrierHit contact : contacts) {
            // The seen-owner check keeps one consumed hit per owner even if the list repeats an
            // owner.
            if (contact == null || contact.shieldOwnerId() == null
                    || blockedOwners.contains(contact.shieldOwnerId())) continue;
            ShieldKey shieldKey = new ShieldKey(level.m_46472_(), contact.shieldOwnerId());
            ShieldState state = SHIELDS.get(shieldKey);
            LivingEntity owner = state == null ? null
                    : resolvedShieldOwner(
                            level.m_8791_(contact.shieldOwnerId()), state);
            // The owner must be resolvable and alive, open to this attacker, accepted by the
            // caller's filter, and the consumption must succeed. Only then is the owner counted as
            // blocked.
            if (owner == null || !owner.m_6084_()
                    || !sourceMayContestPersonalShield(level, attacker, owner)
                    || !eligibleOwner.test(owner)
                    || !consumePersonalBarrierHit(
                            level, contact, damageEquivalent, attacker)) continue;
            blockedOwners.add(contact.shieldOwnerId());
        }
        // The returned set keeps the insertion order of the LinkedHashSet and cannot be changed by
        // the caller.
        return blockedOwners.isEmpty() ? Set.of() : Collections.unmodifiableSet(blockedOwners);
    }

    /**
     * Finds, per shield, the barrier or terrain block that comes closest to center while still
     * reaching past innerRadius and not lying wholly beyond outerRadius. Results are sorted by
     * owner UUID only.
     */
    private static List<PersonalBarrierHit> findPersonalBarriersTouchedByRadialBand(
            ServerLevel level,
            Vec3 center,
            double innerRadius,
            double outerRadius,
            Entity attacker) {
        if (level == null || center == null
                || !Double.isFinite(center.f_82479_) || !Double.isFinite(center.f_82480_)
                || !Double.isFinite(center.f_82481_) || !Double.isFinite(innerRadius)
                || !Double.isFinite(outerRadius) || innerRadius < 0.0D
                || outerRadius < innerRadius) return List.of();
        // The own-side exclusion is the same as in the swept-capsule query.
        UUID excludedOwnerId = attacker == null ? null : ownerUuidOf(level, attacker);
        if (excludedOwnerId == null && attacker != null) excludedOwnerId = attacker.m_20148_();
        double innerRadiusSqr = innerRadius * innerRadius;
        double outerRadiusSqr = outerRadius * outerRadius;
        List<PersonalBarrierHit> contacts = new ArrayList<>();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey shieldKey = entry.getKey();
            ShieldState state = entry.getValue();
            if (!shieldKey.dimension().equals(level.m_46472_())
                    || (excludedOwnerId != null && excludedOwnerId.equals(shieldKey.entityId()))) continue;
            Entity indexedOwner = level.m_8791_(shieldKey.entityId());
            if (!refreshDharmaBarrierForQuery(level, shieldKey, indexedOwner, state)) continue;
            LivingEntity resolvedOwner = resolvedShieldOwner(indexedOwner, state);
            if (!sourceMayContestPersonalShield(level, attacker, resolvedOwner)) continue;
            AreaBlockContact best = null;
            for (BlockPos pos : state.placedBarrierBlocks) {
                // The chunk lookup returns null for a chunk that is not loaded, so the scan never
                // forces a chunk load and skips such blocks.
                LevelChunk chunk = level.m_7726_().m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_()));
                if (chunk == null) continue;
                BlockState current = chunk.m_8055_(pos);
                // A placed position that still holds the hidden barrier block is the shield
                // itself. A position that now holds some other non-air block is treated as
                // terrain-backed.
                boolean hiddenBarrier = current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
                // A placed position that has become air no longer blocks anything.
                if (!hiddenBarrier && current.m_60795_()) continue;
                AreaBlockContact candidate = radialBandBlockContact(center, innerRadiusSqr,
                        outerRadiusSqr, pos, !hiddenBarrier);
                if (isEarlierAreaContact(candidate, best)) best = candidate;
            }
            // Terrain contact blocks always count as terrain-backed, but only while they are
            // loaded and not air.
            for (BlockPos pos : state.dharmaTerrainContactBlocks) {
                LevelChunk chunk = level.m_7726_().m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_()));
                if (chunk == null || chunk.m_8055_(pos).m_60795_()) continue;
                AreaBlockContact candidate = radialBandBlockContact(
                        center, innerRadiusSqr, outerRadiusSqr, pos, true);
                if (isEarlierAreaContact(candidate, best)) best = candidate;
            }
            if (best != null) {
                // The fraction is the contact distance over outerRadius, clamped to 0..1. For
                // example, outer 8 and distanceSqr 16 give 4 / 8 = 0.5. A near-zero outer radius
                // gives 0, avoiding a division by zero.
                double fraction = outerRadius <= 1.0e-12D
                        ? 0.0D
                        : Math.max(0.0D, Math.min(1.0D,
                                Math.sqrt(best.distanceSqr()) / outerRadius));
                contacts.add(new PersonalBarrierHit(shieldKey.entityId(), best.pos(),
                        best.hitPos(), fraction, best.terrainBacked()));
            }
        }
        contacts.sort(Comparator.comparing(PersonalBarrierHit::shieldOwnerId));
        return List.copyOf(contacts);
    }

    /**
     * Tests the unit cube at pos against the band and returns the band point of the cube closest
     * to center. It returns null when the cube lies wholly outside outerRadius or wholly inside
     * innerRadius.
     */
    private static AreaBlockContact radialBandBlockContact(
            Vec3 center,
            double innerRadiusSqr,
            double outerRadiusSqr,
            BlockPos pos,
            boolean terrainBacked) {
        // Clamping center to the cube on each axis gives the cube's closest point, which is center
        // itself when center is inside the cube.
        Vec3 nearest = new Vec3(
                clamp(center.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0D),
                clamp(center.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0D),
                clamp(center.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0D));
        double nearestDistanceSqr = nearest.m_82557_(center);
        // Even the closest point is beyond the outer radius, so no part of the cube reaches the
        // band.
        if (nearestDistanceSqr > outerRadiusSqr + 1.0e-12D) return null;
        // Per axis, the farther face gives the cube corner most distant from center.
        Vec3 farthest = new Vec3(
                farthestCoordinate(center.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0D),
                farthestCoordinate(center.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0D),
                farthestCoordinate(center.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0D));
        double farthestDistanceSqr = farthest.m_82557_(center);
        // Even the farthest corner lies inside the inner radius, so the whole cube sits in the
        // band's hollow.
        if (farthestDistanceSqr + 1.0e-12D < innerRadiusSqr) return null;
        Vec3 hitPos = nearest;
        double distanceSqr = nearestDistanceSqr;
        // The cube straddles the inner sphere. For example, with center at the origin, inner
        // radius 2 and the block at (1,0,0), the nearest point (1,0,0) is at 1 and the farthest
        // (2,1,1) is at about 2.449, so the hit moves to the point at distance 2 on that segment.
        if (distanceSqr + 1.0e-12D < innerRadiusSqr) {
            hitPos = pointAtRadialDistance(
                    center, nearest, farthest, Math.sqrt(innerRadiusSqr));
            distanceSqr = hitPos.m_82557_(center);
        }
        // Stores an immutable copy of the position, so a mutable position passed in cannot change
        // the recorded contact.
        return new AreaBlockContact(pos.m_7949_(), hitPos, distanceSqr, terrainBacked);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * On a tie, the minimum bound is returned. For a center of 0.3 in 0..1, the bound 1 is farther
     * (0.7 against 0.3).
     */
    private static double farthestCoordinate(double center, double minimum, double maximum) {
        return Math.abs(minimum - center) >= Math.abs(maximum - center)
                ? minimum : maximum;
    }

    // Bisects the segment from nearest to farthest for the point at the target distance from center.
    private static Vec3 pointAtRadialDistance(Vec3 center, Vec3 nearest, Vec3 farthest,
            double targetDistance) {
        // The segment lies inside the convex cube and starts at the cube's closest point, so
        // distance from center never decreases along it. That keeps the low end inside the target
        // distance and the high end at or beyond it.
        double low = 0.0D;
        double high = 1.0D;
        // Each of the 48 halvings cuts the interval in half, leaving it at 2^-48 of the segment
        // length.
        for (int iteration = 0; iteration < 48; iteration++) {
            double middle = (low + high) * 0.5D;
            Vec3 probe = nearest.m_165921_(farthest, middle);
            if (probe.m_82557_(center) < targetDistance * targetDistance) {
                low = middle;
            } else {
                high = middle;
            }
        }
        // The high end is returned, so the point is at or just past the target distance and never
        // inside the inner sphere.
        return nearest.m_165921_(farthest, high);
    }

    /**
     * A null candidate never wins, and any candidate beats a null current. Distances within 1e-12
     * fall back to the smaller packed position, so the winner does not depend on set iteration
     * order.
     */
    private static boolean isEarlierAreaContact(AreaBlockContact candidate, AreaBlockContact current) {
        return candidate != null && (current == null
                || candidate.distanceSqr() < current.distanceSqr() - 1.0e-12D
                || (Math.abs(candidate.distanceSqr() - current.distanceSqr()) <= 1.0e-12D
                        && candidate.pos().m_121878_() < current.pos().m_121878_()));
    }

}
