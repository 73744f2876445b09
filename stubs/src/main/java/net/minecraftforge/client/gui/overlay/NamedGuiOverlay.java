// Stand-in for Forge's NamedGuiOverlay: a HUD overlay together with its id.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

public final class NamedGuiOverlay {
    private final ResourceLocation id;
    private final IGuiOverlay overlay;

    public NamedGuiOverlay(ResourceLocation id, IGuiOverlay overlay) {
        this.id = id;
        this.overlay = overlay;
    }

    public ResourceLocation id() {
        return id;
    }

    public IGuiOverlay overlay() {
        return overlay;
    }
}
