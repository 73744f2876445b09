/*
 * Holds the tail count and bit mask the server sent for each entity, keyed by UUID. `get` falls
 * back to one tail with mask 0x1 for unknown entities. Entries are dropped on logout or when their
 * entity leaves a level.
 */
package com.teldavo.cultivation.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-side tail state received from the server. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class QingqiuTailClient {
    public record Snapshot(int tails, int mask) {
    }

    private static final Map<UUID, Snapshot> STATES = new HashMap<>();

    private QingqiuTailClient() {
    }

    public static void accept(UUID id, int tails, int mask) {
        // Tails are clamped to 1..9 and the mask is kept to its low nine bits, so 12 tails and
        // mask 0x3ff are stored as 9 and 0x1ff.
        STATES.put(id, new Snapshot(Math.max(1, Math.min(9, tails)), mask & 0x1ff));
    }

    public static Snapshot get(LivingEntity owner) {
        // The default is built fresh on each miss and is never stored.
        return STATES.getOrDefault(owner.m_20148_(), new Snapshot(1, 0x1));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
    }

    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Only leave events whose level passes `m_5776_` remove entries.
        if (event.getLevel().m_5776_()) {
            STATES.remove(event.getEntity().m_20148_());
        }
    }
}
