/*
 * Builds standalone CultivationData objects at chosen realms, has them learn custom spells
 * compiled from single-glyph active talisman plans, and checks each learn result against the
 * expected outcome. The two private helpers always work as a pair: activePlan wraps one glyph, and
 * definition compiles that plan and attaches a fixed creator UUID and number derived from a
 * suffix. The last test also samples the NPC custom-spell generator at Qi Refining, looking for
 * the fireball glyph.
 */
package com.teldavo.cultivation.gametest;

import com.mojang.logging.LogUtils;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.cultivation.spell.custom.CustomSpellDefinition;
import com.teldavo.cultivation.cultivation.talisman.CompiledTalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanCompiler;
import com.teldavo.cultivation.cultivation.talisman.TalismanGlyphCatalog;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationSpellLinks;
import com.teldavo.cultivation.cultivation.talisman.TalismanManifestationType;
import com.teldavo.cultivation.cultivation.talisman.TalismanPlan;
import com.teldavo.cultivation.cultivation.talisman.TalismanUseMode;
import com.teldavo.cultivation.entity.npc.NpcCustomSpellRules;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

import org.slf4j.Logger;

/**
 * Batch customSpellLearnTierBatch:
 * - A Qi-Refining learner can learn a fresh entry-manifestation combo (fireball).
 * - An IMMORTAL-linked manifestation is realm-locked for a Qi Refining learner.
 * - The tier gate is exact at both ends: the same combo passes at Mahayana.
 * - The NPC custom-spell pool can roll an unlinked fireball combo at Qi Refining.
 */
