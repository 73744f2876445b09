/*
 * Decides whether a living target resists crowd-control, and strips control already on it, for
 * server-side targets only. A frenzied or last-stand target resists every kind. An active Dharma
 * Body manifestation resists every kind except time stasis. Otherwise the answer comes from
 * ImmortalBodyEffects.refuses with the source. cleanse releases grips, bindings, frost, water
 * prisons, hooks, stuns and a fixed list of effects, recording each cleared ControlKind in a
 * CleanseResult. A highest-priority effect-applicable listener denies blocked effects before they
 * land.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.faction.FactionSurvival;
import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.hantian.HantianGrip;
import com.teldavo.cultivation.hantian.HantianLastStand;
import com.teldavo.cultivation.registry.ModEffects;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DharmaBodyControlImmunityHandler {
    /**
     * Control families reported by cleanse and queried by other handlers; several sources can map
     * to one kind, e.g. three different effects all report MOVEMENT_SLOWDOWN.
     */
    public enum ControlKind {
        SPIRIT_LOCK,
        ICE_LANCE_SHELL,
        PERMAFROST_DOMAIN,
        GLACIER_BURIAL,
        VERDANT_BIND,
        VANILLA_FREEZE,
        WATER_PRISON,
        SOUL_HOOK,
        WITHER_TOUCH_RESTRAINT,
        PALM_THUNDER_STUN,
        LIFE_BALANCE_CHANNEL,
        MERIDIAN_FROZEN,
        ROOTED,
        GRAVITY_SUPPRESSION,
        MOVEMENT_SLOWDOWN,
        ACTION_SLOWDOWN,
        BLINDNESS,
        CONFUSION,
        FORCED_MOVEMENT,
        TIME_STASIS
    }

    /**
     * Frenzy or last stand grants blanket immunity, covering time stasis and one extra vanilla
     * effect in onEffectApplicable, so this check runs before any Dharma-specific rule.
     */
    private static boolean immuneToAllControl(LivingEntity target) {
        return FactionSurvival.isFrenzied(target)
                || HantianLastStand.active(target);
    }

    private DharmaBodyControlImmunityHandler() {}

    /**
     * Source-less overload; the final fallback then passes a null source to
     * ImmortalBodyEffects.refuses.
     */
    public static boolean isImmune(@Nullable LivingEntity target, ControlKind kind) {
        return isImmune(target, kind, null);
    }

    /**
     * Unlike isImmune, this ignores ImmortalBodyEffects and rejects TIME_STASIS before anything
     * else, so a frenzied target asked about time stasis gets false here but true from isImmune.
     */
    public static boolean isDharmaImmune(@Nullable LivingEntity target, ControlKind kind) {
        return target != null
                && kind != null
                && kind != ControlKind.TIME_STASIS
                && !target.m_9236_().f_46443_
                && (DharmaBodyManifestationHandler.hasActiveState(target)
                || immuneToAllControl(target));
    }

    public static boolean isImmune(@Nullable LivingEntity target, ControlKind kind,
                                   @Nullable Entity source) {
        // Client-side copies are never reported immune; the decision is made only on the server.
        if (target == null || kind == null || target.m_9236_().f_46443_) return false;
        if (immuneToAllControl(target)) return true;

        // Temporal suppression stays outside the Dharma Body's immunity.
        if (kind != ControlKind.TIME_STASIS
                && DharmaBodyManifestationHandler.hasActiveState(target)) {
            return true;
        }

        // With no blanket or Dharma immunity, the target may still refuse this particular source.
        return ImmortalBodyEffects.refuses(target, source);
    }

    /**
     * Exhaustive cleanse at manifestation start: the binding dispel and water-prison discard run
     * even when no binding or prison authority is detected. Non-server levels get the shared EMPTY
     * result.
     */
    public static CleanseResult cleanseForActivation(@Nullable LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_
                || !(target.m_9236_() instanceof ServerLevel level)) {
            return CleanseResult.EMPTY;
        }
        return cleanse(level, target, true);
    }

    /**
     * Reports whether any control is present, checking much the same sources that cleanse
     * releases; a positive frost counter or any active effect in the blocked list is enough.
     */
    public static boolean hasCleansableControl(@Nullable LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_
                || !(target.m_9236_() instanceof ServerLevel)) return false;
        return SpiritUnbindingHandler.hasStandardBinding(target)
                || target.m_146888_() > 0
                || WaterPrisonHandler.hasPrisonAuthority(target)
                || SoulHookHandler.hasActiveTarget(target)
                || WitherTouchHandler.hasIncomingGrip(target)
                || PalmThunderHandler.hasStunRuntime(target)
                || LifeBalanceHandler.hasTargetControl(target)
                || BaisheCombat.isRestrained(target)
                || HantianGrip.isRestrained(target)
                || hasBlockedControlEffect(target);
    }

    /**
     * Runs the non-exhaustive cleanse while the Dharma state is active, so controls added after
     * activation are removed again. Time stasis is not touched.
     */
    public static CleanseResult enforceActiveInvariant(@Nullable LivingEntity target) {
        if (target == null || !DharmaBodyManifestationHandler.hasActiveState(target)
                || !(target.m_9236_() instanceof ServerLevel level)) {
            return CleanseResult.EMPTY;
        }
        return cleanse(level, target, false);
    }

    /**
     * exhaustive gates only the binding dispel and water-prison discard; every other release runs
     * unconditionally and reports whether it removed something. Example: a rooted, slowed target
     * yields {ROOTED, MOVEMENT_SLOWDOWN}.
     */
    private static CleanseResult cleanse(ServerLevel level, LivingEntity target,
                                         boolean exhaustive) {
        EnumSet<ControlKind> cleared = EnumSet.noneOf(ControlKind.class);
        // Sampled before the other release steps, so VANILLA_FREEZE is recorded whenever the
        // target was frozen on entry, even if the counter is already zero when checked below.
        boolean wasFrozen = target.m_146888_() > 0;

        // Both grips map to FORCED_MOVEMENT; the EnumSet keeps one entry when both release.
        if (BaisheCombat.releaseTarget(target)) cleared.add(ControlKind.FORCED_MOVEMENT);
        if (HantianGrip.releaseTarget(target)) cleared.add(ControlKind.FORCED_MOVEMENT);

        // fromBinding throws IllegalArgumentException for any binding outside its six cases, so
        // the dispel must only return those.
        if (exhaustive || SpiritUnbindingHandler.hasStandardBinding(target)) {
            for (SpiritUnbindingHandler.Binding binding
                    : SpiritUnbindingHandler.dispelStandardBindings(level, target)) {
                cleared.add(fromBinding(binding));
            }
        }

        // Clear only the vanilla frost counter.
        if (wasFrozen) {
            if (target.m_146888_() > 0) target.m_146917_(0);
            cleared.add(ControlKind.VANILLA_FREEZE);
        }

        // Prisons are looked up by the target's UUID; WATER_PRISON is recorded only when the
        // discard count is positive.
        if ((exhaustive || WaterPrisonHandler.hasPrisonAuthority(target))
                && WaterPrisonHandler.discardPrisonsForTarget(level, target.m_20148_()) > 0) {
            cleared.add(ControlKind.WATER_PRISON);
        }
        if (SoulHookHandler.clearTargetRuntime(target)) {
            cleared.add(ControlKind.SOUL_HOOK);
        }
        if (WitherTouchHandler.clearTargetControl(target)) {
            cleared.add(ControlKind.WITHER_TOUCH_RESTRAINT);
        }
        if (PalmThunderHandler.clearTargetControl(target)) {
            cleared.add(ControlKind.PALM_THUNDER_STUN);
        }
        if (LifeBalanceHandler.clearTargetControl(target)) {
            cleared.add(ControlKind.LIFE_BALANCE_CHANNEL);
        }

        clearControlEffect(target, ModEffects.MERIDIAN_FROZEN.get(),
                ControlKind.MERIDIAN_FROZEN, cleared);
        // The FROZEN effect is reported as ICE_LANCE_SHELL, the same kind the binding dispel can
        // report.
        clearControlEffect(target, ModEffects.FROZEN.get(),
                ControlKind.ICE_LANCE_SHELL, cleared);
        clearControlEffect(target, ModEffects.ROOTED.get(), ControlKind.ROOTED, cleared);
        clearControlEffect(target, ModEffects.GRAVITY_SUPPRESSION.get(),
                ControlKind.GRAVITY_SUPPRESSION, cleared);
        clearControlEffect(target, MobEffects.f_19597_,
                ControlKind.MOVEMENT_SLOWDOWN, cleared);
        clearControlEffect(target, MobEffects.f_19599_,
                ControlKind.ACTION_SLOWDOWN, cleared);
        clearControlEffect(target, MobEffects.f_19610_,
                ControlKind.BLINDNESS, cleared);
        clearControlEffect(target, MobEffects.f_19604_,
                ControlKind.CONFUSION, cleared);
        clearControlEffect(target, ModEffects.BLOOD_MIST_SLOW.get(),
                ControlKind.MOVEMENT_SLOWDOWN, cleared);
        clearControlEffect(target, ModEffects.MOSS_ROOT_BIND.get(),
                ControlKind.MOVEMENT_SLOWDOWN, cleared);

        // Nothing cleared returns the shared EMPTY instance; otherwise the record constructor
        // copies the set.
        return cleared.isEmpty() ? CleanseResult.EMPTY : new CleanseResult(cleared);
    }

    private static void clearControlEffect(LivingEntity target, MobEffect effect,
                                           ControlKind kind,
                                           EnumSet<ControlKind> cleared) {
        // Counts only when the effect was present and the removal call reports success.
        if (target.m_21023_(effect) && target.m_21195_(effect)) cleared.add(kind);
    }

    private static ControlKind fromBinding(SpiritUnbindingHandler.Binding binding) {
        return switch (binding) {
            case SPIRIT_LOCK -> ControlKind.SPIRIT_LOCK;
            case ICE_LANCE_SHELL -> ControlKind.ICE_LANCE_SHELL;
            case PERMAFROST_DOMAIN -> ControlKind.PERMAFROST_DOMAIN;
            case GLACIER_BURIAL -> ControlKind.GLACIER_BURIAL;
            case VERDANT_BIND -> ControlKind.VERDANT_BIND;
            case MERIDIAN_FROZEN -> ControlKind.MERIDIAN_FROZEN;
            default -> throw new IllegalArgumentException(
                    "Advanced unlock family outside Dharma scope: " + binding);
        };
    }

    /**
     * Effects denied while the Dharma state is active, also used to detect cleansable control;
     * time stasis is not in the list, so the Dharma state never denies it.
     */
    private static boolean isBlockedControlEffect(MobEffect effect) {
        return effect == MobEffects.f_19597_
                || effect == MobEffects.f_19599_
                || effect == MobEffects.f_19610_
                || effect == MobEffects.f_19604_
                || effect == ModEffects.MERIDIAN_FROZEN.get()
                || effect == ModEffects.FROZEN.get()
                || effect == ModEffects.ROOTED.get()
                || effect == ModEffects.GRAVITY_SUPPRESSION.get()
                || effect == ModEffects.PALM_THUNDER_STUN.get()
                || effect == ModEffects.BLOOD_MIST_SLOW.get()
                || effect == ModEffects.MOSS_ROOT_BIND.get();
    }

    private static boolean hasBlockedControlEffect(LivingEntity target) {
        return target.m_21220_().stream()
                .anyMatch(instance -> isBlockedControlEffect(instance.m_19544_()));
    }

    /**
     * Highest priority so the DENY result is set before lower-priority listeners handle the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;

        MobEffect effect = event.getEffectInstance().m_19544_();
        // Blanket immunity denies time stasis and one further vanilla effect in addition to the
        // blocked list.
        if (immuneToAllControl(target)
                && (effect == ModEffects.TIME_STASIS.get()
                || effect == MobEffects.f_19620_
                || isBlockedControlEffect(effect))) {
            event.setResult(Event.Result.DENY);
            return;
        }
        // Time stasis and its flow variant leave here, bypassing the Dharma check below.
        if (effect == ModEffects.TIME_STASIS.get()
                || effect == ModEffects.TIME_STASIS_FLOW.get()) {
            return;
        }
        if (DharmaBodyManifestationHandler.hasActiveState(target)
                && isBlockedControlEffect(effect)) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Immutable summary of one cleanse. The compact constructor maps null or empty to Set.of() and
     * otherwise wraps an EnumSet copy, so later changes to the caller's set do not show through.
     */
    public record CleanseResult(Set<ControlKind> clearedKinds) {
        private static final CleanseResult EMPTY = new CleanseResult(Set.of());

        public CleanseResult {
            if (clearedKinds == null || clearedKinds.isEmpty()) {
                clearedKinds = Set.of();
            } else {
                clearedKinds = Collections.unmodifiableSet(EnumSet.copyOf(clearedKinds));
            }
        }

        public boolean cleared(ControlKind kind) { return clearedKinds.contains(kind); }

        /**
         * True when at least one kind was cleared.
         */
        public boolean changed() { return !clearedKinds.isEmpty(); }
    }
}
