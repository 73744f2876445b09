/*
 * Registers throwaway blocks under the s3test namespace and checks BlockVariantMatcher. A waxed
 * oxidized cut copper state must match plain cut copper, as must cut copper itself, while cut
 * sandstone and a null state must not.
 */
package com.teldavo.cultivation.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import org.junit.jupiter.api.Test;

class BlockVariantMatcherTest {
    private static Block block(String path) {
        // Each block is registered under the path it is given, so the three blocks differ only in
        // their names.
        Block block = new Block(BlockBehaviour.Properties.m_284310_());
        ((ForgeRegistry<Block>) ForgeRegistries.BLOCKS).register(new ResourceLocation("s3test", path), block);
        return block;
    }

    @Test
    void weatheredAndWaxedVariantsFillTheSameCellOtherBlocksDoNot() {
        Block cut = block("cut_copper");
        Block waxedOxidized = block("waxed_oxidized_cut_copper");
        Block other = block("cut_sandstone");
        assertTrue(BlockVariantMatcher.matches(cut.m_49966_(), cut));
        assertTrue(BlockVariantMatcher.matches(waxedOxidized.m_49966_(), cut));
        assertFalse(BlockVariantMatcher.matches(other.m_49966_(), cut));
        assertFalse(BlockVariantMatcher.matches(null, cut));
    }
}
