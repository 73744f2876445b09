/*
 * Seats a cultivator on a cushion and writes its seat to a tag. The test then builds a new entity
 * from that tag and checks that it comes back with the same cultivator as its only passenger,
 * matched by UUID. The finally block dismounts and removes the original cultivator, removes every
 * restored rider along with the restored seat, clears the cushion and ticks once.
 */
package com.teldavo.cultivation.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A cultivator seated on a cushion is saved with its seat, as the seat's own chunk entry, and comes back seated. */
class SeatedCultivatorSaveTest {
    @Test
    void theOccupiedSeatIsSavedWithItsCultivatorAndReloadsIt() {
        Launcher host = TestHost.get();
        BlockPos cushion = new BlockPos(150_900, 70, 160);
        host.level.m_7731_(cushion, ModBlocks.CUSHION.get().m_49966_(), 3);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Entity restored = null;
        try {
            // The cultivator starts a quarter block above the cushion's base, centred on it.
            npc.m_6034_(cushion.m_123341_() + 0.5D, cushion.m_123342_() + 0.25D, cushion.m_123343_() + 0.5D);
            host.level.m_7967_(npc);
            // sitAtQingqiuCushion returns true on success, and the seat it creates becomes the
            // cultivator's vehicle, read on the next line.
            assertTrue(npc.sitAtQingqiuCushion(cushion));
            Entity seat = npc.m_20202_();
            assertTrue(seat.m_142391_(), "the occupied seat is saved on its own");
            CompoundTag saved = new CompoundTag();
            // The save must report success; otherwise the tag would be empty and the reload below
            // would have nothing to read.
            assertTrue(seat.m_20223_(saved));
            // The identity function hands each built entity back unchanged, so restored is the
            // seat with its passengers attached.
            restored = EntityType.m_20645_(saved, host.level, e -> e);
            assertEquals(1, restored.m_20197_().size(), "the seat comes back with one rider");
            assertEquals(npc.m_20148_(), restored.m_20197_().get(0).m_20148_(), "the same cultivator");
        } finally {
            // Dismounting first lets the original cultivator be removed on its own, apart from its
            // seat.
            npc.m_8127_();
            npc.m_146870_();
            if (restored != null) {
                for (Entity rider : restored.m_20197_()) rider.m_146870_();
                restored.m_146870_();
            }
            host.level.m_7731_(cushion, Blocks.f_50016_.m_49966_(), 3);
            host.tick(1);
        }
    }
}
