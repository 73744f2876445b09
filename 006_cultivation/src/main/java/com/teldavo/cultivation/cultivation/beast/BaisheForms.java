/*
 * Decides whether a living entity carries the Baishe bloodline and which form it is in: full
 * snake, human, or the half form. Players are read through their cultivation capability data.
 * Beast combatants and wandering cultivator NPCs are read from their own accessors, with a
 * persistent-data flag switching the half form off. setHalfEnabled is the single writer of that
 * switch. It cancels any running Baishe combat action, updates the spell toggle or the flag,
 * refreshes the entity's dimensions and then notifies BaisheFormSync.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BaisheCombat;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BaisheFormSync;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class BaisheForms {
    /**
     * Persistent-data key on non-player entities; when it is present and true the half form is
     * off, and when absent the half form is allowed.
     */
    public static final String HALF_DISABLED =
            "teldavo_cultivation:baishe_half_disabled";

    /**
     * Beasts only need the lineage, while NPCs and players also need a race with a beast
     * bloodline; a player without capability data, and any other entity type, never applies.
     */
    public static boolean applies(LivingEntity actor) {
        if (actor instanceof BeastCombatant beast) return beast.bloodline() == BeastLineage.BAISHE;
        if (actor instanceof WanderingCultivatorEntity npc) {
            return npc.race().hasBeastBloodline() && npc.bloodline() == BeastLineage.BAISHE;
        }
        return actor instanceof Player player && CultivationCapability.get(player)
                .map(d -> d.getRace().hasBeastBloodline()
                        && d.getBloodline() == BeastLineage.BAISHE).orElse(false);
    }

    /**
     * Each condition must hold: Baishe lineage on a beast race, human form, a realm at or above
     * NASCENT_SOUL by enum order, and the half-form spell both learned and enabled; null data
     * gives false.
     */
    public static boolean half(CultivationData data) {
        return data != null && data.getRace().hasBeastBloodline()
                && data.getBloodline() == BeastLineage.BAISHE && data.isHumanForm()
                && data.getRealm().ordinal() >= Realm.NASCENT_SOUL.ordinal()
                && data.hasSpell(Spell.BAISHE_HALF_FORM)
                && data.isSpellEnabled(Spell.BAISHE_HALF_FORM);
    }

    /**
     * Players defer to the data overload, so their toggle is the spell's enabled state rather than
     * the HALF_DISABLED flag.
     */
    public static boolean half(LivingEntity actor) {
        if (actor instanceof Player player) {
            return CultivationCapability.get(player).map(BaisheForms::half).orElse(false);
        }
        // For non-players the flag is checked before the form and realm, so a disabled entity
        // stays out of half form even while it meets the realm and form conditions.
        if (!applies(actor) || actor.getPersistentData().m_128471_(HALF_DISABLED)) return false;
        if (actor instanceof BeastCombatant beast) {
            return beast.humanForm() && beast.getRealm().ordinal() >= Realm.NASCENT_SOUL.ordinal();
        }
        return actor instanceof WanderingCultivatorEntity npc && npc.humanForm()
                && npc.getRealm().ordinal() >= Realm.NASCENT_SOUL.ordinal();
    }

    /**
     * Entities that are neither beast, NPC nor player count as human, and so does a player with no
     * capability data, because the default is true.
     */
    public static boolean human(LivingEntity actor) {
        if (actor instanceof BeastCombatant beast) return beast.humanForm();
        if (actor instanceof WanderingCultivatorEntity npc) return npc.humanForm();
        // Reads as: non-players pass straight through as true; a player answers from its data's
        // human-form flag.
        return !(actor instanceof Player player)
                || CultivationCapability.get(player).map(CultivationData::isHumanForm).orElse(true);
    }

    /**
     * Snake form is the complement of human form, limited to Baishe entities, so a human-form
     * Baishe in half form is not a snake.
     */
    public static boolean snake(LivingEntity actor) {
        return applies(actor) && !human(actor);
    }

    /**
     * Does nothing for non-Baishe entities, so no sync is sent for them.
     */
    public static void setHalfEnabled(LivingEntity actor, boolean enabled) {
        if (!applies(actor)) return;
        // The running combat action is cancelled only on the non-client side of the level.
        if (!actor.m_9236_().f_46443_) BaisheCombat.cancel(actor);
        if (actor instanceof Player player) {
            CultivationCapability.get(player).ifPresent(d ->
                    d.setSpellEnabled(Spell.BAISHE_HALF_FORM, enabled));
        } else if (enabled) {
            actor.getPersistentData().m_128473_(HALF_DISABLED);
        } else {
            actor.getPersistentData().m_128379_(HALF_DISABLED, true);
        }
        // Dimensions are refreshed after the toggle changes, because the form can alter the
        // hitbox, and before the sync so the update goes out with the new size.
        actor.m_6210_();
        BaisheFormSync.changed(actor);
    }

    private BaisheForms() {}
}
