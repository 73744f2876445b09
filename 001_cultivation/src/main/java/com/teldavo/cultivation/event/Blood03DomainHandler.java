/*
 * Runs the server side of two blood domains, a caster-anchored Myriad Blood Reversion and a
 * ground-placed Sea of Overwhelming Blood. It checks and deploys casts from players and wandering
 * cultivators, drives each domain's per-tick effects, and tears domains down. Static concurrent
 * maps index active domains by dimension and by owner, and hold chunk tickets, boss bars and
 * boundary-crossing history. Deploy and register fill these maps; finish, unregister, the leave
 * and level-tick handlers, and server stop empty them. Forge event handlers keep domain-owned
 * Bleeding consistent as entities tick, die, change dimension or receive effects.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.NpcFavorabilityHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.MyriadBloodReversionEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;
import com.teldavo.cultivation.entity.npc.SoulReaperEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.gametest.GameTestEntityIsolationHooks;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModParticles;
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
    public static final float MYRIAD_BASE_DAMAGE = 0.0f;
    /**
     * Spacing of Sea stack pulses: the Sea pulses when its active age is a multiple of 20. It is
     * also the interval argument passed to advanceDomainResidence for Myriad targets.
     */
    public static final int PULSE_INTERVAL_TICKS = 20;
    /**
     * Qi taken from the Myriad owner every 20 active ticks through
     * SustainedDomainCoordinator.payExactUpkeep. A wandering cultivator also needs at least this
     * much current Qi before it may cast.
     */
    public static final long MYRIAD_UPKEEP_QI_PER_SECOND = 100L;
    /**
     * A Myriad target gets bleeding-drop particles on the tick it enters, then whenever the active
     * age is a multiple of 5, e.g. ages 5, 10, 15.
     */
    private static final int MYRIAD_BODY_EFFECT_INTERVAL_TICKS = 5;
    @Deprecated
    public static final int MYRIAD_QI_CAP_PER_SECOND = 0;
    /**
     * Length of the look ray used to pick a player's Sea placement.
     */
    public static final double PLAYER_RANGE = 32.0D;
    /**
     * Cap per domain type per dimension. capacityFailure checks it before a cast, and the register
     * methods check it when a domain joins the active set. A Sea that replaces its owner's
     * previous Sea is exempt.
     */
    public static final int MAX_ACTIVE_PER_TYPE_PER_DIMENSION = 16;
    /**
     * Boundary checks are spread over this many ticks. A target is tested against a Sea only when
     * its entity id and the Sea's active age agree modulo 4; see shouldRunSeaBoundaryPartition.
     */
    public static final int SEA_BOUNDARY_PARTITIONS = 4;

    /**
     * A domain stays visually held while the counter returned by incrementOwnerMissingTicks is at
     * most this value. Past it, the domain is released with OWNER_LOST.
     */
    private static final int OWNER_MISSING_GRACE_TICKS = 40;
    /**
     * How many blocks below the start height findGroundCenter searches for a floor before giving
     * up.
     */
    private static final int GROUND_SCAN_DEPTH = 16;
    /**
     * Tolerance added to squared-range and height comparisons, so a point lying on a boundary with
     * floating-point noise still counts as inside.
     */
    private static final double RANGE_EPSILON = 1.0E-7D;
    /**
     * Replaces a zero seed drawn from the caster's random source, so configured domains never
     * carry a zero visual seed.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1112294451;
    /**
     * Dark red dust shared by deployment bursts and Sea boundary impacts.
     */
    private static final DustParticleOptions BLOOD_DUST =
            new DustParticleOptions(new Vector3f(0.62F, 0.02F, 0.04F), 1.0F);

    /**
     * Myriads admitted per dimension. The per-dimension cap counts these, and activeList filters
     * and sorts them for every reader that needs active domains.
     */
    private static final Map<ResourceKey<Level>, Set<MyriadBloodReversionEntity>> MYRIAD_ACTIVE =
            new ConcurrentHashMap<>();
    /**
     * Sea counterpart of MYRIAD_ACTIVE. The per-entity boundary check also scans it directly on
     * every living tick.
     */
    private static final Map<ResourceKey<Level>, Set<SeaOfOverwhelmingBloodEntity>> SEA_ACTIVE =
            new ConcurrentHashMap<>();
    /**
     * At most one Myriad per owner UUID. arbitrateOwner decides which domain keeps the slot, and
     * activeMyriad lazily drops entries whose domain was removed or left its active phase.
     */
    private static final Map<UUID, MyriadBloodReversionEntity> MYRIAD_BY_OWNER = new ConcurrentHashMap<>();
    /**
     * Owner index for Seas. A recast by the same owner repoints the entry to the new Sea before
     * the old one is finished.
     */
    private static final Map<UUID, SeaOfOverwhelmingBloodEntity> SEA_BY_OWNER = new ConcurrentHashMap<>();
    /**
     * Chunk tickets each domain currently holds, keyed by domain UUID. ensureForcedChunks uses it
     * to skip unchanged sets, and release uses it to unforce exactly what was forced.
     */
    private static final Map<UUID, Set<ForcedChunk>> FORCED_CHUNKS = new ConcurrentHashMap<>();
    /**
     * Domain UUIDs currently being added by admit. onEntityJoin ignores them, so during deployment
     * only the deploy path registers the domain, with its stricter fresh-ticket rule.
     */
    private static final Set<UUID> PENDING_DEPLOYMENTS = ConcurrentHashMap.newKeySet();
    /**
     * One boss bar per Sea UUID. It is created on the first sync, and is hidden and dropped when
     * the Sea finishes or the server stops.
     */
    private static final Map<UUID, ServerBossEvent> SEA_BOSS_BARS = new ConcurrentHashMap<>();
    /**
     * Per Sea, the last position seen for each target near the boundary, used to detect a crossing
     * between two checks. An entry is removed once its target leaves the boundary band.
     */
    private static final Map<UUID, Map<UUID, Vec3>> SEA_PREVIOUS_POSITIONS = new ConcurrentHashMap<>();
    /**
     * Per Sea, the active age at which each target last took boundary damage, giving each target a
     * 10-tick damage cooldown.
     */
    private static final Map<UUID, Map<UUID, Long>> SEA_BOUNDARY_HIT_TICKS = new ConcurrentHashMap<>();

    private Blood03DomainHandler() {
    }

    /**
     * Dry run of a player Myriad cast, without spawning. It makes the same checks deployMyriad
     * makes, in the same order: caster state, an existing active Myriad, the placement box of the
     * Myriad radius from 2 below to 6 above the caster's m_20182_ position, then dimension
     * capacity.
     */
    public static FailureReason preflightMyriadPlayer(@Nullable ServerPlayer caster) {
        FailureReason caster_failure = casterFailure(caster);
        if (caster_failure != FailureReason.SUCCESS || caster == null) return caster_failure;
        if (activeMyriad(caster) != null) return FailureReason.ACTIVE_DOMAIN;
        Vec3 center = caster.m_20182_();
        if (!validPlacement(caster.m_284548_(), caster, center,
                21.333333333333332D, -2.0D, 6.0D)) {
            return FailureReason.ENEMY_DOME;
        }
        return capacityFailure(caster.m_284548_(), true);
    }

    /**
     * Dry run of a player Sea cast. A player who already has an active Sea passes without a
     * capacity check, because the new Sea replaces the old one and registerSea leaves the old one
     * out of the count.
     */
    public static FailureReason preflightSeaPlayer(@Nullable ServerPlayer caster) {
        FailureReason caster_failure = casterFailure(caster);
        if (caster_failure != FailureReason.SUCCESS || caster == null) return caster_failure;
        PlacementResult placement = findPlayerSeaPlacement(caster);
        if (!placement.success()) return placement.reason();
        if (activeSea(caster) != null) return FailureReason.SUCCESS;
        return capacityFailure(caster.m_284548_(), false);
    }

    /**
     * Player entry for Myriad. It repeats the preflight so the player always gets a failure
     * message, then deploys centred on the player. A deployment that still fails, for example
     * through a rejected spawn or lost owner arbitration, is also reported.
     */
    public static CastResult<MyriadBloodReversionEntity> castMyriadPlayer(@Nullable ServerPlayer caster) {
        FailureReason preflight = preflightMyriadPlayer(caster);
        if (preflight != FailureReason.SUCCESS || caster == null) {
            notifyFailure(caster, Spell.MYRIAD_BLOOD_REVERSION, preflight);
            return CastResult.failure(preflight);
        }

        CastResult<MyriadBloodReversionEntity> result =
                deployMyriad(caster.m_284548_(), caster, caster.m_20182_());
        if (result.success()) {
            caster.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.myriad_blood_reversion.activated"), true);
        } else {
            notifyFailure(caster, Spell.MYRIAD_BLOOD_REVERSION, result.reason());
        }
        return result;
    }

    /**
     * Cancels the caster's active Myriad on request. It returns false when there is none, so
     * callers can tell a toggle-off from a no-op.
     */
    public static boolean deactivateMyriadPlayer(@Nullable ServerPlayer caster) {
        MyriadBloodReversionEntity domain = activeMyriad(caster);
        if (caster == null || domain == null) return false;
        finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
        caster.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.myriad_blood_reversion.deactivated"), true);
        return true;
    }

    /**
     * Player entry for Sea. Placement is computed even when the caster is locked, but the caster
     * failure wins: the placement reason replaces availability only when the caster itself passed.
     * deploySea is told to replace, so this player's existing Sea gives way to the new one.
     */
    public static CastResult<SeaOfOverwhelmingBloodEntity> castSeaPlayer(@Nullable ServerPlayer caster) {
        FailureReason availability = casterFailure(caster);
        PlacementResult placement = findPlayerSeaPlacement(caster);
        if (availability == FailureReason.SUCCESS && !placement.success()) availability = placement.reason();
        if (availability != FailureReason.SUCCESS || caster == null) {
            notifyFailure(caster, Spell.SEA_OF_OVERWHELMING_BLOOD, availability);
            return CastResult.failure(availability);
        }

        CastResult<SeaOfOverwhelmingBloodEntity> result = deploySea(
                caster.m_284548_(), caster, placement.center(), true);
        if (result.success()) {
            caster.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.sea_of_overwhelming_blood.activated"), true);
        } else {
            notifyFailure(caster, Spell.SEA_OF_OVERWHELMING_BLOOD, result.reason());
        }
        return result;
    }

    /**
     * NPC Myriad cast. Every gate failure, including too few threats or too little Qi, collapses
     * into CASTER_LOCKED, since NPCs get no message.
     */
    public static CastResult<MyriadBloodReversionEntity> castMyriadNpc(
            @Nullable WanderingCultivatorEntity caster) {
        if (!canNpcCastMyriad(caster) || caster == null) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        return deployMyriad((ServerLevel) caster.m_9236_(), caster, caster.m_20182_());
    }

    /**
     * NPC Sea cast aimed at a target. canNpcCastSeaAtTarget already computed a placement; it is
     * computed again here from the same target to get the center. Replacement is off, so an NPC
     * never overwrites its own active Sea.
     */
    public static CastResult<SeaOfOverwhelmingBloodEntity> castSeaNpc(
            @Nullable WanderingCultivatorEntity caster, @Nullable LivingEntity target) {
        if (!canNpcCastSeaAtTarget(caster, target) || caster == null || target == null) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        PlacementResult placement = findNpcSeaPlacement(caster, target);
        return placement.success()
                ? deploySea((ServerLevel) caster.m_9236_(), caster, placement.center(), false)
                : CastResult.failure(placement.reason());
    }

    /**
     * An NPC casts Myriad only when all of these hold: it is free to act, has at least 100 current
     * Qi (one upkeep payment), has no active Myriad, and the dimension is under the cap. At least
     * two enemies must also stand within the Myriad radius of its position; countThreats stops
     * counting at two.
     */
    public static boolean canNpcCastMyriad(@Nullable WanderingCultivatorEntity caster) {
        return casterFailure(caster) == FailureReason.SUCCESS
                && caster != null
                && caster.getCurrentQi() >= MYRIAD_UPKEEP_QI_PER_SECOND
                && activeMyriad(caster) == null
                && capacityFailure((ServerLevel) caster.m_9236_(), true) == FailureReason.SUCCESS
                && countThreats((ServerLevel) caster.m_9236_(), caster, caster.m_20182_(),
                        21.333333333333332D) >= 2;
    }

    public static boolean canNpcCastSeaAtTarget(@Nullable WanderingCultivatorEntity caster,
                                                @Nullable LivingEntity target) {
        // Gate for an NPC Sea cast. The NPC must be at or past the TRIBULATION_TRANSCENDENCE realm
        // by enum order, have no active Sea, and the cap must allow another Sea. The target must
        // be an enemy within 32 blocks (m_20280_ is compared with 32 squared, 1024). A placement
        // under the target must exist, with two enemies within 64 blocks of it.
        if (casterFailure(caster) != FailureReason.SUCCESS
                || caster == null || target == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (caster.getRealm().ordinal() < Realm.TRIBULATION_TRANSCENDENCE.ordinal()) return false;
        if (activeSea(caster) != null
                || capacityFailure(level, false) != FailureReason.SUCCESS
                || !isEnemy(level, caster, target)
                || caster.m_20280_(target) > 32.0D * 32.0D) {
            return false;
        }
        PlacementResult placement = findNpcSeaPlacement(caster, target);
        return placement.success()
                && countThreats(level, caster, placement.center(), 64.0D) >= 2;
    }

    private static CastResult<MyriadBloodReversionEntity> deployMyriad(
            ServerLevel level, LivingEntity caster, Vec3 center) {
        // Shared Myriad deployment. It rechecks caster, existing domain, placement and capacity,
        // then creates the entity, configures it and admits it to the level. If spawning or
        // registration fails, the entity is discarded and any chunk tickets taken for it are
        // released. Only after success does it notify SustainedDomainCoordinator, trigger the
        // Dharma body, lock damage snapshots from the scaled spell damage with base 0, and play
        // feedback.
        FailureReason availability = casterFailure(caster);
        if (availability != FailureReason.SUCCESS) return CastResult.failure(availability);
        if (activeMyriad(caster) != null) return CastResult.failure(FailureReason.ACTIVE_DOMAIN);
        if (!validPlacement(level, caster, center, 21.333333333333332D, -2.0D, 6.0D)) {
            return CastResult.failure(FailureReason.ENEMY_DOME);
        }
        availability = capacityFailure(level, true);
        if (availability != FailureReason.SUCCESS) return CastResult.failure(availability);

        MyriadBloodReversionEntity domain =
                ModEntities.MYRIAD_BLOOD_REVERSION.get().m_20615_(level);
        if (domain == null) return CastResult.failure(FailureReason.SPAWN_REJECTED);
        configure(domain, level, caster, center);
        // admit first adds the entity to the level. registerMyriad then demands fresh chunk
        // tickets and fails if this UUID already held a ticket for the chunk.
        if (!admit(level, domain) || !registerMyriad(level, domain, true)) {
            releaseForcedChunks(domain);
            domain.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }

        SustainedDomainCoordinator.onMyriadAdmitted(domain);
        triggerDharma(caster);
        domain.lockDamageSnapshots(SpellScalingHelper.scaledDamageFloat(
                caster, Spell.MYRIAD_BLOOD_REVERSION, 0.0F), 0.0F);
        spawnDeploymentFeedback(level, caster, domain);
        return CastResult.success(domain);
    }

    private static CastResult<SeaOfOverwhelmingBloodEntity> deploySea(
            ServerLevel level, LivingEntity caster, Vec3 center, boolean replacePlayerDomain) {
        // Shared Sea deployment. With replacePlayerDomain true, the caster's existing Sea does not
        // block the cast and a capacity failure is ignored, because registerSea leaves that Sea
        // out of the count. This placement check uses a box reaching 64 blocks below and above the
        // center, taller than the -2..6 band used when a placement is searched. Damage snapshots
        // are locked at a fixed 50.
        FailureReason availability = casterFailure(caster);
        if (availability != FailureReason.SUCCESS) return CastResult.failure(availability);

        SeaOfOverwhelmingBloodEntity previous = activeSea(caster);
        if (previous != null && !replacePlayerDomain) {
            return CastResult.failure(FailureReason.ACTIVE_DOMAIN);
        }
        if (!validPlacement(level, caster, center, 64.0D, -64.0D, 64.0D)) {
            return CastResult.failure(FailureReason.ENEMY_DOME);
        }
        availability = capacityFailure(level, false);
        if (availability != FailureReason.SUCCESS && previous == null) {
            return CastResult.failure(availability);
        }

        SeaOfOverwhelmingBloodEntity domain =
                ModEntities.SEA_OF_OVERWHELMING_BLOOD.get().m_20615_(level);
        if (domain == null) return CastResult.failure(FailureReason.SPAWN_REJECTED);
        configure(domain, level, caster, center);
        if (!admit(level, domain) || !registerSea(level, domain, true, previous)) {
            releaseForcedChunks(domain);
            domain.discardImmediately();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // The old Sea is finished only after the new one is registered. registerSea has already
        // repointed the owner entry to the new Sea, and unregisterSea removes an owner entry only
        // when it still maps to the domain being removed. Finishing the old Sea therefore leaves
        // the new mapping intact.
        if (previous != null && previous != domain && previous.isActivePhase()) {
            finishSea(previous, AbstractBloodDomainEntity.ReleaseReason.REPLACED);
        }

        triggerDharma(caster);
        domain.lockDamageSnapshots(50.0F, 0.0F);
        spawnDeploymentFeedback(level, caster, domain);
        return CastResult.success(domain);
    }

    /**
     * Deploys a Sea exactly at an impact point, skipping the ground snap of a
     * player cast but keeping the normal deployment checks.
     */
    public static CastResult<SeaOfOverwhelmingBloodEntity> deploySeaAtImpact(
            ServerLevel level, LivingEntity caster, Vec3 impact) {
        // deploySea runs with replacement on, so an impact from an owner who already has a Sea
        // replaces it. Players get the same activation or failure message as a normal cast; other
        // casters get none.
        CastResult<SeaOfOverwhelmingBloodEntity> result =
                deploySea(level, caster, impact, true);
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

    private static void configure(
            AbstractBloodDomainEntity domain, ServerLevel level, LivingEntity caster, Vec3 center) {
        // Derives the per-domain settings. The caster's random source gives the visual seed, with
        // zero swapped for the fallback. level.m_46467_(), clamped to at least 1, becomes the
        // generation that orders domains in activeList and arbitrateOwner. The caster's sect id is
        // stored for sect checks.
        int seed = caster.m_217043_().m_188502_();
        domain.configure(caster, center, Math.max(1L, level.m_46467_()),
                seed == 0 ? NON_ZERO_SEED_FALLBACK : seed, 0.0F,
                SectSavedData.get(level).sectIdOf(caster));
    }

    private static boolean admit(ServerLevel level, AbstractBloodDomainEntity domain) {
        // The UUID is marked pending so onEntityJoin does not register the domain on its own. The
        // finally block clears the mark even if adding throws. Success needs both an accepted add
        // and a failing m_213877_ check right afterwards.
        PENDING_DEPLOYMENTS.add(domain.m_20148_());
        try {
            return level.m_7967_(domain) && !domain.m_213877_();
        } finally {
            PENDING_DEPLOYMENTS.remove(domain.m_20148_());
        }
    }

    private static void triggerDharma(LivingEntity caster) {
        // Only players and wandering cultivators get a Dharma body manifestation; other casters
        // skip it.
        if (caster instanceof ServerPlayer player) {
            DharmaBodyManifestationHandler.trigger(player);
        } else if (caster instanceof WanderingCultivatorEntity npc) {
            DharmaBodyManifestationHandler.trigger(npc);
        }
    }

    public static void onMyriadControllerSeen(
            ServerLevel level, MyriadBloodReversionEntity domain) {
        // Handles a Myriad controller observed in a level. It pulls the anchor to the owner when
        // the owner resolves, makes sure the center chunk is forced, and re-registers an active
        // domain without demanding a fresh ticket. Any failure ends the domain with TEST_CLEANUP,
        // which also releases its tickets and discards it immediately.
        LivingEntity owner = resolveOwner(level, domain);
        if (owner != null) {
            domain.moveAnchor(owner.m_20182_());
            domain.updateOwnerEntityId(owner.m_19879_());
        }
        if (!ensureForcedChunks(level, domain, 21.333333333333332D, false)) {
            finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
            return;
        }
        if (domain.isActivePhase() && !registerMyriad(level, domain, false)) {
            finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
        } else if (domain.isActivePhase()) {
            // Registration succeeded, so the coordinator may reconcile its state for this owner.
            SustainedDomainCoordinator.reconcileLoaded(domain.ownerUuid());
        }
    }

    public static void onSeaControllerSeen(
            ServerLevel level, SeaOfOverwhelmingBloodEntity domain) {
        // Sea version of the controller check. A Sea does not follow its owner, so only chunk
        // tickets and registration are restored.
        if (!ensureForcedChunks(level, domain, 64.0D, false)) {
            finishSea(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
            return;
        }
        if (domain.isActivePhase() && !registerSea(level, domain, false, null)) {
            finishSea(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
        }
    }

    public static boolean onMyriadActiveTick(
            ServerLevel level, MyriadBloodReversionEntity domain, int nextActiveAge) {
        // Per-tick Myriad logic; the boolean tells the caller whether the tick ran its effects.
        // The domain follows its owner, pays 100 Qi every 20 ticks, and walks every living entity
        // in range that it governs. Each governed target gets level-1 domain Bleeding on entry,
        // gains a level whenever advanceDomainResidence reports a completed step, and stays in the
        // domain's ledger. Ledger entries not seen this tick are released: handed to another
        // Myriad or cleared.
        LivingEntity owner = resolveOwner(level, domain);
        // With no owner, the tick counts toward the 40-tick grace period instead of ending the
        // domain at once.
        if (owner == null) return holdOrReleaseOwner(domain, true);
        domain.resetOwnerMissingTicks();
        domain.updateOwnerEntityId(owner.m_19879_());
        domain.moveAnchor(owner.m_20182_());
        // The anchor just moved, so the forced chunk may need to follow the owner into a new
        // chunk.
        if (!ensureForcedChunks(level, domain, 21.333333333333332D, false)) {
            finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
            return false;
        }

        // A time-stopped owner freezes the domain. There is no upkeep, no residence and no ledger
        // change this tick.
        if (TimeStasisHandler.isEntityStopped(owner)) {
            domain.setVisuallyHeld(true);
            return false;
        }

        // Upkeep is charged at ages 20, 40, 60 and so on. A failed payment cancels the domain
        // instead of letting it run unpaid.
        if (nextActiveAge % 20 == 0 && !payMyriadUpkeep(owner)) {
            if (owner instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237115_(
                        "message.teldavo_cultivation.myriad_blood_reversion.no_qi"), true);
            }
            finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
            return false;
        }
        List<LivingEntity> targets = allLivingInsideMyriad(level, domain, owner);
        Set<UUID> current = new HashSet<>();
        List<Integer> visualIds = new ArrayList<>();
        for (LivingEntity target : targets) {
            // Where Myriads overlap, only the authoritative one processes the target, so a target
            // is never worked by two Myriads in the same tick.
            if (authoritativeMyriadForTarget(level, target) != domain) continue;
            UUID targetId = target.m_20148_();
            if (TimeStasisHandler.isEntityStopped(target)) {
                // A stopped target keeps its domain Bleeding entry without advancing residence.
                if (target.m_21023_(ModEffects.BLEEDING.get())
                        && BleedingHelper.isOwnedByDomain(target, domain.m_20148_())) {
                    domain.rememberDomainBleedingTarget(targetId);
                    current.add(targetId);
                    visualIds.add(target.m_19879_());
                }
                continue;
            }
            // Before residence is decided, a domain Bleeding effect that should be present is
            // restored. Residence time recorded by other Myriads is then pulled over, so the level
            // keeps growing across a hand-off.
            BleedingHelper.repairDomainEffectIfNeeded(
                    target, owner, Spell.MYRIAD_BLOOD_REVERSION, domain.m_20148_());
            adoptMyriadResidence(level, domain, targetId);
            boolean entered = domain.beginDomainResidence(targetId);
            // Java precedence reads this as (already resident and still carrying this domain's
            // Bleeding) or (allowed to affect through the committing check, and level-1 Bleeding
            // applied). A first-tick entrant must pass the second branch. A resident keeps its
            // place without calling the committing check again.
            boolean activeForResidence =
                    !entered
                            && target.m_21023_(ModEffects.BLEEDING.get())
                            && BleedingHelper.isOwnedByDomain(target, domain.m_20148_())
                            || canMyriadAffect(level, domain, owner, target, true)
                                    && BleedingHelper.applyDomainLevel(
                                            target, owner, Spell.MYRIAD_BLOOD_REVERSION,
                                            domain.m_20148_(), 1);
            if (!activeForResidence) {
                // Neither kept nor applied this tick, so the target leaves the ledger.
                domain.forgetDomainBleedingTarget(targetId);
                continue;
            }
            domain.rememberDomainBleedingTarget(targetId);
            current.add(targetId);
            // When advanceDomainResidence reports a full step, the target's domain Bleeding gains
            // one level.
            if (domain.advanceDomainResidence(targetId, PULSE_INTERVAL_TICKS)) {
                BleedingHelper.incrementDomainLevel(
                        target, owner, Spell.MYRIAD_BLOOD_REVERSION, domain.m_20148_());
            }
            if (entered || nextActiveAge % MYRIAD_BODY_EFFECT_INTERVAL_TICKS == 0) {
                spawnMyriadBodyEffect(level, target);
            }
            visualIds.add(target.m_19879_());
        }
        // Any ledger entry not confirmed this tick is released: the target left the radius, died,
        // or is now governed by another Myriad.
        for (UUID targetId : domain.domainBleedingTargetsSnapshot()) {
            if (!current.contains(targetId)) releaseMyriadTarget(level, domain, targetId);
        }
        // The confirmed set and the visible entity ids are handed to the domain, replacing the
        // previous tick's values.
        domain.replacePreviousInside(current);
        domain.setVisualTargetIds(visualIds);
        return true;
    }

    private static List<LivingEntity> allLivingInsideMyriad(
            ServerLevel level, MyriadBloodReversionEntity domain, LivingEntity owner) {
        // Candidates are collected in the box around the center, then kept only if they lie inside
        // the sphere of the Myriad radius. The scan uses the non-committing variant of
        // canMyriadAffect; the apply step in onMyriadActiveTick uses the committing one.
        double radius = 21.333333333333332D;
        AABB bounds = new AABB(domain.center(), domain.center()).m_82400_(radius);
        return level.m_6443_(LivingEntity.class, bounds,
                candidate -> canMyriadAffect(level, domain, owner, candidate, false)
                        && isInsideMyriad(domain, candidate.m_20182_()));
    }

    private static boolean canMyriadAffect(
            ServerLevel level, MyriadBloodReversionEntity domain, LivingEntity owner,
            LivingEntity target, boolean commitIssueMemory) {
        // Shared rule for whether this Myriad may touch a target. Owner and target are judged
        // through their ruling actors, so a summon is treated as its owner, and an actor never
        // hits itself. Same-sect pairs are refused unless the sect allows same-sect damage to
        // start, and the soul-state and sect-combat checks must both agree. commitIssueMemory
        // picks canApplyOffensiveEffect over canTargetOffensiveEffect.
        if (level == null || domain == null || owner == null || target == null
                || target == owner || target.m_9236_() != level
                || !target.m_6084_() || target.m_213877_()
                || target.m_5833_()) {
            return false;
        }
        // Targets sheltered by their own sect dome are never affected.
        if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target)) return false;
        // Summons whose owner cannot be resolved are skipped.
        if (target instanceof OwnedSummon summon
                && summon.owner(level) == null) {
            return false;
        }
        LivingEntity actor = SummonOwnerRules.rulingActor(owner, level);
        LivingEntity victim = SummonOwnerRules.rulingActor(target, level);
        if (actor == null || victim == null
                || actor.m_20148_().equals(victim.m_20148_())) {
            return false;
        }
        SectSavedData sects = SectSavedData.get(level);
        if (sects.sameSect(actor, victim) && !sects.canStartSameSectDamage(actor)) {
            return false;
        }
        return SoulStateHandler.canOrdinaryAffect(actor, victim)
                && (commitIssueMemory
                        ? SectCombatHandler.canApplyOffensiveEffect(actor, victim)
                        : SectCombatHandler.canTargetOffensiveEffect(actor, victim));
    }

    @Nullable
    private static MyriadBloodReversionEntity authoritativeMyriadForTarget(
            ServerLevel level, LivingEntity target) {
        // activeMyriadDomains is sorted by generation, then UUID. The earliest-deployed domain
        // that contains the target, has neither controller nor owner time-stopped, and may affect
        // the target therefore wins. Example: domains of generation 100 and 250 both cover a
        // target; the 100 one governs unless it cannot affect that target.
        for (MyriadBloodReversionEntity candidate : activeMyriadDomains(level)) {
            if (!isInsideMyriad(candidate, target.m_20182_())) continue;
            LivingEntity owner = resolveOwner(level, candidate);
            if (owner != null
                    && !TimeStasisHandler.isEntityStopped(candidate)
                    && !TimeStasisHandler.isEntityStopped(owner)
                    && canMyriadAffect(level, candidate, owner, target, false)) {
                return candidate;
            }
        }
        return null;
    }

    /** True when the target's recorded Myriad is missing, released, or it or its owner is time-stopped. */
    public static boolean isOwnedMyriadBleedingSuspended(@Nullable LivingEntity target) {
        // Only the recorded domain is checked. The answer is also "suspended" when the target is
        // not in a server level, or the recorded domain is missing from the active list of the
        // target's level.
        if (target == null || BleedingHelper.ownedDomainId(target) == null) return false;
        if (!(target.m_9236_() instanceof ServerLevel level)) return true;
        UUID domainId = BleedingHelper.ownedDomainId(target);
        for (MyriadBloodReversionEntity candidate : activeMyriadDomains(level)) {
            if (!candidate.m_20148_().equals(domainId)) continue;
            LivingEntity owner = resolveOwner(level, candidate);
            return !candidate.isActivePhase()
                    || candidate.m_213877_()
                    || owner == null
                    || TimeStasisHandler.isEntityStopped(candidate)
                    || TimeStasisHandler.isEntityStopped(owner);
        }
        return true;
    }

    private static void adoptMyriadResidence(
            ServerLevel level, MyriadBloodReversionEntity authority, UUID targetId) {
        // Moves residence held for this target by other Myriads to the authority, and the longest
        // recorded residence wins. If the authority holds 10 and another domain holds 35, the
        // authority ends with 35 and the other domain forgets the target. Nothing changes when no
        // other domain lists the target.
        int transferred_ticks = authority.domainResidenceTicks(targetId);
        boolean transferred = false;
        for (MyriadBloodReversionEntity candidate : activeMyriadDomains(level)) {
            if (candidate == authority
                    || !candidate.domainBleedingTargetsSnapshot().contains(targetId)) continue;
            transferred_ticks = Math.max(
                    transferred_ticks, candidate.domainResidenceTicks(targetId));
            candidate.forgetDomainBleedingTarget(targetId);
            transferred = true;
        }
        if (transferred) {
            authority.rememberDomainBleedingTarget(targetId);
            authority.beginDomainResidence(targetId);
            authority.setDomainResidenceTicks(targetId, transferred_ticks);
        }
    }

    private static boolean payMyriadUpkeep(LivingEntity owner) {
        return SustainedDomainCoordinator.payExactUpkeep(
                owner, MYRIAD_UPKEEP_QI_PER_SECOND);
    }

    private static void spawnMyriadBodyEffect(ServerLevel level, LivingEntity target) {
        level.m_8767_(ModParticles.BLEEDING_DROP.get(),
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55D, target.m_20189_(),
                5, target.m_20205_() * 0.34D, target.m_20206_() * 0.42D,
                target.m_20205_() * 0.34D, 0.015D);
    }

    public static boolean onSeaActiveTick(
            ServerLevel level, SeaOfOverwhelmingBloodEntity domain, int nextActiveAge) {
        // Per-tick Sea logic, returning true when the tick ran. A Sea stays at its center and
        // charges no upkeep here. Work is scheduled by active age: stack pulses every 20 ticks, a
        // glyph rain wave every 100 ticks with glyph progress each tick, sound cues, ambient glyph
        // landing sounds, and the boss bar on age 1 and every 5 ticks. Each stage's elapsed
        // nanoseconds go to the formation profiler.
        LivingEntity owner = resolveOwner(level, domain);
        if (owner == null) return holdOrReleaseOwner(domain, false);
        domain.resetOwnerMissingTicks();
        domain.updateOwnerEntityId(owner.m_19879_());

        if (TimeStasisHandler.isEntityStopped(owner)) {
            domain.setVisuallyHeld(true);
            return false;
        }

        List<LivingEntity> pulseTargets = null;
        if (nextActiveAge % PULSE_INTERVAL_TICKS == 0) {
            long started = System.nanoTime();
            pulseTargets = allLivingInsideSea(level, domain, owner);
            HeavenRefiningBloodFormationProfiler.record(
                    HeavenRefiningBloodFormationProfiler.Stage.PULSE_QUERY,
                    System.nanoTime() - started);
            // Pulse strength grows with age: age 20 gives level 1, age 100 gives 5, and age 6000
            // would give 300 but is clamped to 255.
            int pulseLevel = Mth.m_14045_(nextActiveAge / PULSE_INTERVAL_TICKS, 1, 255);
            long stackStart = System.nanoTime();
            for (LivingEntity target : pulseTargets) {
                // Time-stopped targets skip this pulse but stay in the list the glyph wave may
                // reuse.
                if (TimeStasisHandler.isEntityStopped(target)) continue;
                BleedingHelper.applyUnavoidableFormationStacks(
                        target, owner, Spell.SEA_OF_OVERWHELMING_BLOOD, pulseLevel, 100);
            }
            HeavenRefiningBloodFormationProfiler.record(
                    HeavenRefiningBloodFormationProfiler.Stage.PULSE_STACK,
                    System.nanoTime() - stackStart);
            domain.recordPulseProfile(nextActiveAge, pulseTargets.size(), System.nanoTime() - started);
        }

        long beforeRain = System.nanoTime();
        if (nextActiveAge % 100 == 0) {
            // On ages that are multiples of 100 the pulse list from this tick is reused instead of
            // querying twice.
            List<LivingEntity> candidates = pulseTargets == null
                    ? allLivingInsideSea(level, domain, owner) : pulseTargets;
            startGlyphRainWave(domain, candidates, nextActiveAge);
        }
        processGlyphRain(level, domain, owner, nextActiveAge);
        HeavenRefiningBloodFormationProfiler.record(
                HeavenRefiningBloodFormationProfiler.Stage.GLYPH_RAIN,
                System.nanoTime() - beforeRain);

        // Ages 20 and 60 play the two rise cues. After 60, a heartbeat plays every 40 ticks: 80,
        // 120, 160 and so on.
        if (nextActiveAge == 20) {
            SeaFormationSoundDirector.play(level, domain.center(), SeaFormationSoundDirector.Cue.RISE);
        } else if (nextActiveAge == 60) {
            SeaFormationSoundDirector.play(
                    level, domain.center(), SeaFormationSoundDirector.Cue.RISE_CROWN);
        } else if (nextActiveAge > 60
                && nextActiveAge % 40 == 0) {
            SeaFormationSoundDirector.play(
                    level, domain.center(), SeaFormationSoundDirector.Cue.HEARTBEAT);
        }
        // A negative wave index means no ambient wave at this age. Within a wave, each slot whose
        // landing age is now gets a landing sound at its seeded offset from the center, computed
        // with the 64-block radius.
        int ambientWave = HeavenRefiningBloodAmbientGlyphRules.waveIndex(nextActiveAge);
        if (ambientWave >= 0) {
            int glyphCount = HeavenRefiningBloodAmbientGlyphRules.glyphCount(
                    domain.visualSeed(), ambientWave);
            for (int slot = 0; slot < glyphCount; slot++) {
                if (!HeavenRefiningBloodAmbientGlyphRules.isLandingCueAge(
                        nextActiveAge, ambientWave, slot)) {
                    continue;
                }
                Vec3 offset = HeavenRefiningBloodAmbientGlyphRules.position(
                        domain.visualSeed(), ambientWave, slot,
                        64.0D, 78.0F);
                SeaFormationSoundDirector.play(
                        level, domain.center().m_82549_(offset),
                        SeaFormationSoundDirector.Cue.AMBIENT_GLYPH_LAND);
            }
        }
        if (nextActiveAge == 1 || nextActiveAge % 5 == 0) {
            long started = System.nanoTime();
            updateSeaBossBar(level, domain);
            HeavenRefiningBloodFormationProfiler.record(
                    HeavenRefiningBloodFormationProfiler.Stage.SYNC,
                    System.nanoTime() - started);
        }
        return true;
    }

    private static List<LivingEntity> allLivingInsideSea(
            ServerLevel level, SeaOfOverwhelmingBloodEntity domain, LivingEntity owner) {
        // Takes everything alive within 64 blocks of the center except the owner; no enemy or sect
        // filter is applied here. Sorting by entity id makes stack order and wave candidates
        // stable from tick to tick.
        double radius = 64.0D;
        AABB bounds = new AABB(domain.center(), domain.center()).m_82400_(radius);
        List<LivingEntity> result = level.m_6443_(LivingEntity.class, bounds,
                candidate -> candidate != owner
                        && candidate.m_6084_() && !candidate.m_213877_()
                        && isInsideSea(domain, candidate.m_20182_()));
        result.sort(Comparator.comparingInt(Entity::m_19879_));
        return result;
    }

    private static void enforceSeaBoundaryForTarget(
            SeaOfOverwhelmingBloodEntity domain, LivingEntity owner,
            LivingEntity target, int activeAge) {
        // Keeps targets from slipping across the Sea's 64-block spherical boundary in either
        // direction. A crossing shows when the remembered position and the current one lie on
        // opposite sides, or when a target within 1.1 blocks of the wall heads toward the other
        // side. The target is then put back 1.35 blocks on its original side along the radial
        // line, its velocity is mirrored and damped, and it is hit for 50 through the domain at
        // most once per 10 ticks.
        if (target == owner || !target.m_6084_() || target.m_213877_()) return;
        double radius = 64.0D;
        Vec3 current = target.m_20182_();
        Map<UUID, Vec3> previous_positions = SEA_PREVIOUS_POSITIONS.get(domain.m_20148_());
        Vec3 known_previous = previous_positions == null ? null
                : previous_positions.get(target.m_20148_());
        if (!isSeaBoundaryBandCandidate(
                domain.center(), current, known_previous, target.m_20184_())) {
            if (previous_positions != null) previous_positions.remove(target.m_20148_());
            return;
        }
        Map<UUID, Vec3> previous = SEA_PREVIOUS_POSITIONS.computeIfAbsent(
                domain.m_20148_(), ignored -> new ConcurrentHashMap<>());
        Map<UUID, Long> hitAges = SEA_BOUNDARY_HIT_TICKS.computeIfAbsent(
                domain.m_20148_(), ignored -> new ConcurrentHashMap<>());
        // The current position is stored for the next check. Without a stored one, current minus
        // one tick of velocity stands in for the last position.
        Vec3 before = previous.put(target.m_20148_(), current);
        if (before == null) before = current.m_82546_(target.m_20184_());
        double beforeDistance = before.m_82554_(domain.center());
        double currentDistance = current.m_82554_(domain.center());
        // Example with radius 64: going from distance 63.2 to 64.4 is an outward crossing, and 65
        // to 63.9 is an inward one.
        boolean crossed = beforeDistance < radius && currentDistance >= radius
                || beforeDistance > radius && currentDistance <= radius;
        // The sign flips the radial test for targets that started outside. The result is true when
        // the velocity points toward the side the target did not start on.
        boolean movingOutward = Math.abs(currentDistance - radius) <= 1.1D
                && target.m_20184_().m_82526_(current.m_82546_(domain.center()))
                        * (beforeDistance < radius ? 1.0D : -1.0D) > 0.0D;
        if (!crossed && !movingOutward) return;

        Vec3 normal = current.m_82546_(domain.center());
        // A target exactly at the center has no direction, so +X is used to keep normalizing from
        // dividing by zero.
        if (normal.m_82556_() < 1.0E-9D) normal = new Vec3(1.0D, 0.0D, 0.0D);
        // A target exactly on the wall before the move counts as inside and is placed at 62.65.
        // One coming from outside goes to 65.35.
        boolean outside_before = beforeDistance > radius;
        Vec3 corrected = domain.center().m_82549_(normal.m_82541_()
                .m_82490_(outside_before ? radius + 1.35D : radius - 1.35D));
        target.m_6021_(corrected.f_82479_, corrected.f_82480_, corrected.f_82481_);
        previous.put(target.m_20148_(), corrected);
        Vec3 velocity = target.m_20184_();
        Vec3 outward = normal.m_82541_();
        // Reflection v - 2(v.n)n, then scaled by 0.65: velocity (0.5, 0, 0) against outward (1, 0,
        // 0) becomes (-0.5, 0, 0), then (-0.325, 0, 0).
        target.m_20256_(velocity.m_82546_(
                outward.m_82490_(2.0D * velocity.m_82526_(outward))).m_82490_(0.65D));
        target.f_19812_ = true;
        target.f_19864_ = true;

        // The default of Long.MIN_VALUE / 2 keeps activeAge - lastHit from overflowing while still
        // passing the 10-tick test on a first hit.
        long lastHit = hitAges.getOrDefault(target.m_20148_(), Long.MIN_VALUE / 2L);
        if (activeAge - lastHit < 10L) return;
        hitAges.put(target.m_20148_(), (long) activeAge);
        // hurtActual clears the invulnerability counter first, so the boundary hit can land even
        // right after other damage.
        hurtActual(target, SpellDamageSourceHelper.indirectSpell(domain, owner), 50.0F);
        domain.markBoundaryImpact(target.m_20182_(), activeAge);
        if (target.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(BLOOD_DUST, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_(),
                    12, 0.32D, 0.55D, 0.32D, 0.04D);
        }
    }

    public static void enforceSeaBoundaryForGameTest(
            SeaOfOverwhelmingBloodEntity domain, LivingEntity target, int activeAge) {
        // GameTest entry that skips the partition and band filtering of the living tick and
        // enforces the boundary directly. Nothing happens when the owner cannot be resolved.
        if (!(domain.m_9236_() instanceof ServerLevel level)) return;
        LivingEntity owner = resolveOwner(level, domain);
        if (owner != null) enforceSeaBoundaryForTarget(domain, owner, target, activeAge);
    }

    public static boolean isSeaBoundaryBandCandidate(
            Vec3 center, Vec3 current, @Nullable Vec3 previous, Vec3 velocity) {
        // Cheap filter before the full boundary logic. It is true within 2 blocks of the 64-block
        // radius, or when the step from previous to current crosses the radius; without a previous
        // position, four ticks of velocity are projected backwards. Example, center at origin:
        // current distance 60 with 2 blocks per tick straight outward and no history puts before
        // at 52, no crossing, so false. Current distance 63 is inside the band, so true.
        if (center == null || current == null) return false;
        double radius = 64.0D;
        double currentDistance = current.m_82554_(center);
        if (currentDistance >= radius - 2.0D && currentDistance <= radius + 2.0D) return true;
        Vec3 before = previous == null
                ? current.m_82546_(velocity == null ? Vec3.f_82478_ : velocity.m_82490_(4.0D)) : previous;
        double beforeDistance = before.m_82554_(center);
        return (beforeDistance < radius && currentDistance >= radius)
                || (beforeDistance > radius && currentDistance <= radius);
    }

    private static void updateSeaBossBar(
            ServerLevel level, SeaOfOverwhelmingBloodEntity domain) {
        // Bar progress follows structureHealthRatio. Players within 220 blocks of the Sea (48400
        // is 220 squared) are added and every other player in the level is removed, so walking
        // away hides the bar.
        ServerBossEvent boss = SEA_BOSS_BARS.computeIfAbsent(domain.m_20148_(),
                ignored -> new ServerBossEvent(Component.m_237115_(
                        "bossbar.teldavo_cultivation.heaven_refining_blood_formation"),
                        BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10));
        boss.m_142711_(domain.structureHealthRatio());
        double rangeSqr = 48400.0D;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(domain) <= rangeSqr) boss.m_6543_(player);
            else boss.m_6539_(player);
        }
    }

    public static boolean onSpellAreaTouchedFormation(
            ServerLevel level, Vec3 center, double radius,
            @Nullable Entity causalSource, float structureDamage) {
        // Overload without a contact-claim filter.
        return onSpellAreaTouchedFormation(
                level, center, radius, causalSource, structureDamage, null);
    }

    public static boolean onSpellAreaTouchedFormation(
            ServerLevel level, Vec3 center, double radius,
            @Nullable Entity causalSource, float structureDamage,
            @Nullable Predicate<UUID> claimContact) {
        // Lets area spells damage Sea formations whose center lies within the spell radius plus 3
        // blocks, using at least 0.25 as the radius: radius 5 reaches centers 8 blocks away.
        // Formations owned by the causal source, or kept apart by the GameTest isolation hooks,
        // are skipped. When claimContact is given, it can refuse a formation by UUID. Returns true
        // if any formation accepted the damage.
        if (level == null || center == null || radius <= 0.0D || structureDamage <= 0.0F) {
            return false;
        }
        boolean accepted = false;
        double touchRadius = Math.max(0.25D, radius) + 3.0D;
        for (SeaOfOverwhelmingBloodEntity domain : activeSeaDomains(level)) {
            // Skip formations that the GameTest isolation hooks keep apart from this source.
            if (!GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(
                    causalSource, domain)) {
                continue;
            }
            if (causalSource != null && domain.ownerUuid() != null
                    && domain.ownerUuid().equals(causalSource.m_20148_())) {
                continue;
            }
            if (domain.center().m_82557_(center) <= touchRadius * touchRadius) {
                if (claimContact != null
                        && !claimContact.test(domain.m_20148_())) {
                    continue;
                }
                // A living source gets a direct spell source credited to it; anything else falls
                // back to a source built from the domain's m_269291_ sources.
                DamageSource source = causalSource instanceof LivingEntity living
                        ? SpellDamageSourceHelper.directSpell(living)
                        : domain.m_269291_().m_269425_();
                accepted |= domain.m_6469_(source, structureDamage);
            }
        }
        return accepted;
    }

    /**
     * Damages every Sea whose center lies within the padded shell between the two
     * radii; formations owned by the source are skipped.
     */
    public static boolean onSpellShellTouchedFormation(
            ServerLevel level, Vec3 center, double innerRadius, double outerRadius,
            @Nullable Entity causalSource, float structureDamage) {
        if (level == null || center == null || outerRadius <= 0.0D || structureDamage <= 0.0F) {
            return false;
        }
        boolean accepted = false;
        // The shell is padded 3 blocks on each side and the inner bound is clamped at 0. Radii 10
        // and 20 accept centers 7 to 23 blocks away; radii 2 and 5 accept 0 to 8.
        double innerBound = Math.max(0.0D, innerRadius - 3.0D);
        double outerBound = Math.max(innerBound, outerRadius + 3.0D);
        for (SeaOfOverwhelmingBloodEntity domain : activeSeaDomains(level)) {
            if (!GameTestEntityIsolationHooks.allowsGameTestFixtureInteraction(
                    causalSource, domain)) {
                continue;
            }
            if (causalSource != null && domain.ownerUuid() != null
                    && domain.ownerUuid().equals(causalSource.m_20148_())) {
                continue;
            }
            double distance = domain.center().m_82554_(center);
            if (distance < innerBound || distance > outerBound) continue;
            DamageSource source = causalSource instanceof LivingEntity living
                    ? SpellDamageSourceHelper.directSpell(living)
                    : domain.m_269291_().m_269425_();
            accepted |= domain.m_6469_(source, structureDamage);
        }
        return accepted;
    }

    public static void recordActualDamage(
            @Nullable LivingEntity attacker, @Nullable LivingEntity target, float actualLost) {
        // Called with the health a target actually lost. Each qualifying Myriad that contains the
        // target passes that amount to its owner's m_5634_ and converts it to Qi. A Myriad
        // qualifies when its owner resolves, is not the target, and neither owner nor controller
        // is time-stopped; overlapping Myriads each pay out. Non-positive amounts and targets
        // outside a server level are ignored.
        if (target == null || actualLost <= 0.0F
                || !(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        for (MyriadBloodReversionEntity myriad : activeMyriadDomains(level)) {
            if (!isInsideMyriad(myriad, target.m_20182_())) continue;
            LivingEntity owner = resolveOwner(level, myriad);
            if (owner == null || owner == target) continue;
            if (TimeStasisHandler.isEntityStopped(myriad)
                    || TimeStasisHandler.isEntityStopped(owner)) {
                continue;
            }
            owner.m_5634_(actualLost);
            // The Qi amount goes through Mth.m_14143_ and is clamped at zero, and addQi ignores a
            // zero amount.
            addQi(owner, Math.max(0, Mth.m_14143_(actualLost)));
        }
    }

    @Nullable
    public static MyriadBloodReversionEntity activeMyriad(@Nullable Entity owner) {
        return owner == null ? null : activeMyriad(owner.m_20148_());
    }

    @Nullable
    public static MyriadBloodReversionEntity activeMyriad(@Nullable UUID ownerId) {
        // Lookup with lazy cleanup. A mapped domain that fails the m_213877_ check or is out of
        // its active phase is dropped with the two-argument remove, so a newer domain put in
        // meanwhile is not erased.
        if (ownerId == null) return null;
        MyriadBloodReversionEntity domain = MYRIAD_BY_OWNER.get(ownerId);
        if (domain != null && !domain.m_213877_() && domain.isActivePhase()) {
            return domain;
        }
        if (domain != null) MYRIAD_BY_OWNER.remove(ownerId, domain);
        return null;
    }

    @Nullable
    public static SeaOfOverwhelmingBloodEntity activeSea(@Nullable Entity owner) {
        return owner == null ? null : activeSea(owner.m_20148_());
    }

    @Nullable
    public static SeaOfOverwhelmingBloodEntity activeSea(@Nullable UUID ownerId) {
        // Same lazy cleanup as the Myriad lookup, for the Sea owner index.
        if (ownerId == null) return null;
        SeaOfOverwhelmingBloodEntity domain = SEA_BY_OWNER.get(ownerId);
        if (domain != null && !domain.m_213877_() && domain.isActivePhase()) {
            return domain;
        }
        if (domain != null) SEA_BY_OWNER.remove(ownerId, domain);
        return null;
    }

    public static List<MyriadBloodReversionEntity> activeMyriadDomains(ServerLevel level) {
        // Returns the active Myriads of a level. As a side effect, each one's anchor is pulled to
        // its resolved owner, so callers that read center() see the owner's current position.
        List<MyriadBloodReversionEntity> domains = activeList(level, MYRIAD_ACTIVE,
                MyriadBloodReversionEntity.class);
        for (MyriadBloodReversionEntity domain : domains) {
            LivingEntity owner = resolveOwner(level, domain);
            if (owner != null) {
                domain.moveAnchor(owner.m_20182_());
                domain.updateOwnerEntityId(owner.m_19879_());
            }
        }
        return domains;
    }

    public static List<SeaOfOverwhelmingBloodEntity> activeSeaDomains(ServerLevel level) {
        return activeList(level, SEA_ACTIVE, SeaOfOverwhelmingBloodEntity.class);
    }

    private static <T extends AbstractBloodDomainEntity> List<T> activeList(
            ServerLevel level, Map<ResourceKey<Level>, Set<T>> source, Class<T> ignoredType) {
        // Filters a per-dimension set to domains that pass m_213877_, are in their active phase
        // and sit in this exact level object, then sorts them by generation and UUID. The result
        // is an immutable copy, so callers may finish domains and change the underlying set while
        // iterating it. The class argument exists only for typing.
        if (level == null) return List.of();
        Set<T> domains = source.get(level.m_46472_());
        if (domains == null) return List.of();
        List<T> result = new ArrayList<>();
        for (T domain : domains) {
            if (!domain.m_213877_() && domain.isActivePhase() && domain.m_9236_() == level) {
                result.add(domain);
            }
        }
        result.sort(Comparator.comparingLong(AbstractBloodDomainEntity::generation)
                .thenComparing(Entity::m_20148_));
        return List.copyOf(result);
    }

    public static boolean isInsideMyriad(@Nullable MyriadBloodReversionEntity domain,
                                         @Nullable Vec3 position) {
        // Spherical range test around the center with the Myriad radius. A removed or released
        // domain contains nothing.
        if (domain == null || position == null || domain.m_213877_() || !domain.isActivePhase()) {
            return false;
        }
        return domain.center().m_82557_(position) <= 21.333333333333332D * 21.333333333333332D
                + RANGE_EPSILON;
    }

    public static boolean isInsideSea(@Nullable SeaOfOverwhelmingBloodEntity domain,
                                      @Nullable Vec3 position) {
        // Same spherical test with the 64-block Sea radius. A point exactly 64 blocks away is
        // inside, and the epsilon absorbs rounding just past it.
        if (domain == null || position == null || domain.m_213877_() || !domain.isActivePhase()) {
            return false;
        }
        return domain.center().m_82557_(position) <= 64.0D * 64.0D + RANGE_EPSILON;
    }

    private static boolean insideCylinder(@Nullable AbstractBloodDomainEntity domain,
                                          @Nullable Vec3 position, double radius,
                                          double lowerY, double upperY) {
        if (domain == null || position == null || domain.m_213877_() || !domain.isActivePhase()) {
            return false;
        }
        Vec3 center = domain.center();
        double dy = position.f_82480_ - center.f_82480_;
        return dy >= lowerY - RANGE_EPSILON && dy <= upperY + RANGE_EPSILON
                && horizontalDistanceSqr(center, position) <= radius * radius + RANGE_EPSILON;
    }

    public static void finishMyriad(@Nullable MyriadBloodReversionEntity domain,
                                    @Nullable AbstractBloodDomainEntity.ReleaseReason reason) {
        // Ends a Myriad. beginRelease fails for a domain already releasing, so a second call
        // returns early. In a server level, the domain's Bleeding targets are handed off or
        // cleared before it leaves the indexes; then terminal feedback plays and an expiry message
        // goes to the owner. TEST_CLEANUP also releases chunk tickets and discards the entity at
        // once; other reasons leave both in place here.
        if (domain == null || !domain.isActivePhase()) return;
        AbstractBloodDomainEntity.ReleaseReason terminal = normalizeReason(reason);
        if (!domain.beginRelease(terminal)) return;
        if (domain.m_9236_() instanceof ServerLevel level) {
            clearMyriadBleeding(level, domain);
            unregisterMyriad(level, domain);
            spawnTerminalFeedback(level, domain, terminal);
            if (terminal == AbstractBloodDomainEntity.ReleaseReason.EXPIRED) {
                notifyExpired(level.m_7654_(), domain.ownerUuid(),
                        "message.teldavo_cultivation.myriad_blood_reversion.expired");
            }
        }
        if (terminal == AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP) {
            releaseForcedChunks(domain);
            domain.discardImmediately();
        }
    }

    private static void clearMyriadBleeding(
            ServerLevel level, MyriadBloodReversionEntity domain) {
        for (UUID targetId : domain.domainBleedingTargetsSnapshot()) {
            releaseMyriadTarget(level, domain, targetId);
        }
        domain.replacePreviousInside(Set.of());
        domain.setVisualTargetIds(List.of());
    }

    /** Drops a target from this Myriad. If another Myriad now governs the target, its
     *  residence and domain Bleeding move there; otherwise the domain Bleeding is cleared. */
    private static void releaseMyriadTarget(
            ServerLevel level, MyriadBloodReversionEntity domain, UUID targetId) {
        // Residence is read before the target is forgotten, so the hand-off below can carry it
        // over.
        int residence_ticks = domain.domainResidenceTicks(targetId);
        LivingEntity target = resolveLivingAcrossServer(level.m_7654_(), targetId);
        domain.forgetDomainBleedingTarget(targetId);
        // Nothing more is needed when the target cannot be found on the server or its Bleeding no
        // longer belongs to this domain.
        if (target == null || !BleedingHelper.isOwnedByDomain(target, domain.m_20148_())) return;

        if (target.m_9236_() instanceof ServerLevel target_level) {
            MyriadBloodReversionEntity replacement =
                    authoritativeMyriadForTarget(target_level, target);
            if (replacement != null && replacement != domain) {
                LivingEntity replacement_owner = resolveOwner(target_level, replacement);
                if (replacement_owner != null) {
                    replacement.rememberDomainBleedingTarget(targetId);
                    replacement.beginDomainResidence(targetId);
                    // The replacement keeps the longer of the two residences, so moving between
                    // overlapping Myriads never shortens the recorded residence.
                    replacement.setDomainResidenceTicks(targetId, Math.max(
                            replacement.domainResidenceTicks(targetId), residence_ticks));
                    BleedingHelper.transferDomain(
                            target, replacement_owner, replacement.m_20148_());
                    return;
                }
            }
        }
        BleedingHelper.clearDomain(target, domain.m_20148_());
    }

    @Nullable
    private static LivingEntity resolveLivingAcrossServer(
            MinecraftServer server, UUID targetId) {
        // Looks the UUID up in every level, since a target may have changed dimension after
        // entering the ledger. Non-living matches are ignored, and the first living one is
        // returned.
        if (server == null || targetId == null) return null;
        for (ServerLevel candidate : server.m_129785_()) {
            Entity entity = candidate.m_8791_(targetId);
            if (entity instanceof LivingEntity living) return living;
        }
        return null;
    }

    public static void finishSea(@Nullable SeaOfOverwhelmingBloodEntity domain,
                                 @Nullable AbstractBloodDomainEntity.ReleaseReason reason) {
        // Ends a Sea the same way finishMyriad ends a Myriad, but also hides and drops its boss
        // bar and discards its boundary history. A Sea has no Bleeding ledger to clear here.
        if (domain == null || !domain.isActivePhase()) return;
        AbstractBloodDomainEntity.ReleaseReason terminal = normalizeReason(reason);
        if (!domain.beginRelease(terminal)) return;
        if (domain.m_9236_() instanceof ServerLevel level) {
            unregisterSea(level, domain);
            ServerBossEvent boss = SEA_BOSS_BARS.remove(domain.m_20148_());
            if (boss != null) boss.m_7706_();
            SEA_PREVIOUS_POSITIONS.remove(domain.m_20148_());
            SEA_BOUNDARY_HIT_TICKS.remove(domain.m_20148_());
            spawnTerminalFeedback(level, domain, terminal);
            if (terminal == AbstractBloodDomainEntity.ReleaseReason.EXPIRED) {
                notifyExpired(level.m_7654_(), domain.ownerUuid(),
                        "message.teldavo_cultivation.sea_of_overwhelming_blood.expired");
            }
        }
        if (terminal == AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP) {
            releaseForcedChunks(domain);
            domain.discardImmediately();
        }
    }

    public static void onSeaReleaseTick(
            ServerLevel level, SeaOfOverwhelmingBloodEntity domain, int nextReleaseAge) {
        // The release phase needs no server-side work per tick.
        if (level == null || domain == null) return;
    }

    private static AbstractBloodDomainEntity.ReleaseReason normalizeReason(
            @Nullable AbstractBloodDomainEntity.ReleaseReason reason) {
        // A missing or ACTIVE reason cannot describe an end, so it becomes TEST_CLEANUP, which
        // discards the domain immediately.
        return reason == null || reason == AbstractBloodDomainEntity.ReleaseReason.ACTIVE
                ? AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP : reason;
    }

    private static boolean holdOrReleaseOwner(
            AbstractBloodDomainEntity domain, boolean myriad) {
        // Counts consecutive ticks without an owner. While the count stays at or below 40, the
        // domain is held and skips effects; past that it is finished with OWNER_LOST. Both
        // branches return false, so the caller never treats such a tick as having run.
        // resetOwnerMissingTicks restarts the count once the owner is found again.
        if (domain.incrementOwnerMissingTicks() <= OWNER_MISSING_GRACE_TICKS) {
            domain.setVisuallyHeld(true);
            return false;
        }
        if (myriad) {
            finishMyriad((MyriadBloodReversionEntity) domain,
                    AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
        } else {
            finishSea((SeaOfOverwhelmingBloodEntity) domain,
                    AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
        }
        return false;
    }

    @Nullable
    private static LivingEntity resolveOwner(ServerLevel level, AbstractBloodDomainEntity domain) {
        // Looks the owner up by UUID in the domain's level, falling back to the reference the
        // domain holds. The owner must be living, pass the m_6084_ and m_213877_ checks and stand
        // in this same level, so an owner in another dimension counts as missing.
        UUID ownerId = domain.ownerUuid();
        if (ownerId == null) return null;
        Entity entity = level.m_8791_(ownerId);
        if (entity == null) entity = domain.directOwnerReference();
        return entity instanceof LivingEntity living
                && living.m_6084_() && !living.m_213877_() && living.m_9236_() == level
                ? living : null;
    }

    private static List<LivingEntity> eligibleTargets(
            ServerLevel level, AbstractBloodDomainEntity domain, LivingEntity owner, double radius) {
        Vec3 center = domain.center();
        AABB scan = new AABB(
                center.f_82479_ - radius - RANGE_EPSILON, center.f_82480_ - 2.0D,
                center.f_82481_ - radius - RANGE_EPSILON,
                center.f_82479_ + radius + RANGE_EPSILON, center.f_82480_ + 6.0D,
                center.f_82481_ + radius + RANGE_EPSILON);
        List<LivingEntity> result = new ArrayList<>();
        for (LivingEntity target : level.m_6443_(LivingEntity.class, scan,
                living -> living != owner && living.m_6084_() && !living.m_213877_())) {
            if (horizontalDistanceSqr(center, target.m_20182_()) > radius * radius + RANGE_EPSILON) {
                continue;
            }
            if (friendlySnapshot(level, domain, target)) continue;
            if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target)) continue;
            if (isEnemy(level, owner, target)) result.add(target);
        }
        result.sort(Comparator.comparingDouble((LivingEntity target) ->
                        horizontalDistanceSqr(center, target.m_20182_()))
                .thenComparingInt(Entity::m_19879_));
        return result;
    }

    private static boolean friendlySnapshot(
            ServerLevel level, AbstractBloodDomainEntity domain, LivingEntity target) {
        if (target instanceof OwnedSummon summon) {
            if (domain.ownerUuid() != null
                    && domain.ownerUuid().equals(summon.ownerUuid())) {
                return true;
            }
            if (summon.owner(level) == null) return true;
        }
        LivingEntity actor = SummonOwnerRules.rulingActor(target, level);
        if (actor == null) return false;
        if (domain.ownerUuid() != null && domain.ownerUuid().equals(actor.m_20148_())) return true;
        String ownerSect = domain.ownerSectId();
        return !ownerSect.isBlank() && ownerSect.equals(SectSavedData.get(level).sectIdOf(actor));
    }

    private static boolean isEnemy(ServerLevel level, LivingEntity owner, LivingEntity target) {
        // Decides whether the target is a hostile the domain owner may act against, judged through
        // ruling actors; same-sect pairs are never enemies here. Hostility comes from the target's
        // type (monster, player, wandering cultivator, summon), from combat links read through
        // m_21188_ and m_5448_ in either direction, from personal NPC hostility, or from sect
        // enemy relations. The soul-state and sect-combat target checks must then also allow it.
        if (level == null || owner == null || target == null
                || target == owner || !target.m_6084_() || target.m_213877_()
                || target.m_5833_()) {
            return false;
        }
        if (target instanceof OwnedSummon summon && summon.owner(level) == null) return false;
        LivingEntity actor = SummonOwnerRules.rulingActor(owner, level);
        LivingEntity victim = SummonOwnerRules.rulingActor(target, level);
        if (actor == null || victim == null
                || actor.m_20148_().equals(victim.m_20148_())) return false;
        SectSavedData sects = SectSavedData.get(level);
        if (sects.sameSect(actor, victim)) return false;
        boolean hostile = target instanceof Enemy
                || target instanceof Player
                || target instanceof WanderingCultivatorEntity
                || target instanceof OwnedSummon
                || target == actor.m_21188_()
                || actor instanceof Mob actorMob && actorMob.m_5448_() == target
                || target instanceof Mob targetMob && targetMob.m_5448_() == actor
                || NpcFavorabilityHelper.hasPersonalHostilityBetween(actor, victim)
                || sects.hasEnemyRelation(actor, victim);
        return hostile
                && SoulStateHandler.canOrdinaryAffect(actor, victim)
                && SectCombatHandler.canTargetOffensiveEffect(actor, victim);
    }

    private static int countThreats(
            ServerLevel level, LivingEntity caster, Vec3 center, double radius) {
        // Counts enemies in a box from 2 below to 6 above the center and within the horizontal
        // radius, returning as soon as the second one is found; callers only ask whether the count
        // reaches two. Example with radius 21.33 and enemies at horizontal distances 5, 12 and 30:
        // the method returns 2 once the second qualifying enemy is seen.
        int count = 0;
        AABB scan = new AABB(center.f_82479_ - radius, center.f_82480_ - 2.0D, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + 6.0D, center.f_82481_ + radius);
        for (LivingEntity target : level.m_6443_(LivingEntity.class, scan,
                living -> isEnemy(level, caster, living))) {
            if (horizontalDistanceSqr(center, target.m_20182_()) <= radius * radius && ++count >= 2) {
                return count;
            }
        }
        return count;
    }

    private static FailureReason casterFailure(@Nullable LivingEntity caster) {
        // Every caster must be living, present and in a server level, and not held by spirit lock,
        // time stasis, water prison, soul hook or ice shell. Each of these yields CASTER_LOCKED.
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

    public static PlacementResult findPlayerSeaPlacement(@Nullable ServerPlayer caster) {
        // A player aims the Sea with a block-collider ray that ignores fluids. The ray runs
        // PLAYER_RANGE blocks from m_146892_ along m_20154_ and must hit a block; the hit point is
        // then snapped to the floor below it before the placement check. A ray into open air fails
        // with INVALID_GROUND.
        if (caster == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        Vec3 start = caster.m_146892_();
        Vec3 end = start.m_82549_(caster.m_20154_().m_82490_(PLAYER_RANGE));
        BlockHitResult hit = level.m_45547_(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        Vec3 grounded = findGroundCenter(level, hit.m_82450_());
        return buildSeaPlacement(level, caster, grounded);
    }

    public static PlacementResult findNpcSeaPlacement(
            @Nullable LivingEntity caster, @Nullable LivingEntity target) {
        // NPCs aim at their target: the floor search starts one block above the target's position.
        if (caster == null || target == null || !(caster.m_9236_() instanceof ServerLevel level)) {
            return PlacementResult.failure(FailureReason.INVALID_GROUND);
        }
        return buildSeaPlacement(level, caster,
                findGroundCenter(level, target.m_20182_().m_82520_(0.0D, 1.0D, 0.0D)));
    }

    private static PlacementResult buildSeaPlacement(
            ServerLevel level, LivingEntity caster, @Nullable Vec3 center) {
        // No floor gives INVALID_GROUND and a refused volume gives ENEMY_DOME. The check here uses
        // the band from 2 below to 6 above the center.
        if (center == null) return PlacementResult.failure(FailureReason.INVALID_GROUND);
        if (!validPlacement(level, caster, center, 64.0D, -2.0D, 6.0D)) {
            return PlacementResult.failure(FailureReason.ENEMY_DOME);
        }
        return new PlacementResult(FailureReason.SUCCESS, center);
    }

    @Nullable
    private static Vec3 findGroundCenter(ServerLevel level, Vec3 desired) {
        // Searches straight down the block column of desired for the first block passing three
        // state checks: m_60795_ false, an empty fluid state, and the upward face check. It
        // returns a point 1.02 above that block's base, keeping desired's exact x and z. Example:
        // desired y 64.3 starts at block 65 and stops below 49, and a floor at 63 gives y 64.02.
        // The start stays at least 2 below the level's m_151558_ height, and the search never goes
        // below m_141937_.
        if (level == null || desired == null || !finite(desired)) return null;
        int startY = Math.min(level.m_151558_() - 2, Mth.m_14107_(desired.f_82480_ + 1.0D));
        int minY = Math.max(level.m_141937_(), startY - GROUND_SCAN_DEPTH);
        int x = Mth.m_14107_(desired.f_82479_);
        int z = Mth.m_14107_(desired.f_82481_);
        for (int y = startY; y >= minY; y--) {
            BlockPos ground = new BlockPos(x, y, z);
            BlockState below = level.m_8055_(ground);
            if (!below.m_60795_() && below.m_60819_().m_76178_()
                    && below.m_60783_(level, ground, Direction.UP)) {
                return new Vec3(desired.f_82479_, y + 1.02D, desired.f_82481_);
            }
        }
        return null;
    }

    private static boolean validPlacement(
            ServerLevel level, LivingEntity caster, Vec3 center, double radius,
            double minOffset, double maxOffset) {
        // Rejects non-finite centers and centers that fail the m_6857_ containment test. It then
        // asks SectProtectionDomeHandler whether a box of the given radius and vertical offsets
        // may be deployed; callers report a refusal as ENEMY_DOME.
        if (level == null || caster == null || center == null || !finite(center)
                || !level.m_6857_().m_61937_(BlockPos.m_274446_(center))) {
            return false;
        }
        AABB volume = new AABB(center.f_82479_ - radius, center.f_82480_ + minOffset, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + maxOffset, center.f_82481_ + radius);
        return SectProtectionDomeHandler.canDeployAnchoredConstruct(level, caster, List.of(volume));
    }

    private static float hurtActual(LivingEntity target, DamageSource source, float attempted) {
        // Example: health 20 before and 12 after returns 8. If the hit was refused or took
        // nothing, the invulnerability counter is restored to at least its old value, so the
        // attempt does not shorten existing protection.
        if (attempted <= 0.0F || !target.m_6084_()) return 0.0F;
        // Clear invulnerability frames for this hit and report the health actually lost;
        // the frames are restored when nothing landed.
        float before = target.m_21223_();
        int invulnerableBefore = target.f_19802_;
        target.f_19802_ = 0;
        boolean damageAccepted = target.m_6469_(source, attempted);
        float actual = Math.max(0.0F, before - target.m_21223_());
        if (!damageAccepted || actual <= 0.0F) {
            target.f_19802_ = Math.max(target.f_19802_, invulnerableBefore);
        }
        return actual;
    }

    private static void addQi(LivingEntity owner, int amount) {
        // Players absorb the Qi through their cultivation data and are synced to the client.
        // Wandering cultivators add it directly; other owners get nothing.
        if (amount <= 0) return;
        if (owner instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> data.absorbQi(amount));
            CapabilityEvents.syncToClient(player);
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            npc.addQi(amount);
        }
    }

    private static boolean registerMyriad(
            ServerLevel level, MyriadBloodReversionEntity domain, boolean requireNewTicket) {
        // Registers a Myriad as active after securing its chunk ticket. Only domains passing
        // m_6084_ count toward the cap, and a domain already in the set is never refused by it.
        // The owner slot is then arbitrated; if this domain loses, it is finished and false is
        // returned.
        if (!ensureForcedChunks(
                level, domain, 21.333333333333332D, requireNewTicket)) {
            return false;
        }
        Set<MyriadBloodReversionEntity> domains = MYRIAD_ACTIVE.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        // Only living domains count toward the per-dimension cap.
        if (!domains.contains(domain)
                && domains.stream().filter(Entity::m_6084_).count() >= MAX_ACTIVE_PER_TYPE_PER_DIMENSION) {
            return false;
        }
        domains.add(domain);
        return arbitrateOwner(domain, MYRIAD_BY_OWNER,
                Blood03DomainHandler::finishMyriad);
    }

    private static boolean registerSea(
            ServerLevel level, SeaOfOverwhelmingBloodEntity domain, boolean requireNewTicket,
            @Nullable SeaOfOverwhelmingBloodEntity permittedPrevious) {
        // Registers a Sea. permittedPrevious is the owner's Sea being replaced, and it is left out
        // of the cap count, so a full dimension still allows a recast. Example: 16 counted Seas
        // including the previous one give otherCount 15, and the new Sea is admitted. When the
        // previous Sea has the same owner, the owner entry is repointed without arbitration, and
        // the caller finishes the old Sea afterwards.
        if (!ensureForcedChunks(level, domain, 64.0D, requireNewTicket)) return false;
        Set<SeaOfOverwhelmingBloodEntity> domains = SEA_ACTIVE.computeIfAbsent(
                level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet());
        long otherCount = domains.stream()
                .filter(existing -> existing != permittedPrevious && existing.m_6084_())
                .count();
        if (!domains.contains(domain) && otherCount >= MAX_ACTIVE_PER_TYPE_PER_DIMENSION) {
            return false;
        }
        domains.add(domain);
        if (permittedPrevious != null
                && permittedPrevious.ownerUuid() != null
                && permittedPrevious.ownerUuid().equals(domain.ownerUuid())) {
            SEA_BY_OWNER.put(permittedPrevious.ownerUuid(), domain);
            return true;
        }
        return arbitrateOwner(domain, SEA_BY_OWNER,
                Blood03DomainHandler::finishSea);
    }

    private static <T extends AbstractBloodDomainEntity> boolean arbitrateOwner(
            T domain, Map<UUID, T> byOwner, DomainFinisher<T> finisher) {
        // Decides which domain holds an owner's slot. A free slot is taken at once, as is one
        // holding this domain, a removed domain or an inactive one. Otherwise the higher
        // generation wins, with UUID order breaking ties: a domain of generation 500 replaces one
        // of generation 300, which is finished as REPLACED. A domain of generation 200 meeting one
        // of 300 is itself finished, and false is returned. Domains without an owner UUID always
        // register.
        UUID ownerId = domain.ownerUuid();
        if (ownerId == null) return true;
        T current = byOwner.get(ownerId);
        if (current == null || current == domain || current.m_213877_() || !current.isActivePhase()) {
            byOwner.put(ownerId, domain);
            return true;
        }
        int order = Comparator.comparingLong(AbstractBloodDomainEntity::generation)
                .thenComparing(Entity::m_20148_)
                .compare(domain, current);
        if (order > 0) {
            byOwner.put(ownerId, domain);
            finisher.finish(current, AbstractBloodDomainEntity.ReleaseReason.REPLACED);
            return true;
        }
        finisher.finish(domain, AbstractBloodDomainEntity.ReleaseReason.REPLACED);
        return false;
    }

    private static void unregisterMyriad(
            ServerLevel level, MyriadBloodReversionEntity domain) {
        Set<MyriadBloodReversionEntity> domains = MYRIAD_ACTIVE.get(level.m_46472_());
        if (domains != null) domains.remove(domain);
        UUID owner = domain.ownerUuid();
        // The two-argument remove clears the owner entry only if it still points at this domain,
        // so a replacement already in the slot survives.
        if (owner != null) MYRIAD_BY_OWNER.remove(owner, domain);
    }

    private static void unregisterSea(
            ServerLevel level, SeaOfOverwhelmingBloodEntity domain) {
        Set<SeaOfOverwhelmingBloodEntity> domains = SEA_ACTIVE.get(level.m_46472_());
        if (domains != null) domains.remove(domain);
        UUID owner = domain.ownerUuid();
        if (owner != null) SEA_BY_OWNER.remove(owner, domain);
    }

    private static FailureReason capacityFailure(ServerLevel level, boolean myriad) {
        // Counts only filtered active domains, so stale set entries waiting for the level-tick
        // prune do not block a cast.
        long count = myriad ? activeMyriadDomains(level).size() : activeSeaDomains(level).size();
        return count >= MAX_ACTIVE_PER_TYPE_PER_DIMENSION
                ? FailureReason.CAPACITY : FailureReason.SUCCESS;
    }

    private static boolean ensureForcedChunks(
            ServerLevel level, AbstractBloodDomainEntity domain, double radius,
            boolean requireNewTicket) {
        // Keeps the domain's chunk tickets in line with its center. A Myriad needs only the chunk
        // of its center: block x -6 shifted right by 4 is chunk -1. A Sea uses radius 0, so it
        // takes only chunks within 2 blocks of its center: x 15 gives 13/16 and 17/16, rounded
        // down to columns 0 and 1, for up to four chunks in all. An unchanged set returns early;
        // otherwise old tickets are dropped and new ones taken. With requireNewTicket, a chunk
        // this UUID already held fails the call, and the tickets taken so far are undone.
        if (level == null || domain == null || domain.m_213877_()) return false;
        Vec3 center = domain.center();
        Set<ForcedChunk> desired = new HashSet<>();
        if (domain instanceof MyriadBloodReversionEntity) {
            desired.add(new ForcedChunk(level, Mth.m_14107_(center.f_82479_) >> 4,
                    Mth.m_14107_(center.f_82481_) >> 4));
        } else {
            if (domain instanceof SeaOfOverwhelmingBloodEntity) radius = 0.0D;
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
        Set<ForcedChunk> previous = FORCED_CHUNKS.get(domain.m_20148_());
        if (desired.equals(previous)) return true;
        if (previous != null) unforce(domain.m_20148_(), previous);

        Set<ForcedChunk> admitted = new HashSet<>();
        for (ForcedChunk forced : desired) {
            boolean newlyAdded = ForgeChunkManager.forceChunk(level, "teldavo_cultivation",
                    domain.m_20148_(), forced.x(), forced.z(), true, true);
            if (requireNewTicket && !newlyAdded) {
                unforce(domain.m_20148_(), admitted);
                FORCED_CHUNKS.remove(domain.m_20148_());
                return false;
            }
            admitted.add(forced);
        }
        FORCED_CHUNKS.put(domain.m_20148_(), Set.copyOf(desired));
        return true;
    }

    private static void releaseForcedChunks(AbstractBloodDomainEntity domain) {
        // Drops the recorded tickets and the record itself; a domain without a record is left
        // alone.
        if (domain == null) return;
        Set<ForcedChunk> forced = FORCED_CHUNKS.remove(domain.m_20148_());
        if (forced != null) unforce(domain.m_20148_(), forced);
    }

    private static void unforce(UUID owner, Set<ForcedChunk> chunks) {
        for (ForcedChunk forced : chunks) {
            ForgeChunkManager.forceChunk(forced.level(), "teldavo_cultivation", owner,
                    forced.x(), forced.z(), false, true);
        }
    }

    private static void notifyFailure(
            @Nullable ServerPlayer player, Spell spell, FailureReason reason) {
        // Builds the message key from the spell and the reason. Example: a Sea cast blocked by
        // capacity gives message.teldavo_cultivation.sea_of_overwhelming_blood.unavailable.
        // ENEMY_DOME, CAPACITY and SPAWN_REJECTED share one message. The SUCCESS case makes the
        // switch cover the whole enum, and the early return keeps it from being reached.
        if (player == null || reason == null || reason == FailureReason.SUCCESS) return;
        String id = spell == Spell.MYRIAD_BLOOD_REVERSION
                ? "myriad_blood_reversion" : "sea_of_overwhelming_blood";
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

    private static void notifyExpired(
            MinecraftServer server, @Nullable UUID ownerId, String key) {
        // The owner is searched across every level, since a player may be elsewhere when the
        // domain expires. Only players are messaged, and only the first match.
        if (server == null || ownerId == null) return;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(ownerId);
            if (entity instanceof ServerPlayer player) {
                player.m_5661_(Component.m_237115_(key), true);
                return;
            }
        }
    }

    private static void spawnDeploymentFeedback(
            ServerLevel level, LivingEntity caster, AbstractBloodDomainEntity domain) {
        // A Sea shows only a wide blood dust burst of 96 particles. A Myriad plays two sounds, on
        // the players or hostile channel depending on the caster, plus a 64-particle burst.
        Vec3 center = domain.center();
        SoundSource source = soundSource(caster);
        if (domain instanceof SeaOfOverwhelmingBloodEntity) {
            level.m_8767_(BLOOD_DUST,
                    center.f_82479_, center.f_82480_ + 0.2D, center.f_82481_, 96,
                    2.0D, 0.35D, 2.0D, 0.035D);
            return;
        }
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_12377_.m_203334_(), source, 0.85F, 0.74F);
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_215740_, source, 0.95F, 0.62F);
        level.m_8767_(BLOOD_DUST,
                center.f_82479_, center.f_82480_ + 0.2D, center.f_82481_, 64,
                2.0D, 0.35D, 2.0D, 0.035D);
    }

    private static void spawnTerminalFeedback(
            ServerLevel level, AbstractBloodDomainEntity domain,
            AbstractBloodDomainEntity.ReleaseReason reason) {
        // TEST_CLEANUP ends silently. A Sea plays its terminal cue through the sound director; a
        // Myriad plays a sound and a particle puff at its center.
        if (reason == AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP) return;
        Vec3 center = domain.center();
        if (domain instanceof SeaOfOverwhelmingBloodEntity) {
            SeaFormationSoundDirector.play(level, center, SeaFormationSoundDirector.Cue.TERMINAL);
            return;
        }
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_215750_, SoundSource.HOSTILE, 0.35F, 0.58F);
        level.m_8767_(ParticleTypes.f_123798_,
                center.f_82479_, center.f_82480_ + 0.4D, center.f_82481_, 30,
                3.0D, 0.65D, 3.0D, 0.08D);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Registers domains arriving in a server level, skipping those mid-deployment. Active
        // domains are registered without demanding fresh tickets; domains past their active phase
        // only get their chunk tickets back. A living entity carrying domain Bleeding from a
        // domain in another dimension has it cleared on arrival.
        if (!(event.getLevel() instanceof ServerLevel level)
                || PENDING_DEPLOYMENTS.contains(event.getEntity().m_20148_())) {
            return;
        }
        // Domain Bleeding recorded by a domain in another dimension is cleared on arrival.
        if (event.getEntity() instanceof LivingEntity living
                && BleedingHelper.isOwnedDomainFromDifferentDimension(living)) {
            BleedingHelper.clearDomain(living, BleedingHelper.ownedDomainId(living));
        }
        if (event.getEntity() instanceof MyriadBloodReversionEntity domain) {
            if (domain.isActivePhase()) registerMyriad(level, domain, false);
            else ensureForcedChunks(level, domain, 21.333333333333332D, false);
        } else if (event.getEntity() instanceof SeaOfOverwhelmingBloodEntity seaDomain) {
            if (seaDomain.isActivePhase()) registerSea(level, seaDomain, false, null);
            else ensureForcedChunks(level, seaDomain, 64.0D, false);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // When an entity leaves a level, a living entity checkpoints its domain Bleeding backup
        // and a domain leaves the indexes. Tickets are kept when the domain was only unloaded with
        // its chunk (UNLOADED_TO_CHUNK), and released for any other removal.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof LivingEntity living) {
            BleedingHelper.checkpointDomainBackup(living);
        }
        if (event.getEntity() instanceof MyriadBloodReversionEntity domain) {
            unregisterMyriad(level, domain);
            if (domain.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                releaseForcedChunks(domain);
            }
        } else if (event.getEntity() instanceof SeaOfOverwhelmingBloodEntity seaDomain) {
            unregisterSea(level, seaDomain);
            if (seaDomain.m_146911_() != Entity.RemovalReason.UNLOADED_TO_CHUNK) {
                releaseForcedChunks(seaDomain);
            }
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Once per level tick, at the end phase and only on the server, drops from the active sets
        // any domain that was removed, is no longer active, or now sits in another level.
        if (event.phase != TickEvent.Phase.END || event.level.f_46443_
                || !(event.level instanceof ServerLevel level)) {
            return;
        }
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

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        // A death has two effects. Every Sea in the victim's level that contains the victim and is
        // not owned by it rewards its resolved owner, so overlapping Seas each pay. Then the
        // victim's own active Myriad and Sea, if any, end as OWNER_LOST.
        if (event.getEntity().m_9236_().f_46443_) return;
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_() instanceof ServerLevel level) {
            // A death inside another owner's Sea rewards that formation's owner.
            for (SeaOfOverwhelmingBloodEntity domain : activeSeaDomains(level)) {
                if (!isInsideSea(domain, victim.m_20182_())) continue;
                if (domain.ownerUuid() == null
                        || domain.ownerUuid().equals(victim.m_20148_())) continue;
                LivingEntity formationOwner = resolveOwner(level, domain);
                if (formationOwner != null) {
                    grantFormationHarvest(formationOwner, victim);
                }
            }
        }
        MyriadBloodReversionEntity myriad = activeMyriad(victim);
        if (myriad != null) {
            finishMyriad(myriad, AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
        }
        SeaOfOverwhelmingBloodEntity sea = activeSea(victim);
        if (sea != null) finishSea(sea, AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // A logging-out player loses an active Myriad at once. An active Sea is not finished here.
        // Domain Bleeding held on the player is cleared too.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MyriadBloodReversionEntity owned = activeMyriad(player);
        if (owned != null) {
            finishMyriad(owned, AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
        }
        // Release any domain Bleeding held on the leaving player.
        clearPlayerDomainBleeding(player);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A Myriad left behind in another dimension ends with OWNER_LOST. The player is removed
        // from every Sea bar, and domain Bleeding on the player is cleared.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MyriadBloodReversionEntity owned = activeMyriad(player);
        if (owned != null && owned.m_9236_() != player.m_9236_()) {
            finishMyriad(owned, AbstractBloodDomainEntity.ReleaseReason.OWNER_LOST);
        }
        // Sea bars from the previous level are dropped; the next sync re-adds nearby players.
        SEA_BOSS_BARS.values().forEach(boss -> boss.m_6539_(player));
        clearPlayerDomainBleeding(player);
    }

    /** Sends the exact domain Bleeding level of a newly tracked entity to the viewer. */
    @SubscribeEvent
    public static void onPlayerStartTracking(PlayerEvent.StartTracking event) {
        // Fake players and non-living targets are skipped.
        if (!(event.getEntity() instanceof ServerPlayer viewer) || viewer instanceof FakePlayer
                || !(event.getTarget() instanceof LivingEntity target)) return;
        BleedingHelper.syncExactDomainLevelTo(viewer, target);
    }

    private static void clearPlayerDomainBleeding(ServerPlayer player) {
        // Scans the Myriads of every level for one owning the player's domain Bleeding. It removes
        // the player from that domain's ledger, clears the effect, and stops at the first match.
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        for (ServerLevel level : server.m_129785_()) {
            for (MyriadBloodReversionEntity domain : activeMyriadDomains(level)) {
                if (!BleedingHelper.isOwnedByDomain(player, domain.m_20148_())) continue;
                domain.forgetDomainBleedingTarget(player.m_20148_());
                BleedingHelper.clearDomain(player, domain.m_20148_());
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onLivingTickForSeaBoundary(LivingEvent.LivingTickEvent event) {
        // On every server-side living tick, domain Bleeding recorded on the entity is reconciled
        // first, then the Sea boundary checks run for it.
        LivingEntity target = event.getEntity();
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        if (!target.m_6084_() || target.m_213877_()) return;
        reconcileMyriadBleedingTarget(level, target);
        processSeaBoundaryTarget(level, target);
    }

    private static void reconcileMyriadBleedingTarget(
            ServerLevel level, LivingEntity target) {
        // Keeps a target's recorded domain Bleeding consistent with the Myriads of its level. If
        // the recorded Myriad is absent, the effect is cleared once the missing counter reaches
        // 40. If the domain, its owner or the target is time-stopped, the entry is kept. If the
        // recorded Myriad still contains, may affect and governs the target, residence continues.
        // Otherwise the target and the longer residence move to the governing Myriad, or the
        // Bleeding is cleared.
        UUID recordedDomainId = BleedingHelper.ownedDomainId(target);
        if (recordedDomainId == null) return;
        // The backup is checkpointed on every tick the target carries domain Bleeding, before any
        // branch below can change it.
        BleedingHelper.checkpointDomainBackup(target);

        MyriadBloodReversionEntity recorded = null;
        for (MyriadBloodReversionEntity candidate : activeMyriadDomains(level)) {
            if (candidate.m_20148_().equals(recordedDomainId)) {
                recorded = candidate;
                break;
            }
        }
        if (recorded == null) {
            // Clear only after the recorded domain has been missing for the grace period.
            if (BleedingHelper.incrementMissingDomainTicks(target) < 40) return;
            BleedingHelper.clearDomain(target, recordedDomainId);
            return;
        }
        BleedingHelper.resetMissingDomainTicks(target);

        // Keep the entry while the domain, its owner or the target is time-stopped.
        LivingEntity recordedOwner = resolveOwner(level, recorded);
        if (recordedOwner != null
                && (TimeStasisHandler.isEntityStopped(recorded)
                        || TimeStasisHandler.isEntityStopped(recordedOwner)
                        || TimeStasisHandler.isEntityStopped(target))) {
            recorded.rememberDomainBleedingTarget(target.m_20148_());
            return;
        }

        if (recordedOwner != null
                && isInsideMyriad(recorded, target.m_20182_())
                && canMyriadAffect(level, recorded, recordedOwner, target, false)
                && authoritativeMyriadForTarget(level, target) == recorded) {
            recorded.rememberDomainBleedingTarget(target.m_20148_());
            recorded.beginDomainResidence(target.m_20148_());
            return;
        }

        // The recorded Myriad no longer governs the target: hand it to the Myriad that
        // does, or clear the domain Bleeding.
        int residence_ticks = recorded.domainResidenceTicks(target.m_20148_());
        recorded.forgetDomainBleedingTarget(target.m_20148_());
        MyriadBloodReversionEntity replacement = authoritativeMyriadForTarget(level, target);
        if (replacement != null) {
            LivingEntity replacement_owner = resolveOwner(level, replacement);
            if (replacement_owner != null) {
                replacement.rememberDomainBleedingTarget(target.m_20148_());
                replacement.beginDomainResidence(target.m_20148_());
                replacement.setDomainResidenceTicks(target.m_20148_(), Math.max(
                        replacement.domainResidenceTicks(target.m_20148_()), residence_ticks));
                BleedingHelper.transferDomain(
                        target, replacement_owner, replacement.m_20148_());
                return;
            }
        }
        BleedingHelper.clearDomain(target, recordedDomainId);
    }

    /** Bleeding applied by a domain in progress is always allowed. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDomainBleedingApplicable(MobEffectEvent.Applicable event) {
        // Running at lowest priority lets this listener decide after the others, so it can
        // override a denial while a domain application is in progress.
        if (event.getEffectInstance().m_19544_() == ModEffects.BLEEDING.get()
                && BleedingHelper.isDomainApplicationInProgress(event.getEntity())) {
            event.setResult(Event.Result.ALLOW);
        }
    }

    /** Domain-owned Bleeding can only be removed by the domain itself; other removals
     *  are cancelled and drop the external backup. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDomainBleedingRemove(MobEffectEvent.Remove event) {
        // Running at highest priority cancels the removal before other listeners act on it.
        // Removals started by the domain itself pass through.
        if (event.getEffect() == ModEffects.BLEEDING.get()
                && BleedingHelper.ownedDomainId(event.getEntity()) != null
                && !BleedingHelper.isDomainRemovalInProgress(event.getEntity())) {
            BleedingHelper.clearDomainExternalBackup(event.getEntity());
            event.setCanceled(true);
        }
    }

    /** Records externally applied Bleeding on a target that already carries domain Bleeding. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDomainBleedingAdded(MobEffectEvent.Added event) {
        // External Bleeding arriving while domain Bleeding is present goes to BleedingHelper,
        // together with its living source if there is one. The domain's own applications are
        // ignored here.
        if (event.getEffectInstance().m_19544_() != ModEffects.BLEEDING.get()
                || BleedingHelper.ownedDomainId(event.getEntity()) == null
                || BleedingHelper.isDomainApplicationInProgress(event.getEntity())) {
            return;
        }
        LivingEntity source = event.getEffectSource() instanceof LivingEntity living
                ? living : null;
        BleedingHelper.captureRawExternalWhileDomain(
                event.getEntity(), source, event.getEffectInstance());
    }

    private static void processSeaBoundaryTarget(ServerLevel level, LivingEntity target) {
        // Runs Sea boundary checks for one entity against every Sea of its level, each only on the
        // entity's partition tick. Time-stopped Seas and owners skip the check. A target outside
        // the band loses its stored position for that Sea, so a later approach starts fresh.
        // Elapsed time is profiled even when the level has no Seas.
        long started = System.nanoTime();
        Set<SeaOfOverwhelmingBloodEntity> domains = SEA_ACTIVE.get(level.m_46472_());
        if (domains == null || domains.isEmpty()) {
            HeavenRefiningBloodFormationProfiler.record(
                    HeavenRefiningBloodFormationProfiler.Stage.BOUNDARY,
                    System.nanoTime() - started);
            return;
        }
        for (SeaOfOverwhelmingBloodEntity domain : domains) {
            if (domain == null || domain.m_9236_() != level || domain.m_213877_()
                    || !domain.isActivePhase()
                    || TimeStasisHandler.isEntityStopped(domain)
                    || !shouldRunSeaBoundaryPartition(target.m_19879_(), domain.activeAge())) {
                continue;
            }
            Map<UUID, Vec3> previousPositions =
                    SEA_PREVIOUS_POSITIONS.get(domain.m_20148_());
            Vec3 previous = previousPositions == null
                    ? null : previousPositions.get(target.m_20148_());
            if (!isSeaBoundaryBandCandidate(
                    domain.center(), target.m_20182_(), previous, target.m_20184_())) {
                if (previousPositions != null) previousPositions.remove(target.m_20148_());
                continue;
            }
            LivingEntity owner = resolveOwner(level, domain);
            if (owner == null || TimeStasisHandler.isEntityStopped(owner)) continue;
            enforceSeaBoundaryForTarget(domain, owner, target, domain.activeAge());
        }
        HeavenRefiningBloodFormationProfiler.record(
                HeavenRefiningBloodFormationProfiler.Stage.BOUNDARY,
                System.nanoTime() - started);
    }

    /** GameTest entry to the boundary check run by the living tick handler. */
    public static void processSeaBoundaryForGameTest(
            ServerLevel level, LivingEntity target) {
        if (level == null || target == null || !target.m_6084_() || target.m_213877_()) return;
        processSeaBoundaryTarget(level, target);
    }

    public static boolean shouldRunSeaBoundaryPartition(int entityId, int activeAge) {
        // Spreads boundary work over four ticks. Entity 13 at age 9 gives 1 mod 4 on both sides,
        // so the check runs; at age 10 it does not. floorMod keeps negative inputs in 0..3.
        return Math.floorMod(entityId, SEA_BOUNDARY_PARTITIONS)
                == Math.floorMod(activeAge, SEA_BOUNDARY_PARTITIONS);
    }

    private static void startGlyphRainWave(
            SeaOfOverwhelmingBloodEntity domain, List<LivingEntity> candidates, int waveStartAge) {
        // Starts a glyph rain wave at an age that is a multiple of 100; age 300 is wave 3. Up to
        // four candidates each get a tracking glyph fact starting 18 blocks above them. Targets of
        // the previous wave sort last; the rest follow a hash of seed, wave and UUID, then entity
        // id, so the choice is deterministic yet rotates between waves. The packed facts replace
        // the old ones, and a write cue plays at each initial landing point.
        if (domain == null || candidates == null) return;
        Set<UUID> previousWave = new HashSet<>();
        for (HeavenRefiningBloodGlyphRainRules.GlyphFact fact
                : HeavenRefiningBloodGlyphRainRules.unpack(domain.glyphRainFacts())) {
            previousWave.add(fact.targetUuid());
        }
        int waveIndex = waveStartAge / 100;
        List<LivingEntity> ordered = new ArrayList<>(candidates);
        // Targets of the previous wave go last; the rest follow a seeded per-wave order.
        ordered.sort(Comparator
                .comparing((LivingEntity candidate) -> previousWave.contains(candidate.m_20148_()))
                .thenComparingLong(candidate ->
                        glyphRainOrder(domain.visualSeed(), waveIndex, candidate.m_20148_()))
                .thenComparingInt(Entity::m_19879_));

        List<HeavenRefiningBloodGlyphRainRules.GlyphFact> facts = new ArrayList<>(4);
        for (int slot = 0; slot < ordered.size() && slot < 4; slot++) {
            LivingEntity target = ordered.get(slot);
            Vec3 start = target.m_20182_().m_82520_(0.0D, 18.0D, 0.0D);
            facts.add(new HeavenRefiningBloodGlyphRainRules.GlyphFact(
                    target.m_20148_(), target.m_19879_(), waveStartAge, start,
                    2, HeavenRefiningBloodGlyphRainRules.Outcome.TRACKING, -1));
        }
        domain.setGlyphRainFacts(HeavenRefiningBloodGlyphRainRules.pack(facts));
        if (domain.m_9236_() instanceof ServerLevel level) {
            for (HeavenRefiningBloodGlyphRainRules.GlyphFact fact : facts) {
                SeaFormationSoundDirector.play(level,
                        HeavenRefiningBloodGlyphRainRules.initialLanding(fact),
                        SeaFormationSoundDirector.Cue.GLYPH_WRITE);
            }
        }
    }

    /** GameTest entry to startGlyphRainWave. */
    public static void startGlyphRainWaveForGameTest(
            SeaOfOverwhelmingBloodEntity domain, List<LivingEntity> candidates, int waveStartAge) {
        startGlyphRainWave(domain, candidates, waveStartAge);
    }

    private static void processGlyphRain(
            ServerLevel level, SeaOfOverwhelmingBloodEntity domain, LivingEntity owner,
            int activeAge) {
        // Advances each glyph of the current wave. HIT and MISS are final, and other glyphs wait
        // for their slot's birth age. A tracking glyph whose target died, vanished or left the Sea
        // becomes LOST_TARGET. A still-tracking glyph hits when the target's m_20191_ box, grown
        // by 0.34, contains the glyph position. Hits add 3 formation stacks with a sound, and
        // facts are repacked only when something changed.
        List<HeavenRefiningBloodGlyphRainRules.GlyphFact> current =
                HeavenRefiningBloodGlyphRainRules.unpack(domain.glyphRainFacts());
        if (current.isEmpty()) return;

        List<HeavenRefiningBloodGlyphRainRules.GlyphFact> updated = new ArrayList<>(current);
        List<LivingEntity> hits = new ArrayList<>(4);
        boolean changed = false;
        for (int slot = 0; slot < current.size(); slot++) {
            HeavenRefiningBloodGlyphRainRules.GlyphFact fact = current.get(slot);
            if (fact.outcome() == HeavenRefiningBloodGlyphRainRules.Outcome.HIT
                    || fact.outcome() == HeavenRefiningBloodGlyphRainRules.Outcome.MISS) {
                continue;
            }
            int birthAge = HeavenRefiningBloodGlyphRainRules.birthAge(fact, slot);
            if (activeAge < birthAge) continue;
            Entity resolved = level.m_8791_(fact.targetUuid());
            LivingEntity target = resolved instanceof LivingEntity living ? living : null;
            boolean valid = target != null && target.m_6084_() && !target.m_213877_()
                    && isInsideSea(domain, target.m_20182_());
            if (!valid && fact.outcome() == HeavenRefiningBloodGlyphRainRules.Outcome.TRACKING) {
                fact = fact.withOutcome(
                        HeavenRefiningBloodGlyphRainRules.Outcome.LOST_TARGET, -1);
                updated.set(slot, fact);
                changed = true;
            } else if (valid && fact.targetEntityId() != target.m_19879_()) {
                // The UUID now resolves to a different runtime id; store the current one.
                fact = fact.withTargetEntityId(target.m_19879_());
                updated.set(slot, fact);
                changed = true;
            }
            int local = activeAge - birthAge;
            if (valid && fact.outcome() == HeavenRefiningBloodGlyphRainRules.Outcome.TRACKING) {
                Vec3 glyph = HeavenRefiningBloodGlyphRainRules.position(
                        fact, slot, activeAge, target.m_20182_(), target.m_20206_());
                if (target.m_20191_().m_82400_(0.34D).m_82390_(glyph)) {
                    updated.set(slot, fact.withOutcome(
                            HeavenRefiningBloodGlyphRainRules.Outcome.HIT, activeAge));
                    hits.add(target);
                    changed = true;
                    continue;
                }
            }
            // Example: with birth age 400, a glyph still unresolved at age 422 is marked MISS,
            // including one that lost its target.
            if (local >= 22) {
                updated.set(slot, fact.withOutcome(
                        HeavenRefiningBloodGlyphRainRules.Outcome.MISS, activeAge));
                changed = true;
            }
        }
        if (!hits.isEmpty()) {
            for (LivingEntity target : hits) {
                BleedingHelper.addUnavoidableFormationStacks(target, owner,
                        Spell.SEA_OF_OVERWHELMING_BLOOD, 3, 100);
                SeaFormationSoundDirector.play(
                        level, target.m_20182_(), SeaFormationSoundDirector.Cue.GLYPH_HIT);
            }
        }
        if (changed) domain.setGlyphRainFacts(HeavenRefiningBloodGlyphRainRules.pack(updated));
    }

    /** GameTest entry to processGlyphRain. */
    public static void processGlyphRainForGameTest(
            ServerLevel level, SeaOfOverwhelmingBloodEntity domain, LivingEntity owner, int activeAge) {
        processGlyphRain(level, domain, owner, activeAge);
    }

    private static long glyphRainOrder(int seed, int waveIndex, UUID targetId) {
        // Deterministic 64-bit ordering key. Seed, wave index and both UUID halves are combined
        // linearly, then mixed by three xor-shift and multiply rounds so small input changes
        // reorder targets; the same inputs always give the same key.
        long value = (long) seed * -7046029254386353131L
                + (long) waveIndex * -4658895280553007687L
                + targetId.getMostSignificantBits() * 31L
                + targetId.getLeastSignificantBits();
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state lives as long as the class, so every index is emptied when the server
        // stops. Each boss bar gets m_7706_ before the map is dropped.
        MYRIAD_ACTIVE.clear();
        SEA_ACTIVE.clear();
        MYRIAD_BY_OWNER.clear();
        SEA_BY_OWNER.clear();
        FORCED_CHUNKS.clear();
        PENDING_DEPLOYMENTS.clear();
        SEA_BOSS_BARS.values().forEach(ServerBossEvent::m_7706_);
        SEA_BOSS_BARS.clear();
        SEA_PREVIOUS_POSITIONS.clear();
        SEA_BOUNDARY_HIT_TICKS.clear();
    }

    /**
     * Releases every blood domain in one GameTest level and drops the level's
     * runtime indexes.
     */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) return;
        for (MyriadBloodReversionEntity domain : new ArrayList<>(activeMyriadDomains(level))) {
            finishMyriad(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
        }
        for (SeaOfOverwhelmingBloodEntity domain : new ArrayList<>(activeSeaDomains(level))) {
            finishSea(domain, AbstractBloodDomainEntity.ReleaseReason.TEST_CLEANUP);
        }

        // Discard every domain entity still in the level and release its forced chunks.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof MyriadBloodReversionEntity domain) {
                releaseForcedChunks(domain);
                domain.discardImmediately();
            } else if (entity
                    instanceof SeaOfOverwhelmingBloodEntity domain) {
                releaseForcedChunks(domain);
                domain.discardImmediately();
            }
        }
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
        // Owner entries pointing at domains in this level are dropped whatever their state.
        MYRIAD_BY_OWNER.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
        SEA_BY_OWNER.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
    }

    /** GameTest check for a domain's held forced-chunk tickets. */
    public static boolean hasForcedChunksForGameTest(AbstractBloodDomainEntity domain) {
        return domain != null && FORCED_CHUNKS.containsKey(domain.m_20148_());
    }

    public static long formationHarvestReward(@Nullable LivingEntity victim) {
        Realm realm;
        int loose_immortal_tribulations = 0;
        // Reward for a kill inside a Sea, by victim realm; a null victim gives 0. Players read
        // their cultivation data (mortal if absent), wandering cultivators and soul reapers report
        // their realm, and anything else counts as mortal. Mortals give Mth.m_14167_ of m_21233_,
        // at least 1. A loose immortal gives 9000 plus 1000 per tribulation, counting at least
        // one: 0 or 1 gives 10000, 3 gives 12000. A true immortal gives 15000; any other realm
        // gives 100 per ordinal, at least 100, so ordinal 4 gives 400.
        if (victim == null) return 0L;
        if (victim instanceof ServerPlayer player) {
            realm = Realm.MORTAL;
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data != null) {
                realm = data.getRealm();
                loose_immortal_tribulations = data.getLooseImmortalTribulations();
            }
        } else if (victim instanceof WanderingCultivatorEntity npc) {
            realm = npc.getRealm();
            loose_immortal_tribulations = npc.getLooseImmortalTribulations();
        } else if (victim instanceof SoulReaperEntity reaper) {
            realm = reaper.getRealm();
        } else {
            realm = Realm.MORTAL;
        }
        if (realm == Realm.MORTAL) {
            return Math.max(1L, Mth.m_14167_(victim.m_21233_()));
        }
        if (realm == Realm.LOOSE_IMMORTAL) {
            return 9000L + Math.max(1, loose_immortal_tribulations) * 1000L;
        }
        if (realm == Realm.TRUE_IMMORTAL) return 15000L;
        return Math.max(100L, realm.ordinal() * 100L);
    }

    /** Credits a kill inside the Sea to the formation owner: cultivation progress for
     *  players, Qi for wandering cultivators. */
    private static void grantFormationHarvest(LivingEntity owner, LivingEntity victim) {
        long reward = formationHarvestReward(victim);
        if (owner instanceof ServerPlayer player) {
            // The progress update, sync and harvest message happen only when the player's
            // capability is present.
            CultivationCapability.get(player).ifPresent(data -> {
                data.setCultivationProgress(data.getCultivationProgress() + reward);
                CapabilityEvents.syncToClient(player);
                player.m_5661_(Component.m_237110_(
                        "message.teldavo_cultivation.sea_of_overwhelming_blood.harvest",
                        reward), true);
            });
        } else if (owner instanceof WanderingCultivatorEntity npc) {
            npc.addQi(reward);
        }
    }

    /**
     * Shared outcome codes for preflight, placement and casts. notifyFailure maps each non-success
     * value to a message suffix.
     */
    public enum FailureReason {
        SUCCESS,
        CASTER_LOCKED,
        ACTIVE_DOMAIN,
        INVALID_GROUND,
        ENEMY_DOME,
        CAPACITY,
        SPAWN_REJECTED
    }

    /**
     * A failure carries no domain; a success carries the deployed domain with reason SUCCESS.
     */
    public record CastResult<T extends AbstractBloodDomainEntity>(
            boolean success, FailureReason reason, @Nullable T domain) {
        static <T extends AbstractBloodDomainEntity> CastResult<T> failure(FailureReason reason) {
            return new CastResult<>(false, reason, null);
        }

        static <T extends AbstractBloodDomainEntity> CastResult<T> success(T domain) {
            return new CastResult<>(true, FailureReason.SUCCESS, domain);
        }

        @Nullable
        public T domain() {
            return domain;
        }
    }

    public record PlacementResult(FailureReason reason, @Nullable Vec3 center) {
        public boolean success() {
            // A placement succeeds only with SUCCESS and a non-null center.
            return reason == FailureReason.SUCCESS && center != null;
        }

        static PlacementResult failure(FailureReason reason) {
            return new PlacementResult(reason, null);
        }

        @Nullable
        public Vec3 center() {
            return center;
        }
    }

    /**
     * Lets arbitrateOwner finish the losing domain with the type-specific finish method.
     */
    @FunctionalInterface
    private interface DomainFinisher<T extends AbstractBloodDomainEntity> {
        void finish(T domain, AbstractBloodDomainEntity.ReleaseReason reason);
    }

    /**
     * One forced chunk column, stored with its level so unforce targets the right level. Record
     * equality lets ensureForcedChunks compare the desired and held sets directly.
     */
    private record ForcedChunk(ServerLevel level, int x, int z) {
    }

    /**
     * Squared distance in the x-z plane only, for cylinder-style range checks where height is
     * bounded separately.
     */
    private static double horizontalDistanceSqr(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    private static double horizontalDistance(Vec3 a, Vec3 b) {
        return Math.sqrt(horizontalDistanceSqr(a, b));
    }

    private static boolean finite(Vec3 value) {
        // Rejects null and NaN or infinite coordinates before they reach block math.
        return value != null && Double.isFinite(value.f_82479_)
                && Double.isFinite(value.f_82480_) && Double.isFinite(value.f_82481_);
    }

    private static SoundSource soundSource(LivingEntity owner) {
        // Sounds from players go to the players channel; everything else goes to hostile.
        return owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }
}
