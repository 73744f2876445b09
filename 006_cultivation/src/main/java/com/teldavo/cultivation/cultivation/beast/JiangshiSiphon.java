/*
 * Runs timed drain cycles for living entities, with each running cycle kept in a weak map keyed by
 * its source. tick must be called repeatedly for each source on the server side. It ends the cycle
 * once the source is no longer allowed or the end tick has passed. Otherwise, on a staggered tick
 * after the ready time, it opens a cycle with freshly selected hostile targets. Every 20 clock
 * ticks the target list is reselected, with previous targets kept first, and each target gets the
 * drain effect and a JiangshiArts.transfer. Target ids and the end tick are mirrored into
 * persistent data and pushed through JiangshiSync, and removeTarget prunes one entity from every
 * cycle.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.compat.maid.MaidHeartTrial;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastArtRules;
import com.teldavo.cultivation.entity.JiangshiEntity;
import com.teldavo.cultivation.event.JiangshiSync;
import com.teldavo.cultivation.event.RealmOpposition;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;

/**
 * Timed drain cycles: while a cycle runs, every pulse refreshes the hostile targets in range
 * and siphons from each of them.
 */
public final class JiangshiSiphon {
    /**
     * Cycle length and post-cycle wait in clock ticks: a cycle opened at tick 1000 ends at 1600,
     * and the next may open at 2000.
     */
    public static final int DURATION = 600, COOLDOWN = 400;
    /**
     * Persistent-data keys: READY holds the earliest tick a new cycle may open, TARGETS the int
     * ids of the current targets, and END the cycle's end tick.
     */
    public static final String READY = "JiangshiSiphonReady344", TARGETS = "JiangshiDrainTargets344", END = "JiangshiSiphonEnd344";

    /**
     * Drain state for one source. end is fixed at creation, and pulse is the next tick a drain
     * pulse may fire. targets is replaced by a new list on reselection or removal and is never
     * edited in place.
     */
    private static final class Cycle {
        final long end; long pulse; java.util.List<LivingEntity> targets;
        Cycle(long now, java.util.List<LivingEntity> selected) {
            // Setting pulse to now makes the first pulse fire on the same tick the cycle opens.
            end = now + DURATION; pulse = now; targets = selected;
        }
    }

    /**
     * Weak keys let a source that is no longer referenced drop out without stop being called,
     * though its persistent-data keys then stay as written.
     */
    private static final java.util.Map<LivingEntity, Cycle> ACTIVE = new java.util.WeakHashMap<>();

    private JiangshiSiphon() { }
    /**
     * The tick count is reached through m_20194_().m_129783_() rather than the actor's own level,
     * so stored READY and END values are always compared on that one clock.
     */
    private static long clock(LivingEntity actor) {
        return actor.m_20194_().m_129783_().m_46467_();
    }

    /**
     * LOOSE_IMMORTAL gets the cap of 11. Otherwise the cap is floor(position) + 1, clamped to
     * 1..11: position 2.7 gives 3, a negative position gives 1, and 15.0 gives 11.
     */
    public static int targetLimit(LivingEntity live) {
        if (BeastArtResources.realm(live) == Realm.LOOSE_IMMORTAL) return 11;
        return Math.max(1, Math.min(11, (int) Math.floor(RealmOpposition.position(live)) + 1));
    }

    public static boolean active(LivingEntity source) { return ACTIVE.containsKey(source); }
    /**
     * Returns an unmodifiable list, which is empty when no cycle is running.
     */
    public static java.util.List<LivingEntity> targets(LivingEntity source) {
        Cycle cycle = ACTIVE.get(source); return cycle == null ? java.util.List.of() : java.util.List.copyOf(cycle.targets);
    }

