/*
 * Builds the "obtain" section of an item tooltip, listing where a breakthrough material or pill
 * can be found. append looks up a loot rule for the item and compares the item with several fixed
 * pill items. It then adds a header and translated gray lines whose keys all start with PREFIX.
 * add formats each line, and percent turns 0..1 chances into display percentages.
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

public final class BreakthroughSourceTooltip {

    private static final String PREFIX = "tooltip.teldavo_cultivation.breakthrough_source.";

    private BreakthroughSourceTooltip() {
    }

    public static void append(final ItemStack stack, final List<Component> tooltip, final boolean hasAlchemyHint) {
        final Item item = stack.m_41720_();
        final BreakthroughMaterialLoot rule = BreakthroughMaterialLoot.forItem(item);
        final boolean foundationPill = item == ModItems.ZHUJI_DAN.get();
        final boolean corePill = item == ModItems.JIEDAN_PILL.get() || item == ModItems.BLOOD_JIEDAN_PILL.get();
        final boolean ancientPill = item == ModItems.BLOOD_SPIRIT_PILL.get();
        final boolean spiritPill = item == ModItems.QI_GATHERING_PILL.get();
        // Items with no rule that are none of the listed pills and have no alchemy hint get
        // nothing, so the section header is skipped as well.
        if (rule == null && !foundationPill && !corePill && !ancientPill && !spiritPill && !hasAlchemyHint) {
            return;
        }
        tooltip.add(Component.m_237115_("tooltip.teldavo_cultivation.section.obtain")
                .m_130940_(ChatFormatting.DARK_AQUA));
        if (hasAlchemyHint) {
            add(tooltip, "alchemy");
        }
        // Items with a loot rule show chances taken from that rule, and the death line appears
        // only when its chance is above zero.
        if (rule != null) {
            add(tooltip, "chest_chance", percent(rule.chestChance()));
            add(tooltip, "npc_chance", rule.minimumRealm().displayName(), percent(rule.stockChance()));
            if (rule.deathChance() > 0.0F) {
                add(tooltip, "death_chance", rule.minimumRealm().displayName(), percent(rule.deathChance()));
            }
        } else if (foundationPill || corePill || ancientPill || spiritPill) {
            // Listed pills without a loot rule get fixed lines instead of chances driven by a
            // rule.
            add(tooltip, "chest");
            if (foundationPill) {
                add(tooltip, "foundation_npc", Realm.QI_REFINING.displayName(),
                        percent(0.35F), 2, 5);
            } else if (spiritPill) {
                add(tooltip, "low_npc");
            } else {
                add(tooltip, "npc", (corePill ? Realm.FOUNDATION_BUILDING : Realm.QI_REFINING).displayName());
            }
        }
        if (rule == BreakthroughMaterialLoot.VOID_CRYSTAL) {
            add(tooltip, "longgui", Realm.SOUL_FORMATION.displayName(),
                    percent(0.05F));
        }
        if (rule == BreakthroughMaterialLoot.TRIBULATION_STONE) {
            add(tooltip, "ore");
        }
        // The trade line appears for every rule item and listed pill, but not when the alchemy
        // hint alone opened the section.
        if (rule != null || foundationPill || corePill || ancientPill || spiritPill) {
            add(tooltip, "trade");
        }
    }

    private static void add(final List<Component> tooltip, final String suffix, final Object... args) {
        tooltip.add(Component.m_237110_(PREFIX + suffix, args).m_130940_(ChatFormatting.GRAY));
    }

    // Turns a 0..1 chance into a percentage with at most two decimals.
    private static String percent(final double chance) {
        // Rounds to hundredths of a percent. For example, 0.35F widens to about 0.34999999 as a
        // double, and times 10 000 that rounds to 3500, giving 35.00, which strips to "35"; 0.125
        // gives 1250 and "12.5".
        final long hundredths = Math.round(chance * 10_000.0D);
        // toPlainString keeps whole hundreds readable: 1.0 gives 100.00, which stripTrailingZeros
        // turns into 1E+2, printed here as "100".
        return BigDecimal.valueOf(hundredths, 2).stripTrailingZeros().toPlainString();
    }
}
