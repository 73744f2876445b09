/*
 * Decides who may fight, steer and finish a heart-demon trial, whether the trial's participant is
 * a server player or a maid companion. Player cases go to InnerWorldTrialManager and the others to
 * MaidHeartTrial. combatant is the shared gate: damageActor filters hits through it, and
 * assistedHit turns a helper's hit into an 80-tick threat window stored on the demon. combatTarget
 * keeps the demon on that helper only while the window lasts.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.summon.SummonOwnerRules;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Heart-demon participant policy for players and maid companions. */
public final class HeartDemonParticipant {
    private HeartDemonParticipant() {
    }

    /**
     * An actor qualifies when it is the active participant itself, or a player whom MaidHeartTrial
     * accepts as a helper to a non-player participant; a missing actor or participant never
     * qualifies.
     */
    public static boolean combatant(LivingEntity actor, WanderingCultivatorEntity demon) {
        LivingEntity participant = demon.serverHeartDemonParticipant();
        return actor != null && participant != null && active(participant, demon) && (actor == participant
                || actor instanceof ServerPlayer player && !(participant instanceof ServerPlayer)
                && MaidHeartTrial.helper(player, participant, demon));
    }

    public static LivingEntity damageActor(Entity source, WanderingCultivatorEntity demon) {
        LivingEntity participant = demon.serverHeartDemonParticipant();
        // For a player participant, the direct damage source must itself be the actor; otherwise
        // SummonOwnerRules resolves the actor, which needs a server level and yields null
        // elsewhere.
        LivingEntity actor = participant instanceof ServerPlayer ? source instanceof LivingEntity living
                ? living : null : demon.m_9236_() instanceof ServerLevel level
                ? SummonOwnerRules.combatActor(source, level) : null;
        return combatant(actor, demon) ? actor : null;
    }

    public static void assistedHit(LivingEntity actor, WanderingCultivatorEntity demon) {
        // The participant's own hits and hits by non-combatants leave the demon's target
        // unchanged.
        if (actor == demon.serverHeartDemonParticipant() || !combatant(actor, demon)) return;
        demon.getPersistentData().m_128356_("MaidHelperThreatUntil", demon.m_9236_().m_46467_() + 80);
        demon.m_6710_(actor);
    }

    public static LivingEntity combatTarget(WanderingCultivatorEntity demon, LivingEntity participant) {
        LivingEntity target = demon.m_5448_();
        // A missing window reads as 0, so the demon falls back to the participant. Example: a
        // helper hit at game time 1000 sets the deadline to 1080; the helper stays the target
        // through time 1079, and the participant is chosen from 1080 on.
        return target != participant && combatant(target, demon)
                && demon.getPersistentData().m_128454_("MaidHelperThreatUntil") > demon.m_9236_().m_46467_()
                ? target : participant;
    }

    public static boolean authority(LivingEntity actor, WanderingCultivatorEntity demon) {
        return actor instanceof ServerPlayer player
                ? InnerWorldTrialManager.hasQuestionHeartControllerAuthority(player, demon)
                : MaidHeartTrial.authority(actor, demon);
    }

    public static boolean active(LivingEntity actor, WanderingCultivatorEntity demon) {
        // For a player, being the active controller is a separate check from having authority; for
        // a maid, both checks use MaidHeartTrial.authority.
        return actor instanceof ServerPlayer player
                ? InnerWorldTrialManager.isActiveQuestionHeartController(player, demon)
                : MaidHeartTrial.authority(actor, demon);
    }

    public static void boundary(LivingEntity actor, WanderingCultivatorEntity demon) {
        if (actor instanceof ServerPlayer player) InnerWorldTrialManager.enforceHeartDemonBoundary(player, demon);
        else MaidHeartTrial.boundary(actor, demon);
    }

    public static void message(LivingEntity actor, Component text, boolean actionBar) {
        if (actor instanceof ServerPlayer player) player.m_5661_(text, actionBar);
        else MaidHeartTrial.message(actor, text, actionBar);
    }

    public static void defeated(LivingEntity actor, WanderingCultivatorEntity demon) {
        if (actor instanceof ServerPlayer player) InnerWorldTrialManager.onQuestionHeartDemonDefeated(player, demon);
        else MaidHeartTrial.defeated(actor, demon);
    }

    public static boolean commit(LivingEntity actor, WanderingCultivatorEntity demon) {
        return actor instanceof ServerPlayer player
                ? InnerWorldTrialManager.commitQuestionHeartSuccess(player, demon)
                : MaidHeartTrial.commit(actor, demon);
    }

    public static void finish(LivingEntity actor, WanderingCultivatorEntity demon) {
        if (actor instanceof ServerPlayer player) InnerWorldTrialManager.finishQuestionHeartSuccess(player, demon);
        else MaidHeartTrial.finish(actor, demon);
    }
}
