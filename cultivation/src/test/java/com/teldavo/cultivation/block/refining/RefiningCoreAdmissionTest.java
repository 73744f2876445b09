/*
 * Checks when a refining core accepts a run and what a run yields. loadedCore places a core, gives
 * it one item's worth of qi, and loads each recipe ingredient into its own slot. The tests then
 * cover four cases: a studied fake player standing in the level starting a run, a saved run whose
 * recipe id no longer resolves still finishing, a run with no player being refused at rank 0, and
 * a fixed-tier run lasting 120 ticks. The fixed-tier run also never calls its roll supplier and
 * keeps the block's LIT property on only while running.
 */
package com.teldavo.cultivation.block.refining;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.CultivationCapability;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.refining.RefiningKnowledgeService;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.util.FakePlayerFactory;
import org.junit.jupiter.api.Test;

/** A refining run is admitted for a studied crafter in the core's level, and yields what was paid for even if its recipe is gone by the end. */
class RefiningCoreAdmissionTest {
    /**
     * Ingredient i goes into slot i, using the first item the ingredient matches at its required
     * count. Each ingredient must therefore match at least one item, or index 0 throws. Qi is set
     * to qiCostPerItem, which covers a run of count 1.
     */
    private static RefiningCoreBlockEntity loadedCore(Launcher host, BlockPos pos, RefiningRecipe ring) {
        host.level.m_7731_(pos, ModBlocks.REFINING_CORE.get().m_49966_(), 3);
        RefiningCoreBlockEntity core = (RefiningCoreBlockEntity) host.level.m_7702_(pos);
        core.setCurrentQi(ring.qiCostPerItem());
        for (int i = 0; i < ring.ingredientList().size(); i++) {
            RefiningRecipe.IngredientEntry entry = ring.ingredientList().get(i);
            core.getIoContainer().m_6836_(i, new ItemStack(entry.ingredient().m_43908_()[0].m_41720_(), entry.count()));
        }
        return core;
    }

    @Test
    void aStudiedCrafterStandingInTheLevelButInNoPlayerListMayStart() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(114_800, 70, 50);
        // A fake player built from a fixed UUID and name. It is added to the level but is never a
        // listed player, which is the case the test name covers.
        ServerPlayer crafter = FakePlayerFactory.get(host.level, new GameProfile(new UUID(114_800L, 1L), "Smith"));
        try {
            RefiningRecipe ring = RefiningRecipes.byId(host.level, "impermanence_ring").orElseThrow();
            RefiningCoreBlockEntity core = loadedCore(host, pos, ring);
            // Places the crafter 2.5 blocks along x from the core at x = 114800, inside the same
            // level.
            crafter.m_6034_(114_802.5, 70.0, 50.5);
            host.level.m_8834_(crafter);
            // The crafter must hold the WUSHUANG refining knowledge before the start is attempted,
            // since the test is about a studied crafter.
            CultivationCapability.get(crafter).ifPresent(d -> d.unlockRefiningKnowledge(RefiningKnowledgeService.WUSHUANG));
            assertEquals(RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                    core.tryStartRefining(ring, 1, () -> ring.maxResultTier().ordinal(), crafter.m_20148_()));
        } finally {
            // The fake player is removed in finally so it does not stay in the shared level.
            crafter.m_146870_();
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aSavedRunWhoseRecipeIsGoneStillYieldsWhatWasPaidFor() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(114_810, 70, 50);
        try {
            RefiningRecipe ring = RefiningRecipes.byId(host.level, "impermanence_ring").orElseThrow();
            RefiningCoreBlockEntity core = loadedCore(host, pos, ring);
            assertEquals(RefiningCoreBlockEntity.StartRefiningResult.SUCCESS,
                    core.tryStartRefining(ring, 1, () -> ring.maxResultTier().ordinal(), null));
            CompoundTag saved = core.m_187480_();
            // Overwrites the recipe id inside the saved Crafting tag with one that names no
            // recipe, then reloads the core from that tag. The run that continues therefore cannot
            // look its recipe up again.
            saved.m_128469_("Crafting").m_128359_("Recipe", "removed_after_admission");
            core.m_142466_(saved);
            // Ticks until the core reports it is no longer crafting, capped at 2000 so a run that
            // never ends fails the assertion instead of hanging.
            for (int tick = 0; tick < 2_000 && core.isCrafting(); tick++) core.serverTick();
            assertTrue(core.getIoContainer().m_8020_(6).m_150930_(ModItems.IMPERMANENCE_RING.get()),
                    "the ring paid for at admission comes out: " + core.getIoContainer().m_8020_(6));
        } finally {
            host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aRunWithoutAPlayerIsAnApprenticesAndAFixedRecipeRunsItsOwnDurationUnrolledAndLit() {
        Launcher host = TestHost.get();
        BlockPos orbPos = new BlockPos(280_000, 70, 50);
        BlockPos ironPos = new BlockPos(280_010, 70, 50);
        try {
            RefiningRecipe orb = RefiningRecipes.byId(host.level, "li_fire_orb").orElseThrow();
            assertTrue(orb.ingredientList().get(0).test(new ItemStack(ModItems.DEMON_CORES.get(Realm.TRUE_IMMORTAL).get())),
                    "the orb takes any intact core through the tag");
            RefiningCoreBlockEntity orbCore = loadedCore(host, orbPos, orb);
            // With no player and a rank supplier of 0, the start is refused as INSUFFICIENT_RANK.
            assertEquals(RefiningCoreBlockEntity.StartRefiningResult.INSUFFICIENT_RANK, orbCore.tryStartRefining(orb, 1, () -> 0, null));
            // loadedCore put the orb's first ingredient into slot 0 at count 2. The count still
            // being 2 shows the refusal took nothing.
            assertEquals(2, orbCore.getIoContainer().m_8020_(0).m_41613_(), "nothing was taken");
            RefiningRecipe iron = RefiningRecipes.byId(host.level, "refined_iron").orElseThrow();
            RefiningCoreBlockEntity ironCore = loadedCore(host, ironPos, iron);
            // The supplier throws if called, so SUCCESS here also proves that a fixed-tier recipe
            // never asks for a roll.
            assertEquals(RefiningCoreBlockEntity.StartRefiningResult.SUCCESS, ironCore.tryStartRefining(iron, 1, () -> {
                throw new AssertionError("a fixed-tier run is not rolled");
            }, null));
            assertEquals(120, ironCore.getCraftingTotalTicks());
            assertTrue(host.level.m_8055_(ironPos).m_61143_(RefiningCoreBlock.LIT), "the running core is lit");
            // Exactly 120 ticks, the reported total, are enough to end the run and turn LIT off.
            for (int tick = 0; tick < 120; tick++) ironCore.serverTick();
            assertFalse(host.level.m_8055_(ironPos).m_61143_(RefiningCoreBlock.LIT), "and goes out when the run ends");
        } finally {
            host.level.m_7731_(orbPos, Blocks.f_50016_.m_49966_(), 3);
            host.level.m_7731_(ironPos, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
