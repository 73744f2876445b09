/*
 * Keeps one account per NPC, covering loyalty, wage, pay day, revision and departure data, in a
 * single compound tag keyed by UUID string, and marks the owning sect saved data dirty after
 * changes. Each worker's tick is throttled and checked against a short-lived per-sect roster
 * cache. It pays through settle at most once per day, in the second half of the day, and hands a
 * worker whose loyalty is zero to depart. depart writes exit data into the entity's persistent
 * data, and DepartureGoal then calls leave each tick to walk the NPC out along a stored route or
 * away from the sect center. configure and conquer share the Revision counter, so an edit made
 * against an older revision is refused.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.mining.SectMiningMarkerBlockEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModItems;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/** NPC wage and loyalty accounts. */
public final class SectWorkforce {
    private final SectSavedData data;
    /**
     * One compound per NPC, stored under its UUID string; load replaces it whole.
     */
    private CompoundTag root = new CompoundTag();
    /**
     * Cache of sect id to roster UUIDs used by tick; it is rebuilt at most every 200 ticks and
     * emptied by load, conquer and depart whenever membership may have changed.
     */
    private final Map<String, Set<UUID>> eligible = new HashMap<>();
    /**
     * Starts at -1000 so the first tick, even at game time 0, sees 0 - (-1000) >= 200 and fills
     * the cache.
     */
    private long cachedAt = -1000L;
    public static final int DEFAULT_WAGE = 20;
    public static final int MAX_WAGE = 10000;

    public SectWorkforce(SectSavedData savedData) {
        data = savedData;
    }

    public void load(CompoundTag tag) {
        root = tag.m_6426_();
        eligible.clear();
    }

    public CompoundTag save() {
        root.m_128405_("Schema", 1);
        return root.m_6426_();
    }

    /**
     * Moves the listed members' accounts from one sect to another. Members without an account are
     * skipped rather than created. PaidSect384 is filled from the old Sect only when absent, so an
     * earlier value survives repeated conquests. Revision is raised so a pending configure with
     * the old revision fails.
     */
    void conquer(String from, String to, Collection<UUID> members) {
        eligible.remove(from);
        eligible.remove(to);
        for (UUID id : members) {
            if (!root.m_128425_(id.toString(), 10))
                continue;
            CompoundTag n = root.m_128469_(id.toString());
            if (!n.m_128441_("PaidSect384"))
                n.m_128359_("PaidSect384", n.m_128461_("Sect"));
            n.m_128359_("Sect", to);
            n.m_128356_("Revision", n.m_128454_("Revision") + 1);
        }
    }

    /**
     * Creates the account on first use with loyalty 80 and DEFAULT_WAGE and marks data dirty, so
     * any lookup, including those from wage and snapshot, can add an entry. Callers edit the
     * returned stored compound directly.
     */
    public CompoundTag account(UUID id) {
        String k = id.toString();
        if (!root.m_128441_(k)) {
            CompoundTag acct = new CompoundTag();
            acct.m_128405_("Loyalty", 80);
            acct.m_128405_("WageContribution272", DEFAULT_WAGE);
            root.m_128365_(k, acct);
            data.m_77762_();
        }
        return root.m_128469_(k);
    }

    @SuppressWarnings("null")
    public static Item[] coins() {
        return new Item[] { ModItems.LOW_SPIRIT_STONE.get(), ModItems.MID_SPIRIT_STONE.get(), ModItems.HIGH_SPIRIT_STONE.get(), ModItems.SUPREME_SPIRIT_STONE.get() };
    }

    /**
     * A flat WageContribution272 wins and is clamped to 0..MAX_WAGE. Otherwise a legacy Wage array
     * of four coin counts, one per tier in coins() order, is priced with spiritStoneValue, with
     * negative counts taken as zero. An array of any other length gives DEFAULT_WAGE. Example:
     * {3,0,0,0} gives 3 times the low stone value, capped at 10000.
     */
    public int wage(UUID id) {
        CompoundTag acct = account(id);
        if (acct.m_128441_("WageContribution272"))
            return Math.max(0, Math.min(MAX_WAGE, acct.m_128451_("WageContribution272")));
        int[] w = acct.m_128465_("Wage");
        if (w.length != 4)
            return DEFAULT_WAGE;
        Item[] money = coins();
        long value = 0;
        for (int g = 0; g < 4; g++)
            value += (long) Math.max(0, w[g]) * SectShopPricing.spiritStoneValue(money[g]);
        return (int) Math.min(MAX_WAGE, value);
    }

