/*
 * An immortal-tier pill with a base qi amount of zero that is never eaten. Using it only sends the
 * holder a gold action-bar hint from the server and passes, so no eating use starts. Its tooltip
 * shows the tier line, then an effect section with passive, heal, qi and two rule lines. After
 * that come client-only lines from LifeCreationPillTooltip, a blank line and a closing hint.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.client.LifeCreationPillTooltip;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LifeCreationPillItem extends PillItem {
    /**
     * Zero is passed as the qi amount. The inherited finish-eating path is not reached, because
     * this item's use never starts item use.
     */
    public LifeCreationPillItem(Properties props) { super(props, PillTier.IMMORTAL, 0); }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        // Only the server side sends the hint. The true flag puts it in the action bar rather than
        // chat.
        if (!level.f_46443_) {
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.pill.life_creation.passive_hint")
                    .m_130940_(ChatFormatting.GOLD), true);
        }
        // Returning pass without calling startUsingItem means no eating animation runs and the
        // stack is left untouched.
        return InteractionResultHolder.m_19100_(player.m_21120_(hand));
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack, @Nullable Level level,
                        @NotNull List<Component> tooltip, @NotNull TooltipFlag flag) {
        // The tier line comes from the inherited tier(). Its key is pill_tier.teldavo_cultivation.
        // followed by the tier id, coloured with the tier's colour.
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier().id()).m_130940_(tier().color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.life_creation.passive")));
        tooltip.add(TooltipUtils.positiveLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.life_creation.heal_full")));
        tooltip.add(TooltipUtils.statsLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.life_creation.qi_restore")));
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.life_creation.quota_rule")));
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.life_creation.recovery_rule")));
        // LifeCreationPillTooltip is a client class, so its lines are appended only on the client
        // distribution, between the rule hints and the trailing blank line.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> LifeCreationPillTooltip.append(tooltip));
        TooltipUtils.addBlank(tooltip);
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.life_creation.no_eat")));
    }
}
