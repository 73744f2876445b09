package com.teldavo.cultivation.worldgen.qingqiu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.QingqiuRole;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import com.teldavo.cultivation.registry.ModDimensions;
import com.teldavo.cultivation.trading.TradingStallBlockEntity;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * A placed Qingqiu ancestral land is registered from its chunk's start: its people come to their homes, and the
 * merchant seated at the shrine's cushion claims the stall beside it and opens it.
 */
class QingqiuSettlementJobTest {
    private static final String REGISTER = "teldavo_cultivation_qingqiu_settlements";

    @Test
    void aPlacedAncestralLandHasItsPeopleAndItsMerchantOpensTheMarket() {
        Launcher host = TestHost.get();
        ServerLevel lingjie = host.server.m_129880_(ModDimensions.LINGJIE);
        CompoundTag saved = QingqiuSettlementData.get(lingjie).m_7176_(new CompoundTag());
        try {
            // The placed start reaches the settlement register when its chunk loads, so its chunk is let go first in
            // case an earlier view or ticket loaded it.
            lingjie.m_7726_().unload(new ChunkPos(new BlockPos(-536, 64, 552)));
            assertEquals(1, host.command("execute in teldavo_cultivation:lingjie run place structure teldavo_cultivation:qingqiu_ancestral_land -536 64 552"));
            host.command("execute in teldavo_cultivation:lingjie run tp Dev -543 65 550");
            host.tick(200);
            // The shrine's cushion at (8,1,8) seats a merchant at -543 64 545; its stall is at (8,1,10).
            TradingStallBlockEntity stall = (TradingStallBlockEntity) lingjie.m_7702_(new BlockPos(-543, 64, 547));
            assertTrue(stall.active, "the stall is open");
            WanderingCultivatorEntity owner = (WanderingCultivatorEntity) lingjie.m_8791_(stall.owner);
            assertEquals(QingqiuRole.MERCHANT, owner.getQingqiuRole());
        } finally {
            for (var entity : new java.util.ArrayList<>(lingjie.entities())) {
                if (entity.getPersistentData().m_128441_("QingqiuSettlement")) {
                    entity.m_146870_();
                }
            }
            lingjie.m_8895_().m_164855_(REGISTER, QingqiuSettlementData.load(saved));
            for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-551, 64, 537), new BlockPos(-521, 107, 567))) {
                lingjie.m_7731_(pos.m_7949_(), Blocks.f_50016_.m_49966_(), 2 | 16);
            }
        }
    }
}
