package com.teldavo.cultivation.worldgen.lingjie;

import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class LingjieHerbItem extends BlockItem {
    private final int kind;

    public LingjieHerbItem(Supplier<Block> block, int kind) {
        super(block.get(), new Item.Properties().m_41489_(new FoodProperties.Builder()
            .m_38760_(2).m_38758_(0.2F).m_38765_().m_38767_()));
        this.kind = kind;
    }

    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity eater) {
        // The parent consumes the stack first; the effects are then applied to the eater, server
        // side only.
        ItemStack result = super.m_5922_(stack, level, eater);
        LingjieHerbEffects.apply(eater, kind);
        return result;
    }

    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Only sneaking triggers the water placement, so an ordinary use still eats the herb.
        if ((kind == 14 || kind == 15) && player.m_6144_()) {
            // The ray stops on fluid source blocks, so it can hit water that an ordinary block ray
            // would pass through.
            BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);
            if (hit.m_6662_() == HitResult.Type.BLOCK && level.m_6425_(hit.m_82425_()).m_205070_(FluidTags.f_13131_)) {
                // Kind 14 goes into the block above the water and kind 15 into the water block
                // itself.
                BlockPos place = kind == 14 ? hit.m_82425_().m_7494_() : hit.m_82425_();
                // Both the interact and build permission checks must pass before placement is
                // tried.
                if (level.m_7966_(player, hit.m_82425_()) && player.m_36204_(place, hit.m_82434_(), player.m_21120_(hand))) {
                    // The hit is moved to the target position so the normal block placement path
                    // handles it.
                    InteractionResult result = m_40576_(new BlockPlaceContext(
                        new UseOnContext(player, hand, hit.m_82430_(place))));
                    return new InteractionResultHolder<>(result, player.m_21120_(hand));
                }
            }
        }
        // If any water condition fails, the use falls through to the parent, which eats the herb.
        return super.m_7203_(level, player, hand);
    }

    public InteractionResult m_6225_(UseOnContext context) {
        // Without a sneaking player the click does nothing here, so the herb is eaten instead of
        // planted.
        if (context.m_43723_() == null || !context.m_43723_().m_6144_()) return InteractionResult.PASS;
        BlockState soil = context.m_43725_().m_8055_(context.m_8083_());
        // Kind 16 needs the clicked face to be the underside of a block with a sturdy downward
        // face; kind 15 needs a sturdy upward face.
        boolean habitat = (kind == 16 && context.m_43719_() == Direction.DOWN
                && soil.m_60783_(context.m_43725_(), context.m_8083_(), Direction.DOWN))
            || (kind == 15 && soil.m_60783_(context.m_43725_(), context.m_8083_(), Direction.UP));
        // The cast assumes this item's block is a LingjieCropBlock; any other placement on unfit
        // soil fails.
        if (!habitat && !((LingjieCropBlock) m_40614_()).naturalSoil(soil)) return InteractionResult.FAIL;
        return super.m_6225_(context);
    }

    protected BlockState m_5965_(BlockPlaceContext context) {
        BlockState state = super.m_5965_(context);
        // A placed herb starts at age 3, fully grown; a null state still means placement is
        // refused.
        return state == null ? null : state.m_61124_(LingjieCropBlock.AGE, 3);
    }

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.spirit_plant.category")
            .m_130940_(ChatFormatting.GREEN));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.eat");
        // One line per effect in this kind's profile, each given the kind's duration in seconds.
        for (int id : LingjieHerbEffects.PROFILES[kind])
            tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_lingjie.food_effect_" + id, LingjieHerbEffects.SECONDS[kind])));
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_lingjie.food_stacking")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.usage");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_lingjie.planting")));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_lingjie.food_obtain")));
    }
}
