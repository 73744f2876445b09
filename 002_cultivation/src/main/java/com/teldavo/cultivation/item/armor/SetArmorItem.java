/*
 * Armor piece tied to an EquipmentSetPiece. The constructor looks up the piece's
 * SetArmorVisualSpec and rejects the item unless the spec's armor type, material name and slot
 * agree with the given type, the material and the piece's slot role. That spec then supplies the
 * texture path and the client extension. The tooltip adds the set name and the set's bonus ladder
 * for this tier.
 */
package com.teldavo.cultivation.item.armor;

import com.teldavo.cultivation.client.SetArmorClientExtension;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetPiece;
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
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/** Armor bound to its set by its registered set piece. */
public final class SetArmorItem extends ArmorItem implements SetEquipment {
    private final EquipmentSetPiece piece;
    private final ItemTier tier;
    private final SetArmorVisualSpec visualSpec;

    public SetArmorItem(SetArmorMaterial material, ArmorItem.Type type, Item.Properties properties,
                        ItemTier tier, EquipmentSetPiece piece) {
        super(material, type, properties);
        // Both values are required before piece.id() is used for the spec lookup.
        if (piece == null || tier == null) throw new IllegalArgumentException("set armor metadata");
        this.piece = piece;
        this.tier = tier;
        this.visualSpec = SetArmorVisualSpec.require(piece.id());
        // Three checks must all hold: the same armor type, the spec's material name equal to
        // material.m_6082_(), and the spec type's slot equal to the slot derived from the piece's
        // role. Any mismatch throws with the piece id.
        if (visualSpec.armorType() != type
                || !visualSpec.materialName().equals(material.m_6082_())
                || visualSpec.armorType().m_266308_() != equipmentSlot(piece.slotRole())) {
            throw new IllegalArgumentException("set armor visual metadata drift: " + piece.id());
        }
    }

    @Override public EquipmentSetPiece setPiece() { return piece; }
    public ItemTier tier() { return tier; }
    /**
     * Guards calls made while the super constructor is running, when visualSpec is not yet
     * assigned.
     */
    public SetArmorVisualSpec visualSpec() {
        return Objects.requireNonNull(visualSpec,
                "set armor visual spec requested during item construction");
    }
    public ItemTier equipmentTier() { return tier; }

    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, @Nullable String type) {
        // Same rule as the legacy armor: the spec's texture is returned only for its own slot and
        // a null type.
        return slot == visualSpec.armorType().m_266308_() && type == null
                ? visualSpec.texture().toString() : null;
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new SetArmorClientExtension(this::visualSpec));
    }

    /**
     * Any role other than the four armor roles maps to null, which matches none of these slots, so
     * the constructor's slot check rejects such pieces.
     */
    private static EquipmentSlot equipmentSlot(EquipmentSetPiece.SlotRole role) {
        return switch (role) {
            case HEAD -> EquipmentSlot.HEAD;
            case CHEST -> EquipmentSlot.CHEST;
            case LEGS -> EquipmentSlot.LEGS;
            case FEET -> EquipmentSlot.FEET;
            default -> null;
        };
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The element comes from resonanceElement() on the SetEquipment interface, not from a
        // field in this class.
        tooltip.add(TooltipUtils.tierElementLine(tier, resonanceElement()));
        tooltip.add(Component.m_237115_(m_5524_() + ".tooltip"));
        EquipmentStatTooltips.appendArmor(tooltip, this);
        tooltip.add(Component.m_237110_("tooltip.teldavo_cultivation.set_equipment.set",
                Component.m_237115_("set.teldavo_cultivation." + equipmentSet().id())));
        // The bonus ladder is drawn for this item's own tier.
        SetBonusTooltip.appendBonusLadder(tooltip, equipmentSet(), tier);
    }
}
