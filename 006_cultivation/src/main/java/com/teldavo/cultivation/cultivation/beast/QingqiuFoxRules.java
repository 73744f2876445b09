/*
 * Computes Qingqiu fox lineage bonuses for players and cultivator-like entities. isFox gates the
 * entity-level methods, and tails derives a 1–9 tail count from the realm's order. share scales
 * each full-lineage multiplier, so a partial bloodline gets a proportional part of it. Player data
 * comes from the cultivation capability and other entities answer through CultivatorLike. Missing
 * data falls back to neutral values: 1 tail, share 0, multiplier 1.0.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationBonusCategory;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Qingqiu fox lineage rules for players and cultivator-like entities. */
public final class QingqiuFoxRules {
    public static final double POOL_BONUS_PER_TAIL = 0.05;
    /**
     * 20 × 20 × 60 = 24000 ticks.
     */
    public static final int REGROW_TICKS = 20 * 20 * 60;

    private QingqiuFoxRules() {}

    /**
     * Realm ordinal clamped to 1..9, so ordinal 0 still gives one tail and ordinals above 9 stay
     * at nine.
     */
    public static int tails(Realm realm) { return Math.max(1, Math.min(9, realm.ordinal())); }

    /**
     * Players count only with a race that has a bloodline, the fox lineage and no soul state;
     * other entities need the fox bloodline and, if they are wandering cultivators, must not be in
     * NPC soul state.
     */
    public static boolean isFox(LivingEntity entity) {
        if (entity instanceof Player player) return CultivationCapability.get(player).map(d -> d.getRace().hasBloodline()
                && d.getBloodline() == BeastLineage.QINGQIU_FOX && !d.isSoulState()).orElse(false);
        return entity instanceof CultivatorLike like && like.bloodline() == BeastLineage.QINGQIU_FOX
                && (!(entity instanceof WanderingCultivatorEntity npc) || !npc.isNpcSoulState());
    }

    public static int tails(LivingEntity entity) {
        if (entity instanceof Player player) return CultivationCapability.get(player).map(d -> tails(d.getRealm())).orElse(1);
        return entity instanceof CultivatorLike like ? tails(like.getRealm()) : 1;
    }

    /**
     * Two tails per tier step: 1–2 tails give index 0, 3–4 give 1 and 9 gives 4; the clamp keeps
     * any count within the first five tiers.
     */
    public static ItemTier tier(int tails) { return ItemTier.values()[Math.max(0, Math.min(4, (tails - 1) / 2))]; }

    public static Component name(Realm realm) {
        return Component.m_237115_("beast_lineage.teldavo_cultivation.qingqiu_fox." + tails(realm));
    }

    /**
     * Tails are clamped to 1..9, so nine tails give 1.45.
     */
    public static double poolMultiplier(int tails) { return 1.0 + Math.max(1, Math.min(9, tails)) * POOL_BONUS_PER_TAIL; }

    /** Spells reduce qi by 1%/tail; fire spells gain an extra 10% cut. */
    public static double qiCostMultiplier(int tails, boolean fireSpell) {
        // Tails are clamped to 1..9; nine tails on a fire spell give 0.91 × 0.90 = 0.819.
        return (1.0 - Math.max(1, Math.min(9, tails)) * 0.01) * (fireSpell ? 0.90 : 1.0);
    }

    /** Full lineage increases Fire damage by 10%, then +2.5%/extra tail. */
    public static double fireDamageMultiplier(int tails) {
        // Rises from 1.10 at one tail to 1.30 at nine.
        return 1.10 + (Math.max(1, Math.min(9, tails)) - 1) * 0.025;
    }

    public static double share(LivingEntity entity) {
        if (entity instanceof Player player) return CultivationCapability.get(player).map(CultivationData::bloodlineShare).orElse(0.0);
        return entity instanceof CultivatorLike like ? like.race().bloodlineShare() : 0.0;
    }
    /**
     * Truncated tails × share with a floor of 1 for any fox, e.g. 5 tails at share 0.5 gives 2;
     * non-foxes and null give 0.
     */
    public static int defense(LivingEntity entity) { return entity != null && isFox(entity) ? Math.max(1, (int)(tails(entity) * share(entity))) : 0; }
    /**
     * Only the part above 1.0 is scaled by share: nine tails at share 0.5 give 1 + 0.30 × 0.5 =
     * 1.15.
     */
    public static double spellDamage(LivingEntity entity, Spell spell) { return entity != null && spell != null && isFox(entity) && spell.element() == SpellElement.FIRE ? 1.0 + (fireDamageMultiplier(tails(entity)) - 1.0) * share(entity) : 1.0; }
    /**
     * The cut below 1.0 is scaled by the player's SPELL_QI_COST category scale (1.0 for
     * non-players) and by share, so 0.819 at scale 1 and share 0.5 gives 0.9095. A null spell
     * counts as non-fire.
     */
    public static double spellCost(LivingEntity entity, Spell spell) { if (entity == null || !isFox(entity)) return 1.0; double full = qiCostMultiplier(tails(entity), spell != null && spell.element()==SpellElement.FIRE); double scale = entity instanceof Player player ? CultivationCapability.get(player).map(d -> d.bonusCategoryScale(CultivationBonusCategory.SPELL_QI_COST)).orElse(1.0) : 1.0; return 1.0 + (full - 1.0) * scale * share(entity); }
}
