/*
 * Applies one regeneration, swiftness or poison status operation from a talisman and reports
 * whether anything took hold. execute validates its inputs, picks a target through resolveTarget,
 * and for poison checks that target again with commitOffensiveTarget. It then applies the status
 * effect, the direct poison hit or one cleanse, and spreads the same effect to nearby entities
 * through proliferate. Feedback is emitted only if at least one of these was accepted. Target
 * choice is deterministic: candidates are ordered by squared distance to the origin, then by
 * m_20148_, and each is given a line-of-sight test against loaded terrain only.
 */
package com.teldavo.cultivation.talisman;

import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanOperation;
import com.teldavo.cultivation.cultivation.talisman.TalismanEvolutionType;
import com.teldavo.cultivation.cultivation.talisman.TalismanLimits;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;
import com.teldavo.cultivation.entity.talisman.TalismanProjectileSupport;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SectProtectionDomeHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.event.SpellDotOriginHandler;
import com.teldavo.cultivation.network.PoisonMistVisualPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;
import com.teldavo.cultivation.util.SpellScalingHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** Applies bounded beneficial/poison status operations. */
public final class TalismanStatusEffectRuntime {
    private static final int REGENERATION_BASE_TICKS = 200;
    private static final int SWIFTNESS_BASE_TICKS = 600;
    private static final int POISON_BASE_TICKS = 200;
    /** Direct poison damage baseline, scaled like Verdant Bind. */
    private static final float POISON_DIRECT_BASE_DAMAGE = 2F;
    private static final double OFFENSIVE_FALLBACK_RADIUS = 12.0;
    private static final int MAX_OFFENSIVE_FALLBACK_CANDIDATES = 64;
    private static final DustParticleOptions BENEFICIAL_DUST =
        new DustParticleOptions(new Vector3f(0.20F, 0.86F, 0.32F), 0.85F);

    private TalismanStatusEffectRuntime() {}

    /**
     * Returns true only if some step was accepted: the primary status, the poison hit, a cleanse,
     * or at least one proliferated target. Proliferation runs even when the primary target
     * rejected everything.
     */
    static boolean execute(
        ServerLevel level, LivingEntity caster, @Nullable LivingEntity contextTarget, boolean hadContextTarget,
        TalismanUseMode mode, Vec3 origin, CompiledTalismanOperation.StatusEffect operation, TalismanExecutionSource source
    ) {
        // Everything after this line assumes the caster is in this level and the origin is finite,
        // so the entity queries and ray casts below work with valid coordinates.
        if (level == null || caster == null || !caster.m_6084_() || operation == null || caster.m_9236_() != level
            || mode == null || source == null || !TalismanExecutor.finite(origin)) return false;
        boolean publicOffensive = operation.type() == TalismanManifestationType.POISON;
        TargetSelection selection = resolveTarget(
            level, caster, contextTarget, hadContextTarget, mode, origin, publicOffensive);
        LivingEntity target = selection == null ? null : selection.target();
        if (target == null || !target.m_6084_() || target.m_9236_() != level
            || !SoulStateHandler.canOrdinaryAffect(caster, target)) return false;
        // The commit recheck runs only for poison; beneficial effects skip the offensive rules
        // completely.
        if (publicOffensive && !commitOffensiveTarget(caster, selection)) return false;
        EffectSpec effect = effectSpec(operation.type());
        // Duration is the effect's base ticks times the duration multiplier, passed to m_14045_
        // with bounds 1 and 12000. For example, regeneration's 200 base ticks with a multiplier of
        // 2 gives 400.
        int duration = Mth.m_14045_(effect.baseDuration()
            * operation.modifiers().durationMultiplier(), 1, 12000);
        // The potency bonus becomes the effect amplifier, bounded to 0..4.
        int amplifier = Mth.m_14045_(operation.modifiers().potencyBonus(), 0, 4);
        boolean effectAccepted = applyStatus(target, caster,
            new MobEffectInstance(effect.effect(), duration, amplifier, false, true, true),
            publicOffensive);
        // The short-circuit means beneficial types never call applyPoisonDamage.
        boolean damageAccepted = publicOffensive && applyPoisonDamage(caster, target, operation);
        // Cleanse applies only to beneficial types that carry the CLEANSE evolution, and it
        // removes one effect from the primary target.
        boolean cleansed = !publicOffensive
            && operation.modifiers().has(TalismanEvolutionType.CLEANSE) && cleanseOne(target);
        int proliferated = proliferate(
            level, caster, target, origin, publicOffensive, effect, duration, amplifier, operation);
        if (!effectAccepted && !damageAccepted && !cleansed && proliferated == 0) return false;
        emitFeedback(level, caster, target, publicOffensive);
        return true;
    }

