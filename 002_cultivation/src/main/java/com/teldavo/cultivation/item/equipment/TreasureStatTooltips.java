/*
 * Builds gray, translatable tooltip lines that show a treasure's tier-scaled stats and its qi cast
 * cost. For stats, line picks each ability's numbers from TreasureTierScaling and formats them,
 * and row joins a key suffix to the shared prefix. The append methods add a line to a tooltip only
 * when one was built. Cast-cost lines come from TooltipUtils using the ability's own qi cost and
 * cooldown ticks. Shield equipment gets its own row, read from the shield item.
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

import org.jetbrains.annotations.Nullable;

public final class TreasureStatTooltips {
    /**
     * Each row key is this prefix plus a short suffix, so "gourd" becomes
     * tooltip.teldavo_cultivation.treasure.stats.gourd.
     */
    private static final String PREFIX = "tooltip.teldavo_cultivation.treasure.stats.";

    private TreasureStatTooltips() {
    }

    /**
     * A null tooltip, ability or tier leaves the tooltip unchanged, as does an ability with no
     * stat row.
     */
    public static void append(List<Component> tooltip, @Nullable TreasureAbility ability, @Nullable ItemTier tier) {
        if (tooltip == null || ability == null || tier == null) {
            return;
        }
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
        // Each case passes its tier-scaled values as translation arguments in the order its key
        // expects. Tick durations go through seconds, and damages are rounded or compacted before
        // display.
        return switch (ability) {
            // The gourd's second value is fixed at 600 ticks, shown as 30 seconds at every tier.
            case SPIRIT_NURTURING_GOURD -> row("gourd", TreasureTierScaling.gourdRestorePercent(tier),
                seconds(600));
            case UNBREAKABLE_SHIELD_BASTION -> row("shield", TreasureTierScaling.shieldCount(tier),
                seconds(TreasureTierScaling.shieldDurationTicks(tier)));
            case BINDING_DEMON_ROPE -> row("rope", seconds(TreasureTierScaling.ropeBindTicks(tier)),
                Math.round(TreasureTierScaling.ropeContactDamage(tier)),
                seconds(TreasureTierScaling.ropeCooldownTicks(tier)));
            // Both seal shape sizes come from the same tier permille value, with the first
            // argument passed as 0.
            case MOUNTAIN_SUPPRESSING_SEAL -> row("seal",
                FivePeaksSealShape.scaledPeakHeight(0, TreasureTierScaling.sealSizePermille(tier)),
                FivePeaksSealShape.scaledPeakRadius(0, TreasureTierScaling.sealSizePermille(tier)),
                Math.round(TreasureTierScaling.sealContactDamage(tier)),
                Math.round(TreasureTierScaling.sealFusionDamage(tier)),
                seconds(TreasureTierScaling.sealCooldownTicks(tier)));
            case LI_FIRE_ORB -> row("fire_orb", TreasureTierScaling.fireOrbBoltCount(tier),
                TreasureTierScaling.fireOrbDamageMultiplier(tier),
                TreasureTierScaling.fireOrbDestructionMultiplier(tier),
                seconds(TreasureTierScaling.fireOrbCooldownTicks(tier)));
            case AZURE_WIND_FAN -> row("fan", TreasureTierScaling.fanLaunchBlocks(tier),
                Math.round(TreasureTierScaling.fanDamage(tier)),
                TreasureTierScaling.fanFireReachBlocks(tier), TreasureTierScaling.fanBurnSeconds(tier));
            case AZURE_DRAGON_GALE_DASH -> row("dash", (int) Math.round(TreasureTierScaling.dashDistance(tier)),
                Math.round(TreasureTierScaling.dashDamage(tier)));
            case AZURE_DRAGON_REND -> row("azure_rend", EquipmentStatTooltips.compact(
                TreasureTierScaling.azureRendDamage(tier)), seconds(100));
            case PEACH_SWORD_THUNDER -> row("peach_volley",
                EquipmentStatTooltips.compact(TreasureTierScaling.peachVolleyDamage(tier)));
            case THUNDERSTRUCK_PEACH_SWORD_STORM_RIFT -> row("storm_rift",
                EquipmentStatTooltips.compact(TreasureTierScaling.thunderRiftDamage(tier)));
            // Abilities not listed here have no stat row, so line returns null and append adds
            // nothing.
            default -> null;
        };
    }

    /**
     * The line is built before the tooltip is checked; a null tooltip or a null ability adds
     * nothing.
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

    @Nullable
    public static Component clickCastCostLine(@Nullable TreasureAbility ability, boolean leftClick) {
        if (ability == null) {
            return null;
        }
        return TooltipUtils.clickCastCostLine(ability.qiCost(), ability.cooldownTicks(), leftClick);
    }

    /**
     * leftClick is passed through to TooltipUtils to choose the click wording of the cost line.
     */
    public static void appendClickCastCost(List<Component> tooltip, @Nullable TreasureAbility ability,
        boolean leftClick) {
        Component line = clickCastCostLine(ability, leftClick);
        if (tooltip != null && line != null) {
            tooltip.add(line);
        }
    }

    /**
     * Unlike the ability rows, this row reads its four values from the shield item itself:
     * compacted attack damage, spell bonus percent, the qi cost reduction formatted as a
     * multiplier, and a final value from the item.
     */
    public static void appendShieldEquipment(List<Component> tooltip, SetTreasureShieldItem shield) {
        if (tooltip == null || shield == null) {
            return;
        }
        tooltip.add(row("shield_equipment",
            EquipmentStatTooltips.compact(shield.equipmentAttackDamage()),
            shield.spellBonusPct(),
            TooltipUtils.formatReductionMultiplier(shield.spellQiCostReductionPct()),
            shield.m_41462_()));
    }

    private static Component row(String suffix, Object... arguments) {
        return Component.m_237110_(PREFIX + suffix, arguments).m_130940_(ChatFormatting.GRAY);
    }

    /**
     * Negative ticks clamp to 0 and the division truncates at 20 ticks a second: 600 gives 30, 39
     * gives 1, and -5 gives 0.
     */
    private static int seconds(int ticks) {
        return Math.max(0, ticks) / 20;
    }
}
