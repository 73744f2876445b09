/*
 * Holds the shared registrations and text helpers for manifestation events: the secret realm
 * dimension key, the anchor entity type, and the realm origin item whose name and tooltip are read
 * from its tag. All translation keys sit under one prefix built by text, and name turns three
 * rolled numbers into a composed name. origin writes the tag keys that valid and the item
 * overrides read back.
 */
package com.teldavo.cultivation.manifestation;

import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModItems;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ManifestationContent {
    /**
     * Key for the dimension where secret realms are laid out. The bar code compares player
     * dimensions against it.
     */
    public static final ResourceKey<Level> WORLD = ResourceKey.m_135785_(Registries.f_256858_, id("secret_realms"));
    /**
     * Entity type for ManifestationEntity, sized 0.9 by 1 and registered under "manifestation"
     * through the shared entity register.
     */
    public static final RegistryObject<EntityType<ManifestationEntity>> ANCHOR =
            ModEntities.ENTITIES.register("manifestation", () -> EntityType.Builder.m_20704_(
                            ManifestationEntity::new, MobCategory.MISC).m_20699_(0.9F, 1F).m_20702_(16)
                    .m_20717_(10).m_20719_().m_20712_("manifestation"));
    /**
     * A single-stack epic item whose display name and tooltip depend on the tags written by
     * origin.
     */
    public static final RegistryObject<Item> ORIGIN = ModItems.ITEMS.register("secret_realm_origin", () ->
            new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)) {
                @Override
                public Component m_7626_(ItemStack stack) {
                    // Only a stack that passes valid gets the rolled name; any other stack falls
                    // back to the default item name.
                    return valid(stack) ? Component.m_237110_("manifestation.teldavo_cultivation.origin_named",
                            name(stack.m_41783_().m_128465_("Name"))) : super.m_7626_(stack);
                }

                @Override
                public void m_7373_(ItemStack stack, Level level, List<Component> tips, TooltipFlag flag) {
                    if (valid(stack)) {
                        // Grade is stored as an ordinal, so SecretGrade.read turns it back into
                        // the tier whose title, diameter and days fill the line.
                        SecretGrade g = SecretGrade.read(stack.m_41783_().m_128451_("Grade"));
                        tips.add(Component.m_237110_("manifestation.teldavo_cultivation.origin_grade",
                                g.title(), g.diameter, g.days));
                    }
                    // The general tip is added whether or not the stack is valid.
                    tips.add(Component.m_237115_("manifestation.teldavo_cultivation.origin_tip"));
                }
            });

    public static ResourceLocation id(String id) {
        return new ResourceLocation("teldavo_cultivation", id);
    }

    public static Component text(String key, Object... args) {
        return Component.m_237110_("manifestation.teldavo_cultivation." + key, args);
    }

    /**
     * Any other length, such as an empty array from a missing tag, gives the unknown name.
     * floorMod keeps each part in range even for negative numbers: {-1, 13, 9} picks name_a.11,
     * name_b.1 and name_c.1.
     */
    public static Component name(int[] roll) {
        if (roll.length != 3) {
            return text("name_unknown");
        }
        return Component.m_237110_("manifestation.teldavo_cultivation.name",
                text("name_a." + Math.floorMod(roll[0], 12)),
                text("name_b." + Math.floorMod(roll[1], 12)),
                text("name_c." + Math.floorMod(roll[2], 8)));
    }

    /**
     * All non-secret events share one treasure label; only secret events carry the rolled parts.
     */
    public static Component name(ManifestationData.Event event) {
        return event.secret ? name(new int[]{event.nameA, event.nameB, event.nameC}) : text("treasure");
    }

    /**
     * A stack counts only if it is this item, has a tag, and that tag holds a RealmEvent UUID.
     * Grade and Name are not checked and read back as defaults if they are absent.
     */
    public static boolean valid(ItemStack stack) {
        return stack.m_150930_(ORIGIN.get()) && stack.m_41782_() && stack.m_41783_().m_128403_("RealmEvent");
    }

    /**
     * Builds an origin that carries the event id, the grade ordinal and the same three name
     * numbers, so its name matches the event's bar title.
     */
    public static ItemStack origin(ManifestationData.Event event) {
        ItemStack stack = new ItemStack(ORIGIN.get());
        var t = stack.m_41784_();
        t.m_128362_("RealmEvent", event.id);
        t.m_128405_("Grade", event.grade.ordinal());
        t.m_128385_("Name", new int[]{event.nameA, event.nameB, event.nameC});
        return stack;
    }

    /**
     * Anchor entities are living entities, so their type needs a default attribute set registered
     * on the mod bus.
     */
    @SubscribeEvent
    public static void attributes(EntityAttributeCreationEvent event) {
        event.put(ANCHOR.get(), LivingEntity.m_21183_().m_22265_());
    }

    /**
     * Calling this loads the class, which runs the static registrations above.
     */
    public static void init() {}
}
