/*
 * Gives beasts an innate basic attack and marks the hits it lands. withInnate puts the attack's id
 * at the front of a spell list, and usable decides whether a player or cultivator NPC is in a form
 * that may use it. A lowest-priority damage listener runs after other listeners have set the
 * amount. It sends a hit-marker packet only for positive, server-side, direct melee damage from
 * such an attacker that is not mod spell damage.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.BaisheForms;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.npc.CultivatorLike;
import com.teldavo.cultivation.network.BeastHitMarkPacket;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Innate beast basic attack and its hit marker. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastBasicAttack {
    private BeastBasicAttack() {}

    /**
     * Inserts the innate beast-only basic attack once, at the front of the list.
     */
    public static List<String> withInnate(List<String> existing) {
        // A list that already has the id is returned as it is; otherwise the result is an
        // immutable copy, so ["a","b"] becomes [basic, "a", "b"].
        if (existing.contains(Spell.BEAST_BASIC_ATTACK.id())) return existing;
        ArrayList<String> updated = new ArrayList<>(existing.size() + 1);
        updated.add(Spell.BEAST_BASIC_ATTACK.id());
        updated.addAll(existing);
        // List.copyOf throws NullPointerException if the input list holds a null element.
        return List.copyOf(updated);
    }

    public static boolean usable(LivingEntity actor) {
        // Players need the held-item check to pass and must not be in soul state; the spell must
        // be usable, and the race, form, bloodline and realm must allow melee, or the player must
        // be in the Baishe half form. With no capability the result is false.
        if (actor instanceof Player player) {
            return player.m_21205_().m_41619_() && CultivationCapability.get(player).map(data ->
                    !data.isSoulState() && data.isSpellUsable(Spell.BEAST_BASIC_ATTACK)
                            && (BeastPlayerAttackRules.canMelee(data.getRace(),
                            data.isHumanForm(), data.getBloodline(), data.getRealm())
                            || BaisheForms.half(data))).orElse(false);
        }
        // NPCs qualify in beast form or the Baishe half form, and only with a beast-bloodline race
        // and a non-null bloodline.
        return actor instanceof CultivatorLike npc
                && (!npc.humanForm() || BaisheForms.half(actor))
                && npc.bloodline() != null && npc.race().hasBeastBloodline();
    }

    /**
     * Marks only a connected ordinary melee strike from a qualifying form.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void landed(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        // Requiring the direct source to be the causing entity rules out projectiles and other
        // indirect hits; only the two listed damage types pass.
        if (victim.m_9236_().f_46443_ || event.getAmount() <= 0.0F
                || !(source.m_7640_() instanceof LivingEntity attacker)
                || source.m_7639_() != attacker || !usable(attacker)
                || (!source.m_276093_(DamageTypes.f_268464_)
                && !source.m_276093_(DamageTypes.f_268566_))) {
            return;
        }
        // Spell damage is not a basic melee strike.
        if (SpellDamageSourceHelper.isModSpell(source)) return;
        BeastHitMarkPacket.send(victim, false);
    }
}
