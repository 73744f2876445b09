/*
 * Places and runs spirit altars on the server: it checks a caster and a spot, spawns the altar
 * entity, tracks which altars are active, keeps their chunks forced, applies pulses to nearby
 * entities and emits capped sound and particle feedback. The player, NPC and talisman entry points
 * each pass casterFailure and a placement search, which reaches buildPlacement when it finds
 * ground. They then hand the PlacementResult to deploy, which spawns, registers and retires the
 * owner's previous altar. Shared state lives in static concurrent maps: active altars per level,
 * the newest altar per owner, forced-chunk records per altar, altars mid-spawn and a per-level
 * particle budget. Forge events keep these maps in step as altars join or leave levels, and server
 * stop empties them.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.talisman.TalismanStatusEffectRuntime;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpiritAltarHandler {
    /**
     * Length in blocks of the ray cast from `eye` along the caster's look vector when a player
     * picks a spot.
     */
    public static final double PLAYER_RANGE = 10.0;
    public static final double PULSE_RADIUS = 8.0;
    public static final int OWNER_OR_SECT_QI = 20;
    public static final int OTHER_QI = 12;
    /**
     * At most this many pulse recipients get a particle ribbon, nearest first, even when more
     * entities benefit.
     */
    public static final int MAX_VISUAL_RIBBONS = 48;
    /**
     * Particles requested from the level budget for one pulse's ribbons; they are shared across
     * all drawn ribbons, not granted per ribbon.
     */
    public static final int MAX_RIBBON_PARTICLES = 24;
    /**
     * Tick interval for ambient dust once the 40-tick summoning phase is over; during summoning
     * the interval is 4.
     */
    public static final int AMBIENT_DUST_INTERVAL_TICKS = 20;
    public static final int AMBIENT_DUST_SAMPLES = 2;
    /**
     * Ceiling on particles this class spawns in one level during one game tick, enforced by
     * claimParticleBudget.
     */
    public static final int MAX_LEVEL_VISUAL_PARTICLES_PER_TICK = 512;
    /**
     * Added to squared radii so an entity exactly on the pulse boundary is still counted despite
     * floating-point rounding.
     */
    private static final double RANGE_EPSILON = 1.0e-7;
    /**
     * Replaces a zero random value from the caster so every configured altar gets a non-zero seed.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x5350414C;
    /**
     * Active altars grouped by dimension key; the values are concurrent key sets so they can be
     * pruned while other code iterates them.
     */
    private static final Map<ResourceKey<Level>, Set<SpiritAltarEntity>> ACTIVE_ALTARS = new ConcurrentHashMap<>();
    /**
     * The one altar treated as current for each owner UUID; entries are removed with remove(key,
     * value) so a newer mapping is never dropped by mistake.
     */
    private static final Map<UUID, SpiritAltarEntity> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();
    /**
     * Chunk each altar UUID has asked ForgeChunkManager to force, so the same ticket can be
     * released or moved later.
     */
    private static final Map<UUID, ForcedChunk> FORCED_CHUNKS = new ConcurrentHashMap<>();
    /**
     * UUIDs of altars that deploy is adding to the level right now; onEntityJoin skips these so
     * registration happens only once, in deploy.
     */
    private static final Set<UUID> PENDING_DEPLOYMENTS = ConcurrentHashMap.newKeySet();
    /**
     * One ParticleBudget per dimension, reset lazily when the game time changes.
     */
    private static final Map<ResourceKey<Level>, ParticleBudget> PARTICLE_BUDGETS = new ConcurrentHashMap<>();

    private SpiritAltarHandler() {
    }

    /**
     * Runs preflightPlayer, then searches for the placement again for the deploy call, so the spot
     * is checked twice. Any failure is reported to the player, and success sends either the
     * replaced or the activated message depending on CastResult.replaced.
     */
    public static CastResult castPlayer(@Nullable ServerPlayer caster) {
        FailureReason preflight = preflightPlayer(caster);
        if (preflight != FailureReason.SUCCESS) {
            notifyFailure(caster, preflight);
            return CastResult.failure(preflight);
        }
        PlacementResult placement = findPlayerPlacement(caster);
        // deploy rechecks placement.success(), so if the spot stopped being valid between the two
        // searches, its failure reason is returned and reported.
        CastResult result = deploy(caster.m_284548_(), caster, placement, 1, 0, 0);
        if (!result.success()) {
            notifyFailure(caster, result.reason());
        } else {
            caster.m_5661_(Component.m_237115_(result.replaced()
                    ? "message.teldavo_cultivation.spirit_altar.replaced"
                    : "message.teldavo_cultivation.spirit_altar.activated"), true);
        }
        return result;
    }

    /**
     * Returns CASTER_LOCKED for every rejection by canNpcCastAtTarget, including a dead threat or
     * no usable spot. Only the second placement search can return a more specific reason.
     */
    public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster, @Nullable LivingEntity threat) {
        if (!canNpcCastAtTarget(caster, threat)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        PlacementResult placement = findNpcPlacement(caster, threat);
        if (!placement.success()) {
            return CastResult.failure(placement.reason());
        }
        // The cast to ServerLevel holds because canNpcCastAtTarget already required casterFailure
        // to succeed, and that demands a ServerLevel.
        return deploy((ServerLevel)caster.m_9236_(), caster, placement, 1, 0, 0);
    }

    /**
     * Shorthand overloads fill the defaults of duration multiplier 1, no area applications and no
     * cleanse applications.
     */
    public static CastResult castTalisman(@Nullable LivingEntity caster, Vec3 desiredCenter) {
        return castTalisman(caster, desiredCenter, 1);
    }

    public static CastResult castTalisman(@Nullable LivingEntity caster, Vec3 desiredCenter, int durationMultiplier) {
        return castTalisman(caster, desiredCenter, durationMultiplier, 0);
    }

    public static CastResult castTalisman(@Nullable LivingEntity caster, Vec3 desiredCenter,
            int durationMultiplier, int areaApplications) {
        return castTalisman(caster, desiredCenter, durationMultiplier, areaApplications, 0);
    }

    /**
     * Talisman casts start from an arbitrary point instead of a ray and search downward for ground
     * at that column.
     */
    public static CastResult castTalisman(@Nullable LivingEntity caster, Vec3 desiredCenter,
            int durationMultiplier, int areaApplications, int cleanseApplications) {
        FailureReason locked = casterFailure(caster);
        // A missing or non-finite centre, or a caster outside a ServerLevel, is reported as
        // INVALID_GROUND unless the caster was already locked, in which case CASTER_LOCKED wins.
        if (locked != FailureReason.SUCCESS || caster == null || desiredCenter == null
                || !Double.isFinite(desiredCenter.f_82479_) || !Double.isFinite(desiredCenter.f_82480_)
                || !Double.isFinite(desiredCenter.f_82481_) || !(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.failure(locked == FailureReason.SUCCESS
                    ? FailureReason.INVALID_GROUND : locked);
        }
        PlacementResult placement = findGroundedPlacement(level, caster, desiredCenter);
        return placement.success()
                ? deploy(level, caster, placement, durationMultiplier, areaApplications, cleanseApplications)
                : CastResult.failure(placement.reason());
    }

    /**
     * Gives the outcome a player cast would get without spawning anything: the lock reason first,
     * else the placement search's reason, which is SUCCESS when a spot exists.
     */
    public static FailureReason preflightPlayer(@Nullable ServerPlayer caster) {
        FailureReason locked = casterFailure(caster);
        if (locked != FailureReason.SUCCESS) {
            return locked;
        }
        return findPlayerPlacement(caster).reason();
    }

    /**
     * All checks must pass: both present, threat passing its liveness checks, same level, caster
     * unlocked, and a grounded spot found away from the threat.
     */
    public static boolean canNpcCastAtTarget(@Nullable WanderingCultivatorEntity caster,
            @Nullable LivingEntity threat) {
        return caster != null && threat != null && threat.m_6084_() && !threat.m_213877_()
                && threat.m_9236_() == caster.m_9236_()
                && casterFailure(caster) == FailureReason.SUCCESS
                && findNpcPlacement(caster, threat).success();
    }

    /**
     * A null caster, one failing the liveness checks or one outside a ServerLevel counts as
     * locked. Otherwise any of the four handler locks (spirit lock, time stasis, water prison,
     * soul hook) blocks casting.
     */
    private static FailureReason casterFailure(@Nullable LivingEntity caster) {
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel)) {
            return FailureReason.CASTER_LOCKED;
        }
        boolean locked = SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || WaterPrisonHandler.isImprisoned(caster)
                || SoulHookHandler.isActionLocked(caster);
        return locked ? FailureReason.CASTER_LOCKED : FailureReason.SUCCESS;
    }

    /**
     * Casts a collider-only ray that ignores fluids. The hit must be a BLOCK face reported as
     * Direction.UP, so looking at a wall or at nothing within range gives INVALID_GROUND.
     */
    public static PlacementResult findPlayerPlacement(@Nullable ServerPlayer caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        Vec3 eye = caster.m_146892_();
        Vec3 end = eye.m_82549_(caster.m_20154_().m_82490_(PLAYER_RANGE));
        BlockHitResult hit = level.m_45547_(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        return buildPlacement(level, caster, hit.m_82425_());
    }

    /**
     * Places the altar on the horizontal line pointing from the threat through the caster. For
     * example, caster at (10, 64, 10) and threat at (10, 64, 13) give away = (0, 0, -1), and the
     * tries land at z = 7, 6 and 8 for distances 3, 4 and 2.
     */
    public static PlacementResult findNpcPlacement(@Nullable LivingEntity caster,
            @Nullable LivingEntity threat) {
        if (caster == null || threat == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        Vec3 away = caster.m_20182_().m_82546_(threat.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // 0.0625 is a squared length, so this triggers when the horizontal offset is under 0.25
        // blocks, such as when caster and threat stand on the same spot.
        if (away.m_82556_() < 0.0625) {
            // Fallback direction: the horizontal part of the caster's m_20154_ vector with its
            // sign flipped; if that is also too short, +Z is used.
            away = caster.m_20154_().m_82542_(-1.0, 0.0, -1.0);
        }
        if (away.m_82556_() < 0.0625) {
            away = new Vec3(0.0, 0.0, 1.0);
        }
        away = away.m_82541_();
        // The reported failure keeps the most specific reason seen over the three distances:
        // ENEMY_DOME over INSUFFICIENT_SPACE over INVALID_GROUND.
        FailureReason worstGeometryFailure = FailureReason.INVALID_GROUND;
        for (double distance : new double[] {3.0, 4.0, 2.0}) {
            Vec3 desired = caster.m_20182_().m_82549_(away.m_82490_(distance));
            PlacementResult placement = findGroundedPlacement(level, caster, desired);
            if (placement.success()) {
                return placement;
            }
            if (placement.reason() == FailureReason.ENEMY_DOME) {
                worstGeometryFailure = FailureReason.ENEMY_DOME;
            } else if (placement.reason() == FailureReason.INSUFFICIENT_SPACE
                    && worstGeometryFailure != FailureReason.ENEMY_DOME) {
                worstGeometryFailure = FailureReason.INSUFFICIENT_SPACE;
            }
        }
        return PlacementResult.failure(worstGeometryFailure);
    }

    private static PlacementResult findGroundedPlacement(ServerLevel level, LivingEntity caster,
            Vec3 desired) {
        // Scans a column from one block above the desired height down nine rows, clamped to the
        // level's vertical limits. For example, desired y = 64.3 scans y = 65 down to 57.
        int highest = Math.min(level.m_151558_() - 3, Mth.m_14107_(desired.f_82480_ + 1.0));
        int lowest = Math.max(level.m_141937_(), highest - 8);
        FailureReason worstGeometryFailure = FailureReason.INVALID_GROUND;
        // The first supporting block found from the top decides the result: on success it is used,
        // and on failure the loop breaks, so lower ground in the same column is never tried.
        for (int y = highest; y >= lowest; y--) {
            BlockPos candidate = BlockPos.m_274561_(desired.f_82479_, y, desired.f_82481_);
            if (!isSupportingGround(level, candidate)) {
                continue;
            }
            PlacementResult result = buildPlacement(level, caster, candidate);
            if (result.success()) {
                return result;
            }
            worstGeometryFailure = result.reason();
            break;
        }
        return PlacementResult.failure(worstGeometryFailure);
    }

    /**
     * Public entry that checks one ground block: ground inside the world border and supporting,
     * two clear blocks above it, no other owner's active altar overlapping, and no enemy dome over
     * the visual volume.
     */
    public static PlacementResult buildPlacement(ServerLevel level, LivingEntity caster, BlockPos ground) {
        if (level == null || caster == null || ground == null
                || !level.m_6857_().m_61937_(ground)
                || !isSupportingGround(level, ground)) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        // The altar stands on the block above the ground; both that block and the one above it
        // must be inside the border and not blocked.
        BlockPos anchor = ground.m_7494_();
        for (int offset = 0; offset < 2; offset++) {
            BlockPos occupied = anchor.m_6630_(offset);
            if (!level.m_6857_().m_61937_(occupied)
                    || blocksConstruct(level, caster, occupied)) {
                return PlacementResult.failure(FailureReason.INSUFFICIENT_SPACE);
            }
        }
        // The 1.0e-4 inflation makes an altar whose box only touches this hitbox count as
        // overlapping.
        AABB hitbox = hitboxAt(anchor).m_82406_(1.0e-4);
        UUID ownerUuid = caster.m_20148_();
        // Only active altars of other owners block the spot.
        if (!level.m_6443_(SpiritAltarEntity.class, hitbox,
                altar -> altar.isActivePhase() && !ownerUuid.equals(altar.ownerUuid())).isEmpty()) {
            return PlacementResult.failure(FailureReason.INSUFFICIENT_SPACE);
        }
        AABB volume = visualVolumeAt(anchor);
        // The wider visual volume, not the hitbox, is what the dome handler judges, so an enemy
        // dome reaching within about two blocks can reject the spot.
        if (!SectProtectionDomeHandler.canDeployAnchoredConstruct(level, caster, List.of(volume))) {
            return PlacementResult.failure(FailureReason.ENEMY_DOME);
        }
        return new PlacementResult(FailureReason.SUCCESS, anchor.m_7949_(), volume);
    }

    private static boolean isSupportingGround(ServerLevel level, BlockPos pos) {
        // `>> 4` turns block coordinates into chunk coordinates, including negatives: x = -1 gives
        // chunk -1. A null chunk from the chunk source means the column is treated as no ground.
        if (level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) {
            // Candidates in unloaded chunks are rejected without loading them.
            return false;
        }
        BlockState ground = level.m_8055_(pos);
        // Ground must pass three checks on its block state: the state check, an empty-fluid check,
        // and a check of its UP face at this position.
        return !ground.m_60795_() && ground.m_60819_().m_76178_()
                && ground.m_60783_(level, pos, Direction.UP);
    }

    /**
     * Spirit shield and sect barrier blocks never block placement, so an altar can be raised
     * inside those barriers. Every other block is judged by its collision shape for the caster's
     * CollisionContext.
     */
    private static boolean blocksConstruct(ServerLevel level, LivingEntity caster, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof SectProtectionBarrierBlock
                || state.m_60734_() instanceof PersonalSpiritShieldBarrierBlock) {
            return false;
        }
        return !state.m_60742_(level, pos, CollisionContext.m_82750_(caster)).m_83281_();
    }

    /**
     * A 1.75-wide square centred on the block and 2.8 tall. For anchor (4, 70, -2) it spans x
     * 3.625 to 5.375, y 70 to 72.8 and z -2.375 to -0.625.
     */
    public static AABB hitboxAt(BlockPos anchor) {
        double halfX = 0.875;
        double centerX = anchor.m_123341_() + 0.5;
        double centerZ = anchor.m_123343_() + 0.5;
        return new AABB(centerX - halfX, anchor.m_123342_(), centerZ - halfX,
                centerX + halfX, anchor.m_123342_() + 2.8, centerZ + halfX);
    }

    /**
     * Same centre and height as hitboxAt but 4.25 wide. For anchor (4, 70, -2) it spans x 2.375 to
     * 6.625.
     */
    public static AABB visualVolumeAt(BlockPos anchor) {
        double halfWidth = 2.125;
        double centerX = anchor.m_123341_() + 0.5;
        double centerZ = anchor.m_123343_() + 0.5;
        return new AABB(centerX - halfWidth, anchor.m_123342_(), centerZ - halfWidth,
                centerX + halfWidth, anchor.m_123342_() + 2.8, centerZ + halfWidth);
    }

    private static CastResult deploy(ServerLevel level, LivingEntity caster,
            PlacementResult placement, int durationMultiplier, int areaApplications,
            int cleanseApplications) {
        // The inner-world rule is consulted before anything else and is reported as
        // SPAWN_REJECTED.
        if (!InnerWorldDeploymentRules.canDeploy(level, Spell.SPIRIT_ALTAR)) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        if (level == null || caster == null || placement == null || !placement.success()) {
            return CastResult.failure(placement == null
                    ? FailureReason.INVALID_GROUND : placement.reason());
        }
        SpiritAltarEntity previous = activeAltar(caster.m_20148_());
        // A replacement ranks after both the current game time and the previous generation.
        long generation = Math.max(level.m_46467_(),
                previous == null ? 0L : previous.generation() + 1L);
        SpiritAltarEntity altar = ModEntities.SPIRIT_ALTAR.get().m_20615_(level);
        if (altar == null) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // The caster's sect id is stored on the altar at creation, so receivesOwnerBonus later
        // compares against that stored value.
        String ownerSectId = SectSavedData.get(level).sectIdOf(caster);
        int entropy = caster.m_217043_().m_188502_();
        altar.configure(caster, placement.anchor(), generation,
                entropy != 0 ? entropy : NON_ZERO_SEED_FALLBACK, ownerSectId);
        altar.setDurationMultiplier(durationMultiplier);
        altar.setAreaApplications(areaApplications);
        altar.setCleanseApplications(cleanseApplications);
        // While pending, onEntityJoin leaves registration of this altar to the code below.
        PENDING_DEPLOYMENTS.add(altar.m_20148_());
        boolean admitted;
        try {
            admitted = level.m_7967_(altar);
        } finally {
            PENDING_DEPLOYMENTS.remove(altar.m_20148_());
        }
        // The altar must be accepted by the level and still present afterward; otherwise it is
        // discarded and never registered.
        if (!admitted || altar.m_213877_()) {
            altar.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // registerNew fails when the chunk ticket cannot be added; the previous altar is left
        // untouched in that case, so the owner keeps the one they had.
        if (!registerNew(level, altar)) {
            altar.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // The old altar is retired only after the new one is registered and owns the
        // ACTIVE_BY_OWNER entry.
        if (previous != null && previous != altar && previous.isActivePhase()) {
            finish(previous, SpiritAltarEntity.ReleaseReason.REPLACED);
        }
        spawnDeploymentFeedback(level, caster, altar);
        // replaced is true whenever an active previous altar existed at the start, even though
        // finish might have found it already settled.
        return new CastResult(true, FailureReason.SUCCESS, altar, previous != null);
    }

    @Nullable
    public static SpiritAltarEntity activeAltar(@Nullable Entity owner) {
        return owner == null ? null : activeAltar(owner.m_20148_());
    }

    /**
     * Returns the owner's mapped altar only while it is present and in its active phase. A stale
     * entry is pruned on read with remove(key, value), which leaves a newer mapping in place.
     */
    @Nullable
    public static SpiritAltarEntity activeAltar(@Nullable UUID ownerUuid) {
        if (ownerUuid == null) {
            return null;
        }
        SpiritAltarEntity altar = ACTIVE_BY_OWNER.get(ownerUuid);
        if (altar != null && !altar.m_213877_() && altar.isActivePhase()) {
            return altar;
        }
        if (altar != null) {
            ACTIVE_BY_OWNER.remove(ownerUuid, altar);
        }
        return null;
    }

    /**
     * Walks every dimension's set rather than ACTIVE_BY_OWNER, so duplicates that have not yet
     * been resolved show up. The list is ordered oldest generation first, ties by UUID, and
     * returned unmodifiable.
     */
    public static List<SpiritAltarEntity> activeAltarsForOwner(UUID ownerUuid) {
        if (ownerUuid == null) {
            return List.of();
        }
        List<SpiritAltarEntity> result = new java.util.ArrayList<>();
        for (Set<SpiritAltarEntity> set : ACTIVE_ALTARS.values()) {
            for (SpiritAltarEntity altar : set) {
                if (!altar.m_213877_() && altar.isActivePhase()
                        && ownerUuid.equals(altar.ownerUuid())) {
                    result.add(altar);
                }
            }
        }
        result.sort(java.util.Comparator.comparingLong(SpiritAltarEntity::generation)
                .thenComparing(Entity::m_20148_));
        return List.copyOf(result);
    }

    /**
     * Re-registers an active altar on each call, which restores map entries and the chunk ticket
     * if they were pruned or lost.
     */
    public static void onControllerTick(ServerLevel level, SpiritAltarEntity altar) {
        if (level == null || altar == null || !altar.isActivePhase()) {
            return;
        }
        registerLoaded(level, altar);
    }

    /**
     * Adds a freshly spawned altar without comparing it to the owner's current altar; deploy
     * retires the old one itself. It overwrites the owner entry directly.
     */
    private static boolean registerNew(ServerLevel level, SpiritAltarEntity altar) {
        if (!ensureForcedChunk(level, altar, true)) {
            return false;
        }
        ACTIVE_ALTARS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(altar);
        UUID owner = altar.ownerUuid();
        if (owner != null) {
            ACTIVE_BY_OWNER.put(owner, altar);
        }
        return true;
    }

    /**
     * Registration for an altar found already in the world. When the chunk cannot be forced, it is
     * finished with TEST_CLEANUP, which also discards it.
     */
    private static void registerLoaded(ServerLevel level, SpiritAltarEntity altar) {
        if (!ensureForcedChunk(level, altar, false)) {
            finish(altar, SpiritAltarEntity.ReleaseReason.TEST_CLEANUP);
            return;
        }
        ACTIVE_ALTARS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(altar);
        UUID owner = altar.ownerUuid();
        if (owner == null) {
            return;
        }
        SpiritAltarEntity current = ACTIVE_BY_OWNER.get(owner);
        // An empty, removed or inactive current entry is simply replaced with no conflict.
        if (current == null || current.m_213877_() || !current.isActivePhase()) {
            ACTIVE_BY_OWNER.put(owner, altar);
            return;
        }
        if (current == altar) {
            return;
        }
        // Higher generation wins, then larger UUID on a tie. For example, an altar of generation
        // 1500 joining while generation 1400 is current takes the owner entry and the 1400 one is
        // finished as REPLACED; the reverse finishes the joining altar.
        int newer = Comparator.comparingLong(SpiritAltarEntity::generation)
                .thenComparing(Entity::m_20148_).compare(altar, current);
        if (newer > 0) {
            ACTIVE_BY_OWNER.put(owner, altar);
            finish(current, SpiritAltarEntity.ReleaseReason.REPLACED);
        } else {
            finish(altar, SpiritAltarEntity.ReleaseReason.REPLACED);
        }
    }

    /**
     * Both removals are conditional on this exact altar, so unregistering an older altar never
     * evicts the owner's newer one.
     */
    private static void unregister(ServerLevel level, SpiritAltarEntity altar) {
        Set<SpiritAltarEntity> set = ACTIVE_ALTARS.get(level.m_46472_());
        if (set != null) {
            set.remove(altar);
        }
        UUID owner = altar.ownerUuid();
        if (owner != null) {
            ACTIVE_BY_OWNER.remove(owner, altar);
        }
    }

    /**
     * Keeps one forced-chunk ticket per altar UUID matching the chunk of the altar's anchor. When
     * the recorded chunk already matches, nothing is sent. With throwOnFailure true, a refused
     * force drops the record and returns false, without throwing. With false, the record is stored
     * whatever forceChunk reported.
     */
    private static boolean ensureForcedChunk(ServerLevel level, SpiritAltarEntity altar,
            boolean throwOnFailure) {
        if (level == null || altar == null || altar.m_213877_()) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(altar.anchor());
        // ForcedChunk is a record, so equals compares level, x and z; a move to another level or
        // chunk counts as a change.
        ForcedChunk desired = new ForcedChunk(level, chunk.f_45578_, chunk.f_45579_);
        ForcedChunk old = FORCED_CHUNKS.get(altar.m_20148_());
        if (desired.equals(old)) {
            return true;
        }
        if (old != null) {
            // The old ticket is released before the new one is requested, so an altar never holds
            // two tickets under its UUID.
            ForgeChunkManager.forceChunk(old.level(), "teldavo_cultivation",
                    altar.m_20148_(), old.x(), old.z(), false, true);
        }
        boolean added = ForgeChunkManager.forceChunk(level, "teldavo_cultivation",
                altar.m_20148_(), chunk.f_45578_, chunk.f_45579_, true, true);
        if (throwOnFailure && !added) {
            FORCED_CHUNKS.remove(altar.m_20148_());
            return false;
        }
        FORCED_CHUNKS.put(altar.m_20148_(), desired);
        return true;
    }

    private static void releaseForcedChunk(@Nullable SpiritAltarEntity altar) {
        if (altar == null) {
            return;
        }
        // Removing from the map first makes a second call for the same altar find nothing and send
        // no release.
        ForcedChunk forced = FORCED_CHUNKS.remove(altar.m_20148_());
        if (forced != null) {
            ForgeChunkManager.forceChunk(forced.level(), "teldavo_cultivation",
                    altar.m_20148_(), forced.x(), forced.z(), false, true);
        }
    }

    /**
     * True when the actor stands within pulseRadius of any usable active altar in its own level.
     * Altars in time stasis or failing the level position check are skipped. For radius 8 the test
     * is squared distance ≤ 64 plus epsilon.
     */
    public static boolean covers(LivingEntity actor) {
        if (!(actor.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        Set<SpiritAltarEntity> altars = ACTIVE_ALTARS.get(level.m_46472_());
        if (altars == null) {
            return false;
        }
        for (SpiritAltarEntity altar : altars) {
            if (altar.m_9236_() != level || altar.m_213877_() || !altar.isActivePhase()
                    || !level.m_46805_(altar.m_20183_())
                    || TimeStasisHandler.isEntityStopped(altar)) {
                continue;
            }
            double radius = altar.pulseRadius();
            if (actor.m_20182_().m_82557_(altar.m_20182_())
                    <= radius * radius + RANGE_EPSILON) {
                return true;
            }
        }
        return false;
    }

    public static PulseResult pulse(ServerLevel level, SpiritAltarEntity altar) {
        if (level == null || altar == null || !altar.isActivePhase()) {
            return PulseResult.EMPTY;
        }
        Vec3 center = altar.m_20182_();
        double radius = altar.pulseRadius();
        // A cube of side 2 × radius around the centre gathers candidates cheaply; the exact
        // spherical check happens in the loop below.
        AABB scan = new AABB(center, center).m_82400_(radius + RANGE_EPSILON);
        List<LivingEntity> candidates = new java.util.ArrayList<>();
        // Players come from the level's player list and must pass the two player checks and lie
        // inside the cube. Wandering cultivators and maids are queried as entities.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_6084_() && !player.m_5833_() && scan.m_82390_(player.m_20182_())) {
                candidates.add(player);
            }
        }
        candidates.addAll(level.m_6443_(WanderingCultivatorEntity.class, scan,
                entity -> entity.m_6084_() && !entity.m_213877_()));
        // Maids are found through the cultivation compat layer.
        candidates.addAll(level.m_6443_(LivingEntity.class, scan,
                entity -> entity.m_6084_() && !entity.m_213877_()
                        && MaidCultivationAccess.find(entity) != null));
        int beneficiaries = 0;
        int owner = 0;
        int other = 0;
        long actual = 0L;
        List<LivingEntity> visualRecipients = new java.util.ArrayList<>();
        // Each candidate must be within the sphere and not spirit-locked. The bonus is decided
        // before restore is called, and a negative gain excludes the candidate entirely.
        for (LivingEntity candidate : candidates) {
            if (candidate.m_20182_().m_82557_(center) > radius * radius + RANGE_EPSILON
                    || SpiritLockHandler.isEntityLocked(candidate)) {
                continue;
            }
            boolean receivesBonus = receivesOwnerBonus(level, altar, candidate);
            // Only a negative return excludes the candidate; zero still counts as a beneficiary
            // and receives the cleanse.
            long gained = TaijiAltarBenefits.restore(candidate);
            if (gained < 0L) {
                continue;
            }
            beneficiaries++;
            // Cleansing uses the altar's stored application count, which deploy set from the
            // cast's cleanseApplications (0 for player and NPC casts).
            TalismanStatusEffectRuntime.cleanse(candidate, altar.cleanseApplications());
            if (receivesBonus) {
                owner++;
            } else {
                other++;
            }
            actual += gained;
            visualRecipients.add(candidate);
        }
        // Counts are stored on the altar before feedback, and only benefiting entities get a
        // ribbon.
        altar.recordPulse(beneficiaries, owner, other);
        spawnPulseFeedback(level, altar, visualRecipients);
        return new PulseResult(beneficiaries, owner, other, actual);
    }

    /**
     * The bonus goes to the owner, to a maid friendly with the owner in either direction, or to
     * anyone sharing the altar's stored non-blank sect id. A blank stored sect gives no sect
     * bonus.
     */
    private static boolean receivesOwnerBonus(ServerLevel level, SpiritAltarEntity altar,
            LivingEntity candidate) {
        UUID ownerUuid = altar.ownerUuid();
        if (ownerUuid != null && ownerUuid.equals(candidate.m_20148_())) {
            return true;
        }
        // The owner entity is looked up only in the altar's level, so the maid relation is not
        // checked while the owner is in another dimension.
        Entity ownerEntity = ownerUuid == null ? null : level.m_8791_(ownerUuid);
        if (ownerEntity instanceof LivingEntity owner
                && ((MaidCultivationAccess.find(owner) != null
                && MaidCultivationAccess.friendly(owner, candidate))
                || (MaidCultivationAccess.find(candidate) != null
                && MaidCultivationAccess.friendly(candidate, owner)))) {
            return true;
        }
        String ownerSect = altar.ownerSectId();
        if (ownerSect.isBlank()) {
            return false;
        }
        String candidateSect = SectSavedData.get(level).sectIdOf(candidate);
        return candidateSect != null && !candidateSect.isBlank() && ownerSect.equals(candidateSect);
    }

    /**
     * Ends an active altar once: both the phase check and beginRelease returning false give
     * Settlement.EMPTY for repeat calls. A null or ACTIVE reason is turned into TEST_CLEANUP,
     * which also discards the altar immediately.
     */
    public static Settlement finish(@Nullable SpiritAltarEntity altar,
            @Nullable SpiritAltarEntity.ReleaseReason requested) {
        if (altar == null || !altar.isActivePhase()) {
            return Settlement.EMPTY;
        }
        SpiritAltarEntity.ReleaseReason reason = requested == null
                || requested == SpiritAltarEntity.ReleaseReason.ACTIVE
                ? SpiritAltarEntity.ReleaseReason.TEST_CLEANUP : requested;
        if (!altar.beginRelease(reason)) {
            return Settlement.EMPTY;
        }
        // Unregistering, terminal effects and owner messages need a server level; the state change
        // in beginRelease happens regardless.
        if (altar.m_9236_() instanceof ServerLevel level) {
            unregister(level, altar);
            spawnTerminalFeedback(level, altar, reason);
            notifyTerminal(level.m_7654_(), altar.ownerUuid(), reason);
        }
        if (reason == SpiritAltarEntity.ReleaseReason.TEST_CLEANUP) {
            altar.discardImmediately();
        }
        return new Settlement(true, reason);
    }

    /**
     * Draws a flat ring of radius 2 just above the altar base. With 32 particles granted the angle
     * step is 2π/32. If the budget grants fewer, the ring spaces out the granted count evenly.
     */
    private static void spawnDeploymentFeedback(ServerLevel level, LivingEntity caster,
            SpiritAltarEntity altar) {
        SoundSource source = caster instanceof ServerPlayer
                ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, altar.m_20185_(), altar.m_20186_(), altar.m_20189_(),
                SoundEvents.f_11736_, source, 0.78f, 1.38f);
        int particles = claimParticleBudget(level, 32);
        for (int i = 0; i < particles; i++) {
            double angle = 6.2831855F * i / Math.max(1.0, particles);
            double radius = 2.0;
            level.m_8767_(ModParticles.AMBIENT_QI.get(),
                    altar.m_20185_() + Mth.m_14089_((float) angle) * radius, altar.m_20186_() + 0.04,
                    altar.m_20189_() + Mth.m_14031_((float) angle) * radius, 1, 0.01, 0.01, 0.01, 0.0);
        }
    }

    /**
     * Nothing is spawned when level.m_45914_ at the altar position with range 40.0 is false, or
     * for age 0 or below.
     */
    public static void emitAmbientFeedback(ServerLevel level, SpiritAltarEntity altar, int age) {
        if (level == null || altar == null || age <= 0
                || !level.m_45914_(altar.m_20185_(), altar.m_20186_(),
                        altar.m_20189_(), 40.0)) {
            return;
        }
        // The first 40 ticks are the summoning phase: 6 particles every 4 ticks instead of 2 every
        // 20.
        boolean summoning = age <= 40;
        int interval = summoning ? 4 : AMBIENT_DUST_INTERVAL_TICKS;
        if (age % interval != 0) {
            return;
        }
        int particles = claimParticleBudget(level, summoning ? 6 : AMBIENT_DUST_SAMPLES);
        for (int i = 0; i < particles; i++) {
            double angle = 6.2831855F * i / particles + altar.visualSeed() * 0.0001 + age * 0.09;
            // While summoning, the ring shrinks linearly from 4.0 to 1.8; at age 20 it is 4.0 -
            // 0.5 × 2.2 = 2.9. Afterwards it oscillates between 3.0 and 3.9 with a phase taken
            // from the visual seed.
            double radius = summoning
                    ? 4.0 - (age / 40.0) * 2.2
                    : 3.45 + 0.45 * Math.sin(age * 0.071 + altar.visualSeed() * 0.0003);
            double px = altar.m_20185_() + Math.cos(angle) * radius;
            double pz = altar.m_20189_() + Math.sin(angle) * radius;
            // Each particle gets motion 0.12 long that points toward the altar's vertical axis and
            // slightly upward, so the dust drifts inward.
            Vec3 velocity = new Vec3(altar.m_20185_() - px, 0.12, altar.m_20189_() - pz)
                    .m_82541_().m_82490_(0.12);
            level.m_8767_(ModParticles.AMBIENT_QI.get(), px, altar.m_20186_() + 0.16,
                    pz, 0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0);
        }
    }

    private static void spawnPulseFeedback(ServerLevel level, SpiritAltarEntity altar,
            List<LivingEntity> recipients) {
        level.m_6263_(null, altar.m_20185_(), altar.m_20186_() + 1.0, altar.m_20189_(),
                SoundEvents.f_144243_, SoundSource.NEUTRAL,
                0.20f, 1.62f);
        // Nearest recipients come first, ties broken by UUID, so the same set gets ribbons when
        // more than 48 benefit.
        List<LivingEntity> targets = recipients.stream()
                .sorted(Comparator.comparingDouble((LivingEntity entity) -> entity.m_20280_(altar))
                        .thenComparing(Entity::m_20148_))
                .limit(MAX_VISUAL_RIBBONS)
                .toList();
        int remainingParticles = claimParticleBudget(level, MAX_RIBBON_PARTICLES);
        int remainingTargets = targets.size();
        Vec3 source = altar.m_20182_().m_82520_(0.0, 1.18, 0.0);
        for (LivingEntity target : targets) {
            if (remainingParticles <= 0) {
                break;
            }
            Vec3 targetPoint = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0);
            boolean ownerBonus = receivesOwnerBonus(level, altar, target);
            // The remaining budget is split over the remaining targets, capped at 8 per ribbon and
            // at least 1. With 24 particles and 5 targets the ribbons get 4, 5, 5, 5 and 5.
            int samples = Math.min(8, Math.max(1, remainingParticles / Math.max(1, remainingTargets)));
            for (int sample = 1; sample <= samples; sample++) {
                double t = sample / (double)samples;
                // Points run from just after the source to the target point at t = 1, lifted by
                // sin(πt) × 0.34, so the ribbon arcs 0.34 blocks above the straight line at its
                // middle.
                Vec3 point = source.m_165921_(targetPoint, t).m_82520_(0.0, Math.sin(Math.PI * t) * 0.34, 0.0);
                // Bonus recipients get the AMBIENT_QI particle and others AMBIENT_QI_WOOD.
                level.m_8767_(ownerBonus ? ModParticles.AMBIENT_QI.get()
                                : ModParticles.AMBIENT_QI_WOOD.get(),
                        point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.012, 0.012, 0.012, 0.0);
            }
            remainingParticles -= samples;
            remainingTargets--;
        }
    }

    /**
     * Fatal hits are skipped here. Volume grows with damage up to a cap: amount 12 gives 0.58 +
     * 0.2 = 0.78, and amounts of 16.8 or more reach 0.86.
     */
    public static void spawnHitFeedback(ServerLevel level, SpiritAltarEntity altar,
            float amount, boolean fatal) {
        if (fatal) {
            return;
        }
        boolean critical = altar.healthFraction() <= 0.5f;
        level.m_6263_(null, altar.m_20185_(), altar.m_20186_() + 0.75, altar.m_20189_(),
                SoundEvents.f_144245_, SoundSource.BLOCKS,
                0.58f + Math.min(0.28f, amount / 60.0f), critical ? 0.72f : 1.18f);
        // At half health or below, hits use a red palette and a lower pitch.
        DustParticleOptions particle = critical
                ? new DustParticleOptions(new Vector3f(0.95f, 0.12f, 0.08f), 1.15f)
                : new DustParticleOptions(new Vector3f(0.22f, 0.92f, 0.48f), 0.95f);
        // Larger hits request more particles, and the budget may grant fewer or none.
        int particles = claimParticleBudget(level, 8 + Mth.m_14167_(amount * 0.25f));
        if (particles > 0) {
            level.m_8767_(particle, altar.m_20185_(), altar.m_20186_() + 0.92, altar.m_20189_(),
                    particles, 0.58, 0.66, 0.58, 0.035);
        }
    }

    private static void spawnTerminalFeedback(ServerLevel level, SpiritAltarEntity altar,
            SpiritAltarEntity.ReleaseReason reason) {
        // Only DESTROYED and EXPIRED produce sound and particles; other release reasons end
        // silently.
        if (reason == SpiritAltarEntity.ReleaseReason.DESTROYED) {
            level.m_6263_(null, altar.m_20185_(), altar.m_20186_() + 0.65, altar.m_20189_(),
                    SoundEvents.f_144103_, SoundSource.BLOCKS,
                    1.0f, 0.62f);
            int particles = claimParticleBudget(level, 34);
            if (particles > 0) {
                level.m_8767_(ParticleTypes.f_123797_, altar.m_20185_(), altar.m_20186_() + 1.05,
                        altar.m_20189_(), particles, 0.86, 0.82, 0.86, 0.18);
            }
        } else if (reason == SpiritAltarEntity.ReleaseReason.EXPIRED) {
            level.m_6263_(null, altar.m_20185_(), altar.m_20186_() + 0.45, altar.m_20189_(),
                    SoundEvents.f_11738_, SoundSource.BLOCKS,
                    0.72f, 1.42f);
            int particles = claimParticleBudget(level, 22);
            if (particles > 0) {
                level.m_8767_(ParticleTypes.f_123809_, altar.m_20185_(), altar.m_20186_() + 0.78,
                        altar.m_20189_(), particles, 0.55, 0.58, 0.55, 0.04);
            }
        }
    }

    /** Caps the visual particles granted per level and game tick. */
    private static int claimParticleBudget(ServerLevel level, int requested) {
        if (level == null || requested <= 0) {
            return 0;
        }
        ParticleBudget budget = PARTICLE_BUDGETS.computeIfAbsent(level.m_46472_(),
                ignored -> new ParticleBudget());
        // The budget object is shared by every caller in the level, so the reset and the decrement
        // happen under its lock. The first claim in a new game tick refills 512; for example,
        // after 500 are used a request for 32 gets 12 and the next gets 0.
        synchronized (budget) {
            long gameTime = level.m_46467_();
            if (budget.gameTime != gameTime) {
                budget.gameTime = gameTime;
                budget.remaining = MAX_LEVEL_VISUAL_PARTICLES_PER_TICK;
            }
            int granted = Math.min(requested, Math.max(0, budget.remaining));
            budget.remaining -= granted;
            return granted;
        }
    }

    private static void notifyTerminal(MinecraftServer server, @Nullable UUID owner,
            SpiritAltarEntity.ReleaseReason reason) {
        if (owner == null) {
            return;
        }
        // Prefers a loaded, non-removed owner entity found in any level when it is a ServerPlayer,
        // otherwise asks the player list for that UUID. Without a player no message is sent.
        ServerPlayer player = findLoadedOwner(server, owner) instanceof ServerPlayer online
                ? online : server.m_6846_().m_11259_(owner);
        if (player == null) {
            return;
        }
        // Only DESTROYED and EXPIRED notify the owner; replacement and cleanup stay silent.
        if (reason == SpiritAltarEntity.ReleaseReason.DESTROYED) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.spirit_altar.destroyed"), true);
        } else if (reason == SpiritAltarEntity.ReleaseReason.EXPIRED) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.spirit_altar.expired"), true);
        }
    }

    @Nullable
    private static Entity findLoadedOwner(MinecraftServer server, UUID owner) {
        // Levels are searched in server order and the first present, non-removed match wins.
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(owner);
            if (entity != null && !entity.m_213877_()) {
                return entity;
            }
        }
        return null;
    }

    /**
     * SPAWN_REJECTED shares the insufficient-space message, and SUCCESS returns early so its
     * switch arm is never used.
     */
    private static void notifyFailure(@Nullable ServerPlayer player, FailureReason reason) {
        if (player == null || reason == null || reason == FailureReason.SUCCESS) {
            return;
        }
        String key = switch (reason) {
            case CASTER_LOCKED -> "message.teldavo_cultivation.spirit_altar.locked";
            case ENEMY_DOME -> "message.teldavo_cultivation.spirit_altar.enemy_dome";
            case INSUFFICIENT_SPACE, SPAWN_REJECTED ->
                    "message.teldavo_cultivation.spirit_altar.insufficient_space";
            case INVALID_GROUND, SUCCESS ->
                    "message.teldavo_cultivation.spirit_altar.invalid_ground";
        };
        player.m_5661_(Component.m_237115_(key), true);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof SpiritAltarEntity altar) {
            // Altars added by deploy are still in the pending set during the spawn call and are
            // registered by deploy itself right after.
            if (PENDING_DEPLOYMENTS.contains(altar.m_20148_())) {
                // deploy() registers the altars it is still adding.
                return;
            }
            // Altars whose position is not in a resident chunk are left unregistered until a later
            // join or controller tick.
            if (!ChunkResidency.isResident(level, altar.m_20183_())) {
                // Altars outside resident chunks are not registered here.
                return;
            }
            // Inactive altars are not added to the registries but still have their chunk forced,
            // with the force result ignored.
            if (altar.isActivePhase()) {
                registerLoaded(level, altar);
            } else {
                ensureForcedChunk(level, altar, false);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof SpiritAltarEntity altar) {
            // Registry entries always go, but a chunk-unload removal keeps the ticket and its
            // record so the altar's chunk stays forced. Any other removal releases the ticket.
            unregister(level, altar);
            if (altar.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                releaseForcedChunk(altar);
            }
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs only at tick start and only on the server side.
        if (event.phase == TickEvent.Phase.START && !event.level.f_46443_
                && event.level instanceof ServerLevel level) {
            // Drop removed, inactive or relocated altars from this level's registry.
            Set<SpiritAltarEntity> altars = ACTIVE_ALTARS.computeIfAbsent(level.m_46472_(),
                    ignored -> ConcurrentHashMap.newKeySet());
            // Entries that are removed, no longer in the active phase or now in another level are
            // dropped; ACTIVE_BY_OWNER is pruned separately, on read in activeAltar.
            altars.removeIf(altar -> altar.m_213877_() || !altar.isActivePhase()
                    || altar.m_9236_() != level);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static maps outlive a server instance, so all five are emptied and the next server in
        // the same process starts with no entries.
        ACTIVE_ALTARS.clear();
        ACTIVE_BY_OWNER.clear();
        FORCED_CHUNKS.clear();
        PENDING_DEPLOYMENTS.clear();
        PARTICLE_BUDGETS.clear();
    }

    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        // The set is detached first, so the finish calls below see no set to remove from and only
        // settle each altar and discard it.
        Set<SpiritAltarEntity> altars = ACTIVE_ALTARS.remove(level.m_46472_());
        if (altars != null) {
            // Iterates a copy because finish can change registry state during the loop.
            for (SpiritAltarEntity altar : new ArrayList<>(altars)) {
                finish(altar, SpiritAltarEntity.ReleaseReason.TEST_CLEANUP);
            }
        }
        // Drops owner entries pointing into this level or at removed altars; entries for altars in
        // other levels stay.
        ACTIVE_BY_OWNER.entrySet().removeIf(entry -> {
            SpiritAltarEntity altar = entry.getValue();
            return altar == null || altar.m_9236_() == level || altar.m_213877_();
        });
        for (Map.Entry<UUID, ForcedChunk> entry : new ArrayList<>(FORCED_CHUNKS.entrySet())) {
            ForcedChunk forced = entry.getValue();
            // remove(key, value) ensures each ticket is released at most once even if another
            // thread already removed or replaced the record.
            if (forced.level() == level && FORCED_CHUNKS.remove(entry.getKey(), forced)) {
                ForgeChunkManager.forceChunk(level, "teldavo_cultivation",
                        entry.getKey(), forced.x(), forced.z(), false, true);
            }
        }
    }

    /**
     * Finishes the owner's mapped altar if one exists; finish does nothing if it is already
     * settled.
     */
    public static void clearOwnerForGameTest(@Nullable Entity owner) {
        if (owner == null) {
            return;
        }
        SpiritAltarEntity altar = ACTIVE_BY_OWNER.get(owner.m_20148_());
        if (altar != null) {
            finish(altar, SpiritAltarEntity.ReleaseReason.TEST_CLEANUP);
        }
    }

    /**
     * Reports whether a forced-chunk record exists for this altar UUID, which is what
     * releaseForcedChunk and clearForGameTest remove.
     */
    public static boolean hasForcedChunkForGameTest(@Nullable SpiritAltarEntity altar) {
        return altar != null && FORCED_CHUNKS.containsKey(altar.m_20148_());
    }

    /**
     * SUCCESS doubles as the no-failure value, so callers compare against it instead of checking
     * for null.
     */
    public enum FailureReason {
        SUCCESS,
        CASTER_LOCKED,
        INVALID_GROUND,
        INSUFFICIENT_SPACE,
        ENEMY_DOME,
        SPAWN_REJECTED
    }

    public record PlacementResult(FailureReason reason, @Nullable BlockPos anchor,
                                  @Nullable AABB visualVolume) {
        /**
         * Success needs the SUCCESS reason and both values; failure results carry null anchor and
         * volume.
         */
        public boolean success() {
            return reason == FailureReason.SUCCESS && anchor != null && visualVolume != null;
        }

        static PlacementResult failure(FailureReason reason) {
            return new PlacementResult(reason, null, null);
        }
    }

    /**
     * replaced reports whether the owner had an active altar before this cast; failures always
     * carry false and no altar.
     */
    public record CastResult(boolean success, FailureReason reason,
                             @Nullable SpiritAltarEntity altar, boolean replaced) {
        static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null, false);
        }
    }

    public record PulseResult(int beneficiaries, int ownerBonusBeneficiaries,
                              int otherBeneficiaries, long actualQiGranted) {
        static final PulseResult EMPTY = new PulseResult(0, 0, 0, 0L);
    }

    public record Settlement(boolean settled, SpiritAltarEntity.ReleaseReason reason) {
        /**
         * EMPTY uses the ACTIVE reason to mean no release took place.
         */
        static final Settlement EMPTY = new Settlement(false, SpiritAltarEntity.ReleaseReason.ACTIVE);
    }

    /**
     * Identifies a forced chunk by level and chunk coordinates; record equality lets
     * ensureForcedChunk skip re-forcing the same chunk.
     */
    private record ForcedChunk(ServerLevel level, int x, int z) {
    }

    private static final class ParticleBudget {
        /**
         * Long.MIN_VALUE never equals a real game time, so the first claim always refills the
         * budget.
         */
        private long gameTime = Long.MIN_VALUE;
        private int remaining;
    }
}
