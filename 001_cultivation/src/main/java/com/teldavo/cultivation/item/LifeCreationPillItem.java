/*
 * Defines a pill that is not eaten. It keeps PillItem's tier-coloured name but replaces
 * right-click with an action-bar hint and lists passive effects in its tooltip. It is fixed at
 * PillTier.IMMORTAL with a qi amount of 0.
 */
package com.teldavo.cultivation.item;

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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 造化回生丹 - 被动效果丹药。
 * 右键不可吞服，仅提示其被动效果。
 */
public class LifeCreationPillItem extends PillItem {

    public LifeCreationPillItem(Properties props) {
        // The IMMORTAL tier feeds the inherited tier() and name colour. This class's tooltip never
        // reads the 0 qi amount.
        super(props, PillTier.IMMORTAL, 0);
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> m_7203_(@NotNull Level level,
                                                           @NotNull Player player,
                                                           @NotNull InteractionHand hand) {
        // The hint is sent only where f_46443_ is false. The click result below is returned either
        // way.
        if (!level.f_46443_) {
            player.m_5661_(
                    Component.m_237115_("message.teldavo_cultivation.pill.life_creation.passive_hint")
                            .m_130940_(ChatFormatting.GOLD),
                    true
            );
        }
        // Unlike PillItem, this neither calls m_6672_ nor returns m_19096_. The held stack goes
        // back through m_19100_ untouched.
        return InteractionResultHolder.m_19100_(player.m_21120_(hand));
    }

    @Override
    public void m_7373_(@NotNull ItemStack stack,
                                @Nullable Level level,
                                @NotNull List<Component> tooltip,
                                @NotNull TooltipFlag flag) {
        // Repeats PillItem's first tooltip line so both pill kinds open with the same coloured
        // tier label. It reads through tier() because the parent's field is private.
        tooltip.add(Component.m_237115_("pill_tier.teldavo_cultivation." + tier().id()).m_130940_(tier().color()));
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.effect");
        tooltip.add(TooltipUtils.effectLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.life_creation.passive")));
        tooltip.add(TooltipUtils.positiveLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.life_creation.heal_full")));
        tooltip.add(TooltipUtils.statsLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.life_creation.qi_restore")));
        TooltipUtils.addBlank(tooltip);
        // This closing hint stands in for PillItem's generic pill hint, since the effects come
        // passively rather than from eating.
        tooltip.add(TooltipUtils.hintLine(Component.m_237115_("tooltip.teldavo_cultivation.pill.life_creation.no_eat")));
    }
}
