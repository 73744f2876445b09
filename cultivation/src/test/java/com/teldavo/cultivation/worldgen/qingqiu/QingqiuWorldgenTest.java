package com.teldavo.cultivation.worldgen.qingqiu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.worldgen.beast.TaotieRegion;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import org.junit.jupiter.api.Test;

/**
 * Lingjie's stem is a noise generator (its dimension data), and QingqiuWorldgen's swap at server start gives its level
 * a noise generator over the Qingqiu source: the Taotie canyon and the Qingqiu village then place where that source
 * puts them.
 */
class QingqiuWorldgenTest {
    @Test
    void lingjieGeneratesOnTheQingqiuSourceSoItsCanyonAndVillagePlace() {
        Launcher host = TestHost.get();
        ServerLevel lingjie = host.server.m_129880_(ModDimensions.LINGJIE);
        NoiseBasedChunkGenerator generator = assertInstanceOf(NoiseBasedChunkGenerator.class, lingjie.m_7726_().m_8481_());
        QingqiuBiomeSource source = assertInstanceOf(QingqiuBiomeSource.class, generator.m_62218_());
        // The world seed (0) puts a canyon in cell (-2, 0), centred at -3050 1018, and the hidden village of the Qingqiu
        // patch in cell (-1, 0) in the chunk whose middle is -536 744 (its ancestral land holds -536 552).
        TaotieRegion.Patch canyon = source.taotieCandidate(-2, 0);
        assertEquals(-3050, canyon.x());
        assertEquals(1018, canyon.z());
        CompoundTag settlements = QingqiuSettlementData.get(lingjie).m_7176_(new CompoundTag());
        try {
            TestHost.output();
            assertEquals(1, host.command("execute in teldavo_cultivation:lingjie run place feature teldavo_cultivation:taotie_biome -3050 64 1018"));
            assertTrue(TestHost.output().contains("commands.place.feature.success"));
            assertTrue(!lingjie.m_8055_(new BlockPos(-3050, 100, 1018)).m_60795_(), "the canyon's rock");
            assertEquals(1, host.command("execute in teldavo_cultivation:lingjie run place structure teldavo_cultivation:qingqiu_hidden_village -536 64 744"));
            assertTrue(TestHost.output().contains("commands.place.structure.success"));
            assertTrue(!lingjie.m_8055_(new BlockPos(-536, 63, 744)).m_60795_(), "the village's road");
        } finally {
            clear(lingjie, -3056, -64, 1008, -3041, 319, 1023);
            clear(lingjie, -560, 30, 662, -505, 80, 807);
            // The village's chunk load registers it as a settlement on the next ticks; that register is set back.
            host.tick(2);
            lingjie.m_8895_().m_164855_("teldavo_cultivation_qingqiu_settlements", QingqiuSettlementData.load(settlements));
        }
    }

    private static void clear(ServerLevel level, int x1, int y1, int z1, int x2, int y2, int z2) {
        for (int x = x1; x <= x2; x++) {
            for (int z = z1; z <= z2; z++) {
                for (int y = y1; y <= y2; y++) {
                    level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 2 | 16);
                }
            }
        }
    }
}
