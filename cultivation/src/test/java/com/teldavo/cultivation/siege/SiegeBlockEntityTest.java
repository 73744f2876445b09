/*
 * Drives a spirit ballista's SiegeBlockEntity on its own, calling SiegeBlockEntity.tick by hand
 * after each host tick. The first test deposits two low spirit stones and ticks until qi covers
 * one shot's cost(0). It then checks that requestFire accepts once and refuses while a shot is
 * pending, that exactly one SiegeShotEntity appears, and that qi falls by exactly that cost. The
 * second test seeds qi directly and checks that a shot hurts a wandering cultivator standing 8
 * blocks off along z, and that no live shot remains afterwards.
 */
package com.teldavo.cultivation.siege;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.registry.ModItems;
import host.Launcher;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class SiegeBlockEntityTest {
    @Test
    void aSpiritCrossbowBurnsItsStonesIntoQiAndFiresAShotWhenAsked() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(17800, 70, 20);
        // The host keeps pos loaded while it ticks.
        TestHost.keepLoaded(host.level, pos, pos);
        BlockState state = SiegeContent.BLOCKS.get(SiegeKind.SPIRIT_BALLISTA.blockId(0)).get().m_49966_();
        // The machine's block is not placed: its block entity runs on its own in the level.
        SiegeBlockEntity machine = new SiegeBlockEntity(pos, state);
        machine.m_142339_(host.level);
        machine.owner = host.player.m_20148_();
        List<SiegeShotEntity> shots = List.of();
        try {
            ItemStack stones = new ItemStack(ModItems.LOW_SPIRIT_STONE.get(), 2);
            // deposit returns how many stones it took, here all 2, and the loop below relies on
            // the input stack being left empty.
            assertEquals(2, machine.deposit(stones));
            assertTrue(stones.m_41619_());
            // This is asked before any tick, so no stone has been burnt yet and the request must
            // be refused.
            assertFalse(machine.requestFire(null), "no qi, no shot");
            // Forty ticks is only an upper bound: the assertion below needs qi to reach one shot's
            // cost(0) within them.
            for (int i = 0; i < 40; i++) {
                host.tick(1);
                SiegeBlockEntity.tick(host.level, pos, state, machine);
            }
            assertTrue(machine.getCurrentQi() >= SiegeKind.SPIRIT_BALLISTA.cost(0), "stones were burnt into qi: " + machine.getCurrentQi());
            // The qi is recorded just before firing so the charge for one shot can be checked
            // exactly.
            long qi = machine.getCurrentQi();
            assertTrue(machine.requestFire(null));
            assertFalse(machine.requestFire(null), "one shot pending at a time");
            // Three ticks give the pending shot time to be loosed as a SiegeShotEntity.
            for (int i = 0; i < 3; i++) {
                host.tick(1);
                SiegeBlockEntity.tick(host.level, pos, state, machine);
            }
            shots = host.level.m_6443_(SiegeShotEntity.class, new AABB(pos).m_82400_(16), e -> true);
            assertEquals(1, shots.size(), "the machine loosed one shot");
            // Exact equality also requires that no qi was added during those three ticks.
            assertEquals(qi - SiegeKind.SPIRIT_BALLISTA.cost(0), machine.getCurrentQi());
            assertFalse(machine.requestFire(null), "reloading");
        } finally {
            // shots starts as an empty list so this cleanup still works when an assertion fails
            // before the search runs.
            shots.forEach(s -> s.m_146870_());
        }
    }

    @Test
    void theShotStrikesTheFirstFoeInItsPath() {
        Launcher host = TestHost.get();
        BlockPos pos = new BlockPos(17850, 70, 20);
        BlockState state = SiegeContent.BLOCKS.get(SiegeKind.SPIRIT_BALLISTA.blockId(0)).get().m_49966_();
        SiegeBlockEntity machine = new SiegeBlockEntity(pos, state);
        machine.m_142339_(host.level);
        machine.owner = host.player.m_20148_();
        // Setting qi to 100 directly skips the stone-burning stage, so requestFire can succeed at
        // once.
        machine.qi = 100L;
        // The foe is built on a new EntityType over the constructor, not on the registered one.
        com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity foe = new com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity(
                new net.minecraft.world.entity.EntityType<com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity>(
                        com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity::new), host.level);
        // The foe stands 8 blocks along z from the machine and 1.2 blocks above its cell.
        foe.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 1.2, pos.m_123343_() + 8.5);
        host.level.m_7967_(foe);
        List<SiegeShotEntity> shots = List.of();
        try {
            float health = foe.m_21223_();
            assertTrue(machine.requestFire(null));
            // The loop stops as soon as the foe loses health or enters its soul state, and gives
            // up after 10 ticks.
            for (int i = 0; i < 10 && foe.m_21223_() == health && !foe.isNpcSoulState(); i++) {
                host.tick(1);
                SiegeBlockEntity.tick(host.level, pos, state, machine);
            }
            // Either outcome counts as a hit, because a strong enough bolt can put the foe into
            // its soul state.
            assertTrue(foe.m_21223_() < health || foe.isNpcSoulState(), "the bolt struck the foe in front of the machine");
            // Only shots that are not removed are counted, so a shot that struck and was removed
            // counts as gone.
            shots = host.level.m_6443_(SiegeShotEntity.class, new AABB(pos).m_82400_(32), e -> !e.m_213877_());
            assertEquals(0, shots.size(), "a shot strikes once and is gone");
        } finally {
            shots.forEach(s -> s.m_146870_());
            foe.m_146870_();
        }
    }
}
