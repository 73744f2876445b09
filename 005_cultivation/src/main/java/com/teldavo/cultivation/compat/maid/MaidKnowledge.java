/*
 * Keeps a maid's learned spells in line with her lineage and grants random techniques and spells
 * when she advances. refreshLineage removes lineage-granted and maid-exclusive spells she no
 * longer qualifies for. For fox lineages it then teaches the transformation spell and the
 * exclusive spells that belongs() allows at her realm. afterSuccess runs refreshLineage first,
 * then uses a per-realm ledger entry so each progress step pays out at most once. It draws one
 * technique and one spell from candidate lists chosen by lineage or physique. usable() is the
 * check a known spell must pass before it is cast.
 */
package com.teldavo.cultivation.compat.maid;

import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.HongmengSwordBody;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.RealmLearningRules;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.SpellPrerequisites;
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
     * Every lineage other than HUMAN counts as a fox, so any added lineage value is treated as a
     * fox by default.
     */
    public static boolean isFox(MaidCultivationState state) {
        return state.lineage() != MaidCultivationState.Lineage.HUMAN;
    }

    /**
     * Removals run before grants, so a lineage change in either direction leaves the spell list
     * matching the current lineage. Calling it again is harmless because the ledger entries are
     * only written true when the spell was missing.
     */
    public static void refreshLineage(MaidCultivationState state) {
        CultivationData data = state.data();
        // The ledger entry is written true only when the lineage itself added the spell (see
        // below), so a human maid who learned it another way keeps it.
        if (!isFox(state) && state.rewardLedger().m_128471_("LineageTransformation")) {
            data.getLearnedSpells().remove(Spell.DEMON_TRANSFORMATION.id());
            state.rewardLedger().m_128379_("LineageTransformation", false);
        }
        // Same rule for the ice domain, which applies to every lineage except SNOW_FOX, including
        // the other fox lineage.
        if (state.lineage() != MaidCultivationState.Lineage.SNOW_FOX
                && state.rewardLedger().m_128471_("LineageIceDomain")) {
            data.getLearnedSpells().remove(Spell.PERMAFROST_DOMAIN.id());
            state.rewardLedger().m_128379_("LineageIceDomain", false);
        }
        // Drops exclusive spells the current lineage does not own, such as the fire spells after a
        // wine fox becomes a snow fox. Ids that Spell.byId cannot resolve are kept.
        data.getLearnedSpells().removeIf(id -> {
            Spell spell = Spell.byId(id);
            return spell != null && spell.isMaidExclusive() && !belongs(state, spell);
        });
        if (!isFox(state)) {
            return;
        }
        if (!data.hasSpell(Spell.DEMON_TRANSFORMATION)) {
            state.rewardLedger().m_128379_("LineageTransformation", true);
        }
        data.learnSpell(Spell.DEMON_TRANSFORMATION);
        // Runs on every refresh of a fox maid, so human form is set again each time.
        data.setHumanForm(true);
        // Only exclusive spells that pass the realm check are granted here. Higher-realm ones
        // arrive on a later refresh once her realm allows them.
        for (Spell spell : Spell.values()) {
            if (spell.isMaidExclusive() && belongs(state, spell)
                    && RealmLearningRules.canLearnSpellAtRealm(data.getRealm(), spell)) {
                data.learnSpell(spell);
            }
        }
        // The ice domain is granted outside the exclusive-spell loop above, with its own realm
        // check and ledger entry.
        if (state.lineage() == MaidCultivationState.Lineage.SNOW_FOX
                && RealmLearningRules.canLearnSpellAtRealm(data.getRealm(), Spell.PERMAFROST_DOMAIN)) {
            if (!data.hasSpell(Spell.PERMAFROST_DOMAIN)) {
                state.rewardLedger().m_128379_("LineageIceDomain", true);
            }
            data.learnSpell(Spell.PERMAFROST_DOMAIN);
        }
    }

    /**
     * Non-exclusive spells belong to everyone, and exclusive ones require a fox lineage. The
     * listed ids are further tied to one fox lineage, while any other exclusive id is open to
     * every fox lineage.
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

    public static boolean usable(MaidCultivationState state, Spell spell) {
        CultivationData data = state.data();
        // && binds tighter than ||, so the realm clause fails only when the spell is neither
        // automatic for this realm nor learnable at it. The null test comes first so later calls
        // never receive null.
        if (spell == null || !data.hasSpell(spell) || !state.spellEnabled(spell)
                || !Spell.canCastAtRealm(spell, data.getRealm())
                || !Spell.isRealmAutomaticSpellForRealm(spell, data.getRealm())
                && !RealmLearningRules.canLearnSpellAtRealm(data.getRealm(), spell)) {
            return false;
        }
        // Exclusive spells are judged by lineage ownership instead of the ordinary cast
        // prerequisites.
        return spell.isMaidExclusive() ? belongs(state, spell) : SpellPrerequisites.canCast(data, spell);
    }

    public static List<Technique> techniqueCandidates(CultivationData data) {
        // The ordinal of the realm's maximum spell tier serves as the grade cap. For example, an
        // ordinal of 2 admits techniques whose grade rank is 0, 1 or 2.
        int tier = RealmLearningRules.maximumSpellTier(data.getRealm()).ordinal();
        // Results keep the technique-book order, and a technique must also be unlearned, have an
        // empty learn blocker and pass the spirit-root check.
        return ModItems.orderedTechniqueBookTechniques().stream()
                .filter(technique -> technique.grade().rank() <= tier
                        && !data.getLearnedTechniques().contains(technique.id()))
                .filter(technique -> TechniquePrerequisites.learnBlocker(data, technique).isEmpty())
                .filter(technique -> SpiritRootBonusHelper.canLearnTechnique(
                        data.getRealm(),
                        data.getSpiritRoot(),
                        data.getPhysique(),
                        technique
                )).toList();
    }

    public static List<Spell> spellCandidates(CultivationData data) {
        // Special families and realm-automatic spells are excluded, so fox maids only draw
        // ordinary spell-book spells.
        return ModItems.orderedSpellBookSpells().stream()
                .filter(spell -> !spell.isMaidExclusive() && !spell.isMengPoArt()
                        && !spell.isBeastOrDemonBloodExclusive() && !spell.isNatalSwordArt()
                        && !CultivationRandomPools.isRealmAutomaticSpell(spell))
                .filter(spell -> !data.hasSpell(spell)
                        && RealmLearningRules.canLearnSpellAtRealm(data.getRealm(), spell)
                        && Spell.canUseAtRealm(spell, data.getRealm())
                        && SpellPrerequisites.canLearn(data, spell)).toList();
    }

    public static void afterSuccess(MaidCultivationState state, RandomSource random) {
        refreshLineage(state);
        CultivationData data = state.data();
        // Progress step within the realm: the qi layer in QI_REFINING, the tribulation count for
        // loose immortals, otherwise 1 plus the sub-stage ordinal. For example, sub-stage ordinal
        // 2 gives step 3.
        long step = data.getRealm() == Realm.QI_REFINING ? data.getQiLayer()
                : data.getRealm() == Realm.LOOSE_IMMORTAL ? data.getLooseImmortalTribulations()
                : 1L + data.getSubStage().ordinal();
        // Each realm has its own key, so steps in a new realm are only compared against that
        // realm's entry.
        String key = "MaidReward_" + data.getRealm().id();
        long previous = state.rewardLedger().m_128454_(key);
        // A step at or below the recorded one pays nothing. This keeps repeated successes at the
        // same step from granting twice.
        if (step <= previous) {
            return;
        }
        // The step is recorded before the lineage and physique branch, so it is consumed even when
        // the maid gets nothing below.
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
            // Chaos body takes every unlearned human-dao technique that passes the spirit-root
            // check, with no grade cap.
            techniques = Arrays.stream(Technique.values())
                    .filter(Technique::isHumanDao)
                    .filter(technique -> !data.getLearnedTechniques().contains(technique.id()))
                    .filter(technique -> SpiritRootBonusHelper.canLearnTechnique(
                            data.getRealm(),
                            data.getSpiritRoot(),
                            data.getPhysique(),
                            technique)).toList();
            spells = PhysiqueBonusHelper.chaosSpellCandidates(data, false).stream()
                    .filter(spell -> !spell.isMaidExclusive() && SpellPrerequisites.canLearn(data, spell)).toList();
        } else {
            // Human maids of any other physique get no reward, but their step is still recorded.
            return;
        }
        // Each empty list simply skips its grant. Otherwise one entry is picked by an index drawn
        // from random over the list size.
        if (!techniques.isEmpty()) {
            data.learnTechnique(techniques.get(random.m_188503_(techniques.size())).id());
        }
        if (!spells.isEmpty()) {
            data.learnSpell(spells.get(random.m_188503_(spells.size())));
        }
    }
}
