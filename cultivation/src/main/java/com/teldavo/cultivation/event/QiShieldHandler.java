package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.QiShieldHitPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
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
        // Only a total shield can stop the attack outright; partial shields act on the damage.
        if (percent < 100) return;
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
