/*
 * Models a cultivation fruit whose age in years, kept in the stack tag with a floor of 1, sets its
 * tier, name and tooltip. The age also sets how much cultivation eating it grants. Using it on a
 * block plants a fruit block hanging under a block in a given block tag, and passes the years and
 * the current day to the new block entity. Eating it on the server grants the years as cultivation
 * food, through addCultivationProgress, to a player or a MowuEntity. Players also get a client
 * sync and an action-bar message that depends on how much was actually gained.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.block.CultivationFruitBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.entity.MowuEntity;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CultivationFruitItem extends Item {
	public static final String TAG_YEARS = "CultivationYears";

	public CultivationFruitItem(Properties properties) { super(properties); }

	/**
	 * Returns 1 for a null or empty stack or a missing numeric tag, and raises stored values below
	 * 1 to 1, so a tag of 0 or -3 reads as 1.
	 */
	public static long getYears(ItemStack stack) {
		// 99 matches any numeric tag type
		if (stack == null || stack.m_41619_() || stack.m_41783_() == null
				|| !stack.m_41783_().m_128425_(TAG_YEARS, 99)) return 1L;
		return Math.max(1L, stack.m_41783_().m_128454_(TAG_YEARS));
	}

	/**
	 * Clamps on write too: setYears(stack, -5) stores 1. Empty stacks are left untouched.
	 */
	public static void setYears(ItemStack stack, long years) {
		if (stack == null || stack.m_41619_()) return;
		stack.m_41784_().m_128356_(TAG_YEARS, Math.max(1L, years));
	}

	/**
	 * Bounds are inclusive: 10 is LOW, 11 is MID, 100 is MID, 1000 is HIGH, 10000 is SUPREME and
	 * 10001 is IMMORTAL. Values below 1 count as 1, so they are LOW.
	 */
	public static ItemTier tierForYears(long years) {
		long safeYears = Math.max(1L, years);
		if (safeYears <= 10L) return ItemTier.LOW;
		if (safeYears <= 100L) return ItemTier.MID;
		if (safeYears <= 1_000L) return ItemTier.HIGH;
		if (safeYears <= 10_000L) return ItemTier.SUPREME;
		return ItemTier.IMMORTAL;
	}

	/**
	 * The default stack carries an explicit years tag of 1 rather than relying on the missing-tag
	 * fallback.
	 */
	@Override
	public @NotNull ItemStack m_7968_() {
		ItemStack stack = new ItemStack(this);
		setYears(stack, 1L);
		return stack;
	}

	/**
	 * The name embeds the year count and is styled by the tier those years map to.
	 */
	@Override
	public @NotNull Component m_7626_(@NotNull ItemStack stack) {
		long years = getYears(stack);
		Component base = Component.m_237110_(
				"item.teldavo_cultivation.cultivation_fruit.named", years);
		return TooltipUtils.tieredName(base, tierForYears(years));
	}

	@Override
	public void m_7373_(@NotNull ItemStack stack,
			@Nullable Level level, @NotNull List<Component> lines,
			@NotNull TooltipFlag flag) {
		long years = getYears(stack);
		ItemTier tier = tierForYears(years);
		lines.add(TooltipUtils.tierBadge(tier));
		TooltipUtils.addBlank(lines);
		TooltipUtils.addSection(lines, "tooltip.teldavo_cultivation.section.stats");
		lines.add(TooltipUtils.statsLine(Component.m_237110_(
				"tooltip.teldavo_cultivation.cultivation_fruit.years", years)));
		TooltipUtils.addSection(lines, "tooltip.teldavo_cultivation.section.effect");
		lines.add(TooltipUtils.positiveLine(Component.m_237110_(
				"tooltip.teldavo_cultivation.cultivation_fruit.gain", years)));
		lines.add(TooltipUtils.hintLine(Component.m_237115_(
				"tooltip.teldavo_cultivation.cultivation_food.limits")));
		TooltipUtils.addSection(lines, "tooltip.teldavo_cultivation.section.obtain");
		lines.add(TooltipUtils.hintLine(Component.m_237115_(
				"tooltip.teldavo_cultivation.cultivation_fruit.growth")));
		lines.add(TooltipUtils.hintLine(Component.m_237115_(
				"tooltip.teldavo_cultivation.cultivation_fruit.place")));
	}

	@Override
	public @NotNull InteractionResult m_6225_(@NotNull UseOnContext context) {
		Level level = context.m_43725_();
		BlockPos clicked = context.m_8083_();
		// Clicking a tagged block targets the block under it; clicking anything else targets the
		// block against the clicked face.
		BlockPos position = level.m_8055_(clicked).m_204336_(BlockTags.f_13035_)
				? clicked.m_7495_()
				: clicked.m_121945_(context.m_43719_());
		// Whichever target was chosen, the block above it must carry the tag, so the fruit always
		// hangs beneath a tagged block.
		if (!level.m_8055_(position.m_7494_()).m_204336_(BlockTags.f_13035_)) {
			return InteractionResult.PASS;
		}
		BlockState existing = level.m_8055_(position);
		// The target must be air or replaceable, so nothing solid is overwritten.
		if (!existing.m_60795_() && !existing.m_247087_()) {
			return InteractionResult.PASS;
		}
		Player player = context.m_43723_();
		// A null player, such as a non-player use, skips the permission check.
		if (player != null && !player.m_36326_()) return InteractionResult.PASS;
		BlockState state = ModBlocks.CULTIVATION_FRUIT.get().m_49966_();
		if (!state.m_60710_(level, position)) return InteractionResult.PASS;
		// Every check up to here runs on both sides; only the server places the block and uses up
		// the item.
		if (level.f_46443_) return InteractionResult.SUCCESS;
		ItemStack stack = context.m_43722_();
		long years = getYears(stack);
		// 3: notify neighbours and send to clients
		if (!level.m_7731_(position, state, 3)) return InteractionResult.PASS;
		// The block entity is seeded with the item's years and the day number taken from the
		// level's day time.
		if (level.m_7702_(position) instanceof CultivationFruitBlockEntity fruit) {
			fruit.initialize(years, CultivationFruitBlockEntity.dayFromTime(
					level.m_46468_()));
		}
		level.m_5594_(null, position, SoundEvents.f_12456_,
				SoundSource.BLOCKS, 0.9F, 1.0F);
		level.m_220407_(GameEvent.f_157797_, position,
				GameEvent.Context.m_223719_(player, state));
		// Creative players keep the item; a null player still uses one up.
		if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
		return InteractionResult.CONSUME;
	}

	@Override
	public @NotNull ItemStack m_5922_(@NotNull ItemStack stack,
			@NotNull Level level, @NotNull LivingEntity living) {
		long years = getYears(stack);
		if (!level.f_46443_ && living instanceof ServerPlayer player) {
			// The client is synced right after the grant so the new progress shows at once.
			CultivationCapability.get(player).ifPresent(data -> {
				long gain = addCultivationProgress(data, years);
				CapabilityEvents.syncToClient(player);
				// Chooses the fruit_half message only when nothing was gained and MowuRules
				// accepts the data. Progress must also still be below the maximum and the fruit
				// must be exactly 1 year old. Any other zero gain gets the bottleneck message.
				boolean fullyStored = gain == 0L && MowuRules.eligible(data)
						&& data.getCultivationProgress() < data.getMaxCultivation()
						&& years == 1L;
				String key = gain > 0L
						? "message.teldavo_cultivation.cultivation_fruit.consumed"
						: (fullyStored
						? "mowu.teldavo_cultivation.fruit_half"
						: "message.teldavo_cultivation.cultivation_fruit.bottleneck");
				// A positive gain passes both the amount gained and the fruit's years. The
				// zero-gain messages pass only the years.
				MutableComponent message = gain > 0L
						? Component.m_237110_(key, gain, years)
						: Component.m_237110_(key, years);
				player.m_5661_(message.m_130940_(gain > 0L
						? ChatFormatting.LIGHT_PURPLE : ChatFormatting.YELLOW), true);
			});
		}
		// Mowu entities get the same grant with no message; refresh(false) runs after their data
		// has changed.
		if (!level.f_46443_ && living instanceof MowuEntity mowu) {
			addCultivationProgress(mowu.data(), getYears(stack));
			mowu.refresh(false);
		}
		// The superclass call still runs on both sides and for every kind of entity.
		return super.m_5922_(stack, level, living);
	}

	/** Grants the requested years as cultivation food and returns the amount actually gained. */
	public static long addCultivationProgress(CultivationData data,
			long requestedYears) {
		// Null data or a non-positive request returns 0 without calling grantCultivationFood.
		return data == null || requestedYears <= 0L ? 0L
				: data.grantCultivationFood(requestedYears);
	}

	/** Clamps the requested years to the room left below the maximum. */
	public static long cultivationGain(long current, long max, long requestedYears) {
		// Current is clamped into [0, max] and a negative max counts as 0. For example, current
		// 80, max 100 and request 50 leave room 20, so the result is 20. Current 150 with max 100
		// gives 0.
		if (requestedYears <= 0L) return 0L;
		long safeMax = Math.max(0L, max);
		long safeCurrent = Math.max(0L, Math.min(current, safeMax));
		return Math.min(requestedYears, safeMax - safeCurrent);
	}
}
