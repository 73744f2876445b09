/*
 * Checks that crafting experience goes to the player whose UUID starts a job. An alchemy batch
 * pays alchemy XP per pill tier, failed pills included. A refining run pays refining XP for the
 * product's item tier. An equipment refinement pays the amount RefiningExperienceRules gives. Each
 * test saves the player's CultivationData as NBT and resets it to a fresh object, so the expected
 * value is one job's gain alone. It then places a core block at a fixed cell, runs it for its full
 * crafting ticks, and in finally restores the saved data and clears the cells.
 */
package com.teldavo.cultivation.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.CultivationData;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyBatchResult;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRank;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.alchemy.PillTier;
import com.teldavo.cultivation.cultivation.refining.RefiningExperienceRules;
import com.teldavo.cultivation.cultivation.refining.RefiningRank;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A player's finished alchemy batch (its failed pills too), refining run or equipment refinement pays the player its crafting experience. */
class CrafterExperienceTest {
    @Test
    void thePlayersOwnBatchAndRunPayHisAlchemyAndRefiningExperience() {
        Launcher host = TestHost.get();
        // The test fails at once if the player has no cultivation capability.
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        // Saved before any change, so finally can restore the player's progress whatever an
        // assertion does.
        CompoundTag saved = data.serializeNBT();
        BlockPos alchemyPos = new BlockPos(64070, 64, 20);
        BlockPos refiningPos = new BlockPos(64070, 64, 30);
        try {
            // Resets to a fresh data object so experience earned before the test does not add to
            // the asserted value.
            data.copyFrom(new CultivationData());
            host.level.m_7731_(alchemyPos, ModBlocks.ALCHEMY_CORE.get().m_49966_(), 3);
            AlchemyCoreBlockEntity furnace = (AlchemyCoreBlockEntity) host.level.m_7702_(alchemyPos);
            // One of each herb in input slots 0 and 1, for a batch of one.
            furnace.getIoContainer().m_6836_(0, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get()));
            furnace.getIoContainer().m_6836_(1, new ItemStack(ModItems.CLEAR_HEART_ORCHID.get()));
            // Qi of 10 matches the 10 passed as the cost to tryBeginCrafting.
            furnace.setCurrentQi(10L);
            // The outcome is fixed up front: a batch of 1 whose tier counts put its single pill in
            // the second position with no failures, which the assertion after the run reads as one
            // MID pill.
            assertTrue(furnace.tryBeginCrafting(AlchemyRecipes.byId(host.level, "qi_recovery").orElseThrow(), 1,
                    AlchemyBatchResult.ofCounts(1, new int[]{0, 1, 0, 0, 0}, 0), 10L, host.player.m_20148_()));
            // Calls serverTick directly exactly getCraftingTotalTicks times, so the batch must
            // finish within that count.
            for (int tick = 0; tick < furnace.getCraftingTotalTicks(); tick++) furnace.serverTick();
            assertFalse(furnace.isCrafting());
            // One MID pill pays exactly xpGainFor(MID) alchemy XP.
            assertEquals(AlchemyRank.xpGainFor(PillTier.MID), data.getAlchemyXp());

            // The refining core sits ten blocks along from the alchemy core, and its XP is kept
            // separately from the alchemy XP already asserted.
            host.level.m_7731_(refiningPos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
            RefiningCoreBlockEntity forge = (RefiningCoreBlockEntity) host.level.m_7702_(refiningPos);
            forge.getIoContainer().m_6836_(0, new ItemStack(Items.f_42416_));
            forge.getIoContainer().m_6836_(1, new ItemStack(ModItems.LOW_SPIRIT_STONE.get()));
            // Starts a batch of one of the refined_iron recipe with a supplier that always returns
            // 0, crediting the player's UUID.
            assertEquals(RefiningCoreBlockEntity.StartRefiningResult.SUCCESS, forge.tryStartRefining(
                    RefiningRecipes.byId(host.level, "teldavo_cultivation:refined_iron").orElseThrow(), 1, () -> 0,
                    host.player.m_20148_()));
            for (int tick = 0; tick < forge.getCraftingTotalTicks(); tick++) forge.serverTick();
            assertFalse(forge.isCrafting());
            // One LOW-tier product pays exactly xpGainFor(LOW) refining XP.
            assertEquals(RefiningRank.xpGainFor(com.teldavo.cultivation.cultivation.ItemTier.LOW), data.getRefiningXp());
        } finally {
            data.deserializeNBT(saved);
            host.level.m_7731_(alchemyPos, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(refiningPos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void anEquipmentRefinementPaysItsPatchsExperience() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        BlockPos pos = new BlockPos(64070, 64, 50);
        try {
            data.copyFrom(new CultivationData());
            host.level.m_7731_(pos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
            RefiningCoreBlockEntity forge = (RefiningCoreBlockEntity) host.level.m_7702_(pos);
            // The forge is given 1000 qi before the refinement is started.
            forge.setCurrentQi(1000L);
            // The equipment goes in slot 0 and the patch material in slot 1.
            forge.getIoContainer().m_6836_(0, new ItemStack(Items.f_42383_));
            forge.getIoContainer().m_6836_(1, new ItemStack(Items.f_42416_));
            assertEquals(RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                    forge.tryStartEquipmentRefinement(host.player.m_20148_(), () -> 0.0D));
            for (int tick = 0; tick < forge.getCraftingTotalTicks(); tick++) forge.serverTick();
            assertFalse(forge.isCrafting());
            // The expected amount comes from the rules for an APPRENTICE refiner with 0 and true,
            // the rank the fresh data object is taken to have.
            assertEquals(RefiningExperienceRules.forRefinement(RefiningRank.APPRENTICE, 0, true), data.getRefiningXp());
        } finally {
            data.deserializeNBT(saved);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aBatchsFailedPillsPayTheirExperienceToo() {
        Launcher host = TestHost.get();
        CultivationData data = CultivationCapability.get(host.player).orElseThrow(IllegalStateException::new);
        CompoundTag saved = data.serializeNBT();
        BlockPos alchemyPos = new BlockPos(64070, 64, 40);
        try {
            data.copyFrom(new CultivationData());
            host.level.m_7731_(alchemyPos, ModBlocks.ALCHEMY_CORE.get().m_49966_(), 3);
            AlchemyCoreBlockEntity furnace = (AlchemyCoreBlockEntity) host.level.m_7702_(alchemyPos);
            // Four of each herb, for a batch of four.
            furnace.getIoContainer().m_6836_(0, new ItemStack(ModItems.SPIRIT_GATHERING_FLOWER.get(), 4));
            furnace.getIoContainer().m_6836_(1, new ItemStack(ModItems.CLEAR_HEART_ORCHID.get(), 4));
            // 40 qi for four pills, matching the cost argument, just as the first test used 10 for
            // one.
            furnace.setCurrentQi(40L);
            // Two low pills, one mid and one failed: 2 * 5 + 15 + 2.
            assertTrue(furnace.tryBeginCrafting(AlchemyRecipes.byId(host.level, "qi_recovery").orElseThrow(), 4,
                    AlchemyBatchResult.ofCounts(4, new int[]{2, 1, 0, 0, 0}, 1), 40L, host.player.m_20148_()));
            // Advances the host rather than calling serverTick directly; the batch still has to
            // finish within getCraftingTotalTicks.
            host.tick(furnace.getCraftingTotalTicks());
            assertFalse(furnace.isCrafting());
            // The sum follows the counts {2, 1, 0, 0, 0} and the one failure given above: two LOW
            // pills, one MID and one failure.
            assertEquals(2 * AlchemyRank.xpGainFor(PillTier.LOW) + AlchemyRank.xpGainFor(PillTier.MID)
                    + AlchemyRank.xpGainForFailure(), data.getAlchemyXp());
        } finally {
            data.deserializeNBT(saved);
            host.level.m_7731_(alchemyPos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
