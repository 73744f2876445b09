package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraft.server.level.ServerPlayer;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.item.weapon.ExorcismWeapon;
import com.teldavo.cultivation.cultivation.PlayerVitalityBudget;
import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.RealmVitalityCurve;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Effects techniques and forms have on the body. A cultivator's max health is the base 20 plus
 * the realm's vitality bonus; refreshing re-derives it from the current realm, stage and form
 * (after a form change or a last stand) and keeps health within the new maximum.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class TechniqueEffectHandler {
    /** The equipped art's max-health modifier (chosen id). */
    static final java.util.UUID TECHNIQUE_HEALTH = java.util.UUID.nameUUIDFromBytes(
            "teldavo.technique.hp".getBytes(java.nio.charset.StandardCharsets.UTF_8));
    private TechniqueEffectHandler() {}

    static final double BASE_HEALTH = 20.0D;

    public static double maxHealthFor(CultivationData data) {
        return BASE_HEALTH + Math.max(0.0D, RealmVitalityCurve.healthBonus(data.getRealm(), data.getSubStage(),
                data.getLooseImmortalTribulations()));
    }

    public static void refreshRaceFormMaxHealth(LivingEntity entity) {
        if (entity == null) return;
        CultivationData data = CultivationCapability.get(entity).orElse(null);
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (data == null || health == null) return;
        health.m_22100_(maxHealthFor(data));
        if (entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
    }

    /** Puts the modifier on max health at this value, replacing one that differs (none at 0). */
    private static void putHealthModifier(@org.jetbrains.annotations.Nullable AttributeInstance health, java.util.UUID id, String name, double value,
            net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation operation) {
        net.minecraft.world.entity.ai.attributes.AttributeModifier old = health == null ? null : health.m_22111_(id);
        if (health == null || old != null && old.m_22218_() == value) return;
        if (old != null) health.m_22120_(id);
        if (value != 0.0D) health.m_22125_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, name, value, operation));
    }

    /**
     * Each server tick (end phase) the player's realm health budget is re-derived from the
     * current realm and stage, and health is cut down to a lowered maximum at once (after a
     * demotion, a raw realm write or a failed tribulation).
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return;
        PlayerVitalityBudget.updateRealmHealth(player, data);
        // The equipped art's share of max health (Evergreen Blood Art), on the base as the maid takes it.
        AttributeInstance health = player.m_21051_(Attributes.f_22276_);
        double techniqueHealth = com.teldavo.cultivation.event.BloodCultivationArtHandler.techniqueMaxHealthMultiplyTotal(player);
        putHealthModifier(health, TECHNIQUE_HEALTH, "teldavo_technique_hp", techniqueHealth,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_BASE);
        // The constitution's share of max health (ZhenyuanBonusHelper), on the zhenyuan modifier PlayerVitalityBudget reads.
        double constitutionHealth = com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper.constitutionHpBonus(data)
                * data.bonusCategoryScale(com.teldavo.cultivation.cultivation.CultivationBonusCategory.MAX_HEALTH);
        putHealthModifier(health, PlayerVitalityBudget.ATTRIBUTE_HEALTH, "teldavo_zhenyuan_hp", constitutionHealth,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION);
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
        DemonTransformationHandler.tick(player, data);
        // A demon receives the beast manuals of each realm it has reached, once (login backfill, breakthrough).
        if (com.teldavo.cultivation.cultivation.beast.BeastManualGrantRules.hasPendingGrant(data)) {
            com.teldavo.cultivation.cultivation.beast.BeastManualGrantRules.grant(player, data);
        }
        if (player.f_19797_ % 20 == 0) com.teldavo.cultivation.cultivation.PlayerAutoSedimentation.applySecond(player, data);
    }

    /**
     * A player's own melee hit on an undead body: the technique lane (the equipped techniques'
     * undead bonus, percent of the hit) and the weapon lane (the held exorcism weapon) each add
     * their share, each against its own realm cap. Living targets get neither.
     */
    @SubscribeEvent
    public static void onUndeadBonus(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (!ExorcismWeapon.isExorcismTarget(victim)
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || event.getSource().m_7640_() != player) return;
        float base = event.getAmount();
        float bonus = 0.0F;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        int percent = data == null ? 0 : data.getAggregatedTechniqueBonus().undeadBonusDamage;
        if (percent > 0) {
            bonus += SpellBalanceTable.realmCappedFinalDamageBonus(player, base, percent, percent);
        }
        bonus += ExorcismWeapon.heldExorcismBonus(player, player.m_21205_(), victim, base);
        if (bonus > 0.0F) event.setAmount(base + bonus);
    }

    /**
     * A player who blocks all potions (TechniqueBonusHelper.blockAllPotions) is denied every effect,
     * as the maid is: Frozen and the ambient endless level-one toggles pass, and so does a domain's
     * own Bleeding while it is being installed (as Clear Mind lets it through).
     */
    @SubscribeEvent
    public static void onMobEffectApplicable(net.minecraftforge.event.entity.living.MobEffectEvent.Applicable event) {
        net.minecraft.world.effect.MobEffectInstance effect = event.getEffectInstance();
        if (!(event.getEntity() instanceof net.minecraft.world.entity.player.Player player) || effect == null
                || effect.m_19544_() == com.teldavo.cultivation.registry.ModEffects.FROZEN.get()
                || effect.m_19571_() && effect.m_267577_() && effect.m_19564_() == 0
                || effect.m_19544_() == com.teldavo.cultivation.registry.ModEffects.BLEEDING.get()
                && BleedingHelper.isDomainApplicationInProgress(player)
                || !com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper.blockAllPotions(player)) return;
        event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
    }
}
