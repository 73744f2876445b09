/*
 * Defines a spirit vein core block whose fixed SpiritVeinCoreTier sets the capacity, orb gain and
 * supply figures shown in its tooltip. Its SpiritVeinCoreBlockEntity is ticked through serverTick
 * only when f_46443_ is false. Interacting with the block reports the entity's current qi, maximum
 * and supply in chat. Placement by an entity calls clearNaturalSite, and replacement by a
 * different block calls onBlockRemoved.
 */
package com.teldavo.cultivation.block.spirit;

import com.teldavo.cultivation.cultivation.qi.SpiritVeinCoreTier;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.technology.TechBlock;
import com.teldavo.cultivation.technology.TechReservoirBlock;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpiritVeinCoreBlock extends Block implements EntityBlock {
    /**
     * Set once in the constructor; one block instance serves one tier, and the tooltip reads its
     * figures from here.
     */
    private final SpiritVeinCoreTier tier;

    public SpiritVeinCoreBlock(BlockBehaviour.Properties properties, SpiritVeinCoreTier tier) {
        super(properties);
        this.tier = tier;
        // Defaults are unlit with FILL at 0; both properties are declared on TechBlock and
        // TechReservoirBlock, so they are shared with those blocks.
        this.m_49959_(this.m_49966_()
                .m_61124_(TechBlock.LIT, false)
                .m_61124_(TechReservoirBlock.FILL, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // LIT and FILL must both be registered, or setting them in the constructor's default state
        // fails.
        builder.m_61104_(TechBlock.LIT, TechReservoirBlock.FILL);
    }

    public SpiritVeinCoreTier tier() {
        return tier;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new SpiritVeinCoreBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level, @NotNull BlockState state, @NotNull BlockEntityType<T> type) {
        if (level.f_46443_) return null;
        // The type is compared by identity with the registered SPIRIT_VEIN_CORE type, and any
        // other type gets null, so the cast in the lambda only meets that entity.
        return type == ModBlockEntities.SPIRIT_VEIN_CORE.get()
                ? ((lvl, pos, st, be) -> ((SpiritVeinCoreBlockEntity) be).serverTick())
                : null;
    }

    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state,
                                              @NotNull Level level,
                                              @NotNull BlockPos pos,
                                              @NotNull Player player,
                                              @NotNull InteractionHand hand,
                                              @NotNull BlockHitResult hit) {
        // Returns success without reading the entity; the status message is built only when
        // f_46443_ is false.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof SpiritVeinCoreBlockEntity core) {
            // The maximum comes from the entity's own text, not from tier.maxQi() as in the
            // tooltip.
            Component maxText = core.maxQiText();
            // Arguments fill the translation in order: block name, current qi, maximum, supply per
            // second and a fixed 16, the same constant the supply tooltip line uses. The false
            // flag sends it to chat rather than the action bar.
            player.m_5661_(
                    Component.m_237110_(
                            "message.teldavo_cultivation.spirit_vein_core.status",
                            state.m_60734_().m_49954_(),
                            core.getCurrentQi(),
                            maxText,
                            core.getSupplyPerSecond(),
                            16
                    ).m_130940_(ChatFormatting.AQUA),
                    false
            );
            return InteractionResult.CONSUME;
        }
        // Without a SpiritVeinCoreBlockEntity at pos the interaction is passed on rather than
        // consumed.
        return InteractionResult.PASS;
    }

    @Override
    public void m_5871_(@NotNull ItemStack stack,
                        @Nullable BlockGetter level,
                        @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        super.m_5871_(stack, level, tooltip, flag);
        // The maximum is turned into a plain decimal string with Long.toString, with no number
        // formatting.
        Component maxText = Component.m_237113_(Long.toString(tier.maxQi()));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.stats");
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_("tooltip.teldavo_cultivation.spirit_vein_core.capacity", maxText)));
        // The absorb line shows tier.orbGain() as a positive line under the stats section.
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_("tooltip.teldavo_cultivation.spirit_vein_core.absorb", tier.orbGain())));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        // The effect section repeats the supply figure with the same fixed 16 used in the chat
        // status.
        tooltip.add(TooltipUtils.effectLine(Component.m_237110_("tooltip.teldavo_cultivation.spirit_vein_core.supply", tier.supplyPerSecond(), 16)));
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                        @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Runs after super so the entity already exists; a core placed by an entity has
        // clearNaturalSite called on it.
        if (level.m_7702_(pos) instanceof SpiritVeinCoreBlockEntity core) {
            core.clearNaturalSite();
        }
    }

    @Override
    public void m_6810_(@NotNull BlockState oldState, @NotNull Level level, @NotNull BlockPos pos,
                        @NotNull BlockState newState, boolean isMoving) {
        // onBlockRemoved runs only when the block is replaced by a different block, not when LIT
        // or FILL changes on this one.
        if (!oldState.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof SpiritVeinCoreBlockEntity core) {
                core.onBlockRemoved();
            }
        }
        // Called last so the entity is still present at pos while onBlockRemoved runs.
        super.m_6810_(oldState, level, pos, newState, isMoving);
    }
}
