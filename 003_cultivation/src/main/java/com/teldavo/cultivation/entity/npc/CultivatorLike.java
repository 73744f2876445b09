/*
 * Describes a cultivator of any race through one living entity. Implementers must supply the
 * entity, realm, sub-stage, gender, current and max qi, effective max health and body defense.
 * Every other query has a default that derives from these or returns a neutral value, such as
 * zero, an empty list, an empty component or an apprentice rank.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.cultivation.technique.Technique;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/** Minimal read/combat surface shared by cultivators of any race. */
public interface CultivatorLike {
	LivingEntity asEntity();

	/** Whether this is a manufactured summon rather than a natural cultivator. */
	default boolean isManufacturedSummon() {
		return false;
	}

	default boolean supportsTrade() {
		return false;
	}

	default Race race() {
		return Race.HUMAN;
	}

	default @Nullable com.teldavo.cultivation.cultivation.beast.BeastLineage bloodline() {
		return null;
	}

	/**
	 * By default a demon counts as beast-formed and every other race as human-formed; implementers
	 * override this to put a demon in human form.
	 */
	default boolean humanForm() {
		return race() != Race.DEMON;
	}

	default RaceForm raceForm() {
		// HUMAN_FORM_DEMON is returned only when an implementer's humanForm reports true for a
		// demon; otherwise the race's own form is used.
		return race() == Race.DEMON && humanForm() ? RaceForm.HUMAN_FORM_DEMON : RaceForm.of(race());
	}

	default boolean isBeastCultivator() {
		return race() == Race.DEMON && !humanForm();
	}

	default Component getCultivatorName() {
		return asEntity().m_5446_();
	}

	Realm getRealm();

	SubStage getSubStage();

	default net.minecraft.network.chat.Component realmDisplayName() {
		// A loose immortal with at least one tribulation gets a tribulation-specific name; in
		// every other case the race picks the realm wording.
		if (getRealm() == Realm.LOOSE_IMMORTAL && getLooseImmortalTribulations() > 0) {
			return Realm.looseImmortalDisplayName(getLooseImmortalTribulations());
		}
		return race().realmDisplayName(getRealm());
	}

	default int getLooseImmortalTribulations() {
		return 0;
	}

	boolean isGenderMale();

	long currentQi();

	long maxQi();

	/**
	 * Cultivation progress mirrors the qi pool unless an implementer tracks it separately.
	 */
	default long currentCultivation() {
		return currentQi();
	}

	default long maxCultivation() {
		return maxQi();
	}

	default float m_21223_() {
		return asEntity().m_21223_();
	}

	float effectiveMaxHealth();

	default double m_21133_(Attribute attribute) {
		return asEntity().m_21133_(attribute);
	}

	default long getNaturalQiRecoveryPerSecond() {
		return 0;
	}

	default int getMorality() {
		return 0;
	}

	default int getViewerFavorability() {
		return 0;
	}

	default boolean hasSectMembership() {
		return false;
	}

	default net.minecraft.network.chat.Component getSectNameComponent() {
		return net.minecraft.network.chat.Component.m_237119_();
	}

	default net.minecraft.network.chat.Component getSectIdentityComponent() {
		return net.minecraft.network.chat.Component.m_237119_();
	}

	default com.teldavo.cultivation.cultivation.sect.SectRole getSectRole() {
		return com.teldavo.cultivation.cultivation.sect.SectRole.NONE;
	}

	default @Nullable com.teldavo.cultivation.cultivation.sect.SectHall getSectHall() {
		return null;
	}

	default @Nullable SpiritRoot getSpiritRoot() {
		return null;
	}

	default @Nullable Physique getPhysique() {
		return null;
	}

	default RefiningRank getRefiningRank() {
		return RefiningRank.APPRENTICE;
	}

	default AlchemyRank getAlchemyRank() {
		return AlchemyRank.APPRENTICE;
	}

	/**
	 * Five zeros by default; detailBodyAttack reads index 3 of the effective values.
	 */
	default int[] getZhenyuanAttrs() {
		return new int[5];
	}

	default int[] getEffectiveZhenyuanAttrs() {
		return getZhenyuanAttrs();
	}

	default int detailBodyAttack() {
		var values = getEffectiveZhenyuanAttrs();
		// Index 3 times 5, floored at 0, so a value of 4 gives 20 and -2 gives 0; an array of
		// three or fewer entries gives 0.
		return values.length > 3 ? Math.max(0, values[3] * 5) : 0;
	}

	default String getTechniqueId() {
		return "";
	}

	default List<String> getTechniqueIds() {
		return List.of();
	}

	default List<String> getEquippedTechniqueIds() {
		var id = getTechniqueId();
		// Falls back to the single technique id and gives an empty list when it is null or blank.
		return id == null || id.isBlank() ? List.of() : List.of(id);
	}

	default Technique.Bonus getAggregatedTechniqueBonus() {
		// Only the single technique id counts here, and an unknown id yields Bonus.NONE.
		var technique = Technique.byId(getTechniqueId());
		return technique == null ? Technique.Bonus.NONE : technique.bonus();
	}

	default List<String> getSpellIds() {
		return List.of();
	}

	int getBodyDefense();

	/**
	 * One shared zero-slot container, so every implementer without an inventory returns the same
	 * empty instance.
	 */
	SimpleContainer EMPTY_INVENTORY = new SimpleContainer(0);

	default SimpleContainer m_35311_() {
		return EMPTY_INVENTORY;
	}

	default List<Item> getFavoriteItems() {
		return List.of();
	}

	default @Nullable com.teldavo.cultivation.cultivation.beast.BeastLineage beastLineage() {
		return null;
	}

	/** Realm-scoped stage name (Qi layer / sub-stage). */
	default Component stageDisplayName() {
		var realm = getRealm();
		if (!realm.hasSubStages()) {
			return Component.m_237119_();
		}
		// In qi refining, the two entity types that track a layer show the layer number. Other
		// qi-refining cultivators, and other realms with sub-stages, show the sub-stage name.
		if (realm == Realm.QI_REFINING && this instanceof WanderingCultivatorEntity npc) {
			return Component.m_237110_("progression.teldavo_cultivation.qi_layer", npc.qiLayer());
		}
		if (realm == Realm.QI_REFINING
				&& this instanceof com.teldavo.cultivation.entity.summon.BingyongEntity soldier) {
			return Component.m_237110_("progression.teldavo_cultivation.qi_layer", soldier.qiLayer());
		}
		return getSubStage().displayName();
	}
}