    public boolean configure(ServerPlayer p, String sect, UUID id, int wage, long revision) {
        // Refuses callers who cannot manage the sect, wages outside 0..MAX_WAGE, and ids that are
        // not on that sect's roster.
        if (!data.diplomaticManager(p, sect) || wage < 0 || wage > MAX_WAGE
                || !data.workforceRoster(sect).stream().anyMatch(n -> n.m_128342_("Uuid").equals(id)))
            return false;
        CompoundTag acct = account(id);
        // Optimistic check: the caller must send the revision it last saw, and each success raises
        // it by one.
        if (acct.m_128454_("Revision") != revision)
            return false;
        acct.m_128405_("WageContribution272", wage);
        // The legacy array is removed so the flat wage is the only source from now on.
        acct.m_128473_("Wage");
        acct.m_128356_("Revision", revision + 1);
        data.m_77762_();
        return true;
    }

    /**
     * Non-members get only the Id, Member and Manage flags. Rows come in pages of six: 13 rows
     * give (13+5)/6 = 3 pages, and page 5 is clamped to 2, which shows row 12 only. An empty
     * roster still reports one page.
     */
    public CompoundTag snapshot(ServerPlayer p, String id, int page) {
        CompoundTag out = new CompoundTag();
        out.m_128359_("Id", id);
        boolean member = data.workforceMember(p, id);
        out.m_128379_("Member", member);
        out.m_128379_("Manage", data.diplomaticManager(p, id));
        if (!member)
            return out;
        List<CompoundTag> all = data.workforceRoster(id);
        int pages = Math.max(1, (all.size() + 5) / 6);
        page = Math.max(0, Math.min(pages - 1, page));
        out.m_128405_("Page", page);
        out.m_128405_("Pages", pages);
        net.minecraft.nbt.ListTag rows = new net.minecraft.nbt.ListTag();
        for (int i = page * 6; i < Math.min(all.size(), page * 6 + 6); i++) {
            CompoundTag row = all.get(i).m_6426_();
            UUID person = row.m_128342_("Uuid");
            // The account is returned as a copy whose wage field holds wage()'s effective value,
            // so legacy accounts show their computed wage.
            CompoundTag acct = account(person).m_6426_();
            acct.m_128405_("WageContribution272", wage(person));
            row.m_128365_("Account", acct);
            rows.add(row);
        }
        out.m_128365_("Rows", rows);
        return out;
    }

    /**
     * Reputation work is recorded on every call, but loyalty rises by 1 only once per game day,
     * where the day is day time divided by DAY_TICKS.
     */
    public void worked(WanderingCultivatorEntity n) {
        data.recordReputationWork(n);
        CompoundTag acct = account(n.m_20148_());
        long day = Math.floorDiv(n.m_9236_().m_46468_(), SectSavedData.DAY_TICKS);
        if (acct.m_128441_("Worked") && acct.m_128454_("Worked") == day)
            return;
        acct.m_128356_("Worked", day);
        change(acct, 1, "work");
    }

    /**
     * Loyalty stays within 0..100, and the last reason is kept for display.
     */
    private void change(CompoundTag acct, int amount, String reason) {
        acct.m_128405_("Loyalty", Math.max(0, Math.min(100, acct.m_128451_("Loyalty") + amount)));
        acct.m_128359_("Reason", reason);
        data.m_77762_();
    }

    /**
     * Only hits from a manager of the NPC's own sect count. They cost 10 loyalty, with a 200-tick
     * cooldown on game time, so a burst of hits is charged once.
     */
    public void hurt(WanderingCultivatorEntity n, ServerPlayer actor) {
        if (!data.diplomaticManager(actor, n.getSectId()))
            return;
        CompoundTag acct = account(n.m_20148_());
        long now = n.m_9236_().m_46467_();
        if (acct.m_128441_("HurtAt") && now - acct.m_128454_("HurtAt") < 200)
            return;
        acct.m_128356_("HurtAt", now);
        change(acct, -10, "hurt");
    }

