/*
 * Checks how a bridge is registered in MengPoBridgeSavedData and given its Meng Po. The first test
 * lays a 9 by 5 road by hand and calls MengPoBridgeHandler.ensureBridge. It then finds the bridge
 * by a key built from the level's dimension id and the origin, and the row gives the guardian's
 * home and entity id. The second test lets NaiheBridgeBuilder prepare an arrival in Difu tick by
 * tick and checks the same registration there.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.mengpo.MengPoBridgeSavedData;
import com.teldavo.cultivation.entity.npc.MengPoEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.worldgen.NaiheBridgeBuilder;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

/** A Meng Po bridge gets its one guardian standing over the middle of the road, and a second one is turned away. */
class MengPoBridgeHandlerTest {
    @Test
    void theBridgeGetsOneGuardianAtItsMiddleAndNoSecond() {
        Launcher host = TestHost.get();
        BlockPos origin = new BlockPos(19_300, 80, 100);
        // 45 states cover the 9 by 5 road, so the original blocks can be put back.
        BlockState[] saved = new BlockState[45];
        MengPoEntity guardian = null;
        MengPoEntity second = null;
        try {
            for (int i = 0; i < 45; i++) {
                // Index i maps to x offset i / 5 (0 to 8) and z offset i % 5 (0 to 4). For
                // example, i = 22 gives (4, 0, 2), the middle of the road.
                BlockPos road = origin.m_7918_(i / 5, 0, i % 5);
                saved[i] = host.level.m_8055_(road);
                host.level.m_7731_(road, Blocks.f_50069_.m_49966_(), 3);
            }
            // 9 and 5 are the same extents as the road laid above.
            MengPoBridgeHandler.ensureBridge(host.level, origin, 9, 5, 0);
            String key = MengPoBridgeSavedData.key(host.level.m_46472_().m_135782_().toString(), origin);
            MengPoBridgeSavedData.Bridge row = MengPoBridgeSavedData.get(host.server).find(key);
            assertNotNull(row, "the bridge is registered");
            // The middle of the 9 by 5 road is offset 4 in x and 2 in z, and the home is one block
            // above it.
            assertEquals(origin.m_7918_(4, 1, 2), row.home(), "she stands on the road over its middle");
            // assertInstanceOf checks that the entity under the row's actor id is a MengPoEntity
            // and returns it cast, so finally can remove it.
            guardian = assertInstanceOf(MengPoEntity.class, host.level.m_8791_(row.actorId()));
            assertEquals(origin, guardian.getBridgeOrigin());
            // The row is looked up again so the spawned flag is read as it stands after the spawn.
            assertTrue(MengPoBridgeSavedData.get(host.server).find(key).spawned());

            second = ModEntities.MENG_PO.get().m_20615_(host.level);
            // The second entity is bound to the same origin and home, so adding it meets the
            // one-per-bridge rule.
            second.bindBridge(host.level, origin, row.home());
            // The level's add call returns false when it turns the entity away.
            assertFalse(host.level.m_7967_(second), "each bridge keeps a single Meng Po");
        } finally {
            if (guardian != null) guardian.m_146870_();
            if (second != null) second.m_146870_();
            // Each road block is restored from saved with flag 3.
            for (int i = 0; i < 45; i++) host.level.m_7731_(origin.m_7918_(i / 5, 0, i % 5), saved[i], 3);
        }
    }

    /** A soul's Naihe bridge in Difu, once its deck is laid, has its Meng Po on the deck, two blocks on from the arrival. */
    @Test
    void aLaidNaiheBridgeGetsItsMengPo() {
        Launcher host = TestHost.get();
        ServerLevel difu = host.server.m_129880_(ModDimensions.DIFU);
        // A fixed UUID names the soul whose bridge is prepared.
        NaiheBridgeBuilder.ArrivalPreparation bridge = NaiheBridgeBuilder.beginArrivalPreparation(difu, new UUID(390_000L, 1L), true);
        MengPoEntity guardian = null;
        try {
            // Up to 40 rounds run, each calling bridge.tick() before a host tick and stopping once
            // it returns true.
            for (int i = 0; i < 40 && !bridge.tick(); i++) host.tick(1);
            // The bridge origin is the block under the arrival, and the key uses the Difu
            // dimension id.
            BlockPos origin = bridge.arrival().m_7495_();
            MengPoBridgeSavedData.Bridge row = MengPoBridgeSavedData.get(host.server)
                    .find(MengPoBridgeSavedData.key(difu.m_46472_().m_135782_().toString(), origin));
            assertNotNull(row, "the bridge is registered");
            // Her home is two blocks along x from the origin and one block up.
            assertEquals(origin.m_7918_(2, 1, 0), row.home());
            guardian = assertInstanceOf(MengPoEntity.class, difu.m_8791_(row.actorId()));
        } finally {
            if (guardian != null) guardian.m_146870_();
            // releaseTickets runs in finally so the preparation lets go of what it holds even when
            // an assertion fails.
            bridge.releaseTickets();
        }
    }
}
