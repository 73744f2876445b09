/*
 * Names the sect traditions, turns them into lowercase ids and back, and decides whether a
 * tradition admits a candidate to a role. `byId` parses stored ids. `blocked` reads a `Facts`
 * snapshot of the candidate and returns an empty string when admission is allowed, or else a short
 * code naming the first unmet requirement.
 */
package com.teldavo.cultivation.cultivation.sect;

import java.util.Locale;

public enum SectTradition {
	NONE,
	BLOODLINE,
	MENTOR,
	CONTRACT,
	HIRED,
	EXILE,
	HIDDEN,
	PUPPET,
	SCHISM,
	NOMAD,
	MASKED,
	UNKNOWN;

	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}

	/**
	 * An empty id gives NONE, and any id that matches no lowercase name gives UNKNOWN, so
	 * "Bloodline" parses as UNKNOWN.
	 */
	public static SectTradition byId(String id) {
		if (id.isEmpty()) {
			return NONE;
		}
		for (SectTradition value : values()) {
			if (value.id().equals(id)) {
				return value;
			}
		}
		return UNKNOWN;
	}

	/** False only for UNKNOWN, whose gate always reports "unknown". */
	public boolean selectable() {
		return this != UNKNOWN;
	}

	/** Traditions whose gate asks a player for a pledge. */
	public boolean needsPledge() {
		return this == CONTRACT || this == PUPPET || this == MASKED;
	}

	public record Facts(boolean player, int reputation, boolean sameLineage, boolean mentor, boolean pledged,
			boolean paid, int loyalty, boolean hall, boolean journey) {
	}

	/** Empty when the tradition admits the rank, otherwise the unmet condition. */
	public String blocked(SectRole target, Facts f) {
		if (this == UNKNOWN) {
			return "unknown";
		}
		// Only ranks up to inner disciple that SectGovernance does not manage are gated; every
		// other role passes whatever the facts say.
		if (target == SectRole.NONE || SectGovernance.manages(target) || target.rank() > SectRole.INNER_DISCIPLE.rank()) {
			return "";
		}
		return switch (this) {
			case BLOODLINE -> f.sameLineage ? "" : "bloodline";
			// Ranks below direct disciple need no mentor.
			case MENTOR -> target.rank() < SectRole.DIRECT_DISCIPLE.rank() || f.mentor ? "" : "mentor";
			// A player must pledge before reputation is checked, so a player with reputation 12
			// and no pledge gets "pledge"; a non-player needs only reputation 10.
			case CONTRACT -> f.player ? (f.pledged ? (f.reputation >= 10 ? "" : "service10") : "pledge")
					: (f.reputation >= 10 ? "" : "service10");
			case HIRED -> f.player
					? (f.reputation >= 25 ? "" : "service25")
					: (f.paid ? "" : "paid");
			case EXILE -> f.reputation >= 25 ? "" : "service25";
			case HIDDEN -> f.reputation >= 100 ? "" : "service100";
			case PUPPET -> f.player
					? (f.pledged ? (f.reputation >= 25 ? "" : "service25") : "pledge")
					: (f.loyalty >= 90 ? "" : "loyalty90");
			case SCHISM -> !f.hall ? "hall" : (f.reputation >= 50 ? "" : "service50");
			case NOMAD -> f.player
					? (f.reputation >= 100 ? "" : "service100")
					: (f.journey ? "" : "journey");
			case MASKED -> !f.player || f.pledged ? "" : "pledge";
			default -> "";
		};
	}
}
