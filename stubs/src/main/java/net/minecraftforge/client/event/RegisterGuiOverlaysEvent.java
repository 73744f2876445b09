// Stand-in for Forge's RegisterGuiOverlaysEvent: mod-bus event where mods add HUD overlays; it keeps them in draw order.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final String modId;
    private final List<NamedGuiOverlay> overlays = new ArrayList<>();

    public RegisterGuiOverlaysEvent(String modId) {
        this.modId = modId;
    }

    /** Adds an overlay drawn after every other one. */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        overlays.add(new NamedGuiOverlay(ResourceLocation.fromNamespaceAndPath(modId, id), overlay));
    }

    /** Adds an overlay drawn right after the overlay named other (or last, if other is not listed). */
    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        NamedGuiOverlay named = new NamedGuiOverlay(ResourceLocation.fromNamespaceAndPath(modId, id), overlay);
        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i).id().equals(other)) {
                overlays.add(i + 1, named);
                return;
            }
        }
        overlays.add(named);
    }

    /** Host use: the registered overlays in draw order. */
    public List<NamedGuiOverlay> overlays() {
        return overlays;
    }
}
