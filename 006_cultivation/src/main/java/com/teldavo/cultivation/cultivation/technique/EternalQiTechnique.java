/*
 * Turns the highest Qi layer ever reached into one of seven mastery ranks (0 to 6). From that rank
 * it derives an item tier, a cultivation grade, a fixed bonus table and the spells it grants.
 * effectiveBonus adds a second growth curve from layerPower on top of the rank bonus, fed by the
 * current layer only while the technique is equipped in the Qi Refining realm. refresh should run
 * after the layer changes: it records the current layer, grants rank spells and invalidates the
 * bonus cache. Suppression immunity and spell use are checked against the live layer, not the
 * retained highest one.
 */
package com.teldavo.cultivation.cultivation.technique;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.EternalQiMilestones;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.grade.CultivationGrade;
import com.teldavo.cultivation.cultivation.realm.QiLayerText;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CultivatorLike;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Rules for the seven mastery ranks of Eternal Qi Refining. */
public final class EternalQiTechnique {
    private EternalQiTechnique() {
    }

    /**
     * Immunity needs a live Qi layer of at least 14 in the Qi Refining realm with the technique
     * equipped; null data gives false.
     */
    public static boolean isSuppressionImmune(CultivationData data) {
        return data != null && data.getRealm() == Realm.QI_REFINING && data.getQiLayer() >= 14
                && data.isTechniqueEquipped(Technique.ETERNAL_QI_REFINING.id());
    }

    public static boolean isSuppressionImmune(LivingEntity entity) {
        if (entity == null) return false;
        // Players resolve their data through the capability, and an absent capability becomes
        // null, which the data overload turns into false.
        if (entity instanceof Player player) {
            return isSuppressionImmune(CultivationCapability.get(player).orElse(null));
        }
        // Maids are judged on their own cultivation data. Other cultivator-like entities are
        // judged on their combat Qi layer and equipped technique ids, and any other entity gets
        // false.
        MaidCultivationState maid = MaidCultivationAccess.find(entity);
        if (maid != null) return isSuppressionImmune(maid.data());
        return entity instanceof CultivatorLike cultivator
                && cultivator.getRealm() == Realm.QI_REFINING
                && cultivator.combatQiLayer() >= 14
                && cultivator.getEquippedTechniqueIds().contains(Technique.ETERNAL_QI_REFINING.id());
    }

    /**
     * rank must be 0..6 because it indexes GROWTH_LAYERS. It stores that rank's layer floor as the
     * highest layer (rank 3 stores 100), then refresh grants the matching spells.
     */
    static void setRankForEditor(CultivationData data, int rank) {
        data.progression().setHighestQiLayerForEditor(GROWTH_LAYERS[rank]);
        refresh(data);
    }

    /**
     * Each threshold starts a rank, so 499 gives rank 3, 500 gives rank 4, and anything below 14
     * gives rank 0.
     */
    public static int rank(long highestLayer) {
        return highestLayer >= 10000 ? 6 : highestLayer >= 1_000 ? 5 : highestLayer >= 500 ? 4 : highestLayer >= 100 ? 3 : highestLayer >= 50 ? 2 : highestLayer >= 14 ? 1 : 0;
    }

    public static ItemTier tier(CultivationData data) {
        // The index is capped at 4, so ranks 4, 5 and 6 share one ItemTier; grade is what
        // separates the top two ranks.
        return ItemTier.values()[Math.min(4, rank(data.progression().highestQiLayer()))];
    }

    public static CultivationGrade grade(CultivationData data) {
        int rank = rank(data.progression().highestQiLayer());
        // Ranks 5 and 6 get dedicated grades; lower ranks go through the legacy mapping of their
        // tier.
        return rank == 6 ? CultivationGrade.CHAOS_GREAT_DAO : rank == 5 ? CultivationGrade.HEAVENLY_DAO : CultivationGrade.legacy(tier(data));
    }

