/*
 * Registers the boss and disciple types (both built on TiankuEntity), the cast and banner-soul
 * entities, the soul banner and two spawn eggs. It also takes the armour pieces out of ModItems'
 * artifact families. On the mod bus it supplies attribute sets for the three living entity types,
 * and it adds the eggs, the banner and every tier of both armour families to creative tabs. The
 * static fields register when the class initialises, and calling init() triggers that.
 */
package com.teldavo.cultivation.tianku;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

/**
 * 天枢相关实体与物品的注册、实体属性和创造页登记。
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TiankuContent {

    /**
     * Boss type with a 0.7 by 2.4 hitbox and a tracking range of 12; the disciple below reuses the
     * same constructor with a smaller hitbox.
     */
    public static final RegistryObject<EntityType<TiankuEntity>> BOSS = ModEntities.ENTITIES.register("tianku",
            () -> EntityType.Builder.m_20704_(TiankuEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.7f, 2.4f).m_20702_(12).m_20712_("tianku"));

    /** 阴罗宗弟子：与天枢同一实体类。 */
    public static final RegistryObject<EntityType<TiankuEntity>> DISCIPLE = ModEntities.ENTITIES.register("yinluo_disciple",
            () -> EntityType.Builder.m_20704_(TiankuEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.65f, 2.2f).m_20702_(10).m_20712_("yinluo_disciple"));

    /** 天枢术的施法实体。 */
    public static final RegistryObject<EntityType<TiankuCast>> CAST = ModEntities.ENTITIES.register("tianku_cast",
            () -> EntityType.Builder.m_20704_(TiankuCast::new, MobCategory.MISC)
                    .m_20699_(0.1f, 0.1f).m_20702_(16).m_20717_(1).m_20712_("tianku_cast"));

    /** 幡中之魂。 */
    public static final RegistryObject<EntityType<BannerSoul>> SOUL = ModEntities.ENTITIES.register("banner_soul",
            () -> EntityType.Builder.m_20704_(BannerSoul::new, MobCategory.MISC)
                    .m_20699_(0.7f, 1.8f).m_20702_(12).m_20717_(2).m_20712_("banner_soul"));

    /** 万魂幡。 */
    public static final RegistryObject<Item> BANNER = ModItems.ITEMS.register("wanhun_banner",
            SoulBannerItem::new);

    /**
     * The egg spawns BOSS, and the two hex ints are the egg's base and spot colours.
     */
    public static final RegistryObject<Item> BOSS_EGG = ModItems.ITEMS.register("tianku_spawn_egg",
            () -> new ForgeSpawnEggItem(BOSS, 0x24191C, 0xB32630, new Item.Properties()));

    /** 阴罗宗弟子生成蛋。 */
    public static final RegistryObject<Item> DISCIPLE_EGG = ModItems.ITEMS.register("yinluo_disciple_spawn_egg",
            () -> new ForgeSpawnEggItem(DISCIPLE, 0x302B28, 0x846C48, new Item.Properties()));

    /** 天枢套装：至尊品阶。 */
    public static final RegistryObject<Item> TIANKU_HOOD = ModItems.ARTIFACT_ITEM_FAMILIES
            .get("tianku_hood").get(ItemTier.SUPREME);
    /**
     * Only the SUPREME entry of each tianku family is held in a field. The other tiers stay in the
     * family and show up only through the creative loop.
     */
    public static final RegistryObject<Item> TIANKU_ROBE = ModItems.ARTIFACT_ITEM_FAMILIES
            .get("tianku_robe").get(ItemTier.SUPREME);
    public static final RegistryObject<Item> TIANKU_LEGGINGS = ModItems.ARTIFACT_ITEM_FAMILIES
            .get("tianku_leggings").get(ItemTier.SUPREME);
    public static final RegistryObject<Item> TIANKU_BOOTS = ModItems.ARTIFACT_ITEM_FAMILIES
            .get("tianku_boots").get(ItemTier.SUPREME);
    /** 阴罗套装：低品阶。 */
    public static final RegistryObject<Item> YINLUO_HOOD = ModItems.ARTIFACT_ITEM_FAMILIES
            .get("yinluo_hood").get(ItemTier.LOW);
    /**
     * Yinluo pieces use the LOW tier, so outfit(false) yields LOW items.
     */
    public static final RegistryObject<Item> YINLUO_ROBE = ModItems.ARTIFACT_ITEM_FAMILIES
            .get("yinluo_robe").get(ItemTier.LOW);
    public static final RegistryObject<Item> YINLUO_LEGGINGS = ModItems.ARTIFACT_ITEM_FAMILIES
            .get("yinluo_leggings").get(ItemTier.LOW);
    public static final RegistryObject<Item> YINLUO_BOOTS = ModItems.ARTIFACT_ITEM_FAMILIES
            .get("yinluo_boots").get(ItemTier.LOW);

    /**
     * Family ids for both sets. The creative handler walks this list, so its order sets the order
     * in which items are added.
     */
    public static List<String> armorFamilies() {
        return List.of("yinluo_hood", "yinluo_robe", "yinluo_leggings", "yinluo_boots",
                "tianku_hood", "tianku_robe", "tianku_leggings", "tianku_boots");
    }

    /**
     * Returns the pieces in hood, robe, leggings, boots order; true gives the supreme Tianku set
     * and false the low Yinluo set. The list holds registry objects, so callers resolve each one
     * with get() after registration.
     */
    public static List<RegistryObject<Item>> outfit(boolean tiankuTier) {
        return tiankuTier ? List.of(TIANKU_HOOD, TIANKU_ROBE, TIANKU_LEGGINGS, TIANKU_BOOTS)
                : List.of(YINLUO_HOOD, YINLUO_ROBE, YINLUO_LEGGINGS, YINLUO_BOOTS);
    }

    /**
     * Calling this triggers class initialisation, which runs the static register calls above.
     */
    public static void init() {}

    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent e) {
        // Boss and disciple share the wandering cultivator's attribute set; each call builds a
        // fresh builder.
        e.put(BOSS.get(), WanderingCultivatorEntity.createAttributes().m_22265_());
        e.put(DISCIPLE.get(), WanderingCultivatorEntity.createAttributes().m_22265_());
        // The soul takes the default mob attributes with two values overridden, to 4.0 and 0.4.
        e.put(SOUL.get(), Mob.m_21552_()
                .m_22268_(Attributes.f_22281_, 4.0).m_22268_(Attributes.f_22280_, 0.4).m_22265_());
    }

    /** 把生成蛋、万魂幡和两套护甲的各品阶加入创造页。 */
    @SubscribeEvent
    public static void creative(BuildCreativeModeTabContentsEvent e) {
        // Tab keys are compared by reference. Each handler call serves one tab, so the eggs and
        // the banner end up in different tabs.
        if (e.getTabKey() == CreativeModeTabs.f_256731_) {
            e.m_246326_(BOSS_EGG.get());
            e.m_246326_(DISCIPLE_EGG.get());
        }
        if (e.getTabKey() == CreativeModeTabs.f_256797_) {
            e.m_246326_(BANNER.get());
            // Adds every tier in each family, in the order the family's values give. Items of both
            // sets appear here, not only the SUPREME and LOW pieces held in fields.
            for (String familyId : armorFamilies())
                for (RegistryObject<Item> item : ModItems.ARTIFACT_ITEM_FAMILIES.get(familyId).values())
                    e.m_246326_(item.get());
        }
    }
}
