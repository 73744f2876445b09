/*
 * Runs the inner-world breakthrough trials. begin checks eligibility, snapshots the player's
 * origin into session data, rebuilds the player's cell, teleports them in and spawns one encounter
 * entity: a golden core boss, a heart demon or a void controller. The player-tick handler then
 * keeps the player inside the boundary and watches that entity, whose commit and finish calls
 * grant the breakthrough and send the player back. Every exit goes through returnToOrigin, which
 * leaves a PENDING_RESTORE session for the tick or login handler to retry if the teleport or cell
 * reset fails. Deaths inside a trial are cancelled and resolved as success or a soul-wounded
 * failure.
 */
package com.teldavo.cultivation.cultivation.trial;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class InnerWorldTrialManager {
    public static final int PLATFORM_DIAMETER = 48;
    /**
     * 24 blocks. buildPlatform keeps block centers within this distance of the cell center, and
     * both boundary radii below are measured from it.
     */
    public static final int PLATFORM_RADIUS = PLATFORM_DIAMETER / 2;
    /**
     * Height the player stands at. The floor blocks sit one below, at y 79, and every height band
     * in this class (boundary, controller checks, return formation) is an offset from this value.
     */
    public static final int PLATFORM_Y = 80;
    /**
     * Length of the dao heart wound applied by failTrial: 20 * 60 = 1200 ticks, one minute at the
     * standard 20 ticks per second.
     */
    public static final int SOUL_WOUND_TICKS = 20 * 60;

    /**
     * Half-width of the cylinder that resetCell clears and of the box questionHeartDemon searches.
     * At 32 it reaches past the hard boundary of 27.5, so anything built or left in the playable
     * area is wiped.
     */
    private static final int RESET_RADIUS = 32;
    /**
     * Vertical range cleared by resetCell, inclusive at both ends: 41 layers from y 64 to 104.
     * This covers the y 72 to 100 band that enforceBoundary allows.
     */
    private static final int RESET_MIN_Y = 64;
    private static final int RESET_MAX_Y = 104;
    /**
     * 21.5 blocks. Inside this radius the player moves freely. Between here and the hard radius,
     * enforceBoundary pushes them back toward the center, and a heart demon past it is snapped
     * back.
     */
    private static final double SOFT_BOUNDARY_RADIUS = PLATFORM_RADIUS - 2.5;
    /**
     * 27.5 blocks. Past this radius, or outside y 72 to 100, the player is teleported back to the
     * arrival point.
     */
    private static final double HARD_BOUNDARY_RADIUS = PLATFORM_RADIUS + 3.5;
    /**
     * Horizontal radius around the cell center that counts as standing on the return formation.
     * The four central formation blocks span one block either side of the center, so their far
     * corners sit about 1.41 away, just outside this radius.
     */
    private static final double EXIT_RADIUS = 1.35;
    /**
     * Ticks that must pass after the session's recorded entry time before standing on the return
     * formation can trigger a leave.
     */
    private static final int EXIT_GRACE_TICKS = 5;
    /**
     * Per-player guard set when onLivingDeath cancels a trial death. It holds the game time one
     * tick ahead; onPlayerTick drops it once the level time passes that value, and logout drops it
     * at once. As a result, wasTrialDeathHandled answers true on the death tick and the tick
     * after.
     */
    private static final Map<UUID, Long> HANDLED_TRIAL_DEATHS = new ConcurrentHashMap<>();
    /**
     * Pending heart-demon cleanups keyed by owner UUID. scheduleQuestionHeartPostDamageCleanup
     * merges into this map and onServerTick drains due entries. onPlayerLogout removes the owner's
     * entry and runs it immediately when no session remains.
     */
    private static final Map<UUID, DeferredQuestionHeartCleanup> DEFERRED_QUESTION_HEART_CLEANUPS = new ConcurrentHashMap<>();

    private InnerWorldTrialManager() {
    }

    /**
     * Returns true only when the encounter entity was spawned and the player is in the inner world
     * with an ACTIVE session. Entry is rejected up front if the data does not match the trial,
     * breakthrough is not allowed, the player is already in the inner world, or any session
     * exists. That last check also keeps a new trial from overwriting a pending restore.
     */
    public static boolean begin(ServerPlayer player, CultivationData data, InnerWorldTrialType trial) {
        if (player == null || data == null || trial == null || !trial.matches(data) || !data.canBreakthrough()
                || player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)
                || InnerWorldSessionData.read(player).isPresent()) {
            // The null check only guards the rejection message; a null player still gets false.
            if (player != null) {
                player.m_5661_(
                        Component.m_237115_("message.teldavo_cultivation.inner_world.entry_rejected"), true);
            }
            return false;
        }

        MinecraftServer server = player.m_20194_();
        // Without a server the inner-world level cannot be reached, so entry is refused with no
        // message.
        if (server == null) {
            return false;
        }
        ServerLevel innerWorld = server.m_129880_(ModDimensions.INNER_WORLD);
        if (innerWorld == null) {
            player.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.inner_world.unavailable"), false);
            return false;
        }

        // Charging, out-of-body and void-escape state are ended before the origin position is
        // recorded and before the teleport. The client is synced only when one of them was active.
        anchorTrialRuntimeState(player, data);
        // Every later lookup in this class finds the cell the same way, from saved data keyed by
        // the player's UUID.
        InnerWorldCellAllocator.CellCenter center =
                InnerWorldCellSavedData.get(server).centerOf(player.m_20148_());
        // The snapshot stores the origin dimension id, position and rotation for returnToOrigin.
        // It is written in the ENTERING state before the teleport, so a recovery record exists
        // while the move is under way.
        InnerWorldSessionData.Session session = new InnerWorldSessionData.Session(
                player.m_9236_().m_46472_().m_135782_(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_(), trial, InnerWorldSessionData.State.ENTERING,
                innerWorld.m_46467_());
        InnerWorldSessionData.write(player, session);

        // The cell is rebuilt before arrival, so the player lands on a fresh platform with no
        // leftover entities, and any other player inside the cell column is ejected.
        resetCell(innerWorld, center, player.m_20148_());
        // Arrival is eight blocks along positive z from the center at yaw 180, which faces
        // negative z and therefore toward the center.
        teleport(innerWorld, player, arrivalX(center), PLATFORM_Y, arrivalZ(center), 180.0F, 0.0F);
        // Teleport success is judged by the resulting dimension. On failure the player never left,
        // so the session is simply cleared instead of running a return.
        if (!player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            InnerWorldSessionData.clear(player);
            player.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.inner_world.unavailable"), false);
            return false;
        }
        // Switching to ACTIVE also stamps the entry time afresh with the inner world's game time.
        // The exit grace check in onPlayerTick measures from this value.
        InnerWorldSessionData.write(player, session.withState(
                InnerWorldSessionData.State.ACTIVE, innerWorld.m_46467_()));
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;

        // The switch has no default, so every trial type must map to an encounter starter here.
        boolean encounterStarted = switch (trial) {
            case SHATTER_CORE_TO_NASCENT_SOUL -> startShatterCoreTrial(player, data, innerWorld, center);
            case QUESTION_HEART_TO_SOUL_FORMATION -> startQuestionHeartTrial(player, data, innerWorld, center);
            case COMPREHEND_VOID_AND_STABILIZE_REALM -> startComprehendVoidTrial(player, data, innerWorld, center);
        };
        // If the encounter could not be spawned, the player is sent back through the normal return
        // path, which also resets the cell and clears the session.
        if (!encounterStarted) {
            player.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.inner_world.unavailable"), false);
            returnToOrigin(player, ReturnReason.INTERRUPTED, false);
            return false;
        }

        // Entry feedback is sent only once the encounter exists.
        announceEntry(player, trial);
        return true;
    }

    private static void anchorTrialRuntimeState(ServerPlayer player, CultivationData data) {
        // The charging flag is read before it is cleared, so the sync decision covers both
        // charging and mobility changes.
        boolean changed = data.isCharging();
        changed |= clearTrialMobilityRuntime(player, data);
        data.clearCharging();
        if (changed) {
            CapabilityEvents.syncToClient(player);
        }
    }

    /**
     * Overload that never spares the void trial projection.
     */
    private static boolean clearTrialMobilityRuntime(ServerPlayer player, CultivationData data) {
        return clearTrialMobilityRuntime(player, data, false);
    }

    /**
     * Returns true when anything was stopped, so callers know to sync. With
     * preserveVoidTrialProjection set, an out-of-body state that is the void trial's own
     * projection is left running. Any other projection, and any active void escape, is always
     * ended.
     */
    private static boolean clearTrialMobilityRuntime(
            ServerPlayer player, CultivationData data, boolean preserveVoidTrialProjection
    ) {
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
     * Used by the return and logout paths, which never keep the projection.
     */
    private static void clearTrialMobilityRuntimeAndSync(ServerPlayer player, CultivationData data) {
        if (clearTrialMobilityRuntime(player, data)) {
            CapabilityEvents.syncToClient(player);
        }
    }

    /**
     * Refuses while the session belongs to a formal encounter. Otherwise it attempts a free exit,
     * which also returns false when no session exists.
     */
    public static boolean leave(ServerPlayer player) {
        Optional<InnerWorldSessionData.Session> session = InnerWorldSessionData.read(player);
        if (session.isPresent() && isFormalEncounter(session.get().trial())) {
            return false;
        }
        return returnToOrigin(player, ReturnReason.FREE_EXIT, false);
    }

    /**
     * Turns a lost trial into a soul-wounded return, acting only inside the inner world with a
     * session. The player is patched up and given a 20-tick invulnerability floor before being
     * sent home.
     */
    public static boolean failTrial(ServerPlayer player) {
        if (player == null || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)
                || InnerWorldSessionData.read(player).isEmpty()) {
            return false;
        }
        InnerWorldSessionData.Session session = InnerWorldSessionData.read(player).orElseThrow();
        // Heart-demon runtime is cleansed here without sparing the wound. The wound added below is
        // therefore the one that survives the later cleanups, which all preserve it.
        if (session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
            clearQuestionHeartCombatRuntime(player,
                    questionHeartDemon(player).orElse(null), false);
        }
        // Half of maximum health, floored at 1: a 20-health player is left at 10, and a maximum of
        // 1 still gives 1.
        player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.5F));
        player.m_20095_();
        player.f_19789_ = 0.0F;
        player.m_20256_(Vec3.f_82478_);
        player.f_19802_ = Math.max(player.f_19802_, 20);
        // The wound is applied before returnToOrigin, whose heart-demon cleanup runs with
        // preserveSoulWound true because the reason is SOUL_WOUNDED.
        player.m_7292_(new MobEffectInstance(ModEffects.DAO_HEART_WOUND.get(), SOUL_WOUND_TICKS, 0, false, true, true));
        if (session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
            // Run one more cleanup pass on the next server tick, keeping the soul wound.
            scheduleQuestionHeartPostDamageCleanup(player, true);
        }
        // Synced unconditionally here; returnToOrigin syncs again only if mobility runtime
        // changed.
        CapabilityEvents.syncToClient(player);

        // woundAlreadyApplied lets announceReturn show the soul-wounded title.
        return returnToOrigin(player, ReturnReason.SOUL_WOUNDED, true);
    }

    public static boolean isTrialSessionActive(ServerPlayer player) {
        return player != null && InnerWorldSessionData.read(player).isPresent();
    }

    /**
     * True during the death tick and the tick after, following the expiry stored in onLivingDeath.
     */
    public static boolean wasTrialDeathHandled(Player player) {
        return player != null && HANDLED_TRIAL_DEATHS.containsKey(player.m_20148_());
    }

    public static Optional<InnerWorldSessionData.Session> session(ServerPlayer player) {
        return InnerWorldSessionData.read(player);
    }

    /**
     * Throws IllegalArgumentException when the player or its server is missing. Otherwise the
     * center comes from saved data by UUID.
     */
    public static InnerWorldCellAllocator.CellCenter cellCenter(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            throw new IllegalArgumentException("player");
        }
        return InnerWorldCellSavedData.get(player.m_20194_()).centerOf(player.m_20148_());
    }

    /**
     * Gates commit and finish for the shatter-core boss. The boss must be owned, on the player's
     * level, in the inner world with an ACTIVE shatter-core session, and still at its spawn point:
     * within 1 block of the center horizontally and between y 79.5 and 81. A boss at offset (0.6,
     * 0.6) passes with 0.72 ≤ 1; one knocked 1.1 blocks away fails.
     */
    public static boolean isActiveShatterCoreController(ServerPlayer player, GoldenCoreTrialBossEntity boss) {
        if (player == null || boss == null || boss.m_213877_() || !boss.owns(player)
                || player.m_9236_() != boss.m_9236_() || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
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
        return dx * dx + dz * dz <= 1.0D
                && boss.m_20186_() >= PLATFORM_Y - 0.5D
                && boss.m_20186_() <= PLATFORM_Y + 1.0D;
    }

    /**
     * Returns the first owned, non-removed boss in a box reaching 6 blocks either side of the
     * center, from y 79 to 88. An empty result drives the respawn-or-return logic in onPlayerTick
     * and the death handler.
     */
    public static Optional<GoldenCoreTrialBossEntity> shatterCoreBoss(ServerPlayer player) {
        if (player == null || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            return Optional.empty();
        }
        InnerWorldCellAllocator.CellCenter center = cellCenter(player);
        AABB bounds = new AABB(
                center.x() - 6.0D, PLATFORM_Y - 1.0D, center.z() - 6.0D,
                center.x() + 6.0D, PLATFORM_Y + 8.0D, center.z() + 6.0D);
        return player.m_284548_().m_6443_(
                GoldenCoreTrialBossEntity.class, bounds,
                boss -> boss.owns(player) && !boss.m_213877_()).stream().findFirst();
    }

    /**
     * Adds a position test to the authority check: the demon must be within 27.5 blocks
     * horizontally and between y 72 and 100. enforceHeartDemonBoundary snaps it back at the
     * tighter 21.5 radius and y 75 to 95, so a demon kept in bounds stays inside this test.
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
                && demon.m_20186_() >= PLATFORM_Y - 8.0D
                && demon.m_20186_() <= PLATFORM_Y + 20.0D;
    }

    /**
     * Checks that the demon is a live heart-demon trial owned by the player, on the same level in
     * the inner world, with an ACTIVE heart-demon session.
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
        if (session.state() != InnerWorldSessionData.State.ACTIVE
                || session.trial() != InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
            return false;
        }
        // Unlike isActiveQuestionHeartController, the demon's position is not checked here.
        return true;
    }

    /**
     * Searches the whole reset area because the demon moves around the platform. The box runs from
     * the center minus 32 to plus 33 on x and z, and from y 64 to 105. Returns the first owned,
     * non-removed heart demon.
     */
    public static Optional<WanderingCultivatorEntity> questionHeartDemon(ServerPlayer player) {
        if (player == null || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            return Optional.empty();
        }
        InnerWorldCellAllocator.CellCenter center = cellCenter(player);
        AABB bounds = new AABB(
                center.x() - RESET_RADIUS, RESET_MIN_Y, center.z() - RESET_RADIUS,
                center.x() + RESET_RADIUS + 1.0D, RESET_MAX_Y + 1.0D, center.z() + RESET_RADIUS + 1.0D);
        return player.m_284548_().m_6443_(
                WanderingCultivatorEntity.class, bounds,
                demon -> demon.isHeartDemonTrial() && demon.isHeartDemonOwnedBy(player)
                        && !demon.m_213877_()).stream().findFirst();
    }

    /**
     * Same shape as the shatter-core check. The controller must stay within 1 block of the center
     * horizontally and between y 79.5 and 81, with an ACTIVE void session.
     */
    public static boolean isActiveVoidTrialController(
            ServerPlayer player, VoidTrialControllerEntity controller
    ) {
        if (player == null || controller == null || controller.m_213877_() || !controller.owns(player)
                || player.m_9236_() != controller.m_9236_()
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
        return dx * dx + dz * dz <= 1.0D && controller.m_20186_() >= PLATFORM_Y - 0.5D
                && controller.m_20186_() <= PLATFORM_Y + 1.0D;
    }

    /**
     * Searches a 6-by-6 box around the center, from y 79 to 83, for the first owned, non-removed
     * controller.
     */
    public static Optional<VoidTrialControllerEntity> voidTrialController(ServerPlayer player) {
        if (player == null || !player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            return Optional.empty();
        }
        InnerWorldCellAllocator.CellCenter center = cellCenter(player);
        AABB bounds = new AABB(center.x() - 3.0D, PLATFORM_Y - 1.0D, center.z() - 3.0D,
                center.x() + 3.0D, PLATFORM_Y + 3.0D, center.z() + 3.0D);
        return player.m_284548_().m_6443_(VoidTrialControllerEntity.class, bounds,
                candidate -> candidate.owns(player) && !candidate.m_213877_()).stream().findFirst();
    }

    /**
     * Moves the heart demon back to its spawn point when it leaves the soft boundary or the allowed
     * height band of its owner's cell.
     */
    public static void enforceHeartDemonBoundary(
            ServerPlayer owner, WanderingCultivatorEntity demon
    ) {
        // Only a demon with controller authority is moved, so other players' demons, and demons of
        // sessions that are not ACTIVE, are left alone.
        if (!hasQuestionHeartControllerAuthority(owner, demon)) {
            return;
        }
        InnerWorldCellAllocator.CellCenter center = cellCenter(owner);
        double dx = demon.m_20185_() - center.x();
        double dz = demon.m_20189_() - center.z();
        double distanceSquared = dx * dx + dz * dz;
        // Inside 21.5 blocks and between y 75 and 95, nothing happens. A demon at 23 blocks or at
        // y 96 is put back at the center x, y 80, center z minus 6, its spawn point in
        // startQuestionHeartTrial, with its motion zeroed.
        if (distanceSquared <= SOFT_BOUNDARY_RADIUS * SOFT_BOUNDARY_RADIUS
                && demon.m_20186_() >= PLATFORM_Y - 5.0D && demon.m_20186_() <= PLATFORM_Y + 15.0D) {
            return;
        }
        demon.m_7678_(center.x(), PLATFORM_Y, center.z() - 6.0D, 0.0F, 0.0F);
        demon.m_20256_(Vec3.f_82478_);
        demon.f_19789_ = 0.0F;
    }

    /**
     * Clears combat runtime for the defeated heart demon and its owner, schedules a follow-up cleanup
     * and discards every other non-player entity in the owner's cell.
     */
    public static void onQuestionHeartDemonDefeated(ServerPlayer owner, WanderingCultivatorEntity demon) {
        // Requires both on the same level, but not trial authority.
        if (owner == null || demon == null || owner.m_9236_() != demon.m_9236_()) {
            return;
        }
        // Runtime is cleared now and again on the next server tick. That deferred pass also resets
        // the cell, keeping the demon only if the session is still ACTIVE then.
        clearQuestionHeartCombatRuntime(owner, demon, false);
        scheduleQuestionHeartPostDamageCleanup(owner, false);
        InnerWorldCellAllocator.CellCenter center = cellCenter(owner);
        // Entities are collected first and discarded afterwards, so the level's entity iteration
        // is not modified while it runs.
        List<Entity> remnants = new ArrayList<>();
        owner.m_284548_().m_8583_().forEach(nearby -> {
            // The cell column spans 50000 blocks either side of the center on x and z at any
            // height. This sweep therefore discards every non-player entity in that span except
            // the demon itself.
            if (nearby != demon && !(nearby instanceof Player)
                    && isInsideCellColumn(nearby, center)) {
                remnants.add(nearby);
            }
        });
        for (Entity entity : remnants) {
            entity.m_146870_();
        }
    }

    /**
     * Performs the breakthrough once the boss has been in DEFEAT for at least 132 ticks. If the
     * realm is already past golden core it returns true without acting, so repeated calls and the
     * death handler's call do not break through twice. Otherwise the trial must still match and
     * breakthrough be allowed, and the result reports whether the realm actually advanced.
     */
    public static boolean commitShatterCoreSuccess(ServerPlayer player, GoldenCoreTrialBossEntity boss) {
        if (!isActiveShatterCoreController(player, boss)
                || boss.phase() != GoldenCoreTrialBossEntity.Phase.DEFEAT
                || boss.phaseAge() < 132) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return false;
        }
        if (data.getRealm().ordinal() > Realm.GOLDEN_CORE.ordinal()) {
            return true;
        }
        if (!InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL.matches(data) || !data.canBreakthrough()) {
            return false;
        }
        TribulationHandler.completeBreakthroughWithoutTribulation(player, data);
        return data.getRealm().ordinal() > Realm.GOLDEN_CORE.ordinal();
    }

    /**
     * Sends the player home only when all of these hold: the boss has marked success committed,
     * DEFEAT has run at least 152 ticks (20 after the commit threshold), and the realm is past
     * golden core.
     */
    public static boolean finishShatterCoreSuccess(ServerPlayer player, GoldenCoreTrialBossEntity boss) {
        if (!isActiveShatterCoreController(player, boss) || !boss.successCommitted()
                || boss.phase() != GoldenCoreTrialBossEntity.Phase.DEFEAT || boss.phaseAge() < 152) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.getRealm().ordinal() <= Realm.GOLDEN_CORE.ordinal()) {
            return false;
        }
        return returnToOrigin(player, ReturnReason.SUCCESS, false);
    }

    /**
     * Heart-demon counterpart of commitShatterCoreSuccess. It requires a DEFEAT age of at least
     * 64, and a realm already past nascent soul counts as success without a second breakthrough.
     */
    public static boolean commitQuestionHeartSuccess(ServerPlayer player, WanderingCultivatorEntity demon) {
        if (!isActiveQuestionHeartController(player, demon)
                || demon.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.DEFEAT
                || demon.heartDemonPhaseAge() < 64) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) {
            return false;
        }
        if (data.getRealm().ordinal() > Realm.NASCENT_SOUL.ordinal()) {
            return true;
        }
        if (!InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data)
                || !data.canBreakthrough()) {
            return false;
        }
        TribulationHandler.completeBreakthroughWithoutTribulation(player, data);
        return data.getRealm().ordinal() > Realm.NASCENT_SOUL.ordinal();
    }

    /**
     * Returns the player once success is committed and DEFEAT has run 88 ticks, 24 after the
     * commit threshold, provided the realm is past nascent soul.
     */
    public static boolean finishQuestionHeartSuccess(ServerPlayer player, WanderingCultivatorEntity demon) {
        if (!isActiveQuestionHeartController(player, demon) || !demon.heartDemonSuccessCommitted()
                || demon.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.DEFEAT
                || demon.heartDemonPhaseAge() < 88) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.getRealm().ordinal() <= Realm.NASCENT_SOUL.ordinal()) {
            return false;
        }
        return returnToOrigin(player, ReturnReason.SUCCESS, false);
    }

    /**
     * Void counterpart. The controller must have been in SUCCESS for 20 ticks, and a realm already
     * past soul formation counts as done.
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
        TribulationHandler.completeBreakthroughWithoutTribulation(player, data);
        return data.getRealm().ordinal() > Realm.SOUL_FORMATION.ordinal();
    }

    /**
     * The return happens at a SUCCESS age of 48, 28 ticks after the commit threshold. The && chain
     * calls returnToOrigin only when the realm has advanced.
     */
    public static boolean finishVoidTrialSuccess(
            ServerPlayer player, VoidTrialControllerEntity controller
    ) {
        if (!isActiveVoidTrialController(player, controller) || !controller.successCommitted()
                || controller.phase() != VoidTrialControllerEntity.Phase.SUCCESS
                || controller.phaseAge() < 48) {
            return false;
        }
        CultivationData data = CultivationCapability.get(player).orElse(null);
        return data != null && data.getRealm().ordinal() > Realm.SOUL_FORMATION.ordinal()
                && returnToOrigin(player, ReturnReason.SUCCESS, false);
    }

    /**
     * Returns false when there is no session or the return could not complete.
     */
    public static boolean abortVoidTrial(ServerPlayer player) {
        return returnToOrigin(player, ReturnReason.INTERRUPTED, false);
    }

    /**
     * Handles only uncancelled deaths of players inside the inner world with a session. The death
     * is cancelled so the player keeps living, and the outcome is then decided per trial below.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || !(player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD))
                || InnerWorldSessionData.read(player).isEmpty()) {
            return;
        }
        event.setCanceled(true);
        // The guard value is the current game time plus one; see HANDLED_TRIAL_DEATHS.
        HANDLED_TRIAL_DEATHS.put(player.m_20148_(), player.m_9236_().m_46467_() + 1L);

        InnerWorldSessionData.Session session = InnerWorldSessionData.read(player).orElseThrow();
        // A shatter-core death counts as success in two cases: the realm already advanced, or the
        // boss had marked success committed and the commit call now goes through.
        if (session.trial() == InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            Optional<GoldenCoreTrialBossEntity> boss = shatterCoreBoss(player);
            boolean successLanded = data != null && data.getRealm().ordinal() > Realm.GOLDEN_CORE.ordinal();
            if (!successLanded && boss.map(GoldenCoreTrialBossEntity::successCommitted).orElse(false)) {
                successLanded = commitShatterCoreSuccess(player, boss.orElseThrow());
            }
            if (successLanded) {
                // The breakthrough has landed; restore health instead of failing the trial.
                player.m_21153_(Math.max(1.0F, player.m_21233_()));
                // finishShatterCoreSuccess still refuses until DEFEAT reaches 152 ticks. In that
                // case the player stays in the cell at full health, and the return is left to a
                // later finish call.
                if (boss.isPresent() && boss.get().successCommitted()) {
                    finishShatterCoreSuccess(player, boss.get());
                } else {
                    returnToOrigin(player, ReturnReason.SUCCESS, false);
                }
                return;
            }
        }
        // A death is absorbed during the demon's DEFEAT phase, while a lethal victory is pending,
        // or after the breakthrough landed: full health plus the invulnerability floor. The trial
        // keeps running, and only a landed breakthrough with no demon left returns the player at
        // once.
        if (session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            Optional<WanderingCultivatorEntity> demon = questionHeartDemon(player);
            boolean defeated = demon.map(candidate -> candidate.heartDemonPhase()
                    == WanderingCultivatorEntity.HeartDemonPhase.DEFEAT).orElse(false);
            boolean lethalVictoryPending = demon.map(
                    WanderingCultivatorEntity::heartDemonLethalVictoryPending).orElse(false);
            boolean successLanded = data != null && data.getRealm().ordinal() > Realm.NASCENT_SOUL.ordinal();
            if (defeated || lethalVictoryPending || successLanded) {
                player.m_21153_(Math.max(1.0F, player.m_21233_()));
                player.f_19802_ = Math.max(player.f_19802_, 20);
                if (successLanded && demon.isEmpty()) {
                    // The breakthrough landed but the demon is gone, so return the player directly.
                    returnToOrigin(player, ReturnReason.SUCCESS, false);
                }
                return;
            }
        }
        // Void deaths are absorbed the same way when the realm already advanced or the controller
        // is in its SUCCESS phase.
        if (session.trial() == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            Optional<VoidTrialControllerEntity> controller = voidTrialController(player);
            boolean successLanded = data != null
                    && data.getRealm().ordinal() > Realm.SOUL_FORMATION.ordinal();
            boolean successSequence = controller.map(candidate -> candidate.phase()
                    == VoidTrialControllerEntity.Phase.SUCCESS).orElse(false);
            if (successLanded || successSequence) {
                player.m_21153_(Math.max(1.0F, player.m_21233_()));
                player.f_19802_ = Math.max(player.f_19802_, 20);
                if (successLanded && controller.isEmpty()) {
                    returnToOrigin(player, ReturnReason.SUCCESS, false);
                }
                return;
            }
        }
        // Every other trial death ends as a soul-wounded failure.
        failTrial(player);
    }

    /**
     * Runs last among logout listeners. The deferred entry is taken out first, so onServerTick
     * cannot run it against a player who is leaving.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        DeferredQuestionHeartCleanup deferred = DEFERRED_QUESTION_HEART_CLEANUPS.remove(player.m_20148_());
        // The player is left in the inner world. The session switches to PENDING_RESTORE but keeps
        // its original entry time, so onPlayerLogin sends the player back to the snapshot. Runtime
        // is cleared while the player is still loaded.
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
            CultivationCapability.get(player)
                    .ifPresent(data -> clearTrialMobilityRuntimeAndSync(player, data));
            TimeStasisHandler.clearEntityRuntime(player);
            // Reset the cell now; the pending-restore session returns the player on the next login.
            resetAssignedCell(player);
        });
        // Reached only when no session existed, because the block above never clears one.
        if (InnerWorldSessionData.read(player).isEmpty() && deferred != null) {
            // A cleanup was still pending after the session ended; run it now and reset the cell.
            clearQuestionHeartCombatRuntime(player, null, deferred.preserveSoulWound());
            resetAssignedCell(player);
        }
        // The death guard is dropped along with the player's connection.
        HANDLED_TRIAL_DEATHS.remove(player.m_20148_());
    }

    /**
     * Runs before other login listeners. Any surviving session, whatever its state, triggers a
     * LOGOUT_ABORT return; a player found in the inner world without one is ejected to spawn. A
     * failed return leaves PENDING_RESTORE, which onPlayerTick retries.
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
     * Runs at the END phase of each server-side player tick and drives every trial from the
     * player's side.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player) || player.m_213877_()) {
            return;
        }

        // Removes the death guard on the first tick after its stored expiry.
        Long guardExpiry = HANDLED_TRIAL_DEATHS.get(player.m_20148_());
        if (guardExpiry != null && player.m_9236_().m_46467_() > guardExpiry) {
            HANDLED_TRIAL_DEATHS.remove(player.m_20148_());
        }

        Optional<InnerWorldSessionData.Session> optionalSession = InnerWorldSessionData.read(player);
        // Outside the inner world, any remaining session, including a PENDING_RESTORE left by a
        // failed return, is retried every tick as INTERRUPTED. A player with no session needs
        // nothing.
        if (!player.m_9236_().m_46472_().equals(ModDimensions.INNER_WORLD)) {
            optionalSession.ifPresent(session ->
                    returnToOrigin(player, ReturnReason.INTERRUPTED, false));
            return;
        }
        // No session inside the inner world means the player has no claim on a cell, so they are
        // sent to spawn.
        if (optionalSession.isEmpty()) {
            ejectUnauthorized(player);
            return;
        }

        InnerWorldSessionData.Session session = optionalSession.get();
        // A session left mid-return inside the inner world is retried instead of being ticked as a
        // trial.
        if (session.state() == InnerWorldSessionData.State.PENDING_RESTORE
                || session.state() == InnerWorldSessionData.State.RETURNING) {
            returnToOrigin(player, ReturnReason.INTERRUPTED, false);
            return;
        }

        // Out-of-body and void-escape state are stopped every tick while in the cell. During the
        // void trial the trial projection is spared, because the projection check at the end of
        // this method depends on it.
        boolean comprehendVoidTrial = session.trial() == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM;
        CultivationCapability.get(player).ifPresent(data -> {
            if (clearTrialMobilityRuntime(player, data, comprehendVoidTrial)) {
                CapabilityEvents.syncToClient(player);
            }
        });

        InnerWorldCellAllocator.CellCenter center = cellCenter(player);
        boolean shatterCoreTrial = session.trial() == InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL;
        boolean questionHeartTrial = session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION;
        // isFormalEncounter lists the same three trial types.
        boolean formalEncounter = shatterCoreTrial || questionHeartTrial || comprehendVoidTrial;
        // Outside formal encounters, standing on the return formation after the grace period leaves the cell.
        if (!formalEncounter && isAtReturnFormation(player, center)
                && player.m_9236_().m_46467_() - session.enteredAt() >= EXIT_GRACE_TICKS) {
            leave(player);
            return;
        }

        // The boundary is enforced for every trial before the encounter checks run.
        enforceBoundary(player, center);
        if (!formalEncounter) {
            tickReturnFormation(player, center);
        } else if (shatterCoreTrial && player.f_19797_ % 20 == 0 && shatterCoreBoss(player).isEmpty()) {
            // Checked once every 20 player ticks. A missing boss means success if the realm
            // advanced; otherwise a fresh boss is spawned at the center, and the trial is
            // interrupted only if that spawn fails.
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data != null && data.getRealm().ordinal() > Realm.GOLDEN_CORE.ordinal()) {
                returnToOrigin(player, ReturnReason.SUCCESS, false);
            } else if (data == null || !startShatterCoreTrial(player, data, player.m_284548_(), center)) {
                returnToOrigin(player, ReturnReason.INTERRUPTED, false);
            }
        }
        if (questionHeartTrial) {
            // A missing demon, checked every 20 ticks, ends the trial: SUCCESS if the realm passed
            // nascent soul, otherwise INTERRUPTED. Unlike the shatter-core boss, the demon is not
            // respawned.
            Optional<WanderingCultivatorEntity> demon = questionHeartDemon(player);
            if (demon.isPresent()
                    && demon.get().heartDemonPhase() == WanderingCultivatorEntity.HeartDemonPhase.DEFEAT) {
                // Keep the player invulnerable while the demon's defeat sequence plays.
                player.f_19802_ = Math.max(player.f_19802_, 20);
            } else if (player.f_19797_ % 20 == 0 && demon.isEmpty()) {
                CultivationData data = CultivationCapability.get(player).orElse(null);
                if (data != null && data.getRealm().ordinal() > Realm.NASCENT_SOUL.ordinal()) {
                    returnToOrigin(player, ReturnReason.SUCCESS, false);
                } else {
                    returnToOrigin(player, ReturnReason.INTERRUPTED, false);
                }
            }
        }
        if (comprehendVoidTrial) {
            // The void trial returns the same way when its controller is gone. It also interrupts
            // as soon as the player's trial projection ends before the controller reaches SUCCESS.
            Optional<VoidTrialControllerEntity> controller = voidTrialController(player);
            if (controller.isPresent()
                    && controller.get().phase() == VoidTrialControllerEntity.Phase.SUCCESS) {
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
            // Once the controller reaches SUCCESS, the projection is no longer required.
            if (controller.isPresent()
                    && controller.get().phase() != VoidTrialControllerEntity.Phase.SUCCESS
                    && !NascentSoulOutOfBodyHandler.isTrialProjection(player)) {
                returnToOrigin(player, ReturnReason.INTERRUPTED, false);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Drains due deferred cleanups at the END of a server tick, and does nothing while the map
        // is empty.
        if (event.phase != TickEvent.Phase.END || DEFERRED_QUESTION_HEART_CLEANUPS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        int now = server.m_129921_();
        // Iterates a copy, so entries can be removed, or added by cleanup code, during the loop.
        for (Map.Entry<UUID, DeferredQuestionHeartCleanup> entry
                : List.copyOf(DEFERRED_QUESTION_HEART_CLEANUPS.entrySet())) {
            DeferredQuestionHeartCleanup cleanup = entry.getValue();
            // The removal succeeds only while the stored record still equals the one read above. A
            // merge that changed the due tick or the flag leaves the newer record for a later
            // pass.
            if (cleanup.dueServerTick() > now
                    || !DEFERRED_QUESTION_HEART_CLEANUPS.remove(entry.getKey(), cleanup)) {
                continue;
            }
            runDeferredQuestionHeartCleanup(server, entry.getKey(), cleanup.preserveSoulWound());
        }
    }

    /**
     * The hard limit is checked first: beyond 27.5 blocks, or outside y 72 to 100, the player is
     * put back at the arrival point facing the center. Between 21.5 and 27.5 they get an inward
     * push, and inside 21.5 nothing happens.
     */
    public static void enforceBoundary(ServerPlayer player, InnerWorldCellAllocator.CellCenter center) {
        if (player == null || center == null) {
            return;
        }
        double dx = player.m_20185_() - center.x();
        double dz = player.m_20189_() - center.z();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance > HARD_BOUNDARY_RADIUS || player.m_20186_() < PLATFORM_Y - 8.0D
                || player.m_20186_() > PLATFORM_Y + 20.0D) {
            player.m_6021_(arrivalX(center), PLATFORM_Y, arrivalZ(center));
            player.m_146922_(180.0F);
            player.m_146926_(0.0F);
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
            player.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.inner_world.boundary_return"), true);
            return;
        }
        // The tiny-distance test protects the division by distance below.
        if (distance <= SOFT_BOUNDARY_RADIUS || distance < 0.000001D) {
            return;
        }

        // The push starts at 0.08 and grows 0.025 per block past the soft radius, with the growth
        // capped at 0.18. At 25 blocks it is 0.08 + 3.5 * 0.025 = 0.1675, and at the hard radius
        // 0.23. The cap would only apply at 28.7 blocks, beyond the hard radius.
        double strength = 0.08D + Math.min(0.18D, (distance - SOFT_BOUNDARY_RADIUS) * 0.025D);
        Vec3 current = player.m_20184_();
        // The push runs along the unit vector back toward the center, and vertical motion is
        // raised to at least 0.02.
        player.m_20334_(
                current.f_82479_ - dx / distance * strength,
                Math.max(0.02D, current.f_82480_),
                current.f_82481_ - dz / distance * strength);
        player.f_19864_ = true;
    }

    /**
     * Shared exit path. Marking the session RETURNING first means an interrupted return is retried
     * by onPlayerTick. Runtime is cleared while the player is still in the cell. The teleport and
     * the cell reset must both succeed before the session is cleared; either failure stores
     * PENDING_RESTORE and returns false, and later ticks or the next login retry.
     */
    private static boolean returnToOrigin(ServerPlayer player, ReturnReason reason, boolean woundAlreadyApplied) {
        Optional<InnerWorldSessionData.Session> optional = InnerWorldSessionData.read(player);
        if (player == null || optional.isEmpty()) {
            return false;
        }
        InnerWorldSessionData.Session session = optional.get();
        InnerWorldSessionData.write(player, session.withState(
                InnerWorldSessionData.State.RETURNING, session.enteredAt()));
        // preserveSoulWound is true only for a SOUL_WOUNDED return, which keeps the wound
        // failTrial just applied.
        if (session.trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
            clearQuestionHeartCombatRuntime(player,
                    questionHeartDemon(player).orElse(null),
                    reason == ReturnReason.SOUL_WOUNDED);
        }
        if (session.trial() == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM) {
            DivineSenseHandler.clearTrialScan(player);
        }
        CultivationCapability.get(player)
                .ifPresent(data -> clearTrialMobilityRuntimeAndSync(player, data));
        TimeStasisHandler.clearEntityRuntime(player);
        boolean restored = teleportToSnapshot(player, session);
        if (!restored) {
            InnerWorldSessionData.write(player, session.withState(
                    InnerWorldSessionData.State.PENDING_RESTORE, session.enteredAt()));
            return false;
        }
        // The cell is reset after the player has left it; an exception during the reset keeps the
        // recovery session.
        if (!resetAssignedCell(player)) {
            InnerWorldSessionData.write(player, session.withState(
                    InnerWorldSessionData.State.PENDING_RESTORE, session.enteredAt()));
            return false;
        }

        // Cleared only after both steps succeeded.
        InnerWorldSessionData.clear(player);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        announceReturn(player, session.trial(), reason, woundAlreadyApplied);
        return true;
    }

    /**
     * Returns false when the server or inner world is missing, or when resetCell throws; the
     * exception is logged. Callers keep the session in that case.
     */
    private static boolean resetAssignedCell(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }
        ServerLevel innerWorld = server.m_129880_(ModDimensions.INNER_WORLD);
        if (innerWorld == null) {
            return false;
        }
        InnerWorldCellAllocator.CellCenter center =
                InnerWorldCellSavedData.get(server).centerOf(player.m_20148_());
        try {
            resetCell(innerWorld, center, player.m_20148_());
            return true;
        } catch (RuntimeException exception) {
            TeldavoCultivationMod.LOGGER.error(
                    "Failed to reset inner-world cell for {}; recovery session retained",
                    player.m_20148_(), exception);
            return false;
        }
    }

    /**
     * The origin dimension is rebuilt from the stored id. If that level is gone, the player goes
     * to the m_129783_ level's shared spawn instead: centered on the block, one block above it,
     * with that level's spawn angle. Success means the player ended up in the target level; the
     * position is not checked.
     */
    private static boolean teleportToSnapshot(ServerPlayer player, InnerWorldSessionData.Session session) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return false;
        }
        ResourceKey<Level> originKey = ResourceKey.m_135785_(
                Registries.f_256858_, session.originDimension());
        ServerLevel target = server.m_129880_(originKey);
        double x = session.x();
        double y = session.y();
        double z = session.z();
        float yaw = session.yaw();
        float pitch = session.pitch();
        if (target == null) {
            target = server.m_129783_();
            BlockPos spawn = target.m_220360_();
            x = spawn.m_123341_() + 0.5D;
            y = spawn.m_123342_() + 1.0D;
            z = spawn.m_123343_() + 0.5D;
            yaw = target.m_220361_();
            pitch = 0.0F;
        }
        teleport(target, player, x, y, z, yaw, pitch);
        return player.m_9236_() == target;
    }

    private static void teleport(ServerLevel target, ServerPlayer player,
                                 double x, double y, double z, float yaw, float pitch) {
        player.m_8999_(target, x, y, z, yaw, pitch);
    }

    /**
     * Sends a player to the m_129783_ level's spawn with a not-your-cell message. Used for players
     * in the inner world without a session and for other players caught in a cell being reset.
     */
    private static void ejectUnauthorized(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        ServerLevel target = server.m_129783_();
        BlockPos spawn = target.m_220360_();
        teleport(target, player, spawn.m_123341_() + 0.5D, spawn.m_123342_() + 1.0D,
                spawn.m_123343_() + 0.5D, target.m_220361_(), 0.0F);
        player.m_5661_(
                Component.m_237115_("message.teldavo_cultivation.inner_world.not_your_cell"), false);
    }

    /**
     * True within 1.35 blocks of the center horizontally and between y 79.5 and 82.5.
     */
    private static boolean isAtReturnFormation(ServerPlayer player, InnerWorldCellAllocator.CellCenter center) {
        double dx = player.m_20185_() - center.x();
        double dz = player.m_20189_() - center.z();
        return dx * dx + dz * dz <= EXIT_RADIUS * EXIT_RADIUS
                && player.m_20186_() >= PLATFORM_Y - 0.5D
                && player.m_20186_() <= PLATFORM_Y + 2.5D;
    }

    /**
     * Timed on the level's game time: every 10 ticks, 3 particles just above the formation floor,
     * spread 0.8 horizontally. An action bar message is shown every 100 ticks.
     */
    private static void tickReturnFormation(ServerPlayer player, InnerWorldCellAllocator.CellCenter center) {
        if (player.m_9236_().m_46467_() % 10L == 0L && player.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123810_, center.x(), PLATFORM_Y + 0.15D, center.z(),
                    3, 0.8D, 0.05D, 0.8D, 0.002D);
        }
        if (player.m_9236_().m_46467_() % 100L == 0L) {
            player.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.inner_world.placeholder_actionbar"), true);
        }
    }

    /**
     * Spawns the boss at the exact center, where isActiveShatterCoreController expects it,
     * configured with the player's golden core dao. Returns whether the level accepted the entity.
     * onPlayerTick also calls it to respawn a missing boss.
     */
    private static boolean startShatterCoreTrial(
            ServerPlayer player, CultivationData data,
            ServerLevel innerWorld, InnerWorldCellAllocator.CellCenter center
    ) {
        if (player == null || data == null || innerWorld == null || center == null
                || !InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL.matches(data)) {
            return false;
        }
        GoldenCoreTrialBossEntity boss = ModEntities.GOLDEN_CORE_TRIAL_BOSS.get().m_20615_(innerWorld);
        if (boss == null) {
            return false;
        }
        boss.configure(player, data.getGoldenCoreDao());
        boss.m_7678_(center.x(), PLATFORM_Y, center.z(), 0.0F, 0.0F);
        return innerWorld.m_7967_(boss);
    }

    /**
     * The demon's profile is chosen from the player's morality. It spawns six blocks toward
     * negative z from the center, the same point enforceHeartDemonBoundary returns it to.
     */
    private static boolean startQuestionHeartTrial(
            ServerPlayer player, CultivationData data,
            ServerLevel innerWorld, InnerWorldCellAllocator.CellCenter center
    ) {
        if (player == null || data == null || innerWorld == null || center == null
                || !InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION.matches(data)) {
            return false;
        }
        WanderingCultivatorEntity demon = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(innerWorld);
        if (demon == null) {
            return false;
        }
        HeartDemonTrialProfile profile = HeartDemonTrialProfile.resolve(data.getMorality());
        demon.configureHeartDemonTrial(player, data, profile);
        demon.m_7678_(center.x(), PLATFORM_Y, center.z() - 6.0D, 0.0F, 0.0F);
        return innerWorld.m_7967_(demon);
    }

    /**
     * Spawns the controller first, then starts the player's trial projection at the center facing
     * yaw 180. If the projection fails, the new controller is discarded so no controller is left
     * without a projection, and the caller returns the player.
     */
    private static boolean startComprehendVoidTrial(
            ServerPlayer player, CultivationData data, ServerLevel innerWorld,
            InnerWorldCellAllocator.CellCenter center
    ) {
        if (player == null || data == null || innerWorld == null || center == null
                || !InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM.matches(data)) {
            return false;
        }
        VoidTrialControllerEntity controller =
                ModEntities.VOID_TRIAL_CONTROLLER.get().m_20615_(innerWorld);
        if (controller == null) {
            return false;
        }
        controller.configure(player);
        controller.m_7678_(center.x(), PLATFORM_Y, center.z(), 0.0F, 0.0F);
        if (!innerWorld.m_7967_(controller)) {
            return false;
        }
        boolean projectionStarted = NascentSoulOutOfBodyHandler.startTrialProjection(
                player, new Vec3(center.x(), PLATFORM_Y, center.z()), 180.0F, 0.0F);
        if (!projectionStarted) {
            controller.m_146870_();
            return false;
        }
        return true;
    }

    /**
     * These are the three trial types handled by begin's switch; leave refuses to exit for any of
     * them.
     */
    private static boolean isFormalEncounter(InnerWorldTrialType trial) {
        return trial == InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL
                || trial == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION
                || trial == InnerWorldTrialType.COMPREHEND_VOID_AND_STABILIZE_REALM;
    }

    private static double arrivalX(InnerWorldCellAllocator.CellCenter center) {
        return center.x();
    }

    private static double arrivalZ(InnerWorldCellAllocator.CellCenter center) {
        // Eight blocks along positive z from the center, outside the 1.35 formation radius, so
        // arriving never counts as standing on the formation.
        return center.z() + 8.0D;
    }

    /**
     * Title timings are in ticks: 10 fade-in, 70 held, 20 fade-out. Title packets go only to a
     * player with f_8906_ set, while the chat line, objective message and sound are sent
     * regardless. The title shows the trial's display name, and the subtitle uses a per-trial key.
     */
    private static void announceEntry(ServerPlayer player, InnerWorldTrialType trial) {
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
        if (player.f_8906_ != null) {
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(trial.displayName()));
            player.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                    Component.m_237115_(subtitleKey)));
        }
        player.m_213846_(
                Component.m_237110_("message.teldavo_cultivation.inner_world.entered",
                        trial.displayName()));
        player.m_5661_(Component.m_237115_(objectiveKey), true);
        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.8F, 0.75F);
    }

    /**
     * The chat key depends on the reason, with SUCCESS further split by trial. The extra
     * soul-wounded title (5, 45, 15 ticks) appears only when failTrial applied the wound. Success
     * plays one sound at volume 1.0. Every other reason plays the other sound at volume 0.65, with
     * pitch 0.65 for SOUL_WOUNDED and 1.2 otherwise.
     */
    private static void announceReturn(
            ServerPlayer player, InnerWorldTrialType trial,
            ReturnReason reason, boolean woundAlreadyApplied
    ) {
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
        if (reason == ReturnReason.SOUL_WOUNDED && woundAlreadyApplied && player.f_8906_ != null) {
            player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 45, 15));
            player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                    Component.m_237115_("message.teldavo_cultivation.inner_world.soul_wounded_title")));
        }
        player.m_9236_().m_5594_(null, player.m_20183_(),
                reason == ReturnReason.SUCCESS ? SoundEvents.f_11736_ : SoundEvents.f_11738_,
                SoundSource.PLAYERS, reason == ReturnReason.SUCCESS ? 1.0F : 0.65F,
                reason == ReturnReason.SOUL_WOUNDED ? 0.65F : 1.2F);
    }

    private static void resetCell(
            ServerLevel level, InnerWorldCellAllocator.CellCenter center, UUID ownerId
    ) {
        // Reset that retains no controller entity.
        resetCell(level, center, ownerId, null);
    }

    /**
     * Clears area runtime, wipes a cylinder and rebuilds the platform. It then discards non-player
     * entities in the cell column other than retainedController, and ejects every player except
     * ownerId.
     */
    private static void resetCell(
            ServerLevel level, InnerWorldCellAllocator.CellCenter center, UUID ownerId,
            @Nullable Entity retainedController
    ) {
        // Stop world-anchored combat effects around the cell before its blocks are reset.
        BuddhaFireLotusExplosionHandler.clearRuntimeInArea(
                level, new Vec3(center.x(), PLATFORM_Y, center.z()), 50000.0D);
        MeteorCraterCarver.clearTasksInArea(
                level, new Vec3(center.x(), PLATFORM_Y, center.z()), 50000.0D);
        // Chunk range covering the reset square. For a center x of 0 this gives chunks -2 to 2,
        // since -32 >> 4 = -2 and 32 >> 4 = 2. Each chunk is requested before any block is read or
        // written.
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
                // Only columns within 32 blocks count, which makes a disc rather than a square.
                // For example, dx 30, dz 12 gives 1044 > 1024 and is skipped.
                if (dx * dx + dz * dz > resetSquared) {
                    continue;
                }
                for (int y = RESET_MIN_Y; y <= RESET_MAX_Y; y++) {
                    cursor.m_122178_(center.x() + dx, y, center.z() + dz);
                    // Positions that pass the m_60795_ test are skipped. All others receive the
                    // f_50016_ default state with update flag 2.
                    if (!level.m_8055_(cursor).m_60795_()) {
                        level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }

        // The platform is built after the wipe, at y 79, inside the cleared range.
        buildPlatform(level, center);
        List<Entity> remnants = new ArrayList<>();
        level.m_8583_().forEach(nearby -> {
            // Players are never discarded here; the loop below handles them.
            if (nearby != retainedController && !(nearby instanceof Player)
                    && isInsideCellColumn(nearby, center)) {
                remnants.add(nearby);
            }
        });
        for (Entity entity : remnants) {
            entity.m_146870_();
        }

        // Only the cell's owner may stay inside it; eject every other player.
        for (ServerPlayer intruder : List.copyOf(level.m_6907_())) {
            // Only non-owner players inside the cell column are ejected; the owner may be standing
            // on the new platform.
            if (!intruder.m_20148_().equals(ownerId) && isInsideCellColumn(intruder, center)) {
                ejectUnauthorized(intruder);
            }
        }
    }

    /**
     * Tears down heart-demon combat leftovers for the player and, when given, the demon. This
     * covers per-entity skill runtime, palm thunder caster state, a pending core self-destruct
     * death, any charge, harmful effects, and area effects around the player's cell. The area step
     * is skipped when the server or inner world is missing.
     */
    private static void clearQuestionHeartCombatRuntime(
            ServerPlayer player, @Nullable WanderingCultivatorEntity demon,
            boolean preserveSoulWound
    ) {
        // Clear skill runtime attached to both the player and the demon.
        clearQuestionHeartEntityRuntime(player);
        if (demon != null) {
            clearQuestionHeartEntityRuntime(demon);
        }
        PalmThunderHandler.clearCasterRuntime(player);
        CoreSelfDestructHandler.cancelPendingDeath(player);
        // Drop any charge still in progress.
        CultivationCapability.get(player).ifPresent(data -> {
            if (data.isCharging()) {
                data.clearCharging();
                CapabilityEvents.syncToClient(player);
            }
        });

        // Only the player's cleanse may spare the soul wound; the demon's cleanse removes every
        // harmful effect.
        cleanseQuestionHeartDamageOverTime(player, preserveSoulWound);
        if (demon != null) {
            cleanseQuestionHeartDamageOverTime(demon, false);
        }

        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        ServerLevel innerWorld = server.m_129880_(ModDimensions.INNER_WORLD);
        if (innerWorld == null) {
            return;
        }
        InnerWorldCellAllocator.CellCenter center =
                InnerWorldCellSavedData.get(server).centerOf(player.m_20148_());
        // Stop world-anchored combat effects around the player's cell.
        BuddhaFireLotusExplosionHandler.clearRuntimeInArea(
                innerWorld, new Vec3(center.x(), PLATFORM_Y, center.z()), 50000.0D);
        MeteorCraterCarver.clearTasksInArea(
                innerWorld, new Vec3(center.x(), PLATFORM_Y, center.z()), 50000.0D);
    }

    /**
     * Schedules a cleanup for the next server tick. When one is already pending, the earlier due
     * tick wins, and the wound is spared if either request asked for it. For example, pending
     * (100, false) merged with (101, true) gives (100, true).
     */
    private static void scheduleQuestionHeartPostDamageCleanup(
            ServerPlayer player, boolean preserveSoulWound
    ) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        if (server == null) {
            return;
        }
        int due = server.m_129921_() + 1;
        DEFERRED_QUESTION_HEART_CLEANUPS.merge(player.m_20148_(),
                new DeferredQuestionHeartCleanup(due, preserveSoulWound),
                (oldValue, newValue) -> new DeferredQuestionHeartCleanup(
                        Math.min(oldValue.dueServerTick(), newValue.dueServerTick()),
                        oldValue.preserveSoulWound() || newValue.preserveSoulWound()));
    }

    /**
     * Works even when the owner is offline or in another level, using the cell center from saved
     * data. The live demon is kept only when the owner is loaded in the inner world with an ACTIVE
     * heart-demon session, so a fight still in progress keeps its demon while the cell is reset
     * around it.
     */
    private static void runDeferredQuestionHeartCleanup(
            MinecraftServer server, UUID ownerId, boolean preserveSoulWound
    ) {
        ServerLevel innerWorld = server.m_129880_(ModDimensions.INNER_WORLD);
        if (innerWorld == null) {
            return;
        }
        InnerWorldCellAllocator.CellCenter center =
                InnerWorldCellSavedData.get(server).centerOf(ownerId);
        ServerPlayer player = findLoadedServerPlayer(server, ownerId);
        WanderingCultivatorEntity retained = null;
        if (player != null && player.m_284548_() == innerWorld) {
            Optional<InnerWorldSessionData.Session> session = InnerWorldSessionData.read(player);
            if (session.isPresent()
                    && session.get().state() == InnerWorldSessionData.State.ACTIVE
                    && session.get().trial() == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION) {
                retained = questionHeartDemon(player).orElse(null);
            }
        }
        if (player != null) {
            clearQuestionHeartCombatRuntime(player, retained, preserveSoulWound);
        } else {
            // The owner is not loaded; clear the area-anchored runtime directly.
            BuddhaFireLotusExplosionHandler.clearRuntimeInArea(
                    innerWorld, new Vec3(center.x(), PLATFORM_Y, center.z()), 50000.0D);
            MeteorCraterCarver.clearTasksInArea(
                    innerWorld, new Vec3(center.x(), PLATFORM_Y, center.z()), 50000.0D);
        }
        resetCell(innerWorld, center, ownerId, retained);
    }

    /**
     * Looks in the player list first, then scans each level's players, and finally each level's
     * entity lookup by UUID, skipping removed entities. Returns null when none is found.
     */
    @Nullable
    private static ServerPlayer findLoadedServerPlayer(MinecraftServer server, UUID playerId) {
        ServerPlayer listed = server.m_6846_().m_11259_(playerId);
        if (listed != null && !listed.m_213877_()) {
            return listed;
        }
        for (ServerLevel level : server.m_129785_()) {
            for (ServerPlayer player : level.m_6907_()) {
                if (!player.m_213877_() && playerId.equals(player.m_20148_())) {
                    return player;
                }
            }
            Entity entity = level.m_8791_(playerId);
            if (entity instanceof ServerPlayer player && !player.m_213877_()) {
                return player;
            }
        }
        return null;
    }

    /**
     * Clears the entity from each listed skill handler's per-entity state. The water prison,
     * verdant bind and ice shell steps need a server level and are skipped otherwise.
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
            WaterPrisonHandler.discardPrisonsForTarget(level, entity.m_20148_());
            VerdantBindHandler.discardBindingsForTarget(level, entity.m_20148_());
            IceShellRestraintHandler.clearTargetRuntime(level, entity);
        }
        TimeStasisHandler.clearEntityRuntime(entity);
    }

    /**
     * Removes harmful effects, keeping the dao heart wound when preserveSoulWound is set. Effects
     * are read from a copy and collected before removal, so the live collection is not changed
     * during iteration. m_20095_ runs first on every entity passed in.
     */
    private static void cleanseQuestionHeartDamageOverTime(LivingEntity entity, boolean preserveSoulWound) {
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

    /**
     * The comparison is strict, so an entity exactly 50000 blocks away on either axis is outside.
     * Height is ignored.
     */
    private static boolean isInsideCellColumn(Entity entity, InnerWorldCellAllocator.CellCenter center) {
        double halfSpacing = 50000.0D;
        return Math.abs(entity.m_20185_() - center.x()) < halfSpacing
                && Math.abs(entity.m_20189_() - center.z()) < halfSpacing;
    }

    /**
     * Fills a disc at y 79. Offsets run from -24 to 23, and a block is placed when its center,
     * offset by 0.5, lies within 24 blocks. For example, dx 23, dz 0 gives 23.5² = 552.25 ≤ 576
     * and is placed; dx 23, dz 5 adds 30.25 to reach 582.5 and is skipped.
     */
    private static void buildPlatform(ServerLevel level, InnerWorldCellAllocator.CellCenter center) {
        int floorY = PLATFORM_Y - 1;
        for (int dx = -PLATFORM_RADIUS; dx < PLATFORM_RADIUS; dx++) {
            for (int dz = -PLATFORM_RADIUS; dz < PLATFORM_RADIUS; dz++) {
                double geometricX = dx + 0.5D;
                double geometricZ = dz + 0.5D;
                double distanceSquared = geometricX * geometricX + geometricZ * geometricZ;
                if (distanceSquared > (double) PLATFORM_RADIUS * PLATFORM_RADIUS) {
                    continue;
                }
                BlockState state = platformState(dx, dz, distanceSquared);
                level.m_7731_(new BlockPos(center.x() + dx, floorY, center.z() + dz), state, 2);
            }
        }
    }

    /**
     * Picks a block by distance from the center, in this order: the four central blocks, a disc up
     * to 3.5, an outer rim from 22.5, rings where the floored distance is 8 or 16, and a default
     * elsewhere. The central test must come first, since those blocks (distance² 0.5) also fall
     * within 3.5. For example, dx 7, dz 3 gives 68.5, root about 8.28, floor 8, so a ring block.
     */
    private static BlockState platformState(int dx, int dz, double distanceSquared) {
        if ((dx == -1 || dx == 0) && (dz == -1 || dz == 0)) {
            return Blocks.f_50386_.m_49966_();
        }
        if (distanceSquared <= 3.5D * 3.5D) {
            return Blocks.f_152490_.m_49966_();
        }
        if (distanceSquared >= 22.5D * 22.5D) {
            return Blocks.f_50714_.m_49966_();
        }
        int radialBand = (int) Math.floor(Math.sqrt(distanceSquared));
        if (radialBand == 8 || radialBand == 16) {
            return Blocks.f_152497_.m_49966_();
        }
        return Blocks.f_50472_.m_49966_();
    }

    /**
     * Selects the chat message and sound in announceReturn. SOUL_WOUNDED also spares the wound in
     * returnToOrigin's heart-demon cleanup.
     */
    private enum ReturnReason { SUCCESS, FREE_EXIT, SOUL_WOUNDED, LOGOUT_ABORT, INTERRUPTED }

    /**
     * dueServerTick is compared with the server's tick count in onServerTick; preserveSoulWound is
     * passed on to the cleanup.
     */
    private record DeferredQuestionHeartCleanup(int dueServerTick, boolean preserveSoulWound) { }
}
