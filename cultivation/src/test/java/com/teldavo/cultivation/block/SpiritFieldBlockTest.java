/*
 * Tests the harvest multiplier a spirit field applies to the crop above it.
 * applyProductHarvestMultiplier finds the field from the loot origin one block higher and scales
 * only stacks of the given product, leaving the list it was given unchanged; over a low field it
 * returns that very list. scaledHarvestCount covers the arithmetic. A fractional product gives its
 * whole part plus a chance of one more, a negative count gives zero, a NaN factor keeps the count,
 * and an overflowing result is capped at Integer.MAX_VALUE.
 */
package com.teldavo.cultivation.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A crop's harvest over a spirit field is multiplied by the field's tier; other drops and low fields leave it as it is. */
class SpiritFieldBlockTest {
    @Test
    void theFieldBelowTheCropMultipliesOnlyTheProduct() {
        Launcher host = TestHost.get();
        BlockPos field = new BlockPos(11_000, 70, 100);
        BlockPos crop = field.m_7494_();
        // The loot origin is the centre of the crop cell; the field is found below it.
        LootParams.Builder loot = new LootParams.Builder(host.level).m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(crop));
        // The first stack is the product; the second is another item that must keep its count.
        List<ItemStack> drops = List.of(new ItemStack(Items.f_42405_, 4), new ItemStack(Items.f_42415_, 4));
        try {
            host.level.m_7731_(field, ModBlocks.HIGH_SPIRIT_FIELD.get().m_49966_(), 3);
            List<ItemStack> harvested = SpiritFieldBlock.applyProductHarvestMultiplier(drops, loot, Items.f_42405_);
            // On a high field the product's 4 becomes 6.
            assertEquals(6, harvested.get(0).m_41613_());
            assertEquals(4, harvested.get(1).m_41613_(), "other drops are left as they are");
            // The multiplied stacks are new, so the caller's list still reads 4.
            assertEquals(4, drops.get(0).m_41613_(), "the given drops are not changed");

            host.level.m_7731_(field, ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(), 3);
            // A low field returns the very same list object, not a copy.
            assertSame(drops, SpiritFieldBlock.applyProductHarvestMultiplier(drops, loot, Items.f_42405_));
        } finally {
            host.level.m_7731_(field, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aFractionalHarvestRollsOneMoreAndNothingOverflows() {
        // Seeded so the roll repeats from run to run.
        RandomSource random = RandomSource.m_216335_(7L);
        int count = SpiritFieldBlock.scaledHarvestCount(3, 1.75D, random);
        // 3 × 1.75 = 5.25: five always, plus a sixth with a one-in-four chance.
        assertTrue(count == 5 || count == 6, "3 x 1.75 is 5 plus a quarter chance of 6: " + count);
        // A negative count gives 0, never a negative stack.
        assertEquals(0, SpiritFieldBlock.scaledHarvestCount(-4, 2.0D, random));
        // A NaN factor leaves the count at 3.
        assertEquals(3, SpiritFieldBlock.scaledHarvestCount(3, Double.NaN, random));
        // (MAX_VALUE − 1) × 10 does not fit in an int, so the result is capped at
        // Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, SpiritFieldBlock.scaledHarvestCount(Integer.MAX_VALUE - 1, 10.0D, random));
    }
}
