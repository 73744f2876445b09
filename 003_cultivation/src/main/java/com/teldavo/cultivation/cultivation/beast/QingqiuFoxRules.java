/*
 * Derives Qingqiu fox bloodline bonuses from the tail count, which follows cultivation realm.
 * isFox, tails and share read a player's cultivation capability or an NPC's CultivatorLike data,
 * and the per-owner multipliers combine them. Each bonus is defined at full strength per tail
 * count and then scaled toward neutral by the owner's bloodline share. Non-foxes get 1.0
 * multipliers and zero defense.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellElement;

import net.minecraft.network.chat.Component;

public final class QingqiuFoxRules {
    /**
     * 24000 ticks, which is 20 minutes at the game's 20 ticks per second.
     */
    public static final int REGROW_TICKS = 20 * 60 * 20;

    private QingqiuFoxRules() {
    }

    /**
     * Realm ordinal clamped to 1–9, so ordinal 0 still gives one tail.
     */
    public static int tails(Realm realm) {
        return Math.max(1, Math.min(9, realm.ordinal()));
    }

    /**
     * A player needs a bloodline-capable race with the fox bloodline and must not be in soul
     * state; a missing capability gives false. NPCs need a fox bloodline and, if wandering
     * cultivators, must not be in NPC soul state.
     */
    public static boolean isFox(net.minecraft.world.entity.LivingEntity entity) {
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            return CultivationCapability.get(player)
                    .map(data -> data.getRace().hasBloodline()
                            && data.getBloodline() == BeastLineage.QINGQIU_FOX
                            && !data.isSoulState()).orElse(false);
        }
        return entity instanceof com.teldavo.cultivation.entity.npc.CultivatorLike cultivator
                && cultivator.bloodline() == BeastLineage.QINGQIU_FOX
                && !(entity instanceof com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity npc
                && npc.isNpcSoulState());
    }

    public static int tails(net.minecraft.world.entity.LivingEntity entity) {
        if (entity instanceof net.minecraft.world.entity.player.Player player) {
            // A player without the capability, or any entity that is not CultivatorLike, counts as
            // one tail.
            return CultivationCapability.get(player).map(data -> tails(data.getRealm())).orElse(1);
        }
        return entity instanceof com.teldavo.cultivation.entity.npc.CultivatorLike cultivator
                ? tails(cultivator.getRealm()) : 1;
    }

    public static ItemTier tier(int tails) {
        // Two tails per tier: 1–2 give index 0, 3–4 give 1, and 9 gives 4, which is also the clamp
        // ceiling.
        return ItemTier.values()[Math.max(0, Math.min(4, (tails - 1) / 2))];
    }

    public static Component name(Realm realm) {
        return Component.m_237115_("beast_lineage.teldavo_cultivation."
                + "qingqiu_fox." + tails(realm));
    }

    public static double poolMultiplier(int tails) {
        // One tail gives 1.1 and nine tails give 1.9.
        return 1.0 + Math.max(1, Math.min(9, tails)) * 0.10;
    }

    /** Fire spells get a further 10% reduction on top of the per-tail reduction. */
    public static double qiCostMultiplier(int tails, boolean fire) {
        // One percent off per tail; at nine tails a fire spell costs (1-0.09)*0.90 = 0.819.
        double reduction = Math.max(1, Math.min(9, tails)) * 0.01;
        return (1.0 - reduction) * (fire ? 0.90 : 1.0);
    }

    public static double fireDamageMultiplier(int tails) {
        // Ranges from 1.10 at one tail to 1.30 at nine.
        return 1.10 + (Math.max(1, Math.min(9, tails)) - 1) * 0.025;
    }

    public static double share(net.minecraft.world.entity.LivingEntity owner) {
        if (owner instanceof net.minecraft.world.entity.player.Player player) {
            return CultivationCapability.get(player)
                    .map(CultivationData::bloodlineShare).orElse(0.0);
        }
        return owner instanceof com.teldavo.cultivation.entity.npc.CultivatorLike cultivator
                ? cultivator.race().bloodlineShare() : 0.0;
    }

    public static int defense(net.minecraft.world.entity.LivingEntity owner) {
        // Any fox gets at least 1. Otherwise it is floor(tails*share), so five tails at share 0.5
        // gives 2.
        return owner == null || !isFox(owner) ? 0 : Math.max(1,
                (int) (tails(owner) * share(owner)));
    }

    public static double spellDamage(net.minecraft.world.entity.LivingEntity owner,
                                     Spell spell) {
        if (owner == null || spell == null || !isFox(owner)
                || spell.element() != SpellElement.FIRE) return 1.0;
        double full = fireDamageMultiplier(tails(owner));
        // Interpolates from 1.0 by share: at five tails full is 1.20, and share 0.5 gives 1.10.
        return 1.0 + (full - 1.0) * share(owner);
    }

    public static double spellCost(net.minecraft.world.entity.LivingEntity owner,
                                   Spell spell) {
        // Applies to every spell for a fox, with the extra fire discount only for fire spells; a
        // null spell is treated as non-fire.
        if (owner == null || !isFox(owner)) return 1.0;
        double full = qiCostMultiplier(tails(owner), spell != null
                && spell.element() == SpellElement.FIRE);
        double scale = owner instanceof net.minecraft.world.entity.player.Player player
                ? CultivationCapability.get(player)
                .map(data -> data.bonusCategoryScale(
                        com.teldavo.cultivation.cultivation.CultivationBonusCategory.SPELL_QI_COST))
                .orElse(1.0)
                : 1.0;
        // The reduction shrinks by the player's SPELL_QI_COST category scale and the share: full
        // 0.819 at share 0.5 and scale 1 gives 0.9095.
        return 1.0 + (full - 1.0) * scale * share(owner);
    }
}
