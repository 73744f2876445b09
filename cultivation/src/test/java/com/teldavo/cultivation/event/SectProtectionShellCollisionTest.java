/*
 * Checks that a sect protection dome keeps hostiles out at shell cells where no barrier block
 * stands. The test lays a floor and a crop cell, places the core plate and flag, and configures
 * the array. It then cuts one shell block away, spawns three zombies and runs a single tick before
 * reading their positions.
 */
package com.teldavo.cultivation.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import host.Launcher;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import org.junit.jupiter.api.Test;

/** A protection dome's shell where no barrier block stands (a kept crop cell, a cut-away barrier) still holds hostiles off, on their living tick. */
class SectProtectionShellCollisionTest {
    /**
     * The crop and gap zombies start centred on their cells and must end 1.5 blocks outward, along
     * x and z respectively. The crosser stands 1.5 blocks off the core with previous coordinates
     * 6.5 blocks off, and must be moved back to that previous spot.
     */
    @Test
    void aHostileStandingInAKeptCropCellOrACutGapIsPushedOffTheShellAndOneThatCrossedInIsPutBack() {
        Launcher host = TestHost.get();
        BlockPos core = new BlockPos(110_700, 70, 100);
        BlockPos flag = core.m_122013_(2);
        BlockPos crop = core.m_122025_(4);
        BlockPos gap = core.m_122013_(4);
        Zombie inCrop = EntityType.f_20501_.m_20615_(host.level);
        Zombie inGap = EntityType.f_20501_.m_20615_(host.level);
        Zombie crosser = EntityType.f_20501_.m_20615_(host.level);
        FormationCorePlateBlockEntity plate = null;
        try {
            // This lays a floor one layer below the core, at offsets -8 to 8 on both horizontal
            // axes.
            for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) host.level.m_7731_(core.m_7918_(dx, -1, dz), Blocks.f_50069_.m_49966_(), 2);
            host.level.m_7731_(crop.m_7495_(), Blocks.f_50093_.m_49966_(), 2);
            host.level.m_7731_(crop, ((CropBlock) Blocks.f_50092_).m_52289_(5), 2);
            host.level.m_7731_(core, ModBlocks.IMMORTAL_FORMATION_CORE_PLATE.get().m_49966_(), 2);
            host.level.m_7731_(flag, ModBlocks.IMMORTAL_SECT_PROTECTION_FLAG.get().m_49966_(), 2);
            plate = (FormationCorePlateBlockEntity) host.level.m_7702_(core);
            assertTrue(plate.configureGeneratedSectArray("shell wall", Map.of(flag, 4), 4));
            // The gap is cleared after configuring, so the array was built with a shell block here
            // and the gap is cut away afterwards.
            host.level.m_7731_(gap, Blocks.f_50016_.m_49966_(), 2);
            for (Zombie zombie : new Zombie[] {inCrop, inGap, crosser}) zombie.m_21557_(true);
            inCrop.m_7678_(crop.m_123341_() + 0.5D, crop.m_123342_(), crop.m_123343_() + 0.5D, 0F, 0F);
            inGap.m_7678_(gap.m_123341_() + 0.5D, gap.m_123342_(), gap.m_123343_() + 0.5D, 0F, 0F);
            crosser.m_7678_(core.m_123341_() + 0.5D, core.m_123342_(), core.m_123343_() - 1.5D, 0F, 0F);
            // These previous-position fields are what the put-back restores. The assertion expects
            // z at core minus 6.5, the value set here.
            crosser.f_19790_ = core.m_123341_() + 0.5D;
            crosser.f_19791_ = core.m_123342_();
            crosser.f_19792_ = core.m_123343_() - 6.5D;
            for (Zombie zombie : new Zombie[] {inCrop, inGap, crosser}) host.level.m_7967_(zombie);

            host.tick(1);
            assertEquals(crop.m_123341_() + 0.5D - 1.5D, inCrop.m_20185_(), 1.0E-6D, "pushed outward off the kept crop cell");
            // The shell must hold at the crop cell without replacing the crop.
            assertTrue(host.level.m_8055_(crop).m_60713_(Blocks.f_50092_), "the crop stays");
            assertEquals(gap.m_123343_() + 0.5D - 1.5D, inGap.m_20189_(), 1.0E-6D, "pushed outward off the gap");
            assertEquals(core.m_123343_() - 6.5D, crosser.m_20189_(), 1.0E-6D, "put back outside where it came from");
        } finally {
            for (Zombie zombie : new Zombie[] {inCrop, inGap, crosser}) zombie.m_146870_();
            if (plate != null) plate.onBlockRemoved();
            // Cleanup walks the box from -8,-1,-8 to 8,8,8, resets only positions that fail the
            // check, and then runs one more tick.
            for (BlockPos pos : BlockPos.m_121940_(core.m_7918_(-8, -1, -8), core.m_7918_(8, 8, 8))) {
                if (!host.level.m_8055_(pos).m_60795_()) host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
            host.tick(1);
        }
    }
}
