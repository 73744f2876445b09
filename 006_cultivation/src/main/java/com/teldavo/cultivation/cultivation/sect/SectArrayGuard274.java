/*
 * Tracks two kinds of sect-array state and drives both from a once-per-second server tick. When a
 * player switches off a formation core plate, beforeManualDisarm classifies them against the
 * plate's sect, and afterManualDisarm either starts a timed discipline record for a member or
 * turns the guards on an outsider. Unauthorized stops of protection plates, plus plates found by a
 * periodic legacy scan, are queued as reopen entries keyed by dimension and packed position.
 * tick(server) steps a bounded number of entries round-robin and assigns an NPC worker, and the
 * per-entity tick(WanderingCultivatorEntity) walks that worker to the plate and tries to
 * reactivate it. Both maps are written to and restored from NBT through save and load, and changes
 * to them are followed by data.m_77762_().
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.ForgeGameTestHooks;

import org.jetbrains.annotations.Nullable;

/**
 * 宗门护山大阵守卫：成员擅自停阵将受惩戒，外人停阵触发守卫反击；
 * 未经授权停下的护山阵由宗门NPC前往重新开启，每秒处理的复阵任务数量有上限。
 */
public final class SectArrayGuard274 {
    /**
     * Tick durations, checked only on game times divisible by 20 (once per second). 6000 ticks is
     * the 300-second discipline named in the chat message, and 600 ticks lets a disciplined member
     * stay outside for 30 seconds. RETRY waits 60 seconds after a failed or timed-out walk,
     * NO_WORKER_RETRY waits 10 seconds, WALK_LIMIT gives a worker 120 seconds to reach the plate,
     * and LEGACY_SCAN is 60 seconds between scans.
     */
    public static final long DISCIPLINE_TICKS = 6_000L, OUTSIDE_LIMIT = 600L, RETRY = 1_200L,
            NO_WORKER_RETRY = 200L, WALK_LIMIT = 2_400L, LEGACY_SCAN = 1_200L;
    /**
     * At most this many reopen entries are stepped per once-per-second pass. With 10 entries and
     * cursor 0, one pass handles indices 0–7 and the next handles 8, 9 and then 0–5.
     */
    public static final int STEPS_PER_SECOND = 8;

    /**
     * Who disarmed a plate; NONE covers a plate that belongs to no sect, or a missing player or
     * server level.
     */
    public enum Disarm { NONE, ELDER, MEMBER, OUTSIDER }
    /**
     * Carries the classification from beforeManualDisarm to afterManualDisarm; sect is null
     * exactly when actor is NONE.
     */
    public record Decision(Disarm actor, @Nullable String sect) { public @Nullable String sect() { return sect; } }

    private final SectSavedData data;
    /**
     * Active discipline records per sect id, then per member UUID; a sect's inner map is dropped
     * once it becomes empty.
     */
    private final Map<String, Map<UUID, Discipline>> discipline = new LinkedHashMap<>();
    /**
     * Pending reopen entries keyed by key(dim, pos); insertion order fixes the round-robin order
     * used by tick.
     */
    private final Map<String, Reopen> reopen = new LinkedHashMap<>();
    /**
     * Reverse index from an assigned worker's UUID to its reopen key. It is not saved and load
     * clears it, so assignments do not survive a reload.
     */
    private final Map<UUID, String> workers = new HashMap<>();
    /**
     * Round-robin position into the reopen keys; it only increases and is reduced with floorMod,
     * so wrapping past Integer.MAX_VALUE still yields a valid index.
     */
    private int cursor;
    /**
     * Game time at or after which tick runs the next legacy scan; it starts at zero, so the first
     * qualifying tick scans.
     */
    private long nextLegacy;

    /**
     * start and until are game times, and outside is when the member was first seen outside the
     * protected range (-1 while inside). plate is the packed position of the disarmed plate and
     * dim is its dimension id.
     */
    private static final class Discipline {
        long start, until, outside = -1, plate; String dim = "";
    }

    /**
     * since is when the stop was first noted, nextTry the earliest time step may act, and assigned
     * when the current worker was picked. stand caches the standing spot by the plate, fails
     * counts failed activations, and last holds a short reason code for the latest state.
     */
    private static final class Reopen {
        String sect = "", dim = ""; BlockPos pos = BlockPos.f_121853_; long since, nextTry, assigned;
        @Nullable UUID worker; int fails; String last = ""; @Nullable BlockPos stand;
    }

