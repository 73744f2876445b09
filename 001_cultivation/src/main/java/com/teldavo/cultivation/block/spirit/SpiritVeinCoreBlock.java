/*
 * Defines a tiered block that holds a SpiritVeinCoreBlockEntity and routes its ticking, player
 * use, tooltip and removal to that entity. The block keeps only the SpiritVeinCoreTier given at
 * construction; the current qi lives in the block entity and is read when a player uses the block.
 * The item tooltip is built from the tier alone, listing capacity, orb gain and supply per second.
 * When the block is replaced, the block entity's onBlockRemoved hook runs before the superclass
 * handling.
 */
package com.teldavo.cultivation.block.spirit;

import com.teldavo.cultivation.cultivation.qi.SpiritVeinCoreTier;
import com.teldavo.cultivation.registry.ModBlockEntities;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpiritVeinCoreBlock extends Block implements EntityBlock {

   /**
    * Fixed per block instance, so each tier needs its own registered block.
    */
   private final SpiritVeinCoreTier tier;

   public SpiritVeinCoreBlock(BlockBehaviour.Properties properties, SpiritVeinCoreTier tier) {
      super(properties);
      this.tier = tier;
   }

   public SpiritVeinCoreTier tier() {

      return tier;
   }

   @Override
   @Nullable
   public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {

      // Creates a fresh entity for every placement; the entity has no tier argument, so it reads
      // the tier elsewhere.
      return new SpiritVeinCoreBlockEntity(pos, state);
   }

   @Override
   @Nullable
   public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(@NotNull Level level, @NotNull BlockState state, @NotNull BlockEntityType<T> type) {

      // No ticker is returned when level.f_46443_ is set, so serverTick runs only where the flag
      // is clear.
      if (level.f_46443_) {
         return null;
      }
      // The cast to SpiritVeinCoreBlockEntity is valid only because the type is first checked
      // against ModBlockEntities.SPIRIT_VEIN_CORE; any other type gets no ticker.
      return type == ModBlockEntities.SPIRIT_VEIN_CORE.get()
            ? (lvl, pos, st, be) -> ((SpiritVeinCoreBlockEntity) be).serverTick()
            : null;
   }

   @Override
   @NotNull
   public InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                    @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
      // Returns SUCCESS early when level.f_46443_ is set, so the status message below is built
      // only where the flag is clear.
      if (level.f_46443_) {
         return InteractionResult.SUCCESS;
      }
      BlockEntity be = level.m_7702_(pos);
      // A missing or foreign block entity fails the pattern match and falls through to PASS.
      if (be instanceof SpiritVeinCoreBlockEntity core) {
         Component maxText = core.maxQiText();
         // Arguments fill the translation key in order: block name from m_49954_, current qi, max
         // qi text, tier supply per second, and the fixed value 16.
         player.m_5661_(Component.m_237110_("message.teldavo_cultivation.spirit_vein_core.status",

               state.m_60734_().m_49954_(),
               core.getCurrentQi(),
               maxText,
               core.tier().supplyPerSecond(),
               16

         ).m_130940_(ChatFormatting.AQUA), false);
         return InteractionResult.CONSUME;
      }
      return InteractionResult.PASS;
   }

   @Override
   public void m_5871_(@NotNull ItemStack stack, @Nullable BlockGetter level,
                       @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
      super.m_5871_(stack, level, tooltip, flag);
      // maxQi is a long, so it is turned into literal text rather than passed as a number
      // argument.
      Component maxText = Component.m_237113_(Long.toString(tier.maxQi()));
      TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.stats");
      tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
            "tooltip.teldavo_cultivation.spirit_vein_core.capacity",
            maxText)));
      tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
            "tooltip.teldavo_cultivation.spirit_vein_core.absorb",
            tier.orbGain())));
      TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
      tooltip.add(TooltipUtils.effectLine(Component.m_237110_(
            "tooltip.teldavo_cultivation.spirit_vein_core.supply",
            tier.supplyPerSecond(),
            16)));
   }

   @Override
   public void m_6810_(@NotNull BlockState oldState, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean moved) {
      // onBlockRemoved runs only when oldState.m_60713_ is false for the new state's m_60734_
      // result, and always before the superclass call.
      if (!oldState.m_60713_(newState.m_60734_())) {
         BlockEntity be = level.m_7702_(pos);
         if (be instanceof SpiritVeinCoreBlockEntity core) {
            core.onBlockRemoved();
         }
      }
      super.m_6810_(oldState, level, pos, newState, moved);
   }
}
