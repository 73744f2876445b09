/*
 * Persists one compound profile per actor UUID in world saved data, holding directed relationships
 * to viewers, partner bindings and pending losses. Readers get copies and writers store copies, so
 * an edited tag changes nothing until passed back through putProfile or putRelation, which mark
 * the data dirty. A beast's pact owner has intimacy read and changed through BeastCare; other
 * scores are clamped to -100..100, and each ledger change is reported to Mentorship. The instance
 * lives in the overworld's data storage, so every dimension shares one ledger.
 */
package com.teldavo.cultivation.cultivation.companion;

import com.teldavo.cultivation.cultivation.yuling.BeastCare;
import com.teldavo.cultivation.cultivation.yuling.BeastPacts;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.saveddata.SavedData;

/** Durable per-actor profiles and directed relationship data. */
public final class CompanionLedger extends SavedData {
	/**
	 * Keyed by actor UUID; values hold fields such as Relations, Partner, Facts and the
	 * pending-loss compounds.
	 */
	private final Map<UUID, CompoundTag> people = new HashMap<>();

	public static CompanionLedger get(MinecraftServer server) {
		return server.m_129783_().m_8895_().m_164861_(CompanionLedger::load,
				CompanionLedger::new, "teldavo_companions241");
	}

	public CompoundTag profile(UUID id) {
		CompoundTag stored = people.get(id);
		// A missing actor yields a fresh empty tag that callers can fill and store with
		// putProfile.
		return stored == null ? new CompoundTag() : stored.m_6426_();
	}

	public void putProfile(UUID id, CompoundTag tag) {
		people.put(id, tag.m_6426_());
		m_77762_();
	}

	/**
	 * Edits the stored profile in place, only when one exists and the sect differs, so an
	 * unchanged sect does not mark the data dirty.
	 */
	public void rememberSect(UUID id, String playerSectId) {
		CompoundTag profile = people.get(id);
		if (profile != null && !playerSectId.equals(profile.m_128461_("Sect244"))) {
			profile.m_128359_("Sect244", playerSectId);
			m_77762_();
		}
	}

	/** Applies and clears the intimacy losses recorded for this actor. */
	public void settlePendingLoss(LivingEntity target) {
		CompoundTag profile = people.get(target.m_20148_());
		if (profile == null || !profile.m_128441_("Loss244")) return;
		// The key is removed before any change runs, because change stores a fresh profile copy
		// and removing it from this object later would not reach the saved data. Each loss is
		// clamped to 0..200 and subtracted, so 250 subtracts 200; keys that are not UUIDs are
		// skipped.
		CompoundTag losses = profile.m_128469_("Loss244").m_6426_();
		profile.m_128473_("Loss244");
		m_77762_();
		for (String viewer : losses.m_128431_()) {
			try {
				change(target, UUID.fromString(viewer),
						-Math.min(200, Math.max(0, losses.m_128451_(viewer))));
			} catch (IllegalArgumentException ignored) {
			}
		}
	}

	public CompoundTag relation(UUID self, UUID viewer) {
		CompoundTag profile = people.get(self);
		// A missing profile, Relations compound or viewer entry gives an empty tag, whose Intimacy
		// reads as 0.
		return profile == null ? new CompoundTag() : profile.m_128469_("Relations")
				.m_128469_(viewer.toString()).m_6426_();
	}

	public void putRelation(UUID self, UUID viewer, CompoundTag relation) {
		CompoundTag profile = profile(self);
		// Relations is put back explicitly because a missing one comes back as a new tag not
		// attached to the profile.
		CompoundTag relations = profile.m_128469_("Relations");
		relations.m_128365_(viewer.toString(), relation.m_6426_());
		profile.m_128365_("Relations", relations);
		putProfile(self, profile);
	}

	public int intimacy(LivingEntity target, UUID viewer) {
		if (viewer.equals(BeastPacts.owner(target)))
			return BeastCare.intimacy(target);
		return clamp(relation(target.m_20148_(), viewer).m_128451_("Intimacy"));
	}

	public int change(LivingEntity target, UUID viewer, int amount) {
		// The sum is computed in long so an extreme amount cannot overflow before clamping; 95
		// plus 10 stores 100.
		if (target instanceof Mob pet
				&& viewer.equals(BeastPacts.owner(pet)))
			return BeastCare.changeIntimacy(pet, amount);
		CompoundTag relation = relation(target.m_20148_(), viewer);
		int next = (int) Math.max(-100L, Math.min(100L,
				(long) intimacy(target, viewer) + amount));
		relation.m_128405_("Intimacy", next);
		putRelation(target.m_20148_(), viewer, relation);
		if (target.m_20194_() != null)
			Mentorship.get(target.m_20194_()).affinityChanged(target.m_20194_(),
					target.m_20148_(), viewer, next);
		return next;
	}

