/*
 * Drives a mentor NPC toward its trip's enemy while MentorRescue reports the trip in the route
 * phase. Each tick it tracks the horizontal distance to the enemy. After 60 ticks with no
 * half-block gain, it channels VOID_ESCAPE along a fixed horizontal direction. Otherwise, every 40
 * ticks, it tries a pursuit spell or QINGYUAN_ESCAPE, and then falls back to flight combat or
 * ground navigation. While a travel spell runs it sets trip.directionalTravel, which makes
 * MentorRescue clear the NPC's targets. Stopping undoes the social-visit claim, flight, escape
 * casts and navigation.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeNavigation;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.NpcCombatChannelController;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.CultivatorFlightCombatGoal;
import com.teldavo.cultivation.event.DunGuangHandler;
import com.teldavo.cultivation.qingyuan.QingyuanCast;
import com.teldavo.cultivation.qingyuan.QingyuanCombat;

import java.util.EnumSet;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Moves a mentor toward the enemy while its rescue trip is in the route phase. */
final class MentorRescueRoute extends Goal {
    private final WanderingCultivatorEntity npc;
    /**
     * Non-null only while a VOID_ESCAPE channel is carrying the NPC; it is the horizontal unit
     * vector being faced.
     */
    private Vec3 phaseDirection;
    /**
     * Closest horizontal distance reached since start; a drop of more than 0.5 below it resets
     * lastProgress.
     */
    private double bestDistance;
    /**
     * Flight combat goal driven by hand; flying records whether its start ran, so stop is paired
     * with it.
     */
    private final CultivatorFlightCombatGoal flight;
    private boolean flying;
    private boolean qingyuan;
    private long lastProgress;
    /**
     * Earliest game time for the next pursuit or QINGYUAN_ESCAPE attempt.
     */
    private long nextCast;
    private long phaseStarted;

    MentorRescueRoute(WanderingCultivatorEntity npc) {
        this.npc = npc;
        this.flight = new CultivatorFlightCombatGoal(npc);
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        MentorRescueTrip trip = MentorRescue.trip(npc.m_20148_());
        return trip != null && trip.phase == MentorRescueTrip.Phase.ROUTE
                && MentorRescueRules.mobile(npc);
    }
    @Override public boolean m_8045_() { return m_8036_(); }
    @Override public boolean m_183429_() { return true; }

    /**
     * Resets progress tracking so the 60-tick stall timer counts from start, and takes the
     * social-visit claim that stop releases.
     */
    @Override
    public void m_8056_() {
        npc.beginSocialVisit();
        bestDistance = Double.POSITIVE_INFINITY;
        lastProgress = MentorRescue.now(npc.m_20194_());
        SectSavedData.get(
                (ServerLevel) npc.m_9236_()).socialVisitClaim(npc, true);
    }

