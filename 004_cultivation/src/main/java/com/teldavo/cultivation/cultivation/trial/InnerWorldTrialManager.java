/*
 * Runs each player's inner-world breakthrough trial. begin sends an eligible player to their own
 * cell of the inner-world dimension, records where they came from in a session, rebuilds the cell
 * and spawns one encounter entity. That entity later calls the matching commit and finish pair:
 * commit lands the breakthrough silently, and finish starts the return. Deaths, logouts and player
 * ticks send every failure and every stray state into the same returnToOrigin path. A return is a
 * PendingReturn keyed by player UUID; it is advanced at most once per server tick until the
 * destination chunks are resident, the teleport lands and the cell is reset, and only then is the
 * session cleared and the deferred celebration played.
 */
package com.teldavo.cultivation.cultivation.trial;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.GoldenCoreTrialBossEntity;
import com.teldavo.cultivation.entity.VoidTrialControllerEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * All state is static and shared by every server in the JVM. The maps are keyed by player UUID,
 * and each PendingReturn carries its server so that tick and shutdown handlers only touch their
 * own entries.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class InnerWorldTrialManager {
  public static final int PLATFORM_DIAMETER = 48;
  public static final int PLATFORM_RADIUS = PLATFORM_DIAMETER / 2;
  /**
   * Standing height on the platform. buildPlatform fills from FLOOR_BOTTOM_Y up to PLATFORM_Y - 1
   * = 79, so arrivals, encounter entities and the formation checks all use y 80 as the floor
   * surface.
   */
  public static final int PLATFORM_Y = 80;
  /**
   * 20 * 60 = 1200 ticks, the length of the DAO_HEART_WOUND effect that failTrial applies, and one
   * minute at 20 ticks per second.
   */
  public static final int SOUL_WOUND_TICKS = 20 * 60;

  /**
   * Horizontal radius of the disk that resetCell clears and buildPlatform rebuilds. A column is
   * included when dx*dx + dz*dz <= 1024, so the disk is 65 blocks across through the centre.
   */
  private static final int RESET_RADIUS = 32;
  private static final int ORIGIN_WARMTH_TICKET_TIMEOUT_TICKS = 100;
  /**
   * Origin tickets are re-added every 40 player ticks, which is shorter than the 100 passed to the
   * ticket type below, so a live session renews its ticket well before that value runs out.
   */
  private static final int ORIGIN_WARMTH_REARM_INTERVAL_TICKS = 40;
  /**
   * Chunk radius passed with every origin ticket, both when warming the origin during the trial
   * and when targeting the resolved return destination.
   */
  private static final int ORIGIN_WARMTH_RADIUS_CHUNKS = 2;
  /**
   * Tickets of this type are keyed by the player's UUID and ordered by UUID::compareTo, so each
   * player's origin ticket is tracked separately from everyone else's.
   */
  private static final TicketType<UUID> ORIGIN_WARMTH_TICKET = TicketType.m_9465_(
    "teldavo_inner_world_origin",
    UUID::compareTo,
    ORIGIN_WARMTH_TICKET_TIMEOUT_TICKS
  );
  /**
   * Cap on PendingReturn.waitedTicks. A return waits through at most 100 attempted server ticks
   * for its destination chunks before tryReturnTeleport teleports without the readiness gate.
   */
  private static final int READY_GATE_MAX_TICKS = 100;
  /**
   * With radius 1, the readiness check covers a 3 by 3 square of chunks centred on the destination
   * chunk.
   */
  private static final int RETURN_FOOTPRINT_RADIUS_CHUNKS = 1;
  /**
   * At most one in-flight return per player UUID. Entries are removed only with the two-argument
   * remove, so removing a stale entry never evicts a newer one stored under the same key.
   */
  private static final Map<UUID, PendingReturn> PENDING_RETURNS = new ConcurrentHashMap<>();
  /**
   * resetCell clears the vertical band from y 80 to y 200 inclusive, which is everything above the
   * rebuilt floor up to PLATFORM_Y + 120.
   */
  private static final int RESET_MIN_Y = PLATFORM_Y;
  private static final int RESET_MAX_Y = PLATFORM_Y + 120;
  /**
   * The floor is rebuilt from y 1 up to y 79, and buildPlatform handles the y 0 layer on its own.
   */
  private static final int FLOOR_TOP_Y = PLATFORM_Y - 1;
  private static final int FLOOR_BOTTOM_Y = 1;
  /**
   * Between 480 and 512 blocks from the cell centre, enforceBoundary pushes the player back
   * inward; beyond 512 blocks, or outside the allowed height band, it snaps them back to the
   * arrival point.
   */
  private static final double SOFT_BOUNDARY_RADIUS = 480.0;
  private static final double HARD_BOUNDARY_RADIUS = 512.0;

  /**
   * Horizontal radius of the return formation around the cell centre. It is compared squared, so a
   * player counts as on the formation when dx*dx + dz*dz <= 1.8225.
   */
  private static final double EXIT_RADIUS = 1.35;
  /**
   * A free exit through the formation only fires once the session has been entered for at least 5
   * game ticks.
   */
  private static final int EXIT_GRACE_TICKS = 5;
  /**
   * Maps UUID to the game time after which the death guard expires, set to the death tick plus
   * one. For a death at time 1000 the expiry is 1001, and the entry is dropped on the first player
   * tick that sees time 1002 or later.
   */
  private static final Map<UUID, Long> HANDLED_TRIAL_DEATHS = new ConcurrentHashMap<>();
  /**
   * Holds at most one queued cleanup per owner. Duplicate requests are merged by
   * scheduleQuestionHeartPostDamageCleanup rather than added alongside.
   */
  private static final Map<UUID, DeferredQuestionHeartCleanup> DEFERRED_QUESTION_HEART_CLEANUPS =
    new ConcurrentHashMap<>();
  private record DeferredQuestionHeartCleanup(int dueServerTick, boolean preserveSoulWound) {}
  /**
   * Stores the realm and sub-stage reached by commitSilentBreakthrough until announceReturn plays
   * the celebration after the player is back at the origin. A later commit for the same UUID
   * overwrites the earlier entry.
   */
  private static final Map<UUID, PendingCelebration> PENDING_BREAKTHROUGH_CELEBRATIONS =
    new ConcurrentHashMap<>();
  private record PendingCelebration(Realm realm, SubStage subStage) {}

  private InnerWorldTrialManager() {
  }

  /**
   * Rejects with an action-bar message when any argument is null, the trial does not match the
   * data, the player cannot break through, is already in the inner world, or already holds a
   * session. Returns true only after the encounter entity has spawned and the entry titles were
   * shown.
   */
  public static boolean begin(ServerPlayer player, CultivationData data, InnerWorldTrialType trial) {
    if (player == null || data == null || trial == null
      || !trial.matches(data) || !data.canBreakthrough()
      || player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)
      || InnerWorldSessionData.read(player).isPresent()) {
      if (player != null) {
        player.m_5661_(Component.m_237115_(
          "message.teldavo_cultivation.inner_world.entry_rejected"), true);
      }
      return false;
    }

    // A missing server rejects silently, because there is nowhere to send a message.
    MinecraftServer server = player.m_20194_();
    if (server == null) {
      return false;
    }
    ServerLevel innerWorld = server.m_129880_(ModDimensions.INNER_WORLD);
    if (innerWorld == null) {
      player.m_5661_(Component.m_237115_(
        "message.teldavo_cultivation.inner_world.unavailable"), false);
      return false;
    }

    // Charging and mobility runtime are stopped before anything moves the player, so no projection
    // or escape state is carried into the cell.
    anchorTrialRuntimeState(player, data);
    // The cell centre is looked up from saved data by UUID, so the same player always gets the
    // same cell.
    InnerWorldCellAllocator.CellCenter center = InnerWorldCellSavedData.get(server).centerOf(player.m_20148_());

    // The session stores the origin dimension, position and rotation for the later return. It also
    // stores the inner world's game time, which EXIT_GRACE_TICKS is measured against.
    InnerWorldSessionData.Session session = new InnerWorldSessionData.Session(
      player.m_9236_().m_46472_().m_135782_(),
      player.m_20185_(),
      player.m_20186_(),
      player.m_20189_(),
      player.m_146908_(),
      player.m_146909_(),
      trial,
      InnerWorldSessionData.State.ENTERING,
      innerWorld.m_46467_()
    );
    // The session is written before the teleport so the player already holds one when they stand
    // in the inner world; onPlayerTick ejects anyone there who has none.
    InnerWorldSessionData.write(player, session);
    keepOriginWarm(player, session);
    // The cell is rebuilt before arrival. This removes blocks and non-player entities left by an
    // earlier trial and ejects any other player found in the column.
    resetCell(innerWorld, center, player.m_20148_());
    // The arrival point is 8 blocks toward positive z from the centre, with yaw 180.
    teleport(innerWorld, player, arrivalX(center), PLATFORM_Y, arrivalZ(center),
      180.0F, 0.0F);
    // If the teleport did not change the dimension, the session is dropped again and the method
    // fails, leaving nothing half-started.
    if (!player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
      InnerWorldSessionData.clear(player);
      player.m_5661_(Component.m_237115_(
        "message.teldavo_cultivation.inner_world.unavailable"), false);
      return false;
    }
    // The state moves from ENTERING to ACTIVE with a fresh entry time. Every controller authority
    // check requires ACTIVE.
    InnerWorldSessionData.write(player, session.withState(
      InnerWorldSessionData.State.ACTIVE, innerWorld.m_46467_()));
    player.m_20256_(Vec3.f_82478_);
    player.f_19789_ = 0.0F;

    // The switch covers every trial constant with no default, so each trial type has exactly one
    // start routine.
    boolean encounterStarted = switch (trial) {
      case SHATTER_CORE_TO_NASCENT_SOUL ->
        startShatterCoreTrial(player, data, innerWorld, center);
      case QUESTION_HEART_TO_SOUL_FORMATION ->
        startQuestionHeartTrial(player, data, innerWorld, center);
      case COMPREHEND_VOID_AND_STABILIZE_REALM ->
        startComprehendVoidTrial(player, data, innerWorld, center);
    };
    // A failed spawn uses the normal INTERRUPTED return, which moves the player back to the origin
    // and rebuilds the cell.
    if (!encounterStarted) {
      player.m_5661_(Component.m_237115_(
        "message.teldavo_cultivation.inner_world.unavailable"), false);
      returnToOrigin(player, ReturnReason.INTERRUPTED, false);
      return false;
    }

    announceEntry(player, trial);
    return true;
  }

  /**
   * Treats the state as changed when charging was active or any mobility runtime was stopped, and
   * only then syncs to the client.
   */
  private static void anchorTrialRuntimeState(ServerPlayer player, CultivationData data) {
    // isCharging is read before clearCharging resets it, otherwise an active charge would never
    // count as a change.
    boolean changed = data.isCharging();
    changed |= clearTrialMobilityRuntime(player, data);
    data.clearCharging();
    if (changed) {
      CapabilityEvents.syncToClient(player);
    }
  }

  private static boolean clearTrialMobilityRuntime(ServerPlayer player, CultivationData data) {
    return clearTrialMobilityRuntime(player, data, false);
  }

  /**
   * With preserveVoidTrialProjection set, an out-of-body state that is the void trial's own
   * projection keeps running, and any other projection is stopped. An active void escape is always
   * exited with the TRIBULATION reason. Returns whether anything was stopped.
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
      VoidEscapeHandler.exit(player, data, VoidEscapeHandler.ExitReason.TRIBULATION);
      changed = true;
    }
    return changed;
  }

  private static void clearTrialMobilityRuntimeAndSync(ServerPlayer player, CultivationData data) {
    if (clearTrialMobilityRuntime(player, data)) {
      CapabilityEvents.syncToClient(player);
    }
  }

  /**
   * A player whose session is a formal encounter cannot leave by choice. Otherwise this starts a
   * FREE_EXIT return and reports its result.
   */
  public static boolean leave(ServerPlayer player) {
    Optional<InnerWorldSessionData.Session> session = InnerWorldSessionData.read(player);
    if (session.isPresent() && isFormalEncounter(session.get().trial())) {
      return false;
    }
    return returnToOrigin(player, ReturnReason.FREE_EXIT, false);
  }

  /**
   * Acts only for a player in the inner world who holds a session. If a return is already pending
   * it reports true without wounding the player a second time.
   */
  public static boolean failTrial(ServerPlayer player) {
    if (player == null || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)
      || InnerWorldSessionData.read(player).isEmpty()) {
      return false;
    }
    if (isReturnPending(player)) {
      return true;
    }
    InnerWorldSessionData.Session session = InnerWorldSessionData.read(player).orElseThrow();
    // The heart-demon runtime is cleared at once without keeping any wound, because the wound is
    // applied a few lines below.
    if (session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
      clearQuestionHeartCombatRuntime(player,
        questionHeartDemon(player).orElse(null), false);
    }
    // Health is set to half of m_21233_ but never below 1.0: a value of 20 gives 10, and a value
    // of 1.5 gives 1.0.
    player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.5F));
    player.m_20095_();
    player.f_19789_ = 0.0F;
    player.m_20256_(Vec3.f_82478_);
    // f_19802_ is raised to at least 20 and never lowered.
    player.f_19802_ = Math.max(player.f_19802_, 20);
    player.m_7292_(new MobEffectInstance(ModEffects.DAO_HEART_WOUND.get(),
      SOUL_WOUND_TICKS, 0, false, true, true));
    if (session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
      // Queues a second cleanup for the next server tick. Its preserveSoulWound flag is set so
      // that the wound applied above survives that pass.
      scheduleQuestionHeartPostDamageCleanup(player, true);
    }
    CapabilityEvents.syncToClient(player);
    // Passing woundAlreadyApplied = true makes announceReturn show the soul-wounded title once the
    // player is back.
    return returnToOrigin(player, ReturnReason.SOUL_WOUNDED, true);
  }

  public static boolean isTrialSessionActive(ServerPlayer player) {
    return player != null && InnerWorldSessionData.read(player).isPresent();
  }

  /**
   * Reports whether a trial death was intercepted recently. The entry is dropped by onPlayerTick
   * once its expiry has passed, and on logout.
   */
  public static boolean wasTrialDeathHandled(Player player) {
    return player != null && HANDLED_TRIAL_DEATHS.containsKey(player.m_20148_());
  }

  public static Optional<InnerWorldSessionData.Session> session(ServerPlayer player) {
    return InnerWorldSessionData.read(player);
  }

  /**
   * Throws IllegalArgumentException when the player or its server is null. The centre depends only
   * on the UUID, so it stays stable for the whole session.
   */
  public static InnerWorldCellAllocator.CellCenter cellCenter(ServerPlayer player) {
    if (player == null || player.m_20194_() == null) {
      throw new IllegalArgumentException("player");
    }
    return InnerWorldCellSavedData.get(player.m_20194_()).centerOf(player.m_20148_());
  }

  /**
   * Grants control only to a live boss owned by the player, in the same inner-world level, while
   * the session is ACTIVE for the shatter-core trial. The boss must also sit on the cell centre:
   * within 1 block horizontally and between y 79.5 and y 81.
   */
  public static boolean isActiveShatterCoreController(
    ServerPlayer player,
    GoldenCoreTrialBossEntity boss
  ) {
    if (player == null || boss == null || boss.m_213877_()
      || !boss.owns(player) || player.m_9236_() != boss.m_9236_()
      || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
      return false;
    }
    Optional<InnerWorldSessionData.Session> optional = InnerWorldSessionData.read(player);
    if (optional.isEmpty()) {
      return false;
    }
    InnerWorldSessionData.Session session = optional.get();
    if (session.state() != InnerWorldSessionData.State.ACTIVE
      || session.trial() != InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL) {
      return false;
    }
    InnerWorldCellAllocator.CellCenter center = cellCenter(player);
    double dx = boss.m_20185_() - center.x();
    double dz = boss.m_20189_() - center.z();
    return dx * dx + dz * dz <= 1.0
      && boss.m_20186_() >= PLATFORM_Y - 0.5
      && boss.m_20186_() <= PLATFORM_Y + 1.0;
  }

  /**
   * Searches a 12 by 9 by 12 box around the centre, from y 79 to y 88, for a live boss owned by
   * this player; the first match is returned.
   */
  public static Optional<GoldenCoreTrialBossEntity> shatterCoreBoss(ServerPlayer player) {
    if (player == null || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
      return Optional.empty();
    }
    InnerWorldCellAllocator.CellCenter center = cellCenter(player);
    AABB bounds = new AABB(
      center.x() - 6.0, PLATFORM_Y - 1.0, center.z() - 6.0,
      center.x() + 6.0, PLATFORM_Y + 8.0, center.z() + 6.0);
    return player.m_284548_().m_6443_(
      GoldenCoreTrialBossEntity.class, bounds,
      boss -> boss.owns(player) && !boss.m_213877_()).stream().findFirst();
  }

  /**
   * Unlike the boss and the void controller, the demon may roam. It counts as controlling anywhere
   * within 512 blocks horizontally and between y 0.5 and y 220.
   */
  public static boolean isActiveQuestionHeartController(
    ServerPlayer player, WanderingCultivatorEntity demon
  ) {
    if (!hasQuestionHeartControllerAuthority(player, demon)) {
      return false;
    }
    InnerWorldCellAllocator.CellCenter center = cellCenter(player);
    double dx = demon.m_20185_() - center.x();
    double dz = demon.m_20189_() - center.z();
    return dx * dx + dz * dz <= HARD_BOUNDARY_RADIUS * HARD_BOUNDARY_RADIUS
      && demon.m_20186_() >= 0.5
      && demon.m_20186_() <= PLATFORM_Y + 140.0;
  }

  /**
   * Checks ownership, the trial flag, a shared inner-world level and an ACTIVE heart-demon
   * session, with no position check. Boundary enforcement relies on this so that a demon which has
   * strayed far out can still be pulled back.
   */
  public static boolean hasQuestionHeartControllerAuthority(
    ServerPlayer player, WanderingCultivatorEntity demon
  ) {
    if (player == null || demon == null || demon.m_213877_()
      || !demon.isHeartDemonTrial() || !demon.isHeartDemonOwnedBy(player)
      || player.m_9236_() != demon.m_9236_()
      || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
      return false;
    }
    Optional<InnerWorldSessionData.Session> optional = InnerWorldSessionData.read(player);
    if (optional.isEmpty()) {
      return false;
    }
    InnerWorldSessionData.Session session = optional.get();
    return session.state() == InnerWorldSessionData.State.ACTIVE
      && session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION;
  }

  /**
   * The search box spans from -512 to +513 blocks around the centre on x and z, and from y 0 to y
   * 221, which covers the whole region isActiveQuestionHeartController accepts.
   */
  public static Optional<WanderingCultivatorEntity> questionHeartDemon(ServerPlayer player) {
    if (player == null || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
      return Optional.empty();
    }
    InnerWorldCellAllocator.CellCenter center = cellCenter(player);
    AABB bounds = new AABB(
      center.x() - HARD_BOUNDARY_RADIUS, 0.0, center.z() - HARD_BOUNDARY_RADIUS,
      center.x() + HARD_BOUNDARY_RADIUS + 1.0,
      FLOOR_TOP_Y + 142.0, center.z() + HARD_BOUNDARY_RADIUS + 1.0);
    return player.m_284548_().m_6443_(
      WanderingCultivatorEntity.class, bounds,
      demon -> demon.isHeartDemonTrial() && demon.isHeartDemonOwnedBy(player)
        && !demon.m_213877_()).stream().findFirst();
  }

  /**
   * Uses the same rules as the shatter-core boss: an owned, live controller on the cell centre,
   * within 1 block horizontally and between y 79.5 and y 81, during an ACTIVE void-trial session.
   */
  public static boolean isActiveVoidTrialController(
    ServerPlayer player, VoidTrialControllerEntity controller
  ) {
    if (player == null || controller == null || controller.m_213877_()
      || !controller.owns(player) || player.m_9236_() != controller.m_9236_()
      || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
      return false;
    }
    Optional<InnerWorldSessionData.Session> optional = InnerWorldSessionData.read(player);
    if (optional.isEmpty()) {
      return false;
    }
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

  /**
   * Searches a 6 by 4 by 6 box around the centre, from y 79 to y 83, for a live controller owned
   * by this player.
   */
  public static Optional<VoidTrialControllerEntity> voidTrialController(ServerPlayer player) {
    if (player == null || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
      return Optional.empty();
    }
    InnerWorldCellAllocator.CellCenter center = cellCenter(player);
    AABB bounds = new AABB(
      center.x() - 3.0, PLATFORM_Y - 1.0, center.z() - 3.0,
      center.x() + 3.0, PLATFORM_Y + 3.0, center.z() + 3.0);
    return player.m_284548_().m_6443_(
      VoidTrialControllerEntity.class, bounds,
      candidate -> candidate.owns(player) && !candidate.m_213877_()).stream().findFirst();
  }

  /**
   * A demon may range up to 480 blocks out and from y 0.5 to y 200. Outside that range it is put
   * back on its spawn point, 6 blocks toward negative z from the centre, with its motion and fall
   * distance zeroed.
   */
  public static void enforceHeartDemonBoundary(
    ServerPlayer owner, WanderingCultivatorEntity demon
  ) {
    if (!hasQuestionHeartControllerAuthority(owner, demon)) {
      return;
    }
    InnerWorldCellAllocator.CellCenter center = cellCenter(owner);
    double dx = demon.m_20185_() - center.x();
    double dz = demon.m_20189_() - center.z();
    double distanceSquared = dx * dx + dz * dz;
    // The 480 here equals SOFT_BOUNDARY_RADIUS. A demon between 480 and 512 blocks out is moved
    // back even though isActiveQuestionHeartController would still accept it.
    if (distanceSquared <= 480.0 * 480.0
      && demon.m_20186_() >= 0.5
      && demon.m_20186_() <= PLATFORM_Y + 120.0) {
      return;
    }

    // Pull an escaped demon back to its spawn point.
    demon.m_7678_(center.x(), PLATFORM_Y,
      center.z() - 6.0, 0.0F, 0.0F);
    demon.m_20256_(Vec3.f_82478_);
    demon.f_19789_ = 0.0F;
  }

  /**
   * Clears both sides' combat runtime now and queues a cleanup for the next tick that does not
   * keep the wound. It then discards every non-player entity in the cell column except the demon,
   * so the defeat sequence plays out alone.
   */
  public static void onQuestionHeartDemonDefeated(
    ServerPlayer owner, WanderingCultivatorEntity demon
  ) {
    if (owner == null || demon == null || owner.m_9236_() != demon.m_9236_()) {
      return;
    }
    clearQuestionHeartCombatRuntime(owner, demon, false);
    scheduleQuestionHeartPostDamageCleanup(owner, false);
    InnerWorldCellAllocator.CellCenter center = cellCenter(owner);
    // Entities are collected first and discarded afterwards, rather than removed while the level's
    // entity list is being iterated.
    List<Entity> remnants = new ArrayList<>();
    owner.m_284548_().m_8583_().forEach(other -> {
      if (other != demon && !(other instanceof Player)
        && isInsideCellColumn(other, center)) {
        remnants.add(other);
      }
    });
    for (Entity entity : remnants) {
      entity.m_146870_();
    }
  }

  /**
   * Lands the Golden Core breakthrough once the boss has been in DEFEAT for at least 132 ticks.
   * Calls after the realm has passed GOLDEN_CORE report true without breaking through again. The
   * result is whether the realm is now beyond GOLDEN_CORE.
   */
  public static boolean commitShatterCoreSuccess(
    ServerPlayer player, GoldenCoreTrialBossEntity boss
  ) {
    if (!isActiveShatterCoreController(player, boss)
      || boss.phase() != GoldenCoreTrialBossEntity.Phase.DEFEAT
      || boss.phaseAge() < 132) {
      return false;
    }
    CultivationData data = CultivationCapability.get(player).orElse(null);
    if (data == null) {
      return false;
    }
    // An earlier commit has already crossed the Golden Core boundary.
    if (data.getRealm().ordinal() > Realm.GOLDEN_CORE.ordinal()) {
      return true;
    }
    if (!InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL.matches(data)
      || !data.canBreakthrough()) {
      return false;
    }
    commitSilentBreakthrough(player, data);
    return data.getRealm().ordinal() > Realm.GOLDEN_CORE.ordinal();
  }

  /**
   * Requires the boss to report successCommitted, a DEFEAT phaseAge of at least 152 (20 ticks
   * after the commit threshold) and a realm already beyond GOLDEN_CORE. Only then does it start
   * the SUCCESS return, so commit always comes before finish.
   */
  public static boolean finishShatterCoreSuccess(
    ServerPlayer player, GoldenCoreTrialBossEntity boss
  ) {
    if (!isActiveShatterCoreController(player, boss)
      || !boss.successCommitted()
      || boss.phase() != GoldenCoreTrialBossEntity.Phase.DEFEAT
      || boss.phaseAge() < 152) {
      return false;
    }
    CultivationData data = CultivationCapability.get(player).orElse(null);
    if (data == null || data.getRealm().ordinal() <= Realm.GOLDEN_CORE.ordinal()) {
      return false;
    }
    return returnToOrigin(player, ReturnReason.SUCCESS, false);
  }

  /**
   * Here a landed breakthrough is detected by the data no longer matching the trial, not by realm
   * ordinal. A player who no longer matches gets true immediately; otherwise the result is whether
   * matching stopped after the breakthrough. Requires DEFEAT for at least 64 ticks.
   */
  public static boolean commitQuestionHeartSuccess(
    ServerPlayer player, WanderingCultivatorEntity demon
  ) {
    if (!isActiveQuestionHeartController(player, demon)
      || demon.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.DEFEAT
      || demon.heartDemonPhaseAge() < 64) {
      return false;
    }
    CultivationData data = CultivationCapability.get(player).orElse(null);
    if (data == null) {
      return false;
    }
    if (!InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data)) {
      return true;
    }
    if (!data.canBreakthrough()) {
      return false;
    }
    commitSilentBreakthrough(player, data);
    return !InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data);
  }

  /**
   * Requires heartDemonSuccessCommitted, a DEFEAT phase age of at least 88 (24 ticks after the
   * commit threshold) and data that no longer matches the trial.
   */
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
    if (data == null || InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data)) {
      return false;
    }
    return returnToOrigin(player, ReturnReason.SUCCESS, false);
  }

  /**
   * Needs the SUCCESS phase for at least 20 ticks. It is idempotent in the same way as the
   * shatter-core commit, but measured against SOUL_FORMATION.
   */
  public static boolean commitVoidTrialSuccess(
    ServerPlayer player, VoidTrialControllerEntity controller
  ) {
    if (!isActiveVoidTrialController(player, controller)
      || controller.phase() != VoidTrialControllerEntity.Phase.SUCCESS
      || controller.phaseAge() < 20) {
      return false;
    }
    CultivationData data = CultivationCapability.get(player).orElse(null);
    if (data == null) {
      return false;
    }
    if (data.getRealm().ordinal() > Realm.SOUL_FORMATION.ordinal()) {
      return true;
    }
    if (!InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM.matches(data)
      || !data.canBreakthrough()) {
      return false;
    }
    commitSilentBreakthrough(player, data);
    return data.getRealm().ordinal() > Realm.SOUL_FORMATION.ordinal();
  }

  /**
   * Needs successCommitted, a SUCCESS phase age of at least 48 and a realm beyond SOUL_FORMATION
   * before it starts the SUCCESS return.
   */
  public static boolean finishVoidTrialSuccess(
    ServerPlayer player, VoidTrialControllerEntity controller
  ) {
    if (!isActiveVoidTrialController(player, controller)
      || !controller.successCommitted()
      || controller.phase() != VoidTrialControllerEntity.Phase.SUCCESS
      || controller.phaseAge() < 48) {
      return false;
    }
    CultivationData data = CultivationCapability.get(player).orElse(null);
    if (data == null || data.getRealm().ordinal() <= Realm.SOUL_FORMATION.ordinal()) {
      return false;
    }
    return returnToOrigin(player, ReturnReason.SUCCESS, false);
  }

  /**
   * Ends the void trial with an INTERRUPTED return, which applies no wound.
   */
  public static boolean abortVoidTrial(ServerPlayer player) {
    return returnToOrigin(player, ReturnReason.INTERRUPTED, false);
  }

  /**
   * Runs at HIGH priority for players in the inner world who hold a session. Each trial first
   * checks whether victory is already secured, so lethal damage during a win does not become a
   * failure; every other death ends in failTrial.
   */
  @SubscribeEvent(priority = EventPriority.HIGH)
  public static void onLivingDeath(LivingDeathEvent event) {
    if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
      || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)
      || InnerWorldSessionData.read(player).isEmpty()) {
      return;
    }
    // A death inside a trial is never real: cancel it and resolve the trial instead.
    event.setCanceled(true);
    // Arms the death guard for the current game tick plus one.
    HANDLED_TRIAL_DEATHS.put(player.m_20148_(), player.m_9236_().m_46467_() + 1L);
    InnerWorldSessionData.Session session = InnerWorldSessionData.read(player).orElseThrow();
    if (isReturnPending(player)) {
      // The return is already under way; just keep the player alive.
      player.m_21153_(Math.max(1.0F, player.m_21223_()));
      return;
    }
    if (session.trial() == InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL) {
      CultivationData data = CultivationCapability.get(player).orElse(null);
      Optional<GoldenCoreTrialBossEntity> boss = shatterCoreBoss(player);
      // For this trial, success counts as landed once the realm is past GOLDEN_CORE.
      boolean successLanded = data != null
        && data.getRealm().ordinal() > Realm.GOLDEN_CORE.ordinal();
      if (!successLanded && boss.map(GoldenCoreTrialBossEntity::successCommitted).orElse(false)) {
        // The boss already committed success; land the breakthrough before failing the trial.
        successLanded = commitShatterCoreSuccess(player, boss.orElseThrow());
      }
      // Health is restored to m_21233_. finishShatterCoreSuccess starts the return only once its
      // own phase-age gate is met; without a committed boss the SUCCESS return starts directly.
      if (successLanded) {
        player.m_21153_(Math.max(1.0F, player.m_21233_()));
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
      // A demon already in DEFEAT, a pending lethal victory, or data that no longer matches the
      // trial all count as a win.
      boolean defeated = demon
        .map(candidate -> candidate.heartDemonPhase()
          == WanderingCultivatorEntity.HeartDemonPhase.DEFEAT)
        .orElse(false);
      boolean lethalVictoryPending = demon
        .map(WanderingCultivatorEntity::heartDemonLethalVictoryPending)
        .orElse(false);
      boolean successLanded = data != null
        && !InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data);
      if (defeated || lethalVictoryPending || successLanded) {
        player.m_21153_(Math.max(1.0F, player.m_21233_()));
        player.f_19802_ = Math.max(player.f_19802_, 20);
        // While the demon still exists, the return is left to its own finish call. The return
        // starts here only when the demon is gone.
        if (successLanded && demon.isEmpty()) {
          returnToOrigin(player, ReturnReason.SUCCESS, false);
        }
        return;
      }
    }
    if (session.trial() == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM) {
      CultivationData data = CultivationCapability.get(player).orElse(null);
      Optional<VoidTrialControllerEntity> controller = voidTrialController(player);
      // Success counts as landed once the realm is past SOUL_FORMATION; a controller already in
      // its SUCCESS phase also counts.
      boolean successLanded = data != null
        && data.getRealm().ordinal() > Realm.SOUL_FORMATION.ordinal();
      boolean successSequence = controller
        .map(candidate -> candidate.phase() == VoidTrialControllerEntity.Phase.SUCCESS)
        .orElse(false);
      if (successLanded || successSequence) {
        // Success is already won; lethal damage must not turn it into a failure.
        player.m_21153_(Math.max(1.0F, player.m_21233_()));
        player.f_19802_ = Math.max(player.f_19802_, 20);
        // As with the heart demon, a remaining controller drives its own finish, and only a
        // missing one triggers the return here.
        if (successLanded && controller.isEmpty()) {
          returnToOrigin(player, ReturnReason.SUCCESS, false);
        }
        return;
      }
    }
    // Every other death becomes a soul-wounded failure, including a shatter-core death before any
    // success.
    failTrial(player);
  }

  /**
   * Runs at LOWEST priority. It drops only this player instance's pending return and marks the
   * session PENDING_RESTORE with its original entry time, so the next login restores the player.
   * It then clears trial runtime and rebuilds the cell.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }
    removePendingReturn(player);
    // The deferred cleanup is removed up front so the server tick will not run it for a player who
    // has left.
    DeferredQuestionHeartCleanup deferred =
      DEFERRED_QUESTION_HEART_CLEANUPS.remove(player.m_20148_());
    InnerWorldSessionData.read(player).ifPresent(session -> {
      InnerWorldSessionData.write(player, session.withState(
        InnerWorldSessionData.State.PENDING_RESTORE, session.enteredAt()));
      if (session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
        clearQuestionHeartCombatRuntime(player,
          questionHeartDemon(player).orElse(null), true);
      }
      if (session.trial() == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM) {
        DivineSenseHandler.clearTrialScan(player);
      }
      CultivationCapability.get(player).ifPresent(
        data -> clearTrialMobilityRuntimeAndSync(player, data));
      TimeStasisHandler.clearEntityRuntime(player);
      resetAssignedCell(player);
    });
    if (InnerWorldSessionData.read(player).isEmpty() && deferred != null) {
      // The session is already closed but a deferred cleanup was still queued;
      // run it now so the cell and effects are released.
      clearQuestionHeartCombatRuntime(player, null, deferred.preserveSoulWound());
      resetAssignedCell(player);
    }
    // The death guard does not outlive the connection.
    HANDLED_TRIAL_DEATHS.remove(player.m_20148_());
  }

  /**
   * Runs at HIGHEST priority. A surviving session triggers a LOGOUT_ABORT return from wherever the
   * player now stands; a player found in the inner world without a session is sent to the target
   * returned by m_129783_.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) {
      return;
    }
    if (InnerWorldSessionData.read(player).isPresent()) {
      returnToOrigin(player, ReturnReason.LOGOUT_ABORT, false);
    } else if (player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
      ejectUnauthorized(player);
    }
  }

  /**
   * Runs on END-phase ticks of live server players. The steps run in this order: death-guard
   * expiry, reconciling dimension and session, origin warming, holding a returning player, then
   * per-trial upkeep.
   */
  @SubscribeEvent
  public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
    if (event.phase != TickEvent.Phase.END
      || !(event.player instanceof ServerPlayer player)
      || player.m_213877_()) {
      return;
    }

    // The stored value is the last tick the guard applies to, so it is dropped once game time
    // passes it.
    Long guardExpiry = HANDLED_TRIAL_DEATHS.get(player.m_20148_());
    if (guardExpiry != null && player.m_9236_().m_46467_() > guardExpiry) {
      HANDLED_TRIAL_DEATHS.remove(player.m_20148_());
    }

    Optional<InnerWorldSessionData.Session> optionalSession =
      InnerWorldSessionData.read(player);
    // A player outside the inner world who still holds a session has the return driven from here.
    // If this player instance already has a matching pending return, returnToOrigin changes
    // nothing.
    if (!player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
      optionalSession.ifPresent(staleSession -> returnToOrigin(player, ReturnReason.INTERRUPTED, false));
      return;
    }
    if (optionalSession.isEmpty()) {
      ejectUnauthorized(player);
      return;
    }

    InnerWorldSessionData.Session session = optionalSession.get();
    if (!validOriginCoordinates(session)) {
      // Never teleport to invalid origin coordinates; hold the player inside
      // the assigned cell while the return stays pending.
      holdReturningPlayer(player);
      returnToOrigin(player, ReturnReason.INTERRUPTED, false);
      return;
    }
    // f_19797_ paces the re-warm to every 40th tick of this player.
    if (player.f_19797_ % ORIGIN_WARMTH_REARM_INTERVAL_TICKS == 0) {
      keepOriginWarm(player, session);
    }
    if (session.state() == InnerWorldSessionData.State.PENDING_RESTORE
      || session.state() == InnerWorldSessionData.State.RETURNING) {
      holdReturningPlayer(player);
      // Keep driving the pending return every tick.
      returnToOrigin(player, ReturnReason.INTERRUPTED, false);
      return;
    }

    // During the void trial, the trial's own projection is kept and only other mobility runtime is
    // stopped.
    boolean comprehendVoidTrial = session.trial()
      == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM;
    CultivationCapability.get(player).ifPresent(trialData -> {
      if (clearTrialMobilityRuntime(player, trialData, comprehendVoidTrial)) {
        CapabilityEvents.syncToClient(player);
      }
    });

    InnerWorldCellAllocator.CellCenter center = cellCenter(player);
    boolean shatterCoreTrial =
      session.trial() == InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL;
    boolean questionHeartTrial =
      session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION;
    boolean formalEncounter =
      shatterCoreTrial || questionHeartTrial || comprehendVoidTrial;
    // A free exit applies only to non-formal trials, and only after EXIT_GRACE_TICKS have passed
    // since entry.
    if (!formalEncounter && isAtReturnFormation(player, center)
      && player.m_9236_().m_46467_() - session.enteredAt() >= EXIT_GRACE_TICKS) {
      leave(player);
      return;
    }
    // Boundary enforcement runs for every trial, before any encounter upkeep.
    enforceBoundary(player, center);
    if (!formalEncounter) {
      tickReturnFormation(player, center);
    } else if (shatterCoreTrial && player.f_19797_ % 20 == 0
      && shatterCoreBoss(player).isEmpty()) {
      CultivationData data = CultivationCapability.get(player).orElse(null);
      // A completed trial must not spawn another boss; only an unfinished one respawns it.
      if (data != null && data.getRealm().ordinal() > Realm.GOLDEN_CORE.ordinal()) {
        returnToOrigin(player, ReturnReason.SUCCESS, false);
      } else if (data == null
        || !startShatterCoreTrial(player, data, player.m_284548_(), center)) {
        returnToOrigin(player, ReturnReason.INTERRUPTED, false);
      }
    }
    if (questionHeartTrial) {
      // The demon lookup runs every tick, because the DEFEAT branch has to refresh f_19802_ on
      // each tick.
      Optional<WanderingCultivatorEntity> demon = questionHeartDemon(player);
      if (demon.isPresent()
        && demon.get().heartDemonPhase()
          == WanderingCultivatorEntity.HeartDemonPhase.DEFEAT) {
        // Keep the player invulnerable while the demon's defeat sequence plays.
        player.f_19802_ = Math.max(player.f_19802_, 20);
      } else if (player.f_19797_ % 20 == 0 && demon.isEmpty()) {
        // The demon is gone: return with success if the breakthrough landed,
        // otherwise the trial is interrupted.
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data != null && !InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data)) {
          returnToOrigin(player, ReturnReason.SUCCESS, false);
        } else {
          returnToOrigin(player, ReturnReason.INTERRUPTED, false);
        }
      }
    }
    if (comprehendVoidTrial) {
      // The controller lookup runs every tick, both for the SUCCESS-phase protection and for the
      // projection check below.
      Optional<VoidTrialControllerEntity> controller = voidTrialController(player);
      if (controller.isPresent()
        && controller.get().phase() == VoidTrialControllerEntity.Phase.SUCCESS) {
        // Keep the player invulnerable during the success sequence.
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
        // The void trial requires the out-of-body projection; without it the trial ends.
        returnToOrigin(player, ReturnReason.INTERRUPTED, false);
      }
    }
  }

  /**
   * Iterates a copy of the map, so returns that finish and remove themselves do not disturb the
   * loop. Entries of other servers are skipped, and stale ones are dropped with the two-argument
   * remove.
   */
  @SubscribeEvent
  public static void onServerTick(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    MinecraftServer server = event.getServer();
    for (PendingReturn pending : List.copyOf(PENDING_RETURNS.values())) {
      if (pending.server != server) {
        continue;
      }
      if (!pending.matchesCurrentSession() || pending.player.m_213877_()) {
        // A newer session owns the same UUID or the owner is gone.
        PENDING_RETURNS.remove(pending.player.m_20148_(), pending);
        continue;
      }
      advanceReturn(pending, false);
    }

    // Deferred cleanups are due by server tick count. Each runs only if the conditional remove
    // still finds the same record; a record replaced by a merge in the meantime stays queued and
    // runs on a later pass.
    int now = server.m_129921_();
    for (Map.Entry<UUID, DeferredQuestionHeartCleanup> entry :
      List.copyOf(DEFERRED_QUESTION_HEART_CLEANUPS.entrySet())) {
      DeferredQuestionHeartCleanup cleanup = entry.getValue();
      if (cleanup.dueServerTick() <= now
        && DEFERRED_QUESTION_HEART_CLEANUPS.remove(entry.getKey(), cleanup)) {
        runDeferredQuestionHeartCleanup(server, entry.getKey(),
          cleanup.preserveSoulWound());
      }
    }
  }

  /**
   * Beyond HARD_BOUNDARY_RADIUS horizontally, below y 0.5 or above y 220, the player is placed
   * back on the arrival point with motion and fall distance zeroed. Between the soft and hard
   * radii they are pushed back toward the centre instead.
   */
  public static void enforceBoundary(ServerPlayer player,
                                     InnerWorldCellAllocator.CellCenter center) {
    if (player == null || center == null) {
      return;
    }
    double dx = player.m_20185_() - center.x();
    double dz = player.m_20189_() - center.z();
    double distance = Math.sqrt(dx * dx + dz * dz);
    if (distance > HARD_BOUNDARY_RADIUS || player.m_20186_() < 0.5
      || player.m_20186_() > PLATFORM_Y + 140.0) {
      player.m_6021_(arrivalX(center), PLATFORM_Y, arrivalZ(center));
      player.m_146922_(180.0F);
      player.m_146926_(0.0F);
      player.m_20256_(Vec3.f_82478_);
      player.f_19789_ = 0.0F;
      player.m_5661_(Component.m_237115_(
        "message.teldavo_cultivation.inner_world.boundary_return"), true);
      return;
    }
    // The 1.0E-6 check guards the division by distance below.
    if (distance <= SOFT_BOUNDARY_RADIUS || distance < 1.0E-6) {
      return;
    }
    // Push strength grows 0.025 per block past 480 and is capped at 0.26 in total. At 484 blocks
    // it is 0.08 + 0.1 = 0.18; at 490 blocks the increase of 0.25 is capped at 0.18, giving 0.26.
    double strength = 0.08 + Math.min(0.18, (distance - SOFT_BOUNDARY_RADIUS) * 0.025);
    Vec3 current = player.m_20184_();
    // Vertical speed is kept at no less than 0.02, so the push never drives the player downward.
    player.m_20334_(
      current.f_82479_ - (dx / distance) * strength,
      Math.max(0.02, current.f_82480_),
      current.f_82481_ - (dz / distance) * strength);
    player.f_19864_ = true;
  }

  /**
   * For the same player instance this does nothing twice: if that instance's pending return still
   * matches the session, it returns true unchanged. Otherwise it rewrites the session as
   * RETURNING, replaces any pending entry and makes a first attempt. Returns false only when there
   * is no player, session or server.
   */
  private static boolean returnToOrigin(ServerPlayer player, ReturnReason reason,
                                        boolean woundAlreadyApplied) {
    Optional<InnerWorldSessionData.Session> optional = InnerWorldSessionData.read(player);
    if (player == null || optional.isEmpty() || player.m_20194_() == null) {
      return false;
    }
    PendingReturn pending = PENDING_RETURNS.get(player.m_20148_());
    if (pending != null && pending.player == player && pending.matchesCurrentSession()) {
      return true;
    }
    InnerWorldSessionData.Session session = optional.get()
      .withState(InnerWorldSessionData.State.RETURNING, optional.get().enteredAt());
    InnerWorldSessionData.write(player, session);
    pending = new PendingReturn(player, session, reason, woundAlreadyApplied);
    PENDING_RETURNS.put(player.m_20148_(), pending);
    // Try immediately; if it cannot finish, the server tick drives it forward.
    advanceReturn(pending, false);
    return true;
  }

  /**
   * Runs at most once per PendingReturn. matchesCurrentSession is checked again after each step
   * that calls into other handlers, since those calls can end or replace the session. prepared is
   * set only when every step has run.
   */
  private static void prepareReturn(PendingReturn pending) {
    ServerPlayer player = pending.player;
    InnerWorldSessionData.Session session = pending.session;
    if (session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
      // Clear the combat runtime of both sides, then discard the demon.
      WanderingCultivatorEntity demon = questionHeartDemon(player).orElse(null);
      // The wound is preserved only when the return reason is SOUL_WOUNDED.
      clearQuestionHeartCombatRuntime(player, demon, pending.reason == ReturnReason.SOUL_WOUNDED);
      if (!pending.matchesCurrentSession()) return;
      if (demon != null) {
        demon.m_146870_();
      }
    }
    if (!pending.matchesCurrentSession()) return;
    // Any leftover boss or void controller is discarded whatever the trial type.
    shatterCoreBoss(player).ifPresent(Entity::m_146870_);
    voidTrialController(player).ifPresent(Entity::m_146870_);
    if (!pending.matchesCurrentSession()) return;
    if (session.trial() == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM) {
      DivineSenseHandler.clearTrialScan(player);
    }
    // Drop projection and mobility runtime before the player is moved.
    CultivationCapability.get(player).ifPresent(
      data -> clearTrialMobilityRuntimeAndSync(player, data));
    TimeStasisHandler.clearEntityRuntime(player);
    pending.prepared = true;
  }

  /**
   * Makes at most one ordinary attempt per server tick, plus one shutdown attempt, and refuses to
   * re-enter itself. The steps are: prepare once, teleport once the destination is ready, then
   * finish. An exception leaves the session in PENDING_RESTORE so that a later attempt retries.
   */
  private static void advanceReturn(PendingReturn pending, boolean stopping) {
    if (!pending.matchesCurrentSession() || pending.advancing) return;
    int now = pending.server.m_129921_();
    if (!stopping && pending.lastAttemptServerTick == now) return;
    if (stopping && pending.shutdownAttempted) return;
    if (stopping) pending.shutdownAttempted = true;
    // The first attempt does not count as waiting. For a return created at tick 500, attempts at
    // ticks 501 to 600 each add one, until waitedTicks reaches the cap of 100.
    if (pending.lastAttemptServerTick != Integer.MIN_VALUE
      && pending.lastAttemptServerTick != now && !pending.teleported) {
      pending.waitedTicks = Math.min(READY_GATE_MAX_TICKS, pending.waitedTicks + 1);
    }
    pending.lastAttemptServerTick = now;
    // While this flag is set, a nested call for the same pending return exits at the top instead
    // of starting a second attempt.
    pending.advancing = true;
    try {
      if (!pending.prepared) {
        prepareReturn(pending);
      }
      if (!pending.matchesCurrentSession()) return;
      // Once teleported stays true, later attempts skip straight to finishReturn.
      if (!pending.teleported && !tryReturnTeleport(pending, stopping)) return;
      if (!pending.matchesCurrentSession()) return;
      finishReturn(pending);
    } catch (RuntimeException exception) {
      if (pending.matchesCurrentSession()) {
        // Keep the session for recovery; a later tick retries the return.
        TeldavoCultivationMod.LOGGER.warn(
          "Inner-world return failed for {}; waitedTicks={}, origin={} [{}, {}, {}]; recovery retained",
          pending.player.m_20148_(), pending.waitedTicks,
          pending.session.originDimension(), pending.session.x(),
          pending.session.y(), pending.session.z(), exception);
        markReturnPendingRestore(pending);
        return;
      } else {
        // This pending return no longer owns the session; a newer one handles recovery.
        TeldavoCultivationMod.LOGGER.warn(
          "Inner-world return notification failed for {}; return already committed",
          pending.player.m_20148_(), exception);
        return;
      }
    } finally {
      pending.advancing = false;
    }
  }

  /**
   * Warms the destination chunks first. Until they are all resident, the player is held in the
   * cell for up to READY_GATE_MAX_TICKS attempts. After that, or during shutdown, it teleports
   * without the gate. Returns whether the player now stands on the destination.
   */
  private static boolean tryReturnTeleport(PendingReturn pending, boolean stopping) {
    ReturnDestination destination = resolveReturnDestination(pending);
    destination.level().m_7726_().m_8387_(ORIGIN_WARMTH_TICKET,
      new ChunkPos(BlockPos.m_274561_(destination.x(), destination.y(), destination.z())),
      ORIGIN_WARMTH_RADIUS_CHUNKS, pending.player.m_20148_());
    boolean ready = isReturnDestinationReady(destination);
    // During ordinary ticks, an unready destination waits as long as waitedTicks stays below 100.
    if (!ready && !stopping && pending.waitedTicks < READY_GATE_MAX_TICKS) {
      // Wait for the destination chunks to load, up to the ready gate.
      holdReturningPlayer(pending.player);
      return false;
    }
    if (!ready) {
      // Outside shutdown, the teleport without the readiness gate is attempted only once.
      if (pending.fallbackAttempted && !stopping) return false;
      pending.fallbackAttempted = true;
      TeldavoCultivationMod.LOGGER.warn(
        "Inner-world return synchronous fallback for {}; waitedTicks={}, cause={}, target={} [{}, {}, {}]",
        pending.player.m_20148_(), pending.waitedTicks,
        stopping ? "server_stopping" : "ready_timeout",
        destination.level().m_46472_().m_135782_(),
        destination.x(), destination.y(), destination.z());
    }
    if (!pending.matchesCurrentSession()) return false;
    try {
      teleport(destination.level(), pending.player, destination.x(), destination.y(),
        destination.z(), destination.yaw(), destination.pitch());
    } finally {
      // Computed in finally, so it holds even if the teleport throws. It is true only when the
      // player is in the destination level and within 0.001 blocks of the target, since the
      // squared distance must be below 1.0E-6.
      pending.teleported = pending.player.m_9236_() == destination.level()
        && pending.player.m_20182_().m_82531_(
          destination.x(), destination.y(), destination.z()) < 1.0E-6;
    }
    if (!pending.matchesCurrentSession()) return false;
    if (!pending.teleported) {
      TeldavoCultivationMod.LOGGER.warn(
        "Inner-world return teleport rejected for {}; waitedTicks={}, target={} [{}, {}, {}]; recovery retained",
        pending.player.m_20148_(), pending.waitedTicks,
        destination.level().m_46472_().m_135782_(), destination.x(), destination.y(), destination.z());
      // Keep the session in a restore state so the return is retried.
      markReturnPendingRestore(pending);
    }
    return pending.teleported;
  }

  /**
   * Checks residency for all nine chunks around the destination. Chunk coordinates come from an
   * arithmetic shift, which floors: x -17.3 is block -18, which is in chunk -2.
   */
  private static boolean isReturnDestinationReady(ReturnDestination destination) {
    int chunkX = BlockPos.m_274561_(destination.x(), destination.y(), destination.z()).m_123341_() >> 4;
    int chunkZ = BlockPos.m_274561_(destination.x(), destination.y(), destination.z()).m_123343_() >> 4;
    for (int dx = -RETURN_FOOTPRINT_RADIUS_CHUNKS; dx <= RETURN_FOOTPRINT_RADIUS_CHUNKS; dx++) {
      for (int dz = -RETURN_FOOTPRINT_RADIUS_CHUNKS; dz <= RETURN_FOOTPRINT_RADIUS_CHUNKS; dz++) {
        if (!ChunkResidency.isResident(destination.level(), chunkX + dx, chunkZ + dz)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The cell must be reset before the session is cleared. A failed reset keeps the session in
   * PENDING_RESTORE, and because the player was already teleported, the next attempt calls this
   * method again.
   */
  private static void finishReturn(PendingReturn pending) {
    if (!pending.matchesCurrentSession()) return;
    ServerPlayer player = pending.player;
    if (!resetAssignedCell(player)) {
      if (pending.matchesCurrentSession()) {
        markReturnPendingRestore(pending);
      }
      return;
    }
    if (!pending.matchesCurrentSession()) return;
    // The session is cleared before the pending entry is removed, and both happen before the
    // player is notified, so the announcement runs with no trial state left.
    InnerWorldSessionData.clear(player);
    PENDING_RETURNS.remove(player.m_20148_(), pending);
    player.m_20256_(Vec3.f_82478_);
    player.f_19789_ = 0.0F;
    announceReturn(player, pending.session.trial(), pending.reason, pending.woundAlreadyApplied);
  }

  private static void markReturnPendingRestore(PendingReturn pending) {
    InnerWorldSessionData.write(pending.player, pending.session.withState(
      InnerWorldSessionData.State.PENDING_RESTORE, pending.session.enteredAt()));
  }

  /**
   * Rebuilds the player's cell without throwing. Returns false when the server or the inner world
   * is missing, or when the reset raised an exception.
   */
  private static boolean resetAssignedCell(ServerPlayer player) {
    MinecraftServer server = player.m_20194_();
    if (server == null) return false;
    ServerLevel innerWorld = server.m_129880_(ModDimensions.INNER_WORLD);
    if (innerWorld == null) return false;
    InnerWorldCellAllocator.CellCenter center =
      InnerWorldCellSavedData.get(server).centerOf(player.m_20148_());
    try {
      resetCell(innerWorld, center, player.m_20148_());
      return true;
    } catch (RuntimeException exception) {
      // A failed reset keeps the session so the return is retried.
      TeldavoCultivationMod.LOGGER.error(
        "Failed to reset inner-world cell for {}; recovery session retained",
        player.m_20148_(), exception);
      return false;
    }
  }

  /**
   * An origin dimension the server does not know is skipped without a ticket.
   */
  private static void keepOriginWarm(ServerPlayer player, InnerWorldSessionData.Session session) {
    MinecraftServer server = player.m_20194_();
    if (server == null || session == null) return;
    ServerLevel origin = server.m_129880_(ResourceKey.m_135785_(
      Registries.f_256858_, session.originDimension()));
    if (origin == null) return;
    ChunkPos chunk = new ChunkPos(BlockPos.m_274561_(session.x(), session.y(), session.z()));
    origin.m_7726_().m_8387_(ORIGIN_WARMTH_TICKET, chunk,
      ORIGIN_WARMTH_RADIUS_CHUNKS, player.m_20148_());
  }

  /**
   * Returns the recorded origin when its dimension exists and its coordinates pass
   * validOriginCoordinates. Otherwise it returns the position one block above m_220360_ of the
   * m_129783_ level, centred on the block, and logs the warning once per PendingReturn.
   */
  private static ReturnDestination resolveReturnDestination(PendingReturn pending) {
    MinecraftServer server = pending.server;
    InnerWorldSessionData.Session session = pending.session;
    ResourceKey<Level> originKey = ResourceKey.m_135785_(Registries.f_256858_,
      session.originDimension());
    ServerLevel target = server.m_129880_(originKey);
    if (target != null && validOriginCoordinates(session)) {
      return new ReturnDestination(target, session.x(), session.y(), session.z(),
        session.yaw(), session.pitch());
    }
    // Unknown origin dimension or invalid coordinates: fall back to the overworld spawn.
    target = server.m_129783_();
    BlockPos spawn = target.m_220360_();
    if (!pending.invalidOriginWarned) {
      pending.invalidOriginWarned = true;
      TeldavoCultivationMod.LOGGER.warn(
        "Inner-world return origin unavailable/invalid for {}; waitedTicks={}, origin={} [{}, {}, {}]; using spawn readiness gate",
        pending.player.m_20148_(), pending.waitedTicks,
        session.originDimension(), session.x(), session.y(), session.z());
    }
    return new ReturnDestination(target, spawn.m_123341_() + 0.5,
      spawn.m_123342_() + 1.0, spawn.m_123343_() + 0.5, target.m_220361_(), 0.0F);
  }

  /**
   * Rejects non-finite values and coordinates too far out: |x| and |z| must stay below 29,999,984
   * and |y| below 20,000,000, and yaw and pitch must be finite.
   */
  private static boolean validOriginCoordinates(InnerWorldSessionData.Session session) {
    return Double.isFinite(session.x()) && Double.isFinite(session.y())
      && Double.isFinite(session.z())
      && Math.abs(session.x()) < 29_999_984.0
      && Math.abs(session.z()) < 29_999_984.0
      && Math.abs(session.y()) < 20_000_000.0
      && Float.isFinite(session.yaw())
      && Float.isFinite(session.pitch());
  }

  private record ReturnDestination(ServerLevel level, double x, double y, double z,
                                   float yaw, float pitch) {}

  /**
   * True only for a player still in the inner world whose session is RETURNING or PENDING_RESTORE.
   * Once the teleport has landed elsewhere it is false, and the damage-cancelling handlers below
   * stop applying.
   */
  private static boolean isReturnPending(ServerPlayer player) {
    if (!player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) return false;
    return InnerWorldSessionData.read(player)
      .map(session -> session.state() == InnerWorldSessionData.State.RETURNING
        || session.state() == InnerWorldSessionData.State.PENDING_RESTORE)
      .orElse(false);
  }

  /**
   * The player is frozen in place: motion and fall distance are zeroed, then the boundary is
   * enforced.
   */
  private static void holdReturningPlayer(ServerPlayer player) {
    // Only players still inside the inner world are held.
    if (!player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) return;
    player.m_20256_(Vec3.f_82478_);
    player.f_19789_ = 0.0F;
    player.m_20095_();
    // Keep the waiting player inside the assigned cell.
    enforceBoundary(player, cellCenter(player));
  }

  /**
   * The four handlers below cancel attack, hurt, damage and death while a return is pending, so
   * nothing can harm the player during the wait.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onReturningAttack(LivingAttackEvent event) {
    if (event.getEntity() instanceof ServerPlayer player && isReturnPending(player)) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onReturningHurt(LivingHurtEvent event) {
    if (event.getEntity() instanceof ServerPlayer player && isReturnPending(player)) {
      event.setCanceled(true);
    }
  }

  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onReturningDamage(LivingDamageEvent event) {
    if (event.getEntity() instanceof ServerPlayer player && isReturnPending(player)) {
      event.setCanceled(true);
    }
  }

  /**
   * Also arms the death guard, matching what onLivingDeath does for an intercepted trial death.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onReturningDeath(LivingDeathEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player) || !isReturnPending(player)) {
      return;
    }
    event.setCanceled(true);
    player.m_21153_(Math.max(1.0F, player.m_21223_()));
    HANDLED_TRIAL_DEATHS.put(player.m_20148_(), player.m_9236_().m_46467_() + 1L);
  }

  /**
   * A logout leaves a relogged player's newer entry alone, because the entry is compared by
   * instance.
   */
  private static void removePendingReturn(ServerPlayer player) {
    PendingReturn pending = PENDING_RETURNS.get(player.m_20148_());
    // Only remove the entry created for this player instance.
    if (pending != null && pending.player == player) {
      PENDING_RETURNS.remove(player.m_20148_(), pending);
    }
  }

  /**
   * Each pending return gets one shutdown attempt. With the stopping flag set it may teleport even
   * if the destination is not ready.
   */
  @SubscribeEvent
  public static void onServerStopping(ServerStoppingEvent event) {
    // Give every pending return of this server one last attempt before shutdown.
    for (PendingReturn pending : List.copyOf(PENDING_RETURNS.values())) {
      if (pending.server == event.getServer()) {
        advanceReturn(pending, true);
      }
    }
  }

  /**
   * Drops this server's entries after shutdown, which ends their retries. The session data stays
   * in PENDING_RESTORE for the next login.
   */
  @SubscribeEvent
  public static void onServerStopped(ServerStoppedEvent event) {
    PENDING_RETURNS.entrySet().removeIf(
      entry -> entry.getValue().server == event.getServer());
  }

  private static void teleport(ServerLevel target, ServerPlayer player, double x, double y, double z,
                               float yaw, float pitch) {
    player.m_8999_(target, x, y, z, yaw, pitch);
  }

  /**
   * Sends the player one block above m_220360_ of the m_129783_ level, centred on the block, and
   * explains why with a chat message.
   */
  private static void ejectUnauthorized(ServerPlayer player) {
    MinecraftServer server = player.m_20194_();
    if (server == null) return;
    ServerLevel target = server.m_129783_();
    BlockPos spawn = target.m_220360_();
    teleport(target, player, spawn.m_123341_() + 0.5, spawn.m_123342_() + 1.0,
      spawn.m_123343_() + 0.5, target.m_220361_(), 0.0F);
    player.m_5661_(Component.m_237115_(
      "message.teldavo_cultivation.inner_world.not_your_cell"), false);
  }

  /**
   * True within EXIT_RADIUS of the centre horizontally and between y 79.5 and y 82.5, which is
   * just above the lantern blocks that buildPlatform places at the centre.
   */
  private static boolean isAtReturnFormation(ServerPlayer player,
                                             InnerWorldCellAllocator.CellCenter center) {
    double dx = player.m_20185_() - center.x();
    double dz = player.m_20189_() - center.z();
    return dx * dx + dz * dz <= EXIT_RADIUS * EXIT_RADIUS
      && player.m_20186_() >= PLATFORM_Y - 0.5
      && player.m_20186_() <= PLATFORM_Y + 2.5;
  }

  /**
   * Spawns particles just above the floor every 10 game ticks and shows the action-bar hint every
   * 100.
   */
  private static void tickReturnFormation(ServerPlayer player,
                                          InnerWorldCellAllocator.CellCenter center) {
    if (player.m_9236_().m_46467_() % 10L == 0L && player.m_9236_() instanceof ServerLevel level) {
      level.m_8767_(ParticleTypes.f_123810_, center.x(), 80.15, center.z(),
        3, 0.8, 0.05, 0.8, 0.002);
    }
    if (player.m_9236_().m_46467_() % 100L == 0L) {
      player.m_5661_(Component.m_237115_(
        "message.teldavo_cultivation.inner_world.placeholder_actionbar"), true);
    }
  }

  /**
   * The boss is configured with the player and their golden-core dao before it is placed on the
   * centre. The result is whether the level accepted the entity.
   */
  private static boolean startShatterCoreTrial(ServerPlayer player, CultivationData data,
                                               ServerLevel innerWorld,
                                               InnerWorldCellAllocator.CellCenter center) {
    if (player == null || data == null || innerWorld == null || center == null
      || !InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL.matches(data)) {
      return false;
    }
    GoldenCoreTrialBossEntity boss = (GoldenCoreTrialBossEntity)
      ((EntityType<?>) ModEntities.GOLDEN_CORE_TRIAL_BOSS.get()).m_20615_(innerWorld);
    if (boss == null) {
      return false;
    }
    boss.configure(player, data.getGoldenCoreDao());
    boss.m_7678_(center.x(), PLATFORM_Y, center.z(), 0.0F, 0.0F);
    return innerWorld.m_7967_(boss);
  }

  /**
   * The demon profile is resolved from the player's morality and realm. The demon spawns 6 blocks
   * toward negative z from the centre, the same point enforceHeartDemonBoundary resets it to.
   */
  private static boolean startQuestionHeartTrial(ServerPlayer player, CultivationData data,
                                                 ServerLevel innerWorld,
                                                 InnerWorldCellAllocator.CellCenter center) {
    if (player == null || data == null || innerWorld == null || center == null
      || !InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data)) {
      return false;
    }
    WanderingCultivatorEntity demon = (WanderingCultivatorEntity)
      ((EntityType<?>) ModEntities.WANDERING_CULTIVATOR.get()).m_20615_(innerWorld);
    if (demon == null) {
      return false;
    }
    HeartDemonTrialProfile profile = HeartDemonTrialProfile.resolve(data.getMorality(), data.getRealm());
    demon.configureHeartDemonTrial(player, data, profile);
    demon.m_7678_(center.x(), PLATFORM_Y, center.z() - 6.0, 0.0F, 0.0F);
    return innerWorld.m_7967_(demon);
  }

  /**
   * Spawns the controller on the centre and then starts the trial projection at the same point
   * facing yaw 180. If the projection does not start, the controller is discarded and the trial
   * reports failure.
   */
  private static boolean startComprehendVoidTrial(ServerPlayer player, CultivationData data,
                                                  ServerLevel innerWorld,
                                                  InnerWorldCellAllocator.CellCenter center) {
    if (player == null || data == null || innerWorld == null || center == null
      || !InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM.matches(data)) {
      return false;
    }
    VoidTrialControllerEntity controller = (VoidTrialControllerEntity)
      ((EntityType<?>) ModEntities.VOID_TRIAL_CONTROLLER.get()).m_20615_(innerWorld);
    if (controller == null) {
      return false;
    }
    controller.configure(player);
    controller.m_7678_(center.x(), PLATFORM_Y, center.z(), 0.0F, 0.0F);
    if (!innerWorld.m_7967_(controller)) {
      return false;
    }
    // The void trial is fought in projection; without it the controller is removed again.
    boolean projectionStarted = NascentSoulOutOfBodyHandler.startTrialProjection(player,
      new Vec3(center.x(), PLATFORM_Y, center.z()), 180.0F, 0.0F);
    if (!projectionStarted) {
      controller.m_146870_();
      return false;
    }
    return true;
  }

  /**
   * Tracks one return attempt sequence for one player instance on one server. It is only mutated
   * on the server thread, inside advanceReturn and its helpers.
   */
  private static final class PendingReturn {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final InnerWorldSessionData.Session session;
    private final ReturnReason reason;
    private final boolean woundAlreadyApplied;
    /**
     * Integer.MIN_VALUE means no attempt has been made yet, which keeps the first attempt from
     * counting as waiting.
     */
    private int lastAttemptServerTick = Integer.MIN_VALUE;
    private int waitedTicks;
    /**
     * prepared and teleported are one-way flags, so each of those stages runs to completion only
     * once.
     */
    private boolean prepared;
    private boolean teleported;
    private boolean advancing;
    /**
     * fallbackAttempted limits the ungated teleport to one try outside shutdown.
     * invalidOriginWarned limits the origin warning to one log line. shutdownAttempted limits
     * shutdown attempts to one.
     */
    private boolean fallbackAttempted;
    private boolean invalidOriginWarned;
    private boolean shutdownAttempted;

    private PendingReturn(ServerPlayer player, InnerWorldSessionData.Session session,
                          ReturnReason reason, boolean woundAlreadyApplied) {
      this.server = player.m_20194_();
      this.player = player;
      this.session = session;
      this.reason = reason;
      this.woundAlreadyApplied = woundAlreadyApplied;
    }

    /**
     * Valid only while the player is on the same server, this object is still the map entry, and
     * the stored session equals the current one after its state is set to RETURNING. That last
     * step lets a switch to PENDING_RESTORE keep the match, while any other change to the session
     * ends it.
     */
    private boolean matchesCurrentSession() {
      if (player.m_20194_() != server
        || PENDING_RETURNS.get(player.m_20148_()) != this) {
        return false;
      }
      return InnerWorldSessionData.read(player)
        .map(current -> (current.state() == InnerWorldSessionData.State.RETURNING
          || current.state() == InnerWorldSessionData.State.PENDING_RESTORE)
          && current.withState(InnerWorldSessionData.State.RETURNING,
            current.enteredAt()).equals(session))
        .orElse(false);
    }
  }

  /**
   * SUCCESS selects the completion message and sound, and SOUL_WOUNDED keeps the wound during
   * preparation.
   */
  private enum ReturnReason { SUCCESS, FREE_EXIT, SOUL_WOUNDED, LOGOUT_ABORT, INTERRUPTED }

  /**
   * The realm and sub-stage are read after the silent breakthrough, so the stored celebration
   * shows the stage just reached.
   */
  private static void commitSilentBreakthrough(ServerPlayer player, CultivationData data) {
    TribulationHandler.completeBreakthroughSilently(player, data);
    // Defer the celebration until the player has returned from the trial.
    PENDING_BREAKTHROUGH_CELEBRATIONS.put(player.m_20148_(),
      new PendingCelebration(data.getRealm(), data.getSubStage()));
  }

  private static boolean isFormalEncounter(InnerWorldTrialType trial) {
    return trial == InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL
      || trial == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION
      || trial == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM;
  }

  private static double arrivalX(InnerWorldCellAllocator.CellCenter center) {
    return center.x();
  }

  /**
   * The arrival point sits 8 blocks toward positive z from the centre, clear of the encounter
   * entities and the formation.
   */
  private static double arrivalZ(InnerWorldCellAllocator.CellCenter center) {
    return center.z() + 8.0;
  }

  /**
   * Shows a title with the trial's display name and a subtitle from its title key, timed 10, 70
   * and 20 ticks. The chat line, the objective on the action bar and the sound are sent even when
   * there is no connection.
   */
  private static void announceEntry(ServerPlayer player, InnerWorldTrialType trial) {
    String titleKey = switch (trial) {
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
    if (player.f_8906_ != null) {
      player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
      player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(trial.displayName()));
      player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(Component.m_237115_(titleKey)));
    }
    player.m_213846_(Component.m_237110_(
      "message.teldavo_cultivation.inner_world.entered", trial.displayName()));
    player.m_5661_(Component.m_237115_(objectiveKey), true);
    player.m_9236_().m_5594_(null, player.m_20183_(),
      SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8F, 0.75F);
  }

  private static void announceReturn(ServerPlayer player, InnerWorldTrialType trial,
                                     ReturnReason reason, boolean woundAlreadyApplied) {
    // SUCCESS picks a message per trial; every other reason uses one shared message.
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
    // The soul-wounded title appears only when the wound was applied by failTrial, shown with the
    // shorter 5, 45 and 15 tick timing.
    if (reason == ReturnReason.SOUL_WOUNDED && woundAlreadyApplied
      && player.f_8906_ != null) {
      player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 45, 15));
      player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component.m_237115_(
        "message.teldavo_cultivation.inner_world.soul_wounded_title")));
    }
    // Success plays at volume 1.0, other outcomes at 0.65. Pitch is 0.65 only for SOUL_WOUNDED and
    // 1.2 otherwise.
    player.m_9236_().m_5594_(null, player.m_20183_(),
      reason == ReturnReason.SUCCESS ? SoundEvents.f_11736_ : SoundEvents.f_11738_,
      SoundSource.PLAYERS, reason == ReturnReason.SUCCESS ? 1.0F : 0.65F,
      reason == ReturnReason.SOUL_WOUNDED ? 0.65F : 1.2F);

    // Play the deferred breakthrough celebration once, on return.
    PendingCelebration pending =
      PENDING_BREAKTHROUGH_CELEBRATIONS.remove(player.m_20148_());
    if (pending != null) {
      TribulationHandler.sendBreakthroughCelebration(
        player, pending.realm(), pending.subStage());
    }
  }

  private static void resetCell(ServerLevel level, InnerWorldCellAllocator.CellCenter center,
                                UUID ownerId) {
    resetCell(level, center, ownerId, null);
  }

  /**
   * Clears pending area effects, loads the chunks, clears the block band, rebuilds the floor,
   * discards non-player entities except retainedController, and ejects other players. The area
   * effects are cleared before any block is removed.
   */
  private static void resetCell(ServerLevel level, InnerWorldCellAllocator.CellCenter center,
                                UUID ownerId, @Nullable Entity retainedController) {
    // Revoke pending area effects in the cell before any block is removed.
    BuddhaFireLotusExplosionHandler.clearRuntimeInArea(level,
      new Vec3(center.x(), PLATFORM_Y, center.z()), 50_000.0);
    MeteorCraterCarver.clearTasksInArea(level,
      new Vec3(center.x(), PLATFORM_Y, center.z()), 50_000.0);
    // Load every chunk of the cell before clearing it.
    int minChunkX = (center.x() - RESET_RADIUS) >> 4;
    int maxChunkX = (center.x() + RESET_RADIUS) >> 4;
    int minChunkZ = (center.z() - RESET_RADIUS) >> 4;
    int maxChunkZ = (center.z() + RESET_RADIUS) >> 4;
    for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
      for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
        level.m_6325_(chunkX, chunkZ);
      }
    }

    BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    int resetSquared = RESET_RADIUS * RESET_RADIUS;
    for (int dx = -RESET_RADIUS; dx <= RESET_RADIUS; dx++) {
      for (int dz = -RESET_RADIUS; dz <= RESET_RADIUS; dz++) {
        // Only columns inside the disk of radius 32 are cleared, which matches the disk that
        // buildPlatform rebuilds.
        if (dx * dx + dz * dz > resetSquared) continue;
        for (int y = RESET_MIN_Y; y <= RESET_MAX_Y; y++) {
          cursor.m_122178_(center.x() + dx, y, center.z() + dz);
          if (!level.m_8055_(cursor).m_60795_()) {
            // Clear without neighbour updates so nothing drops or cascades.
            level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 2);
          }
        }
      }
    }
    // The floor is rebuilt after the band above it has been cleared.
    buildPlatform(level, center);

    // Collect first instead of removing while iterating the level's entity list.
    List<Entity> remnants = new ArrayList<>();
    level.m_8583_().forEach(other -> {
      if (other != retainedController && !(other instanceof Player)
        && isInsideCellColumn(other, center)) {
        remnants.add(other);
      }
    });
    for (Entity entity : remnants) {
      entity.m_146870_();
    }

    // A cell belongs to its owner UUID; eject any other player inside its column.
    for (ServerPlayer intruder : List.copyOf(level.m_6907_())) {
      if (!intruder.m_20148_().equals(ownerId) && isInsideCellColumn(intruder, center)) {
        ejectUnauthorized(intruder);
      }
    }
  }

  /**
   * Clears the heart-demon combat runtime on the player and, when given, on the demon. It also
   * stops the player's palm thunder and pending self-destruct, clears charging with a sync, strips
   * harmful effects, and cancels area work in the player's cell.
   */
  private static void clearQuestionHeartCombatRuntime(
    ServerPlayer player,
    @Nullable WanderingCultivatorEntity demon,
    boolean preserveSoulWound
  ) {
    clearQuestionHeartEntityRuntime(player);
    // A null demon is allowed; only the player side is cleared then.
    if (demon != null) clearQuestionHeartEntityRuntime(demon);
    PalmThunderHandler.clearCasterRuntime(player);
    CoreSelfDestructHandler.cancelPendingDeath(player);
    CultivationCapability.get(player).ifPresent(data -> {
      if (data.isCharging()) {
        data.clearCharging();
        CapabilityEvents.syncToClient(player);
      }
    });
    // Strip harmful effects; the soul wound can be kept as the cost of failure.
    cleanseQuestionHeartDamageOverTime(player, preserveSoulWound);
    // The demon never keeps a wound; preserveSoulWound applies only to the player.
    if (demon != null) cleanseQuestionHeartDamageOverTime(demon, false);
    // Also cancel delayed block work recorded for this player's cell.
    MinecraftServer server = player.m_20194_();
    if (server == null) return;
    ServerLevel innerWorld = server.m_129880_(ModDimensions.INNER_WORLD);
    if (innerWorld == null) return;
    InnerWorldCellAllocator.CellCenter center =
      InnerWorldCellSavedData.get(server).centerOf(player.m_20148_());
    BuddhaFireLotusExplosionHandler.clearRuntimeInArea(innerWorld,
      new Vec3(center.x(), PLATFORM_Y, center.z()), 50_000.0);
    MeteorCraterCarver.clearTasksInArea(innerWorld,
      new Vec3(center.x(), PLATFORM_Y, center.z()), 50_000.0);
  }

  /**
   * Merging keeps the earlier due tick and ORs the flags. For example, (due 501, false) merged
   * with (due 502, true) gives (due 501, true), so a wound-preserving request is never lost.
   */
  private static void scheduleQuestionHeartPostDamageCleanup(
    ServerPlayer player, boolean preserveSoulWound
  ) {
    MinecraftServer server = player == null ? null : player.m_20194_();
    if (server == null) return;
    // Due on the next server tick, counted by m_129921_.
    int due = server.m_129921_() + 1;
    DEFERRED_QUESTION_HEART_CLEANUPS.merge(player.m_20148_(),
      new DeferredQuestionHeartCleanup(due, preserveSoulWound),
      (oldValue, newValue) -> new DeferredQuestionHeartCleanup(
        Math.min(oldValue.dueServerTick(), newValue.dueServerTick()),
        oldValue.preserveSoulWound() || newValue.preserveSoulWound()));
  }

  /**
   * If the owner is online in the inner world with an ACTIVE heart-demon session, the demon is
   * retained: its runtime is cleared and resetCell spares it. With no online owner, only the area
   * work in the cell is cleared. The cell is rebuilt in every case that gets past the level check.
   */
  private static void runDeferredQuestionHeartCleanup(
    MinecraftServer server, UUID ownerId, boolean preserveSoulWound
  ) {
    ServerLevel innerWorld = server.m_129880_(ModDimensions.INNER_WORLD);
    if (innerWorld == null) return;
    InnerWorldCellAllocator.CellCenter center =
      InnerWorldCellSavedData.get(server).centerOf(ownerId);
    ServerPlayer player = findLoadedServerPlayer(server, ownerId);
    WanderingCultivatorEntity retained = null;
    if (player != null && player.m_284548_() == innerWorld) {
      Optional<InnerWorldSessionData.Session> session = InnerWorldSessionData.read(player);
      if (session.isPresent()
        && session.get().state() == InnerWorldSessionData.State.ACTIVE
        && session.get().trial()
          == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
        retained = questionHeartDemon(player).orElse(null);
      }
    }
    if (player != null) {
      clearQuestionHeartCombatRuntime(player, retained, preserveSoulWound);
    } else {
      BuddhaFireLotusExplosionHandler.clearRuntimeInArea(innerWorld,
        new Vec3(center.x(), PLATFORM_Y, center.z()), 50_000.0);
      MeteorCraterCarver.clearTasksInArea(innerWorld,
        new Vec3(center.x(), PLATFORM_Y, center.z()), 50_000.0);
    }
    resetCell(innerWorld, center, ownerId, retained);
  }

  /**
   * Checks the player list first, then every level's players, then an entity lookup by UUID in
   * each level. Removed instances are skipped, and null means no live player was found.
   */
  @Nullable
  private static ServerPlayer findLoadedServerPlayer(MinecraftServer server, UUID playerId) {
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

  /**
   * Clears every per-entity trial effect from these handlers. Restraints held by the level are
   * dropped by the target's UUID, and only when the entity is in a server level.
   */
  private static void clearQuestionHeartEntityRuntime(LivingEntity entity) {
    LifeBalanceHandler.clearEntityRuntime(entity);
    WitherTouchHandler.clearEntityRuntime(entity);
    SoulHookHandler.clearEntityRuntime(entity);
    SpiritLockHandler.clearEntityLockEverywhere(entity);
    PalmThunderHandler.clearStunRuntime(entity);
    GlacierBurialHandler.clearTargetRuntime(entity);
    RealmPressureHandler.clearEntityRuntime(entity);
    PermafrostDomainHandler.clearTargetRuntime(entity);
    if (entity.m_9236_() instanceof ServerLevel level) {
      // Restraints bound in the level are removed by target UUID.
      WaterPrisonHandler.discardPrisonsForTarget(level, entity.m_20148_());
      VerdantBindHandler.discardBindingsForTarget(level, entity.m_20148_());
      IceShellRestraintHandler.clearTargetRuntime(level, entity);
    }
    TimeStasisHandler.clearEntityRuntime(entity);
  }

  /**
   * Puts out fire and removes every effect of the HARMFUL category, keeping DAO_HEART_WOUND when
   * preserveSoulWound is set. Effects are collected from a copy first and removed afterwards, so
   * the active effect collection is never changed while it is being iterated.
   */
  private static void cleanseQuestionHeartDamageOverTime(
    LivingEntity entity, boolean preserveSoulWound
  ) {
    entity.m_20095_();
    List<MobEffect> harmful = new ArrayList<>();
    for (MobEffectInstance instance : List.copyOf(entity.m_21220_())) {
      MobEffect effect = instance.m_19544_();
      if (effect.m_19483_() != MobEffectCategory.HARMFUL) continue;
      // Keep the soul wound when asked to preserve it.
      if (preserveSoulWound && effect == ModEffects.DAO_HEART_WOUND.get()) continue;
      harmful.add(effect);
    }
    harmful.forEach(entity::m_21195_);
  }

  /**
   * A column is a square 50,000 blocks each way from the centre on x and z, at any height. This
   * matches the 50,000 radius passed to the area clears.
   */
  private static boolean isInsideCellColumn(
    Entity entity, InnerWorldCellAllocator.CellCenter center
  ) {
    double halfSpacing = 50000.0;
    return Math.abs(entity.m_20185_() - center.x()) < halfSpacing
      && Math.abs(entity.m_20189_() - center.z()) < halfSpacing;
  }

  /**
   * Rebuilds the floor inside the radius-32 disk. Each changed block is written with flag 2, and
   * blocks already in the right state are left alone.
   */
  private static void buildPlatform(ServerLevel level, InnerWorldCellAllocator.CellCenter center) {
    BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    BlockState white = Blocks.f_50542_.m_49966_();
    BlockState bedrock = Blocks.f_50752_.m_49966_();
    BlockState lantern = Blocks.f_50386_.m_49966_();
    int repairSquared = RESET_RADIUS * RESET_RADIUS;
    for (int dx = -RESET_RADIUS; dx <= RESET_RADIUS; dx++) {
      for (int dz = -RESET_RADIUS; dz <= RESET_RADIUS; dz++) {
        if (dx * dx + dz * dz > repairSquared) continue;
        int x = center.x() + dx;
        int z = center.z() + dz;
        // The y 0 layer is rewritten only where it differs from the bedrock state.
        cursor.m_122178_(x, 0, z);
        if (!level.m_8055_(cursor).m_60713_(Blocks.f_50752_)) {
          // Restore the bedrock base.
          level.m_7731_(cursor, bedrock, 2);
        }
        // Four columns, at dx and dz of -1 or 0, get the lantern state at y 79. That 2 by 2 patch
        // lies under the return formation that isAtReturnFormation checks around the centre.
        boolean exitLantern = (dx == -1 || dx == 0) && (dz == -1 || dz == 0);
        for (int y = FLOOR_BOTTOM_Y; y <= FLOOR_TOP_Y; y++) {
          cursor.m_122178_(x, y, z);
          BlockState target = exitLantern && y == FLOOR_TOP_Y
            ? lantern : white;
          // Unchanged blocks are skipped, so rebuilding an intact floor writes nothing.
          if (level.m_8055_(cursor) != target) {
            level.m_7731_(cursor, target, 2);
          }
        }
      }
    }
  }
}
