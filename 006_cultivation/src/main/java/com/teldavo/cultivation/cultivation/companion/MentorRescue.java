/*
 * Turns damage and deaths suffered by pupils into mentor rescues. Listeners queue at most one
 * pending Hit per pupil in HITS, capped at 256 entries. At the end of each server tick up to 16
 * hits are settled: a player master gets a chat alert, and an NPC master gets a MentorRescueTrip,
 * either departing from its loaded body or waking from its anchor. Trips live in ACTIVE under the
 * master's UUID and are ticked every server tick. A trip that reports failure is finished and puts
 * its master on a 1200-tick cooldown. Entity join, tick and leave events keep anchors current,
 * install the route goal and rebuild trips from the RETURN record.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.arena.SparRuntime;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.event.CommittedDeathLedger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Mentor rescue dispatch; queued hit processing is bounded per server tick. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MentorRescue {
    /**
     * Persistent-data key whose presence on an NPC makes living rebuild its trip. busyRescuing
     * only counts it when it holds a compound tag.
     */
    public static final String RETURN = "MentorRescue273";
    /**
     * Cap on ACTIVE, checked both when settle starts a trip and when living recovers one.
     */
    public static final int MAX_ACTIVE = 16;
    /**
     * Cap on trips in the waking state. It is checked only when starting a trip for a master whose
     * body is not loaded.
     */
    public static final int MAX_WAKING = 8;
    /**
     * Keyed by pupil UUID; insertion order makes settling first-in, first-out. A damage hit never
     * replaces a pending entry, but a death hit does.
     */
    private static final Map<UUID, Hit> HITS = new LinkedHashMap<>();
    /**
     * The first LivingAttackEvent per master during the route phase. The tick handler reads its
     * canceled state and amount later, so the event's final state is what counts.
     */
    private static final Map<UUID, LivingAttackEvent> ROUTE_ATTACKS = new LinkedHashMap<>();
    private static final Map<UUID, MentorRescueTrip> ACTIVE = new LinkedHashMap<>();
    /**
     * Master UUID to the game time before which settle starts no new trip for that master.
     */
    private static final Map<UUID, Long> COOLDOWNS = new LinkedHashMap<>();
    /**
     * Pupil UUID to the game time before which a player master gets no further alert about that
     * pupil.
     */
    private static final Map<UUID, Long> NOTIFIED = new LinkedHashMap<>();
    /**
     * Weak sets, so entries vanish once the entity object is collected. INSTALLED makes join add
     * the route goal only once per entity object.
     */
    private static final Set<WanderingCultivatorEntity> INSTALLED =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * NPCs whose next living tick must refresh their anchor.
     */
    private static final Set<WanderingCultivatorEntity> JOINED =
            Collections.newSetFromMap(new WeakHashMap<>());

    private MentorRescue() {}

    /**
     * The shared clock behind every cooldown, notice expiry and trip timestamp in this class.
     */
    static long now(MinecraftServer server) {
        return server.m_129783_().m_46467_();
    }

    static MentorRescueTrip trip(UUID master) { return ACTIVE.get(master); }

    /**
     * True only while the NPC's own trip is routing or fighting, the target is that trip's enemy,
     * no directional travel spell is running, and the rules say the NPC is mobile and hostile to
     * the target.
     */
    public static boolean assigned(WanderingCultivatorEntity npc, LivingEntity target) {
        MentorRescueTrip trip = ACTIVE.get(npc.m_20148_());
        return trip != null
                && (trip.phase == MentorRescueTrip.Phase.ROUTE || trip.fighting())
                && target != null && trip.enemy.equals(target.m_20148_())
                && !trip.directionalTravel
                && MentorRescueRules.mobile(npc) && MentorRescueRules.enemy(npc, target);
    }

    /**
     * Records hits on a master whose trip is in the route phase. Attacks that are already
     * canceled, have no positive amount, or where the resolved attacker is missing or is the
     * master itself are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void attacked(LivingAttackEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)
                || event.isCanceled() || event.getAmount() <= 0f) return;
        MentorRescueTrip trip = ACTIVE.get(event.getEntity().m_20148_());
        if (trip == null || trip.phase != MentorRescueTrip.Phase.ROUTE) return;
        LivingEntity attacker = CombatAttackerResolver
                .resolve(level, event.getSource());
        if (attacker == null || attacker == event.getEntity()) return;
        // putIfAbsent keeps only the first such attack per master until the tick handler drains
        // the map.
        ROUTE_ATTACKS.putIfAbsent(trip.master, event);
    }

    /**
     * Spar participants are ignored, so arena fights never trigger rescues.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void damaged(LivingDamageEvent event) {
        if (SparRuntime
                .participating(event.getEntity())) return;
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)
                || event.isCanceled() || event.getAmount() <= 0f) return;
        LivingEntity pupil = event.getEntity();
        UUID master = Mentorship.get(level.m_7654_()).master(pupil.m_20148_());
        // A pupil with no master is still queued while any trip exists, because settle feeds every
        // hit to active trips through observeHit.
        if (master == null && ACTIVE.isEmpty()) return;
        LivingEntity enemy = CombatAttackerResolver.resolve(level, event.getSource());
        if (enemy == null || enemy == pupil) return;
        // The danger snapshot is taken now, since the pupil may move or die before the hit is
        // settled.
        if (HITS.size() < 256 && !HITS.containsKey(pupil.m_20148_()))
            HITS.put(pupil.m_20148_(), new Hit(pupil, enemy, master, event,
                    MentorPupils.capture(pupil, false), false));
    }

    /**
     * Runs at HIGHEST so the snapshot, the exclusion check and the enemy are taken before later
     * listeners act.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void death(LivingDeathEvent event) {
        if (SparRuntime
                .participating(event.getEntity())) return;
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        LivingEntity pupil = event.getEntity();
        UUID master = Mentorship.get(level.m_7654_()).master(pupil.m_20148_());
        MentorPupils.Danger snapshot = MentorPupils.capture(pupil, true);
        boolean allowed = !MentorRescueRules.excluded(pupil);
        LivingEntity enemy = CombatAttackerResolver
                .resolve(level, event.getSource());
        // The mentorship lookup, exclusion check and enemy are read right away, but queueing
        // happens only when CommittedDeathLedger runs this callback. Its put replaces any pending
        // damage hit for the pupil.
        CommittedDeathLedger.deferReward(event, pupil, () -> {
            Mentorship.get(level.m_7654_()).forgetAnchor(pupil.m_20148_());
            if (master != null && allowed && enemy != null && enemy != pupil
                    && HITS.size() < 256)
                HITS.put(pupil.m_20148_(), new Hit(pupil, enemy, master, null, snapshot, true));
        });
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        long now = now(server);
        // Converts buffered route attacks into trip.routeHit, but only for attacks that ended
        // uncanceled with a positive amount on a trip still in the route phase.
        for (var entry : ROUTE_ATTACKS.entrySet()) {
            LivingAttackEvent hitEvent = entry.getValue();
            MentorRescueTrip trip = ACTIVE.get(entry.getKey());
            if (trip != null && trip.phase == MentorRescueTrip.Phase.ROUTE
                    && !hitEvent.isCanceled() && hitEvent.getAmount() > 0f) trip.routeHit = true;
        }
        ROUTE_ATTACKS.clear();
        // Settles at most 16 hits per tick. For example, 40 queued hits take three ticks (16, 16,
        // 8), and hits that wait keep their order.
        int budget = 16;
        Iterator<Map.Entry<UUID, Hit>> pending = HITS.entrySet().iterator();
        ArrayList<Hit> work = new ArrayList<>();
        while (pending.hasNext() && budget-- > 0) {
            work.add(pending.next().getValue());
            pending.remove();
        }
        for (Hit hit : work) settle(server, hit, now);
        // Iterates over a copy because finish removes trips from ACTIVE.
        for (MentorRescueTrip trip : new ArrayList<>(ACTIVE.values())) {
            if (!trip.tick(server, now)) finish(server, trip, now);
        }
        // Every 200 game ticks, expired cooldowns, notices and danger marks are pruned.
        if (now % 200 == 0) {
            COOLDOWNS.values().removeIf(v -> v <= now);
            NOTIFIED.values().removeIf(v -> v <= now);
            MentorPupils.expire(now);
        }
    }

    private static void settle(MinecraftServer server, Hit hit, long now) {
        // Damage hits recheck their event at settle time, since a later listener may have canceled
        // it or zeroed the amount. Death hits carry no event.
        if (!hit.death && (hit.damage.isCanceled() || hit.damage.getAmount() <= 0f)) return;
        // Every active trip observes every hit that gets this far, even hits on pupils with no
        // master.
        for (MentorRescueTrip active : ACTIVE.values())
            active.observeHit(hit.pupil, hit.enemy, now);
        // The master must still be the pupil's master now and must not be the enemy itself. The
        // enemy must pass m_6084_ and not m_213877_.
        if (hit.master == null
                || !hit.master.equals(Mentorship.get(server).master(hit.pupil.m_20148_()))
                || hit.master.equals(hit.enemy.m_20148_())
                || !hit.enemy.m_6084_() || hit.enemy.m_213877_()) return;
        // A damage hit only counts when the pupil's m_21223_ is at most a quarter of m_21233_.
        // With 20 as the limit, 5 passes and 6 does not.
        if (!hit.death && (!hit.pupil.m_6084_() || MentorRescueRules.excluded(hit.pupil)
                || hit.pupil.m_21223_() > hit.pupil.m_21233_() * 0.25f)) return;

        LivingEntity loaded = CompanionSync.loaded(server, hit.master);
        if (loaded != null && (!MentorRescueRules.enemy(loaded, hit.enemy)
                || MentorRescueRules.excluded(loaded))) return;
        // An unloaded master needs a fast anchor and must be neither parked nor on other duty. A
        // loaded master instead marks the pupil as endangered.
        if (loaded == null) {
            com.teldavo.cultivation.cultivation.companion.MentorAnchor anchor =
                    Mentorship.get(server).anchor(hit.master);
            if (anchor == null || !anchor.fast()
                    || MentorRescueRules.parked(server, hit.master)
                    || MentorRescueRules.otherDuty(server, hit.master)) return;
        } else MentorPupils.mark(server, hit.pupil.m_20148_(), hit.snapshot);
        // Player masters only get a message and never get a trip.
        if (loaded instanceof ServerPlayer player) {
            notifyMaster(player, hit, now);
            return;
        }
        MentorRescueTrip existing = ACTIVE.get(hit.master);
        // A master already on a trip ignores the hit, unless it is the death of the pupil that
        // trip is for, which turns the trip to revenge.
        if (existing != null) {
            if (existing.pupil.equals(hit.pupil.m_20148_()) && hit.death)
                existing.revenge(server, hit.enemy);
            return;
        }
        if (loaded instanceof WanderingCultivatorEntity body && busyRescuing(hit.master, body)) return;
        if (ACTIVE.size() >= MAX_ACTIVE || now < COOLDOWNS.getOrDefault(hit.master, 0L)) return;
        // Allows one trip per pupil and at most four trips converging on the same enemy.
        if (ACTIVE.values().stream().anyMatch(t -> t.pupil.equals(hit.pupil.m_20148_()))
                || ACTIVE.values().stream().filter(
                        t -> t.enemy.equals(hit.enemy.m_20148_())).count() >= 4) return;

        MentorRescueTrip trip = new MentorRescueTrip(
                hit.master, hit.pupil.m_20148_(), hit.enemy.m_20148_(), now, hit.death, hit.snapshot);
        boolean accepted;
        // Wakes the master from its anchor. This is the only path limited by MAX_WAKING.
        if (loaded == null) {
            if (ACTIVE.values().stream().filter(MentorRescueTrip::waking).count() >= MAX_WAKING)
                return;
            com.teldavo.cultivation.cultivation.companion.MentorAnchor anchor =
                    Mentorship.get(server).anchor(hit.master);
            accepted = trip.wake(server, anchor);
        } else if (loaded instanceof WanderingCultivatorEntity body) {
            accepted = trip.depart(body, hit.enemy, hit.pupil);
        } else return;
        // A trip is registered only if wake or depart accepted it. A loaded master that is neither
        // a player nor a WanderingCultivatorEntity gets no trip.
        if (accepted) ACTIVE.put(hit.master, trip);
    }

    private static void notifyMaster(ServerPlayer player, Hit hit, long now) {
        // Alerts are limited to one per pupil every 600 ticks.
        if (now < NOTIFIED.getOrDefault(hit.pupil.m_20148_(), 0L)) return;
        NOTIFIED.put(hit.pupil.m_20148_(), now + 600L);
        Vec3 position = hit.snapshot.position();
        // Coordinates are floored, so -3.2 is shown as -4 rather than -3.
        player.m_5661_(Mentorship.text(hit.death ? "rescue.obituary" : "rescue.alert",
                Mentorship.get(player.f_8924_).name(hit.pupil.m_20148_()),
                (int) Math.floor(position.f_82479_), (int) Math.floor(position.f_82480_),
                (int) Math.floor(position.f_82481_),
                hit.snapshot.dimension().m_135782_().toString(), CompanionActors.name(hit.enemy)), false);
        CultivationData d =
                CompanionActors.data(player);
        // The extra hint is sent only to players whose data knows SHATTER_VOID.
        if (d != null && d.hasSpell(Spell.SHATTER_VOID))
            player.m_5661_(Mentorship.text("rescue.hint"), false);
    }

    static void finish(MinecraftServer server, MentorRescueTrip trip, long now) {
        // Ignores a trip object that is no longer the registered one, so a stale trip cannot
        // release or cool down its replacement.
        if (ACTIVE.get(trip.master) != trip) return;
        trip.release(server);
        ACTIVE.remove(trip.master);
        // The 1200-tick cooldown is also written into the loaded body's persistent data.
        COOLDOWNS.put(trip.master, now + 1200L);
        LivingEntity loaded = CompanionSync.loaded(server, trip.master);
        if (loaded instanceof WanderingCultivatorEntity body)
            body.getPersistentData().m_128356_("MentorRescueAfter273", now + 1200L);
    }

    /** Drops the pupil's danger mark and ends the master's rescue of that pupil, if any. */
    public static void separated(MinecraftServer server, UUID master, UUID pupil) {
        MentorPupils.remove(pupil);
        MentorRescueTrip trip = ACTIVE.get(master);
        if (trip != null && trip.pupil.equals(pupil)) trip.endCombat(server, now(server));
    }

    /**
     * During directional travel, every target change is cleared. While fighting, a mobile NPC
     * outside its emergency combat state is steered back to its trip enemy, provided that enemy is
     * in the same level within 64 blocks (4096 squared) and counts as an enemy.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void target(LivingChangeTargetEvent event) {
        MentorRescueTrip trip = ACTIVE.get(event.getEntity().m_20148_());
        if (trip != null && trip.directionalTravel) {
            event.setNewTarget(null);
            return;
        }
        if (trip == null || !trip.fighting()
                || !(event.getEntity() instanceof WanderingCultivatorEntity npc)
                || npc.isEmergencyCombatStateActive() || !MentorRescueRules.mobile(npc)) return;
        LivingEntity enemy = CompanionSync.loaded(npc.m_20194_(), trip.enemy);
        if (enemy != null && enemy.m_9236_() == npc.m_9236_() && npc.m_20280_(enemy) <= 64 * 64
                && MentorRescueRules.enemy(npc, enemy) && event.getNewTarget() != enemy)
            event.setNewTarget(enemy);
    }

    /**
     * Adds the route goal at priority 1, only once per entity object, and flags the NPC for an
     * anchor refresh on its next tick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void join(EntityJoinLevelEvent event) {
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel)
                || !(event.getEntity() instanceof WanderingCultivatorEntity npc)) return;
        if (INSTALLED.add(npc)) npc.f_21345_.m_25352_(1, new MentorRescueRoute(npc));
        JOINED.add(npc);
    }

    @SubscribeEvent
    public static void living(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)
                || !(npc.m_9236_() instanceof ServerLevel level)) return;
        Mentorship links = Mentorship.get(level.m_7654_());
        // The anchor is refreshed on the first tick after joining, while f_19797_ is 1 or less,
        // and then once per 200 ticks at a phase set by m_19879_. For example, 450 refreshes when
        // f_19797_ % 200 is 50.
        if (JOINED.remove(npc) || npc.f_19797_ % 200 == Math.floorMod(npc.m_19879_(), 200)
                || npc.f_19797_ <= 1) links.anchor(npc);
        // An NPC in soul state loses its anchor and its return record, so it is never recovered
        // into a trip.
        if (npc.isNpcSoulState()) {
            links.forgetAnchor(npc.m_20148_());
            npc.getPersistentData().m_128473_(RETURN);
            return;
        }
        // Rebuilds a trip from the RETURN record when the NPC has none and the ACTIVE cap leaves
        // room.
        if (!npc.getPersistentData().m_128441_(RETURN) || ACTIVE.containsKey(npc.m_20148_())
                || ACTIVE.size() >= MAX_ACTIVE) return;
        MentorRescueTrip trip = MentorRescueTrip.recover(npc, now(level.m_7654_()));
        if (trip != null) ACTIVE.put(npc.m_20148_(), trip);
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof WanderingCultivatorEntity npc)) return;
        Mentorship links = Mentorship.get(level.m_7654_());
        Entity.RemovalReason reason = npc.m_146911_();
        // Unloading, or a missing reason, keeps the anchor, and a dimension change leaves it
        // untouched. Any other removal reason forgets it.
        if (reason == null || reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER) links.anchor(npc);
        else if (reason != Entity.RemovalReason.CHANGED_DIMENSION)
            links.forgetAnchor(npc.m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Releases every trip before clearing the shared state, so nothing carries over to the
        // next server start.
        for (MentorRescueTrip trip : ACTIVE.values()) trip.release(event.getServer());
        ACTIVE.clear();
        HITS.clear();
        ROUTE_ATTACKS.clear();
        COOLDOWNS.clear();
        NOTIFIED.clear();
        INSTALLED.clear();
        JOINED.clear();
        MentorPupils.clear();
    }

    /** True while the master has an active trip or its living body still carries a return record. */
    public static boolean busyRescuing(UUID master, WanderingCultivatorEntity body) {
        // The return-record check applies only when body is the master itself and is not in soul
        // state. Any registered trip counts regardless of body.
        return master != null && (ACTIVE.containsKey(master)
                || body != null && master.equals(body.m_20148_())
                && !body.isNpcSoulState()
                // 10 is the compound tag type id
                && body.getPersistentData().m_128425_(RETURN, 10));
    }

    /**
     * Read-only counters over the shared maps.
     */
    public static int queuedDamageCount() { return HITS.size(); }
    public static int activeCount() { return ACTIVE.size(); }
    public static int wakingCount() {
        return (int) ACTIVE.values().stream().filter(MentorRescueTrip::waking).count();
    }
    public static String phase(UUID master) {
        MentorRescueTrip trip = ACTIVE.get(master);
        return trip == null ? "idle" : trip.phase.name();
    }

    /**
     * A queued rescue request. damage is null for death hits, and snapshot is the pupil's danger
     * state when it was queued.
     */
    private record Hit(LivingEntity pupil, LivingEntity enemy, UUID master,
                       LivingDamageEvent damage, MentorPupils.Danger snapshot, boolean death) {}
}
