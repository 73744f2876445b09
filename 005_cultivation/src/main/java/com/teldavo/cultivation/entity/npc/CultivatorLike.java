package com.teldavo.cultivation.entity.npc;

import com.teldavo.cultivation.cultivation.Physique;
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
 * Shared identity and progression used by interactions and generic presentation.
 */
public interface CultivatorLike {

    /** Empty inventory returned by default. */
    SimpleContainer EMPTY_INVENTORY = new SimpleContainer(0);

    /** @return this cultivator's backing living entity instance. */
    LivingEntity asEntity();

    /** Whether this individual is a manufactured summon. */
    default boolean isManufacturedSummon() { return false; }

    /** Whether this implementation provides a usable trading interaction. */
    default boolean supportsTrade() { return false; }

    /**
     * Resolves the species of this individual; human unless overridden.
     *
     * @return the individual's species; never {@code null}.
     */
    default Race race() { return Race.HUMAN; }

    /** Returns the bloodline, or {@code null} when there is none. */
    @Nullable default BeastLineage bloodline() { return null; }

    /**
     * Whether this individual currently has a humanoid body. By default every
     * non-demon is humanoid and a demon is not.
     *
     * @return {@code true} when this entity currently has human-scale form.
     */
    default boolean humanForm() { return race() != Race.DEMON; }

    /**
     * Derives the form from the species and humanoid state; a demon in human
     * form maps to {@code HUMAN_FORM_DEMON}.
     *
     * @return exactly one form for this individual.
     */
    default RaceForm raceForm() {
        // Only a demon for which humanForm() holds maps to HUMAN_FORM_DEMON; every other case goes
        // through RaceForm.of. With the default humanForm, a demon reaches HUMAN_FORM_DEMON only
        // if an override returns true.
        return race() == Race.DEMON && humanForm()
                ? RaceForm.HUMAN_FORM_DEMON : RaceForm.of(race());
    }

    /**
     * @return {@code true} only for a demon not in human form.
     */
    default boolean isBeastCultivator() {
        // This is the complement of the HUMAN_FORM_DEMON case among demons. With the default
        // humanForm, every demon counts as a beast cultivator.
        return race() == Race.DEMON && !humanForm();
    }

    /** @return the entity's display name by default. */
    default Component getCultivatorName() { return asEntity().m_5446_(); }

    /** @return the current cultivation realm. */
    Realm getRealm();

    /** @return the current intra-realm stage. */
    SubStage getSubStage();

    /**
     * @return the loose-immortal tribulation name when it applies, otherwise the
     *     species' name for the current realm.
     */
    default Component realmDisplayName() {
        // getLooseImmortalTribulations is called twice, so an override must return the same value
        // both times. With the default of 0, the tribulation name never appears.
        if (getRealm() == Realm.LOOSE_IMMORTAL && getLooseImmortalTribulations() > 0)
            return Realm.looseImmortalDisplayName(getLooseImmortalTribulations());
        return race().realmDisplayName(getRealm());
    }

    /** @return separate loose-immortal tribulation ordinal, or 0 for other Realms. */
    default int getLooseImmortalTribulations() { return 0; }

    /** @return {@code true} when male. */
    boolean isGenderMale();

    /** @return the remaining Qi pool. */
    long currentQi();

    /** @return the current maximum Qi pool. */
    long maxQi();

    /**
     * Alias for the Qi pool by default.
     *
     * @return the current cultivation pool.
     */
    default long currentCultivation() { return currentQi(); }

    /**
     * Alias for the maximum Qi pool by default.
     *
     * @return the current maximum cultivation pool.
     */
    default long maxCultivation() { return maxQi(); }

    /** @return the entity's current health. */
    default float m_21223_() { return asEntity().m_21223_(); }

    /** @return the effective maximum health. */
    float effectiveMaxHealth();

    /** @return the current live vanilla value for the supplied Minecraft attribute. */
    default double m_21133_(final Attribute attribute) { return asEntity().m_21133_(attribute); }

    /** @return natural Qi recovery per second; 0 by default. */
    default long getNaturalQiRecoveryPerSecond() { return 0L; }

    /** @return this individual's moral score on a continuous positive or negative axis. */
    default int getMorality() { return 0; }

    /** @return the favorability shown to the viewer; 0 by default. */
    default int getViewerFavorability() { return 0; }

