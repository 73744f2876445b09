/*
 * Holds one pluggable renderer for the heart-demon wandering cultivator, set at runtime through
 * register. render forwards every argument to it and returns false when none has been registered,
 * otherwise whatever the delegate itself returns.
 */
package com.teldavo.cultivation.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import net.minecraft.client.renderer.MultiBufferSource;

public final class MaidHeartDemonRenderer {
    private static Renderer renderer;

    private MaidHeartDemonRenderer() {
    }

    public static void register(Renderer value) {
        // A later call replaces the earlier renderer, and passing null turns delegation off again.
        renderer = value;
    }

    public static boolean render(WanderingCultivatorEntity demon, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffer, int light) {
        return renderer != null && renderer.render(demon, yaw, partial, pose, buffer, light);
    }

    public interface Renderer {
        boolean render(WanderingCultivatorEntity demon, float yaw, float partial, PoseStack pose,
                MultiBufferSource buffer, int light);
    }
}
