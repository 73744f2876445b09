/*
 * Keeps one AnimationState per track and, on client ticks, restarts only the selected track when
 * the track or its sequence changes. Death overrides everything, a non-idle server track is used
 * as is, and otherwise swim, walk or idle is chosen locally. Server-synced tracks are started
 * back-dated by the time already elapsed on the server.
 */
package com.teldavo.cultivation.entity;

import java.util.EnumMap;

import net.minecraft.world.entity.AnimationState;

final class XuanyuanLongguiAnimationController {
    private final XuanyuanLongguiEntity entity;
    private final EnumMap<XuanyuanLongguiEntity.AnimationTrack, AnimationState> states =
        new EnumMap<>(XuanyuanLongguiEntity.AnimationTrack.class);

    private XuanyuanLongguiEntity.AnimationTrack lastTrack;
    /**
     * With lastTrack null and this sentinel, the first tickClient always starts a track.
     */
    private int lastSequence = Integer.MIN_VALUE;

    XuanyuanLongguiAnimationController(XuanyuanLongguiEntity entity) {
        this.entity = entity;
        for (XuanyuanLongguiEntity.AnimationTrack track : XuanyuanLongguiEntity.AnimationTrack.values()) {
            states.put(track, new AnimationState());
        }
    }

    AnimationState state(XuanyuanLongguiEntity.AnimationTrack track) {
        return states.get(track == null ? XuanyuanLongguiEntity.AnimationTrack.IDLE : track);
    }

    void tickClient() {
        XuanyuanLongguiEntity.AnimationTrack raw = entity.primaryAnimationTrack();
        XuanyuanLongguiEntity.AnimationTrack selected = selectPrimaryTrack(raw);
        boolean synced = selected == raw
            && raw != XuanyuanLongguiEntity.AnimationTrack.IDLE;
        // Locally chosen tracks use their ordinal as the sequence, so they restart only when the
        // selection changes.
        int sequence = synced ? entity.primaryAnimationSequence() : selected.ordinal();
        if (selected == lastTrack && sequence == lastSequence) return;
        for (AnimationState animation : states.values()) animation.m_216973_();
        // Synced tracks resume at the server's elapsed time: looping tracks wrap,
        // one-shot tracks clamp to their length.
        long age = Math.max(0L, entity.m_9236_().m_46467_() - entity.primaryAnimationStartGameTime());
        int elapsed;
        if (!synced) elapsed = 0;
        else if (selected.looping()) elapsed = (int) (age % Math.max(1, selected.durationTicks()));
        else elapsed = (int) Math.min(age, selected.durationTicks());
        // Example: a looping track of 40 ticks with age 95 gets elapsed 15, while a one-shot track
        // of 30 ticks with the same age clamps to 30.
        state(selected).m_216977_(entity.f_19797_ - elapsed);
        lastTrack = selected;
        lastSequence = sequence;
    }

    private XuanyuanLongguiEntity.AnimationTrack selectPrimaryTrack(
        XuanyuanLongguiEntity.AnimationTrack raw
    ) {
        if (entity.m_21224_() || raw == XuanyuanLongguiEntity.AnimationTrack.DEATH) {
            return XuanyuanLongguiEntity.AnimationTrack.DEATH;
        }
        if (raw != XuanyuanLongguiEntity.AnimationTrack.IDLE) return raw;
        if (entity.m_20072_()) return XuanyuanLongguiEntity.AnimationTrack.SWIM;
        double dx = entity.m_20185_() - entity.f_19854_;
        double dz = entity.m_20189_() - entity.f_19856_;
        // A squared horizontal move above 0.0004 means more than 0.02 blocks since the previous
        // position.
        return dx * dx + dz * dz > 0.0004D
            ? XuanyuanLongguiEntity.AnimationTrack.WALK
            : XuanyuanLongguiEntity.AnimationTrack.IDLE;
    }
}
