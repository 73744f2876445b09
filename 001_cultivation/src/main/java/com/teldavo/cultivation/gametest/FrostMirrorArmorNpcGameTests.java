/*
 * Checks the two ways a Wandering Cultivator NPC casts frost mirror armor by itself: when it gets
 * a combat target, and when it takes an incoming hit. Each test builds a mortal NPC with 100 qi
 * that knows the spell, spawns a husk, and takes the expected cost from NpcSpellCaster. It then
 * asserts that one controller owned by the NPC appears and that qi drops by exactly that cost. The
 * first test polls through the support helper's runUntil with a cleanup runnable. The second
 * asserts right after a single hurt call and tears down in a finally block.
 */
package com.teldavo.cultivation.gametest;

import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.FrostMirrorArmorEntity;
import com.teldavo.cultivation.entity.npc.NpcSpellCaster;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.event.FrostMirrorArmorHandler;
import com.teldavo.cultivation.util.SpellDamageSourceHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("teldavo_cultivation")
@PrefixGameTestTemplate(false)
public final class FrostMirrorArmorNpcGameTests {
    private FrostMirrorArmorNpcGameTests() {
    }

    /**
     * Checks that acquiring a target makes the NPC deploy armor once and pay for it once.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "frostMirrorArmorNpcBatch", m_177047_ = 2L, m_177042_ = 65)
    public static void combatStartAutomaticallyDeploysOnePaidController(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = FrostMirrorArmorGameTestFixtures.createNpc(helper, level, new BlockPos(5, 3, 7),
                "frost combat-entry NPC", Realm.MORTAL, 100L, Spell.FROST_MIRROR_ARMOR);
        Zombie target = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 7), "frost combat-entry target");
        // The cost comes from the production helper, so this expectation follows its formula.
        long expectedCost = NpcSpellCaster.spellCost(npc, Spell.FROST_MIRROR_ARMOR);
        FrostMirrorArmorEntity[] effectRef = {null};
        boolean[] finished = {false};
        // Discards the husk and the NPC, plus the armor if it was found and is still present.
        Runnable cleanup = () -> {
            FrostMirrorArmorHandler.resetOwnerForGameTest(npc);
            target.m_146870_();
            npc.m_146870_();
            if (effectRef[0] != null && !effectRef[0].m_213877_()) {
                effectRef[0].m_146870_();
            }
        };
        try {
            // The spell must be supported and known, and castable at this target, yet listed as
            // non-combat so random attacks never pick it.
            helper.m_246336_(NpcSpellCaster.SUPPORTED.contains(Spell.FROST_MIRROR_ARMOR)
                            && NpcSpellCaster.NON_COMBAT.contains(Spell.FROST_MIRROR_ARMOR)
                            && NpcSpellCaster.knows(npc, Spell.FROST_MIRROR_ARMOR)
                            && NpcSpellCaster.canCastAtTarget(npc, Spell.FROST_MIRROR_ARMOR, target),
                    "NPC routing must know the spell but exclude it from random attacks");

            // Enter combat through the production target seam rather than driving the idle loop
            // manually.
            npc.m_21557_(false);
            npc.m_6710_(target);
            helper.m_246336_(npc.m_5448_() == target,
                    "The fixture must enter combat through the production target seam");

            // The condition reads the active effect again on every poll and returns false while it
            // is still absent.
            FrostMirrorArmorGameTestSupport.runUntil(helper, finished, cleanup, () -> {
                effectRef[0] = FrostMirrorArmorHandler.activeEffect(npc);
                if (effectRef[0] == null) {
                    return false;
                }

                FrostMirrorArmorGameTestSupport.mark(helper, effectRef[0]);
                // Qi of exactly 100 minus the cost means one charge. A pool of 60 (within 0.04)
                // means a fresh, untouched controller.
                helper.m_246336_(npc.getCurrentQi() == 100L - expectedCost
                                && effectRef[0].ownerUuid() != null
                                && effectRef[0].ownerUuid().equals(npc.m_20148_())
                                && Math.abs(effectRef[0].getRemainingAbsorption()
                                - 60.0F) < 0.04F,
                        "Combat-start edge must return one controller and deduct its cost once");
                return true;
            });
        } catch (RuntimeException | Error failure) {
            // Cleanup runs here only while the finished flag is still false; the failure is then
            // rethrown unchanged so the test still fails.
            if (!finished[0]) {
                cleanup.run();
            }
            throw failure;
        }
    }

    /**
     * Checks that the hit which triggers the reactive cast is itself absorbed by the armor it
     * created.
     */
    @GameTest(templateNamespace = "teldavo_cultivation", m_177046_ = "sect_cleanup_empty", m_177043_ = "frostMirrorArmorNpcBatch", m_177047_ = 2L, m_177042_ = 45)
    public static void firstIncomingHitReactivelyCastsAndIsAbsorbedByNewArmor(GameTestHelper helper) {
        ServerLevel level = FrostMirrorArmorGameTestSupport.prepare(helper);
        WanderingCultivatorEntity npc = FrostMirrorArmorGameTestFixtures.createNpc(helper, level, new BlockPos(5, 3, 7),
                "frost reactive NPC", Realm.MORTAL, 100L, Spell.FROST_MIRROR_ARMOR);
        Zombie attacker = FrostMirrorArmorGameTestFixtures.spawnHusk(helper, level, new BlockPos(8, 3, 7), "frost reactive attacker");
        long expectedCost = NpcSpellCaster.spellCost(npc, Spell.FROST_MIRROR_ARMOR);
        float healthBefore = npc.m_21223_();
        FrostMirrorArmorEntity armor = null;
        try {
            // The LivingDamage reaction must cast and charge within this same hit, and the new
            // armor must absorb it.
            npc.m_6469_(SpellDamageSourceHelper.directSpell(attacker), 8.0F);
            armor = FrostMirrorArmorHandler.activeEffect(npc);
            helper.m_246336_(armor != null && armor.isActivePhase(),
                    "The LivingDamage reaction must deploy armor for the hit that triggered it");
            FrostMirrorArmorGameTestSupport.mark(helper, armor);
            // Unchanged health means the armor took all 8 points. A pool strictly between 0 and 60
            // means it was drawn down without breaking.
            helper.m_246336_(Math.abs(npc.m_21223_() - healthBefore) < 0.04F
                            && armor.getRemainingAbsorption() < 60.0F
                            && armor.getRemainingAbsorption() > 0.0F
                            && npc.getCurrentQi() == 100L - expectedCost,
                    "The newly committed NPC armor must absorb that hit and charge exactly once; pool="
                            + armor.getRemainingAbsorption() + ", qi=" + npc.getCurrentQi()
                            + "/" + expectedCost);
            // Success is declared directly because nothing is polled in this test.
            helper.m_177412_();
        } finally {
            // Teardown runs whether the assertions pass or throw; the armor is discarded only if
            // it was found and is still present.
            attacker.m_146870_();
            FrostMirrorArmorHandler.resetOwnerForGameTest(npc);
            if (armor != null && !armor.m_213877_()) {
                armor.m_146870_();
            }
            npc.m_146870_();
        }
    }
}
