/*
 * Casts and resolves a blood-powered blade art: the caster pays health to spawn one art entity,
 * and that entity later asks for each slash to be resolved against targets in a forward arc.
 * Casting runs preflight checks, flattens the aim to a horizontal direction, scales damage, and
 * charges health only after the entity is admitted to the world. Each slash gathers living targets
 * in a 120-degree sector nearest first, then for each one traces from the art's anchor to the
 * target's centre. Solid blocks, sect domes and personal shields are weighed by their distance
 * along that line to decide whether the hit is stopped or lands. Shield state is kept on the art
 * entity across slashes, while dome consumption is tracked per slash by a fresh barrier context.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.spell.BloodPathModifierHelper;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BloodDemonBladeArtEntity;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Shared cast validation, spawn, arc resolution, block handling, HP spending, and third-slash knockback. */
public final class BloodDemonBladeArtHandler {
  public static final float BASE_DAMAGE = 20.0F;
  public static final float BLOOD_COST = 6.0F;
  /**
   * Horizontal radius of the arc, measured from the anchor to each target's body centre.
   */
  public static final double RANGE = 12.0D;
  /**
   * Largest allowed vertical gap between the anchor and a target's centre; the search box is
   * inflated by this much up and down.
   */
  public static final double MAX_VERTICAL_DELTA = 3.0D;
  /**
   * Minimum dot product between the unit horizontal direction to a target and the cast direction;
   * 0.5 is the cosine of 60 degrees, so the arc spans 60 degrees on each side.
   */
  public static final double SECTOR_MIN_DOT = 0.5D;
  public static final float THIRD_SLASH_MULTIPLIER = 1.5F;
  public static final int BASE_BLEEDING_LEVEL = 3;

  /**
   * Tolerance for comparisons of fractions and dot products, so targets exactly on an edge are not
   * dropped by rounding.
   */
  private static final double CONTACT_EPSILON = 1.0E-6D;
  private static final double RANGE_EPSILON = 1.0E-7D;
  /**
   * Distance the ray is nudged forward when stepping into and out of a barrier block, so the next
   * clip does not report the same block again.
   */
  private static final double RAY_ADVANCE_EPSILON = 1.0E-4D;
  /**
   * The skip loop runs from 0 to this value inclusive, so at most 65 clips are made for one target
   * line.
   */
  private static final int MAX_BARRIER_BLOCK_SKIPS = 64;
  private static final double THIRD_SLASH_KNOCKBACK = 0.9D;
  private BloodDemonBladeArtHandler() {
  }

  /**
   * Players aim with their look vector; a null caster passes a null direction and fails in
   * preflight as an invalid caster.
   */
  public static CastResult castPlayer(@Nullable ServerPlayer caster) {
    return cast(caster, caster == null ? null : caster.m_20154_());
  }

  public static CastResult castNpc(@Nullable WanderingCultivatorEntity caster, @Nullable LivingEntity target) {
    // Points from caster centre to target centre, height difference included; it is flattened
    // later by the direction helpers.
    Vec3 targetDirection = caster != null && target != null
        ? centerOf(target).m_82546_(centerOf(caster))
        : null;
    // Caster checks run before target checks, so a locked or low-health caster reports that reason
    // even when the target is also unusable; with a null target, preflight falls back to the
    // caster's yaw and then fails here as an invalid target.
    FailureReason reason = preflight(caster, targetDirection);
    if (reason != FailureReason.SUCCESS) {
      return CastResult.failure(reason);
    }
    // The sector test uses the caster's own centre as origin, matching the anchor that cast later
    // hands to the art entity.
    if (target == null || !isCombatValidTarget(caster, target)
        || !isInsideSector(centerOf(caster), horizontalDirection(targetDirection), target)) {
      return CastResult.failure(FailureReason.INVALID_TARGET);
    }
    return cast(caster, targetDirection);
  }

  /**
   * Same check as a player cast, but with no side effects, so it can gate input or AI before cast
   * is called.
   */
  public static boolean canCast(@Nullable LivingEntity caster) {
    return preflight(caster, caster == null ? null : caster.m_20154_()) == FailureReason.SUCCESS;
  }

  /**
   * Mirrors castNpc without spawning anything: the target must be valid, the caster must pass
   * preflight, and the target must fall inside the arc aimed straight at it.
   */
  public static boolean canCastAtTarget(@Nullable WanderingCultivatorEntity caster, @Nullable LivingEntity target) {
    if (caster == null || target == null || !isCombatValidTarget(caster, target)) {
      return false;
    }
    Vec3 direction = centerOf(target).m_82546_(centerOf(caster));
    return preflight(caster, direction) == FailureReason.SUCCESS
        && isInsideSector(centerOf(caster), horizontalDirection(direction), target);
  }

