/*
 * Checks that Meng Po, once her bridge is bound and she is finalized as a structure spawn, is
 * female and persistent. It also checks that her pursued enemy, home position and Wu battle bonus
 * survive being saved to a CompoundTag and loaded into a second Meng Po. Both entities are created
 * but never added to the level, and both are discarded in the finally block.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MobSpawnType;
import org.junit.jupiter.api.Test;

class MengPoEntityTest {
    @Test
    void mengPoKeepsHerHomeAndPursuitThroughAReload() {
        Launcher host = TestHost.get();
        MengPoEntity mengPo = ModEntities.MENG_PO.get().m_20615_(host.level);
        MengPoEntity loaded = ModEntities.MENG_PO.get().m_20615_(host.level);
        try {
            BlockPos home = new BlockPos(12150, 70, 160);
            mengPo.m_20219_(home.m_252807_());
            // The bridge is bound to the level with two positions, one derived from home by
            // m_6625_(3) and home itself, before finalization runs.
            mengPo.bindBridge(host.level, home.m_6625_(3), home);
            // Finalizing as STRUCTURE with null group data and a null tag is the path whose result
            // is checked: gender value 2 and the flag read by m_21532_.
            mengPo.m_6518_(host.level, host.level.m_6436_(home), MobSpawnType.STRUCTURE, null, null);
            assertEquals(2, mengPo.getGender(), "Meng Po is a woman");
            assertTrue(mengPo.m_21532_(), "and never despawns");

            UUID enemy = UUID.randomUUID();
            mengPo.rememberEnemy(enemy);
            mengPo.setWuBattleBonus(123);
            // The second entity was never bound or finalized, so the enemy id, home and bonus of
            // 123 it reports after loading can only have come from the saved tag.
            loaded.m_20258_(mengPo.m_20240_(new CompoundTag()));
            assertEquals(enemy, loaded.pursuedTargetId());
            assertEquals(mengPo.getHomePosition(), loaded.getHomePosition());
            assertEquals(123, loaded.getWuBattleBonus());
        } finally {
            mengPo.m_146870_();
            loaded.m_146870_();
        }
    }
}
