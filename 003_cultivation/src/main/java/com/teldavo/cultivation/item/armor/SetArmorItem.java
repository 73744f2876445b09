/*
 * Defines an armor piece that belongs to an equipment set, bound to an EquipmentSetPiece and an
 * ItemTier. The constructor looks up the piece's visual spec by id and rejects it unless the armor
 * type, the material name and the slot all agree. Texture lookup and the client extension then
 * read that spec alone. Durability loss is scaled through ArtifactTierScaling. The tooltip adds
 * the set name and the set's bonus ladder for this tier.
 */
package com.teldavo.cultivation.item.armor;

import com.teldavo.cultivation.client.SetArmorClientExtension;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetPiece;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.item.equipment.EquipmentStatTooltips;
import com.teldavo.cultivation.item.equipment.SetBonusTooltip;
import com.teldavo.cultivation.item.equipment.SetEquipment;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * Armor piece of an equipment set. Its worn texture comes from the piece's visual
 * spec, which is checked against the armor type, material and slot on construction.
 */
public final class SetArmorItem extends ArmorItem implements SetEquipment {

    private final EquipmentSetPiece piece;
    private final ItemTier tier;
    private final SetArmorVisualSpec visualSpec;

    public SetArmorItem(SetArmorMaterial material, Type type, Item.Properties properties,
                        ItemTier tier, EquipmentSetPiece piece) {
        super(material, type, properties);
        // Null is checked before piece.id() is called below, so missing metadata fails with this
        // message rather than a null dereference.
        if (piece == null || tier == null) throw new IllegalArgumentException("set armor metadata");
        this.piece = piece;
        this.tier = tier;
        this.visualSpec = SetArmorVisualSpec.require(piece.id());
        // All three must hold. The spec's type must equal the constructor type, its material name
        // must equal the material's "teldavo_cultivation:<id>" name, and its slot must match the
        // piece's slot role. A HEAD piece whose spec says boots fails the third check.
        if (visualSpec.armorType() != type
                || !visualSpec.materialName().equals(material.m_6082_())
                || visualSpec.armorType().m_266308_() != equipmentSlot(piece.slotRole())) {
            throw new IllegalArgumentException("set armor visual metadata drift: " + piece.id());
        }
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        return ArtifactTierScaling.armorDurabilityLossPerHit(amount, stack.m_41776_());
    }

    @Override
    public EquipmentSetPiece setPiece() {
        return piece;
    }

    public ItemTier tier() {
        return tier;
    }

    public SetArmorVisualSpec visualSpec() {
        // initializeClient can hand out this method reference before the constructor assigns
        // visualSpec. An early call therefore fails with this named error.
        return Objects.requireNonNull(visualSpec, "set armor visual spec requested during item construction");
    }

    @Override
    public ItemTier equipmentTier() {
        return tier;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, @Nullable String type) {
        // Only the base layer of the spec's own slot gets the spec texture. Every other request
        // gets null.
        return slot == visualSpec.armorType().m_266308_() && type == null
                ? visualSpec.texture().toString() : null;
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new SetArmorClientExtension(this::visualSpec));
    }

    private static EquipmentSlot equipmentSlot(EquipmentSetPiece.SlotRole role) {
        return switch (role) {
            case HEAD -> EquipmentSlot.HEAD;
            case CHEST -> EquipmentSlot.CHEST;
            case LEGS -> EquipmentSlot.LEGS;
            case FEET -> EquipmentSlot.FEET;
            // A role outside the four armor slots maps to null. It can never equal a type's slot,
            // so the constructor throws.
            default -> null;
        };
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The element comes from resonanceElement on SetEquipment, not from a field of this class.
        tooltip.add(TooltipUtils.tierElementLine(tier, resonanceElement()));
        // The per-item description key is the item's description id plus ".tooltip".
        tooltip.add(Component.m_237115_(m_5524_() + ".tooltip"));
        EquipmentStatTooltips.appendArmor(tooltip, this, stack);
        // The set name comes from a "set.teldavo_cultivation.<set id>" translation key, followed
        // by the bonus ladder for this tier.
        tooltip.add(Component.m_237110_(
                "tooltip.teldavo_cultivation.set_equipment.set",
                Component.m_237115_("set.teldavo_cultivation." + equipmentSet().id())));
        // Appends the bonus ladder for the whole set, evaluated at this piece's tier and stack.
        SetBonusTooltip.appendBonusLadder(tooltip, equipmentSet(), tier, stack);
    }
}
