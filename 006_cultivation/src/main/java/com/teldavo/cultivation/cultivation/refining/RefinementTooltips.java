/*
 * Renders refinement information in item tooltips and provides formatting helpers for gains. On
 * each tooltip event it appends the material's gain lines and the blood point value. For refined
 * stacks it adds the level, a joined summary of positive bonuses, total durability and a caps
 * note. It also adds an escrow count from RefinementBlood. Before adding the refined-stack lines,
 * it folds identical main-hand and off-hand modifier blocks into one.
 */
package com.teldavo.cultivation.cultivation.refining;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class RefinementTooltips {
    private RefinementTooltips() {
    }

    /**
     * Whole values print without a decimal point, so 3.0 gives 3.
     */
    public static String number(double value) {
        if (value == Math.rint(value)) return String.format(Locale.ROOT, "%.0f", value);
        // 非整数最多保留两位小数，并去掉末尾多余的零和小数点。
        return String.format(Locale.ROOT, "%.2f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }

    /**
     * A null gain stands for a branch the material lacks and is shown with the unsupported key.
     */
    public static Component gain(RefinementMaterials.Gain gain) {
        return gain == null
                ? Component.m_237115_("refinement.teldavo_cultivation.unsupported")
                : Component.m_237110_("refinement.teldavo_cultivation.gain",
                gain.bonus().label(), number(gain.amount()), unit(gain.bonus()));
    }

    public static Component effectiveGain(ItemStack target, RefinementMaterials.Material material) {
        // A target already at Integer.MAX_VALUE level is treated as unsupported, along with empty
        // targets and materials that have no branch for it.
        if (target == null || target.m_41619_() || material == null
                || material.forStack(target) == null
                || RefinementData.level(target) == Integer.MAX_VALUE) {
            return Component.m_237115_("refinement.teldavo_cultivation.unsupported");
        }
        RefinementBonus bonus = material.forStack(target).bonus();
        // The gain shown is measured by refining into a result stack and subtracting the target's
        // current value for the same bonus, so it reflects what this step adds. A negative
        // difference shows as 0.
        ItemStack result = RefinementData.refine(target, material);
        double delta = Math.max(0.0D, RefinementData.value(result, bonus)
                - RefinementData.value(target, bonus));
        // Tiny positive deltas use two significant digits because number would round them away:
        // 0.004 shows as 0.0040 instead of 0.
        String amount = delta > 0.0D && delta < 0.01D
                ? String.format(Locale.ROOT, "%.2g", delta)
                : number(delta);
        return Component.m_237110_("refinement.teldavo_cultivation.gain",
                bonus.label(), amount, unit(bonus));
    }

    /**
     * Attack, burn, freeze, armor, health and regen read as flat amounts; every other bonus reads
     * as a percentage.
     */
    private static String unit(RefinementBonus bonus) {
        return switch (bonus) {
            case ATTACK, BURN, FREEZE, ARMOR, HEALTH, REGEN -> "";
            default -> "%";
        };
    }

    /** 主手与副手修饰块相同时合并为单个“主手或副手”。 */
    static void mergeIdenticalHandBlocks(List<Component> lines) {
        // Only the first header for each key is found. Nothing changes unless both headers exist
        // with the main hand first, which also keeps the main index valid after the later removal.
        int main = headerIndex(lines, "item.modifiers.mainhand");
        int off = headerIndex(lines, "item.modifiers.offhand");
        if (main < 0 || off < 0 || off < main) return;
        List<Component> mainBlock = block(lines, main + 1);
        List<Component> offBlock = block(lines, off + 1);
        if (mainBlock.isEmpty() || !mainBlock.equals(offBlock)) return;
        int start = off > 0 && lines.get(off - 1).getString().isEmpty() ? off - 1 : off;
        for (int i = off + offBlock.size(); i >= start; i--) {
            lines.remove(i);
        }
        // The kept header gets the either-hand label but keeps its original style.
        lines.set(main, Component.m_237115_("refinement.teldavo_cultivation.either_hand")
                .m_130948_(lines.get(main).m_7383_()));
    }

    private static int headerIndex(List<Component> lines, String key) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).m_214077_() instanceof TranslatableContents translatable
                    && translatable.m_237508_().equals(key)) return i;
        }
        return -1;
    }

    private static List<Component> block(List<Component> lines, int from) {
        List<Component> rows = new ArrayList<>();
        for (int i = from; i < lines.size(); i++) {
            Component line = lines.get(i);
            // A block ends at a blank line or at the next item.modifiers header, so it never takes
            // in the following block.
            if (line.getString().isEmpty() || line.m_214077_() instanceof TranslatableContents translatable
                    && translatable.m_237508_().startsWith("item.modifiers.")) break;
            rows.add(line);
        }
        return rows;
    }

    @SubscribeEvent
    public static void tooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        List<Component> lines = event.getToolTip();
        RefinementMaterials.Material material = RefinementMaterials.get(stack);
        if (material != null) {
            // Materials built by same() have equal gains and get one line. A null defense makes
            // the armor line show the unsupported key.
            if (material.offense().equals(material.defense())) {
                lines.add(Component.m_237110_("refinement.teldavo_cultivation.material_all",
                        gain(material.offense())).m_130940_(ChatFormatting.AQUA));
            } else {
                lines.add(Component.m_237110_("refinement.teldavo_cultivation.material_offense",
                        gain(material.offense())).m_130940_(ChatFormatting.AQUA));
                lines.add(Component.m_237110_("refinement.teldavo_cultivation.material_armor",
                        gain(material.defense())).m_130940_(ChatFormatting.AQUA));
            }
        }
        double points = RefinementMaterials.bloodPoints(stack);
        if (points > 0) {
            lines.add(Component.m_237110_("refinement.teldavo_cultivation.blood_material",
                    number(points)).m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        // The hand merge runs before this method adds its own lines for the refined stack, so it
        // only sees lines already in the tooltip.
        if (RefinementData.level(stack) > 0) {
            mergeIdenticalHandBlocks(lines);
            lines.add(Component.m_237110_("refinement.teldavo_cultivation.level",
                    RefinementData.level(stack)).m_130940_(ChatFormatting.GOLD));
            MutableComponent summary = Component.m_237119_();
            // first stays true until a bonus is appended. This places separators only between
            // entries and skips the summary when no bonus is positive.
            boolean first = true;
            for (RefinementBonus bonus : RefinementBonus.values()) {
                double amount = RefinementData.value(stack, bonus);
                if (amount <= 0.0D) continue;
                if (!first) {
                    summary.m_7220_(Component.m_237115_("refinement.teldavo_cultivation.list_separator"));
                }
                summary.m_7220_(gain(new RefinementMaterials.Gain(bonus, amount)));
                first = false;
            }
            if (!first) lines.add(summary.m_130940_(ChatFormatting.GREEN));
            if (stack.m_41776_() > 0) {
                lines.add(Component.m_237110_("refinement.teldavo_cultivation.durability_total",
                        stack.m_41776_()).m_130940_(ChatFormatting.GRAY));
            }
            lines.add(Component.m_237115_("refinement.teldavo_cultivation.caps")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
        long count = RefinementBlood.count(stack);
        if (count > 0) {
            lines.add(Component.m_237110_("refinement.teldavo_cultivation.escrow", count)
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
    }
}
