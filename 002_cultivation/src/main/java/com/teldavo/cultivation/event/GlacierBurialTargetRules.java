/*
 * Decides whether a caster may target a victim with glacier burial (canTarget) or apply it to that
 * victim (canApply). Both methods first run baseEligible on the raw entities. Each side is then
 * resolved through SummonOwnerRules.rulingActor, the call is refused when both resolve to the same
 * UUID, and SoulStateHandler.canOrdinaryAffect must pass. The two methods differ only in the final
 * sect check, which is either the targeting or the applying variant for offensive effects.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.summon.OwnedSummon;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Victim eligibility for glacier burial. A summon victim is eligible only
 * while its owner can be resolved.
 */
public final class GlacierBurialTargetRules {
    private GlacierBurialTargetRules() {
    }

    public static boolean canTarget(ServerLevel level,
                                    @Nullable LivingEntity caster,
                                    @Nullable LivingEntity victim) {
        if (!baseEligible(level, caster, victim)) {
            return false;
        }
        // The self-check compares the resolved actors, so two entities that resolve to one actor
        // cannot affect each other.
        LivingEntity actor = SummonOwnerRules.rulingActor(caster, level);
        LivingEntity ethicalVictim = SummonOwnerRules.rulingActor(victim, level);
        return actor != null && ethicalVictim != null
                && !actor.m_20148_().equals(ethicalVictim.m_20148_())
                && SoulStateHandler.canOrdinaryAffect(actor, ethicalVictim)
                && SectCombatHandler.canTargetOffensiveEffect(actor, ethicalVictim);
    }

    public static boolean canApply(ServerLevel level,
                                   @Nullable LivingEntity caster,
                                   @Nullable LivingEntity victim) {
        if (!baseEligible(level, caster, victim)) {
            return false;
        }
        LivingEntity actor = SummonOwnerRules.rulingActor(caster, level);
        LivingEntity ethicalVictim = SummonOwnerRules.rulingActor(victim, level);
        return actor != null && ethicalVictim != null
                && !actor.m_20148_().equals(ethicalVictim.m_20148_())
                && SoulStateHandler.canOrdinaryAffect(actor, ethicalVictim)
                && SectCombatHandler.canApplyOffensiveEffect(actor, ethicalVictim);
    }

    private static boolean baseEligible(ServerLevel level,
                                        @Nullable LivingEntity caster,
                                        @Nullable LivingEntity victim) {
        // Rejects missing inputs, a caster targeting itself, and a victim that fails m_6084_ or
        // passes m_213877_ or m_5833_.
        if (level == null || caster == null || victim == null
                || victim == caster || !victim.m_6084_()
                || victim.m_213877_() || victim.m_5833_()) {
            return false;
        }
        // Players for whom m_7500_ or m_5833_ holds are never valid victims.
        if (victim instanceof Player player
                && (player.m_7500_() || player.m_5833_())) {
            return false;
        }
        // Victims inside the caster's own dome are protected.
        if (SectProtectionDomeHandler.isEntityProtectedByOwnDome(victim, caster)) {
            return false;
        }
        if (SpiritUnbindingHandler.isWarded(victim)) {
            return false;
        }
        return !(victim instanceof OwnedSummon summon) || summon.owner(level) != null;
    }
}
