/*
 * Takes in frames of packed blade positions and keeps the nine newest points for each blade,
 * newest first. It answers position queries for some ticks in the past, with an extra offset that
 * smooths over the gap since the last frame arrived. sample() returns null for a blade until
 * accept() has stored a point for it.
 */
package com.teldavo.cultivation.cultivation.sword;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side timeline of the received myriad blade positions. Each blade keeps
 * a short history of points that is sampled with interpolation between ticks.
 */
public final class NatalMyriadMotion {
    private final Vec3[][] history = new Vec3[NatalMyriadPath.BLADES][9];
    private CompoundTag last;
    private int received;

    public void accept(CompoundTag frame, int tick) {
        // If the same frame object is delivered again, it is ignored, so the history is not
        // shifted twice for one frame.
        if (frame == last) return;
        last = frame;
        received = tick;
        int[] points = frame.m_128465_("P");
        for (int i = 0; i + 3 < points.length; i += 4) {
            int blade = points[i];
            if (blade < 0 || blade >= history.length) continue;
            // Each entry is four ints: the blade index, then x, y and z in 1/4096 fixed point. For
            // example, 8192 becomes 2.0.
            Vec3 current = new Vec3(points[i + 1] / 4096.0, points[i + 2] / 4096.0, points[i + 3] / 4096.0);
            Vec3[] track = history[blade];
            // On a blade's first point, all nine slots are filled with it, so later lookups never
            // reach a null slot.
            if (track[0] == null) Arrays.fill(track, current);
            else System.arraycopy(track, 0, track, 1, track.length - 1);
            track[0] = current;
        }
    }

    public Vec3 sample(int blade, double ticksAgo, int tick, float partial) {
        Vec3[] track = history[blade];
        if (track[0] == null) return null;
        // Right after a frame arrives (partial 0), age is ticksAgo + 1. It slides down to ticksAgo
        // as one tick passes, so the result trails the newest point without jumping.
        double age = ticksAgo + Math.max(0.0f, 1.0f - Math.min(1.0f, tick - received + partial));
        int a = Math.min(track.length - 1, (int) age);
        int b = Math.min(track.length - 1, a + 1);
        return track[a].m_165921_(track[b], Math.min(1.0, age - a));
    }
}
