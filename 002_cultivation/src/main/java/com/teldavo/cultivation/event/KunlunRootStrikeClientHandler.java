/*
 * Listens on the client for three attack inputs (left-clicking air, left-clicking a block when
 * SwordAuraTriggerRules allows the action, and attacking an entity) and routes each into
 * tryFireRootStrike. That method sends a KunlunRootStrikePacket built from a vector of the local
 * player, but only while ClientKunlunRootStrikeState reports ready.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.client.ClientKunlunRootStrikeState;
import com.teldavo.cultivation.network.KunlunRootStrikePacket;
import com.teldavo.cultivation.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** 拦截客户端 3 种出刀事件，状态就绪时发出 KunlunRootStrikePacket。 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class KunlunRootStrikeClientHandler {

    private KunlunRootStrikeClientHandler() {}

    @SubscribeEvent
    public static void onLeftClickEmpty(PlayerInteractEvent.LeftClickEmpty event) {
        tryFireRootStrike();
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Returns unless the event's level is the client one, so only the client copy of this
        // event can send a packet.
        if (!event.getLevel().f_46443_) return;
        if (!SwordAuraTriggerRules.firesSwordAura(event.getAction())) return;
        tryFireRootStrike();
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) return;
        tryFireRootStrike();
    }

    /**
     * Skips sending when the state is not ready or no local player exists yet.
     */
    private static void tryFireRootStrike() {
        if (!ClientKunlunRootStrikeState.isReady()) return;
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null) return;
        ModNetwork.CHANNEL.sendToServer(new KunlunRootStrikePacket(player.m_20154_()));
    }
}
