package com.teldavo.cultivation.worldgen.qingqiu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.block.formation.FormationCorePlateBlockEntity;
import com.teldavo.cultivation.registry.ModBlocks;
import com.teldavo.cultivation.registry.ModDimensions;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** A placed Qingqiu village registers its warehouse from the warehouse template: the plate over its spirit vein core, its flag and its barrels, which take the settlement's recoveries. */
class QingqiuWarehouseTest {
    @Test
    void theVillageWarehouseHasItsPlateCoreFlagAndBarrels() {
        Launcher host = TestHost.get();
        ServerLevel lingjie = host.server.m_129880_(ModDimensions.LINGJIE);
        CompoundTag settlements = QingqiuSettlementData.get(lingjie).m_7176_(new CompoundTag());
        try {
            // World seed 0: the hidden village of the Qingqiu patch in cell (-1, 0) (see QingqiuWorldgenTest). The placed
            // start reaches the settlement register when its chunk loads, so its chunk is let go first.
            lingjie.m_7726_().unload(new net.minecraft.world.level.ChunkPos(new BlockPos(-536, 64, 744)));
            assertEquals(1, host.command("execute in teldavo_cultivation:lingjie run place structure teldavo_cultivation:qingqiu_hidden_village -536 64 744"));
            host.tick(2);
            CompoundTag site = null;
            for (Tag t : QingqiuSettlementData.get(lingjie).m_7176_(new CompoundTag()).m_128437_("Sites", 10)) {
                if (((CompoundTag) t).m_128441_("WarehousePlate")) site = (CompoundTag) t;
            }
            assertNotNull(site, "the village registered a warehouse");
            assertEquals(4, site.m_128437_("WarehouseContainers", 4).size());
            BlockPos plate = BlockPos.m_122022_(site.m_128454_("WarehousePlate"));
            assertInstanceOf(FormationCorePlateBlockEntity.class, lingjie.m_7702_(plate));
            assertEquals(true, lingjie.m_8055_(BlockPos.m_122022_(site.m_128454_("WarehouseFlag"))).m_60713_(ModBlocks.LOW_SECT_PROTECTION_FLAG.get()));
            assertEquals(true, lingjie.m_8055_(plate.m_7495_()).m_60713_(ModBlocks.LOW_SPIRIT_VEIN_CORE.get())
                    || lingjie.m_8055_(plate.m_7495_()).m_60713_(ModBlocks.MID_SPIRIT_VEIN_CORE.get()), "the core under the plate");
        } finally {
            for (int x = -560; x <= -505; x++) for (int z = 662; z <= 807; z++) for (int y = 30; y <= 80; y++) {
                lingjie.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2 | 16);
            }
            host.tick(2);
            lingjie.m_8895_().m_164855_("teldavo_cultivation_qingqiu_settlements", QingqiuSettlementData.load(settlements));
        }
    }
}
