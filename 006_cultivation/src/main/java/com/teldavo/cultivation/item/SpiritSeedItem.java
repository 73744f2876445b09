/*
 * Seed item that places its crop only on top of a SpiritFieldBlock. Any other target is refused
 * with a message, and a valid target is handed to the inherited ItemNameBlockItem placement. It
 * also offers a planting state for its block and a tooltip whose effect line is chosen by the
 * plant id.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.block.SpiritFieldBlock;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 灵植种子：只能种在灵地上。
 */
public class SpiritSeedItem extends ItemNameBlockItem {

    /**
     * Suffix of the effect-line translation key. It is appended to the
     * tooltip.teldavo_cultivation. prefix, so a plantId of "x" reads
     * tooltip.teldavo_cultivation.x.
     */
    private final String plantId;

    public SpiritSeedItem(Block cropBlock, Item.Properties props, String plantId) {
        super(cropBlock, props);
        this.plantId = plantId;
    }

    /**
     * A CropBlock gives the result of m_52289_ called with 0, and any other block falls back to
     * m_49966_.
     */
    public BlockState plantingState() {
        if (m_40614_() instanceof CropBlock crop) {
            return crop.m_52289_(0);
        }
        return m_40614_().m_49966_();
    }

    @Override
    public @NotNull InteractionResult m_6225_(@NotNull UseOnContext ctx) {
        Level level = ctx.m_43725_();
        // Both conditions must hold: the clicked face is UP and the clicked block is a
        // SpiritFieldBlock. So clicking the side of a spirit field, or the top of any other block,
        // fails.
        boolean field = ctx.m_43719_() == Direction.UP
                && level.m_8055_(ctx.m_8083_()).m_60734_() instanceof SpiritFieldBlock;
        if (!field) {
            // The context's player may be null, so the refusal message is sent only when one
            // exists.
            if (ctx.m_43723_() != null) {
                ctx.m_43723_().m_5661_(
                        Component.m_237115_("message.teldavo_cultivation.spirit_seed.need_field"), true);
            }
            // FAIL returns without calling super, so nothing is placed and the stack is not
            // touched.
            return InteractionResult.FAIL;
        }
        // On a valid field the inherited block-item placement runs unchanged.
        return super.m_6225_(ctx);
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip,
                                @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spirit_seed.category")
                .m_130940_(ChatFormatting.DARK_GREEN));
        // The order is the category line, a blank line, the effect section keyed by plantId, then
        // the usage section.
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_("tooltip.teldavo_cultivation." + plantId)));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.spirit_seed.usage")));
    }
}
