/*
 * Drives an npc out of its evacuating city. It picks the nearest exit once, walks to it at the
 * exit's height, then heads 36 blocks beyond it along the line from the city's center. Once the
 * npc leaves the city bounds widened by 24 horizontally, a persistent EXITED flag is written and
 * the goal never starts again for that npc. Targets toward non-resident chunks are shortened to 20
 * blocks, and paths are recomputed at most every 15 ticks.
 */
package com.teldavo.cultivation.city;

import com.teldavo.cultivation.entity.ai.ResidentGroundPathNavigation;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.inventory.WanderingCultivatorMenu;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CityFleeGoal extends Goal {

    /**
     * Key of a boolean in the npc's persistent data; once true it stays set, so the goal does not
     * restart even while evacuation continues.
     */
    public static final String EXITED = "CityEvacuated355";

    private final WanderingCultivatorEntity npc;

    /**
     * The nearest exit by squared distance, chosen on the first tick of a run and kept until the
     * goal stops.
     */
    private BlockPos gate;

    /**
     * Latched once the npc comes within 5 blocks (25 squared) of the gate; from then on the target
     * lies outside the city.
     */
    private boolean throughGate;

    public CityFleeGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        // Starts only while the city evacuates and the npc has not exited, and only when none of
        // the blocking npc states tested here apply. The same test keeps the goal running.
        return CityDefense.evacuating(npc)
                && !npc.getPersistentData().m_128471_(EXITED)
                && npc.m_6084_() && !npc.m_21525_() && !npc.isNpcSoulState()
                && !npc.isCombatActionSuppressedByControl();
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        // Closes this npc's menu for the player using it, drops combat and interactions, and
        // clears the npc's restriction through m_147271_, which nothing here restores.
        if (npc.m_7962_() instanceof ServerPlayer occupant
                && occupant.f_36096_ instanceof WanderingCultivatorMenu menu
                && menu.getEntityId() == npc.m_19879_()) occupant.m_6915_();
        npc.clearSiegeCombatTarget();
        npc.m_5810_();
        npc.cancelSectAmbientInteraction();
        if (npc.m_5803_()) npc.m_5796_();
        npc.m_147271_();
        gate = null;
        throughGate = false;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        if (npc.m_5448_() != null) npc.clearSiegeCombatTarget();
        var member = CityDefense.member(npc);
        if (member == null) return;
        var city = CityDefense.city(level, member.cityId());
        // With no member, no city or no exits, the tick does nothing and the npc stays where it
        // is.
        if (city == null || city.exits().isEmpty()) return;
        if (npc.getPersistentData().m_128471_(EXITED)) {
            npc.m_21573_().m_26573_();
            return;
        }
        if (gate == null) gate = city.exits().stream().min(
                Comparator.comparingDouble(pos -> npc.m_20238_(
                        Vec3.m_82539_(pos)))).orElse(null);
        if (gate == null) return;
        if (npc.m_20238_(Vec3.m_82539_(gate)) < 25.0)
            throughGate = true;
        var target = Vec3.m_82539_(gate);
        if (throughGate) {
            // outward is the horizontal unit vector from the bounds center to the gate; e.g. a
            // gate 10 blocks east of center gives (1, 0, 0), which puts the target 36 blocks
            // farther east.
            var outward = target.m_82546_(city.bounds().m_82399_()).m_82542_(1, 0, 1).m_82541_();
            target = target.m_82549_(outward.m_82490_(36.0));
        }
        var exitCorridor = city.bounds().m_82377_(24.0, 0, 24.0);
        // Leaving the widened box marks the npc as exited and stops it.
        if (!exitCorridor.m_82390_(npc.m_20182_())) {
            npc.getPersistentData().m_128379_(EXITED, true);
            npc.m_21573_().m_26573_();
            return;
        }
        var fromNpc = target.m_82546_(npc.m_20182_());
        // A target in a non-resident chunk more than 20 away is pulled back to a point 20 blocks
        // along the same direction.
        if (!ChunkResidency.isResident(level, BlockPos.m_274446_(target))
                && fromNpc.m_165924_() > 20.0) {
            target = npc.m_20182_().m_82549_(fromNpc.m_82541_().m_82490_(20.0));
        }
        var travelPos = BlockPos.m_274446_(target);
        // If the travel position's chunk halo of 2 is not resident, the npc stands still for this
        // tick.
        if (!ChunkResidency.isHaloResident(level, travelPos, 2)) {
            npc.m_21573_().m_26573_();
            return;
        }
        if (throughGate) {
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    travelPos.m_123341_(), travelPos.m_123343_());
            travelPos = new BlockPos(travelPos.m_123341_(), y, travelPos.m_123343_());
        } else {
            // Before reaching the gate, stay at the gate's height.
            travelPos = new BlockPos(travelPos.m_123341_(), gate.m_123342_(), travelPos.m_123343_());
        }
        // Only head for a spot with solid ground below, no fluid and room to stand.
        if (level.m_8055_(travelPos.m_7495_()).m_60812_(level, travelPos.m_7495_()).m_83281_()
                || !level.m_6425_(travelPos).m_76178_()
                || !level.m_45756_(npc, new AABB(travelPos).m_82406_(0.15)
                        .m_82363_(0, 0.85, 0))) return;
        // Paths are built only on ticks divisible by 15, and only when navigation is done or aims
        // elsewhere; a ResidentGroundPathNavigation supplies its own builder.
        if (npc.f_19797_ % 15 == 0 && (npc.m_21573_().m_26571_()
                || !travelPos.equals(npc.m_21573_().m_26567_()))) {
            Path computed = npc.m_21573_() instanceof ResidentGroundPathNavigation ground
                    ? ground.createSectWorkPath(travelPos)
                    : npc.m_21573_().m_7864_(travelPos, 0);
            var end = computed == null ? null : computed.m_77395_();
            // Skip paths that end where the npc already stands.
            if (end != null && npc.m_20238_(Vec3.m_82539_(end.m_77288_())) > 0.25) {
                npc.m_21573_().m_26536_(computed, 1.2);
            }
        }
        // Looks toward the target at its own eye height, so it turns only horizontally.
        npc.m_21563_().m_24946_(target.f_82479_, npc.m_20188_(), target.f_82481_);
    }

    @Override
    public void m_8041_() {
        // throughGate is left as it is; the next start resets it together with gate.
        npc.m_21573_().m_26573_();
        gate = null;
    }
}
