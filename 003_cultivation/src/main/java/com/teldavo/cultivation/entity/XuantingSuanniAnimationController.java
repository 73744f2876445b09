/*
 * Drives the entity's client-side AnimationState objects, one per AnimationTrack. Each tick,
 * tickClient turns the synced primary track into what should play: death overrides everything, and
 * IDLE becomes WALK or RUN from movement. It restarts the matching state when the track or its
 * sequence key changes, back-dating the start to the synced clock. The jade-armor overlay runs
 * apart from the primary track, and the cached track, sequence and armor flag carry between ticks.
 */
package com.teldavo.cultivation.entity;

import java.util.EnumMap;

import net.minecraft.world.entity.AnimationState;

import org.jetbrains.annotations.Nullable;

final class XuantingSuanniAnimationController {
    private final XuantingSuanniEntity entity;
    /**
     * Filled for every track in the constructor, so lookups here never return null.
     */
    private final EnumMap<XuantingSuanniEntity.AnimationTrack, AnimationState> states =
            new EnumMap<>(XuantingSuanniEntity.AnimationTrack.class);
    @Nullable
    private XuantingSuanniEntity.AnimationTrack clientPrimaryTrack;
    /**
     * The cached track starts null and selectPrimaryTrack never returns null, so the first tick
     * always starts a state whatever this holds.
     */
    private int clientPrimarySequence = Integer.MIN_VALUE;
    private boolean clientJadeArmorActive;

    XuantingSuanniAnimationController(XuantingSuanniEntity entity) {
        this.entity = entity;
        for (XuantingSuanniEntity.AnimationTrack track : XuantingSuanniEntity.AnimationTrack.values()) {
            this.states.put(track, new AnimationState());
        }
    }

    AnimationState state(@Nullable XuantingSuanniEntity.AnimationTrack track) {
        // A null track falls back to IDLE.
        return this.states.get(track == null ? XuantingSuanniEntity.AnimationTrack.IDLE : track);
    }

    void tickClient() {
        XuantingSuanniEntity.AnimationTrack raw = this.entity.primaryAnimationTrack();
        XuantingSuanniEntity.AnimationTrack selected = this.selectPrimaryTrack(raw);
        int sequence = this.entity.primaryAnimationSequence();
        // Synced actions are keyed by the server sequence, so a repeat of the same attack
        // restarts. Locally picked tracks are keyed by ordinal, so WALK to RUN restarts and
        // staying on WALK does not.
        boolean synchronizedAction = raw != XuantingSuanniEntity.AnimationTrack.IDLE && selected == raw;
        int effectiveSequence = synchronizedAction ? sequence : selected.ordinal();
        if (selected != this.clientPrimaryTrack || effectiveSequence != this.clientPrimarySequence) {
            this.stopAllPrimaryStates();
            // Locally picked tracks start from the current tick, with no back-dating.
            int elapsed = synchronizedAction ? this.synchronizedElapsed(selected) : 0;
            // Start the state back-dated by the time already elapsed on the synchronized clock.
            this.state(selected).m_216977_(this.entity.f_19797_ - elapsed);
            this.clientPrimaryTrack = selected;
            this.clientPrimarySequence = effectiveSequence;
        }
        this.tickJadeArmorOverlay(selected);
    }

    private void tickJadeArmorOverlay(XuantingSuanniEntity.AnimationTrack selected) {
        AnimationState overlay = this.state(XuantingSuanniEntity.AnimationTrack.JADE_ARMOR);
        // The overlay is held off during death even if armor is still active.
        boolean shouldRun = this.entity.isJadeArmorActive() && selected != XuantingSuanniEntity.AnimationTrack.DEATH;

        // Only the switch to active restarts the overlay; while it stays active it keeps running.
        if (shouldRun && !this.clientJadeArmorActive) {
            overlay.m_216973_();
            // Begin the overlay at a phase derived from the remaining armor duration.
            overlay.m_216977_(XuantingSuanniEntity.jadeArmorAnimationStartTickForRemaining(
                    this.entity.f_19797_,
                    this.entity.jadeArmorTicksRemaining()
            ));
        } else if (!shouldRun) {
            overlay.m_216973_();
        }

        this.clientJadeArmorActive = shouldRun;
    }

    private int synchronizedElapsed(XuantingSuanniEntity.AnimationTrack track) {
        // Elapsed game time since the primary animation started; looping tracks wrap, others are capped.
        long elapsed = Math.max(0L, this.entity.m_9236_().m_46467_() - this.entity.primaryAnimationStartGameTime());
        if (track.looping()) {
            return (int)(elapsed % Math.max(1, track.durationTicks()));
        }
        return (int)Math.min(elapsed, 1200L);
    }

    private XuantingSuanniEntity.AnimationTrack selectPrimaryTrack(XuantingSuanniEntity.AnimationTrack raw) {
        if (!this.entity.m_21224_() && raw != XuantingSuanniEntity.AnimationTrack.DEATH) {
            if (raw != XuantingSuanniEntity.AnimationTrack.IDLE) {
                return raw;
            }
            // Pick a locomotion track from horizontal displacement since the last tick.
            double dx = this.entity.m_20185_() - this.entity.f_19854_;
            double dz = this.entity.m_20189_() - this.entity.f_19856_;
            double horizontalSpeedSquared = dx * dx + dz * dz;
            // Squared movement per tick over 0.002 (about 0.045 blocks) with the sprint flag set
            // gives RUN; over 0.0006 (about 0.024) gives WALK, otherwise IDLE.
            if (this.entity.m_20142_() && horizontalSpeedSquared > 0.002) {
                return XuantingSuanniEntity.AnimationTrack.RUN;
            }
            return horizontalSpeedSquared > 0.0006 ? XuantingSuanniEntity.AnimationTrack.WALK : XuantingSuanniEntity.AnimationTrack.IDLE;
        }
        // A dead entity or a synced DEATH track always plays DEATH.
        return XuantingSuanniEntity.AnimationTrack.DEATH;
    }

    private void stopAllPrimaryStates() {
        for (XuantingSuanniEntity.AnimationTrack track : XuantingSuanniEntity.AnimationTrack.values()) {
            // Overlay tracks are skipped so a primary restart does not cut them off.
            if (!track.overlay()) {
                this.state(track).m_216973_();
            }
        }
    }
}
