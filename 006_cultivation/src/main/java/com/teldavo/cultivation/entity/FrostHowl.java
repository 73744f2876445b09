/*
 * Resolves a cone-shaped frost spell cast by a living entity: its range, damage, which victims
 * qualify, line of sight, barrier contacts, and the damage and control effects that follow. The
 * release method is the main path. It gathers candidates in a box and filters them with eligible
 * and insideCone. It asks forwardDomeContact for one sect dome contact and uses traceSight to drop
 * terrain-blocked victims and note personal shield contacts. It then consumes the dome and shields
 * before damaging the rest. Both segment checks refuse to resolve across chunks that are not
 * resident. The class holds only constants and keeps no mutable state.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.event.DharmaBodyControlImmunityHandler;
import com.teldavo.cultivation.event.PermafrostDomainHandler;
import com.teldavo.cultivation.event.PersonalSpiritShieldHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.util.ChunkResidency;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Direct-cone resolution for the Frost Howl spell.
 *
 * <p>The cone has a 60-degree full angle. Hit victims receive 100 ticks of
 * slowness II (amplifier 1), 140 added frozen ticks and a small knockback.
 * Direct hits are checked against sect domes and personal spirit shields
 * before damage is applied.</p>
 */
public final class FrostHowl {
  /** Charge ticks before release. */
  public static final int CHARGE_TICKS = 30;

  /** Animation length in ticks. */
  public static final int ANIMATION_TICKS = 40;

  /** Base beast qi cost. */
  public static final int BEAST_QI_COST = 20;

  /** Beast Frost Howl cooldown in ticks. */
  public static final int BEAST_COOLDOWN_TICKS = 200;

  /** Beast maximum target sight/search range. */
  public static final double BEAST_RANGE = 12.0D;

  /** Beast AI-only minimum target distance. */
  public static final double MIN_TRIGGER_DISTANCE = 3.0D;

  /** Beast AI-only maximum target distance. */
  public static final double MAX_TRIGGER_DISTANCE = 10.0D;

  /** Cosine of the cone's half angle (60 degrees total, 30 on each side). */
  public static final double HALF_ANGLE_COS = Math.cos(Math.PI / 6.0D);

  /** 100 ticks (5s) of vanilla slowness. */
  public static final int SLOW_TICKS = 100;

  /** Frozen ticks added to each hit victim. */
  public static final int ADDED_FROZEN_TICKS = 140;

  /** Knockback strength applied away from the caster. */
  public static final double KNOCKBACK = 0.25D;

  /**
   * Holds static helpers only and is never instantiated.
   */
  private FrostHowl() {}

  /**
   * Range is 8 plus the realm's steps above QI_REFINING, clamped to 0..6, giving 8 to 14 blocks.
   * For example, a realm two ordinals above QI_REFINING gives 10, and any realm below it gives 8.
   */
  public static double playerRange(Realm realm) {
    return 8.0D + Math.min(6, Math.max(0,
        realm.ordinal() - Realm.QI_REFINING.ordinal()));
  }

  /**
   * Normalises the origin-to-point offset and compares its dot product with the normalised
   * direction against cos 30° (about 0.866). Points at the origin are excluded, which also avoids
   * dividing by zero. For example, a point 10 blocks out and 20° off-axis gives about 0.940 and is
   * inside, while one 35° off gives about 0.819 and is outside.
   */
  public static boolean insideCone(Vec3 origin, Vec3 direction, Vec3 point,
                                   double range) {
    Vec3 offset = point.m_82546_(origin);
    double distance = offset.m_82553_();
    return distance > 1.0E-6D
        && distance <= range + 1.0E-6D
        && offset.m_82490_(1.0D / distance).m_82526_(direction.m_82541_())
        >= HALF_ANGLE_COS - 1.0E-7D;
  }

