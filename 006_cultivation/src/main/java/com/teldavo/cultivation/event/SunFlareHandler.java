/*
 * Casts a flash around a living caster on the server. It sends a visual packet and two sounds,
 * then blinds eligible living entities within an 8-block sphere. Candidates come from an area
 * query filtered by isPotentialTarget. canBlind then vetoes targets by stasis, soul-state,
 * sect-combat and dome rules before the effect is applied through ImmortalBodyEffects. The return
 * value tells whether at least one entity was affected.
 */
package com.teldavo.cultivation.event;

import com.teldavo.cultivation.cultivation.ImmortalBodyEffects;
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

/** Server authority for blinding living entities around the caster. */
public final class SunFlareHandler {
    public static final double BLIND_RADIUS = 8.0D;
    private static final int MIN_BLINDNESS_TICKS = 40;
    private static final int VISUAL_TICKS = 18;
    private static final double VISUAL_RANGE = 96.0D;

    private SunFlareHandler() {}

    /**
     * A non-server level, a caster failing m_6084_, or a stopped caster fails at once. Otherwise
     * the visual and sounds are sent before targets are gathered, so they play even when nobody is
     * blinded and false is returned.
     */
    public static boolean cast(LivingEntity caster, int blindnessTicks) {
        if (!(caster.m_9236_() instanceof ServerLevel level) || !caster.m_6084_()
                || TimeStasisHandler.isEntityStopped(caster)) {
            return false;
        }
        // The requested length is raised to at least 40 ticks: 20 becomes 40, and 100 stays 100.
        int duration = Math.max(MIN_BLINDNESS_TICKS, blindnessTicks);
        syncVisual(level, caster);
        playFlashSounds(level, caster);
        int affected = 0;
        // The box is only a coarse cull; the squared-distance test in isPotentialTarget trims its
        // corners to a sphere.
        AABB box = caster.m_20191_().m_82400_(BLIND_RADIUS);
        for (LivingEntity target : level.m_6443_(LivingEntity.class,
                box, entity -> isPotentialTarget(caster, entity))) {
            if (!canBlind(caster, target)) {
                continue;
            }
            // Applied with amplifier 0, not ambient, with particles and icon shown, and the caster
            // passed as source.
            ImmortalBodyEffects.add(target, new MobEffectInstance(
                    MobEffects.f_19610_, duration, 0, false, true, true), caster);
            affected++;
        }
        return affected > 0;
    }

    private static boolean isPotentialTarget(LivingEntity caster, LivingEntity target) {
        if (target == caster || !target.m_6084_()) {
            return false;
        }
        // Requires the same dimension key as the caster, on top of the area query.
        if (!caster.m_9236_().m_46472_().equals(target.m_9236_().m_46472_())) {
            return false;
        }
        // 游方修士之间互不致盲。
        if (caster instanceof WanderingCultivatorEntity && target instanceof WanderingCultivatorEntity) {
            return false;
        }
        // 球形半径：8 格的平方。
        return target.m_20280_(caster) <= 64.0D;
    }

    /**
     * Any one gate vetoes: a target in time stasis, one the caster cannot ordinarily affect by
     * soul state, one sect combat rules shield, or one inside its own dome against this caster.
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
        return !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, caster);
    }

    private static void syncVisual(ServerLevel level, LivingEntity caster) {
        // Goes to players within 96 blocks of the caster in its dimension, carrying the caster id,
        // an 18-tick duration and the 8-block radius as a float.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                        VISUAL_RANGE, level.m_46472_())),
                new SunFlareVisualPacket(caster.m_19879_(), VISUAL_TICKS, (float) BLIND_RADIUS));
    }

    private static void playFlashSounds(ServerLevel level, LivingEntity caster) {
        // Two layered sounds for the flash.
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11928_, SoundSource.PLAYERS, 0.86F, 1.72F);
        level.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11736_, SoundSource.PLAYERS, 0.34F, 1.92F);
    }
}
