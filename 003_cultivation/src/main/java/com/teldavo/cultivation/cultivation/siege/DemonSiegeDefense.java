/*
 * Organises sect defenders during a demon siege. campaign() ties an NPC to the first active
 * campaign whose target is its sect in its dimension and whose site bounds, grown by
 * OUTER_GUARD_MARGIN, contain it; isAssigned and mobilize build on that lookup. shelter() decides
 * the mode: with a shelter, the Goal's tick walks each defender to its own slot inside the nearest
 * protection sphere, facing the camp, while mobilize strips their targets; without one the Goal
 * does not run and mobilize hands out siege units as targets. Nothing is cached; each call reads
 * the shared DemonSiegeData.
 */
package com.teldavo.cultivation.cultivation.siege;

import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

// Sect defence during a demon siege. While a protection dome shelters the sect,
// this Goal moves defenders inside it and keeps them out of combat; without a
// shelter, mobilize() points defenders at the besieging units.
public final class DemonSiegeDefense extends Goal {
    /**
     * Blocks added on every side of the site bounds when deciding who counts as a defender.
     */
    private static final int OUTER_GUARD_MARGIN = 48;
    private static final double WALK_SPEED = 1.10D;
    private final WanderingCultivatorEntity npc;

    public DemonSiegeDefense(WanderingCultivatorEntity npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    /**
     * Campaigns are checked in insertion order and the first match wins; the target's Key must be
     * "sect:" plus the NPC's sect id and its Dimension must equal this level's dimension id.
     */
    public static DemonSiegeData.Campaign campaign(WanderingCultivatorEntity npc) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !npc.hasSectMembership()
                || !npc.m_6084_() || npc.isNpcSoulState()) return null;
        var data = DemonSiegeData.get(level.m_7654_());
        // Siege units themselves never count as defenders.
        if (data.units.containsKey(npc.m_20148_())) return null;
        for (var row : data.campaigns.values()) {
            if (!row.active() || !("sect:" + npc.getSectId()).equals(row.target.m_128461_("Key"))
                    || !level.m_46472_().m_135782_().toString().equals(row.target.m_128461_("Dimension"))) continue;
            var site = DemonSiegeTarget.load(row.target);
            if (site != null && site.bounds().m_82400_(OUTER_GUARD_MARGIN).m_82390_(npc.m_20182_())) return row;
        }
        return null;
    }

    public static boolean isAssigned(WanderingCultivatorEntity npc, LivingEntity enemy) {
        // An enemy in a different level can never be an assigned target.
        if (enemy == null || enemy.m_9236_() != npc.m_9236_()) return false;
        var row = campaign(npc);
        if (row == null) return false;
        var unit = DemonSiegeData.get(((ServerLevel) npc.m_9236_()).m_7654_()).units.get(enemy.m_20148_());
        // Retreating units and units from another battle do not count as assigned enemies.
        return unit != null && !unit.retreat && unit.battleId.equals(row.battleId);
    }

    private static FormationCorePlateBlockEntity shelter(ServerLevel level, DemonSiegeData.Campaign row) {
        // The breach plan lives inside the campaign target; its Active entry, when present, holds
        // a packed block position.
        CompoundTag plan = row.target.m_128469_("Breach");
        // Prefer the formation core recorded in the breach plan while its chunk is loaded and it is active.
        if (plan.m_128425_("Active", 4)) {
            var pos = BlockPos.m_122022_(plan.m_128454_("Active"));
            if (ChunkResidency.isResident(level, pos)
                    && level.m_7702_(pos) instanceof FormationCorePlateBlockEntity core
                    && core.isActive()) return core;
        }
        // Otherwise look for a sect dome over the target's centre.
        var center = BlockPos.m_122022_(row.target.m_128454_("Center"));
        return SectProtectionDomeHandler.domeContaining(level, center.m_123341_() + 0.5D, center.m_123342_() + 1D,
                center.m_123343_() + 0.5D);
    }

    // Assigns defenders of the sieged sect: sheltered defenders drop their targets,
    // unsheltered ones attack the nearest live siege unit, raiders first.
    public static void mobilize(ServerLevel level, DemonSiegeData.Campaign row, DemonSiegeTarget site) {
        if (!site.key().startsWith("sect:")) return;
        var core = shelter(level, row);
        // Candidates are gathered with the same grown bounds that campaign() uses.
        for (var defender : level.m_45976_(WanderingCultivatorEntity.class, site.bounds().m_82400_(OUTER_GUARD_MARGIN))) {
            // The identity comparison works because campaign() returns the very Campaign object
            // stored in the shared data.
            if (campaign(defender) != row || defender.isCombatActionSuppressedByControl()
                    || defender.isNpcBreakingThrough() || defender.isTradingFreeze()) continue;
            defender.cancelSectAmbientInteraction();
            // Wake sleeping defenders.
            if (defender.m_5803_()) defender.m_5796_();
            if (core != null) {
                // Sheltered defenders stay out of combat.
                if (defender.m_5448_() != null || defender.isNpcCombatChanneling()) defender.clearSiegeCombatTarget();
                continue;
            }
            // A defender already fighting a live unit of this battle keeps that target.
            if (isAssigned(defender, defender.m_5448_()) && defender.m_5448_().m_6084_()) continue;
            var army = DemonSiegeData.get(level.m_7654_());
            LivingEntity nearest = null;
            double best = Double.MAX_VALUE;
            for (var unit : army.units.values()) {
                if (unit.retreat || !unit.battleId.equals(row.battleId)) continue;
                // Units whose entity cannot be found, is not a cultivator, is not live or is in
                // soul state are skipped.
                var enemy = level.m_8791_(unit.id);
                if (!(enemy instanceof WanderingCultivatorEntity living) || !living.m_6084_() || living.isNpcSoulState()) continue;
                // Score is the squared distance plus 4096 for non-raiders, so a guard only wins
                // when much closer: a raider 70 blocks away scores 4900, while a guard 20 blocks
                // away scores 400 + 4096 = 4496 and is chosen.
                double score = defender.m_20280_(living) + (unit.role == DemonSiegeData.Role.RAIDER ? 0 : 4096);
                if (score < best) {
                    best = score;
                    nearest = living;
                }
            }
            if (nearest != null) defender.m_6710_(nearest);
        }
    }

    @Override
    public boolean m_8036_() {
        var row = campaign(npc);
        // Only takes over while the sect is sheltered.
        return row != null && shelter((ServerLevel) npc.m_9236_(), row) != null
                && !npc.isCombatActionSuppressedByControl() && !npc.isTradingFreeze()
                && !npc.isNpcBreakingThrough();
    }

    @Override
    public boolean m_8045_() { return m_8036_(); }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8041_() { npc.m_21573_().m_26573_(); }

    @Override
    public void m_8037_() {
        var row = campaign(npc);
        if (row == null) return;
        var level = (ServerLevel) npc.m_9236_();
        var core = shelter(level, row);
        if (core == null) return;
        // Targets are cleared every tick, so a defender cannot pick a fight while sheltered.
        if (npc.m_5448_() != null) npc.clearSiegeCombatTarget();
        if (!npc.enforceSectJourneyGroundMovement()) return;
        var spheres = core.getSectProtectionSpheres();
        if (spheres.isEmpty()) return;
        // The sphere whose centre is nearest by squared distance is used.
        var sphere = spheres.stream()
                .min(Comparator.comparingDouble(s -> npc.m_20238_(Vec3.m_82512_(s.center())))).orElseThrow();
        // A stable angle taken from the UUID spreads defenders around the sphere centre.
        double angle = (npc.m_20148_().getLeastSignificantBits() & 0xffffL)
                * Math.PI * 2D / 65536D;
        // The slot radius is 40% of the sphere radius clamped to 1..10, so radius 5 gives 2 and
        // radius 30 gives 10; the angle maps the low 16 UUID bits 0..65535 onto a full turn, so
        // 16384 gives a quarter turn.
        double radius = Math.min(10D, Math.max(1D, sphere.radius() * 0.4D));
        var at = BlockPos.m_274446_(Vec3.m_82512_(sphere.center())
                .m_82520_(Math.cos(angle) * radius, 0D, Math.sin(angle) * radius));
        // If the slot's chunk is not loaded the defender waits this tick instead of querying
        // terrain there.
        if (!ChunkResidency.isResident(level, at)) return;
        // The slot is placed on the top motion-blocking surface, leaves ignored.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.m_123341_(), at.m_123343_());
        var goal = new Vec3(at.m_123341_() + 0.5D, y, at.m_123343_() + 0.5D);
        // Fall back to the sphere centre when the slot lies outside the shelter.
        if (!sphere.contains(goal.f_82479_, goal.f_82480_ + npc.m_20206_() * 0.5D, goal.f_82481_)) {
            goal = Vec3.m_82539_(sphere.center());
        }
        // The NPC walks only while more than 2 blocks away (squared distance 4), re-pathing every
        // tenth tick, and otherwise stops.
        if (npc.m_20182_().m_82557_(goal) > 4D) {
            if (npc.f_19797_ % 10 == 0)
                npc.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, WALK_SPEED);
        } else npc.m_21573_().m_26573_();
        // Looks toward the siege camp at its own eye height.
        npc.m_21563_().m_24946_(row.camp.m_123341_() + 0.5D, npc.m_20188_(), row.camp.m_123343_() + 0.5D);
    }
}
