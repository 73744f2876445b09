package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.DarkDaoRoutes;
import com.teldavo.cultivation.cultivation.GoldenCoreDaoBonusHelper;
import com.teldavo.cultivation.cultivation.LooseImmortalBonusHelper;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.equipment.EquipmentQiRestorationHelper;
import com.teldavo.cultivation.cultivation.race.Race;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A player's natural Qi recovery, once a second (every twentieth tick): the Qi sea's share, the
 * dark dao routes and the loose-immortal bonus, doubled for a chaos body, then the golden-core
 * multiplier (not for demons) and last the realm-pressure penalty. Nothing is recovered while a
 * sustained domain (Ice Domain) holds the player's recovery, under a spirit lock or in stasis.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class QiSeaRecoveryHandler {
    private QiSeaRecoveryHandler() {}

    static final int RECOVERY_INTERVAL_TICKS = 20;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % RECOVERY_INTERVAL_TICKS != 0 || !player.m_6084_()) return;
        if (SustainedDomainCoordinator.blocksNaturalQiRecovery(player)
                || SpiritLockHandler.isEntityLocked(player)
                || TimeStasisHandler.isEntityStopped(player)) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.isSoulState()) return;
        long recovery = recoveryPerSecond(player, data);
        if (recovery > 0L) EquipmentQiRestorationHelper.restore(player, recovery);
    }

    static long recoveryPerSecond(ServerPlayer player, CultivationData data) {
        long recovery = ZhenyuanBonusHelper.qiSeaRecoveryPerSecond(data)
                + DarkDaoRoutes.recovery(data.getRace(), data.getFoundationDao(), data.getGoldenCoreDao())
                + LooseImmortalBonusHelper.qiRecoveryPerSecondBonus(player);
        if (data.getPhysique() == Physique.CHAOS_BODY) recovery *= 2L;
        if (data.getRace() != Race.DEMON) {
            recovery = GoldenCoreDaoBonusHelper.applyQiRecoveryMultiplier(player, data.getGoldenCoreDao(), recovery);
        }
        return RealmPressureHandler.applyQiRecoveryPenalty(player, recovery);
    }
}
