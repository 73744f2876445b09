package com.teldavo.cultivation.util;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.technique.Technique;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The shared tooltip layout: section headers, blank separators and one colour per kind of line
 * (stats grey-white, positive green, effects aqua, costs yellow, warnings red, hints dark grey),
 * plus tier-coloured names, badges and identity lines, so every item's tooltip reads alike.
 */
public final class TooltipUtils {
    private TooltipUtils() {
    }

    // ---- layout ----

    /** An empty separator line. */
    public static void addBlank(List<Component> tooltip) {
        tooltip.add(Component.m_237119_());
    }

    /** A gold section header from a translation key, e.g. {@code tooltip.teldavo_cultivation.section.stats}. */
    public static void addSection(List<Component> tooltip, String translationKey) {
        tooltip.add(Component.m_237115_(translationKey).m_130940_(ChatFormatting.GOLD));
    }

    /**
     * A treasure ability block: blank line, the ability title, its description line when there is
     * one, and its Qi cost.
     */
    public static void addAbilitySection(List<Component> tooltip, MutableComponent title,
                                         @Nullable Component description, long qiCost) {
        addBlank(tooltip);
        tooltip.add(title.m_130940_(ChatFormatting.GOLD));
        if (description != null) {
            tooltip.add(effectLine(description));
        }
        tooltip.add(costLine(Component.m_237110_("tooltip.teldavo_cultivation.qi_cost", qiCost)));
    }

    // ---- coloured lines ----

    private static MutableComponent styled(String prefix, Component text, ChatFormatting color) {
        return Component.m_237113_(prefix).m_7220_(text).m_130940_(color);
    }

    public static MutableComponent statsLine(Component text) {
        return styled(" ", text, ChatFormatting.WHITE);
    }

    public static MutableComponent positiveLine(Component text) {
        return styled(" + ", text, ChatFormatting.GREEN);
    }

    public static MutableComponent effectLine(Component text) {
        return styled(" ", text, ChatFormatting.AQUA);
    }

    public static MutableComponent descriptionLine(Component text) {
        return styled(" ", text, ChatFormatting.GRAY);
    }

    public static MutableComponent warningLine(Component text) {
        return styled(" ! ", text, ChatFormatting.RED);
    }

    public static MutableComponent costLine(Component text) {
        return styled(" ", text, ChatFormatting.YELLOW);
    }

    public static MutableComponent hintLine(Component text) {
        return styled("» ", text, ChatFormatting.DARK_GRAY);
    }

    public static MutableComponent bulletLine(Component text) {
        return styled(" • ", text, ChatFormatting.GRAY);
    }

    /** The cost row of an active ability: its Qi cost, worded apart for an ability with no cooldown. */
    public static MutableComponent castCostLine(long qiCost, int cooldownTicks) {
        return costLine(castCost(qiCost, cooldownTicks));
    }

    /** The click's ability label, wrapping the ability's own cost row. */
    public static MutableComponent clickCastCostLine(long qiCost, int cooldownTicks, boolean leftClick) {
        return costLine(Component.m_237110_(leftClick
                        ? "tooltip.teldavo_cultivation.weapon.left_click_ability"
                        : "tooltip.teldavo_cultivation.weapon.right_click_ability",
                castCost(qiCost, cooldownTicks)));
    }

    private static MutableComponent castCost(long qiCost, int cooldownTicks) {
        return Component.m_237110_(cooldownTicks > 0 ? "tooltip.teldavo_cultivation.weapon.cast_cost"
                : "tooltip.teldavo_cultivation.weapon.cast_cost_no_cooldown", qiCost);
    }

    // ---- tiers and grades ----

    /** The name coloured in the tier's colour. */
    public static MutableComponent tieredName(Component name, ItemTier tier) {
        MutableComponent copy = name.m_6881_();
        return tier == null ? copy : copy.m_130938_(style -> style.m_178520_(tier.rgb()));
    }

    /** The name coloured in the grade's colour. */
    public static MutableComponent tieredName(Component name, CultivationGrade grade) {
        MutableComponent copy = name.m_6881_();
        return grade == null ? copy : copy.m_130938_(style -> style.m_178520_(grade.rgb()));
    }

    /** "[Tier]" in the tier's colour. */
    public static MutableComponent tierBadge(ItemTier tier) {
        return tieredName(Component.m_237113_("[").m_7220_(tier.displayName()).m_130946_("]"), tier);
    }

    public static MutableComponent tierBadge(CultivationGrade grade) {
        return tieredName(Component.m_237113_("[").m_7220_(grade.displayName()).m_130946_("]"), grade);
    }

    /** The chat colour closest to a tier (for glow decorations). */
    public static ChatFormatting tierFormatting(ItemTier tier) {
        if (tier == null) return ChatFormatting.WHITE;
        return switch (tier) {
            case LOW -> ChatFormatting.GREEN;
            case MID -> ChatFormatting.BLUE;
            case HIGH -> ChatFormatting.LIGHT_PURPLE;
            case SUPREME -> ChatFormatting.YELLOW;
            case IMMORTAL -> ChatFormatting.GOLD;
        };
    }

    /** "Tier · Element" position line of books and spirit stones. */
    public static MutableComponent tierElementLine(ItemTier tier, QiElement element) {
        return tierBadge(tier).m_130946_(" ").m_7220_(elementName(element));
    }

    public static MutableComponent tierElementLine(CultivationGrade grade, QiElement element) {
        return tierBadge(grade).m_130946_(" ").m_7220_(elementName(element));
    }

