/*
 * Opens the identity draw screen by using the origin reconfiguration token, presses its cycling
 * buttons by translation key, then presses choose and checks the player's CultivationData. Each
 * press moves one step through a list, so expected values are taken by index from the same lists
 * the test reads. The second test snapshots the data as NBT first and restores and syncs it
 * afterwards.
 */
package com.teldavo.cultivation.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.beast.BeastLineage;
import com.teldavo.cultivation.cultivation.race.InnateOrigin;
import com.teldavo.cultivation.cultivation.race.Race;
import com.teldavo.cultivation.event.CapabilityEvents;
import host.Launcher;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The reconfiguration token opens the origin screen, where the picked identity, physique, bloodline and origin are chosen. */
class IdentityDrawScreenClientJobTest {
    @Test
    void thePickedIdentityIsChosenFromTheScreen() {
        Launcher host = TestHost.get();
        // The same data object is read after choose, so the assertions see what the choice wrote
        // into it.
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        try {
            host.run("use teldavo_cultivation:origin_reconfiguration_token");
            host.run("tick 1");
            assertInstanceOf(IdentityDrawScreen.class, Minecraft.m_91087_().f_91080_, TestHost.output());
            host.run("press screen.teldavo_cultivation.identity_draw.identity");
            host.run("press screen.teldavo_cultivation.identity_draw.choose");
            // One identity press moves the pick from the first entry to the second, so the
            // expected id is index 1 of the race's selectable origins.
            assertEquals(Identity.selectableOrigins(data.getRace()).get(1).id(), data.getIdentityId(), TestHost.output());
            // Taken with the origin, his mortal span (60 to 80 years), not a year that ends his first day.
            assertTrue(data.getMortalLifespan() >= 60 && data.getMortalLifespan() <= 80, "lifespan " + data.getMortalLifespan());
        } finally {
            // The finally touches only the client here; the identity and lifespan this test chose
            // stay on the data, unlike in the second test.
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    @Test
    void aHalfDemonPhysiqueChosenByAHumanSetsTheRaceBloodlineAndOrigin() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        // Taken before the token is used, so the finally can put back the race, bloodline and
        // origin.
        CompoundTag saved = data.serializeNBT();
        try {
            host.run("use teldavo_cultivation:origin_reconfiguration_token");
            host.run("tick 1");
            // Position of the first half-demon physique in the full selectable list; if it sits at
            // index 3, physique is pressed three times from the first entry.
            int halfDemon = Physique.selectableValues().indexOf(Physique.selectableValues(Race.HALF_DEMON).get(0));
            for (int i = 0; i < halfDemon; i++) {
                host.run("press screen.teldavo_cultivation.identity_draw.physique");
            }
            host.run("press screen.teldavo_cultivation.identity_draw.bloodline");
            host.run("press screen.teldavo_cultivation.identity_draw.innate_origin");
            host.run("press screen.teldavo_cultivation.identity_draw.choose");
            assertEquals(Race.HALF_DEMON, data.getRace(), TestHost.output());
            assertEquals(BeastLineage.initialValues()[1], data.getBloodline());
            // Read for HALF_DEMON, since the physique pick has already changed the race by the
            // time choose is pressed.
            assertEquals(InnateOrigin.selectableFor(Race.HALF_DEMON).get(1), data.getInnateOrigin());
        } finally {
            Minecraft.m_91087_().m_91152_(null);
            data.deserializeNBT(saved);
            // Sent after the restore so the client's copy matches the restored data.
            CapabilityEvents.syncToClient(host.player);
        }
    }
}
