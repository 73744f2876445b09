/*
 * Tracks one mentor's trip to defend a pupil against an enemy, advanced by repeated tick calls. A
 * trip starts either in WAKING, where wake holds a chunk ticket at the mentor's stored anchor and
 * tickWake waits for the mentor to load before calling depart, or directly through depart. depart
 * picks RIFT, Shatter Void travel through MengPoTravelHandler, when the mentor is fast, and
 * otherwise ROUTE, walking within one level; both lead to FIGHT, and endCombat moves the trip to
 * RETURN. Fast trips write their return point into the mentor's persistent data so recover can
 * rebuild the return leg after a reload. tick's result tells the caller whether to keep the trip.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.MengPoCombatHooks;
import com.teldavo.cultivation.event.MengPoTravelHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

final class MentorRescueTrip {
    /**
     * Ticket type keyed by the master's UUID, compared by its string form, with a lifespan of 300.
     * wake adds it and releaseWake removes it with the same chunk, level 2 and key.
     */
    private static final TicketType<UUID> WAKE = TicketType.m_9465_(
            "teldavo_mentor_rescue273", Comparator.comparing(UUID::toString), 300);
    final UUID master;
    final UUID pupil;
    final UUID enemy;
    /**
     * Start time; the age limits in tick and tickWake are measured from it.
     */
    final long started;
    final MentorPupils.Danger alarm;
    Phase phase;
    /**
     * When set, the rift lands in front of the foe on the mentor's side instead of between pupil
     * and foe, and a wake no longer needs the pupil loaded.
     */
    boolean revenge;
    boolean fast;
    /**
     * Set when the mentor is struck during ROUTE; the next tick then drops the trip.
     */
    boolean routeHit;
    boolean directionalTravel;
    /**
     * Set only once this trip's own travel request is accepted, so cancelOwnedTravel leaves travel
     * started elsewhere alone.
     */
    private boolean ownsTravel;
    /**
     * Last blow between master and enemy; FIGHT ends 600 after it.
     */
    long lastHit;
    long returnStarted;
    /**
     * Earliest time tickReturn may ask for travel home again; retries are 200 apart.
     */
    long nextAttempt;
    ResourceKey<Level> homeDimension;
    ResourceKey<Level> destinationDimension;
    Vec3 home;
    Vec3 destination;
    private ServerLevel wakeLevel;
    private ChunkPos wakeChunk;

    /**
     * phase stays unset until wake, depart or recover assigns it.
     */
    MentorRescueTrip(UUID master, UUID child, UUID foe, long now, boolean revenge,
                     MentorPupils.Danger alarm) {
        this.master = master;
        pupil = child;
        enemy = foe;
        lastHit = now;
        started = now;
        this.revenge = revenge;
        this.alarm = alarm;
    }

    boolean waking() {
        return phase == Phase.WAKING;
    }

    boolean fighting() {
        return phase == Phase.FIGHT;
    }

    /**
     * Fails for a dimension the server lacks or an excluded one. Otherwise it loads the anchor's
     * chunk under a ticket keyed by the master and enters WAKING, and tickWake finishes the
     * departure.
     */
    boolean wake(MinecraftServer server, MentorAnchor anchor) {
        wakeLevel = server.m_129880_(anchor.dimension());
        if (wakeLevel == null || MentorRescueRules.excludedDimension(anchor.dimension())) {
            return false;
        }
        wakeChunk = new ChunkPos(BlockPos.m_274446_(anchor.position()));
        phase = Phase.WAKING;
        wakeLevel.m_7726_().m_8387_(WAKE, wakeChunk, 2, master);
        return true;
    }

    private void releaseWake() {
        if (wakeLevel != null) {
            wakeLevel.m_7726_().m_8438_(WAKE, wakeChunk, 2, master);
        }
        wakeLevel = null;
        wakeChunk = null;
    }

    boolean depart(WanderingCultivatorEntity c, LivingEntity foe, LivingEntity child) {
        long now = MentorRescue.now(c.m_20194_());
        // The MentorRescueAfter273 value on the mentor acts as a cooldown: no departure before
        // that time.
        if (!MentorRescueRules.mobile(c) || c.m_21525_() || MengPoTravelHandler.isPending(c)
                || now < c.getPersistentData().m_128454_("MentorRescueAfter273")
                || !MentorRescueRules.enemy(c, foe)) {
            return false;
        }
        fast = MentorRescueRules.fast(c);
        // Walking needs pupil, foe and mentor in one level; only a rift can cross dimensions.
        if (!fast && (child == null || child.m_9236_() != c.m_9236_()
                || foe.m_9236_() != c.m_9236_())) {
            return false;
        }
        homeDimension = c.m_9236_().m_46472_();
        home = c.m_20182_();
        c.beginSocialVisit();
        if (fast) {
            // The return tag is written before the travel request and removed again if the request
            // is refused.
            persist(c);
            destinationDimension = foe.m_9236_().m_46472_();
            destination = revenge ? MentorRescueRules.inFront(c, foe)
                    : MentorRescueRules.between(child.m_20182_(), foe.m_20182_());
            if (!travel(c, (ServerLevel) foe.m_9236_(), destination, false)) {
                c.getPersistentData().m_128473_("MentorRescue273");
                return false;
            }
            // The social-visit claim is only taken on the rift path; release withdraws it in every
            // level.
            SectSavedData.get((ServerLevel) c.m_9236_()).socialVisitClaim(c, true);
            phase = Phase.RIFT;
        } else {
            phase = Phase.ROUTE;
            if (child instanceof ServerPlayer player) {
                player.m_5661_(Mentorship.text("rescue.coming", c.m_5446_()), false);
            }
        }
        return true;
    }

    /**
     * Saves only what the return leg needs. Destination, phase and revenge are not kept, so
     * recover always resumes in RETURN.
     */
    private void persist(WanderingCultivatorEntity c) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("ReturnDim", homeDimension.m_135782_().toString());
        CompoundTag pos = new CompoundTag();
        pos.m_128347_("X", home.f_82479_);
        pos.m_128347_("Y", home.f_82480_);
        pos.m_128347_("Z", home.f_82481_);
        tag.m_128365_("ReturnPos", pos);
        tag.m_128362_("Pupil", pupil);
        tag.m_128362_("Enemy", enemy);
        tag.m_128356_("Started", started);
        tag.m_128356_("ReturnStarted", returnStarted);
        c.getPersistentData().m_128365_("MentorRescue273", tag);
    }

    /**
     * Rebuilds a fast trip in RETURN from the tag persist wrote. The tag is dropped when the
     * dimension fails to parse, a key is missing or a home coordinate is not finite. A stored
     * returnStarted of zero or less, as saved before any return began, restarts the 24000 return
     * limit from now, and the tag is rewritten with the final values.
     */
    static MentorRescueTrip recover(WanderingCultivatorEntity c, long now) {
        CompoundTag tag = c.getPersistentData().m_128469_("MentorRescue273");
        ResourceLocation dim = ResourceLocation.m_135820_(tag.m_128461_("ReturnDim"));
        if (dim == null || !tag.m_128403_("Pupil") || !tag.m_128403_("Enemy")
                || !tag.m_128441_("ReturnPos")) {
            c.getPersistentData().m_128473_("MentorRescue273");
            return null;
        }
        CompoundTag pos = tag.m_128469_("ReturnPos");
        Vec3 home = new Vec3(pos.m_128459_("X"), pos.m_128459_("Y"), pos.m_128459_("Z"));
        if (!Double.isFinite(home.f_82479_) || !Double.isFinite(home.f_82480_)
                || !Double.isFinite(home.f_82481_)) {
            c.getPersistentData().m_128473_("MentorRescue273");
            return null;
        }
        MentorRescueTrip trip = new MentorRescueTrip(c.m_20148_(), tag.m_128342_("Pupil"),
                tag.m_128342_("Enemy"), tag.m_128454_("Started"), false, null);
        trip.fast = true;
        trip.home = home;
        trip.homeDimension = ResourceKey.m_135785_(Registries.f_256858_, dim);
        trip.phase = Phase.RETURN;
        trip.returnStarted = tag.m_128454_("ReturnStarted");
        if (trip.returnStarted <= 0L) {
            trip.returnStarted = now;
        }
        trip.persist(c);
        return trip;
    }

    /**
     * Refuses unless the mentor is still fast. The home leg uses the exact request and the
     * outbound leg the plain one; on acceptance the trip owns the travel and the Shatter Void cost
     * is settled.
     */
    private boolean travel(WanderingCultivatorEntity c, ServerLevel level, Vec3 point,
                           boolean home) {
        if (!MentorRescueRules.fast(c)) {
            return false;
        }
        boolean accepted = home ? MengPoTravelHandler.requestExact(c, level, point, true)
                : MengPoTravelHandler.request(c, level, point, true);
        if (accepted) {
            ownsTravel = true;
            MengPoCombatHooks.settleNpcTravel(c, Spell.SHATTER_VOID,
                    NpcSpellCaster.spellCostForCast(c, Spell.SHATTER_VOID));
        }
        return accepted;
    }

    private void cancelOwnedTravel(WanderingCultivatorEntity c) {
        if (ownsTravel) {
            MengPoTravelHandler.cancel(c);
        }
        ownsTravel = false;
    }

    /**
     * True keeps the trip. A missing, dead or soul-state mentor ends it at once. Losing the pupil
     * or mobility ends combat and returns fast, because only a fast trip has a return leg
     * (tickReturn ends slow ones).
     */
    boolean tick(MinecraftServer server, long now) {
        if (phase == Phase.WAKING) {
            return tickWake(server, now);
        }
        LivingEntity live = CompanionSync.loaded(server, master);
        if (!(live instanceof WanderingCultivatorEntity c) || !c.m_6084_() || c.isNpcSoulState()) {
            return false;
        }
        if (phase == Phase.RETURN) {
            return tickReturn(c, now);
        }
        if (!master.equals(Mentorship.get(server).master(pupil))) {
            endCombat(server, now);
            return fast;
        }
        if (!MentorRescueRules.mobile(c)) {
            cancelOwnedTravel(c);
            endCombat(server, now);
            return fast;
        }
        LivingEntity foe = CompanionSync.loaded(server, enemy);
        LivingEntity child = CompanionSync.loaded(server, pupil);
        if (phase == Phase.RIFT) {
            // A trip that came from a wake still holds the ticket here; if the rift is still
            // unfinished 300 after the start, combat ends.
            if (wakeLevel != null && now - started >= 300L) {
                endCombat(server, now);
                releaseWake();
                return true;
            }
            if (MengPoTravelHandler.isPending(c)) {
                return true;
            }
            // Travel is no longer pending, so it is no longer owned. Landing in another dimension
            // or more than 16 blocks (256 squared) from the destination counts as a failed
            // arrival.
            ownsTravel = false;
            releaseWake();
            if (c.m_9236_().m_46472_() != destinationDimension
                    || c.m_20182_().m_82557_(destination) > 256.0) {
                endCombat(server, now);
                return true;
            }
            if (child instanceof ServerPlayer player) {
                player.m_5661_(Mentorship.text("rescue.arrived", c.m_5446_()), false);
            }
            phase = Phase.FIGHT;
            lastHit = now;
        }
        // Any phase past WAKING ends combat when the foe is gone, no longer an enemy or in another
        // level, or the trip is 6000 old; in FIGHT also when the foe is beyond 64 blocks (4096
        // squared) or no blow has landed for 600.
        if (foe == null || !MentorRescueRules.enemy(c, foe)
                || foe.m_9236_() != c.m_9236_()
                || now - started >= 6000L
                || phase == Phase.FIGHT && (c.m_20280_(foe) > 4096.0
                || now - lastHit >= 600L)) {
            endCombat(server, now);
            return fast;
        }
        if (phase == Phase.ROUTE) {
            // A walking mentor that was struck on the way or has walked for 2400 drops the trip
            // without entering RETURN; within 16 blocks of the foe it starts fighting.
            if (routeHit || now - started >= 2400L) {
                return false;
            }
            if (c.m_20280_(foe) <= 256.0) {
                phase = Phase.FIGHT;
                lastHit = now;
            }
        }
        // The target is reassigned every tick unless an emergency combat state has taken over.
        if (phase == Phase.FIGHT && !c.isEmergencyCombatStateActive()) {
            c.assignMentorRescue(foe);
        }
        return true;
    }

    /**
     * Gives up, with a log line, after 300, when the master is parked, or when the pupil has a
     * different master.
     */
    private boolean tickWake(MinecraftServer server, long now) {
        if (now - started >= 300L
                || MentorRescueRules.parked(server, master)
                || !master.equals(Mentorship.get(server).master(pupil))) {
            TeldavoCultivationMod.LOGGER.warn(
                    "Mentor rescue wake abandoned: master={} age={} chunk={}",
                    master, now - started, wakeChunk);
            return false;
        }
        // Keep waiting until the anchored chunk is loaded and ticking.
        if (!ChunkResidency.isResident(wakeLevel, wakeChunk.f_45578_, wakeChunk.f_45579_)
                || !wakeLevel.m_143319_(wakeChunk.m_45588_())) {
            return true;
        }
        LivingEntity actor = wakeLevel.m_8791_(master) instanceof LivingEntity entity ? entity : null;
        if (!(actor instanceof WanderingCultivatorEntity c)) {
            return true;
        }
        LivingEntity foe = CompanionSync.loaded(server, enemy);
        LivingEntity child = CompanionSync.loaded(server, pupil);
        // The pupil is only required for a defence; a revenge wake goes ahead without it.
        if (!MentorRescueRules.fast(c) || !MentorRescueRules.enemy(c, foe)
                || !revenge && (child == null || MentorRescueRules.excluded(child))) {
            return false;
        }
        // The pupil is marked with the stored alarm before departure. On refusal the ticket is
        // released; on success it stays held until RIFT arrival or its 300 timeout.
        MentorPupils.mark(server, pupil, alarm);
        boolean accepted = depart(c, foe, child);
        if (!accepted) {
            releaseWake();
        }
        return accepted;
    }

    /**
     * Only blows between master and enemy, in either direction, refresh lastHit; any hit on the
     * master during ROUTE sets routeHit, whoever the attacker.
     */
    void observeHit(LivingEntity victim, LivingEntity attacker, long now) {
        if (victim.m_20148_().equals(master) && attacker.m_20148_().equals(enemy)
                || victim.m_20148_().equals(enemy) && attacker.m_20148_().equals(master)) {
            lastHit = now;
        }
        if (phase == Phase.ROUTE && victim.m_20148_().equals(master)) {
            routeHit = true;
        }
    }

    /**
     * Only the first call acts. Outside RIFT setting the flag is all it does; during RIFT the
     * pending travel is cancelled and re-aimed in front of the foe, and a refusal ends combat.
     */
    void revenge(MinecraftServer server, LivingEntity foe) {
        if (revenge) {
            return;
        }
        revenge = true;
        if (phase != Phase.RIFT) {
            return;
        }
        LivingEntity master = CompanionSync.loaded(server, this.master);
        if (!(master instanceof WanderingCultivatorEntity c)) {
            return;
        }
        cancelOwnedTravel(c);
        destinationDimension = foe.m_9236_().m_46472_();
        destination = MentorRescueRules.inFront(c, foe);
        if (!travel(c, (ServerLevel) foe.m_9236_(), destination, false)) {
            endCombat(server, MentorRescue.now(server));
        }
    }

    /**
     * No-op once in RETURN, so repeated calls keep the first returnStarted. nextAttempt = now lets
     * tickReturn try travel home at once. The target is cleared only if it is still this trip's
     * enemy, and a fast trip's tag is rewritten to record returnStarted.
     */
    void endCombat(MinecraftServer server, long now) {
        if (phase == Phase.RETURN) {
            return;
        }
        directionalTravel = false;
        LivingEntity live = CompanionSync.loaded(server, master);
        phase = Phase.RETURN;
        returnStarted = now;
        nextAttempt = now;
        if (live instanceof WanderingCultivatorEntity c) {
            cancelOwnedTravel(c);
            if (c.m_5448_() != null && enemy.equals(c.m_5448_().m_20148_())) {
                c.clearSiegeCombatTarget();
            }
            if (fast) {
                persist(c);
            }
        }
    }

    /**
     * Finishes, removing the saved tag, after 24000 or once the mentor is within 1 block of home
     * in its home dimension.
     */
    private boolean tickReturn(WanderingCultivatorEntity c, long now) {
        if (!fast) {
            return false;
        }
        if (now - returnStarted >= 24000L
                || c.m_9236_().m_46472_() == homeDimension
                && c.m_20182_().m_82557_(home) < 1) {
            c.getPersistentData().m_128473_("MentorRescue273");
            return false;
        }
        if (MengPoTravelHandler.isPending(c)) {
            // While travel is pending the trip waits, cancelling its own travel only if the mentor
            // lost mobility.
            if (!MentorRescueRules.mobile(c)) {
                cancelOwnedTravel(c);
            }
            return true;
        }
        ownsTravel = false;
        // No retry before nextAttempt or while the mentor has a live target, so it finishes that
        // fight first.
        if (now < nextAttempt || c.m_5448_() != null && c.m_5448_().m_6084_()) {
            return true;
        }
        nextAttempt = now + 200L;
        ServerLevel level = c.m_20194_().m_129880_(homeDimension);
        if (level != null) {
            travel(c, level, home, true);
        }
        return true;
    }

    /**
     * Releases the wake ticket even when the master is not loaded. Otherwise it also withdraws the
     * social-visit claim in every level, stops navigation and drops the enemy target on a walking
     * trip, and cancels owned travel.
     */
    void release(MinecraftServer server) {
        releaseWake();
        LivingEntity actor = CompanionSync.loaded(server, master);
        if (!(actor instanceof WanderingCultivatorEntity c)) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            SectSavedData.get(level).socialVisitClaim(c, false);
        }
        if (phase == Phase.ROUTE) {
            c.m_21573_().m_26573_();
            if (c.m_5448_() != null && enemy.equals(c.m_5448_().m_20148_())) {
                c.clearSiegeCombatTarget();
            }
        }
        cancelOwnedTravel(c);
    }

    /**
     * WAKING waits for the anchor chunk, RIFT waits for travel, ROUTE walks, FIGHT engages and
     * RETURN heads home (fast trips only).
     */
    enum Phase {
        WAKING, RIFT, ROUTE, FIGHT, RETURN
    }
}