  /**
   * Beast damage scales with realm, cultivation, attack bonus and active
   * permafrost domains; other casters use the shared spell scaling.
   */
  public static float damage(LivingEntity caster) {
    // The flat attack bonus is added after the realm and cultivation factors, so it is not scaled
    // by them. The permafrost bonus and the global multiplier apply to the whole sum. For example,
    // base 6 × 1.5 × 1.2 + 2 = 12.8, which becomes 14.08 inside a domain.
    if (caster instanceof BeastCombatant beast) {
      double realm = SpellBalanceTable.realmDamageFactor(beast.getRealm(),
          beast.combatQiLayer(), beast.getLooseImmortalTribulations());
      double cultivation = BeastZhenyuanRules.spellDamageMultiplier(
          beast.getEffectiveZhenyuanAttrs());
      double configuredScale = Spell.FROST_HOWL.damage() * realm * cultivation
          + beast.beastAttackBonus();
      if (caster.m_9236_() instanceof ServerLevel level
          && PermafrostDomainHandler.isInsideAnyActiveDomain(
          level, caster.m_20182_())) {
        configuredScale *= 1.10D;
      }
      // Clamping before the cast keeps negative results at zero and stops huge doubles from
      // becoming float infinity.
      return (float) Math.min(Float.MAX_VALUE, Math.max(0.0D,
          configuredScale * ModCommonConfig.spellDamageGlobalMultiplier()));
    }
    // Every non-beast caster, players included, goes through the shared spell scaling.
    return SpellScalingHelper.scaledDamageFloat(caster,
        Spell.FROST_HOWL, Spell.FROST_HOWL.damage());
  }

  /**
   * Beast AI target validator: the target must be eligible and not blocked
   * by terrain.
   */
  public static boolean validBeastTarget(BeastCombatant beast,
                                         LivingEntity target) {
    LivingEntity caster = beast.asEntity();
    // Target checks only resolve on the server side.
    if (!(caster.m_9236_() instanceof ServerLevel level)) {
      return false;
    }
    return target != null && eligible(caster, target)
        && !traceSight(level, caster, target).terrainBlocked();
  }

  /**
   * Resolves the sect dome face crossed by the spell segment, or null when a
   * chunk along it is not resident or terrain comes first.
   */
  public static SectProtectionDomeHandler.BarrierHit forwardDomeContact(
      LivingEntity caster, Vec3 direction, double range) {
    // A client-side caster, a missing or near-zero direction, or a non-finite or non-positive
    // range yields no dome contact.
    if (!(caster.m_9236_() instanceof ServerLevel level)
        || direction == null || direction.m_82556_() < 1.0E-8D
        || !Double.isFinite(range) || range <= 0.0D) {
      return null;
    }
    // The segment runs from the caster's eye position for the full range along the unit direction.
    Vec3 start = caster.m_146892_();
    Vec3 end = start.m_82549_(direction.m_82541_().m_82490_(range));
    net.minecraft.core.BlockPos startChunk = net.minecraft.core.BlockPos.m_274446_(start);
    net.minecraft.core.BlockPos endChunk = net.minecraft.core.BlockPos.m_274446_(end);
    // Shifting block coordinates right by 4 gives chunk coordinates, flooring correctly for
    // negatives. For example, x 5 to 20 covers chunks 0 and 1. Every chunk in the rectangle must
    // be resident, or no dome is resolved.
    for (int cx = Math.min(startChunk.m_123341_(), endChunk.m_123341_()) >> 4;
         cx <= Math.max(startChunk.m_123341_(), endChunk.m_123341_()) >> 4; cx++) {
      for (int cz = Math.min(startChunk.m_123343_(), endChunk.m_123343_()) >> 4;
           cz <= Math.max(startChunk.m_123343_(), endChunk.m_123343_()) >> 4; cz++) {
        if (!ChunkResidency.isResident(level, cx, cz)) {
          return null;
        }
      }
    }
    SectProtectionDomeHandler.BarrierHit hit =
        SectProtectionDomeHandler.findSpellBarrier(level, caster, start, end);
    // A hit only counts when it has an actual dome and hard terrain does not come before it.
    return hit == null || hit.dome() == null
        || PersonalSpiritShieldHandler.hardTerrainPrecedesProjectileBarrier(
        level, caster, start, end, hit) ? null : hit;
  }

