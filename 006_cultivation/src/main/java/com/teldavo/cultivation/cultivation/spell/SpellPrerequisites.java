/*
 * Decides whether a player's cultivation data allows learning or casting a spell. It returns the
 * first failing gate as a player-facing message, and empty when every gate passes; canLearn and
 * canCast turn that into a boolean. learnBlocker and castBlocker run their checks in a fixed
 * order, so when several gates fail the earliest one picks the message. Both share the race and
 * demon-blood helpers and corpseSpellRaceBlocker. Both accept null data: once the spell-only gates
 * pass, they end with a demon-blood check on the spell alone.
 */
package com.teldavo.cultivation.cultivation.spell;

import com.teldavo.cultivation.cultivation.BloodEssenceRules;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.DarkDaoRoutes;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.beast.BaisheArts;
import com.teldavo.cultivation.cultivation.beast.BeastKnowledgeRules;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.beast.TaotieArts;
import com.teldavo.cultivation.cultivation.race.BeastFlightRules;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.HantianTechnique;
import com.teldavo.cultivation.cultivation.technique.TaixuanTechnique;
import com.teldavo.cultivation.cultivation.yuling.YulingArts;

import java.util.Optional;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Central gate for spell learning and casting requirements.
 */
public final class SpellPrerequisites {
	private SpellPrerequisites() {
	}

	/**
	 * Same as isDemonBloodedFor with no tier, so any unlocked essence tier counts.
	 */
	public static boolean isDemonBlooded(@Nullable CultivationData data) {
		return isDemonBloodedFor(data, null);
	}

	/**
	 * Half-demon physiques and demon races always count as demon-blooded;
	 * otherwise the unlocked essence tier must reach the given tier.
	 */
	public static boolean isDemonBloodedFor(@Nullable CultivationData data, @Nullable ItemTier tier) {
		if (data == null) return false;
		Physique physique = data.getPhysique();
		if (physique != null && physique.isHalfDemon()) return true;
		if (isDemonRace(data)) return true;
		// A negative unlock tier means no essence is unlocked. Otherwise the unlock tier is
		// compared with the tier's ordinal: an unlock of 1 passes tiers with ordinal 0 or 1 but
		// not 2.
		int unlocked = data.getEssenceUnlockTier();
		if (unlocked < 0) return false;
		return tier == null || unlocked >= tier.ordinal();
	}

	public static boolean isDemonRace(@Nullable CultivationData data) {
		return data != null && (data.getRace() == Race.HALF_DEMON || data.getRace() == Race.DEMON);
	}

	/**
	 * True-form beast-demons may only use their beast repertoire, demon-blood-exclusive
	 * and corpse-channel arts; natal sword, moyuan and beast path arts are never blocked,
	 * and blood essence can unlock human arts per tier.
	 */
	public static boolean humanArtsBlocked(@Nullable CultivationData data, @Nullable Spell spell) {
		// Blocks only when all three hold: data is present, blood essence does not unlock human
		// arts at the spell's tier, and the race-level overload blocks. A null spell passes the
		// essence test, but the overload returns false for it, so the result is false.
		return data != null && (spell == null || !BloodEssenceRules.humanArtsUnlocked(data, spell.tier()))
				&& humanArtsBlocked(data.getRace(), data.isHumanForm(), data.getBloodline(), data.getRealm(), spell);
	}

	public static boolean humanArtsBlocked(@Nullable Race race, boolean humanForm,
										   @Nullable BeastLineage lineage, @Nullable Realm realm,
										   @Nullable Spell spell) {
		// The exemptions come before the race test, in this order: natal sword, moyuan and beast
		// path arts; then any non-demon race or a demon in human form; then demon-blood-exclusive
		// and corpse-channel spells. Whatever remains is blocked unless it is in the lineage's
		// beast repertoire at this realm.
		if (spell == null || spell.isNatalSwordArt() || spell.isMoyuanArt() || spell.hasPath(SpellPath.BEAST_PATH)) return false;
		if (race != Race.DEMON || humanForm) return false;
		if (spell.isBeastOrDemonBloodExclusive()) return false;
		if (spell.isCorpseChannelSpell()) return false;
		return !BeastKnowledgeRules.isBeastRepertoire(lineage, realm, spell);
	}

	/** These arts are only for the demon race. */
	public static boolean demonRaceOnlyBlocked(@Nullable CultivationData data, @Nullable Spell spell) {
		if (spell != Spell.DEMON_TRANSFORMATION && spell != Spell.TUN_SHI_BEN_YUAN) return false;
		// Null data counts as not demon, so it is blocked.
		return data == null || data.getRace() != Race.DEMON;
	}

	/** Human-only art; the demon race is blocked. */
	public static boolean humanOnlyBlocked(@Nullable CultivationData data, @Nullable Spell spell) {
		if (spell != Spell.DUO_JI_SHU) {
			return false;
		}
		// Null data and the demon race are blocked, while HALF_DEMON is not.
		return data == null || data.getRace() == Race.DEMON;
	}

