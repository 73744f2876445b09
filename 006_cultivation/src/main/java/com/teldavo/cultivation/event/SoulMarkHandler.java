/*
 * Charges qi for the Soul Mark spell on attacks that earlier listeners let through. A
 * WanderingCultivatorEntity attacker that knows the spell pays a flat 5 qi on one damage type and
 * gets no other effect. A player attacker using another damage type pays 5 qi scaled by technique
 * bonuses and, if that is affordable, sees the target glow for 1200 ticks.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ClientOnlyGlowPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class SoulMarkHandler {

    private static final long QI_COST_PER_HIT = 5L;

    /**
     * 1200 ticks is one minute at the normal rate of 20 ticks per second.
     */
    private static final int GLOWING_DURATION_TICKS = 1200;

    private SoulMarkHandler() {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        // Runs last, so a hit that any earlier listener cancelled costs nothing.
        if (event.isCanceled()) return;

        LivingEntity target = event.getEntity();
        if (target == null || !target.m_6084_()) return;


        // Targets that ordinary attacks cannot reach under the soul state rules are skipped for
        // both kinds of attacker.
        if (!SoulStateHandler.canOrdinaryAffect(event.getSource().m_7639_(), target)) {
            return;
        }
        if (event.getSource().m_7639_() instanceof WanderingCultivatorEntity npc) {
            if (npc.isNpcSoulState()) return;
            if (!event.getSource().m_276093_(DamageTypes.f_268566_)) return;
            if (target == npc || SpiritLockHandler.isEntityLocked(npc)) return;
            if (!NpcSpellCaster.knows(npc,Spell.SOUL_MARK)) return;
            // With too little qi the NPC pays nothing; there is no partial charge.
            if (npc.getCurrentQi() < QI_COST_PER_HIT) return;
            npc.deductQi(QI_COST_PER_HIT);
            return;
        }

        if (!event.getSource().m_276093_(DamageTypes.f_268464_)) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)) return;
        if (SpiritLockHandler.isEntityLocked(attacker)) return;

        if (target == attacker) return;

        CultivationCapability.get(attacker).ifPresent(data -> {
            if (!data.isSpellEnabled(Spell.SOUL_MARK)) return;
            // The base 5 qi goes through the technique multiplier, so the real cost can differ
            // from player to player.
            long actualCost = TechniqueBonusHelper.applySpellQiCostMultiplier(attacker,
                    Spell.SOUL_MARK, QI_COST_PER_HIT);
            if (data.getCurrentQi() < actualCost) return;

            data.setCurrentQi(data.getCurrentQi() - actualCost);
            // Pushes the new qi value to the attacker's client.
            CapabilityEvents.syncToClient(attacker);

            // Highlight the marked target for the attacker only.
            ClientOnlyGlowPacket.send(attacker, target.m_19879_(), GLOWING_DURATION_TICKS);
        });
    }

}
