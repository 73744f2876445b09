package com.teldavo.cultivation.cultivation.qi.consumer;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.equipment.RelicAccessoryRules;
import com.teldavo.cultivation.cultivation.race.InnateOriginRules;
import com.teldavo.cultivation.cultivation.DarkDaoRoutes;
import com.teldavo.cultivation.cultivation.CultivationProgressionRules;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.qi.IQiConsumer;
import javax.annotation.Nullable;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Wraps a player as an {@link IQiConsumer}: orbs fly to the chest and their Qi is absorbed
 * through the player's cultivation data (Qi first, then cultivation progress).
 */
public final class PlayerQiConsumer implements IQiConsumer {
    /** Base radius (blocks) at which a player pulls Qi orbs in. */
    public static final double ATTRACT_RADIUS = 14.0D;

    private final ServerPlayer player;
    private final CultivationData data;

    private PlayerQiConsumer(ServerPlayer player, CultivationData data) {
        this.player = player;
        this.data = data;
    }

    /** Null for a missing, dead or spectating player or one without cultivation data. */
    @Nullable
    public static PlayerQiConsumer wrap(ServerPlayer player) {
        if (player == null || !player.m_6084_() || player.m_5833_()) return null;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null) return null;
        return new PlayerQiConsumer(player, data);
    }

    public ServerPlayer player() {
        return player;
    }

    @Override
    public Vec3 position() {
        return player.m_20182_().m_82520_(0.0D, player.m_20192_() * 0.6D, 0.0D);
    }

    @Override
    public double attractRadius() {
        // Meditating beside a powered gathering array reaches farther.
        return ATTRACT_RADIUS + com.teldavo.cultivation.technology.GatheringArray.rangeBonus(player);
    }

    @Override
    public boolean wantsMore() {
        return data.getCurrentQi() < data.getMaxQi() || data.getCultivationProgress() < data.getMaxCultivation();
    }

    /**
     * An orb's Qi becomes cultivation at the player's efficiency per particle; the fraction is
     * carried (in millionths) to the next orb. The whole points count toward the lifetime
     * absorption; returns what the progress actually gained (a full bar takes none). The same rule
     * as a wandering cultivator's, so the two pay alike for the same loadout.
     */
    @Override
    public int receiveQi(QiElement element, int amount) {
        if (amount <= 0) return 0;
        // The player's client shows the element's absorb particles where the Qi goes in.
        Vec3 at = position();
        com.teldavo.cultivation.network.ModNetwork.CHANNEL.send(
                net.minecraftforge.network.PacketDistributor.PLAYER.with(() -> player),
                new com.teldavo.cultivation.network.QiAbsorbedPacket(at.f_82479_, at.f_82480_, at.f_82481_,
                        element == null ? 0 : element.ordinal()));
        double efficiency = cultivationEfficiencyPerParticleAverage(player, data, element);
        long before = data.getCultivationProgress();
        int whole = data.accumulateCultivationEfficiency(amount * efficiency);
        if (whole > 0) data.setTotalQiAbsorbed(data.getTotalQiAbsorbed() + whole);
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, data.getCultivationProgress() - before));
    }

    /** The factors that make up a player's cultivation gain per Qi particle. */
    public record CultivationEfficiencyBreakdown(boolean bonusesEnabled, SpiritRoot spiritRoot, double realmBase,
                                                 double rootBaseMultiplier, double rootEnvironmentMultiplier,
                                                 double techniqueMultiplier, double physiqueGeneralMultiplier,
                                                 double physiqueElementMultiplier, double routeFlatBonus,
                                                 double meditationFlatBonus, double outerMultiplier,
                                                 double companionPristineBonus) {
        /**
         * realm × root × environment × (technique + pristine) × physique (general, element), plus the
         * flat bonuses and the pristine one, times the outer factors (as a cultivator's and a maid's).
         */
        public double averagePerParticle() {
            if (!bonusesEnabled) return 0.0D;
            double eff = (realmBase * rootBaseMultiplier * rootEnvironmentMultiplier * (techniqueMultiplier + companionPristineBonus)
                    * physiqueGeneralMultiplier * physiqueElementMultiplier + routeFlatBonus + meditationFlatBonus
                    + companionPristineBonus) * outerMultiplier;
            return Double.isFinite(eff) ? Math.max(0.0D, eff) : 0.0D;
        }
    }

    /** Flat gain per particle while the player meditates. */
    static final double MEDITATION_FLAT_BONUS = 10.0D;

    /**
     * The breakdown for the player: nothing is gained without an equipped technique or with a
     * body that cannot cultivate (the realm base is then 0 and bonuses are off).
     */
    public static CultivationEfficiencyBreakdown cultivationEfficiencyBreakdown(ServerPlayer player, CultivationData data,
                                                                                QiElement element) {
        double base = com.teldavo.cultivation.cultivation.qi.PlayerQiAbsorptionHelper.baseAbsorbMultiplier(data);
        SpiritRoot root = data.getSpiritRoot();
        double outer = InnateOriginRules.cultivationMultiplier(player) * RelicAccessoryRules.cultivationMultiplier(player);
        return new CultivationEfficiencyBreakdown(base > 0.0D, root, base,
                SpiritRootBonusHelper.baseCultivationEfficiencyMultiplier(root),
                SpiritRootBonusHelper.environmentCultivationEfficiencyMultiplier(root, player.m_9236_(), player.m_20183_()),
                data.getAggregatedTechniqueBonus().qiAbsorbMult,
                data.getPhysique().bonus().qiAbsorbMult(),
                PhysiqueBonusHelper.qiAbsorbElementMultiplier(data.getPhysique(), element),
                DarkDaoRoutes.efficiency(data.getRace(), data.getFoundationDao(), data.getGoldenCoreDao()),
                data.isMeditating() ? MEDITATION_FLAT_BONUS : 0.0D,
                outer, com.teldavo.cultivation.cultivation.companion.CompanionPractice.pristine(data) ? 1.0D : 0.0D);
    }

    public static double cultivationEfficiencyPerParticleAverage(ServerPlayer player, CultivationData data,
                                                                 QiElement element) {
        return player == null || data == null ? 0.0D
                : cultivationEfficiencyBreakdown(player, data, element).averagePerParticle();
    }
}
