/*
 * Denies harmful effects to players who carry the CLEAR_MIND effect. A BLEEDING effect applied
 * while BleedingHelper reports a domain application in progress returns before the CLEAR_MIND
 * check, so it is never blocked.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.registry.ModEffects;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ClearMindBlockHandler {

    private ClearMindBlockHandler() {}

    @SubscribeEvent
    public static void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof Player player)) return;

        if (event.getEffectInstance().m_19544_() == ModEffects.BLEEDING.get()
                && BleedingHelper.isDomainApplicationInProgress(player)) {
            return;
        }

        if (!player.m_21023_(ModEffects.CLEAR_MIND.get())) return;

        // Only effects in the harmful category are denied; beneficial and neutral ones still
        // apply.
        if (event.getEffectInstance().m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
            event.setResult(Event.Result.DENY);
        }
    }
}