	public UUID partner(UUID self) {
		CompoundTag profile = people.get(self);
		return profile != null && profile.m_128403_("Partner")
				? profile.m_128342_("Partner") : null;
	}

	/**
	 * Refuses self-binding or a side that already has a partner, so bonds stay one-to-one; a name,
	 * realm and kind snapshot of each actor is saved as Facts.
	 */
	public boolean bind(LivingEntity one, LivingEntity two) {
		if (one.m_20148_().equals(two.m_20148_()) || partner(one.m_20148_()) != null
				|| partner(two.m_20148_()) != null) return false;
		CompoundTag first = profile(one.m_20148_());
		CompoundTag second = profile(two.m_20148_());
		first.m_128362_("Partner", two.m_20148_());
		second.m_128362_("Partner", one.m_20148_());
		first.m_128365_("Facts", facts(one));
		second.m_128365_("Facts", facts(two));
		people.put(one.m_20148_(), first);
		people.put(two.m_20148_(), second);
		m_77762_();
		CompanionCombat.grant(one, true);
		CompanionCombat.grant(two, true);
		return true;
	}

	/**
	 * Succeeds only when the initiator's recorded partner is the expected one; the other side is
	 * cleared only if it still points back.
	 */
	public boolean separate(UUID initiator, UUID expectedPartner) {
		if (expectedPartner == null || !expectedPartner.equals(partner(initiator)))
			return false;
		CompoundTag profile = profile(initiator);
		profile.m_128473_("Partner");
		people.put(initiator, profile);
		if (initiator.equals(partner(expectedPartner))) {
			CompoundTag other = profile(expectedPartner);
			other.m_128473_("Partner");
			people.put(expectedPartner, other);
		}
		m_77762_();
		return true;
	}

	private static CompoundTag facts(LivingEntity entity) {
		CompoundTag tag = new CompoundTag();
		tag.m_128359_("Name", CompanionActors.name(entity).getString());
		tag.m_128359_("NameJson",
				Component.Serializer.m_130703_(CompanionActors.name(entity)));
		tag.m_128359_("RealmJson", Component.Serializer
				.m_130703_(CompanionActors.realm(entity).displayName()));
		tag.m_128359_("Kind", CompanionActors.kind(entity));
		return tag;
	}

	private static int clamp(int value) {
		return Math.max(-100, Math.min(100, value));
	}

	public static CompanionLedger load(CompoundTag root) {
		CompanionLedger ledger = new CompanionLedger();
		// Reads the People list of compounds, skipping entries without an Id UUID.
		for (Tag tag : root.m_128437_("People", 10)) {
			CompoundTag entry = (CompoundTag) tag;
			if (entry.m_128403_("Id"))
				ledger.people.put(entry.m_128342_("Id"), entry.m_128469_("Data").m_6426_());
		}
		return ledger;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag root) {
		ListTag list = new ListTag();
		people.forEach((id, data) -> {
			CompoundTag entry = new CompoundTag();
			entry.m_128362_("Id", id);
			entry.m_128365_("Data", data.m_6426_());
			list.add(entry);
		});
		root.m_128405_("Schema", 1);
		root.m_128365_("People", list);
		return root;
	}

	/** Viewer-scoped companion penalties are kept in the saved profiles. */
	public boolean hasPendingSparFavor(UUID self, UUID viewer) {
		CompoundTag profile = people.get(self);
		return profile != null && profile.m_128425_("FavorLoss274", 10)
				&& profile.m_128469_("FavorLoss274").m_128441_(viewer.toString());
	}

	/**
	 * True when Loss244 or FavorLoss274 exists as a non-empty compound.
	 */
	public boolean hasPendingSocialLoss(UUID self) {
		CompoundTag profile = people.get(self);
		return profile != null && (profile.m_128425_("Loss244", 10)
				&& !profile.m_128469_("Loss244").m_128456_())
				|| profile != null && profile.m_128425_("FavorLoss274", 10)
				&& !profile.m_128469_("FavorLoss274").m_128456_();
	}
}
