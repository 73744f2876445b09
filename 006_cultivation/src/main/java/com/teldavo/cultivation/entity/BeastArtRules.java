/*
 * Computes beast-art damage and decides whether a caster's beast art may hit a victim. Beast
 * casters use a realm factor, their Zhenyuan multiplier and their attack bonus, then the fox,
 * Qinglong and global multipliers; every other caster uses the ordinary spell scaling. Target
 * checks for beasts defer to the beast's own threat rules; all other casters must pass the
 * hostility, maid, soul-state and sect checks in turn.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.config.ModCommonConfig;
import com.teldavo.cultivation.cultivation.beast.BeastZhenyuanRules;
import com.teldavo.cultivation.cultivation.beast.JiangshiCultivation;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.event.SectCombatHandler;
import com.teldavo.cultivation.event.SoulStateHandler;
import com.teldavo.cultivation.qinglong.QinglongGifts;
import com.teldavo.cultivation.util.SpellBalanceTable;
import com.teldavo.cultivation.util.SpellScalingHelper;

import net.minecraft.world.entity.LivingEntity;

/** Shared damage and target rules for beast arts. */
public final class BeastArtRules {
    private BeastArtRules() {
    }

    /**
     * Uses the spell's own base damage.
     */
    public static float damage(LivingEntity caster, Spell spell) {
        return damage(caster, spell, spell.damage());
    }

    /**
     * Beast arts use the beast's own Zhenyuan numbers; other casters use the
     * ordinary spell scaling.
     */
    public static float damage(LivingEntity caster, Spell spell, float base) {
        if (caster instanceof BeastCombatant beast) {
            // Shared realm factor, with the beast's Zhenyuan formula in place of
            // ordinary cultivation attributes.
            double realm = SpellBalanceTable.realmDamageFactor(caster);
            double zhenyuan = BeastZhenyuanRules.spellDamageMultiplier(
                    beast.getEffectiveZhenyuanAttrs());
            if (caster instanceof JiangshiEntity jiangshi) {
                // Jiangshi also scale the Zhenyuan factor by a per-spell technique factor.
                zhenyuan *= JiangshiCultivation.techniqueDamage(jiangshi, spell);
            }
            // The attack bonus is added before the fox, Qinglong and global multipliers, so they
            // scale it too; base 10, realm 1.5, Zhenyuan 2 and bonus 3 give 33 before those
            // factors.
            double value = base * realm * zhenyuan + beast.beastAttackBonus();
            value *= QingqiuFoxRules.spellDamage(caster, spell);
            value *= QinglongGifts.damage(caster, spell);
            value *= ModCommonConfig.spellDamageGlobalMultiplier();
            // Negative results become 0, and values too large for a float become Float.MAX_VALUE.
            return (float) Math.min(Float.MAX_VALUE, Math.max(0.0, value));
        }
        return SpellScalingHelper.scaledDamageFloat(caster, spell, base);
    }

    public static boolean hits(LivingEntity caster, LivingEntity victim) {
        BeastCombatant beast = BeastCombatant.of(caster);
        // A beast caster is judged only by its threat rule; none of the checks below apply to it.
        if (beast != null) {
            return BeastSpellCaster.isQualifyingThreat(beast, victim);
        }
        if (!BeastPlayerAttackRules.hostileToCaster(caster, victim)) {
            return false;
        }
        // A caster known to the maid integration never hits victims it counts as friendly.
        if (MaidCultivationAccess.find(caster) != null
                && MaidCultivationAccess.friendly(caster, victim)) {
            return false;
        }
        return SoulStateHandler.canOrdinaryAffect(caster, victim)
                && SectCombatHandler.canApplyOffensiveEffect(caster, victim);
    }
}
