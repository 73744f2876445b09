/*
 * Supplies the armor model for one equipment set's pieces on the client. Each call reads the
 * visual spec from the supplier; for the slot matching the spec's armor type it returns a single
 * shared custom model, built lazily on the first matching call, and for every other slot it
 * returns the original model untouched.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.client.model.SetArmorModel;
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
    private final Supplier<SetArmorVisualSpec> specSupplier;
    /**
     * Built on the first call for the matching slot and reused afterwards, so later changes to the
     * supplied spec never rebuild it.
     */
    private SetArmorModel<?> cachedModel;

    public SetArmorClientExtension(Supplier<SetArmorVisualSpec> specSupplier) {
        this.specSupplier = Objects.requireNonNull(specSupplier, "specSupplier");
    }

    @Override
    public @NotNull Model getGenericArmorModel(LivingEntity livingEntity,
                                               ItemStack itemStack,
                                               EquipmentSlot slot,
                                               HumanoidModel<?> original) {
        // The spec is required on every call; a null spec throws here with this message.
        SetArmorVisualSpec spec = Objects.requireNonNull(specSupplier.get(), "set armor visual spec");
        // Any slot other than the spec's armor slot falls back to the original model unchanged.
        if (slot != spec.armorType().m_266308_()) {
            return original;
        }
        SetArmorModel<?> model = cachedModel;
        if (model == null) {
            model = new SetArmorModel<>(Minecraft.m_91087_().m_167973_().m_171103_(SetArmorModel.layerLocation(spec)), spec);
            cachedModel = model;
        }
        // Each call copies the original model's state onto the shared model, so it follows the
        // entity being drawn before it is set up for the slot.
        ForgeHooksClient.copyModelProperties(original, model);
        model.prepareForSlot(slot);
        return model;
    }
}