    public void tick(WanderingCultivatorEntity n) {
        // Skips client levels, dead or soul-state NPCs and NPCs without a sect.
        if (!(n.m_9236_() instanceof ServerLevel l) || !n.m_6084_() || n.isNpcSoulState()
                || n.getSectId().isEmpty())
            return;
        long now = l.m_46467_();
        // Spreads the work over time: each NPC runs only when game time plus its UUID hash is a
        // multiple of 40, and floorMod keeps negative hashes in range.
        if (Math.floorMod(now + n.m_20148_().hashCode(), 40) != 0)
            return;
        // Refreshes the cache after 200 ticks, or when game time moved backwards.
        if (now - cachedAt >= 200 || now < cachedAt) {
            eligible.clear();
            cachedAt = now;
        }
        // The NPC must be on its sect's cached roster and still count as a living labor member.
        if (!eligible.computeIfAbsent(n.getSectId(), id -> {
            Set<UUID> set = new HashSet<>();
            for (CompoundTag r : data.workforceRoster(id))
                set.add(r.m_128342_("Uuid"));
            return set;
        }).contains(n.m_20148_()) || !data.laborMemberLiving(n.getSectId(), n.m_20148_()))
            return;
        CompoundTag acct = account(n.m_20148_());
        acct.m_128359_("Sect", n.getSectId());
        // A worker already at zero loyalty leaves before any pay is tried.
        if (acct.m_128451_("Loyalty") == 0) {
            depart(n);
            return;
        }
        // Pay waits for the second half of the day, when day time modulo DAY_TICKS is at least
        // 12000.
        if (Math.floorMod(l.m_46468_(), SectSavedData.DAY_TICKS) < 12000)
            return;
        long day = Math.floorDiv(l.m_46468_(), SectSavedData.DAY_TICKS);
        if (acct.m_128441_("PaidDay") && acct.m_128454_("PaidDay") == day)
            return;
        settle(n, l, day);
        // Settling can push loyalty to zero through the zero-wage penalty, so the check is
        // repeated.
        if (acct.m_128451_("Loyalty") == 0)
            depart(n);
    }

    /**
     * Runs at most once per day, since PaidDay >= day returns early. When a positive wage fails to
     * credit, nothing is written and a later tick retries. A zero wage counts as settled but costs
     * 10 loyalty, so with no work 80 loyalty falls to 0 in eight days. A paid wage adds 2.
     */
    public void settle(WanderingCultivatorEntity n, ServerLevel l, long day) {
        CompoundTag acct = account(n.m_20148_());
        if (acct.m_128441_("PaidDay") && acct.m_128454_("PaidDay") >= day)
            return;
        int due = wage(n.m_20148_());
        // A failed credit leaves the day unpaid.
        int paid = due > 0 ? data.creditWageContribution(n, due) : 0;
        if (due > 0 && paid <= 0)
            return;
        acct.m_128359_("PaidSect384", n.getSectId());
        acct.m_128356_("PaidDay", day);
        acct.m_128385_("Due", new int[] { due });
        acct.m_128385_("Paid", new int[] { paid });
        // A completed payment clears any recorded arrears.
        acct.m_128473_("Arrears272");
        if (due == 0)
            change(acct, -10, "zero");
        else
            change(acct, 2, "paid");
    }

