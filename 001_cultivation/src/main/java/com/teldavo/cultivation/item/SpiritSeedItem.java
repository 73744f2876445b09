/*
 * Seed item that plants its crop block only on top of a spirit field. Placement first checks the
 * clicked face and block, sends the player a message and fails when either is wrong, and otherwise
 * hands over to the inherited block placement. The tooltip shows a dark green category line, an
 * effect line keyed by the plant id and a usage hint shared by all seeds.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpiritSeedItem extends ItemNameBlockItem {
    /**
     * Used only to build the effect translation key.
     */
    private final String plantId;

    public SpiritSeedItem(Block cropBlock, Properties properties, String plantId) {
        super(cropBlock, properties);
        this.plantId = plantId;
    }

    @Override
    public @NotNull InteractionResult m_6225_(@NotNull UseOnContext context) {
        Level level = context.m_43725_();
        // Both must hold, the upper face was clicked and the clicked block is a spirit field;
        // clicking the side of a field, or the top of dirt, is rejected.
        boolean validTarget = context.m_43719_() == Direction.UP
                && level.m_8055_(context.m_8083_()).m_60734_() instanceof SpiritFieldBlock;
        if (!validTarget) {
            // The context may carry no player; the failure result is returned either way.
            if (context.m_43723_() != null) {
                context.m_43723_().m_5661_(Component.m_237115_("message.teldavo_cultivation.spirit_seed.need_field"), true);
            }
            // Failing here skips the inherited placement entirely, so nothing is placed or
            // consumed.
            return InteractionResult.FAIL;
        }

        // Passing this check does not guarantee planting, since the inherited placement applies
        // its own checks.
        return super.m_6225_(context);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spirit_seed.category").m_130940_(ChatFormatting.DARK_GREEN));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        // Seeds show an effect section and a usage hint but no obtain section, unlike the plant
        // and field items.
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_("tooltip.teldavo_cultivation." + plantId)));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.spirit_seed.usage")));
    }
}