    public static Technique.Bonus bonus(ItemTier tier) {
        // The tier ordinal is read directly as a rank index into the seven-entry tables.
        return bonusForRank(tier.ordinal());
    }

    public static Technique.Bonus bonusForLayer(long highestLayer) {
        return bonusForRank(rank(highestLayer));
    }

    private static Technique.Bonus bonusForRank(int rank) {
        // Each array holds one entry per rank 0..6. For example, rank 3 gives absorb 1.60, max Qi
        // 1.50, cost 0.85 and defense 6. The cost multiplier falls as rank rises.
        return Technique.Bonus.builder()
                .qiAbsorbMult(new double[]{1.10, 1.25, 1.40, 1.60, 2.00, 2.50, 3.50}[rank])
                .maxQiMult(new double[]{1.10, 1.20, 1.35, 1.50, 2.00, 3.00, 5.00}[rank])
                .qiCostMult(new double[]{1.00, .95, .90, .85, .75, .65, .50}[rank])
                .defense(new int[]{1, 2, 4, 6, 10, 16, 24}[rank])
                .build();
    }

    /**
     * Layer milestones are paired index by index with GROWTH_POWER, and layerPower interpolates
     * linearly between neighbouring pairs. Entry 0 (layer 1) is also the rank 0 floor written by
     * the editor.
     */
    private static final long[] GROWTH_LAYERS = {1, 14, 50, 100, 500, 1_000, 10_000};
    private static final double[] GROWTH_POWER = {0.0, 0.01, 0.03, 0.06, 0.15, 0.30, 1.0};

    public static Technique.Bonus effectiveBonus(CultivationData data) {
        // Only the live layer of an equipped cultivator in Qi Refining feeds the growth curve.
        // Otherwise the active layer is 0, power is 0, and only the retained rank bonus remains.
        long activeLayer = data.getRealm() == Realm.QI_REFINING
                && data.isTechniqueEquipped(Technique.ETERNAL_QI_REFINING.id()) ? data.getQiLayer() : 0L;
        return effectiveBonus(data.progression().highestQiLayer(), activeLayer);
    }

    public static Technique.Bonus effectiveBonus(long highestLayer, long activeLayer) {
        Technique.Bonus base = bonusForLayer(highestLayer);
        // Power raises absorb by 25% and max Qi by 15% per unit. At layer 14, for example, power
        // is 0.01, so absorb grows by 0.25%. Cost and defense come straight from the rank bonus.
        double power = layerPower(activeLayer);
        Technique.Bonus.Builder result = Technique.Bonus.builder()
                .qiAbsorbMult(base.qiAbsorbMult * (1.0 + 0.25 * power))
                .maxQiMult(base.maxQiMult * (1.0 + 0.15 * power))
                .qiCostMult(base.qiCostMult)
                .defense(base.defense);
        // Element spell multipliers are copied from the base so the rebuilt bonus keeps whatever
        // the rank bonus set for them.
        for (QiElement element : QiElement.values()) {
            result.elementSpellMult(element, base.spellMultFor(element));
        }
        return result.build();
    }

    public static double layerPower(long layer) {
        // Layers of 1 or below, including 0 for an inactive cultivator, contribute nothing.
        if (layer <= 1) return 0.0;
        // The loop stops at the first milestone at or above the layer. Layers past 10000 fall
        // through to the log branch, so layer 20000 gives 1 + ln 2 ≈ 1.69.
        for (int i = 1; i < GROWTH_LAYERS.length; i++) {
            if (layer <= GROWTH_LAYERS[i]) {
                // Example: layer 75 lies between 50 and 100, so the fraction is 0.5 and power is
                // 0.03 + 0.5 × 0.03 = 0.045.
                double fraction = (double) (layer - GROWTH_LAYERS[i - 1])
                        / (GROWTH_LAYERS[i] - GROWTH_LAYERS[i - 1]);
                return GROWTH_POWER[i - 1] + fraction * (GROWTH_POWER[i] - GROWTH_POWER[i - 1]);
            }
        }
        // Beyond the last milestone the power keeps growing logarithmically.
        return 1.0 + Math.log1p((layer - 10_000L) / 10_000.0);
    }