  /**
   * Releases Frost Howl along the given direction and returns the number of
   * victims hit. Dome and personal shield contacts are consumed before
   * damage is applied.
   */
  public static int release(LivingEntity caster, Vec3 direction, double range,
                            float damage) {
    // A client-side or dead caster hits nothing.
    if (!(caster.m_9236_() instanceof ServerLevel level) || !caster.m_6084_()) {
      return 0;
    }
    Vec3 origin = caster.m_146892_();
    // The search box is the caster's box inflated by the range. It is wider than the cone, so
    // insideCone, tested at each victim's box centre, does the real shape cut. Victims sheltered
    // by their own dome against this caster are dropped here.
    List<LivingEntity> candidates = level.m_6443_(LivingEntity.class,
        caster.m_20191_().m_82400_(range),
        victim -> eligible(caster, victim)
            && insideCone(origin, direction, victim.m_20191_().m_82399_(), range)
            && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster));

    // The dome is resolved once per release, not once per victim.
    SectProtectionDomeHandler.BarrierHit dome =
        forwardDomeContact(caster, direction, range);
    List<TargetContact> targets = new ArrayList<>();
    Map<UUID, PersonalSpiritShieldHandler.PersonalBarrierHit> personalHits = new HashMap<>();
    for (LivingEntity victim : candidates) {
      Sight sight = traceSight(level, caster, victim);
      if (sight.terrainBlocked()) {
        continue;
      }
      targets.add(new TargetContact(victim, sight.barrier()));
      // Victims behind a personal shield stay in targets, tagged with that shield contact.
      if (sight.barrier() != null) {
        // Keep the contact closest to the origin for each shield owner.
        personalHits.merge(sight.barrier().shieldOwnerId(), sight.barrier(),
            (left, right) -> left.hitPos().m_82557_(origin)
                <= right.hitPos().m_82557_(origin) ? left : right);
      }
    }
    // The dome absorbs the full damage value once, before any shield or victim is processed.
    if (dome != null) {
      SectProtectionDomeHandler.consumeSpellBarrierHit(level, dome, damage,
          caster);
    }
    HashSet<UUID> personalBlocked = new HashSet<>();
    // Shields are consumed nearest first, with ties broken by owner UUID. This fixes the order no
    // matter how the HashMap iterates. Keying by owner means each shield is consumed at most once
    // per release.
    for (PersonalSpiritShieldHandler.PersonalBarrierHit personal : personalHits.values().stream()
        .sorted(Comparator.comparingDouble((PersonalSpiritShieldHandler.PersonalBarrierHit hit)
            -> hit.hitPos().m_82557_(origin)).thenComparing(
            PersonalSpiritShieldHandler.PersonalBarrierHit::shieldOwnerId))
        .toList()) {
      // Only shields that report a successful consumption block the victims tied to that owner.
      if (PersonalSpiritShieldHandler.consumePersonalBarrierHit(level, personal, damage, caster, caster)) {
        personalBlocked.add(personal.shieldOwnerId());
      }
    }

