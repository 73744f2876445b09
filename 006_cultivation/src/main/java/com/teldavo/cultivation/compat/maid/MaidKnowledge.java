/*
 * Keeps a maid's spells and techniques in line with her lineage and grants rewards after
 * breakthroughs. `refreshLineage` removes lineage spells it granted earlier once the lineage no
 * longer fits, strips maid-exclusive spells that don't belong, then grants the fox spells allowed
 * at the current realm. Reward-ledger flags mark which spells `refreshLineage` itself granted, so
 * removal never touches spells learned another way. `afterSuccess` gives at most one random
 * technique and one random spell per new realm step, with `belongs` and the candidate lists
 * deciding eligibility.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.HongmengSwordBody;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.beast.JiangshiRules;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
import com.teldavo.cultivation.cultivation.technique.EternalQiTechnique;
import com.teldavo.cultivation.cultivation.technique.TaixuanTechnique;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniquePrerequisites;
import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.util.CultivationRandomPools;

import java.util.Arrays;
import java.util.List;

import net.minecraft.util.RandomSource;

public final class MaidKnowledge {
    private MaidKnowledge() {
    }

    /**
     * Every lineage other than HUMAN counts as a fox.
     */
    public static boolean isFox(MaidCultivationState state) {
        return state.lineage() != MaidCultivationState.Lineage.HUMAN;
    }

    public static void refreshLineage(MaidCultivationState state) {
        CultivationData data = state.data();
        // The flag is set only when `refreshLineage` granted the transformation, so a human maid
        // loses it only if it came from her lineage.
        if (!isFox(state) && state.rewardLedger().m_128471_("LineageTransformation")) {
            data.getLearnedSpells().remove(Spell.DEMON_TRANSFORMATION.id());
            state.rewardLedger().m_128379_("LineageTransformation", false);
        }
        if (state.lineage() != MaidCultivationState.Lineage.SNOW_FOX
                && state.rewardLedger().m_128471_("LineageIceDomain")) {
            // The same rule for the ice domain, which only a snow fox keeps.
            data.getLearnedSpells().remove(Spell.PERMAFROST_DOMAIN.id());
            state.rewardLedger().m_128379_("LineageIceDomain", false);
        }
        // Drop maid-exclusive spells that do not belong to the current lineage.
        data.getLearnedSpells().removeIf(id -> {
            Spell found = Spell.byId(id);
            return found != null && found.isMaidExclusive() && !belongs(state, found);
        });
        if (!isFox(state)) {
            return;
        }
        // Checked before `learnSpell`, so the flag is set only when this call grants the spell.
        if (!data.hasSpell(Spell.DEMON_TRANSFORMATION)) {
            state.rewardLedger().m_128379_("LineageTransformation", true);
        }
        data.learnSpell(Spell.DEMON_TRANSFORMATION);
        data.setHumanForm(true);
        // Grants every maid-exclusive spell of the lineage that the realm permits. A spell blocked
        // by the realm is added on a later refresh.
        for (Spell spell : Spell.values()) {
            if (spell.isMaidExclusive() && belongs(state, spell)
                    && RealmLearningRules.canLearnSpellAtRealm(data.getRealm(), spell)) {
                data.learnSpell(spell);
            }
        }
        if (state.lineage() == MaidCultivationState.Lineage.SNOW_FOX
                && RealmLearningRules.canLearnSpellAtRealm(data.getRealm(), Spell.PERMAFROST_DOMAIN)) {
            if (!data.hasSpell(Spell.PERMAFROST_DOMAIN)) {
                state.rewardLedger().m_128379_("LineageIceDomain", true);
            }
            data.learnSpell(Spell.PERMAFROST_DOMAIN);
        }
    }

    /**
     * Non-exclusive spells always belong. Human maids get no exclusive spells. The listed fire ids
     * belong only to the wine fox and the ice ids only to the snow fox. Any other exclusive spell
     * belongs to every fox lineage.
     */
    public static boolean belongs(MaidCultivationState state, Spell spell) {
        if (!spell.isMaidExclusive()) {
            return true;
        }
        if (!isFox(state)) {
            return false;
        }
        return switch (spell.id()) {
            case "maid_scatter_fire", "maid_red_fire_domain", "maid_wine_immortal_fire_rain" ->
                    state.lineage() == MaidCultivationState.Lineage.WINE_FOX;
            case "maid_scatter_ice", "maid_snow_immortal_glacier" ->
                    state.lineage() == MaidCultivationState.Lineage.SNOW_FOX;
            default -> true;
        };
    }

    /**
     * Whether the maid has the spell, has it enabled, and may currently cast it.
     */
    public static boolean usable(MaidCultivationState state, Spell spell) {
        // Requires the spell to be learned, enabled and castable, and reachable through at least
        // one of four routes: realm-automatic, an Eternal Qi grant, a Taixuan unlock or learnable
        // at the realm. Exclusive spells are then judged by lineage instead of casting
        // prerequisites.
        CultivationData data = state.data();
        return spell != null && data.hasSpell(spell) && state.spellEnabled(spell)
                && Spell.canCastFor(spell, data)
                && (Spell.isRealmAutomaticSpellForRealm(spell, data.getRealm())
                || EternalQiTechnique.grantsUse(data, spell)
                || TaixuanTechnique.unlocked(data, spell)
                || RealmLearningRules.canLearnSpellAtRealm(data.getRealm(), spell))
                && (spell.isMaidExclusive() ? belongs(state, spell)
                : SpellPrerequisites.canCast(data, spell));
    }

    public static List<Technique> techniqueCandidates(CultivationData data) {
        // The maximum spell tier's ordinal is compared with each technique grade's rank. Example:
        // an ordinal of 2 admits grades ranked 0 to 2. The order follows `ModItems`.
        int tier = RealmLearningRules.maximumSpellTier(data.getRealm()).ordinal();
        return ModItems.orderedTechniqueBookTechniques().stream()
                .filter(t -> t.grade().rank() <= tier
                        && !data.getLearnedTechniques().contains(t.id()))
                .filter(t -> TechniquePrerequisites.learnBlocker(data, t).isEmpty())
                .filter(t -> SpiritRootBonusHelper.canLearnTechnique(
                        data.getRealm(), data.getSpiritRoot(), data.getPhysique(), t))
                .toList();
    }

    public static List<Spell> spellCandidates(CultivationData data) {
        // Leaves out the excluded spell families and realm-automatic spells, then keeps only
        // spells unknown to the data and learnable at the current realm.
        return ModItems.orderedSpellBookSpells().stream()
                .filter(s -> !s.isMaidExclusive() && !s.isMengPoArt()
                        && !s.isBeastOrDemonBloodExclusive()
                        && !s.isNatalSwordArt()
                        && !CultivationRandomPools.isRealmAutomaticSpell(s))
                .filter(s -> !data.hasSpell(s)
                        && RealmLearningRules.canLearnSpellAtRealm(data.getRealm(), s)
                        && Spell.canUseAtRealm(s, data.getRealm())
                        && SpellPrerequisites.canLearn(data, s))
                .toList();
    }

    public static void afterSuccess(MaidCultivationState state, RandomSource random) {
        // Jiangshi maids are reconciled instead and receive no lineage refresh or rewards.
        if (state.isJiangshi()) {
            JiangshiRules.reconcile(state.data());
            return;
        }
        refreshLineage(state);
        CultivationData data = state.data();
        // Step is the qi layer during qi refining, the tribulation count for a loose immortal, and
        // otherwise the sub-stage ordinal plus one. Example: ordinal 2 gives step 3.
        long step = data.getRealm() == Realm.QI_REFINING
                ? data.getQiLayer()
                : data.getRealm() == Realm.LOOSE_IMMORTAL
                ? data.getLooseImmortalTribulations()
                : 1L + data.getSubStage().ordinal();
        String key = "MaidReward_" + data.getRealm().id();
        long previous = state.rewardLedger().m_128454_(key);
        // The ledger keeps the highest step rewarded per realm, so a repeated or lower step earns
        // nothing. Example: previous 3 and step 3 returns here.
        if (step <= previous) {
            return;
        }
        // Stored before candidates are chosen, so the step is used up even when both lists are
        // empty or the maid falls to the final return.
        state.rewardLedger().m_128356_(key, step);
        List<Technique> techniques;
        List<Spell> spells;
        if (isFox(state)) {
            techniques = techniqueCandidates(data);
            spells = spellCandidates(data);
        } else if (data.getPhysique() == Physique.HONGMENG_SWORD_BODY) {
            techniques = HongmengSwordBody.techniqueCandidates(data);
            spells = HongmengSwordBody.spellCandidates(data);
        } else if (data.getPhysique() == Physique.CHAOS_BODY) {
            techniques = Arrays.stream(Technique.values())
                    .filter(Technique::isHumanDao)
                    .filter(t -> !data.getLearnedTechniques().contains(t.id()))
                    .filter(t -> SpiritRootBonusHelper.canLearnTechnique(
                            data.getRealm(), data.getSpiritRoot(), data.getPhysique(), t))
                    .toList();
            spells = PhysiqueBonusHelper.chaosSpellCandidates(data, false).stream()
                    .filter(s -> !s.isMaidExclusive()
                            && SpellPrerequisites.canLearn(data, s))
                    .toList();
        } else {
            // A plain human maid gets no reward, although her step is already recorded.
            return;
        }
        if (!techniques.isEmpty()) {
            // One uniform random pick from each non-empty list.
            data.learnTechnique(techniques.get(random.m_188503_(techniques.size())).id());
        }
        if (!spells.isEmpty()) {
            data.learnSpell(spells.get(random.m_188503_(spells.size())));
        }
    }
}
