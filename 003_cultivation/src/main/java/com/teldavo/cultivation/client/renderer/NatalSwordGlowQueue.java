/*
 * Holds one drawing callback per entity id and runs them all in insertion order on the next drain,
 * then forgets them.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.joml.Matrix4f;

public final class NatalSwordGlowQueue {

    private static final Map<Integer, BiConsumer<VertexConsumer, Matrix4f>> OPS = new LinkedHashMap<>();

    private NatalSwordGlowQueue() {}

    public static void put(int entityId,
                           BiConsumer<VertexConsumer, Matrix4f> op) {
        // Past 256 entries the queue is emptied first. Re-putting an id replaces its callback but
        // keeps its place.
        if (OPS.size() > 256) OPS.clear();
        OPS.put(entityId, op);
    }

    public static boolean drain(VertexConsumer glow, Matrix4f cameraRelative) {
        // Returns whether any callback ran.
        if (OPS.isEmpty()) return false;
        for (BiConsumer<VertexConsumer, Matrix4f> op : OPS.values()) {
            op.accept(glow, cameraRelative);
        }
        OPS.clear();
        return true;
    }

    public static void clear() { OPS.clear(); }
}
