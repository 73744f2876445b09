/*
 * Builds a refining furnace around a core at a fixed position and loads the core with one item's
 * worth of qi and the impermanence ring recipe's ingredients. It opens a RefiningMenu for that
 * core on the player and sends ExecuteRefiningPacket twice. Before the WUSHUANG knowledge is
 * unlocked the run must not start and the output must contain recipe_locked; after unlocking, the
 * run starts. finally removes the knowledge, restores the player's menu and position, and writes
 * Blocks.f_50016_ over the core and every structure block.
 */
package com.teldavo.cultivation.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningFurnaceStructure;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.inventory.RefiningMenu;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** Starting a run at the refining core: a recipe of a refining set starts only for a player who has studied the set. */
class ExecuteRefiningPacketTest {
    @Test
    void aSetRecipeIsLockedUntilTheSetIsStudied() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(36300, 70, 50);
        AbstractContainerMenu previous = host.player.f_36096_;
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        try {
            host.player.m_6034_(36302.5, 70.0, 50.5);
            host.level.m_7731_(pos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
            // Each required block goes at the core position plus its offset, completing the
            // structure that RefiningFurnaceStructure describes around the core.
            for (RefiningFurnaceStructure.RequiredBlock block : RefiningFurnaceStructure.requiredBlocks())
                host.level.m_7731_(pos.m_121955_(block.offset()), block.block().m_49966_(), 3);
            RefiningCoreBlockEntity core = (RefiningCoreBlockEntity) host.level.m_7702_(pos);
            RefiningRecipe ring = RefiningRecipes.byId(host.level, "teldavo_cultivation:impermanence_ring").orElseThrow();
            // Checks first that this recipe is gated by WUSHUANG, the same knowledge unlocked
            // later, so the refusal and the start test one lock.
            assertTrue(RefiningKnowledgeService.WUSHUANG.equals(ring.knowledgeId()));
            // Just one item's qi cost, so the second request can start a run.
            core.setCurrentQi(ring.qiCostPerItem());
            for (int i = 0; i < ring.ingredientList().size(); i++) {
                RefiningRecipe.IngredientEntry entry = ring.ingredientList().get(i);
                // Ingredient i goes into IO slot i as the first item its ingredient matches, with
                // the count the recipe entry asks for.
                core.getIoContainer().m_6836_(i, new ItemStack(entry.ingredient().m_43908_()[0].m_41720_(), entry.count()));
            }
            // The earlier menu was saved above, so this one, bound to the core's position, can be
            // swapped back out in finally.
            host.player.f_36096_ = new RefiningMenu(9, host.player.m_150109_(), pos);
            // Output read here is discarded; only the call after the first request is checked for
            // recipe_locked.
            TestHost.output();
            ModNetwork.CHANNEL.sendToServer(new ExecuteRefiningPacket("teldavo_cultivation:impermanence_ring"));
            assertFalse(core.isCrafting(), "not studied, not started");
            String said = TestHost.output(); assertTrue(said.contains("refining.recipe_locked"), said);
            CultivationCapability.get(host.player).ifPresent(d -> d.unlockRefiningKnowledge(RefiningKnowledgeService.WUSHUANG));
            ModNetwork.CHANNEL.sendToServer(new ExecuteRefiningPacket("teldavo_cultivation:impermanence_ring"));
            assertTrue(core.isCrafting(), "studied, the run starts");
        } finally {
            // Knowledge is removed by the string form of WUSHUANG, so later tests on the shared
            // player start without it.
            CultivationCapability.get(host.player).ifPresent(d -> d.getRefiningKnowledge().remove(RefiningKnowledgeService.WUSHUANG.toString()));
            host.player.f_36096_ = previous;
            host.player.m_6034_(x, y, z);
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            for (RefiningFurnaceStructure.RequiredBlock block : RefiningFurnaceStructure.requiredBlocks())
                host.level.m_7731_(pos.m_121955_(block.offset()), Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
