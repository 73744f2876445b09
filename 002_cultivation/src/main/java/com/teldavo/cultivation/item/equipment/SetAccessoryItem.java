/*
 * Set accessory item that holds a required tier and set piece, reporting the piece through
 * SetEquipment and the tier through AccessoryEquipment. Its tooltip shows an accessory identity
 * line that also takes resonanceElement(), a set-name line, the set bonus stats from
 * EquipmentStatTooltips and the equip hint.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetPiece;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Accessory belonging to an equipment set. */
public final class SetAccessoryItem extends Item
        implements AccessoryEquipment, SetEquipment {
    private final EquipmentSetPiece piece;
    private final ItemTier tier;

    public SetAccessoryItem(Properties properties, ItemTier tier,
            EquipmentSetPiece piece) {
        super(properties.m_41487_(1));
        // Null metadata makes construction fail after the superclass constructor has run, rather
        // than producing an item without a tier or piece.
        if (tier == null || piece == null) {
            throw new IllegalArgumentException("set accessory metadata");
        }
        this.tier = tier;
        this.piece = piece;
    }

    @Override public ItemTier equipmentTier() { return tier; }
    @Override public EquipmentSetPiece setPiece() { return piece; }

    /**
     * The set name comes from the key "set.teldavo_cultivation." plus the set id. This override
     * does not call super, so no superclass lines follow the equip hint.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(TooltipUtils.accessoryIdentityLine(tier, resonanceElement()));
        tooltip.add(Component.m_237110_(
                "tooltip.teldavo_cultivation.set_equipment.set",
                Component.m_237115_("set.teldavo_cultivation."
                        + equipmentSet().id())));
        // equipmentSet() must be PEERLESS or SPIRIT_SEIZING here, since setAccessoryLine throws
        // for any other set.
        EquipmentStatTooltips.appendSetAccessory(tooltip, tier, equipmentSet());
        tooltip.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.accessory.equip_hint"));
    }
}
