/*
 * Builds the obtain section of the tooltip for breakthrough materials and several named pills.
 * append picks gray translatable lines under PREFIX from the item's BreakthroughMaterialLoot
 * entry, fixed cases for pills, and whether alchemy is available; percent turns chances into short
 * percentage text.
 */
package com.teldavo.cultivation.item;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.loot.BreakthroughMaterialLoot;
import com.teldavo.cultivation.registry.ModItems;

import java.math.BigDecimal;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * 突破材料获取来源的提示行。
 */
public final class BreakthroughSourceTooltip {

    private static final String PREFIX = "tooltip.teldavo_cultivation.breakthrough_source.";

    private BreakthroughSourceTooltip() {
    }

    public static void append(final ItemStack stack, final List<Component> lines,
                               final boolean alchemyAvailable) {
        final Item item = stack.m_41720_();
        final BreakthroughMaterialLoot material = BreakthroughMaterialLoot.forItem(item);
        final boolean zhujiDan = item == ModItems.ZHUJI_DAN.get();
        final boolean jiedanPill = item == ModItems.JIEDAN_PILL.get()
                || item == ModItems.BLOOD_JIEDAN_PILL.get();
        final boolean bloodSpiritPill = item == ModItems.BLOOD_SPIRIT_PILL.get();
        final boolean qiGatheringPill = item == ModItems.QI_GATHERING_PILL.get();

        // With no loot entry, none of the listed pills and no alchemy, nothing is added, not even
        // the header.
        if (material == null && !zhujiDan && !jiedanPill && !bloodSpiritPill
                && !qiGatheringPill && !alchemyAvailable) {
            return;
        }

        lines.add(Component.m_237115_("tooltip.teldavo_cultivation.section.obtain")
                .m_130940_(ChatFormatting.DARK_AQUA));

        if (alchemyAvailable) {
            line(lines, "alchemy");
        }
        if (material != null) {
            line(lines, "chest_chance", percent(material.chestChance()));
            line(lines, "npc_chance", material.minimumRealm().displayName(),
                    percent(material.stockChance()));
            if (material.deathChance() > 0.0f) {
                line(lines, "death_chance", material.minimumRealm().displayName(),
                        percent(material.deathChance()));
            }
        } else if (zhujiDan || jiedanPill || bloodSpiritPill || qiGatheringPill) {
            // Pills with no loot entry get fixed text: ZHUJI_DAN shows 23.33 with counts 2 and 5,
            // QI_GATHERING_PILL a low NPC line, and the rest an NPC line at foundation building
            // for jiedan pills or qi refining otherwise.
            line(lines, "chest");
            if (zhujiDan) {
                line(lines, "foundation_npc", Realm.QI_REFINING.displayName(),
                        percent(0.23333333432674408), 2, 5);
            } else if (qiGatheringPill) {
                line(lines, "low_npc");
            } else {
                line(lines, "npc",
                        (jiedanPill ? Realm.FOUNDATION_BUILDING : Realm.QI_REFINING).displayName());
            }
        }
        // This runs after the chain above, so VOID_CRYSTAL keeps its loot lines and adds this one;
        // 0.0333… shows as 3.33.
        if (material == BreakthroughMaterialLoot.VOID_CRYSTAL) {
            line(lines, "longgui", Realm.SOUL_FORMATION.displayName(),
                    percent(0.03333333507180214));
        }
        if (material == BreakthroughMaterialLoot.TRIBULATION_STONE) {
            line(lines, "ore");
        }
        // Alchemy availability alone adds no trade line.
        if (material != null || zhujiDan || jiedanPill || bloodSpiritPill
                || qiGatheringPill) {
            line(lines, "trade");
        }
    }

    private static void line(final List<Component> lines, final String path,
                             final Object... arguments) {
        lines.add(Component.m_237110_(
                PREFIX + path, arguments)
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Rounds to hundredths of a percent: 0.2333… × 10000 = 2333.33, rounded to 2333, scale 2 gives
     * 23.33; 0.5 gives 50.00, trimmed to 50.
     */
    private static String percent(final double chance) {
        return java.math.BigDecimal.valueOf(Math.round(chance * 10_000.0D), 2)
                .stripTrailingZeros().toPlainString();
    }
}
