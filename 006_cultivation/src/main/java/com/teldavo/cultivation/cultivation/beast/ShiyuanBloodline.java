/*
 * Applies the Shiyuan Guyan lineage traits: it cuts incoming damage, returns health and qi from
 * health lost, and grants lineage spells to players at intervals. share gates the armor and feed
 * effects, so entities without this lineage get neither.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.BeastCombatant;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.BloodlineTraitHandler;
import com.teldavo.cultivation.event.CapabilityEvents;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class ShiyuanBloodline {
    private ShiyuanBloodline() {}
    public static double share(LivingEntity entity) {
        var trait = BloodlineTraitHandler.traitOf(entity);
        // Any other lineage or no trait gives 0, which turns off armor and feed.
        return trait != null && trait.lineage() == BeastLineage.SHIYUAN_GUYAN ? trait.share() : 0;
    }
    @SubscribeEvent public static void armor(LivingHurtEvent event) {
        LivingEntity body = event.getEntity(); if (body.m_9236_().f_46443_ || event.getAmount() <= 0) return;
        double share = share(body); DamageSource source = event.getSource();
        // Cuts damage by 20% × share, so full share takes 80%. Drain damage that bypasses, sources
        // in the checked damage-type tag, and soul-path or divine-soul spell damage keep their
        // full amount.
        if (share > 0 && !JiangshiDrainDamage.bypasses(source) && !source.m_269533_(DamageTypeTags.f_268738_)
                && !SpellDamageSourceHelper.isSoulPath(source) && !SpellDamageSourceHelper.isDivineSoul(source))
            event.setAmount(event.getAmount() * (float)(1 - 0.20 * share));
    }
    /**
     * Callers pass the health actually lost; non-finite or non-positive amounts and zero share do
     * nothing.
     */
    public static void feed(LivingEntity owner, float actualLostHealth) {
        if (!Float.isFinite(actualLostHealth) || actualLostHealth <= 0) return;
        double share = share(owner); if (share <= 0) return;
        // For example, 10 health lost at share 0.5 passes 1.0 here and gives (int) 2.0 = 2 qi
        // below.
        owner.m_5634_((float)(actualLostHealth * 0.20 * share));
        int qi = (int)Math.min(Integer.MAX_VALUE, actualLostHealth * 0.40 * share);
        // Qi goes to whichever store the owner type has; other entity types get no qi.
        if (owner instanceof Player player) CultivationCapability.get(player).ifPresent(d -> d.restoreQi(qi));
        else if (owner instanceof BeastCombatant combatant) combatant.restoreQi(qi);
        else if (owner instanceof WanderingCultivatorEntity npc) npc.addQi(qi);
    }
    @SubscribeEvent public static void tick(LivingEvent.LivingTickEvent event) {
        // Runs for server players only, on every 20th value of their tick counter.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        CultivationCapability.get(player).ifPresent(d -> {
            if (!d.getRace().hasBloodline() || d.getBloodline() != BeastLineage.SHIYUAN_GUYAN || d.isSoulState()) return;
            boolean changed = false;
            // Grants each missing lineage spell for the current realm, so new spells unlock as the
            // realm rises; at most one sync is sent per pass, and none when nothing was learned.
            for (Spell spell : BeastKnowledgeRules.beastExclusiveSpellsFor(BeastLineage.SHIYUAN_GUYAN, d.getRealm()))
                if (!d.hasSpell(spell)) { d.learnSpell(spell); changed = true; }
            if (changed) CapabilityEvents.syncToClient(player);
        });
    }
}