  /**
   * Shared entry for players and NPCs; every failure returns before health is spent, and an
   * exception while adding the entity is rethrown after discarding it.
   */
  public static CastResult cast(@Nullable LivingEntity caster, @Nullable Vec3 requestedDirection) {
    FailureReason preflight = preflight(caster, requestedDirection);
    if (preflight != FailureReason.SUCCESS || caster == null) {
      return CastResult.failure(preflight);
    }
    // The cast is safe here because preflight rejects any caster whose level is not a server
    // level.
    ServerLevel level = (ServerLevel) caster.m_9236_();
    // Preflight has already resolved this direction once; it is resolved again here so that the
    // value handed to the entity is the normalized horizontal one.
    Vec3 direction = resolveCastDirection(caster, requestedDirection);
    if (direction == null) {
      return CastResult.failure(FailureReason.INVALID_DIRECTION);
    }
    BloodPathModifierHelper.HeldBlade held = BloodPathModifierHelper.strongestHeldBlade(caster);
    // The tier ordinal of the strongest held blade, or -1 when none is held; it feeds the art
    // entity, the later bleeding level and the result's fourth-slash flag.
    int tier = held == null ? -1 : held.item().tier().ordinal();
    float damage = SpellScalingHelper.scaledDamageFloat(
        caster, Spell.BLOOD_DEMON_BLADE_ART, BASE_DAMAGE);
    // NaN, infinite, zero or negative scaled damage aborts the cast before an entity is created.
    if (!Float.isFinite(damage) || damage <= 0.0F) {
      return CastResult.failure(FailureReason.INVALID_DAMAGE);
    }

    BloodDemonBladeArtEntity art = ModEntities.BLOOD_DEMON_BLADE_ART.get().m_20615_(level);
    if (art == null) {
      return CastResult.failure(FailureReason.SPAWN_REJECTED);
    }
    Vec3 anchor = centerOf(caster);
    // Zero is swapped for a fixed non-zero constant, so the art always gets a non-zero seed.
    int seed = nonZeroSeed(caster.m_217043_().m_188502_());
    // The entity must be configured before it is added to the level, so the first tick already
    // sees owner, anchor, direction, seed, damage and tier.
    art.configure(caster, anchor, direction, seed, damage, tier);
    boolean spawned;
    try {
      spawned = level.m_7967_(art);
    } catch (RuntimeException exception) {
      // The partly added entity is discarded before rethrowing, so a failed spawn leaves no art
      // behind.
      art.discardImmediately();
      throw exception;
    }
    if (!spawned) {
      art.discardImmediately();
      return CastResult.failure(FailureReason.SPAWN_REJECTED);
    }

    // Cost is accepted only after the one authoritative world object is admitted.
    caster.m_21153_(caster.m_21223_() - healthCost(caster));
    playCastSound(level, caster, anchor);
    // fourthSlash is true exactly when a blade was found, since the tier is -1 only without one.
    return new CastResult(true, FailureReason.SUCCESS, art, damage, tier >= 0, tier);
  }

  /**
   * Checks run in a fixed order and the first failure wins: caster state, soul separation, control
   * effects, health, and then direction.
   */
  private static FailureReason preflight(@Nullable LivingEntity caster, @Nullable Vec3 direction) {
    if (caster == null || !caster.m_6084_() || caster.m_213877_() || !(caster.m_9236_() instanceof ServerLevel)) {
      return FailureReason.INVALID_CASTER;
    }
    // The caster is passed as both sides, so a soul-separated caster cannot act through ordinary
    // means.
    if (!SoulStateHandler.canOrdinaryAffect(caster, caster)) {
      return FailureReason.SOUL_SEPARATED;
    }
    if (SpiritLockHandler.isEntityLocked(caster) || TimeStasisHandler.isEntityStopped(caster)
        || WaterPrisonHandler.isImprisoned(caster) || SoulHookHandler.isActionLocked(caster)
        || IceShellRestraintHandler.isRestrained(caster)) {
      return FailureReason.CASTER_LOCKED;
    }
    // Health must be strictly above the threshold; health equal to the minimum is rejected.
    if (caster.m_21223_() <= minimumHealthExclusive(caster)) {
      return FailureReason.INSUFFICIENT_HEALTH;
    }
    // Fails only when the requested direction cannot be flattened and there is no caster yaw to
    // fall back on.
    if (resolveCastDirection(caster, direction) == null) {
      return FailureReason.INVALID_DIRECTION;
    }
    return FailureReason.SUCCESS;
  }

