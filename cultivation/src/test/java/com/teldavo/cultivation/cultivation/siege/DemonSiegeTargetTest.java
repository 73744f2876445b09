/*
 * Builds one isolated generated sect on the shared level. A defender entity is added inside it and
 * a new ServerPlayer is positioned there, and DemonSiegeTarget.find is then asked about that
 * player once for each SectPopulation value. Between calls only the town's population field
 * changes. DEMON and HALF_DEMON must give null; every other value must give the sect's key.
 */
package com.teldavo.cultivation.cultivation.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectPopulation;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The demon armies find their siege targets among human towns: a demon or half-demon town is never one. */
class DemonSiegeTargetTest {

    @Test
    void aHumanOrMixedTownIsASiegeTargetButADemonOrHalfDemonTownIsNot() {
        Launcher host = TestHost.get();
        SectSavedData sects = SectSavedData.get(host.level);
        // The far-off centre keeps this town apart from the towns made by other tests on the same
        // level.
        BlockPos center = new BlockPos(94600, 70, 300);
        SectSavedData.SectRecord town = sects.createIsolatedGeneratedSectForGameTest(host.level, 94_600L, center, false, 16);
        WanderingCultivatorEntity defender = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        ServerPlayer visitor = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Scout"));
        try {
            defender.m_6034_(94602.5, 70.0, 300.5);
            defender.m_20242_(true);
            host.level.m_7967_(defender);
            // The visitor is positioned one block east and one block south of the centre and is
            // not added to the level.
            visitor.m_6034_(94601.5, 70.0, 301.5);
            for (SectPopulation population : SectPopulation.values()) {
                // The same record is reused with only its population swapped, so each answer
                // depends on population alone.
                town.population = population;
                DemonSiegeTarget target = DemonSiegeTarget.find(visitor);
                if (population == SectPopulation.DEMON || population == SectPopulation.HALF_DEMON) {
                    assertNull(target, population + " town is no siege target");
                } else {
                    assertNotNull(target, population + " town is a siege target");
                    // A sect target's key is "sect:" followed by the sect id.
                    assertEquals("sect:" + town.id, target.key());
                }
            }
        } finally {
            // The defender and the generated record are removed even on failure, because the level
            // outlives this test.
            defender.m_146870_();
            sects.removeGeneratedSectRecordForGameTest(town.id);
        }
    }
}
