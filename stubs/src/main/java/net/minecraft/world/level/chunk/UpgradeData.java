// Stand-in for Minecraft's UpgradeData: what an old saved chunk still needs fixed on load (the stand-in saves no chunks, so there is only the empty one).
package net.minecraft.world.level.chunk;

public class UpgradeData {
    /** EMPTY: nothing to fix */
    public static final UpgradeData f_63320_ = new UpgradeData();

    private UpgradeData() {
    }
}
