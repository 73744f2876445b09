package com.teldavo.cultivation.client;

import com.teldavo.cultivation.network.TimeStasisPlayerStatePacket;
import com.teldavo.cultivation.network.TimeStasisTargetPacket;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * Client side of time stasis: which players the server reports as stopped in time, in which
 * dimension and until when, together with the bodies stopped in time (kept by
 * TimeStasisTargetPacket). Renderers ask {@link #isEntityVisuallyFrozen} to hold their animations
 * still (no partial-tick advance) while the entity is frozen.
 */
public final class TimeStasisClientEffects {
    /** One player's frozen state: the dimension it holds in and the client game time it ends at. */
    private record FrozenState(ResourceLocation dimension, long untilGameTime, boolean tournamentWaiting) {
    }

    private static final Map<UUID, FrozenState> FROZEN = new ConcurrentHashMap<>();

    /** The time-stasis HUD layer (registered above all others). It holds no drawing of its own here. */
    public static final IGuiOverlay OVERLAY = (gui, graphics, partialTick, screenWidth, screenHeight) -> {
    };

    private TimeStasisClientEffects() {
    }

    /** A state update from the server: a positive tick count freezes the player, zero or less clears it. */
    public static void onPlayerState(TimeStasisPlayerStatePacket packet) {
        if (packet == null || packet.player() == null) {
            return;
        }
        if (packet.remainingTicks() <= 0) {
            FROZEN.remove(packet.player());
            return;
        }
        FROZEN.put(packet.player(), new FrozenState(packet.dimension(),
                clientGameTime() + packet.remainingTicks(), packet.tournamentWaiting()));
    }

    /**
     * Whether the entity is shown frozen: a body stopped in time (TimeStasisTargetPacket), or a
     * player the server froze, in the dimension it was frozen in, with time left.
     */
    public static boolean isEntityVisuallyFrozen(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (TimeStasisTargetPacket.isShownStopped(entity.m_19879_())) {
            return true;
        }
        FrozenState state = FROZEN.get(entity.m_20148_());
        if (state == null) {
            return false;
        }
        Level level = entity.m_9236_();
        if (level == null) {
            return false;
        }
        if (level.m_46467_() >= state.untilGameTime()) {
            // Expired: the server's clearing update may still be on its way.
            FROZEN.remove(entity.m_20148_(), state);
            return false;
        }
        return state.dimension() == null || state.dimension().equals(level.m_46472_().m_135782_());
    }

    private static long clientGameTime() {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft == null ? null : minecraft.f_91073_;
        return level == null ? 0L : level.m_46467_();
    }
}
