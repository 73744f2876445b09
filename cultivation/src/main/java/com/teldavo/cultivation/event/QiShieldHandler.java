package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.BodyDefenseHelper;
import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.PlayerTribulationBalance;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.QiShieldHitPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * The full Qi Shield: when a player's shield takes the whole hit (100% immunity at the realm's
 * shield rate, or the perfect shield of an active Dharma Body) and the Qi on hand covers the
 * exact damage, the Qi pays for the hit and the attack is cancelled. The exact damage of a spell
 * projectile is its scaled damage (a talisman fireball's multiplier included). Without enough Qi
 * the attack goes through untouched and nothing is spent. A player's client hears of each hit
 * its shield absorbed.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class QiShieldHandler {
    private QiShieldHandler() {
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc) {
            npcFullShield(event, npc);
            return;
        }
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isSpellUsable(Spell.QI_SHIELD)) return;
        if (SpiritLockHandler.isEntityLocked(player)) return;
        boolean perfect = DharmaBodyManifestationHandler.grantsPerfectQiShield(player);
        int percent = perfect ? 100
                : data.getRealm().qiShieldReductionPercent(data.getLooseImmortalTribulations());
        // Only a total shield can stop the attack outright, and never a tribulation bolt (its share
        // is capped); partial shields act on the damage (onLivingHurt).
        if (percent < 100 || TribulationHandler.isTribulationDamage(event.getSource())) return;
        double damage = exactDamage(event);
        if (!(damage > 0.0D)) return;
        // At least one Qi per point of damage; the Dharma Body discounts it like a spell cost.
        double qiPerDamage = Math.max(1.0D, data.getAggregatedTechniqueBonus().qiCostMult);
        if (perfect) qiPerDamage *= DharmaBodyManifestationHandler.spellQiCostMultiplier(player);
        long cost = (long) Math.ceil(damage * qiPerDamage - 1.0E-9D);
        if (data.getCurrentQi() < cost) return;
        if (!data.consumeQi(cost)) return;
        event.setCanceled(true);
        // The player's client shows the hit it absorbed (QiShieldHudOverlay).
        ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new QiShieldHitPacket((float) damage));
    }

    /**
     * What a partial Qi Shield and the body leave of a player's hit: the shield takes the realm's
     * share of it (of a tribulation bolt at most PlayerTribulationBalance.maxQiAbsorption), at least
     * one Qi a point, as far as the Qi on hand pays; then the body defense comes off flat (scaled by
     * the player's body-defense bonus setting, lowered by realm pressure), though a tribulation bolt
     * keeps PlayerTribulationBalance.afterBodyDefense.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return;
        boolean tribulation = TribulationHandler.isTribulationDamage(event.getSource());
        float remaining = Math.max(0.0F, event.getAmount());
        boolean perfect = DharmaBodyManifestationHandler.grantsPerfectQiShield(player);
        int percent = perfect ? 100
                : data.getRealm().qiShieldReductionPercent(data.getLooseImmortalTribulations());
        if ((percent < 100 || tribulation) && data.isSpellUsable(Spell.QI_SHIELD) && !SpiritLockHandler.isEntityLocked(player)) {
            double qiPerDamage = Math.max(1.0D, data.getAggregatedTechniqueBonus().qiCostMult);
            if (perfect) qiPerDamage *= DharmaBodyManifestationHandler.spellQiCostMultiplier(player);
            double share = remaining * percent / 100.0D;
            if (tribulation) share = PlayerTribulationBalance.maxQiAbsorption(data, remaining, (float) share);
            float absorbed = (float) Math.min(share, data.getCurrentQi() / qiPerDamage);
            if (absorbed > 0.0F && data.consumeQi(Math.min(data.getCurrentQi(),
                    (long) Math.ceil(absorbed * qiPerDamage - 1.0E-9D)))) {
                remaining = Math.max(0.0F, remaining - absorbed);
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new QiShieldHitPacket(absorbed));
            }
        }
        float afterDefense = (float) Math.max(0.0D, remaining - BodyDefenseHelper.playerEffectiveBodyDefense(player)
                * data.bonusCategoryScale(CultivationBonusCategory.BODY_DEFENSE) * RealmPressureHandler.bodyDefenseMultiplier(player));
        event.setAmount(tribulation ? PlayerTribulationBalance.afterBodyDefense(remaining, afterDefense) : afterDefense);
    }

    /**
     * A cultivator NPC's learned full Qi Shield works the same way, a Qi a point of damage; the hit
     * it paid for still counts as an attack on the NPC (its threat memory and its settlement's
     * defence hear of it).
     */
    private static void npcFullShield(LivingAttackEvent event, com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc) {
        if (npc.m_9236_().f_46443_ || !npc.knowsSpell(Spell.QI_SHIELD) || SpiritLockHandler.isEntityLocked(npc)) return;
        if (npc.getRealm().qiShieldReductionPercent(npc.getLooseImmortalTribulations()) < 100) return;
        double damage = exactDamage(event);
        if (!(damage > 0.0D)) return;
        long cost = (long) Math.ceil(damage - 1.0E-9D);
        if (!npc.deductQi(cost)) return;
        event.setCanceled(true);
        if (event.getSource() != null && event.getSource().m_7639_() instanceof net.minecraft.world.entity.LivingEntity attacker
                && attacker != npc) {
            npc.rememberDamageThreat(attacker);
            QingqiuDefenseHandler.onVerifiedAttack(npc, attacker);
        }
    }

    private static double exactDamage(LivingAttackEvent event) {
        float amount = event.getAmount();
        Entity direct = event.getSource() == null ? null : event.getSource().m_7640_();
        if (direct != null && direct != event.getSource().m_7639_()) {
            return ProjectileReflectionSupport.scaleGenericDamage(direct, amount);
        }
        return Math.max(0.0F, amount);
    }
}
