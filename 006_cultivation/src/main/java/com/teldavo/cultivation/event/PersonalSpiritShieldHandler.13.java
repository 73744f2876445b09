/*
 * Keeps the server-side bookkeeping and feedback helpers for a personal spirit shield held by
 * living entities. Each shield is addressed by a ShieldKey of dimension plus entity UUID and
 * carries a mutable ShieldState: shield value, sync throttling, barrier block sets, repair queues,
 * listener list and other per-shield fields. Incoming hits are turned into a unit direction and,
 * for projectiles, an estimated damage. Blocked hits produce particles, sounds, an optional melee
 * push on nearby entities and a notice to the NPC or beast that was struck. Shield status reaches
 * tracking clients through PersonalSpiritShieldStatusPacket, rate-limited per state. Barrier
 * changes are recorded on the state and fanned out to registered listeners.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.MossSeedEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.PersonalSpiritShieldStatusPacket;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Registered with the Forge event bus under the mod id, so any static subscriber methods of this
 * class are bound at load.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Near-white dust at scale 1.35, shared by every impact and shockwave burst so all shield
     * visuals have the same colour.
     */
    private static final DustParticleOptions WHITE_DUST = new DustParticleOptions(
            new Vector3f(0.96F, 0.98F, 1.0F), 1.35F);
    /**
     * Tags why a living entity was judged to have entered a dharma barrier; it travels inside
     * DharmaLivingEntryDecision.
     */
    public enum DharmaLivingEntryReason {
        SWEPT_ENTRY,
        UNAUTHORIZED_INTERIOR,
        EGRESS_MOVED_INWARD
    }

    /**
     * Public view of an entry contact: whose shield, the fraction along the movement where contact
     * happened, the contact point, the outward normal, and the reason.
     */
    public record DharmaLivingEntryDecision(UUID shieldOwnerId, double fraction, Vec3 contactPoint, Vec3 outwardNormal,
            DharmaLivingEntryReason reason) {
    }

    /**
     * Snapshot of one barrier revision: block sets before and after, what is wanted, what is
     * active, and what was claimed or released, plus the outcome and target centre.
     */
    public record BarrierUpdateResult(UUID shieldOwnerId, long revision, BarrierUpdateOutcome outcome,
            Vec3 targetCenter, Set<BlockPos> previousBlocks, Set<BlockPos> desiredBlocks, Set<BlockPos> activeBlocks,
            Set<BlockPos> claimedBlocks, Set<BlockPos> releasedBlocks) {
        // Defensive, immutable copies of every block set.
        public BarrierUpdateResult {
            // Each set goes through immutableBlockSet, so a null argument becomes an empty set and
            // later changes to the caller's sets do not leak into the published result.
            previousBlocks = PersonalSpiritShieldHandler.immutableBlockSet(previousBlocks);
            desiredBlocks = PersonalSpiritShieldHandler.immutableBlockSet(desiredBlocks);
            activeBlocks = PersonalSpiritShieldHandler.immutableBlockSet(activeBlocks);
            claimedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(claimedBlocks);
            releasedBlocks = PersonalSpiritShieldHandler.immutableBlockSet(releasedBlocks);
        }
    }

    /**
     * Outcome of cleanupUnindexedOwner: kept because the owner was seen within 40 ticks, or
     * removed as stale.
     */
    public enum OwnerLookupCleanupResult {
        RETAINED_RECENT,
        REMOVED_STALE,
        NO_SHIELD
    }

    /**
     * Receives each BarrierUpdateResult through publishBarrierUpdate, after the state's
     * lastBarrierUpdate has already been set.
     */
    @FunctionalInterface
    public interface BarrierUpdateListener {
        void onBarrierUpdated(BarrierUpdateResult result);
    }

    /**
     * Shape values of a personal barrier: centre, radius and bounds. It is kept in
     * ShieldState.personalBarrierSignature.
     */
    private record PersonalBarrierSignature(double cx, double cy, double cz, double radius, double minX, double minY,
            double minZ, double maxX, double maxY, double maxZ) {
    }

    /**
     * Map from entity UUID to a tick value; pruneExpiredLethalSaveCooldowns drops entries whose
     * tick is at or before the current one. Concurrent map because it is static and shared across
     * levels.
     */
    private static final Map<UUID, Long> LETHAL_SAVE_READY = new ConcurrentHashMap<>();

    /**
     * Including the dimension means one UUID in two dimensions yields two distinct shields.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {
    }

    /**
     * Holds shield value, normal and tick counters together with the source dimension, so a shield
     * can be carried from one dimension into another.
     */
    private record PendingDharmaShieldTransfer(
            ResourceKey<Level> sourceDimension,
            double shieldValue,
            Vec3 normal,
            long lastUpkeepTick,
            long lastTouchedTick,
            int stagedServerTick) {
    }

    /**
     * A chunk position packed into a long, paired with its dimension, so equal chunk coordinates
     * in different dimensions stay separate.
     */
    private record PendingBarrierCleanupKey(ResourceKey<Level> dimension, long chunkPos) {
    }

    /**
     * Key and state bundled so that a lookup returns both without a second map access.
     */
    private record ShieldLookup(ShieldKey key, ShieldState state) {
    }

    /**
     * Candidate contact for an explosion ripple; distanceSqr allows sorting or picking the nearest
     * shield block.
     */
    private record ExplosionRippleContact(ShieldLookup lookup, BlockPos pos, double distanceSqr) {
    }

    private record BarrierBucketCandidate(long bucketKey, double lowerFraction) {
    }

    /**
     * A ray or sweep hit on a shell block; terrainBacked separates blocks that sit against terrain
     * from free-standing ones.
     */
    private record PhysicalBlockContact(BlockPos shellBlockPos, Vec3 hitPos, double fraction,
            boolean terrainBacked) {
    }

    private record AreaBlockContact(BlockPos pos, Vec3 hitPos, double distanceSqr, boolean terrainBacked) {
    }

    /**
     * Entity centre at a given game time, for comparing movement between ticks.
     */
    private record LivingMovementSnapshot(Vec3 center, long gameTime) {
    }

    private record PendingLivingAdmission(
            ResourceKey<Level> dimension,
            UUID entityId,
            Vec3 center,
            long gameTime) {
    }

    private record DharmaLivingRelocationCandidate(Vec3 center, Vec3 outwardNormal, double distanceSqr) {
    }

    /**
     * Internal form of an entry decision that also keeps the state and geometry used to reach it.
     */
    private record DharmaLivingEntryContact(
            ShieldKey key,
            ShieldState state,
            DharmaBodyProtectionGeometry geometry,
            double fraction,
            Vec3 point,
            Vec3 normal,
            DharmaLivingEntryReason reason) {
        /**
         * Drops the state and geometry and exposes only the owner UUID taken from the key along
         * with the contact values.
         */
        private DharmaLivingEntryDecision asDecision() {
            return new DharmaLivingEntryDecision(key.entityId(), fraction, point, normal, reason);
        }
    }

    private record ProjectileSweepKey(ResourceKey<Level> dimension, UUID projectileId) {
    }

    /**
     * Position and velocity remembered for a projectile at a game time, so its path between ticks
     * can be swept against barriers.
     */
    private record ProjectileSweepSnapshot(Vec3 position, Vec3 velocity, long gameTime) {
    }

    /**
     * Result of checking a projectile's path: no barrier involvement, a barrier hit first, or a
     * solid contact that came before any barrier.
     */
    private enum VanillaSweepOutcome {
        NONE,
        BARRIER_INTERCEPTED,
        HARD_CONTACT_FIRST
    }

    /**
     * Per-shield throttle for ripple effects: the tick it was last armed, its radius, the contact
     * block and how many packets went out in that tick.
     */
    private static final class RippleGate {
        private long tick = Long.MIN_VALUE;
        private int radius;
        private BlockPos contact;
        private int emittedPackets;
    }

    /**
     * Picks the first available source location in this order: the source's direct entity, then
     * the attacking entity (both lifted by half of an entity dimension), then the source's own
     * position. The normal points from the target's centre toward that location. With no location,
     * the target's facing vector reversed is used. safeNormal then guards against a zero vector.
     */
    private static Vec3 incomingNormal(LivingEntity target, DamageSource source) {
        Vec3 targetCenter = centerOf(target);
        Vec3 sourcePos = null;
        Entity direct = source.m_7640_();
        Entity attacker = source.m_7639_();

        if (direct != null) {
            sourcePos = direct.m_20182_().m_82520_(0.0, direct.m_20206_() * 0.5, 0.0);
        } else if (attacker != null) {
            sourcePos = attacker.m_20182_().m_82520_(0.0, attacker.m_20206_() * 0.5, 0.0);
        } else if (source.m_7270_() != null) {
            sourcePos = source.m_7270_();
        }

        Vec3 normal = sourcePos == null
                ? target.m_20154_().m_82490_(-1.0)
                : sourcePos.m_82546_(targetCenter);
        return safeNormal(normal, target.m_20154_());
    }

    /**
     * A vector whose measure is at or below 1.0e-5 counts as degenerate. Then the fallback is
     * tried, and if that is also degenerate or null, +Z is used. The returned vector is always
     * normalised, so callers can scale it directly.
     */
    private static Vec3 safeNormal(Vec3 normal, Vec3 fallback) {
        Vec3 chosen = normal != null && normal.m_82556_() > 1.0e-5 ? normal : fallback;
        if (chosen == null || chosen.m_82556_() <= 1.0e-5) {
            chosen = new Vec3(0.0, 0.0, 1.0);
        }
        return chosen.m_82541_();
    }

    /**
     * Reference point at 0.56 of the entity's vertical extent above its position, a little above
     * the midpoint. Normals and particle bursts are measured from here.
     */
    private static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.56, 0.0);
    }

    /**
     * Null level, entity or state makes the call do nothing.
     */
    private static void syncShieldStatus(ServerLevel level, LivingEntity entity, ShieldState state, boolean force) {
        if (level == null || entity == null || state == null) {
            return;
        }
        long now = level.m_46467_();
        // The value sent is clamped to [0, maximum]. Example: value 12.3 with maximum 10 sends 10,
        // and value -2 sends 0.
        double sentShieldValue = Math.max(0.0, state.shieldValue);
        double sentShieldMaximum = maximumShieldValue(entity);
        sentShieldValue = Math.min(sentShieldValue, sentShieldMaximum);
        // Changes smaller than 0.5 in both value and maximum are ignored. Because both start at
        // -1, a first non-negative value always counts as changed.
        boolean shieldChanged = !(Math.abs(sentShieldValue - state.lastSyncedShieldValue) < 0.5
                && Math.abs(sentShieldMaximum - state.lastSyncedShieldMaximum) < 0.5);
        boolean difuReaper = entity instanceof WanderingCultivatorEntity npc && npc.isDifuReaper();
        // Unforced, unchanged updates are re-sent at most every 5 ticks, or every 10 for a difu
        // reaper NPC.
        int statusHeartbeatTicks = difuReaper ? 10 : 5;
        if (!force && !shieldChanged && now - state.lastStatusSyncTick < statusHeartbeatTicks) {
            return;
        }
        // Long.MIN_VALUE is the never-synced marker, so the first packet for a player also
        // triggers a forced overhead vitals sync to trackers.
        boolean firstTrackedStatus = state.lastStatusSyncTick == Long.MIN_VALUE;
        state.lastStatusSyncTick = now;
        state.lastSyncedShieldValue = sentShieldValue;
        state.lastSyncedShieldMaximum = sentShieldMaximum;
        if (firstTrackedStatus && entity instanceof ServerPlayer player) {
            PlayerOverheadVitalsSyncHandler.syncToTracking(player, true);
        }
        // Sent to the entity itself and everyone tracking it, keyed by the entity's network id.
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new PersonalSpiritShieldStatusPacket(entity.m_19879_(), sentShieldValue, sentShieldMaximum));
    }

    /**
     * Sends value 0 and maximum 0 as the removal signal. Nothing is sent if the UUID no longer
     * resolves to a living entity in this level.
     */
    private static void syncShieldRemoved(ServerLevel level, ShieldKey key) {
        Entity entity = level.m_8791_(key.entityId());
        if (entity instanceof LivingEntity living) {
            ModNetwork.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> living),
                    new PersonalSpiritShieldStatusPacket(living.m_19879_(), 0.0, 0.0));
        }
    }

    /**
     * Branch order matters because the first match wins: tridents come before the general arrow
     * case, and the two mod fireball types come before the generic Fireball at 12. Arrow and mod
     * fireball values are floored at 1. Unknown projectiles default to 6. The result is then
     * scaled by ProjectileReflectionSupport.
     */
    private static float estimateProjectileDamage(Projectile projectile) {
        float baseDamage;
        if (projectile instanceof ThrownTrident) {
            baseDamage = 8.0F;
        } else if (projectile instanceof AbstractArrow arrow) {
            baseDamage = Math.max(1.0F, (float) arrow.m_36789_());
        } else if (projectile instanceof TeldavoFireballEntity fireball) {
            baseDamage = Math.max(1.0F, fireball.getExtraDamage());
        } else if (projectile instanceof GreatFireballEntity greatFireball) {
            baseDamage = Math.max(1.0F, greatFireball.computedExtraDamage());
        } else if (projectile instanceof Fireball) {
            baseDamage = 12.0F;
        } else if (projectile instanceof StoneBulletEntity stone) {
            baseDamage = stone.getDamage();
        } else if (projectile instanceof MossSeedEntity seed) {
            baseDamage = seed.getDamage();
        } else if (projectile instanceof KunlunSacredTreeSeedEntity) {
            baseDamage = 1.0F;
        } else {
            baseDamage = 6.0F;
        }
        return ProjectileReflectionSupport.scaleGenericDamage(projectile, baseDamage);
    }

    /**
     * Arrows passing the boolean check use their speed times the arrow's base value. Example:
     * estimate 2.4 rounds up to 3, then adds a random draw bounded by 3/2+2=4. Otherwise a known
     * impact value wins if positive, and after that small and large fireballs fall back to 5 and
     * 6, and anything else to 1.
     */
    private static float personalSweepDamage(Projectile projectile, LivingEntity shieldOwner) {
        if (projectile instanceof AbstractArrow arrow && arrow.m_36792_()) {
            double estimate = arrow.m_20184_().m_82553_() * arrow.m_36789_();
            if (Double.isFinite(estimate) && estimate > 0.0) {
                // Clamping to Integer.MAX_VALUE before the cast keeps the long, and the bound
                // passed to the random call, inside int range.
                long rolledBase = (long) Math.ceil(Math.min(estimate, Integer.MAX_VALUE));
                rolledBase += (long) arrow.m_9236_().m_213780_().m_188503_((int) Math.min(Integer.MAX_VALUE, rolledBase / 2L + 2L));
                return ProjectileReflectionSupport.scaleGenericDamage(projectile, Math.max(1L, rolledBase));
            }
        }
        float knownImpactDamage = knownEntityImpactDamage(projectile, shieldOwner);
        if (knownImpactDamage > 0.0F) {
            return knownImpactDamage;
        }
        if (projectile instanceof SmallFireball) {
            return 5.0F;
        }
        if (projectile instanceof LargeFireball) {
            return 6.0F;
        }
        return 1.0F;
    }

    /**
     * Returns 0 for projectile types without a known value, and also when the computed base is
     * non-finite or not positive, so callers can treat 0 as "unknown".
     */
    private static float knownEntityImpactDamage(Projectile projectile, LivingEntity target) {
        float baseDamage;
        if (projectile instanceof ThrownTrident) {
            baseDamage = 8.0F;
        } else if (projectile instanceof AbstractArrow arrow) {
            double legacySpeed = arrow.m_20184_().m_82553_();
            double area = legacySpeed * arrow.m_36789_();
            if (!Double.isFinite(area) || area <= 0.0) {
                return 0.0F;
            }
            // Example: area 2.4 rounds up to base 3. When the arrow's boolean holds, base grows by
            // 3/2+1=2, giving 5, and the deterministic bonus stands in for a random roll.
            long base = (long) Math.ceil(Math.min(area, Integer.MAX_VALUE));
            if (arrow.m_36792_()) {
                base += base / 2L + 1L;
            }
            baseDamage = Math.max(1L, base);
        } else if (projectile instanceof StoneBulletEntity stone) {
            // Stone bullets ask for a value specific to the target instead of a flat damage.
            baseDamage = stone.damageAgainst(target);
        } else if (projectile instanceof MossSeedEntity seed) {
            baseDamage = seed.getDamage();
        } else if (projectile instanceof KunlunSacredTreeSeedEntity) {
            baseDamage = 1.0F;
        } else {
            return 0.0F;
        }
        if (!Float.isFinite(baseDamage) || baseDamage <= 0.0F) {
            return 0.0F;
        }
        return ProjectileReflectionSupport.scaleGenericDamage(projectile, baseDamage);
    }

    /**
     * Only runs on a server level. The burst sits past the target's centre along the normal, by
     * 0.65 of the entity's width plus 0.55.
     */
    private static void spawnImpactParticles(LivingEntity target, Vec3 normal, float intensity, boolean melee) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = centerOf(target);
        Vec3 shieldCenter = center.m_82549_(normal.m_82490_(target.m_20205_() * 0.65 + 0.55));
        // Dust scales with intensity but is capped at 48. Example: intensity 40 gives 12+14=26 and
        // intensity 100 gives 47.
        int dustCount = Math.min(48, 12 + (int) Math.ceil(intensity * 0.35F));
        level.m_8767_(WHITE_DUST,
                shieldCenter.f_82479_, shieldCenter.f_82480_, shieldCenter.f_82481_,
                dustCount, 0.28, 0.38, 0.28, 0.02);
        level.m_8767_(ParticleTypes.f_123810_,
                shieldCenter.f_82479_, shieldCenter.f_82480_, shieldCenter.f_82481_,
                melee ? 12 : 7, 0.24, 0.28, 0.24, 0.025);
    }

    /**
     * Pushes living entities other than the target, within 4.5 blocks, away from it and slightly
     * upward, then plays a large burst at its centre.
     */
    private static void applyMeleeShockwave(LivingEntity target) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        Vec3 center = centerOf(target);
        AABB area = target.m_20191_().m_82400_(4.5);
        for (LivingEntity nearby : level.m_6443_(
                LivingEntity.class,
                area,
                entity -> entity != target && entity.m_6084_() && !entity.m_5833_())) {
            // Distance is floored at 0.35 so that a very close neighbour still gets a finite
            // falloff. The box query is square, so the 4.5 check trims its corners.
            double distance = Math.max(0.35, nearby.m_20182_().m_82554_(target.m_20182_()));
            if (distance > 4.5) {
                continue;
            }
            // If the two positions coincide, the target's facing vector supplies the push
            // direction.
            Vec3 away = nearby.m_20182_().m_82546_(target.m_20182_());
            if (away.m_82556_() < 1.0e-5) {
                away = target.m_20154_();
            }
            away = away.m_82541_();
            // Falloff is linear from 1 at the centre to 0 at 4.5. Example: at 1.5 blocks falloff
            // is 0.667, horizontal strength 1.65 and lift 0.533, while at 4.5 they are 0.75 and
            // 0.28.
            double falloff = 1.0 - Math.min(1.0, distance / 4.5);
            double strength = 0.75 + falloff * 1.35;
            // Entities immune to forced movement from this target are skipped after the maths and
            // before any velocity change.
            if (DharmaBodyControlImmunityHandler.isImmune(
                    nearby, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, target)) {
                continue;
            }
            nearby.m_5997_(away.f_82479_ * strength, 0.28 + falloff * 0.38, away.f_82481_ * strength);
            // Both flags are set so that the new velocity is picked up and synced for this entity.
            nearby.f_19864_ = true;
            nearby.f_19812_ = true;
        }
        level.m_8767_(WHITE_DUST, center.f_82479_, center.f_82480_, center.f_82481_,
                72, 0.75, 0.55, 0.75, 0.09);
        level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_, center.f_82481_,
                20, 0.55, 0.35, 0.55, 0.06);
    }

    /**
     * Sound is centred at half the entity's height. Melee uses a lower pitch and louder volume
     * than ranged, and the category is players for players and hostile otherwise.
     */
    private static void playBlockSound(ServerLevel level, LivingEntity target, boolean melee) {
        level.m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5,
                target.m_20189_(),
                melee ? SoundEvents.f_144243_ : SoundEvents.f_11985_,
                target instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                melee ? 0.72F : 0.48F, melee ? 1.3F : 1.85F);
    }

    private static void notifyNpcAttacker(LivingEntity target, Entity attacker) {
        notifyNpcAttacker(target, attacker, null);
    }

    /**
     * The attacker is resolved to a living actor first, falling back to the second entity. Beasts
     * are always notified, receiving the raw attacker if nothing resolves. Cultivator NPCs are
     * only told when an actor exists and is not the NPC itself.
     */
    private static void notifyNpcAttacker(
            LivingEntity target, Entity attacker, LivingEntity fallbackAttacker) {
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity actor = CombatAttackerResolver.resolve(level, attacker);
        if (actor == null) {
            actor = CombatAttackerResolver.resolve(level, fallbackAttacker);
        }
        if (target instanceof BeastCombatant beast) {
            beast.notifyShieldedHit(actor == null ? attacker : actor);
        } else if (target instanceof WanderingCultivatorEntity npc && actor != null && actor != npc) {
            SectCombatHandler.handleVerifiedNpcAttack(npc, actor, false);
        }
    }

    /**
     * An entry whose tick equals now is also removed.
     */
    private static void pruneExpiredLethalSaveCooldowns(long now) {
        LETHAL_SAVE_READY.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    private static ShieldKey key(LivingEntity entity) {
        return new ShieldKey(entity.m_9236_().m_46472_(), entity.m_20148_());
    }

    /**
     * An owner observed within the last 40 ticks keeps its shield. Example: seen at 100, kept
     * through tick 140, removed from 141. The -1 never-observed marker always fails the test and
     * leads to removal.
     */
    private static OwnerLookupCleanupResult cleanupUnindexedOwner(
            ServerLevel level, ShieldKey key, ShieldState state, long now) {
        long lastObserved = state.lastOwnerObservedTick;
        if (lastObserved >= 0L && now - lastObserved <= 40L) {
            return OwnerLookupCleanupResult.RETAINED_RECENT;
        }
        removeShield(level, key, state);
        return OwnerLookupCleanupResult.REMOVED_STALE;
    }

    /**
     * Null or empty input yields the shared empty set. Otherwise the elements are copied into an
     * order-preserving set wrapped read-only, so iteration order matches the input.
     */
    private static Set<BlockPos> immutableBlockSet(Set<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) {
            return Set.of();
        }
        return Collections.unmodifiableSet(new LinkedHashSet<>(positions));
    }

    /**
     * The state is updated before dispatch, and listeners are iterated over a copy, so a listener
     * may add or remove listeners during the callback without disturbing the loop.
     */
    private static void publishBarrierUpdate(ShieldState state, BarrierUpdateResult result) {
        state.lastBarrierUpdate = result;
        for (BarrierUpdateListener listener : List.copyOf(state.barrierUpdateListeners)) {
            listener.onBarrierUpdated(result);
        }
    }

    /**
     * Mutable per-shield data, used only through the static methods of the enclosing handler.
     */
    private static final class ShieldState {
        private double shieldValue;
        private Vec3 normal = new Vec3(0.0, 0.0, 1.0);
        private long lastUpkeepTick;
        private long lastTouchedTick;
        /**
         * -1 means the owner has not been seen yet; cleanupUnindexedOwner relies on this.
         */
        private long lastOwnerObservedTick = -1L;
        /**
         * Long.MIN_VALUE marks "never synced" for syncShieldStatus.
         */
        private long lastStatusSyncTick = Long.MIN_VALUE;
        /**
         * Starting values of -1 make the first status sync register as a change.
         */
        private double lastSyncedShieldValue = -1.0;
        private double lastSyncedShieldMaximum = -1.0;
        private long barrierRevision;
        private BarrierUpdateResult lastBarrierUpdate;
        private PersonalBarrierSignature personalBarrierSignature;
        private boolean personalBarrierDirty = true;
        /**
         * personalBarrierAuditCursor indexes into this list, so the two should be kept consistent
         * whenever the list changes.
         */
        private final List<BlockPos> personalBarrierAuditOrder = new ArrayList<>();
        private int personalBarrierAuditCursor;
        private boolean gameTestOwnerLease;
        private boolean gameTestBarrierArmedLease;
        private LivingEntity gameTestOwnerReference;
        private DharmaBodyProtectionGeometry.GeometryKey dharmaGeometryKey;
        private DharmaBodyProtectionGeometry.GeometryKey dharmaRejectedGeometryKey;
        private DharmaBodyProtectionGeometry dharmaBarrierGeometry;
        /**
         * Long.MIN_VALUE here and in the other "next...Tick" fields means the action is due
         * immediately.
         */
        private long nextDharmaIntruderSweepTick = Long.MIN_VALUE;
        private final Map<UUID, Long> dharmaLivingEgressUntil = new HashMap<>();
        private Set<BlockPos> dharmaDesiredBarrierBlocks = Set.of();
        private DharmaMovingWork dharmaMovingWork;
        private boolean dharmaBarrierNeedsRetry;
        private long nextDharmaBarrierRetryTick = Long.MIN_VALUE;
        private long nextDharmaMovementRefreshTick = Long.MIN_VALUE;
        private long dharmaBarrierDesiredVisitCount;
        /**
         * Paired with dharmaBarrierRepairQueued, which gives constant-time membership checks so a
         * block is not queued twice.
         */
        private final ArrayDeque<BlockPos> dharmaBarrierRepairQueue = new ArrayDeque<>();
        private final Set<BlockPos> dharmaBarrierRepairQueued = new LinkedHashSet<>();
        private final Map<Long, Set<BlockPos>> dharmaDeferredBarrierBlocksByChunk = new HashMap<>();
        private final Set<BlockPos> dharmaDeferredTransactionBlocks = new LinkedHashSet<>();
        private Vec3 lastBarrierContact;
        private int lastPhysicalBarrierQueryProbeCount;
        private int lastDharmaRepairProbeCount;
        private long dharmaRepairBudgetTick = Long.MIN_VALUE;
        private int dharmaRepairProbesUsedThisTick;
        private int maxObservedPhysicalBarrierBucketCount;
        private final Set<BlockPos> dharmaCommittedBarrierBlocks = new LinkedHashSet<>();
        private final Set<BlockPos> dharmaStagingBarrierBlocks = new LinkedHashSet<>();
        private final Set<BlockPos> dharmaTerrainContactBlocks = new LinkedHashSet<>();
        private final Set<BlockPos> dharmaCommittedTerrainContactBlocks = new LinkedHashSet<>();
        private final Set<BlockPos> dharmaStagingTerrainContactBlocks = new LinkedHashSet<>();
        private final Map<Long, Set<BlockPos>> dharmaTerrainContactBlocksByBucket = new HashMap<>();
        private final Map<Long, Set<BlockPos>> dharmaTerrainContactBlocksByChunk = new HashMap<>();
        /**
         * Maintained together with the per-bucket and per-chunk index maps below, which index the
         * same blocks.
         */
        private final Set<BlockPos> placedBarrierBlocks = new LinkedHashSet<>();
        private final Map<Long, Set<BlockPos>> placedBarrierBlocksByBucket = new HashMap<>();
        private final Map<Long, Set<BlockPos>> placedBarrierBlocksByChunk = new HashMap<>();
        private final Set<Long> activeBarrierQueryBuckets = new LinkedHashSet<>();
        /**
         * Listeners called by publishBarrierUpdate in the order they were registered.
         */
        private final List<BarrierUpdateListener> barrierUpdateListeners = new ArrayList<>();
    }
}
