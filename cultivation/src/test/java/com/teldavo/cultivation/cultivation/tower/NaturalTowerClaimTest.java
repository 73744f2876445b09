/*
 * Tests the claim flow for a sect's tower origin against a tower the world generated. The test
 * keeps the area round the gate core loaded and makes two throwaway generated sects. It resolves
 * the core to its tower, puts the first sect's linked origin into the core's slot 0, and lets the
 * world run. It then expects three things: the sect owns the tower's key, the core reports the
 * waiting status, and the second sect's origin gets a placement refusal. The finally block undoes
 * the claim and deletes both sects, so later tests on the same host start without them.
 */
package com.teldavo.cultivation.cultivation.tower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.sect.SectSavedData;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A sect's tower origin in the gate core of a tower the world generated claims it; another sect's origin is refused there. */
class NaturalTowerClaimTest {
    // World seed 0: the tower started in chunk 7, 5 (its eye point 120, 64, 88) has its sealed gate core at 120, 63, 97.
    static final BlockPos CORE = new BlockPos(120, 63, 97);

    @Test
    void aSectsOriginClaimsTheGeneratedTowerAndAnotherSectIsRefused() {
        Launcher host = TestHost.get();
        TestHost.keepLoaded(host.level, CORE.m_7918_(-8, 0, -8), CORE.m_7918_(8, 0, 8));
        host.tick(1);
        SectSavedData data = SectSavedData.get(host.level);
        // The two sects differ in seed, 2741 against 2742, and in home position, 26000 against
        // 27000 on x. This gives the test two separate ids to link origins to.
        SectSavedData.SectRecord ours = data.createIsolatedGeneratedSectForGameTest(host.level, 2741L, new BlockPos(26000, 64, 0), false, 1);
        SectSavedData.SectRecord theirs = data.createIsolatedGeneratedSectForGameTest(host.level, 2742L, new BlockPos(27000, 64, 0), false, 1);
        RealmGateCore gate = assertInstanceOf(RealmGateCore.class, host.level.m_7702_(CORE));
        try {
            TowerClaims274.TowerRef tower = TowerClaims274.towerOf(host.level, CORE);
            assertNotNull(tower, "the core is the sealed gate of the generated tower");
            assertEquals(new BlockPos(120, 64, 88), tower.locator());
            gate.inventory.m_6836_(0, TowerClaimGates.linkedOrigin(data, ours.id));
            // Twenty-one ticks let the gate act on the new origin before refresh is called and the
            // claim is read.
            host.tick(21);
            gate.refresh();
            assertTrue(data.towerClaims.towerOwned(tower.key()), "the sect holds the tower's end");
            assertEquals(TowerClaims274.STATUS_WAITING, gate.status, "the tower end waits for the sect's home end");
            assertNotNull(data.towerClaims.placementRefusal(gate, TowerClaimGates.linkedOrigin(data, theirs.id)),
                    "another sect's origin is refused at a tower the sect holds");
        } finally {
            // An unlinked origin drops the waiting end, then the slot is emptied.
            gate.inventory.m_6836_(0, new ItemStack(ModItems.TOWER_WORLD_ORIGIN.get()));
            gate.refresh();
            gate.inventory.m_6836_(0, ItemStack.f_41583_);
            // Both records are removed in finally even when an assertion fails, so no later test
            // sees these sects.
            data.removeGeneratedSectRecordForGameTest(ours.id);
            data.removeGeneratedSectRecordForGameTest(theirs.id);
        }
    }
}
