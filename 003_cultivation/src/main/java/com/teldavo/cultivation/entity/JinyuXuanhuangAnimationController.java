/*
 * Picks which animation the beast shows on the client each tick, and restarts the matching
 * AnimationState only when that choice changes. The server's primary track is used as is unless it
 * is IDLE. In that case local motion swaps in FLY or WALK, and dying overrides everything.
 * Server-chosen tracks start offset by the time since their server start, so every viewer sees the
 * same frame.
 */
package com.teldavo.cultivation.entity;

import java.util.EnumMap;

import net.minecraft.world.entity.AnimationState;

final class JinyuXuanhuangAnimationController {
    private final JinyuXuanhuangEntity entity;
    /**
     * One AnimationState per track, all created up front, so state() never returns null for a
     * known track.
     */
    private final EnumMap<JinyuXuanhuangEntity.AnimationTrack, AnimationState> states =
            new EnumMap<>(JinyuXuanhuangEntity.AnimationTrack.class);
    private JinyuXuanhuangEntity.AnimationTrack lastTrack;
    private int lastSequence = Integer.MIN_VALUE;

    JinyuXuanhuangAnimationController(JinyuXuanhuangEntity entity) {
        this.entity = entity;
        for (JinyuXuanhuangEntity.AnimationTrack track : JinyuXuanhuangEntity.AnimationTrack.values()) {
            states.put(track, new AnimationState());
        }
    }

    AnimationState state(JinyuXuanhuangEntity.AnimationTrack track) {
        return states.get(track == null ? JinyuXuanhuangEntity.AnimationTrack.IDLE : track);
    }

    void tickClient() {
        JinyuXuanhuangEntity.AnimationTrack raw = entity.primaryAnimationTrack();
        double dx = entity.m_20185_() - entity.f_19854_;
        double dz = entity.m_20189_() - entity.f_19856_;
        double movementSquared = dx * dx + dz * dz;
        JinyuXuanhuangEntity.AnimationTrack selected = raw;

        if (entity.m_21224_()) {
            selected = JinyuXuanhuangEntity.AnimationTrack.DEATH;
        } else if (raw == JinyuXuanhuangEntity.AnimationTrack.IDLE) {
            if (!entity.m_20096_()) {
                selected = JinyuXuanhuangEntity.AnimationTrack.FLY;
            } else if (movementSquared > 4.0E-4) {
                selected = JinyuXuanhuangEntity.AnimationTrack.WALK;
            }
        }

        // Only server-chosen, non-idle tracks are synced. For local picks the ordinal serves as
        // the sequence, so switching between IDLE, FLY and WALK still restarts.
        boolean synced = selected == raw && raw != JinyuXuanhuangEntity.AnimationTrack.IDLE;
        int sequence = synced ? entity.primaryAnimationSequence() : selected.ordinal();
        if (selected == lastTrack && sequence == lastSequence) {
            return;
        }

        states.values().forEach(AnimationState::m_216973_);
        // Clamped at zero so a start time ahead of the client clock gives no negative offset.
        long age = Math.max(0L, entity.m_9236_().m_46467_() - entity.primaryAnimationStartGameTime());
        // Example: a looping 20-tick track started 50 ticks ago resumes at tick 10, and a one-shot
        // 44-tick track 60 ticks in is held at 44.
        int elapsed = !synced ? 0
                : selected.looping() ? (int) (age % selected.durationTicks())
                : (int) Math.min(age, selected.durationTicks());
        state(selected).m_216977_(entity.f_19797_ - elapsed);
        lastTrack = selected;
        lastSequence = sequence;
    }
}
