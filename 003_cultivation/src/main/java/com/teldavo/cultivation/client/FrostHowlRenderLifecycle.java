package com.teldavo.cultivation.client;

/** Ends a begun buffer, then restores render state and pops the pose, even on failure. */
final class FrostHowlRenderLifecycle {
    private FrostHowlRenderLifecycle() {
    }

    static void draw(
        Runnable setup,
        Runnable begin,
        Runnable emit,
        Runnable end,
        Runnable restoreState,
        Runnable popPose
    ) {
        // end runs only once begin has returned, even if emit throws, so the builder isn't left
        // open. State restore and pose pop always run.
        try {
            setup.run();
            begin.run();
            try {
                emit.run();
            } finally {
                end.run();
            }
        } finally {
            try {
                restoreState.run();
            } finally {
                popPose.run();
            }
        }
    }
}