    public SectArrayGuard274(SectSavedData data) { this.data = data; }

    /**
     * Rebuilds both maps from NBT and empties the worker index. Discipline rows whose key is not a
     * valid UUID are skipped, and a missing Outside value becomes -1.
     */
    public void load(CompoundTag n) {
        discipline.clear(); reopen.clear(); workers.clear();
        CompoundTag d = n.m_128469_("Discipline");
        for (String sect : d.m_128431_()) {
            CompoundTag rows = d.m_128469_(sect);
            for (String key : rows.m_128431_()) try {
                CompoundTag row = rows.m_128469_(key); Discipline rec = new Discipline();
                rec.start = row.m_128454_("Start"); rec.until = row.m_128454_("Until");
                rec.outside = row.m_128441_("Outside") ? row.m_128454_("Outside") : -1; rec.plate = row.m_128454_("Plate");
                rec.dim = row.m_128461_("Dim"); discipline.computeIfAbsent(sect, k -> new LinkedHashMap<>()).put(UUID.fromString(key), rec);
            } catch (IllegalArgumentException ignored) {}
        }
        // Reopen entries are read without worker, assignment time or stand, so each restored entry
        // waits for step to pick a new worker. Rows with an empty sect or dimension are dropped.
        for (Tag t : n.m_128437_("Reopen", 10)) {
            CompoundTag row = (CompoundTag) t; Reopen r = new Reopen();
            r.sect = row.m_128461_("Sect"); r.dim = row.m_128461_("Dim"); r.pos = BlockPos.m_122022_(row.m_128454_("Pos"));
            r.since = row.m_128454_("Since"); r.nextTry = row.m_128454_("NextTry"); r.fails = row.m_128451_("Fails"); r.last = row.m_128461_("Last");
            if (!r.sect.isEmpty() && !r.dim.isEmpty()) reopen.put(key(r.dim, r.pos), r);
        }
    }

    /**
     * Outside is written even when it is -1, and load reads it back unchanged; sects with no
     * records are omitted.
     */
    public CompoundTag save() {
        CompoundTag n = new CompoundTag(); n.m_128405_("Schema", 1); CompoundTag d = new CompoundTag();
        discipline.forEach((sect, rows) -> { CompoundTag out = new CompoundTag(); rows.forEach((u, rec) -> {
            CompoundTag row = new CompoundTag(); row.m_128356_("Start", rec.start); row.m_128356_("Until", rec.until);
            row.m_128356_("Outside", rec.outside); row.m_128356_("Plate", rec.plate); row.m_128359_("Dim", rec.dim); out.m_128365_(u.toString(), row);
        }); if (!out.m_128456_()) d.m_128365_(sect, out); }); n.m_128365_("Discipline", d);
        ListTag list = new ListTag(); for (Reopen r : reopen.values()) {
            CompoundTag row = new CompoundTag(); row.m_128359_("Sect", r.sect); row.m_128359_("Dim", r.dim); row.m_128356_("Pos", r.pos.m_121878_());
            row.m_128356_("Since", r.since); row.m_128356_("NextTry", r.nextTry); row.m_128405_("Fails", r.fails); row.m_128359_("Last", r.last); list.add(row);
        } n.m_128365_("Reopen", list); return n;
    }