    /** "Grade · Element" position line of spell books and spell-bearing items. */
    public static MutableComponent tierElementLine(CultivationGrade grade,
                                                   com.teldavo.cultivation.cultivation.spell.SpellElement element) {
        // Coloured like the matching qi element; elements without one (NONE, WOOD_FIRE, SPACE) stay grey.
        QiElement qi = element == null ? null : element.matchingQi();
        MutableComponent name = element == null ? Component.m_237119_()
                : qi == null ? element.displayName().m_6881_().m_130940_(ChatFormatting.GRAY)
                : element.displayName().m_6881_().m_130938_(style -> style.m_178520_(qi.rgb()));
        return tierBadge(grade).m_130946_(" ").m_7220_(name);
    }

    /** Position line of a blood-path technique book: grade, element and the blood path mark. */
    public static MutableComponent bloodTechniquePositionLine(CultivationGrade grade, QiElement element) {
        return tierElementLine(grade, element).m_130946_(" ")
                .m_7220_(Component.m_237115_("tooltip.teldavo_cultivation.technique.blood_path")
                        .m_130940_(ChatFormatting.DARK_RED));
    }

    public static MutableComponent bloodTechniquePositionLine(ItemTier tier, QiElement element) {
        return tierElementLine(tier, element).m_130946_(" ")
                .m_7220_(Component.m_237115_("tooltip.teldavo_cultivation.technique.blood_path")
                        .m_130940_(ChatFormatting.DARK_RED));
    }

    /** Adds a blood-path technique's detail line and its extra numbers line(s). */
    /**
     * The blood art body shared by the screen and the book: summary, detail, the art's extra detail
     * lines (keys blood_detail_1, 2, ..., chosen), numbers, then the highest-tier rule (key chosen).
     */
    public static void appendBloodTechniqueDetails(List<Component> tooltip, Technique technique) {
        tooltip.add(descriptionLine(technique.description()));
        tooltip.add(descriptionLine(technique.bloodTechniqueDetail()));
        for (int i = 1; i <= technique.bloodTechniqueExtraDetailCount(); i++) {
            tooltip.add(descriptionLine(Component.m_237115_("technique.teldavo_cultivation." + technique.id() + ".blood_detail_" + i)));
        }
        tooltip.add(statsLine(technique.bloodTechniqueNumbers()));
        tooltip.add(hintLine(Component.m_237115_("tooltip.teldavo_cultivation.blood_technique.highest_tier_rule")));
    }

    /** How many lines {@link #appendBloodTechniqueDetails} adds for this technique. */
    public static int bloodTechniqueDetailLineCount(Technique technique) {
        return 4 + technique.bloodTechniqueExtraDetailCount();
    }

    /** "[Tier] Treasure" identity line of a treasure weapon or shield. */
    public static MutableComponent treasureIdentityLine(ItemTier tier) {
        return tierBadge(tier).m_130946_(" ")
                .m_7220_(Component.m_237115_("tooltip.teldavo_cultivation.identity.treasure").m_130940_(ChatFormatting.GRAY));
    }

    public static MutableComponent treasureIdentityLine(ItemTier tier, QiElement element) {
        return treasureIdentityLine(tier).m_130946_(" ").m_7220_(elementName(element));
    }

    public static MutableComponent treasureIdentityLine(CultivationGrade grade) {
        return tierBadge(grade).m_130946_(" ")
                .m_7220_(Component.m_237115_("tooltip.teldavo_cultivation.identity.treasure").m_130940_(ChatFormatting.GRAY));
    }

    public static MutableComponent treasureIdentityLine(CultivationGrade grade, QiElement element) {
        return treasureIdentityLine(grade).m_130946_(" ").m_7220_(elementName(element));
    }

    /** "[Tier] Accessory" identity line. */
    public static MutableComponent accessoryIdentityLine(ItemTier tier) {
        return tierBadge(tier).m_130946_(" ")
                .m_7220_(Component.m_237115_("tooltip.teldavo_cultivation.identity.accessory").m_130940_(ChatFormatting.GRAY));
    }

    public static MutableComponent accessoryIdentityLine(ItemTier tier, QiElement element) {
        return accessoryIdentityLine(tier).m_130946_(" ").m_7220_(elementName(element));
    }

    public static MutableComponent accessoryIdentityLine(CultivationGrade grade) {
        return tierBadge(grade).m_130946_(" ")
                .m_7220_(Component.m_237115_("tooltip.teldavo_cultivation.identity.accessory").m_130940_(ChatFormatting.GRAY));
    }

    private static MutableComponent elementName(QiElement element) {
        if (element == null) return Component.m_237119_();
        return element.displayName().m_6881_().m_130938_(style -> style.m_178520_(element.rgb()));
    }

    // ---- numbers ----

    /**
     * A factor without floating-point tails: at most two decimals, trailing zeros dropped
     * (1.7999999999999998 gives "1.8", 0.85 gives "0.85", 2.0 gives "2").
     */
    public static String formatMultiplier(double value) {
        if (!Double.isFinite(value)) return "0";
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        if (rounded.signum() == 0) return "0";
        return rounded.scale() < 0 ? rounded.setScale(0).toPlainString() : rounded.toPlainString();
    }

    /** The cost factor left after a percentage reduction: 15 gives "0.85", 0 gives "1". */
    public static String formatReductionMultiplier(int reductionPct) {
        int clamped = Math.max(0, Math.min(100, reductionPct));
        return formatMultiplier((100 - clamped) / 100.0D);
    }
}
