/*
 * Drives the XuanGui's combat timing on the server. It runs a shell defense that locks movement
 * for 60 ticks and then a 14-tick emerge phase, and three cooldown-gated attacks (BITE, SLAM,
 * CHARGE_IMPACT) that each resolve one hit at a fixed tick of their animation. It also plays a
 * short HURT track and switches to REST after 200 quiet ticks. tickServer runs the phases in a
 * fixed order each tick, so later phases see the locks and attack state set earlier in the same
 * tick. Only the shell, emerge and cooldown counters survive writeNbt/readNbt; the active attack
 * and transient track are dropped on load.
 */
package com.teldavo.cultivation.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

final class XuanGuiCombatController {
   static final int EMERGE_DURATION_TICKS = 14;
   static final int HURT_DURATION_TICKS = 7;
   static final int DEATH_DURATION_TICKS = 36;
   static final int BITE_DURATION_TICKS = 13;
   /**
    * Hit ticks are compared after tickAttackState increments the counter, so BITE resolves on the
    * 7th of its 13 ticks.
    */
   static final int BITE_HIT_TICK = 7;
   static final int BITE_COOLDOWN_TICKS = 24;
   static final double BITE_REACH = 2.45D;
   static final int SLAM_DURATION_TICKS = 30;
   static final int SLAM_HIT_TICK = 17;
   static final int SLAM_COOLDOWN_TICKS = 70;
   static final double SLAM_REACH = 3.2D;
   static final int CHARGE_DURATION_TICKS = 22;
   static final int CHARGE_HIT_TICK = 13;
   static final int CHARGE_COOLDOWN_TICKS = 90;
   static final double CHARGE_REACH = 3.55D;
   static final double CHARGE_START_RANGE = 10.0D;
   /**
    * Largest horizontal distance a charge moves per tick while approaching, before its hit tick.
    */
   static final double CHARGE_RUSH_STEP = 0.55D;

   /**
    * Threshold on squared horizontal speed: 0.0004 allows up to 0.02 blocks per tick.
    */
   private static final double REST_MOTION_EPSILON_SQR = 0.0004D;
   private static final String NBT_SHELL_TICKS = "ShellTicks";
   private static final String NBT_SHELL_COOLDOWN = "ShellCooldown";
   private static final String NBT_EMERGE_TICKS = "EmergeTicks";
   private static final String NBT_BITE_COOLDOWN = "BiteCooldown";
   private static final String NBT_SLAM_COOLDOWN = "SlamCooldown";
   private static final String NBT_CHARGE_COOLDOWN = "ChargeCooldown";

   private final XuanGuiEntity entity;

   /**
    * The shell and attack cooldowns count down every tick, even while the shell or the attack that
    * set them is still running.
    */
   private int shellTicksRemaining;
   private int shellCooldown;
   private int emergeTicksRemaining;
   private int biteCooldown;
   private int slamCooldown;
   private int chargeCooldown;

   /**
    * Ticks left on the HURT track before it reverts to IDLE; it does not count down while an
    * attack is active or movement is locked.
    */
   private int transientTrackTicks;
   /**
    * Saturates at 200; reset to 0 whenever the rest conditions fail.
    */
   private int stationaryIdleTicks;

   @Nullable
   private XuanGuiEntity.AnimationTrack activeAttack;
   private int activeAttackTicks;
   private boolean activeAttackLanded;

   XuanGuiCombatController(XuanGuiEntity entity) {
      this.entity = entity;
   }

   /**
    * Cooldowns go first so an attack ending this tick cannot restart on a stale value; defense
    * goes before attack so a lock set now cancels the attack in the same tick.
    */
   void tickServer() {
      this.tickCooldowns();
      this.tickDefenseState();
      this.tickAttackState();
      this.tickTransientTrack();
      this.tickRestState();
   }

   boolean canBeginShellDefense() {
      return !this.entity.m_9236_().f_46443_ && this.shellCooldown <= 0 && this.shellTicksRemaining <= 0 && this.entity.m_6084_();
   }

