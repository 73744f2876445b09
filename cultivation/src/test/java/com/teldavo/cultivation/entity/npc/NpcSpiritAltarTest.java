/*
 * Checks that a cultivator who knows Spirit Altar raises one altar when m_6710_ is first called
 * with a threat, pays its cost once, and places the altar on the side away from the threat. The
 * test lays a small grid under the pair and reads the altar back through
 * SpiritAltarHandler.activeAltar. It then repeats m_6710_ with the same threat to confirm nothing
 * new is raised or charged. In finally it ends the altar through SpiritAltarHandler.finish before
 * removing both entities and resetting the grid.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.entity.SpiritAltarEntity;
import com.teldavo.cultivation.event.SpiritAltarHandler;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** A cultivator who knows Spirit Altar raises one, paid once, behind himself as he enters combat. */
class NpcSpiritAltarTest {
    private static void floor(Launcher host, BlockState state) {
        // Covers x 160 000 to 160 020 and z 20 to 30 at y 69, one below the y 70 of the cultivator
        // at 160 010.5 and the threat at 160 016.5.
        for (int x = 0; x <= 20; x++) for (int z = 0; z <= 10; z++) host.level.m_7731_(new BlockPos(160_000 + x, 69, 20 + z), state, 2);
    }

    @Test
    void enteringCombatDeploysOnePaidAltarAwayFromTheThreat() {
        Launcher host = TestHost.get();
        floor(host, Blocks.f_50069_.m_49966_());
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie threat = EntityType.f_20501_.m_20615_(host.level);
        SpiritAltarEntity altar = null;
        try {
            npc.m_7678_(160_010.5, 70, 25.5, 0.0F, 0.0F);
            npc.setRealmForGameTest(Realm.QI_REFINING);
            // Starts with 100 qi, so the cost checks expect 100 minus one cost.
            npc.setCombatQiForGameTest(100L, 5_000L);
            npc.forceLearnSpellForGameTest(Spell.SPIRIT_ALTAR);
            threat.m_7678_(160_016.5, 70, 25.5, 0.0F, 0.0F);
            threat.m_21557_(true);
            host.level.m_7967_(npc);
            host.level.m_7967_(threat);
            long cost = NpcSpellCaster.spellCost(npc, Spell.SPIRIT_ALTAR);
            npc.m_6710_(threat);
            altar = SpiritAltarHandler.activeAltar(npc);
            assertNotNull(altar, "the combat-entry edge raises the altar");
            // The threat is 6 blocks toward +x, so being away from it means the altar's m_20185_
            // must be more than half a block below the caster's.
            assertTrue(altar.m_20185_() < npc.m_20185_() - 0.5, "behind the caster, away from the threat");
            assertEquals(100L - cost, npc.getCurrentQi());
            npc.m_6710_(threat);
            // activeAltarsForOwner looks altars up by the owner's m_20148_ value and must still
            // hold one after the repeated call.
            assertEquals(1, SpiritAltarHandler.activeAltarsForOwner(npc.m_20148_()).size());
            assertEquals(100L - cost, npc.getCurrentQi(), "the same target again is no new combat entry");
        } finally {
            // altar stays null if the lookup failed, so finish is only called on an altar that was
            // found.
            if (altar != null) SpiritAltarHandler.finish(altar, null);
            npc.m_146870_();
            threat.m_146870_();
            floor(host, Blocks.f_50016_.m_49966_());
        }
    }
}