@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class CustomSpellLearnTierGameTests {
    /**
     * Used in every test's annotation so the three tests run as one batch.
     */
    public static final String BATCH = "customSpellLearnTierBatch";
    private static final Logger LOGGER = LogUtils.getLogger();

    private CustomSpellLearnTierGameTests() {
    }

    /**
     * Makes a current plan in ACTIVE mode that holds exactly one glyph.
     */
    private static TalismanPlan activePlan(ResourceLocation glyph) {
        return TalismanPlan.current(TalismanUseMode.ACTIVE, List.of(glyph));
    }

    private static CustomSpellDefinition definition(String name, TalismanPlan plan, int suffix) {
        // orElseThrow makes a plan that fails to compile abort the test with an exception instead
        // of yielding a definition.
        CompiledTalismanPlan compiled = TalismanCompiler.compile(plan).compiledPlan().orElseThrow();
        // The suffix is added to a fixed base and printed as the 12-hex-digit last group, so
        // suffixes 1 and 2 give UUIDs that differ only in the final hex digit.
        java.util.UUID creator = java.util.UUID.fromString(
                String.format("00000000-0000-0000-0000-%012x", 0xC12000L + suffix));
        // The last argument is 12000 plus the suffix, for example 12003 for suffix 3, so each
        // call's definition carries a distinct number.
        return new CustomSpellDefinition(compiled.canonicalHash(), name, plan, creator, 12000L + suffix);
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 60)
    public static void qiRefiningLearnsFreeManifestationCombo(GameTestHelper helper) {
        CultivationData data = new CultivationData();
        data.setRealm(Realm.QI_REFINING);
        // Every rune insight is unlocked before learning, so the outcome is checked after those
        // unlocks and not against a blank insight state.
        data.unlockAllRuneInsights();
        CustomSpellDefinition fireball = definition("Fire Bolt", activePlan(TalismanGlyphCatalog.FIREBALL), 1);
        helper.m_246336_(data.learnCustomSpell(fireball) == CultivationData.CustomSpellLearnResult.LEARNED,
                "Qi Refining must learn an unlinked entry-manifestation combo (fireball)");
        // This call must come after the fireball learn on the same data object: with one slot
        // already filled, the expected result is LIMIT_REACHED. If run first, the same call would
        // be checked against a learner with no custom spell yet.
        CustomSpellDefinition second = definition("Second", activePlan(TalismanGlyphCatalog.EXPLOSION), 2);
        helper.m_246336_(data.learnCustomSpell(second) == CultivationData.CustomSpellLearnResult.LIMIT_REACHED,
                "Qi Refining learn capacity must stay 1");
        // The same fireball definition goes to a separate MORTAL learner, which must get
        // REALM_LOCKED even though the combo is open at Qi Refining.
        CultivationData mortal = new CultivationData();
        mortal.setRealm(Realm.MORTAL);
        mortal.unlockAllRuneInsights();
        helper.m_246336_(mortal.learnCustomSpell(fireball) == CultivationData.CustomSpellLearnResult.REALM_LOCKED,
                "Mortals must remain realm-locked");
        LOGGER.info("CustomSpellLearnTier PASS: qirefining learns fireball, mortal locked");
        helper.m_177412_();
    }

    // crimson lotus links to BUDDHA_FIRE_LOTUS (IMMORTAL): a low learner stays gated even when owning the source spell.
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 60)
    public static void linkedManifestationTierGatesLearnExactly(GameTestHelper helper) {
        CultivationData low = new CultivationData();
        low.setRealm(Realm.QI_REFINING);
        low.unlockAllRuneInsights();
        // The source spell is learned first, so the lock checked below happens even when the
        // learner owns that spell.
        low.learnSpell(Spell.BUDDHA_FIRE_LOTUS);
        CustomSpellDefinition crimson = definition("Crimson", activePlan(TalismanGlyphCatalog.CRIMSON_LOTUS_DOMAIN), 3);
        helper.m_246336_(low.learnCustomSpell(crimson) == CultivationData.CustomSpellLearnResult.REALM_LOCKED,
                "An IMMORTAL-linked manifestation must realm-lock a Qi Refining learner");
        // A second learner repeats the same setup with only the realm changed to MAHAYANA, and the
        // identical crimson definition must now be LEARNED.
        CultivationData high = new CultivationData();
        high.setRealm(Realm.MAHAYANA);
        high.unlockAllRuneInsights();
        high.learnSpell(Spell.BUDDHA_FIRE_LOTUS);
        helper.m_246336_(high.learnCustomSpell(crimson) == CultivationData.CustomSpellLearnResult.LEARNED,
                "Mahayana with the source spell must learn the crimson-lotus combo");
        LOGGER.info("CustomSpellLearnTier PASS: linked tier gate exact at both ends");
        helper.m_177412_();
    }

    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = BATCH, m_177042_ = 60)
    public static void npcPoolKeepsFireballOpenAtQiRefining(GameTestHelper helper) {
        // A direct realm check on the fireball manifestation, made before sampling the generator.
        helper.m_246336_(TalismanManifestationSpellLinks.isManifestationAllowedAtRealm(
                        TalismanManifestationType.FIREBALL, Realm.QI_REFINING),
                "The unlinked fireball manifestation must stay realm-open for NPC pools");
        boolean seenFireball = false;
        // Stops at the first fireball hit or after 256 identities. Each identity pairs fixed high
        // bits with the sample index as low bits, so the same identities are tried on every run.
        for (int sample = 0; sample < 256 && !seenFireball; sample++) {
            java.util.UUID identity = new java.util.UUID(0x503346495245L, sample);
            for (CustomSpellDefinition generated : NpcCustomSpellRules.generate(identity, Realm.QI_REFINING)) {
                // The break leaves only the inner loop. The outer loop then ends through its
                // !seenFireball condition.
                if (generated.plan().glyphs().contains(TalismanGlyphCatalog.FIREBALL)) {
                    seenFireball = true;
                    break;
                }
            }
        }
        // Fails the test only if none of the sampled identities produced a fireball glyph.
        helper.m_246336_(seenFireball, "Qi Refining NPC generation must be able to roll the fireball manifestation");
        LOGGER.info("CustomSpellLearnTier PASS: npc pool includes fireball at qi refining");
        helper.m_177412_();
    }
}
