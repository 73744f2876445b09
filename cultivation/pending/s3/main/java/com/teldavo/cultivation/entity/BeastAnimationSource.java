package com.teldavo.cultivation.entity;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * What a beast model reads to animate: the owner entity, the synced track id with its start time
 * and sequence, and the AnimationState behind each network track id. Server-safe: links no client
 * type (BeastFormRenderGameTests keeps it in its SERVER_SAFE list).
 */
public interface BeastAnimationSource {
    /** The entity being animated. */
    Entity animationOwner();

    /** The AnimationState for a network track id, or null when the id names no track. */
    AnimationState animationStateForNetworkId(int networkId);

    /** The track currently synced from the server; ids of 2 and below are locomotion tracks. */
    int animationTrackNetworkId();

    /** Bumped each time a track restarts, so a replay of the same track is seen. */
    int animationSequence();

    /** Game time at which the current track started. */
    long animationStartGameTime();

    /** Whether the owner moves horizontally (locomotion picks walk/run over idle). */
    default boolean animationMoving() {
        Entity owner = animationOwner();
        if (owner == null) return false;
        Vec3 motion = owner.m_20184_();
        return motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_ > 1.0E-6D;
    }

    /** Whether the owner sprints (run rather than walk). */
    default boolean animationSprinting() {
        Entity owner = animationOwner();
        return owner != null && owner.m_20142_();
    }

    /** Whether the owner is in water. */
    default boolean animationSwimming() {
        Entity owner = animationOwner();
        return owner != null && owner.m_20072_();
    }

    /** Whether the owner is a baby (scaled model). */
    default boolean animationBaby() {
        return animationOwner() instanceof LivingEntity living && living.m_6162_();
    }

    /** Playback speed of the current clip; 1 is authored speed. */
    default float animationSpeed() {
        return 1.0F;
    }
}
