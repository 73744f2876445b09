/*
 * Implements an item whose stack carries a year count in its tag, used three ways. Its name and
 * tooltip show the count and a tier derived from it. Using it on a suitable spot places a
 * CULTIVATION_FRUIT block whose block entity is initialized with those years. Finishing m_5922_ on
 * a ServerPlayer adds up to that many points of cultivation progress, capped at the maximum.
 * getYears and setYears both clamp to at least 1, and cultivationGain is the pure clamp that
 * addCultivationProgress applies to CultivationData.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.block.CultivationFruitBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CultivationFruitItem extends Item {
    /**
     * Stored as a long through m_128356_ and read back with m_128454_.
     */
    public static final String TAG_YEARS = "CultivationYears";

    public CultivationFruitItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * A null or empty stack, a missing tag, or a TAG_YEARS entry that fails the type check against
     * 99 all read as 1; a stored value below 1 also reads as 1.
     */
    public static long getYears(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41783_() == null || !stack.m_41783_().m_128425_(TAG_YEARS, 99)) {
            return 1L;
        }
        return Math.max(1L, stack.m_41783_().m_128454_(TAG_YEARS));
    }

    /**
     * Null or empty stacks are ignored; years below 1 are stored as 1, so a later getYears never
     * sees zero or a negative value.
     */
    public static void setYears(ItemStack stack, long years) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        stack.m_41784_().m_128356_(TAG_YEARS, Math.max(1L, years));
    }

    /**
     * Bounds are inclusive: 10 gives LOW, 11 gives MID, 100 gives MID, 101 gives HIGH, 10,000
     * gives SUPREME and 10,001 gives IMMORTAL; zero or a negative value is raised to 1 and gives
     * LOW.
     */
    public static ItemTier tierForYears(long years) {
        long safeYears = Math.max(1L, years);
        if (safeYears <= 10L) {
            return ItemTier.LOW;
        }
        if (safeYears <= 100L) {
            return ItemTier.MID;
        }
        if (safeYears <= 1_000L) {
            return ItemTier.HIGH;
        }
        if (safeYears <= 10_000L) {
            return ItemTier.SUPREME;
        }
        return ItemTier.IMMORTAL;
    }

    @Override
    public @NotNull ItemStack m_7968_() {
        // The tag is written explicitly so the default stack already carries a year count of 1.
        ItemStack stack = new ItemStack(this);
        setYears(stack, 1L);
        return stack;
    }

    @Override
    public @NotNull Component m_7626_(@NotNull ItemStack stack) {
        long years = getYears(stack);
        Component localized = Component.m_237110_(
                "item.teldavo_cultivation.cultivation_fruit.named", years);
        // The year count goes into the localized name, and tieredName styles it by the tier those
        // years map to.
        return TooltipUtils.tieredName(localized, tierForYears(years));
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        long years = getYears(stack);
        ItemTier tier = tierForYears(years);
        tooltip.add(TooltipUtils.tierBadge(tier));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.stats");
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.cultivation_fruit.years", years)));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.cultivation_fruit.gain", years)));
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.obtain");
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.cultivation_fruit.growth")));
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.cultivation_fruit.place")));
    }

    @Override
    public @NotNull InteractionResult m_6225_(@NotNull UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos clicked = context.m_8083_();
        // The target is clicked.m_7495_() when the clicked block carries BlockTags.f_13035_, and
        // otherwise the neighbour toward context.m_43719_().
        BlockPos target = level.m_8055_(clicked).m_204336_(BlockTags.f_13035_)
                ? clicked.m_7495_()
                : clicked.m_121945_(context.m_43719_());
        // Whichever target was chosen, the block at target.m_7494_() must carry that same tag, or
        // the use passes.
        if (!level.m_8055_(target.m_7494_()).m_204336_(BlockTags.f_13035_)) {
            return InteractionResult.PASS;
        }

        BlockState existing = level.m_8055_(target);
        // The target block must pass m_60795_ or m_247087_, so an occupied spot is refused.
        if (!existing.m_60795_() && !existing.m_247087_()) {
            return InteractionResult.PASS;
        }

        Player player = context.m_43723_();
        // A null player is allowed through; a present player must pass m_36326_.
        if (player != null && !player.m_36326_()) {
            return InteractionResult.PASS;
        }

        BlockState fruitState = ((Block) ModBlocks.CULTIVATION_FRUIT.get()).m_49966_();
        if (!fruitState.m_60710_(level, target)) {
            return InteractionResult.PASS;
        }
        // The f_46443_ side reports SUCCESS once every check passes, without reading years or
        // changing the world; the rest runs on the other side.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        ItemStack stack = context.m_43722_();
        long years = getYears(stack);
        // If m_7731_ with flag 3 fails, PASS is returned before any sound, event or stack change,
        // so the item is not lost.
        if (!level.m_7731_(target, fruitState, 3)) {
            return InteractionResult.PASS;
        }
        // The years come from the stack and the start day from level.m_46468_() through
        // dayFromTime; this only happens when the block entity there is a
        // CultivationFruitBlockEntity.
        if (level.m_7702_(target) instanceof CultivationFruitBlockEntity fruit) {
            fruit.initialize(years, CultivationFruitBlockEntity.dayFromTime(level.m_46468_()));
        }
        level.m_5594_(null, target, SoundEvents.f_12456_, SoundSource.BLOCKS, 0.9f, 1.0f);
        level.m_220407_(GameEvent.f_157797_, target, GameEvent.Context.m_223719_(player, fruitState));
        // With no player, or one without f_35937_, one fruit is consumed.
        if (player == null || !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity entity) {
        long years = getYears(stack);
        if (!level.f_46443_ && entity instanceof ServerPlayer player) {
            // Without a capability no progress or message is given, but the superclass call below
            // still runs.
            CultivationCapability.get(player).ifPresent(data -> {
                long gained = addCultivationProgress(data, years);
                CapabilityEvents.syncToClient(player);
                // A gain of zero means the progress is already at its maximum, so the bottleneck
                // key is used with only the years argument; otherwise the consumed key gets the
                // gain and the years.
                String key = gained > 0L
                        ? "message.teldavo_cultivation.cultivation_fruit.consumed"
                        : "message.teldavo_cultivation.cultivation_fruit.bottleneck";
                MutableComponent message = gained > 0L
                        ? Component.m_237110_(key, gained, years)
                        : Component.m_237110_(key, years);
                player.m_5661_(message.m_130940_(gained > 0L ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.YELLOW), true);
            });
        }
        return super.m_5922_(stack, level, entity);
    }

    /**
     * Returns the real change in progress, read back after setCultivationProgress, rather than the
     * requested amount; null data or a request of zero or less gives 0 with nothing written.
     */
    public static long addCultivationProgress(CultivationData data, long requestedYears) {
        if (data == null || requestedYears <= 0L) {
            return 0L;
        }
        long before = data.getCultivationProgress();
        long granted = cultivationGain(before, data.getMaxCultivation(), requestedYears);
        if (granted <= 0L) {
            return 0L;
        }
        data.setCultivationProgress(before + granted);
        return data.getCultivationProgress() - before;
    }

    /**
     * Example: current 90, maximum 100, request 25 gives min(25, 100 - 90) = 10. A current of 120
     * is clamped to 100, which gives 0. A negative maximum is treated as 0, which also gives 0.
     */
    public static long cultivationGain(long current, long maximum, long requestedYears) {
        if (requestedYears <= 0L) {
            return 0L;
        }
        long safeMaximum = Math.max(0L, maximum);
        long safeCurrent = Math.max(0L, Math.min(current, safeMaximum));
        return Math.min(requestedYears, safeMaximum - safeCurrent);
    }
}
