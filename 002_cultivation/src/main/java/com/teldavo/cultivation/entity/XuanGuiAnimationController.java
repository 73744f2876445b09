/*
 * Drives the entity's client-side animation states from its synchronized track, sequence and start
 * time. tickClient picks a primary track, falling back from the server's action track to swim,
 * sprint, walk or idle according to local movement. It restarts that track only when the track or
 * sequence changes, backdating the start so a late client joins mid-animation. The spirit shell is
 * an overlay on its own state that runs alongside any primary track except death.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.entity.XuanGuiEntity.AnimationTrack;

import java.util.EnumMap;

import net.minecraft.world.entity.AnimationState;

import org.jetbrains.annotations.Nullable;

final class XuanGuiAnimationController {
    private final XuanGuiEntity entity;
    /**
     * The constructor fills one state per track, so state() finds an entry for every track, and
     * null maps to IDLE.
     */
    private final EnumMap<AnimationTrack, AnimationState> states = new EnumMap<>(AnimationTrack.class);
    @Nullable
    private AnimationTrack clientPrimaryTrack;
    /**
     * MIN_VALUE matches no real key, which forces a start on the first tick.
     */
    private int clientPrimarySequence = Integer.MIN_VALUE;
    private boolean clientSpiritShellActive;
    private int clientSpiritShellSequence = Integer.MIN_VALUE;

    XuanGuiAnimationController(XuanGuiEntity entity) {
        this.entity = entity;
        for (AnimationTrack track : AnimationTrack.values()) {
            states.put(track, new AnimationState());
        }
    }

    AnimationState state(@Nullable AnimationTrack track) {
        return states.get(track == null ? AnimationTrack.IDLE : track);
    }

    void tickClient() {
        AnimationTrack raw = entity.primaryAnimationTrack();
        AnimationTrack selected = selectPrimaryTrack(raw);
        int sequence = entity.primaryAnimationSequence();
        // Only a server action track keys on its sequence; locomotion tracks key on their ordinal,
        // so walking restarts only when the chosen track changes.
        boolean synchronizedAction = raw != AnimationTrack.IDLE && selected == raw;
        int effectiveSequence = synchronizedAction ? sequence : selected.ordinal();
        if (selected != clientPrimaryTrack
                || effectiveSequence != clientPrimarySequence) {
            stopAllPrimaryStates();
            int elapsed = synchronizedAction ? synchronizedElapsed(selected) : 0;
            // Starting at tickCount minus elapsed makes the animation appear already that far in.
            state(selected).m_216977_(entity.f_19797_ - elapsed);
            clientPrimaryTrack = selected;
            clientPrimarySequence = effectiveSequence;
        }
        tickSpiritShellOverlay(selected, sequence);
    }

    private void tickSpiritShellOverlay(AnimationTrack selected,
                                        int sequence) {
        AnimationState overlay = state(AnimationTrack.SPIRIT_SHELL);
        boolean shouldRun = entity.isSpiritShellActive()
                && selected != AnimationTrack.DEATH;
        // The overlay restarts when the shell turns on or the primary sequence changes, from a
        // start tick derived from the remaining shell time.
        if (shouldRun
                && (!clientSpiritShellActive
                || sequence != clientSpiritShellSequence)) {
            overlay.m_216973_();
            overlay.m_216977_(XuanGuiEntity.shellAnimationStartTickForRemaining(
                    entity.f_19797_, entity.shellTicksRemaining()));
        } else if (!shouldRun) {
            overlay.m_216973_();
        }
        clientSpiritShellActive = shouldRun;
        clientSpiritShellSequence = shouldRun ? sequence : Integer.MIN_VALUE;
    }

    /**
     * Elapsed is game ticks since the action began, never negative. Looping tracks wrap, so 95
     * ticks into a 40-tick loop gives 15, and max(1, ...) guards a zero duration; one-shot tracks
     * clamp to 1200.
     */
    private int synchronizedElapsed(AnimationTrack track) {
        long elapsed = Math.max(
                0L, entity.m_9236_().m_46467_()
                        - entity.primaryAnimationStartGameTime());
        if (track.looping()) {
            return (int) (elapsed % Math.max(1, track.durationTicks()));
        }
        return (int) Math.min(elapsed, 1_200L);
    }

    /**
     * Death wins over everything; squared horizontal motion above 1.0E-3 (about 0.032 blocks per
     * tick) while sprinting gives SPRINT, and above 4.0E-4 (0.02 blocks) gives WALK.
     */
    private AnimationTrack selectPrimaryTrack(AnimationTrack raw) {
        if (entity.m_21224_() || raw == AnimationTrack.DEATH) {
            return AnimationTrack.DEATH;
        }
        if (raw != AnimationTrack.IDLE) {
            return raw;
        }
        if (entity.m_20072_()) {
            return AnimationTrack.SWIM;
        }
        double dx = entity.m_20185_() - entity.f_19854_;
        double dz = entity.m_20189_() - entity.f_19856_;
        double horizontalSpeedSquared = dx * dx + dz * dz;
        if (entity.m_20142_() && horizontalSpeedSquared > 1.0E-3D) {
            return AnimationTrack.SPRINT;
        }
        if (horizontalSpeedSquared > 4.0E-4D) {
            return AnimationTrack.WALK;
        }
        return AnimationTrack.IDLE;
    }

    private void stopAllPrimaryStates() {
        for (AnimationTrack track : AnimationTrack.values()) {
            // Overlay tracks are skipped, so switching the primary track leaves the spirit shell
            // running.
            if (!track.overlay()) {
                state(track).m_216973_();
            }
        }
    }
}