	/** Blood-essence arts belong only to beast/demon lineages, including half-demons. */
	public static boolean demonOrHalfDemonOnlyBlocked(@Nullable CultivationData data, @Nullable Spell spell) {
		if (spell != Spell.HUAN_XUE_DA_FA) {
			return false;
		}
		// Blocked unless the race reports a beast bloodline; null data is also blocked.
		return data == null || !data.getRace().hasBeastBloodline();
	}

	/**
	 * Checks three race-restricted arts in turn, each with its own message key. TUN_SHI_BEN_YUAN
	 * is reported here with the devour key, so the later demonRaceOnlyBlocked checks in
	 * learnBlocker and castBlocker can only report DEMON_TRANSFORMATION.
	 */
	private static Optional<Component> corpseSpellRaceBlocker(@Nullable CultivationData data, Spell spell) {
		if (humanOnlyBlocked(data, spell)) {
			return Optional.of(Component.m_237110_(
					"message.teldavo_cultivation.learning.human_race_locked",
					data == null ? spell.displayName() : spell.displayNameForRealm(data.getRealm())));
		}
		if (demonOrHalfDemonOnlyBlocked(data, spell)) {
			return Optional.of(Component.m_237110_(
					"message.teldavo_cultivation.learning.demon_or_half_race_locked",
					data == null ? spell.displayName() : spell.displayNameForRealm(data.getRealm())));
		}
		if (spell == Spell.TUN_SHI_BEN_YUAN && demonRaceOnlyBlocked(data, spell)) {
			return Optional.of(Component.m_237110_(
					"message.teldavo_cultivation.learning.demon_devour_locked",
					data == null ? spell.displayName() : spell.displayNameForRealm(data.getRealm())));
		}
		return Optional.empty();
	}

	public static Optional<Component> learnBlocker(@Nullable CultivationData data, @Nullable Spell spell) {
		// Faction blessings are always refused here, whatever the data.
		if (spell != null && spell.isFactionBlessing()) {
			return Optional.of(Component.m_237115_("faction.teldavo_cultivation.automatic"));
		}
		// The unlock gates for beast path, moyuan and body arts run before the exclusive-art and
		// null checks, and their helpers receive data even when it is null.
		if (spell != null && spell.paths().contains(SpellPath.BEAST_PATH) && !YulingArts.unlocked(data, spell)) {
			return Optional.of(Component.m_237115_("yuling.teldavo_cultivation.learning"));
		}
		if (spell != null && spell.isMoyuanArt() && !TaixuanTechnique.unlocked(data, spell)) {
			return Optional.of(Component.m_237115_("taixuan.teldavo_cultivation.locked"));
		}
		if (spell != null && spell.isBodyArt() && !HantianTechnique.unlocked(data, spell)) {
			return Optional.of(Component.m_237115_("hantian.teldavo_cultivation.locked"));
		}
		if (spell != null && spell.isMaidExclusive()) {
			return Optional.of(Component.m_237115_("maid.teldavo_cultivation.exclusive"));
		}
		if (spell != null && spell.isMengPoExclusive()) {
			return Optional.of(Component.m_237115_("message."
					+ "teldavo_cultivation" + ".mengpo.exclusive"));
		}
		// A null spell passes every remaining gate, so canLearn(data, null) is true.
		if (spell == null) {
			return Optional.empty();
		}
		if (!TaotieArts.permits(spell, data)) {
			return Optional.of(Component.m_237115_(TaotieArts.requirement(spell)));
		}
		Optional<Component> baisheBlocker = BaisheArts.blocker(data, spell);
		if (baisheBlocker.isPresent()) {
			return baisheBlocker;
		}
		Optional<Component> corpseGate = corpseSpellRaceBlocker(data, spell);
		if (corpseGate.isPresent()) {
			return corpseGate;
		}

		// Without data, only demon-blood spells are refused, and the message uses the plain
		// display name.
		if (data == null) {
			return spell.isDemonBloodSpell()
					? Optional.of(Component.m_237110_("message."
							+ "teldavo_cultivation" + ".learning.demon_blood_locked", spell.displayName()))
					: Optional.empty();
		}
		// Soul Hook needs one of these: ghost cultivator, soul state, or the soul dark dao route.
		if (spell == Spell.SOUL_HOOK && !data.isGhostCultivator() && !data.isSoulState()
				&& !DarkDaoRoutes.soul(data)) {
			return Optional.of(Component.m_237115_(
					"message.teldavo_cultivation.soul_hook_spell.requirement"));
		}
		if (demonRaceOnlyBlocked(data, spell)) {
			return Optional.of(Component.m_237110_(
						"message.teldavo_cultivation.learning.demon_race_locked",
						spell.displayNameForRealm(data.getRealm())));
		}
		// The check uses the spell's own tier, so a higher-tier demon-blood spell needs a higher
		// essence unlock. Half-demon physiques and demon or half-demon races always pass.
		if (spell.isDemonBloodSpell() && !isDemonBloodedFor(data, spell.tier())) {
			return Optional.of(Component.m_237110_(
						"message.teldavo_cultivation.learning.demon_blood_locked",
						spell.displayNameForRealm(data.getRealm())));
		}
		// The soul dark dao route still lets a blocked true-form demon learn soul path arts.
		if (humanArtsBlocked(data, spell)
				&& !(DarkDaoRoutes.soul(data) && spell.hasPath(SpellPath.SOUL_PATH))) {
				return Optional.of(Component.m_237110_(
							"message.teldavo_cultivation.learning.human_arts_locked",
							spell.displayNameForRealm(data.getRealm())));
		}
		return Optional.empty();
	}

