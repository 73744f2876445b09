/*
 * Tracks and presents a personal spirit shield on living entities, with mutable per-shield state
 * held in ShieldState and looked up through ShieldKey, which pairs a dimension with an entity
 * UUID. Damage handling works out a unit hit direction and a projectile damage estimate, then
 * produces feedback through particles, a block sound and an optional melee knockback burst. It
 * also tells a shielded NPC target who attacked it. Shield value and maximum reach clients through
 * a throttled status packet, and a zero packet marks removal. Barrier updates are stored on the
 * state and fanned out to registered listeners, and owners not observed for more than 40 ticks
 * lose their shield.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.entity.XuanGuiEntity;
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
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Near-white dust at scale 1.35, shared by the impact bursts and the melee shockwave burst.
     */
    private static final DustParticleOptions WHITE_DUST = new DustParticleOptions(new Vector3f(0.96f, 0.98f, 1.0f), 1.35f);
    /**
     * Maps an entity UUID to a game tick; pruneExpiredLethalSaveCooldowns drops each entry whose
     * stored tick is at or before the current tick.
     */
    private static final Map<java.util.UUID, Long> LETHAL_SAVE_READY = new ConcurrentHashMap<>();

    public enum DharmaLivingEntryReason {
        SWEPT_ENTRY,
        UNAUTHORIZED_INTERIOR,
        EGRESS_MOVED_INWARD
    }

    /**
     * Public form of DharmaLivingEntryContact: asDecision keeps only the owner UUID from the key
     * and drops the dimension, state and geometry.
     */
    public record DharmaLivingEntryDecision(
            java.util.UUID shieldOwnerId,
            double fraction,
            Vec3 contactPoint,
            Vec3 outwardNormal,
            DharmaLivingEntryReason reason) {
    }

    /**
     * Snapshot handed to every BarrierUpdateListener and kept as ShieldState.lastBarrierUpdate.
     */
    public record BarrierUpdateResult(
            java.util.UUID shieldOwnerId,
            long revision,
            BarrierUpdateOutcome outcome,
            Vec3 targetCenter,
            Set<BlockPos> previousBlocks,
            Set<BlockPos> desiredBlocks,
            Set<BlockPos> activeBlocks,
            Set<BlockPos> claimedBlocks,
            Set<BlockPos> releasedBlocks) {

        /**
         * Each set is copied into an insertion-ordered unmodifiable set, and null or empty becomes
         * Set.of(), so later changes to the caller's sets do not show through and readers never
         * see null.
         */
        public BarrierUpdateResult {
            previousBlocks = immutableBlockSet(previousBlocks);
            desiredBlocks = immutableBlockSet(desiredBlocks);
            activeBlocks = immutableBlockSet(activeBlocks);
            claimedBlocks = immutableBlockSet(claimedBlocks);
            releasedBlocks = immutableBlockSet(releasedBlocks);
        }
    }

    /**
     * cleanupUnindexedOwner returns RETAINED_RECENT or REMOVED_STALE.
     */
    public enum OwnerLookupCleanupResult {
        RETAINED_RECENT,
        REMOVED_STALE,
        NO_SHIELD
    }

    /**
     * Called synchronously, in registration order, from publishBarrierUpdate.
     */
    @FunctionalInterface
    public interface BarrierUpdateListener {
        void onBarrierUpdated(BarrierUpdateResult result);
    }

    /**
     * The dimension is part of the key, so the same UUID in two dimensions maps to two separate
     * shields.
     */
    private record ShieldKey(net.minecraft.resources.ResourceKey<Level> dimension, java.util.UUID entityId) {
    }

    /**
     * Carries the ShieldState fields needed to rebuild a shield, plus the dimension it came from
     * and the server tick it was staged on.
     */
    private record PendingDharmaShieldTransfer(
            net.minecraft.resources.ResourceKey<Level> sourceDimension,
            double shieldValue,
            Vec3 normal,
            long lastUpkeepTick,
            long lastTouchedTick,
            int stagedServerTick) {
    }

    /**
     * The chunk position is packed into a single long, so one key names one chunk in one
     * dimension.
     */
    private record PendingBarrierCleanupKey(
            net.minecraft.resources.ResourceKey<Level> dimension,
            long chunkPos) {
    }

    private record ShieldLookup(ShieldKey key, ShieldState state) {
    }

    private record ExplosionRippleContact(ShieldLookup lookup, BlockPos pos, double distanceSqr) {
    }

    private record BarrierBucketCandidate(long bucketKey, double lowerFraction) {
    }

    private record PhysicalBlockContact(
            BlockPos shellBlockPos,
            Vec3 hitPos,
            double fraction,
            boolean terrainBacked) {
    }

    private record AreaBlockContact(
            BlockPos pos,
            Vec3 hitPos,
            double distanceSqr,
            boolean terrainBacked) {
    }

    private record LivingMovementSnapshot(Vec3 center, long gameTime) {
    }

    private record PendingLivingAdmission(
            net.minecraft.resources.ResourceKey<Level> dimension,
            java.util.UUID entityId,
            Vec3 center,
            long gameTime) {
    }

    private record DharmaLivingRelocationCandidate(Vec3 center, Vec3 outwardNormal, double distanceSqr) {
    }

    private record DharmaLivingEntryContact(
            ShieldKey key,
            ShieldState state,
            DharmaBodyProtectionGeometry geometry,
            double fraction,
            Vec3 point,
            Vec3 normal,
            DharmaLivingEntryReason reason) {

        /**
         * Flattens the contact into the public decision type.
         */
        private DharmaLivingEntryDecision asDecision() {
            return new DharmaLivingEntryDecision(key.entityId(), fraction, point, normal, reason);
        }
    }

    /**
     * Keyed by dimension as well as projectile UUID, matching ShieldKey.
     */
    private record ProjectileSweepKey(net.minecraft.resources.ResourceKey<Level> dimension, java.util.UUID projectileId) {
    }

    private record ProjectileSweepSnapshot(Vec3 position, Vec3 velocity, long gameTime) {
    }

    private enum VanillaSweepOutcome {
        NONE,
        BARRIER_INTERCEPTED,
        HARD_CONTACT_FIRST
    }

    /**
     * Holds tick as Long.MIN_VALUE until the gate is first used, so no real game tick can match
     * it.
     */
    private static final class RippleGate {
        private long tick = Long.MIN_VALUE;
        private int radius;
        private BlockPos contact;
        private int emittedPackets;
    }

    /**
     * Mutable state for one shield. Several fields start at sentinel values that the methods below
     * read as "never happened".
     */
    private static final class ShieldState {
        private double shieldValue;
        private Vec3 normal = new Vec3(0.0, 0.0, 1.0);
        private long lastUpkeepTick;
        private long lastTouchedTick;
        /**
         * -1 means the owner has never been observed; cleanupUnindexedOwner treats any negative
         * value as stale.
         */
        private long lastOwnerObservedTick = -1L;
        /**
         * Long.MIN_VALUE marks that no status packet has been sent, which triggers the first-sync
         * path in syncShieldStatus.
         */
        private long lastStatusSyncTick = Long.MIN_VALUE;
        /**
         * The -1 sentinels are below any clamped value, so the first syncShieldStatus call always
         * differs by at least 0.5 and sends.
         */
        private double lastSyncedShieldValue = -1.0;
        private double lastSyncedShieldMaximum = -1.0;
        private long barrierRevision;
        private BarrierUpdateResult lastBarrierUpdate;
        private boolean gameTestOwnerLease;
        private boolean gameTestBarrierArmedLease;
        private LivingEntity gameTestOwnerReference;
        private DharmaBodyProtectionGeometry.GeometryKey dharmaGeometryKey;
        private DharmaBodyProtectionGeometry.GeometryKey dharmaRejectedGeometryKey;
        private DharmaBodyProtectionGeometry dharmaBarrierGeometry;
        private long nextDharmaIntruderSweepTick = Long.MIN_VALUE;
        private final Map<java.util.UUID, Long> dharmaLivingEgressUntil = new HashMap<>();
        private Set<BlockPos> dharmaDesiredBarrierBlocks = Set.of();
        private boolean dharmaBarrierNeedsRetry;
        private long nextDharmaBarrierRetryTick = Long.MIN_VALUE;
        private long nextDharmaMovementRefreshTick = Long.MIN_VALUE;
        private long dharmaBarrierDesiredVisitCount;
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
        private final Set<BlockPos> placedBarrierBlocks = new LinkedHashSet<>();
        private final Map<Long, Set<BlockPos>> placedBarrierBlocksByBucket = new HashMap<>();
        private final Map<Long, Set<BlockPos>> placedBarrierBlocksByChunk = new HashMap<>();
        private final Set<Long> activeBarrierQueryBuckets = new LinkedHashSet<>();
        /**
         * Read through a copy in publishBarrierUpdate, so listeners may change this list while
         * being notified.
         */
        private final List<BarrierUpdateListener> barrierUpdateListeners = new ArrayList<>();
    }

    /**
     * Picks a unit direction from the shield center toward the hit. It tries the authoritative
     * shell block first, then the hit position, then the attack source's box center, then a final
     * fallback. The center is the barrier envelope center when a dharma geometry exists, otherwise
     * centerOf(target).
     */
    private static Vec3 personalHitDirection(
            ShieldState state,
            LivingEntity target,
            BlockPos authoritativeShellBlock,
            Vec3 hitPos,
            Entity attackSource) {
        Vec3 shieldCenter = state.dharmaBarrierGeometry == null
                ? centerOf(target)
                : state.dharmaBarrierGeometry.envelopeCenter();
        // A known shell block wins outright, because it is the barrier cell that was actually
        // struck.
        if (authoritativeShellBlock != null) {
            return safeNormal(Vec3.m_82512_(authoritativeShellBlock).m_82546_(shieldCenter), target.m_20154_());
        }
        Vec3 bodyCenter = target.m_20191_().m_82399_();
        // The hit position is used only when it lies more than 1.0e-5 (squared) from the body box
        // center; a hit at the body center says nothing about direction.
        if (hitPos != null && hitPos.m_82546_(bodyCenter).m_82556_() > 1.0e-5) {
            return safeNormal(hitPos.m_82546_(shieldCenter), target.m_20154_());
        }
        if (attackSource != null) {
            Vec3 sourceCenter = attackSource.m_20191_().m_82399_();
            Vec3 fromSource = sourceCenter.m_82546_(shieldCenter);
            // A source whose center coincides with the shield center gives no direction and falls
            // through.
            if (fromSource.m_82556_() > 1.0e-5) {
                return safeNormal(fromSource, target.m_20154_());
            }
        }
        // Last resort: the hit offset if one exists, otherwise the reversed m_20154_ vector, with
        // safeNormal ensuring a usable unit result.
        return safeNormal(hitPos == null ? null : hitPos.m_82546_(shieldCenter), target.m_20154_().m_82490_(-1.0));
    }

    /**
     * Direction from the target's centerOf point toward the damage origin. The direct entity's
     * mid-height is preferred, then the attacker's mid-height, then the source position. With none
     * of these it uses the reversed m_20154_ vector.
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
     * Two levels of fallback: the candidate is replaced by fallback when null or its m_82556_ is
     * at most 1.0e-5, and that in turn by (0, 0, 1), so the result is always normalized and never
     * degenerate.
     */
    private static Vec3 safeNormal(Vec3 normal, Vec3 fallback) {
        Vec3 chosen = normal == null || normal.m_82556_() <= 1.0e-5 ? fallback : normal;
        if (chosen == null || chosen.m_82556_() <= 1.0e-5) {
            chosen = new Vec3(0.0, 0.0, 1.0);
        }
        return chosen.m_82541_();
    }

    /**
     * Sits at 0.56 of entity height rather than the exact middle; for a height of 1.8 the point is
     * 1.008 above the feet.
     */
    private static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.56, 0.0);
    }

    /**
     * Sends value and maximum only when forced, when either moved by 0.5 or more since the last
     * packet, or when the heartbeat interval has passed. For example, with a 5-tick heartbeat, a
     * shift from 20.0 to 20.3 three ticks after the last send is skipped, and it is sent at tick
     * 5.
     */
    private static void syncShieldStatus(ServerLevel level, LivingEntity entity, ShieldState state, boolean force) {
        if (level == null || entity == null || state == null) {
            return;
        }
        long now = level.m_46467_();
        // The value is clamped into [0, maximum] before comparison, so negative or over-cap state
        // never reaches clients.
        double value = Math.max(0.0, state.shieldValue);
        double maximum = maximumShieldValue(entity);
        value = Math.min(value, maximum);
        boolean unchanged =
                Math.abs(value - state.lastSyncedShieldValue) < 0.5
                        && Math.abs(maximum - state.lastSyncedShieldMaximum) < 0.5;
        boolean difuReaper = entity instanceof WanderingCultivatorEntity npc && npc.isDifuReaper();
        // Difu reaper NPCs resend every 10 ticks instead of 5, halving their steady-state packet
        // rate.
        int heartbeatTicks = difuReaper ? 10 : 5;
        if (!force && unchanged && now - state.lastStatusSyncTick < heartbeatTicks) {
            return;
        }
        // Read before lastStatusSyncTick is overwritten below, otherwise the first sync could
        // never be detected.
        boolean firstStatusSync = state.lastStatusSyncTick == Long.MIN_VALUE;
        state.lastStatusSyncTick = now;
        state.lastSyncedShieldValue = value;
        state.lastSyncedShieldMaximum = maximum;
        // On a player's first shield sync, overhead vitals are also pushed to trackers so their
        // display starts at the same moment.
        if (firstStatusSync && entity instanceof ServerPlayer player) {
            PlayerOverheadVitalsSyncHandler.syncToTracking(player, true);
        }
        // Goes to every client tracking the entity and, for a player, to that player too.
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new PersonalSpiritShieldStatusPacket(entity.m_19879_(), value, maximum));
    }

    /**
     * Clears the client display with zero value and maximum; skipped when the UUID no longer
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
     * Rough per-projectile damage before scaling. Arrows and both mod fireballs are floored at 1,
     * a stone bullet's own damage is taken as is, and unknown projectiles count as 6. The two mod
     * fireball checks come before the generic Fireball branch, so if either subclasses it, it
     * still gets its own value rather than 12.
     */
    private static float estimateProjectileDamage(Projectile projectile) {
        final float baseDamage;
        if (projectile instanceof ThrownTrident) {
            baseDamage = 8.0f;
        } else if (projectile instanceof AbstractArrow arrow) {
            baseDamage = Math.max(1.0f, (float) arrow.m_36789_());
        } else if (projectile instanceof TeldavoFireballEntity fireball) {
            baseDamage = Math.max(1.0f, fireball.getExtraDamage());
        } else if (projectile instanceof GreatFireballEntity greatFireball) {
            baseDamage = Math.max(1.0f, greatFireball.computedExtraDamage());
        } else if (projectile instanceof Fireball) {
            baseDamage = 12.0f;
        } else if (projectile instanceof StoneBulletEntity stone) {
            baseDamage = stone.getDamage();
        } else if (projectile instanceof KunlunSacredTreeSeedEntity) {
            baseDamage = 1.0f;
        } else {
            baseDamage = 6.0f;
        }
        return ProjectileReflectionSupport.scaleGenericDamage(projectile, baseDamage);
    }

    /**
     * Bursts particles at a point pushed out from centerOf along normal by width*0.65+0.55, which
     * assumes normal is unit length, as safeNormal returns. Dust count is 12 +
     * ceil(intensity*0.35) capped at 48; intensity 40 gives 12 + 14 = 26.
     */
    private static void spawnImpactParticles(LivingEntity target, Vec3 normal, float intensity, boolean melee) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = centerOf(target);
        Vec3 shieldCenter = center.m_82549_(normal.m_82490_(target.m_20205_() * 0.65 + 0.55));
        int dustCount = Math.min(48, 12 + (int) Math.ceil(intensity * 0.35f));
        level.m_8767_(WHITE_DUST, shieldCenter.f_82479_, shieldCenter.f_82480_, shieldCenter.f_82481_, dustCount, 0.28, 0.38, 0.28, 0.02);
        level.m_8767_(ParticleTypes.f_123810_, shieldCenter.f_82479_, shieldCenter.f_82480_, shieldCenter.f_82481_, melee ? 12 : 7, 0.24, 0.28, 0.24, 0.025);
    }

    /**
     * Knocks nearby living entities away from the target. The 4.5 box inflation is cut down to a
     * 4.5 sphere by the distance check, and distance is floored at 0.35. At distance 1.5, falloff
     * is 1 - 1.5/4.5 ≈ 0.667, giving horizontal strength 0.75 + 0.9 = 1.65 and vertical push 0.28
     * + 0.253 ≈ 0.533. At the edge these drop to 0.75 and 0.28.
     */
    private static void applyMeleeShockwave(LivingEntity target) {
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Vec3 center = centerOf(target);
        AABB area = target.m_20191_().m_82400_(4.5);
        for (LivingEntity entity : level.m_6443_(
                LivingEntity.class,
                area,
                candidate -> candidate != target && candidate.m_6084_() && !candidate.m_5833_())) {
            double distance = Math.max(0.35, entity.m_20182_().m_82554_(target.m_20182_()));
            if (distance > 4.5) {
                continue;
            }
            Vec3 away = entity.m_20182_().m_82546_(target.m_20182_());
            // Entities at the same position have no offset to push along, so they use the target's
            // m_20154_ vector instead.
            if (away.m_82556_() < 1.0e-5) {
                away = target.m_20154_();
            }
            away = away.m_82541_();
            double falloff = 1.0 - Math.min(1.0, distance / 4.5);
            double strength = 0.75 + falloff * 1.35;
            // Entities immune to forced movement get no push, but they still count toward the
            // particle burst, which runs once regardless.
            if (!DharmaBodyControlImmunityHandler.isImmune(
                    entity,
                    DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) {
                entity.m_5997_(away.f_82479_ * strength, 0.28 + falloff * 0.38, away.f_82481_ * strength);
                entity.f_19864_ = true;
                entity.f_19812_ = true;
            }
        }
        level.m_8767_(WHITE_DUST, center.f_82479_, center.f_82480_, center.f_82481_, 72, 0.75, 0.55, 0.75, 0.09);
        level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_, center.f_82481_, 20, 0.55, 0.35, 0.55, 0.06);
    }

    /**
     * Melee blocks play a louder, lower-pitched sound than ranged ones, and players use the
     * PLAYERS category while everything else uses HOSTILE.
     */
    private static void playBlockSound(ServerLevel level, LivingEntity target, boolean melee) {
        level.m_6263_(
                null,
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.5,
                target.m_20189_(),
                melee ? SoundEvents.f_144243_ : SoundEvents.f_11985_,
                target instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                melee ? 0.72f : 0.48f,
                melee ? 1.3f : 1.85f);
    }

    private static void notifyNpcAttacker(LivingEntity target, Entity attacker) {
        notifyNpcAttacker(target, attacker, null);
    }

    /**
     * Resolves the real attacker, falling back to fallbackAttacker when the first lookup fails. A
     * XuanGui target gets the resolved actor or else the raw attacker, which may be null. A
     * wandering cultivator is told only when an actor was resolved and it is not the cultivator
     * itself.
     */
    private static void notifyNpcAttacker(LivingEntity target, Entity attacker, LivingEntity fallbackAttacker) {
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity actor = CombatAttackerResolver.resolve(level, attacker);
        if (actor == null) {
            actor = CombatAttackerResolver.resolve(level, fallbackAttacker);
        }
        if (target instanceof XuanGuiEntity beast) {
            beast.notifyShieldedHit(actor == null ? attacker : actor);
        } else if (target instanceof WanderingCultivatorEntity npc && actor != null && actor != npc) {
            SectCombatHandler.handleVerifiedNpcAttack(npc, actor, false);
        }
    }

    /**
     * Only a projectile that is the direct entity of the source is removed; other damage leaves
     * the world untouched.
     */
    private static void discardBlockedProjectile(DamageSource source) {
        if (source == null) {
            return;
        }
        if (source.m_7640_() instanceof Projectile projectile) {
            projectile.m_146870_();
        }
    }

    private static void pruneExpiredLethalSaveCooldowns(long now) {
        LETHAL_SAVE_READY.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    private static ShieldKey key(LivingEntity entity) {
        return new ShieldKey(entity.m_9236_().m_46472_(), entity.m_20148_());
    }

    /**
     * Decides whether a shield whose owner was not found may stay. With now = 100, an owner seen
     * at tick 60 is retained and one seen at 59 is removed. A never-observed owner (-1) is removed
     * at once.
     */
    private static OwnerLookupCleanupResult cleanupUnindexedOwner(
            ServerLevel level,
            ShieldKey key,
            ShieldState state,
            long now) {
        long lastObserved = state.lastOwnerObservedTick;
        // An owner seen within the last 40 ticks keeps its shield.
        if (lastObserved >= 0L && now - lastObserved <= 40L) {
            return OwnerLookupCleanupResult.RETAINED_RECENT;
        }
        removeShield(level, key, state);
        return OwnerLookupCleanupResult.REMOVED_STALE;
    }

    /**
     * Produces an unmodifiable, insertion-ordered copy, and shares a single Set.of() for null or
     * empty input.
     */
    private static Set<BlockPos> immutableBlockSet(Set<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) {
            return Set.of();
        }
        return Collections.unmodifiableSet(new LinkedHashSet<>(positions));
    }

    /**
     * The result is stored before listeners run, so a listener reading lastBarrierUpdate sees this
     * update. Iterating over List.copyOf lets listeners add or remove themselves without
     * disturbing the loop.
     */
    private static void publishBarrierUpdate(ShieldState state, BarrierUpdateResult result) {
        state.lastBarrierUpdate = result;
        for (BarrierUpdateListener listener : List.copyOf(state.barrierUpdateListeners)) {
            listener.onBarrierUpdated(result);
        }
    }
}
