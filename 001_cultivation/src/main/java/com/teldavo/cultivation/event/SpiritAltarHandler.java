/*
 * Places, registers, pulses and tears down spirit altar entities on the server, keeping at most
 * one active altar per owner in static maps. A player or wandering cultivator cast validates the
 * caster, finds a grounded anchor with two clear rows and no conflicting altar or enemy dome, then
 * spawns and configures the entity in deploy. Spawn, join, controller-tick and conflict resolution
 * all go through the registration helpers, which keep a Forge chunk ticket per altar UUID. Pulses
 * hand out qi to nearby players and cultivators, and finish is the single terminal path that
 * unregisters, plays feedback and notifies the owner. Visual feedback draws from a per-level,
 * per-tick particle budget.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModParticles;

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

/**
 * Server-side services for the spirit altar lifecycle.
 *
 * <p>Placement, pulse scanning, chunk tickets, the one-active-altar-per-owner registry, and terminal
 * cleanup are handled here.</p>
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpiritAltarHandler {
    /**
     * Length of the look ray a player placement traces from the eye; only an upward block face hit
     * within this distance is accepted.
     */
    public static final double PLAYER_RANGE = 10.0D;
    /**
     * Spherical radius of a qi pulse around the altar's position; the scan box and the
     * squared-distance test both derive from it.
     */
    public static final double PULSE_RADIUS = 8.0D;
    /**
     * Qi requested per pulse for the altar owner or a member of the owner's sect, against OTHER_QI
     * for everyone else in range.
     */
    public static final int OWNER_OR_SECT_QI = 20;
    public static final int OTHER_QI = 12;

    /** Upper bounds for feedback particles. */
    public static final int MAX_VISUAL_RIBBONS = 48;
    /**
     * Total particles shared by all ribbons of one pulse; each ribbon takes a slice of this,
     * clamped between 1 and 8 particles.
     */
    public static final int MAX_RIBBON_PARTICLES = 96;
    /**
     * Ticks between ambient ring emissions once the 40-tick forming phase is over; the forming
     * phase uses every 4 ticks instead.
     */
    public static final int AMBIENT_DUST_INTERVAL_TICKS = 8;
    public static final int AMBIENT_DUST_SAMPLES = 4;
    /**
     * Ceiling on particles that every feedback method together may spawn in one level during one
     * game tick.
     */
    public static final int MAX_LEVEL_VISUAL_PARTICLES_PER_TICK = 512;

    /**
     * Slack added to the pulse radius so that an entity exactly PULSE_RADIUS away still falls
     * inside both the box and the sphere test.
     */
    private static final double RANGE_EPSILON = 1.0E-7D;
    /**
     * Substituted in deploy when the caster's random draw is zero, so the visual seed handed to
     * the altar is never zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x5350414C;
    /**
     * Altars counted as active per level; entries are added on registration, pruned each level
     * tick and removed on unregister.
     */
    private static final Map<ResourceKey<Level>, Set<SpiritAltarEntity>> ACTIVE_ALTARS =
            new ConcurrentHashMap<>();
    /**
     * Owner UUID to that owner's single current altar; lookups through activeAltar drop stale
     * entries lazily.
     */
    private static final Map<UUID, SpiritAltarEntity> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();
    /**
     * Chunk ticket held for each altar UUID, remembered so it can be moved when the anchor chunk
     * changes and released later.
     */
    private static final Map<UUID, ForcedChunk> FORCED_CHUNKS = new ConcurrentHashMap<>();
    /**
     * Altar UUIDs currently inside deploy's spawn call, so onEntityJoin ignores them and
     * registration is left to registerNew.
     */
    private static final Set<UUID> PENDING_DEPLOYMENTS = ConcurrentHashMap.newKeySet();
    /**
     * One particle budget per level, created on first claim and cleared when the server stops.
     */
    private static final Map<ResourceKey<Level>, ParticleBudget> PARTICLE_BUDGETS =
            new ConcurrentHashMap<>();

    /**
     * Static services only; never instantiated.
     */
    private SpiritAltarHandler() {
    }

    /**
     * Outcome codes for casts and placements; SUCCESS is also the value preflight returns when
     * nothing blocks the cast.
     */
    public enum FailureReason {
        SUCCESS,
        CASTER_LOCKED,
        INVALID_GROUND,
        INSUFFICIENT_SPACE,
        ENEMY_DOME,
        SPAWN_REJECTED
    }

    /**
     * Result of a cast; replaced is true when the caster already had an active altar that this
     * cast superseded.
     */
    public record CastResult(boolean success, FailureReason reason, @Nullable SpiritAltarEntity altar,
                             boolean replaced) {
        /**
         * Failure carries no altar and never counts as a replacement.
         */
        static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null, false);
        }

        @Nullable
        public SpiritAltarEntity altar() {
            return altar;
        }
    }

    public record PlacementResult(FailureReason reason, @Nullable BlockPos anchor,
                                  @Nullable AABB visualVolume) {
        /**
         * Success needs the SUCCESS code together with both an anchor and a visual volume, so a
         * half-filled result is never treated as usable.
         */
        public boolean success() {
            return reason == FailureReason.SUCCESS && anchor != null && visualVolume != null;
        }

        static PlacementResult failure(FailureReason reason) {
            return new PlacementResult(reason, null, null);
        }

        @Nullable
        public BlockPos anchor() {
            return anchor;
        }

        @Nullable
        public AABB visualVolume() {
            return visualVolume;
        }
    }

    /**
     * Counts of entities that actually gained qi in one pulse, split by bonus or ordinary rate,
     * plus the summed qi granted.
     */
    public record PulseResult(int beneficiaries, int ownerBonusBeneficiaries, int otherBeneficiaries,
                              long actualQiGranted) {
        /**
         * Returned when the pulse cannot run, for example when the altar is no longer in its
         * active phase.
         */
        static final PulseResult EMPTY = new PulseResult(0, 0, 0, 0L);
    }

    public record Settlement(boolean settled, SpiritAltarEntity.ReleaseReason reason) {
        /**
         * Returned by finish when nothing was settled, either because the altar was already
         * released or beginRelease refused.
         */
        static final Settlement EMPTY = new Settlement(false, SpiritAltarEntity.ReleaseReason.ACTIVE);
    }

    /** Casts the player spell onto the block top hit along the look vector. */
    public static CastResult castPlayer(@Nullable ServerPlayer caster) {
        // Preflight runs the caster checks and a full placement search, and the search is repeated
        // below, so both see the same world state within this call.
        FailureReason failure = preflightPlayer(caster);
        if (failure != FailureReason.SUCCESS) {
            notifyFailure(caster, failure);
            return CastResult.failure(failure);
        }

        PlacementResult placement = findPlayerPlacement(caster);
        // Deploy rechecks placement success, so a placement that turned invalid after preflight
        // still fails cleanly.
        CastResult result = deploy(caster.m_284548_(), caster, placement);
        if (!result.success()) {
            notifyFailure(caster, result.reason());
        } else {
            // The action-bar message distinguishes a fresh activation from one that replaced the
            // caster's previous altar.
            caster.m_5661_(Component.m_237115_(result.replaced()
                            ? "message.teldavo_cultivation.spirit_altar.replaced"
                            : "message.teldavo_cultivation.spirit_altar.activated"),
                    true);
        }
        return result;
    }

    /** Casts for a wandering cultivator against the given threat. */
    public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster,
                                     @Nullable LivingEntity threat) {
        // Any refusal here is reported as CASTER_LOCKED, even when the underlying cause was
        // placement, because this check folds all conditions into one boolean.
        if (!SpiritAltarHandler.canNpcCastAtTarget(caster, threat)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        // Placement is searched again after the combined check; a failure here reports the
        // specific placement reason.
        PlacementResult placement = findNpcPlacement(caster, threat);
        if (!placement.success()) {
            return CastResult.failure(placement.reason());
        }
        return deploy((ServerLevel) caster.m_9236_(), caster, placement);
    }

    /** Returns the first reason a player cast would fail, or SUCCESS. */
    public static FailureReason preflightPlayer(@Nullable ServerPlayer caster) {
        FailureReason locked = casterFailure(caster);
        if (locked != FailureReason.SUCCESS) {
            return locked;
        }
        return findPlayerPlacement(caster).reason();
    }

    public static boolean canNpcCastAtTarget(@Nullable WanderingCultivatorEntity caster,
                                             @Nullable LivingEntity threat) {
        // Requires both entities, a threat that passes both entity state checks and sits in the
        // same level as the caster, an unlocked caster, and a workable placement near the threat.
        return caster != null && threat != null && threat.m_6084_()
                && !threat.m_213877_() && threat.m_9236_() == caster.m_9236_()
                && casterFailure(caster) == FailureReason.SUCCESS
                && findNpcPlacement(caster, threat).success();
    }

    private static FailureReason casterFailure(@Nullable LivingEntity caster) {
        // Missing casters, casters failing either entity state check, and casters outside a server
        // level are treated as locked.
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel)) {
            return FailureReason.CASTER_LOCKED;
        }
        // Any one of the four control effects from the other handlers blocks casting.
        if (SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || WaterPrisonHandler.isImprisoned(caster)
                || SoulHookHandler.isActionLocked(caster)) {
            return FailureReason.CASTER_LOCKED;
        }
        return FailureReason.SUCCESS;
    }

    public static PlacementResult findPlayerPlacement(@Nullable ServerPlayer caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        // The ray runs PLAYER_RANGE blocks along the look vector, hitting block colliders only and
        // ignoring fluids.
        Vec3 start = caster.m_146892_();
        Vec3 end = start.m_82549_(caster.m_20154_().m_82490_(PLAYER_RANGE));
        BlockHitResult hit = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, caster));
        // Misses, entity hits and hits on side or bottom faces all count as invalid ground; the
        // block under an upward face hit becomes the ground.
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        return buildPlacement(level, caster, hit.m_82425_());
    }

    /** Tries grounded spots 3, 4 and then 2 blocks away from the threat. */
    public static PlacementResult findNpcPlacement(@Nullable LivingEntity caster,
                                                   @Nullable LivingEntity threat) {
        if (caster == null || threat == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }

        // Horizontal vector from the threat to the caster; the Y component is zeroed so placement
        // stays on the caster's plane.
        Vec3 away = caster.m_20182_().m_82546_(threat.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // Squared length below 0.0625 means the two stand less than 0.25 blocks apart
        // horizontally, so the reversed horizontal look vector is used instead.
        if (away.m_82556_() < 0.0625D) {
            away = caster.m_20154_().m_82542_(-1.0D, 0.0D, -1.0D);
        }
        // Last fallback is the +Z axis, so normalising below never sees a near-zero vector.
        if (away.m_82556_() < 0.0625D) {
            away = new Vec3(0.0D, 0.0D, 1.0D);
        }
        away = away.m_82541_();

        // Failure ranking across candidates is ENEMY_DOME over INSUFFICIENT_SPACE over
        // INVALID_GROUND; for example space, dome, then invalid ground reports ENEMY_DOME.
        FailureReason best = FailureReason.INVALID_GROUND;
        // Candidates are 3, 4 and then 2 blocks from the caster on the side away from the threat;
        // the first successful one wins.
        for (double candidateDistance : new double[] {3.0D, 4.0D, 2.0D}) {
            Vec3 desired = caster.m_20182_().m_82549_(away.m_82490_(candidateDistance));
            PlacementResult result = findGroundedPlacement(level, caster, desired);
            if (result.success()) {
                return result;
            }
            if (result.reason() == FailureReason.ENEMY_DOME) {
                best = FailureReason.ENEMY_DOME;
            } else if (result.reason() == FailureReason.INSUFFICIENT_SPACE
                    && best != FailureReason.ENEMY_DOME) {
                best = FailureReason.INSUFFICIENT_SPACE;
            }
        }
        return PlacementResult.failure(best);
    }

    private static PlacementResult findGroundedPlacement(ServerLevel level, LivingEntity caster,
                                                         Vec3 desired) {
        // The scan starts one block above the desired height, floored and capped three below
        // level.m_151558_(); for desired Y 64.3 it starts at 65.
        int startY = Math.min(level.m_151558_() - 3, Mth.m_14107_(desired.f_82480_ + 1.0D));
        // Up to nine rows are scanned downward, from startY to eight below it, never below
        // level.m_141937_(); for startY 65 that is rows 65 to 57.
        int minY = Math.max(level.m_141937_(), startY - 8);
        FailureReason best = FailureReason.INVALID_GROUND;
        for (int y = startY; y >= minY; y--) {
            BlockPos ground = BlockPos.m_274561_(desired.f_82479_, y, desired.f_82481_);
            // Rows that are not supporting ground are skipped, so the scan drops through air and
            // fluid until it meets a floor.
            if (!isSupportingGround(level, ground)) {
                continue;
            }
            PlacementResult result = buildPlacement(level, caster, ground);
            if (result.success()) {
                return result;
            }
            // Only the first supporting ground is tried; its failure reason is kept and lower
            // floors are not searched.
            best = result.reason();
            break;
        }
        return PlacementResult.failure(best);
    }

    public static PlacementResult buildPlacement(ServerLevel level, LivingEntity caster,
                                                 BlockPos ground) {
        // Ground must lie inside the bounds checked by level.m_6857_() and be supporting ground;
        // null arguments fail the same way.
        if (level == null || caster == null || ground == null
                || !level.m_6857_().m_61937_(ground) || !isSupportingGround(level, ground)) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }

        // The anchor is the block directly above the ground, and it plus the block above it must
        // both be free.
        BlockPos anchor = ground.m_7494_();
        for (int y = 0; y < 2; y++) {
            BlockPos space = anchor.m_6630_(y);
            // Either cell outside the level bounds or obstructed for the caster yields
            // INSUFFICIENT_SPACE.
            if (!level.m_6857_().m_61937_(space) || blocksConstruct(level, caster, space)) {
                return PlacementResult.failure(FailureReason.INSUFFICIENT_SPACE);
            }
        }
        // The hitbox is grown by 0.0001 so altars whose boxes only touch still count as
        // overlapping.
        AABB hitbox = hitboxAt(anchor).m_82406_(0.0001D);
        UUID ownerId = caster.m_20148_();
        // Only another owner's active altar blocks the spot; the caster's own altar does not,
        // since deploy replaces it.
        if (!level.m_6443_(SpiritAltarEntity.class, hitbox,
                altar -> altar.isActivePhase() && !ownerId.equals(altar.ownerUuid())).isEmpty()) {
            return PlacementResult.failure(FailureReason.INSUFFICIENT_SPACE);
        }
        AABB visualVolume = visualVolumeAt(anchor);
        // The wider visual volume, not the hitbox, is what must clear any protection dome the
        // caster may not deploy into.
        if (!SectProtectionDomeHandler.canDeployAnchoredConstruct(
                level, caster, java.util.List.of(visualVolume))) {
            return PlacementResult.failure(FailureReason.ENEMY_DOME);
        }
        return new PlacementResult(FailureReason.SUCCESS, anchor.m_7949_(), visualVolume);
    }

    private static boolean isSupportingGround(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Ground needs a state that fails m_60795_, a fluid state passing m_76178_, and m_60783_
        // true for the upward face.
        return !state.m_60795_() && state.m_60819_().m_76178_()
                && state.m_60783_(level, pos, Direction.UP);
    }

    private static boolean blocksConstruct(ServerLevel level, LivingEntity caster, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        // Sect protection and personal shield barrier blocks never obstruct, so an altar can stand
        // inside those barriers.
        if (state.m_60734_() instanceof SectProtectionBarrierBlock
                || state.m_60734_() instanceof PersonalSpiritShieldBarrierBlock) {
            return false;
        }
        // Any other state obstructs when its collision shape for the caster's collision context
        // fails m_83281_.
        return !state.m_60742_(level, pos, CollisionContext.m_82750_(caster)).m_83281_();
    }

    public static AABB hitboxAt(BlockPos anchor) {
        // Footprint is 1.75 blocks square centred on the anchor block and 2.8 tall; anchor (10,
        // 64, -3) gives X 9.625 to 11.375, Y 64 to 66.8 and Z -3.375 to -1.625.
        double half = 0.875D;
        double x = anchor.m_123341_() + 0.5D;
        double z = anchor.m_123343_() + 0.5D;
        return new AABB(x - half, anchor.m_123342_(), z - half,
                x + half, anchor.m_123342_() + 2.8D, z + half);
    }

    public static AABB visualVolumeAt(BlockPos anchor) {
        // Same centre and height as the hitbox but 4.25 blocks square; anchor (10, 64, -3) gives X
        // 8.375 to 12.625.
        double half = 2.125D;
        double x = anchor.m_123341_() + 0.5D;
        double z = anchor.m_123343_() + 0.5D;
        return new AABB(x - half, anchor.m_123342_(), z - half,
                x + half, anchor.m_123342_() + 2.8D, z + half);
    }

    private static CastResult deploy(ServerLevel level, LivingEntity caster, PlacementResult placement) {
        // The inner world rule is checked before anything else, so a refused level reports
        // SPAWN_REJECTED even when placement failed.
        if (!InnerWorldDeploymentRules.canDeploy(level, Spell.SPIRIT_ALTAR)) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        if (level == null || caster == null || placement == null || !placement.success()) {
            return CastResult.failure(placement == null
                    ? FailureReason.INVALID_GROUND : placement.reason());
        }

        // Only an altar that is still active counts as previous, so replaced is true only when a
        // live altar is superseded.
        SpiritAltarEntity previous = activeAltar(caster.m_20148_());
        // Generation is the game time but at least one more than the previous altar's; a recast at
        // time 1000 over generation 1000 gets 1001, so the new altar always ranks newer in
        // registerLoaded.
        long generation = Math.max(level.m_46467_(),
                previous == null ? 0L : previous.generation() + 1L);
        SpiritAltarEntity altar = ModEntities.SPIRIT_ALTAR.get().m_20615_(level);
        if (altar == null) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }

        String ownerSectId = SectSavedData.get(level).sectIdOf(caster);
        int seed = caster.m_217043_().m_188502_();
        altar.configure(caster, placement.anchor(), generation,
                seed == 0 ? NON_ZERO_SEED_FALLBACK : seed, ownerSectId);
        // While the UUID is pending, the join event skips this altar, so the lenient join path
        // cannot register it before registerNew demands a fresh chunk ticket.
        PENDING_DEPLOYMENTS.add(altar.m_20148_());
        boolean admitted;
        try {
            admitted = level.m_7967_(altar);
        } finally {
            PENDING_DEPLOYMENTS.remove(altar.m_20148_());
        }
        // A refused spawn, or an altar already removed during the join, is discarded and reported
        // as SPAWN_REJECTED.
        if (!admitted || altar.m_213877_()) {
            altar.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }

        // Registration fails when no new chunk ticket could be added; the spawned altar is then
        // discarded and the previous altar keeps running.
        if (!registerNew(level, altar)) {
            altar.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // Replacement is committed only after the new altar has a valid chunk ticket.
        if (previous != null && previous != altar && previous.isActivePhase()) {
            finish(previous, SpiritAltarEntity.ReleaseReason.REPLACED);
        }
        // The replaced flag mirrors whether a live previous altar existed.
        spawnDeploymentFeedback(level, caster, altar);
        return new CastResult(true, FailureReason.SUCCESS, altar, previous != null);
    }

    @Nullable
    public static SpiritAltarEntity activeAltar(@Nullable Entity owner) {
        // Null owners have no altar; otherwise the lookup is by UUID.
        return owner == null ? null : activeAltar(owner.m_20148_());
    }

    @Nullable
    public static SpiritAltarEntity activeAltar(@Nullable UUID ownerId) {
        if (ownerId == null) {
            return null;
        }
        SpiritAltarEntity altar = ACTIVE_BY_OWNER.get(ownerId);
        // A removed or no longer active altar is treated as absent, and its map entry is dropped
        // only if it still maps to that same altar.
        if (altar == null || altar.m_213877_() || !altar.isActivePhase()) {
            if (altar != null) {
                ACTIVE_BY_OWNER.remove(ownerId, altar);
            }
            return null;
        }
        return altar;
    }

    /**
     * Scans every level's active set rather than the owner map, so it can return more than one
     * altar if several are briefly active.
     */
    public static List<SpiritAltarEntity> activeAltarsForOwner(UUID ownerId) {
        if (ownerId == null) {
            return List.of();
        }
        List<SpiritAltarEntity> result = new ArrayList<>();
        for (Set<SpiritAltarEntity> altars : ACTIVE_ALTARS.values()) {
            for (SpiritAltarEntity altar : altars) {
                if (!altar.m_213877_() && altar.isActivePhase() && ownerId.equals(altar.ownerUuid())) {
                    result.add(altar);
                }
            }
        }
        // Sorted oldest generation first with UUID as tiebreaker, the same order registerLoaded
        // uses to choose the survivor, and returned as an unmodifiable copy.
        result.sort(Comparator.comparingLong(SpiritAltarEntity::generation)
                .thenComparing(Entity::m_20148_));
        return List.copyOf(result);
    }

    /** Ensures controller-loaded entities remain registered and hold a server-side chunk ticket. */
    public static void onControllerTick(ServerLevel level, SpiritAltarEntity altar) {
        // Non-active altars are left alone, so a releasing altar is never put back into the
        // registries.
        if (level == null || altar == null || !altar.isActivePhase()) {
            return;
        }
        // Repeated calls are cheap when nothing changed, because the ticket step returns early
        // when the stored chunk matches the anchor chunk.
        registerLoaded(level, altar);
    }

    private static boolean registerNew(ServerLevel level, SpiritAltarEntity altar) {
        // A brand-new altar must obtain a newly added ticket; without it the altar is not
        // registered at all.
        if (!ensureForcedChunk(level, altar, true)) {
            return false;
        }
        ACTIVE_ALTARS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(altar);
        UUID ownerId = altar.ownerUuid();
        if (ownerId != null) {
            // A new altar overwrites the owner entry unconditionally; deploy then finishes the
            // previous altar.
            ACTIVE_BY_OWNER.put(ownerId, altar);
        }
        return true;
    }

    private static void registerLoaded(ServerLevel level, SpiritAltarEntity altar) {
        // The lenient ticket check only fails for a missing or removed altar, which is then
        // settled and discarded through TEST_CLEANUP.
        if (!ensureForcedChunk(level, altar, false)) {
            finish(altar, SpiritAltarEntity.ReleaseReason.TEST_CLEANUP);
            return;
        }
        ACTIVE_ALTARS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(altar);
        UUID ownerId = altar.ownerUuid();
        if (ownerId == null) {
            return;
        }
        SpiritAltarEntity current = ACTIVE_BY_OWNER.get(ownerId);
        // If the owner has no live active altar, this one simply takes the slot.
        if (current == null || current.m_213877_() || !current.isActivePhase()) {
            ACTIVE_BY_OWNER.put(ownerId, altar);
            return;
        }
        if (current == altar) {
            return;
        }
        // Two live altars for one owner: higher generation wins, ties broken by UUID order, and
        // the loser is finished as REPLACED.
        int ordering = Comparator.comparingLong(SpiritAltarEntity::generation)
                .thenComparing(Entity::m_20148_).compare(altar, current);
        if (ordering > 0) {
            ACTIVE_BY_OWNER.put(ownerId, altar);
            finish(current, SpiritAltarEntity.ReleaseReason.REPLACED);
        } else {
            finish(altar, SpiritAltarEntity.ReleaseReason.REPLACED);
        }
    }

    private static void unregister(ServerLevel level, SpiritAltarEntity altar) {
        // Removal from both maps is conditional on identity, so unregistering a stale altar never
        // evicts the owner's current one.
        Set<SpiritAltarEntity> altars = ACTIVE_ALTARS.get(level.m_46472_());
        if (altars != null) {
            altars.remove(altar);
        }
        UUID ownerId = altar.ownerUuid();
        if (ownerId != null) {
            // Removes the owner entry only when it still maps to this altar.
            ACTIVE_BY_OWNER.remove(ownerId, altar);
        }
    }

    private static boolean ensureForcedChunk(ServerLevel level, SpiritAltarEntity altar,
                                             boolean requireNewTicket) {
        if (level == null || altar == null || altar.m_213877_()) {
            return false;
        }
        // Tickets follow the anchor's chunk, not the entity's current position.
        ChunkPos chunk = new ChunkPos(altar.anchor());
        ForcedChunk desired = new ForcedChunk(level, chunk.f_45578_, chunk.f_45579_);
        ForcedChunk previous = FORCED_CHUNKS.get(altar.m_20148_());
        // Same level and chunk as the recorded ticket means nothing to do; the record compares the
        // level reference and both coordinates.
        if (desired.equals(previous)) {
            return true;
        }
        // A ticket recorded for another chunk or level is withdrawn before the new one is
        // requested, keeping at most one ticket per altar UUID.
        if (previous != null) {
            ForgeChunkManager.forceChunk(previous.level(), "teldavo_cultivation", altar.m_20148_(),
                    previous.x(), previous.z(), false, true);
        }
        // Tickets are owned by the mod id and the altar UUID, and the final true requests a
        // ticking ticket.
        boolean added = ForgeChunkManager.forceChunk(level, "teldavo_cultivation", altar.m_20148_(),
                chunk.f_45578_, chunk.f_45579_, true, true);
        // On a new deployment, a false result drops the record and fails; on reload the record is
        // kept regardless, since the ticket may survive from before.
        if (requireNewTicket && !added) {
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
        // Removing the record first means a second release of the same altar finds nothing and
        // does no work.
        ForcedChunk forced = FORCED_CHUNKS.remove(altar.m_20148_());
        if (forced == null) {
            return;
        }
        ForgeChunkManager.forceChunk(forced.level(), "teldavo_cultivation", altar.m_20148_(),
                forced.x(), forced.z(), false, true);
    }

    public static PulseResult pulse(ServerLevel level, SpiritAltarEntity altar) {
        if (level == null || altar == null || !altar.isActivePhase()) {
            return PulseResult.EMPTY;
        }

        Vec3 center = altar.m_20182_();
        // A cube of side twice the radius plus slack prefilters candidates; the exact spherical
        // test follows in the loop.
        AABB scan = new AABB(center, center).m_82400_(PULSE_RADIUS + RANGE_EPSILON);
        List<LivingEntity> candidates = new ArrayList<>();
        // Players are filtered by position against the cube, after the two player state checks.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_6084_() && !player.m_5833_() && scan.m_82390_(player.m_20182_())) {
                candidates.add(player);
            }
        }
        // Wandering cultivators come from an entity query over the same cube; other entity types
        // never receive qi.
        candidates.addAll(level.m_6443_(WanderingCultivatorEntity.class, scan,
                npc -> npc.m_6084_() && !npc.m_213877_()));

        int beneficiaries = 0;
        int bonusBeneficiaries = 0;
        int otherBeneficiaries = 0;
        long totalGranted = 0L;
        List<LivingEntity> visualRecipients = new ArrayList<>();

        for (LivingEntity candidate : candidates) {
            // Squared distance is compared with 64 plus the small slack, so a candidate at exactly
            // 8 blocks still qualifies; spirit-locked candidates are skipped.
            if (candidate.m_20182_().m_82557_(center) > PULSE_RADIUS * PULSE_RADIUS + RANGE_EPSILON
                    || SpiritLockHandler.isEntityLocked(candidate)) {
                continue;
            }
            boolean bonus = receivesOwnerBonus(level, altar, candidate);
            int request = bonus ? OWNER_OR_SECT_QI : OTHER_QI;
            long gained = depositQi(candidate, request);
            // Candidates already full, or whose deposit yields nothing, are not counted and get no
            // ribbon.
            if (gained <= 0L) {
                continue;
            }
            beneficiaries++;
            if (bonus) {
                bonusBeneficiaries++;
            } else {
                otherBeneficiaries++;
            }
            totalGranted += gained;
            visualRecipients.add(candidate);
        }

        // The altar records the counts before feedback is spawned, even when nobody benefited.
        altar.recordPulse(beneficiaries, bonusBeneficiaries, otherBeneficiaries);
        spawnPulseFeedback(level, altar, visualRecipients);
        return new PulseResult(beneficiaries, bonusBeneficiaries, otherBeneficiaries, totalGranted);
    }

    private static long depositQi(LivingEntity target, int request) {
        if (target instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            // Players without cultivation data or already at max qi gain nothing; otherwise the
            // absorbed amount is returned and synced to the client.
            if (data == null || data.getCurrentQi() >= data.getMaxQi()) {
                return 0L;
            }
            int gained = data.absorbQi(request);
            CapabilityEvents.syncToClient(player);
            return gained;
        }
        if (target instanceof WanderingCultivatorEntity npc) {
            // A full cultivator gains nothing; otherwise its own addQi result is reported.
            if (npc.getCurrentQi() >= npc.getMaxQi()) {
                return 0L;
            }
            return npc.addQi(request);
        }
        return 0L;
    }

    private static boolean receivesOwnerBonus(ServerLevel level, SpiritAltarEntity altar,
                                              LivingEntity target) {
        UUID ownerId = altar.ownerUuid();
        // The owner always gets the bonus rate, even without a sect.
        if (ownerId != null && ownerId.equals(target.m_20148_())) {
            return true;
        }
        String ownerSect = altar.ownerSectId();
        // A blank owner sect means only the owner qualifies; otherwise the target's sect from
        // saved data must be non-blank and equal.
        if (ownerSect.isBlank()) {
            return false;
        }
        String targetSect = SectSavedData.get(level).sectIdOf(target);
        return targetSect != null && !targetSect.isBlank() && ownerSect.equals(targetSect);
    }

    /** Single terminal settlement point; repeated invocations return an empty result. */
    public static Settlement finish(@Nullable SpiritAltarEntity altar,
                                    @Nullable SpiritAltarEntity.ReleaseReason reason) {
        // Null or already released altars settle nothing, which is what makes repeated calls
        // return the empty result.
        if (altar == null || !altar.isActivePhase()) {
            return Settlement.EMPTY;
        }
        // A missing or ACTIVE reason is coerced to TEST_CLEANUP, since ACTIVE cannot be terminal.
        SpiritAltarEntity.ReleaseReason terminal = reason == null
                || reason == SpiritAltarEntity.ReleaseReason.ACTIVE
                ? SpiritAltarEntity.ReleaseReason.TEST_CLEANUP
                : reason;
        // beginRelease is the gate; if it refuses, no unregistering, feedback or message happens.
        if (!altar.beginRelease(terminal)) {
            return Settlement.EMPTY;
        }
        if (altar.m_9236_() instanceof ServerLevel level) {
            // Registries are cleared here, but the chunk ticket is released only when the entity
            // later leaves the level.
            unregister(level, altar);
            spawnTerminalFeedback(level, altar, terminal);
            notifyTerminal(level.m_7654_(), altar.ownerUuid(), terminal);
        }
        // Only TEST_CLEANUP discards at once; other reasons leave the released entity in place.
        if (terminal == SpiritAltarEntity.ReleaseReason.TEST_CLEANUP) {
            altar.discardImmediately();
        }
        return new Settlement(true, terminal);
    }

    private static void spawnDeploymentFeedback(ServerLevel level, LivingEntity caster,
                                                SpiritAltarEntity altar) {
        // Player casts use the players sound channel; every other caster uses the hostile channel.
        SoundSource source = caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        level.m_6263_(null, altar.m_20185_(), altar.m_20186_(), altar.m_20189_(), SoundEvents.f_11736_,
                source, 0.78F, 1.38F);
        // A 32-particle ring of radius 2 around the altar base, trimmed to whatever budget remains
        // this tick.
        int samples = claimParticleBudget(level, 32);
        for (int index = 0; index < samples; index++) {
            // The Math.max guard keeps the divisor at least one; with zero samples the loop body
            // never runs.
            double angle = 6.2831855F * index / Math.max(1.0D, samples);
            double radius = 2.0D;
            level.m_8767_(ModParticles.AMBIENT_QI.get(),
                    altar.m_20185_() + Mth.m_14089_((float) angle) * radius, altar.m_20186_() + 0.04D,
                    altar.m_20189_() + Mth.m_14031_((float) angle) * radius,
                    1, 0.01D, 0.01D, 0.01D, 0.0D);
        }
    }

    public static void emitAmbientFeedback(ServerLevel level, SpiritAltarEntity altar, int age) {
        // Skipped for non-positive ages, and unless level.m_45914_ finds a player within 40 blocks
        // of the altar.
        if (level == null || altar == null || age <= 0
                || !level.m_45914_(altar.m_20185_(), altar.m_20186_(), altar.m_20189_(), 40.0D)) {
            return;
        }

        // The first 40 ticks are the forming phase, with emissions every 4 ticks instead of every
        // AMBIENT_DUST_INTERVAL_TICKS.
        boolean forming = age <= 40;
        int interval = forming ? 4 : AMBIENT_DUST_INTERVAL_TICKS;
        if (age % interval != 0) {
            return;
        }

        // Forming emits 6 points per ring, later AMBIENT_DUST_SAMPLES, both subject to the shared
        // budget.
        int ringSamples = claimParticleBudget(level, forming ? 6 : AMBIENT_DUST_SAMPLES);
        for (int index = 0; index < ringSamples; index++) {
            // The seed-based phase offset keeps altars from spinning in sync.
            double angle = (6.2831855F * index / ringSamples)
                    + altar.visualSeed() * 0.0001D + age * 0.09D;
            // While forming the ring contracts from 4.0 toward 1.8 (age 20 gives 2.9); afterwards
            // it breathes between 3.0 and 3.9 around 3.45.
            double radius = forming
                    ? 4.0D - (age / 40.0D) * 2.2D
                    : 3.45D + 0.45D * Math.sin(age * 0.071D + altar.visualSeed() * 0.0003D);
            double x = altar.m_20185_() + Math.cos(angle) * radius;
            double z = altar.m_20189_() + Math.sin(angle) * radius;
            // Velocity points inward toward the altar with a slight lift, normalised and scaled to
            // length 0.12.
            Vec3 velocity = new Vec3(altar.m_20185_() - x, 0.12D, altar.m_20189_() - z)
                    .m_82541_().m_82490_(0.12D);
            // A count of zero makes the three offset arguments act as the particle's motion, so
            // each point drifts along the computed velocity.
            level.m_8767_(ModParticles.AMBIENT_QI.get(), x, altar.m_20186_() + 0.16D, z,
                    0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0D);
        }
    }

    private static void spawnPulseFeedback(ServerLevel level, SpiritAltarEntity altar,
                                           List<LivingEntity> recipients) {
        level.m_6263_(null, altar.m_20185_(), altar.m_20186_() + 1.0D, altar.m_20189_(),
                SoundEvents.f_144243_, SoundSource.NEUTRAL, 0.82F, 1.62F);
        // Ribbons go to at most 48 recipients, nearest first by squared distance, with UUID
        // breaking ties so the choice is stable.
        List<LivingEntity> selected = recipients.stream()
                .sorted(Comparator.comparingDouble((LivingEntity recipient) -> recipient.m_20280_(altar))
                        .thenComparing(Entity::m_20148_))
                .limit(MAX_VISUAL_RIBBONS)
                .toList();

        // One shared budget of up to 96 particles is split across ribbons; a smaller grant from
        // the per-tick budget shortens them.
        int budget = claimParticleBudget(level, MAX_RIBBON_PARTICLES);
        int remainingRecipients = selected.size();
        Vec3 start = altar.m_20182_().m_82520_(0.0D, 1.18D, 0.0D);
        for (LivingEntity recipient : selected) {
            if (budget <= 0) {
                break;
            }
            Vec3 end = recipient.m_20182_().m_82520_(0.0D, recipient.m_20206_() * 0.55D, 0.0D);
            boolean bonus = receivesOwnerBonus(level, altar, recipient);
            // Each ribbon takes an even share of what remains, clamped to 1 to 8; with 96
            // particles and 20 recipients the first gets 4, and with 5 recipients each gets 8.
            int samples = Math.min(8, Math.max(1, budget / Math.max(1, remainingRecipients)));
            for (int sample = 1; sample <= samples; sample++) {
                // Samples run from 1 to the count, so the first point is off the altar and the
                // last lands on the recipient at 55 percent of its height.
                double t = sample / (double) samples;
                // The ribbon is lifted by sin(πt) times 0.34, peaking 0.34 blocks above the
                // straight line at the midpoint.
                Vec3 point = start.m_165921_(end, t).m_82520_(0.0D, Math.sin(Math.PI * t) * 0.34D, 0.0D);
                // Bonus recipients get the plain qi particle and others the wood variant,
                // recomputing the same bonus rule the pulse used.
                level.m_8767_(bonus ? ModParticles.AMBIENT_QI.get()
                                : ModParticles.AMBIENT_QI_WOOD.get(),
                        point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.012D, 0.012D, 0.012D, 0.0D);
            }
            budget -= samples;
            remainingRecipients--;
        }
    }

    public static void spawnHitFeedback(ServerLevel level, SpiritAltarEntity altar,
                                        float amount, boolean terminal) {
        // Terminal hits produce nothing here; a destroyed altar gets its feedback through finish.
        if (terminal) {
            return;
        }
        // At half health or below the hit turns urgent: red, larger dust and a lower pitch.
        boolean urgent = altar.healthFraction() <= 0.5F;
        // Volume rises with damage and caps at 0.86 from 16.8 damage upward; 6 damage gives 0.68.
        level.m_6263_(null, altar.m_20185_(), altar.m_20186_() + 0.75D, altar.m_20189_(),
                SoundEvents.f_144245_, SoundSource.BLOCKS,
                0.58F + Math.min(0.28F, amount / 60.0F), urgent ? 0.72F : 1.18F);
        DustParticleOptions dust = urgent
                ? new DustParticleOptions(new Vector3f(0.95F, 0.12F, 0.08F), 1.15F)
                : new DustParticleOptions(new Vector3f(0.22F, 0.92F, 0.48F), 0.95F);
        // Requests 8 plus the rounded-up quarter of the damage, so 10 damage asks for 11
        // particles.
        int particles = claimParticleBudget(level, 8 + Mth.m_14167_(amount * 0.25F));
        if (particles > 0) {
            level.m_8767_(dust, altar.m_20185_(), altar.m_20186_() + 0.92D, altar.m_20189_(),
                    particles, 0.58D, 0.66D, 0.58D, 0.035D);
        }
    }

    private static void spawnTerminalFeedback(ServerLevel level, SpiritAltarEntity altar,
                                              SpiritAltarEntity.ReleaseReason reason) {
        // Only DESTROYED and EXPIRED releases make sound and particles; REPLACED and TEST_CLEANUP
        // release silently.
        if (reason == SpiritAltarEntity.ReleaseReason.DESTROYED) {
            level.m_6263_(null, altar.m_20185_(), altar.m_20186_() + 0.65D, altar.m_20189_(),
                    SoundEvents.f_144103_, SoundSource.BLOCKS, 1.0F, 0.62F);
            int particles = claimParticleBudget(level, 34);
            if (particles > 0) {
                level.m_8767_(ParticleTypes.f_123797_, altar.m_20185_(), altar.m_20186_() + 1.05D,
                        altar.m_20189_(), particles, 0.86D, 0.82D, 0.86D, 0.18D);
            }
        } else if (reason == SpiritAltarEntity.ReleaseReason.EXPIRED) {
            level.m_6263_(null, altar.m_20185_(), altar.m_20186_() + 0.45D, altar.m_20189_(),
                    SoundEvents.f_11738_, SoundSource.BLOCKS, 0.72F, 1.42F);
            int particles = claimParticleBudget(level, 22);
            if (particles > 0) {
                level.m_8767_(ParticleTypes.f_123809_, altar.m_20185_(), altar.m_20186_() + 0.78D,
                        altar.m_20189_(), particles, 0.55D, 0.58D, 0.55D, 0.04D);
            }
        }
    }

    /**
     * Non-positive requests and a null level get nothing without touching the budget.
     */
    private static int claimParticleBudget(ServerLevel level, int requested) {
        if (level == null || requested <= 0) {
            return 0;
        }
        ParticleBudget budget = PARTICLE_BUDGETS.computeIfAbsent(level.m_46472_(),
                ignored -> new ParticleBudget());
        // The lock makes the reset and deduction atomic across threads sharing this level's
        // budget.
        synchronized (budget) {
            long now = level.m_46467_();
            // A new game time refills the budget to 512; the initial Long.MIN_VALUE forces a
            // refill on the first claim.
            if (budget.gameTime != now) {
                budget.gameTime = now;
                budget.remaining = MAX_LEVEL_VISUAL_PARTICLES_PER_TICK;
            }
            // Grants the lesser of the request and what remains; with 500 already used, a request
            // of 32 receives 12.
            int granted = Math.min(requested, Math.max(0, budget.remaining));
            budget.remaining -= granted;
            return granted;
        }
    }

    private static void notifyTerminal(MinecraftServer server, @Nullable UUID ownerId,
                                       SpiritAltarEntity.ReleaseReason reason) {
        if (ownerId == null) {
            return;
        }
        // The owner is first looked up as a loaded entity in any level; if that is not a player,
        // the server's player list is asked by UUID.
        ServerPlayer player = findLoadedOwner(server, ownerId) instanceof ServerPlayer found
                ? found : server.m_6846_().m_11259_(ownerId);
        if (player == null) {
            return;
        }
        // Only destruction and expiry produce an owner message; other terminal reasons stay
        // silent.
        if (reason == SpiritAltarEntity.ReleaseReason.DESTROYED) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.spirit_altar.destroyed"), true);
        } else if (reason == SpiritAltarEntity.ReleaseReason.EXPIRED) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.spirit_altar.expired"), true);
        }
    }

    @Nullable
    private static Entity findLoadedOwner(MinecraftServer server, UUID ownerId) {
        // Returns the first match across all server levels that has not been removed.
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(ownerId);
            if (entity != null && !entity.m_213877_()) {
                return entity;
            }
        }
        return null;
    }

    private static void notifyFailure(@Nullable ServerPlayer player, FailureReason reason) {
        if (player == null || reason == null || reason == FailureReason.SUCCESS) {
            return;
        }
        // SPAWN_REJECTED shares the insufficient-space message, so players see no separate text
        // for spawn refusal.
        String key = switch (reason) {
            case INVALID_GROUND -> "message.teldavo_cultivation.spirit_altar.invalid_ground";
            case INSUFFICIENT_SPACE, SPAWN_REJECTED ->
                    "message.teldavo_cultivation.spirit_altar.insufficient_space";
            case ENEMY_DOME -> "message.teldavo_cultivation.spirit_altar.enemy_dome";
            case CASTER_LOCKED -> "message.teldavo_cultivation.spirit_altar.locked";
            case SUCCESS -> null;
        };
        if (key != null) {
            player.m_5661_(Component.m_237115_(key), true);
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client levels, other entities and altars mid-deploy are ignored; deploy registers its
        // own altar.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof SpiritAltarEntity altar)
                || PENDING_DEPLOYMENTS.contains(altar.m_20148_())) {
            return;
        }
        // Active altars go through the full registration and conflict resolution; released ones
        // only get their chunk ticket back, not a registry slot.
        if (altar.isActivePhase()) {
            registerLoaded(level, altar);
        } else {
            ensureForcedChunk(level, altar, false);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof SpiritAltarEntity altar)) {
            return;
        }
        // Both registries are always cleared on leave, whatever the removal reason.
        unregister(level, altar);
        // An altar that only unloaded with its chunk keeps its chunk ticket.
        if (altar.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
            releaseForcedChunk(altar);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per tick at the start phase, on server levels only.
        if (event.phase != TickEvent.Phase.START || event.level.f_46443_
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        Set<SpiritAltarEntity> altars = ACTIVE_ALTARS.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        // Drops removed, no longer active or moved altars from this level's set; the owner map is
        // pruned lazily by activeAltar instead.
        altars.removeIf(altar -> altar.m_213877_() || !altar.isActivePhase() || altar.m_9236_() != level);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Only the registries are cleared; entities are not discarded while the server stops.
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
        // The level's whole set is detached first; each altar is then finished, which with
        // TEST_CLEANUP also discards it.
        Set<SpiritAltarEntity> altars = ACTIVE_ALTARS.remove(level.m_46472_());
        if (altars != null) {
            for (SpiritAltarEntity altar : new ArrayList<>(altars)) {
                finish(altar, SpiritAltarEntity.ReleaseReason.TEST_CLEANUP);
            }
        }
        // Owner entries for altars in this level, or already removed, are dropped, including ones
        // the set missed.
        ACTIVE_BY_OWNER.entrySet().removeIf(entry -> {
            SpiritAltarEntity altar = entry.getValue();
            return altar == null || altar.m_9236_() == level || altar.m_213877_();
        });
        // Iterates a snapshot and releases only tickets for this level that are still recorded, so
        // a ticket already freed by a leave event is not withdrawn twice.
        for (Map.Entry<UUID, ForcedChunk> entry : new ArrayList<>(FORCED_CHUNKS.entrySet())) {
            ForcedChunk forced = entry.getValue();
            if (forced.level() == level && FORCED_CHUNKS.remove(entry.getKey(), forced)) {
                ForgeChunkManager.forceChunk(level, "teldavo_cultivation", entry.getKey(),
                        forced.x(), forced.z(), false, true);
            }
        }
    }

    public static void clearOwnerForGameTest(@Nullable Entity owner) {
        if (owner == null) {
            return;
        }
        // Reads the owner map directly, so a stale entry is still passed to finish, which ignores
        // it if the altar is no longer active.
        SpiritAltarEntity altar = ACTIVE_BY_OWNER.get(owner.m_20148_());
        if (altar != null) {
            finish(altar, SpiritAltarEntity.ReleaseReason.TEST_CLEANUP);
        }
    }

    public static boolean hasForcedChunkForGameTest(@Nullable SpiritAltarEntity altar) {
        // True only while a ticket record exists for this altar UUID, whether it was added fresh
        // or kept on reload.
        return altar != null && FORCED_CHUNKS.containsKey(altar.m_20148_());
    }

    private static final class ParticleBudget {
        /**
         * Long.MIN_VALUE never equals a real game time, so the first claim always refills the
         * budget.
         */
        private long gameTime = Long.MIN_VALUE;
        private int remaining;
    }

    /**
     * Record equality compares the level reference and chunk coordinates, which is what lets
     * ensureForcedChunk skip an unchanged ticket.
     */
    private record ForcedChunk(ServerLevel level, int x, int z) {
    }
}
