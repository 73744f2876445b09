/*
 * Drives one ice lance that slides along a fixed line beside its caster, measured in pixels where
 * 16 make one block along direction. world maps a pixel z, negative ahead, to a point 4 to the
 * right of and 2.25 above origin. room checks the resting span and aim bends the forward vector
 * before release; after it, tick sweeps the stretch the lance covered this tick, hurts up to 16
 * distinct victims in order along it, records their contact and time, and stops at the first
 * obstruction or full length.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BaisheIceLanceSpec;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class BaisheLanceRuntime {
  final Vec3 origin;
  final Vec3 direction;
  final Vec3 right;
  // details[0] is the reached length in pixels; then a (position, time) pair per struck victim.
  final float[] details = new float[33];
  /**
   * Each victim is hurt once; the set's size is the next free pair in details.
   */
  final Set<UUID> struck = new HashSet<>();
  Vec3 point;
  boolean stopped;
  boolean unloaded;

  BaisheLanceRuntime(Vec3 origin, Vec3 direction) {
    this.origin = origin;
    this.direction = direction;
    right = new Vec3(-direction.f_82481_, 0, direction.f_82479_);
    details[0] = 768.0F;
    // Indexes 2, 4 … 32 are the 16 time entries; -1 marks an unused pair.
    for (int i = 2; i < details.length; i += 2) details[i] = -1;
    point = world(-340.0);
  }

  static Vec3 aim(LivingEntity owner, Vec3 forward) {
    Vec3 destination = null;
    // A mob aims at its target; otherwise a 48-block trace from the eye gives the destination.
    if (owner instanceof Mob mob && mob.m_5448_() != null) destination = mob.m_5448_().m_20182_();
    else {
      BaisheSpellCollision.Contact hit = BaisheSpellCollision.trace(owner, owner.m_146892_(),
          owner.m_146892_().m_82549_(owner.m_20154_().m_82490_(48.0)),
          0.1, e -> true);
      if (hit != null && !hit.unloaded()) destination = hit.point();
    }
    // Range is clamped to 8..48 with 32 when nothing is found; asin(4 / range) matches the 4-block
    // side offset in world, so range 32 turns forward by about 0.125 rad.
    double range = destination == null ? 32.0
        : Math.max(8.0, Math.min(48.0,
            destination.m_82546_(owner.m_20182_()).m_165924_()));
    return forward.m_82524_((float) Math.asin(4.0 / range))
        .m_82541_();
  }

  Vec3 world(double z) {
    // world(-340) lies 21.25 blocks ahead of the offset point and world(-52) 3.25.
    return origin.m_82549_(right.m_82490_(4.0))
        .m_82520_(0, 2.25, 0).m_82549_(direction.m_82490_(-z / 16));
  }

  boolean room(LivingEntity owner) {
    Vec3 tail = world(-52.0);
    Vec3 tip = world(-340.0);
    // The resting span, tail to tip, must be in clear sight of the owner and free of contacts at
    // the lance radius.
    return BaisheSpellCollision.clear(owner, owner.m_146892_(), tail)
        && BaisheSpellCollision.trace(owner, tail, tip,
        1.425087146875, null) == null;
  }

  void tick(LivingEntity owner, int age, float damage) {
    record Victim(LivingEntity entity, double fraction) {
    }
    // Nothing moves before RELEASE_TICK, and a stopped lance never moves again.
    if (stopped || age < BaisheIceLanceSpec.RELEASE_TICK) return;
    // Advance is (seconds - 2.4) * 960 pixels, clamped to 0..768: age 50 gives 96 and age 49 gives
    // 48, so that tick sweeps world(-100) to world(-436); full length comes at age 64.
    double before = Math.max(0, Math.min(768.0,
        ((age - 1) / 20.0 - 2.4) * 960.0));
    double after = Math.max(0, Math.min(768.0,
        (age / 20.0 - 2.4) * 960.0));
    Vec3 from = world(-52.0 - before);
    Vec3 to = world(-340.0 - after);
    BaisheSpellCollision.Contact obstruction = BaisheSpellCollision.trace(owner, from, to,
        1.425087146875, null);
    // An unloaded contact sets unloaded and skips damage while leaving stopped false.
    if (obstruction != null && obstruction.unloaded()) {
      unloaded = true;
      return;
    }
    // Victims at or past the obstruction's fraction along the sweep are skipped; 1e-7 excludes one
    // exactly on it.
    double limit = obstruction == null ? 1
        : Math.min(1, from.m_82554_(obstruction.point()) / from.m_82554_(to));
    ServerLevel level = (ServerLevel) owner.m_9236_();
    // The limit of 16 minus those already struck keeps details within its 16 pairs.
    List<Victim> hits = level.m_6443_(LivingEntity.class,
        new AABB(from, to).m_82400_(1.425087146875), e ->
            BeastArtRules.hits(owner, e) && !struck.contains(e.m_20148_())).stream()
        .map(e -> new Victim(e, BaisheSpellCollision.sweep(from, to,
            e.m_20191_(), 1.425087146875)))
        .filter(v -> v.fraction() < limit - 1e-7)
        .sorted(Comparator.comparingDouble(Victim::fraction))
        .limit(16 - struck.size()).toList();
    for (Victim hit : hits) {
      Vec3 contact = from.m_165921_(to, hit.fraction());
      int index = struck.size();
      struck.add(hit.entity().m_20148_());
      // Position is stored in pixels with ahead negative, as world takes it, and time in seconds.
      details[1 + index * 2] = (float) (-contact.m_82546_(origin).m_82526_(direction) * 16);
      details[2 + index * 2] = age / 20f;
      BaisheSpellCollision.hurt(owner, hit.entity(), Spell.BAISHE_ICE_LANCE,
          contact.m_82546_(direction.m_82490_(.02)), damage);
    }
    point = to;
    if (obstruction != null || after >= 768.0) {
      stopped = true;
      if (obstruction != null) {
        point = obstruction.point();
        // Reached length is how far the obstruction lies beyond world(-340), in pixels; 10 blocks
        // gives 160.
        details[0] = (float) Math.max(0, Math.min(768.0,
            point.m_82546_(world(-340.0)).m_82526_(direction) * 16));
        if (obstruction.barrier() != null) {
          SectProtectionDomeHandler.consumeSpellBarrierHit(level, obstruction.barrier(),
              damage, owner, owner);
        }
      }
    }
  }
}
