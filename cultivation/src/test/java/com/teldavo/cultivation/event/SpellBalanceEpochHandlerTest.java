/*
 * Posts EntityJoinLevelEvent on the Forge event bus to check the spell balance epoch. An entity
 * joining fresh is stamped with CURRENT under KEY. A projectile loaded from disk without the stamp
 * is cancelled and ends with m_213877_ true, while one already stamped passes. A controller loaded
 * without the stamp is let in but retired once through retireLegacyController.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.FlameDashEntity;
import com.teldavo.cultivation.entity.StoneBulletEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

class SpellBalanceEpochHandlerTest {
    @Test
    void aShotSavedBeforeTheBalanceEpochIsDroppedOnLoadWhileAFreshOneIsStamped() {
        Launcher host = TestHost.get();
        StoneBulletEntity fresh = new StoneBulletEntity(ModEntities.STONE_BULLET.get(), host.level);
        // The last event argument is false here and true for the loaded cases below. post returns
        // true only when a listener cancels the event.
        assertFalse(MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(fresh, host.level, false)));
        assertEquals(SpellBalanceEpochHandler.CURRENT, fresh.getPersistentData().m_128451_(SpellBalanceEpochHandler.KEY));

        StoneBulletEntity stale = new StoneBulletEntity(ModEntities.STONE_BULLET.get(), host.level);
        assertTrue(MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(stale, host.level, true)));
        assertTrue(stale.m_213877_());

        StoneBulletEntity current = new StoneBulletEntity(ModEntities.STONE_BULLET.get(), host.level);
        // Stamping CURRENT by hand before a loaded join makes the shot pass as current.
        current.getPersistentData().m_128405_(SpellBalanceEpochHandler.KEY, SpellBalanceEpochHandler.CURRENT);
        assertFalse(MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(current, host.level, true)));
        assertFalse(current.m_213877_());
    }

    @Test
    void aStaleControllerIsFlaggedOnLoadAndRetiredThroughItsOwnRelease() {
        Launcher host = TestHost.get();
        FlameDashEntity fresh = new FlameDashEntity(ModEntities.FLAME_DASH.get(), host.level);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(fresh, host.level, false));
        // The fresh controller was stamped on join, so there is nothing to retire.
        assertFalse(SpellBalanceEpochHandler.retireLegacyController(fresh));
        assertFalse(fresh.m_213877_());

        FlameDashEntity stale = new FlameDashEntity(ModEntities.FLAME_DASH.get(), host.level);
        assertFalse(MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(stale, host.level, true)),
                "controllers are not refused at the door");
        assertTrue(SpellBalanceEpochHandler.retireLegacyController(stale));
        // Retiring writes CURRENT into the persistent data, which is why the second call returns
        // false.
        assertEquals(SpellBalanceEpochHandler.CURRENT, stale.getPersistentData().m_128451_(SpellBalanceEpochHandler.KEY));
        assertFalse(SpellBalanceEpochHandler.retireLegacyController(stale), "a controller is retired once");
    }
}
