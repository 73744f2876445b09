package com.teldavo.cultivation.client;

/**
 * Tells the mod's world renderers whether the frame being drawn is a shader pack's shadow pass,
 * in which their effects are skipped. Without a shader pack there is no shadow pass.
 */
public final class ShaderRenderPass {
    private ShaderRenderPass() {
    }

    /** Whether the current pass is a shadow pass: never, as no shader pack runs here. */
    public static boolean isShadowPass() {
        return false;
    }
}