   /**
    * The 180-tick cooldown starts with the 60-tick shell, so another shell is possible 120 ticks
    * after retraction ends, or 106 ticks after emerging finishes.
    */
   boolean beginShellDefense() {
      if (!this.canBeginShellDefense()) {
         return false;
      }
      this.cancelActiveAttack();
      this.transientTrackTicks = 0;
      this.shellTicksRemaining = 60;
      this.shellCooldown = 180;
      this.emergeTicksRemaining = 0;
      this.entity.syncShellState(true, this.shellTicksRemaining);
      this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.RETRACT);
      this.entity.lockMovement();
      this.entity.m_5496_(SoundEvents.f_12346_, 0.85F, 0.65F);
      return true;
   }

   /**
    * The cooldown is set at the start, so a bite (24-tick cooldown, 13-tick animation) can be
    * reused 11 ticks after its animation ends. Any non-attack track, a missing or dead target, a
    * lock, or an attack already playing returns false with no state changed.
    */
   boolean beginAttack(XuanGuiEntity.AnimationTrack track, @Nullable LivingEntity target) {
      if (this.entity.m_9236_().f_46443_
         || target == null
         || !target.m_6084_()
         || !this.entity.m_6084_()
         || this.isMovementLocked()
         || this.activeAttack != null
         || !isAttackTrack(track)
         || this.attackCooldown(track) > 0) {
         return false;
      }
      this.entity.m_6710_(target);
      this.activeAttack = track;
      this.activeAttackTicks = 0;
      this.activeAttackLanded = false;
      this.transientTrackTicks = 0;
      this.setAttackCooldown(track);
      this.entity.setPrimaryTrack(track);
      this.entity.m_21573_().m_26573_();
      this.entity.m_6858_(false);
      return true;
   }

   /**
    * Interrupting an attack here skips its hit, but the cooldown already spent is not refunded;
    * hits on the shell or during emerging leave the track alone.
    */
   void playHurtTrackIfExposed() {
      if (this.isRetracted() || this.emergeTicksRemaining > 0) {
         return;
      }
      this.cancelActiveAttack();
      this.transientTrackTicks = HURT_DURATION_TICKS;
      this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.HURT);
   }

   void onDeath() {
      this.cancelActiveAttack();
      this.shellTicksRemaining = 0;
      this.emergeTicksRemaining = 0;
      this.transientTrackTicks = 0;
      this.entity.syncShellState(false, 0);
      this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.DEATH);
   }

   /**
    * Only counters are written; a mid-swing attack is lost on save and reload.
    */
   void writeNbt(CompoundTag tag) {
      tag.m_128405_(NBT_SHELL_TICKS, this.shellTicksRemaining);
      tag.m_128405_(NBT_SHELL_COOLDOWN, this.shellCooldown);
      tag.m_128405_(NBT_EMERGE_TICKS, this.emergeTicksRemaining);
      tag.m_128405_(NBT_BITE_COOLDOWN, this.biteCooldown);
      tag.m_128405_(NBT_SLAM_COOLDOWN, this.slamCooldown);
      tag.m_128405_(NBT_CHARGE_COOLDOWN, this.chargeCooldown);
   }

   /**
    * Each value is clamped to 0..its maximum, so negative or oversized saved numbers cannot
    * stretch a lock or cooldown.
    */
   void readNbt(CompoundTag tag) {
      this.shellTicksRemaining = Mth.m_14045_(tag.m_128451_(NBT_SHELL_TICKS), 0, 60);
      this.shellCooldown = Mth.m_14045_(tag.m_128451_(NBT_SHELL_COOLDOWN), 0, 180);
      this.emergeTicksRemaining = Mth.m_14045_(tag.m_128451_(NBT_EMERGE_TICKS), 0, EMERGE_DURATION_TICKS);
      this.biteCooldown = Mth.m_14045_(tag.m_128451_(NBT_BITE_COOLDOWN), 0, BITE_COOLDOWN_TICKS);
      this.slamCooldown = Mth.m_14045_(tag.m_128451_(NBT_SLAM_COOLDOWN), 0, SLAM_COOLDOWN_TICKS);
      this.chargeCooldown = Mth.m_14045_(tag.m_128451_(NBT_CHARGE_COOLDOWN), 0, CHARGE_COOLDOWN_TICKS);
      this.cancelActiveAttack();
      this.transientTrackTicks = 0;
      this.entity.syncShellState(this.shellTicksRemaining > 0, this.shellTicksRemaining);
      this.restoreSavedPrimaryTrack();
   }

   /**
    * Resumes a saved animation at the tick it had reached: a shell with 45 ticks left restarts
    * RETRACT at offset 15, and an emerge with 4 left restarts EMERGE at 10. The death branch uses
    * the f_20919_ counter, clamped to 0..36, as the offset.
    */
   private void restoreSavedPrimaryTrack() {
      if (this.entity.m_21224_() || this.entity.f_20919_ > 0) {
         this.shellTicksRemaining = 0;
         this.emergeTicksRemaining = 0;
         this.entity.syncShellState(false, 0);
         this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.DEATH, Mth.m_14045_(this.entity.f_20919_, 0, DEATH_DURATION_TICKS));
      } else if (this.shellTicksRemaining > 0) {
         this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.RETRACT, 60 - this.shellTicksRemaining);
      } else if (this.emergeTicksRemaining > 0) {
         this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.EMERGE, EMERGE_DURATION_TICKS - this.emergeTicksRemaining);
      } else {
         this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.IDLE);
      }
   }

   private void tickCooldowns() {
      if (this.shellCooldown > 0) {
         this.shellCooldown--;
      }
      if (this.biteCooldown > 0) {
         this.biteCooldown--;
      }
      if (this.slamCooldown > 0) {
         this.slamCooldown--;
      }
      if (this.chargeCooldown > 0) {
         this.chargeCooldown--;
      }
   }

   /**
    * The early return after the shell ends keeps emerge from decrementing in that same tick, so
    * the full 14 emerge ticks follow. Movement is locked again on every tick of both phases.
    */
   private void tickDefenseState() {
      if (this.shellTicksRemaining > 0) {
         this.shellTicksRemaining--;
         this.entity.syncShellState(this.shellTicksRemaining > 0, this.shellTicksRemaining);
         this.entity.lockMovement();
         if (this.shellTicksRemaining == 0) {
            this.beginEmerge();
         }
         return;
      }
      if (this.emergeTicksRemaining <= 0) {
         return;
      }
      this.emergeTicksRemaining--;
      this.entity.lockMovement();
      // IDLE is set only if no attack took over and m_6084_() holds, so a death track is not
      // replaced.
      if (this.emergeTicksRemaining == 0 && this.activeAttack == null && this.entity.m_6084_()) {
         this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.IDLE);
      }
   }

   private void beginEmerge() {
      this.emergeTicksRemaining = EMERGE_DURATION_TICKS;
      this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.EMERGE);
      this.entity.m_5496_(SoundEvents.f_11680_, 0.7F, 0.8F);
   }

   /**
    * For SLAM, the hit resolves at tick 17 and the attack finishes at tick 30 with a return to
    * IDLE.
    */
   private void tickAttackState() {
      if (this.activeAttack == null || !this.entity.m_6084_()) {
         return;
      }
      if (this.isMovementLocked()) {
         this.cancelActiveAttack();
         return;
      }
      this.activeAttackTicks++;
      LivingEntity target = this.entity.m_5448_();
      // A charge moves only on ticks 1 to 12, then stops to deliver the hit at tick 13.
      if (this.activeAttack == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT && this.activeAttackTicks < CHARGE_HIT_TICK) {
         this.tickChargeApproach(target);
      }
      // The hit is marked landed even if settleAttackHit bails out for range or sight, so a miss
      // is never retried later in the swing.
      if (!this.activeAttackLanded && this.activeAttackTicks >= attackHitTick(this.activeAttack)) {
         this.activeAttackLanded = true;
         this.settleAttackHit(this.activeAttack, target);
      }
      if (this.activeAttackTicks >= this.activeAttack.durationTicks()) {
         this.finishActiveAttack();
      }
   }

   private void finishActiveAttack() {
      this.cancelActiveAttack();
      this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.IDLE);
   }

   /**
    * beginAttack and beginShellDefense zero the counter, so HURT never resumes after being
    * interrupted.
    */
   private void tickTransientTrack() {
      if (this.transientTrackTicks <= 0 || this.activeAttack != null || this.isMovementLocked() || !this.entity.m_6084_()) {
         return;
      }
      this.transientTrackTicks--;
      if (this.transientTrackTicks == 0) {
         this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.IDLE);
      }
   }

   /**
    * When the rest conditions fail, the counter resets and a REST pose drops back to IDLE, so the
    * full 200 ticks must pass again.
    */
   private void tickRestState() {
      XuanGuiEntity.AnimationTrack track = this.entity.primaryAnimationTrack();
      if (!this.canAccumulateRest(track)) {
         this.stationaryIdleTicks = 0;
         if (track == XuanGuiEntity.AnimationTrack.REST && this.entity.m_6084_()) {
            this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.IDLE);
         }
         return;
      }
      // Capping at 200 avoids overflow and keeps the equality true, so REST is reapplied if
      // another call changes the track while still idle.
      if (this.stationaryIdleTicks < 200) {
         this.stationaryIdleTicks++;
      }
      if (this.stationaryIdleTicks == 200 && track != XuanGuiEntity.AnimationTrack.REST) {
         this.entity.setPrimaryTrack(XuanGuiEntity.AnimationTrack.REST);
      }
   }

   /**
    * Only IDLE or REST can count toward rest; there must be no target, no lock, attack or
    * transient track, m_20072_ must be false and navigation must report m_26571_.
    */
   private boolean canAccumulateRest(XuanGuiEntity.AnimationTrack track) {
      if (track != XuanGuiEntity.AnimationTrack.IDLE && track != XuanGuiEntity.AnimationTrack.REST) {
         return false;
      }
      return this.entity.m_6084_()
         && this.entity.m_5448_() == null
         && !this.entity.m_20072_()
         && this.activeAttack == null
         && !this.isMovementLocked()
         && this.transientTrackTicks <= 0
         && this.entity.m_21573_().m_26571_()
         && isStationaryForRest();
   }

   private boolean isStationaryForRest() {
      Vec3 movement = this.entity.m_20184_();
      double horizontalSpeedSqr = movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_;
      // Vertical motion is ignored when m_20096_ holds; otherwise it must stay within 0.01.
      return horizontalSpeedSqr <= REST_MOTION_EPSILON_SQR && (this.entity.m_20096_() || Math.abs(movement.f_82480_) <= 0.01D);
   }

   private void cancelActiveAttack() {
      this.activeAttack = null;
      this.activeAttackTicks = 0;
      this.activeAttackLanded = false;
   }

   /**
    * Reach grows by half the target's width: a bite on a 0.6-wide target allows 2.75, compared
    * against a squared distance of 7.5625. Damage is the attack attribute times the track
    * multiplier plus beastAttackBonus, so 6 with CHARGE_IMPACT gives 9 plus the bonus.
    */
   private void settleAttackHit(XuanGuiEntity.AnimationTrack track, @Nullable LivingEntity target) {
      if (!(this.entity.m_9236_() instanceof ServerLevel) || target == null || !target.m_6084_() || !this.entity.m_142582_(target)) {
         return;
      }
      double reach = attackReach(track) + target.m_20205_() * 0.5D;
      if (this.entity.m_20280_(target) > reach * reach) {
         return;
      }
      float damage = (float)this.entity.m_21133_(Attributes.f_22281_) * attackDamageMultiplier(track) + this.entity.beastAttackBonus();
      if (!target.m_6469_(this.entity.m_269291_().m_269333_(this.entity), damage)) {
         return;
      }
      // Knockback and sound follow only when m_6469_ reports the damage applied; the negated
      // entity-to-target offset goes to m_147240_.
      if (track == XuanGuiEntity.AnimationTrack.SLAM || track == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT) {
         Vec3 away = target.m_20182_().m_82546_(this.entity.m_20182_());
         double strength = track == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT ? 1.05D : 0.75D;
         target.m_147240_(strength, -away.f_82479_, -away.f_82481_);
      }
      this.entity.m_5496_(track == XuanGuiEntity.AnimationTrack.BITE ? SoundEvents.f_11945_ : SoundEvents.f_12057_,
         track == XuanGuiEntity.AnimationTrack.BITE ? 0.8F : 1.05F,
         track == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT ? 0.62F : 0.78F);
   }

   /**
    * The step is capped at distance minus stopDistance so the charge never passes the point where
    * the hitboxes meet. Example: widths 1.2 and 0.6 give a stop of 1.0; at distance 3 the step is
    * 0.55, at 1.3 it is 0.3.
    */
   private void tickChargeApproach(@Nullable LivingEntity target) {
      if (!(this.entity.m_9236_() instanceof ServerLevel server) || target == null || !target.m_6084_()) {
         return;
      }
      Vec3 horizontal = target.m_20182_().m_82546_(this.entity.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
      double distance = horizontal.m_82553_();
      double stopDistance = (this.entity.m_20205_() + target.m_20205_()) * 0.5D + 0.1D;
      if (distance <= stopDistance || distance < 1.0E-5D) {
         return;
      }
      Vec3 step = horizontal.m_82490_(Math.min(CHARGE_RUSH_STEP, distance - stopDistance) / distance);
      // If m_45756_ rejects the box shifted by the full step, a half step is tried; if that fails
      // too, the entity does not move this tick.
      if (server.m_45756_(this.entity, this.entity.m_20191_().m_82383_(step))) {
         this.entity.m_6478_(MoverType.SELF, step);
      } else {
         Vec3 halfStep = step.m_82490_(0.5D);
         if (server.m_45756_(this.entity, this.entity.m_20191_().m_82383_(halfStep))) {
            this.entity.m_6478_(MoverType.SELF, halfStep);
         }
      }
   }

   boolean isMovementLocked() {
      return this.shellTicksRemaining > 0 || this.emergeTicksRemaining > 0;
   }

   boolean isRetracted() {
      return this.shellTicksRemaining > 0;
   }

   int shellTicksRemaining() {
      return this.shellTicksRemaining;
   }

   int shellCooldown() {
      return this.shellCooldown;
   }

   int biteCooldown() {
      return this.biteCooldown;
   }

   int slamCooldown() {
      return this.slamCooldown;
   }

   int chargeCooldown() {
      return this.chargeCooldown;
   }

   boolean hasActiveAttack() {
      return this.activeAttack != null;
   }

   int activeAttackTicks() {
      return this.activeAttackTicks;
   }

   int stationaryIdleTicks() {
      return this.stationaryIdleTicks;
   }

   private int attackCooldown(XuanGuiEntity.AnimationTrack track) {
      return switch (track) {
         case BITE -> this.biteCooldown;
         case SLAM -> this.slamCooldown;
         case CHARGE_IMPACT -> this.chargeCooldown;
         // MAX_VALUE makes any non-attack track fail the cooldown check in beginAttack.
         default -> Integer.MAX_VALUE;
      };
   }

   private void setAttackCooldown(XuanGuiEntity.AnimationTrack track) {
      switch (track) {
         case BITE -> this.biteCooldown = BITE_COOLDOWN_TICKS;
         case SLAM -> this.slamCooldown = SLAM_COOLDOWN_TICKS;
         case CHARGE_IMPACT -> this.chargeCooldown = CHARGE_COOLDOWN_TICKS;
         default -> {
         }
      }
   }

   private static boolean isAttackTrack(XuanGuiEntity.AnimationTrack track) {
      return track == XuanGuiEntity.AnimationTrack.BITE
         || track == XuanGuiEntity.AnimationTrack.SLAM
         || track == XuanGuiEntity.AnimationTrack.CHARGE_IMPACT;
   }

   private static int attackHitTick(XuanGuiEntity.AnimationTrack track) {
      return switch (track) {
         case BITE -> BITE_HIT_TICK;
         case SLAM -> SLAM_HIT_TICK;
         case CHARGE_IMPACT -> CHARGE_HIT_TICK;
         // MAX_VALUE means a non-attack track never reaches its hit tick.
         default -> Integer.MAX_VALUE;
      };
   }

   static double attackReach(XuanGuiEntity.AnimationTrack track) {
      return switch (track) {
         case BITE -> BITE_REACH;
         case SLAM -> SLAM_REACH;
         case CHARGE_IMPACT -> CHARGE_REACH;
         default -> 0.0D;
      };
   }

   private static float attackDamageMultiplier(XuanGuiEntity.AnimationTrack track) {
      return switch (track) {
         // BITE and any other track use the base attack value unscaled.
         case SLAM -> 1.25F;
         case CHARGE_IMPACT -> 1.5F;
         default -> 1.0F;
      };
   }
}
