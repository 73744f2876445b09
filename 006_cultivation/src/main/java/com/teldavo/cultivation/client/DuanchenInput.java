/*
 * Intercepts attack key presses while the main hand holds a Duanchen and ImmortalForce.holds
 * passes. In that case it cancels the normal attack and sends a DuanchenAttackPacket to the server
 * instead.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.ImmortalForce;
import com.teldavo.cultivation.item.weapon.DuanchenItem;
import com.teldavo.cultivation.network.DuanchenAttackPacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Replaces the vanilla attack with a Duanchen attack request to the server while a Duanchen is held. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class DuanchenInput {
    /**
     * Highest priority makes this run before lower-priority handlers of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(InputEvent.InteractionKeyMappingTriggered e) {
        Minecraft mc = Minecraft.m_91087_();
        if (!e.isAttack() || mc.f_91074_ == null || mc.f_91080_ != null
                || !(mc.f_91074_.m_21205_().m_41720_() instanceof DuanchenItem)) return;
        // Without that force the event is left untouched, so the ordinary attack goes ahead.
        if (!ImmortalForce.holds(mc.f_91074_)) return;
        e.setCanceled(true); e.setSwingHand(mc.f_91066_.m_92176_().m_90612_());
        // The packet carries an index read from the player's inventory.
        ModNetwork.CHANNEL.sendToServer(new DuanchenAttackPacket(mc.f_91074_.m_150109_().f_35977_));
    }
}
