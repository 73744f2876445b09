package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Qingdi Longevity, the wood technique of unending life. While it is equipped (a player's
 * technique loadout, an NPC's loadout) it sustains the body: once a second a wounded holder heals
 * {@link #HEAL_PER_SECOND} for {@link #HEAL_QI_COST} qi. Once per {@link #REBIRTH_COOLDOWN_TICKS}
 * it turns a killing blow into a rebirth: the holder lives on at half its health and pays
 * {@link #REBIRTH_QI_SHARE} of its qi pool. Damage that no save may prevent
 * ({@link LethalSaveDamageRules#canPrevent}) is never turned.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class QingdiLongevityHandler {
    static final float HEAL_PER_SECOND = 2.0F;
    static final long HEAL_QI_COST = 5L;
    static final int REBIRTH_COOLDOWN_TICKS = 6_000;
    static final float REBIRTH_HEALTH_SHARE = 0.5F;
    static final double REBIRTH_QI_SHARE = 0.3D;
    /** Persistent-data key: the game time from which the next rebirth is ready. */
    static final String REBIRTH_READY_KEY = "teldavo_cultivation.qingdi_rebirth_ready";

    private QingdiLongevityHandler() {
    }

    /** Whether the body holds Qingdi Longevity in its equipped techniques. */
    public static boolean isEquipped(LivingEntity entity) {
        if (entity instanceof WanderingCultivatorEntity npc) {
            return npc.getTechniqueIds().contains(Technique.QINGDI_LONGEVITY.id());
        }
        return entity != null && CultivationCapability.get(entity)
                .map(data -> data.isTechniqueEquipped(Technique.QINGDI_LONGEVITY.id())).orElse(false);
    }

    /** One NPC tick of the sustain (acts on whole seconds of the NPC's age). */
    public static void tickNpc(WanderingCultivatorEntity npc) {
        if (npc == null || npc.m_9236_().f_46443_ || !npc.m_6084_() || npc.f_19797_ % 20 != 0 || !isEquipped(npc)) return;
        if (npc.m_21223_() >= npc.m_21233_() || npc.getCurrentQi() < HEAL_QI_COST) return;
        npc.setCurrentQi(npc.getCurrentQi() - HEAL_QI_COST);
        npc.m_5634_(HEAL_PER_SECOND);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || !player.m_6084_() || player.f_19797_ % 20 != 0 || player.m_21223_() >= player.m_21233_()) return;
        CultivationData data = CultivationCapability.get(player).orElse(null);
        if (data == null || data.isSoulState() || !data.isTechniqueEquipped(Technique.QINGDI_LONGEVITY.id())) return;
        if (!data.consumeQi(HEAL_QI_COST)) return;
        player.m_5634_(HEAL_PER_SECOND);
        CapabilityEvents.syncToClient(player);
    }

    /**
     * A killing blow on an equipped body becomes a rebirth when the rebirth is ready and the qi
     * pays for it; true when the body was reborn (the caller cancels the blow).
     */
    public static boolean tryRebirth(LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_ || !isEquipped(target)) return false;
        long now = target.m_9236_().m_46467_();
        if (now < target.getPersistentData().m_128454_(REBIRTH_READY_KEY)) return false;
        if (target instanceof WanderingCultivatorEntity npc) {
            if (npc.isNpcSoulState()) return false;
            long cost = (long) Math.ceil(npc.getMaxQi() * REBIRTH_QI_SHARE);
            if (npc.getCurrentQi() < cost) return false;
            npc.setCurrentQi(npc.getCurrentQi() - cost);
        } else {
            CultivationData data = CultivationCapability.get(target).orElse(null);
            if (data == null || data.isSoulState()) return false;
            long cost = (long) Math.ceil(data.getMaxQi() * REBIRTH_QI_SHARE);
            if (!data.consumeQi(cost)) return false;
        }
        target.getPersistentData().m_128356_(REBIRTH_READY_KEY, now + REBIRTH_COOLDOWN_TICKS);
        target.m_21153_(Math.max(1.0F, target.m_21233_() * REBIRTH_HEALTH_SHARE));
        if (target instanceof ServerPlayer player) {
            CapabilityEvents.syncToClient(player);
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.qingdi_longevity.rebirth"), true);
        }
        return true;
    }

    /** The NPC death path's rebirth: only for blows a save may prevent. */
    public static boolean tryRebirthFromDeath(WanderingCultivatorEntity npc, DamageSource source) {
        return LethalSaveDamageRules.canPrevent(source) && tryRebirth(npc);
    }

    /** A player's death that Qingdi turns into a rebirth is canceled. */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        if (LethalSaveDamageRules.canPrevent(event.getSource()) && tryRebirth(player)) {
            event.setCanceled(true);
        }
    }
}
