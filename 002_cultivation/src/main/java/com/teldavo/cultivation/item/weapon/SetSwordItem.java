/*
 * Implements a set-piece spirit sword that carries a fixed tier, set piece and two abilities, one
 * for right click and one for left click. The constructor rejects missing metadata, and the
 * accessors expose it through the ActiveTreasureEquipment and SetEquipment contracts. m_7203_
 * hands the whole item to ActiveTreasureUseHelper. m_7373_ appends the item's own ability lines,
 * then the set name, the set's bonus ladder for this tier and a dual-use hint.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetPiece;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.item.equipment.ActiveTreasureUseHelper;
import com.teldavo.cultivation.item.equipment.SetBonusTooltip;
import com.teldavo.cultivation.item.equipment.SetEquipment;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SetSwordItem extends SpiritSwordItem implements ActiveTreasureEquipment, SetEquipment {
    private final EquipmentSetPiece piece;
    private final ItemTier tier;
    private final TreasureAbility rightClickAbility;
    private final TreasureAbility leftClickAbility;

    public SetSwordItem(
            ItemTier tier,
            EquipmentSetPiece piece,
            QiElement element,
            int attackDamage,
            int spellPower,
            TreasureAbility rightClickAbility,
            TreasureAbility leftClickAbility
    ) {
        // super runs before the null check, so a null tier reaches SpiritSwordItem first. The
        // check below covers tier, piece and both abilities, but not element, attackDamage or
        // spellPower.
        super(tier, element, attackDamage, spellPower);
        if (tier == null || piece == null || rightClickAbility == null || leftClickAbility == null) {
            throw new IllegalArgumentException("set sword metadata");
        }
        this.tier = tier;
        this.piece = piece;
        this.rightClickAbility = rightClickAbility;
        this.leftClickAbility = leftClickAbility;
    }

    @Override
    public ItemTier equipmentTier() {
        return tier;
    }

    @Override
    public EquipmentSetPiece setPiece() {
        return piece;
    }

    @Override
    public TreasureAbility activeAbility() {
        return rightClickAbility;
    }

    @Override
    public TreasureAbility leftClickAbility() {
        return leftClickAbility;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The helper receives this item itself, so it can reach activeAbility and leftClickAbility
        // through the ActiveTreasureEquipment contract instead of through extra arguments.
        return ActiveTreasureUseHelper.use(level, player, hand, this);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // Two keys are built from m_5671_(stack): the suffix .tooltip gives the item's own line
        // and .left_tooltip gives its left-click line, so each set sword needs entries under both
        // suffixed keys.
        tooltip.add(Component.m_237115_(m_5671_(stack) + ".tooltip"));
        tooltip.add(Component.m_237115_(m_5671_(stack) + ".left_tooltip"));
        tooltip.add(Component.m_237110_(
                "tooltip.teldavo_cultivation.set_equipment.set",
                Component.m_237115_("set.teldavo_cultivation." + equipmentSet().id())
        ));
        // The ladder uses the stored tier, the same value equipmentTier returns.
        SetBonusTooltip.appendBonusLadder(tooltip, equipmentSet(), tier);
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.treasure.dual_use_hint"));
    }
}
