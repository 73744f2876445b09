package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.TeldavoCultivationMod;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The mod's menu types (content classes such as TechContent add theirs to MENUS); each client menu is
 * built from the data the server sends when it opens.
 */
public final class ModMenuTypes {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, TeldavoCultivationMod.MODID);
    public static final net.minecraftforge.registries.RegistryObject<MenuType<com.teldavo.cultivation.inventory.WanderingCultivatorMenu>> WANDERING_CULTIVATOR =
            MENUS.register("wandering_cultivator", () -> net.minecraftforge.common.extensions.IForgeMenuType.create(com.teldavo.cultivation.inventory.WanderingCultivatorMenu::new));

    private ModMenuTypes() {
    }

    public static void register(IEventBus modBus) {
        MENUS.register(modBus);
    }
}
