/*
 * Spawns a Xuanting Suanni at a fixed overworld position with a structure spawn reason. It checks
 * that the boss's realm and sub-stage come out as Soul Formation, Early, the level the assertion
 * calls the overworld's limit. The finally block removes the body whether or not the assertions
 * pass.
 */
package com.teldavo.cultivation.cultivation.beast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.realm.SubStage;
import com.teldavo.cultivation.entity.XuantingSuanniEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

/** A beast's cultivation reads its own body's world: one born in the overworld's lair comes at the world's limit. */
class BeastCapabilityTest {
    @Test
    void aLairBossBornInTheOverworldIsHeldToTheWorldsLimit() {
        Launcher host = TestHost.get();
        XuantingSuanniEntity boss = ModEntities.XUANTING_SUANNI.get().m_20615_(host.level);
        try {
            boss.m_6034_(116_300.5D, 70.0D, 40.5D);
            // The realm is read right after this finalize call, with no tick in between, so the
            // cap must already be applied when the spawn is finalized.
            boss.m_6518_(host.level, host.level.m_6436_(boss.m_20183_()), MobSpawnType.STRUCTURE, null, null);
            assertEquals(Realm.SOUL_FORMATION, boss.getRealm(), "an innate Body Integration or higher boss is born at the overworld's limit");
            assertEquals(SubStage.EARLY, boss.getSubStage());
        } finally {
            boss.m_146870_();
        }
    }
}
