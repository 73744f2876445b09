/*
 * A GameTest fixture that puts a fake probe player into an inner-world trial, either through the
 * production begin transaction or by writing an ACTIVE session and teleporting it into its cell.
 * It then lets tests drive the production return path while the origin chunk is hidden. During
 * each trial-manager tick, a VisibilityWindow swaps that chunk's completed FULL future for an
 * incomplete MaskedFuture, so the chunk is ticketed but not resident, and restores the original
 * afterwards. The static LIVE list is the state shared between fixtures, TickMask and the windows.
 * Tests construct a fixture, call request, schedule steps with after, whenEncounterIndexed and
 * deadline, then call assertFinished and finish. Every failure path runs close.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Either;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.trial.InnerWorldCellSavedData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldSessionData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialType;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

final class InnerWorldReturnReadinessFixture implements AutoCloseable {
    /**
     * Fixtures constructed and not yet closed. Windows read it to choose which chunks to mask. The
     * first add registers TICK_MASK and the removal of the last fixture unregisters it.
     */
    static final List<InnerWorldReturnReadinessFixture> LIVE = new ArrayList<>();
    /**
     * One shared subscriber instance, so register and unregister always act on the same object.
     */
    private static final TickMask TICK_MASK = new TickMask();
    /**
     * Polling limit for awaitEncounterIndexed, counted from the tick recorded when the wait was
     * scheduled. The lookup fails once 40 or more ticks have passed without a match.
     */
    private static final int ENCOUNTER_INDEX_WAIT_TICKS = 40;

    /** Runs the production trial-manager tick with the live fixtures' FULL futures masked. */
    public static final class TickMask {
        /**
         * Acts only on END-phase ticks while some fixture is live. A failure is not rethrown from
         * the tick: every live fixture is closed and gets a helper failure one tick later.
         */
        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public void tickWithScopedVisibility(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END || LIVE.isEmpty()) {
                return;
            }
            try (var ignored = maskAll()) {
                InnerWorldTrialManager.onServerTick(event);
            } catch (RuntimeException | Error failure) {
                // Iterates a copy because close removes the fixture from LIVE.
                for (var fixture : List.copyOf(LIVE)) {
                    fixture.close();
                    fixture.helper.m_177306_(1L,
                            () -> fixture.helper.m_177284_("Scoped FULL visibility observer failed: " + failure));
                }
            }
        }
    }

    final GameTestHelper helper;
    final ServerLevel origin;
    final ServerLevel inner;
    final MinecraftServer server;
    /**
     * Not final because reloadPlayer replaces the player and re-reads its cultivation data.
     */
    ProbePlayer player;
    CultivationData data;
    /**
     * Session as read right after entry. awaitEncounterIndexed requires the current session to
     * still equal it.
     */
    final InnerWorldSessionData.Session snapshot;
    final WarnCapture warnings;
    /**
     * Origin-level chunk holding the session's saved return position. Both fields stay null until
     * the constructor finishes, so windows opened during entry mask nothing for this fixture.
     */
    ServerLevel maskedLevel;
    ChunkPos maskedChunk;
    /**
     * While true, every VisibilityWindow masks this fixture's chunk. close clears it first.
     */
    boolean cold = true;
    /**
     * When set, the mask for this fixture's chunk throws from join instead of returning the chunk.
     */
    boolean throwMaskedJoin;
    boolean closed;
    /**
     * A no-op unless bindCompactCell inserted a slot binding. close runs it last.
     */
    Runnable restoreCellBinding = () -> {
    };

    InnerWorldReturnReadinessFixture(GameTestHelper helper, int ordinal) {
        this(helper, ordinal, false);
    }

    InnerWorldReturnReadinessFixture(GameTestHelper helper, int ordinal, boolean establishSession) {
        this(helper, ordinal, establishSession, InnerWorldTrialType.SHATTER_CORE_TO_NASCENT_SOUL);
    }

    /**
     * Builds a peak-stage player with full progress in the realm the trial expects. NASCENT_SOUL
     * is used for QUESTION_HEART_TO_SOUL_FORMATION and GOLDEN_CORE for every other trial. The
     * player gets the inventory and XP values that assertAccounting later checks, and the
     * constructor then enters the inner world.
     */
    InnerWorldReturnReadinessFixture(GameTestHelper helper, int ordinal, boolean establishSession,
            InnerWorldTrialType trial) {
        this.helper = helper;
        origin = helper.m_177100_();
        server = origin.m_7654_();
        inner = server.m_129880_(ModDimensions.INNER_WORLD);
        helper.m_246336_(inner != null, "The registered inner-world dimension is required");
        // The ordinal is added to the UUID's low bits, so fixtures with different ordinals get
        // distinct owners, cell bindings and pending-return keys.
        player = new ProbePlayer(origin, new GameProfile(new UUID(0L, 0x15140000L + ordinal),
                "ReturnGate" + ordinal));
        data = requireCultivation("initial player construction");
        data.setIdentityId(Identity.LONE_CULTIVATOR.id());
        player.m_21051_(Attributes.f_22276_).m_22100_(40.0D);
        player.m_21153_(player.m_21233_());
        data.setRealm(trial == InnerWorldTrialType.QUESTION_HEART_TO_SOUL_FORMATION
                ? Realm.NASCENT_SOUL : Realm.GOLDEN_CORE);
        data.setSubStage(SubStage.PEAK);
        data.setCultivationProgress(data.getMaxCultivation());
        // Ordinals 30..39 are spread 64 blocks apart along X.
        var source = helper.m_177449_(new BlockPos(2, 3, 2));
        // Worked example: ordinal 33 is shifted by (33 - 30) * 64 = 192 blocks on X, while ordinal
        // 29 or 40 keeps the unshifted position.
        if (ordinal >= 30 && ordinal < 40) {
            source = source.m_7918_((ordinal - 30) * 64, 0, 0);
        }
        // When establishSession is set, this position and these angles are copied straight into
        // the written session as the return target.
        player.m_7678_(source.m_123341_() + 0.125D, source.m_123342_() + 0.25D,
                source.m_123343_() + 0.875D, 37.5F, -18.25F);
        // Seven of this item in slot 0, plus the three XP fields below, are the exact values
        // assertAccounting compares after the return.
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42415_, 7));
        player.f_36078_ = 12;
        player.f_36079_ = 345;
        player.f_36080_ = 0.625F;
        // The window's install throws unless the chunk holder already has a completed FULL future,
        // so the area around the origin position is loaded up front.
        prepareFootprint(origin, player.m_20183_());
        // Capture warnings before entry so the trial transaction itself is observed too.
        warnings = new WarnCapture(player.m_20148_());
        // LIVE is checked before the add, so only the first live fixture registers the tick mask.
        if (LIVE.isEmpty()) {
            MinecraftForge.EVENT_BUS.register(TICK_MASK);
        }
        LIVE.add(this);
        // If binding or entry throws, close undoes LIVE membership, the log appender, the session
        // and the cell binding before the failure propagates.
        try {
            bindCompactCell();
            // Bypasses begin. The session is written by hand with the current origin pose, the
            // trial and the current server tick, and the player is then teleported to y 80, 8
            // blocks along +Z from its cell center.
            if (establishSession) {
                InnerWorldSessionData.write(player, new InnerWorldSessionData.Session(
                        origin.m_46472_().m_135782_(), player.m_20185_(), player.m_20186_(),
                        player.m_20189_(), player.m_146908_(), player.m_146909_(), trial,
                        InnerWorldSessionData.State.ACTIVE, server.m_129921_()));
                var cell = InnerWorldTrialManager.cellCenter(player);
                player.m_8999_(inner, cell.x(), 80.0D, cell.z() + 8.0D, 180.0F, 0.0F);
            } else {
                helper.m_246336_(InnerWorldTrialManager.begin(player, data, trial),
                        "The fixture must enter through the production trial transaction");
            }
        } catch (RuntimeException | Error failure) {
            close();
            throw failure;
        }
        // The transfer and message counters are reset after reading the session, so the entry
        // teleport is not counted. assertWaiting needs 0 transfers and assertFinished needs
        // exactly 1.
        try {
            snapshot = InnerWorldSessionData.read(player).orElseThrow(() ->
                    new IllegalStateException("Readiness fixture lost its session immediately after trial entry; owner="
                    + player.m_20148_() + ", dimension=" + player.m_9236_().m_46472_().m_135782_()
                    + ", transfers=" + player.transfers));
            player.transfers = 0;
            player.teleportAttempts = 0;
            player.messages.clear();
            // The masked chunk is assigned last, so masking of this fixture starts only once entry
            // has succeeded.
            maskedLevel = origin;
            maskedChunk = new ChunkPos(BlockPos.m_274561_(
                    snapshot.x(), snapshot.y(), snapshot.z()));
        } catch (RuntimeException | Error failure) {
            close();
            throw failure;
        }
    }

    /**
     * Writes to the cell saved data's two private maps, owner to slot and slot to owner, keeping
     * both directions in step. The fixture searches a 9x9 block of slots around center 299 with
     * row stride 599 and takes the first free one. For example, dz = -4 and dx = -4 give 295 * 599
     * + 295 = 177000, and the center gives 179400. If the owner already has a slot,
     * restoreCellBinding stays a no-op, so close never removes a binding this fixture did not
     * create.
     */
    @SuppressWarnings("unchecked")
    private void bindCompactCell() {
        var cells = InnerWorldCellSavedData.get(server);
        var owners = (java.util.Map<UUID, Integer>) field(cells, "ownerSlots");
        var slots = (java.util.Map<Integer, UUID>) field(cells, "slotOwners");
        if (owners.containsKey(player.m_20148_())) {
            return;
        }
        int center = 299;
        for (int dz = -4; dz <= 4; dz++) {
            for (int dx = -4; dx <= 4; dx++) {
                int slot = (center + dz) * 599 + center + dx;
                if (slots.containsKey(slot)) {
                    continue;
                }
                owners.put(player.m_20148_(), slot);
                slots.put(slot, player.m_20148_());
                // The two-argument remove drops each entry only while it still maps to this exact
                // owner and slot pair.
                restoreCellBinding = () -> {
                    owners.remove(player.m_20148_(), slot);
                    slots.remove(slot, player.m_20148_());
                };
                return;
            }
        }
        throw new IllegalStateException("Compact readiness fixture cell grid is full");
    }

    /**
     * Chunk coordinates come from block coordinates shifted right by 4. For example, block x = 37
     * lies in chunk 2, so chunks 1 through 3 on X are requested, and the same applies on Z, at
     * FULL status.
     */
    static void prepareFootprint(ServerLevel level, BlockPos center) {
        // Load the 3x3 chunk field around the position to FULL.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                level.m_7726_().m_7587_(
                        (center.m_123341_() >> 4) + dx, (center.m_123343_() >> 4) + dz,
                        ChunkStatus.f_62326_, true);
            }
        }
    }

    /**
     * Runs entirely inside a window. First it checks the mask is in effect: the level reports the
     * chunk while ChunkResidency reports it non-resident and some mask is incomplete. Then it
     * starts the production return and checks the player is still waiting. reason must be the
     * exact constant name of the manager's ReturnReason enum, or Enum.valueOf throws. The final
     * check requires that no masked future was joined during the request.
     */
    void request(String reason) {
        try (var ignored = maskAll()) {
            helper.m_246336_(maskedLevel.m_7232_(maskedChunk.f_45578_, maskedChunk.f_45579_)
                            && !ChunkResidency.isResident(maskedLevel, maskedChunk.f_45578_, maskedChunk.f_45579_)
                            && ignored.hasIncompleteFuture(),
                    "Fixture must expose hasChunk=true / getChunkNow=null before return");
            helper.m_246336_(invokeReturn(player, reason), "Return request must be accepted");
            assertWaiting();
            helper.m_246336_(ignored.joins() == 0,
                    "Cold request must not synchronously join a FULL future (1513 regression)");
        }
    }

    /**
     * Passes only while the player is still in the inner level, no transfer has been counted, and
     * the session exists in RETURNING state. A missing session fails through orElse(false).
     */
    void assertWaiting() {
        var current = InnerWorldSessionData.read(player);
        helper.m_246336_(player.m_284548_() == inner && player.transfers == 0
                        && current.map(session -> session.state()
                                == InnerWorldSessionData.State.RETURNING).orElse(false),
                "A ticketed nonresident return must remain in the cell; 1513 teleports in this tick; dimension="
                        + player.m_9236_().m_46472_().m_135782_() + ", transfers=" + player.transfers
                        + ", session=" + current);
    }

    /**
     * The float XP progress is compared within 0.00001 rather than with ==.
     */
    void assertAccounting() {
        helper.m_246336_(player.m_150109_().m_8020_(0).m_150930_(Items.f_42415_)
                        && player.m_150109_().m_8020_(0).m_41613_() == 7
                        && player.f_36078_ == 12 && player.f_36079_ == 345
                        && Math.abs(player.f_36080_ - 0.625F) < 0.00001F,
                "Return must preserve exactly seven diamonds and the complete XP snapshot");
    }

    /**
     * Requires exactly one counted transfer back to origin and a cleared session, then rechecks
     * the inventory and XP values.
     */
    void assertFinished() {
        helper.m_246336_(player.transfers == 1 && player.m_284548_() == origin
                        && InnerWorldSessionData.read(player).isEmpty(),
                "The accepted generation must finish exactly one cross-dimension return");
        assertAccounting();
    }

    /**
     * Scheduled steps become no-ops once the fixture is closed, so a failure or an expired
     * deadline suppresses all later steps. A step that throws closes the fixture before the
     * failure is rethrown.
     */
    void after(long ticks, Runnable action) {
        helper.m_177306_(ticks, () -> {
            if (closed) {
                return;
            }
            try {
                action.run();
            } catch (RuntimeException | Error failure) {
                close();
                throw failure;
            }
        });
    }

    /** Polls each tick until the lookup finds the encounter entity, failing after the wait limit. */
    <T extends Entity> void whenEncounterIndexed(String label, Supplier<Optional<T>> lookup,
            Consumer<T> action) {
        // The start tick is taken now, so the wait limit counts from scheduling and the first
        // lookup runs one tick later.
        int start = server.m_129921_();
        after(1L, () -> awaitEncounterIndexed(label, lookup, action, start));
    }

    /**
     * Each poll first checks that the owner was not removed, is still in the inner level and still
     * holds the unchanged ACTIVE session. A match must also be alive, in the inner level, and the
     * same instance the level's UUID lookup returns. The action then runs once and polling stops.
     * Otherwise the poll reschedules itself. For example, with start 1000, a poll at tick 1040
     * sees waited = 40 and fails.
     */
    private <T extends Entity> void awaitEncounterIndexed(
            String label, Supplier<Optional<T>> lookup, Consumer<T> action, int start) {
        var current = InnerWorldSessionData.read(player);
        helper.m_246336_(!player.m_213877_() && player.m_284548_() == inner
                        && current.filter(snapshot::equals).isPresent()
                        && snapshot.state() == InnerWorldSessionData.State.ACTIVE,
                label + " indexing wait must retain the original ACTIVE owner/session; dimension="
                        + player.m_9236_().m_46472_().m_135782_() + ", session=" + current
                        + ", removed=" + player.m_213877_());
        var controller = lookup.get();
        if (controller.isPresent()) {
            var entity = controller.get();
            helper.m_246336_(!entity.m_213877_() && entity.m_9236_() == inner
                            && inner.m_8791_(entity.m_20148_()) == entity,
                    label + " must be the same live controller in both production AABB and UUID lookup");
            action.accept(entity);
            return;
        }
        int waited = server.m_129921_() - start;
        var cell = InnerWorldTrialManager.cellCenter(player);
        helper.m_246336_(waited < ENCOUNTER_INDEX_WAIT_TICKS, label
                        + " never entered production entity lookup after " + waited
                        + " real server ticks; cell=" + cell + ", resident="
                        + ChunkResidency.isResident(inner, cell.x() >> 4, cell.z() >> 4)
                        + ", ownerRegistered=" + inner.m_6907_().contains(player)
                        + ", session=" + current);
        after(1L, () -> awaitEncounterIndexed(label, lookup, action, start));
    }

    /**
     * Cleanup runs before success is signalled, so later tests never see this fixture in LIVE.
     */
    void finish() {
        close();
        helper.m_177412_();
    }

    /**
     * Serializes the player to NBT and removes it from its level. A new ProbePlayer with the same
     * profile is loaded from that NBT and added to the same level. Cultivation data is re-read
     * because the old data belongs to the old instance. The new instance starts with
     * rejectTransfer false and no afterTransfer hook, so hooks set earlier are not carried over.
     */
    void reloadPlayer() {
        var previous = player;
        var saved = previous.m_20240_(new CompoundTag());
        var level = previous.m_284548_();
        level.m_143261_(previous, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        previous.m_146870_();
        player = new ProbePlayer(level, previous.m_36316_());
        player.m_20258_(saved);
        data = requireCultivation("reloaded player construction");
        level.m_8834_(player);
        player.transfers = 0;
        player.teleportAttempts = 0;
        player.messages.clear();
    }

    /**
     * Throws with context instead of returning empty, since every caller needs the capability.
     */
    private CultivationData requireCultivation(String context) {
        return CultivationCapability.get(player).orElseThrow(() ->
                new IllegalStateException("Readiness fixture is missing cultivation capability during "
                        + context + "; owner=" + player.m_20148_()
                        + ", dimension=" + player.m_9236_().m_46472_().m_135782_()
                        + ", removed=" + player.m_213877_()));
    }

    /**
     * Reports the timeout and, in finally, closes the fixture, so cleanup runs even though
     * reporting the failure may throw. Nothing happens if the fixture is already closed.
     */
    void deadline(long tick) {
        helper.m_177127_(tick, () -> {
            if (closed) {
                return;
            }
            try {
                helper.m_177284_("Readiness scenario exceeded its bounded real-tick observation");
            } finally {
                close();
            }
        });
    }

    /** Runs one production trial-manager tick under the visibility mask. */
    static void tick(MinecraftServer server) {
        // Builds a synthetic END-phase event, so tests can drive one manager tick directly.
        // try-with-resources restores the masks even when the tick throws.
        try (var ignored = maskAll()) {
            InnerWorldTrialManager.onServerTick(
                    new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, server));
        }
    }

    /**
     * Each window snapshots LIVE when it is constructed, so fixtures added or cooled later are not
     * affected by an open window.
     */
    static VisibilityWindow maskAll() {
        return new VisibilityWindow();
    }

    /**
     * Returns -1 when the manager holds no pending return for this owner, otherwise that entry's
     * waitedTicks value.
     */
    static int waited(ProbePlayer player) {
        var pending = pendingMap().get(player.m_20148_());
        return pending == null ? -1 : (int) field(pending, "waitedTicks");
    }

    @SuppressWarnings("unchecked")
    static Map<UUID, Object> pendingMap() {
        // Returns the manager's static map itself, so the removal in close changes the manager's
        // state.
        return (Map<UUID, Object>) field(InnerWorldTrialManager.class, "PENDING_RETURNS");
    }

    /**
     * A Class argument reads a static field with a null receiver. Otherwise only the runtime
     * class's own declared fields are searched, not its superclasses. Reflection failures become
     * IllegalStateException.
     */
    static Object field(Object target, String name) {
        try {
            var type = target instanceof Class<?> clazz ? clazz : target.getClass();
            var field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class<?> ? null : target);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Readiness fixture cannot inspect " + name, failure);
        }
    }

    /**
     * The parameter type is taken from the pending object's runtime class, so only an object of
     * exactly that class matches advanceReturn.
     */
    static void replay(Object pending, boolean stopping) {
        try {
            var method = InnerWorldTrialManager.class.getDeclaredMethod(
                    "advanceReturn", pending.getClass(), boolean.class);
            method.setAccessible(true);
            method.invoke(null, pending, stopping);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot replay the stale production return lease", failure);
        }
    }

    /**
     * The nested enum is resolved by binary name and the trailing boolean is always false. An
     * exception thrown inside returnToOrigin arrives as InvocationTargetException and so also
     * surfaces as IllegalStateException.
     */
    static boolean invokeReturn(ServerPlayer player, String reason) {
        try {
            @SuppressWarnings({"unchecked", "rawtypes"})
            var enumType = (Class<? extends Enum>) Class.forName(
                    InnerWorldTrialManager.class.getName() + "$ReturnReason");
            var method = InnerWorldTrialManager.class.getDeclaredMethod(
                    "returnToOrigin", ServerPlayer.class, enumType, boolean.class);
            method.setAccessible(true);
            return (boolean) method.invoke(null, player, Enum.valueOf(enumType, reason), false);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot invoke production return transaction", failure);
        }
    }

    /**
     * Idempotent through closed. cold is cleared first, so windows opened during the rest of
     * cleanup skip this chunk. The transfer hooks are then cleared, so teleports during cleanup
     * are neither rejected nor followed by test callbacks. Manager state, the pending entry, the
     * session, the effect and the inventory are removed next. The cell binding is released last.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        cold = false;
        player.afterTransfer = null;
        player.rejectTransfer = false;
        LIVE.remove(this);
        if (LIVE.isEmpty()) {
            MinecraftForge.EVENT_BUS.unregister(TICK_MASK);
        }
        warnings.close();
        InnerWorldTrialManager.onPlayerLogout(new PlayerEvent.PlayerLoggedOutEvent(player));
        pendingMap().remove(player.m_20148_());
        InnerWorldSessionData.clear(player);
        player.m_21221_().remove(ModEffects.DAO_HEART_WOUND.get());
        player.m_150109_().m_6211_();
        // Searches every level because by now the player may be in origin, in inner, or already
        // removed.
        for (var level : server.m_129785_()) {
            if (level.m_6907_().contains(player)) {
                level.m_143261_(player, Entity.RemovalReason.DISCARDED);
            }
        }
        player.m_146870_();
        restoreCellBinding.run();
    }

    /**
     * A fake player that records its teleports and incoming messages. teleportAttempts counts
     * every call, including rejected ones. transfers counts only calls that leave the player in
     * the target level within 0.001 blocks, since the squared distance must be under 1e-6.
     * afterTransfer runs after every teleport that is not rejected, whether or not it was counted.
     */
    static final class ProbePlayer extends FakePlayer {
        int transfers;
        int teleportAttempts;
        boolean rejectTransfer;
        Runnable afterTransfer;
        final List<String> messages = new ArrayList<>();

        ProbePlayer(ServerLevel level, com.mojang.authlib.GameProfile profile) {
            super(level, profile);
        }

        @Override
        public boolean m_6673_(net.minecraft.world.damagesource.DamageSource source) {
            return false;
        }

        @Override
        public boolean m_7099_(Player player) {
            return true;
        }

        /**
         * Delegates with the current yaw and pitch, so only the coordinates change.
         */
        @Override
        public void m_6021_(double x, double y, double z) {
            m_7678_(x, y, z, m_146908_(), m_146909_());
        }

        @Override
        public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
            teleportAttempts++;
            if (rejectTransfer) {
                return;
            }
            super.m_8999_(level, x, y, z, yaw, pitch);
            if (m_9236_() == level && m_20182_().m_82531_(x, y, z) < 1.0E-6D) {
                transfers++;
            }
            if (afterTransfer != null) {
                afterTransfer.run();
            }
        }

        @Override
        public void m_5661_(Component message, boolean overlay) {
            recordMessage(message);
        }

        @Override
        public void m_213846_(Component message) {
            recordMessage(message);
        }

        /**
         * Translatable messages are stored through their contents accessor, and all others as
         * their plain string.
         */
        private void recordMessage(Component message) {
            messages.add(message.m_214077_() instanceof TranslatableContents translated
                    ? translated.m_237508_() : message.getString());
        }
    }

    /**
     * Collects distinct level and chunk pairs from cold live fixtures in insertion order, so two
     * fixtures sharing a chunk install one mask. If an install throws, close restores the masks
     * already installed before the failure is rethrown.
     */
    static final class VisibilityWindow implements AutoCloseable {
        private final List<MaskedFuture> masks = new ArrayList<>();
        private final List<Runnable> restores = new ArrayList<>();
        private final Map<ServerLevel, List<ChunkPos>> selected = new LinkedHashMap<>();

        VisibilityWindow() {
            try {
                for (var fixture : List.copyOf(LIVE)) {
                    if (fixture.cold && fixture.maskedChunk != null) {
                        var chunks = selected.computeIfAbsent(fixture.maskedLevel, ignored -> new ArrayList<>());
                        if (!chunks.contains(fixture.maskedChunk)) {
                            chunks.add(fixture.maskedChunk);
                        }
                    }
                }
                selected.forEach((level, chunks) -> chunks.forEach(position -> install(level, position)));
            } catch (RuntimeException failure) {
                close();
                throw failure;
            }
        }

        /**
         * Looks up the chunk holder by packed position and replaces the completed FULL entry in
         * its future array. A missing holder, an incomplete original future, or a failed original
         * future throws. The mask throws on join only if a cold fixture with throwMaskedJoin
         * targets this exact level and chunk. The restore uses compareAndSet, so the original goes
         * back only while the slot still holds this mask.
         */
        @SuppressWarnings("unchecked")
        private void install(ServerLevel level, ChunkPos pos) {
            var cache = level.m_7726_();
            var lookup = ObfuscationReflectionHelper.findMethod(
                    ServerChunkCache.class, "m_8364_", long.class);
            try {
                var holder = (ChunkHolder) lookup.invoke(cache, pos.m_45588_());
                if (holder == null) {
                    throw new IllegalStateException("Missing prepared FULL holder " + pos);
                }
                var futures = (AtomicReferenceArray<CompletableFuture<Either<ChunkAccess,
                        ChunkHolder.ChunkLoadingFailure>>>) ObfuscationReflectionHelper.getPrivateValue(
                        ChunkHolder.class, holder, "f_140001_");
                int index = ChunkStatus.f_62326_.m_62445_();
                var original = futures.get(index);
                var value = original.getNow(null);
                if (value == null || value.left().isEmpty()) {
                    throw new IllegalStateException("Prepared FULL future must already be complete " + pos);
                }
                // Swap the completed FULL future for an incomplete masked one until the window closes.
                boolean failJoin = LIVE.stream().anyMatch(fixture -> fixture.cold && fixture.throwMaskedJoin
                        && fixture.maskedLevel == level && pos.equals(fixture.maskedChunk));
                var masked = new MaskedFuture(value, failJoin);
                masks.add(masked);
                futures.set(index, masked);
                clearCache(cache);
                restores.add(() -> {
                    futures.compareAndSet(index, masked, original);
                    clearCache(cache);
                });
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot scope FULL residency window", failure);
            }
        }

        /**
         * Overwrites every remembered key with the ChunkPos constant, so entries recorded before a
         * swap or a restore are not matched afterwards.
         */
        private static void clearCache(ServerChunkCache cache) {
            long[] keys = (long[]) ObfuscationReflectionHelper.getPrivateValue(
                    ServerChunkCache.class, cache, "f_8337_");
            Arrays.fill(keys, ChunkPos.f_45577_);
        }

        /**
         * Total join calls across this window's masks. request expects 0.
         */
        int joins() {
            return masks.stream().mapToInt(mask -> mask.joins).sum();
        }

        boolean hasIncompleteFuture() {
            return masks.stream().anyMatch(MaskedFuture::incomplete);
        }

        /**
         * Restores run in reverse install order, and the list is cleared so a second close does
         * nothing. Cancelling a mask that is still incomplete completes it with a
         * CancellationException. A mask that already completed is unaffected.
         */
        @Override
        public void close() {
            for (int index = restores.size() - 1; index >= 0; index--) {
                restores.get(index).run();
            }
            restores.clear();
            for (var mask : masks) {
                mask.cancel(false);
            }
        }
    }

    private static final class MaskedFuture
            extends CompletableFuture<Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure>> {
        private int joins;
        private final boolean failJoin;
        private final Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> captured;
        private boolean escapeArmed;

        /**
         * Starts incomplete and keeps the original chunk result for later completion.
         */
        MaskedFuture(Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> value, boolean failJoin) {
            this.failJoin = failJoin;
            captured = value;
        }

        /**
         * Only the first poll of a mask that is still pending arms the timed completion.
         * incomplete() reads the state without arming it.
         */
        @Override
        public boolean isDone() {
            // On the first poll, schedule completion with the captured value shortly afterwards.
            if (!super.isDone() && !escapeArmed) {
                escapeArmed = true;
                completeOnTimeout(captured, 50L, TimeUnit.MILLISECONDS);
            }
            return super.isDone();
        }

        boolean incomplete() {
            return !super.isDone();
        }

        /**
         * Every call is counted before the injected failure or the normal join, so request sees
         * joins even when they throw.
         */
        @Override
        public Either<ChunkAccess, ChunkHolder.ChunkLoadingFailure> join() {
            joins++;
            if (failJoin) {
                throw new IllegalStateException("Injected cell FULL read failure");
            }
            return super.join();
        }
    }

    /** Collects WARN log messages that mention the owner's UUID. */
    static final class WarnCapture extends AbstractAppender implements AutoCloseable {
        /**
         * Only the exact WARN level is kept, not ERROR, and only when the formatted message
         * contains this owner's UUID string.
         */
        private final UUID owner;
        private final Logger logger;
        final List<String> messages = new ArrayList<>();

        /**
         * The appender is started before it is attached to the core logger behind the mod logger's
         * name.
         */
        WarnCapture(UUID owner) {
            super("return-readiness-" + owner, null, null, true, Property.EMPTY_ARRAY);
            this.owner = owner;
            logger = (Logger) LogManager.getLogger(TeldavoCultivationMod.LOGGER.getName());
            start();
            logger.addAppender(this);
        }

        @Override
        public void append(LogEvent event) {
            var message = event.getMessage().getFormattedMessage();
            if (event.getLevel() == Level.WARN && message.contains(owner.toString())) {
                messages.add(message);
            }
        }

        /**
         * Detaches before stopping, so no event reaches a stopped appender.
         */
        @Override
        public void close() {
            logger.removeAppender(this);
            stop();
        }
    }
}
