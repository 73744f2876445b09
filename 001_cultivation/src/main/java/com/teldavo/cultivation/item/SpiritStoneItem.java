/*
 * Consumable spirit stone that adds a fixed amount of qi to the player's cultivation data when
 * eaten. Using it starts a 32-tick eat with no precondition; when the eat finishes, the server
 * raises stored qi, syncs the data to the client and reports the amount actually gained, then the
 * stack shrinks for non-creative players. Tier and qi amount are fixed per item, read by the
 * tooltip and exposed through accessors.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpiritStoneItem extends Item {
    private static final int USE_TICKS = 32;

    private final ItemTier tier;
    /**
     * Qi added per stone; the tooltip shows this full amount even when less is gained.
     */
    private final int qiAmount;

    public SpiritStoneItem(Properties props, ItemTier tier, int qiAmount) {
        super(props);
        this.tier = tier;
        this.qiAmount = qiAmount;
    }

    public ItemTier tier() {
        return tier;
    }

    public int qiAmount() {
        return qiAmount;
    }

    @Override
    public int m_8105_(@NotNull ItemStack stack) {
        return USE_TICKS;
    }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) {
        return UseAnim.EAT;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        // Eating starts without any check on the player's current qi.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                long beforeQi = data.getCurrentQi();
                // The int amount is widened to long before adding, so the sum does not wrap at the
                // int limit.
                data.setCurrentQi(beforeQi + qiAmount);
                // The stored qi may be capped, so report only what was actually added
                long qiGained = data.getCurrentQi() - beforeQi;
                // Sync runs after the change so the client sees the new total; at 90 qi, adding 30
                // under a cap of 100 reports 10 gained.
                CapabilityEvents.syncToClient(player);
                player.m_5661_(Component.m_237110_("message.teldavo_cultivation.spirit_stone.consumed", qiGained, tier.displayName()), true);
            });
            // The sound plays on the server even if the player has no cultivation data.
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.4F, 1.6F);
        }
        // Runs on both sides and regardless of how much qi was gained, so a stone eaten at full qi
        // is still used up.
        if (user instanceof Player player && !player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level, @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The element label is fixed to pure for every stone tier.
        tooltip.add(TooltipUtils.tierElementLine(tier, QiElement.PURE));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        // The qi amount is passed as a translation argument, so the language file decides where
        // the number appears.
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_("tooltip.teldavo_cultivation.spirit_stone.eat", qiAmount)));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.spirit_stone.hint")));
    }
}
