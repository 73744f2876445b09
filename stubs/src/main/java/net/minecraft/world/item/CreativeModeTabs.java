// Stand-in for Minecraft's CreativeModeTabs: keys of the vanilla creative tabs mods add items to (named by field; their ids can't be told from use).
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class CreativeModeTabs {
    /** a vanilla tab: spawn eggs are added here, and the mod's main tab is placed after it */
    public static final ResourceKey<CreativeModeTab> f_256731_ = ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("minecraft", "f_256731_"));
    /** a vanilla tab: weapons, banners and armour are added here */
    public static final ResourceKey<CreativeModeTab> f_256797_ = ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("minecraft", "f_256797_"));

    private CreativeModeTabs() {
    }
}
