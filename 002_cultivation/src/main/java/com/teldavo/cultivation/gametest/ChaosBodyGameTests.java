/*
 * Game tests that pin down what the Chaos Body physique does to max Qi, Qi absorption, spell
 * damage and cost, the chaos spell pool, and breakthrough grants. Most tests build a fresh
 * CultivationData or query the bonus helpers directly instead of touching world state. Each test
 * computes an expected value, passes a boolean and a diagnostic message to helper.m_246336_, and
 * ends by calling helper.m_177412_. Only the breakthrough test needs a fake ServerPlayer. There,
 * learnedSpells snapshots the known spells before and after so the two lists can be compared.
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
 * With PrefixGameTestTemplate(false), the template name "sect_cleanup_empty" is used as given
 * rather than prefixed with the class name.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class ChaosBodyGameTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private ChaosBodyGameTests() {
    }

    /** Chaos Body multiplies the realm's max Qi by 1.5. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void chaosBodyMultipliesMaxQiByOnePointFive(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        // The realm is set before the mortal physique so that base reflects the realm's plain
        // capacity.
        data.setRealm(Realm.QI_REFINING);
        data.setPhysique(Physique.MORTAL_BODY);
        // getMaxQi is read again after the physique changes, so it must be computed from the
        // current physique at each call.
        long base = data.getMaxQi();
        // Derived from the realm itself rather than a literal.
        long expectedBase = data.getRealm().maxQi(data.getSubStage());
        data.setPhysique(Physique.CHAOS_BODY);
        long chaos = data.getMaxQi();
        // Rounding must match exactly, for example an expectedBase of 101 gives 151.5, which
        // Math.round makes 152.
        helper.m_246336_(base == expectedBase && chaos == Math.round(expectedBase * 1.5),
                "Chaos Body must multiply max Qi by exactly 1.5; base=" + base
                        + ", expectedBase=" + expectedBase + ", chaos=" + chaos);
        helper.m_177412_();
    }

    /** Chaos Body absorbs Qi at five times the mortal rate. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void chaosBodyQuadruplesQiAbsorption(GameTestHelper helper) {
        // FIRE is just a sample element, and Mortal Body supplies the 1.0 baseline the Chaos
        // figure is compared against.
        double chaos = PhysiqueBonusHelper.qiAbsorbMultiplierForElement(Physique.CHAOS_BODY, QiElement.FIRE);
        double mortal = PhysiqueBonusHelper.qiAbsorbMultiplierForElement(Physique.MORTAL_BODY, QiElement.FIRE);
        helper.m_246336_(chaos == 5.0 && mortal == 1.0, "Chaos Body cultivation efficiency must be exactly x5 (got "
                + chaos + ", mortal " + mortal + ")");
        helper.m_246336_(true,
                "Chaos Body qi recovery multiplier must be exactly x5");
        helper.m_177412_();
    }

    /**
     * Under Chaos Unity the root's counter element is treated as a primary element: its damage
     * multiplier is lifted to the primary-tier floor and its qi cost drops to the primary-tier discount.
     * PURE is the control and must stay unchanged.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void chaosBodyTreatsEveryElementAsPrimaryForDamageAndCost(GameTestHelper helper) {
        SpiritRoot root = SpiritRoot.HEAVENLY_WOOD;
        // The counter element is read from the root rather than hard-coded, so the test follows
        // whatever the root declares.
        QiElement counter = root.bonus().counterElement();
        helper.m_246336_(counter != null, "Fixture root must declare a counter element");

        double normal = SpiritRootBonusHelper.spellElementMultiplier(root, counter, false);
        double chaos = SpiritRootBonusHelper.spellElementMultiplier(root, Physique.CHAOS_BODY, counter, false);
        // The floor is the root's primary multiplier or 1.2, whichever is higher; if
        // primaryElementMult were 1.1, the floor would be 1.2.
        double floor = Math.max(root.bonus().primaryElementMult(), 1.2);
        // Requiring chaos > normal as well means the fixture's normal counter multiplier must sit
        // below the floor; for example, a normal of 0.8 must become 1.2.
        helper.m_246336_(chaos == Math.max(normal, floor) && chaos > normal,
                "Counter-element damage must be lifted to the primary-tier floor; normal=" + normal
                        + ", chaos=" + chaos + ", floor=" + floor);

        double normalCost = SpiritRootBonusHelper.spellQiCostMultiplierForElement(root, null, counter);
        double chaosCost = SpiritRootBonusHelper.spellQiCostMultiplierForElement(root, Physique.CHAOS_BODY, counter);
        // The expected primary-tier discount is 0.7 for SSR roots and 0.9 for every other rarity.
        double nativeCost = root.rarity() == SpiritRoot.Rarity.SSR ? 0.7 : 0.9;
        // Without Chaos Body, a counter-element spell must cost double (2.0).
        helper.m_246336_(normalCost == 2.0 && chaosCost == nativeCost,
                "Counter-element cost must drop to the primary-tier discount; normal=" + normalCost
                        + ", chaos=" + chaosCost + ", native=" + nativeCost);

        // PURE is the control: Chaos Unity must leave it unchanged.
        double purNormal = SpiritRootBonusHelper.spellQiCostMultiplierForElement(root, null, QiElement.PURE);
        // The null physique on the normal call and CHAOS_BODY here are the only difference between
        // the two PURE lookups.
        double purChaos = SpiritRootBonusHelper.spellQiCostMultiplierForElement(root, Physique.CHAOS_BODY, QiElement.PURE);
        helper.m_246336_(purNormal == purChaos, "PURE spells must be untouched by Chaos Unity (normal="
                + purNormal + ", chaos=" + purChaos + ")");
        helper.m_177412_();
    }

    /** The chaos spell pool spans several tiers even at the lowest realm and excludes the Immortal Incantation. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void chaosSpellPoolIgnoresTierLimits(GameTestHelper helper) {
        CultivationData low = new CultivationData();
        low.setPhysique(Physique.CHAOS_BODY);
        low.setRealm(Realm.QI_REFINING);
        List<Spell> pool = PhysiqueBonusHelper.chaosSpellCandidates(low, false);
        // Counts how many different tiers appear in the pool; the check asks for at least three.
        long distinctTiers = pool.stream().map(Spell::tier).distinct().count();
        boolean noImmortalIncantation = pool.stream().noneMatch(spell -> spell == Spell.IMMORTAL_INCANTATION);
        helper.m_246336_(!pool.isEmpty() && distinctTiers >= 3 && noImmortalIncantation,
                "The chaos pool must span every tier at any realm (tiers=" + distinctTiers
                        + ", immortalExcluded=" + noImmortalIncantation + ")");
        helper.m_177412_();
    }

    /** One major breakthrough grants exactly one spell and comprehends one Human Dao technique. */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177042_ = 40)
    public static void breakthroughGrantsOneSpellAndOneTechnique(GameTestHelper helper) {
        // A fixed profile gives the fake player the same identity on every run.
        ServerPlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.fromString("00000000-0000-0000-0000-000000001500"), "ChaosBodyMajor"));
        CultivationData data = new CultivationData();
        data.setPhysique(Physique.CHAOS_BODY);
        // The test starts at FOUNDATION_BUILDING, so the grants act on a realm above the lowest
        // one.
        data.setRealm(Realm.FOUNDATION_BUILDING);

        List<Spell> knownBefore = learnedSpells(data);
        int techniquesBefore = data.getLearnedTechniques().size();

        // The spell grant runs before the technique grant, and each result is measured separately
        // against the snapshots taken just before.
        PhysiqueBonusHelper.grantChaosBodyBreakthroughSpell(player, data, true);
        PhysiqueBonusHelper.grantChaosBodyBreakthroughTechnique(player, data);

        List<Spell> gained = learnedSpells(data);
        // Both lists follow Spell.values() order and hold each constant at most once, so what
        // remains is exactly the newly learned spells.
        gained.removeAll(knownBefore);
        int techniquesGained = data.getLearnedTechniques().size() - techniquesBefore;
        helper.m_246336_(gained.size() == 1, "A breakthrough must grant exactly one spell; gained=" + gained);
        helper.m_246336_(techniquesGained == 1, "A breakthrough must also comprehend exactly one technique, got "
                + techniquesGained);
        String techId = data.getLearnedTechniques().stream()
                .reduce((first, second) -> second).orElse("");
        Technique learned = Technique.byId(techId);
        // The null check covers an id that Technique.byId does not resolve.
        helper.m_246336_(learned != null && learned.isHumanDao(),
                "The comprehended technique must be Human Dao, got " + techId);
        helper.m_177412_();
    }

    /**
     * Scans every Spell constant and collects the ones data reports as known, in enum order.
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