    /**
     * Joins the dimension id and the plate's packed long position with "|", so the same position
     * in two dimensions gives two distinct keys.
     */
    private static String key(String dim, BlockPos pos) { return dim + "|" + pos.m_121878_(); }
    /**
     * True while the member is assigned as a reopen worker; a null UUID gives false.
     */
    public boolean busy(UUID member) { return member != null && workers.containsKey(member); }
    /**
     * The GameTest-only mutators throw IllegalStateException outside a GameTest server.
     */
    public void markWorkerForGameTest(UUID member) { if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException("GameTest only"); workers.put(member, "gametest274"); }
    public void clearWorkerForGameTest(UUID member) { if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException("GameTest only"); workers.remove(member); }
    public boolean disciplined(String sect, UUID member) { Map<UUID, Discipline> rows = discipline.get(sect); return rows != null && member != null && rows.containsKey(member); }
    public int reopenCountForGameTest() { return reopen.size(); }
    public boolean reopenQueuedForGameTest(ServerLevel level, BlockPos pos) { return reopen.containsKey(key(level.m_46472_().m_135782_().toString(), pos)); }
    @Nullable public UUID reopenWorkerForGameTest(ServerLevel level, BlockPos pos) { Reopen r = reopen.get(key(level.m_46472_().m_135782_().toString(), pos)); return r == null ? null : r.worker; }
    public String reopenLastForGameTest(ServerLevel level, BlockPos pos) { Reopen r = reopen.get(key(level.m_46472_().m_135782_().toString(), pos)); return r == null ? "" : r.last; }
    public long reopenNextTryForGameTest(ServerLevel level, BlockPos pos) { Reopen r = reopen.get(key(level.m_46472_().m_135782_().toString(), pos)); return r == null ? -1 : r.nextTry; }
    /**
     * Zeroing nextLegacy as well makes the next once-per-second tick also run the legacy scan.
     */
    public void forceReopenNowForGameTest(ServerLevel level, BlockPos pos) { Reopen r = reopen.get(key(level.m_46472_().m_135782_().toString(), pos)); if (r != null) { r.nextTry = 0; nextLegacy = 0; } }
    public void forceLegacyScanForGameTest() { nextLegacy = 0; }
    public long disciplineUntilForGameTest(String sect, UUID member) { Map<UUID, Discipline> r = discipline.get(sect); Discipline d = r == null ? null : r.get(member); return d == null ? -1 : d.until; }
    public void shiftDisciplineForGameTest(String sect, UUID member, long delta, long outsideSince) { Map<UUID, Discipline> r = discipline.get(sect); Discipline d = r == null ? null : r.get(member); if (d != null) { d.start += delta; d.until += delta; d.outside = outsideSince; } }

    /**
     * Resolves the owning sect. A live sect in this dimension whose protection core or linked
     * storage plate sits exactly at pos wins first. Otherwise pos must lie inside exactly one
     * sect; none or several give null.
     */
    @Nullable public String plateSect(ServerLevel level, BlockPos pos) {
        String dim = level.m_46472_().m_135782_().toString();
        for (String id : data.liveSectIds()) if (dim.equals(data.sectDimension(id))
                && (pos.equals(data.protectionCore(id)) || pos.equals(data.linkedStoragePlateOf(id)))) return id;
        List<String> containing = data.sectsContaining(level, pos);
        return containing.size() == 1 ? containing.get(0) : null;
    }

    /**
     * Runs before the plate is turned off. It records the manual deactivation on the plate, with
     * the flag true only for an elder or a sect-less plate, and returns the Decision that
     * afterManualDisarm expects.
     */
    public static Decision beforeManualDisarm(ServerPlayer player, FormationCorePlateBlockEntity plate) {
        if (player == null || !(plate.m_58904_() instanceof ServerLevel level)) return new Decision(Disarm.NONE, null);
        SectSavedData data = SectSavedData.get(level);
        String sect = data.arrayGuard.plateSect(level, plate.m_58899_());
        if (sect == null) {
            plate.markManualDeactivation(true, player.m_20148_());
            return new Decision(Disarm.NONE, null);
        }
        // Any classification other than ELDER or MEMBER is treated as an outsider.
        Disarm actor = switch (SectGuardResponse274.classify(data, sect, player)) {
            case ELDER -> Disarm.ELDER;
            case MEMBER -> Disarm.MEMBER;
            default -> Disarm.OUTSIDER;
        };
        plate.markManualDeactivation(actor == Disarm.ELDER, player.m_20148_());
        return new Decision(actor, sect);
    }

    /**
     * Runs after the plate is off; elder and NONE decisions do nothing here. Members get a
     * discipline record, and outsiders trigger the guard response, a red chat warning and a tower
     * event.
     */
    public static void afterManualDisarm(ServerPlayer player, FormationCorePlateBlockEntity plate, Decision decision) {
        if (decision == null || decision.sect() == null || !(plate.m_58904_() instanceof ServerLevel level)) return;
        SectSavedData data = SectSavedData.get(level);
        String sect = decision.sect(); long now = level.m_7654_().m_129783_().m_46467_();
        String name = data.sectNameOf(sect);
        Component sectName = name == null ? Component.m_237119_() : SectNameGenerator.display(name);
        switch (decision.actor()) {
            case MEMBER -> data.arrayGuard.discipline(level, sect, player, plate.m_58899_(), sectName);
            case OUTSIDER -> {
                SectGuardResponse274.outsider(level, data, sect, player, false,
                        SectGuardResponse274.sectGuards(level, data, sect));
                player.m_5661_(Component.m_237110_("sect.tower274.disarm.outsider", sectName)
                        .m_130940_(ChatFormatting.RED), false);
                data.recordTowerEvent(sect, now, "disarm_outsider",
                        player.m_36316_().getName(), SectRole.NONE, plate.m_58899_().m_123344_(), 0);
            }
            default -> { }
        }
    }

