// Stand-in for Forge's RenderBlockScreenEffectEvent: fired before a full-screen overlay (fire, water, inside a block) is drawn; cancel to hide it.
package net.minecraftforge.client.event;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

@Cancelable
public class RenderBlockScreenEffectEvent extends Event {
    /** Which overlay is about to be drawn. */
    public enum OverlayType {
        FIRE,
        BLOCK,
        WATER
    }

    private final Player player;
    private final OverlayType overlayType;

    public RenderBlockScreenEffectEvent(Player player, OverlayType overlayType) {
        this.player = player;
        this.overlayType = overlayType;
    }

    public Player getPlayer() {
        return player;
    }

    public OverlayType getOverlayType() {
        return overlayType;
    }
}
