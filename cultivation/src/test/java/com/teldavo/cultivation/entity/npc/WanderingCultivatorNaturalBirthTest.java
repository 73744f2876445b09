/*
 * Runs fresh cultivators through the spawn call with a given spawn reason, at one fixed position,
 * and checks what the birth leaves. Sixteen natural births each check the realm, the spirit root,
 * and that equipped and known techniques match in count and content. They also check that every
 * art is learnable and ranks no higher than the main one, and that the Qi pool starts full. A
 * command birth must stay mortal with no techniques but still get a root.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.SpiritRootBonusHelper;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.technique.Technique;
import com.teldavo.cultivation.cultivation.technique.TechniqueLoadoutRules;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.HashSet;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

/** A cultivator born in the wild rolls its realm (never a mortal) and is born with its techniques, a spirit root and a full pool. */
class WanderingCultivatorNaturalBirthTest {
    /**
     * The difficulty is taken from the level at the NPC's own block, so the position must be set
     * before the spawn call; the last two arguments are null, so no spawn data or tag forces
     * anything.
     */
    private static WanderingCultivatorEntity born(Launcher host, MobSpawnType reason) {
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        npc.m_6034_(150_900.5D, 64.0D, 140.5D);
        npc.m_6518_(host.level, host.level.m_6436_(npc.m_20183_()), reason, null, null);
        return npc;
    }

    @Test
    void aWildBirthRollsARealmWithItsTechniquesRootAndPool() {
        Launcher host = TestHost.get();
        // Sixteen births give the random realm roll several draws, and any one that comes out
        // MORTAL fails the test.
        for (int i = 0; i < 16; i++) {
            WanderingCultivatorEntity npc = born(host, MobSpawnType.NATURAL);
            assertNotSame(Realm.MORTAL, npc.getRealm());
            assertNotNull(npc.getSpiritRoot());
            // The equipped count must equal humanCapacity of the rolled realm exactly, and the set
            // comparison below means no known art is left unequipped.
            int slots = TechniqueLoadoutRules.humanCapacity(npc.getRealm());
            assertEquals(slots, npc.getEquippedTechniqueIds().size(), npc.getRealm() + " " + npc.getTechniqueIds());
            assertEquals(new HashSet<>(npc.getTechniqueIds()), new HashSet<>(npc.getEquippedTechniqueIds()));
            for (String id : npc.getTechniqueIds()) {
                Technique art = Technique.byId(id);
                // A human may know only human-dao arts. Every race's arts must also pass
                // canLearnTechnique for its realm, root and physique.
                assertTrue((npc.race() != Race.HUMAN || art.isHumanDao()) && SpiritRootBonusHelper.canLearnTechnique(npc.getRealm(), npc.getSpiritRoot(), npc.getPhysique(), art), id);
                // Comparing tier ordinals, no known art may rank above the main technique.
                assertTrue(art.tier().ordinal() <= npc.getMainTechnique().tier().ordinal(), "the main slot holds the best art");
            }
            assertTrue(npc.getMaxQi() > 0L && npc.getCurrentQi() == npc.getMaxQi());
        }
    }

    @Test
    void aSummonedCultivatorKeepsItsMortalRealmButIsBornWithARoot() {
        WanderingCultivatorEntity npc = born(TestHost.get(), MobSpawnType.COMMAND);
        assertSame(Realm.MORTAL, npc.getRealm());
        assertTrue(npc.getTechniqueIds().isEmpty());
        assertNotNull(npc.getSpiritRoot());
    }
}
