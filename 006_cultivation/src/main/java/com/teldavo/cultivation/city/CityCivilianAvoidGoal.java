/*
 * Makes a mortal civilian of a city run from nearby vanilla monsters, except while its city is
 * evacuating. Each tick it merges two threat sources into the threat field: a new hit from a
 * monster, and a throttled scan for the nearest visible monster. The panic and calm counters then
 * decide how long the fleeing lasts. fleePath picks random points farther from the threat, kept
 * inside the city's margin corridor when the npc starts there. The tick method re-paths only when
 * the current path is finished or no longer leads away.
 */
package com.teldavo.cultivation.city;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CityCivilianAvoidGoal extends Goal {

    /**
     * These radii are compared against squared distances, so 8, 7 and 12 become 64, 49 and 144
     * where they are used.
     */
    public static final double DETECT_RADIUS = 8.0;

    public static final double SPRINT_RADIUS = 7.0;

    public static final double CALM_RADIUS = 12.0;

    /**
     * calm grows by one on each tick the npc is not driven; reaching this value ends the goal once
     * panic is also zero.
     */
    public static final int CALM_TICKS = 40;

    public static final double WALK_SPEED = 1.0;

    public static final double SPRINT_SPEED = 1.2;

    public static final int CITY_MARGIN = 24;

    /**
     * Tick gap between proximity scans, just as REPATH_INTERVAL is the gap between path
     * recomputations.
     */
    private static final int SCAN_INTERVAL = 5;

    private static final int REPATH_INTERVAL = 10;

    private final WanderingCultivatorEntity npc;

    private @Nullable LivingEntity threat;

    private int nextScan;

    private int nextRepath;

    private int calm;

    /**
     * Ticks left in which the npc flees regardless of distance; a monster hit sets it and the tick
     * lowers it by one.
     */
    private int panic;

    /**
     * The damage source already turned into a threat, so the same hit object starts panic only
     * once.
     */
    private @Nullable DamageSource handledHit;

    public CityCivilianAvoidGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    /**
     * Requires a server level, the MORTAL realm and the CIVILIAN role in a city roster, and
     * rejects the other npc states tested here. An evacuating city excludes the npc, which keeps
     * this goal apart from CityFleeGoal, since that goal needs evacuation.
     */
    private boolean eligible() {
        if (!(npc.m_9236_() instanceof ServerLevel) || !npc.m_6084_() || npc.m_21525_()
                || npc.isNpcSoulState() || npc.m_20159_()
                || npc.isCombatActionSuppressedByControl()
                || npc.getRealm() != Realm.MORTAL) {
            return false;
        }
        var member = CityDefense.member(npc);
        return member != null && member.role() == CityDefenseAccess.Role.CIVILIAN
                && !CityDefense.evacuating(npc);
    }

    @Override
    public boolean m_8036_() {
        // A fresh monster hit starts the goal at once with a panic of at least 20 ticks. Otherwise
        // a scan runs at most every SCAN_INTERVAL ticks and starts the goal only if it finds a
        // monster, with panic zero so that distance alone drives the fleeing.
        if (!eligible()) return false;
        var hit = freshMonsterHit();
        if (hit != null) {
            threat = hit;
            panic = 20 + npc.m_217043_().m_188503_(21);
            return true;
        }
        if (npc.f_19797_ < nextScan) return false;
        nextScan = npc.f_19797_ + SCAN_INTERVAL;
        threat = nearestMonster();
        panic = 0;
        return threat != null;
    }

    @Override
    public boolean m_8045_() {
        // Keeps running while panic lasts or while fewer than CALM_TICKS undriven ticks have
        // passed; e.g. a monster 13 blocks away with panic spent raises calm each tick, and the
        // goal ends 40 ticks later.
        return eligible() && (panic > 0 || calm < CALM_TICKS);
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        // Closes the player's menu if it belongs to this npc. Resets calm and nextRepath, so the
        // first tick may path at once.
        if (npc.m_7962_() instanceof ServerPlayer occupant
                && occupant.f_36096_ instanceof WanderingCultivatorMenu menu
                && menu.getEntityId() == npc.m_19879_()) occupant.m_6915_();
        npc.m_5810_();
        npc.cancelSectAmbientInteraction();
        if (npc.m_5803_()) npc.m_5796_();
        npc.clearSiegeCombatTarget();
        calm = 0;
        nextRepath = 0;
    }

    @Override
    public void m_8037_() {
        // A new hit replaces the threat and can only extend panic, never shorten it.
        var hit = freshMonsterHit();
        if (hit != null) {
            threat = hit;
            panic = Math.max(panic, 20 + npc.m_217043_().m_188503_(21));
        }
        if (panic > 0) panic--;
        // The scan swaps in a closer monster, or any monster when the current threat is gone or is
        // in another level.
        if (npc.f_19797_ >= nextScan) {
            nextScan = npc.f_19797_ + SCAN_INTERVAL;
            var nearer = nearestMonster();
            if (nearer != null && (!present(threat)
                    || npc.m_20280_(nearer) < npc.m_20280_(threat))) threat = nearer;
        }
        boolean present = present(threat);
        double distance = present ? npc.m_20280_(threat) : Double.MAX_VALUE;
        // The npc is driven when the threat is within 12 blocks (144 squared) or panic remains;
        // e.g. a threat at 15 blocks still drives the npc while panic lasts.
        boolean driven = present && (distance <= CALM_RADIUS * CALM_RADIUS || panic > 0);
        if (driven) calm = 0;
        else calm++;
        if (!driven) return;
        // Sprints within 7 blocks (49 squared) and walks otherwise.
        double speed = distance <= SPRINT_RADIUS * SPRINT_RADIUS ? SPRINT_SPEED : WALK_SPEED;
        // Re-paths at most every REPATH_INTERVAL ticks, and only when navigation reports done or
        // the path's end is not farther from the threat. A null fleePath keeps the old path.
        if (npc.f_19797_ >= nextRepath
                && (npc.m_21573_().m_26571_() || !leadsAway(threat))) {
            nextRepath = npc.f_19797_ + REPATH_INTERVAL;
            var path = fleePath(threat);
            if (path != null) npc.m_21573_().m_26536_(path, speed);
        }
        // The speed is applied every tick, so the walk or sprint choice follows the distance even
        // when no new path was set.
        npc.m_21573_().m_26517_(speed);
    }

    @Override
    public void m_8041_() {
        // nextScan and handledHit survive the stop, so an already handled hit cannot restart the
        // goal.
        npc.m_21573_().m_26573_();
        threat = null;
        panic = 0;
        calm = 0;
    }

    /**
     * A threat counts only while it passes the liveness and removal checks here and shares the
     * npc's level; anything else is treated as no threat.
     */
    private boolean present(@Nullable LivingEntity entity) {
        return entity != null && entity.m_6084_() && !entity.m_213877_()
                && entity.m_9236_() == npc.m_9236_();
    }

    /**
     * Returns nothing while npc.f_20916_ is zero or below. Otherwise returns the attacker of the
     * latest damage source if it is a present vanilla monster and that source object was not
     * handled before. The source is remembered only when it yields an attacker.
     */
    private @Nullable LivingEntity freshMonsterHit() {
        if (npc.f_20916_ <= 0) return null;
        var hit = npc.m_21225_();
        if (hit == null || hit == handledHit) return null;
        if (hit.m_7639_() instanceof LivingEntity attacker
                && CityDefense.vanillaMonster(attacker) && present(attacker)) {
            handledHit = hit;
            return attacker;
        }
        return null;
    }

    /**
     * Keeps the closest present vanilla monster within 8 blocks (64 squared) that passes
     * npc.m_142582_. The box query is a cube, so the squared check trims its corners, and on ties
     * the later entity wins.
     */
    private @Nullable LivingEntity nearestMonster() {
        LivingEntity best = null;
        double bestDistance = DETECT_RADIUS * DETECT_RADIUS;
        for (var entity : npc.m_9236_().m_6443_(Mob.class,
                npc.m_20191_().m_82400_(DETECT_RADIUS), CityDefense::vanillaMonster)) {
            if (!present(entity)) continue;
            double distance = npc.m_20280_(entity);
            if (distance <= bestDistance && npc.m_142582_(entity)) {
                best = entity;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * True when the current path's end is farther from the threat than the npc is, compared as
     * squared distances. No path or no end node counts as not leading away, which forces a
     * re-path.
     */
    private boolean leadsAway(LivingEntity from) {
        var path = npc.m_21573_().m_26570_();
        if (path == null || path.m_77392_() || path.m_77395_() == null) return false;
        return from.m_20238_(Vec3.m_82539_(path.m_77395_().m_77288_()))
                > from.m_20280_(npc);
    }

    /**
     * Half-open test on X and Z only, so height never excludes a point.
     */
    private static boolean horizontallyInside(AABB area, Vec3 at) {
        return at.f_82479_ >= area.f_82288_ && at.f_82479_ < area.f_82291_ && at.f_82481_ >= area.f_82290_
                && at.f_82481_ < area.f_82293_;
    }

    /**
     * Tries up to four random points away from the threat and keeps the first that meets every
     * test. It must be farther from the threat than the npc now and stay in the corridor when the
     * npc is already in it. It must lie in a chunk resident with a halo of 1. Its path's end must
     * also be farther from the threat, since a path can stop short.
     */
    private @Nullable Path fleePath(LivingEntity from) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return null;
        var member = CityDefense.member(npc);
        var city = member == null ? null : CityDefense.city(level, member.cityId());
        if (city == null) return null;
        // The corridor is the city bounds widened by CITY_MARGIN (24) on X and Z only.
        var corridor = city.bounds().m_82377_(CITY_MARGIN, 0, CITY_MARGIN);
        boolean inside = horizontallyInside(corridor, npc.m_20182_());
        var anchor = from.m_20182_();
        double currentReach = anchor.m_82557_(npc.m_20182_());
        boolean pinned = npc.m_21536_();
        BlockPos pinCenter = npc.m_21534_();
        int pinRadius = (int) npc.m_21535_();
        // A restriction reported by m_21536_ is cleared for the search, then restored in finally
        // with its saved center and radius, even if a step throws.
        try {
            if (pinned) npc.m_147271_();
            for (int tries = 0; tries < 4; tries++) {
                var wander = DefaultRandomPos.m_148407_(npc, 16, 7, anchor);
                if (wander == null) continue;
                if (anchor.m_82557_(wander) <= currentReach) continue;
                if (inside && !horizontallyInside(corridor, wander)) continue;
                var target = BlockPos.m_274446_(wander);
                if (!ChunkResidency.isHaloResident(level, target, 1)) continue;
                var path = npc.m_21573_().m_7864_(target, 0);
                if (path != null && path.m_77395_() != null && anchor.m_82557_(
                        Vec3.m_82539_(path.m_77395_().m_77288_())) > currentReach)
                    return path;
            }
            return null;
        } finally {
            if (pinned) npc.m_21446_(pinCenter, pinRadius);
        }
    }
}
