/*
 * Runs a personal spirit shield for living entities on the server. Forge listeners intercept
 * attacks, hurts, projectile impacts and explosions, spend qi or stored shield value to absorb
 * damage, and keep a shell of barrier blocks around each shielded entity: a sphere, or for an
 * active dharma body a geometry-driven shell built through committed and staging sets. State sits
 * in static maps keyed by dimension and UUID, chiefly SHIELDS. Living ticks recharge and reconcile
 * barriers, level ticks sweep projectile paths, and server ticks drain work deferred for unloaded
 * chunks. Sweeps, area queries and block contacts all charge hits through
 * consumePersonalBarrierHit.
 */
package com.teldavo.cultivation.event;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;
import com.teldavo.cultivation.entity.BloodSpikeEntity;
import com.teldavo.cultivation.entity.FrostMirrorShardEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import java.util.Iterator;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import com.teldavo.cultivation.cultivation.talisman.TalismanTriggerType;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.talisman.TalismanExecutionGuard;
import com.teldavo.cultivation.talisman.TalismanPassiveRouter;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;
import java.util.LinkedHashSet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.level.LevelEvent;
import com.teldavo.cultivation.entity.XuanGuiEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import java.util.Comparator;
import net.minecraft.world.phys.AABB;
import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraft.core.SectionPos;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.HeavenPiercingConeEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.SwordAuraEntity;
import com.teldavo.cultivation.entity.SwordProjectileEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import java.util.Collections;
import java.util.function.Predicate;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ClipContext;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import net.minecraft.world.damagesource.DamageTypes;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.PersonalSpiritShieldStatusPacket;
import java.util.ArrayDeque;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PersonalSpiritShieldHandler {
    /**
     * Identity of one shield: the dimension key plus the owner's UUID, so one entity has unrelated
     * states in two dimensions. The same record also keys the accepted living positions, where it
     * names the moving entity rather than a shield owner.
     */
    private record ShieldKey(ResourceKey<Level> dimension, UUID entityId) {
    }

    /**
     * Snapshot of a dharma-body shield taken by stageDharmaDimensionTransfer when its player
     * leaves a level. onPlayerChangedDimension restores it only when sourceDimension equals the
     * event's origin, and onServerTick discards it once the server tick count has moved more than
     * 200 past stagedServerTick.
     */
    private record PendingDharmaShieldTransfer(
            ResourceKey<Level> sourceDimension,
            double shieldValue,
            Vec3 normal,
            long lastUpkeepTick,
            long lastTouchedTick,
            int stagedServerTick
    ) {
    }

    /**
     * Groups barrier positions whose removal had to wait for an unloaded chunk. chunkPos holds the
     * packed ChunkPos long, so one chunk's pending positions are fetched and removed with a single
     * map lookup when it loads.
     */
    private record PendingBarrierCleanupKey(ResourceKey<Level> dimension, long chunkPos) {
    }

    /**
     * Pairs a key with the exact ShieldState found under it, so later calls act on that object
     * even if SHIELDS is changed to hold another state for the key; the two-argument remove in
     * removeShield relies on this.
     */
    private record ShieldLookup(ShieldKey key, ShieldState state) {
    }

    /**
     * Outcome of adjudicateVanillaProjectileSweep. NONE lets the caller continue normal handling,
     * BARRIER_INTERCEPTED means a barrier took the hit and the projectile was discarded,
     * HARD_CONTACT_FIRST means terrain or the terminal entity lies before the barrier on the path.
     */
    private enum VanillaSweepOutcome {
        NONE,
        BARRIER_INTERCEPTED,
        HARD_CONTACT_FIRST
    }

    /**
     * Nearest affected block found for one shield during an explosion; distanceSqr is the squared
     * distance from that block's center to the explosion position and decides which block wins.
     */
    private record ExplosionRippleContact(
            ShieldLookup lookup,
            BlockPos pos,
            double distanceSqr
    ) {
    }

    /**
     * Collision-box center of a living entity and the game time at which it was last accepted.
     */
    private record LivingMovementSnapshot(Vec3 center, long gameTime) {
    }

    /**
     * Join-time center captured by onEntityJoinLevel. It stays pending until
     * confirmPendingDharmaLivingAdmission turns it into an accepted position, or until it is
     * pruned as stale, superseded or older than 200 ticks.
     */
    private record PendingLivingAdmission(
            ResourceKey<Level> dimension,
            UUID entityId,
            Vec3 center,
            long gameTime
    ) {
    }

    /**
     * Identifies one projectile's start-of-tick snapshot; the dimension is part of the key so
     * clearing one dimension's snapshots leaves the others untouched.
     */
    private record ProjectileSweepKey(ResourceKey<Level> dimension, UUID projectileId) {
    }

    /**
     * Position and velocity of a projectile captured at level tick start, with the game time used
     * to check that the snapshot belongs to the current tick.
     */
    private record ProjectileSweepSnapshot(Vec3 position, Vec3 velocity, long gameTime) {
    }

    /**
     * Grants reported by probeDharmaRepairBudgetForGameTest: with a per-tick budget of 32,
     * requests of 37 and then 32 on tick 17 return 32 and 0, and a request of 32 on tick 18
     * returns 32 again.
     */
    public record DharmaRepairBudgetProbe(int firstSameTick, int secondSameTick, int nextTick) {
    }

    /**
     * Per-shield, per-tick throttle read and written by emitPersonalBarrierRipple: tick is the
     * game tick described, radius the largest ripple sent in that tick, contact its block and
     * emittedPackets the number of ripples that passed the gate.
     */
    private static final class RippleGate {
        /**
         * Starts at Long.MIN_VALUE so a fresh gate differs from the current game time and resets
         * on its first use.
         */
        private long tick = Long.MIN_VALUE;
        private int radius;
        private BlockPos contact;
        private int emittedPackets;
    }

    private static final long TRIGGER_QI_COST = 10L;
    private static final long LETHAL_SAVE_QI_COST = 150L;
    private static final int LETHAL_SAVE_COOLDOWN_TICKS = 20 * 60;
    private static final double RECHARGE_SHIELD_FRACTION = 0.01D;
    private static final double DHARMA_SHELL_REBUILD_FRACTION = 0.10D;
    private static final double SHIELD_PER_QI = 2.0D;
    private static final double SHIELD_PER_PAYMENT = 20.0D;
    private static final int UPKEEP_INTERVAL_TICKS = 20;
    private static final double MELEE_SHOCKWAVE_RADIUS = 4.5D;
    private static final double MELEE_SHOCKWAVE_BASE_STRENGTH = 0.75D;
    private static final int CLEANUP_INTERVAL_TICKS = 40;
    private static final int READY_CHUNK_WORK_PER_LEVEL_PER_TICK = 8;
    /**
     * 2 | 16 equals 18, the flag value passed to every m_7731_ block write in this class and the
     * value barrierBlockUpdateFlagsForTest returns.
     */
    private static final int BARRIER_BLOCK_FLAGS = 2 | 16;
    private static final double BARRIER_EXTRA_RADIUS = 2.0D;
    private static final double BARRIER_SHELL_HALF_THICKNESS = 0.72D;
    private static final double BARRIER_MIN_SURFACE_RADIUS = 3.95D;
    private static final int DHARMA_MOVEMENT_REFRESH_INTERVAL_TICKS = 10;
    private static final double DHARMA_MOVEMENT_REFRESH_DISTANCE_PER_SCALE = 1.25D;
    private static final double DHARMA_IMMEDIATE_RELOCATION_DISTANCE = 8.0D;
    private static final int DHARMA_INTRUDER_SWEEP_INTERVAL_TICKS = 5;
    private static final int DHARMA_EGRESS_GRACE_TICKS = 40;
    private static final double DHARMA_INTRUDER_QUERY_INFLATION = 1.5D;
    private static final double DHARMA_LIVING_REBOUND_EPSILON = 0.08D;
    private static final double DHARMA_LIVING_MOVEMENT_EPSILON = 1.0E-8D;
    private static final int DHARMA_UNION_PROJECTION_PASSES = 32;
    private static final double DHARMA_REBOUND_OUTWARD_WEIGHT = 0.90D;
    private static final double DHARMA_REBOUND_TANGENT_WEIGHT = 0.44D;
    private static final int DHARMA_LOCAL_REPAIR_PROBES_PER_TICK = 32;
    public static final int MAX_PHYSICAL_BARRIER_QUERY_PROBES = 4096;
    /**
     * 4096 / 2 = 2048 buckets; dharmaDestinationFitsBucketBudget applies the same limit when
     * accepting a new dharma shell.
     */
    private static final int MAX_DHARMA_DESTINATION_BUCKETS = MAX_PHYSICAL_BARRIER_QUERY_PROBES / 2;
    // Buckets span 4 blocks per axis.
    private static final int PHYSICAL_BARRIER_BUCKET_SHIFT = 2;
    private static final int STATUS_SYNC_INTERVAL_TICKS = 5;
    private static final double BARRIER_HIT_TIE_EPSILON = 1.0E-12D;
    private static final int DIFU_REAPER_STATUS_SYNC_INTERVAL_TICKS = 10;
    private static final double STATUS_SYNC_MIN_DELTA = 0.5D;
    /**
     * Near-white dust particle at scale 1.35, shared by the impact, lethal-save and melee
     * shockwave effects.
     */
    private static final DustParticleOptions WHITE_DUST = new DustParticleOptions(new Vector3f(0.96F, 0.98F, 1.0F), 1.35F);
    /**
     * Every live shield state, keyed by dimension and owner UUID. The map is concurrent, but each
     * ShieldState holds plain HashMaps, LinkedHashSets and an ArrayDeque, and its fields are read
     * and written without locking.
     */
    private static final Map<ShieldKey, ShieldState> SHIELDS = new ConcurrentHashMap<>();
    /**
     * Ripple throttles per shield; onServerTick drops a gate whose tick is more than two ticks
     * behind its level's game time, or whose level no longer exists, and unload and stop events
     * clear them too.
     */
    private static final Map<ShieldKey, RippleGate> PERSONAL_RIPPLE_GATES = new ConcurrentHashMap<>();
    /**
     * Barrier positions waiting for their chunk to load before they can be turned back into air.
     * Value sets come from ConcurrentHashMap.newKeySet; forgetPendingBarrierCleanup removes a set
     * once it is empty.
     */
    private static final Map<PendingBarrierCleanupKey, Set<BlockPos>> PENDING_BARRIER_CLEANUP = new ConcurrentHashMap<>();
    /**
     * Per dimension, packed positions of chunks that loaded while pending cleanup or dharma repair
     * work referred to them. drainReadyChunkWork processes up to 8 of them per level on each
     * server tick.
     */
    private static final Map<ResourceKey<Level>, Set<Long>> READY_CHUNK_WORK = new ConcurrentHashMap<>();
    /**
     * Game time at which each UUID may use the lethal save again. Keyed by UUID alone, so the
     * cooldown follows an entity through dimension changes.
     */
    private static final Map<UUID, Long> LETHAL_SAVE_READY = new ConcurrentHashMap<>();
    /**
     * Start-of-tick projectile snapshots, written by snapshotVanillaProjectileSweeps and emptied
     * per dimension at the end of scanVanillaProjectileSweeps.
     */
    private static final Map<ProjectileSweepKey, ProjectileSweepSnapshot> VANILLA_PROJECTILE_SWEEPS = new ConcurrentHashMap<>();
    /**
     * Last accepted collision-box center of each living entity, keyed by dimension and entity
     * UUID; writers use putIfAbsent when seeding, so an existing entry survives repeated
     * start-of-tick passes.
     */
    private static final Map<ShieldKey, LivingMovementSnapshot> DHARMA_ACCEPTED_LIVING_POSITIONS = new ConcurrentHashMap<>();
    /**
     * Keyed by the entity object rather than its UUID, so two objects sharing a UUID keep separate
     * candidates until one is confirmed and the others are dropped.
     */
    private static final Map<LivingEntity, PendingLivingAdmission> DHARMA_PENDING_LIVING_ADMISSIONS = new ConcurrentHashMap<>();
    /**
     * Per entity UUID, a shield key checked by hasDharmaEgress; cleared on server stop.
     */
    private static final Map<UUID, ShieldKey> DHARMA_INTERIOR_ROLLBACKS = new ConcurrentHashMap<>();
    /**
     * Dharma shield snapshots waiting for their player to arrive in the next dimension, keyed by
     * player UUID so a later staging replaces an earlier one.
     */
    private static final Map<UUID, PendingDharmaShieldTransfer> PENDING_DHARMA_SHIELD_TRANSFERS = new ConcurrentHashMap<>();
    private static final int DHARMA_DIMENSION_TRANSFER_EXPIRY_TICKS = 200;
    private static final int DHARMA_LIVING_ADMISSION_EXPIRY_TICKS = 200;
    private static final int LETHAL_SAVE_INVULNERABLE_TICKS = 20;

    /**
     * Result of the public barrier queries. fraction is the position along the probed segment for
     * sweeps, and nearest distance over outer radius for radial bands. terrainBacked marks
     * contacts with solid non-barrier blocks. shellBlockPos, when present, becomes the ripple
     * point; otherwise consumePersonalBarrierHit resolves the point from the hit direction.
     */
    public record PersonalBarrierHit(UUID shieldOwnerId, BlockPos shellBlockPos, Vec3 hitPos, double fraction, boolean terrainBacked) {
        /**
         * Convenience form with no shell block and terrainBacked false.
         */
        public PersonalBarrierHit(UUID shieldOwnerId, Vec3 hitPos, double fraction) {
            this(shieldOwnerId, null, hitPos, fraction, false);
        }
    }

    /**
     * Why a dharma shell rejected a living entity's movement: it crossed the surface, it was found
     * inside without permission, or it moved inward while holding an egress window.
     */
    public enum DharmaLivingEntryReason {
        SWEPT_ENTRY,
        UNAUTHORIZED_INTERIOR,
        EGRESS_MOVED_INWARD
    }

    /**
     * Public view of an entry contact: the shell owner, the fraction along the movement, the
     * contact point, the outward normal there and the reason.
     */
    public record DharmaLivingEntryDecision(
            UUID shieldOwnerId,
            double fraction,
            Vec3 contactPoint,
            Vec3 outwardNormal,
            DharmaLivingEntryReason reason
    ) {
    }

    /**
     * Result of probeActiveBucketHardCapForGameTest. firstRejectedAttempt is one-based, and -1
     * when every attempt was admitted; maxObservedBuckets is the isolated state's high-water mark.
     */
    public record PhysicalBarrierBucketAdmissionProbe(
            int attemptedBuckets,
            int acceptedBuckets,
            int activeBuckets,
            int maxObservedBuckets,
            int firstRejectedAttempt
    ) {
    }

    /**
     * Contact of one projectile sweep against one barrier cell, as computed by
     * physicalBarrierBlockContact with zero inflation.
     */
    public record PhysicalBarrierContactProbe(BlockPos shellBlockPos, Vec3 hitPos, double fraction) {
    }

    /**
     * One barrier update. The block sets are stored as immutable copies.
     */
    public record BarrierUpdateResult(
            UUID shieldOwnerId, long revision, BarrierUpdateOutcome outcome,
            Vec3 targetCenter, Set<BlockPos> previousBlocks, Set<BlockPos> desiredBlocks,
            Set<BlockPos> activeBlocks, Set<BlockPos> claimedBlocks, Set<BlockPos> releasedBlocks
    ) {
        /**
         * Each set is copied into an unmodifiable LinkedHashSet that keeps its order, with null or
         * empty becoming Set.of(). Later edits to the ShieldState sets passed in therefore never
         * show through a published result.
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
     * STABLE comes only from the low-value early return and is not published; COMMITTED means
     * obsolete coverage was released or the shell changed outright; DEFERRED means predecessor
     * coverage was kept because the successor could not be completed; REMOVED is published by
     * removeShield.
     */
    public enum BarrierUpdateOutcome {
        STABLE,
        COMMITTED,
        DEFERRED,
        REMOVED
    }

    /**
     * Returned by cleanupUnindexedOwner: kept because the owner was seen within 40 ticks, removed
     * as stale, or no shield existed for the entity.
     */
    public enum OwnerLookupCleanupResult {
        RETAINED_RECENT,
        REMOVED_STALE,
        NO_SHIELD
    }

    /**
     * Notified by publishBarrierUpdate with each new result, synchronously and in registration
     * order. publishBarrierUpdate iterates a copy of the list, so a listener may add or remove
     * listeners while being called.
     */
    @FunctionalInterface
    public interface BarrierUpdateListener {
        void onBarrierUpdated(BarrierUpdateResult result);
    }

    private PersonalSpiritShieldHandler() {
    }

    /**
     * Whether the target's personal shield can take a direct hit right now, either from its stored
     * shield value or by paying the trigger qi cost.
     */
    public static boolean canInterceptDirectHit(LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_ || !target.m_6084_()) {
            return false;
        }
        if (!hasPersonalShieldEnabled(target)) {
            return false;
        }
        // The stored value is clamped to the current maximum before use, because the maximum
        // follows maximum qi and the dharma state and can drop below what was stored.
        ShieldState state = SHIELDS.get(key(target));
        double maximum = maximumShieldValue(target);
        double available = state == null ? 0.0D : Math.min(state.shieldValue, maximum);
        if (available > 0.0D) {
            return true;
        }
        // With nothing stored, the hit can still be taken by paying the 10 qi trigger cost, which
        // needs a positive maximum because addShieldValue caps at it. Dharma bodies never pay per
        // trigger in triggerAndAbsorb, so they are excluded here.
        return !DharmaBodyManifestationHandler.hasActiveState(target)
                && maximum > 0.0D
                && canSpendQi(target, TRIGGER_QI_COST);
    }

    /**
     * Whether this attack should be left for the personal shield to adjudicate: the attack is
     * blockable, may contest the shield, and the shield is enabled and able to take it.
     */
    public static boolean shouldDeferQiShieldAtAttack(LivingEntity target, DamageSource source) {
        // Same capacity test as canInterceptDirectHit, but first requires the attack to be
        // blockable and the attacker to be allowed to contest this target under the summon,
        // soul-state and sect rules.
        if (target == null
                || source == null
                || !(target.m_9236_() instanceof ServerLevel level)
                || !isBlockableAttack(target, source)
                || !canContestPersonalShield(level, target, source)) {
            return false;
        }
        if (!hasPersonalShieldEnabled(target)) {
            return false;
        }
        ShieldState state = SHIELDS.get(key(target));
        double maximum = maximumShieldValue(target);
        double available = state == null ? 0.0D : Math.min(state.shieldValue, maximum);
        if (available > 0.0D) {
            return true;
        }
        return !DharmaBodyManifestationHandler.hasActiveState(target)
                && maximum > 0.0D
                && canSpendQi(target, TRIGGER_QI_COST);
    }

    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos, float damageEquivalent) {
        return interceptDirectSpellHit(target, hitPos, damageEquivalent, null, null);
    }

    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos, float damageEquivalent,
            Entity attackSource) {
        return interceptDirectSpellHit(target, hitPos, damageEquivalent, attackSource, null);
    }

    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos, float damageEquivalent,
            Entity attackSource, LivingEntity fallbackAttacker, DamageSource quoteSource) {
        // When a quote source is given, the damage first goes through
        // WuCultivationHandler.incomingDamage; the shield is charged the quoted amount, while the
        // after-absorb hook receives the original unquoted amount.
        float quoted = target == null || quoteSource == null ? damageEquivalent
                : WuCultivationHandler.incomingDamage(target, quoteSource, damageEquivalent);
        boolean absorbed = interceptDirectSpellHit(target, hitPos, quoted, attackSource, fallbackAttacker);
        if (absorbed) {
            com.teldavo.cultivation.cultivation.LooseSpiritEffects.afterAbsorbedDirectHit(target, quoteSource, damageEquivalent);
        }
        return absorbed;
    }

    public static boolean interceptDirectSpellHit(LivingEntity target, Vec3 hitPos, float damageEquivalent,
            Entity attackSource, LivingEntity fallbackAttacker) {
        // Non-finite or non-positive damage and missing or non-finite hit positions return false
        // before any state is created.
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)
                || hitPos == null || !finite(hitPos) || !Float.isFinite(damageEquivalent)
                || damageEquivalent <= 0.0F || !canInterceptDirectHit(target)) {
            return false;
        }
        ShieldKey shieldKey = key(target);
        // A state may be created here; consumePersonalBarrierHit parks or removes it again if it
        // turns out empty, so no entry is left for a hit that was not absorbed.
        ShieldState state = SHIELDS.computeIfAbsent(shieldKey, ignored -> new ShieldState());
        // The target is passed as the hit handle, so the owner is used directly instead of being
        // looked up by UUID. No shell block is given, so the ripple point comes from
        // resolvePersonalRippleContact and the direction from the hit position.
        return consumePersonalBarrierHit(
                level, new ShieldLookup(shieldKey, state), target, null, hitPos,
                damageEquivalent, false, attackSource, fallbackAttacker);
    }

    /**
     * Attack-time pass at HIGHEST priority. It cancels the attack only when the shield can absorb
     * all of it, counting one trigger payment; an attack the shield can only partly cover
     * continues, so onLivingHurt can absorb part of it later.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        if (event.isCanceled()) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        DamageSource source = event.getSource();
        // Soul-state control may name a different acting entity; when it names none, the source's
        // m_7639_ entity is used for the permafrost and restraint checks.
        Entity controlledActor = SoulStateHandler.resolveDamageActor(source);
        if (controlledActor == null) {
            controlledActor = source.m_7639_();
        }
        // A PermafrostDomainHandler block on the actor cancels the whole attack, not only the
        // shield's share.
        if (PermafrostDomainHandler.cancelsOutgoingAttack(controlledActor, level.m_46467_())) {
            event.setCanceled(true);
            return;
        }
        // When the equipment set's pre-attack defense handles the event, the shield does not act
        // on it.
        if (EquipmentSetEffectService.tryPreAttackDefense(event)) {
            return;
        }
        // Attackers that are frozen, restrained or imprisoned do not engage the shield.
        if (!isBlockableAttack(target, source) || TimeStasisHandler.isEntityStopped(controlledActor)
                || IceShellRestraintHandler.isRestrained(controlledActor)
                || WaterPrisonHandler.isImprisoned(controlledActor)) {
            return;
        }
        if (!canContestPersonalShield(level, target, source)) {
            return;
        }

        // The raw amount is scaled for the direct entity by ProjectileReflectionSupport before
        // every capacity comparison below.
        float incoming = ProjectileReflectionSupport.scaleGenericDamage(source.m_7640_(), event.getAmount());
        if (incoming <= 0.0F) {
            return;
        }
        Vec3 normal = incomingNormal(target, source);
        boolean melee = isMeleeAttack(source);
        // Leaves without paying qi unless stored value plus one possible trigger payment covers
        // the scaled amount.
        if (!canCoverAfterTrigger(target, incoming)) {
            return;
        }
        // The direct entity is preferred as the attack source for ripple sizing and NPC
        // notification; with none, the controlled actor is used.
        Entity attackSource = source.m_7640_() == null ? controlledActor : source.m_7640_();
        // allowPartial is false here, so triggerAndAbsorb re-checks full coverage before paying.
        float absorbed = triggerAndAbsorb(target, incoming, normal, melee, false, attackSource,
                CombatAttackerResolver.resolve(level, source));
        // Cancel the attack only when the shield absorbs all of it.
        if (absorbed + 0.0001F < incoming) {
            return;
        }

        event.setCanceled(true);
        // A projectile that delivered the blocked attack is discarded so it does not remain in the
        // world.
        discardBlockedProjectile(source);
        playBlockSound(level, target, melee);
    }

    /**
     * Hurt-time pass with allowPartial true: whatever the shield absorbs is taken off the event
     * amount, and the event is cancelled only when nothing remains. Example: 30 incoming with 5
     * stored and qi to pay gives 25 stored, 25 absorbed and the hurt lowered to 5.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled()) {
            return;
        }
        // A full guard from the equipment set takes precedence over the shield.
        if (EquipmentSetEffectService.tryFullGuardAtHurt(event)) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        DamageSource source = event.getSource();
        if (!isBlockableAttack(target, source)) {
            return;
        }
        if (!canContestPersonalShield(level, target, source)) {
            return;
        }
        // The storm-rider hook runs only for blockable hits the attacker may contest, before the
        // damage is prepared.
        PeachSwordStormImbueHandler.tryStormRider(event);
        // preparePersonalShieldDamage supplies the amount the shield works with; zero or less ends
        // the pass.
        float incoming = ProjectileReflectionSupport.preparePersonalShieldDamage(event);
        if (incoming <= 0.0F) {
            return;
        }
        Vec3 normal = incomingNormal(target, source);
        boolean melee = isMeleeAttack(source);
        // Unlike onLivingAttack, the fallback attack source here is the source's m_7639_ entity
        // rather than the soul-state actor.
        Entity attackSource = source.m_7640_() == null ? source.m_7639_() : source.m_7640_();
        float absorbed = triggerAndAbsorb(target, incoming, normal, melee, true, attackSource,
                CombatAttackerResolver.resolve(level, source));
        if (absorbed <= 0.0F) {
            return;
        }
        float remaining = Math.max(0.0F, incoming - absorbed);
        // A remainder at or below 0.0001 is treated as float rounding, so the hit is cancelled
        // rather than lowered to a sliver.
        if (remaining <= 0.0001F) {
            event.setCanceled(true);
            discardBlockedProjectile(source);
        } else {
            event.setAmount(remaining);
        }
        playBlockSound(level, target, melee);
    }

    /**
     * Impact-time pass for projectiles. Generic projectiles are first re-swept along their whole
     * tick path; then a block hit on a dharma terrain-contact cell, or an entity hit on a shielded
     * living entity, may be absorbed and the impact cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (event.isCanceled()) {
            return;
        }
        Projectile projectile = event.getProjectile();
        if (!(projectile.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Terrain-only breach fireballs are left to their own handling; no shield test is made for
        // them.
        if (projectile instanceof TeldavoFireballEntity fireball && fireball.isTerrainOnlyObstacleBreach()) {
            return;
        }

        HitResult hit = event.getRayTraceResult();
        // The sweep runs from where the projectile started this tick to the reported hit point, so
        // a barrier crossed earlier on the path takes precedence over the reported hit.
        if (usesGenericPhysicalShieldSweep(projectile)) {
            VanillaSweepOutcome outcome = adjudicateVanillaProjectileSweep(
                    level, projectile, actualSweepStart(level, projectile), hit.m_82450_(), hit);
            if (outcome == VanillaSweepOutcome.BARRIER_INTERCEPTED) {
                event.setCanceled(true);
                return;
            }
            // Terrain or the hit entity comes before any barrier: the impact goes ahead untouched.
            if (outcome == VanillaSweepOutcome.HARD_CONTACT_FIRST) {
                return;
            }
        }
        // A block hit on something other than a barrier block may still be a solid cell a dharma
        // shell recorded as terrain contact.
        if (hit instanceof BlockHitResult blockHit && !isPhysicalPersonalShieldBarrier(level.m_8055_(blockHit.m_82425_()))) {
            ShieldLookup terrainLookup = findPersonalTerrainShieldAt(level, blockHit.m_82425_(), projectile);
            if (terrainLookup == null) {
                return;
            }
            // Estimated damage is raised to at least 1 so even weak projectiles spend shield
            // value.
            float damageEstimate = Math.max(1.0F, estimateProjectileDamage(projectile));
            if (consumePersonalBarrierHit(level, terrainLookup, null, blockHit.m_82425_(),
                    blockHit.m_82450_(), damageEstimate, true, projectile)) {
                event.setCanceled(true);
                // A firework whose fuse is due has its life wound back before the discard, so
                // discarding it does not set it off.
                neutralizeFuseDueFireworkBeforeBarrierDiscard(projectile);
                projectile.m_146870_();
            }
            return;
        }
        if (hit instanceof EntityHitResult entityHit) {
            // Only living targets passing m_6084_ and other than the projectile's m_19749_ entity
            // are considered.
            if (!(entityHit.m_82443_() instanceof LivingEntity target)
                    || !target.m_6084_()
                    || target == projectile.m_19749_()) {
                return;
            }
            if (!hasPersonalShieldEnabled(target)) {
                return;
            }
            LivingEntity projectileOwner = combatOwnerOf(level, projectile);
            // A projectile with no resolvable owner may contest; one with an owner must pass the
            // contest rules against the target.
            if (projectileOwner != null && !canContestPersonalShield(level, target, projectileOwner)) {
                return;
            }
            float damageEstimate = estimateProjectileDamage(projectile);
            if (damageEstimate <= 0.0F) {
                return;
            }
            // The impact is cancelled only when the shield can cover the whole estimate; otherwise
            // the impact proceeds and the attack and hurt passes handle the damage.
            if (!canCoverAfterTrigger(target, damageEstimate)) {
                return;
            }
            // Normal points from the target's center to the projectile's mid-height.
            Vec3 normal = projectile.m_20182_().m_82520_(0.0D, projectile.m_20206_() * 0.5D, 0.0D)
                    .m_82546_(centerOf(target));
            float absorbed = triggerAndAbsorb(target, damageEstimate, safeNormal(normal, target.m_20154_()), false, false, projectile);
            if (absorbed + 0.0001F < damageEstimate) {
                return;
            }
            event.setCanceled(true);
            neutralizeFuseDueFireworkBeforeBarrierDiscard(projectile);
            projectile.m_146870_();
            playBlockSound(level, target, false);
        }
    }

    /**
     * Detonation pass: for every shield whose placed or terrain cells touch the affected blocks or
     * their neighbours, shows one ripple at the contact nearest the blast and notifies an NPC
     * owner. No shield value is spent here.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Reset before any early return, so the game-test counter always describes the latest
        // explosion.
        lastExplosionRippleContacts = 0;
        if (!(event.getLevel() instanceof ServerLevel level) || event.getAffectedBlocks().isEmpty()) {
            return;
        }
        Vec3 origin = event.getExplosion().getPosition();
        Entity source = event.getExplosion().m_253049_();
        // Packed positions already examined; neighbourhoods of adjacent affected blocks overlap
        // heavily, and each cell is looked up only once.
        Set<Long> visited = new HashSet<>();
        Map<ShieldKey, ExplosionRippleContact> contacts = new HashMap<>();
        // Check every affected block and its neighbours for shield contact, keeping the contact
        // nearest to the explosion per shield.
        for (BlockPos affected : event.getAffectedBlocks()) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        BlockPos candidate = affected.m_7918_(dx, dy, dz).m_7949_();
                        if (visited.add(candidate.m_121878_())) {
                            // Both lookups run, so a cell tracked as a barrier for one shield and
                            // as a terrain contact for another records a contact for each.
                            rememberExplosionRippleContact(contacts, findPersonalShieldAt(level, candidate, source),
                                    candidate, origin);
                            rememberExplosionRippleContact(contacts,
                                    findPersonalTerrainShieldAt(level, candidate, source), candidate, origin);
                        }
                    }
                }
            }
        }
        lastExplosionRippleContacts = contacts.size();
        for (ExplosionRippleContact contact : contacts.values()) {
            ShieldLookup lookup = contact.lookup();
            Entity indexedOwner = level.m_8791_(lookup.key().entityId());
            // Owner comes from the level's index, or from a game-test lease when the owner is not
            // indexed.
            LivingEntity owner = resolvedShieldOwner(indexedOwner, lookup.state());
            if (owner == null || !owner.m_6084_()) {
                continue;
            }
            Vec3 rippleCenter = Vec3.m_82512_(contact.pos());
            // The fallback normal points from the contact back toward the explosion origin; dharma
            // shells use the geometry's surface normal at the contact instead.
            Vec3 surfaceNormal = personalRippleSurfaceNormal(lookup.state(), owner, rippleCenter,
                    rippleCenter.m_82546_(origin).m_82490_(-1.0D));
            emitPersonalBarrierRipple(level, lookup.key(), rippleCenter, surfaceNormal, source);
            notifyNpcAttacker(owner, source);
        }
    }

    private static void rememberExplosionRippleContact(Map<ShieldKey, ExplosionRippleContact> contacts,
            ShieldLookup lookup, BlockPos pos, Vec3 origin) {
        if (lookup == null) {
            return;
        }
        // Squared distance from the block center to the explosion origin.
        double distance = Vec3.m_82512_(pos).m_82557_(origin);
        ExplosionRippleContact current = contacts.get(lookup.key());
        // Nearer contacts win; ties are broken by packed block position so the choice is stable.
        if (current == null || distance < current.distanceSqr() - 1.0E-7D
                || Math.abs(distance - current.distanceSqr()) <= 1.0E-7D && pos.m_121878_() < current.pos().m_121878_()) {
            contacts.put(lookup.key(), new ExplosionRippleContact(lookup, pos.m_7949_(), distance));
        }
    }

    /**
     * Records projectile positions at the start of the level tick and checks projectile sweeps
     * against shields before they move.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLevelTickStart(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // Snapshots are taken before the preflight, so a projectile caught in preflight has its
        // snapshot dropped and the end-of-tick scan does not sweep it again.
        snapshotVanillaProjectileSweeps(level);
        preflightGenericProjectileSweeps(level);
    }

    /**
     * End-of-tick pass at HIGHEST priority: each eligible projectile is swept from its
     * start-of-tick snapshot to where it ended, catching barriers crossed in flight that raised no
     * impact event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLevelTickEnd(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        scanVanillaProjectileSweeps(level, level.m_46467_());
    }



    /** 每个维度在本 tick 开始时记录的投射物位置与速度。 */

    private static void snapshotVanillaProjectileSweeps(ServerLevel level) {
        ResourceKey<Level> dimension = level.m_46472_();
        // This dimension's old snapshots are dropped first, so a projectile that is no longer
        // eligible leaves no entry behind.
        VANILLA_PROJECTILE_SWEEPS.keySet().removeIf(k -> k.dimension().equals(dimension));
        boolean livingBarrierActive = hasActiveDharmaBarrierAuthority(level);
        // Without living-barrier authority, accepted and pending living positions for the
        // dimension are discarded rather than kept stale.
        if (!livingBarrierActive) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.keySet().removeIf(k -> k.dimension().equals(dimension));
            DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry ->
                    entry.getValue().dimension().equals(dimension));
        }
        boolean projectileBarrierActive = hasArmedDharmaBarrier(level);
        // Nothing to record when neither barrier kind is active.
        if (!projectileBarrierActive && !livingBarrierActive) {
            return;
        }
        long now = level.m_46467_();
        if (livingBarrierActive) prunePendingDharmaLivingAdmissions(level, now);
        for (Entity entity : level.m_8583_()) {
            // A pending join position, when confirmed, is written first; putIfAbsent then leaves
            // it, or any older accepted position, in place.
            if (livingBarrierActive && entity instanceof LivingEntity living
                    && living.m_6084_() && !living.m_5833_()) {
                confirmPendingDharmaLivingAdmission(level, living);
                DHARMA_ACCEPTED_LIVING_POSITIONS.putIfAbsent(
                        new ShieldKey(dimension, living.m_20148_()),
                        new LivingMovementSnapshot(
                                living.m_20191_().m_82399_(), now));
            }
            // Position, velocity and current game time are recorded; put overwrites, since this
            // dimension's old entries were cleared above.
            if (projectileBarrierActive && entity instanceof Projectile projectile
                    && eligibleGenericProjectile(projectile)) {
                VANILLA_PROJECTILE_SWEEPS.put(
                        new ProjectileSweepKey(dimension, projectile.m_20148_()),
                        new ProjectileSweepSnapshot(
                                projectile.m_20182_(), projectile.m_20184_(), now));
            }
        }
    }

    /**
     * Records a joining living entity's center as a pending admission. It runs at LOWEST with
     * receiveCanceled, so it sees a cancel by other listeners and drops the candidate instead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        if (event.isCanceled() || !living.m_6084_() || living.m_5833_()
                || !hasActiveDharmaBarrierAuthority(level)) {
            removePendingDharmaLivingAdmission(level.m_46472_(), living);
            return;
        }
        // 以最低优先级运行，让其它监听者先有机会取消；重复实体 ID 由下方拒绝。
        Entity indexed = level.m_8791_(living.m_20148_());
        // Another object is already indexed under this UUID: the newcomer gets no candidate, and
        // any one it had is removed.
        if (indexed != null && indexed != living) {
            removePendingDharmaLivingAdmission(level.m_46472_(), living);
            return;
        }
        Vec3 candidateCenter = living.m_20191_().m_82399_();
        if (!finite(candidateCenter)) return;
        // Keyed by the entity object so a duplicate-UUID entity cannot overwrite this one's
        // candidate.
        DHARMA_PENDING_LIVING_ADMISSIONS.put(living, new PendingLivingAdmission(
                level.m_46472_(), living.m_20148_(), candidateCenter, level.m_46467_()));
    }

    /** 加入事件最终被取消时，丢弃该实体的待入场候选。 */
    @SubscribeEvent(priority = EventPriority.MONITOR, receiveCanceled = true)
    public static void onEntityJoinLevelFinal(EntityJoinLevelEvent event) {
        // MONITOR is the last Forge priority, so the cancel state seen here is final.
        if (!event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        removePendingDharmaLivingAdmission(level.m_46472_(), living);
    }

    /** 为尚无记录的存活实体补记首个位置。 */
    private static void seedMissingDharmaLivingPositions(ServerLevel level) {
        // Runs only while the level has barrier authority; it is called after a dharma shield
        // arrives in a new dimension.
        if (level == null || !hasActiveDharmaBarrierAuthority(level)) {
            return;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        long now = level.m_46467_();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof LivingEntity living
                    && living.m_6084_() && !living.m_5833_()) {
                confirmPendingDharmaLivingAdmission(level, living);
                DHARMA_ACCEPTED_LIVING_POSITIONS.putIfAbsent(
                        new ShieldKey(dimension, living.m_20148_()),
                        new LivingMovementSnapshot(
                                living.m_20191_().m_82399_(), now));
            }
        }
    }

    private static void confirmPendingDharmaLivingAdmission(ServerLevel level,
                                                            LivingEntity living) {
        // Only an entity that the level indexes under its UUID as this very object may be
        // confirmed.
        if (level == null || living == null
                || level.m_8791_(living.m_20148_()) != living) {
            return;
        }
        PendingLivingAdmission pending = DHARMA_PENDING_LIVING_ADMISSIONS.get(living);
        // The candidate must belong to this dimension and UUID; a record from another level is
        // left alone.
        if (pending == null || !pending.dimension().equals(level.m_46472_())
                || !pending.entityId().equals(living.m_20148_())) {
            return;
        }
        // putIfAbsent keeps an accepted position already recorded for the entity; the join center
        // is used only as a first position.
        DHARMA_ACCEPTED_LIVING_POSITIONS.putIfAbsent(
                new ShieldKey(level.m_46472_(), living.m_20148_()),
                new LivingMovementSnapshot(pending.center(), pending.gameTime()));
        // The two-argument remove deletes the entry only if it still holds this record.
        DHARMA_PENDING_LIVING_ADMISSIONS.remove(living, pending);
        // 同维度同 UUID 的其它候选对象一并清除。
        DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry ->
                entry.getKey() != living
                        && entry.getValue().dimension().equals(level.m_46472_())
                        && entry.getValue().entityId().equals(living.m_20148_()));
    }

    /** 清除本维度中已失效、被同 UUID 实体取代或超过 200 tick 的候选。 */
    private static void prunePendingDharmaLivingAdmissions(ServerLevel level,
                                                           long currentGameTime) {
        // Drops this dimension's candidates whose entity fails the m_213877_, m_6084_ or m_5833_
        // checks, whose UUID is indexed to another object, or whose age is negative or above 200
        // ticks. Example: recorded at 1000, pruned at 1201.
        ResourceKey<Level> dimension = level.m_46472_();
        DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry -> {
            LivingEntity candidate = entry.getKey();
            PendingLivingAdmission pending = entry.getValue();
            if (!pending.dimension().equals(dimension)) return false;
            Entity indexed = level.m_8791_(pending.entityId());
            long age = currentGameTime - pending.gameTime();
            return candidate.m_213877_() || !candidate.m_6084_() || candidate.m_5833_()
                    || indexed != null && indexed != candidate || age < 0L || age > 200L;
        });
    }

    private static void removePendingDharmaLivingAdmission(ResourceKey<Level> dimension,
                                                           LivingEntity living) {
        // Only this dimension's record is removed, and only if it is still the stored one.
        PendingLivingAdmission pending = DHARMA_PENDING_LIVING_ADMISSIONS.get(living);
        if (pending != null && pending.dimension().equals(dimension)) {
            DHARMA_PENDING_LIVING_ADMISSIONS.remove(living, pending);
        }
    }

    /** 按快照位置到当前位置的线段扫描投射物；结束后清空本维度的快照。 */
    private static int scanVanillaProjectileSweeps(ServerLevel level, long currentGameTime) {
        ResourceKey<Level> dimension = level.m_46472_();
        // With no armed dharma barrier in the level, snapshots are cleared and nothing is swept.
        if (!hasArmedDharmaBarrier(level)) {
            VANILLA_PROJECTILE_SWEEPS.keySet().removeIf(k -> k.dimension().equals(dimension));
            return 0;
        }
        int intercepted = 0;
        // Eligible projectiles are gathered first and swept afterward, so discarding one does not
        // happen while the level's entity collection is being iterated.
        List<Projectile> projectiles = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Projectile projectile && eligibleGenericProjectile(projectile)) {
                projectiles.add(projectile);
            }
        }
        for (Projectile projectile : projectiles) {
            ProjectileSweepKey key =
                    new ProjectileSweepKey(dimension, projectile.m_20148_());
            // remove both reads and consumes the snapshot, so each is used at most once.
            ProjectileSweepSnapshot snapshot = VANILLA_PROJECTILE_SWEEPS.remove(key);
            // A projectile with no snapshot, such as one that appeared during the tick, falls back
            // to its prev-position fields and current velocity.
            if (snapshot == null) {
                Vec3 prev = new Vec3(
                        projectile.f_19790_, projectile.f_19791_, projectile.f_19792_);
                snapshot = new ProjectileSweepSnapshot(
                        prev, projectile.m_20184_(), currentGameTime);
            }
            Vec3 end = projectile.m_20182_();
            // Paths that do not look like one tick of ordinary travel are skipped.
            if (!credibleSameTickTravel(projectile, snapshot, end, currentGameTime)) {
                continue;
            }
            VanillaSweepOutcome outcome =
                    adjudicateVanillaProjectileSweep(level, projectile,
                            snapshot.position(), end, null);
            if (outcome != VanillaSweepOutcome.BARRIER_INTERCEPTED) {
                continue;
            }
            intercepted++;
        }
        // Clears leftovers, such as snapshots of projectiles that stopped being eligible during
        // the tick.
        VANILLA_PROJECTILE_SWEEPS.keySet().removeIf(k -> k.dimension().equals(dimension));
        return intercepted;
    }

    /** 预检投射物下一 tick 的移动线段。 */
    private static int preflightGenericProjectileSweeps(ServerLevel level) {
        // Skipped entirely when no dharma barrier is armed in the level.
        if (!hasArmedDharmaBarrier(level)) {
            return 0;
        }
        List<Projectile> projectiles = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Projectile projectile && eligibleGenericProjectile(projectile)) {
                projectiles.add(projectile);
            }
        }
        int intercepted = 0;
        for (Projectile projectile : projectiles) {
            Vec3 start = projectile.m_20182_();
            // Only a firework whose fuse is due this tick gets a predicted movement; every other
            // projectile returns null and is skipped.
            Vec3 movement = preDamagePreflightMovement(projectile);
            // A missing, non-finite or zero-length movement is not swept.
            if (movement == null
                    || !finite(start) || !finite(movement)
                    || movement.m_82556_() <= 1.0E-12) {
                continue;
            }
            Vec3 end = start.m_82549_(movement);
            if (adjudicateVanillaProjectileSweep(level, projectile, start, end, null)
                    == VanillaSweepOutcome.BARRIER_INTERCEPTED) {
                // The intercepted projectile's snapshot is dropped so the end-of-tick scan does
                // not sweep it again.
                VANILLA_PROJECTILE_SWEEPS.remove(
                        new ProjectileSweepKey(level.m_46472_(), projectile.m_20148_()));
                intercepted++;
            }
        }
        return intercepted;
    }

    /** 判定线段是否先撞上屏障；命中并成功扣除护盾时把投射物放到命中点并丢弃。 */
    private static VanillaSweepOutcome adjudicateVanillaProjectileSweep(ServerLevel level,
                                                                       Projectile projectile,
                                                                       Vec3 start,
                                                                       Vec3 end,
                                                                       HitResult terminalHit) {
        // Ineligible projectiles, non-finite points and paths of squared length at most 1e-12
        // yield NONE.
        if (!eligibleGenericProjectile(projectile) || !finite(start) || !finite(end)
                || start.m_82557_(end) <= 1.0E-12) {
            return VanillaSweepOutcome.NONE;
        }
        // SectProtectionDomeHandler returns one barrier hit along the path, which may be a sect
        // barrier or a personal shield.
        LivingEntity owner = ProjectileCountermeasureRules.resolveLivingOwner(projectile, level);
        SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findProjectileBarrier(level,
                projectile, start, end, owner, ProjectileCountermeasureRules.countermeasureReach(projectile), start);
        if (barrier == null) {
            return VanillaSweepOutcome.NONE;
        }
        // Terrain or the terminal entity reached first wins, and the barrier is not charged.
        if (terminalContactPrecedesProjectileBarrier(level, projectile, start, end, barrier, terminalHit)) {
            return VanillaSweepOutcome.HARD_CONTACT_FIRST;
        }
        // Damage is estimated from the projectile type and raised to at least 1.
        float damage = Math.max(1.0F, estimateProjectileDamage(projectile));
        if (!barrier.isPersonalShield()) {
            // Sect barrier: charged through the dome handler; if it declines, the projectile keeps
            // flying.
            if (!SectProtectionDomeHandler.consumeProjectileBarrierHit(level, barrier, damage)) {
                return VanillaSweepOutcome.NONE;
            }
            neutralizeFuseDueFireworkBeforeBarrierDiscard(projectile);
            // The projectile is placed at the barrier hit and discarded, after any due firework
            // fuse is wound back.
            projectile.m_146884_(barrier.hitPos());
            projectile.m_146870_();
            return VanillaSweepOutcome.BARRIER_INTERCEPTED;
        }
        PersonalBarrierHit personal = barrier.personalShieldHit();
        // Personal shield: charged through the public consumePersonalBarrierHit with the
        // projectile as attack source; if it declines, the projectile keeps flying.
        if (!consumePersonalBarrierHit(level, personal, damage, projectile)) {
            return VanillaSweepOutcome.NONE;
        }
        neutralizeFuseDueFireworkBeforeBarrierDiscard(projectile);
        projectile.m_146884_(personal.hitPos());
        projectile.m_146870_();
        return VanillaSweepOutcome.BARRIER_INTERCEPTED;
    }

    private static boolean eligibleGenericProjectile(Projectile projectile) {
        // Eligible only if the projectile passes the m_213877_ and m_6084_ checks, takes the
        // generic sweep path, can update and is not stopped by TimeStasisHandler.
        return projectile != null && !projectile.m_213877_() && projectile.m_6084_()
                && usesGenericPhysicalShieldSweep(projectile) && projectile.canUpdate()
                && !TimeStasisHandler.isEntityStopped(projectile);
    }

    /** 预测引信本 tick 到期的烟花的移动；其它情况返回 null。 */
    private static Vec3 preDamagePreflightMovement(Projectile projectile) {
        if (projectile instanceof FireworkRocketEntity firework
                && fireworkFuseDueThisTick(firework)) {
            Entity owner = firework.m_19749_();
            // A fuse-due firework whose m_37079_ flag is false and whose living owner passes
            // m_21255_ within squared distance 4.0, that is 2 blocks, gets no prediction.
            if (!firework.m_37079_() && owner instanceof LivingEntity living
                    && living.m_21255_()
                    && firework.m_20280_(living) <= 4.0) {
                return null;
            }
            Vec3 movement = firework.m_20184_();
            if (firework.m_37079_()) return movement;
            // Otherwise the velocity is scaled horizontally by 1.15, or by 1.0 when f_19862_ is
            // set, and 0.04 is added on y; fireworks with the m_37079_ flag keep their velocity.
            // Example: (1, 0, 0.5) becomes (1.15, 0.04, 0.575).
            double horizontalAcceleration = firework.f_19862_ ? 1.0 : 1.15;
            return movement.m_82542_(horizontalAcceleration, 1.0,
                    horizontalAcceleration).m_82520_(0.0, 0.04D, 0.0);
        }
        return null;
    }

    private static boolean fireworkFuseDueThisTick(FireworkRocketEntity firework) {
        // Writes the entity into a fresh tag and compares its Life and LifeTime entries; the fuse
        // is due once Life has reached LifeTime.
        CompoundTag state = firework.m_20240_(new CompoundTag());
        return state.m_128451_("Life") >= state.m_128451_("LifeTime");
    }

    /** 丢弃前回拨引信到期烟花的寿命，使其不会爆炸。 */
    private static void neutralizeFuseDueFireworkBeforeBarrierDiscard(Projectile projectile) {
        if (projectile instanceof FireworkRocketEntity firework
                && fireworkFuseDueThisTick(firework)) {
            CompoundTag state = firework.m_20240_(new CompoundTag());
            // LifeTime becomes at least 2 and Life is set two below it, then the tag is loaded
            // back into the entity. Example: Life 30, LifeTime 30 becomes Life 28, LifeTime 30.
            int safeLifeTime = Math.max(2, state.m_128451_("LifeTime"));
            state.m_128405_("LifeTime", safeLifeTime);
            state.m_128405_("Life", Math.max(0, safeLifeTime - 2));
            firework.m_7378_(state);
        }
    }

    /** 终点是实体且其在线段上的位置严格早于屏障命中点时返回 true。 */
    private static boolean entityTerminalPrecedesBarrier(Vec3 start, Vec3 end,
                                                         SectProtectionDomeHandler.BarrierHit barrier,
                                                         HitResult terminalHit) {
        if (!(terminalHit instanceof EntityHitResult)) return false;
        // The terminal hit point is projected onto the path; it must come more than 1e-7 before
        // the barrier's fraction, so an exact tie goes to the barrier.
        double terminalFraction = segmentFraction(start, end, terminalHit.m_82450_());
        return terminalFraction < barrier.fraction() - 1.0E-7;
    }

    private static boolean usesGenericPhysicalShieldSweep(Projectile projectile) {
        if (projectile == null) return false;
        // Terrain-only fireballs and the four listed projectile types never use the generic sweep;
        // any other projectile does.
        if (projectile instanceof TeldavoFireballEntity fireball
                && fireball.isTerrainOnlyObstacleBreach()) return false;
        return !(projectile instanceof BloodSpikeEntity)
                && !(projectile instanceof FrostMirrorShardEntity)
                && !(projectile instanceof SurgingWaveProjectileEntity)
                && !(projectile instanceof TalismanProjectileEntity);
    }

    private static Vec3 actualSweepStart(ServerLevel level, Projectile projectile) {
        // Prefers this tick's snapshot; otherwise the prev-position fields, and the current
        // position when those are not finite.
        ProjectileSweepSnapshot snapshot = VANILLA_PROJECTILE_SWEEPS.get(
                new ProjectileSweepKey(level.m_46472_(), projectile.m_20148_()));
        if (snapshot != null
                && snapshotAgeIsCurrentTick(snapshot.gameTime(), level.m_46467_())
                && finite(snapshot.position())) {
            return snapshot.position();
        }
        Vec3 previous = new Vec3(projectile.f_19790_, projectile.f_19791_, projectile.f_19792_);
        return finite(previous) ? previous : projectile.m_20182_();
    }

    private static boolean credibleSameTickTravel(Projectile projectile,
                                                  ProjectileSweepSnapshot snapshot,
                                                  Vec3 end,
                                                  long currentGameTime) {
        // Rejects stale or non-finite data, paths of at most 1e-6 and paths far longer than the
        // snapshot speed. Example: speed 1.5 allows up to max(2, 1.5 × 2 + 1) = 4 blocks; with the
        // m_20092_ check true, only 1.5 + 0.75 = 2.25.
        if (snapshot == null || !snapshotAgeIsCurrentTick(
                snapshot.gameTime(), currentGameTime)
                || !finite(snapshot.position()) || !finite(snapshot.velocity()) || !finite(end)) {
            return false;
        }
        double actual = end.m_82554_(snapshot.position());
        if (actual <= 1.0E-6) return false;
        double expected = snapshot.velocity().m_82553_();
        // 已处理过的投射物，其上一位置须与快照起点一致。
        Vec3 recordedPrevious = new Vec3(
                projectile.f_19790_, projectile.f_19791_, projectile.f_19792_);
        if (ProjectileCountermeasureRules.isProcessed(projectile)
                && finite(recordedPrevious)
                && recordedPrevious.m_82557_(snapshot.position()) > 1.0E-6) {
            return false;
        }
        if (projectile.m_20092_() && actual > expected + 0.75) return false;
        return actual <= Math.max(2.0, expected * 2.0 + 1.0);
    }

    /** 快照时间等于当前 tick 或恰好早一 tick 时视为有效。 */
    private static boolean snapshotAgeIsCurrentTick(long snapshotGameTime,
                                                    long currentGameTime) {
        // The Long.MAX_VALUE guard keeps snapshotGameTime + 1 from overflowing. Example: a
        // snapshot at 500 counts as current at 500 and 501, not at 502.
        return currentGameTime == snapshotGameTime
                || snapshotGameTime != Long.MAX_VALUE
                && currentGameTime == snapshotGameTime + 1L;
    }

    /**
     * True only for a non-null vector whose three components are all finite.
     */
    private static boolean finite(Vec3 value) { return value != null && Double.isFinite(value.f_82479_)
            && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_); }

    private static boolean hasArmedDharmaBarrier(ServerLevel level) {
        // True when some shield in this dimension has dharma geometry and an owner that can
        // intercept; every projectile sweep pass is skipped otherwise.
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)
                    || entry.getValue().dharmaBarrierGeometry == null) continue;
            Entity owner = level.m_8791_(entry.getKey().entityId());
            if (shieldStateCanIntercept(owner, entry.getValue())) return true;
        }
        return false;
    }

    /**
     * Runs one sweep with no terminal hit and reports only whether it intercepted.
     */
    public static boolean sweepVanillaProjectileForGameTest(ServerLevel level,
                                                            Projectile projectile,
                                                            Vec3 start,
                                                            Vec3 end) {
        return adjudicateVanillaProjectileSweep(
                level, projectile, start, end, null)
                == VanillaSweepOutcome.BARRIER_INTERCEPTED;
    }

    public static boolean sweepProjectileWithTerminalForGameTest(ServerLevel level,
                                                                 Projectile projectile,
                                                                 Vec3 start,
                                                                 Vec3 end,
                                                                 HitResult terminalHit) {
        return adjudicateVanillaProjectileSweep(
                level, projectile, start, end, terminalHit)
                == VanillaSweepOutcome.BARRIER_INTERCEPTED;
    }

    public static void snapshotVanillaProjectileSweepsForGameTest(ServerLevel level) {
        if (level != null) snapshotVanillaProjectileSweeps(level);
    }

    /**
     * Runs the start-of-tick phase as onLevelTickStart does and returns how many projectiles the
     * preflight intercepted.
     */
    public static int runGenericProjectileStartPhaseForGameTest(ServerLevel level) {
        if (level == null) return 0;
        snapshotVanillaProjectileSweeps(level);
        return preflightGenericProjectileSweeps(level);
    }

    public static int scanVanillaProjectileSweepsForGameTest(ServerLevel level,
                                                             long currentGameTime) {
        return level == null ? 0 : scanVanillaProjectileSweeps(
                level, currentGameTime);
    }

    public static boolean usesGenericPhysicalShieldSweepForGameTest(Projectile projectile) {
        return usesGenericPhysicalShieldSweep(projectile);
    }

    public static float projectileShieldDamageForGameTest(Projectile projectile) {
        return projectile == null ? 0.0F : estimateProjectileDamage(projectile);
    }

    public static Vec3 preDamagePreflightMovementForGameTest(Projectile projectile) {
        return projectile == null ? null : preDamagePreflightMovement(projectile);
    }



    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Per-entity tick at HIGHEST priority: creates a parked state for a dharma body that lacks
        // one, removes shields whose owner is gone or no longer eligible, recharges per elapsed 20
        // ticks, and reconciles the barrier and status while value remains.
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ShieldKey key = key(entity);
        ShieldState state = SHIELDS.get(key);
        if (state == null) {
            // No state yet: only an active dharma body gets one, starting empty and parked with no
            // blocks.
            if (DharmaBodyManifestationHandler.hasActiveState(entity)) {
                state = new ShieldState();
                state.lastUpkeepTick = level.m_46467_();
                state.lastOwnerObservedTick = level.m_46467_();
                SHIELDS.put(key, state);
                parkDepletedDharmaShield(level, key, entity, state);
            }
            return;
        }
        // An owner failing m_6084_ or no longer eligible loses its shield and barrier at once.
        if (!entity.m_6084_() || !hasPersonalShieldEnabled(entity)) {
            removeShield(level, key, state);
            return;
        }

        double maximum = maximumShieldValue(entity);
        // clamped reports whether the value had to change, and forces the status sync at the end
        // when it did.
        boolean clamped = clampShieldValue(entity, state);
        long now = level.m_46467_();
        state.lastOwnerObservedTick = now;
        // A first tick anchors the upkeep clock instead of counting intervals from zero.
        if (state.lastUpkeepTick <= 0L) {
            state.lastUpkeepTick = now;
        }
        // Recharge once per elapsed second while the shield is below its maximum.
        while (maximum > 0.0D && now - state.lastUpkeepTick >= 20L) {
            // Each iteration accounts for one 20-tick interval. Example: 65 ticks elapsed runs
            // three times and leaves the clock 5 ticks behind now; a full shield still advances
            // the clock without paying.
            state.lastUpkeepTick += 20L;
            if (state.shieldValue >= maximum) {
                continue;
            }
            // Cost comes from DharmaBodyScaleRules on maximum qi; canPayShieldRecharge requires
            // the dharma reserve to remain after paying, and each paid interval adds 1% of the
            // maximum. Example: maximum 1000 adds 10 per interval.
            long rechargeCost = DharmaBodyScaleRules.upkeepCost(maximumQi(entity));
            if (rechargeCost > 0L && canPayShieldRecharge(entity, rechargeCost)
                    && spendQi(entity, rechargeCost)) {
                addShieldValue(entity, state, maximum * 0.01D);
            }
        }
        // A zero maximum or an empty shield ends the tick: dharma bodies keep a parked state,
        // others lose it.
        if (maximum <= 0.0D || state.shieldValue <= 0.0D) {
            if (DharmaBodyManifestationHandler.hasActiveState(entity)) {
                parkDepletedDharmaShield(level, key, entity, state);
            } else {
                removeShield(level, key, state);
            }
            return;
        }
        // Barrier reconciliation and the intruder sweep run before the status sync.
        updatePersonalBarrierBlocksAndLivingCollisions(level, key, entity, state);
        syncShieldStatus(level, entity, state, clamped);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingTickFinal(LivingEvent.LivingTickEvent event) {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityTeleport(EntityTeleportEvent event) {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onEntityTeleportFinal(EntityTeleportEvent event) {
    }

    private static void enforceDharmaTeleport(EntityTeleportEvent event) {
    }

    public static Vec3 clampDharmaLivingMovement(
            ServerLevel level,
            LivingEntity living,
            Vec3 startFeet,
            Vec3 desiredFeet
    ) {
        // The desired position is accepted only for a live, non-spectator entity in this level
        // with finite coordinates; otherwise the entity stays at its start position.
        return level != null
                && living != null
                && startFeet != null
                && desiredFeet != null
                && living.m_9236_() == level
                && living.m_6084_()
                && !living.m_5833_()
                && Double.isFinite(startFeet.f_82479_)
                && Double.isFinite(startFeet.f_82480_)
                && Double.isFinite(startFeet.f_82481_)
                && Double.isFinite(desiredFeet.f_82479_)
                && Double.isFinite(desiredFeet.f_82480_)
                && Double.isFinite(desiredFeet.f_82481_)
                ? desiredFeet : startFeet;
    }

    public static DharmaLivingEntryDecision adjudicateDharmaLivingMovementForGameTest(
            LivingEntity living,
            Vec3 acceptedCenter,
            Vec3 currentCenter
    ) {
        return null;
    }

    public static boolean enforceDharmaLivingEntryForGameTest(LivingEntity living) {
        return living != null && living.m_9236_() instanceof ServerLevel;
    }

    public static Vec3 acceptedDharmaLivingPositionForGameTest(LivingEntity living) {
        if (living == null || !(living.m_9236_() instanceof ServerLevel)) {
            return null;
        }
        // Returns the recorded accepted center, not the entity's live position.
        LivingMovementSnapshot snapshot = DHARMA_ACCEPTED_LIVING_POSITIONS.get(key(living));
        return snapshot == null ? null : snapshot.center();
    }

    public static Vec3 pendingDharmaLivingPositionForGameTest(LivingEntity living) {
        if (living == null || !(living.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        // Pending candidates are looked up by object, and only this level's record is returned.
        PendingLivingAdmission pending = DHARMA_PENDING_LIVING_ADMISSIONS.get(living);
        return pending == null || !pending.dimension().equals(level.m_46472_()) ? null : pending.center();
    }

    public static boolean grantDharmaLivingEgressForGameTest(
            LivingEntity shieldOwner,
            LivingEntity intruder
    ) {
        return false;
    }

    public static boolean runDueDharmaIntruderSweepForGameTest(LivingEntity shieldOwner) {
        if (shieldOwner == null || !(shieldOwner.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldKey shieldKey = key(shieldOwner);
        ShieldState state = SHIELDS.get(shieldKey);
        if (state == null || state.dharmaBarrierGeometry == null) {
            return false;
        }
        // The sweep only discards the recorded egress windows.
        state.dharmaLivingEgressUntil.clear();
        return true;
    }

    public static boolean hasDharmaLivingEgressForGameTest(
            LivingEntity shieldOwner,
            LivingEntity intruder
    ) {
        return false;
    }

    public static boolean dharmaLivingSweepRequiredForGameTest(
            long revisionBefore,
            long revisionAfter,
            DharmaBodyProtectionGeometry geometryBefore,
            DharmaBodyProtectionGeometry geometryAfter
    ) {
        return false;
    }

    public static double dharmaLivingCollisionInflationForGameTest(LivingEntity living) {
        return living == null ? 0.0D : livingDharmaCollisionInflation(living);
    }

    /**
     * Final damage pass at HIGH priority, used only for lethal amounts.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.isCanceled()) {
            return;
        }
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // Only amounts at or above the target's m_21223_ value, from sources LethalSaveDamageRules
        // can prevent, are considered.
        if (!LethalSaveDamageRules.canPrevent(source) || event.getAmount() < target.m_21223_()) {
            return;
        }
        // Lethal damage: try the personal shield save first, then the equipment set save, then rebirth.
        if (isBlockableAttack(target, source) && tryLethalSave(target, source)) {
            event.setCanceled(true);
            return;
        }
        if (EquipmentSetEffectService.trySetLethalSave(target, source)) {
            event.setCanceled(true);
            return;
        }
        // A successful Qingdi rebirth also cancels the damage.
        if (QingdiLongevityHandler.tryRebirth(target)) {
            event.setCanceled(true);
        }
    }

    private static boolean tryLethalSave(LivingEntity target, DamageSource source) {
        // Last-resort save for a shield that holds nothing: pays 150 qi, adds 300 value capped at
        // the maximum, starts a 1200-tick cooldown and raises the barrier at once.
        if (!(target.m_9236_() instanceof ServerLevel level) || !hasPersonalShieldEnabled(target)) {
            return false;
        }
        ShieldKey key = key(target);
        ShieldState existing = SHIELDS.get(key);
        // A shield with stored value is left to ordinary absorption.
        if (existing != null && existing.shieldValue > 0.0D) {
            return false;
        }
        long now = level.m_46467_();
        Long readyAt = LETHAL_SAVE_READY.get(target.m_20148_());
        // The cooldown is checked before spending, so no qi is taken while it runs.
        if (readyAt != null && now < readyAt || !spendQi(target, 150L)) {
            return false;
        }
        // Cooldown of 20 × 60 = 1200 ticks from now.
        LETHAL_SAVE_READY.put(target.m_20148_(), now + 20L * 60L);
        // Brief invulnerability after the save.
        target.f_19802_ = Math.max(target.f_19802_, 20);
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        // Capped by addShieldValue: with a maximum of 100, the save stores only 100.
        addShieldValue(target, state, 300.0D);
        // The normal faces the attack, so the first ripple forms on the attacker's side.
        state.normal = safeNormal(incomingNormal(target, source), target.m_20154_());
        state.lastUpkeepTick = now;
        state.lastTouchedTick = now;
        state.lastOwnerObservedTick = now;
        updatePersonalBarrierBlocksAndLivingCollisions(level, key, target, state);
        // Forced sync, since the value jumped from empty.
        syncShieldStatus(level, target, state, true);
        announceLethalSave(level, target);
        return true;
    }

    private static void announceLethalSave(ServerLevel level, LivingEntity target) {
        // Dust and a second particle type burst at the body center and two sounds play at the
        // target's position; a player target also receives the translated message with 150 as its
        // argument.
        Vec3 center = centerOf(target);
        level.m_8767_(
                WHITE_DUST,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                80,
                0.7D,
                0.9D,
                0.7D,
                0.04D
        );
        level.m_8767_(
                ParticleTypes.f_123810_,
                center.f_82479_,
                center.f_82480_,
                center.f_82481_,
                24,
                0.35D,
                0.6D,
                0.35D,
                0.08D
        );
        level.m_5594_(
                null,
                target.m_20183_(),
                SoundEvents.f_12513_,
                SoundSource.PLAYERS,
                0.85F,
                1.35F
        );
        level.m_5594_(
                null,
                target.m_20183_(),
                SoundEvents.f_11736_,
                SoundSource.PLAYERS,
                0.55F,
                1.6F
        );
        if (target instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.personal_spirit_shield.lethal_save", new Object[]{150L}), true);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // Death cleanup in a server level: the staged transfer, pending and accepted positions and
        // the shield are removed.
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        Entity indexed = level.m_8791_(event.getEntity().m_20148_());
        // Another object holds this UUID in the level's index: only this object's candidate is
        // dropped, since the UUID-keyed state belongs to the indexed entity.
        if (indexed != null && indexed != event.getEntity()) {
            removePendingDharmaLivingAdmission(level.m_46472_(), event.getEntity());
            return;
        }
        ShieldKey key = key(event.getEntity());
        PENDING_DHARMA_SHIELD_TRANSFERS.remove(event.getEntity().m_20148_());
        removePendingDharmaLivingAdmission(level.m_46472_(), event.getEntity());
        DHARMA_ACCEPTED_LIVING_POSITIONS.remove(key);
        ShieldState state = SHIELDS.get(key);
        if (state != null) {
            removeShield(level, key, state);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Runs for any level, client or server, and drops the projectile's sweep snapshot.
        if (event.getEntity() instanceof Projectile projectile) {
            VANILLA_PROJECTILE_SWEEPS.remove(new ProjectileSweepKey(
                    event.getLevel().m_46472_(), projectile.m_20148_()));
        }
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        Entity indexed = level.m_8791_(living.m_20148_());
        if (indexed != null && indexed != living) {
            removePendingDharmaLivingAdmission(level.m_46472_(), living);
            return;
        }
        ShieldKey key = new ShieldKey(level.m_46472_(), living.m_20148_());
        removePendingDharmaLivingAdmission(level.m_46472_(), living);
        DHARMA_ACCEPTED_LIVING_POSITIONS.remove(key);
        ShieldState state = SHIELDS.get(key);
        if (state == null) {
            return;
        }
        // A player passing the m_21224_ check with an active dharma body has the shield staged for
        // the next dimension; any other owner loses it here.
        if (living instanceof ServerPlayer player
                && !player.m_21224_()
                && DharmaBodyManifestationHandler.hasActiveState(player)) {
            stageDharmaDimensionTransfer(player, level, key, state);
        } else {
            removeShield(level, key, state);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // The staged transfer is dropped first; then every shield of the player, in every
        // dimension, is removed.
        UUID playerId = event.getEntity().m_20148_();
        PENDING_DHARMA_SHIELD_TRANSFERS.remove(playerId);
        if (event.getEntity().m_20194_() == null) {
            return;
        }
        // Entries are copied first because removeShield edits SHIELDS.
        for (Map.Entry<ShieldKey, ShieldState> entry : new ArrayList<>(SHIELDS.entrySet())) {
            if (!entry.getKey().entityId().equals(playerId)) {
                continue;
            }
            ServerLevel level = event.getEntity().m_20194_().m_129880_(entry.getKey().dimension());
            // A missing level cannot release blocks, so only the map entry is removed.
            if (level != null) {
                removeShield(level, entry.getKey(), entry.getValue());
            } else {
                SHIELDS.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Handles the source shield, then builds one at the destination for an active dharma body.
        // If the source state was already staged and removed elsewhere, nothing is found here;
        // otherwise it is staged or removed now.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_20194_() == null) {
            return;
        }
        UUID playerId = player.m_20148_();
        ShieldKey sourceKey = new ShieldKey(event.getFrom(), playerId);
        ServerLevel oldLevel = player.m_20194_().m_129880_(event.getFrom());
        ShieldState oldState = SHIELDS.get(sourceKey);
        if (oldState != null) {
            if (DharmaBodyManifestationHandler.hasActiveState(player) && oldLevel != null) {
                stageDharmaDimensionTransfer(player, oldLevel, sourceKey, oldState);
            } else if (oldLevel != null) {
                removeShield(oldLevel, sourceKey, oldState);
            } else {
                SHIELDS.remove(sourceKey, oldState);
            }
        }

        // The transfer is consumed here even when the dharma body is inactive, so it cannot be
        // restored later.
        PendingDharmaShieldTransfer transfer = PENDING_DHARMA_SHIELD_TRANSFERS.remove(playerId);
        if (!DharmaBodyManifestationHandler.hasActiveState(player)) {
            return;
        }
        // Only proceeds once the player is in a server level matching the event's destination.
        if (!(player.m_9236_() instanceof ServerLevel destination)
                || !destination.m_46472_().equals(event.getTo())) {
            return;
        }

        double maximum = maximumShieldValue(player);
        // Only a transfer from the event's origin restores value, clamped to the destination
        // maximum. Example: a transfer of 500 with a destination maximum of 300 restores 300; with
        // no valid transfer the shield starts at 0.
        boolean validTransfer = transfer != null && transfer.sourceDimension().equals(event.getFrom());
        double restoredValue = validTransfer
                ? Math.min(maximum, Math.max(0.0D, transfer.shieldValue()))
                : 0.0D;
        ShieldKey destinationKey = new ShieldKey(destination.m_46472_(), playerId);
        ShieldState displaced = SHIELDS.get(destinationKey);
        // A state already at the destination key is torn down so its barrier blocks are released.
        if (displaced != null) {
            removeShield(destination, destinationKey, displaced);
        }
        ShieldState restored = new ShieldState();
        restored.shieldValue = restoredValue;
        restored.normal = validTransfer ? transfer.normal() : player.m_20154_();
        // Upkeep and touch ticks carry over from a valid transfer; otherwise they start at the
        // destination's game time.
        restored.lastUpkeepTick = validTransfer && transfer.lastUpkeepTick() > 0L
                ? transfer.lastUpkeepTick() : destination.m_46467_();
        restored.lastTouchedTick = validTransfer ? transfer.lastTouchedTick() : destination.m_46467_();
        restored.lastOwnerObservedTick = destination.m_46467_();
        SHIELDS.put(destinationKey, restored);
        // With value, the barrier is built, living positions are seeded and status is sent; an
        // empty shield is parked instead.
        if (restored.shieldValue > 0.0D) {
            updatePersonalBarrierBlocksAndLivingCollisions(
                    destination,
                    destinationKey,
                    player,
                    restored
            );
            seedMissingDharmaLivingPositions(destination);
            syncShieldStatus(destination, player, restored, true);
        } else {
            parkDepletedDharmaShield(
                    destination,
                    destinationKey,
                    player,
                    restored
            );
        }
    }

    private static void stageDharmaDimensionTransfer(
            ServerPlayer player,
            ServerLevel sourceLevel,
            ShieldKey sourceKey,
            ShieldState state
    ) {
        // Captures value, normal and tick counters under the player UUID with the current server
        // tick count, then removes the source shield so its barrier blocks are released in the
        // source level.
        PendingDharmaShieldTransfer transfer = new PendingDharmaShieldTransfer(
                sourceKey.dimension(),
                state.shieldValue,
                state.normal,
                state.lastUpkeepTick,
                state.lastTouchedTick,
                sourceLevel.m_7654_().m_129921_()
        );
        PENDING_DHARMA_SHIELD_TRANSFERS.put(player.m_20148_(), transfer);
        removeShield(sourceLevel, sourceKey, state);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // At END of every server tick, ready chunk work is drained; the remaining housekeeping
        // runs every 40 ticks.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        drainReadyChunkWork(event.getServer());
        // The remaining housekeeping runs every 40 server ticks.
        if (event.getServer().m_129921_() % 40 != 0) {
            return;
        }
        int serverTick = event.getServer().m_129921_();
        // Transfers staged more than 200 server ticks ago are discarded.
        PENDING_DHARMA_SHIELD_TRANSFERS.entrySet()
                .removeIf(pending -> serverTick - pending.getValue().stagedServerTick() > 200);
        pruneExpiredLethalSaveCooldowns(event.getServer().m_129783_().m_46467_());
        // Gates more than two ticks old, or whose level is gone, are removed.
        PERSONAL_RIPPLE_GATES.entrySet().removeIf(gateEntry -> {
            ServerLevel gateLevel = event.getServer().m_129880_(gateEntry.getKey().dimension());
            return gateLevel == null || gateEntry.getValue().tick < gateLevel.m_46467_() - 2L;
        });
        Iterator<Map.Entry<ShieldKey, ShieldState>> it = SHIELDS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ShieldKey, ShieldState> entry = it.next();
            ServerLevel level = event.getServer().m_129880_(entry.getKey().dimension());
            // A shield in a dimension that no longer exists is dropped from the map without
            // touching blocks.
            if (level == null) {
                it.remove();
                continue;
            }
            ShieldState state = entry.getValue();
            Entity owner = level.m_8791_(entry.getKey().entityId());
            if (owner == null) {
                // An unindexed owner keeps the shield for 40 ticks after last observation, and
                // indefinitely under a game-test owner lease.
                if (!state.gameTestOwnerLease) {
                    cleanupUnindexedOwner(level, entry.getKey(), state, level.m_46467_());
                }
                continue;
            }
            // An owner failing m_213877_ loses its shield at once.
            if (owner.m_213877_()) {
                removeShield(level, entry.getKey(), state);
                continue;
            }
            // Seeing the owner refreshes the observation tick that cleanupUnindexedOwner reads.
            state.lastOwnerObservedTick = level.m_46467_();
        }
    }

    private static float triggerAndAbsorb(
            LivingEntity target,
            float incoming,
            Vec3 normal,
            boolean melee,
            boolean allowPartial,
            Entity attackSource
    ) {
        return triggerAndAbsorb(target, incoming, normal, melee, allowPartial, attackSource, null);
    }

    /**
     * Shield state is kept per dimension and entity UUID, so the same entity has separate state in
     * each dimension.
     */
    // Ripple rate-limit is runtime state, never block-entity/persistent state.


    private static float triggerAndAbsorb(
            LivingEntity target,
            float incomingDamage,
            Vec3 impactNormal,
            boolean melee,
            boolean allowPartial,
            Entity attackSource,
            LivingEntity fallbackAttacker) {
        // Direct-hit absorption for a living target. Unless the dharma body is active, 10 qi is
        // paid for 20 value; then up to the incoming damage is taken from the stored value and
        // returned. A depleted dharma shield is parked, any other removed. Example: 5 stored, 30
        // incoming, qi to pay: 25 stored, 25 absorbed, shield emptied.
        if (!Float.isFinite(incomingDamage) || incomingDamage <= 0.0F || !hasPersonalShieldEnabled(target)) {
            return 0.0F;
        }
        // Without partial coverage, refuses before paying if the whole hit cannot be covered.
        if (!allowPartial && !canCoverAfterTrigger(target, incomingDamage)) {
            return 0.0F;
        }
        ShieldKey key = key(target);
        // Clamping first makes the payment and subtraction start from a value within the current
        // maximum.
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        clampShieldValue(target, state);
        boolean dharmaActive = DharmaBodyManifestationHandler.hasActiveState(target);
        // Dharma bodies are not topped up per trigger; they absorb only what is already stored.
        boolean paid = !dharmaActive && spendQi(target, 10L);
        if (paid) {
            addShieldValue(target, state, 20.0);
        } else if (state.shieldValue <= 0.0) {
            if (target.m_9236_() instanceof ServerLevel serverLevel) {
                if (dharmaActive) {
                    parkDepletedDharmaShield(serverLevel, key, target, state);
                } else {
                    removeShield(serverLevel, key, state);
                }
            } else {
                // On the client there is no server level to release blocks in, so only the entry
                // is removed.
                SHIELDS.remove(key);
            }
            return 0.0F;
        }
        // The impact normal is kept for ripple placement and particles.
        state.normal = safeNormal(impactNormal, target.m_20154_());
        if (target.m_9236_() instanceof ServerLevel serverLevel) {
            long now = serverLevel.m_46467_();
            if (state.lastUpkeepTick <= 0L) {
                // First trigger after insertion has no measurable upkeep interval yet.
                state.lastUpkeepTick = now;
            }
            state.lastTouchedTick = now;
            state.lastOwnerObservedTick = now;
            // The barrier is reconciled before subtraction, while the shield still holds value, so
            // the ripple has blocks to snap to.
            updatePersonalBarrierBlocksAndLivingCollisions(serverLevel, key, target, state);
        }
        float capacity = (float) Math.min(incomingDamage, state.shieldValue);
        // A capacity of 0 or less removes the shield outright and absorbs nothing.
        if (capacity <= 0.0F) {
            if (target.m_9236_() instanceof ServerLevel serverLevel) {
                removeShield(serverLevel, key, state);
            } else {
                SHIELDS.remove(key);
            }
            return 0.0F;
        }
        double shieldBefore = state.shieldValue;
        state.shieldValue = Math.max(0.0, state.shieldValue - capacity);
        // broken is true only when this hit took the value from positive to zero; it selects the
        // shield-broken talisman trigger.
        boolean broken = shieldBefore > 0.0 && state.shieldValue <= 0.0;
        notifyNpcAttacker(target, attackSource, fallbackAttacker);
        offerPersonalShieldTrigger(target, attackSource, broken);
        if (target.m_9236_() instanceof ServerLevel serverLevel) {
            // Status is synced here only while value remains; a depleted shield is synced by the
            // park or remove below.
            if (state.shieldValue > 0.0) {
                syncShieldStatus(serverLevel, target, state, true);
            }
            // The ripple is placed at the nearest shell cell in the impact direction, and the
            // stored normal becomes the shell surface normal there.
            Vec3 ripplePoint = resolvePersonalRippleContact(serverLevel, state, target, state.normal);
            state.normal = personalRippleSurfaceNormal(state, target, ripplePoint, state.normal);
            state.lastBarrierContact = ripplePoint;
            emitPersonalBarrierRipple(serverLevel, key, ripplePoint, state.normal, attackSource);
        }
        spawnImpactParticles(target, state.normal, capacity, melee);
        // Melee hits additionally push nearby entities away.
        if (melee) {
            applyMeleeShockwave(target);
        }
        if (state.shieldValue <= 0.0) {
            if (target.m_9236_() instanceof ServerLevel serverLevel) {
                if (dharmaActive) {
                    parkDepletedDharmaShield(serverLevel, key, target, state);
                } else {
                    removeShield(serverLevel, key, state);
                }
            } else {
                SHIELDS.remove(key);
            }
        }
        return capacity;
    }

    private static void offerPersonalShieldTrigger(LivingEntity target, Entity source, boolean broken) {
        // Only server players offer talisman triggers, and not while a talisman is executing or
        // when the source descends from a talisman, which keeps talisman hits from chaining more
        // talisman triggers.
        if (!(target instanceof ServerPlayer player) || !(target.m_9236_() instanceof ServerLevel level)
                || TalismanExecutionGuard.currentContext() != null
                || TalismanPassiveRouter.isTalismanDescendantEntity(source)) {
            return;
        }
        LivingEntity attacker = combatOwnerOf(level, source);
        // An attacker the target may not contest offers nothing.
        if (attacker != null && !canContestPersonalShield(level, target, attacker)) {
            return;
        }
        // A broken shield is offered even without a known attacker; a successful guard needs one.
        if (broken) {
            TalismanTriggerEventRuntime.offerShieldBroken(player, attacker);
        } else if (attacker != null) {
            TalismanPassiveRouter.offerServerEvent(player, TalismanTriggerType.SUCCESSFUL_GUARD, attacker);
        }
    }

    private static BarrierUpdateResult updatePersonalBarrierBlocks(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state) {
        // Dharma branch: the shell geometry is rebuilt only when shouldRefreshDharmaGeometry asks;
        // otherwise queued local repairs run and a pending shell is retried. Other shields rebuild
        // a sphere of cells around the body each time.
        if (DharmaBodyManifestationHandler.hasActiveState(target)) {
            DharmaBodyProtectionGeometry.GeometryKey geometryKey =
                    DharmaBodyProtectionGeometry.cacheKey(target);
            long now = level.m_46467_();
            boolean refreshGeometry = shouldRefreshDharmaGeometry(target, state, geometryKey, now);
            if (refreshGeometry) {
                // A geometry change drops the pending staging transaction before building the new one.
                rollbackDharmaStaging(level, key, state);
                clearDharmaRepairQueues(state);
                DharmaBodyProtectionGeometry geometry = DharmaBodyProtectionGeometry.of(target);
                DharmaBodyProtectionGeometry.ShellMetrics metrics = geometry.shellMetrics(target);
                // The next movement-driven refresh may come no sooner than 10 ticks later.
                state.nextDharmaMovementRefreshTick = now + 10L;
                // A shell that reaches the metrics budget or needs more than 2048 buckets is
                // rejected. Its key is remembered so shouldRefreshDharmaGeometry skips it until
                // the key changes, and the current blocks stay in place.
                if (metrics.budgetReached() || !dharmaDestinationFitsBucketBudget(metrics.blocks())) {
                    state.dharmaRejectedGeometryKey = geometryKey;
                    state.dharmaBarrierNeedsRetry = false;
                    state.nextDharmaBarrierRetryTick = Long.MAX_VALUE;
                    clearDharmaRepairQueues(state);
                    return deferDharmaBarrierUpdate(key, target, state, metrics.blocks());
                }
                // Accepted geometry is stored and marked for an immediate retry, then reconciled
                // below in the same call.
                state.dharmaRejectedGeometryKey = null;
                state.dharmaGeometryKey = geometryKey;
                state.dharmaBarrierGeometry = geometry;
                state.dharmaDesiredBarrierBlocks = metrics.blocks();
                state.dharmaBarrierNeedsRetry = true;
                state.nextDharmaBarrierRetryTick = now;
            }

            if (!refreshGeometry) {
                processDharmaLocalRepairs(level, key, state);
                // The retry request is cleared before reconciling, so a failure does not loop
                // within the tick.
                if (state.dharmaBarrierNeedsRetry) {
                    // Retry the desired shell; the committed predecessor coverage is kept meanwhile.
                    state.dharmaBarrierNeedsRetry = false;
                    return reconcilePhysicalBarrierBlocks(level, key, target, state,
                            state.dharmaDesiredBarrierBlocks, true);
                }
                // Nothing to do: the last published result is returned unchanged.
                return state.lastBarrierUpdate;
            }

            return reconcilePhysicalBarrierBlocks(level, key, target, state,
                    state.dharmaDesiredBarrierBlocks, true);
        }

        // Not a dharma body: staging from an earlier dharma shell is rolled back and all dharma
        // state cleared before the sphere is reconciled.
        rollbackDharmaStaging(level, key, state);
        clearDharmaBarrierGeometry(state);

        // Entities that never use physical blocks release any they still hold.
        if (!usesPhysicalBarrierBlocks(target)) {
            return suppressPhysicalBarrierBlocks(level, key, target, state);
        }

        return reconcilePhysicalBarrierBlocks(level, key, target, state,
                computePersonalBarrierBlocks(target), false);
    }

    private static BarrierUpdateResult updatePersonalBarrierBlocksAndLivingCollisions(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state) {
        // A dharma body with no geometry yet builds no shell while below 10% of its maximum; a
        // STABLE result with empty sets is returned without being published. Example: maximum 400
        // and value 39 skips; 40 builds.
        if (state.dharmaBarrierGeometry == null
                && DharmaBodyManifestationHandler.hasActiveState(target)
                && state.shieldValue < maximumShieldValue(target) * 0.10) {
            state.dharmaLivingEgressUntil.clear();
            return new BarrierUpdateResult(
                    key.entityId(), state.barrierRevision, BarrierUpdateOutcome.STABLE,
                    centerOf(target), Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
        }
        // Revision and geometry are captured before the update; a change in either forces the
        // intruder sweep below.
        long barrierRevisionBeforeUpdate = state.barrierRevision;
        DharmaBodyProtectionGeometry geometryBeforeUpdate = state.dharmaBarrierGeometry;
        BarrierUpdateResult result = updatePersonalBarrierBlocks(level, key, target, state);
        resolveDharmaLivingCollisions(level, key, target, state, dharmaLivingSweepRequired(
                barrierRevisionBeforeUpdate, state.barrierRevision,
                geometryBeforeUpdate, state.dharmaBarrierGeometry));
        return result;
    }

    private static boolean dharmaLivingSweepRequired(
            long barrierRevisionBeforeUpdate,
            long barrierRevisionAfterUpdate,
            DharmaBodyProtectionGeometry geometryBeforeUpdate,
            DharmaBodyProtectionGeometry geometryAfterUpdate) {
        // Any new revision number or a different geometry object, compared by identity, counts as
        // a change.
        return barrierRevisionAfterUpdate != barrierRevisionBeforeUpdate
                || geometryAfterUpdate != geometryBeforeUpdate;
    }

    private static boolean shouldRefreshDharmaGeometry(
            LivingEntity target,
            ShieldState state,
            DharmaBodyProtectionGeometry.GeometryKey geometryKey,
            long now) {
        // Checks in order: a rejected key never refreshes; no prior key, a new scale bucket or a
        // new phase refreshes; without prior geometry nothing refreshes; anchor drift of 8 blocks
        // (64 squared) refreshes at once; smaller drift refreshes only past 1.25 × scale once the
        // movement tick is reached. Example: scale 2 needs 2.5 blocks, 6.25 squared.
        if (geometryKey.equals(state.dharmaRejectedGeometryKey)) {
            return false;
        }
        DharmaBodyProtectionGeometry.GeometryKey previous = state.dharmaGeometryKey;
        if (previous == null) {
            return true;
        }
        if (previous.scaleBucket() != geometryKey.scaleBucket()) {
            return true;
        }
        if (previous.phase() != geometryKey.phase()) {
            return true;
        }
        DharmaBodyProtectionGeometry previousGeometry = state.dharmaBarrierGeometry;
        if (previousGeometry == null) {
            return false;
        }

        double anchorDisplacement = previousGeometry.playerAnchorDriftSqr(target);
        if (anchorDisplacement >= 64.0) {
            return true;
        }

        // Smaller drifts refresh only past a scale-relative threshold and not before the
        // movement refresh tick.
        double continuousThreshold = 1.25 * previousGeometry.scale();
        return anchorDisplacement >= continuousThreshold * continuousThreshold
                && now >= state.nextDharmaMovementRefreshTick;
    }

    private static BarrierUpdateResult reconcilePhysicalBarrierBlocks(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state,
            Set<BlockPos> desired,
            boolean deferSharedAcrossUnloadedDestination) {
        // Moves the placed shell toward desired: verified barriers are kept, air is claimed, solid
        // cells become terrain contacts in dharma passes, then obsolete cells are released unless
        // the transaction is deferred. Dharma passes also maintain committed and staging sets so a
        // failed successor never releases predecessor coverage.
        PERSONAL_RECONCILE_RUNS_FOR_GAMETEST.incrementAndGet();
        // Copies taken before any change, used later to find obsolete cells and to detect change.
        Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
        Set<BlockPos> previousTerrain = new LinkedHashSet<>(state.dharmaTerrainContactBlocks);
        if (deferSharedAcrossUnloadedDestination
                && state.dharmaCommittedBarrierBlocks.isEmpty()
                && state.dharmaStagingBarrierBlocks.isEmpty()
                && state.dharmaCommittedTerrainContactBlocks.isEmpty()
                && state.dharmaStagingTerrainContactBlocks.isEmpty()
                && (!previous.isEmpty() || !previousTerrain.isEmpty())) {
            // Migrate pre-existing physical coverage into the committed set so a later
            // successor pass does not release it while the successor is still staging.
            state.dharmaCommittedBarrierBlocks.addAll(previous);
            state.dharmaCommittedTerrainContactBlocks.addAll(previousTerrain);
        }
        // Predecessor coverage as committed before this pass; the staging sets are rebuilt against
        // it below.
        Set<BlockPos> committedPredecessorCoverage =
                new LinkedHashSet<>(state.dharmaCommittedBarrierBlocks);
        committedPredecessorCoverage.addAll(state.dharmaCommittedTerrainContactBlocks);
        Set<BlockPos> claimed = new LinkedHashSet<>();
        boolean unloadedDestination = false;
        boolean commitBlocked = false;
        // Dharma passes rebuild the repair queues while visiting the desired cells.
        if (deferSharedAcrossUnloadedDestination) {
            clearDharmaRepairQueues(state);
        }
        for (BlockPos pos : desired) {
            // Chunk for the cell's column; a null chunk is treated as unloaded.
            LevelChunk chunk = level.m_7726_().m_7131_(
                    pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            if (deferSharedAcrossUnloadedDestination) {
                // Counts every desired position visited by a dharma pass.
                state.dharmaBarrierDesiredVisitCount++;
            }
            // Already tracked and still a barrier block: only the verification flag is normalized.
            // Tracked but in a null chunk: left as is.
            if (state.placedBarrierBlocks.contains(pos)) {
                if (chunk == null) {
                    continue;
                }
                if (chunk.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                    ensureBarrierVerificationVisibility(level, pos, deferSharedAcrossUnloadedDestination);
                    continue;
                }
            }

            // Otherwise the cell is untracked and re-evaluated from scratch.
            removePlacedBarrierBlock(state, pos);
            // Cells outside the build height or world border are dropped from terrain tracking and
            // skipped.
            if (level.m_151570_(pos) || !level.m_6857_().m_61937_(pos)) {
                removeDharmaTerrainContactBlock(state, pos);
                continue;
            }
            // An unloaded destination marks the transaction incomplete; dharma passes also defer
            // the cell until its chunk loads.
            if (chunk == null) {
                unloadedDestination = true;
                if (deferSharedAcrossUnloadedDestination) {
                    state.dharmaDeferredTransactionBlocks.add(pos.m_7949_());
                    // Retry this position once its chunk loads.
                    deferDharmaRepairUntilChunkLoad(state, pos);
                }
                continue;
            }
            if (claimPersonalBarrierBlock(level, key, state, pos, deferSharedAcrossUnloadedDestination)) {
                // A claimed barrier block replaces any terrain contact at the same position.
                removeDharmaTerrainContactBlock(state, pos);
                claimed.add(pos.m_7949_());
            } else if (chunk.m_8055_(pos).m_60795_()) {
                // An air position that could not be claimed fails the transaction; it is
                // queued for repair while the predecessor coverage is kept.
                removeDharmaTerrainContactBlock(state, pos);
                commitBlocked = true;
                if (deferSharedAcrossUnloadedDestination) {
                    state.dharmaDeferredTransactionBlocks.add(pos.m_7949_());
                    queueDharmaRepair(state, pos, false);
                }
            } else {
                if (deferSharedAcrossUnloadedDestination) {
                    if (!addDharmaTerrainContactBlock(state, pos)) {
                        commitBlocked = true;
                        state.dharmaDeferredTransactionBlocks.add(pos.m_7949_());
                    }
                    queueDharmaRepair(state, pos, false);
                }
            }
        }
        // This pass satisfies any pending retry; repairs re-arm it once deferred cells are
        // resolved.
        if (deferSharedAcrossUnloadedDestination) {
            state.dharmaBarrierNeedsRetry = false;
            state.nextDharmaBarrierRetryTick = Long.MAX_VALUE;
        }
        // committedDesired holds tracked cells that belong to desired; obsolete holds previously
        // tracked cells that are no longer desired.
        Set<BlockPos> committedDesired = new LinkedHashSet<>(state.placedBarrierBlocks);
        committedDesired.addAll(state.dharmaTerrainContactBlocks);
        committedDesired.retainAll(desired);
        Set<BlockPos> obsolete = new LinkedHashSet<>(previous);
        obsolete.addAll(previousTerrain);
        obsolete.removeAll(desired);
        boolean previousBarrierEmpty = previous.isEmpty() && previousTerrain.isEmpty();
        boolean transactionIncomplete = unloadedDestination || commitBlocked;
        // Example: predecessor {A, B}, desired {B, C}, C unloaded: obsolete is {A} and the pass is
        // incomplete, so it defers and A stays placed. An ordinary shield would commit instead if
        // it had claimed any new cell.
        boolean deferred;
        if (deferSharedAcrossUnloadedDestination) {
            // Dharma transactions defer only while obsolete predecessor coverage still exists
            // and the successor could not be completed.
            deferred = previousBarrierEmpty
                    ? committedDesired.isEmpty() && transactionIncomplete
                    : !obsolete.isEmpty() && transactionIncomplete;
        } else {
            // Ordinary shields defer only when nothing new was claimed either.
            deferred = previousBarrierEmpty
                    ? committedDesired.isEmpty() && transactionIncomplete
                    : !obsolete.isEmpty() && claimed.isEmpty() && transactionIncomplete;
        }
        Set<BlockPos> released = new LinkedHashSet<>();
        // Obsolete blocks and terrain contacts are released only when committing.
        if (!deferred) {
            for (BlockPos oldPos : previous) {
                if (!desired.contains(oldPos)) {
                    releasePersonalBarrierBlock(level, key, state, oldPos);
                    released.add(oldPos.m_7949_());
                }
            }
            for (BlockPos oldPos : previousTerrain) {
                if (!desired.contains(oldPos)) {
                    removeDharmaTerrainContactBlock(state, oldPos);
                }
            }
        }
        if (deferSharedAcrossUnloadedDestination) {
            // Deferred: staging holds cells added on top of the predecessor, and committed keeps
            // only predecessor cells still tracked.
            if (deferred) {
                state.dharmaStagingBarrierBlocks.clear();
                state.dharmaStagingBarrierBlocks.addAll(state.placedBarrierBlocks);
                state.dharmaStagingBarrierBlocks.removeAll(committedPredecessorCoverage);
                state.dharmaStagingTerrainContactBlocks.clear();
                state.dharmaStagingTerrainContactBlocks.addAll(state.dharmaTerrainContactBlocks);
                state.dharmaStagingTerrainContactBlocks
                        .removeAll(committedPredecessorCoverage);

                Set<BlockPos> committedPhysical = new LinkedHashSet<>(state.placedBarrierBlocks);
                committedPhysical.retainAll(committedPredecessorCoverage);
                state.dharmaCommittedBarrierBlocks.clear();
                state.dharmaCommittedBarrierBlocks.addAll(committedPhysical);
                Set<BlockPos> committedTerrain = new LinkedHashSet<>(state.dharmaTerrainContactBlocks);
                committedTerrain.retainAll(committedPredecessorCoverage);
                state.dharmaCommittedTerrainContactBlocks.clear();
                state.dharmaCommittedTerrainContactBlocks.addAll(committedTerrain);
            } else {
                // Committed: everything tracked becomes the new committed generation and staging
                // empties.
                state.dharmaStagingBarrierBlocks.clear();
                state.dharmaStagingTerrainContactBlocks.clear();
                state.dharmaCommittedBarrierBlocks.clear();
                state.dharmaCommittedBarrierBlocks.addAll(state.placedBarrierBlocks);
                state.dharmaCommittedTerrainContactBlocks.clear();
                state.dharmaCommittedTerrainContactBlocks.addAll(state.dharmaTerrainContactBlocks);
            }
        }
        Set<BlockPos> active = new LinkedHashSet<>(state.placedBarrierBlocks);
        Set<BlockPos> activeTerrain = new LinkedHashSet<>(state.dharmaTerrainContactBlocks);
        // structuralChange covers any difference in tracked cells plus any claim or release.
        boolean activeCoverageChanged = !active.equals(previous)
                || !activeTerrain.equals(previousTerrain);
        boolean structuralChange = activeCoverageChanged
                || !claimed.isEmpty()
                || !released.isEmpty();
        // No change and no outstanding deferral: the previous result is returned without a new
        // revision or publication.
        if (!deferred && !structuralChange
                && (state.lastBarrierUpdate == null
                || state.lastBarrierUpdate.outcome() != BarrierUpdateOutcome.DEFERRED)) {
            return state.lastBarrierUpdate;
        }

        Vec3 targetCenter = centerOf(target);
        BarrierUpdateResult previousResult = state.lastBarrierUpdate;
        // A repeated identical deferral, with the same center, desired and active sets, is not
        // republished.
        if (deferred && !structuralChange && previousResult != null
                && previousResult.outcome() == BarrierUpdateOutcome.DEFERRED
                && previousResult.targetCenter().m_82557_(targetCenter) <= 1.0E-8
                && previousResult.desiredBlocks().equals(desired)
                && previousResult.activeBlocks().equals(active)) {
            return previousResult;
        }

        BarrierUpdateOutcome outcome = deferred
                ? BarrierUpdateOutcome.DEFERRED : BarrierUpdateOutcome.COMMITTED;
        // Every published result takes the next revision number.
        BarrierUpdateResult result = new BarrierUpdateResult(
                key.entityId(), ++state.barrierRevision, outcome, targetCenter,
                previous, desired, active, claimed, released);
        publishBarrierUpdate(state, result);
        return result;
    }

    private static BarrierUpdateResult deferDharmaBarrierUpdate(
            ShieldKey key,
            LivingEntity target,
            ShieldState state,
            Set<BlockPos> attemptedDesired) {
        // Publishes a DEFERRED result for a rejected geometry without touching any block: previous
        // and active are both the current placed set and nothing is claimed or released; an
        // identical earlier deferral is returned as is.
        Set<BlockPos> active = new LinkedHashSet<>(state.placedBarrierBlocks);
        BarrierUpdateResult previous = state.lastBarrierUpdate;
        if (previous != null
                && previous.outcome() == BarrierUpdateOutcome.DEFERRED
                && previous.targetCenter().m_82557_(centerOf(target)) <= 1.0E-8
                && previous.desiredBlocks().equals(attemptedDesired)
                && previous.activeBlocks().equals(active)) {
            return previous;
        }
        BarrierUpdateResult result = new BarrierUpdateResult(
                key.entityId(), ++state.barrierRevision, BarrierUpdateOutcome.DEFERRED,
                centerOf(target), active, attemptedDesired, active, Set.of(), Set.of());
        publishBarrierUpdate(state, result);
        return result;
    }

    private static BarrierUpdateResult suppressPhysicalBarrierBlocks(
            ServerLevel level,
            ShieldKey key,
            LivingEntity target,
            ShieldState state) {
        // Releases every placed block for owners that do not use physical blocks and publishes a
        // COMMITTED result listing them as released; with nothing placed, the last result is
        // returned unchanged. Terrain contacts are not touched here.
        if (state.placedBarrierBlocks.isEmpty()) {
            return state.lastBarrierUpdate;
        }
        Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
        for (BlockPos pos : previous) {
            releasePersonalBarrierBlock(level, key, state, pos);
        }
        BarrierUpdateResult result = new BarrierUpdateResult(
                key.entityId(), ++state.barrierRevision, BarrierUpdateOutcome.COMMITTED,
                centerOf(target), previous, Set.of(), Set.of(), Set.of(), previous);
        publishBarrierUpdate(state, result);
        return result;
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Server levels also lose their ripple gates and ready-chunk set; the per-dimension sweep,
        // accepted and pending maps are cleared for any level.
        if (event.getLevel() instanceof Level level) {
            if (level instanceof ServerLevel) {
                PERSONAL_RIPPLE_GATES.keySet().removeIf(key -> key.dimension().equals(level.m_46472_()));
                // The ready-chunk index is per dimension; drop it when the level unloads.
                READY_CHUNK_WORK.remove(level.m_46472_());
            }
            VANILLA_PROJECTILE_SWEEPS.keySet().removeIf(key -> key.dimension().equals(level.m_46472_()));
            DHARMA_ACCEPTED_LIVING_POSITIONS.keySet().removeIf(key -> key.dimension().equals(level.m_46472_()));
            DHARMA_PENDING_LIVING_ADMISSIONS.entrySet().removeIf(entry ->
                    entry.getValue().dimension().equals(level.m_46472_()));
        }
    }

    // Keyed by dimension and entity id.


    private record DharmaLivingRelocationCandidate(Vec3 center, Vec3 outwardNormal, double distanceSqr) {}

    private record DharmaLivingEntryContact(
            ShieldKey key,
            ShieldState state,
            DharmaBodyProtectionGeometry geometry,
            double fraction,
            Vec3 point,
            Vec3 normal,
            DharmaLivingEntryReason reason
    ) {
        private DharmaLivingEntryDecision asDecision() {
            return new DharmaLivingEntryDecision(key.entityId(), fraction, point, normal, reason);
        }
    }

    /**
     * XuanGui entities and wandering cultivators passing isDifuReaper never hold barrier blocks.
     */
    private static boolean usesPhysicalBarrierBlocks(LivingEntity target) {
        if (target instanceof XuanGuiEntity) {
            return false;
        }
        return !(target instanceof WanderingCultivatorEntity npc && npc.isDifuReaper());
    }

    private static Set<BlockPos> computePersonalBarrierBlocks(LivingEntity target) {
        // Scans a cube around the body center and keeps cells whose centers lie within 0.72 of the
        // radius, skipping any cell that overlaps the body box grown by 0.25. Example: radius 3.95
        // gives range ceil(3.95 + 0.72 + 0.5) = 6, a 13-wide cube, keeping centers 3.23 to 4.67
        // away.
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
                    if (protectedBody.m_82381_(blockBox)) continue;
                    positions.add(pos);
                }
            }
        }
        return positions;
    }

    private static double personalBarrierRadius(LivingEntity target) {
        // Width × 1.15 + 3.35, with a floor of 3.95. Example: width 0.6 gives 4.04; width 0.5
        // gives 3.925, raised to 3.95.
        return Math.max(3.95, target.m_20205_() * 1.15 + 1.35 + 2.0);
    }

    private static void clearDharmaBarrierGeometry(ShieldState state) {
        // Resets every dharma field, including committed, staging and terrain sets and the repair
        // queues, but leaves placedBarrierBlocks and its indexes; callers release placed blocks
        // themselves.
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

    private static boolean enforceDharmaLivingEntry(LivingEntity living, ServerLevel level) {
        confirmPendingDharmaLivingAdmission(level, living);
        ShieldKey movementKey = key(living);
        if (!living.m_6084_() || living.m_5833_() || !hasActiveDharmaBarrierAuthority(level)) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.remove(movementKey);
            return true;
        }

        Vec3 currentCenter = living.m_20191_().m_82399_();
        LivingMovementSnapshot accepted = DHARMA_ACCEPTED_LIVING_POSITIONS.get(movementKey);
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
            DHARMA_ACCEPTED_LIVING_POSITIONS.put(
                    movementKey,
                    new LivingMovementSnapshot(currentCenter, level.m_46467_())
            );
            return true;
        }

        if (correctRejectedDharmaMovement(level, living, accepted, currentCenter, contact)) {
            DHARMA_ACCEPTED_LIVING_POSITIONS.put(
                    movementKey,
                    new LivingMovementSnapshot(living.m_20191_().m_82399_(), level.m_46467_())
            );
            return true;
        }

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
        // Runs only when the level has no barrier authority, dropping this dimension's accepted
        // and pending living positions.
        if (level == null || hasActiveDharmaBarrierAuthority(level)) {
            return;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        DHARMA_ACCEPTED_LIVING_POSITIONS.keySet().removeIf(key -> key.dimension().equals(dimension));
        DHARMA_PENDING_LIVING_ADMISSIONS.entrySet()
                .removeIf(entry -> entry.getValue().dimension().equals(dimension));
    }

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
            boolean validEgress = leaseExpiry != null && leaseExpiry >= now;
            DharmaLivingEntryContact candidate = null;

            if (validEgress && !acceptedInside) {
                state.dharmaLivingEgressUntil.remove(living.m_20148_());
                validEgress = false;
            }

            if (validEgress) {
                boolean stationary = !hasAcceptedSnapshot || acceptedCenter.m_82557_(currentCenter) <= 1.0E-8;
                if (stationary) {
                    candidate = interiorDharmaContact(shieldKey, state, geometry, currentCenter,
                            DharmaLivingEntryReason.UNAUTHORIZED_INTERIOR);
                } else if (geometry.movesMonotonicallyOutward(acceptedCenter, currentCenter, inflation)) {
                    if (!currentInside && commitExteriorEgress) {
                        exitedEgress.add(state);
                    }
                    continue;
                } else {
                    candidate = interiorDharmaContact(shieldKey, state, geometry, acceptedCenter,
                            DharmaLivingEntryReason.EGRESS_MOVED_INWARD);
                }
            } else if (acceptedInside) {
                if (!currentInside) {
                    continue;
                }
                candidate = interiorDharmaContact(shieldKey, state, geometry, currentCenter,
                        DharmaLivingEntryReason.UNAUTHORIZED_INTERIOR);
            } else {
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
        Vec3 fallback = point.m_82546_(geometry.envelopeCenter());
        if (fallback.m_82556_() <= 1.0E-8) {
            fallback = new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vec3 projected = geometry.projectOutside(point, 0.0D, fallback);
        Vec3 normal = projected.m_82546_(point);
        if (normal.m_82556_() <= 1.0E-8) {
            normal = fallback;
        }
        return new DharmaLivingEntryContact(key, state, geometry, 0.0D, point, normal.m_82541_(), reason);
    }

    private static boolean isEarlierDharmaLivingContact(DharmaLivingEntryContact candidate,
                                                        DharmaLivingEntryContact current) {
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
        // Example: width 0.6 and height 1.8 give sqrt(0.3² × 2 + 0.9²) = sqrt(0.99) ≈ 0.995.
        return Math.sqrt(halfWidth * halfWidth * 2.0D + halfHeight * halfHeight);
    }

    private static boolean correctRejectedDharmaMovement(
            ServerLevel level,
            LivingEntity living,
            LivingMovementSnapshot accepted,
            Vec3 currentCenter,
            DharmaLivingEntryContact contact
    ) {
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
        Vec3 outward = normalizedDharmaDirection(contact.normal(), currentCenter.m_82546_(contact.geometry().envelopeCenter()));
        Vec3 origin = contact.reason() == DharmaLivingEntryReason.SWEPT_ENTRY
                ? contact.point()
                : currentCenter;
        double clearanceInflation = livingDharmaCollisionInflation(living)
                + DharmaBodyProtectionGeometry.PHYSICAL_SHELL_OUTER_REACH
                + 0.08D;
        List<DharmaLivingRelocationCandidate> candidates = new ArrayList<>();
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

    private static List<Vec3> dharmaReboundDirections(
            ServerLevel level,
            LivingEntity living,
            Vec3 currentCenter,
            Vec3 outward
    ) {
        List<Vec3> directions = new ArrayList<>();
        addDharmaReboundDirection(directions, outward);
        Vec3 referenceAxis = Math.abs(outward.f_82480_) < 0.85D
                ? new Vec3(0.0D, 1.0D, 0.0D)
                : new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 tangentA = normalizedDharmaDirection(outward.m_82537_(referenceAxis), Vec3.f_82478_);
        Vec3 tangentB = normalizedDharmaDirection(outward.m_82537_(tangentA), Vec3.f_82478_);
        addDharmaTangentDirections(directions, outward, tangentA);
        addDharmaTangentDirections(directions, outward, tangentB);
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

    private static void addDharmaTangentDirections(List<Vec3> directions, Vec3 outward, Vec3 tangent) {
        if (tangent.m_82556_() <= 1.0E-8) {
            return;
        }
        addDharmaReboundDirection(directions, outward.m_82490_(0.90D).m_82549_(tangent.m_82490_(0.44D)));
        addDharmaReboundDirection(directions, outward.m_82490_(0.90D).m_82546_(tangent.m_82490_(0.44D)));
    }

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

    private static Vec3 normalizedDharmaDirection(Vec3 preferred, Vec3 fallback) {
        if (preferred != null && preferred.m_82556_() > 1.0E-8) {
            return preferred.m_82541_();
        }
        if (fallback != null && fallback.m_82556_() > 1.0E-8) {
            return fallback.m_82541_();
        }
        return new Vec3(0.0D, 0.0D, 1.0D);
    }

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

    private static void resolveDharmaLivingCollisions(
            ServerLevel level,
            ShieldKey key,
            LivingEntity owner,
            ShieldState state,
            boolean force
    ) {
        // Intruder sweep for one dharma shell. It runs at most every 5 ticks unless forced by a
        // barrier change; between sweeps only stale egress entries are pruned.
        DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
        // Without geometry or an active dharma body, every egress window is cleared.
        if (geometry == null || !DharmaBodyManifestationHandler.hasActiveState(owner)) {
            state.dharmaLivingEgressUntil.clear();
            return;
        }

        long now = level.m_46467_();
        if (!force && now < state.nextDharmaIntruderSweepTick) {
            cleanupDharmaLivingEgress(level, state, geometry, now);
            return;
        }
        state.nextDharmaIntruderSweepTick = now + 5L;
        // The query box is the geometry bounds grown by 1.5, so entities whose center lies near
        // the surface are included.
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
            // Entities whose inflated center is outside lose any egress window.
            if (!geometry.contains(center, inflation)) {
                state.dharmaLivingEgressUntil.remove(intruder.m_20148_());
                continue;
            }
            // An intruder that stays inside gets, or renews, a 40-tick egress window.
            if (moveDharmaIntruderOutside(level, owner, intruder, geometry)) {
                state.dharmaLivingEgressUntil.remove(intruder.m_20148_());
            } else {
                state.dharmaLivingEgressUntil.put(intruder.m_20148_(), now + 40L);
            }
        }
        // Stale windows are pruned after the sweep.
        cleanupDharmaLivingEgress(level, state, geometry, now);
    }

    // Barrier positions in unloaded chunks that still have to be cleaned up, keyed by dimension and chunk.
    // Chunks per dimension that loaded with pending work; drained in small batches per tick.

    /**
     * Owner identity includes both dimension and actor UUID.
     */

    /**
     * Offline cleanup is keyed by dimension and chunk rather than owner.
     */

    /**
     * Drops egress entries that have expired, whose entity is gone or dead, or whose collision box
     * center has left the geometry.
     */
    private static void cleanupDharmaLivingEgress(ServerLevel level, ShieldState state,
            DharmaBodyProtectionGeometry geometry, long now) {
        state.dharmaLivingEgressUntil.entrySet().removeIf(entry -> {
            if (entry.getValue() < now) {
                return true;
            }
            Entity entity = level.m_8791_(entry.getKey());
            if (!(entity instanceof LivingEntity living) || !living.m_6084_()) {
                return true;
            }
            double inflation = livingDharmaCollisionInflation(living);
            AABB box = living.m_20191_();
            return !geometry.contains(box.m_82399_(), inflation);
        });
    }

    /**
     * Intruders are never relocated; this always reports that no move took place.
     */
    private static boolean moveDharmaIntruderOutside(ServerLevel level, LivingEntity owner, LivingEntity intruder,
            DharmaBodyProtectionGeometry geometry) {
        return false;
    }

    /**
     * Checks that the chunks under the four bottom corners of the box are loaded.
     */
    private static boolean relocationChunksLoaded(ServerLevel level, AABB box) {
        int y = (int) Math.floor(box.f_82289_);
        return level.m_46749_(new BlockPos((int) Math.floor(box.f_82288_), y, (int) Math.floor(box.f_82290_)))
                && level.m_46749_(new BlockPos((int) Math.floor(box.f_82288_), y, (int) Math.floor(box.f_82293_)))
                && level.m_46749_(new BlockPos((int) Math.floor(box.f_82291_), y, (int) Math.floor(box.f_82290_)))
                && level.m_46749_(new BlockPos((int) Math.floor(box.f_82291_), y, (int) Math.floor(box.f_82293_)));
    }

    // ==================== Barrier Placement & Lifecycle ====================

    private static void rollbackDharmaStaging(ServerLevel level, ShieldKey key, ShieldState state) {
        // Release staged barrier blocks that were never committed.
        Set<BlockPos> staging = new LinkedHashSet<>(state.dharmaStagingBarrierBlocks);
        // The staging set is cleared before releasing, so later passes no longer see these cells
        // as staging.
        state.dharmaStagingBarrierBlocks.clear();
        for (BlockPos pos : staging) {
            if (!state.dharmaCommittedBarrierBlocks.contains(pos)) {
                releasePersonalBarrierBlock(level, key, state, pos);
            }
        }
        // Drop staged terrain contacts that were never committed.
        Set<BlockPos> terrainStaging = new LinkedHashSet<>(state.dharmaStagingTerrainContactBlocks);
        state.dharmaStagingTerrainContactBlocks.clear();
        for (BlockPos pos : terrainStaging) {
            if (!state.dharmaCommittedTerrainContactBlocks.contains(pos)) {
                removeDharmaTerrainContactBlock(state, pos);
            }
        }
    }

    private static void clearDharmaRepairQueues(ShieldState state) {
        state.dharmaBarrierRepairQueue.clear();
        state.dharmaBarrierRepairQueued.clear();
        state.dharmaDeferredBarrierBlocksByChunk.clear();
        state.dharmaDeferredTransactionBlocks.clear();
    }

    private static void queueDharmaRepair(ShieldState state, BlockPos pos, boolean urgent) {
        // The queued set deduplicates the deque. An urgent request for an already queued position
        // moves it to the front; a normal request leaves it where it is.
        BlockPos immutable = pos.m_7949_();
        if (!state.dharmaBarrierRepairQueued.add(immutable)) {
            if (urgent && state.dharmaBarrierRepairQueue.remove(immutable)) {
                state.dharmaBarrierRepairQueue.addFirst(immutable);
            }
            return;
        }
        if (urgent) {
            state.dharmaBarrierRepairQueue.addFirst(immutable);
        } else {
            state.dharmaBarrierRepairQueue.addLast(immutable);
        }
    }

    private static void deferDharmaRepairUntilChunkLoad(ShieldState state, BlockPos pos) {
        // Indexed by packed chunk so activateDharmaChunkRepairs can queue the whole chunk urgently
        // once it loads.
        BlockPos immutable = pos.m_7949_();
        long chunkKey = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        state.dharmaDeferredBarrierBlocksByChunk.computeIfAbsent(chunkKey, ignored -> new LinkedHashSet<>())
                .add(immutable);
    }

    private static void processDharmaLocalRepairs(ServerLevel level, ShieldKey key, ShieldState state) {
        // Probes up to the shared per-tick budget of 32, taking positions from the front of the
        // repair queue: a barrier block is re-tracked, a solid block becomes terrain contact and
        // stays queued, air is claimed, and failures go to the back. The budget is fixed on entry,
        // so re-queued positions wait for a later tick.
        int probes = 0;
        int passBudget = reserveDharmaRepairProbes(state, level.m_46467_(), state.dharmaBarrierRepairQueue.size());
        while (probes < passBudget && !state.dharmaBarrierRepairQueue.isEmpty()) {
            BlockPos pos = state.dharmaBarrierRepairQueue.removeFirst();
            state.dharmaBarrierRepairQueued.remove(pos);
            probes++;

            if (!state.dharmaDesiredBarrierBlocks.contains(pos)
                    && !state.dharmaCommittedBarrierBlocks.contains(pos)
                    && !state.dharmaCommittedTerrainContactBlocks.contains(pos)
                    || level.m_151570_(pos)
                    || !level.m_6857_().m_61937_(pos)) {
                // Unwanted positions, or ones outside the build height or world border, leave all tracking.
                removePlacedBarrierBlock(state, pos);
                removeDharmaTerrainContactBlock(state, pos);
                removeDharmaGenerationMembership(state, pos);
                state.dharmaDeferredTransactionBlocks.remove(pos);
                continue;
            }

            LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            if (chunk == null) {
                deferDharmaRepairUntilChunkLoad(state, pos);
                continue;
            }
            BlockState current = chunk.m_8055_(pos);
            // Generation membership is read before tracking changes, for
            // recordDharmaRepairBacking.
            boolean committed = isCommittedDharmaCoverage(state, pos);
            boolean staging = isStagingDharmaCoverage(state, pos);
            if (current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                // A barrier that cannot be tracked because the bucket cap is full is re-queued.
                if (addPlacedBarrierBlock(state, pos)) {
                    ensureBarrierVerificationVisibility(level, pos, true);
                    removeDharmaTerrainContactBlock(state, pos);
                    recordDharmaRepairBacking(state, pos, true, committed, staging);
                    state.dharmaDeferredTransactionBlocks.remove(pos);
                } else {
                    queueDharmaRepair(state, pos, false);
                }
                continue;
            }

            removePlacedBarrierBlock(state, pos);
            if (!current.m_60795_()) {
                if (addDharmaTerrainContactBlock(state, pos)) {
                    recordDharmaRepairBacking(state, pos, false, committed, staging);
                    state.dharmaDeferredTransactionBlocks.remove(pos);
                }
                // Keep probing: the blocking terrain may turn into air later.
                queueDharmaRepair(state, pos, false);
                continue;
            }
            // Air: a new barrier is placed and tracked if the bucket cap allows; otherwise the
            // cell is retried later.
            if (claimPersonalBarrierBlock(level, key, state, pos, true)) {
                removeDharmaTerrainContactBlock(state, pos);
                recordDharmaRepairBacking(state, pos, true, committed, staging);
                state.dharmaDeferredTransactionBlocks.remove(pos);
            } else {
                queueDharmaRepair(state, pos, false);
            }
        }
        state.lastDharmaRepairProbeCount = probes;
        if (state.dharmaDeferredTransactionBlocks.isEmpty()
                && state.lastBarrierUpdate != null
                && state.lastBarrierUpdate.outcome() == BarrierUpdateOutcome.DEFERRED) {
            // Every deferred block is resolved, so the deferred update can be retried.
            state.dharmaBarrierNeedsRetry = true;
        }
    }

    private static int reserveDharmaRepairProbes(ShieldState state, long gameTick, int requested) {
        // Budget of 32 probes per game tick per shield: a new tick resets the counter, and each
        // call gets min(requested, remaining). Example: 37 then 32 on tick 17 grant 32 and 0; tick
        // 18 grants 32.
        if (state.dharmaRepairBudgetTick != gameTick) {
            state.dharmaRepairBudgetTick = gameTick;
            state.dharmaRepairProbesUsedThisTick = 0;
        }
        int remaining = Math.max(0, 32 - state.dharmaRepairProbesUsedThisTick);
        int granted = Math.min(Math.max(0, requested), remaining);
        state.dharmaRepairProbesUsedThisTick += granted;
        return granted;
    }

    private static boolean isCommittedDharmaCoverage(ShieldState state, BlockPos pos) {
        return state.dharmaCommittedBarrierBlocks.contains(pos)
                || state.dharmaCommittedTerrainContactBlocks.contains(pos);
    }

    private static boolean isStagingDharmaCoverage(ShieldState state, BlockPos pos) {
        return state.dharmaStagingBarrierBlocks.contains(pos)
                || state.dharmaStagingTerrainContactBlocks.contains(pos);
    }

    private static void removeDharmaGenerationMembership(ShieldState state, BlockPos pos) {
        state.dharmaCommittedBarrierBlocks.remove(pos);
        state.dharmaStagingBarrierBlocks.remove(pos);
        state.dharmaCommittedTerrainContactBlocks.remove(pos);
        state.dharmaStagingTerrainContactBlocks.remove(pos);
    }

    private static void recordDharmaRepairBacking(ShieldState state, BlockPos pos, boolean physical,
                                                  boolean wasCommitted, boolean wasStaging) {
        // Re-files a repaired position into one generation set. It is committed if it was
        // committed before, or if it was in neither set and the last update was not DEFERRED;
        // otherwise it is staging. Example: a new cell repaired during a deferred transaction
        // lands in staging.
        BlockPos immutable = pos.m_7949_();
        removeDharmaGenerationMembership(state, immutable);
        boolean deferred = state.lastBarrierUpdate != null
                && state.lastBarrierUpdate.outcome() == BarrierUpdateOutcome.DEFERRED;
        boolean committed = wasCommitted || (!wasStaging && !deferred);
        if (physical) {
            if (committed) {
                state.dharmaCommittedBarrierBlocks.add(immutable);
            } else {
                state.dharmaStagingBarrierBlocks.add(immutable);
            }
        } else if (committed) {
            state.dharmaCommittedTerrainContactBlocks.add(immutable);
        } else {
            state.dharmaStagingTerrainContactBlocks.add(immutable);
        }
    }

    private static boolean addPlacedBarrierBlock(ShieldState state, BlockPos pos) {
        // Tracks a position in the flat set, its 4×4×4 bucket and its chunk. A position in a
        // bucket not yet active is refused once 4096 buckets are active; positions already
        // tracked, or in an already active bucket, are admitted.
        BlockPos immutable = pos.m_7949_();
        if (state.placedBarrierBlocks.contains(immutable)) {
            return true;
        }
        long bucket = physicalBarrierBucketKey(immutable);
        if (!state.activeBarrierQueryBuckets.contains(bucket)
                && state.activeBarrierQueryBuckets.size() >= 4096) {
            return false;
        }
        state.placedBarrierBlocks.add(immutable);
        state.placedBarrierBlocksByBucket.computeIfAbsent(bucket, ignored -> new LinkedHashSet<>()).add(immutable);
        state.activeBarrierQueryBuckets.add(bucket);
        long chunk = ChunkPos.m_45589_(immutable.m_123341_() >> 4, immutable.m_123343_() >> 4);
        state.placedBarrierBlocksByChunk.computeIfAbsent(chunk, ignored -> new LinkedHashSet<>()).add(immutable);
        state.maxObservedPhysicalBarrierBucketCount =
                Math.max(state.maxObservedPhysicalBarrierBucketCount,
                        state.activeBarrierQueryBuckets.size());
        return true;
    }

    private static boolean removePlacedBarrierBlock(ShieldState state, BlockPos pos) {
        // Undoes the three indexes; the bucket stays active while terrain contacts still use it.
        if (!state.placedBarrierBlocks.remove(pos)) {
            return false;
        }
        long bucket = physicalBarrierBucketKey(pos);
        Set<BlockPos> blocks = state.placedBarrierBlocksByBucket.get(bucket);
        if (blocks != null) {
            blocks.remove(pos);
            if (blocks.isEmpty()) {
                state.placedBarrierBlocksByBucket.remove(bucket);
            }
        }
        refreshActiveBarrierQueryBucket(state, bucket);
        long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        Set<BlockPos> chunkBlocks = state.placedBarrierBlocksByChunk.get(chunk);
        if (chunkBlocks != null) {
            chunkBlocks.remove(pos);
            if (chunkBlocks.isEmpty()) {
                state.placedBarrierBlocksByChunk.remove(chunk);
            }
        }
        return true;
    }

    private static boolean addDharmaTerrainContactBlock(ShieldState state, BlockPos pos) {
        // Same rule as addPlacedBarrierBlock on the shared activeBarrierQueryBuckets, so placed
        // and terrain cells count together toward the 4096 cap.
        BlockPos immutable = pos.m_7949_();
        if (state.dharmaTerrainContactBlocks.contains(immutable)) {
            return true;
        }
        long bucket = physicalBarrierBucketKey(immutable);
        if (!state.activeBarrierQueryBuckets.contains(bucket)
                && state.activeBarrierQueryBuckets.size() >= 4096) {
            return false;
        }
        state.dharmaTerrainContactBlocks.add(immutable);
        state.dharmaTerrainContactBlocksByBucket
                .computeIfAbsent(bucket, ignored -> new LinkedHashSet<>())
                .add(immutable);
        state.activeBarrierQueryBuckets.add(bucket);
        long chunk = ChunkPos.m_45589_(immutable.m_123341_() >> 4, immutable.m_123343_() >> 4);
        state.dharmaTerrainContactBlocksByChunk.computeIfAbsent(chunk,
                ignored -> new LinkedHashSet<>()).add(immutable);
        state.maxObservedPhysicalBarrierBucketCount =
                Math.max(state.maxObservedPhysicalBarrierBucketCount, state.activeBarrierQueryBuckets.size());
        return true;
    }

    private static boolean removeDharmaTerrainContactBlock(ShieldState state, BlockPos pos) {
        if (!state.dharmaTerrainContactBlocks.remove(pos)) {
            return false;
        }
        long bucket = physicalBarrierBucketKey(pos);
        Set<BlockPos> blocks = state.dharmaTerrainContactBlocksByBucket.get(bucket);
        if (blocks != null) {
            blocks.remove(pos);
            if (blocks.isEmpty()) {
                state.dharmaTerrainContactBlocksByBucket.remove(bucket);
            }
        }
        refreshActiveBarrierQueryBucket(state, bucket);
        long chunk = ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        Set<BlockPos> chunkBlocks = state.dharmaTerrainContactBlocksByChunk.get(chunk);
        if (chunkBlocks != null) {
            chunkBlocks.remove(pos);
            if (chunkBlocks.isEmpty()) {
                state.dharmaTerrainContactBlocksByChunk.remove(chunk);
            }
        }
        return true;
    }

    private static void refreshActiveBarrierQueryBucket(ShieldState state, long bucket) {
        // A bucket stays active while either placed or terrain cells use it.
        if (state.placedBarrierBlocksByBucket.containsKey(bucket)
                || state.dharmaTerrainContactBlocksByBucket.containsKey(bucket)) {
            state.activeBarrierQueryBuckets.add(bucket);
        } else {
            state.activeBarrierQueryBuckets.remove(bucket);
        }
    }

    private static void clearDharmaTerrainContactBlocks(ShieldState state) {
        // Terrain buckets are gone, so the active set is rebuilt from placed buckets alone.
        state.dharmaTerrainContactBlocks.clear();
        state.dharmaTerrainContactBlocksByBucket.clear();
        state.dharmaTerrainContactBlocksByChunk.clear();
        state.dharmaCommittedTerrainContactBlocks.clear();
        state.dharmaStagingTerrainContactBlocks.clear();
        state.activeBarrierQueryBuckets.clear();
        state.activeBarrierQueryBuckets.addAll(state.placedBarrierBlocksByBucket.keySet());
    }

    /**
     * Example: (5, -3, 9) shifted right by 2 gives bucket (1, -1, 2); the arithmetic shift rounds
     * negative coordinates down.
     */
    private static long physicalBarrierBucketKey(BlockPos pos) {
        // Buckets are 4x4x4 block cells.
        return BlockPos.m_121882_(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2);
    }

    private static int physicalBarrierBucketCount(Set<BlockPos> positions, int stopAfter) {
        // Counts distinct buckets and stops as soon as stopAfter is reached, so a large set need
        // not be fully scanned.
        Set<Long> buckets = new LinkedHashSet<>();
        for (BlockPos pos : positions) {
            buckets.add(physicalBarrierBucketKey(pos));
            if (buckets.size() >= stopAfter) {
                return buckets.size();
            }
        }
        return buckets.size();
    }

    private static boolean dharmaDestinationFitsBucketBudget(Set<BlockPos> positions) {
        // A destination may use at most half of the active bucket limit.
        return physicalBarrierBucketCount(positions, 2049)
                <= 2048;
    }

    private static boolean claimPersonalBarrierBlock(ServerLevel level, ShieldKey key,
                                                     ShieldState state, BlockPos pos,
                                                     boolean ignoredDharmaVerificationVisible) {
        // Returns true when the position ends up tracked for this shield: an existing barrier
        // block is adopted, even if another shield also tracks it; air receives a new barrier
        // block; any other block, or a null chunk, is refused. The last parameter is only passed
        // on.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return false;
        }
        BlockState current = chunk.m_8055_(pos);
        Block barrierBlock = ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get();
        if (current.m_60713_(barrierBlock)) {
            // Already a barrier: track it if the bucket budget allows.
            if (!addPlacedBarrierBlock(state, pos)) {
                return false;
            }
            ensureBarrierVerificationVisibility(level, pos, ignoredDharmaVerificationVisible);
            return true;
        }
        if (!current.m_60795_()) {
            return false;
        }
        BlockPos immutable = pos.m_7949_();
        long bucket = physicalBarrierBucketKey(immutable);
        // The bucket cap is checked before writing, so no block is placed that could not be
        // tracked.
        if (!state.activeBarrierQueryBuckets.contains(bucket)
                && state.activeBarrierQueryBuckets.size() >= 4096) {
            return false;
        }
        // New barriers are placed hidden from verification.
        BlockState placedState = barrierBlock.m_49966_()
                .m_61124_(PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE, false);
        // Written with flags 18; if the write fails nothing is tracked.
        if (level.m_7731_(immutable, placedState, 18)) {
            return addPlacedBarrierBlock(state, immutable);
        }
        return false;
    }

    private static void releasePersonalBarrierBlock(ServerLevel level, ShieldKey ownerKey,
                                                    ShieldState state, BlockPos pos) {
        // Untracks for this owner first. If another shield in the dimension still tracks the cell,
        // the block stays and only its flag is normalized, or cleanup is queued when the chunk is
        // unloaded.
        removePlacedBarrierBlock(state, pos);
        if (isPersonalBarrierClaimedByOther(level.m_46472_(), ownerKey, pos)) {
            if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null) {
                ensureBarrierVerificationVisibility(level, pos, false);
                forgetPendingBarrierCleanup(level.m_46472_(), pos);
            } else {
                // Chunk not loaded; hand the position to the pending cleanup queue.
                enqueuePendingBarrierCleanup(level.m_46472_(), pos);
            }
            return;
        }

        // No other claimant: a loaded barrier block is set to air; an unloaded cell is queued for
        // when its chunk loads.
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            enqueuePendingBarrierCleanup(level.m_46472_(), pos);
            return;
        }

        BlockState current = chunk.m_8055_(pos);
        if (current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
        }
        forgetPendingBarrierCleanup(level.m_46472_(), pos);
    }

    private static void enqueuePendingBarrierCleanup(ResourceKey<Level> dimension, BlockPos pos) {
        PendingBarrierCleanupKey cleanupKey = pendingCleanupKey(dimension, pos);
        PENDING_BARRIER_CLEANUP.computeIfAbsent(cleanupKey, ignored -> ConcurrentHashMap.newKeySet())
                .add(pos.m_7949_());
    }

    private static void forgetPendingBarrierCleanup(ResourceKey<Level> dimension, BlockPos pos) {
        PendingBarrierCleanupKey cleanupKey = pendingCleanupKey(dimension, pos);
        // The empty set is removed with the two-argument remove, which leaves the entry if it now
        // holds a different set.
        Set<BlockPos> pending = PENDING_BARRIER_CLEANUP.get(cleanupKey);
        if (pending == null) {
            return;
        }
        pending.remove(pos);
        if (pending.isEmpty()) {
            PENDING_BARRIER_CLEANUP.remove(cleanupKey, pending);
        }
    }

    private static PendingBarrierCleanupKey pendingCleanupKey(ResourceKey<Level> dimension, BlockPos pos) {
        return new PendingBarrierCleanupKey(dimension,
                ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    @SubscribeEvent
    public static void onChunkLoaded(ChunkEvent.Load event) {
        // Only records that the chunk has work; the work itself runs in drainReadyChunkWork on a
        // server tick.
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ChunkPos chunkPos = event.getChunk().m_7697_();
        PendingBarrierCleanupKey cleanupKey = new PendingBarrierCleanupKey(
                level.m_46472_(), chunkPos.m_45588_());
        boolean hasPendingCleanup = PENDING_BARRIER_CLEANUP.containsKey(cleanupKey);
        boolean hasDharmaWork = hasDharmaChunkWork(level, chunkPos);
        if (!hasPendingCleanup && !hasDharmaWork) {
            return;
        }
        READY_CHUNK_WORK.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(chunkPos.m_45588_());
    }

    private static void drainReadyChunkWork(MinecraftServer server) {
        // Per level, at most 8 chunks a tick are taken; a false remove means the entry was already
        // taken, so it is not counted.
        for (ServerLevel level : server.m_129785_()) {
            Set<Long> readyChunks = READY_CHUNK_WORK.get(level.m_46472_());
            if (readyChunks == null || readyChunks.isEmpty()) {
                continue;
            }
            Iterator<Long> iterator = readyChunks.iterator();
            int inspected = 0;
            while (inspected < 8 && iterator.hasNext()) {
                long chunkLong = iterator.next();
                if (!readyChunks.remove(chunkLong)) {
                    continue;
                }
                inspected++;
                ChunkPos chunkPos = new ChunkPos(chunkLong);
                // Skip chunks that are no longer loaded.
                if (!level.m_7232_(chunkPos.f_45578_, chunkPos.f_45579_)) {
                    continue;
                }
                // Pending cleanup runs before dharma repairs are queued for the chunk.
                processPendingBarrierCleanup(level, chunkPos);
                activateDharmaChunkRepairs(level, chunkPos);
            }
        }
    }


    /** Per-shield, per-tick throttle so only the strongest ripple of a tick is emitted. */

    private static boolean hasDharmaChunkWork(ServerLevel level, ChunkPos chunkPos) {
        // Only shields with dharma geometry count; an ordinary shield's blocks in the chunk do not
        // make it ready.
        ResourceKey<Level> dimension = level.m_46472_();
        long chunkKey = chunkPos.m_45588_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) {
                continue;
            }
            ShieldState state = entry.getValue();
            if (state.dharmaBarrierGeometry != null
                    && (state.dharmaDeferredBarrierBlocksByChunk.containsKey(chunkKey)
                    || state.placedBarrierBlocksByChunk.containsKey(chunkKey)
                    || state.dharmaTerrainContactBlocksByChunk.containsKey(chunkKey))) {
                return true;
            }
        }
        return false;
    }

    private static void activateDharmaChunkRepairs(ServerLevel level, ChunkPos chunkPos) {
        // Deferred positions leave the chunk index and are queued urgently; tracked placed and
        // terrain cells in the chunk are queued too, iterating copies, so they are re-verified
        // against the loaded blocks.
        ResourceKey<Level> dimension = level.m_46472_();
        long chunkKey = chunkPos.m_45588_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) {
                continue;
            }
            ShieldState state = entry.getValue();
            if (state.dharmaBarrierGeometry == null) {
                continue;
            }
            Set<BlockPos> deferred = state.dharmaDeferredBarrierBlocksByChunk.remove(Long.valueOf(chunkKey));
            if (deferred != null) {
                for (BlockPos pos : deferred) {
                    queueDharmaRepair(state, pos, true);
                }
            }
            Set<BlockPos> placed = state.placedBarrierBlocksByChunk.get(chunkKey);
            if (placed != null) {
                for (BlockPos pos : new ArrayList<>(placed)) {
                    queueDharmaRepair(state, pos, true);
                }
            }
            Set<BlockPos> terrain = state.dharmaTerrainContactBlocksByChunk.get(chunkKey);
            if (terrain != null) {
                for (BlockPos pos : new ArrayList<>(terrain)) {
                    queueDharmaRepair(state, pos, true);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Runs while levels still exist, so barrier blocks can be released; onServerStopped then
        // clears SHIELDS, cooldowns and pending cleanup.
        PERSONAL_RIPPLE_GATES.clear();
        VANILLA_PROJECTILE_SWEEPS.clear();
        DHARMA_ACCEPTED_LIVING_POSITIONS.clear();
        DHARMA_PENDING_LIVING_ADMISSIONS.clear();
        DHARMA_INTERIOR_ROLLBACKS.clear();
        PENDING_DHARMA_SHIELD_TRANSFERS.clear();
        READY_CHUNK_WORK.clear();
        // Copied first because removeShield edits SHIELDS.
        for (Map.Entry<ShieldKey, ShieldState> entry : new ArrayList<>(SHIELDS.entrySet())) {
            ServerLevel level = event.getServer().m_129880_(entry.getKey().dimension());
            if (level != null) {
                removeShield(level, entry.getKey(), entry.getValue());
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SHIELDS.clear();
        PERSONAL_RIPPLE_GATES.clear();
        LETHAL_SAVE_READY.clear();
        PENDING_BARRIER_CLEANUP.clear();
        READY_CHUNK_WORK.clear();
        VANILLA_PROJECTILE_SWEEPS.clear();
        DHARMA_ACCEPTED_LIVING_POSITIONS.clear();
        DHARMA_PENDING_LIVING_ADMISSIONS.clear();
        DHARMA_INTERIOR_ROLLBACKS.clear();
        PENDING_DHARMA_SHIELD_TRANSFERS.clear();
    }

    private static int processPendingBarrierCleanup(ServerLevel level, ChunkPos chunkPos) {
        // Takes the chunk's whole pending set. Positions still tracked by a shield keep their
        // block and only get the flag normalized; barriers are set to air; failed writes and
        // unloaded chunks are re-queued. Returns the number removed.
        LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
        if (chunk == null) {
            return 0;
        }
        PendingBarrierCleanupKey cleanupKey = new PendingBarrierCleanupKey(
                level.m_46472_(),
                chunkPos.m_45588_());
        Set<BlockPos> pending = PENDING_BARRIER_CLEANUP.remove(cleanupKey);
        if (pending == null || pending.isEmpty()) {
            return 0;
        }
        int removed = 0;
        for (BlockPos pos : pending) {
            LevelChunk currentChunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
            if (currentChunk == null) {
                enqueuePendingBarrierCleanup(level.m_46472_(), pos);
                continue;
            }
            if (isPersonalShieldBlockClaimed(level.m_46472_(), pos)) {
                ensureBarrierVerificationVisibility(level, pos, false);
                continue;
            }
            BlockState current = currentChunk.m_8055_(pos);
            if (!current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                continue;
            }
            if (level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18)) {
                removed++;
            } else {
                enqueuePendingBarrierCleanup(level.m_46472_(), pos);
            }
        }
        return removed;
    }

    public static boolean removeOrphanPersonalBarrier(ServerLevel level, BlockPos pos) {
        // Returns true when no barrier block is left at the position, because it was not a barrier
        // or has just been removed; false for unloaded chunks, positions a shield still tracks, or
        // a failed write.
        if (level == null || pos == null) {
            return false;
        }
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return false;
        }
        BlockState current = chunk.m_8055_(pos);
        if (!current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
            return true;
        }
        if (isPersonalShieldBlockClaimed(level.m_46472_(), pos)) {
            ensureBarrierVerificationVisibility(level, pos, false);
            return false;
        }
        boolean removed = level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
        if (removed) {
            forgetPendingBarrierCleanup(level.m_46472_(), pos);
        }
        return removed;
    }

    public static void onPhysicalBarrierRemoved(ServerLevel level, BlockPos pos) {
        // Notification that a barrier block went away: dharma shells tracking it queue an urgent
        // repair. Ordinary shields pick up the loss on their next reconcile, which rechecks
        // tracked cells.
        if (level == null || pos == null) {
            return;
        }
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)) {
                continue;
            }
            ShieldState state = entry.getValue();
            if (state.dharmaBarrierGeometry != null && state.placedBarrierBlocks.contains(pos)) {
                queueDharmaRepair(state, pos, true);
            }
        }
    }

    private static boolean isPersonalBarrierClaimedByOther(
            ResourceKey<Level> dimension,
            ShieldKey ownerKey,
            BlockPos pos
    ) {
        // True if any other shield in the dimension tracks the position, regardless of its value
        // or owner state.
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (key.equals(ownerKey)
                    || !key.dimension().equals(dimension)) {
                continue;
            }
            ShieldState state = entry.getValue();
            if (state.placedBarrierBlocks.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /** Hides the verification overlay of a loaded barrier block; the requested visibility is not used. */
    private static void ensureBarrierVerificationVisibility(
            ServerLevel level,
            BlockPos pos,
            boolean ignoredRequestedDharmaVisibility
    ) {
        if (level == null || pos == null) {
            return;
        }
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (chunk == null) {
            return;
        }
        BlockState current = chunk.m_8055_(pos);
        if (!current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
            return;
        }
        boolean visible = current.m_61143_(PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE);
        // Writes only when the flag is set, avoiding a block update otherwise.
        if (!visible) {
            return;
        }
        level.m_7731_(
                pos,
                current.m_61124_(PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE, false),
                18);
    }

    private static void removeShield(ServerLevel level, ShieldKey key, ShieldState state) {
        // Full teardown: clients are told the shield is gone, the entry is removed only if it
        // still maps to this state, every placed block is released, all indexes and queues are
        // cleared, REMOVED is published and then listeners are detached.
        syncShieldRemoved(level, key);
        SHIELDS.remove(key, state);
        Set<BlockPos> placed = new LinkedHashSet<>(state.placedBarrierBlocks);
        for (BlockPos pos : placed) {
            releasePersonalBarrierBlock(level, key, state, pos);
        }
        state.placedBarrierBlocks.clear();
        state.placedBarrierBlocksByBucket.clear();
        state.placedBarrierBlocksByChunk.clear();
        state.dharmaCommittedBarrierBlocks.clear();
        state.dharmaStagingBarrierBlocks.clear();
        clearDharmaTerrainContactBlocks(state);
        state.activeBarrierQueryBuckets.clear();
        clearDharmaRepairQueues(state);
        BarrierUpdateResult result = new BarrierUpdateResult(
                key.entityId(),
                ++state.barrierRevision,
                BarrierUpdateOutcome.REMOVED,
                Vec3.f_82478_,
                placed,
                Set.of(),
                Set.of(),
                Set.of(),
                placed);
        publishBarrierUpdate(state, result);
        // Listeners hear REMOVED before being detached.
        state.barrierUpdateListeners.clear();
        clearDharmaAcceptedLivingPositionsIfNoAuthority(level);
    }

    private static Vec3 resolvePersonalRippleContact(
            ServerLevel level,
            ShieldState state,
            LivingEntity target,
            Vec3 direction
    ) {
        // Picks where a ripple shows: the direction is projected onto the dharma envelope from its
        // center, or scaled to personalBarrierRadius from the body center, then snapped to the
        // nearest indexed cell around that point if one exists. Example: radius 4.04 and direction
        // +x put the desired point 4.04 east of the center.
        Vec3 outward = safeNormal(direction, target.m_20154_());
        Vec3 desiredContact;
        if (state.dharmaBarrierGeometry != null) {
            DharmaBodyProtectionGeometry geometry = state.dharmaBarrierGeometry;
            desiredContact = geometry.projectOutside(geometry.envelopeCenter().m_82549_(outward), 0.0, outward);
        } else {
            desiredContact = centerOf(target).m_82549_(outward.m_82490_(personalBarrierRadius(target)));
        }
        Vec3 indexedContact = nearestIndexedBarrierCenter(level, state, desiredContact);
        return indexedContact == null ? desiredContact : indexedContact;
    }

    private static Vec3 personalRippleSurfaceNormal(
            ShieldState state,
            LivingEntity target,
            Vec3 contact,
            Vec3 fallback
    ) {
        // Dharma shells use their geometry's surface normal; spheres use the direction from the
        // body center.
        if (state.dharmaBarrierGeometry != null) {
            return state.dharmaBarrierGeometry.surfaceNormalAt(contact, fallback);
        }
        return safeNormal(contact.m_82546_(centerOf(target)), fallback);
    }

    private static boolean emitPersonalBarrierRipple(
            ServerLevel level,
            ShieldKey key,
            Vec3 contact,
            Vec3 surfaceNormal,
            Entity attackSource
    ) {
        // Throttles ripples per shield and game tick: a ripple goes out only if its radius is
        // strictly larger than any already sent that tick. Example: radii 2, 2, 3 in one tick send
        // the first and third.
        if (level == null || key == null || contact == null
                || !Double.isFinite(contact.f_82479_)
                || !Double.isFinite(contact.f_82480_)
                || !Double.isFinite(contact.f_82481_)) {
            return false;
        }
        // The radius is chosen from the attack source by SectProtectionDomeHandler.
        int radius = SectProtectionDomeHandler
                .personalSpiritShieldRippleRadius(attackSource);
        long gameTime = level.m_46467_();
        RippleGate gate = PERSONAL_RIPPLE_GATES.computeIfAbsent(
                key,
                ignored -> new RippleGate());
        if (gate.tick != gameTime) {
            gate.tick = gameTime;
            gate.radius = 0;
            gate.emittedPackets = 0;
            gate.contact = null;
        }
        if (radius <= gate.radius) {
            return false;
        }
        gate.radius = radius;
        gate.contact = BlockPos.m_274446_(contact);
        gate.emittedPackets++;
        SectProtectionDomeHandler.spawnPersonalSpiritShieldRipple(
                level,
                contact,
                surfaceNormal,
                false,
                attackSource);
        return true;
    }

    /**
     * Finds the closest loaded barrier or terrain-contact block in the 3x3x3 neighbourhood of
     * 4-block buckets around the target; ties go to the smaller packed position.
     */
    private static Vec3 nearestIndexedBarrierCenter(
            ServerLevel level,
            ShieldState state,
            Vec3 target
    ) {
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        BlockPos targetBlock = BlockPos.m_274446_(target);
        int bucketX = targetBlock.m_123341_() >> 2;
        int bucketY = targetBlock.m_123342_() >> 2;
        int bucketZ = targetBlock.m_123343_() >> 2;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    long bucket = BlockPos.m_121882_(
                            bucketX + dx,
                            bucketY + dy,
                            bucketZ + dz);
                    Set<BlockPos> physical = state.placedBarrierBlocksByBucket
                            .get(bucket);
                    if (physical != null) {
                        for (BlockPos pos : physical) {
                            LevelChunk chunk = level.m_7726_().m_7131_(
                                    SectionPos.m_123171_(pos.m_123341_()),
                                    SectionPos.m_123171_(pos.m_123343_()));
                            // Placed cells count only while still a barrier block; terrain cells
                            // below count only while not air.
                            if (chunk == null || !chunk.m_8055_(pos).m_60713_(
                                    ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
                                continue;
                            }
                            double distance = Vec3.m_82512_(pos).m_82557_(target);
                            if (distance < nearestDistance - 1.0E-7
                                    || (Math.abs(distance - nearestDistance) <= 1.0E-7
                                    && (nearest == null || pos.m_121878_() < nearest.m_121878_()))) {
                                nearestDistance = distance;
                                nearest = pos;
                            }
                        }
                    }
                    Set<BlockPos> terrain = state.dharmaTerrainContactBlocksByBucket
                            .get(bucket);
                    if (terrain == null) {
                        continue;
                    }
                    for (BlockPos pos : terrain) {
                        LevelChunk chunk = level.m_7726_().m_7131_(
                                SectionPos.m_123171_(pos.m_123341_()),
                                SectionPos.m_123171_(pos.m_123343_()));
                        if (chunk == null || chunk.m_8055_(pos).m_60795_()) {
                            continue;
                        }
                        double distance = Vec3.m_82512_(pos).m_82557_(target);
                        if (distance < nearestDistance - 1.0E-7
                                || (Math.abs(distance - nearestDistance) <= 1.0E-7
                                && (nearest == null || pos.m_121878_() < nearest.m_121878_()))) {
                            nearestDistance = distance;
                            nearest = pos;
                        }
                    }
                }
            }
        }
        return nearest == null ? null : Vec3.m_82512_(nearest);
    }

    public static boolean isPersonalShieldBlock(Level level, BlockPos pos) {
        // True for any barrier block, or for a position some shield tracks even when the block
        // there has changed.
        if (level == null || pos == null) {
            return false;
        }
        if (isPhysicalPersonalShieldBarrier(level.m_8055_(pos))) {
            return true;
        }
        return isPersonalShieldBlockClaimed(level.m_46472_(), pos);
    }

    public static boolean isPhysicalPersonalShieldBarrier(BlockState state) {
        return state != null && state.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
    }

    public static boolean isPersonalBarrierOwnedBy(Level level, BlockPos pos, Entity shieldOwner) {
        if (level == null || pos == null || shieldOwner == null) {
            return false;
        }
        // Requires both that the owner's state tracks the position and that a barrier block is
        // still there.
        ShieldState state = SHIELDS.get(new ShieldKey(level.m_46472_(), shieldOwner.m_20148_()));
        return state != null
                && state.placedBarrierBlocks.contains(pos)
                && level.m_8055_(pos).m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
    }

    private static boolean isPersonalShieldBlockClaimed(ResourceKey<Level> dimension, BlockPos pos) {
        // True if any shield in the dimension tracks the position.
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)
                    || !entry.getValue().placedBarrierBlocks.contains(pos)) {
                continue;
            }
            return true;
        }
        return false;
    }

    public static boolean isPersonalBarrierClaimed(Level level, BlockPos pos) {
        return level != null
                && pos != null
                && isPhysicalPersonalShieldBarrier(level.m_8055_(pos))
                && isPersonalShieldBlockClaimed(level.m_46472_(), pos);
    }

    public static boolean entityMayPassPersonalShield(Level level, BlockPos pos, Entity entity) {
        // Only barrier blocks can be passed at all. Living entities follow the dharma containment
        // rule; other entities pass only when authorized by the shield owner.
        if (!isPassablePersonalShieldBlock(level, pos)) {
            return false;
        }
        if (entity instanceof LivingEntity living) {
            return livingMayPassPersonalShield(level, pos, living);
        }
        return entityOwnerMatchesShield(level, pos, entity);
    }

    private static boolean livingMayPassPersonalShield(Level level, BlockPos pos, LivingEntity living) {
        // Client levels and null entities pass. For each dharma shell tracking this block whose
        // owner the entity does not belong to, the entity passes only if its inflated collision
        // center is already inside that shell. Ordinary shields impose no rule here.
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
            if (geometry == null
                    || !state.placedBarrierBlocks.contains(pos)
                    || sourceBelongsToShieldOwner(serverLevel, living, key, state)) {
                continue;
            }
            AABB collisionBounds = living.m_20191_();
            Vec3 collisionCenter = collisionBounds.m_82399_();
            double physicalRadius = livingDharmaCollisionInflation(living);
            if (!geometry.contains(collisionCenter, physicalRadius)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasDharmaEgress(ShieldKey shieldKey, ShieldState state, LivingEntity living, long now) {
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
        if (expiry != null && expiry >= now && geometry.contains(center, inflation)) {
            return true;
        }
        // Egress window expired or the entity left the envelope.
        state.dharmaLivingEgressUntil.remove(entityId);
        return false;
    }

    public static boolean projectileMayPassPersonalShield(
            Level level,
            BlockPos pos,
            Projectile projectile
    ) {
        // A projectile passes a barrier block only when its owner is authorized for the shield
        // tracking it.
        return projectile != null && entityOwnerMatchesShield(level, pos, projectile);
    }

    private static boolean isPassablePersonalShieldBlock(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        return isPhysicalPersonalShieldBarrier(state);
    }



    private record BarrierBucketCandidate(long bucketKey, double lowerFraction) {}

    private record PhysicalBlockContact(
            BlockPos shellBlockPos, Vec3 hitPos, double fraction, boolean terrainBacked) {}

    private record AreaBlockContact(BlockPos pos, Vec3 hitPos, double distanceSqr, boolean terrainBacked) {}

    private static boolean entityOwnerMatchesShield(Level level, BlockPos pos, Entity entity) {
        // Takes the first shield, in SHIELDS iteration order, that tracks the block and authorizes
        // the entity; passage is then allowed only if no other shield also tracks the block.
        if (level == null || entity == null || !isPassablePersonalShieldBlock(level, pos)) return false;
        Predicate<UUID> allows = shieldOwnerAuthorization(level, entity);
        if (allows == null) return false;
        ResourceKey<Level> dimension = level.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            if (!key.dimension().equals(dimension)
                    || !entry.getValue().placedBarrierBlocks.contains(pos)
                    || !allows.test(key.entityId())) continue;
            return !isPersonalBarrierClaimedByOther(
                    dimension, key, pos);
        }
        return false;
    }

    private static Predicate<UUID> shieldOwnerAuthorization(Level level, Entity entity) {
        // Item entities ask PassiveSpellHandler per shield owner. Other entities are authorized
        // when their combat owner and the shield owner share one ruling actor under
        // SummonOwnerRules. null means nothing is authorized.
        if (level instanceof ServerLevel serverLevel && entity instanceof ItemEntity item) {
            long now = serverLevel.m_46467_();
            return shieldOwnerId -> PassiveSpellHandler.shieldPassthroughAllows(
                    item, shieldOwnerId, now);
        }
        if (!(level instanceof ServerLevel serverLevel)) return null;
        LivingEntity combatOwner = combatOwnerOf(serverLevel, entity);
        if (combatOwner == null) return null;
        LivingEntity sourceActor = SummonOwnerRules.rulingActor(combatOwner, serverLevel);
        if (sourceActor == null) return null;
        UUID sourceActorId = sourceActor.m_20148_();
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

    private static boolean sourceBelongsToShieldOwner(
            ServerLevel level, Entity source, ShieldKey shieldKey, ShieldState state) {
        // True when the source's combat owner and the shield's owner resolve to the same ruling
        // actor; any missing piece gives false.
        if (level == null || source == null || shieldKey == null || state == null) return false;
        LivingEntity sourceOwner = combatOwnerOf(level, source);
        LivingEntity shieldOwner = resolvedShieldOwner(
                level.m_8791_(shieldKey.entityId()), state);
        LivingEntity sourceActor = SummonOwnerRules.rulingActor(sourceOwner, level);
        LivingEntity shieldActor = SummonOwnerRules.rulingActor(shieldOwner, level);
        return sourceActor != null && shieldActor != null
                && sourceActor.m_20148_().equals(shieldActor.m_20148_());
    }

    private static UUID ownerUuidOf(Level level, Entity entity) {
        // Projectiles use their m_19749_ entity's UUID; the listed spell entity types use their
        // own owner accessors; anything else gives null, after which callers fall back to the
        // entity's own UUID.
        if (entity instanceof Projectile projectile && projectile.m_19749_() != null) {
            return projectile.m_19749_().m_20148_();
        }
        if (!(level instanceof ServerLevel serverLevel)) return null;
        if (entity instanceof SkySplittingSwordAuraEntity sky) {
            LivingEntity owner = sky.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
        if (entity instanceof SwordAuraEntity aura) {
            LivingEntity owner = aura.getOwnerEntity(serverLevel);
            return owner == null ? null : owner.m_20148_();
        }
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
        return null;
    }

    public static boolean onPersonalBarrierTouched(
            Level level, BlockPos pos, Vec3 hitPos, float damageEquivalent, Entity source) {
        // Contact entry for a barrier block: non-finite points and non-positive damage are
        // refused, then damage raised to at least 1 is charged as a non-projectile hit against the
        // lowest-UUID eligible shield at the position.
        if (!(level instanceof ServerLevel serverLevel)
                || !finite(hitPos)
                || !Float.isFinite(damageEquivalent)
                || damageEquivalent <= 0.0f) return false;
        ShieldLookup lookup = findPersonalShieldAt(serverLevel, pos, source);
        if (lookup == null) return false;
        return consumePersonalBarrierHit(serverLevel, lookup, null, pos, hitPos,
                Math.max(1.0f, damageEquivalent), false, source);
    }

    public static boolean onPersonalBarrierProjectileHit(
            Level level, BlockPos pos, Vec3 hitPos, Projectile projectile) {
        // Uses the type-based estimate as the damage.
        return onPersonalBarrierProjectileHit(level, pos, hitPos, projectile,
                estimateProjectileDamage(projectile));
    }

    public static boolean onPersonalBarrierProjectileHit(
            Level level,
            BlockPos pos,
            Vec3 hitPos,
            Projectile projectile,
            float damageEquivalent) {
        // Same as a touch, but an owner-authorized projectile passes without charge, the hit
        // counts as a projectile hit, and a consumed hit winds back a due firework fuse.
        if (!(level instanceof ServerLevel serverLevel) || !finite(hitPos)
                || !Float.isFinite(damageEquivalent) || damageEquivalent <= 0.0f) return false;
        ShieldLookup lookup = findPersonalShieldAt(serverLevel, pos, projectile);
        if (lookup == null) return false;
        if (projectileMayPassPersonalShield(level, pos, projectile)) return false;
        boolean consumed = consumePersonalBarrierHit(serverLevel, lookup, null, pos, hitPos,
                Math.max(1.0f, damageEquivalent), true, projectile);
        if (consumed) {
            // Only a hit the barrier actually consumed neutralizes the projectile's fuse.
            neutralizeFuseDueFireworkBeforeBarrierDiscard(projectile);
        }
        return consumed;
    }

    public static List<PersonalBarrierHit> findPersonalBarriersTouchedByArea(
            ServerLevel level,
            Vec3 center,
            double radius,
            Entity attacker) {
        // Band with inner radius 0, that is a solid sphere of the given radius.
        return findPersonalBarriersTouchedByRadialBand(level, center, 0.0D, radius, attacker);
    }

    public static List<PersonalBarrierHit> findPersonalBarriersTouchedByShell(
            ServerLevel level,
            Vec3 center,
            double innerRadius,
            double outerRadius,
            Entity attacker) {
        return findPersonalBarriersTouchedByRadialBand(
                level, center, innerRadius, outerRadius, attacker);
    }

    public static List<PersonalBarrierHit> findPersonalBarriersTouchedBySweptCapsule(
            ServerLevel level,
            Vec3 start,
            Vec3 end,
            double radius,
            Entity attacker) {
        // For each shield in the dimension other than the attacker owner's, active buckets
        // overlapping the capsule bounds are ordered by a lower-bound contact fraction and probed,
        // stopping once a bucket's bound exceeds the best cell contact. One earliest hit per
        // shield is returned, sorted by fraction then owner UUID.
        if (level == null || start == null || end == null
                || !Double.isFinite(radius) || radius < 0.0D) return List.of();
        // The attacker's owner UUID, or the attacker's own UUID when it has none, is excluded.
        UUID excludedOwnerId = attacker == null ? null : ownerUuidOf(level, attacker);
        if (excludedOwnerId == null && attacker != null) excludedOwnerId = attacker.m_20148_();
        double inflation = Math.max(0.0D, radius);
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
            // Dharma shells are reconciled before the query; shields that cannot intercept are
            // skipped.
            if (!refreshDharmaBarrierForQuery(level, key, indexedOwner, state)) continue;
            LivingEntity resolvedOwner = resolvedShieldOwner(indexedOwner, state);
            if (!sourceMayContestPersonalShield(level, attacker, resolvedOwner)) continue;
            List<BarrierBucketCandidate> buckets = new ArrayList<>();
            for (long bucketKey : state.activeBarrierQueryBuckets) {
                AABB bucketBounds = physicalBarrierBucketBounds(bucketKey);
                if (!bucketBounds.m_82381_(queryBounds)) continue;
                double lowerFraction = physicalVolumeContactFraction(
                        attacker, sweep, bucketBounds, inflation);
                if (Double.isFinite(lowerFraction)) {
                    buckets.add(new BarrierBucketCandidate(bucketKey, lowerFraction));
                }
            }
            buckets.sort(Comparator.comparingDouble(BarrierBucketCandidate::lowerFraction)
                    .thenComparingLong(BarrierBucketCandidate::bucketKey));
            PhysicalBlockContact best = null;
            for (BarrierBucketCandidate bucket : buckets) {
                // Buckets are sorted by lower bound, so once one starts after the best contact no
                // later bucket can beat it.
                if (best != null
                        && bucket.lowerFraction() > best.fraction() + 1.0e-12D) break;
                PhysicalBlockContact candidate = firstBarrierBucketContact(
                        level, attacker, sweep, state, bucket.bucketKey(), inflation);
                if (candidate == null) continue;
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
        contacts.sort(Comparator
                .comparingDouble(PersonalBarrierHit::fraction)
                .thenComparing(PersonalBarrierHit::shieldOwnerId));
        return List.copyOf(contacts);
    }

    public static Set<UUID> settlePersonalBarrierAreaHits(
            ServerLevel level,
            Vec3 center,
            double radius,
            Entity attacker,
            float damageEquivalent) {
        return settlePersonalBarrierAreaHits(level, center, radius, attacker,
                damageEquivalent, owner -> true);
    }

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

    private static Set<UUID> settlePersonalBarrierHits(
            ServerLevel level,
            List<PersonalBarrierHit> contacts,
            Entity attacker,
            float damageEquivalent,
            Predicate<LivingEntity> eligibleOwner) {
        // Charges contacts in list order, at most once per owner, after rechecking owner liveness,
        // contest rules and the caller's predicate. Returns an unmodifiable set of owners whose
        // shields absorbed.
        if (level == null || contacts == null || contacts.isEmpty()
                || !Float.isFinite(damageEquivalent) || damageEquivalent <= 0.0f
                || eligibleOwner == null) return Set.of();
        Set<UUID> blockedOwners = new LinkedHashSet<>();
        for (PersonalBarrierHit contact : contacts) {
            if (contact == null || contact.shieldOwnerId() == null
                    || blockedOwners.contains(contact.shieldOwnerId())) continue;
            ShieldKey shieldKey = new ShieldKey(level.m_46472_(), contact.shieldOwnerId());
            ShieldState state = SHIELDS.get(shieldKey);
            LivingEntity owner = state == null ? null
                    : resolvedShieldOwner(
                            level.m_8791_(contact.shieldOwnerId()), state);
            if (owner == null || !owner.m_6084_()
                    || !sourceMayContestPersonalShield(level, attacker, owner)
                    || !eligibleOwner.test(owner)
                    || !consumePersonalBarrierHit(
                            level, contact, damageEquivalent, attacker)) continue;
            blockedOwners.add(contact.shieldOwnerId());
        }
        return blockedOwners.isEmpty() ? Set.of() : Collections.unmodifiableSet(blockedOwners);
    }

    private static List<PersonalBarrierHit> findPersonalBarriersTouchedByRadialBand(
            ServerLevel level,
            Vec3 center,
            double innerRadius,
            double outerRadius,
            Entity attacker) {
        // For each eligible shield, takes the tracked placed or terrain cell nearest the center
        // whose box reaches into the band between the radii. Example: nearest point 3 blocks away
        // with outer radius 6 gives fraction 0.5.
        if (level == null || center == null
                || !Double.isFinite(center.f_82479_) || !Double.isFinite(center.f_82480_)
                || !Double.isFinite(center.f_82481_) || !Double.isFinite(innerRadius)
                || !Double.isFinite(outerRadius) || innerRadius < 0.0D
                || outerRadius < innerRadius) return List.of();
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
                LevelChunk chunk = level.m_7726_().m_7131_(
                        SectionPos.m_123171_(pos.m_123341_()),
                        SectionPos.m_123171_(pos.m_123343_()));
                if (chunk == null) continue;
                BlockState current = chunk.m_8055_(pos);
                boolean hiddenBarrier = current.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get());
                // A tracked placed cell that is no longer a barrier but still solid counts as
                // terrain-backed; one that turned to air is skipped.
                if (!hiddenBarrier && current.m_60795_()) continue;
                AreaBlockContact candidate = radialBandBlockContact(center, innerRadiusSqr,
                        outerRadiusSqr, pos, !hiddenBarrier);
                if (isEarlierAreaContact(candidate, best)) best = candidate;
            }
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
                // A zero outer radius gives fraction 0.
                double fraction = outerRadius <= 1.0e-12D
                        ? 0.0D
                        : Math.max(0.0D, Math.min(1.0D,
                                Math.sqrt(best.distanceSqr()) / outerRadius));
                contacts.add(new PersonalBarrierHit(shieldKey.entityId(), best.pos(),
                        best.hitPos(), fraction, best.terrainBacked()));
            }
        }
        // Sorted by owner UUID only, so settlement order does not depend on distance.
        contacts.sort(Comparator.comparing(PersonalBarrierHit::shieldOwnerId));
        return List.copyOf(contacts);
    }

    private static AreaBlockContact radialBandBlockContact(
            Vec3 center,
            double innerRadiusSqr,
            double outerRadiusSqr,
            BlockPos pos,
            boolean terrainBacked) {
        // The box's nearest point decides the outer test and its farthest corner the inner test.
        // When the nearest point lies inside the inner radius, the hit moves along
        // nearest-to-farthest until it reaches the inner radius. Example: a center inside the cell
        // with inner radius 0.4 gives a hit bisected out to 0.4.
        Vec3 nearest = new Vec3(
                clamp(center.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0D),
                clamp(center.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0D),
                clamp(center.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0D));
        double nearestDistanceSqr = nearest.m_82557_(center);
        if (nearestDistanceSqr > outerRadiusSqr + 1.0e-12D) return null;
        Vec3 farthest = new Vec3(
                farthestCoordinate(center.f_82479_, pos.m_123341_(), pos.m_123341_() + 1.0D),
                farthestCoordinate(center.f_82480_, pos.m_123342_(), pos.m_123342_() + 1.0D),
                farthestCoordinate(center.f_82481_, pos.m_123343_(), pos.m_123343_() + 1.0D));
        double farthestDistanceSqr = farthest.m_82557_(center);
        if (farthestDistanceSqr + 1.0e-12D < innerRadiusSqr) return null;
        Vec3 hitPos = nearest;
        double distanceSqr = nearestDistanceSqr;
        if (distanceSqr + 1.0e-12D < innerRadiusSqr) {
            hitPos = pointAtRadialDistance(
                    center, nearest, farthest, Math.sqrt(innerRadiusSqr));
            distanceSqr = hitPos.m_82557_(center);
        }
        return new AreaBlockContact(pos.m_7949_(), hitPos, distanceSqr, terrainBacked);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double farthestCoordinate(double center, double minimum, double maximum) {
        // Ties pick the minimum.
        return Math.abs(minimum - center) >= Math.abs(maximum - center)
                ? minimum : maximum;
    }

    // Bisects the segment from nearest to farthest for the point at the target distance from center.
    private static Vec3 pointAtRadialDistance(Vec3 center, Vec3 nearest, Vec3 farthest,
            double targetDistance) {
        double low = 0.0D;
        double high = 1.0D;
        // 48 halvings narrow the interval to 2^-48 of the segment; returning high keeps the point
        // at or just beyond the target distance.
        for (int iteration = 0; iteration < 48; iteration++) {
            double middle = (low + high) * 0.5D;
            Vec3 probe = nearest.m_165921_(farthest, middle);
            if (probe.m_82557_(center) < targetDistance * targetDistance) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return nearest.m_165921_(farthest, high);
    }

    private static boolean isEarlierAreaContact(AreaBlockContact candidate, AreaBlockContact current) {
        return candidate != null && (current == null
                || candidate.distanceSqr() < current.distanceSqr() - 1.0e-12D
                || (Math.abs(candidate.distanceSqr() - current.distanceSqr()) <= 1.0e-12D
                        && candidate.pos().m_121878_() < current.pos().m_121878_()));
    }



    /** GameTest result of admitting blocks in distinct physical barrier buckets. */

    /** GameTest result: repair probes reserved twice on one tick and once on the next. */

    /** GameTest result of one projectile sweep against a single barrier block. */

    /** One lower-bound-ordered physical bucket waiting for lazy containing-cell probes. */

    public static PersonalBarrierHit findPersonalBarrier(ServerLevel level, Entity projectile, Vec3 oldPos, Vec3 newPos, LivingEntity owner, double reachRadius) {
        // Earliest personal barrier along a projectile sweep across all shields in the dimension.
        // Shields of the projectile's owner, those sharing its ruling actor, those it may not
        // contest and those unable to intercept are skipped. Buckets are probed by lower bound
        // until past both the shield's best and the overall best; ties go to the lower owner UUID.
        if (level == null || projectile == null || oldPos == null || newPos == null) {
            return null;
        }
        // An explicit owner overrides the projectile's own owner lookup for both the UUID and the
        // combat owner.
        java.util.UUID ownerId = owner != null ? owner.m_20148_() : ownerUuidOf(level, projectile);
        LivingEntity combatOwner = owner != null ? owner : combatOwnerOf(level, projectile);
        double inflation = Math.max(0.0D, reachRadius);
        ResourceKey<Level> dimension = level.m_46472_();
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
            // The probe counter is reset for each shield in the dimension, including skipped ones,
            // so it reflects only this query.
            state.lastPhysicalBarrierQueryProbeCount = 0;
            if (ownerId != null && key.entityId().equals(ownerId)) {
                continue;
            }
            Entity shieldOwner = level.m_8791_(key.entityId());
            LivingEntity resolvedOwner = resolvedShieldOwner(shieldOwner, state);
            LivingEntity sourceActor = SummonOwnerRules.rulingActor(combatOwner, level);
            LivingEntity shieldActor = SummonOwnerRules.rulingActor(resolvedOwner, level);
            if (sourceActor != null && shieldActor != null && sourceActor.m_20148_().equals(shieldActor.m_20148_())
                    || !sourceMayContestPersonalShield(level, projectile, resolvedOwner)
                    || !refreshDharmaBarrierForQuery(level, key, shieldOwner, state)) {
                continue;
            }
            List<BarrierBucketCandidate> buckets = new ArrayList<>();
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
            buckets.sort(Comparator.comparingDouble(BarrierBucketCandidate::lowerFraction)
                    .thenComparingLong(BarrierBucketCandidate::bucketKey));
            double ownerBestFraction = Double.POSITIVE_INFINITY;
            BlockPos ownerBestBlockPos = null;
            Vec3 ownerBestHit = null;
            boolean ownerBestTerrainBacked = false;
            int bucketProbes = 0;
            for (BarrierBucketCandidate bucket : buckets) {
                double relevantUpperFraction =
                        Math.min(ownerBestFraction, bestFraction);
                if (bucket.lowerFraction() > relevantUpperFraction + 1.0E-12D) {
                    break;
                }
                bucketProbes++;
                PhysicalBlockContact contact = firstBarrierBucketContact(
                        level, projectile, sweep, state, bucket.bucketKey(), inflation
                );
                // Within one shield, a later bucket replaces the best only if it is earlier by
                // more than 1e-12.
                if (contact == null
                        || (ownerBestHit != null
                        && !(contact.fraction() < ownerBestFraction - 1.0E-12D))) {
                    continue;
                }
                ownerBestFraction = contact.fraction();
                ownerBestBlockPos = contact.shellBlockPos();
                ownerBestHit = contact.hitPos();
                ownerBestTerrainBacked = contact.terrainBacked();
                // A contact at the very start cannot be beaten.
                if (ownerBestFraction <= 1.0E-12D) {
                    break;
                }
            }
            state.lastPhysicalBarrierQueryProbeCount = bucketProbes;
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

    private static PhysicalBlockContact firstBarrierBucketContact(
            ServerLevel level,
            Entity projectile,
            ProjectileCountermeasureRules.PredictedSweep sweep,
            ShieldState state,
            long bucketKey,
            double inflation
    ) {
        // Tests every tracked cell in the bucket. A placed cell that is no longer a barrier queues
        // an urgent dharma repair; if it became air it is skipped, if solid it still counts, as
        // terrain-backed. Terrain cells that turned to air are queued and skipped. On equal
        // fractions the first one found is kept.
        PhysicalBlockContact best = null;
        Set<BlockPos> physical = state.placedBarrierBlocksByBucket.get(bucketKey);
        if (physical != null) {
            for (BlockPos pos : physical) {
                net.minecraft.world.level.chunk.LevelChunk chunk = level.m_7726_().m_7131_(
                        net.minecraft.core.SectionPos.m_123171_(pos.m_123341_()),
                        net.minecraft.core.SectionPos.m_123171_(pos.m_123343_())
                );
                if (chunk == null) {
                    continue;
                }
                BlockState current = chunk.m_8055_(pos);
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

    public static boolean consumePersonalBarrierHit(ServerLevel level, PersonalBarrierHit hit, float damageEquivalent) {
        return consumePersonalBarrierHit(level, hit, damageEquivalent, null);
    }

    public static boolean consumePersonalBarrierHit(
            ServerLevel level, PersonalBarrierHit hit, float damageEquivalent, Entity attackSource) {
        return consumePersonalBarrierHit(level, hit, damageEquivalent, attackSource, null);
    }

    public static boolean consumePersonalBarrierHit(
            ServerLevel level,
            PersonalBarrierHit hit,
            float damageEquivalent,
            Entity attackSource,
            LivingEntity fallbackAttacker
    ) {
        // Public settlement of a query hit: the state is looked up again by owner UUID and at
        // least 1 damage is charged as a projectile hit, with the hit's shell cell as the ripple
        // point when it has one.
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
        return consumePersonalBarrierHit(level, new ShieldLookup(key, state), null, hit.shellBlockPos(),
                hit.hitPos(), Math.max(1.0F, damageEquivalent), true, attackSource, fallbackAttacker);
    }

    private static net.minecraft.world.phys.AABB physicalBarrierBucketBounds(long packedBucket) {
        // Inverse of physicalBarrierBucketKey. Example: bucket (1, -1, 2) spans x 4 to 8, y -4 to
        // 0 and z 8 to 12.
        BlockPos bucket = BlockPos.m_122022_(packedBucket);
        int minX = bucket.m_123341_() << 2;
        int minY = bucket.m_123342_() << 2;
        int minZ = bucket.m_123343_() << 2;
        int size = 4;
        return new net.minecraft.world.phys.AABB(
                minX, minY, minZ, minX + size, minY + size, minZ + size
        );
    }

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
        // Generic path: a start inside the inflated box gives the start itself, otherwise the
        // first segment intersection; no intersection gives NaN, which callers treat as no
        // contact.
        net.minecraft.world.phys.AABB expanded = volume.m_82400_(Math.max(0.0D, inflation));
        Vec3 hit = expanded.m_82390_(sweep.start())
                ? sweep.start()
                : expanded.m_82371_(sweep.start(), sweep.end()).orElse(null);
        return hit == null
                ? Double.NaN
                : segmentFraction(sweep.start(), sweep.end(), hit);
    }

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
        Vec3 carrierContact = sweep.start().m_165921_(sweep.end(), fraction);
        // The contact may lie on the inflated volume; clamp it onto the block's actual surface.
        Vec3 actualSurface = new Vec3(
                Math.max(block.f_82288_, Math.min(block.f_82291_, carrierContact.f_82479_)),
                Math.max(block.f_82289_, Math.min(block.f_82292_, carrierContact.f_82480_)),
                Math.max(block.f_82290_, Math.min(block.f_82293_, carrierContact.f_82481_))
        );
        return new PhysicalBlockContact(pos.m_7949_(), actualSurface, fraction, false);
    }

    private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
        // Projects the point onto the segment and clamps to 0..1; a degenerate segment gives 0.
        // Example: start (0,0,0), end (10,0,0) and point (4,3,0) give 0.4.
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
        if (personal == null) {
            return true;
        }
        return hardTerrainPrecedesContact(
                level, projectile, start, end, personal.fraction(), personal.shellBlockPos(), true, knownTerminalHit);
    }

    public static boolean hardTerrainPrecedesProjectileBarrier(
            ServerLevel level,
            Entity projectile,
            Vec3 start,
            Vec3 end,
            SectProtectionDomeHandler.BarrierHit barrier
    ) {
        // Public form with no terminal hit; null inputs return false.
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
        // An earlier terminal entity or an earlier solid block both count as contact before the
        // barrier.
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
        // Personal barriers supply their shell cell, so hitting that very cell is not counted as
        // terrain.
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
        // Clip against block colliders, ignoring fluids, from start to end.
        HitResult solid = level.m_45547_(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                projectile
        ));
        // A known terminal block hit replaces the clip when the clip found no block or the
        // terminal hit comes earlier along the path.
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
        // Against a sect barrier, a sect barrier block is not terrain.
        if (!personalShield && state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())) {
            return false;
        }
        double solidFraction = segmentFraction(start, end, solid.m_82450_());
        // Solid clearly before the barrier means terrain first; clearly after means barrier first.
        // The margin is 1e-7 of the path.
        if (solidFraction < barrierFraction - 1.0E-7D) {
            return true;
        }
        if (solidFraction > barrierFraction + 1.0E-7D) {
            return false;
        }
        // Tie for a personal shield: the shield's own shell cell or any personal barrier block
        // does not come first; any other block does.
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

    public static Set<BlockPos> activeBarrierBlocksForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) {
            return Set.of();
        }
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? Set.of() : new LinkedHashSet<>(state.placedBarrierBlocks);
    }

    public static Set<BlockPos> ordinaryBarrierBlocksForTest(LivingEntity entity) {
        // Computes the sphere afresh; nothing is placed or tracked.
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
        return state == null ? 0 : state.activeBarrierQueryBuckets.size();
    }

    /** Largest bucket count observed for this entity's shield, or 0 without a shield. */
    public static int maxObservedPhysicalBarrierBucketCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.maxObservedPhysicalBarrierBucketCount;
    }

    /** Checks the destination-bucket budget against the given number of distinct buckets. */
    public static boolean dharmaDestinationBucketBudgetAcceptsForGameTest(int distinctBucketCount) {
        // Negative counts are refused; otherwise that many positions in distinct buckets are
        // tested against the 2048 limit.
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
        int attempts = Math.max(0, distinctBucketAttempts);
        ShieldState isolated = new ShieldState();
        int accepted = 0;
        int firstRejectedAttempt = -1;
        for (int index = 0; index < attempts; index++) {
            BlockPos pos = distinctPhysicalBarrierBucketPositionForGameTest(index);
            // Even attempts add placed cells and odd ones terrain cells, both into the shared
            // bucket set.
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
        // The three grants recorded in DharmaRepairBudgetProbe.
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
        // Moving the budget tick back makes the next reservation start a fresh tick.
        state.dharmaRepairBudgetTick = level.m_46467_() - 1L;
        state.lastDharmaRepairProbeCount = 0;
        return true;
    }

    private static Set<BlockPos> distinctPhysicalBarrierBucketPositionsForGameTest(int count) {
        Set<BlockPos> positions = new LinkedHashSet<>(count);
        for (int index = 0; index < count; index++) {
            positions.add(distinctPhysicalBarrierBucketPositionForGameTest(index));
        }
        return positions;
    }

    private static BlockPos distinctPhysicalBarrierBucketPositionForGameTest(int index) {
        // x = index × 4 puts each index in its own bucket. Example: index 3 gives x 12, bucket 3.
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
        if (owner == null || destinationClaims == null || !(owner.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldKey ownerKey = key(owner);
        ShieldState state = SHIELDS.get(ownerKey);
        if (state == null) {
            return false;
        }
        // The lease keeps the shield alive while the owner is not indexed.
        state.gameTestOwnerLease = true;
        state.gameTestOwnerReference = owner;
        // Current placed cells count as committed when no committed set exists yet.
        if (state.dharmaCommittedBarrierBlocks.isEmpty()) {
            state.dharmaCommittedBarrierBlocks.addAll(state.placedBarrierBlocks);
        }
        rollbackDharmaStaging(level, ownerKey, state);
        boolean complete = true;
        for (BlockPos pos : destinationClaims) {
            if (!claimPersonalBarrierBlock(level, ownerKey, state, pos, true)) {
                complete = false;
                continue;
            }
            if (!state.dharmaCommittedBarrierBlocks.contains(pos)) {
                state.dharmaStagingBarrierBlocks.add(pos.m_7949_());
            }
        }
        return complete;
    }

    public static Set<BlockPos> dharmaCommittedBarrierBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaCommittedBarrierBlocks);
    }




    public static Set<BlockPos> dharmaStagingBarrierBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaStagingBarrierBlocks);
    }

    public static Set<BlockPos> dharmaTerrainContactBlocksForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? Set.of() : Set.copyOf(state.dharmaTerrainContactBlocks);
    }

    public static Set<BlockPos> dharmaCommittedTerrainContactBlocksForTest(
            LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null
                ? Set.of()
                : Set.copyOf(state.dharmaCommittedTerrainContactBlocks);
    }

    public static Set<BlockPos> dharmaStagingTerrainContactBlocksForTest(
            LivingEntity entity
    ) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null
                ? Set.of()
                : Set.copyOf(state.dharmaStagingTerrainContactBlocks);
    }

    public static long dharmaBarrierDesiredVisitCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0L : state.dharmaBarrierDesiredVisitCount;
    }

    public static int dharmaBarrierRepairQueueSizeForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.dharmaBarrierRepairQueue.size();
    }

    public static int lastDharmaRepairProbeCountForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? 0 : state.lastDharmaRepairProbeCount;
    }

    public static boolean advanceDharmaRepairBudgetForGameTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        if (state == null) return false;
        state.dharmaRepairBudgetTick = Long.MIN_VALUE;
        state.dharmaRepairProbesUsedThisTick = 0;
        return true;
    }

    public static boolean isolateDharmaRepairForGameTest(
            LivingEntity entity,
            BlockPos pos
    ) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        if (state == null
                || pos == null
                || state.dharmaBarrierGeometry == null
                || !state.dharmaDesiredBarrierBlocks.contains(pos)) {
            return false;
        }
        state.dharmaBarrierRepairQueue.clear();
        state.dharmaBarrierRepairQueued.clear();
        queueDharmaRepair(state, pos, false);
        return true;
    }

    public static boolean dharmaBarrierRepairQueuedForTest(
            LivingEntity entity,
            BlockPos pos
    ) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state != null
                && pos != null
                && state.dharmaBarrierRepairQueued.contains(pos);
    }

    public static void forceDharmaMovementRefreshDueForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        if (state != null) {
            state.nextDharmaMovementRefreshTick = Long.MIN_VALUE;
        }
    }

    public static boolean dharmaBarrierNeedsRetryForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state != null && state.dharmaBarrierNeedsRetry;
    }

    public static Vec3 lastBarrierContactForTest(LivingEntity entity) {
        ShieldState state = entity == null ? null : SHIELDS.get(key(entity));
        return state == null ? null : state.lastBarrierContact;
    }

    public static int lastRippleRadiusForTest(LivingEntity entity) {
        RippleGate gate = currentRippleGateForTest(entity);
        return gate == null ? 0 : gate.radius;
    }

    public static int emittedRipplePacketsForTest(LivingEntity entity) {
        RippleGate gate = currentRippleGateForTest(entity);
        return gate == null ? 0 : gate.emittedPackets;
    }

    public static BlockPos lastRippleContactForTest(LivingEntity entity) {
        RippleGate gate = currentRippleGateForTest(entity);
        return gate == null ? null : gate.contact;
    }

    public static void resetRippleGateForTest(LivingEntity entity) {
        if (entity != null) PERSONAL_RIPPLE_GATES.remove(key(entity));
    }

    private static RippleGate currentRippleGateForTest(LivingEntity entity) {
        if (entity == null) return null;
        RippleGate gate = PERSONAL_RIPPLE_GATES.get(key(entity));
        return gate != null && gate.tick == entity.m_9236_().m_46467_() ? gate : null;
    }

    public static UUID barrierOwnerAtForGameTest(
            ServerLevel level,
            BlockPos pos,
            UUID excludedOwnerId
    ) {
        if (level == null || pos == null) return null;
        ShieldLookup lookup = findPersonalShieldAt(level, pos, excludedOwnerId);
        return lookup == null ? null : lookup.key().entityId();
    }

    public static boolean releaseBarrierAsUnloadedForGameTest(
            LivingEntity owner,
            BlockPos position
    ) {
        if (owner == null || position == null
                || !(owner.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        ShieldKey ownerKey = key(owner);
        ShieldState state = SHIELDS.get(ownerKey);
        // Untracks without touching the block and queues it as unloaded cleanup.
        if (state == null || !removePlacedBarrierBlock(state, position)) return false;
        enqueuePendingBarrierCleanup(level.m_46472_(), position);
        return true;
    }

    public static int pendingBarrierCleanupCountForGameTest(
            ServerLevel level,
            BlockPos position
    ) {
        if (level == null || position == null) return 0;
        Set<BlockPos> pending = PENDING_BARRIER_CLEANUP.get(
                pendingCleanupKey(level.m_46472_(), position)
        );
        return pending == null ? 0 : pending.size();
    }

    public static boolean readyChunkWorkQueuedForGameTest(
            ServerLevel level,
            BlockPos position
    ) {
        if (level == null || position == null) return false;
        Set<Long> readyChunks = READY_CHUNK_WORK.get(level.m_46472_());
        return readyChunks != null
                && readyChunks.contains(ChunkPos.m_45589_(
                        position.m_123341_() >> 4,
                        position.m_123343_() >> 4
                ));
    }

    public static boolean normalizeLegacyBarrierVisibilityForGameTest(
            ServerLevel level,
            BlockPos position
    ) {
        if (level == null || position == null
                || !level.m_46749_(position)
                || !level.m_8055_(position).m_60713_(
                        ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())) {
            return false;
        }
        ensureBarrierVerificationVisibility(level, position, false);
        return !level.m_8055_(position).m_61143_(
                PersonalSpiritShieldBarrierBlock.DHARMA_VERIFICATION_VISIBLE
        );
    }

    public static int processPendingBarrierCleanupForGameTest(
            ServerLevel level,
            BlockPos position
    ) {
        if (level == null || position == null) return 0;
        return processPendingBarrierCleanup(level, new ChunkPos(position));
    }

    public static boolean tryLethalSaveFromDeath(
            LivingEntity target,
            DamageSource source
    ) {
        boolean saved = target != null
                && source != null
                && isBlockableAttack(target, source, true)
                && tryLethalSave(target, source);
        if (saved && target.m_21223_() < 1.0F) {
            target.m_21153_(1.0F);
        }
        return saved;
    }

    public static int barrierBlockUpdateFlagsForTest() {
        return 18;
    }

    public static void claimBarrierBlockForGameTest(LivingEntity owner, BlockPos pos) {
        if (owner == null || pos == null
                || !(owner.m_9236_() instanceof ServerLevel level)
                || !isPhysicalPersonalShieldBarrier(level.m_8055_(pos))) {
            throw new IllegalArgumentException("GameTest barrier claim requires a live owner and physical barrier");
        }
        ShieldState state = SHIELDS.computeIfAbsent(key(owner), ignored -> new ShieldState());
        addPlacedBarrierBlock(state, pos);
        state.gameTestOwnerLease = true;
        state.gameTestBarrierArmedLease = true;
        state.gameTestOwnerReference = owner;
    }
    public static BarrierUpdateResult lastBarrierUpdateForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return null;
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? null : state.lastBarrierUpdate;
    }

    public static BarrierUpdateResult refreshBarrierForGameTest(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return null;
        ShieldKey shieldKey = key(entity);
        ShieldState state = SHIELDS.get(shieldKey);
        if (state == null) return null;
        state.gameTestOwnerLease = true;
        state.gameTestOwnerReference = entity;
        return updatePersonalBarrierBlocksAndLivingCollisions(
                level,
                shieldKey,
                entity,
                state
        );
    }
    public static boolean refreshBarrierForProjectileQueryForGameTest(LivingEntity entity) {
        if (entity == null
                || !(entity.m_9236_() instanceof ServerLevel level)) return false;
        ShieldKey shieldKey = key(entity);
        ShieldState state = SHIELDS.get(shieldKey);
        return state != null && refreshDharmaBarrierForQuery(
                level, shieldKey, entity, state
        );
    }

    public static boolean addBarrierUpdateListenerForGameTest(LivingEntity entity, BarrierUpdateListener listener) {
        if (entity == null || listener == null || entity.m_9236_().f_46443_) return false;
        ShieldState state = SHIELDS.get(key(entity));
        if (state == null) return false;
        if (!state.barrierUpdateListeners.contains(listener)) state.barrierUpdateListeners.add(listener);
        return true;
    }

    public static void removeBarrierUpdateListenerForGameTest(LivingEntity entity, BarrierUpdateListener listener) {
        if (entity == null || listener == null || entity.m_9236_().f_46443_) return;
        ShieldState state = SHIELDS.get(key(entity));
        if (state != null) state.barrierUpdateListeners.remove(listener);
    }

    public static double shieldValueForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return 0.0;
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? 0.0 : state.shieldValue;
    }

    public static long shieldUpkeepTickForTest(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return Long.MIN_VALUE;
        ShieldState state = SHIELDS.get(key(entity));
        return state == null ? Long.MIN_VALUE : state.lastUpkeepTick;
    }

    public static boolean hasPendingDharmaTransferForGameTest(UUID playerId) {
        return playerId != null && PENDING_DHARMA_SHIELD_TRANSFERS.containsKey(playerId);
    }

    public static double shieldMaximumForTest(LivingEntity entity) {
        return maximumShieldValue(entity);
    }

    public static double shieldPerTriggerPaymentForTest() {
        return 20.0;
    }

    /** Fills the shield to its maximum and raises its barrier while the dharma body is active. */
    public static void activateFilledDharmaShield(LivingEntity owner) {
        if (owner == null || !owner.m_6084_()
                || !(owner.m_9236_() instanceof ServerLevel level)
                || !DharmaBodyManifestationHandler.hasActiveState(owner)
                || !hasPersonalShieldEnabled(owner)) {
            return;
        }
        double maximum = maximumShieldValue(owner);
        if (maximum <= 0.0) return;
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.computeIfAbsent(
                key,
                ignored -> new ShieldState()
        );
        long now = level.m_46467_();
        state.shieldValue = maximum;
        state.lastUpkeepTick = now;
        state.lastTouchedTick = now;
        state.lastOwnerObservedTick = now;
        updatePersonalBarrierBlocks(level, key, owner, state);
        state.dharmaLivingEgressUntil.clear();
        syncShieldStatus(level, owner, state, true);
    }

    public static void onDharmaBodyStateChanged(LivingEntity owner) {
        if (owner == null
                || !(owner.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.get(key);
        boolean active =
                DharmaBodyManifestationHandler.hasActiveState(owner);
        if (!active) {
            PENDING_DHARMA_SHIELD_TRANSFERS.remove(owner.m_20148_());
        }
        if (!owner.m_6084_() || !hasPersonalShieldEnabled(owner)) {
            if (state != null) removeShield(level, key, state);
            return;
        }
        if (state == null) {
            if (active) {
                state = new ShieldState();
                state.lastUpkeepTick = level.m_46467_();
                state.lastOwnerObservedTick = level.m_46467_();
                SHIELDS.put(key, state);
                parkDepletedDharmaShield(level, key, owner, state);
            }
            return;
        }
        clampShieldValue(owner, state);
        if (state.shieldValue <= 0.0) {
            if (active) {
                parkDepletedDharmaShield(level, key, owner, state);
            } else {
                removeShield(level, key, state);
            }
            return;
        }
        updatePersonalBarrierBlocks(level, key, owner, state);
        state.dharmaLivingEgressUntil.clear();
        clearDharmaAcceptedLivingPositionsIfNoAuthority(level);
        syncShieldStatus(level, owner, state, true);
    }

    static double shieldValueForPresentation(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return 0.0;
        ShieldState state = SHIELDS.get(key(entity));
        return state == null
                ? 0.0
                : Math.min(
                        maximumShieldValue(entity),
                        Math.max(0.0, state.shieldValue)
                );
    }

    static double shieldMaximumForPresentation(LivingEntity entity) {
        return maximumShieldValue(entity);
    }

    public static void clearShieldForTest(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return;
        PENDING_DHARMA_SHIELD_TRANSFERS.remove(entity.m_20148_());
        ShieldKey key = key(entity);
        ShieldState state = SHIELDS.get(key);
        if (state != null) removeShield(level, key, state);
    }

    public static void clearLethalSaveCooldownForTest(LivingEntity entity) {
        if (entity != null) {
            LETHAL_SAVE_READY.remove(entity.m_20148_());
        }
    }

    public static void clearForGameTest(ServerLevel level) {
        if (level == null) return;
        List<Map.Entry<ShieldKey, ShieldState>> entries = new ArrayList<>(SHIELDS.entrySet());
        for (Map.Entry<ShieldKey, ShieldState> entry : entries) {
            if (entry.getKey().dimension().equals(level.m_46472_())) {
                removeShield(level, entry.getKey(), entry.getValue());
            }
        }
        PENDING_BARRIER_CLEANUP.keySet().removeIf(key -> key.dimension().equals(level.m_46472_()));
        READY_CHUNK_WORK.remove(level.m_46472_());
        PENDING_DHARMA_SHIELD_TRANSFERS.entrySet().removeIf(entry ->
                entry.getValue().sourceDimension().equals(level.m_46472_()));
    }

    public static OwnerLookupCleanupResult simulateOwnerIndexMissForGameTest(LivingEntity entity) {
        if (entity == null || !(entity.m_9236_() instanceof ServerLevel level)) return OwnerLookupCleanupResult.NO_SHIELD;
        ShieldKey key = key(entity);
        ShieldState state = SHIELDS.get(key);
        if (state == null) return OwnerLookupCleanupResult.NO_SHIELD;
        return cleanupUnindexedOwner(level, key, state, level.m_46467_());
    }

    /**
     * Finds the interceptable shield whose barrier occupies the position, skipping
     * the excluded owner; ties resolve to the lowest owner id.
     */
    private static ShieldLookup findPersonalShieldAt(
            ServerLevel level,
            BlockPos pos,
            UUID excludedOwnerId
    ) {
        ResourceKey<Level> dimension = level.m_46472_();
        ShieldLookup selected = null;
        for (Map.Entry<ShieldKey, ShieldState> entry
                : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)
                    || (excludedOwnerId != null
                            && excludedOwnerId.equals(entry.getKey().entityId()))
                    || !entry.getValue().placedBarrierBlocks.contains(pos)) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(entry.getKey().entityId());
            if (!shieldStateCanIntercept(indexedOwner, entry.getValue())) {
                continue;
            }
            if (selected == null
                    || entry.getKey().entityId().compareTo(
                    selected.key().entityId()) < 0) {
                selected = new ShieldLookup(entry.getKey(), entry.getValue());
            }
        }
        return selected;
    }

    private static ShieldLookup findPersonalShieldAt(
            ServerLevel level,
            BlockPos pos,
            Entity source
    ) {
        ResourceKey<Level> dimension = level.m_46472_();
        ShieldLookup selected = null;
        for (Map.Entry<ShieldKey, ShieldState> entry
                : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(dimension)
                    || sourceBelongsToShieldOwner(level, source, key, state)
                    || !state.placedBarrierBlocks.contains(pos)) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            LivingEntity owner =
                    resolvedShieldOwner(indexedOwner, state);
            if (!shieldStateCanIntercept(owner, state)
                    || !sourceMayContestPersonalShield(level, source, owner)) {
                continue;
            }
            if (selected == null
                    || key.entityId().compareTo(selected.key().entityId()) < 0) {
                selected = new ShieldLookup(key, state);
            }
        }
        return selected;
    }

    private static ShieldLookup findPersonalTerrainShieldAt(
            ServerLevel level,
            BlockPos pos,
            Entity source
    ) {
        LevelChunk chunk = level.m_7726_().m_7131_(
                SectionPos.m_123171_(pos.m_123341_()),
                SectionPos.m_123171_(pos.m_123343_()));
        if (chunk == null || chunk.m_8055_(pos).m_60795_()) return null;
        ResourceKey<Level> dimension = level.m_46472_();
        ShieldLookup selected = null;
        for (Map.Entry<ShieldKey, ShieldState> entry
                : SHIELDS.entrySet()) {
            ShieldKey key = entry.getKey();
            ShieldState state = entry.getValue();
            if (!key.dimension().equals(dimension)
                    || sourceBelongsToShieldOwner(
                    level, source, key, state)
                    || !state.dharmaTerrainContactBlocks.contains(pos)) {
                continue;
            }
            Entity indexedOwner = level.m_8791_(key.entityId());
            LivingEntity owner =
                    resolvedShieldOwner(indexedOwner, state);
            if (!shieldStateCanIntercept(owner, state)
                    || !sourceMayContestPersonalShield(
                    level, source, owner)) {
                continue;
            }
            if (selected == null || key.entityId().compareTo(
                    selected.key().entityId()) < 0) {
                selected = new ShieldLookup(key, state);
            }
        }
        return selected;
    }




    private static Vec3 segmentHitPoint(Vec3 from, Vec3 to, BlockPos block, double inflation) {
        double minX = block.m_123341_() - inflation;
        double minY = block.m_123342_() - inflation;
        double minZ = block.m_123343_() - inflation;
        double maxX = block.m_123341_() + 1.0D + inflation;
        double maxY = block.m_123342_() + 1.0D + inflation;
        double maxZ = block.m_123343_() + 1.0D + inflation;
        Vec3 delta = to.m_82546_(from);
        double[] interval = new double[] {0.0D, 1.0D};
        if (!clipAxis(from.f_82479_, delta.f_82479_, minX, maxX, interval)) {
            return null;
        }
        if (!clipAxis(from.f_82480_, delta.f_82480_, minY, maxY, interval)) {
            return null;
        }
        if (!clipAxis(from.f_82481_, delta.f_82481_, minZ, maxZ, interval)) {
            return null;
        }
        double t = Math.max(0.0D, Math.min(1.0D, interval[0]));
        return from.m_82549_(delta.m_82490_(t));
    }

    private static boolean clipAxis(double start, double delta, double min, double max, double[] interval) {
        if (Math.abs(delta) < 1.0E-7D) {
            return start >= min && start <= max;
        }
        double t1 = (min - start) / delta;
        double t2 = (max - start) / delta;
        if (t1 > t2) {
            double temp = t1;
            t1 = t2;
            t2 = temp;
        }
        interval[0] = Math.max(interval[0], t1);
        interval[1] = Math.min(interval[1], t2);
        return interval[0] <= interval[1];
    }

    private static boolean consumePersonalBarrierHit(
            ServerLevel level,
            ShieldLookup shield,
            Vec3 rawAttackPoint,
            float incoming,
            boolean projectileHit) {
        return consumePersonalBarrierHit(
                level, shield, null, null, rawAttackPoint, incoming, projectileHit);
    }

    private static boolean consumePersonalBarrierHit(
            ServerLevel level,
            ShieldLookup shield,
            LivingEntity hitHandle,
            BlockPos hitBlock,
            Vec3 rawAttackPoint,
            float incoming,
            boolean projectileHit) {
        return consumePersonalBarrierHit(
                level, shield, hitHandle, hitBlock, rawAttackPoint, incoming, projectileHit, null);
    }

    private static boolean consumePersonalBarrierHit(
            ServerLevel level,
            ShieldLookup shield,
            LivingEntity hitHandle,
            BlockPos hitBlock,
            Vec3 rawAttackPoint,
            float incoming,
            boolean projectileHit,
            Entity attackerHandle) {
        return consumePersonalBarrierHit(
                level, shield, hitHandle, hitBlock, rawAttackPoint, incoming, projectileHit,
                attackerHandle, null);
    }

    private static boolean consumePersonalBarrierHit(
            ServerLevel level,
            ShieldLookup shield,
            LivingEntity hitHandle,
            BlockPos hitBlock,
            Vec3 rawAttackPoint,
            float incoming,
            boolean projectileHit,
            Entity attackerHandle,
            LivingEntity attacker) {
        if (level == null || shield == null || !finite(rawAttackPoint)
                || !Float.isFinite(incoming) || incoming <= 0.0F) {
            return false;
        }
        LivingEntity handleOwner = hitHandle;
        if (handleOwner == null || handleOwner.m_9236_() != level
                || !shield.key().entityId().equals(handleOwner.m_20148_())) {
            Entity indexedOwner = level.m_8791_(shield.key().entityId());
            handleOwner = indexedOwner instanceof LivingEntity living
                    ? living : shield.state().gameTestOwnerLease
                            ? shield.state().gameTestOwnerReference : null;
        }
        if (handleOwner == null || !handleOwner.m_6084_()
                || !hasPersonalShieldEnabled(handleOwner)) {
            removeShield(level, shield.key(), shield.state());
            return false;
        }
        final ShieldKey shieldKey = shield.key();
        final ShieldState state = shield.state();
        final LivingEntity owner = handleOwner;
        clampShieldValue(owner, state);
        boolean dharmaShieldActive = DharmaBodyManifestationHandler.hasActiveState(owner);
        if (!dharmaShieldActive && spendQi(owner, 10L)) {
            addShieldValue(owner, state, 20.0D);
        }
        if (state.shieldValue <= 0.0D) {
            if (dharmaShieldActive) {
                parkDepletedDharmaShield(level, shieldKey, owner, state);
            } else {
                removeShield(level, shieldKey, state);
            }
            return false;
        }
        final long hitNow = level.m_46467_();
        state.normal = personalHitDirection(
                state, owner, hitBlock, rawAttackPoint, attackerHandle);
        state.lastTouchedTick = hitNow;
        state.lastOwnerObservedTick = hitNow;
        if (state.lastUpkeepTick <= 0L) {
            state.lastUpkeepTick = hitNow;
        }
        updatePersonalBarrierBlocksAndLivingCollisions(level, shieldKey, owner, state);

        float absorbed = (float) Math.min(Math.max(1.0F, incoming), state.shieldValue);
        double beforeHit = state.shieldValue;
        state.shieldValue = Math.max(0.0D, state.shieldValue - absorbed);
        boolean protectionBroken = beforeHit > 0.0D && state.shieldValue <= 0.0D;
        if (dharmaShieldActive) {
            float overflow = Math.max(0.0F, Math.max(1.0F, incoming) - absorbed);
            if (overflow > 0.0F) {
                drainQiForDharmaShellOverflow(owner, overflow);
            }
        }
        notifyNpcAttacker(owner, attackerHandle, attacker);
        offerPersonalShieldTrigger(owner, attackerHandle, protectionBroken);
        if (state.shieldValue > 0.0D) {
            syncShieldStatus(level, owner, state, true);
        }
        Vec3 ripplePoint = hitBlock == null
                ? resolvePersonalRippleContact(level, state, owner, state.normal)
                : Vec3.m_82512_(hitBlock);
        Vec3 rippleNormal = personalRippleSurfaceNormal(
                state, owner, ripplePoint, state.normal);
        state.normal = rippleNormal;
        state.lastBarrierContact = ripplePoint;
        emitPersonalBarrierRipple(
                level, shieldKey, ripplePoint, rippleNormal, attackerHandle);

        spawnImpactParticles(owner, state.normal, absorbed, false);
        playBlockSound(level, owner, false);
        if (state.shieldValue <= 0.0D) {
            if (dharmaShieldActive) {
                parkDepletedDharmaShield(level, shieldKey, owner, state);
            } else {
                removeShield(level, shieldKey, state);
            }
        }
        return true;
    }

    private static boolean canCoverAfterTrigger(LivingEntity target, float incoming) {
        if (incoming <= 0.0F || !hasPersonalShieldEnabled(target)) {
            return false;
        }
        double cap = maximumShieldValue(target);
        if (cap <= 0.0D) {
            return false;
        }
        ShieldState state = SHIELDS.get(key(target));
        double remaining = state == null ? 0.0D : Math.min(state.shieldValue, cap);
        boolean dharmaShieldActive =
                DharmaBodyManifestationHandler.hasActiveState(target);
        if (!dharmaShieldActive
                && canSpendQi(target, 10L)) {
            remaining = Math.min(cap,
                    remaining + 20.0D);
        }
        return remaining + 1.0E-4D >= incoming;
    }

    private static boolean hasPersonalShieldEnabled(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            CultivationData data =
                    CultivationCapability.get(player).orElse(null);
            boolean dharmaShieldActive =
                    DharmaBodyManifestationHandler.hasActiveState(player);
            return data != null
                    && (dharmaShieldActive
                            || data.isSpellEnabled(Spell.PERSONAL_SPIRIT_SHIELD)
                                    && !SpiritLockHandler.isEntityLocked(player));
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            boolean dharmaShieldActive =
                    DharmaBodyManifestationHandler.hasActiveState(npc);
            return !npc.isNpcSoulState()
                    && (dharmaShieldActive
                            || NpcSpellCaster.knows(npc, Spell.PERSONAL_SPIRIT_SHIELD)
                                    && !SpiritLockHandler.isEntityLocked(npc));
        }
        if (entity instanceof XuanGuiEntity beast) {
            return beast.knowsSpell(Spell.PERSONAL_SPIRIT_SHIELD)
                    && !SpiritLockHandler.isEntityLocked(beast);
        }
        return false;
    }

    /**
     * 法身护盾耗尽时释放已放置的屏障方块并清除几何，但保留护盾状态本身。
     */
    private static void parkDepletedDharmaShield(
            ServerLevel level, ShieldKey key, LivingEntity owner, ShieldState state) {
        if (level == null || key == null || owner == null || state == null) {
            return;
        }
        state.shieldValue = 0.0D;
        Set<BlockPos> previous = new LinkedHashSet<>(state.placedBarrierBlocks);
        boolean published = state.dharmaBarrierGeometry != null
                || !previous.isEmpty() || !state.dharmaTerrainContactBlocks.isEmpty()
                || !state.dharmaDesiredBarrierBlocks.isEmpty();
        for (BlockPos pos : previous) {
            releasePersonalBarrierBlock(level, key, state, pos);
        }
        clearDharmaBarrierGeometry(state);
        state.lastBarrierContact = null;
        if (published) {
            BarrierUpdateResult result = new BarrierUpdateResult(
                    key.entityId(), ++state.barrierRevision,
                    BarrierUpdateOutcome.COMMITTED, centerOf(owner), previous,
                    Set.of(), Set.of(), Set.of(), previous);
            publishBarrierUpdate(state, result);
        }
        clearDharmaAcceptedLivingPositionsIfNoAuthority(level);
        syncShieldStatus(level, owner, state, published);
    }

    private static boolean refreshDharmaBarrierForQuery(
            ServerLevel level, ShieldKey key, Entity indexedOwner, ShieldState state) {
        LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
        if (!shieldStateCanIntercept(owner, state)) {
            return false;
        }
        if (DharmaBodyManifestationHandler.hasActiveState(owner)) {
            updatePersonalBarrierBlocksAndLivingCollisions(level, key, owner, state);
        }
        return true;
    }

    private static LivingEntity resolvedShieldOwner(
            Entity indexedOwner, ShieldState state) {
        return indexedOwner instanceof LivingEntity living
                ? living : state.gameTestOwnerLease
                        ? state.gameTestOwnerReference : null;
    }

    private static boolean shieldStateCanIntercept(
            Entity indexedOwner, ShieldState state) {
        LivingEntity owner = resolvedShieldOwner(indexedOwner, state);
        if (owner == null || !owner.m_6084_()) {
            return false;
        }
        // 测试用的武装租约直接视为可拦截，跳过技能启用和盾值检查。
        if (state.gameTestBarrierArmedLease) {
            return true;
        }
        if (!hasPersonalShieldEnabled(owner)) {
            return false;
        }
        return state.shieldValue > 0.0D;
    }

    /**
     * 判断指定方块是否被当前维度中仍可拦截的单体屏障占用。
     */
    public static boolean isPersonalBarrierArmed(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel) || pos == null) {
            return false;
        }
        ResourceKey<Level> dimension = serverLevel.m_46472_();
        for (Map.Entry<ShieldKey, ShieldState> entry : SHIELDS.entrySet()) {
            if (!entry.getKey().dimension().equals(dimension)
                    || !entry.getValue().placedBarrierBlocks.contains(pos)) {
                continue;
            }
            Entity indexedOwner =
                    serverLevel.m_8791_(entry.getKey().entityId());
            if (shieldStateCanIntercept(indexedOwner, entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean canSpendQi(LivingEntity entity, long amount) {
        if (amount <= 0L) {
            return true;
        }
        if (entity instanceof ServerPlayer player) {
            return CultivationCapability.get(player)
                    .map(data -> data.getCurrentQi() >= amount).orElse(false);
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.getCurrentQi() >= amount;
        }
        if (entity instanceof XuanGuiEntity beast) {
            return beast.getCurrentQi() >= amount;
        }
        return false;
    }

    private static boolean spendQi(LivingEntity entity, long amount) {
        if (amount <= 0L) {
            return true;
        }
        if (entity instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null || data.getCurrentQi() < amount) {
                return false;
            }
            data.setCurrentQi(data.getCurrentQi() - amount);
            CapabilityEvents.syncToClient(player);
            return true;
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            if (npc.getCurrentQi() < amount) {
                return false;
            }
            npc.deductQi(amount);
            return true;
        }
        if (entity instanceof XuanGuiEntity beast) {
            return beast.tryConsumeQi(
                    (int) Math.min(Integer.MAX_VALUE, amount));
        }
        return false;
    }

    private static long currentQiOf(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            CultivationData data =
                    CultivationCapability.get(player).orElse(null);
            return data == null ? 0L : Math.max(0L, data.getCurrentQi());
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return Math.max(0L, npc.getCurrentQi());
        }
        return 0L;
    }

    /* 法身激活时，护盾未吸收的溢出伤害从预留维持气之外的余量中扣除。 */
    private static void drainQiForDharmaShellOverflow(LivingEntity target, float overflow) {
        if (target == null || !Float.isFinite(overflow) || overflow <= 0.0F) {
            return;
        }
        long requested = (long) Math.ceil(overflow);
        long reserved = Math.max(
                0L, DharmaBodyManifestationHandler.reservedUpkeepQi(target));
        long available = Math.max(0L, currentQiOf(target) - reserved);
        long actual = Math.min(requested, available);
        if (actual > 0L) {
            spendQi(target, actual);
        }
    }

    /**
     * 检查在保留法身维持气之后是否仍能支付护盾充能，并防止长整型溢出。
     */
    private static boolean canPayShieldRecharge(LivingEntity entity, long recharge) {
        long reserved = DharmaBodyManifestationHandler.reservedUpkeepQi(entity);
        if (recharge < 0L || reserved < 0L || recharge > Long.MAX_VALUE - reserved) {
            return false;
        }
        return canSpendQi(entity, recharge + reserved);
    }

    private static long maximumQi(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            CultivationData data =
                    CultivationCapability.get(player).orElse(null);
            return data == null ? 0L : Math.max(0L, data.getMaxQi());
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            return Math.max(0L, npc.getMaxQi());
        }
        if (entity instanceof XuanGuiEntity beast) {
            return Math.max(0L, beast.getMaxQi());
        }
        return 0L;
    }

    /** 由最大气映射出护盾上限，法身激活时翻倍并饱和到有限双精度。 */
    private static double maximumShieldValue(LivingEntity entity) {
        long qi = maximumQi(entity);
        if (qi <= 0L) {
            return 0.0D;
        }
        double cap = qi;
        if (qi == Long.MAX_VALUE || (long) cap > qi) {
            cap = Math.nextDown(cap);
        }
        /* 中文说明：法身保留原始气上限，但使护盾显示和吸收上限准确翻倍。 */
        if (DharmaBodyManifestationHandler.hasActiveState(entity)) {
            cap = cap >= Double.MAX_VALUE / 2.0D ? Double.MAX_VALUE : cap * 2.0D;
        }
        return Math.max(0.0D, cap);
    }

    private static boolean clampShieldValue(LivingEntity entity, ShieldState state) {
        double before = state.shieldValue;
        state.shieldValue = Math.min(maximumShieldValue(entity), Math.max(0.0D, before));
        return Double.compare(before, state.shieldValue) != 0;
    }

    private static void addShieldValue(LivingEntity entity, ShieldState state, double amount) {
        double cap = maximumShieldValue(entity);
        state.shieldValue = Math.min(cap, Math.max(0.0D, state.shieldValue + amount));
    }

    private static boolean isBlockableAttack(LivingEntity target, DamageSource source) {
        return isBlockableAttack(target, source, false);
    }

    private static boolean isBlockableAttack(LivingEntity target, DamageSource source, boolean allowDying) {
        if (source == null || target == null
                || target.m_9236_().f_46443_ || (!allowDying && target.m_21224_())) {
            return false;
        }
        if (!LethalSaveDamageRules.canPrevent(source)) {
            return false;
        }
        if (isEnvironmentalDamage(source)) {
            return false;
        }
        if (target.m_6673_(source)) {
            return false;
        }
        Entity direct = source.m_7640_();
        Entity attacker = source.m_7639_();
        if (direct == target || attacker == target) {
            return false;
        }
        if (isMeleeAttack(source)) {
            return attacker instanceof LivingEntity;
        }
        if (direct instanceof Projectile) {
            return true;
        }
        if (direct != null && direct != target) {
            return true;
        }
        return SpellDamageSourceHelper.isModSpell(source)
                || (!isEnvironmentalDamage(source)
                        && LethalSaveDamageRules.canPrevent(source));
    }

    private static boolean canContestPersonalShield(
            ServerLevel level, LivingEntity target, DamageSource source) {
        if (level == null || target == null || source == null) {
            return false;
        }
        LivingEntity attacker = source.m_7639_() instanceof LivingEntity living
                ? living : combatOwnerOf(level, source.m_7640_());
        if (attacker == null) {
            return true;
        }
        return canContestPersonalShield(level, target, attacker);
    }

    private static boolean canContestPersonalShield(
            ServerLevel level, LivingEntity target, LivingEntity attacker) {
        if (level == null || target == null || attacker == null) {
            return false;
        }
        LivingEntity actor = SummonOwnerRules.rulingActor(attacker, level);
        LivingEntity victim = SummonOwnerRules.rulingActor(target, level);
        if (actor == null || victim == null) {
            return false;
        }
        return !actor.m_20148_().equals(victim.m_20148_())
                && !SummonOwnerRules.isOwnCreatureOrMount(actor, victim)
                && SoulStateHandler.canOrdinaryAffect(actor, victim)
                && SectCombatHandler.canTargetOffensiveEffect(actor, victim);
    }

    private static boolean sourceMayContestPersonalShield(
            ServerLevel level, Entity source, LivingEntity shieldOwner) {
        if (level == null || shieldOwner == null) {
            return false;
        }
        if (source == null) {
            return true;
        }
        LivingEntity attacker = combatOwnerOf(level, source);
        return attacker == null
                || canContestPersonalShield(level, shieldOwner, attacker);
    }

    private static boolean isMeleeAttack(DamageSource source) {
        return source != null
                && (source.m_276093_(DamageTypes.f_268464_)
                        || source.m_276093_(DamageTypes.f_268566_));
    }

    private static boolean isEnvironmentalDamage(DamageSource source) {
        if (SpellDamageSourceHelper.isModSpell(source)) {
            return false;
        }
        return source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268441_)
                || source.m_276093_(DamageTypes.f_268724_)
                || source.m_276093_(DamageTypes.f_286979_)
                || source.m_276093_(DamageTypes.f_268468_)
                || source.m_276093_(DamageTypes.f_268631_)
                || source.m_276093_(DamageTypes.f_268546_)
                || source.m_276093_(DamageTypes.f_268434_)
                || source.m_276093_(DamageTypes.f_268444_)
                || source.m_276093_(DamageTypes.f_268585_)
                || source.m_276093_(DamageTypes.f_268469_)
                || source.m_276093_(DamageTypes.f_268669_);
    }




    private static final class ShieldState {
        private double shieldValue;
        private Vec3 normal = new Vec3(0.0, 0.0, 1.0);
        private long lastUpkeepTick;
        private long lastTouchedTick;
        private long lastOwnerObservedTick = -1L;
        private long lastStatusSyncTick = Long.MIN_VALUE;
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
        private final List<BarrierUpdateListener> barrierUpdateListeners = new ArrayList<>();
    }

    private static Vec3 personalHitDirection(
            ShieldState state,
            LivingEntity target,
            BlockPos authoritativeShellBlock,
            Vec3 hitPos,
            Entity attackSource) {
        Vec3 shieldCenter = state.dharmaBarrierGeometry == null
                ? centerOf(target)
                : state.dharmaBarrierGeometry.envelopeCenter();
        if (authoritativeShellBlock != null) {
            return safeNormal(Vec3.m_82512_(authoritativeShellBlock).m_82546_(shieldCenter), target.m_20154_());
        }
        Vec3 bodyCenter = target.m_20191_().m_82399_();
        if (hitPos != null && hitPos.m_82546_(bodyCenter).m_82556_() > 1.0e-5) {
            return safeNormal(hitPos.m_82546_(shieldCenter), target.m_20154_());
        }
        if (attackSource != null) {
            Vec3 sourceCenter = attackSource.m_20191_().m_82399_();
            Vec3 fromSource = sourceCenter.m_82546_(shieldCenter);
            if (fromSource.m_82556_() > 1.0e-5) {
                return safeNormal(fromSource, target.m_20154_());
            }
        }
        return safeNormal(hitPos == null ? null : hitPos.m_82546_(shieldCenter), target.m_20154_().m_82490_(-1.0));
    }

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

    private static Vec3 safeNormal(Vec3 normal, Vec3 fallback) {
        Vec3 chosen = normal == null || normal.m_82556_() <= 1.0e-5 ? fallback : normal;
        if (chosen == null || chosen.m_82556_() <= 1.0e-5) {
            chosen = new Vec3(0.0, 0.0, 1.0);
        }
        return chosen.m_82541_();
    }

    private static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0, entity.m_20206_() * 0.56, 0.0);
    }

    private static void syncShieldStatus(ServerLevel level, LivingEntity entity, ShieldState state, boolean force) {
        if (level == null || entity == null || state == null) {
            return;
        }
        long now = level.m_46467_();
        double value = Math.max(0.0, state.shieldValue);
        double maximum = maximumShieldValue(entity);
        value = Math.min(value, maximum);
        boolean unchanged =
                Math.abs(value - state.lastSyncedShieldValue) < 0.5
                        && Math.abs(maximum - state.lastSyncedShieldMaximum) < 0.5;
        boolean difuReaper = entity instanceof WanderingCultivatorEntity npc && npc.isDifuReaper();
        int heartbeatTicks = difuReaper ? 10 : 5;
        if (!force && unchanged && now - state.lastStatusSyncTick < heartbeatTicks) {
            return;
        }
        boolean firstStatusSync = state.lastStatusSyncTick == Long.MIN_VALUE;
        state.lastStatusSyncTick = now;
        state.lastSyncedShieldValue = value;
        state.lastSyncedShieldMaximum = maximum;
        if (firstStatusSync && entity instanceof ServerPlayer player) {
            PlayerOverheadVitalsSyncHandler.syncToTracking(player, true);
        }
        ModNetwork.CHANNEL.send(
                PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new PersonalSpiritShieldStatusPacket(entity.m_19879_(), value, maximum));
    }

    private static void syncShieldRemoved(ServerLevel level, ShieldKey key) {
        Entity entity = level.m_8791_(key.entityId());
        if (entity instanceof LivingEntity living) {
            ModNetwork.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> living),
                    new PersonalSpiritShieldStatusPacket(living.m_19879_(), 0.0, 0.0));
        }
    }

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
            if (away.m_82556_() < 1.0e-5) {
                away = target.m_20154_();
            }
            away = away.m_82541_();
            double falloff = 1.0 - Math.min(1.0, distance / 4.5);
            double strength = 0.75 + falloff * 1.35;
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

    private static Set<BlockPos> immutableBlockSet(Set<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) {
            return Set.of();
        }
        return Collections.unmodifiableSet(new LinkedHashSet<>(positions));
    }

    private static void publishBarrierUpdate(ShieldState state, BarrierUpdateResult result) {
        state.lastBarrierUpdate = result;
        for (BarrierUpdateListener listener : List.copyOf(state.barrierUpdateListeners)) {
            listener.onBarrierUpdated(result);
        }
    }

    /** Shields the last non-spell explosion rippled (0 when it touched none or was skipped). */
    private static volatile int lastExplosionRippleContacts;

    public static int lastExplosionRippleContactCountForGameTest() {
        return lastExplosionRippleContacts;
    }

    /** Counts runs of reconcilePhysicalBarrierBlocks; drained by game tests. */
    private static final java.util.concurrent.atomic.AtomicInteger PERSONAL_RECONCILE_RUNS_FOR_GAMETEST =
            new java.util.concurrent.atomic.AtomicInteger();

    /** Returns the reconcile run count and resets it to zero. */
    public static int drainPersonalReconcileRunsForGameTest() {
        return PERSONAL_RECONCILE_RUNS_FOR_GAMETEST.getAndSet(0);
    }

    /** Raises the owner's ordinary shield to at least 40 and runs one barrier update (game tests only). */
    public static BarrierUpdateResult armOrdinaryShieldAndUpdateForGameTest(LivingEntity owner) {
        if (!(owner.m_9236_() instanceof ServerLevel level)) {
            throw new IllegalStateException("Server-side owner required");
        }
        ShieldKey key = key(owner);
        ShieldState state = SHIELDS.computeIfAbsent(key, ignored -> new ShieldState());
        long now = level.m_46467_();
        state.shieldValue = Math.max(state.shieldValue, 40.0D);
        state.lastUpkeepTick = now;
        state.lastTouchedTick = now;
        state.lastOwnerObservedTick = now;
        state.gameTestOwnerLease = true;
        state.gameTestOwnerReference = owner;
        return updatePersonalBarrierBlocks(level, key, owner, state);
    }
}
