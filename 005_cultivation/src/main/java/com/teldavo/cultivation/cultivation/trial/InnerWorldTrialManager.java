/*
 * Runs each player's breakthrough trial in a private cell of the inner-world dimension, from a
 * queued entry through the encounter to the trip back. begin queues a preparation job whose
 * callback calls beginPrepared, which snapshots the player's position into an
 * InnerWorldSessionData session, teleports them to their cell and spawns the trial's encounter
 * entity. Death, login, logout and tick handlers then move the session through its states, while
 * the encounter entities' commit and finish calls grant the breakthrough and start the return.
 * Every outcome leaves through returnToOrigin, which clears combat runtime, restores the snapshot
 * and waits for a queued cell reset; the session stays PENDING_RESTORE and the tick handler
 * retries until both steps succeed. Static maps keyed by player UUID carry death guards, deferred
 * cleanups, held celebrations and cell-clean marks between these calls.
 */
package com.teldavo.cultivation.cultivation.trial;

import com.teldavo.cultivation.compat.maid.MaidHeartTrial;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.GoldenCoreTrialBossEntity;
import com.teldavo.cultivation.entity.VoidTrialControllerEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BreakthroughAnimationHandler;
import com.teldavo.cultivation.event.BuddhaFireLotusExplosionHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.event.CoreSelfDestructHandler;
import com.teldavo.cultivation.event.DivineSenseHandler;
import com.teldavo.cultivation.event.GlacierBurialHandler;
import com.teldavo.cultivation.event.IceShellRestraintHandler;
import com.teldavo.cultivation.event.LifeBalanceHandler;
import com.teldavo.cultivation.event.MeteorCraterCarver;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.event.PalmThunderHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.RealmPressureHandler;
import com.teldavo.cultivation.event.SoulHookHandler;
import com.teldavo.cultivation.event.SpiritLockHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.event.TribulationHandler;
import com.teldavo.cultivation.event.VerdantBindHandler;
import com.teldavo.cultivation.event.VoidEscapeHandler;
import com.teldavo.cultivation.event.WaterPrisonHandler;
import com.teldavo.cultivation.event.WitherTouchHandler;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.ChunkResidency;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.Nullable;

