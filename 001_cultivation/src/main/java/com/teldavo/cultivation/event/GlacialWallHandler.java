/*
 * Places and defends ice walls made of segment entities, and intercepts enemy projectiles that
 * would cross them. The cast entry points check the caster's locks, then search for a grounded row
 * of support blocks. deploy spawns one segment per column under a shared wall id, then trims each
 * owner's walls to the newest two across all dimensions. Two static per-dimension registries are
 * filled by the join and leave events and read each server level tick. The tick resolves each
 * registered projectile's predicted sweeps against the nearest wall, block, entity, dome or seal
 * contact. Both registries are emptied on level unload, server stop and game-test clearing.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.entity.BuddhaFireLotusEntity;
import com.teldavo.cultivation.entity.GlacialWallSegmentEntity;
import com.teldavo.cultivation.entity.GreatFireballEntity;
import com.teldavo.cultivation.entity.IceSwordProjectileEntity;
import com.teldavo.cultivation.entity.MeteorEntity;
import com.teldavo.cultivation.entity.PalmThunderOrbEntity;
import com.teldavo.cultivation.entity.SkySplittingSwordAuraEntity;
import com.teldavo.cultivation.entity.SurgingWaveProjectileEntity;
import com.teldavo.cultivation.entity.TeldavoFireballEntity;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.world.entity.projectile.Fireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * 坚冰壁全局事件协调器。
 *
 * 这里集中处理部署坐标验证、共同部署的分段实体、单人两面上限、坚冰壁包围盒内的弹射物拦截，
 * 以及维度卸载/测试结束时的全局清理。每帧只检查每个维度自身登记的分段实体和弹射物，
 * 而不是扫描整个世界。投射物的威力查询委托给 {@link SectProtectionDomeHandler}。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class GlacialWallHandler {
    /**
     * Length in blocks of the player's eye ray that picks the wall's ground block.
     */
    public static final double PLAYER_RANGE = 12.0D;
    /**
     * Number of columns in a spell-cast wall; talisman casts pass their own count instead.
     */
    public static final int SEGMENT_COUNT = 5;
    /**
     * Active walls one owner may keep; enforceWallLimit releases older walls beyond this, counting
     * walls in every dimension.
     */
    public static final int MAX_WALLS_PER_CASTER = 2;

    /**
     * Tolerance for comparing sweep fractions: values within it count as a tie, and ties are
     * settled by entity id or by winsExactTie.
     */
    private static final double CONTACT_EPSILON = 1.0E-7D;
    /**
     * Substituted whenever a segment seed would be zero, so no segment receives seed 0.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x474c_574c;

    /**
     * Per-dimension sets of segment entities, filled on entity join and pruned on leave and at
     * each level tick. Concurrent sets let removeIf and iteration run without a separate lock.
     */
    private static final Map<ResourceKey<Level>, Set<GlacialWallSegmentEntity>> ACTIVE_SEGMENTS =
            new ConcurrentHashMap<>();
    /**
     * Per-dimension sets of projectiles that SectProtectionDomeHandler counts as barrier
     * projectiles, kept the same way as ACTIVE_SEGMENTS.
     */
    private static final Map<ResourceKey<Level>, Set<Entity>> ACTIVE_PROJECTILES =
            new ConcurrentHashMap<>();

    private GlacialWallHandler() {
    }

    /**
     * Same as castPlayer.
     */
    public static CastResult cast(ServerPlayer caster) {
        return castPlayer(caster);
    }

    /**
     * Player cast: a dead, removed, spirit-locked, time-stopped or water-imprisoned caster fails
     * as CASTER_LOCKED without a chat message. Only a placement failure is reported to the player
     * here.
     */
    public static CastResult castPlayer(ServerPlayer caster) {
        if (caster == null || !caster.m_6084_() || caster.m_213877_()) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        if (SpiritLockHandler.isEntityLocked(caster) || TimeStasisHandler.isEntityStopped(caster)
                || WaterPrisonHandler.isImprisoned(caster)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        PlacementResult placement = findPlayerPlacement(caster);
        if (!placement.success()) {
            notifyFailure(caster, placement.reason());
            return CastResult.failure(placement.reason());
        }
        return deploy(caster.m_284548_(), caster, placement);
    }

    /**
     * NPC cast aimed at a threat; both entities must be alive and not removed. No failure is
     * reported to anyone, and the result carries the reason.
     */
    public static CastResult castNpc(LivingEntity caster, LivingEntity threat) {
        if (caster == null || threat == null || !caster.m_6084_() || caster.m_213877_()
                || !threat.m_6084_() || threat.m_213877_()) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        if (!(caster.m_9236_() instanceof ServerLevel level) || SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster) || WaterPrisonHandler.isImprisoned(caster)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        PlacementResult placement = findNpcPlacement(caster, threat);
        if (!placement.success()) {
            return CastResult.failure(placement.reason());
        }
        return deploy(level, caster, placement);
    }

    /**
     * A talisman's wall: grounded at the desired point and facing along the direction, with the
     * talisman's (odd) segment count and the spell's own lifetime (the duration modifier does not
     * reach the wall). The same lock checks as an NPC cast.
     */
    public static CastResult castTalisman(LivingEntity caster, Vec3 desired, Vec3 direction, int segmentCount,
            int durationMultiplier) {
        if (caster == null || desired == null || direction == null || !caster.m_6084_() || caster.m_213877_()) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        if (!(caster.m_9236_() instanceof ServerLevel level) || SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster) || WaterPrisonHandler.isImprisoned(caster)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        PlacementResult placement = findGroundedPlacement(level, caster, desired, direction, segmentCount);
        if (!placement.success()) {
            return CastResult.failure(placement.reason());
        }
        return deploy(level, caster, placement);
    }

    /**
     * Read-only pre-check for NPC AI: it runs the same placement search as castNpc but spawns
     * nothing. Its lock checks are fewer than castNpc's.
     */
    public static boolean canNpcCastAtTarget(@Nullable LivingEntity caster, @Nullable LivingEntity threat) {
        if (caster == null || threat == null || !caster.m_6084_() || !threat.m_6084_()
                || SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)) {
            return false;
        }
        return findNpcPlacement(caster, threat).success();
    }

    /**
     * Casts a colliders-only ray, ignoring fluids, from the eye along the look vector. Only a hit
     * on a block's top face is accepted, and that block becomes the centre support.
     */
    public static PlacementResult findPlayerPlacement(ServerPlayer caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        Vec3 eye = caster.m_146892_();
        Vec3 end = eye.m_82549_(caster.m_20154_().m_82490_(PLAYER_RANGE));
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hit.m_6662_() != HitResult.Type.BLOCK || hit.m_82434_() != Direction.UP) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        return buildPlacement(level, caster, hit.m_82425_(), caster.m_20154_(), SEGMENT_COUNT);
    }

    /**
     * Aims the wall between caster and threat using only the horizontal offset. It tries three
     * distances along that line and returns the first that places. Example: threat 10 blocks away
     * gives base 5, so it tries 5, 4 and 6; at 30 blocks base clamps to 11, giving 11, 10 and
     * 11.5; at 3 blocks it tries 2, 1.5 and 3.
     */
    public static PlacementResult findNpcPlacement(LivingEntity caster, LivingEntity threat) {
        if (caster == null || threat == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        Vec3 horizontal = threat.m_20182_().m_82546_(caster.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        double distance = horizontal.m_82553_();
        // Below 0.25 blocks the horizontal direction cannot be normalised reliably, so the cast
        // fails.
        if (distance < 0.25D) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        Vec3 direction = horizontal.m_82490_(1.0D / distance);
        double base = Mth.m_14008_(distance * 0.5D, 2.0D, 11.0D);
        double[] offsets = new double[]{base, Math.max(1.5D, base - 1.0D), Math.min(11.5D, base + 1.0D)};
        // When every distance fails, the most informative reason wins: ENEMY_DOME over
        // INSUFFICIENT_SPACE over INVALID_GROUND.
        FailureReason bestFailure = FailureReason.INVALID_GROUND;
        for (double offset : offsets) {
            Vec3 desired = caster.m_20182_().m_82549_(direction.m_82490_(offset));
            PlacementResult result = findGroundedPlacement(level, caster, desired, direction, SEGMENT_COUNT);
            if (result.success()) {
                return result;
            }
            if (result.reason() == FailureReason.ENEMY_DOME) {
                bestFailure = FailureReason.ENEMY_DOME;
            } else if (result.reason() == FailureReason.INSUFFICIENT_SPACE
                    && bestFailure != FailureReason.ENEMY_DOME) {
                bestFailure = FailureReason.INSUFFICIENT_SPACE;
            }
        }
        return PlacementResult.failure(bestFailure);
    }

    /**
     * Scans downward from one block above the desired point for up to nine levels, staying below
     * the build limit. The first supporting block found decides the outcome, even when a lower
     * block would have fit. Example: desired y 64.3 starts at 65 and stops at 57.
     */
    private static PlacementResult findGroundedPlacement(ServerLevel level, LivingEntity caster,
                                                         Vec3 desired, Vec3 look, int segmentCount) {
        int startY = Math.min(level.m_151558_() - 4, Mth.m_14107_(desired.f_82480_ + 1.0D));
        int minY = Math.max(level.m_141937_(), startY - 8);
        FailureReason bestFailure = FailureReason.INVALID_GROUND;
        for (int y = startY; y >= minY; y--) {
            BlockPos ground = BlockPos.m_274561_(desired.f_82479_, y, desired.f_82481_);
            if (!isSupportingGround(level, ground)) {
                continue;
            }
            PlacementResult result = buildPlacement(level, caster, ground, look, segmentCount);
            if (result.success()) {
                return result;
            }
            bestFailure = result.reason();
            // Stop at the first ground found; its failure reason is final rather than searching
            // lower.
            break;
        }
        return PlacementResult.failure(bestFailure);
    }

    private static PlacementResult buildPlacement(ServerLevel level, LivingEntity caster,
                                                  BlockPos centerGround, Vec3 horizontalLook, int segmentCount) {
        // The wall runs along the tangent, across the dominant horizontal look axis. Its columns
        // (five for the spell) sit at offsets -count/2 to count/2 from centerGround.
        Direction tangent = tangentDirection(horizontalLook);
        Vec3 normal = wallNormal(horizontalLook, tangent);
        // The lists are sized for the spell's count; talisman counts simply grow them.
        List<BlockPos> anchors = new ArrayList<>(SEGMENT_COUNT);
        List<AABB> volumes = new ArrayList<>(SEGMENT_COUNT);
        // The loop builds count/2*2+1 columns, so an odd count gives exactly that many. Example
        // with look (0.8, 0, 0.2): the tangent is SOUTH, so columns sit at z offsets -2..2 from
        // the centre and the normal is (1, 0, 0).
        for (int offset = -segmentCount / 2; offset <= segmentCount / 2; offset++) {
            BlockPos support = centerGround.m_5484_(tangent, offset);
            // Every support must pass the border check and be supporting ground. A single gap
            // among the columns fails the whole wall as INVALID_GROUND.
            if (!level.m_6857_().m_61937_(support) || !isSupportingGround(level, support)) {
                return PlacementResult.failure(FailureReason.INVALID_GROUND);
            }
            // Each segment stands on top of its support block.
            BlockPos anchor = support.m_7494_();
            anchors.add(anchor.m_7949_());
            volumes.add(volumeAt(anchor));
        }
        for (int i = 0; i < anchors.size(); i++) {
            BlockPos anchor = anchors.get(i);
            // Each column needs three in-border cells free of collision for the caster.
            for (int y = 0; y < 3; y++) {
                BlockPos space = anchor.m_6630_(y);
                if (!level.m_6857_().m_61937_(space) || blocksConstruct(level, caster, space)) {
                    return PlacementResult.failure(FailureReason.INSUFFICIENT_SPACE);
                }
            }
            // The column volume is shrunk by 1e-4, so a wall whose faces only touch this column
            // does not count as overlapping.
            AABB volume = volumes.get(i).m_82406_(1.0E-4D);
            if (!level.m_6443_(GlacialWallSegmentEntity.class, volume,
                    GlacialWallSegmentEntity::isWallActive).isEmpty()) {
                return PlacementResult.failure(FailureReason.INSUFFICIENT_SPACE);
            }
        }
        // The dome check sees every column volume together, after all local checks have passed.
        if (!SectProtectionDomeHandler.canDeployAnchoredConstruct(level, caster, volumes)) {
            return PlacementResult.failure(FailureReason.ENEMY_DOME);
        }
        return new PlacementResult(FailureReason.SUCCESS, List.copyOf(anchors), tangent, normal);
    }

    /**
     * Ground must be a non-air block with no fluid and a sturdy top face.
     */
    private static boolean isSupportingGround(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && state.m_60819_().m_76178_()
                && state.m_60783_(level, pos, Direction.UP);
    }

    /**
     * The two barrier block types never block construction. Any other block blocks it when its
     * collision shape for the caster is non-empty.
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
     * Chooses the wall's run direction perpendicular to the dominant horizontal look axis. An
     * exact tie between |x| and |z| falls to the z branch. Because the columns are symmetric, the
     * tangent's sign only flips the segment index order.
     */
    private static Direction tangentDirection(Vec3 look) {
        if (Math.abs(look.f_82479_) > Math.abs(look.f_82481_)) {
            return look.f_82479_ >= 0.0D ? Direction.SOUTH : Direction.NORTH;
        }
        return look.f_82481_ >= 0.0D ? Direction.WEST : Direction.EAST;
    }

    /**
     * The outward normal points along the look's sign on the axis that the tangent does not use. A
     * zero component counts as positive.
     */
    private static Vec3 wallNormal(Vec3 look, Direction tangent) {
        if (tangent.m_122434_() == Direction.Axis.Z) {
            return new Vec3(look.f_82479_ >= 0.0D ? 1.0D : -1.0D, 0.0D, 0.0D);
        }
        return new Vec3(0.0D, 0.0D, look.f_82481_ >= 0.0D ? 1.0D : -1.0D);
    }

    /**
     * One block wide and deep and three blocks tall, matching the space check in buildPlacement.
     */
    private static AABB volumeAt(BlockPos anchor) {
        return new AABB(anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_(),
                anchor.m_123341_() + 1.0D, anchor.m_123342_() + 3.0D, anchor.m_123343_() + 1.0D);
    }

    /**
     * Shared final step of every cast. The inner-world rules are checked first. All segments of
     * one wall share a random UUID and the current game time. The limit on walls per owner is
     * enforced only after the whole wall has spawned.
     */
    private static CastResult deploy(ServerLevel level, LivingEntity caster, PlacementResult placement) {
        if (!InnerWorldDeploymentRules.canDeploy(level, Spell.GLACIAL_WALL)) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        UUID wallId = UUID.randomUUID();
        long created = level.m_46467_();
        int baseSeed = caster.m_217043_().m_188502_();
        if (baseSeed == 0) {
            baseSeed = NON_ZERO_SEED_FALLBACK;
        }
        List<GlacialWallSegmentEntity> spawned = new ArrayList<>(SEGMENT_COUNT);
        for (int i = 0; i < placement.anchors().size(); i++) {
            GlacialWallSegmentEntity segment = new GlacialWallSegmentEntity(
                    ModEntities.GLACIAL_WALL_SEGMENT.get(), level);
            int seed = mixSeed(baseSeed, i);
            segment.configure(caster, wallId, created, placement.anchors().get(i), placement.normal(), i, seed);
            // If the level rejects any segment, that segment and all earlier ones are discarded,
            // so no partial wall survives. A player caster is told there is insufficient space.
            if (!level.m_7967_(segment)) {
                segment.discardImmediately();
                spawned.forEach(GlacialWallSegmentEntity::discardImmediately);
                if (caster instanceof ServerPlayer player) {
                    notifyFailure(player, FailureReason.INSUFFICIENT_SPACE);
                }
                return CastResult.failure(FailureReason.SPAWN_REJECTED);
            }
            spawned.add(segment);
        }
        // Runs after spawning, so the new wall counts toward the limit and an older wall is the
        // one released.
        enforceWallLimit(level.m_7654_(), caster.m_20148_());
        playDeployment(level, caster, spawned);
        return new CastResult(true, FailureReason.SUCCESS, List.copyOf(spawned));
    }

    /**
     * Derives a per-index seed by xor, shift and multiply mixing, so segments of one wall get
     * different seeds from one base. A zero result is replaced by the fallback xored with the
     * index.
     */
    private static int mixSeed(int base, int index) {
        int mixed = base ^ ((index + 1) * 0x9e37_79b9);
        mixed ^= mixed >>> 16;
        mixed *= 0x7feb_352d;
        mixed ^= mixed >>> 15;
        return mixed == 0 ? NON_ZERO_SEED_FALLBACK ^ index : mixed;
    }

    /**
     * Cues are played at the middle segment, using the player or hostile sound source by caster
     * type. Ice and snowflake particles are sent at each segment's base.
     */
    private static void playDeployment(ServerLevel level, LivingEntity caster,
                                       List<GlacialWallSegmentEntity> segments) {
        SoundSource source = caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        if (!segments.isEmpty()) {
            Vec3 center = segments.get(segments.size() / 2).m_20182_();
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11986_,
                    source, 1.05F, 0.66F);
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_144203_,
                    source, 0.92F, 0.58F);
        }
        BlockParticleOption ice = new BlockParticleOption(ParticleTypes.f_123794_,
                Blocks.f_50568_.m_49966_());
        for (GlacialWallSegmentEntity segment : segments) {
            level.m_8767_(ice, segment.m_20185_(), segment.m_20186_() + 0.12D, segment.m_20189_(),
                    8, 0.38D, 0.08D, 0.38D, 0.055D);
            level.m_8767_(ParticleTypes.f_175821_, segment.m_20185_(), segment.m_20186_() + 0.18D,
                    segment.m_20189_(), 5, 0.4D, 0.1D, 0.4D, 0.04D);
        }
    }

    /**
     * Groups every active segment of the owner, in all dimensions, by wall id. Groups are ordered
     * oldest first by creation time, then by the id of the first segment seen, then by the wall id
     * string. All but the last two are released as REPLACED. Example: walls created at ticks 100,
     * 200 and 300 give removeCount 1, so the tick-100 wall is released.
     */
    private static void enforceWallLimit(MinecraftServer server, UUID ownerId) {
        Map<UUID, WallGroup> groups = new LinkedHashMap<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof GlacialWallSegmentEntity segment)
                        || !segment.isWallActive() || !ownerId.equals(segment.ownerUuid())) {
                    continue;
                }
                // firstEntityId is the id of whichever segment of the wall the iteration met
                // first, not necessarily the lowest id.
                groups.computeIfAbsent(segment.wallId(), ignored ->
                                new WallGroup(segment.wallId(), segment.createdGameTime(),
                                        segment.m_19879_(), new ArrayList<>()))
                        .add(segment);
            }
        }
        List<WallGroup> ordered = new ArrayList<>(groups.values());
        ordered.sort(Comparator.comparingLong(WallGroup::createdGameTime)
                .thenComparingInt(WallGroup::firstEntityId)
                .thenComparing(group -> group.wallId().toString()));
        int removeCount = Math.max(0, ordered.size() - MAX_WALLS_PER_CASTER);
        for (int i = 0; i < removeCount; i++) {
            for (GlacialWallSegmentEntity segment : ordered.get(i).segments()) {
                segment.release(GlacialWallSegmentEntity.ReleaseReason.REPLACED);
            }
        }
    }

    /**
     * Scans the whole level rather than the registry. The result is ordered by creation time, wall
     * id, then segment index, so segments of one wall stay contiguous. Null arguments give an
     * empty list.
     */
    public static List<GlacialWallSegmentEntity> activeSegments(ServerLevel level, UUID ownerId) {
        if (level == null || ownerId == null) {
            return List.of();
        }
        List<GlacialWallSegmentEntity> result = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof GlacialWallSegmentEntity segment && segment.isWallActive()
                    && ownerId.equals(segment.ownerUuid())) {
                result.add(segment);
            }
        }
        result.sort(Comparator.comparingLong(GlacialWallSegmentEntity::createdGameTime)
                .thenComparing(wallSegment -> wallSegment.wallId().toString())
                .thenComparingInt(GlacialWallSegmentEntity::segmentIndex));
        return List.copyOf(result);
    }

    /**
     * Segments of one wall in this level, ordered by segment index; null arguments give an empty
     * list.
     */
    public static List<GlacialWallSegmentEntity> activeSegmentsForWall(ServerLevel level, UUID wallId) {
        if (level == null || wallId == null) {
            return List.of();
        }
        List<GlacialWallSegmentEntity> result = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof GlacialWallSegmentEntity segment && segment.isWallActive()
                    && wallId.equals(segment.wallId())) {
                result.add(segment);
            }
        }
        result.sort(Comparator.comparingInt(GlacialWallSegmentEntity::segmentIndex));
        return List.copyOf(result);
    }

    /**
     * Registers server-side segments and barrier projectiles in their dimension's set. An entity
     * may enter both sets.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_ || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity instanceof GlacialWallSegmentEntity segment) {
            ACTIVE_SEGMENTS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                    .add(segment);
        }
        if (SectProtectionDomeHandler.isBarrierProjectile(entity)) {
            ACTIVE_PROJECTILES.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                    .add(entity);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity instanceof GlacialWallSegmentEntity segment) {
            Set<GlacialWallSegmentEntity> active = ACTIVE_SEGMENTS.get(level.m_46472_());
            if (active != null) {
                active.remove(segment);
            }
        }
        // Any entity leaving is dropped from the projectile set; removing an absent one has no
        // effect.
        Set<Entity> projectiles = ACTIVE_PROJECTILES.get(level.m_46472_());
        if (projectiles != null) {
            projectiles.remove(entity);
        }
    }

    /**
     * At the start of each server level tick, pending projectile contacts against walls are
     * resolved at highest priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.START || event.level.f_46443_
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        Set<GlacialWallSegmentEntity> tracked = ACTIVE_SEGMENTS.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        // Prune segments that were removed, deactivated or moved to another level, so every later
        // step sees only live walls of this level.
        tracked.removeIf(trackedSegment -> trackedSegment.m_213877_()
                || !trackedSegment.isWallActive()
                || trackedSegment.m_9236_() != level);
        if (tracked.isEmpty()) {
            return;
        }
        List<GlacialWallSegmentEntity> orderedSegments = new ArrayList<>(tracked);
        // Entity-id order fixes the tie-break order and makes results repeatable between runs.
        orderedSegments.sort(Comparator.comparingInt(Entity::m_19879_));

        Set<Entity> projectiles = ACTIVE_PROJECTILES.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        projectiles.removeIf(trackedProjectile -> trackedProjectile.m_213877_()
                || !trackedProjectile.m_6084_()
                || trackedProjectile.m_9236_() != level
                || !SectProtectionDomeHandler.isBarrierProjectile(trackedProjectile));
        if (projectiles.isEmpty()) {
            return;
        }
        // Broad phase: one box spanning every active segment's hitbox in this level.
        AABB wallBounds = null;
        for (GlacialWallSegmentEntity segment : tracked) {
            wallBounds = wallBounds == null ? segment.wallHitbox()
                    : wallBounds.m_82367_(segment.wallHitbox());
        }
        if (wallBounds == null) {
            return;
        }
        // Copied into a variable that is never reassigned so the lambda below can read it.
        AABB indexedWallBounds = wallBounds;
        List<Entity> orderedProjectiles = new ArrayList<>(projectiles);
        orderedProjectiles.sort(Comparator.comparingInt(Entity::m_19879_));
        for (Entity projectile : orderedProjectiles) {
            List<ProjectileCountermeasureRules.PredictedSweep> sweeps =
                    ProjectileCountermeasureRules.predictedSweeps(level, projectile);
            if (sweeps.isEmpty() || TimeStasisHandler.isEntityStopped(projectile)) {
                continue;
            }
            // Sky-splitting sword auras skip the broad phase and always go through the full
            // per-segment test. Other projectiles need a sweep box, inflated by their reach plus
            // 0.05, that touches the union box.
            boolean intersects = projectile instanceof SkySplittingSwordAuraEntity;
            if (!intersects) {
                double reach = ProjectileCountermeasureRules.countermeasureReach(projectile);
                intersects = sweeps.stream().anyMatch(sweep -> new AABB(sweep.start(), sweep.end())
                        .m_82400_(reach + 0.05D).m_82381_(indexedWallBounds));
            }
            if (!intersects) {
                continue;
            }
            interceptProjectile(level, projectile, orderedSegments);
        }
    }

    /**
     * Handles the predicted sweeps in order. It moves to the next sweep only if the projectile is
     * still present, not marked processed, and isFirstTerminalContact still returns true for the
     * sweep just handled.
     */
    private static void interceptProjectile(ServerLevel level, Entity projectile,
                                            Iterable<GlacialWallSegmentEntity> segments) {
        for (ProjectileCountermeasureRules.PredictedSweep sweep :
                ProjectileCountermeasureRules.predictedSweeps(level, projectile)) {
            interceptProjectileSegment(level, projectile, segments, sweep);
            if (projectile.m_213877_() || ProjectileCountermeasureRules.isProcessed(projectile)
                    || !ProjectileCountermeasureRules.isFirstTerminalContact(
                            level, projectile, sweep.start(), sweep.end(), 1.0001D)) {
                return;
            }
        }
    }

    /**
     * Narrow phase for one sweep. It first finds the earliest contact with a segment the owner is
     * not authorized on. A contact from a block, entity, dome or the five-peaks seal that comes
     * first makes the wall yield. Otherwise the best segment takes damage and may finish the
     * projectile.
     */
    private static void interceptProjectileSegment(ServerLevel level, Entity projectile,
                                            Iterable<GlacialWallSegmentEntity> segments,
                                            ProjectileCountermeasureRules.PredictedSweep sweep) {
        if (projectile == null || projectile.m_213877_() || !projectile.m_6084_()) {
            return;
        }
        Vec3 start = sweep.start();
        Vec3 movement = sweep.movement();
        if (movement.m_82556_() < 1.0E-10D) {
            return;
        }
        Vec3 end = sweep.end();
        Entity owner = projectileOwner(projectile, level);
        double reach = ProjectileCountermeasureRules.countermeasureReach(projectile);
        BarrierContact best = null;
        for (GlacialWallSegmentEntity segment : segments) {
            // If the owner is missing or not living, every active segment counts; a living owner
            // is ignored by segments that authorize it.
            if (segment.isWallActive()
                    && (!(owner instanceof LivingEntity living) || !segment.isAuthorized(living))) {
                AABB wallHitbox = segment.wallHitbox();
                double fraction;
                Vec3 hit;
                if (projectile instanceof SkySplittingSwordAuraEntity sky) {
                    fraction = sky.firstExternalBarrierContactFraction(wallHitbox, start, end);
                    if (!Double.isFinite(fraction)) {
                        continue;
                    }
                    // For auras the hit point is the aura's contact point clamped onto the hitbox.
                    hit = closestPoint(wallHitbox, start.m_165921_(end, fraction));
                } else {
                    AABB expandedHitbox = wallHitbox.m_82400_(reach);
                    // Others test against the hitbox grown by their reach. A start inside the
                    // grown box counts as contact at fraction 0.
                    hit = expandedHitbox.m_82390_(start) ? start
                            : expandedHitbox.m_82371_(start, end).orElse(null);
                    if (hit == null) {
                        continue;
                    }
                    fraction = segmentFraction(start, end, hit);
                }
                // Earliest fraction wins; fractions within CONTACT_EPSILON count as a tie, settled
                // by the lower segment entity id.
                if (best == null || fraction < best.fraction() - CONTACT_EPSILON
                        || (Math.abs(fraction - best.fraction()) <= CONTACT_EPSILON
                        && segment.m_19879_() < best.segment().m_19879_())) {
                    best = new BarrierContact(segment, hit, fraction);
                }
            }
        }
        if (best == null) {
            return;
        }
        double peakFraction = FivePeaksSealHandler.firstSolidPeakContactFraction(
                level, projectile, start, end, owner);
        // The seal takes over only when it is hit strictly earlier; a tie stays with the wall.
        if (Double.isFinite(peakFraction)
                && peakFraction < best.fraction() - CONTACT_EPSILON) {
            return;
        }
        BlockHitResult solid = level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, projectile));
        LivingEntity livingOwner = owner instanceof LivingEntity living ? living : null;
        SectProtectionDomeHandler.BarrierHit dome =
                SectProtectionDomeHandler.findProjectileBarrier(level, projectile, start, end, livingOwner, reach);
        boolean continuingSweep = projectile instanceof SkySplittingSwordAuraEntity;
        // A solid block hit earlier or at the same fraction stops the projectile before the wall.
        // Auras skip this test and the entity test below, since they keep sweeping.
        if (!continuingSweep && solid.m_6662_() == HitResult.Type.BLOCK
                && contactWinsBeforeWall(segmentFraction(start, end, solid.m_82450_()),
                best.fraction(), true)) {
            return;
        }
        EntityContact entityContact = continuingSweep ? null
                : findFirstEntityContact(level, projectile, owner, start, end);
        // An entity must be strictly earlier to win; a tie goes to the wall.
        if (entityContact != null && contactWinsBeforeWall(entityContact.fraction(),
                best.fraction(), false)) {
            return;
        }
        // A dome earlier or tied takes the hit. Only an aura that can sweep up to the dome point
        // damages the dome and finishes here; other projectiles leave without acting.
        if (dome != null && contactWinsBeforeWall(dome.fraction(), best.fraction(), true)) {
            if (projectile instanceof SkySplittingSwordAuraEntity sky
                    && sky.sweepUntilExternalBarrier(level, start.m_165921_(end, dome.fraction()))) {
                float damage = Math.max(1.0F,
                        SectProtectionDomeHandler.barrierProjectileDamage(projectile));
                SectProtectionDomeHandler.consumeProjectileBarrierHit(level, dome, damage);
                SectProtectionDomeHandler.finishProjectileAtBarrier(projectile, dome.hitPos());
            }
            return;
        }
        // An aura that cannot sweep up to the wall contact leaves the wall untouched.
        if (projectile instanceof SkySplittingSwordAuraEntity sky
                && !sky.sweepUntilExternalBarrier(level, start.m_165921_(end, best.fraction()))) {
            return;
        }
        float damage = Math.max(1.0F, SectProtectionDomeHandler.barrierProjectileDamage(projectile));
        boolean fire = isFireProjectile(projectile);
        // Damage direction is the reverse of travel, normalised.
        Vec3 direction = movement.m_82556_() < 1.0E-10D ? Vec3.f_82478_ : movement.m_82541_().m_82490_(-1.0D);
        // The projectile is finished at the hit point only if the segment reports the damage as
        // applied.
        if (!best.segment().applyBarrierDamage(
                damage,
                fire,
                direction)) {
            return;
        }
        SectProtectionDomeHandler.finishProjectileAtBarrier(projectile, best.hit());
    }

    /**
     * 返回这段扫掠最先接触到的激活坚冰壁的段落参数，没有接触时返回 NaN。
     *
     * <p>该入口只查询接触位置，不修改坚冰壁。
     */
    public static double firstActiveWallContactFraction(ServerLevel level, Entity projectile,
                                                        Vec3 start, Vec3 end,
                                                        @Nullable Entity projectileOwner) {
        // Checks run in the same order as interceptProjectileSegment, but read only the registry
        // and skip seal, block and entity competition. Unlike the tick, the broad phase here is
        // the projectile's own box swept by the movement and grown by 0.05.
        if (level == null || projectile == null || start == null || end == null) return Double.NaN;
        Vec3 movement = end.m_82546_(start);
        // A near-zero movement has no defined contact along it.
        if (movement.m_82556_() < 1.0E-12D) return Double.NaN;
        Set<GlacialWallSegmentEntity> tracked = ACTIVE_SEGMENTS.get(level.m_46472_());
        if (tracked == null || tracked.isEmpty()) return Double.NaN;
        double reach = ProjectileCountermeasureRules.countermeasureReach(projectile);
        AABB sweptBounds = projectile.m_20191_().m_82369_(movement).m_82400_(0.05D);
        double best = Double.POSITIVE_INFINITY;
        for (GlacialWallSegmentEntity segment : tracked) {
            if (segment == null || segment.m_213877_() || !segment.isWallActive()
                    || segment.m_9236_() != level
                    || (projectileOwner instanceof LivingEntity living
                    && segment.isAuthorized(living))) {
                continue;
            }
            if (!(projectile instanceof SkySplittingSwordAuraEntity)
                    && !sweptBounds.m_82381_(segment.wallHitbox())) {
                continue;
            }
            double fraction;
            if (projectile instanceof SkySplittingSwordAuraEntity sky) {
                fraction = sky.firstExternalBarrierContactFraction(
                        segment.wallHitbox(), start, end);
            } else {
                AABB expanded = segment.wallHitbox().m_82400_(reach);
                Vec3 hit = expanded.m_82390_(start) ? start : expanded.m_82371_(start, end).orElse(null);
                fraction = hit == null ? Double.NaN : segmentFraction(start, end, hit);
            }
            if (Double.isFinite(fraction)) best = Math.min(best, fraction);
        }
        return Double.isFinite(best) ? best : Double.NaN;
    }

    /**
     * Clamps each coordinate into the box, giving the box point nearest the given point.
     */
    private static Vec3 closestPoint(AABB box, Vec3 point) {
        return new Vec3(
                Mth.m_14008_(point.f_82479_, box.f_82288_, box.f_82291_),
                Mth.m_14008_(point.f_82480_, box.f_82289_, box.f_82292_),
                Mth.m_14008_(point.f_82481_, box.f_82290_, box.f_82293_));
    }

    /**
     * Example: wall at 0.5 and contact at 0.49999995 fall within 1e-7, so they tie and the contact
     * wins only when winsExactTie is set; a contact at 0.4 wins either way.
     */
    private static boolean contactWinsBeforeWall(double contactFraction, double wallFraction,
                                                 boolean winsExactTie) {
        return contactFraction < wallFraction - CONTACT_EPSILON
                || (winsExactTie
                && Math.abs(contactFraction - wallFraction) <= CONTACT_EPSILON);
    }

    /**
     * Candidates come from the projectile box swept by the movement and grown by one block,
     * filtered by isEffectiveEntityContact. Each candidate box is grown by the contact inflation
     * and clipped against the segment. The earliest fraction wins, with ties to the lower entity
     * id; null means no contact.
     */
    @Nullable
    private static EntityContact findFirstEntityContact(ServerLevel level, Entity projectile,
                                                        @Nullable Entity owner, Vec3 start, Vec3 end) {
        Vec3 movement = end.m_82546_(start);
        AABB scan = projectile.m_20191_().m_82369_(movement).m_82400_(1.0D);
        EntityContact best = null;
        for (Entity candidate : level.m_6249_(projectile, scan,
                scanned -> isEffectiveEntityContact(level, projectile, owner, scanned))) {
            AABB contactBox = candidate.m_20191_()
                    .m_82400_(entityContactInflation(projectile));
            Vec3 hit = contactBox.m_82390_(start) ? start
                    : contactBox.m_82371_(start, end).orElse(null);
            if (hit == null) {
                continue;
            }
            double fraction = segmentFraction(start, end, hit);
            if (best == null || fraction < best.fraction() - CONTACT_EPSILON
                    || (Math.abs(fraction - best.fraction()) <= CONTACT_EPSILON
                    && candidate.m_19879_() < best.entity().m_19879_())) {
                best = new EntityContact(candidate, hit, fraction);
            }
        }
        return best;
    }

    /** 返回扫掠中第一处有效实体接触的段落参数，没有接触时返回 NaN。 */
    public static double firstEffectiveEntityContactFraction(ServerLevel level, Entity projectile,
                                                             @Nullable Entity owner, Vec3 start, Vec3 end) {
        if (level == null || projectile == null || start == null || end == null) return Double.NaN;
        EntityContact contact = findFirstEntityContact(level, projectile, owner, start, end);
        return contact == null ? Double.NaN : contact.fraction();
    }

    /**
     * Never counts the projectile itself, wall segments, dead entities, spectators, the owner or
     * entities riding with the owner. The rest depends on projectile type. Ice swords and surging
     * waves need a pickable living target that soul state, sect combat and dome rules all allow.
     * Palm thunder orbs need a pickable living target that soul state allows. Other Projectile
     * subclasses take anything they can hit, and remaining entities need a pickable candidate.
     */
    private static boolean isEffectiveEntityContact(ServerLevel level, Entity projectile,
                                                    @Nullable Entity owner, Entity candidate) {
        if (candidate == projectile || candidate instanceof GlacialWallSegmentEntity
                || !candidate.m_6084_() || candidate.m_5833_()) {
            return false;
        }
        if (owner != null && (candidate.m_20148_().equals(owner.m_20148_()) || candidate.m_20365_(owner))) {
            return false;
        }
        LivingEntity livingOwner = owner instanceof LivingEntity living ? living : null;
        if (projectile instanceof IceSwordProjectileEntity
                || projectile instanceof SurgingWaveProjectileEntity) {
            return candidate instanceof LivingEntity livingCandidate
                    && livingCandidate.m_6087_() && !livingCandidate.m_5833_()
                    && SoulStateHandler.canOrdinaryAffect(livingOwner, livingCandidate)
                    && SectCombatHandler.canTargetOffensiveEffect(livingOwner, livingCandidate)
                    && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(livingCandidate);
        }
        if (projectile instanceof PalmThunderOrbEntity) {
            return candidate instanceof LivingEntity livingCandidate
                    && livingCandidate.m_6087_()
                    && SoulStateHandler.canOrdinaryAffect(livingOwner, livingCandidate);
        }
        if (projectile instanceof Projectile) {
            return candidate.m_271807_();
        }
        return candidate.m_6087_();
    }

    /**
     * Surging waves use half their width with a 0.30 floor, so width 1.0 gives 0.5 and width 0.4
     * gives 0.30; everything else uses 0.30.
     */
    private static double entityContactInflation(Entity projectile) {
        if (projectile instanceof SurgingWaveProjectileEntity) {
            return Math.max(0.30D, projectile.m_20205_() * 0.5D);
        }
        return 0.30D;
    }

    @Nullable
    private static Entity projectileOwner(Entity projectile, ServerLevel level) {
        return SectProtectionDomeHandler.barrierProjectileOwner(projectile, level);
    }

    /**
     * Catches engine entity hits on a segment at highest priority. An owner the segment authorizes
     * has the impact cancelled, so the projectile passes without damage. Otherwise the segment
     * takes at least 1 damage. Only when that damage is applied is the projectile finished and the
     * event cancelled; if not, the impact proceeds normally.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (!(event.getRayTraceResult() instanceof EntityHitResult entityHit)
                || !(entityHit.m_82443_() instanceof GlacialWallSegmentEntity segment)
                || !(event.getProjectile().m_9236_() instanceof ServerLevel level)
                || !segment.isWallActive()) {
            return;
        }
        Entity projectile = event.getProjectile();
        Entity owner = projectileOwner(projectile, level);
        if (owner instanceof LivingEntity living && segment.isAuthorized(living)) {
            event.setCanceled(true);
            return;
        }
        float damage = Math.max(1.0F, SectProtectionDomeHandler.barrierProjectileDamage(projectile));
        if (segment.applyBarrierDamage(damage, isFireProjectile(projectile), projectile.m_20184_().m_82490_(-1.0D))) {
            SectProtectionDomeHandler.finishProjectileAtBarrier(projectile, entityHit.m_82450_());
            event.setCanceled(true);
        }
    }

    /**
     * A burning entity or any of the listed fire types counts as fire damage.
     */
    private static boolean isFireProjectile(Entity entity) {
        return entity.m_6060_()
                || entity instanceof Fireball
                || entity instanceof TeldavoFireballEntity
                || entity instanceof GreatFireballEntity
                || entity instanceof MeteorEntity
                || entity instanceof BuddhaFireLotusEntity;
    }

    /**
     * Projects the point onto the start-to-end line as a fraction clamped to [0, 1]. Example:
     * start (0,0,0), end (10,0,0) and point (4,3,0) give 40/100 = 0.4. A zero-length segment gives
     * 0.
     */
    private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 travel = end.m_82546_(start);
        double lengthSqr = travel.m_82556_();
        if (lengthSqr < 1.0E-12D) {
            return 0.0D;
        }
        return Mth.m_14008_(point.m_82546_(start).m_82526_(travel) / lengthSqr, 0.0D, 1.0D);
    }

    /**
     * Shows a translatable action-bar message. SPAWN_REJECTED reuses the insufficient-space text,
     * and SUCCESS shows nothing.
     */
    private static void notifyFailure(ServerPlayer player, FailureReason reason) {
        String key = switch (reason) {
            case INVALID_GROUND -> "message.teldavo_cultivation.glacial_wall.invalid_ground";
            case INSUFFICIENT_SPACE, SPAWN_REJECTED ->
                    "message.teldavo_cultivation.glacial_wall.insufficient_space";
            case ENEMY_DOME -> "message.teldavo_cultivation.glacial_wall.enemy_dome";
            case CASTER_LOCKED -> "message.teldavo_cultivation.spirit_lock.caster_locked";
            case SUCCESS -> null;
        };
        if (key != null) {
            player.m_5661_(Component.m_237115_(key), true);
        }
    }

    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        // Segments are collected first and discarded afterwards, so the level's entity iteration
        // is not changed while it runs.
        List<GlacialWallSegmentEntity> discard = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof GlacialWallSegmentEntity segment) {
                discard.add(segment);
            }
        }
        discard.forEach(GlacialWallSegmentEntity::discardImmediately);
        ACTIVE_SEGMENTS.remove(level.m_46472_());
        ACTIVE_PROJECTILES.remove(level.m_46472_());
    }

    /**
     * The registries hold entity references, so they are emptied when the server stops.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_SEGMENTS.clear();
        ACTIVE_PROJECTILES.clear();
    }

    /**
     * Drops the unloading dimension's registries so its entities are not kept or scanned later.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ACTIVE_SEGMENTS.remove(level.m_46472_());
            ACTIVE_PROJECTILES.remove(level.m_46472_());
        }
    }

    /**
     * SUCCESS doubles as the reason on successful results.
     */
    public enum FailureReason {
        SUCCESS,
        INVALID_GROUND,
        INSUFFICIENT_SPACE,
        ENEMY_DOME,
        CASTER_LOCKED,
        SPAWN_REJECTED
    }

    public record PlacementResult(FailureReason reason, List<BlockPos> anchors,
                                  Direction tangent, Vec3 normal) {
        /**
         * Success needs both the SUCCESS reason and at least one anchor.
         */
        public boolean success() {
            return reason == FailureReason.SUCCESS && !anchors.isEmpty();
        }

        /**
         * Failures carry no anchors and fixed placeholder orientation values.
         */
        private static PlacementResult failure(FailureReason reason) {
            return new PlacementResult(reason, List.of(), Direction.EAST, new Vec3(0.0D, 0.0D, 1.0D));
        }
    }

    public record CastResult(boolean success, FailureReason reason,
                             List<GlacialWallSegmentEntity> segments) {
        private static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, List.of());
        }
    }

    /**
     * Mutable gathering of one wall's segments for enforceWallLimit; add appends to the list held
     * by the record.
     */
    private record WallGroup(UUID wallId, long createdGameTime, int firstEntityId,
                             List<GlacialWallSegmentEntity> segments) {
        private void add(GlacialWallSegmentEntity segment) {
            segments.add(segment);
        }
    }

    private record BarrierContact(GlacialWallSegmentEntity segment, Vec3 hit, double fraction) {}

    private record EntityContact(Entity entity, Vec3 hit, double fraction) {}
}