    /**
     * Beneficial effects go to an active context target or the caster. Poison uses a valid context
     * target, or, when no context target was given, the nearest eligible entity in line of sight.
     */
    @Nullable
    private static TargetSelection resolveTarget(
        ServerLevel level, LivingEntity caster, @Nullable LivingEntity contextTarget,
        boolean hadContextTarget, TalismanUseMode mode, Vec3 origin, boolean publicOffensive
    ) {
        // A context target that was supplied but is now null fails the whole cast. It does not
        // fall back to the caster or to an automatic search.
        if (hadContextTarget && contextTarget == null) return null;
        if (!publicOffensive) {
            // Outside ACTIVE mode, the beneficial effect always lands on the caster, even when a
            // context target exists.
            LivingEntity beneficial = mode == TalismanUseMode.ACTIVE && contextTarget != null
                ? contextTarget : caster;
            return new TargetSelection(beneficial, false);
        }
        if (canUseDirectOffensiveTarget(level, caster, contextTarget)) {
            return new TargetSelection(contextTarget, false);
        }
        // Once a context target was given, an invalid one ends the cast. The automatic search is
        // used only when no target was supplied.
        if (hadContextTarget) return null;
        LivingEntity fallback = findOffensiveFallback(level, caster, origin);
        // The true flag marks an automatic pick, so commitOffensiveTarget also rejects friendly
        // entities for it.
        return fallback == null ? null : new TargetSelection(fallback, true);
    }

