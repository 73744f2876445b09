/*
 * Registers the Qingyuan cast and blade entity types and the Qingzhu sword item on the mod's
 * registers, and adds the sword to one creative tab.
 */
package com.teldavo.cultivation.qingyuan;

import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation",
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class QingyuanContent {
    private QingyuanContent() {}

    /**
     * The cast's hitbox is 0.1 by 0.1 and the blade's is 0.25 by 0.25; both are tracked at range 8
     * and updated every tick.
     */
    public static final RegistryObject<EntityType<QingyuanCast>> CAST =
            ModEntities.ENTITIES.register("qingyuan_cast", () ->
                    EntityType.Builder.m_20704_(QingyuanCast::new, MobCategory.MISC)
                            .m_20699_(.1f, .1f).m_20702_(8).m_20717_(1)
                            .m_20712_("qingyuan_cast"));
    public static final RegistryObject<EntityType<QingyuanBlade>> BLADE =
            ModEntities.ENTITIES.register("qingyuan_blade", () ->
                    EntityType.Builder.m_20704_(QingyuanBlade::new, MobCategory.MISC)
                            .m_20699_(.25f, .25f).m_20702_(8).m_20717_(1)
                            .m_20712_("qingyuan_blade"));
    public static final RegistryObject<Item> SWORD =
            ModItems.ITEMS.register("qingzhu_fengyun_sword", QingzhuSwordItem::new);

    /** Forces class loading so the registry objects above are created. */
    public static void init() {}

    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the tab whose key matches receives the sword; other tabs are left alone.
        if (event.getTabKey() == CreativeModeTabs.f_256797_) event.m_246326_(SWORD.get());
    }
}
