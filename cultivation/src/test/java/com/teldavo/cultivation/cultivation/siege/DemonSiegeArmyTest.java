/*
 * Spawns a cultivator NPC and gives it a Qingqiu role and a settlement tag in its persistent data.
 * It then follows QingqiuRoutineGoal's start check as the NPC is taken into a demon siege unit. A
 * guard unit under the NPC's UUID makes the routine refuse to start and turns away a sect journey
 * request. After releaseUnit the routine still refuses, while the role stays MISTRESS. One routine
 * instance is polled throughout, so each result reflects only the NPC's changed state.
 */
package com.teldavo.cultivation.cultivation.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.entity.npc.ai.QingqiuRoutineGoal;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A settlement's resident enlisted in a demon army leaves its home routine and journeys, and the siege's settled wanderer never takes them up again. */
class DemonSiegeArmyTest {

    @Test
    void anEnlistedResidentYieldsItsHomeRoutineAndAReleasedOneNeverResumesIt() {
        Launcher host = TestHost.get();
        DemonSiegeData data = DemonSiegeData.get(host.server);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            npc.m_6034_(94900.5, 70.0, 450.5);
            npc.m_20242_(true);
            host.level.m_7967_(npc);
            npc.setQingqiuRole(QingqiuRole.MISTRESS);
            // Home and Core both hold the NPC's own block position as a long, with radius 32, so
            // the NPC starts inside its settlement.
            CompoundTag home = new CompoundTag();
            home.m_128356_("Home", npc.m_20183_().m_121878_());
            home.m_128356_("Core", npc.m_20183_().m_121878_());
            home.m_128405_("Radius", 32);
            npc.getPersistentData().m_128365_("QingqiuSettlement", home);
            QingqiuRoutineGoal routine = new QingqiuRoutineGoal(npc);
            // Before any unit exists the goal may start.
            assertTrue(routine.m_8036_(), "a resident keeps its routine");

            // Only an entry keyed by the NPC's UUID is added; nothing on the NPC itself changes,
            // yet the routine now refuses.
            data.units.put(npc.m_20148_(), new DemonSiegeData.Unit(npc.m_20148_(), UUID.randomUUID(), UUID.randomUUID(),
                    DemonSiegeData.Role.GUARD, "minecraft:overworld", npc.m_20183_()));
            assertFalse(routine.m_8036_(), "the army takes it from its home routine");
            // A journey requested while enlisted is not taken up: isOnSectJourney stays false.
            npc.setSectJourneyState(true, "mine");
            assertFalse(npc.isOnSectJourney(), "and from any journey");

            // Releasing with true passed as given still leaves the routine refusing to start.
            DemonSiegeController.releaseUnit(npc, true);
            assertFalse(routine.m_8036_(), "the released wanderer never resumes it");
            assertEquals(QingqiuRole.MISTRESS, npc.getQingqiuRole(), "though it keeps who it is");
        } finally {
            // Removes the unit entry and discards the NPC even after a failed assertion, so later
            // tests on the shared host see neither.
            data.units.remove(npc.m_20148_());
            npc.m_146870_();
        }
    }
}
