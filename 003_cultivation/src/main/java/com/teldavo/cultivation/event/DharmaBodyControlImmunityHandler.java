/*
 * Keeps a living body that has an active Dharma state free of body control, both by vetoing new
 * control effects and by clearing controls already in place. The Forge Applicable handler denies
 * allow-listed effects before they land. cleanseForActivation and enforceActiveInvariant share one
 * cleanse routine that calls each control handler's clear method and strips allow-listed effects.
 * The cleanse collects the ControlKind families it removed into an immutable CleanseResult.
 * hasCleansableControl probes the same sources without changing anything, and isImmune answers the
 * same immunity question per family.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.registry.ModEffects;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * External-control boundary. Turns all recognized control effects into no-ops
 * while an active Dharma state owns the living body.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class DharmaBodyControlImmunityHandler {

  private DharmaBodyControlImmunityHandler() {}

  /** Complete semantic inventory of currently implemented blockable body-control families. */
  public enum ControlKind {
    SPIRIT_LOCK,
    ICE_LANCE_SHELL,
    PERMAFROST_DOMAIN,
    GLACIER_BURIAL,
    VERDANT_BIND,
    /**
     * Reported when the m_146888_ counter was above zero, not for a status effect.
     */
    VANILLA_FREEZE,
    WATER_PRISON,
    SOUL_HOOK,
    WITHER_TOUCH_RESTRAINT,
    PALM_THUNDER_STUN,
    LIFE_BALANCE_CHANNEL,
    MERIDIAN_FROZEN,
    ROOTED,
    GRAVITY_SUPPRESSION,
    /**
     * Also reported for the mod effects BLOOD_MIST_SLOW and MOSS_ROOT_BIND.
     */
    MOVEMENT_SLOWDOWN,
    ACTION_SLOWDOWN,
    BLINDNESS,
    CONFUSION,
    FORCED_MOVEMENT,
    /**
     * isImmune always returns false for this kind, and no cleanse ever reports it.
     */
    TIME_STASIS
  }

  /** Server-side check; time stasis is never blocked. */
  public static boolean isImmune(@Nullable LivingEntity target, ControlKind kind) {
    // The kind is not checked against any list. Under an active state, every kind except
    // TIME_STASIS gives true: ROOTED returns true, TIME_STASIS returns false.
    return target != null
        && kind != null
        && kind != ControlKind.TIME_STASIS
        && !target.m_9236_().f_46443_
        && DharmaBodyManifestationHandler.hasActiveState(target);
  }

  /**
   * Runs an exhaustive cleanse without checking hasActiveState, unlike enforceActiveInvariant. A
   * null target, a set f_46443_ flag or a non-ServerLevel all return EMPTY.
   */
  public static CleanseResult cleanseForActivation(@Nullable LivingEntity target) {
    if (target == null
        || target.m_9236_().f_46443_
        || !(target.m_9236_() instanceof ServerLevel level)) {
      return CleanseResult.EMPTY;
    }
    return cleanse(level, target, true);
  }

  /** Read-only probe for any control that a cleanse would remove. */
  public static boolean hasCleansableControl(@Nullable LivingEntity target) {
    if (target == null
        || target.m_9236_().f_46443_
        || !(target.m_9236_() instanceof ServerLevel)) {
      return false;
    }
    // Probes the same sources the cleanse clears, stopping at the first one that reports control.
    return SpiritUnbindingHandler.hasStandardBinding(target)
        || target.m_146888_() > 0
        || WaterPrisonHandler.hasPrisonAuthority(target)
        || SoulHookHandler.hasActiveTarget(target)
        || WitherTouchHandler.hasIncomingGrip(target)
        || PalmThunderHandler.hasStunRuntime(target)
        || LifeBalanceHandler.hasTargetControl(target)
        || hasBlockedControlEffect(target);
  }

  /**
   * Clears existing controls from a target whose Dharma state is active. Standard
   * bindings and water prisons are only dispelled when they are present.
   */
  public static CleanseResult enforceActiveInvariant(@Nullable LivingEntity target) {
    // Non-exhaustive: binding dispel and prison discard run only when their probes find something.
    if (target == null
        || !DharmaBodyManifestationHandler.hasActiveState(target)
        || !(target.m_9236_() instanceof ServerLevel level)) {
      return CleanseResult.EMPTY;
    }
    return cleanse(level, target, false);
  }

  private static CleanseResult cleanse(
      ServerLevel level, LivingEntity target, boolean exhaustive) {
    // Duplicates collapse here, so a Frozen effect plus an ice lance binding still yields one
    // ICE_LANCE_SHELL.
    EnumSet<ControlKind> cleared = EnumSet.noneOf(ControlKind.class);
    // Sampled before dispelling, so a thaw caused by the dispel still counts as VANILLA_FREEZE.
    boolean wasFrozen = target.m_146888_() > 0;

    if (exhaustive || SpiritUnbindingHandler.hasStandardBinding(target)) {
      for (SpiritUnbindingHandler.Binding binding :
          SpiritUnbindingHandler.dispelStandardBindings(level, target)) {
        // fromBinding throws for any binding outside its six mapped families, and that exception
        // aborts the whole cleanse.
        cleared.add(fromBinding(binding));
      }
    }

    if (wasFrozen) {
      // Dispelling may already have thawed the target; only reset what remains.
      if (target.m_146888_() > 0) target.m_146917_(0);
      cleared.add(ControlKind.VANILLA_FREEZE);
    }

    // Because of the && order, discard runs only when exhaustive or when authority exists.
    // WATER_PRISON is recorded only if at least one prison was removed.
    if ((exhaustive || WaterPrisonHandler.hasPrisonAuthority(target))
        && WaterPrisonHandler.discardPrisonsForTarget(level, target.m_20148_()) > 0) {
      cleared.add(ControlKind.WATER_PRISON);
    }

    // These four clears run in both modes, and each returns whether it removed anything.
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

    clearControlEffect(target, ModEffects.MERIDIAN_FROZEN.get(), ControlKind.MERIDIAN_FROZEN, cleared);
    clearControlEffect(target, ModEffects.FROZEN.get(), ControlKind.ICE_LANCE_SHELL, cleared);
    clearControlEffect(target, ModEffects.ROOTED.get(), ControlKind.ROOTED, cleared);
    clearControlEffect(
        target, ModEffects.GRAVITY_SUPPRESSION.get(), ControlKind.GRAVITY_SUPPRESSION, cleared);
    clearControlEffect(target, MobEffects.f_19597_, ControlKind.MOVEMENT_SLOWDOWN, cleared);
    clearControlEffect(target, MobEffects.f_19599_, ControlKind.ACTION_SLOWDOWN, cleared);
    clearControlEffect(target, MobEffects.f_19610_, ControlKind.BLINDNESS, cleared);
    clearControlEffect(target, MobEffects.f_19604_, ControlKind.CONFUSION, cleared);
    // Mod slowdown effects are reported as movement slowdown.
    clearControlEffect(target, ModEffects.BLOOD_MIST_SLOW.get(), ControlKind.MOVEMENT_SLOWDOWN, cleared);
    clearControlEffect(target, ModEffects.MOSS_ROOT_BIND.get(), ControlKind.MOVEMENT_SLOWDOWN, cleared);

    // Returns the shared EMPTY instance when nothing was cleared.
    return cleared.isEmpty() ? CleanseResult.EMPTY : new CleanseResult(cleared);
  }

  private static void clearControlEffect(
      LivingEntity target, MobEffect effect, ControlKind kind, EnumSet<ControlKind> cleared) {
    // Removal is attempted only if the effect is present, and the kind is recorded only if removal
    // returns true.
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
   * Used by both the Applicable veto and the probe. It lists PALM_THUNDER_STUN, and it contains
   * neither time stasis effect.
   */
  private static boolean isBlockedControlEffect(MobEffect effect) {
    // Explicit allow-list: new control effects must opt in here.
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
    // Checks m_19544_ of every active effect instance against the allow-list.
    return target.m_21220_().stream()
        .anyMatch(effect -> isBlockedControlEffect(effect.m_19544_()));
  }

  /** `Applicable` is Forge's pre-application veto for effects. */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void onEffectApplicable(MobEffectEvent.Applicable event) {
    LivingEntity target = event.getEntity();
    // Effects are judged only when the f_46443_ flag is false.
    if (target.m_9236_().f_46443_) return;

    MobEffect effect = event.getEffectInstance().m_19544_();
    // Time stasis stays above Dharma immunity.
    if (effect == ModEffects.TIME_STASIS.get() || effect == ModEffects.TIME_STASIS_FLOW.get()) {
      return;
    }
    // Denies only when both conditions hold; otherwise the event result is left untouched.
    if (DharmaBodyManifestationHandler.hasActiveState(target) && isBlockedControlEffect(effect)) {
      event.setResult(Event.Result.DENY);
    }
  }

  public record CleanseResult(Set<ControlKind> clearedKinds) {
    private static final CleanseResult EMPTY = new CleanseResult(Set.of());

    /**
     * Null or empty input becomes Set.of(). Anything else is copied into an EnumSet and wrapped,
     * so later changes to the caller's set do not show.
     */
    public CleanseResult {
      clearedKinds = clearedKinds == null || clearedKinds.isEmpty()
          ? Set.of()
          : Collections.unmodifiableSet(EnumSet.copyOf(clearedKinds));
    }

    public boolean cleared(ControlKind kind) {
      return clearedKinds.contains(kind);
    }

    public boolean changed() {
      return !clearedKinds.isEmpty();
    }
  }
}
