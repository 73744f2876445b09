/*
 * Applies the XUAN_TING Jade Armor through Forge damage and tick events for beasts, wandering
 * cultivator NPCs and other living entities. At HIGHEST priority, a wearer whose armor is active
 * has incoming damage cut to one percent. At LOW priority, a hit whose amount reaches the entity's
 * m_21223_() value can be cancelled if the host's armor trigger accepts it. At LOWEST priority,
 * after other hurt handlers have set the amount, an armored attacker adds a bounded rider to its
 * hit and stuns the victim whenever any rider lands. Tick handlers drive humanoid armor upkeep and
 * the pending strike queue, which is cleared when the server stops.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.XuantingDivineArts;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.LightningRiderDamageHelper;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Wires 玄廷 Jade Armor through central damage events for beasts and players. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class XuantingJadeArmorHandler {

    private XuantingJadeArmorHandler() {}

    /**
     * Returns the entity's BeastCombatant view only for the XUAN_TING lineage and null otherwise,
     * so every beast handler below treats null as "no armor host".
     */
    private static BeastCombatant jadeArmorHost(Entity entity) {
        BeastCombatant beast = BeastCombatant.of(entity);
        if (beast == null || beast.beastLineage() != BeastLineage.XUAN_TING) {
            return null;
        }
        return beast;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJadeArmorDamageTaken(LivingDamageEvent event) {
        if (event.isCanceled()) return;
        BeastCombatant boss = jadeArmorHost(event.getEntity());
        // Skips hosts whose level has f_46443_ set, so the reduction and save logic run only on
        // one side.
        if (boss == null || boss.asEntity().m_9236_().f_46443_) return;
        if (!boss.isJadeArmorActive()) return;

        float amount = event.getAmount();
        // NaN, infinite, zero or negative amounts are left as they are, so only real damage gets
        // scaled; for example, 200 becomes 2.
        if (!Float.isFinite(amount) || amount <= 0.0F) return;
        event.setAmount(amount * 0.01F);
    }

    /**
     * Runs at LOW priority, after the HIGHEST reduction above, so with active armor the amount
     * compared here is already one percent of the original.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLethalDamage(LivingDamageEvent event) {
        if (event.isCanceled()) return;
        BeastCombatant boss = jadeArmorHost(event.getEntity());
        if (boss == null || boss.asEntity().m_9236_().f_46443_) return;

        DamageSource source = event.getSource();
        // Sources that LethalSaveDamageRules rejects are never saved, even when they would reach
        // m_21223_().
        if (!LethalSaveDamageRules.canPrevent(source)) return;
        if (event.getAmount() < boss.asEntity().m_21223_()) return;

        // The event is cancelled only when the host's trigger reports success; otherwise the
        // damage goes through unchanged.
        if (boss.tryTriggerJadeArmor(source)) {
            event.setCanceled(true);
        }
    }

    /**
     * NPC counterpart of the lethal save; unlike the beast path, it applies no
     * LethalSaveDamageRules filter and leaves source checks to tryTriggerHumanoidJadeArmor.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onNpcLethalDamage(LivingDamageEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof WanderingCultivatorEntity npc)) return;
        if (npc.m_9236_().f_46443_) return;
        if (event.getAmount() < npc.m_21223_()) return;

        if (XuantingDivineArts.tryTriggerHumanoidJadeArmor(npc, event.getSource())) {
            event.setCanceled(true);
        }
    }

    /**
     * LOWEST priority, so the rider is computed from the hit amount after every other hurt handler
     * has adjusted it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJadeArmorRider(LivingHurtEvent event) {
        if (event.isCanceled()) return;

        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel server)) return;

        Entity attacker = event.getSource().m_7639_();
        BeastCombatant boss = jadeArmorHost(attacker);
        // A host hurting itself gets no rider.
        if (boss == null || boss.asEntity() == victim) return;
        if (!boss.asEntity().m_6084_() || !boss.isJadeArmorActive()) return;
        // Lightning spell damage never gets a Jade Armor rider.
        if (SpellDamageSourceHelper.isLightningSpell(event.getSource())) return;

        float host = event.getAmount();
        if (!Float.isFinite(host) || host <= 0.0F) return;

        float rider = XuantingDivineArts.jadeArmorRider(host);
        float cap = boss.jadeArmorRiderCap();
        // addBoundedRider returns the amount it actually added; the stun follows only when that
        // amount is positive, so a rider clamped to zero by the cap does not stun.
        float added = LightningRiderDamageHelper.addBoundedRider(event, rider, cap, true);
        if (added > 0.0F) {
            XuantingDivineArts.applyJadeArmorStun(server, victim);
        }
    }

    /**
     * Beasts are excluded here because onJadeArmorDamageTaken already handles them at the same
     * priority; without this check an armored beast would take 0.01 × 0.01 of the damage.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHumanoidJadeArmorDamageTaken(LivingDamageEvent event) {
        if (event.isCanceled()) return;
        LivingEntity victim = event.getEntity();
        if (BeastCombatant.isBeastLiving(victim)) return;
        if (victim.m_9236_().f_46443_) return;
        if (!XuantingDivineArts.isJadeArmorActive(victim)) return;

        float amount = event.getAmount();
        if (!Float.isFinite(amount) || amount <= 0.0F) return;
        event.setAmount(amount * 0.01F);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHumanoidJadeArmorRider(LivingHurtEvent event) {
        if (event.isCanceled()) return;

        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel server)) return;

        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        // Beast attackers are left to onJadeArmorRider, so a hit never gets both riders.
        if (attacker == victim || BeastCombatant.isBeastLiving(attacker)) return;
        if (!XuantingDivineArts.isJadeArmorActive(attacker)) return;
        if (SpellDamageSourceHelper.isLightningSpell(event.getSource())) return;

        float host = event.getAmount();
        if (!Float.isFinite(host) || host <= 0.0F) return;

        // Both the rider and its cap are limited by the attacker's realm through
        // SpellBalanceTable, using a base value of 50.0 and RIDER_TIER_BASE.
        float rider = SpellBalanceTable.realmCappedFinalDamageBonus(
            attacker, host, 50.0, XuantingDivineArts.RIDER_TIER_BASE);
        float cap = SpellBalanceTable.realmCappedRiderLimit(
            attacker, XuantingDivineArts.RIDER_TIER_BASE);
        float added = LightningRiderDamageHelper.addBoundedRider(event, rider, cap, true);
        if (added > 0.0F) {
            XuantingDivineArts.applyJadeArmorStun(server, victim);
        }
    }

    @SubscribeEvent
    public static void onHumanoidJadeArmorTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!player.m_21023_(ModEffects.JADE_ARMOR_BODY.get())
            && !XuantingDivineArts.hasRunningJadeArmor(player)) return;
        XuantingDivineArts.tickHumanoidJadeArmor(player);
    }

    /**
     * Same upkeep for wandering cultivator NPCs, driven by their living tick.
     */
    @SubscribeEvent
    public static void onNpcJadeArmorTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        if (!(entity instanceof WanderingCultivatorEntity)) return;
        if (!entity.m_21023_(ModEffects.JADE_ARMOR_BODY.get())
            && !XuantingDivineArts.hasRunningJadeArmor(entity)) return;
        XuantingDivineArts.tickHumanoidJadeArmor(entity);
    }

    /**
     * Advances queued strikes once per server tick, at the END phase.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        XuantingDivineArts.tickPendingStrikes(event.getServer());
    }

    /**
     * Drops all queued strikes when the server stops.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        XuantingDivineArts.clearPendingStrikes();
    }
}
