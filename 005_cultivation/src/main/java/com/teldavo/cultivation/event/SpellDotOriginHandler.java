/*
 * Records a lease per damage channel (poison, wither, fire) on a target when a spell applies that
 * effect, so that later periodic damage is attributed to the caster, tagged with the spell element
 * and scaled. Leases sit under one compound in the target's persistent data, each holding Element,
 * Until, Outgoing, Amplifier, an optional Caster UUID and alliance origin data. The DECLARING
 * thread-local marks the target this handler is currently changing, so the effect-added listener
 * and onFireTicksChanged don't drop the lease being written. Any other addition, removal, expiry
 * or fire change drops the lease, and the two tick-hurt methods check a lease again through
 * attributed before using it.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.compat.maid.MaidFriendlyEffects;
import com.teldavo.cultivation.cultivation.race.WuCultivationRules;
import com.teldavo.cultivation.cultivation.siege.DemonSiegeAlliance;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

/**
 * Attributes periodic poison, wither and fire damage to the spell caster through a per-channel
 * lease, only while the effect recorded for that channel is still active.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SpellDotOriginHandler {
    private static final String KEY = "TeldavoSpellDotOrigins";
    /**
     * Holds the target being declared on this thread; every user saves the prior value and
     * restores it in finally, so nested calls on different targets unwind correctly.
     */
    private static final ThreadLocal<LivingEntity> DECLARING = new ThreadLocal<>();

    private SpellDotOriginHandler() { }

    private static String channel(MobEffect effect) {
        // Fire has no MobEffect, so it uses the literal "fire" channel elsewhere; any other effect
        // maps to "", which means untracked.
        return effect == MobEffects.POISON ? "poison" : effect == MobEffects.WITHER ? "wither" : "";
    }

    private static CompoundTag state(LivingEntity target) {
        // getCompound returns a fresh empty tag when the key is missing, which is why declare puts
        // the state back after writing.
        return target.getPersistentData().getCompound(KEY);
    }

    private static void remove(LivingEntity target, String channel) {
        CompoundTag state = state(target);
        state.remove(channel);
        // The whole key is dropped once no channel remains, so untouched entities carry no empty
        // compound.
        if (state.isEmpty()) target.getPersistentData().remove(KEY);
    }

    private static void declare(LivingEntity target, @Nullable Entity caster, String channel,
                                SpellElement element, int ticks, int amplifier) {
        // Client levels, non-positive durations and untracked effects never get a lease.
        if (!(target.level() instanceof ServerLevel) || ticks <= 0 || channel.isEmpty()) return;
        CompoundTag state = state(target);
        CompoundTag lease = new CompoundTag();
        lease.putString("Element", element.name());
        lease.putLong("Until", WuCultivationRules.serverTime(target) + ticks);
        // Only a living caster contributes its outgoing multiplier; the value is clamped to [0,1]
        // later in scaled.
        lease.putDouble("Outgoing", caster instanceof LivingEntity living
                ? WuCultivationRules.outgoingSpellMultiplier(living) : 1.0D);
        lease.putInt("Amplifier", amplifier);
        // Without a caster no UUID is stored, so attributed produces a source with a null entity
        // but still marks the element.
        if (caster != null) lease.putUUID("Caster", caster.getUUID());
        DemonSiegeAlliance.writeOrigin(lease, caster);
        state.put(channel, lease);
        target.getPersistentData().put(KEY, state);
    }

    public static boolean applyEffect(LivingEntity target, @Nullable Entity caster,
                                      MobEffectInstance effect, SpellElement element) {
        // Maid protection only blocks effects that are not beneficial.
        if (DemonSiegeAlliance.isFriendly(caster, target)) return false;
        // Alliance friendliness blocks every effect, but maid protection only blocks effects that
        // are not beneficial.
        if (!effect.getEffect().isBeneficial()
                && MaidFriendlyEffects.protects(caster, target)) return false;
        LivingEntity prior = DECLARING.get();
        DECLARING.set(target);
        try {
            // addEffect fires MobEffectEvent.Added; because DECLARING is set to this target, the
            // added listener does not remove the lease being created.
            boolean accepted = target.addEffect(effect, caster);
            String channel = channel(effect.getEffect());
            // Only record a lease for what Minecraft actually applied at the requested amplifier.
            if (accepted && !channel.isEmpty()) {
                MobEffectInstance actual = target.getEffect(effect.getEffect());
                // If a stronger existing effect was kept, the amplifier differs and no lease is
                // written. The lease length is the shorter duration: with an existing amplifier 0
                // for 400 ticks and a request of amplifier 0 for 200, the lease covers 200 ticks.
                if (actual != null && actual.getAmplifier() == effect.getAmplifier()) {
                    declare(target, caster, channel, element,
                            Math.min(actual.getDuration(), effect.getDuration()),
                            actual.getAmplifier());
                }
            }
            return accepted;
        } finally {
            if (prior == null) DECLARING.remove(); else DECLARING.set(prior);
        }
    }

    /** Declares a fire lease only when the actual fire tick counter rose. */
    public static void igniteSeconds(LivingEntity target, @Nullable Entity caster, int seconds) {
        if (MaidFriendlyEffects.protects(caster, target))
            return;
        if (DemonSiegeAlliance.isFriendly(caster, target)) return;
        LivingEntity prior = DECLARING.get();
        DECLARING.set(target);
        try {
            // The lease is written only if the counter grew. Example: 100 ticks already burning
            // and a request of 3 seconds leaves 100, so no lease is written and the earlier
            // attribution stays.
            int previousTicks = target.getRemainingFireTicks();
            target.setSecondsOnFire(seconds);
            if (target.getRemainingFireTicks() > previousTicks)
                declare(target, caster, "fire", SpellElement.FIRE, target.getRemainingFireTicks(), 0);
        } finally {
            if (prior == null) DECLARING.remove(); else DECLARING.set(prior);
        }
    }

    /** Sets the exact fire tick count and declares a fire lease for it. */
    public static void igniteTicks(LivingEntity target, @Nullable Entity caster, int ticks) {
        if (MaidFriendlyEffects.protects(caster, target))
            return;
        if (DemonSiegeAlliance.isFriendly(caster, target)) return;
        LivingEntity prior = DECLARING.get();
        DECLARING.set(target);
        try {
            // Unlike igniteSeconds, this declares even when the count drops; a count of 0 or less
            // records nothing, because declare rejects it.
            target.setRemainingFireTicks(ticks);
            declare(target, caster, "fire", SpellElement.FIRE, target.getRemainingFireTicks(), 0);
        } finally {
            if (prior == null) DECLARING.remove(); else DECLARING.set(prior);
        }
    }

    public static void onFireTicksChanged(Entity entity, int ticks) {
        if (!(entity instanceof LivingEntity living) || entity.level().isClientSide
                || DECLARING.get() == living) return;
        // Natural expiry is a zero write; an increase comes from another ignition source.
        if (ticks <= 0 || ticks > entity.getRemainingFireTicks()) remove(living, "fire");
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void added(MobEffectEvent.Added event) {
        String channel = channel(event.getEffectInstance().getEffect());
        MobEffectInstance incoming = event.getEffectInstance();
        MobEffectInstance old = event.getOldEffectInstance();
        // Example: old amplifier 1 for 100 ticks; incoming amplifier 1 for 200 ticks replaces it
        // and drops the lease, while incoming amplifier 0 does not.
        boolean replacesActive = old == null
                || incoming.getAmplifier() > old.getAmplifier()
                || incoming.getAmplifier() == old.getAmplifier()
                && incoming.getDuration() > old.getDuration();
        // Matching Minecraft's replacement comparison prevents a stale lease from
        // surviving a later replacement by another source.
        if (!channel.isEmpty() && replacesActive && DECLARING.get() != event.getEntity())
            remove(event.getEntity(), channel);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void removed(MobEffectEvent.Remove event) {
        // A cancelled removal leaves the effect and its lease in place.
        if (!event.isCanceled() && event.getEffect() != null)
            remove(event.getEntity(), channel(event.getEffect()));
    }

    @SubscribeEvent
    public static void expired(MobEffectEvent.Expired event) {
        if (event.getEffectInstance() != null)
            remove(event.getEntity(),
                    channel(event.getEffectInstance().getEffect()));
    }

    /** Hurts with the caster-attributed source when a live lease backs this effect tick. */
    public static boolean effectTickHurt(LivingEntity target, DamageSource source,
                                         float amount, MobEffect effect) {
        String channel = channel(effect);
        // Untracked effects keep their original source and amount.
        DamageSource actual = channel.isEmpty()
                ? source : attributed(target, source, channel, effect);
        // A friendly origin stored in the lease cancels the tick entirely, and false is returned
        // without any hurt call.
        if (!channel.isEmpty() && DemonSiegeAlliance.isFriendlyOrigin(
                state(target).getCompound(channel), target)) return false;
        // Scaling applies only when attributed returned a new source, that is, when a valid lease
        // backed the tick.
        return target.hurt(actual,
                actual == source ? amount : scaled(target, channel, amount));
    }

    public static boolean fireTickHurt(Entity target, DamageSource source, float amount) {
        // Non-living targets and damage that isn't ON_FIRE pass through unchanged.
        if (!(target instanceof LivingEntity living) || !source.is(DamageTypes.ON_FIRE))
            return target.hurt(source, amount);
        // With no effect, the fire lease is checked against the remaining fire ticks instead of an
        // active effect.
        DamageSource actual = attributed(living, source, "fire", null);
        if (DemonSiegeAlliance.isFriendlyOrigin(
                state(living).getCompound("fire"), living)) return false;
        return target.hurt(actual,
                actual == source ? amount : scaled(living, "fire", amount));
    }

    private static float scaled(LivingEntity target, String channel, float amount) {
        CompoundTag lease = state(target).getCompound(channel);
        // Example: Outgoing 0.5 turns 4 damage into 2; Outgoing 1.4 is clamped to 1, so spells
        // never raise tick damage here.
        double multiplier = lease.contains("Outgoing")
                ? lease.getDouble("Outgoing") : 1.0D;
        return (float) (amount
                * Math.max(0.0D, Math.min(1.0D, multiplier)));
    }

    private static DamageSource attributed(LivingEntity target, DamageSource original,
                                           String channel, @Nullable MobEffect effect) {
        if (!(target.level() instanceof ServerLevel level)) return original;
        CompoundTag lease = state(target).getCompound(channel);
        MobEffectInstance active = effect == null ? null : target.getEffect(effect);
        // A lease is invalid once the server time reaches Until, when a tracked effect is gone or
        // its amplifier no longer matches, or when fire has gone out.
        if (lease.isEmpty() || lease.getLong("Until") <= WuCultivationRules.serverTime(target)
                || (effect != null && (active == null
                || active.getAmplifier() != lease.getInt("Amplifier")))
                || (effect == null && target.getRemainingFireTicks() <= 0)) {
            // An expired or unbacked lease is dropped and the original source is kept.
            remove(target, channel);
            return original;
        }
        SpellElement element;
        try {
            // valueOf throws on an empty or unknown name, and the unreadable lease is then
            // discarded.
            element = SpellElement.valueOf(lease.getString("Element"));
        } catch (IllegalArgumentException invalid) {
            remove(target, channel);
            return original;
        }
        Entity caster = null;
        // Look the saved caster up by UUID across all loaded levels.
        if (lease.hasUUID("Caster")) {
            // The caster may be in another dimension, so every loaded level is searched; if none
            // holds it, the caster stays null.
            for (ServerLevel world : level.getServer().getAllLevels()) {
                caster = world.getEntity(lease.getUUID("Caster"));
                if (caster != null) break;
            }
        }
        // The caster is set as both the direct and the causing entity, and the damage type of the
        // original source is kept.
        return SpellDamageSourceHelper.markElement(new DamageSource(original.typeHolder(), caster,
                caster), element);
    }
}
