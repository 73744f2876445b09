/*
 * Runs the server side of a five-peak spell, from the cast to the final placement or undoing of
 * terrain. A cast picks a center from a player's look ray or an NPC's target, spawns five peak
 * entities around it, and gives each one a forced chunk ticket and entries in per-level and
 * per-owner indexes. On each tick, onControllerTick refreshes the ticket and indexes, and
 * processControllerTick advances the peak by phase. While falling, a peak sinks 0.75 blocks a
 * tick, surveys its underside, crushes blocks into ejecta and holds until the way is clear. After
 * landing, fusion writes rows under a shared per-level budget, and cancellation restores absorbed
 * blocks instead; the static maps are emptied on level unload and server stop.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.FivePeaksSealShape;
import com.teldavo.cultivation.entity.ShockwaveEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Server-side coordination for the Five Peaks Seal.
 *
 * <p>Handles casting, frontier absorption while the peaks fall, the forced-loading tickets,
 * and the fusion or cancellation that follows.</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FivePeaksSealHandler {

    /**
     * Outcome of a cast or preflight. notifyFailure maps each non-SUCCESS value to a player
     * message, and UNAVAILABLE and SPAWN_REJECTED share one message key.
     */
    public enum FailureReason {
        SUCCESS,
        ACTIVE_SEAL,
        UNAVAILABLE,
        ENEMY_DOME,
        CASTER_LOCKED,
        SPAWN_REJECTED
    }

    /**
     * A placement counts as successful only when the reason is SUCCESS, the center has three
     * finite coordinates and a volume is present. Failed placements carry the zero vector and a
     * null volume, so callers must check success() before reading center or volume.
     */
    public record PlacementResult(FailureReason reason, Vec3 center, AABB volume) {
        public boolean success() {
            return reason == FailureReason.SUCCESS && finite(center) && volume != null;
        }

        private static PlacementResult failure(FailureReason reason) {
            // Uses the zero vector rather than null, so center() is not null even on failure.
            return new PlacementResult(reason, Vec3.f_82478_, null);
        }
    }

    public record CastResult(boolean success, FailureReason reason, @Nullable FivePeaksSealEntity seal,
                             List<FivePeaksSealEntity> peaks) {
        /**
         * A null peak list becomes an empty list, and any other list is copied into an
         * unmodifiable one, so clearing or changing the caller's list afterwards does not alter
         * the result.
         */
        public CastResult {
            peaks = peaks == null ? List.of() : List.copyOf(peaks);
        }

        private static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null, List.of());
        }

        @Nullable
        public FivePeaksSealEntity seal() {
            return seal;
        }
    }

    /**
     * Limit for both the player look ray and the NPC-to-target distance. The NPC checks compare
     * squared distances, so the bound there is 512 × 512 = 262144.
     */
    public static final double MAX_AIM_RANGE = 512.0D;
    /**
     * With 2048 samples at 0.25 blocks each, the sample budget ends at 2048 × 0.25 = 512, which is
     * exactly MAX_AIM_RANGE.
     */
    public static final double AIM_SAMPLE_STEP = 0.25D;
    public static final int MAX_AIM_SAMPLES = 2_048;
    public static final float CONTACT_BASE_DAMAGE = 100.0F;
    public static final float FUSION_BASE_DAMAGE = 1_000.0F;
    public static final int CONTACT_INTERVAL_TICKS = 20;
    /**
     * Shared cap: it bounds the underside reads per falling tick, and also the row checks per
     * fusion or cancellation tick.
     */
    public static final int MAX_FRONTIER_READS_PER_TICK = 1_024;
    /**
     * Per-tick cap on frontier blocks cleared, while MAX_EJECTA_PER_PEAK caps the ejecta over the
     * peak's whole fall.
     */
    public static final int MAX_ABSORPTIONS_PER_TICK = 16;
    public static final int MAX_EJECTA_PER_PEAK = 64;
    /**
     * Each seal requests up to 64 writes a tick, but the level shares 256. So four seals can take
     * a full share in one tick, and a fifth gets zero and defers its rows.
     */
    public static final int MAX_FUSION_WRITES_PER_TICK = 64;
    public static final int GLOBAL_FUSION_WRITES_PER_TICK = 256;
    public static final int MAX_LIVING_TARGETS_PER_TICK = 128;
    public static final int MIN_PEAK_FOOTPRINT_COLUMNS = 12;
    /**
     * Deferred fusion and cancellation rows are retried only on ticks whose active age is a
     * multiple of this value.
     */
    public static final int DEFERRED_RETRY_INTERVAL_TICKS = 20;
    /**
     * A peak held at one frontier for this many ticks is forced to land there, even if contacts
     * remain.
     */
    public static final int MAX_FRONTIER_HOLD_TICKS = 40;

    public static final float LANDING_BLAST_RADIUS = 3.2F;
    public static final float LANDING_SHOCKWAVE_RADIUS = 16.0F;

    /**
     * Used as a squared-distance floor for the ray end, and squared again (1e-12) as the floor on
     * the squared length of a direction vector.
     */
    private static final double RANGE_EPSILON = 0.000_001D;
    // Nudges a block-face hit slightly along the ray into the hit block.
    private static final double BLOCK_HIT_INSET = 0.0001D;
    // Substitute for a random seed draw of zero.
    private static final int NON_ZERO_SEED_FALLBACK = 0x4650_534C;
    /**
     * Gold dust used by both the deployment burst and the fusion burst.
     */
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(0.94F, 0.72F, 0.22F), 1.3F);

    /**
     * soundScoreForGameTest exposes these four sounds in this order.
     */
    private static final SoundEvent DEPLOYMENT_SOUND = SoundEvents.f_11736_;
    // Separate release and seating sounds; the release pitch rises with the drop slot.
    private static final SoundEvent PEAK_RELEASE_SOUND = SoundEvents.f_11726_;
    private static final SoundEvent PEAK_SEAT_SOUND = SoundEvents.f_144111_;
    private static final SoundEvent CENTRAL_PEAK_IMPACT_SOUND = SoundEvents.f_11913_;

    /**
     * Per-dimension sets of seals, filled by registerNew and onControllerTick and read by
     * trackedSeals. A dimension's whole set is dropped on level unload.
     */
    private static final Map<ResourceKey<Level>, Set<FivePeaksSealEntity>> TRACKED_SEALS =
            new ConcurrentHashMap<>();
    // Falling peaks per owner; only the newest generation is kept.
    private static final Map<UUID, Set<FivePeaksSealEntity>> ACTIVE_PEAKS_BY_OWNER =
            new ConcurrentHashMap<>();
    /**
     * Keyed by the seal's UUID. The same UUID is given to ForgeChunkManager as the ticket owner,
     * so releasing by that UUID removes the matching ticket.
     */
    private static final Map<UUID, Set<ForcedChunk>> FORCED_CHUNKS = new ConcurrentHashMap<>();

    /**
     * Write counter for one level within one game tick. gameTime starts at Long.MIN_VALUE so the
     * first use resets it, and both fields are changed only while holding the instance's lock.
     */
    private static final class GlobalMutationBudget {
        private long gameTime = Long.MIN_VALUE;
        private int used;
    }

    private static final Map<ResourceKey<Level>, GlobalMutationBudget> GLOBAL_MUTATION_BUDGETS =
            new ConcurrentHashMap<>();

    private FivePeaksSealHandler() {
    }

    /** Casts from the full current block-plus-entity ray. */
    public static CastResult castPlayer(@Nullable ServerPlayer caster) {
        FailureReason failure = casterFailure(caster);
        if (failure == FailureReason.SUCCESS && activeSeal(caster) != null) {
            failure = FailureReason.ACTIVE_SEAL;
        }

        // Placement is computed even when an earlier gate has failed, but its reason is used only
        // if every caster gate passed.
        PlacementResult placement = findPlayerPlacement(caster);
        if (failure == FailureReason.SUCCESS && !placement.success()) {
            failure = placement.reason();
        }
        // SUCCESS already implies a non-null caster, because casterFailure returns CASTER_LOCKED
        // for null. Failures from deploy itself, such as SPAWN_REJECTED, are reported here before
        // returning.
        if (failure == FailureReason.SUCCESS && caster != null) {
            CastResult result = deploy(caster.m_284548_(), caster, placement.center());
            if (result.success()) {
                caster.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.five_peaks_seal.activated"), true);
            } else {
                notifyFailure(caster, result.reason());
            }
            return result;
        }

        notifyFailure(caster, failure);
        return CastResult.failure(failure);
    }

    /**
     * Casts at the target's position once the shared NPC gate passes.
     */
    public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster,
                                     @Nullable LivingEntity target) {
        // Any failed gate is reported as CASTER_LOCKED, whatever the real cause was. Placement is
        // computed twice, once inside the gate and once below, and NPCs are sent no messages.
        if (!canNpcCastAtTarget(caster, target)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        PlacementResult placement = findNpcPlacement(caster, target);
        return placement.success() && caster != null
                ? deploy((ServerLevel) caster.m_9236_(), caster, placement.center())
                : CastResult.failure(placement.reason());
    }

    /** Preflight with the same caster and placement gates as the real player cast. */
    public static FailureReason preflightPlayer(@Nullable ServerPlayer caster) {
        // Uses the same gate order as castPlayer but neither deploys nor messages. It does not
        // check the inner-world deployment rule or entity spawning, so a SUCCESS here can still
        // end as SPAWN_REJECTED in the real cast.
        FailureReason failure = casterFailure(caster);
        if (failure == FailureReason.SUCCESS && activeSeal(caster) != null) {
            return FailureReason.ACTIVE_SEAL;
        }
        return failure == FailureReason.SUCCESS
                ? findPlayerPlacement(caster).reason()
                : failure;
    }

    /** Shared NPC candidate predicate; it is not a probabilistic decision here. */
    public static boolean canNpcCastAtTarget(@Nullable WanderingCultivatorEntity caster,
                                             @Nullable LivingEntity target) {
        // Cheap null and realm checks come first. The realm test compares ordinals, so
        // TRIBULATION_TRANSCENDENCE and every later realm qualify. The costly lightning-target and
        // placement checks run last.
        return caster != null
                && target != null
                && caster.getRealm().ordinal() >= Realm.TRIBULATION_TRANSCENDENCE.ordinal()
                && casterFailure(caster) == FailureReason.SUCCESS
                && activeSeal(caster) == null
                && caster.m_20280_(target) <= MAX_AIM_RANGE * MAX_AIM_RANGE
                && LightningArcHandler.isValidLightningTarget(caster, target)
                && findNpcPlacement(caster, target).success();
    }

    /**
     * Returns CASTER_LOCKED for a caster that is null, dead, removed or not in a server level, or
     * that is held by any of the five control effects. Otherwise it returns SUCCESS.
     */
    private static FailureReason casterFailure(@Nullable LivingEntity caster) {
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel)) {
            return FailureReason.CASTER_LOCKED;
        }
        if (SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || WaterPrisonHandler.isImprisoned(caster)
                || SoulHookHandler.isActionLocked(caster)
                || IceShellRestraintHandler.isRestrained(caster)) {
            return FailureReason.CASTER_LOCKED;
        }
        return FailureReason.SUCCESS;
    }

    /** Returns the nearest entity hit, otherwise the first block hit along the same ray. */
    public static PlacementResult findPlayerPlacement(@Nullable ServerPlayer caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return PlacementResult.failure(FailureReason.UNAVAILABLE);
        }
        Vec3 start = caster.m_146892_();
        Vec3 direction = caster.m_20154_();
        // The ray is cut off before unloaded or out-of-world space, so the clip below never reads
        // unloaded terrain. An end point at the eye means even the first sample 0.25 blocks out
        // failed.
        LoadedRay loaded = loadedRay(level, start, direction);
        if (loaded == null || loaded.end().m_82557_(start) < RANGE_EPSILON) {
            return PlacementResult.failure(FailureReason.UNAVAILABLE);
        }

        // Only block collision shapes stop the ray; fluids are ignored.
        BlockHitResult blockHit = level.m_45547_(new ClipContext(
                start, loaded.end(), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // The entity search stops at the first block hit, so entities behind a wall are not
        // picked.
        Vec3 entityEnd = blockHit.m_6662_() == HitResult.Type.MISS
                ? loaded.end()
                : blockHit.m_82450_();
        Vec3 rayDelta = entityEnd.m_82546_(start);
        // The search box is the caster's box stretched along the whole ray and grown by one block
        // on every side. It holds every candidate the entity hit search can return.
        AABB sweep = caster.m_20191_().m_82369_(rayDelta).m_82400_(1.0D);
        EntityHitResult entityHit = ProjectileUtil.m_37304_(
                level, caster, start, entityEnd, sweep,
                candidate -> candidate instanceof LivingEntity
                        && candidate != caster
                        && !candidate.m_213877_()
                        && !candidate.m_5833_()
                        && candidate.m_6087_()
                        && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(
                                caster, candidate));
        // An entity hit takes priority over a block hit on the same ray. The center is then the
        // point where the ray meets that entity's box, not the entity's feet.
        Vec3 center;
        if (entityHit != null) {
            center = entityHit.m_82450_();
        } else if (blockHit.m_6662_() != HitResult.Type.MISS) {
            // Example: looking straight down at a block whose top face is at y = 64.0, the block
            // containing 64.0 is the air cell above. The inset gives 63.9999, which floors to the
            // struck block at 63.
            center = insetBlockHitAnchor(blockHit.m_82450_(), direction);
        } else {
            return PlacementResult.failure(FailureReason.UNAVAILABLE);
        }
        return buildPlacement(level, caster, center);
    }

    /** NPCs aim at the middle of the target itself. */
    public static PlacementResult findNpcPlacement(@Nullable LivingEntity caster,
                                                   @Nullable LivingEntity target) {
        // The range is compared squared, and the target's chunk is looked up directly at block
        // coordinates shifted right by 4. If that chunk is not loaded, the placement is refused.
        if (caster == null || target == null || !(caster.m_9236_() instanceof ServerLevel level)
                || caster.m_20280_(target) > MAX_AIM_RANGE * MAX_AIM_RANGE) {
            return PlacementResult.failure(FailureReason.UNAVAILABLE);
        }
        BlockPos targetPos = target.m_20183_();
        if (level.m_7726_().m_7131_(targetPos.m_123341_() >> 4,
                targetPos.m_123343_() >> 4) == null) {
            return PlacementResult.failure(FailureReason.UNAVAILABLE);
        }
        // Aims at half the target's height. Example: a 1.8-tall target standing at y = 70 gives a
        // center at y = 70.9.
        return buildPlacement(level, caster, target.m_20182_().m_82520_(
                0.0D, target.m_20206_() * 0.5D, 0.0D));
    }

    /**
     * Consumes at most {@link #MAX_AIM_SAMPLES} samples and stops before the first unloaded or
     * out-of-world sample, returning the last loaded one.
     */
    @Nullable
    private static LoadedRay loadedRay(ServerLevel level, Vec3 start, Vec3 rawDirection) {
        // Returns null only for bad input: a null level, non-finite vectors or a near-zero
        // direction. Otherwise there is always a result, which is the start point when no sample
        // passes.
        if (level == null || !finite(start) || !finite(rawDirection)
                || rawDirection.m_82556_() < RANGE_EPSILON * RANGE_EPSILON) {
            return null;
        }
        Vec3 direction = rawDirection.m_82541_();
        Vec3 lastLoaded = start;
        // Samples sit at 0.25, 0.5 and so on along the normalized direction. The loop stops at the
        // first one below the build floor, at or above the build ceiling, outside the world border
        // or in an unloaded chunk. Example: if chunks stop loading 100 blocks out, the sample at
        // 100.0 fails and the ray ends at 99.75.
        for (int sample = 1; sample <= MAX_AIM_SAMPLES; sample++) {
            double distance = Math.min(MAX_AIM_RANGE, sample * AIM_SAMPLE_STEP);
            Vec3 candidate = start.m_82549_(direction.m_82490_(distance));
            BlockPos pos = BlockPos.m_274446_(candidate);
            if (pos.m_123342_() < level.m_141937_()
                    || pos.m_123342_() >= level.m_151558_()
                    || !level.m_6857_().m_61937_(pos)
                    || level.m_7726_().m_7131_(pos.m_123341_() >> 4,
                    pos.m_123343_() >> 4) == null) {
                break;
            }
            lastLoaded = candidate;
            // Stops once the clamped distance reaches 512; the epsilon allows for floating-point
            // error in the 0.25 steps.
            if (distance >= MAX_AIM_RANGE - RANGE_EPSILON) {
                break;
            }
        }
        return new LoadedRay(lastLoaded);
    }

    /**
     * The direction is normalized first, so the nudge is exactly 0.0001 blocks whatever the length
     * of the look vector. Bad input returns the hit point unchanged.
     */
    private static Vec3 insetBlockHitAnchor(Vec3 hitLocation, Vec3 rawDirection) {
        if (!finite(hitLocation) || !finite(rawDirection)
                || rawDirection.m_82556_() < RANGE_EPSILON * RANGE_EPSILON) {
            return hitLocation;
        }
        return hitLocation.m_82549_(rawDirection.m_82541_().m_82490_(BLOCK_HIT_INSET));
    }

    /** Source-level coverage for the exact-hit placement convention. */
    public static Vec3 insetBlockHitAnchorForGameTest(Vec3 hitLocation, Vec3 rawDirection) {
        return insetBlockHitAnchor(hitLocation, rawDirection);
    }

    public static PlacementResult buildPlacement(ServerLevel level, LivingEntity caster,
                                                 Vec3 center) {
        BlockPos centerPos = finite(center) ? BlockPos.m_274446_(center) : BlockPos.f_121853_;
        // Applies the same world-height, border and loaded-chunk tests as each ray sample, this
        // time to the floored center block.
        if (level == null || caster == null || !finite(center)
                || centerPos.m_123342_() < level.m_141937_()
                || centerPos.m_123342_() >= level.m_151558_()
                || !level.m_6857_().m_61937_(centerPos)
                || level.m_7726_().m_7131_(centerPos.m_123341_() >> 4,
                centerPos.m_123343_() >> 4) == null) {
            return PlacementResult.failure(FailureReason.UNAVAILABLE);
        }
        // The final summit height isn't known yet, so the whole descent envelope is checked.
        AABB volume = maximumDescentVolume(center);
        // The whole envelope is tested against protection domes owned by others; the caster's own
        // dome does not block the cast.
        if (!SectProtectionDomeHandler.canDeployAnchoredConstruct(level, caster, List.of(volume))) {
            return PlacementResult.failure(FailureReason.ENEMY_DOME);
        }
        return new PlacementResult(FailureReason.SUCCESS, center, volume);
    }

    /**
     * Box 44 blocks wide on x and z, from 2 below the center up to 84 above it (52 + 24 + 8).
     * Example: a center at (0, 64, 0) gives x and z from −22 to 22 and y from 62 to 148.
     */
    public static AABB maximumDescentVolume(Vec3 center) {
        double horizontal = 22.0D;
        return new AABB(
                center.f_82479_ - horizontal,
                center.f_82480_ - 2.0D,
                center.f_82481_ - horizontal,
                center.f_82479_ + horizontal,
                center.f_82480_ + 52.0D + 24.0D + 8.0D,
                center.f_82481_ + horizontal);
    }

    /**
     * The inner-world rule and the active-seal check are repeated here, as the last gates before
     * any entity is spawned.
     */
    private static CastResult deploy(ServerLevel level, LivingEntity caster, Vec3 center) {
        if (level == null || caster == null || !finite(center)
                || !InnerWorldDeploymentRules.canDeploy(level, Spell.FIVE_PEAKS_SEAL)) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        if (activeSeal(caster) != null) {
            return CastResult.failure(FailureReason.ACTIVE_SEAL);
        }
        // Generation is the current game time, floored at 1. All five peaks share it, so
        // onControllerTick can treat them as one cast.
        long generation = Math.max(1L, level.m_46467_());
        int rawSeed = caster.m_217043_().m_188502_();
        // A raw draw of zero is swapped for the fixed fallback, so the seed passed to configure is
        // not zero.
        int seed = rawSeed == 0 ? NON_ZERO_SEED_FALLBACK : rawSeed;
        String sectId = SectSavedData.get(level).sectIdOf(caster);
        // Both damages are worked out once from the caster's scaling and committed to every peak,
        // so all five hit with the same snapshot.
        float contactDamage = SpellScalingHelper.scaledDamageFloat(
                caster, Spell.FIVE_PEAKS_SEAL, CONTACT_BASE_DAMAGE);
        float fusionDamage = SpellScalingHelper.scaledDamageFloat(
                caster, Spell.FIVE_PEAKS_SEAL, FUSION_BASE_DAMAGE);
        List<FivePeaksSealEntity> deployed = new ArrayList<>(5);
        // Either all five peaks end up spawned and registered, or every one already spawned is
        // rolled back and the cast fails.
        for (int peakIndex = 0; peakIndex < 5; peakIndex++) {
            FivePeaksSealEntity seal = ModEntities.FIVE_PEAKS_SEAL.get().m_20615_(level);
            if (seal == null) {
                rollbackDeployment(deployed);
                return CastResult.failure(FailureReason.SPAWN_REJECTED);
            }
            // Each peak anchors at its own offset from the group center.
            Vec3 peakAnchor = center.m_82520_(
                    FivePeaksSealShape.peakOffsetX(peakIndex), 0.0D,
                    FivePeaksSealShape.peakOffsetZ(peakIndex));
            seal.configure(caster, peakAnchor, generation, seed, 0.0F, 0.0F,
                    sectId, peakIndex);
            GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(caster, seal);
            // A peak must be accepted by the level, still be present, and get a new chunk ticket
            // plus index entries. A failing peak is not yet in the deployed list, so it is
            // discarded here separately.
            if (!level.m_7967_(seal) || seal.m_213877_() || !registerNew(level, seal)) {
                seal.discardImmediately();
                rollbackDeployment(deployed);
                return CastResult.failure(FailureReason.SPAWN_REJECTED);
            }
            // Damage is committed only after registration succeeds, so a rolled-back peak never
            // holds live damage values.
            seal.commitDamageSnapshots(contactDamage, fusionDamage);
            deployed.add(seal);
        }
        // Peak index 0, the first one spawned, hosts the deployment feedback and is the seal
        // reported in the result.
        spawnDeploymentFeedback(level, deployed.get(0));
        if (caster instanceof net.minecraft.server.level.ServerPlayer player) {
            DharmaBodyManifestationHandler.trigger(player);
        } else if (caster instanceof WanderingCultivatorEntity npc) {
            DharmaBodyManifestationHandler.trigger(npc);
        }
        return new CastResult(true, FailureReason.SUCCESS, deployed.get(0), deployed);
    }

    private static void rollbackDeployment(List<FivePeaksSealEntity> deployed) {
        // Already-spawned peaks are unregistered, their tickets released, and then discarded
        // without fusing.
        for (FivePeaksSealEntity spawned : deployed) {
            finish(spawned, FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP);
            spawned.discardImmediately();
        }
        deployed.clear();
    }

    @Nullable
    public static FivePeaksSealEntity activeSeal(@Nullable Entity owner) {
        return owner == null ? null : activeSeal(owner.m_20148_());
    }

    @Nullable
    public static FivePeaksSealEntity activeSeal(@Nullable UUID ownerId) {
        List<FivePeaksSealEntity> active = activeSeals(ownerId);
        return active.isEmpty() ? null : active.get(0);
    }

    /**
     * Prunes removed and no-longer-falling peaks on read. The result is sorted by drop slot and
     * then UUID, so the order does not depend on set iteration.
     */
    public static List<FivePeaksSealEntity> activeSeals(@Nullable UUID ownerId) {
        if (ownerId == null) {
            return List.of();
        }
        Set<FivePeaksSealEntity> peaks = ACTIVE_PEAKS_BY_OWNER.get(ownerId);
        if (peaks == null || peaks.isEmpty()) {
            return List.of();
        }
        peaks.removeIf(peak -> peak == null
                || peak.m_213877_()
                || peak.phase() != FivePeaksSealEntity.Phase.FALLING);
        if (peaks.isEmpty()) {
            // The two-argument remove drops the owner entry only if it still maps to this same
            // set.
            ACTIVE_PEAKS_BY_OWNER.remove(ownerId, peaks);
            return List.of();
        }
        return peaks.stream()
                .sorted(Comparator
                        .comparingInt((FivePeaksSealEntity peak) -> FivePeaksSealShape.dropSlot(peak.peakIndex()))
                        .thenComparing(FivePeaksSealEntity::m_20148_))
                .toList();
    }

    /**
     * Drops one peak from its owner's falling set, and drops the owner entry when the set becomes
     * empty. Peaks with no owner UUID are ignored.
     */
    private static void retireActivePeak(FivePeaksSealEntity seal) {
        UUID ownerId = seal == null ? null : seal.ownerUuid();
        if (ownerId == null) {
            return;
        }
        Set<FivePeaksSealEntity> peaks = ACTIVE_PEAKS_BY_OWNER.get(ownerId);
        if (peaks == null) {
            return;
        }
        peaks.remove(seal);
        if (peaks.isEmpty()) {
            ACTIVE_PEAKS_BY_OWNER.remove(ownerId, peaks);
        }
    }

    /**
     * Leaves out removed seals and seals whose level is now a different one. Sorted by generation
     * and then UUID.
     */
    public static List<FivePeaksSealEntity> trackedSeals(ServerLevel level) {
        if (level == null) {
            return List.of();
        }
        Set<FivePeaksSealEntity> indexed = TRACKED_SEALS.get(level.m_46472_());
        if (indexed == null || indexed.isEmpty()) {
            return List.of();
        }
        return indexed.stream()
                .filter(seal -> !seal.m_213877_() && seal.m_9236_() == level)
                .sorted(Comparator.comparingLong(FivePeaksSealEntity::generation)
                        .thenComparing(FivePeaksSealEntity::m_20148_))
                .toList();
    }

    /**
     * Runs on each tick of an active peak. If the chunk ticket cannot be kept, the peak is torn
     * down through the test-cleanup path, which restores absorbed blocks and discards it.
     */
    public static void onControllerTick(ServerLevel level, FivePeaksSealEntity seal) {
        if (level == null || seal == null || seal.m_213877_() || !seal.isActivePhase()) {
            return;
        }
        // requireNewTicket is false here, so a ticket the manager already holds is accepted. The
        // call returns false only for a null or removed seal or a null level.
        if (!ensureForcedChunk(level, seal, false)) {
            finish(seal, FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP);
            return;
        }
        TRACKED_SEALS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(seal);
        if (seal.phase() != FivePeaksSealEntity.Phase.FALLING) {
            // Only falling peaks are indexed per owner.
            return;
        }
        UUID ownerId = seal.ownerUuid();
        if (ownerId == null) {
            return;
        }
        // Keep only the newest generation of falling peaks for this owner.
        Set<FivePeaksSealEntity> peaks = ACTIVE_PEAKS_BY_OWNER.computeIfAbsent(
                ownerId, ignored -> ConcurrentHashMap.newKeySet());
        long newest = seal.generation();
        for (FivePeaksSealEntity peak : peaks) {
            if (peak != null && !peak.m_213877_()) {
                newest = Math.max(newest, peak.generation());
            }
        }
        long owningGeneration = newest;
        peaks.removeIf(peak -> peak == null
                || peak.m_213877_()
                || peak.phase() != FivePeaksSealEntity.Phase.FALLING
                || peak.generation() < owningGeneration);
        if (seal.generation() >= owningGeneration) {
            peaks.add(seal);
        }
    }

    /**
     * Falling and fusing work only while the owner is alive, present, in the same level and
     * matches the stored UUID; otherwise that tick does nothing. Cancellation goes ahead without
     * an owner.
     */
    public static void processControllerTick(ServerLevel level, FivePeaksSealEntity seal,
                                             @Nullable LivingEntity owner) {
        if (level == null || seal == null || seal.m_213877_()) {
            return;
        }
        FivePeaksSealEntity.Phase phase = seal.phase();
        if ((phase == FivePeaksSealEntity.Phase.FALLING
                || phase == FivePeaksSealEntity.Phase.FUSING)
                && (owner == null || !owner.m_6084_() || owner.m_213877_()
                || owner.m_9236_() != level || !owner.m_20148_().equals(seal.ownerUuid()))) {
            return;
        }
        if (phase == FivePeaksSealEntity.Phase.FALLING) {
            processFalling(level, seal, owner);
        } else if (phase == FivePeaksSealEntity.Phase.FUSING) {
            processFusion(level, seal, owner);
        } else if (phase == FivePeaksSealEntity.Phase.CANCELING) {
            processCancellation(level, seal);
        }
    }

    /**
     * Each tick the peak's base sinks 0.75 blocks, with a floor one block above the build floor. A
     * new layer is surveyed only when the floored base drops below the last frontier.
     */
    private static void processFalling(ServerLevel level, FivePeaksSealEntity seal,
                                       @Nullable LivingEntity owner) {
        int age = seal.activeAge();
        if (!seal.hasBegunDescent()) {
            // Nothing moves until this peak's descent has begun.
            return;
        }
        if (isPeakReleaseCueTick(age, seal.fallStartTick())) {
            spawnPeakReleaseFeedback(level, seal);
        }
        resolveContactAndPush(level, seal, owner);

        // Example: a base at 78.5 gives next 77.75 and frontier 77, which is below a last frontier
        // of 78, so the survey runs. Next tick 77.75 gives 77.0, still frontier 77, so the peak
        // just moves.
        double nextBase = Math.max(level.m_141937_() + 1.0D, seal.baseY() - 0.75D);
        int nextFrontier = Mth.m_14107_(nextBase);
        if (nextFrontier >= seal.lastFrontierWorldY()) {
            seal.setBaseY(nextBase);
            seal.setDescending(true);
            seal.clearHeldFrontier();
            return;
        }

        // Survey the peak's underside at the next frontier.
        List<FrontierContact> contacts = new ArrayList<>();
        int seatedColumns = 0;
        int hollowColumns = 0;
        boolean surveyedEveryColumn = true;
        int reads = 0;
        int baseX = seal.anchorBlock().m_123341_();
        int baseZ = seal.anchorBlock().m_123343_();
        for (FivePeaksSealShape.MountainBlock bottom : seal.shapePlan().bottomBlocks()) {
            if (reads++ >= MAX_FRONTIER_READS_PER_TICK) {
                surveyedEveryColumn = false;
                break;
            }
            BlockPos local = bottom.localPos();
            BlockPos worldPos = new BlockPos(
                    baseX + local.m_123341_(),
                    nextFrontier + local.m_123342_(),
                    baseZ + local.m_123343_());
            if (worldPos.m_123342_() < level.m_141937_()
                    || worldPos.m_123342_() >= level.m_151558_()
                    || !level.m_6857_().m_61937_(worldPos)
                    || !GameTestEntityIsolationHooks.allowsGameTestFixtureBlockInteraction(
                            seal, worldPos)) {
                surveyedEveryColumn = false;
                continue;
            }
            LevelChunk chunk = level.m_7726_().m_7131_(worldPos.m_123341_() >> 4,
                    worldPos.m_123343_() >> 4);
            if (chunk == null) {
                surveyedEveryColumn = false;
                continue;
            }
            BlockState state = chunk.m_8055_(worldPos);
            // Seated means non-air, solid and not replaceable. A protected solid block counts as
            // seated but does not become an absorbable contact.
            if (!state.m_60795_() && state.m_280555_() && !state.m_247087_()) {
                seatedColumns++;
            } else {
                hollowColumns++;
            }
            if (isAbsorbableSolid(level, seal, owner, worldPos, state)) {
                contacts.add(new FrontierContact(worldPos.m_7949_(), state));
            }
        }
        if (seatedColumns > 0) {
            seal.noteFirstGroundContact(nextFrontier);
        }
        // The peak lands when the survey was complete with no hollow columns, after 12 blocks of
        // settling past first contact, after 40 held ticks, at the floor, or when the ejecta cap
        // is spent while contacts remain.
        boolean fullySeated = surveyedEveryColumn && seatedColumns > 0 && hollowColumns == 0;
        boolean settleExhausted = seal.hasGroundContact()
                && seal.settleDescentBlocks(nextFrontier) >= 12;
        boolean holdExhausted = seal.heldFrontierTicks() >= MAX_FRONTIER_HOLD_TICKS;
        if (fullySeated || settleExhausted || holdExhausted
                || nextBase <= level.m_141937_() + 1.0D
                || seal.ejectedCount() >= MAX_EJECTA_PER_PEAK && !contacts.isEmpty()) {
            // Lands on top of the frontier layer. Example: a fully solid frontier at 63 lands the
            // peak at base 64.
            beginFusionAt(level, seal, owner, nextFrontier + 1);
            return;
        }

        // Clears contacts to air, at most 16 per tick and until the peak has ejected 64 blocks. A
        // failed write is skipped and not counted, and each cleared block is thrown out as ejecta.
        int mutations = 0;
        Entity terrainActor = owner != null ? owner : seal;
        boolean terrainEnabled = SpellTerrainDestructionHelper.canModifyBlocks(level, terrainActor);
        if (terrainEnabled) {
            for (FrontierContact contact : contacts) {
                if (mutations >= MAX_ABSORPTIONS_PER_TICK
                        || seal.ejectedCount() >= MAX_EJECTA_PER_PEAK) {
                    break;
                }
                if (!SpellTerrainDestructionHelper.setBlock(level, contact.pos(),
                        Blocks.f_50016_.m_49966_(), 18, terrainActor)) {
                    continue;
                }
                mutations++;
                seal.recordEjectedBlock();
                eruptCrushedBlock(level, seal, contact.pos(), contact.state());
            }
        }
        seal.recordAbsorptionMutations(mutations);
        // The hold happens only while terrain editing is allowed. With editing off, no contact is
        // ever cleared and the peak sinks through solid layers until a landing condition ends the
        // fall.
        if (mutations < contacts.size() && terrainEnabled) {
            // Hold at this frontier until every contact has been cleared.
            seal.setDescending(false);
            seal.noteFrontierHeld();
            return;
        }
        // The layer is fully cleared or passed, so the frontier and base advance and any hold
        // count is reset.
        seal.clearHeldFrontier();
        seal.setDescending(true);
        seal.setLastFrontierWorldY(nextFrontier);
        seal.setBaseY(nextBase);
    }

    public static int seatingColumnsForGameTest(FivePeaksSealEntity seal) {
        return seal.shapePlan().bottomBlocks().size();
    }

    /**
     * Works only from the falling phase, so repeated requests do nothing. The phase switch sets
     * the landing base before the skirt survey reads it, and the peak leaves the owner's falling
     * set before impact damage is applied.
     */
    private static void beginFusionAt(ServerLevel level, FivePeaksSealEntity seal,
                                      @Nullable LivingEntity owner, int landingBaseY) {
        if (seal.phase() != FivePeaksSealEntity.Phase.FALLING) {
            return;
        }
        seal.setDescending(false);
        seal.beginFusionAt(landingBaseY);
        seal.setSkirtRows(surveyUndersideSkirt(level, seal, owner));
        retireActivePeak(seal);
        resolveFusionImpact(level, seal, owner);
        spawnFusionFeedback(level, seal);
    }

    /** Scans only the plan's exposed underside columns, never the whole interior volume. */
    private static List<BlockPos> surveyUndersideSkirt(ServerLevel level,
                                                       FivePeaksSealEntity seal,
                                                       @Nullable LivingEntity owner) {
        // The skirt is empty when the terrain actor may not modify blocks.
        Entity terrainActor = owner != null ? owner : seal;
        if (!SpellTerrainDestructionHelper.canModifyBlocks(level, terrainActor)) {
            return List.of();
        }
        List<BlockPos> rows = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int baseX = seal.anchorBlock().m_123341_();
        int baseZ = seal.anchorBlock().m_123343_();
        int landingBaseY = seal.landingBaseY();
        // For each bottom column, walks down at most 20 blocks below its landed height, collecting
        // air and replaceable cells. Example: a column over a pit 3 deep yields local offsets −1,
        // −2 and −3, then stops at the solid floor.
        for (FivePeaksSealShape.MountainBlock bottom : seal.shapePlan().bottomBlocks()) {
            if (rows.size() >= 3072) {
                break;
            }
            BlockPos local = bottom.localPos();
            int worldX = baseX + local.m_123341_();
            int worldZ = baseZ + local.m_123343_();
            LevelChunk chunk = level.m_7726_().m_7131_(worldX >> 4, worldZ >> 4);
            if (chunk == null) {
                continue;
            }
            for (int depth = 1; depth <= 20; depth++) {
                int worldY = landingBaseY + local.m_123342_() - depth;
                // The walk stops at the build floor, the border, a fixture boundary, any
                // non-replaceable block or protected terrain. Columns in unloaded chunks are
                // skipped, and the total is capped at 3072 rows.
                if (worldY < level.m_141937_()) {
                    break;
                }
                cursor.m_122178_(worldX, worldY, worldZ);
                if (!level.m_6857_().m_61937_(cursor)
                        || !GameTestEntityIsolationHooks.allowsGameTestFixtureBlockInteraction(
                                seal, cursor)) {
                    break;
                }
                BlockState state = chunk.m_8055_(cursor);
                if (!state.m_60795_() && !state.m_247087_()) {
                    break;
                }
                if (isProtectedTerrain(level, seal, owner, cursor, state)) {
                    break;
                }
                // Stored relative to the anchor and landing base, not as world positions, so the
                // rows can be placed against the landed peak later.
                rows.add(new BlockPos(local.m_123341_(), local.m_123342_() - depth, local.m_123343_()));
                if (rows.size() >= 3072) {
                    break;
                }
            }
        }
        return rows;
    }

    /** Starts fusion at the current base height if the peak is still falling. */
    public static boolean requestFusion(@Nullable FivePeaksSealEntity seal,
                                        @Nullable FivePeaksSealEntity.ReleaseReason reason) {
        // Returns false for a peak that is not falling or is not in a server level. Otherwise it
        // lands at the floor of the current base, whether or not terrain has been reached.
        if (seal == null
                || seal.phase() != FivePeaksSealEntity.Phase.FALLING
                || !(seal.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        beginFusionAt(level, seal, seal.owner(level), Mth.m_14107_(seal.baseY()));
        return true;
    }

    private static void processFusion(ServerLevel level, FivePeaksSealEntity seal,
                                      @Nullable LivingEntity owner) {
        // Without terrain permission the peak switches to cancellation on this tick and starts
        // undoing absorbed blocks at once.
        boolean terrainEnabled = owner != null
                ? SpellTerrainDestructionHelper.canModifyBlocks(level, owner)
                : SpellTerrainDestructionHelper.canModifyBlocks(level, seal);
        if (!terrainEnabled) {
            // Without terrain permission, cancel and restore absorbed blocks instead.
            beginCancellation(seal);
            processCancellation(level, seal);
            return;
        }
        Entity terrainActor = owner != null ? owner : seal;
        // The allowance is min(64, 256 − writes already used in this level this tick), and it is
        // not reserved until consumeGlobalFusionAllowance runs below.
        int globalAllowance = acquireGlobalFusionAllowance(level, MAX_FUSION_WRITES_PER_TICK);
        int writes = 0;
        int checks = 0;
        int cursor = seal.fusionCursor();
        int total = seal.totalFusionRows();
        // The cursor moves one row per check, even for missing rows, and a tick checks at most
        // 1024 rows. Example: with an allowance of zero, the first row is settled with no write
        // permission and deferred, and then the loop stops.
        while (cursor < total && checks < MAX_FRONTIER_READS_PER_TICK) {
            FivePeaksSealEntity.FusionRow row = seal.fusionRow(cursor);
            int rowIndex = cursor++;
            checks++;
            if (row == null) {
                continue;
            }
            FusionOutcome outcome = settleFusionRow(
                    level, seal, owner, terrainActor, row, terrainEnabled,
                    writes < globalAllowance);
            if (outcome == FusionOutcome.DEFERRED) {
                seal.deferFusionRow(rowIndex);
            }
            if (outcome == FusionOutcome.WROTE) {
                writes++;
            }
            if (writes >= globalAllowance) {
                break;
            }
        }
        seal.setFusionCursor(cursor);
        // Once the first pass is done, deferred rows are retried periodically.
        if (cursor >= total
                && (seal.activeAge() == Integer.MAX_VALUE
                || seal.activeAge() % DEFERRED_RETRY_INTERVAL_TICKS == 0)
                && writes < globalAllowance) {
            for (int rowIndex : seal.deferredFusionRows(MAX_FRONTIER_READS_PER_TICK - checks)) {
                FivePeaksSealEntity.FusionRow row = seal.fusionRow(rowIndex);
                FusionOutcome outcome = row == null
                        ? FusionOutcome.RESOLVED
                        : settleFusionRow(level, seal, owner, terrainActor, row, terrainEnabled,
                        writes < globalAllowance);
                if (outcome != FusionOutcome.DEFERRED) {
                    seal.resolveDeferredFusionRow(rowIndex);
                }
                if (outcome == FusionOutcome.WROTE) {
                    writes++;
                }
                if (writes >= globalAllowance) {
                    break;
                }
            }
        }
        consumeGlobalFusionAllowance(level, writes);
        seal.recordFusionMutations(writes);
        // Fusion is complete only when every row has been passed and no deferral remains. The
        // ticket is then released and the owner is told, if online.
        if (seal.fusionCursor() >= total && seal.deferredFusionRowCount() == 0) {
            seal.complete();
            releaseForcedChunk(seal);
            notifyCompleted(level, seal.ownerUuid());
        }
    }

    /**
     * Walks the same rows as fusion, but only undoes absorbed blocks; every other row resolves at
     * once. Unlike fusion, the first pass does not stop when the budget runs out, and rows past it
     * defer instead.
     */
    private static void processCancellation(ServerLevel level, FivePeaksSealEntity seal) {
        int globalAllowance = acquireGlobalFusionAllowance(level, MAX_FUSION_WRITES_PER_TICK);
        int writes = 0;
        int checks = 0;
        int cursor = seal.fusionCursor();
        int total = seal.totalFusionRows();
        while (cursor < total && checks < MAX_FRONTIER_READS_PER_TICK) {
            int rowIndex = cursor++;
            FivePeaksSealEntity.FusionRow row = seal.fusionRow(rowIndex);
            checks++;
            FusionOutcome outcome = row == null || !row.absorbed()
                    ? FusionOutcome.RESOLVED
                    : restoreAbsorbedSource(level, row, writes < globalAllowance);
            if (outcome == FusionOutcome.DEFERRED) {
                seal.deferFusionRow(rowIndex);
            } else {
                // Any deferral left over from an earlier fusion pass is cleared here once the row
                // resolves under cancellation.
                seal.resolveDeferredFusionRow(rowIndex);
            }
            if (outcome == FusionOutcome.WROTE) {
                writes++;
            }
        }
        seal.setFusionCursor(cursor);
        // Retries run only if the first pass used fewer than 1024 checks. Completion releases the
        // ticket but sends the owner no message.
        if (cursor >= total
                && checks < MAX_FRONTIER_READS_PER_TICK
                && (seal.activeAge() == Integer.MAX_VALUE
                || seal.activeAge() % DEFERRED_RETRY_INTERVAL_TICKS == 0)) {
            for (int rowIndex : seal.deferredFusionRows(MAX_FRONTIER_READS_PER_TICK - checks)) {
                FivePeaksSealEntity.FusionRow row = seal.fusionRow(rowIndex);
                checks++;
                FusionOutcome outcome = row == null || !row.absorbed()
                        ? FusionOutcome.RESOLVED
                        : restoreAbsorbedSource(level, row, writes < globalAllowance);
                if (outcome != FusionOutcome.DEFERRED) {
                    seal.resolveDeferredFusionRow(rowIndex);
                }
                if (outcome == FusionOutcome.WROTE) {
                    writes++;
                }
            }
        }
        consumeGlobalFusionAllowance(level, writes);
        seal.recordFusionMutations(writes);
        if (seal.fusionCursor() >= total && seal.deferredFusionRowCount() == 0) {
            seal.complete();
            releaseForcedChunk(seal);
        }
    }

    /** Switches the seal to cancellation and drops it from the owner's active peaks. */
    private static void beginCancellation(FivePeaksSealEntity seal) {
        if (seal == null || seal.m_213877_()) {
            return;
        }
        seal.beginCanceling();
        retireActivePeak(seal);
    }

    /**
     * Places one fusion row, or restores the row's absorbed source block when the row can't be
     * placed.
     */
    private static FusionOutcome settleFusionRow(ServerLevel level,
                                                 FivePeaksSealEntity seal,
                                                 @Nullable LivingEntity owner,
                                                 Entity terrainActor,
                                                 FivePeaksSealEntity.FusionRow row,
                                                 boolean terrainEnabled,
                                                 boolean writeAllowance) {
        // Absorbed rows go back to their source positions rather than onto the peak. For a
        // non-absorbed row, falling outside world limits resolves it with no write.
        if (!terrainEnabled) {
            if (!row.absorbed()) {
                return FusionOutcome.RESOLVED;
            }
            return restoreAbsorbedSource(level, row, writeAllowance);
        }
        if (row.absorbed()) {
            return restoreAbsorbedSource(level, row, writeAllowance);
        }
        BlockPos local = row.localPos();
        BlockPos worldPos = new BlockPos(
                seal.anchorBlock().m_123341_() + local.m_123341_(),
                seal.landingBaseY() + local.m_123342_(),
                seal.anchorBlock().m_123343_() + local.m_123343_());
        if (worldPos.m_123342_() < level.m_141937_()
                || worldPos.m_123342_() >= level.m_151558_()
                || !level.m_6857_().m_61937_(worldPos)
                || !GameTestEntityIsolationHooks.allowsGameTestFixtureBlockInteraction(
                        seal, worldPos)) {
            return restoreAbsorbedSource(level, row, writeAllowance);
        }
        LevelChunk chunk = level.m_7726_().m_7131_(worldPos.m_123341_() >> 4,
                worldPos.m_123343_() >> 4);
        // An unloaded target chunk defers the row instead of dropping it, so it is retried on a
        // later pass.
        if (chunk == null) {
            // Retry once the chunk is loaded again.
            return FusionOutcome.DEFERRED;
        }
        BlockState current = chunk.m_8055_(worldPos);
        // A cell that already holds the row's state resolves with no write, so a repeated pass
        // does not spend budget.
        if (current.equals(row.state())) {
            return row.absorbed()
                    ? restoreAbsorbedSource(level, row, writeAllowance)
                    : FusionOutcome.RESOLVED;
        }
        // A protected cell or a solid, non-replaceable one is left alone, and the row then
        // resolves without placing anything.
        if (isProtectedTerrain(level, seal, owner, worldPos, current)
                || !current.m_60795_() && !current.m_247087_()) {
            return restoreAbsorbedSource(level, row, writeAllowance);
        }
        // The row defers when this tick's budget is spent, and WROTE is returned only for a write
        // that succeeded.
        if (!writeAllowance) {
            return FusionOutcome.DEFERRED;
        }
        boolean changed = SpellTerrainDestructionHelper.setBlock(
                level, worldPos, row.state(), 18, terrainActor);
        if (!changed) {
            return row.absorbed() ? restoreAbsorbedSource(level, row, writeAllowance)
                    : FusionOutcome.RESOLVED;
        }
        return FusionOutcome.WROTE;
    }

    /**
     * Puts an absorbed block back at its source if that spot is still air. Personal shield
     * barrier blocks are never restored.
     */
    private static FusionOutcome restoreAbsorbedSource(ServerLevel level,
                                                       FivePeaksSealEntity.FusionRow row,
                                                       boolean writeAllowance) {
        // Personal shield barrier blocks resolve without a write. A missing source, no budget, an
        // unloaded chunk or a failed restore defers the row. A source now taken by another block
        // resolves, and the absorbed block is dropped.
        if (!row.absorbed()) {
            return FusionOutcome.RESOLVED;
        }
        if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(row.state())) {
            return FusionOutcome.RESOLVED;
        }
        BlockPos source = row.absorbedSourcePos();
        if (source == null || !writeAllowance) {
            return FusionOutcome.DEFERRED;
        }
        LevelChunk chunk = level.m_7726_().m_7131_(source.m_123341_() >> 4,
                source.m_123343_() >> 4);
        if (chunk == null) {
            return FusionOutcome.DEFERRED;
        }
        BlockState current = chunk.m_8055_(source);
        if (!current.m_60795_()) {
            return FusionOutcome.RESOLVED;
        }
        return SpellTerrainDestructionHelper.restoreSpellOwnedBlock(level, source, row.state())
                ? FusionOutcome.WROTE
                : FusionOutcome.DEFERRED;
    }

    /**
     * Uses the same solidity test as a seated column, and adds the protected-terrain exclusion.
     */
    private static boolean isAbsorbableSolid(ServerLevel level, FivePeaksSealEntity seal,
                                             @Nullable LivingEntity owner, BlockPos pos,
                                             BlockState state) {
        return !state.m_60795_()
                && state.m_280555_()
                && !state.m_247087_()
                && !isProtectedTerrain(level, seal, owner, pos, state);
    }

    private static boolean isProtectedTerrain(ServerLevel level, FivePeaksSealEntity seal,
                                              @Nullable LivingEntity owner, BlockPos pos,
                                              BlockState state) {
        // Block entities, unbreakable blocks (negative destroy speed), the listed barrier, rune
        // and flag blocks, and tracked sacred-tree placements are protected outright.
        if (state.m_155947_()
                || state.m_60800_(level, pos) < 0.0F
                || state.m_60713_(Blocks.f_50752_)
                || state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())
                || state.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())
                || state.m_60713_(ModBlocks.FORMATION_RUNE.get())
                || state.m_60734_() instanceof FormationFlagBlock
                || state.m_60734_() instanceof SectProtectionBarrierBlock
                || KunlunSacredTreeHandler.ownsTrackedTreePlacement(level, pos, state)) {
            return true;
        }
        // The dome check measures from the owner's position, or from the peak's anchor when there
        // is no owner.
        double attackerX = owner != null ? owner.m_20185_() : seal.anchor().f_82479_;
        double attackerY = owner != null ? owner.m_20186_() : seal.anchor().f_82480_;
        double attackerZ = owner != null ? owner.m_20189_() : seal.anchor().f_82481_;
        return SectProtectionDomeHandler.isProtectedFromExternal(
                level, pos, attackerX, attackerY, attackerZ);
    }

    /**
     * Does nothing without an owner. Candidates within the peak's bounds grown by half a block are
     * sorted by distance to the anchor and then UUID, so the cap of 128 keeps the nearest ones in
     * a fixed order.
     */
    private static void resolveContactAndPush(ServerLevel level, FivePeaksSealEntity seal,
                                              @Nullable LivingEntity owner) {
        if (owner == null) {
            return;
        }
        AABB scan = seal.virtualBounds(0.0F).m_82400_(0.5D);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, scan, target ->
                canAffect(owner, target)
                        && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(
                                seal, target));
        targets.sort(Comparator
                .comparingDouble((LivingEntity target) -> target.m_20238_(seal.anchor()))
                .thenComparing(LivingEntity::m_20148_));
        if (targets.size() > MAX_LIVING_TARGETS_PER_TICK) {
            targets = new ArrayList<>(targets.subList(0, MAX_LIVING_TARGETS_PER_TICK));
        }
        for (LivingEntity target : targets) {
            if (TimeStasisHandler.isEntityStopped(target)) {
                continue;
            }
            // Only entities whose box truly overlaps the mountain shape are affected. Each one is
            // pushed down on every tick, and damage is applied only when advanceContact reports a
            // hit.
            if (!seal.intersectsVirtualMountain(target.m_20191_())) {
                continue;
            }
            forceDown(target);
            FivePeaksSealEntity.ContactDecision decision = seal.advanceContact(target.m_20148_());
            if (decision != FivePeaksSealEntity.ContactDecision.NONE) {
                applyDamage(seal, owner, target, seal.contactDamage());
            }
        }
    }

    /**
     * Sorted by entity id. The cap of 128 counts every candidate examined, including those that
     * miss the shape, and markFusionHit lets each target take fusion damage at most once.
     */
    private static void resolveFusionImpact(ServerLevel level, FivePeaksSealEntity seal,
                                            @Nullable LivingEntity owner) {
        if (owner == null) {
            return;
        }
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                seal.virtualBounds(0.0F).m_82400_(0.5D),
                target -> canAffect(owner, target)
                        && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(
                                seal, target));
        targets.sort(Comparator.comparingInt(Entity::m_19879_));
        int resolved = 0;
        for (LivingEntity target : targets) {
            if (resolved++ >= MAX_LIVING_TARGETS_PER_TICK) {
                break;
            }
            if (!seal.intersectsVirtualMountain(target.m_20191_())) {
                continue;
            }
            if (seal.markFusionHit(target.m_20148_())) {
                applyDamage(seal, owner, target, seal.fusionDamage());
            }
        }
    }

    /**
     * Moves the target 0.35 blocks down at once and clamps vertical speed to −0.65 or lower.
     * Example: a jump at +0.42 becomes −0.65. The target is also marked as off the ground and its
     * movement flagged for client sync.
     */
    private static void forceDown(LivingEntity target) {
        target.m_6478_(MoverType.SHULKER, new Vec3(0.0D, -0.35D, 0.0D));
        Vec3 velocity = target.m_20184_();
        target.m_20334_(velocity.f_82479_, Math.min(-0.65D, velocity.f_82480_), velocity.f_82481_);
        target.m_6853_(false);
        target.f_19864_ = true;
    }

    /**
     * Nothing is applied for zero or negative damage, or when a personal shield takes the hit.
     */
    private static void applyDamage(FivePeaksSealEntity seal, LivingEntity owner,
                                    LivingEntity target, float damage) {
        if (damage <= 0.0F
                || PersonalSpiritShieldHandler.interceptDirectSpellHit(
                        target, target.m_20191_().m_82399_(), damage)) {
            return;
        }
        int previousInvulnerableTime = target.f_19802_;
        // Hurt cooldown is cleared so that repeated contact hits land. If the hurt is refused, the
        // earlier cooldown is put back, unless the target now has a longer one.
        target.f_19802_ = 0;
        boolean hurt = target.m_6469_(SpellDamageSourceHelper.indirectSpell(seal, owner), damage);
        if (!hurt) {
            target.f_19802_ = Math.max(target.f_19802_, previousInvulnerableTime);
        }
    }

    /**
     * Excludes the owner, dead, removed or spectating targets, targets that soul-state or sect
     * rules shield, and entities protected by their own dome.
     */
    private static boolean canAffect(LivingEntity owner, LivingEntity target) {
        return target != owner
                && target.m_6084_()
                && !target.m_213877_()
                && !(target instanceof Player player && player.m_5833_())
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canTargetOffensiveEffect(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target);
    }

    /** Peaks never report a projectile contact; the result is always NaN. */
    public static double firstSolidPeakContactFraction(ServerLevel level, Entity projectile,
                                                       Vec3 start, Vec3 end,
                                                       @Nullable Entity projectileOwner) {
        return Double.NaN;
    }

    /**
     * Requires a newly created ticket. If the manager reports the ticket as already present,
     * registration fails and deploy rolls the cast back.
     */
    private static boolean registerNew(ServerLevel level, FivePeaksSealEntity seal) {
        if (!ensureForcedChunk(level, seal, true)) {
            return false;
        }
        TRACKED_SEALS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(seal);
        UUID ownerId = seal.ownerUuid();
        if (ownerId != null) {
            ACTIVE_PEAKS_BY_OWNER.computeIfAbsent(
                    ownerId, ignored -> ConcurrentHashMap.newKeySet()).add(seal);
        }
        return true;
    }

    /**
     * The desired set is always just the anchor's chunk. An unchanged set returns at once;
     * otherwise the old ticket is dropped before the new one is forced.
     */
    private static boolean ensureForcedChunk(ServerLevel level, FivePeaksSealEntity seal,
                                             boolean requireNewTicket) {
        if (level == null || seal == null || seal.m_213877_()) {
            return false;
        }
        ChunkPos anchorChunk = new ChunkPos(seal.anchorBlock());
        // ForcedChunk equality includes the level reference, so the same chunk coordinates in
        // another level still count as a change.
        Set<ForcedChunk> desired = Set.of(new ForcedChunk(
                level, anchorChunk.f_45578_, anchorChunk.f_45579_));
        Set<ForcedChunk> previous = FORCED_CHUNKS.get(seal.m_20148_());
        if (desired.equals(previous)) {
            return true;
        }
        if (previous != null) {
            unforce(seal.m_20148_(), previous);
        }

        Set<ForcedChunk> admitted = new HashSet<>();
        for (ForcedChunk forced : desired) {
            boolean added = ForgeChunkManager.forceChunk(level, "teldavo_cultivation",
                    seal.m_20148_(), forced.x(), forced.z(), true, true);
            // Only with requireNewTicket does a refused ticket undo the tickets admitted so far
            // and fail; otherwise the result of forceChunk is ignored.
            if (requireNewTicket && !added) {
                unforce(seal.m_20148_(), admitted);
                FORCED_CHUNKS.remove(seal.m_20148_());
                return false;
            }
            admitted.add(forced);
        }
        FORCED_CHUNKS.put(seal.m_20148_(), Set.copyOf(desired));
        return true;
    }

    private static void releaseForcedChunk(FivePeaksSealEntity seal) {
        // The map entry is removed before unforcing, so a second release finds nothing and does
        // nothing.
        Set<ForcedChunk> chunks = FORCED_CHUNKS.remove(seal.m_20148_());
        if (chunks != null) {
            unforce(seal.m_20148_(), chunks);
        }
    }

    private static void unforce(UUID owner, Set<ForcedChunk> chunks) {
        for (ForcedChunk forced : chunks) {
            ForgeChunkManager.forceChunk(forced.level(), "teldavo_cultivation", owner,
                    forced.x(), forced.z(), false, true);
        }
    }

    /** Test cleanup discards the seal, owner loss cancels it, any other reason fuses it. */
    public static boolean finish(@Nullable FivePeaksSealEntity seal,
                                 @Nullable FivePeaksSealEntity.ReleaseReason reason) {
        if (seal == null || seal.m_213877_()) {
            return false;
        }
        // For a seal outside a server level, cleanup skips the restore and unregister steps but
        // still releases the ticket and discards the seal. The return value is true only when the
        // requested action took effect.
        if (reason == FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP) {
            if (seal.m_9236_() instanceof ServerLevel level) {
                restoreAbsorbedForGameTest(level, seal);
                unregister(level, seal);
            }
            releaseForcedChunk(seal);
            seal.discardImmediately();
            return true;
        }
        if (reason == FivePeaksSealEntity.ReleaseReason.OWNER_LOST) {
            beginCancellation(seal);
            return seal.phase() == FivePeaksSealEntity.Phase.CANCELING;
        }
        return requestFusion(seal, reason);
    }

    private static void restoreAbsorbedForGameTest(ServerLevel level,
                                                   FivePeaksSealEntity seal) {
        // Restores every absorbed block whose source is loaded and now air, without any write
        // budget. Sources in unloaded chunks or now taken by another block are left alone.
        for (FivePeaksSealEntity.AbsorbedBlock row : seal.absorbedBlocks()) {
            BlockPos source = row.sourcePos();
            LevelChunk chunk = level.m_7726_().m_7131_(
                    source.m_123341_() >> 4, source.m_123343_() >> 4);
            if (chunk == null) {
                continue;
            }
            BlockState current = chunk.m_8055_(source);
            if (current.m_60795_()) {
                SpellTerrainDestructionHelper.restoreSpellOwnedBlock(
                        level, source, row.originalState());
            }
        }
    }

    /**
     * Removes the seal from its level's tracked set and from its owner's falling set; the chunk
     * ticket is left to the caller.
     */
    private static void unregister(ServerLevel level, FivePeaksSealEntity seal) {
        Set<FivePeaksSealEntity> tracked = TRACKED_SEALS.get(level.m_46472_());
        if (tracked != null) {
            tracked.remove(seal);
        }
        retireActivePeak(seal);
    }

    private record ForcedChunk(ServerLevel level, int x, int z) {
    }

    /** Returns how many of the requested writes this level's per-tick budget still allows. */
    private static int acquireGlobalFusionAllowance(ServerLevel level, int requested) {
        GlobalMutationBudget budget = GLOBAL_MUTATION_BUDGETS.computeIfAbsent(
                level.m_46472_(), ignored -> new GlobalMutationBudget());
        synchronized (budget) {
            if (budget.gameTime != level.m_46467_()) {
                budget.gameTime = level.m_46467_();
                budget.used = 0;
            }
            return Math.max(0, Math.min(requested, GLOBAL_FUSION_WRITES_PER_TICK - budget.used));
        }
    }

    /**
     * Adds the writes actually made, capped at 256, with the same reset rule as
     * acquireGlobalFusionAllowance.
     */
    private static void consumeGlobalFusionAllowance(ServerLevel level, int writes) {
        if (writes <= 0) {
            return;
        }
        GlobalMutationBudget budget = GLOBAL_MUTATION_BUDGETS.computeIfAbsent(
                level.m_46472_(), ignored -> new GlobalMutationBudget());
        synchronized (budget) {
            if (budget.gameTime != level.m_46467_()) {
                budget.gameTime = level.m_46467_();
                budget.used = 0;
            }
            budget.used = Math.min(GLOBAL_FUSION_WRITES_PER_TICK, budget.used + writes);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Every removal unregisters the seal, including one that only unloads with its chunk.
        // onControllerTick re-indexes it on its next tick.
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof FivePeaksSealEntity seal) {
            unregister(level, seal);
            if (seal.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                // A seal unloading together with its chunk keeps its ticket.
                releaseForcedChunk(seal);
            }
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // The forced-chunk map and the per-owner index are kept here, since they are keyed by UUID
        // rather than by level.
        if (event.getLevel() instanceof ServerLevel level) {
            TRACKED_SEALS.remove(level.m_46472_());
            GLOBAL_MUTATION_BUDGETS.remove(level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Only the maps are emptied here; no chunk ticket is unforced.
        TRACKED_SEALS.clear();
        ACTIVE_PEAKS_BY_OWNER.clear();
        FORCED_CHUNKS.clear();
        GLOBAL_MUTATION_BUDGETS.clear();
    }

    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        // Entities are collected first and finished afterwards, so discarding them does not change
        // the entity iteration while it runs.
        List<FivePeaksSealEntity> seals = new ArrayList<>();
        level.m_8583_().forEach(entity -> {
            if (entity instanceof FivePeaksSealEntity found) {
                seals.add(found);
            }
        });
        for (FivePeaksSealEntity seal : seals) {
            finish(seal, FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP);
        }
        TRACKED_SEALS.remove(level.m_46472_());
        GLOBAL_MUTATION_BUDGETS.remove(level.m_46472_());
        // Peaks that are removed or in this level are pruned from every owner's set, and owners
        // left with empty sets are dropped.
        for (Set<FivePeaksSealEntity> peaks : ACTIVE_PEAKS_BY_OWNER.values()) {
            peaks.removeIf(peak -> peak == null
                    || peak.m_213877_()
                    || peak.m_9236_() == level);
        }
        ACTIVE_PEAKS_BY_OWNER.values().removeIf(Set::isEmpty);
    }

    public static void clearOwnerForGameTest(ServerLevel level, UUID ownerId) {
        if (level == null || ownerId == null) {
            return;
        }
        // trackedSeals returns a copied list, so finishing seals inside the loop does not disturb
        // the iteration.
        for (FivePeaksSealEntity seal : trackedSeals(level)) {
            if (ownerId.equals(seal.ownerUuid())) {
                finish(seal, FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP);
            }
        }
    }

    public static boolean hasForcedChunksForGameTest(FivePeaksSealEntity seal) {
        return seal != null && FORCED_CHUNKS.containsKey(seal.m_20148_());
    }

    public static FivePeaksSealEntity createControllerForGameTest(ServerLevel level,
                                                                  LivingEntity owner, Vec3 center,
                                                                  int seed,
                                                                  float contactDamage,
                                                                  float fusionDamage) {
        return createControllerForGameTest(level, owner, center, seed, contactDamage, fusionDamage, 0);
    }

    /**
     * Creates and configures a peak, but does not add it to the level, force its chunk or index
     * it. A missing entity type throws instead of returning null.
     */
    public static FivePeaksSealEntity createControllerForGameTest(ServerLevel level,
                                                                  LivingEntity owner, Vec3 center,
                                                                  int seed,
                                                                  float contactDamage,
                                                                  float fusionDamage,
                                                                  int peakIndex) {
        FivePeaksSealEntity seal = ModEntities.FIVE_PEAKS_SEAL.get().m_20615_(level);
        if (seal == null) {
            throw new IllegalStateException("Five Peaks entity is not registered");
        }
        seal.configure(owner, center, Math.max(1L, level.m_46467_()), seed,
                contactDamage, fusionDamage, SectSavedData.get(level).sectIdOf(owner), peakIndex);
        GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(owner, seal);
        return seal;
    }

    public static void beginFusionForGameTest(ServerLevel level, FivePeaksSealEntity seal,
                                              int landingBaseY) {
        beginFusionAt(level, seal, seal.owner(level), landingBaseY);
    }

    private static void notifyFailure(@Nullable ServerPlayer player, FailureReason reason) {
        if (player == null || reason == null || reason == FailureReason.SUCCESS) {
            return;
        }
        // Every non-success reason maps to a message key, and the message appears in the action
        // bar rather than in chat.
        String key = switch (reason) {
            case CASTER_LOCKED -> "message.teldavo_cultivation.five_peaks_seal.locked";
            case ENEMY_DOME -> "message.teldavo_cultivation.five_peaks_seal.enemy_dome";
            case ACTIVE_SEAL -> "message.teldavo_cultivation.five_peaks_seal.active";
            case UNAVAILABLE, SPAWN_REJECTED -> "message.teldavo_cultivation.five_peaks_seal.unavailable";
            case SUCCESS -> null;
        };
        if (key != null) {
            player.m_5661_(Component.m_237115_(key), true);
        }
    }

    /**
     * Tells the owner that the seal has finished, looking the player up by UUID among everyone
     * online on the server.
     */
    private static void notifyCompleted(ServerLevel level, @Nullable UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        // The player is looked up server-wide by UUID, so an owner in another dimension still gets
        // the message; an offline owner gets none.
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(ownerId);
        if (player != null) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.five_peaks_seal.completed"), true);
        }
    }

    private static void spawnDeploymentFeedback(ServerLevel level, FivePeaksSealEntity seal) {
        Vec3 center = seal.anchor();
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                DEPLOYMENT_SOUND, SoundSource.PLAYERS, 3.0F, 0.75F);
        // 96 dust particles spread 16 blocks across and 1.5 blocks high, centered 29 blocks above
        // the first peak's base.
        level.m_8767_(GOLD_DUST, center.f_82479_,
                seal.baseY() + 24.0D + 5.0D,
                center.f_82481_, 96, 16.0D, 1.5D, 16.0D, 0.018D);
    }

    private static void spawnPeakReleaseFeedback(ServerLevel level,
                                                 FivePeaksSealEntity seal) {
        Vec3 center = seal.anchor();
        double sourceY = seal.baseY();
        // Pitch is 0.9 + slot / 4 × 0.1. Example: drop slot 0 gives 0.9, slot 2 gives 0.95 and
        // slot 4 gives 1.0.
        float step = (float) FivePeaksSealShape.dropSlot(seal.peakIndex())
                / Math.max(1, 4);
        level.m_6263_(null, center.f_82479_, sourceY, center.f_82481_,
                PEAK_RELEASE_SOUND, SoundSource.PLAYERS, 4.0F, 0.9F + step * 0.1F);
    }

    /** True only on the tick this peak starts falling. */
    private static boolean isPeakReleaseCueTick(int activeAge, int fallStartTick) {
        // A negative fall-start tick is treated as 0. Example: a fall start of 12 fires only at
        // active age 12.
        return activeAge >= 0 && activeAge == Math.max(0, fallStartTick);
    }

    private static void spawnAbsorptionFeedback(ServerLevel level, BlockPos pos,
                                                BlockState state) {
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D,
                8, 0.32D, 0.32D, 0.32D, 0.05D);
    }

    /** Throws a crushed frontier block outward from the peak as a falling block. */
    private static void eruptCrushedBlock(ServerLevel level,
                                          FivePeaksSealEntity seal,
                                          BlockPos pos,
                                          BlockState state) {
        // Waterlogged blocks are not ejected either, but stay cleared from the world.
        if (!state.m_60819_().m_76178_()) {
            // Blocks holding a fluid are not ejected.
            return;
        }
        if (state.m_61138_(BlockStateProperties.f_61362_)
                && state.m_61143_(BlockStateProperties.f_61362_)) {
            return;
        }
        Vec3 center = seal.anchor();
        double dx = pos.m_123341_() + 0.5D - center.f_82479_;
        double dz = pos.m_123343_() + 0.5D - center.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Ejecta fly outward from the anchor. Within 0.35 blocks of it, the angle instead comes
        // from the peak's visual seed and the block's hash, in 3600 steps around the circle.
        double angle = horizontal > 0.35D
                ? Math.atan2(dz, dx)
                : Math.floorMod(seal.visualSeed() * 31 + pos.hashCode(), 3_600)
                / 3_600.0D * Math.PI * 2.0D;
        // Spread is in the range [0, 1) from the position hash, and it trades horizontal speed
        // (0.34 to 0.62) against vertical speed (0.66 down to 0.42). Example: a spread of 0.5
        // gives 0.48 horizontal and 0.54 vertical.
        double spread = Math.floorMod(pos.hashCode(), 1_000) / 1_000.0D;
        double horizontalSpeed = 0.34D + spread * 0.28D;
        double verticalSpeed = 0.42D + (1.0D - spread) * 0.24D;

        FallingBlockEntity ejecta = FallingBlockEntity.m_201971_(level, pos, state);
        // Turning off the item drop means the ejecta leave no item when they break.
        ejecta.f_31943_ = false;
        ejecta.m_20334_(Math.cos(angle) * horizontalSpeed, verticalSpeed,
                Math.sin(angle) * horizontalSpeed);
        ejecta.f_19864_ = true;
        GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(seal, ejecta);
        spawnAbsorptionFeedback(level, pos, state);
    }

    private static void spawnFusionFeedback(ServerLevel level, FivePeaksSealEntity seal) {
        // Centered on the anchor's x and z at the landed base height, not at the anchor's own y.
        Vec3 center = new Vec3(
                seal.anchor().f_82479_, seal.landingBaseY(), seal.anchor().f_82481_);
        spawnLandingBlast(level, seal, center);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                PEAK_SEAT_SOUND, SoundSource.PLAYERS, 5.0F, 0.95F);
        if (playsCentralPeakImpact(seal.peakIndex())) {
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    CENTRAL_PEAK_IMPACT_SOUND, SoundSource.PLAYERS, 8.0F, 1.0F);
        }
        // 180 dust particles spread 18 blocks across, one block above the landing point.
        level.m_8767_(GOLD_DUST, center.f_82479_, center.f_82480_ + 1.0D, center.f_82481_,
                180, 18.0D, 2.0D, 18.0D, 0.035D);
    }

    /** Only the central peak plays the impact sound. */
    private static boolean playsCentralPeakImpact(int peakIndex) {
        return peakIndex == 0;
    }

    public static boolean isPeakReleaseCueTickForGameTest(int activeAge, int fallStartTick) {
        return isPeakReleaseCueTick(activeAge, fallStartTick);
    }

    public static boolean playsCentralPeakImpactForGameTest(int peakIndex) {
        return playsCentralPeakImpact(peakIndex);
    }

    public static List<SoundEvent> soundScoreForGameTest() {
        return List.of(DEPLOYMENT_SOUND, PEAK_RELEASE_SOUND, PEAK_SEAT_SOUND,
                CENTRAL_PEAK_IMPACT_SOUND);
    }

    private static void spawnLandingBlast(ServerLevel level,
                                          FivePeaksSealEntity seal,
                                          Vec3 center) {
        // Three particle layers scale with LANDING_BLAST_RADIUS: a few near the center (0.45 ×
        // 3.2), a ring at 3.2, and a wider low band at 1.3 × 3.2.
        level.m_8767_(ParticleTypes.f_123812_,
                center.f_82479_, center.f_82480_ + 1.0D, center.f_82481_,
                3, LANDING_BLAST_RADIUS * 0.45D, 0.6D, LANDING_BLAST_RADIUS * 0.45D, 0.0D);
        level.m_8767_(ParticleTypes.f_123755_,
                center.f_82479_, center.f_82480_ + 0.8D, center.f_82481_,
                90, LANDING_BLAST_RADIUS, 0.9D, LANDING_BLAST_RADIUS, 0.02D);
        level.m_8767_(ParticleTypes.f_123796_,
                center.f_82479_, center.f_82480_ + 0.4D, center.f_82481_,
                120, LANDING_BLAST_RADIUS * 1.3D, 0.35D, LANDING_BLAST_RADIUS * 1.3D, 0.08D);

        // The wave starts 0.35 blocks above the landing point, belongs to the peak's owner and
        // grows to 16 blocks.
        ShockwaveEntity wave = new ShockwaveEntity(
                level, center.m_82520_(0.0D, 0.35D, 0.0D), seal.ownerUuid());
        wave.setMaxRadius(LANDING_SHOCKWAVE_RADIUS);
        wave.setDamageMultiplier(0.0D);
        wave.setIgnitesTargets(false);
        wave.setBreaksTerrain(false);
        GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(seal, wave);
        // Visual only: the wave deals no damage and breaks no terrain.
        level.m_7967_(wave);
    }

    /**
     * False for null or for any NaN or infinite coordinate, which guards every placement and ray
     * step.
     */
    private static boolean finite(@Nullable Vec3 value) {
        return value != null
                && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_)
                && Double.isFinite(value.f_82481_);
    }

    /**
     * RESOLVED clears a row from the deferral set, DEFERRED keeps it for a later retry, and WROTE
     * counts against both the seal's and the level's write budgets.
     */
    private enum FusionOutcome {
        RESOLVED,
        DEFERRED,
        WROTE
    }

    private record LoadedRay(Vec3 end) {
    }

    /**
     * The position is stored as an immutable copy, so later changes to a mutable position do not
     * move the contact.
     */
    private record FrontierContact(BlockPos pos, BlockState state) {
    }
}
