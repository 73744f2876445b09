/*
 * Tracks per-server defense incidents, each keyed by level, settlement site and offending entity,
 * and turns them into defense assignments and chunk tickets for settlement NPCs. Attacks, thefts
 * and array sabotage open or refresh an incident, collect reinforcement ids from the settlement
 * roster or loaded guards, rally nearby members, then dispatch. Dispatch assigns loaded
 * reinforcements and holds chunk tickets for distant or unloaded ones. A throttled server tick
 * expires, re-rallies and re-dispatches incidents. Player departure and server stop finish
 * incidents, ending each NPC's assignment and releasing its ticket.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.worldgen.qingqiu.QingqiuSettlementData;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class QingqiuDefenseHandler {
    /**
     * Members within this horizontal distance of the contact box are rallied directly; the middle
     * axis uses 24 instead.
     */
    private static final int LOCAL_RADIUS = 32;
    /**
     * Cap on open incidents per server; past it the oldest-created incident is finished to make
     * room.
     */
    private static final int MAX_INCIDENTS = 64;
    /**
     * Cap on concurrent chunk leases; when reached, new holds are skipped but existing leases keep
     * being renewed.
     */
    private static final int MAX_TICKETS = 16;
    /**
     * Clock units an incident lives after its last refresh; each attack, offense, or tick with the
     * actor near the origin pushes expiry this far ahead.
     */
    private static final long ESCAPE_TICKS = 1200L;
    /**
     * Ticket type keyed by reinforcement UUID, so each defender owns at most one ticket that
     * release can remove by the same id.
     */
    private static final TicketType<UUID> SUPPORT = TicketType.m_9465_(
            "teldavo_qingqiu_defense", Comparator.comparing(UUID::toString), 100);
    /**
     * Weak keys let a server's state go once the server object is no longer referenced; stopping
     * removes it explicitly anyway.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    /**
     * One incident per level, site and offender: two offenders at the same site, or one offender
     * at two sites, make separate incidents.
     */
    private record Key(ServerLevel level, long site, UUID attacker) {}
    /**
     * acquired is the clock value when the lease was created; dispatch drops an unloaded
     * reinforcement once 200 units have passed since then.
     */
    private record Lease(ServerLevel level, ChunkPos chunk, long acquired) {}
    /**
     * reinforcements keeps insertion order and maps each id to the last known position used for
     * holding its chunk when the NPC is unloaded.
     */
    private static final class Incident {
        final Key key;
        final BlockPos origin;
        final Map<UUID, BlockPos> reinforcements = new LinkedHashMap<>();
        final Set<UUID> mothers = new HashSet<>();
        long expires;
        /**
         * MIN_VALUE marks an incident that has never rallied, so the first attack always runs the
         * full guard scan.
         */
        long lastRally = Long.MIN_VALUE;
        Incident(Key key, BlockPos origin, long now) {
            this.key = key; this.origin = origin; this.expires = now + ESCAPE_TICKS;
        }
    }
    private static final class State {
        final Map<Key, Incident> incidents = new LinkedHashMap<>();
        /**
         * Each NPC is assigned to at most one incident; a newer assignment replaces the older one
         * without ending it.
         */
        final Map<UUID, Incident> assignments = new HashMap<>();
        /**
         * Leases are keyed only by NPC id, so an NPC in two incidents shares one lease and one
         * ticket.
         */
        final Map<UUID, Lease> leases = new HashMap<>();
    }

    private QingqiuDefenseHandler() {}

    private static CompoundTag family(WanderingCultivatorEntity npc) {
        return npc.getPersistentData().m_128469_("QingqiuSettlement");
    }

    /**
     * An NPC belongs to an incident only when it is in the same level, carries the same Site
     * value, and has some role other than NONE.
     */
    private static boolean sameSite(WanderingCultivatorEntity npc, Incident incident) {
        CompoundTag tag = family(npc);
        return npc.m_9236_() == incident.key.level()
                && tag.m_128425_("Site", 4)
                && tag.m_128454_("Site") == incident.key.site()
                && npc.getQingqiuRole() != QingqiuRole.NONE;
    }

    /**
     * Reads the clock from the server's m_129783_() rather than from the given level, so incidents
     * in every level of a server are timed against the same value.
     */
    private static long now(ServerLevel level) {
        return level.m_7654_().m_129783_().m_46467_();
    }

    /**
     * Non-null and passes three entity checks; players must also fail m_7500_, and cultivators
     * must not be in soul state.
     */
    private static boolean viable(LivingEntity actor) {
        return actor != null && actor.m_6084_() && !actor.m_213877_() && !actor.m_5833_()
                && (!(actor instanceof Player player) || !player.m_7500_())
                && (!(actor instanceof WanderingCultivatorEntity npc) || !npc.isNpcSoulState());
    }

    /**
     * Looks up the offender by UUID in the incident's level; an absent or non-viable entity yields
     * null, which makes the tick finish the incident.
     */
    private static LivingEntity attacker(Incident incident) {
        Entity entity = incident.key.level().m_8791_(incident.key.attacker());
        return entity instanceof LivingEntity living && viable(living) ? living : null;
    }

    /**
     * Rejects unrelated cases first: non-server levels, non-viable actors, actors in another
     * level, role NONE victims, and victims without a Site.
     */
    public static void onVerifiedAttack(WanderingCultivatorEntity victim, LivingEntity actor) {
        if (!(victim.m_9236_() instanceof ServerLevel level) || !viable(actor)
                || actor.m_9236_() != level || victim.getQingqiuRole() == QingqiuRole.NONE) return;
        CompoundTag tag = family(victim);
        if (!tag.m_128425_("Site", 4)) return;
        State state = STATES.computeIfAbsent(level.m_7654_(), ignored -> new State());
        Key key = new Key(level, tag.m_128454_("Site"), actor.m_20148_());
        Incident incident = state.incidents.get(key);
        if (incident == null) {
            // Finishing the first value evicts the oldest-created incident, since the map keeps
            // insertion order; with 64 open, the 65th new one finishes the first.
            if (state.incidents.size() >= MAX_INCIDENTS) finish(state,
                    state.incidents.values().iterator().next());
            incident = new Incident(key, victim.m_20183_(), now(level));
            state.incidents.put(key, incident);
            // Seed the guard reinforcements from the persisted settlement roster.
            CompoundTag roster = QingqiuSettlementData.get(level).defenseSite(key.site());
            for (Tag row : roster.m_128437_("Members", 10)) {
                CompoundTag member = (CompoundTag) row;
                if (member.m_128403_("Id")
                        && "GUARD".equals(member.m_128461_("Role"))) {
                    incident.reinforcements.put(member.m_128342_("Id"), lastPosition(member));
                }
            }
        }
        // Refreshed on every attack, including repeats on an existing incident.
        incident.expires = now(level) + ESCAPE_TICKS;
        // A struck daughter brings in her recorded mother: listed as a reinforcement only if the
        // roster has that id, and assigned now only if loaded with role MISTRESS.
        if (victim.getQingqiuRole() == QingqiuRole.DAUGHTER
                && tag.m_128403_("Mother")) {
            UUID mother = tag.m_128342_("Mother");
            incident.mothers.add(mother);
            CompoundTag roster = QingqiuSettlementData.get(level).defenseSite(key.site());
            for (Tag row : roster.m_128437_("Members", 10)) {
                CompoundTag member = (CompoundTag) row;
                if (member.m_128403_("Id") && mother.equals(member.m_128342_("Id"))) {
                    incident.reinforcements.put(mother, lastPosition(member));
                }
            }
            Entity entity = level.m_8791_(mother);
            if (entity instanceof WanderingCultivatorEntity npc
                    && npc.getQingqiuRole() == QingqiuRole.MISTRESS) assign(state, incident, npc, actor);
        }
        assign(state, incident, victim, actor);
        rallyNearby(state, incident, actor, victim.m_20191_());
        // Full scan of the level's entities is throttled: a rally at clock 500 blocks another
        // until 510, so rapid hits don't rescan every time.
        if (incident.lastRally == Long.MIN_VALUE || now(level) - incident.lastRally >= 10L) {
            incident.lastRally = now(level);
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof WanderingCultivatorEntity npc && sameSite(npc, incident)
                        && npc.getQingqiuRole() == QingqiuRole.GUARD) {
                    incident.reinforcements.put(npc.m_20148_(), npc.m_20183_());
                    assign(state, incident, npc, actor);
                }
            }
        }
        dispatch(state, incident, actor);
    }

    public static void onVerifiedTheft(ServerLevel level, CompoundTag site, LivingEntity actor, BlockPos origin) {
        onVerifiedPropertyOffense(level, site, actor, origin, false);
    }

    public static void onVerifiedArraySabotage(ServerLevel level, CompoundTag site,
            LivingEntity actor, BlockPos origin) {
        onVerifiedPropertyOffense(level, site, actor, origin, true);
    }

    /**
     * allGuards is true for sabotage, calling every roster guard; theft only calls guards flagged
     * WarehouseGuard. Warehouse elders come in both cases.
     */
    private static void onVerifiedPropertyOffense(ServerLevel level, CompoundTag site, LivingEntity actor,
            BlockPos origin, boolean allGuards) {
        if (level == null || site == null || !site.m_128425_("Site", 4)
                || !viable(actor) || actor.m_9236_() != level) return;
        State state = STATES.computeIfAbsent(level.m_7654_(), ignored -> new State());
        Key key = new Key(level, site.m_128454_("Site"), actor.m_20148_());
        Incident incident = state.incidents.get(key);
        if (incident == null) {
            if (state.incidents.size() >= MAX_INCIDENTS) finish(state,
                    state.incidents.values().iterator().next());
            incident = new Incident(key, origin.m_7949_(), now(level));
            state.incidents.put(key, incident);
        }
        incident.expires = now(level) + ESCAPE_TICKS;
        // Uses the Members list carried in the given site tag, not the saved settlement roster
        // that attacks read.
        for (Tag value : site.m_128437_("Members", 10)) {
            CompoundTag member = (CompoundTag) value;
            String role = member.m_128461_("Role");
            if (member.m_128403_("Id") && ("WAREHOUSE_ELDER".equals(role)
                    || ("GUARD".equals(role)
                    && (allGuards || member.m_128471_("WarehouseGuard"))))) {
                incident.reinforcements.put(member.m_128342_("Id"), lastPosition(member));
            }
        }
        // The contact box is the single block at origin, widened in rallyNearby.
        rallyNearby(state, incident, actor, new AABB(origin));
        dispatch(state, incident, actor);
    }

    /**
     * Prefers DefensePosition and falls back to Home when that key is absent.
     */
    private static BlockPos lastPosition(CompoundTag member) {
        return BlockPos.m_122022_(member.m_128454_(member.m_128441_("DefensePosition")
                ? "DefensePosition" : "Home"));
    }

    /**
     * Every loaded site member inside the widened contact box gets assigned, whatever its role.
     */
    private static void rallyNearby(State state, Incident incident, LivingEntity actor, AABB contact) {
        for (WanderingCultivatorEntity npc : incident.key.level().m_6443_(
                WanderingCultivatorEntity.class,
                contact.m_82377_(LOCAL_RADIUS, 24.0D, LOCAL_RADIUS),
                npc -> sameSite(npc, incident))) {
            assign(state, incident, npc, actor);
        }
    }

    /**
     * Skips the actor itself, non-viable or other-site NPCs, and NPCs busy with a trial,
     * performance, or suppressed home routine.
     */
    private static void assign(State state, Incident incident, WanderingCultivatorEntity npc, LivingEntity actor) {
        if (npc == actor || !viable(npc) || !sameSite(npc, incident) || npc.isHeartDemonTrial()
                || npc.isTerminalSectPerformanceActive() || npc.isSiegeHomeRoutineSuppressed()) return;
        // The assignment is stored before respondToQingqiuDefense so that isDefending already sees
        // it if queried during the response.
        Incident previous = state.assignments.put(npc.m_20148_(), incident);
        // Roll the assignment back if the NPC does not take up the defense.
        if (!npc.respondToQingqiuDefense(actor)) {
            if (previous == null) state.assignments.remove(npc.m_20148_());
            else state.assignments.put(npc.m_20148_(), previous);
        }
    }

    /** Whether the NPC is currently assigned to defend its site against the given target. */
    public static boolean isDefending(WanderingCultivatorEntity npc, LivingEntity target) {
        // True only while the NPC's incident is unexpired, in this level, and targets exactly this
        // viable entity by UUID.
        if (target == null || !(npc.m_9236_() instanceof ServerLevel level)) return false;
        State state = STATES.get(level.m_7654_());
        Incident incident = state == null ? null : state.assignments.get(npc.m_20148_());
        return incident != null && incident.key.level() == level
                && now(level) < incident.expires && target.m_9236_() == level
                && viable(target) && incident.key.attacker().equals(target.m_20148_());
    }

    /**
     * Each reinforcement ends in one of three states: dropped, assigned with its chunk released or
     * held, or unloaded with its last chunk held until the lease ages out.
     */
    private static void dispatch(State state, Incident incident, LivingEntity actor) {
        ServerLevel level = incident.key.level();
        // Iterates a copy because entries are removed from reinforcements inside the loop.
        for (Map.Entry<UUID, BlockPos> entry : List.copyOf(incident.reinforcements.entrySet())) {
            UUID id = entry.getKey();
            Entity entity = level.m_8791_(id);
            if (entity instanceof WanderingCultivatorEntity npc) {
                // Mistresses qualify only as recorded mothers of this incident; guards and
                // warehouse elders qualify by role alone.
                if (!viable(npc) || !sameSite(npc, incident) || npc.isSiegeHomeRoutineSuppressed()
                        || (npc.getQingqiuRole() != QingqiuRole.GUARD
                        && npc.getQingqiuRole() != QingqiuRole.WAREHOUSE_ELDER
                        && !(incident.mothers.contains(id)
                        && npc.getQingqiuRole() == QingqiuRole.MISTRESS))) {
                    // Drop reinforcements that no longer qualify for this defense.
                    incident.reinforcements.remove(id);
                    release(state, id);
                    continue;
                }
                assign(state, incident, npc, actor);
                // Squared distance: beyond 48 blocks (2304 squared) the NPC's current chunk is
                // held; within it the ticket is released.
                if (npc.m_20280_(actor) > 48.0D * 48.0D) {
                    hold(state, id, level, npc.m_20183_());
                } else {
                    release(state, id);
                }
                continue;
            }
            Lease lease = state.leases.get(id);
            // A lease made at clock 1000 for an unloaded NPC drops it at 1200 or later. Without a
            // lease, because of the cap, the NPC stays and hold is retried next dispatch.
            if (lease != null && now(level) - lease.acquired() >= 200L) {
                incident.reinforcements.remove(id);
                release(state, id);
                continue;
            }
            BlockPos home = entry.getValue();
            // Keep the absent defender's last known chunk loaded so it can respond.
            hold(state, id, level, home);
        }
    }

    /**
     * Returns with no lease when either check on the position fails; callers don't see the
     * difference.
     */
    private static void hold(State state, UUID id, ServerLevel level, BlockPos position) {
        if (!level.m_6857_().m_61937_(position) || level.m_151570_(position)) return;
        ChunkPos chunk = new ChunkPos(position);
        Lease previous = state.leases.get(id);
        // Moving to another chunk or level releases the old ticket before a new lease is made, so
        // no defender pins two chunks.
        if (previous != null && (previous.level() != level || !previous.chunk().equals(chunk))) {
            release(state, id);
            previous = null;
        }
        if (previous == null) {
            if (state.leases.size() >= MAX_TICKETS) return;
            state.leases.put(id, new Lease(level, chunk, now(level)));
        }
        // Re-adds the ticket on every call, including for an existing lease, so repeated
        // dispatches keep it renewed.
        level.m_7726_().m_8387_(SUPPORT, chunk, 2, id);
    }

    /**
     * Only ids with a lease have a ticket to remove; others are ignored.
     */
    private static void release(State state, UUID id) {
        Lease lease = state.leases.remove(id);
        if (lease == null) return;
        lease.level().m_7726_().m_8438_(SUPPORT, lease.chunk(), 2, id);
    }

    /**
     * Ends and releases only NPCs whose current assignment is this incident; NPCs reassigned
     * elsewhere keep their defense.
     */
    private static void finish(State state, Incident incident) {
        state.incidents.remove(incident.key);
        for (UUID id : List.copyOf(state.assignments.keySet())) {
            if (state.assignments.get(id) != incident) continue;
            state.assignments.remove(id);
            Entity entity = incident.key.level().m_8791_(id);
            if (entity instanceof WanderingCultivatorEntity npc) {
                npc.endQingqiuDefense(incident.key.attacker());
            }
            release(state, id);
        }
        // Reinforcements still assigned to another incident keep their lease, because it is shared
        // by id.
        for (UUID id : incident.reinforcements.keySet()) {
            if (!state.assignments.containsKey(id)) release(state, id);
        }
    }

    /**
     * Does work only at END phase and when m_129921_() is a multiple of 20, so expiry is checked
     * in coarse steps.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        State state = STATES.get(event.getServer());
        if (state == null) return;
        for (Incident incident : List.copyOf(state.incidents.values())) {
            LivingEntity actor = attacker(incident);
            long now = now(incident.key.level());
            // An offender who vanished, turned non-viable, fails canOrdinaryAffect, or stayed away
            // past expiry ends the incident.
            if (actor == null || !SoulStateHandler.canOrdinaryAffect(actor, actor)
                    || now >= incident.expires) {
                finish(state, incident);
                continue;
            }
            // Within 96 blocks of the origin (9216 squared) the incident stays alive and rallies
            // around the offender; farther away it only counts down.
            if (actor.m_20183_().m_123331_(incident.origin) <= 96.0D * 96.0D) {
                incident.expires = now + ESCAPE_TICKS;
                rallyNearby(state, incident, actor, actor.m_20191_());
            }
            dispatch(state, incident, actor);
            // Reassigns each NPC still mapped to this incident so its defense response is renewed
            // every pass.
            for (Map.Entry<UUID, Incident> entry : List.copyOf(state.assignments.entrySet())) {
                if (entry.getValue() != incident) continue;
                Entity entity = incident.key.level().m_8791_(entry.getKey());
                if (entity instanceof WanderingCultivatorEntity npc && viable(npc)) {
                    assign(state, incident, npc, actor);
                }
            }
        }
    }

    /**
     * Every 100 of the NPC's f_19797_ values, reports reinforcement-role NPCs so the settlement
     * data can update their recorded state.
     */
    @SubscribeEvent
    public static void observe(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)
                || npc.f_19797_ % 100 != 0
                || !(npc.m_9236_() instanceof ServerLevel level) || !reinforcement(npc)) return;
        QingqiuSettlementData.get(level).observeDefender(npc);
    }

    /**
     * Guard, mistress and warehouse elder are the roles tracked as possible reinforcements.
     */
    private static boolean reinforcement(WanderingCultivatorEntity npc) {
        return npc.getQingqiuRole() == QingqiuRole.GUARD
                || npc.getQingqiuRole() == QingqiuRole.MISTRESS
                || npc.getQingqiuRole() == QingqiuRole.WAREHOUSE_ELDER;
    }

    /**
     * Gives the settlement data one more observation as a reinforcement leaves the level.
     */
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)
                || !(event.getLevel() instanceof ServerLevel level)
                || !reinforcement(npc)) return;
        QingqiuSettlementData.get(level).observeDefender(npc);
    }

    /**
     * Finishes every incident on the player's server that names this player, in any level, because
     * only the UUID is compared.
     */
    private static void forgetPlayer(Player player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        State state = STATES.get(level.m_7654_());
        if (state == null) return;
        for (Incident incident : List.copyOf(state.incidents.values())) {
            if (incident.key.attacker().equals(player.m_20148_())) finish(state, incident);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { forgetPlayer(event.getEntity()); }

    @SubscribeEvent
    public static void changedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        forgetPlayer(event.getEntity());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        forgetPlayer(event.getEntity());
    }

    /**
     * Drops the server's state first, then finishes all incidents and releases any leftover leases
     * so no ticket stays registered.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        State state = STATES.remove(event.getServer());
        if (state == null) return;
        for (Incident incident : List.copyOf(state.incidents.values())) finish(state, incident);
        for (UUID id : List.copyOf(state.leases.keySet())) release(state, id);
    }
}
