/*
 * Runs accessory procs for ordinary equipment from Forge living events. Every accessory proc here
 * follows the same sequence: find the wearer's stack for one AccessoryEffect, require its
 * EquipmentProcCooldowns entry to be ready, apply the effect, commit the cooldown, sync the owner
 * and send an EquipmentProcVisualPacket; most also play a sound. Guard Black Tortoise and Thunder
 * Pattern change the amount at the hurt stage, after the set service's full guard and hurt
 * modifiers, while Fire Cleansing and Windstep react at the damage stage. Water Ward, Rejuvenating
 * Wood and Spirit Gathering are polled from the living tick, Clear Heart vetoes harmful effects,
 * and heals are scaled by set bonuses. Cooldown state is republished to players on login, respawn
 * and dimension change.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.AccessoryEffect;
import com.teldavo.cultivation.cultivation.equipment.AdvancedArmorSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.EquipmentOwnerRules;
import com.teldavo.cultivation.cultivation.equipment.EquipmentProcCooldowns;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetService;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSourceView;
import com.teldavo.cultivation.cultivation.equipment.EquipmentTierScaling;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.EquipmentProcVisualPacket;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.SpellBalanceTable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Damage, status, sustain and resource procs for ordinary equipment accessories. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class EquipmentEffectHandler {
    private EquipmentEffectHandler() {}

    /**
     * Republishes proc cooldowns on login; the next two handlers do the same for respawn and
     * dimension change.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        EquipmentSetEffectService.publishProcCooldowns(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        EquipmentSetEffectService.publishProcCooldowns(event.getEntity());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        EquipmentSetEffectService.publishProcCooldowns(event.getEntity());
    }

    /**
     * LOWEST priority, so this sees the amount left after every higher-priority hurt listener;
     * only ServerLevel entities with an uncanceled, positive hit continue.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)
                || event.isCanceled()
                || event.getAmount() <= 0f) {
            return;
        }

        // A successful full guard consumes the hit, and no hurt modifier or accessory proc runs
        // after it.
        if (EquipmentSetEffectService.tryFullGuardAtHurt(event)) {
            return;
        }
        EquipmentSetEffectService.applyHurtModifiers(event);
        // Hurt modifiers may cancel the event or bring the amount to zero, so this is rechecked
        // before any accessory proc.
        if (event.isCanceled() || event.getAmount() <= 0f) {
            return;
        }

        // Tortoise runs before Thunder, so the reduction applies only to the pre-bonus amount. For
        // example, 10 damage with a 0.3 reduction becomes 7, and a flat bonus of 3 then gives 10;
        // in the reverse order the result would be 9.1.
        tryBlackTortoiseGuard(level, event);
        tryThunderPattern(level, event);
    }

    /**
     * LOWEST priority damage-stage procs; the hurt entity must pass canUseOrdinaryEquipment before
     * either proc is tried.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity wearer = event.getEntity();
        if (!(wearer.m_9236_() instanceof ServerLevel level)
                || event.isCanceled()
                || event.getAmount() <= 0f
                || !EquipmentOwnerRules.canUseOrdinaryEquipment(wearer)) {
            return;
        }

        tryFireCleansing(level, event);
        tryWindstep(level, event);
    }

    /**
     * Cuts the wearer's incoming damage by a tier-scaled fraction, so a 0.25 fraction turns 8
     * damage into 6. Tribulation damage and sources tagged f_268738_ never proc it. The cooldown
     * is committed only after the amount changes, so a skipped hit leaves the accessory ready.
     */
    private static void tryBlackTortoiseGuard(ServerLevel level, LivingHurtEvent event) {
        LivingEntity wearer = event.getEntity();
        if (TribulationHandler.isTribulationDamage(event.getSource())
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;

        AccessoryEffect effect = AccessoryEffect.BLACK_TORTOISE_GUARD;
        ItemStack source = EquipmentSourceView.findAccessory(wearer, effect);
        if (source.m_41619_() || !EquipmentProcCooldowns.isReady(wearer, source, effect)) return;

        float reduction = EquipmentTierScaling.blackTortoiseReductionFraction(source);
        event.setAmount(event.getAmount() * (1f - reduction));
        EquipmentProcCooldowns.commit(wearer, source, effect);
        syncOwnerAfterProc(wearer);
        level.m_5594_(null, wearer.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 0.72f, 0.78f);
        // The attacker goes into the packet only when m_7639_ is a LivingEntity; otherwise null is
        // sent.
        EquipmentProcVisualPacket.send(wearer,
                event.getSource().m_7639_() instanceof LivingEntity attacker ? attacker : null,
                source,
                EquipmentProcVisualPacket.VisualStyle.GUARD,
                24);
    }

    /**
     * Thunder Pattern belongs to the attacker and is looked up on the attacker, not on the hurt
     * entity. It procs only when m_7639_ is a living attacker that is also the source's m_7640_
     * entity, is not the victim itself, and passes m_6084_.
     */
    private static void tryThunderPattern(ServerLevel level, LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || event.getSource().m_7640_() != attacker
                || attacker == event.getEntity()
                || !attacker.m_6084_()) return;

        AccessoryEffect effect = AccessoryEffect.THUNDER_PATTERN;
        ItemStack source = EquipmentSourceView.findAccessory(attacker, effect);
        if (source.m_41619_() || !EquipmentProcCooldowns.isReady(attacker, source, effect)) return;

        // The bonus is a flat tier damage that SpellBalanceTable scales by the attacker's realm,
        // and it is added to the already-reduced amount.
        event.setAmount(event.getAmount() + SpellBalanceTable.realmScaledFlatDamage(
                attacker, EquipmentTierScaling.thunderPatternDamage(source)));
        EquipmentProcCooldowns.commit(attacker, source, effect);
        syncOwnerAfterProc(attacker);
        level.m_5594_(null, event.getEntity().m_20183_(), SoundEvents.f_12089_, SoundSource.PLAYERS, 0.48f, 1.55f);
        EquipmentProcVisualPacket.send(attacker,
                event.getEntity(),
                source,
                EquipmentProcVisualPacket.VisualStyle.THUNDER,
                22);
        // Ten particles are centred on the victim's x and z, raised by 55% of its m_20206_ above
        // m_20186_, with a spread of 0.35, 0.45 and 0.35 and a speed of 0.08.
        level.m_8767_(ParticleTypes.f_175830_,
                event.getEntity().m_20185_(),
                event.getEntity().m_20186_() + event.getEntity().m_20206_() * 0.55,
                event.getEntity().m_20189_(),
                10,
                0.35,
                0.45,
                0.35,
                0.08);
    }

    /**
     * Procs only for damage tagged f_268745_. Tribulation damage, sources tagged f_268738_ and a
     * wearer stopped by time stasis are excluded.
     */
    private static void tryFireCleansing(ServerLevel level, LivingDamageEvent event) {
        LivingEntity wearer = event.getEntity();
        if (!event.getSource().m_269533_(DamageTypeTags.f_268745_)
                || TribulationHandler.isTribulationDamage(event.getSource())
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)
                || TimeStasisHandler.isEntityStopped(wearer)) return;

        AccessoryEffect effect = AccessoryEffect.FIRE_CLEANSING;
        ItemStack source = EquipmentSourceView.findAccessory(wearer, effect);
        if (source.m_41619_() || !EquipmentProcCooldowns.isReady(wearer, source, effect)) return;

        // Calls m_20095_ on the wearer first, then grants f_19607_ at amplifier 0 for the tier's
        // fireResistanceTicks.
        wearer.m_20095_();
        wearer.m_7292_(new MobEffectInstance(MobEffects.f_19607_,
                EquipmentTierScaling.fireResistanceTicks(source), 0, false, true, true));
        EquipmentProcCooldowns.commit(wearer, source, effect);
        syncOwnerAfterProc(wearer);
        level.m_5594_(null, wearer.m_20183_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 0.72f, 1.18f);
        EquipmentProcVisualPacket.send(wearer, null, source, EquipmentProcVisualPacket.VisualStyle.FIRE, 24);
    }

    /**
     * The attacker comes from SoulStateHandler.resolveDamageActor, not straight from the source,
     * so whatever entity that resolver returns is the one that must be living, not the wearer, and
     * pass m_6084_.
     */
    private static void tryWindstep(ServerLevel level, LivingDamageEvent event) {
        LivingEntity wearer = event.getEntity();
        Entity actor = SoulStateHandler.resolveDamageActor(event.getSource());
        if (!(actor instanceof LivingEntity attacker)
                || attacker == wearer
                || !attacker.m_6084_()
                || TimeStasisHandler.isEntityStopped(wearer)) return;

        AccessoryEffect effect = AccessoryEffect.WINDSTEP;
        ItemStack source = EquipmentSourceView.findAccessory(wearer, effect);
        if (source.m_41619_() || !EquipmentProcCooldowns.isReady(wearer, source, effect)) return;

        // Amplifier 1 gives the second level of f_19596_, lasting the tier's windstepTicks.
        wearer.m_7292_(new MobEffectInstance(MobEffects.f_19596_,
                EquipmentTierScaling.windstepTicks(source), 1, false, true, true));
        EquipmentProcCooldowns.commit(wearer, source, effect);
        syncOwnerAfterProc(wearer);
        level.m_5594_(null, wearer.m_20183_(), SoundEvents.f_11893_, SoundSource.PLAYERS, 0.46f, 1.62f);
        EquipmentProcVisualPacket.send(wearer, attacker, source, EquipmentProcVisualPacket.VisualStyle.WIND, 22);
    }

    /**
     * HIGHEST priority lets Clear Heart refuse the effect before lower-priority listeners run.
     * Results that are already DENY are skipped, so no cooldown is spent on an effect that was
     * refused anyway. Only HARMFUL-category effects qualify, and FROZEN is always let through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity wearer = event.getEntity();
        if (!(wearer.m_9236_() instanceof ServerLevel level)
                || event.getResult() == Event.Result.DENY
                || event.getEffectInstance() == null
                || event.getEffectInstance().m_19544_().m_19483_() != MobEffectCategory.HARMFUL
                || event.getEffectInstance().m_19544_() == ModEffects.FROZEN.get()) return;

        AccessoryEffect effect = AccessoryEffect.CLEAR_HEART;
        ItemStack source = EquipmentSourceView.findAccessory(wearer, effect);
        if (source.m_41619_() || !EquipmentProcCooldowns.isReady(wearer, source, effect)) return;

        // One proc denies exactly this application; later harmful effects get through until the
        // cooldown is ready again.
        event.setResult(Event.Result.DENY);
        EquipmentProcCooldowns.commit(wearer, source, effect);
        syncOwnerAfterProc(wearer);
        level.m_5594_(null, wearer.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.62f, 1.42f);
        EquipmentProcVisualPacket.send(wearer, null, source, EquipmentProcVisualPacket.VisualStyle.CLEANSE, 24);
    }

    /**
     * Per-tick driver for set effects and the tick-based accessories. The f_46443_ branch only
     * refreshes the player capability's equipment zhenyuan bonus and returns; everything after it
     * needs a ServerLevel and m_6084_.
     */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity wearer = event.getEntity();
        if (wearer.m_9236_().f_46443_) {
            if (wearer instanceof Player player) {
                CultivationCapability.get(player).ifPresent(data ->
                        data.setEquipmentZhenyuanBonus(EquipmentSetService.zhenyuanBonus(player)));
            }
            return;
        }
        if (!(wearer.m_9236_() instanceof ServerLevel level) || !wearer.m_6084_()) return;

        // Schedule on f_19797_: at 40 both tickSecond and the 10-tick procs run, at 30 only the
        // 10-tick procs run, and at 35 neither does.
        if (wearer.f_19797_ % 20 == 0) EquipmentSetEffectService.tickSecond(wearer);
        if (wearer.f_19797_ % 10 == 0) {
            tryWaterWard(level, wearer);
            tryRejuvenatingWood(level, wearer);
        }
        // Spirit Gathering is tried every tick, gated only by its cooldown, and only server
        // players and wandering cultivators can use it.
        if (!(wearer instanceof ServerPlayer) && !(wearer instanceof WanderingCultivatorEntity)) return;

        AccessoryEffect effect = AccessoryEffect.SPIRIT_GATHERING;
        ItemStack source = EquipmentSourceView.findAccessory(wearer, effect);
        if (source.m_41619_() || !EquipmentProcCooldowns.isReady(wearer, source, effect)) return;

        long restored = restoreTieredQi(wearer, source);
        // The cooldown is committed only when something was restored, so a zero restore leaves the
        // proc ready to try again on the next tick.
        if (restored <= 0L) return;
        EquipmentProcCooldowns.commit(wearer, source, effect);
        syncOwnerAfterProc(wearer);
        EquipmentProcVisualPacket.send(wearer, null, source, EquipmentProcVisualPacket.VisualStyle.QI, 22);
    }

    /**
     * The Taisu multiplier is applied only when it exceeds 1, so it never shrinks a heal. Wood
     * resonance then multiplies the result by 1.15: a heal of 4 with a Taisu multiplier of 1.2
     * becomes 4.8 and then 5.52, and 4.8 and 5.52 are reported as before and after.
     */
    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        LivingEntity recipient = event.getEntity();
        if (!(recipient.m_9236_() instanceof ServerLevel)
                || event.getAmount() <= 0f
                || !EquipmentOwnerRules.canUseOrdinaryEquipment(recipient)) return;

        float taisuMultiplier = AdvancedArmorSetEffectService.healingMultiplier(recipient);
        if (taisuMultiplier > 1f) event.setAmount(event.getAmount() * taisuMultiplier);

        if (!EquipmentSetService.hasElementalResonance(recipient, QiElement.WOOD)) return;
        float before = event.getAmount();
        float after = before * 1.15f;
        event.setAmount(after);
        EquipmentSetEffectService.onElementalResonanceApplied(recipient, null, QiElement.WOOD, before, after);
    }

    /**
     * Needs m_5842_ and an m_20146_ value of 40 or less. It then calls m_20301_ with the wearer's
     * m_6062_ value and grants f_19608_ and f_19593_ for tier-scaled durations.
     */
    private static void tryWaterWard(ServerLevel level, LivingEntity wearer) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(wearer)
                || TimeStasisHandler.isEntityStopped(wearer)
                || !wearer.m_5842_()
                || wearer.m_20146_() > 40) return;

        AccessoryEffect effect = AccessoryEffect.WATER_WARD;
        ItemStack source = EquipmentSourceView.findAccessory(wearer, effect);
        if (source.m_41619_() || !EquipmentProcCooldowns.isReady(wearer, source, effect)) return;

        wearer.m_20301_(wearer.m_6062_());
        wearer.m_7292_(new MobEffectInstance(MobEffects.f_19608_,
                EquipmentTierScaling.waterBreathingTicks(source), 0, false, true, true));
        wearer.m_7292_(new MobEffectInstance(MobEffects.f_19593_,
                EquipmentTierScaling.dolphinsGraceTicks(source), 0, false, true, true));
        EquipmentProcCooldowns.commit(wearer, source, effect);
        syncOwnerAfterProc(wearer);
        level.m_5594_(null, wearer.m_20183_(), SoundEvents.f_11775_, SoundSource.PLAYERS, 0.56f, 1.32f);
        EquipmentProcVisualPacket.send(wearer, null, source, EquipmentProcVisualPacket.VisualStyle.WATER, 24);
    }

    /**
     * Procs when m_21223_ is above 0 and at most 30% of m_21233_; with a maximum of 20 it fires at
     * 6 or below but not at 6.1. Wandering cultivators in a heart demon trial qualify only in the
     * COMBAT phase.
     */
    private static void tryRejuvenatingWood(ServerLevel level, LivingEntity wearer) {
        if (!EquipmentOwnerRules.canUseOrdinaryEquipment(wearer)
                || TimeStasisHandler.isEntityStopped(wearer)
                || wearer.m_21223_() <= 0f
                || wearer.m_21223_() > wearer.m_21233_() * 0.30f) return;
        if (wearer instanceof WanderingCultivatorEntity npc
                && npc.isHeartDemonTrial()
                && npc.heartDemonPhase() != WanderingCultivatorEntity.HeartDemonPhase.COMBAT) return;

        AccessoryEffect effect = AccessoryEffect.REJUVENATING_WOOD;
        ItemStack source = EquipmentSourceView.findAccessory(wearer, effect);
        if (source.m_41619_() || !EquipmentProcCooldowns.isReady(wearer, source, effect)) return;

        float before = wearer.m_21223_();
        wearer.m_5634_(EquipmentTierScaling.rejuvenatingHeal(source));
        // If the heal did not raise m_21223_, there is no regeneration and no cooldown commit, so
        // the proc stays ready.
        if (wearer.m_21223_() <= before) return;
        wearer.m_7292_(new MobEffectInstance(MobEffects.f_19605_,
                EquipmentTierScaling.regenerationTicks(source), 0, false, true, true));
        EquipmentProcCooldowns.commit(wearer, source, effect);
        syncOwnerAfterProc(wearer);
        level.m_5594_(null, wearer.m_20183_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 0.62f, 1.46f);
        EquipmentProcVisualPacket.send(wearer, null, source, EquipmentProcVisualPacket.VisualStyle.WOOD, 26);
    }

    /**
     * The amount comes from the wearer's maximum qi and the accessory tier, and the returned value
     * is what the helper reports as restored, which gates the cooldown commit.
     */
    private static long restoreTieredQi(LivingEntity wearer, ItemStack source) {
        long maximum = EquipmentQiRestorationHelper.maxQi(wearer);
        return EquipmentQiRestorationHelper.restore(wearer,
                EquipmentTierScaling.spiritRestorationAmount(maximum, source));
    }

    /**
     * Players are synced through CapabilityEvents.syncToClient and wandering cultivators through
     * syncCombatQiNow; other wearers get no sync.
     */
    private static void syncOwnerAfterProc(LivingEntity wearer) {
        if (wearer instanceof ServerPlayer player) CapabilityEvents.syncToClient(player);
        else if (wearer instanceof WanderingCultivatorEntity npc) npc.syncCombatQiNow();
    }
}
