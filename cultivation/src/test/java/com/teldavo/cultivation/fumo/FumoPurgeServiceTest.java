/*
 * Checks that ten Mowu standing close together make FumoPurgeService open one more purge incident
 * in the level, and that the count falls back once they are discarded. A living tick event is
 * posted by hand for each Mowu, then the host is ticked until the count drops. Counts are compared
 * with the value read before the horde appears, not with zero.
 */
package com.teldavo.cultivation.fumo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.MowuEntity;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEvent;
import org.junit.jupiter.api.Test;

class FumoPurgeServiceTest {
    @Test
    void aHordeOfTenMowuOpensAPurgeIncidentThatClosesWhenTheHordeIsGone() {
        Launcher host = TestHost.get();
        BlockPos centre = new BlockPos(16850, 64, 100);
        // Sets a 17 by 17 square one block below the centre, under the Mowu placed at y 64.
        for (BlockPos p : BlockPos.m_121940_(centre.m_7918_(-8, -1, -8), centre.m_7918_(8, -1, 8))) {
            host.level.m_7731_(p.m_7949_(), Blocks.f_50069_.m_49966_(), 3);
        }
        int before = FumoPurgeService.count(host.level);
        List<MowuEntity> horde = new ArrayList<>();
        try {
            for (int i = 0; i < 10; i++) {
                MowuEntity mowu = ModEntities.MOWU.get().m_20615_(host.level);
                // Puts the ten in a 5 by 2 grid two blocks apart: i = 7 gives an x offset of (7 %
                // 5) × 2 = 4 and a z offset of (7 / 5) × 2 = 2, so that Mowu stands at centre plus
                // 4.5 and plus 2.5.
                mowu.m_6034_(centre.m_123341_() + (i % 5) * 2 + 0.5, 64, centre.m_123343_() + (i / 5) * 2 + 0.5);
                host.level.m_7967_(mowu);
                horde.add(mowu);
            }
            for (MowuEntity mowu : horde) {
                // Each monster is looked at on its own 60-tick beat (the host posts no living ticks of its own).
                mowu.f_19797_ = Math.floorMod(-(mowu.m_19879_() & 63), 60) + 60;
                MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(mowu));
            }
            assertEquals(before + 1, FumoPurgeService.count(host.level), "ten mowu together call out a purge");
            horde.forEach(MowuEntity::m_146870_);
            // Stops as soon as the count is back at its starting value, and runs at most 400
            // ticks.
            for (int i = 0; i < 400 && FumoPurgeService.count(host.level) > before; i++) host.tick(1);
            assertEquals(before, FumoPurgeService.count(host.level), "with the horde gone the incident ends");
        } finally {
            horde.forEach(MowuEntity::m_146870_);
            // The squad's rift leaves its effect entities behind.
            host.level.m_6443_(net.minecraft.world.entity.Entity.class, new net.minecraft.world.phys.AABB(centre).m_82400_(32), e -> true)
                    .forEach(net.minecraft.world.entity.Entity::m_146870_);
            // Clears from one block below the centre up to eight above it, a taller box than the
            // square laid at the start.
            for (BlockPos p : BlockPos.m_121940_(centre.m_7918_(-8, -1, -8), centre.m_7918_(8, 8, 8))) {
                host.level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
