/*
 * Pill that adds a fixed zhenyuan amount per dose, limited by a per-tier tolerance kept in the
 * player's cultivation data. The use handler refuses early, with a warning, when the data already
 * rejects this tier; otherwise it defers to PillItem. The m_5922_ override then applies the dose
 * on the server, syncs, reports the dose count, plays a sound and spends one pill. The tooltip
 * shows the tier, the effect and the client's local dose count out of 5.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.ClientPillTooltipHooks;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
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
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZhenyuanPillItem extends PillItem {
    /**
     * Amount passed to tryApplyZhenyuanPill for each dose. The constructor ensures it is always
     * positive.
     */
    private final int effectAmount;

    public ZhenyuanPillItem(Item.Properties properties, PillTier tier, int effectAmount) {
        // Passes 0 as PillItem's third argument; the effect amount is held in this class instead.
        super(properties, tier, 0);
        // A zero or negative amount throws, so a bad registration fails when the item is built.
        if (effectAmount <= 0) {
            throw new IllegalArgumentException("Zhenyuan pill effect must be positive");
        }
        this.effectAmount = effectAmount;
    }

    public int effectAmount() { return effectAmount; }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player,
                                                               @NotNull InteractionHand hand) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        // With no capability data this check is skipped and the parent handles the use; only data
        // that refuses the tier blocks it here.
        if (data != null && !data.canApplyZhenyuanPill(tier())) {
            // The warning is sent only from the server side, but both sides return m_19100_, so
            // neither goes on to use the item.
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
                showToleranceMax(serverPlayer, player.m_21120_(hand));
            }
            return InteractionResultHolder.m_19100_(player.m_21120_(hand));
        }
        return super.m_7203_(level, player, hand);
    }

    @Override
    public @NotNull ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level,
                                      @NotNull LivingEntity user) {
        // On the client side, or for a user that is not a ServerPlayer, the stack comes back
        // unchanged.
        if (level.f_46443_ || !(user instanceof ServerPlayer player)) return stack;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return stack;
        // Tolerance is checked again at this point. On refusal the warning is shown and the stack
        // is returned without spending a pill.
        if (!data.tryApplyZhenyuanPill(tier(), effectAmount)) {
            showToleranceMax(player, stack);
            return stack;
        }

        // Read only after tryApplyZhenyuanPill returns true, so the message shows the count as it
        // stands after this dose.
        int doses = data.getZhenyuanPillDoses(tier());
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.pill.zhenyuan.consumed",
                stack.m_41786_(), effectAmount, doses).m_130940_(ChatFormatting.GREEN), true);
        level.m_6263_(null, user.m_20185_(), user.m_20186_(), user.m_20189_(),
                SoundEvents.f_12275_, SoundSource.PLAYERS, 0.5F, 1.4F);
        if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        return stack;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier().id())
                .m_130940_(tier().color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.positiveLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.pill.zhenyuan.effect", effectAmount)));
        tooltip.add(TooltipUtils.statsLine(Component.m_237110_(
                "tooltip.teldavo_cultivation.pill.tolerance",
                liveDoseCount(), 5)));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_(
                "tooltip.teldavo_cultivation.pill.hint")));
    }

    private int liveDoseCount() {
        // The hook is called only on the CLIENT dist. Elsewhere the result is null and shows as 0,
        // and a negative count is clamped to 0.
        Integer count = DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () ->
                () -> ClientPillTooltipHooks.localZhenyuanPillDoses(tier()));
        return count == null ? 0 : Math.max(0, count);
    }

    private static void showToleranceMax(ServerPlayer player, ItemStack stack) {
        player.m_5661_(Component.m_237110_(
                "message.teldavo_cultivation.pill.tolerance_max",
                stack.m_41786_()).m_130940_(ChatFormatting.YELLOW), true);
    }
}
