/*
 * Target filters for glacier burial. Both public checks run baseEligible and then resolve owner
 * and target to ruling actors through SummonOwnerRules. They reject pairs with the same UUID and
 * require SoulStateHandler to allow the effect. They differ only in which SectCombatHandler check
 * follows: canTargetOffensiveEffect or canApplyOffensiveEffect.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class GlacierBurialTargetRules {
    private GlacierBurialTargetRules() {}

    public static boolean canTarget(ServerLevel level, @Nullable LivingEntity owner, @Nullable LivingEntity target) {
        if (!baseEligible(level, owner, target)) return false;
        LivingEntity actor = SummonOwnerRules.rulingActor(owner, level);
        LivingEntity victim = SummonOwnerRules.rulingActor(target, level);
        // The UUID check excludes cases where owner and target resolve to the same actor, such as
        // a summon and its owner, even though target != owner.
        return actor != null && victim != null && !actor.m_20148_().equals(victim.m_20148_())
                && SoulStateHandler.canOrdinaryAffect(actor, victim)
                && SectCombatHandler.canTargetOffensiveEffect(actor, victim);
    }

    public static boolean canApply(ServerLevel level, @Nullable LivingEntity owner, @Nullable LivingEntity target) {
        if (!baseEligible(level, owner, target)) return false;
        LivingEntity actor = SummonOwnerRules.rulingActor(owner, level);
        LivingEntity victim = SummonOwnerRules.rulingActor(target, level);
        return actor != null && victim != null && !actor.m_20148_().equals(victim.m_20148_())
                && SoulStateHandler.canOrdinaryAffect(actor, victim)
                && SectCombatHandler.canApplyOffensiveEffect(actor, victim);
    }

    /**
     * Rejects null arguments, self-targeting, a target with m_6084_ false or with m_213877_ or
     * m_5833_ true, players with m_7500_ or m_5833_, targets inside their own dome, and warded
     * targets.
     */
    private static boolean baseEligible(ServerLevel level, @Nullable LivingEntity owner, @Nullable LivingEntity target) {
        if (level == null || owner == null || target == null || target == owner || !target.m_6084_()
                || target.m_213877_() || target.m_5833_()) return false;
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) return false;
        if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(target)) return false;
        if (SpiritUnbindingHandler.isWarded(target)) return false;
        // An owned summon whose owner does not resolve in this level is rejected.
        return !(target instanceof OwnedSummon summon) || summon.owner(level) != null;
    }
}
