/*
 * Builds gray translatable tooltip rows describing treasure ability stats, cast costs and shield
 * equipment values. Each row key is PREFIX plus a per-ability suffix, and its argument values come
 * from TreasureTierScaling, converted to whole seconds or rounded numbers. There are two parallel
 * line lookups, one scaling from a bare ItemTier and one from an ItemStack. The append methods
 * wrap them and add a row only when one is produced. SetTreasureShieldItem calls the stack
 * overloads for its own tooltip.
 */
package com.teldavo.cultivation.item.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.equipment.TreasureAbility;
import com.teldavo.cultivation.cultivation.equipment.TreasureTierScaling;
import com.teldavo.cultivation.entity.FivePeaksSealShape;
import com.teldavo.cultivation.util.TooltipUtils;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class TreasureStatTooltips {
    /**
     * A row key is this prefix plus a suffix, for example the prefix followed by shield. Arguments
     * fill the key's placeholders in the order they are passed, so reordering them changes what
     * the translated text shows.
     */
    private static final String PREFIX = "tooltip.teldavo_cultivation.treasure.stats.";

    /**
     * Holds static helpers only and is never instantiated.
     */
    private TreasureStatTooltips() {
    }

    /**
     * Any null argument, including the tooltip, makes this a no-op.
     */
    public static void append(List<Component> tooltip, @Nullable TreasureAbility ability, @Nullable ItemTier tier) {
        if (tooltip == null || ability == null || tier == null) {
            return;
        }
        // The ability switch lives in line; a null result means the ability has no stat row.
        Component line = line(ability, tier);
        if (line != null) {
            tooltip.add(line);
        }
    }

    @Nullable
    public static Component line(@Nullable TreasureAbility ability, @Nullable ItemTier tier) {
        if (ability == null || tier == null) {
            return null;
        }
        // Abilities without a case fall to default and yield null, so the append methods add
        // nothing for them. In this overload the gourd and rend times are fixed at seconds(600) =
        // 30 and seconds(100) = 5 rather than read from scaling.
        return switch (ability) {
            case SPIRIT_NURTURING_GOURD -> row(
                    "gourd",
                    TreasureTierScaling.gourdRestorePercent(tier),
                    seconds(600)
            );
            // Shield row: the number of shields, then their duration in whole seconds, both scaled
            // from the tier.
            case UNBREAKABLE_SHIELD_BASTION -> row(
                    "shield",
                    TreasureTierScaling.shieldCount(tier),
                    seconds(TreasureTierScaling.shieldDurationTicks(tier))
            );
            case BINDING_DEMON_ROPE -> row(
                    "rope",
                    seconds(TreasureTierScaling.ropeBindTicks(tier)),
                    Math.round(TreasureTierScaling.ropeContactDamage(tier)),
                    seconds(TreasureTierScaling.ropeCooldownTicks(tier))
            );
            // Peak height and radius are computed with 0 as the first argument and the tier's size
            // permille, followed by the rounded contact and fusion damage and the cooldown in
            // seconds.
            case MOUNTAIN_SUPPRESSING_SEAL -> row(
                    "seal",
                    FivePeaksSealShape.scaledPeakHeight(0, TreasureTierScaling.sealSizePermille(tier)),
                    FivePeaksSealShape.scaledPeakRadius(0, TreasureTierScaling.sealSizePermille(tier)),
                    Math.round(TreasureTierScaling.sealContactDamage(tier)),
                    Math.round(TreasureTierScaling.sealFusionDamage(tier)),
                    seconds(TreasureTierScaling.sealCooldownTicks(tier))
            );
            // The fire orb multipliers are passed unrounded, so how they are formatted is left to
            // the translation.
            case LI_FIRE_ORB -> row(
                    "fire_orb",
                    TreasureTierScaling.fireOrbBoltCount(tier),
                    TreasureTierScaling.fireOrbDamageMultiplier(tier),
                    TreasureTierScaling.fireOrbDestructionMultiplier(tier),
                    seconds(TreasureTierScaling.fireOrbCooldownTicks(tier))
            );
            case AZURE_WIND_FAN -> row(
                    "fan",
                    TreasureTierScaling.fanLaunchBlocks(tier),
                    Math.round(TreasureTierScaling.fanDamage(tier)),
                    TreasureTierScaling.fanFireReachBlocks(tier),
                    TreasureTierScaling.fanBurnSeconds(tier)
            );
            // The distance is rounded and narrowed to int so the row shows a whole number.
            case AZURE_DRAGON_GALE_DASH -> row(
                    "dash",
                    (int) Math.round(TreasureTierScaling.dashDistance(tier)),
                    Math.round(TreasureTierScaling.dashDamage(tier))
            );
            // The damage goes through EquipmentStatTooltips.compact for display; the 100-tick
            // value always shows as 5 seconds.
            case AZURE_DRAGON_REND -> row(
                    "azure_rend",
                    EquipmentStatTooltips.compact(TreasureTierScaling.azureRendDamage(tier)),
                    seconds(100)
            );
            case PEACH_SWORD_THUNDER -> row(
                    "peach_volley",
                    EquipmentStatTooltips.compact(TreasureTierScaling.peachVolleyDamage(tier))
            );
            case THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT -> row(
                    "storm_rift",
                    EquipmentStatTooltips.compact(TreasureTierScaling.thunderRiftDamage(tier))
            );
            default -> null;
        };
    }

    @Nullable
    public static Component line(@Nullable TreasureAbility ability, ItemStack source) {
        // Same row layout as the tier overload, but every value is read from the stack; a null
        // ability or source, or a stack for which m_41619_() is true, gives null.
        if (ability == null || source == null || source.m_41619_()) {
            return null;
        }
        return switch (ability) {
            // Unlike the tier overload, the gourd's time argument comes from the general
            // cooldownTicks lookup for this ability and stack.
            case SPIRIT_NURTURING_GOURD -> row(
                    "gourd",
                    TreasureTierScaling.gourdRestorePercent(source),
                    seconds(TreasureTierScaling.cooldownTicks(ability, source))
            );
            case UNBREAKABLE_SHIELD_BASTION -> row(
                    "shield",
                    TreasureTierScaling.shieldCount(source),
                    seconds(TreasureTierScaling.shieldDurationTicks(source))
            );
            case BINDING_DEMON_ROPE -> row(
                    "rope",
                    seconds(TreasureTierScaling.ropeBindTicks(source)),
                    Math.round(TreasureTierScaling.ropeContactDamage(source)),
                    seconds(TreasureTierScaling.ropeCooldownTicks(source))
            );
            case MOUNTAIN_SUPPRESSING_SEAL -> row(
                    "seal",
                    FivePeaksSealShape.scaledPeakHeight(0, TreasureTierScaling.sealSizePermille(source)),
                    FivePeaksSealShape.scaledPeakRadius(0, TreasureTierScaling.sealSizePermille(source)),
                    Math.round(TreasureTierScaling.sealContactDamage(source)),
                    Math.round(TreasureTierScaling.sealFusionDamage(source)),
                    seconds(TreasureTierScaling.sealCooldownTicks(source))
            );
            case LI_FIRE_ORB -> row(
                    "fire_orb",
                    TreasureTierScaling.fireOrbBoltCount(source),
                    TreasureTierScaling.fireOrbDamageMultiplier(source),
                    TreasureTierScaling.fireOrbDestructionMultiplier(source),
                    seconds(TreasureTierScaling.fireOrbCooldownTicks(source))
            );
            case AZURE_WIND_FAN -> row(
                    "fan",
                    TreasureTierScaling.fanLaunchBlocks(source),
                    Math.round(TreasureTierScaling.fanDamage(source)),
                    TreasureTierScaling.fanFireReachBlocks(source),
                    TreasureTierScaling.fanBurnSeconds(source)
            );
            case AZURE_DRAGON_GALE_DASH -> row(
                    "dash",
                    (int) Math.round(TreasureTierScaling.dashDistance(source)),
                    Math.round(TreasureTierScaling.dashDamage(source))
            );
            case AZURE_DRAGON_REND -> row(
                    "azure_rend",
                    EquipmentStatTooltips.compact(TreasureTierScaling.azureRendDamage(source)),
                    seconds(100)
            );
            case PEACH_SWORD_THUNDER -> row(
                    "peach_volley",
                    EquipmentStatTooltips.compact(TreasureTierScaling.peachVolleyDamage(source))
            );
            case THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT -> row(
                    "storm_rift",
                    EquipmentStatTooltips.compact(TreasureTierScaling.thunderRiftDamage(source))
            );
            default -> null;
        };
    }

    /**
     * The tooltip itself is not checked, so callers must pass a non-null list whenever the ability
     * has a row.
     */
    public static void append(List<Component> tooltip, TreasureAbility ability, ItemStack source) {
        Component line = line(ability, source);
        if (line != null) {
            tooltip.add(line);
        }
    }

    /**
     * Uses the ability's own qiCost and unscaled cooldownTicks; a null ability or null tooltip
     * adds nothing.
     */
    public static void appendCastCost(List<Component> tooltip, @Nullable TreasureAbility ability) {
        Component line = castCostLine(ability);
        if (tooltip != null && line != null) {
            tooltip.add(line);
        }
    }

    @Nullable
    public static Component castCostLine(@Nullable TreasureAbility ability) {
        if (ability == null) {
            return null;
        }
        return TooltipUtils.castCostLine(ability.qiCost(), ability.cooldownTicks());
    }

    /**
     * leftClick is passed unchanged to TooltipUtils.clickCastCostLine, together with the unscaled
     * cost and cooldown.
     */
    @Nullable
    public static Component clickCastCostLine(@Nullable TreasureAbility ability, boolean leftClick) {
        if (ability == null) {
            return null;
        }
        return TooltipUtils.clickCastCostLine(ability.qiCost(), ability.cooldownTicks(), leftClick);
    }

    public static void appendClickCastCost(List<Component> tooltip, @Nullable TreasureAbility ability, boolean leftClick) {
        Component line = clickCastCostLine(ability, leftClick);
        if (tooltip != null && line != null) {
            tooltip.add(line);
        }
    }

    /**
     * Row arguments in order: the compacted attack damage, the spell bonus percent, the formatted
     * qi cost reduction, and the item's m_41462_() value. This overload reads the item's base
     * values without a stack.
     */
    public static void appendShieldEquipment(List<Component> tooltip, SetTreasureShieldItem shield) {
        if (tooltip == null || shield == null) {
            return;
        }
        tooltip.add(row(
                "shield_equipment",
                EquipmentStatTooltips.compact(shield.equipmentAttackDamage()),
                shield.spellBonusPct(),
                TooltipUtils.formatReductionMultiplier(shield.spellQiCostReductionPct()),
                shield.m_41462_()
        ));
    }

    /**
     * Same row as the item-only overload, but damage, spell bonus and reduction come from the
     * stack-aware accessors, and the last argument comes from stack.m_41776_().
     */
    public static void appendShieldEquipment(List<Component> tooltip, SetTreasureShieldItem shield, ItemStack stack) {
        if (tooltip == null || shield == null) {
            return;
        }
        tooltip.add(row(
                "shield_equipment",
                EquipmentStatTooltips.compact(shield.equipmentAttackDamage(stack)),
                shield.spellBonusPct(stack),
                TooltipUtils.formatReductionMultiplier(shield.spellQiCostReductionPct(stack)),
                stack.m_41776_()
        ));
    }

    /**
     * The cooldown is scaled from the stack through TreasureTierScaling, while qiCost stays the
     * ability's base value. Only a null ability skips the row, so the tooltip must not be null.
     */
    public static void appendCastCost(List<Component> tooltip, TreasureAbility ability, ItemStack stack) {
        if (ability == null) {
            return;
        }
        tooltip.add(TooltipUtils.castCostLine(ability.qiCost(), TreasureTierScaling.cooldownTicks(ability, stack)));
    }

    /**
     * Stack-scaled counterpart of appendClickCastCost, with the same null handling as the stack
     * version of appendCastCost.
     */
    public static void appendClickCastCost(List<Component> tooltip, TreasureAbility ability, boolean leftClick, ItemStack stack) {
        if (ability == null) {
            return;
        }
        tooltip.add(TooltipUtils.clickCastCostLine(ability.qiCost(), TreasureTierScaling.cooldownTicks(ability, stack), leftClick));
    }

    /**
     * Every row shares the gray formatting applied here, and its arguments pass straight into the
     * translatable component.
     */
    private static Component row(String suffix, Object... arguments) {
        return Component.m_237110_(PREFIX + suffix, arguments).m_130940_(ChatFormatting.GRAY);
    }

    /**
     * Converts ticks to whole seconds at 20 ticks per second, clamping negatives to 0 and
     * truncating: 600 gives 30, 119 gives 5, -40 gives 0.
     */
    private static int seconds(int ticks) {
        return Math.max(0, ticks) / 20;
    }
}
