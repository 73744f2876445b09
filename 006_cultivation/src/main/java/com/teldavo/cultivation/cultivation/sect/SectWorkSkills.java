/*
 * Tracks each sect member's work talents and fatigue in a saved compound tag, and steers tired NPC
 * workers to sit at sect rest places. The first call to account for a member after a load
 * validates that member's record. Later calls return it as stored. Every 20 ticks, sample raises
 * or lowers fatigue and toggles the Rest flag between the TIRED and RESUME thresholds. While
 * controls holds, RestGoal calls tick once per goal tick; tick finds a free rest place under a
 * per-tick search budget, walks to a spot beside it, claims it and sits. release undoes the claim
 * and the seated pose. Per-entity movement state lives in a WeakHashMap keyed by the entity.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.SeatEntity;
import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.tianji.TianjiCultivationRank;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class SectWorkSkills {
    /**
     * id() is the lowercase constant name and serves as the key inside each member's Talents tag.
     */
    public enum Skill { HERBAL, MINING, ALCHEMY, REFINING, COMBAT, TEACHING, BUSINESS, ENDURANCE; public String id(){return name().toLowerCase(Locale.ROOT);} }
    /**
     * Fatigue ranges from 0 to MAX; reaching TIRED sets Rest, and Rest is cleared only at or below
     * RESUME, so a worker rests through 6000 points before working again.
     */
    public static final int TIRED = 8000;
    public static final int RESUME = 2000;
    public static final int MAX = 10000;

    private final SectSavedData data;
    /**
     * Holds a Members compound keyed by UUID string, plus the Schema stamp written by save.
     */
    private CompoundTag root = new CompoundTag();
    /**
     * Ids whose records were already validated since the last load; account skips validation for
     * these.
     */
    private final Set<UUID> validated = new HashSet<>();
    private final Map<WanderingCultivatorEntity, Runtime> bodies = new WeakHashMap<>();
    /**
     * Shared search budget: the tick it applies to, its start time in nanoseconds and the searches
     * already counted in it.
     */
    private long budgetTick = -1L;
    private long budgetStart;
    private int used;

    public SectWorkSkills(SectSavedData data) { this.data = data; }
    /**
     * Copies the tag and drops both caches, so every member is revalidated on next access and no
     * stale movement state survives.
     */
    public void load(CompoundTag tag) { this.root = tag.m_6426_(); bodies.clear(); validated.clear(); }
    /**
     * Returns a copy, so later edits by the caller don't reach root.
     */
    public CompoundTag save() { root.m_128405_("Schema", 1); return root.m_6426_(); }

    /**
     * Creates the member record on first use and marks data dirty; validation runs only the first
     * time an id is seen after load.
     */
    public CompoundTag account(UUID id) {
        String key = id.toString();
        if (!root.m_128425_("Members", 10)) root.m_128365_("Members", new CompoundTag());
        CompoundTag all = root.m_128469_("Members");
        if (!all.m_128425_(key, 10)) { all.m_128365_(key, new CompoundTag()); data.m_77762_(); }
        CompoundTag person = all.m_128469_(key);
        if (!validated.add(id)) return person;
        // Keep at most three valid talents, then fill up to three from a seed fixed per member.
        CompoundTag talents = person.m_128469_("Talents");
        CompoundTag fixed = new CompoundTag();
        int count = 0;
        // Talents are scanned in enum order; count++ runs only for values 1..5 because of
        // short-circuiting, so e.g. HERBAL=2, MINING=7, ALCHEMY=3 keeps HERBAL and ALCHEMY and
        // drops MINING.
        for (Skill skill : Skill.values()) if (talents.m_128451_(skill.id()) >= 1 && talents.m_128451_(skill.id()) <= 5 && count++ < 3) fixed.m_128405_(skill.id(), talents.m_128451_(skill.id()));
        // The seed depends only on the UUID, so a member's filled-in talents come out the same on
        // every validation.
        Random random = new Random(id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 23) ^ 0x3755A17L);
        ArrayList<Skill> choices = new ArrayList<>(List.of(Skill.values()));
        Collections.shuffle(choices, random);
        for (Skill skill : choices) {
            // A level is drawn for every shuffled skill, used or not, so each position in the
            // shuffle always gets the same level from the seed.
            int level = 1 + random.nextInt(5);
            if (fixed.m_128440_() < 3 && !fixed.m_128441_(skill.id())) fixed.m_128405_(skill.id(), level);
        }
        // Writes and marks dirty only when the talents changed.
        if (!fixed.equals(talents)) { person.m_128365_("Talents", fixed); data.m_77762_(); }
        int fatigue = Math.max(0, Math.min(MAX, person.m_128451_("Fatigue")));
        if (fatigue != person.m_128451_("Fatigue")) { person.m_128405_("Fatigue", fatigue); data.m_77762_(); }
        return person;
    }

    /**
     * Returns 0 for a skill the member has no talent in, since a missing int reads as 0.
     */
    public int level(UUID id, Skill skill) { return account(id).m_128469_("Talents").m_128451_(skill.id()); }

    /**
     * Floor is 2 when the rank score reaches that of a fresh Foundation Building cultivator, else
     * 1; qiLayer only counts while still in Qi Refining.
     */
    public static int enduranceFloor(Realm realm, int tribulations, long qiLayer) {
        return TianjiCultivationRank.score(realm, tribulations, realm == Realm.QI_REFINING ? qiLayer : 0L)
                >= TianjiCultivationRank.score(Realm.FOUNDATION_BUILDING, 0, 0L) ? 2 : 1;
    }

    public int endurance(WanderingCultivatorEntity worker) {
        return Math.max(level(worker.m_20148_(), Skill.ENDURANCE),
                enduranceFloor(worker.getRealm(), worker.getLooseImmortalTribulations(), worker.qiLayer()));
    }

    /**
     * True either while the hysteresis Rest flag is set or once fatigue has reached TIRED.
     */
    public boolean needsRest(UUID id) { CompoundTag a = account(id); return a.m_128471_("Rest") || a.m_128451_("Fatigue") >= TIRED; }

    /**
     * workedUntil is set 21 ticks ahead, just over the 20-tick sampling gap, so a single markWork
     * is still seen by the next sample.
     */
    public void markWork(WanderingCultivatorEntity worker) {
        if (worker.m_9236_() instanceof ServerLevel && data.laborMemberLiving(worker.getSectId(), worker.m_20148_()))
            bodies.computeIfAbsent(worker, ignored -> new Runtime()).workedUntil = worker.m_9236_().m_46467_() + 21L;
    }

    private boolean safe(WanderingCultivatorEntity worker) {
        return worker.m_6084_() && !worker.isNpcSoulState() && !worker.m_21525_() && !worker.m_5803_()
                && !worker.getSectId().isEmpty() && worker.m_5448_() == null && !worker.isTradingFreeze()
                && !worker.isOnSectJourney() && !worker.isSectPerformanceActive() && !worker.isSiegeHomeRoutineSuppressed()
                && !worker.isCombatActionSuppressedByControl() && !worker.isSectPitEscapeActive()
                && data.laborMemberLiving(worker.getSectId(), worker.m_20148_());
    }

    /**
     * Rest takes over only from a safe worker that needs rest and is not held by trade,
     * expedition, tower trial, welcome or diplomacy.
     */
    public boolean controls(WanderingCultivatorEntity worker) {
        return safe(worker) && needsRest(worker.m_20148_()) && !data.trade.busy(worker.m_20148_())
                && !data.expedition.busy(worker.m_20148_()) && !data.towerTrial.carrying(worker.m_20148_())
                && !data.welcome.busy(worker.m_20148_()) && !data.diplomacy.ordered(worker.m_20148_());
    }

    /**
     * Counts as resting only when the seat's cushion is still a valid work rest place for the
     * worker's sect.
     */
    private boolean resting(WanderingCultivatorEntity worker, ServerLevel world) {
        return worker.m_20202_() instanceof SeatEntity seat && seat.m_20363_(worker) && data.validWorkRest(world, worker.getSectId(), seat.cushionPosition());
    }

    // Updates fatigue at most once every 20 ticks: recovers while seated or stranded, grows while working or patrolling.
    private void sample(WanderingCultivatorEntity worker, ServerLevel world, Runtime state) {
        long now = world.m_46467_();
        // The first sample, or a clock that went backwards, only sets the baseline without
        // changing fatigue.
        if (state.sample < 0L || now < state.sample) { state.sample = now; return; }
        if (now - state.sample < 20L) return;
        state.sample = now;
        CompoundTag account = account(worker.m_20148_());
        int before = account.m_128451_("Fatigue");
        int after = before;
        // Per 20 ticks: seated recovery is the facility speed percent; a resting worker stranded
        // with no_home or no_path recovers 25; working or day patrol adds 20 - 2*(endurance-1),
        // e.g. +20 at endurance 1 (8000 ticks of samples from 0 to TIRED) and +12 at endurance 5.
        if (resting(worker, world)) after = Math.max(0, before - data.facilities.speedPercent(world, worker.getSectId(), ((SeatEntity) worker.m_20202_()).cushionPosition()));
        else if (account.m_128471_("Rest") && state.workedUntil < now && (account.m_128461_("Status").equals("no_home") || account.m_128461_("Status").equals("no_path")))
            after = Math.max(0, before - 25);
        else if (state.workedUntil >= now || worker.getSectDailyActivity() == SectDailyScheduleRules.Activity.DAY_PATROL)
            after = Math.min(MAX, before + 20 - 2 * (endurance(worker) - 1));
        if (after != before) { account.m_128405_("Fatigue", after); data.m_77762_(); }
        if (after >= TIRED && !account.m_128471_("Rest")) { account.m_128379_("Rest", true); data.m_77762_(); }
        // Leaving rest releases the seat so the worker can return to labor.
        if (after <= RESUME && account.m_128471_("Rest")) { account.m_128379_("Rest", false); data.m_77762_(); release(worker); }
    }

    /**
     * Returns whether rest controls the worker this tick; the rest-place search and seating run
     * only inside the branch below.
     */
    public boolean tick(WanderingCultivatorEntity worker) {
        if (!(worker.m_9236_() instanceof ServerLevel world)) return false;
        if (!safe(worker)) { release(worker); return false; }
        Runtime state = bodies.computeIfAbsent(worker, ignored -> new Runtime());
        long now = world.m_46467_();
        // Repeated calls within the same game tick reuse the first result and don't resample.
        if (state.handled == now) return state.result;
        state.handled = now; state.result = false;
        sample(worker, world, state);
        if (!controls(worker)) {
            // WorkRest375 marks a worker seated by this class; it is released once rest no longer
            // controls it.
            if (worker.getPersistentData().m_128471_("WorkRest375")) release(worker);
            return false;
        }
        state.result = true;
        if (worker.m_20159_() || worker.enforceSectJourneyGroundMovement()) {
            CompoundTag account = account(worker.m_20148_());
            // Setting Rest here holds the worker in rest until fatigue falls to RESUME.
            if (!account.m_128471_("Rest")) { account.m_128379_("Rest", true); data.m_77762_(); }
            // Spread the search over ticks per worker, and cap searches per server tick by count and time.
            if (Math.floorMod(now + Objects.hash(worker.m_20148_(), now / 200L), 20) != 0) return true;
            // The phase offset above changes every 200 ticks; the budget resets when the tick
            // changes and allows at most 8 searches or 2 ms per tick, counting even refused
            // attempts.
            long spatialNow = world.m_7654_().m_129783_().m_46467_();
            if (budgetTick != spatialNow) { budgetTick = spatialNow; used = 0; budgetStart = System.nanoTime(); }
            if (++used > 8 || System.nanoTime() - budgetStart > 2_000_000L) return true;
            // A pending labor assignment wins: rest is dropped and the worker is handed back for
            // reassignment.
            if (SectLabor.assignmentBusy(worker)) { release(worker); account.m_128359_("Status", "returning"); SectLabor.finishForReassignment(worker); return true; }
            if (resting(worker, world)) { account.m_128359_("Status", "resting"); worker.beginWorkRestPose(); return true; }
            // Riding something that is not a valid rest seat while still flagged as seated means
            // the rest pose is stale, so it is cleared.
            if (worker.getPersistentData().m_128471_("WorkRest375") && worker.m_20159_()) release(worker);
            // Back-off set after failures: 100 ticks for no_home or no_path, 600 after repeated
            // stalls.
            if (now < state.retry) return true;
            // Drops a remembered target that is no longer valid or can no longer be claimed by
            // this worker.
            if (state.target != null && (!data.validWorkRest(world, worker.getSectId(), state.target) || !worker.canClaimWorkRest(state.target))) state.target = null;
            if (state.target == null) {
                // Standing spots beside each free rest place, nearest places first.
                LinkedHashMap<BlockPos, BlockPos> destinations = new LinkedHashMap<>();
                ArrayList<BlockPos> places = new ArrayList<>(data.workRestPlaces(world, worker.getSectId()));
                // Sorted by squared distance to the block center, nearest first, so the 32-stand
                // cap keeps the closest options.
                places.sort(Comparator.comparingDouble(pos -> worker.m_20238_(Vec3.m_82539_(pos))));
                for (BlockPos place : places) {
                    if (destinations.size() >= 32) break;
                    // Skips places another controlled worker targets, places this worker can't
                    // claim and places it marked as avoided.
                    if (!worker.canClaimWorkRest(place) || claimed(world, place, worker) || SectLabor.avoided(worker, place)) continue;
                    for (Direction side : Direction.Plane.HORIZONTAL) {
                        if (destinations.size() >= 32) break;
                        BlockPos stand = place.m_121945_(side);
                        // putIfAbsent keeps a stand shared by two places tied to the nearer place.
                        if (restStand(worker, world, stand)) destinations.putIfAbsent(stand, place);
                    }
                }
                if (destinations.isEmpty()) { account.m_128359_("Status", "no_home"); state.retry = now + 100L; worker.m_21573_().m_26573_(); return true; }
                // Within 1.5 blocks of a place's center (2.25 squared) the worker takes it
                // directly without pathing.
                for (Map.Entry<BlockPos, BlockPos> item : destinations.entrySet()) if (worker.m_20238_(Vec3.m_82539_(item.getValue())) <= 2.25D) { state.target = item.getValue(); state.stand = item.getKey(); break; }
                if (state.target == null) {
                    Path path = restPath(worker, destinations.keySet());
                    // Accepts the path only when it ends on a candidate stand, has an end node,
                    // and either reports completion or has more than two nodes ending nearer the
                    // stand than the worker's current block.
                    if (path != null && destinations.containsKey(path.m_77406_()) && path.m_77395_() != null
                            && (path.m_77403_() || path.m_77398_() > 2 && path.m_77395_().m_77288_().m_123331_(path.m_77406_()) < worker.m_20183_().m_123331_(path.m_77406_()))) {
                        state.stand = path.m_77406_();
                        state.target = destinations.get(state.stand);
                        worker.m_21573_().m_26536_(path, 0.9D);
                    }
                }
                if (state.target == null) { account.m_128359_("Status", "no_path"); state.retry = now + 100L; return true; }
                // Claiming makes canClaimWorkRest and claimed exclude this place for other
                // workers.
                worker.claimWorkRest(state.target);
            }
            account.m_128359_("Status", "walking");
            // A successful sit sets the flag that release later uses to end the pose, and clears
            // the stall count.
            if (worker.sitForWorkRest(state.target)) { worker.getPersistentData().m_128379_("WorkRest375", true); account.m_128359_("Status", "resting"); state.stalls = 0; }
            else if (state.stand != null && restStand(worker, world, state.stand)) {
                if (SectLabor.approach(worker, state.stand)) {
                    Vec3 center = Vec3.m_82539_(state.stand);
                    // Within one block of the stand center, the worker is moved straight to the
                    // center at speed 0.9.
                    if (worker.m_20238_(center) < 1.0D) worker.m_21566_().m_6849_(center.f_82479_, center.f_82480_, center.f_82481_, 0.9D);
                } else if (SectLabor.stalled(worker, state.stand)) {
                    // A stalled approach marks the place avoided and gives up the claim; two
                    // stalls in a row set no_path with a 600-tick back-off.
                    SectLabor.avoid(worker, state.target); worker.clearWorkRestClaim(); state.target = null; state.stand = null;
                    if (++state.stalls >= 2) { state.stalls = 0; account.m_128359_("Status", "no_path"); state.retry = now + 600L; worker.m_21573_().m_26573_(); }
                }
            } else { state.target = null; state.stand = null; }
            // Marks dirty after every search pass because Status may have changed.
            data.m_77762_();
        }
        return true;
    }

    private Path restPath(WanderingCultivatorEntity worker, Set<BlockPos> stands) {
        // Uses the resident navigation's rest-path builder when available, otherwise a path toward
        // any of the stands with accuracy 0.
        return worker.m_21573_() instanceof ResidentGroundPathNavigation navigation
                ? navigation.createSectRestPath(stands) : worker.m_21573_().m_26548_(stands, 0);
    }

    /**
     * A stand needs loaded chunks within radius 2, no fluid at feet and head, empty collision at
     * both, an upward-sturdy floor, no hazard at floor or feet, and room for the worker's box
     * moved to the spot's center.
     */
    private boolean restStand(WanderingCultivatorEntity worker, ServerLevel world, BlockPos pos) {
        if (!SectLabor.loadedHalo(world, pos, 2)) return false;
        BlockState feet = world.m_8055_(pos), head = world.m_8055_(pos.m_7494_()), floor = world.m_8055_(pos.m_7495_());
        return feet.m_60819_().m_76178_() && head.m_60819_().m_76178_() && feet.m_60812_(world, pos).m_83281_()
                && head.m_60812_(world, pos.m_7494_()).m_83281_() && floor.m_60783_(world, pos.m_7495_(), Direction.UP)
                && !SectJourneyRules.isHazard(floor) && !SectJourneyRules.isHazard(feet)
                && world.m_45756_(worker, worker.m_20191_().m_82383_(Vec3.m_82539_(pos).m_82546_(worker.m_20182_())));
    }

    private boolean claimed(ServerLevel world, BlockPos pos, WanderingCultivatorEntity self) {
        // Only workers with runtime entries count, and only while they are alive in the same level
        // and still under rest control.
        for (Map.Entry<WanderingCultivatorEntity, Runtime> row : bodies.entrySet()) if (row.getKey() != self && row.getKey().m_9236_() == world && row.getKey().m_6084_() && pos.equals(row.getValue().target) && controls(row.getKey())) return true;
        return false;
    }

    /**
     * Can be called repeatedly; it clears the target, the stand, the claim and, if flagged, the
     * seated pose.
     */
    public void release(WanderingCultivatorEntity worker) {
        Runtime state = bodies.get(worker);
        if (state != null) { state.target = null; state.stand = null; }
        worker.clearWorkRestClaim();
        if (worker.getPersistentData().m_128471_("WorkRest375")) { worker.getPersistentData().m_128473_("WorkRest375"); worker.endWorkRestPose(); }
    }

    public CompoundTag snapshot(ServerPlayer player, String sectId, int requestedPage) {
        CompoundTag out = new CompoundTag();
        out.m_128359_("Id", sectId);
        boolean member = data.workforceMember(player, sectId);
        out.m_128379_("Member", member);
        if (!member) return out;
        List<CompoundTag> people = data.workSkillRoster(sectId);
        // Six rows per page with at least one page, e.g. 13 people give 3 pages and a requested
        // page 7 clamps to page 2, holding only row 12.
        int pages = Math.max(1, (people.size() + 5) / 6);
        int page = Math.max(0, Math.min(pages - 1, requestedPage));
        out.m_128405_("Page", page);
        out.m_128405_("Pages", pages);
        ListTag rows = new ListTag();
        for (int i = page * 6; i < Math.min(people.size(), page * 6 + 6); i++) {
            CompoundTag row = people.get(i).m_6426_();
            CompoundTag account = account(row.m_128342_("Uuid"));
            row.m_128365_("Talents", account.m_128469_("Talents").m_6426_());
            row.m_128405_("Fatigue", account.m_128451_("Fatigue"));
            // Shown endurance is the larger of the roster's Floor and the endurance talent.
            row.m_128405_("Endurance", Math.max(row.m_128451_("Floor"), level(row.m_128342_("Uuid"), Skill.ENDURANCE)));
            // A worker that needs no rest shows ready; unloaded, combat and away override any
            // stored status, and an empty status shows as returning.
            String status = needsRest(row.m_128342_("Uuid")) ? account.m_128461_("Status") : "ready";
            WanderingCultivatorEntity loaded = null;
            for (ServerLevel level : player.f_8924_.m_129785_()) if (level.m_8791_(row.m_128342_("Uuid")) instanceof WanderingCultivatorEntity npc) { loaded = npc; break; }
            if (loaded == null) status = "unloaded";
            else if (loaded.m_5448_() != null) status = "combat";
            else if (data.trade.busy(loaded.m_20148_()) || data.expeditionBusy(loaded.m_20148_()) || data.diplomacy.ordered(loaded.m_20148_())) status = "away";
            row.m_128359_("Status", status.isEmpty() ? "returning" : status);
            rows.add(row);
        }
        out.m_128365_("Rows", rows);
        return out;
    }

    public static final class RestGoal extends Goal {
        private final WanderingCultivatorEntity worker;
        /**
         * Takes MOVE and LOCK flags so other moving or looking goals yield while rest controls the
         * worker.
         */
        public RestGoal(WanderingCultivatorEntity worker) { this.worker = worker; m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override public boolean m_8036_() { return worker.m_9236_() instanceof ServerLevel world && SectSavedData.get(world).workSkills.controls(worker); }
        /**
         * Keeps running exactly as long as it could start, and stopping releases the seat and
         * claim.
         */
        @Override public boolean m_8045_() { return m_8036_(); }
        @Override public void m_8037_() { if (worker.m_9236_() instanceof ServerLevel world) SectSavedData.get(world).workSkills.tick(worker); }
        @Override public void m_8041_() { if (worker.m_9236_() instanceof ServerLevel world) SectSavedData.get(world).workSkills.release(worker); }
    }

    /**
     * Movement state per loaded worker: last sample tick, last handled tick and cached result,
     * work end tick, retry tick, target place, stand spot and consecutive stalls.
     */
    private static final class Runtime {
        long sample = -1L; long handled = -1L; long workedUntil = -1L; long retry; boolean result; BlockPos target; BlockPos stand; int stalls;
    }
}
