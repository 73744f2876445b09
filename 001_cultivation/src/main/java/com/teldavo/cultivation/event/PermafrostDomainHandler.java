/*
 * Runs a sustained freezing area spell that a player or wandering NPC deploys as a
 * PermafrostDomainEntity centred on itself. deploy spawns the entity, takes a forced-chunk ticket
 * and records it in static registries keyed by level and by owner; callers then drive
 * onActiveTick, which charges qi upkeep, makes the domain follow its owner and freezes or thaws
 * ground blocks through a ledger kept on the domain. Each level tick first prunes dead domains and
 * holds frozen targets still, then scans living entities inside the spheres, storing their chill
 * state in persistent data and applying effects, modifiers and an ice shell. finish is the single
 * terminal path; it unregisters the domain and starts a release whose remaining thaw onReleaseTick
 * paces out.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.IceShellEntity;
import com.teldavo.cultivation.entity.PermafrostDomainEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEffects;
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
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class PermafrostDomainHandler {
    /**
     * Caps for the stored target state: stacks are clamped to 0..MAX_CHILL_STACKS-1 (0..7), the
     * timer to 0..CHILL_INTERVAL_TICKS-1 (0..19) and freeze remaining to 0..FREEZE_TICKS, both
     * when written and when read. FREEZE_TICKS is also the lifetime passed to each permafrost ice
     * shell.
     */
    public static final int CHILL_INTERVAL_TICKS = 20;
    public static final int MAX_CHILL_STACKS = 8;
    public static final int FREEZE_TICKS = 40;

    /**
     * onActiveTick charges UPKEEP_QI_PER_SECOND only when the next active age is a multiple of 20,
     * so the charge is paid once per 20 active ticks rather than every tick.
     */
    public static final int UPKEEP_INTERVAL_TICKS = 20;
    public static final long UPKEEP_QI_PER_SECOND = 100L;
    /**
     * The owner-missing counter may reach 40 and the domain stays; on the 41st consecutive tick
     * without a resolvable owner it is finished with OWNER_LOST.
     */
    public static final int OWNER_MISSING_GRACE_TICKS = 40;

    /**
     * Keys for the state written into each target's persistent data, so the chill and freeze state
     * travels with the entity itself; onEntityJoin re-tracks any entity that arrives still
     * carrying it.
     */
    private static final String STACK_TAG = "teldavoCultivationPermafrostStack";
    private static final String TIMER_TAG = "teldavoCultivationPermafrostTimer";
    private static final String MODE_TAG = "teldavoCultivationPermafrostTimerMode";
    private static final String FREEZE_REMAINING_TAG = "teldavoCultivationPermafrostFreezeRemaining";
    private static final String ATTACK_THROTTLE_SEQUENCE_TAG = "teldavoCultivationPermafrostAttackThrottleSequence";
    private static final String ATTACK_THROTTLE_TICK_TAG = "teldavoCultivationPermafrostAttackThrottleTick";
    private static final String ATTACK_THROTTLE_BLOCKED_TAG = "teldavoCultivationPermafrostAttackThrottleBlocked";
    /**
     * Mode values; writeTargetState stores any other number as MODE_NONE.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_INSIDE = 1;
    private static final int MODE_OUTSIDE = -1;
    /**
     * Added to radii and to squared-distance limits so a point lying exactly on the sphere's
     * surface still counts as inside despite floating-point rounding.
     */
    private static final double RANGE_EPSILON = 1.0e-7D;
    /**
     * Passed to configure in place of a zero seed drawn from the caster's random source, so a
     * domain never receives zero as its seed.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x50465253;
    /**
     * Fixed modifier ids let ensureModifier and removeModifier find and replace the one permafrost
     * modifier on each attribute instead of piling up new ones.
     */
    private static final UUID MOVEMENT_MODIFIER_UUID = UUID.fromString("9d84d786-9c07-49c8-a10d-011490000001");
    private static final UUID ATTACK_SPEED_MODIFIER_UUID = UUID.fromString("9d84d786-9c07-49c8-a10d-011490000002");

    /**
     * Active domains per level, used for spatial queries and target scans; entries are pruned at
     * the start of each level tick and by activeDomains' filtering.
     */
    private static final Map<ResourceKey<Level>, Set<PermafrostDomainEntity>> ACTIVE_DOMAINS = new ConcurrentHashMap<>();
    /**
     * At most one active domain per owner UUID; lookups drop entries whose domain has been removed
     * or has left the active phase.
     */
    private static final Map<UUID, PermafrostDomainEntity> ACTIVE_BY_OWNER = new ConcurrentHashMap<>();
    /**
     * The chunk ticket each domain UUID currently holds, so a moved domain can release its old
     * ticket before taking a new one.
     */
    private static final Map<UUID, ForcedChunk> FORCED_CHUNKS = new ConcurrentHashMap<>();
    /**
     * UUIDs of domains that deploy is adding right now; onEntityJoin skips them so registration
     * happens exactly once, through registerNew.
     */
    private static final Set<UUID> PENDING_DEPLOYMENTS = ConcurrentHashMap.newKeySet();
    /**
     * Per level, the UUIDs of living entities that carry or may carry permafrost state;
     * processTargetStates and enforceTrackedFrozen walk this set every tick.
     */
    private static final Map<ResourceKey<Level>, Set<UUID>> TRACKED_TARGETS = new ConcurrentHashMap<>();

    // Frozen terrain. The domain records both the original block and the exact placement it
    // wrote, so terrain is only restored where the placed block is still present.
    public static final int GROUND_SCAN_DEPTH = 24;
    /**
     * The snowfall runs on every second active-age tick and emits 24 particles each time.
     */
    public static final int SNOWFALL_PARTICLES_PER_TICK = 24;
    public static final int SNOWFALL_INTERVAL_TICKS = 2;
    public static final float ICE_DOMAIN_FREEZE_DAMAGE = 5.0F;
    public static final int ICE_DOMAIN_FREEZE_PULSE_TICKS = 40;
    public static final int ICE_DOMAIN_SLOWNESS_AMPLIFIER = 254;
    public static final double ICE_DOMAIN_SPELL_DAMAGE_BONUS = 0.1;

    private PermafrostDomainHandler() {
    }

    /**
     * A press while a domain is active cancels it and returns; otherwise preflight gates run, then
     * deploy. The player is told the outcome in all three cases, with failure keys chosen by
     * notifyFailure.
     */
    public static CastResult castPlayer(@Nullable ServerPlayer caster) {
        PermafrostDomainEntity current = activeDomain(caster);
        if (current != null) {
            // A second press is deterministic self-cancellation.
            finish(current, PermafrostDomainEntity.ReleaseReason.CANCELLED);
            if (caster != null) {
                caster.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.permafrost_domain.expired"), true);
            }
            // The toggle has priority over the other cast gates.
            return CastResult.failure(FailureReason.SUCCESS);
        }

        FailureReason preflight = preflightPlayer(caster);
        if (preflight != FailureReason.SUCCESS) {
            notifyFailure(caster, preflight);
            return CastResult.failure(preflight);
        }
        // caster is non-null here because preflightPlayer returns CASTER_LOCKED for a null caster.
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
     * Gates run in a fixed order and the first failure wins: a locked caster reports CASTER_LOCKED
     * even if it also has a domain, and enemies are only counted once the caster is free and has
     * no active domain. Fewer than two counted threats gives INSUFFICIENT_ENEMIES.
     */
    public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster) {
        FailureReason casterFailure = casterFailure(caster);
        FailureReason onlyUse = casterFailure == FailureReason.SUCCESS && activeDomain(caster) != null
                ? FailureReason.ACTIVE_DOMAIN : casterFailure;
        if (onlyUse == FailureReason.SUCCESS && surroundingEnemyCount(caster) < 2) {
            onlyUse = FailureReason.INSUFFICIENT_ENEMIES;
        }
        if (onlyUse != FailureReason.SUCCESS || caster == null) {
            return CastResult.failure(onlyUse);
        }
        // The cast holds because casterFailure already required the caster's level to be a
        // ServerLevel.
        return deploy((ServerLevel) caster.m_9236_(), caster);
    }

    /**
     * Player preflight. Unlike {@link #castNpc}, this does not count surrounding enemies.
     */
    public static FailureReason preflightPlayer(@Nullable ServerPlayer caster) {
        FailureReason casterFailure = casterFailure(caster);
        if (casterFailure != FailureReason.SUCCESS) {
            return casterFailure;
        }
        // A player is refused with ACTIVE_DOMAIN only here; castPlayer never reaches this case
        // because it treats an active domain as a cancel first.
        return activeDomain(caster) == null ? FailureReason.SUCCESS : FailureReason.ACTIVE_DOMAIN;
    }

    /**
     * The same three gates as castNpc, as a yes/no check with no deployment, so an NPC's decision
     * and the actual cast agree.
     */
    public static boolean canNpcCast(@Nullable WanderingCultivatorEntity caster) {
        return casterFailure(caster) == FailureReason.SUCCESS
                && activeDomain(caster) == null
                && surroundingEnemyCount(caster) >= 2;
    }

    /**
     * Counts only target-specific hostility evidence within the domain radius.
     */
    public static int surroundingEnemyCount(@Nullable WanderingCultivatorEntity caster) {
        // Returns 0 for a null caster or one outside a ServerLevel, and when m_6084_ is false or
        // m_213877_ is true.
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)
                || !caster.m_6084_() || caster.m_213877_()) {
            return 0;
        }
        Vec3 center = caster.m_20182_();
        // Same radius as the domain sphere, so an NPC only counts enemies its domain would cover.
        double radius = 21.333333333333332;
        // The box is only a broad first filter; intersectsSphere below applies the exact sphere
        // test to each candidate's bounds.
        AABB scan = new AABB(center, center).m_82400_(radius + RANGE_EPSILON);
        SectSavedData sects = SectSavedData.get(level);
        int count = 0;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, scan,
                target -> target != caster && target.m_6084_() && !target.m_213877_())) {
            // Candidates the caster may not fight, may not ordinarily affect or may not hit with
            // offensive sect effects are skipped before any hostility is checked.
            if (!intersectsSphere(center, radius, candidate.m_20191_())
                    || !caster.canUseCombatTarget(candidate)
                    || !SoulStateHandler.canOrdinaryAffect(caster, candidate)
                    || !SectCombatHandler.canTargetOffensiveEffect(caster, candidate)) {
                continue;
            }
            // A candidate counts when it is the caster's m_5448_ or m_21188_, a mob whose own
            // m_5448_ is the caster, personally hostile to the caster, or in an enemy sect. A
            // merely nearby neutral entity does not count.
            boolean activeThreat = candidate == caster.m_5448_()
                    || candidate == caster.m_21188_()
                    || candidate instanceof Mob mob && mob.m_5448_() == caster
                    || NpcFavorabilityHelper.hasPersonalHostilityBetween(caster, candidate)
                    || sects.hasEnemyRelation(caster, candidate);
            if (activeThreat) count++;
        }
        return count;
    }

    /**
     * Every reason a caster cannot act, from a null or non-server caster to any of the five lock
     * handlers, maps to the same CASTER_LOCKED result.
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

    /**
     * Spawns a configured domain and admits it; any rejection discards the entity and reports
     * SPAWN_REJECTED, so no half-registered domain is left in the world.
     */
    private static CastResult deploy(ServerLevel level, LivingEntity caster) {
        PermafrostDomainEntity current = activeDomain(caster);
        if (current != null) {
            return CastResult.failure(FailureReason.ACTIVE_DOMAIN);
        }
        // Game time is floored at 1, so a cast at time 0 still gets generation 1. Generation then
        // orders domains: older first in activeDomains, newer wins in registerLoaded.
        long generation = Math.max(1L, level.m_46467_());
        PermafrostDomainEntity domain = ModEntities.PERMAFROST_DOMAIN.get().m_20615_(level);
        if (domain == null) return CastResult.failure(FailureReason.SPAWN_REJECTED);
        String ownerSectId = SectSavedData.get(level).sectIdOf(caster);
        int entitySeed = caster.m_217043_().m_188502_();
        domain.configure(caster, caster.m_20182_(), generation,
                entitySeed == 0 ? NON_ZERO_SEED_FALLBACK : entitySeed, ownerSectId);
        // Keeps onEntityJoin from registering this domain while it is being added; registerNew
        // handles it below.
        PENDING_DEPLOYMENTS.add(domain.m_20148_());
        boolean admitted;
        // The finally block clears the pending mark even if adding the entity throws, so a later
        // join event for the same UUID is not skipped forever.
        try {
            admitted = level.m_7967_(domain);
        } finally {
            PENDING_DEPLOYMENTS.remove(domain.m_20148_());
        }
        if (!admitted || domain.m_213877_()) {
            domain.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // registerNew fails when a new chunk ticket cannot be added; the entity is discarded even
        // though the level accepted it.
        if (!registerNew(level, domain)) {
            domain.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // Coordinator notice and feedback come only after the domain is fully registered.
        SustainedDomainCoordinator.onPermafrostAdmitted(domain);
        spawnDeploymentFeedback(level, caster, domain);
        return new CastResult(true, FailureReason.SUCCESS, domain);
    }

    @Nullable
    public static PermafrostDomainEntity activeDomain(@Nullable Entity owner) {
        // A null owner has no domain; otherwise the UUID lookup below decides.
        return owner == null ? null : activeDomain(owner.m_20148_());
    }

    @Nullable
    public static PermafrostDomainEntity activeDomain(@Nullable UUID ownerId) {
        if (ownerId == null) return null;
        PermafrostDomainEntity domain = ACTIVE_BY_OWNER.get(ownerId);
        // Stale entries are removed lazily here; remove with both key and value leaves alone an
        // entry that another registration has replaced in the meantime.
        if (domain == null || domain.m_213877_() || !domain.isActivePhase()) {
            if (domain != null) ACTIVE_BY_OWNER.remove(ownerId, domain);
            return null;
        }
        return domain;
    }

    /**
     * Returns an immutable snapshot of the level's live, active domains. Sorting by generation and
     * then UUID gives every caller the same order, oldest first, which firstRunningDomain and
     * handoffFrozenOwnership depend on.
     */
    public static List<PermafrostDomainEntity> activeDomains(ServerLevel level) {
        if (level == null) return List.of();
        Set<PermafrostDomainEntity> domains = ACTIVE_DOMAINS.get(level.m_46472_());
        if (domains == null || domains.isEmpty()) return List.of();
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
     * Registers a loaded active domain and reconciles its owner's sustained domains.
     */
    public static void onControllerSeen(ServerLevel level, PermafrostDomainEntity domain) {
        if (level == null || domain == null || !domain.isActivePhase()) return;
        // Registration may finish this domain as a duplicate, so the phase is checked again before
        // the coordinator reconciles.
        registerLoaded(level, domain);
        // registerLoaded may have released this domain as replaced.
        if (domain.isActivePhase()) SustainedDomainCoordinator.reconcileLoaded(domain.ownerUuid());
    }

    /**
     * Advances one active tick. Upkeep is charged when the active age is a multiple of the upkeep
     * interval.
     */
    public static boolean onActiveTick(ServerLevel level, PermafrostDomainEntity domain, int nextActiveAge) {
        // Returns true only when the whole tick ran: owner found and not time-stopped, upkeep
        // either not due or paid, and terrain updated. Every other path returns false.
        if (level == null || domain == null || !domain.isActivePhase()) return false;
        LivingEntity owner = resolveOwner(level, domain);
        if (owner == null) {
            // The counter grows only on consecutive misses; the resetOwnerMissingTicks call below
            // zeroes it as soon as the owner resolves again.
            if (domain.incrementOwnerMissingTicks() <= OWNER_MISSING_GRACE_TICKS) return false;
            finish(domain, PermafrostDomainEntity.ReleaseReason.OWNER_LOST);
            return false;
        }
        domain.resetOwnerMissingTicks();
        // The domain follows its owner before the stasis check, so it keeps position while the
        // owner is time-stopped even though no upkeep or terrain work runs.
        domain.followOwner(owner);
        if (TimeStasisHandler.isEntityStopped(owner)) return false;

        // Example: upkeep is charged on ages 20, 40, 60 and so on; failing to pay 100 qi on one of
        // them ends the domain with NO_QI.
        if (nextActiveAge % UPKEEP_INTERVAL_TICKS == 0
                && !SustainedDomainCoordinator.payExactUpkeep(owner, UPKEEP_QI_PER_SECOND)) {
            if (owner instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.permafrost_domain.no_qi"), true);
            }
            finish(domain, PermafrostDomainEntity.ReleaseReason.NO_QI);
            return false;
        }
        // Thawing runs before freezing so rows the moved sphere has left are released before new
        // rows are recorded in the same ledger.
        spawnDomainSnowfall(level, domain);
        thawBlocksOutsideDomain(level, domain);
        freezeBlocksInsideDomain(level, domain);
        return true;
    }

    /**
     * Freezes up to 32 randomly chosen ground blocks inside the sphere per call, recording each
     * original block and its placement in the domain's ledger.
     */
    private static void freezeBlocksInsideDomain(ServerLevel level, PermafrostDomainEntity domain) {
        LivingEntity owner = resolveOwner(level, domain);
        Entity protectionSource = owner != null ? owner : domain;
        if (!SpellTerrainDestructionHelper.canModifyBlocks(level, protectionSource)) return;
        Vec3 center = domain.center();
        double radius = 21.333333333333332;
        RandomSource random = level.m_213780_();
        int converted = 0;

        // At most 32 attempts per call; a skipped attempt uses up its try, so fewer than 32 blocks
        // are usually converted.
        for (int attempt = 0;
             attempt < 32
                     && converted < 32;
             attempt++) {
            // Taking the square root of a uniform number spreads samples evenly over the disc's
            // area instead of clustering them near the centre.
            double distance = radius * Math.sqrt(random.m_188500_());
            double angle = random.m_188500_() * Math.PI * 2.0D;
            int x = Mth.m_14107_(center.f_82479_ + Math.cos(angle) * distance);
            int z = Mth.m_14107_(center.f_82481_ + Math.sin(angle) * distance);

            // Only already-loaded chunks are touched here.
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) continue;
            BlockPos pos = findGroundNearCentre(level, domain, x, z);
            if (pos == null) continue;
            // The packed position key serves as the ledger row id and is unpacked again with
            // BlockPos.m_122022_ on thaw.
            long key = pos.m_121878_();
            // A position already in the ledger is skipped, so its first recorded original block is
            // never overwritten by ice.
            if (domain.hasFrozen(key)) continue;
            BlockState current = level.m_8055_(pos);
            BlockState placed = icePlacementFor(current, key);
            // A waterlogged block with a block entity is left alone; ice would lose its contents.
            if (placed == null || current.equals(placed) || current.m_155947_()) continue;
            // Stop once the ledger refuses new rows.
            if (!domain.recordFrozen(key, current, placed)) return;

            // The row is written before the block; if the write is refused the row is cleared
            // again, so ledger rows correspond to blocks this domain actually placed.
            if (SpellTerrainDestructionHelper.setBlock(level, pos, placed, 3, protectionSource)) {
                converted++;
            } else {
                domain.clearFrozen(key);
            }
        }
    }

    /** Scans down from three blocks above the sphere centre for the first water or solid block
     *  inside the sphere. */
    @Nullable
    private static BlockPos findGroundNearCentre(ServerLevel level, PermafrostDomainEntity domain, int x, int z) {
        int grounded = Mth.m_14107_(domain.center().f_82480_);
        // The scan starts three blocks above the centre's floored height, kept below the build
        // limit, and covers at most 25 heights, never below the level minimum. Example: centre y
        // 64.7 gives start 67 and end 43.
        int start = Math.min(grounded + 3, level.m_151558_() - 1);
        int end = Math.max(level.m_141937_(), start - GROUND_SCAN_DEPTH);
        for (int y = start; y >= end; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            // Near the sphere's edge only part of the column is inside, so heights outside the
            // sphere are passed over rather than ending the scan.
            if (!isInsideDomainSphere(domain, Vec3.m_82512_(pos))) continue;
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            if (state.m_60819_().m_205070_(FluidTags.f_13131_) || state.m_280555_()) {
                return pos;
            }
        }
        return null;
    }

    @Nullable
    private static BlockState icePlacementFor(BlockState current, long key) {
        if (current.m_60795_()) return null;
        if (current.m_60819_().m_205070_(FluidTags.f_13131_)) {
            return Blocks.f_50126_.m_49966_();
        }
        if (!current.m_280555_() || current.m_155947_()) return null;
        // Derived from the key rather than world randomness, so a position always gets the same block.
        return (Long.hashCode(key) & 7) == 0 ? Blocks.f_50568_.m_49966_() : Blocks.f_50354_.m_49966_();
    }

    /**
     * Restores frozen blocks that are now outside the sphere, or hands them to another active
     * domain that covers them.
     */
    private static void thawBlocksOutsideDomain(ServerLevel level, PermafrostDomainEntity domain) {
        // Up to 512 rows per tick are checked; rows still inside an active sphere stay, others are
        // restored or handed over, and rows in unloaded chunks are deferred rather than loaded.
        if (domain.frozenLedgerSize() == 0) return;
        for (long key : domain.frozenSample(512)) {
            BlockPos pos = BlockPos.m_122022_(key);
            if (domain.isActivePhase() && isInsideDomainSphere(domain, Vec3.m_82512_(pos))) continue;
            restoreFrozenBlock(level, domain, pos, key, false, true);
        }
    }

    /**
     * Cleanup-path settlement that restores every frozen row, loading missing chunks. Normal
     * terminal events use the paced release tick instead.
     */
    public static void thawAllFrozen(ServerLevel level, PermafrostDomainEntity domain) {
        if (level == null || domain == null) return;
        // Every row is visited, chunks are loaded as needed and no handoff is tried, so each block
        // is returned to its original if the domain's placement is still there.
        for (long key : domain.frozenSample(domain.frozenLedgerSize())) {
            restoreFrozenBlock(level, domain, BlockPos.m_122022_(key), key, true, false);
        }
    }

    /**
     * Wind-down releases frozen terrain every second tick, spreading the remaining rows over the
     * rest of the release.
     */
    public static void onReleaseTick(ServerLevel level, PermafrostDomainEntity domain, int nextReleaseAge) {
        // Nothing thaws during the first 20 release ticks, and after that only on even offsets:
        // ages 22, 24, 26 and so on.
        if (level == null || domain == null || domain.frozenLedgerSize() == 0
                || nextReleaseAge <= 20
                || (nextReleaseAge - 20) % 2 != 0) {
            return;
        }
        int remaining = domain.frozenLedgerSize();
        // Example: at age 22 with 300 rows, remaining ticks are (120-22)/2+1 = 50 and paced is
        // ceil(300/50) = 6, raised to the floor of 8. From age 120 on the formula drops to 1 or
        // below and is held at 1, so up to 1024 rows go per tick.
        int remainingTicks = Math.max(1, (120 - nextReleaseAge) / 2 + 1);
        int paced = (remaining + remainingTicks - 1) / remainingTicks;
        int rows = Mth.m_14045_(paced, 8, 1024);
        thawReleasedRows(level, domain, Math.min(remaining, rows));
    }

    /**
     * Loads at most four new chunks per call; rows in further unloaded chunks are deferred.
     */
    private static void thawReleasedRows(ServerLevel level, PermafrostDomainEntity domain, int rowBudget) {
        Set<Long> loadedThisTick = new HashSet<>();
        for (long key : domain.frozenSample(rowBudget)) {
            BlockPos pos = BlockPos.m_122022_(key);
            int chunkX = pos.m_123341_() >> 4;
            int chunkZ = pos.m_123343_() >> 4;
            if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                long chunkKey = ChunkPos.m_45589_(chunkX, chunkZ);
                // A chunk already loaded in this call is reused freely; a fifth distinct unloaded
                // chunk defers its row to a later tick.
                if (!loadedThisTick.contains(chunkKey) && loadedThisTick.size() >= 4) {
                    domain.deferFrozen(key);
                    continue;
                }
                level.m_6325_(chunkX, chunkZ);
                loadedThisTick.add(chunkKey);
            }
            restoreFrozenBlock(level, domain, pos, key, false, true);
        }
    }

    private static void restoreFrozenBlock(
            ServerLevel level, PermafrostDomainEntity domain, BlockPos pos, long key,
            boolean loadMissingChunk, boolean handoffToActiveDomain) {
        // A row with no original is dropped without touching the world.
        BlockState original = domain.originalAt(key);
        if (original == null) {
            domain.clearFrozen(key);
            return;
        }
        // A row covered by another permitted active domain is kept by that domain or deferred, and
        // the block is left frozen.
        if (handoffToActiveDomain && handoffFrozenOwnership(level, domain, pos, key, original, true)) {
            return;
        }
        int chunkX = pos.m_123341_() >> 4;
        int chunkZ = pos.m_123343_() >> 4;
        if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
            // Paths that may not load chunks keep the row for later instead of restoring it blind.
            if (!loadMissingChunk) {
                domain.deferFrozen(key);
                return;
            }
            level.m_6325_(chunkX, chunkZ);
        }
        BlockState current = level.m_8055_(pos);
        BlockState placed = domain.placedAt(key);
        // Rows recorded without a placed state fall back to the recomputed placement for their
        // original.
        if (placed == null) placed = icePlacementFor(original, key);
        // The original is written back only where the block still equals the placement; a block
        // changed since freezing is left as it is, and the row is dropped either way.
        if (placed != null && current.equals(placed)) {
            level.m_7731_(pos, original, 3);
        }
        domain.clearFrozen(key);
    }

    /**
     * Hands a frozen row to another active domain covering its position. If such a domain may hold
     * it but none accepted, the row is deferred instead of restored.
     */
    private static boolean handoffFrozenOwnership(
            ServerLevel level, PermafrostDomainEntity previous, BlockPos pos,
            long key, BlockState original, boolean deferIfFull) {
        Vec3 center = Vec3.m_82512_(pos);
        boolean anySuccessorMayHold = false;
        // Candidates are tried oldest first; a covering domain whose owner, or the domain itself
        // when ownerless, may not modify blocks is ignored entirely.
        for (PermafrostDomainEntity successor : activeDomains(level)) {
            if (successor == previous || !isInsideDomainSphere(successor, center)) continue;
            LivingEntity successorOwner = resolveOwner(level, successor);
            Entity successorGate = successorOwner != null ? successorOwner : successor;
            if (!SpellTerrainDestructionHelper.canModifyBlocks(level, successorGate)) continue;
            anySuccessorMayHold = true;
            // On acceptance the row leaves the previous ledger, so exactly one domain owns it.
            if (adoptFrozenRow(previous, successor, key, original)) {
                previous.clearFrozen(key);
                return true;
            }
        }
        if (anySuccessorMayHold && deferIfFull) {
            // Keep this row owned until a covering domain accepts it.
            previous.deferFrozen(key);
            return true;
        }
        return false;
    }

    /**
     * Copies a row's oldest original block and its placement into the successor's ledger.
     */
    private static boolean adoptFrozenRow(
            PermafrostDomainEntity previous, PermafrostDomainEntity successor, long key, BlockState oldestOriginal) {
        // The placed state the successor inherits comes from the previous ledger or, failing that,
        // is recomputed; with neither the adoption is refused.
        BlockState inheritedPlaced = previous.placedAt(key);
        if (inheritedPlaced == null) inheritedPlaced = icePlacementFor(oldestOriginal, key);
        if (inheritedPlaced == null) return false;
        BlockState legacyExistingPlaced = null;
        // When the successor already owns the key but stored no placed state, the placement it
        // would have made is recomputed from its own original and passed along too.
        if (successor.hasFrozen(key)) {
            if (successor.placedAt(key) == null) {
                BlockState successorOriginal = successor.originalAt(key);
                legacyExistingPlaced = successorOriginal == null
                        ? null
                        : icePlacementFor(successorOriginal, key);
            }
        }
        return successor.adoptFrozenOriginal(
                key, oldestOriginal, inheritedPlaced, legacyExistingPlaced);
    }

    /**
     * Test hook for the handoff used by the runtime restorer.
     */
    public static boolean adoptFrozenRowForGameTest(
            PermafrostDomainEntity previous,
            PermafrostDomainEntity successor, long key) {
        // Returns false for either domain being null or for a key the previous domain has no
        // original for.
        if (previous == null || successor == null) return false;
        BlockState oldestOriginal = previous.originalAt(key);
        return oldestOriginal != null
                && adoptFrozenRow(previous, successor, key, oldestOriginal);
    }

    /** A lightweight spherical mist; no entity/fluid scan, no lingering state. */
    private static void spawnDomainSnowfall(ServerLevel level, PermafrostDomainEntity domain) {
        // Uses the domain's own active age, so snow appears on even ages only.
        if (domain.activeAge() % SNOWFALL_INTERVAL_TICKS != 0) return;
        Vec3 center = domain.center();
        double radius = 21.333333333333332;
        RandomSource random = level.m_213780_();
        for (int i = 0; i < SNOWFALL_PARTICLES_PER_TICK; i++) {
            Vec3 at = snowfallPoint(center, radius, random);
            level.m_8767_(ParticleTypes.f_175821_,
                    at.f_82479_, at.f_82480_, at.f_82481_, 1, 0.0D, -0.35D, 0.0D, 0.08D);
        }
    }

    /**
     * Picks a height above the centre up to 0.9 of the radius, then a point within the sphere's
     * circular slice at that height, so points fall only in the upper part of the sphere.
     */
    private static Vec3 snowfallPoint(Vec3 center, double radius, RandomSource random) {
        double y = random.m_188500_() * radius * 0.90D;
        // The slice radius is sqrt(r²−y²), scaled by the square root of a uniform number to spread
        // points evenly across the slice. Example: with y 10 and the domain radius the slice is
        // about 18.85 wide, so the point stays inside.
        double ringRadius = Math.sqrt(Math.max(0.0D, radius * radius - y * y))
                * Math.sqrt(random.m_188500_());
        double angle = random.m_188500_() * Math.PI * 2.0D;
        return new Vec3(
                center.f_82479_ + Math.cos(angle) * ringRadius,
                center.f_82480_ + y,
                center.f_82481_ + Math.sin(angle) * ringRadius);
    }

    /** Test hook: checks that sampled snowfall points stay inside the sphere. */
    public static boolean snowfallStaysInsideSphereForGameTest(
            ServerLevel level, PermafrostDomainEntity domain, int samples) {
        Vec3 center = domain.center();
        double radius = 21.333333333333332;
        RandomSource random = level.m_213780_();
        for (int i = 0; i < samples; i++) {
            Vec3 point = snowfallPoint(center, radius, random);
            // A tolerance of 1.0e-6 above the squared radius absorbs rounding in the distance
            // calculation.
            if (center.m_82557_(point) > radius * radius + 1.0e-6D) return false;
        }
        return true;
    }

    @Nullable
    public static LivingEntity resolveOwner(ServerLevel level, PermafrostDomainEntity domain) {
        if (level == null || domain == null) return null;
        UUID ownerId = domain.ownerUuid();
        if (ownerId == null) return null;
        Entity owner = level.m_8791_(ownerId);
        if (owner == null) owner = domain.directOwnerReference();
        return owner instanceof LivingEntity living && living.m_6084_()
                && !living.m_213877_() && living.m_9236_() == level
                ? living : null;
    }

    private static boolean registerNew(ServerLevel level, PermafrostDomainEntity domain) {
        // A fresh domain must obtain a new chunk ticket; otherwise it is not registered at all.
        if (!ensureForcedChunk(level, domain, true)) return false;
        ACTIVE_DOMAINS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(domain);
        UUID owner = domain.ownerUuid();
        // Overwrites any earlier mapping; deploy has already refused a caster that owns an active
        // domain.
        if (owner != null) ACTIVE_BY_OWNER.put(owner, domain);
        return true;
    }

    private static void registerLoaded(ServerLevel level, PermafrostDomainEntity domain) {
        // A loaded domain whose chunk ticket cannot be recorded is finished at once with
        // TEST_CLEANUP.
        if (!ensureForcedChunk(level, domain, false)) {
            finish(domain, PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP);
            return;
        }
        ACTIVE_DOMAINS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(domain);
        UUID ownerId = domain.ownerUuid();
        if (ownerId == null) return;
        PermafrostDomainEntity current = activeDomain(ownerId);
        if (current == null) {
            ACTIVE_BY_OWNER.put(ownerId, domain);
            return;
        }
        if (current == domain) return;
        // Two active domains for one owner are settled by generation, then UUID: the later one
        // wins. Example: generations 100 and 250 keep the 250 domain and finish the 100 one with
        // REPLACED; equal generations keep the larger UUID.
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

    private static void unregister(ServerLevel level, PermafrostDomainEntity domain) {
        Set<PermafrostDomainEntity> domains = ACTIVE_DOMAINS.get(level.m_46472_());
        if (domains != null) domains.remove(domain);
        UUID ownerId = domain.ownerUuid();
        // Removes the owner mapping only if it still points to this domain, so a newer domain's
        // entry survives.
        if (ownerId != null) ACTIVE_BY_OWNER.remove(ownerId, domain);
    }

    private static boolean ensureForcedChunk(
            ServerLevel level, PermafrostDomainEntity domain, boolean requireNewTicket) {
        if (level == null || domain == null || domain.m_213877_()) return false;
        // The ticket is for the chunk holding the domain centre; when that chunk is unchanged
        // nothing is done.
        ChunkPos chunk = new ChunkPos(BlockPos.m_274446_(domain.center()));
        ForcedChunk desired = new ForcedChunk(level, chunk.f_45578_, chunk.f_45579_);
        ForcedChunk previous = FORCED_CHUNKS.get(domain.m_20148_());
        if (desired.equals(previous)) return true;
        // A ticket from an earlier chunk or level is released before the new one is requested.
        if (previous != null) {
            ForgeChunkManager.forceChunk(previous.level(), "teldavo_cultivation",
                    domain.m_20148_(), previous.x(), previous.z(), false, true);
        }
        boolean added = ForgeChunkManager.forceChunk(level, "teldavo_cultivation",
                domain.m_20148_(), chunk.f_45578_, chunk.f_45579_, true, true);
        // Only a fresh deployment insists on a newly added ticket; by then the old ticket is gone
        // and the record is removed, so FORCED_CHUNKS holds no stale entry.
        if (!added && requireNewTicket) {
            FORCED_CHUNKS.remove(domain.m_20148_());
            return false;
        }
        // Already-loaded domains are recorded even when no new ticket was added.
        FORCED_CHUNKS.put(domain.m_20148_(), desired);
        return true;
    }

    private static void releaseForcedChunk(@Nullable PermafrostDomainEntity domain) {
        if (domain == null) return;
        // Removing the record first means a second call finds nothing and does not release the
        // ticket twice.
        ForcedChunk forced = FORCED_CHUNKS.remove(domain.m_20148_());
        if (forced == null) return;
        ForgeChunkManager.forceChunk(forced.level(), "teldavo_cultivation",
                domain.m_20148_(), forced.x(), forced.z(), false, true);
    }

    /**
     * Idempotent terminal settlement; only the first call for an active domain begins its release.
     */
    public static Settlement finish(
            @Nullable PermafrostDomainEntity domain,
            @Nullable PermafrostDomainEntity.ReleaseReason reason) {
        // A domain already past its active phase yields EMPTY, which keeps later calls from
        // repeating side effects.
        if (domain == null || !domain.isActivePhase()) return Settlement.EMPTY;
        // A null or ACTIVE reason is recorded as TEST_CLEANUP, since ACTIVE cannot describe a
        // release.
        PermafrostDomainEntity.ReleaseReason outcome = reason == null
                || reason == PermafrostDomainEntity.ReleaseReason.ACTIVE
                ? PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP
                : reason;
        // beginRelease is the real gate: only the call that moves the domain out of its active
        // phase goes on to unregister and give feedback.
        if (!domain.beginRelease(outcome)) return Settlement.EMPTY;
        if (domain.m_9236_() instanceof ServerLevel level) {
            unregister(level, domain);
            // TEST_CLEANUP thaws every row at once and discards the domain; all other outcomes
            // leave the domain to thaw gradually through onReleaseTick.
            if (outcome == PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP) {
                thawAllFrozen(level, domain);
            }
            spawnTerminalFeedback(level, domain, outcome);
            // Only EXPIRED sends the expiry message here; the owner is searched in every level of
            // the server.
            if (outcome == PermafrostDomainEntity.ReleaseReason.EXPIRED) {
                notifyExpired(level.m_7654_(), domain.ownerUuid());
            }
        }
        if (outcome == PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP) {
            domain.discardImmediately();
        }
        return new Settlement(true, outcome);
    }

    // ---- Spatial queries. ----

    public static boolean isInsideDomain(
            @Nullable PermafrostDomainEntity domain, @Nullable Vec3 position) {
        return isInsideDomainSphere(domain, position);
    }

    public static boolean isInsideDomainSphere(
            @Nullable PermafrostDomainEntity domain, @Nullable Vec3 position) {
        if (domain == null || position == null || domain.m_213877_() || !domain.isActivePhase()) return false;
        // 455.1111112111111 equals 21.333333333333332 squared plus RANGE_EPSILON, so this
        // squared-distance test matches the radius used by the other sphere checks.
        return position.m_82557_(domain.center()) <= 455.1111112111111;
    }

    public static boolean isInsideAnyActiveDomain(@Nullable ServerLevel level, @Nullable Vec3 position) {
        if (level == null || position == null) return false;
        // Unlike isInsideDomainSphere, a domain counts here only while operational: owner resolved
        // and neither domain nor owner time-stopped.
        for (PermafrostDomainEntity domain : activeDomains(level)) {
            if (isDomainOperational(level, domain) && isInsideDomain(domain, position)) return true;
        }
        return false;
    }

    /** Exact sphere–AABB closest-point test. */
    public static boolean intersectsDomain(
            @Nullable PermafrostDomainEntity domain, @Nullable AABB bounds) {
        return domain != null && bounds != null && !domain.m_213877_() && domain.isActivePhase()
                && intersectsSphere(domain.center(), 21.333333333333332, bounds);
    }

    private static boolean intersectsSphere(Vec3 center, double radius, AABB bounds) {
        // Clamping the centre into the box gives the box point nearest the centre. Example: centre
        // at origin and a box spanning x 20 to 22 gives nearest x 20, distance² 400, which is
        // within about 455.1, so they intersect.
        double x = Mth.m_14008_(center.f_82479_, bounds.f_82288_, bounds.f_82291_);
        double y = Mth.m_14008_(center.f_82480_, bounds.f_82289_, bounds.f_82292_);
        double z = Mth.m_14008_(center.f_82481_, bounds.f_82290_, bounds.f_82293_);
        return center.m_82531_(x, y, z) <= radius * radius + RANGE_EPSILON;
    }

    /** Exact segment–sphere test against every operational domain in the level. */
    public static boolean intersectsActiveDomain(@Nullable ServerLevel level,
            @Nullable Vec3 start, @Nullable Vec3 end) {
        return intersectsActiveDomain(level, start, end, 0.0D);
    }

    public static boolean intersectsActiveDomain(@Nullable ServerLevel level,
            @Nullable Vec3 start, @Nullable Vec3 end, double expansion) {
        if (level == null || start == null || end == null) return false;
        // A negative expansion is treated as 0, so the sphere is never shrunk below its radius.
        double safeExpansion = Math.max(0.0D, expansion);
        for (PermafrostDomainEntity domain : activeDomains(level)) {
            if (!isDomainOperational(level, domain)) continue;
            if (segmentIntersectsSphere(
                    domain.center(), 21.333333333333332, start, end, safeExpansion)) {
                return true;
            }
        }
        return false;
    }

    private static boolean segmentIntersectsSphere(
            Vec3 center, double radius, Vec3 start, Vec3 end, double expansion) {
        Vec3 segment = end.m_82546_(start);
        double lengthSqr = segment.m_82556_();
        double t;
        // A segment of near-zero length is treated as the single point start.
        if (lengthSqr <= 1.0e-12D) {
            t = 0.0D;
        } else {
            // The centre is projected onto the segment and the fraction clamped to 0..1, so the
            // nearest point always lies on the segment. Example: start (-30,0,0), end (30,0,0),
            // centre at origin gives t 0.5 and closest point at origin.
            t = Mth.m_14008_(center.m_82546_(start).m_82526_(segment) / lengthSqr, 0.0D, 1.0D);
        }
        Vec3 closest = start.m_82549_(segment.m_82490_(t));
        // Expansion widens the sphere; for example, a projectile's own size can be passed in.
        double expandedRadius = radius + expansion;
        return closest.m_82557_(center)
                <= expandedRadius * expandedRadius + RANGE_EPSILON;
    }

    // ---- Target state. ----

    public static void processTargetStates(ServerLevel level) {
        if (level == null) return;
        List<PermafrostDomainEntity> domains = activeDomains(level);
        // A local copy of the tracked set is used, so entities that have since left every domain
        // are still visited once and can have their state cleared.
        Set<UUID> tracked = new HashSet<>(
                TRACKED_TARGETS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()));
        for (PermafrostDomainEntity domain : domains) {
            Vec3 center = domain.center();
            double radius = 21.333333333333332;
            AABB scan = new AABB(center, center).m_82400_(radius + RANGE_EPSILON);
            for (LivingEntity living : level.m_6443_(LivingEntity.class, scan,
                    candidate -> candidate.m_6084_() && !candidate.m_213877_()
                            && intersectsDomain(domain, candidate.m_20191_()))) {
                tracked.add(living.m_20148_());
            }
        }

        for (UUID trackedId : tracked) {
            Entity found = level.m_8791_(trackedId);
            if (!(found instanceof LivingEntity target) || target.m_213877_()) {
                continue;
            }
            // Targets protected by frost mirror armour or warding lose all permafrost state before
            // any domain rule applies.
            if (FrostMirrorArmorHandler.isActive(target) || SpiritUnbindingHandler.isWarded(target)) {
                clearTargetState(target);
                continue;
            }

            DomainMembership membership = membership(level, target, domains);
            PermafrostDomainEntity running = firstRunningDomain(level, target, domains);
            // Priority: a time-stopped target keeps its state unchanged; then a running covering
            // domain applies freezing; then being only inside stopped domains holds the state;
            // otherwise the state is cleared.
            if (TimeStasisHandler.isEntityStopped(target)) {
                holdTarget(target);
            } else if (membership.insideRunning() && running != null) {
                progressTarget(level, target, true, running);
            } else if (membership.insideStopped()) {
                holdTarget(target);
            } else {
                progressTarget(level, target, false, null);
            }
        }
    }

    private static DomainMembership membership(
            ServerLevel level, LivingEntity target, List<PermafrostDomainEntity> domains) {
        // running means a covering, operational domain whose owner may ordinarily affect the
        // target; stopped means a covering domain that is not operational. Both may be true, and
        // the loop stops early once they are.
        boolean running = false;
        boolean stopped = false;
        for (PermafrostDomainEntity domain : domains) {
            if (!intersectsDomain(domain, target.m_20191_())
                    || !canDomainPotentiallyAffect(level, domain, target)) continue;
            LivingEntity owner = resolveOwner(level, domain);
            if (!isDomainOperational(domain, owner)) {
                stopped = true;
            } else if (SoulStateHandler.canOrdinaryAffect(owner, target)) {
                running = true;
            }
            if (running && stopped) break;
        }
        return new DomainMembership(running, stopped);
    }

    @Nullable
    private static PermafrostDomainEntity firstRunningDomain(
            ServerLevel level, LivingEntity target, List<PermafrostDomainEntity> domains) {
        // Returns the first matching domain in the age order of the list, so the oldest running
        // domain is the one credited.
        for (PermafrostDomainEntity domain : domains) {
            LivingEntity owner = resolveOwner(level, domain);
            if (owner != null && intersectsDomain(domain, target.m_20191_())
                    && canDomainAffect(level, domain, owner, target)
                    && isDomainOperational(domain, owner)) {
                return domain;
            }
        }
        return null;
    }

    private static boolean canDomainAffect(
            ServerLevel level, PermafrostDomainEntity domain, LivingEntity target) {
        LivingEntity owner = resolveOwner(level, domain);
        return owner != null && canDomainAffect(level, domain, owner, target);
    }

    private static boolean canDomainAffect(
            ServerLevel level, PermafrostDomainEntity domain, LivingEntity owner, LivingEntity target) {
        return canDomainPotentiallyAffect(level, domain, target)
                && SoulStateHandler.canOrdinaryAffect(owner, target);
    }

    private static boolean canDomainPotentiallyAffect(
            ServerLevel level, PermafrostDomainEntity domain, LivingEntity target) {
        // A domain never affects its own owner, dead or removed entities, players for which
        // m_5833_ is true, members of the owner's sect when the owner has a non-blank sect id, or
        // targets under their own sect dome.
        UUID ownerId = domain.ownerUuid();
        if (ownerId != null && ownerId.equals(target.m_20148_())) return false;
        if (!target.m_6084_() || target.m_213877_()) return false;
        if (target instanceof Player player && player.m_5833_()) return false;
        String ownerSectId = domain.ownerSectId();
        if (!ownerSectId.isBlank()) {
            String targetSectId = SectSavedData.get(level).sectIdOf(target);
            if (targetSectId != null && ownerSectId.equals(targetSectId)) return false;
        }
        return !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target);
    }

    private static boolean isDomainOperational(ServerLevel level, PermafrostDomainEntity domain) {
        return isDomainOperational(domain, resolveOwner(level, domain));
    }

    private static boolean isDomainOperational(
            PermafrostDomainEntity domain, @Nullable LivingEntity owner) {
        // Operational requires a resolved owner and an active, unremoved domain, with neither
        // domain nor owner time-stopped.
        return domain != null && owner != null && domain.isActivePhase()
                && !domain.m_213877_()
                && !TimeStasisHandler.isEntityStopped(domain)
                && !TimeStasisHandler.isEntityStopped(owner);
    }

    private static void progressTarget(
            ServerLevel level, LivingEntity target, boolean inside, @Nullable PermafrostDomainEntity runningDomain) {
        // A target in a running domain gets zero stacks and timer, inside mode and the full 40
        // freeze ticks each tick, then the ice effects; any other call clears the target's state.
        if (inside && runningDomain != null) {
            writeTargetState(target, 0, 0, MODE_INSIDE, FREEZE_TICKS);
            applyIceDomainState(level, target);
            return;
        }

        if (!inside) {
            clearTargetState(target);
        } else {
            clearTargetState(target);
        }
    }

    private static void applyIceDomainState(ServerLevel level, LivingEntity target) {
        // The 10-tick effect at amplifier 254 is renewed on every tick the target stays inside, so
        // it lapses soon after the target leaves.
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 254, false, false));
        int maxFreezeTicks = target.m_146891_();
        // The value is raised only when it falls below m_146891_ + 40 and then set to m_146891_ +
        // 80. Example: 140 as the maximum refills below 180 up to 220, which avoids writing it
        // every tick.
        if (target.m_146888_() < maxFreezeTicks + 40) {
            target.m_146917_(maxFreezeTicks + 80);
        }
        // A shell is spawned only when none is active; an existing shell is synchronised instead.
        if (!IceShellRestraintHandler.hasActivePermafrostShell(target)) {
            spawnPermafrostIceShell(level, target);
        } else {
            IceShellRestraintHandler.synchronizePermafrostFromCore(target);
        }
    }


    /**
     * Deals the spell's damage, scaled by the owner when one is loaded, attributed to the domain.
     */
    private static void applyFreezeDamage(
            ServerLevel level, LivingEntity target, @Nullable PermafrostDomainEntity domain) {
        if (level == null || target == null || domain == null) return;
        Entity entityOwner = domain.ownerUuid() == null ? null : level.m_8791_(domain.ownerUuid());
        LivingEntity owner = entityOwner instanceof LivingEntity ? (LivingEntity) entityOwner : null;
        float requested = Spell.PERMAFROST_DOMAIN.damage();
        float attempted = owner == null
                ? requested
                : SpellScalingHelper.scaledDamageFloat(
                        owner, Spell.PERMAFROST_DOMAIN, requested);
        target.m_6469_(SpellDamageSourceHelper.indirectSpell(domain, owner), attempted);
    }

    private static void holdTarget(LivingEntity target) {
        // Holding changes no stored values: a target with state stays frozen if freeze time
        // remains, and its presentation is reapplied.
        if (!hasTargetState(target)) return;
        if (freezeRemainingTicks(target) > 0) enforceFrozen(target);
        applyStatePresentation(target);
    }

    private static void writeTargetState(
            LivingEntity target, int stack, int timer, int mode, int freezeRemaining) {
        CompoundTag persistent = target.getPersistentData();
        // Values are clamped before storing, so a caller can pass out-of-range numbers, and the
        // target is added to tracking in its current level.
        persistent.m_128405_(STACK_TAG, Mth.m_14045_(stack, 0, MAX_CHILL_STACKS - 1));
        persistent.m_128405_(TIMER_TAG, Mth.m_14045_(timer, 0, CHILL_INTERVAL_TICKS - 1));
        persistent.m_128405_(MODE_TAG, mode == MODE_INSIDE || mode == MODE_OUTSIDE ? mode : MODE_NONE);
        persistent.m_128405_(FREEZE_REMAINING_TAG, Mth.m_14045_(freezeRemaining, 0, FREEZE_TICKS));
        TRACKED_TARGETS.computeIfAbsent(target.m_9236_().m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(target.m_20148_());
    }

    private static boolean hasTargetState(LivingEntity target) {
        CompoundTag persistent = target.getPersistentData();
        // A target with only a mode tag does not count as having state.
        return persistent.m_128451_(STACK_TAG) > 0
                || persistent.m_128451_(TIMER_TAG) > 0
                || persistent.m_128451_(FREEZE_REMAINING_TAG) > 0;
    }

    /** Removes all permafrost state, shell restraint and presentation from the target. */
    private static void clearTargetState(LivingEntity target) {
        CompoundTag persistent = target.getPersistentData();
        persistent.m_128473_(STACK_TAG);
        persistent.m_128473_(TIMER_TAG);
        persistent.m_128473_(MODE_TAG);
        persistent.m_128473_(FREEZE_REMAINING_TAG);
        IceShellRestraintHandler.clearPermafrostForTarget(target);
        clearStatePresentation(target);
        // Removing the target from tracking means later ticks stop visiting it until it is written
        // again or re-enters a domain.
        Set<UUID> tracked = TRACKED_TARGETS.get(target.m_9236_().m_46472_());
        if (tracked != null) tracked.remove(target.m_20148_());
    }

    /** Applies the attribute modifiers and chill effect matching the target's stored state. */
    private static void applyStatePresentation(LivingEntity target) {
        // Three tiers from the stored state: frozen sets amplifier 7, four or more stacks set
        // clamp(stacks−1, 3, 6), one to three set clamp(stacks−1, 0, 2). Example: 5 stacks give
        // amplifier 4, 2 stacks give 1; no stacks and no freeze remove everything.
        int stacks = chillStacks(target);
        int freezeRemaining = freezeRemainingTicks(target);
        int amplifier;
        if (freezeRemaining > 0) {
            // A -100% total multiplier stops movement and attacks completely.
            ensureModifier(target, Attributes.f_22279_, MOVEMENT_MODIFIER_UUID,
                    "Permafrost freeze movement", -1.0D);
            ensureModifier(target, Attributes.f_22283_, ATTACK_SPEED_MODIFIER_UUID,
                    "Permafrost freeze attack", -1.0D);
            amplifier = 7;
        } else if (stacks >= 4) {
            ensureModifier(target, Attributes.f_22279_, MOVEMENT_MODIFIER_UUID,
                    "Permafrost severe chill movement", -0.30D);
            ensureModifier(target, Attributes.f_22283_, ATTACK_SPEED_MODIFIER_UUID,
                    "Permafrost severe chill attack", -0.20D);
            // Entities with an attack-speed attribute use the modifier instead of the attack throttle.
            if (target.m_21051_(Attributes.f_22283_) != null) {
                clearAttackThrottle(target);
            }
            amplifier = Mth.m_14045_(stacks - 1, 3, 6);
        } else if (stacks >= 1) {
            ensureModifier(target, Attributes.f_22279_, MOVEMENT_MODIFIER_UUID,
                    "Permafrost chill movement", -0.15D);
            // Light chill slows movement only, so any attack-speed modifier and throttle from a
            // deeper tier are removed.
            removeModifier(target, Attributes.f_22283_, ATTACK_SPEED_MODIFIER_UUID);
            clearAttackThrottle(target);
            amplifier = Mth.m_14045_(stacks - 1, 0, 2);
        } else {
            clearStatePresentation(target);
            return;
        }
        // The effect mirrors the stored state; the persistent data remains authoritative.
        MobEffectInstance current = target.m_21124_(ModEffects.PERMAFROST_CHILL.get());
        // The 40-tick effect is renewed only when missing, at a different amplifier, or within 10
        // ticks of running out.
        if (current == null || current.m_19564_() != amplifier || current.m_19557_() <= 10) {
            target.m_7292_(new MobEffectInstance(ModEffects.PERMAFROST_CHILL.get(), 40, amplifier, false, false, false));
        }
    }

    /**
     * Adds the modifier as MULTIPLY_TOTAL; an existing one with the same id, operation and amount
     * is kept, any other is replaced, and an entity without the attribute is skipped.
     */
    private static void ensureModifier(
            LivingEntity target, Attribute attribute, UUID id, String name, double amount) {
        AttributeInstance instance = target.m_21051_(attribute);
        if (instance == null) return;
        AttributeModifier existing = instance.m_22111_(id);
        if (existing != null && existing.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL
                && Math.abs(existing.m_22218_() - amount) <= 1.0e-9D) {
            return;
        }
        if (existing != null) instance.m_22120_(id);
        instance.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void removeModifier(LivingEntity target, Attribute attribute, UUID id) {
        AttributeInstance instance = target.m_21051_(attribute);
        if (instance != null) instance.m_22120_(id);
    }

    private static void clearStatePresentation(LivingEntity target) {
        target.m_21195_(ModEffects.PERMAFROST_CHILL.get());
        removeModifier(target, Attributes.f_22279_, MOVEMENT_MODIFIER_UUID);
        removeModifier(target, Attributes.f_22283_, ATTACK_SPEED_MODIFIER_UUID);
        clearAttackThrottle(target);
    }

    /**
     * Blocks every fifth attack tick of a severely chilled attacker that has no attack-speed
     * attribute. Repeated calls within the same tick return the same decision.
     */
    private static boolean shouldThrottleAttack(LivingEntity attacker, long attackTick) {
        // Throttling applies only to severely chilled, unfrozen attackers without an attack-speed
        // attribute; any other attacker has its throttle state wiped and is never blocked.
        if (attacker == null || chillStacks(attacker) < 4 || freezeRemainingTicks(attacker) > 0
                || attacker.m_21051_(Attributes.f_22283_) != null) {
            clearAttackThrottle(attacker);
            return false;
        }
        CompoundTag persistent = attacker.getPersistentData();
        // A second call in the same tick returns the stored decision without advancing the
        // sequence, so one attack checked by several listeners gets one answer.
        if (persistent.m_128441_(ATTACK_THROTTLE_TICK_TAG)
                && persistent.m_128454_(ATTACK_THROTTLE_TICK_TAG) == attackTick) {
            return persistent.m_128471_(ATTACK_THROTTLE_BLOCKED_TAG);
        }
        // The sequence runs 1, 2, 3, 4, 0: starting from no tag the first four attack ticks pass
        // and the fifth, where the value wraps to 0, is blocked.
        int next = Mth.m_14045_(persistent.m_128451_(ATTACK_THROTTLE_SEQUENCE_TAG), 0, 4) + 1;
        if (next >= 5) next = 0;
        boolean blocked = next == 0;
        persistent.m_128405_(ATTACK_THROTTLE_SEQUENCE_TAG, next);
        persistent.m_128356_(ATTACK_THROTTLE_TICK_TAG, attackTick);
        persistent.m_128379_(ATTACK_THROTTLE_BLOCKED_TAG, blocked);
        return blocked;
    }

    private static void clearAttackThrottle(@Nullable LivingEntity target) {
        if (target == null) return;
        CompoundTag persistent = target.getPersistentData();
        persistent.m_128473_(ATTACK_THROTTLE_SEQUENCE_TAG);
        persistent.m_128473_(ATTACK_THROTTLE_TICK_TAG);
        persistent.m_128473_(ATTACK_THROTTLE_BLOCKED_TAG);
    }

    private static void enforceFrozen(LivingEntity target) {
        // Motion is zeroed and the m_19789_ and f_19812_ fields are set each call; mobs
        // additionally have navigation stopped and m_6862_ set to false.
        target.m_20256_(Vec3.f_82478_);
        target.f_19789_ = 0.0F;
        target.f_19812_ = true;
        if (target instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_6862_(false);
        }
    }

    private static void spawnPermafrostIceShell(ServerLevel level, LivingEntity target) {
        if (IceShellRestraintHandler.hasActivePermafrostShell(target)) return;
        // The shell's lifetime is FREEZE_TICKS.
        IceShellEntity shell = IceShellEntity.createPermafrost(level, target, FREEZE_TICKS);
        if (!level.m_7967_(shell)) {
            // The shell was rejected: undo its restraint and discard it.
            IceShellRestraintHandler.release(shell, target);
            shell.m_146870_();
        }
    }

    /** Re-spawns a missing shell only for an actual current permafrost restraint. */
    public static boolean shouldMaintainPermafrostShell(@Nullable LivingEntity target) {
        // A null target gives 0 remaining freeze, so the null check after it is never needed to
        // avoid an error.
        return freezeRemainingTicks(target) > 0
                && target != null
                && !FrostMirrorArmorHandler.isActive(target)
                && !SpiritUnbindingHandler.isWarded(target);
    }

    /**
     * Holds the shell while the target is time-stopped, or while it is inside stopped domains and
     * no running one.
     */
    public static boolean shouldHoldPermafrostShell(@Nullable LivingEntity target) {
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) return false;
        if (TimeStasisHandler.isEntityStopped(target)) return true;
        DomainMembership membership = membership(level, target, activeDomains(level));
        return !membership.insideRunning() && membership.insideStopped();
    }

    public static int chillStacks(@Nullable LivingEntity target) {
        // Readers clamp just as writeTargetState does, so a hand-edited or oversized stored value
        // is reported within range; a null target reads as 0.
        return target == null ? 0 : Mth.m_14045_(target.getPersistentData().m_128451_(STACK_TAG), 0, MAX_CHILL_STACKS - 1);
    }

    public static int chillTimerTicks(@Nullable LivingEntity target) {
        return target == null ? 0 : Mth.m_14045_(target.getPersistentData().m_128451_(TIMER_TAG), 0, CHILL_INTERVAL_TICKS - 1);
    }

    public static int freezeRemainingTicks(@Nullable LivingEntity target) {
        return target == null ? 0 : Mth.m_14045_(target.getPersistentData()
                .m_128451_(FREEZE_REMAINING_TAG), 0, FREEZE_TICKS);
    }

    public static boolean isFrozenByPermafrost(@Nullable LivingEntity target) {
        return freezeRemainingTicks(target) > 0;
    }

    @Nullable
    private static Entity findLoadedOwner(MinecraftServer server, UUID ownerId) {
        // Every level of the server is searched, since an owner may be in a different level from
        // its domain.
        for (ServerLevel level : server.m_129785_()) {
            Entity owner = level.m_8791_(ownerId);
            if (owner != null && !owner.m_213877_()) return owner;
        }
        return null;
    }

    private static void notifyFailure(@Nullable ServerPlayer player, FailureReason reason) {
        if (player == null || reason == null || reason == FailureReason.SUCCESS) return;
        // A switch expression over an enum must cover every constant, hence the SUCCESS arm even
        // though SUCCESS returns earlier.
        String key = switch (reason) {
            case CASTER_LOCKED -> "message.teldavo_cultivation.permafrost_domain.locked";
            case ACTIVE_DOMAIN -> "message.teldavo_cultivation.permafrost_domain.active";
            case INSUFFICIENT_ENEMIES, SPAWN_REJECTED ->
                    "message.teldavo_cultivation.permafrost_domain.unavailable";
            case SUCCESS -> null;
        };
        if (key == null) return;
        player.m_5661_(Component.m_237115_(key), true);
    }

    private static void notifyExpired(MinecraftServer server, @Nullable UUID ownerId) {
        if (ownerId == null) return;
        Entity owner = findLoadedOwner(server, ownerId);
        if (owner instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.permafrost_domain.expired"), true);
        }
    }

    /**
     * One-time chime and snowy burst at the domain centre on deployment.
     */
    private static void spawnDeploymentFeedback(
            ServerLevel level, LivingEntity owner, PermafrostDomainEntity domain) {
        // Player owners play the sounds in the player category and all other owners in the hostile
        // category.
        SoundSource source = owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        Vec3 center = domain.center();
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11983_, source, 1.0F, 0.62F);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_144053_, source, 0.9F, 0.80F);
        level.m_8767_(ParticleTypes.f_175821_,
                center.f_82479_, center.f_82480_ + 0.25D, center.f_82481_,
                90,
                1.2D,
                0.25D,
                1.2D, 0.09D);
    }

    private static void spawnTerminalFeedback(
            ServerLevel level, PermafrostDomainEntity domain,
            PermafrostDomainEntity.ReleaseReason reason) {
        // Cleanup releases are silent; every other outcome plays a sound and a snow burst at the
        // centre.
        if (reason == PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP) return;
        Vec3 center = domain.center();
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11983_, SoundSource.PLAYERS, 0.65F, 1.72F);
        level.m_8767_(ParticleTypes.f_175821_,
                center.f_82479_, center.f_82480_ + 1.0D, center.f_82481_,
                72,
                4.5D,
                1.5D,
                4.5D, 0.035D);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        // Domains added by deploy are skipped because registerNew handles them. A loaded active
        // domain is registered and duplicate-checked; a loaded releasing domain only regains its
        // chunk ticket.
        if (entity instanceof PermafrostDomainEntity domain
                && !PENDING_DEPLOYMENTS.contains(domain.m_20148_())) {
            if (domain.isActivePhase()) {
                registerLoaded(level, domain);
            } else {
                ensureForcedChunk(level, domain, false);
            }
        }

        // An entity loaded with stored state is tracked again and its modifiers, effect and freeze
        // restored without waiting for a domain to cover it.
        if (entity instanceof LivingEntity target && hasTargetState(target)) {
            TRACKED_TARGETS.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet()).add(target.m_20148_());
            applyStatePresentation(target);
            if (freezeRemainingTicks(target) > 0) enforceFrozen(target);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof LivingEntity target) {
            Set<UUID> tracked = TRACKED_TARGETS.get(level.m_46472_());
            if (tracked != null) tracked.remove(target.m_20148_());
        }
        if (event.getEntity() instanceof PermafrostDomainEntity domain) {
            // The domain always leaves the registries; its chunk ticket is kept only when the
            // removal reason is UNLOADED_TO_CHUNK and is released for every other removal.
            unregister(level, domain);
            if (domain.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                releaseForcedChunk(domain);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Highest priority lets the cancel happen before normal listeners. The frozen check
        // short-circuits, so a frozen attacker never advances its throttle sequence.
        if (event.getSource().m_7639_() instanceof LivingEntity attacker
                && (isFrozenByPermafrost(attacker)
                || shouldThrottleAttack(attacker, attacker.m_9236_().m_46467_()))) {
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
        // Client-side deaths are ignored. A dying owner loses its domain and the dying entity
        // loses any target state it carried.
        if (event.getEntity().m_9236_().f_46443_) return;
        PermafrostDomainEntity domain = activeDomain(event.getEntity());
        if (domain != null) finish(domain, PermafrostDomainEntity.ReleaseReason.OWNER_LOST);
        clearTargetState(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PermafrostDomainEntity domain = activeDomain(player);
        if (domain != null) finish(domain, PermafrostDomainEntity.ReleaseReason.OWNER_LOST);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PermafrostDomainEntity domain = activeDomain(player);
        // The domain survives a dimension change only when it is already in the player's new
        // level.
        if (domain != null && domain.m_9236_() != player.m_9236_()) {
            finish(domain, PermafrostDomainEntity.ReleaseReason.OWNER_LOST);
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.level.f_46443_ || !(event.level instanceof ServerLevel level)) return;
        // The START phase prunes stale domains and keeps frozen targets still; the END phase runs
        // the full target scan.
        if (event.phase == TickEvent.Phase.START) {
            Set<PermafrostDomainEntity> domains = ACTIVE_DOMAINS.computeIfAbsent(
                    level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
            domains.removeIf(domain -> domain.m_213877_() || !domain.isActivePhase()
                    || domain.m_9236_() != level);
            // Keep frozen targets still and re-create any missing shell.
            enforceTrackedFrozen(level);
        } else {
            processTargetStates(level);
        }
    }

    private static void enforceTrackedFrozen(ServerLevel level) {
        Set<UUID> tracked = TRACKED_TARGETS.get(level.m_46472_());
        if (tracked == null) return;
        // Only tracked targets with freeze time left are handled: a missing shell is re-created,
        // motion stopped and presentation reapplied.
        for (UUID id : tracked) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof LivingEntity target && isFrozenByPermafrost(target)) {
                if (!IceShellRestraintHandler.hasActivePermafrostShell(target)) {
                    spawnPermafrostIceShell(level, target);
                }
                enforceFrozen(target);
                applyStatePresentation(target);
            }
        }
    }

    /**
     * Clears permafrost state from both the old and the new body when a player is cloned.
     */
    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (!(event.getOriginal() instanceof ServerPlayer originalPlayer)
                || !(event.getEntity() instanceof ServerPlayer clonedPlayer)) {
            return;
        }
        // Both bodies are cleared, so a respawned or cloned player never inherits chill or freeze
        // state.
        clearTargetState(originalPlayer);
        clearTargetState(clonedPlayer);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // All static state belongs to one server run; clearing it keeps domains and targets from a
        // stopped server out of the next one started in the same process.
        ACTIVE_DOMAINS.clear();
        ACTIVE_BY_OWNER.clear();
        FORCED_CHUNKS.clear();
        PENDING_DEPLOYMENTS.clear();
        TRACKED_TARGETS.clear();
    }

    // ---- Game test hooks. ----

    public static void clearForGameTest(ServerLevel level) {
        if (level == null) return;
        // Order matters: active domains are finished, owner entries in this level dropped, tickets
        // released, then every loaded entity is swept so released domains are thawed and discarded
        // and target state is cleared.
        Set<PermafrostDomainEntity> domains = ACTIVE_DOMAINS.remove(level.m_46472_());
        if (domains != null) {
            for (PermafrostDomainEntity domain : new ArrayList<>(domains)) {
                finish(domain, PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP);
            }
        }
        ACTIVE_BY_OWNER.entrySet().removeIf(entry -> {
            PermafrostDomainEntity domain = entry.getValue();
            return domain == null || domain.m_9236_() == level || domain.m_213877_();
        });
        for (Map.Entry<UUID, ForcedChunk> entry : new ArrayList<>(FORCED_CHUNKS.entrySet())) {
            ForcedChunk forced = entry.getValue();
            if (forced.level() == level && FORCED_CHUNKS.remove(entry.getKey(), forced)) {
                ForgeChunkManager.forceChunk(level, "teldavo_cultivation",
                        entry.getKey(), forced.x(), forced.z(), false, true);
            }
        }
        List<Entity> loaded = new ArrayList<>();
        level.m_8583_().forEach(loaded::add);
        for (Entity entity : loaded) {
            if (entity instanceof PermafrostDomainEntity domain) {
                thawAllFrozen(level, domain);
                releaseForcedChunk(domain);
                if (!domain.m_213877_()) domain.discardImmediately();
            } else if (entity instanceof LivingEntity target && hasTargetState(target)) {
                clearTargetState(target);
            }
        }
        TRACKED_TARGETS.remove(level.m_46472_());
    }

    public static void clearOwnerForGameTest(@Nullable Entity owner) {
        if (owner == null) return;
        PermafrostDomainEntity domain = activeDomain(owner);
        if (domain != null) finish(domain, PermafrostDomainEntity.ReleaseReason.TEST_CLEANUP);
    }

    public static void clearTargetRuntime(@Nullable LivingEntity target) {
        if (target != null) clearTargetState(target);
    }

    public static void clearTargetForGameTest(@Nullable LivingEntity target) {
        clearTargetRuntime(target);
    }

    public static void setTargetStateForGameTest(
            @Nullable LivingEntity target, int stacks, int timer, int freezeRemaining) {
        if (target == null) return;
        // The state is written in inside mode and then presented, and the target is held still
        // when freeze time was given.
        writeTargetState(target, stacks, timer, MODE_INSIDE, freezeRemaining);
        applyStatePresentation(target);
        if (freezeRemainingTicks(target) > 0) enforceFrozen(target);
    }

    public static DomainMembership membershipForGameTest(ServerLevel level, LivingEntity target) {
        if (level == null || target == null) return DomainMembership.NONE;
        return membership(level, target, activeDomains(level));
    }

    /**
     * Exercises the exact sequence used by a live domain period: snow -> out-of-sphere restoration
     * -> in-sphere conversion. There is no test-only special case in the production methods it calls.
     */
    public static void tickEnvironmentForGameTest(ServerLevel level, PermafrostDomainEntity domain) {
        if (level == null || domain == null || !domain.isActivePhase()) return;
        spawnDomainSnowfall(level, domain);
        thawBlocksOutsideDomain(level, domain);
        freezeBlocksInsideDomain(level, domain);
    }

    public static boolean hasForcedChunkForGameTest(@Nullable PermafrostDomainEntity domain) {
        return domain != null && FORCED_CHUNKS.containsKey(domain.m_20148_());
    }

    /** Exercises the exact entity-state production path rather than a duplicated predicate. */
    public static boolean shouldThrottleAttackForGameTest(
            @Nullable LivingEntity attacker, long attackTick) {
        return attacker != null && shouldThrottleAttack(attacker, attackTick);
    }

    /**
     * SUCCESS also serves as the reason in the result of a self-cancelling cast, which is marked
     * unsuccessful.
     */
    public enum FailureReason {
        SUCCESS,
        CASTER_LOCKED,
        ACTIVE_DOMAIN,
        INSUFFICIENT_ENEMIES,
        SPAWN_REJECTED
    }

    /**
     * success is true only for a newly deployed domain, which is then carried in domain; failures
     * carry null.
     */
    public record CastResult(
            boolean success, FailureReason reason, @Nullable PermafrostDomainEntity domain) {
        static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason, null);
        }

        @Nullable
        public PermafrostDomainEntity domain() {
            return domain;
        }
    }

    public record Settlement(boolean settled, PermafrostDomainEntity.ReleaseReason reason) {
        /**
         * EMPTY reports that nothing was settled; its ACTIVE reason marks that no release began.
         */
        static final Settlement EMPTY = new Settlement(
                false, PermafrostDomainEntity.ReleaseReason.ACTIVE);
    }

    public record DomainMembership(boolean insideRunning, boolean insideStopped) {
        public static final DomainMembership NONE = new DomainMembership(false, false);
    }

    /**
     * Record equality lets ensureForcedChunk detect that the ticket is already held for the same
     * level and chunk.
     */
    private record ForcedChunk(ServerLevel level, int x, int z) {
    }
}
