/*
 * Applies Dao route effects for demon-race server players and wandering cultivator NPCs through
 * Forge event handlers. routes resolves an entity's foundation and golden core Dao and returns
 * null when the entity doesn't qualify, and every handler stops on null. tick gives periodic
 * restoration, damage and kill return value to the attacker, and revive cancels a death under a
 * cooldown kept in the entity's persistent data. restoreQi is shared by these handlers: it adds Qi
 * as a fraction of max Qi, through the capability plus a client sync for players or through addQi
 * for NPCs.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.FoundationDao;
import com.teldavo.cultivation.cultivation.GoldenCoreDao;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation")
public final class BeastDaoEffectHandler {

    /**
     * Persistent-data key storing the game time before which revive refuses to fire again.
     */
    private static final String REVIVE_AT = "teldavo_cultivation:beast_dao_revive_at";

    private BeastDaoEffectHandler() {
    }

    /**
     * Bundles both routes so each handler reads them from one lookup.
     */
    private record Routes(FoundationDao foundation, GoldenCoreDao core) {
    }

    /**
     * Null for other entity types, a missing capability, a non-demon race or soul state. Player
     * routes are masked to NONE below realm ordinals 2 and 3, while NPC routes are returned
     * unfiltered.
     */
    private static Routes routes(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            CultivationData data = CultivationCapability.get(player).orElse(null);
            if (data == null || data.getRace() != Race.DEMON || data.isSoulState()) return null;
            // Dao routes only take effect once the matching realm has been reached
            return new Routes(
                    data.getRealm().ordinal() >= 2
                            ? data.getFoundationDao()
                            : FoundationDao.NONE,
                    data.getRealm().ordinal() >= 3
                            ? data.getGoldenCoreDao()
                            : GoldenCoreDao.NONE);
        }
        if (entity instanceof WanderingCultivatorEntity npc) {
            if (npc.race() != Race.DEMON || npc.isNpcSoulState()) return null;
            return new Routes(npc.getFoundationDao(), npc.getGoldenCoreDao());
        }
        return null;
    }

    /**
     * Adds the rounded ratio of max Qi, so a max of 500 with 0.02 adds 10.
     */
    private static void restoreQi(LivingEntity entity, double ratio) {
        if (entity instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                data.setCurrentQi(data.getCurrentQi() + Math.round(data.getMaxQi() * ratio));
                CapabilityEvents.syncToClient(player);
            });
        } else if (entity instanceof WanderingCultivatorEntity npc) {
            npc.addQi(Math.round(npc.getMaxQi() * ratio));
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Runs only on every 20th value of f_19797_, and is skipped when f_46443_ is set, m_6084_
        // is false or the entity is time-stopped.
        if (entity.m_9236_().f_46443_ || !entity.m_6084_() || entity.f_19797_ % 20 != 0
                || TimeStasisHandler.isEntityStopped(entity)) return;
        Routes routes = routes(entity);
        if (routes == null) return;
        // HEAVEN takes precedence, and EARTH applies only while m_20096_ is true. With m_21233_ at
        // 40, a HEAVEN pulse passes 2.0 to m_5634_.
        if (routes.core == GoldenCoreDao.HEAVEN) {
            entity.m_5634_(entity.m_21233_() * 0.05F);
            restoreQi(entity, 0.02);
        } else if (routes.core == GoldenCoreDao.EARTH && entity.m_20096_()) {
            entity.m_5634_(entity.m_21233_() * 0.03F);
            restoreQi(entity, 0.01);
        }
    }

    /**
     * LOWEST priority lets this handler see the amount left by other handlers, and canceled or
     * non-positive events are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0.0F
                || !(SoulStateHandler.resolveDamageActor(event.getSource()) instanceof LivingEntity attacker)
                || attacker == event.getEntity()) return;
        Routes routes = routes(attacker);
        if (routes == null) return;
        if (!SoulStateHandler.canOrdinaryAffect(attacker, event.getEntity())
                || !SectCombatHandler.canApplyOffensiveEffect(attacker, event.getEntity())) return;
        // A BLOOD core gives 8% and overrides the BLOOD foundation's 4%.
        float ratio = routes.core == GoldenCoreDao.BLOOD
                ? 0.08F
                : (routes.foundation == FoundationDao.BLOOD ? 0.04F : 0.0F);
        if (ratio > 0.0F) {
            // Capping at the target's m_21223_ ignores overkill, so 30 damage against 10 yields 10
            // × 0.08 = 0.8.
            float dealt = Math.min(event.getAmount(), event.getEntity().m_21223_());
            attacker.m_5634_(dealt * ratio);
        }
    }

    /**
     * HIGHEST priority cancels the death before later listeners act. Sources tagged f_268738_ are
     * never revived.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void revive(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        Routes routes = routes(entity);
        if (event.isCanceled() || routes == null || routes.core != GoldenCoreDao.HEAVEN
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)) return;
        long now = entity.m_9236_().m_46467_();
        // The entity stays dead while now is earlier than the stored time, and a revive sets the
        // next allowed time 6000 ticks ahead.
        if (entity.getPersistentData().m_128454_(REVIVE_AT) > now) return;
        entity.getPersistentData().m_128356_(REVIVE_AT, now + 6000L);
        event.setCanceled(true);
        // Uses 30% of m_21233_ with a floor of 1.0, so a value of 20 gives 6.0.
        entity.m_21153_(Math.max(1.0F, entity.m_21233_() * 0.3F));
        entity.m_20095_();
        entity.f_19802_ = 20;
        if (entity instanceof ServerPlayer player) {
            CultivationCapability.get(player).ifPresent(data -> {
                data.setCurrentQi(Math.round(data.getMaxQi() * 0.3));
                CapabilityEvents.syncToClient(player);
                player.m_5661_(Component.m_237115_(
                        "progression.teldavo_cultivation.beast_rebirth"), false);
            });
        } else if (entity instanceof WanderingCultivatorEntity npc) {
            // Empties NPC Qi and then restores 30%, which matches the player branch that sets Qi
            // directly to 30% of max.
            npc.deductQi(npc.getCurrentQi());
            restoreQi(entity, 0.3);
        }
        entity.m_9236_().m_7605_(entity, (byte) 35);
    }

    /**
     * receiveCanceled lets this handler run after revive cancels the event, and
     * CommittedDeathLedger.mayStillCommit decides whether to continue.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void kill(LivingDeathEvent event) {
        if (!CommittedDeathLedger.mayStillCommit(event)
                || !(SoulStateHandler.resolveDamageActor(event.getSource()) instanceof LivingEntity attacker)
                || attacker == event.getEntity()) return;
        Routes routes = routes(attacker);
        if (routes == null) return;
        // Deaths already marked committed skip the canOrdinaryAffect check.
        if (!CommittedDeathLedger.isMarkedCommitted(event)
                && !SoulStateHandler.canOrdinaryAffect(attacker, event.getEntity())) return;
        if (!SectCombatHandler.canTargetOffensiveEffect(attacker, event.getEntity())) return;
        if (routes.core != GoldenCoreDao.BLOOD && routes.foundation != FoundationDao.BLOOD) return;
        // The ledger defers the reward, so the runnable rechecks m_6084_. A BLOOD core gives 10%
        // of m_21233_ plus 5% Qi, and a BLOOD foundation alone gives 5%.
        CommittedDeathLedger.deferReward(event, event.getEntity(), () -> {
            if (!attacker.m_6084_()) return;
            if (routes.core == GoldenCoreDao.BLOOD) {
                attacker.m_5634_(attacker.m_21233_() * 0.1F);
                restoreQi(attacker, 0.05);
            } else {
                attacker.m_5634_(attacker.m_21233_() * 0.05F);
            }
        });
    }
}
