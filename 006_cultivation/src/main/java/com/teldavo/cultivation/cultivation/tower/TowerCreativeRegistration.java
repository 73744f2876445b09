/*
 * Adds the tower statue and pillar items to the mod's blocks creative tab whenever Forge builds
 * creative tab contents.
 */
package com.teldavo.cultivation.cultivation.tower;

import com.teldavo.cultivation.registry.ModCreativeTabs;
import com.teldavo.cultivation.registry.TowerContent;

import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TowerCreativeRegistration
{
    @SubscribeEvent
    public static void contents(final BuildCreativeModeTabContentsEvent event)
    {
        // The event fires once for each tab, so every tab other than the mod's blocks tab is
        // skipped.
        if (event.getTab() != ModCreativeTabs.BLOCKS.get())
        {
            return;
        }
        // The statue goes in before the pillar, which sets their order within the tab.
        event.m_246326_(TowerContent.STATUE_ITEM.get());
        event.m_246326_(TowerContent.PILLAR_ITEM.get());
    }
}
