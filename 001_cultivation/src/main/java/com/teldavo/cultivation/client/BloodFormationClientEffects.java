/*
 * Shakes the camera near seas of overwhelming blood by adding sinusoidal offsets to yaw, pitch and
 * roll. Each camera-angle computation scans the seas within 80 blocks and keeps the strongest of
 * three decaying triggers: a sea's activation, a boundary impact close to the camera, and the late
 * part of an expired release. The offsets scale with that strength and vary with game time, so
 * nothing changes when no trigger qualifies.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.entity.AbstractBloodDomainEntity;
import com.teldavo.cultivation.entity.SeaOfOverwhelmingBloodEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class BloodFormationClientEffects {
    private BloodFormationClientEffects() {
    }

    @SubscribeEvent
    public static void onComputeCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.m_91288_() == null) {
            return;
        }
        Vec3 camera = event.getCamera().m_90583_();
        // The box reaches 80 blocks on every axis; the distance checks below narrow it to a
        // sphere.
        AABB scan = new AABB(camera, camera).m_82400_(80.0D);
        float strength = 0.0F;
        for (SeaOfOverwhelmingBloodEntity sea : minecraft.f_91073_.m_6443_(SeaOfOverwhelmingBloodEntity.class, scan, entity -> !entity.m_213877_())) {
            float activeAge = (float) sea.activeAge() + (float) event.getPartialTick();
            // Activation shake fades linearly over 12 ticks: at age 3 the strength is 1 - 3/12 =
            // 0.75.
            if (sea.isActivePhase() && activeAge < 12.0F && camera.m_82557_(sea.center()) <= 80.0D * 80.0D) {
                strength = Math.max(strength, 1.0F - activeAge / 12.0F);
            }
            if (sea.isActivePhase()) {
                // Age is counted from the boundary impact, within 12 blocks of it; the peak is
                // 0.55, so 5 ticks after impact gives 0.275.
                float boundaryAge = activeAge - sea.boundaryImpactAge();
                if (boundaryAge >= 0.0F && boundaryAge < 10.0F && camera.m_82557_(sea.boundaryImpactPosition()) <= 12.0D * 12.0D) {
                    strength = Math.max(strength, 0.55F * (1.0F - boundaryAge / 10.0F));
                }
            } else if (sea.releaseReason() == AbstractBloodDomainEntity.ReleaseReason.EXPIRED) {
                float releaseAge = (float) sea.releaseAge() + (float) event.getPartialTick();
                // An expired release gives a weak shake from release age 50 to 80, peaking at
                // 0.18; at age 65 it is 0.09.
                if (releaseAge >= 50.0F && releaseAge < 80.0F && camera.m_82557_(sea.center()) <= 80.0D * 80.0D) {
                    strength = Math.max(strength, 0.18F * (1.0F - (releaseAge - 50.0F) / 30.0F));
                }
            }
        }
        if (strength <= 0.0F) {
            return;
        }
        float age = (float) minecraft.f_91073_.m_46467_() + (float) event.getPartialTick();
        // Each axis has its own frequency and phase, so the axes drift apart; at full strength the
        // amplitudes are 1.45, 1.05 and 1.25.
        float yaw = Mth.m_14031_(age * 3.9F) * strength * 1.45F;
        float pitch = Mth.m_14089_(age * 4.7F + 0.6F) * strength * 1.05F;
        float roll = Mth.m_14031_(age * 5.3F + 1.4F) * strength * 1.25F;
        event.setYaw(event.getYaw() + yaw);
        event.setPitch(event.getPitch() + pitch);
        event.setRoll(event.getRoll() + roll);
    }
}