  /**
   * Delegates to the blood-path helper with this spell and its base cost of 6, so held-item
   * modifiers can change the actual amount charged.
   */
  public static float healthCost(@Nullable LivingEntity caster) {
    return BloodPathModifierHelper.healthCost(
        caster, Spell.BLOOD_DEMON_BLADE_ART, BLOOD_COST);
  }

  public static float minimumHealthExclusive(@Nullable LivingEntity caster) {
    return BloodPathModifierHelper.minimumHealthExclusive(
        caster, Spell.BLOOD_DEMON_BLADE_ART, BLOOD_COST);
  }

  /**
   * Called by the art entity once per slash; the index must match the entity's next expected
   * slash, so a slash cannot be resolved twice or out of order.
   */
  public static SlashResult resolveSlash(
      ServerLevel level, BloodDemonBladeArtEntity art, LivingEntity owner, int slashIndex) {
    if (level == null
        || art == null
        || owner == null
        || art.m_9236_() != level
        || owner.m_9236_() != level
        || owner.m_213877_()
        || !owner.m_6084_()
        || slashIndex != art.nextSlashIndex()
        || slashIndex < 0
        || slashIndex >= art.slashCount()) {
      return SlashResult.EMPTY;
    }
    // Damage comes from the stored scaled base, not from a fresh scaling, so every slash uses the
    // value fixed at cast time.
    float damage = damageForSlash(art.scaledBaseDamage(), slashIndex);
    int slashBleedingLevel = bleedingLevelForSlash(art, slashIndex);
    // The sound plays before targets are gathered, so it is heard even when no target is in the
    // arc.
    playSlashSound(level, owner, art.anchor(), slashIndex);

    // Candidates come nearest first, so a dome consumed by a closer target's line then blocks
    // farther targets behind it in the same slash.
    List<LivingEntity> candidates = selectCandidates(level, art, owner);
    // A new context per slash, so each dome can be consumed at most once per slash and no dome
    // state carries into the next slash.
    SlashBarrierContext barriers = new SlashBarrierContext();
    Set<UUID> processedTargets = new LinkedHashSet<>();
    int attempted = 0;
    int hurt = 0;
    int shieldIntercepted = 0;
    int domeStopped = 0;
    int solidStopped = 0;
    for (LivingEntity target : candidates) {
      // UUID deduplication keeps a target that somehow appears twice from being hit twice in one
      // slash.
      if (!processedTargets.add(target.m_20148_())) {
        continue;
      }
      if (art.isShieldProtected(target.m_20148_())) {
        // Targets whose shield already absorbed this art are skipped.
        shieldIntercepted++;
        continue;
      }
      Vec3 contact = centerOf(target);
      // Personal-shield and sect barrier blocks are passed through here, so a solid hit is a real
      // obstacle; the barriers themselves are weighed separately below.
      BlockHitResult solid = firstSolidBlock(level, art.anchor(), contact, owner);
      // Returns whichever of the live barrier and a dome remembered earlier in this slash lies
      // first along the line.
      SectProtectionDomeHandler.BarrierHit barrier = barriers.select(level, owner, art.anchor(), contact);
      // A solid block wins when it lies on the segment no farther than the barrier; e.g. solid at
      // fraction 0.4 and barrier at 0.6 means the block stops the hit.
      if (solidContactWins(art.anchor(), contact, solid, barrier)) {
        // If the block that won is part of the chosen dome's shell, the hit counts as a dome stop,
        // provided the dome actually blocks it; otherwise it is a solid stop.
        if (isSelectedDomeShell(level, solid, barrier) && barriers.blocks(level, art, barrier, damage)) {
          domeStopped++;
        } else {
          solidStopped++;
        }
        continue;
      }
      // A barrier only matters if it lies between anchor and target; fraction 1.0 is the target's
      // centre, with a small tolerance.
      if (barrier != null && barrier.fraction() <= 1.0D + CONTACT_EPSILON
          && barriers.blocks(level, art, barrier, damage)) {
        if (barrier.isPersonalShield()) {
          shieldIntercepted++;
        } else {
          domeStopped++;
        }
        continue;
      }

      // Only targets whose line is clear of solid blocks and blocking barriers reach the damage
      // step.
      TargetResolution result = applyTarget(
          level, art, owner, target, contact, damage, slashBleedingLevel, slashIndex);
      if (result.attempted()) {
        attempted++;
      }
      if (result.hurtAccepted()) {
        hurt++;
      }
      if (result.shieldIntercepted()) {
        shieldIntercepted++;
      }
    }
    // The candidate count includes targets that were skipped as duplicates, shielded or stopped.
    return new SlashResult(candidates.size(), attempted, hurt, shieldIntercepted,
        domeStopped, solidStopped);
  }

