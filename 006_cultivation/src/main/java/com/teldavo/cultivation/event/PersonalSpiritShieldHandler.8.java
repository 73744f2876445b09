/*
 * Keeps a registry of personal spirit shields keyed by dimension and owner id, and answers three
 * kinds of questions against it: whether a block is shield barrier material or claimed by a
 * shield, whether an entity or projectile may pass a barrier block, and which shields an attack
 * touches. Passage checks compare "ruling actors": the attacker's combat owner and the shield's
 * resolved owner are each reduced through SummonOwnerRules.rulingActor and compared by id. Hit
 * entry points first find the shield that owns the contact position, then hand it to contact or
 * consume routines. Area, shell and swept-capsule queries build PersonalBarrierHit lists that the
 * settle methods feed to a shared settlement step. All state lives in two concurrent static maps.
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
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Shield state per owner and dimension; every claim, passage and sweep query scans or indexes
     * this map, so entries must be present for a barrier block to count as claimed.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    /**
     * Maps a living entity id to the shield it may leave without further checks; hasDharmaEgress
     * grants egress when the entry matches that shield's key exactly.
     */
    private static final Map<UUID, ShieldKey> DHARMA_INTERIOR_ROLLBACKS = new ConcurrentHashMap<>();

    /**
     * One contact between an attack and a shield; fraction is the position along the sweep where
     * the contact happened, and shellBlockPos is the barrier block hit, when one is known.
     */
    public record PersonalBarrierHit(UUID shieldOwnerId, BlockPos shellBlockPos, Vec3 hitPos, double fraction,
            boolean terrainBacked) {
        /**
         * Builds a hit that names no shell block and is not terrain backed, for callers that only
         * know the owner and the point.
         */
        public PersonalBarrierHit(UUID shieldOwnerId, Vec3 hitPos, double fraction) {
            this(shieldOwnerId, null, hitPos, fraction, false);
        }
    }

    /**
     * The same entity id in two dimensions yields two independent shields, so every lookup has to
     * carry the dimension as well.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {}

    private record ShieldLookup(ShieldKey key, ShieldState state) {}

    /**
     * A broad-phase entry: lowerFraction is the earliest sweep fraction at which that bucket could
     * be touched, used to order and prune the exact block search.
     */
    private record BarrierBucketCandidate(long bucketKey, double lowerFraction) {}

    private record PhysicalBlockContact(BlockPos shellBlockPos, Vec3 hitPos, double fraction, boolean terrainBacked) {}

    /**
     * True if the block at pos is barrier material, or, failing that, if any shield in this
     * dimension still lists pos as placed; the second branch covers claimed positions whose block
     * has already changed.
     */
    public static boolean isPersonalShieldBlock(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        if (isPhysicalPersonalShieldBarrier(level.m_8055_(pos))) {
            return true;
        }

        return isPersonalShieldBlockClaimed(level.m_46472_(), pos);
    }

    /**
     * True when {@code state} is the physical personal shell material. Ownership and shield
     * lifecycle must be checked separately—use {@link #isPersonalBarrierOwnedBy(Level, BlockPos, Entity)}
     * when the caller needs a current barrier owned by a specific entity.
     */
    public static boolean isPhysicalPersonalShieldBarrier(BlockState state) {
        return state != null && state.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
    }

    /**
     * Needs all three together: a shield entry for this owner in this dimension, pos recorded as
     * placed by it, and barrier material still at pos.
     */
    public static boolean isPersonalBarrierOwnedBy(Level level, BlockPos pos, Entity shieldOwner) {
        if (level == null || pos == null || shieldOwner == null) {
            return false;
        }
        ShieldState state = SHIELDS.get(new ShieldKey(level.m_46472_(), shieldOwner.m_20148_()));
        return state != null && state.placedBarrierBlocks.contains(pos)
                && level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
    }

    /**
     * Linear scan over every shield; entries from other dimensions are skipped before the position
     * set is consulted.
     */
    private static boolean isPersonalShieldBlockClaimed(ResourceKey<Level> dimension, BlockPos pos) {
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) {
                continue;
            }

            if (entry.getValue().placedBarrierBlocks.contains(pos)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stricter than isPersonalShieldBlock: the block must be barrier material and also be claimed
     * by some shield.
     */
    public static boolean isPersonalBarrierClaimed(Level level, BlockPos pos) {
        return level != null && pos != null
                && isPhysicalPersonalShieldBarrier(level.m_8055_(pos))
                && isPersonalShieldBlockClaimed(level.m_46472_(), pos);
    }

    /**
     * Only barrier material can be passed; living entities go through the dharma geometry rules,
     * while every other entity must be authorized by a shield owner.
     */
    public static boolean entityMayPassPersonalShield(Level level, BlockPos pos, Entity entity) {
        if (!isPassablePersonalShieldBlock(level, pos)) {
            return false;
        }
        if (entity instanceof LivingEntity living) {
            return livingMayPassPersonalShield(level, pos, living);
        }
        return entityOwnerMatchesShield(level, pos, entity);
    }

    /**
     * Off the server, or for a null entity, passage is allowed. A shield that has no dharma
     * geometry, or that does not claim pos, is ignored, so one shield that refuses is enough to
     * block. For example, with two shields claiming pos, if the first lets the entity pass as its
     * owner's and the second finds its centre outside its geometry, the result is false.
     */
    private static boolean livingMayPassPersonalShield(Level level, BlockPos pos, LivingEntity living) {
        if (!(level instanceof ServerLevel serverLevel) || living == null) {
            return true;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (!key.dimension().equals(dimension)) {
                continue;
            }
            ShieldState state = entry.getValue();
            DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
            if (geometry == null || !state.placedBarrierBlocks.contains(pos)) {
                continue;
            }
            if (sourceBelongsToShieldOwner(serverLevel, living, key, state)
                    || geometry.contains(living.m_20191_().m_82399_(),
                            livingDharmaCollisionInflation(living))) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Grants egress either through a matching rollback entry, or through an unexpired egress
     * window while the entity's centre is still inside the inflated geometry.
     */
    private static boolean hasDharmaEgress(ShieldKey shieldKey, ShieldState state,
            LivingEntity living, long now) {
        DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
        if (geometry == null || living == null) {
            return false;
        }
        UUID entityId = living.m_20148_();
        if (shieldKey.equals(DHARMA_INTERIOR_ROLLBACKS.get(entityId))) {
            return true;
        }
        Vec3 center = living.m_20191_().m_82399_();
        Long expiry = state.dharmaLivingEgressUntil.get(entityId);
        double inflation = livingDharmaCollisionInflation(living);
        // Expiry is inclusive: a window ending at tick 100 still grants egress at now == 100.
        if (expiry != null && expiry >= now && geometry.contains(center, inflation)) {
            return true;
        }
        // The window is dropped once it has expired or the entity has left the geometry, so a
        // later check inside the geometry no longer finds it.
        state.dharmaLivingEgressUntil.remove(entityId);
        return false;
    }

    public static boolean projectileMayPassPersonalShield(
            Level level,
            BlockPos pos,
            Projectile projectile) {
        // A null projectile, a block that is not barrier material, or no authorizing shield owner
        // all block passage.
        return projectile != null
                && isPassablePersonalShieldBlock(level, pos)
                && entityOwnerMatchesShield(level, pos, projectile);
    }

    private static boolean isPassablePersonalShieldBlock(Level level, BlockPos pos) {
        return level != null
                && pos != null
                && isPhysicalPersonalShieldBarrier(level.m_8055_(pos));
    }

    /**
     * Finds the first shield in this dimension that claims pos and authorizes the entity. Passage
     * is then refused if another shield also claims that position. When no shield claims pos, or
     * the entity has no authorization, the result is false.
     */
    private static boolean entityOwnerMatchesShield(Level level, BlockPos pos, Entity entity) {
        if (level == null || entity == null || !isPassablePersonalShieldBlock(level, pos)) {
            return false;
        }
        // A null predicate means the entity has no owner that could be authorized.
        var allows = shieldOwnerAuthorization(level, entity);
        if (allows == null) {
            return false;
        }

        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (!key.dimension().equals(dimension)) {
                continue;
            }
            if (!entry.getValue().placedBarrierBlocks.contains(pos)) {
                continue;
            }
            if (!allows.test(key.entityId())) {
                continue;
            }
            return !isPersonalBarrierClaimedByOther(dimension, key, pos);
        }
        return false;
    }

    /**
     * Item entities are judged by PassiveSpellHandler, using the game time read once when the
     * predicate is built. Any other entity on the server is reduced to its combat owner and then
     * to that owner's ruling actor. Either step yielding null, or a non-server level, gives null,
     * which callers treat as "nobody authorizes".
     */
    private static Predicate<UUID> shieldOwnerAuthorization(Level level, Entity entity) {
        if (level instanceof ServerLevel serverLevel && entity instanceof ItemEntity item) {
            long now = serverLevel.m_46467_();
            return shieldOwnerId -> PassiveSpellHandler.shieldPassthroughAllows(
                    item, shieldOwnerId, now);
        }
        if (level instanceof ServerLevel serverLevel) {
            LivingEntity combatOwner = combatOwnerOf(serverLevel, entity);
            if (combatOwner == null) {
                return null;
            }
            LivingEntity sourceActor = SummonOwnerRules.rulingActor(combatOwner, serverLevel);
            if (sourceActor == null) {
                return null;
            }
            // The shield owner is resolved again each time the predicate is tested.
            UUID sourceActorId = sourceActor.m_20148_();
            // Where no shield is recorded for this id, null is handed to rulingActor; the
            // predicate is true only if a ruling actor comes back with the same id as the
            // source's.
            return shieldOwnerId -> {
                ShieldState state = SHIELDS.get(new ShieldKey(serverLevel.m_46472_(), shieldOwnerId));
                LivingEntity shieldOwner = state == null
                        ? null
                        : resolvedShieldOwner(serverLevel.m_8791_(shieldOwnerId), state);
                LivingEntity shieldActor = SummonOwnerRules.rulingActor(shieldOwner, serverLevel);
                return shieldActor != null && sourceActorId.equals(shieldActor.m_20148_());
            };
        }
        return null;
    }

    private static LivingEntity combatOwnerOf(ServerLevel level, Entity entity) {
        return CombatAttackerResolver.resolve(level, entity);
    }

    /**
     * True only when both sides resolve to a non-null ruling actor with the same id; summons
     * therefore count as belonging to whoever rules them.
     */
    private static boolean sourceBelongsToShieldOwner(
            ServerLevel level, Entity source, ShieldKey shieldKey, ShieldState state) {
        if (level == null || source == null || shieldKey == null || state == null) {
            return false;
        }
        LivingEntity sourceOwner = combatOwnerOf(level, source);
        LivingEntity shieldOwner = resolvedShieldOwner(level.m_8791_(shieldKey.entityId()), state);
        LivingEntity sourceActor = SummonOwnerRules.rulingActor(sourceOwner, level);
        LivingEntity shieldActor = SummonOwnerRules.rulingActor(shieldOwner, level);
        return sourceActor != null && shieldActor != null
                && sourceActor.m_20148_().equals(shieldActor.m_20148_());
    }

    /**
     * A projectile with a set owner is answered on either side. The mod's own attack entities are
     * resolved only on a server level: some by loading their owner entity, others from a stored
     * owner id. Anything else yields null.
     */
    private static UUID ownerUuidOf(Level level, Entity entity) {
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
            return projectile.m_19749_().m_20148_();
        }
        if (!(level instanceof ServerLevel sl)) return null;
        if (entity instanceof SkySplittingSwordAuraEntity e) {
            var owner = e.getOwnerEntity(sl);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof SwordAuraEntity e) {
            var owner = e.getOwnerEntity(sl);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof SwordProjectileEntity e) {
            return e.getOwnerUuid();
        }
        if (entity instanceof MeteorEntity e) {
            var owner = e.getOwnerEntity(sl);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof IceSwordProjectileEntity e) {
            var owner = e.getOwnerEntity(sl);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof HeavenPiercingConeEntity e) {
            return e.getOwnerUuid();
        }
        if (entity instanceof BuddhaFireLotusEntity e) {
            var owner = e.getOwnerEntity(sl);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof PalmThunderOrbEntity e) {
            var owner = e.getOwnerEntity(sl);
            return owner == null ? null : owner.m_20148_();
        }
        return null;
    }

    /**
     * Settles a generic touch on a barrier block; only server levels are handled.
     */
    public static boolean onPersonalBarrierTouched(
            Level level,
            BlockPos pos,
            Vec3 hitPos,
            float damageEquivalent,
            Entity source) {
        if (!(level instanceof ServerLevel serverLevel)) return false;
        // Non-finite hit points and zero, negative or non-finite damage are rejected before any
        // lookup.
        if (!finite(hitPos) || !Float.isFinite(damageEquivalent) || damageEquivalent <= 0.0f) {
            return false;
        }
        ShieldLookup lookup = findPersonalShieldAt(serverLevel, pos, source);
        if (lookup == null) return false;
        return consumePersonalBarrierHit(
                serverLevel,
                lookup,
                null,
                pos,
                hitPos,
                Math.max(1.0f, damageEquivalent),
                false,
                source);
    }

    /**
     * Rejects a projectile whose barrier transaction PersonalShieldProjectilePolicy reports as its
     * own, and a projectile that may pass, before any shield lookup.
     */
    public static boolean onPersonalBarrierProjectileHit(
            Level level, BlockPos pos, Vec3 hitPos, Projectile projectile
    ) {
        if (projectile == null || PersonalShieldProjectilePolicy.ownsBarrierTransaction(projectile)) {
            return false;
        }
        if (!(level instanceof ServerLevel serverLevel)) return false;
        if (projectileMayPassPersonalShield(level, pos, projectile)) return false;
        // Barrier material at pos selects the physical shell lookup; any other block is treated as
        // a possible terrain-backed shield.
        ShieldLookup lookup = isPhysicalPersonalShieldBarrier(level.m_8055_(pos))
                ? findPersonalShieldAt(serverLevel, pos, projectile)
                : findPersonalTerrainShieldAt(serverLevel, pos, projectile);
        if (lookup == null) return false;
        LivingEntity shieldOwner = resolvedShieldOwner(
                serverLevel.m_8791_(lookup.key().entityId()), lookup.state());
        // Damage comes from personalSweepDamage against the shield's resolved owner and is floored
        // at 1.
        return nativeShieldContact(
                serverLevel,
                lookup,
                pos,
                hitPos,
                Math.max(1.0F, personalSweepDamage(projectile, shieldOwner)),
                projectile,
                projectile.m_20148_());
    }

    /**
     * Settles a projectile contact with an explicit damage equivalent. Projectiles that may pass
     * the barrier are not settled.
     */
    public static boolean onPersonalBarrierProjectileHit(
            Level level,
            BlockPos pos,
            Vec3 hitPos,
            Projectile projectile,
            float damageEquivalent) {
        // Unlike the other overload, this one does not consult PersonalShieldProjectilePolicy and
        // applies no floor, so a finite 0.5 is settled as 0.5.
        if (projectile == null || !(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (!finite(hitPos) || !Float.isFinite(damageEquivalent) || damageEquivalent <= 0.0f) {
            return false;
        }
        // Here the shield is looked up before the pass check; an unresolved shield returns false
        // either way.
        ShieldLookup lookup = isPhysicalPersonalShieldBarrier(level.m_8055_(pos))
                ? findPersonalShieldAt(serverLevel, pos, projectile)
                : findPersonalTerrainShieldAt(serverLevel, pos, projectile);
        if (lookup == null) {
            return false;
        }
        if (projectileMayPassPersonalShield(level, pos, projectile)) {
            return false;
        }
        return nativeShieldContact(
                serverLevel, lookup, pos, hitPos, damageEquivalent, projectile, projectile.m_20148_());
    }

    public static List<PersonalBarrierHit> findPersonalBarriersTouchedByArea(
            ServerLevel level,
            Vec3 center,
            double radius,
            Entity attacker) {
        // An area is a radial band whose inner radius is zero.
        return findPersonalBarriersTouchedByRadialBand(level, center, 0.0, radius, attacker);
    }

    public static List<PersonalBarrierHit> findPersonalBarriersTouchedByShell(
            ServerLevel level, Vec3 center, double innerRadius, double outerRadius, Entity attacker) {
        return findPersonalBarriersTouchedByRadialBand(level, center, innerRadius, outerRadius, attacker);
    }

    /**
     * Returns the first physical contact on each intersected personal shield, ordered by sweep
     * fraction and then by shield owner id.
     */
    public static List<PersonalBarrierHit> findPersonalBarriersTouchedBySweptCapsule(
            ServerLevel level, Vec3 start, Vec3 end, double radius, Entity attacker) {
        // Invalid inputs return an empty immutable list rather than throwing.
        if (level == null || start == null || end == null || !Double.isFinite(radius) || radius < 0.0D) {
            return List.of();
        }
        // The attacker's own shield is skipped: the excluded id is the attacker's resolved owner
        // or, when none resolves, the attacker itself.
        UUID excludedOwnerId = attacker == null ? null : ownerUuidOf(level, attacker);
        if (excludedOwnerId == null && attacker != null) {
            excludedOwnerId = attacker.m_20148_();
        }
        double inflation = Math.max(0.0D, radius);
        // The segment's box grown by the radius, plus a tiny margin so a bucket that only touches
        // the boundary still intersects.
        AABB queryBounds = new AABB(start, end).m_82400_(inflation + 1.0e-12D);
        ProjectileCountermeasureRules.PredictedSweep sweep =
                new ProjectileCountermeasureRules.PredictedSweep(start, end);
        List<PersonalBarrierHit> contacts = new ArrayList<>();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(level.m_46472_())
                    || (excludedOwnerId != null && excludedOwnerId.equals(key.entityId()))) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            // Shields whose dharma barrier cannot be refreshed for this query are skipped
            // entirely.
            if (!refreshDharmaBarrierForQuery(level, key, indexedOwner, state)) {
                continue;
            }
            LivingEntity resolvedOwner = resolvedShieldOwner(indexedOwner, state);
            if (!sourceMayContestPersonalShield(level, attacker, resolvedOwner)) {
                continue;
            }
            // Broad phase: each active bucket overlapping the query box gets a lower-bound contact
            // fraction; a non-finite bound means the sweep cannot reach the bucket, so it is
            // dropped.
            List<BarrierBucketCandidate> buckets = new ArrayList<>();
            for (long bucketKey : state.activeBarrierQueryBuckets) {
                AABB bucketBounds = physicalBarrierBucketBounds(bucketKey);
                if (!bucketBounds.m_82381_(queryBounds)) {
                    continue;
                }
                double lowerFraction = physicalVolumeContactFraction(
                        attacker, sweep, bucketBounds, inflation);
                if (Double.isFinite(lowerFraction)) {
                    buckets.add(new BarrierBucketCandidate(bucketKey, lowerFraction));
                }
            }
            // Sorting by bucket key after the fraction makes the order deterministic when bounds
            // are equal.
            buckets.sort(Comparator
                    .comparingDouble(BarrierBucketCandidate::lowerFraction)
                    .thenComparingLong(BarrierBucketCandidate::bucketKey));
            PhysicalBlockContact best = null;
            for (BarrierBucketCandidate bucket : buckets) {
                // Buckets are sorted by lower bound, so once one cannot beat the best exact contact,
                // neither can any later one. Ties continue so the position tie-breaker decides.
                if (best != null && bucket.lowerFraction() > best.fraction() + 1.0e-12D) {
                    break;
                }
                // Exact search within one bucket; null means no block in it is touched.
                PhysicalBlockContact candidate = firstBarrierBucketContact(
                        level, attacker, sweep, state, bucket.bucketKey(), inflation);
                // Fractions within 1e-12 count as equal, and the smaller packed block position
                // then wins. For example, contacts at 0.30 and 0.30 + 5e-13 tie, and the lower
                // position is kept.
                if (candidate != null
                        && (best == null
                                || candidate.fraction() < best.fraction() - 1.0e-12D
                                || (Math.abs(candidate.fraction() - best.fraction()) <= 1.0e-12D
                                        && candidate.shellBlockPos().m_121878_()
                                                < best.shellBlockPos().m_121878_()))) {
                    best = candidate;
                }
            }
            // Each shield contributes at most one hit: its earliest physical contact.
            if (best != null) {
                contacts.add(new PersonalBarrierHit(
                        key.entityId(), best.shellBlockPos(), best.hitPos(), best.fraction(),
                        best.terrainBacked()));
            }
        }
        // Ordering by owner id after the fraction keeps equal-fraction hits in a stable order.
        contacts.sort(Comparator.comparingDouble(PersonalBarrierHit::fraction)
                .thenComparing(PersonalBarrierHit::shieldOwnerId));
        return List.copyOf(contacts);
    }

    /**
     * Convenience overload that treats every protected owner as eligible.
     */
    public static Set<UUID> settlePersonalBarrierAreaHits(
            ServerLevel level,
            Vec3 center,
            double radius,
            Entity attacker,
            float damageEquivalentEach) {
        return settlePersonalBarrierAreaHits(
                level, center, radius, attacker, damageEquivalentEach, entity -> true);
    }

    public static Set<UUID> settlePersonalBarrierAreaHits(
            ServerLevel level,
            Vec3 center,
            double radius,
            Entity attacker,
            float damageEquivalentEach,
            Predicate<LivingEntity> eligibleProtectedOwner) {
        // Finds the shells touched by the area and settles each one for the same damage.
        List<PersonalBarrierHit> touchedShells =
                findPersonalBarriersTouchedByArea(level, center, radius, attacker);
        return settlePersonalBarrierHits(
                level, touchedShells, attacker, damageEquivalentEach, eligibleProtectedOwner);
    }

    public static Set<UUID> settlePersonalBarrierShellHits(
            ServerLevel level, Vec3 center, double innerRadius, double outerRadius,
            Entity attacker, float damageEquivalentEach) {
        return settlePersonalBarrierShellHits(
                level, center, innerRadius, outerRadius, attacker, damageEquivalentEach, entity -> true);
    }

    /**
     * Same as the area path but for a hollow band, so shells lying fully inside innerRadius are
     * not touched.
     */
    public static Set<UUID> settlePersonalBarrierShellHits(
            ServerLevel level, Vec3 center, double innerRadius, double outerRadius,
            Entity attacker, float damageEquivalentEach,
            Predicate<LivingEntity> eligibleProtectedOwner) {
        List<PersonalBarrierHit> touchedShells = findPersonalBarriersTouchedByShell(
                level, center, innerRadius, outerRadius, attacker);
        return settlePersonalBarrierHits(
                level, touchedShells, attacker, damageEquivalentEach, eligibleProtectedOwner);
    }

    public static Set<UUID> settlePersonalBarrierSweptCapsuleHits(ServerLevel level, Vec3 start,
            Vec3 end, double radius, Entity attacker, float damageEquivalentEach,
            Predicate<LivingEntity> eligibleProtectedOwner) {
        List<PersonalBarrierHit> touchedShells =
                findPersonalBarriersTouchedBySweptCapsule(level, start, end, radius, attacker);
        return settlePersonalBarrierHits(
                level, touchedShells, attacker, damageEquivalentEach, eligibleProtectedOwner);
    }

    /**
     * Lets the damage differ per shield owner, for example scaled to each owner, instead of using
     * one constant amount.
     */
    public static Set<UUID> settlePersonalBarrierSweptCapsuleHits(
            ServerLevel level, Vec3 start, Vec3 end, double radius, Entity attacker,
            ToDoubleFunction<LivingEntity> damageEquivalentForOwner,
            Predicate<LivingEntity> eligibleProtectedOwner) {
        List<PersonalBarrierHit> touchedShells = findPersonalBarriersTouchedBySweptCapsule(
                level, start, end, radius, attacker);
        return settlePersonalBarrierHits(
                level, touchedShells, attacker, damageEquivalentForOwner, eligibleProtectedOwner);
    }

    /**
     * Rejects a non-finite or non-positive constant amount with an empty set before any
     * settlement, then wraps it as a function that gives every owner the same value; for example,
     * 3.0 is settled as 3.0 against each touched shield, while 0 settles nothing.
     */
    private static Set<UUID> settlePersonalBarrierHits(
            ServerLevel level,
            List<PersonalBarrierHit> touchedShells,
            Entity attacker,
            float damageEquivalentEach,
            Predicate<LivingEntity> eligibleProtectedOwner
    ) {
        if (!Float.isFinite(damageEquivalentEach) || damageEquivalentEach <= 0.0f) {
            return Set.of();
        }
        return settlePersonalBarrierHits(
                level, touchedShells, attacker, owner -> damageEquivalentEach, eligibleProtectedOwner);
    }

}