    /**
     * True when the target is the entity in m_21188_ or m_21214_ and the matching timestamp is
     * less than 200 ticks behind f_19797_. It is also true when either side is a Mob whose m_5448_
     * is the other.
     */
    private static boolean recentEnemy(LivingEntity actor, LivingEntity target) {
        int recent = 200;
        return (actor.m_21188_() == target && actor.f_19797_ - actor.m_21213_() < recent)
            || (actor.m_21214_() == target && actor.f_19797_ - actor.m_21215_() < recent)
            || (actor instanceof Mob hunter && hunter.m_5448_() == target) || (target instanceof Mob prey && prey.m_5448_() == actor);
    }

    /**
     * Rules in order. Self, non-food and targets BeastArtRules rejects are never hostile. A
     * Jiangshi spares its owner and any Jiangshi with the same owner, and two ownerless ones match
     * because Objects.equals(null, null) is true. A recent enemy of the source or its owner is
     * hostile. Otherwise only players and owned sources treat Enemy mobs as hostile, and they skip
     * a TamableAnimal whose m_21824_ is true.
     */
    public static boolean hostile(LivingEntity source, LivingEntity target) {
        if (target == source || !JiangshiArts.livingFood(target) || !BeastArtRules.hits(source, target)) return false;
        UUID master = source instanceof JiangshiEntity body ? JiangshiOrders.owner(body) : null;
        LivingEntity owner = master == null ? null : source.m_20194_().m_6846_().m_11259_(master);
        if (target == owner || source instanceof JiangshiEntity && target instanceof JiangshiEntity paper
            && Objects.equals(JiangshiOrders.owner(source), JiangshiOrders.owner(paper))) return false;
        if (recentEnemy(source, target) || owner != null && recentEnemy(owner, target)) return true;
        return (source instanceof Player || owner != null)
            && target instanceof Enemy && !(target instanceof TamableAnimal pet && pet.m_21824_());
    }

    /**
     * Draining requires m_6084_, not m_213877_, a learned JIANGSHI_DRAIN and no JiangshiSealed173
     * flag. An owned Jiangshi whose order has Mode 3 is also blocked unless its cultivation panel
     * has a MaidHeartTrial session.
     */
    private static boolean allowed(LivingEntity actor) {
        if (!actor.m_6084_() || actor.m_213877_() || !BeastDivineAccess.learned(actor, Spell.JIANGSHI_DRAIN)
            || actor.getPersistentData().m_128471_("JiangshiSealed173")) return false;
        return !(actor instanceof JiangshiEntity body) || (JiangshiOrders.owner(body) == null
            || JiangshiOrders.order(body).m_128451_("Mode") != 3 || MaidHeartTrial.hasSession(body.cultivationPanel()));
    }

    /**
     * Sources at or above Soul Formation's major rank reach 18, others 12. select compares
     * m_20280_ against the square of this value.
     */
    private static double range(LivingEntity actor) {
        double majors = RealmOpposition.position(actor);
        return majors >= Realm.SOUL_FORMATION.majorRank() ? 18 : 12;
    }

    /**
     * Still-valid previous targets are kept first and in their old order, then trimmed to the
     * limit. Free slots are filled with the nearest new candidates, so a closer newcomer never
     * displaces an existing target. For example, with limit 3 and two old targets still valid,
     * only the single nearest newcomer is added.
     */
    private static java.util.List<LivingEntity> select(LivingEntity actor, java.util.List<LivingEntity> keep) {
        double range = range(actor);
        java.util.ArrayList<LivingEntity> selected = new java.util.ArrayList<>();
        for (LivingEntity old : keep) {
            if (old.m_9236_() == actor.m_9236_() && !old.m_213877_() && hostile(actor, old)
                && actor.m_20280_(old) <= range * range && actor.m_142582_(old)) selected.add(old);
        }
        int limit = targetLimit(actor);
        // Trims when the limit has dropped below the number of surviving old targets.
        if (selected.size() > limit) selected.subList(limit, selected.size()).clear();
        if (selected.size() < limit) {
            // Excluding entries already in selected keeps the box search from adding duplicates.
            java.util.List<LivingEntity> additions = actor.m_9236_().m_6443_(LivingEntity.class, actor.m_20191_().m_82400_(range),
                candidate -> !selected.contains(candidate) && hostile(actor, candidate)
                    && actor.m_20280_(candidate) <= range * range && actor.m_142582_(candidate));
            additions.sort(java.util.Comparator.comparingDouble(actor::m_20280_));
            for (LivingEntity candidate : additions) { if (selected.size() >= limit) break; selected.add(candidate); }
        }
        // The immutable copy is what tick compares with equals and stores in the cycle.
        return java.util.List.copyOf(selected);
    }

