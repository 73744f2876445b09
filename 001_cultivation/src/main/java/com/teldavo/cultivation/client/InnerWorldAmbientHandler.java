/*
 * Spawns three ambient particles at the end of each client tick while in INNER_WORLD and not
 * paused. The first floats in a ring 5 to 19 blocks around the player near the player's height.
 * The other two sit on a ring 22 to 27 blocks around the nearest multiple of 100000 in X and Z,
 * between heights 77 and 81.5. Each drifts along its ring and slowly upward.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.registry.ModDimensions;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lightweight client ambience particles for the inner world dimension.
 */
@Mod.EventBusSubscriber(modid = "teldavo_cultivation", value = Dist.CLIENT)
public final class InnerWorldAmbientHandler {

    private static final Random RNG = new Random();

    private InnerWorldAmbientHandler() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Skips when there is no level or player, when m_91104_ is true, or in any other
        // dimension.
        if (minecraft.f_91073_ == null
                || minecraft.f_91074_ == null
                || minecraft.m_91104_()
                || !minecraft.f_91073_.m_46472_().equals(ModDimensions.INNER_WORLD)) {
            return;
        }

        double px = minecraft.f_91074_.m_20185_();
        double py = minecraft.f_91074_.m_20186_();
        double pz = minecraft.f_91074_.m_20189_();
        double spacing = 100000.0d;
        // Rounds to the nearest multiple of 100000; px 149000 gives 100000 and px -40000 gives 0,
        // while rint sends an exact half such as 150000 to the even multiple 200000.
        double centerX = Math.rint(px / spacing) * spacing;
        double centerZ = Math.rint(pz / spacing) * spacing;
        for (int i = 0; i < 3; i++) {
            double angle = RNG.nextDouble() * Math.PI * 2.0d;
            // Particle 0 uses radius 5 to 19 around the player; particles 1 and 2 use 22 to 27
            // around the grid centre.
            double radius = i == 0 ? 5.0d + RNG.nextDouble() * 14.0d : 22.0d + RNG.nextDouble() * 5.0d;
            double originX = i == 0 ? px : centerX;
            double originZ = i == 0 ? pz : centerZ;
            double x = originX + Math.cos(angle) * radius;
            // Heights range from 1.5 below to 2.5 above the player for particle 0, and from 77 to
            // 81.5 for the others.
            double y = (i == 0 ? py : 78.5d) - 1.5d + RNG.nextDouble() * 4.0d;
            double z = originZ + Math.sin(angle) * radius;
            // The horizontal velocity (-sin, cos) is perpendicular to the radius, so particles
            // move along their ring at 0.008 while rising at 0.004 to 0.012.
            minecraft.f_91073_.m_7106_(
                    i == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_123789_,
                    x,
                    y,
                    z,
                    -Math.sin(angle) * 0.008d,
                    0.004d + RNG.nextDouble() * 0.008d,
                    Math.cos(angle) * 0.008d);
        }
    }
}
