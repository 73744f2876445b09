/*
 * Tells clients to draw or clear a tribulation cloud over an entity and to show strikes, sending
 * TribulationCloudPacket to everyone tracking the entity and to the entity itself. Each call does
 * nothing unless the entity is on a server level.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.TribulationSkyProfile;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.TribulationCloudPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/** 天劫云只用于视觉同步。 */
public final class TribulationSkyHandler {
    private TribulationSkyHandler() {}

    public static void refresh(LivingEntity entity, TribulationSkyProfile profile, int ticks) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new TribulationCloudPacket(
                        entity.m_19879_(),
                        entity.m_20148_(),
                        level.m_46472_().m_135782_(),
                        ticks,
                        profile.palette(),
                        profile.scale()));
    }

    public static void clear(LivingEntity entity) {
        // Clearing is a refresh with palette 0, scale 1 and zero ticks.
        refresh(entity, new TribulationSkyProfile(0, 1.0F), 0);
    }

    public static void strike(LivingEntity entity, TribulationSkyProfile profile) {
        strikeAt(entity, profile, entity.m_20182_());
    }

    public static void strikeAt(LivingEntity entity, TribulationSkyProfile profile, Vec3 impact) {
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        // Strikes send ticks -1 together with the impact point and a random int drawn from the
        // level's random source. The thunder sound plays at the impact's block, not at the entity.
        ModNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new TribulationCloudPacket(
                        entity.m_19879_(),
                        entity.m_20148_(),
                        level.m_46472_().m_135782_(),
                        -1,
                        profile.palette(),
                        profile.scale(),
                        impact,
                        level.f_46441_.m_188502_()));
        level.m_5594_(null, BlockPos.m_274446_(impact), SoundEvents.f_12090_,
                SoundSource.WEATHER, 1.0F, 0.8F);
    }
}
