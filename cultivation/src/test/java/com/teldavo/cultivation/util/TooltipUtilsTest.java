/*
 * Checks the tooltip formatting helpers. Multipliers print without a floating-point tail or a
 * trailing ".0". Blank and section lines add one line each. The click-cast row nests the cost row
 * as its first argument. Compact numbers use a one-letter suffix with at most one decimal.
 */
package com.teldavo.cultivation.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.junit.jupiter.api.Test;

class TooltipUtilsTest {
    @Test
    void multipliersShowNoFloatingPointTail() {
        assertEquals("1.8", TooltipUtils.formatMultiplier(1.7999999999999998D));
        assertEquals("2", TooltipUtils.formatMultiplier(2.0D));
        // The reduction is read as a percent: 15 gives 1 - 0.15 = 0.85, and 0 gives exactly 1 with
        // no decimal point.
        assertEquals("0.85", TooltipUtils.formatReductionMultiplier(15));
        assertEquals("1", TooltipUtils.formatReductionMultiplier(0));
    }

    @Test
    void blankAndSectionLinesAreAdded() {
        List<Component> tooltip = new ArrayList<>();
        TooltipUtils.addBlank(tooltip);
        TooltipUtils.addSection(tooltip, "tooltip.teldavo_cultivation.section.stats");
        assertEquals(2, tooltip.size());
        assertEquals("", tooltip.get(0).getString());
    }

    @Test
    void clickRowWrapsTheAbilityCostRow() {
        // Unwraps the first sibling of the returned line; its translation takes the cost component
        // as argument 0, which in turn carries the cost 40.
        Component click = TooltipUtils.clickCastCostLine(40L, 0, true).m_7360_().get(0);
        TranslatableContents label = (TranslatableContents) click.m_214077_();
        assertEquals("tooltip.teldavo_cultivation.weapon.left_click_ability", label.m_237508_());
        TranslatableContents cost = (TranslatableContents) ((Component) label.m_237523_()[0]).m_214077_();
        assertEquals("tooltip.teldavo_cultivation.weapon.cast_cost_no_cooldown", cost.m_237508_());
        assertArrayEquals(new Object[] {40L}, cost.m_237523_());
    }

    @Test
    void compactNumbersUseOneDecimalAndASuffix() {
        assertEquals("999", CompactNumberFormat.format(999L));
        // 1,234,567 is 1.234567 million, printed as 1.2M with one decimal; 2,000,000,000 prints as
        // 2B because a zero decimal is dropped.
        assertEquals("1.2M", CompactNumberFormat.format(1_234_567L));
        assertEquals("2B", CompactNumberFormat.format(2_000_000_000L));
    }
}
