/*
 * Round-trips a plate's name through a tag in both directions: it saves from a plate placed in the
 * level, then loads into a plate constructed outside it.
 */
package com.teldavo.cultivation.block.formation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A core plate's name (a sect's generated name token or a player's name) is saved and loaded under "customName". */
class FormationCorePlateNameTest {
    @Test
    void aNamedPlateSavesItsNameUnderCustomNameAndAPlateLoadedFromSuchATagShowsIt() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(110_020, 80, 20);
        try {
            host.level.m_7731_(pos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            FormationCorePlateBlockEntity plate = (FormationCorePlateBlockEntity) host.level.m_7702_(pos);
            // The token is compared as the exact string, so any parsing or rewriting of it on save
            // would fail the assertion.
            plate.setCustomName("$sect:v2:parts:3:4");
            CompoundTag saved = plate.m_187480_();
            assertEquals("$sect:v2:parts:3:4", saved.m_128461_("customName"), "the token is saved under customName");

            // A tag that holds only customName shows that loading needs no other key to restore
            // the name.
            CompoundTag old = new CompoundTag();
            old.m_128359_("customName", "Azure Gate");
            // This plate is constructed directly and never placed in the level, so the finally
            // block has nothing of its own to reset.
            FormationCorePlateBlockEntity loaded = new FormationCorePlateBlockEntity(pos, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_());
            loaded.m_142466_(old);
            assertEquals("Azure Gate", loaded.getCustomName(), "a saved plate's name comes back");
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
