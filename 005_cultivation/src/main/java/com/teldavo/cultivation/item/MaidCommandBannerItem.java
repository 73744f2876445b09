/*
 * An item that opens the MaidCommands screen for a server player when used in the main hand,
 * whether aimed at a block or at the air. Block use is routed through the hand-use path, and the
 * tooltip shows two fixed translated lines.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.compat.maid.MaidCommands;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class MaidCommandBannerItem extends Item {
    public MaidCommandBannerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Block use with no player has nobody to open anything for, so it passes.
        if (context.m_43723_() == null) {
            return InteractionResult.PASS;
        }
        // Reuses the hand-use logic so block and air clicks behave the same, then converts its
        // result.
        return m_7203_(context.m_43725_(), context.m_43723_(), context.m_43724_()).m_19089_();
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Off-hand use passes without opening anything.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19098_(player.m_21120_(hand));
        }
        if (player instanceof ServerPlayer server) {
            MaidCommands.open(server);
        }
        // The result depends on the level's client flag, so client and server each report their
        // own side's outcome.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> lines, TooltipFlag flag) {
        lines.add(Component.m_237115_("maid.command.tooltip"));
        // The number 96 is passed as the argument of the range line.
        lines.add(Component.m_237110_("maid.command.range", 96));
    }
}