  /**
   * Both the box query and the sector filter use the art's stored anchor and direction, not the
   * owner's current position, so the arc stays where it was cast.
   */
  private static List<LivingEntity> selectCandidates(
      ServerLevel level, BloodDemonBladeArtEntity art, LivingEntity owner) {
    Vec3 origin = art.anchor();
    Vec3 direction = art.direction();
    // A box 24 wide on x and z and 6 tall around the anchor; the sector test then trims it to the
    // circle and arc.
    AABB search = new AABB(origin, origin).m_82377_(RANGE, MAX_VERTICAL_DELTA, RANGE);
    List<LivingEntity> targets = level.m_6443_(LivingEntity.class, search,
        target -> isCombatValidTarget(owner, target) && isInsideSector(origin, direction, target));
    // Ties in horizontal distance are broken by entity id, so the order, and with it which dome
    // consumption happens first, is deterministic.
    targets.sort(Comparator.comparingDouble((LivingEntity target) ->
            horizontalDistanceSqr(origin, centerOf(target)))
        .thenComparingInt(Entity::m_19879_));
    return targets;
  }

  /**
   * Tests the target's centre against a vertical slab, a horizontal circle of radius 12, and a
   * 120-degree wedge around the direction.
   */
  private static boolean isInsideSector(Vec3 origin, @Nullable Vec3 direction, LivingEntity target) {
    if (origin == null || direction == null || target == null) {
      return false;
    }
    // Targets too far above or below the anchor are outside the arc.
    Vec3 center = centerOf(target);
    if (Math.abs(center.f_82480_ - origin.f_82480_) > MAX_VERTICAL_DELTA + RANGE_EPSILON) {
      return false;
    }
    // Height is dropped so the angle and range are measured in the horizontal plane only.
    Vec3 horizontal = new Vec3(center.f_82479_ - origin.f_82479_, 0.0D, center.f_82481_ - origin.f_82481_);
    double distanceSq = horizontal.m_82556_();
    if (distanceSq > RANGE * RANGE + RANGE_EPSILON) {
      return false;
    }
    // A target centred right on the anchor has no direction to test and is counted as inside.
    if (distanceSq <= 1.0E-12D) {
      return true;
    }
    Vec3 normalized = horizontal.m_82490_(1.0D / Math.sqrt(distanceSq));
    // For direction (0,0,1), a target at (6,?,6) gives dot about 0.707 and is inside, while one at
    // (10,?,0) gives dot 0 and is outside.
    return normalized.m_82526_(direction) >= SECTOR_MIN_DOT - CONTACT_EPSILON;
  }

  /**
   * Physical checks come first; a target in an active water prison then skips the stasis, soul and
   * sect checks.
   */
  private static boolean isCombatValidTarget(LivingEntity caster, LivingEntity target) {
    boolean physicallyValid = caster != null && target != null && target != caster
        && target.m_9236_() == caster.m_9236_() && target.m_6084_() && !target.m_213877_()
        && !target.m_5833_() && target.m_6087_();
    if (!physicallyValid) {
      return false;
    }
    if (target.m_9236_() instanceof ServerLevel level
        && WaterPrisonHandler.findActivePrison(level, target) != null) {
      // An imprisoned target is always valid; the prison takes the hit instead.
      return true;
    }
    return !TimeStasisHandler.isEntityStopped(target)
        && SoulStateHandler.canOrdinaryAffect(caster, target)
        && SectCombatHandler.canTargetOffensiveEffect(caster, target);
  }

