package com.teldavo.cultivation.client;

import com.teldavo.cultivation.cultivation.equipment.TreasureAbilityVisualSpec;
import com.teldavo.cultivation.network.TreasureAbilityVisualPacket;

import net.minecraft.world.phys.Vec3;

/**
 * Client-side rules deciding how long a treasure ability visual lasts and which world points are drawn.
 */
public final class TreasureAbilityVisualClientRules{
	public static final int GUARD_HIT_DURATION_TICKS = 10;
	public static final double FIRST_PERSON_NEAR_CLIP_DISTANCE_BLOCKS = 0.7;

	private TreasureAbilityVisualClientRules(){}

	/** Returns the local lifetime in ticks; zero means that nothing is shown. */
	public static int visualDuration(TreasureAbilityVisualPacket packet){
		return packet==null?0:visualDuration(packet.spec(),packet.outcome());
	}

	public static int visualDuration(TreasureAbilityVisualSpec spec,TreasureAbilityVisualPacket.Outcome outcome){
		if(spec==null||outcome==null)return 0;
		// The shield bastion shows only on guard hits, for 10 ticks. Every other spec shows
		// nothing on a guard hit and uses its own duration otherwise.
		if(outcome==TreasureAbilityVisualPacket.Outcome.GUARD_HIT)
			return spec==TreasureAbilityVisualSpec.UNBREAKABLE_SHIELD_BASTION?GUARD_HIT_DURATION_TICKS:0;
		return spec==TreasureAbilityVisualSpec.UNBREAKABLE_SHIELD_BASTION?0:spec.durationTicks();
	}

	/**
	 * In first person, points of the local player's own visuals closer to the camera than the near-clip
	 * distance are hidden; everything else is visible.
	 */
	public static boolean worldPointVisible(boolean firstPerson,int localPlayerId,int ownerId,Vec3 cameraPosition,Vec3 point){
		// A missing camera or point hides the local player's own first-person point. The squared
		// distance is compared to 0.7², which is 0.49.
		return !firstPerson||localPlayerId!=ownerId||cameraPosition!=null&&point!=null&&cameraPosition.m_82557_(point)>=FIRST_PERSON_NEAR_CLIP_DISTANCE_BLOCKS*FIRST_PERSON_NEAR_CLIP_DISTANCE_BLOCKS;
	}
}
