/*
 * Runs the Kunlun Sacred Tree spell on the server, from the cast through to the tree's retirement.
 * A player, NPC or maid cast passes the shared caster checks and launches a seed that carries a
 * ticket reserved in KunlunSacredTreeLifecycleData. When the seed hits a block, onSeedImpact
 * clamps an anchor, checks the border, the loaded chunk and the protection domes, spawns the tree
 * and claims the owner's controller slot with that ticket; a displaced tree is sent to cleanup.
 * Static concurrent maps hold the trees tracked per dimension, the current tree and the pending
 * seed per owner, spawns still being admitted, and root strike timestamps. Entity join and leave,
 * owner death, logout and server stop events keep these maps in step with the world, and the
 * lookups drop stale entries as they meet them.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.trial.InnerWorldDeploymentRules;
import com.teldavo.cultivation.entity.KunlunSacredTreeEntity;
import com.teldavo.cultivation.entity.KunlunSacredTreeSeedEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SyncKunlunRootStrikeReadyPacket;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModSounds;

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
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class KunlunSacredTreeHandler {
    public static final int QI_COST = 65;
    /**
     * Fixed non-zero substitute used when the owner's random draw for the tree's algorithm seed
     * comes out as zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 0x4B535452;
    /**
     * Minimum gap in game ticks between two accepted root strike requests from the same owner.
     */
    private static final int ROOT_STRIKE_REQUEST_COOLDOWN_TICKS = 2;
    /**
     * Trees per dimension key; each set is created on first register and removed by
     * onControllerCleaned once it is empty.
     */
    private static final Map<ResourceKey<Level>, Set<KunlunSacredTreeEntity>> TRACKED_TREES =
            new ConcurrentHashMap<>();
    /**
     * The owner's current tree as last seen here; activeTree drops an entry whose tree has been
     * flagged by m_213877_ or is cleaning.
     */
    private static final Map<UUID, KunlunSacredTreeEntity> CURRENT_BY_OWNER =
            new ConcurrentHashMap<>();
    /**
     * At most one seed in flight per owner; a newer launch or join discards the older seed.
     */
    private static final Map<UUID, KunlunSacredTreeSeedEntity> PENDING_SEED_BY_OWNER =
            new ConcurrentHashMap<>();
    /**
     * UUIDs of trees being added by this class; onEntityJoin skips onControllerSeen for them, so
     * its isCurrent check cannot run before claimController has recorded the tree.
     */
    private static final Set<UUID> PENDING_CONTROLLER_ADMISSION = ConcurrentHashMap.newKeySet();
    /**
     * Game time of each owner's last accepted root strike request, cleared by retireOwner.
     */
    private static final Map<UUID, Long> LAST_ROOT_STRIKE_REQUEST_TICK = new ConcurrentHashMap<>();

    private KunlunSacredTreeHandler() {
    }

    /**
     * Outcome codes shared by the preflight checks, the cast results and the impact failure
     * messages.
     */
    public enum FailureReason {
        SUCCESS, ENEMY_DOME, CASTER_LOCKED, SPAWN_REJECTED
    }

    /**
     * Runs the shared caster checks first, so a dead or locked player reports CASTER_LOCKED; only
     * a caster who passes them can get SPAWN_REJECTED from the deployment rules.
     */
    public static FailureReason preflightPlayer(@Nullable ServerPlayer caster) {
        FailureReason casterFailure = casterFailure(caster);
        if (casterFailure != FailureReason.SUCCESS) return casterFailure;
        return caster != null && InnerWorldDeploymentRules.canDeploy(
                caster.m_9236_(), Spell.KUNLUN_SACRED_TREE)
                ? FailureReason.SUCCESS : FailureReason.SPAWN_REJECTED;
    }

    /**
     * Repeats the preflight before launching; the null test is needed only because the compiler
     * cannot see that SUCCESS implies a non-null caster.
     */
    public static CastResult castPlayer(@Nullable ServerPlayer caster) {
        FailureReason reason = preflightPlayer(caster);
        if (reason != FailureReason.SUCCESS || caster == null) {
            return CastResult.failure(reason);
        }
        return launchSeed(caster.m_284548_(), caster, caster.m_20154_());
    }

    /**
     * NPC gate: the caster's realm must allow immortal spells, the caster must pass the shared
     * checks, and m_20280_ to the target may be at most 4096 (64 × 64). The level must also allow
     * deployment and SummonOwnerRules must allow harming the target.
     */
    public static boolean canNpcCast(@Nullable WanderingCultivatorEntity caster,
                                     @Nullable LivingEntity target) {
        if (caster == null || target == null
                || !RealmLearningRules.canLearnImmortalSpellAtRealm(caster.getRealm())
                || casterFailure(caster) != FailureReason.SUCCESS
                || caster.m_20280_(target) > 64.0D * 64.0D
                || !(caster.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        return InnerWorldDeploymentRules.canDeploy(level, Spell.KUNLUN_SACRED_TREE)
                && SummonOwnerRules.canHarm(level, caster, target);
    }

    /**
     * Alias that gives exactly the same answer as canNpcCast.
     */
    public static boolean canNpcCastAtTarget(@Nullable WanderingCultivatorEntity caster,
                                             @Nullable LivingEntity target) {
        return canNpcCast(caster, target);
    }

    /**
     * Any refusal here is reported as CASTER_LOCKED, including a refusal by the deployment rules;
     * the second level test binds the ServerLevel for the launch.
     */
    public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster,
                                     @Nullable LivingEntity target) {
        if (!canNpcCast(caster, target) || caster == null || target == null
                || !(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        // Aims 0.35 below the target's m_20182_ point. With the target at (10, 64, 0) and the
        // caster's m_146892_ at (0, 65.62, 0), the aim is (10, 63.65, 0) and the direction passed
        // on is (10, -1.97, 0), not normalised here.
        Vec3 launchTarget = target.m_20182_().m_82520_(0.0D, -0.35D, 0.0D);
        Vec3 launchDirection = launchTarget.m_82546_(caster.m_146892_());
        return launchSeed(level, caster, launchDirection);
    }

    /** A maid's Kunlun Sacred Tree: the NPC cast's reach and harm checks (no realm gate for a maid), then the seed. */
    public static CastResult castMaid(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
        // Each failure, including the deployment and harm checks, collapses into CASTER_LOCKED,
        // just as in castNpc.
        if (caster == null || target == null
                || casterFailure(caster) != FailureReason.SUCCESS
                || caster.m_20280_(target) > 64.0D * 64.0D
                || !(caster.m_9236_() instanceof ServerLevel level)
                || !InnerWorldDeploymentRules.canDeploy(level, Spell.KUNLUN_SACRED_TREE)
                || !SummonOwnerRules.canHarm(level, caster, target)) {
            return CastResult.failure(FailureReason.CASTER_LOCKED);
        }
        Vec3 launchTarget = target.m_20182_().m_82520_(0.0D, -0.35D, 0.0D);
        return launchSeed(level, caster, launchTarget.m_82546_(caster.m_146892_()));
    }

    /**
     * Shared launch for all three casters; it rechecks deployment and the caster itself because
     * the public entry points reach it through different gates.
     */
    private static CastResult launchSeed(ServerLevel level, LivingEntity caster, Vec3 direction) {
        if (level == null || caster == null
                || !InnerWorldDeploymentRules.canDeploy(level, Spell.KUNLUN_SACRED_TREE)) {
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        FailureReason casterFailure = casterFailure(caster);
        if (casterFailure != FailureReason.SUCCESS) return CastResult.failure(casterFailure);

        // Keeps one seed per owner: the previous pending seed is taken out of the map and
        // discarded before a new ticket is reserved.
        KunlunSacredTreeSeedEntity previousSeed = PENDING_SEED_BY_OWNER.remove(caster.m_20148_());
        if (previousSeed != null && !previousSeed.m_213877_()) previousSeed.m_146870_();

        // Math.max keeps the time passed to reserveSeedTicket at 1 or more, even when m_46467_
        // reads 0.
        long ticket = KunlunSacredTreeLifecycleData.reserveSeedTicket(
                level.m_7654_(), caster.m_20148_(), Math.max(1L, level.m_46467_()));
        KunlunSacredTreeSeedEntity seed = new KunlunSacredTreeSeedEntity(level, caster);
        seed.configure(caster, ticket, direction);
        // A refused spawn or a seed already flagged by m_213877_ is discarded, and the map is left
        // without an entry for this caster, since the previous seed was removed above.
        if (!level.m_7967_(seed) || seed.m_213877_()) {
            seed.m_146870_();
            return CastResult.failure(FailureReason.SPAWN_REJECTED);
        }
        // Written only after a successful spawn; onEntityJoin may already have stored this same
        // seed during m_7967_, so this put is then a repeat.
        PENDING_SEED_BY_OWNER.put(caster.m_20148_(), seed);
        level.m_8767_(ParticleTypes.f_123749_, seed.m_20185_(), seed.m_20186_(), seed.m_20189_(),
                10, 0.15D, 0.15D, 0.15D, 0.05D);
        level.m_5594_(null, seed.m_20183_(), ModSounds.JIANMU_CAST.get(),
                soundSource(caster), 0.92F, 1.0F);
        return new CastResult(true, FailureReason.SUCCESS, seed);
    }

    /**
     * Turns a landed seed into a tree. It returns silently when the seed or its owner is unusable
     * or the level forbids deployment; later refusals are reported to a player owner.
     */
    public static void onSeedImpact(ServerLevel level, KunlunSacredTreeSeedEntity seed,
                                    BlockHitResult hit) {
        if (level == null || seed == null || hit == null || seed.m_213877_()
                || !(seed.m_19749_() instanceof LivingEntity owner)
                || !owner.m_6084_() || owner.m_213877_() || owner.m_9236_() != level
                || !InnerWorldDeploymentRules.canDeploy(level, Spell.KUNLUN_SACRED_TREE)) {
            return;
        }
        UUID ownerId = owner.m_20148_();
        long ticket = seed.seedTicket();
        // The ticket may still belong to the owner who launched the seed, which can differ from
        // the seed's current m_19749_ owner. The two-argument removes clear only the entries that
        // still map to this seed, under either UUID.
        UUID pendingOwner = seed.ticketOwnerUuid();
        if (pendingOwner != null) PENDING_SEED_BY_OWNER.remove(pendingOwner, seed);
        // A seed now owned by someone else gets a fresh ticket for that owner, so the claim below
        // is made against the owner's own reservation.
        if (!ownerId.equals(seed.ticketOwnerUuid())) {
            ticket = KunlunSacredTreeLifecycleData.reserveSeedTicket(
                    level.m_7654_(), ownerId, Math.max(1L, level.m_46467_()));
            seed.transferTicket(ownerId, ticket);
        }
        PENDING_SEED_BY_OWNER.remove(ownerId, seed);

        // The anchor is the cell next to the hit block, on the face that was struck.
        BlockPos requestedAnchor = hit.m_82425_().m_121945_(hit.m_82434_());
        // The y value is clamped between m_141937_ + 1 and m_151558_ - 88. If m_151558_ gives 320,
        // the cap is 232: a hit at y 250 anchors at 232 and one at y 100 stays at 100.
        int topAnchorY = level.m_151558_() - 80 - 8;
        BlockPos anchor = new BlockPos(requestedAnchor.m_123341_(),
                Math.max(level.m_141937_() + 1, Math.min(requestedAnchor.m_123342_(), topAnchorY)),
                requestedAnchor.m_123343_());
        AABB anchorCell = new AABB(anchor);
        // Rejects an anchor that the border check refuses or whose chunk is not loaded. x >> 4
        // rounds toward negative infinity, so x 35 maps to column 2 and x -1 to -1.
        if (!level.m_6857_().m_61937_(anchor)
                || level.m_7726_().m_7131_(anchor.m_123341_() >> 4, anchor.m_123343_() >> 4) == null) {
            notifyImpactFailure(owner, FailureReason.SPAWN_REJECTED);
            return;
        }

        // Only the single anchor cell is checked against sect domes; a refusal here is the one
        // case reported as ENEMY_DOME.
        if (!SectProtectionDomeHandler.canDeployAnchoredConstruct(
                level, owner, List.of(anchorCell))) {
            notifyImpactFailure(owner, FailureReason.ENEMY_DOME);
            return;
        }
        KunlunSacredTreeEntity tree = ModEntities.KUNLUN_SACRED_TREE.get().m_20615_(level);
        if (tree == null) {
            notifyImpactFailure(owner, FailureReason.SPAWN_REJECTED);
            return;
        }
        // A zero draw is replaced with NON_ZERO_SEED_FALLBACK, so configure never receives 0 from
        // this path.
        int treeSeed = owner.m_217043_().m_188502_();
        tree.configure(owner, anchor, ticket,
                treeSeed == 0 ? NON_ZERO_SEED_FALLBACK : treeSeed,
                SectSavedData.get(level).sectIdOf(owner), 0L, null);
        // The try/finally removes the UUID from the admission set even when m_7967_ throws, so a
        // later real join of this tree is not skipped.
        PENDING_CONTROLLER_ADMISSION.add(tree.m_20148_());
        final boolean admitted;
        try {
            admitted = level.m_7967_(tree);
        } finally {
            PENDING_CONTROLLER_ADMISSION.remove(tree.m_20148_());
        }
        if (!admitted || tree.m_213877_()) {
            tree.m_146870_();
            notifyImpactFailure(owner, FailureReason.SPAWN_REJECTED);
            return;
        }
        // The durable claim happens only after the entity is in the world; a refused claim
        // discards the tree without a message to the owner.
        KunlunSacredTreeLifecycleData.Claim claim = KunlunSacredTreeLifecycleData.claimController(
                level.m_7654_(), ownerId, ticket, tree.m_20148_());
        if (!claim.accepted()) {
            tree.m_146870_();
            return;
        }
        tree.acceptPredecessor(claim.predecessorGeneration(), claim.predecessorController());
        // The new tree becomes current before the old one starts cleanup, so activeTree never
        // returns the retiring tree after this point.
        KunlunSacredTreeEntity predecessor = CURRENT_BY_OWNER.put(ownerId, tree);
        register(level, tree);
        if (predecessor != null && predecessor != tree && !predecessor.m_213877_()) {
            predecessor.beginCleanup(KunlunSacredTreeEntity.ReleaseReason.REPLACED);
        }
        spawnGerminationFeedback(level, anchor, owner);
    }

    /**
     * Only players are told; any reason other than ENEMY_DOME shows the generic unavailable
     * message.
     */
    private static void notifyImpactFailure(LivingEntity owner, FailureReason reason) {
        if (!(owner instanceof ServerPlayer player)) return;
        String key = reason == FailureReason.ENEMY_DOME
                ? "message.teldavo_cultivation.kunlun_sacred_tree.enemy_dome"
                : "message.teldavo_cultivation.kunlun_sacred_tree.unavailable";
        player.m_5661_(Component.m_237115_(key), true);
    }

    /**
     * Germination effects at the centre of the anchor cell: two particle bursts and the germinate
     * sound.
     */
    private static void spawnGerminationFeedback(ServerLevel level, BlockPos anchor,
                                                 LivingEntity owner) {
        level.m_8767_(ParticleTypes.f_123748_, anchor.m_123341_() + 0.5D,
                anchor.m_123342_() + 0.5D, anchor.m_123343_() + 0.5D,
                28, 0.8D, 0.5D, 0.8D, 0.08D);
        level.m_8767_(ParticleTypes.f_123749_, anchor.m_123341_() + 0.5D,
                anchor.m_123342_() + 0.5D, anchor.m_123343_() + 0.5D,
                36, 1.0D, 0.6D, 1.0D, 0.10D);
        level.m_5594_(null, anchor, ModSounds.JIANMU_GERMINATE.get(),
                soundSource(owner), 0.96F, 1.0F);
    }

    /**
     * Player casts play under PLAYERS; every other caster, NPC or maid, plays under HOSTILE.
     */
    private static SoundSource soundSource(LivingEntity caster) {
        return caster instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    /**
     * A null caster, one that fails m_6084_, one flagged by m_213877_ or one outside a ServerLevel
     * counts as CASTER_LOCKED, the same code as an action lock.
     */
    private static FailureReason casterFailure(@Nullable LivingEntity caster) {
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel)) {
            return FailureReason.CASTER_LOCKED;
        }
        // Any active restraint or action-lock effect blocks casting.
        boolean actionLocked = SpiritLockHandler.isEntityLocked(caster)
                || TimeStasisHandler.isEntityStopped(caster)
                || WaterPrisonHandler.isImprisoned(caster)
                || SoulHookHandler.isActionLocked(caster)
                || IceShellRestraintHandler.isRestrained(caster);
        return actionLocked ? FailureReason.CASTER_LOCKED : FailureReason.SUCCESS;
    }

    /**
     * Dismissal acts on the seed and the tree separately: the pending seed is always discarded,
     * but the tree only starts cleanup if it reports isDismissable. Returns true if either one was
     * acted on.
     */
    public static boolean tryDismiss(@Nullable ServerPlayer player) {
        if (player == null) return false;
        boolean changed = false;
        KunlunSacredTreeSeedEntity seed = PENDING_SEED_BY_OWNER.remove(player.m_20148_());
        if (seed != null && !seed.m_213877_()) { seed.m_146870_(); changed = true; }
        KunlunSacredTreeEntity tree = activeTree(player);
        if (tree != null && !tree.m_213877_() && tree.isDismissable()) {
            tree.beginCleanup(KunlunSacredTreeEntity.ReleaseReason.DISMISSED);
            changed = true;
        }
        return changed;
    }

    /**
     * Forwards a root strike request to the player's active tree and reports a reached limit or a
     * missing target to the player.
     */
    public static void tryRootStrike(@Nullable ServerPlayer player, Vec3 lookDirection) {
        if (player == null || !(player.m_9236_() instanceof ServerLevel level)) return;
        UUID ownerId = player.m_20148_();
        long gameTime = level.m_46467_();
        Long lastRequest = LAST_ROOT_STRIKE_REQUEST_TICK.get(ownerId);
        // With the last request at tick 100, a request at tick 101 is dropped (gap 1 < 2) and one
        // at 102 passes. A time earlier than the stamp fails the first test and is accepted;
        // dropped requests do not move the stamp.
        if (lastRequest != null && gameTime >= lastRequest
                && gameTime - lastRequest < ROOT_STRIKE_REQUEST_COOLDOWN_TICKS) {
            // Ignore requests arriving within the short cooldown window.
            return;
        }
        // The stamp is written before the tree lookup, so a request with no active tree still
        // starts the cooldown.
        LAST_ROOT_STRIKE_REQUEST_TICK.put(ownerId, gameTime);
        KunlunSacredTreeEntity tree = activeTree(player);
        if (tree == null || tree.m_213877_()) return;

        KunlunSacredTreeEntity.RootStrikeRequestResult result =
                tree.requestRootStrike(level, player, lookDirection);
        // Results other than the three checked here produce no message.
        if (result == KunlunSacredTreeEntity.RootStrikeRequestResult.LIMIT_REACHED) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.kunlun_sacred_tree.root_strike_limit"), true);
        } else if (result == KunlunSacredTreeEntity.RootStrikeRequestResult.NO_TARGET
                || result == KunlunSacredTreeEntity.RootStrikeRequestResult.SOURCE_UNAVAILABLE) {
            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.kunlun_sacred_tree.root_strike_no_target"), true);
        }
    }

    @Nullable
    public static KunlunSacredTreeEntity activeTree(@Nullable Entity owner) {
        return owner == null ? null : activeTree(owner.m_20148_());
    }

    /**
     * Drops stale entries on lookup. The two-argument remove leaves alone an entry that another
     * call has already replaced with a newer tree.
     */
    @Nullable
    public static KunlunSacredTreeEntity activeTree(@Nullable UUID ownerId) {
        if (ownerId == null) return null;
        KunlunSacredTreeEntity tree = CURRENT_BY_OWNER.get(ownerId);
        if (tree == null || tree.m_213877_() || tree.isCleaning()) {
            if (tree != null) CURRENT_BY_OWNER.remove(ownerId, tree);
            return null;
        }
        return tree;
    }

    /**
     * Same lazy pruning as activeTree, for the owner's seed in flight.
     */
    @Nullable
    public static KunlunSacredTreeSeedEntity pendingSeed(@Nullable Entity owner) {
        if (owner == null) return null;
        KunlunSacredTreeSeedEntity seed = PENDING_SEED_BY_OWNER.get(owner.m_20148_());
        if (seed == null || seed.m_213877_()) {
            if (seed != null) PENDING_SEED_BY_OWNER.remove(owner.m_20148_(), seed);
            return null;
        }
        return seed;
    }

    /** Tracked controllers that are not cleaning up. */
    public static List<KunlunSacredTreeEntity> activeTrees(ServerLevel level) {
        return trackedTrees(level).stream().filter(tree -> !tree.isCleaning()).toList();
    }

    /**
     * All tracked, non-removed controllers of the level, including those cleaning up, sorted by
     * generation and then UUID.
     */
    public static List<KunlunSacredTreeEntity> trackedTrees(ServerLevel level) {
        // The sort gives callers a stable order: lower generation first, then UUID to break ties.
        if (level == null) return List.of();
        Set<KunlunSacredTreeEntity> trees = TRACKED_TREES.get(level.m_46472_());
        if (trees == null || trees.isEmpty()) return List.of();
        return trees.stream().filter(tree -> !tree.m_213877_())
                .sorted(Comparator.comparingLong(KunlunSacredTreeEntity::generation)
                        .thenComparing(KunlunSacredTreeEntity::m_20148_))
                .toList();
    }

    /** Placement ownership recorded in the durable lifecycle data. */
    public static boolean ownsDurableTreePlacement(@Nullable ServerLevel level,
                                                   @Nullable BlockPos pos,
                                                   @Nullable BlockState heightReadState) {
        return level != null && pos != null && heightReadState != null
                && KunlunSacredTreeLifecycleData.ownsDurableTreePlacement(level, pos, heightReadState);
    }

    /** Durable ownership, or ownership by a tracked controller when the chunk is loaded. */
    public static boolean ownsTrackedTreePlacement(@Nullable ServerLevel level,
                                                   @Nullable BlockPos pos,
                                                   @Nullable BlockState heightReadState) {
        if (level == null || pos == null || heightReadState == null) return false;
        if (ownsDurableTreePlacement(level, pos, heightReadState)) return true;
        LevelChunk loadedChunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (loadedChunk == null) return false;
        Set<KunlunSacredTreeEntity> trees = TRACKED_TREES.get(level.m_46472_());
        if (trees == null || trees.isEmpty()) return false;
        for (KunlunSacredTreeEntity tree : trees) {
            if (tree != null && !tree.m_213877_()
                    && tree.ownsCurrentPlacedState(pos, heightReadState)) return true;
        }
        return false;
    }

    /**
     * Reads the block state from the loaded chunk, so for an unloaded chunk this overload returns
     * false without consulting the durable record.
     */
    public static boolean ownsTrackedTreePlacement(@Nullable ServerLevel level,
                                                   @Nullable BlockPos pos) {
        if (level == null || pos == null) return false;
        LevelChunk loadedChunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return loadedChunk != null && ownsTrackedTreePlacement(level, pos, loadedChunk.m_8055_(pos));
    }

    /**
     * Filters on the seed's level by identity and sorts by seed UUID for a stable order.
     */
    public static List<KunlunSacredTreeSeedEntity> pendingSeeds(ServerLevel level) {
        if (level == null) return List.of();
        return PENDING_SEED_BY_OWNER.values().stream()
                .filter(seed -> seed.m_9236_() == level && !seed.m_213877_())
                .sorted(Comparator.comparing(KunlunSacredTreeSeedEntity::m_20148_))
                .toList();
    }

    /**
     * Called for a tree entering the world outside this class's own spawn path. It is tracked
     * before any verdict, so a tree sent to cleanup here is still found until onControllerCleaned
     * removes it.
     */
    public static void onControllerSeen(ServerLevel level, KunlunSacredTreeEntity tree) {
        if (level == null || tree == null || tree.m_213877_()) return;
        register(level, tree);
        tree.reconcileDurablePlacementClaims(level);
        java.util.Optional<UUID> birthOwner = tree.ownerUuid();
        OptionalOwner owner = OptionalOwner.of(birthOwner.orElse(null));
        // A tree with no recorded owner starts LEGACY_MIGRATION cleanup; one whose generation and
        // UUID are not current in the durable data starts REPLACED cleanup.
        if (owner.uuid == null) {
            tree.beginCleanup(KunlunSacredTreeEntity.ReleaseReason.LEGACY_MIGRATION);
            return;
        }
        if (!KunlunSacredTreeLifecycleData.isCurrent(level.m_7654_(), owner.uuid,
                tree.generation(), tree.m_20148_())) {
            tree.beginCleanup(KunlunSacredTreeEntity.ReleaseReason.REPLACED);
            return;
        }
        // Only a tree that is current and not already cleaning is published as the owner's current
        // tree.
        if (!tree.isCleaning()) {
            CURRENT_BY_OWNER.put(owner.uuid, tree);
        }
    }

    /**
     * Final step of a tree's life: frees its durable placements, stops tracking it, drops the
     * dimension's set once it is empty, and clears the owner entry only if it still points at this
     * tree.
     */
    public static void onControllerCleaned(ServerLevel level, KunlunSacredTreeEntity tree) {
        if (level == null || tree == null) return;
        KunlunSacredTreeLifecycleData.releaseControllerPlacements(
                level.m_7654_(), tree.m_20148_());
        Set<KunlunSacredTreeEntity> trees = TRACKED_TREES.get(level.m_46472_());
        if (trees != null) {
            trees.remove(tree);
            if (trees.isEmpty()) TRACKED_TREES.remove(level.m_46472_(), trees);
        }
        java.util.Optional<UUID> owner = tree.ownerUuid();
        if (owner.isPresent()) CURRENT_BY_OWNER.remove(owner.get(), tree);
    }

    /**
     * Adds the tree to its dimension's set, creating the set on first use.
     */
    private static void register(ServerLevel level, KunlunSacredTreeEntity tree) {
        TRACKED_TREES.computeIfAbsent(level.m_46472_(), ignored -> ConcurrentHashMap.newKeySet())
                .add(tree);
    }

    /**
     * LOWEST priority runs this after handlers of higher priority on the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof KunlunSacredTreeEntity tree) {
            if (!PENDING_CONTROLLER_ADMISSION.contains(tree.m_20148_())) onControllerSeen(level, tree);
        } else if (event.getEntity() instanceof KunlunSacredTreeSeedEntity seed
                && seed.m_19749_() instanceof LivingEntity owner) {
            UUID ownerId = owner.m_20148_();
            // Between two seeds of one owner, the higher ticket wins. With equal tickets the
            // joining seed replaces the existing one, and a loser that is a different object is
            // discarded.
            KunlunSacredTreeSeedEntity existing = PENDING_SEED_BY_OWNER.get(ownerId);
            if (existing != null && !existing.m_213877_()
                    && existing.seedTicket() > seed.seedTicket()) {
                if (existing != seed) seed.m_146870_();
            } else {
                PENDING_SEED_BY_OWNER.put(ownerId, seed);
                if (existing != null && existing != seed && !existing.m_213877_()) {
                    existing.m_146870_();
                }
            }
        }
    }

    /**
     * Only the in-memory maps are touched here; durable lifecycle data and empty dimension sets
     * are left as they are. The seed is looked up under its ticket owner, not its m_19749_ owner.
     */
    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getEntity() instanceof KunlunSacredTreeEntity tree
                && event.getLevel() instanceof ServerLevel level) {
            Set<KunlunSacredTreeEntity> trees = TRACKED_TREES.get(level.m_46472_());
            if (trees != null) trees.remove(tree);
            java.util.Optional<UUID> owner = tree.ownerUuid();
            if (owner.isPresent()) CURRENT_BY_OWNER.remove(owner.get(), tree);
        } else if (event.getEntity() instanceof KunlunSacredTreeSeedEntity seed) {
            UUID owner = seed.ticketOwnerUuid();
            if (owner != null) PENDING_SEED_BY_OWNER.remove(owner, seed);
        }
    }

    /**
     * Fires for any living entity, so a dying NPC or maid owner also retires its tree and seed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOwnerDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        syncRootStrikeNotReady(event.getEntity());
        retireOwner(level, event.getEntity().m_20148_(),
                KunlunSacredTreeEntity.ReleaseReason.OWNER_LOST);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        syncRootStrikeNotReady(event.getEntity());
        retireOwner(level, event.getEntity().m_20148_(),
                KunlunSacredTreeEntity.ReleaseReason.OWNER_LOST);
    }

    /**
     * Tells a real player client that root strike is not ready; fake players and players whose
     * f_8906_ is null are skipped.
     */
    private static void syncRootStrikeNotReady(LivingEntity owner) {
        if (!(owner instanceof ServerPlayer player) || player instanceof FakePlayer
                || player.f_8906_ == null) return;
        ModNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new SyncKunlunRootStrikeReadyPacket(false));
    }

    /**
     * Retires the owner in the durable data, starts cleanup of its current tree and discards its
     * pending seed. The CURRENT_BY_OWNER entry stays until activeTree or onControllerCleaned
     * removes it.
     */
    private static void retireOwner(ServerLevel level, UUID ownerId,
                                    KunlunSacredTreeEntity.ReleaseReason reason) {
        LAST_ROOT_STRIKE_REQUEST_TICK.remove(ownerId);
        KunlunSacredTreeLifecycleData.retireCurrent(level.m_7654_(), ownerId);
        KunlunSacredTreeEntity current = CURRENT_BY_OWNER.get(ownerId);
        if (current != null && !current.m_213877_()) current.beginCleanup(reason);
        KunlunSacredTreeSeedEntity seed = PENDING_SEED_BY_OWNER.remove(ownerId);
        if (seed != null && !seed.m_213877_()) seed.m_146870_();
    }

    /**
     * The maps are static, so they would otherwise still hold entities from the stopped server
     * when another server starts in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TRACKED_TREES.clear();
        CURRENT_BY_OWNER.clear();
        PENDING_SEED_BY_OWNER.clear();
        PENDING_CONTROLLER_ADMISSION.clear();
        LAST_ROOT_STRIKE_REQUEST_TICK.clear();
    }

    /** GameTest helper that spawns and claims a tree directly at the given anchor. */
    public static KunlunSacredTreeEntity deployForGameTest(ServerLevel level, LivingEntity owner,
                                                            BlockPos anchor, int algorithmSeed) {
        if (level == null || owner == null || anchor == null) return null;
        long ticket = KunlunSacredTreeLifecycleData.reserveSeedTicket(
                level.m_7654_(), owner.m_20148_(), Math.max(1L, level.m_46467_()));
        KunlunSacredTreeEntity tree = ModEntities.KUNLUN_SACRED_TREE.get().m_20615_(level);
        if (tree == null) return null;
        tree.configure(owner, anchor, ticket, algorithmSeed, SectSavedData.get(level)
                .sectIdOf(owner), 0L, null);
        PENDING_CONTROLLER_ADMISSION.add(tree.m_20148_());
        final boolean admitted;
        try {
            admitted = level.m_7967_(tree);
        } finally {
            PENDING_CONTROLLER_ADMISSION.remove(tree.m_20148_());
        }
        if (!admitted) {
            return null;
        }
        KunlunSacredTreeLifecycleData.Claim claim = KunlunSacredTreeLifecycleData.claimController(
                level.m_7654_(), owner.m_20148_(), ticket, tree.m_20148_());
        if (!claim.accepted()) {
            tree.m_146870_();
            return null;
        }
        tree.acceptPredecessor(claim.predecessorGeneration(), claim.predecessorController());
        KunlunSacredTreeEntity previous = CURRENT_BY_OWNER.put(owner.m_20148_(), tree);
        if (previous != null && previous != tree) {
            previous.beginCleanup(KunlunSacredTreeEntity.ReleaseReason.REPLACED);
        }
        register(level, tree);
        return tree;
    }

    /** GameTest cleanup: discards this level's seeds and drains its tracked trees. */
    public static void clearForGameTest(ServerLevel level) {
        if (level == null) return;
        // Iterates over a snapshot, so map changes made while seeds are discarded do not affect
        // the loop.
        for (KunlunSacredTreeSeedEntity seed : List.copyOf(PENDING_SEED_BY_OWNER.values())) {
            if (seed.m_9236_() == level && !seed.m_213877_()) seed.m_146870_();
        }
        // Owners are collected before draining, because a drained tree may no longer be listed by
        // trackedTrees afterwards.
        Set<UUID> touchedOwners = ConcurrentHashMap.newKeySet();
        for (KunlunSacredTreeEntity tree : trackedTrees(level)) {
            tree.ownerUuid().ifPresent(touchedOwners::add);
            tree.drainLoadedCleanupForGameTest();
        }
        // An owner's durable data is reset only when none of its tracked trees still holds ledger
        // entries after the drain.
        for (UUID owner : touchedOwners) {
            boolean stillPending = trackedTrees(level).stream().anyMatch(tree -> tree.ownerUuid()
                    .filter(owner::equals).isPresent() && !tree.m_213877_()
                    && tree.ledgerSize() > 0);
            if (!stillPending) {
                KunlunSacredTreeLifecycleData.resetOwnerForGameTest(level.m_7654_(), owner);
            }
        }
        // Drops every map entry whose seed is in this level, including seeds discarded above whose
        // entries were not removed by a leave event.
        PENDING_SEED_BY_OWNER.entrySet().removeIf(entry -> entry.getValue().m_9236_() == level);
    }

    /** Starts test cleanup for a persisted fixture tree. */
    public static void retirePersistedFixtureOnJoin(KunlunSacredTreeEntity tree) {
        if (tree != null) {
            tree.beginCleanup(KunlunSacredTreeEntity.ReleaseReason.TEST_CLEANUP);
        }
    }

    public record CastResult(boolean success, FailureReason reason,
                             @Nullable KunlunSacredTreeSeedEntity seed) {
        /**
         * A null reason is stored as SPAWN_REJECTED, so a failed result always carries a reason.
         */
        private static CastResult failure(FailureReason reason) {
            return new CastResult(false, reason == null
                    ? FailureReason.SPAWN_REJECTED : reason, null);
        }

        @Nullable
        public KunlunSacredTreeSeedEntity seed() { return seed; }
    }

    /**
     * Holds an owner UUID that may be null; onControllerSeen reads its uuid field directly to
     * choose between migration and the currency check.
     */
    private static final class OptionalOwner {
        private final @Nullable UUID uuid;

        private OptionalOwner(@Nullable UUID uuid) {
            this.uuid = uuid;
        }

        private static OptionalOwner of(@Nullable UUID uuid) {
            return new OptionalOwner(uuid);
        }
    }
}
