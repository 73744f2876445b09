/*
 * Defines four armor items of one class, registered through ModItems.ITEMS when the class
 * initializes, each on iron's armor material with a texture and model layer named by its id. On
 * the client, getGenericArmorModel builds one XuanrongModel from the baked layer for that id and
 * reuses it until the EntityModelSet instance changes. On each call it copies the vanilla model's
 * state into it, then prepares it for the slot and the detail level for the entity. Grade is fixed
 * at MORTAL in the ARTIFACT domain.
 */
package com.teldavo.cultivation.item.armor;

import com.teldavo.cultivation.client.model.XuanrongDetailLod;
import com.teldavo.cultivation.client.model.XuanrongModel;
import com.teldavo.cultivation.client.renderer.XuanrongItemRenderer;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.grade.GradedItem;
import com.teldavo.cultivation.registry.ModItems;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.RegistryObject;

public final class XuanrongArmorItem extends ArmorItem implements GradedItem {
    @Override public CultivationGrade.Domain itemGradeDomain() { return CultivationGrade.Domain.ARTIFACT; }
    /**
     * The stack is ignored, so every Xuanrong piece reports MORTAL.
     */
    @Override public CultivationGrade itemGrade(ItemStack stack) { return CultivationGrade.MORTAL; }
    /**
     * Each id is used both as the texture file name and as the model layer path, so assets must
     * match it.
     */
    public static final RegistryObject<Item> HELMET = register("xuanrong_helmet", ArmorItem.Type.HELMET);
    public static final RegistryObject<Item> CHEST = register("xuanrong_chestplate", ArmorItem.Type.CHESTPLATE);
    public static final RegistryObject<Item> LEGS = register("xuanrong_leggings", ArmorItem.Type.LEGGINGS);
    public static final RegistryObject<Item> BOOTS = register("xuanrong_boots", ArmorItem.Type.BOOTS);
    /**
     * Read by getArmorTexture and by layer() in the client model path.
     */
    public final String id;

    private static RegistryObject<Item> register(String id, ArmorItem.Type type) {
        // The item is built only when the registry calls the supplier, which captures this id and
        // type.
        return ModItems.ITEMS.register(id, () -> new XuanrongArmorItem(id, type));
    }

    private XuanrongArmorItem(String id, ArmorItem.Type type) {
        super(ArmorMaterials.IRON, type, new Item.Properties());
        this.id = id;
    }

    /**
     * Calling this forces class initialization, which runs the four static registrations above.
     */
    public static void init() {}

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Slot and type are ignored, so every render layer of a piece uses one file. For example,
        // "xuanrong_helmet" resolves to
        // teldavo_cultivation:textures/models/armor/xuanrong_helmet.png.
        return "teldavo_cultivation:textures/models/armor/" + id + ".png";
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Created on first request and then reused for the life of this extension instance.
            private BlockEntityWithoutLevelRenderer itemRenderer;
            private XuanrongModel cached;
            // Compared by reference below, so a new EntityModelSet instance rebuilds the model and
            // the detail level together.
            private EntityModelSet bakedSet;
            private XuanrongDetailLod detailLod;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (itemRenderer == null) itemRenderer = new XuanrongItemRenderer();
                return itemRenderer;
            }

            @Override
            public Model getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot armorSlot, HumanoidModel<?> original) {
                EntityModelSet set = Minecraft.m_91087_().m_167973_();
                // The model and the detail level are always replaced as a pair, so detailLod never
                // refers to a model from an older set.
                if (cached == null || bakedSet != set) {
                    cached = new XuanrongModel(set.m_171103_(layer(id)));
                    detailLod = new XuanrongDetailLod(cached);
                    bakedSet = set;
                }
                // 同步原版模型的姿态与部件状态。
                ForgeHooksClient.copyModelProperties(original, cached);
                // This must follow the property copy, so slot-specific setup is applied on top of
                // the copied state and is not overwritten by it.
                cached.prepare(armorSlot);
                detailLod.prepare(entity);
                return cached;
            }
        });
    }

    /**
     * For example, layer("xuanrong_boots") gives location teldavo_cultivation:xuanrong_boots with
     * layer name "main".
     */
    public static ModelLayerLocation layer(String id) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("teldavo_cultivation", id), "main");
    }
}
