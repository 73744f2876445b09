/*
 * Keeps one AnimationState per track for a single Jiaoren and, on each client tick, restarts only
 * the track that should play. When the entity's synced primary track is a non-idle track, it
 * starts back-dated by the time elapsed since its synced start game time. Tracks chosen locally
 * from death or movement start fresh. Nothing is restarted until the selected track or its
 * sequence changes.
 */
package com.teldavo.cultivation.entity;

import java.util.EnumMap;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.common.ForgeMod;

/**
 * Owns the client-side animation states for one Jiaoren entity.
 */
final class JiaorenAnimationController {
    private final JiaorenEntity entity;
    private final EnumMap<JiaorenEntity.AnimationTrack, AnimationState> states =
        new EnumMap<>(JiaorenEntity.AnimationTrack.class);
    private JiaorenEntity.AnimationTrack lastTrack;
    /**
     * MIN_VALUE ensures the first tick never matches and always starts a track.
     */
    private int lastSequence = Integer.MIN_VALUE;

    JiaorenAnimationController(JiaorenEntity entity) {
        this.entity = entity;
        for (JiaorenEntity.AnimationTrack track : JiaorenEntity.AnimationTrack.values()) {
            states.put(track, new AnimationState());
        }
    }

    AnimationState state(JiaorenEntity.AnimationTrack track) {
        // A null track falls back to IDLE.
        return states.get(track == null ? JiaorenEntity.AnimationTrack.IDLE : track);
    }

    void tickClient() {
        JiaorenEntity.AnimationTrack raw = entity.primaryAnimationTrack();
        JiaorenEntity.AnimationTrack selected = selectPrimaryTrack(raw);
        boolean synced = selected == raw && raw != JiaorenEntity.AnimationTrack.IDLE;
        // A synced track uses the entity's sequence, so replaying the same track still restarts
        // it. Local tracks use their ordinal, so they restart only when the track changes.
        int sequence = synced ? entity.primaryAnimationSequence() : selected.ordinal();
        if (selected == lastTrack && sequence == lastSequence) {
            return;
        }
        // m_216973_ is called on every state first, so only the selected track remains started.
        states.values().forEach(AnimationState::m_216973_);
        long age = Math.max(0L, entity.m_9236_().m_46467_() - entity.primaryAnimationStartGameTime());
        int duration = Math.max(1, selected.durationTicks(entity.isGenderMale()));
        // For a duration of 40 and an age of 95, a looping track gets 15 and a one-shot track gets
        // 40.
        int elapsed = !synced ? 0 : selected.looping() ? (int) (age % duration) : (int) Math.min(age, duration);
        state(selected).m_216977_(entity.f_19797_ - elapsed);
        lastTrack = selected;
        lastSequence = sequence;
    }

    private JiaorenEntity.AnimationTrack selectPrimaryTrack(JiaorenEntity.AnimationTrack raw) {
        if (entity.m_21224_() || raw == JiaorenEntity.AnimationTrack.DEATH) {
            return JiaorenEntity.AnimationTrack.DEATH;
        }
        if (raw != JiaorenEntity.AnimationTrack.IDLE) {
            return raw;
        }
        double dx = entity.m_20185_() - entity.f_19854_;
        double dz = entity.m_20189_() - entity.f_19856_;
        double dy = entity.m_20186_() - entity.f_19855_;
        if (entity.m_20072_()) {
            double speed = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double terminal = LongguiAquaticRules.waterTerminalSpeed(
                entity.m_21133_(ForgeMod.SWIM_SPEED.get()));
            return JiaorenAquaticRules.playsSwimFast(speed, terminal)
                ? JiaorenEntity.AnimationTrack.SWIM_FAST
                : JiaorenEntity.AnimationTrack.SWIM;
        }
        // The threshold is 0.02 squared, a horizontal movement of 0.02 blocks since the previous
        // tick.
        return dx * dx + dz * dz > 0.0004D
            ? JiaorenEntity.AnimationTrack.GLIDE
            : JiaorenEntity.AnimationTrack.IDLE;
    }
}
