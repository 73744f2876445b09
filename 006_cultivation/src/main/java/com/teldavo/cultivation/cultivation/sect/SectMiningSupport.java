/*
 * Sends nearby guard disciples to defend sect miners who are attacked inside their mine, and pulls
 * wounded or outmatched miners back to the surface. When a miner below the mine entrance is hit,
 * attacked calls dispatch, which gives up to two idle guards of the same sect a support order
 * stored under KEY and records a per-enemy alert in ALERTS. tick then moves each support order
 * through the down, combat, up and home phases, renewing a LEASE_TICKS lease whenever progress is
 * made and releasing the order when it ends or stalls. A miner's retreat state lives in its
 * MiningV1 tag and pause advances it; blocks and the target hook stop withdrawing miners,
 * escorting guards and other alerted guards from taking new targets. The marker's dispatchUntil,
 * retreats, retreatDay and dangerUntil fields are shared by every miner of one site.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.mining.SectMiningMarkerBlockEntity;
import com.teldavo.cultivation.cultivation.companion.CompanionOrders;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.SectCombatHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.gametest.ForgeGameTestHooks;

/** Sends nearby guard disciples to help miners under attack and pulls miners out of danger. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SectMiningSupport {
    /**
     * Length of the quiet period after the last hit: rest waits this long before healing and heals
     * once per period, and pause reports combat within it.
     */
    static final int QUIET_TICKS = 100;
    /**
     * One length serves four uses: the support-order lease, the marker's dispatch cooldown, alert
     * expiry, and the timeout after which backStalled gives up a stalled return.
     */
    static final int LEASE_TICKS = 600;
    /**
     * Each retreat keeps the marker in danger for at least this long.
     */
    static final int DANGER_TICKS = 1_200;
    /**
     * Key of a guard's support order in its persistent data. If this entry exists, supporting
     * treats the guard as on an order.
     */
    private static final String KEY = "MineSupport274";
    /**
     * Maps each enemy to a table of sect id and expiry tick. While an entry is live, that sect's
     * unassigned guards leave the enemy alone (see blocks). Keys are weak, so an entry goes away
     * once nothing else references the enemy entity.
     */
    private static final Map<LivingEntity, Map<String, Long>> ALERTS = new WeakHashMap<>();

    private SectMiningSupport() {
    }

    static boolean supporting(WanderingCultivatorEntity actor) {
        return actor.getPersistentData().m_128441_(KEY);
    }

    private static CompoundTag order(WanderingCultivatorEntity actor) {
        return actor.getPersistentData().m_128469_(KEY);
    }

    /**
     * Returns a marker only for an actor that has no support order, has a Site in MiningV1, has
     * that site accepted by SectLabor.loadedHalo with radius 2, and whose block entity there is a
     * marker of the actor's own sect. Otherwise it returns null, so this never resolves for guards
     * on a support order.
     */
    private static SectMiningMarkerBlockEntity marker(WanderingCultivatorEntity actor) {
        if (supporting(actor) || !actor.getPersistentData().m_128441_("MiningV1")) {
            return null;
        }
        CompoundTag state = actor.getPersistentData().m_128469_("MiningV1");
        if (state.m_128441_("Site") && actor.m_9236_() instanceof ServerLevel level) {
            BlockPos site = BlockPos.m_122022_(state.m_128454_("Site"));
            return SectLabor.loadedHalo(level, site, 2)
                    && level.m_7702_(site) instanceof SectMiningMarkerBlockEntity m
                    && actor.getSectId().equals(m.sect) ? m : null;
        }
        return null;
    }

    /**
     * The actor must be inside the marker bounds and lower than one block under the marker's
     * height. For example, with a marker at 64 the actor must be below 63, so standing at the
     * entrance does not count.
     */
    private static boolean inMine(WanderingCultivatorEntity actor, SectMiningMarkerBlockEntity marker) {
        return marker.contains(actor.m_20183_()) && actor.m_20186_() < marker.m_58899_().m_123342_() - 1;
    }

    /**
     * An enemy counts as overwhelming when it is alive and is either a Warden or has a health
     * figure above twice the actor's. With an actor at 20, an enemy at 41 qualifies and one at 40
     * does not.
     */
    private static boolean strong(WanderingCultivatorEntity actor, LivingEntity enemy) {
        return enemy != null && enemy.m_6084_() && (enemy instanceof Warden || enemy.m_21233_() > actor.m_21233_() * 2.0F);
    }

    /**
     * Wounded means below 35% of the health cap; with a cap of 20, that is below 7.
     */
    private static boolean wounded(WanderingCultivatorEntity actor) {
        return actor.m_21223_() < actor.m_21233_() * 0.35F;
    }

    /**
     * The presence check runs before MiningV1 is read, so an actor with no mining state is simply
     * not retreating.
     */
    static boolean retreating(WanderingCultivatorEntity actor) {
        return actor.getPersistentData().m_128441_("MiningV1")
                && actor.getPersistentData().m_128469_("MiningV1").m_128471_("Retreat274");
    }

    /**
     * Still withdrawing means retreating and not yet surfaced. While this holds, blocks refuses
     * every target.
     */
    private static boolean withdrawing(WanderingCultivatorEntity actor) {
        return retreating(actor) && !actor.getPersistentData().m_128469_("MiningV1").m_128471_("Surfaced");
    }

    /**
     * Runs at lowest priority so hits cancelled by other handlers are skipped. Zero-damage hits
     * are ignored, and only miners inside the bounds of their own marker go on.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void attacked(LivingAttackEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F
                || !(event.getEntity() instanceof WanderingCultivatorEntity actor)
                || !(actor.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        SectMiningMarkerBlockEntity marker = marker(actor);
        if (marker == null || !marker.contains(actor.m_20183_())) {
            return;
        }
        // Finds the real attacker behind the damage source. Self-damage, and attackers that may
        // not hit the miner, are ignored.
        LivingEntity enemy = CombatAttackerResolver.resolve(level, event.getSource());
        if (enemy == null || enemy == actor || !SectCombatHandler.canTargetOffensiveEffect(enemy, actor)) {
            return;
        }
        // Any valid hit inside the site bounds stamps Hurt274, even above the mine. This holds off
        // rest and keeps pause in combat for QUIET_TICKS.
        SectMiningLabor.state(actor).m_128356_("Hurt274", level.m_46467_());
        // Guards are called and a retreat can start only once the miner is down in the mine
        // itself.
        if (!inMine(actor, marker)) {
            return;
        }
        dispatch(actor, level, marker, enemy);
        // Against a strong foe the miner also retreats. dispatch has already run, so guards still
        // come down to meet the enemy.
        if (strong(actor, enemy)) {
            retreat(actor, level, marker);
        }
    }

    /**
     * Per-tick upkeep for live cultivators on a server level. Soul-state actors, and those for
     * which m_21525_ is true, are skipped.
     */
    @SubscribeEvent
    public static void living(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity actor)
                || !(actor.m_9236_() instanceof ServerLevel level)
                || !actor.m_6084_() || actor.isNpcSoulState() || actor.m_21525_()) {
            return;
        }
        // A support order whose sect, dimension or labour membership no longer matches is dropped,
        // using the same checks as tick.
        if (supporting(actor)) {
            CompoundTag state = order(actor);
            if (!actor.getSectId().equals(state.m_128461_("Sect"))
                    || !level.m_46472_().m_135782_().toString().equals(state.m_128461_("Dimension"))
                    || !SectSavedData.get(level).laborMemberLiving(actor.getSectId(), actor.m_20148_())) {
                release(actor);
            }
        }
        // marker is null for supporting guards, so only miners start a retreat here. It starts
        // when a miner inside the mine is wounded or its current target is strong.
        SectMiningMarkerBlockEntity marker = marker(actor);
        if (marker != null && !retreating(actor) && inMine(actor, marker)
                && (wounded(actor) || strong(actor, actor.m_5448_()))) {
            retreat(actor, level, marker);
        }
        // Checked again because the release above may have removed the order.
        if (supporting(actor)) {
            CompoundTag state = order(actor);
            Entity enemy = state.m_128403_("Enemy") ? level.m_8791_(state.m_128342_("Enemy")) : null;
            LivingEntity current = actor.m_5448_();
            // While the guard is fighting its assigned, living enemy, the lease keeps moving
            // forward.
            if (state.m_128461_("Phase").equals("combat") && current == enemy
                    && enemy != null && enemy.m_6084_()) {
                state.m_128356_("Until", level.m_46467_() + LEASE_TICKS);
            }
            // Combat ends and the guard heads up once it has no live target and the assigned enemy
            // is gone, dead or past its lease.
            if (state.m_128461_("Phase").equals("combat")
                    && (current == null || !current.m_6084_())
                    && (enemy == null || !enemy.m_6084_() || state.m_128454_("Until") < level.m_46467_())) {
                state.m_128359_("Phase", "up");
            }
        }
        // Clears any forbidden target each tick. This catches targets that were set without
        // passing through the change-target event.
        if (blocks(actor, actor.m_5448_())) {
            actor.m_6710_(null);
        }
    }

    /**
     * Runs at lowest priority so this veto overrides target changes made by other handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void target(LivingChangeTargetEvent event) {
        if (event.getEntity() instanceof WanderingCultivatorEntity actor
                && blocks(actor, event.getNewTarget())) {
            event.setNewTarget(null);
        }
    }

    /**
     * Three rules apply in order. A withdrawing miner may target nothing. A supporting guard
     * outside the combat phase may only target the entity from m_21188_. A non-supporting guard
     * disciple may not take an enemy under a live alert for its sect, unless that enemy is already
     * its target or its m_21188_ entity, which leaves the fight to the dispatched guards.
     */
    public static boolean blocks(LivingEntity clearer, LivingEntity target) {
        if (target == null || !(clearer instanceof WanderingCultivatorEntity actor)
                || !(actor.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (withdrawing(actor)) {
            return true;
        }
        if (supporting(actor) && !order(actor).m_128461_("Phase").equals("combat")) {
            return target != actor.m_21188_();
        }
        Map<String, Long> alarms = ALERTS.get(target);
        return !supporting(actor) && actor.getSectRole() == SectRole.GUARD_DISCIPLE
                && actor.m_5448_() != target && actor.m_21188_() != target
                && alarms != null && alarms.getOrDefault(actor.getSectId(), 0L) > level.m_46467_();
    }

    /**
     * True only for a combat-phase order naming this target's UUID with an unexpired lease. The
     * order's sect must still be the actor's, and the target must be alive on the same level, of
     * another sect, and open to offensive effects from the actor.
     */
    public static boolean assigned(LivingEntity clearer, LivingEntity target) {
        if (!(clearer instanceof WanderingCultivatorEntity actor) || target == null
                || !supporting(actor) || !(actor.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        CompoundTag state = order(actor);
        return state.m_128461_("Phase").equals("combat") && state.m_128403_("Enemy")
                && state.m_128342_("Enemy").equals(target.m_20148_())
                && state.m_128454_("Until") >= level.m_46467_()
                && actor.getSectId().equals(state.m_128461_("Sect")) && target.m_9236_() == level
                && target.m_6084_() && !SectSavedData.get(level).sameSect(actor, target)
                && SectCombatHandler.canTargetOffensiveEffect(actor, target);
    }

    /**
     * Each write removes this enemy's expired rows, then stores the sect's new expiry in place of
     * any earlier one.
     */
    private static void alert(LivingEntity enemy, String sect, long until, long now) {
        Map<String, Long> rows = ALERTS.computeIfAbsent(enemy, e -> new HashMap<>());
        rows.entrySet().removeIf(e -> e.getValue() <= now);
        rows.put(sect, until);
    }

    private static void dispatch(WanderingCultivatorEntity miner, ServerLevel level,
            SectMiningMarkerBlockEntity marker, LivingEntity enemy) {
        long now = level.m_46467_();
        // During the marker's dispatch cooldown no new guards are borrowed; only the alert is
        // refreshed, using the existing expiry.
        if (marker.dispatchUntil > now) {
            alert(enemy, marker.sect, marker.dispatchUntil, now);
            return;
        }
        SectSavedData data = SectSavedData.get(level);
        int count = 0;
        ArrayList<WanderingCultivatorEntity> residents = new ArrayList<>();
        // Collects every entity of the marker's sect that the level iterates, sorted by squared
        // distance to the marker centre, so the nearest guards are tried first.
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof WanderingCultivatorEntity guard
                    && guard.getSectId().equals(marker.sect)) {
                residents.add(guard);
            }
        }
        residents.sort(Comparator.comparingDouble(
                candidate -> candidate.m_20238_(Vec3.m_82512_(marker.m_58899_()))));
        // Counts guards already on an order for this site. If there are two or more, the code only
        // extends the cooldown and the alert.
        for (WanderingCultivatorEntity guard : residents) {
            if (supporting(guard) && order(guard).m_128454_("Site") == marker.m_58899_().m_121878_()) {
                count++;
            }
        }
        if (count >= 2) {
            marker.dispatchUntil = now + LEASE_TICKS;
            marker.m_6596_();
            alert(enemy, marker.sect, marker.dispatchUntil, now);
            return;
        }
        // Borrows until the total reaches two; for example, if one guard is already helping,
        // exactly one more is taken.
        for (WanderingCultivatorEntity guard : residents) {
            if (!borrowable(guard, miner, level, data, marker.sect, enemy)) {
                continue;
            }
            // The order copies the miner's stair plan: PlanWidth and PlanY when present, otherwise
            // the marker's defaults, plus rotation and walk index. The guard therefore follows the
            // same stair to the miner's spot. Home records where the guard started so it can walk
            // back.
            CompoundTag mine = SectMiningLabor.state(miner);
            CompoundTag s = new CompoundTag();
            s.m_128356_("Site", marker.m_58899_().m_121878_());
            s.m_128405_("Width", mine.m_128441_("PlanWidth") ? mine.m_128451_("PlanWidth") : marker.width);
            s.m_128405_("Y", mine.m_128441_("PlanY") ? mine.m_128451_("PlanY") : marker.targetY);
            s.m_128359_("Rotation", SectMiningLabor.planRotation(mine).name());
            s.m_128405_("TargetWalk", mine.m_128451_("Walk"));
            s.m_128365_("Travel", new CompoundTag());
            s.m_128359_("Sect", marker.sect);
            s.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
            s.m_128356_("Home", guard.m_20183_().m_121878_());
            s.m_128362_("Enemy", enemy.m_20148_());
            s.m_128356_("Until", now + LEASE_TICKS);
            s.m_128359_("Phase", "down");
            guard.getPersistentData().m_128365_(KEY, s);
            CompoundTag travel = SectMiningLabor.state(guard);
            // The guard's own PlanWidth is stashed in PriorPlanWidth274 so release can restore it
            // afterwards.
            if (travel.m_128441_("PlanWidth")) {
                s.m_128405_("PriorPlanWidth274", travel.m_128451_("PlanWidth"));
                travel.m_128473_("PlanWidth");
            }
            travel.m_128356_("Site", marker.m_58899_().m_121878_());
            if (++count == 2) {
                break;
            }
        }
        // The cooldown is set even when no guard qualified. For example, after a hit at tick 1000,
        // further hits until 1600 only refresh alerts.
        marker.dispatchUntil = now + LEASE_TICKS;
        marker.m_6596_();
        alert(enemy, marker.sect, marker.dispatchUntil, now);
    }

    /**
     * The guard must be a different, live, idle guard disciple of the sect. It must have no
     * target, no sect duty and no order or busy state in any of the listed subsystems, and must be
     * able to hit the enemy.
     */
    private static boolean borrowable(WanderingCultivatorEntity guard,
            WanderingCultivatorEntity miner, ServerLevel level, SectSavedData data,
            String sect, LivingEntity enemy) {
        UUID id = guard.m_20148_();
        return guard != miner && guard.m_6084_() && !guard.m_21525_()
                && !guard.isNpcSoulState() && guard.getSectRole() == SectRole.GUARD_DISCIPLE
                && guard.getSectId().equals(sect) && data.laborMemberLiving(sect, id)
                && guard.m_5448_() == null && !guard.m_5803_() && guard.m_7962_() == null
                && !guard.isCombatActionSuppressedByControl() && !guard.isSiegeHomeRoutineSuppressed()
                && !guard.isOnSectJourney() && data.sectDuty(level, sect, id) == null
                && !SectLabor.assignmentBusy(guard) && !data.memberOrders.owns(id)
                && !data.diplomacy.ordered(id) && !data.trade.busy(id) && !data.welcome.busy(id)
                && !data.expedition.busy(id) && !data.towerTrial.busy(id) && !data.facilities.pending(sect, id)
                && !CompanionOrders.owns(guard) && !data.socialVisitActive(guard)
                && SectCombatHandler.canTargetOffensiveEffect(guard, enemy) && !data.hasExclusiveDuty(id, guard);
    }

    public static boolean borrowableForGameTest(WanderingCultivatorEntity guard,
            WanderingCultivatorEntity miner, String sect, LivingEntity enemy) {
        // This wrapper works only on a game-test server; anywhere else it throws.
        if (!ForgeGameTestHooks.isGametestServer()) {
            throw new IllegalStateException("GameTest only");
        }
        ServerLevel level = (ServerLevel) guard.m_9236_();
        return borrowable(guard, miner, level, SectSavedData.get(level), sect, enemy);
    }

    /**
     * Repeated calls do nothing once Retreat274 is set, so one retreat counts only once per
     * marker.
     */
    private static void retreat(WanderingCultivatorEntity actor, ServerLevel level,
            SectMiningMarkerBlockEntity marker) {
        CompoundTag s = SectMiningLabor.state(actor);
        if (s.m_128471_("Retreat274")) {
            return;
        }
        // Retreats are counted per in-game day, found by floor division of the day clock by
        // DAY_TICKS. A new day resets the count.
        long day = java.lang.Math.floorDiv(level.m_46468_(), SectSavedData.DAY_TICKS);
        if (marker.retreatDay != day) {
            marker.retreatDay = day;
            marker.retreats = 0;
        }
        marker.retreats++;
        // From the third retreat on the same day, danger lasts until the day ends. With day length
        // D and day clock t, that adds D minus t mod D; for example, D 24000 and t 30000 adds
        // 18000.
        marker.dangerUntil = level.m_46467_() + DANGER_TICKS;
        if (marker.retreats >= 3) {
            marker.dangerUntil = Math.max(marker.dangerUntil,
                    level.m_46467_() + SectSavedData.DAY_TICKS - java.lang.Math.floorMod(level.m_46468_(), SectSavedData.DAY_TICKS));
        }
        // Any earlier return or surfaced state is reset. Returning stays set until pause finishes
        // the retreat.
        s.m_128379_("Retreat274", true);
        s.m_128473_("ReturnAt");
        s.m_128473_("Surfaced");
        s.m_128379_("Returning", true);
        // A miner already standing at or above the marker's height on a safe spot counts as
        // surfaced at once, so pause skips the climb.
        if (actor.m_20096_() && actor.m_20186_() >= marker.m_58899_().m_123342_()
                && !actor.m_6060_() && SectMiningSafety.safeStand(level, actor.m_20183_())) {
            s.m_128379_("Surfaced", true);
        }
        actor.m_6710_(null);
        SectMiningSafety.status(actor, marker, "danger");
    }

    /**
     * Returns true when this order used the actor's turn. It returns false when there is no order,
     * the order was released, or the guard is in combat, so normal AI runs. In suppressed states
     * the order is kept and the turn is held.
     */
    static boolean tick(WanderingCultivatorEntity actor, ServerLevel level, SectSavedData data) {
        if (!supporting(actor)) {
            return false;
        }
        if (actor.isCombatActionSuppressedByControl() || actor.m_5803_()
                || actor.m_7962_() != null) {
            return true;
        }
        CompoundTag s = order(actor);
        // When sect, membership or dimension no longer fits, the order is dropped and any current
        // path is stopped.
        if (!actor.getSectId().equals(s.m_128461_("Sect")) || !data.laborMemberLiving(actor.getSectId(), actor.m_20148_())
                || !level.m_46472_().m_135782_().toString().equals(s.m_128461_("Dimension"))) {
            release(actor);
            actor.m_21573_().m_26573_();
            return false;
        }
        // The stair layout is rebuilt each tick from the values stored in the order.
        SectMiningPlan.Layout plan = SectMiningPlan.layout(BlockPos.m_122022_(s.m_128454_("Site")),
                s.m_128451_("Width"), s.m_128451_("Y"),
                SectMiningMarkerBlockEntity.rotationOf(s.m_128461_("Rotation")));
        LivingEntity enemy = s.m_128403_("Enemy") && level.m_8791_(s.m_128342_("Enemy"))
                instanceof LivingEntity e ? e : null;
        // A lapsed lease, a missing or dead enemy, or a pending facility task turns the order
        // around. The phase changes and the target clears only once, not on every tick.
        if (!actor.getSectId().equals(s.m_128461_("Sect")) || enemy == null
                || !enemy.m_6084_() || s.m_128454_("Until") < level.m_46467_()
                || data.facilities.pending(actor.getSectId(), actor.m_20148_())) {
            if (!s.m_128461_("Phase").equals("up") && !s.m_128461_("Phase").equals("home")) {
                s.m_128359_("Phase", "up");
                actor.m_6710_(null);
            }
        }
        CompoundTag travel = s.m_128469_("Travel");
        String phase = s.m_128461_("Phase");
        // On the way back, if no progress is made for LEASE_TICKS the order is given up and the
        // guard stays where it is.
        if ((phase.equals("up") || phase.equals("home")) && backStalled(actor, level, s, travel)) {
            release(actor);
            actor.m_21573_().m_26573_();
            return false;
        }
        // enterSupport moves along the stair toward the target step. A change in Walk or
        // AccessStep renews the lease, so the lease only lapses when the guard is stuck.
        if (phase.equals("down")) {
            int previous = travel.m_128451_("Walk");
            int step = travel.m_128451_("AccessStep");
            int target = plan.at(s.m_128451_("TargetWalk"));
            boolean entering = SectMiningLabor.enterSupport(actor, travel, plan, target);
            if (previous != travel.m_128451_("Walk") || step != travel.m_128451_("AccessStep")) {
                s.m_128356_("Until", level.m_46467_() + LEASE_TICKS);
            }
            // The guard switches to combat once past the dig depth at the target step, within 2
            // vertically, and within 8 blocks (64 squared).
            if (travel.m_128451_("AccessStep") > plan.depthAt(target) && java.lang.Math.abs(actor.m_20186_() - enemy.m_20186_()) < 2.0
                    && actor.m_20280_(enemy) <= 64.0) {
                s.m_128359_("Phase", "combat");
                s.m_128356_("Until", level.m_46467_() + LEASE_TICKS);
                actor.m_6710_(enemy);
                return true;
            }
            // When not following the stair and within 14 blocks (196 squared), the guard walks
            // straight at the enemy.
            if (!entering && actor.m_20280_(enemy) <= 196.0) {
                SectMiningLabor.walk(actor, enemy.m_20183_());
            }
            return true;
        }
        // Returns false so normal combat AI runs. The assigned enemy is only set again when the
        // guard has no target; living handles the end of combat.
        if (phase.equals("combat")) {
            if (assigned(actor, enemy) && actor.m_5448_() == null) {
                actor.m_6710_(enemy);
            }
            return false;
        }
        // The guard climbs back along the stair. Once that finishes, the phase becomes home and
        // the code falls through to walking home in the same tick.
        if (phase.equals("up")) {
            if (SectMiningLabor.returnSupport(actor, travel, plan)) {
                return true;
            }
            s.m_128359_("Phase", "home");
        }
        // The order ends once the guard reaches its Home position.
        if (SectLabor.approach(actor, BlockPos.m_122022_(s.m_128454_("Home")))) {
            release(actor);
        }
        return true;
    }

    /**
     * Clears the site borrowed in MiningV1 and restores the stashed PlanWidth before the order is
     * removed. MiningV1 itself is dropped if nothing is left in it.
     */
    private static void release(WanderingCultivatorEntity actor) {
        CompoundTag s = order(actor);
        CompoundTag mine = actor.getPersistentData().m_128469_("MiningV1");
        mine.m_128473_("Site");
        if (s.m_128441_("PriorPlanWidth274")) {
            mine.m_128405_("PlanWidth", s.m_128451_("PriorPlanWidth274"));
        }
        actor.getPersistentData().m_128473_(KEY);
        if (mine.m_128456_()) {
            actor.getPersistentData().m_128473_("MiningV1");
        }
    }

    /**
     * Builds a progress mark from the phase and return counters. The timer resets whenever the
     * mark changes or the distance to Home beats the best so far by more than one block. For
     * example, with a best of 20.0, a distance of 19.5 is not progress but 18.9 is.
     */
    private static boolean backStalled(WanderingCultivatorEntity actor, ServerLevel level, CompoundTag s,
            CompoundTag travel) {
        long now = level.m_46467_();
        String mark = s.m_128461_("Phase") + "/" + travel.m_128451_("ReturnAt") + "/"
                + travel.m_128451_("ReturnStep") + "/" + travel.m_128471_("Surfaced");
        double distance = java.lang.Math.sqrt(actor.m_20238_(Vec3.m_82539_(BlockPos.m_122022_(s.m_128454_("Home")))));
        if (!mark.equals(s.m_128461_("BackMark274")) || !s.m_128441_("BackBest274")
                || distance < s.m_128459_("BackBest274") - 1.0) {
            s.m_128359_("BackMark274", mark);
            s.m_128347_("BackBest274", distance);
            s.m_128356_("BackAt274", now);
            return false;
        }
        return now - s.m_128454_("BackAt274") >= LEASE_TICKS;
    }

    /** True when both cultivators are on the same mining site and at least one of them is on a support order. */
    public static boolean sharesStair(WanderingCultivatorEntity actor, Entity other) {
        // Always false on the client side, and false unless at least one of the two is on a
        // support order.
        if (!(other instanceof WanderingCultivatorEntity peer) || actor.m_9236_().m_5776_()
                || (!supporting(actor) && !supporting(peer))) {
            return false;
        }
        // Long.MIN_VALUE stands for no site, so two site-less cultivators never match.
        long site = tripSite(actor);
        return site != Long.MIN_VALUE && site == tripSite(peer);
    }

    private static long tripSite(WanderingCultivatorEntity actor) {
        if (supporting(actor)) {
            return order(actor).m_128454_("Site");
        }
        CompoundTag s = actor.getPersistentData().m_128469_("MiningV1");
        return s.m_128441_("Site") ? s.m_128454_("Site") : Long.MIN_VALUE;
    }

    /**
     * Heals 1.0 at most once per QUIET_TICKS. This happens only with no target and at least
     * QUIET_TICKS since the last recorded hit.
     */
    private static void rest(WanderingCultivatorEntity actor, ServerLevel level, CompoundTag state) {
        if (actor.m_5448_() != null
                || state.m_128441_("Hurt274") && level.m_46467_() - state.m_128454_("Hurt274") < QUIET_TICKS) {
            return;
        }
        if (level.m_46467_() >= state.m_128454_("RestHeal274")) {
            actor.m_5634_(1.0F);
            state.m_128356_("RestHeal274", level.m_46467_() + QUIET_TICKS);
        }
    }

    /**
     * Returns true when the miner's normal work should stop this tick because of a retreat, a
     * wound or a fight.
     */
    static boolean pause(WanderingCultivatorEntity actor, ServerLevel level,
            SectMiningMarkerBlockEntity marker, SectMiningPlan.Layout plan) {
        CompoundTag state = SectMiningLabor.state(actor);
        if (retreating(actor)) {
            SectMiningSafety.status(actor, marker, "danger");
            // The retreat can end only after the danger window has passed and the miner is no
            // longer wounded.
            boolean over = level.m_46467_() >= marker.dangerUntil && !wounded(actor);
            if (!state.m_128471_("Surfaced") && !over) {
                // Walks the stair spine back from the nearest step down to index 0. Once the index
                // is -1, the miner heads for the landing above the shaft.
                if (!state.m_128441_("RetreatStep274")) {
                    state.m_128405_("RetreatStep274", SectMiningSafety.nearest(plan, actor));
                }
                int step = state.m_128451_("RetreatStep274");
                if (step >= 0) {
                    if (SectMiningLabor.walk(actor, plan.spine().get(step))) {
                        state.m_128405_("RetreatStep274", step - 1);
                    }
                    return true;
                }
                if (!SectMiningLabor.walk(actor,
                        SectMiningPlan.landing(marker.m_58899_(), marker.shaftRotation))) {
                    return true;
                }
                // Reaching the landing marks the miner as surfaced, so the climb is not repeated.
                state.m_128379_("Surfaced", true);
            }
            if (state.m_128471_("Surfaced")) {
                rest(actor, level, state);
            }
            if (!over) {
                return true;
            }
            state.m_128473_("Retreat274");
            state.m_128473_("RetreatStep274");
            state.m_128473_("Returning");
            state.m_128473_("ReturnAt");
            state.m_128473_("Hurt274");
            // A surfaced miner re-enters from access step 0. A miner whose danger ended while
            // still underground instead gets a recovery point at its nearest spine step.
            if (state.m_128471_("Surfaced")) {
                state.m_128473_("Surfaced");
                state.m_128379_("Entering", true);
                state.m_128405_("AccessStep", 0);
                state.m_128473_("AccessWalk");
            } else {
                state.m_128473_("Entering");
                state.m_128473_("RecoverTries274");
                state.m_128356_("Recover274", plan.spine().get(SectMiningSafety.nearest(plan, actor)).m_121878_());
            }
            return true;
        }
        // A wounded miner outside the mine and not mid-descent rests in danger status rather than
        // going down.
        if (wounded(actor) && state.m_128451_("AccessStep") == 0 && !state.m_128471_("Returning")
                && !inMine(actor, marker)) {
            SectMiningSafety.status(actor, marker, "danger");
            rest(actor, level, state);
            return true;
        }
        // Otherwise work pauses only while the miner has a target or was hit within QUIET_TICKS,
        // and the status shows combat.
        if (actor.m_5448_() == null && (!state.m_128441_("Hurt274")
                || level.m_46467_() - state.m_128454_("Hurt274") >= QUIET_TICKS)) {
            return false;
        }
        SectMiningSafety.status(actor, marker, "combat");
        return true;
    }
}
