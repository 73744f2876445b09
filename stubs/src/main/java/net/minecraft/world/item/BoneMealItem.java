// Stand-in for Minecraft's BoneMealItem: bone meal grows the bonemealable block it is used on.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BoneMealItem extends Item {
    public BoneMealItem(Item.Properties properties) {
        super(properties);
    }

    /** useOn: bone meal on the clicked block (applyBonemeal); passes when nothing there grows. */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return applyBonemeal(context.m_43722_(), context.m_43725_(), context.m_8083_(), context.m_43723_())
                ? net.minecraft.world.InteractionResult.m_19078_(context.m_43725_().f_46443_)
                : net.minecraft.world.InteractionResult.PASS;
    }

    /**
     * Forge's applyBonemeal: fires BonemealEvent (a cancel refuses the use, an ALLOW counts as
     * grown and uses one item), then grows a valid bonemealable block and uses one item.
     */
    public static boolean applyBonemeal(ItemStack stack, Level level, BlockPos pos, Player player) {
        BlockState state = level.m_8055_(pos);
        int hook = net.minecraftforge.event.ForgeEventFactory.onApplyBonemeal(player, level, pos, state, stack);
        if (hook != 0) {
            if (hook > 0 && !level.f_46443_) stack.m_41774_(1);
            return hook > 0;
        }
        if (state.m_60734_() instanceof BonemealableBlock growable
                && growable.m_7370_(level, pos, state, level.f_46443_)) {
            if (level instanceof ServerLevel server) {
                if (growable.m_214167_(level, level.m_213780_(), pos, state)) {
                    growable.m_214148_(server, level.m_213780_(), pos, state);
                }
                stack.m_41774_(1);
            }
            return true;
        }
        return false;
    }
}
