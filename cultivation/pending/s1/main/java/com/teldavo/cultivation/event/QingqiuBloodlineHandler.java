package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.entity.BeastCombatant;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The Qingqiu fox bloodline guards its bearer with its tails: a beast of that lineage gains
 * max health with its realm (+10 % per major rank). Applying is idempotent: the bonus is
 * computed from the unbonused base kept in the entity's data, so repeated applies never stack.
 */
public final class QingqiuBloodlineHandler {
    private QingqiuBloodlineHandler() {}

    private static final String BASE_KEY = "TeldavoQingqiuHealthBase";

    public static double healthMultiplier(int majorRank) {
        return 1.0D + 0.1D * Math.max(0, majorRank);
    }

    public static boolean apply(LivingEntity entity) {
        if (!(entity instanceof BeastCombatant beast) || beast.beastLineage() != BeastLineage.QINGQIU_FOX) return false;
        AttributeInstance health = entity.m_21051_(Attributes.f_22276_);
        if (health == null) return false;
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128441_(BASE_KEY)) data.m_128347_(BASE_KEY, health.m_22115_());
        int rank = beast.getRealm() == null ? 0 : beast.getRealm().majorRank();
        health.m_22100_(data.m_128459_(BASE_KEY) * healthMultiplier(rank));
        if (entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
        return true;
    }
}
