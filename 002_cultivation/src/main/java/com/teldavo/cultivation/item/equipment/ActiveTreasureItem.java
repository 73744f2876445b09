/*
 * Active treasure with a fixed tier and a single ability that serves as its active ability, while
 * the left-click ability stays at the interface default of null. The use override hands everything
 * to ActiveTreasureUseHelper. The tooltip override lists the identity line, a description keyed
 * from m_5524_(), scaled stats, cast cost and a use hint, then the superclass lines.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Ordinary active treasure activated through the shared helper. */
public final class ActiveTreasureItem extends Item implements ActiveTreasureEquipment {
    private final ItemTier tier;
    private final TreasureAbility ability;

    public ActiveTreasureItem(Properties properties, ItemTier tier, TreasureAbility ability) {
        super(properties.m_41487_(1));
        this.tier = tier;
        this.ability = ability;
    }

    @Override public ItemTier equipmentTier() { return tier; }
    public TreasureAbility ability() { return ability; }
    @Override public TreasureAbility activeAbility() { return ability; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player,
            InteractionHand hand) {
        // Because leftClickAbility() stays null, the helper does not reject off-hand use for this
        // item.
        return ActiveTreasureUseHelper.use(level, player, hand, this);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(TooltipUtils.treasureIdentityLine(tier));
        // The description key is the value of m_5524_() with ".tooltip" appended.
        tooltip.add(Component.m_237115_(
                m_5524_() + ".tooltip"));
        // Stats are scaled by the tier, while the cast cost line depends on the ability alone.
        TreasureStatTooltips.append(tooltip, ability, tier);
        TreasureStatTooltips.appendCastCost(tooltip, ability);
        tooltip.add(Component.m_237115_(
                "tooltip.teldavo_cultivation.treasure.use_hint"));
        super.m_7373_(stack, level, tooltip, flag);
    }
}
