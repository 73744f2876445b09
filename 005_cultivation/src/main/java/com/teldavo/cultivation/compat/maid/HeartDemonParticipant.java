/*
 * Routes each heart-demon trial step to the code that owns the trialed entity. A ServerPlayer goes
 * through InnerWorldTrialManager, and every other living entity goes through MaidHeartTrial, so
 * callers can run one trial flow for players and maids alike.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.trial.InnerWorldTrialManager;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class HeartDemonParticipant {
    private HeartDemonParticipant() {}

    /**
     * Tells whether this demon may act as the controller of the entity's trial.
     */
    public static boolean authority(LivingEntity trialed,
                                    WanderingCultivatorEntity demon) {
        return trialed instanceof ServerPlayer player
            ? InnerWorldTrialManager.hasQuestionHeartControllerAuthority(player, demon)
            : MaidHeartTrial.authority(trialed, demon);
    }

    /**
     * For a non-player, this returns the same MaidHeartTrial.authority check used by authority.
     */
    public static boolean active(LivingEntity trialed,
                                 WanderingCultivatorEntity demon) {
        return trialed instanceof ServerPlayer player
            ? InnerWorldTrialManager.isActiveQuestionHeartController(player, demon)
            : MaidHeartTrial.authority(trialed, demon);
    }

    public static void boundary(LivingEntity trialed,
                                WanderingCultivatorEntity demon) {
        if (trialed instanceof ServerPlayer player) {
            InnerWorldTrialManager.enforceHeartDemonBoundary(player, demon);
        } else {
            MaidHeartTrial.boundary(trialed, demon);
        }
    }

    /**
     * A player receives the text directly, either in chat or on the action bar as the flag
     * selects; any other entity passes it on to MaidHeartTrial.
     */
    public static void message(LivingEntity trialed,
                               Component text,
                               boolean actionBar) {
        if (trialed instanceof ServerPlayer player) {
            player.m_5661_(text, actionBar);
        } else {
            MaidHeartTrial.message(trialed, text, actionBar);
        }
    }

    public static void defeated(LivingEntity trialed,
                                WanderingCultivatorEntity demon) {
        if (trialed instanceof ServerPlayer player) {
            InnerWorldTrialManager.onQuestionHeartDemonDefeated(player, demon);
        } else {
            MaidHeartTrial.defeated(trialed, demon);
        }
    }

    /**
     * Reports whether the success was recorded; finish is the separate step that wraps the success
     * up.
     */
    public static boolean commit(LivingEntity trialed,
                                 WanderingCultivatorEntity demon) {
        return trialed instanceof ServerPlayer player
            ? InnerWorldTrialManager.commitQuestionHeartSuccess(player, demon)
            : MaidHeartTrial.commit(trialed, demon);
    }

    public static void finish(LivingEntity trialed,
                              WanderingCultivatorEntity demon) {
        if (trialed instanceof ServerPlayer player) {
            InnerWorldTrialManager.finishQuestionHeartSuccess(player, demon);
        } else {
            MaidHeartTrial.finish(trialed, demon);
        }
    }
}
