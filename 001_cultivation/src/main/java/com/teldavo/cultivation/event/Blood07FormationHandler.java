/*
 * Runs a timed channel for the Sea of Overwhelming Blood spell. beginChannel either retracts an
 * existing sea or starts charging in the caster's CultivationData. tickChannel must then be called
 * each tick: every 20 ticks it takes qi and a rising amount of health, and at CHANNEL_TICKS it
 * clears the charge and launches the artifact. An early release or a shortage cancels through one
 * shared path that clears the charge, syncs the client and shows a message.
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

/**
 * 血海诀 07：吟唱期间每秒消耗真元与生命，吟唱成熟后发射炼天血器；已有血海时再次施放则收回血海。
 */
public final class Blood07FormationHandler {
    /**
     * 200 ticks is ten 20-tick seconds, which is why the per-second charge in tickChannel caps at
     * 10.
     */
    public static final int CHANNEL_TICKS = 200;
    public static final int QI_PER_SECOND = 1_000;
    /**
     * Ten payments of QI_PER_SECOND make this 10,000 total, and health payments of 1 through 10
     * sum to TOTAL_HEALTH_COST 55.
     */
    public static final int TOTAL_QI_COST = 10_000;
    public static final int TOTAL_HEALTH_COST = 55;

    private Blood07FormationHandler() {
    }

    public static boolean beginChannel(ServerPlayer player, CultivationData data) {
        if (player == null || data == null) return false;
        SeaOfOverwhelmingBloodEntity active = Blood03DomainHandler.activeSea(player);
        // Casting while a sea is active acts as a toggle: it clears any charge, ends the sea as
        // cancelled and returns false, so no new channel starts.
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
        // Charged qi restarts at 0; tickChannel later counts it up in steps of QI_PER_SECOND.
        data.setChargingSpellId(Spell.SEA_OF_OVERWHELMING_BLOOD.id());
        data.setChargedQi(0L);
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sea_of_overwhelming_blood.channel_started"), true);
        return true;
    }

    public static void tickChannel(ServerPlayer player, CultivationData data) {
        // While the player is time-stopped, the tick counter does not advance, so the channel
        // pauses instead of failing.
        if (TimeStasisHandler.isEntityStopped(player)) return;
        data.incrementChargingTicks();
        int ticks = data.getChargingTicks();
        if (ticks % 20 == 0) {
            // Health cost rises by second: at tick 60, second is 3, so the player must hold at
            // least 1,000 qi and more than 3 health, and then pays 1,000 qi and 3 health.
            int second = Math.min(10, ticks / 20);
            if (data.getCurrentQi() < QI_PER_SECOND || player.m_21223_() <= second) {
                cancel(player, data, "message.teldavo_cultivation.sea_of_overwhelming_blood.channel_insufficient");
                return;
            }
            data.setCurrentQi(data.getCurrentQi() - QI_PER_SECOND);
            // Because the check above requires health strictly above second, this payment never
            // takes the player to zero.
            player.m_21153_(player.m_21223_() - second);
            data.setChargedQi(second * (long) QI_PER_SECOND);
        }
        // The tick-200 payment runs before this launch check, so the tenth second is paid before
        // launch; the charge is cleared even if the launch then fails.
        if (ticks >= CHANNEL_TICKS) {
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            launchArtifact(player);
            return;
        }
        // The client is synced on every ordinary tick so the charging state shown stays current.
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
     * Returns false when the entity cannot be created or the level rejects it; in that case no
     * sound or message is produced.
     */
    public static boolean launchArtifact(ServerPlayer player) {
        HeavenRefiningBloodArtifactEntity artifact = (HeavenRefiningBloodArtifactEntity) ((EntityType) ModEntities.HEAVEN_REFINING_BLOOD_ARTIFACT.get())
                .m_20615_(player.m_284548_());
        if (artifact == null) return false;
        Vec3 look = player.m_20154_().m_82541_();
        artifact.configure(player, player.m_217043_().m_188502_());
        // The spawn point is 1.65 blocks along the normalized look vector, starting at the
        // player's eye height minus 0.18, so the artifact appears in front of the caster.
        artifact.m_6034_(
                player.m_20185_() + look.f_82479_ * 1.65,
                player.m_20188_() - 0.18 + look.f_82480_ * 1.65,
                player.m_20189_() + look.f_82481_ * 1.65);
        // The launch speed is 2.15 times the normalized look vector, so it does not depend on the
        // length of the look vector.
        artifact.m_20256_(look.m_82490_(2.15));
        if (!player.m_284548_().m_7967_(artifact)) return false;
        SeaFormationSoundDirector.play(player.m_284548_(), player.m_20182_(), SeaFormationSoundDirector.Cue.DEPLOY);
        player.m_5661_(Component.m_237115_("message.teldavo_cultivation.sea_of_overwhelming_blood.artifact_launched"), true);
        return true;
    }
}
