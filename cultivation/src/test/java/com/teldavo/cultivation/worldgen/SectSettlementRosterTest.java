/*
 * Sets up one sect that both tests share. The player's cultivation data is saved first. The player
 * then picks the outer-disciple origin by packet. Next, three chunks of the sect at 296, 744 are
 * placed by command and the server runs 1300 ticks. The tests read the sect's saved data for the
 * player's membership, the master, the five elders, a hall chief and the tasks posted after the
 * screen request. AfterAll removes the core plate and the sect record, resets the feature's state
 * and restores the player's data.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.Identity;
import com.teldavo.cultivation.cultivation.Physique;
import com.teldavo.cultivation.cultivation.SpiritRoot;
import com.teldavo.cultivation.cultivation.sect.SectHall;
import com.teldavo.cultivation.cultivation.sect.SectRole;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.network.ChooseOriginPacket;
import com.teldavo.cultivation.network.ModNetwork;
import host.Launcher;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A sect placed after an outer disciple chose his origin: it claims him, and it starts with its master and elders. */
class SectSettlementRosterTest {
    /**
     * Static because BeforeAll is static, so the sect is placed once and read by both tests.
     */
    static Launcher host;
    static String sectId;
    /**
     * The player's cultivation data from before the origin choice, loaded back in AfterAll so that
     * later classes see no chosen origin or membership.
     */
    static CompoundTag saved;

    @BeforeAll
    static void chooseTheOuterDiscipleOriginThenPlaceTheSect() {
        host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow();
        saved = data.serializeNBT();
        // Index 3 of the audit is the sect's seed, which the saved data turns into the generated
        // sect id.
        long seed = SectSettlementFeature.auditLegacyAnchor(host.level.m_7328_(), 18, 46, 0.25F)[3];
        sectId = SectSavedData.generatedSectId("minecraft:overworld", seed);
        // The flag is raised only around the tick that handles the origin packet and is lowered
        // right after it.
        host.player.m_150110_().f_35937_ = true;
        ModNetwork.CHANNEL.sendToServer(new ChooseOriginPacket(false, Identity.QINGYUN_OUTER_DISCIPLE.id(),
                SpiritRoot.selectableValues().get(0).id(), Physique.MORTAL_BODY.id(), true));
        host.tick(1);
        host.player.m_150110_().f_35937_ = false;
        TestHost.keepLoaded(host.level, new net.minecraft.core.BlockPos(296, 64, 712), new net.minecraft.core.BlockPos(296, 64, 744));
        // The array's chunk, the main hall's and its door's (the tests' chunks are not decorated).
        for (int z : new int[] {744, 712, 728}) host.run("/place feature teldavo_cultivation:sect_settlement 296 64 " + z);
        // The long run gives the deferred spawner and the sect's periodic work time to fill the
        // roster before either test reads it.
        host.run("tick 1300");
    }

    @AfterAll
    static void forgetTheSect() {
        host.level.m_7731_(new net.minecraft.core.BlockPos(296, 64, 744), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 2 | 16);
        SectSavedData.get(host.level).removeGeneratedSectRecordForGameTest(sectId);
        SectSettlementFeature.clearRestoreGeometryCacheForServerStop();
        SectSettlementFeature.clearSiteCachesForGameTest();
        SectSettlementFeature.DeferredSectNpcSpawner.resetRuntimeForGameTest();
        // Loading the saved tag undoes the chosen origin and the sect id on the player.
        CultivationCapability.get(host.player).orElseThrow().deserializeNBT(saved);
    }

    @Test
    void theOuterDiscipleOriginJoinsTheNextPlacedSect() {
        SectSavedData data = SectSavedData.get(host.level);
        assertEquals(sectId, CultivationCapability.get(host.player).orElseThrow().getSectId());
        assertEquals(SectRole.OUTER_DISCIPLE, data.roleOf(host.player));
    }

    @Test
    void aPlacedSectHasItsMasterAndElderChiefs() {
        SectSavedData data = SectSavedData.get(host.level);
        assertEquals(1, data.memberRoleCountForGameTest(sectId, SectRole.MASTER));
        assertEquals(5, data.memberRoleCountForGameTest(sectId, SectRole.ELDER));
        assertFalse(data.initialGeneratedMasterPendingForGameTest(sectId), "the master ends the wait for him");
        assertNotNull(data.hallChiefUuidForGameTest(sectId, SectHall.RECRUITMENT.id()), "the sect minute seats the halls");
        // The member opens his sect screen (first contact): on the next sect minute the master and each elder post a basic task.
        int tasks = data.taskCountForGameTest(sectId);
        // The task count was taken just before this request, so any rise comes from what follows
        // it.
        ModNetwork.CHANNEL.sendToServer(new com.teldavo.cultivation.network.RequestSectScreenPacket(-1));
        host.run("tick 1200");
        // Six is one basic task from the master plus one from each of the five elders; >= allows
        // other tasks posted in the same stretch.
        assertTrue(data.taskCountForGameTest(sectId) >= tasks + 6, "the master's and the five elders' basic tasks");
    }
}
