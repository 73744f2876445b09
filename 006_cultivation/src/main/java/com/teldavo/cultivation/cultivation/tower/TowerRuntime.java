/*
 * Runs the server side of the tower dimension: a gate dialog guarded by a nonce and an expiry, a
 * queue of jobs that either rebuild a player's arena and then teleport them in or search for a
 * safe spot to send them back out, and periodic checks that evict players who no longer belong
 * inside. Each player's session lives in the ledger, with a copy under the backup key in the
 * player's persistent data. Jobs compare their own session UUID against that session, so a job
 * that outlives its session cancels itself. tick drives everything: it advances the jobs, then
 * audits one online player per call. The static maps are keyed by player UUID and are emptied only
 * through logout, step, the periodic dialog prune and clear.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.trial.InnerWorldPreparation;
import com.teldavo.cultivation.event.NascentSoulOutOfBodyHandler;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TowerSnapshotPacket;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.transport.TransportRuntime;
import com.teldavo.cultivation.worldgen.tower.DemonTowerStructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

public final class TowerRuntime {
    /**
     * Chunk ticket type keyed by the session UUID. Tickets lapse after 100 ticks unless they are
     * added again, which Job.resident does on every step, so a dropped job stops holding chunks
     * even if release were skipped.
     */
    private static final TicketType<UUID> WARM = TicketType.m_9465_("teldavo_tower_transit", UUID::compareTo, 100);
    /**
     * Insertion order is the build queue order. queuePosition and advance both walk this map, so
     * earlier build jobs become active first. Keying by UUID allows at most one job per player.
     */
    private static final Map<UUID, Job> JOBS = new LinkedHashMap<>();
    private static final Map<UUID, Dialog> DIALOGS = new HashMap<>();
    /**
     * Hold the tick of each player's last stamped dialog action, kept separately for "view" and
     * for every other action.
     */
    private static final Map<UUID, Integer> ACTION_AT = new HashMap<>();
    private static final Map<UUID, Integer> VIEW_AT = new HashMap<>();
    /**
     * Tick before which the audit in tick will not call leave again for this player, set after a
     * failed or timed-out return.
     */
    private static final Map<UUID, Integer> RETURN_RETRY = new HashMap<>();
    /**
     * Key inside the PlayerPersisted tag that holds a copy of the session. It is read when the
     * ledger schema is unknown and as a fallback in leave.
     */
    private static final String BACKUP = "TowerReturn385";
    /**
     * Raised around block placement by step and authorizedWrite; writable reads it to allow writes
     * in the tower level.
     */
    private static boolean writing;
    private static int playerCursor;
    /**
     * MAX_BUILDS caps build jobs, queued and active together. Only the first ACTIVE_BUILDS of them
     * advance each tick.
     */
    public static final int MAX_BUILDS = 24, ACTIVE_BUILDS = 2;
    /**
     * Per-tick block budget that the active builds share, used to seed each new Budget.
     */
    public static final int BUILD_WRITES = 512, BUILD_VISITS = 8192;
    /**
     * Rotates which return job advance handles first, so a tight time limit does not keep starving
     * the same jobs.
     */
    private static int returnCursor;

    /**
     * The dialog a player may act on: action rejects any other nonce, any tick past expires, and,
     * from outside the tower, any player who is not in this dimension near this gate.
     */
    private record Dialog(UUID nonce, ResourceKey<Level> dimension, BlockPos gate, int expires) {}
    /**
     * One pending build (returning false) or return trip (returning true) for one actor, tied to
     * the session UUID it was created for. cursor counts arena cells for builds and candidate
     * spots for returns. activeSince stays -1 until the build first gets an active slot, and
     * queued marks a player who was told to wait and must be told when the build starts.
     */
    private static final class Job {
        final UUID actor, session;
        final ServerLevel level;
        final BlockPos center;
        final boolean returning;
        final int born;
        int cursor;
        final Set<ChunkPos> warm = new LinkedHashSet<>();
        int activeSince = -1;
        boolean queued;
        /**
         * born is the creation tick and sets the return timeout. Builds warm a 5x5 square of
         * chunks (25) around the arena centre, returns a 3x3 square (9) around the destination.
         * Example: a centre at x 100, z -20 lies in chunk (6, -2), so a build warms chunks x 4..8
         * and z -4..0.
         */
        Job(ServerPlayer player, UUID session, ServerLevel level, BlockPos center, boolean returning) {
            this.actor = player.m_20148_(); this.session = session; this.level = level; this.center = center; this.returning = returning; this.born = player.f_8924_.m_129921_();
            int radius = returning ? 1 : 2; ChunkPos origin = new ChunkPos(center);
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) warm.add(new ChunkPos(origin.f_45578_ + x, origin.f_45579_ + z));
        }
        // Keeps the chunks ticketed and reports whether all of them are loaded.
        boolean resident() { boolean ready = true; for (ChunkPos chunk : warm) { level.m_7726_().m_8387_(WARM, chunk, 0, session); ready &= level.m_7726_().m_7131_(chunk.f_45578_, chunk.f_45579_) != null; } return ready; }
        /**
         * Drops every ticket this job added; cancel calls it after removing the job from JOBS.
         */
        void release() { for (ChunkPos chunk : warm) level.m_7726_().m_8438_(WARM, chunk, 0, session); }
    }

    // Per-tick limit on block writes, visits and time (3 ms) shared by active builds.
    private static final class Budget {
        /**
         * advance creates a fresh Budget each tick, so the limits are shared by that tick's active
         * builds and never carried over. The 3 ms deadline is fixed when the Budget is
         * constructed.
         */
        int writes = BUILD_WRITES, visits = BUILD_VISITS; final long end = System.nanoTime() + 3_000_000L;
        /**
         * Work stops as soon as any one limit runs out. Every inspected cell costs a visit even
         * when it already matches, so checking a complete arena of 76050 cells still takes at
         * least 10 ticks at 8192 visits a tick.
         */
        boolean spent() { return writes <= 0 || visits <= 0 || System.nanoTime() > end; }
    }

    private TowerRuntime() {}
    /**
     * Counts build jobs, queued or active, and ignores returns; enter compares this count with
     * MAX_BUILDS.
     */
    public static int builds() { int count = 0; for (Job job : JOBS.values()) if (!job.returning) count++; return count; }
    /**
     * 1-based position among build jobs only, or 0 if the actor has no build job. Example: with
     * jobs A (build), B (return), C (build), C is at position 2, which is still within the active
     * slots.
     */
    public static int queuePosition(UUID actor) { int position = 0; for (Job job : JOBS.values()) { if (job.returning) continue; position++; if (job.actor.equals(actor)) return position; } return 0; }
    public static boolean isTower(Level level) { return level != null && level.m_46472_().equals(ModDimensions.BATTLE_HISTORY); }
    /**
     * For server tower levels, this answers true only while the writing flag is raised.
     */
    public static boolean writable(Level level) { return level.f_46443_ || !isTower(level) || writing; }
    public static TowerLedger ledger(MinecraftServer server) { return SectSavedData.get(server).tower; }
    public static boolean pending(UUID actor) { return JOBS.containsKey(actor); }
    /**
     * Restores the previous flag value instead of clearing it, so nested calls keep the outer
     * write authorized.
     */
    public static void authorizedWrite(Runnable work) { boolean was = writing; writing = true; try { work.run(); } finally { writing = was; } }
    /**
     * Records a new session in the "spectating" phase at the player's current position, written
     * only to the backup and not to the ledger. leave falls back to it when the ledger session is
     * empty.
     */
    public static void rememberReturn(ServerPlayer player) {
        CompoundTag tag = new CompoundTag(); tag.m_128362_("Session", UUID.randomUUID()); tag.m_128359_("Phase", "spectating");
        tag.m_128359_("OriginDim", player.m_9236_().m_46472_().m_135782_().toString()); tag.m_128347_("X", player.m_20185_()); tag.m_128347_("Y", player.m_20186_()); tag.m_128347_("Z", player.m_20189_()); tag.m_128350_("Yaw", player.m_146908_()); tag.m_128350_("Pitch", player.m_146909_());
        persisted(player).m_128365_(BACKUP, tag);
    }

    public static void message(ServerPlayer player, String key, Object... args) { player.m_5661_(Component.m_237110_("tower.teldavo_cultivation." + key, args), false); }
    /**
     * Creates the PlayerPersisted sub-tag on first use, so callers can write into the tag that is
     * returned.
     */
    private static CompoundTag persisted(Player player) { CompoundTag root = player.getPersistentData(); if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag()); return root.m_128469_("PlayerPersisted"); }
    /**
     * Reads the ledger when its schema is known. Otherwise it returns a copy of the backup, which
     * is empty when no backup exists, and edits to that copy reach the backup only when written
     * back.
     */
    private static CompoundTag session(ServerPlayer player) { TowerLedger data = ledger(player.f_8924_); return data.knownSchema() ? data.session(player.m_20148_()) : persisted(player).m_128469_(BACKUP).m_6426_(); }
    /**
     * The player must be alive, present and free of a set of states that block travel. A missing
     * cultivation capability counts as not being in soul state.
     */
    private static boolean usable(ServerPlayer player) { return player.m_6084_() && !player.m_213877_() && !player.m_5833_() && !player.m_20159_() && !player.m_5803_() && !player.m_8958_() && CultivationCapability.get(player).map(capability -> !capability.isSoulState()).orElse(true) && TransportRuntime.usable(player) && !InnerWorldPreparation.pending(player.m_20148_()) && !NascentSoulOutOfBodyHandler.isActive(player); }
    public static boolean towerWorld(Level level) { return level.m_46472_() == Level.f_46428_ || level.m_46472_().equals(ModDimensions.LINGJIE); }
    /**
     * Accepts a gate only if the block there is a tower gate and equals the gate of a
     * DemonTowerStructure start recorded in its loaded chunk. A gate block placed anywhere else
     * fails. An unloaded chunk returns false instead of being loaded. Each match is remembered in
     * the ledger.
     */
    public static boolean naturalGate(ServerLevel level, BlockPos pos) {
        if (!towerWorld(level) || !level.m_46805_(pos) || !level.m_8055_(pos).m_60713_(ModBlocks.DEMON_TOWER_GATE.get())) return false;
        LevelChunk chunk = level.m_7726_().m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); if (chunk == null) return false; Registry<Structure> registry = level.m_9598_().m_175515_(Registries.f_256944_);
        for (ResourceLocation id : DemonTowerStructure.IDS) { Structure structure = registry.m_7745_(id); if (structure instanceof DemonTowerStructure && pos.equals(DemonTowerStructure.gateOf(chunk.m_213652_(structure)))) { ledger(level.m_7654_()).remember(pos); return true; } }
        return false;
    }
    /**
     * Inside the tower, only the exit of the player's own arena opens the dialog, and any failure
     * is silent. Outside, the gate must be natural. Each call replaces the earlier dialog with a
     * new nonce, so actions from an older dialog are rejected.
     */
    public static void open(ServerPlayer player, BlockPos gate) {
        if (player.m_20238_(Vec3.m_82512_(gate)) > 64 || !player.m_6084_()) return;
        if (isTower(player.m_9236_())) { TowerLedger data = ledger(player.f_8924_); if (!data.knownSchema() || data.session(player.m_20148_()).m_128456_() || !TowerArena.exit(data.center(player.m_20148_())).equals(gate)) return; }
        else if (!naturalGate(player.m_284548_(), gate)) { message(player, "invalid_gate"); return; }
        // The dialog expires 1200 ticks from now.
        Dialog dialog = new Dialog(UUID.randomUUID(), player.m_9236_().m_46472_(), gate.m_7949_(), player.f_8924_.m_129921_() + 1200);
        DIALOGS.put(player.m_20148_(), dialog); send(player, dialog, true);
    }
    /**
     * QueuePosition is sent only for waiting builds and counts only the jobs after the active
     * slots. Example: the fifth build job is sent as position 3.
     */
    private static void send(ServerPlayer player, Dialog dialog, boolean open) { TowerLedger data = ledger(player.f_8924_); CompoundTag tag = new CompoundTag(); tag.m_128362_("Nonce", dialog.nonce); tag.m_128379_("Open", open); tag.m_128379_("Inside", isTower(player.m_9236_())); tag.m_128379_("Pending", pending(player.m_20148_())); tag.m_128405_("Completed", data.completed(player.m_20148_())); tag.m_128356_("Gate", dialog.gate.m_121878_()); tag.m_128379_("Ready", data.knownSchema() && usable(player)); int place = queuePosition(player.m_20148_()); if (place > ACTIVE_BUILDS) tag.m_128405_("QueuePosition", place - ACTIVE_BUILDS); TowerCombat.snapshot(player, tag); ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new TowerSnapshotPacket(tag)); }
    /**
     * Returns false without a snapshot when the nonce, expiry, throttle or location check fails.
     * Once those pass, a snapshot is always sent, even if the action itself fails.
     */
    public static boolean action(ServerPlayer player, UUID nonce, String action) {
        Dialog current = DIALOGS.get(player.m_20148_()); if (current == null || !current.nonce.equals(nonce) || player.f_8924_.m_129921_() > current.expires) return false;
        // "view" has its own throttle so that refreshing the view does not block "enter". The
        // stamp is written before the location checks, so a rejected attempt still counts.
        // Example: accepted at tick 100, then refused at 103 (3 < 4), then allowed at 104.
        Map<UUID, Integer> throttle = action.equals("view") ? VIEW_AT : ACTION_AT; Integer previous = throttle.get(player.m_20148_()); if (previous != null && player.f_8924_.m_129921_() - previous < 4) return false;
        throttle.put(player.m_20148_(), player.f_8924_.m_129921_()); boolean inside = isTower(player.m_9236_());
        // Outside the tower, the player must still be in the dialog's dimension and near a natural
        // gate. Inside the tower there is no position check; open already checked the exit.
        if (!inside && (player.m_9236_().m_46472_() != current.dimension || player.m_20238_(Vec3.m_82512_(current.gate)) > 64 || !naturalGate(player.m_284548_(), current.gate))) return false;
        // Each accepted action pushes the expiry 1200 ticks ahead of the current tick.
        current = new Dialog(current.nonce, current.dimension, current.gate, player.f_8924_.m_129921_() + 1200); DIALOGS.put(player.m_20148_(), current);
        // "enter" works only from outside and "leave" only from inside. Any other action name goes
        // to TowerCombat.
        boolean ok = switch (action) { case "enter" -> !inside && enter(player, current.gate); case "leave" -> inside && leave(player); case "view" -> true; default -> TowerCombat.action(player, action); };
        send(player, current, false); return ok;
    }
    /**
     * Creates a "preparing" session that records the return point and the gate, stores it in the
     * ledger and the backup, and then queues a build job. Any failed precondition reports "busy",
     * and no session is written.
     */
    public static boolean enter(ServerPlayer player, BlockPos gate) {
        TowerLedger data = ledger(player.f_8924_); ServerLevel target = player.f_8924_.m_129880_(ModDimensions.BATTLE_HISTORY);
        if (!data.knownSchema() || target == null || !usable(player) || pending(player.m_20148_()) || !data.session(player.m_20148_()).m_128456_() || player.m_20238_(Vec3.m_82512_(gate)) > 64 || !naturalGate(player.m_284548_(), gate)) { message(player, "busy"); return false; }
        if (builds() >= MAX_BUILDS) { message(player, "queue_full", MAX_BUILDS); return false; }
        // The whole arena square, 32 blocks each way from the centre, must lie inside the target
        // world border.
        BlockPos center = data.center(player.m_20148_()); if (!target.m_6857_().m_61937_(center.m_7918_(-32, 0, -32)) || !target.m_6857_().m_61937_(center.m_7918_(32, 0, 32))) { message(player, "prepare_failed"); return false; }
        CompoundTag tag = new CompoundTag(); tag.m_128362_("Session", UUID.randomUUID()); tag.m_128359_("Phase", "preparing"); tag.m_128359_("OriginDim", player.m_9236_().m_46472_().m_135782_().toString()); tag.m_128347_("X", player.m_20185_()); tag.m_128347_("Y", player.m_20186_()); tag.m_128347_("Z", player.m_20189_()); tag.m_128350_("Yaw", player.m_146908_()); tag.m_128350_("Pitch", player.m_146909_()); tag.m_128356_("Gate", gate.m_121878_());
        data.session(player.m_20148_(), tag); persisted(player).m_128365_(BACKUP, tag.m_6426_()); Job job = new Job(player, tag.m_128342_("Session"), target, data.center(player.m_20148_()), false); JOBS.put(player.m_20148_(), job);
        // Builds beyond the two active slots are marked queued; advance sends "preparing" when
        // they are promoted.
        int place = queuePosition(player.m_20148_()); if (place > ACTIVE_BUILDS) { job.queued = true; message(player, "queued", place - ACTIVE_BUILDS); } else message(player, "preparing"); return true;
    }
    /**
     * Sealed-tower players go to SealedTowerRuntime. Otherwise the player must be alive, in the
     * tower and without a pending job. The destination comes from the ledger session, then the
     * backup, then world spawn with a warning. An origin dimension that cannot be parsed, is not
     * loaded or is the tower itself also falls back to spawn. A missing Session is generated so
     * that step's session check passes. The "returning" session is written to both stores, and a
     * return job is queued at the destination.
     */
    public static boolean leave(ServerPlayer player) { if (SealedTowerRuntime.owns(player)) return SealedTowerRuntime.leave(player); if (!isTower(player.m_9236_()) || pending(player.m_20148_()) || !player.m_6084_()) return false; TowerCombat.abort(player, null); TowerLedger data = ledger(player.f_8924_); CompoundTag tag = session(player); if (tag.m_128456_()) { tag = persisted(player).m_128469_(BACKUP).m_6426_(); } if (tag.m_128456_()) { BlockPos spawn = player.f_8924_.m_129783_().m_220360_(); tag.m_128359_("OriginDim", Level.f_46428_.m_135782_().toString()); tag.m_128347_("X", spawn.m_123341_() + 0.5); tag.m_128347_("Y", spawn.m_123342_()); tag.m_128347_("Z", spawn.m_123343_() + 0.5); TeldavoCultivationMod.LOGGER.warn("Tower returning unregistered visitor {} to overworld spawn", player.m_20148_()); } if (!tag.m_128403_("Session")) tag.m_128362_("Session", UUID.randomUUID()); ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("OriginDim")); ServerLevel level = id == null ? null : player.f_8924_.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id)); if (level == null || isTower(level)) { level = player.f_8924_.m_129783_(); BlockPos spawn = level.m_220360_(); tag.m_128359_("OriginDim", Level.f_46428_.m_135782_().toString()); tag.m_128347_("X", spawn.m_123341_() + 0.5); tag.m_128347_("Y", spawn.m_123342_()); tag.m_128347_("Z", spawn.m_123343_() + 0.5); } tag.m_128359_("Phase", "returning"); data.session(player.m_20148_(), tag); persisted(player).m_128365_(BACKUP, tag.m_6426_()); JOBS.put(player.m_20148_(), new Job(player, tag.m_128342_("Session"), level, BlockPos.m_274561_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z")), true)); message(player, "returning"); return true; }
    public static void tick(MinecraftServer server) {
        // Audits one player per call in turn. floorMod keeps the index in range when the player
        // count changes and after the cursor wraps past Integer.MAX_VALUE. Example: with 10
        // players online, each is audited every 10 ticks.
        TowerFinder.tick(server); if (!JOBS.isEmpty()) advance(server); List<ServerPlayer> players = server.m_6846_().m_11314_(); if (players.isEmpty()) return;
        ServerPlayer player = players.get(Math.floorMod(playerCursor++, players.size())); if (SealedTowerRuntime.owns(player)) return; TowerLedger data = ledger(server); CompoundTag tag = session(player);
        // A player inside is skipped while a job is pending or the retry tick is still ahead. Duel
        // spectators with no session may stay. Anyone else is sent out unless their session is
        // "active". Active players must stay within 31 blocks of the arena centre on x and z and
        // within Y 77 to 192. Example: with the centre at x 1000, a player at x 1031.5 is 31.5
        // away and is sent out.
        if (isTower(player.m_9236_())) { if (pending(player.m_20148_()) || server.m_129921_() < RETURN_RETRY.getOrDefault(player.m_20148_(), 0)) return; if (tag.m_128456_() && SectSavedData.get(server.m_129783_()).duel.spectator(player.m_20148_())) return; if (!data.knownSchema() || tag.m_128456_() || !tag.m_128461_("Phase").equals("active") || !player.m_6084_() || CultivationCapability.get(player).map(capability -> capability.isSoulState()).orElse(false)) { if (player.m_6084_()) leave(player); return; } BlockPos c = data.center(player.m_20148_()); if (Math.abs(player.m_20185_() - c.m_123341_()) > 31 || Math.abs(player.m_20189_() - c.m_123343_()) > 31 || player.m_20186_() < 77 || player.m_20186_() > 192) leave(player); }
        else if (!pending(player.m_20148_()) && !tag.m_128456_()) { TowerCombat.abort(player, null); data.clearSession(player.m_20148_()); persisted(player).m_128473_(BACKUP); }
        // Every 200 ticks, drops dialogs that have expired or whose player is offline.
        if (server.m_129921_() % 200 == 0) DIALOGS.entrySet().removeIf(entry -> entry.getValue().expires < server.m_129921_() || server.m_6846_().m_11259_(entry.getKey()) == null);
    }
    /**
     * Return jobs get up to 3 ms of wall time first. Build jobs then run under a separate Budget.
     */
    private static void advance(MinecraftServer server) {
        int now = server.m_129921_(); List<Job> returns = new ArrayList<>(); List<Job> builds = new ArrayList<>();
        for (Job job : JOBS.values()) (job.returning ? returns : builds).add(job);
        long end = System.nanoTime() + 3_000_000L;
        // The identity check skips jobs that an earlier step in this loop cancelled or replaced
        // with a new job for the same actor.
        for (int i = 0; i < returns.size() && System.nanoTime() < end; i++) { Job job = returns.get(Math.floorMod(returnCursor + i, returns.size())); if (JOBS.get(job.actor) == job) step(server, job, now, null); }
        returnCursor++; Budget budget = new Budget(); int active = 0;
        // The first two live build jobs in queue order are active; activeSince is set on
        // promotion, so the build timeout excludes time spent queued. Waiting jobs are checked
        // only when (now + hash) is a multiple of 10. This spreads the checks out so each job is
        // checked about once every 10 ticks.
        for (Job job : builds) { if (JOBS.get(job.actor) != job) continue; if (active < ACTIVE_BUILDS) { active++; if (job.activeSince < 0) { job.activeSince = now; if (job.queued) { ServerPlayer player = server.m_6846_().m_11259_(job.actor); if (player != null) message(player, "preparing"); } } step(server, job, now, budget); } else if (Math.floorMod(now + job.actor.hashCode(), 10) == 0) waiting(server, job); }
    }
    /**
     * An offline or dead player, or a session mismatch, drops only the job, so a newer session
     * stays intact. A player who has left the gate also loses the session and is told the build
     * was cancelled.
     */
    private static void waiting(MinecraftServer server, Job job) {
        ServerPlayer player = server.m_6846_().m_11259_(job.actor); TowerLedger data = ledger(server); CompoundTag tag = player == null ? new CompoundTag() : session(player);
        if (player == null || !player.m_6084_() || !tag.m_128403_("Session") || !job.session.equals(tag.m_128342_("Session"))) { cancel(job); return; }
        if (!atGate(player, tag)) { cancel(job); data.clearSession(job.actor); persisted(player).m_128473_(BACKUP); message(player, "cancelled"); }
    }
    /**
     * Reads the gate from the session's "Gate" field and applies the same usability, world,
     * distance and natural-gate tests as enter.
     */
    private static boolean atGate(ServerPlayer player, CompoundTag tag) { BlockPos gate = BlockPos.m_122022_(tag.m_128454_("Gate")); return usable(player) && towerWorld(player.m_9236_()) && player.m_20238_(Vec3.m_82512_(gate)) <= 64 && naturalGate(player.m_284548_(), gate); }
    /**
     * Checks run in this order: wrong server, missing player or stale session, a return job whose
     * player is already outside, a build job whose player left the gate, the 2400-tick timeout,
     * and unloaded chunks. Only then does the job do its work.
     */
    private static void step(MinecraftServer server, Job job, int now, Budget budget) {
        if (job.level.m_7654_() != server) return; ServerPlayer player = server.m_6846_().m_11259_(job.actor); TowerLedger data = ledger(server); CompoundTag tag = player == null ? new CompoundTag() : session(player);
        // A job whose session no longer matches is removed without touching the session, since
        // that session belongs to something newer.
        if (player == null || !player.m_6084_() || !tag.m_128403_("Session") || !job.session.equals(tag.m_128342_("Session"))) { cancel(job); return; }
        // The player is already out of the tower, so the return is finished without a teleport and
        // all of its state is cleared.
        if (job.returning && !isTower(player.m_9236_())) { cancel(job); data.clearSession(job.actor); persisted(player).m_128473_(BACKUP); DIALOGS.remove(job.actor); RETURN_RETRY.remove(job.actor); return; }
        if (!job.returning && !atGate(player, tag)) { cancel(job); data.clearSession(job.actor); persisted(player).m_128473_(BACKUP); message(player, "cancelled"); return; }
        // A timed-out build loses its session. A timed-out return keeps its session and sets a
        // retry 200 ticks ahead, after which the audit in tick calls leave again.
        if (now - (job.returning ? job.born : job.activeSince) > 2400) { cancel(job); if (!job.returning) { data.clearSession(job.actor); persisted(player).m_128473_(BACKUP); } else RETURN_RETRY.put(job.actor, now + 200); message(player, "prepare_failed"); return; }
        // Waits until every warm chunk is loaded; the call also renews the tickets.
        if (!job.resident()) return;
        // While candidates remain, a null result just tries again next tick. Once all are used, a
        // destination more than 2 blocks from spawn (squared distance over 4) is replaced by a new
        // job at spawn, with a fresh cursor and birth tick. A destination already at spawn gives
        // up with "return_blocked" and a 200-tick retry.
        if (job.returning) {
            // After all candidates fail, retry once around the world spawn before giving up.
            Vec3 point = safeReturn(job, tag, player); if (point == null) { if (job.cursor < 7426) return; BlockPos spawn = job.level.m_220360_(); if (job.center.m_123331_(spawn) > 4) { cancel(job); tag.m_128347_("X", spawn.m_123341_() + 0.5); tag.m_128347_("Y", spawn.m_123342_()); tag.m_128347_("Z", spawn.m_123343_() + 0.5); data.session(job.actor, tag); persisted(player).m_128365_(BACKUP, tag.m_6426_()); JOBS.put(job.actor, new Job(player, job.session, job.level, spawn, true)); return; } cancel(job); RETURN_RETRY.put(job.actor, server.m_129921_() + 200); message(player, "return_blocked"); return; }
            // Uses the stored yaw and pitch, then clears fall distance and motion so the arrival
            // does no damage.
            player.m_8999_(job.level, point.f_82479_, point.f_82480_, point.f_82481_, tag.m_128457_("Yaw"), tag.m_128457_("Pitch")); player.f_19789_ = 0; player.m_20256_(Vec3.f_82478_);
            data.clearSession(job.actor); persisted(player).m_128473_(BACKUP); cancel(job); DIALOGS.remove(job.actor); RETURN_RETRY.remove(job.actor); message(player, "returned"); return;
        }
        // Rebuilds the arena block by block within the shared budget.
        if (job.cursor < 76050) { writing = true; try { while (job.cursor < 76050 && !budget.spent()) { budget.visits--; BlockPos local = TowerArena.local(job.cursor++), pos = local.m_7918_(job.center.m_123341_(), 0, job.center.m_123343_()); BlockState state = TowerArena.state(local); if (!job.level.m_8055_(pos).equals(state)) { job.level.m_7731_(pos, state, 2); budget.writes--; } } } finally { writing = false; } if (job.cursor < 76050) return; }
        // Runs only after every cell is in place. The session becomes "active" in both stores
        // before the teleport, so the audit in tick treats the player as a legitimate visitor.
        BlockPos point = TowerArena.arrival(job.center); tag.m_128359_("Phase", "active"); data.session(job.actor, tag); persisted(player).m_128365_(BACKUP, tag.m_6426_());
        player.m_8999_(job.level, point.m_123341_() + 0.5, point.m_123342_(), point.m_123343_() + 0.5, 0, 0); player.f_19789_ = 0; player.m_20256_(Vec3.f_82478_);
        cancel(job); DIALOGS.remove(job.actor); message(player, "entered");
    }
    // Tries the stored position first, then scans a 15x15 grid around the center in alternating vertical layers.
    private static Vec3 safeReturn(Job job, CompoundTag tag, ServerPlayer player) {
        // Candidates come from the cursor. 0 is the stored point, and 1 to 7425 cover 33 layers of
        // 225 cells, with dy running 0, +1, -1, +2, -2 and so on up to ±16. Example: cursor 231 is
        // index 230, layer 1, dy +1, x offset 230 % 15 - 7 = -2, and z offset (230 / 15) % 15 - 7
        // = -7.
        ServerLevel level = job.level; BlockPos center = job.center; double x = tag.m_128459_("X"), y = tag.m_128459_("Y"), z = tag.m_128459_("Z");
        // The stored point is tried once, and only if all three coordinates are finite.
        if (job.cursor == 0) { job.cursor++; if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && safe(level, new Vec3(x, y, z), player)) return new Vec3(x, y, z); }
        // Each call checks at most 256 candidates within 2 ms; the cursor keeps the progress for
        // the next tick.
        long end = System.nanoTime() + 2_000_000L; int budget = 256;
        while (job.cursor < 7426 && budget-- > 0) { int index = job.cursor++ - 1, vertical = index / 225, dy = vertical == 0 ? 0 : ((vertical + 1) / 2) * (vertical % 2 == 1 ? 1 : -1); BlockPos pos = center.m_7918_(index % 15 - 7, dy, index / 15 % 15 - 7); if (safe(level, Vec3.m_82539_(pos), player)) return Vec3.m_82539_(pos); if (System.nanoTime() > end) break; }
        return null;
    }
    /**
     * Moves the player's bounding box to the point and requires loaded chunks at both box corners
     * and around the point. The point must sit at least one block above the build floor and more
     * than two below the ceiling, inside the world border, and without collision. The surrounding
     * 3x3x3 blocks must be loaded and free of a fixed set of excluded blocks. The floor must be
     * sturdy on top and not one further excluded block. Feet and head cells need empty shapes and
     * no fluid. An unloaded cell fails instead of being loaded.
     */
    private static boolean safe(ServerLevel level, Vec3 point, ServerPlayer player) { BlockPos p = BlockPos.m_274446_(point); AABB box = player.m_20191_().m_82383_(point.m_82546_(player.m_20182_())); if (!level.m_46805_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_)) || !level.m_46805_(BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)) || p.m_123342_() < level.m_141937_() + 1 || p.m_123342_() + 2 >= level.m_151558_() || !level.m_6857_().m_61937_(p) || !level.m_46805_(p) || !level.m_46805_(p.m_7495_()) || !level.m_46805_(p.m_7494_()) || !level.m_45756_(player, box)) return false; for (BlockPos neighbor : BlockPos.m_121940_(p.m_7918_(-1, -1, -1), p.m_7918_(1, 1, 1))) { if (!level.m_46805_(neighbor)) return false; Block block = level.m_8055_(neighbor).m_60734_(); if (block == Blocks.f_50128_ || block == Blocks.f_50683_ || block == Blocks.f_50684_ || block == Blocks.f_50685_ || block == Blocks.f_152499_ || block == Blocks.f_50083_ || block == Blocks.f_50084_) return false; } return level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP) && level.m_8055_(p).m_60812_(level, p).m_83281_() && level.m_8055_(p.m_7494_()).m_60812_(level, p.m_7494_()).m_83281_() && level.m_6425_(p).m_76178_() && level.m_6425_(p.m_7494_()).m_76178_() && !level.m_8055_(p.m_7495_()).m_60713_(Blocks.f_50450_) && !level.m_8055_(p).m_60713_(Blocks.f_50083_) && !level.m_8055_(p).m_60713_(Blocks.f_50084_); }
    /**
     * Removes the job before releasing its tickets, so lookups in JOBS no longer find it.
     */
    private static void cancel(Job job) { JOBS.remove(job.actor); job.release(); }
    /**
     * Clears all per-player runtime state. A player logging out inside the tower with a session is
     * marked "returning", so login sends them out; outside the tower the session is discarded.
     */
    public static void logout(ServerPlayer player) { TowerCombat.abort(player, null); Job job = JOBS.get(player.m_20148_()); if (job != null) cancel(job); TowerFinder.cancel(player.m_20148_()); DIALOGS.remove(player.m_20148_()); ACTION_AT.remove(player.m_20148_()); VIEW_AT.remove(player.m_20148_()); RETURN_RETRY.remove(player.m_20148_()); TowerLedger data = ledger(player.f_8924_); CompoundTag tag = data.session(player.m_20148_()); if (isTower(player.m_9236_()) && !tag.m_128456_()) { tag.m_128359_("Phase", "returning"); data.session(player.m_20148_(), tag); } else if (!isTower(player.m_9236_())) { data.clearSession(player.m_20148_()); persisted(player).m_128473_(BACKUP); } }
    /**
     * A sealed-tower owner is aborted there instead. A player who logs in inside the tower is
     * marked "returning" if they have a session and then sent out; leave handles an empty session
     * through its fallbacks. A player outside the tower has any leftover session cleared.
     */
    public static void login(ServerPlayer player) { if (SealedTowerRuntime.owns(player)) { SealedTowerRuntime.abort(player.f_8924_, player.m_20148_(), false); return; } TowerCombat.abort(player, null); TowerLedger data = ledger(player.f_8924_); CompoundTag tag = data.session(player.m_20148_()); if (isTower(player.m_9236_())) { if (!tag.m_128456_()) { tag.m_128359_("Phase", "returning"); data.session(player.m_20148_(), tag); } leave(player); } else { data.clearSession(player.m_20148_()); persisted(player).m_128473_(BACKUP); } }
    /**
     * Copies a non-empty backup to the new player entity so the return point survives the copy
     * between player entities.
     */
    public static void clone(Player from, Player to) { CompoundTag tag = persisted(from).m_128469_(BACKUP); if (!tag.m_128456_()) persisted(to).m_128365_(BACKUP, tag.m_6426_()); TowerRewards.cloneReceipt(from, to); }
    /**
     * Releases every job's tickets before emptying the maps, and resets the write flag and player
     * cursor.
     */
    public static void clear() { for (Job job : JOBS.values()) job.release(); JOBS.clear(); DIALOGS.clear(); ACTION_AT.clear(); VIEW_AT.clear(); RETURN_RETRY.clear(); TowerFinder.clear(); TowerCombat.clear(); writing = false; playerCursor = 0; }
}
