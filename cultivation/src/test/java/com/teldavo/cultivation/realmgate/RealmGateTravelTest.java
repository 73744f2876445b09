/*
 * Opens a linked pair of realm gates at the same coordinates, one in the overworld on side 0 and
 * one in the nether on side 1. It then sets a wandering cultivator at the overworld gate's mouth
 * and ticks until the traveler's level is the nether. Each loop step advances the host one tick
 * and then drives both cores' tick with their own level, position and current block state. The
 * finally block discards the traveler, empties both key slots and clears a box around the gate in
 * both levels.
 */
package com.teldavo.cultivation.realmgate;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;
import host.Launcher;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class RealmGateTravelTest {
    /**
     * Builds a north-facing gate, keys slot 0 with a stone bound to the given pair and side, and
     * toggles it as the test player. The two ends of one crossing share the pair and differ only
     * in side.
     */
    private static RealmGateCore gate(Launcher host, ServerLevel level, BlockPos pos, UUID pair, int side) {
        RealmGateCore gate = RealmGateShape.build(level, pos, Direction.NORTH, false);
        ItemStack stone = new ItemStack(RealmGateContent.STONE.get());
        stone.m_41784_().m_128362_("RealmPair", pair);
        stone.m_41784_().m_128405_("RealmSide", side);
        gate.inventory.m_6836_(0, stone);
        gate.toggle(host.player);
        return gate;
    }

    @Test
    void aTravelerSteppingIntoAnOpenGateComesOutInThePairedWorld() {
        Launcher host = TestHost.get();
        ServerLevel nether = host.server.m_129880_(Level.f_46429_);
        BlockPos pos = new BlockPos(17700, 65, 20);
        UUID pair = UUID.randomUUID();
        RealmGateCore a = gate(host, host.level, pos, pair, 0), b = gate(host, nether, pos, pair, 1);
        // a was toggled while b did not yet exist, so it is checked again now that its partner
        // stands; the assertion below needs both active.
        a.recheck();
        WanderingCultivatorEntity traveler = new WanderingCultivatorEntity(new EntityType<WanderingCultivatorEntity>(WanderingCultivatorEntity::new), host.level);
        // One block above the core in the gate's own frame is the mouth; the +0.5 offsets centre
        // the traveler in that block.
        BlockPos mouth = RealmGateShape.at(pos, Direction.NORTH, 0, 1, 0);
        traveler.m_6034_(mouth.m_123341_() + 0.5, mouth.m_123342_(), mouth.m_123343_() + 0.5);
        host.level.m_7967_(traveler);
        try {
            assertTrue(a.active && b.active);
            // Stops as soon as the traveler is in the nether, or after 400 ticks, leaving the
            // assertion to report a traveler who never crossed.
            for (int i = 0; i < 400 && traveler.m_9236_() != nether; i++) {
                host.tick(1);
                RealmGateCore.tick(host.level, pos, host.level.m_8055_(pos), a);
                RealmGateCore.tick(nether, pos, nether.m_8055_(pos), b);
            }
            assertSame(nether, traveler.m_9236_(), "the traveler crossed into the nether");
        } finally {
            traveler.m_146870_();
            a.inventory.m_6211_();
            b.inventory.m_6211_();
            // Both levels hold a gate at the same position, so the same box is cleared in each.
            for (ServerLevel level : new ServerLevel[]{host.level, nether}) {
                for (BlockPos p : BlockPos.m_121940_(pos.m_7918_(-5, -1, -5), pos.m_7918_(5, 9, 5))) {
                    level.m_7731_(p.m_7949_(), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
    }
}
