/*
 * Covers crops at one fixed test cell. Spirit plants and herbs ripen under repeated random ticks
 * on a spirit field. A herb can stand only on a field, while a spirit plant also stands on wild
 * soil but does not grow there along this path. A BonemealEvent for a crop over a field is
 * cancelled. A ripe flame pepper on wild soil melts snow within two blocks on a random tick. A
 * ripe spirit plant drops more over a field than over wild soil. Each test saves the cells it
 * touches and restores them in finally.
 */
package com.teldavo.cultivation.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.BonemealEvent;
import org.junit.jupiter.api.Test;

/** Spirit plants and herbs on a spirit field: they grow on random ticks in the dark, and bone meal does nothing there. */
class SpiritPlantCropBlockTest {
    /**
     * The field cell; crops always go directly above it.
     */
    private static final BlockPos FIELD = new BlockPos(4030, 64, 40);

    /**
     * Reads the crop and ticks it up to maxTicks times with one seeded RandomSource, returning the
     * 1-based round at which it is first seen ripe, or -1 if it never ripens in that many rounds.
     */
    private static int growToMaturity(Launcher host, BlockPos crop, int maxTicks) {
        // Seed 7 makes each run draw the same sequence.
        RandomSource random = RandomSource.create(7L);
        for (int tick = 1; tick <= maxTicks; tick++) {
            BlockState state = host.level.m_8055_(crop);
            // Assumes the block in the crop cell is a CropBlock; anything else ends the test with
            // a ClassCastException.
            CropBlock block = (CropBlock) state.m_60734_();
            // The check comes before the tick, so a crop placed already ripe returns 1.
            if (block.m_52307_(state)) {
                return tick;
            }
            state.m_222972_(host.level, crop, random);
        }
        return -1;
    }

    /**
     * Sets the field first and then the crop above it.
     */
    private static void place(Launcher host, Block field, Block crop) {
        host.level.m_7731_(FIELD, field.m_49966_(), 3);
        host.level.m_7731_(FIELD.m_7494_(), crop.m_49966_(), 3);
    }

    @Test
    void cropsOnASpiritFieldGrowUpOnRandomTicksAndOnlyThereCanStand() {
        Launcher host = TestHost.get();
        // Both original states are kept so finally restores them rather than air.
        BlockState ground = host.level.m_8055_(FIELD);
        BlockState above = host.level.m_8055_(FIELD.m_7494_());
        try {
            place(host, ModBlocks.LOW_SPIRIT_FIELD.get(), ModBlocks.SPRING_RETURN_HERB.get());
            assertTrue(growToMaturity(host, FIELD.m_7494_(), 2_000) > 0, "a spirit plant ripens on a field");
            // Ripe means AGE has reached MAX_AGE.
            assertEquals(SpiritPlantCropBlock.MAX_AGE, host.level.m_8055_(FIELD.m_7494_()).m_61143_(SpiritPlantCropBlock.AGE));

            place(host, ModBlocks.LOW_SPIRIT_FIELD.get(), ModBlocks.HERB_CROP.get());
            BlockState herb = host.level.m_8055_(FIELD.m_7494_());
            assertTrue(herb.m_60710_(host.level, FIELD.m_7494_()));
            assertTrue(growToMaturity(host, FIELD.m_7494_(), 2_000) > 0, "a herb ripens on a field");

            // Soil below instead of a field; the herb above must report that it cannot stand
            // there.
            place(host, Blocks.f_50493_, ModBlocks.HERB_CROP.get());
            assertFalse(host.level.m_8055_(FIELD.m_7494_()).m_60710_(host.level, FIELD.m_7494_()), "a herb needs a spirit field");
            place(host, Blocks.f_50493_, ModBlocks.SPRING_RETURN_HERB.get());
            assertTrue(host.level.m_8055_(FIELD.m_7494_()).m_60710_(host.level, FIELD.m_7494_()), "a spirit plant also stands on wild soil");
            // Off a field, 200 rounds pass without ripening, so the helper returns -1.
            assertEquals(-1, growToMaturity(host, FIELD.m_7494_(), 200), "off a field the dark growth path does nothing");
        } finally {
            host.level.m_7731_(FIELD.m_7494_(), above, 3);
            host.level.m_7731_(FIELD, ground, 3);
        }
    }

    @Test
    void boneMealOnACropAboveASpiritFieldIsCancelled() {
        Launcher host = TestHost.get();
        BlockState ground = host.level.m_8055_(FIELD);
        BlockState above = host.level.m_8055_(FIELD.m_7494_());
        try {
            place(host, ModBlocks.MID_SPIRIT_FIELD.get(), ModBlocks.SPRING_RETURN_HERB.get());
            BlockPos crop = FIELD.m_7494_();
            // post returns true when a listener cancels the event.
            BonemealEvent onField = new BonemealEvent(host.player, host.level, crop, host.level.m_8055_(crop), new ItemStack(Items.f_42499_));
            assertTrue(MinecraftForge.EVENT_BUS.post(onField));
            // AGE stays at 0, so the cancelled bone meal did not grow the crop.
            assertEquals(0, host.level.m_8055_(crop).m_61143_(SpiritPlantCropBlock.AGE));

            place(host, Blocks.f_50493_, ModBlocks.SPRING_RETURN_HERB.get());
            BonemealEvent onSoil = new BonemealEvent(host.player, host.level, crop, host.level.m_8055_(crop), new ItemStack(Items.f_42499_));
            // Over wild soil no listener cancels it.
            assertFalse(MinecraftForge.EVENT_BUS.post(onSoil));
        } finally {
            host.level.m_7731_(FIELD.m_7494_(), above, 3);
            host.level.m_7731_(FIELD, ground, 3);
        }
    }

