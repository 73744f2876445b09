/*
 * Supplies the worn armor model for a set-armor item. The visual spec comes from the supplier on
 * every call. Slots other than the spec's armor slot keep the original model, and external models
 * go to the jianxian client or are rejected. Otherwise a single SetArmorModel is built on first
 * use, reused, and updated from the original model for the requested slot.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.model.SetArmorModel;
import com.teldavo.cultivation.client.model.jianxian.JianxianArmorClient;
import com.teldavo.cultivation.item.armor.SetArmorVisualSpec;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.NotNull;

public final class SetArmorClientExtension implements IClientItemExtensions {
    /**
     * Checked for null in the constructor, and its result is checked on each call.
     */
    private final Supplier<SetArmorVisualSpec> specSupplier;
    /**
     * Built from the spec seen at first use; a later spec change from the supplier does not
     * rebuild it.
     */
    private SetArmorModel<?> cachedModel;

    public SetArmorClientExtension(Supplier<SetArmorVisualSpec> specSupplier) {
        this.specSupplier = Objects.requireNonNull(specSupplier, "specSupplier");
    }

    @Override public @NotNull Model getGenericArmorModel(LivingEntity livingEntity, ItemStack itemStack,
            EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
        SetArmorVisualSpec spec = Objects.requireNonNull(specSupplier.get(), "set armor visual spec");
        if (equipmentSlot != spec.armorType().m_266308_()) return original;
        if (spec.isExternalModel()) {
            // Any external model name other than "jianxian" throws with the spec id.
            if (!"jianxian".equals(spec.externalModel()))
                throw new IllegalStateException(spec.id() + ": unsupported external armor model");
            return JianxianArmorClient.armorModel(livingEntity, equipmentSlot, original);
        }
        SetArmorModel<?> model = cachedModel;
        if (model == null) {
            model = new SetArmorModel<>(Minecraft.m_91087_().m_167973_()
                    .m_171103_(SetArmorModel.layerLocation(spec)), spec);
            cachedModel = model;
        }
        // Properties are copied from the original model before prepareForSlot, so each call sets
        // up the shared cached instance for the current wearer and slot.
        ForgeHooksClient.copyModelProperties(original, model);
        model.prepareForSlot(equipmentSlot);
        return model;
    }
}