  /**
   * Decides what one target that reached this step receives: prison damage, a sect rejection, a
   * shield absorb, or a direct hit with bleeding and possibly knockback.
   */
  private static TargetResolution applyTarget(
      ServerLevel level, BloodDemonBladeArtEntity art, LivingEntity owner,
      LivingEntity target, Vec3 contact, float damage, int bleedingLevel, int slashIndex) {
    WaterPrisonEntity prison = WaterPrisonHandler.findActivePrison(level, target);
    if (prison != null) {
      // The prison entity takes the damage; the target itself is not hurt, shielded or made to
      // bleed on this path.
      boolean accepted = prison.m_6469_(SpellDamageSourceHelper.indirectSpell(art, owner), damage);
      return new TargetResolution(true, accepted, false);
    }

    // A sect rejection returns REJECTED, which adds nothing to the slash counters.
    if (!SectCombatHandler.canApplyOffensiveEffect(owner, target)) {
      return TargetResolution.REJECTED;
    }
    if (art.isShieldProtected(target.m_20148_())) {
      return TargetResolution.SHIELDED;
    }
    // A personal shield that absorbs the hit protects its target for the rest of this art.
    if (PersonalSpiritShieldHandler.interceptDirectSpellHit(target, contact, damage)) {
      art.markShieldProtected(target.m_20148_());
      return TargetResolution.SHIELDED;
    }

    // Clear invulnerability frames so each slash can land; restore them if the hit is rejected.
    float healthBefore = target.m_21223_();
    int previousArrayInvulnerability = target.f_19802_;
    target.f_19802_ = 0;
    // The damage source names the art as the direct cause and the owner as the attacker.
    boolean accepted = target.m_6469_(SpellDamageSourceHelper.indirectSpell(art, owner), damage);
    if (!accepted) {
      target.f_19802_ = previousArrayInvulnerability;
    }
    // Health is compared before and after, so hits fully absorbed by armour or other effects count
    // as accepted but trigger no bleeding or knockback.
    float actualLoss = Math.max(0.0F, healthBefore - target.m_21223_());
    if (accepted && actualLoss > 0.0F) {
      // Bleeding only applies when health was actually lost.
      BleedingHelper.apply(target, owner, Spell.BLOOD_DEMON_BLADE_ART, bleedingLevel);
      // Index 2 is the third slash, the same index that gets the damage multiplier.
      if (slashIndex == 2) {
        knockAwayFrom(target, art.anchor());
      }
    }
    return new TargetResolution(true, accepted, false);
  }

  /**
   * The push is purely horizontal and directed from the anchor towards the target's feet position;
   * a target straight above or below the anchor gets none.
   */
  private static void knockAwayFrom(LivingEntity target, Vec3 origin) {
    Vec3 outward = new Vec3(target.m_20185_() - origin.f_82479_, 0.0D, target.m_20189_() - origin.f_82481_);
    if (outward.m_82556_() < 1.0E-12D) {
      return;
    }
    outward = outward.m_82541_();
    // The knockback call pushes opposite to the vector it is given, so the negated outward vector
    // sends the target away from the anchor.
    target.m_147240_(THIRD_SLASH_KNOCKBACK, -outward.f_82479_, -outward.f_82481_);
    // Vanilla requires a boolean to consume this two-dimensional knockback into the next tick.
    target.f_19864_ = true;
  }

  /**
   * Non-finite or negative bases become 0; e.g. a base of 20 gives 20 on slashes 0, 1 and 3 and 30
   * on slash 2.
   */
  public static float damageForSlash(float scaledBaseDamage, int slashIndex) {
    float safeBase = Float.isFinite(scaledBaseDamage) ? Math.max(0.0F, scaledBaseDamage) : 0.0F;
    return slashIndex == 2 ? safeBase * THIRD_SLASH_MULTIPLIER : safeBase;
  }

  /**
   * Only slash index 3 can raise bleeding above the base; e.g. tier ordinal 4 gives max(3, 5) = 5,
   * while ordinal 1 or no blade (-1) stays at 3.
   */
  public static int bleedingLevelForSlash(
      BloodDemonBladeArtEntity art, int slashIndex) {
    if (art == null || slashIndex != 3) {
      return BASE_BLEEDING_LEVEL;
    }
    return Math.max(BASE_BLEEDING_LEVEL, art.bladeTierOrdinal() + 1);
  }

