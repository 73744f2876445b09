/*
 * Applies hit effects based on the primary element of a cultivator's main technique. A FIRE
 * attacker applies m_20254_(3) to the entity it hurts. A WATER victim regains 2% of its maximum
 * qi, at most once every 20 ticks, and an ICE victim gives its attacker a 40-tick effect. Only
 * players and WanderingCultivatorEntity NPCs outside soul state have an element.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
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

/** 主修属性定命的伤害侧效果。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class MainTechniqueDestinyHandler {
    /**
     * Key in the victim's persistent data that holds the game time from which the next water
     * restore is allowed.
     */
    private static final String WATER_RESTORE_READY_AT
            = "teldavo_cultivation.water_main_restore_ready_at";
    /** 约一秒。 */
    private static final long WATER_RESTORE_INTERVAL_TICKS = 20L;

    private MainTechniqueDestinyHandler() {}

    /**
     * Returns null for other entities, for players without the capability or a main technique, and
     * for NPCs in soul state.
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
        // Skips cancelled or zero-damage hits, so effects follow only damage that still lands.
        if (event.isCanceled() || event.getAmount() <= 0.0F) {
            return;
        }
        // The fire check runs before the victim filter, so any living victim is affected, but
        // self-inflicted damage is not.
        if (event.getSource().m_7640_() instanceof LivingEntity attacker
                && event.getEntity() != attacker && destinyElement(attacker) == QiElement.FIRE) {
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
            // 冷却记录在受害者自身的持久数据上。
            boolean hasCooldown = persistent.m_128441_(WATER_RESTORE_READY_AT);
            long readyAt = persistent.m_128454_(WATER_RESTORE_READY_AT);
            // A missing key means no restore has happened yet, so the first hit always restores.
            if (!hasCooldown || now >= readyAt) {
                // The deadline is set before restoring, so a hit taken at full qi still starts the
                // cooldown.
                persistent.m_128356_(WATER_RESTORE_READY_AT, now + WATER_RESTORE_INTERVAL_TICKS);
                if (victim instanceof ServerPlayer player) {
                    CultivationCapability.get(player).ifPresent(data -> {
                        // Rounds 2% of maximum qi with a minimum of 1: a maximum of 500 gives 10,
                        // and a maximum of 20 gives round(0.4) = 0, raised to 1.
                        int playerRestore = (int) Math.max(1L, Math.round(data.getMaxQi() * 0.02));
                        if (data.restoreQi(playerRestore) > 0) {
                            CapabilityEvents.syncToClient(player);
                        }
                    });
                } else if (victim instanceof WanderingCultivatorEntity npc) {
                    long restore = Math.max(1L, Math.round(npc.getMaxQi() * 0.02));
                    if (npc.addQi(restore) > 0) {
                        npc.syncCombatQiNow();
                    }
                }
            }
        } else if (element == QiElement.ICE
                && event.getSource().m_7640_() instanceof LivingEntity iceAttacker
                && iceAttacker != victim) {
            // Applies on every qualifying hit, with no cooldown.
            iceAttacker.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 0));
        }
    }
}
