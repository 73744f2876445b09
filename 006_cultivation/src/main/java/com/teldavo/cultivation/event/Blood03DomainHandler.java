/*
 * Runs the server side of two blood-domain spells and keeps their shared state. Myriad is a sphere
 * that follows its caster: it applies and escalates bleeding owned by the domain, and turns damage
 * taken inside it into healing and qi for the owner. Sea is a larger fixed formation: it pulses
 * bleeding stacks, runs glyph-rain waves, punishes entities that cross its spherical shell, and
 * pays a cultivation reward for kills inside it. Cast entry points check the caster, the placement
 * and the per-dimension capacity, spawn the entity, then register it in per-dimension sets,
 * per-owner maps and forced-chunk tickets. The domain entities call the active-tick hooks each
 * tick, and Forge event handlers keep these static registries in step as entities join, leave,
 * die, log out or change dimension. finishMyriad and finishSea perform the release and unregister
 * the domain.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.SoulReaperEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.tianji.TianjiNpc;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.HeavenRefiningBloodAmbientGlyphRules;
import com.teldavo.cultivation.util.HeavenRefiningBloodFormationProfiler;
import com.teldavo.cultivation.util.HeavenRefiningBloodGlyphRainRules;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class Blood03DomainHandler {
    /**
     * Base value handed to SpellScalingHelper when deployMyriad locks the Myriad damage snapshot;
     * the scaled result, not this value, is what the domain stores.
     */
    public static final float MYRIAD_BASE_DAMAGE = 0f;
    /**
     * Sea pulses bleeding stacks every 20 active ticks, and Myriad passes the same 20 to
     * advanceDomainResidence as the residence step that raises a target's bleeding level.
     */
    public static final int PULSE_INTERVAL_TICKS = 20;
    /**
     * Qi charged on each active age that is a multiple of 20; a wandering cultivator also needs at
     * least this much current qi before canNpcCastMyriad allows a cast.
     */
    public static final long MYRIAD_UPKEEP_QI_PER_SECOND = 4L;
    /**
     * Myriad re-emits its bleeding-drop particles on targets every 5 active ticks, as well as on
     * the tick a target first enters.
     */
    private static final int MYRIAD_BODY_EFFECT_INTERVAL_TICKS = 5;

    /** Unused; Myriad upkeep is charged as a fixed exact amount per second. */
    @Deprecated
    public static final int MYRIAD_QI_CAP_PER_SECOND = 0;
    /**
     * Length of the player's look ray used to pick the Sea placement point, in blocks.
     */
    public static final double PLAYER_RANGE = 32.0;
    /**
     * Cap counted separately for Myriad and for Sea in each dimension; registration and
     * capacityFailure both refuse once 16 of a type are counted.
     */
    public static final int MAX_ACTIVE_PER_TYPE_PER_DIMENSION = 16;
    /**
     * Number of tick slots over which Sea boundary checks are spread; each entity is checked
     * against a domain on one tick out of every four.
     */
    public static final int SEA_BOUNDARY_PARTITIONS = 4;

    /**
     * Consecutive active ticks a domain may run without a resolvable owner before it is released
     * with OWNER_LOST; the same limit bounds how long a target keeps bleeding whose recorded
     * Myriad cannot be found.
     */
    private static final int OWNER_MISSING_GRACE_TICKS = 40;
    /**
     * The ground snap scans at most this many block levels below its start height.
     */
    private static final int GROUND_SCAN_DEPTH = 16;
    /**
     * Slack added to squared and vertical range comparisons, so that a point lying exactly on a
     * domain's radius is still counted as inside.
     */
    private static final double RANGE_EPSILON = 1.0e-7D;
    /**
     * Used in place of a caster random seed that came out as zero, so a domain's visual seed is
     * never zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1112294451;

    /**
     * Dark red dust at scale 1, used for deployment bursts and Sea boundary impacts.
     */
    private static final DustParticleOptions BLOOD_DUST =
            new DustParticleOptions(new Vector3f(0.62f, 0.02f, 0.04f), 1.0f);

    /**
     * Active Myriad domains per dimension. registerMyriad adds to it, unregisterMyriad and the
     * END-phase level tick prune it, and activeList reads a filtered, sorted copy.
     */
    private static final Map<ResourceKey<Level>, Set<MyriadBloodReversionEntity>> MYRIAD_ACTIVE =
            new ConcurrentHashMap<>();
    /**
     * Active Sea domains per dimension, maintained like MYRIAD_ACTIVE; processSeaBoundaryTarget
     * reads the raw set directly on every living tick.
     */
    private static final Map<ResourceKey<Level>, Set<SeaOfOverwhelmingBloodEntity>> SEA_ACTIVE =
            new ConcurrentHashMap<>();
    /**
     * The single Myriad each owner UUID may hold. arbitrateOwner decides which domain wins, and
     * activeMyriad drops stale entries when it reads them.
     */
    private static final Map<UUID, MyriadBloodReversionEntity> MYRIAD_BY_OWNER =
            new ConcurrentHashMap<>();
    /**
     * The single Sea per owner UUID. registerSea can point it straight at a replacement without
     * arbitration when the previous domain had the same owner.
     */
    private static final Map<UUID, SeaOfOverwhelmingBloodEntity> SEA_BY_OWNER =
            new ConcurrentHashMap<>();
    /**
     * Chunks currently force-loaded under each domain's UUID. ensureForcedChunks compares against
     * this set to avoid re-ticketing, and releaseForcedChunks removes it.
     */
    private static final Map<UUID, Set<ForcedChunk>> FORCED_CHUNKS = new ConcurrentHashMap<>();
    /**
     * Domain UUIDs between the spawn call and its return in admit; onEntityJoin skips them so that
     * the deploy path alone registers a freshly cast domain.
     */
    private static final Set<UUID> PENDING_DEPLOYMENTS = ConcurrentHashMap.newKeySet();
    /**
     * One boss bar per Sea domain UUID, created lazily by updateSeaBossBar and torn down by
     * finishSea, server stop or test cleanup.
     */
    private static final Map<UUID, ServerBossEvent> SEA_BOSS_BARS = new ConcurrentHashMap<>();
    /**
     * For each Sea domain, the last position seen for each target near the shell, used to detect a
     * crossing between two boundary checks.
     */
    private static final Map<UUID, Map<UUID, Vec3>> SEA_PREVIOUS_POSITIONS = new ConcurrentHashMap<>();
    /**
     * For each Sea domain, the active age at which each target last took boundary damage, giving a
     * 10-tick cooldown per target.
     */
    private static final Map<UUID, Map<UUID, Long>> SEA_BOUNDARY_HIT_TICKS = new ConcurrentHashMap<>();

    /**
     * Holds only static state and helpers, so no instances are made.
     */
    private Blood03DomainHandler() {
    }

    /**
     * Checks a player Myriad cast without spawning anything, in this order: caster state, an
     * existing active Myriad, dome placement, then dimension capacity; each step returns the first
     * failure it finds.
     */
    public static FailureReason preflightMyriadPlayer(@Nullable ServerPlayer caster) {
        FailureReason base = casterFailure(caster);
        if (base != FailureReason.SUCCESS || caster == null) {
            return base;
        }
        if (activeMyriad(caster) != null) {
            return FailureReason.ACTIVE_DOMAIN;
        }
        // Myriad centers on the caster, so the placement check uses the player's current position.
        Vec3 center = caster.m_20182_();
        // Myriad radius is 16 × 4 / 3 ≈ 21.33 blocks; the placement volume spans that
        // horizontally, from 2 below to 6 above the center.
        double radius = 16.0D * 4.0D / 3.0D;
        // A dome refusal is reported as ENEMY_DOME; only when placement passes does the capacity
        // count decide the result.
        return validPlacement(caster.m_284548_(), caster, center, radius, -2.0D, 6.0D)
                ? capacityFailure(caster.m_284548_(), true)
                : FailureReason.ENEMY_DOME;
    }

    /**
     * Checks a player Sea cast without spawning: caster state, then the look-ray ground placement,
     * then capacity.
     */
    public static FailureReason preflightSeaPlayer(@Nullable ServerPlayer caster) {
        FailureReason base = casterFailure(caster);
        if (base != FailureReason.SUCCESS || caster == null) {
            return base;
        }
        PlacementResult placement = findPlayerSeaPlacement(caster);
        if (!placement.success()) {
            return placement.reason();
        }
        // A player recasting Sea replaces the existing formation, so while one is active the
        // capacity check is skipped and preflight reports SUCCESS.
        return activeSea(caster) != null
                ? FailureReason.SUCCESS
                : capacityFailure(caster.m_284548_(), false);
    }

    /**
     * Runs the full preflight again, then deploys; deployMyriad repeats its own checks, so the
     * state can change between the two without a bad spawn.
     */
    public static CastResult<MyriadBloodReversionEntity> castMyriadPlayer(@Nullable ServerPlayer caster) {
        // Preflight covers the null caster, so past this branch caster is non-null.
        FailureReason base = preflightMyriadPlayer(caster);
        if (base != FailureReason.SUCCESS || caster == null) {
            notifyFailure(caster, Spell.MYRIAD_BLOOD_REVERSION, base);
            return CastResult.failure(base);
        }
        CastResult<MyriadBloodReversionEntity> result =
                deployMyriad(caster.m_284548_(), caster, caster.m_20182_());
        // Only the player path sends feedback here; failures are turned into message keys by
        // notifyFailure.
        if (result.success()) {
            caster.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.myriad_blood_reversion.activated"), true);
        } else {
            notifyFailure(caster, Spell.MYRIAD_BLOOD_REVERSION, result.reason());
        }
        return result;
    }

    /**
     * Player-requested end of Myriad. It returns false when there is nothing to cancel and
     * releases with CANCELLED otherwise, which skips the expiry message.
     */
    public static boolean deactivateMyriadPlayer(@Nullable ServerPlayer caster) {
        MyriadBloodReversionEntity domain = activeMyriad(caster);
        if (caster == null || domain == null) {
            return false;
        }
        finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
        caster.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.myriad_blood_reversion.deactivated"), true);
        return true;
    }

    /**
     * Unlike preflightSeaPlayer, this computes the placement even when the caster check failed;
     * the caster failure still wins, and a placement failure is reported only for an otherwise
     * able caster.
     */
    public static CastResult<SeaOfOverwhelmingBloodEntity> castSeaPlayer(@Nullable ServerPlayer caster) {
        FailureReason base = casterFailure(caster);
        PlacementResult placement = findPlayerSeaPlacement(caster);
        if (base == FailureReason.SUCCESS && !placement.success()) {
            base = placement.reason();
        }
        if (base != FailureReason.SUCCESS || caster == null) {
            notifyFailure(caster, Spell.SEA_OF_OVERWHELMING_BLOOD, base);
            return CastResult.failure(base);
        }
        // The third argument, true, lets a player's new Sea replace their current one; capacity is
        // then checked inside deploySea.
        CastResult<SeaOfOverwhelmingBloodEntity> result =
                deploySea(caster.m_284548_(), caster, placement.center(), true);
        if (result.success()) {
            caster.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.sea_of_overwhelming_blood.activated"), true);
        } else {
            notifyFailure(caster, Spell.SEA_OF_OVERWHELMING_BLOOD, result.reason());
        }
        return result;
    }

    /**
     * AI entry point; every refusal from the gate is collapsed into CASTER_LOCKED so the AI needs
     * no finer reason.
     */
    public static CastResult<MyriadBloodReversionEntity> castMyriadNpc(@Nullable WanderingCultivatorEntity caster) {
        if (!canNpcCastMyriad(caster) || caster == null) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        // The NPC's own position is the Myriad center; a Myriad anchor later follows its owner
        // each tick.
        return deployMyriad((ServerLevel) caster.m_9236_(), caster, caster.m_20182_());
    }

    /**
     * NPC Sea is placed around the target, not via a look ray, and never replaces an existing
     * formation.
     */
    public static CastResult<SeaOfOverwhelmingBloodEntity> castSeaNpc(
            @Nullable WanderingCultivatorEntity caster,
            @Nullable LivingEntity target) {
        // The gate already checks realm, range, capacity and a placement, but the placement is
        // computed again below because the center is needed here.
        if (!canNpcCastSeaAtTarget(caster, target) || caster == null || target == null) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        PlacementResult placement = findNpcSeaPlacement(caster, target);
        if (!placement.success()) {
            return CastResult.failure(placement.reason());
        }
        return deploySea((ServerLevel) caster.m_9236_(), caster, placement.center(), false);
    }

    /**
     * AI decision gate for Myriad: the caster must be free to act, hold at least
     * MYRIAD_UPKEEP_QI_PER_SECOND qi, have no active Myriad, and the dimension must have room.
     */
    public static boolean canNpcCastMyriad(@Nullable WanderingCultivatorEntity caster) {
        if (casterFailure(caster) != FailureReason.SUCCESS
                || caster == null
                || caster.getCurrentQi() < MYRIAD_UPKEEP_QI_PER_SECOND
                || activeMyriad(caster) != null
                || capacityFailure((ServerLevel) caster.m_9236_(), true) != FailureReason.SUCCESS) {
            return false;
        }
        // The same ≈21.33-block radius as the domain itself is used to count hostile entities
        // around the NPC.
        double radius = 16.0D * 4.0D / 3.0D;
        // countThreats stops counting at 2, so this only asks whether at least two enemies are
        // within the Myriad footprint.
        return countThreats((ServerLevel) caster.m_9236_(), caster, caster.m_20182_(), radius) >= 2;
    }

    /**
     * Only entities that MaidCultivationAccess recognises may cast; there is no threat or qi gate
     * here, and deployMyriad still checks capacity and placement.
     */
    public static CastResult<MyriadBloodReversionEntity> castMyriadMaid(LivingEntity caster) {
        if (MaidCultivationAccess.find(caster) == null
                || casterFailure(caster) != FailureReason.SUCCESS) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        return deployMyriad((ServerLevel) caster.m_9236_(), caster, caster.m_20182_());
    }

    /**
     * Maid Sea needs a target that isEnemy accepts; any earlier refusal becomes CASTER_LOCKED,
     * while placement failures keep their own reason.
     */
    public static CastResult<SeaOfOverwhelmingBloodEntity> castSeaMaid(LivingEntity caster,
                                                                       LivingEntity target) {
        if (MaidCultivationAccess.find(caster) == null
                || casterFailure(caster) != FailureReason.SUCCESS
                || target == null
                || !isEnemy((ServerLevel) caster.m_9236_(), caster, target)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        PlacementResult placement = findNpcSeaPlacement(caster, target);
        return placement.success()
                ? deploySea((ServerLevel) caster.m_9236_(), caster, placement.center(), false)
                : CastResult.failure(placement.reason());
    }

    /**
     * AI decision gate for Sea, checked in order: caster free, realm allows the spell, no active
     * Sea, capacity, the target is an enemy, and the target is within 32 blocks.
     */
    public static boolean canNpcCastSeaAtTarget(@Nullable WanderingCultivatorEntity caster,
                                                @Nullable LivingEntity target) {
        // The pattern binding here supplies the ServerLevel used by the later checks in the same
        // condition.
        if (casterFailure(caster) != FailureReason.SUCCESS
                || caster == null || target == null
                || !(caster.m_9236_() instanceof ServerLevel level)
                || !Spell.canCastAtRealm(Spell.SEA_OF_OVERWHELMING_BLOOD, caster.getRealm())
                || activeSea(caster) != null
                || capacityFailure(level, false) != FailureReason.SUCCESS
                || !isEnemy(level, caster, target)
                || caster.m_20280_(target) > 32.0D * 32.0D) {
            return false;
        }
        // Even with a valid target, the NPC only casts if its placement center has at least two
        // enemies within 64 blocks horizontally.
        PlacementResult placement = findNpcSeaPlacement(caster, target);
        return placement.success()
                && countThreats(level, caster, placement.center(), 64.0D) >= 2;
    }

    /**
     * Common Myriad spawn path. It re-checks the caster, the active domain, dome placement and
     * capacity, then creates, configures, admits and registers the entity, and finally locks its
     * damage snapshot.
     */
    private static CastResult<MyriadBloodReversionEntity> deployMyriad(ServerLevel level, LivingEntity caster, Vec3 center) {
        FailureReason base = casterFailure(caster);
        if (base != FailureReason.SUCCESS) {
            return CastResult.failure(base);
        }
        if (activeMyriad(caster) != null) {
            return CastResult.failure(FailureReason.ACTIVE_DOMAIN);
        }
        // Same footprint as the preflight: ≈21.33 radius, 2 below to 6 above.
        double radius = 16.0D * 4.0D / 3.0D;
        if (!validPlacement(level, caster, center, radius, -2.0D, 6.0D)) {
            return CastResult.failure(FailureReason.ENEMY_DOME);
        }
        base = capacityFailure(level, true);
        if (base != FailureReason.SUCCESS) {
            return CastResult.failure(base);
        }
        // Entity creation can return null; that is reported as SPAWN_REJECTED with nothing left to
        // undo.
        MyriadBloodReversionEntity domain = ModEntities.MYRIAD_BLOOD_REVERSION.get().m_20615_(level);
        if (domain == null) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // Configuration must happen before the entity is added, because admit and registration
        // read its owner, center and generation.
        configure(domain, level, caster, center);
        // registerMyriad asks for new chunk tickets. If admission or registration fails, any
        // tickets taken are released and the entity is discarded, so nothing half-registered
        // remains.
        if (!admit(level, domain) || !registerMyriad(level, domain, true)) {
            releaseForcedChunks(domain);
            domain.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // The coordinator is told only after the domain is registered and has won owner
        // arbitration.
        SustainedDomainCoordinator.onMyriadAdmitted(domain);
        // The snapshot is locked after registration, from the caster's scaling at cast time, so
        // later changes to the caster do not alter this domain's values.
        domain.lockDamageSnapshots(
                SpellScalingHelper.scaledDamageFloat(caster, Spell.MYRIAD_BLOOD_REVERSION, MYRIAD_BASE_DAMAGE),
                0.0f);
        spawnDeploymentFeedback(level, caster, domain);
        return CastResult.success(domain);
    }

    /**
     * Common Sea spawn path. With replacePlayerDomain true, an existing Sea of the same owner is
     * kept until the new one is registered, and is then finished with REPLACED.
     */
    private static CastResult<SeaOfOverwhelmingBloodEntity> deploySea(
            ServerLevel level,
            LivingEntity caster,
            Vec3 center,
            boolean replacePlayerDomain) {
        FailureReason base = casterFailure(caster);
        if (base != FailureReason.SUCCESS) {
            return CastResult.failure(base);
        }
        // Read before any checks so it can both be excluded from capacity and be handed to
        // registerSea as the permitted predecessor.
        SeaOfOverwhelmingBloodEntity previous = activeSea(caster);
        // NPC and maid casts pass false and are refused while they already own a Sea.
        if (previous != null && !replacePlayerDomain) {
            return CastResult.failure(FailureReason.ACTIVE_DOMAIN);
        }
        // The dome check for deployment uses a tall volume, 64 blocks horizontally and 64 above
        // and below the center.
        if (!validPlacement(level, caster, center, 64.0D, -64.0D, 64.0D)) {
            return CastResult.failure(FailureReason.ENEMY_DOME);
        }
        // Capacity only blocks a brand-new Sea; a replacement frees its own slot.
        base = capacityFailure(level, false);
        if (base != FailureReason.SUCCESS && previous == null) {
            return CastResult.failure(base);
        }
        // Entity creation can return null, which is treated as SPAWN_REJECTED.
        SeaOfOverwhelmingBloodEntity domain = ModEntities.SEA_OF_OVERWHELMING_BLOOD.get().m_20615_(level);
        if (domain == null) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        configure(domain, level, caster, center);
        // The previous domain is passed so registerSea leaves it out of the capacity count and
        // moves the owner mapping straight to the new domain.
        if (!admit(level, domain) || !registerSea(level, domain, true, previous)) {
            releaseForcedChunks(domain);
            domain.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // The old formation is finished only after the new one is registered, so the owner never
        // loses their Sea if the spawn fails.
        if (previous != null && previous != domain && previous.isActivePhase()) {
            finishSea(previous, AbstractBloodDomainEntity.ReleaseReason.REPLACED);
        }
        // Sea uses a fixed snapshot of 50 rather than a caster-scaled value.
        domain.lockDamageSnapshots(50.0f, 0.0f);
        spawnDeploymentFeedback(level, caster, domain);
        return CastResult.success(domain);
    }

    /**
     * Deploys a Sea at a given point with replacement allowed; a player caster also gets the same
     * activation or failure messages as a normal cast.
     */
    public static CastResult<SeaOfOverwhelmingBloodEntity> deploySeaAtImpact(
            ServerLevel level,
            LivingEntity caster,
            Vec3 impact) {
        CastResult<SeaOfOverwhelmingBloodEntity> result =
                deploySea(level, caster, impact, true);
        // Non-player casters get no chat feedback, only the result.
        if (caster instanceof ServerPlayer player) {
            if (result.success()) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.sea_of_overwhelming_blood.activated"), true);
            } else {
                notifyFailure(player, Spell.SEA_OF_OVERWHELMING_BLOOD, result.reason());
            }
        }
        return result;
    }

    /**
     * Fills in the shared domain fields: the generation is the current game time, raised to at
     * least 1, and the visual seed comes from the caster's random generator.
     */
    private static void configure(
            AbstractBloodDomainEntity domain,
            ServerLevel level,
            LivingEntity caster,
            Vec3 center) {
        // A seed of zero is swapped for NON_ZERO_SEED_FALLBACK, so later visuals and glyph order
        // never run on a zero seed.
        int seed = caster.m_217043_().m_188502_();
        // The caster's sect id is captured here, and friendlySnapshot later compares against this
        // stored value rather than the owner's current sect.
        domain.configure(caster, center, Math.max(1L, level.m_46467_()),
                seed == 0 ? NON_ZERO_SEED_FALLBACK : seed,
                0.0f, SectSavedData.get(level).sectIdOf(caster));
    }

    /**
     * Adds the entity to the level while its UUID sits in PENDING_DEPLOYMENTS, so the join event
     * fired during the add does not register it a second time.
     */
    private static boolean admit(ServerLevel level, AbstractBloodDomainEntity domain) {
        // The UUID is added before the spawn call because the join event can fire inside that
        // call.
        PENDING_DEPLOYMENTS.add(domain.m_20148_());
        try {
            // A spawn that is accepted but leaves the entity already removed still counts as a
            // failed admission.
            return level.m_7967_(domain) && !domain.m_213877_();
        } finally {
            // The UUID is removed in finally, so a thrown exception cannot leave it marked pending
            // forever.
            PENDING_DEPLOYMENTS.remove(domain.m_20148_());
        }
    }

    /**
     * Called when a Myriad controller entity is seen, for example after loading. It snaps the
     * anchor to the owner, confirms the chunk ticket, and re-registers the domain if it is still
     * active.
     */
    public static void onMyriadControllerSeen(ServerLevel level, MyriadBloodReversionEntity domain) {
        LivingEntity owner = resolveOwner(level, domain);
        if (owner != null) {
            domain.moveAnchor(owner.m_20182_());
            domain.updateOwnerEntityId(owner.m_19879_());
        }
        // If the center chunk cannot be ticketed, because it is not resident, the domain is
        // finished with TEST_CLEANUP, which discards it immediately.
        if (!ensureForcedChunks(level, domain, 16.0D * 4.0D / 3.0D, false)) {
            finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
            return;
        }
        // A registration refused by capacity or owner arbitration also ends in immediate cleanup;
        // on success the coordinator reconciles the owner's sustained state.
        if (domain.isActivePhase() && !registerMyriad(level, domain, false)) {
            finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
        } else if (domain.isActivePhase()) {
            SustainedDomainCoordinator.reconcileLoaded(domain.ownerUuid());
        }
    }

    /**
     * Sea counterpart of onMyriadControllerSeen, without re-anchoring, because a Sea stays where
     * it was placed.
     */
    public static void onSeaControllerSeen(ServerLevel level, SeaOfOverwhelmingBloodEntity domain) {
        if (!ensureForcedChunks(level, domain, 64.0D, false)) {
            finishSea(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
            return;
        }
        if (domain.isActivePhase() && !registerSea(level, domain, false, null)) {
            finishSea(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
        }
    }

    /**
     * Per-tick Myriad logic called by the entity. It returns true only when a normal tick ran;
     * false means the domain is held, for a missing or time-stopped owner, or was finished this
     * tick.
     */
    public static boolean onMyriadActiveTick(ServerLevel level, MyriadBloodReversionEntity domain, int nextActiveAge) {
        // A missing owner uses the grace counter; the domain only ends after
        // OWNER_MISSING_GRACE_TICKS consecutive misses.
        LivingEntity owner = resolveOwner(level, domain);
        if (owner == null) {
            return holdOrReleaseOwner(domain, true);
        }
        // Finding the owner resets the grace counter, so short gaps in resolution do not add up.
        domain.resetOwnerMissingTicks();
        domain.updateOwnerEntityId(owner.m_19879_());
        // Myriad follows its owner: the center moves to the owner's position every active tick
        // before any range test.
        domain.moveAnchor(owner.m_20182_());
        // The anchor may have moved into a new chunk, so the forced chunk is refreshed; if the new
        // chunk is not resident the domain is cleaned up.
        if (!ensureForcedChunks(level, domain, 16.0D * 4.0D / 3.0D, false)) {
            finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
            return false;
        }
        // A time-stopped owner freezes the whole domain: no upkeep, no bleeding changes, only the
        // held visual.
        if (TimeStasisHandler.isEntityStopped(owner)) {
            domain.setVisuallyHeld(true);
            return false;
        }
        // Upkeep is charged whenever nextActiveAge is a multiple of 20, for example at ages 20, 40
        // and 60; if the exact amount cannot be paid, the domain is cancelled and a player owner
        // is told why.
        if (nextActiveAge % 20 == 0) {
            if (!payMyriadUpkeep(owner)) {
                if (owner instanceof ServerPlayer player) {
                    player.m_5661_(Component.m_237115_(
                            "message.teldavo_cultivation.myriad_blood_reversion.no_qi"), true);
                }
                finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
                return false;
            }
        }

        // Personal barriers inside the sphere are settled once for the whole area with the
        // committing filter, and the returned set names the targets whose barrier absorbed the
        // domain this tick.
        Set<UUID> shieldBlocked = PersonalSpiritShieldHandler.settlePersonalBarrierAreaHits(
                level, domain.center(), 16.0D * 4.0D / 3.0D, owner, 1.0f,
                candidate -> canMyriadAffect(level, domain, owner, candidate, true));
        // The candidate list uses the non-committing check; the committing check runs later, only
        // when bleeding is actually applied.
        List<LivingEntity> targets = allLivingInsideMyriad(level, domain, owner);
        Set<UUID> current = new HashSet<>();
        List<Integer> visualIds = new ArrayList<>();
        for (LivingEntity target : targets) {
            // Where domains overlap, only the authoritative one, the earliest by generation and
            // then UUID among those able to act, processes a target; the others skip it.
            if (authoritativeMyriadForTarget(level, target) != domain) {
                continue;
            }
            UUID targetId = target.m_20148_();
            // A target protected by its barrier, either through the area settlement or a
            // direct-hit interception, loses this domain's bleeding and is dropped from the
            // current set.
            if (shieldBlocked.contains(targetId)
                    || PersonalSpiritShieldHandler.interceptDirectSpellHit(
                    target, target.m_20191_().m_82399_(), 1.0f, domain)) {
                releaseMyriadTarget(level, domain, targetId);
                continue;
            }
            // A time-stopped target keeps bleeding already owned by this domain and stays tracked
            // and visible, but gets no repair, application or escalation.
            if (TimeStasisHandler.isEntityStopped(target)) {
                if (target.m_21023_(ModEffects.BLEEDING.get())
                        && BleedingHelper.isOwnedByDomain(target, domain.m_20148_())) {
                    domain.rememberDomainBleedingTarget(targetId);
                    current.add(targetId);
                    visualIds.add(target.m_19879_());
                }
                continue;
            }
            // Repairs the domain's bleeding effect on the target if it needs it, before residence
            // and application are decided.
            BleedingHelper.repairDomainEffectIfNeeded(
                    target, owner, Spell.MYRIAD_BLOOD_REVERSION, domain.m_20148_());
            // If another domain was tracking this target, its residence ticks move here so
            // escalation progress is not lost in the handover.
            adoptMyriadResidence(level, domain, targetId);
            // The value returned says whether the target just began residing in this domain on
            // this tick.
            boolean entered = domain.beginDomainResidence(targetId);
            // Operator precedence groups this as (continuing resident that already holds this
            // domain's bleeding) OR (committing affect check passes AND level-1 bleeding applies);
            // a newcomer, or a resident that lost the effect, must pass the committing check
            // again.
            boolean applied = !entered
                    && target.m_21023_(ModEffects.BLEEDING.get())
                    && BleedingHelper.isOwnedByDomain(target, domain.m_20148_())
                    || canMyriadAffect(level, domain, owner, target, true)
                    && BleedingHelper.applyDomainLevel(
                    target, owner, Spell.MYRIAD_BLOOD_REVERSION, domain.m_20148_(), 1);
            if (!applied) {
                domain.forgetDomainBleedingTarget(targetId);
                continue;
            }
            domain.rememberDomainBleedingTarget(targetId);
            current.add(targetId);
            // Residence advances by PULSE_INTERVAL_TICKS each tick, and when
            // advanceDomainResidence reports true the bleeding level is raised by one.
            if (domain.advanceDomainResidence(targetId, PULSE_INTERVAL_TICKS)) {
                BleedingHelper.incrementDomainLevel(
                        target, owner, Spell.MYRIAD_BLOOD_REVERSION, domain.m_20148_());
            }
            // Particles appear on the entering tick and on every fifth age, not on every tick.
            if (entered || nextActiveAge % MYRIAD_BODY_EFFECT_INTERVAL_TICKS == 0) {
                spawnMyriadBodyEffect(level, target);
            }
            visualIds.add(target.m_19879_());
        }
        // Targets tracked earlier but absent from this tick's set are released, which may hand
        // their bleeding to another covering domain instead of clearing it.
        for (UUID targetId : domain.domainBleedingTargetsSnapshot()) {
            if (!current.contains(targetId)) {
                releaseMyriadTarget(level, domain, targetId);
            }
        }
        // The domain's inside set is replaced wholesale with this tick's targets, so entries left
        // over from earlier ticks drop out.
        domain.replacePreviousInside(current);
        // Visual ids include stopped targets that still bleed, so the client keeps showing them.
        domain.setVisualTargetIds(visualIds);
        return true;
    }

    /**
     * Collects living entities inside the Myriad sphere that pass the non-committing affect check;
     * the box query narrows the search before the exact sphere test.
     */
    private static List<LivingEntity> allLivingInsideMyriad(
            ServerLevel level,
            MyriadBloodReversionEntity domain,
            LivingEntity owner) {
        double radius = 16.0D * 4.0D / 3.0D;
        // The box extends ≈21.33 blocks in every direction from the center; isInsideMyriad then
        // cuts it down to the sphere.
        AABB bounds = new AABB(domain.center(), domain.center()).m_82400_(radius);
        return level.m_6443_(
                LivingEntity.class,
                bounds,
                candidate -> canMyriadAffect(level, domain, owner, candidate, false)
                        && isInsideMyriad(domain, candidate.m_20182_()));
    }

    /**
     * Decides whether Myriad may touch a target. commit true uses the sect rule for actually
     * applying an offensive effect, commit false the rule for merely targeting. No enemy test is
     * applied, so any living entity that is not excluded here is eligible.
     */
    private static boolean canMyriadAffect(
            ServerLevel level,
            MyriadBloodReversionEntity domain,
            LivingEntity owner,
            LivingEntity target,
            boolean commit) {
        // Excludes the owner, entities from another level, dead or removed entities, those the
        // m_5833_ check rejects, and targets sheltered by their own sect's protection dome against
        // this owner.
        if (level == null || domain == null || owner == null || target == null
                || target == owner || target.m_9236_() != level || !target.m_6084_()
                || target.m_213877_() || target.m_5833_()
                || SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)) {
            return false;
        }
        // A summon whose owner cannot be resolved in this level is never affected.
        if (target instanceof OwnedSummon summon && summon.owner(level) == null) {
            return false;
        }
        // Both sides are reduced to their ruling actor through SummonOwnerRules, so a summon
        // counts as its controller and attacking your own summons is refused by the UUID match
        // below.
        LivingEntity actor = SummonOwnerRules.rulingActor(owner, level);
        LivingEntity victim = SummonOwnerRules.rulingActor(target, level);
        if (actor == null || victim == null || actor.m_20148_().equals(victim.m_20148_())) {
            return false;
        }
        SectSavedData sects = SectSavedData.get(level);
        // Members of the same sect are spared unless the sect data allows the actor to start
        // same-sect damage.
        if (sects.sameSect(actor, victim) && !sects.canStartSameSectDamage(actor)) {
            return false;
        }
        // The soul-state rule must also allow ordinary effects between the two actors.
        return SoulStateHandler.canOrdinaryAffect(actor, victim)
                && (commit ? SectCombatHandler.canApplyOffensiveEffect(actor, victim)
                : SectCombatHandler.canTargetOffensiveEffect(actor, victim));
    }

    /**
     * Sea affect check. Unlike Myriad, it requires isEnemy and excludes anything friendlySnapshot
     * marks friendly, using the owner and sect captured in the domain.
     */
    private static boolean canSeaAffect(
            ServerLevel level, SeaOfOverwhelmingBloodEntity domain, LivingEntity owner,
            LivingEntity target, boolean commit) {
        if (level == null || domain == null || owner == null || target == null
                || target == owner || !target.m_6084_() || target.m_213877_()
                || target.m_5833_() || friendlySnapshot(level, domain, target)
                || SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)
                || !isEnemy(level, owner, target)) return false;
        LivingEntity actor = SummonOwnerRules.rulingActor(owner, level);
        LivingEntity victim = SummonOwnerRules.rulingActor(target, level);
        // A null ruling actor on either side refuses the effect; commit chooses between the apply
        // rule and the target rule as in canMyriadAffect.
        return actor != null && victim != null && (commit
                ? SectCombatHandler.canApplyOffensiveEffect(actor, victim)
                : SectCombatHandler.canTargetOffensiveEffect(actor, victim));
    }

    /**
     * Returns the first domain in generation-then-UUID order that contains the target, has a live
     * owner, is not time-stopped, and may target it; null means no Myriad currently claims the
     * target.
     */
    @Nullable
    private static MyriadBloodReversionEntity authoritativeMyriadForTarget(
            ServerLevel level, LivingEntity target) {
        // activeMyriadDomains re-anchors each domain to its owner, so the containment tests use
        // current centers.
        for (MyriadBloodReversionEntity candidate : activeMyriadDomains(level)) {
            if (!isInsideMyriad(candidate, target.m_20182_())) {
                continue;
            }
            LivingEntity owner = resolveOwner(level, candidate);
            if (owner != null && !TimeStasisHandler.isEntityStopped(candidate)
                    && !TimeStasisHandler.isEntityStopped(owner)
                    && canMyriadAffect(level, candidate, owner, target, false)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Reports whether bleeding owned by a Myriad should pause: false when the target has no owning
     * domain, true when the owning domain cannot be found among the active ones, is released, has
     * no owner, or it or its owner is time-stopped.
     */
    public static boolean isOwnedMyriadBleedingSuspended(@Nullable LivingEntity target) {
        if (target == null || BleedingHelper.ownedDomainId(target) == null) {
            return false;
        }
        // Outside a server level the domain cannot be looked up, so the bleeding is treated as
        // suspended.
        if (!(target.m_9236_() instanceof ServerLevel level)) {
            return true;
        }
        UUID domainId = BleedingHelper.ownedDomainId(target);
        for (MyriadBloodReversionEntity candidate : activeMyriadDomains(level)) {
            if (candidate.m_20148_().equals(domainId)) {
                LivingEntity owner = resolveOwner(level, candidate);
                return !candidate.isActivePhase() || candidate.m_213877_()
                        || owner == null || TimeStasisHandler.isEntityStopped(candidate)
                        || TimeStasisHandler.isEntityStopped(owner);
            }
        }
        // The recorded domain is not among the active ones, for example after release or a
        // dimension change, so the bleeding is paused.
        return true;
    }

    /**
     * Takes a target over from every other active Myriad still tracking it, keeping the largest
     * residence count; for example, with the authority at 0 ticks and another domain at 35, the
     * authority continues from 35.
     */
    private static void adoptMyriadResidence(ServerLevel level, MyriadBloodReversionEntity authority, UUID targetId) {
        // Starts from the authority's own count, so a takeover never lowers progress.
        int transferredTicks = authority.domainResidenceTicks(targetId);
        boolean transferred = false;
        for (MyriadBloodReversionEntity candidate : activeMyriadDomains(level)) {
            if (candidate == authority
                    || !candidate.domainBleedingTargetsSnapshot().contains(targetId)) {
                continue;
            }
            // Each donor forgets the target once its ticks are read, so only one domain tracks it
            // afterwards.
            transferredTicks = Math.max(transferredTicks, candidate.domainResidenceTicks(targetId));
            candidate.forgetDomainBleedingTarget(targetId);
            transferred = true;
        }
        // Nothing changes on the authority unless at least one donor was found.
        if (transferred) {
            authority.rememberDomainBleedingTarget(targetId);
            authority.beginDomainResidence(targetId);
            authority.setDomainResidenceTicks(targetId, transferredTicks);
        }
    }

    /**
     * Charges exactly MYRIAD_UPKEEP_QI_PER_SECOND through the coordinator; a false result ends the
     * domain in onMyriadActiveTick.
     */
    private static boolean payMyriadUpkeep(LivingEntity owner) {
        return SustainedDomainCoordinator.payExactUpkeep(owner, MYRIAD_UPKEEP_QI_PER_SECOND);
    }

    /**
     * Five bleeding-drop particles at 55% of the target's height, spread in proportion to its size
     * so larger bodies get a wider cloud.
     */
    private static void spawnMyriadBodyEffect(ServerLevel level, LivingEntity target) {
        level.m_8767_(ModParticles.BLEEDING_DROP.get(),
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_(),
                5, target.m_20205_() * 0.34D, target.m_20206_() * 0.42D,
                target.m_20205_() * 0.34D, 0.015D);
    }

    /**
     * Per-tick Sea logic. It holds on a missing or stopped owner like Myriad, but never moves its
     * center. On pulse ages it stacks bleeding, every 100 ages it starts a glyph wave, every tick
     * it advances the glyph rain, and it plays sound cues and syncs the boss bar on a schedule.
     */
    public static boolean onSeaActiveTick(ServerLevel level, SeaOfOverwhelmingBloodEntity domain, int nextActiveAge) {
        LivingEntity owner = resolveOwner(level, domain);
        if (owner == null) {
            return holdOrReleaseOwner(domain, false);
        }
        domain.resetOwnerMissingTicks();
        domain.updateOwnerEntityId(owner.m_19879_());
        // A time-stopped owner pauses pulses, rain, sounds and the boss bar for that tick.
        if (TimeStasisHandler.isEntityStopped(owner)) {
            domain.setVisuallyHeld(true);
            return false;
        }

        List<LivingEntity> pulseTargets = null;
        // Pulses fall on ages 20, 40, 60 and so on; each one queries the sphere once and times the
        // query and the stacking separately for the profiler.
        if (nextActiveAge % PULSE_INTERVAL_TICKS == 0) {
            long profileStart = System.nanoTime();
            pulseTargets = allLivingInsideSea(level, domain, owner);
            HeavenRefiningBloodFormationProfiler.record(
                    HeavenRefiningBloodFormationProfiler.Stage.PULSE_QUERY,
                    System.nanoTime() - profileStart);
            // The pulse level grows with age: age 20 gives level 1, age 100 gives level 5, and
            // anything from age 5100 up is clamped to 255.
            int levelNumber = Mth.m_14045_(nextActiveAge / PULSE_INTERVAL_TICKS, 1, 255);
            long stackStart = System.nanoTime();
            // Targets come sorted by entity id, so stacks are applied in a deterministic order,
            // and time-stopped targets are skipped.
            for (LivingEntity target : pulseTargets) {
                if (!TimeStasisHandler.isEntityStopped(target)) {
                    BleedingHelper.applyUnavoidableFormationStacks(
                            target, owner, Spell.SEA_OF_OVERWHELMING_BLOOD, levelNumber, 100);
                }
            }
            HeavenRefiningBloodFormationProfiler.record(
                    HeavenRefiningBloodFormationProfiler.Stage.PULSE_STACK,
                    System.nanoTime() - stackStart);
            domain.recordPulseProfile(
                    nextActiveAge, pulseTargets.size(), System.nanoTime() - profileStart);
        }

        long rainStart = System.nanoTime();
        // Waves start on ages divisible by 100, which are always pulse ages too, so the pulse list
        // is reused there.
        if (nextActiveAge % 100 == 0) {
            List<LivingEntity> candidates = pulseTargets == null
                    ? allLivingInsideSea(level, domain, owner) : pulseTargets;
            startGlyphRainWave(domain, candidates, nextActiveAge);
        }
        // Glyph progress runs every tick so tracking glyphs can resolve hits or misses between
        // wave starts.
        processGlyphRain(level, domain, owner, nextActiveAge);
        HeavenRefiningBloodFormationProfiler.record(
                HeavenRefiningBloodFormationProfiler.Stage.GLYPH_RAIN,
                System.nanoTime() - rainStart);
        // Sound schedule: a rise at age 20, a crown cue at 60, then a heartbeat on each multiple
        // of 40 after 60, that is 80, 120, 160 and onward.
        if (nextActiveAge == 20) {
            SeaFormationSoundDirector.play(level, domain.center(), SeaFormationSoundDirector.Cue.RISE);
        } else if (nextActiveAge == 60) {
            SeaFormationSoundDirector.play(level, domain.center(), SeaFormationSoundDirector.Cue.RISE_CROWN);
        } else if (nextActiveAge > 60 && nextActiveAge % 40 == 0) {
            SeaFormationSoundDirector.play(level, domain.center(), SeaFormationSoundDirector.Cue.HEARTBEAT);
        }
        // A negative wave index means no ambient wave is active at this age.
        int ambientWave = HeavenRefiningBloodAmbientGlyphRules.waveIndex(nextActiveAge);
        if (ambientWave >= 0) {
            int count = HeavenRefiningBloodAmbientGlyphRules.glyphCount(
                    domain.visualSeed(), ambientWave);
            // Each ambient glyph slot has its own landing age; a landing sound plays only on the
            // exact tick that slot lands, at a position derived from the seed within the 64-block
            // radius.
            for (int slot = 0; slot < count; slot++) {
                if (!HeavenRefiningBloodAmbientGlyphRules.isLandingCueAge(
                        nextActiveAge, ambientWave, slot)) {
                    continue;
                }
                Vec3 landing = domain.center().m_82549_(
                        HeavenRefiningBloodAmbientGlyphRules.position(
                                domain.visualSeed(), ambientWave, slot, 64.0D, 78.0f));
                SeaFormationSoundDirector.play(
                        level, landing, SeaFormationSoundDirector.Cue.AMBIENT_GLYPH_LAND);
            }
        }
        // The boss bar is refreshed on the first active tick and then every fifth tick.
        if (nextActiveAge == 1 || nextActiveAge % 5 == 0) {
            long syncStart = System.nanoTime();
            updateSeaBossBar(level, domain);
            HeavenRefiningBloodFormationProfiler.record(
                    HeavenRefiningBloodFormationProfiler.Stage.SYNC,
                    System.nanoTime() - syncStart);
        }
        return true;
    }

    /**
     * Lists every living entity inside the 64-block Sea sphere except the owner and dead or
     * removed entities; no enemy or friendship filter is applied here.
     */
    private static List<LivingEntity> allLivingInsideSea(
            ServerLevel level,
            SeaOfOverwhelmingBloodEntity domain,
            LivingEntity owner) {
        double radius = 16.0D * 4.0D;
        AABB bounds = new AABB(domain.center(), domain.center()).m_82400_(radius);
        List<LivingEntity> result = level.m_6443_(
                LivingEntity.class,
                bounds,
                target -> target != owner && target.m_6084_() && !target.m_213877_()
                        && isInsideSea(domain, target.m_20182_()));
        // Sorting by entity id makes the pulse and wave order independent of the order the level
        // returns entities in.
        result.sort(Comparator.comparingInt(Entity::m_19879_));
        return result;
    }

    /**
     * Enforces the Sea shell for one target. If the target crossed the 64-block sphere since its
     * last check, or is within 1.1 blocks of it while moving outward from inside or inward from
     * outside, it is pushed back to its own side, its velocity is reflected and damped, and it
     * takes 50 damage at most once per 10 active ticks.
     */
    private static void enforceSeaBoundaryForTarget(
            SeaOfOverwhelmingBloodEntity domain,
            LivingEntity owner,
            LivingEntity target,
            int activeAge) {
        // The owner passes freely, and dead or removed entities are ignored.
        if (target == owner || !target.m_6084_() || target.m_213877_()) {
            return;
        }
        double radius = 16.0D * 4.0D;
        Vec3 now = target.m_20182_();
        Map<UUID, Vec3> existingPrevious = SEA_PREVIOUS_POSITIONS.get(domain.m_20148_());
        Vec3 knownPrevious = existingPrevious == null ? null : existingPrevious.get(target.m_20148_());
        // Outside the ±2 band, and without a crossing, the stored position is dropped so a stale
        // point cannot fake a crossing later.
        if (!isSeaBoundaryBandCandidate(domain.center(), now, knownPrevious, target.m_20184_())) {
            if (existingPrevious != null) {
                existingPrevious.remove(target.m_20148_());
            }
            return;
        }
        // The per-domain maps are created only once a target actually reaches the band.
        Map<UUID, Vec3> previous = SEA_PREVIOUS_POSITIONS.computeIfAbsent(domain.m_20148_(), ignored -> new ConcurrentHashMap<>());
        Map<UUID, Long> cooldowns = SEA_BOUNDARY_HIT_TICKS.computeIfAbsent(domain.m_20148_(), ignored -> new ConcurrentHashMap<>());
        // The new position is stored now, and the earlier one returned becomes the crossing
        // reference.
        Vec3 before = previous.put(target.m_20148_(), now);
        // With no stored position, the previous point is estimated as one tick of velocity back.
        if (before == null) {
            before = now.m_82546_(target.m_20184_());
        }

        // Worked case, center at the origin: before at 63.5 and now at 64.4 counts as an
        // inside-to-outside crossing of the 64 shell.
        double beforeDistance = before.m_82554_(domain.center());
        double nowDistance = now.m_82554_(domain.center());
        // The strict and non-strict comparisons are mirrored, so a point lying exactly on the
        // shell only counts as a crossing when coming from the outside.
        boolean crossed = (beforeDistance < radius && nowDistance >= radius)
                || (beforeDistance > radius && nowDistance <= radius);
        // Within 1.1 of the shell, velocity dotted with the outward radial is positive for a
        // target leaving from inside; the sign flip makes inward motion count for a target that
        // started outside.
        boolean drivingThrough = Math.abs(nowDistance - radius) <= 1.1D
                && target.m_20184_().m_82526_(now.m_82546_(domain.center()))
                * (beforeDistance < radius ? 1.0D : -1.0D) > 0.0D;
        // Movement near the shell that is neither a crossing nor pushing through leaves the target
        // alone.
        if (!crossed && !drivingThrough) {
            return;
        }
        // The committing affect check runs only after geometry has selected the target, which
        // keeps the relationship checks off most living entities.
        if (!(target.m_9236_() instanceof ServerLevel level)
                || !canSeaAffect(level, domain, owner, target, true)) {
            return;
        }
        // The barrier shell is settled between 1.35 blocks inside and outside the sphere for this
        // one target only, at the same 50 damage equivalent.
        Set<UUID> shieldBlocked = PersonalSpiritShieldHandler.settlePersonalBarrierShellHits(
                level, domain.center(), radius - 1.35D, radius + 1.35D, owner, 50.0f,
                shieldOwner -> shieldOwner.m_20148_().equals(target.m_20148_())
                        && canSeaAffect(level, domain, owner, shieldOwner, true));
        // A blocked or intercepted hit cancels the whole response for this check: no push, no
        // damage and no cooldown stamp.
        if (shieldBlocked.contains(target.m_20148_())
                || PersonalSpiritShieldHandler.interceptDirectSpellHit(
                target, target.m_20191_().m_82399_(), 50.0f, domain)) {
            return;
        }

        // Direction from the center to the target; a target sitting on the center gets +X so
        // normalising never divides by zero.
        Vec3 radial = now.m_82546_(domain.center());
        // The threshold is on the squared length of the radial vector.
        if (radial.m_82556_() < 1.0e-9D) {
            radial = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // Entities immune to forced movement skip the push and reflection but can still take the
        // damage below.
        if (!DharmaBodyControlImmunityHandler.isImmune(
                target, DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, owner)) {
            // Side is judged from the earlier distance: a target at exactly 64 before the move
            // counts as having been inside.
            boolean wasInside = beforeDistance <= radius;
            // A target that was inside is placed at 62.65 along its radial, one that was outside
            // at 65.35, that is 1.35 away from the shell on the side it came from.
            Vec3 safe = domain.center().m_82549_(radial.m_82541_().m_82490_(
                    wasInside ? radius - 1.35D : radius + 1.35D));
            // The personal-shield helper may shorten the move, so the target can stop short of the
            // chosen spot.
            safe = PersonalSpiritShieldHandler.clampDharmaLivingMovement(
                    level, target, target.m_20182_(), safe);
            // Teleports the target to the chosen point.
            target.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
            // The stored position is the corrected one, so the next check does not see the push
            // itself as a crossing.
            previous.put(target.m_20148_(), safe);
            Vec3 velocity = target.m_20184_();
            Vec3 normal = radial.m_82541_();
            // Reflects velocity across the shell normal and keeps 65%: v = (0.5, 0, 0) with n =
            // (1, 0, 0) gives (−0.5, 0, 0) × 0.65 = (−0.325, 0, 0).
            target.m_20256_(velocity.m_82546_(normal.m_82490_(2.0D * velocity.m_82526_(normal))).m_82490_(0.65D));
            // These two flags are set after the velocity change so the new motion is applied and
            // sent out.
            target.f_19812_ = true;
            target.f_19864_ = true;
        }

        // The very negative default means a target's first boundary hit always passes the
        // cooldown.
        long last = cooldowns.getOrDefault(target.m_20148_(), -4611686018427387904L);
        // Damage repeats at most every 10 active ticks per target per domain, even if the target
        // keeps crossing.
        if (activeAge - last >= 10L) {
            cooldowns.put(target.m_20148_(), (long) activeAge);
            // Damage goes through hurtActual with an indirect spell source credited to the domain
            // and its owner, so the target's invulnerability timer does not swallow it.
            hurtActual(target, SpellDamageSourceHelper.indirectSpell(domain, owner), 50.0f);
            domain.markBoundaryImpact(target.m_20182_(), activeAge);
            level.m_8767_(BLOOD_DUST,
                    target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(),
                    12, 0.32D, 0.55D, 0.32D, 0.04D);
        }
    }

    /**
     * Test hook that runs the boundary response for one target directly, skipping the partition
     * and band gates used by processSeaBoundaryTarget.
     */
    public static void enforceSeaBoundaryForGameTest(
            SeaOfOverwhelmingBloodEntity domain,
            LivingEntity target,
            int activeAge) {
        if (!(domain.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity owner = resolveOwner(level, domain);
        if (owner != null) enforceSeaBoundaryForTarget(domain, owner, target, activeAge);
    }

    /**
     * Cheap pre-filter for boundary work: true inside the 62 to 66 band, or if the segment from
     * the previous point to now crosses the 64 shell.
     */
    public static boolean isSeaBoundaryBandCandidate(
            Vec3 center, Vec3 now, @Nullable Vec3 previous, Vec3 velocity) {
        if (center == null || now == null) {
            return false;
        }
        double radius = 16.0D * 4.0D;
        double distance = now.m_82554_(center);
        // The ±2 band is wider than the 1.1 drive-through tolerance, so targets approaching the
        // shell get tracked before they reach it.
        if (distance >= radius - 2.0D && distance <= radius + 2.0D) {
            return true;
        }
        // With no stored point, the previous point is taken as four ticks of velocity back,
        // matching SEA_BOUNDARY_PARTITIONS. For example, now at 61 on the x axis with velocity −1
        // gives a previous point at 65, which counts as a crossing even though 61 lies outside the
        // band.
        Vec3 before = previous == null
                ? now.m_82546_(velocity == null ? Vec3.f_82478_ : velocity.m_82490_(4.0D))
                : previous;
        // The same mirrored crossing rule as enforceSeaBoundaryForTarget.
        double beforeDistance = before.m_82554_(center);
        return (beforeDistance < radius && distance >= radius)
                || (beforeDistance > radius && distance <= radius);
    }

    /**
     * Keeps one red, ten-notch boss bar per Sea; its progress is the formation's structure health
     * ratio, and it is shown to players of this level within 220 blocks.
     */
    private static void updateSeaBossBar(ServerLevel level, SeaOfOverwhelmingBloodEntity domain) {
        // The bar is created lazily on the first sync for the domain and reused afterwards.
        ServerBossEvent boss = SEA_BOSS_BARS.computeIfAbsent(
                domain.m_20148_(),
                ignored -> new ServerBossEvent(
                        Component.m_237115_("bossbar.teldavo_cultivation.heaven_refining_blood_formation"),
                        BossEvent.BossBarColor.RED,
                        BossEvent.BossBarOverlay.NOTCHED_10));
        // The bar's progress is set to the ratio returned by structureHealthRatio.
        boss.m_142711_(domain.structureHealthRatio());
        // Squared range: 220² = 48400.
        double rangeSqr = 220.0D * 220.0D;
        // Iterates over a copy because viewers are removed during the loop; this drops players who
        // left, changed level or moved out of range.
        for (ServerPlayer viewer : List.copyOf(boss.m_8324_())) {
            if (viewer.m_213877_() || viewer.m_9236_() != level || viewer.m_20280_(domain) > rangeSqr) {
                boss.m_6539_(viewer);
            }
        }
        // Adds in-range players of this level and removes out-of-range ones.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(domain) <= rangeSqr) {
                boss.m_6543_(player);
            } else {
                boss.m_6539_(player);
            }
        }
    }

    /**
     * Overload without a contact claim; any formation within reach is damaged.
     */
    public static boolean onSpellAreaTouchedFormation(
            ServerLevel level,
            Vec3 center,
            double radius,
            @Nullable Entity attacker,
            float damageEquivalent) {
        return onSpellAreaTouchedFormation(
                level, center, radius, attacker, damageEquivalent, null);
    }

    /**
     * Lets another spell's area effect damage Sea formations. A formation is hit when its center
     * is within max(radius, 0.25) + 3 of the area center, it was not cast by the attacker, and the
     * optional claim predicate accepts its UUID. Returns whether any formation accepted damage.
     */
    public static boolean onSpellAreaTouchedFormation(
            ServerLevel level,
            Vec3 center,
            double radius,
            @Nullable Entity attacker,
            float damageEquivalent,
            @Nullable Predicate<UUID> claimContact) {
        // A missing level or center, a non-positive radius or a non-positive damage does nothing.
        if (level == null || center == null || radius <= 0.0D || damageEquivalent <= 0.0f) {
            return false;
        }
        boolean touched = false;
        // Example: a 4-block area reaches formation centers up to 7 blocks away, compared in
        // squared form.
        double reach = Math.max(0.25D, radius) + 3.0D;
        for (SeaOfOverwhelmingBloodEntity domain : activeSeaDomains(level)) {
            if (!GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(attacker, domain)) {
                continue;
            }
            // Owners cannot damage their own formation; the claim predicate lets a caller limit
            // which formations each contact may hit.
            if (attacker != null && domain.ownerUuid() != null
                            && domain.ownerUuid().equals(attacker.m_20148_())
                    || domain.center().m_82557_(center) > reach * reach
                    || claimContact != null && !claimContact.test(domain.m_20148_())) {
                continue;
            }
            // A living attacker yields a direct spell source. Any other case builds a source from
            // the domain's own damage sources, marked as a spell.
            DamageSource source = attacker instanceof LivingEntity living
                    ? SpellDamageSourceHelper.directSpell(living)
                    : SpellDamageSourceHelper.markSpell(new DamageSource(
                    domain.m_269291_().m_269425_().m_269150_()));
            // Damage is offered to the formation entity, and the results are OR-ed so one
            // accepting formation makes the call return true.
            touched |= domain.m_6469_(source, damageEquivalent);
        }
        return touched;
    }

    /**
     * Shell version: a formation is damaged when its center lies between innerRadius − 3, never
     * below 0, and outerRadius + 3 from the shell center; for example, a shell from 10 to 12 hits
     * centers 7 to 15 away.
     */
    public static boolean onSpellShellTouchedFormation(
            ServerLevel level,
            Vec3 center,
            double innerRadius,
            double outerRadius,
            @Nullable Entity attacker,
            float damageEquivalent) {
        if (level == null || center == null || outerRadius <= 0.0D || damageEquivalent <= 0.0f) {
            return false;
        }
        boolean touched = false;
        // Clamping keeps the inner limit at or above zero for small shells.
        double inner = Math.max(0.0D, innerRadius - 3.0D);
        // The outer limit never falls below the inner one.
        double outer = Math.max(inner, outerRadius + 3.0D);
        for (SeaOfOverwhelmingBloodEntity domain : activeSeaDomains(level)) {
            if (!GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(attacker, domain)) {
                continue;
            }
            if (attacker != null && domain.ownerUuid() != null
                            && domain.ownerUuid().equals(attacker.m_20148_())) {
                continue;
            }
            // Uses true 3D distance, not horizontal distance.
            double distance = domain.center().m_82554_(center);
            if (distance < inner || distance > outer) {
                continue;
            }
            DamageSource source = attacker instanceof LivingEntity living
                    ? SpellDamageSourceHelper.directSpell(living)
                    : SpellDamageSourceHelper.markSpell(
                    new DamageSource(domain.m_269291_().m_269425_().m_269150_()));
            touched |= domain.m_6469_(source, damageEquivalent);
        }
        return touched;
    }

    /**
     * Feeds damage taken inside a Myriad back to its owner. For every active Myriad whose sphere
     * contains the target, a live and non-stopped owner is healed by the actual health lost and
     * gains the floored amount as qi.
     */
    public static void recordActualDamage(
            @Nullable LivingEntity attacker,
            @Nullable LivingEntity target,
            float actualLost) {
        if (target == null || actualLost <= 0.0f || !(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Overlapping domains each pay their own owner, so one hit can reward several owners.
        for (MyriadBloodReversionEntity myriad : activeMyriadDomains(level)) {
            if (!isInsideMyriad(myriad, target.m_20182_())) {
                continue;
            }
            LivingEntity owner = resolveOwner(level, myriad);
            // An owner damaged inside their own domain gains nothing from it.
            if (owner != null && owner != target && !TimeStasisHandler.isEntityStopped(myriad)
                    && !TimeStasisHandler.isEntityStopped(owner)) {
                // Example: 7.6 health lost heals 7.6 and grants 7 qi; 0.8 lost heals 0.8 and
                // grants no qi, because addQi ignores zero.
                owner.m_5634_(actualLost);
                // The floor is clamped to at least zero before being passed to addQi.
                addQi(owner, Math.max(0, Mth.m_14143_(actualLost)));
            }
        }
    }

    /**
     * Owner lookup by entity; a null owner yields null.
     */
    @Nullable
    public static MyriadBloodReversionEntity activeMyriad(@Nullable Entity owner) {
        return owner == null ? null : activeMyriad(owner.m_20148_());
    }

    @Nullable
    public static MyriadBloodReversionEntity activeMyriad(@Nullable UUID ownerId) {
        // Returns the owner's Myriad only while it is not removed and is still in its active
        // phase, and removes stale entries on the way.
        if (ownerId == null) {
            return null;
        }
        // The map lookup gives the candidate; the two checks below decide whether it still counts.
        MyriadBloodReversionEntity domain = MYRIAD_BY_OWNER.get(ownerId);
        if (domain != null && !domain.m_213877_() && domain.isActivePhase()) {
            return domain;
        }
        // Stale entries are removed only while they still map to this very domain, so a newer
        // registration is not erased.
        if (domain != null) {
            // remove(key, value) is the conditional two-argument form of ConcurrentHashMap.
            MYRIAD_BY_OWNER.remove(ownerId, domain);
        }
        return null;
    }

    @Nullable
    public static SeaOfOverwhelmingBloodEntity activeSea(@Nullable Entity owner) {
        return owner == null ? null : activeSea(owner.m_20148_());
    }

    @Nullable
    public static SeaOfOverwhelmingBloodEntity activeSea(@Nullable UUID ownerId) {
        if (ownerId == null) {
            return null;
        }
        SeaOfOverwhelmingBloodEntity domain = SEA_BY_OWNER.get(ownerId);
        if (domain != null && !domain.m_213877_() && domain.isActivePhase()) {
            return domain;
        }
        if (domain != null) {
            SEA_BY_OWNER.remove(ownerId, domain);
        }
        return null;
    }

    public static List<MyriadBloodReversionEntity> activeMyriadDomains(ServerLevel level) {
        List<MyriadBloodReversionEntity> domains =
                activeList(level, MYRIAD_ACTIVE, MyriadBloodReversionEntity.class);
        for (MyriadBloodReversionEntity domain : domains) {
            LivingEntity owner = resolveOwner(level, domain);
            if (owner != null) {
                domain.moveAnchor(owner.m_20182_());
                domain.updateOwnerEntityId(owner.m_19879_());
            }
        }
        return domains;
    }

    /**
     * Sea list with the same filtering and ordering as Myriad, but without re-anchoring, since a
     * Sea does not follow its owner.
     */
    public static List<SeaOfOverwhelmingBloodEntity> activeSeaDomains(ServerLevel level) {
        return activeList(level, SEA_ACTIVE, SeaOfOverwhelmingBloodEntity.class);
    }

    /**
     * Builds a snapshot of registered domains for a level: non-removed, active-phase domains in
     * this same level, sorted by generation and then UUID, returned as an immutable list. The
     * class argument is there only for type inference.
     */
    private static <T extends AbstractBloodDomainEntity> List<T> activeList(
            ServerLevel level, Map<ResourceKey<Level>, Set<T>> source, Class<T> ignoredType) {
        if (level == null) {
            return List.of();
        }
        // A dimension nobody has deployed into yet has no set, and gets an empty list.
        Set<T> domains = source.get(level.m_46472_());
        if (domains == null) {
            return List.of();
        }
        List<T> result = new ArrayList<>();
        for (T domain : domains) {
            // The set may still hold domains that have since changed state or level; the END-phase
            // level tick prunes them, and this filter hides them until then.
            if (!domain.m_213877_() && domain.isActivePhase() && domain.m_9236_() == level) {
                result.add(domain);
            }
        }
        // Oldest generation first, so callers that take the first match, such as
        // authoritativeMyriadForTarget, favour the earlier domain; the UUID breaks ties
        // deterministically.
        result.sort(Comparator.comparingLong(AbstractBloodDomainEntity::generation)
                .thenComparing(Entity::m_20148_));
        return List.copyOf(result);
    }

    /**
     * Sphere test for Myriad, counting only live, active domains; radius² ≈ 455.1 plus the
     * epsilon.
     */
    public static boolean isInsideMyriad(@Nullable MyriadBloodReversionEntity domain, @Nullable Vec3 position) {
        if (domain == null || position == null || domain.m_213877_() || !domain.isActivePhase()) {
            return false;
        }
        double radius = 16.0D * 4.0D / 3.0D;
        // Compares squared distances, so no square root is taken.
        return domain.center().m_82557_(position) <= radius * radius + RANGE_EPSILON;
    }

    public static boolean isInsideSea(@Nullable SeaOfOverwhelmingBloodEntity domain, @Nullable Vec3 position) {
        if (domain == null || position == null || domain.m_213877_() || !domain.isActivePhase()) {
            return false;
        }
        double radius = 16.0D * 4.0D;
        return domain.center().m_82557_(position) <= radius * radius + RANGE_EPSILON;
    }

    private static boolean insideCylinder(
            @Nullable AbstractBloodDomainEntity domain,
            @Nullable Vec3 position,
            double radius,
            double lowerY,
            double upperY) {
        if (domain == null || position == null || domain.m_213877_() || !domain.isActivePhase()) {
            return false;
        }
        Vec3 center = domain.center();
        double dy = position.f_82480_ - center.f_82480_;
        return dy >= lowerY - RANGE_EPSILON && dy <= upperY + RANGE_EPSILON
                && horizontalDistanceSqr(center, position)
                <= radius * radius + RANGE_EPSILON;
    }

    /**
     * Ends a Myriad. Only an active domain whose beginRelease call succeeds continues, which makes
     * repeated calls harmless. Bleeding is released, the domain is unregistered, feedback is
     * played and an expiry notice is sent, in that order.
     */
    public static void finishMyriad(@Nullable MyriadBloodReversionEntity domain,
                                    @Nullable AbstractBloodDomainEntity.ReleaseReason reason) {
        if (domain == null || !domain.isActivePhase()) {
            return;
        }
        // A null or ACTIVE reason is converted to TEST_CLEANUP.
        AbstractBloodDomainEntity.ReleaseReason terminal = normalizeReason(reason);
        // A false return means the release could not begin, and nothing else is touched.
        if (!domain.beginRelease(terminal)) {
            return;
        }
        // Bleeding is released before unregistering; each target may be handed to another covering
        // domain instead of losing its bleeding.
        if (domain.m_9236_() instanceof ServerLevel level) {
            clearMyriadBleeding(level, domain);
            unregisterMyriad(level, domain);
            spawnTerminalFeedback(level, domain, terminal);
            if (terminal == AbstractBloodDomainEntity.ReleaseReason.EXPIRED) {
                notifyExpired(level.m_7654_(), domain.ownerUuid(),
                        "message.teldavo_cultivation.myriad_blood_reversion.expired");
            }
        }
        // Only TEST_CLEANUP removes the entity and its chunk tickets at once. With other reasons
        // the entity stays, and its tickets are freed when it later leaves the level for any
        // reason except chunk unload.
        if (terminal == AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP) {
            releaseForcedChunks(domain);
            domain.discardImmediately();
        }
    }

    /**
     * Releases every tracked target through releaseMyriadTarget, then empties the inside set and
     * the visual ids.
     */
    private static void clearMyriadBleeding(ServerLevel level, MyriadBloodReversionEntity domain) {
        for (UUID targetId : domain.domainBleedingTargetsSnapshot()) {
            releaseMyriadTarget(level, domain, targetId);
        }
        domain.replacePreviousInside(Set.of());
        domain.setVisualTargetIds(List.of());
    }

    /**
     * Drops one target from a domain and decides what happens to its bleeding: it moves to the
     * next authoritative Myriad with a live owner, or is cleared if none exists or the bleeding
     * belongs to another domain.
     */
    private static void releaseMyriadTarget(
            ServerLevel level, MyriadBloodReversionEntity domain, UUID targetId) {
        // The residence count is read before forgetting the target, so it can carry over to a
        // replacement.
        int residenceTicks = domain.domainResidenceTicks(targetId);
        // The target may be in any dimension, so all levels are searched.
        LivingEntity target = resolveLivingAcrossServer(level.m_7654_(), targetId);
        domain.forgetDomainBleedingTarget(targetId);
        // Bleeding owned by a different domain, or a target that cannot be found, is left alone
        // once tracking is dropped.
        if (target == null || !BleedingHelper.isOwnedByDomain(target, domain.m_20148_())) {
            return;
        }
        // Looks for a replacement Myriad in the target's own level, which may differ from the
        // releasing domain's level.
        if (target.m_9236_() instanceof ServerLevel targetLevel) {
            MyriadBloodReversionEntity replacement =
                    authoritativeMyriadForTarget(targetLevel, target);
            // The releasing domain itself never counts as its own replacement.
            if (replacement != null && replacement != domain) {
                LivingEntity replacementOwner = resolveOwner(targetLevel, replacement);
                if (replacementOwner != null) {
                    replacement.rememberDomainBleedingTarget(targetId);
                    replacement.beginDomainResidence(targetId);
                    // The replacement keeps the larger of its own and the carried residence count,
                    // so escalation continues rather than restarting.
                    replacement.setDomainResidenceTicks(
                            targetId,
                            Math.max(replacement.domainResidenceTicks(targetId), residenceTicks));
                    BleedingHelper.transferDomain(
                            target, replacementOwner, replacement.m_20148_());
                    return;
                }
            }
        }
        // With no usable replacement, this domain's bleeding is removed from the target.
        BleedingHelper.clearDomain(target, domain.m_20148_());
    }

    /**
     * Returns the first living entity with this UUID found in any loaded level, or null.
     */
    @Nullable
    private static LivingEntity resolveLivingAcrossServer(
            MinecraftServer server, UUID targetId) {
        if (server == null || targetId == null) {
            return null;
        }
        // Levels are searched in the order the server returns them, and the first living match
        // wins.
        for (ServerLevel candidate : server.m_129785_()) {
            Entity entity = candidate.m_8791_(targetId);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        return null;
    }

    /**
     * Ends a Sea. The guard and ordering are as in finishMyriad; in addition the boss bar is
     * removed from all players and the per-domain boundary maps are dropped.
     */
    public static void finishSea(@Nullable SeaOfOverwhelmingBloodEntity domain,
                                 @Nullable AbstractBloodDomainEntity.ReleaseReason reason) {
        if (domain == null || !domain.isActivePhase()) {
            return;
        }
        AbstractBloodDomainEntity.ReleaseReason terminal = normalizeReason(reason);
        if (!domain.beginRelease(terminal)) {
            return;
        }
        // Sea places no bleeding with a domain owner here, so there is no target release step.
        if (domain.m_9236_() instanceof ServerLevel level) {
            unregisterSea(level, domain);
            // Removing the bar from the map before hiding it means a later sync cannot bring it
            // back.
            ServerBossEvent boss = SEA_BOSS_BARS.remove(domain.m_20148_());
            if (boss != null) {
                boss.m_7706_();
            }
            // Without these removals, per-target positions and cooldowns would stay in memory
            // after the formation ended.
            SEA_PREVIOUS_POSITIONS.remove(domain.m_20148_());
            SEA_BOUNDARY_HIT_TICKS.remove(domain.m_20148_());
            spawnTerminalFeedback(level, domain, terminal);
            if (terminal == AbstractBloodDomainEntity.ReleaseReason.EXPIRED) {
                notifyExpired(level.m_7654_(), domain.ownerUuid(),
                        "message.teldavo_cultivation.sea_of_overwhelming_blood.expired");
            }
        }
        // As with Myriad, only TEST_CLEANUP discards the entity and frees its chunks at once.
        if (terminal == AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP) {
            releaseForcedChunks(domain);
            domain.discardImmediately();
        }
    }

    public static void onSeaReleaseTick(ServerLevel level, SeaOfOverwhelmingBloodEntity domain, int nextReleaseAge) {
        if (level == null || domain == null) {
            return;
        }
    }

    /**
     * ACTIVE is not a way to end, so it is treated like null and mapped to TEST_CLEANUP, which
     * then discards the entity immediately.
     */
    private static AbstractBloodDomainEntity.ReleaseReason normalizeReason(
            @Nullable AbstractBloodDomainEntity.ReleaseReason reason) {
        return reason == null || reason == AbstractBloodDomainEntity.ReleaseReason.ACTIVE
                ? AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP
                : reason;
    }

    /**
     * Shared missing-owner handling. It returns false in every case; the domain is held visually
     * while the count is at most 40, and released with OWNER_LOST on the 41st consecutive miss.
     */
    private static boolean holdOrReleaseOwner(AbstractBloodDomainEntity domain, boolean myriad) {
        // incrementOwnerMissingTicks returns the updated count, and onMyriadActiveTick and
        // onSeaActiveTick reset it whenever the owner resolves.
        if (domain.incrementOwnerMissingTicks() <= OWNER_MISSING_GRACE_TICKS) {
            domain.setVisuallyHeld(true);
            return false;
        }
        // The flag picks the finisher, so each domain type goes through its own cleanup.
        if (myriad) {
            finishMyriad((MyriadBloodReversionEntity) domain, AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
        } else {
            finishSea((SeaOfOverwhelmingBloodEntity) domain, AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
        }
        return false;
    }

    /**
     * Resolves a domain's owner. It looks up the owner UUID in this level and falls back to the
     * domain's direct reference, but only accepts a living, alive, non-removed entity in this same
     * level, so an owner in another dimension counts as missing.
     */
    @Nullable
    private static LivingEntity resolveOwner(ServerLevel level, AbstractBloodDomainEntity domain) {
        UUID ownerId = domain.ownerUuid();
        if (ownerId == null) {
            return null;
        }
        // The level lookup by UUID comes first.
        Entity entity = level.m_8791_(ownerId);
        if (entity == null) {
            // The direct reference can cover an owner the level lookup did not return; the
            // same-level and liveness checks below still apply to it.
            entity = domain.directOwnerReference();
        }
        // Anything that fails these checks resolves to null.
        return entity instanceof LivingEntity living
                && living.m_6084_() && !living.m_213877_() && living.m_9236_() == level
                ? living
                : null;
    }

    private static List<LivingEntity> eligibleTargets(
            ServerLevel level, AbstractBloodDomainEntity domain, LivingEntity owner, double radius) {
        Vec3 center = domain.center();
        AABB scan = new AABB(
                center.f_82479_ - radius - RANGE_EPSILON, center.f_82480_ - 2.0D, center.f_82481_ - radius - RANGE_EPSILON,
                center.f_82479_ + radius + RANGE_EPSILON, center.f_82480_ + 6.0D, center.f_82481_ + radius + RANGE_EPSILON);
        List<LivingEntity> result = new ArrayList<>();
        for (LivingEntity target : level.m_6443_(
                LivingEntity.class, scan, living -> living != owner && living.m_6084_() && !living.m_213877_())) {
            if (horizontalDistanceSqr(center, target.m_20182_()) > radius * radius + RANGE_EPSILON) {
                continue;
            }
            if (friendlySnapshot(level, domain, target)
                    || SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)
                    || !isEnemy(level, owner, target)) {
                continue;
            }
            result.add(target);
        }
        result.sort(Comparator.comparingDouble(
                        (LivingEntity candidate) -> horizontalDistanceSqr(center, candidate.m_20182_()))
                .thenComparingInt(Entity::m_19879_));
        return result;
    }

    /**
     * Friendship test that uses the domain's stored owner UUID and sect id from cast time. Maids
     * friendly to a loaded owner, the owner's own summons, summons without a resolvable owner, the
     * owner's ruling actor, and members of the stored sect all count as friendly.
     */
    private static boolean friendlySnapshot(
            ServerLevel level,
            AbstractBloodDomainEntity domain,
            LivingEntity target) {
        // Only the maid check needs a loaded owner; the later checks compare stored UUIDs.
        Entity loadedOwner = domain.ownerUuid() == null ? null : level.m_8791_(domain.ownerUuid());
        if (loadedOwner instanceof LivingEntity living
                && MaidCultivationAccess.friendly(living, target)) {
            return true;
        }
        // An orphan summon is treated as friendly and never harmed by Sea.
        if (target instanceof OwnedSummon summon) {
            if (domain.ownerUuid() != null && domain.ownerUuid().equals(summon.ownerUuid())) {
                return true;
            }
            // A summon whose owner does not resolve in this level counts as an orphan.
            if (summon.owner(level) == null) {
                return true;
            }
        }
        // A target whose ruling actor cannot be resolved is not treated as friendly by this check.
        LivingEntity actor = SummonOwnerRules.rulingActor(target, level);
        if (actor == null) {
            return false;
        }
        if (domain.ownerUuid() != null && domain.ownerUuid().equals(actor.m_20148_())) {
            return true;
        }
        // A blank stored sect never matches, so sectless casters have no sect-based friends.
        String ownerSect = domain.ownerSectId();
        return !ownerSect.isBlank() && ownerSect.equals(SectSavedData.get(level).sectIdOf(actor));
    }

    /**
     * Enemy test for casting and Sea. The target must be alive, unrelated, not a maid-friend, not
     * an orphan summon, from a different ruling actor and not from the same sect, must have a
     * hostile identity, and both the soul-state and sect-combat targeting rules must allow it.
     */
    private static boolean isEnemy(ServerLevel level, LivingEntity owner, LivingEntity target) {
        if (level == null || owner == null || target == null || target == owner
                || !target.m_6084_() || target.m_213877_() || target.m_5833_()) {
            return false;
        }
        // Friendship checked through MaidCultivationAccess rules out the target before any other
        // check.
        if (MaidCultivationAccess.friendly(owner, target)) {
            return false;
        }
        // Orphan summons are excluded here as in canMyriadAffect.
        if (target instanceof OwnedSummon summon && summon.owner(level) == null) {
            return false;
        }
        LivingEntity actor = SummonOwnerRules.rulingActor(owner, level);
        LivingEntity victim = SummonOwnerRules.rulingActor(target, level);
        // A caster and its own summons share a ruling actor and never count as enemies of each
        // other.
        if (actor == null || victim == null || actor.m_20148_().equals(victim.m_20148_())) {
            return false;
        }
        SectSavedData sects = SectSavedData.get(level);
        // Same sect is never an enemy here, unlike canMyriadAffect, which may allow same-sect
        // damage.
        if (sects.sameSect(actor, victim)) {
            return false;
        }
        // Hostility comes from the target's kind (Enemy, Player, wandering cultivator or summon)
        // or from a link between the two sides: the actor's m_21188_ result, either mob's m_5448_
        // target, personal hostility, or a sect enemy relation.
        boolean hostileIdentity = target instanceof Enemy
                || target instanceof Player
                || target instanceof WanderingCultivatorEntity
                || target instanceof OwnedSummon
                || target == actor.m_21188_()
                || actor instanceof Mob actorMob && actorMob.m_5448_() == target
                || target instanceof Mob targetMob && targetMob.m_5448_() == actor
                || NpcFavorabilityHelper.hasPersonalHostilityBetween(actor, victim)
                || sects.hasEnemyRelation(actor, victim);
        // A hostile identity alone is not enough; both the soul-state and sect-combat rules must
        // also allow targeting.
        return hostileIdentity
                && SoulStateHandler.canOrdinaryAffect(actor, victim)
                && SectCombatHandler.canTargetOffensiveEffect(actor, victim);
    }

    /**
     * Counts enemies inside a horizontal circle between 2 below and 6 above the center, stopping
     * at 2 because the callers only test for at least two.
     */
    private static int countThreats(ServerLevel level, LivingEntity caster, Vec3 center, double radius) {
        int count = 0;
        // The box is only a coarse filter; the horizontal circle test below is exact.
        AABB scan = new AABB(center.f_82479_ - radius, center.f_82480_ - 2.0, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + 6.0, center.f_82481_ + radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, scan,
                living -> isEnemy(level, caster, living))) {
            // The pre-increment means the loop returns as soon as the second enemy inside the
            // circle is counted.
            if (horizontalDistanceSqr(center, target.m_20182_()) <= radius * radius
                    && ++count >= 2) {
                return count;
            }
        }
        return count;
    }

    /**
     * A caster is refused if it is missing, dead or removed, not in a server level, or held by a
     * spirit lock, time stasis, water prison, soul hook or ice shell; each of these gives
     * CASTER_LOCKED.
     */
    private static FailureReason casterFailure(@Nullable LivingEntity caster) {
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel)
                || SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || WaterPrisonHandler.isImprisoned(caster)
                || SoulHookHandler.isActionLocked(caster)
                || IceShellRestraintHandler.isRestrained(caster)) {
            return FailureReason.CASTER_LOCKED;
        }
        return FailureReason.SUCCESS;
    }

    /**
     * Picks the Sea center from the player's view. A block ray is cast from the eye 32 blocks
     * along the look direction, ignoring fluids; the hit is snapped down to solid ground, and the
     * dome placement test is applied.
     */
    public static PlacementResult findPlayerSeaPlacement(@Nullable ServerPlayer caster) {
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        // The ray starts at the eye, not at the feet.
        Vec3 start = caster.m_146892_();
        Vec3 end = start.m_82549_(caster.m_20154_().m_82490_(PLAYER_RANGE));
        // COLLIDER blocks with Fluid.NONE, so the ray passes through water and lava and stops at
        // collision shapes.
        BlockHitResult hit = level.m_45547_(new ClipContext(
                start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // Looking at the sky, or at nothing within 32 blocks, counts as invalid ground.
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        // The hit point is only the starting height for the ground scan; the final height comes
        // from findGroundCenter.
        Vec3 grounded = findGroundCenter(level, hit.m_82450_());
        return buildSeaPlacement(level, caster, grounded);
    }

    /**
     * NPCs and maids place Sea under their target: the search starts one block above the target's
     * position and snaps down to ground.
     */
    public static PlacementResult findNpcSeaPlacement(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
        if (caster == null || target == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        // One block up lets the scan include the block the target is standing in.
        return buildSeaPlacement(level, caster, findGroundCenter(
                level, target.m_20182_().m_82520_(0.0D, 1.0D, 0.0D)));
    }

    /**
     * Turns a ground point into a placement: a null point means INVALID_GROUND, and a dome refusal
     * means ENEMY_DOME. The dome test here uses a box 64 wide horizontally from 2 below to 6
     * above; deploySea later checks the taller box again.
     */
    private static PlacementResult buildSeaPlacement(ServerLevel level, LivingEntity caster, @Nullable Vec3 center) {
        // Null is tested first, so validPlacement never sees a null center from here.
        if (center == null || !validPlacement(level, caster, center, 64.0D, -2.0D, 6.0D)) {
            return PlacementResult.failure(center == null
                    ? FailureReason.INVALID_GROUND : FailureReason.ENEMY_DOME);
        }
        return new PlacementResult(FailureReason.SUCCESS, center);
    }

    /**
     * Finds a surface below a point. The chunk must be resident, and the scan goes downward for up
     * to 16 levels from one above the point, skipping air and blocks with fluid, until a block
     * with a sturdy top face is found; the result keeps the original x and z.
     */
    @Nullable
    private static Vec3 findGroundCenter(ServerLevel level, Vec3 desired) {
        if (level == null || desired == null || !finite(desired)) {
            return null;
        }
        // Chunks that are not loaded are rejected instead of being loaded by the block reads.
        if (!ChunkResidency.isResident(level, BlockPos.m_274446_(desired))) return null;
        // The start is one above the point, and never higher than two below the build limit. For
        // example, a point at y 70.4 starts at 71.
        int topY = Math.min(level.m_151558_() - 2, Mth.m_14107_(desired.f_82480_ + 1.0D));
        // Stops 16 levels lower, or at the world's minimum height if that is reached first; with a
        // start of 71 the last level checked is 55.
        int bottomY = Math.max(level.m_141937_(), topY - GROUND_SCAN_DEPTH);
        int x = Mth.m_14107_(desired.f_82479_);
        int z = Mth.m_14107_(desired.f_82481_);
        // Scans from the top down, so the highest suitable surface in the column wins.
        for (int y = topY; y >= bottomY; y--) {
            BlockPos ground = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(ground);
            // Waterlogged or fluid-filled blocks are skipped even when they have a solid shape.
            if (state.m_60795_() || !state.m_60819_().m_76178_()) {
                continue;
            }
            // Requires the block's upward face to be sturdy at this position.
            if (state.m_60783_(level, ground, Direction.UP)) {
                // The center sits 0.02 above the block top so it is clearly on, not inside, the
                // surface.
                return new Vec3(desired.f_82479_, y + 1.02D, desired.f_82481_);
            }
        }
        return null;
    }

    /**
     * Shared placement check: the center must be finite and inside the level's world border, and
     * the sect protection dome must allow an anchored construct over the given box.
     */
    private static boolean validPlacement(
            ServerLevel level, LivingEntity caster, Vec3 center, double radius, double lowerY, double upperY) {
        // Non-finite coordinates are refused before they reach BlockPos or the dome test.
        if (level == null || caster == null || center == null || !finite(center)
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(center))) {
            return false;
        }
        // The box offsets are relative to the center height, so a lowerY of −2 means two blocks
        // below the center.
        AABB volume = new AABB(
                center.f_82479_ - radius, center.f_82480_ + lowerY, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + upperY, center.f_82481_ + radius);
        // The dome handler gets the volume as a one-element list.
        return SectProtectionDomeHandler.canDeployAnchoredConstruct(
                level, caster, List.of(volume));
    }

    /**
     * Deals damage and reports the health actually lost, measured as health before minus health
     * after and never negative. The invulnerability timer is cleared for the hit, then restored to
     * at least its old value when the hit fails or takes nothing, so a failed attempt cannot
     * shorten the target's protection.
     */
    private static float hurtActual(LivingEntity target, DamageSource source, float attempted) {
        if (attempted <= 0.0f || !target.m_6084_()) {
            return 0.0f;
        }
        float before = target.m_21223_();
        // The old timer value is saved so a failed hit can put it back.
        int previousInvulnerable = target.f_19802_;
        // Zeroing the timer lets a domain hit land during the short window after other damage.
        target.f_19802_ = 0;
        boolean accepted = target.m_6469_(source, attempted);
        // Measured change in health, so armor and other reductions are already included.
        float actual = Math.max(0.0f, before - target.m_21223_());
        // On a successful hit the timer set by that hit stays in place.
        if (!accepted || actual <= 0.0f) {
            target.f_19802_ = Math.max(target.f_19802_, previousInvulnerable);
        }
        return actual;
    }

    /**
     * Restores qi through whichever store the owner has: maid state first, then a player's
     * capability followed by a client sync, then a wandering cultivator's own pool. Other entity
     * types and amounts of zero or less get nothing.
     */
    private static void addQi(LivingEntity owner, int amount) {
        if (amount <= 0) {
            return;
        }
        // The maid check runs first, so an entity with maid state takes this branch even if it
        // also matches a later type.
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        if (maid != null) {
            maid.data().restoreQi(amount);
            MaidCultivationAccess.sync(owner);
        } else if (owner instanceof ServerPlayer player) {
            // The capability may be absent, in which case no qi is added; the sync call follows
            // either way.
            CultivationCapability.get(player).ifPresent(data -> data.restoreQi(amount));
            CapabilityEvents.syncToClient(player);
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            npc.addQi(amount);
        }
    }

    /**
     * Registers a Myriad. It first takes the center chunk ticket, then enforces the per-dimension
     * cap, and finally lets owner arbitration decide whether this domain or the owner's existing
     * one survives; a false return means the domain was refused or finished.
     */
    private static boolean registerMyriad(ServerLevel level, MyriadBloodReversionEntity domain,
                                          boolean requireNewTicket) {
        // Chunks are secured before any map entry is made, so a domain that fails here leaves no
        // registry traces.
        if (!ensureForcedChunks(level, domain, 16.0D * 4.0D / 3.0D, requireNewTicket)) {
            return false;
        }
        Set<MyriadBloodReversionEntity> domains = MYRIAD_ACTIVE.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        // A domain already in the set is not re-checked against the cap, so re-registration after
        // a reload cannot lock it out; only live entries count toward the 16.
        if (!domains.contains(domain)
                && domains.stream().filter(Entity::m_6084_).count()
                >= MAX_ACTIVE_PER_TYPE_PER_DIMENSION) {
            return false;
        }
        // The domain is added to the dimension set before arbitration; a domain that loses
        // arbitration is finished, and finishMyriad takes it out of the set again.
        domains.add(domain);
        // The finisher reference lets arbitrateOwner end whichever domain loses.
        return arbitrateOwner(domain, MYRIAD_BY_OWNER, Blood03DomainHandler::finishMyriad);
    }

    /**
     * Registers a Sea. The permitted previous domain is left out of the cap, and when it has the
     * same owner the owner mapping moves to the new domain directly, without arbitration.
     */
    private static boolean registerSea(ServerLevel level, SeaOfOverwhelmingBloodEntity domain,
                                       boolean requireNewTicket, @Nullable SeaOfOverwhelmingBloodEntity permittedPrevious) {
        if (!ensureForcedChunks(level, domain, 16.0D * 4.0D, requireNewTicket)) {
            return false;
        }
        Set<SeaOfOverwhelmingBloodEntity> domains = SEA_ACTIVE.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        // Counts live domains other than the one being replaced, so a full dimension can still
        // accept a replacement.
        long otherCount = domains.stream()
                .filter(existing -> existing != permittedPrevious && existing.m_6084_())
                .count();
        // As with Myriad, a domain that is already registered is never refused by the cap.
        if (!domains.contains(domain) && otherCount >= MAX_ACTIVE_PER_TYPE_PER_DIMENSION) {
            return false;
        }
        domains.add(domain);
        // A same-owner replacement takes the map entry now; deploySea finishes the previous domain
        // afterwards.
        if (permittedPrevious != null
                && permittedPrevious.ownerUuid() != null
                && permittedPrevious.ownerUuid().equals(domain.ownerUuid())) {
            SEA_BY_OWNER.put(permittedPrevious.ownerUuid(), domain);
            return true;
        }
        return arbitrateOwner(domain, SEA_BY_OWNER, Blood03DomainHandler::finishSea);
    }

    /**
     * Keeps one domain per owner. If the owner already holds a different live, active domain, the
     * one with the higher generation, then the higher UUID, wins and the loser is finished with
     * REPLACED. The return is false only when the incoming domain lost.
     */
    private static <T extends AbstractBloodDomainEntity> boolean arbitrateOwner(
            T domain,
            Map<UUID, T> byOwner,
            DomainFinisher<T> finisher) {
        UUID ownerId = domain.ownerUuid();
        if (ownerId == null) {
            return true;
        }
        // An entry that is missing, stale or identical to the incoming domain is simply
        // overwritten below.
        T current = byOwner.get(ownerId);
        if (current != null && current != domain && !current.m_213877_() && current.isActivePhase()) {
            // For example, an existing domain at generation 1000 and a new one at 1200 compare
            // greater than zero, so the new domain takes over.
            int order = Comparator.<AbstractBloodDomainEntity>comparingLong(
                            AbstractBloodDomainEntity::generation)
                    .thenComparing(Entity::m_20148_)
                    .compare(domain, current);
            // A positive result means the incoming domain is newer and replaces the current one.
            if (order > 0) {
                byOwner.put(ownerId, domain);
                finisher.finish(current, AbstractBloodDomainEntity.ReleaseReason.REPLACED);
                return true;
            }
            // An older incoming domain, for instance one reloaded from a chunk, is ended instead
            // of the newer active one.
            finisher.finish(domain, AbstractBloodDomainEntity.ReleaseReason.REPLACED);
            return false;
        }
        byOwner.put(ownerId, domain);
        return true;
    }

    /**
     * Removes a Myriad from its dimension set and from the owner map, but only if the map still
     * points at this domain.
     */
    private static void unregisterMyriad(ServerLevel level, MyriadBloodReversionEntity domain) {
        Set<MyriadBloodReversionEntity> domains = MYRIAD_ACTIVE.get(level.m_46472_());
        if (domains != null) {
            domains.remove(domain);
        }
        UUID owner = domain.ownerUuid();
        if (owner != null) {
            // The conditional remove keeps a newer replacement's entry in place.
            MYRIAD_BY_OWNER.remove(owner, domain);
        }
    }

    private static void unregisterSea(ServerLevel level, SeaOfOverwhelmingBloodEntity domain) {
        Set<SeaOfOverwhelmingBloodEntity> domains = SEA_ACTIVE.get(level.m_46472_());
        if (domains != null) {
            domains.remove(domain);
        }
        UUID owner = domain.ownerUuid();
        if (owner != null) {
            SEA_BY_OWNER.remove(owner, domain);
        }
    }

    /**
     * Capacity uses the filtered active lists, so domains that are removed, no longer active or in
     * another level do not use up slots.
     */
    private static FailureReason capacityFailure(ServerLevel level, boolean myriad) {
        long count = myriad
                ? activeMyriadDomains(level).size()
                : activeSeaDomains(level).size();
        return count >= MAX_ACTIVE_PER_TYPE_PER_DIMENSION
                ? FailureReason.CAPACITY : FailureReason.SUCCESS;
    }

    /**
     * Force-loads the chunks a domain needs and records them under its UUID. Myriad takes only the
     * chunk holding its center, and Sea takes the chunks around its center within 2 blocks.
     * Nothing changes unless every desired chunk is already resident; when requireNewTicket is
     * set, a ticket request that reports false undoes this call's tickets and fails.
     */
    private static boolean ensureForcedChunks(
            ServerLevel level, AbstractBloodDomainEntity domain, double radius, boolean requireNewTicket) {
        if (level == null || domain == null || domain.m_213877_()) {
            return false;
        }
        Vec3 center = domain.center();
        Set<ForcedChunk> desired = new HashSet<>();
        // Myriad needs only the chunk holding its center; shifting the floored block coordinate
        // right by 4 gives the chunk index.
        if (domain instanceof MyriadBloodReversionEntity) {
            desired.add(new ForcedChunk(level, Mth.m_14107_(center.f_82479_) >> 4, Mth.m_14107_(center.f_82481_) >> 4));
        } else {
            // A Sea forces only the chunks around its center; its 64-block body is not
            // force-loaded, whatever radius the caller passes.
            if (domain instanceof SeaOfOverwhelmingBloodEntity) {
                radius = 0.0D;
            }
            // With a zero radius the range is center ± 2 blocks. For example, x = 15.0 gives
            // floor(13/16) = 0 to floor(17/16) = 1, so two chunk columns, and at most four chunks
            // in all.
            int minX = Mth.m_14107_((center.f_82479_ - radius - 2.0D) / 16.0D);
            int maxX = Mth.m_14107_((center.f_82479_ + radius + 2.0D) / 16.0D);
            int minZ = Mth.m_14107_((center.f_82481_ - radius - 2.0D) / 16.0D);
            int maxZ = Mth.m_14107_((center.f_82481_ + radius + 2.0D) / 16.0D);
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    desired.add(new ForcedChunk(level, x, z));
                }
            }
        }

        // ForcedChunk records compare by level and coordinates, so an unchanged set returns early
        // without touching any tickets.
        Set<ForcedChunk> previous = FORCED_CHUNKS.get(domain.m_20148_());
        // Equality against null is false, so a first call always goes on to request tickets.
        if (desired.equals(previous)) {
            return true;
        }
        // If any desired chunk is not resident, the call fails before any ticket changes, and the
        // old tickets stay in place.
        for (ForcedChunk forced : desired) {
            if (!ChunkResidency.isResident(level, forced.x(), forced.z())) {
                return false;
            }
        }
        // The old tickets are dropped before the new ones are requested.
        if (previous != null) {
            unforce(domain.m_20148_(), previous);
        }
        Set<ForcedChunk> admitted = new HashSet<>();
        for (ForcedChunk forced : desired) {
            // Asks ForgeChunkManager to force each chunk under this mod id with the domain UUID as
            // owner; the final true requests ticking.
            boolean added = ForgeChunkManager.forceChunk(
                    level, "teldavo_cultivation", domain.m_20148_(),
                    forced.x(), forced.z(), true, true);
            // With requireNewTicket set, a false result from the chunk manager undoes this call's
            // tickets and clears the record.
            if (requireNewTicket && !added) {
                unforce(domain.m_20148_(), admitted);
                FORCED_CHUNKS.remove(domain.m_20148_());
                return false;
            }
            admitted.add(forced);
        }
        // Stores an immutable copy of the desired set as the new record.
        FORCED_CHUNKS.put(domain.m_20148_(), Set.copyOf(desired));
        return true;
    }

    /**
     * Releases every chunk recorded for the domain and forgets the record; a domain with no record
     * is a no-op.
     */
    private static void releaseForcedChunks(AbstractBloodDomainEntity domain) {
        if (domain == null) {
            return;
        }
        Set<ForcedChunk> forced = FORCED_CHUNKS.remove(domain.m_20148_());
        if (forced != null) {
            unforce(domain.m_20148_(), forced);
        }
    }

    /**
     * Same call as forcing, with add set to false, using the level stored in each record.
     */
    private static void unforce(UUID owner, Set<ForcedChunk> chunks) {
        for (ForcedChunk forced : chunks) {
            ForgeChunkManager.forceChunk(forced.level(), "teldavo_cultivation", owner, forced.x(), forced.z(), false, true);
        }
    }

    /**
     * Sends a player the failure message for a spell. The key is the spell id plus a suffix; dome,
     * capacity and spawn refusals all share "unavailable", and SUCCESS is filtered out before the
     * switch.
     */
    private static void notifyFailure(@Nullable ServerPlayer player, Spell spell, FailureReason reason) {
        if (player == null || reason == null || reason == FailureReason.SUCCESS) {
            return;
        }
        String id = spell == Spell.MYRIAD_BLOOD_REVERSION
                ? "myriad_blood_reversion" : "sea_of_overwhelming_blood";
        // The switch covers every constant, so a new FailureReason constant makes this expression
        // fail to compile until it is mapped.
        String suffix = switch (reason) {
            case CASTER_LOCKED -> "locked";
            case ACTIVE_DOMAIN -> "active";
            case INVALID_GROUND -> "invalid_ground";
            case ENEMY_DOME, CAPACITY, SPAWN_REJECTED -> "unavailable";
            case SUCCESS -> "activated";
        };
        player.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation." + id + "." + suffix), true);
    }

    /**
     * Sends an expiry message to the owner if the owner is a player in any loaded level; the first
     * match gets it, and the search stops there.
     */
    private static void notifyExpired(MinecraftServer server,
                                      @Nullable UUID ownerId, String key) {
        if (server == null || ownerId == null) {
            return;
        }
        // The owner may have changed dimension since casting, so all levels are searched.
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(ownerId);
            if (entity instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237115_(key), true);
                return;
            }
        }
    }

    /**
     * Plays cast feedback at the domain center. Sea gets only a 96-particle dust burst; Myriad
     * gets two sounds and 64 particles. The sound category depends on whether the caster is a
     * player.
     */
    private static void spawnDeploymentFeedback(ServerLevel level, LivingEntity caster,
                                                AbstractBloodDomainEntity domain) {
        Vec3 center = domain.center();
        SoundSource source = caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
        // Sea returns early, so the sounds below are only for Myriad.
        if (domain instanceof SeaOfOverwhelmingBloodEntity) {
            level.m_8767_(BLOOD_DUST,
                    center.f_82479_, center.f_82480_ + 0.2D, center.f_82481_,
                    96, 2.0D, 0.35D, 2.0D, 0.035D);
            return;
        }
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_12377_.m_203334_(), source, 0.85f, 0.74f);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_215740_, source, 0.95f, 0.62f);
        level.m_8767_(BLOOD_DUST,
                center.f_82479_, center.f_82480_ + 0.2D, center.f_82481_,
                64, 2.0D, 0.35D, 2.0D, 0.035D);
    }

    /**
     * Plays end-of-domain feedback; TEST_CLEANUP is silent, Sea uses its terminal sound cue, and
     * Myriad plays a quiet sound and 30 particles.
     */
    private static void spawnTerminalFeedback(ServerLevel level, AbstractBloodDomainEntity domain,
                                              AbstractBloodDomainEntity.ReleaseReason reason) {
        // Cleanup ends are meant to be invisible, so they play nothing.
        if (reason == AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP) {
            return;
        }
        Vec3 center = domain.center();
        if (domain instanceof SeaOfOverwhelmingBloodEntity) {
            SeaFormationSoundDirector.play(
                    level, center, SeaFormationSoundDirector.Cue.TERMINAL);
            return;
        }
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_215750_, SoundSource.HOSTILE, 0.35f, 0.58f);
        level.m_8767_(ParticleTypes.f_123798_,
                center.f_82479_, center.f_82480_ + 0.4D, center.f_82481_, 30, 3.0D, 0.65D, 3.0D, 0.08D);
    }

    /**
     * Handles entities joining a server level. Fresh deployments are left to their cast path. Any
     * living entity that carries bleeding from a domain in another dimension loses it. Domain
     * entities loaded from resident chunks re-register if active, or just regain chunk tickets if
     * they are already releasing.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Pending UUIDs belong to domains being admitted; deployMyriad or deploySea registers them
        // itself, with a new ticket required.
        if (!(event.getLevel() instanceof ServerLevel level)
                || PENDING_DEPLOYMENTS.contains(event.getEntity().m_20148_())) {
            return;
        }
        // Bleeding tied to a domain in another dimension is cleared as the entity arrives.
        if (event.getEntity() instanceof LivingEntity living
                && BleedingHelper.isOwnedDomainFromDifferentDimension(living)) {
            BleedingHelper.clearDomain(living, BleedingHelper.ownedDomainId(living));
        }
        // Domains in chunks that are not resident are skipped for now.
        if (event.getEntity() instanceof MyriadBloodReversionEntity domain) {
            // The domain's own block position has to be in a resident chunk before anything is
            // registered.
            if (!ChunkResidency.isResident(level, domain.m_20183_())) return;
            // A loaded active domain re-registers without needing a new ticket, because its chunks
            // may already be forced from before.
            if (domain.isActivePhase()) {
                registerMyriad(level, domain, false);
            } else {
                ensureForcedChunks(level, domain, 16.0D * 4.0D / 3.0D, false);
            }
        } else if (event.getEntity() instanceof SeaOfOverwhelmingBloodEntity domain) {
            if (!ChunkResidency.isResident(level, domain.m_20183_())) return;
            if (domain.isActivePhase()) {
                registerSea(level, domain, false, null);
            } else {
                ensureForcedChunks(level, domain, 16.0D * 4.0D, false);
            }
        }
    }

    /**
     * Handles entities leaving a server level. Living entities checkpoint their domain bleeding
     * backup, and domains are unregistered; chunk tickets are kept only when the domain left
     * because its chunk unloaded.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // The checkpoint is taken before the entity is gone, so its domain bleeding state can be
        // restored later.
        if (event.getEntity() instanceof LivingEntity living) {
            BleedingHelper.checkpointDomainBackup(living);
        }
        if (event.getEntity() instanceof MyriadBloodReversionEntity domain) {
            unregisterMyriad(level, domain);
            // Any removal other than UNLOADED_TO_CHUNK, such as a kill or discard, also frees the
            // forced chunks.
            if (domain.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                releaseForcedChunks(domain);
            }
        } else if (event.getEntity() instanceof SeaOfOverwhelmingBloodEntity domain) {
            unregisterSea(level, domain);
            if (domain.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                releaseForcedChunks(domain);
            }
        }
    }

    /**
     * At the END of each server level tick, drops registered domains that were removed, left the
     * active phase or moved to another level from that level's sets.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || event.level.f_46443_
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // Only the ticking level's own sets are pruned.
        Set<MyriadBloodReversionEntity> myriad = MYRIAD_ACTIVE.get(level.m_46472_());
        if (myriad != null) {
            myriad.removeIf(domain -> domain.m_213877_()
                    || !domain.isActivePhase() || domain.m_9236_() != level);
        }
        Set<SeaOfOverwhelmingBloodEntity> sea = SEA_ACTIVE.get(level.m_46472_());
        if (sea != null) {
            sea.removeIf(domain -> domain.m_213877_()
                    || !domain.isActivePhase() || domain.m_9236_() != level);
        }
    }

    /**
     * Runs even for cancelled deaths. While CommittedDeathLedger says the death may still commit,
     * every active Sea around the victim, other than the victim's own, schedules a harvest reward
     * for its owner through the ledger. Only a death that is not cancelled ends the victim's own
     * domains.
     */
    @SubscribeEvent(receiveCanceled = true)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // The reward is computed once; a zero reward means no Sea domains are even looked up.
        if (CommittedDeathLedger.mayStillCommit(event)
                && victim.m_9236_() instanceof ServerLevel level) {
            // Summons, trial and manufactured entities, and envoys yield 0.
            long reward = formationHarvestReward(victim);
            for (SeaOfOverwhelmingBloodEntity domain : reward <= 0L
                    ? List.<SeaOfOverwhelmingBloodEntity>of() : activeSeaDomains(level)) {
                // Skips formations that do not contain the victim, have no stored owner, or belong
                // to the victim.
                if (!isInsideSea(domain, victim.m_20182_())
                        || domain.ownerUuid() == null
                        || domain.ownerUuid().equals(victim.m_20148_())) {
                    continue;
                }
                // The owner is resolved at death time and captured in the callback; without a live
                // owner in this level, no reward is scheduled.
                LivingEntity formationOwner = resolveOwner(level, domain);
                if (formationOwner != null) {
                    boolean cultivatorVictim = isCultivatorHarvest(victim);
                    // Deferring to the ledger means the reward is paid only if the death is
                    // committed, not merely attempted.
                    CommittedDeathLedger.deferReward(
                            event, victim,
                            () -> grantFormationHarvest(
                                    formationOwner, reward, cultivatorVictim));
                }
            }
        }
        // A cancelled death keeps the victim's own domains running.
        if (event.isCanceled()) {
            return;
        }
        LivingEntity owner = victim;
        // The victim's own Myriad and Sea, if any, end with OWNER_LOST.
        MyriadBloodReversionEntity myriad = activeMyriad(owner);
        if (myriad != null) {
            finishMyriad(myriad, AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
        }
        SeaOfOverwhelmingBloodEntity sea = activeSea(owner);
        if (sea != null) {
            finishSea(sea, AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
        }
    }

    /**
     * On logout the player leaves every Sea boss bar and their Myriad ends; an owned Sea is not
     * finished here and is left to its own owner checks. Domain bleeding on the player is cleared.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Removal from the bars happens for every Sea, not only the player's own.
            SEA_BOSS_BARS.values().forEach(boss -> boss.m_6539_(player));
            // A Myriad cannot follow an owner who has left, so it ends now.
            MyriadBloodReversionEntity owned = activeMyriad(player);
            if (owned != null) {
                finishMyriad(owned, AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
            }
            // Clears Myriad bleeding carried by the departing player.
            clearPlayerDomainBleeding(player);
        }
    }

    /**
     * On a dimension change the player leaves every Sea bar, and their Myriad ends only if it
     * stayed behind in the old level. Domain bleeding on the player is cleared.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SEA_BOSS_BARS.values().forEach(boss -> boss.m_6539_(player));
            MyriadBloodReversionEntity owned = activeMyriad(player);
            // The level comparison runs after the player has moved, so a Myriad left in the old
            // level is detected here.
            if (owned != null && owned.m_9236_() != player.m_9236_()) {
                finishMyriad(owned, AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
            }
            // Bleeding from a Myriad the player left behind cannot persist once they have moved.
            clearPlayerDomainBleeding(player);
        }
    }

    /**
     * When a real player starts tracking a living entity, the exact domain bleeding level of that
     * entity is sent to them; FakePlayer viewers are skipped.
     */
    @SubscribeEvent
    public static void onPlayerStartTracking(
            PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && !(viewer instanceof FakePlayer)
                && event.getTarget() instanceof LivingEntity target) {
            BleedingHelper.syncExactDomainLevelTo(viewer, target);
        }
    }

    /**
     * Finds the first active Myriad in any level whose bleeding the player carries, drops the
     * player from its tracking and clears that bleeding.
     */
    private static void clearPlayerDomainBleeding(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        for (ServerLevel level : server.m_129785_()) {
            for (MyriadBloodReversionEntity domain : activeMyriadDomains(level)) {
                // The search stops after the first match.
                if (BleedingHelper.isOwnedByDomain(player, domain.m_20148_())) {
                    domain.forgetDomainBleedingTarget(player.m_20148_());
                    BleedingHelper.clearDomain(player, domain.m_20148_());
                    // Ownership is exclusive, so no other domain needs checking once a match is
                    // found.
                    return;
                }
            }
        }
    }

    /**
     * On every living tick in a server level, reconciles Myriad bleeding ownership and then runs
     * the Sea boundary check, for live, non-removed entities only.
     */
    @SubscribeEvent
    public static void onLivingTickForSeaBoundary(LivingEvent.LivingTickEvent event) {
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)
                || !target.m_6084_() || target.m_213877_()) {
            return;
        }
        // Ownership is settled first, so the boundary step sees current bleeding state.
        reconcileMyriadBleedingTarget(level, target);
        processSeaBoundaryTarget(level, target);
    }

    /**
     * Keeps domain-owned bleeding consistent from the target's side. A missing domain is tolerated
     * for a grace period; under time stasis tracking is kept; if the recorded domain still has
     * authority, residence continues; otherwise ownership moves to the current authority, or the
     * bleeding is cleared.
     */
    private static void reconcileMyriadBleedingTarget(ServerLevel level, LivingEntity target) {
        UUID recordedDomainId = BleedingHelper.ownedDomainId(target);
        if (recordedDomainId == null) {
            return;
        }
        // A backup is checkpointed every tick while bleeding is owned, so later restores have a
        // recent state.
        BleedingHelper.checkpointDomainBackup(target);
        MyriadBloodReversionEntity recorded = null;
        for (MyriadBloodReversionEntity candidate : activeMyriadDomains(level)) {
            if (candidate.m_20148_().equals(recordedDomainId)) {
                recorded = candidate;
                break;
            }
        }
        // The recorded domain is not active in this level; the bleeding stays until the missing
        // counter returned reaches OWNER_MISSING_GRACE_TICKS, then it is cleared.
        if (recorded == null) {
            // A short loading gap therefore does not wipe bleeding that would be claimed again a
            // moment later.
            if (BleedingHelper.incrementMissingDomainTicks(target) < OWNER_MISSING_GRACE_TICKS) {
                return;
            }
            BleedingHelper.clearDomain(target, recordedDomainId);
            return;
        }
        BleedingHelper.resetMissingDomainTicks(target);
        // Once found, the missing counter is reset and the owner is resolved for the checks below.
        LivingEntity recordedOwner = resolveOwner(level, recorded);
        if (recordedOwner != null
                && (TimeStasisHandler.isEntityStopped(recorded)
                || TimeStasisHandler.isEntityStopped(recordedOwner)
                || TimeStasisHandler.isEntityStopped(target))) {
            recorded.rememberDomainBleedingTarget(target.m_20148_());
            return;
        }
        // All three checks must hold: the target is still inside, still affectable, and this
        // domain is first among those able to act. Only then does the recorded domain keep it.
        if (recordedOwner != null && isInsideMyriad(recorded, target.m_20182_())
                && canMyriadAffect(level, recorded, recordedOwner, target, false)
                && authoritativeMyriadForTarget(level, target) == recorded) {
            recorded.rememberDomainBleedingTarget(target.m_20148_());
            recorded.beginDomainResidence(target.m_20148_());
            return;
        }
        // The residence count is read before forgetting the target, so the replacement can
        // continue from it.
        int residenceTicks = recorded.domainResidenceTicks(target.m_20148_());
        recorded.forgetDomainBleedingTarget(target.m_20148_());
        MyriadBloodReversionEntity replacement = authoritativeMyriadForTarget(level, target);
        if (replacement != null) {
            LivingEntity replacementOwner = resolveOwner(level, replacement);
            if (replacementOwner != null) {
                replacement.rememberDomainBleedingTarget(target.m_20148_());
                replacement.beginDomainResidence(target.m_20148_());
                replacement.setDomainResidenceTicks(
                        target.m_20148_(),
                        Math.max(replacement.domainResidenceTicks(target.m_20148_()), residenceTicks));
                BleedingHelper.transferDomain(
                        target, replacementOwner, replacement.m_20148_());
                return;
            }
        }
        // No domain has authority, or the candidate has no live owner, so the recorded domain's
        // bleeding is removed.
        BleedingHelper.clearDomain(target, recordedDomainId);
    }

    /**
     * Runs last among Applicable handlers and forces ALLOW for bleeding while a domain application
     * is in progress, overriding earlier denials, unless Hantian last stand is active on the
     * entity.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDomainBleedingApplicable(MobEffectEvent.Applicable event) {
        if (event.getEffectInstance().m_19544_() == ModEffects.BLEEDING.get()
                && !HantianLastStand.active(event.getEntity())
                && BleedingHelper.isDomainApplicationInProgress(event.getEntity())) {
            event.setResult(Event.Result.ALLOW);
        }
    }

    /**
     * Runs first among Remove handlers and cancels outside removal of domain-owned bleeding,
     * unless the domain itself is removing it or Hantian last stand is active; the external backup
     * is cleared at the same time.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDomainBleedingRemove(MobEffectEvent.Remove event) {
        if (event.getEffect() == ModEffects.BLEEDING.get()
                && !HantianLastStand.active(event.getEntity())
                && BleedingHelper.ownedDomainId(event.getEntity()) != null
                && !BleedingHelper.isDomainRemovalInProgress(event.getEntity())) {
            BleedingHelper.clearDomainExternalBackup(event.getEntity());
            event.setCanceled(true);
        }
    }

    /**
     * Bleeding added by an outside source while the entity already carries domain bleeding is
     * recorded separately from the domain effect; additions made by the domain itself are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDomainBleedingAdded(MobEffectEvent.Added event) {
        if (event.getEffectInstance().m_19544_() != ModEffects.BLEEDING.get()
                || BleedingHelper.ownedDomainId(event.getEntity()) == null
                || BleedingHelper.isDomainApplicationInProgress(event.getEntity())) {
            return;
        }
        LivingEntity source = event.getEffectSource()
                instanceof LivingEntity living ? living : null;
        // A non-living effect source is passed as null.
        BleedingHelper.captureRawExternalWhileDomain(
                event.getEntity(), source, event.getEffectInstance());
    }

    /**
     * Runs the Sea boundary for one living entity against every registered Sea in its level. Each
     * domain is skipped when it is removed, inactive, in another level, time-stopped or not in
     * this entity's partition slot, and also when the band pre-check fails or the owner is missing
     * or stopped. Time spent is recorded even when no Sea exists.
     */
    private static void processSeaBoundaryTarget(ServerLevel level, LivingEntity target) {
        long profileStart = System.nanoTime();
        Set<SeaOfOverwhelmingBloodEntity> domains = SEA_ACTIVE.get(level.m_46472_());
        if (domains == null || domains.isEmpty()) {
            // The profiler still gets a sample for the empty case, so every living tick is
            // counted.
            HeavenRefiningBloodFormationProfiler.record(
                    HeavenRefiningBloodFormationProfiler.Stage.BOUNDARY,
                    System.nanoTime() - profileStart);
            return;
        }
        // Iterates the raw concurrent set; stale members are filtered inline rather than waiting
        // for the level-tick prune.
        for (SeaOfOverwhelmingBloodEntity domain : domains) {
            if (domain == null || domain.m_9236_() != level || domain.m_213877_()
                    || !domain.isActivePhase()
                    || TimeStasisHandler.isEntityStopped(domain)
                    || !shouldRunSeaBoundaryPartition(
                    target.m_19879_(), domain.activeAge())) {
                continue;
            }
            Map<UUID, Vec3> existing =
                    SEA_PREVIOUS_POSITIONS.get(domain.m_20148_());
            Vec3 previous = existing == null
                    ? null : existing.get(target.m_20148_());
            // The band check runs before owner resolution, so far-away entities cost no owner
            // lookup.
            if (!isSeaBoundaryBandCandidate(
                    domain.center(), target.m_20182_(), previous,
                    target.m_20184_())) {
                if (existing != null) {
                    existing.remove(target.m_20148_());
                }
                continue;
            }
            // A missing or stopped owner means no boundary enforcement this check, without
            // touching the grace counter, which only the active tick advances.
            LivingEntity owner = resolveOwner(level, domain);
            if (owner == null || TimeStasisHandler.isEntityStopped(owner)) {
                continue;
            }
            // The domain's own active age drives the cooldown, so all targets share one clock per
            // formation.
            enforceSeaBoundaryForTarget(
                    domain, owner, target, domain.activeAge());
        }
        HeavenRefiningBloodFormationProfiler.record(
                HeavenRefiningBloodFormationProfiler.Stage.BOUNDARY,
                System.nanoTime() - profileStart);
    }

    /**
     * Runs the production boundary handler for one entity without waiting
     * for the server tick dispatcher to choose that entity. The active-domain
     * and age-partition checks remain inside {@code processSeaBoundaryTarget}.
     */
    public static void processSeaBoundaryForGameTest(ServerLevel level, LivingEntity target) {
        if (level == null || target == null || !target.m_6084_() || target.m_213877_()) {
            return;
        }
        processSeaBoundaryTarget(level, target);
    }

    /**
     * Checks each entity against a domain only on every SEA_BOUNDARY_PARTITIONS-th
     * tick, staggered by entity id.
     */
    public static boolean shouldRunSeaBoundaryPartition(int entityId, int activeAge) {
        // Example with 4 partitions: entity id 10 maps to slot 2 and is checked at active ages 2,
        // 6, 10 and so on; floorMod keeps negative ids and ages in 0 to 3.
        return Math.floorMod(entityId, SEA_BOUNDARY_PARTITIONS)
                == Math.floorMod(activeAge, SEA_BOUNDARY_PARTITIONS);
    }

    /**
     * Starts a glyph-rain wave of up to four glyphs. Targets not in the previous wave come first,
     * then a seeded hash order, then entity id. Each glyph starts 18 blocks above its target in
     * the TRACKING state, and a write sound plays at each initial landing point.
     */
    private static void startGlyphRainWave(
            SeaOfOverwhelmingBloodEntity domain,
            List<LivingEntity> candidates,
            int waveStartAge) {
        if (domain == null || candidates == null) {
            return;
        }
        // Targets hit by the previous wave are collected so the next wave prefers others.
        Set<UUID> previousWave = new HashSet<>();
        for (HeavenRefiningBloodGlyphRainRules.GlyphFact fact :
                HeavenRefiningBloodGlyphRainRules.unpack(domain.glyphRainFacts())) {
            previousWave.add(fact.targetUuid());
        }
        // Waves are numbered by age / 100, so a wave started at age 300 is wave 3.
        int waveIndex = waveStartAge / 100;
        List<LivingEntity> ordered = new ArrayList<>(candidates);
        // Boolean order puts false first, so targets absent from the last wave come before
        // repeats; the seeded hash then shuffles each wave differently, and the entity id breaks
        // ties.
        ordered.sort(Comparator.comparing(
                        (LivingEntity target) -> previousWave.contains(target.m_20148_()))
                .thenComparingLong(target -> glyphRainOrder(
                        domain.visualSeed(), waveIndex, target.m_20148_()))
                .thenComparingInt(Entity::m_19879_));
        // At most four glyphs exist per wave.
        List<HeavenRefiningBloodGlyphRainRules.GlyphFact> facts = new ArrayList<>(4);
        for (int slot = 0; slot < ordered.size() && slot < 4; slot++) {
            LivingEntity target = ordered.get(slot);
            // The glyph's starting point is fixed when the wave starts; later positions come from
            // HeavenRefiningBloodGlyphRainRules.
            Vec3 start = target.m_20182_().m_82520_(0.0D, 18.0D, 0.0D);
            facts.add(new HeavenRefiningBloodGlyphRainRules.GlyphFact(
                    target.m_20148_(), target.m_19879_(), waveStartAge, start, 2,
                    HeavenRefiningBloodGlyphRainRules.Outcome.TRACKING, -1));
        }
        // The packed facts replace the previous wave entirely, including any unresolved glyphs.
        domain.setGlyphRainFacts(HeavenRefiningBloodGlyphRainRules.pack(facts));
        if (domain.m_9236_() instanceof ServerLevel level) {
            for (HeavenRefiningBloodGlyphRainRules.GlyphFact fact : facts) {
                SeaFormationSoundDirector.play(
                        level,
                        HeavenRefiningBloodGlyphRainRules.initialLanding(fact),
                        SeaFormationSoundDirector.Cue.GLYPH_WRITE);
            }
        }
    }

    /** Exposes the production glyph-rain wave start to game tests. */
    public static void startGlyphRainWaveForGameTest(
            SeaOfOverwhelmingBloodEntity domain,
            List<LivingEntity> candidates,
            int waveStartAge) {
        startGlyphRainWave(domain, candidates, waveStartAge);
    }

    /**
     * Advances the current glyph wave by one tick. For each unresolved glyph that has reached its
     * birth age, the target is re-resolved, loss or entity-id changes are recorded, the glyph
     * counts as a hit if its position lies in the target's box grown by 0.34, and it becomes a
     * miss once 22 ticks pass. Hits add 3 unavoidable stacks, and the facts are repacked only if
     * something changed.
     */
    private static void processGlyphRain(
            ServerLevel level,
            SeaOfOverwhelmingBloodEntity domain,
            LivingEntity owner,
            int activeAge) {
        // No wave stored means nothing to do.
        List<HeavenRefiningBloodGlyphRainRules.GlyphFact> current =
                HeavenRefiningBloodGlyphRainRules.unpack(domain.glyphRainFacts());
        if (current.isEmpty()) {
            return;
        }
        List<HeavenRefiningBloodGlyphRainRules.GlyphFact> updated = new ArrayList<>(current);
        List<LivingEntity> hits = new ArrayList<>(4);
        boolean changed = false;
        // Slots are checked in stored order; each slot has its own birth age.
        for (int slot = 0; slot < current.size(); slot++) {
            HeavenRefiningBloodGlyphRainRules.GlyphFact fact = current.get(slot);
            // Resolved glyphs never change again.
            if (fact.outcome() == HeavenRefiningBloodGlyphRainRules.Outcome.HIT
                    || fact.outcome() == HeavenRefiningBloodGlyphRainRules.Outcome.MISS) {
                continue;
            }
            // A glyph does nothing before its birth age.
            int birthAge = HeavenRefiningBloodGlyphRainRules.birthAge(fact, slot);
            if (activeAge < birthAge) {
                continue;
            }
            // The target is looked up by UUID in this level; failing that, or leaving the Sea
            // sphere, makes it invalid.
            Entity resolved = level.m_8791_(fact.targetUuid());
            LivingEntity target = resolved instanceof LivingEntity living ? living : null;
            boolean valid = target != null && target.m_6084_() && !target.m_213877_()
                    && isInsideSea(domain, target.m_20182_());
            // A tracking glyph whose target is gone or outside becomes LOST_TARGET, but can still
            // become a MISS after 22 ticks below.
            if (!valid && fact.outcome()
                    == HeavenRefiningBloodGlyphRainRules.Outcome.TRACKING) {
                fact = fact.withOutcome(
                        HeavenRefiningBloodGlyphRainRules.Outcome.LOST_TARGET, -1);
                updated.set(slot, fact);
                changed = true;
            } else if (valid && fact.targetEntityId() != target.m_19879_()) {
                fact = fact.withTargetEntityId(target.m_19879_());
                updated.set(slot, fact);
                changed = true;
            }
            // Ticks since this glyph's birth.
            int local = activeAge - birthAge;
            if (valid
                    && fact.outcome()
                    == HeavenRefiningBloodGlyphRainRules.Outcome.TRACKING) {
                Vec3 glyph = HeavenRefiningBloodGlyphRainRules.position(
                        fact, slot, activeAge, target.m_20182_(), target.m_20206_());
                // The target's box is grown by 0.34 in every direction before the containment
                // test, so near passes count as hits.
                if (target.m_20191_().m_82400_(0.34D).m_82390_(glyph)) {
                    updated.set(slot, fact.withOutcome(
                            HeavenRefiningBloodGlyphRainRules.Outcome.HIT, activeAge));
                    hits.add(target);
                    changed = true;
                    continue;
                }
            }
            // Glyphs that are still unresolved 22 ticks after birth become misses, whether they
            // were tracking or had lost their target.
            if (local >= 22) {
                updated.set(slot, fact.withOutcome(
                        HeavenRefiningBloodGlyphRainRules.Outcome.MISS, activeAge));
                changed = true;
            }
        }
        // Stacks and sounds are applied after all slots are decided, so one tick's hits are
        // handled together.
        if (!hits.isEmpty()) {
            for (LivingEntity target : hits) {
                BleedingHelper.addUnavoidableFormationStacks(
                        target, owner, Spell.SEA_OF_OVERWHELMING_BLOOD, 3, 100);
                SeaFormationSoundDirector.play(
                        level, target.m_20182_(), SeaFormationSoundDirector.Cue.GLYPH_HIT);
            }
        }
        // Unchanged facts are not written back.
        if (changed) {
            domain.setGlyphRainFacts(HeavenRefiningBloodGlyphRainRules.pack(updated));
        }
    }

    public static void processGlyphRainForGameTest(
            ServerLevel level,
            SeaOfOverwhelmingBloodEntity domain,
            LivingEntity owner,
            int activeAge) {
        processGlyphRain(level, domain, owner, activeAge);
    }

    /**
     * Deterministic ordering key from the visual seed, the wave index and the target UUID; the
     * multiply, shift and xor steps scramble the inputs, so the same inputs always give the same
     * key and a new wave index reorders targets.
     */
    private static long glyphRainOrder(int seed, int waveIndex, UUID targetId) {
        long value = seed * -7046029254386353131L
                + waveIndex * -4658895280553007687L
                + targetId.getMostSignificantBits() * 31L
                + targetId.getLeastSignificantBits();
        // The xor-shifts and multiplications spread every input bit across the whole key.
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    /**
     * Clears every static registry when the server stops, so nothing carries over into the next
     * server started in the same JVM; boss bars are removed from all players first.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        MYRIAD_ACTIVE.clear();
        SEA_ACTIVE.clear();
        MYRIAD_BY_OWNER.clear();
        SEA_BY_OWNER.clear();
        FORCED_CHUNKS.clear();
        PENDING_DEPLOYMENTS.clear();
        // Hides each bar from its players before the map is cleared.
        SEA_BOSS_BARS.values().forEach(ServerBossEvent::m_7706_);
        SEA_BOSS_BARS.clear();
        SEA_PREVIOUS_POSITIONS.clear();
        SEA_BOUNDARY_HIT_TICKS.clear();
    }

    /**
     * Test reset for one level: finishes every active domain with immediate cleanup, discards any
     * remaining domain entities, drops the level's registry sets, and removes owner entries whose
     * domain lives in this level.
     */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) {
            return;
        }
        // Iterates over copies, because finishing a domain changes the live registries.
        for (MyriadBloodReversionEntity domain : new ArrayList<>(activeMyriadDomains(level))) {
            finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
        }
        for (SeaOfOverwhelmingBloodEntity domain : new ArrayList<>(activeSeaDomains(level))) {
            finishSea(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
        }
        // Catches domain entities that were never registered or had already left the active phase.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof MyriadBloodReversionEntity domain) {
                releaseForcedChunks(domain);
                domain.discardImmediately();
            } else if (entity instanceof SeaOfOverwhelmingBloodEntity seaDomain) {
                releaseForcedChunks(seaDomain);
                seaDomain.discardImmediately();
            }
        }
        // The dimension sets are dropped entirely after the individual cleanups.
        MYRIAD_ACTIVE.remove(level.m_46472_());
        SEA_ACTIVE.remove(level.m_46472_());
        for (SeaOfOverwhelmingBloodEntity domain : activeSeaDomains(level)) {
            ServerBossEvent boss = SEA_BOSS_BARS.remove(domain.m_20148_());
            if (boss != null) {
                boss.m_7706_();
            }
            SEA_PREVIOUS_POSITIONS.remove(domain.m_20148_());
            SEA_BOUNDARY_HIT_TICKS.remove(domain.m_20148_());
        }
        // Owner entries are matched by the domain's level, so domains in other levels are kept.
        MYRIAD_BY_OWNER.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
        SEA_BY_OWNER.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
    }

    /**
     * Test probe: whether any chunk tickets are recorded for the domain.
     */
    public static boolean hasForcedChunksForGameTest(AbstractBloodDomainEntity domain) {
        return domain != null && FORCED_CHUNKS.containsKey(domain.m_20148_());
    }

    /**
     * Realm and loose-tribulation count used to size a Sea harvest reward.
     */
    private record HarvestSource(Realm realm, int looseTribulations) {}

    /**
     * Works out the harvest tier for a victim: null for summons, heart-demon trials, manufactured
     * entities and envoys; players without cultivation data and any unrecognised living entity
     * count as MORTAL with no tribulations.
     */
    @Nullable
    private static HarvestSource harvestSource(@Nullable LivingEntity victim) {
        if (victim == null) return null;
        if (victim instanceof OwnedSummon) return null;
        // The cultivation capability may be absent, in which case the player is treated as MORTAL.
        if (victim instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            return data == null
                    ? new HarvestSource(Realm.MORTAL, 0)
                    : new HarvestSource(data.getRealm(), data.getLooseImmortalTribulations());
        }
        // Trial copies, manufactured summons and envoys never pay out.
        if (victim instanceof WanderingCultivatorEntity npc) {
            if (npc.isHeartDemonTrial() || npc.isManufacturedSummon()
                    || TianjiNpc.isEnvoy(npc)) return null;
            return new HarvestSource(npc.getRealm(), npc.getLooseImmortalTribulations());
        }
        if (victim instanceof SoulReaperEntity reaper) {
            return new HarvestSource(reaper.getRealm(), 0);
        }
        if (victim instanceof CultivatorLike beast) {
            if (beast.isManufacturedSummon()) return null;
            return new HarvestSource(beast.getRealm(),
                    beast.getLooseImmortalTribulations());
        }
        // Ordinary mobs fall through to MORTAL, so their reward is based on health.
        return new HarvestSource(Realm.MORTAL, 0);
    }

    /**
     * Sea kill reward: 0 when no source applies. MORTAL victims pay their m_21233_ value rounded
     * up, at least 1. LOOSE_IMMORTAL pays 9000 plus 1000 per tribulation, counting at least one.
     * TRUE_IMMORTAL pays 15000. Other realms pay majorRank × 100, at least 100.
     */
    public static long formationHarvestReward(@Nullable LivingEntity victim) {
        HarvestSource source = harvestSource(victim);
        if (source == null) return 0L;
        Realm realm = source.realm() == null ? Realm.MORTAL : source.realm();
        // For example, a mortal with a value of 20 gives 20, and one of 0.5 gives 1.
        if (realm == Realm.MORTAL) {
            return Math.max(1L, Mth.m_14167_(victim.m_21233_()));
        }
        // Zero or one tribulation gives 10000, and three give 12000.
        if (realm == Realm.LOOSE_IMMORTAL) {
            return 9000L + Math.max(1, source.looseTribulations()) * 1000L;
        }
        if (realm == Realm.TRUE_IMMORTAL) return 15000L;
        // A rank of 0 still pays the 100 minimum.
        return Math.max(100L, realm.majorRank() * 100L);
    }

    /**
     * Cultivator means any realm above MORTAL; this flag controls how the player message is shown.
     */
    private static boolean isCultivatorHarvest(LivingEntity victim) {
        HarvestSource source = harvestSource(victim);
        return source != null && source.realm() != null
                && source.realm() != Realm.MORTAL;
    }

    /**
     * Pays a harvest. A maid owner gains cultivation progress with saturating addition. A player
     * gains progress and is told the amount actually added, or gets the full message when nothing
     * was added. A wandering cultivator gains the reward as qi. Dead owners and non-positive
     * rewards get nothing.
     */
    private static void grantFormationHarvest(
            LivingEntity owner, long reward, boolean cultivatorVictim) {
        if (reward <= 0L || owner == null || !owner.m_6084_()) return;
        // Maid state is checked first, as in addQi.
        MaidCultivationState maid = MaidCultivationAccess.find(owner);
        if (maid != null) {
            long before = maid.data().getCultivationProgress();
            // Saturates at Long.MAX_VALUE instead of overflowing.
            maid.data().setCultivationProgress(
                    before > Long.MAX_VALUE - reward ? Long.MAX_VALUE : before + reward);
            MaidCultivationAccess.sync(owner);
            return;
        }
        // The progress setter may clamp, so the gain is measured afterwards, not assumed.
        if (owner instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                long baseline = data.getCultivationProgress();
                data.setCultivationProgress(baseline + reward);
                // Example: baseline 500 and reward 300 with no clamp gives an actual gain of 300;
                // a full bar gives 0 and selects the harvest_full message.
                long actual = Math.max(0L, data.getCultivationProgress() - baseline);
                if (actual > 0L) CapabilityEvents.syncToClient(player);
                // The message's boolean flag is set only for mortal-rank victims.
                player.m_5661_(Component.m_237110_(
                        actual > 0L
                                ? "message.teldavo_cultivation.sea_of_overwhelming_blood.harvest"
                                : "message.teldavo_cultivation.sea_of_overwhelming_blood.harvest_full",
                        actual > 0L ? actual : reward), !cultivatorVictim);
            });
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            // An NPC owner receives the reward as qi.
            npc.addQi(reward);
        }
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        return Math.sqrt(horizontalDistanceSqr(a, b));
    }

    /**
     * Squared distance in the x–z plane only, used for vertical-cylinder range tests.
     */
    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * Rejects NaN and infinite coordinates, and null vectors too.
     */
    private static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    private static SoundSource soundSource(LivingEntity owner) {
        return owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    /**
     * Outcome codes shared by preflight, casting and placement; SUCCESS is the only non-failure
     * value.
     */
    public enum FailureReason {
        SUCCESS, CASTER_LOCKED, ACTIVE_DOMAIN, INVALID_GROUND, ENEMY_DOME,
        CAPACITY, SPAWN_REJECTED
    }

    /**
     * Ground placement result; a center is present only on success.
     */
    public record PlacementResult(
            FailureReason reason,
            @Nullable Vec3 center) {
        /**
         * Success requires both the SUCCESS reason and a non-null center.
         */
        public boolean success() {
            return reason == FailureReason.SUCCESS && center != null;
        }

        public @Nullable Vec3 center() {
            return center;
        }

        static PlacementResult failure(FailureReason reason) {
            return new PlacementResult(reason, null);
        }
    }

    /**
     * Cast outcome carrying the spawned domain when it succeeded; the failure and success
     * factories keep the flag, reason and domain consistent.
     */
    public record CastResult<T extends AbstractBloodDomainEntity>(
            boolean success,
            FailureReason reason,
            @Nullable T domain) {
        public @Nullable T domain() {
            return domain;
        }

        static <T extends AbstractBloodDomainEntity> CastResult<T> failure(FailureReason reason) {
            return new CastResult<>(false, reason, null);
        }

        static <T extends AbstractBloodDomainEntity> CastResult<T> success(T domain) {
            return new CastResult<>(true, FailureReason.SUCCESS, domain);
        }
    }

    /**
     * Lets arbitrateOwner end whichever domain loses, using the type-specific finisher.
     */
    @FunctionalInterface
    private interface DomainFinisher<T extends AbstractBloodDomainEntity> {
        void finish(T domain, AbstractBloodDomainEntity.ReleaseReason reason);
    }

    /**
     * Value record for one forced chunk; equality covers level and coordinates, so sets of these
     * can be compared and unforced per level.
     */
    private record ForcedChunk(ServerLevel level, int x, int z) {
    }
}
