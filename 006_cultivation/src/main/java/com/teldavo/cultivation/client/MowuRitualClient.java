/*
 * Spawns ritual particles from MowuRitualPacket through MowuRitualFx.emit, with a shared budget
 * across all packets.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.beast.MowuRitualFx;
import com.teldavo.cultivation.network.MowuRitualPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

public final class MowuRitualClient {
    private static long tick; private static int count; private static ResourceLocation world;
    public static void accept(MowuRitualPacket packet) {
        Minecraft mc = Minecraft.m_91087_(); ClientLevel level = mc.f_91073_;
        // Drops packets for another dimension, with a kind outside 0–3, a non-finite size, or a
        // from–to m_82557_ value over 65536.
        if (level == null || !level.m_46472_().m_135782_().equals(packet.dimension())
                || packet.kind() < 0 || packet.kind() >= 4
                || !Float.isFinite(packet.size())
                || packet.from().m_82557_(packet.to()) > 65536.0) return;
        // Particle budget is counted per level tick.
        if (!level.m_46472_().m_135782_().equals(world) || tick != level.m_46467_()) {
            // A new tick or a new dimension resets the count.
            world = level.m_46472_().m_135782_(); tick = level.m_46467_(); count = 0;
        }
        MowuRitualFx.emit(MowuRitualFx.Kind.values()[packet.kind()], packet.from(), packet.to(),
                packet.size(), packet.age(), (particle, position) -> {
                    // At most 1024 particles spawn per tick. Past the cap the count keeps rising
                    // but nothing spawns. Each particle drifts upward at 0.005.
                    if (count++ < 1024)
                        level.m_7106_(particle, position.f_82479_, position.f_82480_,
                                position.f_82481_, 0, .005, 0);
                });
    }
}
