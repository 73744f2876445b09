package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.realm.Realm;

import net.minecraft.util.RandomSource;

public final class CultivatorRealmRoller {
	private CultivatorRealmRoller() {
	}

	/** Rolls the realm of a natural wandering cultivator. */
	public static Realm roll(RandomSource random) {
		// The realm distribution is defined entirely by NaturalCultivatorRolls.
		return NaturalCultivatorRolls.realm(random);
	}
}
