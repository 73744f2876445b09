/*
 * Turns the attack key into a TiankuPunchPacket while TiankuCombat.avatar finds an avatar for the
 * local player and the other client checks pass.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TiankuPunchPacket;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class TiankuInput {
    /**
     * Cancelling the event and the swing keeps the vanilla attack from also running.
     */
    @SubscribeEvent public static void attack(InputEvent.InteractionKeyMappingTriggered ev){Minecraft mc=Minecraft.m_91087_();if(!ev.isAttack()||mc.f_91074_==null||mc.f_91080_!=null||!mc.f_91074_.m_21205_().m_41619_()||TiankuCombat.avatar(mc.f_91074_)==null)return;ModNetwork.CHANNEL.sendToServer(new TiankuPunchPacket());ev.setCanceled(true);ev.setSwingHand(false);}
}
