/*
 * Keeps the two newest server snapshots for one flying-dragon sequence and blends them into a
 * delayed sample for a fractional server tick.
 */
package com.teldavo.cultivation.client.spell;

import com.teldavo.cultivation.spell.water.FlyingWaterDragonSnapshot;

import net.minecraft.world.phys.Vec3;

/** Interpolates delayed server samples so packets do not visibly stutter. */
public final class FlyingWaterDragonClientState {
    private final long sequence;
    private FlyingWaterDragonSnapshot previous;
    private FlyingWaterDragonSnapshot current;

    public record Sample(float seconds, Vec3 anchor, float[] controls) {}

    public FlyingWaterDragonClientState(long sequence) {
        this.sequence = sequence;
    }

    /**
     * Ignores other sequences. Once an ended snapshot is current, nothing replaces it. Older ticks
     * are dropped, and a same-tick snapshot wins only if it has ended.
     */
    public void accept(FlyingWaterDragonSnapshot snapshot) {
        if (snapshot.sequence() != sequence) return;
        if (current != null && (current.ended() || snapshot.serverTick() < current.serverTick()
                || snapshot.serverTick() == current.serverTick()
                && !snapshot.ended())) return;
        previous = current;
        current = snapshot;
    }

    public Sample sample(double serverTick) {
        // Returns null with no snapshot, after an end, or when the newest snapshot is more than 10
        // ticks old.
        if (current == null || current.ended() || serverTick - current.serverTick() > 10.0) return null;
        float[] controls = current.controls();
        float controlTime = current.elapsedTick() / 20.0F;
        // With previous at tick 100, current at 104 and serverTick 104, alpha is (104 - 2 - 100) /
        // 4 = 0.5. The divisor is at least 1, and alpha is clamped to 0..1.
        if (previous != null && !previous.ended()) {
            float[] old = previous.controls();
            // Render two ticks behind the newer sample.
            double alpha = Math.max(0.0, Math.min(1.0, (serverTick - 2.0 - previous.serverTick())
                    / Math.max(1.0, current.serverTick() - previous.serverTick())));
            for (int index = 0; index < 204; index++)
                controls[index] = (float) (old[index] * (1.0 - alpha) + controls[index] * alpha);
            controlTime = (float) ((previous.elapsedTick() * (1.0 - alpha)
                    + current.elapsedTick() * alpha) / 20.0);
        }
        // Times at or past 13 seconds count as finished.
        return controlTime >= 13.0F ? null : new Sample(controlTime, current.anchor(), controls);
    }

    public void clear() {
        current = null;
        previous = null;
    }
}
