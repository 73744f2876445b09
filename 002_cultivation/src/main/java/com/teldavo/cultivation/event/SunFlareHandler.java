/*
 * Casts a flash around a living caster on the server: it sends a visual packet to nearby clients,
 * plays two sounds at the caster, then applies a timed effect to each living entity near the
 * caster that passes a chain of filters. isPotentialTarget applies the identity, level, same-type
 * and distance exclusions inside the entity query, and canBlind then applies the stasis, soul,
 * sect and dome rules to each remaining target. The visual and the sounds happen before any target
 * is checked, so they still play when cast returns false because nobody was affected.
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
     * Also sent to clients as the visual radius in the packet, so the client draws the same size
     * the server uses for targeting.
     */
    public static final double BLIND_RADIUS = 8.0D;

    private static final int MIN_BLINDNESS_TICKS = 40;
    private static final int VISUAL_TICKS = 18;
    private static final double VISUAL_RANGE = 96.0D;

    private SunFlareHandler() {
    }

    /**
     * Returns true only if at least one target received the effect. It returns false with no
     * visual or sound when the caster's level is not a ServerLevel, when m_6084_ is false, or when
     * the caster itself is time-stopped.
     */
    public static boolean cast(LivingEntity caster, int blindnessTicks) {
        if (!(caster.m_9236_() instanceof ServerLevel serverLevel) || !caster.m_6084_()
                || TimeStasisHandler.isEntityStopped(caster)) {
            return false;
        }

        // Short requests are raised to the floor: a request of 20 ticks gives 40, and a request of
        // 100 gives 100.
        int effectTicks = Math.max(MIN_BLINDNESS_TICKS, blindnessTicks);
        syncVisual(serverLevel, caster);
        playFlashSounds(serverLevel, caster);

        int blindedCount = 0;
        // The box query is a cube extending 8 beyond the caster's bounds, and the squared-distance
        // test in isPotentialTarget trims it to a sphere.
        AABB area = caster.m_20191_().m_82400_(BLIND_RADIUS);
        for (LivingEntity target : serverLevel.m_6443_(LivingEntity.class, area,
                candidate -> isPotentialTarget(caster, candidate))) {
            if (!canBlind(caster, target)) {
                continue;
            }

            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, effectTicks, 0, false, true, true));
            blindedCount++;
        }

        return blindedCount > 0;
    }

    private static boolean isPotentialTarget(LivingEntity caster, LivingEntity candidate) {
        if (candidate == caster || !candidate.m_6084_()) {
            return false;
        }
        if (!caster.m_9236_().m_46472_().equals(candidate.m_9236_().m_46472_())) {
            return false;
        }
        if (caster instanceof WanderingCultivatorEntity && candidate instanceof WanderingCultivatorEntity) {
            return false;
        }
        // Compares against the radius squared (64): a candidate 9 blocks away gives 81 and is
        // skipped.
        return candidate.m_20280_(caster) <= BLIND_RADIUS * BLIND_RADIUS;
    }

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
        // A target is excluded when the dome check reports it protected from this caster.
        return !SectProtectionDomeHandler.isEntityProtectedByOwnDome(target, caster);
    }

    /**
     * Reaches clients within 96 blocks in the caster's level, twelve times the effect radius, so
     * the flash can be seen from well outside the area it affects.
     */
    private static void syncVisual(ServerLevel serverLevel, LivingEntity caster) {
        ModNetwork.CHANNEL.send(
                PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                        caster.m_20185_(), caster.m_20186_(), caster.m_20189_(), VISUAL_RANGE, serverLevel.m_46472_())),
                new SunFlareVisualPacket(caster.m_19879_(), VISUAL_TICKS, (float) BLIND_RADIUS));
    }

    /**
     * No player is passed to exclude, so the caster hears both sounds too. The second sound is
     * quieter and higher pitched.
     */
    private static void playFlashSounds(ServerLevel serverLevel, LivingEntity caster) {
        serverLevel.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11928_, SoundSource.PLAYERS, 0.86F, 1.72F);
        serverLevel.m_6263_(null, caster.m_20185_(), caster.m_20186_(), caster.m_20189_(),
                SoundEvents.f_11736_, SoundSource.PLAYERS, 0.34F, 1.92F);
    }
}
