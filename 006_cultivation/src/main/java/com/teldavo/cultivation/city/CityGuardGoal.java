/*
 * Runs a city defender NPC each tick while CityDefense reports it as a member. First it refreshes
 * the enemy that CityDefense assigns to it. Then it tries each behaviour in turn and stops at the
 * first that applies: crewing an owned siege machine (operators only), raising an off-hand guard
 * against a close enemy or an incoming projectile (everyone else), fighting in melee or at range
 * depending on the main-hand item, or else holding a station or walking a patrol. The fields carry
 * per-tick state across calls: current enemy, shared attack cooldown, draw progress, patrol
 * position and dwell time, and the last threatening projectile.
 */
package com.teldavo.cultivation.city;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.siege.SiegeBlockEntity;
import com.teldavo.cultivation.siege.SiegeDuty;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.worldgen.beast.TaotieGuardGoal;

import java.util.EnumSet;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class CityGuardGoal extends Goal {
    private final WanderingCultivatorEntity npc;
    private LivingEntity enemy;
    /**
     * Ticks until the next swing or shot, counted down once per m_8037_ call; set to 20 after a
     * melee hit, to 20 or 25 after a shot, and to 10 when no firing solution exists.
     */
    private int nextAttack;
    /**
     * Ticks spent drawing the ranged weapon; zero means the draw has not started, and stopUsing
     * resets it.
     */
    private int drawTicks;
    private int patrolIndex;
    /**
     * Ticks spent close to the current patrol point; after 30 the route advances.
     */
    private int idleTicks;
    /**
     * Position of a projectile predicted to pass near the NPC, refreshed every fourth tick by
     * shield.
     */
    private Vec3 incoming;

    public CityGuardGoal(WanderingCultivatorEntity npc) {
        this.npc = npc;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.JUMP));
    }

    @Override
    public boolean m_8036_() {
        CityDefenseAccess.Member row = CityDefense.member(npc);
        return row != null
                && npc.m_6084_()
                && !npc.m_21525_()
                && !npc.isNpcSoulState()
                && !npc.isCombatActionSuppressedByControl()
                && !npc.isTradingFreeze()
                && !npc.isNpcBreakingThrough()
                && (row.role().guard() || row.role() == CityDefenseAccess.Role.LORD && CityDefense.target(npc) == null);
    }

    @Override
    public boolean m_8045_() {
        // Uses the same conditions as m_8036_, so the goal drops out as soon as any of them fails
        // mid-run.
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8037_() {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        CityDefenseAccess.Member row = CityDefense.member(npc);
        if (row == null) return;
        // The cooldown only counts down while this method runs, so time spent outside the goal
        // does not shorten it.
        if (nextAttack > 0) nextAttack--;

        // Adding m_19879_() shifts which ticks each NPC uses for the periodic checks below.
        int age = npc.f_19797_ + npc.m_19879_();
        // The enemy is re-queried every 10 ticks, or at once when CityDefense no longer assigns
        // the current one to this NPC.
        if (age % 10 == 0 || enemy != null && !CityDefense.isAssigned(npc, enemy)) enemy = CityDefense.target(npc);
        if (enemy != null && !npc.canUseCombatTarget(enemy)) enemy = null;
        // Keeps the NPC's own combat target in step with the goal's enemy, clearing it when the
        // enemy is gone.
        if (enemy != null && npc.m_5448_() != enemy) npc.m_6710_(enemy);
        else if (enemy == null && npc.m_5448_() != null) npc.clearSiegeCombatTarget();

        // An operator that owns a usable machine returns here; if operate returns false, it falls
        // through to direct combat without the shield step.
        if (row.role() == CityDefenseAccess.Role.OPERATOR
                && !CityDefense.isMonsterDuty(npc, enemy)
                && operate(level, row)) return;
        if (row.role() != CityDefenseAccess.Role.OPERATOR && shield(level)) return;

        if (enemy != null) {
            npc.m_21563_().m_24960_(enemy, 30.0f, 30.0f);
            // Only the two items checked here trigger ranged combat; any other main-hand item
            // means melee.
            if (npc.m_21205_().m_150930_(Items.f_42411_) || npc.m_21205_().m_150930_(Items.f_42717_)) {
                ranged(level, row);
            }
            else melee();
        } else {
            stopUsing();
            holdOrPatrol(level, row);
        }
    }

    private boolean operate(ServerLevel level, CityDefenseAccess.Member row) {
        BlockPos machinePos = row.machine();
        // Gives up on the machine if its chunk is not resident, the block entity is not a
        // SiegeBlockEntity, or another NPC owns it.
        if (machinePos == null || !ChunkResidency.isResident(level, machinePos)
                || !(level.m_7702_(machinePos) instanceof SiegeBlockEntity machine)
                || !npc.m_20148_().equals(machine.owner)) return false;
        // Writes the mode and the enemy UUID only when one differs, so changed() is not called
        // every tick.
        if (machine.mode != 5 || !Objects.equals(machine.specified, enemy == null ? null : enemy.m_20148_())) {
            machine.mode = 5;
            machine.specified = enemy == null ? null : enemy.m_20148_();
            machine.changed();
        }
        // When m_20159_() is true, the machine settings above are still refreshed but the approach
        // is skipped.
        if (npc.m_20159_()) return true;
        // Re-assigns the duty every 20 ticks, while approach runs every tick.
        if (npc.f_19797_ % 20 == 0) SiegeDuty.assign(npc, machine);
        SiegeDuty.approach(npc);
        return true;
    }

    private boolean shield(ServerLevel level) {
        if (!npc.m_21206_().m_150930_(Items.f_42740_)) return false;
        // Scans every fourth tick; between scans the last found projectile stays in incoming.
        if ((npc.f_19797_ + npc.m_19879_()) % 4 == 0) {
            incoming = null;
            for (Projectile projectile : level.m_6443_(Projectile.class, npc.m_20191_().m_82400_(12.0),
                    p -> !p.m_213877_() && p.m_19749_() != npc && !CityDefense.sameCity(npc, p.m_19749_()))) {
                Vec3 delta = npc.m_20191_().m_82399_().m_82546_(projectile.m_20182_());
                Vec3 motion = projectile.m_20184_();
                double speed2 = motion.m_82556_();
                if (speed2 < 0.01 || delta.m_82526_(motion) <= 0) continue;
                // Time of closest approach, assuming a straight line: the projection of the offset
                // onto the velocity divided by speed squared; for example an offset of (10,0,0)
                // and motion (1,0,0) gives 10 ticks.
                double ticks = delta.m_82526_(motion) / speed2;
                // Blocks only if that approach comes within 14 ticks and the miss distance squared
                // is under 2.25, i.e. within 1.5 blocks; the example above misses by 0 and is
                // blocked.
                if (ticks <= 14.0 && delta.m_82546_(motion.m_82490_(ticks)).m_82556_() < 2.25) {
                    incoming = projectile.m_20182_();
                    break;
                }
            }
        }
        boolean close = enemy != null && npc.m_20280_(enemy) < 20.25;
        // Against a melee-range enemy (squared distance under 20.25, 4.5 blocks) the guard is
        // raised for 24 of every 40 ticks, which leaves gaps for attacking.
        boolean block = incoming != null || (close && (npc.f_19797_ + npc.m_19879_()) % 40 < 24);
        if (!block) {
            // Lowers only an off-hand use, so a main-hand draw is left alone.
            if (npc.m_6117_() && npc.m_7655_() == InteractionHand.OFF_HAND) stopUsing();
            return false;
        }
        Vec3 at = incoming != null ? incoming : enemy.m_146892_();
        npc.m_21563_().m_24950_(at.f_82479_, at.f_82480_, at.f_82481_, 60.0f, 60.0f);
        Vec3 direction = at.m_82546_(npc.m_146892_());
        // Faces the threat directly with yaw atan2(-dx, dz) in degrees, and sets the body rotation
        // to match.
        npc.m_146922_((float) (Mth.m_14136_(-direction.f_82479_, direction.f_82481_) * 180.0 / Math.PI));
        npc.f_20883_ = npc.m_146908_();
        if (!npc.m_6117_() || npc.m_7655_() != InteractionHand.OFF_HAND) {
            stopUsing();
            // Starts the off-hand use only when it is not already active, so the guard is not
            // restarted each tick.
            npc.m_6672_(InteractionHand.OFF_HAND);
        }
        npc.m_21573_().m_26573_();
        // Blocking cancels any bow draw, so a later shot starts a full draw again.
        drawTicks = 0;
        return true;
    }

    private void melee() {
        stopUsing();
        if (!npc.canPursueCombatTarget(enemy)) return;
        // Reach is at least 2.5; two entities 0.6 wide give 1.2 + 0.3 = 1.5, so 2.5 is used and
        // compared against a squared distance of 6.25.
        double reach = Math.max(2.5, npc.m_20205_() * 2.0f + enemy.m_20205_() * 0.5);
        if (npc.m_20280_(enemy) <= reach * reach) {
            npc.m_21573_().m_26573_();
            if (nextAttack == 0 && npc.canAttackCombatTarget(enemy)) {
                npc.m_6674_(InteractionHand.MAIN_HAND);
                npc.m_7327_(enemy);
                nextAttack = 20;
            }
        } else if (npc.f_19797_ % 10 == 0) npc.m_21573_().m_5624_(enemy, 1.05);
    }

    private void ranged(ServerLevel level, CityDefenseAccess.Member row) {
        boolean crossbow = npc.m_21205_().m_150930_(Items.f_42717_);
        double range = crossbow ? 48.0 : 40.0;
        // NPCs whose City355Slot starts with pier_ skip the m_142582_ check below.
        boolean pier = npc.getPersistentData().m_128461_("City355Slot").startsWith("pier_");
        if (npc.m_20280_(enemy) > range * range || !pier && !npc.m_142582_(enemy)) {
            stopUsing();
            // Reserve members and sentries hold position when out of range instead of closing in.
            if (!row.reserve() && row.role() != CityDefenseAccess.Role.SENTRY && npc.f_19797_ % 10 == 0) {
                npc.m_21573_().m_5624_(enemy, 1.0);
            }
            return;
        }
        npc.m_21573_().m_26573_();
        if (nextAttack > 0) return;
        // Starts using the main hand on the first draw tick; the shot fires after 20 draw ticks,
        // or 25 with the crossbow.
        if (drawTicks == 0) npc.m_6672_(InteractionHand.MAIN_HAND);
        drawTicks++;
        if (drawTicks < (crossbow ? 25 : 20)) return;
        AbstractArrow arrow = ProjectileUtil.m_37300_(npc, new ItemStack(Items.f_42412_), 1.0f);
        Vec3 velocity = TaotieGuardGoal.shotVelocity(level, arrow.m_20182_(), enemy, npc);
        // If the default aim gives no solution, retries aiming at enemy.m_146892_().
        if (velocity == null) velocity = TaotieGuardGoal.shotVelocity(level, arrow.m_20182_(), enemy, npc, enemy.m_146892_());
        if (velocity == null) {
            stopUsing();
            nextAttack = 10;
            return;
        }
        // The crossbow sets 4.0 here, other weapons 3.0.
        arrow.m_36781_(crossbow ? 4.0 : 3.0);
        arrow.m_6686_(velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, (float) velocity.m_82553_(), 0.8f);
        // The swing and sound play only if the level accepts the arrow, but the cooldown below
        // applies either way.
        if (level.m_7967_(arrow)) {
            npc.m_6674_(InteractionHand.MAIN_HAND);
            level.m_5594_(null, npc.m_20183_(), crossbow ? SoundEvents.f_11847_ : SoundEvents.f_11687_,
                    SoundSource.HOSTILE, 1.0f, 1.0f);
        }
        stopUsing();
        nextAttack = crossbow ? 25 : 20;
    }

    private void holdOrPatrol(ServerLevel level, CityDefenseAccess.Member row) {
        BlockPos destination = row.station();
        if (row.role() == CityDefenseAccess.Role.PATROL && !row.patrol().isEmpty()) {
            // Wraps the index in case the route has fewer points than before.
            if (patrolIndex >= row.patrol().size()) patrolIndex = 0;
            destination = row.patrol().get(patrolIndex);
            // Dwell time grows only while the NPC is within 3.0 of the point; after 30 such ticks
            // it moves to the next point, wrapping to the first.
            if (npc.m_20238_(Vec3.m_82539_(destination)) < 3.0 && ++idleTicks >= 30) {
                patrolIndex = (patrolIndex + 1) % row.patrol().size();
                idleTicks = 0;
                destination = row.patrol().get(patrolIndex);
            }
        }
        // Stops instead of pathing toward a destination whose chunk is not resident.
        if (!ChunkResidency.isResident(level, destination)) {
            npc.m_21573_().m_26573_();
            return;
        }
        Vec3 at = Vec3.m_82539_(destination);
        if (npc.m_20238_(at) > 1.5) {
            // Re-paths every 20 ticks at speed 0.85 until within 1.5 of the target, then stops.
            if (npc.f_19797_ % 20 == 0) npc.m_21573_().m_26519_(at.f_82479_, at.f_82480_, at.f_82481_, 0.85);
        } else npc.m_21573_().m_26573_();
    }

    private void stopUsing() {
        if (npc.m_6117_()) npc.m_5810_();
        // Clears the draw count even when nothing was in use, so every caller gets a fresh draw.
        drawTicks = 0;
    }

    @Override
    public void m_8041_() {
        // Clears the per-run state so the next run starts with no enemy, projectile or pending
        // draw.
        stopUsing();
        enemy = null;
        incoming = null;
        npc.m_21573_().m_26573_();
    }
}
