/*
 * Checks that a Golden Core cultivator who knows Tide of Renewal casts it, with no cast call from
 * the test, when it and a sect mate both sit at a quarter of m_21233_. member builds each
 * cultivator with automatic combat targeting off and 500 of 500 qi, registers it as an outer
 * disciple of an isolated sect made for the test, and lowers its m_21153_. After three ticks the
 * test reads the caster's tide from TideOfRenewalHandler and checks its target count and a single
 * payment.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.TideOfRenewalEntity;
import com.teldavo.cultivation.event.TideOfRenewalHandler;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/** An NPC who knows Tide of Renewal sends it out on its own when it and a sect mate run low, and pays for it once. */
class NpcTideOfRenewalCastTest {
    private static WanderingCultivatorEntity member(Launcher host, SectSavedData sects, String sect, double x, List<Entity> added) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        added.add(npc);
        // Automatic combat targeting is turned off through the game-test hook before the entity is
        // added to the level.
        npc.disableAutomaticCombatTargetingForGameTest();
        npc.setRealmForGameTest(Realm.GOLDEN_CORE);
        npc.setCombatQiForGameTest(500L, 500L);
        npc.m_7678_(x, 64, 450.5, 0.0F, 0.0F);
        host.level.m_7967_(npc);
        sects.registerNpcMember(npc, sect, SectRole.OUTER_DISCIPLE, npc.m_20183_(), null, null, null);
        // Sets m_21153_ to 0.25 of m_21233_ after registration, giving both members the low state
        // the test expects the tide to answer.
        npc.m_21153_(npc.m_21233_() * 0.25F);
        return npc;
    }

    @Test
    void aLowGroupCallsUpTheTideOnce() {
        Launcher host = TestHost.get();
        List<Entity> added = new ArrayList<>();
        SectSavedData sects = SectSavedData.get(host.level);
        // Keeps only the id of the isolated sect created around (137 600, 64, 450); both members
        // stand 3 blocks apart near that point at z 450.5.
        String sect = sects.createIsolatedGeneratedSectForGameTest(host.level, 13_760L, new BlockPos(137_600, 64, 450), false, 32).id;
        try {
            WanderingCultivatorEntity caster = member(host, sects, sect, 137_600.5, added);
            member(host, sects, sect, 137_603.5, added);
            caster.forceLearnSpellForGameTest(Spell.TIDE_OF_RENEWAL);
            // Cost is read after the spell is learned and before any tick, so the single-payment
            // check compares against the full 500.
            long cost = NpcSpellCaster.spellCost(caster, Spell.TIDE_OF_RENEWAL);
            host.tick(3);
            TideOfRenewalEntity tide = TideOfRenewalHandler.activeEffect(caster);
            assertNotNull(tide, "the tide goes out");
            added.add(tide);
            // Only a lower bound of 2 targets is asserted.
            assertTrue(tide.targetCount() >= 2, "to the caster and its mate");
            assertEquals(500L - cost, caster.getCurrentQi(), "paid once");
        } finally {
            // Members leave the sect data by their m_20148_ value before the entities, the tide
            // among them, are removed.
            for (Entity entity : added) sects.removeMember(entity.m_20148_());
            added.forEach(Entity::m_146870_);
            host.tick(1);
        }
    }
}
