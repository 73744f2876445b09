package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.network.CastSpellPacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * Chargeable spells are held while Qi gathers and go off on release: firing takes the spell
 * being charged, ends the charge and casts it.
 */
public final class ChargeableSpellHandler {
    private ChargeableSpellHandler() {}

    /** Releases the player's charge; true when a charged spell was cast. */
    public static boolean fireChargedSpell(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.isCharging()) return false;
        Spell spell = Spell.byId(data.getChargingSpellId());
        data.clearCharging();
        boolean cast = spell != null && CastSpellPacket.tryExecuteActiveSpell(player, spell);
        CapabilityEvents.syncToClient(player);
        return cast;
    }
}