    @Override
    public void m_8037_() {
        MentorRescueTrip trip = MentorRescue.trip(npc.m_20148_());
        if (trip == null) return;
        LivingEntity target = CompanionSync.loaded(npc.m_20194_(), trip.enemy);
        if (target == null || target.m_9236_() != npc.m_9236_()) return;
        long now = MentorRescue.now(npc.m_20194_());
        // Horizontal distance only: an offset of (3, 10, 4) gives 5.
        double remaining = target.m_20182_().m_82546_(npc.m_20182_())
                .m_82542_(1.0, 0.0, 1.0).m_82553_();
        if (remaining < bestDistance - 0.5) {
            bestDistance = remaining;
            lastProgress = now;
        }
        // While its QINGYUAN_ESCAPE cast is active the goal does nothing else. Once the cast is
        // gone, directional travel is cleared.
        if (qingyuan) {
            if (QingyuanCombat.active(
                    npc, Spell.QINGYUAN_ESCAPE))
                return;
            qingyuan = false;
            trip.directionalTravel = false;
        }
        // During void escape the NPC keeps facing the fixed direction. The phase ends after 160
        // ticks, within 16 blocks (256 squared), or on m_142582_ of the target, but only if ground
        // movement can be enforced. It also ends once the channel stops without the escape
        // running.
        if (phaseDirection != null) {
            npc.m_7618_(EntityAnchorArgument.Anchor.EYES,
                    npc.m_146892_().m_82549_(phaseDirection));
            if (npc.isNpcVoidEscapeActiveForRendering()) {
                if ((now - phaseStarted > 160L
                        || npc.m_20280_(target) < 256.0D
                        || npc.m_142582_(target))
                        && npc.enforceSectJourneyGroundMovement()) {
                    phaseDirection = null;
                    trip.directionalTravel = false;
                }
            } else if (!npc.isNpcCombatChanneling()) {
                phaseDirection = null;
                trip.directionalTravel = false;
            }
            return;
        }
        // Stall rule: 60 ticks without progress, the spell known, escape startable and enough qi
        // for its projected cost.
        if (now - lastProgress >= 60L
                && NpcSpellCaster.knows(
                npc, Spell.VOID_ESCAPE)
                && npc.canStartNpcVoidEscape()
                && npc.getCurrentQi() >= NpcCombatChannelController.projectedQiCost(npc,
                        Spell.VOID_ESCAPE)) {
            // Directional travel is set and the target cleared before channeling, so the target
            // listener keeps the NPC from locking onto anything.
            trip.directionalTravel = true; npc.m_6710_(null);
            phaseDirection = target.m_20182_().m_82546_(npc.m_20182_())
                    .m_82542_(1.0, 0.0, 1.0).m_82541_(); phaseStarted = now;
            npc.m_7618_(EntityAnchorArgument.Anchor.EYES,
                    npc.m_146892_().m_82549_(phaseDirection));
            if (npc.beginNpcCombatChannel(
                    Spell.VOID_ESCAPE, null))
                return;
            // The channel was refused, so the direction and travel flag are rolled back.
            phaseDirection = null; trip.directionalTravel = false;
        }
        if (npc.isNpcCombatChanneling() || DunGuangHandler.isActive(npc)) return;
        if (now >= nextCast) {
            // The delay is set before any attempt, so a failed cast still waits 40 ticks.
            nextCast = now + 40L;
            if (NpcSpellCaster
                    .castPursuitCloser(npc, target)) return;
            if (NpcSpellCaster.knows(
                    npc, Spell.QINGYUAN_ESCAPE)) {
                trip.directionalTravel = true; npc.m_6710_(null);
                npc.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
                if (NpcSpellCaster.cast(
                        npc, Spell.QINGYUAN_ESCAPE,
                        null)) { qingyuan = true; return; }
                trip.directionalTravel = false;
            }
        }
        npc.assignMentorRescue(target);
        if (flight.m_8036_()) {
            if (!flying) {
                flight.m_8056_();
                flying = true;
            }
            flight.m_8037_();
            return;
        }
        if (flying) {
            flight.m_8041_();
            flying = false;
        }
        // An NPC about to take flight waits instead of walking.
        if (npc.canFly() && npc.canUseCombatFlightSoon()) return;
        DemonSiegeNavigation.move(npc, target.m_20182_(), 1.2D);
    }
    @Override
    public void m_8041_() {
        MentorRescueTrip trip = MentorRescue.trip(npc.m_20148_());
        if (trip != null) trip.directionalTravel = false;
        if (flying) {
            flight.m_8041_();
            flying = false;
        }
        // Discards only its own QINGYUAN_ESCAPE casts, and only if this goal started one.
        if (qingyuan) for (QingyuanCast item : QingyuanCombat.owned(npc))
            if (item.originatingSpell() == Spell.QINGYUAN_ESCAPE) item.m_146870_();
        qingyuan = false;
        SectSavedData.get(
                (ServerLevel) npc.m_9236_()).socialVisitClaim(npc, false);
        npc.m_21573_().m_26573_(); DemonSiegeNavigation.invalidate(npc);
        // An interrupted void escape is stopped and ground movement enforced, so the NPC does not
        // stay in escape travel.
        if (phaseDirection != null) {
            npc.stopMentorRouteChannel();
            npc.enforceSectJourneyGroundMovement();
            phaseDirection = null;
        }
    }
}
