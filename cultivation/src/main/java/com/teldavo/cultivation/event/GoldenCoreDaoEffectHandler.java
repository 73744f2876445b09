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
@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = com.teldavo.cultivation.TeldavoCultivationMod.MODID)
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

    /** Persistent key: game time at which the Earth-Dao life save is ready again. */
    public static final String EARTH_SHIELD_READY_KEY = "teldavo_cultivation.earth_golden_core_shield_ready";
    /** Qi an Earth-Dao life save costs. */
    public static final long EARTH_SHIELD_QI_COST = 100L;
    /** Cooldown after an Earth-Dao life save (invented: five minutes). */
    public static final long EARTH_SHIELD_COOLDOWN_TICKS = 6_000L;

    /**
     * Earth Golden Core Dao: a lethal death is refused once per cooldown for a Qi payment. A death
     * inside an inner-world trial session is a trial outcome, never an Earth save: it is handed to
     * the trial manager, which cancels it, and no Qi or cooldown is spent.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onPlayerDeathPrevention(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (event == null || event.isCanceled()
                || !(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) return;
        if (com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager.wasTrialDeathHandled(player)) {
            event.setCanceled(true);
            return;
        }
        if (com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager.isTrialSessionActive(player)) {
            com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager.onLivingDeath(event);
            if (!event.isCanceled()) event.setCanceled(true);
            return;
        }
        com.teldavo.cultivation.cultivation.CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.getGoldenCoreDao() != GoldenCoreDao.EARTH) return;
        long now = player.m_9236_().m_46467_();
        net.minecraft.nbt.CompoundTag tag = player.getPersistentData();
        if (tag.m_128441_(EARTH_SHIELD_READY_KEY) && now < tag.m_128454_(EARTH_SHIELD_READY_KEY)) return;
        if (data.getCurrentQi() < EARTH_SHIELD_QI_COST || !data.consumeQi(EARTH_SHIELD_QI_COST)) return;
        event.setCanceled(true);
        tag.m_128356_(EARTH_SHIELD_READY_KEY, now + EARTH_SHIELD_COOLDOWN_TICKS);
        player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.2F));
        player.m_213846_(net.minecraft.network.chat.Component.m_237115_(
                "message.teldavo_cultivation.golden_core.earth_shield_triggered"));
    }
}
