/*
 * Applies elemental effects from the main technique when a living entity is hurt. The handler runs
 * at lowest priority, so it sees the final amount and whether the event was cancelled. A fire
 * attacker calls m_20254_(3) on the victim. A water victim, if it is a player or wandering
 * cultivator, regains 2% of its max qi at most once per 20 ticks. An ice victim gives its attacker
 * a 40-tick f_19597_ effect.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MainTechniqueDestinyHandler {
    private static final String WATER_RESTORE_READY_AT =
            "teldavo_cultivation.water_main_restore_ready_at";
    private static final long WATER_RESTORE_INTERVAL_TICKS = 20L;

    private MainTechniqueDestinyHandler() {
    }

    /**
     * Returns null for players without capability data, for wandering cultivators in soul state,
     * for other entity types, and when no main technique is set.
     */
    private static QiElement destinyElement(LivingEntity cultivator) {
        Technique main = null;
        if (cultivator instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data != null) {
                main = data.getMainTechnique();
            }
        } else if (cultivator instanceof WanderingCultivatorEntity npc && !npc.isNpcSoulState()) {
            main = npc.getMainTechnique();
        }
        return main == null ? null : main.primaryElement();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0f) {
            return;
        }

        // The fire effect applies to any victim, including non-cultivators, but not to
        // self-inflicted damage.
        if (event.getSource().m_7640_() instanceof LivingEntity attacker
                && event.getEntity() != attacker
                && destinyElement(attacker) == QiElement.FIRE) {
            event.getEntity().m_20254_(3);
        }

        LivingEntity victim = event.getEntity();
        if (!(victim instanceof ServerPlayer) && !(victim instanceof WanderingCultivatorEntity)) {
            return;
        }
        QiElement element = destinyElement(victim);
        if (element == QiElement.WATER) {
            long now = victim.m_9236_().m_46467_();
            CompoundTag persistent = victim.getPersistentData();
            // A missing key means no cooldown, so the first hit always proceeds.
            if (persistent.m_128441_(WATER_RESTORE_READY_AT)
                    && now < persistent.m_128454_(WATER_RESTORE_READY_AT)) {
                return;
            }
            // The next ready time is stored before restoring, so the cooldown starts even when
            // nothing is restored.
            persistent.m_128356_(WATER_RESTORE_READY_AT, now + WATER_RESTORE_INTERVAL_TICKS);

            if (victim instanceof ServerPlayer player) {
                CultivationCapability.get(player).ifPresent(cultivation -> {
                    // Two percent of max qi, rounded, at least 1: a max of 120 gives 2, and a max
                    // of 20 rounds to 0 and becomes 1.
                    int restore = (int) Math.max(1L,
                            Math.round(cultivation.getMaxQi() * 0.02D));
                    if (cultivation.restoreQi(restore) > 0) {
                        CapabilityEvents.syncToClient(player);
                    }
                });
            } else {
                // The type check above leaves only wandering cultivators in this branch.
                WanderingCultivatorEntity npc = (WanderingCultivatorEntity) victim;
                long restore = Math.max(1L, Math.round(npc.getMaxQi() * 0.02D));
                if (npc.addQi(restore) > 0L) {
                    npc.syncCombatQiNow();
                }
            }
        } else if (element == QiElement.ICE
                && event.getSource().m_7640_() instanceof LivingEntity iceAttacker
                && iceAttacker != victim) {
            // The ice effect has no cooldown and applies on every damaging hit from another living
            // attacker.
            ImmortalBodyEffects.add(iceAttacker, new MobEffectInstance(MobEffects.f_19597_, 40, 0),
                    victim);
        }
    }
}
