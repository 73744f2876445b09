/*
 * Registers the Qingqiu items in the item registry. tiered creates one entry per ItemTier for the
 * tails and again for the whisks, each keyed by its tier in a read-only map, and one spawn egg is
 * added alongside them.
 */
package com.teldavo.cultivation.registry;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.item.QingqiuTailItem;
import com.teldavo.cultivation.item.weapon.QingqiuWhiskItem;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The Qingqiu fox's items: a shed tail of each tier (a fox of more tails sheds a higher one), the
 * whisk of each tier and the fox's spawn egg. Registered as qingqiu_tail_tier, qingqiu_whisk_tier
 * and qingqiu_fox_spawn_egg.
 */
public final class QingqiuItems {
    /**
     * This must stay above TAILS and WHISKS, because static fields initialise in source order and
     * tiered uses ITEMS while those maps are built.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, TeldavoCultivationMod.MODID);

    public static final Map<ItemTier, RegistryObject<Item>> TAILS = tiered("qingqiu_tail", QingqiuTailItem::new);
    public static final Map<ItemTier, RegistryObject<Item>> WHISKS = tiered("qingqiu_whisk", QingqiuWhiskItem::new);
    /**
     * The egg takes the entity's registry object rather than the entity type, so the type is
     * resolved lazily. The two hex values are the egg's base and spot colours.
     */
    public static final RegistryObject<Item> SPAWN_EGG = ITEMS.register("qingqiu_fox_spawn_egg",
            () -> new ForgeSpawnEggItem(ModEntities.QINGQIU_FOX, 0xF2E6D8, 0xD9573B, new Item.Properties()));

    private QingqiuItems() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    private static Map<ItemTier, RegistryObject<Item>> tiered(String id, Function<ItemTier, Item> factory) {
        Map<ItemTier, RegistryObject<Item>> items = new EnumMap<>(ItemTier.class);
        for (ItemTier tier : ItemTier.values()) {
            // The name is the id, an underscore and the tier id, so a tier whose id() is t gives
            // qingqiu_tail_t. factory runs only inside the supplier at registration, and two tiers
            // with the same id would be rejected as duplicate names.
            items.put(tier, ITEMS.register(id + "_" + tier.id(), () -> factory.apply(tier)));
        }
        return Collections.unmodifiableMap(items);
    }
}
