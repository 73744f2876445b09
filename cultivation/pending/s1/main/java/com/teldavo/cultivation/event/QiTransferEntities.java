package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.beast.BeastCapability;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/**
 * Qi flowing into an entity's cultivation: what an entity receives (from shared meditation, a
 * spirit herb, ...) is credited to its cultivation progress (a beast's accumulated Qi), and a
 * wisp shows the inflow.
 */
public final class QiTransferEntities {
    private QiTransferEntities() {}

    /** Credits amount to the entity's cultivation; returns what was actually credited. */
    public static long receive(LivingEntity entity, long amount) {
        if (entity == null || amount <= 0L || entity.m_9236_().f_46443_) return 0L;
        long credited = CultivationCapability.get(entity)
                .map(data -> data.addCultivationProgressAccounted(amount)).orElse(-1L);
        if (credited < 0L) {
            credited = BeastCapability.get(entity).map(beast -> {
                long before = beast.getQiAccumulated();
                beast.addQi(amount);
                return beast.getQiAccumulated() - before;
            }).orElse(0L);
        }
        if (credited > 0L && entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123789_, entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.6D,
                    entity.m_20189_(), 3, 0.25D, 0.3D, 0.25D, 0.01D);
        }
        return credited;
    }
}