/** Authoritative Inner World line-instance lifecycle. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class InnerWorldTrialManager {
    /**
     * Platform size, with the radius at half the diameter: 48 / 2 = 24 blocks. PLATFORM_Y is the
     * height at which players, bosses, demons and controllers are placed, and the floor that
     * CellReset rebuilds ends one block below it.
     */
    public static final int PLATFORM_DIAMETER = 48;
    public static final int PLATFORM_RADIUS = PLATFORM_DIAMETER / 2;
    public static final int PLATFORM_Y = 80;
    /**
     * Duration of the DAO_HEART_WOUND effect applied by failTrial: 1,200 ticks, which is one
     * minute at the standard 20 ticks per second.
     */
    public static final int SOUL_WOUND_TICKS = 1_200;
    /**
     * Horizontal radius of the disk that CellReset wipes and resetPrefetchChunks covers. A column
     * at offset (dx, dz) is included only when dx*dx + dz*dz <= 1024.
     */
    private static final int RESET_RADIUS = 32;
    /**
     * The origin ticket lapses after 100 ticks unless it is added again. onPlayerTick re-adds it
     * every 40 ticks, so two renewals fall inside each timeout window. The ticket reaches 2 chunks
     * out from the origin chunk.
     */
    private static final int ORIGIN_WARMTH_TICKET_TIMEOUT_TICKS = 100;
    private static final int ORIGIN_WARMTH_REARM_INTERVAL_TICKS = 40;
    private static final int ORIGIN_WARMTH_RADIUS_CHUNKS = 2;
    /**
     * Ticket type whose key is the owning player's UUID, ordered with UUID::compareTo, and whose
     * timeout is ORIGIN_WARMTH_TICKET_TIMEOUT_TICKS.
     */
    private static final TicketType<UUID> ORIGIN_WARMTH_TICKET = TicketType.m_9465_(
        "teldavo_inner_world_origin", UUID::compareTo, ORIGIN_WARMTH_TICKET_TIMEOUT_TICKS);
    /**
     * CellReset phase 0 clears from y 80 up to y 200 inclusive, which is 121 blocks per column.
     * Phase 1 rebuilds from y 0 up to FLOOR_TOP_Y, which is 79, so the rebuilt floor sits directly
     * below the platform height.
     */
    private static final int RESET_MIN_Y = PLATFORM_Y;
    private static final int RESET_MAX_Y = 200;
    private static final int FLOOR_TOP_Y = PLATFORM_Y - 1;
    private static final int FLOOR_BOTTOM_Y = 1;
    /**
     * Radii are measured horizontally from the cell centre. Past 480 blocks enforceBoundary pushes
     * the player inward, and past 512 it snaps them back to the arrival point. EXIT_RADIUS is how
     * close to the centre counts as standing on the return formation, and EXIT_GRACE_TICKS is the
     * game time after entry before that check may fire.
     */
    private static final double SOFT_BOUNDARY_RADIUS = 480.0;
    private static final double HARD_BOUNDARY_RADIUS = 512.0;
    private static final double EXIT_RADIUS = 1.35;
    private static final int EXIT_GRACE_TICKS = 5;
    /**
     * Maps a player UUID to the game time up to which a death already absorbed by onLivingDeath
     * counts as handled. wasTrialDeathHandled reports membership, and onPlayerTick drops expired
     * entries.
     */
    private static final Map<UUID, Long> HANDLED_TRIAL_DEATHS = new ConcurrentHashMap<>();
    /**
     * Per-player cleanups due on a later server tick. scheduleQuestionHeartPostDamageCleanup
     * merges entries in; onServerTick runs them, logout removes them, and server stop clears them
     * all.
     */
    private static final Map<UUID, DeferredQuestionHeartCleanup> DEFERRED_QUESTION_HEART_CLEANUPS =
        new ConcurrentHashMap<>();
    /**
     * Realm and sub-stage recorded by commitSilentBreakthrough. announceReturn removes the entry
     * and, if one was present, resumes the breakthrough animation once the player is back.
     */
    private static final Map<UUID, PendingCelebration> PENDING_BREAKTHROUGH_CELEBRATIONS = new ConcurrentHashMap<>();

    private InnerWorldTrialManager() {
    }

    /**
     * UUIDs of owners whose queued cell reset has finished. resetAssignedCell consumes a mark to
     * report success. The job it queues adds the mark, and once 4,096 marks exist it first evicts
     * the oldest in insertion order.
     */
    private static final Set<UUID> CLEAN_CELLS = new LinkedHashSet<>();
    /**
     * Persistent-data key holding the first ReturnReason of a return still in progress. It
     * survives failed attempts and relogs, and onServerStopping looks for its presence.
     */
    private static final String RETURN_REASON = "TeldavoInnerReturnReason";

    /**
     * Drops every clean-cell mark, so the next return for any owner must queue and finish a fresh
     * reset.
     */
    static void clearPreparationRuntime() {
        CLEAN_CELLS.clear();
    }

    /**
     * Refuses entry unless every condition holds: the player and data exist, the trial matches, a
     * breakthrough is allowed, the player is alive and present, no session or preparation is
     * pending, and the player is outside the inner world. Nothing is queued when any check fails.
     */
    public static boolean begin(ServerPlayer player, CultivationData data, InnerWorldTrialType trial) {
        if (player == null || data == null || trial == null || !trial.matches(data) || !data.canBreakthrough()
            || !player.m_6084_() || player.m_213877_() || isTrialSessionActive(player)
            || player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            return false;
        }
        if (MaidHeartTrial.isObserver(player)) return false;
        ServerLevel origin = player.m_284548_();
        ServerLevel inner = origin.m_7654_().m_129880_(ModDimensions.INNER_WORLD);
        if (inner == null) return false;
        // The Question Heart trial costs one question_heart_pill credit. The cost is checked here
        // so that a player who cannot afford it never queues a job, and checked again in the
        // callback because the balance may change while the job waits.
        boolean question = trial == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION;
        if (question && data.progression().credit("question_heart_pill") < 1L) return false;
        // A one-element array lets the setup callback hand the demon it creates to the later
        // callback, since lambdas can only capture effectively final locals.
        var prepared = new WanderingCultivatorEntity[1];
        // Queues a preparation job for the player's own cell. The first callback re-validates
        // every entry condition when it is evaluated, including that the same data object is still
        // attached and that no session exists. The second creates the demon for Question Heart,
        // the third enters the trial, and the last tells the player that entry was rejected.
        boolean queued = InnerWorldPreparation.submit(inner, player.m_20148_(), player.m_20148_(), null, List.of(player.m_20148_()),
            () -> player.m_6084_() && !player.m_213877_() && player.m_284548_() == origin
                && origin.m_7654_().m_6846_().m_11259_(player.m_20148_()) == player
                && CultivationCapability.get(player).orElse(null) == data && trial.matches(data)
                && data.canBreakthrough() && !data.isSoulState()
                && !com.teldavo.cultivation.event.TimeStasisHandler.isEntityStopped(player)
                && InnerWorldSessionData.read(player).isEmpty(),
            () -> { if (question) prepared[0] = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(inner); },
            () -> {
                // The pill is spent only when beginPrepared actually started the trial, so a
                // failed entry keeps the credit.
                if (question && data.progression().credit("question_heart_pill") < 1L) return;
                if (beginPrepared(player, data, trial, prepared[0]) && question) {
                    data.progression().spendCredit("question_heart_pill", 1L);
                }
                CapabilityEvents.syncToClient(player);
            },
            () -> player.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.inner_world.entry_rejected"), true));
        // A newly queued entry drops any stale clean mark, so the eventual return cannot count a
        // reset that finished before this trial.
        if (queued) {
            CLEAN_CELLS.remove(player.m_20148_());
            player.m_5661_(Component.m_237115_("transport.teldavo_cultivation.preparing"), true);
        }
        // begin returns false on every path, including a successful queue. The entry itself
        // happens later, inside the callback, through beginPrepared.
        return false;
    }

    private static boolean beginPrepared(ServerPlayer player, CultivationData data,
            InnerWorldTrialType trial, @Nullable WanderingCultivatorEntity preparedDemon) {
        // Re-checks eligibility because the world may have changed since begin queued the job. A
        // rejection is reported to the player whenever the player is non-null.
        if (player == null || data == null || trial == null || !trial.matches(data) || !data.canBreakthrough()
            || player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)
            || InnerWorldSessionData.read(player).isPresent()) {
            if (player != null) {
                player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.inner_world.entry_rejected"), true);
            }
            return false;
        }
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;
        ServerLevel innerWorld = server.m_129880_(ModDimensions.INNER_WORLD);
        if (innerWorld == null) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.inner_world.unavailable"), false);
            return false;
        }
        // Stops charging and any mobility abilities before the snapshot is taken, so none of them
        // carries into the cell.
        anchorTrialRuntimeState(player, data);
        // Cell centre assigned to this player's UUID in the saved cell data. All cell geometry
        // below is measured from it.
        InnerWorldCellAllocator.CellCenter center = InnerWorldCellSavedData.get(server).centerOf(player.m_20148_());
        // Snapshot of the origin dimension, position and view angles, in ENTERING state and
        // stamped with the inner world's game time. returnToOrigin restores from exactly these
        // values.
        InnerWorldSessionData.Session session = new InnerWorldSessionData.Session(
            player.m_9236_().m_46472_().m_135782_(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
            player.m_146908_(), player.m_146909_(), trial, InnerWorldSessionData.State.ENTERING,
            innerWorld.m_46467_());
        // The session is written before teleporting, so a logout during the move still leaves a
        // session that the next login turns into a restore.
        InnerWorldSessionData.write(player, session);
        keepOriginWarm(player, session);
        // Arrival is 8 blocks toward positive z from the centre at y 80, with yaw 180, which in
        // Minecraft faces negative z, back toward the centre.
        teleport(innerWorld, player, arrivalX(center), PLATFORM_Y, arrivalZ(center), 180.0F, 0.0F);
        // teleport skips the move without reporting it when the target chunks are not resident.
        // The dimension is therefore checked afterwards, and the session is discarded if the
        // player never arrived.
        if (!player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            InnerWorldSessionData.clear(player);
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.inner_world.unavailable"), false);
            return false;
        }
        // The session becomes ACTIVE, with enteredAt reset to the arrival time; the free-exit
        // grace period counts from this value.
        InnerWorldSessionData.write(player, session.withState(InnerWorldSessionData.State.ACTIVE, innerWorld.m_46467_()));
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        // The switch covers each trial type. Each start method spawns its encounter entity in the
        // cell and reports whether the entity was added.
        boolean encounterStarted = switch (trial) {
            case SHATTER_CORE_TO_NASCENT_SOUL -> startShatterCoreTrial(player, data, innerWorld, center);
            case QUESTION_HEART_TO_SOUL_FORMATION -> startQuestionHeartTrial(player, data, innerWorld, center, preparedDemon);
            case COMPREHEND_VOID_AND_STABILIZE_REALM -> startComprehendVoidTrial(player, data, innerWorld, center);
        };
        // A failed spawn leaves through the normal return path, so the snapshot restore and cell
        // reset still run.
        if (!encounterStarted) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.inner_world.unavailable"), false);
            returnToOrigin(player, ReturnReason.INTERRUPTED, false);
            return false;
        }
        announceEntry(player, trial);
        return true;
    }

    private static void anchorTrialRuntimeState(ServerPlayer player, CultivationData data) {
        // The non-short-circuit | makes clearTrialMobilityRuntime run every time, even when
        // charging alone already makes the result true.
        boolean changed = data.isCharging() | clearTrialMobilityRuntime(player, data);
        data.clearCharging();
        if (changed) {
            com.teldavo.cultivation.event.CapabilityEvents.syncToClient(player);
        }
    }

    private static boolean clearTrialMobilityRuntime(ServerPlayer player, CultivationData data) {
        return clearTrialMobilityRuntime(player, data, false);
    }

    /**
     * Returns true if anything was stopped. With preserveVoidTrialProjection set, an out-of-body
     * state that is the trial's own projection survives, and any other out-of-body state is
     * stopped. An active void escape is always ended with the TRIBULATION reason.
     */
    private static boolean clearTrialMobilityRuntime(ServerPlayer player, CultivationData data,
        boolean preserveVoidTrialProjection) {
        boolean changed = false;
        if (NascentSoulOutOfBodyHandler.isActive(player)
            && (!preserveVoidTrialProjection || !NascentSoulOutOfBodyHandler.isTrialProjection(player))) {
            NascentSoulOutOfBodyHandler.stopIfActive(player, false);
            changed = true;
        }
        if (data.isVoidEscapeActive()) {
            VoidEscapeHandler.exit(
                player, data, VoidEscapeHandler.ExitReason.TRIBULATION);
            changed = true;
        }
        return changed;
    }

    /**
     * Syncs the capability to the client only when something was actually stopped.
     */
    private static void clearTrialMobilityRuntimeAndSync(ServerPlayer player, CultivationData data) {
        if (clearTrialMobilityRuntime(player, data)) {
            CapabilityEvents.syncToClient(player);
        }
    }

    /**
     * Refused for formal encounters, which end only through success, failure or interruption.
     * Otherwise the player returns as FREE_EXIT; without a session, returnToOrigin returns false.
     */
    public static boolean leave(ServerPlayer player) {
        Optional<InnerWorldSessionData.Session> session = InnerWorldSessionData.read(player);
        if (session.isPresent() && isFormalEncounter(session.get().trial())) {
            return false;
        }
        return returnToOrigin(player, ReturnReason.FREE_EXIT, false);
    }

    /**
     * Requires the player to be in the inner world with a session; otherwise nothing changes and
     * false is returned.
     */
    public static boolean failTrial(ServerPlayer player) {
        if (player == null || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)
            || InnerWorldSessionData.read(player).isEmpty()) {
            return false;
        }
        InnerWorldSessionData.Session session = InnerWorldSessionData.read(player).orElseThrow();
        // Question Heart combat runtime is cleared before the wound is applied, with
        // preserveSoulWound false, so this cleanse cannot remove the new wound.
        if (session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
            clearQuestionHeartCombatRuntime(
                player, questionHeartDemon(player).orElse(null), false);
        }
        // Health becomes half of max health but never less than 1: a max of 20 gives 10, and a max
        // of 1 gives 1. f_19802_ is raised to at least 20 and never lowered.
        player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.5F));
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.f_19802_ = Math.max(player.f_19802_, 20);
        // The wound lasts SOUL_WOUND_TICKS at amplifier 0.
        player.m_7292_(new MobEffectInstance(
            ModEffects.DAO_HEART_WOUND.get(), SOUL_WOUND_TICKS, 0, false, true, true));
        // The deferred cleanup runs with preserveSoulWound true, so it strips other harmful
        // effects but keeps the wound just applied.
        if (session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
            scheduleQuestionHeartPostDamageCleanup(player, true);
        }
        CapabilityEvents.syncToClient(player);
        // Passing woundAlreadyApplied as true makes announceReturn show the soul-wound title.
        return returnToOrigin(player, ReturnReason.SOUL_WOUNDED, true);
    }

    /**
     * Counts both a queued preparation job and a stored session, so begin refuses a second request
     * while the first is still waiting.
     */
    public static boolean isTrialSessionActive(ServerPlayer player) {
        return player != null
            && (InnerWorldPreparation.pending(player.m_20148_())
                || InnerWorldSessionData.read(player).isPresent());
    }

    /**
     * True from the death until the guard stored in HANDLED_TRIAL_DEATHS expires, one game tick
     * later.
     */
    public static boolean wasTrialDeathHandled(Player player) {
        return player != null && HANDLED_TRIAL_DEATHS.containsKey(player.m_20148_());
    }

    public static Optional<InnerWorldSessionData.Session> session(ServerPlayer player) {
        return InnerWorldSessionData.read(player);
    }

    /**
     * Throws IllegalArgumentException for a null player or a player with no server, instead of
     * returning null.
     */
    public static InnerWorldCellAllocator.CellCenter cellCenter(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            throw new IllegalArgumentException("player");
        }
        return InnerWorldCellSavedData.get(player.m_20194_()).centerOf(player.m_20148_());
    }

    public static boolean isActiveShatterCoreController(
        ServerPlayer player, GoldenCoreTrialBossEntity boss
    ) {
        // The boss must be live, owned by the player and in the same level, and the player must be
        // in the inner world. The player also needs an ACTIVE Shatter Core session, and the boss
        // must stand within 1 block of the centre horizontally and between y 79.5 and 81.
        if (player == null || boss == null || boss.m_213877_()
            || !boss.owns(player) || player.m_9236_() != boss.m_9236_()
            || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            return false;
        }
        Optional<InnerWorldSessionData.Session> optional = InnerWorldSessionData.read(player);
        if (optional.isEmpty()) return false;
        InnerWorldSessionData.Session session = optional.get();
        if (session.state() != InnerWorldSessionData.State.ACTIVE
            || session.trial() != InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL) {
            return false;
        }
        InnerWorldCellAllocator.CellCenter center = cellCenter(player);
        double dx = boss.m_20185_() - center.x();
        double dz = boss.m_20189_() - center.z();
        // Compares squared distance to avoid a square root. A boss at offset (0.6, 0.7) gives 0.36
        // + 0.49 = 0.85 <= 1 and passes, while (0.8, 0.7) gives 1.13 and fails.
        return dx * dx + dz * dz <= 1.0
            && boss.m_20186_() >= PLATFORM_Y - 0.5
            && boss.m_20186_() <= PLATFORM_Y + 1.0;
    }

    public static Optional<GoldenCoreTrialBossEntity> shatterCoreBoss(ServerPlayer player) {
        if (player == null || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            return Optional.empty();
        }
        InnerWorldCellAllocator.CellCenter center = cellCenter(player);
        // The search box is 12 blocks wide around the centre and runs from y 79 to 88. Only a live
        // boss owned by this player counts, and the first match is returned.
        AABB bounds = new AABB(center.x() - 6.0, PLATFORM_Y - 1.0, center.z() - 6.0,
            center.x() + 6.0, PLATFORM_Y + 8.0, center.z() + 6.0);
        return player.m_284548_().m_6443_(
            GoldenCoreTrialBossEntity.class, bounds,
            boss -> boss.owns(player) && !boss.m_213877_()).stream().findFirst();
    }

    public static boolean isActiveQuestionHeartController(
        ServerPlayer player, WanderingCultivatorEntity demon
    ) {
        if (!hasQuestionHeartControllerAuthority(player, demon)) return false;
        InnerWorldCellAllocator.CellCenter center = cellCenter(player);
        double dx = demon.m_20185_() - center.x(); double dz = demon.m_20189_() - center.z();
        // A demon counts anywhere inside the hard boundary of 512 blocks and between y 0.5 and
        // 220. This is far looser than the 1-block rule applied to the boss and the void
        // controller.
        return dx * dx + dz * dz <= HARD_BOUNDARY_RADIUS * HARD_BOUNDARY_RADIUS && demon.m_20186_() >= 0.5
            && demon.m_20186_() <= 220.0;
    }

    /** Question Heart rewards must not depend on the demon remaining geometrically inside a spacious cell. */
    public static boolean hasQuestionHeartControllerAuthority(
        ServerPlayer player, WanderingCultivatorEntity demon
    ) {
        // Unlike isActiveQuestionHeartController, this checks no position. Ownership, a shared
        // level, the inner-world dimension and an ACTIVE Question Heart session are enough.
        if (player == null || demon == null || demon.m_213877_()
            || !demon.isHeartDemonTrial() || !demon.isHeartDemonOwnedBy(player)
            || player.m_9236_() != demon.m_9236_()
            || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            return false;
        }
        Optional<InnerWorldSessionData.Session> optional = InnerWorldSessionData.read(player);
        if (optional.isEmpty()) return false;
        InnerWorldSessionData.Session session = optional.get();
        return session.state() == InnerWorldSessionData.State.ACTIVE
            && session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION;
    }

    public static Optional<WanderingCultivatorEntity> questionHeartDemon(ServerPlayer player) {
        if (player == null || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            return Optional.empty();
        }
        InnerWorldCellAllocator.CellCenter center = cellCenter(player);
        // Search out to the hard boundary so a demon that moved away from the platform is still found.
        AABB bounds = new AABB(center.x() - HARD_BOUNDARY_RADIUS, 0.0, center.z() - HARD_BOUNDARY_RADIUS,
            center.x() + HARD_BOUNDARY_RADIUS + 1.0, 221.0, center.z() + HARD_BOUNDARY_RADIUS + 1.0);
        // The box spans 1,025 blocks in each horizontal direction and runs from y 0 to 221. The
        // first live heart demon owned by this player is returned.
        return player.m_284548_().m_6443_(WanderingCultivatorEntity.class, bounds,
            demon -> demon.isHeartDemonTrial() && demon.isHeartDemonOwnedBy(player)
                && !demon.m_213877_()).stream().findFirst();
    }

    public static boolean isActiveVoidTrialController(
        ServerPlayer player, VoidTrialControllerEntity controller
    ) {
        // Applies the same rules as isActiveShatterCoreController to the controller and an ACTIVE
        // Comprehend Void session. The controller must sit within 1 block of the centre
        // horizontally and between y 79.5 and 81.
        if (player == null || controller == null || controller.m_213877_()
            || !controller.owns(player) || player.m_9236_() != controller.m_9236_()
            || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            return false;
        }
        Optional<InnerWorldSessionData.Session> optional = InnerWorldSessionData.read(player);
        if (optional.isEmpty()) return false;
        InnerWorldSessionData.Session session = optional.get();
        if (session.state() != InnerWorldSessionData.State.ACTIVE
            || session.trial() != InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM) {
            return false;
        }
        InnerWorldCellAllocator.CellCenter center = cellCenter(player);
        double dx = controller.m_20185_() - center.x();
        double dz = controller.m_20189_() - center.z();
        return dx * dx + dz * dz <= 1.0
            && controller.m_20186_() >= PLATFORM_Y - 0.5
            && controller.m_20186_() <= PLATFORM_Y + 1.0;
    }

    public static Optional<VoidTrialControllerEntity> voidTrialController(ServerPlayer player) {
        if (player == null || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            return Optional.empty();
        }
        InnerWorldCellAllocator.CellCenter center = cellCenter(player);
        // The search box is 6 blocks wide around the centre and runs from y 79 to 83.
        AABB bounds = new AABB(center.x() - 3.0, PLATFORM_Y - 1.0, center.z() - 3.0,
            center.x() + 3.0, PLATFORM_Y + 3.0, center.z() + 3.0);
        return player.m_284548_().m_6443_(VoidTrialControllerEntity.class, bounds,
            controller -> controller.owns(player) && !controller.m_213877_()).stream().findFirst();
    }

    /** Moves the heart demon back in front of the platform once it leaves the soft boundary or height range. */
    public static void enforceHeartDemonBoundary(
        ServerPlayer owner, WanderingCultivatorEntity demon
    ) {
        // Acts only on a demon the owner currently controls. The reset puts the demon at the spot
        // startQuestionHeartTrial used, 6 blocks toward negative z, with its motion and f_19789_
        // zeroed.
        if (!hasQuestionHeartControllerAuthority(owner, demon)) return;
        InnerWorldCellAllocator.CellCenter center = cellCenter(owner);
        double dx = demon.m_20185_() - center.x();
        double dz = demon.m_20189_() - center.z();
        double distanceSquared = dx * dx + dz * dz;
        // A demon within 480 blocks horizontally and between y 0.5 and 200 is left alone. For
        // example, a demon at 479 blocks and y 90 stays put, while one at 481 blocks is moved.
        if (distanceSquared <= SOFT_BOUNDARY_RADIUS * SOFT_BOUNDARY_RADIUS && demon.m_20186_() >= 0.5 && demon.m_20186_() <= 200.0) {
            return;
        }
        demon.m_7678_(center.x(), PLATFORM_Y, center.z() - 6.0, 0.0F, 0.0F);
        demon.m_20256_(Vec3.f_82478_);
        demon.f_19789_ = 0.0F;
    }

    public static void onQuestionHeartDemonDefeated(
        ServerPlayer owner, WanderingCultivatorEntity demon
    ) {
        // Ignores calls with a null owner or demon, or where the two are in different levels.
        if (owner == null || demon == null || owner.m_9236_() != demon.m_9236_()) return;
        // Clears combat runtime now and again on the next server tick, with the wound unprotected
        // in both passes.
        clearQuestionHeartCombatRuntime(owner, demon, false);
        scheduleQuestionHeartPostDamageCleanup(owner, false);
        InnerWorldCellAllocator.CellCenter center = cellCenter(owner);
        List<Entity> remnants = new ArrayList<>();
        // Collects first and removes afterwards, so the level's entity iteration is not altered
        // while it runs. Players and the demon itself are kept, and every other entity within the
        // cell column is removed.
        owner.m_284548_().m_8583_().forEach(entity -> {
            if (entity != demon && !(entity instanceof Player) && isInsideCellColumn(entity, center)) {
                remnants.add(entity);
            }
        });
        remnants.forEach(Entity::m_146870_);
    }

    public static boolean commitShatterCoreSuccess(
        ServerPlayer player, GoldenCoreTrialBossEntity boss
    ) {
        // Commits only once the boss has been in DEFEAT for at least 132 ticks.
        // finishShatterCoreSuccess waits until 152, so the commit precedes the return by at least
        // 20 ticks.
        if (!isActiveShatterCoreController(player, boss)
            || boss.phase() != GoldenCoreTrialBossEntity.Phase.DEFEAT
            || boss.phaseAge() < 132) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        // Calling this again is harmless: a pending animation or a realm already past Golden Core
        // means the breakthrough has landed, so true is returned without committing again.
        if (BreakthroughAnimationHandler.pending(data)
            || data.getRealm().ordinal() > Realm.GOLDEN_CORE.ordinal()) {
            return true;
        }
        if (!InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL.matches(data)
            || !data.canBreakthrough()) {
            return false;
        }
        // The result tells the caller whether the breakthrough actually took effect.
        commitSilentBreakthrough(player, data);
        return BreakthroughAnimationHandler.pending(data)
            || data.getRealm().ordinal() > Realm.GOLDEN_CORE.ordinal();
    }

    public static boolean finishShatterCoreSuccess(
        ServerPlayer player, GoldenCoreTrialBossEntity boss
    ) {
        // Requires the boss's own successCommitted flag, a DEFEAT age of at least 152 and a landed
        // breakthrough before returning the player with SUCCESS.
        if (!isActiveShatterCoreController(player, boss) || !boss.successCommitted()
            || boss.phase() != GoldenCoreTrialBossEntity.Phase.DEFEAT
            || boss.phaseAge() < 152) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !(BreakthroughAnimationHandler.pending(data)
            || data.getRealm().ordinal() > Realm.GOLDEN_CORE.ordinal())) {
            return false;
        }
        return returnToOrigin(player, ReturnReason.SUCCESS, false);
    }

    public static boolean commitQuestionHeartSuccess(
        ServerPlayer player, WanderingCultivatorEntity demon
    ) {
        // Commits at DEFEAT age 64; finishQuestionHeartSuccess waits for age 88, 24 ticks later.
        if (!isActiveQuestionHeartController(player, demon)
            || demon.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.DEFEAT
            || demon.heartDemonPhaseAge() < 64) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        // Once the data no longer matches the trial, the breakthrough is treated as already landed
        // and true is returned.
        if (!InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data)) return true;
        if (BreakthroughAnimationHandler.pending(data)) return true;
        if (!data.canBreakthrough()) return false;
        commitSilentBreakthrough(player, data);
        return BreakthroughAnimationHandler.pending(data)
            || !InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data);
    }

    public static boolean finishQuestionHeartSuccess(
        ServerPlayer player, WanderingCultivatorEntity demon
    ) {
        if (!isActiveQuestionHeartController(player, demon)
            || !demon.heartDemonSuccessCommitted()
            || demon.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.DEFEAT
            || demon.heartDemonPhaseAge() < 88) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // Success here means either a pending animation or data that no longer matches this trial.
        if (data == null || !(BreakthroughAnimationHandler.pending(data)
            || !InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data))) {
            return false;
        }
        return returnToOrigin(player, ReturnReason.SUCCESS, false);
    }

    public static boolean commitVoidTrialSuccess(
        ServerPlayer player, VoidTrialControllerEntity controller
    ) {
        // Uses the controller's own SUCCESS_COMMIT_AGE and SUCCESS_RETURN_AGE thresholds instead
        // of fixed numbers, and checks the realm against Soul Formation.
        if (!isActiveVoidTrialController(player, controller)
            || controller.phase() != VoidTrialControllerEntity.Phase.SUCCESS
            || controller.phaseAge() < VoidTrialControllerEntity.SUCCESS_COMMIT_AGE) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return false;
        if (BreakthroughAnimationHandler.pending(data)
            || data.getRealm().ordinal() > Realm.SOUL_FORMATION.ordinal()) {
            return true;
        }
        if (!InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM.matches(data)
            || !data.canBreakthrough()) {
            return false;
        }
        commitSilentBreakthrough(player, data);
        return BreakthroughAnimationHandler.pending(data)
            || data.getRealm().ordinal() > Realm.SOUL_FORMATION.ordinal();
    }

    public static boolean finishVoidTrialSuccess(
        ServerPlayer player, VoidTrialControllerEntity controller
    ) {
        if (!isActiveVoidTrialController(player, controller) || !controller.successCommitted()
            || controller.phase() != VoidTrialControllerEntity.Phase.SUCCESS
            || controller.phaseAge() < VoidTrialControllerEntity.SUCCESS_RETURN_AGE) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !(BreakthroughAnimationHandler.pending(data)
            || data.getRealm().ordinal() > Realm.SOUL_FORMATION.ordinal())) {
            return false;
        }
        return returnToOrigin(player, ReturnReason.SUCCESS, false);
    }

    public static boolean abortVoidTrial(ServerPlayer player) {
        // Aborts with INTERRUPTED unless an earlier reason is already recorded for this return.
        return returnToOrigin(player, ReturnReason.INTERRUPTED, false);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDeath(LivingDeathEvent event) {
        // Runs at HIGH priority and skips events that are already cancelled. Any death of a player
        // in the inner world with a session is cancelled here, so a trial never ends in an actual
        // death.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
            || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)
            || InnerWorldSessionData.read(player).isEmpty()) {
            return;
        }
        event.setCanceled(true);
        // The guard expires one game tick after the death. A death at time 1000 stores 1001, and
        // onPlayerTick drops the entry once the time reaches 1002.
        HANDLED_TRIAL_DEATHS.put(player.m_20148_(), player.m_9236_().m_46467_() + 1L);
        InnerWorldSessionData.Session session = InnerWorldSessionData.read(player).orElseThrow();

        // A lethal blow that lands once the breakthrough is committed still ends the trial as a success.
        if (session.trial() == InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            Optional<GoldenCoreTrialBossEntity> boss = shatterCoreBoss(player);
            boolean successLanded = data != null
                && data.getRealm().ordinal() > Realm.GOLDEN_CORE.ordinal();
            // If the boss has committed but the realm has not yet advanced, the commit happens
            // now, so the lethal blow cannot undo a success the boss already reached.
            if (!successLanded && boss.map(GoldenCoreTrialBossEntity::successCommitted).orElse(false)) {
                successLanded = commitShatterCoreSuccess(player, boss.orElseThrow());
            }
            if (successLanded) {
                // Restores full health, with a floor of 1.
                player.m_21153_(Math.max(1.0F, player.m_21233_()));
                // A committed boss finishes through finishShatterCoreSuccess. That call still
                // needs a DEFEAT age of 152, so before then the player simply stays, healed.
                // Without a committed boss the player is returned directly.
                if (boss.isPresent() && boss.get().successCommitted()) {
                    finishShatterCoreSuccess(player, boss.get());
                } else {
                    returnToOrigin(player, ReturnReason.SUCCESS, false);
                }
                return;
            }
        }
        if (session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            Optional<WanderingCultivatorEntity> demon = questionHeartDemon(player);
            boolean defeated = demon.map(candidate -> candidate.heartDemonPhase()
                == WanderingCultivatorEntity.HeartDemonPhase.DEFEAT).orElse(false);
            boolean lethalVictoryPending = demon.map(
                WanderingCultivatorEntity::heartDemonLethalVictoryPending).orElse(false);
            boolean successLanded = data != null
                && !InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data);
            // Any of three conditions absorbs the death: the demon is in DEFEAT, its
            // lethal-victory flag is set, or the data no longer matches the trial. The player is
            // returned directly only when success has landed and no demon is left to finish its
            // sequence.
            if (defeated || lethalVictoryPending || successLanded) {
                player.m_21153_(Math.max(1.0F, player.m_21233_()));
                player.f_19802_ = Math.max(player.f_19802_, 20);
                if (successLanded && demon.isEmpty()) {
                    returnToOrigin(player, ReturnReason.SUCCESS, false);
                }
                return;
            }
        }
        if (session.trial() == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            Optional<VoidTrialControllerEntity> controller = voidTrialController(player);
            boolean successLanded = data != null
                && data.getRealm().ordinal() > Realm.SOUL_FORMATION.ordinal();
            boolean successSequence = controller.map(candidate -> candidate.phase()
                == VoidTrialControllerEntity.Phase.SUCCESS).orElse(false);
            if (successLanded || successSequence) {
                // A lethal blow during the success sequence is absorbed instead of failing the trial.
                player.m_21153_(Math.max(1.0F, player.m_21233_()));
                player.f_19802_ = Math.max(player.f_19802_, 20);
                if (successLanded && controller.isEmpty()) {
                    returnToOrigin(player, ReturnReason.SUCCESS, false);
                }
                return;
            }
        }

        // Every other death becomes a failure with the soul wound.
        failTrial(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Runs at LOWEST priority. The deferred cleanup is removed first, so onServerTick cannot
        // also run it for a player who has left.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DeferredQuestionHeartCleanup deferred =
            DEFERRED_QUESTION_HEART_CLEANUPS.remove(player.m_20148_());
        InnerWorldSessionData.read(player).ifPresent(session -> {
            // The session is marked PENDING_RESTORE with enteredAt kept, so the next login
            // restores the player. Combat, scan, mobility and time-stasis runtime is cleared now,
            // and a cell reset is queued.
            InnerWorldSessionData.write(player, session.withState(
                InnerWorldSessionData.State.PENDING_RESTORE, session.enteredAt()));
            if (session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
                clearQuestionHeartCombatRuntime(
                    player, questionHeartDemon(player).orElse(null), true);
            }
            if (session.trial() == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM) {
                DivineSenseHandler.clearTrialScan(player);
            }
            CultivationCapability.get(player).ifPresent(data ->
                clearTrialMobilityRuntimeAndSync(player, data));
            TimeStasisHandler.clearEntityRuntime(player);
            resetAssignedCell(player);
        });
        // A cleanup scheduled after the session had already ended still runs here, with its
        // recorded wound flag.
        if (InnerWorldSessionData.read(player).isEmpty() && deferred != null) {
            clearQuestionHeartCombatRuntime(player, null, deferred.preserveSoulWound());
            resetAssignedCell(player);
        }
        // The death guard never outlives the connection.
        HANDLED_TRIAL_DEATHS.remove(player.m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // An observer recovered by MaidHeartTrial skips the session handling below.
        if (MaidHeartTrial.recoverObserver(player)) return;
        if (InnerWorldSessionData.read(player).isPresent()) {
            // Any session found at login is restored. The return uses LOGOUT_ABORT unless an
            // earlier reason is already recorded.
            returnToOrigin(player, ReturnReason.LOGOUT_ABORT, false);
        } else if (player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            // Being in the dimension without a session grants no cell; send the player away.
            ejectUnauthorized(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase of server-side players that have not been removed.
        if (event.phase != TickEvent.Phase.END
            || !(event.player instanceof ServerPlayer player) || player.m_213877_()) {
            return;
        }
        // Observers are ticked by MaidHeartTrial and skip everything below.
        if (MaidHeartTrial.tickObserver(player)) return;
        // Drops the death guard once game time has passed its expiry.
        Long guardExpiry = HANDLED_TRIAL_DEATHS.get(player.m_20148_());
        if (guardExpiry != null && player.m_9236_().m_46467_() > guardExpiry) {
            HANDLED_TRIAL_DEATHS.remove(player.m_20148_());
        }
        // Read once for this tick. When a return reached the origin but the cell reset is still
        // queued, the session remains, and the branch below calls returnToOrigin every tick until
        // resetAssignedCell finds the clean mark.
        Optional<InnerWorldSessionData.Session> optionalSession = InnerWorldSessionData.read(player);
        if (!player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            // Left the dimension without the normal return: finish the session now.
            optionalSession.ifPresent(activeSession ->
                returnToOrigin(player, ReturnReason.INTERRUPTED, false));
            return;
        }
        // A player in the inner world without a session is sent to the overworld spawn.
        if (optionalSession.isEmpty()) {
            ejectUnauthorized(player);
            return;
        }
        InnerWorldSessionData.Session session = optionalSession.get();
        // Renew the origin chunk ticket well before it times out.
        if (player.f_19797_ % ORIGIN_WARMTH_REARM_INTERVAL_TICKS == 0) {
            keepOriginWarm(player, session);
        }
        // A player still in the inner world with a return in progress means the teleport back did
        // not happen, so it is attempted again.
        if (session.state() == InnerWorldSessionData.State.PENDING_RESTORE
            || session.state() == InnerWorldSessionData.State.RETURNING) {
            returnToOrigin(player, ReturnReason.INTERRUPTED, false);
            return;
        }
        boolean comprehendVoidTrial = session.trial() == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM;
        // Strip mobility runtime; only the Comprehend Void trial keeps its own soul projection.
        CultivationCapability.get(player).ifPresent(data -> {
            if (clearTrialMobilityRuntime(player, data, comprehendVoidTrial)) {
                CapabilityEvents.syncToClient(player);
            }
        });
        // The same centre is reused by every check below.
        InnerWorldCellAllocator.CellCenter center = cellCenter(player);
        boolean shatterCoreTrial = session.trial() == InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL;
        boolean questionHeartTrial = session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION;
        boolean formalEncounter = shatterCoreTrial || questionHeartTrial || comprehendVoidTrial;
        // Free exit from the return formation applies only outside formal encounters, and only
        // after EXIT_GRACE_TICKS (5) have passed since enteredAt. A player who arrives at time
        // 1000 can leave from time 1005.
        if (!formalEncounter && isAtReturnFormation(player, center)
            && player.m_9236_().m_46467_() - session.enteredAt() >= EXIT_GRACE_TICKS) {
            leave(player);
            return;
        }
        // The boundary is enforced for every trial type, before any encounter checks.
        enforceBoundary(player, center);
        if (!formalEncounter) {
            tickReturnFormation(player, center);
        } else if (shatterCoreTrial && player.f_19797_ % 20 == 0 && shatterCoreBoss(player).isEmpty()) {
            // The boss is gone: return on success, otherwise respawn it or abort.
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data != null && data.getRealm().ordinal() > Realm.GOLDEN_CORE.ordinal()) {
                returnToOrigin(player, ReturnReason.SUCCESS, false);
            } else if (data == null || !startShatterCoreTrial(
                player, data, player.m_284548_(), center)) {
                returnToOrigin(player, ReturnReason.INTERRUPTED, false);
            }
        }
        // During the demon's DEFEAT phase, f_19802_ is held at 20 or more. Otherwise, every 20
        // ticks, a missing demon ends the session: as SUCCESS when the data has moved past this
        // trial, and as INTERRUPTED otherwise.
        if (questionHeartTrial) {
            Optional<WanderingCultivatorEntity> demon = questionHeartDemon(player);
            if (demon.isPresent() && demon.get().heartDemonPhase()
                == WanderingCultivatorEntity.HeartDemonPhase.DEFEAT) {
                // Keep the participant safe while the defeated demon plays out its sequence.
                player.f_19802_ = Math.max(player.f_19802_, 20);
            } else if (player.f_19797_ % 20 == 0 && demon.isEmpty()) {
                CultivationData data = CultivationCapability.get(player).orElse(null);
                if (data != null && !InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data)) {
                    returnToOrigin(player, ReturnReason.SUCCESS, false);
                } else {
                    returnToOrigin(player, ReturnReason.INTERRUPTED, false);
                }
            }
        }
        // The void trial ends the same way when its controller is missing. It also ends as
        // INTERRUPTED if the trial projection disappears before the controller reaches SUCCESS.
        if (comprehendVoidTrial) {
            Optional<VoidTrialControllerEntity> controller = voidTrialController(player);
            if (controller.isPresent()
                && controller.get().phase() == VoidTrialControllerEntity.Phase.SUCCESS) {
                // Keep the participant safe while the controller plays out its success sequence.
                player.f_19802_ = Math.max(player.f_19802_, 20);
            } else if (player.f_19797_ % 20 == 0 && controller.isEmpty()) {
                CultivationData data = CultivationCapability.get(player).orElse(null);
                if (data != null && data.getRealm().ordinal() > Realm.SOUL_FORMATION.ordinal()) {
                    returnToOrigin(player, ReturnReason.SUCCESS, false);
                } else {
                    returnToOrigin(player, ReturnReason.INTERRUPTED, false);
                }
                return;
            }
            if (controller.isPresent()
                && controller.get().phase() != VoidTrialControllerEntity.Phase.SUCCESS
                && !NascentSoulOutOfBodyHandler.isTrialProjection(player)) {
                returnToOrigin(player, ReturnReason.INTERRUPTED, false);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Returns at once when no cleanups are queued.
        if (event.phase != TickEvent.Phase.END || DEFERRED_QUESTION_HEART_CLEANUPS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Server tick count; the due ticks in DeferredQuestionHeartCleanup use the same counter.
        int now = server.m_129921_();
        // Iterates over a copy. remove(key, value) succeeds only while the entry is still the same
        // record, so a cleanup merged in after the copy was taken is kept for a later tick rather
        // than dropped.
        for (var entry : List.copyOf(DEFERRED_QUESTION_HEART_CLEANUPS.entrySet())) {
            DeferredQuestionHeartCleanup cleanup = entry.getValue();
            if (cleanup.dueServerTick() <= now
                && DEFERRED_QUESTION_HEART_CLEANUPS.remove(entry.getKey(), cleanup)) {
                runDeferredQuestionHeartCleanup(server, entry.getKey(), cleanup.preserveSoulWound());
            }
        }
    }

    public static void enforceBoundary(ServerPlayer player, InnerWorldCellAllocator.CellCenter center) {
        // Returns at once for a null player or centre.
        if (player == null || center == null) return;
        double dx = player.m_20185_() - center.x();
        double dz = player.m_20189_() - center.z();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Past the hard boundary or outside the vertical range: snap back to the arrival point.
        if (distance > HARD_BOUNDARY_RADIUS || player.m_20186_() < 0.5
            || player.m_20186_() > RESET_MAX_Y + 20.0) {
            player.m_6021_(arrivalX(center), PLATFORM_Y, arrivalZ(center));
            player.m_146922_(180.0F);
            player.m_146926_(0.0F);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            player.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.inner_world.boundary_return"), true);
            return;
        }
        if (distance <= SOFT_BOUNDARY_RADIUS || distance < 0.000001) return;
        // The push grows by 0.025 per block past 480 on top of a base of 0.08, and the extra part
        // is capped at 0.18. At 484 blocks the strength is 0.08 + 0.1 = 0.18; from 487.2 blocks on
        // it stays at 0.26.
        double strength = 0.08 + Math.min(0.18, (distance - SOFT_BOUNDARY_RADIUS) * 0.025);
        Vec3 current = player.m_20184_();
        // Subtracts along the outward unit vector, which gives inward velocity, and lifts vertical
        // velocity to at least 0.02; f_19864_ is then set to true.
        player.m_20334_(
            current.f_82479_ - (dx / distance) * strength,
            Math.max(0.02, current.f_82480_),
            current.f_82481_ - (dz / distance) * strength);
        player.f_19864_ = true;
    }

    private static boolean returnToOrigin(ServerPlayer player, ReturnReason reason, boolean woundAlreadyApplied) {
        // Returns false when there is no session. The steps run in order: record the reason, mark
        // RETURNING, clear cell-local runtime, restore the snapshot, reset the cell, then clear
        // the session and announce the return.
        Optional<InnerWorldSessionData.Session> optional = InnerWorldSessionData.read(player);
        if (player == null || optional.isEmpty()) return false;
        InnerWorldSessionData.Session session = optional.get();
        // The first reason recorded wins. A later retry passes its own reason but reads back the
        // stored one: if failTrial recorded SOUL_WOUNDED and the teleport then failed, the tick
        // handler's INTERRUPTED retry still announces SOUL_WOUNDED. An unparseable stored name
        // falls back to INTERRUPTED.
        if (!player.getPersistentData().m_128441_(RETURN_REASON)) {
            player.getPersistentData().m_128359_(RETURN_REASON, reason.name());
        }
        try {
            reason = ReturnReason.valueOf(player.getPersistentData().m_128461_(RETURN_REASON));
        } catch (IllegalArgumentException ignored) {
            reason = ReturnReason.INTERRUPTED;
        }
        InnerWorldSessionData.write(player, session.withState(InnerWorldSessionData.State.RETURNING,
            session.enteredAt()));

        // Stop cell-local combat runtime before teleporting back, then reset the cell. If either step
        // cannot finish yet, the session stays in PENDING_RESTORE.
        if (session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
            // preserveSoulWound follows the final reason, so a wound applied by failTrial survives
            // this cleanse.
            clearQuestionHeartCombatRuntime(
                player, questionHeartDemon(player).orElse(null),
                reason == ReturnReason.SOUL_WOUNDED);
        }
        if (session.trial() == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM) {
            DivineSenseHandler.clearTrialScan(player);
        }
        CultivationCapability.get(player).ifPresent(data ->
            clearTrialMobilityRuntimeAndSync(player, data));
        TimeStasisHandler.clearEntityRuntime(player);
        // Also cancels any pending core self-destruct death before the player leaves.
        CoreSelfDestructHandler.cancelPendingDeath(player);
        boolean restored = teleportToSnapshot(player, session);
        if (!restored) {
            InnerWorldSessionData.write(player, session.withState(
                InnerWorldSessionData.State.PENDING_RESTORE, session.enteredAt()));
            return false;
        }
        // The cell reset runs as a queued job; until it has finished the session stays pending.
        if (!resetAssignedCell(player)) {
            InnerWorldSessionData.write(player, session.withState(
                InnerWorldSessionData.State.PENDING_RESTORE, session.enteredAt()));
            return false;
        }
        // The session and stored reason are removed only after both steps succeed, so a failure at
        // any earlier point leaves enough state for the next retry.
        InnerWorldSessionData.clear(player);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.getPersistentData().m_128473_(RETURN_REASON);
        announceReturn(player, session.trial(), reason, woundAlreadyApplied);
        return true;
    }

    /**
     * Returns true only when a reset for this owner has finished since the last call, consuming
     * its mark. Otherwise it queues a reset, unless a job for the owner is already queued, and
     * returns false so the caller retries.
     */
    private static boolean resetAssignedCell(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;
        ServerLevel innerWorld = server.m_129880_(ModDimensions.INNER_WORLD);
        if (innerWorld == null) return false;
        InnerWorldCellSavedData.get(server).centerOf(player.m_20148_());
        if (CLEAN_CELLS.remove(player.m_20148_())) return true;
        if (!InnerWorldPreparation.hasJob(player.m_20148_())) {
            // The job's callbacks are an always-true check, a step that records the clean mark and
            // an empty step.
            InnerWorldPreparation.submit(innerWorld, player.m_20148_(), player.m_20148_(), null, List.of(),
                () -> true,
                () -> { if (CLEAN_CELLS.size() >= 4096) CLEAN_CELLS.remove(CLEAN_CELLS.iterator().next());
                    CLEAN_CELLS.add(player.m_20148_()); }, () -> { });
        }
        return false;
    }

    /** Test-only integration hook; production ticket renewal remains in {@link #onPlayerTick}. */
    public static void keepOriginWarmForGameTest(ServerPlayer player) {
        // Throws IllegalStateException on any server that is not a GameTest server.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("keepOriginWarmForGameTest is GameTest-only");
        }
        InnerWorldSessionData.read(player).ifPresent(session -> keepOriginWarm(player, session));
    }

    private static void keepOriginWarm(ServerPlayer player, InnerWorldSessionData.Session session) {
        MinecraftServer server = player.m_20194_();
        // Adds a region ticket in the origin dimension around the snapshot's chunk, keyed by the
        // player's UUID. Does nothing when the server, session or origin level is missing.
        if (server == null || session == null) return;
        ServerLevel origin = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, session.originDimension()));
        if (origin == null) return;
        ChunkPos chunk = new ChunkPos(BlockPos.m_274561_(session.x(), session.y(), session.z()));
        // Owner-keyed region ticket around the chunk the player will be restored to.
        origin.m_7726_().m_8387_(ORIGIN_WARMTH_TICKET, chunk, ORIGIN_WARMTH_RADIUS_CHUNKS, player.m_20148_());
    }

    /**
     * Restores the session snapshot. Returns false while the target area is not resident, so
     * returnToOrigin can retry, and returns true once the player ends up in the target level.
     */
    private static boolean teleportToSnapshot(ServerPlayer player, InnerWorldSessionData.Session session) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return false;
        ResourceKey<Level> originKey = ResourceKey.m_135785_(Registries.f_256858_, session.originDimension());
        ServerLevel target = server.m_129880_(originKey);
        double x = session.x(); double y = session.y(); double z = session.z();
        float yaw = session.yaw(); float pitch = session.pitch();
        if (target == null) {
            // The origin dimension is missing: fall back to the overworld spawn.
            target = server.m_129783_();
            BlockPos spawn = target.m_220360_();
            // The overworld fallback uses the spawn block's centre, one block above it, with the
            // level's spawn angle.
            x = spawn.m_123341_() + 0.5; y = spawn.m_123342_() + 1.0; z = spawn.m_123343_() + 0.5;
            yaw = target.m_220361_(); pitch = 0.0F;
        }
        // Waits for residency around the destination with a halo of 2; an unloaded destination
        // defers the return.
        if (!InnerWorldPreparation.awaitResident(target, BlockPos.m_274561_(x, y, z), player.m_20148_(), 2)) {
            return false;
        }
        // Skips the teleport if the player is already in place: same level and within 0.01 blocks,
        // which is a squared distance of 0.0001.
        if (player.m_9236_() != target || player.m_20182_().m_82531_(x, y, z) > 0.0001) {
            teleport(target, player, x, y, z, yaw, pitch);
        }
        return player.m_9236_() == target;
    }

    private static void teleport(ServerLevel target, ServerPlayer player,
                                 double x, double y, double z, float yaw, float pitch) {
        // Moves the player only when the destination is resident. Otherwise it does nothing and
        // reports nothing, so callers must check the player's level afterwards.
        if (InnerWorldPreparation.awaitResident(target, BlockPos.m_274561_(x, y, z), player.m_20148_(), 2)) {
            player.m_8999_(target, x, y, z, yaw, pitch);
        }
    }

    private static void ejectUnauthorized(ServerPlayer player) {
        // Sends the player to the overworld spawn, centred on the block and one block up, and
        // tells them they are not in their own cell.
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        ServerLevel target = server.m_129783_();
        BlockPos spawn = target.m_220360_();
        teleport(target, player, spawn.m_123341_() + 0.5, spawn.m_123342_() + 1.0, spawn.m_123343_() + 0.5,
            target.m_220361_(), 0.0F);
        player.m_5661_(Component.m_237115_(
            "message.teldavo_cultivation.inner_world.not_your_cell"), false);
    }

    private static boolean isAtReturnFormation(ServerPlayer player, InnerWorldCellAllocator.CellCenter center) {
        // Counts as on the formation within 1.35 blocks of the centre horizontally (1.35 squared
        // is 1.8225) and between y 79.5 and 82.5.
        double dx = player.m_20185_() - center.x();
        double dz = player.m_20189_() - center.z();
        return dx * dx + dz * dz <= EXIT_RADIUS * EXIT_RADIUS
            && player.m_20186_() >= PLATFORM_Y - 0.5 && player.m_20186_() <= PLATFORM_Y + 2.5;
    }

    private static void tickReturnFormation(ServerPlayer player, InnerWorldCellAllocator.CellCenter center) {
        // Spawns particles at the centre, just above the platform, every 10 game ticks; the
        // action-bar hint is sent every 100.
        if ((player.m_9236_().m_46467_() % 10) == 0 && player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123810_, center.x(), PLATFORM_Y + 0.15,
                center.z(), 3, 0.8, 0.05, 0.8, 0.002);
        }
        if ((player.m_9236_().m_46467_() % 100) == 0) {
            player.m_5661_(Component.m_237115_(
                "message.teldavo_cultivation.inner_world.placeholder_actionbar"), true);
        }
    }

    private static boolean startShatterCoreTrial(
        ServerPlayer player, CultivationData data, ServerLevel innerWorld,
        InnerWorldCellAllocator.CellCenter center
    ) {
        // Spawns a boss at the centre, configured with the player and their Golden Core dao.
        // onPlayerTick also uses this to respawn a missing boss. Returns whatever adding the
        // entity to the level reports.
        if (player == null || data == null || innerWorld == null || center == null
            || !InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL.matches(data)) {
            return false;
        }
        GoldenCoreTrialBossEntity boss = ModEntities.GOLDEN_CORE_TRIAL_BOSS.get().m_20615_(innerWorld);
        if (boss == null) return false;
        boss.configure(player, data.getGoldenCoreDao());
        boss.m_7678_(center.x(), PLATFORM_Y, center.z(), 0.0F, 0.0F);
        return innerWorld.m_7967_(boss);
    }

    private static boolean startQuestionHeartTrial(
        ServerPlayer player, CultivationData data, ServerLevel innerWorld,
        InnerWorldCellAllocator.CellCenter center, @Nullable WanderingCultivatorEntity demon
    ) {
        if (player == null || data == null || innerWorld == null || center == null
            || !InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data)) {
            return false;
        }
        // The demon must have been created by begin's setup callback; without it the trial does
        // not start.
        if (demon == null) return false;
        // The profile is chosen from the player's morality and realm.
        HeartDemonTrialProfile profile =
            HeartDemonTrialProfile.resolve(data.getMorality(), data.getRealm());
        demon.configureHeartDemonTrial(player, data, profile);
        demon.m_7678_(center.x(), PLATFORM_Y, center.z() - 6.0, 0.0F, 0.0F);
        return innerWorld.m_7967_(demon);
    }

    private static boolean startComprehendVoidTrial(
        ServerPlayer player, CultivationData data, ServerLevel innerWorld,
        InnerWorldCellAllocator.CellCenter center
    ) {
        if (player == null || data == null || innerWorld == null || center == null
            || !InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM.matches(data)) {
            return false;
        }
        // The controller is spawned at the centre first, and the trial projection is started
        // afterwards.
        VoidTrialControllerEntity controller = ModEntities.VOID_TRIAL_CONTROLLER.get().m_20615_(innerWorld);
        if (controller == null) return false;
        controller.configure(player);
        controller.m_7678_(center.x(), PLATFORM_Y, center.z(), 0.0F, 0.0F);
        if (!innerWorld.m_7967_(controller)) return false;

        // The soul projection starts at the cell center; without it the controller is discarded again.
        boolean projectionStarted = NascentSoulOutOfBodyHandler.startTrialProjection(
            player, new Vec3(center.x(), PLATFORM_Y, center.z()), 180.0F, 0.0F);
        if (!projectionStarted) {
            controller.m_146870_();
            return false;
        }
        return true;
    }

    private static boolean isFormalEncounter(InnerWorldTrialType trial) {
        // Covers each trial type; leave and the tick handler use the result to decide whether free
        // exit applies.
        return trial == InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL
            || trial == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION
            || trial == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM;
    }

    private static double arrivalX(InnerWorldCellAllocator.CellCenter center) {
        // Arrival uses the centre's x and a z 8 blocks toward positive z.
        return center.x();
    }

    private static double arrivalZ(InnerWorldCellAllocator.CellCenter center) {
        return center.z() + 8.0;
    }

    private static void announceEntry(ServerPlayer player, InnerWorldTrialType trial) {
        // The subtitle and objective keys follow the trial type.
        String subtitleKey = switch (trial) {
            case SHATTER_CORE_TO_NASCENT_SOUL ->
                "message.teldavo_cultivation.inner_world.shatter_core_title";
            case QUESTION_HEART_TO_SOUL_FORMATION ->
                "message.teldavo_cultivation.inner_world.heart_demon_title";
            case COMPREHEND_VOID_AND_STABILIZE_REALM ->
                "message.teldavo_cultivation.inner_world.void_trial_title";
        };
        String objectiveKey = switch (trial) {
            case SHATTER_CORE_TO_NASCENT_SOUL ->
                "message.teldavo_cultivation.inner_world.shatter_core_objective";
            case QUESTION_HEART_TO_SOUL_FORMATION ->
                "message.teldavo_cultivation.inner_world.heart_demon_objective";
            case COMPREHEND_VOID_AND_STABILIZE_REALM ->
                "message.teldavo_cultivation.inner_world.void_trial_objective";
        };
        // Title packets need a network connection; without one, only the chat line, action bar and
        // sound are sent. The animation lasts 10, 70 and 20 ticks for fade-in, stay and fade-out.
        if (player.f_8906_ != null) {
            player.f_8906_.m_9829_(
                new ClientboundSetTitlesAnimationPacket(10, 70, 20));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(trial.displayName()));
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_(subtitleKey)));
        }
        player.m_213846_(Component.m_237110_(
            "message.teldavo_cultivation.inner_world.entered", trial.displayName()));
        player.m_5661_(Component.m_237115_(objectiveKey), true);
        player.m_9236_().m_5594_(null, player.m_20183_(),
            SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8F, 0.75F);
    }

    private static void announceReturn(ServerPlayer player, InnerWorldTrialType trial,
            ReturnReason reason, boolean woundAlreadyApplied) {
        // The message key comes from the reason, with SUCCESS split further by trial.
        String key = switch (reason) {
            case SUCCESS -> switch (trial) {
                case SHATTER_CORE_TO_NASCENT_SOUL ->
                    "message.teldavo_cultivation.inner_world.shatter_core_completed";
                case QUESTION_HEART_TO_SOUL_FORMATION ->
                    "message.teldavo_cultivation.inner_world.heart_demon_completed";
                case COMPREHEND_VOID_AND_STABILIZE_REALM ->
                    "message.teldavo_cultivation.inner_world.void_trial_completed";
            };
            case SOUL_WOUNDED -> "message.teldavo_cultivation.inner_world.soul_wounded";
            case LOGOUT_ABORT -> "message.teldavo_cultivation.inner_world.logout_restored";
            case FREE_EXIT -> "message.teldavo_cultivation.inner_world.returned";
            case INTERRUPTED -> "message.teldavo_cultivation.inner_world.interrupted";
        };
        player.m_213846_(Component.m_237115_(key));
        // The soul-wound title is shown only when the wound has actually been applied.
        if (reason == ReturnReason.SOUL_WOUNDED && woundAlreadyApplied && player.f_8906_ != null) {
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 45, 15));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237115_("message.teldavo_cultivation.inner_world.soul_wounded_title")));
        }
        // Success plays one sound at volume 1.0, and every other reason plays another at 0.65. The
        // pitch is 0.65 for a soul wound and 1.2 otherwise.
        player.m_9236_().m_5594_(null, player.m_20183_(),
            reason == ReturnReason.SUCCESS ? SoundEvents.f_11736_ : SoundEvents.f_11738_,
            SoundSource.PLAYERS, reason == ReturnReason.SUCCESS ? 1.0F : 0.65F,
            reason == ReturnReason.SOUL_WOUNDED ? 0.65F : 1.2F);
        // Resumes the breakthrough animation that was held back during the trial, whether it was
        // recorded here or is pending on the data.
        PendingCelebration pending = PENDING_BREAKTHROUGH_CELEBRATIONS.remove(player.m_20148_());
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (pending != null || BreakthroughAnimationHandler.pending(data)) {
            BreakthroughAnimationHandler.resumeAfterTrial(player, data);
        }
    }

    /** Returns the maid's allocated cell center; the cell must already be prepared. */
    public static InnerWorldCellAllocator.CellCenter prepareMaidCell(
        ServerLevel level, UUID maid, UUID observer
    ) {
        // >> 4 turns the centre's block coordinates into chunk coordinates. The method throws when
        // that chunk, with a halo of 3, is not resident, so callers must prepare the cell first.
        InnerWorldCellAllocator.CellCenter center =
            InnerWorldCellSavedData.get(level.m_7654_()).centerOf(maid);
        if (!InnerWorldPreparation.resident(level, new ChunkPos(center.x() >> 4, center.z() >> 4), 3)) {
            throw new IllegalStateException("Maid cell has not been prepared");
        }
        return center;
    }

    /** Chunks covered by the reset cylinder of a cell, in insertion order. */
    static long[] resetPrefetchChunks(int centerX, int centerZ) {
        // For centre (0, 0), x runs from -32 to 32 and the neighbours reach -33 and 33. Since -33
        // >> 4 is -3 and 33 >> 4 is 2, chunk x spans -3 to 2; the arithmetic shift floors negative
        // values. The set drops duplicates.
        LongLinkedOpenHashSet chunks = new LongLinkedOpenHashSet();
        int resetSquared = RESET_RADIUS * RESET_RADIUS;
        for (int dx = -RESET_RADIUS; dx <= RESET_RADIUS; dx++) {
            for (int dz = -RESET_RADIUS; dz <= RESET_RADIUS; dz++) {
                // The same disk test CellReset uses, applied to block offsets.
                if (dx * dx + dz * dz > resetSquared) continue;
                int x = centerX + dx;
                int z = centerZ + dz;
                chunks.add(ChunkPos.m_45589_(x >> 4, z >> 4));
                // Include the chunks of the four one-block neighbours as well.
                chunks.add(ChunkPos.m_45589_((x + 1) >> 4, z >> 4));
                chunks.add(ChunkPos.m_45589_((x - 1) >> 4, z >> 4));
                chunks.add(ChunkPos.m_45589_(x >> 4, (z + 1) >> 4));
                chunks.add(ChunkPos.m_45589_(x >> 4, (z - 1) >> 4));
            }
        }
        return chunks.toLongArray();
    }

    /** GameTest access to the reset chunk list. */
    public static long[] resetPrefetchChunksForGameTest(int centerX, int centerZ) {
        return resetPrefetchChunks(centerX, centerZ);
    }

    public static int resetRadiusForGameTest() { return RESET_RADIUS; }

    /** Incremental cell wipe: clear the air above the platform, rebuild the floor, then remove leftovers. */
    static final class CellReset {
        /**
         * The phase, dx, dz and y fields form a cursor that persists across advance calls, so each
         * call resumes exactly where the last one stopped. retained is the one non-player entity
         * exempt from removal.
         */
        final ServerLevel level;
        final InnerWorldCellAllocator.CellCenter center;
        final UUID owner;
        final Entity retained;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int phase;
        int dx = -RESET_RADIUS;
        int dz = -RESET_RADIUS;
        int y = RESET_MIN_Y;
        List<Entity> remnants;
        int removed;

        CellReset(ServerLevel level, InnerWorldCellAllocator.CellCenter center, UUID owner, Entity retained) {
            this.level = level;
            this.center = center;
            this.owner = owner;
            this.retained = retained;
            // Cancels pending explosion and crater work in the cell area as soon as the reset is
            // created, before any block is touched.
            BuddhaFireLotusExplosionHandler.clearRuntimeInArea(level, new Vec3(center.x(), PLATFORM_Y, center.z()), 50000.0);
            MeteorCraterCarver.clearTasksInArea(level, new Vec3(center.x(), PLATFORM_Y, center.z()), 50000.0);
        }

        /**
         * Returns true only when all work is done; false means the caller should call again. Each
         * call stops after 16,384 block checks or 256 block writes, or at the CPU deadline, which
         * is tested every 16 checks.
         */
        boolean advance(long deadline) {
            int checks = 0;
            int changes = 0;
            // Phase 0 clears the column above the platform; phase 1 rebuilds the floor from y 0 upward.
            while (phase < 2 && checks < 16384 && changes < 256) {
                if ((checks & 0xF) == 0 && InnerWorldPreparation.cpuTime() >= deadline) {
                    return false;
                }
                // At the end of a phase the cursor restarts at the first column and y 0. After
                // phase 1 this makes the phase 2, and the loop ends.
                if (dx > RESET_RADIUS) {
                    phase++;
                    dz = -RESET_RADIUS;
                    dx = -RESET_RADIUS;
                    y = 0;
                    continue;
                }
                // Columns outside the disk are skipped; offset (20, 25) gives 400 + 625 = 1025 >
                // 1024.
                if (dx * dx + dz * dz > RESET_RADIUS * RESET_RADIUS) {
                    nextColumn();
                    continue;
                }
                cursor.m_122178_(center.x() + dx, y, center.z() + dz);
                LevelChunk chunk = level.m_7726_().m_7131_(cursor.m_123341_() >> 4, cursor.m_123343_() >> 4);
                // An unloaded chunk or a missing halo pauses the reset at this exact block without
                // advancing the cursor.
                if (chunk == null || !ChunkResidency.isHaloResident(level, cursor, 2)) {
                    return false;
                }
                BlockState old = chunk.m_8055_(cursor);
                // The 2x2 centre of the top floor layer gets its own block.
                BlockState target = phase == 0 ? Blocks.f_50016_.m_49966_()
                    : y == 0 ? Blocks.f_50752_.m_49966_()
                    : y == FLOOR_TOP_Y && (dx == -1 || dx == 0) && (dz == -1 || dz == 0) ? Blocks.f_50386_.m_49966_()
                    : Blocks.f_50542_.m_49966_();
                // Phase 0 writes only where the old state fails m_60795_; phase 1 writes wherever
                // the state differs from its target. Every write uses flag 2.
                if (phase == 0 ? !old.m_60795_() : old != target) {
                    level.m_7731_(cursor, target, 2);
                    changes++;
                }
                checks++;
                // A column ends at y 200 in phase 0 and at y 79 in phase 1.
                if (++y > (phase == 0 ? RESET_MAX_Y : FLOOR_TOP_Y)) {
                    nextColumn();
                }
            }
            if (phase < 2) {
                return false;
            }
            // The remnant list is built once, in a call of its own, which then returns false.
            if (remnants == null) {
                remnants = new ArrayList<>();
                level.m_8583_().forEach(entity -> {
                    if (entity != retained && !(entity instanceof Player)
                        && InnerWorldTrialManager.isInsideCellColumn(entity, center)) {
                        remnants.add(entity);
                    }
                });
                return false;
            }
            // Removes at most 128 entities per call; removed keeps the position between calls.
            int disposals = 0;
            while (removed < remnants.size()) {
                if (disposals++ >= 128 || InnerWorldPreparation.cpuTime() >= deadline) {
                    return false;
                }
                remnants.get(removed++).m_146870_();
            }
            // As a last step, any other player inside the cell column is ejected to the overworld
            // spawn.
            for (ServerPlayer intruder : List.copyOf(level.m_6907_())) {
                if (!intruder.m_20148_().equals(owner) && InnerWorldTrialManager.isInsideCellColumn(intruder, center)) {
                    InnerWorldTrialManager.ejectUnauthorized(intruder);
                }
            }
            return true;
        }

        /**
         * Advances dz first, then dx, and resets y to the phase's bottom: 80 in phase 0 and 0 in
         * phase 1.
         */
        private void nextColumn() {
            y = phase == 0 ? RESET_MIN_Y : 0;
            if (++dz > RESET_RADIUS) {
                dz = -RESET_RADIUS;
                dx++;
            }
        }
    }

    /** Gives every return still in progress on this server one last attempt before shutdown; one that still cannot finish stays PENDING_RESTORE and resumes at the next login. */
    @SubscribeEvent
    public static void onServerStopping(net.minecraftforge.event.server.ServerStoppingEvent event) {
        // Makes one attempt for each online player with a recorded return reason.
        for (ServerPlayer player : List.copyOf(event.getServer().m_6846_().m_11314_())) {
            if (player.getPersistentData().m_128441_(RETURN_REASON)) returnToOrigin(player, ReturnReason.INTERRUPTED, false);
        }
    }

    /** Drops the per-player runtime state, so none of it leaks into the next server of this process. */
    @SubscribeEvent
    public static void onServerStopped(net.minecraftforge.event.server.ServerStoppedEvent event) {
        HANDLED_TRIAL_DEATHS.clear();
        DEFERRED_QUESTION_HEART_CLEANUPS.clear();
        PENDING_BREAKTHROUGH_CELEBRATIONS.clear();
    }

    /**
     * Outcome of a return. It picks the message and sound in announceReturn, and because it is
     * stored by name under RETURN_REASON it survives retries.
     */
    private enum ReturnReason { SUCCESS, FREE_EXIT, SOUL_WOUNDED, LOGOUT_ABORT, INTERRUPTED }

    /**
     * The server tick on which the cleanup is due, and whether the soul wound survives the
     * cleanse.
     */
    private record DeferredQuestionHeartCleanup(int dueServerTick, boolean preserveSoulWound) {}

    private record PendingCelebration(Realm realm, SubStage subStage) { }

    /**
     * Completes the breakthrough through TribulationHandler's silent path and records the new
     * realm and sub-stage, so announceReturn can resume the animation after the return.
     */
    private static void commitSilentBreakthrough(ServerPlayer player, CultivationData data) {
        TribulationHandler.completeBreakthroughSilently(player, data);
        PENDING_BREAKTHROUGH_CELEBRATIONS.put(player.m_20148_(),
            new PendingCelebration(data.getRealm(), data.getSubStage()));
    }

    private static void clearQuestionHeartCombatRuntime(
        ServerPlayer player, @Nullable WanderingCultivatorEntity demon, boolean preserveSoulWound
    ) {
        // Clears runtime on the player and, when given, on the demon. It then cancels palm thunder
        // casting, any pending self-destruct and charging, cleanses harmful effects, and finally
        // clears the area handlers around the cell centre.
        clearQuestionHeartEntityRuntime(player);
        if (demon != null) clearQuestionHeartEntityRuntime(demon);
        PalmThunderHandler.clearCasterRuntime(player);
        CoreSelfDestructHandler.cancelPendingDeath(player);
        CultivationCapability.get(player).ifPresent(data -> {
            if (data.isCharging()) {
                data.clearCharging();
                com.teldavo.cultivation.event.CapabilityEvents.syncToClient(player);
            }
        });
        // Remove harmful effects; the Soul Wound is kept when preserveSoulWound is set.
        cleanseQuestionHeartDamageOverTime(player, preserveSoulWound);
        if (demon != null) cleanseQuestionHeartDamageOverTime(demon, false);

        // Area clearing is skipped when there is no server or no inner world.
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        ServerLevel innerWorld = server.m_129880_(ModDimensions.INNER_WORLD);
        if (innerWorld == null) return;
        InnerWorldCellAllocator.CellCenter center =
            InnerWorldCellSavedData.get(server).centerOf(player.m_20148_());
        BuddhaFireLotusExplosionHandler.clearRuntimeInArea(innerWorld,
            new Vec3(center.x(), PLATFORM_Y, center.z()), 50000.0);
        MeteorCraterCarver.clearTasksInArea(innerWorld,
            new Vec3(center.x(), PLATFORM_Y, center.z()), 50000.0);
    }

    private static void scheduleQuestionHeartPostDamageCleanup(
        ServerPlayer player, boolean preserveSoulWound
    ) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        if (server == null) return;
        // Run on the next server tick, after the current damage has been fully applied.
        int due = server.m_129921_() + 1;
        // Merging keeps the earliest due tick and ORs the flags: an existing (500, false) merged
        // with a new (501, true) becomes (500, true).
        DEFERRED_QUESTION_HEART_CLEANUPS.merge(player.m_20148_(),
            new DeferredQuestionHeartCleanup(due, preserveSoulWound),
            (oldValue, newValue) -> new DeferredQuestionHeartCleanup(
                Math.min(oldValue.dueServerTick(), newValue.dueServerTick()),
                oldValue.preserveSoulWound() || newValue.preserveSoulWound()));
    }

    private static void runDeferredQuestionHeartCleanup(
        MinecraftServer server, UUID ownerId, boolean preserveSoulWound
    ) {
        ServerLevel innerWorld = server.m_129880_(ModDimensions.INNER_WORLD);
        if (innerWorld == null) return;
        InnerWorldCellAllocator.CellCenter center =
            InnerWorldCellSavedData.get(server).centerOf(ownerId);

        // retained stays null unless the owner is loaded, in the inner world and holding an ACTIVE
        // Question Heart session.
        WanderingCultivatorEntity retained = null;
        ServerPlayer player = findLoadedServerPlayer(server, ownerId);
        if (player != null && player.m_284548_() == innerWorld) {
            Optional<InnerWorldSessionData.Session> session = InnerWorldSessionData.read(player);
            if (session.isPresent() && session.get().state() == InnerWorldSessionData.State.ACTIVE
                    && session.get().trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
                // An active Question Heart session keeps its current demon.
                retained = questionHeartDemon(player).orElse(null);
            }
        }
        // With the player loaded, the full runtime clear runs; without the player, only the area
        // handlers are cleared.
        if (player != null) {
            clearQuestionHeartCombatRuntime(player, retained, preserveSoulWound);
        } else {
            BuddhaFireLotusExplosionHandler.clearRuntimeInArea(innerWorld,
                new Vec3(center.x(), PLATFORM_Y, center.z()), 50000.0);
            MeteorCraterCarver.clearTasksInArea(innerWorld, new Vec3(center.x(), PLATFORM_Y, center.z()),
                50000.0);
        }

        WanderingCultivatorEntity preserved = retained;
        // Queues a job for the owner's cell, passing the retained demon, unless a job for the
        // owner is already queued.
        if (!InnerWorldPreparation.hasJob(ownerId)) {
            InnerWorldPreparation.submit(innerWorld, ownerId, ownerId, preserved, List.of(),
                () -> true, () -> { }, () -> { });
        }
    }

    @Nullable
    private static ServerPlayer findLoadedServerPlayer(
        MinecraftServer server, UUID playerId
    ) {
        // Checks the server's player list first, then each level's player list, then a UUID lookup
        // in each level; removed players are skipped.
        ServerPlayer listed = server.m_6846_().m_11259_(playerId);
        if (listed != null && !listed.m_213877_()) return listed;
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                if (!player.m_213877_() && playerId.equals(player.m_20148_())) return player;
            }
            Entity entity = level.m_8791_(playerId);
            if (entity instanceof ServerPlayer player && !player.m_213877_()) return player;
        }
        return null;
    }

    public static void clearQuestionHeartEntityRuntime(LivingEntity entity) {
        // Clears each combat handler's state for one entity, whether that entity was the attacker
        // or the target. Level-bound handlers run only when the entity's level is a ServerLevel.
        LifeBalanceHandler.clearEntityRuntime(entity);
        WitherTouchHandler.clearEntityRuntime(entity);
        SoulHookHandler.clearEntityRuntime(entity);
        SpiritLockHandler.clearEntityLockEverywhere(entity);
        PalmThunderHandler.clearStunRuntime(entity);
        GlacierBurialHandler.clearTargetRuntime(entity);
        RealmPressureHandler.clearEntityRuntime(entity);
        PermafrostDomainHandler.clearTargetRuntime(entity);
        if (entity.m_9236_() instanceof ServerLevel level) {
            WaterPrisonHandler.discardPrisonsForTarget(level, entity.m_20148_());
            VerdantBindHandler.discardBindingsForTarget(level, entity.m_20148_());
            IceShellRestraintHandler.clearTargetRuntime(level, entity);
        }
        TimeStasisHandler.clearEntityRuntime(entity);
    }

    private static void cleanseQuestionHeartDamageOverTime(
        LivingEntity entity, boolean preserveSoulWound
    ) {
        // Collects harmful effects into a list while iterating over a copy, then removes them.
        // With preserveSoulWound set, only DAO_HEART_WOUND is spared, and beneficial and neutral
        // effects always stay.
        entity.m_20095_();
        List<MobEffect> harmful = new ArrayList<>();
        for (MobEffectInstance instance : List.copyOf(entity.m_21220_())) {
            MobEffect effect = instance.m_19544_();
            if (effect.m_19483_() == MobEffectCategory.HARMFUL
                && (!preserveSoulWound || effect != ModEffects.DAO_HEART_WOUND.get())) {
                harmful.add(effect);
            }
        }
        harmful.forEach(entity::m_21195_);
    }

    private static boolean isInsideCellColumn(
        Entity entity, InnerWorldCellAllocator.CellCenter center
    ) {
        // The area is a square of half-width 50,000 blocks around the centre, not a circle, and
        // the y coordinate is not checked.
        double radius = 50000.0;
        return Math.abs(entity.m_20185_() - center.x()) < radius
            && Math.abs(entity.m_20189_() - center.z()) < radius;
    }
}
