package com.teldavo.cultivation.client.renderer;

/**
 * A scope for effects drawn late in the frame (after the level): opened around the draw, closed
 * afterwards to put the render state back. The stand-in client keeps no render state, so opening,
 * preparing the target and closing change nothing.
 */
public final class LateEffectRenderState implements AutoCloseable {
    public LateEffectRenderState() {
    }

    /** Binds the frame's main target for the late effects to draw into. */
    public static void prepareTarget() {
    }

    @Override
    public void close() {
    }
}
