/*
 * Implements a fertilizer that only works on plants standing directly on farmland. onItemUseFirst
 * runs before the clicked block handles the click, and when the target qualifies it delegates to
 * useOn without letting the click fall through. useOn resolves the plant position, checks
 * permissions and sect protection, and posts the Forge bonemeal event. It then advances crops,
 * stems and nether wart by exactly one age stage, or falls back to the block's own bonemeal
 * behaviour. canGrow decides eligibility for both methods.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.event.SectProtectionDomeHandler;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.ForgeEventFactory;

import org.jetbrains.annotations.Nullable;

public final class CorpseBoneMealItem extends Item {
    public CorpseBoneMealItem(final Item.Properties properties) {
        super(properties);
    }

    // Handles growable plants on farmland before the clicked block reacts to the use.
    @Override
    public InteractionResult onItemUseFirst(final ItemStack stack, final UseOnContext context) {
        final Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        // Clicking the farmland itself retargets the block above, so either the plant or its soil
        // can be clicked.
        if (level.m_8055_(pos).m_60734_() instanceof FarmBlock) {
            pos = pos.m_7494_();
        }
        if (!(level.m_8055_(pos.m_7495_()).m_60734_() instanceof FarmBlock)
                || !canGrow(level, pos, level.m_8055_(pos))) {
            return InteractionResult.PASS;
        }
        // PASS becomes CONSUME so that, once a farmland plant is targeted, the block's own
        // interaction never runs after a use that did nothing.
        final InteractionResult result = m_6225_(context);
        return result == InteractionResult.PASS ? InteractionResult.CONSUME : result;
    }

    @Override
    public InteractionResult m_6225_(final UseOnContext context) {
        final Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        if (level.m_8055_(pos).m_60734_() instanceof FarmBlock) {
            pos = pos.m_7494_();
        }
        if (!(level.m_8055_(pos.m_7495_()).m_60734_() instanceof FarmBlock)) {
            return InteractionResult.PASS;
        }
        final BlockState state = level.m_8055_(pos);
        if (!canGrow(level, pos, state)) {
            return InteractionResult.PASS;
        }

        final Player player = context.m_43723_();
        // Fails when there is no player, when the player may not interact at that position, or
        // when the player may not use the item on that face.
        if (player == null || !level.m_7966_(player, pos)
                || !player.m_36204_(pos, context.m_43719_(), context.m_43722_())) {
            return InteractionResult.FAIL;
        }
        // The client stops here with success; growth and stack changes happen only on the server.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!SectProtectionDomeHandler.canPlayerModifyAnchoredObject(player, level, pos)) {
            return InteractionResult.FAIL;
        }

        // The event receives a copy, so listeners that shrink it cannot consume the real stack;
        // the actual consumption happens further down.
        final ItemStack probe = context.m_43722_().m_41777_();
        final int hook = ForgeEventFactory.onApplyBonemeal(player, level, pos, state, probe);
        // A negative value means a listener cancelled the use, and a positive value means a
        // listener handled it, so the built-in growth below is skipped.
        if (hook < 0) {
            return InteractionResult.FAIL;
        }
        if (hook == 0) {
            // Grows one stage per use, so a crop at age 3 becomes age 4; canGrow has already
            // excluded the maximum age, so +1 stays in range. Flag 3 updates neighbours and sends
            // the change to clients.
            if (state.m_60734_() instanceof CropBlock crop) {
                level.m_7731_(pos, crop.m_52289_(crop.m_52305_(state) + 1), 3);
            } else if (state.m_60734_() instanceof StemBlock) {
                level.m_7731_(pos, state.m_61124_(StemBlock.f_57013_, state.m_61143_(StemBlock.f_57013_) + 1),
                        3);
            } else if (state.m_60734_() instanceof NetherWartBlock) {
                level.m_7731_(pos, state.m_61124_(NetherWartBlock.f_54967_, state.m_61143_(NetherWartBlock.f_54967_) + 1),
                        3);
            } else if (state.m_60734_() instanceof BonemealableBlock growable
                    && growable.m_214167_(level, level.f_46441_, pos, state)) {
                growable.m_214148_((ServerLevel) level, level.f_46441_, pos, state);
            }
        }
        // An unchanged state, such as after a failed roll or a listener that handled the event
        // without growing anything, returns PASS and keeps the item.
        if (level.m_8055_(pos).equals(state)) {
            return InteractionResult.PASS;
        }
        // Players with instant-build abilities, as in creative mode, keep their item.
        if (!player.m_150110_().f_35937_) {
            context.m_43722_().m_41774_(1);
        }
        // Plant growth particles.
        level.m_46796_(1505, pos, 0);
        return InteractionResult.CONSUME;
    }

    /**
     * Mirrors the growth cases in useOn: stems qualify only below age 7 and nether wart only below
     * age 3, so the +1 steps there never pass those values.
     */
    private static boolean canGrow(final Level level, final BlockPos pos, final BlockState state) {
        if (state.m_60734_() instanceof CropBlock crop) {
            return !crop.m_52307_(state);
        }
        if (state.m_60734_() instanceof StemBlock) {
            return state.m_61143_(StemBlock.f_57013_) < 7;
        }
        if (state.m_60734_() instanceof NetherWartBlock) {
            return state.m_61143_(NetherWartBlock.f_54967_) < 3;
        }
        // Any other block must report itself as a valid bonemeal target, given whether this runs
        // on the client.
        return state.m_60734_() instanceof BonemealableBlock growable
                && growable.m_7370_(level, pos, state, level.f_46443_);
    }

    @Override
    public void m_7373_(final ItemStack stack, final @Nullable Level level,
                        final List<Component> tooltip, final TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.corpse_bone_meal").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.corpse_bone_meal.recipes")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
