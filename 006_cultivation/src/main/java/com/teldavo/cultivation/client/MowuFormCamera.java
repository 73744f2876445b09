/*
 * Pulls the camera out behind a player whose rendered mowu beast form is large, on each
 * camera-angle event. It aims from a point at 45% of the form's height and stops short of unloaded
 * chunks. It then shortens the distance so the camera clears any blocks hit by eight probe rays.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.beast.MowuRules;
import com.teldavo.cultivation.cultivation.beast.MowuSpecies;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class MowuFormCamera {
    private MowuFormCamera() {}

    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        // The vanilla camera is kept in every guarded case, including while DharmaSwordCamera is
        // active.
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91074_.m_20159_()
                || mc.m_91288_() != mc.f_91074_ || mc.f_91066_.m_92176_().m_90612_()
                || DharmaSwordCamera.active()) return;
        // The stage follows the rendered beast form.
        int stage = MowuRules.stage(BeastFormClient.renderedLineage(mc.f_91074_));
        // A negative stage means no beast form is shown.
        if (stage < 0) return;
        double size = Math.max(MowuSpecies.HEIGHT[stage], Math.max(MowuSpecies.WIDTH[stage],
                MowuSpecies.LENGTH[stage]));
        // Forms no bigger than 3 blocks in every dimension keep the vanilla camera.
        if (size <= 3) return;

        Vec3 focus = mc.f_91074_.m_20318_((float) event.getPartialTick())
                .m_82520_(0, MowuSpecies.HEIGHT[stage] * 0.45, 0);
        Vec3 direction = Vec3.m_82498_(event.getPitch(), event.getYaw());
        // Distance is 1.35 times the largest dimension, but at least 4. A form 5 blocks long puts
        // the camera 6.75 back.
        Vec3 wanted = focus.m_82546_(direction.m_82490_(Math.max(4, size * 1.35)));
        Vec3 safe = wanted;
        double length = focus.m_82554_(wanted);
        // Walk back from the focus and stop one step short of the first unloaded chunk.
        for (double step = 0; step <= length; step += 4) {
            Vec3 point = focus.m_165921_(wanted, Math.min(1, step / length));
            if (!mc.f_91073_.m_46805_(BlockPos.m_274446_(point))) {
                // Backs off one step, or stays at the focus if the very first sample is unloaded.
                safe = focus.m_165921_(wanted, Math.max(0, (step - 4) / length));
                break;
            }
        }
        double safeDistance = focus.m_82554_(safe);
        // Cast eight probes from the corners of a small cube around the focus and
        // pull the camera in front of the nearest block hit.
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i choose ±0.3 on x, y and z.
            Vec3 offset = new Vec3((i & 1) == 0 ? -.3 : .3, (i & 2) == 0 ? -.3 : .3,
                    (i & 4) == 0 ? -.3 : .3);
            Vec3 start = focus.m_82549_(offset);
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(start, safe.m_82549_(offset),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
            if (hit.m_6662_() != HitResult.Type.MISS)
                safeDistance = Math.min(safeDistance, Math.max(0, start.m_82554_(hit.m_82450_()) - 0.15));
        }
        // Places the camera along the focus-to-safe direction at the final distance.
        event.getCamera().m_90581_(focus.m_82549_(safe.m_82546_(focus).m_82541_().m_82490_(safeDistance)));
    }
}