    /**
     * Starts the member's record, replacing any earlier one, for 6000 ticks from now, and makes
     * every guard returned by sectGuards target the player. The 300 in the message is the same
     * span in seconds.
     */
    private void discipline(ServerLevel level, String sect, ServerPlayer player, BlockPos plate, Component sectName) {
        long now = level.m_7654_().m_129783_().m_46467_(); Discipline rec = new Discipline();
        rec.start = now; rec.until = now + DISCIPLINE_TICKS; rec.plate = plate.m_121878_(); rec.dim = level.m_46472_().m_135782_().toString();
        discipline.computeIfAbsent(sect, k -> new LinkedHashMap<>()).put(player.m_20148_(), rec); data.m_77762_();
        for (WanderingCultivatorEntity npc : SectGuardResponse274.sectGuards(level, data, sect)) npc.m_6710_(player);
        player.m_5661_(Component.m_237110_("sect.tower274.discipline.start", sectName, 300).m_130940_(ChatFormatting.RED), false);
        data.recordTowerEvent(sect, now, "discipline", data.memberName(sect, player.m_20148_()),
                data.memberRole(sect, player.m_20148_()), plate.m_123344_(), 0);
    }

    /**
     * Does nothing if the member has no record. Otherwise it clears hostility and any current
     * target on guards in the sect's dimension, and tells the player unless the reason is death.
     */
    private void endDiscipline(MinecraftServer server, String sect, UUID member, String reason) {
        Map<UUID, Discipline> rows = discipline.get(sect); if (rows == null || rows.remove(member) == null) return;
        if (rows.isEmpty()) discipline.remove(sect); data.m_77762_();
        for (ServerLevel level : server.m_129785_()) {
            if (!level.m_46472_().m_135782_().toString().equals(data.sectDimension(sect))) continue;
            for (WanderingCultivatorEntity npc : SectGuardResponse274.sectGuards(level, data, sect)) {
                SectGuardResponse274.release(npc.m_20148_(), member);
                npc.clearHostilityTowardPlayer(member);
                if (npc.m_5448_() != null && npc.m_5448_().m_20148_().equals(member)) npc.m_6710_(null);
            }
        }
        ServerPlayer player = server.m_6846_().m_11259_(member);
        if (player != null && !reason.equals("death")) player.m_5661_(
                Component.m_237115_("sect.tower274.discipline.end").m_130940_(ChatFormatting.GRAY), false);
        TeldavoCultivationMod.LOGGER.info("[ARRAY-GUARD274] discipline ended sect={} member={} reason={}", sect, member, reason);
    }

    /**
     * Iterates a copy of the sect keys because endDiscipline may remove a sect's entry during the
     * loop.
     */
    public void death(MinecraftServer server, UUID member) {
        if (server == null || member == null) return;
        for (String sect : new ArrayList<>(discipline.keySet())) if (disciplined(sect, member))
            endDiscipline(server, sect, member, "death");
    }

    /**
     * Static entry for plate stops; it routes to the level's SectSavedData instance, so the reopen
     * queue lives with the sect data.
     */
    public static void deactivated(ServerLevel level, FormationCorePlateBlockEntity plate, boolean protection, boolean authorized) {
        if (!level.m_7654_().m_18695_()) return;
        SectSavedData data = SectSavedData.get(level);
        data.arrayGuard.noteStop(level, plate.m_58899_(), protection, authorized);
    }

    /**
     * An authorized stop, or a stop of a non-protection plate, cancels any pending reopen. An
     * unauthorized protection stop on a plate with a resolvable sect creates an entry, or reuses
     * an existing one and keeps its original since.
     */
    private void noteStop(ServerLevel level, BlockPos pos, boolean protection, boolean authorized) {
        String key = key(level.m_46472_().m_135782_().toString(), pos);
        if (authorized || !protection) { removeReopen(key); return; }
        String sect = plateSect(level, pos); if (sect == null) return;
        long now = level.m_7654_().m_129783_().m_46467_(); Reopen r = reopen.get(key);
        if (r == null) { r = new Reopen(); r.sect = sect; r.dim = level.m_46472_().m_135782_().toString(); r.pos = pos.m_7949_(); r.since = now; reopen.put(key, r); }
        r.nextTry = now + 20; data.m_77762_(); // 一秒后再尝试复阵
    }

