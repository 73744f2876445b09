/*
 * Builds tooltip lines for accessories: single-piece stat rows first, then a set section counted
 * against a loadout of stacks. The loadout is the list installed by withLoadout while its callback
 * runs, and otherwise SetBonusTooltip.accessorySources(). Relic sets keep the strongest stack per
 * piece and scale threshold bonuses by the grade of the lowest worn tier. Legacy sets keep the
 * highest strength per piece and average those strengths. An expanded view, chosen on the client
 * by details(), adds member lists and rule lines before the shared footer.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.AccessoryEffect;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetPiece;
import com.teldavo.cultivation.cultivation.equipment.EquipmentTierScaling;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessory;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessoryRules;
import com.teldavo.cultivation.cultivation.equipment.RelicSet;
import com.teldavo.cultivation.cultivation.equipment.RelicStat;
import com.teldavo.cultivation.cultivation.refining.ArtifactTierScaling;
import com.teldavo.cultivation.cultivation.refining.ArtifactUpgradeRegistry;
import com.teldavo.cultivation.cultivation.refining.RefinementData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

public final class AccessoryTooltips {
    private static final String KEY = "tooltip.teldavo_cultivation.accessory.layout.";
    /**
     * Static state with no per-thread separation; it is non-null only while a withLoadout callback
     * is running.
     */
    private static List<ItemStack> activeLoadout;

    private AccessoryTooltips() {}

    /**
     * The previous value is restored in finally, so nested calls unwind in order and an exception
     * thrown by render does not leave the override in place.
     */
    public static <T> T withLoadout(List<ItemStack> stacks, Supplier<T> render) {
        List<ItemStack> previous = activeLoadout;
        activeLoadout = stacks;
        try { return render.get(); } finally { activeLoadout = previous; }
    }

    /**
     * Gives an empty list for null data or soul state. Otherwise it gives nine entries: accessory
     * slots 0 to 7 in order, then the natal treasure last.
     */
    public static List<ItemStack> slots(CultivationData data) {
        if (data == null || data.isSoulState()) return List.of();
        List<ItemStack> result = new ArrayList<>();
        for (int i = 0; i < 8; i++) result.add(data.getActiveAccessorySlot(i));
        result.add(data.getNatalTreasure());
        return result;
    }

    private static List<ItemStack> loadout() {
        return activeLoadout != null ? activeLoadout : SetBonusTooltip.accessorySources();
    }

    private static Component text(String suffix, Object... args) {
        return Component.m_237110_(KEY + suffix, args);
    }

    /**
     * Indents with two spaces and applies the colour to the combined component.
     */
    private static void row(List<Component> lines, Component text, ChatFormatting color) {
        lines.add(Component.m_237113_("  ").m_7220_(text).m_130940_(color));
    }

    public static void singleHeading(List<Component> lines) {
        lines.add(text("single").m_6881_().m_130940_(ChatFormatting.AQUA));
    }

    /**
     * Rows follow RelicStat declaration order, not map order, and stats missing from the map are
     * skipped. ARMOR is scaled by 1 and every other stat by 100. For example, 0.05 at scale 2
     * shows 10, while ARMOR 3.0 at scale 2 shows 6.
     */
    public static void stats(List<Component> lines, Map<RelicStat, Double> bonuses, double scale, ChatFormatting color) {
        for (RelicStat stat : RelicStat.values()) {
            Double value = bonuses.get(stat);
            if (value != null) row(lines, Component.m_237110_(stat.key(),
                    EquipmentStatTooltips.compact(value * scale * (stat == RelicStat.ARMOR ? 1 : 100))), color);
        }
    }

    public static void proc(List<Component> lines, ItemStack stack, AccessoryEffect effect) {
        singleHeading(lines);
        EquipmentTierScaling.AccessoryStats stats = EquipmentTierScaling.accessoryStats(stack, effect);
        String id = effect.name().toLowerCase(Locale.ROOT);
        // Tick counts are divided by 20.0 to show seconds, so 60 ticks shows as 3.
        row(lines, text("proc." + id, EquipmentStatTooltips.compact(stats.primaryValue()),
                EquipmentStatTooltips.compact(stats.primaryDurationTicks() / 20.0),
                EquipmentStatTooltips.compact(stats.secondaryDurationTicks() / 20.0)), ChatFormatting.GRAY);
        row(lines, text("cooldown", EquipmentStatTooltips.compact(stats.cooldownTicks() / 20.0)), ChatFormatting.GRAY);
        lines.add(text("equip").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
    }

    /**
     * Only stacks whose item is a RelicAccessoryItem of this set are counted. When a piece appears
     * twice, the stack with higher power wins, and a tie keeps the earlier one. The map size is
     * therefore the number of distinct pieces worn.
     */
    public static Map<RelicAccessory, ItemStack> relicPieces(List<ItemStack> stacks, RelicSet set) {
        Map<RelicAccessory, ItemStack> pieces = new EnumMap<>(RelicAccessory.class);
        for (ItemStack stack : stacks) {
            if (stack.m_41720_() instanceof RelicAccessoryItem item && item.relic.set == set) {
                pieces.merge(item.relic, stack, (a, b) -> power(a) >= power(b) ? a : b);
            }
        }
        return pieces;
    }

    /**
     * Multiplies the grade of the item's tier by the stack's refinement power. The item must
     * implement AccessoryEquipment or the cast throws.
     */
    private static double power(ItemStack stack) {
        return RelicAccessoryRules.grade(((AccessoryEquipment) stack.m_41720_()).equipmentTier()) * RefinementData.power(stack);
    }

    public static void relic(List<Component> lines, ItemStack stack, RelicAccessoryItem item) {
        relic(lines, stack, item, details());
    }

    /**
     * A relic with no set gets only its own stats and the non-set footer.
     */
    public static void relic(List<Component> lines, ItemStack stack, RelicAccessoryItem item, boolean expanded) {
        singleHeading(lines);
        stats(lines, item.relic.bonuses, power(stack), ChatFormatting.GRAY);
        RelicSet set = item.relic.set;
        if (set != null) {
            Map<RelicAccessory, ItemStack> worn = relicPieces(loadout(), set);
            // Takes the worn tier with the lowest ordinal, so one weaker piece lowers the whole
            // set. For example, ordinals 2 and 1 give ordinal 1. With nothing worn, the hovered
            // item's own tier is used.
            ItemTier tier = worn.values().stream().map(value -> ((AccessoryEquipment) value.m_41720_()).equipmentTier())
                    .min(Comparator.comparingInt(Enum::ordinal)).orElse(item.equipmentTier());
            setTitle(lines, Component.m_237115_("set.teldavo_cultivation.relic." + set.id), worn.size(), set.pieces);
            row(lines, text("tier", tier.displayName()), ChatFormatting.GRAY);
            // Prints one line for each threshold from 2 up to set.pieces. With 4 pieces and 3
            // worn, thresholds 2 and 3 show green and 4 shows dark gray. Bonuses use the tier
            // grade, not each stack's power.
            for (int threshold = 2; threshold <= set.pieces; threshold++) {
                ChatFormatting color = threshold(lines, worn.size(), threshold);
                stats(lines, set.bonusAtThreshold(threshold), RelicAccessoryRules.grade(tier), color);
            }
            if (expanded) {
                lines.add(text("members").m_6881_().m_130940_(ChatFormatting.GRAY));
                // Member names take the hovered item's tier suffix, whatever tier each worn member
                // has.
                for (RelicAccessory member : RelicAccessory.values()) if (member.set == set)
                    row(lines, Component.m_237115_("item.teldavo_cultivation." + member.id + "_"
                            + item.equipmentTier().id()), worn.containsKey(member) ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY);
                row(lines, text("relic_rule"), ChatFormatting.DARK_GRAY);
            }
        }
        footer(lines, set != null, expanded);
    }

    /**
     * Adds the title plus a single threshold at the required count, and returns that threshold's
     * colour for the effect rows.
     */
    private static ChatFormatting setHeading(List<Component> lines, Component name, int count, int required) {
        setTitle(lines, name, count, required);
        return threshold(lines, count, required);
    }

    private static void setTitle(List<Component> lines, Component name, int count, int required) {
        lines.add(Component.m_237119_());
        lines.add(text("set", name, count, required).m_6881_().m_130940_(ChatFormatting.GOLD));
    }

    private static ChatFormatting threshold(List<Component> lines, int count, int required) {
        ChatFormatting color = count >= required ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY;
        lines.add(text("threshold", required, text(count >= required ? "active" : "inactive"))
                .m_6881_().m_130940_(color));
        return color;
    }

    /**
     * The strength comes from ArtifactUpgradeRegistry when the item has a historical anchor tier,
     * and from the tier multiplier otherwise. It is multiplied by refinement power, and duplicates
     * of a piece keep the maximum.
     */
    public static Map<EquipmentSetPiece, Double> legacyPieces(List<ItemStack> stacks, EquipmentSet set) {
        Map<EquipmentSetPiece, Double> pieces = new EnumMap<>(EquipmentSetPiece.class);
        for (ItemStack stack : stacks) {
            if (stack.m_41720_() instanceof SetAccessoryItem item && item.equipmentSet() == set) {
                double strength = ArtifactUpgradeRegistry.historicalAnchorTier(stack.m_41720_()) == null
                        ? ArtifactTierScaling.effectMultiplier(item.equipmentTier())
                        : ArtifactUpgradeRegistry.effectMultiplier(stack.m_41720_());
                pieces.merge(item.setPiece(), strength * RefinementData.power(stack), Math::max);
            }
        }
        return pieces;
    }

    public static void legacy(List<Component> lines, ItemStack stack, SetAccessoryItem item) {
        legacy(lines, stack, item, details());
    }

    public static void legacy(List<Component> lines, ItemStack stack, SetAccessoryItem item, boolean expanded) {
        singleHeading(lines);
        stats(lines, RelicAccessoryRules.legacy(item.setPiece()), power(stack), ChatFormatting.GRAY);
        EquipmentSet set = item.equipmentSet();
        Map<EquipmentSetPiece, Double> worn = legacyPieces(loadout(), set);
        // Legacy sets have one threshold, at 2 distinct pieces.
        ChatFormatting color = setHeading(lines, set.displayName(), worn.size(), 2);
        // Averages the worn strengths, so 1.0 and 2.0 give 1.5. With nothing worn, it falls back
        // to this stack's own strength alone.
        double multiplier = worn.values().stream().mapToDouble(Double::doubleValue).average()
                .orElse(legacyPieces(List.of(stack), set).get(item.setPiece()));
        // Chooses the preview wording when no piece of the set is in the loadout.
        row(lines, text(worn.isEmpty() ? "preview" : "equipped_values"), ChatFormatting.GRAY);
        if (set == EquipmentSet.PEERLESS) {
            row(lines, text("dodge",
                    EquipmentStatTooltips.compact(EquipmentTierScaling.peerlessDodgePercent(multiplier))), color);
        } else {
            // Shown as a percentage above 1, so a multiplier of 1.25 shows 25.
            row(lines, text("rare", EquipmentStatTooltips.compact(
                    (EquipmentTierScaling.spiritSeizingChanceMultiplier() - 1) * 100)), color);
            // Floored at 1, so an average of 0.8 shows 1.
            row(lines, text("drops", EquipmentStatTooltips.compact(Math.max(1, multiplier))), color);
        }
        if (expanded) {
            lines.add(text("members").m_6881_().m_130940_(ChatFormatting.GRAY));
            for (EquipmentSetPiece member : EquipmentSetPiece.values()) if (member.set() == set)
                row(lines, Component.m_237115_("item.teldavo_cultivation." + member.id()),
                        worn.containsKey(member) ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY);
            row(lines, text("legacy_rule"), ChatFormatting.DARK_GRAY);
        }
        footer(lines, true, expanded);
    }

    /**
     * On the server, DistExecutor gives null, which makes this false, so tooltips built there
     * always stay collapsed.
     */
    private static boolean details() {
        return Boolean.TRUE.equals(DistExecutor.unsafeCallWhenOn(Dist.CLIENT, () -> Screen::m_96638_));
    }

    /**
     * A collapsed tooltip shows the shift hint (the set variant when a set section was shown). An
     * expanded one shows the rule lines. Either way, the equip line comes last.
     */
    private static void footer(List<Component> lines, boolean set, boolean expanded) {
        if (expanded) {
            row(lines, text("duplicate_rule"), ChatFormatting.DARK_GRAY);
            row(lines, text("caps"), ChatFormatting.DARK_GRAY);
        } else {
            lines.add(text(set ? "shift_set" : "shift").m_6881_().m_130940_(ChatFormatting.GRAY));
        }
        lines.add(text("equip").m_6881_().m_130940_(ChatFormatting.DARK_GRAY));
    }
}
