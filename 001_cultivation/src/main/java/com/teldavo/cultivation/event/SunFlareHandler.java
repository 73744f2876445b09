/*
 * Casts a flash that puts the f_19610_ effect on living entities around a caster on the server.
 * cast first sends a visual packet to nearby clients and plays two sounds, then queries a box
 * around the caster. Each candidate passes a cheap distance and dimension filter and then a chain
 * of cross-handler rules for time stasis, soul state, sect combat and protection domes. The
 * boolean result reports whether anyone was affected, not whether the flash happened.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.SunFlareVisualPacket;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.network.PacketDistributor;

public final class SunFlareHandler {
    /**
     * Used both as the squared-distance limit for targets and as the radius sent to clients in the
     * visual packet.
     */
    public static final double BLIND_RADIUS = 8.0D;
    private static final int MIN_BLINDNESS_TICKS = 40;
    private static final int VISUAL_TICKS = 18;
    private static final double VISUAL_RANGE = 96.0D;

    private SunFlareHandler() {
    }

    /**
     * Refuses when the caster is not in a ServerLevel, m_6084_() is false, or the caster is
     * stopped by TimeStasisHandler; no visual or sound is produced in those cases.
     */
    public static boolean cast(LivingEntity caster, int blindnessTicks) {
        if (!(caster.m_9236_() instanceof ServerLevel serverLevel) || !caster.m_6084_()
                || TimeStasisHandler.isEntityStopped(caster)) {
            return false;
        }

        // Requests below 40 ticks are raised to 40, so 20 gives 40 while 100 stays 100.
        int duration = Math.max(MIN_BLINDNESS_TICKS, blindnessTicks);
        // Visual and sound are emitted before targets are checked, so they play even when the
        // result is false.
        syncVisual(serverLevel, caster);
        playFlashSounds(serverLevel, caster);

        int affected = 0;
        // The box only narrows the query; isPotentialTarget then applies the true radius, which
        // drops entities in the box corners.
        AABB area = caster.m_20191_().m_82400_(BLIND_RADIUS);
        for (LivingEntity target : serverLevel.m_6443_(LivingEntity.class, area,
                candidate -> isPotentialTarget(caster, candidate))) {
            if (!canBlind(caster, target)) {
                continue;
            }
            // Amplifier 0, with the remaining flags passed as false, true, true.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, 0, false, true, true));
            affected++;
        }
        return affected > 0;
    }

    /**
     * Cheap checks run inside the entity query: not the caster, m_6084_() true, same dimension
     * key, not both wandering cultivators, and squared distance within 8 squared, which is 64.
     */
    private static boolean isPotentialTarget(LivingEntity caster, LivingEntity target) {
        if (target == caster || !target.m_6084_()) {
            return false;
        }
        if (!caster.m_9236_().m_46472_().equals(target.m_9236_().m_46472_())) {
            return false;
        }
        if (caster instanceof WanderingCultivatorEntity && target instanceof WanderingCultivatorEntity) {
            return false;
        }
        return target.m_20280_(caster) <= BLIND_RADIUS * BLIND_RADIUS;
    }

    /**
     * Rules from other handlers are applied in order, and any one of them refusing protects the
     * target.
     */
    private static boolean canBlind(LivingEntity caster, LivingEntity target) {
        if (TimeStasisHandler.isEntityStopped(target)) {
            return false;
        }
        if (!SoulStateHandler.canOrdinaryAffect(caster, target)) {
            return false;
        }
        if (!SectCombatHandler.canApplyOffensiveEffect(caster, target)) {
            return false;
        }
        return !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target);
    }

    /**
     * Sent only to players within 96 blocks of the caster's position in the caster's dimension;
     * the packet carries the caster's m_19879_() id, 18 ticks and the radius as a float.
     */
    private static void syncVisual(ServerLevel serverLevel, LivingEntity caster) {
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        caster.m_20185_(),
                        caster.m_20186_(),
                        caster.m_20189_(),
                        VISUAL_RANGE,
                        serverLevel.m_46472_())),
                new SunFlareVisualPacket(caster.m_19879_(), VISUAL_TICKS, (float) BLIND_RADIUS));
    }

    /**
     * Two layered sounds at the caster's position, the second quieter and higher pitched.
     */
    private static void playFlashSounds(ServerLevel serverLevel, LivingEntity caster) {
        serverLevel.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11928_,
                SoundSource.PLAYERS, 0.86F, 1.72F);
        serverLevel.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11736_,
                SoundSource.PLAYERS, 0.34F, 1.92F);
    }
}
