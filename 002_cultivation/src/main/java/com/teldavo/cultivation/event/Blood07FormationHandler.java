/*
 * Runs a 200-tick channel that pays qi and health once per second, then launches a blood artifact
 * entity. beginChannel either cancels an active sea, refusing to start, or marks the sea spell as
 * charging with no charged qi. tickChannel must be called each tick while charging: it counts
 * ticks, takes the cost every 20 ticks and cancels when it cannot be paid. At tick 200 it launches
 * the artifact. Each change to charging state is synced to the client.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.HeavenRefiningBloodArtifactEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;
import com.teldavo.cultivation.registry.ModEntities;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public final class Blood07FormationHandler {
    public static final int CHANNEL_TICKS = 200;
    public static final int QI_PER_SECOND = 100;
    /**
     * Qi is 100 per second over 10 seconds, 1000 in all; health rises by one each second,
     * 1+2+...+10 = 55.
     */
    public static final int TOTAL_QI_COST = QI_PER_SECOND * 10;
    public static final int TOTAL_HEALTH_COST = 55;

    private Blood07FormationHandler() {
    }

    public static boolean beginChannel(ServerPlayer player, CultivationData data) {
        if (player == null || data == null) {
            return false;
        }
        // An active sea makes this call a cancel: the sea is finished and no channel starts.
        SeaOfOverwhelmingBloodEntity active = Blood03DomainHandler.activeSea(player);
        if (active != null) {
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            Blood03DomainHandler.finishSea(active, AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
            player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sea_of_overwhelming_blood.cancelled"), true);
            return false;
        }
        if (TimeStasisHandler.isEntityStopped(player) || SpiritLockHandler.isEntityLocked(player)) {
            return false;
        }
        data.setChargingSpellId(Spell.SEA_OF_OVERWHELMING_BLOOD.id());
        data.setChargedQi(0L);
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sea_of_overwhelming_blood.channel_started"), true);
        return true;
    }

    public static void tickChannel(ServerPlayer player, CultivationData data) {
        if (TimeStasisHandler.isEntityStopped(player)) {
            return;
        }
        // While the player is stopped the tick counter does not advance, so the channel pauses
        // instead of failing.
        data.incrementChargingTicks();
        int ticks = data.getChargingTicks();
        // Second n costs 100 qi and n health, and health must stay above n; at second 7 the player
        // needs more than 7 health, so this cost never brings health to zero.
        if (ticks % 20 == 0) {
            int second = Math.min(10, ticks / 20);
            if (data.getCurrentQi() < QI_PER_SECOND || player.m_21223_() <= second) {
                cancel(player, data, "message.teldavo_cultivation.sea_of_overwhelming_blood.channel_insufficient");
                return;
            }
            data.setCurrentQi(data.getCurrentQi() - QI_PER_SECOND);
            player.m_21153_(player.m_21223_() - second);
            // Charged qi holds the running total, for example 300 after the third second.
            data.setChargedQi((long) second * QI_PER_SECOND);
        }
        // At tick 200 the tenth payment has already been taken above, and charging is cleared
        // before the launch.
        if (ticks >= CHANNEL_TICKS) {
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            launchArtifact(player);
            return;
        }
        CapabilityEvents.syncToClient(player);
    }

    public static void releaseEarly(ServerPlayer player, CultivationData data) {
        cancel(player, data, "message.teldavo_cultivation.sea_of_overwhelming_blood.channel_released");
    }

    private static void cancel(ServerPlayer player, CultivationData data, String messageKey) {
        data.clearCharging();
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237115_(messageKey), true);
    }

    /**
     * The artifact is placed 1.65 blocks along the normalized look vector from the player, at
     * m_20188_ minus 0.18. It moves at 2.15 times that vector and is configured with the player
     * and a random int.
     */
    public static boolean launchArtifact(ServerPlayer player) {
        HeavenRefiningBloodArtifactEntity artifact = (HeavenRefiningBloodArtifactEntity) ((EntityType<?>) ModEntities.HEAVEN_REFINING_BLOOD_ARTIFACT.get())
                .m_20615_(player.m_284548_());
        if (artifact == null) {
            return false;
        }
        Vec3 look = player.m_20154_().m_82541_();
        artifact.configure(player, player.m_217043_().m_188502_());
        artifact.m_6034_(
                player.m_20185_() + look.f_82479_ * 1.65D,
                player.m_20188_() - 0.18D + look.f_82480_ * 1.65D,
                player.m_20189_() + look.f_82481_ * 1.65D);
        artifact.m_20256_(look.m_82490_(2.15D));
        // When the level rejects the entity, false is returned with no sound or message;
        // tickChannel ignores this result.
        if (!player.m_284548_().m_7967_(artifact)) {
            return false;
        }
        SeaFormationSoundDirector.play(player.m_284548_(), player.m_20182_(), SeaFormationSoundDirector.Cue.DEPLOY);
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sea_of_overwhelming_blood.artifact_launched"), true);
        return true;
    }
}
