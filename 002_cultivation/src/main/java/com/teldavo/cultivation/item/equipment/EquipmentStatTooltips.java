/*
 * Builds the translatable stat lines shown in armor, accessory, set-accessory and storm-sword
 * tooltips, all under the PREFIX key namespace. The append methods skip null inputs and wrap one
 * line with TooltipUtils.statsLine, while the line builders either throw on null or switch over
 * the effect or set, pulling scaled numbers from EquipmentTierScaling. Numeric arguments pass
 * through compact and seconds, which render values as locale-independent strings with trailing
 * zeroes trimmed.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.AccessoryEffect;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSet;
import com.teldavo.cultivation.cultivation.equipment.EquipmentTierScaling;
import com.teldavo.cultivation.item.weapon.StormImbuableSword;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Tooltip descriptions for equipment stats. */
public final class EquipmentStatTooltips {
    public static final String PREFIX =
            "tooltip.teldavo_cultivation.equipment.m4.";

    private EquipmentStatTooltips() {
    }

    /**
     * A null tooltip or armor adds nothing, unlike the line builders below, which throw on null
     * armor.
     */
    public static void appendArmor(List<Component> tooltip, @Nullable ArmorItem armor) {
        if (tooltip == null || armor == null) return;
        tooltip.add(TooltipUtils.statsLine(armorCoreLine(armor)));
        tooltip.add(TooltipUtils.statsLine(armorResilienceLine(armor)));
    }

    public static Component armorCoreLine(ArmorItem armor) {
        if (armor == null) {
            throw new IllegalArgumentException("armor must not be null");
        }
        return Component.m_237110_(PREFIX + "armor_core",
                armor.m_40404_(), armor.m_41462_(),
                armor.m_40401_().m_6646_());
    }

    public static Component armorResilienceLine(ArmorItem armor) {
        if (armor == null) {
            throw new IllegalArgumentException("armor must not be null");
        }
        // The value from m_6649_() is scaled by 100 before formatting, so 0.1 is shown as 10.
        double sourceResistance = armor.m_40401_().m_6649_() * 100.0;
        return Component.m_237110_(PREFIX + "armor_resilience",
                compact(armor.m_40405_()), compact(sourceResistance));
    }

    public static void appendAccessory(List<Component> tooltip, ItemStack source,
            AccessoryEffect effect) {
        // A null source is not checked here and is passed to EquipmentTierScaling.accessoryStats
        // as is.
        if (tooltip == null || effect == null) return;
        tooltip.add(TooltipUtils.statsLine(accessoryLine(source, effect)));
    }

    public static Component accessoryLine(ItemStack source, AccessoryEffect effect) {
        EquipmentTierScaling.AccessoryStats stats = EquipmentTierScaling.accessoryStats(source, effect);
        // Each effect picks which scaled stats it shows, and every case ends with the cooldown
        // converted to seconds. The switch has no default, and switching on a null enum throws
        // NullPointerException.
        return switch (effect) {
            case SPIRIT_GATHERING -> row("accessory.spirit_gathering",
                    compact(stats.primaryValue()), seconds(stats.cooldownTicks()));
            case CLEAR_HEART -> row("accessory.clear_heart", seconds(stats.cooldownTicks()));
            case BLACK_TORTOISE_GUARD -> row("accessory.black_tortoise_guard",
                    compact(stats.primaryValue()), seconds(stats.cooldownTicks()));
            case THUNDER_PATTERN -> row("accessory.thunder_pattern",
                    compact(stats.primaryValue()), seconds(stats.cooldownTicks()));
            case WATER_WARD -> row("accessory.water_ward",
                    seconds(stats.primaryDurationTicks()),
                    seconds(stats.secondaryDurationTicks()), seconds(stats.cooldownTicks()));
            case FIRE_CLEANSING -> row("accessory.fire_cleansing",
                    seconds(stats.primaryDurationTicks()), seconds(stats.cooldownTicks()));
            case REJUVENATING_WOOD -> row("accessory.rejuvenating_wood",
                    compact(stats.primaryValue()), seconds(stats.primaryDurationTicks()),
                    seconds(stats.cooldownTicks()));
            case WINDSTEP -> row("accessory.windstep",
                    seconds(stats.primaryDurationTicks()), seconds(stats.cooldownTicks()));
        };
    }

    public static void appendSetAccessory(List<Component> tooltip,
            ItemTier tier, EquipmentSet set) {
        if (tooltip == null || tier == null || set == null) return;
        tooltip.add(TooltipUtils.statsLine(setAccessoryLine(tier, set)));
    }

    public static Component setAccessoryLine(ItemTier tier, EquipmentSet set) {
        EquipmentTierScaling.SetAccessoryStats stats = EquipmentTierScaling.setAccessoryStats(tier, set);
        // Only PEERLESS and SPIRIT_SEIZING count as accessory sets; any other set throws
        // IllegalArgumentException after its stats have been computed.
        return switch (set) {
            case PEERLESS -> row("set_accessory.peerless", compact(stats.primaryPercent()));
            case SPIRIT_SEIZING -> row("set_accessory.spirit_seizing",
                    compact(stats.primaryPercent()), compact(stats.secondaryPercent()));
            default -> throw new IllegalArgumentException(
                    "not an accessory set: " + set);
        };
    }

    public static Component stormImbueLine(StormImbuableSword sword) {
        if (sword == null) {
            throw new IllegalArgumentException("storm sword must not be null");
        }
        // The three shared arguments are computed once so that both keys receive them in the same
        // order.
        Object[] common = {
                seconds(sword.imbueDurationTicks()),
                compact(sword.spellLightningBonus()),
                seconds(sword.paralysisTicks())
        };
        // A budget of zero or less selects the plain key, so budget 0 gives three arguments and
        // budget 5 gives the terrain key with 5 as a fourth.
        return sword.imbueHitBlockBudget() <= 0
                ? row("weapon.storm_imbue", common)
                : row("weapon.storm_imbue_terrain",
                common[0], common[1], common[2], sword.imbueHitBlockBudget());
    }

    private static Component row(String suffix, Object... arguments) {
        return Component.m_237110_(PREFIX + suffix, arguments);
    }

    /** Locale-independent value formatting with no irrelevant trailing zeroes. */
    public static String compact(double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("non-finite tooltip value");
        }
        // Rounding to three decimals comes first, so 1.23449 becomes 1.234, and 2.0004 becomes 2
        // and takes the whole-number branch.
        double rounded = Math.rint(value * 1000.0D) / 1000.0D;
        if (Math.abs(rounded - Math.rint(rounded)) < 1.0E-9D) {
            return Long.toString(Math.round(rounded));
        }
        // Locale.ROOT keeps the decimal point a dot, then trailing zeroes and a bare trailing dot
        // are stripped, so 1.5 prints as 1.500 and becomes 1.5.
        String text = String.format(Locale.ROOT, "%.3f", rounded);
        return text.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    public static String seconds(int ticks) {
        // Negative ticks count as zero, and ticks are divided by 20, so 30 ticks shows as 1.5 and
        // 100 as 5.
        return compact(Math.max(0, ticks) / 20.0D);
    }
}
