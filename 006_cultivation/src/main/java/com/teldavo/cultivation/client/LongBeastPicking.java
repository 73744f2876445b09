/*
 * Intercepts use-key presses: when `LongBeastInteraction.pick` finds a target, it sends the
 * actor's id, UUID and hand to the server instead of the normal use action.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.entity.LongBeastInteraction;
import com.teldavo.cultivation.network.LongBeastInteractPacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Converts a right-click aimed at a long beast into a custom interact packet sent to the server.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class LongBeastPicking {
    private LongBeastPicking() {
    }

    @SubscribeEvent
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Acts only on the use action, with a local player present and this screen field empty.
        if (!event.isUseItem() || minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;
        LongBeastInteraction.Pick pick = LongBeastInteraction.pick(
                minecraft.f_91074_, minecraft.m_91296_());
        if (pick == null) return;
        ModNetwork.TAOTIE_CHANNEL.sendToServer(new LongBeastInteractPacket(
                pick.actor().m_19879_(), pick.actor().m_20148_(), event.getHand()));
        // Cancelling stops the normal use handling from also running, and turning off the swing
        // keeps the arm still.
        event.setCanceled(true);
        event.setSwingHand(false);
    }
}