    public static boolean grantsUse(CultivationData data, Spell spell) {
        // Use requires data outside the soul state, in Qi Refining, with the technique equipped
        // and the spell already learned.
        if (data == null || data.isSoulState() || data.getRealm() != Realm.QI_REFINING
                || !data.isTechniqueEquipped(Technique.ETERNAL_QI_REFINING.id())
                || !data.hasSpell(spell)) {
            return false;
        }
        // Requirements are on the current Qi layer and match the floors at which refresh grants
        // each spell. Any other spell gets Long.MAX_VALUE as its requirement.
        long required = switch (spell) {
            case SWORD_FLIGHT -> 14;
            case PERSONAL_SPIRIT_SHIELD, VOID_STEP -> 50;
            case QI_FLIGHT -> 100;
            case DHARMA_BODY_MANIFESTATION -> 1_000;
            default -> Long.MAX_VALUE;
        };
        return data.getQiLayer() >= required;
    }

    public static void refresh(CultivationData data) {
        // The layer is recorded before the tier is read, so the tier check below sees this record.
        if (data.getRealm() == Realm.QI_REFINING) data.progression().recordQiLayer(data.getQiLayer());
        if (!data.getLearnedTechniques().contains(Technique.ETERNAL_QI_REFINING.id())) return;
        // Spells accumulate by tier ordinal. Dharma Body reads the raw highest layer because the
        // 1000 milestone (rank 5) falls into the same capped tier as rank 4.
        int grade = tier(data).ordinal();
        if (grade >= 1) data.learnSpell(Spell.SWORD_FLIGHT);
        if (grade >= 2) {
            data.learnSpell(Spell.PERSONAL_SPIRIT_SHIELD);
            data.learnSpell(Spell.VOID_STEP);
        }
        if (grade >= 3) data.learnSpell(Spell.QI_FLIGHT);
        if (data.progression().highestQiLayer() >= 1_000) data.learnSpell(Spell.DHARMA_BODY_MANIFESTATION);
        // The cache is invalidated even when no spell was added, because the recorded layer alone
        // can change the effective bonus.
        data.invalidateTechniqueBonusCache();
    }

    private static String format(double value) {
        // Locale.ROOT keeps the decimal separator a point whatever the default locale is.
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }

    /**
     * Adds lines in fixed order: the lifespan bonus, the milestone notes, the effective bonus
     * formatted to two decimals, static notes and the retained highest layer.
     */
    public static void appendTooltip(List<Component> lines, CultivationData data) {
        lines.add(Component.m_237110_(
                "progression.teldavo_cultivation.mastery.lifespan",
                EternalQiMilestones.lifespanBonus(data)).m_130940_(ChatFormatting.GREEN));
        lines.add(Component.m_237115_("progression.teldavo_cultivation.mastery.lifespan_milestones")
                .m_130940_(ChatFormatting.GRAY));
        Technique.Bonus b = effectiveBonus(data);
        lines.add(Component.m_237110_("progression.teldavo_cultivation.mastery.bonuses",
                format(b.qiAbsorbMult), format(b.maxQiMult), format(b.qiCostMult), b.defense)
                .m_130940_(ChatFormatting.GOLD));
        lines.add(Component.m_237115_("progression.teldavo_cultivation.mastery.layer_bonus")
                .m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("progression.teldavo_cultivation.mastery.pressure_immunity")
                .m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237110_("progression.teldavo_cultivation.mastery.retained",
                QiLayerText.number(data.progression().highestQiLayer())).m_130940_(ChatFormatting.GRAY));
        lines.add(Component.m_237115_("progression.teldavo_cultivation.mastery.milestones")
                .m_130940_(ChatFormatting.AQUA));
        lines.add(Component.m_237115_("progression.teldavo_cultivation.mastery.loadout_slots")
                .m_130940_(ChatFormatting.AQUA));
    }
}
