package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.ImmortalBody;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.PermafrostDomainEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Coordinates permafrost domains, status timing, and temporary target affordances.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PermafrostDomainHandler {
    /**
     * Chunk ticket that thawReleasedRows and restoreFrozenBlock add to bring an unloaded chunk in
     * before a deferred ice row is retried; tickets of this type are ordered by the chunk's packed
     * long key.
     */
    public static final TicketType<ChunkPos> ICE_RESTORE_WARMUP_TICKET =
            TicketType.m_9465_("teldavo_ice_restore_warmup", Comparator.comparingLong(ChunkPos::m_45588_), 200);

    /**
     * Chill timing unit. Domain slowness lasts half of it (10 ticks), the stored timer is clamped
     * to 0..19, and the chill effect is applied for twice it (40 ticks) and renewed once 10 or
     * fewer ticks remain.
     */
    public static final int CHILL_INTERVAL_TICKS = 20;
    /**
     * Stored chill stacks are clamped to 0..MAX_CHILL_STACKS - 1, so 7 is the highest value any
     * reader sees.
     */
    public static final int MAX_CHILL_STACKS = 8;
    /**
     * Freeze length. A target inside a running domain is written with this many freeze ticks, the
     * stored value is clamped to at most this, and a permafrost ice shell is created with this
     * lifetime.
     */
    public static final int FREEZE_TICKS = 40;
    /**
     * Upkeep is charged when the next active age is a multiple of this, so at ages 20, 40, 60 and
     * so on.
     */
    public static final int UPKEEP_INTERVAL_TICKS = 20;
    /**
     * Upkeep charged per interval; snow fox maids pay 2 instead.
     */
    public static final long UPKEEP_QI_PER_SECOND = 4L;
    /**
     * Number of consecutive owner-missing ticks tolerated; once incrementOwnerMissingTicks returns
     * more than this, the domain ends with OWNER_LOST.
     */
    public static final int OWNER_MISSING_GRACE_TICKS = 40;

    /**
     * Persistent-data keys for a target's chill stack, chill timer, timer mode and remaining
     * freeze ticks; they are written only through writeTargetState and read back through the
     * clamped getters.
     */
    private static final String STACK_TAG =
            "teldavoCultivationPermafrostStack";
    private static final String TIMER_TAG =
            "teldavoCultivationPermafrostTimer";
    private static final String MODE_TAG =
            "teldavoCultivationPermafrostTimerMode";
    private static final String FREEZE_REMAINING_TAG =
            "teldavoCultivationPermafrostFreezeRemaining";
    /**
     * Keys for the attack throttle of shouldThrottleAttack: a counter cycling 0..4, the tick of
     * the last decision, and whether that tick's attack was blocked.
     */
    private static final String ATTACK_THROTTLE_SEQUENCE_TAG =
            "teldavoCultivationPermafrostAttackThrottleSequence";
    private static final String ATTACK_THROTTLE_TICK_TAG =
            "teldavoCultivationPermafrostAttackThrottleTick";
    private static final String ATTACK_THROTTLE_BLOCKED_TAG =
            "teldavoCultivationPermafrostAttackThrottleBlocked";

    /**
     * Values for MODE_TAG; writeTargetState replaces any other value with MODE_NONE.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_INSIDE = 1;
    private static final int MODE_OUTSIDE = -1;
    /**
     * Slack added to range comparisons so a position or box exactly on the sphere surface still
     * counts as inside despite floating-point rounding.
     */
    private static final double RANGE_EPSILON = 1.0E-7D;
    /**
     * Radius of every domain sphere, used by enemy counting, freezing, snowfall, target scans and
     * every intersection test; isInsideDomainSphere compares against a precomputed square of it.
     */
    private static final double DOMAIN_RADIUS = 21.333333333333332D;
    /**
     * Used when the caster's random int is zero, so configure never receives a zero seed.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1346785875;
    /**
     * Fixed modifier ids let ensureModifier find and replace the same movement and attack speed
     * modifiers instead of stacking new ones each tick.
     */
    private static final UUID MOVEMENT_MODIFIER_UUID =
            UUID.fromString("9d84d786-9c07-49c8-a10d-011490000001");
    private static final UUID ATTACK_SPEED_MODIFIER_UUID =
            UUID.fromString("9d84d786-9c07-49c8-a10d-011490000002");

    /**
     * Domains that are registered as active, per dimension; the START phase of onLevelTick prunes
     * entries that are removed, no longer active or now in another level.
     */
    private static final Map<ResourceKey<Level>, Set<PermafrostDomainEntity>> ACTIVE_DOMAINS =
            new ConcurrentHashMap<>();
    /**
     * At most one active domain per owner UUID. Stale entries are dropped lazily by activeDomain,
     * and removals use the two-argument remove so a newer mapping is never erased.
     */
    private static final Map<UUID, PermafrostDomainEntity> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();
    /**
     * The chunk each domain, keyed by its UUID, currently holds forced, so the old ticket can be
     * released when the domain's centre moves into another chunk.
     */
    private static final Map<UUID, ForcedChunk> FORCED_CHUNKS = new ConcurrentHashMap<>();
    /**
     * UUIDs of domains that deploy is adding to the level right now; onEntityJoin skips
     * registerLoaded for these so that registerNew alone registers a fresh cast.
     */
    private static final Set<UUID> PENDING_DEPLOYMENTS = ConcurrentHashMap.newKeySet();
    /**
     * UUIDs of living entities that carry permafrost target state, per dimension;
     * processTargetStates re-checks them even after they leave every domain so their state is
     * cleared.
     */
    private static final Map<ResourceKey<Level>, Set<UUID>> TRACKED_TARGETS =
            new ConcurrentHashMap<>();

    /**
     * findGroundNearCentre scans from three blocks above the domain centre down through at most
     * this many further blocks (25 positions in all).
     */
    public static final int GROUND_SCAN_DEPTH = 24;
    /**
     * Snowfall sends this many particle bursts on each active tick whose age is a multiple of
     * SNOWFALL_INTERVAL_TICKS, so 24 every other tick.
     */
    public static final int SNOWFALL_PARTICLES_PER_TICK = 24;
    public static final int SNOWFALL_INTERVAL_TICKS = 2;
    public static final int ICE_DOMAIN_FREEZE_PULSE_TICKS = 40;
    /**
     * Slowness amplifier applied each tick to targets inside a running domain.
     */
    public static final int ICE_DOMAIN_SLOWNESS_AMPLIFIER = 254;
    public static final double ICE_DOMAIN_SPELL_DAMAGE_BONUS = 0.1D;

    private PermafrostDomainHandler() {
    }

    /**
     * Works as a toggle. If the caster already sustains a domain it is finished as CANCELLED and
     * the result is a failure whose reason is SUCCESS with no domain, which notifyFailure never
     * reports. A null caster falls through to preflightPlayer, which reports CASTER_LOCKED.
     */
    public static CastResult castPlayer(@Nullable ServerPlayer caster) {
        PermafrostDomainEntity sustained = activeDomain(caster);
        if (sustained != null) {
            finish(sustained, PermafrostDomainEntity.ReleaseReason.CANCELLED);
            if (caster != null) {
                caster.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.permafrost_domain.expired"), true);
            }
            return CastResult.failure(FailureReason.SUCCESS);
        }
        // preflightPlayer returns SUCCESS only for a non-null caster, so the later calls on caster
        // cannot see null.
        FailureReason failure = preflightPlayer(caster);
        if (failure != FailureReason.SUCCESS) {
            notifyFailure(caster, failure);
            return CastResult.failure(failure);
        }
        CastResult result = deploy(caster.m_284548_(), caster);
        if (!result.success()) {
            notifyFailure(caster, result.reason());
        } else {
            caster.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.permafrost_domain.activated"), true);
        }
        return result;
    }

    /**
     * Checks run in a fixed order so the first failing one decides the reason: caster state, then
     * an existing domain, then fewer than two threats nearby. The cast on the last line is sound
     * because casterFailure only passes a caster whose level is a ServerLevel.
     */
    public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster) {
        FailureReason failure = casterFailure(caster);
        if (failure == FailureReason.SUCCESS && activeDomain(caster) != null) {
            failure = FailureReason.ACTIVE_DOMAIN;
        }
        if (failure == FailureReason.SUCCESS && surroundingEnemyCount(caster) < 2) {
            failure = FailureReason.INSUFFICIENT_ENEMIES;
        }
        return failure == FailureReason.SUCCESS
                ? deploy((ServerLevel) caster.m_9236_(), caster)
                : CastResult.failure(failure);
    }

    /**
     * Every refusal, including a caster that is not a maid, comes back as CASTER_LOCKED. An
     * existing domain is not checked here; deploy then returns ACTIVE_DOMAIN.
     */
    public static CastResult castMaid(@Nullable LivingEntity caster) {
        FailureReason failure = casterFailure(caster);
        if (failure == FailureReason.SUCCESS
                && caster != null
                && MaidCultivationAccess.find(caster) != null) {
            return deploy((ServerLevel) caster.m_9236_(), caster);
        }
        return CastResult.failure(FailureReason.CASTER_LOCKED);
    }

    /**
     * Same checks as the first half of castPlayer without deploying or messaging, so a caller can
     * test a cast in advance.
     */
    public static FailureReason preflightPlayer(@Nullable ServerPlayer caster) {
        FailureReason failure = casterFailure(caster);
        if (failure != FailureReason.SUCCESS) {
            return failure;
        }
        return activeDomain(caster) != null ? FailureReason.ACTIVE_DOMAIN : FailureReason.SUCCESS;
    }

    /**
     * Mirrors the three checks of castNpc as a boolean without spawning anything.
     */
    public static boolean canNpcCast(@Nullable WanderingCultivatorEntity caster) {
        return casterFailure(caster) == FailureReason.SUCCESS
                && activeDomain(caster) == null
                && surroundingEnemyCount(caster) >= 2;
    }

    /**
     * Counts candidates within the domain radius of the NPC that count as active threats. The
     * entity query uses a cube of half-width radius + RANGE_EPSILON, and intersectsSphere then
     * drops candidates whose bounding box only reaches into a cube corner outside the sphere.
     * Returns 0 for a null, dead, removed or client-side caster.
     */
    public static int surroundingEnemyCount(@Nullable WanderingCultivatorEntity caster) {
        if (!(caster != null
                && caster.m_9236_() instanceof ServerLevel level
                && caster.m_6084_()
                && !caster.m_213877_())) {
            return 0;
        }
        Vec3 center = caster.m_20182_();
        double radius = DOMAIN_RADIUS;
        AABB scan = new AABB(center, center).m_82400_(radius + RANGE_EPSILON);
        SectSavedData sects = SectSavedData.get(level);
        int count = 0;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, scan,
                target -> target != caster && target.m_6084_() && !target.m_213877_())) {
            // Candidates the caster may not target, that soul state rules out, or that sect rules
            // protect from offensive effects are skipped before any threat test.
            if (!intersectsSphere(center, radius, candidate.m_20191_())
                    || !caster.canUseCombatTarget(candidate)
                    || !SoulStateHandler.canOrdinaryAffect(caster, candidate)
                    || !SectCombatHandler.canTargetOffensiveEffect(caster, candidate)) {
                continue;
            }
            // A candidate counts if it is the caster's m_5448_ or m_21188_, a mob whose m_5448_ is
            // the caster, personally hostile to it, or in a sect at enemy relation with the
            // caster's sect.
            boolean activeThreat = candidate == caster.m_5448_()
                    || candidate == caster.m_21188_()
                    || candidate instanceof Mob mob && mob.m_5448_() == caster
                    || NpcFavorabilityHelper.hasPersonalHostilityBetween(caster, candidate)
                    || sects.hasEnemyRelation(caster, candidate);
            if (activeThreat) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shared by all three cast paths. Any unusable caster (null, failing the liveness or removal
     * checks, or not on a ServerLevel) and any caster held by a spirit lock, time stasis, water
     * prison, soul hook or ice shell restraint yields CASTER_LOCKED.
     */
    private static FailureReason casterFailure(@Nullable LivingEntity caster) {
        if (caster == null
                || !caster.m_6084_()
                || caster.m_213877_()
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

    /**
     * Spawns and registers a domain. The result is a success only when the level admits the entity
     * and registerNew obtains a new forced chunk ticket; both failure paths discard the entity at
     * once so nothing half-registered remains.
     */
    private static CastResult deploy(ServerLevel level, LivingEntity caster) {
        PermafrostDomainEntity previous = activeDomain(caster);
        if (previous != null) {
            return CastResult.failure(FailureReason.ACTIVE_DOMAIN);
        }
        // Generation orders domains in activeDomains and registerLoaded, where the larger
        // generation wins when one owner has two; clamping to at least 1 keeps it positive even at
        // level time 0.
        long generation = Math.max(1L, level.m_46467_());
        PermafrostDomainEntity domain = ModEntities.PERMAFROST_DOMAIN.get().m_20615_(level);
        if (domain == null) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // The owner's sect id is stored on the domain so canDomainPotentiallyAffect can spare
        // members of that sect.
        String ownerSectId = SectSavedData.get(level).sectIdOf(caster);
        int seed = caster.m_217043_().m_188502_();
        domain.configure(caster, caster.m_20182_(), generation,
                seed == 0 ? NON_ZERO_SEED_FALLBACK : seed, ownerSectId);
        // The UUID is marked pending only while the level adds the entity, and the finally block
        // clears it even if the add throws, so later loads of the same domain go through
        // registerLoaded.
        PENDING_DEPLOYMENTS.add(domain.m_20148_());
        boolean admitted;
        try {
            admitted = level.m_7967_(domain);
        } finally {
            PENDING_DEPLOYMENTS.remove(domain.m_20148_());
        }
        // A domain that the level refused or that was removed during its own join is discarded and
        // reported as SPAWN_REJECTED.
        if (!admitted || domain.m_213877_()) {
            domain.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // registerNew fails when the forced chunk ticket could not be newly added; the domain is
        // then dropped rather than left without a loaded chunk.
        if (!registerNew(level, domain)) {
            domain.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // The coordinator is told only after registration, so it sees the domain already indexed
        // by owner.
        SustainedDomainCoordinator.onPermafrostAdmitted(domain);
        spawnDeploymentFeedback(level, caster, domain);
        return new CastResult(true, FailureReason.SUCCESS, domain);
    }

    @Nullable
    public static PermafrostDomainEntity activeDomain(@Nullable Entity owner) {
        return owner == null ? null : activeDomain(owner.m_20148_());
    }

    @Nullable
    public static PermafrostDomainEntity activeDomain(@Nullable UUID ownerId) {
        if (ownerId == null) {
            return null;
        }
        PermafrostDomainEntity domain = ACTIVE_BY_OWNER.get(ownerId);
        if (domain != null && !domain.m_213877_() && domain.isActivePhase()) {
            return domain;
        }
        if (domain != null) {
            ACTIVE_BY_OWNER.remove(ownerId, domain);
        }
        return null;
    }

    /**
     * Returns an unmodifiable snapshot of the level's registered domains that are not removed,
     * active and still in this level, sorted by generation and then UUID. Callers such as
     * firstRunningDomain and handoffFrozenOwnership therefore see domains in a fixed order from
     * tick to tick.
     */
    public static List<PermafrostDomainEntity> activeDomains(ServerLevel level) {
        if (level == null) {
            return List.of();
        }
        Set<PermafrostDomainEntity> domains = ACTIVE_DOMAINS.get(level.m_46472_());
        if (domains == null || domains.isEmpty()) {
            return List.of();
        }
        List<PermafrostDomainEntity> result = new ArrayList<>();
        for (PermafrostDomainEntity domain : domains) {
            if (!domain.m_213877_() && domain.isActivePhase() && domain.m_9236_() == level) {
                result.add(domain);
            }
        }
        result.sort(Comparator.comparingLong(PermafrostDomainEntity::generation)
                .thenComparing(Entity::m_20148_));
        return List.copyOf(result);
    }

    /**
     * Called when a domain entity is seen on the server. registerLoaded may finish the domain as
     * REPLACED or TEST_CLEANUP, so the phase is checked again before the coordinator reconciles
     * the owner.
     */
    public static void onControllerSeen(ServerLevel level, PermafrostDomainEntity domain) {
        if (level == null || domain == null || !domain.isActivePhase()) {
            return;
        }
        registerLoaded(level, domain);
        if (domain.isActivePhase()) {
            SustainedDomainCoordinator.reconcileLoaded(domain.ownerUuid());
        }
    }

    /**
     * Runs one active tick and returns true only when upkeep was covered and the terrain and
     * snowfall steps ran. A missing owner counts toward the grace limit, and an owner in time
     * stasis pauses everything after the domain has moved to follow it.
     */
    public static boolean onActiveTick(ServerLevel level, PermafrostDomainEntity domain,
                                       int nextActiveAge) {
        if (level == null || domain == null || !domain.isActivePhase()) {
            return false;
        }
        LivingEntity owner = resolveOwner(level, domain);
        if (owner == null) {
            if (domain.incrementOwnerMissingTicks() <= OWNER_MISSING_GRACE_TICKS) {
                return false;
            }
            finish(domain, PermafrostDomainEntity.ReleaseReason.OWNER_LOST);
            return false;
        }
        // The missing-owner counter restarts whenever the owner is found, so the grace period
        // counts consecutive ticks only.
        domain.resetOwnerMissingTicks();
        domain.followOwner(owner);
        if (TimeStasisHandler.isEntityStopped(owner)) {
            return false;
        }
        // Snow fox maids pay 2 qi per interval; every other owner pays UPKEEP_QI_PER_SECOND.
        MaidCultivationState maidState = MaidCultivationAccess.find(owner);
        long upkeep = maidState != null
                && maidState.lineage() == MaidCultivationState.Lineage.SNOW_FOX ? 2L :
                UPKEEP_QI_PER_SECOND;
        // Upkeep is charged only on ages that are multiples of 20. A failed payment ends the
        // domain as NO_QI, and only player owners get a message.
        if (nextActiveAge % UPKEEP_INTERVAL_TICKS == 0
                && !SustainedDomainCoordinator.payExactUpkeep(owner, upkeep)) {
            if (owner instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.permafrost_domain.no_qi"), true);
            }
            finish(domain, PermafrostDomainEntity.ReleaseReason.NO_QI);
            return false;
        }
        // Rows left outside the sphere after followOwner moved the centre are thawed before new
        // ground is frozen in the same tick.
        spawnDomainSnowfall(level, domain);
        thawBlocksOutsideDomain(level, domain);
        freezeBlocksInsideDomain(level, domain);
        return true;
    }

    /**
     * Makes up to 32 random attempts and converts at most 32 blocks per tick. Blocks are changed
     * as the owner when one resolves, otherwise as the domain, and nothing happens if that actor
     * may not modify blocks here.
     */
    private static void freezeBlocksInsideDomain(ServerLevel level, PermafrostDomainEntity domain) {
        LivingEntity owner = resolveOwner(level, domain);
        Entity actor = owner != null ? owner : domain;
        if (!SpellTerrainDestructionHelper.canModifyBlocks(level, actor)) {
            return;
        }
        Vec3 center = domain.center();
        double radius = DOMAIN_RADIUS;
        RandomSource random = level.m_213780_();
        int converted = 0;
        for (int attempt = 0; attempt < 32 && converted < 32; attempt++) {
            // Taking the square root of a uniform draw spreads points evenly over the disc area
            // instead of bunching them at the centre; a draw of 0.25 gives half the radius.
            double horizontal = radius * Math.sqrt(random.m_188500_());
            double angle = random.m_188500_() * Math.PI * 2.0D;
            int x = Mth.m_14107_(center.f_82479_ + Math.cos(angle) * horizontal);
            int z = Mth.m_14107_(center.f_82481_ + Math.sin(angle) * horizontal);
            // Positions in chunks that the chunk source does not return are skipped, so freezing
            // never loads chunks.
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                continue;
            }
            BlockPos pos = findGroundNearCentre(level, domain, x, z);
            if (pos == null) {
                continue;
            }
            // The packed long position is the ledger key; rows this domain has already frozen are
            // skipped.
            long key = pos.m_121878_();
            if (domain.hasFrozen(key)) {
                continue;
            }
            BlockState current = level.m_8055_(pos);
            BlockState placed = icePlacementFor(current, key);
            // A waterlogged block with a block entity is left alone; ice would lose its contents.
            if (placed == null || current.equals(placed) || current.m_155947_()) {
                continue;
            }
            // Record before mutating. Mid-tick ledger exhaustion stops the scan so no row
            // can become ice without also becoming restorable.
            if (!domain.recordFrozen(key, current, placed)) {
                return;
            }
            // If the block change fails, the row recorded just before is removed so the ledger
            // holds only blocks that really became ice.
            if (SpellTerrainDestructionHelper.setBlock(level, pos, placed, 3, actor)) {
                converted++;
            } else {
                domain.clearFrozen(key);
            }
        }
    }

    /**
     * Scans one column downward from three blocks above the centre, clamped to the level's height
     * limits, over at most GROUND_SCAN_DEPTH + 1 positions. With a centre at y = 64 it checks y =
     * 67 down to 43. It returns the first non-air block inside the sphere that holds water or
     * passes the m_280555_ check, or null when none is found.
     */
    @Nullable
    private static BlockPos findGroundNearCentre(ServerLevel level, PermafrostDomainEntity domain,
                                                 int x, int z) {
        int centreY = Mth.m_14107_(domain.center().f_82480_);
        int top = Math.min(centreY + 3, level.m_151558_() - 1);
        int bottom = Math.max(level.m_141937_(), top - GROUND_SCAN_DEPTH);
        for (int y = top; y >= bottom; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!isInsideDomainSphere(domain, Vec3.m_82512_(pos))) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) {
                continue;
            }
            if (state.m_60819_().m_205070_(FluidTags.f_13131_) || state.m_280555_()) {
                return pos;
            }
        }
        return null;
    }

    @Nullable
    private static BlockState icePlacementFor(BlockState current, long key) {
        if (current.m_60795_()) {
            return null;
        }
        if (current.m_60819_().m_205070_(FluidTags.f_13131_)) {
            return Blocks.f_50126_.m_49966_();
        }
        if (!current.m_280555_() || current.m_155947_()) {
            return null;
        }
        return (Long.hashCode(key) & 7) == 0 ? Blocks.f_50568_.m_49966_() : Blocks.f_50354_.m_49966_();
    }

    /**
     * Skips the sample when the ledger is empty. Rows whose centre is still inside an active
     * sphere are kept, and the rest are restored with handoff allowed, so another domain covering
     * the block can keep it frozen.
     */
    private static void thawBlocksOutsideDomain(ServerLevel level, PermafrostDomainEntity domain) {
        if (domain.frozenLedgerSize() == 0) {
            return;
        }
        // Moving domains visit only the bounded sample, so stale ledger rows in a distant
        // loaded chunk never cause an every-tick full-ledger scan.
        for (long key : domain.frozenSample(512)) {
            BlockPos pos = BlockPos.m_122022_(key);
            if (domain.isActivePhase() && isInsideDomainSphere(domain, Vec3.m_82512_(pos))) {
                continue;
            }
            restoreFrozenBlock(level, domain, pos, key, true);
        }
    }

    /** Restores every recorded frozen block of the domain. */
    public static void thawAllFrozen(ServerLevel level, PermafrostDomainEntity domain) {
        if (level == null || domain == null) {
            return;
        }
        for (long key : domain.frozenSample(domain.frozenLedgerSize())) {
            restoreFrozenBlock(level, domain, BlockPos.m_122022_(key), key, false);
        }
    }

    /** Restores a bounded sample of frozen blocks every other tick during the release phase. */
    public static void onReleaseTick(ServerLevel level, PermafrostDomainEntity domain,
                                     int nextReleaseAge) {
        // Nothing runs before RELEASE_THAW_START_TICK or on ages that are not a multiple of
        // RELEASE_THAW_INTERVAL_TICKS past it.
        if (level == null || domain == null || domain.frozenLedgerSize() == 0
                || nextReleaseAge <= PermafrostDomainEntity.RELEASE_THAW_START_TICK || (nextReleaseAge - PermafrostDomainEntity.RELEASE_THAW_START_TICK) % PermafrostDomainEntity.RELEASE_THAW_INTERVAL_TICKS != 0) {
            return;
        }
        // Keep the domain chunk loaded while the released rows are being restored.
        ensureForcedChunk(level, domain, false);
        int remaining = domain.frozenLedgerSize();
        // Spreads the remaining rows evenly over the pulses left before RELEASE_THAW_TARGET_TICK,
        // with at least one pulse. With 100 rows and 3 pulses left, desired is (100 + 2) / 3 = 34,
        // which is then clamped between the entity's minimum and maximum budgets and never set
        // above the rows left. Once past the target tick the whole remainder is requested in one
        // pulse.
        int remainingPulses = Math.max(1, (PermafrostDomainEntity.RELEASE_THAW_TARGET_TICK - nextReleaseAge) / PermafrostDomainEntity.RELEASE_THAW_INTERVAL_TICKS + 1);
        int desired = (remaining + remainingPulses - 1) / remainingPulses;
        int budget = Mth.m_14045_(desired, PermafrostDomainEntity.RELEASE_THAW_MIN_BUDGET, PermafrostDomainEntity.RELEASE_THAW_MAX_BUDGET);
        thawReleasedRows(level, domain, Math.min(remaining, budget));
    }

    /**
     * Restores up to budget rows. A row whose chunk is not loaded is deferred, and a warm-up
     * ticket is added for at most four distinct chunks per pass; rows in further unloaded chunks
     * are just deferred and wait for a later pass.
     */
    private static void thawReleasedRows(ServerLevel level, PermafrostDomainEntity domain,
                                         int budget) {
        Set<Long> newlyLoadedChunks = new HashSet<>();
        for (long key : domain.frozenSample(budget)) {
            BlockPos pos = BlockPos.m_122022_(key);
            int chunkX = pos.m_123341_() >> 4;
            int chunkZ = pos.m_123343_() >> 4;
            if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                long chunkKey = ChunkPos.m_45589_(chunkX, chunkZ);
                if (!newlyLoadedChunks.contains(chunkKey) && newlyLoadedChunks.size() < 4) {
                    // Warm up at most four unloaded chunks per pass with a short-lived ticket.
                    level.m_7726_().m_8387_(ICE_RESTORE_WARMUP_TICKET, new ChunkPos(chunkX, chunkZ), 1,
                            new ChunkPos(chunkX, chunkZ));
                    newlyLoadedChunks.add(chunkKey);
                }
                // Retry this row once its chunk is loaded.
                domain.deferFrozen(key);
                continue;
            }
            restoreFrozenBlock(level, domain, pos, key, true);
        }
    }

    /**
     * Resolves one ledger row and normally ends by removing it. A row without an original is
     * dropped. Barrier originals become air and are never handed off. With handoff allowed,
     * another covering domain may take the row over. A row in an unloaded chunk is deferred. The
     * block is written back only if it still equals the state this domain placed, so anything
     * changed since then is left as is and the row is simply forgotten.
     */
    private static void restoreFrozenBlock(ServerLevel level, PermafrostDomainEntity domain,
                                           BlockPos pos, long key, boolean handoffToActiveDomain) {
        BlockState original = domain.originalAt(key);
        if (original == null) {
            domain.clearFrozen(key);
            return;
        }
        // The state as recorded is kept for recomputing the placed ice, because original may have
        // been replaced by air.
        BlockState recordedOriginal = original;
        // Barrier blocks recorded as originals are restored as air and never handed off.
        boolean retiredBarrier = original.m_60734_() instanceof SectProtectionBarrierBlock
                || PersonalSpiritShieldHandler.isPhysicalPersonalShieldBarrier(original);
        if (retiredBarrier) {
            original = Blocks.f_50016_.m_49966_();
        }
        // Hand the row to another active domain covering this position instead of thawing it.
        if (!retiredBarrier && handoffToActiveDomain
                && handoffFrozenOwnership(level, domain, pos, key, original, true)) {
            return;
        }
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
            domain.deferFrozen(key);
            return;
        }
        BlockState current = level.m_8055_(pos);
        BlockState placed = domain.placedAt(key);
        if (placed == null) {
            // Backward compatibility for records saved by the legacy two-state ledger.
            placed = icePlacementFor(recordedOriginal, key);
        }
        // Only blocks still holding the placed ice are touched; a different current state skips
        // the edge check and the write.
        if (placed != null && current.equals(placed)) {
            int localX = pos.m_123341_() & 15;
            int localZ = pos.m_123343_() & 15;
            // An edge row is only restored once the neighbouring chunks are loaded; otherwise
            // they are warmed up and the row is retried later.
            if (localX == 0 || localX == 15 || localZ == 0 || localZ == 15) {
                // Picks the neighbouring chunk on the side of a border block; for example a block
                // at x = 16 has local x 0 in chunk 1, so the x neighbour is chunk 0. A block not
                // on that axis's border keeps its own chunk coordinate for that axis.
                int nx = localX == 0 ? chunkX - 1 : localX == 15 ? chunkX + 1 : chunkX;
                int nz = localZ == 0 ? chunkZ - 1 : localZ == 15 ? chunkZ + 1 : chunkZ;
                boolean neighboursResident = (nx == chunkX || level.m_7726_().m_7131_(nx, chunkZ) != null)
                        && (nz == chunkZ || level.m_7726_().m_7131_(chunkX, nz) != null);
                if (!neighboursResident) {
                    level.m_7726_().m_8387_(ICE_RESTORE_WARMUP_TICKET, new ChunkPos(nx, nz), 1,
                            new ChunkPos(nx, nz));
                    domain.deferFrozen(key);
                    return;
                }
            }
            // Only the exact ice this domain placed is reverted; flag 3 updates neighbours
            // and notifies clients.
            level.m_7731_(pos, original, 3);
        }
        // Reached after a restore or when the block no longer matches, so in both cases the row
        // leaves the ledger.
        domain.clearFrozen(key);
    }

    /**
     * Tries each other active domain whose sphere contains the block centre and whose actor may
     * modify blocks there, in activeDomains order. The first successor that adopts the row takes
     * it, and the row is removed from the previous domain. When a successor covered the block but
     * none accepted it and deferIfFull is set, the row is deferred and true is still returned, so
     * the block stays frozen. False means no usable domain covers it and the caller should thaw
     * it.
     */
    private static boolean handoffFrozenOwnership(ServerLevel level,
                                                  PermafrostDomainEntity previous,
                                                  BlockPos pos, long key,
                                                  BlockState original,
                                                  boolean deferIfFull) {
        Vec3 center = Vec3.m_82512_(pos);
        boolean covered = false;
        for (PermafrostDomainEntity successor : activeDomains(level)) {
            if (successor == previous || !isInsideDomainSphere(successor, center)) {
                continue;
            }
            LivingEntity successorOwner = resolveOwner(level, successor);
            Entity actor = successorOwner != null ? successorOwner : successor;
            if (!SpellTerrainDestructionHelper.canModifyBlocks(level, actor)) {
                continue;
            }
            covered = true;
            if (adoptFrozenRow(previous, successor, key, original)) {
                previous.clearFrozen(key);
                return true;
            }
        }
        if (covered && deferIfFull) {
            previous.deferFrozen(key);
            return true;
        }
        return false;
    }

    /**
     * Builds the placed state the successor inherits, taken from the previous domain or recomputed
     * from the oldest original, and fails when neither exists. The oldest original is passed on so
     * a chain of handoffs still restores the first recorded block.
     */
    private static boolean adoptFrozenRow(PermafrostDomainEntity previous,
                                          PermafrostDomainEntity successor,
                                          long key, BlockState oldestOriginal) {
        BlockState inheritedPlaced = previous.placedAt(key);
        if (inheritedPlaced == null) {
            inheritedPlaced = icePlacementFor(oldestOriginal, key);
        }
        if (inheritedPlaced == null) {
            return false;
        }
        // A successor row saved without a placed state falls back to the placement derived
        // from its own recorded original.
        BlockState legacyExistingPlaced = null;
        if (successor.hasFrozen(key) && successor.placedAt(key) == null) {
            BlockState successorOriginal = successor.originalAt(key);
            legacyExistingPlaced = successorOriginal == null ? null : icePlacementFor(successorOriginal, key);
        }
        return successor.adoptFrozenOriginal(key, oldestOriginal, inheritedPlaced,
                legacyExistingPlaced);
    }

    /**
     * Exposes adoptFrozenRow to GameTests, taking the previous domain's recorded original as the
     * oldest one; it fails when either domain is null or no original is recorded.
     */
    public static boolean adoptFrozenRowForGameTest(PermafrostDomainEntity previous,
                                                    PermafrostDomainEntity successor, long key) {
        if (previous == null || successor == null) {
            return false;
        }
        BlockState oldestOriginal = previous.originalAt(key);
        return oldestOriginal != null && adoptFrozenRow(previous, successor, key, oldestOriginal);
    }

    /**
     * Runs only on even active ages and sends SNOWFALL_PARTICLES_PER_TICK single particles at
     * random points in the upper part of the sphere, each with a downward offset.
     */
    private static void spawnDomainSnowfall(ServerLevel level, PermafrostDomainEntity domain) {
        if (domain.activeAge() % SNOWFALL_INTERVAL_TICKS != 0) {
            return;
        }
        Vec3 center = domain.center();
        double radius = DOMAIN_RADIUS;
        RandomSource random = level.m_213780_();
        for (int index = 0; index < SNOWFALL_PARTICLES_PER_TICK; index++) {
            Vec3 at = snowfallPoint(center, radius, random);
            level.m_8767_(ParticleTypes.f_175821_,
                    at.f_82479_, at.f_82480_, at.f_82481_,
                    1, 0.0D, -0.35D, 0.0D, 0.08D);
        }
    }

    /** Picks a random point inside the upper half of the domain sphere. */
    private static Vec3 snowfallPoint(Vec3 center, double radius, RandomSource random) {
        // Heights reach 0.9 of the radius. The horizontal reach at that height is limited to the
        // sphere's circle, so height² + horizontal² never exceeds radius²; at a height of 0.6R the
        // reach is at most 0.8R. The square root of a second draw spreads points evenly over that
        // circle.
        double height = random.m_188500_() * radius * 0.9D;
        double horizontal = Math.sqrt(Math.max(0.0D, radius * radius - height * height))
                * Math.sqrt(random.m_188500_());
        double angle = random.m_188500_() * Math.PI * 2.0D;
        return new Vec3(
                center.f_82479_ + Math.cos(angle) * horizontal,
                center.f_82480_ + height,
                center.f_82481_ + Math.sin(angle) * horizontal);
    }

    /**
     * Draws samples points and fails if any lies more than 1.0E-6 beyond radius² from the centre.
     */
    public static boolean snowfallStaysInsideSphereForGameTest(ServerLevel level,
                                                               PermafrostDomainEntity domain,
                                                               int samples) {
        Vec3 center = domain.center();
        double radius = DOMAIN_RADIUS;
        RandomSource random = level.m_213780_();
        for (int index = 0; index < samples; index++) {
            if (center.m_82557_(snowfallPoint(center, radius, random)) > radius * radius + 1.0E-6D) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the owner UUID in this level and falls back to the domain's direct reference. The
     * result counts only if it is a living entity that passes the liveness and removal checks and
     * is in the same level, so an owner in another dimension resolves to null.
     */
    @Nullable
    public static LivingEntity resolveOwner(ServerLevel level, PermafrostDomainEntity domain) {
        if (level == null || domain == null) {
            return null;
        }
        UUID ownerId = domain.ownerUuid();
        if (ownerId == null) {
            return null;
        }
        Entity resolved = level.m_8791_(ownerId);
        if (resolved == null) {
            resolved = domain.directOwnerReference();
        }
        return resolved instanceof LivingEntity living
                && living.m_6084_()
                && !living.m_213877_()
                && living.m_9236_() == level
                ? living : null;
    }

    /**
     * Used only by deploy. It requires a newly added forced chunk ticket and then overwrites any
     * owner mapping with this domain.
     */
    private static boolean registerNew(ServerLevel level, PermafrostDomainEntity domain) {
        if (!ensureForcedChunk(level, domain, true)) {
            return false;
        }
        ACTIVE_DOMAINS.computeIfAbsent(level.m_46472_(),
                ignored -> ConcurrentHashMap.newKeySet()).add(domain);
        UUID ownerId = domain.ownerUuid();
        if (ownerId != null) {
            ACTIVE_BY_OWNER.put(ownerId, domain);
        }
        return true;
    }

    /**
     * Registers a domain that came back into the world. If its forced chunk cannot be set, it is
     * finished as TEST_CLEANUP. When the owner already has a different active domain, generation
     * and then UUID decide: the larger one keeps the owner slot and the other is finished as
     * REPLACED. For example, a loaded domain of generation 120 against a current one of 100 takes
     * over and the older one is released.
     */
    private static void registerLoaded(ServerLevel level, PermafrostDomainEntity domain) {
        if (!ensureForcedChunk(level, domain, false)) {
            finish(domain, PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP);
            return;
        }
        ACTIVE_DOMAINS.computeIfAbsent(level.m_46472_(),
                ignored -> ConcurrentHashMap.newKeySet()).add(domain);
        UUID ownerId = domain.ownerUuid();
        if (ownerId == null) {
            return;
        }
        PermafrostDomainEntity current = activeDomain(ownerId);
        if (current == null) {
            ACTIVE_BY_OWNER.put(ownerId, domain);
            return;
        }
        if (current == domain) {
            return;
        }
        int ordering = Comparator.comparingLong(PermafrostDomainEntity::generation)
                .thenComparing(Entity::m_20148_)
                .compare(domain, current);
        if (ordering > 0) {
            ACTIVE_BY_OWNER.put(ownerId, domain);
            finish(current, PermafrostDomainEntity.ReleaseReason.REPLACED);
        } else {
            finish(domain, PermafrostDomainEntity.ReleaseReason.REPLACED);
        }
    }

    /**
     * Both removals leave entries for other domains intact; the owner entry goes only if it still
     * points at this domain.
     */
    private static void unregister(ServerLevel level, PermafrostDomainEntity domain) {
        Set<PermafrostDomainEntity> domains = ACTIVE_DOMAINS.get(level.m_46472_());
        if (domains != null) {
            domains.remove(domain);
        }
        UUID ownerId = domain.ownerUuid();
        if (ownerId != null) {
            ACTIVE_BY_OWNER.remove(ownerId, domain);
        }
    }

    /**
     * Keeps exactly one forced chunk per domain, at the chunk of its centre. If the chunk is
     * unchanged, nothing is done. Otherwise the old ticket is released first and the new one
     * forced. With requireNewTicket, a ticket that was not newly added counts as failure and the
     * map entry is dropped, so registerNew rejects the spawn.
     */
    private static boolean ensureForcedChunk(ServerLevel level, PermafrostDomainEntity domain,
                                             boolean requireNewTicket) {
        if (level == null || domain == null || domain.m_213877_()) {
            return false;
        }
        ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(domain.center()));
        ForcedChunk desired = new ForcedChunk(level, chunk.f_45578_, chunk.f_45579_);
        ForcedChunk previous = FORCED_CHUNKS.get(domain.m_20148_());
        if (desired.equals(previous)) {
            return true;
        }
        if (previous != null) {
            ForgeChunkManager.forceChunk(previous.level(), "teldavo_cultivation",
                    domain.m_20148_(), previous.x(), previous.z(), false, true);
        }
        boolean added = ForgeChunkManager.forceChunk(level, "teldavo_cultivation",
                domain.m_20148_(), chunk.f_45578_, chunk.f_45579_, true, true);
        if (requireNewTicket && !added) {
            FORCED_CHUNKS.remove(domain.m_20148_());
            return false;
        }
        FORCED_CHUNKS.put(domain.m_20148_(), desired);
        return true;
    }

    /**
     * Releases the domain's forced chunk only if this handler recorded one.
     */
    private static void releaseForcedChunk(@Nullable PermafrostDomainEntity domain) {
        if (domain == null) {
            return;
        }
        ForcedChunk forced = FORCED_CHUNKS.remove(domain.m_20148_());
        if (forced == null) {
            return;
        }
        ForgeChunkManager.forceChunk(forced.level(), "teldavo_cultivation",
                domain.m_20148_(), forced.x(), forced.z(), false, true);
    }

    /**
     * Moves an active domain into its release phase once. It returns EMPTY for a null or inactive
     * domain or when beginRelease refuses, so repeated calls are harmless. A null or ACTIVE reason
     * becomes TEST_CLEANUP.
     */
    public static Settlement finish(@Nullable PermafrostDomainEntity domain,
                                    @Nullable PermafrostDomainEntity.ReleaseReason reason) {
        if (domain == null || !domain.isActivePhase()) {
            return Settlement.EMPTY;
        }
        PermafrostDomainEntity.ReleaseReason terminal = reason == null
                || reason == PermafrostDomainEntity.ReleaseReason.ACTIVE
                ? PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP : reason;
        if (!domain.beginRelease(terminal)) {
            return Settlement.EMPTY;
        }
        if (domain.m_9236_() instanceof ServerLevel level) {
            unregister(level, domain);
            // GameTest cleanup thaws instantly; every other reason leaves the frozen blocks
            // to the release phase.
            if (terminal == PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP) {
                thawAllFrozen(level, domain);
            }
            spawnTerminalFeedback(level, domain, terminal);
            if (terminal == PermafrostDomainEntity.ReleaseReason.EXPIRED) {
                notifyExpired(level.m_7654_(), domain.ownerUuid());
            }
        }
        // Test cleanup discards the entity only when every row was restored; rows deferred to
        // unloaded chunks keep it alive.
        if (terminal == PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP
                && domain.frozenLedgerSize() == 0) {
            domain.discardImmediately();
        }
        return new Settlement(true, terminal);
    }

    /**
     * Same point test as isInsideDomainSphere, kept as a public entry point.
     */
    public static boolean isInsideDomain(@Nullable PermafrostDomainEntity domain,
                                         @Nullable Vec3 position) {
        return isInsideDomainSphere(domain, position);
    }

    /** Whether the position lies inside the sphere of an active domain. */
    public static boolean isInsideDomainSphere(@Nullable PermafrostDomainEntity domain,
                                               @Nullable Vec3 position) {
        // A removed or released domain contains nothing; this test uses a point only, while
        // intersectsDomain tests whole bounding boxes.
        if (domain == null || position == null || domain.m_213877_() || !domain.isActivePhase()) {
            return false;
        }
        // Squared domain radius plus RANGE_EPSILON.
        return position.m_82557_(domain.center()) <= 455.1111112111111D;
    }

    /**
     * Counts only domains that are also operational, so a domain whose owner is missing or in time
     * stasis does not cover the point.
     */
    public static boolean isInsideAnyActiveDomain(@Nullable ServerLevel level,
                                                  @Nullable Vec3 position) {
        if (level == null || position == null) {
            return false;
        }
        for (PermafrostDomainEntity domain : activeDomains(level)) {
            if (isDomainOperational(level, domain) && isInsideDomain(domain, position)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the box touches the sphere of a domain that is present and active.
     */
    public static boolean intersectsDomain(@Nullable PermafrostDomainEntity domain,
                                           @Nullable AABB bounds) {
        return domain != null
                && bounds != null
                && !domain.m_213877_()
                && domain.isActivePhase()
                && intersectsSphere(domain.center(), DOMAIN_RADIUS, bounds);
    }

    /**
     * Clamping the centre into the box gives the box point nearest the centre. With the centre at
     * the origin and a box spanning x 30..31, the nearest x is 30, and 900 exceeds the squared
     * radius, so the box does not touch.
     */
    private static boolean intersectsSphere(Vec3 center, double radius, AABB bounds) {
        double closestX = Mth.m_14008_(center.f_82479_, bounds.f_82288_, bounds.f_82291_);
        double closestY = Mth.m_14008_(center.f_82480_, bounds.f_82289_, bounds.f_82292_);
        double closestZ = Mth.m_14008_(center.f_82481_, bounds.f_82290_, bounds.f_82293_);
        return center.m_82531_(closestX, closestY, closestZ)
                <= radius * radius + RANGE_EPSILON;
    }

    /**
     * Tests a thin segment by calling the four-argument overload with a query radius of 0.
     */
    public static boolean intersectsActiveDomain(@Nullable ServerLevel level,
                                                 @Nullable Vec3 start,
                                                 @Nullable Vec3 end) {
        return intersectsActiveDomain(level, start, end, 0.0D);
    }

    /**
     * A negative query radius is treated as 0; only operational domains count.
     */
    public static boolean intersectsActiveDomain(@Nullable ServerLevel level,
                                                 @Nullable Vec3 start,
                                                 @Nullable Vec3 end,
                                                 double queryRadius) {
        if (level == null || start == null || end == null) {
            return false;
        }
        double radius = Math.max(0.0D, queryRadius);
        for (PermafrostDomainEntity domain : activeDomains(level)) {
            if (isDomainOperational(level, domain)
                    && segmentIntersectsSphere(domain.center(),
                    DOMAIN_RADIUS, start, end, radius)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Projects the centre onto the segment and clamps the parameter to 0..1 to find the nearest
     * point, then compares its distance with the sum of both radii. A segment shorter than about
     * 1.0E-6 is treated as its start point. For a segment from (-50,0,0) to (50,0,0) and a centre
     * at (0,10,0), t = 0.5 gives (0,0,0), at distance² 100, inside the sphere.
     */
    private static boolean segmentIntersectsSphere(Vec3 center, double domainRadius, Vec3 start,
                                                   Vec3 end, double queryRadius) {
        Vec3 delta = end.m_82546_(start);
        double lengthSqr = delta.m_82556_();
        double closestT;
        if (lengthSqr <= 1.0E-12D) {
            closestT = 0.0D;
        } else {
            closestT = center.m_82546_(start).m_82526_(delta) / lengthSqr;
            closestT = Mth.m_14008_(closestT, 0.0D, 1.0D);
        }
        Vec3 closest = start.m_82549_(delta.m_82490_(closestT));
        double expanded = domainRadius + queryRadius;
        return closest.m_82557_(center) <= expanded * expanded + RANGE_EPSILON;
    }

    /**
     * Runs once per level tick in the END phase. Candidates are the tracked targets plus every
     * living entity whose box touches an active domain. Each candidate then gets one of four
     * outcomes: cleared when immune, held under time stasis or inside only stopped domains, frozen
     * inside a running domain, or cleared otherwise.
     */
    public static void processTargetStates(ServerLevel level) {
        if (level == null) {
            return;
        }
        List<PermafrostDomainEntity> domains = activeDomains(level);
        // The tracked set is copied so clearTargetState can remove entries while the loop runs.
        Set<UUID> candidates = new HashSet<>(TRACKED_TARGETS.computeIfAbsent(level.m_46472_(),
                ignored -> ConcurrentHashMap.newKeySet()));
        for (PermafrostDomainEntity domain : domains) {
            Vec3 center = domain.center();
            double radius = DOMAIN_RADIUS;
            AABB scan = new AABB(center, center).m_82400_(radius + RANGE_EPSILON);
            for (LivingEntity living : level.m_6443_(LivingEntity.class, scan,
                    entity -> entity.m_6084_() && !entity.m_213877_()
                            && intersectsDomain(domain, entity.m_20191_()))) {
                candidates.add(living.m_20148_());
            }
        }
        for (UUID targetId : candidates) {
            Entity resolved = level.m_8791_(targetId);
            if (!(resolved instanceof LivingEntity target) || target.m_213877_()) {
                continue;
            }
            // Frost mirror armour, spirit unbinding wards and dharma body immunity clear all state
            // at once; the immunity check receives the owner chosen by freezeSource.
            if (FrostMirrorArmorHandler.isActive(target)
                    || SpiritUnbindingHandler.isWarded(target)
                    || DharmaBodyControlImmunityHandler.isImmune(target,
                    DharmaBodyControlImmunityHandler.ControlKind.PERMAFROST_DOMAIN,
                    freezeSource(level, target, domains))) {
                clearTargetState(target);
                continue;
            }
            DomainMembership membership = membership(level, target, domains);
            PermafrostDomainEntity runningDomain = firstRunningDomain(level, target, domains);
            if (TimeStasisHandler.isEntityStopped(target)) {
                holdTarget(target);
                continue;
            }
            if (membership.insideRunning() && runningDomain != null) {
                progressTarget(level, target, true, runningDomain);
                continue;
            }
            if (membership.insideStopped()) {
                holdTarget(target);
                continue;
            }
            progressTarget(level, target, false, null);
        }
    }

    @Nullable
    private static Entity freezeSource(ServerLevel level, LivingEntity target,
                                       List<PermafrostDomainEntity> domains) {
        // Only a flawless immortal body gets a source for the immunity check; an owner
        // holding immortal force is preferred over any other covering owner.
        if (!ImmortalBody.of(target).flawless()) {
            return null;
        }
        Entity fallback = null;
        for (PermafrostDomainEntity domain : domains) {
            if (!intersectsDomain(domain, target.m_20191_())) {
                continue;
            }
            LivingEntity owner = resolveOwner(level, domain);
            if (owner == null) {
                continue;
            }
            if (ImmortalForce.holds(owner)) {
                return owner;
            }
            fallback = owner;
        }
        return fallback;
    }

    /**
     * running is set by a covering domain that is operational and whose owner may affect the
     * target, and stopped by a covering domain that is not operational. Domains excluded by
     * canDomainPotentiallyAffect set neither, and the loop stops early once both flags are set.
     */
    private static DomainMembership membership(ServerLevel level, LivingEntity target,
                                               List<PermafrostDomainEntity> domains) {
        boolean running = false;
        boolean stopped = false;
        for (PermafrostDomainEntity domain : domains) {
            if (!intersectsDomain(domain, target.m_20191_())
                    || !canDomainPotentiallyAffect(level, domain, target)) {
                continue;
            }
            LivingEntity owner = resolveOwner(level, domain);
            if (!isDomainOperational(domain, owner)) {
                stopped = true;
            } else if (SoulStateHandler.canOrdinaryAffect(owner, target)) {
                running = true;
            }
            if (running && stopped) {
                break;
            }
        }
        return new DomainMembership(running, stopped);
    }

    /**
     * Returns the first domain in activeDomains order that touches the target, can affect it and
     * is operational, so among overlapping domains the lowest generation wins.
     */
    @Nullable
    private static PermafrostDomainEntity firstRunningDomain(ServerLevel level, LivingEntity target,
                                                             List<PermafrostDomainEntity> domains) {
        for (PermafrostDomainEntity domain : domains) {
            LivingEntity owner = resolveOwner(level, domain);
            if (owner != null
                    && intersectsDomain(domain, target.m_20191_())
                    && canDomainAffect(level, domain, owner, target)
                    && isDomainOperational(domain, owner)) {
                return domain;
            }
        }
        return null;
    }

    private static boolean canDomainAffect(ServerLevel level, PermafrostDomainEntity domain,
                                           LivingEntity target) {
        LivingEntity owner = resolveOwner(level, domain);
        return owner != null && canDomainAffect(level, domain, owner, target);
    }

    /**
     * Combines the owner-independent checks with the soul state check between owner and target.
     */
    private static boolean canDomainAffect(ServerLevel level, PermafrostDomainEntity domain,
                                           LivingEntity owner, LivingEntity target) {
        return canDomainPotentiallyAffect(level, domain, target)
                && SoulStateHandler.canOrdinaryAffect(owner, target);
    }

    /**
     * Excludes the owner itself, targets failing the liveness and removal checks, players failing
     * the m_5833_ check, members of the owner's sect when the domain has a non-blank sect id, and
     * targets protected by their own sect dome.
     */
    private static boolean canDomainPotentiallyAffect(ServerLevel level,
                                                      PermafrostDomainEntity domain,
                                                      LivingEntity target) {
        UUID ownerId = domain.ownerUuid();
        if (ownerId != null && ownerId.equals(target.m_20148_())) {
            return false;
        }
        if (!target.m_6084_() || target.m_213877_()) {
            return false;
        }
        if (target instanceof Player player && player.m_5833_()) {
            return false;
        }
        String ownerSect = domain.ownerSectId();
        if (!ownerSect.isBlank()) {
            String targetSect = SectSavedData.get(level).sectIdOf(target);
            if (targetSect != null && ownerSect.equals(targetSect)) {
                return false;
            }
        }
        return !SectProtectionDomeHandler.isEntityProtectedByOwnDome(
                target, resolveOwner(level, domain));
    }

    private static boolean isDomainOperational(ServerLevel level,
                                               PermafrostDomainEntity domain) {
        return isDomainOperational(domain, resolveOwner(level, domain));
    }

    /**
     * Operational means the domain is present, active, has a resolved owner, and neither the
     * domain nor the owner is in time stasis.
     */
    private static boolean isDomainOperational(PermafrostDomainEntity domain,
                                               @Nullable LivingEntity owner) {
        return domain != null
                && owner != null
                && domain.isActivePhase()
                && !domain.m_213877_()
                && !TimeStasisHandler.isEntityStopped(domain)
                && !TimeStasisHandler.isEntityStopped(owner);
    }

    /**
     * Inside a running domain the state is rewritten each tick as zero stacks, zero timer, inside
     * mode and full FREEZE_TICKS, so the target stays frozen while covered. Every other
     * combination clears the state.
     */
    private static void progressTarget(ServerLevel level, LivingEntity target,
                                       boolean inside,
                                       @Nullable PermafrostDomainEntity runningDomain) {
        if (inside && runningDomain != null) {
            writeTargetState(target, 0, 0, MODE_INSIDE, FREEZE_TICKS);
            applyIceDomainState(level, target);
            return;
        }
        if (!inside) {
            clearTargetState(target);
            return;
        }
        clearTargetState(target);
    }

    /**
     * Dharma immunity clears the state instead. The slowness lasts 10 ticks and is reapplied every
     * tick the target stays inside, so it lapses shortly after the target leaves. The freeze
     * counter is topped up to m_146891_() + 80 whenever it falls below m_146891_() + 40; if
     * m_146891_() were 140, a counter below 180 would be set to 220. An existing permafrost shell
     * is synchronised rather than replaced.
     */
    private static void applyIceDomainState(ServerLevel level, LivingEntity target) {
        if (DharmaBodyControlImmunityHandler.isDharmaImmune(target,
                DharmaBodyControlImmunityHandler.ControlKind.PERMAFROST_DOMAIN)) {
            clearTargetState(target);
            return;
        }
        ImmortalBodyEffects.callMechanism(() -> target.m_7292_(
                new MobEffectInstance(MobEffects.f_19597_,
                        CHILL_INTERVAL_TICKS / 2, ICE_DOMAIN_SLOWNESS_AMPLIFIER, false, false)));
        int fullyFrozen = target.m_146891_();
        if (target.m_146888_() < fullyFrozen + FREEZE_TICKS) {
            target.m_146917_(fullyFrozen + FREEZE_TICKS * 2);
        }
        if (!IceShellRestraintHandler.hasActivePermafrostShell(target)) {
            spawnPermafrostIceShell(level, target);
        } else {
            IceShellRestraintHandler.synchronizePermafrostFromCore(target);
        }
    }

    private static void applyFreezeDamage(ServerLevel level, LivingEntity target,
                                          @Nullable PermafrostDomainEntity domain) {
        if (level == null || target == null || domain == null) {
            return;
        }
        Entity rawOwner = domain.ownerUuid() == null ? null
                : level.m_8791_(domain.ownerUuid());
        LivingEntity owner = rawOwner instanceof LivingEntity living ? living : null;
        float attempted = owner == null ? Spell.PERMAFROST_DOMAIN.damage()
                : SpellScalingHelper.scaledDamageFloat(owner, Spell.PERMAFROST_DOMAIN,
                Spell.PERMAFROST_DOMAIN.damage());
        target.m_6469_(SpellDamageSourceHelper.markIce(SpellDamageSourceHelper.indirectSpell(
                domain, owner)), attempted);
    }

    /**
     * Keeps existing state without writing it, so stacks and freeze ticks neither advance nor
     * expire while the target is held; an entity without state is left alone.
     */
    private static void holdTarget(LivingEntity target) {
        if (!hasTargetState(target)) {
            return;
        }
        if (freezeRemainingTicks(target) > 0) {
            enforceFrozen(target);
        }
        applyStatePresentation(target);
    }

    /**
     * Clamps every value into its range before storing, and records the target in its dimension's
     * tracked set so processTargetStates visits it again.
     */
    private static void writeTargetState(LivingEntity target, int stack, int timer,
                                         int mode, int freezeRemaining) {
        CompoundTag data = target.getPersistentData();
        data.m_128405_(STACK_TAG, Mth.m_14045_(stack, 0, MAX_CHILL_STACKS - 1));
        data.m_128405_(TIMER_TAG, Mth.m_14045_(timer, 0, CHILL_INTERVAL_TICKS - 1));
        data.m_128405_(MODE_TAG, mode == MODE_INSIDE || mode == MODE_OUTSIDE ? mode : MODE_NONE);
        data.m_128405_(FREEZE_REMAINING_TAG, Mth.m_14045_(freezeRemaining, 0, FREEZE_TICKS));
        TRACKED_TARGETS.computeIfAbsent(target.m_9236_().m_46472_(),
                ignored -> ConcurrentHashMap.newKeySet()).add(target.m_20148_());
    }

    /**
     * A stored mode alone does not count as state; at least one counter must be positive.
     */
    private static boolean hasTargetState(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        return data.m_128451_(STACK_TAG) > 0
                || data.m_128451_(TIMER_TAG) > 0
                || data.m_128451_(FREEZE_REMAINING_TAG) > 0;
    }

    /**
     * Removes the stored values, the permafrost ice shell, the presentation and the tracking
     * entry; the order does not matter because each step stands alone.
     */
    private static void clearTargetState(LivingEntity target) {
        CompoundTag data = target.getPersistentData();
        data.m_128473_(STACK_TAG);
        data.m_128473_(TIMER_TAG);
        data.m_128473_(MODE_TAG);
        data.m_128473_(FREEZE_REMAINING_TAG);
        // Drop any permafrost ice shell held on this target.
        IceShellRestraintHandler.clearPermafrostForTarget(target);
        clearStatePresentation(target);
        Set<UUID> tracked = TRACKED_TARGETS.get(target.m_9236_().m_46472_());
        if (tracked != null) {
            tracked.remove(target.m_20148_());
        }
    }

    /**
     * Picks the strongest tier the stored state allows. A frozen target gets -1.0 MULTIPLY_TOTAL
     * modifiers, which scale movement and attack speed to zero, and chill amplifier 7. Stacks 4..7
     * get -30% movement and -20% attack speed and amplifiers 3..6 (stack 4 gives 3). Stacks 1..3
     * get -15% movement, no attack modifier and amplifiers 0..2. With no stacks and no freeze,
     * everything is cleared.
     */
    private static void applyStatePresentation(LivingEntity target) {
        int stack = chillStacks(target);
        int freeze = freezeRemainingTicks(target);
        int amplifier;
        if (freeze > 0) {
            ensureModifier(target, Attributes.f_22279_, MOVEMENT_MODIFIER_UUID,
                    "Permafrost freeze movement", -1.0D);
            ensureModifier(target, Attributes.f_22283_, ATTACK_SPEED_MODIFIER_UUID,
                    "Permafrost freeze attack", -1.0D);
            amplifier = 7;
        } else if (stack >= 4) {
            ensureModifier(target, Attributes.f_22279_, MOVEMENT_MODIFIER_UUID,
                    "Permafrost severe chill movement", -0.30D);
            ensureModifier(target, Attributes.f_22283_, ATTACK_SPEED_MODIFIER_UUID,
                    "Permafrost severe chill attack", -0.20D);
            // Creatures with an attack speed attribute are slowed by the modifier and need
            // no attack throttle.
            if (target.m_21051_(Attributes.f_22283_) != null) {
                clearAttackThrottle(target);
            }
            amplifier = Mth.m_14045_(stack - 1, 3, 6);
        } else if (stack >= 1) {
            ensureModifier(target, Attributes.f_22279_, MOVEMENT_MODIFIER_UUID,
                    "Permafrost chill movement", -0.15D);
            removeModifier(target, Attributes.f_22283_, ATTACK_SPEED_MODIFIER_UUID);
            clearAttackThrottle(target);
            amplifier = Mth.m_14045_(stack - 1, 0, 2);
        } else {
            clearStatePresentation(target);
            return;
        }
        MobEffectInstance current = target.m_21124_(ModEffects.PERMAFROST_CHILL.get());
        // The chill effect is reapplied only when it is missing, at another amplifier, or down to
        // 10 ticks or fewer, so it is not rebuilt every tick.
        if (current == null
                || current.m_19564_() != amplifier
                || current.m_19557_() <= CHILL_INTERVAL_TICKS / 2) {
            ImmortalBodyEffects.callMechanism(() -> target.m_7292_(new MobEffectInstance(
                    ModEffects.PERMAFROST_CHILL.get(), CHILL_INTERVAL_TICKS * 2,
                    amplifier, false, false, false)));
        }
    }

    /**
     * Does nothing when the target lacks the attribute. A modifier with this id, MULTIPLY_TOTAL
     * and the same amount within 1.0E-9 is kept; any other modifier with the id is removed first
     * so the new amount replaces it.
     */
    private static void ensureModifier(LivingEntity target, Attribute attribute,
                                       UUID id, String name, double amount) {
        AttributeInstance instance = target.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        AttributeModifier existing = instance.m_22111_(id);
        if (existing != null
                && existing.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL
                && Math.abs(existing.m_22218_() - amount) <= 1.0E-9D) {
            return;
        }
        if (existing != null) {
            instance.m_22120_(id);
        }
        instance.m_22118_(new AttributeModifier(
                id, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Does nothing when the target lacks the attribute.
     */
    private static void removeModifier(LivingEntity target,
                                       Attribute attribute,
                                       UUID id) {
        AttributeInstance instance = target.m_21051_(attribute);
        if (instance != null) {
            instance.m_22120_(id);
        }
    }

    /**
     * Removes the chill effect, both modifiers and the throttle counters.
     */
    private static void clearStatePresentation(LivingEntity target) {
        target.m_21195_(ModEffects.PERMAFROST_CHILL.get());
        removeModifier(target, Attributes.f_22279_, MOVEMENT_MODIFIER_UUID);
        removeModifier(target, Attributes.f_22283_, ATTACK_SPEED_MODIFIER_UUID);
        clearAttackThrottle(target);
    }

    /**
     * Blocks every fifth attack tick of a severely chilled, unfrozen creature that has no
     * attack speed attribute. Repeated checks within the same tick return the same answer.
     */
    private static boolean shouldThrottleAttack(LivingEntity attacker, long attackTick) {
        // Any state outside the throttle case clears the counters, so a new throttle phase always
        // starts counting from the stored 0.
        if (attacker == null
                || chillStacks(attacker) < 4
                || freezeRemainingTicks(attacker) > 0
                || attacker.m_21051_(Attributes.f_22283_) != null) {
            clearAttackThrottle(attacker);
            return false;
        }
        CompoundTag data = attacker.getPersistentData();
        if (data.m_128441_(ATTACK_THROTTLE_TICK_TAG)
                && data.m_128454_(ATTACK_THROTTLE_TICK_TAG) == attackTick) {
            return data.m_128471_(ATTACK_THROTTLE_BLOCKED_TAG);
        }
        // The counter runs 1, 2, 3, 4, 0, and only the step that lands on 0 blocks; a stored 4
        // becomes 5, wraps to 0 and blocks that attack. The result is stored with the tick so
        // further checks on the same tick repeat it.
        int sequence = Mth.m_14045_(
                data.m_128451_(ATTACK_THROTTLE_SEQUENCE_TAG), 0, 4) + 1;
        if (sequence >= 5) {
            sequence = 0;
        }
        boolean blocked = sequence == 0;
        data.m_128405_(ATTACK_THROTTLE_SEQUENCE_TAG, sequence);
        data.m_128356_(ATTACK_THROTTLE_TICK_TAG, attackTick);
        data.m_128379_(ATTACK_THROTTLE_BLOCKED_TAG, blocked);
        return blocked;
    }

    /**
     * Whether an attack by this entity is cancelled because it is frozen or throttled by
     * severe chill.
     */
    public static boolean cancelsOutgoingAttack(@Nullable Entity attacker, long attackTick) {
        return attacker instanceof LivingEntity living
                && (isFrozenByPermafrost(living)
                || shouldThrottleAttack(living, attackTick));
    }

    /**
     * Null-tolerant because shouldThrottleAttack calls it before its own null check returns.
     */
    private static void clearAttackThrottle(@Nullable LivingEntity target) {
        if (target == null) {
            return;
        }
        CompoundTag data = target.getPersistentData();
        data.m_128473_(ATTACK_THROTTLE_SEQUENCE_TAG);
        data.m_128473_(ATTACK_THROTTLE_TICK_TAG);
        data.m_128473_(ATTACK_THROTTLE_BLOCKED_TAG);
    }

    /**
     * Zeroes velocity, resets f_19789_ and sets f_19812_; mobs also stop their navigation and pass
     * false to m_6862_.
     */
    private static void enforceFrozen(LivingEntity target) {
        target.m_20256_(Vec3.f_82478_);
        target.f_19789_ = 0.0f;
        target.f_19812_ = true;
        if (target instanceof Mob mob) {
            // Stop the mob's current path and aggression.
            mob.m_21573_().m_26573_();
            mob.m_6862_(false);
        }
    }

    /**
     * If the level refuses the shell, the restraint is released and the shell discarded so the
     * target is not left restrained by an entity that never entered the world.
     */
    private static void spawnPermafrostIceShell(ServerLevel level, LivingEntity target) {
        if (IceShellRestraintHandler.hasActivePermafrostShell(target)) {
            return;
        }
        IceShellEntity shell = IceShellEntity.createPermafrost(level, target, FREEZE_TICKS);
        if (!level.m_7967_(shell)) {
            IceShellRestraintHandler.release(shell, target);
            shell.m_146870_();
        }
    }

    /** Whether a frozen target should keep its permafrost shell, honouring every immunity. */
    public static boolean shouldMaintainPermafrostShell(@Nullable LivingEntity target) {
        // Looks only at the stored freeze and the immunities, not at domain membership;
        // freezeRemainingTicks already returns 0 for null, so the later null test is never reached
        // with null.
        return freezeRemainingTicks(target) > 0
                && target != null
                && !FrostMirrorArmorHandler.isActive(target)
                && !SpiritUnbindingHandler.isWarded(target)
                && !DharmaBodyControlImmunityHandler.isDharmaImmune(target,
                DharmaBodyControlImmunityHandler.ControlKind.PERMAFROST_DOMAIN);
    }

    /**
     * Holds the shell during the target's time stasis, and otherwise only when every covering
     * domain that touches the target is stopped and none is running.
     */
    public static boolean shouldHoldPermafrostShell(@Nullable LivingEntity target) {
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (TimeStasisHandler.isEntityStopped(target)) {
            return true;
        }
        DomainMembership membership = membership(level, target, activeDomains(level));
        return !membership.insideRunning() && membership.insideStopped();
    }

    /**
     * A missing tag reads as 0, and stored values are clamped again in case they were written out
     * of range.
     */
    public static int chillStacks(@Nullable LivingEntity target) {
        return target == null ? 0
                : Mth.m_14045_(target.getPersistentData().m_128451_(STACK_TAG), 0, MAX_CHILL_STACKS - 1);
    }

    public static int chillTimerTicks(@Nullable LivingEntity target) {
        return target == null ? 0
                : Mth.m_14045_(target.getPersistentData().m_128451_(TIMER_TAG), 0, CHILL_INTERVAL_TICKS - 1);
    }

    public static int freezeRemainingTicks(@Nullable LivingEntity target) {
        return target == null ? 0
                : Mth.m_14045_(target.getPersistentData().m_128451_(FREEZE_REMAINING_TAG), 0, FREEZE_TICKS);
    }

    public static boolean isFrozenByPermafrost(@Nullable LivingEntity target) {
        return freezeRemainingTicks(target) > 0;
    }

    /**
     * Searches every server level in turn and returns the first entity with this UUID that is not
     * removed.
     */
    @Nullable
    private static Entity findLoadedOwner(MinecraftServer server, UUID ownerId) {
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(ownerId);
            if (entity != null && !entity.m_213877_()) {
                return entity;
            }
        }
        return null;
    }

    /**
     * INSUFFICIENT_ENEMIES and SPAWN_REJECTED share one message; nothing is sent for SUCCESS, a
     * null reason or a null player.
     */
    private static void notifyFailure(@Nullable ServerPlayer player, FailureReason reason) {
        if (player == null || reason == null || reason == FailureReason.SUCCESS) {
            return;
        }
        String key = switch (reason) {
            case ACTIVE_DOMAIN ->
                    "message.teldavo_cultivation.permafrost_domain.active";
            case CASTER_LOCKED ->
                    "message.teldavo_cultivation.permafrost_domain.locked";
            case INSUFFICIENT_ENEMIES, SPAWN_REJECTED ->
                    "message.teldavo_cultivation.permafrost_domain.unavailable";
            case SUCCESS -> null;
        };
        if (key != null) {
            player.m_5661_(Component.m_237115_(key), true);
        }
    }

    /**
     * Only owners that are loaded players anywhere on the server receive the expiry message.
     */
    private static void notifyExpired(MinecraftServer server, @Nullable UUID ownerId) {
        if (ownerId == null) {
            return;
        }
        Entity loaded = findLoadedOwner(server, ownerId);
        if (loaded instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.permafrost_domain.expired"), true);
        }
    }

    /**
     * Player casters play the sounds under PLAYERS and every other caster under HOSTILE.
     */
    private static void spawnDeploymentFeedback(ServerLevel level, LivingEntity caster,
                                                PermafrostDomainEntity domain) {
        SoundSource source = caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        Vec3 center = domain.center();
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11983_, source, 1.0F, 0.62F);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_144053_, source, 0.9F, 0.8F);
        level.m_8767_(ParticleTypes.f_175821_, center.f_82479_,
                center.f_82480_ + 0.25D, center.f_82481_, 90,
                1.2D, 0.25D, 1.2D, 0.09D);
    }

    /**
     * Test cleanup ends silently; every other reason plays a sound and a burst of particles at the
     * centre.
     */
    private static void spawnTerminalFeedback(ServerLevel level, PermafrostDomainEntity domain,
                                              PermafrostDomainEntity.ReleaseReason reason) {
        if (reason == PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP) {
            return;
        }
        Vec3 center = domain.center();
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11983_, SoundSource.PLAYERS, 0.65F, 1.72F);
        level.m_8767_(ParticleTypes.f_175821_, center.f_82479_,
                center.f_82480_ + 1.0D, center.f_82481_, 72,
                4.5D, 1.5D, 4.5D, 0.035D);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        if (entity instanceof PermafrostDomainEntity domain) {
            boolean activeLoad = !PENDING_DEPLOYMENTS.contains(domain.m_20148_())
                    && ChunkResidency.isResident(
                    level, domain.m_20183_());
            if (activeLoad) {
                if (domain.isActivePhase()) {
                    registerLoaded(level, domain);
                } else {
                    ensureForcedChunk(level, domain, false);
                }
            }
        }
        if (entity instanceof LivingEntity living && hasTargetState(living)) {
            TRACKED_TARGETS.computeIfAbsent(level.m_46472_(),
                    ignored -> ConcurrentHashMap.newKeySet()).add(living.m_20148_());
            applyStatePresentation(living);
            if (freezeRemainingTicks(living) > 0) {
                enforceFrozen(living);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (event.getEntity() instanceof LivingEntity living) {
            Set<UUID> tracked = TRACKED_TARGETS.get(level.m_46472_());
            if (tracked != null) {
                tracked.remove(living.m_20148_());
            }
        }
        if (event.getEntity() instanceof PermafrostDomainEntity domain) {
            unregister(level, domain);
            if (domain.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                releaseForcedChunk(domain);
            }
        }
    }

    /**
     * Cancels attacks whose actor is frozen or throttled by permafrost chill.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Include vanilla and scaled spell sources, not only Player#attack() below.
        Entity attacker = SoulStateHandler.resolveDamageActor(event.getSource());
        if (attacker == null) {
            attacker = event.getSource().m_7639_();
        }
        long tick = attacker == null ? 0L : attacker.m_9236_().m_46467_();
        if (cancelsOutgoingAttack(attacker, tick)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerAttack(AttackEntityEvent event) {
        if (isFrozenByPermafrost(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        PermafrostDomainEntity owned = activeDomain(event.getEntity());
        if (owned != null) {
            finish(owned, PermafrostDomainEntity.ReleaseReason.OWNER_LOST);
        }
        clearTargetState(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PermafrostDomainEntity owned = activeDomain(player);
        if (owned != null) {
            finish(owned, PermafrostDomainEntity.ReleaseReason.OWNER_LOST);
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PermafrostDomainEntity owned = activeDomain(player);
        if (owned != null && owned.m_9236_() != player.m_9236_()) {
            finish(owned, PermafrostDomainEntity.ReleaseReason.OWNER_LOST);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.level.f_46443_ || !(event.level instanceof ServerLevel level)) {
            return;
        }
        if (event.phase == TickEvent.Phase.START) {
            Set<PermafrostDomainEntity> domains = ACTIVE_DOMAINS.computeIfAbsent(level.m_46472_(),
                    ignored -> ConcurrentHashMap.newKeySet());
            domains.removeIf(domain -> domain.m_213877_()
                    || !domain.isActivePhase()
                    || domain.m_9236_() != level);
            enforceTrackedFrozen(level);
            return;
        }

        processTargetStates(level);
    }

    /**
     * Goes through the tracked ids, recreates a missing shell for each frozen entity found in this
     * level, then holds it still and renews its presentation. Ids that no longer resolve are left
     * in the set.
     */
    private static void enforceTrackedFrozen(ServerLevel level) {
        Set<UUID> tracked = TRACKED_TARGETS.get(level.m_46472_());
        if (tracked == null) {
            return;
        }
        for (UUID id : tracked) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof LivingEntity living && isFrozenByPermafrost(living)) {
                if (!IceShellRestraintHandler.hasActivePermafrostShell(living)) {
                    spawnPermafrostIceShell(level, living);
                }
                enforceFrozen(living);
                applyStatePresentation(living);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer original)
                || !(event.getEntity() instanceof ServerPlayer clone)) {
            return;
        }
        clearTargetState(original);
        clearTargetState(clone);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        ACTIVE_DOMAINS.clear();
        ACTIVE_BY_OWNER.clear();
        FORCED_CHUNKS.clear();
        PENDING_DEPLOYMENTS.clear();
        TRACKED_TARGETS.clear();
    }

    /**
     * Removes the level's domain set and finishes each domain as TEST_CLEANUP, drops owner entries
     * for this level or for removed domains, releases this level's forced chunks, then thaws and
     * discards loaded domains and clears target state on loaded entities.
     */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        Set<PermafrostDomainEntity> domains = ACTIVE_DOMAINS.remove(level.m_46472_());
        if (domains != null) {
            for (PermafrostDomainEntity domain : new ArrayList<>(domains)) {
                finish(domain, PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP);
            }
        }
        // Also drop owner entries that point at this level or at removed domains.
        ACTIVE_BY_OWNER.entrySet().removeIf(entry -> {
            PermafrostDomainEntity owned = entry.getValue();
            return owned == null || owned.m_9236_() == level || owned.m_213877_();
        });
        // Iterates over a copy, and the two-argument remove releases a ticket only if the entry
        // still holds the same chunk.
        for (Map.Entry<UUID, ForcedChunk> entry : new ArrayList<>(FORCED_CHUNKS.entrySet())) {
            ForcedChunk forced = entry.getValue();
            if (forced.level() == level && FORCED_CHUNKS.remove(entry.getKey(), forced)) {
                ForgeChunkManager.forceChunk(level, "teldavo_cultivation",
                        entry.getKey(), forced.x(), forced.z(), false, true);
            }
        }
        // Thaw and discard loaded domains and clear target state on loaded entities.
        List<Entity> loaded = new ArrayList<>();
        // Loaded entities are copied first because discarding domains during the walk would change
        // the level's entity list.
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof PermafrostDomainEntity domain) {
                thawAllFrozen(level, domain);
                // A domain is discarded only once its ledger is empty; one already removed just
                // has its forced chunk released.
                if (!domain.m_213877_() && domain.frozenLedgerSize() == 0) {
                    releaseForcedChunk(domain);
                    domain.discardImmediately();
                } else if (domain.m_213877_()) {
                    releaseForcedChunk(domain);
                }
            } else if (entity instanceof LivingEntity living && hasTargetState(living)) {
                clearTargetState(living);
            }
        }
        TRACKED_TARGETS.remove(level.m_46472_());
    }

    /**
     * Finishes the owner's active domain, if any, as TEST_CLEANUP.
     */
    public static void clearOwnerForGameTest(@Nullable Entity owner) {
        if (owner == null) {
            return;
        }
        PermafrostDomainEntity domain = activeDomain(owner);
        if (domain != null) {
            finish(domain, PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP);
        }
    }

    /**
     * Public wrapper for clearTargetState that ignores null.
     */
    public static void clearTargetRuntime(@Nullable LivingEntity target) {
        if (target != null) {
            clearTargetState(target);
        }
    }

    public static void clearTargetForGameTest(@Nullable LivingEntity target) {
        clearTargetRuntime(target);
    }

    /**
     * Writes state in inside mode, applies its presentation, and freezes the target at once if
     * freeze ticks remain, matching what a join restores.
     */
    public static void setTargetStateForGameTest(@Nullable LivingEntity target, int stacks,
                                                 int timer, int freezeRemaining) {
        if (target == null) {
            return;
        }
        writeTargetState(target, stacks, timer, MODE_INSIDE, freezeRemaining);
        applyStatePresentation(target);
        if (freezeRemainingTicks(target) > 0) {
            enforceFrozen(target);
        }
    }

    /**
     * NONE for null arguments; otherwise membership against the level's current active domains.
     */
    public static DomainMembership membershipForGameTest(ServerLevel level,
                                                        LivingEntity target) {
        return level == null || target == null
                ? DomainMembership.NONE
                : membership(level, target, activeDomains(level));
    }

    /**
     * Runs the snowfall, thaw and freeze steps of onActiveTick without owner checks or upkeep.
     */
    public static void tickEnvironmentForGameTest(ServerLevel level,
                                                  PermafrostDomainEntity domain) {
        if (level == null || domain == null || !domain.isActivePhase()) {
            return;
        }
        spawnDomainSnowfall(level, domain);
        thawBlocksOutsideDomain(level, domain);
        freezeBlocksInsideDomain(level, domain);
    }

    /**
     * True while the handler holds a forced chunk record for the domain.
     */
    public static boolean hasForcedChunkForGameTest(@Nullable PermafrostDomainEntity domain) {
        return domain != null && FORCED_CHUNKS.containsKey(domain.m_20148_());
    }

    /**
     * Returns false for null; otherwise runs the real throttle, which also updates the stored
     * counters.
     */
    public static boolean shouldThrottleAttackForGameTest(@Nullable LivingEntity attacker,
                                                          long attackTick) {
        return attacker != null && shouldThrottleAttack(attacker, attackTick);
    }

    /**
     * castPlayer also returns SUCCESS with a failed result when a cast turns an existing domain
     * off.
     */
    public enum FailureReason {
        SUCCESS,
        CASTER_LOCKED,
        ACTIVE_DOMAIN,
        INSUFFICIENT_ENEMIES,
        SPAWN_REJECTED
    }

    /**
     * success is true only for a deployed domain, and domain is null in every failure.
     */
    public record CastResult(boolean success, FailureReason reason,
                             @Nullable PermafrostDomainEntity domain) {
        static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null);
        }

        @Nullable
        public PermafrostDomainEntity domain() {
            return domain;
        }
    }

    /**
     * settled tells whether this call released the domain; EMPTY carries ACTIVE because no release
     * reason applies.
     */
    public record Settlement(boolean settled,
                             PermafrostDomainEntity.ReleaseReason reason) {
        static final Settlement EMPTY =
                new Settlement(false, PermafrostDomainEntity.ReleaseReason.ACTIVE);
    }

    /**
     * insideRunning and insideStopped can both be true when operational and stopped domains
     * overlap the target.
     */
    public record DomainMembership(boolean insideRunning, boolean insideStopped) {
        public static final DomainMembership NONE = new DomainMembership(false, false);
    }

    /**
     * ensureForcedChunk compares records with equals to see whether a domain's forced chunk must
     * move.
     */
    private record ForcedChunk(ServerLevel level, int x, int z) {
    }
}
