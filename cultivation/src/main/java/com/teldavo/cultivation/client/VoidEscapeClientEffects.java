package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.VoidEscapeStatePacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Client state of void escape: which players the server reports as escaped into the void, and in
 * which dimension. While escaping, a player's body is not drawn.
 */
public final class VoidEscapeClientEffects {
    private static final Map<UUID, ResourceLocation> ESCAPING = new ConcurrentHashMap<>();

    /**
     * The void's hold on the local player while it escapes through it: the screen darkens toward
     * violet at the edges, breathing slowly.
     */
    public static final net.minecraftforge.client.gui.overlay.IGuiOverlay STABILITY_OVERLAY =
            (gui, graphics, partialTick, screenWidth, screenHeight) -> {
                net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
                if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_ || !isInVoidEscape(minecraft.f_91074_)) return;
                float breath = 0.8F + 0.2F * (float) Math.sin((minecraft.f_91074_.f_19797_ + partialTick) * 0.1);
                int color = ((int) (breath * 0x70) << 24) | 0x1A0630;
                int band = Math.max(6, screenHeight / 8);
                graphics.m_280509_(0, 0, screenWidth, band, color);
                graphics.m_280509_(0, screenHeight - band, screenWidth, screenHeight, color);
                graphics.m_280509_(0, band, band, screenHeight - band, color);
                graphics.m_280509_(screenWidth - band, band, screenWidth, screenHeight - band, color);
            };

    private VoidEscapeClientEffects() {
    }

    /** A state update from the server: active starts the escape in that dimension, inactive ends it. */
    public static void receiveState(VoidEscapeStatePacket msg) {
        if (msg == null || msg.uuid() == null) {
            return;
        }
        if (msg.active()) {
            ESCAPING.put(msg.uuid(), msg.dimension());
        } else {
            ESCAPING.remove(msg.uuid());
        }
    }

    /** Whether the player is in void escape in the dimension it is in now. */
    public static boolean isInVoidEscape(Player player) {
        if (player == null) {
            return false;
        }
        ResourceLocation dimension = ESCAPING.get(player.m_20148_());
        return dimension != null && player.m_9236_() != null
                && dimension.equals(player.m_9236_().m_46472_().m_135782_());
    }

    /** Whether the player's body is hidden: it is while the player is in void escape. */
    public static boolean isBodyHidden(Player player) {
        return isInVoidEscape(player);
    }
}
