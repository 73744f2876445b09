package com.teldavo.cultivation.cultivation.qi.consumer;

import com.teldavo.cultivation.cultivation.CultivationCapability;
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
        return ATTRACT_RADIUS;
    }

    @Override
    public boolean wantsMore() {
        return data.getCurrentQi() < data.getMaxQi() || data.getCultivationProgress() < data.getMaxCultivation();
    }

    @Override
    public int receiveQi(QiElement element, int amount) {
        if (amount <= 0) return 0;
        return Math.max(0, data.absorbQi(amount, element));
    }
}