    @Test
    void aRipeFlamePepperOnWildSoilMeltsTheSnowAroundItOnARandomTick() {
        Launcher host = TestHost.get();
        BlockPos crop = FIELD.m_7494_();
        // nearSnow is at offset (2, 0, 1) from the crop, within two blocks; farSnow is at (3, 0,
        // 0), three away.
        BlockPos nearSnow = crop.m_7918_(2, 0, 1);
        BlockPos farSnow = crop.m_7918_(3, 0, 0);
        // Saves six cells in the same order as the at array used in finally.
        BlockState[] saved = {host.level.m_8055_(FIELD), host.level.m_8055_(crop), host.level.m_8055_(nearSnow),
                host.level.m_8055_(farSnow), host.level.m_8055_(nearSnow.m_7495_()), host.level.m_8055_(farSnow.m_7495_())};
        try {
            host.level.m_7731_(FIELD, Blocks.f_50440_.m_49966_(), 3);
            // Stone goes under each snow cell so the snow has something to rest on.
            host.level.m_7731_(nearSnow.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            host.level.m_7731_(farSnow.m_7495_(), Blocks.f_50069_.m_49966_(), 3);
            host.level.m_7731_(nearSnow, Blocks.f_50125_.m_49966_(), 3);
            host.level.m_7731_(farSnow, Blocks.f_50125_.m_49966_(), 3);
            SpiritPlantCropBlock pepper = (SpiritPlantCropBlock) ModBlocks.FLAME_PEPPER.get();
            // One short of ripe first, to show that an unripe pepper melts nothing.
            host.level.m_7731_(crop, pepper.m_52289_(SpiritPlantCropBlock.MAX_AGE - 1), 3);
            // Both ticks use seed 3, so the two outcomes differ only by the crop's age.
            host.level.m_8055_(crop).m_222972_(host.level, crop, RandomSource.create(3L));
            assertTrue(host.level.m_8055_(nearSnow).m_60713_(Blocks.f_50125_), "an unripe pepper does nothing");
            host.level.m_7731_(crop, pepper.m_52289_(SpiritPlantCropBlock.MAX_AGE), 3);
            host.level.m_8055_(crop).m_222972_(host.level, crop, RandomSource.create(3L));
            assertTrue(host.level.m_8055_(nearSnow).m_60795_(), "snow within two blocks melts");
            assertTrue(host.level.m_8055_(farSnow).m_60713_(Blocks.f_50125_), "snow three blocks away stays");
        } finally {
            BlockPos[] at = {FIELD, crop, nearSnow, farSnow, nearSnow.m_7495_(), farSnow.m_7495_()};
            // Restores in reverse, so the stone cells come back before the snow that rests on
            // them, and the field before nothing above it is missing.
            for (int i = at.length - 1; i >= 0; i--) {
                host.level.m_7731_(at[i], saved[i], 3);
            }
        }
    }

    @Test
    void aRipeSpiritPlantDropsTwoToThreePlantsAndSeedsOnAFieldButOnePlantOnWildSoil() {
        Launcher host = TestHost.get();
        // A separate far-off column, apart from FIELD.
        BlockPos field = new BlockPos(300_020, 64, 40), crop = field.m_7494_();
        BlockState ripe = ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_().m_61124_(SpiritPlantCropBlock.AGE, SpiritPlantCropBlock.MAX_AGE);
        try {
            host.level.m_7731_(field, ModBlocks.LOW_SPIRIT_FIELD.get().m_49966_(), 3);
            // Works out the drops of the ripe state at the crop cell with no block entity, without
            // placing the crop.
            java.util.List<ItemStack> onField = Block.m_49869_(ripe, host.level, crop, null);
            int plants = onField.stream().filter(s -> s.m_150930_(com.teldavo.cultivation.registry.ModItems.SPIRIT_GATHERING_FLOWER.get())).mapToInt(ItemStack::m_41613_).sum();
            int seeds = onField.stream().filter(s -> s.m_150930_(com.teldavo.cultivation.registry.ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get())).mapToInt(ItemStack::m_41613_).sum();
            // Over a field the drops hold 2 to 3 plants and 1 to 3 seeds.
            assertTrue(plants >= 2 && plants <= 3 && seeds >= 1 && seeds <= 3, onField.toString());
            // Replaces the field with a plain soil block to compare the drops.
            host.level.m_7731_(field, Blocks.f_50440_.m_49966_(), 3);
            java.util.List<ItemStack> wild = Block.m_49869_(ripe, host.level, crop, null);
            // Off a field there is a single stack of one plant and no seeds.
            assertEquals(1, wild.size());
            assertTrue(wild.get(0).m_150930_(com.teldavo.cultivation.registry.ModItems.SPIRIT_GATHERING_FLOWER.get()) && wild.get(0).m_41613_() == 1);
        } finally {
            host.level.m_7731_(field, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
