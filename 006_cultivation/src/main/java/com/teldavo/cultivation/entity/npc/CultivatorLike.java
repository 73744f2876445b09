/*
 * Defines the read-only state contract that health bars and realm labels read from cultivator
 * creatures. Implementers must supply the entity, realm, sub-stage, gender, qi values, effective
 * max health and body defense. Every other query has a default, so a simple creature reports human
 * race, no sect, an empty inventory, apprentice crafting ranks and no techniques. Several defaults
 * build on others: race drives the form checks, qi backs the cultivation values, and the primary
 * technique id feeds both the equipped list and the aggregated bonus.
 */
package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.ProgressionState;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.race.RaceForm;
import com.teldavo.cultivation.cultivation.realm.QiLayerText;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.cultivation.sect.SectHall;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.summon.BingyongEntity;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;

import org.jetbrains.annotations.Nullable;

/**
 * 统一修仙生物的可读状态接口，供血条/境界文案使用。
 */
public interface CultivatorLike {
    /**
     * One zero-slot container shared by every implementer that keeps the default inventory.
     */
    SimpleContainer EMPTY_INVENTORY = new SimpleContainer(0);

    LivingEntity asEntity();
    default boolean isManufacturedSummon() { return false; }
    default boolean supportsTrade() { return false; }

    default Race race() { return Race.HUMAN; }

    @Nullable
    default BeastLineage bloodline() { return null; }

    /**
     * Only demons default to non-human form, so an implementer that returns DEMON from race
     * without overriding this is treated as a beast.
     */
    default boolean humanForm() {
        return race() != Race.DEMON;
    }

    default RaceForm raceForm() {
        // With the default humanForm a demon is never in human form, so this branch applies only
        // when an implementer overrides humanForm to true for a demon.
        return race() == Race.DEMON && humanForm()
                ? RaceForm.HUMAN_FORM_DEMON
                : RaceForm.of(race());
    }

    default boolean isBeastCultivator() {
        // True only for a demon outside human form; a demon using the default humanForm gives
        // true.
        return race() == Race.DEMON && !humanForm();
    }

    default Component getCultivatorName() {
        return asEntity().m_5446_();
    }

    Realm getRealm();

    SubStage getSubStage();

    default Component realmDisplayName() {
        // A loose immortal with at least one tribulation gets a tribulation-count name; with zero
        // tribulations it falls through to the race-specific realm name.
        if (getRealm() == Realm.LOOSE_IMMORTAL && getLooseImmortalTribulations() > 0) {
            return Realm.looseImmortalDisplayName(getLooseImmortalTribulations());
        }
        return race().realmDisplayName(getRealm());
    }

    default int getLooseImmortalTribulations() { return 0; }

    boolean isGenderMale();

    long currentQi();

    long maxQi();

    /**
     * Cultivation mirrors qi unless overridden, so implementers without a separate pool show the
     * same numbers in both places.
     */
    default long currentCultivation() { return currentQi(); }

    default long maxCultivation() { return maxQi(); }

    default long combatQiLayer() {
        SubStage stage = getSubStage();
        // A null sub-stage counts as layer 1 instead of being passed to legacyLayer.
        return stage == null ? 1L : ProgressionState.legacyLayer(stage);
    }

    float effectiveMaxHealth();

    default float m_21223_() { return asEntity().m_21223_(); }

    default double m_21133_(Attribute attribute) { return asEntity().m_21133_(attribute); }

    default long getNaturalQiRecoveryPerSecond() { return 0L; }
    default int getMorality() { return 0; }
    default int getViewerFavorability() { return 0; }

    default boolean hasSectMembership() { return false; }
    default Component getSectNameComponent() { return Component.m_237119_(); }
    default Component getSectIdentityComponent() { return Component.m_237119_(); }
    default SectRole getSectRole() { return SectRole.NONE; }
    @Nullable default SectHall getSectHall() { return null; }

    @Nullable default SpiritRoot getSpiritRoot() { return null; }
    @Nullable default Physique getPhysique() { return null; }
    default RefiningRank getRefiningRank() { return RefiningRank.APPRENTICE; }
    default AlchemyRank getAlchemyRank() { return AlchemyRank.APPRENTICE; }
    /**
     * Default is five zero attributes, built as a new array on every call.
     */
    default int[] getZhenyuanAttrs() { return new int[5]; }
    default int[] getEffectiveZhenyuanAttrs() { return getZhenyuanAttrs(); }

    default int detailBodyAttack() {
        int[] attrs = getEffectiveZhenyuanAttrs();
        // Index 3 is scaled by 5 and floored at 0: 4 gives 20 and -2 gives 0. Arrays of length 3
        // or less give 0.
        return attrs.length > 3 ? Math.max(0, attrs[3] * 5) : 0;
    }

    default String getTechniqueId() { return ""; }

    default List<String> getTechniqueIds() { return List.of(); }

    default List<String> getEquippedTechniqueIds() {
        String primary = getTechniqueId();
        // A null or blank primary id gives an empty list; any other id gives a one-element list.
        return primary == null || primary.isBlank() ? List.of() : List.of(primary);
    }

    default Technique.Bonus getAggregatedTechniqueBonus() {
        // Only the primary technique counts here; when byId returns null the bonus is NONE.
        Technique technique = Technique.byId(getTechniqueId());
        return technique == null ? Technique.Bonus.NONE : technique.bonus();
    }

    default List<String> getSpellIds() { return List.of(); }

    int getBodyDefense();

    default SimpleContainer m_35311_() { return EMPTY_INVENTORY; }

    default List<Item> getFavoriteItems() { return List.of(); }

    @Nullable default BeastLineage beastLineage() { return null; }

    default Component stageDisplayName() {
        Realm realm = getRealm();
        // Realms without sub-stages show an empty label.
        if (!realm.hasSubStages()) return Component.m_237119_();
        // Qi Refining wanderers and summoned soldiers show their own qi layer number instead of
        // the sub-stage name.
        if (realm == Realm.QI_REFINING && this instanceof WanderingCultivatorEntity npc) {
            return Component.m_237110_("progression.teldavo_cultivation.qi_layer", QiLayerText.number(npc.qiLayer()));
        }
        if (realm == Realm.QI_REFINING && this instanceof BingyongEntity soldier) {
            return Component.m_237110_("progression.teldavo_cultivation.qi_layer", QiLayerText.number(soldier.qiLayer()));
        }
        return getSubStage().displayName();
    }
}
