/*
 * Checks that a cultivator's name is reserved when a loaded body joins the level, not when the
 * name is set. A first cultivator is named and written to a tag without ever being added to the
 * level. A second one loads that tag and is added, and only then must the level's name saved data
 * report the name reserved. The finally block discards the loaded body, ticks once, and rolls back
 * the reservation with the game-test server flag forced on.
 */
package com.teldavo.cultivation.cultivation.sect;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModEntities;
import com.teldavo.cultivation.entity.npc.CultivatorNames;
import host.Launcher;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.gametest.ForgeGameTestHooks;
import org.junit.jupiter.api.Test;

/** A cultivator loaded back from its save reserves its name when it joins the level, so no newcomer is given it again. */
class CultivatorNameSavedDataTest {
    @Test
    void aReloadedCultivatorReservesItsNameOnJoining() {
        Launcher host = TestHost.get();
        CultivatorNameSavedData names = CultivatorNameSavedData.get(host.level);
        WanderingCultivatorEntity saved = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        // A fixed name reference yields the same stored name string on every run.
        saved.setCultivatorName(new CultivatorNames.NameRef(CultivatorNames.NamePool.FEMALE, 7, 11, 93));
        String name = saved.getCultivatorNameStorage();
        // The first body is never added to the level, so nothing has reserved the name at this
        // point.
        assertFalse(names.isReservedForGameTest(name), "the name is free before the body is loaded");
        CompoundTag tag = new CompoundTag();
        saved.m_20240_(tag);
        // The second body gets its name only from the saved tag, so the reservation has to come
        // from loading plus joining.
        WanderingCultivatorEntity loaded = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        try {
            loaded.m_20258_(tag);
            loaded.m_6034_(150_400.5D, 70.0D, 60.5D);
            host.level.m_7967_(loaded);
            assertTrue(names.isReservedForGameTest(name), "joining the level reserves it");
        } finally {
            loaded.m_146870_();
            host.tick(1);
            boolean gametest = ForgeGameTestHooks.isGametestServer();
            // The flag's earlier value is restored in an inner finally, even if the rollback
            // throws.
            ForgeGameTestHooks.setGametestServer(true);
            try {
                names.rollbackReservationsForGameTest(host.server, Set.of(), Set.of(name));
            } finally {
                ForgeGameTestHooks.setGametestServer(gametest);
            }
        }
    }
}