    /** @return whether this individual currently belongs to a sect. */
    default boolean hasSectMembership() { return false; }

    /** @return the sect name; empty by default. */
    default Component getSectNameComponent() { return Component.m_237119_(); }

    /** @return the sect identity line; empty by default. */
    default Component getSectIdentityComponent() { return Component.m_237119_(); }

    /** @return the sect role; {@code NONE} by default. */
    default SectRole getSectRole() { return SectRole.NONE; }

    /**
     * Returns null by default, so callers must handle a missing hall.
     */
    @Nullable default SectHall getSectHall() { return null; }

    /** @return the spirit root, or null. */
    @Nullable default SpiritRoot getSpiritRoot() { return null; }

    /** @return the physique, or null. */
    @Nullable default Physique getPhysique() { return null; }

    /** @return the refining rank; apprentice by default. */
    default RefiningRank getRefiningRank() { return RefiningRank.APPRENTICE; }

    /** @return the alchemy rank; apprentice by default. */
    default AlchemyRank getAlchemyRank() { return AlchemyRank.APPRENTICE; }

    /** Read-only Zhenyuan attributes; five zeros by default. */
    default int[] getZhenyuanAttrs() { return new int[5]; }

    /** @return the effective Zhenyuan attributes; the base ones by default. */
    default int[] getEffectiveZhenyuanAttrs() { return getZhenyuanAttrs(); }
    /** @return five times the fourth effective Zhenyuan attribute, never negative. */
    default int detailBodyAttack() {
        // The length check lets an override return fewer than four values, which gives 0.
        final int[] attrs = getEffectiveZhenyuanAttrs();
        // For example, attrs[3] = 4 gives 20, and any negative value gives 0.
        return attrs.length > 3 ? Math.max(0, attrs[3] * 5) : 0;
    }

    /** @return the equipped technique identifier, or an empty string when none. */
    default String getTechniqueId() { return ""; }

    /** @return obtained technique identifiers; empty by default. */
    default List<String> getTechniqueIds() { return List.of(); }
    /** @return equipped techniques; by default only the primary id, if any. */
    default List<String> getEquippedTechniqueIds() {
        final String primary = getTechniqueId();
        // A null or blank id yields an empty list, never a list holding a blank entry.
        return primary == null || primary.isBlank() ? List.of() : List.of(primary);
    }
    /** @return the primary technique's bonus, or none by default. */
    default Technique.Bonus getAggregatedTechniqueBonus() {
        // When byId returns null, the bonus falls back to Technique.Bonus.NONE.
        final Technique technique = Technique.byId(getTechniqueId());
        return technique == null ? Technique.Bonus.NONE : technique.bonus();
    }

    /** @return simple equipped active-spell definition ids; empty by default. */
    default List<String> getSpellIds() { return List.of(); }

    /** @return body defense value */
    int getBodyDefense();

    /** @return this individual's inventory; empty by default. */
    default SimpleContainer m_35311_() { return EMPTY_INVENTORY; }

    /** @return favorite items; empty by default. */
    default List<Item> getFavoriteItems() { return List.of(); }

    /**
     * @return the beast lineage, or null when there is none.
     */
    @Nullable default BeastLineage beastLineage() { return null; }

    /**
     * Qi Refining wandering cultivators and soldiers show their Qi layer; others
     * show the sub-stage name.
     *
     * @return the current stage name, or empty for stageless Realms.
     */
    default Component stageDisplayName() {
        final Realm realm = getRealm();
        // Stageless realms return an empty component before any entity-specific layer text is
        // built.
        if (!realm.hasSubStages()) return Component.m_237119_();
        // Both Qi Refining branches use the same translation key with the entity's own qiLayer().
        // All other types fall through to the sub-stage name.
        if (realm == Realm.QI_REFINING && this instanceof WanderingCultivatorEntity npc) {
            return Component.m_237110_("progression.teldavo_cultivation.qi_layer",
                    QiLayerText.number(npc.qiLayer()));
        }
        if (realm == Realm.QI_REFINING && this instanceof BingyongEntity soldier) {
            return Component.m_237110_("progression.teldavo_cultivation.qi_layer",
                    QiLayerText.number(soldier.qiLayer()));
        }
        // This line is reached only for realms that have sub-stages.
        return getSubStage().displayName();
    }
}
