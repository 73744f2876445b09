/*
 * Runs the lifecycle of one sacred tree per caster. A cast launches a seed entity, and the seed's
 * block impact spawns a tree controller. Join, leave, death, logout and server-stop events keep
 * in-memory indexes in step with the persisted ledger in KunlunSacredTreeLifecycleData. Players
 * and wandering cultivator NPCs pass shared caster checks, then launchSeed reserves a ticket and
 * records the seed as the owner's pending seed. onSeedImpact clamps an anchor, checks the border,
 * the loaded chunk and sect domes, spawns the controller with its join hook suppressed, and has
 * the ledger accept it before it becomes the owner's current tree. Four static concurrent
 * collections hold this shared state and are cleared when the server stops.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.registry.ModEntities;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/** 昆仑灵树：每个施法者唯一的树控制器与种子生命周期。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class KunlunSacredTreeHandler {
    public static final int QI_COST = 65;
    /**
     * Substituted when the owner's random draw in onSeedImpact is zero, so the controller is
     * always configured with a non-zero seed there.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1263752274;

    /**
     * Per-dimension sets of controllers registered by this handler, read by trackedTrees and
     * ownsTrackedTreePlacement; onControllerCleaned drops a set once it becomes empty.
     */
    private static final Map<ResourceKey<Level>, Set<KunlunSacredTreeEntity>> TRACKED_TREES =
        new ConcurrentHashMap<>();
    /**
     * Owner UUID to the controller the ledger accepted as current; removals use remove(key,
     * value), so a stale controller never evicts a newer one stored under the same owner.
     */
    private static final Map<UUID, KunlunSacredTreeEntity> CURRENT_BY_OWNER =
        new ConcurrentHashMap<>();
    /**
     * At most one in-flight seed per owner: a new cast discards the previous one, and impact,
     * leave, death and logout remove the entry.
     */
    private static final Map<UUID, KunlunSacredTreeSeedEntity> PENDING_SEED_BY_OWNER =
        new ConcurrentHashMap<>();
    // Controllers being spawned by this handler; their join event must not re-run onControllerSeen.
    private static final Set<UUID> PENDING_CONTROLLER_ADMISSION = ConcurrentHashMap.newKeySet();

    private KunlunSacredTreeHandler() {}

    /**
     * SUCCESS doubles as the "no failure" value that the preflight checks return.
     */
    public enum FailureReason { SUCCESS, ENEMY_DOME, CASTER_LOCKED, SPAWN_REJECTED }

    public record CastResult(boolean success, FailureReason reason,
        @Nullable KunlunSacredTreeSeedEntity seed) {
        private static CastResult failure(FailureReason reason) {
            // A null reason is coerced to SPAWN_REJECTED, so every failure carries a concrete
            // reason and a null seed.
            return new CastResult(false, reason == null ? FailureReason.SPAWN_REJECTED : reason,
                null);
        }
    }

    /**
     * Caster state is checked first, so a null, m_6084_-false or restrained caster yields
     * CASTER_LOCKED; only then must the caster's dimension allow deploying this spell.
     */
    public static FailureReason preflightPlayer(@Nullable ServerPlayer caster) {
        FailureReason failure = casterFailure(caster);
        if (failure != FailureReason.SUCCESS) return failure;
        return caster != null
            && InnerWorldDeploymentRules.canDeploy(caster.m_9236_(), Spell.KUNLUN_SACRED_TREE)
            ? FailureReason.SUCCESS : FailureReason.SPAWN_REJECTED;
    }

    public static CastResult castPlayer(@Nullable ServerPlayer caster) {
        FailureReason failure = preflightPlayer(caster);
        if (failure != FailureReason.SUCCESS || caster == null) return CastResult.failure(failure);
        return launchSeed(caster.m_284548_(), caster, caster.m_20154_());
    }

    /**
     * Short-circuit chain: the realm ordinal must be at least TRIBULATION_TRANSCENDENCE, the
     * caster must be unlocked, m_20280_ to the target must be at most 48 * 48 = 2304, the level
     * must be a deployable ServerLevel, and SummonOwnerRules must allow harming the target.
     */
    public static boolean canNpcCast(@Nullable WanderingCultivatorEntity caster,
        @Nullable LivingEntity target) {
        return caster != null && target != null
            && caster.getRealm().ordinal() >= Realm.TRIBULATION_TRANSCENDENCE.ordinal()
            && casterFailure(caster) == FailureReason.SUCCESS
            && caster.m_20280_(target) <= 48.0 * 48.0
            && caster.m_9236_() instanceof ServerLevel level
            && InnerWorldDeploymentRules.canDeploy(level, Spell.KUNLUN_SACRED_TREE)
            && SummonOwnerRules.canHarm(level, caster, target);
    }

    public static boolean canNpcCastAtTarget(@Nullable WanderingCultivatorEntity caster,
        @Nullable LivingEntity target) {
        return canNpcCast(caster, target);
    }

    public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster,
        @Nullable LivingEntity target) {
        // Every NPC rejection, including deployment or harm rules, is reported as CASTER_LOCKED,
        // whereas the player path reports SPAWN_REJECTED for a blocked dimension.
        if (!canNpcCast(caster, target) || caster == null || target == null
            || !(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        // Aims 0.35 below the target's m_20182_ point from the caster's m_146892_ point; a target
        // at y = 64 is aimed at y = 63.65.
        Vec3 targetPoint = target.m_20182_().m_82520_(0.0, -0.35, 0.0);
        Vec3 direction = targetPoint.m_82546_(caster.m_146892_());
        return launchSeed(level, caster, direction);
    }

    private static CastResult launchSeed(ServerLevel level, LivingEntity caster, Vec3 direction) {
        // launchSeed repeats the deployment and caster checks, so it rejects bad input on its own
        // whichever caller reaches it.
        if (level == null || caster == null
            || !InnerWorldDeploymentRules.canDeploy(level, Spell.KUNLUN_SACRED_TREE)) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        FailureReason failure = casterFailure(caster);
        if (failure != FailureReason.SUCCESS) return CastResult.failure(failure);

        // Removing before spawning keeps a single pending seed per owner; the old seed is
        // discarded only if m_213877_ is still false for it.
        KunlunSacredTreeSeedEntity previousSeed = PENDING_SEED_BY_OWNER.remove(caster.m_20148_());
        if (previousSeed != null && !previousSeed.m_213877_()) previousSeed.m_146870_();

        // Game time is clamped to at least 1, so a level at time 0 passes 1. The returned ticket
        // orders an owner's seeds, and onEntityJoin keeps the higher one.
        long ticket = KunlunSacredTreeLifecycleData.reserveSeedTicket(
            level.m_7654_(), caster.m_20148_(), Math.max(1L, level.m_46467_()));
        KunlunSacredTreeSeedEntity seed = new KunlunSacredTreeSeedEntity(level, caster);
        seed.configure(caster, ticket, direction);
        // A false m_7967_ or an already-m_213877_ seed is discarded and not recorded, which leaves
        // the owner with no pending seed, since the previous one was removed above.
        if (!level.m_7967_(seed) || seed.m_213877_()) {
            seed.m_146870_();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // The seed's join hook may already have stored this same seed; storing it again changes
        // nothing.
        PENDING_SEED_BY_OWNER.put(caster.m_20148_(), seed);
        // Only these two caster types trigger the dharma body manifestation; other LivingEntity
        // casters skip it.
        if (caster instanceof ServerPlayer player) {
            DharmaBodyManifestationHandler.trigger(player);
        } else if (caster instanceof WanderingCultivatorEntity npc) {
            DharmaBodyManifestationHandler.trigger(npc);
        }
        level.m_8767_(ParticleTypes.f_123749_, seed.m_20185_(), seed.m_20186_(), seed.m_20189_(), 10,
            0.15, 0.15, 0.15, 0.05);
        level.m_5594_(null, seed.m_20183_(), SoundEvents.f_11839_,
            SoundSource.PLAYERS, 0.65F, 1.25F);
        return new CastResult(true, FailureReason.SUCCESS, seed);
    }

    /**
     * Returns silently, with no message, when the seed's m_19749_ is not a living entity, that
     * owner fails the m_6084_ or m_213877_ checks, the owner is in another level, or the dimension
     * disallows the spell.
     */
    public static void onSeedImpact(ServerLevel level,
        KunlunSacredTreeSeedEntity seed, BlockHitResult hit) {
        if (level == null || seed == null || hit == null || seed.m_213877_()
            || !(seed.m_19749_() instanceof LivingEntity owner)
            || !owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != level
            || !InnerWorldDeploymentRules.canDeploy(level, Spell.KUNLUN_SACRED_TREE)) return;
        UUID ownerId = owner.m_20148_();
        long ticket = seed.seedTicket();
        UUID reservedOwner = seed.ticketOwnerUuid();
        // The pending entry is cleared under the ticket's owner and, further down, under the
        // current owner. Both removals are conditional on the entry still being this seed, so a
        // newer cast's seed survives.
        if (reservedOwner != null) PENDING_SEED_BY_OWNER.remove(reservedOwner, seed);
        // If m_19749_ no longer matches the ticket owner, a fresh ticket is reserved for the
        // current owner and moved onto the seed, so the later ledger claim is made under that
        // owner.
        if (!ownerId.equals(seed.ticketOwnerUuid())) {
            ticket = KunlunSacredTreeLifecycleData.reserveSeedTicket(
                level.m_7654_(), ownerId, Math.max(1L, level.m_46467_()));
            seed.transferTicket(ownerId, ticket);
        }
        PENDING_SEED_BY_OWNER.remove(ownerId, seed);

        // The anchor is the block next to the hit block, one step toward the m_82434_ face that
        // was struck.
        BlockPos rawAnchor = hit.m_82425_().m_121945_(hit.m_82434_());
        // Y is clamped to [m_141937_() + 1, m_151558_() - 88]; with bounds of -64 and 320 the
        // range is -63..232, so a raw y of 250 becomes 232 and -64 becomes -63.
        int clampedY = Math.max(level.m_141937_() + 1,
            Math.min(rawAnchor.m_123342_(), level.m_151558_() - 80 - 8));
        BlockPos anchor = new BlockPos(rawAnchor.m_123341_(), clampedY, rawAnchor.m_123343_());
        AABB anchorCell = new AABB(anchor);
        // The anchor must pass the m_6857_ check and its chunk must be returned by m_7131_; chunk
        // coordinates use arithmetic shift, so x = -17 maps to chunk -2. Failure sends the owner
        // the "unavailable" message.
        if (!level.m_6857_().m_61937_(anchor)
            || level.m_7726_().m_7131_(anchor.m_123341_() >> 4, anchor.m_123343_() >> 4) == null) {
            notifyImpactFailure(owner, FailureReason.SPAWN_REJECTED);
            return;
        }
        // Sect domes are checked against the single anchor cell only; a refusal is reported as
        // ENEMY_DOME.
        if (!SectProtectionDomeHandler.canDeployAnchoredConstruct(
            level, owner, java.util.List.of(anchorCell))) {
            notifyImpactFailure(owner, FailureReason.ENEMY_DOME);
            return;
        }

        KunlunSacredTreeEntity controller =
            ModEntities.KUNLUN_SACRED_TREE.get().m_20615_(level);
        if (controller == null) {
            notifyImpactFailure(owner, FailureReason.SPAWN_REJECTED);
            return;
        }
        // The controller's seed comes from the owner's m_217043_ random source, so it differs per
        // cast.
        int deterministicSeed = owner.m_217043_().m_188502_();
        if (deterministicSeed == 0) deterministicSeed = NON_ZERO_SEED_FALLBACK;
        // The controller is configured with the owner's sect id, 0L and null; its predecessor link
        // is set afterwards from the ledger claim.
        controller.configure(owner, anchor, ticket, deterministicSeed,
            SectSavedData.get(level).sectIdOf(owner),
            0L,
            null);
        // The admission marker makes onEntityJoin skip onControllerSeen for this spawn, because
        // this method does the registration and claiming itself. The finally block removes the
        // marker even if m_7967_ throws.
        PENDING_CONTROLLER_ADMISSION.add(controller.m_20148_());
        boolean admitted;
        try {
            admitted = level.m_7967_(controller);
        } finally {
            PENDING_CONTROLLER_ADMISSION.remove(controller.m_20148_());
        }
        if (!admitted || controller.m_213877_()) {
            controller.m_146870_();
            notifyImpactFailure(owner, FailureReason.SPAWN_REJECTED);
            return;
        }
        // The ledger has the last word; a rejected claim discards the already-spawned controller
        // without messaging the owner.
        var claim = KunlunSacredTreeLifecycleData.claimController(
            level.m_7654_(), ownerId, ticket, controller.m_20148_());
        if (!claim.accepted()) {
            controller.m_146870_();
            return;
        }
        // Predecessor generation and controller come from the claim and are handed over before the
        // controller becomes current.
        controller.acceptPredecessor(claim.predecessorGeneration(), claim.predecessorController());
        // put returns the prior current controller; it is sent into REPLACED cleanup only if it is
        // a different instance with m_213877_ false, after the new one is registered.
        KunlunSacredTreeEntity predecessor = CURRENT_BY_OWNER.put(ownerId, controller);
        register(level, controller);
        if (predecessor != null && predecessor != controller && !predecessor.m_213877_()) {
            predecessor.beginCleanup(KunlunSacredTreeEntity.ReleaseReason.REPLACED);
        }
        spawnGerminationFeedback(level, anchor);
    }

    /**
     * Only players are messaged: ENEMY_DOME has its own key, and every other reason maps to the
     * "unavailable" key.
     */
    private static void notifyImpactFailure(LivingEntity owner, FailureReason failure) {
        if (owner instanceof ServerPlayer player) {
            String key = failure == FailureReason.ENEMY_DOME
                ? "message.teldavo_cultivation.kunlun_sacred_tree.enemy_dome"
                : "message.teldavo_cultivation.kunlun_sacred_tree.unavailable";
            player.m_5661_(Component.m_237115_(key), true);
        }
    }

    /**
     * Two particle bursts centred on the anchor block (+0.5 on each axis) plus one sound at the
     * anchor.
     */
    private static void spawnGerminationFeedback(ServerLevel level, BlockPos anchor) {
        level.m_8767_(ParticleTypes.f_123748_, anchor.m_123341_() + 0.5, anchor.m_123342_() + 0.5,
            anchor.m_123343_() + 0.5, 28, 0.8, 0.5, 0.8, 0.08);
        level.m_8767_(ParticleTypes.f_123749_, anchor.m_123341_() + 0.5, anchor.m_123342_() + 0.5,
            anchor.m_123343_() + 0.5, 36, 1.0, 0.6, 1.0, 0.1);
        level.m_5594_(null, anchor, SoundEvents.f_144074_,
            SoundSource.PLAYERS, 1.0F, 0.72F);
    }

    /**
     * CASTER_LOCKED is returned for a null caster, a caster failing m_6084_ or m_213877_, one
     * outside a ServerLevel, or one held by any of the five restraint handlers; otherwise SUCCESS.
     */
    private static FailureReason casterFailure(@Nullable LivingEntity caster) {
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
            || !(caster.m_9236_() instanceof ServerLevel)) return FailureReason.CASTER_LOCKED;
        return SpiritLockHandler.isEntityLocked(caster)
            || TimeStasisHandler.isEntityStopped(caster)
            || WaterPrisonHandler.isImprisoned(caster)
            || SoulHookHandler.isActionLocked(caster)
            || IceShellRestraintHandler.isRestrained(caster)
                ? FailureReason.CASTER_LOCKED : FailureReason.SUCCESS;
    }

    @Nullable public static KunlunSacredTreeEntity activeTree(@Nullable Entity owner) {
        return owner == null ? null : activeTree(owner.m_20148_());
    }

    /**
     * Prunes lazily: a stored tree that is m_213877_ or cleaning is removed with remove(key,
     * value), and null is returned.
     */
    @Nullable public static KunlunSacredTreeEntity activeTree(@Nullable UUID ownerId) {
        if (ownerId == null) return null;
        KunlunSacredTreeEntity tree = CURRENT_BY_OWNER.get(ownerId);
        if (tree != null && !tree.m_213877_() && !tree.isCleaning()) return tree;
        if (tree != null) CURRENT_BY_OWNER.remove(ownerId, tree);
        return null;
    }

    /**
     * Same lazy pruning for seeds: an m_213877_ seed is dropped from the map and null returned.
     */
    @Nullable public static KunlunSacredTreeSeedEntity pendingSeed(@Nullable Entity owner) {
        if (owner == null) return null;
        KunlunSacredTreeSeedEntity seed = PENDING_SEED_BY_OWNER.get(owner.m_20148_());
        if (seed != null && !seed.m_213877_()) return seed;
        if (seed != null) PENDING_SEED_BY_OWNER.remove(owner.m_20148_(), seed);
        return null;
    }

    /**
     * Same ordering as trackedTrees, minus trees already in cleanup.
     */
    public static java.util.List<KunlunSacredTreeEntity> activeTrees(ServerLevel level) {
        return trackedTrees(level).stream().filter(tree -> !tree.isCleaning()).toList();
    }

    /**
     * Returns an immutable snapshot without m_213877_ trees, ordered by generation and then UUID
     * so callers see a stable order; a null level or an absent set gives an empty list.
     */
    public static java.util.List<KunlunSacredTreeEntity> trackedTrees(ServerLevel level) {
        if (level == null) return java.util.List.of();
        Set<KunlunSacredTreeEntity> tracked = TRACKED_TREES.get(level.m_46472_());
        if (tracked == null || tracked.isEmpty()) return java.util.List.of();
        return tracked.stream()
            .filter(tree -> !tree.m_213877_())
            .sorted(Comparator.comparingLong(KunlunSacredTreeEntity::generation)
                .thenComparing(Entity::m_20148_)).toList();
    }

    public static boolean ownsDurableTreePlacement(@Nullable ServerLevel level,
        @Nullable BlockPos pos, @Nullable BlockState currentState) {
        return level != null && pos != null && currentState != null
            && KunlunSacredTreeLifecycleData.ownsDurableTreePlacement(level, pos, currentState);
    }

    /**
     * The durable ledger is asked first; in-memory trees are consulted only when it declines.
     */
    public static boolean ownsTrackedTreePlacement(@Nullable ServerLevel level,
        @Nullable BlockPos pos, @Nullable BlockState currentState) {
        if (level == null || pos == null || currentState == null) return false;
        if (ownsDurableTreePlacement(level, pos, currentState)) return true;
        // In-memory trees are consulted only for an already-loaded chunk; this never loads a chunk.
        net.minecraft.world.level.chunk.LevelChunk loaded =
            level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (loaded == null) return false;
        Set<KunlunSacredTreeEntity> tracked = TRACKED_TREES.get(level.m_46472_());
        if (tracked == null || tracked.isEmpty()) return false;
        for (KunlunSacredTreeEntity tree : tracked) {
            if (tree != null && !tree.m_213877_()
                && tree.ownsCurrentPlacedState(pos, currentState)) return true;
        }
        return false;
    }

    /**
     * Reads the current block state from the loaded chunk; an unloaded chunk answers false without
     * being fetched.
     */
    public static boolean ownsTrackedTreePlacement(@Nullable ServerLevel level,
        @Nullable BlockPos pos) {
        if (level == null || pos == null) return false;
        net.minecraft.world.level.chunk.LevelChunk generic =
            level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return generic != null && ownsTrackedTreePlacement(level, pos, generic.m_8055_(pos));
    }

    /**
     * Filters the owner-keyed map to live seeds in this level and sorts them by UUID.
     */
    public static java.util.List<KunlunSacredTreeSeedEntity> pendingSeeds(ServerLevel level) {
        if (level == null) return java.util.List.of();
        return PENDING_SEED_BY_OWNER.values().stream()
            .filter(seed -> seed.m_9236_() == level && !seed.m_213877_())
            .sorted(Comparator.comparing(Entity::m_20148_)).toList();
    }

    /**
     * Handles controllers that join a level outside onSeedImpact. Registration comes first, so
     * even a tree sent to cleanup stays tracked until onControllerCleaned. A tree with no owner
     * gets LEGACY_MIGRATION cleanup; one the ledger no longer lists as current gets REPLACED;
     * otherwise it becomes current unless it is already cleaning.
     */
    public static void onControllerSeen(ServerLevel level, KunlunSacredTreeEntity tree) {
        if (level == null || tree == null || tree.m_213877_()) return;
        register(level, tree);
        tree.reconcileDurablePlacementClaims(level);
        var owner = tree.ownerUuid();
        if (owner.isEmpty()) {
            tree.beginCleanup(KunlunSacredTreeEntity.ReleaseReason.LEGACY_MIGRATION);
            return;
        }
        if (!KunlunSacredTreeLifecycleData.isCurrent(
            level.m_7654_(), owner.get(), tree.generation(), tree.m_20148_())) {
            tree.beginCleanup(KunlunSacredTreeEntity.ReleaseReason.REPLACED);
            return;
        }
        if (!tree.isCleaning()) CURRENT_BY_OWNER.put(owner.get(), tree);
    }

    /**
     * Releases the controller's ledger placements, drops it from its dimension's set (removing the
     * set conditionally once empty), and clears the owner entry only if it still points at this
     * tree.
     */
    public static void onControllerCleaned(ServerLevel level, KunlunSacredTreeEntity tree) {
        if (level == null || tree == null) return;
        KunlunSacredTreeLifecycleData.releaseControllerPlacements(level.m_7654_(), tree.m_20148_());
        Set<KunlunSacredTreeEntity> tracked = TRACKED_TREES.get(level.m_46472_());
        if (tracked != null) {
            tracked.remove(tree);
            if (tracked.isEmpty()) TRACKED_TREES.remove(level.m_46472_(), tracked);
        }
        tree.ownerUuid().ifPresent(owner -> CURRENT_BY_OWNER.remove(owner, tree));
    }

    /**
     * Creates the per-dimension concurrent set on first use.
     */
    private static void register(ServerLevel level, KunlunSacredTreeEntity tree) {
        TRACKED_TREES.computeIfAbsent(level.m_46472_(),
            ignored -> ConcurrentHashMap.newKeySet()).add(tree);
    }

    /**
     * For seeds, a live pending seed with a strictly higher ticket wins and the joining seed is
     * discarded; otherwise the joining seed becomes pending and the older live one is discarded.
     * With existing ticket 7, a joining seed with ticket 5 is dropped, while ticket 9 replaces it;
     * equal tickets favour the joiner.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof KunlunSacredTreeEntity tree) {
            if (!PENDING_CONTROLLER_ADMISSION.contains(tree.m_20148_())) {
                onControllerSeen(level, tree);
            }
        } else if (event.getEntity() instanceof KunlunSacredTreeSeedEntity seed
            && seed.m_19749_() instanceof LivingEntity owner) {
            UUID ownerId = owner.m_20148_();
            KunlunSacredTreeSeedEntity existing =
                PENDING_SEED_BY_OWNER.get(ownerId);
            if (existing != null && !existing.m_213877_()
                && existing.seedTicket() > seed.seedTicket()) {
                if (existing != seed) seed.m_146870_();
                return;
            }
            PENDING_SEED_BY_OWNER.put(ownerId, seed);
            if (existing != null && existing != seed && !existing.m_213877_()) existing.m_146870_();
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        // Leaving only drops in-memory references; ledger placements are kept, and a rejoining
        // tree is re-registered through onControllerSeen.
        if (event.getEntity() instanceof KunlunSacredTreeEntity tree
            && event.getLevel() instanceof ServerLevel level) {
            Set<KunlunSacredTreeEntity> tracked = TRACKED_TREES.get(level.m_46472_());
            if (tracked != null) tracked.remove(tree);
            tree.ownerUuid().ifPresent(owner -> CURRENT_BY_OWNER.remove(owner, tree));
        } else if (event.getEntity() instanceof KunlunSacredTreeSeedEntity seed) {
            // Seeds are unindexed under their ticket owner, and only while the entry is still this
            // seed.
            UUID owner = seed.ticketOwnerUuid();
            if (owner != null) PENDING_SEED_BY_OWNER.remove(owner, seed);
        }
    }

    /**
     * Fires for every living entity's death; retireOwner runs with its UUID whether or not it owns
     * a tree.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOwnerDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_() instanceof ServerLevel level) {
            retireOwner(level, event.getEntity().m_20148_(),
                KunlunSacredTreeEntity.ReleaseReason.OWNER_LOST);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().m_9236_() instanceof ServerLevel level) {
            retireOwner(level, event.getEntity().m_20148_(),
                KunlunSacredTreeEntity.ReleaseReason.OWNER_LOST);
        }
    }

    /**
     * The ledger is retired first, then the current tree begins cleanup and any pending seed is
     * removed and discarded. The CURRENT_BY_OWNER entry is left for activeTree,
     * onControllerCleaned or onEntityLeave to clear.
     */
    private static void retireOwner(ServerLevel level, UUID owner,
        KunlunSacredTreeEntity.ReleaseReason reason) {
        KunlunSacredTreeLifecycleData.retireCurrent(level.m_7654_(), owner);
        KunlunSacredTreeEntity tree = CURRENT_BY_OWNER.get(owner);
        if (tree != null && !tree.m_213877_()) tree.beginCleanup(reason);
        KunlunSacredTreeSeedEntity seed = PENDING_SEED_BY_OWNER.remove(owner);
        if (seed != null && !seed.m_213877_()) seed.m_146870_();
    }

    /**
     * Empties all four static collections so entity references do not outlive the server.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TRACKED_TREES.clear();
        CURRENT_BY_OWNER.clear();
        PENDING_SEED_BY_OWNER.clear();
        PENDING_CONTROLLER_ADMISSION.clear();
    }

    /** GameTest-only live deployment that uses the same lifecycle authority without a projectile. */
    public static KunlunSacredTreeEntity deployForGameTest(ServerLevel level,
        LivingEntity owner, BlockPos anchor, int deterministicSeed) {
        // Follows onSeedImpact without the projectile, anchor clamp, border, chunk or dome checks.
        // Failures return null, and the previous tree is sent to REPLACED cleanup without the
        // m_213877_ check, before this tree is registered.
        if (level == null || owner == null || anchor == null) return null;
        UUID ownerId = owner.m_20148_();
        long ticket = KunlunSacredTreeLifecycleData.reserveSeedTicket(
            level.m_7654_(), ownerId, Math.max(1L, level.m_46467_()));
        KunlunSacredTreeEntity tree = ModEntities.KUNLUN_SACRED_TREE.get().m_20615_(level);
        if (tree == null) return null;
        tree.configure(owner, anchor, ticket, deterministicSeed,
            SectSavedData.get(level).sectIdOf(owner),
            0L, null);
        PENDING_CONTROLLER_ADMISSION.add(tree.m_20148_());
        boolean admitted;
        try {
            admitted = level.m_7967_(tree);
        } finally {
            PENDING_CONTROLLER_ADMISSION.remove(tree.m_20148_());
        }
        if (!admitted) return null;
        var claim = KunlunSacredTreeLifecycleData.claimController(
            level.m_7654_(), ownerId, ticket, tree.m_20148_());
        if (!claim.accepted()) {
            tree.m_146870_();
            return null;
        }
        tree.acceptPredecessor(claim.predecessorGeneration(), claim.predecessorController());
        KunlunSacredTreeEntity previous = CURRENT_BY_OWNER.put(ownerId, tree);
        if (previous != null && previous != tree) previous.beginCleanup(
            KunlunSacredTreeEntity.ReleaseReason.REPLACED);
        register(level, tree);
        return tree;
    }

    /** GameTest-only fixture cleanup for the given level. */
    public static void clearForGameTest(ServerLevel level) {
        // Discards this level's seeds, drains cleanup for each tracked tree while collecting
        // owners, resets the ledger for owners left with no live tree whose ledgerSize is above
        // zero, then drops any remaining pending entries for the level.
        if (level == null) return;
        // Iterates a copy so that discarding seeds, and any map changes that follow, do not
        // disturb the loop.
        for (KunlunSacredTreeSeedEntity seed : java.util.List.copyOf(PENDING_SEED_BY_OWNER.values())) {
            if (seed.m_9236_() == level && !seed.m_213877_()) seed.m_146870_();
        }
        Set<UUID> owners = ConcurrentHashMap.newKeySet();
        for (KunlunSacredTreeEntity tree : trackedTrees(level)) {
            tree.ownerUuid().ifPresent(owners::add);
            tree.drainLoadedCleanupForGameTest();
        }
        for (UUID owner : owners) {
            // trackedTrees is queried again after draining, so only trees still holding ledger
            // entries keep their owner's ledger from being reset.
            boolean stillPending = trackedTrees(level).stream()
                .anyMatch(tree -> tree.ownerUuid().filter(owner::equals).isPresent()
                    && !tree.m_213877_() && tree.ledgerSize() > 0);
            if (!stillPending) KunlunSacredTreeLifecycleData.resetOwnerForGameTest(
                level.m_7654_(), owner);
        }
        PENDING_SEED_BY_OWNER.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
    }

    /** Retires a persisted test fixture tree. */
    public static void retirePersistedFixtureOnJoin(KunlunSacredTreeEntity tree) {
        // A null tree is ignored; otherwise cleanup starts with TEST_CLEANUP as the reason.
        if (tree != null) tree.beginCleanup(KunlunSacredTreeEntity.ReleaseReason.TEST_CLEANUP);
    }
}