    /**
     * Also frees the worker index entry, so busy() returns false for that worker.
     */
    private void removeReopen(String key) {
        Reopen r = reopen.remove(key); if (r == null) return;
        if (r.worker != null) workers.remove(r.worker); data.m_77762_();
    }

    /**
     * Detaches the worker and the cached stand, then reschedules; a null last keeps the previous
     * reason.
     */
    private void releaseWorker(Reopen r, long nextTry, String last) {
        if (r.worker != null) workers.remove(r.worker); r.worker = null; r.stand = null; r.nextTry = nextTry; if (last != null) r.last = last; data.m_77762_();
    }

    /**
     * Linear search by dimension id. It returns null when no loaded level matches, which leaves
     * reopen entries waiting.
     */
    @Nullable private static ServerLevel level(MinecraftServer server, String dim) {
        for (ServerLevel level : server.m_129785_()) if (level.m_46472_().m_135782_().toString().equals(dim)) return level;
        return null;
    }

    /**
     * Work happens only on game times divisible by 20. Discipline is handled first, then up to
     * STEPS_PER_SECOND reopen steps over a key snapshot, then the legacy scan when due. A snapshot
     * key removed earlier in the same pass finds no entry and is skipped.
     */
    public void tick(MinecraftServer server) {
        long now = server.m_129783_().m_46467_(); if (now % 20 != 0) return;
        tickDiscipline(server, now);
        if (!reopen.isEmpty()) {
            ArrayList<String> keys = new ArrayList<>(reopen.keySet());
            for (int i = 0; i < Math.min(STEPS_PER_SECOND, keys.size()); i++)
                step(server, keys.get(Math.floorMod(cursor++, keys.size())), now);
        }
        if (now >= nextLegacy) { nextLegacy = now + LEGACY_SCAN; discoverLegacy(server, now); }
    }

    /**
     * Copies keys and entries because endDiscipline removes from these maps. Checks run in order:
     * left the sect, expired, offline (skipped, though until is absolute so time keeps running),
     * dead, then range. Example: first seen outside at 1000 and still outside at 1600 gives 1600 −
     * 1000 = 600, ending with "outside"; stepping back inside before then resets outside to -1.
     */
    private void tickDiscipline(MinecraftServer server, long now) {
        for (String sect : new ArrayList<>(discipline.keySet())) {
            Map<UUID, Discipline> rows = discipline.get(sect); if (rows == null) continue;
            for (Map.Entry<UUID, Discipline> e : new ArrayList<>(rows.entrySet())) {
                UUID member = e.getKey(); Discipline rec = e.getValue();
                if (data.memberRole(sect, member) == SectRole.NONE) { endDiscipline(server, sect, member, "left"); continue; }
                if (now >= rec.until) { endDiscipline(server, sect, member, "expired"); continue; }
                ServerPlayer player = server.m_6846_().m_11259_(member); if (player == null) continue;
                if (!player.m_6084_()) { endDiscipline(server, sect, member, "death"); continue; }
                boolean inside = player.m_284548_().m_46472_().m_135782_().toString().equals(data.sectDimension(sect))
                        && data.insideProtectedRange(player.m_284548_(), sect, player.m_20183_());
                if (inside) {
                    if (rec.outside >= 0) { rec.outside = -1; data.m_77762_(); }
                } else if (rec.outside < 0) { rec.outside = now; data.m_77762_(); }
                else if (now - rec.outside >= OUTSIDE_LIMIT) endDiscipline(server, sect, member, "outside");
            }
        }
    }

