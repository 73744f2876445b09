/*
 * Tracks Hantian mastery as a stored credit counter and maps it through THRESHOLDS to ranks 0..6.
 * From the rank it derives defense, flat attribute and body damage bonuses, and the body arts that
 * unlock. Practicing an unlocked art while equipped adds mastery, then refresh learns newly
 * unlocked arts, places active ones on the spell wheel and invalidates the bonus cache. From rank
 * 4 upward, part of Qi sea and spell power converts into physical attributes. While the last stand
 * is active, blocksPaidSpell bars Qi-costing spells.
 */
package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellType;
import com.teldavo.cultivation.hantian.HantianLastStand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** The seven mastery ranks of the Hantian body technique. */
public final class HantianTechnique {
    private HantianTechnique() {}

    public static final Set<String> RETIRED_MOVE_IDS = Set.of("hantian_punch", "hantian_guard");
    private static final String CREDIT = "hantian_mastery";
    /**
     * These are parallel arrays indexed by rank 0..6. THRESHOLDS gives the minimum mastery for
     * each rank, so 400 mastery is rank 2.
     */
    private static final long[] THRESHOLDS = {0, 80, 400, 1_600, 6_400, 24_000, 100_000};
    private static final int[] ATTRIBUTES = {3, 6, 10, 16, 24, 40, 64};
    private static final int[] DEFENSE = {1, 2, 3, 5, 8, 14, 24};
    private static final double[] BODY_DAMAGE = {1.04, 1.08, 1.12, 1.18, 1.25, 1.45, 1.75};
    /**
     * This is the share of Qi sea plus spell power added to attributes; it is zero below rank 4.
     */
    private static final double[] CONVERSION = {0, 0, 0, 0, .25, .50, 1.0};
    public static final GrowingTechnique GROWING = new GrowingTechnique() {
        // The tier is capped at index 4 like the other growing techniques, while the bonus uses
        // the uncapped rank.
        @Override public ItemTier tier(CultivationData data) { return ItemTier.values()[Math.min(4, rank(data))]; }
        @Override public ItemTier npcTier(Realm realm, long layer, int tribulations) {
            // The NPC tier depends only on the realm, reusing Natal Sword's realm mapping.
            return NatalSwordTechnique.npcTier(realm);
        }
        @Override public Technique.Bonus bonus(ItemTier tier) { return bonusForRank(tier.ordinal()); }
        @Override public Technique.Bonus bonus(CultivationData data) { return bonusForRank(rank(data)); }
    };

    public static long mastery(CultivationData data) {
        // Null data reads as zero mastery and therefore rank 0.
        return data == null ? 0 : data.progression().credit(CREDIT);
    }

    static void setRankForEditor(CultivationData data, int rank) {
        // Sets mastery exactly to the rank's floor (rank 3 gives 1600), so the rank must be 0..6.
        data.progression().setCredit(CREDIT, THRESHOLDS[rank]);
        refresh(data);
    }

    public static int rank(CultivationData data) {
        return rankForMastery(mastery(data));
    }

    public static long masteryFloor(int rank) {
        return THRESHOLDS[rank];
    }

    public static double rankDamageMultiplier(int rank) {
        return BODY_DAMAGE[rank];
    }

    public static int rankForMastery(long mastery) {
        // The scan runs from the top, so the first threshold met is the highest one. For example,
        // 6399 fails 6400 and matches 1600 for rank 3, and negative mastery ends at 0.
        for (int i = THRESHOLDS.length - 1; i > 0; i--) {
            if (mastery >= THRESHOLDS[i]) return i;
        }
        return 0;
    }

    public static CultivationGrade grade(CultivationData data) {
        int rank = rank(data);
        // Ranks up to 4 index ItemTier directly with no cap; ranks 5 and 6 get dedicated grades.
        return rank == 6 ? CultivationGrade.CHAOS_GREAT_DAO : rank == 5 ? CultivationGrade.HEAVENLY_DAO
                : CultivationGrade.legacy(ItemTier.values()[rank]);
    }

    public static boolean learned(CultivationData data) {
        return data != null && data.getLearnedTechniques().contains(Technique.HANTIAN_MARTIAL_CANON.id());
    }
    public static boolean equipped(CultivationData data) {
        // Equipped also requires not being in the soul state, so every equipped-only bonus is off
        // while in it.
        return learned(data) && !data.isSoulState()
                && data.isTechniqueEquipped(Technique.HANTIAN_MARTIAL_CANON.id());
    }

    public static Technique.Bonus bonusForRank(int rank) {
        // The rank is clamped to 0..6 so any int, including a tier ordinal, is a valid index.
        return Technique.Bonus.builder().defense(DEFENSE[Math.max(0, Math.min(6, rank))]).build();
    }

    public static int physicalAttributeBonus(CultivationData data) {
        if (!equipped(data)) return 0;
        int rank = rank(data);
        // Negative totals count as zero, the sum is taken in long, and the result is capped at
        // Integer.MAX_VALUE. Example: rank 5 with 200 Qi sea and 100 spell power gives 40 +
        // floor(300 × 0.5) = 190.
        long mental = (long) Math.max(0, ZhenyuanBonusHelper.totalQiSea(data))
                + Math.max(0, ZhenyuanBonusHelper.totalSpellPower(data));
        return (int) Math.min(Integer.MAX_VALUE,
                ATTRIBUTES[rank] + Math.floor(mental * CONVERSION[rank]));
    }

    public static double bodyDamageMultiplier(CultivationData data) {
        // Without the technique equipped, body damage stays neutral at 1.0.
        return equipped(data) ? BODY_DAMAGE[rank(data)] : 1.0;
    }

