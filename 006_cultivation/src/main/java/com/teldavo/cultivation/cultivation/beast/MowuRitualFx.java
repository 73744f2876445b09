/*
 * Produces particle effects for Mowu rituals in two halves. draw runs on the server and sends a
 * packet describing the effect to players within 128 blocks of the start point. It allows at most
 * 32 sends per level per tick. emit turns a kind, two points, a size and an age into particle
 * positions and passes each one to a caller-supplied sink, without sending anything itself.
 */
package com.teldavo.cultivation.cultivation.beast;

import com.teldavo.cultivation.network.ModNetwork;
import com.teldavo.cultivation.network.MowuRitualPacket;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

public final class MowuRitualFx {
    /**
     * draw sends the constant's ordinal, so the order of these constants is part of what the
     * packet carries.
     */
    public enum Kind {CORRUPT, CONVERT, FUSION, SPLIT}

    private static final DustParticleOptions VEIN = new DustParticleOptions(new Vector3f(0.32f, 0.055f, 0.4f), 1.1f);
    private static final DustParticleOptions FLESH = new DustParticleOptions(new Vector3f(0.5f, 0.04f, 0.12f), 1.2f);
    /**
     * Per level: [tick the count belongs to, sends made in that tick].
     */
    private static final Map<ServerLevel, long[]> BUDGET = new WeakHashMap<>();

    public static void draw(ServerLevel level, Kind kind, Vec3 from, Vec3 to, double size, int age) {
        long[] budget = BUDGET.computeIfAbsent(level, ignored -> new long[2]);
        long now = level.m_46467_();
        // The counter resets on a new tick; the 33rd draw in the same tick is dropped.
        if (budget[0] != now) {
            budget[0] = now;
            budget[1] = 0;
        }
        if (budget[1]++ >= 32) {
            return;
        }
        MowuRitualPacket packet = new MowuRitualPacket(level.m_46472_().m_135782_(), kind.ordinal(),
                from, to, (float) size, age);
        ModNetwork.TAOTIE_CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                from.f_82479_, from.f_82480_, from.f_82481_, 128.0, level.m_46472_())), packet);
    }

    public static void emit(Kind kind, Vec3 from, Vec3 to, double size, int age, BiConsumer<ParticleOptions, Vec3> sink) {
        // The radius is size * 0.45 clamped to 0.65..8, so size 10 gives 4.5 and size 1 gives
        // 0.65; phase turns by 0.18 per age step.
        double r = Math.max(0.65, Math.min(8.0, size * 0.45)), phase = age * 0.18;
        if (kind == Kind.FUSION) {
            // Three strands 120 degrees apart, 12 points each, run from the start point to the end
            // point. Their spiral radius shrinks to zero near the end point, and t drifts by 0.025
            // per age and wraps at 1.
            for (int strand = 0; strand < 3; strand++) for (int n = 0; n < 12; n++) {
                double t = (n / 12.0 + age * 0.025) % 1.0;
                double a = phase + strand * Math.PI * 2.0 / 3.0 + t * 8.0;
                Vec3 p = from.m_165921_(to, t).m_82520_(Math.cos(a) * r * (1.0 - t) * 0.4, Math.sin(a) * r * (1.0 - t) * 0.4, 0);
                sink.accept(n % 3 == 0 ? ParticleTypes.f_123765_ : VEIN, p);
            }
        } else if (kind == Kind.SPLIT) {
            // Two mirrored arms of 20 points each spread sideways from the start point, from 0.2r
            // out to 2r.
            for (int side : new int[]{-1, 1}) for (int i = 0; i < 20; i++) {
                double t = i / 20.0, a = phase + t * 9.0;
                Vec3 p = from.m_82520_(side * r * (0.2 + t * 1.8), r * 0.3 + Math.sin(a) * r * 0.3, Math.cos(a) * r * 0.45);
                sink.accept(i % 3 == 0 ? FLESH : ParticleTypes.f_123755_, p);
            }
        } else {
            // Other kinds make a 40-point helix rising from the start point with height max(1,
            // 2.2r). Its radius sin(pi t) * r is zero at both ends and widest midway, and the end
            // point is not used.
            for (int i = 0; i < 40; i++) {
                double t = i / 39.0, a = t * Math.PI * 8.0 + phase, bulge = Math.sin(t * Math.PI) * r;
                Vec3 p = from.m_82520_(Math.cos(a) * bulge, t * Math.max(1.0, r * 2.2), Math.sin(a) * bulge);
                sink.accept(i % 4 == 0 ? VEIN : kind == Kind.CONVERT ? ParticleTypes.f_123765_ : ParticleTypes.f_123755_, p);
            }
        }
    }
}
