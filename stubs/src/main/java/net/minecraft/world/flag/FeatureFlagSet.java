// Stand-in for Minecraft's FeatureFlagSet: which experimental game features are switched on (none in the stand-in).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    /** The set with no features switched on. */
    public static final FeatureFlagSet NONE = new FeatureFlagSet();

    private FeatureFlagSet() {
    }
}