    public void depart(WanderingCultivatorEntity n) {
        CompoundTag acct = account(n.m_20148_());
        String sect = n.getSectId();
        var record = data.byId(sect).orElse(null);
        // With no record for the sect there is no center or radius to leave from, so nothing
        // happens.
        if (record == null)
            return;
        CompoundTag s = SectMiningLabor.state(n);
        long[] exit = new long[0];
        // When the NPC is mid-mining, builds the way back out: the spine down to its current
        // depth, then the work positions from its stage start to its walk index. leave later walks
        // this list from the end backwards.
        if (s.m_128441_("Site") && s.m_128441_("PlanWidth")
                && n.m_9236_() instanceof ServerLevel l) {
            BlockPos p = BlockPos.m_122022_(s.m_128454_("Site"));
            var plan = SectMiningPlan.layout(p, s.m_128451_("PlanWidth"),
                    s.m_128451_("PlanY"), SectMiningLabor.planRotation(s));
            int at = plan.at(s.m_128451_("Walk"));
            java.util.ArrayList<BlockPos> route = new java.util.ArrayList<>(
                    plan.spine().subList(0, plan.depthAt(at) + 1));
            route.addAll(plan.work().subList(plan.stageAt(at) + 1, at + 1));
            exit = route.stream().mapToLong(BlockPos::m_121878_).toArray();
            // Frees the NPC's claim on the site marker, but only when the marker's area is loaded.
            if (SectLabor.loadedHalo(l, p, 2)
                    && l.m_7702_(p) instanceof SectMiningMarkerBlockEntity m)
                m.release(n.m_20148_());
        }
        // Everything below runs only when the saved data accepts the departure.
        if (!data.workforceDepart(n))
            return;
        // Stops navigation and target, then cancels diplomacy, trade, mining and cargo jobs, so no
        // sect task resumes after leaving.
        if (n.m_7962_() != null)
            n.m_7962_().m_6915_();
        n.m_7189_(null);
        data.diplomacy.cancelWorker(n);
        data.trade.cancelWorker(n);
        SectMiningLabor.drop(n);
        SectLabor.dropCargo(n);
        // These persistent keys drive DepartureGoal and leave after the NPC has lost its sect.
        CompoundTag persistent = n.getPersistentData();
        persistent.m_128379_("SectDeserter", true);
        persistent.m_128356_("LeaveCenter", record.center.m_121878_());
        persistent.m_128405_("LeaveRadius", record.radius);
        persistent.m_128388_("LeaveRoute", exit);
        // For a dissolved sect the dimension is also stored and the radius comes from
        // dissolvedDepartureRadius, so leave can finish once the NPC is outside it.
        if (data.isSectDissolved(sect)) {
            persistent.m_128379_("DissolvedDeparture367", true);
            persistent.m_128359_("LeaveDimension367", record.dimension);
            persistent.m_128405_("LeaveRadius", data.dissolvedDepartureRadius(sect));
        }
        acct.m_128359_("Departed", sect);
        acct.m_128356_("DepartedAt", n.m_9236_().m_46467_());
        s.m_128473_("Site");
        data.m_77762_();
        eligible.clear();
    }

    /**
     * Holds MOVE and LOOK while the deserter flag is set, the NPC has no sect and no target, and
     * calls leave on every tick while that holds.
     */
    public static final class DepartureGoal extends Goal {
        private final com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc;

        public DepartureGoal(com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity n) {
            npc = n;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return npc.getPersistentData().m_128471_("SectDeserter") && npc.getSectId().isEmpty() && npc.m_5448_() == null;
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8037_() {
            SectWorkforce.leave(npc);
        }
    }

