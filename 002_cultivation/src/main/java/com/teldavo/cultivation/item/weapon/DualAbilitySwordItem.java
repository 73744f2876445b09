/*
 * Binds two different TreasureAbility values to one spirit sword: activeAbility returns the
 * right-click one and leftClickAbility returns the left-click one. Right-click use passes the item
 * to ActiveTreasureUseHelper.use. The tooltip adds one block per ability after the parent's lines.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.item.equipment.ActiveTreasureUseHelper;
import com.teldavo.cultivation.item.equipment.TreasureStatTooltips;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sword with two distinct treasure abilities: one cast on right click, one on left click.
 */
public final class DualAbilitySwordItem extends SpiritSwordItem implements ActiveTreasureEquipment {

    private final TreasureAbility rightClickAbility;
    private final TreasureAbility leftClickAbility;

    public DualAbilitySwordItem(ItemTier tier, QiElement element, int attackDamage,
            int spellBonusPct, TreasureAbility rightClickAbility, TreasureAbility leftClickAbility) {
        // Tier and element are checked for null before the parent sees them, so a missing value
        // fails with its parameter name.
        super(Objects.requireNonNull(tier, "tier"), Objects.requireNonNull(element, "element"),
                attackDamage, spellBonusPct);
        this.rightClickAbility = Objects.requireNonNull(rightClickAbility, "rightClickAbility");
        this.leftClickAbility = Objects.requireNonNull(leftClickAbility, "leftClickAbility");
        // Compared by reference after the null checks; passing the same ability for both inputs is
        // rejected.
        if (rightClickAbility == leftClickAbility) {
            throw new IllegalArgumentException("dual-input sword abilities must be distinct");
        }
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
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
            InteractionHand hand) {
        // The item itself is handed to the helper together with the level, player and hand.
        return ActiveTreasureUseHelper.use(level, player, hand, this);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
            @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // Parent lines come first. Then the right-click block uses the m_5671_ key plus
        // ".tooltip", and the left-click block uses ".left_tooltip".
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_(m_5671_(stack) + ".tooltip"));
        TreasureStatTooltips.append(tooltip, rightClickAbility, tier());
        // The last argument is false for the right-click ability and true for the left-click one
        // below.
        TreasureStatTooltips.appendClickCastCost(tooltip, rightClickAbility, false);
        tooltip.add(Component.m_237115_(m_5671_(stack) + ".left_tooltip"));
        TreasureStatTooltips.append(tooltip, leftClickAbility, tier());
        TreasureStatTooltips.appendClickCastCost(tooltip, leftClickAbility, true);
        // Closes with a shared hint line that is the same for every dual sword.
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.treasure.dual_use_hint"));
    }
}