    private static boolean canUseDirectOffensiveTarget(
        ServerLevel level, LivingEntity caster, @Nullable LivingEntity target
    ) {
        // Direct targets exclude only the caster's own creature or mount, not every friendly
        // entity. The automatic path adds the broader isFriendlyTo check.
        return target != null && target != caster && target.m_6084_() && target.m_9236_() == level
            && SoulStateHandler.canOrdinaryAffect(caster, target)
            && !SummonOwnerRules.isOwnCreatureOrMount(caster, target)
            && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, caster)
            && SectCombatHandler.canTargetOffensiveEffect(caster, target);
    }

    /**
     * Picks the nearest eligible entity within the fallback radius, checking loaded line of sight
     * from the origin for at most 64 candidates sorted by distance and UUID.
     */
    @Nullable
    static LivingEntity findOffensiveFallback(ServerLevel level, LivingEntity caster, Vec3 origin) {
        if (level == null || caster == null || !caster.m_6084_() || caster.m_9236_() != level
            || !TalismanExecutor.finite(origin)) return null;
        // The box is a cube around the origin. canQueryFallback trims it to a sphere of radius 12.
        AABB search = new AABB(origin, origin).m_82400_(OFFENSIVE_FALLBACK_RADIUS);
        return level.m_6443_(LivingEntity.class, search,
                candidate -> canQueryFallback(level, caster, origin, candidate))
            .stream()
            .sorted(Comparator.comparingDouble((LivingEntity candidate) ->
                    candidate.m_20182_().m_82557_(origin))
                .thenComparing(Entity::m_20148_))
            .limit(MAX_OFFENSIVE_FALLBACK_CANDIDATES)
            .filter(candidate -> hasLoadedLineOfSight(level, caster, origin, candidate))
            .findFirst().orElse(null);
    }

    /** Eligibility checks applied while querying fallback candidates. */
    private static boolean canQueryFallback(
        ServerLevel level, LivingEntity caster, Vec3 origin, LivingEntity candidate
    ) {
        // Squared distance is compared with 12 × 12 = 144, which avoids a square root for every
        // candidate.
        return candidate != caster && candidate.m_6084_() && candidate.m_9236_() == level
            && candidate.m_20182_().m_82557_(origin)
                <= OFFENSIVE_FALLBACK_RADIUS * OFFENSIVE_FALLBACK_RADIUS
            && SoulStateHandler.canOrdinaryAffect(caster, candidate)
            && !SummonOwnerRules.isFriendlyTo(caster, candidate)
            && !SectProtectionDomeHandler.isEntityProtectedByOwnDome(candidate, caster)
            && SectCombatHandler.canTargetOffensiveEffect(caster, candidate);
    }

    private static boolean hasLoadedLineOfSight(
        ServerLevel level, LivingEntity caster, Vec3 origin, LivingEntity candidate
    ) {
        // The ray aims at the centre of the candidate's bounding box, not at its feet.
        Vec3 targetCenter = candidate.m_20191_().m_82399_();
        // If the segment is not loaded, the candidate counts as not visible, so the ray cast below
        // never runs over terrain that isn't loaded.
        if (!TalismanProjectileSupport.isMotionPathLoaded(level, origin, targetCenter)) return false;
        // Only block colliders block the ray; fluids are ignored. The caster is passed as the
        // context entity.
        HitResult obstruction = level.m_45547_(new ClipContext(
            origin, targetCenter, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, caster));
        // Any block hit counts as an obstruction.
        return obstruction.m_6662_() == HitResult.Type.MISS;
    }

    private static boolean commitOffensiveTarget(LivingEntity caster, TargetSelection selection) {
        LivingEntity target = selection.target();
        // This rechecks the selection at the point of use. An automatic pick must also not be
        // friendly to the caster.
        if (target == caster || SummonOwnerRules.isOwnCreatureOrMount(caster, target)
            || (selection.automatic() && SummonOwnerRules.isFriendlyTo(caster, target))
            || SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, caster)) return false;
        // Revalidate immediately before applying the effect.
        return SoulStateHandler.canOrdinaryAffect(caster, target)
            && SectCombatHandler.canApplyOffensiveEffect(caster, target);
    }

    private static boolean applyStatus(
        LivingEntity target, LivingEntity caster, MobEffectInstance effect, boolean publicOffensive
    ) {
        // Poison goes through SpellDotOriginHandler with SpellElement.NONE, so the caster is
        // tracked as its origin. Beneficial effects are added directly with the caster as source.
        return publicOffensive
            ? SpellDotOriginHandler.applyEffect(target, caster, effect, SpellElement.NONE)
            : target.m_147207_(effect, caster);
    }

    /**
     * Deals the direct poison hit as a spell damage source and runs the evolution after-damage
     * hooks when the hit is accepted.
     */
    private static boolean applyPoisonDamage(
        LivingEntity caster, LivingEntity target, CompiledTalismanOperation.StatusEffect operation
    ) {
        // The base damage passes through the evolution damage modifiers before the hit is dealt.
        float amount = TalismanEvolutionHitRuntime.modifyDamage(
            operation.modifiers(), target, poisonDirectDamage(caster, operation));
        // A modified amount of zero or less deals no hit and runs no hooks.
        if (amount <= 0F || !(caster.m_9236_() instanceof ServerLevel level)) return false;
        // Health is read before the hit so afterDamage can compare it with the health that
        // remains.
        float healthBefore = target.m_21223_();
        boolean accepted = target.m_6469_(SpellDamageSourceHelper.directSpell(caster), amount);
        if (accepted) {
            TalismanEvolutionHitRuntime.afterDamage(
                level, caster, operation.modifiers(), target,
                healthBefore, true, target.m_20191_().m_82399_());
        }
        return accepted;
    }

    /** Direct damage of a poison operation before evolution modifiers; zero for other types. */
    static float poisonDirectDamage(
        LivingEntity caster, CompiledTalismanOperation.StatusEffect operation
    ) {
        // Non-poison operations and null inputs yield 0, which makes applyPoisonDamage return
        // false.
        if (caster == null || operation == null
            || operation.type() != TalismanManifestationType.POISON) return 0F;
        // The 2-point baseline is scaled by the caster's Verdant Bind scaling.
        float scaled = SpellScalingHelper.scaledDamageFloat(
            caster, Spell.VERDANT_BIND, POISON_DIRECT_BASE_DAMAGE);
        // The product is computed in double and bounded to 0..Float.MAX_VALUE, so the float cast
        // cannot give a negative or infinite value.
        double multiplied = (double) scaled * TalismanLimits.damageScale(
            operation.modifiers().damageMultiplier());
        return (float) Math.min(Float.MAX_VALUE, Math.max(0D, multiplied));
    }

    private static EffectSpec effectSpec(TalismanManifestationType type) {
        // Any type that is not REGENERATION or SWIFTNESS falls through to the poison spec with 200
        // base ticks.
        if (type == TalismanManifestationType.REGENERATION) {
            return new EffectSpec(MobEffects.f_19605_, REGENERATION_BASE_TICKS);
        }
        if (type == TalismanManifestationType.SWIFTNESS) {
            return new EffectSpec(MobEffects.f_19596_, SWIFTNESS_BASE_TICKS);
        }
        return new EffectSpec(MobEffects.f_19614_, POISON_BASE_TICKS);
    }

    private static void emitFeedback(
        ServerLevel level, LivingEntity caster, LivingEntity target, boolean publicOffensive
    ) {
        if (publicOffensive) {
            // The poison visual is sent with fixed values 1.6F and 48 and a key taken from the
            // hash of the caster's m_20148_.
            PoisonMistVisualPacket.sendTarget(
                level, target, 1.6F, 48, caster.m_20148_().hashCode());
        } else {
            // Fourteen dust particles are spawned at 55% of the target's height, spread
            // horizontally over 35% of its width and vertically over 30% of its height.
            level.m_8767_(BENEFICIAL_DUST,
                target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_(),
                14, target.m_20205_() * 0.35, target.m_20206_() * 0.3,
                target.m_20205_() * 0.35, 0.01);
        }
        // Both branches play the same sound; the pitch is 0.78 for poison and 1.32 for beneficial
        // effects.
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11772_,
            SoundSource.PLAYERS, 0.48F, publicOffensive ? 0.78F : 1.32F);
    }

    private static int proliferate(
        ServerLevel level, LivingEntity caster, LivingEntity primary, Vec3 origin,
        boolean publicOffensive, EffectSpec effect, int duration, int amplifier,
        CompiledTalismanOperation.StatusEffect operation
    ) {
        int applications = operation.modifiers()
            .applications(TalismanEvolutionType.PROLIFERATE);
        // Each PROLIFERATE application allows two extra targets, up to six: one application gives
        // 2, two give 4, and three or more give 6.
        int limit = Math.min(6, applications * 2);
        if (limit <= 0) return 0;
        // Proliferation searches an 8-block cube around the origin, not around the primary target.
        // Poison reuses the direct-target rules plus the friendliness check, and beneficial
        // effects use isBeneficialCandidate.
        List<LivingEntity> candidates = level.m_6443_(
            LivingEntity.class, new AABB(origin, origin).m_82400_(8D),
            candidate -> candidate != primary && candidate.m_6084_()
                && candidate.m_9236_() == level
                && SoulStateHandler.canOrdinaryAffect(caster, candidate)
                && (publicOffensive
                ? canUseDirectOffensiveTarget(level, caster, candidate)
                    && !SummonOwnerRules.isFriendlyTo(caster, candidate)
                : isBeneficialCandidate(caster, candidate)));
        // The sort matches the fallback order, so the nearest candidates are tried first and ties
        // break the same way every time.
        candidates.sort(Comparator.comparingDouble(
                (LivingEntity candidate) -> candidate.m_20182_().m_82557_(origin))
            .thenComparing(Entity::m_20148_));
        int applied = 0;
        for (LivingEntity candidate : candidates) {
            // Once the limit is reached, the remaining candidates are skipped without running a
            // ray cast.
            if (applied >= limit || !hasLoadedLineOfSight(level, caster, origin, candidate)) continue;
            boolean accepted = applyStatus(candidate, caster, new MobEffectInstance(
                effect.effect(), duration, amplifier, false, true, true), publicOffensive);
            if (publicOffensive) {
                accepted |= applyPoisonDamage(caster, candidate, operation);
            }
            if (!publicOffensive && operation.modifiers().has(TalismanEvolutionType.CLEANSE)) {
                accepted |= cleanseOne(candidate);
            }
            // A candidate that rejected the effect, the hit and the cleanse does not use up a
            // slot, so the next candidate in distance order is tried.
            if (!accepted) continue;
            emitFeedback(level, caster, candidate, publicOffensive);
            applied++;
        }
        return applied;
    }

    private static boolean isBeneficialCandidate(LivingEntity caster, LivingEntity candidate) {
        // A candidate counts as beneficial if it is the caster, is friendly to the caster, or
        // cannot be targeted by the caster's offensive effects.
        return candidate == caster || SummonOwnerRules.isFriendlyTo(caster, candidate)
            || !SectCombatHandler.canTargetOffensiveEffect(caster, candidate);
    }

    /**
     * Removes one listed effect per application, up to three, and stops at the first application
     * that removes nothing. Returns how many were removed.
     */
    public static int cleanse(LivingEntity target, int applications) {
        int cleansed = 0;
        for (int index = 0; index < Math.min(3, applications); index++) {
            if (!cleanseOne(target)) break;
            cleansed++;
        }
        return cleansed;
    }

    private static boolean cleanseOne(LivingEntity target) {
        // The set of effects that may be removed is built again on each call.
        Set<MobEffect> allowed = Set.of(
            MobEffects.f_19614_, MobEffects.f_19615_, MobEffects.f_19597_,
            MobEffects.f_19613_, MobEffects.f_19599_, MobEffects.f_19610_,
            MobEffects.f_19612_, MobEffects.f_19604_, MobEffects.f_19620_,
            MobEffects.f_216964_, ModEffects.FROZEN.get());
        return target.m_21221_().keySet().stream()
            .filter(allowed::contains)
            .sorted(Comparator.comparing(MobEffect::m_19481_))
            .findFirst()
            .map(target::m_21195_)
            .orElse(false);
    }

    /**
     * Pairs the effect with its base duration in ticks before the multiplier is applied.
     */
    private record EffectSpec(MobEffect effect, int baseDuration) {}

    /**
     * automatic is true only for targets found by the fallback search.
     */
    private record TargetSelection(LivingEntity target, boolean automatic) {}
}
