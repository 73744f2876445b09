/*
 * Chooses the beast's primary animation on the client and keeps one AnimationState per track. Each
 * client tick, tickClient takes the server's track, lets selectPrimaryTrack override it with DEATH
 * or derive walk or run when the server reports idle, and restarts animation only when the chosen
 * track or its sequence number changes. A restarted server track is back-dated by the time already
 * elapsed since the server started it, so a client that joins late sees the animation in progress.
 */
package com.teldavo.cultivation.entity;

import java.util.EnumMap;

import net.minecraft.world.entity.AnimationState;

final class QingxiaoYulinAnimationController {
    private static final double RUN_FRACTION_OF_NOMINAL = 0.383D;
    /**
     * Both thresholds are compared against the squared horizontal displacement over one tick.
     */
    private static final double RUN_THRESHOLD_SQR = 0.019010894400000002D;
    private static final double WALK_THRESHOLD_SQR = 0.0004D;

    private final QingxiaoYulinEntity entity;
    private final EnumMap<QingxiaoYulinEntity.AnimationTrack, AnimationState> states = new EnumMap<>(
        QingxiaoYulinEntity.AnimationTrack.class);
    private QingxiaoYulinEntity.AnimationTrack lastTrack;
    /**
     * Starts at a value no track ordinal or ordinary sequence matches, so the first tick always
     * starts an animation.
     */
    private int lastSequence = Integer.MIN_VALUE;

    QingxiaoYulinAnimationController(QingxiaoYulinEntity entity) {
        this.entity = entity;
        for (QingxiaoYulinEntity.AnimationTrack track : QingxiaoYulinEntity.AnimationTrack.values()) {
            this.states.put(track, new AnimationState());
        }
    }

    AnimationState state(QingxiaoYulinEntity.AnimationTrack track) {
        // A null track falls back to the IDLE state.
        return this.states.get(track == null ? QingxiaoYulinEntity.AnimationTrack.IDLE : track);
    }

    void tickClient() {
        QingxiaoYulinEntity.AnimationTrack server = this.entity.primaryAnimationTrack();
        QingxiaoYulinEntity.AnimationTrack selected = selectPrimaryTrack(server);
        // A server track counts only when it is not IDLE and was not overridden, for example by
        // DEATH.
        boolean serverTrackAccepted = selected == server && server != QingxiaoYulinEntity.AnimationTrack.IDLE;
        // Locally derived tracks use their ordinal, so switching between WALK and RUN registers as
        // a change.
        int sequence = serverTrackAccepted ? this.entity.primaryAnimationSequence() : selected.ordinal();
        if (selected != this.lastTrack || sequence != this.lastSequence) {
            // Every state is stopped first, so only the selected track plays.
            this.states.values().forEach(AnimationState::m_216973_);
            // Clamped at zero in case the recorded start time is ahead of the client's clock.
            long elapsed = Math.max(0L, this.entity.m_9236_().m_46467_() - this.entity.primaryAnimationStartGameTime());
            // Example: a looping track lasting 40 ticks with 100 elapsed starts 20 ticks in, while
            // a non-looping track lasting 30 is clamped to 30. Math.max(1, ...) prevents a modulo
            // by zero, and local tracks start fresh.
            int age = !serverTrackAccepted ? 0 : selected.looping()
                ? (int)(elapsed % Math.max(1, selected.durationTicks()))
                : (int)Math.min(elapsed, selected.durationTicks());
            this.state(selected).m_216977_(this.entity.f_19797_ - age);
            this.lastTrack = selected;
            this.lastSequence = sequence;
        }
    }

    private QingxiaoYulinEntity.AnimationTrack selectPrimaryTrack(QingxiaoYulinEntity.AnimationTrack server) {
        // Death overrides everything, whether the entity reports it or the server does.
        if (this.entity.m_21224_() || server == QingxiaoYulinEntity.AnimationTrack.DEATH) {
            return QingxiaoYulinEntity.AnimationTrack.DEATH;
        }
        if (server != QingxiaoYulinEntity.AnimationTrack.IDLE) {
            return server;
        }
        // The server reports idle: derive walk or run from the local horizontal displacement.
        double dx = this.entity.m_20185_() - this.entity.f_19854_;
        double dz = this.entity.m_20189_() - this.entity.f_19856_;
        double moved = dx * dx + dz * dz;
        // The sprint flag forces RUN even when the measured displacement is small.
        if (moved > RUN_THRESHOLD_SQR || this.entity.m_20142_()) {
            return QingxiaoYulinEntity.AnimationTrack.RUN;
        }
        return moved > WALK_THRESHOLD_SQR ? QingxiaoYulinEntity.AnimationTrack.WALK : QingxiaoYulinEntity.AnimationTrack.IDLE;
    }
}
