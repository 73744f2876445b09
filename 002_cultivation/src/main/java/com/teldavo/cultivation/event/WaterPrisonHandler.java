/*
 * Casts a targeted water-prison spell on a ServerLevel, and tracks whether a living entity is
 * currently held by a WaterPrisonEntity. A cast picks a primary target, either from a sweep along
 * the caster's look direction or from a preferred target. It then checks the straight segment to
 * that target for solid blocks, sect domes and personal shields, damages the target, and spawns a
 * prison entity. The returned CastResult carries a StopReason that says where the cast ended. The
 * public establishControlMarker and releaseControlMarker store the prison UUID and the mob's prior
 * no-AI flag in the target's persistent data. isImprisoned validates that marker against the live
 * prison, and the event subscribers use it to cancel attacks, block clicks and projectiles from
 * held entities, while death, logout and dimension changes discard the prisons aimed at an entity.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileSupport;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.talisman.TalismanEvolutionHitRuntime;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class WaterPrisonHandler {
   /**
    * Maximum reach in blocks. The methods below write 18.0D for the sweep segment and 324.000001D
    * (18 squared plus a 1.0E-6 margin) for squared-distance checks directly, so this field is what
    * outside readers see.
    */
   public static final double RANGE = 18.0D;
   /**
    * Growth applied to candidate boxes before the sweep segment is clipped against them;
    * findCrosshairPrimary uses the literal 0.35D.
    */
   private static final double TARGET_INFLATION = 0.35D;
   /**
    * Tolerance for comparing squared distances and segment fractions, so two values within 1.0E-6
    * of each other count as tied.
    */
   private static final double CONTACT_EPSILON = 1.0E-6D;
   /**
    * Step taken along the ray into and out of a barrier block, so the next clip starts past the
    * face just hit.
    */
   private static final double RAY_ADVANCE_EPSILON = 1.0E-4D;
   /**
    * Cap on barrier blocks stepped through by firstSolidBlock, whose loop runs skipped from 0 to
    * 64 inclusive, so there are up to 65 clips.
    */
   private static final int MAX_BARRIER_BLOCK_SKIPS = 64;
   /**
    * Seed used when the caster is null or its random draw is zero, so a zero seed never reaches
    * the particle math.
    */
   private static final int NON_ZERO_SEED_FALLBACK = 1464881747;
   /**
    * Persistent-data key on the target holding the UUID of the prison that controls it; the
    * methods below use the same string literally.
    */
   private static final String CONTROL_PRISON_KEY = "teldavo_cultivation.water_prison.controller";
   /**
    * Value of m_46467_ stored when validation first failed to find the controlling prison; it
    * drives the 40-unit grace window.
    */
   private static final String CONTROL_MISSING_SINCE_KEY = "teldavo_cultivation.water_prison.missing_since";
   /**
    * Whether the target was a Mob when the marker was set, so clearControlMarker knows whether to
    * restore the no-AI flag.
    */
   private static final String CONTROL_HAS_MOB_AI_KEY = "teldavo_cultivation.water_prison.has_mob_ai";
   /**
    * The mob's m_21525_ value captured when the marker was set, written back through m_21557_ on
    * release.
    */
   private static final String CONTROL_ORIGINAL_NO_AI_KEY = "teldavo_cultivation.water_prison.original_no_ai";
   /**
    * Compound on a lightning bolt's persistent data whose keys are the UUID strings of targets
    * already shielded from that bolt.
    */
   private static final String LIGHTNING_ABSORBED_TARGETS_KEY = "teldavo_cultivation.water_prison.absorbed_targets";

   /**
    * Static holder only; never instantiated.
    */
   private WaterPrisonHandler() {
   }

   /**
    * Cast with no preferred target, which makes the overload below sweep the caster's m_20154_
    * direction.
    */
   public static CastResult cast(LivingEntity caster) {
      return cast(caster, (LivingEntity)null);
   }

   /**
    * Direct cast starting from the caster's m_146892_ point. The seed is drawn first so every
    * result carries one, including early exits. A caster that is time-stopped, spirit-locked or
    * itself imprisoned gets CASTER_LOCKED with no effects. A null caster, one failing the m_6084_
    * and m_213877_ checks, or one outside a ServerLevel gets a silent NO_TARGET. NaN is passed as
    * the damage snapshot so damage is scaled from the caster.
    */
   public static CastResult cast(LivingEntity caster, @Nullable LivingEntity preferredTarget) {
      int visualSeed = nextVisualSeed(caster);
      if (caster != null && caster.m_6084_() && !caster.m_213877_()) {
         Level casterLevel = caster.m_9236_();
         if (casterLevel instanceof ServerLevel) {
            ServerLevel level = (ServerLevel)casterLevel;
            if (!TimeStasisHandler.isEntityStopped(caster) && !SpiritLockHandler.isEntityLocked(caster) && !isImprisoned(caster)) {
               PrimarySelection primary = preferredTarget == null ? findCrosshairPrimary(caster, level) : selectPreferredPrimary(caster, preferredTarget);
               if (primary == null) {
                  // A miss still plays the cast effects along m_20154_, with reachedTarget false.
                  playCastPresentation(level, caster, caster.m_20154_(), visualSeed, false);
                  return CastResult.empty(StopReason.NO_TARGET, visualSeed);
               } else {
                  return resolveSelectedCast(level, caster, primary, visualSeed, Float.NaN, (TalismanEvolutionBundle)null);
               }
            } else {
               return CastResult.empty(StopReason.CASTER_LOCKED, visualSeed);
            }
         } else {
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
         }
      } else {
         return CastResult.empty(StopReason.NO_TARGET, visualSeed);
      }
   }

   /**
    * Origin-based cast without talisman evolution effects.
    */
   public static CastResult castFromOrigin(LivingEntity caster, @Nullable LivingEntity preferredTarget, Vec3 origin, float damageSnapshot) {
      return castFromOrigin(caster, preferredTarget, origin, damageSnapshot, (TalismanEvolutionBundle)null);
   }

   /**
    * Cast from an arbitrary origin with a damage value fixed in advance and optional evolution hit
    * effects. The caster gates match cast, but range and path are measured from origin rather than
    * from the caster. A null preferred target yields NO_TARGET, since there is no sweep here.
    */
   public static CastResult castFromOrigin(LivingEntity caster, @Nullable LivingEntity preferredTarget, Vec3 origin, float damageSnapshot, @Nullable TalismanEvolutionBundle hitEffects) {
      int visualSeed = nextVisualSeed(caster);
      if (caster != null && caster.m_6084_() && !caster.m_213877_()) {
         Level casterLevel = caster.m_9236_();
         if (casterLevel instanceof ServerLevel) {
            ServerLevel level = (ServerLevel)casterLevel;
            if (!TimeStasisHandler.isEntityStopped(caster) && !SpiritLockHandler.isEntityLocked(caster) && !isImprisoned(caster)) {
               PrimarySelection primary = selectPreferredPrimary(caster, preferredTarget, origin);
               if (primary == null) {
                  playCastPresentation(level, caster, caster.m_20154_(), visualSeed, false);
                  return CastResult.empty(StopReason.NO_TARGET, visualSeed);
               } else {
                  return resolveSelectedCast(level, caster, primary, visualSeed, damageSnapshot, hitEffects);
               }
            } else {
               return CastResult.empty(StopReason.CASTER_LOCKED, visualSeed);
            }
         } else {
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
         }
      } else {
         return CastResult.empty(StopReason.NO_TARGET, visualSeed);
      }
   }

   /**
    * Settles the damage, then walks the segment and either reports what stopped it or hands off to
    * applyTarget. A finite snapshot is clamped at zero, so -3.0 becomes 0 and ends as
    * DAMAGE_REJECTED. A NaN or infinite snapshot falls back to the scaled Water Prison damage.
    * Zero damage is rejected before resolveSegment, so no barrier is charged for an empty hit.
    */
   private static CastResult resolveSelectedCast(ServerLevel level, LivingEntity caster, PrimarySelection primary, int visualSeed, float damageSnapshot, @Nullable TalismanEvolutionBundle hitEffects) {
      float damage = Float.isFinite(damageSnapshot) ? Math.max(0.0F, damageSnapshot) : SpellScalingHelper.scaledDamageFloat(caster, Spell.WATER_PRISON, Spell.WATER_PRISON.damage());
      if (damage <= 0.0F) {
         // The effects are aimed from the segment start toward the target contact.
         playCastPresentation(level, caster, primary.targetContact().m_82546_(primary.start()), visualSeed, false);
         return new CastResult(StopReason.DAMAGE_REJECTED, visualSeed, 0.0F, primary.target().m_20148_(), (WaterPrisonEntity)null);
      } else {
         // resolveSegment may consume a dome or shield hit, so it runs once and only for positive
         // damage.
         SegmentResolution segment = resolveSegment(level, caster, primary, damage);
         // Only the TARGET kind continues; the other kinds map to their StopReason through
         // SegmentKind, and the result records the damage that would have been dealt.
         if (segment.kind() != WaterPrisonHandler.SegmentKind.TARGET) {
            playBlockedContact(level, caster, segment.contact(), segment.kind());
            playCastPresentation(level, caster, segment.contact().m_82546_(primary.start()), visualSeed, false);
            return new CastResult(segment.stopReason(), visualSeed, damage, primary.target().m_20148_(), (WaterPrisonEntity)null);
         } else {
            return applyTarget(level, caster, primary, damage, visualSeed, hitEffects);
         }
      }
   }

   /**
    * Final stage once the segment has reached the target. The order matters: validity and sect
    * permission are rechecked, the personal shield may intercept, damage is dealt, the evolution
    * after-hit hooks run, and only then is the prison created. CastResult records the
    * pre-evolution damage even when modifyDamage changed the amount actually dealt.
    */
   private static CastResult applyTarget(ServerLevel level, LivingEntity caster, PrimarySelection primary, float damage, int visualSeed, @Nullable TalismanEvolutionBundle hitEffects) {
      LivingEntity target = primary.target();
      Vec3 targetCenter = centerOf(target);
      if (isCombatValidTarget(caster, target) && SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
         // An intercepted hit deals no damage here and spawns no prison.
         if (PersonalSpiritShieldHandler.interceptDirectSpellHit(target, targetCenter, damage, caster)) {
            playBlockedContact(level, caster, targetCenter, SegmentKind.PERSONAL_SHIELD);
            playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
            return new CastResult(StopReason.PERSONAL_SHIELD, visualSeed, damage, target.m_20148_(), (WaterPrisonEntity)null);
         } else {
            float evolvedDamage = hitEffects == null ? damage : TalismanEvolutionHitRuntime.modifyDamage(hitEffects, target, damage);
            // Health is read before the hit so afterDamage can compare against it.
            float healthBeforeHit = target.m_21223_();
            boolean hurtAccepted = target.m_6469_(SpellDamageSourceHelper.directSpell(caster), evolvedDamage);
            if (hitEffects != null) {
               // Runs whether or not the hurt call was accepted; hurtAccepted is passed along.
               TalismanEvolutionHitRuntime.afterDamage(level, caster, hitEffects, target, healthBeforeHit, hurtAccepted, targetCenter);
            }

            // A prison is attempted only when the hurt call was accepted and the target still
            // passes m_6084_ and not m_213877_ after taking the damage.
            if (hurtAccepted && target.m_6084_() && !target.m_213877_()) {
               // Immune targets keep the damage but get no prison.
               if (DharmaBodyControlImmunityHandler.isImmune(target, DharmaBodyControlImmunityHandler.ControlKind.WATER_PRISON)) {
                  playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
                  return new CastResult(StopReason.CONTROL_IMMUNE, visualSeed, damage, target.m_20148_(), (WaterPrisonEntity)null);
               } else {
                  // A target with an active prison is not given a second one; the existing prison
                  // is returned and the effects play as a hit.
                  WaterPrisonEntity existing = findActivePrison(level, target);
                  if (existing != null) {
                     playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, true);
                     return new CastResult(StopReason.ALREADY_IMPRISONED, visualSeed, damage, target.m_20148_(), existing);
                  } else {
                     WaterPrisonEntity prison = new WaterPrisonEntity(level, caster, target, visualSeed);
                     // A null bundle means a multiplier of 1.
                     prison.setDurationMultiplier(hitEffects == null ? 1 : hitEffects.durationMultiplier());
                     // If the level refuses the entity, the unspawned prison goes through
                     // discardImmediately and the cast reports SPAWN_REJECTED.
                     if (!level.m_7967_(prison)) {
                        prison.discardImmediately();
                        playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
                        return new CastResult(StopReason.SPAWN_REJECTED, visualSeed, damage, target.m_20148_(), (WaterPrisonEntity)null);
                     } else {
                        playPrisonEstablished(level, caster, target);
                        playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, true);
                        return new CastResult(StopReason.IMPRISONED, visualSeed, damage, target.m_20148_(), prison);
                     }
                  }
               }
            } else {
               playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
               // Accepted damage on a target that no longer passes the checks reads as
               // TARGET_DIED; an unaccepted hurt call reads as DAMAGE_REJECTED.
               return new CastResult(hurtAccepted ? StopReason.TARGET_DIED : StopReason.DAMAGE_REJECTED, visualSeed, damage, target.m_20148_(), (WaterPrisonEntity)null);
            }
         }
      } else {
         playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
         return new CastResult(StopReason.INVALID_TARGET, visualSeed, damage, target.m_20148_(), (WaterPrisonEntity)null);
      }
   }

   /**
    * Pre-flight check that a cast at this exact target would get through. It covers the caster
    * gates, target validity, range from m_146892_, and the line to the target's center. Because
    * the segment ends at the target center, a solid block counts only if it lies no farther than
    * the target and any barrier. A blocking block that is the shell of the same dome found by
    * findSpellBarrier still returns true, since the cast then resolves against that dome.
    */
   public static boolean canCastAtTarget(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
      if (caster != null && target != null && caster.m_6084_() && !caster.m_213877_()) {
         Level casterLevel = caster.m_9236_();
         if (casterLevel instanceof ServerLevel) {
            ServerLevel level = (ServerLevel)casterLevel;
            if (!TimeStasisHandler.isEntityStopped(caster) && !SpiritLockHandler.isEntityLocked(caster) && !isImprisoned(caster) && isCombatValidTarget(caster, target) && isWithinRange(caster, target)) {
               Vec3 start = caster.m_146892_();
               Vec3 contact = centerOf(target);
               BlockHitResult solid = firstSolidBlock(level, start, contact, caster);
               SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findSpellBarrier(level, caster, start, contact);
               if (!solidContactWins(start, contact, contact, solid, barrier)) {
                  return true;
               } else {
                  return isSelectedDomeShell(level, solid, barrier);
               }
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Target selection uses exactly the cast check, so any selectable target can be cast at, and
    * the reverse.
    */
   public static boolean canSelectTarget(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
      return canCastAtTarget(caster, target);
   }

   /**
    * True only for a living entity in a ServerLevel whose control marker validates. Water Prison
    * immunity short-circuits to false without touching the marker, so an immune entity's leftover
    * marker is neither honoured nor cleaned up here. Validation can clear a stale marker, so this
    * call may change persistent data.
    */
   public static boolean isImprisoned(@Nullable Entity entity) {
      if (entity instanceof LivingEntity && entity.m_9236_() instanceof ServerLevel) {
         LivingEntity living = (LivingEntity)entity;
         if (DharmaBodyControlImmunityHandler.isImmune(living, DharmaBodyControlImmunityHandler.ControlKind.WATER_PRISON)) {
            return false;
         } else {
            ServerLevel level = (ServerLevel)entity.m_9236_();
            return validateControlMarker(level, living);
         }
      } else {
         return false;
      }
   }

   /**
    * Like isImprisoned but ignores control immunity, so it reports a valid prison marker even on
    * an immune target.
    */
   public static boolean hasPrisonAuthority(@Nullable LivingEntity target) {
      if (target != null && target.m_9236_() instanceof ServerLevel level) {
         return validateControlMarker(level, target);
      } else {
         return false;
      }
   }

   /**
    * Finds the active prison holding target. The fast path takes the entity m_8791_ returns for
    * the stored controller UUID, and accepts it only if it is an active WaterPrisonEntity aimed at
    * this target. Otherwise every entity in the level is scanned, and among several matches the
    * one with the lowest m_19879_ wins, so repeated calls pick the same prison.
    */
   @Nullable
   public static WaterPrisonEntity findActivePrison(ServerLevel level, LivingEntity target) {
      if (level != null && target != null) {
         CompoundTag persistent = target.getPersistentData();
         if (persistent.m_128403_("teldavo_cultivation.water_prison.controller")) {
            Entity controller = level.m_8791_(persistent.m_128342_("teldavo_cultivation.water_prison.controller"));
            if (controller instanceof WaterPrisonEntity) {
               WaterPrisonEntity prison = (WaterPrisonEntity)controller;
               if (prison.isPrisonActive() && target.m_20148_().equals(prison.targetUuid())) {
                  return prison;
               }
            }
         }

         return (WaterPrisonEntity)activePrisonsForTarget(level, target.m_20148_()).stream().min(Comparator.comparingInt(Entity::m_19879_)).orElse(null);
      } else {
         return null;
      }
   }

   /**
    * Walks every entity from m_8583_, so the cost grows with the level's entity count. Inactive
    * prisons are skipped. The result is an unmodifiable copy via List.copyOf, and null inputs give
    * an empty list.
    */
   public static List<WaterPrisonEntity> activePrisonsForTarget(ServerLevel level, UUID targetUuid) {
      if (level != null && targetUuid != null) {
         List<WaterPrisonEntity> found = new ArrayList();
         Iterator iterator = level.m_8583_().iterator();

         while(iterator.hasNext()) {
            Entity entity = (Entity)iterator.next();
            if (entity instanceof WaterPrisonEntity) {
               WaterPrisonEntity prison = (WaterPrisonEntity)entity;
               if (prison.isPrisonActive() && targetUuid.equals(prison.targetUuid())) {
                  found.add(prison);
               }
            }
         }

         return List.copyOf(found);
      } else {
         return List.of();
      }
   }

   /**
    * Removes each prison whose target UUID matches, active or not, then clears the control marker
    * on the target if it is a living entity found in this same level, which restores its no-AI
    * flag. Prisons are gathered first and discarded after the loop, so the entity collection is
    * not changed while it is being iterated. Returns how many prisons were discarded, or 0 for
    * null inputs.
    */
   public static int discardPrisonsForTarget(ServerLevel level, UUID targetUuid) {
      if (level != null && targetUuid != null) {
         List<WaterPrisonEntity> discard = new ArrayList();
         Iterator iterator = level.m_8583_().iterator();

         while(iterator.hasNext()) {
            Entity entity = (Entity)iterator.next();
            if (entity instanceof WaterPrisonEntity) {
               WaterPrisonEntity prison = (WaterPrisonEntity)entity;
               if (targetUuid.equals(prison.targetUuid())) {
                  discard.add(prison);
               }
            }
         }

         discard.forEach(WaterPrisonEntity::discardImmediately);
         Entity target = level.m_8791_(targetUuid);
         if (target instanceof LivingEntity) {
            LivingEntity living = (LivingEntity)target;
            clearControlMarker(living);
         }

         return discard.size();
      } else {
         return 0;
      }
   }

   /**
    * Test hook with the same behaviour and return count as discardPrisonsForTarget.
    */
   public static int removePrisonForGameTest(ServerLevel level, UUID targetUuid) {
      return discardPrisonsForTarget(level, targetUuid);
   }

   /**
    * Records prison as the controller of target. Nothing is written when the target's level has
    * f_46443_ set, or when the target is immune to Water Prison control. Re-establishing the same
    * prison only clears the missing-since stamp. A different controller is cleared first, which
    * writes the old saved no-AI value back to the mob, so the snapshot taken next reads that
    * restored value.
    */
   public static void establishControlMarker(WaterPrisonEntity prison, LivingEntity target) {
      if (prison != null && target != null && !target.m_9236_().f_46443_) {
         if (DharmaBodyControlImmunityHandler.isImmune(target, DharmaBodyControlImmunityHandler.ControlKind.WATER_PRISON)) {
            return;
         }

         CompoundTag persistent = target.getPersistentData();
         UUID prisonId = prison.m_20148_();
         if (persistent.m_128403_("teldavo_cultivation.water_prison.controller") && prisonId.equals(persistent.m_128342_("teldavo_cultivation.water_prison.controller"))) {
            persistent.m_128473_("teldavo_cultivation.water_prison.missing_since");
            return;
         }

         if (persistent.m_128403_("teldavo_cultivation.water_prison.controller")) {
            clearControlMarker(target);
         }

         persistent.m_128362_("teldavo_cultivation.water_prison.controller", prisonId);
         persistent.m_128473_("teldavo_cultivation.water_prison.missing_since");
         // The Mob check decides whether a no-AI value is captured; for non-mobs the key is
         // removed so no stale value is restored later.
         boolean hasMobAi = target instanceof Mob;
         persistent.m_128379_("teldavo_cultivation.water_prison.has_mob_ai", hasMobAi);
         if (target instanceof Mob) {
            Mob mob = (Mob)target;
            persistent.m_128379_("teldavo_cultivation.water_prison.original_no_ai", mob.m_21525_());
         } else {
            persistent.m_128473_("teldavo_cultivation.water_prison.original_no_ai");
         }
      }
   }

   /**
    * Clears the marker only while it still names this prison, so a prison that has been replaced
    * cannot wipe its successor's marker.
    */
   public static void releaseControlMarker(WaterPrisonEntity prison, LivingEntity target) {
      if (prison != null && target != null && !target.m_9236_().f_46443_) {
         CompoundTag persistent = target.getPersistentData();
         if (persistent.m_128403_("teldavo_cultivation.water_prison.controller") && prison.m_20148_().equals(persistent.m_128342_("teldavo_cultivation.water_prison.controller"))) {
            clearControlMarker(target);
         }
      }
   }

   /**
    * Returns whether the stored controller still holds target, repairing the marker as it goes. If
    * the controller is an active WaterPrisonEntity aimed at this target, the result is true. If
    * some other entity or an inactive prison owns that UUID, the marker is cleared and the result
    * is false. If no entity is found at all, the grace window below applies.
    */
   private static boolean validateControlMarker(ServerLevel level, LivingEntity target) {
      CompoundTag persistent = target.getPersistentData();
      if (!persistent.m_128403_("teldavo_cultivation.water_prison.controller")) {
         return false;
      } else {
         UUID prisonId = persistent.m_128342_("teldavo_cultivation.water_prison.controller");
         Entity controller = level.m_8791_(prisonId);
         if (controller instanceof WaterPrisonEntity) {
            WaterPrisonEntity prison = (WaterPrisonEntity)controller;
            if (prison.isPrisonActive() && target.m_20148_().equals(prison.targetUuid())) {
               persistent.m_128473_("teldavo_cultivation.water_prison.missing_since");
               return true;
            }
         }

         if (controller != null) {
            clearControlMarker(target);
            return false;
         } else {
            // The prison entity may be temporarily unloaded; keep the marker for a short grace period.
            long now = level.m_46467_();
            // The first miss stamps the current time and still reports the entity as imprisoned.
            if (!persistent.m_128441_("teldavo_cultivation.water_prison.missing_since")) {
               persistent.m_128356_("teldavo_cultivation.water_prison.missing_since", now);
               return true;
            } else {
               long missingSince = persistent.m_128454_("teldavo_cultivation.water_prison.missing_since");
               // The window is inclusive. With a stamp at 1000, checks at 1040 still return true,
               // and the first check at 1041 or later clears the marker. A time value lower than
               // the stamp gives a negative difference and also stays inside.
               if (now - missingSince <= 40L) {
                  return true;
               } else {
                  clearControlMarker(target);
                  return false;
               }
            }
         }
      }
   }

   /**
    * Removes all four keys and, if the target was recorded as a mob, restores its saved no-AI
    * value; both flags are read before the keys go. For a mob under time stasis the value is
    * passed to overrideFrozenMobNoAiRestore instead of being set directly. hasMobAi is the stored
    * flag rather than a fresh instanceof check, so a marker set on a non-mob never changes AI
    * state.
    */
   private static void clearControlMarker(LivingEntity target) {
      CompoundTag persistent = target.getPersistentData();
      boolean hasMobAi = persistent.m_128471_("teldavo_cultivation.water_prison.has_mob_ai");
      boolean originalNoAi = persistent.m_128471_("teldavo_cultivation.water_prison.original_no_ai");
      persistent.m_128473_("teldavo_cultivation.water_prison.controller");
      persistent.m_128473_("teldavo_cultivation.water_prison.missing_since");
      persistent.m_128473_("teldavo_cultivation.water_prison.has_mob_ai");
      persistent.m_128473_("teldavo_cultivation.water_prison.original_no_ai");
      if (hasMobAi && target instanceof Mob) {
         Mob mob = (Mob)target;
         if (TimeStasisHandler.isEntityStopped(mob)) {
            TimeStasisHandler.overrideFrozenMobNoAiRestore(mob, originalNoAi);
         } else {
            mob.m_21557_(originalNoAi);
         }
      }

   }

   /**
    * Cancels melee attacks started by an imprisoned player, at HIGHEST priority so later listeners
    * see the event already canceled.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void onAttackEntity(AttackEntityEvent event) {
      if (isImprisoned(event.getEntity())) {
         event.setCanceled(true);
      }
   }

   /**
    * Validates the marker each tick for any entity that carries a controller key, when the level's
    * f_46443_ is false, so markers whose prison vanished expire even when nothing else asks.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void onLivingTick(LivingEvent.LivingTickEvent event) {
      if (!event.getEntity().m_9236_().f_46443_) {
         CompoundTag persistent = event.getEntity().getPersistentData();
         if (persistent.m_128403_("teldavo_cultivation.water_prison.controller")) {
            // Called for its side effect: stale markers get cleared during validation.
            isImprisoned(event.getEntity());
         }
      }
   }

   /**
    * Cancels damage whose actor, as resolved by SoulStateHandler, is imprisoned; a null actor is
    * never imprisoned, so such damage passes.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void onLivingAttack(LivingAttackEvent event) {
      Entity actor = SoulStateHandler.resolveDamageActor(event.getSource());
      if (isImprisoned(actor)) {
         event.setCanceled(true);
      }
   }

   /**
    * Cancels a lightning strike on a living entity that a prison protects.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void onEntityStruckByLightning(EntityStruckByLightningEvent event) {
      if (event.getEntity() instanceof LivingEntity target) {
         Level targetLevel = target.m_9236_();
         if (targetLevel instanceof ServerLevel level) {
            if (WaterPrisonHandler.isProtectedByPrisonFromLightning(level, target, event.getLightning())) {
               event.setCanceled(true);
            }
         }
      }
   }

   /**
    * Once a bolt has been absorbed for a target, later strike events from that bolt stay canceled
    * even after the prison is gone. Otherwise an active prison both cancels this strike and
    * records the target on the bolt.
    */
   private static boolean isProtectedByPrisonFromLightning(ServerLevel level, LivingEntity target, LightningBolt lightning) {
      UUID targetUuid = target.m_20148_();
      if (wasVanillaLightningAbsorbed(lightning, targetUuid)) {
         return true;
      } else if (findActivePrison(level, target) == null) {
         return false;
      } else {
         markVanillaLightningAbsorbed(lightning, targetUuid);
         return true;
      }
   }

   /**
    * Adds the UUID string as a true entry in the bolt's absorbed-targets compound, then puts the
    * compound back into the bolt's data. Null arguments do nothing.
    */
   public static void markVanillaLightningAbsorbed(LightningBolt lightning, @Nullable UUID targetUuid) {
      if (lightning != null && targetUuid != null) {
         CompoundTag persistentData = lightning.getPersistentData();
         CompoundTag absorbedTargets = persistentData.m_128469_("teldavo_cultivation.water_prison.absorbed_targets");
         absorbedTargets.m_128379_(targetUuid.toString(), true);
         persistentData.m_128365_("teldavo_cultivation.water_prison.absorbed_targets", absorbedTargets);
      }
   }

   /**
    * Looks up the target's UUID string in the bolt's absorbed-targets compound.
    */
   private static boolean wasVanillaLightningAbsorbed(LightningBolt lightning, UUID targetUuid) {
      CompoundTag absorbedTargets = lightning.getPersistentData().m_128469_("teldavo_cultivation.water_prison.absorbed_targets");
      return absorbedTargets.m_128471_(targetUuid.toString());
   }

   /**
    * Cancels block left-clicks by an imprisoned player.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
      if (isImprisoned(event.getEntity())) {
         event.setCanceled(true);
      }
   }

   /**
    * When the level's f_46443_ is false, refuses to add a projectile while its owner is
    * imprisoned; ownerless projectiles pass.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void onEntityJoin(EntityJoinLevelEvent event) {
      if (!event.getLevel().f_46443_) {
         if (event.getEntity() instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            if (isImprisoned(owner)) {
               event.setCanceled(true);
            }
         }

      }
   }

   /**
    * Drops every prison aimed at the dying entity in its level and clears its marker.
    */
   @SubscribeEvent
   public static void onLivingDeath(LivingDeathEvent event) {
      Level entityLevel = event.getEntity().m_9236_();
      if (entityLevel instanceof ServerLevel level) {
         discardPrisonsForTarget(level, event.getEntity().m_20148_());
      }

   }

   /**
    * Sweeps every level of the server, not only the player's current one, for prisons aimed at the
    * leaving player.
    */
   @SubscribeEvent
   public static void onPlayerLoggedOut(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         discardAcrossServer(player.m_20194_(), player.m_20148_());
      }

   }

   /**
    * After the change the player sits in a new level, so prisons aimed at the player are removed
    * from all levels, including the one left.
    */
   @SubscribeEvent
   public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         discardAcrossServer(player.m_20194_(), player.m_20148_());
      }

   }

   /**
    * Sweeps only the level the entity is in when the event fires.
    */
   @SubscribeEvent
   public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
      if (event.getEntity() instanceof LivingEntity living) {
         Level livingLevel = living.m_9236_();
         if (livingLevel instanceof ServerLevel level) {
            discardPrisonsForTarget(level, living.m_20148_());
         }
      }

   }

   /**
    * Applies discardPrisonsForTarget to each level from m_129785_; a null server does nothing.
    */
   private static void discardAcrossServer(@Nullable MinecraftServer server, UUID targetUuid) {
      if (server != null) {
         Iterator iterator = server.m_129785_().iterator();

         while(iterator.hasNext()) {
            ServerLevel level = (ServerLevel)iterator.next();
            discardPrisonsForTarget(level, targetUuid);
         }

      }
   }

   /**
    * Preferred target measured from m_146892_. It is accepted only if canCastAtTarget passes, and
    * then the segment ends at the target center, which is also the contact point.
    */
   @Nullable
   private static PrimarySelection selectPreferredPrimary(LivingEntity caster, LivingEntity target) {
      if (!canCastAtTarget(caster, target)) {
         return null;
      } else {
         Vec3 start = caster.m_146892_();
         Vec3 contact = centerOf(target);
         return new PrimarySelection(target, start, contact, contact);
      }
   }

   /**
    * Preferred target measured from an explicit origin. Null or non-finite origins and invalid
    * targets are rejected, as are targets whose center is more than 18 blocks from origin (squared
    * limit 324.000001). The path must also pass TalismanProjectileSupport.isMotionPathLoaded. No
    * block or barrier check happens here; resolveSegment does that later.
    */
   @Nullable
   private static PrimarySelection selectPreferredPrimary(LivingEntity caster, @Nullable LivingEntity target, Vec3 origin) {
      if (caster != null && target != null && origin != null && Double.isFinite(origin.f_82479_) && Double.isFinite(origin.f_82480_) && Double.isFinite(origin.f_82481_)) {
         if (!isCombatValidTarget(caster, target)) {
            return null;
         } else {
            Vec3 contact = centerOf(target);
            if (origin.m_82557_(contact) > 324.000001D) {
               return null;
            } else {
               Level casterLevel = caster.m_9236_();
               if (casterLevel instanceof ServerLevel) {
                  ServerLevel level = (ServerLevel)casterLevel;
                  return !TalismanProjectileSupport.isMotionPathLoaded(level, origin, contact) ? null : new PrimarySelection(target, origin, contact, contact);
               } else {
                  return null;
               }
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Sweeps an 18-block segment along m_20154_ from m_146892_. Candidates come from the segment's
    * box grown by 1 and must pass isCombatValidTarget. Each candidate's box is grown by 0.35 and
    * clipped against the segment, and the nearest entry point wins. The selection keeps the full
    * 18-block end, with the clipped point as the target contact.
    */
   @Nullable
   private static PrimarySelection findCrosshairPrimary(LivingEntity caster, ServerLevel level) {
      Vec3 start = caster.m_146892_();
      Vec3 direction = safeDirection(caster.m_20154_());
      if (direction == null) {
         return null;
      } else {
         Vec3 end = start.m_82549_(direction.m_82490_(18.0D));
         AABB scan = (new AABB(start, end)).m_82400_(1.0D);
         LivingEntity best = null;
         Vec3 bestContact = null;
         double bestDistanceSqr = Double.POSITIVE_INFINITY;
         Iterator iterator = level.m_6443_(LivingEntity.class, scan, (entity) -> {
            return isCombatValidTarget(caster, entity);
         }).iterator();

         while(iterator.hasNext()) {
            LivingEntity candidate = (LivingEntity)iterator.next();
            // An empty clip means the segment misses the candidate's grown box even though the
            // candidate lay inside the scan box.
            Optional<Vec3> contact = candidate.m_20191_().m_82400_(0.35D).m_82371_(start, end);
            if (!contact.isEmpty()) {
               // Example: contacts at squared distances 25.0 and 25.0000005 tie within 1.0E-6, so
               // the lower m_19879_ keeps the spot, while 24.9 would win outright.
               double distanceSqr = start.m_82557_((Vec3)contact.get());
               // Nearest contact wins; ties go to the lower entity id.
               boolean better = distanceSqr < bestDistanceSqr - 1.0E-6D || Math.abs(distanceSqr - bestDistanceSqr) <= 1.0E-6D && (best == null || candidate.m_19879_() < best.m_19879_());
               if (better) {
                  best = candidate;
                  bestContact = (Vec3)contact.get();
                  bestDistanceSqr = distanceSqr;
               }
            }
         }

         return best == null ? null : new PrimarySelection(best, start, end, bestContact);
      }
   }

   /**
    * Finds what the spell meets first on the segment. The first solid block and the first spell
    * barrier are found independently, then compared by their fraction along the segment. A solid
    * block at or before both the target and the barrier wins, and it becomes a SECT_DOME hit only
    * if it is the barrier dome's shell and that dome accepts the hit. Otherwise a barrier at or
    * before the target that accepts the hit stops the spell, while one that declines lets the
    * spell reach the target.
    */
   private static SegmentResolution resolveSegment(ServerLevel level, LivingEntity caster, PrimarySelection primary, float damage) {
      Vec3 start = primary.start();
      Vec3 end = primary.end();
      Vec3 targetContact = primary.targetContact();
      BlockHitResult solid = firstSolidBlock(level, start, end, caster);
      SectProtectionDomeHandler.BarrierHit barrier = SectProtectionDomeHandler.findSpellBarrier(level, caster, start, end);
      if (solidContactWins(start, end, targetContact, solid, barrier)) {
         if (isSelectedDomeShell(level, solid, barrier) && SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, damage, caster)) {
            return new SegmentResolution(WaterPrisonHandler.SegmentKind.SECT_DOME, solid.m_82450_());
         } else {
            return new SegmentResolution(WaterPrisonHandler.SegmentKind.SOLID_BLOCK, solid.m_82450_());
         }
      } else {
         // Example: with start (0,0,0), end (0,0,18) and the target contact at z 9, the target
         // fraction is 0.5, so a barrier at fraction 0.4 is tried and one at 0.6 is not.
         double targetFraction = segmentFraction(start, end, targetContact);
         double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
         // A null barrier has fraction infinity, so the && stops before consumeSpellBarrierHit is
         // called with it.
         if (barrierFraction <= targetFraction + 1.0E-6D && SectProtectionDomeHandler.consumeSpellBarrierHit(level, barrier, damage, caster)) {
            return new SegmentResolution(barrier.isPersonalShield() ? WaterPrisonHandler.SegmentKind.PERSONAL_SHIELD : WaterPrisonHandler.SegmentKind.SECT_DOME, barrier.hitPos());
         } else {
            return new SegmentResolution(WaterPrisonHandler.SegmentKind.TARGET, targetContact);
         }
      }
   }

   /**
    * Ties go to the solid block: a block at fraction 0.5 beats a target or barrier also at 0.5, or
    * within 1.0E-6 of it.
    */
   private static boolean solidContactWins(Vec3 start, Vec3 end, Vec3 targetContact, @Nullable BlockHitResult solid, @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
      if (solid == null) {
         return false;
      } else {
         double solidFraction = segmentFraction(start, end, solid.m_82450_());
         double targetFraction = segmentFraction(start, end, targetContact);
         double barrierFraction = barrier == null ? Double.POSITIVE_INFINITY : barrier.fraction();
         return solidFraction <= targetFraction + 1.0E-6D && solidFraction <= barrierFraction + 1.0E-6D;
      }
   }

   /**
    * True when the solid block belongs to the same sect dome as the barrier. That holds if the
    * dome lists the block's m_121878_ key as a protected shell, or if domeOwningProtectedShell
    * returns that same dome instance, compared by reference. Personal shields and barriers without
    * a dome never count.
    */
   private static boolean isSelectedDomeShell(ServerLevel level, @Nullable BlockHitResult solid, @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
      if (solid != null && barrier != null && !barrier.isPersonalShield() && barrier.dome() != null) {
         BlockPos pos = solid.m_82425_();
         if (barrier.dome().isProtectedShellBlock(pos.m_121878_())) {
            return true;
         } else {
            return SectProtectionDomeHandler.domeOwningProtectedShell(level, pos) == barrier.dome();
         }
      } else {
         return false;
      }
   }

   /**
    * Ray-casts from start to end against collider shapes, ignoring fluids, and steps through
    * personal-shield and sect-protection barrier blocks, which leaves those to the barrier logic.
    * Returns the first other block hit. It returns null on a miss, when the step cannot go on,
    * when the next point would reach or pass end, or after the skip limit.
    */
   @Nullable
   private static BlockHitResult firstSolidBlock(ServerLevel level, Vec3 start, Vec3 end, LivingEntity caster) {
      Vec3 cursor = start;
      Vec3 direction = safeDirection(end.m_82546_(start));
      if (direction == null) {
         return null;
      } else {
         // Barrier blocks are stepped through so only real solid blocks stop the ray.
         for(int skipped = 0; skipped <= 64; ++skipped) {
            BlockHitResult hit = level.m_45547_(new ClipContext(cursor, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (hit.m_6662_() == HitResult.Type.MISS) {
               return null;
            }

            BlockPos pos = hit.m_82425_();
            if (!isTransientBarrierBlock(level, pos)) {
               return hit;
            }

            Vec3 next = advancePastBarrierBlock(hit, end, direction);
            if (next == null) {
               return null;
            }

            // Stops once the next cursor is no closer to start than end is, so the ray never
            // extends past the segment.
            if (start.m_82557_(next) >= start.m_82557_(end)) {
               return null;
            }

            cursor = next;
         }

         return null;
      }
   }

   /**
    * Barrier blocks of both formation kinds are transparent to the solid-block ray.
    */
   private static boolean isTransientBarrierBlock(ServerLevel level, BlockPos pos) {
      Block block = level.m_8055_(pos).m_60734_();
      return block instanceof PersonalSpiritShieldBarrierBlock || block instanceof SectProtectionBarrierBlock;
   }

   /**
    * Moves from a barrier face to just past the far side of that block along the ray. The point is
    * nudged 1.0E-4 inside, and the smallest exit fraction across the three axes, capped at 1,
    * gives where the remaining travel leaves the unit block. Example: entering block x 3..4 at x
    * 3.0 with end at x 8 gives inside x 3.0001, travel 4.9999, exit fraction about 0.19998, and a
    * result at x 4.0001. Remaining travel shorter than 1.0E-4 returns null.
    */
   @Nullable
   private static Vec3 advancePastBarrierBlock(BlockHitResult hit, Vec3 end, Vec3 direction) {
      Vec3 inside = hit.m_82450_().m_82549_(direction.m_82490_(1.0E-4D));
      Vec3 travel = end.m_82546_(inside);
      if (travel.m_82556_() < 1.0E-8D) {
         return null;
      } else {
         BlockPos pos = hit.m_82425_();
         double exitFraction = 1.0D;
         exitFraction = Math.min(exitFraction, positiveExitFraction(inside.f_82479_, travel.f_82479_, (double)pos.m_123341_(), (double)pos.m_123341_() + 1.0D));
         exitFraction = Math.min(exitFraction, positiveExitFraction(inside.f_82480_, travel.f_82480_, (double)pos.m_123342_(), (double)pos.m_123342_() + 1.0D));
         exitFraction = Math.min(exitFraction, positiveExitFraction(inside.f_82481_, travel.f_82481_, (double)pos.m_123343_(), (double)pos.m_123343_() + 1.0D));
         if (Double.isFinite(exitFraction) && !(exitFraction < 0.0D) && !(exitFraction > 1.0D)) {
            return inside.m_82549_(travel.m_82490_(exitFraction)).m_82549_(direction.m_82490_(1.0E-4D));
         } else {
            return null;
         }
      }
   }

   /**
    * Fraction of delta needed to reach the block face ahead on one axis. Moving up uses maximum
    * and moving down uses minimum; near-zero motion gives infinity, so that axis never limits.
    * Example: coordinate 3.2, delta 5, maximum 4 gives 0.16. Negative results clamp to 0.
    */
   private static double positiveExitFraction(double coordinate, double delta, double minimum, double maximum) {
      if (delta > 1.0E-6D) {
         return Math.max(0.0D, (maximum - coordinate) / delta);
      } else if (delta < -1.0E-6D) {
         return Math.max(0.0D, (minimum - coordinate) / delta);
      } else {
         return Double.POSITIVE_INFINITY;
      }
   }

   /**
    * Target gate shared by selection and hit. The target must not be the caster and must share the
    * same level object. It must pass m_6084_ and m_6087_ and fail m_213877_ and m_5833_, must not
    * be time-stopped, and must be allowed by both the soul-state and the sect rules. A null caster
    * or target gives false.
    */
   private static boolean isCombatValidTarget(LivingEntity caster, LivingEntity target) {
      return caster != null && target != null && target != caster && target.m_9236_() == caster.m_9236_() && target.m_6084_() && !target.m_213877_() && !target.m_5833_() && target.m_6087_() && !TimeStasisHandler.isEntityStopped(target) && SoulStateHandler.canOrdinaryAffect(caster, target) && SectCombatHandler.canTargetOffensiveEffect(caster, target);
   }

   /**
    * Compares the squared distance from m_146892_ to the target center against 18 squared plus
    * 1.0E-6.
    */
   private static boolean isWithinRange(LivingEntity caster, LivingEntity target) {
      return caster.m_146892_().m_82557_(centerOf(target)) <= 324.000001D;
   }

   /**
    * Point half of m_20206_ above m_20182_, used as both the range anchor and the contact for
    * preferred targets.
    */
   private static Vec3 centerOf(LivingEntity entity) {
      return entity.m_20182_().m_82520_(0.0D, (double)entity.m_20206_() * 0.5D, 0.0D);
   }

   /**
    * Returns a unit vector, or null for null, non-finite or near-zero input (squared length under
    * 1.0E-12), so callers can fall back instead of normalizing a zero vector.
    */
   @Nullable
   private static Vec3 safeDirection(Vec3 direction) {
      if (direction != null && Double.isFinite(direction.f_82479_) && Double.isFinite(direction.f_82480_) && Double.isFinite(direction.f_82481_) && !(direction.m_82556_() < 1.0E-12D)) {
         return direction.m_82541_();
      } else {
         return null;
      }
   }

   /**
    * Projects point onto the start-to-end segment and clamps the result to 0..1. Example: start
    * (0,0,0), end (0,0,18), point (1,0,9) gives dot 162 over length squared 324, which is 0.5. A
    * degenerate segment returns 0, which places every point at the start.
    */
   private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
      Vec3 travel = end.m_82546_(start);
      double lengthSqr = travel.m_82556_();
      if (lengthSqr < 1.0E-12D) {
         return 0.0D;
      } else {
         return Math.max(0.0D, Math.min(1.0D, point.m_82546_(start).m_82526_(travel) / lengthSqr));
      }
   }

   /**
    * Seed from m_188502_ on the caster's m_217043_ value; zero is replaced by the fallback, so the
    * particle curl always draws on a non-zero seed.
    */
   private static int nextVisualSeed(@Nullable LivingEntity caster) {
      int seed = caster == null ? 1464881747 : caster.m_217043_().m_188502_();
      return seed == 0 ? 1464881747 : seed;
   }

   /**
    * Plays the cast sound and particles in front of the caster. An unusable direction falls back
    * to the caster's m_20154_ and then to +Z. reachedTarget only changes the pitch, 1.18 instead
    * of 1.42.
    */
   private static void playCastPresentation(ServerLevel level, LivingEntity caster, Vec3 direction, int seed, boolean reachedTarget) {
      Vec3 safe = safeDirection(direction);
      if (safe == null) {
         safe = safeDirection(caster.m_20154_());
      }

      if (safe == null) {
         safe = new Vec3(0.0D, 0.0D, 1.0D);
      }

      // Offset 0.62 along the direction and 0.22 down from m_146892_.
      Vec3 hand = caster.m_146892_().m_82549_(safe.m_82490_(0.62D)).m_82520_(0.0D, -0.22D, 0.0D);
      SoundSource source = soundSource(caster);
      level.m_6263_((Player)null, hand.f_82479_, hand.f_82480_, hand.f_82481_, SoundEvents.f_11778_, source, 0.46F, reachedTarget ? 1.18F : 1.42F);

      // Four mist puffs at 0.18, 0.43, 0.68 and 0.93 along the direction. Each reads a 4-bit slice
      // of the seed at bits 0, 5, 10 and 15, mapped to a curl of -0.015 to 0.015, and the speed is
      // 0.02 plus its magnitude. So a slice of 0 or 15 gives 0.035 and a slice of 7 gives 0.021.
      for(int i = 0; i < 4; ++i) {
         double distance = 0.18D + (double)i * 0.25D;
         Vec3 point = hand.m_82549_(safe.m_82490_(distance));
         double curl = ((double)(seed >>> i * 5 & 15) - 7.5D) * 0.002D;
         level.m_8767_((SimpleParticleType)ModParticles.WAVE_MIST.get(), point.f_82479_, point.f_82480_, point.f_82481_, 2, 0.08D, 0.08D, 0.08D, 0.02D + Math.abs(curl));
      }

      level.m_8767_((SimpleParticleType)ModParticles.WAVE_FOAM_FLECK.get(), hand.f_82479_, hand.f_82480_, hand.f_82481_, 5, 0.16D, 0.12D, 0.16D, 0.04D);
   }

   /**
    * Solid blocks get one sound at pitch 0.72, while shields and domes share another at 1.62; both
    * play seven foam flecks at the contact.
    */
   private static void playBlockedContact(ServerLevel level, LivingEntity caster, Vec3 contact, SegmentKind kind) {
      level.m_6263_((Player)null, contact.f_82479_, contact.f_82480_, contact.f_82481_, kind == WaterPrisonHandler.SegmentKind.SOLID_BLOCK ? SoundEvents.f_11773_ : SoundEvents.f_144243_, soundSource(caster), 0.48F, kind == WaterPrisonHandler.SegmentKind.SOLID_BLOCK ? 0.72F : 1.62F);
      level.m_8767_((SimpleParticleType)ModParticles.WAVE_FOAM_FLECK.get(), contact.f_82479_, contact.f_82480_, contact.f_82481_, 7, 0.2D, 0.2D, 0.2D, 0.05D);
   }

   /**
    * Sound at the target's mid-height when a prison spawns.
    */
   private static void playPrisonEstablished(ServerLevel level, LivingEntity caster, LivingEntity target) {
      level.m_6263_((Player)null, target.m_20185_(), target.m_20186_() + (double)target.m_20206_() * 0.5D, target.m_20189_(), SoundEvents.f_11767_, soundSource(caster), 0.72F, 1.32F);
   }

   /**
    * Player casters use the PLAYERS category; any other caster uses HOSTILE.
    */
   private static SoundSource soundSource(LivingEntity caster) {
      return caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
   }

   /**
    * Outcome of a cast. attemptedDamage is 0 for the empty results and for zero damage, and
    * otherwise holds the pre-evolution damage. targetId is set once a primary target was chosen.
    * prison is non-null only for IMPRISONED and ALREADY_IMPRISONED.
    */
   public static record CastResult(StopReason stopReason, int visualSeed, float attemptedDamage, @Nullable UUID targetId, @Nullable WaterPrisonEntity prison) {
      /**
       * Also requires a prison reference, and ALREADY_IMPRISONED does not count.
       */
      public boolean imprisoned() {
         return this.stopReason == WaterPrisonHandler.StopReason.IMPRISONED && this.prison != null;
      }

      /**
       * Only NO_TARGET counts as empty; CASTER_LOCKED does not.
       */
      public boolean emptyCast() {
         return this.stopReason == WaterPrisonHandler.StopReason.NO_TARGET;
      }

      private static CastResult empty(StopReason reason, int seed) {
         return new CastResult(reason, seed, 0.0F, (UUID)null, (WaterPrisonEntity)null);
      }

      @Nullable
      public UUID targetId() {
         return this.targetId;
      }

      @Nullable
      public WaterPrisonEntity prison() {
         return this.prison;
      }
   }

   public static enum StopReason {
      IMPRISONED,
      CONTROL_IMMUNE,
      ALREADY_IMPRISONED,
      NO_TARGET,
      CASTER_LOCKED,
      SOLID_BLOCK,
      PERSONAL_SHIELD,
      SECT_DOME,
      INVALID_TARGET,
      DAMAGE_REJECTED,
      TARGET_DIED,
      SPAWN_REJECTED;
   }

   /**
    * What the segment met first; every kind except TARGET has a StopReason of the same name.
    */
   private static enum SegmentKind {
      TARGET,
      SOLID_BLOCK,
      PERSONAL_SHIELD,
      SECT_DOME;

      /**
       * TARGET falls to the default and maps to IMPRISONED, but resolveSelectedCast asks for a
       * reason only when the kind is not TARGET.
       */
      private StopReason stopReason() {
         StopReason reason;
         switch (this) {
            case SOLID_BLOCK:
               reason = WaterPrisonHandler.StopReason.SOLID_BLOCK;
               break;
            case PERSONAL_SHIELD:
               reason = WaterPrisonHandler.StopReason.PERSONAL_SHIELD;
               break;
            case SECT_DOME:
               reason = WaterPrisonHandler.StopReason.SECT_DOME;
               break;
            default:
               reason = WaterPrisonHandler.StopReason.IMPRISONED;
         }

         return reason;
      }
   }

   /**
    * Kind plus the point where the spell stopped or reached the target.
    */
   private static record SegmentResolution(SegmentKind kind, Vec3 contact) {
      private StopReason stopReason() {
         return this.kind.stopReason();
      }
   }

   /**
    * Chosen target with its segment. From the sweep, end is the full 18-block point and
    * targetContact is the clip point; for preferred targets, end and targetContact are both the
    * target center.
    */
   private static record PrimarySelection(LivingEntity target, Vec3 start, Vec3 end, Vec3 targetContact) {
   }
}
