/*
 * Runs the server side of a seal made of falling peak entities, from the cast to the finished
 * terrain. Each entry point checks the caster and a placement, then spawns peaks that hold forced
 * chunk tickets. On each tick a falling peak moves down through the terrain, crushing and throwing
 * out blocks in its path. Once it is seated, it writes its stored fusion rows into the world, or
 * on cancellation puts crushed source blocks back. Static maps, keyed by dimension, owner UUID or
 * seal UUID, track seals, falling peaks, chunk tickets and a shared write budget for each tick.
 * Level unload and server stop clear them.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.FormationFlagBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.entity.FivePeaksSealEntity;
import com.teldavo.cultivation.entity.FivePeaksSealShape;
import com.teldavo.cultivation.entity.ShockwaveEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.talisman.TalismanCarriedEvolutions;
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
 * Server-side handler for the Five Peaks Seal: placement, deployment, descent, terrain crushing,
 * fusion and cancellation, with per-seal and per-dimension write budgets.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class FivePeaksSealHandler {
    /**
     * Length of the aim ray in blocks, and the largest caster-to-target distance for NPC and maid
     * casts. That distance check compares against the square, 512 * 512 = 262144.
     */
    public static final double MAX_AIM_RANGE = 512.0D;
    /**
     * Spacing of loaded-chunk samples along the aim ray. 2048 samples of 0.25 give exactly 512
     * blocks, so the last sample reaches full range.
     */
    public static final double AIM_SAMPLE_STEP = 0.25D;
    public static final int MAX_AIM_SAMPLES = 2048;
    /**
     * Tolerance for two tests: a ray whose loaded end is almost at its start, and a sample that
     * has reached full range.
     */
    private static final double RANGE_EPSILON = 1.0E-6D;
    /**
     * Distance a block hit is pushed along the ray so that flooring the anchor picks the hit block
     * and not its neighbour.
     */
    private static final double BLOCK_HIT_INSET = 0.0001D;
    /**
     * Used in the deploy paths when the caster's random source returns 0, so those peaks never get
     * a zero seed.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1179669324;
    /**
     * Base contact damage taken from the spell definition. Casts scale it per caster in deploy;
     * talisman and treasure deployments pass their own value.
     */
    public static final float CONTACT_BASE_DAMAGE = Spell.FIVE_PEAKS_SEAL.damage();
    /**
     * Base damage of the landing hit, scaled per caster in the same way as contact damage.
     */
    public static final float FUSION_BASE_DAMAGE = 250.0F;
    public static final int CONTACT_INTERVAL_TICKS = 20;
    /**
     * Shared cap on per-tick work: bottom-column reads in a falling survey, and row checks in
     * fusion and cancellation passes.
     */
    public static final int MAX_FRONTIER_READS_PER_TICK = 1024;
    /**
     * Most crushed blocks cleared from one frontier row in one falling tick. Any contact left over
     * holds the frontier.
     */
    public static final int MAX_ABSORPTIONS_PER_TICK = 16;
    /** At most this many crushed blocks per peak are thrown out as falling blocks. */
    public static final int MAX_EJECTA_PER_PEAK = 64;
    /** Fusion writes one seal may make per tick. */
    public static final int MAX_FUSION_WRITES_PER_TICK = 64;
    /** Fusion writes shared by all seals in a dimension per tick. */
    public static final int GLOBAL_FUSION_WRITES_PER_TICK = 256;
    /**
     * Caps how many living targets, and how many shield hits, one contact or impact pass handles.
     */
    public static final int MAX_LIVING_TARGETS_PER_TICK = 128;
    public static final int MIN_PEAK_FOOTPRINT_COLUMNS = 12;
    /**
     * Deferred fusion and cancellation rows are retried only on ticks where activeAge is a
     * multiple of this, or where activeAge has reached Integer.MAX_VALUE.
     */
    public static final int DEFERRED_RETRY_INTERVAL_TICKS = 20;
    /** Ticks a blocked frontier may hold before the peak fuses in place. */
    public static final int MAX_FRONTIER_HOLD_TICKS = 40;
    /**
     * Sets the spread of the landing particle bursts: 0.45x, 1x and 1.3x this value, that is 1.44,
     * 3.2 and 4.16.
     */
    public static final float LANDING_BLAST_RADIUS = 3.2F;
    /**
     * Largest radius of the harmless shockwave spawned when a peak lands.
     */
    public static final float LANDING_SHOCKWAVE_RADIUS = 16.0F;
    /**
     * Fall start tick handed to configure for single treasure peaks. It is also the tick on which
     * their release cue plays.
     */
    public static final int TREASURE_SEAL_FALL_START_TICK = 12;

    /**
     * Gold dust with RGB (0.94, 0.72, 0.22) and scale 1.3. Used for both deployment and landing
     * particles.
     */
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(0.94F, 0.72F, 0.22F), 1.3F);
    /**
     * Played once per cast at the first peak's anchor.
     */
    private static final SoundEvent DEPLOYMENT_SOUND = SoundEvents.f_11736_;
    /**
     * Played when a peak starts to fall. Its pitch rises with the peak's drop slot.
     */
    private static final SoundEvent PEAK_RELEASE_SOUND = SoundEvents.f_11726_;
    /** Played when any peak seats. */
    private static final SoundEvent PEAK_SEAT_SOUND = SoundEvents.f_144111_;
    /** Extra impact played only when the central peak lands. */
    private static final SoundEvent CENTRAL_PEAK_IMPACT_SOUND = SoundEvents.f_11913_;

    /**
     * Concurrent set of seals for each dimension. registerNew and onControllerTick add to it,
     * unregister removes from it, and level unload and test clears drop it.
     */
    private static final Map<ResourceKey<Level>, Set<FivePeaksSealEntity>> TRACKED_SEALS =
            new ConcurrentHashMap<>();
    /**
     * Falling peaks of each owner UUID. activeSeal reads it to refuse a second cast while any peak
     * is still falling. Entries that are removed or no longer falling are pruned lazily when read.
     */
    private static final Map<UUID, Set<FivePeaksSealEntity>> ACTIVE_PEAKS_BY_OWNER =
            new ConcurrentHashMap<>();
    /** Forced chunk tickets, keyed by seal UUID. */
    private static final Map<UUID, Set<ForcedChunk>> FORCED_CHUNKS = new ConcurrentHashMap<>();
    /**
     * Per-dimension write counter shared by all fusion and cancellation passes in one game tick.
     * It resets when the level's game time changes.
     */
    private static final Map<ResourceKey<Level>, GlobalMutationBudget> GLOBAL_MUTATION_BUDGETS =
            new ConcurrentHashMap<>();

    /**
     * Holds static members only and is never instantiated.
     */
    private FivePeaksSealHandler() {
    }

    /**
     * Reports only the first failure found, in this order: caster state, existing active seal,
     * placement. On success it deploys with caster-scaled damage and sends the activation message.
     */
    public static CastResult castPlayer(@Nullable ServerPlayer caster) {
        FailureReason failure = casterFailure(caster);
        if (failure == FailureReason.SUCCESS && activeSeal(caster) != null) {
            failure = FailureReason.ACTIVE_SEAL;
        }
        // Placement is searched even when an earlier check already failed. findPlayerPlacement
        // accepts a null caster, and its reason is used only while failure is still SUCCESS.
        PlacementResult placement = findPlayerPlacement(caster);
        if (failure == FailureReason.SUCCESS && !placement.success()) {
            failure = placement.reason();
        }
        if (failure == FailureReason.SUCCESS && caster != null) {
            // The cast can still fail here, for example when a spawn is rejected. The caster then
            // gets the failure message instead of the activation one.
            CastResult result = deploy(caster.m_284548_(), caster, placement.center());
            if (result.success()) {
                caster.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.five_peaks_seal.activated"), true);
            } else {
                notifyFailure(caster, result.reason());
            }
            return result;
        }
        // Also covers the case where the caster is null; notifyFailure ignores a null player.
        notifyFailure(caster, failure);
        return CastResult.failure(failure);
    }

    public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster,
                                     @Nullable LivingEntity target) {
        // canNpcCastAtTarget already includes the placement test, so every failure of that gate is
        // reported as CASTER_LOCKED. The placement is then computed a second time to get its
        // center.
        if (!canNpcCastAtTarget(caster, target)) return CastResult.failure(FailureReason.CASTER_LOCKED);
        PlacementResult placement = findNpcPlacement(caster, target);
        return placement.success() && caster != null
                ? deploy((ServerLevel) caster.m_9236_(), caster, placement.center())
                : CastResult.failure(placement.reason());
    }

    /** A maid's Five Peaks Seal: the NPC cast's checks (no realm gate for a maid), then the seal. */
    public static CastResult castMaid(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
        // Same checks as canNpcCastAtTarget, except there is no realm gate and placement is tested
        // separately. A placement failure is therefore reported with its own reason, not
        // CASTER_LOCKED.
        if (caster == null || target == null
                || casterFailure(caster) != FailureReason.SUCCESS
                || activeSeal(caster) != null
                || caster.m_20280_(target) > MAX_AIM_RANGE * MAX_AIM_RANGE
                || !LightningArcHandler.isValidLightningTarget(caster, target)
                || SummonOwnerRules.isFriendlyTo(caster, target)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        PlacementResult placement = findNpcPlacement(caster, target);
        return placement.success()
                ? deploy((ServerLevel) caster.m_9236_(), caster, placement.center())
                : CastResult.failure(placement.reason());
    }

    /**
     * Same check order as castPlayer, but nothing is spawned and no message is sent. It returns
     * SUCCESS only when the placement succeeds too.
     */
    public static FailureReason preflightPlayer(@Nullable ServerPlayer caster) {
        FailureReason failure = casterFailure(caster);
        if (failure == FailureReason.SUCCESS && activeSeal(caster) != null) {
            return FailureReason.ACTIVE_SEAL;
        }
        return failure == FailureReason.SUCCESS ? findPlayerPlacement(caster).reason() : failure;
    }

    public static boolean canNpcCastAtTarget(@Nullable WanderingCultivatorEntity caster,
                                             @Nullable LivingEntity target) {
        // The cheaper checks come before findNpcPlacement because of short-circuiting. The chunk
        // lookup and the dome test only run once the caster passes every other check.
        return caster != null && target != null
                && RealmLearningRules.canLearnImmortalSpellAtRealm(caster.getRealm())
                && casterFailure(caster) == FailureReason.SUCCESS
                && activeSeal(caster) == null
                && caster.m_20280_(target) <= MAX_AIM_RANGE * MAX_AIM_RANGE
                && LightningArcHandler.isValidLightningTarget(caster, target)
                && !SummonOwnerRules.isFriendlyTo(caster, target)
                && findNpcPlacement(caster, target).success();
    }

    /**
     * A null, dead, removed or client-side caster is locked, and so is a caster held by any of the
     * five control handlers. Every caller treats anything but SUCCESS as a refusal.
     */
    private static FailureReason casterFailure(@Nullable LivingEntity caster) {
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel)) {
            return FailureReason.CASTER_LOCKED;
        }
        return SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || WaterPrisonHandler.isImprisoned(caster)
                || SoulHookHandler.isActionLocked(caster)
                || IceShellRestraintHandler.isRestrained(caster)
                ? FailureReason.CASTER_LOCKED : FailureReason.SUCCESS;
    }

    /**
     * Takes start and direction from the caster, cuts the ray at its last loaded sample, and finds
     * the first block hit along it. It then looks for a living entity on the segment up to that
     * hit. An entity hit wins over a block hit; a ray that hits neither fails as UNAVAILABLE.
     */
    public static PlacementResult findPlayerPlacement(@Nullable ServerPlayer caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return PlacementResult.failure(FailureReason.UNAVAILABLE);
        }
        Vec3 start = caster.m_146892_();
        Vec3 direction = caster.m_20154_();
        LoadedRay loaded = loadedRay(level, start, direction);
        // The loaded end stays at the start when the very first sample is unloaded or out of
        // bounds. That leaves no segment to aim along.
        if (loaded == null || loaded.end().m_82557_(start) < RANGE_EPSILON) {
            return PlacementResult.failure(FailureReason.UNAVAILABLE);
        }
        // Collision shapes only, fluids ignored, so the aim passes through water and lava.
        BlockHitResult blockHit = level.m_45547_(new ClipContext(start, loaded.end(),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // The entity search ends at the block hit, so a creature behind a wall cannot be picked.
        Vec3 entityEnd = blockHit.m_6662_() == HitResult.Type.MISS
                ? loaded.end() : blockHit.m_82450_();
        // The box searched for entities is built from the caster's own box and the segment vector,
        // with a 1.0 margin.
        AABB sweep = caster.m_20191_().m_82369_(entityEnd.m_82546_(start)).m_82400_(1.0D);
        // Only living, non-caster candidates that pass the flags below and the GameTest isolation
        // hook can be aimed at.
        EntityHitResult entityHit = ProjectileUtil.m_37304_(level, caster, start, entityEnd,
                sweep, candidate -> candidate instanceof LivingEntity && candidate != caster
                        && !candidate.m_213877_() && !candidate.m_5833_()
                        && candidate.m_6087_()
                        && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(
                                caster, candidate));
        Vec3 center;
        if (entityHit != null) {
            center = entityHit.m_82450_();
        } else if (blockHit.m_6662_() != HitResult.Type.MISS) {
            // Pushed 0.0001 further along the ray so the center floors into the block that was
            // hit.
            center = insetBlockHitAnchor(blockHit.m_82450_(), direction);
        } else {
            return PlacementResult.failure(FailureReason.UNAVAILABLE);
        }
        return buildPlacement(level, caster, center);
    }

    /**
     * NPC and maid casts aim straight at the target: its position raised by half of
     * target.m_20206_(). The target's chunk must be loaded, and the distance must be within the
     * squared aim range.
     */
    public static PlacementResult findNpcPlacement(@Nullable LivingEntity caster,
                                                   @Nullable LivingEntity target) {
        if (caster == null || target == null
                || !(caster.m_9236_() instanceof ServerLevel level)
                || caster.m_20280_(target) > MAX_AIM_RANGE * MAX_AIM_RANGE) {
            return PlacementResult.failure(FailureReason.UNAVAILABLE);
        }
        BlockPos targetPos = target.m_20183_();
        // Block coordinates shifted right by 4 give the chunk index, rounded down. For example x =
        // 17 gives chunk 1 and x = -1 gives chunk -1.
        if (level.m_7726_().m_7131_(targetPos.m_123341_() >> 4,
                targetPos.m_123343_() >> 4) == null) {
            return PlacementResult.failure(FailureReason.UNAVAILABLE);
        }
        return buildPlacement(level, caster, target.m_20182_()
                .m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D));
    }

    @Nullable
    private static LoadedRay loadedRay(ServerLevel level, Vec3 start, Vec3 rawDirection) {
        if (level == null || !finite(start) || !finite(rawDirection)
                || rawDirection.m_82556_() < 1.0E-12D) {
            return null;
        }
        // Normalised so that each step is exactly AIM_SAMPLE_STEP blocks, whatever the length of
        // the input vector.
        Vec3 direction = rawDirection.m_82541_();
        Vec3 lastLoaded = start;
        for (int sample = 1; sample <= MAX_AIM_SAMPLES; sample++) {
            // Clamped at 512, so the distance never goes past the aim range even if the step
            // constants change.
            double distance = Math.min(MAX_AIM_RANGE, sample * AIM_SAMPLE_STEP);
            Vec3 candidate = start.m_82549_(direction.m_82490_(distance));
            BlockPos pos = BlockPos.m_274446_(candidate);
            if (pos.m_123342_() < level.m_141937_() || pos.m_123342_() >= level.m_151558_()
                    || !level.m_6857_().m_61937_(pos)
                    || level.m_7726_().m_7131_(pos.m_123341_() >> 4,
                    pos.m_123343_() >> 4) == null) {
                break;
            }
            lastLoaded = candidate;
            // Ends as soon as full range is reached, without running the remaining samples.
            if (distance >= MAX_AIM_RANGE - RANGE_EPSILON) break;
        }
        return new LoadedRay(lastLoaded);
    }

    /**
     * A block collision hit lies on the block's face. Move a negligible distance further along the
     * ray so the anchor falls inside the hit block.
     */
    private static Vec3 insetBlockHitAnchor(Vec3 hitLocation, Vec3 rawDirection) {
        // A non-finite hit or a near-zero direction has no usable direction, so the hit comes back
        // unchanged.
        if (!finite(hitLocation) || !finite(rawDirection) || rawDirection.m_82556_() < 1.0E-12D) {
            return hitLocation;
        }
        return hitLocation.m_82549_(rawDirection.m_82541_().m_82490_(BLOCK_HIT_INSET));
    }

    /** GameTest access to the block-hit inset; it performs no world lookup or mutation. */
    public static Vec3 insetBlockHitAnchorForGameTest(Vec3 hitLocation, Vec3 rawDirection) {
        return insetBlockHitAnchor(hitLocation, rawDirection);
    }

    public static PlacementResult buildPlacement(ServerLevel level, LivingEntity caster, Vec3 center) {
        // A non-finite center gets a fixed fallback BlockPos only so the expression is defined.
        // The finite test below rejects that case anyway.
        BlockPos centerPos = finite(center) ? BlockPos.m_274446_(center) : BlockPos.f_121853_;
        if (level == null || caster == null || !finite(center)
                || centerPos.m_123342_() < level.m_141937_()
                || centerPos.m_123342_() >= level.m_151558_()
                || !level.m_6857_().m_61937_(centerPos)
                || level.m_7726_().m_7131_(centerPos.m_123341_() >> 4,
                centerPos.m_123343_() >> 4) == null) {
            return PlacementResult.failure(FailureReason.UNAVAILABLE);
        }
        // The whole descent volume is checked against sect domes, not just the center. A dome
        // anywhere in that box refuses the cast as ENEMY_DOME.
        AABB volume = maximumDescentVolume(center);
        if (!SectProtectionDomeHandler.canDeployAnchoredConstruct(level, caster,
                List.of(volume))) {
            return PlacementResult.failure(FailureReason.ENEMY_DOME);
        }
        return new PlacementResult(FailureReason.SUCCESS, center, volume);
    }

    /** Bounds covering the whole five-peak descent around the given center. */
    public static AABB maximumDescentVolume(Vec3 center) {
        // Fixed box around the center: ±22 blocks horizontally, 2 blocks below, and 52 + 24 + 8 =
        // 84 blocks above. For a center at y = 64 that gives y from 62 to 148.
        double horizontal = 22.0D;
        return new AABB(center.f_82479_ - horizontal,
                center.f_82480_ - 2.0D,
                center.f_82481_ - horizontal,
                center.f_82479_ + horizontal,
                center.f_82480_ + 52.0D + 24.0D + 8.0D,
                center.f_82481_ + horizontal);
    }

    /** Treasure masses scale one peak rather than the whole five-peak assembly. */
    public static AABB singlePeakDescentVolume(Vec3 center, int sizePermille) {
        // Uses the size of peak 0 scaled by permille. The box is its radius plus 2 wide on each
        // side, and reaches from 2 below up to the initial drop height plus the peak height plus
        // 8.
        int radius = FivePeaksSealShape.scaledPeakRadius(0, sizePermille);
        int height = FivePeaksSealShape.scaledPeakHeight(0, sizePermille);
        double horizontal = radius + 2.0D;
        return new AABB(center.f_82479_ - horizontal,
                center.f_82480_ - 2.0D,
                center.f_82481_ - horizontal,
                center.f_82479_ + horizontal,
                center.f_82480_ + FivePeaksSealEntity.INITIAL_DROP_HEIGHT + height + 8.0D,
                center.f_82481_ + horizontal);
    }

    public static CastResult deployTreasureSeal(ServerLevel level, LivingEntity caster,
                                                Vec3 center, int sizePermille, float contactDamage,
                                                float fusionDamage) {
        // Spawns one peak of clamped size, with the damage values given by the caller: negatives
        // become 0 and no caster scaling applies. Checks run in this order: caster, inner-world
        // rule, center bounds and loaded chunk, domes, existing active seal.
        FailureReason casterState = casterFailure(caster);
        if (casterState != FailureReason.SUCCESS) return CastResult.failure(casterState);
        if (level == null || !finite(center)
                || !InnerWorldDeploymentRules.canDeploy(level, Spell.FIVE_PEAKS_SEAL)) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        int permille = FivePeaksSealShape.clampSizePermille(sizePermille);
        BlockPos centerPos = BlockPos.m_274446_(center);
        if (centerPos.m_123342_() < level.m_141937_()
                || centerPos.m_123342_() >= level.m_151558_()
                || !level.m_6857_().m_61937_(centerPos)
                || level.m_7726_().m_7131_(centerPos.m_123341_() >> 4,
                        centerPos.m_123343_() >> 4) == null) {
            return CastResult.failure(FailureReason.UNAVAILABLE);
        }
        if (!SectProtectionDomeHandler.canDeployAnchoredConstruct(level, caster,
                List.of(singlePeakDescentVolume(center, permille)))) {
            return CastResult.failure(FailureReason.ENEMY_DOME);
        }
        // The active-seal check comes after the dome test, so a blocked treasure cast reports
        // ENEMY_DOME even while another seal is falling.
        if (activeSeal(caster) != null) return CastResult.failure(FailureReason.ACTIVE_SEAL);
        FivePeaksSealEntity seal = ModEntities.FIVE_PEAKS_SEAL.get().m_20615_(level);
        if (seal == null) return CastResult.failure(FailureReason.SPAWN_REJECTED);
        // Generation is the current game time, at least 1. onControllerTick uses it to keep only
        // the newest cast in an owner's active set.
        long generation = Math.max(1L, level.m_46467_());
        int rawSeed = caster.m_217043_().m_188502_();
        // The damage arguments of configure are 0 here; the real values are committed by
        // commitDamageSnapshots once the spawn has succeeded.
        seal.configure(caster, center, generation,
                rawSeed == 0 ? NON_ZERO_SEED_FALLBACK : rawSeed, 0.0F, 0.0F,
                SectSavedData.get(level).sectIdOf(caster), 0, permille,
                TREASURE_SEAL_FALL_START_TICK);
        GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(caster, seal);
        // Failure covers three cases: the level refuses the entity, it is removed at once, or
        // registerNew cannot get a new chunk ticket. Each one discards the peak before returning.
        if (!level.m_7967_(seal) || seal.m_213877_() || !registerNew(level, seal)) {
            seal.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        seal.commitDamageSnapshots(Math.max(0.0F, contactDamage), Math.max(0.0F, fusionDamage));
        spawnDeploymentFeedback(level, seal);
        return new CastResult(true, FailureReason.SUCCESS, seal, List.of(seal));
    }

    private static CastResult deploy(ServerLevel level, LivingEntity caster, Vec3 center) {
        // Both damage values go through the same spell scaling for this caster before deployment.
        float contactDamage = SpellScalingHelper.scaledDamageFloat(
                caster, Spell.FIVE_PEAKS_SEAL, CONTACT_BASE_DAMAGE);
        float fusionDamage = SpellScalingHelper.scaledDamageFloat(
                caster, Spell.FIVE_PEAKS_SEAL, FUSION_BASE_DAMAGE);
        return deploy(level, caster, center, contactDamage, fusionDamage);
    }

    /** Talisman activation runs the same placement checks used by casting. */
    public static CastResult deployTalisman(ServerLevel level, LivingEntity caster, Vec3 center,
                                            float contactDamage, float fusionDamage) {
        // No carried talisman effects; the peaks get whatever TalismanCarriedEvolutions.of(null)
        // yields.
        return deployTalisman(level, caster, center, contactDamage, fusionDamage, null);
    }

    public static CastResult deployTalisman(ServerLevel level, LivingEntity caster, Vec3 center,
                                            float contactDamage, float fusionDamage,
                                            @Nullable TalismanEvolutionBundle hitEffects) {
        // Runs the caster check and buildPlacement as a cast does. Damage comes from the caller,
        // with negatives clamped to 0, and hitEffects travel with every peak.
        FailureReason casterState = casterFailure(caster);
        if (casterState != FailureReason.SUCCESS) return CastResult.failure(casterState);
        PlacementResult placement = buildPlacement(level, caster, center);
        return placement.success()
                ? deploy(level, caster, placement.center(),
                        Math.max(0.0F, contactDamage), Math.max(0.0F, fusionDamage), hitEffects)
                : CastResult.failure(placement.reason());
    }

    private static CastResult deploy(ServerLevel level, LivingEntity caster, Vec3 center,
                                     float contactDamage, float fusionDamage) {
        return deploy(level, caster, center, contactDamage, fusionDamage, null);
    }

    /**
     * Spawns PEAK_COUNT peaks around the center. They share one generation, seed and sect id, and
     * each is offset by its shape index. Any failed spawn rolls back the peaks already spawned, so
     * a deployment is all or nothing. The first peak is the result's seal; all peaks go in the
     * list.
     */
    private static CastResult deploy(ServerLevel level, LivingEntity caster, Vec3 center,
                                     float contactDamage, float fusionDamage,
                                     @Nullable TalismanEvolutionBundle hitEffects) {
        if (level == null || caster == null || !finite(center)
                || !InnerWorldDeploymentRules.canDeploy(level, Spell.FIVE_PEAKS_SEAL)) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // Blocks a second cast while any peak of this owner is still falling. Peaks that are
        // already fusing no longer count.
        if (activeSeal(caster) != null) return CastResult.failure(FailureReason.ACTIVE_SEAL);

        long generation = Math.max(1L, level.m_46467_());
        int rawSeed = caster.m_217043_().m_188502_();
        int seed = rawSeed == 0 ? NON_ZERO_SEED_FALLBACK : rawSeed;
        String sectId = SectSavedData.get(level).sectIdOf(caster);
        // The list fills in index order and is also what rollbackDeployment clears on failure.
        List<FivePeaksSealEntity> deployed = new ArrayList<>(FivePeaksSealShape.PEAK_COUNT);
        for (int peakIndex = 0; peakIndex < FivePeaksSealShape.PEAK_COUNT; peakIndex++) {
            FivePeaksSealEntity seal = ModEntities.FIVE_PEAKS_SEAL.get().m_20615_(level);
            if (seal == null) {
                rollbackDeployment(deployed);
                return CastResult.failure(FailureReason.SPAWN_REJECTED);
            }
            // Only X and Z are offset; every peak starts at the center's height.
            Vec3 peakAnchor = center.m_82520_(FivePeaksSealShape.peakOffsetX(peakIndex), 0.0D,
                    FivePeaksSealShape.peakOffsetZ(peakIndex));
            seal.configure(caster, peakAnchor, generation, seed, 0.0F, 0.0F, sectId, peakIndex);
            GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(caster, seal);
            if (!level.m_7967_(seal) || seal.m_213877_() || !registerNew(level, seal)) {
                seal.discardImmediately();
                rollbackDeployment(deployed);
                return CastResult.failure(FailureReason.SPAWN_REJECTED);
            }
            // Damage and carried effects are attached only after the spawn and registration
            // succeeded.
            seal.commitDamageSnapshots(contactDamage, fusionDamage);
            seal.attachCarriedEvolutions(TalismanCarriedEvolutions.of(hitEffects));
            deployed.add(seal);
        }
        // One deployment sound and particle burst per cast, at the first peak, not one per peak.
        spawnDeploymentFeedback(level, deployed.get(0));
        return new CastResult(true, FailureReason.SUCCESS, deployed.get(0), deployed);
    }

    /**
     * Each spawned peak is unregistered and its chunk ticket released before it is discarded, and
     * the list is emptied afterwards.
     */
    private static void rollbackDeployment(List<FivePeaksSealEntity> deployed) {
        for (FivePeaksSealEntity spawned : deployed) {
            // Only unregistered when the peak is still in a server level; the chunk ticket is
            // released either way.
            if (spawned.m_9236_() instanceof ServerLevel level) unregister(level, spawned);
            releaseForcedChunk(spawned);
            spawned.discardImmediately();
        }
        deployed.clear();
    }

    @Nullable
    public static FivePeaksSealEntity activeSeal(@Nullable Entity owner) {
        // Looks up by the entity's UUID, so it also finds peaks whose owner entity has since been
        // replaced by one with the same UUID.
        return owner == null ? null : activeSeal(owner.m_20148_());
    }

    @Nullable
    public static FivePeaksSealEntity activeSeal(@Nullable UUID ownerId) {
        List<FivePeaksSealEntity> active = activeSeals(ownerId);
        // The first entry of the sorted list, which is the peak with the lowest drop slot.
        return active.isEmpty() ? null : active.get(0);
    }

    /** All currently falling peaks of the owner, in drop-slot then UUID order. */
    public static List<FivePeaksSealEntity> activeSeals(@Nullable UUID ownerId) {
        if (ownerId == null) return List.of();
        Set<FivePeaksSealEntity> peaks = ACTIVE_PEAKS_BY_OWNER.get(ownerId);
        if (peaks == null || peaks.isEmpty()) return List.of();
        // Pruned in place, so stale peaks also drop out of later lookups.
        peaks.removeIf(peak -> peak == null || peak.m_213877_()
                || peak.phase() != FivePeaksSealEntity.Phase.FALLING);
        if (peaks.isEmpty()) {
            // Two-argument remove deletes the key only while it still maps to this set. A set
            // created in the meantime by another registration is kept.
            ACTIVE_PEAKS_BY_OWNER.remove(ownerId, peaks);
            return List.of();
        }
        return peaks.stream()
                .sorted(Comparator.comparingInt((FivePeaksSealEntity peak) ->
                                FivePeaksSealShape.dropSlot(peak.peakIndex()))
                        .thenComparing(Entity::m_20148_))
                .toList();
    }

    /** Removes the peak from its owner's active set. */
    private static void retireActivePeak(FivePeaksSealEntity seal) {
        // Does nothing for a null seal or one with no owner. Removing a peak that was never in the
        // set is harmless.
        UUID ownerId = seal == null ? null : seal.ownerUuid();
        if (ownerId == null) return;
        Set<FivePeaksSealEntity> peaks = ACTIVE_PEAKS_BY_OWNER.get(ownerId);
        if (peaks == null) return;
        peaks.remove(seal);
        if (peaks.isEmpty()) ACTIVE_PEAKS_BY_OWNER.remove(ownerId, peaks);
    }

    /**
     * Keeps only seals that are not removed and whose level is this exact instance. Sorting by
     * generation, then UUID, gives callers a stable order.
     */
    public static List<FivePeaksSealEntity> trackedSeals(ServerLevel level) {
        if (level == null) return List.of();
        Set<FivePeaksSealEntity> indexed = TRACKED_SEALS.get(level.m_46472_());
        if (indexed == null || indexed.isEmpty()) return List.of();
        return indexed.stream()
                .filter(seal -> !seal.m_213877_() && seal.m_9236_() == level)
                .sorted(Comparator.comparingLong(FivePeaksSealEntity::generation)
                        .thenComparing(Entity::m_20148_))
                .toList();
    }

    /**
     * Keeps the peak's forced chunk and tracking current; a falling peak stays in its owner's active
     * set only while it belongs to the newest generation.
     */
    public static void onControllerTick(ServerLevel level, FivePeaksSealEntity seal) {
        if (level == null || seal == null || seal.m_213877_() || !seal.isActivePhase()) {
            return;
        }
        // With requireNewTicket false, a refused ticket is not treated as failure. Only a null or
        // removed seal sends the peak to test cleanup.
        if (!ensureForcedChunk(level, seal, false)) {
            finish(seal, FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP);
            return;
        }
        // Added back on every tick, so a peak reloaded from its chunk becomes tracked again
        // without registerNew.
        TRACKED_SEALS.computeIfAbsent(level.m_46472_(),
                ignored -> ConcurrentHashMap.newKeySet()).add(seal);
        // Only falling peaks count as active for their owner.
        if (seal.phase() != FivePeaksSealEntity.Phase.FALLING) return;
        UUID ownerId = seal.ownerUuid();
        if (ownerId == null) return;
        Set<FivePeaksSealEntity> peaks = ACTIVE_PEAKS_BY_OWNER.computeIfAbsent(ownerId,
                ignored -> ConcurrentHashMap.newKeySet());
        // Finds the newest generation among this owner's live peaks. For example, with peaks of
        // generation 100 in the set and this seal at 120, newest becomes 120 and the
        // generation-100 peaks are removed. A seal of generation 100 joining a set at 120 is
        // simply left out.
        long newest = seal.generation();
        for (FivePeaksSealEntity peak : peaks) {
            if (peak != null && !peak.m_213877_()) {
                newest = Math.max(newest, peak.generation());
            }
        }
        long owningGeneration = newest;
        peaks.removeIf(existing -> existing == null || existing.m_213877_()
                || existing.phase() != FivePeaksSealEntity.Phase.FALLING
                || existing.generation() < owningGeneration);
        // Peaks of the same generation, that is the same cast, all stay together.
        if (seal.generation() >= owningGeneration) {
            peaks.add(seal);
        }
    }

    /**
     * Falling and fusing peaks need their live owner in the same level; cancellation runs without
     * one.
     */
    public static void processControllerTick(ServerLevel level, FivePeaksSealEntity seal,
                                             @Nullable LivingEntity owner) {
        if (level == null || seal == null || seal.m_213877_()) return;
        FivePeaksSealEntity.Phase phase = seal.phase();
        // A falling or fusing peak whose owner is missing, dead, in another level or a different
        // UUID does nothing this tick. It waits, and is not cancelled. Canceling peaks run without
        // an owner.
        if ((phase == FivePeaksSealEntity.Phase.FALLING
                || phase == FivePeaksSealEntity.Phase.FUSING)
                && (owner == null || !owner.m_6084_() || owner.m_213877_()
                || owner.m_9236_() != level
                || !owner.m_20148_().equals(seal.ownerUuid()))) {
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
     * Moves the peak down 0.75 blocks per tick and only surveys terrain when the floor of the new
     * base enters a row it has not yet surveyed. Example: lastFrontierWorldY 69 with next base
     * 69.45 just moves; next base 68.7 floors to 68, so row 68 is surveyed.
     */
    private static void processFalling(ServerLevel level, FivePeaksSealEntity seal,
                                       @Nullable LivingEntity owner) {
        int age = seal.activeAge();
        if (!seal.hasBegunDescent()) return;
        // The release cue fires only on the tick whose age equals the fall start tick.
        if (isPeakReleaseCueTick(age, seal.fallStartTick())) {
            spawnPeakReleaseFeedback(level, seal);
        }
        // Contact damage and the downward push run every descending tick, before the terrain
        // survey.
        resolveContactAndPush(level, seal, owner);

        // Never goes below one block above the world floor. Reaching that floor is one of the
        // fusion triggers below.
        double nextBase = Math.max(level.m_141937_() + 1.0D, seal.baseY() - 0.75D);
        int nextFrontier = Mth.m_14107_(nextBase);
        int seatedColumns = 0;
        int hollowColumns = 0;
        boolean surveyedEveryColumn = true;
        if (nextFrontier >= seal.lastFrontierWorldY()) {
            // Still within the last surveyed block row: keep descending.
            seal.setBaseY(nextBase);
            seal.setDescending(true);
            seal.clearHeldFrontier();
            return;
        }

        // Survey the next frontier row under each bottom column. A read cap, an out-of-bounds cell
        // or an unloaded chunk leaves the survey incomplete.
        List<FrontierContact> contacts = new ArrayList<>();
        int reads = 0;
        int baseX = seal.anchorBlock().m_123341_();
        int baseZ = seal.anchorBlock().m_123343_();
        // Each bottom block of the shape adds one cell: the anchor X/Z plus its local offset, at
        // nextFrontier plus its local Y.
        for (FivePeaksSealShape.MountainBlock bottom : seal.shapePlan().bottomBlocks()) {
            // Reads past 1024 mark the survey as incomplete, so a very large peak cannot count as
            // fully seated on a partial survey.
            if (reads++ >= MAX_FRONTIER_READS_PER_TICK) {
                surveyedEveryColumn = false;
                break;
            }
            BlockPos local = bottom.localPos();
            BlockPos worldPos = new BlockPos(baseX + local.m_123341_(),
                    nextFrontier + local.m_123342_(), baseZ + local.m_123343_());
            // Cells out of height range, failing the border check, or refused by the GameTest
            // isolation hook make the survey incomplete, and they are neither seated nor hollow.
            if (worldPos.m_123342_() >= level.m_141937_()
                    && worldPos.m_123342_() < level.m_151558_()
                    && level.m_6857_().m_61937_(worldPos)
                    && GameTestEntityIsolationHooks.allowsGameTestFixtureBlockInteraction(
                            seal, worldPos)) {
                LevelChunk chunk = level.m_7726_().m_7131_(worldPos.m_123341_() >> 4,
                        worldPos.m_123343_() >> 4);
                if (chunk == null) {
                    surveyedEveryColumn = false;
                } else {
                    BlockState state = chunk.m_8055_(worldPos);
                    // A cell is seated when it passes these three state tests, and hollow
                    // otherwise. The same tests also decide which cells can be crushed.
                    boolean seated = !state.m_60795_() && state.m_280555_()
                            && !state.m_247087_();
                    if (seated) {
                        seatedColumns++;
                    } else {
                        hollowColumns++;
                    }
                    if (isAbsorbableSolid(level, seal, owner, worldPos, state)) {
                        // The position is stored as an immutable copy along with the state, for
                        // crushing and ejecta later in this tick.
                        contacts.add(new FrontierContact(worldPos.m_7949_(), state));
                    }
                }
            } else {
                surveyedEveryColumn = false;
            }
        }
        if (seatedColumns > 0) {
            // Records the row of first ground contact. settleDescentBlocks then measures further
            // descent from it.
            seal.noteFirstGroundContact(nextFrontier);
        }
        // Any one of five triggers ends the descent: a complete survey with every cell seated; the
        // settle distance used up; 40 held ticks; the world floor reached; or the 64-ejecta cap
        // hit while solid contacts remain.
        boolean fullySeated = surveyedEveryColumn && seatedColumns > 0 && hollowColumns == 0;
        boolean settleExhausted = seal.hasGroundContact()
                && seal.settleDescentBlocks(nextFrontier) >= FivePeaksSealEntity.MAX_SETTLE_DESCENT_BLOCKS;
        boolean holdExhausted = seal.heldFrontierTicks() >= MAX_FRONTIER_HOLD_TICKS;
        if (fullySeated || settleExhausted || holdExhausted
                || nextBase <= level.m_141937_() + 1.0D
                || seal.ejectedCount() >= MAX_EJECTA_PER_PEAK && !contacts.isEmpty()) {
            // The peak lands one row above the surveyed cells, resting on the terrain it met.
            beginFusionAt(level, seal, owner, nextFrontier + 1);
            return;
        }

        // Without terrain permission nothing is crushed and the peak keeps descending.
        int mutations = 0;
        // Terrain edits are made as the owner when one is present, otherwise as the peak itself.
        Entity terrainActor = owner != null ? owner : seal;
        boolean terrainEnabled = SpellTerrainDestructionHelper.canModifyBlocks(level, terrainActor);
        if (terrainEnabled) {
            for (FrontierContact contact : contacts) {
                // Stops after 16 clears in this tick, or once this peak has thrown out 64 blocks
                // in total.
                if (mutations >= MAX_ABSORPTIONS_PER_TICK
                        || seal.ejectedCount() >= MAX_EJECTA_PER_PEAK) break;
                // Uses the same flag value 18 as fusion writes. A refused edit leaves the contact
                // in place, where it counts as uncleared.
                if (!SpellTerrainDestructionHelper.setBlock(level, contact.pos(),
                        Blocks.f_50016_.m_49966_(), 18, terrainActor)) continue;
                mutations++;
                seal.recordEjectedBlock();
                // Each cleared block becomes flying ejecta unless eruptCrushedBlock filters it
                // out.
                eruptCrushedBlock(level, seal, contact.pos(), contact.state());
            }
        }
        seal.recordAbsorptionMutations(mutations);
        // Any contact left uncleared holds the frontier; the hold limit eventually fuses the peak.
        if (mutations < contacts.size() && terrainEnabled) {
            // The base stays put, so the same row is surveyed again next tick until it clears or
            // the hold limit is reached.
            seal.setDescending(false);
            seal.noteFrontierHeld();
        } else {
            seal.clearHeldFrontier();
            seal.setDescending(true);
            // The frontier advances only after the whole row is cleared, or when terrain edits are
            // disabled.
            seal.setLastFrontierWorldY(nextFrontier);
            seal.setBaseY(nextBase);
        }
    }

    /** Number of bottom columns surveyed for seating. */
    public static int seatingColumnsForGameTest(FivePeaksSealEntity seal) {
        // Counts every bottom block, even past the 1024-read cap that a single survey applies.
        return seal.shapePlan().bottomBlocks().size();
    }

    /** Stops the descent, records the landing row and underside skirt, then deals the landing hit. */
    private static void beginFusionAt(ServerLevel level, FivePeaksSealEntity seal,
                                      @Nullable LivingEntity owner, int landingBaseY) {
        // Only a falling peak can start fusion, so a second request for the same peak is ignored.
        if (seal.phase() != FivePeaksSealEntity.Phase.FALLING) return;
        seal.setDescending(false);
        seal.beginFusionAt(landingBaseY);
        // The skirt is surveyed after beginFusionAt, because it reads the landing base that call
        // has just set.
        seal.setSkirtRows(surveyUndersideSkirt(level, seal, owner));
        // Retired before the impact, so activeSeal stops returning this peak from the landing tick
        // on.
        retireActivePeak(seal);
        resolveFusionImpact(level, seal, owner);
        spawnFusionFeedback(level, seal);
    }

    /**
     * Collects air or replaceable cells up to 20 blocks below each bottom column. A column stops at
     * solid or protected terrain; unloaded columns are skipped.
     */
    private static List<BlockPos> surveyUndersideSkirt(ServerLevel level, FivePeaksSealEntity seal,
                                                       @Nullable LivingEntity owner) {
        Entity terrainActor = owner != null ? owner : seal;
        if (!SpellTerrainDestructionHelper.canModifyBlocks(level, terrainActor)) return List.of();
        List<BlockPos> rows = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int baseX = seal.anchorBlock().m_123341_();
        int baseZ = seal.anchorBlock().m_123343_();
        int landingBaseY = seal.landingBaseY();
        for (FivePeaksSealShape.MountainBlock bottom : seal.shapePlan().bottomBlocks()) {
            if (rows.size() >= FivePeaksSealEntity.MAX_SKIRT_ROWS) break;
            BlockPos local = bottom.localPos();
            int worldX = baseX + local.m_123341_();
            int worldZ = baseZ + local.m_123343_();
            LevelChunk chunk = level.m_7726_().m_7131_(worldX >> 4, worldZ >> 4);
            if (chunk == null) continue;
            for (int depth = 1; depth <= FivePeaksSealEntity.MAX_SKIRT_DEPTH; depth++) {
                // Depth counts from the column's own bottom block, not from the landing base. A
                // bottom block at local y 2 starts its search at landingBaseY + 1.
                int worldY = landingBaseY + local.m_123342_() - depth;
                if (worldY < level.m_141937_()) break;
                cursor.m_122178_(worldX, worldY, worldZ);
                if (!level.m_6857_().m_61937_(cursor)
                        || !GameTestEntityIsolationHooks.allowsGameTestFixtureBlockInteraction(
                                seal, cursor)) break;
                BlockState state = chunk.m_8055_(cursor);
                // A column grows only through cells that pass these tests and are not protected.
                // It ends at the first cell that fails.
                if ((state.m_60795_() || state.m_247087_())
                        && !isProtectedTerrain(level, seal, owner, cursor, state)) {
                    rows.add(new BlockPos(local.m_123341_(), local.m_123342_() - depth,
                            local.m_123343_()));
                    if (rows.size() >= FivePeaksSealEntity.MAX_SKIRT_ROWS) break;
                } else {
                    break;
                }
            }
        }
        return rows;
    }

    /** Ends a falling peak's descent where it is and starts its fusion. */
    public static boolean requestFusion(@Nullable FivePeaksSealEntity seal,
            @Nullable FivePeaksSealEntity.ReleaseReason reason) {
        if (seal == null || seal.phase() != FivePeaksSealEntity.Phase.FALLING
                || !(seal.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // No survey is done: the peak lands on the floor of its current base. A base of 63.6 lands
        // at row 63.
        beginFusionAt(level, seal, seal.owner(level), Mth.m_14107_(seal.baseY()));
        return true;
    }

    /**
     * Writes stored rows from the fusion cursor onward, checking at most 1024 rows and writing no
     * more than the allowance. The allowance is min(64, 256 minus the dimension's writes already
     * made this tick); with 224 used, it is 32. Rows that cannot be written yet are deferred and
     * retried later.
     */
    private static void processFusion(ServerLevel level, FivePeaksSealEntity seal,
                                      @Nullable LivingEntity owner) {
        boolean terrainEnabled = owner != null
                ? SpellTerrainDestructionHelper.canModifyBlocks(level, owner)
                : SpellTerrainDestructionHelper.canModifyBlocks(level, seal);
        // If terrain edits are no longer allowed, the peak switches to cancellation and runs its
        // first cancellation pass this same tick.
        if (!terrainEnabled) {
            beginCancellation(seal);
            processCancellation(level, seal);
            return;
        }
        Entity terrainActor = owner != null ? owner : seal;
        // With an allowance of 0 the pass still runs: rows that would need a write come back
        // DEFERRED, and the rest resolve.
        int globalAllowance = acquireGlobalFusionAllowance(level, MAX_FUSION_WRITES_PER_TICK);
        int writes = 0;
        int checks = 0;
        int cursor = seal.fusionCursor();
        int total = seal.totalFusionRows();
        while (cursor < total && checks < MAX_FRONTIER_READS_PER_TICK) {
            FivePeaksSealEntity.FusionRow row = seal.fusionRow(cursor);
            int rowIndex = cursor++;
            checks++;
            // A null row counts as a check and advances the cursor without any outcome.
            if (row == null) continue;
            FusionOutcome outcome = settleFusionRow(level, seal, owner, terrainActor, row,
                    terrainEnabled, writes < globalAllowance);
            if (outcome == FusionOutcome.DEFERRED) seal.deferFusionRow(rowIndex);
            if (outcome == FusionOutcome.WROTE) writes++;
            if (writes >= globalAllowance) break;
        }
        seal.setFusionCursor(cursor);
        // Once the main pass is done, deferred rows are retried every DEFERRED_RETRY_INTERVAL_TICKS.
        if (cursor >= total && (seal.activeAge() == Integer.MAX_VALUE
                || seal.activeAge() % DEFERRED_RETRY_INTERVAL_TICKS == 0)
                && writes < globalAllowance) {
            for (int rowIndex : seal.deferredFusionRows(MAX_FRONTIER_READS_PER_TICK - checks)) {
                FivePeaksSealEntity.FusionRow row = seal.fusionRow(rowIndex);
                FusionOutcome outcome = row == null ? FusionOutcome.RESOLVED
                        : settleFusionRow(level, seal, owner, terrainActor, row,
                                terrainEnabled, writes < globalAllowance);
                if (outcome != FusionOutcome.DEFERRED) seal.resolveDeferredFusionRow(rowIndex);
                if (outcome == FusionOutcome.WROTE) writes++;
                if (writes >= globalAllowance) break;
            }
        }
        // Records the writes actually made, so later seals in this dimension see less room this
        // tick.
        consumeGlobalFusionAllowance(level, writes);
        seal.recordFusionMutations(writes);
        // Done once every row is passed and none is left deferred. The ticket is then released and
        // the owner, if online as a player, gets the completion message.
        if (seal.fusionCursor() >= total && seal.deferredFusionRowCount() == 0) {
            seal.complete();
            releaseForcedChunk(seal);
            notifyCompleted(level, seal.ownerUuid());
        }
    }

    /**
     * Walks the same rows as fusion, but only puts absorbed source blocks back; all other rows
     * resolve at once. It does not stop when writes reach the allowance. Instead, restore calls
     * made without allowance defer.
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
            FusionOutcome outcome = row != null && row.absorbed()
                    ? restoreAbsorbedSource(level, row, writes < globalAllowance)
                    : FusionOutcome.RESOLVED;
            if (outcome == FusionOutcome.DEFERRED) seal.deferFusionRow(rowIndex);
            else seal.resolveDeferredFusionRow(rowIndex);
            if (outcome == FusionOutcome.WROTE) writes++;
        }
        seal.setFusionCursor(cursor);
        // Retries need check budget left. A tick that used all 1024 checks on the main pass skips
        // them.
        if (cursor >= total && checks < MAX_FRONTIER_READS_PER_TICK
                && (seal.activeAge() == Integer.MAX_VALUE
                || seal.activeAge() % DEFERRED_RETRY_INTERVAL_TICKS == 0)) {
            for (int rowIndex : seal.deferredFusionRows(MAX_FRONTIER_READS_PER_TICK - checks)) {
                FivePeaksSealEntity.FusionRow row = seal.fusionRow(rowIndex);
                checks++;
                FusionOutcome outcome = row != null && row.absorbed()
                        ? restoreAbsorbedSource(level, row, writes < globalAllowance)
                        : FusionOutcome.RESOLVED;
                if (outcome != FusionOutcome.DEFERRED) seal.resolveDeferredFusionRow(rowIndex);
                if (outcome == FusionOutcome.WROTE) writes++;
            }
        }
        consumeGlobalFusionAllowance(level, writes);
        seal.recordFusionMutations(writes);
        if (seal.fusionCursor() >= total && seal.deferredFusionRowCount() == 0) {
            // Cancellation ends without a completion message to the owner.
            seal.complete();
            releaseForcedChunk(seal);
        }
    }

    private static void beginCancellation(FivePeaksSealEntity seal) {
        // A removed peak is left as it is. Otherwise it is marked canceling and leaves its owner's
        // active set.
        if (seal == null || seal.m_213877_()) return;
        seal.beginCanceling();
        retireActivePeak(seal);
    }

    /**
     * Absorbed rows always go back to their source. Other rows are placed at landing base plus
     * offset. Out-of-bounds or isolated cells resolve, an unloaded chunk defers, and a matching
     * block resolves. A protected or solid cell resolves unwritten, no allowance defers, and
     * otherwise the block is written.
     */
    private static FusionOutcome settleFusionRow(ServerLevel level, FivePeaksSealEntity seal,
            @Nullable LivingEntity owner, Entity terrainActor, FivePeaksSealEntity.FusionRow row,
            boolean terrainEnabled, boolean writeAllowance) {
        // With terrain edits off, only absorbed rows do anything, by restoring their source.
        if (!terrainEnabled) {
            if (!row.absorbed()) return FusionOutcome.RESOLVED;
            return restoreAbsorbedSource(level, row, writeAllowance);
        }
        if (row.absorbed()) return restoreAbsorbedSource(level, row, writeAllowance);
        // From here on the row is not absorbed, so each restoreAbsorbedSource call below resolves
        // it without writing.
        BlockPos local = row.localPos();
        BlockPos worldPos = new BlockPos(seal.anchorBlock().m_123341_() + local.m_123341_(),
                seal.landingBaseY() + local.m_123342_(),
                seal.anchorBlock().m_123343_() + local.m_123343_());
        if (worldPos.m_123342_() < level.m_141937_() || worldPos.m_123342_() >= level.m_151558_()
                || !level.m_6857_().m_61937_(worldPos)
                || !GameTestEntityIsolationHooks.allowsGameTestFixtureBlockInteraction(
                        seal, worldPos)) {
            return restoreAbsorbedSource(level, row, writeAllowance);
        }
        LevelChunk chunk = level.m_7726_().m_7131_(worldPos.m_123341_() >> 4,
                worldPos.m_123343_() >> 4);
        // An unloaded target chunk defers the row, so it is retried on a later pass.
        if (chunk == null) return FusionOutcome.DEFERRED;
        BlockState current = chunk.m_8055_(worldPos);
        if (current.equals(row.state())) {
            return row.absorbed() ? restoreAbsorbedSource(level, row, writeAllowance)
                    : FusionOutcome.RESOLVED;
        }
        if (isProtectedTerrain(level, seal, owner, worldPos, current)
                || !current.m_60795_() && !current.m_247087_()) {
            return restoreAbsorbedSource(level, row, writeAllowance);
        }
        // Only writes into air or replaceable cells; any other occupant was settled by the branch
        // above.
        if (!writeAllowance) return FusionOutcome.DEFERRED;
        boolean changed = SpellTerrainDestructionHelper.setBlock(level, worldPos, row.state(),
                18, terrainActor);
        if (changed) return FusionOutcome.WROTE;
        return row.absorbed() ? restoreAbsorbedSource(level, row, writeAllowance)
                : FusionOutcome.RESOLVED;
    }

    private static FusionOutcome restoreAbsorbedSource(ServerLevel level,
            FivePeaksSealEntity.FusionRow row, boolean writeAllowance) {
        // Restores the block a row absorbed, at its source position. It defers on a missing
        // source, no allowance, an unloaded chunk, or a refused restore. A source no longer empty
        // resolves without a write.
        if (!row.absorbed()) return FusionOutcome.RESOLVED;
        // Personal shield barrier blocks are never restored.
        if (PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(row.state())) {
            return FusionOutcome.RESOLVED;
        }
        BlockPos source = row.absorbedSourcePos();
        if (source == null || !writeAllowance) return FusionOutcome.DEFERRED;
        LevelChunk chunk = level.m_7726_().m_7131_(source.m_123341_() >> 4, source.m_123343_() >> 4);
        if (chunk == null) return FusionOutcome.DEFERRED;
        BlockState current = chunk.m_8055_(source);
        // Something now occupies the source, so it is left alone and the row counts as settled.
        if (!current.m_60795_()) return FusionOutcome.RESOLVED;
        return SpellTerrainDestructionHelper.restoreSpellOwnedBlock(level, source, row.state())
                ? FusionOutcome.WROTE : FusionOutcome.DEFERRED;
    }

    private static boolean isAbsorbableSolid(ServerLevel level, FivePeaksSealEntity seal,
                                             @Nullable LivingEntity owner,
                                             BlockPos pos, BlockState state) {
        // Uses the same three state tests as seating, and also requires that the cell is not
        // protected.
        return !state.m_60795_() && state.m_280555_() && !state.m_247087_()
                && !isProtectedTerrain(level, seal, owner, pos, state);
    }

    /**
     * Block entities, unbreakable blocks, barriers, formation blocks, tracked sacred-tree blocks and
     * positions protected by a sect dome against the attacker are never touched.
     */
    private static boolean isProtectedTerrain(ServerLevel level, FivePeaksSealEntity seal,
                                              @Nullable LivingEntity owner,
                                              BlockPos pos, BlockState state) {
        if (state.m_155947_() || state.m_60800_(level, pos) < 0.0F
                || state.m_60713_(Blocks.f_50752_)
                || state.m_60713_(ModBlocks.SECT_PROTECTION_BARRIER.get())
                || state.m_60713_(ModBlocks.PERSONAL_SPIRIT_SHIELD_BARRIER.get())
                || state.m_60713_(ModBlocks.FORMATION_RUNE.get())
                || state.m_60734_() instanceof FormationFlagBlock
                || state.m_60734_() instanceof SectProtectionBarrierBlock
                || KunlunSacredTreeHandler.ownsTrackedTreePlacement(level, pos, state)) {
            return true;
        }
        // The dome check uses the owner's position as the attacker, or the peak anchor when there
        // is no owner.
        double attackerX = owner != null ? owner.m_20185_() : seal.anchor().f_82479_;
        double attackerY = owner != null ? owner.m_20186_() : seal.anchor().f_82480_;
        double attackerZ = owner != null ? owner.m_20189_() : seal.anchor().f_82481_;
        return SectProtectionDomeHandler.isProtectedFromExternal(level, pos,
                attackerX, attackerY, attackerZ);
    }

    /**
     * Without an owner there is no contact. Shields are settled first, then living targets in the
     * inflated bounds are sorted nearest-first and capped at 128. Each one that still touches the
     * mountain is pushed down, and takes damage when advanceContact says it is due.
     */
    private static void resolveContactAndPush(ServerLevel level, FivePeaksSealEntity seal,
                                              @Nullable LivingEntity owner) {
        if (owner == null) return;
        Set<UUID> shieldBlocked = settleMountainContacts(level, seal, owner, false);
        AABB bounds = seal.virtualBounds(0.0F).m_82400_(0.5D);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, bounds,
                candidate -> canAffect(owner, candidate)
                        && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(
                                seal, candidate));
        // Sorting by distance to the anchor, then UUID, makes the 128-target cap keep the same
        // nearest targets every time.
        targets.sort(Comparator.comparingDouble((LivingEntity candidate) ->
                        candidate.m_20238_(seal.anchor()))
                .thenComparing(Entity::m_20148_));
        if (targets.size() > MAX_LIVING_TARGETS_PER_TICK) {
            targets = new ArrayList<>(targets.subList(0, MAX_LIVING_TARGETS_PER_TICK));
        }
        for (LivingEntity target : targets) {
            if (shieldBlocked.contains(target.m_20148_())
                    || TimeStasisHandler.isEntityStopped(target)
                    || !seal.intersectsVirtualMountain(target.m_20191_())) continue;
            // The push applies on every touching tick, whether or not damage is due.
            forceDown(target);
            FivePeaksSealEntity.ContactDecision decision = seal.advanceContact(target.m_20148_());
            if (decision != FivePeaksSealEntity.ContactDecision.NONE) {
                applyDamage(seal, owner, target, seal.contactDamage());
            }
        }
    }

    /**
     * Landing hit, dealt once at fusion start. Shields are settled first, then targets are sorted
     * by m_19879_ and capped at 128. Damage is dealt only when markFusionHit returns true for the
     * target's UUID.
     */
    private static void resolveFusionImpact(ServerLevel level, FivePeaksSealEntity seal,
                                            @Nullable LivingEntity owner) {
        if (owner == null) return;
        Set<UUID> shieldBlocked = settleMountainContacts(level, seal, owner, true);
        AABB bounds = seal.virtualBounds(0.0F).m_82400_(0.5D);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, bounds,
                candidate -> canAffect(owner, candidate)
                        && GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(
                                seal, candidate));
        targets.sort(Comparator.comparingInt(Entity::m_19879_));
        int resolved = 0;
        for (LivingEntity target : targets) {
            if (shieldBlocked.contains(target.m_20148_())) continue;
            // Shield-blocked targets are skipped before the cap is counted; targets that miss the
            // mountain still use up a slot.
            if (resolved++ >= MAX_LIVING_TARGETS_PER_TICK) break;
            if (!seal.intersectsVirtualMountain(target.m_20191_())) continue;
            if (seal.markFusionHit(target.m_20148_())) {
                applyDamage(seal, owner, target, seal.fusionDamage());
            }
        }
    }

    /**
     * Personal spirit shields touched by the mountain take the hit in place of their owners. Returns
     * the owners whose shield absorbed it (or who were not due a hit this tick), so the direct
     * damage pass skips them.
     */
    private static Set<UUID> settleMountainContacts(ServerLevel level, FivePeaksSealEntity seal,
                                                    LivingEntity owner, boolean fusion) {
        Set<UUID> blocked = new HashSet<>();
        AABB bounds = seal.virtualBounds(0.0F).m_82400_(0.5D);
        // Radius is the distance from the box center to its max corner, half the diagonal. A 10 x
        // 20 x 10 box gives √(25 + 100 + 25) ≈ 12.25.
        double radius = bounds.m_82399_().m_82554_(
                new Vec3(bounds.f_82291_, bounds.f_82292_, bounds.f_82293_));
        int resolved = 0;
        for (PersonalSpiritShieldHandler.PersonalBarrierHit hit :
                PersonalSpiritShieldHandler.findPersonalBarriersTouchedByArea(level,
                        bounds.m_82399_(), radius, seal)) {
            // Caps how many shield hits are handled per pass.
            if (resolved++ >= MAX_LIVING_TARGETS_PER_TICK) break;
            Entity entity = level.m_8791_(hit.shieldOwnerId());
            if (!(entity instanceof LivingEntity target) || !canAffect(owner, target)
                    || TimeStasisHandler.isEntityStopped(target)
                    || !GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(
                            seal, target)) continue;
            // Contact uses the shell block grown by 0.02, or, without one, a 0.52-wide cube around
            // the hit point.
            AABB contactBounds = hit.shellBlockPos() == null
                    ? new AABB(hit.hitPos(), hit.hitPos()).m_82400_(0.26D)
                    : new AABB(hit.shellBlockPos()).m_82400_(0.02D);
            if (!seal.intersectsVirtualMountain(contactBounds)) continue;
            boolean shouldSpend;
            float damage;
            if (fusion) {
                shouldSpend = seal.markFusionHit(target.m_20148_());
                damage = seal.fusionDamage();
            } else {
                FivePeaksSealEntity.ContactDecision decision =
                        seal.advanceContact(target.m_20148_());
                shouldSpend = decision != FivePeaksSealEntity.ContactDecision.NONE;
                damage = seal.contactDamage();
            }
            // A target not due a hit is added so the direct pass skips it this tick. A due target
            // is added only if its shield took the damage.
            if (!shouldSpend
                    || PersonalSpiritShieldHandler.consumePersonalBarrierHit(
                            level, hit, damage, seal)) {
                blocked.add(target.m_20148_());
            }
        }
        return blocked;
    }

    /**
     * Skips targets immune to forced movement. Others move 0.35 down and have their vertical
     * velocity clamped to at most -0.65: a Y velocity of -0.2 becomes -0.65, while -1.0 stays.
     */
    private static void forceDown(LivingEntity target) {
        if (DharmaBodyControlImmunityHandler.isImmune(target,
                DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT)) return;
        // Press the target downward with the peak.
        target.m_6478_(MoverType.SHULKER, new Vec3(0.0D, -0.35D, 0.0D));
        Vec3 velocity = target.m_20184_();
        target.m_20334_(velocity.f_82479_, Math.min(-0.65D, velocity.f_82480_), velocity.f_82481_);
        target.m_6853_(false);
        // Sets the flag field f_19864_ after the velocity change; eruptCrushedBlock does the same
        // for ejecta.
        target.f_19864_ = true;
    }

    private static void applyDamage(FivePeaksSealEntity seal, LivingEntity owner,
                                    LivingEntity target, float damage) {
        // Zero damage, or a hit a personal shield intercepts, ends here with no damage and no
        // carried effects.
        if (damage <= 0.0F
                || PersonalSpiritShieldHandler.interceptDirectSpellHit(
                        target, target.m_20191_().m_82399_(), damage, seal)) {
            return;
        }
        TalismanCarriedEvolutions carried = seal.carriedEvolutions();
        // Carried talisman effects may change the damage before the hit and react after it.
        float crushDamage = carried == null ? damage
                : carried.modifyOutgoingDamage(target, damage);
        float healthBefore = target.m_21223_();
        int previousInvulnerableTime = target.f_19802_;
        // Clear the hurt cooldown so the crush lands; it is restored below if the hit was rejected.
        target.f_19802_ = 0;
        boolean hurt = target.m_6469_(SpellDamageSourceHelper.indirectSpell(seal, owner),
                crushDamage);
        if (carried != null && seal.m_9236_() instanceof ServerLevel crushServer) {
            carried.afterDamage(crushServer, owner, target, healthBefore, hurt,
                    target.m_20191_().m_82399_());
        }
        // A refused hit keeps at least the earlier cooldown, so clearing it leaves nothing behind.
        if (!hurt) target.f_19802_ = Math.max(target.f_19802_, previousInvulnerableTime);
    }

    private static boolean canAffect(LivingEntity owner, LivingEntity target) {
        // Excludes the owner, dead or removed targets, spectating players, and the owner's own
        // creatures or mounts. Soul-state, sect-combat and own-dome rules must also allow it.
        return target != owner && target.m_6084_() && !target.m_213877_()
                && (!(target instanceof Player player) || !player.m_5833_())
                && !SummonOwnerRules.isOwnCreatureOrMount(owner, target)
                && SoulStateHandler.canOrdinaryAffect(owner, target)
                && SectCombatHandler.canTargetOffensiveEffect(owner, target)
                && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner);
    }

    /** Peaks do not stop projectiles; there is never a contact fraction. */
    public static double firstSolidPeakContactFraction(ServerLevel level,
                                                       Entity projectile,
                                                       Vec3 start, Vec3 end,
                                                       @Nullable Entity projectileOwner) {
        return Double.NaN;
    }

    private static boolean registerNew(ServerLevel level, FivePeaksSealEntity seal) {
        // A new cast needs a fresh chunk ticket. Without one, registration fails and the caller
        // discards the peak.
        if (!ensureForcedChunk(level, seal, true)) return false;
        TRACKED_SEALS.computeIfAbsent(level.m_46472_(),
                ignored -> ConcurrentHashMap.newKeySet()).add(seal);
        UUID ownerId = seal.ownerUuid();
        if (ownerId != null) {
            // Added without the generation check that onControllerTick applies; the next tick
            // prunes older casts.
            ACTIVE_PEAKS_BY_OWNER.computeIfAbsent(ownerId,
                    ignored -> ConcurrentHashMap.newKeySet()).add(seal);
        }
        return true;
    }

    /**
     * Keeps one forced chunk, the one holding the anchor block. An unchanged ticket returns true
     * at once. Otherwise the old ticket is released and the new one requested. When
     * requireNewTicket is set, a refused request undoes and drops the entry and returns false;
     * when it is not, the entry is recorded regardless.
     */
    private static boolean ensureForcedChunk(ServerLevel level, FivePeaksSealEntity seal,
            boolean requireNewTicket) {
        if (level == null || seal == null || seal.m_213877_()) return false;
        ChunkPos anchorChunk = new ChunkPos(seal.anchorBlock());
        Set<ForcedChunk> desired = Set.of(new ForcedChunk(level, anchorChunk.f_45578_,
                anchorChunk.f_45579_));
        Set<ForcedChunk> previous = FORCED_CHUNKS.get(seal.m_20148_());
        // Record equality compares the level, x and z, so a stationary peak makes no Forge calls
        // after its first tick.
        if (desired.equals(previous)) return true;
        if (previous != null) {
            unforce(seal.m_20148_(), previous);
        }
        Set<ForcedChunk> admitted = new HashSet<>();
        for (ForcedChunk forced : desired) {
            boolean added = ForgeChunkManager.forceChunk(level,
                    "teldavo_cultivation", seal.m_20148_(),
                    forced.x(), forced.z(), true, true);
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
        // Removed from the map before unforcing, so a second release for the same seal does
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

    /**
     * Test cleanup restores blocks, unregisters and discards at once. OWNER_LOST starts
     * cancellation and returns whether the peak is now canceling. Every other reason asks for
     * fusion, which only succeeds for a falling peak.
     */
    public static boolean finish(@Nullable FivePeaksSealEntity seal,
                                 @Nullable FivePeaksSealEntity.ReleaseReason reason) {
        if (seal == null || seal.m_213877_()) return false;
        if (reason == FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP) {
            if (seal.m_9236_() instanceof ServerLevel level) {
                // Test teardown restores absorbed blocks immediately.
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
        // Skips unloaded chunks and sources that are no longer empty; nothing is retried later.
        for (FivePeaksSealEntity.AbsorbedBlock row : seal.absorbedBlocks()) {
            BlockPos source = row.sourcePos();
            LevelChunk chunk = level.m_7726_().m_7131_(source.m_123341_() >> 4,
                    source.m_123343_() >> 4);
            if (chunk == null) continue;
            BlockState current = chunk.m_8055_(source);
            if (!current.m_60795_()) continue;
            SpellTerrainDestructionHelper.restoreSpellOwnedBlock(level, source,
                    row.originalState());
        }
    }

    /**
     * Removes the peak from its dimension's set and from its owner's active set; the chunk ticket
     * is left to the caller.
     */
    private static void unregister(ServerLevel level, FivePeaksSealEntity seal) {
        Set<FivePeaksSealEntity> tracked = TRACKED_SEALS.get(level.m_46472_());
        if (tracked != null) tracked.remove(seal);
        retireActivePeak(seal);
    }

    /**
     * Only reads the room left: min(requested, 256 − used), never below 0. It reserves nothing, so
     * the caller must report actual writes through consumeGlobalFusionAllowance.
     */
    private static int acquireGlobalFusionAllowance(ServerLevel level, int requested) {
        GlobalMutationBudget budget = GLOBAL_MUTATION_BUDGETS.computeIfAbsent(
                level.m_46472_(), ignored -> new GlobalMutationBudget());
        synchronized (budget) {
            // The first call in a new game tick resets the counter; the first call ever does so
            // because gameTime starts at Long.MIN_VALUE.
            if (budget.gameTime != level.m_46467_()) {
                budget.gameTime = level.m_46467_();
                budget.used = 0;
            }
            return Math.max(0, Math.min(requested,
                    GLOBAL_FUSION_WRITES_PER_TICK - budget.used));
        }
    }

    private static void consumeGlobalFusionAllowance(ServerLevel level, int writes) {
        if (writes <= 0) return;
        GlobalMutationBudget budget = GLOBAL_MUTATION_BUDGETS.computeIfAbsent(
                level.m_46472_(), ignored -> new GlobalMutationBudget());
        synchronized (budget) {
            if (budget.gameTime != level.m_46467_()) {
                budget.gameTime = level.m_46467_();
                budget.used = 0;
            }
            // Capped at 256, so used never goes past the budget even when writes exceed the
            // allowance given.
            budget.used = Math.min(GLOBAL_FUSION_WRITES_PER_TICK, budget.used + writes);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Peaks register themselves from onControllerTick.
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Only reacts to seal entities leaving server levels.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof FivePeaksSealEntity seal)) {
            return;
        }
        unregister(level, seal);
        // A peak unloaded with its chunk keeps its ticket entry; any other removal releases the
        // ticket.
        if (seal.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            releaseForcedChunk(seal);
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Drops only the per-dimension tracking and budget. Owner sets and ticket entries keyed by
        // UUID stay.
        if (event.getLevel() instanceof ServerLevel level) {
            TRACKED_SEALS.remove(level.m_46472_());
            GLOBAL_MUTATION_BUDGETS.remove(level.m_46472_());
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears every static index when the server stops.
        TRACKED_SEALS.clear();
        ACTIVE_PEAKS_BY_OWNER.clear();
        FORCED_CHUNKS.clear();
        GLOBAL_MUTATION_BUDGETS.clear();
    }

    public static void clearForGameTest(ServerLevel level) {
        if (level == null) return;
        List<FivePeaksSealEntity> seals = new ArrayList<>();
        // Collected first, and then finished, so no seal is discarded during the iteration.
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
        for (Set<FivePeaksSealEntity> peaks : ACTIVE_PEAKS_BY_OWNER.values()) {
            // Drops peaks of this level from every owner set, then removes sets that end up empty.
            peaks.removeIf(peak -> peak == null || peak.m_213877_()
                    || peak.m_9236_() == level);
        }
        ACTIVE_PEAKS_BY_OWNER.values().removeIf(Set::isEmpty);
    }

    public static void clearOwnerForGameTest(ServerLevel level, UUID ownerId) {
        if (level == null || ownerId == null) return;
        // trackedSeals returns a copied list, so finishing seals during the loop does not change
        // what is being iterated.
        for (FivePeaksSealEntity seal : trackedSeals(level)) {
            if (ownerId.equals(seal.ownerUuid())) {
                finish(seal, FivePeaksSealEntity.ReleaseReason.TEST_CLEANUP);
            }
        }
    }

    /** GameTest check whether the seal still holds a forced chunk ticket. */
    public static boolean hasForcedChunksForGameTest(FivePeaksSealEntity seal) {
        return seal != null && FORCED_CHUNKS.containsKey(seal.m_20148_());
    }

    public static FivePeaksSealEntity createControllerForGameTest(ServerLevel level,
            LivingEntity owner, Vec3 center, int seed, float contactDamage, float fusionDamage) {
        return createControllerForGameTest(level, owner, center, seed, contactDamage,
                fusionDamage, 0);
    }

    public static FivePeaksSealEntity createControllerForGameTest(ServerLevel level,
            LivingEntity owner, Vec3 center, int seed, float contactDamage, float fusionDamage,
            int peakIndex) {
        // Builds and configures a peak for a test without adding it to the level or registering
        // it; the caller does that.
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
        // Starts fusion with the peak's current owner in this level, which may be null.
        beginFusionAt(level, seal, seal.owner(level), landingBaseY);
    }

    private static void notifyFailure(@Nullable ServerPlayer player, FailureReason reason) {
        if (player == null || reason == null || reason == FailureReason.SUCCESS) return;
        // UNAVAILABLE and SPAWN_REJECTED share one message; SUCCESS has no key.
        String key = switch (reason) {
            case CASTER_LOCKED -> "message.teldavo_cultivation.five_peaks_seal.locked";
            case ENEMY_DOME -> "message.teldavo_cultivation.five_peaks_seal.enemy_dome";
            case ACTIVE_SEAL -> "message.teldavo_cultivation.five_peaks_seal.active";
            case UNAVAILABLE, SPAWN_REJECTED ->
                    "message.teldavo_cultivation.five_peaks_seal.unavailable";
            case SUCCESS -> null;
        };
        if (key != null) {
            player.m_5661_(Component.m_237115_(key), true);
        }
    }

    private static void notifyCompleted(ServerLevel level, @Nullable UUID ownerId) {
        if (ownerId == null) return;
        // Only a player online under that UUID is told; NPC owners get nothing.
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
        // 96 gold dust particles 29 blocks above the base, spread 16 wide, 1.5 tall and 16 deep.
        level.m_8767_(GOLD_DUST, center.f_82479_, seal.baseY() + 24.0D + 5.0D,
                center.f_82481_, 96, 16.0D, 1.5D, 16.0D, 0.018D);
    }

    private static void spawnPeakReleaseFeedback(ServerLevel level, FivePeaksSealEntity seal) {
        Vec3 center = seal.anchor();
        double sourceY = seal.baseY();
        // Pitch is 0.9 + slot / 4 * 0.1, so slot 0 plays at 0.9 and slot 4 at 1.0.
        float step = (float) FivePeaksSealShape.dropSlot(seal.peakIndex())
                / Math.max(1, 4);
        level.m_6263_(null, center.f_82479_, sourceY, center.f_82481_,
                PEAK_RELEASE_SOUND, SoundSource.PLAYERS, 4.0F, 0.9F + step * 0.1F);
    }

    private static boolean isPeakReleaseCueTick(int activeAge, int fallStartTick) {
        // True on exactly one tick; a negative fall start is treated as 0.
        return activeAge >= 0 && activeAge == Math.max(0, fallStartTick);
    }

    /** Block-break particles at a crushed block. */
    private static void spawnAbsorptionFeedback(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D,
                8, 0.32D, 0.32D, 0.32D, 0.05D);
    }

    private static void eruptCrushedBlock(ServerLevel level, FivePeaksSealEntity seal,
                                          BlockPos pos, BlockState state) {
        // Returns early unless m_76178_ holds on the block's fluid state, and for states whose
        // f_61362_ property is true; those blocks are cleared without ejecta or particles.
        if (!state.m_60819_().m_76178_()) return;
        if (state.m_61138_(BlockStateProperties.f_61362_)
                && state.m_61143_(BlockStateProperties.f_61362_)) return;
        Vec3 center = seal.anchor();
        double dx = pos.m_123341_() + 0.5D - center.f_82479_;
        double dz = pos.m_123343_() + 0.5D - center.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Blocks at the exact centre have no outward direction; use a stable, seed-driven angle.
        double angle = horizontal > 0.35D
                ? Math.atan2(dz, dx)
                : Math.floorMod(seal.visualSeed() * 31 + pos.hashCode(), 3600)
                        / 3600.0D * Math.PI * 2.0D;
        // Spread from the position hash, 0 to 0.999, trades reach for lift. A spread of 0.5 gives
        // a horizontal speed of 0.48 and a vertical speed of 0.54.
        double spread = Math.floorMod(pos.hashCode(), 1000) / 1000.0D;
        double horizontalSpeed = 0.34D + spread * 0.28D;
        double verticalSpeed = 0.42D + (1.0D - spread) * 0.24D;
        FallingBlockEntity ejecta = FallingBlockEntity.m_201971_(level, pos, state);
        // The ejecta is built with m_201971_, which receives the level, position and state. Its
        // f_31943_ field is set to false before its velocity.
        ejecta.f_31943_ = false;
        ejecta.m_20334_(Math.cos(angle) * horizontalSpeed, verticalSpeed,
                Math.sin(angle) * horizontalSpeed);
        ejecta.f_19864_ = true;
        GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(seal, ejecta);
        spawnAbsorptionFeedback(level, pos, state);
    }

    private static void spawnFusionFeedback(ServerLevel level, FivePeaksSealEntity seal) {
        // The landing effects sit at the anchor X/Z and at the landing row's height.
        Vec3 center = new Vec3(seal.anchor().f_82479_, seal.landingBaseY(),
                seal.anchor().f_82481_);
        spawnLandingBlast(level, seal, center);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                PEAK_SEAT_SOUND, SoundSource.PLAYERS, 5.0F, 0.95F);
        // Only peak 0 adds the extra impact sound on top of the seat sound.
        if (playsCentralPeakImpact(seal.peakIndex())) {
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                    CENTRAL_PEAK_IMPACT_SOUND, SoundSource.PLAYERS, 8.0F, 1.0F);
        }
        level.m_8767_(GOLD_DUST, center.f_82479_, center.f_82480_ + 1.0D,
                center.f_82481_, 180, 18.0D, 2.0D, 18.0D, 0.035D);
    }

    private static boolean playsCentralPeakImpact(int peakIndex) {
        // Peak index 0 is the one treated as central.
        return peakIndex == 0;
    }

    public static boolean isPeakReleaseCueTickForGameTest(int activeAge, int fallStartTick) {
        return isPeakReleaseCueTick(activeAge, fallStartTick);
    }

    public static boolean playsCentralPeakImpactForGameTest(int peakIndex) {
        return playsCentralPeakImpact(peakIndex);
    }

    /** The four sounds the seal uses, in the order they play. */
    public static List<SoundEvent> soundScoreForGameTest() {
        return List.of(DEPLOYMENT_SOUND, PEAK_RELEASE_SOUND, PEAK_SEAT_SOUND,
                CENTRAL_PEAK_IMPACT_SOUND);
    }

    private static void spawnLandingBlast(ServerLevel level, FivePeaksSealEntity seal,
                                          Vec3 center) {
        // Three particle bursts spread by multiples of the blast radius: 3 particles at 1.44, 90
        // at 3.2 and 120 at 4.16.
        level.m_8767_(ParticleTypes.f_123812_, center.f_82479_,
                center.f_82480_ + 1.0D, center.f_82481_, 3,
                LANDING_BLAST_RADIUS * 0.45D, 0.6D,
                LANDING_BLAST_RADIUS * 0.45D, 0.0D);
        level.m_8767_(ParticleTypes.f_123755_, center.f_82479_,
                center.f_82480_ + 0.8D, center.f_82481_, 90,
                LANDING_BLAST_RADIUS, 0.9D,
                LANDING_BLAST_RADIUS, 0.02D);
        level.m_8767_(ParticleTypes.f_123796_, center.f_82479_,
                center.f_82480_ + 0.4D, center.f_82481_, 120,
                LANDING_BLAST_RADIUS * 1.3D, 0.35D,
                LANDING_BLAST_RADIUS * 1.3D, 0.08D);
        // Landing ring: no damage, fire or terrain breaking.
        ShockwaveEntity wave = new ShockwaveEntity(level, center.m_82520_(0.0D, 0.35D, 0.0D),
                seal.ownerUuid());
        wave.setMaxRadius(LANDING_SHOCKWAVE_RADIUS);
        wave.setDamageMultiplier(0.0D);
        wave.setIgnitesTargets(false);
        wave.setBreaksTerrain(false);
        wave.setControlPush(true);
        GameTestEntityIsolationHooks.inheritGameTestFixtureOwnership(seal, wave);
        level.m_7967_(wave);
    }

    private static boolean finite(@Nullable Vec3 value) {
        // Null counts as not finite, so one call covers both missing and NaN or infinite
        // coordinates.
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    /**
     * SUCCESS also serves as the reason of a successful PlacementResult, so placement reasons can
     * be returned directly from preflightPlayer.
     */
    public enum FailureReason {
        SUCCESS,
        ACTIVE_SEAL,
        UNAVAILABLE,
        ENEMY_DOME,
        CASTER_LOCKED,
        SPAWN_REJECTED
    }

    public record PlacementResult(FailureReason reason, Vec3 center, AABB volume) {
        public boolean success() {
            // A result can only succeed with a finite center and a volume. A failure carries a
            // zero vector and a null volume.
            return reason == FailureReason.SUCCESS && finite(center) && volume != null;
        }

        private static PlacementResult failure(FailureReason reason) {
            return new PlacementResult(reason, Vec3.f_82478_, null);
        }
    }

    public record CastResult(boolean success, FailureReason reason, @Nullable FivePeaksSealEntity seal,
                             List<FivePeaksSealEntity> peaks) {
        /**
         * Failures carry no seal and an empty peak list.
         */
        private static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null, List.of());
        }

        public CastResult {
            // A null list becomes empty and any other list is copied into an immutable one.
            peaks = peaks == null ? List.of() : List.copyOf(peaks);
        }
    }

    /**
     * Game time of the tick being counted and writes made in it; callers lock on the instance.
     */
    private static final class GlobalMutationBudget {
        private long gameTime = Long.MIN_VALUE;
        private int used;
    }

    /**
     * DEFERRED keeps a row for retry; WROTE counts against the write budgets; RESOLVED settles a
     * row without a write.
     */
    private enum FusionOutcome {
        RESOLVED,
        DEFERRED,
        WROTE
    }

    /**
     * Compared by level instance and chunk coordinates, as the equality check in ensureForcedChunk
     * needs.
     */
    private record ForcedChunk(ServerLevel level, int x, int z) {
    }

    /**
     * A crushable frontier cell and the state it had when it was surveyed.
     */
    private record FrontierContact(BlockPos pos, BlockState state) {
    }

    /**
     * Last loaded point of an aim ray.
     */
    private record LoadedRay(Vec3 end) {
    }
}
