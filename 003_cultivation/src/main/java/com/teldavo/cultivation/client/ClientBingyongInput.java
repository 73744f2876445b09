/*
 * Turns an attack key press into a Bingyong command sent to the server when the player's item is a
 * CommandBannerItem; every other key trigger passes through untouched.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.item.CommandBannerItem;
import com.teldavo.cultivation.network.BingyongCommandPacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class ClientBingyongInput {

    @SubscribeEvent
    public static void attack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only attack triggers qualify, and only while the player exists, f_91080_ is null and the
        // item reached through m_21205_ is a CommandBannerItem.
        if (!event.isAttack()
                || minecraft.f_91074_ == null
                || minecraft.f_91080_ != null
                || !(minecraft.f_91074_.m_21205_().m_41720_() instanceof CommandBannerItem)) {
            return;
        }
        // Attacking with a command banner sends a command instead of swinging.
        event.setCanceled(true);
        // Cancelling stops the normal attack, and turning off the hand swing means a click
        // produces only the packet.
        event.setSwingHand(false);
        ModNetwork.CHANNEL.sendToServer(new BingyongCommandPacket());
    }
}
