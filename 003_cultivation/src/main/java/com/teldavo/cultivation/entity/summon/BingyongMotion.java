/*
 * Drives flying movement for summoned units: the move control turns a requested target into a
 * smoothed velocity each tick, and the navigator limits path searches to resident chunks.
 * clearVolume is the shared gate for all of it, so corridor, the per-tick collision fallback and
 * the navigator's rules all decide where a unit may go through it and through residency.
 */
package com.teldavo.cultivation.entity.summon;

import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.TimeStasisHandler;
import com.teldavo.cultivation.util.ChunkResidency;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BingyongMotion extends MoveControl {
  private final BingyongEntity unit;
  public BingyongMotion(BingyongEntity unit) { super(unit); this.unit = unit; }

  public void hold() { this.f_24981_ = MoveControl.Operation.WAIT; }

  public static boolean clearVolume(ServerLevel level, LivingEntity owner, AABB box) {
    return clearVolume(level, owner, null, box);
  }

  public static boolean clearVolume(ServerLevel level, LivingEntity owner,
                                    Entity except, AABB box) {
    // Cheap bounds come first: a box reaching below the level's minimum height, above its maximum,
    // or past the world border fails before any chunk lookup.
    if (box.f_82289_ < level.m_141937_() || box.f_82292_ > level.m_151558_()
        || !level.m_6857_().m_61935_(box)) return false;
    // Block coordinates become chunk coordinates by flooring and then shifting right by 4, so x =
    // -0.5 floors to -1 and lands in chunk -1, not 0.
    int minCx = (int) Math.floor(box.f_82288_) >> 4;
    int maxCx = (int) Math.floor(box.f_82291_) >> 4;
    int minCz = (int) Math.floor(box.f_82290_) >> 4;
    int maxCz = (int) Math.floor(box.f_82293_) >> 4;
    for (int cx = minCx; cx <= maxCx; cx++)
      for (int cz = minCz; cz <= maxCz; cz++) {
        BlockPos support = new BlockPos(cx << 4, (int) box.f_82289_, cz << 4);
        if (!ChunkResidency.isResident(level, support)) return false;
      }
    return SectProtectionDomeHandler.canOwnedSummonOccupy(level, owner, box)
        && level.m_45756_(except, box);
  }

  public static boolean corridor(BingyongEntity unit, Vec3 end) {
    if (!(unit.m_9236_() instanceof ServerLevel level)) return false;
    LivingEntity owner = unit.owner(level);
    if (owner == null) return false;
    Vec3 travel = end.m_82546_(unit.m_20182_());
    // Samples the move at most every 0.45 blocks: a 2.0 move gives ceil(4.44) = 5 boxes at fifths
    // of the way. Above 64 samples, about 28.8 blocks, it gives up. A zero-length move still tests
    // one box at the end point.
    int steps = (int) Math.ceil(travel.m_82553_() / 0.45D);
    if (steps > 64) return false;
    for (int i = 1; i <= Math.max(1, steps); i++) {
      AABB volume = unit.m_20191_()
          .m_82383_(travel.m_82490_(i / (double) Math.max(1, steps)));
      if (!clearVolume(level, owner, unit, volume)) return false;
    }
    return true;
  }

  @Override public void m_8126_() {
    if (!(unit.m_9236_() instanceof ServerLevel level)) return;
    unit.m_20242_(true); unit.m_21564_(0); unit.m_21570_(0); unit.m_21567_(0); unit.f_19789_ = 0;
    LivingEntity owner = unit.owner(level);
    if (owner == null || TimeStasisHandler.isEntityStopped(unit)) { hold(); unit.m_20256_(Vec3.f_82478_); return; }
    Vec3 desired = Vec3.f_82478_;
    // Per-unit speed variation derived from the UUID
    double pace = 0.9D + (unit.m_20148_().hashCode() & 0xFF) / 1275.0D;
    if (f_24981_ == MoveControl.Operation.MOVE_TO) {
      Vec3 delta = new Vec3(f_24975_, f_24976_, f_24977_).m_82546_(unit.m_20182_());
      // Speed ramps with flightAge: 0.08 before 12, 0.24 before 72, then 0.68 when m_20280_ to the
      // owner exceeds 144, else 0.42.
      double speed = unit.flightAge() < 12 ? 0.08 : unit.flightAge() < 72 ? 0.24
          : unit.m_20280_(owner) > 144 ? 0.68 : 0.42;
      if (unit.m_5448_() != null) speed = Math.min(0.5, speed);
      speed *= pace;
      // Closer than 0.07 the unit stops; otherwise speed is capped at sqrt(distance * 0.08), so
      // 0.5 away caps it at 0.2 and it eases in.
      desired = delta.m_82553_() < 0.07 ? Vec3.f_82478_
          : delta.m_82541_().m_82490_(Math.min(speed, Math.sqrt(delta.m_82553_() * 0.08)));
      if (delta.m_82553_() > 1.2) {
        Vec3 separation = Vec3.f_82478_;
        for (BingyongEntity other : level.m_6443_(BingyongEntity.class,
            unit.m_20191_().m_82400_(1.3), e -> e != unit && e.m_6084_())) {
          Vec3 away = unit.m_20182_().m_82546_(other.m_20182_());
          double d = away.m_82553_();
          // Each neighbour within 1.8 pushes harder the closer it is; at d = 0.8 the push has
          // length 1.0 * 0.055 = 0.055. The sum is clamped to 0.1 below.
          if (d > 0.01 && d < 1.8) separation = separation.m_82549_(away.m_82490_((1.8 - d) * 0.055 / d));
        }
        if (separation.m_82553_() > 0.1) separation = separation.m_82541_().m_82490_(0.1);
        desired = desired.m_82549_(separation);
      }
    }
    // Resetting to WAIT means a target must be set again before every tick, or the unit coasts
    // down to rest.
    this.f_24981_ = MoveControl.Operation.WAIT;
    Vec3 current = unit.m_20184_();
    Vec3 change = desired.m_82546_(current);
    // Slowing allows a change of 0.07 per tick and speeding up only 0.045, both scaled by pace.
    double acceleration = (desired.m_82556_() < current.m_82556_() ? 0.07 : 0.045) * pace;
    if (change.m_82553_() > acceleration) change = change.m_82541_().m_82490_(acceleration);
    Vec3 next = current.m_82549_(change);
    if (next.m_82556_() < 0.0001D) next = Vec3.f_82478_;
    // When the full step is blocked, axes are tried Y, then X, then Z, each kept only if the box
    // stays clear with the parts kept so far, so the unit slides along walls.
    if (next.m_82556_() > 0 && !clearVolume(level, owner, unit, unit.m_20191_().m_82369_(next))) {
      Vec3 slide = Vec3.f_82478_;
      for (Vec3 axis : new Vec3[] {new Vec3(0, next.f_82480_, 0),
          new Vec3(next.f_82479_, 0, 0), new Vec3(0, 0, next.f_82481_)}) {
        if (clearVolume(level, owner, unit, unit.m_20191_().m_82369_(slide.m_82549_(axis))))
          slide = slide.m_82549_(axis);
      }
      next = slide;
    }
    unit.m_20256_(next);
  }

  public static final class Navigation extends FlyingPathNavigation {
    // Far enough in the past that the first search is never throttled
    private long lastSearch = -4611686018427387904L;
    Navigation(BingyongEntity unit, Level level) {
      super(unit, level); m_26440_(false); m_26443_(false); m_7008_(true);
    }

    @Override protected void m_7636_() {
      if (f_26496_ == null || f_26496_.m_77392_()) return;
      Vec3 delta = f_26496_.m_77380_(f_26494_).m_82546_(f_26494_.m_20182_());
      if (delta.m_165925_() < 0.04D && Math.abs(delta.f_82480_) < 0.12D) f_26496_.m_77374_();
      m_6481_(f_26494_.m_20182_());
    }

    @Override protected Path m_148222_(Set<BlockPos> targets, int offset, boolean up,
        int accuracy, float range) {
      // A client level, or any target in a non-resident chunk, yields no path; an unfinished path
      // already aimed at a target is reused without a search.
      if (!(f_26495_ instanceof ServerLevel server)) return null;
      for (BlockPos target : targets) {
        if (!ChunkResidency.isResident(server, target)) return null;
      }
      if (f_26496_ != null && !f_26496_.m_77392_() && targets.contains(m_26567_()))
        return f_26496_;
      long now = f_26495_.m_46467_();
      // New searches run at most once per 15 units of m_46467_ time, with their range capped at
      // 32.
      if (now - lastSearch < 15) return null;
      lastSearch = now;
      return super.m_148222_(targets, offset, up, accuracy, Math.min(range, 32f));
    }

    @Override public boolean m_6342_(BlockPos pos) {
      // A position also needs a server level and a resident chunk before the inherited check
      // counts.
      return f_26495_ instanceof ServerLevel s
          && ChunkResidency.isResident(s, pos) && super.m_6342_(pos);
    }
  }
}
