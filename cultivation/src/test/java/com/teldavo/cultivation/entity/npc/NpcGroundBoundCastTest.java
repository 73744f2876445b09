/*
 * Checks that an NPC's direct Surging Wave cast is refused, at no qi cost, when the target is
 * three blocks above the floor or the caster is six above it. The cast must go off once both are
 * at floor height. A nine-block stone strip at y 63 gives the wave its ground. The state of each
 * replaced block is stored first and put back in the finally block.
 */
package com.teldavo.cultivation.entity.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldavo.cultivation.TestHost;
import com.teldavo.cultivation.cultivation.realm.Realm;
import com.teldavo.cultivation.cultivation.spell.Spell;
import com.teldavo.cultivation.registry.ModEntities;
import host.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

/** A cultivator's Surging Wave runs along the ground: cast directly, it refuses a target high above its ground or a caster far above the surface. */
class NpcGroundBoundCastTest {
    @Test
    void surgingWaveIsRefusedWithoutQiSpentForAnAirborneTargetOrAHighCaster() {
        Launcher host = TestHost.get();
        WanderingCultivatorEntity npc = ModEntities.WANDERING_CULTIVATOR.get().m_20615_(host.level);
        Zombie target = EntityType.f_20501_.m_20615_(host.level);
        java.util.Map<BlockPos, BlockState> floor = new java.util.HashMap<>();
        try {
            // Blocks from x 60299 to 60307 lie under both the caster at 60300.5 and the target at
            // 60305.5, with room on either side.
            for (int x = 60_299; x <= 60_307; x++) {
                BlockPos pos = new BlockPos(x, 63, 360);
                // The old state is recorded before it is replaced so that cleanup can restore it.
                floor.put(pos, host.level.m_8055_(pos));
                host.level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
            }
            npc.setRealmForGameTest(Realm.QI_REFINING);
            npc.setMorality(0);
            npc.forceLearnSpellForGameTest(Spell.SURGING_WAVE);
            npc.setCombatQiForGameTest(1_000L, 1_000L);
            npc.m_6034_(60_300.5, 64, 360.5);
            // At y 67, above a floor whose top is at 64, the target stands three blocks up.
            target.m_6034_(60_305.5, 67, 360.5);
            target.m_20242_(true);
            npc.m_20242_(true);
            host.level.m_7967_(npc);
            host.level.m_7967_(target);

            assertFalse(NpcSpellCaster.cast(npc, Spell.SURGING_WAVE, target), "a target three blocks up is out of the wave's reach");
            assertEquals(1_000L, npc.getCurrentQi(), "the refused cast costs nothing");
            target.m_6034_(60_305.5, 64, 360.5);
            // Moving to y 70 puts the caster six blocks above the floor's top at 64, while the
            // target is back on the floor.
            npc.m_6034_(60_300.5, 70, 360.5);
            assertFalse(NpcSpellCaster.cast(npc, Spell.SURGING_WAVE, target), "six blocks above the surface the wave cannot launch");
            npc.m_6034_(60_300.5, 64, 360.5);
            assertTrue(NpcSpellCaster.cast(npc, Spell.SURGING_WAVE, target), "both on the ground, it goes off");
            // Only a cast that goes off spends qi, so the balance now falls below 1000.
            assertTrue(npc.getCurrentQi() < 1_000L);
        } finally {
            npc.m_146870_();
            target.m_146870_();
            // Cleanup restores each saved state with the same update flag that was used when
            // placing the stone.
            floor.forEach((pos, state) -> host.level.m_7731_(pos, state, 3));
        }
    }
}