	public static boolean canLearn(@Nullable CultivationData data, @Nullable Spell spell) {
		return learnBlocker(data, spell).isEmpty();
	}

	public static Optional<Component> castBlocker(@Nullable CultivationData data, @Nullable Spell spell) {
		// castBlocker starts with the Hantian paid-spell seal, and this check runs even for a null
		// spell.
		if (HantianTechnique.blocksPaidSpell(data, spell)) {
			return Optional.of(HantianTechnique.qiSealMessage());
		}
		if (spell != null && spell.paths().contains(SpellPath.BEAST_PATH)
				&& !YulingArts.unlocked(data, spell)) {
			return Optional.of(Component.m_237115_("yuling.teldavo_cultivation.learning"));
		}
		// Casting a moyuan art also needs the technique to be equipped, not only unlocked.
		if (spell != null && spell.isMoyuanArt()
				&& (!TaixuanTechnique.equipped(data) || !TaixuanTechnique.unlocked(data, spell))) {
			return Optional.of(Component.m_237115_("taixuan.teldavo_cultivation.locked"));
		}
		if (spell != null && spell.isBodyArt() && !HantianTechnique.unlocked(data, spell)) {
			return Optional.of(Component.m_237115_("hantian.teldavo_cultivation.locked"));
		}
		if (BeastFlightRules.blocksSpell(data, spell)) {
			return Optional.of(Component.m_237115_("message.teldavo_cultivation.flight.beast_form_blocked"));
		}
		if (spell != null && spell.isMaidExclusive()) {
			return Optional.of(Component.m_237115_("maid.teldavo_cultivation.exclusive"));
		}
		if (spell == null) return Optional.empty();
		if (!TaotieArts.permits(spell, data)) {
			return Optional.of(Component.m_237115_(TaotieArts.requirement(spell)));
		}
		Optional<Component> baisheBlocker = BaisheArts.blocker(data, spell);
		if (baisheBlocker.isPresent()) {
			return baisheBlocker;
		}
		Optional<Component> corpseGate = corpseSpellRaceBlocker(data, spell);
		if (corpseGate.isPresent()) {
			return corpseGate;
		}
		if (data == null) {
			return spell.isDemonBloodSpell()
					? Optional.of(Component.m_237110_("message."
							+ "teldavo_cultivation" + ".cast.demon_blood_locked", spell.displayName()))
					: Optional.empty();
		}
		// For beast basic arts, the missing-bloodline case is tested first, so a demon without a
		// bloodline gets that message even in beast form. After that, non-demons and demons in
		// human form are refused.
		if (spell.isBeastBasicArt() && data.getRace() == Race.DEMON && data.getBloodline() == null) {
			return Optional.of(Component.m_237110_(
					"message.teldavo_cultivation.cast.bloodline_missing",
					spell.displayNameForRealm(data.getRealm())));
		}
		if (spell.isBeastBasicArt() && (data.getRace() != Race.DEMON || data.isHumanForm())) {
			return Optional.of(Component.m_237110_(
					"message.teldavo_cultivation.cast.beast_exclusive_locked",
					spell.displayNameForRealm(data.getRealm())));
		}
		if (demonRaceOnlyBlocked(data, spell)) {
			return Optional.of(Component.m_237110_(
						"message.teldavo_cultivation.learning.demon_race_locked",
						spell.displayNameForRealm(data.getRealm())));
		}
		// Uses the cast message key, while the demon-race check above reuses the learning key.
		if (spell.isDemonBloodSpell() && !isDemonBloodedFor(data, spell.tier())) {
			return Optional.of(Component.m_237110_(
						"message.teldavo_cultivation.cast.demon_blood_locked",
						spell.displayNameForRealm(data.getRealm())));
		}
		return Optional.empty();
	}

	public static boolean canCast(@Nullable CultivationData data, @Nullable Spell spell) {
		return castBlocker(data, spell).isEmpty();
	}
}
