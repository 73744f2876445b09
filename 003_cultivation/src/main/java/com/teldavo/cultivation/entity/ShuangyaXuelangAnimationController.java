package com.teldavo.cultivation.entity;

import java.util.EnumMap;

import net.minecraft.world.entity.AnimationState;

/**
 * Picks the client-side track each tick and keeps exactly one animation state started.
 */
final class ShuangyaXuelangAnimationController {
    private final ShuangyaXuelangEntity entity;
    private final EnumMap<ShuangyaXuelangEntity.AnimationTrack, AnimationState> states =
            new EnumMap<>(ShuangyaXuelangEntity.AnimationTrack.class);
    private ShuangyaXuelangEntity.AnimationTrack lastTrack;
    private int lastSequence = Integer.MIN_VALUE;

    ShuangyaXuelangAnimationController(ShuangyaXuelangEntity entity) {
        this.entity = entity;
        for (ShuangyaXuelangEntity.AnimationTrack track : ShuangyaXuelangEntity.AnimationTrack.values()) {
            states.put(track, new AnimationState());
        }
    }

    AnimationState state(ShuangyaXuelangEntity.AnimationTrack track) {
        // A null track falls back to IDLE.
        return states.get(track == null ? ShuangyaXuelangEntity.AnimationTrack.IDLE : track);
    }

    void tickClient() {
        ShuangyaXuelangEntity.AnimationTrack raw = entity.primaryAnimationTrack();
        double dx = entity.m_20185_() - entity.f_19854_;
        double dz = entity.m_20189_() - entity.f_19856_;
        double movementSquared = dx * dx + dz * dz;

        // Death overrides everything. Idle and rest give way to walking,
        // running or, when standing still, the guarding bite pose.
        ShuangyaXuelangEntity.AnimationTrack selected = raw;
        if (entity.m_21224_()) {
            selected = ShuangyaXuelangEntity.AnimationTrack.DEATH;
        } else if (raw == ShuangyaXuelangEntity.AnimationTrack.IDLE
                || raw == ShuangyaXuelangEntity.AnimationTrack.REST) {
            // 0.0004 is about 0.02 blocks per tick. Above 0.015 (about 0.12 blocks per tick), or
            // when sprinting, the wolf runs.
            if (movementSquared > 0.000400D) {
                selected = entity.m_20142_() || movementSquared > 0.015D
                        ? ShuangyaXuelangEntity.AnimationTrack.RUN
                        : ShuangyaXuelangEntity.AnimationTrack.WALK;
            } else if (entity.isGuarding()) {
                selected = ShuangyaXuelangEntity.AnimationTrack.BITE;
            }
        }
        // Server-driven tracks (other than idle) restart on a new server
        // sequence number; client-chosen tracks restart on a track change.
        boolean synced = selected == raw
                && raw != ShuangyaXuelangEntity.AnimationTrack.IDLE;
        int sequence = synced
                ? entity.primaryAnimationSequence()
                : selected.ordinal();
        if (selected != lastTrack || sequence != lastSequence) {
            // Stop every state first so only the selected one plays.
            states.values().forEach(AnimationState::m_216973_);
            // Synced tracks resume at the phase given by the server start
            // time; all others start from the beginning.
            long age = Math.max(0L, entity.m_9236_().m_46467_() - entity.primaryAnimationStartGameTime());
            // Example: a looping 40-tick track started 100 ticks ago resumes 20 ticks in. A
            // one-shot track is clamped to its duration.
            int elapsed = !synced
                    ? 0
                    : selected.looping()
                    ? (int) (age % selected.durationTicks())
                    : (int) Math.min(age, selected.durationTicks());
            state(selected).m_216977_(entity.f_19797_ - elapsed);
            lastTrack = selected;
            lastSequence = sequence;
        }
        // While guarding without a server bite, pin the bite clip four ticks in.
        if (entity.isGuarding()
                && selected == ShuangyaXuelangEntity.AnimationTrack.BITE
                && raw != ShuangyaXuelangEntity.AnimationTrack.BITE) {
            // Restarting each tick keeps the pose frozen at that frame.
            state(selected).m_216977_(entity.f_19797_ - 4);
        }
    }
}
