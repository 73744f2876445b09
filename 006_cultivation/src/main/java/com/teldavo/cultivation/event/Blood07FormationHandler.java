/*
 * Drives the Sea of Overwhelming Blood channel kept in CultivationData. beginChannel either
 * cancels an already active sea or starts charging. tickChannel is meant to run each tick while
 * charging: it pays qi and health once per second, and at CHANNEL_TICKS launches the artifact
 * entity. releaseEarly and failed payments end the channel through cancel without launching, and
 * each change to the charging state is followed by a client sync.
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
import net.minecraft.world.phys.Vec3;

/** Channel lifetime and artifact launch for the Heaven-Refining Blood Artifact. */
public final class Blood07FormationHandler {
    public static final int CHANNEL_TICKS = 200;
    public static final int QI_PER_SECOND = 25;
    /**
     * Equals ten per-second payments of QI_PER_SECOND (10 × 25).
     */
    public static final int TOTAL_QI_COST = 250;
    /**
     * Equals 1 + 2 + … + 10, the sum of the rising per-second health payments in tickChannel.
     */
    public static final int TOTAL_HEALTH_COST = 55;

    private Blood07FormationHandler() {}

    public static boolean beginChannel(ServerPlayer player, CultivationData data) {
        if (player == null || data == null) return false;
        // With a sea already active the call acts as a toggle-off: charging cleared, the sea
        // finished as CANCELLED, and false returned so no channel starts.
        SeaOfOverwhelmingBloodEntity active = Blood03DomainHandler.activeSea(player);
        if (active != null) {
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            Blood03DomainHandler.finishSea(active, AbstractBloodDomainEntity.ReleaseReason.CANCELLED);
            player.m_5661_(Component
                    .m_237115_("message.teldavo_cultivation.sea_of_overwhelming_blood.cancelled"), true);
            return false;
        }
        // Time-stopped or spirit-locked players cannot start, and data is left unchanged.
        if (TimeStasisHandler.isEntityStopped(player) || SpiritLockHandler.isEntityLocked(player)) return false;
        data.setChargingSpellId(Spell.SEA_OF_OVERWHELMING_BLOOD.id());
        data.setChargedQi(0L);
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component
                .m_237115_("message.teldavo_cultivation.sea_of_overwhelming_blood.channel_started"), true);
        return true;
    }

    public static void tickChannel(ServerPlayer player, CultivationData data) {
        // While time-stopped, the counter does not advance and nothing syncs, so the channel
        // pauses instead of failing.
        if (TimeStasisHandler.isEntityStopped(player)) return;
        data.incrementChargingTicks();
        int ticks = data.getChargingTicks();
        // Every 20th tick costs QI_PER_SECOND qi and health equal to the second number, capped at
        // 10; e.g. tick 60 is second 3, costing 25 qi and 3 health.
        if (ticks % 20 == 0) {
            int second = Math.min(CHANNEL_TICKS / 20, ticks / 20);
            // m_21223_ must exceed the cost: at 3 in second 3 the channel cancels instead of
            // paying.
            if (data.getCurrentQi() < QI_PER_SECOND || player.m_21223_() <= second) {
                cancel(player, data, "message.teldavo_cultivation.sea_of_overwhelming_blood.channel_insufficient");
                return;
            }
            data.setCurrentQi(data.getCurrentQi() - QI_PER_SECOND);
            player.m_21153_(player.m_21223_() - second);
            // Charged qi is set from the second count, not summed: second 4 shows 100.
            data.setChargedQi(second * (long) QI_PER_SECOND);
        }
        // At tick 200 the last payment has just been taken; charging is cleared and synced before
        // launching, so the channel ends even if the launch fails.
        if (ticks >= CHANNEL_TICKS) {
            data.clearCharging();
            CapabilityEvents.syncToClient(player);
            launchArtifact(player);
        } else {
            CapabilityEvents.syncToClient(player);
        }
    }

    public static void releaseEarly(ServerPlayer player, CultivationData data) {
        cancel(player, data, "message.teldavo_cultivation.sea_of_overwhelming_blood.channel_released");
    }

    /**
     * Shared exit for early release and unaffordable payments; qi and health already paid are not
     * refunded here.
     */
    private static void cancel(ServerPlayer player, CultivationData data, String messageKey) {
        data.clearCharging();
        CapabilityEvents.syncToClient(player);
        player.m_5661_(Component.m_237115_(messageKey), true);
    }

    public static boolean launchArtifact(ServerPlayer player) {
        HeavenRefiningBloodArtifactEntity artifact = ModEntities.HEAVEN_REFINING_BLOOD_ARTIFACT.get()
                .m_20615_(player.m_284548_());
        if (artifact == null) return false;
        Vec3 look = player.m_20154_().m_82541_();
        artifact.configure(player, player.m_217043_().m_188502_());
        // Spawned 1.65 blocks along the normalised look from m_20188_ lowered by 0.18, and given
        // 2.15 times that direction below.
        artifact.m_6034_(player.m_20185_() + look.f_82479_ * 1.65,
                player.m_20188_() - 0.18 + look.f_82480_ * 1.65,
                player.m_20189_() + look.f_82481_ * 1.65);
        artifact.m_20256_(look.m_82490_(2.15));
        // The deploy sound and message follow only a successful spawn.
        if (!player.m_284548_().m_7967_(artifact)) return false;
        SeaFormationSoundDirector.play(player.m_284548_(), player.m_20182_(), SeaFormationSoundDirector.Cue.DEPLOY);
        player.m_5661_(Component
                .m_237115_("message.teldavo_cultivation.sea_of_overwhelming_blood.artifact_launched"), true);
        return true;
    }
}
