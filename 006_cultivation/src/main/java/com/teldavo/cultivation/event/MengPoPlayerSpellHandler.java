/*
 * Runs the Meng Po spells a player casts when the qi has already been handled, sending each
 * supported spell to its own handler and returning whether an effect took place. canTravel gathers
 * every state check that blocks travel. settleTravel gives MengPoTravelHandler.settlePending three
 * callbacks: one checks and charges qi, one refunds, and one runs the after-cast hooks. A two-slot
 * array carries the amount paid from the charging callback to the other two.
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
import com.teldavo.cultivation.cultivation.world.WorldRealmPressure;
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

    /**
     * Delegates with playerInitiated false, so travel settled through this overload reports zero
     * qi to WorldRealmPressure.
     */
    public static boolean castPrepaid(ServerPlayer player, Spell spell) {
        return castPrepaid(player, spell, false);
    }

    public static boolean castPrepaid(ServerPlayer player, Spell spell, boolean playerInitiated) {
        // A controlled player gets no effect from any spell.
        if (MengPoForceHandler.isControlled(player)) return false;
        if (spell == Spell.SHRINK_EARTH) {
            // Returns false whether or not the aimed step succeeds; travel qi is charged and
            // refunded only inside settleTravel's callbacks.
            if (MengPoTravelHandler.stepAimed(player)) settleTravel(player, spell, playerInitiated);
            return false;
        }
        if (spell == Spell.SHATTER_VOID) {
            // Opening the map does not count as a cast, so the result is false.
            MengPoMapHandler.open(player);
            return false;
        }
        if (spell == Spell.MENGPO_SOUP) {
            // Turn one held bowl into a bowl of soup.
            for (InteractionHand hand : InteractionHand.values()) {
                // Hands are tried in InteractionHand.values() order and only the first match is
                // converted; with no match the loop falls through to false.
                if (player.m_21120_(hand).m_150930_(Items.f_42399_)) {
                    ItemStack bowls = player.m_21120_(hand);
                    bowls.m_41774_(1);
                    ItemStack soup = new ItemStack(ModItems.MENG_PO_SOUP.get());
                    // If taking one bowl emptied the stack, the soup replaces it in that hand;
                    // otherwise the second call runs only when the first returns false.
                    if (bowls.m_41619_()) player.m_21008_(hand, soup);
                    else if (!player.m_36356_(soup)) player.m_36176_(soup, false);
                    return true;
                }
            }
            return false;
        }
        // Any spell not handled above is refused; EARTH_SUPPRESSION maps to SUPPRESSION,
        // EARTH_UPHEAVAL to UPHEAVAL, and the result is whatever MengPoCombatHooks.spawn reports.
        if (spell != Spell.EARTH_SUPPRESSION && spell != Spell.EARTH_UPHEAVAL) return false;
        return MengPoCombatHooks.spawn(player,
                spell == Spell.EARTH_SUPPRESSION ? MengPoPowerEntity.Kind.SUPPRESSION
                        : MengPoPowerEntity.Kind.UPHEAVAL, player.m_20182_(), player.m_20154_(),
                SpellScalingHelper.scaledDamageFloat(player, spell, spell.damage()));
    }

    /**
     * Every check must pass, and a player without cultivation data is refused through
     * orElse(false).
     */
    public static boolean canTravel(ServerPlayer player, Spell spell) {
        return player.m_6084_() && !MengPoForceHandler.isControlled(player)
                && !TimeStasisHandler.isEntityStopped(player) && !IceShellRestraintHandler.isRestrained(player)
                && !NascentSoulOutOfBodyHandler.blocksCombat(player) && !SoulHookHandler.isActionLocked(player)
                && !WaterPrisonHandler.isImprisoned(player) && !SpiritLockHandler.isEntityLocked(player)
                && CultivationCapability.get(player)
                .map(d -> d.hasSpell(spell) && !d.isSoulState()
                        && Spell.canCastAtRealm(spell, d.getRealm())
                        && SpellPrerequisites.canCast(d, spell))
                .orElse(false);
    }

    public static void settleTravel(ServerPlayer player, Spell spell) {
        settleTravel(player, spell, true);
    }

    /**
     * The array exists because lambdas cannot assign locals; the first callback fills it only
     * after consumeQi succeeds, so a refund or report before that sees zeros.
     */
    public static void settleTravel(ServerPlayer player, Spell spell, boolean playerInitiated) {
        // paid[0]: final qi cost, paid[1]: cost before the water reduction
        long[] paid = new long[]{0, 0};
        MengPoTravelHandler.settlePending(player, () -> {
            if (!canTravel(player, spell)) return false;
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null) return false;
            TechniqueBonusHelper.SpellQiCostQuote quote =
                    TechniqueBonusHelper.quoteSpellQiCost(player, spell, spell.qiCost());
            if (!data.consumeQi(quote.finalCost())) return false;
            paid[0] = quote.finalCost();
            paid[1] = quote.beforeWater();
            return true;
        }, () -> {
            CultivationCapability.get(player).ifPresent(d -> d.restoreQi(paid[0]));
            CapabilityEvents.syncToClient(player);
        }, () -> {
            CapabilityEvents.syncToClient(player);
            EquipmentSetEffectService.onElementalResonanceApplied(
                    player, null, QiElement.WATER, paid[1], paid[0]);
            PhysiqueBonusHelper.onSpellCast(player, spell);
            TalismanTriggerEventRuntime.offerSpellcast(player);
            // Only player-initiated travel adds pressure; a 40 qi settle reports 40 when
            // playerInitiated is true and 0 otherwise.
            WorldRealmPressure.paidPlayerCast(player, playerInitiated ? paid[0] : 0L);
        });
    }
}
