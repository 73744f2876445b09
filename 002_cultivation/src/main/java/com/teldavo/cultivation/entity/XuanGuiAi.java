/*
 * Builds the goal set and movement controller for the XuanGui entity. registerGoals wires up
 * floating, retaliation combat, swimming and land wandering, looking goals, and a hurt-by target
 * goal. The target goal picks the attacker, and the retaliation goal then fights it each tick: it
 * tries a spell first, then a close attack, then paths toward the target. AmphibiousMoveControl
 * turns the navigator's wanted position into yaw, speed and, in water, a vertical push, and it
 * holds still while the entity's movement is locked. Both read the entity's lock, attack and
 * cooldown state.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.spell.Spell;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RandomSwimmingGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;

final class XuanGuiAi {
    private XuanGuiAi() {}

    /**
     * Lower numbers win when goals share flags, so floating (0) and retaliation (1) pre-empt
     * swimming, wandering and looking.
     */
    static void registerGoals(XuanGuiEntity entity, GoalSelector goals, GoalSelector targets) {
        goals.m_25352_(0, new FloatGoal(entity));
        goals.m_25352_(1, new RetaliationAttackGoal(entity));
        goals.m_25352_(4, new RandomSwimmingGoal(entity, 0.8D, 80));
        goals.m_25352_(5, new LandWanderGoal(entity, 0.65D, 100));
        goals.m_25352_(6, new LookAtPlayerGoal(entity, Player.class, 8.0F));
        goals.m_25352_(7, new RandomLookAroundGoal(entity));
        targets.m_25352_(1, new HurtByTargetGoal(entity));
    }

    static MoveControl moveControl(XuanGuiEntity entity) {
        return new AmphibiousMoveControl(entity);
    }

    private static final class LandWanderGoal extends RandomStrollGoal {
        private final XuanGuiEntity entity;

        private LandWanderGoal(XuanGuiEntity entity, double speed, int interval) {
            super(entity, speed, interval);
            this.entity = entity;
        }

        /**
         * Wanders only out of water, with no target and movement unlocked, so it never competes
         * with swimming or retaliation; the parent's random-interval check runs last.
         */
        @Override
        public boolean m_8036_() {
            return !entity.m_20072_() && !entity.isMovementLocked()
                    && entity.m_5448_() == null && super.m_8036_();
        }
    }

    private static final class RetaliationAttackGoal extends Goal {
        private final XuanGuiEntity entity;

        private RetaliationAttackGoal(XuanGuiEntity entity) {
            this.entity = entity;
            // Claiming MOVE and LOOK keeps the stroll, swim and look goals from steering the
            // entity during a fight.
            this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = this.entity.m_5448_();
            return target != null && target.m_6084_()
                    && this.entity.m_6779_(target)
                    && this.entity.m_20280_(target) <= XuanGuiEntity.maxRetaliationDistanceSqr();
        }

        @Override
        public boolean m_8045_() {
            // Continuing reuses the start test, so the goal ends on the tick the target dies,
            // becomes unattackable or leaves the retaliation distance.
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8041_() {
            // Stopping halts pathing and clears aggression, but it keeps the target while that
            // target is alive and in range, so the goal can resume on the same target after a
            // higher-priority goal interrupts it.
            this.entity.m_21573_().m_26573_();
            this.entity.m_6858_(false);
            LivingEntity target = this.entity.m_5448_();
            if (target == null || !target.m_6084_()
                    || this.entity.m_20280_(target) > XuanGuiEntity.maxRetaliationDistanceSqr()) {
                this.entity.m_6710_(null);
            }
        }

        @Override
        public void m_8037_() {
            LivingEntity target = this.entity.m_5448_();
            if (target == null || !target.m_6084_()) {
                return;
            }
            // The look is set before any early return, so the entity keeps facing the target while
            // locked or mid-attack.
            this.entity.m_21563_().m_24960_(target, 30.0F, 30.0F);
            if (this.entity.isMovementLocked()) {
                this.entity.lockMovement();
                return;
            }
            // An attack already in progress owns the movement, so pathing stops and no new spell
            // or attack is chosen.
            if (this.entity.hasActiveAttack()) {
                this.entity.m_21573_().m_26573_();
                return;
            }

            // Order is spell, then close attack, then approach; each try returns true only when
            // something actually started, so a refused cast falls through.
            double distanceSquared = this.entity.m_20280_(target);
            if (tryCastCombatSpell(target, distanceSquared)) {
                return;
            }
            if (tryStartCloseAttack(target, distanceSquared)) {
                return;
            }

            // Within 10 blocks (100 squared) and with the charge off cooldown, the entity paths
            // aggressively at 1.35 speed; otherwise it paths at 1.0.
            boolean charging = distanceSquared <= 100.0D && this.entity.chargeCooldown() == 0;
            this.entity.m_6858_(charging);
            this.entity.m_21573_().m_5624_(target, charging ? 1.35D : 1.0D);
        }

        /**
         * At most one spell starts per tick, tried in this order: shell guard below half health,
         * blood surge beyond melee reach, then tidal shockwave.
         */
        private boolean tryCastCombatSpell(LivingEntity target, double distanceSquared) {
            if (this.entity.m_21223_() < this.entity.m_21233_() * 0.50F
                    && BeastSpellCaster.tryCast(this.entity, Spell.MYSTIC_SHELL_GUARD)) {
                return true;
            }

            // Reach grows with half the target's width; for a 0.6-wide target it is 3.85, compared
            // as 14.8225 squared.
            double meleeReach = 3.55D + target.m_20205_() * 0.5D;
            if (distanceSquared > meleeReach * meleeReach
                    && BeastSpellCaster.tryCast(this.entity, Spell.DEMON_BLOOD_SURGE)) {
                return true;
            }

            // 36 squared is a 6-block radius. Beyond it, the shockwave is still tried when at
            // least two qualifying threats are counted, but that count is only taken when
            // tickCount is a multiple of 10.
            double novaRadiusSqr = 36.0D;
            boolean targetInNova = distanceSquared <= novaRadiusSqr;
            boolean swarmed = !targetInNova && this.entity.f_19797_ % 10 == 0
                    && BeastSpellCaster.qualifyingThreatCount(this.entity) >= 2;
            return (targetInNova || swarmed)
                    && BeastSpellCaster.tryCast(this.entity, Spell.TIDAL_SHOCKWAVE);
        }

        /**
         * Ranges nest bite inside slam inside charge; for a 0.6-wide target they are 2.75, 3.5 and
         * 10.3 blocks. Inside slam range, an off-cooldown slam starts with a 1 in 4 chance per
         * tick. Between 2.75 and 3.5, a failed slam yields nothing, and the caller paths closer.
         */
        private boolean tryStartCloseAttack(LivingEntity target, double distanceSquared) {
            double targetPadding = target.m_20205_() * 0.5D;
            double slamReach = 3.20D + targetPadding;
            if (distanceSquared <= slamReach * slamReach
                    && this.entity.slamCooldown() == 0
                    && this.entity.m_217043_().m_188503_(4) == 0) {
                return this.entity.tryBeginAttack(XuanGuiEntity.AnimationTrack.SLAM, target);
            }

            // The charge needs line of sight and a distance beyond slam reach, so it never starts
            // point-blank.
            double chargeStart = 10.0D + targetPadding;
            if (distanceSquared <= chargeStart * chargeStart
                    && distanceSquared > slamReach * slamReach
                    && this.entity.chargeCooldown() == 0
                    && this.entity.m_142582_(target)) {
                return this.entity.tryBeginAttack(
                        XuanGuiEntity.AnimationTrack.CHARGE_IMPACT, target);
            }

            double biteReach = 2.45D + targetPadding;
            return distanceSquared <= biteReach * biteReach
                    && this.entity.tryBeginAttack(XuanGuiEntity.AnimationTrack.BITE, target);
        }
    }

    private static final class AmphibiousMoveControl extends MoveControl {
        private final XuanGuiEntity entity;

        private AmphibiousMoveControl(XuanGuiEntity entity) {
            super(entity);
            this.entity = entity;
        }

        @Override
        public void m_8126_() {
            // A locked entity gets zero speed before anything else, including the water lift.
            if (this.entity.isMovementLocked()) {
                this.entity.m_7910_(0.0F);
                return;
            }

            adjustMediumMotion();
            // Speed is zeroed unless a move was requested and the path is unfinished, so an idle
            // entity in water only drifts with the lift added above.
            if (this.f_24981_ != MoveControl.Operation.MOVE_TO
                    || this.entity.m_21573_().m_26571_()) {
                this.entity.m_7910_(0.0F);
                return;
            }

            moveTowardWantedPosition();
        }

        /**
         * In water it adds 0.005 upward per tick. On ground it halves the current speed with a
         * 0.04 floor, so 0.3 becomes 0.15 before moveTowardWantedPosition eases it back up.
         */
        private void adjustMediumMotion() {
            if (this.entity.m_20069_()) {
                this.entity.m_20256_(this.entity.m_20184_().m_82520_(0.0D, 0.005D, 0.0D));
            } else if (this.entity.m_20096_()) {
                this.entity.m_7910_(Math.max(this.entity.m_6113_() * 0.5F, 0.04F));
            }
        }

        private void moveTowardWantedPosition() {
            double dx = this.f_24975_ - this.entity.m_20185_();
            double dy = this.f_24976_ - this.entity.m_20186_();
            double dz = this.f_24977_ - this.entity.m_20189_();
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Already at the wanted point, this also avoids dividing by a near-zero distance
            // below.
            if (distance < 1.0E-5D) {
                this.entity.m_7910_(0.0F);
                return;
            }

            // atan2(dz, dx) in degrees minus 90 gives the entity yaw facing the target; turning is
            // capped at 90 degrees per tick, and body yaw is snapped to match.
            float targetYaw = (float) (Mth.m_14136_(dz, dx) * (180.0D / Math.PI)) - 90.0F;
            this.entity.m_146922_(
                    this.m_24991_(this.entity.m_146908_(), targetYaw, 90.0F));
            this.entity.f_20883_ = this.entity.m_146908_();
            // Speed moves an eighth of the way toward modifier times the movement attribute each
            // tick, so 0.1 heading for 0.3 becomes 0.125.
            float targetSpeed =
                    (float) (this.f_24978_ * this.entity.m_21133_(Attributes.f_22279_));
            this.entity.m_7910_(Mth.m_14179_(
                    0.125F, this.entity.m_6113_(), targetSpeed));
            if (this.entity.m_20069_()) {
                // In water the vertical push scales with the climb fraction dy/distance, so at
                // speed 0.2 heading straight up it adds 0.02 per tick.
                double verticalStep = this.entity.m_6113_() * (dy / distance) * 0.10D;
                this.entity.m_20256_(this.entity.m_20184_()
                        .m_82520_(0.0D, verticalStep, 0.0D));
            }
        }
    }
}
