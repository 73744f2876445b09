/*
 * Runs the authoritative flight of 112 canopy swords for one cast and keeps a ledger of where each
 * one stopped. start places every tip through NatalSwordChoreography. Each tick moves every
 * unstopped tip toward its choreographed point through DharmaSwordCollision, then checks sect
 * barriers and resolves contacts into damage, impact packets and terrain work. stop writes a
 * terminal that freezes that index and marks the flight dirty, and tick then sends one
 * DharmaSwarmPacket holding every stop. All per-sword arrays share the same index.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.sword.NatalSwordChoreography;
import com.teldavo.cultivation.entity.NatalSwordEntity;
import com.teldavo.cultivation.network.DharmaImpactPacket;
import com.teldavo.cultivation.network.DharmaSwarmPacket;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellTerrainDestructionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Authoritative canopy motion and terminal ledger for one cast. */
public final class DharmaSwarmFlight {
  /**
   * Every array has 112 slots indexed by sword number; tips stay null until start.
   */
  private final Vec3[] tips = new Vec3[112];
  private final DharmaSwarmPacket.Stop[] terminals =
      new DharmaSwarmPacket.Stop[112];
  /**
   * A sword stops at its first contact and is never stepped again, so each of these counters ends
   * at 0 or 1 per cast.
   */
  private final int[] attempted = new int[112];
  private final int[] landed = new int[112];
  private final UUID[] targets = new UUID[112];
  private Vec3 origin = Vec3.f_82478_;
  private Vec3 axis = new Vec3(0, -1, 0);
  private double launchClock;
  private int seed;
  private boolean active;
  /**
   * Set by stop and reset once a packet has gone out.
   */
  private boolean dirty;

  public void start(Vec3 origin, Vec3 axis, double launchClock, int seed) {
    // Wipes the previous cast's ledger, so stops never carry over between casts.
    clear();
    this.origin = origin;
    this.axis = axis.m_82541_();
    this.launchClock = launchClock;
    this.seed = seed;
    active = true;
    for (int i = 0; i < tips.length; i++) {
      tips[i] = NatalSwordChoreography.dharmaCanopyTip(origin, this.axis, launchClock, i);
    }
  }

  /** Advances every sword that has not stopped yet and syncs new stops to trackers. */
  public void tick(
      ServerLevel level,
      LivingEntity owner,
      NatalSwordEntity cast,
      DharmaTerrainWork terrain,
      double mainAdvance,
      float mainDamage) {
    if (!active || cast.m_213877_() || cast.isReturning() || !owner.m_6084_()) return;
    // The guard is rechecked on every iteration because damage and barrier callbacks inside step
    // can end the cast or kill the owner mid-loop.
    for (int i = 0; i < tips.length && active && !cast.m_213877_() && !cast.isReturning() && owner.m_6084_(); i++) {
      // A terminal is final; stopped swords keep their recorded point.
      if (terminals[i] != null) continue;
      Vec3 proposed = NatalSwordChoreography.dharmaCanopyFlightTip(
          origin, axis, launchClock, i, seed, mainAdvance);
      // Each sword deals 8% of mainDamage, so 50 main damage gives 4.0 per sword.
      step(level, owner, cast, terrain, i, proposed, mainDamage * 0.08F);
    }
    // At most one packet per tick, and it carries all stops so far, not only new ones.
    if (dirty && !cast.m_213877_() && !cast.isReturning()) {
      DharmaSwarmPacket.sendToTrackers(cast, packet(cast));
      dirty = false;
    }
  }

  /** Moves one sword, stopping it at a protection barrier, a contact or blocked motion. */
  private void step(
      ServerLevel level,
      LivingEntity owner,
      NatalSwordEntity cast,
      DharmaTerrainWork terrain,
      int index,
      Vec3 proposed,
      float damage) {
    Vec3 from = tips[index];
    BlockPos fromPos = BlockPos.m_274446_(from);
    // A start position in an m_151570_ position, outside the border or in a non-resident chunk
    // stops the sword where it is with kind 0.
    if (level.m_151570_(fromPos)
        || !level.m_6857_().m_61937_(fromPos)
        || !ChunkResidency.isResident(level, fromPos)) {
      stop(level, index, from, (byte) 0);
      return;
    }
    Vec3 safe = DharmaSwordCollision.safeMotionEnd(level, from, proposed);
    // bounded means collision clipping cut the move short of the proposed point.
    boolean bounded = safe.m_82557_(proposed) > 1.0E-10D;
    // With no movement, a sword stops only if clipped; an unclipped zero move just waits.
    if (from.m_82557_(safe) < 1.0E-12D) {
      if (bounded) stop(level, index, from, (byte) 0);
      return;
    }
    DharmaSwordCollision.Contact contact =
        DharmaSwordCollision.firstContact(level, owner, cast, from, safe, 0.35D);
    Vec3 barrierEnd = contact == null ? safe : contact.point();
    HitResult terminal = contact == null
        ? null
        : contact.block() != null
            ? contact.block()
            : new EntityHitResult(contact.target(), contact.point());
    // The barrier segment ends at the contact point, so a barrier in front of a contact takes
    // precedence.
    SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.touchProjectileBarrier(
        level, cast, from, barrierEnd, owner, damage, 0.35D, terminal);
    // The barrier callback may end the cast or kill the owner, so the guard is checked again here.
    if (!active || cast.m_213877_() || cast.isReturning() || !owner.m_6084_()) return;
    if (barrier != null) {
      // Kind 3 marks a barrier stop in both the terminal and the impact feedback.
      stop(level, index, barrier.hitPos(), (byte) 3);
      feedback(level, cast, index, barrier.hitPos(), axis.m_82490_(-1), (byte) 3);
      return;
    }
    if (contact != null) {
      contact(level, owner, cast, terrain, index, contact, damage);
    } else if (bounded) {
      stop(level, index, safe, (byte) 0);
    } else {
      tips[index] = safe;
    }
  }

