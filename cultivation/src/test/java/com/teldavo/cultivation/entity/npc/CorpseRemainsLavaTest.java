/*
 * Checks that a corpse holding a cultivator's loot is destroyed together with that loot once the
 * block it stands in is replaced, which the class header calls lava. The loot is 3 of one item
 * moved from the cultivator. The finally block puts the block back.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A mortal's corpse that lies in lava burns away with the loot it holds. */
class CorpseRemainsLavaTest {
    @Test
    void lavaDestroysAMortalCorpseAndItsLoot() {
        Launcher host = TestHost.get();
        BlockPos at = new BlockPos(150_500, 70, 80);
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        CorpseEntity corpse = ModEntities.CORPSE.get().m_20615_(host.level);
        try {
            // The cultivator and the corpse both stand at the centre of the same block.
            npc.m_6034_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D);
            corpse.m_6034_(at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D);
            npc.m_35311_().m_6211_();
            npc.m_35311_().m_6836_(0, new ItemStack(Items.f_42616_, 3));
            corpse.setupNpcCorpse(npc);
            // The loot is moved before the corpse is added to the level, so it is already present
            // when the block changes.
            assertTrue(npc.moveDeathLootToCorpse(corpse));
            assertTrue(corpse.hasLoot(), "the corpse holds the loot");
            host.level.m_7967_(corpse);
            host.level.m_7731_(at, Blocks.f_49991_.m_49966_(), 3);
            // Two ticks are enough for the corpse to be removed and its loot gone.
            host.tick(2);
            assertTrue(corpse.m_213877_(), "the corpse burns away");
            assertFalse(corpse.hasLoot(), "and its loot with it");
        } finally {
            npc.m_146870_();
            corpse.m_146870_();
            // The block is reset so that later tests at these coordinates do not find it still in
            // place.
            host.level.m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
