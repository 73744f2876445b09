package com.teldavo.cultivation.worldgen.qingqiu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.realmgate.RealmGateCore;
import com.teldavo.cultivation.realmgate.RealmGateIndex;
import com.teldavo.cultivation.registry.ModDimensions;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The overworld generates on the Qingqiu source too, so a hidden village stands on its Qingqiu patch: the village's
 * gate finds the hidden village of Lingjie, links to its gate, and a player stepping in comes out there.
 */
class QingqiuGateLinkTest {
    private static final String REGISTER = "teldavo_cultivation_qingqiu_settlements";

    @Test
    void anOverworldVillageGateLinksToLingjiesVillageAndTakesThePlayerThere() {
        Launcher host = TestHost.get();
        ServerLevel overworld = host.level;
        ServerLevel lingjie = host.server.m_129880_(ModDimensions.LINGJIE);
        assertInstanceOf(QingqiuBiomeSource.class, overworld.m_7726_().m_8481_().m_62218_());
        CompoundTag here = QingqiuSettlementData.get(overworld).m_7176_(new CompoundTag());
        CompoundTag there = QingqiuSettlementData.get(lingjie).m_7176_(new CompoundTag());
        Vec3 home = host.player.m_20182_();
        try {
            // World seed 0: the overworld patch of cell (-1, 0) holds its hidden village in the chunk whose middle is
            // -536 552, its gate core at -563 63 532; Lingjie's village of the same cell is at -536 744.
            assertEquals(1, host.command("place structure teldavo_cultivation:qingqiu_hidden_village -536 64 552"));
            assertEquals(1, host.command("execute in teldavo_cultivation:lingjie run place structure teldavo_cultivation:qingqiu_hidden_village -536 64 744"));
            host.command("tp Dev -536 65 552");
            RealmGateCore gate = assertInstanceOf(RealmGateCore.class, overworld.m_7702_(new BlockPos(-563, 63, 532)));
            for (int i = 0; i < 400 && QingqiuGates.target(gate) == null; i++) {
                host.tick(1);
            }
            RealmGateIndex.Address peer = QingqiuGates.target(gate);
            assertNotNull(peer, "the gate linked");
            assertEquals(ModDimensions.LINGJIE, peer.world());
            assertEquals(new BlockPos(-572, 63, 713), peer.pos());
            // The player steps into the opening above the core.
            host.command("tp Dev -562.5 64 532.5");
            for (int i = 0; i < 200 && host.player.m_9236_() != lingjie; i++) {
                host.tick(1);
            }
            assertSame(lingjie, host.player.m_9236_(), "the player came out in Lingjie");
            assertTrue(host.player.m_20238_(Vec3.m_82512_(peer.pos())) < 9.0D, "at its village's gate");
        } finally {
            host.player.m_8999_(overworld, home.f_82479_, home.f_82480_, home.f_82481_, 0.0F, 0.0F);
            for (var level : new ServerLevel[]{overworld, lingjie}) {
                for (var entity : new java.util.ArrayList<>(level.entities())) {
                    if (entity.getPersistentData().m_128441_("QingqiuSettlement")) {
                        entity.m_146870_();
                    }
                }
            }
            clear(overworld, -580, 39, 460, -490, 90, 620);
            clear(lingjie, -600, 39, 700, -440, 90, 790);
            overworld.m_8895_().m_164855_(REGISTER, QingqiuSettlementData.load(here));
            lingjie.m_8895_().m_164855_(REGISTER, QingqiuSettlementData.load(there));
            overworld.m_8895_().m_164855_("teldavo_qingqiu_gates363", new QingqiuGates.Links());
        }
    }

    /** The villages' blocks go; the host's ground (grass at y 63) is laid again. */
    private static void clear(ServerLevel level, int x1, int y1, int z1, int x2, int y2, int z2) {
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(x1, y1, z1), new BlockPos(x2, y2, z2))) {
            var ground = pos.m_123342_() == 63 ? Blocks.f_50440_.m_49966_() : Blocks.f_50016_.m_49966_();
            if (level.m_8055_(pos) != ground) {
                level.m_7731_(pos.m_7949_(), ground, 2 | 16);
            }
        }
    }
}
