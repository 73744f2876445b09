/*
 * Defines a spirit sword that carries two different TreasureAbility values. The right-click
 * ability is exposed as activeAbility and run through ActiveTreasureUseHelper when the item is
 * used; the left-click one is only exposed through leftClickAbility for other code to trigger. The
 * tooltip starts with the parent sword's lines, then lists each ability's description, stats and
 * click cast cost in the same order as the input hint.
 */
package com.teldavo.cultivation.item.weapon;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.item.equipment.ActiveTreasureEquipment;
import com.teldavo.cultivation.item.equipment.ActiveTreasureUseHelper;
import com.teldavo.cultivation.item.equipment.TreasureStatTooltips;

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

public final class DualAbilitySwordItem extends SpiritSwordItem implements ActiveTreasureEquipment {
    private final TreasureAbility rightClickAbility;
    private final TreasureAbility leftClickAbility;

    /**
     * Every argument except attackDamage and spellBonusPct must be non-null. Tier and element are
     * checked inside the super call's argument list, so a null fails before SpiritSwordItem's
     * constructor runs.
     */
    public DualAbilitySwordItem(ItemTier tier, QiElement element, int attackDamage,
                                int spellBonusPct, TreasureAbility rightClickAbility,
                                TreasureAbility leftClickAbility) {
        super(java.util.Objects.requireNonNull(tier, "tier"),
                java.util.Objects.requireNonNull(element, "element"),
                attackDamage, spellBonusPct);
        this.rightClickAbility = java.util.Objects.requireNonNull(rightClickAbility, "rightClickAbility");
        this.leftClickAbility = java.util.Objects.requireNonNull(leftClickAbility, "leftClickAbility");
        // Distinctness is checked by reference, so two separate but equal ability objects would
        // pass.
        if (rightClickAbility == leftClickAbility) {
            throw new IllegalArgumentException("dual-input sword abilities must be distinct");
        }
    }

    @Override public TreasureAbility activeAbility() { return rightClickAbility; }
    @Override public TreasureAbility leftClickAbility() { return leftClickAbility; }

    /**
     * Right-click use goes entirely through the shared helper, which is given this item so it can
     * read activeAbility.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return ActiveTreasureUseHelper.use(level, player, hand, this);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
                      @NotNull TooltipFlag flag) {
        // The parent lines come first, so this sword's ability sections always follow the base
        // sword stats.
        super.m_7373_(stack, level, tooltip, flag);
        tooltip.add(Component.m_237115_(m_5671_(stack) + ".tooltip"));
        TreasureStatTooltips.append(tooltip, rightClickAbility, stack);
        // The boolean tells appendClickCastCost which input the cost belongs to: false here for
        // the right-click ability, true below for the left-click one.
        TreasureStatTooltips.appendClickCastCost(tooltip, rightClickAbility, false, stack);
        tooltip.add(Component.m_237115_(m_5671_(stack) + ".left_tooltip"));
        TreasureStatTooltips.append(tooltip, leftClickAbility, stack);
        TreasureStatTooltips.appendClickCastCost(tooltip, leftClickAbility, true, stack);
        tooltip.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.treasure.dual_use_hint"));
    }
}
