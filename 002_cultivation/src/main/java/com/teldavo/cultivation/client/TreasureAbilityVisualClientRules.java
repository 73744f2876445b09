/*
 * Client-side rules for treasure ability visuals: how many ticks a visual lasts for a given spec
 * and outcome, and whether a world point is drawn when the owner views it in first person.
 */
package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityVisualSpec;
import com.teldavo.cultivation.network.TreasureAbilityVisualPacket;

import net.minecraft.world.phys.Vec3;

public final class TreasureAbilityVisualClientRules {
	public static final int GUARD_HIT_DURATION_TICKS = 10;
	public static final double FIRST_PERSON_NEAR_CLIP_DISTANCE_BLOCKS = 0.70;

	private TreasureAbilityVisualClientRules() {
	}

	public static int visualDuration(TreasureAbilityVisualPacket packet) {
		if (packet == null) {
			return 0;
		}
		return visualDuration(packet.spec(), packet.outcome());
	}

	/**
	 * A null spec or outcome gives 0. A guard hit lasts 10 ticks for UNBREAKABLE_SHIELD_BASTION
	 * and 0 for every other spec; any other outcome uses the spec's own duration.
	 */
	public static int visualDuration(
		TreasureAbilityVisualSpec spec,
		TreasureAbilityVisualPacket.Outcome outcome
	) {
		if (spec == null || outcome == null) {
			return 0;
		}
		if (outcome == TreasureAbilityVisualPacket.Outcome.GUARD_HIT) {
			return spec == TreasureAbilityVisualSpec.UNBREAKABLE_SHIELD_BASTION
				? GUARD_HIT_DURATION_TICKS
				: 0;
		}
		return spec.durationTicks();
	}

	public static boolean worldPointVisible(
		boolean firstPerson,
		int localPlayerId,
		int ownerId,
		Vec3 cameraPosition,
		Vec3 point
	) {
		// Points are hidden only in the owner's own first-person view. There, a point closer than
		// 0.70 blocks (0.49 squared) is hidden, and null inputs hide it too.
		if (!firstPerson || localPlayerId != ownerId) {
			return true;
		}
		if (cameraPosition == null || point == null) {
			return false;
		}
		return cameraPosition.m_82557_(point)
			>= FIRST_PERSON_NEAR_CLIP_DISTANCE_BLOCKS
				* FIRST_PERSON_NEAR_CLIP_DISTANCE_BLOCKS;
	}
}
