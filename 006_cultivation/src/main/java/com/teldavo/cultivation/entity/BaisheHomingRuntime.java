/*
 * Runs up to 32 homing orbs for one cast and mirrors their state into the flat float array
 * details. The constructor places each slot given by BaisheHomingMotion on ground found below it,
 * keeping only slots with room, clear sight from the ground and from the owner, and no dome
 * barrier in between. tick refreshes one shared list of up to three targets every 10 ticks from
 * age 60, launches orbs one tick apart, steers each with BaisheHomingMotion and traces every step
 * for contact. Each change to an orb goes through publish, which writes its fields into details
 * relative to origin.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BaisheHomingMotion;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class BaisheHomingRuntime {
  static final int STRIDE = 9;
  // details[0] holds the seed; each orb then takes STRIDE floats:
  // ground offset, relative position, velocity, phase and hit tick.
  final float[] details = new float[32 * STRIDE + 1];
  private final List<Orb> orbs = new ArrayList<>();
  /**
   * Shared by all orbs and empty until the first refresh at age 60; the list is replaced whole,
   * never edited.
   */
  private List<LivingEntity> targets = List.of();
  private final Vec3 origin;
  private final Vec3 forward;

  /**
   * phase is 0 before launch, 1 in flight, 2 after a contact and 3 after timing out or reaching
   * unloaded ground; phases 2 and 3 end the orb.
   */
  private static final class Orb {
    final int id;
    final double radius;
    Vec3 position;
    Vec3 velocity;
    LivingEntity target;
    int phase;
    int hitTick;

    Orb(int id, double radius, Vec3 position, Vec3 velocity) {
      this.id = id;
      this.radius = radius;
      this.position = position;
      this.velocity = velocity;
    }
  }

  BaisheHomingRuntime(LivingEntity owner, Vec3 forward, int seed) {
    origin = owner.m_20182_();
    this.forward = forward;
    details[0] = seed;
    ServerLevel level = (ServerLevel) owner.m_9236_();
    // right is forward turned a quarter turn about the vertical, so forward (0,0,1) gives right
    // (-1,0,0); a positive slot z places the orb behind origin.
    Vec3 right = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
    for (int id = 0; id < 32; id++) {
      int offset = 1 + id * STRIDE;
      // Every slot starts at phase 3 so rejected slots read as ended; publish overwrites this with
      // 0 for kept orbs.
      details[offset + 7] = 3;
      BaisheHomingMotion.Slot slot = BaisheHomingMotion.slot(id, seed);
      Vec3 p = origin.m_82549_(right.m_82490_(slot.position().x())).m_82549_(forward.m_82490_(-slot.position().z()));
      // The clip runs from 2 above to 8 below the slot point; a slot with no block hit is dropped.
      BlockHitResult ground = ChunkResidency.residentClip(level, p.m_82520_(0, 2, 0), p.m_82520_(0, -8, 0),
          ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner);
      if (ground.m_6662_() != HitResult.Type.BLOCK) continue;
      Vec3 hover = ground.m_82450_().m_82520_(0, slot.position().y(), 0);
      AABB room = new AABB(hover, hover).m_82400_(slot.radius());
      if (!BaisheSpellCollision.resident(level, room) || !level.m_45756_(owner, room)
          || !BaisheSpellCollision.clear(owner, ground.m_82450_().m_82520_(0, .1, 0), hover)
          || !BaisheSpellCollision.clear(owner, owner.m_146892_(), hover)) continue;
      if (SectProtectionDomeHandler.findProjectileBarrier(level, owner, owner.m_146892_(),
          hover, owner, 0.0) != null) continue;
      // Each orb starts with velocity forward scaled by 18.
      Orb orb = new Orb(id, slot.radius(), hover, forward.m_82490_(18));
      orbs.add(orb);
      // Ground height relative to origin, written only for kept orbs.
      details[offset] = (float) (ground.m_82450_().f_82480_ - origin.f_82480_);
      publish(orb);
    }
  }

  boolean available() {
    return !orbs.isEmpty();
  }

  private static BaisheHomingMotion.V v(Vec3 p) {
    return new BaisheHomingMotion.V(p.f_82479_, p.f_82480_, p.f_82481_);
  }

  private static Vec3 v(BaisheHomingMotion.V p) {
    return new Vec3(p.x(), p.y(), p.z());
  }

  void tick(LivingEntity owner, int age, float damage) {
    ServerLevel level = (ServerLevel) owner.m_9236_();
    // Refreshes happen at ages 60, 70, 80 and so on, keeping the three nearest living entities
    // ahead of origin within the 48 box that the owner can see.
    if (age >= 60
        && age % 10 == 0) {
      targets = level.m_6443_(LivingEntity.class, new AABB(origin, origin)
              .m_82400_(48.0), e -> BeastArtRules.hits(owner, e)
              && e.m_20182_().m_82546_(origin).m_82526_(forward) > 0
              && BaisheSpellCollision.clear(owner, owner.m_146892_(),
              e.m_146892_())).stream()
          .sorted(Comparator.comparingDouble(e -> e.m_20238_(origin)))
          .limit(3L).toList();
    }
    for (Orb orb : orbs) {
      // Orb id n launches at age 63 + n, so id 31 starts at 94.
      if (orb.phase >= 2
          || age < 63 + orb.id) continue;
      int flight = age - 63 - orb.id;
      // Flight lasts 60 ticks; id 5 starts at 68 and ends at 128 if it hits nothing.
      if (flight >= 60) {
        orb.phase = 3;
        publish(orb);
        continue;
      }
      orb.phase = 1;
      // A target is replaced when missing, no longer hittable, removed, in another level or more
      // than 48 away (compared squared, 2304).
      if (orb.target == null || !BeastArtRules.hits(owner, orb.target)
          || orb.target.m_213877_() || orb.target.m_9236_() != level
          || orb.target.m_20238_(orb.position) > 48 * 48) {
        // id modulo the list size spreads orbs over targets; with three targets id 4 takes the
        // second one.
        orb.target = targets.isEmpty() ? null
            : targets.get(orb.id % targets.size());
      }
      Vec3 aim = orb.target == null ? null
          : orb.target.m_20191_().m_82399_();
      // Flight ticks are passed as flight * 0.05 with a step of 0.05; a null aim lets the motion
      // run without a target.
      BaisheHomingMotion.Step step = BaisheHomingMotion.steer(v(orb.position),
          v(orb.velocity), aim == null ? null : v(aim),
          flight * 0.05,
          0.05);
      Vec3 next = v(step.position());
      orb.velocity = v(step.velocity());
      BaisheSpellCollision.Contact hit = BaisheSpellCollision.trace(owner,
          orb.position, next, orb.radius, e -> true);
      // A null contact means the path to next is free.
      if (hit == null) orb.position = next;
      else if (hit.unloaded()) {
        // Unloaded ground ends the orb without damage.
        orb.phase = 3;
      } else {
        orb.position = hit.point();
        orb.phase = 2;
        orb.hitTick = age;
        // Only one of barrier or victim takes damage, the barrier first.
        if (hit.barrier() != null) {
          SectProtectionDomeHandler.consumeSpellBarrierHit(level, hit.barrier(), damage,
              owner, owner);
        } else if (hit.victim() != null) {
          // The hurt point is pulled back 0.02 along the flight direction from the contact point.
          BaisheSpellCollision.hurt(owner, hit.victim(), Spell.BAISHE_HOMING_RAIN,
              hit.point().m_82546_(orb.velocity.m_82541_().m_82490_(.02)), damage);
        }
      }
      publish(orb);
    }
  }

  /**
   * Writes the orb into its slot at 1 + id * 9, position as an offset from origin, all values cast
   * to float.
   */
  private void publish(Orb orb) {
    int i = 1 + orb.id * STRIDE;
    Vec3 p = orb.position.m_82546_(origin);
    details[i + 1] = (float) p.f_82479_;
    details[i + 2] = (float) p.f_82480_;
    details[i + 3] = (float) p.f_82481_;
    details[i + 4] = (float) orb.velocity.f_82479_;
    details[i + 5] = (float) orb.velocity.f_82480_;
    details[i + 6] = (float) orb.velocity.f_82481_;
    details[i + 7] = orb.phase;
    details[i + 8] = orb.hitTick;
  }
}
