/*
 * learned first requires eligible, then asks each kind of actor where its known spells are kept:
 * the player capability (spell held and enabled), BeastCombatant.knowsSpell, NpcSpellCaster for
 * wandering cultivators, and MaidKnowledge for a maid found through MaidCultivationAccess.
 * eligible tests the actor types in the same order, so an actor that matches an earlier type never
 * reaches a later branch.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.compat.maid.MaidCultivationAccess;
import com.teldavo.cultivation.compat.maid.MaidCultivationState;
import com.teldavo.cultivation.compat.maid.MaidKnowledge;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** 妖血神通的资格与习得判定，玩家、妖兽、散修与女仆共用。 */
public final class BeastDivineAccess {
  private BeastDivineAccess() {}

  public static boolean learned(LivingEntity actor, Spell spell) {
    if (!eligible(actor, spell)) return false;
    if (actor instanceof Player p) return CultivationCapability.get(p).map(d -> d.hasSpell(spell) && d.isSpellEnabled(spell)).orElse(false);
    if (actor instanceof BeastCombatant beast) return beast.knowsSpell(spell);
    if (actor instanceof WanderingCultivatorEntity npc) return NpcSpellCaster.knows(npc, spell);
    // Any other entity is looked up as a maid, and if no maid state is found the result is false.
    MaidCultivationState maid = MaidCultivationAccess.find(actor);
    return maid != null && MaidKnowledge.usable(maid, spell);
  }

  public static boolean eligible(LivingEntity actor, Spell spell) {
    if (actor == null || spell == null || !spell.isDemonBloodSpell()) return false;
    // The Baishe half form is refused before any per-type check for actors that BaisheForms does
    // not apply to.
    if (spell == Spell.BAISHE_HALF_FORM && !BaisheForms.applies(actor)) return false;
    // Players in soul state or without capability data are never eligible. Others also need the
    // demon-blood level for the spell's tier.
    if (actor instanceof Player p)
      return CultivationCapability.get(p).map(d -> !d.isSoulState()
          && TaotieArts.permits(spell, d) && SpellPrerequisites.isDemonBloodedFor(d, spell.tier())).orElse(false);
    if (actor instanceof BeastCombatant beast)
      return TaotieArts.permits(spell, beast.race(), beast.bloodline());
    if (actor instanceof WanderingCultivatorEntity npc)
      return !npc.isNpcSoulState() && TaotieArts.permits(spell, npc.race(), npc.bloodline())
          && (npc.race().hasBeastBloodline() || npc.canUseEssenceArt(spell));
    MaidCultivationState maid = MaidCultivationAccess.find(actor);
    return maid != null && TaotieArts.permits(spell, maid.data())
        && !maid.data().isSoulState()
        && SpellPrerequisites.isDemonBloodedFor(maid.data(), spell.tier());
  }
}
