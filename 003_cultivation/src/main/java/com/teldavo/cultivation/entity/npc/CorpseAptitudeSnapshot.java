/*
 * Captures the race, realm, spirit root, physique, bloodline and origin of a dead player, NPC or
 * native beast, with one stolen flag per aptitude. The factory methods read a live source, and the
 * compact constructor blanks fields the race can't have and clamps the share. withStolen returns a
 * copy with one more flag set. toNbt and fromNbt round-trip the snapshot, and an unknown snapshot
 * is saved as an empty tag.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.BeastCombatant;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable aptitude snapshot of a corpse's former owner, tracking which
 * aptitudes have already been stolen from it.
 */
public record CorpseAptitudeSnapshot(boolean known, Race race, Realm realm, SubStage subStage,
		SpiritRoot spiritRoot, Physique physique, String bloodlineId,
		@Nullable InnateOrigin innateOrigin, double bloodlineShare,
		boolean stolenRoot, boolean stolenPhysique, boolean stolenBloodline,
		boolean stolenOrigin, String displayName) {
	/**
	 * Placeholder for a missing source; known is false, so withStolen returns it unchanged and
	 * toNbt writes an empty tag for it.
	 */
	public static final CorpseAptitudeSnapshot UNKNOWN = new CorpseAptitudeSnapshot(false,
			Race.HUMAN, Realm.MORTAL, SubStage.EARLY, SpiritRoot.NONE,
			com.teldavo.cultivation.cultivation.Physique.MORTAL_BODY, "", null, 0,
			false, false, false, false, "");

	/**
	 * Runs on every construction, fromNbt included, so saved data is checked again: nulls fall
	 * back to defaults and aptitudes the race lacks are blanked. For example, only a human keeps a
	 * physique other than the mortal body.
	 */
	public CorpseAptitudeSnapshot {
		race = race == null ? Race.HUMAN : race;
		realm = realm == null ? Realm.MORTAL : realm;
		subStage = subStage == null ? SubStage.EARLY : subStage;
		var racialRoot = race.hasSpiritRoot();
		spiritRoot = spiritRoot == null || !racialRoot ? SpiritRoot.NONE : spiritRoot;
		var racialPhysique = race == Race.HUMAN;
		physique = physique == null || !racialPhysique ? Physique.MORTAL_BODY : physique;
		bloodlineId = bloodlineId == null || !race.hasBloodline() ? "" : bloodlineId;
		if (!race.hasInnateOrigin()) innateOrigin = null;
		// Share is clamped to [0, 1], and NaN or infinity becomes 0, so 1.7 is stored as 1 and
		// -0.2 as 0.
		bloodlineShare = Double.isFinite(bloodlineShare) ? Math.max(0, Math.min(1, bloodlineShare)) : 0;
		displayName = displayName == null ? "" : displayName;
	}

	public static CorpseAptitudeSnapshot ofPlayer(CultivationData data, String name) {
		if (data == null) return UNKNOWN;
		Race race = data.getRace();
		// Wu cultivators put their Wu bloodline id in the bloodline slot; other races use the
		// plain bloodline id.
		return new CorpseAptitudeSnapshot(true, race, data.getRealm(), data.getSubStage(),
				data.getSpiritRoot(), data.getPhysique(),
				race == Race.WU ? data.getWuBloodline().id() : data.getBloodlineId(),
				race.hasInnateOrigin() ? data.getInnateOrigin() : null, data.bloodlineShare(),
				false, false, false, false, name);
	}

	public static CorpseAptitudeSnapshot ofNpc(WanderingCultivatorEntity npc) {
		if (npc == null) return UNKNOWN;
		Race race = npc.race();
		BeastLineage lineage = npc.bloodline();
		// NPCs take the bloodline share from their race default rather than from a value of their
		// own.
		return new CorpseAptitudeSnapshot(true, race, npc.getRealm(), npc.getSubStage(),
				npc.getSpiritRoot(), npc.getPhysique(),
				race == Race.WU ? npc.getWuBloodline().id() : lineage == null ? "" : lineage.id(),
				race.hasInnateOrigin() ? npc.getInnateOrigin() : null,
				race.bloodlineShare(), false, false, false, false,
				npc.getCultivatorNameStorage());
	}

	public static CorpseAptitudeSnapshot ofNativeBeast(BeastCombatant beast) {
		if (beast == null) return UNKNOWN;
		BeastLineage lineage = beast.beastLineage();
		// Native beasts are always demons with no spirit root and a mortal body, and the display
		// name comes from the entity's own name.
		return new CorpseAptitudeSnapshot(true, Race.DEMON, beast.getRealm(), beast.getSubStage(),
				com.teldavo.cultivation.cultivation.SpiritRoot.NONE,
				Physique.MORTAL_BODY, lineage == null ? "" : lineage.id(), null,
				Race.DEMON.bloodlineShare(), false, false, false, false,
				beast.asEntity().m_7755_().getString());
	}

	public @Nullable BeastLineage bloodline() {
		return BeastLineage.byId(bloodlineId);
	}

	public boolean isStolen(Kind kind) {
		return switch (kind) {
			case SPIRIT_ROOT -> stolenRoot;
			case PHYSIQUE -> stolenPhysique;
			case BLOODLINE -> stolenBloodline;
			case ORIGIN -> stolenOrigin;
		};
	}

	/**
	 * Flags only accumulate: each call ORs in one kind and never clears one, so stealing the root
	 * and then the physique leaves both set.
	 */
	public CorpseAptitudeSnapshot withStolen(Kind kind) {
		if (!known || kind == null) {
			return this;
		}
		return new CorpseAptitudeSnapshot(true, race, realm, subStage, spiritRoot, physique,
				bloodlineId, innateOrigin, bloodlineShare,
				stolenRoot || kind == Kind.SPIRIT_ROOT,
				stolenPhysique || kind == Kind.PHYSIQUE,
				stolenBloodline || kind == Kind.BLOODLINE,
				stolenOrigin || kind == Kind.ORIGIN,
				displayName);
	}

	private static final String KNOWN = "Known";
	private static final String RACE = "Race";
	private static final String REALM = "Realm";
	private static final String SUB_STAGE = "SubStage";
	private static final String SPIRIT_ROOT = "SpiritRoot";
	private static final String PHYSIQUE = "Physique";
	private static final String BLOODLINE = "Bloodline";
	private static final String ORIGIN = "Origin";
	private static final String SHARE = "BloodlineShare";
	private static final String STOLEN_ROOT = "StolenRoot";
	private static final String STOLEN_PHYSIQUE = "StolenPhysique";
	private static final String STOLEN_BLOODLINE = "StolenBloodline";
	private static final String STOLEN_ORIGIN = "StolenOrigin";
	private static final String NAME = "Name";

	public CompoundTag toNbt() {
		CompoundTag tag = new CompoundTag();
		// An unknown snapshot gives an empty tag, and fromNbt maps a tag without the known flag
		// back to UNKNOWN.
		if (!known) {
			return tag;
		}
		tag.m_128379_(KNOWN, true);
		tag.m_128359_(RACE, race.id());
		tag.m_128359_(REALM, realm.id());
		tag.m_128359_(SUB_STAGE, subStage.id());
		tag.m_128359_(SPIRIT_ROOT, spiritRoot.id());
		tag.m_128359_(PHYSIQUE, physique.id());
		tag.m_128359_(BLOODLINE, bloodlineId);
		if (innateOrigin != null) tag.m_128359_(ORIGIN, innateOrigin.id());
		tag.m_128347_(SHARE, bloodlineShare);
		// Stolen flags are written only when set, so an unset flag has no key in the tag.
		if (stolenRoot) tag.m_128379_(STOLEN_ROOT, true);
		if (stolenPhysique) tag.m_128379_(STOLEN_PHYSIQUE, true);
		if (stolenBloodline) tag.m_128379_(STOLEN_BLOODLINE, true);
		if (stolenOrigin) tag.m_128379_(STOLEN_ORIGIN, true);
		tag.m_128359_(NAME, displayName);
		return tag;
	}

	public static CorpseAptitudeSnapshot fromNbt(@Nullable CompoundTag tag) {
		if (tag == null || !tag.m_128471_(KNOWN)) return UNKNOWN;
		Race race = Race.fromId(tag.m_128461_(RACE));
		// NBT type ids: 8 = string, 6 = double
		InnateOrigin origin = tag.m_128425_(ORIGIN, 8)
				? InnateOrigin.byId(tag.m_128461_(ORIGIN)) : null;
		// If no double share was saved, the race default fills in, and the constructor then clamps
		// whatever arrives.
		return new CorpseAptitudeSnapshot(true, race, Realm.byId(tag.m_128461_(REALM)),
				SubStage.byId(tag.m_128461_(SUB_STAGE)), SpiritRoot.byId(tag.m_128461_(SPIRIT_ROOT)),
				Physique.byId(tag.m_128461_(PHYSIQUE)), tag.m_128461_(BLOODLINE), origin,
				tag.m_128425_(SHARE, 6) ? tag.m_128459_(SHARE) : race.bloodlineShare(),
				tag.m_128471_(STOLEN_ROOT), tag.m_128471_(STOLEN_PHYSIQUE),
				tag.m_128471_(STOLEN_BLOODLINE), tag.m_128471_(STOLEN_ORIGIN), tag.m_128461_(NAME));
	}

	@Nullable
	public InnateOrigin innateOrigin() {
		return innateOrigin;
	}

	public enum Kind {
		SPIRIT_ROOT,
		PHYSIQUE,
		BLOODLINE,
		ORIGIN
	}
}
