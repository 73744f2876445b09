/*
 * Sends server queries about access to a core position, throttled to one per core every 15 ticks.
 * A reply is stored in SectTokenAccessCache only if it matches the latest request id for that core
 * and arrives in the same level and dimension. Each request takes a fresh id from a global
 * counter, so an older reply that arrives after a newer request is dropped.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.BagPassageQueryPacket;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.util.SectTokenAccessCache;

import java.util.LinkedHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Sequence-guarded access cache: only the latest answer for the core wins. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BagPassageClient {
    /**
     * id is the request's sequence number, and tick is the game time when it was sent.
     */
    private record Pending(long id, long tick) {}

    private static final LinkedHashMap<BlockPos, Pending> PENDING = new LinkedHashMap<>();
    private static Object world;
    private static long sequence;

    public static void request(BlockPos core) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        if (world != mc.f_91073_) { PENDING.clear(); world = mc.f_91073_; }
        long tick = mc.f_91073_.m_46467_();
        Pending previous = PENDING.get(core);
        // A repeat within 15 ticks is skipped. A current tick earlier than the stored one allows a
        // resend.
        if (previous != null && tick >= previous.tick && tick - previous.tick < 15) return;
        // At 512 entries, the oldest inserted core is evicted.
        if (PENDING.size() >= 512)
            PENDING.remove(PENDING.keySet().iterator().next());
        long id = ++sequence;
        PENDING.put(core.m_7949_(), new Pending(id, tick));
        ModNetwork.CHANNEL.sendToServer(new BagPassageQueryPacket(core, id));
    }

    public static void accept(ResourceLocation dimension, BlockPos core,
                               long id, boolean allowed) {
        var mc = Minecraft.m_91087_();
        Pending pending = PENDING.get(core);
        if (mc.f_91074_ == null || mc.f_91073_ == null
                || mc.f_91073_ != world
                || !mc.f_91073_.m_46472_().m_135782_().equals(dimension)
                || pending == null || pending.id != id) return;
        SectTokenAccessCache.store(mc.f_91074_, mc.f_91073_, core, allowed);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // With world cleared, replies fail the level check until a new request binds the current
        // level again.
        PENDING.clear(); world = null;
    }
}
