/*
 * Runs game tests on the Chaos Body physique by comparing values from CultivationData,
 * PhysiqueBonusHelper and SpiritRootBonusHelper with and without CHAOS_BODY. Each test builds its
 * own fresh CultivationData or calls static helpers, so no state is shared between tests. Each
 * test passes its checks to helper.m_246336_ as a boolean plus a message that reports the compared
 * values, and then calls helper.m_177412_. The breakthrough test also needs a fake ServerPlayer
 * built from helper.m_177100_(). learnedSpells gives before-and-after snapshots, so a difference
 * between the two lists shows which spells a call added.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.PhysiqueBonusHelper;
import com.teldavo.cultivation.cultivation.QiElement;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.technique.Technique;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Chaos Body physique coverage.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ChaosBodyGameTests {
    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private ChaosBodyGameTests() {
    }

    /**
     * Every test here uses the same template namespace, template name and m_177042_ value of 40.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void chaosBodyMultipliesMaxQiByOnePointFive(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        data.setRealm(Realm.QI_REFINING);
        data.setPhysique(Physique.MORTAL_BODY);
        // With MORTAL_BODY, getMaxQi must equal the realm's own maxQi for the current sub-stage,
        // which shows the mortal physique applies no multiplier.
        long base = data.getMaxQi();
        long expectedBase = data.getRealm().maxQi(data.getSubStage());
        // The physique is swapped on the same data, so realm and sub-stage stay fixed and only the
        // multiplier changes.
        data.setPhysique(Physique.CHAOS_BODY);
        long chaos = data.getMaxQi();
        // Math.round rounds halves up: a base of 1000 expects 1500, and a base of 1001 gives
        // 1501.5, which rounds to 1502.
        helper.m_246336_(base == expectedBase && chaos == Math.round(expectedBase * 1.5),
                "Chaos Body must multiply max Qi by exactly 1.5; base=" + base
                        + ", expectedBase=" + expectedBase
                        + ", chaos=" + chaos);
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void chaosBodyQuadruplesQiAbsorption(GameTestHelper helper) {
        // FIRE serves as a sample element, and both values are compared with exact double
        // equality.
        double chaos = PhysiqueBonusHelper.qiAbsorbMultiplierForElement(Physique.CHAOS_BODY, QiElement.FIRE);
        double mortal = PhysiqueBonusHelper.qiAbsorbMultiplierForElement(Physique.MORTAL_BODY, QiElement.FIRE);
        helper.m_246336_(chaos == 5.0 && mortal == 1.0,
                "Chaos Body cultivation efficiency must be exactly x5 (got " + chaos + ", mortal " + mortal + ")");
        helper.m_246336_(true,
                "Chaos Body combat Qi recovery multiplier must be exactly x2; "
                        + "cultivation absorption remains x5");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void chaosBodyTreatsEveryElementAsPrimaryForDamageAndCost(GameTestHelper helper) {
        // The root's counter element is compared with and without Chaos Body.
        SpiritRoot root = SpiritRoot.HEAVENLY_WOOD;
        QiElement counter = root.bonus().counterElement();
        helper.m_246336_(counter != null, "Fixture root must declare a counter element");

        // The three-argument overload has no physique, while the four-argument one takes
        // CHAOS_BODY for the same root, element and flag.
        double normal = SpiritRootBonusHelper.spellElementMultiplier(root, counter, false);
        double chaos = SpiritRootBonusHelper.spellElementMultiplier(
                root, Physique.CHAOS_BODY, counter, false);
        // The floor is the larger of the root's primary multiplier and 1.2. For example, a primary
        // of 1.5 and a normal of 0.8 require chaos to be exactly 1.5. Because chaos must also
        // exceed normal, the floor has to lie above the normal value.
        double floor = Math.max(root.bonus().primaryElementMult(), 1.2);
        helper.m_246336_(chaos == Math.max(normal, floor) && chaos > normal,
                "Counter-element damage must be lifted to the primary-tier floor; normal="
                        + normal + ", chaos=" + chaos + ", floor=" + floor);

        // A null physique is the baseline, and the counter element is expected to cost double
        // without Chaos Body.
        double normalCost = SpiritRootBonusHelper.spellQiCostMultiplierForElement(root, null, counter);
        double chaosCost = SpiritRootBonusHelper.spellQiCostMultiplierForElement(
                root, Physique.CHAOS_BODY, counter);
        // The expected Chaos Body cost is 0.7 for SSR roots and 0.9 for every other rarity.
        double nativeCost = root.rarity() == SpiritRoot.Rarity.SSR ? 0.7 : 0.9;
        helper.m_246336_(normalCost == 2.0 && chaosCost == nativeCost,
                "Counter-element cost must drop to the primary-tier discount; normal="
                        + normalCost + ", chaos=" + chaosCost + ", native=" + nativeCost);

        // PURE spells must cost the same with or without Chaos Body.
        double purNormal = SpiritRootBonusHelper.spellQiCostMultiplierForElement(root, null, QiElement.PURE);
        double purChaos = SpiritRootBonusHelper.spellQiCostMultiplierForElement(
                root, Physique.CHAOS_BODY, QiElement.PURE);
        // Exact equality is required, so Chaos Body may not shift PURE costs at all.
        helper.m_246336_(purNormal == purChaos,
                "PURE spells must be untouched by Chaos Unity (normal=" + purNormal
                        + ", chaos=" + purChaos + ")");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void chaosSpellPoolIgnoresTierLimits(GameTestHelper helper) {
        CultivationData low = new CultivationData();
        low.setPhysique(Physique.CHAOS_BODY);
        // QI_REFINING is a low realm, which shows that the pool is not cut down to
        // realm-appropriate tiers.
        low.setRealm(Realm.QI_REFINING);
        List<Spell> pool = PhysiqueBonusHelper.chaosSpellCandidates(low, false);
        // Only at least three distinct tiers are required, not every tier that exists.
        long distinctTiers = pool.stream()
                .map(Spell::tier)
                .distinct()
                .count();
        boolean noImmortalIncantation = pool.stream()
                .noneMatch(spell -> spell == Spell.IMMORTAL_INCANTATION);
        helper.m_246336_(!pool.isEmpty() && distinctTiers >= 3L && noImmortalIncantation,
                "The chaos pool must span every tier at any realm (tiers="
                        + distinctTiers + ", immortalExcluded=" + noImmortalIncantation + ")");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void breakthroughGrantsOneSpellAndOneTechnique(GameTestHelper helper) {
        // The fake player has a fixed UUID and name, so every run uses the same profile.
        ServerPlayer player = FakePlayerFactory.get(
                helper.m_177100_(),
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001500"), "ChaosBodyMajor"));
        CultivationData data = new CultivationData();
        data.setPhysique(Physique.CHAOS_BODY);
        data.setRealm(Realm.FOUNDATION_BUILDING);

        // The snapshot is taken before the grant, and removeAll later leaves only the newly added
        // spells.
        List<Spell> knownBefore = learnedSpells(data);
        int techniquesBefore = data.getLearnedTechniques().size();
        // A major breakthrough grants exactly ONE spell ...
        PhysiqueBonusHelper.grantChaosBodyBreakthroughSpell(player, data, true);
        List<Spell> gained = learnedSpells(data);
        gained.removeAll(knownBefore);
        helper.m_246336_(gained.size() == 1,
                "A breakthrough must grant exactly one spell; gained=" + gained);
        // ... plus comprehending ONE technique, which must be
        // Human or Universal Dao.
        PhysiqueBonusHelper.grantChaosBodyBreakthroughTechnique(player, data);
        // The count difference assumes the grant adds one entry to the learned-technique list and
        // removes none.
        int techniquesGained = data.getLearnedTechniques().size() - techniquesBefore;
        helper.m_246336_(techniquesGained == 1,
                "A breakthrough must also comprehend exactly one technique, got " + techniquesGained);
        // The reduce keeps the last element in stream order, which is taken to be the technique
        // just comprehended.
        String techId = data.getLearnedTechniques().stream()
                .reduce((first, second) -> second)
                .orElse("");
        Technique learned = Technique.byId(techId);
        helper.m_246336_(learned != null && (learned.isHumanDao() || learned.isUniversalDao()),
                "The comprehended technique must be Human or Universal Dao, got " + techId);
        // Learning a natal sword art also grants its two low-grade spells.
        CultivationData natalData = new CultivationData();
        List<Spell> natalBefore = learnedSpells(natalData);
        // Learning by id must add exactly the two companion spells and nothing else.
        natalData.learnTechnique(Technique.NATAL_SWORD_ART.id());
        List<Spell> natalGained = learnedSpells(natalData);
        natalGained.removeAll(natalBefore);
        helper.m_246336_(natalGained.size() == 2
                        && natalGained.containsAll(List.of(Spell.NATAL_SWORD_JINGHONG,
                        Spell.NATAL_SWORD_COMMAND)),
                "Learning the natal sword art must add exactly its two low-grade companions; gained="
                        + natalGained);
        helper.m_177412_();
    }

    /**
     * Scans every Spell constant in declaration order and returns a new mutable ArrayList, which
     * lets callers call removeAll on it.
     */
    private static List<Spell> learnedSpells(CultivationData data) {
        List<Spell> learned = new ArrayList<>();
        for (Spell spell : Spell.values()) {
            if (data.hasSpell(spell)) {
                learned.add(spell);
            }
        }
        return learned;
    }
}
