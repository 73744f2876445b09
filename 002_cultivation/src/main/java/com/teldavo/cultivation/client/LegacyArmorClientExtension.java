/*
 * Provides the armor model for a single armor type. For that type's own slot it returns a cached
 * humanoid armor model on a 128x128 texture, copies the wearer's pose from the original model, and
 * marks only that slot's parts visible. Any other slot gets the original model back. The armor
 * type is read from a supplier on each call.
 */
package com.teldavo.cultivation.client;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.NotNull;

/** Renders legacy armor with a 128x128 humanoid armor model, showing only the parts of its own slot. */
public final class LegacyArmorClientExtension implements IClientItemExtensions {
    /**
     * Queried on every getGenericArmorModel call rather than in the constructor, and a null result
     * throws.
     */
    private final Supplier<ArmorItem.Type> armorTypeSupplier;
    /**
     * Built on the first matching call and reused, so its deformation is fixed by that call's
     * slot.
     */
    private HumanoidArmorModel<net.minecraft.world.entity.LivingEntity> cachedModel;

    public LegacyArmorClientExtension(Supplier<ArmorItem.Type> armorTypeSupplier) {
        this.armorTypeSupplier = Objects.requireNonNull(armorTypeSupplier, "armorTypeSupplier");
    }

    @Override
    public @NotNull Model getGenericArmorModel(
        net.minecraft.world.entity.LivingEntity livingEntity,
        ItemStack itemStack,
        EquipmentSlot equipmentSlot,
        HumanoidModel<?> original
    ) {
        ArmorItem.Type armorType = Objects.requireNonNull(
            armorTypeSupplier.get(),
            "legacy armor type"
        );
        if (equipmentSlot != armorType.m_266308_()) {
            return original;
        }
        HumanoidArmorModel<net.minecraft.world.entity.LivingEntity> model = cachedModel;
        if (model == null) {
            // LEGS is built with a deformation of 0.5 and every other slot with 1.0.
            float deformation = equipmentSlot == EquipmentSlot.LEGS ? 0.5F : 1.0F;
            model = new HumanoidArmorModel<>(
                LayerDefinition.m_171565_(
                        HumanoidArmorModel.m_269566_(new CubeDeformation(deformation)),
                        128,
                        128
                    )
                    .m_171564_()
            );
            cachedModel = model;
        }
        // Runs on every call, because the one cached model is shared by all wearers and must take
        // the current original's properties before the visibility changes below.
        ForgeHooksClient.copyModelProperties(original, model);
        model.m_8009_(false);
        // Sets f_104207_ true only on the parts listed for each slot; CHEST and LEGS both include
        // f_102810_. A slot other than these four throws IllegalArgumentException.
        switch (equipmentSlot) {
            case HEAD -> {
                model.f_102808_.f_104207_ = true;
                model.f_102809_.f_104207_ = true;
            }
            case CHEST -> {
                model.f_102810_.f_104207_ = true;
                model.f_102812_.f_104207_ = true;
                model.f_102811_.f_104207_ = true;
            }
            case LEGS -> {
                model.f_102810_.f_104207_ = true;
                model.f_102814_.f_104207_ = true;
                model.f_102813_.f_104207_ = true;
            }
            case FEET -> {
                model.f_102814_.f_104207_ = true;
                model.f_102813_.f_104207_ = true;
            }
            default -> throw new IllegalArgumentException(
                "legacy armor cannot render in slot " + equipmentSlot
            );
        }
        return model;
    }
}
