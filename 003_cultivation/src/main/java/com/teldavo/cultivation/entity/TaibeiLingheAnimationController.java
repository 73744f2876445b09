/*
 * Chooses one animation track per client tick and restarts its AnimationState only when the choice
 * changes. The entity's primary track is used unless the entity is dying, which forces DEATH, or
 * it is IDLE while moving, which picks WALK or RUN. Synced tracks are started back by the game
 * time since the primary animation began, so a late client joins mid-animation.
 */
package com.teldavo.cultivation.entity;

import com.teldavo.cultivation.entity.TaibeiLingheEntity.AnimationTrack;

import java.util.EnumMap;

import net.minecraft.world.entity.AnimationState;

final class TaibeiLingheAnimationController {
	private final TaibeiLingheEntity entity;
	private final EnumMap<AnimationTrack, AnimationState> states = new EnumMap<>(AnimationTrack.class);
	private AnimationTrack lastTrack;
	/**
	 * MIN_VALUE, along with a null lastTrack, makes the first tick always start a track.
	 */
	private int lastSequence = Integer.MIN_VALUE;

	TaibeiLingheAnimationController(TaibeiLingheEntity entity) {
		this.entity = entity;
		for (AnimationTrack track : AnimationTrack.values()) {
			states.put(track, new AnimationState());
		}
	}

	AnimationState state(AnimationTrack track) {
		return states.get(track == null ? AnimationTrack.IDLE : track);
	}

	void tickClient() {
		AnimationTrack raw = entity.primaryAnimationTrack();
		double dx = entity.m_20185_() - entity.f_19854_;
		double dz = entity.m_20189_() - entity.f_19856_;
		double movementSquared = dx * dx + dz * dz;
		AnimationTrack selected = raw;
		if (entity.m_21224_()) {
			selected = AnimationTrack.DEATH;
		} else if (raw == AnimationTrack.IDLE && movementSquared > 0.0004D) {
			selected = entity.m_20142_() || movementSquared > 0.012D
					? AnimationTrack.RUN
					: AnimationTrack.WALK;
		}
		boolean synced = selected == raw && raw != AnimationTrack.IDLE;
		// Locally chosen tracks use their ordinal, so they restart only when the track itself
		// changes.
		int sequence = synced ? entity.primaryAnimationSequence() : selected.ordinal();
		if (selected != lastTrack || sequence != lastSequence) {
			states.values().forEach(AnimationState::m_216973_);
			long age = Math.max(0L, entity.m_9236_().m_46467_()
					- entity.primaryAnimationStartGameTime());
			int elapsed = !synced
					? 0
					: selected.looping()
						? (int) (age % selected.durationTicks())
						: (int) Math.min(age, selected.durationTicks());
			state(selected).m_216977_(entity.f_19797_ - elapsed);
			lastTrack = selected;
			lastSequence = sequence;
		}
	}
}
