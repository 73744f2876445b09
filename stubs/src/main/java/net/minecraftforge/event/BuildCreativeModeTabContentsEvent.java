// Stand-in for Forge's BuildCreativeModeTabContentsEvent (mod bus): mods add their items to a creative tab, named by its key.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

public class BuildCreativeModeTabContentsEvent extends Event {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** accept: adds one of the item to the tab */
    public void m_246326_(ItemLike item) {
        entries.add(new ItemStack(item));
    }

    /** Host use: what was added, in order. */
    public List<ItemStack> entries() {
        return entries;
    }

    /** getTab: the tab being filled, looked up by its key in the creative tab registry */
    public CreativeModeTab getTab() {
        return net.minecraft.core.registries.BuiltInRegistries.f_279662_.m_7745_(tabKey.m_135782_());
    }
}
