/*
 * Computes Yaobai armor-set percentages from two tables and applies them to damage. percent picks
 * a base by piece threshold (row) and the lowest tier's ordinal (column), multiplies it by
 * refinement power and clamps it to that threshold's cap. value gates this on wearing the set with
 * enough pieces. outgoing uses the 1-piece value to boost hits on targets MowuRules matches, while
 * incoming applies the 3-piece and 4-piece values as multiplicative cuts.
 */
package com.teldavo.cultivation.cultivation.equipment;

import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.event.BleedingHelper;
import com.teldavo.cultivation.event.CombatAttackerResolver;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Yaobai set arithmetic: bonus damage against demonic beasts and reductions against their attacks and dark spells. */
public final class FumoSetEffects {

    /**
     * Rows are indexed by threshold minus one and columns by tier ordinal; the threshold-2 row
     * runs only from 0.25 to 1.00.
     */
    private static final double[][] BONUS = {
            {5, 7, 9, 12, 15}, {0.25, 0.40, 0.55, 0.75, 1.00},
            {5, 8, 11, 15, 20}, {5, 8, 11, 15, 20}};
    /**
     * One cap per row, in BONUS order; for example, a row-1 base of 15 at refinement 3 gives 45,
     * but 35 is returned.
     */
    private static final double[] CAPS = {35, 3, 40, 40};

    private FumoSetEffects() { }

    public static double percent(ItemTier tier, int threshold, double refinement) {
        // Out-of-range thresholds and a null tier yield 0 instead of an index error.
        if (tier == null || threshold < 1 || threshold > BONUS.length) return 0;
        return Math.min(CAPS[threshold - 1], BONUS[threshold - 1][tier.ordinal()] * refinement);
    }

    static double value(LivingEntity wearer, int threshold) {
        if (!EquipmentSetService.wearsArmorFrom(wearer, EquipmentSet.YAOBAI)) return 0;
        var data = EquipmentSetService.setLoadout(wearer, EquipmentSet.YAOBAI);
        // The whole set is valued at its weakest piece's tier, so one low-tier piece lowers every
        // bonus; three pieces at threshold 3, ordinal 1, refinement 1 give 8.
        return data.pieceCount() >= threshold
                ? percent(data.lowestTier(), threshold, data.refinementPower()) : 0;
    }

    static float outgoing(LivingEntity attacker, LivingEntity target, float amount) {
        // Example: a 1-piece value of 12 turns 50 damage into 56 against a matching target; other
        // targets take the amount unchanged.
        return MowuRules.applies(target)
                ? (float) (amount * (1 + value(attacker, 1) / 100)) : amount;
    }

    static float incoming(LivingEntity defender,
                          DamageSource source,
                          float amount) {
        // Sources carrying the first tag skip both reductions.
        if (!EquipmentSetService.wearsArmorFrom(defender, EquipmentSet.YAOBAI)
                || source.m_269533_(DamageTypeTags.f_268738_))
            return amount;
        var data = EquipmentSetService.setLoadout(defender, EquipmentSet.YAOBAI);
        // Fewer than three pieces means neither reduction applies, even against a matching
        // attacker.
        if (data.pieceCount() < 3) return amount;
        // A spell is either a mod spell source or true damage that still names its originating spell.
        boolean trueSpell = SpellDamageSourceHelper.isModSpell(source)
                || source.m_276093_(BleedingHelper.TRUE_DAMAGE)
                && SpellDamageSourceHelper.originatingSpell(source) != null;
        if (trueSpell && (SpellDamageSourceHelper.isDemonicPath(source)
                || SpellDamageSourceHelper.isBloodPath(source)
                || SpellDamageSourceHelper.isSoulPath(source)))
            amount *= (float) (1 - percent(data.lowestTier(), 3, data.refinementPower()) / 100);
        // The attacker is resolved only on a server level, and at exactly four pieces this cut
        // stacks on the spell cut, so 8% then 20% takes 50 to 46, then 36.8.
        if (data.pieceCount() == 4
                && defender.m_9236_() instanceof ServerLevel level
                && MowuRules.applies(CombatAttackerResolver.resolve(level, source)))
            amount *= (float) (1 - percent(data.lowestTier(), 4, data.refinementPower()) / 100);
        return amount;
    }
}
