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

    /** Whether the survival HUD rows (health, food, armor, air) are drawn: true in the stand-in. */
    public boolean shouldDrawSurvivalElements() {
        return true;
    }

    /** Sets blending and depth for an overlay; the stand-in draws nothing, so this does nothing. */
    public void setupOverlayRenderState(boolean blend, boolean depthTest) {
    }
}
