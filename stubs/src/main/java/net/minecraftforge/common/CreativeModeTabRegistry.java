// Stand-in for Forge's CreativeModeTabRegistry: keeps the creative tabs in their sorted display order.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabRegistry {
    private static final List<CreativeModeTab> SORTED_TABS = new ArrayList<>();

    private CreativeModeTabRegistry() {
    }

    /** The tabs in display order. */
    public static List<CreativeModeTab> getSortedCreativeModeTabs() {
        return Collections.unmodifiableList(SORTED_TABS);
    }
}
