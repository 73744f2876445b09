package com.teldavo.cultivation.cultivation.world;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Charges the cast cost only after a channel has a positive Qi payment, not when channel input begins. */
public final class PlayerChannelPressure
{
    /**
     * Weak keys, so players who are gone leave no entries. The value is the charging spell id when
     * the channel began unpaid.
     */
    private static final Map<ServerPlayer, String> PENDING = new WeakHashMap<>();

    private PlayerChannelPressure()
    {
    }

    /** A positive payment charges at once; otherwise a charging spell is remembered until it pays. */
    public static void started(ServerPlayer player, long paidQi)
    {
        // A new start always drops any older pending entry, so a restarted channel cannot be
        // charged for the old one.
        PENDING.remove(player);
        if (paidQi > 0L)
            WorldRealmPressure.paidPlayerCast(player, paidQi);
        else CultivationCapability.get(player).ifPresent(data ->
        {
            if (data.isCharging())
                PENDING.put(player, data.getChargingSpellId());
        });
    }

    public static void tick(ServerPlayer player, Runnable controller)
    {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        String pending = PENDING.get(player);
        // A missing entry, a stopped channel or a changed spell drops the entry, but the
        // controller still runs.
        if (data == null || pending == null || !data.isCharging()
                || !pending.equals(data.getChargingSpellId()))
        {
            PENDING.remove(player);
            controller.run();
            return;
        }
        long before = data.getCurrentQi();
        controller.run();
        // The payment is the Qi drop across one controller run. For example, 500 falling to 470
        // charges for 30. The entry is then removed, so a channel is charged at most once.
        long paid = before - data.getCurrentQi();
        if (paid > 0L)
        {
            PENDING.remove(player);
            WorldRealmPressure.paidPlayerCast(player, paid);
        }
        else if (!data.isCharging())
            PENDING.remove(player);
    }
}
