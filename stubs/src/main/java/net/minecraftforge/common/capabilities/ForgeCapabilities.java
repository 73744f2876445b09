// Stand-in for Forge's ForgeCapabilities: the capability tokens Forge itself defines.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;

public final class ForgeCapabilities {
    /** A block entity's or item's inventory. */
    public static final Capability<IItemHandler> ITEM_HANDLER = CapabilityManager.get(new CapabilityToken<IItemHandler>() {});

    private ForgeCapabilities() {
    }
}
