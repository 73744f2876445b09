/*
 * Runs a frost prison that, on its first tick at age 40 or later, measures a lane of up to 24
 * blocks ahead of origin and cages up to six targets in it, then holds, hurts and frees those
 * cages each tick. A wall trace and any sample on the centre line or 3 blocks to either side
 * without level floor cut the lane short. Each cage's anchor, size, onset and end time go into
 * details as pixels and seconds; breakCage marks a cage and writes its end time. origin and
 * direction arrive with each tick call and are not stored.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.beast.BaisheFrostRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class BaishePrisonRuntime {
  // details[0] is the lane length; each cage then takes 7 floats:
  // anchor, size, onset time and end time.
  final float[] details = new float[43];
  private final List<Held> held = new ArrayList<>();
  /**
   * Lane length and targets are worked out once, on the first tick at age 40 or later.
   */
  private boolean acquired;

  private static final class Held {
    final UUID id;
    final Vec3 anchor;
    final float width;
    final float height;
    final int onset;
    final int index;
    boolean struck;
    boolean broken;

    Held(LivingEntity target, Vec3 anchor, int onset, int index) {
      id = target.m_20148_();
      this.anchor = anchor;
      width = target.m_20205_();
      height = target.m_20206_();
      this.onset = onset;
      this.index = index;
    }
  }

  BaishePrisonRuntime() {
    details[0] = 24.0F;
    // Indexes 6, 13 … 41 are each cage's onset entry; -1 marks cages never filled.
    for (int i = 6; i < details.length; i += 7) details[i] = -1;
  }

  private static BlockHitResult floor(LivingEntity owner, Vec3 p) {
    // Probes from 0.75 above to 1 below the point.
    return ChunkResidency.residentClip((ServerLevel) owner.m_9236_(), p.m_82520_(0, .75, 0),
        p.m_82520_(0, -1, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner);
  }

  void tick(LivingEntity owner, Vec3 origin, Vec3 direction, int age, float damage) {
    if (age < 40) return;
    ServerLevel level = (ServerLevel) owner.m_9236_();
    Vec3 side = new Vec3(-direction.f_82481_, 0, direction.f_82479_);
    if (!acquired) {
      acquired = true;
      Vec3 from = origin.m_82520_(0, .75, 0);
      Vec3 end = from.m_82549_(direction.m_82490_(24.0));
      // The filter rejects every entity; a contact sets the length 0.35 short of it, never below
      // 0.
      BaisheSpellCollision.Contact wall = BaisheSpellCollision.trace(owner, from, end, .1,
          e -> false);
      if (wall != null) {
        details[0] = (float) Math.max(0, from.m_82554_(wall.point()) - .35);
        if (wall.barrier() != null) SectProtectionDomeHandler.consumeSpellBarrierHit(level,
            wall.barrier(), damage, owner, owner);
      }
      // Shorten the lane where the floor beneath it is missing or uneven.
      for (double distance = 3; distance <= details[0]; distance += .5) {
        for (double offset : new double[]{-3, 0, 3}) {
          Vec3 p = origin.m_82549_(direction.m_82490_(distance)).m_82549_(side.m_82490_(offset));
          BlockHitResult support = floor(owner, p);
          if (support.m_6662_() != HitResult.Type.BLOCK
              || Math.abs(support.m_82450_().f_82480_ - origin.f_82480_) > .25) {
            // Both loops end at the first bad sample; a gap found at 7.5 sets the length to 7.0.
            details[0] = (float) Math.max(0, distance - .5);
            distance = Double.POSITIVE_INFINITY;
            break;
          }
        }
      }
      // The box spans origin to the lane end, widened 4 horizontally and 3 vertically, keeping the
      // nearest 128.
      List<LivingEntity> targets = level.m_6443_(LivingEntity.class, new AABB(origin,
          origin.m_82549_(direction.m_82490_(details[0]))).m_82377_(4.0, 3, 4),
          e -> BeastArtRules.hits(owner, e)).stream().sorted(Comparator.comparingDouble(
          e -> e.m_20238_(origin))).limit(128L).toList();
      for (LivingEntity target : targets) {
        Vec3 p = target.m_20182_().m_82546_(origin);
        double forward = p.m_82526_(direction);
        // Targets wider than 5 or taller than 7.5, out of lane sight or under the owner's own dome
        // are skipped.
        if (!BaisheFrostRules.inLane(forward, p.m_82526_(side), p.f_82480_, details[0])
            || target.m_20205_() > 5.0F
            || target.m_20206_() > 7.5
            || !BaisheSpellCollision.clear(owner, from, target.m_146892_())
            || SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, owner)) continue;
        BlockHitResult support = floor(owner, target.m_20182_());
        // The target must stand within 0.6 of the floor under it.
        if (support.m_6662_() != HitResult.Type.BLOCK
            || Math.abs(target.m_20186_() - support.m_82450_().f_82480_)
            > 0.6) continue;
        Held h = new Held(target, support.m_82450_(), BaisheFrostRules.onset(forward), held.size());
        held.add(h);
        Vec3 relative = h.anchor.m_82546_(origin);
        int i = 1 + h.index * 7;
        // Side offset, height and forward distance (negated) in pixels; size in pixels; onset in
        // seconds.
        details[i] = (float) (relative.m_82526_(side) * 16);
        details[i + 1] = (float) (relative.f_82480_ * 16);
        details[i + 2] = (float) (-relative.m_82526_(direction) * 16);
        details[i + 3] = h.width * 16;
        details[i + 4] = h.height * 16;
        details[i + 5] = h.onset / 20f;
        // 8.2 seconds is age 164, the tick of the final blow, kept unless the cage breaks sooner.
        details[i + 6] = 8.2F;
        if (held.size() == 6) break;
      }
    }
    for (Held h : held) {
      if (h.broken) continue;
      Entity entity = level.m_8791_(h.id);
      if (!(entity instanceof LivingEntity victim) || !BeastArtRules.hits(owner, victim)
          || victim.m_20182_().m_82557_(h.anchor) > Math.pow(Math.max(1.3, h.width * .7), 2)
          || !BaisheSpellCollision.clear(owner, h.anchor.m_82520_(0, .2, 0), victim.m_146892_())) {
        breakCage(h, age);
        continue;
      }
      if (age < h.onset) continue;
      if (!h.struck) {
        h.struck = true;
        // The first blow lands at onset; if hurt returns false the cage breaks.
        if (!BaisheSpellCollision.hurt(owner, victim, Spell.BAISHE_FROST_PRISON,
            h.anchor.m_82520_(0, .2, 0), damage)) {
          breakCage(h, age);
          continue;
        }
      }
      if (age >= 164) {
        // The final blow deals 12/7 of damage, capped at Float.MAX_VALUE, so 7 becomes 12.
        BaisheSpellCollision.hurt(owner, victim, Spell.BAISHE_FROST_PRISON,
            h.anchor.m_82520_(0, .2, 0), (float) Math.min(Float.MAX_VALUE, damage * 1.7142857142857142));
        breakCage(h, age);
      } else {
        if (!DharmaBodyControlImmunityHandler.isImmune(victim,
            DharmaBodyControlImmunityHandler.ControlKind.MOVEMENT_SLOWDOWN, owner)) {
          // Unless immune, the effect is renewed every 4 ticks for 8 ticks, and horizontal
          // velocity is cut to 45% while vertical stays.
          if (age % 4 == 0) victim.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 8,
              4, false, true, true), owner);
          Vec3 velocity = victim.m_20184_();
          victim.m_20334_(velocity.f_82479_ * 0.45, velocity.f_82480_,
              velocity.f_82481_ * 0.45);
          victim.f_19864_ = true;
        }
      }
    }
  }

  private void breakCage(Held h, int age) {
    h.broken = true;
    // Writes the end time in seconds into the cage's last float, 7 + index * 7.
    details[7 + h.index * 7] = age / 20f;
  }
}