    /**
     * The entry is removed when the sect is gone, the block is no longer a core plate, the plate
     * is already active, or its stop is marked Authorized. An unloaded level or chunk only defers
     * the entry.
     */
    private void step(MinecraftServer server, String key, long now) {
        Reopen r = reopen.get(key); if (r == null) return;
        if (!data.liveSectIds().contains(r.sect)) { removeReopen(key); return; }
        ServerLevel level = level(server, r.dim); if (level == null) return;
        if (!ChunkResidency.isResident(level, r.pos)) return;
        if (!(ChunkResidency.residentBlockEntity(level, r.pos) instanceof FormationCorePlateBlockEntity plate)) {
            removeReopen(key); return;
        }
        if (plate.isActivated()) { removeReopen(key); return; }
        CompoundTag stop = plate.deactivation();
        if (stop != null && stop.m_128471_("Authorized")) { removeReopen(key); return; }
        int recovering = plate.getProtectionRecoveryTicks();
        // While the plate recovers, the worker is released and nextTry is pushed to the end of
        // recovery. Example: now 2000, recovering 100 and nextTry 2020 gives nextTry 2100 with
        // reason recovering. If no worker is held and nextTry is already later, nothing changes.
        if (recovering > 0) {
            if (r.worker != null || r.nextTry < now + recovering)
                releaseWorker(r, now + recovering, "recovering");
            return;
        }
        if (now < r.nextTry) return;

        // A held worker is kept while it is alive in this level, not in soul state, still in the
        // sect and within WALK_LIMIT of its assignment. Otherwise it is released and a replacement
        // is picked in the same step.
        if (r.worker != null) {
            if (level.m_8791_(r.worker) instanceof WanderingCultivatorEntity w && w.m_6084_() && !w.isNpcSoulState()
                    && r.sect.equals(w.getSectId()) && now - r.assigned <= WALK_LIMIT) return;
            releaseWorker(r, now, "worker_lost");
        }
        WanderingCultivatorEntity worker = pickWorker(level, r.sect, r.pos);
        // Without a candidate, the entry waits 200 ticks and records no_worker.
        if (worker == null) { r.nextTry = now + NO_WORKER_RETRY; r.last = "no_worker"; data.m_77762_(); return; }
        // Clears the worker's current movement and rest pose so the per-entity tick can walk it;
        // the stand is computed there.
        r.worker = worker.m_20148_(); r.assigned = now; r.stand = null; workers.put(worker.m_20148_(), key); data.m_77762_();
        worker.m_21573_().m_26573_(); worker.endWorkRestPose();
        TeldavoCultivationMod.LOGGER.info("[ARRAY-GUARD274] reopen walker sect={} plate={} worker={}", r.sect, r.pos.m_123344_(), worker.m_20148_());
    }

    /**
     * Candidates come from a box around the sect centre, max(96, sectRadius + 64) wide
     * horizontally and 96 vertically; a sect radius of 20 gives 96 and one of 50 gives 114. Each
     * must be a live sect member with no target, free of trading, breakthrough, journeys,
     * performances, control suppression, absence and exclusive duty. No sect centre gives null.
     */
    @Nullable private WanderingCultivatorEntity pickWorker(ServerLevel level, String sect, BlockPos plate) {
        BlockPos center = data.sectCenterFor(sect); if (center == null) return null;
        double radius = Math.max(96.0, data.sectRadius(sect) + 64.0);
        List<WanderingCultivatorEntity> list = level.m_6443_(WanderingCultivatorEntity.class,
                new AABB(center).m_82377_(radius, 96.0, radius), n -> n.m_6084_() && !n.isNpcSoulState() && sect.equals(n.getSectId())
                        && n.m_5448_() == null && !n.isTradingFreeze() && !n.isNpcBreakingThrough() && !n.isOnSectJourney()
                        && !n.isSectPerformanceActive() && !n.m_20159_() && !n.isCombatActionSuppressedByControl()
                        && data.memberRole(sect, n.m_20148_()) != SectRole.NONE && !data.memberAway(sect, n.m_20148_())
                        && !data.hasExclusiveDuty(n.m_20148_(), n));
        // 护山弟子优先，其次按离阵盘距离，最后按UUID保证顺序稳定
        list.sort(Comparator.comparingInt((WanderingCultivatorEntity n) -> n.getSectRole() == SectRole.GUARD_DISCIPLE ? 0 : 1)
                .thenComparingDouble(n -> n.m_20238_(Vec3.m_82512_(plate))).thenComparing(n -> n.m_20148_().toString()));
        return list.isEmpty() ? null : list.get(0);
    }

    @Nullable public WanderingCultivatorEntity pickWorkerForGameTest(ServerLevel level, String sect, BlockPos plate) {
        if (!ForgeGameTestHooks.isGametestServer()) throw new IllegalStateException("GameTest only");
        return pickWorker(level, sect, plate);
    }

