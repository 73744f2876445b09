/*
 * Runs three farm-harvest scenes on the shared test host. Two of them build a plate, a linked
 * farm-harvest flag, a chest and crops, fill the plate's qi, activate it and tick the level past
 * one second. The third skips flags and activation and calls the plate's growth-and-harvest round
 * directly. Each test then reads crop ages and chest counts. In a finally block it resets every
 * position it set, so a failed assertion still leaves the area empty for later tests on the same
 * host.
 */
package com.teldavo.cultivation.block.formation;

import com.teldavo.cultivation.registry.ModItems;
import com.teldavo.cultivation.block.SpiritPlantCropBlock;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.ItemTier;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import org.junit.jupiter.api.Test;

/** An active farm-harvest formation reaps the ripe crops in its sphere once a second and sows them again. */
class FormationCorePlateHarvestTest {
    @Test
    void aRipeCropBesideAnActiveHarvestPlateIsReapedAndSownAgainWithinASecond() {
        Launcher host = TestHost.get();
        // Every position is derived from the plate's, so the whole scene moves with it. The plate
        // coordinate differs from those the other tests use, so the scenes do not overlap.
        BlockPos plate = new BlockPos(120_500, 70, 100), flag = plate.m_122013_(3), chest = plate.m_122020_(3);
        BlockPos ripe = plate.m_122030_(2), unripe = plate.m_122025_(2);
        CropBlock wheat = (CropBlock) Blocks.f_50092_;
        try {
            host.level.m_7731_(plate, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(flag, ModBlocks.LOW_FARM_HARVEST_FLAG.get().m_49966_(), 3);
            host.level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
            // The ripe crop is set to wheat's maximum age, the state the harvest is expected to
            // reap.
            host.level.m_7731_(ripe, wheat.m_52289_(wheat.m_7419_()), 3);
            // Age 3 is below the maximum, so this crop is a control that the harvest must leave
            // untouched; the second assertion checks it.
            host.level.m_7731_(unripe, wheat.m_52289_(3), 3);
            FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) host.level.m_7702_(plate);
            // The flag is linked and given radius 4 before activation, which covers crops set with
            // an argument of 2 and the flag and chest with an argument of 3.
            core.linkFlag(flag, (FormationFlagBlock) ModBlocks.LOW_FARM_HARVEST_FLAG.get());
            core.setFlagEffectRadius(flag, 4);
            // Qi is filled to the maximum so that a lack of qi cannot be why activation fails.
            core.addQi(core.getMaxQi());
            // Activation must report SUCCESS, or the ticks below would run against an idle plate.
            assertEquals(FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS, core.tryActivate().kind());
            // At 20 ticks a second, 21 ticks puts the level just past the one-second harvest
            // interval.
            host.tick(21);
            // Age 0 rather than the maximum shows the crop was reaped and sown again within the
            // same round.
            assertEquals(0, wheat.m_52305_(host.level.m_8055_(ripe)), "the ripe wheat is reaped and sown again");
            assertEquals(3, wheat.m_52305_(host.level.m_8055_(unripe)), "an unripe crop is left to grow");
        } finally {
            for (BlockPos p : new BlockPos[]{ripe, unripe, chest, flag, plate}) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aReapedWildSpiritPlantIsSownAgainWithASeedFromTheChest() {
        Launcher host = TestHost.get();
        // This is the same layout as the wheat test at its own coordinate, with only a ripe crop.
        BlockPos plate = new BlockPos(300_030, 70, 100), flag = plate.m_122013_(3), chest = plate.m_122020_(3), ripe = plate.m_122030_(2);
        try {
            host.level.m_7731_(plate, ModBlocks.LOW_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(flag, ModBlocks.LOW_FARM_HARVEST_FLAG.get().m_49966_(), 3);
            // The chest gets exactly one seed, and the later assertions expect resowing to use it
            // up.
            host.level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
            ((net.minecraft.world.Container) host.level.m_7702_(chest)).m_6836_(0, new net.minecraft.world.item.ItemStack(ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get()));
            // The flower gets a block beneath it, and the finally block resets that position too.
            host.level.m_7731_(ripe.m_7495_(), Blocks.f_50440_.m_49966_(), 3);
            // AGE set to MAX_AGE makes the flower ripe at the start.
            host.level.m_7731_(ripe, ModBlocks.SPIRIT_GATHERING_FLOWER.get().m_49966_().m_61124_(SpiritPlantCropBlock.AGE, SpiritPlantCropBlock.MAX_AGE), 3);
            FormationCorePlateBlockEntity core = (FormationCorePlateBlockEntity) host.level.m_7702_(plate);
            core.linkFlag(flag, (FormationFlagBlock) ModBlocks.LOW_FARM_HARVEST_FLAG.get());
            core.setFlagEffectRadius(flag, 4);
            core.addQi(core.getMaxQi());
            assertEquals(FormationCorePlateBlockEntity.ActivationResultKind.SUCCESS, core.tryActivate().kind());
            host.tick(21);
            // Age 0 here, together with the chest's seed count falling to 0, shows that the new
            // plant came from the chest's seed.
            assertEquals(0, host.level.m_8055_(ripe).m_61143_(SpiritPlantCropBlock.AGE), "sown again");
            net.minecraft.world.Container store = (net.minecraft.world.Container) host.level.m_7702_(chest);
            assertEquals(0, store.m_18947_(ModItems.SPIRIT_GATHERING_FLOWER_SEEDS.get()), "the chest's seed is spent");
            // The one harvested flower ends up in the same chest the seed was taken from.
            assertEquals(1, store.m_18947_(ModItems.SPIRIT_GATHERING_FLOWER.get()));
        } finally {
            for (BlockPos p : new BlockPos[]{ripe, ripe.m_7495_(), chest, flag, plate}) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }

    @Test
    void aGrowthAndHarvestRoundAgesACactusAndStoresRipeWheatSownAgainFromItsSeeds() {
        Launcher host = TestHost.get();
        // An immortal-tier plate with the cactus, the ripe wheat and the chest each set with an
        // argument of 2, inside the radius-3 sphere passed below.
        BlockPos plate = new BlockPos(390_100, 70, 100), cactus = plate.m_122030_(2), ripe = plate.m_122025_(2), chest = plate.m_122020_(2);
        try {
            host.level.m_7731_(plate, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 3);
            host.level.m_7731_(cactus, Blocks.f_50128_.m_49966_(), 3);
            host.level.m_7731_(ripe, ((CropBlock) Blocks.f_50092_).m_52289_(7), 3);
            // With no flag, qi or activation, the round is called once directly, with one sphere
            // of radius 3 centred on the plate and the IMMORTAL tier.
            host.level.m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
            ((FormationCorePlateBlockEntity) host.level.m_7702_(plate)).runGrowthAndHarvestForGameTest(host.level,
                    java.util.List.of(new FormationCorePlateBlockEntity.FormationSphere(plate, 3)), ItemTier.IMMORTAL, true, true);
            // A single round raises the cactus's age property to 1.
            assertEquals(1, host.level.m_8055_(cactus).m_61143_(net.minecraft.world.level.block.CactusBlock.f_51131_), "the cactus grows");
            // One harvested item is counted in the chest, while the next assertion shows that a
            // seed went back into the ground.
            assertEquals(1, ((net.minecraft.world.Container) host.level.m_7702_(chest)).m_18947_(net.minecraft.world.item.Items.f_42405_));
            assertEquals(0, ((CropBlock) Blocks.f_50092_).m_52305_(host.level.m_8055_(ripe)), "sown again from its own seeds");
        } finally {
            for (BlockPos p : new BlockPos[]{cactus, ripe, chest, plate}) host.level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
    }
}
