/*
 * Lets a maid entity act as a CultivatorLike by reading its cultivation values from the
 * MaidCultivationState that MaidCultivationAccess finds for it. Each default method looks up the
 * state again, so no value is cached on the entity. When no state is found, every getter returns a
 * fixed fallback: MORTAL realm, EARLY sub-stage, HUMAN race, zero counts or empty lists. Qi
 * readings switch between public and data values depending on the level's f_46443_ flag, and
 * health, attack and name come from the entity.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.ZhenyuanBonusHelper;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.QiLayerText;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.entity.npc.CultivatorLike;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

public interface MaidCultivatorView extends CultivatorLike {
    /**
     * The cast means only LivingEntity subclasses can implement this interface; any other
     * implementer throws ClassCastException when this is called.
     */
    @Override default LivingEntity asEntity() { return (LivingEntity) this; }

    private CultivationData cultivation$data() {
        MaidCultivationState state = MaidCultivationAccess.find(asEntity());
        return state == null ? null : state.data();
    }

    @Override default Realm getRealm() { CultivationData d = cultivation$data(); return d == null ? Realm.MORTAL : d.getRealm(); }
    @Override default SubStage getSubStage() { CultivationData d = cultivation$data(); return d == null ? SubStage.EARLY : d.getSubStage(); }
    @Override default Race race() { CultivationData d = cultivation$data(); return d == null ? Race.HUMAN : d.getRace(); }
    @Override default boolean humanForm() { return true; }
    /**
     * Only a gender value of 1 counts as male; a missing state reads as not male.
     */
    @Override default boolean isGenderMale() { CultivationData d = cultivation$data(); return d != null && d.getGender() == 1; }
    @Override default long currentQi() {
        MaidCultivationState s = MaidCultivationAccess.find(asEntity());
        // When the level's f_46443_ flag is set, the state's public qi figures are used instead of
        // the data, so both sides read through one method.
        return s == null ? 0 : asEntity().m_9236_().f_46443_ ? s.publicCurrentQi() : s.data().getCurrentQi();
    }
    @Override default long maxQi() {
        MaidCultivationState s = MaidCultivationAccess.find(asEntity());
        return s == null ? 0 : asEntity().m_9236_().f_46443_ ? s.publicMaxQi() : s.data().getMaxQi();
    }
    @Override default long currentCultivation() { CultivationData d = cultivation$data(); return d == null ? 0 : d.getCultivationProgress(); }
    @Override default long maxCultivation() { CultivationData d = cultivation$data(); return d == null ? 0 : d.getMaxCultivation(); }
    @Override default float effectiveMaxHealth() { return asEntity().m_21233_(); }
    @Override default int getBodyDefense() {
        MaidCultivationState s = MaidCultivationAccess.find(asEntity());
        // The double defense is capped at Integer.MAX_VALUE and then truncated, e.g. 12.9 becomes
        // 12.
        return s == null ? 0 : (int) Math.min(Integer.MAX_VALUE, MaidCultivationStats.bodyDefense(asEntity(), s));
    }
    @Override default int getLooseImmortalTribulations() { CultivationData d = cultivation$data(); return d == null ? 0 : d.getLooseImmortalTribulations(); }
    @Override default SpiritRoot getSpiritRoot() { CultivationData d = cultivation$data(); return d == null ? SpiritRoot.NONE : d.getSpiritRoot(); }
    @Override default Physique getPhysique() { CultivationData d = cultivation$data(); return d == null ? Physique.MORTAL_BODY : d.getPhysique(); }
    @Override default String getTechniqueId() { CultivationData d = cultivation$data(); return d == null ? "" : d.getEquippedTechniqueId(); }
    /**
     * The learned techniques are returned as an unmodifiable List.copyOf snapshot.
     */
    @Override default List<String> getTechniqueIds() { CultivationData d = cultivation$data(); return d == null ? List.of() : List.copyOf(d.getLearnedTechniques()); }
    @Override default List<String> getEquippedTechniqueIds() { CultivationData d = cultivation$data(); return d == null ? List.of() : d.getEquippedTechniqueIds(); }
    @Override default Technique.Bonus getAggregatedTechniqueBonus() { CultivationData d = cultivation$data(); return d == null ? Technique.Bonus.NONE : d.getAggregatedTechniqueBonus(); }
    @Override default List<String> getSpellIds() { CultivationData d = cultivation$data(); return d == null ? List.of() : List.copyOf(d.getLearnedSpells()); }
    @Override default int getMorality() { CultivationData d = cultivation$data(); return d == null ? 0 : d.getMorality(); }
    @Override default int[] getZhenyuanAttrs() {
        CultivationData d = cultivation$data();
        // Order is constitution, physique, agility, spell power, qi sea, and the effective version
        // below uses the same order; without a state both return five zeros.
        return d == null ? new int[5] : new int[]{
                d.getAttrConstitution(), d.getAttrPhysique(), d.getAttrAgility(), d.getAttrSpellPower(), d.getAttrQiSea()};
    }
    @Override default int[] getEffectiveZhenyuanAttrs() {
        CultivationData d = cultivation$data();
        return d == null ? new int[5] : new int[]{ZhenyuanBonusHelper.totalConstitution(d), ZhenyuanBonusHelper.totalPhysique(d),
                ZhenyuanBonusHelper.totalAgility(d), ZhenyuanBonusHelper.totalSpellPower(d), ZhenyuanBonusHelper.totalQiSea(d)};
    }
    @Override default int detailBodyAttack() {
        // The attribute value is floored at 0 and capped at Integer.MAX_VALUE before truncation.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, asEntity().m_21133_(Attributes.f_22281_)));
    }
    @Override default Component getCultivatorName() {
        CultivationData d = cultivation$data();
        // A blank custom name, including whitespace only, falls back to the entity's own m_5446_
        // name.
        return d == null || d.getCustomName().isBlank() ? asEntity().m_5446_() : Component.m_237113_(d.getCustomName());
    }
    @Override default Component getSectIdentityComponent() {
        MaidCultivationState state = MaidCultivationAccess.find(asEntity());
        return state == null ? Component.m_237115_("maid.teldavo_cultivation.identity.unowned") : state.identityLabel();
    }
    @Override default Component stageDisplayName() {
        CultivationData d = cultivation$data();
        // Only QI_REFINING shows a qi-layer label; every other realm, and a missing state, use
        // CultivatorLike's default.
        if (d != null && d.getRealm() == Realm.QI_REFINING) {
            return Component.m_237110_("progression.teldavo_cultivation.qi_layer",
                    new Object[]{QiLayerText.number(d.getQiLayer())});
        }
        return CultivatorLike.super.stageDisplayName();
    }
}
