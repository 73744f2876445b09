/*
 * Resolves a water prison cast on the server. A primary target comes from the caster's look ray or
 * from a supplied target. The segment to that target is traced for solid blocks and barriers,
 * water spell damage is applied, and a WaterPrisonEntity is spawned to hold the target. A control
 * marker in the target's persistent data names the controlling prison and stores a mob's prior AI
 * flag, and validateControlMarker keeps that marker for a short grace window when the prison
 * cannot be found. Forge listeners read the marker to cancel actions by an imprisoned entity,
 * cancel lightning on held targets, and discard prisons on death, logout and dimension travel.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.block.formation.PersonalSpiritShieldBarrierBlock;
import com.teldavo.cultivation.block.formation.SectProtectionBarrierBlock;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionBundle;
import com.teldavo.cultivation.entity.WaterPrisonEntity;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileSupport;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.registry.ModParticles;
import com.teldavo.cultivation.talisman.TalismanEvolutionHitRuntime;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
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
     * Reach in blocks. Range tests compare squared distances against RANGE * RANGE (324) plus
     * CONTACT_EPSILON, so a target centre exactly 18 blocks away still counts.
     */
    public static final double RANGE = 18.0D;
    /**
     * Each candidate's hitbox is grown by this much on every side before the look ray is clipped
     * against it, so a ray passing within 0.35 blocks of a hitbox still selects it.
     */
    private static final double TARGET_INFLATION = 0.35D;
    /**
     * Tolerance for squared-distance and segment-fraction comparisons. It also sets the threshold
     * below which an axis delta counts as zero in positiveExitFraction.
     */
    private static final double CONTACT_EPSILON = 1.0E-6D;
    /**
     * Small step along the ray that moves a point into a barrier block and then out past its far
     * face, so the next clip does not strike the same face again.
     */
    private static final double RAY_ADVANCE_EPSILON = 1.0E-4D;
    /**
     * Cap on barrier blocks that firstSolidBlock steps through; its loop makes at most 65 clips
     * before giving up with no hit.
     */
    private static final int MAX_BARRIER_BLOCK_SKIPS = 64;
    /**
     * Substituted by nextVisualSeed when there is no caster or the random draw is zero, so a
     * visual seed is never zero.
     */
    private static final int NON_ZERO_SEED_FALLBACK = 1464881747;

    /**
     * The first four keys form the control marker on the target: the controlling prison's UUID,
     * the time the prison was first found missing, whether a mob AI baseline was stored, and that
     * baseline. establishControlMarker writes them together and clearControlMarker removes all
     * four.
     */
    private static final String CONTROL_PRISON_KEY = "teldavo_cultivation.water_prison.controller";
    private static final String CONTROL_MISSING_SINCE_KEY = "teldavo_cultivation.water_prison.missing_since";
    private static final String CONTROL_HAS_MOB_AI_KEY = "teldavo_cultivation.water_prison.has_mob_ai";
    private static final String CONTROL_ORIGINAL_NO_AI_KEY = "teldavo_cultivation.water_prison.original_no_ai";
    /**
     * Nested tag on a LightningBolt's persistent data that maps target UUID strings to true,
     * recording which targets this bolt was absorbed for.
     */
    private static final String LIGHTNING_ABSORBED_TARGETS_KEY = "teldavo_cultivation.water_prison.absorbed_targets";

    /**
     * No instances; everything is reached through static methods and event callbacks.
     */
    private WaterPrisonHandler() {
    }

    public static CastResult cast(LivingEntity caster) {
        return cast(caster, null);
    }

    /**
     * Casts from the caster's eyes. Passing Float.NaN as the snapshot makes resolveSelectedCast
     * compute damage from SpellScalingHelper. The visual seed is drawn before any check, so every
     * result, including early failures, carries one.
     */
    public static CastResult cast(LivingEntity caster, @Nullable LivingEntity preferredTarget) {
        int visualSeed = nextVisualSeed(caster);
        // A null caster, one failing the m_6084_ or m_213877_ checks, or one outside a ServerLevel
        // yields NO_TARGET with no sound or particles, because presentation needs a ServerLevel.
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
        }
        // A caster under time stasis, spirit lock or its own water prison cannot cast; this
        // reports CASTER_LOCKED rather than NO_TARGET.
        if (TimeStasisHandler.isEntityStopped(caster)
                || SpiritLockHandler.isEntityLocked(caster)
                || isImprisoned(caster)) {
            return CastResult.empty(StopReason.CASTER_LOCKED, visualSeed);
        }

        // A preferred target must pass every canCastAtTarget check, including range and the block
        // test. The crosshair path instead picks the nearest valid entity that the look ray
        // touches.
        PrimarySelection primary = preferredTarget == null
                ? findCrosshairPrimary(caster, level)
                : selectPreferredPrimary(caster, preferredTarget);
        if (primary == null) {
            // A miss still plays the cast effects along the look direction with reachedTarget
            // false, so an empty cast is seen and heard.
            playCastPresentation(level, caster, caster.m_20154_(), visualSeed, false);
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
        }
        return resolveSelectedCast(level, caster, primary, visualSeed, Float.NaN, null);
    }

    public static CastResult castFromOrigin(LivingEntity caster, @Nullable LivingEntity preferredTarget,
            Vec3 origin, float damageSnapshot) {
        return castFromOrigin(caster, preferredTarget, origin, damageSnapshot, null);
    }

    /**
     * Casts from an arbitrary origin with a fixed damage snapshot and optional talisman hit
     * effects. Selection measures from origin, and the primary's start is origin, so
     * resolveSegment traces blocks and barriers from there rather than from the caster's eyes.
     */
    public static CastResult castFromOrigin(LivingEntity caster, @Nullable LivingEntity preferredTarget,
            Vec3 origin, float damageSnapshot, @Nullable TalismanEvolutionBundle hitEffects) {
        int visualSeed = nextVisualSeed(caster);
        if (caster == null || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel level)) {
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
        }
        if (TimeStasisHandler.isEntityStopped(caster)
                || SpiritLockHandler.isEntityLocked(caster)
                || isImprisoned(caster)) {
            return CastResult.empty(StopReason.CASTER_LOCKED, visualSeed);
        }

        // Unlike cast, a preferred target that is null or fails selection is not replaced by a
        // crosshair search; the cast simply ends with NO_TARGET.
        PrimarySelection primary = selectPreferredPrimary(caster, preferredTarget, origin);
        if (primary == null) {
            // The miss presentation still follows the caster's look direction even though the cast
            // was measured from origin.
            playCastPresentation(level, caster, caster.m_20154_(), visualSeed, false);
            return CastResult.empty(StopReason.NO_TARGET, visualSeed);
        }
        return resolveSelectedCast(level, caster, primary, visualSeed, damageSnapshot, hitEffects);
    }

    /**
     * Shared tail of both cast paths: settles the damage, traces the segment for blockers, and
     * only on a clear path hands off to applyTarget.
     */
    private static CastResult resolveSelectedCast(ServerLevel level, LivingEntity caster,
            PrimarySelection primary, int visualSeed, float damageSnapshot,
            @Nullable TalismanEvolutionBundle hitEffects) {
        // A finite snapshot is used as given but clamped to at least 0; NaN, or an infinite value,
        // falls back to the caster's scaled WATER_PRISON damage. For example, a snapshot of -3
        // becomes 0 and is rejected below.
        float damage = Float.isFinite(damageSnapshot)
                ? Math.max(0.0F, damageSnapshot)
                : SpellScalingHelper.scaledDamageFloat(
                        caster, Spell.WATER_PRISON, Spell.WATER_PRISON.damage());
        // Zero damage ends the cast before any tracing, with DAMAGE_REJECTED and attemptedDamage
        // 0.
        if (damage <= 0.0F) {
            playCastPresentation(level, caster, primary.targetContact().m_82546_(primary.start()),
                    visualSeed, false);
            return new CastResult(StopReason.DAMAGE_REJECTED, visualSeed, 0.0F,
                    primary.target().m_20148_(), null);
        }

        // This talisman-modified value is only what a barrier is asked to absorb in
        // resolveSegment; applyTarget computes its own modified value from the base damage, and
        // CastResult records the base value.
        float segmentDamage = hitEffects == null
                ? damage
                : TalismanEvolutionHitRuntime.modifyDamage(hitEffects, primary.target(), damage);
        SegmentResolution segment = resolveSegment(level, caster, primary, segmentDamage);
        // Any kind other than TARGET means a solid block, personal shield or sect dome stopped the
        // spell at segment.contact, and the stop reason is taken from that kind.
        if (segment.kind() != SegmentKind.TARGET) {
            playBlockedContact(level, caster, segment.contact(), segment.kind());
            playCastPresentation(level, caster, segment.contact().m_82546_(primary.start()),
                    visualSeed, false);
            return new CastResult(segment.stopReason(), visualSeed, damage,
                    primary.target().m_20148_(), null);
        }

        return applyTarget(level, caster, primary, damage, visualSeed, hitEffects);
    }

    /**
     * Runs the hit on a reached target in a fixed order: validity and sect checks, personal shield
     * interception, damage, control immunity, an existing prison, and finally spawning a new
     * prison. Damage lands before the immunity checks, so a warded or immune target is still hurt
     * but not held.
     */
    private static CastResult applyTarget(ServerLevel level, LivingEntity caster,
            PrimarySelection primary, float damage, int visualSeed,
            @Nullable TalismanEvolutionBundle hitEffects) {
        LivingEntity target = primary.target();
        Vec3 targetCenter = centerOf(target);
        // Origin casts reach this point having passed only isCombatValidTarget, so this is the
        // first call to SectCombatHandler.canApplyOffensiveEffect on that path.
        if (!isCombatValidTarget(caster, target)
                || !SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
            playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
            return new CastResult(StopReason.INVALID_TARGET, visualSeed, damage,
                    target.m_20148_(), null);
        }

        // Recomputed from the base damage rather than reusing the segment value from
        // resolveSelectedCast.
        float evolvedDamage = hitEffects == null
                ? damage
                : TalismanEvolutionHitRuntime.modifyDamage(hitEffects, target, damage);
        // A true return means the target's personal spirit shield took the hit. No damage is
        // applied, and the cast ends with PERSONAL_SHIELD after the blocked-contact effects.
        if (PersonalSpiritShieldHandler.interceptDirectSpellHit(target, targetCenter,
                evolvedDamage, caster, null,
                SpellDamageSourceHelper.markOrigin(SpellDamageSourceHelper.directSpell(caster, SpellElement.WATER),
                Spell.WATER_PRISON))) {
            playBlockedContact(level, caster, targetCenter, SegmentKind.PERSONAL_SHIELD);
            playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
            return new CastResult(StopReason.PERSONAL_SHIELD, visualSeed, damage,
                    target.m_20148_(), null);
        }

        // Health is read before the hurt call so that the talisman afterDamage hook receives the
        // pre-hit value.
        float healthBeforeHit = target.m_21223_();
        // The damage source is a direct water spell from the caster, marked with WATER_PRISON as
        // its origin. The boolean result is kept as hurtAccepted and decides the next branches.
        boolean hurtAccepted = target.m_6469_(SpellDamageSourceHelper.markOrigin(
                SpellDamageSourceHelper.directSpell(caster, SpellElement.WATER), Spell.WATER_PRISON),
                evolvedDamage);
        // The afterDamage hook runs whether or not the hurt was accepted, and it is told which
        // through hurtAccepted.
        if (hitEffects != null) {
            TalismanEvolutionHitRuntime.afterDamage(level, caster, hitEffects, target,
                    healthBeforeHit, hurtAccepted, targetCenter);
        }
        // A rejected hurt reports DAMAGE_REJECTED. An accepted hurt after which the target fails
        // the m_6084_ or m_213877_ checks reports TARGET_DIED. No prison is made in either case.
        if (!hurtAccepted || !target.m_6084_() || target.m_213877_()) {
            playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
            return new CastResult(hurtAccepted ? StopReason.TARGET_DIED : StopReason.DAMAGE_REJECTED,
                    visualSeed, damage, target.m_20148_(), null);
        }
        // A spirit unbinding ward or dharma body control immunity stops the prison after damage
        // has already been dealt, and the cast reports CONTROL_IMMUNE.
        if (SpiritUnbindingHandler.isWarded(target)
                || DharmaBodyControlImmunityHandler.isImmune(target,
                        DharmaBodyControlImmunityHandler.ControlKind.WATER_PRISON, caster)) {
            playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
            return new CastResult(StopReason.CONTROL_IMMUNE, visualSeed, damage,
                    target.m_20148_(), null);
        }

        // A second cast on a held target does not stack. It returns the existing prison with
        // ALREADY_IMPRISONED and plays the reached-target presentation.
        WaterPrisonEntity existing = findActivePrison(level, target);
        if (existing != null) {
            playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, true);
            return new CastResult(StopReason.ALREADY_IMPRISONED, visualSeed, damage,
                    target.m_20148_(), existing);
        }

        // The new prison gets the same visualSeed that the CastResult reports.
        WaterPrisonEntity prison = new WaterPrisonEntity(level, caster, target, visualSeed);
        prison.setDurationMultiplier(hitEffects == null ? 1 : hitEffects.durationMultiplier());
        // Duration is settled before spawning. The entity's current maxActiveTicks is first
        // adjusted by BloodlineTraitHandler for the target, and that result is then passed through
        // RealmOpposition.controlTicks for the caster and target pair.
        prison.setMaxActiveTicks(RealmOpposition.controlTicks(caster, target,
                BloodlineTraitHandler.imprisonDurationFor(prison.maxActiveTicks(), target)));
        // If m_7967_ refuses the entity, the prison is discarded at once and the cast reports
        // SPAWN_REJECTED.
        if (!level.m_7967_(prison)) {
            prison.discardImmediately();
            playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, false);
            return new CastResult(StopReason.SPAWN_REJECTED, visualSeed, damage,
                    target.m_20148_(), null);
        }
        // A spawned prison that is not active reports CONTROL_IMMUNE. Unlike the other exits in
        // this method, this one plays no cast presentation.
        if (!prison.isPrisonActive()) {
            return new CastResult(StopReason.CONTROL_IMMUNE, visualSeed, damage,
                    target.m_20148_(), null);
        }
        playPrisonEstablished(level, caster, target);
        playCastPresentation(level, caster, targetCenter.m_82546_(primary.start()), visualSeed, true);
        return new CastResult(StopReason.IMPRISONED, visualSeed, damage,
                target.m_20148_(), prison);
    }

    /**
     * Tests whether a cast from the caster's eyes would reach the target. The caster must be able
     * to act, the target must be combat valid and within RANGE of the eyes, and the first solid
     * block on the line must not come before both the target centre and any barrier. Barrier hits
     * are only looked up here, never consumed.
     */
    public static boolean canCastAtTarget(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
        if (caster == null || target == null
                || !caster.m_6084_() || caster.m_213877_()
                || !(caster.m_9236_() instanceof ServerLevel level)
                || TimeStasisHandler.isEntityStopped(caster)
                || SpiritLockHandler.isEntityLocked(caster)
                || isImprisoned(caster)
                || !isCombatValidTarget(caster, target)
                || !isWithinRange(caster, target)) {
            return false;
        }
        Vec3 start = caster.m_146892_();
        Vec3 contact = centerOf(target);
        BlockHitResult solid = firstSolidBlock(level, start, contact, caster);
        SectProtectionDomeHandler.BarrierHit barrier =
                SectProtectionDomeHandler.findSpellBarrier(level, caster, start, contact);
        // When the target centre or a barrier comes before every solid block, the cast may
        // proceed; any barrier is resolved later, at cast time.
        if (!solidContactWins(start, contact, contact, solid, barrier)) {
            return true;
        }
        // A solid block in front is still allowed when it is a shell block of the same sect dome
        // that findSpellBarrier reported, because resolveSegment then tries to charge that dome
        // instead of stopping at the block.
        return isSelectedDomeShell(level, solid, barrier);
    }

    /**
     * Selection uses exactly the casting test, so a target that can be selected can also be cast
     * at in the same state.
     */
    public static boolean canSelectTarget(@Nullable LivingEntity caster, @Nullable LivingEntity target) {
        return canCastAtTarget(caster, target);
    }

    /**
     * True only for a living entity in a ServerLevel that is not dharma immune, has
     * ModEffects.WATER_PRISON by the m_21023_ check, and has a validating control marker. A
     * missing effect clears any leftover marker, which may restore a stored mob AI flag, so this
     * query can change state.
     */
    public static boolean isImprisoned(@Nullable Entity entity) {
        if (!(entity instanceof LivingEntity living) || !(entity.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        if (DharmaBodyControlImmunityHandler.isDharmaImmune(living,
                DharmaBodyControlImmunityHandler.ControlKind.WATER_PRISON)) {
            return false;
        }
        if (!living.m_21023_(ModEffects.WATER_PRISON.get())) {
            clearControlMarker(living);
            return false;
        }
        return validateControlMarker(level, living);
    }

    /**
     * Checks the marker alone, without the effect test that isImprisoned applies. It is true while
     * the controlling prison is active or during its missing grace window.
     */
    public static boolean hasPrisonAuthority(@Nullable LivingEntity target) {
        return target != null
                && target.m_9236_() instanceof ServerLevel level
                && validateControlMarker(level, target);
    }

    /**
     * First tries the prison named by the target's marker and accepts it only if it is active and
     * aims at this target. Otherwise it scans the whole level and returns the active prison with
     * the smallest m_19879_ value, so the choice is deterministic when several exist; it returns
     * null when there is none.
     */
    @Nullable
    public static WaterPrisonEntity findActivePrison(ServerLevel level, LivingEntity target) {
        if (level == null || target == null) {
            return null;
        }
        CompoundTag persistent = target.getPersistentData();
        if (persistent.m_128403_(CONTROL_PRISON_KEY)) {
            Entity controller = level.m_8791_(persistent.m_128342_(CONTROL_PRISON_KEY));
            if (controller instanceof WaterPrisonEntity prison && prison.isPrisonActive()
                    && target.m_20148_().equals(prison.targetUuid())) {
                return prison;
            }
        }
        return activePrisonsForTarget(level, target.m_20148_()).stream()
                .min(Comparator.comparingInt(Entity::m_19879_))
                .orElse(null);
    }

    /**
     * Linear scan over every entity from m_8583_. The result is an unmodifiable copy, and it is
     * empty on null input.
     */
    public static List<WaterPrisonEntity> activePrisonsForTarget(ServerLevel level, UUID targetUuid) {
        if (level == null || targetUuid == null) {
            return List.of();
        }
        List<WaterPrisonEntity> found = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof WaterPrisonEntity prison
                    && prison.isPrisonActive()
                    && targetUuid.equals(prison.targetUuid())) {
                found.add(prison);
            }
        }
        return List.copyOf(found);
    }

    /**
     * Discards every prison aimed at the UUID, inactive ones included. Prisons are collected first
     * and discarded after the loop, so nothing is removed while the level's entities are being
     * iterated. The marker is cleared only if the target is found in this level. Returns the
     * number discarded, or 0 on null input.
     */
    public static int discardPrisonsForTarget(ServerLevel level, UUID targetUuid) {
        if (level == null || targetUuid == null) {
            return 0;
        }
        List<WaterPrisonEntity> discard = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof WaterPrisonEntity prison && targetUuid.equals(prison.targetUuid())) {
                discard.add(prison);
            }
        }
        discard.forEach(WaterPrisonEntity::discardImmediately);
        Entity target = level.m_8791_(targetUuid);
        if (target instanceof LivingEntity living) {
            clearControlMarker(living);
        }
        return discard.size();
    }

    /**
     * Same effect and count as discardPrisonsForTarget.
     */
    public static int removePrisonForGameTest(ServerLevel level, UUID targetUuid) {
        return discardPrisonsForTarget(level, targetUuid);
    }

    /**
     * Records the prison as the target's controller. A target that is dharma immune to this
     * prison's control source gets no marker. Calling again with the same prison only clears the
     * missing timestamp, so the baseline stored by the first call is kept.
     */
    public static void establishControlMarker(WaterPrisonEntity prison, LivingEntity target) {
        if (prison == null || target == null || target.m_9236_().f_46443_) {
            return;
        }
        if (DharmaBodyControlImmunityHandler.isImmune(target,
                DharmaBodyControlImmunityHandler.ControlKind.WATER_PRISON, prison.controlSource())) {
            return;
        }
        CompoundTag persistent = target.getPersistentData();
        UUID prisonId = prison.m_20148_();
        if (persistent.m_128403_(CONTROL_PRISON_KEY)
                && prisonId.equals(persistent.m_128342_(CONTROL_PRISON_KEY))) {
            persistent.m_128473_(CONTROL_MISSING_SINCE_KEY);
            return;
        }
        // A marker left by a different prison is cleared first, which puts that prison's stored AI
        // flag back on the mob before a new baseline is resolved.
        if (persistent.m_128403_(CONTROL_PRISON_KEY)) {
            clearControlMarker(target);
        }
        // Only a Mob gets a baseline. For any other living entity, original is null and HAS_MOB_AI
        // is stored as false.
        Boolean original = target instanceof Mob mob
                ? MobNoAiBaseline.resolve(mob)
                : null;
        persistent.m_128362_(CONTROL_PRISON_KEY, prisonId);
        persistent.m_128473_(CONTROL_MISSING_SINCE_KEY);
        persistent.m_128379_(CONTROL_HAS_MOB_AI_KEY, original != null);
        // The baseline key is removed when there is none, so persistedOriginalNoAi never returns a
        // value left from an earlier marker.
        if (original != null) {
            persistent.m_128379_(CONTROL_ORIGINAL_NO_AI_KEY, original);
        } else {
            persistent.m_128473_(CONTROL_ORIGINAL_NO_AI_KEY);
        }
    }

    /**
     * Returns the stored baseline only when a marker exists, a baseline is flagged and the entry
     * is a byte tag. Otherwise it returns null, which keeps "no baseline" distinct from a stored
     * false.
     */
    @Nullable
    static Boolean persistedOriginalNoAi(Mob mob) {
        CompoundTag persistent = mob.getPersistentData();
        // Tag type 1 is a byte tag, which is how booleans are stored.
        return persistent.m_128403_(CONTROL_PRISON_KEY)
                && persistent.m_128471_(CONTROL_HAS_MOB_AI_KEY)
                && persistent.m_128425_(CONTROL_ORIGINAL_NO_AI_KEY, 1)
                ? persistent.m_128471_(CONTROL_ORIGINAL_NO_AI_KEY)
                : null;
    }

    /**
     * Clears the marker only while it still names this prison, so a prison ending after it has
     * been replaced leaves its successor's marker intact.
     */
    public static void releaseControlMarker(WaterPrisonEntity prison, LivingEntity target) {
        if (prison == null || target == null || target.m_9236_().f_46443_) {
            return;
        }
        CompoundTag persistent = target.getPersistentData();
        if (persistent.m_128403_(CONTROL_PRISON_KEY)
                && prison.m_20148_().equals(persistent.m_128342_(CONTROL_PRISON_KEY))) {
            clearControlMarker(target);
        }
    }

    /**
     * Decides whether the marker still has authority. A found active prison aimed at this target
     * confirms it and resets the missing timestamp. A found entity that is not such a prison
     * invalidates the marker at once. When m_8791_ finds nothing under the UUID, the marker is
     * kept for a grace window of 40 time units counted from the first miss.
     */
    private static boolean validateControlMarker(ServerLevel level, LivingEntity target) {
        CompoundTag persistent = target.getPersistentData();
        if (!persistent.m_128403_(CONTROL_PRISON_KEY)) {
            return false;
        }
        UUID prisonId = persistent.m_128342_(CONTROL_PRISON_KEY);
        Entity controller = level.m_8791_(prisonId);
        if (controller instanceof WaterPrisonEntity prison
                && prison.isPrisonActive()
                && target.m_20148_().equals(prison.targetUuid())) {
            persistent.m_128473_(CONTROL_MISSING_SINCE_KEY);
            return true;
        }
        if (controller != null) {
            clearControlMarker(target);
            return false;
        }
        // Example: a first miss at time 1000 stores 1000 and returns true, and checks up to 1040
        // still return true. At 1041 the difference is 41, which is over 40, so the marker is
        // cleared.
        long now = level.m_46467_();
        if (!persistent.m_128441_(CONTROL_MISSING_SINCE_KEY)) {
            persistent.m_128356_(CONTROL_MISSING_SINCE_KEY, now);
            return true;
        }
        if (now - persistent.m_128454_(CONTROL_MISSING_SINCE_KEY) <= 40L) {
            return true;
        }
        clearControlMarker(target);
        return false;
    }

    /**
     * Reads the baseline before removing all four keys, then restores a stored flag on the mob
     * with m_21557_. If the mob is under time stasis, the flag goes to
     * TimeStasisHandler.overrideFrozenMobNoAiRestore instead of being applied directly.
     */
    private static void clearControlMarker(LivingEntity target) {
        CompoundTag persistent = target.getPersistentData();
        boolean hasMobAi = persistent.m_128471_(CONTROL_HAS_MOB_AI_KEY);
        boolean originalNoAi = persistent.m_128471_(CONTROL_ORIGINAL_NO_AI_KEY);
        persistent.m_128473_(CONTROL_PRISON_KEY);
        persistent.m_128473_(CONTROL_MISSING_SINCE_KEY);
        persistent.m_128473_(CONTROL_HAS_MOB_AI_KEY);
        persistent.m_128473_(CONTROL_ORIGINAL_NO_AI_KEY);
        if (hasMobAi && target instanceof Mob mob) {
            if (TimeStasisHandler.isEntityStopped(mob)) {
                TimeStasisHandler.overrideFrozenMobNoAiRestore(mob, originalNoAi);
            } else {
                mob.m_21557_(originalNoAi);
            }
        }
    }

    /**
     * Cancels a player's attack at the highest priority when that player is imprisoned.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttackEntity(AttackEntityEvent event) {
        if (isImprisoned(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * On the server, a mob with a validating marker gets m_21557_(true) and a
     * m_21573_().m_26573_() call whenever m_21525_ is false. Its earlier value was saved by
     * establishControlMarker, and clearControlMarker puts it back. The cheap key test runs before
     * isImprisoned, so entities without a marker skip validation.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (event.getEntity().m_9236_().f_46443_
                || !event.getEntity().getPersistentData().m_128403_(CONTROL_PRISON_KEY)
                || !isImprisoned(event.getEntity())) {
            return;
        }
        if (event.getEntity() instanceof Mob mob && !mob.m_21525_()) {
            mob.m_21557_(true);
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Cancels damage whose actor, as resolved from the source by SoulStateHandler, is imprisoned.
     * This also covers sources that onAttackEntity never sees.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        Entity actor = SoulStateHandler.resolveDamageActor(event.getSource());
        if (isImprisoned(actor)) {
            event.setCanceled(true);
        }
    }

    /**
     * Cancels the strike on a living target that already absorbed this bolt or that has an active
     * prison.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityStruckByLightning(EntityStruckByLightningEvent event) {
        if (!(event.getEntity() instanceof LivingEntity target)
                || !(target.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (isProtectedByPrisonFromLightning(level, target, event.getLightning())) {
            event.setCanceled(true);
        }
    }

    /**
     * The first absorption marks the bolt for this target. Later strike events from the same bolt
     * are then canceled even if the prison has ended by that time.
     */
    private static boolean isProtectedByPrisonFromLightning(ServerLevel level, LivingEntity target,
            LightningBolt lightning) {
        UUID targetUuid = target.m_20148_();
        if (wasVanillaLightningAbsorbed(lightning, targetUuid)) {
            return true;
        }
        if (findActivePrison(level, target) != null) {
            markVanillaLightningAbsorbed(lightning, targetUuid);
            return true;
        }
        return false;
    }

    /**
     * The nested tag is stored back into persistentData after the entry is added, so the update is
     * kept whether or not the nested tag already existed. A null bolt or UUID is ignored.
     */
    public static void markVanillaLightningAbsorbed(LightningBolt lightning, @Nullable UUID targetUuid) {
        if (lightning == null || targetUuid == null) {
            return;
        }
        CompoundTag persistentData = lightning.getPersistentData();
        CompoundTag absorbedTargets = persistentData.m_128469_(LIGHTNING_ABSORBED_TARGETS_KEY);
        absorbedTargets.m_128379_(targetUuid.toString(), true);
        persistentData.m_128365_(LIGHTNING_ABSORBED_TARGETS_KEY, absorbedTargets);
    }

    /**
     * Reads the same nested tag keyed by the UUID string; a bolt with no entry for the target
     * counts as not absorbed.
     */
    private static boolean wasVanillaLightningAbsorbed(LightningBolt lightning, UUID targetUuid) {
        return lightning.getPersistentData()
                .m_128469_(LIGHTNING_ABSORBED_TARGETS_KEY)
                .m_128471_(targetUuid.toString());
    }

    /**
     * Stops an imprisoned player from starting to break a block.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (isImprisoned(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * On the server, cancels the spawn of any projectile whose m_19749_ entity is imprisoned, so
     * held entities cannot fire. A null result is not living, so isImprisoned returns false for
     * it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().f_46443_) {
            return;
        }
        if (event.getEntity() instanceof Projectile projectile
                && isImprisoned(projectile.m_19749_())) {
            event.setCanceled(true);
        }
    }

    /**
     * Death ends every prison aimed at the dying entity within its own level.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_() instanceof ServerLevel level) {
            discardPrisonsForTarget(level, event.getEntity().m_20148_());
        }
    }

    /**
     * Logout sweeps every level on the server, not just the player's current one.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            discardAcrossServer(player.m_20194_(), player.m_20148_());
        }
    }

    /**
     * A dimension change likewise sweeps all levels, which reaches prisons left behind in the
     * level the player came from.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            discardAcrossServer(player.m_20194_(), player.m_20148_());
        }
    }

    /**
     * Runs as a living entity begins travel to another dimension and discards prisons in the level
     * it is leaving.
     */
    @SubscribeEvent
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        if (event.getEntity() instanceof LivingEntity living
                && living.m_9236_() instanceof ServerLevel level) {
            discardPrisonsForTarget(level, living.m_20148_());
        }
    }

    /**
     * A null server is skipped; otherwise each level returned by m_129785_ is swept.
     */
    private static void discardAcrossServer(@Nullable MinecraftServer server, UUID targetUuid) {
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.m_129785_()) {
            discardPrisonsForTarget(level, targetUuid);
        }
    }

    /**
     * Preferred target measured from the caster's eyes. Both end and targetContact are the target
     * centre, so segment fractions run from 0 at the eyes to 1 at the centre.
     */
    @Nullable
    private static PrimarySelection selectPreferredPrimary(LivingEntity caster, LivingEntity target) {
        if (!canCastAtTarget(caster, target)) {
            return null;
        }
        Vec3 start = caster.m_146892_();
        Vec3 contact = centerOf(target);
        return new PrimarySelection(target, start, contact, contact);
    }

    /**
     * Origin-based selection. It rejects null input, non-finite origin coordinates, targets
     * failing isCombatValidTarget, a centre farther than RANGE from origin, and a path that
     * TalismanProjectileSupport reports as not loaded. Caster locks are checked by castFromOrigin,
     * not here.
     */
    @Nullable
    private static PrimarySelection selectPreferredPrimary(LivingEntity caster,
            @Nullable LivingEntity target, Vec3 origin) {
        if (caster == null || target == null || origin == null
                || !Double.isFinite(origin.f_82479_)
                || !Double.isFinite(origin.f_82480_)
                || !Double.isFinite(origin.f_82481_)
                || !isCombatValidTarget(caster, target)) {
            return null;
        }
        Vec3 contact = centerOf(target);
        if (origin.m_82557_(contact) > RANGE * RANGE + CONTACT_EPSILON) {
            return null;
        }
        if (!(caster.m_9236_() instanceof ServerLevel level)
                || !TalismanProjectileSupport.isMotionPathLoaded(level, origin, contact)) {
            return null;
        }
        return new PrimarySelection(target, origin, contact, contact);
    }

    /**
     * Projects an 18 block ray along the look vector and queries a box around it, grown by 1
     * block, for combat valid living entities. Each candidate's hitbox, inflated by
     * TARGET_INFLATION, is clipped against the ray, and the nearest entry point wins. Entry points
     * within CONTACT_EPSILON of each other go to the lower m_19879_ value, so the pick does not
     * depend on list order.
     */
    @Nullable
    private static PrimarySelection findCrosshairPrimary(LivingEntity caster, ServerLevel level) {
        Vec3 start = caster.m_146892_();
        Vec3 direction = safeDirection(caster.m_20154_());
        // A non-finite or zero-length look vector selects nothing.
        if (direction == null) {
            return null;
        }
        Vec3 end = start.m_82549_(direction.m_82490_(RANGE));
        AABB scan = new AABB(start, end).m_82400_(1.0D);
        LivingEntity best = null;
        Vec3 bestContact = null;
        double bestDistanceSqr = Double.POSITIVE_INFINITY;

        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, scan,
                entity -> isCombatValidTarget(caster, entity))) {
            Optional<Vec3> contact = candidate.m_20191_()
                    .m_82400_(TARGET_INFLATION)
                    .m_82371_(start, end);
            if (contact.isEmpty()) {
                continue;
            }
            double distanceSqr = start.m_82557_(contact.get());
            // Example: squared distances of 25.0 and 25.0000005 tie, so the candidate with the
            // smaller m_19879_ is kept; 24 against 25 picks the 24 one outright.
            if (distanceSqr < bestDistanceSqr - CONTACT_EPSILON
                    || (Math.abs(distanceSqr - bestDistanceSqr) <= CONTACT_EPSILON
                    && (best == null || candidate.m_19879_() < best.m_19879_()))) {
                best = candidate;
                bestContact = contact.get();
                bestDistanceSqr = distanceSqr;
            }
        }
        // end is the full-range ray end, not the target. resolveSegment therefore traces the whole
        // ray, and blockers are compared with the contact point by fraction.
        return best == null ? null : new PrimarySelection(best, start, end, bestContact);
    }

    /**
     * Orders the first solid block, the first barrier and the target contact by their fraction
     * along start to end. A solid block that comes first stops the spell, unless it is a shell of
     * the reported sect dome and the dome accepts the damage, which turns it into a SECT_DOME
     * stop. Otherwise, a barrier at or before the target stops the spell if consumeSpellBarrierHit
     * accepts; if it declines, the target is reached.
     */
    private static SegmentResolution resolveSegment(ServerLevel level, LivingEntity caster,
            PrimarySelection primary, float damage) {
        Vec3 start = primary.start();
        Vec3 end = primary.end();
        Vec3 targetContact = primary.targetContact();
        BlockHitResult solid = firstSolidBlock(level, start, end, caster);
        SectProtectionDomeHandler.BarrierHit barrier =
                SectProtectionDomeHandler.findSpellBarrier(level, caster, start, end);

        if (solidContactWins(start, end, targetContact, solid, barrier)) {
            if (isSelectedDomeShell(level, solid, barrier)
                    && SectProtectionDomeHandler.consumeSpellBarrierHit(
                            level, barrier, damage, caster)) {
                return new SegmentResolution(SegmentKind.SECT_DOME, solid.m_82450_());
            }
            return new SegmentResolution(SegmentKind.SOLID_BLOCK, solid.m_82450_());
        }

        double targetFraction = segmentFraction(start, end, targetContact);
        double barrierFraction = barrier == null
                ? Double.POSITIVE_INFINITY
                : barrier.fraction();
        // consumeSpellBarrierHit runs only when the barrier is not past the target, because &&
        // short-circuits. barrier is non-null there, since a null barrier gives an infinite
        // fraction.
        if (barrierFraction <= targetFraction + CONTACT_EPSILON
                && SectProtectionDomeHandler.consumeSpellBarrierHit(
                        level, barrier, damage, caster)) {
            return new SegmentResolution(barrier.isPersonalShield()
                    ? SegmentKind.PERSONAL_SHIELD
                    : SegmentKind.SECT_DOME,
                    barrier.hitPos());
        }
        return new SegmentResolution(SegmentKind.TARGET, targetContact);
    }

    /**
     * True when a solid block exists and is no later than both the target contact and the barrier,
     * with ties within CONTACT_EPSILON going to the block. Example on a segment of length 10: a
     * block at 4 and the target at 6 give 0.4 and 0.6, so the block wins, but a barrier at 0.3
     * would beat it.
     */
    private static boolean solidContactWins(Vec3 start, Vec3 end, Vec3 targetContact,
            @Nullable BlockHitResult solid, @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
        if (solid == null) {
            return false;
        }
        double solidFraction = segmentFraction(start, end, solid.m_82450_());
        double targetFraction = segmentFraction(start, end, targetContact);
        double barrierFraction = barrier == null
                ? Double.POSITIVE_INFINITY
                : barrier.fraction();
        return solidFraction <= targetFraction + CONTACT_EPSILON
                && solidFraction <= barrierFraction + CONTACT_EPSILON;
    }

    /**
     * Only a sect dome qualifies, never a personal shield. The block passes when the dome's
     * isProtectedShellBlock accepts the position's m_121878_ value, or when
     * domeOwningProtectedShell returns that very dome instance (compared with ==).
     */
    private static boolean isSelectedDomeShell(ServerLevel level, BlockHitResult solid,
            @Nullable SectProtectionDomeHandler.BarrierHit barrier) {
        if (solid == null || barrier == null || barrier.isPersonalShield()
                || barrier.dome() == null) {
            return false;
        }
        return barrier.dome().isProtectedShellBlock(solid.m_82425_().m_121878_())
                || SectProtectionDomeHandler.domeOwningProtectedShell(level, solid.m_82425_())
                == barrier.dome();
    }

    /**
     * Clips from start toward end against block colliders, ignoring fluids, and steps through
     * personal shield and sect barrier blocks, which findSpellBarrier handles separately. It
     * returns the first other block hit. It returns null on a miss, when the next cursor would
     * reach or pass end, or after 65 clips through barrier blocks.
     */
    @Nullable
    private static BlockHitResult firstSolidBlock(ServerLevel level, Vec3 start, Vec3 end,
            LivingEntity caster) {
        Vec3 cursor = start;
        // A zero-length or non-finite segment has no direction and reports no block.
        Vec3 direction = safeDirection(end.m_82546_(start));
        if (direction == null) {
            return null;
        }

        for (int skipped = 0; skipped <= MAX_BARRIER_BLOCK_SKIPS; skipped++) {
            BlockHitResult hit = level.m_45547_(new ClipContext(cursor, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
            if (hit.m_6662_() == HitResult.Type.MISS) {
                return null;
            }
            if (!isTransientBarrierBlock(level, hit.m_82425_())) {
                return hit;
            }
            Vec3 next = advancePastBarrierBlock(hit, end, direction);
            // Squared distances from start are compared, so a cursor at or beyond end ends the
            // search with no block.
            if (next == null || start.m_82557_(next) >= start.m_82557_(end)) {
                return null;
            }
            cursor = next;
        }
        return null;
    }

    private static boolean isTransientBarrierBlock(ServerLevel level, BlockPos pos) {
        Block block = level.m_8055_(pos).m_60734_();
        return block instanceof PersonalSpiritShieldBarrierBlock
                || block instanceof SectProtectionBarrierBlock;
    }

    /**
     * Nudges the hit point RAY_ADVANCE_EPSILON into the block. It then takes the smallest fraction
     * of the remaining travel at which any axis reaches the block's far face, and returns that
     * exit point nudged once more. Example: a ray moving +x enters block x 3..4 at x 3.0 with end
     * x 10; inside is 3.0001, travel is 6.9999, the fraction is about 0.1428, and the exit is x
     * 4.0001.
     */
    @Nullable
    private static Vec3 advancePastBarrierBlock(BlockHitResult hit, Vec3 end, Vec3 direction) {
        Vec3 inside = hit.m_82450_().m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
        Vec3 travel = end.m_82546_(inside);
        // A remaining squared length under 1.0E-8 means the nudge has already reached end, so
        // there is nothing left to cross.
        if (travel.m_82556_() < 1.0E-8D) {
            return null;
        }

        BlockPos pos = hit.m_82425_();
        double exitFraction = 1.0D;
        exitFraction = Math.min(exitFraction,
                positiveExitFraction(inside.f_82479_, travel.f_82479_,
                        pos.m_123341_(), pos.m_123341_() + 1.0D));
        exitFraction = Math.min(exitFraction,
                positiveExitFraction(inside.f_82480_, travel.f_82480_,
                        pos.m_123342_(), pos.m_123342_() + 1.0D));
        exitFraction = Math.min(exitFraction,
                positiveExitFraction(inside.f_82481_, travel.f_82481_,
                        pos.m_123343_(), pos.m_123343_() + 1.0D));
        // Given the clamps above and the running minimum starting at 1.0, only a NaN result can
        // fail this test.
        if (!Double.isFinite(exitFraction) || exitFraction < 0.0D || exitFraction > 1.0D) {
            return null;
        }
        return inside.m_82549_(travel.m_82490_(exitFraction)).m_82549_(direction.m_82490_(RAY_ADVANCE_EPSILON));
    }

    /**
     * Returns the fraction of delta needed on one axis to reach the face the ray is moving toward,
     * clamped at 0. An axis whose delta is within CONTACT_EPSILON of zero never limits the exit
     * and returns infinity. Example: coordinate 3.0001, delta -2 and minimum 3 give 0.00005.
     */
    private static double positiveExitFraction(double coordinate, double delta, double minimum,
            double maximum) {
        if (delta > CONTACT_EPSILON) {
            return Math.max(0.0D, (maximum - coordinate) / delta);
        }
        if (delta < -CONTACT_EPSILON) {
            return Math.max(0.0D, (minimum - coordinate) / delta);
        }
        return Double.POSITIVE_INFINITY;
    }

    /**
     * A valid target is a different entity in the same level that passes the m_6084_, m_213877_,
     * m_5833_ and m_6087_ checks, is not under time stasis, and is allowed by the SoulStateHandler
     * and SectCombatHandler targeting rules. Null on either side is invalid.
     */
    private static boolean isCombatValidTarget(LivingEntity caster, LivingEntity target) {
        return caster != null && target != null && target != caster
                && target.m_9236_() == caster.m_9236_()
                && target.m_6084_() && !target.m_213877_() && !target.m_5833_()
                && target.m_6087_()
                && !TimeStasisHandler.isEntityStopped(target)
                && SoulStateHandler.canOrdinaryAffect(caster, target)
                && SectCombatHandler.canTargetOffensiveEffect(caster, target);
    }

    /**
     * Used only by canCastAtTarget, measuring from the eyes; origin casts measure from origin in
     * selectPreferredPrimary.
     */
    private static boolean isWithinRange(LivingEntity caster, LivingEntity target) {
        return caster.m_146892_().m_82557_(centerOf(target)) <= RANGE * RANGE + CONTACT_EPSILON;
    }

    /**
     * The centre is half the m_20206_ height above the m_20182_ position; a target 1.8 tall
     * standing at y 64 has its centre at y 64.9.
     */
    private static Vec3 centerOf(LivingEntity entity) {
        return entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
    }

    /**
     * Returns a normalized copy, or null for null, non-finite or near-zero input (squared length
     * under 1.0E-12), so callers fall back instead of dividing by zero.
     */
    @Nullable
    private static Vec3 safeDirection(Vec3 direction) {
        if (direction == null
                || !Double.isFinite(direction.f_82479_)
                || !Double.isFinite(direction.f_82480_)
                || !Double.isFinite(direction.f_82481_)
                || direction.m_82556_() < 1.0E-12D) {
            return null;
        }
        return direction.m_82541_();
    }

    /**
     * Projects the point onto start to end and clamps the result to 0..1. Example: start (0,0,0),
     * end (10,0,0) and point (4,3,0) give 40 / 100 = 0.4. A degenerate segment returns 0 for every
     * point.
     */
    private static double segmentFraction(Vec3 start, Vec3 end, Vec3 point) {
        Vec3 travel = end.m_82546_(start);
        double lengthSqr = travel.m_82556_();
        if (lengthSqr < 1.0E-12D) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, point.m_82546_(start).m_82526_(travel) / lengthSqr));
    }

    /**
     * Zero is replaced, so neither a CastResult nor a prison ever carries a zero seed.
     */
    private static int nextVisualSeed(@Nullable LivingEntity caster) {
        int seed = caster == null ? NON_ZERO_SEED_FALLBACK : caster.m_217043_().m_188502_();
        return seed == 0 ? NON_ZERO_SEED_FALLBACK : seed;
    }

    /**
     * The direction falls back from the given vector to the caster's look vector, then to +z, so
     * the effects always have an axis. Sound and particles start 0.62 along that axis from the
     * eyes and 0.22 lower; a reached target plays at pitch 1.18, and any other outcome at 1.42.
     */
    private static void playCastPresentation(ServerLevel level, LivingEntity caster, Vec3 direction,
            int seed, boolean reachedTarget) {
        Vec3 safe = safeDirection(direction);
        if (safe == null) {
            safe = safeDirection(caster.m_20154_());
        }
        if (safe == null) {
            safe = new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vec3 hand = caster.m_146892_()
                .m_82549_(safe.m_82490_(0.62D))
                .m_82520_(0.0D, -0.22D, 0.0D);
        SoundSource source = soundSource(caster);
        level.m_6263_(null, hand.f_82479_, hand.f_82480_, hand.f_82481_,
                SoundEvents.f_11778_, source, 0.46F, reachedTarget ? 1.18F : 1.42F);
        // Four mist puffs sit at 0.18, 0.43, 0.68 and 0.93 along the axis. Each takes a 4-bit
        // slice of the seed at bit offsets 0, 5, 10 and 15; a slice of 15 gives curl (15 - 7.5) *
        // 0.002 = 0.015 and a speed of 0.035.
        for (int i = 0; i < 4; i++) {
            double distance = 0.18D + i * 0.25D;
            Vec3 point = hand.m_82549_(safe.m_82490_(distance));
            double curl = (((seed >>> (i * 5)) & 0xF) - 7.5D) * 0.002D;
            level.m_8767_(ModParticles.WAVE_MIST.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    2, 0.08D, 0.08D, 0.08D, 0.02D + Math.abs(curl));
        }
        level.m_8767_(ModParticles.WAVE_FOAM_FLECK.get(),
                hand.f_82479_, hand.f_82480_, hand.f_82481_,
                5, 0.16D, 0.12D, 0.16D, 0.04D);
    }

    /**
     * A solid block gets one sound at pitch 0.72, while shields and domes get another at 1.62;
     * foam flecks mark the contact point in every case.
     */
    private static void playBlockedContact(ServerLevel level, LivingEntity caster, Vec3 contact,
            SegmentKind kind) {
        level.m_6263_(null, contact.f_82479_, contact.f_82480_, contact.f_82481_,
                kind == SegmentKind.SOLID_BLOCK
                        ? SoundEvents.f_11773_
                        : SoundEvents.f_144243_,
                soundSource(caster), 0.48F, kind == SegmentKind.SOLID_BLOCK ? 0.72F : 1.62F);
        level.m_8767_(ModParticles.WAVE_FOAM_FLECK.get(),
                contact.f_82479_, contact.f_82480_, contact.f_82481_,
                7, 0.20D, 0.20D, 0.20D, 0.05D);
    }

    /**
     * Plays at the target's mid-height rather than at the caster.
     */
    private static void playPrisonEstablished(ServerLevel level, LivingEntity caster,
            LivingEntity target) {
        level.m_6263_(null, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D,
                target.m_20189_(), SoundEvents.f_11767_, soundSource(caster), 0.72F, 1.32F);
    }

    /**
     * A player's cast uses the PLAYERS category; any other caster uses HOSTILE.
     */
    private static SoundSource soundSource(LivingEntity caster) {
        return caster instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE;
    }

    /**
     * Final outcome of a cast. Only IMPRISONED comes with a newly spawned prison,
     * ALREADY_IMPRISONED carries the existing one, and NO_TARGET is what emptyCast tests for.
     */
    public enum StopReason {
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
        SPAWN_REJECTED
    }

    /**
     * What ended the traced segment. TARGET maps to IMPRISONED, but resolveSelectedCast reads the
     * mapping only for non-TARGET kinds, because a TARGET segment goes on to applyTarget.
     */
    private enum SegmentKind {
        TARGET,
        SOLID_BLOCK,
        PERSONAL_SHIELD,
        SECT_DOME;

        private StopReason stopReason() {
            return switch (this) {
                case TARGET -> StopReason.IMPRISONED;
                case SOLID_BLOCK -> StopReason.SOLID_BLOCK;
                case PERSONAL_SHIELD -> StopReason.PERSONAL_SHIELD;
                case SECT_DOME -> StopReason.SECT_DOME;
            };
        }
    }

    /**
     * start is the caster's eyes or the cast origin. end is the far point of the traced segment:
     * the full ray end for crosshair casts and the target centre otherwise. targetContact is where
     * the target was met.
     */
    private record PrimarySelection(LivingEntity target, Vec3 start, Vec3 end,
            Vec3 targetContact) {
    }

    /**
     * contact is where the blocked-contact effects play and where the presentation direction is
     * aimed.
     */
    private record SegmentResolution(SegmentKind kind, Vec3 contact) {
        private StopReason stopReason() {
            return kind.stopReason();
        }
    }

    /**
     * attemptedDamage is the base damage before talisman modification, and 0 for early exits.
     * targetId is null only for empty results.
     */
    public record CastResult(StopReason stopReason, int visualSeed, float attemptedDamage,
            @Nullable UUID targetId, @Nullable WaterPrisonEntity prison) {

        /**
         * Needs both the stop reason and a prison, so ALREADY_IMPRISONED returning an existing
         * prison counts as false.
         */
        public boolean imprisoned() {
            return stopReason == StopReason.IMPRISONED && prison != null;
        }

        /**
         * Only NO_TARGET counts as empty, which includes an unusable caster; CASTER_LOCKED does
         * not.
         */
        public boolean emptyCast() {
            return stopReason == StopReason.NO_TARGET;
        }

        private static CastResult empty(StopReason reason, int seed) {
            return new CastResult(reason, seed, 0.0F, null, null);
        }
    }
}
