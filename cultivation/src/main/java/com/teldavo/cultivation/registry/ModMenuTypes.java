/*
 * Registers the mod's menu types in Forge's menu registry. Each entry pairs a name with a factory
 * that builds the client-side menu from the window id, the player's inventory and the extra buffer
 * the server wrote when it opened the menu. Every read a factory makes from that buffer has to
 * match what the server wrote, in kind and in order, or the client menu is built from the wrong
 * bytes.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.compat.maid.MaidCultivationMenu;
import com.teldavo.cultivation.inventory.AlchemyMenu;
import com.teldavo.cultivation.inventory.CorpseLootMenu;
import com.teldavo.cultivation.inventory.FormationMenu;
import com.teldavo.cultivation.inventory.RefiningMenu;
import com.teldavo.cultivation.inventory.CultivationEquipMenu;
import com.teldavo.cultivation.inventory.FortuneAstrolabeMenu;
import com.teldavo.cultivation.inventory.PalmAbodeMenu;
import com.teldavo.cultivation.inventory.SectShopMenu;
import com.teldavo.cultivation.inventory.StorageBagMenu;
import com.teldavo.cultivation.inventory.StorageNetworkMenu;
import com.teldavo.cultivation.inventory.TalismanDrawingMenu;
import com.teldavo.cultivation.inventory.TreasuryMenu;
import com.teldavo.cultivation.trading.TradingStallMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.RegistryObject;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The mod's menu types (content classes such as TechContent add theirs to MENUS); each client menu is
 * built from the data the server sends when it opens.
 */
public final class ModMenuTypes {
    /**
     * This is public so other classes can add their own menus. Those additions have to be made
     * before this register's registry event fires, because the deferred register takes no new
     * entries after that.
     */
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(ForgeRegistries.MENU_TYPES, TeldavoCultivationMod.MODID);
    /**
     * The constructor is used directly as the factory, so it must itself take the window id, the
     * inventory and the buffer.
     */
    public static final net.minecraftforge.registries.RegistryObject<MenuType<com.teldavo.cultivation.inventory.WanderingCultivatorMenu>> WANDERING_CULTIVATOR =
            MENUS.register("wandering_cultivator", () -> net.minecraftforge.common.extensions.IForgeMenuType.create(com.teldavo.cultivation.inventory.WanderingCultivatorMenu::new));

    /**
     * A fromNetwork factory keeps the buffer reading inside the menu class. It needs the same
     * three-argument shape as a constructor factory.
     */
    public static final RegistryObject<MenuType<CorpseLootMenu>> CORPSE_LOOT =
            MENUS.register("corpse_loot", () -> IForgeMenuType.create(CorpseLootMenu::fromNetwork));
    /**
     * The lambda reads one value with buf.m_130135_() and passes it to the constructor. ALCHEMY
     * and REFINING make the same read, so all three expect that value first in the server's
     * buffer.
     */
    public static final RegistryObject<MenuType<FortuneAstrolabeMenu>> FORTUNE_ASTROLABE =
            MENUS.register("fortune_astrolabe", () -> IForgeMenuType.create((id, inv, buf) -> new FortuneAstrolabeMenu(id, inv, buf.m_130135_())));
    public static final RegistryObject<MenuType<MaidCultivationMenu>> MAID_CULTIVATION =
            MENUS.register("maid_cultivation", () -> IForgeMenuType.create(MaidCultivationMenu::new));
    /**
     * PalmAbodeMenu gets its value from buf.m_130260_(), which is a different read from the one
     * FORTUNE_ASTROLABE makes.
     */
    public static final RegistryObject<MenuType<PalmAbodeMenu>> PALM_ABODE =
            MENUS.register("palm_abode", () -> IForgeMenuType.create((id, inv, buf) -> new PalmAbodeMenu(id, inv, buf.m_130260_())));
    public static final RegistryObject<MenuType<SectShopMenu>> SECT_SHOP =
            MENUS.register("sect_shop", () -> IForgeMenuType.create(SectShopMenu::fromNetwork));
    public static final RegistryObject<MenuType<StorageBagMenu>> STORAGE_BAG =
            MENUS.register("storage_bag", () -> IForgeMenuType.create(StorageBagMenu::fromNetwork));
    public static final RegistryObject<MenuType<StorageNetworkMenu>> STORAGE_NETWORK =
            MENUS.register("storage_network", () -> IForgeMenuType.create(StorageNetworkMenu::fromNetwork));
    public static final RegistryObject<MenuType<TalismanDrawingMenu>> TALISMAN_DRAWING =
            MENUS.register("talisman_drawing", () -> IForgeMenuType.create(TalismanDrawingMenu::fromNetwork));
    public static final RegistryObject<MenuType<TradingStallMenu>> TRADING_STALL =
            MENUS.register("trading_stall", () -> IForgeMenuType.create(TradingStallMenu::new));
    public static final RegistryObject<MenuType<TreasuryMenu>> TREASURY =
            MENUS.register("treasury", () -> IForgeMenuType.create(TreasuryMenu::fromNetwork));

    /**
     * The buffer is ignored here, so nothing the server writes when opening this menu is read on
     * the client.
     */
    public static final RegistryObject<MenuType<CultivationEquipMenu>> CULTIVATION_EQUIP =
            MENUS.register("cultivation_equip", () -> IForgeMenuType.create((id, inv, buf) -> new CultivationEquipMenu(id, inv)));
    public static final RegistryObject<MenuType<AlchemyMenu>> ALCHEMY =
            MENUS.register("alchemy", () -> IForgeMenuType.create((id, inv, buf) -> new AlchemyMenu(id, inv, buf.m_130135_())));
    public static final RegistryObject<MenuType<RefiningMenu>> REFINING =
            MENUS.register("refining", () -> IForgeMenuType.create((id, inv, buf) -> new RefiningMenu(id, inv, buf.m_130135_())));
    /**
     * This makes two reads in a fixed order, first buf.m_130135_() and then buf.m_130136_(32). The
     * server must write its two values in that same order.
     */
    public static final RegistryObject<MenuType<FormationMenu>> FORMATION =
            MENUS.register("formation", () -> IForgeMenuType.create((id, inv, buf) -> new FormationMenu(id, inv, buf.m_130135_(), buf.m_130136_(32))));
    private ModMenuTypes() {
    }

    /**
     * Must be called on the mod event bus during setup for any of these menu types to exist.
     */
    public static void register(IEventBus modBus) {
        MENUS.register(modBus);
    }
}
