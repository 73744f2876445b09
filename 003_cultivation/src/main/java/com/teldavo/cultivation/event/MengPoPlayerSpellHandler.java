/*
 * Runs the server side of the Meng Po player spells and settles the Qi cost of travel spells after
 * travel is confirmed. castPrepaid dispatches by spell: Shrink Earth steps travel, Shatter Void
 * opens the map picker, Meng Po Soup converts a bowl, and the two earth spells spawn a power
 * entity with scaled damage. canTravel is the eligibility check shared with the map handler.
 * settleTravel gives MengPoTravelHandler three callbacks that charge, refund and finalize the
 * cost.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.equipment.EquipmentSetEffectService;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.technique.TechniqueBonusHelper;
import com.teldavo.cultivation.entity.MengPoPowerEntity;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.talisman.TalismanTriggerEventRuntime;
import com.teldavo.cultivation.util.SpellScalingHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MengPoPlayerSpellHandler {
    private MengPoPlayerSpellHandler() {}

    /** Returns whether this request fully completed now. */
    public static boolean castPrepaid(ServerPlayer player, Spell spell) {
        // A player under forced movement can cast none of these.
        if (MengPoForceHandler.isControlled(player)) return false;
        if (spell == Spell.SHRINK_EARTH) {
            // Returns false even on a successful step, because the cost goes through settleTravel
            // rather than the caller.
            if (MengPoTravelHandler.stepAimed(player)) settleTravel(player, spell);
            return false;
        }
        if (spell == Spell.SHATTER_VOID) {
            // This only opens the picker; travel and payment happen later through
            // MengPoMapHandler.choose.
            MengPoMapHandler.open(player);
            return false;
        }
        if (spell == Spell.MENGPO_SOUP) {
            // Turns one held bowl into a Meng Po soup.
            for (var hand : InteractionHand.values()) {
                // The first hand holding a bowl is used, with the main hand checked before the off
                // hand.
                if (!player.m_21120_(hand).m_150930_(Items.f_42399_)) continue;
                ItemStack bowls = player.m_21120_(hand);
                bowls.m_41774_(1);
                ItemStack soup = new ItemStack(ModItems.MENG_PO_SOUP.get());
                // If the stack emptied, the soup takes that hand slot; otherwise it goes to the
                // inventory, with a fallback when that fails.
                if (bowls.m_41619_()) player.m_21008_(hand, soup);
                else if (!player.m_36356_(soup)) player.m_36176_(soup, false);
                return true;
            }
            return false;
        }
        // Any other spell is not handled here and reports false.
        if (spell != Spell.EARTH_SUPPRESSION && spell != Spell.EARTH_UPHEAVAL) return false;
        // The result is whether the spawn succeeded, and the damage comes from the spell's base
        // value scaled for this player.
        return MengPoCombatHooks.spawn(player, spell == Spell.EARTH_SUPPRESSION
                        ? MengPoPowerEntity.Kind.SUPPRESSION : MengPoPowerEntity.Kind.UPHEAVAL,
                player.m_20182_(), player.m_20154_(),
                SpellScalingHelper.scaledDamageFloat(player, spell, spell.damage()));
    }

    /**
     * Any control effect blocks travel. The player must also be alive, know the spell, be out of
     * soul state, be at a permitted realm and meet its prerequisites. A missing capability counts
     * as not allowed.
     */
    public static boolean canTravel(ServerPlayer p, Spell spell) {
        return p.m_6084_()&&!MengPoForceHandler.isControlled(p)&&!TimeStasisHandler.isEntityStopped(p)
                &&!IceShellRestraintHandler.isRestrained(p)&&!NascentSoulOutOfBodyHandler.blocksCombat(p)
                &&!SoulHookHandler.isActionLocked(p)&&!WaterPrisonHandler.isImprisoned(p)
                &&!SpiritLockHandler.isEntityLocked(p)
                &&CultivationCapability.get(p).map(d->d.hasSpell(spell)&&!d.isSoulState()
                        &&Spell.canCastAtRealm(spell,d.getRealm())&&SpellPrerequisites.canCast(d,spell)).orElse(false);
    }

    public static void settleTravel(ServerPlayer p, Spell spell) {
        // The array lets the callbacks share the charged amounts: index 0 is the final cost and
        // index 1 the cost before the water adjustment.
        long[] paid = {0L, 0L}; // final, before-water
        MengPoTravelHandler.settlePending(p, () -> {
            // Eligibility is checked again at settlement, since the player's state may have
            // changed after the request.
            if (!canTravel(p, spell)) return false;
            CultivationData d = CultivationCapability.get(p).orElse(null);
            if (d == null) return false;
            TechniqueBonusHelper.SpellQiCostQuote quote = TechniqueBonusHelper.quoteSpellQiCost(p, spell, spell.qiCost());
            // If consumption fails, nothing is recorded, so a later refund would restore 0.
            if (!d.consumeQi(quote.finalCost())) return false;
            paid[0] = quote.finalCost();
            paid[1] = quote.beforeWater();
            return true;
        }, () -> {
            // The refund returns exactly what was consumed, then resyncs the client.
            CultivationCapability.get(p).ifPresent(d -> d.restoreQi(paid[0]));
            CapabilityEvents.syncToClient(p);
        }, () -> {
            // On success it resyncs, fires water resonance with both cost figures, and then runs
            // the physique and talisman spellcast hooks.
            CapabilityEvents.syncToClient(p);
            EquipmentSetEffectService
                    .onElementalResonanceApplied(p, null, QiElement.WATER, paid[1], paid[0]);
            PhysiqueBonusHelper.onSpellCast(p, spell);
            TalismanTriggerEventRuntime.offerSpellcast(p);
        });
    }
}