    /**
     * Returns the rank each body art needs. Spells not listed get Integer.MAX_VALUE, which no rank
     * reaches.
     */
    public static int unlockRank(Spell spell) {
        return switch (spell) {
            case HANTIAN_MODE, HANTIAN_LAST_STAND -> 0;
            case HANTIAN_DODGE, HANTIAN_KICK -> 1;
            case HANTIAN_QINGGONG, HANTIAN_STOMP -> 2;
            case HANTIAN_DASH, HANTIAN_PLUNGE -> 3;
            case HANTIAN_GRAB, HANTIAN_THROW -> 4;
            case HANTIAN_SKY -> 5;
            case HANTIAN_CARRY_DASH -> 6;
            default -> Integer.MAX_VALUE;
        };
    }

    public static boolean unlocked(CultivationData data, Spell spell) {
        // Only body arts qualify. Unlocking needs the technique learned, not equipped.
        return learned(data) && spell != null && spell.isBodyArt() && rank(data) >= unlockRank(spell);
    }

    /** Practicing an unlocked body art while equipped adds one mastery point until the top rank. */
    public static List<Spell> practiced(CultivationData data, Spell spell) {
        if (!equipped(data) || !unlocked(data, spell)) return List.of();
        // Mastery stops growing at 100000, the rank 6 floor. refresh still runs and reports any
        // arts it newly learned.
        if (mastery(data) < THRESHOLDS[6]) data.progression().addCredit(CREDIT, 1);
        return refresh(data);
    }

    public static boolean blocksPaidSpell(CultivationData data, Spell spell) {
        if (data == null || spell == null || spell.isBodyArt()) return false;
        // Listed spells count as paid regardless of qiCost; any other spell counts as paid when
        // its qiCost is positive. Body arts were already let through above.
        boolean paid = switch (spell) {
            case QI_SHIELD, SLOW_REGEN, BIGU, QI_MENDING, SWORD_AURA, QI_FLIGHT, SWORD_FLIGHT,
                    PERSONAL_SPIRIT_SHIELD, VOID_ESCAPE, VOID_STEP, ITEM_ATTRACTION, ORE_REFINING,
                    TREASURE_SEIZING, CLEAR_MIND_INCANTATION, DHARMA_BODY_MANIFESTATION,
                    MOSS_SEED_ENTANGLE, EXPERIENCE_ATTRACTION -> true;
            default -> spell.qiCost() > 0;
        };
        // Paid spells are blocked only while the last stand is active.
        return paid && HantianLastStand.active(data);
    }

    public static net.minecraft.network.chat.Component qiSealMessage() {
        return net.minecraft.network.chat.Component.m_237115_(
                "hantian.teldavo_cultivation.last_stand_qi_sealed");
    }

    /** The emergency art is only granted while the technique is equipped. */
    public static void grantLastStandIfEquipped(CultivationData data) {
        if (equipped(data)) data.learnSpellReporting(Spell.HANTIAN_LAST_STAND);
    }

    public static List<Spell> refresh(CultivationData data) {
        if (!learned(data)) return List.of();
        List<Spell> newlyLearned = new java.util.ArrayList<>();
        // A spell joins the list only when learnSpellReporting returns true. The short-circuit
        // keeps that call from running for locked or non-body spells, and for the last stand art
        // while unequipped.
        for (Spell spell : Spell.values()) {
            // The last stand art is only learned while the technique is equipped.
            if ((spell != Spell.HANTIAN_LAST_STAND || equipped(data))
                    && spell.isBodyArt() && unlocked(data, spell) && data.learnSpellReporting(spell)) {
                newlyLearned.add(spell);
                // Only Hantian mode and ACTIVE-type arts are placed on the spell wheel
                // automatically.
                if (spell == Spell.HANTIAN_MODE || spell.type() == SpellType.ACTIVE) {
                    data.autoPlaceOnSpellWheel(spell);
                }
            }
        }
        // The cache is invalidated on every refresh of learned data, since the rank and its
        // bonuses may have changed.
        data.invalidateTechniqueBonusCache();
        return newlyLearned;
    }

    public static void appendTooltip(List<Component> lines, CultivationData data) {
        int rank = rank(data);
        long current = mastery(data);
        // Body damage is shown as a whole percentage bonus, so 1.18 becomes 18.
        lines.add(Component.m_237110_("hantian.teldavo_cultivation.bonuses",
                ATTRIBUTES[rank], DEFENSE[rank], (int) Math.round((BODY_DAMAGE[rank] - 1.0) * 100)).m_130940_(ChatFormatting.GOLD));
        // Progress is shown within the current rank: mastery above its floor out of the gap to the
        // next floor. For example, 1000 mastery at rank 2 shows 600 of 1200. Rank 6 has no next
        // floor, so it shows the mastered line instead.
        if (rank < 6) lines.add(Component.m_237110_("hantian.teldavo_cultivation.progress",
                current - THRESHOLDS[rank], THRESHOLDS[rank + 1] - THRESHOLDS[rank]).m_130940_(ChatFormatting.AQUA));
        else lines.add(Component.m_237115_("hantian.teldavo_cultivation.mastered").m_130940_(ChatFormatting.AQUA));
        // The conversion share is shown as a truncated whole percentage, so 0.25 shows as 25.
        lines.add(Component.m_237110_("hantian.teldavo_cultivation.conversion", (int) (CONVERSION[rank] * 100)).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("hantian.teldavo_cultivation.training").m_130940_(ChatFormatting.GRAY));
    }
}
