package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.item.QiSpringPillItem;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Qi Spring pills on a player: every tick each running tier loses one tick of its duration;
 * every twentieth tick (one shared settlement for all tiers, not one per tier) the tiers still
 * running restore their combined share of the maximum Qi.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class QiSpringPillHandler {
    private QiSpringPillHandler() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            tickPlayer(player);
        }
    }

    /** One tick of the player's Qi springs; returns the Qi restored (0 between settlements). */
    public static long tickPlayer(ServerPlayer player) {
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || !data.hasAnyQiSpringActive()) return 0L;
        int running = data.tickQiSpringDurations();
        if (!data.advanceQiSpringSettlement() || running == 0) return 0L;
        long amount = QiSpringPillItem.recoveryForTierActivity(
                ordinal -> (running & (1 << ordinal)) != 0, data.getMaxQi());
        return EquipmentQiRestorationHelper.restore(player, amount);
    }
}