  private void contact(
      ServerLevel level,
      LivingEntity owner,
      NatalSwordEntity cast,
      DharmaTerrainWork terrain,
      int index,
      DharmaSwordCollision.Contact contact,
      float damage) {
    // The stop keeps the contact's kind; only the feedback switches to 3 when the hurt call fails.
    byte kind = (byte) contact.kind();
    stop(level, index, contact.point(), kind);
    LivingEntity target = contact.target();
    if (target != null) {
      // The target is recorded even when canHarm refuses the hit.
      targets[index] = target.m_20148_();
      if (NatalSwordHitBeams.canHarm(level, owner, target)) {
        attempted[index]++;
        boolean hit = NatalSwordHitBeams.hurt(
            level, owner, cast, target, contact.point(), axis, damage, false);
        if (!active || cast.m_213877_() || cast.isReturning() || !owner.m_6084_()) return;
        if (hit) landed[index]++;
        else kind = 3;
      }
    }
    if (!active || cast.m_213877_() || cast.isReturning() || !owner.m_6084_()) return;
    // Falls back to the reversed axis when the contact normal's m_82556_ is 0.5 or less.
    feedback(level, cast, index, contact.point(),
        contact.normal().m_82556_() > 0.5D ? contact.normal() : axis.m_82490_(-1), kind);
    // Terrain work is queued only while the cast is present and the owner may modify blocks.
    if (!cast.m_213877_() && SpellTerrainDestructionHelper.canModifyBlocks(level, owner)) {
      terrain.enqueueCompanionImpact(contact.point(), axis, index);
    }
  }

  private void feedback(
      ServerLevel level,
      NatalSwordEntity cast,
      int index,
      Vec3 point,
      Vec3 normal,
      byte kind) {
    DharmaImpactPacket.send(level, cast, cast.nextDharmaImpactSequence(), index, point,
        normal, axis, 1.2F, seed, -1, kind);
  }

  private void stop(ServerLevel level, int index, Vec3 point, byte kind) {
    // The stop tick is m_46467_ truncated to int.
    terminals[index] = new DharmaSwarmPacket.Stop(index, point, (int) level.m_46467_(), kind);
    tips[index] = point;
    dirty = true;
  }

  public List<DharmaSwarmPacket.Stop> snapshot() {
    List<DharmaSwarmPacket.Stop> result = new ArrayList<>();
    for (DharmaSwarmPacket.Stop stop : terminals) if (stop != null) result.add(stop);
    // Stops come back in index order as an unmodifiable list.
    return List.copyOf(result);
  }

  public DharmaSwarmPacket packet(NatalSwordEntity cast) {
    return new DharmaSwarmPacket(cast.m_19879_(), cast.m_20148_(), seed, snapshot());
  }

  public int size() { return tips.length; }
  public boolean isActive() { return active; }
  public @Nullable Vec3 tip(int index) { return tips[index]; }
  public @Nullable DharmaSwarmPacket.Stop terminal(int index) { return terminals[index]; }
  public int attemptedHits(int index) { return attempted[index]; }
  public int landedHits(int index) { return landed[index]; }
  public @Nullable UUID hitTarget(int index) { return targets[index]; }

  /**
   * origin, axis, launchClock and seed are left as they are; start overwrites them.
   */
  public void clear() {
    Arrays.fill(tips, null);
    Arrays.fill(terminals, null);
    Arrays.fill(attempted, 0);
    Arrays.fill(landed, 0);
    Arrays.fill(targets, null);
    active = false;
    dirty = false;
  }
}