  /**
   * Clips from start towards end against block colliders, ignoring fluids, and steps through
   * barrier blocks until it finds another block or runs out of ray.
   */
  @Nullable
  private static BlockHitResult firstSolidBlock(
      ServerLevel level, Vec3 start, Vec3 end, LivingEntity caster) {
    Vec3 currentStart = start;
    Vec3 rayDirection = safeDirection(end.m_82546_(start));
    if (rayDirection == null) {
      return null;
    }
    // Each pass clips from the current start to the fixed end and stops at the first block that is
    // not a barrier.
    for (int skipped = 0; skipped <= MAX_BARRIER_BLOCK_SKIPS; skipped++) {
      BlockHitResult block = level.m_45547_(new ClipContext(currentStart, end,
          ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
      if (block.m_6662_() == HitResult.Type.MISS) {
        return null;
      }
      if (!isTransientBarrierBlock(level, block.m_82425_())) {
        return block;
      }

      Vec3 nextStart = advancePastBarrierBlock(block, end, rayDirection);
      // A step that lands at or past the end means the barriers reach all the way to the target,
      // so nothing solid lies between.
      if (nextStart == null || start.m_82557_(nextStart) >= start.m_82557_(end)) {
        // No solid block is reported when the ray cannot advance past the barrier.
        return null;
      }
      currentStart = nextStart;
    }
    // Also returns null after the skip budget is used up, treating a long run of barrier blocks as
    // no obstacle.
    return null;
  }

  private static boolean isTransientBarrierBlock(ServerLevel level, BlockPos position) {
    Block block = level.m_8055_(position).m_60734_();
    return block instanceof PersonalSpiritShieldBarrierBlock
        || block instanceof SectProtectionBarrierBlock;
  }

  /**
   * Moves a point just inside the hit block along the remaining segment to where that segment
   * leaves the unit cube, then nudges past the face.
   */
  @Nullable
  private static Vec3 advancePastBarrierBlock(BlockHitResult hit, Vec3 end, Vec3 rayDirection) {
    Vec3 entry = hit.m_82450_().m_82549_(rayDirection.m_82490_(RAY_ADVANCE_EPSILON));
    Vec3 remaining = end.m_82546_(entry);
    if (remaining.m_82556_() < 1.0E-8D) {
      return null;
    }

    BlockPos position = hit.m_82425_();
    double exitFraction = 1.0D;
    // The smallest exit fraction over the three axes is the face the ray leaves through first; it
    // starts at 1 so the result never overshoots the end.
    exitFraction = Math.min(exitFraction, positiveExitFraction(
        entry.f_82479_, remaining.f_82479_, position.m_123341_(), position.m_123341_() + 1.0D));
    exitFraction = Math.min(exitFraction, positiveExitFraction(
        entry.f_82480_, remaining.f_82480_, position.m_123342_(), position.m_123342_() + 1.0D));
    exitFraction = Math.min(exitFraction, positiveExitFraction(
        entry.f_82481_, remaining.f_82481_, position.m_123343_(), position.m_123343_() + 1.0D));
    // An infinite fraction can only come from all three axes, which cannot happen while the
    // remaining length is above the earlier floor; the check still guards the result.
    if (!Double.isFinite(exitFraction) || exitFraction < 0.0D || exitFraction > 1.0D) {
      return null;
    }
    return entry.m_82549_(remaining.m_82490_(exitFraction)).m_82549_(rayDirection.m_82490_(RAY_ADVANCE_EPSILON));
  }

  /**
   * Parametric distance to the far face on one axis; e.g. start 5.3, delta 2, block from 5 to 6
   * gives (6 - 5.3) / 2 = 0.35.
   */
  private static double positiveExitFraction(
      double start, double delta, double minimum, double maximum) {
    if (delta > CONTACT_EPSILON) {
      return Math.max(0.0D, (maximum - start) / delta);
    }
    if (delta < -CONTACT_EPSILON) {
      return Math.max(0.0D, (minimum - start) / delta);
    }
    // An axis the ray barely moves along never sets the exit, so infinity leaves the minimum taken
    // from the other axes.
    return Double.POSITIVE_INFINITY;
  }

  private static boolean solidContactWins(
      Vec3 start,
      Vec3 target,
      @Nullable BlockHitResult solid,
      @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
    if (solid == null) {
      return false;
    }
    double solidFraction = segmentFraction(start, target, solid.m_82450_());
    double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
    return solidFraction <= 1.0D + CONTACT_EPSILON
        && solidFraction <= barrierFraction + CONTACT_EPSILON;
  }

  /**
   * A solid block counts as the selected dome's own shell if the dome lists the position or the
   * level reports that dome as its owner.
   */
  private static boolean isSelectedDomeShell(
      ServerLevel level,
      BlockHitResult solid,
      @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
    if (solid == null || barrier == null
        || barrier.isPersonalShield() || barrier.dome() == null) {
      return false;
    }
    // The solid block belongs to the selected dome's protected shell.
    return barrier.dome().isProtectedShellBlock(solid.m_82425_().m_121878_())
        || SectProtectionDomeHandler.domeOwningProtectedShell(level, solid.m_82425_())
            == barrier.dome();
  }

  /**
   * Projects the point onto the segment and clamps to [0, 1]; e.g. start (0,0,0), target (10,0,0),
   * point (4,1,0) gives 40 / 100 = 0.4.
   */
  private static double segmentFraction(Vec3 start, Vec3 target, Vec3 point) {
    Vec3 segment = target.m_82546_(start);
    double lengthSq = segment.m_82556_();
    if (lengthSq < 1.0E-12D) {
      return 0.0D;
    }
    return Math.max(0.0D, Math.min(1.0D, point.m_82546_(start).m_82526_(segment) / lengthSq));
  }

  private static double horizontalDistanceSqr(Vec3 left, Vec3 right) {
    double dx = left.f_82479_ - right.f_82479_;
    double dz = left.f_82481_ - right.f_82481_;
    return dx * dx + dz * dz;
  }

  /**
   * Uses the bounding-box height, so the centre sits halfway up the entity from its feet.
   */
  private static Vec3 centerOf(LivingEntity entity) {
    return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
  }

  /**
   * Returns null for null, non-finite or purely vertical input, so every non-null result is a
   * finite unit vector with y = 0.
   */
  @Nullable
  private static Vec3 horizontalDirection(@Nullable Vec3 direction) {
    if (direction == null || !Double.isFinite(direction.f_82479_)
        || !Double.isFinite(direction.f_82480_) || !Double.isFinite(direction.f_82481_)) {
      return null;
    }
    Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
    return horizontal.m_82556_() < 1.0E-12D ? null : horizontal.m_82541_();
  }

  /**
   * A player looking straight up or down has no horizontal look component, so the yaw is used
   * instead; e.g. yaw 0 gives (0,0,1) and yaw 90 gives (-1,0,0).
   */
  @Nullable
  private static Vec3 resolveCastDirection(
      @Nullable LivingEntity caster, @Nullable Vec3 requestedDirection) {
    Vec3 horizontal = horizontalDirection(requestedDirection);
    if (horizontal != null || caster == null) {
      return horizontal;
    }
    double yaw = Math.toRadians(caster.m_146908_());
    return horizontalDirection(new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw)));
  }

