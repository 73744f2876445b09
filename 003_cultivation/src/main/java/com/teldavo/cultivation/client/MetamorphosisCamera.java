/*
 * Runs a timed camera pull-back while the local player's cultivation data reports metamorphosis.
 * start() gives the metamorphosis start tick only inside a 120-tick window, and -1 otherwise. The
 * END client-tick handler switches to third-person-back when that window opens and restores the
 * saved view once it closes, using ownsCamera so the user's view is saved and restored once. The
 * camera-angle handler then pushes the camera out behind the eye, easing in and out, and acts only
 * while ownsCamera is set.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.event.TribulationHandler;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Metamorphosis cinematic third-person lead-in and withdrawal. */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MetamorphosisCamera {

    /**
     * Set from the tick this class switches to third person until it restores previousCamera, so
     * later ticks never save the third-person view as the previous one.
     */
    private static boolean ownsCamera;

    /** View in use before this class switched to third person, restored on withdrawal. */
    private static CameraType previousCamera = CameraType.FIRST_PERSON;

    private MetamorphosisCamera() {
    }

    /**
     * Returns -1 when there is no player or level, m_6084_() is false, there is no data, there is
     * no metamorphosis, metamorphosisAt is negative, or 120 or more ticks have passed. For
     * example, start 1000 gives 1000 at now 1119 and -1 at now 1120.
     */
    private static long start() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91074_.m_6084_()) return -1L;
        CultivationData data = CultivationCapability.get(mc.f_91074_).orElse(null);
        if (data == null || !TribulationHandler.isMetamorphosis(data)) return -1L;
        long start = data.progression().metamorphosisAt();
        return start < 0L || mc.f_91073_.m_46467_() - start >= 120L ? -1L : start;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (start() >= 0L) {
            if (!ownsCamera) {
                ownsCamera = true;
                // Saved before switching, so withdrawal goes back to whatever view the user had.
                previousCamera = mc.f_91066_.m_92176_();
                mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            }
        } else if (ownsCamera) {
            mc.f_91066_.m_92157_(previousCamera);
            ownsCamera = false;
        }
    }

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        long start = start();
        // The camera event can fire after start() turns valid but before the next END tick has
        // taken the camera; those frames are skipped.
        if (!ownsCamera || start < 0L || mc.f_91074_ == null || mc.f_91073_ == null) return;
        double age = mc.f_91073_.m_46467_() - start + event.getPartialTick();
        // Ramp factor that rises over the first 40 ticks, holds at 1 from age 40 to 80, and falls
        // over the last 40, clamped to [0,1]. For example, age 20 and age 100 both give 0.5.
        double t = Math.min(1.0D, Math.max(0.0D, Math.min(age / 40.0D, (120.0D - age) / 40.0D)));
        // Smoothstep easing keeps the ends fixed: 0.5 stays 0.5, and 0.25 becomes 0.15625.
        t = t * t * (3.0D - 2.0D * t);
        Vec3 eye = mc.f_91074_.m_20299_((float) event.getPartialTick());
        // Target point 5*t units from the eye, opposite the m_20252_ vector.
        Vec3 desired = eye.m_82546_(mc.f_91074_.m_20252_((float) event.getPartialTick()).m_82490_(5.0D * t));
        BlockHitResult clip = mc.f_91073_.m_45547_(new ClipContext(
                eye, desired, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.f_91074_));
        // The ray hit point is used rather than desired, so blocks between the eye and the target
        // pull the camera in.
        Vec3 real = clip.m_82450_();
        event.getCamera().m_90581_(eye.m_165921_(real, 0.95D));
    }
}
