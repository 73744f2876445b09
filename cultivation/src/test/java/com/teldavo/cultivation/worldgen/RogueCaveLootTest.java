/*
 * Fills a barrel with ruin loot and rebuilds it from its own saved tag at the same position and
 * block state. It then checks that the copy is still a container, is marked both as a ruin and as
 * generated, and holds items.
 */
package com.teldavo.cultivation.worldgen;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import org.junit.jupiter.api.Test;

/** A ruin's filled container, saved and read back as its chunk would be, is still an ownerless ruin container with its loot. */
class RogueCaveLootTest {
    @Test
    void aFilledRuinContainerKeepsItsProvenanceAndLootThroughItsSave() {
        TestHost.get();
        BlockPos pos = new BlockPos(106_700, 70, 100);
        // The barrel is only built as an object and never set into the level, so the run leaves
        // nothing in the world to clear.
        BarrelBlockEntity ruin = new BarrelBlockEntity(pos, Blocks.f_50618_.m_49966_());
        RogueCaveLoot.fill(ruin, 5393L, true);
        assertFalse(ruin.m_7983_(), "the ruin is filled");
        // The copy is built from the barrel's saved tag, so the ruin marks and the loot survive
        // only if the save writes them.
        BlockEntity loaded = BlockEntity.m_155241_(pos, ruin.m_58900_(), ruin.m_187480_());
        assertTrue(loaded instanceof RandomizableContainerBlockEntity, "the save names a real container");
        RandomizableContainerBlockEntity restored = (RandomizableContainerBlockEntity) loaded;
        assertTrue(RogueCaveLoot.isRuinContainer(restored) && RogueCaveLoot.isGeneratedContainer(restored));
        assertFalse(restored.m_7983_(), "its loot came back with it");
    }
}