  /**
   * Unlike the horizontal helper, this keeps the y component, because the block ray runs in three
   * dimensions to the target's centre.
   */
  @Nullable
  private static Vec3 safeDirection(@Nullable Vec3 direction) {
    if (direction == null || !Double.isFinite(direction.f_82479_)
        || !Double.isFinite(direction.f_82480_) || !Double.isFinite(direction.f_82481_)
        || direction.m_82556_() < 1.0E-12D) {
      return null;
    }
    return direction.m_82541_();
  }

  private static int nonZeroSeed(int seed) {
    return seed == 0 ? 0x4244_4D42 : seed;
  }

  private static void playCastSound(ServerLevel level, LivingEntity caster, Vec3 anchor) {
    // Player casters play under the player sound category and all others under hostile, so volume
    // settings follow the kind of caster.
    SoundSource source = caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    level.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
        SoundEvents.f_12558_, source, 0.65F, 0.62F);
    level.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
        SoundEvents.f_12317_, source, 0.85F, 0.72F);
  }

  private static void playSlashSound(
      ServerLevel level, LivingEntity caster, Vec3 anchor, int slashIndex) {
    // One pitch per slash index, with out-of-range indexes clamped to the nearest entry.
    float[] pitches = {0.82F, 0.98F, 0.66F, 0.55F};
    SoundSource source = caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    int safeIndex = Math.max(0, Math.min(pitches.length - 1, slashIndex));
    level.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
        SoundEvents.f_12317_, source, slashIndex >= 2 ? 1.25F : 0.95F, pitches[safeIndex]);
    level.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
        SoundEvents.f_12208_.m_203334_(), source, slashIndex >= 2 ? 1.15F : 0.82F,
        0.70F + safeIndex * 0.12F);
    if (slashIndex >= 2) {
      level.m_6263_(null, anchor.f_82479_, anchor.f_82480_, anchor.f_82481_,
          SoundEvents.f_12555_, source, 0.48F, slashIndex == 2 ? 0.74F : 0.58F);
    }
  }

  /** Outcome of a cast attempt. */
  public record CastResult(
      boolean success,
      FailureReason reason,
      @Nullable BloodDemonBladeArtEntity entity,
      float scaledBaseDamage,
      boolean fourthSlash,
      int bladeTierOrdinal) {
    /**
     * A null reason is stored as SPAWN_REJECTED, so callers can always read a non-null reason.
     */
    public CastResult {
      reason = reason == null ? FailureReason.SPAWN_REJECTED : reason;
    }

    /**
     * Failures carry no entity, zero damage, no fourth slash and tier -1.
     */
    public static CastResult failure(FailureReason reason) {
      return new CastResult(false, reason, null, 0.0F, false, -1);
    }

    @Override
    @Nullable
    public BloodDemonBladeArtEntity entity() {
      return entity;
    }
  }

  /** Per-slash counts of candidates, hits and stops by barriers or solid blocks. */
  public record SlashResult(
      int candidateCount,
      int attemptedCount,
      int hurtCount,
      int shieldInterceptCount,
      int domeStopCount,
      int solidStopCount) {
    public static final SlashResult EMPTY = new SlashResult(0, 0, 0, 0, 0, 0);

    /**
     * Negative counts are clamped to zero.
     */
    public SlashResult {
      candidateCount = Math.max(0, candidateCount);
      attemptedCount = Math.max(0, attemptedCount);
      hurtCount = Math.max(0, hurtCount);
      shieldInterceptCount = Math.max(0, shieldInterceptCount);
      domeStopCount = Math.max(0, domeStopCount);
      solidStopCount = Math.max(0, solidStopCount);
    }
  }

  public enum FailureReason {
    SUCCESS,
    INVALID_CASTER,
    INVALID_TARGET,
    CASTER_LOCKED,
    SOUL_SEPARATED,
    INSUFFICIENT_HEALTH,
    INVALID_DIRECTION,
    INVALID_DAMAGE,
    SPAWN_REJECTED
  }

  /**
   * attempted counts toward the slash's attempts, hurtAccepted toward hurts, and shieldIntercepted
   * toward shield intercepts.
   */
  private record TargetResolution(boolean attempted, boolean hurtAccepted, boolean shieldIntercepted) {
    private static final TargetResolution REJECTED = new TargetResolution(false, false, false);
    private static final TargetResolution SHIELDED = new TargetResolution(false, false, true);
  }

  /**
   * Per-slash barrier memory: dome snapshots keyed by core position, plus the cores already
   * consumed during this slash.
   */
  private static final class SlashBarrierContext {
    private final Map<BlockPos, SectProtectionDomeHandler.DomeBarrierSnapshot> domeSnapshots =
        new LinkedHashMap<>();
    private final Set<BlockPos> consumedDomeCores = new LinkedHashSet<>();

    @Nullable
    SectProtectionDomeHandler.BarrierHit select(ServerLevel level, LivingEntity caster, Vec3 start, Vec3 end) {
      SectProtectionDomeHandler.BarrierHit live =
          SectProtectionDomeHandler.findSpellBarrier(level, caster, start, end);
      SectProtectionDomeHandler.BarrierHit retained =
          SectProtectionDomeHandler.findSnapshotSpellDomeBarrier(domeSnapshots.values(), start, end);
      if (retained != null && (live == null
          || retained.fraction() < live.fraction() - CONTACT_EPSILON)) {
        return retained;
      }
      return live;
    }

    /**
     * Returns true when the barrier stops this hit, consuming the barrier at most once per dome
     * per slash and at most once per shield owner for the art's lifetime.
     */
    boolean blocks(
        ServerLevel level,
        BloodDemonBladeArtEntity art,
        @Nullable SectProtectionDomeHandler.BarrierHit barrier,
        float damage) {
      if (barrier == null) {
        return false;
      }
      if (barrier.isPersonalShield()) {
        UUID shieldOwner = barrier.personalShieldHit() == null
            ? null
            : barrier.personalShieldHit().shieldOwnerId();
        // An owner already marked on the art blocks again without spending more of the shield.
        if (shieldOwner != null && art.isShieldProtected(shieldOwner)) {
          return true;
        }
        boolean consumed = SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, damage);
        if (consumed && shieldOwner != null) {
          art.markShieldProtected(shieldOwner);
        }
        return consumed;
      }
      if (barrier.dome() == null) {
        return false;
      }

      // Domes are keyed by an immutable copy of their core block position, so the same dome is
      // found on every target's line.
      BlockPos core = barrier.dome().m_58899_().m_7949_();
      SectProtectionDomeHandler.DomeBarrierSnapshot snapshot =
          SectProtectionDomeHandler.snapshotSpellDomeBarrier(barrier);
      if (snapshot != null) {
        domeSnapshots.putIfAbsent(core, snapshot);
      }
      if (consumedDomeCores.contains(core)) {
        // A dome already consumed during this slash blocks every further target behind it.
        return true;
      }
      if (!SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, damage)) {
        return false;
      }
      // Each dome is consumed at most once per slash.
      consumedDomeCores.add(core);
      return true;
    }
  }
}
