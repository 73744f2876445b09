package com.teldavo.cultivation.event;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The sect's rule on harm between its own: members of one sect do not turn offensive effects on
 * each other while the actor keeps its same-sect immunity (the default for every member), unless
 * one side's sect has marked the other as its enemy. Nobody targets itself offensively.
 */
@Mod.EventBusSubscriber(modid = TeldavoCultivationMod.MODID)
public final class SectCombatHandler {
    private SectCombatHandler() {
    }

    /**
     * Whether the actor may choose the target for an offensive effect. With no actor or no target
     * there is no sect to protect; on the client there is no sect authority, so nothing is refused
     * there.
     */
    public static boolean canTargetOffensiveEffect(Entity actor, Entity target) {
        if (actor == null || target == null) {
            return true;
        }
        if (actor == target || actor.m_20148_().equals(target.m_20148_())) {
            return false;
        }
        if (!(actor.m_9236_() instanceof ServerLevel level)) {
            return true;
        }
        SectSavedData sects = SectSavedData.get(level);
        return !sects.sameSect(actor, target)
                || sects.hasEnemyRelation(actor, target)
                || sects.canStartSameSectDamage(actor);
    }

    /**
     * Whether the offensive effect may land on the target now: the targeting rule, checked again
     * at the moment of application, on a target that is still there and alive.
     */
    public static boolean canApplyOffensiveEffect(Entity actor, Entity target) {
        if (target != null && (target.m_213877_() || !target.m_6084_())) {
            return false;
        }
        return canTargetOffensiveEffect(actor, target);
    }

    /**
     * A player's direct attack on a fellow member is stopped before it lands while the player
     * keeps same-sect immunity. (NPCs pick their targets under the same rule before they attack.)
     */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        if (event.isCanceled() || victim.m_9236_().f_46443_ || event.getSource() == null) {
            return;
        }
        if (SoulStateHandler.resolveDamageActor(event.getSource()) instanceof Player attacker
                && attacker != victim && !canApplyOffensiveEffect(attacker, victim)) {
            event.setCanceled(true);
        }
    }
}
