/*
 * Checks that every deferred entry in the mod's item, block, effect and particle lists is filled
 * and is the same instance the Forge registry returns for its id. It adds spot checks of classes,
 * tiers, stack sizes and the host's use command. Each test calls TestHost.get() first, even where
 * the result is unused.
 */
package com.teldavo.cultivation.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TeldavoCultivationMod;
import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.effect.TimeStasisEffect;
import com.teldavo.cultivation.item.talisman.TalismanBrushItem;
import host.Launcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryObject;
import org.junit.jupiter.api.Test;

class RegistriesTest {
    private static ResourceLocation id(String path) {
        return new ResourceLocation(TeldavoCultivationMod.MODID, path);
    }

    /**
     * For each entry, fails if it was never filled, and otherwise requires the registry's value
     * under the entry's id to be the identical object; the entry id is the failure message.
     */
    private static <T> void assertAllRegistered(IForgeRegistry<? super T> registry, Iterable<? extends RegistryObject<? extends T>> entries) {
        for (RegistryObject<? extends T> entry : entries) {
            assertTrue(entry.isPresent(), entry.getId() + " was not filled");
            assertSame(entry.get(), ((IForgeRegistry<Object>) (IForgeRegistry<?>) registry).getValue(entry.getId()), entry.getId().toString());
        }
    }

    @Test
    void everyItemIsRegisteredUnderItsId() {
        TestHost.get();
        assertAllRegistered(ForgeRegistries.ITEMS, ModItems.ITEMS.getEntries());
        assertSame(ModItems.COPPER_COIN.get(), ForgeRegistries.ITEMS.getValue(id("copper_coin")));
    }

    @Test
    void everyBlockIsRegisteredAndItsItemPlacesIt() {
        TestHost.get();
        assertAllRegistered(ForgeRegistries.BLOCKS, ModBlocks.BLOCKS.getEntries());
        // Looks the block item up by id rather than through ModItems, then checks which block it
        // places.
        BlockItem ore = (BlockItem) ForgeRegistries.ITEMS.getValue(id("deepslate_cold_iron_ore"));
        assertSame(ModBlocks.DEEPSLATE_COLD_IRON_ORE.get(), ore.m_40614_());
        // The tribulation stone item must place the deposit block that the feature tests expect.
        assertSame(ModBlocks.TRIBULATION_STONE_DEPOSIT.get(), ((BlockItem) ModItems.TRIBULATION_STONE_BLOCK.get()).m_40614_());
    }

    @Test
    void everyEffectIsRegisteredWithItsOwnClass() {
        TestHost.get();
        assertAllRegistered(ForgeRegistries.MOB_EFFECTS, ModEffects.MOB_EFFECTS.getEntries());
        assertTrue(ForgeRegistries.MOB_EFFECTS.getValue(id("time_stasis")) instanceof TimeStasisEffect);
    }

    @Test
    void everyParticleTypeIsRegistered() {
        TestHost.get();
        assertAllRegistered(ForgeRegistries.PARTICLE_TYPES, ModParticles.PARTICLE_TYPES.getEntries());
        assertSame(ModParticles.AMBIENT_QI.get(), ForgeRegistries.PARTICLE_TYPES.getValue(id("ambient_qi")));
    }

    @Test
    void talismanBrushesCarryTheirTier() {
        TestHost.get();
        TalismanBrushItem writing = (TalismanBrushItem) ModItems.WRITING_BRUSH.get();
        TalismanBrushItem high = (TalismanBrushItem) ModItems.TALISMAN_BRUSH_HIGH.get();
        // The plain writing brush carries no tier and the high brush carries HIGH; the high
        // brush's m_41459_ value must be 1.
        assertEquals(null, writing.tier());
        assertEquals(com.teldavo.cultivation.cultivation.ItemTier.HIGH, high.tier());
        assertEquals(1, high.m_41459_());
    }

    @Test
    void materialsHaveTheClassesTheGameTestsExpect() {
        TestHost.get();
        assertTrue(ModItems.FROST_WOLF_FANG.get() instanceof com.teldavo.cultivation.item.DemonMaterialItem);
        assertEquals(64, ModItems.FROST_WOLF_FANG.get().m_41459_());
        assertTrue(ModItems.GOURD.get() instanceof com.teldavo.cultivation.item.SpiritPlantMaterialItem);
        // SPIRIT_PLANT_MATERIAL_ITEMS must hold exactly the gourd entry, compared as registry
        // objects.
        assertEquals(java.util.List.of(ModItems.GOURD), ModItems.SPIRIT_PLANT_MATERIAL_ITEMS);
        assertEquals("item.teldavo_cultivation.gourd", ModItems.GOURD.get().m_5524_());
    }

    @Test
    void useRunsTheItemsUseMethodWithTheStackInTheMainHand() {
        Launcher host = TestHost.get();
        TestHost.output();
        // run returns true and the output reports PASS; after that the brush is in the main hand.
        assertTrue(host.run("use teldavo_cultivation:writing_brush"));
        assertTrue(TestHost.output().contains("use teldavo_cultivation:writing_brush: PASS"));
        assertSame(ModItems.WRITING_BRUSH.get(), host.player.m_21120_(InteractionHand.MAIN_HAND).m_41720_());
    }

    @Test
    void useOfAnUnknownItemSaysSo() {
        Launcher host = TestHost.get();
        TestHost.output();
        // An unknown id gives PASS and a message instead of throwing.
        assertEquals(InteractionResult.PASS, host.use("teldavo_cultivation:no_such_item"));
        assertTrue(TestHost.output().contains("use: no item teldavo_cultivation:no_such_item can be used here"));
    }
}
