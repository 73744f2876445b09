// Stand-in for Minecraft's MeleeAttackGoal: a mob walks after its target and hits it once in reach, at most once a second.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class MeleeAttackGoal extends Goal {
    private static final int ATTACK_INTERVAL = 20;
    private static final int REPATH_INTERVAL = 4;
    private final PathfinderMob mob;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    private int ticksUntilNextPathRecalculation;
    private int ticksUntilNextAttack;

    /** path: the path found by canUse, followed by start */
    private net.minecraft.world.level.pathfinder.Path path;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** canUse: a live target already in reach or one the mob can find a path to */
    @Override
    public boolean m_8036_() {
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) {
            return false;
        }
        path = mob.m_21573_().m_6570_(target, 0);
        return path != null || inReach(target);
    }

    /** canContinueToUse: while the target lives; a mob that must see it stops once its path ends */
    @Override
    public boolean m_8045_() {
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_()) {
            return false;
        }
        return followingTargetEvenIfNotSeen || !mob.m_21573_().m_26571_();
    }

    @Override
    public void m_8056_() {
        LivingEntity target = mob.m_5448_();
        // It follows the path it found when it was asked whether it may run.
        if (target != null && !mob.m_21573_().m_26536_(path, speedModifier)) {
            mob.m_21573_().m_5624_(target, speedModifier);
        }
        mob.m_21561_(true);
        ticksUntilNextPathRecalculation = 0;
        ticksUntilNextAttack = 0;
    }

    @Override
    public void m_8041_() {
        mob.m_21561_(false);
        mob.m_21573_().m_26573_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    /** tick: looks at the target, paths to it every few ticks, and swings when it is in reach and the cooldown is over */
    @Override
    public void m_8037_() {
        LivingEntity target = mob.m_5448_();
        if (target == null) {
            return;
        }
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        ticksUntilNextPathRecalculation = Math.max(ticksUntilNextPathRecalculation - 1, 0);
        if (ticksUntilNextPathRecalculation == 0 && (followingTargetEvenIfNotSeen || mob.m_142582_(target))) {
            ticksUntilNextPathRecalculation = REPATH_INTERVAL;
            mob.m_21573_().m_5624_(target, speedModifier);
        }
        ticksUntilNextAttack = Math.max(ticksUntilNextAttack - 1, 0);
        if (ticksUntilNextAttack == 0 && inReach(target)) {
            ticksUntilNextAttack = ATTACK_INTERVAL;
            mob.m_6674_(InteractionHand.MAIN_HAND);
            mob.m_7327_(target);
        }
    }

    /** Within reach: the mob's width doubled, squared, plus the target's width, against the squared distance. */
    private boolean inReach(LivingEntity target) {
        double reach = mob.m_20205_() * 2.0F * mob.m_20205_() * 2.0F + target.m_20205_();
        return mob.m_20275_(target.m_20185_(), target.m_20186_(), target.m_20189_()) <= reach;
    }
}