    /**
     * Returns true while the departure is still in progress. It returns false when it has
     * finished, been cancelled, or is paused this tick.
     */
    public static boolean leave(com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity n) {
        var s = n.getPersistentData();
        if (!s.m_128471_("SectDeserter") || !(n.m_9236_() instanceof ServerLevel l))
            return false;
        // Joining a sect again cancels the desertion.
        if (!n.getSectId().isEmpty()) {
            s.m_128473_("SectDeserter");
            s.m_128473_("DissolvedDeparture367");
            SectDepartureFlight.stop(n);
            return false;
        }
        // A dissolved departure ends once the NPC is more than radius + 16 blocks away
        // horizontally, or in another dimension. An airborne NPC whose flight is still moving
        // keeps flying first.
        if (s.m_128471_("DissolvedDeparture367")) {
            var center = BlockPos.m_122022_(s.m_128454_("LeaveCenter"));
            double dx = n.m_20185_() - center.m_123341_();
            double dz = n.m_20189_() - center.m_123343_();
            double radius = s.m_128451_("LeaveRadius") + 16.0;
            if (!l.m_46472_().m_135782_().toString().equals(s.m_128461_("LeaveDimension367"))
                    || dx * dx + dz * dz > radius * radius) {
                if (!n.m_20096_() && SectDepartureFlight.active(n)
                        && SectDepartureFlight.move(n, Vec3.f_82478_, true))
                    return true;
                SectDepartureFlight.stop(n);
                s.m_128473_("SectDeserter");
                s.m_128473_("DissolvedDeparture367");
                s.m_128473_("LeaveRoute");
                s.m_128473_("LeaveCenter");
                s.m_128473_("LeaveRadius");
                s.m_128473_("LeaveDimension367");
                n.m_21573_().m_26573_();
                return false;
            }
        }
        // The departure pauses while the NPC has a target, is trading, breaking through or under
        // control suppression.
        if (n.m_5448_() != null || n.isTradingFreeze() || n.isNpcBreakingThrough() || n.isCombatActionSuppressedByControl()) {
            SectDepartureFlight.stop(n);
            return false;
        }
        if (n.m_5803_())
            n.m_5796_();
        if (n.m_20202_() instanceof com.teldavo.cultivation.entity.SeatEntity)
            n.endWorkRestPose();
        if (s.m_128471_("DissolvedDeparture367") && SectDepartureFlight.active(n)) {
            // Flies outward in the horizontal plane, falling back to (1,0,1) when the NPC stands
            // almost on the center.
            var outward = n.m_20182_().m_82546_(Vec3.m_82512_(BlockPos.m_122022_(s.m_128454_("LeaveCenter"))))
                    .m_82542_(1, 0, 1);
            if (outward.m_82556_() < 1) outward = new Vec3(1, 0, 1);
            if (SectDepartureFlight.move(n, outward, false)) return true;
        }
        // Ground navigation is planned only once every 20 ticks.
        if (n.f_19797_ % 20 != 0)
            return true;
        // The route is used from its end: the last entry is walked to and then removed. For
        // [A,B,C] the NPC goes to C, then B, then A.
        long[] route = s.m_128467_("LeaveRoute");
        if (route.length == 0) {
            route = quarryExit(n, l);
            if (route.length > 0)
                s.m_128388_("LeaveRoute", route);
        }
        if (route.length > 0) {
            BlockPos p = BlockPos.m_122022_(route[route.length - 1]);
            if (SectMiningLabor.walk(n, p))
                s.m_128388_("LeaveRoute", java.util.Arrays.copyOf(route, route.length - 1));
            return true;
        }
        BlockPos center = BlockPos.m_122022_(s.m_128454_("LeaveCenter"));
        // Points away from the center horizontally, plus twice the push away from any player
        // within 96 blocks.
        Vec3 v = n.m_20182_().m_82546_(Vec3.m_82512_(center)).m_82542_(1, 0, 1);
        var player = l.m_45930_(n, 96.0);
        if (player != null)
            v = v.m_82549_(n.m_20182_().m_82546_(player.m_20182_()).m_82542_(2, 0, 2));
        // Waits until the area around the NPC is loaded.
        if (!SectLabor.loadedHalo(l, n.m_20183_(), 24))
            return true;
        if (!n.m_20096_()) {
            if (s.m_128471_("DissolvedDeparture367"))
                SectDepartureFlight.move(n, v.m_82556_() < 1 ? new Vec3(1, 0, 1) : v, false);
            return true;
        }
        // Scales the direction to 10 blocks and tries eight rotations, straight ahead first and
        // directly back last.
        if (v.m_82556_() < 1) v = new Vec3(1, 0, 1);
        v = v.m_82541_().m_82490_(10);
        for (int angle : new int[] { 0, 45, -45, 90, -90, 135, -135, 180 }) {
            double a = Math.toRadians(angle);
            var offset = new Vec3(v.f_82479_ * Math.cos(a) - v.f_82481_ * Math.sin(a), 0,
                    v.f_82479_ * Math.sin(a) + v.f_82481_ * Math.cos(a));
            BlockPos p = BlockPos.m_274446_(n.m_20182_().m_82549_(offset));
            if (!SectLabor.loadedHalo(l, p, 3)) continue;
            p = new BlockPos(p.m_123341_(), SectGround.feetY(l, p.m_123341_(), p.m_123343_(),
                    n.m_146904_()), p.m_123343_());
            // Targets more than 4 blocks above or below the NPC are skipped.
            if (Math.abs(p.m_123342_() - n.m_20186_()) > 4) continue;
            var path = n.m_21573_().m_148218_(p, 0, 16);
            // The first path with no drop over one block that stays out of the old quarry is
            // taken.
            if (safeDeparturePath(path, n.m_20183_().m_123342_())
                    && !reentersQuarry(n, l, path)) {
                n.m_21573_().m_26536_(path, 0.9);
                return true;
            }
        }
        if (s.m_128471_("DissolvedDeparture367"))
            SectDepartureFlight.move(n, v, false);
        return true;
    }

