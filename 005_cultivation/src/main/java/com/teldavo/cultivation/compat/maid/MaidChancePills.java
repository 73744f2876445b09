package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.BreakthroughChance;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.item.FoundationMaterialItem;
import com.teldavo.cultivation.item.GoldenCoreMaterialItem;
import com.teldavo.cultivation.item.ProgressionPillItem;
import com.teldavo.cultivation.registry.ModItems;

import net.minecraft.world.item.ItemStack;

/** Breakthrough pills a maid may take for herself. */
public final class MaidChancePills {
    /** Pill tiers returned by {@link #tier}. */
    public static final int PURE = 0, DUAL = 1;

    private MaidChancePills() {
    }

    /** True when this breakthrough is gated by a trial rather than by accumulated chance. */
    public static boolean trialOnly(CultivationData data) {
        // && binds tighter than ||, so the heart question alone makes it trial-only, while
        // Tribulation Transcendence counts only at its peak.
        return BreakthroughChance.questionHeart(data)
                || data.getRealm() == Realm.TRIBULATION_TRANSCENDENCE
                && data.getSubStage() == SubStage.PEAK;
    }

    /** Whether the maid can still raise her chance for the next ordinary breakthrough. */
    public static boolean wantsChance(CultivationData data) {
        // Null data and every special state say no before the realm is consulted, so trial-only
        // steps never ask for chance pills.
        if (data == null || data.isInTribulation() || data.isSoulState()
                || data.isLooseImmortal() || trialOnly(data)) return false;
        if (!data.getRealm().allowsOrdinaryBreakthrough()) return false;
        // Strictly below the cap: once the total reaches the difficulty's cap, more pills would be
        // wasted.
        return BreakthroughChance.total(data) < data.getCultivationDifficulty().chanceCap();
    }

    /** Tier of a chance pill for this data, or -1 when it doesn't apply. */
    public static int tier(CultivationData data, ItemStack stack) {
        // An empty or null stack is never a chance pill.
        if (stack == null || stack.m_41619_()) return -1;
        if (stack.m_41720_() instanceof ProgressionPillItem pill) {
            // Trial tickets aren't chance pills.
            return !pill.isTicket() && pill.canApply(data) ? PURE : -1;
        }
        if (stack.m_150930_(ModItems.ZHUJI_DAN.get())) {
            // Zhuji Dan only counts during Qi Refining up to layer 13, and never mid-tribulation
            // or in soul state.
            return data.getRealm() == Realm.QI_REFINING && data.getQiLayer() <= 13
                    && !data.isInTribulation() && !data.isSoulState() ? DUAL : -1;
        }
        if (stack.m_150930_(ModItems.JIEDAN_PILL.get())) {
            return data.getRealm() == Realm.FOUNDATION_BUILDING
                    && !data.isInTribulation() && !data.isSoulState() ? DUAL : -1;
        }
        return -1;
    }

    /** The trial pill this realm's peak breakthrough is keyed to, or empty. */
    public static String ticketId(CultivationData data) {
        // Only peak substages are keyed to a trial pill; an empty result means none applies.
        if (data.getSubStage() != SubStage.PEAK) return "";
        if (BreakthroughChance.questionHeart(data)) return "question_heart_pill";
        // Demons get no nascent pill at the Golden Core peak.
        return data.getRealm() == Realm.GOLDEN_CORE && data.getRace() != Race.DEMON
                ? "nascent_breakthrough_pill" : "";
    }

    /** True for the keyed trial pill of this realm when it applies and isn't credited yet. */
    public static boolean wantsTicket(CultivationData data, ItemStack stack) {
        if (!(stack.m_41720_() instanceof ProgressionPillItem pill)) return false;
        if (!pill.isTicket() || !pill.canApply(data)) return false;
        String ticket = ticketId(data);
        // An empty ticket never matches, and a credit above zero means this trial is already paid
        // for.
        return !ticket.isEmpty() && ticket.equals(pill.pillId())
                && data.progression().credit(ticket) == 0;
    }

    /**
     * Applies a pill or foundation material; material results below zero count as not applied, and
     * any other item is refused.
     */
    public static boolean apply(CultivationData data, ItemStack stack) {
        if (stack.m_41720_() instanceof ProgressionPillItem pill) {
            return pill.applyPreparation(data);
        }
        if (stack.m_41720_() instanceof FoundationMaterialItem foundation) {
            return foundation.applyPreparation(data) >= 0;
        }
        if (stack.m_41720_() instanceof GoldenCoreMaterialItem golden) {
            return golden.applyPreparation(data) >= 0;
        }
        return false;
    }
}