    /**
     * JiangshiDraining173 holds the first target's id, or is removed when the list is empty.
     */
    private static void sync(LivingEntity source, Cycle cycle) {
        var tag = source.getPersistentData();
        tag.m_128385_(TARGETS, cycle.targets.stream().mapToInt(LivingEntity::m_19879_).toArray());
        tag.m_128356_(END, cycle.end);
        if (cycle.targets.isEmpty()) tag.m_128473_("JiangshiDraining173");
        else tag.m_128405_("JiangshiDraining173", cycle.targets.get(0).m_19879_());
        JiangshiSync.send(source);
    }

    /**
     * Without a cycle this does nothing and sends nothing. READY is left in place, so the cooldown
     * still applies after an early stop.
     */
    public static void stop(LivingEntity source) {
        if (ACTIVE.remove(source) == null) return;
        var tag = source.getPersistentData(); tag.m_128473_(TARGETS); tag.m_128473_(END); tag.m_128473_("JiangshiDraining173");
        JiangshiSync.send(source);
    }

    /**
     * A cycle whose last target is removed stays open with an empty list until its end or until
     * the next pulse's reselection refills it.
     */
    public static void removeTarget(LivingEntity dead) {
        for (var entry : new java.util.ArrayList<>(ACTIVE.entrySet())) {
            if (!entry.getValue().targets.contains(dead)) continue;
            var cycle = entry.getValue(); cycle.targets = cycle.targets.stream().filter(old -> old != dead).toList();
            sync(entry.getKey(), cycle);
        }
    }

    public static void tick(LivingEntity source) {
        // Client-side calls do nothing.
        if (!(source.m_9236_() instanceof ServerLevel)) return;
        Cycle cycle = ACTIVE.get(source);
        // The allowed check comes before any timing, so losing permission ends a running cycle on
        // the very next tick.
        if (!allowed(source)) { stop(source); return; }
        long now = clock(source);
        if (cycle != null && now >= cycle.end) { stop(source); return; }
        if (cycle == null) {
            // Opening is tried on one tick in ten, staggered by entity id. For example, id 7 tries
            // when now is 1003, since (1003 + 7) % 10 == 0.
            if ((now + source.m_19879_()) % 10 != 0 || now < source.getPersistentData().m_128454_(READY)) return;
            java.util.List<LivingEntity> selected = select(source, java.util.List.of());
            // With no targets, no cycle opens and READY is left unchanged, so the next staggered
            // tick tries again.
            if (selected.isEmpty()) return;
            cycle = new Cycle(now, selected); ACTIVE.put(source, cycle);
            // READY counts from the cycle's start, covering both its duration and the cooldown.
            source.getPersistentData().m_128356_(READY, now + DURATION + COOLDOWN);
            sync(source, cycle);
        }
        if (now < cycle.pulse) return;
        cycle.pulse = now + 20;
        java.util.List<LivingEntity> selected = select(source, cycle.targets);
        // List equals compares element by element, so a sync is sent only when membership or order
        // changes.
        if (!selected.equals(cycle.targets)) { cycle.targets = selected; sync(source, cycle); }
        for (LivingEntity target : selected) {
            // The 20-tick effect matches the pulse interval, so it stays applied while pulses
            // continue.
            target.m_7292_(new MobEffectInstance(ModEffects.JIANGSHI_DRAIN.get(), 20, 0, false, true, true));
            JiangshiArts.transfer(source, target);
        }
    }
}