    /**
     * Queues protection cores of non-player-led sects whose plate is loaded, off, has no
     * deactivation record and has stored linked flags. nextTry is set to now so the next pass can
     * step the entry, and keys already queued are skipped.
     */
    private void discoverLegacy(MinecraftServer server, long now) {
        for (String sect : data.liveSectIds()) {
            BlockPos core = data.protectionCore(sect);
            if (core == null || !data.sectHasProtectionArray(sect) || data.playerLed(sect)) continue;
            ServerLevel level = level(server, data.sectDimension(sect)); if (level == null || !ChunkResidency.isResident(level, core)) continue;
            String key = key(level.m_46472_().m_135782_().toString(), core); if (reopen.containsKey(key)) continue;
            if (!(ChunkResidency.residentBlockEntity(level, core) instanceof FormationCorePlateBlockEntity plate) || plate.isActivated()
                    || plate.deactivation() != null || !plate.hasStoredLinkedFlags()) continue;
            Reopen r = new Reopen(); r.sect = sect; r.dim = level.m_46472_().m_135782_().toString();
            r.pos = core.m_7949_(); r.since = now; r.nextTry = now; r.last = "legacy"; reopen.put(key, r); data.m_77762_();
        }
    }

    /**
     * Per-entity hook. true means the NPC is walking to the plate under this code's control; false
     * lets other behaviour run. A stale index entry, whose reopen entry is gone or names another
     * worker, is removed.
     */
    public boolean tick(WanderingCultivatorEntity n) {
        String key = workers.get(n.m_20148_()); if (key == null) return false;
        Reopen r = reopen.get(key); if (r == null || !n.m_20148_().equals(r.worker)) { workers.remove(n.m_20148_()); return false; }
        // In another dimension, with a target, under control suppression or frozen by trading, the
        // NPC stays assigned but acts on nothing here, while its assignment keeps ageing toward
        // WALK_LIMIT.
        if (!(n.m_9236_() instanceof ServerLevel level) || !level.m_46472_().m_135782_().toString().equals(r.dim)
                || n.m_5448_() != null || n.isCombatActionSuppressedByControl() || n.isTradingFreeze()) return false;
        // A walk longer than 2400 ticks frees the worker and waits 1200 ticks before the next try.
        long now = level.m_7654_().m_129783_().m_46467_(); if (now - r.assigned > WALK_LIMIT) {
            releaseWorker(r, now + RETRY, "walk_timeout"); return false;
        }
        // While the plate's block entity is not resident as a core plate, the NPC is kept but does
        // nothing toward activation.
        if (!(ChunkResidency.residentBlockEntity(level, r.pos) instanceof FormationCorePlateBlockEntity plate)) return true;
        if (plate.isActivated()) { removeReopen(key); return false; }
        // The stand position is found once per assignment and cached; if none is found, the worker
        // is freed with reason no_stand.
        if (r.stand == null) {
            r.stand = SectLabor.standAt(level, r.pos);
            if (r.stand == null) { releaseWorker(r, now + RETRY, "no_stand"); return false; }
        }
        if (!SectLabor.approach(n, r.stand)) return true;
        // On arrival the NPC faces the plate centre and uses its main hand, then re-checks
        // recovery before activating.
        Vec3 look = Vec3.m_82512_(r.pos); n.m_21563_().m_24946_(look.f_82479_, look.f_82480_, look.f_82481_); n.m_21011_(InteractionHand.MAIN_HAND, true);
        int recovering = plate.getProtectionRecoveryTicks();
        if (recovering > 0) { releaseWorker(r, now + recovering, "recovering"); return false; }
        // Success logs a tower event with the accumulated fail count and removes the entry. Any
        // other result increments fails and retries after 1200 ticks, with the result kind's name
        // stored as last.
        FormationCorePlateBlockEntity.ActivationResult result = plate.tryActivate();
        if (result.kind() == FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS) {
            data.recordTowerEvent(r.sect, now, "reopen", data.memberName(r.sect, n.m_20148_()),
                    n.getSectRole(), r.pos.m_123344_(), r.fails);
            TeldavoCultivationMod.LOGGER.info("[ARRAY-GUARD274] reopened sect={} plate={} by={} fails={}", r.sect, r.pos.m_123344_(), n.m_20148_(), r.fails);
            removeReopen(key); return false;
        }
        r.fails++; releaseWorker(r, now + RETRY, result.kind().name()); return false;
    }
}
