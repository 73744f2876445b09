/*
 * Makes a spirit stone that is eaten over 32 ticks to restore qi. Right-click always starts the
 * use. When it finishes, the server asks EquipmentQiRestorationHelper to restore qiAmount, reports
 * the returned amount with the tier's display name and plays a sound. One stone is then removed
 * unless the player's f_35937_ ability flag is set. The tooltip shows the tier with the PURE
 * element and the configured qiAmount.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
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
     * The qi requested per stone, shown in the tooltip and passed to restore; the consumed message
     * shows the value restore returns, not this field.
     */
    private final int qiAmount;

    public SpiritStoneItem(Item.Properties props, ItemTier tier, int qiAmount) {
        super(props);
        this.tier = tier;
        this.qiAmount = qiAmount;
    }

    public ItemTier tier() { return tier; }
    public int qiAmount() { return qiAmount; }

    @Override
    public int m_8105_(@NotNull ItemStack stack) { return USE_TICKS; }

    @Override
    public @NotNull UseAnim m_6164_(@NotNull ItemStack stack) { return UseAnim.EAT; }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
                                                              @NotNull Player player,
                                                              @NotNull InteractionHand hand) {
        // There is no precondition, so the use starts whatever the player's current qi or health.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack,
                                      @NotNull Level level,
                                      @NotNull LivingEntity user) {
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            // The helper's long result goes straight into the message as its first argument, ahead
            // of the tier's display name.
            long qiGained = EquipmentQiRestorationHelper.restore(player, qiAmount);
            player.m_5661_(Component.m_237110_(
                    "message.teldavo_cultivation.spirit_stone.consumed",
                    qiGained, tier.displayName()), true);
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.4F, 1.6F);
        }
        // The stone is removed whatever qiGained was, on both sides; a LivingEntity that is not a
        // Player is never charged.
        if (user instanceof Player p && !p.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack,
                        @Nullable Level level,
                        @NotNull List<Component> tooltip,
                        @NotNull TooltipFlag flag) {
        // The element is always PURE; only the tier and qiAmount differ between stones.
        tooltip.add(TooltipUtils.tierElementLine(tier, QiElement.PURE));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.spirit_stone.eat", qiAmount)));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.spirit_stone.hint")));
    }
}
