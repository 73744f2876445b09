package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

/**
 * Effects of the Golden Core Dao a cultivator formed. The Heaven Dao adds true damage: after
 * every other ruling on a hit has settled, a Heaven-Dao attacker's hit deals a further tenth of
 * its damage (at least 1), which no armour or reduction applies to.
 */
public final class GoldenCoreDaoEffectHandler {
    private GoldenCoreDaoEffectHandler() {}

    static final float HEAVEN_TRUE_DAMAGE_SHARE = 0.1F;

    public static float heavenTrueDamage(float settledDamage) {
        return settledDamage <= 0.0F ? 0.0F : Math.max(1.0F, settledDamage * HEAVEN_TRUE_DAMAGE_SHARE);
    }

    public static void appendHeavenTrueDamageAfterBaseRuling(LivingDamageEvent event) {
        if (event == null || event.isCanceled() || event.getAmount() <= 0.0F) return;
        LivingEntity target = event.getEntity();
        LivingEntity attacker = CombatAttackerResolver.resolve(target.m_9236_(), event.getSource());
        if (attacker == null || attacker == target) return;
        boolean heaven = CultivationCapability.get(attacker)
                .map(data -> data.getGoldenCoreDao() == GoldenCoreDao.HEAVEN).orElse(false);
        if (heaven) event.setAmount(event.getAmount() + heavenTrueDamage(event.getAmount()));
    }
}
