package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Passive spells that shape a cultivator's standing abilities: Qi Flight grants flight while it
 * is learned and switched on (the flight lease does the bookkeeping), and an item handed out
 * through one's own spirit shield may pass that shield for a short while.
 */
public final class PassiveSpellHandler {
    private PassiveSpellHandler() {}

    private static final String PASS_OWNER = "TeldavoShieldPassOwner";
    private static final String PASS_UNTIL = "TeldavoShieldPassUntil";

    public static boolean hasEnabledPassiveFlight(CultivationData data) {
        return data != null && data.hasSpell(Spell.QI_FLIGHT) && data.isSpellEnabled(Spell.QI_FLIGHT);
    }

    /** Re-applies the flight abilities now; requestFlying also starts flying when passive flight is on. */
    public static void reconcilePassiveFlightNow(ServerPlayer player, CultivationData data, boolean requestFlying,
                                                 boolean forceSync) {
        if (player == null) return;
        FlightAbilityLeaseHandler.reconcile(player, data, requestFlying, forceSync);
    }

    /** Lets the item pass the given owner's spirit shield until the given tick. */
    public static void allowShieldPassthrough(ItemEntity item, UUID shieldOwnerId, long until) {
        CompoundTag tag = item.getPersistentData();
        tag.m_128362_(PASS_OWNER, shieldOwnerId);
        tag.m_128356_(PASS_UNTIL, until);
    }

    public static boolean shieldPassthroughAllows(ItemEntity item, UUID shieldOwnerId, long now) {
        if (item == null || shieldOwnerId == null) return false;
        CompoundTag tag = item.getPersistentData();
        return tag.m_128403_(PASS_OWNER) && shieldOwnerId.equals(tag.m_128342_(PASS_OWNER))
                && now < tag.m_128454_(PASS_UNTIL);
    }
}
