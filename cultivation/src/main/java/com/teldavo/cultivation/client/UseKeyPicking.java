/*
 * Sends at most one request per use-key press, trying three picks in a fixed order: Meng Po's
 * bowl, then Meng Po as the current entity hit, then a coffin. The bowl is checked first, so a
 * bowl picked in front of Meng Po brings soup, not dialogue. When any pick matches, the vanilla
 * use action is cancelled. When none matches, the event passes through untouched.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.block.CoffinPicking;
import com.teldavo.cultivation.cultivation.mengpo.MengPoBowlInteraction;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.network.CoffinUsePacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.RequestMengPoDialoguePacket;
import com.teldavo.cultivation.network.TakeMengPoSoupPacket;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Converts a right-click aimed at Meng Po's bowl, at Meng Po herself or at a jiangshi coffin's lid
 * or body into the request its server handler reads; the server picks again and acts only when
 * its own pick agrees.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID, value = Dist.CLIENT)
public final class UseKeyPicking {
    private UseKeyPicking() {}

    @SubscribeEvent
    public static void use(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!event.isUseItem() || minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;
        float partial = minecraft.m_91296_();
        Optional<MengPoBowlInteraction.Pick> bowl = MengPoBowlInteraction.pick(minecraft.f_91074_, partial);
        if (bowl.isPresent()) {
            ModNetwork.CHANNEL.sendToServer(new TakeMengPoSoupPacket(bowl.get().npc().m_19879_()));
        } else if (minecraft.f_91077_ instanceof EntityHitResult hit && hit.m_82443_() instanceof MengPoEntity npc) {
            ModNetwork.CHANNEL.sendToServer(new RequestMengPoDialoguePacket(npc.m_19879_()));
        } else {
            Optional<CoffinPicking.Hit> coffin = CoffinPicking.pick(minecraft.f_91074_, partial);
            // With no coffin either, this returns before the cancel below, so vanilla use goes
            // ahead as normal.
            if (coffin.isEmpty()) return;
            // Unlike the two Meng Po requests, this one goes out on TAOTIE_CHANNEL.
            ModNetwork.TAOTIE_CHANNEL.sendToServer(new CoffinUsePacket(coffin.get().coffin().m_58899_()));
        }
        // This is reached only after one packet was sent, and it also stops the hand from
        // swinging.
        event.setCanceled(true);
        event.setSwingHand(false);
    }
}
