/*
 * Spawns a GUARD through QingqiuSettlementNpc.spawn from a site tag whose Home lies 4 blocks from
 * Core, and moves it 12 blocks off that home. After two ticks, its navigation destination must be
 * home itself.
 */
package com.teldavo.cultivation.entity.npc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.QingqiuSettlementNpc;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** A Qingqiu settlement guard keeps to its post through its own routine. */
class QingqiuRoutineGoalTest {
    @Test
    void aSettlementGuardThatStrayedGoesBackToItsPost() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(32_600, 70, 100);
        BlockPos home = core.m_7918_(4, 0, 0);
        // The loaded span runs from core to 12 blocks past home, covering both the post and the
        // spot the guard is moved to.
        TestHost.keepLoaded(host.level, core, home.m_7918_(12, 0, 0));
        UUID id = UUID.nameUUIDFromBytes("h2:qingqiu-routine-guard".getBytes());
        CompoundTag site = new CompoundTag();
        site.m_128356_("Site", core.m_121878_());
        site.m_128356_("Core", core.m_121878_());
        site.m_128356_("Home", home.m_121878_());
        // Radius 32, half the 64 used in the resident test.
        site.m_128405_("Radius", 32);
        site.m_128362_("Id", id);
        site.m_128359_("Role", "GUARD");
        WanderingCultivatorEntity guard = null;
        try {
            assertTrue(QingqiuSettlementNpc.spawn(host.level, site));
            guard = (WanderingCultivatorEntity) host.level.m_8791_(id);
            // The guard is moved only after spawning, so its post comes from the tag's Home, not
            // from where it stands.
            guard.m_6034_(home.m_123341_() + 12.5, home.m_123342_(), home.m_123343_() + 0.5);
            host.tick(2);
            // The destination is compared with home exactly, not with a nearby block.
            assertEquals(home, guard.m_21573_().m_26567_(), "the guard walks back to its post");
        } finally {
            if (guard != null) guard.m_146870_();
        }
    }
}