    /** Allow at most a one-block drop between consecutive path nodes. */
    public static boolean safeDeparturePath(net.minecraft.world.level.pathfinder.Path path, int startY) {
        // Null or unusable paths, and paths under two nodes, fail. From startY 64, nodes at 64,
        // 63, 61 fail because 61 < 63 - 1.
        if (path == null || !path.m_77403_() || path.m_77398_() < 2)
            return false;
        int y = startY;
        for (int i = 0; i < path.m_77398_(); i++) {
            int next = path.m_77375_(i).f_77272_;
            if (next < y - 1)
                return false;
            y = next;
        }
        return true;
    }

    /**
     * Looks at the former sect's first 16 mining sites for one whose 9x9 area west and north of
     * the marker holds the NPC below marker y - 0.7. Depth is the smaller of the plan depth at
     * cursor - 1 and the marker-to-NPC height. With marker y 70, NPC y 62 and plan depth 12, that
     * gives 8. The route is a neighbour of the first spine position, followed by the spine down to
     * that depth.
     */
    private static long[] quarryExit(WanderingCultivatorEntity n, ServerLevel l) {
        var d = SectSavedData.get(l);
        String former = d.workforce.account(n.m_20148_()).m_128461_("Departed");
        if (former.isEmpty())
            return new long[0];
        int checked = 0;
        for (BlockPos p : d.miningSites(former)) {
            if (++checked > 16)
                break;
            if (n.m_20186_() >= p.m_123342_() - 0.7) continue;
            if (n.m_20185_() < p.m_123341_() - 9 || n.m_20185_() >= p.m_123341_()) continue;
            if (n.m_20189_() < p.m_123343_() - 9 || n.m_20189_() >= p.m_123343_()) continue;
            if (!SectLabor.loadedHalo(l, p, 2)
                    || !(l.m_7702_(p) instanceof SectMiningMarkerBlockEntity marker)) continue;
            var plan = SectMiningPlan.layout(p, marker.width, marker.targetY, marker.shaftRotation);
            int depth = Math.min(plan.depthAt(Math.max(0, marker.cursor - 1)),
                    p.m_123342_() - n.m_20183_().m_123342_());
            if (depth <= 0) continue;
            java.util.ArrayList<BlockPos> exit = new java.util.ArrayList<>();
            exit.add(plan.spine().get(0).m_122029_());
            exit.addAll(plan.spine().subList(0, depth + 1));
            return exit.stream().mapToLong(BlockPos::m_121878_).toArray();
        }
        return new long[0];
    }

    /**
     * Checks the path against the former sect's first 16 mining sites.
     */
    private static boolean reentersQuarry(WanderingCultivatorEntity n, ServerLevel l,
            net.minecraft.world.level.pathfinder.Path path) {
        var d = SectSavedData.get(l);
        String former = d.workforce.account(n.m_20148_()).m_128461_("Departed");
        int checked = 0;
        for (BlockPos p : d.miningSites(former)) {
            if (++checked > 16)
                break;
            if (pathEntersQuarry(path, p))
                return true;
        }
        return false;
    }

    /**
     * Any node below the marker's y inside the 9x9 area west and north of the marker counts as
     * entering.
     */
    public static boolean pathEntersQuarry(net.minecraft.world.level.pathfinder.Path path, BlockPos p) {
        for (int i = 0; i < path.m_77398_(); i++) {
            var q = path.m_77375_(i);
            if (q.f_77272_ < p.m_123342_() && q.f_77271_ >= p.m_123341_() - 9
                    && q.f_77271_ < p.m_123341_() && q.f_77273_ >= p.m_123343_() - 9
                    && q.f_77273_ < p.m_123343_())
                return true;
        }
        return false;
    }
}