    // Counts only victims whose damage was actually accepted.
    int hitCount = 0;
    for (TargetContact contact : targets) {
      LivingEntity victim = contact.victim();
      if (contact.barrier() != null
          && personalBlocked.contains(contact.barrier().shieldOwnerId())) {
        continue;
      }
      // If a shield intercepts the hit, or hurt refuses the damage, no effects follow. The
      // ice-marked, origin-tagged source is built separately for each of the two calls.
      if (PersonalSpiritShieldHandler.interceptDirectSpellHit(victim,
              victim.m_20191_().m_82399_(), damage, caster, null,
              SpellDamageSourceHelper.markOrigin(SpellDamageSourceHelper.markIce(
                  SpellDamageSourceHelper.directSpell(caster)), Spell.FROST_HOWL))
          || !victim.m_6469_(SpellDamageSourceHelper.markOrigin(SpellDamageSourceHelper.markIce(
              SpellDamageSourceHelper.directSpell(caster)), Spell.FROST_HOWL), damage)) {
        continue;
      }
      hitCount++;
      // Amplifier 1 is slowness II, applied through ImmortalBodyEffects rather than directly.
      ImmortalBodyEffects.add(victim, new MobEffectInstance(
          MobEffects.f_19597_, SLOW_TICKS, 1), caster);
      if (victim.m_142079_()
          && !DharmaBodyControlImmunityHandler.isImmune(victim,
          DharmaBodyControlImmunityHandler.ControlKind.VANILLA_FREEZE, caster)) {
        // Frozen ticks are capped at 32767. For example, 32700 + 140 gives 32767.
        victim.m_146917_(Math.min(32767, victim.m_146888_() + ADDED_FROZEN_TICKS));
      }
      if (!DharmaBodyControlImmunityHandler.isImmune(victim,
          DharmaBodyControlImmunityHandler.ControlKind.FORCED_MOVEMENT, caster)) {
        Vec3 horizontal = victim.m_20182_().m_82546_(caster.m_20182_());
        // Vanilla knockback pushes opposite the given vector, so passing the negated
        // victim-minus-caster offset pushes the victim away from the caster. Only the horizontal x
        // and z are used.
        victim.m_147240_(KNOCKBACK, -horizontal.f_82479_, -horizontal.f_82481_);
      }
    }
    return hitCount;
  }

  /**
   * A victim is eligible when it is alive, not a spectator, not friendly to
   * the caster, not a creative or non-attackable player, and, for beast
   * casters, a qualifying threat.
   */
  private static boolean eligible(LivingEntity caster, LivingEntity victim) {
    // Excludes the caster itself, dead victims, spectators and anyone friendly to the caster under
    // summon ownership rules.
    if (victim == caster || !victim.m_6084_() || victim.m_5833_()
        || SummonOwnerRules.isFriendlyTo(caster, victim)) {
      return false;
    }
    // Creative players are never hit, and a player caster only hits players it is allowed to harm.
    if (victim instanceof Player player
        && (player.m_7500_()
        || caster instanceof Player source && !source.m_7099_(player))) {
      return false;
    }
    // Beast casters are further limited to qualifying threats.
    if (caster instanceof BeastCombatant beast) {
      return BeastSpellCaster.isQualifyingThreat(beast, victim);
    }
    return true;
  }

  private static Sight traceSight(ServerLevel level, LivingEntity caster,
                                  LivingEntity victim) {
    BlockPos casterChunk = caster.m_20183_();
    BlockPos victimChunk = victim.m_20183_();
    // Any non-resident chunk between the caster's and victim's block positions counts as
    // terrain-blocked, so victims across unloaded chunks are never hit.
    for (int cx = Math.min(casterChunk.m_123341_(), victimChunk.m_123341_()) >> 4;
         cx <= Math.max(casterChunk.m_123341_(), victimChunk.m_123341_()) >> 4; cx++) {
      for (int cz = Math.min(casterChunk.m_123343_(), victimChunk.m_123343_()) >> 4;
           cz <= Math.max(casterChunk.m_123343_(), victimChunk.m_123343_()) >> 4; cz++) {
        if (!ChunkResidency.isResident(level, cx, cz)) {
          return new Sight(true, null);
        }
      }
    }
    // The sight ray runs from the caster's eye to the victim's box centre.
    Vec3 start = caster.m_146892_();
    Vec3 target = victim.m_20191_().m_82399_();
    PersonalSpiritShieldHandler.PersonalBarrierHit personal =
        PersonalSpiritShieldHandler.findPersonalBarrier(level, caster, start, target, caster, 0.0D);
    if (personal == null) {
      // With no shield in the way, any block collider hit blocks the victim, and fluids are
      // ignored.
      boolean blocked = level.m_45547_(new ClipContext(start,
          target, ClipContext.Block.COLLIDER,
          ClipContext.Fluid.NONE, caster))
          .m_6662_() != HitResult.Type.MISS;
      return new Sight(blocked, null);
    }
    // Wraps the shield contact in a BarrierHit with no dome so the shared terrain-precedence check
    // can compare terrain against the shield.
    SectProtectionDomeHandler.BarrierHit barrier = new SectProtectionDomeHandler.BarrierHit(
        null, personal.hitPos(), personal.fraction(), personal);
    return new Sight(PersonalSpiritShieldHandler.hardTerrainPrecedesProjectileBarrier(
        level, caster, start, target, barrier), personal);
  }

  /**
   * terrainBlocked drops the victim, and a non-null barrier is the personal shield contact crossed
   * on the way.
   */
  private record Sight(boolean terrainBlocked,
                       PersonalSpiritShieldHandler.PersonalBarrierHit barrier) {}

  /**
   * Pairs a victim with the shield contact found on its sight line, or null.
   */
  private record TargetContact(LivingEntity victim,
                               PersonalSpiritShieldHandler.PersonalBarrierHit barrier) {}
}
