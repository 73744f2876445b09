/*
 * Builds the translatable, coloured text shown for cherished-gift outcomes from a
 * CompanionIntimacy verdict. reason explains why a gift earns nothing, state gives a short
 * coloured status, and chat combines them into the message sent after a gift. Cooldowns are
 * converted from game ticks to whole minutes for display.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Stable translatable text for cherished-gift rules. */
public final class CompanionGiftText {
    private CompanionGiftText() {
    }

    /**
     * Converts remaining ticks to minutes at 1,200 ticks per minute, rounding up and never showing
     * less than 1: 1 tick left gives 1, 1,201 gives 2, and a readyAt already past still gives 1.
     */
    public static int minutesLeft(long readyAt, long now) {
        return (int) Math.max(1L, (Math.max(0L, readyAt - now) + 1_199L) / 1_200L);
    }

    public static Component tierName(int required) {
        // required is clamped to 0..4 before indexing ItemTier, so an out-of-range value shows the
        // lowest or highest of those five tiers.
        return CultivationGrade.legacy(ItemTier.values()[Math.max(0, Math.min(4, required))]).displayName();
    }

    public static Component reason(CompanionIntimacy.Verdict verdict, int required, long readyAt, long now) {
        // This switch expression names each verdict with no default, so a new Verdict constant
        // won't compile here until it is handled.
        return switch (verdict) {
            case AT_MAX -> Component.m_237115_("companion.cherished.reason.at_max");
            case GRADE_TOO_LOW -> Component.m_237110_("companion.cherished.reason.grade", tierName(required));
            case NEEDS_PRECIOUS -> Component.m_237115_("companion.cherished.reason.precious");
            case NEEDS_HIGHER_GRADE -> Component.m_237110_("companion.cherished.reason.higher",
                    tierName(required));
            case COOLDOWN -> Component.m_237110_("companion.cherished.reason.cooldown",
                    minutesLeft(readyAt, now));
            case SAME_ITEM_TODAY -> Component.m_237115_("companion.cherished.reason.same_item");
            case UNSUPPORTED -> Component.m_237115_("companion.cherished.reason.unsupported");
            case GAIN -> Component.m_237115_("companion.cherished.state.ready");
        };
    }

    public static Component state(CompanionIntimacy.Verdict verdict, long readyAt, long now) {
        return switch (verdict) {
            // Ready shows green, waiting states gold, and finished or unsupported states grey.
            case GAIN -> Component.m_237115_("companion.cherished.state.ready")
                    .m_130940_(ChatFormatting.GREEN);
            case COOLDOWN -> Component.m_237110_("companion.cherished.state.cooldown",
                    minutesLeft(readyAt, now)).m_130940_(ChatFormatting.GOLD);
            case SAME_ITEM_TODAY -> Component.m_237115_("companion.cherished.state.same_item")
                    .m_130940_(ChatFormatting.GOLD);
            case AT_MAX -> Component.m_237115_("companion.cherished.state.at_max")
                    .m_130940_(ChatFormatting.GRAY);
            default -> Component.m_237115_("companion.cherished.reason.unsupported")
                    .m_130940_(ChatFormatting.GRAY);
        };
    }

    public static Component tooltipGain(int gain) {
        return Component.m_237110_("companion.cherished.tooltip_gain", gain)
                .m_130940_(ChatFormatting.LIGHT_PURPLE);
    }

    @Nullable
    public static Component chat(Component name, CompanionIntimacy.Outlook outlook, long now) {
        // No message for a null outlook or an unsupported item; held then sends nothing.
        if (outlook == null || outlook.verdict() == CompanionIntimacy.Verdict.UNSUPPORTED) {
            return null;
        }
        if (outlook.gains()) {
            // The cherished key is chosen when the item is cherished, and both keys receive the
            // companion name and gain amount.
            return Component.m_237110_(outlook.cherished()
                            ? "companion.cherished.chat.gain_cherished"
                            : "companion.cherished.chat.gain", name, outlook.gain())
                    .m_130940_(ChatFormatting.GREEN);
        }
        // A gift that earns nothing embeds the verdict's reason, including the remaining cooldown
        // minutes.
        return Component.m_237110_("companion.cherished.chat.none", name,
                reason(outlook.verdict(), outlook.required(), outlook.readyAt(), now))
                .m_130940_(ChatFormatting.GRAY);
    }
}
