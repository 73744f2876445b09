/*
 * Pill of fixed IMMORTAL tier that, when consumed on the server, gives the player the SHADOW_STEP
 * effect from ModEffects for a set time, plays a sound and shows a light-purple message. One pill
 * is removed, on both sides, for any Player without the m_150110_().f_35937_ flag. The tooltip
 * shows the tier name in its color, then effect and usage lines and the shared pill hint.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.registry.ModEffects;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 缩影步丹：使用后获得5分钟 SHADOW_STEP 状态效果。
 */
public class ShadowStepPillItem extends PillItem {

    public ShadowStepPillItem(Item.Properties props) {
        // The tier is fixed here rather than passed in, so every instance reports IMMORTAL through
        // tier().
        super(props, PillTier.IMMORTAL, 0);
    }

    @Override
    @NotNull
    public ItemStack m_5922_(@NotNull ItemStack stack, @NotNull Level level, @NotNull LivingEntity user) {
        if (!level.f_46443_ && user instanceof ServerPlayer player) {
            // 6000 ticks is 5 minutes at 20 ticks per second; unlike RejuvenationPillItem, this
            // time is not looked up per tier.
            int durationTicks = 6000;
            // Amplifier 0 gives the effect's first level.
            player.m_7292_(new MobEffectInstance(ModEffects.SHADOW_STEP.get(), durationTicks, 0));

            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11852_, SoundSource.PLAYERS, 0.8F, 1.5F);

            player.m_5661_(Component.m_237115_(
                    "message.teldavo_cultivation.pill.shadow_step.consumed")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        }

        // This sits outside the server check, so both sides shrink the stack; a user that is not a
        // Player keeps it.
        if (user instanceof Player p && !p.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return stack;
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier().id())
                .m_130940_(tier().color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.effectLine(
                Component.m_237115_("tooltip.teldavo_cultivation.pill.shadow_step.duration")));
        tooltip.add(TooltipUtils.statsLine(
                Component.m_237115_("tooltip.teldavo_cultivation.pill.shadow_step.usage")));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(
                Component.m_237115_("tooltip.teldavo_cultivation.pill.hint")));
    }
}
