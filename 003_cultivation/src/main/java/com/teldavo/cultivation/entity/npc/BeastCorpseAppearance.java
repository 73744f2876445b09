/*
 * Builds and parses a colon-separated text form of how a beast corpse should be rendered, and
 * holds the decoded result. fromNpc gives an empty string for non-demons or NPCs without a
 * lineage. It hands Qingqiu foxes to the six-field version 2 form with tail count and mask, and
 * gives every other lineage the four-field version 1 form. decode accepts either version and
 * returns null for anything it can't read.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.QingqiuFoxRules;
import com.teldavo.cultivation.cultivation.beast.QingqiuTailState;
import com.teldavo.cultivation.cultivation.race.BeastFormRenderRules;
import com.teldavo.cultivation.cultivation.race.Race;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Render identity for a beast corpse: lineage, gender, size and fox tails. */
public record BeastCorpseAppearance(BeastLineage lineage, boolean male, float scale,
		int tails, int tailMask) {
	/**
	 * Version 1 appearances carry no tail data, so this defaults to one tail and a mask of 1.
	 */
	public BeastCorpseAppearance(BeastLineage lineage, boolean male, float scale) {
		this(lineage, male, scale, 1, 1);
	}

	public static String fromNpc(WanderingCultivatorEntity corpse) {
		if (corpse.race() != Race.DEMON || corpse.bloodline() == null) return "";
		if (corpse.bloodline() == BeastLineage.QINGQIU_FOX) return fromFox(corpse);
		return encode(corpse.bloodline(), corpse.isGenderMale(), BeastFormRenderRules.renderScale(corpse.bloodline()));
	}

	public static String fromFox(LivingEntity fox) {
		// Fox corpses always encode male and scale 1.0; only the tail count and mask vary.
		return "2:qingqiu_fox:m:1.0:" + QingqiuFoxRules.tails(fox)
				+ ":" + QingqiuTailState.mask(fox);
	}

	public static String encode(BeastLineage lineage, boolean male, float scale) {
		return "1:" + lineage.id() + ":" + (male ? "m" : "f") + ":" + scale;
	}

	public static @Nullable BeastCorpseAppearance decode(String value) {
		String[] parts = value.split(":", -1);
		boolean v2 = parts.length == 6 && parts[0].equals("2");
		if (!v2 && (parts.length != 4 || !parts[0].equals("1"))) {
			return null;
		}
		BeastLineage lineage = BeastLineage.byId(parts[1]);
		if (lineage == null) return null;
		try {
			float scale = Float.parseFloat(parts[3]);
			// Scale must be finite and in (0, 8], and any gender field other than "f" reads as
			// male. Tails clamp to 1..9 and the mask keeps its low nine bits, so
			// "2:qingqiu_fox:m:1.0:12:1023" decodes to 9 tails and mask 511.
			return Float.isFinite(scale) && scale > 0 && scale <= 8
					? new BeastCorpseAppearance(lineage, !parts[2].equals("f"), scale,
							v2 ? Math.max(1, Math.min(9, Integer.parseInt(parts[4]))) : 1,
							v2 ? Integer.parseInt(parts[5]) & 0x1ff : 1)
					: null;
		} catch (NumberFormatException malformedSavedAppearance) {
			return null;
		}
	}
}
