/*
 * Adds refinement details to every item tooltip through a Forge event handler. The handler lists,
 * in order, the material's offense and armor gains, any blood material points, the refinement
 * level with each positive bonus, the total durability and a caps note, and last the escrowed
 * blood count. Each part is added only when its value is present or positive. The number and gain
 * helpers format values for these lines and are public.
 */
package com.teldavo.cultivation.cultivation.refining;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RefinementTooltips {
    private RefinementTooltips() {
    }

    public static String number(double value) {
        // Whole values print with no decimals. Other values keep up to two decimals, with trailing
        // zeros and a bare point removed. For example, 2.5 becomes "2.50" and then "2.5"; 1.004
        // becomes "1.00", then "1.", then "1".
        return value == Math.rint(value)
                ? String.format(Locale.ROOT, "%.0f", value)
                : String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    public static Component gain(RefinementMaterials.Gain gain) {
        if (gain == null) {
            return Component.m_237115_("refinement.teldavo_cultivation.unsupported");
        }
        // The third argument is the unit suffix. It is empty for the six flat bonuses listed here
        // and "%" for every other bonus.
        return Component.m_237110_("refinement.teldavo_cultivation.gain",
                new Object[]{gain.bonus().label(), number(gain.amount()),
                gain.bonus() == RefinementBonus.ATTACK
                        || gain.bonus() == RefinementBonus.BURN
                        || gain.bonus() == RefinementBonus.FREEZE
                        || gain.bonus() == RefinementBonus.ARMOR
                        || gain.bonus() == RefinementBonus.HEALTH
                        || gain.bonus() == RefinementBonus.REGEN ? "" : "%"});
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        List<Component> lines = event.getToolTip();
        RefinementMaterials.Material material = RefinementMaterials.get(stack);
        if (material != null) {
            // When the offense and defense gains are equal, one "all" line takes the place of the
            // separate offense and armor lines.
            if (material.offense().equals(material.defense())) {
                lines.add(Component.m_237110_("refinement.teldavo_cultivation.material_all", new Object[]{gain(material.offense())})
                        .m_130940_(ChatFormatting.AQUA));
            } else {
                lines.add(Component.m_237110_("refinement.teldavo_cultivation.material_offense", new Object[]{gain(material.offense())})
                        .m_130940_(ChatFormatting.AQUA));
                lines.add(Component.m_237110_("refinement.teldavo_cultivation.material_armor", new Object[]{gain(material.defense())})
                        .m_130940_(ChatFormatting.AQUA));
            }
        }
        double points = RefinementMaterials.bloodPoints(stack);
        if (points > 0) {
            lines.add(Component.m_237110_("refinement.teldavo_cultivation.blood_material", new Object[]{number(points)})
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        if (RefinementData.level(stack) > 0) {
            lines.add(Component.m_237110_("refinement.teldavo_cultivation.level", new Object[]{RefinementData.level(stack)})
                    .m_130940_(ChatFormatting.GOLD));
            // Bonuses are listed in enum declaration order. Zero or negative values are skipped,
            // so only bonuses the stack has gained appear.
            for (RefinementBonus bonus : RefinementBonus.values()) {
                double value = RefinementData.value(stack, bonus);
                if (value > 0) {
                    lines.add(gain(new RefinementMaterials.Gain(bonus, value))
                            .m_6881_().m_130940_(ChatFormatting.GREEN));
                }
            }
            // The durability line is added only when m_41776_ returns a positive value.
            if (stack.m_41776_() > 0) {
                lines.add(Component.m_237110_("refinement.teldavo_cultivation.durability_total", new Object[]{stack.m_41776_()})
                        .m_130940_(ChatFormatting.GRAY));
            }
            // The caps note appears only on refined stacks, after their bonus and durability
            // lines.
            lines.add(Component.m_237115_("refinement.teldavo_cultivation.caps").m_130940_(ChatFormatting.DARK_GRAY));
        }
        // The escrow line is checked on its own, so it can appear on stacks that are not refined.
        long count = RefinementBlood.count(stack);
        if (count > 0) {
            lines.add(Component.m_237110_("refinement.teldavo_cultivation.escrow", new Object[]{count})
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
