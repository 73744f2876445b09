/*
 * Catches the main-hand use key on the client when no screen is open. It picks a block through
 * HoverPicking and, if one is found, sends its position to the server. It then cancels the normal
 * use and the arm swing.
 */
package com.teldavo.cultivation.client.technology;

import com.teldavo.cultivation.network.HoverUsePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.technology.HoverPicking;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class HoverInput {
    @SubscribeEvent
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND || minecraft.f_91074_ == null
                || minecraft.f_91080_ != null || minecraft.f_91074_.m_5833_()) { return; }
        BlockPos target = HoverPicking.pick(minecraft.f_91074_, minecraft.m_91296_());
        // With no picked block, the event goes on untouched and normal use happens.
        if (target == null) { return; }
        ModNetwork.TAOTIE_CHANNEL.sendToServer(new HoverUsePacket(target));
        // Cancelling only after sending keeps the ordinary use from also acting on this click.
        event.setCanceled(true);
        event.setSwingHand(false);
    }
}
