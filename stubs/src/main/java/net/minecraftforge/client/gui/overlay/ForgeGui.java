// Stand-in for Forge's ForgeGui: the in-game HUD that draws the registered overlays.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

public class ForgeGui extends Gui {
    /** How high the HUD elements stacked on the left and right of the hotbar reach this frame. */
    public int leftHeight = 39;
    public int rightHeight = 39;

    public ForgeGui(Minecraft minecraft) {
        super(minecraft);
    }
}
